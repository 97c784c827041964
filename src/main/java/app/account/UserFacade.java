/*
 * Provides static account operations built on the shared Core instance, AppPreferences and the
 * DatabaseHub repositories. getChatContacts joins "chat" rosters with their vcards into Contact
 * objects, and syncProfile sends a profile either into the contact repository or into the user's
 * own preferences, depending on how its JID compares with the logged-in JID. deleteAccount chains
 * asynchronous steps: it deletes all rosters, then calls logout, then runs finishLogout.
 * finishLogout sends a disconnect message, disconnects XMPP on a new thread, wipes the database
 * and preferences, and only then reports success to the caller.
 */
package app.account;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Roster;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

import app.call2.GroupManager;
import app.call2.MediaTransfer;

import app.callback.CompletionCallback;

import network.HttpRequest;

import okhttp3.FormBody;

import org.jivesoftware.smack.AbstractXMPPConnection;

import app.contacts3.ContactRepository;
import app.contacts3.DatabaseHub;

import app.service.message.ResultCodes;

import app.error.DebugLog;

import app.chat.send.ChatController;

import app.account2.AccountManager;

/**
 * Facade for user account and profile operations.
 */
public class UserFacade {

    /**
     * Log tag used by deleteAccount's debug output.
     */
    private static final String TAG = "FacadeUser";

    /**
     * Deletes local data: database and preferences.
     */
    public static void deleteLocalData() {
        // Pending group work is cancelled before the storage it may rely on is wiped.
        GroupManager.getInstance().cancelAll();

        // Delete DB and shared preferences
        Core core = Core.INSTANCE;
        core.getDBPath();

        // Preferences are cleared before the database is deleted.
        AppPreferences.instance.clearAll();
        core.deleteDB();

    }

