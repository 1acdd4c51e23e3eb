package kd.bos.fileservice.encrypter;

/**
 * Reverses a string through StringBuilder; a null argument throws NullPointerException.
 */
public class MyEncrypterUtil {

    /**
     * 字符串倒序
     */
    public static String reverse(String str) {
        return new StringBuilder(str).reverse().toString();
    }
}
