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
import com.ixnenex.octochat.views.contacts.ContactsView2;
import com.ixnenex.octochat.views.signup.Screens;

import java.util.ArrayList;
import java.util.List;


import com.ixnenex.core.domain.interactor.communication.BusSingleton;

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
import app.service.message.ServiceEnvelope;
import bus.ResponseListener;
import server.BackendServer;
import server.Store;
import server.TestPeer;

/**
 * Contact sync from the device's address book, as the Contacts tab's refresh runs it (ContactSyncManager →
 * ContactSyncManager2: contacts/sync; then the contact actions: user/contactsync-ex, the roster IQ, uid-to-vcard) to
 * the server and back into the DB.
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
    public void addressBookFriendOnTheAppBecomesAContact() throws Exception {
        BackendServer server = AppHarness.server();
        try (TestPeer peer = TestPeer.register(server, "971502000401").connect()) {
            server.store.userByMsisdn("971502000401").vcard.put("nickName", "Sync Friend");
            addressBook(new String[]{"1", "Sync Friend", "+971 50 200 0401"}, new String[]{"2", "Not On App", "+971 50 200 0499"});
            SignallingMessageJobTest.signedUpAndConnected("971502000402");
            AppHarness.startMainActivity();
            Store.User me = server.store.userByMsisdn("971502000402");

            ServiceEnvelope loaded = syncFromTheContactsTab();
            assertEquals(Collections.singleton(peer.jid), me.roster);
            assertEquals(1, ((ContactList) loaded.event).getContacts().size());
            assertNotNull(DatabaseHub.contactRepository.findRoster(peer.jid));
            assertEquals("Sync Friend", DatabaseHub.vcardRepository.findVcardByJid(peer.jid).getNickName());
        }
    }

    @Test
    public void anEmptyAddressBookSyncsToAnEmptyRoster() {
        addressBook();
        SignallingMessageJobTest.signedUpAndConnected("971502000403");
        AppHarness.startMainActivity();

        ServiceEnvelope loaded = syncFromTheContactsTab();
        assertTrue(AppHarness.server().store.userByMsisdn("971502000403").roster.isEmpty());
        assertTrue(((ContactList) loaded.event).getContacts() == null || ((ContactList) loaded.event).getContacts().isEmpty());
    }

    @Test
    public void aBlockedAddressBookFriendStaysBlockedAfterTheSync() throws Exception {
        BackendServer server = AppHarness.server();
        try (TestPeer peer = TestPeer.register(server, "971502000404").connect()) {
            server.store.userByMsisdn("971502000404").vcard.put("nickName", "Blocked Friend");
            addressBook(new String[]{"1", "Blocked Friend", "+971 50 200 0404"});
            SignallingMessageJobTest.signedUpAndConnected("971502000405");
            AppHarness.startMainActivity();
            server.store.userByMsisdn("971502000405").blocked.add(peer.jid);

            syncFromTheContactsTab();
            assertEquals(Integer.valueOf(1), DatabaseHub.contactRepository.findRoster(peer.jid).getIsBlock());
        }
    }

    @Test
    public void aThousandEntryAddressBookFinishesTheSync() {
        String[][] rows = new String[1000][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[]{String.valueOf(i + 1), "Friend " + i, String.format("+971 56 900 %04d", i)};
        }
        addressBook(rows);
        SignallingMessageJobTest.signedUpAndConnected("971502000406");
        AppHarness.startMainActivity();

        syncFromTheContactsTab();
        assertEquals(1000, AppHarness.server().store.userByMsisdn("971502000406").addressBook.size());
        AppHarness.waitFor("address book synchronised", () -> replies.stream().anyMatch(e -> "synchronizeContacts".equals(e.request.action)));
    }

    public static void addressBook(String[]... rows) {
        AddressBook.rows.clear();
        AddressBook.rows.addAll(Arrays.asList(rows));
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        Shadows.shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The Contacts tab's refresh, as the user taps it: the app's sync, then the contacts it updates from the server. */
    public static void tapRefreshOnTheContactsTab() {
        Screens.openTab("contacts");
        ContactsView2 contacts = Screens.first(Screens.top(), ContactsView2.class);
        AppHarness.waitFor("no sync running", () -> !ContactSyncManager.getInstance().isWorking());
        contacts.onNavBarClick(13, null);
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

    private ServiceEnvelope syncFromTheContactsTab() {
        BusSingleton.INSTANCE.register(this);
        tapRefreshOnTheContactsTab();
        AppHarness.waitFor("contacts updated", () -> replies.stream().anyMatch(e -> "updateContacts".equals(e.request.action)));
        ServiceEnvelope reply = replies.stream().filter(e -> "updateContacts".equals(e.request.action)).findFirst().get();
        if (reply.event instanceof ErrorResponse) {
            throw new AssertionError("updateContacts failed: " + ((ErrorResponse) reply.event).getCode());
        }
        return reply;
    }
}
