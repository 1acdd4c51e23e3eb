/*
 * Implements the file service on top of a storage backend chosen at construction. Every upload,
 * download, delete, existence and size call goes through a per-type FileServiceExt, which maps the
 * caller's path to a real storage path and wraps the streams (check, encode, decode). A read runs
 * the path through getValidFileName and then getRealPath, opens it on the storage service, and
 * lets the extension decode or prepare the stream before it is copied or returned. An upload runs
 * the other way: check, encode, store, then the extension's save turns the storage URL into the
 * URL returned to the caller. Several methods close the storage service in a finally block after
 * one use, but the field is final, so later calls use the same instance. Batch download writes a
 * tree of files and directories into one zip stream, and preview calls are handed to a preview
 * service built around this instance.
 */
package kd.bos.fileservice.spiimpl;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class FileServiceImpl implements FileService {

    /**
     * Tenant property read by getValidFileName. When it is absent or empty, or parses as true,
     * spaces are stripped from paths. Any other value keeps them, because Boolean.parseBoolean is
     * false for everything except "true" (ignoring case).
     */
    private static final String VALIDATE_ENABLE = "fileservice.validata.enable";
    private final static String USER_AGENT = "USER-AGENT";
    /**
     * Keys of the result map built by download(path, userAgent, ext); the caller reads the stream
     * and status from it under these names.
     */
    private final static String STATUS_CODE = "statusCode";
    private final static String INPUT_STREAM = "inputStream";
    private static final String UTF_8 = "utf-8";
    private static final String ERROR = "error";
    private static final String COOKIE = "Cookie";
    private static final String FAILED = " failed:";
    private static final String DOWNLOAD_FILE = "download file ";
    private static final String FILENAME = ". Filename:";
    private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";
    private static final Log logger = LogFactory.getLog(FileServiceImpl.class);
    /**
     * 文件服务类型
     */
    private String fileServiceType;
    /**
     * Source of the maximum upload size and of the single server URL reported by
     * getFileServerList.
     */
    private final FileStorageConfig fileStorageConfig;
    /**
     * Storage backend that receives every real path produced by the extension; it is never
     * reassigned, only closed between uses.
     */
    private final FileStorageService fileStorageService;

    /**
     * 文件服务，文件存储底层实现接口
     * @param fileStorageConfig 参数
     * @param fileStorageClassName 文件实现类名
     * @deprecated
     */
    @Deprecated
    public FileServiceImpl(FileStorageConfig fileStorageConfig, String fileStorageClassName) {
        // This constructor leaves fileServiceType null, so getFileServiceExt always returns the
        // default extension and getFileSize skips its extension checks.
        this.fileStorageConfig = fileStorageConfig;
        this.fileStorageService = FileStorageSPIFactory.getFileStorageService(fileStorageClassName);
        // The factory call above receives no config, so the config is set on the backend
        // afterwards; the other constructor passes it to the factory instead.
        this.fileStorageService.setConfig(fileStorageConfig);
    }

    public FileServiceImpl(FileStorageConfig fileStorageConfig, String fileServiceType, String fileStorageClassName) {
        // The type is compared with the names of FileServiceType.IMAGE and ATTACHMENT; any other
        // value, including null, selects the default extension.
        this.fileServiceType = fileServiceType;
        this.fileStorageConfig = fileStorageConfig;
        this.fileStorageService = FileStorageSPIFactory.getFileStorageService(fileServiceType, fileStorageClassName,
                fileStorageConfig);
    }

    @Override
    public int getMaxUploadSize() {
        return this.fileStorageConfig.getMaxUploadSize();
    }

    @Override
    public String upload(FileItem fileItem) {
        return upload(fileItem, null, true);
    }

    /**
     * Shared upload path. headers may be null, and a caller's map is filled in place.
     * autoCloseHttpClient decides whether the storage service is closed when the method ends, so
     * the batch upload can defer closing.
     */
    private String upload(FileItem fileItem, Map<String, String> headers, boolean autoCloseHttpClient) {
        InputStream inputStream = null;
        try {
            String oriPath = getValidFileName(fileItem.getPath());
            String path = getFileServiceExt().getRealPath(oriPath);
            printPath("upload-getRealPath", oriPath, path);
            // checkFile runs at most once per item. Marking the item verified means a second
            // upload of the same item sends its stream as-is.
            if (!fileItem.isVerified()) {
                inputStream = getFileServiceExt().checkFile(fileItem.getInputStream(), fileItem.getFileName());
                fileItem.setVerified(true);
            } else {
                inputStream = fileItem.getInputStream();
            }
            logger.info("upload file, path:" + path);
            // Encoding wraps the stream after the check, so the check sees the caller's raw
            // content while storage receives the encoded form.
            inputStream = getFileServiceExt().encode(path, inputStream);
            if (headers == null) {
                headers = new HashMap<>();
            }
            // Only non-empty metadata become headers, so appId, fid, type and pageId are absent
            // from the map rather than empty.
            if (StringUtil.isNotEmpty(fileItem.getAppId())) {
                headers.put("appId", fileItem.getAppId());
            }
            if (StringUtil.isNotEmpty(fileItem.getFId())) {
                headers.put("fid", fileItem.getFId());
            }
            if (StringUtil.isNotEmpty(fileItem.getType())) {
                headers.put("type", fileItem.getType());
            }
            if (StringUtil.isNotEmpty(fileItem.getPageId())) {
                headers.put("pageId", fileItem.getPageId());
            }
            String url = this.fileStorageService.upload(inputStream, path, fileItem.getFileName(),
                    fileItem.isCreateNewFileWhenExists(), headers);
            // The item is closed as soon as storage has consumed the stream; the finally block
            // closes it again for the paths that fail before reaching this line.
            fileItem.close();
            // The extension maps the storage URL to the URL handed back; printPath logs both when
            // the system property is on.
            String saveUrl = getFileServiceExt().save(url);
            printPath("upload-save", url, saveUrl);
            return saveUrl;
        } catch (KDException e) {
            logger.error("upload file " + fileItem.getPath() + " failed:" + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("upload file " + fileItem.getPath() + " failed:" + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.uploadFailed, "upload " + fileItem.getPath() + " failed.");
        } finally {
            fileItem.close();
            IOUtils.closeQuietly(inputStream);
            if (autoCloseHttpClient) {
                closeFileStorageService();
            }
        }
    }

    /**
     * Exceptions from closing are only logged, so a close failure never hides the method's result
     * or the original error.
     */
    private void closeFileStorageService() {
        try {
            this.fileStorageService.close();
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /**
     * 批量上传文件
     *
     * @param fileItems
     * @return
     */
    @Override
    public List<String> upload(FileItem[] fileItems) {
        // Each item goes through upload(item), which closes the storage service after every item.
        // Because that method turns every Exception into a KDException, one catch covers any item
        // failure. With items A, B and C where C fails, the URLs of A and B are deleted and C's
        // error is rethrown.
        List<String> list = new ArrayList<String>(fileItems.length);
        try {
            for (FileItem item : fileItems) {
                String url = upload(item);
                list.add(url);
            }
        } catch (KDException e) {
            for (String url : list) {
                try {
                    // Deletion is best effort: a failure is logged with both errors and the loop
                    // continues with the next URL.
                    delete(url);
                } catch (KDException e2) {
                    logger.error(e.getMessage(), e);
                    logger.error("Fail delete url when post error.", e2);
                }
            }
            throw e;
        } finally {
            closeFileStorageService();
        }
        return list;
    }

    /**
     * @param path      存储目录
     * @param out       输出流
     * @param userAgent 可以直接使用request.getRequestHeader("USER-AGENT")获取
     */
    @Override
    public void download(String path, OutputStream out, String userAgent) {
        // Unlike the servlet variant, this method neither closes the storage service nor the
        // output stream; the caller owns out.
        InputStream inputStream = null;
        InputStream decodeStream = null;
        try {
            path = getValidFileName(path);
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download1-getRealPath", oriPath, path);
            inputStream = this.fileStorageService.getInputStream(path, userAgent);
            // The extension turns the raw storage stream into what is written out, so the bytes
            // copied are the post-processed content.
            decodeStream = getFileServiceExt().beforeWriteToResponse(path, inputStream, userAgent);
            IOUtils.copy(decodeStream, out);
        } catch (KDException e) {
            logger.error("download file " + path + " failed:" + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("download file " + path + " failed:" + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        } finally {
            // Both streams are closed and any close error is ignored, so a failed close cannot
            // replace the result of the copy.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (decodeStream != null) {
                    decodeStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        InputStream inputStream = null;
        InputStream decodeStream = null;
        try {
            path = getValidFileName(path);
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download2-getRealPath", oriPath, path);
            OutputStream outputStream = servletResponse.getOutputStream();
            inputStream = this.fileStorageService.getInputStream(path, userAgent);
            Map<String, Object> ret = getFileServiceExt().beforeWrite(path, inputStream, userAgent, new HashMap<>());
            decodeStream = (InputStream) ret.get(FileServiceExt.RETURN_IN);
            // 增加response的content length，取存储中的文件大小（available()只是估计值），未知时不设置
            long fileSize = FileServiceTenantConfig.DOWNLOAD_FILE_SIZE_DEF_ENABLE.getBooleanTenant() ? this.fileStorageService.getFileSize(path) : -1;
            if (fileSize >= 0) {
                servletResponse.setHeader("Content-Length", String.valueOf(fileSize));
            }
            // A size reported by the extension is set after the storage size and so overrides it;
            // it must be a String because of the cast. If storage reports 1000 and the extension
            // reports "800", the header is 800.
            if (ret.get(FileServiceExt.FILE_SIZE) != null) {
                servletResponse.setHeader("Content-Length", (String) ret.get(FileServiceExt.FILE_SIZE));
            }
            IOUtils.copy(decodeStream, outputStream);
            servletResponse.setStatus(HttpServletResponse.SC_OK);
        } catch (KDException e) {
            logger.error("download file " + path + " failed:" + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("download file " + path + " failed:" + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (decodeStream != null) {
                    decodeStream.close();
                }
            } catch (Exception e) {
            }
            closeFileStorageService();
        }
    }

    /**
     * The returned map owns the open stream; nothing here closes it, so the caller must.
     */
    @Override
    public Map<String, Object> download(String path, String userAgent, String ext) {
        try {
            Map<String, Object> result = new HashMap<>();
            path = getValidFileName(path);
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download3-getRealPath", oriPath, path);
            InputStream inputStream = this.fileStorageService.getInputStream(path, userAgent);
            InputStream decodeStream = getFileServiceExt().decode(path, inputStream);
            if (("txt").equalsIgnoreCase(ext)) {
                // For txt files the stream is buffered and marked with an unbounded read limit, so
                // charset detection can read ahead and reset lets the caller still receive the
                // content from its first byte.
                InputStream bfIn = new BufferedInputStream(decodeStream);
                bfIn.mark(Integer.MAX_VALUE);
                String fileCharset = FileUtil.getFilecharset(bfIn);
                result.put(PreviewParams.CHARSET.getEnumName(), fileCharset);
                bfIn.reset();
                result.put(INPUT_STREAM, bfIn);
            } else {
                result.put(INPUT_STREAM, decodeStream);
            }
            // The status is always 200 when a map is returned; every failure is thrown instead.
            result.put(STATUS_CODE, HttpURLConnection.HTTP_OK);
            return result;
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        }
    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        // The extension is taken from the raw path before normalization. "a/b.TXT" gives "TXT",
        // which matches case-insensitively; a path without a dot yields the whole path. A null
        // path fails here, outside the try.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        try {
            // The fixed browser string is used when no headers are given. Otherwise the header map
            // is serialized as JSON and passed in the user-agent slot of getInputStream.
            String headerStr = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko)" +
                    " Chrome/87.0.4280.88 Safari/537.36";
            if (header != null && header.size() != 0) {
                headerStr = JSON.toJSONString(header);
            }
            path = getValidFileName(path);
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download4-getRealPath", oriPath, path);
            InputStream inputStream = this.fileStorageService.getInputStream(path, headerStr);
            InputStream decodeStream = getFileServiceExt().decode(path, inputStream);
            InputStream tempIn;
            // A txt stream is buffered only when it cannot mark, so the caller can always mark and
            // reset it for charset detection.
            if (("txt").equalsIgnoreCase(ext) && !decodeStream.markSupported()) {
                tempIn = new BufferedInputStream(decodeStream);
            } else {
                tempIn = decodeStream;
            }
            return tempIn;
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        }
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            path = getValidFileName(path);
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("getInputStream-getRealPath", oriPath, path);
            // A null user agent is passed. The decoded stream is returned open, and the storage
            // service is not closed here.
            InputStream inputStream = this.fileStorageService.getInputStream(path, null);
            InputStream decodeStream = getFileServiceExt().decode(path, inputStream);
            return decodeStream;
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        }
    }

    @Override
    public void delete(String path) {
        try {
            path = getValidFileName(path);
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("delete-getRealPath", oriPath, path);
            // afterDeleteFile runs only when the storage delete did not throw, and it receives the
            // real path, not the caller's.
            this.fileStorageService.delete(path);
            getFileServiceExt().afterDeleteFile(path);
        } catch (KDException e) {
            logger.error("delete file " + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("delete file " + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.deleteFailed, "error-" + e.getMessage() + FILENAME + path);
        } finally {
            closeFileStorageService();
        }
    }

    /**
     * 批量下载
     *
     * @param request   批量下载参数
     * @param out       输出流
     * @param userAgent 可以直接使用request.getRequestHeader("USER-AGENT")获取
     */
    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zout = null;
        try {
            // Zip entry names are written in this encoding, taken from a system property with gbk
            // as the default.
            String encoding = System.getProperty("fileservice.batchdownload.encoding", "gbk");
            zout = new ZipOutputStream(out);
            zout.setEncoding(encoding);
            // Root files are written before directories, so their entries come first in the
            // archive.
            filesZip(request.getFiles(), zout, userAgent, "");
            DirsZip(request.getDirs(), zout, userAgent, "");
        } catch (Exception e) {
            throw e;
        } finally {
            if (zout != null) {
                try {
                    // Closing the zip stream finishes the archive; a close error is only logged.
                    zout.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        OutputStream out = null;
        try {
            // An IOException from obtaining the response stream is wrapped as downloadFailed; the
            // response stream is closed in the finally block.
            out = servletResponse.getOutputStream();
            batchDownload(request, out, userAgent);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public List<String> getForbiddenExtensions() {
        try {
            // Errors other than KDException are wrapped with downloadFailed here, while the
            // allowed-extension lookup below uses uploadExtentionNotAllowed.
            return this.fileStorageService.getForbiddenExtensions();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed);
        } finally {
            closeFileStorageService();
        }
    }

    @Override
    public List<String> getAllowExtensions() {
        try {
            return this.fileStorageService.getAllowExtensions();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadExtentionNotAllowed);
        } finally {
            closeFileStorageService();
        }
    }

    /**
     * A null array and null elements are both skipped; path is the directory prefix for the
     * entries, and "" means the archive root.
     */
    private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
        if (files != null) {
            for (BatchDownloadRequest.File file : files) {
                if (file != null) {
                    simpleFileZip(file, out, userAgent, path);
                }
            }
        }
    }

    private void DirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
        if (dirs != null) {
            for (BatchDownloadRequest.Dir dir : dirs) {
                simpleDirZip(dir, out, userAgent, path);
            }
        }
    }

    /**
     * The prefix grows by one segment per nesting level. At the root, "docs" becomes "docs";
     * inside "docs", "img" becomes "docs/img". Subdirectories recurse through DirsZip.
     */
    private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
        String dirname = dir.getName();
        filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
        DirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
    }

    /**
     * Path normalization runs outside the try, so an invalid path surfaces as
     * IllegalArgumentException. Errors inside the try become KDException with the real path in the
     * message. Either one ends the whole batch.
     */
    private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent, String path) {
        String entryName = file.getName();
        String url = file.getUrl();
        url = getValidFileName(url);
        String oriUrl = url;
        url = getFileServiceExt().getRealPath(url);
        printPath("simpleFileZip-getRealPath", oriUrl, url);


        InputStream in = null;
        InputStream decode = null;
        try {
            in = this.fileStorageService.getInputStream(url, userAgent);
            decode = getFileServiceExt().beforeWriteToResponse(url, in, userAgent);
            // The extension-prepared stream is zipped, so archive entries hold the same bytes a
            // single download would write.
            doZip(decode, out, path,entryName);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (decode != null) {
                    decode.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }


    /**
     * With dir "docs/img" and name "a.png", the entry is "docs/img/a.png". Data is copied in 8 KB
     * chunks, and the entry is closed before the next one starts.
     */
    private void doZip(InputStream in, ZipOutputStream out,String dir, String entryName) throws IOException {
        if(!"".equals(dir)){
            entryName = dir + "/" +entryName;
        }
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        int len = 0;
        byte[] buffer = new byte[8192];
        BufferedInputStream fis = new BufferedInputStream(in);
        while ((len = fis.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            out.flush();
        }
        out.closeEntry();
        // Closing the buffered wrapper also closes the stream it wraps; simpleFileZip closes both
        // streams again afterwards.
        fis.close();
    }

    /**
     * Normalizes a caller path before any storage call: spaces are removed depending on
     * VALIDATE_ENABLE, double slashes are collapsed, and any ".." segment is rejected. A null name
     * throws NullPointerException.
     */
    public String getValidFileName(String name) {

        String validate = FileServiceFactory.getPropertyByTenant(VALIDATE_ENABLE);
        if (validate == null || "".equals(validate)) {

            // 默认处理
            if (name.contains(" ")) {
                name = name.replace(" ", "");
            }
        } else if (Boolean.parseBoolean(validate)) {
            if (name.contains(" ")) {
                name = name.replace(" ", "");
            }
        }

        // replace works in one pass over non-overlapping matches, so "a//b" becomes "a/b" and
        // "a///b" becomes "a//b".
        if (name.contains("//")) {
            name = name.replace("//", "/");
        }

        // Checked after slash collapsing. "a/b/../c" and "a\..\c" are both rejected with
        // IllegalArgumentException, which is not wrapped as KDException.
        if (hasParentSegment(name)) {
            throw new IllegalArgumentException("invalid file path: " + name);
        }

        return name;
    }

    /**
     * Splits on both forward and back slashes and matches only a segment that is exactly "..".
     * Names such as "..." or "a..b" pass.
     */
    private static boolean hasParentSegment(String name) {
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getTicket() {
        try {
            // Unlike most operations here, the storage service is not closed after fetching the
            // ticket.
            return this.fileStorageService.getTicket();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed);
        }
    }

    // 检查存储中是否存在该文件
    @Override
    public boolean exists(String path) {
        // This path skips getValidFileName and goes straight to getRealPath. Every exception,
        // including KDException, is wrapped with the path in the message.
        try {
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("exists-getRealPath", oriPath, path);
            return this.fileStorageService.exists(path);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed,
                    String.format("call FileServiceImpl#exist err found, path: %s", path));
        }
    }

    @Override
    public long getFileSize(String path) {
        // With the tenant flag on and an extension registered for this service type, -1 is
        // returned without touching storage, meaning the size is unknown to the caller.
        if (FileServiceTenantConfig.DOWNLOAD_EXT_DECIDE_ENABLE.getBooleanTenant()) {
            if (fileServiceType != null && fileServiceType.equals(FileServiceType.IMAGE.name())) {
                if (FileServiceExtFactory.hasImageFileServiceExt()) {
                    logger.info("has ext, return -1");
                    return -1L;
                }
            } else if (fileServiceType != null && fileServiceType.equals(FileServiceType.ATTACHMENT.name())) {
                if (FileServiceExtFactory.hasAttachFileServiceExt()) {
                    logger.info("has ext, return -1");
                    return -1L;
                }
            }
        }
        try {
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("getFileSize-getRealPath", oriPath, path);
            return this.fileStorageService.getFileSize(path);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed,
                    String.format("call FileServiceImpl#getFileSize err found, path: %s", path));
        }
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        // capacity is not used; the item goes through the plain upload path.
        return upload(fileItem);
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        // Each call builds the preview service from the factory around this instance, which it can
        // use to read files.
        return PreviewServiceFactory.getPreviewService(this).preview(fileName, path, userAgent);
    }

    @Override
    public void removePreview(String id) {
        PreviewServiceFactory.getPreviewService(this).removePreview(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return PreviewServiceFactory.getPreviewService(this).previewFromCache(fileName, path, userAgent, cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return PreviewServiceFactory.getPreviewService(this).previewWPS(fileName, path, userAgent, config);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        return PreviewServiceFactory.getPreviewService(this).previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
    }

    @Override
    public void deletePreviewCacheWps(String id, Map<String, String> config) {
        PreviewServiceFactory.getPreviewService(this).deletePreviewCacheWps(id, config);
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        PreviewServiceFactory.getPreviewService(this).deletePreviewWps(path, config);
    }

    /**
     * @see FileService#getFileServiceExt()
     */
    @Override
    public FileServiceExt getFileServiceExt() {
        // The extension is looked up on every call rather than cached, so each operation uses
        // whatever the factory returns at that moment.
        if (fileServiceType != null && fileServiceType.equals(FileServiceType.IMAGE.name())) {
            return FileServiceExtFactory.getImageFileServiceExt();
        } else if (fileServiceType != null && fileServiceType.equals(FileServiceType.ATTACHMENT.name())) {
            return FileServiceExtFactory.getAttachFileServiceExt();
        }
        return FileServiceExtFactory.getDefaultFileServiceExt();
    }

    @Override
    public void checkServer(String url) {
        // The url argument is not used. A random name such as 32 hex digits followed by ".png" is
        // probed, and a failing storage call surfaces as the KDException from exists; the boolean
        // result is discarded.
        String tempPath = UUID.randomUUID().toString().replace("-", "") + ".png";
        exists(tempPath);
    }

    @Override
    public List<String> getFileServerList() {
        String fileServerHttpUrl = fileStorageConfig.getFileServerHttpUrl();
        // The result always holds exactly one element, the configured HTTP URL.
        return new ArrayList<>(Collections.singleton(fileServerHttpUrl));
    }

    private void printPath(String action, String origin, String after) {
        // Reads a JVM system property, not tenant config; only the value "true" enables logging.
        if (Boolean.getBoolean("fileserviceimpl.log.enable")) {
            logger.info(String.format("action: %s, origin: %s, after: %s", action, origin, after));
        }
    }

    @SdkInternal
    public void decodeOutputStream(ByteArrayOutputStream tempOutput, OutputStream outputStream, String path) throws IOException {
        try {
            try (InputStream inputStream = getFileServiceExt().decode(path, new ByteArrayInputStream(tempOutput.toByteArray()))) {
                IOUtils.copy(inputStream, outputStream);
            } catch (IOException e) {
                throw e;
            }
        } finally {
            tempOutput.close();
        }
    }
}
