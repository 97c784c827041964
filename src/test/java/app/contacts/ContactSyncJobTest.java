package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.model.Roster;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.call.SignallingMessageJobTest;
import app.contacts3.DatabaseHub;
import app.event.ContactList;
import app.event.ErrorResponse;
import com.ixnenex.core.domain.interactor.communication.Service;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;
import app.service.message.ServiceMessages;
import bus.ResponseListener;
import server.BackendServer;
import server.Store;
import server.TestPeer;

/**
 * Contact sync from the device's address book (ContactSyncManager → ContactSyncManager2 → ContactSync →
 * ContactApi: user/contactsync-ex, the roster IQ, uid-to-vcard) to the server and back into the DB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ContactSyncJobTest {

    private final List<ServiceEnvelope> replies = new CopyOnWriteArrayList<>();

    /** The device's address book: one phone row per entry of {id, name, number}. */
    public static class AddressBook extends ContentProvider {
        public static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                List<Object> values = new ArrayList<>();
                for (String column : projection) {
                    switch (column) {
                        case ContactsContract.CommonDataKinds.Phone.CONTACT_ID: values.add(row[0]); break;
                        case ContactsContract.Contacts.DISPLAY_NAME: values.add(row[1]); break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER: values.add(row[2]); break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE: values.add("2"); break;
                        case ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER: values.add("1"); break;
                        default: values.add(null);
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Test
    public void addressBookFriendOnTheAppBecomesAContactThatCanBeMuted() throws Exception {
        BackendServer server = AppHarness.server();
        try (TestPeer peer = TestPeer.register(server, "971502000401").connect()) {
            server.store.userByMsisdn("971502000401").vcard.put("nickName", "Sync Friend");
            addressBook(new String[]{"1", "Sync Friend", "+971 50 200 0401"}, new String[]{"2", "Not On App", "+971 50 200 0499"});
            SignallingMessageJobTest.signedUpAndConnected("971502000402");
            Store.User me = server.store.userByMsisdn("971502000402");

            post(contactAction("synchronizeContacts"));
            assertEquals(Collections.singleton(peer.jid), me.roster);

            ServiceEnvelope loaded = post(contactAction("updateContacts"));
            assertEquals(1, ((ContactList) loaded.event).getContacts().size());
            Roster roster = DatabaseHub.contactRepository.findRoster(peer.jid);
            assertNotNull(roster);
            assertEquals("Sync Friend", DatabaseHub.presenceRepository.findVcardByJid(peer.jid).getNickName());

            post(ServiceMessages.muteUnmuteChat(SignallingMessageJobTest.chatWith(peer, "971502000401"), true));
            assertTrue(DatabaseHub.contactRepository.findRoster(peer.jid).getIsMute());
        }
    }

    @Test
    public void anEmptyAddressBookSyncsToAnEmptyRoster() {
        addressBook();
        SignallingMessageJobTest.signedUpAndConnected("971502000403");

        post(contactAction("synchronizeContacts"));
        assertTrue(AppHarness.server().store.userByMsisdn("971502000403").roster.isEmpty());
        ServiceEnvelope loaded = post(contactAction("updateContacts"));
        assertTrue(((ContactList) loaded.event).getContacts() == null || ((ContactList) loaded.event).getContacts().isEmpty());
    }

    public static void addressBook(String[]... rows) {
        AddressBook.rows.clear();
        AddressBook.rows.addAll(Arrays.asList(rows));
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        Shadows.shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** ContactCommandHandler's sync actions, which ServiceMessages has no builder for. */
    private static ServiceMessage contactAction(String action) {
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CONTACT);
        message.action = action;
        message.arguments = new Bundle();
        return message;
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

    private ServiceEnvelope post(ServiceMessage action) {
        BusSingleton.INSTANCE.register(this);
        BusSingleton.INSTANCE.postAction(action);
        AppHarness.waitFor(action.action + " reply", () -> replies.stream().anyMatch(e -> e.request == action));
        ServiceEnvelope reply = replies.stream().filter(e -> e.request == action).findFirst().get();
        if (reply.event instanceof ErrorResponse) {
            throw new AssertionError(action.action + " failed: " + ((ErrorResponse) reply.event).getCode());
        }
        return reply;
    }
}
