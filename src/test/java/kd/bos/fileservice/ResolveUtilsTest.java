package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

class ResolveUtilsTest {

    @Test
    void nestedDataComesBackAsJsonText() {
        Map<String, String> map = ResolveUtils.resolveJson(
                "{\"status\":\"success\",\"data\":[{\"fileName\":\"a.txt\",\"fileSize\":3}],\"size\":5,\"obj\":{\"k\":\"v\"}}");
        assertEquals("success", map.get("status"));
        assertEquals("a.txt", JSON.parseArray(map.get("data")).getJSONObject(0).getString("fileName"));
        assertEquals("5", map.get("size"));
        assertEquals("v", JSON.parseObject(map.get("obj")).getString("k"));
        assertEquals("{\"url\":\"/a b.txt\"}", ResolveUtils.resolveJson(Collections.singletonMap("url", "/a b.txt")));
    }
}
