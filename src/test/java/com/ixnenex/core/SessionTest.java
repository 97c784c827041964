package com.ixnenex.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.domain.interactor.communication.Service;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import app.account.UserFacade;
import app.callback.CompletionCallback;
import app.service.message.ServiceMessage;
import server.BackendServer;
import server.Store;

/** Session bookkeeping against the api host: launch, time in the foreground, last seen, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SessionTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void launchAndForegroundTimeAreReported() {
        BackendServer server = AppHarness.server();
        AppHarness.signUp("971501000201");
        Store.User user = server.store.userByMsisdn("971501000201");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.waitFor("launch on the chats tab", () -> user.launches == 1);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        controller.pause().stop();
        AppHarness.waitFor("time in the foreground", () -> user.activitySeconds >= 5);
    }

    @Test
    public void lastSeenIsUpdatedFromTheBus() {
        BackendServer server = AppHarness.server();
        AppHarness.signUp("971501000202");
        AppHarness.startMainActivity();
        Store.User user = server.store.userByMsisdn("971501000202");
        long before = user.lastSeen;

        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "updateLastSeen";
        BusSingleton.INSTANCE.postAction(message);
        AppHarness.waitFor("last seen", () -> user.lastSeen > before);
    }

    @Test
    public void deletingTheAccountLogsOutAndWipesLocalData() {
        BackendServer server = AppHarness.server();
        AppHarness.signUp("971501000203");
        AppHarness.startMainActivity();
        String token = Core.INSTANCE.getJWToken();
        AtomicBoolean done = new AtomicBoolean();

        UserFacade.deleteAccount(Core.INSTANCE.getUsername(), new CompletionCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(int errorCode) {
                throw new AssertionError("logout failed: " + errorCode);
            }
        });
        AppHarness.waitFor("logout", done::get);
        assertNull(server.store.userForToken(token));
        assertTrue(Core.INSTANCE.isDBDeleted());
        assertFalse(Core.INSTANCE.isLoggedIn());
    }
}
