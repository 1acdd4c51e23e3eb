/*
 * Stand-in for the platform's kd.bos.url.UrlService, loaded by name by the preview service: the
 * full download URL of an attachment is the attachment file server's URL of that path (the first
 * address of attachmentServer.url, which may list several joined by "||"). The path comes in
 * URL-encoded already.
 */
package kd.bos.url;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

public class UrlService {

    public String getAttachmentFullUrl(String path) {
        String servers = System.getProperty("attachmentServer.url");
        if (StringUtils.isEmpty(servers)) {
            throw new KDException(BosErrorCode.fileServerNotConfigured, "server config attachmentServer.url is required");
        }
        String server = servers.split("\\|\\|")[0].trim();
        return server + (server.endsWith("/") || path.startsWith("/") ? "" : "/") + path;
    }
}
