package com.ixnenex.octochat.views.contacts;

import static com.ixnenex.octochat.views.signup.Screens.click;
import static com.ixnenex.octochat.views.signup.Screens.top;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.call.RpcManager;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.json.JsonUtils;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.BlockedContactsView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.views.signup.Screens;
import com.ixnenex.utils.ContactManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import server.BackendServer;
import server.Store;
import server.TestPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BlockJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aContactBlockedFromItsProfileIsUnblockedFromTheBlockedList() throws Exception {
        BackendServer server = AppHarness.server();
        Screens.online();
        RpcManager.getInstance().closeConnection(false);
        AppHarness.signUp("971508000201");
        AppHarness.startMainActivity();
        AppHarness.idle(1000);
        Store.User me = server.store.userByMsisdn("971508000201");
        try (TestPeer peer = TestPeer.register(server, "971508000202").connect()) {
            AtomicReference<Object> chat = new AtomicReference<>();
            ChatManager.getInstance().getOrCreateChat(ContactManager.INSTANCE.getContactFromId(peer.jid), chat::set);
            AppHarness.waitFor("chat", () -> chat.get() != null);
            JSONObject info = new JSONObject();
            JsonUtils.putString(info, "chatId", ((AChat) chat.get()).getId());
            NotificationHub.dispatch("VIEW_PROFILE_INFO", info);
            AppHarness.waitFor("contact profile", () -> top() instanceof ChatProfileView);

            click(top(), ThemeHelper.getString("block_contact"));
            Screens.tap(Screens.withText(PopupOverlay.getInstance().getLastPopup(), LabeledButton.class, ThemeHelper.getString("block")));
            AppHarness.waitFor("blocked on the server", () -> me.blocked.contains(peer.jid));

            ChatActionController.getInstance().getNavigation().popToRoot(false);
            AppHarness.idle(500);
            Screens.openTab("more");
            AppHarness.waitFor("profile settings", () -> top() instanceof ProfileSettingsView);
            click(top(), ThemeHelper.getString("settings"));
            click(top(), ThemeHelper.getString("account"));
            click(top(), ThemeHelper.getString("privacy"));
            click(top(), ThemeHelper.getString("blocked"));
            AppHarness.waitFor("blocked list", () -> top() instanceof BlockedContactsView);
            RecyclerView list = Screens.first(top(), RecyclerView.class);
            AppHarness.waitFor("the blocked contact listed", () -> list.getChildCount() > 0);
            View row = list.getChildAt(0);
            click(row, String.valueOf(Screens.first(row, android.widget.TextView.class).getText()));
            Screens.tap(Screens.withText(PopupOverlay.getInstance().getLastPopup(), LabeledButton.class, ThemeHelper.getString("unblock")));
            AppHarness.waitFor("unblocked on the server", () -> !me.blocked.contains(peer.jid));
        }
    }
}
