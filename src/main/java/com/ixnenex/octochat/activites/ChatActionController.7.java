package com.ixnenex.octochat.activites;

import app.editor.StickerPopup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.app.ActivityCompat;

import app.util.CommonUtils;
import app.util.Logger2;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.RewardEngine.RewardHomeView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.discover.games.GamesCard;
import com.ixnenex.octochat.views.discover.games.GamesWebView;
import com.ixnenex.octochat.views.discover.go_services.GoServicesWebView;
import com.ixnenex.octochat.views.discover.go_services.go_insurance.InsuranceDetailView;
import com.ixnenex.octochat.views.ewallet.installation.EWalletInstallationView;
import com.ixnenex.octochat.views.ewallet.installation.LinkPhoneNumberView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.TermsPrivacyView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactUtils;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.StringHelper;

import app.image.RequestHandle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

import analytics.EventTracker;
import broadcast.BroadcastView;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.newgroup.NewGroupView;
import app.json.JsonUtils;
import app.contacts.ContactSyncManager2;
import app.config.ThemeHelper;

import app.listener.LifecycleListener;
import app.listener.EWalletPinActionTextListener;

import app.error.DebugLog;

/**
 * Bridges UI actions (chats, contacts, games, insurance, wallet, system settings) to MainActivity.
 * Most methods return early when activity is null, so attach must run before they do anything.
 */
public class ChatActionController {
    public AChat chat;
    public String text;
    ChatProfileView profileView;
    private boolean hasNetwork;
    private RequestHandle requestHandle;
    protected boolean isReadOnly;
    protected boolean forceReload;
    private boolean paused;
    private StickerPopup dialog;

    public Date date;
    private boolean isBusy;
    protected boolean busy = false;

    PopupFactory.PopupBuilder popup;
    private BottomSheetDialog bottomSheet;

    private Handler handler;
    private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
    private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();

    String pendingText;
    MainActivity activity;

    /**
     * Creates a JSONObject from contact data by looking up the phone number
     * in the device's contacts using Android's ContactsContract API.
     *
     * @param phoneNumber The phone number to look up in contacts
     * @return JSONObject with keys: name, id and type (if found); only the formatted number as name
     * if contacts permission is missing; null if not found or error
     */
    public JSONObject lookupContactByPhone(String phoneNumber) {
        // Any missing input or context returns null, which callers must treat the same as "no
        // contact found".
        Context context = ContextHost.INSTANCE.getContext();
        if (context == null || phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        // Without contacts permission the provider is never queried. The result then still holds a
        // "name" key with the formatted number, so callers can always display something.
        if (!PermissionsManager.getInstance().hasContactsPermission()){
            // Do not access the contacts if permissions is not granted
            JSONObject contactJson = new JSONObject();
            String name = CommonUtils.formatPhoneNumber(phoneNumber);
            JsonUtils.putString(contactJson, "name", name);
            return contactJson;
        }

        // The lookup prefixes "+" to the number, so phoneNumber is expected without a leading
        // plus. getContactName below passes the number as given, so the two methods can match
        // different contacts for the same input.
        ContentResolver contentResolver = context.getContentResolver();
        // Build the URI to query contacts by phone number using PhoneLookup API
        Uri uri = Uri.withAppendedPath(
                  ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                  Uri.encode( "+"+ phoneNumber)
        );

        // Determine which columns to fetch based on API level
        // Note: CONTACT_ID was introduced in API 24 (Android Nougat)
        // For API 23, we only get display name and phone number type
        String[] projection;
        // The projection must stay in step with the idIndex check below. If CONTACT_ID is not
        // requested, getColumnIndex returns -1 and the id is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24+ (Android Nougat): Use the new CONTACT_ID field
            projection = new String[]{
                    ContactsContract.PhoneLookup.CONTACT_ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE
            };
        } else {
            // API 23 and below: Basic fields only
            projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE
            };
        }

        Cursor cursor = contentResolver.query(
                uri,
                projection,
                null,
                null,
                ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC"
        );

        // Stays null when the cursor is null or has no rows, so "not found" returns null rather
        // than an empty object.
        JSONObject contactJson = null;

