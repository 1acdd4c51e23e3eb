/*
 * Checks that FileServerEncrypter turns text into a different encoded form that decodes back,
 * under a random 16-byte key put in ENCRYPTET_KEY.
 */
package kd.bos.fileservice.encrypter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class FileServerEncrypterTest {

    static {
        // Set in a static block so the key is in place before any test calls the encrypter.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        System.setProperty("ENCRYPTET_KEY", Base64.getEncoder().encodeToString(key));
    }

    @Test
    void encodedTextDecodesBackAndPlainTextPassesThrough() {
        String plain = "pass-密码-123";
        String encoded = FileServerEncrypter.encode(plain);
        assertNotEquals(plain, encoded);
        assertTrue(encoded.startsWith("SGVsbG8=") && encoded.endsWith("a2RwYXNzd29yZA=="), encoded);
        assertEquals(plain, FileServerEncrypter.decode(encoded));
        // Text that was never encoded comes back unchanged from decode.
        assertEquals(plain, FileServerEncrypter.decode(plain));
    }
}
