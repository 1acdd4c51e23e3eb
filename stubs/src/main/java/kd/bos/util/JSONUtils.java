/*
 * Stand-in for the platform's kd.bos.util.JSONUtils: hands on to fastjson. cast(json, throwError,
 * type, elementTypes) builds a bean, or a list of beans when an element type is given.
 */
package kd.bos.util;

import java.util.Collection;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static Object cast(String json, boolean throwError, Class<?> type, Class<?>... elementTypes) {
        try {
            if (elementTypes.length > 0 && Collection.class.isAssignableFrom(type)) {
                return JSON.parseArray(json, elementTypes[0]);
            }
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            if (throwError) {
                throw e;
            }
            return null;
        }
    }

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
