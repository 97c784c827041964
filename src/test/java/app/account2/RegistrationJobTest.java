package app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.call2.RegistrationManager;
import app.event.ErrorResponse;
import app.event.JsonPayload;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import bus.ResponseListener;
import server.BackendServer;

/**
 * Registration and login over the bus (UserService → AccountManager → RegistrationManager → the server's
 * registration endpoints), with a wrong OTP refused before the right one logs the user in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class RegistrationJobTest {

    public final List<ServiceEnvelope> replies = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @ResponseListener
    public void onResponse(ServiceEnvelope envelope) {
        replies.add(envelope);
    }

    @After
    public void stopListening() {
        AppHarness.closeMainActivity();
        BusSingleton.INSTANCE.unregister(this);
    }

    @Test
    public void wrongOtpIsRefusedThenTheRightOneRegistersAndLogsIn() {
        BackendServer server = AppHarness.server();
        String msisdn = "971502000201";
        AppHarness.waitFor("health check", () -> !Core.INSTANCE.getServerAddress().isEmpty());
        BusSingleton.INSTANCE.register(this);
        AtomicReference<JSONObject> init = new AtomicReference<>();
        RegistrationManager.getInstance().initRegistration(msisdn, "reg", init::set);
        AppHarness.waitFor("registration token", () -> init.get() != null);
        BusSingleton.INSTANCE.postAction(ServiceMessages.getOtp(msisdn, msisdn, null, null, init.get().optString("token"), false));
        AppHarness.waitFor("OTP sent", () -> server.store.otpFor(msisdn) != null);

        String otp = server.store.otpFor(msisdn);
        BusSingleton.INSTANCE.postAction(ServiceMessages.verifyOtp(otp.equals("000000") ? "111111" : "000000", msisdn));
        ErrorResponse refused = (ErrorResponse) reply("verifyOtp").event;
        assertEquals(15, refused.getCode());
        assertFalse(server.store.otpVerified(msisdn));

        BusSingleton.INSTANCE.postAction(ServiceMessages.verifyOtp(otp, msisdn));
        assertTrue(reply("verifyOtp").event instanceof JsonPayload);
        BusSingleton.INSTANCE.postAction(ServiceMessages.register(msisdn));
        AppHarness.waitFor("registered", () -> server.store.userByMsisdn(msisdn) != null);
        AppHarness.waitFor("logged in", () -> Core.INSTANCE.isLoggedIn()
                && server.store.userByMsisdn(msisdn).username.equals(Core.INSTANCE.getUsername()));
    }

    @Test
    public void aRegistrationIsAnsweredOnce() {
        BusSingleton.INSTANCE.register(this);
        AppHarness.signUp("971502000202");
        AppHarness.idle(500);
        assertEquals(1, replies.stream().filter(e -> e.request != null && "register".equals(e.request.action)).count());
    }

    private ServiceEnvelope reply(String action) {
        AppHarness.waitFor(action + " reply", () -> replies.stream().anyMatch(e -> e.request != null && action.equals(e.request.action)));
        ServiceEnvelope envelope = replies.stream().filter(e -> action.equals(e.request.action)).findFirst().get();
        replies.remove(envelope);
        return envelope;
    }
}
