package com.ixnenex.octochat.views.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;

import app.call.RpcManager;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.views.signup.Screens;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ContactsTabTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void theContactsTabAddsAContactThroughTheAddressBook() {
        Screens.online();
        RpcManager.getInstance().closeConnection(false);
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppHarness.signUp("971508000301");
        MainActivity activity = AppHarness.startMainActivity();
        AppHarness.idle(1000);

        Screens.openTab("contacts");
        ContactsView2 contacts = Screens.first(Screens.top(), ContactsView2.class);
        AppHarness.waitFor("contacts tab shown", () -> contacts.isShown() && contacts.newContactButton.getWidth() > 0);
        Screens.tap(contacts.newContactButton);

        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertNotNull(insert);
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
    }
}
