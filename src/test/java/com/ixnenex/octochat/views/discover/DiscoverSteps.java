package com.ixnenex.octochat.views.discover;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationTabBar;
import com.ixnenex.octochat.views.chat.ChatBaseView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Steps the discover part's job tests share: reach the discover tab as a user does, read and tap what shows. */
final class DiscoverSteps {

    static MainActivity activity;

    private DiscoverSteps() {
    }

    /** Signs a new user up and starts MainActivity: the chats tab shows. */
    static ChatBaseView start(String msisdn) {
        AppHarness.signUp(msisdn);
        activity = AppHarness.startMainActivity();
        try {
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            if (!e.getClass().getSimpleName().equals("GooglePlayServicesMissingManifestValueException")) throw e;
        }
        ChatBaseView home = ChatActionController.getInstance().getChatListView();
        AppHarness.waitFor("tab bar", () -> home.mNavigationView.tabBar.tabs.size() == 5);
        return home;
    }

    /** {@link #start}, then a tap on the discover tab. */
    static DiscoverView openDiscover(String msisdn) {
        ChatBaseView home = start(msisdn);
        tapTab(home, "discover");
        return home.getDiscoverView();
    }

    static void tapTab(ChatBaseView home, String id) {
        NavigationTabBar.TabItem found = null;
        for (NavigationTabBar.TabItem tab : home.mNavigationView.tabBar.tabs) {
            if (id.equals(tab.getData().optString("id"))) found = tab;
        }
        tap(found);
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    /** The texts of the visible text views under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static boolean shows(View view, String text) {
        return texts(view).stream().anyMatch(shown -> shown.contains(text));
    }

    /** The visible text view showing exactly this text, or null. */
    static TextView find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing this text (or its row); in lists that take touches, taps it through the window. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.hasOnClickListeners()) {
                target.performClick();
                AppHarness.idle(500);
                return;
            }
        }
        tapInWindow(view);
    }

    /** Taps the app's own button (a LabeledButton, which takes touches) showing this text. */
    static void press(View root, String text) {
        View button = find(root, text);
        if (button == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!(button instanceof com.ixnenex.octochat.core.components.LabeledButton)) button = (View) button.getParent();
        tap(button);
    }

    /** Taps the middle of a view through its window, as a finger does (lists with item touch listeners take it so). */
    static void tapInWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(500);
    }

    /** Scrolls the list holding the text to the given position, as a swipe would. */
    static void scrollList(View root, String text, int position) {
        View view = find(root, text);
        while (view != null && !(view instanceof RecyclerView)) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) throw new AssertionError("no list holds \"" + text + "\"");
        ((RecyclerView) view).scrollToPosition(position);
        AppHarness.idle(300);
    }

    /** The first visible view of a type under a view, or null. */
    static <T> T findType(View view, Class<T> type) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of a type under a view, shown or not, or null. */
    static <T> T findAnyType(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findAnyType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The app's domain is a constant (Core.getAppDomain()): the JVM's proxy and trust settings point it at the server
     * until the returned handle is closed.
     */
    static AutoCloseable appDomain() throws Exception {
        server.BackendServer server = AppHarness.server();
        java.nio.file.Path trust = java.nio.file.Files.createTempFile("app-domain", ".p12");
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("app-domain", server.linkPages.certificate());
        try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(trust)) {
            store.store(out, "app-domain".toCharArray());
        }
        String[][] settings = {{"javax.net.ssl.trustStore", trust.toString()}, {"javax.net.ssl.trustStorePassword", "app-domain"},
                {"javax.net.ssl.trustStoreType", "PKCS12"}, {"https.proxyHost", "127.0.0.1"},
                {"https.proxyPort", String.valueOf(server.appDomainProxy.port())}};
        for (String[] setting : settings) System.setProperty(setting[0], setting[1]);
        java.lang.reflect.Field client = app.image.HttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        return () -> {
            for (String[] setting : settings) System.clearProperty(setting[0]);
            client.set(null, null);
            java.nio.file.Files.delete(trust);
        };
    }

    /** A REST call to the server, as another client would make it. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(AppHarness.server().baseUrl() + path)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString())).build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** The server's own handler of a route ("METHOD /path"), to put back after a test's own handler. */
    @SuppressWarnings("unchecked")
    static BackendServer.Handler serverRoute(String route) {
        return ((Map<String, BackendServer.Handler>) AppHarness.field(BackendServer.class, AppHarness.server(), "routes")).get(route);
    }

    static BaseView top() {
        return ChatActionController.getInstance().getNavigation().getCurrentView();
    }
}
