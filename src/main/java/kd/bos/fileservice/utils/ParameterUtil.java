/*
 * Appends preview query parameters to the caller's builder in place and returns that builder
 * together with the generated id. The filename becomes a URL-encoded .pdf name unless ext is xls
 * or xlsx: "report.docx" gives "report.pdf", and "readme" gives "readme.pdf". The download URL is
 * appended as given, without encoding.
 */
package kd.bos.fileservice.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ParameterUtil {

    public static Map<String,Object> concatUrl(StringBuilder uri,  String filename,  String ext,  String fileDownLoadUrl) throws UnsupportedEncodingException {
        HashMap<String, Object> result = new HashMap<>();
        UUID uuid = UUID.randomUUID();
        String id = uuid.toString().replace("-", "");
        uri.append("id=").append(id).append('&');
        if (!"xls".equalsIgnoreCase(ext) && !"xlsx".equalsIgnoreCase(ext)) {
            uri.append("filename=").append(URLEncoder.encode(StringUtils.substringBeforeLast(filename, ".") + ".pdf", StandardCharsets.UTF_8.name())).append('&');
        }

        uri.append("ext=").append(ext).append('&');
        uri.append("download_url=").append(fileDownLoadUrl);

        result.put("uri",uri);
        result.put("id",id);
        return result;

    }

}
