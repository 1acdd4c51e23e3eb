/*
 * Stand-in for the platform's kd.bos.util.RevProxyUtil: the character that joins one more query
 * parameter to a URL.
 */
package kd.bos.util;

public class RevProxyUtil {

    public static String getHttpParamCollectFlag(String url) {
        return url != null && url.indexOf('?') >= 0 ? "&" : "?";
    }
}
