/*
 * Plain holder for common request header values: accept, accept-encoding, accept-language,
 * cache-control, connection and postmanToken. Each one is a String that stays null until its
 * setter runs. Nothing here parses, validates or combines the values; each field maps one to one
 * onto its getter and setter, and any value is stored exactly as passed.
 */
package kd.bos.fileservice.impl;

/**
 * 公共请求头信息
 */
public class HeaderInfo {
    private String accept;
    private String acceptEncoding;
    private String acceptLanguage;
    private String cacheControl;
    private String connection;
    private String postmanToken;

    public String getAccept() {
        return accept;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public String getAcceptEncoding() {
        return acceptEncoding;
    }

    public void setAcceptEncoding(String acceptEncoding) {
        this.acceptEncoding = acceptEncoding;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public void setCacheControl(String cacheControl) {
        this.cacheControl = cacheControl;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String getPostmanToken() {
        return postmanToken;
    }

    public void setPostmanToken(String postmanToken) {
        this.postmanToken = postmanToken;
    }
}
