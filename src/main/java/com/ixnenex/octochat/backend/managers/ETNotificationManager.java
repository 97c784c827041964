package com.ixnenex.octochat.backend.managers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.services.CancelSwitchCallIntentService;
import com.ixnenex.octochat.services.DeclineIntentService;
import com.ixnenex.octochat.services.HangupIntentService;
import com.ixnenex.octochat.services.VoipService;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.PendingIntentFlags;
import com.ixnenex.utils.StringHelper;

import me.leolin.shortcutbadger.ShortcutBadger;
import app.error.DebugLog;
import app.core.DbUtils;
import app.contacts.ContactDisplay;
import app.error.DebugLog;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.bundle.ChatBundleMapper;
import app.mention.MentionParser;
import app.event.TextState;
import app.event.CoreResult;
import app.event.TitledItem;
import app.call.RpcManager;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.sort.MessageSorter;
import app.contacts3.DatabaseHub;
import app.config.ThemeHelper;
import app.util.CommonUtils;
import app.util.Logger2;
import app.util.PrefsStore;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import net.gochat.app.R;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-constant enum used as a process-wide singleton: every caller reaches the same state
 * through INSTANCE, so the fields below are shared by the message path, the call paths and the bus
 * callbacks.
 */
public enum ETNotificationManager {

    INSTANCE;
    /**
     * Fixed id for the video-switch request notification. `showSwitchCallNotification` uses it as
     * the notification id and as the request code of its open and cancel pending intents, so a new
     * switch request replaces the old one and `cancelSwitchNotification` can remove it without any
     * stored state.
     */
    public static final int SWITCH_CALL_NOTIFICATION_ID = 9999999;
    /**
     * Channel ids given to the builders must equal the ids registered in
     * `createNotificationChannels`, because on Android O and later a notification is tied to the
     * channel named in its builder.
     */
    private static String CHANNEL_ID_MESSAGES = "CHANNEL_ID_MESSAGES";
    private static String CHANNEL_ID_MISSED_CALLS = "CHANNEL_ID_MISSED_CALLS";
    private static String GROUP_KEY_MESSAGES = "GROUP_KEY_MESSAGES";
    private static String GROUP_KEY_MISSED_CALLS = "GROUP_KEY_MISSED_CALLS";
    private static String CHANNEL_ID_DISCONNECT = "CHANNEL_ID_DISCONNECT";
    private static int GROUP_ID_MESSAGES = -1;
    private static int GROUP_ID_MISSED_CALLS = -2;
    private static String TAG = ETNotificationManager.class.getName();
    /**
     * Per-category alert settings: tone URIs as strings, vibration option names that are keys of
     * `mVibrationValuesMap`, and popup options. They are filled by `handleNotificationSettings`
     * and the setters. The message tone and vibration are also mirrored into SharedPreferences so
     * `playNotificationReceivedTone` can recover them when the field is still null.
     */
    protected String mMessageVibrateOption;
    protected String mMessageToneUri;
    protected String mMessagePopupOption;
    protected String mCallVibrateOption;
    protected String mCallToneUri;
    protected String mCallPopupOption;
    protected String mGroupVibrateOption;
    protected String mGroupToneUri;
    protected String mGroupPopupOption;
    /**
     * Option name to milliseconds, built in `init` as "off"=0, "default"=500, "short"=250 and
     * "long"=1000. Each looked-up value becomes every segment of a vibration pattern, so the
     * option controls both the pulse length and the gaps between pulses.
     */
    protected HashMap<String, Long> mVibrationValuesMap;
    /**
     * JSON array of {"id": chatId, "messagesCount": n} objects, persisted as a string under
     * "badge_messages". `addMessageNotification` removes a chat's old entry before appending the
     * new one, so each chat appears at most once after that call.
     */
    protected JSONArray mSavedMessages;
    /**
     * JSON array of call id strings, persisted under "badge_calls" and reloaded into `mCallsList`
     * by `init`.
     */
    protected JSONArray mSavedCalls;
    /**
     * Chat id to the number of messages notified since that chat was last cleared. The sum of its
     * values plus the size of `mCallsList` is the launcher badge count returned by
     * `getNotificationsCount`.
     */
    protected HashMap<String, Integer> mReceivedChats;
    /**
     * Call ids that currently count as call notifications. Its size is the call part of the badge
     * count.
     */
    protected List<String> mCallsList;
    /**
     * Static system notification service. `init` sets it, and the call paths fetch it again lazily
     * when it is still null. Message paths use it directly, so they need `init` to have run.
     */
    private static NotificationManager mManager;
    /**
     * Call id to the posted notification id, kept as a decimal string and parsed back with
     * `Integer.parseInt` when cancelling.
     */
    private Map<String, String> mCallsNotificationsMap;
    /**
     * Chat id to the conversation whose messages are merged into one notification for that chat.
     * Entries live until `removeMessageNotification` or `removeAllMessagesNotifications` drops
     * them.
     */
    private Map<String, NotifiedConversation> mConversationsByChatId;
    /**
     * `mPlaySoundEnabled` gates `playMessageReceivedSound`. The two preview flags are also
     * overwritten from AppPreferences each time `getMsgTextualDesc` formats a text message.
     */
    private boolean mPlaySoundEnabled;
    private boolean mSingleChatPreviewEnabled;
    private boolean mGroupChatPreviewEnabled;
    /**
     * Separate players so the tones do not interfere: `mMediaPlayer` plays the incoming call
     * ringtone below Android P, `mMessagesPlayer` plays the in-app message sound, and
     * `mCallerPlayer` loops the ring-back tone heard while placing a call.
     */
    protected MediaPlayer mMediaPlayer;
    protected MediaPlayer mMessagesPlayer;
    protected Vibrator mVibrator;
    protected Context mContext;
    protected MediaPlayer mCallerPlayer;
    private Call mContactsCall;
    private Ringtone mCurrentRingtone;
    public String CHANNEL_ID_DISCOVER = "CHANNEL_ID_DISCOVER";
    private int mSmallIconMessages;
    private int mSmallIconMissedCalls;
    /**
     * Request code for the answer action in `prepareCallNotification`. It is post-incremented on
     * every build so each answer PendingIntent is distinct. `updateOngoingNotification` and
     * `cancelCallNotification` reset it to 1 when the call notification goes away.
     */
    private int mRequestCode = 1;
    /**
     * Id of the current call notification, or -1 when there is none. `prepareCallNotification`
     * reuses it when it is non-negative, `prepareOngoingNotification` keeps it for updates, and
     * `updateOngoingNotification` refuses to run while it is -1.
     */
    public int mCallNotificationId = -1;

    /**
     * Receives the built (notification id, Notification) pair, or null when notifications are
     * disabled, the invitation is missing or posting threw.
     */
    public interface CallNotificationListener {
        void onCallNotificationReady(Pair<Integer, Notification> result);
    }


    /**
     * Callback for `notificationPrerequisite`. It is always posted through
     * `ChatActionController.runOnMainThread`, and its argument is the same bundle with notif* keys
     * added, or null when no bundle was given.
     */
    public interface BundlePreparedListener {
        void onBundlePrepared(Bundle bundle);
    }

    protected static boolean mFinishDownloading;


    /**
     * Builds a summary notification that carries only the small icon and the group key. Posted
     * alongside child notifications with the same key, it lets the system show them as one bundle.
     */
    private Notification buildGroupNotification(Context context, String channelId, String groupKey, int smallIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(smallIcon);
        builder.setGroup(groupKey);
        builder.setGroupSummary(true);
        return builder.build();
    }

