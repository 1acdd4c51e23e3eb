/*
 * Declares an empty utility class with no members.
 */
package kd.bos.fileservice.utils;

public class RedisUtil {
}
