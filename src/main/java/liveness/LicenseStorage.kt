/*
 * Persists the licence JSON and the time it was last updated as two files in one private
 * directory, so that a stored licence can be judged current or stale. getLicenseDir resolves that
 * directory for every operation. writeLicense and writeMeta overwrite forensics.license and
 * lic_meta.txt, and verifyLicenseExpiry compares the meta text with a given timestamp.
 */
package liveness

import android.content.Context
import android.content.ContextWrapper
import util.Logger2 as Logger
import java.io.File
import java.io.FileWriter
import java.io.IOException

class LicenseStorage {

    // Falls back to the app files directory when the "lic" directory is unavailable.
    fun getLicenseDir(context: Context): File {
        val appContext = context.applicationContext
        // getDir creates the "app_lic" directory in the app data directory when it is absent, so
        // mkdirs normally has nothing left to do.
        val licPath = ContextWrapper(appContext).getDir("lic", Context.MODE_PRIVATE)
        licPath?.mkdirs()

        if (licPath?.exists() == true) {
            return licPath
        }

        return appContext.filesDir
    }

    /**
     * Overwrites any existing licence; returns null when writing throws or the file still does not
     * exist afterwards.
     */
    fun writeLicense(context: Context, licenseData: String): File? {
        try {
            val content = licenseData.toByteArray()
            val licenseDir = getLicenseDir(context)
            val forensicsLicense = File(licenseDir, "forensics.license")

            forensicsLicense.writeBytes(content)
            if (forensicsLicense.exists()) {
                return forensicsLicense
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun writeMeta(context: Context, lastUpdated: String) {

        val licenseDir = getLicenseDir(context)
        val meta = File(licenseDir, "lic_meta.txt")

        var fileWriter: FileWriter? = null
        try {
            // FileWriter truncates the file, so it holds only the latest timestamp with no
            // trailing newline, which keeps the exact comparison in verifyLicenseExpiry matching.
            fileWriter = FileWriter(meta)
            fileWriter.write(lastUpdated)
            fileWriter.close()
        } catch (e: IOException) {
        } finally {
            try {
                // Closes the writer when write failed; closing an already closed writer has no
                // effect.
                fileWriter?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the license last updated time persisted in lic_meta.txt and matches it with the received timestamp.
     *
     * @return true if the locally stored meta data is equal to [lastUpdated], otherwise false
     */
    fun verifyLicenseExpiry(context: Context, lastUpdated: String?): Boolean {
        Logger.debug("verifyLicenseExpiryDate-> checking expiry of license file locally.")
        lastUpdated ?: run {
            Logger.debug("verifyLicenseExpiryDate-> license last updated on is NULL.")
            return false
        }
        Logger.debug("verifyLicenseExpiryDate-> license last updated on $lastUpdated.")

        try {
            val licenseDir = getLicenseDir(context)
            val meta = File(licenseDir, "lic_meta.txt")

            // A missing meta file throws FileNotFoundException, which is an IOException, so the
            // method returns false and the licence counts as stale.
            val metaData = meta.readText(Charsets.UTF_8)

            if (metaData == lastUpdated) {
                Logger.debug("verifyLicenseExpiryDate-> meta data matches with last license update time.")
                return true
            } else {
                Logger.debug("verifyLicenseExpiryDate-> meta data and last license update time are different.")
            }
        } catch (e: IOException) {
            Logger.debug("verifyLicenseExpiryDate-> exception in license meta reading= ${e.message}")
        }
        return false
    }
}