    /**
     * Channels exist only on Android O and later, so older versions do nothing here and rely on
     * per-builder sound, vibration and priority instead. Re-creating a channel that already exists
     * only refreshes its name and description, so importance and sound chosen at first creation
     * stay as they were on the device.
     */
    private void createNotificationChannels(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelMessages = new NotificationChannel(CHANNEL_ID_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH);
            channelMessages.setDescription("Messages");
            // The messages channel gets no sound and no vibration. On O and later,
            // `playNotificationReceivedTone` plays the chosen tone and vibration itself, so this
            // channel contributes no alert of its own.
            channelMessages.setSound(null,null);
            channelMessages.setVibrationPattern(null);
            NotificationChannel channelMissedCalls = new NotificationChannel(CHANNEL_ID_MISSED_CALLS, "Missed Calls", NotificationManager.IMPORTANCE_DEFAULT);
            channelMissedCalls.setDescription("Missed Calls");

            NotificationChannel channelDiscover = new NotificationChannel(CHANNEL_ID_DISCOVER, "Discover", NotificationManager.IMPORTANCE_HIGH);
            channelDiscover.setDescription("Discover");
            // This literal must stay identical to the channel id used by
            // `prepareCallNotification`, `prepareOngoingNotification` and
            // `showSwitchCallNotification`, which repeat it instead of sharing a constant.
            String FOREGROUND_SERVICE_CHANNEL_IDv2 = "ForegroundServiceChannelID";
            NotificationChannel channelCallService = new NotificationChannel(FOREGROUND_SERVICE_CHANNEL_IDv2, "Call Notification", NotificationManager.IMPORTANCE_HIGH);
            channelCallService.setDescription("Call Notification");
            // Public lock-screen visibility shows the caller name and answer buttons without
            // unlocking. Sound and vibration are cleared because the ringtone and vibration come
            // from `playCallRingtone`.
            channelCallService.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channelCallService.setVibrationPattern(null);
            channelCallService.setSound(null,null);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channelMessages);
                notificationManager.createNotificationChannel(channelMissedCalls);
                notificationManager.createNotificationChannel(channelDiscover);
                notificationManager.createNotificationChannel(channelCallService);
                // Deleting the superseded call channels runs after the new ones are created and
                // inside its own try, so a failure here is logged and never prevents the current
                // channels from existing.
                try {
                    // Remove the channels used by older versions
                    String FOREGROUND_SERVICE_CHANNEL_ID = "ForegroundServiceChannel";
                    NotificationChannel channelCallServiceV1 = notificationManager.getNotificationChannel(FOREGROUND_SERVICE_CHANNEL_ID);
                    if (channelCallServiceV1 != null) {
                        notificationManager.deleteNotificationChannel(FOREGROUND_SERVICE_CHANNEL_ID);
                    }
                    String FOREGROUND_SERVICE_CHANNEL_IDv3 = "OngoingCallServiceChannel";
                    NotificationChannel channelCallServiceV3 = notificationManager.getNotificationChannel(FOREGROUND_SERVICE_CHANNEL_IDv3);
                    if (channelCallServiceV3 != null) {
                        notificationManager.deleteNotificationChannel(FOREGROUND_SERVICE_CHANNEL_IDv3);
                    }
                }
                catch (Exception ex)
                {
                    DebugLog.logError(ex);
                }
            }
        }
    }

    /**
     * Looks up the notification id stored for a chat by `saveActiveNotification` in the
     * "ACTIVE_NOTIFICATIONS" JSON object. It returns null when nothing is stored or the text does
     * not parse. The id was written with `putInt`, so the returned string is decimal digits that
     * callers pass to `Integer.parseInt`.
     */
    private String getActiveNotificationByChatId(String chatId, boolean delete) {
        JSONObject activeNotificationsObj = JsonUtils.parseJsonObject(AppPreferences.instance.getJsonString("ACTIVE_NOTIFICATIONS"));
        String res = null;
        if (activeNotificationsObj != null && activeNotificationsObj.has(chatId)) {
            res = activeNotificationsObj.optString(chatId);
            if(delete) activeNotificationsObj.remove(chatId);
        }
        return res;
    }

    /**
     * Loads a remote image through Glide and blocks until it arrives, because `submit().get()`
     * waits on the future. It must therefore run off the main thread. A null URL, an interruption
     * or any load failure yields null rather than an exception.
     */
    private static Bitmap getLargeIconFromUrl(Context context, String url) {
        if (url != null) {
            try {

                Bitmap bitmap = Glide.with(context)
                        .asBitmap()
                        .load(ImageLoader.buildGlideUrl(url))
                        .submit()
                        .get();
                return bitmap;

            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
                DebugLog.logError(e);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        return null;
    }

    /**
     * Produces the one-line preview shown for a message. The message type picks the text, most
     * types adding a fixed icon prefix string. In groups a "Sender: " prefix is added, and in
     * Arabic mode a left-to-right mark is applied last. Types not listed fall through with an
     * empty string.
     */
    private String getMsgTextualDesc(Message message, boolean isGroup) {
        boolean isArabic = App.instance.isRtl();
        boolean isDeleted = message.isMarkDeleted();
        String msgBodyDesc = "";
        // A deleted message shows the deleted notice regardless of its type, and it still receives
        // the group sender prefix below.
        if (isDeleted) {
            msgBodyDesc = ThemeHelper.getString("this_message_was_deleted");
        } else if ("text".equals(message.getMsgType())) {

            // Preview settings are read fresh from AppPreferences with a default of true, and they
            // replace the cached fields. When previews are off, the hidden notice is returned at
            // once, so it never gets the sender prefix or the LTR mark. Channel messages in
            // non-group chats ignore the single-chat setting.
            if (isGroup) {
                mGroupChatPreviewEnabled = AppPreferences.instance.getBoolean("GROUP_CHAT_PREVIEW_ENABLED", true);
                if (!mGroupChatPreviewEnabled) {
                    return ThemeHelper.getString("this_message_content_is_hidden");
                }
            } else {
                if (!message.isChannelMessage()) {
                    mSingleChatPreviewEnabled = AppPreferences.instance.getBoolean("SINGLE_CHAT_PREVIEW_ENABLED", true);
                    if (!mSingleChatPreviewEnabled) {
                        return ThemeHelper.getString("this_message_content_is_hidden");
                    }
                }
            }

            // The text comes from the body's "message" field. An event message with no text gets
            // the generic event label instead.
            JSONObject json = MessageBodyHelper.parseBody(message);
            String msgBodyJson = json.optString("message");

            if((msgBodyJson == null || msgBodyJson.isEmpty()) && MessageBodyHelper.isEventMessage(message)){
                msgBodyJson = ThemeHelper.getString("event");
            }

            // Mention tags and server tag names from the body are merged into the text, so the
            // preview shows display names rather than raw tag markup.
            msgBodyDesc = MentionParser.buildMentionText(msgBodyJson, MessageBodyHelper.parseTags(json), MessageBodyHelper.parseServerTagNames(json),null).toString();
        } else if ("audio".equals(message.getMsgType())) {
            // Audio, file, image, video and link previews start with a fixed icon string followed
            // by a space and the label.
            msgBodyDesc = "\ud83c\udfb5" + " " + ThemeHelper.getString("audio");
        } else if ("contact".equals(message.getMsgType())) {
            msgBodyDesc = ThemeHelper.getString("contact");
        } else if ("file".equals(message.getMsgType())) {
            String fileName = MessageBodyHelper.getFileName(message);
            if (fileName == null || fileName.isEmpty()) {
                msgBodyDesc = "\ud83d\udcc4" + " " + ThemeHelper.getString("file");
            } else {
                msgBodyDesc = "\ud83d\udcc4" + " " + fileName;
            }
        } else if ("location".equals(message.getMsgType())) {
            msgBodyDesc = ThemeHelper.getString("location");
        } else if ("sticker".equals(message.getMsgType())) {
            msgBodyDesc = ThemeHelper.getString("sticker");
        } else if ("image".equals(message.getMsgType())) {

            // Image labels are chosen in layers. The picture label is replaced by the gif label
            // and prefix when the URL is a GIF, and a non-empty caption then replaces the label
            // but keeps the prefix. For example, a GIF captioned "hi" becomes the GIF prefix plus
            // " hi".
            msgBodyDesc = ThemeHelper.getString("picture");

            String pictureURL = MessageBodyHelper.getFileUrl(message);
            String pictureIcon = "\ud83d\udcf7";

            if (ImageLoader.isGifAccessible(pictureURL)) {
                msgBodyDesc = ThemeHelper.getString("gif");
                pictureIcon = "\ud83d\udc7e";
            }

            String caption = MessageBodyHelper.getCaption(message);
            if (caption != null && !caption.isEmpty()) {
                msgBodyDesc = caption;
            }

            msgBodyDesc = pictureIcon + " " + msgBodyDesc;

        } else if ("video".equals(message.getMsgType())) {
            // Video shows the caption when present, otherwise the video label, always after the
            // video prefix.
            String caption = MessageBodyHelper.getCaption(message);
            if (caption == null || caption.isEmpty()){
                caption = ThemeHelper.getString("video");
            }

            msgBodyDesc = "\ud83c\udfa5" + " " + caption;

        }else if ("poll_message".equals(message.getMsgType())) {
            msgBodyDesc = ThemeHelper.getString("poll");
        } else if ("payment_message".equals(message.getMsgType()) || "payment_block_sender_message".equals(message.getMsgType())) {
            // Only "payment_message" reads its text. A block-sender payment message leaves
            // `paymentMsg` empty, so its preview stays the empty string.
            String paymentMsg = "";
            if("payment_message".equals(message.getMsgType())){
                paymentMsg =   MessageBodyHelper.getMessageText(message);
            }

            if (paymentMsg!= null && !paymentMsg.isEmpty()) {
                msgBodyDesc = paymentMsg;
            }
        } else if ("event_message".equals(message.getMsgType())) {
            // `JSONObject.optString` returns "" rather than null for a missing key. So a body
            // without "event_type" falls to the default branch and shows the generic event label,
            // the same as "event_message".
            JSONObject eventBody = MessageBodyHelper.getEventMessageBody(message);
            String eventName = eventBody.optString("event_name");
            String eventType = eventBody.optString("event_type");

            // For known event types, the event name replaces $eventName in the localized template.
            // For example, an "event_cancel" for "Picnic" yields the cancelled template with
            // "Picnic" inserted.
            if((eventType == null || eventType.equalsIgnoreCase("event_message"))){
                msgBodyDesc = ThemeHelper.getString("event");
            } else{
                switch (eventType) {
                    case "event_update":
                        msgBodyDesc = ThemeHelper.getString("event_details_updated").replace("$eventName", eventName);
                        break;
                    case "event_cancel":
                        msgBodyDesc = ThemeHelper.getString("event_cancelled_ex").replace("$eventName", eventName);
                        break;
                    case "event_attendance":
                        msgBodyDesc = ThemeHelper.getString("new_attendee").replace("$eventName", eventName);
                        break;
                    case "event_reminder":
                        msgBodyDesc = ThemeHelper.getString("event_reminder").replace("$eventName", eventName);
                        break;
                    default:
                        msgBodyDesc = ThemeHelper.getString("event");
                        break;
                }
            }


        }else if ( ("group_creation".equals(message.getMsgType()) || "group_user_added".equals(message.getMsgType())) ) {
            // Builds "you were added by" with $user1 as the adder and $user2 as the current user.
            // If the sender cannot be resolved, the own contact is used as the adder. If the
            // current user is unknown or either name stays empty, the preview remains empty.
            String added = ThemeHelper.getString("you_were_added_by");
            ChatContactManager manager = ChatContactManager.getInstance();
            Contact currentUser = manager.getOwnContact();
            String number = MessageBodyHelper.getMobileNumber(message);
            Contact createdBy = MessageBodyHelper.resolveSender(message) ;

            if (createdBy == null){
                createdBy =  ChatContactManager.getInstance().getOwnContact();
            }

            // A missing sender number falls back first to the contact's stored mobile number, then
            // to the normalized contact id.
            if ((number == null || number.isEmpty()) && createdBy != null && createdBy.getId() != null) {
                number = createdBy.getMobileNumber();
                if (number == null || number.isEmpty()) {
                    number = CommonUtils.normalizeContact(createdBy.getId());
                }
            }

            String id = null;
            if (createdBy != null) {
                id = createdBy.getId();
            }

            String fullName = createdBy.getName();
            // A name that is empty or equal to the id means no real name is stored, so the
            // directory lookup by number and id is used instead.
            if (StringHelper.isNullOrEmptyString(fullName) || fullName.equals(id)) {
                fullName = manager.getDisplayName(number, id);
            }

            if(currentUser != null) {
                String msisdn = currentUser.getMobileNumber();
                String secondName = currentUser.getId();
                String currentUserFullName = ContactDisplay.getDisplayName(currentUser);

                if (StringHelper.isNullOrEmptyString(currentUserFullName) || currentUserFullName.equals(secondName)) {
                    if (msisdn != null && !msisdn.isEmpty()) {
                        currentUserFullName = ChatContactManager.getInstance().getDisplayName(CommonUtils.normalizeContact(msisdn), secondName);
                    } else {
                        if (secondName != null && !secondName.isEmpty()) {
                            currentUserFullName = ChatContactManager.getInstance().getDisplayName(CommonUtils.normalizeContact(secondName), secondName);
                        }
                    }
                }
                if (currentUserFullName != null && !currentUserFullName.isEmpty() && fullName !=null && !fullName.isEmpty()){
                    // In right-to-left mode each name is wrapped with an LTR mark so that Latin
                    // names and digits keep their order inside the right-to-left template.
                    if (isArabic) {
                        fullName = CommonUtils.addLtrMark(fullName);
                        currentUserFullName = CommonUtils.addLtrMark(currentUserFullName);
                    }

                    msgBodyDesc = added.replace("$user1", fullName).replace("$user2", currentUserFullName);
                }
            }
        }
        else if ( ("new_contact_joined".equals(message.getMsgType()))) {
            // Only bodies with a non-empty "displayname" produce text. Otherwise the preview stays
            // empty.
            JSONObject newContactBody = message.getBodyObject();
            if(newContactBody != null && (!newContactBody.optString("displayname").isEmpty())){
                String newContactMobileNumber = newContactBody.optString("mobile_number");
                String contact = "";
                Contact joinedDeviceNumberContact = ContactManager.INSTANCE.getContactFromId(message.getChatUser());
                if (joinedDeviceNumberContact != null){
                    contact = ContactDisplay.getDisplayName(joinedDeviceNumberContact);
                }
                // Name resolution order for a joined contact: saved contact for the chat user,
                // then the directory name. If that is empty or looks like a phone number, the
                // body's displayname is used, then the raw mobile number.
                if(StringHelper.isNullOrEmptyString(contact)){
                    contact = ChatContactManager.getInstance().getDisplayName(newContactMobileNumber, message.getChatUser());
                }
                if(StringHelper.isNullOrEmptyString(contact) || CommonUtils.isPhoneLike(contact)){
                    contact = newContactBody.optString("displayname");
                    if(StringHelper.isNullOrEmptyString(contact)){
                        contact = newContactMobileNumber;
                    }
                }
                if (isArabic) {
                    contact = CommonUtils.addLtrMark(contact);
                }
                msgBodyDesc = ThemeHelper.getString("contact_joined_gochat_msg").replace("$Contact", contact);
            }


        } else if ("action_link_message".equals(message.getMsgType())) {
            // A link message needs a nested "action_link_message" object. Its description becomes
            // the text, or the generic link label when the description is empty, both after the
            // link prefix. A body without that key leaves the preview empty.
            JSONObject normalizedObject = message.getBodyObject();
            if(normalizedObject != null) {
                if(normalizedObject.has("action_link_message")){
                    JSONObject actionLinkObject = normalizedObject.optJSONObject("action_link_message");
                    if (actionLinkObject != null && !actionLinkObject.optString("action_link_description").isEmpty()){
                        msgBodyDesc = "\ud83d\udd17" + " " + actionLinkObject.optString("action_link_description");
                    }
                    else{
                        msgBodyDesc = ThemeHelper.getString("action_link");
                        msgBodyDesc = "\ud83d\udd17" + " " + msgBodyDesc;
                    }
                }
            }
        }
        // Group previews, except group events, get the sender's name in front. The formatted
        // number is the fallback name. With contacts permission it is replaced by the contact's
        // display name, or the directory name when that is empty. For example, sender Ann and text
        // "hi" give "Ann: hi". Without a sender mobile number no prefix is added.
        if (isGroup && !MessageBodyHelper.isGroupEvent(message)) {
            String senderMobileNumber = MessageBodyHelper.getMobileNumber(message);

            Contact createdBy = MessageBodyHelper.resolveSender(message);
            String senderContactName = "";
            // The sender id falls back to the current username when the sender cannot be resolved
            // or has no id, so the directory lookup always receives an id.
            String id = createdBy != null && !StringHelper.isNullOrEmptyString(createdBy.getId()) ? createdBy.getId() : Core.INSTANCE.getUsername();
            if (senderMobileNumber != null && !senderMobileNumber.isEmpty()) {
                senderContactName = CommonUtils.formatPhoneNumber(senderMobileNumber);
                if (PermissionsManager.getInstance().hasContactsPermission()) {
                    if (createdBy!= null)
                        senderContactName= ContactDisplay.getDisplayName(createdBy);
                    if (StringHelper.isNullOrEmptyString(senderContactName)) {
                        senderContactName = ChatContactManager.getInstance().getDisplayName(senderMobileNumber, id);
                    }
                }
                if (senderContactName != null && !senderContactName.isEmpty()) {
                    msgBodyDesc = senderContactName.concat(": " + msgBodyDesc);
                }
            }
        }

        // The whole line gets an LTR mark in Arabic mode. This check uses
        // `Core.INSTANCE.isArabic()`, while the name marks above use `App.instance.isRtl()`.
        if (Core.INSTANCE.isArabic()) {
            msgBodyDesc = CommonUtils.addLtrMark(msgBodyDesc);
        }
        return msgBodyDesc;
    }

    /**
     * Chooses the notification title, starting from the chat title. One-to-one chats swap in a
     * resolved contact name and may wrap it in a payment template. Group chats become
     * "Sender@GroupTitle".
     */
    private String getNotificationTitle(AChat chat, Message message) {
        String title = chat.getTitle();
        JSONObject msgBody = MessageBodyHelper.parseBody(message);
        String msisdn = msgBody.optString("mobile_number");

        // For a one-to-one chat, the body's mobile number is looked up in the local phone book
        // first, then in the directory.
        if (chat instanceof Chat) {
            if (msisdn != null && !msisdn.isEmpty()) {
                title = DatabaseHub.goChatContactRepository.getLocalPhoneName(msisdn);
                if (StringHelper.isNullOrEmptyString(title)) {
                    title = ChatContactManager.getInstance().getDisplayName(msisdn, chat.getId());
                }
            }
            // When no number-based name was found, the participant is used. Its display name, or
            // the directory name, is taken only when `isSameNumber` reports the raw id and its
            // normalized form as different. Otherwise the title stays empty.
            Contact participant = ((Chat) chat).getContact();
            if ((title == null || title.isEmpty()) && participant != null) {
                String phoneNumber = participant.getId();
                String normalizeContact = CommonUtils.normalizeContact(phoneNumber);
                boolean isSameNumber = com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(phoneNumber, normalizeContact);
                if (!isSameNumber) {
                    title = ContactDisplay.getDisplayName(participant);
                    if (StringHelper.isNullOrEmptyString(title)) {

                        title = ChatContactManager.getInstance().getDisplayName(normalizeContact, phoneNumber);
                    }
                }
            }

            if (Core.INSTANCE.isArabic()) {
                title = CommonUtils.addLtrMark(title);
            }


            // Payment templates are checked in order: block-sender (group events only), then a
            // DECLINED status, then REQUEST_MONEY or SEND_MONEY. Comparisons ignore case, and
            // $user is replaced with the resolved name. For example, "Sam" with REQUEST_MONEY
            // becomes the request template naming Sam.
            JSONObject paymentMsg = msgBody.optJSONObject("payment_message");
            String paymentRequestType = null;
            String paymentStatus = null;

            if(paymentMsg != null) {
                paymentRequestType = paymentMsg.optString("payment_type");
                paymentStatus = paymentMsg.optString("payment_status");
            }
            boolean isGroupMessage = MessageBodyHelper.isGroupEvent(message);
            // This branch needs `isGroupEvent` to be true and the body's message to equal
            // "payment_block_sender_message". Such messages also get through the event filter in
            // `addMessageNotification`.
            if (isGroupMessage && "payment_block_sender_message".equalsIgnoreCase(msgBody.optString("message")))
            {
                if(title != null) title = ThemeHelper.getString("block_sender_message").replace("$user", title);
            }

            else if(paymentStatus != null && paymentStatus.equalsIgnoreCase("DECLINED"))
            {
                if(title != null) title = ThemeHelper.getString("user_declined_payment").replace("$user", title);
            }
            else if(paymentRequestType != null && !paymentRequestType.isEmpty())
            {
                if (paymentRequestType.equalsIgnoreCase("REQUEST_MONEY"))
                {
                    if(title != null) title = ThemeHelper.getString("request_money_from_you").replace("$user", title);
                }
                else if (paymentRequestType.equalsIgnoreCase("SEND_MONEY")){

                    if(title != null) title = ThemeHelper.getString("sent_you_money").replace("$user", title);
                }
            }
        }
        // Group titles are prefixed with the sender as "Sender@Title", for example "Ann@Family".
        // The sender name is resolved the same way as the group prefix in `getMsgTextualDesc`.
        // Without a sender mobile number the plain chat title is kept.
        if (chat instanceof GroupChat) {
            Contact createdBy = MessageBodyHelper.resolveSender(message) ;
            String id = createdBy != null ? createdBy.getId() : Core.INSTANCE.getUsername();
            if (msisdn != null && !msisdn.isEmpty()) {
                String senderContactName = CommonUtils.formatPhoneNumber(msisdn);
                if (PermissionsManager.getInstance().hasContactsPermission()) {
                    if (createdBy!= null)
                        senderContactName= ContactDisplay.getDisplayName(createdBy);
                    if (StringHelper.isNullOrEmptyString(senderContactName)) {
                        senderContactName = ChatContactManager.getInstance().getDisplayName(msisdn, id);
                    }
                }
                if (senderContactName != null && !senderContactName.isEmpty()) {
                    title = senderContactName.concat("@" + title);
                }
            }
        }

        return title;
    }

    /**
     * State kept per chat while its notification is shown. It holds the notification id, the
     * messages merged into it (sorted by time), the builder created with the first message and
     * reused by `notifyBuilder`, and the last icon URL and bitmap so the icon is not downloaded
     * again.
     */
    private class NotifiedConversation {
        public int notificationId;
        public List<Message> messages;
        public NotificationCompat.Builder builder;
        public String iconUrl;
        public Bitmap largeIcon;

        NotifiedConversation(String chatId, NotificationCompat.Builder builder) {
            this.builder = builder;
            // Ids come from `NotificationIdGenerator` under the chat id with the message type. The
            // generator stores them in preferences, so a chat keeps the same notification id
            // across process restarts, and later posts replace rather than add.
            this.notificationId = NotificationIdGenerator.INSTANCE.getIdForKey(chatId, NotificationIdGenerator.TYPE_MESSAGE);
        }

    }

    /**
     * Returns the chat's conversation, creating it on the first message with the given builder.
     * Later calls keep the builder stored at creation and ignore the new one. The list is sorted
     * by message time after every call, so styles always list messages oldest to newest.
     */
    private NotifiedConversation getNotifiedConversation(AChat chat, final Message message, NotificationCompat.Builder builder) {
        Logger2.debug(TAG, "getNotifiedConversation " + chat.getId() + "-" + chat.getTitle());
        NotifiedConversation conversation = mConversationsByChatId.get(chat.getId());

        if (conversation == null) {
            Logger2.debug(TAG, "getNotifiedConversation new NotifiedConversation(" + chat.getId());
            conversation = new NotifiedConversation(chat.getId(), builder);

            conversation.messages = new ArrayList<>();
            mConversationsByChatId.put(chat.getId(), conversation);
        }

        // Duplicates are judged by `Message.equals` through `List.contains`, so delivering the
        // same message again adds no line only if equals matches it.
        if (!conversation.messages.contains(message)) {
            conversation.messages.add(message);
        }

        Logger2.debug(TAG, "Notification, nb messages=" + conversation.messages.size());
        // Sorting happens in place on every call, so a late message with an older timestamp is
        // moved into position rather than appended at the end.
        MessageSorter sorter = new MessageSorter();
        sorter.sortByMsgTime(conversation.messages);
        return conversation;
    }

    /**
     * Inbox style used on Android 5.1 to 7.x, one line per message. In groups the chat title is
     * the expanded title. Deleted channel messages are left out of the lines.
     */
    private NotificationCompat.InboxStyle createMessagingInboxStyle(Context context, AChat chat, List<Message> messages) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        boolean isGroup = (chat instanceof GroupChat);
        int i = 0;
        if (isGroup) {
            inboxStyle.setBigContentTitle(chat.getTitle());
        }
        for (Message message : messages) {
            // The counter is incremented before the deleted-channel skip, so the summary counts
            // every message. For example, 3 messages with one deleted channel message give 2 lines
            // and "You have 3 Notifications.".
            i++;
            if (message!= null && message.isMarkDeleted() && message.isChannelMessage()){
                continue;
            }
            inboxStyle.addLine(getMsgTextualDesc(message, isGroup));
        }
        inboxStyle.setSummaryText("You have " + i + " Notifications.");
        return inboxStyle;
    }

    /**
     * MessagingStyle used above Android 7.1 (N_MR1). One Person made from the title, with the chat
     * icon when present, is the sender of every line, so the title and avatar come from the chat
     * rather than from each sender. Groups also get the conversation title.
     */
    private NotificationCompat.MessagingStyle createMessagingStyle(Context context, AChat chat, NotifiedConversation conversation, String title) {
        Person.Builder userMeBuilder =
                new Person.Builder().setName(title);
        if (conversation.largeIcon != null) {
            userMeBuilder.setIcon(IconCompat.createWithAdaptiveBitmap(conversation.largeIcon));
        }
        List<Message> messages = conversation.messages;
        Person userMe = userMeBuilder.build();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(userMe);
        boolean isGroup = false;
        if (chat instanceof GroupChat) {
            isGroup = true;
            messagingStyle.setConversationTitle(chat.getTitle());
        }

        // The loop runs over a copy because `addMessageNotification` builds this style on an
        // executor thread while new messages may be added to the same list.
        List<Message> msgList = new ArrayList<>(messages);
        for (Message message : msgList) {
            if (message!= null && message.isMarkDeleted() && message.isChannelMessage()){
                continue;
            }
            long timestamp = Long.parseLong(message.getMsgTime())/1000;

            messagingStyle.addMessage(getMsgTextualDesc(message, isGroup), timestamp, userMe);
        }

        return messagingStyle;
    }

    /**
     * Routes a boolean setting to its flag by name. Null or unknown names change nothing.
     */
    private void handleNotificationSound(String notificationOption, boolean value) {
        if (notificationOption == null) {
            return;
        }
        if (notificationOption.equals("CONVERSATION_TONE_ENABLED")) {
            mPlaySoundEnabled = value;
        } else if (notificationOption.equals("SINGLE_CHAT_PREVIEW_ENABLED")) {
            mSingleChatPreviewEnabled = value;
        } else if (notificationOption.equals("GROUP_CHAT_PREVIEW_ENABLED")) {
            mGroupChatPreviewEnabled = value;
        }
    }


    /**
     * Applies one stored setting by name. An empty or null value stores the default and posts it
     * back to the core through the bus, so it is stored from then on. Any other value is applied
     * as given. The vibrate key for groups is spelled "GROUPA_NOTIFICATION_VIBRATE" here and in
     * both loaders, and all three spellings must stay identical.
     */
    private void handleNotificationSettings(String notificationOption, String value) {
        String resCallTone =  getRawUri("incoming_ringtone").toString();
        Uri defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
        String defaultRingTone;

        // The default call tone prefers the system default-ringtone URI, then the device's actual
        // default ringtone, and finally the bundled raw "incoming_ringtone".
        if (defaultRingtoneUri != null)
        {
            defaultRingTone = defaultRingtoneUri.toString();
        }
        else
        {
            defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ContextHost.INSTANCE.getContext(),RingtoneManager.TYPE_RINGTONE);
            if (defaultRingtoneUri != null)
                defaultRingTone = defaultRingtoneUri.toString();
            else
                defaultRingTone = resCallTone;
        }

        String defaultMsgTone =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

        // Defaults are "default" vibration (500 ms in `mVibrationValuesMap`), "no_popup", the
        // system notification sound for message and group tones, and the chosen ringtone for
        // calls.
        if (value == null || value.equals("")) {
            // No stored value: apply the default and report it back
            switch (notificationOption) {
                case "MESSAGE_NOTIFICATION_TONE": {
                    // Message tone and vibration go through the setters so they are also written
                    // to SharedPreferences. The other categories only change their fields.
                    setMessageToneOption(defaultMsgTone);
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, defaultMsgTone));
                    break;
                }
                case "MESSAGE_NOTIFICATION_VIBRATE": {
                    String vibrateDefault = "default";
                    setMessageVibrateOption(vibrateDefault);
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, vibrateDefault));
                    break;
                }
                case "MESSAGE_NOTIFICATION_POPUP": {
                    String popupDefault = "no_popup";
                    mMessagePopupOption = popupDefault;
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, popupDefault));
                    break;
                }
                case "GROUP_NOTIFICATION_TONE": {
                    mGroupToneUri = defaultMsgTone;
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, defaultMsgTone));
                    break;
                }
                case "GROUPA_NOTIFICATION_VIBRATE": {
                    String vibrateDefault = "default";
                    mGroupVibrateOption = vibrateDefault;
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, vibrateDefault));
                    break;
                }
                case "GROUP_NOTIFICATION_POPUP": {
                    String popupDefault = "no_popup";
                    mGroupPopupOption = popupDefault;
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, popupDefault));
                    break;
                }
                case "CALL_NOTIFICATION_TONE": {
                    mCallToneUri = defaultRingTone;
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, defaultRingTone));
                    break;
                }
                case "CALL_NOTIFICATION_VIBRATE": {
                    String vibrateDefault = "default";
                    mCallVibrateOption = vibrateDefault;
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, vibrateDefault));
                    break;
                }
                case "CALL_NOTIFICATION_POPUP": {
                    String popupDefault = "no_popup";
                    mCallPopupOption = popupDefault;
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings(notificationOption, popupDefault));
                    break;
                }
            }
        } else {
            switch (notificationOption) {
                case "MESSAGE_NOTIFICATION_TONE": {
                    setMessageToneOption(value);
                    break;
                }
                case "MESSAGE_NOTIFICATION_VIBRATE": {
                    setMessageVibrateOption(value);
                    break;
                }
                case "MESSAGE_NOTIFICATION_POPUP": {
                    mMessagePopupOption = value;
                    break;
                }
                case "GROUP_NOTIFICATION_TONE": {
                    mGroupToneUri = value;
                    break;
                }
                case "GROUPA_NOTIFICATION_VIBRATE": {
                    mGroupVibrateOption = value;
                    break;
                }
                case "GROUP_NOTIFICATION_POPUP": {
                    mGroupPopupOption = value;
                    break;
                }
                case "CALL_NOTIFICATION_TONE": {
                    mCallToneUri = value;
                    break;
                }
                case "CALL_NOTIFICATION_VIBRATE": {
                    mCallVibrateOption = value;
                    break;
                }
                case "CALL_NOTIFICATION_POPUP": {
                    mCallPopupOption = value;
                    break;
                }
            }
        }
    }

    /**
     * Plays the alert for a newly posted message. It returns at once while a call is in progress.
     * On O and later it plays the tone and vibration directly, because the messages channel has
     * neither. Below O it sets them on the builder, so it must run before the builder is built and
     * posted. Errors are logged and do not block the notification.
     */
    private void playNotificationReceivedTone(AChat chat, NotificationCompat.Builder builder) {
        // Stay silent while a call is in progress
        if (RpcManager.getInstance().callId!=null)return;

        try {
            String vibruateOption = null;
            long vibrateValue = 0;
            String toneValue =  null;

            // One-to-one, bot and null-chat (discover) alerts use the message tone and vibration,
            // falling back to SharedPreferences. Groups use the group settings with no fallback.
            // Channels use the message tone with the "default" 500 ms vibration. Any other chat
            // type gets no tone and a zero vibration value.
            if (chat instanceof Chat || chat instanceof BotChat || chat == null) {
                toneValue = mMessageToneUri;
                if (toneValue == null) {
                    // The preference file name is the literal text "R.string.title_app_name", the
                    // same literal that `setMessageVibrateOption` and `setMessageToneOption` write
                    // to, so both sides must change together.
                    SharedPreferences prefs = Core.INSTANCE.getSharedPreferences("R.string.title_app_name", Context.MODE_PRIVATE);
                    toneValue = prefs.getString("mMessageToneUri", null);
                }
                vibruateOption = mMessageVibrateOption;


                if (vibruateOption != null)
                {
                    if (mVibrationValuesMap != null) {
                        vibrateValue = mVibrationValuesMap.get(vibruateOption);
                    }
                }
                else
                {
                    SharedPreferences prefs = Core.INSTANCE.getSharedPreferences("R.string.title_app_name", Context.MODE_PRIVATE);
                    vibruateOption = prefs.getString("mMessageVibrateOption", null);
                    mMessageVibrateOption = vibruateOption;
                    if (mVibrationValuesMap != null) {
                        vibrateValue = mVibrationValuesMap.get(vibruateOption);
                    }
                }

            } else if (chat instanceof GroupChat) {
                // Group alerts have no stored fallback, so a null group tone means no sound on O
                // and later.
                if (mGroupToneUri != null) {
                    toneValue = mGroupToneUri;
                }
                vibruateOption = mGroupVibrateOption;
                if (vibruateOption != null) {
                    if (mVibrationValuesMap != null) {
                        vibrateValue = mVibrationValuesMap.get(vibruateOption);
                    }
                }
            } else if (chat instanceof ChannelChat) {
                // Channel alerts reuse the message tone with the same SharedPreferences fallback,
                // and they ignore the message vibrate option.
                toneValue = mMessageToneUri;

                if (toneValue == null) {
                    SharedPreferences prefs = Core.INSTANCE.getSharedPreferences("R.string.title_app_name", Context.MODE_PRIVATE);
                    toneValue = prefs.getString("mMessageToneUri", null);
                }

                if (mVibrationValuesMap != null) {
                    vibrateValue = mVibrationValuesMap.get("default");
                }
            }

            // The pattern has five equal segments, read as off, on, off, on, off by both
            // `createWaveform` and the pre-O builder. For example, "short" (250) gives a 250 ms
            // pause, two 250 ms pulses and gaps, played once.
            long[] vibratePattern = new long[0];

            int audioResponseMode = AudioRouter.getInstance().getRingerMode();
            // Only silent ringer mode suppresses both tone and vibration. Normal and vibrate modes
            // leave this flag on.
            boolean vibrateOn = audioResponseMode != AudioManager.RINGER_MODE_SILENT;
            if (vibrateOn) {
                vibratePattern = new long[]{vibrateValue, vibrateValue, vibrateValue, vibrateValue, vibrateValue};

            }

            // On O and later the app plays the alert itself with notification-ringtone audio
            // attributes. A tone value of "none" skips the sound, and a tone that is already
            // playing is not restarted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (toneValue != null) {
                    boolean soundOff = toneValue.equals("none");
                    Uri soundUri = Uri.parse(toneValue);
                    Ringtone riing = RingtoneManager.getRingtone(App.instance, soundUri);
                    boolean isRingTonePlaying = riing.isPlaying();
                    if (!isRingTonePlaying && vibrateOn && !soundOff) {
                        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .build();
                        riing.setAudioAttributes(audioAttributes);
                        riing.play();
                    }
                 }
                // Vibration needs `initVibrator` to have run and a device with a vibrator,
                // otherwise it is skipped silently.
                if (mVibrator != null && mVibrator.hasVibrator()) {
                    if (vibrateOn) {
                        VibrationEffect effect = VibrationEffect.createWaveform(vibratePattern, -1);
                        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                        mVibrator.vibrate(effect, attributes);
                    }
                }
            }
            else
            {
                // Below O the system plays the sound and vibration attached to the builder when
                // the notification is posted.
                if (vibrateOn) {
                    if (toneValue != null ) {
                        Uri soundUri = Uri.parse(toneValue);
                        builder.setSound(soundUri);
                    }

                    builder.setVibrate(vibratePattern);
                }
            }
        }
        catch (Exception ex){
            DebugLog.logError(ex);
        }
    }

    /**
     * Marks a message in the conversation as deleted, matched by mid, and refreshes the chat's
     * notification with the deleted notice as its text. Only the first match is handled before
     * returning. A null message or an unknown mid leaves the notification untouched.
     */
    private void notifyBuilder(int notificationId, AChat chat, Message message, NotifiedConversation conversation, NotificationCompat.Builder builder) {
        String deletedText = ThemeHelper.getString("this_message_was_deleted");
        List<Message> messages = conversation.messages;
        JSONObject body = MessageBodyHelper.parseBody(message);
        // In groups the deleted notice gets the sender prefix, resolved the same way as in
        // `getMsgTextualDesc`, for example "Ann: " plus the deleted text.
        if (chat instanceof GroupChat) {
            String senderMobileNumber = body.optString("mobile_number");
            Contact createdBy = MessageBodyHelper.resolveSender(message);
            String id = createdBy != null && !StringHelper.isNullOrEmptyString(createdBy.getId()) ? createdBy.getId() : Core.INSTANCE.getUsername();
            if (senderMobileNumber != null && !senderMobileNumber.isEmpty()) {
                String senderContactName = CommonUtils.formatPhoneNumber(senderMobileNumber);
                if (PermissionsManager.getInstance().hasContactsPermission()) {
                    if (createdBy != null)
                        senderContactName = ContactDisplay.getDisplayName(createdBy);
                    if (StringHelper.isNullOrEmptyString(senderContactName)) {
                        senderContactName = ChatContactManager.getInstance().getDisplayName(senderMobileNumber, id);
                    }
                }
                if (senderContactName != null && !senderContactName.isEmpty()) {
                    deletedText = senderContactName.concat(": " + deletedText);
                }
            }
        }
        // Channels drop a deleted message entirely, while other chats keep it in the list with its
        // deleted flag so their styles show the notice in its place.
        boolean isChannel = chat instanceof ChannelChat;
        for (int i = 0; i < messages.size(); i++) {
            Message current = messages.get(i);
            // The style is chosen by SDK as in `addMessageNotification`: big text up to 5.1, inbox
            // from 6.0 to 7.0, messaging style above 7.0. Each later `setStyle` replaces the
            // earlier one.
            if (message != null) {
                String mid = current.getMid();
                if (mid != null && mid.equals(message.getMid())) {
                    current.setMarkDeleted(true);
                    if (isNotificationVisible(notificationId)) {
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            builder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(MentionParser.buildMentionText(deletedText, MessageBodyHelper.parseTags(body),
                                    MessageBodyHelper.parseServerTagNames(body), null).toString()));
                        }
                        builder.setContentText(MentionParser.buildMentionText(deletedText, MessageBodyHelper.parseTags(body),
                                MessageBodyHelper.parseServerTagNames(body), null).toString());
                        if (sdk > Build.VERSION_CODES.LOLLIPOP_MR1 && sdk <= Build.VERSION_CODES.N) {
                            builder.setStyle(createMessagingInboxStyle(mContext, chat, messages));
                        }
                        String title = getNotificationTitle(chat, current);
                        if (title != null) {
                            builder.setContentTitle(title);
                        }
                        if (sdk > Build.VERSION_CODES.N) {
                            builder.setStyle(createMessagingStyle(mContext, chat, conversation, title));
                        }
                        // Sound, vibration and priority are turned down so the refreshed
                        // notification replaces the old one quietly. Channels also set
                        // only-alert-once.
                        builder.setSound(Uri.parse(""));
                        builder.setVibrate(new long[0]);
                        builder.setPriority(NotificationCompat.PRIORITY_LOW);
                        builder.setOnlyAlertOnce(isChannel);
                        // Removing the entry is safe inside the loop because every path returns
                        // right after it. When the last channel message goes, the notification is
                        // cancelled instead of posted empty.
                        if (isChannel) {
                            // Channel notifications drop the deleted message entirely
                            messages.remove(i);
                            if (messages.size() == 0) {
                                mManager.cancel(notificationId);
                                return;
                            }
                        }
                        mManager.notify(notificationId, builder.build());
                    }
                    // Channels stop after the visibility branch, so a channel notification that is
                    // no longer showing is not posted again.
                    if (isChannel) {
                        return;
                    }
                    // Non-channel chats always reach this second post, whether or not the visible
                    // branch ran, so the chat's notification ends up posted with the deleted
                    // marker.
                    String title = getNotificationTitle(chat, current);
                    if (title != null) {
                        builder.setContentTitle(title);
                    }
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        builder.setStyle(createMessagingStyle(mContext, chat, conversation, title));
                    }
                    mManager.notify(notificationId, builder.build());
                    return;
                }
            }
        }
    }

    /**
     * Non-silent overload: high priority and the alert tone are applied.
     */
    public void addMessageNotification(final Context context, final AChat chat, final Message message) {

        addMessageNotification(context, chat, message, false);
    }

    /**
     * Builds the incoming-call notification from the notif* keys written by
     * `notificationPrerequisite`, with a full-screen intent and answer and decline actions. It
     * returns the (id, notification) pair without posting it, or null for a null bundle. A silent
     * build uses the message category and minimum priority.
     */
    public Pair<Integer, Notification> prepareCallNotification(final Bundle bundle, boolean isSilent) {
        if (bundle == null) {
            Logger2.debug("fg_call", "prepareCallNotification for a null bundle!");
            return null;
        }
        String oneSignalNotificationID = bundle.getString("oneSignalNotificationId");
        String callID = bundle.getString("notifCallID");
        String socketID = bundle.getString("notifSocketID");
        String callerName = bundle.getString("notifCallerName");

        // The id is reused while a call notification exists. Otherwise it is the absolute hash of
        // the call id, with a zero hash replaced by a random value from 0 to 99. For example, a
        // call id hashing to -12345 gets id 12345.
        int notificationId = mCallNotificationId;
        if (notificationId < 0) {
            int hashCode = callID.hashCode();
            if (hashCode == 0) {
                SecureRandom rand = new SecureRandom();
                hashCode = rand.nextInt(100);
                Logger2.debug("fg_call", "notificationId was 0 reset to=" + hashCode);
            }
            notificationId = Math.abs(hashCode);
            mCallNotificationId = notificationId;
        }

        Logger2.error(TAG, "-->notificationId=" + notificationId);
        bundle.getBoolean("outgoing", false);
        boolean isVideo = bundle.getBoolean("isVideo");
        Logger2.error(TAG, "-->isVideo=" + isVideo);
        String message = ThemeHelper.getString("incoming_voice_call");
        String button1 = ThemeHelper.getString("answer");
        String button2 = ThemeHelper.getString("decline");
        if (isVideo) {
            message = ThemeHelper.getString("incoming_video_call");
        }

        // Tapping the notification or its full-screen intent opens the call screen without
        // answering. It carries the call bundle and uses the notification id as request code.
        Intent intent = new Intent(App.instance, ConferenceCallActivity.class);

        intent.putExtra("isOngoing", false);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("data", bundle);
        intent.putExtra("isFullScreenIntent", true);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        boolean isOneOSnNotificationEmpty = oneSignalNotificationID == null || oneSignalNotificationID.isEmpty();
        if (!isOneOSnNotificationEmpty)
            intent.putExtra("oneSignalNotificationId", oneSignalNotificationID);

        App.instance.applyActiveIconComponent(intent, true);

        PendingIntent pendingIntent = PendingIntent.getActivity(App.instance, notificationId, intent, PendingIntentFlags.getDefaultFlags());
        Intent answerCall = new Intent(App.instance, ConferenceCallActivity.class);
        answerCall.putExtra("isAnswer", true);
        answerCall.putExtra("data", bundle);
        answerCall.putExtra("notificationId", notificationId);

        if (!isOneOSnNotificationEmpty)
            answerCall.putExtra("oneSignalNotificationId", oneSignalNotificationID);

        App.instance.applyActiveIconComponent(answerCall, true);

        answerCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // The answer intent uses the incrementing `mRequestCode` so each rebuilt notification gets
        // its own one-shot PendingIntent.
        PendingIntent pendingAnswer = PendingIntent.getActivity(App.instance, mRequestCode++, answerCall, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // Decline goes to a background service with the call and socket ids, so declining does not
        // open any screen.
        Intent declineCall = new Intent(App.instance, DeclineIntentService.class);
        declineCall.putExtra("callId", callID);
        declineCall.putExtra("socketId", socketID);
        if (!isOneOSnNotificationEmpty) declineCall.putExtra("oneSignalNotificationId", oneSignalNotificationID);
        PendingIntent pendingDecline = PendingIntent.getService(App.instance, notificationId, declineCall, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_ONE_SHOT));


        String channelId ="ForegroundServiceChannelID";
        Logger2.error(TAG, "-->startForeground");
        // `FOREGROUND_SERVICE_IMMEDIATE` shows the notification at once when it backs a foreground
        // service. Ongoing prevents swiping it away while the call rings.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.instance, channelId)
                .setSmallIcon(R.drawable.gochat_notification)
                .setContentTitle(callerName)
                .setContentText(message)
                .setCategory( isSilent? NotificationCompat.CATEGORY_MESSAGE:NotificationCompat.CATEGORY_CALL)
                .setOnlyAlertOnce(false)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setPriority(  isSilent? NotificationCompat.PRIORITY_MIN: NotificationCompat.PRIORITY_MAX)
                .setFullScreenIntent(pendingIntent, true)
                .setSilent(isSilent)
                .setSound(null)
                ;
        // Answer and decline buttons and the content intent are added only on Android 6.0 and
        // later. Older versions get only the full-screen intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            builder.addAction(new NotificationCompat.Action(
                    -1, button1, pendingAnswer))
                    .addAction(new NotificationCompat.Action(
                            -1,
                            button2,
                            pendingDecline))
                            .setContentIntent(pendingIntent);
        }
        Notification notification = builder.build();
        return new Pair<>(notificationId, notification);
    }

    private static class AppKillAndOutGoingCallNotification extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            throw new AbstractMethodError();
        }
    }

    /**
     * Main entry for chat messages. It filters the message, counts it toward the badge, applies
     * mute and mention rules, and builds the notification for the chat's conversation. With a chat
     * picture it downloads the icon on a new thread and posts from there, otherwise it posts at
     * once with a placeholder icon. `isSilent` lowers priority and skips the tone, as used when a
     * deleted message is re-notified.
     */
    public void addMessageNotification(final Context context, final AChat chat, final Message message, boolean isSilent) {

        if (message == null){
            return;
        }
        Logger2.debug("app_vns", "oneSignalNotificationID=" + message.getOneSigNotificationID());

        // Only messages already stored locally are notified, except in channel chats, which are
        // allowed without a stored copy.
        if (!DatabaseHub.messageRepository.hasMessage(message.getMid()) && !(chat instanceof ChannelChat)) {
                return;
        }

        // The body is parsed with Gson once here and reused for the mention check, tag data and
        // event type.
        MessageDetail messageDetail = DbUtils.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
        boolean isCurrentUserGroupEvent = false;
        // This block runs only while the app is in the background. The flag ends true only when
        // the event is a "group_creation", or a "group_user_added" whose added contact is the
        // current user, and when the sender is not the current user.
        if (MessageBodyHelper.isGroupEvent(message) && App.instance.isAppInBackground()){
            Contact contact = MessageBodyHelper.resolveSender(message);

            if ("group_creation".equals(message.getMsgType())){
                isCurrentUserGroupEvent = true;
            }
            else if ("group_user_added".equals(message.getMsgType())){
                ContactMessage contactMessage = messageDetail.getContact();

                if (contactMessage != null && ChatContactManager.getInstance().isCurrentUserId(contactMessage.getId())){
                    isCurrentUserGroupEvent = true;
                }
            }

            if (ChatContactManager.getInstance().isCurrentUser(contact) || !isCurrentUserGroupEvent) {
                isCurrentUserGroupEvent = false;
            }
            else {
                isCurrentUserGroupEvent = true;
            }

            // `ThemeHelper.clearStub` runs for the chat user only when the event concerns the
            // current user and came from someone else.
            if (isCurrentUserGroupEvent && message.getChatUser() != null) {
                ThemeHelper.clearStub(message.getChatUser());
            }
        }

        // Group events stop here unless the current-user check above passed, the type is
        // "group_creation", or it is a payment block-sender message. In the foreground, therefore,
        // only group_creation and payment block events get through.
        boolean isPaymentBlockMessage = MessageBodyHelper.isGroupEvent(message) && "payment_block_sender_message".equalsIgnoreCase(messageDetail.getMessage());
        if (!isCurrentUserGroupEvent && !"group_creation".equals(message.getMsgType()) && MessageBodyHelper.isGroupEvent(message) && !isPaymentBlockMessage){
            Logger2.error(TAG, "Event message received!!!");
            return;
        }

        // Counting happens before the mute check, so messages from muted chats still raise the
        // badge count even though no notification is posted.
        if (mReceivedChats == null) {
            mReceivedChats = new HashMap<>();
        }

        int prevMessagesCount = 0;
        if (mReceivedChats.containsKey(chat.getId())) {
            prevMessagesCount = mReceivedChats.get(chat.getId());
        }

        prevMessagesCount++;

        mReceivedChats.put(chat.getId(), prevMessagesCount);
        Logger2.debug("aha", "addMessageNotification:" + PrefsStore.getString("badge_messages"));

        if (mSavedMessages == null) {

            mSavedMessages = new JSONArray();

        }

        // The chat's previous entry is removed and a fresh one appended with the new count. For
        // example, a chat at 2 becomes {"id": chatId, "messagesCount": 3}, which
        // `saveNotifications` then writes to "badge_messages".
        if (mSavedMessages.length() > 0) {
            int msgsCount = mSavedMessages.length();

            for (int i = 0; i < msgsCount; i++) {
                JSONObject savedMessage = mSavedMessages.optJSONObject(i);
                String msgId = savedMessage.optString("id");
                if (msgId.equals(chat.getId())) {
                    mSavedMessages.remove(i);
                    break;
                }
            }
        }

        JSONObject msgObj = new JSONObject();
        JsonUtils.putString(msgObj, "id", chat.getId());
        JsonUtils.putInt(msgObj, "messagesCount", prevMessagesCount);
        mSavedMessages.put(msgObj);
        saveNotifications();



        // Muted chats, and messages whose group sender id is the current user's, are suppressed
        // unless they mention the current user.
        boolean isAdmin = ChatContactManager.getInstance().isCurrentUserId(message.getGroupChatSender());
        boolean skipMuted = false;
        if (chat.isMute() || isAdmin) {
            // Muted chats still notify when the current user is mentioned
            String jid = MessageHelper.stripDomain( AppPreferences.instance.getJid());
            skipMuted = true;

            // A mention is detected when the text, or a media caption, contains "@" plus the
            // current jid with its domain stripped. For example, a stripped jid "alice" matches
            // "hi @alice".
            if ("text".equals(message.getMsgType())) {
                String msgBody = messageDetail.getMessage();
                if (jid != null && !jid.isEmpty() && msgBody != null && msgBody.contains("@" + jid)) {
                    skipMuted = false;
                }
            } else if ( MessageBodyHelper.isMediaMessage(message)){
                String msgBodyCaption = message.getCaption();
                if (messageDetail.getMedia() != null)
                    msgBodyCaption = messageDetail.getMedia().getCaption();

                if (msgBodyCaption != null && !msgBodyCaption.isEmpty()) {

                    if ( jid != null && !jid.isEmpty() && msgBodyCaption.contains("@" + jid)){
                        skipMuted = false;
                    }
                }

            }
        }

        // Event attendance notices are always suppressed, even in unmuted chats.
        if ("event_message".equals(message.getMsgType()) && messageDetail.getEventMessage() != null){
            String eventType = messageDetail.getEventMessage().getEventType();
            if (eventType != null && eventType.equalsIgnoreCase("event_attendance")) {
                skipMuted = true;
            }
        }

        // Suppressed messages have already been counted and saved above, so the badge still
        // reflects them.
        if (skipMuted) {
            Logger2.debug(TAG, "ignore notification!");
            return;
        }

        Logger2.debug(TAG, "addMessageNotification " + chat.getId() + "-" + chat.getTitle());
        // The builder is created with `mContext`, set by `init`, while the later style and click
        // steps use the caller's context.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID_MESSAGES);
        builder.setSmallIcon(mSmallIconMessages);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        String msgTimeEpoch = message.getMsgTime();
        // The post time is set only when the message time parses as a long, so a malformed time
        // keeps the builder's default.
        if (JsonUtils.isLong(msgTimeEpoch)) {
            long msgTime = Long.parseLong(msgTimeEpoch) / 1000;
            builder.setWhen(msgTime);
        }
        builder.setOnlyAlertOnce(false);
        // Silent posts use low priority. Normal posts use maximum priority so they can appear as
        // heads-up on versions without channels.
        if (isSilent) {
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        builder.setAutoCancel(true);
        boolean isGroup = (chat instanceof GroupChat);

        final String title = getNotificationTitle(chat, message);
        String msgTextualDesc = getMsgTextualDesc(message, isGroup);


        if (title != null)
            builder.setContentTitle(title);

        // The message joins the chat's conversation before any style is built, so styles include
        // it along with earlier unread messages.
        final NotifiedConversation conversation = getNotifiedConversation(chat, message, builder);

        // Inbox style is set first on 6.0 and later. Above 7.0 it is replaced by the messaging
        // style once the icon is ready.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder.setStyle(createMessagingInboxStyle(context, chat, conversation.messages));
        }

        // The collapsed text shows only the newest message. Up to 5.1, the big-text style shows
        // the same text expanded.
        if (msgTextualDesc != null && !msgTextualDesc.isEmpty()) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(MentionParser.buildMentionText(msgTextualDesc, messageDetail.getTagsData(), messageDetail.getTagsNamesData(),null).toString()));
            }

            builder.setContentText(MentionParser.buildMentionText(msgTextualDesc,messageDetail.getTagsData(), messageDetail.getTagsNamesData(),null).toString());
        }
        builder.setSmallIcon(R.drawable.gochat_notification);
        builder.setGroup(GROUP_KEY_MESSAGES);

        // The click intent and the persisted chat-to-id mapping are set before posting, so the
        // mapping exists even if this process dies and `removeMessageNotification` later needs the
        // id.
        setOnClickHandler(context, chat, builder, conversation);
        saveActiveNotification(chat, conversation.notificationId);

        String pictureUrl = chat.getPictureUrl();

        // Bot chats use the bot's picture URL instead of the chat picture.
        if (chat instanceof BotChat) {
            Bot bot = ((BotChat) chat).getBot();
            pictureUrl = MediaBitmapUtils.buildPictureUrl(bot);
        }

        // A literal "null" string is treated the same as a missing URL and takes the placeholder
        // path.
        if (pictureUrl != null && !pictureUrl.isEmpty() && !pictureUrl.equals("null")) {

            Logger2.debug("app_vns", "download="+ pictureUrl);

            String finalUrl = pictureUrl;
            // A new single-thread executor runs each download, so posting, the tone, the chat list
            // refresh and the badge update all happen off the caller's thread. The cached bitmap
            // is reused when the URL is unchanged, so only the first message of a chat, or a new
            // picture, triggers a download.
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    // Reuse the cached icon unless the picture changed
                    if (!finalUrl.equals(conversation.iconUrl) || conversation.largeIcon == null) {
                        conversation.iconUrl = finalUrl;
                        conversation.largeIcon = MediaBitmapUtils.downloadBitmap(conversation.iconUrl);
                    }

                    if (conversation.largeIcon != null) {
                        builder.setLargeIcon(conversation.largeIcon);
                    }


                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        builder.setStyle(createMessagingStyle(context,chat, conversation, title));
                    }
                    // The tone plays only for non-silent posts and when the app's notifications
                    // are enabled, so a blocked app stays quiet too.
                    boolean isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                    if(!isSilent) {
                        if (isEnabled) {
                            playNotificationReceivedTone(chat, builder);
                        }
                    }
                    // Posting under the conversation's stable id replaces the chat's earlier
                    // notification instead of stacking a new one.
                    mManager.notify(conversation.notificationId, builder.build());
                    {
                        // The chat list refresh here is not wrapped in try, unlike the placeholder
                        // path, so an exception would end this background task after the
                        // notification was already posted.
                        ChatManager manager = ChatManager.getInstance();
                            manager.refreshChatsView();
                    }
                    // The badge is the sum from `getNotificationsCount`, which already includes
                    // this message's increment.
                    ShortcutBadger.applyCount(App.instance.getApplicationContext(), getNotificationsCount());
                }
            });
        }
        else
        {
            int placeholderRes;

            // Placeholder icons: channel types "0" and "1" get the app icon, "2" the business
            // placeholder, and any other type the broadcast icon. Other chats use the icon for
            // their `getChatType`.
            if (chat instanceof ChannelChat) {
                String channelType = ((ChannelChat) chat).getChannelType();
                if (channelType != null && (channelType.equals("0") || channelType.equals("1"))) {
                    placeholderRes = ThemeHelper.getThemedIcon("gochat_icon");
                }
                else if (channelType != null && channelType.equals("2")) {
                    placeholderRes = ThemeHelper.getThemedIcon("business_channel_placeholder");
                } else {
                    placeholderRes = ThemeHelper.getThemedIcon("broadcast");
                }
            } else {
                placeholderRes = ThemeHelper.getChatTypeIcon(getChatType(chat));
            }

            // The decoded placeholder is cached as the conversation's icon, so later styles use it
            // as the Person avatar.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), placeholderRes);

            conversation.largeIcon = bitmap;

            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                builder.setStyle(createMessagingStyle(context,chat, conversation, title));
            }
            boolean isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if(!isSilent) {
                if (isEnabled) {
                    playNotificationReceivedTone(chat, builder);
                }
            }

            // Without a picture, everything runs on the caller's thread, so the notification is
            // posted before this method returns.
            mManager.notify(conversation.notificationId, builder.build());
            try
            {
                ChatManager.getInstance().refreshChatsView();
            }
            catch (Exception ex){
                DebugLog.logError(ex);
            }

            ShortcutBadger.applyCount(App.instance.getApplicationContext(), getNotificationsCount());

        }


    }

    public void addOngoingCallNotification(final JSONObject invitation) {
        addOngoingCallNotification(invitation, null, true);
    }

    /**
     * Builds and optionally posts the ongoing-call notification. The invitation is merged into the
     * app's pending call bundle, `notificationPrerequisite` fills the names and ids, and
     * `prepareOngoingNotification` builds the notification, which is stored as the foreground
     * notification, on the call view model, and in `mCallNotificationId`. With `shouldNotify`
     * false the caller must post it. Disabled notifications or a null invitation report null to
     * the listener.
     */
    public void addOngoingCallNotification(final JSONObject invitation, final CallNotificationListener listener, final boolean shouldNotify) {
        boolean isEnabled = NotificationManagerCompat.from(App.instance).areNotificationsEnabled();
        if (!isEnabled) {
            if (listener != null) {
                listener.onCallNotificationReady(null);
            }
            return;
        }


        if (invitation == null) {
            if (listener != null) {
                listener.onCallNotificationReady(null);
            }
            return;
        }
        Logger2.error(TAG, "adding addOngoingCallNotification");
        // A call is outgoing when the "caller" object's own "caller" flag is true or, without that
        // object, when "callerUsername" equals the current username. `isOutgoing` applies the same
        // rule.
        JSONObject callerObj = invitation.optJSONObject("caller");
        boolean isOutgoing = false;
        if (callerObj != null) {
            isOutgoing = callerObj.optBoolean("caller");
        } else {
            String callerUsername = invitation.optString("callerUsername");
            if (!callerUsername.isEmpty()&& callerUsername.equals(Core.INSTANCE.getUsername())) {
                isOutgoing = true;
            }
        }

        Intent intent = new Intent(App.instance, ConferenceCallActivity.class);
        App.instance.applyActiveIconComponent(intent, true);
        // The existing pending call bundle is reused and updated in place, so keys set elsewhere,
        // such as "state" or "duration", stay in it.
        Bundle pendingBundle = App.instance.getPendingCallBundle();
        if (pendingBundle == null) {
            pendingBundle = new Bundle();
        }

        pendingBundle.putString("invitation", invitation.toString());
        pendingBundle.putBoolean("outgoing", isOutgoing);

        pendingBundle.putBoolean("isVideo", invitation.optBoolean("isVideo"));
        pendingBundle.putBoolean("isFreshCall",false);

        intent.putExtra("data", pendingBundle);

        // The callback runs on the main thread, after `notificationPrerequisite` has written
        // notif* keys into the same bundle.
        notificationPrerequisite(pendingBundle, new BundlePreparedListener() {
            @Override
            public void onBundlePrepared(Bundle bundle) {
                if (bundle != null) {

                    // A null pair means the bundle lacks a call id, socket id or caller name. In
                    // that case nothing is posted.
                    Pair<Integer, Notification> callNotification = prepareOngoingNotification(bundle);
                    if (callNotification != null) {
                        try {
                            VoipService.lastForegroundNotification = callNotification;
                            mCallNotificationId = callNotification.first;

                            // Posting is optional because the pair can instead go to a foreground
                            // service start through the listener.
                            if(shouldNotify) {
                                if (mManager == null) {
                                    mManager = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                                }

                                if (mManager != null) {
                                    mManager.notify(callNotification.first, callNotification.second);
                                }
                            }

                            if (App.instance.callViewModel != null) {
                                App.instance.callViewModel.callNotification = callNotification;
                            }

                            if (listener != null) {
                                listener.onCallNotificationReady(callNotification);
                            }
                        } catch (Exception ex) {
                            if (listener != null) {
                                listener.onCallNotificationReady(null);
                            }
                        }
                    }
                }
            }
        });


    }

    /**
     * Builds the ongoing-call notification, or returns null unless the call id, socket id and a
     * non-empty caller name are all present. Text depends on direction, video flag and call state,
     * and "duration" is shown as the subtext. The only action is hang up.
     */
    public Pair<Integer, Notification> prepareOngoingNotification(final Bundle inBundle) {
        if (inBundle == null) {
            return null;
        }
        String callID = inBundle.getString("notifCallID");
        String socketID = inBundle.getString("notifSocketID");
        String callerName = inBundle.getString("notifCallerName");

        // These keys come only from `notificationPrerequisite`, so a bundle that has not passed
        // through it returns null.
        if (callID == null || socketID == null || callerName == null || callerName.isEmpty()) {
            return null;
        }

        // Updates keep the current notification id when one is set
        if (!inBundle.getBoolean("isUpdate") || mCallNotificationId < 0) {
            mCallNotificationId = NotificationIdGenerator.INSTANCE.getIdForKey(callID, NotificationIdGenerator.TYPE_INCOMING, false);
        }
        // Updates keep the same id, so each tick replaces the notification. A fresh call gets an
        // id stored under its call id with the incoming type, and a non-positive id is never
        // allowed.
        int notificationId = mCallNotificationId;
        Logger2.info(TAG, "-->notificationId=" + notificationId);
        boolean isOutgoing = inBundle.getBoolean("outgoing", false);
        boolean isVideo = inBundle.getBoolean("isVideo");
        Logger2.info(TAG, "-->isVideo=" + isVideo);
        JsonUtils.parseJsonObject(inBundle.getString("invitation"));
        int state = inBundle.getInt("state");
        String message;

        // Outgoing calls show "calling", or "ringing" in the RINGING state. Incoming calls show
        // the voice or video label. The ON_GOING state overrides both, for example an outgoing
        // video call in ON_GOING shows the ongoing video label.
        if (isOutgoing) {
            message = ThemeHelper.getString("calling");
            if (state == CallViewModel.State.RINGING.ordinal()) {
                message = ThemeHelper.getString("ringing");
            }
        } else {
            message = ThemeHelper.getString("incoming_voice_call");
            if (isVideo) {
                message = ThemeHelper.getString("incoming_video_call");
            }
        }

        if (state == CallViewModel.State.ON_GOING.ordinal()) {
            message = ThemeHelper.getString("ongoing_voice_call");
            if (isVideo) {
                message = ThemeHelper.getString("ongoing_video_call");
            }
        }


        // The "duration" value set by `updateOngoingNotification` is shown as the subtext, for
        // example an elapsed-time string.
        String button1 = inBundle.getString("duration");
        String button2 = ThemeHelper.getString("hangup");

        Intent intent;
        Class<?> targetActivity = ConferenceCallActivity.class;

        // The content intent reopens the activity class currently showing the call, falling back
        // to the conference call screen.
        if (App.instance != null && App.instance.currentCallActivity != null) {

            targetActivity = App.instance.currentCallActivity.getClass();
        }
        intent = new Intent(App.instance, targetActivity);

        App.instance.applyActiveIconComponent(intent, true);
        intent.putExtra("isOngoing", true);
        intent.putExtra("data", inBundle);
        intent.putExtra("notificationId", notificationId);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The open intent uses request code 0 and the default flags, so repeated updates reuse one
        // PendingIntent slot.
        PendingIntent pOpenApp = PendingIntent.getActivity(App.instance, 0, intent, PendingIntentFlags.getDefaultFlags());

        // The hang-up action goes to a background service carrying the call and socket ids.
        Intent intentAnswer = new Intent(App.instance, HangupIntentService.class);
        intentAnswer.putExtra("callId", callID);
        intentAnswer.putExtra("socketId", socketID);
        PendingIntent pendingAnswer = PendingIntent.getService(App.instance, 0, intentAnswer, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_ONE_SHOT));


        String channelId;


        channelId = "ForegroundServiceChannelID";
        Logger2.info(TAG, "-->startForeground");
        int iconId = isVideo ? ThemeHelper.getThemedIcon("video_call") : ThemeHelper.getThemedIcon("voice_call");
        // Silent, only-alert-once and ongoing let frequent duration updates replace the
        // notification without sound or vibration and keep it from being swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.instance, channelId)
                .setSmallIcon(iconId)
                .setContentTitle(callerName)
                .setSubText(button1)
                .setContentText(message)
                .setVibrate(new long[]{0L})
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pOpenApp)
                .setColor(ThemeHelper.getColorId("gochat_blue"))
        ;
        // The hang-up button is added only on Android 6.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(new NotificationCompat.Action(
                    -1, button2, pendingAnswer));
        }
        Notification notification = builder.build();
        if (notification != null) {

            return new Pair<>(notificationId, notification);
        } else {
            return null;
        }
    }

    /**
     * Completes a call bundle before a notification is built. It writes "notifCallID",
     * "notifSocketID" and "notifCallerName" from the invitation JSON, then always calls the
     * listener through the main-thread runner with the same bundle. With a null bundle the
     * listener gets null. A call id can also come from the bundle's "callId" key, and when none
     * exists the bundle is passed on unchanged.
     */
    public void notificationPrerequisite(final Bundle bundle, final BundlePreparedListener listener) {
        if (bundle != null) {
            String invitationJson = bundle.getString("invitation");
            JSONObject invitation = JsonUtils.parseJsonObject(invitationJson);

            String callerName = "";
            JSONArray listOfMissingNumbers = new JSONArray();

            String username = Core.INSTANCE.getUsername();
            String socketID = null;
            String callID = null;
            if (invitation != null) {

                // The socket id starts as the caller object's username, but only when that object
                // marks its own side as the caller.
                JSONObject callerObj = invitation.optJSONObject("caller");
                if (callerObj != null && callerObj.optBoolean("caller")) {
                    socketID = callerObj.optString("username");
                }
                Logger2.info(TAG, "-->invitation=" + invitationJson);
                // Missing string keys yield "" from `optString`, so these values are never null
                // while the invitation exists.
                String callerMobileNumber = invitation.optString("mobileNumber");
                callID = invitation.optString("callId");
                JSONArray participants = invitation.optJSONArray("participants");
                // Failures while walking participants are logged, and the names and socket id
                // gathered so far are still used.
                if (participants != null && participants.length() > 0) {
                    try {
                        for (int i = 0; i < participants.length(); i++) {

                            JSONObject participant = participants.optJSONObject(i);
                            if (participant != null) {
                                String recipientMobileNumber = participant.optString("mobileNumber");
                                String recipientUsername = participant.optString("username");
                                // A participant without a mobile number uses its normalized
                                // username as the number.
                                if (recipientMobileNumber.isEmpty()) {
                                    recipientMobileNumber = CommonUtils.normalizeContact(recipientUsername);
                                }

                                // When `isSameNumber` reports the username and the number as the
                                // same, the username is collected in `listOfMissingNumbers`, which
                                // is only logged. Otherwise the number-to-username pair is given
                                // to `Core.updateMSIDN`.
                                if (!(recipientUsername.equalsIgnoreCase("null")) && com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(recipientUsername, recipientMobileNumber)) {
                                    listOfMissingNumbers.put(recipientUsername);
                                } else {

                                        Core.INSTANCE.updateMSIDN(recipientMobileNumber,recipientUsername);

                                }


                                String recipientName;


                                    // Names come from the local phone book first, then the
                                    // directory.
                                    recipientName = DatabaseHub.goChatContactRepository.getLocalPhoneName(recipientMobileNumber);
                                    if (StringHelper.isNullOrEmptyString(recipientName)) {
                                        recipientName = ChatContactManager.getInstance().getDisplayName(recipientMobileNumber, recipientUsername);
                                    }
                                // The caller and the current user are excluded from the list, and
                                // the rest are joined with ", ". For example, participants Bob and
                                // Cara plus a caller resolved as Ann give "Ann, Bob, Cara" once
                                // the caller is prepended below.
                                if (recipientName != null && !recipientName.isEmpty() && !(callerMobileNumber.equalsIgnoreCase(recipientMobileNumber)) && !(recipientUsername.equalsIgnoreCase(username))) {
                                    if (callerName.isEmpty()) {
                                        callerName = callerName.concat(recipientName);
                                    } else {
                                        callerName = callerName.concat(", " + recipientName);
                                    }
                                }

                                // The first participant's socket id fills in only when no socket
                                // id has been found yet.
                                if (StringHelper.isNullOrEmptyString(socketID)) {
                                    if (!participant.optString("socketId").isEmpty()) {
                                        socketID = participant.optString("socketId");
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger2.debug("call_ex", "notificationPrerequisite exception!");
                        DebugLog.logError(ex);
                    }
                }



                // The caller name goes first in the list. The formatted number is kept only if the
                // lookup throws, because a successful lookup replaces it even with an empty
                // result.
                if (!callerMobileNumber.isEmpty() ) {

                    String name = CommonUtils.formatPhoneNumber(callerMobileNumber);
                   try {

                       name = DatabaseHub.goChatContactRepository.getLocalPhoneName(callerMobileNumber);
                       if (StringHelper.isNullOrEmptyString(name)) {
                          name = ChatContactManager.getInstance().getDisplayName(callerMobileNumber, null);
                       }
                   }
                    catch (Exception ex){
                       DebugLog.logError(ex);
                   }
                    if (name != null && !name.isEmpty()) {
                        if (!callerName.isEmpty()) {
                            callerName = name.concat(", " + callerName);
                        } else {
                            callerName = name;
                        }
                    }

                }



                // A non-empty "callerSocketId" in the invitation overrides any socket id found
                // above.
                if (!invitation.optString("callerSocketId").isEmpty()) {
                    socketID = invitation.optString("callerSocketId");
                }

            }
            // Because `optString` returns "", the call id is null only when the invitation did not
            // parse. In that case the bundle's own "callId" is tried.
            if (callID == null) {
                Logger2.debug(TAG, "callId is null!!!!!!!");
                String bundleCallId = bundle.getString("callId");
                if (bundleCallId == null) {
                    Logger2.debug(TAG, "bundleCallId is null!!!!!!!");
                    if (listener != null) {
                        ChatActionController.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onBundlePrepared(bundle);
                            }
                        });
                    }
                    return;
                } else {
                    callID = bundleCallId;
                }
            }

            // An empty call id, socket id or caller name is not written, so
            // `prepareOngoingNotification` later returns null for such a bundle.
            if (!callID.isEmpty()) {
                bundle.putString("notifCallID", callID);
            }
            if (socketID != null && !socketID.isEmpty()) {
                bundle.putString("notifSocketID", socketID);
            }
            if (!callerName.isEmpty()) {
                bundle.putString("notifCallerName", callerName);
            }
            Logger2.info(TAG, "listOfMissingNumbers=" + listOfMissingNumbers.toString());
            Logger2.info(TAG, "-->showNotificationNow, no missing numbers");
            // The listener is posted to the main thread, so callers must not expect the keys to be
            // used synchronously after this method returns.
            if (listener != null) {
                ChatActionController.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBundlePrepared(bundle);
                    }
                });

            }
        } else {
            // A null bundle is reported as null so callers can tell a missing bundle from a bundle
            // that lacks a call id.
            if (listener != null) {
                ChatActionController.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBundlePrepared(null);
                    }
                });

            }
        }


    }

    /**
     * Sets the tap action to open MainActivity as a launcher intent. A chat adds the chat bundle,
     * the ids of the notified messages and their oneSignalNotificationId values. A null chat marks
     * a call notification.
     */
    private void setOnClickHandler(Context context, AChat chat, NotificationCompat.Builder builder, final NotifiedConversation conversation) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 100 is used for call taps. A chat's tap uses its conversation id instead,
        // so each chat has its own PendingIntent and extras from one chat do not overwrite
        // another's.
        int id = 100;



        // Message ids and oneSignalNotificationId values are added only when non-empty, and each
        // list is added only when it has entries.
        if (chat != null) {
            intent.putExtra("TYPE", "MESSAGE_NOTIFICATION");
            intent.putExtra("CHAT", ChatBundleMapper.chatToBundle(chat));

            if (conversation != null) {
              id = conversation.notificationId;
                List<Message> messages = conversation.messages;
                ArrayList<String> oneSignalIds = new ArrayList<>();
                ArrayList<String> messagesIds = new ArrayList<>();
                if (messages != null && messages.size() > 0) {
                    for (Message message : messages) {
                        String messageId = message.getMid();

                        if (messageId != null) {
                            if (!messageId.isEmpty()) {
                                messagesIds.add(messageId);
                            }

                        }
                        String oneSignalNotificationId = message.getOneSigNotificationID();
                        if (oneSignalNotificationId != null) {
                            if (!oneSignalNotificationId.isEmpty()) {
                                oneSignalIds.add(oneSignalNotificationId);
                            }

                        }
                    }

                    if (oneSignalIds.size() > 0) {
                        intent.putExtra("oneSignalNotificationId", oneSignalIds);
                    }

                    if (messagesIds.size() > 0) {
                        intent.putExtra("NotificationMessageIds", messagesIds);
                    }


                }
            }

        } else {
            intent.putExtra("TYPE", "CALL_NOTIFICATION");
        }

        App.instance.applyActiveIconComponent(intent, false);
        // The default flags come from `PendingIntentFlags`. With the same request code, a later
        // intent's extras go through whatever update rule those flags set.
        PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, PendingIntentFlags.getDefaultFlags());
        builder.setContentIntent(pIntent);

    }



    /**
     * Reads a chat's unseen messages straight from the message repository.
     */
    private List<Message> getChatUnReadMessage(String chatId) {

        List<Message> unreadMessages = DatabaseHub.messageRepository.getUnseenMessages( chatId);

        return unreadMessages;
    }



    /**
     * Posts a missed or received call notification. The call is counted toward the badge, a title
     * is built from the callers' names and a text from its status, type and date, and the
     * notification goes under an id derived from the contact. Calls without a contact are ignored.
     */
    public void addCallNotification(final Context context, final com.ixnenex.core.sample.model.Call call) {
        if (call == null || call.getContact() == null) {
            return;
        }

        Logger2.debug(TAG, "addCallNotification " + call.getId());
        Logger2.debug(TAG, "addCallNotification " + call.getContact().getId());

        final String callId = call.getId();

        // Removing first prevents duplicate entries for the same call id in the list, the map and
        // the saved array.
        removeCallNotification(callId);

        // `mCallsList` is created by `init`, so this method needs `init` to have run.
        mCallsList.add(call.getId());


        if (mSavedCalls == null) {
            mSavedCalls = new JSONArray();

        }

        if (callId != null) {
            mSavedCalls.put(callId);

        }

        Logger2.debug("aha", "addCallNotification:" + PrefsStore.getString("badge_calls"));


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_MISSED_CALLS);

        // Received calls use the incoming-call icon, and every other status uses the missed-call
        // icon.
        int iconResource = call.getStatus().equals(com.ixnenex.core.sample.model.Call.CallStatus.RECEIVED) ? R.drawable.incoming_call : R.drawable.missed_call;
        builder.setSmallIcon(iconResource);

        String title = "";

        // Group calls list their callers in "fromUser" separated by "&". Each is looked up by
        // normalized number, entries where `isSameNumber` reports the same value are skipped, and
        // the names are joined with ", ".
        String fromUser = call.getFromUser();
        if (fromUser != null && !fromUser.isEmpty()) {
            String[] fromRecipients = fromUser.split("&");
            for (String from : fromRecipients) {
                String norm = CommonUtils.normalizeContact(from);

                if (com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(norm, from))
                    continue;

                String contact_name = DatabaseHub.goChatContactRepository.getLocalPhoneName(norm);
                if (StringHelper.isNullOrEmptyString(contact_name)) {
                    contact_name = ChatContactManager.getInstance().getDisplayName(norm, from);
                }

                if (title.isEmpty()) {
                    title = title.concat(contact_name);
                } else {
                    title = title.concat(", " + contact_name);
                }
            }
        } else {

            // A single caller uses the contact's phone number. With contacts permission, the
            // directory name replaces it when the directory returns something other than the
            // stripped number.
            String contactNumber = call.getContact().getPhoneNumber();

            if (contactNumber != null && !contactNumber.isEmpty()) {
                boolean usePhoneBookName = PermissionsManager.getInstance().hasContactsPermission();
                if (usePhoneBookName) {
                    String phoneNumber = contactNumber.replace("+", "").replace(" ", "");
                    String directoryName = ChatContactManager.getInstance().getDisplayNameFromDirectory(phoneNumber);
                    if (!directoryName.equals(phoneNumber)) {
                        contactNumber = directoryName;
                    }
                }

                // Phone-like titles are formatted as numbers. Otherwise the directory name is used
                // as is. Without a number, the contact's name is used when present.
                title = CommonUtils.isPhoneLike(contactNumber) ? CommonUtils.formatPhoneNumber(contactNumber) : contactNumber;
            } else {
                if (call.getContact().getName()!= null)
                    title = call.getContact().getName();
            }
        }

        if (App.instance.isRtl()) {
            title = CommonUtils.addLtrMark(title);
        }

        builder.setContentTitle(title);
        // The text joins a status label ("notification_incoming", "missed", or "rejected" for
        // declined calls), a type label and the date.
        String message = ThemeHelper.getString(call.getStatus().equals(com.ixnenex.core.sample.model.Call.CallStatus.RECEIVED) ? "notification_incoming" : "missed");

        if (call.isIsDeclined()){
            message = ThemeHelper.getString("rejected");
        }

        message += ThemeHelper.getString(call.getType().equals(com.ixnenex.core.sample.model.Call.CallType.VIDEO) ? "video_call_on" : "audio_call_on");
        // The date uses an English "dd/MM hh:mm" pattern with a 12-hour clock and no AM/PM marker.
        // For example, 5 March at 14:30 renders as "05/03 02:30".
        message += new SimpleDateFormat("dd/MM hh:mm", Locale.ENGLISH).format(call.getDate());

        builder.setContentText(message);


        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setOnlyAlertOnce(false);


        builder.setGroup(GROUP_KEY_MISSED_CALLS);

        builder.setAutoCancel(true);
        setOnClickHandler(context, null, builder, null);

        NotificationIdGenerator generator = NotificationIdGenerator.INSTANCE;

        // The id is keyed by the contact id, so a second call from the same contact replaces the
        // first notification, while both call ids stay in `mCallsList` and count toward the badge.
        int id = generator.getIdForKey(call.getContact().getId(), NotificationIdGenerator.TYPE_MISSED_CALL);


        mManager.notify(id, builder.build());
        mCallsNotificationsMap.put(callId, String.valueOf(id));

        ShortcutBadger.applyCount(App.instance.getApplicationContext(), getNotificationsCount());


    }

    /**
     * Stops everything `playCallRingtone` started: the P+ Ringtone, the pre-P MediaPlayer
     * (stopped, reset, released and cleared), and the looping vibration. Each part has its own try
     * so one failure does not leave another running.
     */
    public void stopCallRingtone() {
        Logger2.debug(TAG, "Amen stopCallRingtone");
        try {
            if (mCurrentRingtone != null && mCurrentRingtone.isPlaying()) {
                mCurrentRingtone.stop();
                mCurrentRingtone = null;
            }
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
        // The player is released only while playing. A prepared but idle player stays assigned.
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.setLooping(false);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
        // The call vibration repeats from index 0 until cancelled here, so this cancel must run
        // when ringing ends.
        if (mVibrator != null) {
            Logger2.debug("aha_vib", "mVibrator ref=" + Integer.toHexString(System.identityHashCode(mVibrator)));
            mVibrator.cancel();
        }
    }

    /**
     * Reports whether a message id, compared case-insensitively, is among a tracked chat's
     * notified messages. Null arguments or an uninitialized map give false.
     */
    public boolean isMessageExist(String chatId, String messageId) {
        if (chatId == null || messageId == null || mConversationsByChatId == null) {
            return false;
        }

        NotifiedConversation notifiedConversation = mConversationsByChatId.get(chatId);
        if (notifiedConversation != null && !ListUtils.isListEmpty(notifiedConversation.messages)) {
            for (int i = 0; i < notifiedConversation.messages.size(); i++) {
                Message message = notifiedConversation.messages.get(i);
                if (message != null && messageId.equalsIgnoreCase(message.getMid())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Updates a chat's notification after a message is deleted. A tracked conversation is
     * refreshed in place through `notifyBuilder`. Otherwise, if the saved notification for the
     * chat is still visible, it is cancelled and rebuilt silently through the full
     * `addMessageNotification` path, including that method's filters and its counter increment.
     */
    public void updateDeletedMessageNotification(AChat chat, Message message) {
        if (chat == null) {
            return;
        }
        if (mConversationsByChatId != null) {
            NotifiedConversation conv = mConversationsByChatId.get(chat.getId());
            if (conv != null) {
                // The builder stored with the conversation is reused, so the refreshed
                // notification keeps its click intent and icon.
                notifyBuilder(conv.notificationId,chat, message, conv, conv.builder);
                return;
            }
        }

        // The persisted chat-to-id map covers notifications posted before this process started,
        // which are not in `mConversationsByChatId`.
        String notificationId = getActiveNotificationByChatId(chat.getId(), false);
        if (notificationId != null) {
            boolean isVisible = isNotificationVisible(Integer.parseInt(notificationId));
            if (isVisible) {
                mManager.cancel(Integer.parseInt(notificationId));
                addMessageNotification(mContext, chat, message, true);
            }
        }
    }

    private void setOngoingCallClickHandler(Context context, AChat chat, NotificationCompat.Builder builder, final NotifiedConversation conversation) {

    }

    /**
     * Maps a chat to its type by testing classes in this order, so a chat that is an instance of
     * more than one class gets the first match. A null or unlisted chat gives UNKNOWN.
     */
    public ChatModel.ChatType getChatType(AChat chat) {
        if (chat instanceof ChannelChat) {
            return ChatModel.ChatType.CHANNEL;
        }
        if (chat instanceof GroupChat) {
            return ChatModel.ChatType.GROUP;
        }
        if (chat instanceof Chat) {
            return ChatModel.ChatType.PERSON;
        }
        if (chat instanceof BroadcastChat) {
            return ChatModel.ChatType.BROADCAST;
        }
        if (chat instanceof BotChat) {
            return ChatModel.ChatType.BOT;
        }
        return ChatModel.ChatType.UNKNOWN;
    }

    /**
     * Requests every notification setting from the core over the bus. The answers arrive later
     * through `handleCoreResponse`, which applies them one by one.
     */
    public void getNotificationCoreSettings() {
        BusSingleton.INSTANCE.postAction(ServiceMessages.isConversationSoundEnabled("CONVERSATION_TONE_ENABLED"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.isConversationSoundEnabled("SINGLE_CHAT_PREVIEW_ENABLED"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.isConversationSoundEnabled("GROUP_CHAT_PREVIEW_ENABLED"));

        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("MESSAGE_NOTIFICATION_TONE"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("MESSAGE_NOTIFICATION_VIBRATE"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("MESSAGE_NOTIFICATION_POPUP"));

        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("GROUP_NOTIFICATION_TONE"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("GROUPA_NOTIFICATION_VIBRATE"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("GROUP_NOTIFICATION_POPUP"));

        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("CALL_NOTIFICATION_TONE"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("CALL_NOTIFICATION_VIBRATE"));
        BusSingleton.INSTANCE.postAction(ServiceMessages.getNotificationSettings("CALL_NOTIFICATION_POPUP"));

    }

    /**
     * Loads every notification setting synchronously from AppPreferences and applies each through
     * the same handlers as the bus answers. Missing values are replaced with defaults and posted
     * back to the core.
     */
    public void getNotificationsPreferences() {
        AppPreferences prefs = AppPreferences.instance;

        boolean isConversationSoundEnabled = prefs.getBoolean("CONVERSATION_TONE_ENABLED", true);

        handleNotificationSound("CONVERSATION_TONE_ENABLED", isConversationSoundEnabled);

        boolean isSingleChatPreviewEnabled = prefs.getBoolean("SINGLE_CHAT_PREVIEW_ENABLED", true);

        handleNotificationSound("SINGLE_CHAT_PREVIEW_ENABLED", isSingleChatPreviewEnabled);

        boolean isGroupChatPreviewEnabled = prefs.getBoolean("GROUP_CHAT_PREVIEW_ENABLED", true);

        handleNotificationSound("GROUP_CHAT_PREVIEW_ENABLED", isGroupChatPreviewEnabled);

        String messageNotificationTone = prefs.getJsonString("MESSAGE_NOTIFICATION_TONE");

        handleNotificationSettings("MESSAGE_NOTIFICATION_TONE", messageNotificationTone);

        String messageNotificationVibrate = prefs.getJsonString("MESSAGE_NOTIFICATION_VIBRATE");

        handleNotificationSettings("MESSAGE_NOTIFICATION_VIBRATE", messageNotificationVibrate);

        String messageNotificationPopup = prefs.getJsonString("MESSAGE_NOTIFICATION_POPUP");

        handleNotificationSettings("MESSAGE_NOTIFICATION_POPUP", messageNotificationPopup);

        String groupNotificationTone = prefs.getJsonString("GROUP_NOTIFICATION_TONE");

        handleNotificationSettings("GROUP_NOTIFICATION_TONE", groupNotificationTone);


        String groupaNotificationVibrate = prefs.getJsonString("GROUPA_NOTIFICATION_VIBRATE");

        handleNotificationSettings("GROUPA_NOTIFICATION_VIBRATE", groupaNotificationVibrate);


        String groupNotificationPopup = prefs.getJsonString("GROUP_NOTIFICATION_POPUP");

        handleNotificationSettings("GROUP_NOTIFICATION_POPUP", groupNotificationPopup);

        // The call tone is treated specially. On the first load the system default ringtone URI is
        // stored and DEFAULT_RINGTONE_USER_SELECTED is set. While that flag stays true, every
        // later load resets the tone to the system default.
        String callNotificationTone = prefs.getJsonString("CALL_NOTIFICATION_TONE");

        boolean ringtoneSet = prefs.getBoolean("CALL_NOTIFICATION_TONE_SET", false);

        // CALL_NOTIFICATION_TONE_SET marks that the first-load default has been written, so it is
        // written only once.
        if (!ringtoneSet){
            callNotificationTone = Settings.System.DEFAULT_RINGTONE_URI.toString();
            prefs.putBoolean("CALL_NOTIFICATION_TONE_SET", true);
            prefs.putString("CALL_NOTIFICATION_TONE", callNotificationTone);
            prefs.putBoolean("DEFAULT_RINGTONE_USER_SELECTED", true);
        }
        else{
            // When the flag is false, the stored tone is kept as chosen.
            boolean defaultTune = prefs.getJsonBoolean("DEFAULT_RINGTONE_USER_SELECTED");
            if (defaultTune){
                callNotificationTone = Settings.System.DEFAULT_RINGTONE_URI.toString();
                prefs.putString("CALL_NOTIFICATION_TONE", callNotificationTone);
            }
        }

        // Per-slot `getSimState` needs Android O, hence the version check. The SIM states are only
        // logged here.
        TelephonyManager telephonyManager = (TelephonyManager) ContextHost.INSTANCE.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int defaultSim = telephonyManager.getSimState(0);
            int simState1 = telephonyManager.getSimState(1);

            if (defaultSim == TelephonyManager.SIM_STATE_ABSENT && simState1 == TelephonyManager.SIM_STATE_READY){
                Log.e(TAG, "getNotificationsPreferences: ");
            }
        }



        // The call tone goes through the same handler, so an empty stored value still falls back
        // to the default ringtone.
        handleNotificationSettings("CALL_NOTIFICATION_TONE", callNotificationTone);



        String callNotificationVibrate = prefs.getJsonString("CALL_NOTIFICATION_VIBRATE");
        handleNotificationSettings("CALL_NOTIFICATION_VIBRATE", callNotificationVibrate);



        String callNotificationPopup = prefs.getJsonString("CALL_NOTIFICATION_POPUP");

        handleNotificationSettings("CALL_NOTIFICATION_POPUP", callNotificationPopup);
    }

    /**
     * Applies a core answer by its action name. Settings arrive as `TitledItem` (name and value).
     * Sound and preview flags arrive as `TextState` (name and boolean). Other actions are ignored.
     */
    public void handleCoreResponse(ServiceEnvelope envelope) {
        String action = envelope.request.action;
        if (action.equals("getNotificationSettings")) {
            CoreResult result = envelope.event;
            if (result instanceof TitledItem) {
                TitledItem setting = (TitledItem) result;
                handleNotificationSettings(setting.getTitle(), setting.getValue());
            }
        } else if (action.equals("isConversationSoundEnabled")) {
            CoreResult result = envelope.event;
            if (result instanceof TextState) {
                TextState setting = (TextState) result;
                handleNotificationSound(setting.getText(), setting.isFlagged());
            } else {
                // A flag answer that is not a `TextState` turns all three flags on and stores true
                // back to the core for each, so later requests return real values.
                mPlaySoundEnabled = true;
                mSingleChatPreviewEnabled = true;
                mGroupChatPreviewEnabled = true;
                BusSingleton singleton = BusSingleton.INSTANCE;
                singleton.postAction(ServiceMessages.setConversationSound("CONVERSATION_TONE_ENABLED", true));
                singleton.postAction(ServiceMessages.setConversationSound("SINGLE_CHAT_PREVIEW_ENABLED", true));
                singleton.postAction(ServiceMessages.setConversationSound("GROUP_CHAT_PREVIEW_ENABLED", true));
            }
        }
    }

    /**
     * Prepares all shared state and must run before any other method. The steps are: get the
     * notification service, clear shown notifications, create the maps, restore saved counters,
     * initialize the id generator, create channels, set `mContext` and build the vibration table.
     */
    public void init(Context context) {
        Logger2.debug(TAG, "init");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager = notificationManager;
        if (notificationManager != null) {
            // Cancelling everything at startup removes notifications left by an earlier process,
            // whose conversations are not tracked any more.
            notificationManager.cancelAll();
        }
        mConversationsByChatId = new HashMap<>();
        mCallsNotificationsMap = new HashMap<>();
        mCallsList = new ArrayList<>();
        mReceivedChats = new HashMap<>();
        mSmallIconMessages = R.drawable.gochat_notification;
        mSmallIconMissedCalls = R.drawable.missed_call;
        String savedMessages = PrefsStore.getString("badge_messages");
        String savedCalls = PrefsStore.getString("badge_calls");
        Logger2.debug("aha", "ETNotificationManager: " + savedCalls);
        Logger2.debug(TAG, "calls=" + savedCalls);
        Logger2.debug(TAG, "messages=" + savedMessages);
        // Restore the unread counters saved before the process died
        if (savedMessages != null && !savedMessages.isEmpty()) {
            // Saved counters go back into `mReceivedChats`. For example,
            // [{"id":"c1","messagesCount":3}] restores c1 with 3. The saved array and preference
            // are then cleared, so the next `saveNotifications` writes only chats that receive new
            // messages, while `saveAllNotifications` rebuilds the full set from the map.
            JSONArray array = JsonUtils.parseJsonArray(savedMessages);
            mSavedMessages = array;
            int count = array != null ? array.length() : 0;
            for (int i = 0; i < count; i++) {
                JSONObject msgObj = mSavedMessages.optJSONObject(i);
                if (msgObj != null) {
                    mReceivedChats.put(msgObj.optString("id"), msgObj.optInt("messagesCount"));
                }
            }
            mSavedMessages = new JSONArray();
            PrefsStore.remove("badge_messages");
        }
        // Saved call ids are restored into `mCallsList` and stay in `mSavedCalls`, so they remain
        // in the badge count until each call's notification is removed.
        if (savedCalls != null && !savedCalls.isEmpty()) {
            JSONArray array = JsonUtils.parseJsonArray(savedCalls);
            mSavedCalls = array;
            int count = array != null ? array.length() : 0;
            for (int i = 0; i < count; i++) {
                String callId = mSavedCalls.optString(i);
                if (callId != null) {
                    mCallsList.add(callId);
                }
            }
            PrefsStore.remove("badge_calls");
        }
        // The generator must be initialized before any id is requested, including those in channel
        // setup and later posts.
        NotificationIdGenerator.INSTANCE.init(context);
        createNotificationChannels(context);
        // `mContext` is set from the context host, not from the argument. `getRawUri` and the
        // message builders depend on it.
        mContext = ContextHost.INSTANCE.getContext();
        // Each value is one pattern segment in milliseconds. "off" gives zero-length segments.
        mVibrationValuesMap = new HashMap<>();
        mVibrationValuesMap.put("off", 0L);
        mVibrationValuesMap.put("default", 500L);
        mVibrationValuesMap.put("short", 250L);
        mVibrationValuesMap.put("long", 1000L);
    }

    public void setPlaySoundEnabled(boolean isPlaySoundEnabled) {
        mPlaySoundEnabled = isPlaySoundEnabled;
    }

    public void setSingleChatPreviewEnabled(boolean isSingleChatPreviewEnabled) {
        Logger2.debug(TAG, "setSingleChatPreviewEnabled=" + isSingleChatPreviewEnabled);
        mSingleChatPreviewEnabled = isSingleChatPreviewEnabled;
    }

    public void setGroupChatPreviewEnabled(boolean isGroupChatPreviewEnabled) {
        mGroupChatPreviewEnabled = isGroupChatPreviewEnabled;
    }

    /**
     * Stores the option in the field and in the private SharedPreferences file that
     * `playNotificationReceivedTone` reads when the field is null. `apply` writes asynchronously.
     */
    public void setMessageVibrateOption(String option) {
        mMessageVibrateOption = option;

        SharedPreferences prefs = Core.INSTANCE.getSharedPreferences("R.string.title_app_name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mMessageVibrateOption", option);
        editor.apply();

    }

    /**
     * The tone URI is persisted the same way under "mMessageToneUri", as the fallback for message
     * and channel alerts.
     */
    public void setMessageToneOption(String option) {
        mMessageToneUri = option;
        SharedPreferences prefs = Core.INSTANCE.getSharedPreferences("R.string.title_app_name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mMessageToneUri", option);
        editor.apply();
    }

    public void setMessagePopupOption(String option) {
        mMessagePopupOption = option;
    }

    public void setCallVibrateOption(String option) {
        mCallVibrateOption = option;
    }

    public void setCallToneOption(String option) {
        mCallToneUri = option;
    }

    public void setCallPopupOption(String option) {
        mCallPopupOption = option;
    }

    public void setGroupVibrateOption(String option) {
        mGroupVibrateOption = option;
    }

    public void setGroupToneOption(String option) {
        mGroupToneUri = option;
    }

    public void setGroupPopupOption(String option) {
        mGroupPopupOption = option;
    }

    /**
     * Writes both counter arrays as JSON strings to "badge_messages" and "badge_calls". `init`
     * reads them back after a restart, and the message array is re-read immediately only for
     * logging.
     */
    public void saveNotifications() {

        Logger2.debug(TAG, "saveNotifications:mSavedMessages");

        if (mSavedMessages != null && mSavedMessages.length() >= 0) {
            Logger2.debug(TAG, "messages= " + mSavedMessages.toString());
            PrefsStore.putString("badge_messages", mSavedMessages.toString());

            String badgeMessages = PrefsStore.getString("badge_messages");
            Logger2.debug(TAG, "badge messages= " + badgeMessages);
        } else {
            Logger2.debug(TAG, "messages = null");
        }


        if (mSavedCalls != null && mSavedCalls.length() >= 0) {
            Logger2.debug(TAG, "calls= " + mSavedCalls.toString());
            PrefsStore.putString("badge_calls", mSavedCalls.toString());
        } else {
            Logger2.debug(TAG, "calls= null");
        }
    }

    /**
     * Rebuilds the saved message array from the in-memory counters, one entry per chat, writes it
     * together with the call array, and refreshes the badge. It is used when the full set must be
     * persisted rather than just the chats changed since `init`.
     */
    public void saveAllNotifications() {

        Logger2.debug(TAG, "saveNotifications:mSavedMessages");


        mSavedMessages = new JSONArray();
        if (mReceivedChats != null) {
            Set<String> chatIds = mReceivedChats.keySet();
            for (String chatId : chatIds) {
                JSONObject msgObj = new JSONObject();
                JsonUtils.putString(msgObj, "id", chatId);
                JsonUtils.putObject(msgObj, "messagesCount", mReceivedChats.get(chatId));

                mSavedMessages.put(msgObj);
            }

            if (mSavedMessages != null && mSavedMessages.length() >= 0) {
                Logger2.debug(TAG, "messages= " + mSavedMessages.toString());
                PrefsStore.putString("badge_messages", mSavedMessages.toString());
                String badgeMessages = PrefsStore.getString("badge_messages");
                Logger2.debug(TAG, "badge messages= " + badgeMessages);
            } else {
                Logger2.debug(TAG, "messages = null");
            }
        }
        if (mSavedCalls != null && mSavedCalls.length() >= 0) {
            Logger2.debug(TAG, "calls= " + mSavedCalls.toString());
            PrefsStore.putString("badge_calls", mSavedCalls.toString());
        } else {
            Logger2.debug(TAG, "calls= null");
        }


        // The badge is recomputed from memory, not from what was just written.
        updateBadgerCount();
    }

    /**
     * Clears one chat's notification and its counter. A tracked chat is cancelled by its
     * conversation id and removed from the saved array, which is then persisted. An untracked chat
     * falls back to the id saved in "ACTIVE_NOTIFICATIONS" and is cancelled only if still visible.
     */
    public void removeMessageNotification(String chatId) {


        if (mConversationsByChatId != null) {
            if (chatId != null) {

                NotifiedConversation conv = mConversationsByChatId.get(chatId);
                if (conv != null) {
                    // Dropping the conversation means the next message starts a fresh list, so
                    // already-read messages do not reappear.
                    int notificationId = conv.notificationId;
                    mManager.cancel(notificationId);
                    mConversationsByChatId.remove(chatId);

                    if (mSavedMessages != null && mSavedMessages.length() > 0) {
                        int msgsCount = mSavedMessages.length();

                        for (int i = 0; i < msgsCount; i++) {
                            JSONObject savedMessage = mSavedMessages.optJSONObject(i);
                            String msgId = savedMessage.optString("id");
                            if (msgId.equals(chatId)) {

                                mSavedMessages.remove(i);
                                break;
                            }
                        }
                        saveNotifications();
                    }

                    updateBadgerCount();
                } else {
                    // This path covers notifications posted before a restart, which have a
                    // persisted id but no conversation in memory.
                    String notificationId = getActiveNotificationByChatId(chatId, true);
                    if (notificationId != null) {

                        boolean isVisible = isNotificationVisible(Integer.parseInt(notificationId));
                        if (isVisible) {
                            mManager.cancel(Integer.parseInt(notificationId));
                        }
                    }
                }

                // The counter is dropped in both paths, which takes the chat's messages out of the
                // badge sum.
                if (mReceivedChats != null) {
                    if (mReceivedChats.containsKey(chatId)) {
                        mReceivedChats.remove(chatId);
                    }
                }
            }
        }
    }

    /**
     * Cancels a call's notification by its stored id and removes the call from the badge list and
     * the saved array. The badge is refreshed even when the call had no notification.
     */
    public void removeCallNotification(String callId) {
        if (mCallsNotificationsMap != null && callId != null) {
            String notificationId = mCallsNotificationsMap.get(callId);
            if (notificationId != null) {

                mManager.cancel(Integer.parseInt(notificationId));

                mCallsNotificationsMap.remove(callId);
            }

            // Removing from the list lowers the call part of the badge by one.
            if (mCallsList != null) {
                if (mCallsList.contains(callId)) {
                    mCallsList.remove(callId);
                }
            }

            // The saved array is rewritten only when it held entries. Only the first matching id
            // is removed.
            if (mSavedCalls != null) {
                if (mSavedCalls.length() > 0) {
                    int callsCount = mSavedCalls.length();

                    for (int i = 0; i < callsCount; i++) {
                        String callID = mSavedCalls.optString(i);
                        if (callID.equals(callId)) {
                            mSavedCalls.remove(i);
                            break;
                        }
                    }

                    saveNotifications();
                }
            }
            updateBadgerCount();
        }
    }

    /**
     * Cancels every tracked chat notification, clears the chat counters and removes the saved
     * message counters, then refreshes the badge. Calls still count toward the badge.
     */
    public void removeAllMessagesNotifications() {
        PrefsStore.remove("badge_messages");
        if (mConversationsByChatId != null) {
            Set<String> chatsIds = mConversationsByChatId.keySet();
            for (String chatId : chatsIds) {
                NotifiedConversation conv = mConversationsByChatId.get(chatId);
                if (conv != null) {
                    int id = conv.notificationId;
                    mManager.cancel(id);
                }
            }

            mConversationsByChatId.clear();
            if (mReceivedChats != null) {
                mReceivedChats.clear();
            }
            Logger2.debug("aha", "ETNotificationManager:removeAllMessagesNotifications");
            ShortcutBadger.applyCount(App.instance.getApplicationContext(), getNotificationsCount());
        }
    }

    /**
     * Cancels every tracked call notification, clears the call list and saved ids, removes the
     * saved preference and refreshes the badge, which is then left with only message counts.
     */
    public void removeAllCallsNotifications() {

        PrefsStore.remove("badge_calls");
        if (mCallsNotificationsMap != null) {
            Set<String> callsIds = mCallsNotificationsMap.keySet();
            for (String callId : callsIds) {

                String notiId = mCallsNotificationsMap.get(callId);
                if (notiId != null) {
                    mManager.cancel(Integer.parseInt(notiId));
                }
            }

            mCallsNotificationsMap.clear();

            if (mCallsList != null) {
                mCallsList.clear();
            }

            if (mSavedCalls != null) {
                mSavedCalls = new JSONArray();
            }

            Logger2.debug("aha", "ETNotificationManager:removeAllCallsNotifications");
            ShortcutBadger.applyCount(App.instance.getApplicationContext(), getNotificationsCount());


        }
    }

    /**
     * Must run before any vibration. While `mVibrator` is null, every vibration step is skipped.
     */
    public void initVibrator(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Plays the bundled message sound once. It does nothing when sounds are off, a call is active,
     * `init` has not run, or the sound is already playing. The player is reused after a reset
     * instead of being recreated each time.
     */
    public void playMessageReceivedSound() {

        if (!mPlaySoundEnabled || RpcManager.getInstance().callId != null) {
            return;
        }
        if (mContext == null) {

            return;
        }

        if (mMessagesPlayer != null && mMessagesPlayer.isPlaying()) {
            return;
        }

        // Resetting returns a finished player to the idle state so a new data source can be set.
        if (mMessagesPlayer != null) {
            mMessagesPlayer.reset();
        } else {
            mMessagesPlayer = new MediaPlayer();
        }

        try {
            // The sound file is the raw resource named "message_sound". O and later use
            // notification audio attributes, older versions the notification stream.
            Uri uri = getRawUri("message_sound");
            mMessagesPlayer.setDataSource(mContext, uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mMessagesPlayer.setAudioAttributes(audioAttributes);

            } else {
                mMessagesPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            }
            mMessagesPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mMessagesPlayer.prepare();
        } catch (IOException ex) {
            DebugLog.logError(ex);
        }
    }

    /**
     * Mutes the ring-back tone while the speaker is on and restores full volume otherwise. Both
     * channels use the same value, so the tone is never panned.
     */
    public void adjustCallerTone(boolean speaker) {

        if (mCallerPlayer != null) {
            float val0 = speaker ? 0.0f : 1.0f;
            float val1 = speaker ? 0.0f : 1.0f;

            mCallerPlayer.setVolume(val0, val1);
        }
    }

    /**
     * Starts the looping ring-back heard by the person placing a call. It returns if the tone is
     * already playing or there is no active call view model. The raw "default_ring" resource plays
     * with voice-communication attributes on O and later.
     */
    public void startCallerTone(Context context, boolean isSpeakerEnabled) {
        if (context == null) {
            return;
        }

        if (mCallerPlayer != null && mCallerPlayer.isPlaying()) {
            return;
        }

        if (mCallerPlayer != null) {
            stopCallerTone(context);
        }

        if (mCallerPlayer != null) {
            mCallerPlayer.reset();
        } else {
            mCallerPlayer = new MediaPlayer();
        }

        // This check runs after the player is created, so a return here leaves a fresh idle player
        // assigned.
        if (App.instance.callViewModel == null) {
            return;
        }

        try {
            // Audio routing depends on the speaker flag and is set before playback starts, so the
            // tone begins on the chosen output.
            AudioRouter.getInstance().routeCallAudio(!isSpeakerEnabled);
            Uri uri = getRawUri("default_ring");
            mCallerPlayer.setDataSource(context, uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .build();
                mCallerPlayer.setAudioAttributes(audioAttributes);

            } else {
                // Stream 6 is the Bluetooth SCO stream
                int audioStream = AudioRouter.getInstance().isHeadsetConnected() ? 6 : AudioManager.STREAM_MUSIC;
                mCallerPlayer.setAudioStreamType(audioStream);
            }

            // Looping is enabled only once the player is prepared, and the tone repeats until
            // `stopCallerTone` stops and releases it.
            mCallerPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                    mp.start();
                }
            });
            mCallerPlayer.prepare();
        } catch (IOException ex) {
            DebugLog.logError(ex);
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    private void onIconDownloadTimeout(final AppKillAndOutGoingCallNotification task, final NotifiedConversation conversation, final NotificationCompat.Builder builder, final Context context) {
        Logger2.debug(TAG, "After 3 seconds");
        if (!mFinishDownloading) {
            Logger2.debug(TAG, "did not finish downloading");
            throw new NullPointerException();
        }
    }

    public Uri getRawUri(String fileName) {
        return Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + fileName);
    }

    public void showIncomingCall(final Bundle bundle, final CallNotificationListener listener) {
        showIncomingCall(bundle, listener, false);
    }

    /**
     * Shows an incoming call. When `playtone` is false, the ringtone starts here and the built
     * pair is only handed to the listener. When it is true, no ringtone is played, the
     * notification is built silent, and on Android 6.0 and later it is posted directly.
     */
    public void showIncomingCall(final Bundle bundle, final CallNotificationListener listener, boolean playtone) {
        // The last foreground notification is cleared first, so a stale pair from an earlier call
        // is not reused if this build fails.
        VoipService.lastForegroundNotification = null;
        Logger2.debug("fg_vns", "showIncomingCall");
        if (bundle != null && App.instance != null) {
            if (!playtone) {
                String invitationJson = bundle.getString("invitation");
                JSONObject invitation = JsonUtils.parseJsonObject(invitationJson);
                playCallRingtone(App.instance, invitation);
            }

            // The notification is built only after `notificationPrerequisite` has added the caller
            // name and ids on the main thread.
            notificationPrerequisite(bundle, new BundlePreparedListener() {
                @Override
                public void onBundlePrepared(Bundle preparedBundle) {
                    if (preparedBundle != null) {
                        // The original bundle is passed, which is the same object the callback
                        // received, already filled with the notif* keys.
                        Pair<Integer, Notification> callNotification = prepareCallNotification(bundle, playtone);
                        if (callNotification != null) {
                            try {
                                VoipService.lastForegroundNotification = callNotification;
                                mCallNotificationId = callNotification.first;
                                if (App.instance.callViewModel != null) {
                                    App.instance.callViewModel.callNotification = callNotification;
                                }
                                if (playtone) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        NotificationManager manager = App.instance.getSystemService(NotificationManager.class);
                                        if (manager != null) {
                                            manager.notify(callNotification.first, callNotification.second);
                                        }
                                    }
                                }

                                if (listener != null) {
                                    listener.onCallNotificationReady(callNotification);
                                }
                            } catch (Exception ex) {
                                DebugLog.logError(ex);
                                Logger2.debug("fg_vns", "pair is not null falling in exception");
                                if (listener != null) {
                                    listener.onCallNotificationReady(null);
                                }
                            }
                        } else {
                            Logger2.debug("fg_vns", "pair is null!");
                        }

                    } else {
                        Logger2.debug("fg_vns", "preparedBundle is null!");
                    }
                }
            });
        } else {
            Logger2.debug("fg_vns", "showIncomingCall return");
        }
    }

    /**
     * Starts the incoming-call ringtone and vibration unless something is already ringing. It
     * takes audio focus, then picks the tone: the stored call tone, replaced by the system default
     * while DEFAULT_RINGTONE_USER_SELECTED is set, replaced again by a ringtone assigned to the
     * calling contact, and finally the device default if still null.
     */
    public void playCallRingtone(final Context context, JSONObject invitation) {
        boolean ringing = isRinging();
        if (ringing) {
            return;
        }

        AudioRouter.getInstance().requestAudioFocus();

        AppPreferences prefs = AppPreferences.instance;

        // The tone is read from preferences on every call, so a change in settings applies to the
        // next call without reloading.
        mCallToneUri = prefs.getJsonString("CALL_NOTIFICATION_TONE");

        boolean defaultTune = prefs.getJsonBoolean("DEFAULT_RINGTONE_USER_SELECTED");
        if (defaultTune){
            mCallToneUri = Settings.System.DEFAULT_RINGTONE_URI.toString();
            prefs.putString("CALL_NOTIFICATION_TONE", mCallToneUri);
        }

        // The caller's number comes from a username lookup, falling back to the invitation's
        // "callerMobileNumber", and is used to find a ringtone assigned to that contact.
        if (invitation != null) {
            String phoneNumber = null;

            phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(invitation.optString("callerUsername"));

            if (StringHelper.isNullOrEmptyString(phoneNumber)) {
                phoneNumber = invitation.optString("callerMobileNumber");
            }

            // A custom ringtone set for the caller wins over the default
            String ringtone = ChatActionController.getContactRingtone(App.instance.getApplicationContext(), phoneNumber);


            // A contact ringtone overrides the default only when it is non-empty.
            if (!StringHelper.isNullOrEmptyString(ringtone)) {
                mCallToneUri = ringtone;
            }
        }

        if (mCallToneUri == null) {
            Uri resCallTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mCallToneUri = resCallTone.toString();
        }

        // The vibrate option is loaded from preferences only if it has not been set yet.
        if (mCallVibrateOption == null) {
            mCallVibrateOption = prefs.getJsonString("CALL_NOTIFICATION_VIBRATE");
        }

        // Sound plays only in normal ringer mode, while vibration is allowed in both normal and
        // vibrate modes.
        int audioMode = AudioRouter.getInstance().getRingerMode();
        boolean playSound = audioMode == AudioManager.RINGER_MODE_NORMAL;

        if (mCallVibrateOption != null && !mCallVibrateOption.equals("off") && audioMode != AudioManager.RINGER_MODE_SILENT) {
            if (mVibrator != null && mVibrator.hasVibrator()) {
                long vibrateValue = 0;
                if (mCallVibrateOption != null) {
                    vibrateValue = mVibrationValuesMap.get(mCallVibrateOption);
                }
                // The pattern starts with no delay and repeats from index 0 until
                // `stopCallRingtone` cancels it. For example, "long" gives 1000 ms on, 1000 ms
                // off, repeating.
                long[] pattern = new long[]{0, vibrateValue, vibrateValue, vibrateValue, vibrateValue};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                    AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
                    mVibrator.vibrate(effect, attributes);
                } else {
                    mVibrator.vibrate(pattern, 0);
                }
            }

        }

        if (!(mCallToneUri == null || mCallToneUri.equals("none"))) {

            if (mContext == null) {

                return;
            }



            // Android P and later use a looping Ringtone (`Ringtone.setLooping` needs P). Older
            // versions use a looping MediaPlayer instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (playSound) {
                    AudioRouter.getInstance().autoRouteAudio();

                    Uri soundUri = Uri.parse(mCallToneUri);
                    mCurrentRingtone = RingtoneManager.getRingtone(ContextHost.INSTANCE.getContext(), soundUri);
                    if (mCurrentRingtone != null) {
                        mCurrentRingtone.setLooping(true);
                        // With a wired headset, the ringtone switches to notification-ringtone
                        // attributes on the notification stream.
                        if (AudioRouter.getInstance().isWiredHeadsetConnected()) {
                            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                    .build();
                            mCurrentRingtone.setAudioAttributes(audioAttributes);
                        }
                        mCurrentRingtone.play();

                    }
                }
            } else {
                try {

                    if (playSound) {
                        AudioRouter.getInstance().autoRouteAudio();
                    }

                    // Below P a new player is created every time. Its data source is set and
                    // playback starts only in normal ringer mode.
                    mMediaPlayer = new MediaPlayer();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .build();
                        mMediaPlayer.setAudioAttributes(audioAttributes);

                    } else {
                        // Stream 6 is the Bluetooth SCO stream
                        int audioStream = AudioRouter.getInstance().isHeadsetConnected() ? 6 : AudioManager.STREAM_MUSIC;
                        mMediaPlayer.setAudioStreamType(audioStream);
                    }
                    if (playSound) {
                        mMediaPlayer.setDataSource(App.instance.getApplicationContext(), Uri.parse(mCallToneUri));
                        mMediaPlayer.setLooping(true);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                } catch (Exception ex) {
                    DebugLog.logError(ex);
                }
            }
        }
    }

    /**
     * Reports whether either ringtone player is playing. An exception, such as one from querying a
     * released player, is logged and counts as not ringing.
     */
    public boolean isRinging() {
        boolean ringing = false;
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                ringing = true;
            } else {
                if (mCurrentRingtone != null && mCurrentRingtone.isPlaying()) {
                    ringing = true;
                }
            }
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }

        return ringing;
    }

    /**
     * Stops and releases the ring-back player and clears the field, so the next `startCallerTone`
     * creates a new one.
     */
    public void stopCallerTone(Context context) {
        if (context == null) {
            return;
        }

        try {
            if (mCallerPlayer != null) {
                mCallerPlayer.stop();
                mCallerPlayer.release();
                mCallerPlayer = null;
            }
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    /**
     * Same direction rule as in `addOngoingCallNotification` and `updateOngoingNotification`: the
     * caller object's flag decides when present, otherwise a "callerUsername" matching the current
     * user. A null invitation counts as incoming.
     */
    public boolean isOutgoing(final JSONObject invitation) {
        if (invitation != null) {
            JSONObject callerObj = invitation.optJSONObject("caller");

            if (callerObj != null) return callerObj.optBoolean("caller");
            else {
                if (!invitation.optString("callerUsername").isEmpty()) {
                    if (invitation.optString("callerUsername").equals(Core.INSTANCE.getUsername())) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Refreshes the ongoing-call notification for a new state and duration text. It does nothing
     * when no call notification exists, notifications are disabled, the call is still incoming, or
     * no call screen is active. An ended call or a missing state cancels the notification, stops
     * the call service and resets the id and request code.
     */
    public void updateOngoingNotification(final CallViewModel.State state, final String status) {
        Logger2.debug("fg_call", "updateOngoingNotification!");

        // An INCOMING state is skipped because the ringing notification from
        // `prepareCallNotification` owns that phase.
        if (mCallNotificationId == -1 || !NotificationManagerCompat.from(App.instance).areNotificationsEnabled() || state == CallViewModel.State.INCOMING) {
            Logger2.debug("fg_call", "updateOngoingNotification first return!");
            return;
        }

        if (App.instance.callViewModel == null || App.instance.currentCallActivity == null) {
            Logger2.debug("fg_call", "updateOngoingNotification second return!");
            return;
        }

        Logger2.debug("conf_vns", "status=" + status);
        Logger2.info(TAG, "updateOngoingNotification");
        JSONObject invitation = RpcManager.getInstance().currentInvitation;
        // An "ended" flag in the current invitation is treated like a missing invitation and tears
        // down the call notification.
        if (invitation == null || state == null || invitation.optBoolean("ended")) {
            if (mManager != null) {
                mManager.cancel(mCallNotificationId);
            }
            App.instance.stopCallServiceWithNotification(true);
            mCallNotificationId = -1;
            mRequestCode = 1;
            return;
        }

        JSONObject callerObj = invitation.optJSONObject("caller");
        boolean isOutgoing = false;
        if (callerObj != null) {
            isOutgoing = callerObj.optBoolean("caller");
        } else {
            String callerUsername = invitation.optString("callerUsername");
            if (!callerUsername.isEmpty() && callerUsername.equals(Core.INSTANCE.getUsername())) {
                isOutgoing = true;
            }
        }
        boolean isVideo = invitation.optBoolean("isVideo");

        Intent intent = new Intent(App.instance, ConferenceCallActivity.class);
        App.instance.applyActiveIconComponent(intent, false);
        Bundle data = App.instance.getPendingCallBundle();
        if (data == null) {
            data = new Bundle();
        }
        data.putString("invitation", invitation.toString());
        data.putBoolean("outgoing", isOutgoing);
        data.putBoolean("isVideo", isVideo);
        // The state ordinal and duration text are read back by `prepareOngoingNotification`.
        // "isUpdate" set to true keeps the current notification id so the existing notification is
        // replaced.
        data.putInt("state", state.ordinal());
        data.putString("duration", status);
        data.putBoolean("isUpdate", true);
        data.putBoolean("isFreshCall", false);
        intent.putExtra("data", data);

        // Posting happens on the main thread once the names and ids are in the bundle.
        notificationPrerequisite(data, new BundlePreparedListener() {
            @Override
            public void onBundlePrepared(Bundle bundle) {
                if (bundle != null) {

                    Pair<Integer, Notification> callNotification = prepareOngoingNotification(bundle);
                    if (callNotification != null) {
                        try {
                            mCallNotificationId = callNotification.first;
                            if (mManager == null) {
                                mManager = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                            }

                            if (mManager != null) {
                                mManager.notify(callNotification.first, callNotification.second);
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        });


    }

    /**
     * Cancels a notification by id. Before `init` sets the manager, the call is only logged.
     */
    public void cancelNotificationById(int notificationId) {
        if (mManager != null) {
            mManager.cancel(notificationId);

        } else {
            Logger2.error(TAG, "mManager is null!!");
        }
    }

    /**
     * Cancels the current call notification and resets the id to -1 and the request code to 1, so
     * the next call starts fresh. Nothing happens before `init`.
     */
    public void cancelCallNotification() {
        if (mManager == null) {
            Logger2.error(TAG, "mManager is null!!");
            return;
        }

        mManager.cancel(mCallNotificationId);
        mCallsNotificationsMap.remove(Integer.valueOf(mCallNotificationId));
        mCallNotificationId = -1;
        mRequestCode = 1;
    }

    /**
     * Posts a "bot answer ready" notice that opens the bot's chat with type "ANS_READY". Each
     * notice takes a new generator id, so notices do not replace each other. The tone uses the
     * message settings because the chat is a `BotChat`.
     */
    public void showBotAnswerReadyNotification(String botId, String title, String oneSignalNotificationId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID_MESSAGES);
        builder.setSmallIcon(mSmallIconMessages);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setOnlyAlertOnce(false);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setAutoCancel(true);
        String message = ThemeHelper.getString("bot_answer_ready_msg");
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (message != null && !message.isEmpty()) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
            builder.setContentText(message);
        }
        builder.setSmallIcon(R.drawable.gochat_notification);
        builder.setGroup(GROUP_KEY_MESSAGES);
        Intent intent = new Intent(App.instance, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("oneSignalNotificationId", oneSignalNotificationId);
        intent.putExtra("TYPE", "ANS_READY");
        // The chat bundle is built from the bot stored in the local repository under the given id.
        Bot bot = DatabaseHub.botRepository.findById(botId);
        BotChat chat = new BotChat(bot);
        intent.putExtra("CHAT", ChatBundleMapper.chatToBundle(chat));
        App.instance.applyActiveIconComponent(intent, false);
        // The tap intent uses the fixed request code 100, the same code used by the discover,
        // disconnect and call tap intents.
        builder.setContentIntent(PendingIntent.getActivity(App.instance, 100, intent, PendingIntentFlags.getDefaultFlags()));
        if (NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
            playNotificationReceivedTone(chat, builder);
        }
        String pictureUrl = MediaBitmapUtils.buildPictureUrl(bot);
        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            pictureUrl.equals("null");
        }
        int placeholderRes = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.BOT);
        BitmapFactory.decodeResource(mContext.getResources(), placeholderRes);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // `getNextId` is private to the nested enum but reachable here because both are inside the
        // same top-level type.
        mManager.notify(NotificationIdGenerator.INSTANCE.getNextId(), notification);
    }

    /**
     * Posts a notice built from the extras' "title" and "message", opening MainActivity with type
     * "DISCOVER_NOTIFICATION". The message tone plays with no chat, so the message settings apply.
     */
    public void showDiscoverNotification(Context context, JSONObject extras) {

        if (extras == null) {
            return;
        }

        String title = extras.optString("title");
        String message = extras.optString("message");

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID_MESSAGES);
        builder.setSmallIcon(mSmallIconMessages);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setOnlyAlertOnce(false);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);


        builder.setAutoCancel(true);


        // `optString` returns "" for missing keys, so these checks always pass, and a missing
        // title or message is shown as empty text.
        if (title != null) {
            builder.setContentTitle(title);
        }

        if (message != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setContentText(message);
        }

        builder.setSmallIcon(R.drawable.gochat_notification);
        builder.setGroup(GROUP_KEY_MESSAGES);
        // The notice is marked as the group summary of the messages group.
        builder.setGroupSummary(true);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("TYPE", "DISCOVER_NOTIFICATION");


        App.instance.applyActiveIconComponent(intent, false);

        PendingIntent pIntent = PendingIntent.getActivity(context, 100, intent, PendingIntentFlags.getDefaultFlags());
        builder.setContentIntent(pIntent);
        playNotificationReceivedTone(null, builder);

        // The id is keyed by the current time in milliseconds, so every notice gets a new stored
        // id and none replace each other.
        int notificationId = NotificationIdGenerator.INSTANCE.getIdForKey(String.valueOf(System.currentTimeMillis()), NotificationIdGenerator.TYPE_MESSAGE);
        mManager.notify(notificationId, builder.build());
    }

    /**
     * Posts a disconnect notice with the localized "disconnect" title and the given text, opening
     * MainActivity with type "DISCONNECT_NOTIFICATION". No tone is played here.
     */
    public void showDisconnectNotification(String message) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(App.instance.getApplicationContext(), CHANNEL_ID_MESSAGES);
        builder.setSmallIcon(mSmallIconMessages);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);


        builder.setAutoCancel(true);

        String title = ThemeHelper.getString("disconnect");

        if (title != null) {
            builder.setContentTitle(title);
        }

        if (message != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setContentText(message);
        }

        builder.setSmallIcon(R.drawable.gochat_notification);

        Intent intent = new Intent(App.instance, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("TYPE", "DISCONNECT_NOTIFICATION");


        App.instance.applyActiveIconComponent(intent, false);

        PendingIntent pIntent = PendingIntent.getActivity(App.instance, 100, intent, PendingIntentFlags.getDefaultFlags());
        builder.setContentIntent(pIntent);

        // A new generator id for each notice keeps earlier disconnect notices on screen.
        int notificationId = NotificationIdGenerator.INSTANCE.getNextId();
        Notification not = builder.build();
        not.flags |= Notification.FLAG_AUTO_CANCEL;
        mManager.notify(notificationId, not);
    }

    /**
     * Stores the chat's notification id in the "ACTIVE_NOTIFICATIONS" JSON object in
     * AppPreferences, overwriting any earlier id for that chat. The map outlives the process and
     * is read by `getActiveNotificationByChatId`.
     */
    public void saveActiveNotification(AChat chat, int notification) {
        String chatId = chat.getId();

        AppPreferences prefs = AppPreferences.instance;

        JSONObject activeNotificationsObj = JsonUtils.parseJsonObject(prefs.getJsonString("ACTIVE_NOTIFICATIONS"));

        if (activeNotificationsObj == null) {
            activeNotificationsObj = new JSONObject();
        }

        JsonUtils.putInt(activeNotificationsObj, chatId, notification);

        prefs.putString("ACTIVE_NOTIFICATIONS", activeNotificationsObj.toString());
    }

    /**
     * Checks whether a notification with this id is currently shown. `getActiveNotifications`
     * needs Android 6.0, so older versions always report false, and callers then skip their
     * visible-only steps.
     */
    public boolean isNotificationVisible(int notificationId) {
        boolean isNotiVisible = false;
        try {
            // A null manager before `init` raises an exception that is logged, and the result is
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] activeNotifications = mManager.getActiveNotifications();
                for (StatusBarNotification notification : activeNotifications) {
                    if (notification.getId() == notificationId) {
                        isNotiVisible = true;
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }

        return isNotiVisible;
    }

    /**
     * Loads the message from the database by id and delegates, so a message missing from the
     * database arrives as whatever `getDbMessage` returns for it.
     */
    public void updateDeletedMessageNotification(AChat chat, String messageId) {
        updateDeletedMessageNotification(chat, ChatActionController.getInstance().getDbMessage(messageId));
    }

    public void cancelSwitchNotification() {

        cancelNotificationById(SWITCH_CALL_NOTIFICATION_ID);
    }

    /**
     * Posts the request to switch the current call to video under the fixed switch id. It has an
     * open intent, an accept action that opens the call screen with "is_Accepted", and a cancel
     * action handled by a background service. The caller names are resolved as in
     * `notificationPrerequisite`, also excluding the current user's number.
     */
    public void showSwitchCallNotification(Bundle extras) {

        if (extras == null) {
            return;
        }

        String invitationJson = extras.getString("invitation");
        JSONObject invitation = JsonUtils.parseJsonObject(invitationJson);

        String callerName = "";

        String username = Core.INSTANCE.getUsername();
        String currentMSIDN = Core.INSTANCE.getCurrentMSIDN();
        String callerMobileNumber = null;
        String callerSocketID = null;
        if (invitation != null) {
            // The cancel action is sent the caller's username so the service can reply to that
            // caller.
            callerSocketID = invitation.optString("callerUsername");
            callerMobileNumber = invitation.optString("callerMobileNumber");

            JSONArray participants = invitation.optJSONArray("participants");

            if (participants != null && participants.length() > 0) {
                int participantsLength = participants.length();

                for (int i = 0; i < participantsLength; i++) {
                    JSONObject participant = participants.optJSONObject(i);
                    if (participant != null) {
                        String recipientMobileNumber = participant.optString("mobileNumber");
                        String recipientUsername = participant.optString("username");
                        if (recipientMobileNumber.isEmpty()) {
                            recipientMobileNumber = CommonUtils.normalizeContact(recipientUsername);
                        }


                        String recipientName;

                            recipientName = DatabaseHub.goChatContactRepository.getLocalPhoneName(recipientMobileNumber);
                            if (StringHelper.isNullOrEmptyString(recipientName)) {
                                recipientName = ChatContactManager.getInstance().getDisplayName(recipientMobileNumber, recipientUsername);
                            }

                        // Participants are excluded when they match the caller's number, the
                        // current user's number or the current username, and the remaining names
                        // are joined with ", ".
                        if (recipientName != null && !recipientName.isEmpty() && !(callerMobileNumber.equalsIgnoreCase(recipientMobileNumber)) && !(recipientMobileNumber.equalsIgnoreCase(currentMSIDN)) && !(recipientUsername.equalsIgnoreCase(username))) {
                            if (callerName.isEmpty()) {
                                callerName = callerName.concat(recipientName);
                            } else {
                                callerName = callerName.concat(", " + recipientName);
                            }
                        }
                    }
                }
            }

            // The caller goes first in the list unless the caller's number is the current user's.
            // A lookup that throws keeps the formatted number as the name.
            if (!callerMobileNumber.isEmpty() && !callerMobileNumber.equalsIgnoreCase(currentMSIDN)) {

                String name = CommonUtils.formatPhoneNumber(callerMobileNumber);
              try {
                  name = DatabaseHub.goChatContactRepository.getLocalPhoneName(callerMobileNumber);
                  if (StringHelper.isNullOrEmptyString(name)) {
                      name = ChatContactManager.getInstance().getDisplayName(callerMobileNumber, null);
                  }
              }
              catch (Exception ex){
                  DebugLog.logError(ex);
              }

                if (name != null && !name.isEmpty()) {
                    if (!callerName.isEmpty()) {
                        callerName = name.concat(", " + callerName);
                    } else {
                        callerName = name;
                    }
                }

            }


        }

        String title = ThemeHelper.getString("request_switch_to_videoCall");
        String button1 = ThemeHelper.getString("switch");
        String button2 = ThemeHelper.getString("cancel");

        // Opening and accepting both go to the call screen with the original extras and
        // "is_switching". Only the accept intent adds "is_Accepted".
        Intent intent = new Intent(App.instance, ConferenceCallActivity.class);
        intent.putExtra("is_switching", true);
        intent.putExtra("data", extras);
        intent.putExtra("notificationId", SWITCH_CALL_NOTIFICATION_ID);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        App.instance.applyActiveIconComponent(intent, true);
        // The open intent uses the switch id as request code, while accept uses 1 with one-shot
        // and update-current, so the two never share a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.instance, SWITCH_CALL_NOTIFICATION_ID, intent, PendingIntentFlags.getDefaultFlags());


        Intent switchToVideoCall = new Intent(App.instance, ConferenceCallActivity.class);
        switchToVideoCall.putExtra("is_switching", true);
        switchToVideoCall.putExtra("is_Accepted", true);
        switchToVideoCall.putExtra("data", extras);
        switchToVideoCall.putExtra("notificationId", SWITCH_CALL_NOTIFICATION_ID);
        App.instance.applyActiveIconComponent(switchToVideoCall, true);
        switchToVideoCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Accept is one-shot, so a second tap after use does nothing.
        PendingIntent pendingAnswer = PendingIntent.getActivity(App.instance, 1, switchToVideoCall, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // Cancel goes to a service instead of an activity, so declining the switch does not bring
        // up the call screen.
        Intent cancelIntent = new Intent(App.instance, CancelSwitchCallIntentService.class);
        cancelIntent.putExtra("callerUsername", callerSocketID);
        cancelIntent.putExtra("notificationId", SWITCH_CALL_NOTIFICATION_ID);
        PendingIntent pending = PendingIntent.getService(App.instance, SWITCH_CALL_NOTIFICATION_ID, cancelIntent, PendingIntentFlags.applyMutabilityFlag( PendingIntent.FLAG_ONE_SHOT));


        String FOREGROUND_SERVICE_CHANNEL_ID = "ForegroundServiceChannelID";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.instance, FOREGROUND_SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.gochat_notification)
                .setContentTitle(callerName)
                .setContentText(title)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setOnlyAlertOnce(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setFullScreenIntent(pendingIntent, true)
                .setContentIntent(pendingIntent)
                .setSound(null)
                ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(new NotificationCompat.Action(
                    -1, button1, pendingAnswer))
                    .addAction(new NotificationCompat.Action(
                            -1, button2, pending));
        }

        if (mManager != null) {
            // Posted only when `init` has set the manager. Otherwise the request is dropped
            // without a log.
            mManager.notify(SWITCH_CALL_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Returns TRUE when the app's notifications are blocked. The second element is always null.
     */
    public Pair<Boolean, String> areNotificationsDisabled(Context context) {
        boolean areEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!areEnabled) {
            return new Pair<>(Boolean.TRUE, null);
        } else {
            return new Pair<>(Boolean.FALSE, null);

        }
    }

    /**
     * Scans the running services for the given class name. Since Android O, `getRunningServices`
     * returns only the caller's own services, so this works only for services of this app.
     */
    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager activityManager =
                (ActivityManager) App.instance.getSystemService(
                        Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        // `Integer.MAX_VALUE` asks for every running service rather than a truncated list.
        List<ActivityManager.RunningServiceInfo> runningServices =
                activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices != null && runningServices.size() > 0) {
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                if (service != null && serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Badge total: the sum of per-chat message counts plus the number of tracked call ids. For
     * example, chats {c1:3, c2:1} and 2 calls give 6. The saved preference strings are read only
     * for logging.
     */
    public int getNotificationsCount() {
        String savedMessages = PrefsStore.getString("badge_messages");
        String savedCalls = PrefsStore.getString("badge_calls");

        Logger2.debug(TAG, "calls count=" + savedCalls);
        Logger2.debug(TAG, "messages count=" + savedMessages);
        int callsCount = 0;

        if (mCallsList != null) {
            callsCount = mCallsList.size();
        }



        int msgCount = 0;
        if (mReceivedChats != null) {
            // Iterating over a clone avoids `ConcurrentModificationException` when this runs on
            // the icon-download thread while another thread changes the counters.
            HashMap<String, Integer> copy = (HashMap<String, Integer>) mReceivedChats.clone();
            Set<String> keys = copy.keySet();
            for (String key : keys) {
                msgCount += copy.get(key);
            }
        }

        int count = msgCount + callsCount;

        return count;
    }

    /**
     * Pushes the current total to the launcher badge through ShortcutBadger.
     */
    public void updateBadgerCount() {
        ShortcutBadger.applyCount(App.instance.getApplicationContext(), getNotificationsCount());
    }

    /**
     * Posts a fixed sample notification with id 10 on the "CHANNEL_ID" channel, using fixed title
     * and text and a 500 ms vibration pattern.
     */
    public void showFakeNotification(Context context) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "CHANNEL_ID")
                .setSmallIcon(R.drawable.notifications)
                .setContentTitle("Call notification")
                .setContentText("Much longer text that cannot fit one line...")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Much longer text that cannot fit one line..."))
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        notificationManager.notify(10, mBuilder.build());
    }

    /**
     * Hands out stable notification ids. Each key and type maps to an id stored in the default
     * SharedPreferences, and new ids come from a persisted counter. The preference names pass
     * through `AppPreferences.encrypt`. Only TYPE_MESSAGE gets the "chat_" prefix, so missed-call
     * and incoming types share the "call_" prefix and, for the same key, the same id.
     */
    public enum NotificationIdGenerator {
        INSTANCE;

        public static int TYPE_MESSAGE = 0;
        public static int TYPE_MISSED_CALL = 1;
        public static int TYPE_INCOMING = 2;
        private SharedPreferences mPreferences;
        private int mCurId = 0;

        /**
         * The counter is persisted as cur+1 before the current value is returned. The first id
         * ever issued is therefore 0, and a restart resumes where it stopped.
         */
        private int getNextId() {
            mPreferences.edit().putInt(AppPreferences.instance.encrypt("notif_curId"), mCurId + 1).apply();
            return mCurId++;
        }

        public int getIdForKey(String key, int type) {
            return getIdForKey(key, type, true);
        }

        /**
         * Must run before any id is requested, because the lookups use `mPreferences` directly.
         */
        void init(Context context) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            mCurId = mPreferences.getInt(AppPreferences.instance.encrypt("notif_curId"), 0);
        }

        /**
         * Returns the stored id for the key, or assigns and stores the next counter value the
         * first time. With `allowNonPositive` false, a fresh 0 is skipped. For example, with the
         * counter at 0 the first incoming call gets 1 and the counter becomes 2.
         */
        public int getIdForKey(String key, int type, boolean allowNonPositive) {
            // The raw key combines the type prefix and the key, for example "notif_chat_" plus a
            // chat id, before being passed through `encrypt`.
            String rawKey = "notif_" + (type == TYPE_MESSAGE ? "chat_" : "call_") + key;
            String prefKey = AppPreferences.instance.encrypt(rawKey);
            // The default passed to `getInt` never becomes the result for a missing key, because
            // the contains check below replaces it with a new id.
            int id = mPreferences.getInt(prefKey, !allowNonPositive ? 1 : -1);
            // Ids already stored are returned as they are, even a 0 stored earlier through the
            // path that allows non-positive ids.
            if (!mPreferences.contains(prefKey)) {
                id = getNextId();
                // Some callers need a strictly positive id
                if (!allowNonPositive && id <= 0) {
                    id = getNextId();
                }
                mPreferences.edit().putInt(prefKey, id).apply();
            }
            return id;
        }
    }

}
