/*
 * Client for the file server's management endpoints: the constructor binds a FileService by
 * service type, and that service supplies the URL prefix and, when authentication is needed, a
 * ticket cookie. Each public query builds a parameter map, sends it as a GET query string or a
 * JSON POST body, and throws the raw body unless the status is 200. getDataStr then unwraps the
 * envelope's data field, turning an error status that has a description into an exception. The
 * result is cast to DTOs or returned as text. getFileServerMsgInfo merges deployment, storage and
 * version checks into one availability report.
 */
package kd.bos.fileservice.manage;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.fileservice.impl.FileServiceVersion;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class FileServerManageImpl implements FileServerManage {
	private final static String COOKIE = "Cookie";
	private final static String ERROR = "error";
	private final static String UTF_8 = "utf-8";
	private final static String STATUS = "status";
	private final static String DESCRIPTION = "description";
	/**
	 * Key of the payload field inside the server's JSON envelope, read by getDataStr.
	 */
	public final static String DATA = "data";

	private static Log logger = LogFactory.getLog(FileServerManageImpl.class);
	/**
	 * Kept for isDefaultFileStorage; fileService, set once here, serves every request.
	 */
	private FileServiceType fileServiceType;
	private FileService fileService;

	public FileServerManageImpl(FileServiceType fileServiceType) {
		this.fileServiceType = fileServiceType;
		// Only ATTACHMENT, IMAGE and ERECEIPT are accepted; any other type fails construction with
		// a KDException.
		if (FileServiceType.ATTACHMENT == fileServiceType) {
			this.fileService = FileServiceFactory.getAttachmentFileService();
		} else if (FileServiceType.IMAGE == fileServiceType) {
			this.fileService = FileServiceFactory.getImageFileService();
		} else if (FileServiceType.ERECEIPT == fileServiceType) {
			this.fileService = FileServiceFactory.getEreceiptService();
		} else {
			throw new KDException(BosErrorCode.bOS, "unsupported fileServiceType:" + fileServiceType.toString());
		}
	}

	@Override
	public FileServerMsgInfo getFileServerMsgInfo() {
		boolean isAvailable = true;
		String availableMsg = Resources.getString("文件服务器正常运行中！", "FileServerManageImpl_3");
		FileServiceVersion fileServiceVersion = FileServiceVersion.VERSION1;

		// The deployment and storage checks run first, but the version check below still runs.
		// When the version is too low or the request fails, it replaces the message; availability
		// only ever moves from true to false.
		if (Instance.isLightWeightDeploy()) {
			isAvailable = false;
			availableMsg = Resources.getString("轻量级环境不支持附件管理服务！", "FileServerManageImpl_0");
		} else if (!isDefaultFileStorage()) {
			isAvailable = false;
			availableMsg = Resources.getString("二开自定义文件存储不支持附件管理服务！", "FileServerManageImpl_1");
		}

		try {
			fileServiceVersion = getFileServerVersion();
			// A server older than VERSION5 is reported unavailable; if the request threw, the
			// reported version stays VERSION1 and the exception message becomes the text.
			if (fileServiceVersion.myCompareTo(FileServiceVersion.VERSION5) < 0) {
				isAvailable = false;
				availableMsg = String
						.format(Resources.getString("服务端版本过低，请升级文件服务器到%s版本以上！", "FileServerManageImpl_2"),
								FileServiceVersion.VERSION5);
			}
		} catch (Exception e) {
			isAvailable = false;
			availableMsg = e.getMessage();
			logger.error(e);
		}

		FileServerMsgInfo fileServerMsgInfo = new FileServerMsgInfo();
		fileServerMsgInfo.setAvailable(isAvailable);
		fileServerMsgInfo.setFileServiceVersion(fileServiceVersion);
		fileServerMsgInfo.setAvailableMsg(availableMsg);
		// The scan depth costs a separate request and falls back to 5 on any failure, so this step
		// cannot make the report fail.
		fileServerMsgInfo.setMaxDirectoryScanDepth(getMaxDirectoryScanDepth());

		return fileServerMsgInfo;
	}

	@Override
	public List<DiskUrlInfo> getDiskUrlInfoList(boolean withSpaceMsg) throws IOException {
		Map<String, Object> paramsMap = new HashMap<>(1);
		// The boolean travels as the text true or false in the query string.
		paramsMap.put("withSpaceMsg", withSpaceMsg);
		// Uses the configured client read timeout, whereas the tree, file and child queries pass a
		// fixed 60000.
		ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getDiskUrlInfos.do", paramsMap,
				HttpFileClient.getReadTimeout());

		String respStr = responseInfo.getResponseStr();
		int statusCode = responseInfo.getStatusCode();
		if (statusCode != 200) {
			throw new KDException(BosErrorCode.fileserviceException, respStr);
		}

		String data = getDataStr(respStr);
		List<DiskUrlInfo> diskUrlInfoList = new ArrayList<>(1);
		// An empty or missing data field yields an empty list, not null.
		if (StringUtils.isNotEmpty(data)) {
			diskUrlInfoList = (List<DiskUrlInfo>) JSONUtils.cast(data, true, List.class, DiskUrlInfo.class);
		}

		return diskUrlInfoList;
	}

	@Override
	public String getFileMsgTreeJsonData(String diskUrl, int depth) {
		Map<String, Object> paramsMap = new HashMap<>(1);
		paramsMap.put("diskUrl", diskUrl);
		paramsMap.put("depth", depth);

		ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getFileMsgInfoTree.do", paramsMap, 60000);

		String respStr = responseInfo.getResponseStr();
		int statusCode = responseInfo.getStatusCode();
		if (statusCode != 200) {
			throw new KDException(BosErrorCode.fileserviceException, respStr);
		}

		// The tree JSON is returned as text, not parsed into DTOs.
		return getDataStr(respStr);
	}

	@Override
	public FileMsgInfo getFileMsgInfo(String diskUrl, String filePath) throws IOException {
		Map<String, Object> paramsMap = new HashMap<>(1);
		paramsMap.put("diskUrl", diskUrl);
		paramsMap.put("filePath", filePath);
		ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getFileMsgInfo.do", paramsMap, 60000);

		String respStr = responseInfo.getResponseStr();
		int statusCode = responseInfo.getStatusCode();
		if (statusCode != 200) {
			throw new KDException(BosErrorCode.fileserviceException, respStr);
		}

		String data = getDataStr(respStr);
		// Null is returned when the server sends no data, so callers must handle a missing file
		// info.
		FileMsgInfo fileMsgInfo = null;
		if (StringUtils.isNotEmpty(data)) {
			fileMsgInfo = (FileMsgInfo) JSONUtils.cast(data, true, FileMsgInfo.class);
		}

		return fileMsgInfo;
	}

	@Override
	public List<FileMsgInfo> getChildrenFileMsgInfoList(String diskUrl, String filePath) throws IOException {
		Map<String, Object> paramsMap = new HashMap<>(1);
		paramsMap.put("diskUrl", diskUrl);
		paramsMap.put("filePath", filePath);
		ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getChildrenFileMsgInfos.do", paramsMap,
				60000);

		String respStr = responseInfo.getResponseStr();
		int statusCode = responseInfo.getStatusCode();
		if (statusCode != 200) {
			throw new KDException(BosErrorCode.fileserviceException, respStr);
		}

		String data = getDataStr(respStr);
		List<FileMsgInfo> fileMsgInfoList = new ArrayList<>(1);
		if (StringUtils.isNotEmpty(data)) {
			fileMsgInfoList = (List<FileMsgInfo>) JSONUtils.cast(data, true, List.class, FileMsgInfo.class);
		}

		return fileMsgInfoList;
	}

	@Override
	public List<FileMsgInfo> getMatchFileMsgInfoList(String diskUrl, String matchRules, int depth) throws IOException {
		Map<String, Object> paramsMap = new HashMap<>(1);
		paramsMap.put("diskUrl", diskUrl);
		paramsMap.put("matchRules", matchRules);
		paramsMap.put("depth", depth);
		ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getMatchFileMsgInfos.do", paramsMap,
				120000);

		String respStr = responseInfo.getResponseStr();
		int statusCode = responseInfo.getStatusCode();
		if (statusCode != 200) {
			throw new KDException(BosErrorCode.fileserviceException, respStr);
		}

		String data = getDataStr(respStr);

		List<FileMsgInfo> fileMsgInfoList = new ArrayList<>(1);
		if (StringUtils.isNotEmpty(data)) {
			fileMsgInfoList = (List<FileMsgInfo>) JSONUtils.cast(data, true, List.class, FileMsgInfo.class);
		}

		return fileMsgInfoList;
	}

	@Override
	public String buildCopyScript(String diskUrl, String targetDiskUrl, String... filePaths) {
		Map<String, Object> paramsMap = new HashMap<>(1);
		paramsMap.put("diskUrl", diskUrl);
		paramsMap.put("targetDiskUrl", targetDiskUrl);
		// Paths go as one comma-joined string inside the JSON POST body, not as query parameters.
		paramsMap.put("filePaths", buildParamOfFilePaths(filePaths));
		ResponseInfo responseInfo = executeHttpPostRequest("/fileServerManage/buildCopyScript.do", paramsMap, 120000);

		String respStr = responseInfo.getResponseStr();
		int statusCode = responseInfo.getStatusCode();
		if (statusCode != 200) {
			throw new KDException(BosErrorCode.fileserviceException, respStr);
		}

		return getDataStr(respStr);
	}

	@Override
	public String buildRmScript(String diskUrl, String... filePaths) {
		Map<String, Object> paramsMap = new HashMap<>(1);
		paramsMap.put("diskUrl", diskUrl);
		paramsMap.put("filePaths", buildParamOfFilePaths(filePaths));
		ResponseInfo responseInfo = executeHttpPostRequest("/fileServerManage/buildRmScript.do", paramsMap, 120000);

		String respStr = responseInfo.getResponseStr();
		int statusCode = responseInfo.getStatusCode();
		if (statusCode != 200) {
			throw new KDException(BosErrorCode.fileserviceException, respStr);
		}

		return getDataStr(respStr);
	}

	private String buildParamOfFilePaths(String... filePaths) {
		StringBuilder sb = new StringBuilder();
		// Joins with no trailing comma: (a.txt, b/c.txt) gives a.txt,b/c.txt, and an empty array
		// gives an empty string.
		for (int i = 0; i < filePaths.length; i++) {
			sb.append(filePaths[i]);
			if (i != filePaths.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	private int getMaxDirectoryScanDepth() {
		try {
			ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getMaxDirectoryScanDepth.do", null,
					HttpFileClient.getReadTimeout());
			String respStr = responseInfo.getResponseStr();
			int statusCode = responseInfo.getStatusCode();
			if (statusCode != 200) {
				throw new KDException(BosErrorCode.fileserviceException, respStr);
			}
			String data = getDataStr(respStr);
			// Empty data, a non-200 status, a non-numeric value or any request failure all fall
			// back to a depth of 5, with the error logged.
			if (!StringUtils.isNotEmpty(data)) {
				return 5;
			}

			return Integer.parseInt(data);
		} catch (Exception e) {
			logger.error(e);
			return 5;
		}
	}

	private FileServiceVersion getFileServerVersion() {
		ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getVersion.do", null,
				HttpFileClient.getReadTimeout());
		String respStr = responseInfo.getResponseStr();
		int statusCode = responseInfo.getStatusCode();
		// A 404 means the version endpoint is absent, which is read as the oldest version,
		// VERSION1, rather than as an error.
		if (statusCode == 404) {
			return FileServiceVersion.VERSION1;
		} else if (statusCode != 200) {
			throw new KDException(BosErrorCode.fileserviceException, respStr);
		}
		String data = getDataStr(respStr);
		if (StringUtils.isNotEmpty(data)) {
			return FileServiceVersion.getValueOf(data);
		}

		// A reply without data also counts as VERSION1.
		return FileServiceVersion.VERSION1;
	}

	private String getDataStr(String respStr) {
		Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
		if (responseMap != null) {
			// An error status throws only when it carries a non-empty description; otherwise the
			// data field is still returned, possibly null.
			if (ERROR.equals(responseMap.get(STATUS))) {
				String description = responseMap.get(DESCRIPTION);
				if (!StringUtils.isEmpty(description)) {
					throw new KDException(BosErrorCode.fileserviceException, description);
				}
			}
			return responseMap.get(DATA);
		}

		// Null when the body cannot be resolved to a map.
		return null;
	}

	private ResponseInfo executeHttpPostRequest(String requestPath, Map<String, Object> paramMap, int readTimeOut) {
		String httpUrlPrefix = fileService.getHttpUrlPrefix();
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = HttpFileClient.getHttpClient(readTimeOut, httpUrlPrefix);
			StringBuilder uri = new StringBuilder();
			if (httpUrlPrefix.endsWith("/")) {
				httpUrlPrefix = httpUrlPrefix.substring(0, httpUrlPrefix.length() - 1);
			}
			uri.append(httpUrlPrefix);
			if (!requestPath.startsWith("/")) {
				requestPath = "/" + requestPath;
			}
			uri.append(requestPath);
			HttpPost httpPost = new HttpPost(uri.toString());
			setCookie(httpPost);
			StringEntity params = new StringEntity(JSONUtils.toString(paramMap), ContentType.APPLICATION_JSON);
			httpPost.setEntity(params);
			response = client.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity resEntity = response.getEntity();
			// The body is read fully as UTF-8 before finally closes the client and response; any
			// status is returned for the caller to check.
			String respStr = EntityUtils.toString(resEntity, UTF_8);
			return new ResponseInfo(statusCode, respStr);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.fileserviceException);
		} finally {
			// client and response may still be null here when an earlier step failed.
			HttpFileClient.closeClientAndResponse(client, response);
		}
	}

	private ResponseInfo executeHttpGetRequest(String requestPath, Map<String, Object> paramMap, int readTimeOut) {
		String httpUrlPrefix = fileService.getHttpUrlPrefix();
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			StringBuilder uri = new StringBuilder();
			client = HttpFileClient.getHttpClient(readTimeOut, httpUrlPrefix);

			if (httpUrlPrefix.endsWith("/")) {
				httpUrlPrefix = httpUrlPrefix.substring(0, httpUrlPrefix.length() - 1);
			}
			uri.append(httpUrlPrefix);
			if (!requestPath.startsWith("/")) {
				requestPath = "/" + requestPath;
			}
			uri.append(requestPath);

			// A null or empty map adds no query string, and pairs follow HashMap iteration order,
			// not insertion order.
			if (paramMap != null && !paramMap.isEmpty()) {
				int size = 0;
				// The first pair gets ? and the rest get &. Keys are appended as they are, while
				// values are URL-encoded, so diskUrl d:/a b with depth 2 gives
				// ?diskUrl=d%3A%2Fa+b&depth=2, possibly in the other order.
				for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
					if (size == 0) {
						uri.append("?");
					} else {
						uri.append("&");
					}
					// 参数值需编码，避免特殊字符破坏查询串
					uri.append(entry.getKey()).append("=")
							.append(URLEncoder.encode(String.valueOf(entry.getValue()), UTF_8));
					size++;
				}
			}

			HttpGet get = new HttpGet();
			// The cookie and the URI only need to be set before execute, so their order here does
			// not matter.
			setCookie(get);

			get.setURI(new URI(uri.toString()));
			response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity resEntity = response.getEntity();
			String respStr = EntityUtils.toString(resEntity, UTF_8);
			return new ResponseInfo(statusCode, respStr);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.fileserviceException);
		} finally {
			HttpFileClient.closeClientAndResponse(client, response);
		}
	}

	private boolean isDefaultFileStorage() {
		// Returns false only when the bound type's storage class is reported as non-default; every
		// other case counts as default.
		if (FileServiceType.ATTACHMENT == fileServiceType && !FileServiceFactory.isDefaultAttachmentFileStorageClass()) {
			return false;
		} else if (FileServiceType.IMAGE == fileServiceType && !FileServiceFactory.isDefaultImageFileStorageClass()) {
			return false;
		} else if (FileServiceType.ERECEIPT == fileServiceType
				&& !FileServiceFactory.isDefaultEreceiptFileStorageClass()) {
			return false;
		}
		return true;
	}

	private void setCookie(HttpGet get) {
		// The ticket is asked of the service on each request and sent as a ticket cookie only when
		// the service needs authentication.
		if (fileService.needAuth()) {
			String ticket = fileService.getTicket();
			get.addHeader(COOKIE, "ticket=" + ticket);
		}
	}

	private void setCookie(HttpPost httpPost) {
		if (fileService.needAuth()) {
			String ticket = fileService.getTicket();
			httpPost.addHeader(COOKIE, "ticket=" + ticket);
		}
	}

	/**
	 * Writes the same ticket cookie into a header map; a null map is ignored.
	 */
	private void setCookie(Map<String, String> header) {
		if (header != null) {
			if (fileService.needAuth()) {
				String ticket = fileService.getTicket();
				header.put(COOKIE, "ticket=" + ticket);
			}
		}

	}

	/**
	 * Carries the status and body out of the request methods after the connection is closed, so
	 * callers decide what a status means.
	 */
	private static class ResponseInfo {
		private int statusCode;
		private String responseStr;

		public ResponseInfo(int statusCode, String responseStr) {
			this.statusCode = statusCode;
			this.responseStr = responseStr;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getResponseStr() {
			return responseStr;
		}
	}
}
