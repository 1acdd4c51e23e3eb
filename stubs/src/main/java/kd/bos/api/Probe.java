/*
 * Stand-in for the platform's monitoring probe kd.bos.api.Probe: counts the touches per kind.
 */
package kd.bos.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Probe {
    private static final Map<String, AtomicLong> touches = new ConcurrentHashMap<>();

    public static void touch(String kind) {
        touches.computeIfAbsent(kind, k -> new AtomicLong()).incrementAndGet();
    }
}
