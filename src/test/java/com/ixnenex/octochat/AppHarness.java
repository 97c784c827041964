package com.ixnenex.octochat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.network.Reachability;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.SecureStorage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.call.RpcManager;
import app.call2.RegistrationManager;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import app.service.message.ServiceMessages;
import server.BackendServer;

/**
 * Runs the program as it starts: the backend replacement on 127.0.0.1, the app pointed at it by its
 * health-check setting, then App and MainActivity under Robolectric. Job tests start from here.
 */
public final class AppHarness {

    private static BackendServer server;
    /** The activity the previous test started: destroyed first, so it stops listening to the app's singletons. */
    private static ActivityController<MainActivity> started;

    private AppHarness() {
    }

    public static synchronized BackendServer server() {
        if (server == null) {
            server = new BackendServer().start(0);
            System.setProperty("gochat.health.url", server.healthUrl());
            System.setProperty("gochat.dev", "true");
            System.setProperty("gochat.giphy.url", server.baseUrl());
        }
        return server;
    }

    /**
     * Signs a new user up the way OtpSignupView does: registration token, the OTP request on the bus,
     * the code the server sent (read from its log), then register. Returns when the app is logged in.
     */
    public static void signUp(String msisdn) {
        server();
        RpcManager.getInstance().closeConnection(false);
        online();
        waitFor("health check", () -> Core.INSTANCE.getRegistrationDomain().startsWith("http"));
        AtomicReference<JSONObject> init = new AtomicReference<>();
        RegistrationManager.getInstance().initRegistration(msisdn, "reg", init::set);
        waitFor("registration token", () -> init.get() != null);
        BusSingleton.INSTANCE.postAction(ServiceMessages.getOtp(msisdn, msisdn.substring(3), null, null,
                init.get().optString("token"), false));
        waitFor("OTP sent", () -> server.store.otpFor(msisdn) != null);
        BusSingleton.INSTANCE.postAction(ServiceMessages.verifyOtp(server.store.otpFor(msisdn), msisdn));
        waitFor("OTP verified", () -> server.store.otpVerified(msisdn));
        idle(500);
        BusSingleton.INSTANCE.postAction(ServiceMessages.register(msisdn));
        waitFor("logged in", () -> Core.INSTANCE.isLoggedIn() && server.store.userByMsisdn(msisdn) != null
                && server.store.userByMsisdn(msisdn).username.equals(Core.INSTANCE.getUsername())
                && server.store.userByMsisdn(msisdn).authKey.equals(ApiUrls.getAuthToken()));
        // As the profile setup does on a device; this JVM keeps the earlier test's user as the own contact.
        com.ixnenex.octochat.model.ChatContactManager.getInstance().loadOwnContact();
        App.instance.initRpc("SIGN_UP");
        waitFor("signalling socket", () -> RpcManager.getInstance().isConnected());
    }

    /** The state of a fresh install: an earlier test's user signed out and the app's data wiped. */
    public static void freshInstall() {
        RpcManager.getInstance().closeConnection(false);
        SecureStorage.getInstance().logout();
        App.instance.clearData();
    }

    /** Robolectric's default network has no INTERNET capability, so the app would think it is offline. */
    public static void online() {
        ConnectivityManager connectivity = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    public static MainActivity startMainActivity() {
        server();
        online();
        closeMainActivity();
        stopStaleListeners();
        started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = started.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Destroys the started activity and takes every window away: app work still running after a test would
     * otherwise lay them out while Robolectric sets up the next test, with no application there.
     */
    public static void closeMainActivity() {
        if (started != null) {
            cancelChatRefresh(started.get().getWindow().getDecorView());
            try {
                started.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already torn down by the test
            }
            shutDownExecutor(started.get());
            started = null;
        }
        quitDroppedLoopers();
        // the next test's start reads the preferences file, which the app writes every 500 ms
        if (AppPreferences.instance != null) AppPreferences.instance.commit();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null) windows.removeView(root, true);
        }
    }

    /** An open chat refreshes its last seen every 10 s on a Timer that only closing the chat cancels. */
    private static void cancelChatRefresh(View view) {
        if (view instanceof ChatView) {
            Timer timer = (Timer) field(ChatView.class, view, "refreshTimer");
            if (timer != null) timer.cancel();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cancelChatRefresh(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Each MainActivity starts a pool of five threads that nothing shuts down: a device ends them with the process. */
    private static void shutDownExecutor(MainActivity activity) {
        ((ExecutorService) field(MainActivity.class, activity, "executor")).shutdown();
    }

    /**
     * Reachability.stop() interrupts its timer_thread and drops it with its looper running: on a device it parks for
     * good, but Robolectric's message queue keeps polling an interrupted thread, so each one left burns CPU.
     */
    private static void quitDroppedLoopers() {
        Object current = field(Reachability.class, null, "timerThread");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread != current && "timer_thread".equals(thread.getName())) {
                ((HandlerThread) thread).quit();
            }
        }
    }

    /**
     * MainActivities that earlier tests built and never destroyed stay registered with the app's message manager, and
     * one showing GetStartedView would take every incoming message for itself.
     */
    private static void stopStaleListeners() {
        for (Object listener : new ArrayList<>((List<?>) field(InstantMessageManager.class, InstantMessageManager.INSTANCE, "mListeners"))) {
            if (listener instanceof MainActivity) InstantMessageManager.INSTANCE.unregister((MainActivity) listener);
        }
    }

    /** A private field of the app's code that a device clean-up or a check needs (target null for a static one). */
    public static Object field(Class<?> owner, Object target, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper while the app's background work goes on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
