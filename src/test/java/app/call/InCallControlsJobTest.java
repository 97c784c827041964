package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.services.VoipService;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.octochat.views.callx.CallParticipantView;
import com.ixnenex.octochat.views.callx.OngoingCallControlsView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.settings.AppInfoView;

import app.util.ForegroundTicker;
import callview.CallStatsView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java.util.concurrent.BlockingQueue;

import server.TestPeer;

/** The controls of a connected 1:1 call: mute and speaker on an audio call, camera switch and picture-in-picture on a video call, stats. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class InCallControlsJobTest {

    private static final JSONObject CANDIDATE = new JSONObject(java.util.Map.of("id", "0", "label", 0,
            "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void muteDisablesTheMicTrackAndTellsThePeerAndSpeakerRoutesAudio() throws Exception {
        CallTestSupport.loggedIn("971505100001");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505100002").connect();
        BlockingQueue<JSONObject> signals = peer.on("message");
        ActivityController<ConferenceCallActivity> call = answeredAndConnected(peer, signals);
        OngoingCallControlsView controls = CallTestSupport.find(call.get().getWindow().getDecorView(), OngoingCallControlsView.class);
        CallSession session = App.instance.callViewModel.signalingClient;

        CallTestSupport.tap(controls.getMicroButton());
        assertFalse("the mic track is still enabled", session.isMicEnabled());
        JSONObject change = CallTestSupport.next(signals, "mediaTrackChange");
        assertTrue(change.toString(), change.getJSONObject("payload").getBoolean("mute"));
        assertTrue(CallTestSupport.next(signals, "mute").getJSONObject("payload").getBoolean("muted"));

        AudioManager audio = (AudioManager) App.instance.getSystemService(Context.AUDIO_SERVICE);
        CallTestSupport.tap(controls.getSpeakerButton());
        assertTrue(App.instance.callViewModel.speakerEnabled);
        assertTrue("the speaker is not on", audio.isSpeakerphoneOn());
        CallTestSupport.tap(controls.getSpeakerButton());
        assertFalse(audio.isSpeakerphoneOn());

        peer.emit("hangup", new JSONObject().put("callId", "c-" + peer.username));
        AppHarness.waitFor("call ended", () -> RpcManager.getInstance().callId == null);
        peer.close();
    }

    @Test
    public void cameraSwitchOnAVideoCallTurnsToTheBackCameraAndBackEntersPictureInPicture() throws Exception {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        MainActivity main = CallTestSupport.loggedIn("971505100003");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505100004").connect();
        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        BlockingQueue<JSONObject> signals = peer.on("message");
        ChatView chat = ChatActionController.getInstance().openChatView(SignallingMessageJobTest.chatWith(peer, "971505100004"), null, false, null);
        AppHarness.idle(300);
        chat.onNavBarClick(5, null);
        AppHarness.idle(300);
        Intent started = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, started).setup().get();

        JSONObject invitation = CallTestSupport.next(invitations, "callId");
        String caller = invitation.getString("callerUsername");
        peer.emit("join_call", new JSONObject().put("callId", invitation.getString("callId")));
        peer.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                .put("to", caller).put("type", "init").put("payload", new JSONObject().put("type", "video"))));
        JSONObject offer = CallTestSupport.next(signals, "offer");
        String from = offer.getString("from");
        peer.emit("call_action", new JSONObject().put("action", "answer").put("message", new JSONObject().put("to", from)
                .put("type", "answer").put("payload", new JSONObject().put("type", "answer")
                        .put("sdp", offer.getJSONObject("payload").getString("sdp")))));
        peer.emit("call_action", new JSONObject().put("action", "candidate").put("message", new JSONObject().put("to", from)
                .put("type", "candidate").put("payload", CANDIDATE)));
        AppHarness.waitFor("call connected", () -> call.callView.isCallActive());

        Field camera = CallSession.class.getDeclaredField("currentCameraName");
        camera.setAccessible(true);
        CallSession session = App.instance.callViewModel.signalingClient;
        assertTrue(String.valueOf(camera.get(session)), String.valueOf(camera.get(session)).endsWith("front"));
        OngoingCallControlsView controls = CallTestSupport.find(call.getWindow().getDecorView(), OngoingCallControlsView.class);
        CallTestSupport.tap(controls.getRotateCameraButton());
        assertTrue(String.valueOf(camera.get(session)), String.valueOf(camera.get(session)).endsWith("back"));

        call.onBackPressed();
        assertTrue("back on a video call does not enter picture-in-picture", call.isInPictureInPictureMode());
        call.onPictureInPictureModeChanged(true, call.getResources().getConfiguration());
        assertFalse("the controls stay over the small window", controls.isShown());
        call.onPictureInPictureModeChanged(false, call.getResources().getConfiguration());
        AppHarness.idle(300);
        assertTrue("the call did not go on", call.callView.isCallActive());
        CallTestSupport.tap(controls.getHangupButton());
        AppHarness.waitFor("call ended", () -> RpcManager.getInstance().callId == null);
        peer.close();
    }

    /** Call stats, turned on by the App info logo's taps, show on the call screen when the backend runs calls peer to peer. */
    @Test
    public void statsTurnedOnInAppInfoShowOnAPeerToPeerCall() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("97152200011");
        AppHarness.server().store.remoteFlags.put("ignore_group_call", 1);
        try {
            App.instance.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(App.instance.getPackageName()));
            AppHarness.waitFor("peer-to-peer calls", () -> !Core.INSTANCE.isGroupCallEnabled());
            AppInfoView appInfo = new AppInfoView(main);
            ChatActionController.getInstance().pushView(appInfo, false);
            for (int tap = 0; tap < 15; tap++) CallTestSupport.find(appInfo, ImageView.class).performClick();
            assertTrue("stats not turned on", AppPreferences.instance.isStatsEnabled());

            TestPeer peer = TestPeer.register(AppHarness.server(), "97152200012").connect();
            ActivityController<ConferenceCallActivity> call = answeredAndConnected(peer, peer.on("message"));
            // Robolectric empties the main looper between tests, which drops the app-wide ticker's next tick;
            // a trip to the background restarts it.
            ForegroundTicker.getInstance().onEnterBackground("test");
            ForegroundTicker.getInstance().onForeground("test");
            CallStatsView stats = CallTestSupport.find(call.get().getWindow().getDecorView(), CallStatsView.class);
            View screen = call.get().callView; // a swipe over the call screen brings its overlays up
            float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, y + 100, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x, y + 100, 0));
            AppHarness.waitFor("stats on the call screen", () -> {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return CallTestSupport.findAll(stats, TextView.class).stream().anyMatch(t -> "Frames/Second".contentEquals(t.getText()));
            });
            peer.emit("hangup", new JSONObject().put("callId", "c-" + peer.username));
            AppHarness.waitFor("call ended", () -> RpcManager.getInstance().callId == null);
            peer.close();
        } finally {
            AppPreferences.instance.setStatsEnabled(false);
            AppHarness.server().store.remoteFlags.remove("ignore_group_call");
            App.instance.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(App.instance.getPackageName()));
            AppHarness.waitFor("conference calls again", () -> Core.INSTANCE.isGroupCallEnabled());
        }
    }

    /** The video profiles that come with the call's TURN config set the bitrate and frame rate the camera is sent with. */
    @Test
    public void videoProfileFromTheCallConfigSetsTheSentBitrate() throws Exception {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        MainActivity main = CallTestSupport.loggedIn("97152230001");
        java.util.List<com.ixnenex.core.sample.model.RTCConfig> profiles = new java.util.ArrayList<>(Core.INSTANCE.getRtcConfigList());
        int startIndex = Core.INSTANCE.getProfilesStartIndex();
        AppHarness.server().store.remoteFlags.put("ignore_group_call", 1);
        AppHarness.server().store.callProfiles.putAll(Map.of("startIndex", 1, "profilesList", java.util.List.of(
                Map.of("videoWidth", 640, "videoHeight", 360, "frameRate", 15, "bitrate", 50000),
                Map.of("videoWidth", 854, "videoHeight", 480, "frameRate", 20, "bitrate", 777000))));
        try {
            App.instance.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(App.instance.getPackageName()));
            AppHarness.waitFor("peer-to-peer calls", () -> !Core.INSTANCE.isGroupCallEnabled());
            TestPeer peer = TestPeer.register(AppHarness.server(), "97152230002").connect();
            BlockingQueue<JSONObject> invitations = peer.on("invitation");
            BlockingQueue<JSONObject> signals = peer.on("message");
            ChatActionController.getInstance().openChatView(SignallingMessageJobTest.chatWith(peer, "97152230002"), null, false, null)
                    .onNavBarClick(5, null);
            AppHarness.idle(300);
            Intent started = shadowOf(main).getNextStartedActivity();
            CallTestSupport.startRequestedService();
            ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, started).setup().get();
            JSONObject invitation = CallTestSupport.next(invitations, "callId");
            peer.emit("join_call", new JSONObject().put("callId", invitation.getString("callId")));
            peer.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                    .put("to", invitation.getString("callerUsername")).put("type", "init").put("payload", new JSONObject().put("type", "video"))));
            JSONObject offer = CallTestSupport.next(signals, "offer");
            peer.emit("call_action", new JSONObject().put("action", "answer").put("message", new JSONObject().put("to", offer.getString("from"))
                    .put("type", "answer").put("payload", new JSONObject().put("type", "answer")
                            .put("sdp", offer.getJSONObject("payload").getString("sdp")))));

            Field connection = CallSession.PeerSession.class.getDeclaredField("connection");
            connection.setAccessible(true);
            AppHarness.waitFor("video sent at the start profile", () -> App.instance.callViewModel.signalingClient.peers.values().stream()
                    .flatMap(p -> {
                        try {
                            return ((org.webrtc.PeerConnection) connection.get(p)).getSenders().stream();
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                    })
                    .filter(s -> s.track() != null && "video".equals(s.track().kind()))
                    .anyMatch(s -> Integer.valueOf(777000).equals(s.getParameters().encodings.get(0).maxBitrateBps)
                            && Integer.valueOf(20).equals(s.getParameters().encodings.get(0).maxFramerate)));
            CallTestSupport.tap(CallTestSupport.find(call.getWindow().getDecorView(), OngoingCallControlsView.class).getHangupButton());
            AppHarness.waitFor("call ended", () -> RpcManager.getInstance().callId == null);
            peer.close();
        } finally {
            AppHarness.server().store.callProfiles.clear();
            Core.INSTANCE.setProfilesStartIndex(startIndex);
            Core.INSTANCE.getRtcConfigList().clear();
            Core.INSTANCE.getRtcConfigList().addAll(profiles);
            AppHarness.server().store.remoteFlags.remove("ignore_group_call");
            App.instance.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(App.instance.getPackageName()));
            AppHarness.waitFor("conference calls again", () -> Core.INSTANCE.isGroupCallEnabled());
        }
    }

    /** A camera turned off stays off through a participant update, so the next tap turns it back on for the peer. */
    @Test
    public void cameraTurnedOffComesBackOnAtTheNextTapAfterAParticipantIsInvited() throws Exception {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        MainActivity main = CallTestSupport.loggedIn("971505100007");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505100008").connect();
        TestPeer third = TestPeer.register(AppHarness.server(), "971505100009").connect();
        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        BlockingQueue<JSONObject> signals = peer.on("message");
        ChatActionController.getInstance().openChatView(SignallingMessageJobTest.chatWith(peer, "971505100008"), null, false, null)
                .onNavBarClick(5, null);
        AppHarness.idle(300);
        Intent started = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, started).setup().get();
        JSONObject invitation = CallTestSupport.next(invitations, "callId");
        String callId = invitation.getString("callId");
        peer.emit("join_call", new JSONObject().put("callId", callId));
        peer.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                .put("to", invitation.getString("callerUsername")).put("type", "init").put("payload", new JSONObject().put("type", "video"))));
        JSONObject offer = CallTestSupport.next(signals, "offer");
        peer.emit("call_action", new JSONObject().put("action", "answer").put("message", new JSONObject().put("to", offer.getString("from"))
                .put("type", "answer").put("payload", new JSONObject().put("type", "answer")
                        .put("sdp", offer.getJSONObject("payload").getString("sdp")))));
        peer.emit("call_action", new JSONObject().put("action", "candidate").put("message", new JSONObject().put("to", offer.getString("from"))
                .put("type", "candidate").put("payload", CANDIDATE)));
        AppHarness.waitFor("call connected", () -> call.callView.isCallActive());
        ForegroundTicker.getInstance().onEnterBackground("test"); // restarts the ticker an earlier test's looper dropped
        ForegroundTicker.getInstance().onForeground("test");
        OngoingCallControlsView controls = CallTestSupport.find(call.getWindow().getDecorView(), OngoingCallControlsView.class);
        AppHarness.waitFor("the camera button enabled", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return controls.getVideoButton().isEnabled();
        });
        CallTestSupport.tap(controls.getVideoButton());
        assertTrue("the camera was not turned off", CallTestSupport.next(signals, "mediaTrackChange").getJSONObject("payload").getBoolean("mute"));
        peer.emit("invite", new JSONObject().put("callId", callId).put("username", third.username));
        AppHarness.waitFor("the invited user's tile", () -> CallTestSupport.findAll(call.getWindow().getDecorView(), CallParticipantView.class)
                .stream().anyMatch(tile -> tile.getData() != null && third.username.equals(tile.getData().optString("username"))));
        CallTestSupport.tap(controls.getVideoButton());
        assertFalse("the camera stayed off", CallTestSupport.next(signals, "mediaTrackChange").getJSONObject("payload").getBoolean("mute"));
        CallTestSupport.tap(controls.getHangupButton());
        AppHarness.waitFor("call ended", () -> RpcManager.getInstance().callId == null);
        peer.close();
        third.close();
    }

    @Test
    public void feedbackRatedAfterTheCallReachesTheServer() throws Exception {
        CallTestSupport.loggedIn("971505100005");
        AppPreferences.instance.putString("CALL_FEEDBACK_CURRENT_UTC_DATE", "2000-01-01");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505100006").connect();
        ActivityController<ConferenceCallActivity> call = answeredAndConnected(peer, peer.on("message"));
        AppHarness.idle(1100);
        peer.emit("hangup", new JSONObject().put("callId", "c-" + peer.username));
        AppHarness.waitFor("call screen closed", () -> call.get().isFinishing());
        call.pause().stop().destroy();

        AppHarness.waitFor("feedback popup", () -> PopupOverlay.getInstance().getLastPopup() instanceof PopupFactory.InfoPopup);
        View popup = PopupOverlay.getInstance().getLastPopup();
        for (TextView star : CallTestSupport.findAll(popup, TextView.class)) {
            if ("\u2605".contentEquals(star.getText()) && star.getParent() instanceof LinearLayout) {
                star.performClick();
            }
        }
        CallTestSupport.tap(CallTestSupport.findAll(popup, LabeledButton.class).get(0));
        AppHarness.waitFor("feedback stored", () -> !AppHarness.server().store.reports("call/feedback").isEmpty());
        Map<String, Object> report = AppHarness.server().store.reports("call/feedback").get(0);
        assertEquals("c-" + peer.username, report.get("call_id"));
        assertEquals("5", String.valueOf(report.get("rating")));
        peer.close();
    }

    private static Camera.CameraInfo cameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    /** The peer calls, the user answers from the notification, and the peer's offer and candidate connect the call. */
    static ActivityController<ConferenceCallActivity> answeredAndConnected(TestPeer peer, BlockingQueue<JSONObject> signals) throws Exception {
        BlockingQueue<JSONObject> ringing = peer.on("call_ringing");
        peer.emit("create_call", new JSONObject().put("callId", "c-" + peer.username)
                .put("participants", new JSONArray().put(new JSONObject().put("username", Core.INSTANCE.getUsername()))));
        CallTestSupport.next(ringing, "callId");
        VoipService service = CallTestSupport.startRequestedService();
        Intent answer = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        ActivityController<ConferenceCallActivity> call = Robolectric.buildActivity(ConferenceCallActivity.class, answer).setup();

        String from = CallTestSupport.next(signals, "init").getString("from");
        String offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly\r\na=rtpmap:96 VP8/90000\r\n";
        peer.emit("call_action", new JSONObject().put("action", "offer").put("message", new JSONObject().put("to", from)
                .put("type", "offer").put("payload", new JSONObject().put("type", "offer").put("sdp", offer))));
        CallTestSupport.next(signals, "answer");
        peer.emit("call_action", new JSONObject().put("action", "candidate").put("message", new JSONObject().put("to", from)
                .put("type", "candidate").put("payload", CANDIDATE)));
        AppHarness.waitFor("call connected", () -> call.get().callView != null && call.get().callView.isCallActive());
        return call;
    }
}
