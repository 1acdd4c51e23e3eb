/*
 * Reversibly obscures strings. encode takes the UTF-8 bytes, prepends their MD5 digest, encrypts
 * with DES/CBC using a key and IV taken from ENCRYPTET_KEY, then Base64-encodes the result. That
 * text is passed through MyEncrypterUtil.reverse, a marker "D" is inserted at its middle, and it
 * is wrapped in a fixed prefix and suffix. decode undoes these steps in the opposite order and
 * checks the digest. Input without the prefix and suffix comes back from decode unchanged. Every
 * call shares one static Cipher instance.
 */
package kd.bos.fileservice.encrypter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.util.PropertiesUtil;

public class FileServerEncrypter {
    
    /**
     * These two Base64 strings mark the start and the end of encoded output, and checkEncrypt
     * relies on them to recognise it.
     */
    private static final Base64.Encoder myEncoder = Base64.getEncoder();
    private static final String KDPASSWORD_BASE64 = new String(myEncoder.encode("kdpassword".getBytes()));
    private static final String HELLO_BASE64 = new String(myEncoder.encode("Hello".getBytes()));
    public static final String ENCRYPTET_KEY = PropertiesUtil.getConstant("ENCRYPTET_KEY");
        
    private static Cipher cachedCipher = null;
    
    /**
     * null or empty input is returned as is, so encode(null) gives null and encode("") gives "".
     */
    public static String encode(String str) {
        if (str != null && str.length() != 0)
            return encode0(str);
        return str;
    }
    
    public static String decode(String str) {
        if (str != null && str.length() != 0)
            return decode0(str);        
        return str;
    }
    
    private static String encode0(String str) {        
        String encodeStr = encrypt(str);        
        String rs = MyEncrypterUtil.reverse(encodeStr);
        // Worked example: a 24-character string gives middle 12, and inserting "D" there yields 25
        // characters with the marker at the exact centre. decode0 later removes index 25/2 = 12.
        int middle = rs.length() / 2;
        rs = rs.substring(0, middle) + "D" + rs.substring(middle, rs.length());
        return HELLO_BASE64 + rs + KDPASSWORD_BASE64;
    }
    
    private static String decode0(String str) {
        try {
            // A whitespace-only or unframed string is returned as is rather than treated as an
            // error.
            if (!checkEncrypt(str)) {
                return str;
            }
            int prefixLength = HELLO_BASE64.length();
            // The first occurrence of the suffix ends the payload. Any failure from this point,
            // including a wrong digest, is rethrown wrapped as "decrypt error,".
            int suffixIndex = str.indexOf(KDPASSWORD_BASE64);
            
            String encodeStr = str.substring(prefixLength, suffixIndex);
            
            encodeStr = MyEncrypterUtil.reverse(encodeStr);
            StringBuilder builder = new StringBuilder(encodeStr);
            if (encodeStr.length() % 2 != 0) {
                // 奇数个字符，删除中间的D
                builder.deleteCharAt(encodeStr.length() / 2);
            } else {// 偶数个字符，删除中间的第一个字符
                builder.deleteCharAt((encodeStr.length() - 1) / 2);
            }
            encodeStr = builder.toString();
            return decrypt(encodeStr);
        } catch (Exception ex) {
            throw new RuntimeException("decrypt error,", ex);
        }
    }
    
