/*
 * Shows a lock screen that asks for a fingerprint and reports the outcome through the static
 * LockListener. onCreate builds the icon, title, swirl indicator, status text and password button,
 * starts fingerprint setup and then positions the views. Setup creates an AndroidKeyStore AES key
 * that needs user authentication, builds a cipher on it and hands it to FingerprintCallback, whose
 * callbacks update the swirl and status text and, on success, call onUnlocked and close the
 * screen. Back, pause, the password button and success each finish the activity.
 */
package com.ixnenex.octochat.activites;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.util.StringUtils2;

import com.welnoro.swirl.SwirlView;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.utils.MainThread;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class LockActivity extends BaseActivity {
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private Cipher cipher;
	private FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	private FingerprintManager.CryptoObject cryptoObject;
	private SwirlView swirlView;
	private TextView statusText;
	private com.ixnenex.octochat.core.components.ThemedButton passwordButton;
	ImageView lockIcon;
	private TextView titleText;

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void createKey() {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyStore.load(null);

			// Builds an encrypt/decrypt key under the alias "yourKey" for CBC with PKCS7 padding,
			// matching the transformation initCipher asks for; requiring user authentication is
			// why the cipher goes into the fingerprint request.
			keyGenerator.init(new KeyGenParameterSpec.Builder("yourKey",
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());

			keyGenerator.generateKey();
		} catch (Exception e) {

			// Failures are only logged and setup goes on to initCipher, which returns false if the
			// key cannot be loaded or used.
			DebugLog.logError(e);
		}

	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public boolean initCipher() {
		// A failure here is logged and leaves cipher as it was; if that is null, the cipher.init
		// below throws and the second catch returns false.
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		} catch (Exception e) {
			DebugLog.logError(e);
		}

		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey("yourKey", null);
			// True means the cipher holds the stored key in encrypt mode and can be wrapped in a
			// CryptoObject.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return true;

		} catch (Exception e) {

			DebugLog.logError(e);
			return false;
		}
	}

	private void layoutViews()
	{
		// Stacks the views with absolute top margins, adding each item's height plus a gap to
		// spacer. In dp the tops come to: icon 79, title 79+34=113, swirl 113+34+50=197, status
		// 197+100+25=322 and button 322+34+25=381; each size is converted to pixels first and
		// halves use integer division, so rounding can move them by a pixel.
		int spacer = StringUtils2.dpIntToPx(79);
		int iconHeight = StringUtils2.dpIntToPx(34);
		int iconWidth = iconHeight;
		int swirlHeight = StringUtils2.dpIntToPx(50);
		int lockRadius=StringUtils2.dpIntToPx(100);
		int horPadding=StringUtils2.dpIntToPx(15);
		FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(iconWidth,iconHeight);
		params.topMargin=spacer;
		params.gravity=Gravity.CENTER_HORIZONTAL;
		lockIcon.setLayoutParams(params);
		spacer+=iconHeight;
		params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,iconHeight);
		params.topMargin=spacer;
		params.gravity=Gravity.CENTER_HORIZONTAL;
		titleText.setLayoutParams(params);
		spacer+=iconHeight+swirlHeight;

		params= new FrameLayout.LayoutParams(lockRadius,lockRadius);
		params.topMargin=spacer;
		params.gravity=Gravity.CENTER_HORIZONTAL;
		swirlView.setLayoutParams(params);
		swirlView.setState(SwirlView.State.ON);
		spacer+=lockRadius+swirlHeight/2;
		params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,iconHeight);
		params.gravity=Gravity.CENTER_HORIZONTAL;
		params.topMargin=spacer;
		params.leftMargin=horPadding;
		params.rightMargin=horPadding;
		statusText.setLayoutParams(params);
		statusText.setGravity(Gravity.CENTER);
		spacer+=iconHeight+swirlHeight/2;
		// The button reuses iconWidth and iconHeight for its own 150 by 50 dp size; they may
		// change only after spacer has taken the earlier height.
		iconWidth = StringUtils2.dpIntToPx(150);

		iconHeight = StringUtils2.dpIntToPx(50);
		params= new FrameLayout.LayoutParams(iconWidth,iconHeight);
		params.topMargin=spacer;
		params.gravity=Gravity.CENTER_HORIZONTAL;
		passwordButton.setLayoutParams(params);



	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lockIcon=new ImageView(this);
		int lockicon = ThemeHelper.getThemedIcon("lock_icon");
		ThemeHelper.setIconWithTint(lockIcon,lockicon,ThemeHelper.getColorId("white_icon"));
		contentLayout.addView(lockIcon);
		titleText = new TextView(this);

		titleText.setText(ThemeHelper.getString("yalla_locked"));
		ThemeHelper.setTextStyle(titleText, Typeface.NORMAL, 28, ThemeHelper.getColorId("text_color"));
		contentLayout.addView(titleText);
		swirlView=new SwirlView(this);
		contentLayout.addView(swirlView);
		statusText = new TextView(this);
		ThemeHelper.setTextStyle(statusText, Typeface.NORMAL, 16, ThemeHelper.getColorId("delete_button"));
		statusText.setLines(2);
		statusText.setSingleLine(false);
		statusText.setMaxLines(2);
		contentLayout.addView(statusText);
		passwordButton = new com.ixnenex.octochat.core.components.ThemedButton(this);
		passwordButton.setText(ThemeHelper.getString("use_password"));
		passwordButton.getLabel().setGravity(Gravity.CENTER);
		passwordButton.setOnTapListener(new LabeledButton.ButtonTapListener()
		{
			@Override
			public void onTap(BaseView sender)
			{
				// Finishes before notifying, so the listener runs while this screen is already
				// closing.
				finish();
				if(listener!=null)
					listener.onPasswordSelected();

			}
		});


		contentLayout.addView(passwordButton);
		setupFingerprint();
		contentLayout.setBackgroundColor(ThemeHelper.getColorId("app_bg"));
		layoutViews();

	}

	private void setupFingerprint() {
		// Below Android M nothing happens, so the screen waits with no fingerprint check until
		// back, the password button or a pause closes it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			// The hardware, permission and enrollment checks only show a toast and do not stop
			// setup; only an insecure keyguard skips key creation and authentication.
			if (fingerprintManager!=null && !fingerprintManager.isHardwareDetected()) {
				Toast.makeText(getApplicationContext(),
						"Your device doesn't support fingerprint authentication",
						Toast.LENGTH_SHORT).show();

			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(),
						"Please enable the fingerprint permission",
						Toast.LENGTH_SHORT).show();

			}
			if (fingerprintManager!=null && !fingerprintManager.hasEnrolledFingerprints()) {
				Toast.makeText(getApplicationContext(),
						"Your Device has no registered Fingerprints! Please register atleast one in your Device settings",
						Toast.LENGTH_LONG).show();

			}
			if (!keyguardManager.isKeyguardSecure()) {
				Toast.makeText(getApplicationContext(),
						"Please enable lockscreen security in your device's Settings",
						Toast.LENGTH_LONG).show();

			} else {
				createKey();
				// A missing FingerprintManager or a failed cipher leaves the screen waiting with
				// no fingerprint request.
				if (fingerprintManager!=null && initCipher()) {
					cryptoObject = new FingerprintManager.CryptoObject(cipher);
					FingerprintCallback helper = new FingerprintCallback(this);
					helper.authenticate(fingerprintManager, cryptoObject);
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

		private CancellationSignal cancellationSignal;
		private Context context;

		public FingerprintCallback(Context mContext) {
			context = mContext;
		}




		public void authenticate(
				FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

			// Start from a clean state.
			cancellationSignal = new CancellationSignal();
			showState(false);

			// Without the permission the request is skipped silently and the swirl stays ON.
			if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.USE_FINGERPRINT) !=
					PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// Flags 0 and a null Handler are passed; results come back through the callbacks of
			// this object.
			manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			// Cancellation is not reported as an error
			if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
				return;

			// A permanent lockout only shows its message after one second; no retry is scheduled.
			if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
				showErrorDelayed(ThemeHelper.getString("permanent_lockout"));
				return;
			}
			if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
				showErrorDelayed(ThemeHelper.getString("thirty_sec_lock"));
				// After a temporary lockout, setup runs again after 30 seconds only if this
				// activity still has window focus; that creates a new key, cipher and callback.
				MainThread.INSTANCE.runDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(hasWindowFocus())
							setupFingerprint();

					}
				},30000);
				return;
			}
			showErrorDelayed((String) errString);
		}

		private void showErrorDelayed(final String message) {
			// Waits 1000 ms on MainThread, then posts to the UI thread, so the error shows one
			// second after it was reported.
			MainThread.INSTANCE.runDelayed(()->showErrorOnUiThread(message),1000);
		}
		private void showErrorOnUiThread(final String message) {
			runOnUiThread(()->showErrorNow(message));
		}

		private void showErrorNow(String text) {
			showError(text);
		}

		@Override
		public void onAuthenticationHelp(int help, CharSequence helpString) {
			reportHelp((String) helpString);
		}
		private void showError(String helpString)
		{
			swirlView.setState(SwirlView.State.ERROR);
			statusText.setText(helpString);

		}
		/**
		 * Success turns the swirl OFF; any other call turns it ON and clears the status text.
		 */
		private void showState(boolean isSuccess) {
			swirlView.setState(isSuccess ? SwirlView.State.OFF : SwirlView.State.ON);
			statusText.setText("");
		}

		private void clearState() {
			showState(false);
		}
		/**
		 * Used for both help hints and unrecognised fingers: the message shows on the UI thread at
		 * once and clearState resets the swirl and text one second later.
		 */
		private void reportHelp(String helpString) {
			runOnUiThread(() -> showErrorAndReset(helpString));
		}
		private void showErrorAndReset(String helpString) {
			MainThread.INSTANCE.runDelayed(() -> LockActivity.FingerprintCallback.this.clearState(), 1000);
			showError(helpString);

		}
		@Override
		public void onAuthenticationFailed() {
			reportHelp(ThemeHelper.getString("not_recognized_try_again"));
		}
		private void onSuccess() {

			showState(true);
			if (listener != null) {
				listener.onUnlocked();

			}
			finish();

		}

		@Override
		public void onAuthenticationSucceeded(
				FingerprintManager.AuthenticationResult result) {

			// Moved to the UI thread because onSuccess changes views and finishes the activity.
			runOnUiThread(() -> onSuccess());
		}

	}

	@Override
	public void onBackPressed() {
		// Back does not call the superclass; it finishes directly and then reports onCancel.
		finish();
		if(listener!=null)
			listener.onCancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, such as switching away, closes the lock screen without notifying the
		// listener.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	// Define the listener

	public interface LockListener
	{
		void onUnlocked();

		void onPasswordSelected();

		void onCancel();
	}

	/**
	 * Static, so one listener is shared by every LockActivity and stays set after the activity
	 * finishes; each use checks it for null.
	 */
	public static 	LockListener listener ;
}
