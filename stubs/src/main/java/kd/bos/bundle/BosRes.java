/*
 * Stand-in for the platform's resource bundles kd.bos.bundle.BosRes: answers the default text.
 */
package kd.bos.bundle;

public class BosRes {

    public static String get(String project, String key, String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
