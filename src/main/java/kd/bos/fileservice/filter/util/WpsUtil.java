/*
 * Writes the error reply for the WPS callback filters: a JSON body
 * {"status":"error","description":message} in UTF-8, sent with headers that forbid caching.
 */
package kd.bos.fileservice.filter.util;

import com.alibaba.fastjson.JSON;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * WPS回调过滤器的公共方法
 */
public class WpsUtil {

    public static void writeErrorMessage(HttpServletResponse servletResponse, String message) throws IOException {
        Map<String, String> result = new HashMap<>();
        result.put("status", "error");
        result.put("description", message);
        servletResponse.setContentType("text/html;charset=utf-8");
        servletResponse.setHeader("Cache-Control", "no-cache");
        servletResponse.setHeader("Cache-Control", "no-store");
        servletResponse.setHeader("Pragma", "no-cache");
        servletResponse.setDateHeader("Expires", 0L);
        // try-with-resources closes the writer, which closes the buffered stream and the response
        // output stream under it, so nothing more can be written to the response after this call.
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(servletResponse.getOutputStream()), "utf-8")) {
            writer.write(JSON.toJSONString(result));
            writer.flush();
        }
    }
}