        // Only the first row is read. With several matches it is the one whose display name sorts
        // first.
        if (cursor != null && cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            int idIndex = -1;
            int typeIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE);

            contactJson = new JSONObject();

            // Get contact ID if available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Looked up by name, so the constant only has to resolve to the same column string
                // as the one in the projection.
                idIndex = cursor.getColumnIndex(ContactsContract.Contacts.Entity.CONTACT_ID);
            }

            // Add name
            if (nameIndex >= 0) {
                String name = cursor.getString(nameIndex);
                if (name != null && !name.isEmpty()) {
                    JsonUtils.putString(contactJson,"name", name);
                }
            }

            // Add contact ID
            if (idIndex >= 0) {
                String contactId = cursor.getString(idIndex);
                if (contactId != null && !contactId.isEmpty()) {
                    JsonUtils.putString(contactJson,"id", contactId);
                }
            }

            // Add phone type
            if (typeIndex >= 0) {
                String phoneType = cursor.getString(typeIndex);
                if (phoneType != null && !phoneType.isEmpty()) {
                    JsonUtils.putString(contactJson,"type", phoneType);
                }
            }
        }

        // The cursor is closed on every path that reaches here. An exception thrown while reading
        // rows would skip the close.
        if (cursor != null) {
            cursor.close();
        }

        return contactJson;
    }

    /**
     * Once the games permission flag is stored, later calls open the game directly and the card is
     * not shown again.
     */
    public void showGamesDiscover(JSONObject obj, String action){
        if (AppPreferences.instance.getBoolean("GAMES_PERMISSION_IS_TAKEN", false)){
            showGameView(obj);
            return;
        }
        // On API 24+ the card is shown as a bottom sheet; below that it is shown as a popup
        // overlay. Every callback branches on this flag to dismiss the matching container.
        boolean finalValue = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            finalValue = true;
        }
        final boolean b = finalValue;
        GamesCard card = new GamesCard(activity);
        card.setDiscoverAction(action);
        card.setData(obj);
        card.setDelegate(new LifecycleListener() {


            @Override
            public void onComplete() {
                TermsPrivacyView termsPrivacyView = new TermsPrivacyView(activity);
                if(b){
                    // Closing the terms view re-enters this method instead of restoring the sheet.
                    // The sheet was already dismissed, so it is rebuilt.
                    termsPrivacyView.setCloseDelegate(() -> {
                        showGamesDiscover(obj, action);
                    });
                    bottomSheet.dismiss();
                }else {
                    // On the popup path the same popup instance is re-shown when the terms view
                    // closes, so popup must not be replaced in between.
                    PopupOverlay.getInstance().removePopup(popup);
                    termsPrivacyView.setCloseDelegate(()->{
                        PopupOverlay.getInstance().showAttachment(popup);
                    });
                }
                pushView(termsPrivacyView,true);
            }

           private void hidePopupAndShowGame(JSONObject data){
                PopupOverlay.getInstance().removePopup(popup);
               showGameView(data);
            }
            @Override
            public void onStart() {
                // The flag is stored before the game opens, so a crash or back press afterwards
                // still skips the card next time.
                AppPreferences.instance.putBoolean("GAMES_PERMISSION_IS_TAKEN", true);
                if(b){
                    bottomSheet.dismiss();
                    showGameView(obj);
                    return ;
                }
                // The game view is pushed only after the popup's out-animation finishes, so the
                // two do not animate over each other.
                popup.animateOut(()-> hidePopupAndShowGame(obj));
            }

            @Override
            public void onClose() {
              dismissSheet();

            }
        });
        showBottomSheet(card, obj, true);
    }

    /**
     * Anything that is not a Contact is silently ignored. Listeners get BLOCKED_CONTACTS_UPDATED
     * only after the manager is updated.
     */
    public void blockContact(Object contactObj){

        if (contactObj == null)
            return;

        Contact contact = null;

        if (contactObj instanceof  Contact){
            contact = (Contact) contactObj;
        }

        if (contact == null)
            return;

        ChatManager.getInstance().updateBlockedContact(contact);
        NotificationHub.notifyEvent("BLOCKED_CONTACTS_UPDATED");
    }

    public String getContactName(Context context,String phone) {
        // A null context falls back to the attached activity. If neither exists, null is returned.
        final Context ctx = context == null ? activity : context;

        if(phone == null || phone.isEmpty() || ctx == null){
            return null;
        }
        if (!PermissionsManager.getInstance().hasContactsPermission()){
            return null;
        }
        ContentResolver cr = ctx.getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

        Cursor cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            // The loop reads at most one row. It either returns the first name or breaks, so the
            // alphabetically first match wins.
            while (cursor.moveToNext()) {
                int idx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                if(idx < 0 || idx  >= cursor.getColumnCount() ){
                    // Column not found (-1) or out of bounds - skip
                    break;
                }
                String contactName = cursor.getString(idx);
                // Every successful lookup refreshes the cached name for this phone key, including
                // a null name.
                ContactUtils.updateCachedName(phone, contactName);
                // Closed here because the return skips the close after the loop.
                cursor.close(); // close the cursor to avoid memory leak
                return contactName;
            }
            cursor.close(); // close the cursor to avoid memory leak
        }

        return null;
    }

    public void shareLocation(JSONObject location, String token) {
        // Without the store config URL, the config is fetched first and a loader is shown. The
        // loader hides itself after 3 * 1000 = 3000 ms, whether or not the fetch has finished.
        if (StringHelper.isNullOrEmptyString(ApiUrls.storeConfigUrl)) {
            LoaderPopupView.getInstance().showInPopupQueue(new LoaderPopupView.DismissCallback() {
                @Override
                public void onTimeout() {
                    LoaderPopupView.getInstance().hide();
                }
            }, 3 * 1000);

            ServiceManager.getInstance().configManager.getStoreConfiguration(storeConfig -> applyStoreConfig(location, token, storeConfig));
        } else {
            loadEncryptionKeys(encryptionKey -> onLocationResolved(location, token, encryptionKey));
        }
    }

    public void navigateTo(String url) {
        if (activity != null && activity.navigation != null) {
            activity.navigation.setStatusBannerText(url);
        }
    }

    public boolean isNetworkAvailable() {
        Application app = App.instance;
        if (app == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // On API 23+ the INTERNET capability of the active network decides the result. Having
            // any connection is not enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network nw = cm.getActiveNetwork();
                if (nw != null) {
                    try {
                        NetworkCapabilities capabilities = cm.getNetworkCapabilities(nw);
                        // This returns from the method, so the legacy check below runs only before
                        // API 23, when there is no active network, or when the capability query
                        // throws.
                        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    } catch (Exception ex) {
                        Logger2.debug("fg_vns", "network exception!!");
                        DebugLog.logError(ex);
                    }
                }
            }
            // For below Android Marshmallow, or when the capabilities check failed
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a connection that is still being set up, so this
            // fallback is looser than the capability check.
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public void showGameView(JSONObject data){
        GamesWebView webView = new GamesWebView(activity);
        webView.setData(data);
        pushView(webView,true);
    }
    public void handleCall(Call call) {
        // Calls are dropped without notice if the activity or its call manager has not been set.
        if (this.activity == null || this.activity.callManager == null || call == null)
            return;

        // startCallFlow always runs on the main thread, even when the call arrives from a
        // background thread.
        this.runOnMainThread(() -> {
            startCallFlow(call);
        });
    }

    public void requestContactsPermission(boolean firstTime, PopupFactory.PopupListener2 listener) {
        if (PermissionsManager.getInstance().hasContactsPermission()) {
            // already have contacts access.... nothing to do
            if (DatabaseHub.instance.getLastSyncTime("1") == 0L && !ContactSyncManager2.getInstance().isUploadComplete()) {
                if (listener != null) {
                    listener.onConfirm(null);
                }
            }
            return;
        }

        PopupFactory.PopupListener2 listener2;
        // The left button carries the "do not allow" text and the right button carries "ok" or
        // "settings". onCancel and onConfirm follow those button positions.
        String ok = ThemeHelper.getString("do_not_allow").toUpperCase();
        String cancel = ThemeHelper.getString("ok");
        String message = ThemeHelper.getString("allow_gochat_contacts_desc");

        final boolean goNext;
         // When it is not the first request and no rationale should be shown, the system dialog
         // can no longer appear. The confirm button then leads to the app settings screen.
         goNext = firstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_CONTACTS);
        if (!goNext) {
            message = ThemeHelper.getString("allow_settings_gochat_contacts_desc");
            cancel = ThemeHelper.getString("settings").toUpperCase();
        }

        final boolean final_goNext = goNext;
        listener2 = new PopupFactory.PopupListener2() {
            @Override
            public void onCancel(PopupFactory.PopupItem item) {
                if (listener != null) {
                    listener.onCancel(item);
                }
            }

            @Override
            public void onConfirm(PopupFactory.PopupItem item) {
                if (!final_goNext) {
                    // resumeAction records that contacts should be synced when the user comes back
                    // from settings.
                    activity.resumeAction = new JSONObject();
                    JsonUtils.putObject(activity.resumeAction, "shouldSyncContacts", Boolean.TRUE);
                    // User will be asked to go to settings
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }

                // The caller's onConfirm fires only on the direct-request path. On the settings
                // path completion is left to resumeAction.
                if (listener != null && final_goNext) {
                    listener.onConfirm(item);
                }
            }

        };
        // Binds the controller to the main activity before the popup is built with activity.
        prepareWithContext(App.instance.mainActivity);
        String title = ThemeHelper.getString("allow_gochat_contacts_access");
        PopupOverlay.getInstance().showAttachment(PopupFactory.create(activity)
                .setTexts(title, message, ok, cancel.toUpperCase())
                .setLeftButtonStyle(1, 14, ThemeHelper.getColor("secondary_button"))
                .setRightButtonStyle(1, 14, ThemeHelper.getColor("secondary_button"))
                .setContentPadding(CommonUtils.dpToPx(40))
                .setListener(listener2)
                .build());
        // The flag is set whenever the dialog is shown, whatever the user then picks.
        AppPreferences.instance.putBoolean("CONTACT_UPLOAD_MSG_SENT", true);
    }

    public void showInsurance(JSONObject data, boolean withTerms){
        boolean finalValue = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            finalValue = true;
        }
        final boolean b = finalValue;
        InsuranceDetailView insuranceCard = new InsuranceDetailView(activity);
        insuranceCard.setDelegate(new LifecycleListener() {
            @Override
            public void onStart() {
                // Going ahead starts the insurance flow and then reuses onClose to dismiss the
                // card.
                startInsuranceFlow(data);
                onClose();
            }

            @Override
            public void onComplete() {
                TermsPrivacyView termsPrivacyView = new TermsPrivacyView(activity);
                if(b){
                    termsPrivacyView.setCloseDelegate(() -> {
                        // Reopens the detail card without terms after the terms view closes.
                        showInsurance(data, false);
                    });
                    bottomSheet.dismiss();
                }else {
                    PopupOverlay.getInstance().removePopup(popup);
                    termsPrivacyView.setCloseDelegate(()->{
                        PopupOverlay.getInstance().showAttachment(popup);
                    });
                }
                pushView(termsPrivacyView,true);
            }

            @Override
            public void onClose() {
                dismissSheet();
            }
        });
        showBottomSheet(insuranceCard, data, withTerms);
    }


    public void saveWallpaper(String type, String url){
        AppPreferences.instance.putString("wallpaper_type", type);
        AppPreferences.instance.putString("wallpaper_value", url);
    }

    public void showEwalletInstallation(EWalletPinActionTextListener sourceView) {
        if (activity == null || activity.navigation == null) {
            return;
        }
        if (ServiceManager.getInstance().userManager.hasWalletAccount()) {
            LinkPhoneNumberView view = new com.ixnenex.octochat.views.ewallet.installation.LinkPhoneNumberView(activity);
            view.walletSession = sourceView;
            activity.navigation.pushView(view, true);
        } else {
            EWalletInstallationView view = new EWalletInstallationView(activity);
            view.sourceView = sourceView;
            activity.navigation.pushView(view, true);
        }
    }

    public void attach(MainActivity activity) {
        this.activity = activity;
        PermissionsManager.getInstance().setActivity(activity);
        CallLogManager2.getInstance().setActivity(activity);
        hasNetwork = isNetworkAvailable();
    }
    
    public void pickContact() {
        if(this.activity != null ){
            Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
            // Request code 1 identifies this result in the activity's result handling.
            ChatActionController.getInstance().startActivityForResult(intent, 1);
        }
    }
    
    public void startNewBroadcast() {

        if (this.activity == null)
            return;

        BroadcastView broadcastView = new BroadcastView(activity);

        broadcastView.selectionListener = contacts -> addContactsToChat(broadcastView, contacts);

        activity.navigation.pushView(broadcastView, true);

        App.instance.logMissedCallEvent("Start_New_Broadcast");

    }

    public boolean isCurrentChat(String chatId) {
        if (chatId == null || chatId.isEmpty())
            return false;

        ChatView chatView = ChatContactManager.getInstance().currentChatView;
        if (chatView != null) {
            ChatModel chatModel = chatView.getChatModel();

            if (chatModel == null)
                return false;

            if (chatModel.getId() != null && chatId.equals(chatModel.getId()))
                return true;
        }

        return false;
    }

    public void showGoServicesView(JSONObject data, String title) {
        GoServicesWebView webView = new GoServicesWebView(activity);
        webView.setData(data);
        if (title != null) {
            webView.title = title;
        }
        pushView(webView, true);
    }

    public void startNewGroup() {
        if (this.activity == null)
            return;

        NewGroupView newGroupView = new NewGroupView(activity);

        newGroupView.selectionListener = new ContactsView.ContactsSelectionListener() {
            @Override
            public void onContactsSelected(final List<Contact> contacts) {

                // An empty or null selection leaves the group view unchanged.
                if (contacts == null || contacts.size() <= 0)
                    return;

                int count = contacts.size();

                List<Contact> contactList = new ArrayList<>();
                List<Contact> contactList2 = new ArrayList<>();

                Contact user = ChatContactManager.getInstance().getSelfContact();

                // The self contact comes first in both lists. Only contactList2 receives the
                // selected contacts, and null entries are skipped.
                contactList.add(user);
                contactList2.add(user);

                for (int i = 0; i < count; i++) {
                    Contact contact = contacts.get(i);
                    if (contact != null)
                         contactList2.add(contact);
                }

                newGroupView.setupGroup(contactList2, contactList);
            }
        };

        activity.navigation.pushView(newGroupView, true);
        App.instance.logMissedCallEvent("Start_New_Group");
    }

    public boolean isCurrentProfile(String contactIdOrNumber) {
        if (contactIdOrNumber == null || contactIdOrNumber.isEmpty())
            return false;

        if (activity == null || activity.navigation == null)
            return false;

        BaseView currentView = activity.navigation.getCurrentView();

        if (currentView instanceof ChatProfileView) {
            ChatProfileView chatProfileView = (ChatProfileView) currentView;
            ChatModel chatModel = chatProfileView.getChatModel();

            // chatModel is not null-checked here, unlike in isCurrentChat.
            if (contactIdOrNumber.equals(chatModel.getId()))
                return true;
        }

        return false;
    }

    public void openStoreListing(String packageName) {
        if (activity == null || packageName == null || packageName.isEmpty())
            return;

        try {

            Uri uri = Uri.parse("market://details?id=" + packageName);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            activity.startActivity(intent);

        } catch (ActivityNotFoundException ignored) {
            Uri uri;
            if (ApiUrls.isHuaweiBuild){
                uri = Uri.parse("https://appgallery.cloud.huawei.com/appDetail?pkgName=" + packageName);
            }else{
                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            activity.startActivity(intent);
        }
    }

    public ImageEditView createChatView(Context c, ChatModel chatModel) {

        List<ChatModel> chats = new ArrayList<>();

        chats.add(chatModel);

        // The group flag is used only when the model wraps a chat. Otherwise tagging setup is
        // skipped.
        if (chatModel != null && chatModel.mChat != null) {
            return createTaggingChatView(c, chats, chatModel.isGroup());
        } else {
            return createTaggingChatView(c, chats, false);
        }
    }

    public Boolean isRewardViewShown() {
        if (activity != null && activity.navigation != null) {
            return activity.navigation.getCurrentView() instanceof RewardHomeView;
        }
        return false;
    }

    protected void showProfile(ChatModel model, JSONObject data) {
        if (model == null || data == null)
            return;

        // profileView must already be assigned before this is called.
        this.profileView.setData(data);
        this.activity.hideKeyboard();
        this.activity.navigation.pushView(this.profileView, true);

        String contact_phone = "N/A";
        String contact_id = model.getId();

        if (model.getChatType() == ChatModel.ChatType.PERSON) {
            contact_phone = model.getContact().getPhoneNumber();
            contact_id = model.getId();
        } else {
            // For non-person chats, anything from the first "@" onward is removed. For example
            // "123@g" is tracked as "123". The phone stays "N/A".
            int atIndex = contact_id == null ? -1 : contact_id.contains("@") ? contact_id.indexOf("@") : -1;
            if (atIndex >= 0) {
                contact_id = contact_id.substring(0, atIndex);
            }
        }

        EventTracker.getInstance().trackEventWithChatType("VIEW_PROFILE_INFO", contact_phone, new String[] { contact_id }, model.getChatRealType());
    }

    public void resetWallpaper2() {
        // The default wallpaper is stored as the drawable resource id in string form, not as a
        // URL.
        String url = String.valueOf(ThemeHelper.getDrawableId("background_chat"));
        this.saveWallpaper("default", url);
        JSONObject data = new JSONObject();
        JsonUtils.putString(data,"type", "default");
        JsonUtils.putString(data,"value", url);
        App.instance.logMissedCallEvent("Change_Wallpaper");
        NotificationHub.dispatch("UPDATE_WALLPAPER", data);
        EventTracker.getInstance().trackEvent("SET_WALLPAPER_DEFAULT");
    }

    public ImageEditView createChatViewForList(Context c, List<ChatModel> chats) {

        // Only a single-chat list can enable group tagging. Multi-chat and empty lists never do.
        if (chats != null && chats.size() == 1) {
            return createTaggingChatView(c, chats, chats.get(0).isGroup());
        } else {
            return createTaggingChatView(c, chats, false);
        }
    }
    
    public void sendEmail(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(email));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    public void setActivityFlag(boolean flag) {
        if(activity != null){
            activity.activityFlag = flag;
        }
    }

    public ImageEditView createTaggingChatView(Context c, final List<ChatModel> chats, boolean isGroup) {
        ImageEditView image = new ImageEditView(c);

        image.chatModels = chats;

        if (isGroup) {
            // Group members load asynchronously, so tagging becomes available only after the
            // callback runs.
            ChatManager.getInstance().loadGroupMembers(chats.get(0).getId(), image::setupTaggingLayout);
        }

        return image;
    }

    public boolean isHomeActive() {
        return activity != null && activity.navigation != null && activity.navigation.homeActive;
    }

    public void showMapLocation(double lon, double lat) {
        if (this.activity == null)
            return;

        this.activity.showMapLocation(lon, lat);
    }

    public void saveMessageMedia(Message message){

        if(message == null)
            return;

        if(MediaFileUtils.isMediaType(message.getMsgType())){
            MediaFileUtils.deleteLocalMedia(message);
        }

    }

    public boolean isPackageInstalled(String packageName){
        Activity activity = this.activity;
        if(activity == null){
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        try {
            // Flag 0 requests only basic package info. A missing package is reported by the
            // exception, not by a null result.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void openChannelSettings(String channel) {
        if(activity == null){
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            // This extra is overwritten by the next line, so only the channel string is sent.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
        } else {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
        }
        activity.startActivity(intent);
    }

}
