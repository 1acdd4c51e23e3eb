/*
 * Builds a fixed set of browser-like request headers and copies them onto an HttpClient GET
 * request, adding a User-Agent when one is given.
 */
package kd.bos.fileservice.utils;

import kd.bos.fileservice.impl.HeaderInfo;

import org.apache.http.client.methods.HttpGet;

/**
 * 请求头工具类
 */
public class HeaderUtil {
    /**
     * 基本的公共request header
     * @return HeaderInfo
     */
    public static HeaderInfo setHeader() {
        // Postman-Token is never set here, so setHttpGet only sends it if HeaderInfo supplies one
        // by itself.
        HeaderInfo headerInfo = new HeaderInfo();
        headerInfo.setAcceptLanguage("zh-CN,zh;q=0.9");
        headerInfo.setAccept("*/*");
        headerInfo.setAcceptEncoding("gzip, deflate, br");
        headerInfo.setCacheControl("no-cache");
        headerInfo.setConnection("keep-alive");
        return headerInfo;
    }
    /**
     * 为请求设置公共请求头及User-Agent
     * @param httpGet 请求
     * @param userAgent User-Agent，为空时不设置
     * @return 设置好请求头的请求
     */
    public static HttpGet setHttpGet(HttpGet httpGet, String userAgent) {
        // A fresh HeaderInfo per call, so callers never share header state.
        HeaderInfo header = setHeader();
        String accept = header.getAccept();
        String acceptEncoding = header.getAcceptEncoding();
        String acceptLanguage = header.getAcceptLanguage();
        String cacheControl = header.getCacheControl();
        String postmanToken = header.getPostmanToken();
        String connection = header.getConnection();

        // Null or empty values are skipped; setHeader replaces any existing header of the same
        // name.
        if (accept!=null&&!"".equals(accept)) {
            httpGet.setHeader("Accept",accept);
        }
        if (acceptEncoding!=null&&!"".equals(acceptEncoding)) {
            httpGet.setHeader("Accept-Encoding",acceptEncoding);
        }
        if (acceptLanguage!=null&&!"".equals(acceptLanguage)) {
            httpGet.setHeader("Accept-Language", acceptLanguage);
        }
        if (cacheControl!=null&&!"".equals(cacheControl)) {
            httpGet.setHeader("Cache-Control",cacheControl);
        }
        if (postmanToken!=null&&!"".equals(postmanToken)) {
            httpGet.setHeader("Postman-Token",postmanToken);
        }
        if (connection!=null&&!"".equals(connection)) {
            httpGet.setHeader("Connection",connection);
        }
        if (userAgent != null && !"".equals(userAgent)) {
            httpGet.setHeader("User-Agent",userAgent);
        }

        // Returns the same request instance it was given, now modified.
        return httpGet;
    }
}
