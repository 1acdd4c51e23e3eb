/*
 * Builds small status maps keyed by PreviewParams names and writes either JSON text or a raw byte
 * stream to a servlet response.
 */
package kd.bos.fileservice.utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.fileservice.enums.PreviewParams;

public class JsonUtil {

    /**
     * The map holds the STATUS key set to the SUCCESS name, plus the URL.
     */
    public static Map<String, Object> setSuccessInfo(String url) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
        result.put(PreviewParams.URL.getEnumName(), url);
        return result;
    }

    public static Map<String, Object> setNotChangeInfo(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
        result.put(PreviewParams.DESCRIPTION.getEnumName(), msg);
        return result;
    }

    public static void writeResponseJson(HttpServletResponse response, CharSequence result) throws IOException {
        // The content type is set before the output stream is obtained, so it applies to the
        // response.
        response.setContentType("text/json;charset=utf-8");
        // Try-with-resources closes the writer and with it the servlet output stream, so nothing
        // can be written to the response afterwards.
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), StandardCharsets.UTF_8.name())) {
            writer.write(result.toString());
            writer.flush();
        }
    }

    /**
     * Copies the stream in 8 KB chunks and leaves the response stream open.
     */
    public static void writeResponseStream(HttpServletResponse response, InputStream in) throws IOException {
        try {
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            String msg = ExceptionUtil.toString(e);
            // A write failure whose text contains "Broken pipe", typically a client that
            // disconnected, is swallowed; any other failure is rethrown.
            if (!msg.contains("Broken pipe")) {
                throw e;
            }
        } finally {
            // The input stream is closed whether or not the copy succeeded.
            if (in != null) {
                in.close();
            }
        }

    }
}
