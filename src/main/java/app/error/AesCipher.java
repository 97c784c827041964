/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding into Base64 text, and decrypts such
 * text back into a string. encrypt and decrypt both go through crypt, which copies the UTF-8 bytes
 * of the password and IV strings into a 32-byte key buffer and a 16-byte IV buffer, then runs the
 * cipher once in the chosen direction. The Cipher and both buffers are instance state that every
 * call reuses. The static sha256Hex turns any passphrase into a hex string; callers cut it to 32
 * characters to fill the key exactly.
 */
package app.error;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Cipher cipher;
    private byte[] key; // 256-bit => 32bytes
    private byte[] iv; // AES block size == 16bytes

    public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        key = new byte[32];
        iv = new byte[16];
    }

    private enum Mode2 {
        ENCRYPT, DECRYPT
    }

    /**
     * Hex-encodes the SHA-256 digest of the UTF-8 input, which gives 64 lowercase characters, and
     * keeps the first hexLength of them. A hexLength of 32 yields 32 ASCII characters, which are
     * exactly the 32 key bytes crypt needs. A value of 64 or more returns the whole digest, and a
     * negative value throws from substring.
     */
    public static String sha256Hex(String input, int hexLength) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(input.getBytes(StandardCharsets.UTF_8));
        byte[] hash = digest.digest();

        for (byte b : hash) {
            result.append(String.format("%02x", b));
        }
        String value = hexLength > result.toString().length() ? result.toString() : result.toString().substring(0, hexLength);
        return value.toLowerCase();
    }

    /**
     * 문자열 암호화 또는 복호화
     *
     * @param mode 암호화/복호화 사용 모드 지정
     * @param plainText      암호화 하기 위한 비밀번호
     * @return 처리된 문자열
     */
    private String crypt(String str, String plainText, Mode2 mode, String iv) throws UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        // AES 로 암호화 하기 위해 비밀번호는 32bytes 로 패딩한다
        int len = plainText.getBytes("UTF-8").length;
        // A password longer than 32 UTF-8 bytes is cut to 32; a shorter one overwrites only its
        // own length of the key buffer.
        if (plainText.getBytes("UTF-8").length > key.length)
            len = key.length;

        // The IV string is handled the same way against the 16-byte IV buffer.
        int len2 = iv.getBytes("UTF-8").length;
        if (iv.getBytes("UTF-8").length > this.iv.length)
            len2 = this.iv.length;

        System.arraycopy(plainText.getBytes("UTF-8"), 0, key, 0, len);
        System.arraycopy(iv.getBytes("UTF-8"), 0, this.iv, 0, len2);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
        // 암호화
        String result = "";
        String result2 = "";
        // Only one branch runs, so the other result stays empty and the concatenated return is
        // that branch's output alone.
        if (mode.equals(Mode2.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(str.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 output on a single line with no line breaks.
            result = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }

        // 복호화
        if (mode.equals(Mode2.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // Flag 0 is Base64.DEFAULT decoding.
            byte[] byteStr = Base64.decode(str.getBytes(), 0);
            // A key or IV that differs from the ones used to encrypt usually fails here with
            // BadPaddingException, which propagates to the caller.
            byte[] ttt = cipher.doFinal(byteStr);
            result2 = new String(ttt);
        }
        return result + result2;
    }

    /**
     * 문자열을 복호화
     *
     * @param str      복호화 대상 문자열
     * @param plainText 복호화 하기 위한 비밀번호
     * @return 복호화된 문자열
     */
    public String decrypt(String str, String plainText, String iv) throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return crypt(str, plainText, Mode2.DECRYPT, iv);
    }

    /**
     * 문자열을 암호화
     *
     * @param str      암호화 대상 문자열
     * @param plainText 암호화 하기 위한 비밀번호
     * @return 암호화된 문자열
     */
    public String encrypt(String str, String plainText, String iv) throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return crypt(str, plainText, Mode2.ENCRYPT, iv);
    }
}
