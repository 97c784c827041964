/*
 * Checks a signed, encrypted liveness configuration and keeps state for later calls.
 * verifyConfiguration splits the period-separated input, AES-decrypts the config, verifies its RSA
 * signature with the key carried in the same input, parses the JSON into configuration and matches
 * the app package against its bundle ids. The publicKey and configuration it stores are what
 * encryptFaceImage and verifyLicense use afterwards, so it must run first. Before that,
 * verifyLicense returns null, and encryptFaceImage passes an empty publicKey, so
 * CryptoUtils.encrypt returns an empty string.
 */
package liveness

import android.content.Context
import android.util.Base64
import com.fenvabex.mfl.face.model.Configuration
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.Image
import com.fenvabex.mfl.face.model.LivenessConfiguration
import com.fenvabex.mfl.face.model.LivenessResponseData
import com.google.gson.Gson
import crypto.CryptoUtils
import util.Logger2 as Logger
import java.io.File
import java.util.regex.Pattern

/**
 * Class will be used to verify liveness configuration against its signature.
 *
 * @property [configuration] to hold configuration as soon as verified with signature and proper json structure.
 * @property [responseData] to hold liveness response data.
 * @property [publicKey] RSA public key taken from the configuration, used for signature verification.
 */
class ConfigurationVerifier {
    var configuration: LivenessConfiguration? = null
    var responseData: LivenessResponseData? = null
    var token: String? = null
    var publicKey = ""

    val licenseStorage = LicenseStorage()

    /**
     * Responsible for verifying the configuration data against digital signature
     *
     * @param [config] A string containing the configurationData, separated by a period(.).
     * @return [FeedbackMessage] The response message corresponding to the verification status:
     */
    fun verifyConfiguration(context: Context, config: String): FeedbackMessage {

        Logger.debug("ExecutionCommand.verifyConfiguration() invoked.")

        // Pattern.split drops trailing empty strings, so "a.b.c.d." gives 4 parts and is rejected;
        // any parts past the fifth are ignored.
        val dataParts = Pattern.compile("\\.").split(config)
        if (dataParts.size < 5) {
            Logger.debug("verifyConfiguration-> invalid configuration, config size is " + dataParts.size)
            return FeedbackMessage.INVALID_CONFIGURATION
        }
        val encryptedConfig = dataParts[0]
        val ivKey = dataParts[1]
        val aesKey = dataParts[2]
        val signature = dataParts[3]
        val aesPublicKey = dataParts[4]
        // The fifth part is Base64 of PEM text; removing the armor lines and line separators
        // leaves the bare Base64 body that parsePublicKey expects.
        publicKey = String(
            Base64.decode(aesPublicKey, Base64.DEFAULT)
        )
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace(System.lineSeparator(), "")
            .replace("-----END PUBLIC KEY-----", "")
        val decData = CryptoUtils.decrypt(encryptedConfig, aesKey, ivKey)

        // verifySignature takes Base64 and decodes it again, so the signed message is the UTF-8
        // bytes of decData; the decoder skips the line breaks that DEFAULT inserts.
        val decodedDecData: String = Base64.encode(decData.toByteArray(), Base64.DEFAULT).toString(
            charset("UTF-8")
        )

        try {
            val res =
                CryptoUtils.verifySignature(decodedDecData, signature, publicKey)
            Logger.debug("verifyConfiguration-> signature verification status $res")
            if (!res) return FeedbackMessage.INVALID_CONFIGURATION
        } catch (e: Exception) {
            Logger.error("verifyConfiguration-> exception thrown ${e.message}")
            return FeedbackMessage.INVALID_CONFIGURATION
        }
        // Turns JSON objects stored as strings into nested objects. For example,
        // {"configuartion":"{\"a\":1}"} loses its backslashes, and then the quotes around the
        // inner braces, becoming {"configuartion":{"a":1}}.
        val formattedConfig =
            decData.replace("\\n", "")
                .replace("\\r", "")
                .replace("\\", "")
                .replace("\"{", "{")
                .replace("}\"", "}")
        configuration =
            Gson().fromJson(formattedConfig, LivenessConfiguration::class.java)

        return if (isBundleIdValid(context, configuration!!.configuartion)) {
            Logger.debug("verifyConfiguration-> valid bundle id IS available.")
            FeedbackMessage.OK
        } else {
            Logger.debug("getConfiguration-> valid bundle id NOT available.")
            FeedbackMessage.INVALID_CONFIGURATION
        }
    }

    /**
     * Keeps the PureLive licence of the verified configuration in local storage, rewriting it when
     * the configuration's licence update time differs from the stored one.
     *
     * @return the licence file's path, or null when there is none
     */
    fun verifyLicense(context: Context): String? {
        // Null until verifyConfiguration has parsed a configuration.
        val config = configuration ?: return null
        val updatedOn = config.configuartion.licenseUpdatedOn
        val stored = File(licenseStorage.getLicenseDir(context), "forensics.license")
        if (stored.exists() && licenseStorage.verifyLicenseExpiry(context, updatedOn)) return stored.path
        val written = licenseStorage.writeLicense(context, Gson().toJson(config.license)) ?: return null
        // With a null updatedOn no meta is written and verifyLicenseExpiry returns false, so the
        // licence is rewritten on every call.
        if (updatedOn != null) licenseStorage.writeMeta(context, updatedOn)
        return written.path
    }

    fun encryptFaceImage(faceImage: String): String = CryptoUtils.encrypt(faceImage, publicKey)

    /**
     * Reads the liveness server's verdict on the submitted images, as the client forwards it.
     */
    fun processLivenessResult(data: String): FeedbackMessage {
        // Malformed JSON maps to SERVER_FAILURE. A null result, which Gson returns for empty
        // input, or an empty array means INSUFFICIENT_IMAGES.
        val images = try {
            Gson().fromJson(data, Array<Image>::class.java)
        } catch (e: Exception) {
            Logger.error("processLivenessResult-> unreadable result ${e.message}")
            return FeedbackMessage.SERVER_FAILURE
        }
        if (images.isNullOrEmpty()) return FeedbackMessage.INSUFFICIENT_IMAGES
        // One failed image decides the result: images with passed true and false give
        // SPOOFING_DETECTED.
        return if (images.all { it.passed }) FeedbackMessage.OK else FeedbackMessage.SPOOFING_DETECTED
    }

    /**
     * Matches by case-insensitive containment, not equality, so an entry "com.example.app.debug"
     * matches package "com.example.app"; a null configuration or bundleIds list yields false.
     */
    fun isBundleIdValid(context: Context, configuration: Configuration?): Boolean {
        if (configuration == null) return false
        configuration.bundleIds?.forEach {
            if (it.lowercase().contains(context.packageName.lowercase())) {
                return true
            }
        }
        return false
    }
}
