/*
 * Lets a test change system properties and later put back what they held, and builds an
 * HttpServletResponse that captures its body bytes and headers into objects the caller supplies.
 */
package kd.bos.fileservice;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/** System properties a test sets, put back by restore(); and a response that keeps what is written. */
final class StorageSettings {
    /**
     * Key to the value it had before this object first changed it, null meaning unset; insertion
     * order is kept, so restore replays keys in the order they were first set.
     */
    private final Map<String, String> old = new LinkedHashMap<>();

    StorageSettings set(String key, String value) {
        // Both calls return the previous value, or null when there was none; a null value unsets
        // the key.
        String before = value == null ? System.clearProperty(key) : System.setProperty(key, value);
        // Only the first change of a key is recorded, so after set("k", "a") then set("k", "b"),
        // restore brings back the value from before "a".
        if (!old.containsKey(key)) {
            old.put(key, before);
        }
        return this;
    }

    void restore() {
        old.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
        // Emptying the record makes a second restore do nothing.
        old.clear();
    }

    /** An HttpServletResponse writing its body to body and its headers to headers (the status under ":status"). */
    static HttpServletResponse response(ByteArrayOutputStream body, Map<String, String> headers) {
        // isReady is always true and the listener is ignored, so writes never wait.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(StorageSettings.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getOutputStream":
                            return out;
                        case "getHeader":
                            return headers.get(a[0]);
                        case "setHeader":
                        case "addHeader":
                            // put replaces, so an addHeader for a name already present keeps only
                            // the last value.
                            headers.put((String) a[0], (String) a[1]);
                            return null;
                        case "setStatus":
                            headers.put(":status", String.valueOf(a[0]));
                            return null;
                        default:
                            // Any other method returns null; for a method with a primitive result,
                            // such as getStatus, the proxy then throws NullPointerException.
                            return null;
                    }
                });
    }
}
