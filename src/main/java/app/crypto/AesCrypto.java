/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as
 * lowercase hex. The key must be 16, 24 or 32 bytes and the IV 16 bytes in UTF-8, or init throws.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

public class AesCrypto {
    public static String encrypt(String value, String key, String iv) throws Exception {
        IvParameterSpec  iv_spec  = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec key_spec    = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher  cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key_spec, iv_spec);
        // Unlike the key and IV, the plaintext is encoded with the platform default charset.
        byte[]  encrypted = cipher.doFinal(value.getBytes());
        String ret = Hex.toHexString(encrypted);
        return ret;
    }
}
