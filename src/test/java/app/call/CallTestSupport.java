package app.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.services.VoipService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The device state a call needs (granted permissions, a network with internet), a signed-up user, and lookups. */
final class CallTestSupport {

    private CallTestSupport() {
    }

    static MainActivity loggedIn(String msisdn) {
        RpcManager.getInstance().closeConnection(false);
        RpcManager.getInstance().clearCall();
        shadowOf(App.instance).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        AppHarness.online();
        AppHarness.waitFor("health check", () -> Core.INSTANCE.getRegistrationDomain().startsWith("http"));
        AppHarness.signUp(msisdn);
        MainActivity main = AppHarness.startMainActivity();
        AppHarness.waitFor("signalling socket", () -> RpcManager.getInstance().isConnected());
        return main;
    }

    /** Runs the VoipService the app asked the system to start, as the system would. */
    static VoipService startRequestedService() {
        Intent[] intent = new Intent[1];
        AppHarness.waitFor("VoipService start", () -> {
            for (Intent next = shadowOf(App.instance).getNextStartedService(); next != null && intent[0] == null;
                 next = shadowOf(App.instance).getNextStartedService()) {
                if (VoipService.class.getName().equals(next.getComponent().getClassName())) intent[0] = next;
            }
            return intent[0] != null;
        });
        return Robolectric.buildService(VoipService.class, intent[0]).create().startCommand(0, 1).get();
    }

    /** The next event whose type (or key) is the given one, skipping others; idles the app meanwhile. */
    static JSONObject next(BlockingQueue<JSONObject> queue, String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            AppHarness.idle(50);
            JSONObject event = queue.poll(50, TimeUnit.MILLISECONDS);
            if (event != null && (type.equals(event.optString("type")) || event.has(type))) return event;
        }
        throw new AssertionError("no " + type);
    }

    /** A finger tap in the view's middle, for the app's touch-driven buttons. */
    static void tap(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(100);
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
