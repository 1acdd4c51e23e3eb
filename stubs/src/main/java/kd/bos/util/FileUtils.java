/*
 * Stand-in for the platform's kd.bos.util.FileUtils: checkFileUrl refuses a local file path that
 * climbs out with a ".." segment and hands the path back otherwise.
 */
package kd.bos.util;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FileUtils {

    public static String checkFileUrl(String url) {
        if (url == null) {
            return null;
        }
        for (String segment : url.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new KDException(BosErrorCode.paramError, "illegal file path: " + url);
            }
        }
        return url;
    }
}
