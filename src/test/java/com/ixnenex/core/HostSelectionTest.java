package com.ixnenex.core;

import static org.junit.Assert.assertEquals;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.utils.ApiUrls;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import app.config.ThemeHelper;
import server.BackendServer;

/** Host selection: the health-check reply names every host Core hands out, and its cached copy sets them at the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class HostSelectionTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void theHealthReplySetsEveryHostAndIsReappliedAtTheNextStart() {
        BackendServer main = AppHarness.server();
        AppHarness.startMainActivity();
        Core core = Core.INSTANCE;
        AppHarness.waitFor("hosts of the start", () -> main.baseUrl().equals(core.getServerAddress()));
        BackendServer other = new BackendServer().start(0);
        try {
            core.setDomainCheckUrl(other.healthUrl());
            AppHarness.waitFor("hosts of the new reply", () -> {
                core.checkAvailableDomain();
                return other.baseUrl().equals(core.getServerAddress());
            });
            assertHosts(other);

            other.stop();
            core.setServerAddress(null);
            core.setUploadUrl(null);
            core.setDownloadUrl(null);
            core.setSignallingHost(null);
            core.init(App.instance, null, ThemeHelper.xmppDomainName, null, null, null, null, null,
                    App.instance.getPackageName(), null);
            assertHosts(other);
        } finally {
            other.stop();
            core.setDomainCheckUrl(main.healthUrl());
            AppHarness.waitFor("hosts of the shared server", () -> {
                core.checkAvailableDomain();
                return main.baseUrl().equals(core.getServerAddress());
            });
        }
    }

    private static void assertHosts(BackendServer server) {
        Core core = Core.INSTANCE;
        String base = server.baseUrl();
        assertEquals(base, core.getServerAddress());
        assertEquals(base + "/api/v1/", ApiUrls.getServerApiUrl());
        assertEquals(base, core.getRegistrationDomain());
        assertEquals(base, core.getDiscoverUrl());
        assertEquals(base + "/", core.getDeliveryBaseUrl());
        assertEquals(Collections.singletonList(base), Arrays.asList(core.mSignallingServerList));
        assertEquals(base + "/upload/", core.getUploadUrl());
        assertEquals(base + "/download/", core.getDownloadUrl());
        assertEquals(base + "/channels/upload", core.getUploadUrl(true));
        assertEquals(base + "/reception", core.getReceptionUrl(null));
        assertEquals(base, core.getRewardsEngineUrl());
        assertEquals(base + "/qrAuthenticate", core.getQRAuthUrl());
        assertEquals(base + "/games/confirm", core.getGamesRedirectionUrl());
        assertEquals("stun:127.0.0.1:" + server.getPort(), core.getCoturnUrl());
        assertEquals(server.domain(), core.getXmppDomainName());
    }
}
