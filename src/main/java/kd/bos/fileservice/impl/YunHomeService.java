/*
 * Decides how a file is previewed and talks to the WPS preview server. Extensions a browser can
 * show are answered without conversion. Any other file is posted as multipart to the upload
 * endpoint, and the reply's status selects either a success map carrying the view URL or an error
 * map. deletePrevieCache posts the matching id to the delete endpoint and turns any non-success
 * reply into a KDException. No instance state is used: the config map passed to each call supplies
 * the server address and timeout.
 */
package kd.bos.fileservice.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.HttpClientUtil;
import kd.bos.fileservice.utils.JsonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 文件预览：浏览器可直接展示的格式原样返回，其它格式交给WPS预览服务
 * <p>
 * WPS预览服务协议（config 中的参数）：
 * <ul>
 * <li>wps.preview.url：WPS预览服务地址</li>
 * <li>wps.preview.timeout：请求超时毫秒数，默认60000</li>
 * </ul>
 * 上传：POST {wps.preview.url}/api/preview/upload，multipart 参数 id、fileName（文本参数按 ISO-8859-1 提交，
 * 故以 UTF-8 URL 编码）、file，返回 {"status":"success","url":"查看地址"}，失败返回 {"status":"error","description":...}；
 * 删除：POST {wps.preview.url}/api/preview/delete，表单参数 id，返回同上。
 * id：previewWPS 为文件路径，previewFromCacheWPS 为临时缓存地址中的id参数。
 */
public class YunHomeService {
    private static final Log logger = LogFactory.getLog(YunHomeService.class);

    /**
     * These are keys into the config map passed to each call, not system property names.
     */
    public static final String WPS_PREVIEW_URL = "wps.preview.url";
    public static final String WPS_PREVIEW_TIMEOUT = "wps.preview.timeout";

