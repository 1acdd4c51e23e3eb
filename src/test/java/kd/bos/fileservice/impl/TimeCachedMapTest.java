/*
 * Checks that a TimeCachedMap entry is readable at once and gone after its lifetime.
 */
package kd.bos.fileservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TimeCachedMapTest {

    @Test
    void entryExpiresAfterItsTime() throws InterruptedException {
        TimeCachedMap<String> map = new TimeCachedMap<>(1);
        map.put("ticket", "t1");
        assertEquals("t1", map.get("ticket"));
        // 1100 ms is just past the lifetime of 1 that the test treats as one second.
        Thread.sleep(1100);
        assertNull(map.get("ticket"));
    }
}
