/*
 * Stand-in for the platform's kd.bos.session.EncreptSessionUtils, loaded by name by the preview
 * service: hands the URL back with the caller's session joined as a parameter, so that the
 * preview server can fetch the file as that user. The session is the system property sessionId
 * (Base64 URL-safe encoded); without one the URL comes back as it is.
 */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class EncreptSessionUtils {

    public String encryptSession(String url) {
        String sessionId = System.getProperty("sessionId");
        if (StringUtils.isEmpty(sessionId)) {
            return url;
        }
        return url + RevProxyUtil.getHttpParamCollectFlag(url) + "session="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(sessionId.getBytes(StandardCharsets.UTF_8));
    }
}
