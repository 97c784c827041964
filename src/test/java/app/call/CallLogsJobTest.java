package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.views.callx.OngoingCallControlsView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.navigation.NavigationTabBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.callLogs.CallLogsView;
import com.ixnenex.octochat.views.chat.ChatListActionsTest;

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

import java.util.concurrent.BlockingQueue;

import app.calls.CallCell;
import server.TestPeer;

/** A missed call is notified and counted on the calls tab, the notification opens it, a tap on the call calls back, and "clear call log" empties the history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class CallLogsJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void theCallsTabShowsTheHistoryCallsBackAndClearsIt() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("971505000031");
        View root = main.getWindow().getDecorView();
        View callsTab = null;
        for (NavigationTabBar.TabItem tab : CallTestSupport.findAll(root, NavigationTabBar.TabItem.class)) {
            if ("calls".equals(tab.getData().optString("id"))) CallTestSupport.tap(callsTab = tab);
        }
        ActivityController<?> app = (ActivityController<?>) AppHarness.field(AppHarness.class, null, "started");
        app.pause().stop();
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000032").connect();
        BlockingQueue<JSONObject> ringing = peer.on("call_ringing");
        peer.emit("create_call", new JSONObject().put("callId", "c-" + peer.username).put("isVideo", true)
                .put("participants", new JSONArray().put(new JSONObject().put("username", Core.INSTANCE.getUsername()))));
        CallTestSupport.next(ringing, "callId");
        peer.emit("hangup", new JSONObject().put("callId", "c-" + peer.username));
        AppHarness.waitFor("call cleared", () -> RpcManager.getInstance().callId == null);

        Notification missed = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(notification -> "CHANNEL_ID_MISSED_CALLS".equals(notification.getChannelId())).findFirst().get();
        assertTrue(missed.extras.getString(Notification.EXTRA_TEXT).startsWith("Missed video call on "));
        assertEquals("badge on the calls tab", "1", ((TextView) AppHarness.field(NavigationTabBar.TabItem.class, callsTab, "badge")).getText().toString());
        app.restart().newIntent(shadowOf(missed.contentIntent).getSavedIntent()).resume();
        AppHarness.waitFor("call listed", () -> !CallTestSupport.findAll(root, CallCell.class).isEmpty());

        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        CallCell cell = CallTestSupport.findAll(root, CallCell.class).get(0);
        View list = (View) cell.getParent();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
        Intent redial = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        ActivityController<ConferenceCallActivity> call = Robolectric.buildActivity(ConferenceCallActivity.class, redial).setup();
        JSONObject invitation = CallTestSupport.next(invitations, "callId");
        assertEquals("the log entry's caller is called back", Core.INSTANCE.getUsername(), invitation.getString("callerUsername"));
        CallTestSupport.tap(CallTestSupport.find(call.get().getWindow().getDecorView(), OngoingCallControlsView.class).getHangupButton());
        AppHarness.waitFor("call ended", () -> RpcManager.getInstance().callId == null);
        call.pause().stop().destroy();

        CallTestSupport.tap(CallTestSupport.findAll(root, CallLogsView.InviteHeaderCell.class).get(0));
        PopupFactory popup = CallTestSupport.find(root, PopupFactory.class);
        assertNotNull("no confirmation", popup);
        CallTestSupport.tap(CallTestSupport.findAll(popup, LabeledButton.class).get(0));
        AppHarness.waitFor("history cleared", () -> calllog.CallLogManager.getCallLogs().isEmpty()
                && CallTestSupport.findAll(root, CallCell.class).isEmpty());
        assertNotNull("the empty list's line", ChatListActionsTest.text(root, "Your calls will show here."));
        peer.close();
    }
}
