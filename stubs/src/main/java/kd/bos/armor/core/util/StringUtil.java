/*
 * Stand-in for the platform's kd.bos.armor.core.util.StringUtil (called members only).
 */
package kd.bos.armor.core.util;

public class StringUtil {

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
}
