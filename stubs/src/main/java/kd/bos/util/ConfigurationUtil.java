/*
 * Stand-in for the platform's configuration centre kd.bos.util.ConfigurationUtil: values are JVM
 * system properties. observeChange keeps the listener; setProperty is the stand-in's way to push a
 * changed value, as the configuration centre does, and tells the listeners of that key.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {

    private static final Map<String, List<BiConsumer<String, String>>> listeners = new ConcurrentHashMap<>();

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getInteger(String key, int defaultValue) {
        String value = System.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getLong(String key, long defaultValue) {
        String value = System.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Long.parseLong(value.trim());
    }

    public static void observeChange(String key, BiConsumer<String, String> listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (BiConsumer<String, String> listener : listeners.getOrDefault(key, new CopyOnWriteArrayList<>())) {
            listener.accept(key, value);
        }
    }
}
