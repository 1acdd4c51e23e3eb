/*
 * Converts between JSON text and flat string-to-string maps with fastjson, for file service
 * request headers and responses.
 */
package kd.bos.fileservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 文件服务请求头、响应的json解析<br/>
 */
public class ResolveUtils {

	/**
	 * 把json对象解析为Map，嵌套的对象或数组以其json文本作为值
	 */
	public static Map<String, String> resolveJson(String json) {
		// Null or blank input returns null rather than an empty map, so callers must check for
		// null.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		JSONObject object = JSON.parseObject(json.trim());
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, Object> entry : object.entrySet()) {
			Object value = entry.getValue();
			// Example: {"a":"x","b":1,"c":{"d":2}} gives a="x", b="1" and c="{\"d\":2}". A null
			// value is stored as null.
			if (value == null || value instanceof String) {
				result.put(entry.getKey(), (String) value);
			} else if (value instanceof Map || value instanceof Iterable) {
				result.put(entry.getKey(), JSON.toJSONString(value));
			} else {
				result.put(entry.getKey(), String.valueOf(value));
			}
		}
		return result;
	}

	/**
	 * The reverse direction: the map is written as one JSON object with string values.
	 */
	public static String resolveJson(Map<String, String> map) {
		return JSON.toJSONString(map);
	}
}
