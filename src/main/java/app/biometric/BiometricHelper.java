package app.biometric;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.util.AppLogger;

import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;

/**
 * Static helpers for checking biometric and lock-screen support and for asking the user to confirm
 * their device credential.
 */
public class BiometricHelper {

    private static final String logTag = "a";

    // Creates a prompt info object (a UI box that appears on the screen)
    public static BiometricPrompt.PromptInfo createPromptInfo() {
        // Allowing the device credential lets the user fall back to a PIN, pattern or password
        // when biometrics fail or are not enrolled.
        return new BiometricPrompt.PromptInfo.Builder().setTitle(ThemeHelper.getString("enable_ask_for_finger_print")).setDeviceCredentialAllowed(true).build();
    }

    // To check if phone can use biometrics
    public static boolean isBiometricAvailable(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        if (km == null) {
            return false;
        }
        // An unsecured lock screen is only logged here; it does not make the method return false.
        if (!km.isKeyguardSecure()) {
            AppLogger.error(logTag, "Lock screen security not enabled in Settings");
        }
        // Without the USE_BIOMETRIC permission the method returns false even if fingerprint
        // hardware exists.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            AppLogger.error(logTag, "Fingerprint authentication permission not enabled");
            return false;
        }
        // Only fingerprint hardware counts, so a device with face unlock alone reports false.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports enrolled fingerprints only; it says nothing about the permission or the hardware
     * feature checked above.
     */
    public static boolean hasEnrolledFingerprints(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.hasEnrolledFingerprints();

    }

    // check if phone is secure
    public static boolean isDeviceSecure(Context context){

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PackageManager packageManager = context.getPackageManager();

        if (keyguardManager == null) {
            return false;
        }

        // True when a PIN, pattern, password or SIM lock guards the keyguard.
        return keyguardManager.isKeyguardSecure();
    }

    // sends an intent to use another app or the system (not app specific) so that the user can verify a pin/pattern or password
    public static void requestDeviceCredential(BaseActivity myBaseActivity, String msg, int requestCode){

        // Get the KeyguardManager system service
        KeyguardManager keyguardManager = (KeyguardManager) myBaseActivity.getSystemService(Context.KEYGUARD_SERVICE);

        // Stop if the service is unavailable
        if (keyguardManager == null) {
            // Nothing is launched and the caller gets no result for requestCode when the keyguard
            // service is missing.
            return;
        }

        // Create an intent to open a screen (not in the app) where the user enters their credentials
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(ThemeHelper.getString("yalla_lock"), msg);

        // Launch the intent and expect a result
        try {
            // The intent can be null when no secure lock is set; any failure to start the screen
            // is logged and swallowed, so no result arrives.
            ChatActionController.getInstance().startMainActivityForResult(intent, requestCode);
        } catch (Exception e){
            DebugLog.logError(e);
        }
    }

}
