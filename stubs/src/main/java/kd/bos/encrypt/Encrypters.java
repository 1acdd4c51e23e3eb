/*
 * Stand-in for the platform's kd.bos.encrypt.Encrypters. The platform decodes settings that it
 * stored encrypted; here settings are kept in clear, so decode hands the value back.
 */
package kd.bos.encrypt;

public class Encrypters {

    public static String decode(String value) {
        return value;
    }
}
