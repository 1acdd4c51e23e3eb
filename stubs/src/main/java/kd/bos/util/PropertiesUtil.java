/*
 * Stand-in for the platform's kd.bos.util.PropertiesUtil: a constant is read from the JVM system
 * property of the same name (for example ENCRYPTET_KEY).
 */
package kd.bos.util;

public class PropertiesUtil {

    public static String getConstant(String key) {
        return System.getProperty(key);
    }
}
