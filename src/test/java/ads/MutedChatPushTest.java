package ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.service.FirebaseMessageService;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;

import app.account.ChatLoader;
import app.call.SignallingMessageJobTest;
import app.contacts.ContactSyncJobTest;
import app.contacts3.DatabaseHub;
import app.error.SecurityUtils;
import app.service.message.ServiceMessages;
import server.TestPeer;

/** A push for a chat the user muted is stored but raises no notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MutedChatPushTest {

    /** A valid UAE mobile number (address-book sync drops invalid ones, such as 97151...). */
    private static final String FRIEND = "971551200002";

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Test
    public void aPushForAMutedChatIsStoredButNotShown() throws Exception {
        TestPeer peer = TestPeer.register(AppHarness.server(), FRIEND);
        AppHarness.server().store.userByMsisdn(FRIEND).vcard.put("nickName", "Muted Friend");
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CONTACTS);
        SignallingMessageJobTest.signedUpAndConnected("971512000001");
        AppHarness.startMainActivity();
        ContactSyncJobTest.tapRefreshOnTheContactsTab();
        AppHarness.waitFor("peer in the roster", () -> DatabaseHub.contactRepository.findRoster(peer.jid) != null);
        NotificationManager notifications = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        push(peer, "mute-1", "first");
        AppHarness.waitFor("first push shown", () -> messageNotifications(notifications) == 1);
        AChat chat = ChatLoader.getChatFromMessage(DatabaseHub.messageRepository.findMessageById("mute-1"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.muteUnmuteChat(chat, true));
        AppHarness.waitFor("chat muted", () -> DatabaseHub.contactRepository.findRoster(peer.jid).getIsMute());
        notifications.cancelAll();

        push(peer, "mute-2", "second");
        AppHarness.waitFor("second push stored", () -> DatabaseHub.messageRepository.findMessageById("mute-2") != null);
        AppHarness.idle(1000);
        assertEquals(0, messageNotifications(notifications));
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    /** The phone's address book, holding the peer's number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case ContactsContract.CommonDataKinds.Phone.CONTACT_ID: row[i] = "1"; break;
                    case ContactsContract.Contacts.DISPLAY_NAME: row[i] = "Muted Friend"; break;
                    case ContactsContract.CommonDataKinds.Phone.NUMBER: row[i] = "+971 55 120 0002"; break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE: row[i] = "2"; break;
                    case ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER: row[i] = "1"; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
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

    private static long messageNotifications(NotificationManager notifications) {
        return shadowOf(notifications).getAllNotifications().stream().filter(notification -> notification.contentIntent != null
                && "MESSAGE_NOTIFICATION".equals(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("TYPE"))).count();
    }

    private static void push(TestPeer peer, String id, String text) throws Exception {
        String detail = new JSONObject().put("message_type", "text").put("message", text)
                .put("Deleted_message", "0").put("mobile_number", FRIEND).toString();
        Bundle data = new Bundle();
        data.putString("message_id", id);
        data.putString("user_jid", peer.jid);
        data.putString("chat_type", "chat");
        data.putString("message_time", String.valueOf(System.currentTimeMillis() * 1000));
        data.putString("message_text", SecurityUtils.encryptWithDefaultIv(URLEncoder.encode(detail, "UTF-8").replace("+", "%20"), id));
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage(data));
    }
}
