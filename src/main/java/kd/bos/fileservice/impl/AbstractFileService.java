/*
 * Talks to a remote file server over HTTP to upload, download, delete and check files, list
 * allowed and forbidden extensions, move temporary files to persistent storage and stream several
 * files into one zip. Most operations first get a server prefix from the dispatcher. They then
 * build a fresh HTTP client whose SSL settings come from the host of that prefix. When a user name
 * and password are configured, they add a ticket taken from a shared time-limited cache. Paths
 * pass through the extension's getRealPath, a permission check and URL encoding before being
 * joined to the prefix. Failures surface as KDException, and clients are closed in finally blocks.
 * Preview calls are handed to a preview service.
 */
package kd.bos.fileservice.impl;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.TempTransResult;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.multiserver.Dispatcher;
import kd.bos.fileservice.multiserver.DispatcherFactory;
import kd.bos.fileservice.permission.FilePermissionManager;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public abstract class AbstractFileService implements FileService {
	/**
	 * Header name under which the caller's user agent is forwarded to the file server in download
	 * requests.
	 */
	private  static final String USER_AGENT = "USER-AGENT";
	private final static String STATUS_CODE="statusCode";
	private final static String INPUT_STREAM="inputStream";
	public static final String UTF_8 = "utf-8";
	public static final String ERROR = "error";
	public static final String COOKIE = "Cookie";
	private final static String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";
	
	public static final String STATUS = "status";
	public static final String DESCRIPTION = "description";

	public static final String UPLOAD = "upload ";
	public static final String FILESERVER_CLIENT_READ_TIMEOUT = "fileserver.client.readTimeout";
	
	private static final String FILESERVER_AUTH_USER = "fileserver.authuser";
	private static final String FILESERVER_AUTH_PASS = "fileserver.authpass";
	private static final String FILESERVER_SSL_KEYSTORE_KEY = "fileserver.ssl.keystore";
	private static final String FILESERVER_SSL_KEYPASS_KEY = "fileserver.ssl.keypass";
	
	private static final String UPLOAD_URL_PREFIX = "file/upload.do";
	private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	
	private static Set<String> picSuffixes = new HashSet<String>();
	static {
		picSuffixes.addAll(Arrays.asList(
				"jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,pic,tif,wmf,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,hdri,ai,raw"
						.split(",")));
	}

	/**
	 * Upload timeout in seconds; upload and moveTempFile multiply it by 1000 to get milliseconds.
	 */
	private int uploadTimeout;

	/**
	 * Built once per instance from the server URL config key; select() supplies the prefix that
	 * each operation uses.
	 */
	private final Dispatcher fileServerDispatcher;
	private String serverHttpUrlConfigKey;
	private String serverPreviewUrlConfigKey;
	private int bufferSize;
	private static Log logger = LogFactory.getLog(AbstractFileService.class);
	
	/**
	 * 预览缓存是否开启
	 */
	private boolean isPreviewcacheEnable;

	/**
	 * Replaced in both constructors by a map built from the fileserver.ticket.cache.timeout system
	 * property, so this initial value is only seen before construction finishes.
	 */
	private TimeCachedMap<String> ticketCache = new TimeCachedMap<String>(3000);

	/**
	 * 使用参数实例化FileService
	 * 
	 * @param serverHttpUrlConfigKey
	 *            发布文件服务器地址key
	 * @param serverPreviewUrlConfigKey
	 *            预览文件服务器地址key
	 * @param uploadTimeout
	 *            上传接口超时时间
	 * @param isPreviewcacheEnable
	 *            是否启用预览缓存
	 * @param bufferSize
	 *            文件预览返回流缓存大小
	 */
	public AbstractFileService(String serverHttpUrlConfigKey,String serverPreviewUrlConfigKey, int uploadTimeout,boolean isPreviewcacheEnable, int bufferSize) {
		super();
		this.uploadTimeout = uploadTimeout;
		this.isPreviewcacheEnable = isPreviewcacheEnable;
		this.bufferSize = bufferSize;
		this.serverHttpUrlConfigKey = serverHttpUrlConfigKey;
		this.serverPreviewUrlConfigKey = serverPreviewUrlConfigKey;
		// Throws with fileServerNotConfigured when the config key yields no server, so an instance
		// never exists without a dispatcher.
		this.fileServerDispatcher = DispatcherFactory.build(serverHttpUrlConfigKey, BosErrorCode.fileServerNotConfigured);
		// A non-numeric fileserver.ticket.cache.timeout makes Integer.parseInt throw
		// NumberFormatException, and construction fails.
		ticketCache = new TimeCachedMap<String>(
				Integer.parseInt(System.getProperty("fileserver.ticket.cache.timeout", "3000")));
	}

	/**
	 * 使用参数实例化FileService
	 * 
	 * @param serverHttpUrlConfigKey
	 *            发布文件服务器地址key
	 * @param uploadTimeout
	 *            上传接口超时时间
	 */
	public AbstractFileService(String serverHttpUrlConfigKey, int uploadTimeout) {
		// The preview key stays null, the preview cache stays off and the buffer size stays 0, the
		// Java field defaults.
		super();
		this.uploadTimeout = uploadTimeout;
		this.serverHttpUrlConfigKey = serverHttpUrlConfigKey;
		this.fileServerDispatcher = DispatcherFactory.build(serverHttpUrlConfigKey,BosErrorCode.fileServerNotConfigured);
		ticketCache = new TimeCachedMap<String>(Integer.parseInt(System.getProperty("fileserver.ticket.cache.timeout", "3000")));
	}
	
	@Override
	public String getHttpUrlPrefix() {
		// Methods call this once and reuse the result for both URL building and region lookup, so
		// the server, the SSL settings and the request URL of one call all match.
		return this.fileServerDispatcher.select();
	}
	
	private boolean isEmpty(String str) {
		// Whitespace-only strings count as empty: "  " gives true, " a " gives false.
		return  str == null ? true : str.trim().length() == 0;
	}
	
	private boolean isNotEmpty(String str) {
		return  !isEmpty(str);
	}

	@Override
	@SdkInternal
	public  String getPublicKey() {
		String httpUrlPrefix = getHttpUrlPrefix();
		String publicKey = "";
		String userName = authUserName();
		// With no fileserver.authuser configured, an empty key is returned and no request is made.
		if(StringUtils.isEmpty(userName)){
			return publicKey;
		}
		// A new client per call, closed in finally together with the response stream.
		CloseableHttpClient client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
		HttpGet get = new HttpGet();
		String uri = "";
		InputStream in = null;
		try {
			uri =  httpUrlPrefix + "/auth/getPublicKey.do";
			get.setURI(new URI(uri));
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, "get getPublicKey failed for url illegal");
		}

		try {
			get.addHeader(COOKIE, "userName=" + userName);
			HttpResponse response = client.execute(get);
			in = response.getEntity().getContent();
			String rpStr = IOUtils.toString(in, UTF_8);
			Map<String, String> rpMap = ResolveUtils.resolveJson(rpStr);
			// The key is the "data" field of the JSON reply; it is null if the server omits that
			// field.
			publicKey = rpMap.get("data");
		}  catch (KDException e) {
			throw e;
		}catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, "get publicKey failed for url illegal:");
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return publicKey;
	}

	
	/**
	 * Fetches a login ticket from /login/getTicket.do using the user name and password cookies.
	 * All callers share one cached copy under the fixed key "ticket" until the cache drops it. A
	 * reply whose status is "error" raises KDException carrying the server's description, and
	 * nothing is cached in that case.
	 */
	public String getTicket() {
		String httpUrlPrefix = getHttpUrlPrefix();
		String ticketStr = "ticket";
		String ticket = ticketCache.get(ticketStr);
		if (ticket != null) {
			return ticket;
		}
		
		CloseableHttpClient client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
		HttpGet get = new HttpGet();
		String uri = "";
		InputStream in = null;
		try {
			uri =  httpUrlPrefix + "/login/getTicket.do";
			get.setURI(new URI(uri));
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, "get ticket failed for url illegal");
		}

		try {
			String passWord = authPassWord();
			get.addHeader(COOKIE, "userName=" + authUserName());
			get.addHeader(COOKIE, "passWord=" + passWord);
			HttpResponse response = client.execute(get);
			in = response.getEntity().getContent();
			String rpStr = IOUtils.toString(in, UTF_8);
			Map<String, String> rpMap = ResolveUtils.resolveJson(rpStr);
			String status = rpMap.get(STATUS);
			if (status != null && ERROR.equals(status)) {
				
				throw new KDException(BosErrorCode.getTicketFailed, rpMap.get(DESCRIPTION));
			}
			ticket = rpMap.get("data");
			// Only a successful reply is cached; a missing "data" field would store null, and get
			// then returns null, so the next call asks the server again.
			ticketCache.put(ticketStr, ticket);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, "get ticket failed for url illegal:");
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return ticket;
	}
	
	@Override
	public List<String> upload(FileItem[] fileItems) {
		// Items are uploaded in order. If any upload throws KDException, every URL already
		// returned is deleted and the original exception is rethrown. For example, when the third
		// of three fails, the first two are removed. Failures during these deletes are only
		// logged. A null array throws NullPointerException before anything is uploaded.
		List<String> list = new ArrayList<String>(fileItems.length);
		try {
			for (FileItem item : fileItems) {
				list.add(this.upload(item));
			}
		} catch (KDException e) {
			for (String url : list) {
				try {
					this.delete(url);
				} catch (KDException e2) {
					logger.error(e.getMessage(), e);
					logger.error("Fail delete url when post error.", e2);
				}
			}
			throw e;
		}
		return list;
	}

	/**
	 * Resolves the path through the extension and the download permission check, URL-encodes it
	 * and sends GET file/remove.do?path=. A non-200 reply raises KDException with the response
	 * body. afterDeleteFile runs only after a 200 reply, and it receives the encoded path because
	 * path has been reassigned.
	 */
	public void delete(String path) {
		String httpUrlPrefix = getHttpUrlPrefix();
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = null;
			path = getFileServiceExt().getRealPath(path);
			path = FilePermissionManager.checkDownloadPath(path, this);
			path = URLEncoder.encode(path, UTF_8);
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/remove.do?path=" + path;
			} else {
				uri = httpUrlPrefix + "file/remove.do?path=" + path;
			}
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity resEntity = response.getEntity();
				String respStr = EntityUtils.toString(resEntity, UTF_8);
				throw new KDException(BosErrorCode.downloadFailed, respStr);
			}
			getFileServiceExt().afterDeleteFile(path);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.deleteFailed, path + ERROR);
		} finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Closes the response before the client. Either may be null, and close failures are logged and
	 * swallowed so that they never hide the exception that led here.
	 */
	private void closeClientAndResponse(CloseableHttpClient client, CloseableHttpResponse response) {
		if (null != response) {
			try {
				response.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		if (null != client) {
			try {
				client.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * The ticket cookie is added only when both a user name and a password are configured;
	 * getTicket may make its own network call on a cache miss.
	 */
	private void setCookie(HttpGet get) {
		if (needAuth()) {
			String ticket = this.getTicket();
			get.addHeader(COOKIE, "ticket=" + ticket);
		}
	}

	/**
	 * Same rule for a header map; a null map is left alone.
	 */
	private void setCookie(Map<String, String> header) {
		if (header != null && needAuth()) {
			String ticket = this.getTicket();
			header.put(COOKIE, "ticket=" + ticket);
		}
	}

	/**
	 * Public entry point; no extra form fields are sent.
	 */
	public String upload(FileItem item) {
		return this.upload(item, null);
	}

	/**
	 * Runs the content check once, resolves and normalises the target path, wraps the stream with
	 * the extension's encoding and posts it as a form to file/upload.do. It then maps the returned
	 * url through the extension's save. The outer finally closes the encoded stream however the
	 * inner block ends.
	 */
	private String upload(FileItem item, Map<String, String> headers) {
		String httpUrlPrefix = getHttpUrlPrefix();
		String httpUploadUrlPrefix = null;
		if (httpUrlPrefix.endsWith("/")) {
			httpUploadUrlPrefix = httpUrlPrefix + UPLOAD_URL_PREFIX;
		} else {
			httpUploadUrlPrefix = httpUrlPrefix + "/" + UPLOAD_URL_PREFIX;
		}

		// Read here because item is replaced below by a new FileItem that does not carry this
		// flag.
		boolean createNewFileWhenExists = item.isCreateNewFileWhenExists();

		InputStream inputStream = null;
		try {
			if (!item.isVerified()) {// 没有校验过
				inputStream = getFileServiceExt().checkFile(item.getInputStream(), item.getFileName());
				// The flag is set on the caller's item, so uploading the same item again skips
				// checkFile.
				item.setVerified(true);
			} else {// 已经校验过
				inputStream = item.getInputStream();
			}

			String path = getFileServiceExt().getRealPath(item.getPath());
			path = FilePermissionManager.checkUploadPath(path);
			// Backslashes become slashes before the file name is cut off: "a\\b\\c.txt" gives path
			// "a/b/c.txt" and file name "c.txt".
			path = path.replaceAll("\\\\", "/");
			// The extension may replace the stream with an encoded one, and it may throw; the
			// outer finally then closes whatever inputStream holds.
			inputStream = getFileServiceExt().encode(path, inputStream);// 加密
																		// 可能抛错

			String filename = path.substring((path.lastIndexOf('/') + 1));
			item = new FileItem(filename, path, inputStream);

			Map<String, String> arg = new HashMap<String, String>();
			arg.put("version", FileServiceVersion.VERSION1.toString());
			// The characters = + % ? & # are replaced by '_' in the url and fileName fields, so
			// "a&b=1.txt" is sent as "a_b_1.txt".
			arg.put("url", item.getPath().replaceAll("[=+%?&#]","_"));
			arg.put("fileName", item.getFileName().replaceAll("[=+%?&#]", "_"));
			arg.put("createNewFileWhenExists", String.valueOf(createNewFileWhenExists));
			// Added last, so caller headers override the default fields of the same name.
			if (headers != null) {
				arg.putAll(headers);
			}
			try {
				if (item.getFileName() != null) {
					// lastIndexOf(".") <= 0 rejects names without a dot ("readme" gives -1) and
					// names starting with one (".txt" gives 0); "a.txt" gives 1 and passes.
					if (item.getFileName().lastIndexOf(".") <= 0) {
						throw new KDException(BosErrorCode.uploadFailed, "upload file " + item.getPath()
								+ Resources.getString(" failed. description: 文件扩展名不能为空", "AbstractFileService_0", BOS_FILESERVICE_SDK, new Object[0]));
					}
				}
				// 当设置了用户名密码后需要添加ticket
				if (needAuth()) {
					// For uploads the ticket travels as a form field, not as a cookie.
					arg.put("ticket", getTicket());
				}
				// Timeout in milliseconds, so uploadTimeout 30 becomes 30000.
				Map<String, String> result = HttpFileClient.sendFile(httpUploadUrlPrefix, uploadTimeout * 1000,
						item.getInputStream(), arg);
				item.close();
				// A null result is reported as a timeout of uploadTimeout seconds.
				if (result == null) {
					throw new KDException(BosErrorCode.uploadFailed,
							"upload timeout within " + uploadTimeout + " seconds" + item.getPath());
				}
				String url = result.get("url");
				// An empty url is an error only when the server gave a description; with both
				// empty, save is called with that empty url.
				if (isEmpty(url)) {
					String description = result.get("description");
					if (isNotEmpty(description)) {
						throw new KDException(BosErrorCode.uploadFailed,
								UPLOAD + item.getPath() + " failed. description:" + description);
					}
				}
				// The extension maps the server's url to the value handed back to the caller.
				return getFileServiceExt().save(url);

			} catch (KDException e) {
				throw e;
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.uploadFailed, UPLOAD + item.getPath() + " failed.");
			} finally {
				item.close();
			}
		} finally {
			// Closing here covers failures thrown before the inner try, such as those from
			// checkFile or encode.
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("stream close error");
				}
			}
			
		}

	}

	/**
	 * Compresses the picture to the given capacity with FileUtil.compressPic and uploads the
	 * result under the same name and path. Only createNewFileWhenExists is copied, so the new item
	 * is unverified and goes through checkFile again.
	 */
	public String compressPicUpload(FileItem fileItem, long capacity) {
		String fileName = fileItem.getFileName();
		InputStream compressedInputStream = FileUtil.compressPic(fileName, fileItem.getInputStream(), capacity);
		FileItem newFileItem = new FileItem(fileName, fileItem.getPath(), compressedInputStream);
		newFileItem.setCreateNewFileWhenExists(fileItem.isCreateNewFileWhenExists());

		return this.upload(newFileItem);
	}

	/**
	 * Sends GET to the prefix joined with the resolved, permission-checked and URL-encoded path,
	 * with no endpoint name between them. A non-200 reply is read into a KDException. On success
	 * the caller owns the open response and must close it.
	 */
	private CloseableHttpResponse excuteDownLoadRequest(CloseableHttpClient httpClient, String httpUrlPrefix,
			String path, Map<String, String> headerMap) throws IOException, URISyntaxException {
		HttpGet get = new HttpGet();
		setCookie(get);

		String uri = null;
		path = getFileServiceExt().getRealPath(path);
		path = FilePermissionManager.checkDownloadPath(path, this);
		path = URLEncoder.encode(path, UTF_8);
		if (httpUrlPrefix.endsWith("/") || path.startsWith("/")) {
			uri = httpUrlPrefix + path;
		} else {
			uri = httpUrlPrefix + "/" + path;
		}
		get.setURI(new URI(uri));
		// setHeader replaces any earlier header of the same name, so a Cookie entry in headerMap
		// would replace the ticket cookie added above.
		for (Map.Entry<String, String> entry : headerMap.entrySet()) {
			get.setHeader(entry.getKey(), entry.getValue());
		}
		CloseableHttpResponse response = httpClient.execute(get);
		if (response.getStatusLine().getStatusCode() != 200) {
			HttpEntity resEntity = response.getEntity();
			String respStr = EntityUtils.toString(resEntity, UTF_8);
			throw new KDException(BosErrorCode.downloadFailed, respStr);
		}
		return response;
	}
	
	/**
	 * Streams a file to a servlet response. Upstream headers and status are copied first, then the
	 * body is passed through the extension's beforeWrite and copied. When the tenant property
	 * enables big-file mode, the body is first spooled to a temporary file. That file is scheduled
	 * for delayed removal in finally.
	 */
	public void download(String path, HttpServletResponse servletResponse, String userAgent) {
		CloseableHttpResponse response = null;
		CloseableHttpClient client = null;
		String httpUrlPrefix = this.getHttpUrlPrefix();
		String tempDir = FileServiceConfig.DOWNLOAD_BIG_FILE_TEMP_DIR.getString();
		// An unset or empty big-file temp directory falls back to java.io.tmpdir.
		if (tempDir == null || "".equals(tempDir)) {
			tempDir = TEMP_DIR;
		}

		// The name is "download-" plus a UUID without dashes, so concurrent downloads never share
		// a temporary file.
		String tempFilePath = FileUtils.checkFileUrl(tempDir + "/download-" + UUID.randomUUID().toString().replace("-", ""));
		InputStream in = null;
		String isBigFileEnableStr = FileServiceFactory.getPropertyByTenant(FileServiceConfig.DOWNLOAD_BIG_FILE_ENABLE.getKey());
		Boolean isBigFileEnable;
		// Missing or empty means false; any other value that is not "true" in any letter case is
		// also false, as parseBoolean decides.
		if (isBigFileEnableStr != null && !"".equals(isBigFileEnableStr)) {
			isBigFileEnable = Boolean.parseBoolean(isBigFileEnableStr);
		} else {
			isBigFileEnable = false;
		}
		InputStream decode  = null;
		// try-with-resources closes the servlet output stream when the method ends.
		try (OutputStream out = servletResponse.getOutputStream()) {
			Map<String, String> headerMap = new HashMap<>();
			if (userAgent != null) {
				headerMap.put(USER_AGENT, userAgent);
			}
			client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			response = excuteDownLoadRequest(client, httpUrlPrefix, path, headerMap);
			// Headers and status are copied before any body bytes are written, because a servlet
			// response can no longer change them once committed.
			copyResponesStatus(response, servletResponse);

			if (isBigFileEnable) {
				InputStream tempIn = response.getEntity().getContent();
				// Spools the whole upstream body to disk before the extension sees it; later reads
				// then come from the local file.
				try (OutputStream tempOutputStream = new FileOutputStream(tempFilePath)) {
					byte[] buffer = new byte[8192];
					int len = 0;
					while ((len = tempIn.read(buffer)) != -1) {
						tempOutputStream.write(buffer, 0, len);
					}
				}
				in = new FileInputStream(tempFilePath);
			} else {
				in = response.getEntity().getContent();
			}

			Map<String, Object> params = new HashMap<>();
			// The extension returns the stream to send under RETURN_IN and may add a size under
			// FILE_SIZE.
			Map<String, Object> ret = this.getFileServiceExt().beforeWrite(path, in, userAgent, params);
			decode = (InputStream) ret.get(FileServiceExt.RETURN_IN);
			
			// 租户开关开启时，用文件服务器返回的文件长度设置文件总长度（available()只是估计值）
            if (FileServiceTenantConfig.DOWNLOAD_FILE_SIZE_DEF_ENABLE.getBooleanTenant() && response.getEntity().getContentLength() >= 0) {
                servletResponse.setHeader("Content-Length", String.valueOf(response.getEntity().getContentLength()));
            }
			// 扩展返回了文件大小时以其为准
			if(ret.get(FileServiceExt.FILE_SIZE) != null){
				
				servletResponse.setHeader("Content-Length", (String) ret.get(FileServiceExt.FILE_SIZE));
			}
            
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = decode.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, path + ERROR);
		} finally {
			closeClientAndResponse(client, response);
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if(decode != null){
				try {
					decode.close();
				} catch (IOException e) {
				}
			}
			// Removal is scheduled even when the download failed, so a partly written temporary
			// file is cleaned up too.
			if(isBigFileEnable) {
				FileTimeoutUtil.removeFile(tempFilePath, null, FileServiceConfig.DOWNLOAD_BIG_FILE_REMOVE_DELAY.getLong());
			}
		}
	}

	/**
	 * Copies the decoded body into the caller's stream. out is neither flushed nor closed here;
	 * the caller owns it.
	 */
	public void download(String path, OutputStream out, String userAgent) {
		CloseableHttpResponse response = null;
		CloseableHttpClient client = null;
		String httpUrlPrefix = this.getHttpUrlPrefix();
		try {
			Map<String, String> headerMap = new HashMap<>();
			if (userAgent != null) {
				headerMap.put(USER_AGENT, userAgent);
			}
			client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			response = excuteDownLoadRequest(client, httpUrlPrefix, path, headerMap);
			InputStream in = response.getEntity().getContent();
			InputStream decodeStream = this.getFileServiceExt().beforeWriteToResponse(path, in, userAgent);
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = decodeStream.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}

		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, path + ERROR);
		} finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Returns an open stream under "inputStream" plus a "statusCode" taken from response headers.
	 * The code is 500 when internalError is "true", 204 when isFileExist is "false" (the first
	 * match wins) and 0 otherwise. The stream closes the HTTP client when it is closed, so the
	 * caller must close it. On failure the client and response are closed here.
	 */
	public Map<String, Object> download(String path, String userAgent, String ext) {
		Map<String, Object> result = new HashMap<String, Object>();
		CloseableHttpResponse response = null;
		CloseableHttpClient client = null;
		String httpUrlPrefix = this.getHttpUrlPrefix();
		try {
			Map<String, String> headerMap = new HashMap<>();
			if (userAgent != null) {
				headerMap.put(USER_AGENT, userAgent);
			}
			client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			response = excuteDownLoadRequest(client, httpUrlPrefix, path, headerMap);
			int statusCode = 0;
			for (Header header : response.getAllHeaders()) {
				String headerName = header.getName();
				String headerValue = header.getValue();
				if ("internalError".equals(headerName) && "true".equals(headerValue)) {
					statusCode = 500;
					break;
				} else if ("isFileExist".equals(headerName) && "false".equals(headerValue)) {
					statusCode = 204;
					break;
				}
			}
			InputStream in = HttpFileClient.closeClientOnClose(response.getEntity().getContent(), client);
			InputStream decodeStream = this.getFileServiceExt().decode(path, in);

			if ("txt".equalsIgnoreCase(ext)) {
				InputStream tempIn = null;
				// A BufferedInputStream wraps streams that cannot mark, so the charset probe can
				// be undone.
				if (!decodeStream.markSupported()) {
					tempIn = new BufferedInputStream(decodeStream);
				} else {
					tempIn = decodeStream;
				}
				// Marks with no read limit, so reset rewinds to the start however much
				// getFilecharset reads; the caller then gets the full text along with its charset.
				tempIn.mark(Integer.MAX_VALUE);
				String fileCharset = FileUtil.getFilecharset(tempIn);
				logger.info(String.format("txt文件编码为%s", fileCharset));
				result.put(PreviewParams.CHARSET.getEnumName(), fileCharset);
				tempIn.reset();
				result.put(INPUT_STREAM, tempIn);
			} else {
				result.put(INPUT_STREAM, decodeStream);
			}
			result.put(STATUS_CODE, statusCode);

		} catch (KDException e) {
			closeClientAndResponse(client, response);
			throw e;
		} catch (Exception e) {
			closeClientAndResponse(client, response);
			throw new KDException(e, BosErrorCode.downloadFailed, path + ERROR);
		}
		return result;
	}
	
	/**
	 * Fetches through HttpFileClient with connect and read timeouts from system properties
	 * (defaults 5000 and 10000 ms). It copies the reply headers into resHeader and returns the
	 * decoded stream. With header "preview"="true", the reply must carry fromCache="true".
	 * Otherwise internalError="true" or isFileExist="false" raises an error that includes the body
	 * text. The header map receives the ticket cookie. Any exception, KDException included, is
	 * wrapped again with its message.
	 */
	@Override
	public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
		String httpUrlPrefix = this.getHttpUrlPrefix();
		// A path with no dot gives lastIndexOf -1, so ext becomes the whole path.
		String ext = path.substring(path.lastIndexOf('.')+1);
		InputStream decodeStream = null;
		
		try {
			String realPath = this.getFileServiceExt().getRealPath(path);
			realPath = FilePermissionManager.checkDownloadPath(realPath, this);
			realPath = URLEncoder.encode(realPath, UTF_8);
			String requestUrl = httpUrlPrefix + (httpUrlPrefix.endsWith("/") || realPath.startsWith("/") ? "" : "/") + realPath;
			setCookie(header);
			int connectTimeout = Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
			int readTimeout = Integer.parseInt(System.getProperty("fileserver.client.readTimeout", "10000"));
			
			//请求返回resHeader及文件流
			Map<String, Object> result = 
					HttpFileClient.getFileStreamAndHeader(requestUrl, connectTimeout, readTimeout, header);
			resHeader.putAll((HashMap<String, String>)result.get("header"));
			InputStream in = (InputStream) result.get("INPUT_STREAM");
			// The extension's decode receives the full request URL here, while the other download
			// methods pass the plain path.
			decodeStream = this.getFileServiceExt().decode(requestUrl, in);
			
			//针对预览缓存判断
			if("true".equals(header.get("preview"))){
				if(!"true".equals(resHeader.get("fromCache"))) {
					throw new KDException(BosErrorCode.downloadFailed,Resources.getString(
                            "从文件服务器中获取预览缓存失败", "AbstractFileService_2", BOS_FILESERVICE_SDK, new Object[0]));
				}
			} else {
				if("true".equals(resHeader.get("internalError")) || "false".equals(resHeader.get("isFileExist"))){
					throw new KDException(BosErrorCode.downloadFailed, Resources.getString(
                            "从文件服务器中获取图片,txt文件,或pdf流失败", "AbstractFileService_3",
                            BOS_FILESERVICE_SDK, new Object[0]) + IOUtils.toString(decodeStream));
				}
			}
			
		} catch (Exception e) {
			if(decodeStream!=null) {
				try {
					decodeStream.close();
				} catch (IOException e1) {
					logger.info("close in fail", e1);
				}
			}
			throw new KDException(e, BosErrorCode.downloadFailed, e.getMessage());
		}
		
		InputStream tempIn = null;
		// For txt files a mark-capable stream is returned so callers can probe the charset and
		// rewind, as download(path, userAgent, ext) does.
		if ("txt".equalsIgnoreCase(ext)) {
			if (!decodeStream.markSupported()) {
				tempIn = new BufferedInputStream(decodeStream);
			} else {
				tempIn = decodeStream;
			}
		} else {
			tempIn = decodeStream;
		}
		return tempIn;
	}


	@Override
	public InputStream getInputStream(String path) {
		CloseableHttpResponse response = null;
		CloseableHttpClient client = null;
		String httpUrlPrefix = this.getHttpUrlPrefix();
		try {
			Map<String, String> headerMap = new HashMap<>();
			client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			response = excuteDownLoadRequest(client, httpUrlPrefix, path, headerMap);
			InputStream in = HttpFileClient.closeClientOnClose(response.getEntity().getContent(), client);
			return this.getFileServiceExt().decode(path, in);
		} catch (KDException e) {
			closeClientAndResponse(client, response);
			throw e;
		} catch (Exception e) {
			closeClientAndResponse(client, response);
			throw new KDException(e, BosErrorCode.downloadFailed, path + " download failed.");
		}
	}
	
	/**
	 * 预览指定路径的文件
	 * 
	 * @param fileName
	 *            文件名
	 * @param path
	 *            文件路径
	 * @param userAgent
	 *            userAgent
	 * @return 预览结果
	 */
	public Map<String, Object> preview(String fileName, String path, String userAgent) {
		// Delegates to the preview service built for this file service, as do the other preview
		// methods below.
		return PreviewServiceFactory.getPreviewService(this).preview(fileName, path, userAgent);
	}

	/**
	 * * 支持预览方法传入缓存流
	 * 
	 * @param fileName
	 *            文件名
	 * @param path
	 *            文件路径
	 * @param userAgent
	 *            userAgent
	 * @param cacheIn
	 *            缓存文件流
	 * @return 预览结果
	 */
	public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
		return PreviewServiceFactory.getPreviewService(this).previewFromCache(fileName, path, userAgent, cacheIn);
	}

	@Override
	public void removePreview(String id) {
		PreviewServiceFactory.getPreviewService(this).removePreview(id);
	}

	@Override
	public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> wpsConfig) {
		return PreviewServiceFactory.getPreviewService(this).previewWPS(fileName, path, userAgent, wpsConfig);
	}

	@Override
	public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
			Map<String, String> wpsConfig) {
		return PreviewServiceFactory.getPreviewService(this)
				.previewFromCacheWPS(fileName, path, userAgent, cacheIn, wpsConfig);
	}
	
	@Override
	public void deletePreviewCacheWps(String path, Map<String, String> wpsConfig) {
		PreviewServiceFactory.getPreviewService(this).deletePreviewCacheWps(path, wpsConfig);
	}


	@Override
	public void deletePreviewWps(String path, Map<String, String> wpsConfig) {
		PreviewServiceFactory.getPreviewService(this).deletePreviewWps(path, wpsConfig);
	}

	/**
	 * Copies upstream headers that the servlet response does not already have, except
	 * Transfer-Encoding, and then the status code. When the server reports isFileExist "false",
	 * Content-Disposition is cleared, so a missing file is not offered as an attachment.
	 */
	private void copyResponesStatus(HttpResponse response, HttpServletResponse servletResponse) {
		Header[] hds = response.getAllHeaders();
		for (Header h : hds) {
			if ("isFileExist".equals(h.getName()) && "false".equals(h.getValue())) {
				servletResponse.setHeader("Content-Disposition", null);
			}
			if (servletResponse.getHeader(h.getName()) == null && isSupportCustomEncode(h.getName())) {
				servletResponse.addHeader(h.getName(), h.getValue());
			}
		}
		servletResponse.setStatus(response.getStatusLine().getStatusCode());
	}
	
	private boolean isSupportCustomEncode(String headerName) {
		if ("Transfer-Encoding".equals(headerName)) {
			return false;
		}
		return true;
	}

	/**
	 * Writes each listed file at the archive root, then each directory tree under its name. Entry
	 * names are encoded with fileservice.batchdownload.encoding, default "gbk". Closing zout in
	 * finally finishes the archive and also closes out.
	 */
	public void batchDownload(BatchDownloadRequest request, OutputStream out,String userAgent) {
		ZipOutputStream zout = null;
		try {
			String encoding = System.getProperty("fileservice.batchdownload.encoding", "gbk");
			zout = new ZipOutputStream(out);
			zout.setEncoding(encoding);

			this.filesZip(request.getFiles(), zout, userAgent, "");
			this.DirsZip(request.getDirs(), zout, userAgent, "");

		} catch (Exception e) {
			throw e;
		} finally {
			if (null != zout) {
				try {
					zout.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}

	}	

	/**
	 * Only an IOException from getOutputStream is wrapped here; errors while zipping reach the
	 * caller as thrown by batchDownload.
	 */
	public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse,String userAgent) {
		OutputStream out = null;
		try {
			out = servletResponse.getOutputStream();
			this.batchDownload(request, out,userAgent);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.downloadFailed);
		}finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

    /**
     * Asks file/getAllowExtensions.do and splits "data" on commas, so "jpg,png" gives
     * ["jpg","png"]. The body is read before the status check, so a non-200 error carries the
     * server text. A status of "error" with an empty description falls through to parsing "data".
     * Missing or empty data gives an empty list.
     */
    @Override
    public List<String> getAllowExtensions() {
        String httpUrlPrefix = this.getHttpUrlPrefix();
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        List<String> result = new ArrayList<>();
        try {
            client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
            HttpGet get = new HttpGet();
            setCookie(get);
            String uri = null;
            if (!httpUrlPrefix.endsWith("/")) {
                uri = httpUrlPrefix + "/" + "file/getAllowExtensions.do";
            } else {
                uri = httpUrlPrefix + "file/getAllowExtensions.do";
            }
            get.setURI(new URI(uri));
            response = client.execute(get);
            HttpEntity resEntity = response.getEntity();
            String respStr = EntityUtils.toString(resEntity, UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new KDException(BosErrorCode.fileserviceException, respStr);
            }
            Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
            if (responseMap != null) {
                if (ERROR.equals(responseMap.get(STATUS))) {
                    String description = responseMap.get(DESCRIPTION);
                    if (isNotEmpty(description)) {
                        throw new KDException(BosErrorCode.fileserviceException, description);
                    }
                }
                String data = responseMap.get("data");
                if (data != null && data.length() > 0) {
                    String[] strs = data.split(",");
                    for (String str : strs) {
                        result.add(str);
                    }
                }
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.fileserviceException);
        } finally {
            closeClientAndResponse(client, response);
        }
        return result;
    }

	/**
	 * Works like getAllowExtensions but asks file/getForbiddenExtensions.do.
	 */
	@Override
	public List<String> getForbiddenExtensions() {
		String httpUrlPrefix = this.getHttpUrlPrefix();
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		List<String> result = new ArrayList<>();
		try {
			client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			this.setCookie(get);
			String uri = null;
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/" + "file/getForbiddenExtensions.do";
			} else {
				uri = httpUrlPrefix + "file/getForbiddenExtensions.do";
			}
			get.setURI(new URI(uri));
			response = client.execute(get);
			HttpEntity resEntity = response.getEntity();
			String respStr = EntityUtils.toString(resEntity, UTF_8);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new KDException(BosErrorCode.fileserviceException, respStr);
			}
			Map<String, String> respMap = ResolveUtils.resolveJson(respStr);
			if (respMap != null) {
				if (ERROR.equals(respMap.get(STATUS))) {
					String desc = respMap.get(DESCRIPTION);
					if (isNotEmpty(desc)) {
						throw new KDException(BosErrorCode.fileserviceException, desc);
					}
				}
				String dataStr = respMap.get("data");
				if (dataStr != null && dataStr.length() > 0) {
					String[] strs = dataStr.split(",");
					for (String str : strs) {
						result.add(str);
					}
				}
			}
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.fileserviceException);
		} finally {
			closeClientAndResponse(client, response);
		}
		return result;
	}

	/**
	 * Null entries in the array are skipped.
	 */
	private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
		if (files != null) {
			for (BatchDownloadRequest.File file : files) {
				if (file != null) {
					this.simpleFileZip(file, out, userAgent, path);
				}
			}
		}
	}

	private void DirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
		if (dirs != null) {
			for (BatchDownloadRequest.Dir dir : dirs) {
				this.simpleDirZip(dir, out, userAgent, path);
			}
		}
	}

	/**
	 * Builds the entry prefix for this directory: at the root "docs" stays "docs", one level down
	 * it becomes "docs/img". Files are written before subdirectories.
	 */
	private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
		String dirname = dir.getName();
		this.filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirname : (path + "/" + dirname));
		this.DirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirname : (path + "/" + dirname));
	}

	/**
	 * Uses its own client per file, closed in finally. The url is resolved and permission-checked
	 * like other downloads, and the original url goes to beforeWriteToResponse. The resulting
	 * stream becomes one zip entry named after the file, placed under path.
	 */
	private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent,
			String path) {
		String httpUrlPrefix = this.getHttpUrlPrefix();
		CloseableHttpClient client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
		String url = file.getUrl();
		String entryName = file.getName();
		HttpGet get = new HttpGet();
		try {
			setCookie(get);
			String uri = null;
			url = this.getFileServiceExt().getRealPath(url);
			url = FilePermissionManager.checkDownloadPath(url, this);
			url = URLEncoder.encode(url, UTF_8);
			if (!httpUrlPrefix.endsWith("/") && !url.startsWith("/")) {
				uri = httpUrlPrefix + "/" + url;
			} else {
				uri = httpUrlPrefix + url;
			}
			get.setURI(new URI(uri));
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, "url illegal:" + url);
		}
		if (userAgent != null) {
			get.setHeader(USER_AGENT, userAgent);
		}
		InputStream in = null;
		try {
			HttpResponse response = client.execute(get);
			in = this.getFileServiceExt().beforeWriteToResponse(file.getUrl(), response.getEntity().getContent(),
					userAgent);
			this.doZip(in, out, path, entryName);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Prefixes the entry name with dir unless dir is empty, so "a.txt" under "docs" becomes
	 * "docs/a.txt". The data is copied in 8 KB blocks. Closing the BufferedInputStream also closes
	 * in.
	 */
	private void doZip(InputStream in, ZipOutputStream out, String dir, String entryName) throws IOException {
		if (!"".equals(dir)) {
			entryName = dir + "/" + entryName;
		}
		ZipEntry entry = new ZipEntry(entryName);
		out.putNextEntry(entry);
		int len = 0;
		byte[] buffer = new byte[8192];
		BufferedInputStream fis = new BufferedInputStream(in);
		while ((len = fis.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.flush();
		out.closeEntry();
		fis.close();
	}

	@Override
	public boolean exists(String path) {
		// Checks existence with the download permission check.
		return this.isExists(path, false);
	}
	
	/**
	 * Checks existence without the download permission check.
	 */
	public boolean _existsNopm(String path) {
		return this.isExists(path, true);
	}
	
	/**
	 * Asks file/exists.do and returns true only when "data" is exactly "true"; any other value, or
	 * a missing one, gives false. A non-200 reply or a transport failure is logged and raised as
	 * KDException.
	 */
	private boolean isExists(String path,boolean isNoPm){
		String httpUrlPrefix = this.getHttpUrlPrefix();
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			path = this.getFileServiceExt().getRealPath(path);
			if(!isNoPm){
				path = FilePermissionManager.checkDownloadPath(path, this);
			}
			path = URLEncoder.encode(path, UTF_8);
			String uri;
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/exists.do?path=" + path;
			} else {
				uri = httpUrlPrefix + "file/exists.do?path=" + path;
			}
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, UTF_8);
				throw new KDException(BosErrorCode.downloadFailed, respStr);
			}
			String respStr = EntityUtils.toString(response.getEntity(), UTF_8);
			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
			String data = responseMap.get("data");
			if (data != null && data.equals("true")) {
				return true;
			} else {
				return false;
			}
		} catch (KDException e) {
			logger.error(e);
			throw e;
		}  catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.downloadFailed, 
					String.format("call AbstractFileService#exist err found, path: %s", path));
		}finally{
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * A new client for every call. Connect and pool-wait timeouts come from
	 * fileserver.client.connectTimeout (default 5000 ms) and the socket read timeout from
	 * fileserver.client.readTimeout (default 10000 ms). SSL settings are chosen by region.
	 */
	private CloseableHttpClient getHttpClient(String region) {
		int connectTimeout = Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
		int readTimeout = Integer.parseInt(System.getProperty("fileserver.client.readTimeout", "10000"));
	    SSLConnectionSocketFactory scsf = getSslConnectionSocketFactory(region);
	    return HttpClientBuilder.create().useSystemProperties()
	    		// DefaultRequestConfig 用于设置一些client配置参数
	    		.setDefaultRequestConfig(RequestConfig.custom()
	    												// 从connection pool获取connection的最大超时时间
	    												.setConnectionRequestTimeout(connectTimeout)
	    												// 建立（连接）连接的超时时间
	    												.setConnectTimeout(connectTimeout)
	    												/**
	    												 * ==接收数据（读取）超时时间，即socket保持打开状态的时间，在该时间内没有数据到达则socket就主动关闭
	    												 * ==注：此超时时间为单次读取时长，即读到任意多个数据均会置null，在重新计算，知道读完整个response流或发生异常
	    												 */
	    												.setSocketTimeout(readTimeout)
	    												.build())
	    		.setSSLSocketFactory(scsf)
	    		.build();
	}

	/**
	 * Empty when fileserver.authuser is unset.
	 */
	public String authUserName() {
		return System.getProperty(FILESERVER_AUTH_USER, "");
	}

	/**
	 * The configured value is stored encoded and decoded with Encrypters on every call; when unset
	 * the result is "".
	 */
	public String authPassWord() {
		String authPass = System.getProperty(FILESERVER_AUTH_PASS, "");
		if(StringUtils.isNotEmpty(authPass)){
			authPass = Encrypters.decode(authPass);
		}
		return authPass;
	}
	
	/**
	 * Authentication applies only when both the user name and the decoded password are non-empty.
	 */
	public boolean needAuth(){
		return StringUtils.isNotEmpty(this.authUserName()) && StringUtils.isNotEmpty(this.authPassWord());
	}
	
	public List<String> getFileServerList() {
		return this.fileServerDispatcher.getServers();
	}
	
	/**
	 * Probes a given server URL with a file/exists.do request, using 1000 ms timeouts and the
	 * server's own region SSL settings. Any non-200 reply or connection failure raises
	 * KDException; the body of a 200 reply is not inspected.
	 */
	public void checkServer(String url) {
		if(isEmpty(url)) {
			throw new KDException(BosErrorCode.fileServerNotConfigured,"checkServer() fail. The url is empty");
		}
		// A random name is queried, so the probe tests only that the server answers, not that any
		// real file exists.
		String tempPath = UUID.randomUUID().toString().replace("-", "") + ".png";
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			SSLConnectionSocketFactory scsf = getSslConnectionSocketFactory(getConfigKeyRegion(url));
			client = HttpClientBuilder.create().useSystemProperties()
		    		// DefaultRequestConfig 用于设置一些client配置参数
		    		.setDefaultRequestConfig(RequestConfig.custom()
		    												// 从connection pool获取connection的最大超时时间
		    												.setConnectionRequestTimeout(1000)
		    												// 建立（连接）连接的超时时间
		    												.setConnectTimeout(1000)
		    												/**
		    												 * ==接收数据（读取）超时时间，即socket保持打开状态的时间，在该时间内没有数据到达则socket就主动关闭
		    												 * ==注：此超时时间为单次读取时长，即读到任意多个数据均会置null，在重新计算，知道读完整个response流或发生异常
		    												 */
		    												.setSocketTimeout(1000)
		    												.build())
		    		.setSSLSocketFactory(scsf)
		    		.build();
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri;
			if (!url.endsWith("/")) {
				uri = url + "/file/exists.do?path=" + tempPath;
			} else {
				uri = url + "file/exists.do?path=" + tempPath;
			}
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, UTF_8);
				throw new KDException(BosErrorCode.downloadFailed, respStr);
			}
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, "Call AbstractFileService#checkServer error found: " + e.getMessage());
		} finally {
			closeClientAndResponse(client, response);
		}
	}
	
	/**
	 * Asks file/getFileSize.do and parses "data" as a long. A status of "error" raises the
	 * server's description, and a missing or non-numeric value ends as a wrapped
	 * NumberFormatException.
	 */
	@Override
	public long getFileSize(String path) {
		String httpUrlPrefix = getHttpUrlPrefix();
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = this.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			path = this.getFileServiceExt().getRealPath(path);
			path = FilePermissionManager.checkDownloadPath(path, this);
			path = URLEncoder.encode(path, UTF_8);
			String uri;
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/getFileSize.do?path=" + path;
			} else {
				uri = httpUrlPrefix + "file/getFileSize.do?path=" + path;
			}
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, UTF_8);
				throw new KDException(BosErrorCode.downloadFailed, respStr);
			}
			String respStr = EntityUtils.toString(response.getEntity(), UTF_8);
			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
			if (ERROR.equals(responseMap.get(STATUS))) {
				throw new KDException(BosErrorCode.downloadFailed, responseMap.get(DESCRIPTION));
			}
			String data = responseMap.get("data");
			return Long.parseLong(data);
		} catch (KDException e) {
			logger.error(e);
			throw e;
		}  catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.downloadFailed,
					String.format("call AbstractFileService#getFileSize err found, path: %s", path));
		} finally {
			closeClientAndResponse(client, response);
		}
	}
	
	/**
	 * Uses HttpFileClient's client rather than getHttpClient and joins the path with "/"
	 * unconditionally. A non-200 reply or any exception returns false instead of throwing.
	 */
	@Override
	public boolean supportTempfile() {
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			String httpUrlPrefix = getHttpUrlPrefix();
			client = HttpFileClient.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = httpUrlPrefix + "/tempfile/isSupported.do";
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, UTF_8);
				logger.error(respStr);
				return false;
			}
			String respStr = EntityUtils.toString(response.getEntity(), UTF_8);
			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
			String data = responseMap.get("data");
			if (data != null && data.equals("true")) {
				return true;
			} else {
				return false;
			}
		}catch (Exception e) {
			logger.error("Failed to get if the file server supports temporary files. ERROR_INFO: ", e);
			return false;
		}finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Same pattern as supportTempfile for isSupportTempTransToPersist.do; a non-200 reply is
	 * logged as a warning and returns false.
	 */
	@Override
	public boolean supportTempTransToPersist() {
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			String httpUrlPrefix = getHttpUrlPrefix();
			client = HttpFileClient.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = httpUrlPrefix + "/tempfile/isSupportTempTransToPersist.do";
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, UTF_8);
				logger.warn("isSupportTempTransToPersist status code isn't equal 200 ,because : " + respStr);
				return false;
			}
			String respStr = EntityUtils.toString(response.getEntity(), UTF_8);
			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
			String data = responseMap.get("data");
			if (data != null && data.equals("true")) {
				return true;
			} else {
				return false;
			}
		}catch (Exception e) {
			logger.error("Failed to get if the file server supports temporary files. ERROR_INFO: ", e);
			return false;
		}finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Builds one map per item with the same sanitising and extension rule as upload. Each map also
	 * carries the temporary file id taken from the item's temp URL. The list is posted as JSON to
	 * file/transferTempToPersist.do, and the reply's list is turned into TempTransResult objects.
	 * An item without a valid extension aborts the whole batch before any request is sent.
	 */
	@Override
	public List<TempTransResult> moveTempFile(List<FileItem> persistFileItems) {
		String httpUrlPrefix = getHttpUrlPrefix();
		String httpTransTempUrlPrefix;
		if (httpUrlPrefix.endsWith("/")) {
			httpTransTempUrlPrefix = httpUrlPrefix + "file/transferTempToPersist.do";
		} else {
			httpTransTempUrlPrefix = httpUrlPrefix + "/file/transferTempToPersist.do";
		}

		List<Map<String, String>> persistFileMapList = new ArrayList<>();
		for (FileItem fileItem : persistFileItems) {
			boolean createNewFileWhenExists = fileItem.isCreateNewFileWhenExists();

			Map<String, String> persisFileMap = new HashMap<>();
			String path = fileItem.getPath();
			path = path.replaceAll("\\\\", "/");
			String filename = path.substring((path.lastIndexOf('/') + 1));
			if(filename.lastIndexOf(".") <= 0) {
					throw new KDException(BosErrorCode.uploadFailed, "upload file " + filename
							+ Resources.getString(" failed. description: 文件扩展名不能为空", "AbstractFileService_0", BOS_FILESERVICE_SDK, new Object[0]));
			}

			persisFileMap.put("version", FileServiceVersion.VERSION1.toString());
			persisFileMap.put("url", path.replaceAll("[=+%?&#]", "_"));
			persisFileMap.put("fileName", filename.replaceAll("[=+%?&#]", "_"));
			persisFileMap.put("createNewFileWhenExists", String.valueOf(createNewFileWhenExists));
			Map<String, String> tempFileMap = parseUrl(fileItem.getTempFileUrl());
			persisFileMap.put("tempFilePath", tempFileMap.get("id"));

			persistFileMapList.add(persisFileMap);
		}

		Map<String, String> arg = new HashMap<>();
		String persistFileMapListStr = JSON.toJSONString(persistFileMapList);
		arg.put("persistFileMapListStr",persistFileMapListStr );
		// Sent as a fixed "magic" field beside the serialised list.
		arg.put("magic", "kdcomicinternal");

		CloseableHttpClient httpClient  = null;
		CloseableHttpResponse response = null;
		String responseBody = "";
		List<TempTransResult> resultList = new ArrayList<>();
		try {
			String requestBody = ResolveUtils.resolveJson(arg);
			httpClient = getHttpClient(getConfigKeyRegion(httpTransTempUrlPrefix));

			// Per-request timeouts in milliseconds that override the client defaults, so a slow
			// transfer is bounded by uploadTimeout rather than the read timeout.
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(uploadTimeout * 1000).setSocketTimeout(uploadTimeout * 1000).build();
			HttpPost httpPost = new HttpPost(httpTransTempUrlPrefix);
			httpPost.setConfig(requestConfig);
			httpPost.setEntity(new StringEntity(requestBody, "UTF-8"));
			// 当设置了用户名密码后cookie中需要添加ticket
			if(needAuth()) {
				httpPost.addHeader(COOKIE, "ticket=" + getTicket());
			}

			response = httpClient.execute(httpPost);
			if (null == response) {
				String msg = String.format("trans temp failed,upload timeout within %s seconds, persistFileItems:%s, response:",
						uploadTimeout, persistFileMapListStr, responseBody);
				throw new KDException(BosErrorCode.uploadFailed, BosErrorCode.uploadFailed, msg);
			}

			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity resEntity = response.getEntity();
				String respStr = EntityUtils.toString(resEntity, UTF_8);
				logger.error("trans error: " + respStr);
				throw new KDException(BosErrorCode.uploadFailed, respStr);
			}

			HttpEntity entity = response.getEntity();
			if (null == entity) {
				throw new KDException(BosErrorCode.uploadFailed, "trans failed. response is empty");
			}

			responseBody = EntityUtils.toString(entity, "UTF-8");
			List<Map<String, String>> transResults = (List<Map<String, String>>)JSON.parseObject(responseBody, List.class);

			for(Map<String, String> mapItem : transResults) {
				String path = mapItem.get("path");
				String msg = mapItem.get("msg");
				String resultStr = mapItem.get("result");
				// A missing "result" throws NullPointerException, which ends up wrapped as
				// uploadFailed. Success is matched exactly for logging but without regard to case
				// for the result flag.
				if(!resultStr.equals("success")) {
					logger.error("trans error: " + msg);
				}
				TempTransResult tempTransResult = new TempTransResult("success".equalsIgnoreCase(resultStr), path, msg);
				resultList.add(tempTransResult);
			}
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			String msg = String.format("trans temp failed: persistFileItems:%s", persistFileMapListStr);
			throw new KDException(e, BosErrorCode.uploadFailed, msg);
		} finally {
			// The client is closed first; if that throws, the response close is skipped and the
			// error is only logged.
			try {
				if(null != httpClient) {
					httpClient.close();
				}
				if (null != response) {
					response.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}

		return resultList;
	}

	/**
	 * Splits on the first '?' and then on '&' and '='. A URL without '?' or a pair without '='
	 * throws ArrayIndexOutOfBoundsException. "a=b=c" stores "b" under "a", a repeated key keeps
	 * its last value, and nothing is URL-decoded.
	 */
	protected Map<String, String> parseUrl(String url) {
		String[] urlParts = url.split("\\?");
		String[] pairs =urlParts[1].split("&");
		Map<String, String> params = new HashMap<String, String>(pairs.length);
		for (String pair : pairs) {
		    String[] p = pair.split("=");
		    params.put(p[0], p[1]);
		}
		return params;
	}

	/*
	 * 如果fileserver.ssl.keystore和fileserver.ssl.keypass均为空，就使用系统默认的证书校验 否则使用配置的证书库进行证书校验
	 */
	private SSLConnectionSocketFactory getSslConnectionSocketFactory(String keyRegion) {
		String keystorePath = getProperty(FILESERVER_SSL_KEYSTORE_KEY, keyRegion);
		String keystorePass = getProperty(FILESERVER_SSL_KEYPASS_KEY, keyRegion);
		// Only when both the keystore path and the password are empty is the system socket factory
		// used; otherwise the configured keystore becomes the trust store.
		boolean sslTrust = StringUtils.isEmpty(keystorePath) && StringUtils.isEmpty(keystorePass);
		try {
			SSLConnectionSocketFactory scsf;
			if (!sslTrust) {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				try (FileInputStream ins = new FileInputStream(FilenameUtils.normalize(keystorePath))) {
					// The password is stored encoded and decoded before loading the keystore of
					// the default type.
					keystorePass = Encrypters.decode(keystorePass);
					trustStore.load(ins, keystorePass.toCharArray());
				}
				SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
				// Trusts only certificates in the configured store, with browser-compatible
				// hostname matching.
				scsf = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			} else {
				scsf = SSLConnectionSocketFactory.getSystemSocketFactory();
			}
			return scsf;
		} catch (Exception e) {
			logger.error(e);
			// Any failure while loading or building the SSL setup is logged and raised as
			// fileserviceException.
			throw new KDException(BosErrorCode.fileserviceException, e);
		}
	}

	/**
	 * Tries the region-specific key first and falls back to the plain key. For key
	 * "fileserver.ssl.keystore" and region "fs_host_com", "fileserver.ssl.keystore.fs_host_com" is
	 * read first.
	 */
	private String getProperty(String key, String region) {
		String value = System.getProperty(key + "." + region);
		if (StringUtils.isEmpty(value)) {
			return System.getProperty(key);
		} else {
			return value;
		}
	}

	private String getConfigKeyRegion(String url) {
		String region;
		try {
			URL u = new URL(url);
			String host = u.getHost();
			region = host.replaceAll("\\.", "_");
		} catch (Exception e) {
			region = "";
		}
		return region;
	}
}
