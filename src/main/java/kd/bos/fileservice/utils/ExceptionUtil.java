/*
 * Builds the status maps that preview code returns for failures and renders an exception's stack
 * trace as text.
 */
package kd.bos.fileservice.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;

/**
 * 预览错误结果及异常信息
 */
public class ExceptionUtil {

    /**
     * Gives {STATUS: ERROR, DESCRIPTION: msg}. msg may be null, for example when the WPS reply has
     * no description field.
     */
    public static Map<String, Object> setErrorInfo(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        result.put(PreviewParams.DESCRIPTION.getEnumName(), msg);
        return result;
    }

    /**
     * Uses the EXCEED_ERROR status and stores the limit as a boxed Long under EXCEED_MAX_SIZE,
     * with no description entry.
     */
    public static Map<String, Object> setExceedInfo(long maxSize) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.EXCEED_ERROR.getEnumName());
        result.put(PreviewParams.EXCEED_MAX_SIZE.getEnumName(), maxSize);
        return result;
    }

    /**
     * The output includes the whole printed trace, with any "Caused by" sections, as one string.
     */
    public static String toString(Exception e) {
        StringWriter sw = new StringWriter();
        try (PrintWriter writer = new PrintWriter(sw)) {
            e.printStackTrace(writer);
        }
        return sw.toString();
    }
}