    private static String encrypt(String plainText){  
        if(plainText == null)
            return null;  
        byte[] plainBytes = null;
        byte[] md5Hash = null;
        try {
            plainBytes = plainText.getBytes("utf-8");
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException(e1);
        }      
        try {
            if(plainBytes != null){
                md5Hash = md5Hash(plainBytes, 0 , plainBytes.length);
            }
            
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        
        if(plainBytes != null && md5Hash != null){
            // Layout before encryption: 16 MD5 bytes followed by the plaintext bytes. decrypt
            // reads this layout back by offset 16.
            byte[] totalByte = addMD5(md5Hash,plainBytes);
            byte[] key = new byte[8];
            byte[] iv = new byte[8];
            new SecureRandom().nextBytes(iv);
            
            // getKeyIV fills both arrays from the decoded ENCRYPTET_KEY, so encrypt and decrypt
            // derive an identical key and IV.
            getKeyIV(ENCRYPTET_KEY, key, iv);
            // 生成key
            SecretKeySpec deskey = new SecretKeySpec(key, "DES");
            // 进行初始化
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            byte[] encryptedBytes = null;
            try {
                encryptedBytes = desCbcEncrypt(totalByte, deskey, ivParam);
            }catch (Exception e) {
                throw new RuntimeException(e);
            }
            return org.apache.commons.codec.binary.Base64.encodeBase64String(encryptedBytes);
        }else{
            return null;
        }
    };
    
    private static byte[] desCbcEncrypt(byte[] sourceBuf,SecretKeySpec deskey,IvParameterSpec ivParam) throws Exception{
        // 进行加密
        Cipher cipher = getCachedCipher();
        // The shared cipher is re-initialised on every call, because the same instance alternates
        // between encrypt and decrypt modes.
        cipher.init(Cipher.ENCRYPT_MODE, deskey, ivParam);
        return cipher.doFinal(sourceBuf,0,sourceBuf.length);
    }

    private static Cipher getCachedCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        if(cachedCipher == null){
            cachedCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        }
        
        return cachedCipher;
    }
    
    private static String decrypt(String cipherText) throws UnsupportedEncodingException{
        byte[] encBuf =  org.apache.commons.codec.binary.Base64.decodeBase64(cipherText);
        byte[] key = new byte[8];
        byte[] iv = new byte[8];
        new SecureRandom().nextBytes(iv);
        getKeyIV(ENCRYPTET_KEY, key, iv);
        // 生成key
        SecretKeySpec deskey = new SecretKeySpec(key, "DES");
        // 进行初始化
        IvParameterSpec ivParam = new IvParameterSpec(iv);
        byte[] decryptedBytes = null;
        
        byte[] md5Hash;
        try {
            decryptedBytes = desCbcDecrypt(encBuf, deskey, ivParam);
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
        try {
            if(decryptedBytes != null){
                // The digest is recomputed over the bytes after the first 16 and compared byte by
                // byte with the stored prefix. Any difference throws "MD5 Check Fail".
                md5Hash = md5Hash(decryptedBytes,16,decryptedBytes.length-16);
            }else{
                md5Hash = null;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        if(md5Hash != null){
            for(int i = 0 ; i < md5Hash.length ; i++){
                if(md5Hash[i] != decryptedBytes[i]){
                    throw new RuntimeException("MD5 Check Fail");
                }
            }
        }
        return decryptedBytes != null ? new String(decryptedBytes,16,decryptedBytes.length-16,"utf-8"): null;
    }

    private static byte[] md5Hash(byte[] buf,int offset, int length) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(buf,offset,length);
        return md.digest();
    }
    
    private static byte[] desCbcDecrypt(byte[] sourceBuf,SecretKeySpec deskey,IvParameterSpec ivParam) throws Exception{
        // 进行解密
        Cipher cipher = getCachedCipher();
        cipher.init(Cipher.DECRYPT_MODE, deskey, ivParam);
        return cipher.doFinal(sourceBuf,0,sourceBuf.length);
    }
    
    private static byte[] addMD5(byte[] md5Byte,byte[] bodyByte){
        int length = bodyByte.length + md5Byte.length;
        byte[] resultByte = new byte[length];
        for(int i = 0 ; i < length ; i++){
            if(i < md5Byte.length){
                resultByte[i] = md5Byte[i];
            }else{
                resultByte[i] = bodyByte[i - md5Byte.length];
            }
        }
        return resultByte;
    }
    
    private static void getKeyIV(String encryptKey, byte[] key, byte[] iv) {
        // The decoded key must hold at least 16 bytes. Bytes 0–7 become the DES key and bytes 8–15
        // the IV, and a shorter buffer makes arraycopy throw.
        byte[] buf = org.apache.commons.codec.binary.Base64.decodeBase64(encryptKey);
        System.arraycopy(buf, 0, key, 0, key.length);
        System.arraycopy(buf, 8, iv, 0, iv.length);
    }
    
    /**
     * 校验字符串是否是加密文本
     */
    private static boolean checkEncrypt(String str) {
        // Returns true only for non-blank text that both starts with the prefix marker and ends
        // with the suffix marker.
        if (str != null && str.trim().length() != 0) {
            if(str.startsWith(HELLO_BASE64) && str.endsWith(KDPASSWORD_BASE64)){
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

}
