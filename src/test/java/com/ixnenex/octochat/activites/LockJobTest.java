package com.ixnenex.octochat.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.core.components.ThemedButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.util.PrefsStore;

/**
 * The app lock: with the passcode pref on, MainActivity hides its content behind the fingerprint
 * screen (LockActivity) or the device credential, and shows it again once the user is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LockJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new TestKeyStore());
    }

    @Before
    public void lockOn() throws Exception {
        PrefsStore.putBoolean("ENTER_WITH_FINGER_PRINT", true);
        KeyguardManager keyguard = (KeyguardManager) App.instance.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
    }

    private static void fingerprintEnrolled() {
        shadowOf(App.instance.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(App.instance).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = (FingerprintManager) App.instance.getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setDefaultFingerprints(1);
    }

    private static boolean contentCovered(MainActivity activity) {
        return activity.overlayView.getVisibility() == View.VISIBLE;
    }

    private static LockActivity openLockScreen(MainActivity activity) {
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertNotNull("lock screen started", lock);
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        ActivityController<LockActivity> controller = Robolectric.buildActivity(LockActivity.class, lock).setup();
        return controller.get();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aFingerprintUnlocksTheApp() {
        AppHarness.signUp("971503000101");
        fingerprintEnrolled();
        MainActivity activity = AppHarness.startMainActivity();
        assertTrue(contentCovered(activity));

        LockActivity lock = openLockScreen(activity);
        FingerprintManager fingerprints = (FingerprintManager) App.instance.getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).authenticationSucceeds();
        AppHarness.idle(200);

        assertTrue(lock.isFinishing());
        assertTrue(activity.passwordEntered);
        assertTrue(!contentCovered(activity));
    }

    @Test
    public void usePasswordOnTheLockScreenAsksForTheDeviceCredential() {
        AppHarness.signUp("971503000102");
        fingerprintEnrolled();
        MainActivity activity = AppHarness.startMainActivity();

        LockActivity lock = openLockScreen(activity);
        ShellJobsTest.tap(ShellJobsTest.shown(lock.contentLayout, ThemedButton.class));
        assertTrue(lock.isFinishing());

        unlockWithDeviceCredential(activity, Activity.RESULT_OK);
        assertTrue(activity.passwordEntered);
        assertTrue(!contentCovered(activity));
    }

    @Test
    public void backOnTheLockScreenClosesTheApp() {
        AppHarness.signUp("971503000105");
        fingerprintEnrolled();
        MainActivity activity = AppHarness.startMainActivity();

        LockActivity lock = openLockScreen(activity);
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAFingerprintTheDeviceCredentialUnlocks() {
        AppHarness.signUp("971503000103");
        MainActivity activity = AppHarness.startMainActivity();
        assertTrue(contentCovered(activity));

        unlockWithDeviceCredential(activity, Activity.RESULT_OK);
        assertTrue(!contentCovered(activity));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aCancelledDeviceCredentialClosesTheApp() {
        AppHarness.signUp("971503000104");
        MainActivity activity = AppHarness.startMainActivity();

        unlockWithDeviceCredential(activity, Activity.RESULT_CANCELED);
        assertTrue(activity.isFinishing());
        assertTrue(contentCovered(activity));
    }

    private static void unlockWithDeviceCredential(MainActivity activity, int result) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("device credential asked", asked);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, result, null);
        AppHarness.idle(100);
    }

    /** The platform key store LockActivity keeps its fingerprint key in, which the JVM lacks. */
    public static final class TestKeyStore extends Provider {
        static final Map<String, Key> KEYS = new HashMap<>();

        public TestKeyStore() {
            super("AndroidKeyStore", "1.0", "test key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            protected void engineInit(int keysize, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
            @Override public void engineLoad(InputStream stream, char[] password) { }
        }
    }
}
