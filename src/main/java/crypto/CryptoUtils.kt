/*
 * Provides hybrid encryption. encrypt seals text under a fresh AES-CBC key and IV, wraps that key
 * with an RSA public key and joins the Base64 parts with periods. decrypt reverses only the AES
 * step, from an already plain key and IV. verifySignature checks a SHA256withRSA signature, and
 * both it and encrypt build their RSA key through parsePublicKey.
 */
package crypto

import android.util.Base64
import java.security.Key
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.asKotlinRandom

internal object CryptoUtils {

    /**
     * Returns ciphertext, wrapped key and IV, in that order, each as Base64 without line breaks;
     * the periods joining them never occur in Base64. Any exception, such as an unparsable public
     * key, is printed and yields an empty string.
     */
    fun encrypt(jsonCommand: String, rsaPublicKey: String): String {
        try {

            val cipherIVKey = ByteArray(16)
            SecureRandom().nextBytes(cipherIVKey)

            val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            val keyRandom = SecureRandom().asKotlinRandom()
            // The 32 characters come from a 62-symbol pool and each is one byte in UTF-8, so
            // rawKey is 32 bytes and selects AES-256.
            val randomString = (1..32).map { charPool.random(keyRandom) }
                .joinToString("")

            val rawKey = randomString.toByteArray(charset("UTF-8"))
            val encdCipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
            val keySpec = SecretKeySpec(rawKey, "AES")
            val ivSpec = IvParameterSpec(cipherIVKey)
            encdCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            val ciphertext = encdCipher.doFinal(jsonCommand.toByteArray(charset("UTF-8")))

            val encodedIV = String(Base64.encode(cipherIVKey, Base64.NO_WRAP), charset("UTF-8"))
            val b64EncodedKey = String(Base64.encode(rawKey, Base64.NO_WRAP), charset("UTF-8"))
            val decodedKey = Base64.decode(b64EncodedKey, Base64.DEFAULT)

            // PKCS#1 v1.5 adds 11 bytes of padding, so the 32-byte key needs a modulus of at least
            // 43 bytes; RSA-2048 gives 256.
            val keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            keyCipher.init(Cipher.ENCRYPT_MODE, parsePublicKey(rsaPublicKey))
            val encryptedKey = String(
                Base64.encode(keyCipher.doFinal(decodedKey), Base64.NO_WRAP),
                charset("UTF-8")
            )
            return "${
                String(
                    Base64.encode(ciphertext, Base64.NO_WRAP),
                    charset("UTF-8")
                )
            }.$encryptedKey.$encodedIV"
        } catch (ex: Exception) {
            ex.printStackTrace()
            return ""
        }
    }


    /**
     * All three inputs are Base64, and nothing is caught. A key that is not 16, 24 or 32 bytes, or
     * an IV that is not 16 bytes, makes init throw. A wrong key or damaged data usually fails the
     * padding check in doFinal.
     */
    fun decrypt(dataToDecrypt: String, cipherKey: String, ivKey: String): String {

        val cipher =
            Cipher.getInstance("AES/CBC/PKCS7PADDING")
        val ivSpec = IvParameterSpec(Base64.decode(ivKey, Base64.DEFAULT))
        val symmetricKey = SecretKeySpec(Base64.decode(cipherKey, Base64.DEFAULT), "AES")
        cipher.init(Cipher.DECRYPT_MODE, symmetricKey, ivSpec)
        val decodedCipher = Base64.decode(dataToDecrypt, Base64.DEFAULT)
        val plainText = cipher.doFinal(decodedCipher)
        return String(plainText, charset("UTF-8"))
    }

    /**
     * Expects Base64 of a DER X.509 SubjectPublicKeyInfo, which is a PEM body without its armor
     * lines; other input makes generatePublic throw.
     */
    fun parsePublicKey(publicKeyString: String): Key {
        val raw = Base64.decode(publicKeyString, Base64.DEFAULT)
        return KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(raw))
    }

    fun verifySignature(
        aesDecryptedData: String,
        rsaSignature: String,
        publicKey: String
    ): Boolean {
        val key = parsePublicKey(publicKey) as PublicKey
        val signature: Signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(key)
        // aesDecryptedData is Base64 and is decoded first, so the signature covers the raw bytes
        // rather than the Base64 text.
        signature.update(Base64.decode(aesDecryptedData, Base64.DEFAULT))

        return signature.verify(
            Base64.decode(
                rsaSignature.toByteArray(charset("UTF-8")),
                Base64.DEFAULT
            )
        )
    }
}
