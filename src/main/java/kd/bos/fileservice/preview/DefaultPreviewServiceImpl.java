/*
 * Builds document previews for stored files and returns each outcome as a map keyed by
 * PreviewParams names, with STATUS set to ERROR, NOT_NEED_CHANGE, PDF_SUCCESS or XLSX_SUCCESS and
 * RESULT holding a stream or a result map. Types that need no conversion are streamed back as they
 * are. Other types are first looked up as a cached preview on the file server. If none is found, a
 * download URL is sent to the conversion server. Its PDF or zipped Excel output can be rewritten,
 * written to a temp file, uploaded as the cached copy and read back. init must run before any
 * other method, because it sets the file service, the dispatchers and the cache flags that every
 * path reads.
 */
package kd.bos.fileservice.preview;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.excelpreview.ExcelPreviewFactory;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.FileServiceVersion;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.fileservice.impl.YunHomeService;
import kd.bos.fileservice.multiserver.Dispatcher;
import kd.bos.fileservice.multiserver.DispatcherFactory;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.HeaderUtil;
import kd.bos.fileservice.utils.ParameterUtil;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class DefaultPreviewServiceImpl implements PreviewService {
	private static Log logger = LogFactory.getLog(DefaultPreviewServiceImpl.class);
	/**
	 * Base of the replacement token that transferByReplaceContent puts in place of the literal
	 * frSheet in HTML entries; the current millis are appended, so each call uses a different
	 * token.
	 */
	private static final String MAGIC_STRING = "frSheet";
	private static final String COOKIE = "Cookie";
	private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";// ResManager 的 locale 文件名
	private static final String PREVIEW_CACHE_REFRESH = "filepreview.refresh.enable";//文件预览缓存刷新
	/**
	 * True only when AttachmentFileService reports caching enabled and the injected service is
	 * itself an AttachmentFileService; gates both the cache lookup in preview and the upload in
	 * saveAndPreview.
	 */
	private boolean isPreviewcacheEnable;
	/**
	 * When true, preview skips the cache lookup and converts every time.
	 */
	private boolean isPreviewcacheRefresh;
	/**
	 * In seconds; it is multiplied by 1000 wherever it becomes an HTTP socket, connect or upload
	 * timeout.
	 */
	private int uploadTimeout;
	private FileService fileService;
	private YunHomeService yunHomeService;
	/**
	 * Each select() call picks the base URL of a file server for upload; previewServerDispatcher
	 * does the same for the conversion server.
	 */
	private Dispatcher fileServerDispatcher;
	private Dispatcher previewServerDispatcher;
	/**
	 * Parent directory of the temp files written by transferByReplaceContent.
	 */
	private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");

	/**
	 * Reads all settings once, so a later change to the refresh system property has no effect
	 * until init runs again. Boolean.parseBoolean gives false when the property is unset.
	 */
	@Override
	public void init(FileService fileService) {
		this.fileService = fileService;
		this.isPreviewcacheEnable = AttachmentFileService.isPreviewcacheEnable()
				&& fileService instanceof AttachmentFileService;
		this.isPreviewcacheRefresh = Boolean.parseBoolean(System.getProperty(PREVIEW_CACHE_REFRESH));
		this.uploadTimeout = AttachmentFileService.getUploadTimeout();
		this.fileServerDispatcher = DispatcherFactory.build("attachmentServer.url",
				BosErrorCode.fileServerNotConfigured);
		this.previewServerDispatcher = DispatcherFactory.build("yunpan.previewUrl",
				BosErrorCode.previewFailed);
		// 初始化YunpanService
		this.yunHomeService = new YunHomeService(fileService);
	}

	/**
	 * Tries three routes in order: a direct download for types that need no conversion, then the
	 * cached preview on the file server, then conversion through getYunPanCovertRs. The refresh
	 * flag jumps straight to conversion. Any failure on the cache route falls through to
	 * conversion.
	 */
	@Override
	public Map<String, Object> preview(String fileName, String originPath, String UserAgent) {
		String path = DecodeFileFactory.getDecodeService().getDecodeFilePath(originPath);
		// Collapses pairs of slashes left by decoding, e.g. "a//b" becomes "a/b". Matches do not
		// overlap, so "a///b" becomes "a//b".
		path = path.replaceAll("//", "/");
		InputStream in = null;
		Map<String, Object> result = new HashMap();
		Map<String, Object> previewResult = new HashMap(3);
		// Text after the last dot, e.g. "report.XLSX" gives "XLSX", which later checks compare
		// without case. A name with no dot yields the whole name, because lastIndexOf returns -1.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		long startTime = 0l;
		long endTime = 0l;
		if (YunHomeService.isNotNeedDeal(ext)) {
			Map<String, String> headerMap = new HashMap();
			if (UserAgent != null)
				headerMap.put("USER-AGENT", UserAgent);
			try {
				in = fileService.download(path, headerMap, new HashMap());
			} catch (Exception e) {
				// Download failures are reported through the result map with STATUS ERROR instead
				// of being thrown.
				result = ExceptionUtil.setErrorInfo(e.getMessage());
				previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
				previewResult.put(PreviewParams.RESULT.getEnumName(), result);
				return previewResult;
			}
			previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
			previewResult.put(PreviewParams.RESULT.getEnumName(), in);
			if("txt".equalsIgnoreCase(ext)) {
				// 判断编码会读流，不支持mark的流包装后放入结果
				in = in.markSupported() ? in : new BufferedInputStream(in);
				previewResult.put(PreviewParams.RESULT.getEnumName(), in);
				// Only txt results carry a CHARSET entry. It is detected from the same stream the
				// caller will read, which is why that stream must support mark.
				previewResult.put(PreviewParams.CHARSET.getEnumName(), FileUtil.getFilecharsetNew(in));
			}
			return previewResult;
		}
		// 开关开启，每次均上传转换其他版本请忽略
		if (isPreviewcacheRefresh) {
			// temp is false here, so when caching is enabled the fresh conversion is uploaded
			// again and overwrites the cached copy.
			return getYunPanCovertRs(path, fileName, ext, UserAgent, false);
		}
		if (isPreviewcacheEnable) {
			startTime = System.currentTimeMillis();
			// Same naming saveAndPreview uses when uploading, e.g. "dir/a.xlsx" looks up
			// "dir/a.xlsx.zip" and "dir/a.docx" looks up "dir/a.docx.pdf".
			String previewUrl = path + ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext) ? ".zip" : ".pdf");
			String previewMetaUrl = path + ".meta";
			try {
				Map<String, String> headerMap = new HashMap();
				// These headers ask the file server for the preview copy at preview.url, with its
				// metadata at preview.metaUrl, instead of the source file. Both values are
				// URL-encoded as UTF-8 so they can travel in headers.
				headerMap.put("preview", "true");
				headerMap.put("preview.url", URLEncoder.encode(previewUrl, StandardCharsets.UTF_8.name()));
				headerMap.put("preview.metaUrl", URLEncoder.encode(previewMetaUrl, StandardCharsets.UTF_8.name()));
				// 做文件下载请求返回
				Map<String, String> resHeader = new HashMap();
				in = fileService.download(path, headerMap, resHeader);
				endTime = System.currentTimeMillis();
				// pdf
				if (!("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext))) {
					// For non-Excel files the returned stream is passed on as the PDF without
					// further checks.
					previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
					previewResult.put(PreviewParams.RESULT.getEnumName(), in);
					logger.info(String.format("从缓存中获取%s所耗费的时间为%s毫秒", fileName, (endTime - startTime)));
					return previewResult;
				}
				// excel
				String id = resHeader.get("cacheId");
				if (StringUtils.isNotEmpty(id)) {
					result = ExcelPreviewFactory.getExcelPreview().preview(id, in);
					if (result.containsKey("url")) {
						String accountId = TAUtil.getAccountId();
						String url = (String) result.get("url");
						// Appends the account id as the kdcdc query parameter, e.g. "u" becomes
						// "u?kdcdc=<accountId>". getYunPanCovertRs does the same on its path.
						url = url + "?kdcdc=" + accountId;
						result.put("url", url);
					}
										
					previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
					previewResult.put(PreviewParams.RESULT.getEnumName(), result);
					logger.info(String.format("从缓存中获取%s所耗费的时间为%s毫秒", fileName, (endTime - startTime)));
					return previewResult;
				}
			} catch (Exception e) {
				logger.error("无法从文件服务器获取预览数据，执行getYunPanCovertRs方法，进行文件预览云盘转换", e.getMessage());
			}
			// 缓存不可用，关闭已下载的流后再转换
			IOUtils.closeQuietly(in);
		}
		return getYunPanCovertRs(path, fileName, ext, UserAgent, false);
	}

	@Override
	public void removePreview(String id) {
		ExcelPreviewFactory.getExcelPreview().remove(id);
	}

	/**
	 * The source is a temporary cache entry rather than a stored file. Direct types are decoded
	 * and returned at once. Others are converted with temp true, so the decoded path itself
	 * becomes the download URL and nothing is uploaded to the cache.
	 */
	@Override
	public Map<String, Object> previewFromCache(String fileName, String path, String UserAgent,
			InputStream cacheIn) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		if (YunHomeService.isNotNeedDeal(ext)) {
			// 解密缓存文件流
			InputStream in = DecodeFileFactory.getDecodeService().getDecodeFileStream(cacheIn);
			return YunHomeService.getNotNeedTransferRs(in, ext);
		}

		// 解密文件路径
		String decodeFilePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
		return getYunPanCovertRs(decodeFilePath, fileName, ext, UserAgent, true);
	}

	/**
	 * Downloads the decoded file and hands the stream to YunHomeService together with the path as
	 * received, not the decoded path. A failed or null download yields STATUS ERROR with a
	 * localized DESCRIPTION instead of RESULT.
	 */
	@Override
	public Map<String, Object> previewWPS(String fileName, String path, String UserAgent,
			Map<String, String> config) {
		String oringPath = path;
		path = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
		Map<String, Object> result = new HashMap();
		InputStream in = null;
		String error = null;
		Map<String, String> headerMap = new HashMap();
		if (UserAgent != null)
			headerMap.put("USER-AGENT", UserAgent);
		try {
			in = fileService.download(path, headerMap, new HashMap());
		} catch (Exception e) {
			error = e.getMessage();
		}

		if (error != null || in == null) {
			result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
			result.put(PreviewParams.DESCRIPTION.getEnumName(), Resources.getString(error, "AbstractFileService_1",
					BOS_FILESERVICE_SDK));
			return result;
		} else {
			return yunHomeService.transferPreviewStream(config, in, fileName, oringPath);
		}
	}

	/**
	 * The decoded stream is closed in finally once transferPreviewStream returns, so that call
	 * must finish reading the stream before it returns.
	 */
	@Override
	public Map<String, Object> previewFromCacheWPS(String fileName, String path, String UserAgent, InputStream cacheIn,
			Map<String, String> config) {
		// 解密缓存文件流
		InputStream in = DecodeFileFactory.getDecodeService().getDecodeFileStream(cacheIn);
		try {
			return yunHomeService.transferPreviewStream(config, in, fileName,
					YunHomeService.getIdFromTempCachePreviewUrl(path));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("stream close error", e);
				}
			}
		}
	}

	@Override
	public void deletePreviewCacheWps(String url, Map<String, String> config) {
		yunHomeService.deletePrevieCache(config, url, true);		
	}

	/**
	 * Deletes the stored file first, then the preview cache entry keyed by the real path that the
	 * file service extension resolves for it.
	 */
	@Override
	public void deletePreviewWps(String path, Map<String, String> config) {
		// 删除fs
		fileService.delete(path);
		// 删除缓存
		yunHomeService.deletePrevieCache(config,
				fileService.getFileServiceExt().getRealPath(path), false);
	}

	/**
	 * 通过云盘进行格式转化获得pdf或者excel流
	 * 
	 * @param path
	 * @param fileName
	 * @param ext
	 * @param UserAgent
	 * @param temp      是否为临时缓存文件
	 * @return 预览结果
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getYunPanCovertRs(String path, String fileName, String ext, String UserAgent,
			boolean temp) {
		InputStream in = null;
		Map<String, Object> result = new HashMap();
		Map<String, Object> previewResult = new HashMap();
		long startTime = System.currentTimeMillis();
		Map<String, String> detail = new HashMap<>();
		// Optional size gate that runs before any conversion. It reads the whole source through a
		// separate stream, which checkFileSize closes.
		if (FileServiceConfig.PREVIEW_SIZE_LIMIT_ENABLE.getBoolean()) {
			try {
				// The configured maximum can never exceed its own default; e.g. a configured 200
				// with a default of 100 gives limitMax 100.
				long limitMax = Math.min(FileServiceConfig.PREVIEW_SIZE_LIMIT_MAX.getLong(),FileServiceConfig.PREVIEW_SIZE_LIMIT_MAX.getDefault().longValue());
				long limit = Math.min(FileServiceConfig.PREVIEW_SIZE_LIMIT.getLong(),limitMax);
				InputStream checkInputStream;
				if (temp) {
					TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					checkInputStream = cache.getInputStream(path);
				} else {
					checkInputStream = fileService.getInputStream(path);
				}
				// A limit of 0 means use limitMax. Otherwise the smaller of the limit and limitMax
				// applies, e.g. limit 30 with limitMax 100 checks against 30.
				boolean checkResult = checkFileSize(checkInputStream, fileName, limit == 0 ? limitMax : limit);
				if (!checkResult) {
					previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
					previewResult.put(PreviewParams.RESULT.getEnumName(),
							ExceptionUtil.setExceedInfo(limitMax));
					return previewResult;
				}
			} catch (Exception e) {
				result = ExceptionUtil.setErrorInfo(e.getMessage());
				previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
				previewResult.put(PreviewParams.RESULT.getEnumName(), result);
				return previewResult;
			}
		}
		try {
			in = yunPanConvert(path, fileName, UserAgent, detail, temp);
		} catch (Exception e) {
			result = ExceptionUtil.setErrorInfo(e.getMessage());
			previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
			previewResult.put(PreviewParams.RESULT.getEnumName(), result);
			return previewResult;
		}
		long endTime = System.currentTimeMillis();
		logger.info(String.format("%s在云盘转换中所耗费的时间为%s毫秒", fileName, (endTime - startTime)));
		if ("xlsx".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext)) {
			
			// 替换原始文件
			if(FileServiceConfig.PREVIEW_TRANS_EXCEL_ENABLE.getBoolean()) {
				in = transferByReplaceContent(in, fileName, detail);
			}
			
			
			// An id ending in "tip" means transferByReplaceContent replaced the workbook with a
			// size-warning page. Such results, and temp sources, are previewed directly and never
			// uploaded as the cache.
			if (isPreviewcacheEnable && !temp && !detail.get("id").endsWith("tip")) {
				// 上传流到缓存
				previewResult = saveAndPreview(in, fileName, path, detail.get("id"));
			} else {
				result = ExcelPreviewFactory.getExcelPreview().preview(detail.get("id"), in);
				previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
				previewResult.put(PreviewParams.RESULT.getEnumName(), result);
			}
			
			// Adding kdcdc is best effort: a failure here is only logged and the preview result is
			// still returned.
			try {
		        Map<String,Object> res = (Map<String,Object>)previewResult.get(PreviewParams.RESULT.getEnumName());
		        if(res != null && res.containsKey("url")){
		            String url = (String)res.get("url");
		            if (StringUtils.isNotEmpty(url)) {
		                String accountId = TAUtil.getAccountId();
		                url = url + "?kdcdc=" + accountId;
		                res.put("url", url);
		                previewResult.put(PreviewParams.RESULT.getEnumName(), res);
		            }
		        }
		    } catch (Exception e) {
		        logger.error("Error concatenating kdcdc: " + e.getMessage());
		    }
	        
		} else {
			// The PDF path: cached and returned through saveAndPreview, or returned as the raw
			// conversion stream when caching is off or the source is temporary.
			if (isPreviewcacheEnable && !temp) {
				// 上传流到缓存
				previewResult = saveAndPreview(in, fileName, path, null);
			} else {
				previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
				previewResult.put(PreviewParams.RESULT.getEnumName(), in);
			}
		}
		return previewResult;
	}

	/**
	 * The ticket is added as a Cookie header only when the file service requires authentication.
	 */
	private void setCookie(HttpGet get) {
		if (fileService.needAuth()) {
			String ticket = fileService.getTicket();
			get.addHeader(COOKIE, "ticket=" + ticket);
		}
	}

	/**
	 * Resolves UrlService and EncreptSessionUtils by name at runtime and calls them reflectively.
	 * It builds the full attachment URL for the already-encoded path, then passes it through
	 * encryptSession. Missing classes and invocation errors are both rethrown as a KDException.
	 */
	private String getDownloadUrl(String path) {
		try {
			Class<?> clazzUrlService = Class.forName("kd.bos.url.UrlService");
			java.lang.reflect.Method getAttachmentFullUrl = clazzUrlService.getMethod("getAttachmentFullUrl",
					String.class);
			String url = (String) getAttachmentFullUrl.invoke(clazzUrlService.newInstance(), path);
			Class<?> clazzEncreptSessionUtils = Class.forName("kd.bos.session.EncreptSessionUtils");
			java.lang.reflect.Method encryptSession = clazzEncreptSessionUtils.getMethod("encryptSession",
					String.class);
			String downUrl = (String) encryptSession.invoke(clazzEncreptSessionUtils.newInstance(), url);
			// Appends whatever RevProxyUtil returns for this URL, then source=preview.
			downUrl = downUrl + RevProxyUtil.getHttpParamCollectFlag(downUrl) + "source=preview";
			if (isLog())
				logger.info("yunpan downLoadUrl=" + downUrl);
			return downUrl;
		} catch (Exception t) {
			throw new KDException(BosErrorCode.fileserviceException, "getDownloadUrl error", t);
		}

	}

	/**
	 * The conversion stream is needed twice: once for the cache upload and once for the caller. It
	 * is therefore written to disk first and the temp file is reopened after the upload. excelId
	 * selects the zip or pdf suffix and whether the result goes through ExcelPreviewFactory.
	 */
	public Map<String, Object> saveAndPreview(InputStream in, String fileName, String path, String excelId) {
		// Appends the suffixes that preview() looks for, e.g. "a.xlsx" becomes "a.xlsx.zip" with
		// an id and "a.doc" becomes "a.doc.pdf" without one.
		if (excelId != null) {
			fileName += ".zip";
			path += ".zip";
		} else {
			fileName += ".pdf";
			path += ".pdf";
		}
		Map<String, Object> result = new HashMap();
		Map<String, Object> previewResult = new HashMap();

		String tmpfilePath = null;
		InputStream tempFileStream = null;

		try {
			tmpfilePath = FileUtil.writeFileToDisk(in, fileName);
			tempFileStream = new FileInputStream(tmpfilePath);
		} catch (Exception e) {
			result = ExceptionUtil.setErrorInfo(
					Resources.getString("云盘转换流缓存到磁盘中失败:", "AbstractFileService_12", BOS_FILESERVICE_SDK) + e);
			previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
			previewResult.put(PreviewParams.RESULT.getEnumName(), result);
			return previewResult;
		} finally {
			try {
				// The incoming stream is closed whether or not the disk write succeeded. From here
				// on only the temp file is used.
				in.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}

		FileItem fileItem = new FileItem(fileName, path, tempFileStream);

		Map<String, String> headers = new HashMap();
		// cacheId is the same header name that preview() reads back from the download response to
		// recognise an Excel cache hit.
		headers.put("uploadCache", "true");
		if (excelId != null)
			headers.put("cacheId", excelId);
		try {
			// Upload failures are only logged. The caller still gets a working preview from the
			// temp file; the cache simply stays empty.
			try {
				this.upload(fileItem, headers);
			} catch (Exception t) {
				logger.error("Save cache file to FileServer error.", t);
			} finally {
				// 关闭流
				fileItem.close();
				if (tempFileStream != null) {
					tempFileStream.close();
				}
			}
			// 重新获取流
			in = new FileInputStream(tmpfilePath);
			// 删除文件
			FileTimeoutUtil.removeFile(tmpfilePath, in, 2 * 60 * 1000);

			if (excelId != null) {
				result = ExcelPreviewFactory.getExcelPreview().preview(excelId, in);
				previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
				previewResult.put(PreviewParams.RESULT.getEnumName(), result);
			} else {
				previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
				previewResult.put(PreviewParams.RESULT.getEnumName(), in);
			}
			return previewResult;
		} catch (Exception e) {
			result = ExceptionUtil.setErrorInfo(
					Resources.getString("云盘转换流缓存到磁盘中失败:", "AbstractFileService_12", BOS_FILESERVICE_SDK) + e);
			previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
			previewResult.put(PreviewParams.RESULT.getEnumName(), result);
			return previewResult;
		}
	}

	/**
	 * 上传文件到文件服务器
	 * 
	 * @param item
	 * @param headers
	 * @return 保存后的文件路径
	 */

	private String upload(FileItem item, Map<String, String> headers) {
		String httpUrlPrefix = this.fileServerDispatcher.select();
		String httpUploadUrlPrefix = httpUrlPrefix + (httpUrlPrefix.endsWith("/") ? "" : "/") + "file/upload.do";
		Map<String, String> arg = new HashMap();
		arg.put("version", FileServiceVersion.VERSION1.toString());
		arg.put("url", item.getPath());
		arg.put("fileName", item.getFileName());
		arg.put("createNewFileWhenExists", String.valueOf(item.isCreateNewFileWhenExists()));
		if (headers != null) {
			arg.putAll(headers);
		}
		try {
			// Rejects names with no extension or only a leading dot, e.g. "pdf" (index -1) and
			// ".pdf" (index 0). A null file name skips this check.
			if (item.getFileName() != null && item.getFileName().lastIndexOf(".") <= 0) {
				throw new KDException(BosErrorCode.uploadFailed, new Object[] { "upload file " + item.getPath()
						+ Resources.getString(" failed. description: 文件扩展名不能为空", "AbstractFileService_0", BOS_FILESERVICE_SDK) });
			}
			if (fileService.needAuth()) {
				arg.put("ticket", fileService.getTicket());
			}

			// A null reply is treated as a timeout of uploadTimeout seconds.
			Map<String, String> result = HttpFileClient.sendFile(httpUploadUrlPrefix, uploadTimeout * 1000,
					item.getInputStream(), arg);
			item.close();
			if (result == null) {
				throw new KDException(BosErrorCode.uploadFailed,
						new Object[] { "upload timeout within " + uploadTimeout + " seconds" + item.getPath() });
			}
			String url = result.get("url");

			// An empty url fails only when the server also sent a description. Otherwise the empty
			// value is still passed to save().
			if (StringUtils.isEmpty(url)) {
				String description = result.get("description");
				if (StringUtils.isNotEmpty(description))
					throw new KDException(BosErrorCode.uploadFailed,
							new Object[] { "upload " + item.getPath() + " failed. description:" + description });
			}

			url = fileService.getFileServiceExt().save(url);

			return url;
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.uploadFailed, new Object[] { "upload " + item.getPath() + " failed." });
		} finally {
			item.close();
		}
	}

	/**
	 * Builds an api/officeToPdf request on a dispatcher-selected conversion server and returns the
	 * open response stream, which the caller must close. The conversion id is stored in detail
	 * under "id". Every failure, including a non-200 status, becomes a KDException with
	 * previewFailed.
	 */
	private InputStream yunPanConvert(String path, String fileName, String UserAgent, Map<String, String> detail,
			boolean isTemp) {
		String previewUrlPrefix = null;
		InputStream in = null;
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		try {
			previewUrlPrefix = this.previewServerDispatcher.select();
		} catch (KDException e) {		
			throw new KDException(BosErrorCode.previewFailed,
					BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_0",
							"访问云盘接口服务的ip没有配置,或是配置的地址不可用"),
					e);
		}

		Map<String, Object> paramResult = new HashMap();
		StringBuilder uri = new StringBuilder(previewUrlPrefix)
				.append(previewUrlPrefix.endsWith("/") ? "" : "/").append("api/officeToPdf?");
		try {
			String fileDownloadUrl = "";
			if (isTemp) {
				if (isLog())
					logger.info("yunpan temp downLoadUrl=" + path);
				// A temp path is already a downloadable URL, so it is encoded once. A stored path
				// is encoded, turned into a full download URL, and that URL is encoded again as a
				// query value.
				fileDownloadUrl = URLEncoder.encode(path, StandardCharsets.UTF_8.name());
			} else {
				fileDownloadUrl = URLEncoder.encode(getDownloadUrl(URLEncoder.encode(path, StandardCharsets.UTF_8.name())),
						StandardCharsets.UTF_8.name());
			}
			// concatUrl returns the finished request URI under "uri" and the conversion id under
			// "id".
			paramResult = ParameterUtil.concatUrl(uri, fileName, ext, fileDownloadUrl);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.previewFailed,
					new Object[] {
							BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_1", "filename或download_url encode出错:") + e });
		}

		uri = (StringBuilder) paramResult.get("uri");
		String id = (String) paramResult.get("id");
		detail.put("id", id);

		CloseableHttpClient client = HttpFileClient.getHttpClient(previewUrlPrefix);
		HttpGet get = new HttpGet(uri.toString());
		// The same uploadTimeout seconds value serves as both socket and connect timeout, e.g. 60
		// becomes 60000 ms.
		get.setConfig(RequestConfig.custom().setSocketTimeout(uploadTimeout * 1000)
				.setConnectTimeout(uploadTimeout * 1000).build());
		setCookie(get);
		HeaderUtil.setHttpGet(get, UserAgent);

		HttpResponse response;
		try {
			response = client.execute(get);
			in = response.getEntity().getContent();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.previewFailed,
					new Object[] { BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_2", "云盘服务响应失败:") + e.getMessage() });
		}

		if (in == null)
			throw new KDException(BosErrorCode.previewFailed,
					new Object[] { BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_3", "从云盘中未获取到pdf流数据,pdf转换失败:") });
		int statusCode = response.getStatusLine().getStatusCode();
		// On an error status the body is logged only when yunpan.debug.enable.log is set. The
		// stream is closed and the message is chosen by getErrorMsg.
		if (statusCode != 200) {
			try {
				if (isLog())
					logger.error("yunpan return msg:" + IOUtils.toString(in, "utf-8"));
				in.close();
			} catch (IOException e) {
				logger.error("logger error info fail");
			}
			throw new KDException(BosErrorCode.previewFailed,
					new Object[] { getErrorMsg(statusCode) });
		}
		return in;
	}

	/**
	 * 限制文件的大小 超过限制返回错误信息
	 */
	private static boolean checkFileSize(InputStream inputStream, String fileName, Long limitSize) {
		long totalBytesWritten = 0;
		try {
			int read;
			byte[] buffer = new byte[1024];
			while ((read = inputStream.read(buffer)) != -1) {
				totalBytesWritten += read;
				if (totalBytesWritten > limitSize) {
					return false;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("checkFileSize error fileName=" + fileName, e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	/**
     * 计量zip解压后的文件大小
     * @param zipFile
     */
    public static long totalZipFileSize(ZipFile zipFile){
        long total = 0;
        if(zipFile != null){
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // 遍历每个文件
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                if (!ze.isDirectory()) {
                    total += ze.getSize();
                }
            }
        }
        return total;
    }

	/**
	 * Copies the converted Excel archive to a temp file and writes a new archive to a second temp
	 * file. If the entries' total uncompressed size exceeds the configured Excel limit, the new
	 * archive holds only a tip page. Otherwise every entry is copied, and in HTML entries literal
	 * frSheet references are replaced with a per-call token. The caller gets a stream over the new
	 * archive.
	 */
	private static InputStream transferByReplaceContent(InputStream source, String fileName,
			Map<String, String> detail) {
		String value = MAGIC_STRING + System.currentTimeMillis();
		// 建立临时文件流
		String uuid = UUID.randomUUID().toString().replace("-", "");
		String tempFilePath = FileUtils.checkFileUrl(TEMP_DIR + "/tempExcel" + uuid);
		String targetFilePath = FileUtils.checkFileUrl(TEMP_DIR + "/tempTarget" + uuid);
		OutputStream out;
		try {
			out = new FileOutputStream(targetFilePath);
		} catch (FileNotFoundException e1) {
			throw new RuntimeException("transferByReplaceContent error fileName=" + fileName, e1);
		}
		// GBK is used both for entry names and for decoding and re-encoding HTML text, so GBK
		// content round-trips unchanged apart from the token replacements.
		ZipOutputStream zos = new ZipOutputStream(out, Charset.forName("GBK"));
		ZipFile zipFile = null;
		try {
			long limitSize = FileServiceConfig.PREVIEW_SIZE_LIMIT_4_EXCEL.getLong();
			// A limit of zero or less falls back to the setting's default.
			limitSize = limitSize <= 0 ? FileServiceConfig.PREVIEW_SIZE_LIMIT_4_EXCEL.getDefault().longValue() : limitSize;
			File tempFile = new File(tempFilePath);
			// Deletion is scheduled before the copy, so the temp copy is also removed when a later
			// step throws.
			FileTimeoutUtil.removeFile(tempFilePath, null, 2 * 60 * 1000);//auto remove file;
			org.apache.commons.io.FileUtils.copyToFile(source, tempFile);
			
			zipFile = new ZipFile(tempFile);
	        // 判断zip所有文件内容大小
	        long totalSize = totalZipFileSize(zipFile);
	        if (totalSize > limitSize) {
	        	//提示不进行预览
	    		String tipHtml = tipHtml(limitSize,totalSize);
	    		// The id gains a "tip" suffix, e.g. "abc" becomes "abctip" with a single entry
	    		// "abctip.html". getYunPanCovertRs checks this suffix to skip caching.
	    		String id = detail.get("id") + "tip";
	    		detail.put("id", id);
	    		zos.putNextEntry(new ZipEntry(detail.get("id") + ".html"));
	    		zos.write(tipHtml.getBytes(Charset.forName("GBK")));
	    		zos.closeEntry();
	        }else {
		        Enumeration<? extends ZipEntry> e = zipFile.entries();
				// 遍历每个文件
				while (e.hasMoreElements()) {
					ZipEntry ze = e.nextElement();
					String name = ze.getName();
					// 新建压缩文件
					zos.putNextEntry(new ZipEntry(name));
					InputStream currentFileInputStream = zipFile.getInputStream(ze);
					// readLine drops line terminators, so each rewritten line is followed by the
					// platform line.separator. Line endings in HTML entries may therefore change;
					// other entries are copied byte for byte.
					if (name.endsWith(".html") || name.endsWith(".htm")) {
						// 读入文件流
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(currentFileInputStream, Charset.forName("GBK")));
	
						// 根据文件名区分处理
						String line;
						// The replacements use String.replace, so they are literal text matches,
						// not regular expressions. Sheet entries change the window.name comparison
						// and tabstrip entries change target attributes.
						if (name.contains("sheet")) {
							while ((line = reader.readLine()) != null) {
								String newLine = line.replace("window.name!=\"frSheet\"", "window.name!=\"" + value + "\"");
								zos.write(newLine.getBytes(Charset.forName("GBK")));
								zos.write(System.getProperty("line.separator").getBytes());
							}
						} else if (name.contains("tabstrip")) {
							while ((line = reader.readLine()) != null) {
								String newLine = line.replace("target=\"frSheet\"", "target=\"" + value + "\"");
								zos.write(newLine.getBytes(Charset.forName("GBK")));
								zos.write(System.getProperty("line.separator").getBytes());
							}
						} else {
							while ((line = reader.readLine()) != null) {
								String line1 = line.replace("name=\"frSheet\"", "name=\"" + value + "\"");
								// Also covers the backslash-escaped quote forms, e.g.
								// target=\"frSheet\" as written inside script strings.
								String line2 = line1.replace("target=\\\"frSheet\\\"", "target=\\\"" + value + "\\\"");
								String line3 = line2.replace("name=\\\"frSheet\\\"", "name=\\\"" + value + "\\\"");
								zos.write(line3.getBytes(Charset.forName("GBK")));
								zos.write(System.getProperty("line.separator").getBytes());
							}
						}
						reader.close();
					} else {
						// copy
						byte[] buf = new byte[8196];
						int size = 0;
						while ((size = currentFileInputStream.read(buf)) > 0) {
							zos.write(buf, 0, size);
						}
	
					}
					zos.closeEntry();
				}
	        }
				
			// 建立临时文件流
			InputStream in = new FileInputStream(targetFilePath);
			// The result file is opened while zos is still open. The finally block closes zos and
			// writes the archive's closing records before the caller receives this stream, so the
			// file is complete when read.
			FileTimeoutUtil.removeFile(targetFilePath, in, 2 * 60 * 1000);
			
			return in;
		} catch (Exception e) {
			throw new RuntimeException("transferByReplaceContent error fileName=" + fileName, e);
		} finally {
			try {
				zos.close();
				if(zipFile!=null) {
					zipFile.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Maps the conversion server's status code to a localized message. Codes 401, 402, 502 and 503
	 * have their own text, and any other code is embedded in a generic message.
	 */
	private String getErrorMsg(Integer statusCode) {
		String errorMsg;
		switch (statusCode) {
		case 401:
			errorMsg = Resources.getString("云盘服务响应401,URL传参错误,请检查sdk代码", "AbstractFileService_7", BOS_FILESERVICE_SDK);
			break;
		case 402:
			errorMsg = Resources.getString("云盘服务响应402,云盘服务下载文档失败", "AbstractFileService_8", BOS_FILESERVICE_SDK);
			break;
		case 502:
			errorMsg = Resources.getString("云盘服务响应502,文件已被加密,无法进行pdf转换,预览失败", "AbstractFileService_9",
					BOS_FILESERVICE_SDK);
			break;
		case 503:
			errorMsg = Resources.getString("云盘服务响应503,文件转换失败,请查看云盘日志", "AbstractFileService_10", BOS_FILESERVICE_SDK);
			break;
		default:
			errorMsg = Resources.getString("云盘服务响应" + statusCode + ",文件无法进行pdf转换,预览失败", "AbstractFileService_11",
					BOS_FILESERVICE_SDK);
		}
		return errorMsg;
	}

	/**
	 * Boolean.getBoolean is true only when the system property yunpan.debug.enable.log equals
	 * "true", ignoring case.
	 */
	private static boolean isLog() {
		return Boolean.getBoolean("yunpan.debug.enable.log");
	}

	/**
	 * Sizes are shown in MiB with two decimals rounded up, e.g. 10485761 bytes shows as 10.01M and
	 * 52428800 bytes as 50.00M.
	 */
	private static String tipHtml(long limitSize, long totalSize) {
		String pageTip =  "<!DOCTYPE html>\n"
				+ "<html>\n"
				+ "<head>\n"
				+ "    <title>Tips Page</title>\n"
				+ "    <style>\n"
				+ "        body {\n"
				+ "            display: flex;\n"
				+ "            justify-content: center;\n"
				+ "            align-items: center;\n"
				+ "            height: 100vh;\n"
				+ "            margin: 0;\n"
				+ "            background-color: #f7f7f7;\n"
				+ "            font-family: Arial, sans-serif;\n"
				+ "        }\n"
				+ "        \n"
				+ "        .container {\n"
				+ "            max-width: 400px;\n"
				+ "            text-align: center;\n"
				+ "            padding: 20px;\n"
				+ "            background-color: #ffffff;\n"
				+ "            border-radius: 8px;\n"
				+ "            box-shadow: 0 2px 5px rgba(0, 0, 0, 0.1);\n"
				+ "        }\n"
				+ "        \n"
				+ "        h1 {\n"
				+ "            color: #333333;\n"
				+ "            font-size: 24px;\n"
				+ "            margin-bottom: 10px;\n"
				+ "        }\n"
				+ "        \n"
				+ "        p {\n"
				+ "            color: #666666;\n"
				+ "            font-size: 16px;\n"
				+ "            margin-bottom: 20px;\n"
				+ "        }\n"
				+ "        \n"
				+ "        .btn {\n"
				+ "            display: inline-block;\n"
				+ "            padding: 10px 20px;\n"
				+ "            background-color: #007bff;\n"
				+ "            color: #ffffff;\n"
				+ "            text-decoration: none;\n"
				+ "            border-radius: 4px;\n"
				+ "            transition: background-color 0.3s ease;\n"
				+ "        }\n"
				+ "        \n"
				+ "        .btn:hover {\n"
				+ "            background-color: #0056b3;\n"
				+ "        }\n"
				+ "    </style>\n"
				+ "</head>\n"
				+ "<body>\n"
				+ "    <div class=\"container\">\n"
				+ "        <h1>Tips</h1>\n"
				+ "        <p>Exceeded the preview limit, please download to view</p>\n"
				
				+ "        <p>System Excel content limit is："+BigDecimal.valueOf(limitSize).divide(BigDecimal.valueOf(1024*1024),2,RoundingMode.UP) +"M</p>\n"
				+ "        <p>Current Excel content size is："+BigDecimal.valueOf(totalSize).divide(BigDecimal.valueOf(1024*1024),2,RoundingMode.UP) +"M</p>\n"
				+ "    </div>\n"
				+ "</body>\n"
				+ "</html>\n";


		return pageTip;
	}
	
}
