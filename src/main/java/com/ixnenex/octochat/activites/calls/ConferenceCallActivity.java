/*
 * Runs the in-call screen for a group call. onCreate takes the call bundle from the intent or from
 * the app's pending bundle and builds a ConferenceCallView inside a NavigationView. That view
 * becomes the listener of the shared CallViewModel and its signaling client, and onCreate either
 * starts the WebRTC engine at once or waits for TURN data delivered through onJsonObject. Call
 * state is shared through App.instance fields, which finishCall and cleanUpCall reset. During the
 * call, proximity events drive a wake lock, volume and power keys silence an unanswered ring, and
 * leaving a live video call enters picture-in-picture. onDestroy writes the view's call state back
 * into the pending bundle so the next onCreate restores the call instead of starting it again.
 */
package com.ixnenex.octochat.activites.calls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import app.util.AppLogger;
import app.util.CommonUtils;
import app.util.ForegroundTicker;
import app.events2.NotificationHub;
import app.listener.JsonObjectListener;
import app.listener.PermissionCallback;
import app.call.RpcManager;
import app.call2.NotificationReceptionManager;
import app.json.JsonUtils;
import app.config.ThemeHelper;
import app.error.DebugLog;

import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.services.VoipService;
import com.ixnenex.octochat.views.callx.ConferenceCallView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.utils.MainThread;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SensorEventListener supplies proximity readings for the wake lock, and JsonObjectListener
 * receives the TURN data callback from the RpcManager.startOutgoingCall call made in onCreate.
 */
public class ConferenceCallActivity extends BaseActivity implements SensorEventListener, JsonObjectListener {
	public static final String TAG = ConferenceCallActivity.class.getSimpleName();

	/**
	 * Starts at 32 and is replaced in onCreate by the value read through reflection from
	 * PowerManager; if that read fails, 32 is the level passed to newWakeLock.
	 */
	private int proximityWakeLockType = 32;
	/**
	 * Same object that onCreate stores as the app's pending call bundle, so later writes through
	 * either reference are seen by both.
	 */
	private Bundle callBundle;
	/**
	 * Set from Core.getCurrentTurnUrl for outgoing calls and from the invitation's "turnServer"
	 * for incoming ones, and may stay null; it feeds callView.usedTurn, the model's errorMessage
	 * and voipService.startWebRtc in prepareToAnswer.
	 */
	private String turnUrl;

	public SensorManager sensorManager;
	private Sensor proximitySensor;
	private PowerManager powerManager;
	/**
	 * Created in onCreate only when a PowerManager is available; cleanUpCall releases it and drops
	 * the reference, so later proximity events find null and do nothing.
	 */
	public PowerManager.WakeLock wakeLock;

	private NavigationView navigationView;
	public ConferenceCallView callView;
	/**
	 * When false, cleanUpCall also stops the ringtone and sends HIDE_CALL_BAR; when true, both are
	 * left alone.
	 */
	public boolean isSessionActive;
	/**
	 * One-shot: the camera result handler calls it once and then clears it. The audio callback is
	 * reused for both microphone and camera-plus-audio results, and the phone-state callback is
	 * used only when returning from settings in onResume.
	 */
	public PermissionCallback cameraPermissionCallback;
	public PermissionCallback audioPermissionCallback;
	public PermissionCallback phoneStatePermissionCallback;
	/**
	 * Copied from App.instance.callViewModel in onCreate; several methods read
	 * App.instance.callViewModel directly instead, and finishCall can null that reference while
	 * this copy remains.
	 */
	public CallViewModel callViewModel;

	// TURN setup state: -1 unset, 0 waiting for TURN data, 1 TURN setup started.
	protected int pendingAnswerState = -1;