    /**
     * Matched after lowercasing, so "PDF" and "Pdf" also match. Any other extension, such as docx,
     * goes to WPS.
     */
    private static final Set<String> NOT_NEED_DEAL_EXTS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "pdf", "txt"));

    /**
     * @param fileService 预览文件所在的文件服务（文件流由调用方取出后传入，这里不再使用）
     */
    public YunHomeService(FileService fileService) {
    }

    /**
     * 浏览器可直接展示，不需要转换的格式：图片、pdf、txt
     */
    public static boolean isNotNeedDeal(String ext) {
        // A null extension returns false, so it is treated as needing conversion.
        return ext != null && NOT_NEED_DEAL_EXTS.contains(ext.toLowerCase());
    }

    /**
     * 不需要转换的文件的预览结果，txt附带其编码
     */
    public static Map<String, Object> getNotNeedTransferRs(InputStream in, String ext) {
        // The result has STATUS set to NOT_NEED_CHANGE and RESULT holding the stream; txt also
        // gets CHARSET.
        Map<String, Object> previewResult = new HashMap<>(3);
        previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
        if ("txt".equalsIgnoreCase(ext)) {
            // A stream without mark support is wrapped in a BufferedInputStream before charset
            // detection. The wrapper then replaces in, so RESULT holds the same stream the
            // detector read from.
            InputStream markIn = in.markSupported() ? in : new BufferedInputStream(in);
            previewResult.put(PreviewParams.CHARSET.getEnumName(), FileUtil.getFilecharsetNew(markIn));
            in = markIn;
        }
        previewResult.put(PreviewParams.RESULT.getEnumName(), in);
        return previewResult;
    }

    /**
     * 临时缓存预览地址中的id参数
     */
    public static String getIdFromTempCachePreviewUrl(String url) {
        // A null URL, or one without a query string, has no id and returns null.
        if (url == null || url.indexOf('?') < 0) {
            return null;
        }
        // Example: "h/p?x=1&id=a%2Fb" splits into "x=1" and "id=a%2Fb", and the second decodes to
        // "a/b". Only the first id pair counts, the key match is case-sensitive, and pairs with no
        // '=' or an empty key are skipped.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int index = pair.indexOf('=');
            if (index > 0 && "id".equals(pair.substring(0, index))) {
                try {
                    // UTF-8 is a charset every JVM must support, so the catch exists only to
                    // satisfy the checked exception.
                    return URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new KDException(e, BosErrorCode.previewFailed);
                }
            }
        }
        return null;
    }

    /**
     * 把文件流交给WPS预览服务，返回查看地址
     */
    public Map<String, Object> transferPreviewStream(Map<String, String> config, InputStream in, String fileName,
            String idOrPath) {
        // ext is the text after the last dot. Example: "report.docx" gives "docx"; with no dot,
        // lastIndexOf returns -1 and the whole name becomes ext. A null fileName throws
        // NullPointerException here, before the try.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        String server = config == null ? null : config.get(WPS_PREVIEW_URL);
        Map<String, Object> params = new HashMap<>();
        try {
            // This check runs before the server check, so displayable files succeed even with no
            // WPS server configured. Their stream is still closed in finally.
            if (isNotNeedDeal(ext)) {
                return JsonUtil.setNotChangeInfo(fileName);
            }
            if (StringUtils.isEmpty(server)) {
                return ExceptionUtil.setErrorInfo("wps preview server is not configured: " + WPS_PREVIEW_URL);
            }
            params.put("id", URLEncoder.encode(idOrPath, "UTF-8"));
            params.put("fileName", URLEncoder.encode(fileName, "UTF-8"));
            // The stream goes in as part "file", next to the "fileFileName&" entry that carries
            // the plain file name.
            params.put("file", in);
            params.put("fileFileName&", fileName);
            // The timeout is passed as the raw config string, which is null when the key is unset.
            String respStr = HttpClientUtil.doPost(serverUrl(server, "api/preview/upload"), null, params, null, true,
                    true, config.get(WPS_PREVIEW_TIMEOUT));
            // Non-JSON text makes parseObject throw. A null reply gives a null resp, and the next
            // line then throws NullPointerException. Both end in the catch below as an error map.
            JSONObject resp = JSON.parseObject(respStr);
            if (PreviewParams.SUCCESS.getEnumName().equals(resp.getString(PreviewParams.STATUS.getEnumName()))) {
                return JsonUtil.setSuccessInfo(resp.getString(PreviewParams.URL.getEnumName()));
            }
            return ExceptionUtil.setErrorInfo(resp.getString(PreviewParams.DESCRIPTION.getEnumName()));
        } catch (Exception e) {
            logger.error("wps preview failed, file: " + fileName, e);
            return ExceptionUtil.setErrorInfo("wps preview failed: " + e.getMessage());
        } finally {
            // The stream is closed on every path, including the no-conversion return, so callers
            // must not reuse it afterwards.
            try {
                in.close();
            } catch (IOException e) {
                logger.error("stream close error", e);
            }
        }
    }

    /**
     * 删除WPS预览服务上的预览
     * @param url 临时缓存地址（temp 为 true）或文件路径
     */
    public void deletePrevieCache(Map<String, String> config, String url, boolean temp) {
        // Unlike transferPreviewStream, this method reports every failure by throwing KDException
        // instead of returning a map.
        String server = config == null ? null : config.get(WPS_PREVIEW_URL);
        if (StringUtils.isEmpty(server)) {
            throw new KDException(BosErrorCode.previewFailed, "wps preview server is not configured: " + WPS_PREVIEW_URL);
        }
        // For a temp URL without an id parameter, id is null and goes into params as null.
        String id = temp ? getIdFromTempCachePreviewUrl(url) : url;
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        try {
            String respStr = HttpClientUtil.doPost(serverUrl(server, "api/preview/delete"), null, params, null, true,
                    false, config.get(WPS_PREVIEW_TIMEOUT));
            JSONObject resp = JSON.parseObject(respStr);
            if (!PreviewParams.SUCCESS.getEnumName().equals(resp.getString(PreviewParams.STATUS.getEnumName()))) {
                throw new KDException(BosErrorCode.previewFailed, resp.getString(PreviewParams.DESCRIPTION.getEnumName()));
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.previewFailed, "delete wps preview failed: " + id);
        }
    }

    /**
     * Joins server and API path with exactly one slash at the join: both "s" and "s/" give
     * "s/api/preview/delete".
     */
    private static String serverUrl(String server, String api) {
        return server + (server.endsWith("/") ? "" : "/") + api;
    }
}