    /**
     * Returns the list of chat contacts from the local database.
     */
    public static List<Contact> getChatContacts() {
        // The method never returns null; with no chat rosters the caller gets this empty list.
        List<Contact> contacts = new ArrayList<>();

        List<Roster> rosterList = DatabaseHub.contactRepository.getLiveRostersByType("chat");
        if (rosterList == null) {
            return contacts;
        }
        for (Roster roster : rosterList) {
            Vcard vcard= DatabaseHub.vcardRepository.findVcardByJid(roster.getJid());
            // The vcard is attached to the roster object as a side effect, even when it is null.
            roster.setVcard(vcard);

            // Convert to Contact model
            Vcard profile = vcard;
            // Rosters without a vcard are skipped, so the result can be shorter than the roster
            // list.
            if (profile != null) {
                Contact contact = new Contact();
                contact.setId(vcard.getJid());
                contact.setName(vcard.getNickName());
                UserInfo userInfo = profile.getUserInfo();
                if (userInfo != null) {
                    contact.setPhoneNumber(userInfo.getMobileNo());
                    contact.setPresentationSentence(userInfo.getStatus());
                }
                contact.setIsVip(vcard.isVip());
                String pictureUrl = vcard.getImage();
                contact.setPictureUrl(MediaTransfer.buildUrl(pictureUrl));
                // Any non-zero block flag counts as blocked, so 2 behaves the same as 1.
                contact.setIsBlocked(roster.getIsBlock() != 0);
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Builds a form body from the given email and the JWT held by Core, and configures an
     * HttpRequest with the caller's callback, that body and the server API base plus
     * "user/logout"; deleteAccount passes a callback that finishes the logout with the result
     * string.
     */
    public static void logout(String email, HttpRequest.Callback callback) {
        Core core = Core.INSTANCE;
        String token = core.getJWToken();
        FormBody body = new FormBody.Builder()
                .add("email", email)
                .add("token", token)
                .build();

        // HTTP to server
        HttpRequest httpRequest = new HttpRequest(ContextHost.INSTANCE.getContext(), false);
        httpRequest.setCallback(callback);
        httpRequest.setBody(body);
        httpRequest.setUrl(ApiUrls.getServerApiUrl() + "user/logout");
    }

    /**
     * Updates the local contact repository, or the own preferences, with data from a profile.
     *
     * @param profile the profile data
     */
    public static void syncProfile(Profile profile, boolean showNotification) {
        Core core = Core.INSTANCE;
        String myJid = core.getJID();

        // There are three outcomes: a null own JID changes nothing, a different JID updates a
        // contact, and an equal JID updates the own preferences.
        if (myJid != null && !myJid.equals(profile.getJid())) {
            // It's a contact, update the contact repository
            Logger.verbose("Updating unknown contact", "updating vcard");

            // Extract profile data
            Roster roster = ParticipantHelper.getRosterByJid(StringHelper.trimOrEmpty(profile.getJid()));

            String jid = StringHelper.trimOrEmpty(profile.getJid());
            // The JID without its domain serves as the user id for the phone-name lookup and
            // import below.
            String userId = MessageHelper.stripDomain(jid);
            String image = StringHelper.trimOrEmpty(profile.getImage());
            String mobile = StringHelper.trimOrEmpty(profile.getMobileNumber());
            int level = profile.getLevel();
            String status = StringHelper.trimOrEmpty(profile.getStatus());
            String email = StringHelper.trimOrEmpty(profile.getEmail());
            String nickName = profile.getNickName();

            com.ixnenex.library.models.Contact contact = new com.ixnenex.library.models.Contact();
            contact.setJid(jid);
            contact.setImage(image);
            contact.setMobileNumber(mobile);
            contact.setLevel(level);
            contact.setStatus(status);
            contact.setEmail(email);
            contact.setNickName(nickName);
            contact.setServerUserName(nickName);
            // Every contact starts as "unknown_contact" and becomes "live_contact" only when its
            // existing roster is a "local_contact".
            contact.setIsActiveType("unknown_contact");

            if (roster != null && "local_contact".equals(roster.getIsActiveType()) ) {
                // This becomes a live contact
                Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(jid);
                UserInfo userInfo = null;
                // A failure to read the user info is logged and treated as missing, so a fresh
                // UserInfo replaces it.
                try {
                    userInfo = vcard.getUserInfo();
                }catch (Exception e){
                    DebugLog.logError(e);
                }
                if( userInfo==null)
                    userInfo = new UserInfo();
                contact.setIsActiveType("live_contact");

                contact.setNickName(nickName);
                contact.setPhoneName(vcard.getPhoneName());
                contact.setMobileNumber(mobile);
                contact.setLevel(level);

                userInfo.setMobileNo(mobile);

            }
            // Any JID that contains "mix" anywhere is saved as a "groupchat" contact. All other
            // JIDs are saved as "chat", and the number is also imported when no local phone name
            // exists for the user id.
            if(jid!=null && jid.contains("mix")){
                DatabaseHub.contactRepository.saveContact(contact, "groupchat");
            }else {
                DatabaseHub.contactRepository.saveContact(contact, "chat");
                ContactRepository goChatContactRepository= DatabaseHub.goChatContactRepository;
                if(!goChatContactRepository.hasLocalPhoneName(userId)) {
                    goChatContactRepository.importContactFromNumber(userId,mobile);
                }
            }



        } else if (myJid != null && myJid.equals(profile.getJid())) {
            // It's my own profile, update local preferences
            AppPreferences prefs = AppPreferences.instance;
            prefs.putString("profile_name", profile.getNickName());
            String image = StringHelper.trimOrEmpty(StringHelper.trimOrEmpty(profile.getImage()));
            prefs.putString("profile_image", image);
            // The stored mobile number comes from the own JID without its domain, not from the
            // profile's mobile field.
            String phonenumber = StringHelper.trimOrEmpty(MessageHelper.stripDomain(profile.getJid()));
            prefs.putString("mobile_number", phonenumber);
            // The status is written only when it is non-empty, so an empty status keeps the stored
            // one. The other keys are always overwritten, even with empty values.
            if (profile.getStatus() != null && !profile.getStatus().isEmpty()) {
                prefs.putString("user_status", StringHelper.trimOrEmpty(profile.getStatus()));
            }
            prefs.putString("email", StringHelper.trimOrEmpty(profile.getEmail()));
        }

    }

    /**
     * Runs roster deletion, logout and local cleanup in that order. Any roster error goes straight
     * to the callback, and local data is kept in that case.
     */
    public static void deleteAccount(String email, CompletionCallback callback) {
        new ChatController().deleteAllRosters(new CompletionCallback() {
            @Override
            public void onSuccess() {
                Logger.debug(TAG, "deleteAccount calling disconnectUser!");
                // Logout is started only after all rosters are deleted, and its result string
                // decides success in finishLogout.
                logout(email, result ->finishLogout(callback,result));
            }

            @Override
            public void onError(int errorCode) {
                // A null callback is allowed, and the error is then dropped.
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }


            private static void disconnect() {
                AbstractXMPPConnection connection = XMPPClient.INSTANCE.mConnection;
                if (connection != null) {
                    connection.disconnect();
                }
            }

            private  static void finishLogout(CompletionCallback callback, String s) {
                // A non-null logout result counts as success. A null result reports
                // ResultCodes.negOne and leaves local data in place.
                if (s != null) {
                    new AccountManager().sendDisconnectMessage();
                    // The XMPP disconnect runs on its own thread, so local data is deleted without
                    // waiting for it to finish.
                    new Thread(()-> disconnect()).start();
                    deleteLocalData();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else if (callback != null) {
                    callback.onError(ResultCodes.negOne);
                }
            }
        });
    }



    /**
     * Delegates to syncProfile with notifications off.
     */
    public static void updateProfile(Profile profile) {
        syncProfile(profile, false);
    }
}