	/**
	 * Runs on the UI thread. A live activity gets a full teardown: the RpcManager call and TURN
	 * URL are cleared, the activity finishes, cleanUpCall runs, and the app-wide call references
	 * are dropped. An activity that is already finishing or destroyed only gets its notification
	 * bar hidden, with no state reset on that path.
	 */
	public void finishCall() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!ConferenceCallActivity.this.isFinishing() && !ConferenceCallActivity.this.isDestroyed()) {
					AppLogger.debug(TAG, "Robin reset current call id");
					RpcManager.getInstance().clearCall();
					Core.INSTANCE.resetTurnUrl();
					// finish only schedules destruction, so cleanUpCall below still runs
					// synchronously on this instance while its fields are intact.
					ConferenceCallActivity.this.finish();
					ConferenceCallActivity.this.cleanUpCall();
					ETNotificationManager.INSTANCE.cancelCallNotification();
					// Clearing the view model and the in-progress flag here, beyond what
					// cleanUpCall does, leaves the app with no current call for the next one to
					// find.
					App.instance.conferenceCallActivity = null;
					App.instance.callViewModel = null;
					App.instance.callInProgress = false;
					AppLogger.debug(TAG,"goCalls:finishCall:!isfinishing():showNotificationBar(false)");
					ChatActionController.getInstance().showNotificationBar(false, true);
				} else {
					AppLogger.debug(TAG,"goCalls:finishCall:showNotificationBar(false)");
					ChatActionController.getInstance().showNotificationBar(false, true);
				}
			}
		});
	}

	/**
	 * Can also run from onCreate's early exit, before the sensor manager, wake lock and call view
	 * exist; the null checks keep that path working. The wake lock is released before its
	 * reference is dropped, so a held lock is not leaked.
	 */
	public void cleanUpCall() {
		releaseWakeLock();
		wakeLock = null;

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		
		App.instance.conferenceCallActivity = null;

		if (!isSessionActive) {
			ETNotificationManager.INSTANCE.stopCallRingtone();
		}

		ETNotificationManager.INSTANCE.stopCallerTone(this);

		if(callView != null) {
			callView.onDestroy();
		}

		// Reset so state left over from onPause does not carry past cleanup.
		isPaused = false;

		if (!isSessionActive) {
			NotificationHub.notifyEvent("HIDE_CALL_BAR");
		}

		// Refreshes the call log list, then stops the call service along with its notification and
		// clears the app's call flag.
		refreshChatView();
		App.instance.stopCallServiceWithNotification(true);
		App.instance.callFlag = false;
	}

	/**
	 * Acts only when the chat list exists and its current tab is exactly "calls"; the refresh is
	 * posted through runOnUiThread so callers on any thread can use it.
	 */
	public void refreshChatView() {
		ChatBaseView chatView = ChatActionController.getInstance().getChatListView();

		if (chatView != null) {
			String currentTab = chatView.currentTab;

			if (currentTab != null && currentTab.equals("calls")) {
				runOnUiThread(() -> refreshChat(chatView));
			}
		}
	}

	/**
	 * Mirrors the flag into the shared model's localStarted so other holders of the model see it;
	 * the model is skipped when it is null.
	 */
	public void setShouldAnswer(boolean flag) {
		this.shouldAnswer = flag;
		CallViewModel callViewModelL = App.instance.callViewModel;

		if (callViewModelL != null) {
			callViewModelL.localStarted = flag;
		}

		AppLogger.debug("conf_vns", "setShouldAnswer=" + flag);
	}

	/**
	 * The isHeld check stops repeated near readings from acquiring the lock again.
	 */
	public void acquireWakeLock() {
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	/**
	 * Releasing only a held lock avoids the exception WakeLock.release throws for a lock that is
	 * not held.
	 */
	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Set true in onPause and false in onCreate, onResume and cleanUpCall.
	 */
	protected boolean isPaused = false;

	// True from the end of onCreate until onDestroy.
	public boolean isActivityReady = false;
	/**
	 * Starts from the intent's "isAnswer" extra in onCreate and becomes true through
	 * setShouldAnswer when prepareToAnswer runs.
	 */
	protected boolean shouldAnswer = false;
	/**
	 * Separate from onCreate's local of the same name; onCreate copies the local into this field
	 * only when a bundle is present.
	 */
	protected boolean isVideo = false;

	/**
	 * Also writes the flag into the pending bundle, so an activity recreated from that bundle
	 * starts with the same video setting.
	 */
	public void setVideo(boolean flag) {
		isVideo = flag;
		Bundle bundle = App.instance.getPendingCallBundle();

		if (bundle != null) {
			bundle.putBoolean("isVideo", flag);
		}
	}

	public boolean shouldAnswer() {
		return shouldAnswer;
	}

	/**
	 * While an incoming call is unanswered, volume up, volume down and power only stop the
	 * ringtone and are consumed by returning true, so they never reach the default handling.
	 * onKeyDown repeats the same check for events that reach it.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (RpcManager.getInstance().incomingCall && (callView != null && !callView.isCallAnswered())) {

			if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_POWER)) {
				ETNotificationManager.INSTANCE.stopCallRingtone();
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Lays content out under the status bar, keeps the screen on, shows over the lock screen and
	 * wakes the screen. It also clears the translucent status flag, because setStatusBarColor has
	 * no effect while that flag is set.
	 */
	@SuppressLint("WrongConstant")
	@Override
	protected void setupStatusBar() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
		getWindow().setStatusBarColor(ThemeHelper.getColorId("transparent_status_bar"));
	}

	/**
	 * Sets or clears the given bits on the window's flags and reapplies the attributes. For
	 * example, flags 0b0110 with bits 0b0100 and on false give 0b0010.
	 */
	public static void setWindowFlag(Activity activity, final int bits, boolean on) {
		Window window = activity.getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();

		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}

		window.setAttributes(winParams);
	}

	/**
	 * The navigation view's current view gets the first chance to consume back. Next, an active
	 * video call goes to picture-in-picture, and only otherwise does the default back handling
	 * run.
	 */
	@Override
	public void onBackPressed() {
		if (navigationView != null && navigationView.getCurrentView() != null) {
			if (navigationView.getCurrentView().onBackPressed()) {
				return;
			}
		}

		if (!enterPipOrMain(false)) { // enters picture-in-picture for an active video call
			super.onBackPressed();
		}
	}

	// Enters picture-in-picture for an active video call, or opens the main activity when requested.
	public boolean enterPipOrMain(boolean openMain) {
		// An active overlay returns false at once, so onBackPressed falls back to the default
		// behaviour.
		if (ChatActionController.getInstance().isOverlayActive()) {
			return false;
		}

		// A video call counts when either the stored flag or the view says so; the call must be
		// active and the API level must be 26 or higher, as PictureInPictureParams requires.
		if ((isVideo || (callView != null && callView.isVideoCall()))
				&& callView != null && callView.isCallActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// With openMain set, the main activity is started 300 ms later through MainThread
			// instead of entering picture-in-picture.
			if (openMain) {
				Intent intent = new Intent(App.instance, MainActivity.class);
				App.instance.prepareMainIntent(intent, false);
				MainThread.INSTANCE.runDelayed(() -> startMainActivity(intent), 300L);
				return true;
			}

			DisplayMetrics matrics = CommonUtils.getDisplayMetrics();
			int devWidth = matrics.widthPixels;
			int devHeight = matrics.heightPixels;

			// Uses the screen's shape as the aspect ratio: 1080 by 2340 pixels gives Rational
			// 1080/2340.
			Rational ratio = new Rational(devWidth, devHeight);
			PictureInPictureParams.Builder pipBuilder;
			pipBuilder = new PictureInPictureParams.Builder();
			// The built params here are discarded; the builder keeps the ratio and is built again
			// for the actual call below.
			pipBuilder.setAspectRatio(ratio).build();

			// enterPictureInPictureMode throws when the ratio is outside the platform's allowed
			// range or PiP is unavailable; the error is logged and true is still returned.
			try {
				enterPictureInPictureMode(pipBuilder.build());
			} catch (Exception e) {
				DebugLog.logError(e);
			}

			return true;
		}

		// Not a PiP case, so a requested main activity is started immediately, without the delay
		// used above.
		if (openMain) {
			Intent intent = new Intent(App.instance, MainActivity.class);
			App.instance.prepareMainIntent(intent, false);
			startActivity(intent);
			return true;
		}

		return false;
	}

	/**
	 * Target of the delayed lambda in enterPipOrMain.
	 */
	private void startMainActivity(Intent intent) {
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.debug(TAG, "goCalls:onCreate!!");
		super.onCreate(savedInstanceState);
		// Reset on every creation so a recreated activity does not inherit a pending TURN wait.
		pendingAnswerState = -1;

		callViewModel = App.instance.callViewModel;

		// Without the shared model nothing can be wired, so the activity finishes before it sets
		// any listener or App reference.
		if(callViewModel == null) {
			AppLogger.error(TAG, "mCallViewModel is null");
			finish();
			return;
		}

		// An invitation already marked ended closes the screen when RpcManager has no current
		// invitation or its non-empty callId matches this one. If the model's callId is "a" and
		// the current one is "b", setup continues.
		if (this.callViewModel.invitation != null && this.callViewModel.invitation.optBoolean("ended")) {
			JSONObject invitation_callL = RpcManager.getInstance().currentInvitation;

			if (invitation_callL == null || (!invitation_callL.optString("callId").isEmpty() && invitation_callL.optString("callId").equals(this.callViewModel.invitation.optString("callId")))) {
				this.finish();
				this.cleanUpCall();
				App.instance.callViewModel = null;
				return;
			}
		}


		// True once the call was answered or any duration has elapsed.
		App.instance.callFlag = (callViewModel.callAnswered || callViewModel.duration>0);

		AppLogger.error(TAG, "-->onCreate");
		App.instance.conferenceCallActivity = this;
		// The model's incoming field takes the Bluetooth headset connection state from
		// AudioRouter.
		this.callViewModel.incoming = AudioRouter.getInstance().bluetoothHeadsetConnected;
		// The incoming videoCall value is kept in vid and the field is cleared; onDestroy sets it
		// back to true. vid later makes isVideo follow callViewModel.isVideo and triggers a
		// participant layout update.
		boolean vid = this.callViewModel.videoCall;
		this.callViewModel.videoCall = false;
		
		Intent localIntent = this.getIntent();
		Bundle bundle = localIntent.getBundleExtra("data");

		// With no "data" extra, the pending bundle saved earlier is used; it is stored again so
		// getPendingCallBundle returns this same object.
		if(bundle == null) {
			bundle = App.instance.getPendingCallBundle();
		}

		callBundle = bundle;
		App.instance.setPendingCallBundle(bundle);
		boolean isOutgoing;
		boolean isFresh = false;
		boolean isVideo;
		JSONObject invitation = null;
		JSONArray participantsJson = null;
		String blockedNames = "";

		// A non-empty notification id in the bundle is reported as opened to
		// NotificationReceptionManager.
		if (bundle != null) {
			String oneSignalId = bundle.getString("oneSignalNotificationId");

			if (oneSignalId != null && !oneSignalId.isEmpty()) {
				AppLogger.debug("app_vns", "call oneSignalNotificationID!");
				NotificationReceptionManager.getInstance().reportOpened(oneSignalId);
			}
		}

		// Read once here and reused for ringtone, answering and logging decisions below.
		boolean isAnswer = localIntent.getBooleanExtra("isAnswer", false);
		AppLogger.debug("conf_vns", "onCreate=" + isAnswer);
		AppLogger.debug("vns_notif", "isFromNotification=" +isAnswer);
		AppLogger.debug("vns_notif", "isFullScreenIntent=" +localIntent.getBooleanExtra("isFullScreenIntent",false));

		shouldAnswer = isAnswer;
		AppLogger.debug("call_vns", "mShouldAnswer=" + shouldAnswer);

		// from bundle
		if (bundle != null) {
			// Marks the bundle as held by a live activity; onDestroy sets it back to true.
			bundle.putBoolean("isDestroyed",false);
			isOutgoing = bundle.getBoolean("outgoing");
			isVideo = bundle.getBoolean("isVideo");

			if(vid && callViewModel != null) {
				isVideo = callViewModel.isVideo;
			}

			blockedNames = bundle.getString("blockedNames");
			this.isVideo = isVideo;
			AppLogger.error(TAG, "isVideo="+ isVideo);
			isFresh = bundle.getBoolean("isFreshCall");

			// Outgoing: participants are parsed from a JSON string, and a missing TURN URL is only
			// logged. A fresh outgoing call is started with notifCallID, or a new message id when
			// that is empty, with this activity as the listener that onJsonObject serves.
			if (isOutgoing) {
				participantsJson = JsonUtils.parseJsonArray(bundle.getString("participants"));
				Core core = Core.INSTANCE;
				turnUrl = core.getCurrentTurnUrl();
				if (turnUrl == null || turnUrl.isEmpty())
				{
					AppLogger.error(TAG, "-->turnUrl, null panic!!");
				}
				AppLogger.error(TAG, "-->outgoing used Turn=" + turnUrl);

				if (isFresh) {
					String notifCallId = bundle.getString("notifCallID");
					String callId = notifCallId;

					if (notifCallId == null || notifCallId.isEmpty()) {
						callId = core.getMessageId();
					}

					RpcManager.getInstance().startOutgoingCall(callId, participantsJson, isVideo, turnUrl, this);
				}
			} else {
				// Incoming: the TURN URL comes from the invitation, and a missing or empty
				// "turnServer" leaves turnUrl unset.
				invitation = JsonUtils.parseJsonObject(bundle.getString("invitation"));

				if (invitation == null || invitation.optString("turnServer").isEmpty()) {
					AppLogger.error(TAG,"-->Did not receive turnServer!!!!!");
				} else {
					turnUrl = invitation.optString("turnServer");
				}
			}
		} else {
			// Without a bundle the call is treated as outgoing audio with no participants, and
			// isFresh stays false.
			isOutgoing = true;
			isVideo = false;
		}

		// The ringtone plays only for an incoming call that was not answered from the intent and
		// is not already answered in the model.
		if (!isOutgoing && !isAnswer) {
			if(!callViewModel.callAnswered) {
				AppLogger.debug("conf_vns", "playCallRingtone!");
				ETNotificationManager.INSTANCE.playCallRingtone(this, invitation);
			}
		}

		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

		if (sensorManager != null) {
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// use the proximity wake lock level when the platform exposes it
		try {
			@SuppressWarnings("JavaReflectionMemberAccess")
			Field proximitySensorWakeLock = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			// getInt(null) reads a static field; any failure, including a missing field, keeps the
			// default level.
			proximityWakeLockType = proximitySensorWakeLock.getInt(null);
		} catch (Throwable ignored) {
		}

		if (powerManager != null) {
			// The wake lock tag is the activity's local class name.
			wakeLock = powerManager.newWakeLock(proximityWakeLockType, getLocalClassName());
		}

		isPaused = false;
		// The navigation view goes into contentLayout, and the call view becomes its root only
		// after the participant or invitation data below has been set.
		navigationView = new NavigationView(this);
		navigationView.layoutNavBar();
		contentLayout.addView(navigationView);
		callView = new ConferenceCallView(this);
		callView.usedTurn = turnUrl;
		this.callViewModel.errorMessage = turnUrl;
		callView.setIsVideo(isVideo);
		callView.setPreferredAudio(this.callViewModel.preferredAudio);
		callView.setIsIncoming(!isOutgoing);
		callView.setSpeakerEnable(this.callViewModel.speakerEnabled);
		// Incoming calls start muted and outgoing ones unmuted.
		this.callViewModel.muted = !isOutgoing;

		// Redirects the model and any existing signaling client to this new view, so events from a
		// connection made before a recreation reach the current screen.
		this.callViewModel.callListener = this.callView;
		this.callViewModel.callSession = this.callView;
		if (this.callViewModel.signalingClient != null) {
			this.callViewModel.signalingClient.setUiListener(this.callView);
			this.callViewModel.signalingClient.setCallListener(this.callView);
		}

		// Carries only pendingParticipants, and only for outgoing calls; incoming calls pass the
		// invitation instead.
		JSONObject jsonObject = new JSONObject();

		if (participantsJson != null) {
			JsonUtils.putObject(jsonObject, "pendingParticipants", participantsJson);
		}

		callView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// cleanUpCall sends the matching HIDE_CALL_BAR when the session is not active.
		NotificationHub.notifyEvent("SHOW_CALL_BAR");

		if (isOutgoing) {
			callView.updateParticipants(jsonObject);
		} else {
			callView.setPendingCallData(invitation);
		}

		navigationView.setRootView(callView);

		// Restore path: initial values come from the model, and the view's state comes from the
		// "state" key that onDestroy wrote, with 0 when it is absent.
		if(!isFresh && bundle != null) {
			callView.setupInitialValues(callViewModel);
			callView.restoreCallState(bundle.getInt("state"));
		}


		// onDestroy removes the view from ForegroundTicker again.
		callView.startTicker();
		isActivityReady = true;

		// A non-fresh call still counts as fresh when the model exists and is not fullScreen. For
		// example, isFresh false with fullScreen false gives true, and the engine start logic
		// below runs.
		boolean mIsFreshCall = isFresh;

		if (!mIsFreshCall) {
			CallViewModel localModel = App.instance.callViewModel;

			if (localModel != null) {
				mIsFreshCall = !localModel.fullScreen;
			}

		}

		// An outgoing call without turnData yet sets state 0 and leaves the engine start to
		// onJsonObject; every other case sets state 1 and starts the engine now.
		if (mIsFreshCall) {
			if(RpcManager.getInstance().turnData == null && isOutgoing) { // wait for TURN data before starting setup
				pendingAnswerState = 0;
			} else {
				pendingAnswerState = 1;
				callView.startWebRtcEngine();
			}
		}

		// The "$contactName" placeholder in the localized message is replaced with the blocked
		// names before the toast is shown.
		if (blockedNames != null && !blockedNames.isEmpty()) {
			String msgL = ThemeHelper.getString("unblock_to_group_call");
			msgL = msgL.replace("$contactName", blockedNames);
			ChatActionController.getInstance().showToast(msgL);
		}


		// Also handles a video switch request carried by the launching intent.
		handleSwitchIntent(getIntent());
		callView.headsetConnected = AudioRouter.getInstance().isAnyHeadsetConnected();
		if(vid) {
			callView.updateVideoSurfaces();
		}

		// answer requested by the intent
		if (isAnswer) {
			AppLogger.debug("call_vns", "thread=" + Thread.currentThread().getName());
			// answerCall answers only when the view and the model's signaling client both exist;
			// otherwise nothing is answered here.
			runOnUiThread(() -> answerCall());
		}

		requestPermissionsIfNeeded();

		VoipService voip = App.instance.voipService;

		// When the VoIP service holds media foreground and the microphone is granted, the incoming
		// call notification is shown again and the service is restarted.
		if (voip != null && voip.mediaForeground) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				ETNotificationManager.INSTANCE.showIncomingCall(bundle, null, true);
				App.instance.startVoipService(true);
			}
		}
	}

	/**
	 * Acts only on intents with "is_switching". An accepted switch with the camera granted is
	 * accepted directly; an accepted switch without the camera, or one not accepted, goes to
	 * requestSwitchToVideo(true). The switch notification is cancelled in every case.
	 */
	private void handleSwitchIntent(Intent intent) {

		if (intent.getBooleanExtra("is_switching", false)) {

			if (intent.getBooleanExtra("is_Accepted", false)) {
				int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

				 if (PermissionChecker.PERMISSION_GRANTED == permissionCheck) {
					 callView.acceptVideoSwitch(null);
				 } else {
					 callView.requestSwitchToVideo(true);
				}

			} else {
				callView.requestSwitchToVideo(true);
			}

			ETNotificationManager.INSTANCE.cancelSwitchNotification();
		}
	}

	/**
	 * Unlike prepareToAnswer, this needs a signaling client already in the model and does nothing
	 * without one.
	 */
	private void answerCall() {
		if(callView != null) {
			CallViewModel viewModelLocal = this.callViewModel;

			if (viewModelLocal != null && viewModelLocal.signalingClient != null) {
				AppLogger.debug("conf_vns", "Ready to answer Call!!");
				callView.answerIncomingCall();
			}
		}
	}

	/**
	 * Leaves the call itself running and records how to resume it. Setting videoCall to true makes
	 * the next onCreate's vid true, and writing the state with isFreshCall false and isDestroyed
	 * true sends that onCreate down the restore path instead of starting the call again.
	 */
	@Override
	protected void onDestroy() {

		AppLogger.debug(TAG, "goCalls:onDestroy!!");
		App app = App.instance;
		app.activityReferences--;
		super.onDestroy();
		isActivityReady = false;
		ForegroundTicker.getInstance().removeTickable(callView);

		if(callView != null) {
			callView.clearParticipants();
		}

		CallViewModel model = app.callViewModel;

		if (model != null) {
			model.videoCall = true;
		}

		MainActivity mainActivityL = app.mainActivity;

		if (mainActivityL != null) {
			mainActivityL.callLaunched = false;
		}

		Bundle initBundle = app.getPendingCallBundle();

		if(initBundle != null && callView != null) {
			int state = callView.getCallState();
			initBundle.putInt("state", state);
			initBundle.putBoolean("isDestroyed", true);
			initBundle.putBoolean("isFreshCall", false);
		}
	}

	/**
	 * Same ringtone-silencing rule as dispatchKeyEvent, for key events that get this far.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (RpcManager.getInstance().incomingCall && (callView != null && !callView.isCallAnswered())) {

			if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_POWER)) {
				ETNotificationManager.INSTANCE.stopCallRingtone();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Accuracy changes do not affect the wake lock.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Ignored while an incoming call is unanswered. For non-video calls, a proximity reading of 0
	 * acquires the screen-off wake lock and any other reading releases it.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if ((callView != null && !callView.isCallAnswered()) && callView.isIncomingCall()) {
			return;
		}

		if (callView != null && !callView.isVideoCall()) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

				if (event.values[0] == 0) {
					acquireWakeLock();
				} else {
					releaseWakeLock();
				}

			}

		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Presence sending in XMPPClient follows this window's focus.
		XMPPClient.canSendPresence = hasFocus;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * A reused activity handles switch extras and answering here. The "isAnswer" extra is cleared
	 * on the delivered intent, and answering goes through prepareToAnswerNow rather than
	 * answerCall as in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleSwitchIntent(intent);
		boolean isAnswer = intent.getBooleanExtra("isAnswer", false);
		AppLogger.debug("conf_vns", "onNewIntent=" + isAnswer);

		// answer requested by the intent
		if (isAnswer) {
			intent.putExtra("isAnswer", false);
			AppLogger.debug("call_vns", "thread=" + Thread.currentThread().getName());
			runOnUiThread(() -> prepareToAnswerNow());
		}
	}

	/**
	 * Stops proximity updates until onResume registers them again. It applies the same PiP rule as
	 * enterPipOrMain, without the overlay check, before pausing the view.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

		if(callView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (isVideo || (callView != null && callView.isVideoCall())) {

					if (callView != null && callView.isCallActive()) {
						DisplayMetrics matrics = CommonUtils.getDisplayMetrics();
						int devWidth = matrics.widthPixels;
						int devHeight = matrics.heightPixels;

						Rational ratio = new Rational(devWidth, devHeight);
						PictureInPictureParams.Builder pipBuilder;
						pipBuilder = new PictureInPictureParams.Builder();
						pipBuilder.setAspectRatio(ratio).build();

						try {
							enterPictureInPictureMode(pipBuilder.build());
						} catch (Exception e) {
							DebugLog.logError(e);
						}

					}

				}

			}

			callView.onPause();
		}
	}

	/**
	 * Both overloads do the same work: the content layout is reset to fill its parent, and the
	 * view switches between compact and full layout.
	 */
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		AppLogger.debug(TAG, "onPictureInPictureModeChanged: "+isInPictureInPictureMode);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		if(contentLayout != null) {
			contentLayout.setLayoutParams(params);
		}

		if (callView != null) {

			if (isInPictureInPictureMode) {
				callView.onEnterCompactMode();
			} else {
				callView.onExitCompactMode();
			}

		}

	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode);
		AppLogger.debug(TAG, "onPictureInPictureModeChanged= "+isInPictureInPictureMode);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		if(contentLayout != null) {
			contentLayout.setLayoutParams(params);
		}

		if (callView != null) {

			if (isInPictureInPictureMode) {
				callView.onEnterCompactMode();
			} else {
				callView.onExitCompactMode();
			}

		}

	}

	/**
	 * An empty result array means the request was interrupted, so nothing is reported. For each
	 * handled code, all results are ANDed: [GRANTED, DENIED] gives false.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Guard against empty results
		if (grantResults.length == 0) {
			return;
		}

		// Phone-state results go to PermissionsManager rather than to
		// phoneStatePermissionCallback.
		if (requestCode == 91) {
			boolean result = true;

			for (int permissionResult : grantResults) {
				result = result && (permissionResult == PermissionChecker.PERMISSION_GRANTED);
			}

			PermissionsManager.getInstance().notifyPhoneStateResult(result);
		}
		else if (requestCode == 8) {

			boolean result = true;

			for (int permissionResult : grantResults) {
				result = result && (permissionResult == PermissionChecker.PERMISSION_GRANTED);
			}

			// An audio grant also shows the incoming call notification again and restarts the VoIP
			// service when it holds media foreground.
			if (result) {

				if(audioPermissionCallback!=null) {
					audioPermissionCallback.onResult(true);
				}

				VoipService voipService = App.instance.voipService;

				if (voipService != null && voipService.mediaForeground) {
					Bundle data = App.instance.getPendingCallBundle();
					ETNotificationManager.INSTANCE.showIncomingCall(data, null, true);
					App.instance.startVoipService(true);
				}

			} else {
				if(audioPermissionCallback!=null) {
					audioPermissionCallback.onResult(false);
				}
			}

		}
		else if (requestCode == 1000) {

			boolean result = true;

			for (int permissionResult : grantResults) {
				result = result && (permissionResult == PermissionChecker.PERMISSION_GRANTED);
			}


			// The camera callback is cleared after use, so only the request that set it hears the
			// result; a denial also shows a toast.
			if (result) {
				if (cameraPermissionCallback != null) {
					cameraPermissionCallback.onResult(true);
					cameraPermissionCallback = null;
				}

			} else {

				if (cameraPermissionCallback != null) {
					cameraPermissionCallback.onResult(false);
					cameraPermissionCallback = null;
				}

				Toast.makeText(this, ThemeHelper.getString("camera_permission_denied"), Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * CLOSE_KEYBOARD is sent before the destroyed check, so even a destroyed instance closes the
	 * keyboard.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		NotificationHub.notifyEvent("CLOSE_KEYBOARD");
		if (isDestroyed()) {
			AppLogger.error(TAG, "onResume but activity is destroyed!");
			return;
		}

		isPaused = false;
		MainActivity mainActivityL = App.instance.mainActivity;

		if (mainActivityL != null) {
			// onDestroy sets this back to false.
			mainActivityL.callLaunched = true;
		}

		if (sensorManager != null) {
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		if (callView != null) {
			callView.onResume();
		}

		// On return from settings, the "source" value picks which permissions to recheck and which
		// callback hears the result. extraData is then cleared so the result is delivered once.
		if(extraData != null && Core.INSTANCE.isLoggedIn()) {
			String value = extraData.optString("source");
			PermissionCallback callback =null;
			boolean result= false;
			if (value.equalsIgnoreCase("FROM_SETTINGS_TO_GET_PHONE_STATE_PERMISSION"))
			{
				result = PermissionsManager.getInstance().hasPhoneStatePermission(this);
				callback = phoneStatePermissionCallback;
			}else if (value.equalsIgnoreCase("FROM_SETTINGS_TO_GET_MICROPHONE_PERMISSION"))
			{
				result = PermissionsManager.getInstance().isRecordingGranted(this);
				callback = audioPermissionCallback;
			}else if (value.equalsIgnoreCase("FROM_SETTINGS_TO_GET_BOTH_CAMERA_AUDIO"))
			{
				result = PermissionsManager.getInstance().isRecordingGranted(this)
						&& PermissionsManager.getInstance().hasCameraPermission(this);
				callback = audioPermissionCallback;

			}
			if(callback!=null)
			{
				callback.onResult(result);
			}
			extraData = null;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Target of the runOnUiThread call in onNewIntent.
	 */
	private void prepareToAnswerNow() {
		prepareToAnswer();
	}

	/**
	 * Without a view, the incoming call notification is shown again from the pending bundle.
	 * Otherwise there are three start paths: onWebRTCReady when remote has started on an existing
	 * client, VoipService.startWebRtc with turnUrl when the service exists, or the view's own
	 * engine after marking wasVideo. The answered UI is shown in each of these cases.
	 */
	private void prepareToAnswer() {
		if (callView == null) {
			Bundle bundle = App.instance.getPendingCallBundle();

			if(bundle!=null){
				ETNotificationManager.INSTANCE.showIncomingCall(bundle,null,true);
			}
			AppLogger.error(TAG,"prepareToAnswer mConfCallView is null");
			return;
		}

		setShouldAnswer(true);
		CallViewModel model = App.instance.callViewModel;

		if (model != null && model.signalingClient != null && model.remoteStarted) {
			callView.onWebRTCReady(model.signalingClient);
		} else if(App.instance.voipService != null) {
			AppLogger.debug("vns_webrtc", "initWebRTC!!");
			App.instance.voipService.startWebRtc(turnUrl);
		} else {
			AppLogger.debug("vns_webrtc", "voipService is null!!");
			CallViewModel viewModelL = App.instance.callViewModel;

			if (viewModelL != null) {
				viewModelL.wasVideo = true;
			}

			callView.startWebRtcEngine();
		}

		callView.showAnsweredCallUI();
	}


	/**
	 * Called through runOnUiThread by refreshChatView.
	 */
	private static void refreshChat(ChatBaseView chatView) {
		chatView.refreshCallLogs();
	}

	/**
	 * The payload is not read. The engine starts only when onCreate left state 0, and the move to
	 * 1 makes later callbacks do nothing. The work runs through runOnUiThread, since the callback
	 * may arrive on another thread.
	 */
	@Override
	public void onJsonObject(JSONObject jsonObject) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(callView != null && pendingAnswerState==0) {
					pendingAnswerState = 1;
					callView.startWebRtcEngine();
				}
			}
		});
	}
}
