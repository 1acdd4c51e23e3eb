/*
 * Stand-in for the platform's resource bundles kd.bos.util.resource.Resources: answers the
 * default text, filled with the arguments when there are any.
 */
package kd.bos.util.resource;

public class Resources {

    public static String getString(String text, String key) {
        return text;
    }

    public static String getString(String text, String key, String project) {
        return text;
    }

    public static String getString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
