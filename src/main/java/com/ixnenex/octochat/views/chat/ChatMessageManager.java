/*
 * Provides one shared instance of chat-screen helpers that read and write message, bot,
 * recent-chat, channel and event records, the device calendar and the media store, and that drive
 * views through ChatActionController. Media downloads run along ensureMediaLocal,
 * requestPermissionAndDownload, downloadIfConnected and startDownload. startDownload's
 * SyncCallback fills the pendingMessages and pendingProgress maps and reports to a
 * MediaDownloadListener, and removeMessage clears the same maps. Event messages are parsed from
 * their JSON body, mirrored into calendar rows keyed by the event ID in ORIGINAL_ID, and converted
 * to and from stored Event records whose creator, cancellation and location fields are JSON
 * strings. Other methods pick payment and status labels, build media and menu JSON arrays, and
 * open chats, files and forward dialogs.
 */
package com.ixnenex.octochat.views.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.CancelledEventModel;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.MessageUser;
import com.ixnenex.core.sample.model.PaymentMessage;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Bot;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.Event;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.media.SharedMediaView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.ui.models.LocationMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import app.account.ChatLoader;
import app.callback.CompletionCallback;
import app.callback.SyncCallback;
import app.config.ThemeHelper;
import app.core.DbUtils;
import app.contacts3.BotRepository;
import app.contacts3.ChannelMessageRepository;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.contacts3.RecentChatManager;
import app.error.DebugLog;
import app.events2.LocalNotifier;
import app.image.ImageLoader;
import app.json.DateUtils2;
import app.json.DelayedRunner;
import app.json.JsonUtils;
import app.listener.MessageActionListener;
import app.listener.PermissionCallback;
import app.chat.mapping.ChatMapper;
import app.call2.MediaTransfer;
import app.account2.AccountManager;
import app.chat.send.ChatController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageManager {

    /**
     * Created by getInstance on its first call and returned on every later call.
     */
    private static ChatMessageManager instance;
    /**
     * Messages whose media download is in progress, keyed by message ID. Created lazily in
     * startDownload or onRangeUpdated, and cleared on completion, on failure or by removeMessage.
     */
    private HashMap<String, Message> pendingMessages;
    /**
     * Bytes received so far for each message ID, summed from the start positions reported to
     * onRangeUpdated. startDownload seeds each entry with 0.
     */
    private HashMap<String, Integer> pendingProgress;

    public static ChatMessageManager getInstance() {
        if (instance == null) {
            instance = new ChatMessageManager();
        }
        return instance;
    }


    private static final String TAG = "s5";

    /**
     * Only a model that holds a chat is passed on, and refreshLastMessage does work only when that
     * chat's cached last message is marked deleted.
     */
    public void refreshChatModel(final ChatModel chatModel) {
        if(chatModel != null && chatModel.mChat != null) {
            refreshLastMessage(chatModel.mChat);
        }
    }

    public void refreshLastMessage(final AChat chat) {
        if (chat == null) {
            return;
        }
        // The chat must already hold a cached last message, because its deleted flag is read
        // without a null check.
        final Message cachedLastMessage = chat.getLastDbMessage();

        // The recent messages are reloaded only when the cached last message was deleted, so
        // deleteMessage sets this flag before calling here.
        if (cachedLastMessage.getIsDeleted()) {
            Message lastMessage = null;
            // The last element of the reloaded list becomes the new last message. An empty or null
            // list leaves the chat with none, and the stored summary is then set to null.
            List<Message> messageList = DatabaseHub.messageRepository.getRecentMessages(chat.getId());
            if (messageList != null && messageList.size() > 0) {
                // The reloaded list is also stored on the chat as its database messages.
                chat.setDataBaseMessages(messageList);
                lastMessage = messageList.get(messageList.size() - 1);
                chat.setLastDbMessage(lastMessage);
            } else {
                chat.setLastDbMessage(null);
            }

            // Bot chats keep their summary in the bot table, and all other chats keep it in the
            // recent-chat table. Either record is looked up by the chat ID and written back.
            if (chat instanceof BotChat) {
                BotRepository botManager = DatabaseHub.botRepository;
                Bot bot = botManager.findById(chat.getId());
                if (lastMessage != null) {
                    bot.setLastMessage(lastMessage.getAllMessageInfo());
                } else {
                    bot.setLastMessage(null);
                }
                botManager.update(bot);
            } else {
                RecentChatManager recentChatManager = DatabaseHub.recentChatManager;
                Recent recent = recentChatManager.getChat(chat.getId());
                if (lastMessage != null) {
                    recent.setLastMessage(lastMessage.getAllMessageInfo());
                } else {
                    recent.setLastMessage(null);
                }
                recentChatManager.saveRecent(recent);
            }
        }
    }

    /**
     * Maps the status letters N, A, D and S to 0 through 3. A null or unknown status returns 0,
     * the same as N.
     */
    public int getStatusCode(String status) {
        int code = 0;
        if (status != null && statusCodes != null) {
            Integer c = statusCodes.get(status);
            if (c != null) {
                code = c;
            }
        }
        return code;
    }

    /**
     * Picks a localized label from the message's payment status, its payment type and whether the
     * current user sent it. A REQUEST_MONEY type shows requested for the settled and transferred
     * statuses. A TRANSFERRED or empty status older than 14 days is switched to REFUNDED, both on
     * this object and on the stored row. A null status, or one not listed, falls through to
     * invited for the sender and transaction_received for the recipient.
     */
    public String getMessagePaymentText(Message message, String mPaymentType) {
        if (message == null) {
            return "";
        }
        // isActive matters only for a received WAITING payment, where it turns the label into
        // transaction_received instead of invited.
        boolean isUserSender = message.getIsSender();
        boolean isActive = ServiceManager.getInstance().messageManager.isWalletRegistered();
        String mStatus = message.getPaymentStatus();
        if (mStatus != null) {
            switch (mStatus) {
                case "RECEIVED":
                case "PAYED":
                case "REQUESTED":
                case "DECLINED": {
                    if (mPaymentType != null && mPaymentType.equals("REQUEST_MONEY")) {
                        return ThemeHelper.getString("requested");
                    }
                    if (isUserSender)
                        return ThemeHelper.getString("transfered");

                    return ThemeHelper.getString("transaction_received");
                }
                case "TRANSFERRED":
                case "": {
                    // The stored time is divided by 1000 before it is compared with the current
                    // time in milliseconds. The absolute gap is then turned into whole days by
                    // integer division.
                    String strTime = message.getMsgTime();
                    Date toDate = new Date();
                    long diff = Math.abs(Long.parseLong(strTime) / 1000 - toDate.getTime());
                    long diffDays = diff / MILLISECONDS_IN_DAY;
                    if (diffDays >= 14) {
                        // REFUNDED is also written to the stored row found by message ID, so later
                        // reads of that message fall into the refunded case.
                        message.setPaymentStatus("REFUNDED");
                        MessageRepository messageManager = DatabaseHub.messageRepository;
                        Message dbMessage = messageManager.getActiveMessageById(message.getMid());
                        dbMessage.setPaymentStatus("REFUNDED");
                        messageManager.updateMessage(dbMessage);

                    }
                    if (mPaymentType != null && mPaymentType.equals("REQUEST_MONEY")) {
                        return ThemeHelper.getString("requested");
                    }
                    if (isUserSender) {
                        return ThemeHelper.getString("transfered");
                    }
                    return ThemeHelper.getString("transaction_received");
                }
                case "REFUNDED":
                    return ThemeHelper.getString("refunded");
                case "WAITING":
                    if (isUserSender) {
                        return ThemeHelper.getString("invited");
                    } else {
                        if (isActive) {
                            return ThemeHelper.getString("transaction_received");
                        } else {
                            return ThemeHelper.getString("invited");
                        }

                    }
            }
        }
        if (isUserSender) {
            return ThemeHelper.getString("invited");
        } else {
            return ThemeHelper.getString("transaction_received");
        }

    }

    /**
     * Works like getMessagePaymentText, but on a PaymentMessage, and takes the sender flag from
     * the owner instead of a stored flag. The owner counts as the current user unless its ID, with
     * the domain stripped, differs from the username ignoring case. A missing owner is treated as
     * the current user, and a present owner with no current username is treated as someone else.
     */
    public String getPaymentStatusText(PaymentMessage message) {
        if (message == null) {
            return "";
        }
        AItem sender = message.getOwner();
        Core kore = Core.INSTANCE;
        String user = kore.getUsername();
        boolean isUserSender = true;
        if (sender != null && (user == null || !user.equalsIgnoreCase(MessageHelper.stripDomain(sender.getId())))) {
            isUserSender = false;
        }
        kore.isEwalletLinked();
        boolean isActive = ServiceManager.getInstance().messageManager.isWalletRegistered();
        String mStatus = message.getPaymentStatus();
        if (mStatus != null) {
            switch (mStatus) {
                case "RECEIVED":
                case "PAYED":
                case "REQUESTED":
                case "DECLINED": {
                    if (message.getPaymentType() != null && message.getPaymentType().equals("REQUEST_MONEY")) {
                        return ThemeHelper.getString("requested");
                    }
                    if (isUserSender)
                        return ThemeHelper.getString("transfered");

                    return ThemeHelper.getString("transaction_received");
                }
                case "TRANSFERRED":
                case "": {
                    Date fromDate = message.getDate();
                    Date toDate = new Date();
                    // Example: a date 15 days ago gives about 1,296,000,000 ms. Divided by
                    // 86,400,000 that is 15 days, which reaches the 14-day limit and marks the
                    // payment REFUNDED.
                    long diffDays = DateUtils2.absoluteDifferenceMillis(toDate, fromDate) / MILLISECONDS_IN_DAY;
                    if (diffDays >= 14) {
                        message.setPaymentStatus("REFUNDED");
                        MessageRepository messageManager = DatabaseHub.messageRepository;
                        // An active row with this ID must exist, because its status is set without
                        // a null check.
                        Message dbMessage = messageManager.getActiveMessageById(message.getId());
                        dbMessage.setPaymentStatus("REFUNDED");
                        messageManager.updateMessage(dbMessage);

                    }
                    if (message.getPaymentType() != null && message.getPaymentType().equals("REQUEST_MONEY")) {
                        return ThemeHelper.getString("requested");
                    }
                    if (isUserSender) {
                        return ThemeHelper.getString("transfered");
                    }
                    return ThemeHelper.getString("transaction_received");
                }
                case "REFUNDED":
                    return ThemeHelper.getString("refunded");
                case "WAITING":
                    if (isUserSender) {
                        return ThemeHelper.getString("invited");
                    } else {
                        if (isActive) {
                            return ThemeHelper.getString("transaction_received");
                        } else {
                            return ThemeHelper.getString("invited");
                        }

                    }
            }
        }
        if (isUserSender) {
            return ThemeHelper.getString("invited");
        } else {
            return ThemeHelper.getString("transaction_received");
        }

    }

    /**
     * 86,400,000 milliseconds, used to turn time gaps into whole days.
     */
    private static final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Filled once by the static block below and read by getStatusCode.
     */
    private static HashMap<String, Integer> statusCodes = new HashMap<>();

    static {
        statusCodes.put("N", 0);
        statusCodes.put("A", 1);
        statusCodes.put("D", 2);
        statusCodes.put("S", 3);
    }

    /**
     * Shows the sending icon for a null status or N, sent for A and delivered for D. For S it
     * shows the read icon only if the send_read_receipt preference is on (default true), and
     * delivered otherwise. Any other letter leaves the icon unchanged.
     */
    public void setStatusIconFromCode(String status, ImageView imgStatus) {

        if (imgStatus == null) {
            return;
        }
        if (status == null) {
            imgStatus.setImageResource(ThemeHelper.getThemedIcon("sending_status"));
            return;
        }
        switch (status) {
            case "N":
                imgStatus.setImageResource(ThemeHelper.getThemedIcon("sending_status"));
                break;
            case "A":
                imgStatus.setImageResource(ThemeHelper.getThemedIcon("sent_status"));
                break;
            case "D":
                imgStatus.setImageResource(ThemeHelper.getThemedIcon("delivered_status"));
                break;
            case "S":
                AppPreferences appPreferences = AppPreferences.instance;
                boolean isReadReceiptEnabled = appPreferences.getBoolean("send_read_receipt", true);
                if (isReadReceiptEnabled) {
                    imgStatus.setImageResource(ThemeHelper.getThemedIcon("read_status"));
                } else {
                    imgStatus.setImageResource(ThemeHelper.getThemedIcon("delivered_status"));
                }
                break;
        }
    }

    /**
     * Same icon choice for the status enum, except that READ always shows the read icon without
     * checking the read-receipt preference.
     */
    public void setStatusIcon(AMessage.MessageStatus status, ImageView imgStatus) {

        if (imgStatus == null) {
            return;
        }
        if (status == null) {
            imgStatus.setImageResource(ThemeHelper.getThemedIcon("sending_status"));
            return;
        }
        switch (status) {
            case NONE:
                imgStatus.setImageResource(ThemeHelper.getThemedIcon("sending_status"));
                break;
            case SENT:
                imgStatus.setImageResource(ThemeHelper.getThemedIcon("sent_status"));
                break;
            case DELIVERED:
                imgStatus.setImageResource(ThemeHelper.getThemedIcon("delivered_status"));
                break;
            case READ:
                imgStatus.setImageResource(ThemeHelper.getThemedIcon("read_status"));
                break;
        }
    }

    /**
     * Inserts a calendar event for the model only when write access is granted and no row with the
     * same event ID exists. In the duplicate case a toast is shown instead. The success toast
     * appears only when the provider returns a row URI.
     */
    public void addEventToCalendar(final EventMessageModel model) {
        if (model == null) {
            return;
        }

        Context appContext = ContextHost.INSTANCE.getContext();

        // Without the write permission the call returns quietly, with no toast.
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The lookup matches ORIGINAL_ID, which buildEventValues fills with the model's event ID.
        int existingEventId = findCalendarEventId(model.getEventID());
        if (existingEventId >= 0) {
            // Event already exists
            ChatActionController.getInstance().showToast(ThemeHelper.getString("duplicated_event"));
            return;
        }

        ContentResolver cr = appContext.getContentResolver();
        ContentValues values = buildEventValues(model);
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        if (uri != null) {
            Logger.info("Add_event_to_calendar", "event added Uri : " + uri.toString());
            ChatActionController.getInstance().showToast(ThemeHelper.getString("event_added"));
        }

    }

    /**
     * Picks the calendar that new events go into: the first visible primary calendar, else the
     * first visible one, else the first row of any kind. Returns -1 when read access is missing or
     * no calendar exists. Example: rows (3, hidden), (5, visible) and (7, visible, primary) give
     * 7. Without row 7 the result is 5, and with only row 3 it is 3.
     */
    public int getDefaultCalendarId() {
        Context appContext = ContextHost.INSTANCE.getContext();
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }

        ContentResolver cr = appContext.getContentResolver();
        String[] cols = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.VISIBLE,
                CalendarContract.Calendars.IS_PRIMARY
        };

        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, cols, null, null, null);
        int calendarId = -1;
        int visibleCalendarId = -1;
        int primaryCalendarId = -1;

        // Column indexes follow cols: 0 is _ID, 1 the display name, 2 VISIBLE and 3 IS_PRIMARY.
        while (cursor.moveToNext()) {
            if (calendarId < 0) {
                calendarId = cursor.getInt(0);
            }
            if (cursor.getInt(2) == 1 && visibleCalendarId < 0) {
                visibleCalendarId = cursor.getInt(0);
            }
            if (cursor.getInt(2) == 1 && cursor.getInt(3) == 1 && primaryCalendarId < 0) {
                primaryCalendarId = cursor.getInt(0);
            }
            Logger.info("Add_event_to_calendar", "calendar  id :" + cursor.getInt(0) + ", name : " + cursor.getString(1) + ", visible : " + cursor.getInt(2) + ", isPrimary : " + cursor.getInt(3));
        }
        cursor.close();

        Logger.info("Add_event_to_calendar", "first Calendar Id : " + calendarId);
        Logger.info("Add_event_to_calendar", "first visible Calendar Id : " + visibleCalendarId);
        Logger.info("Add_event_to_calendar", "first primary visible Calendar Id : " + primaryCalendarId);
        return primaryCalendarId > -1 ? primaryCalendarId : visibleCalendarId > -1 ? visibleCalendarId : calendarId;
    }

    /**
     * A cancelled event has its calendar row deleted, and any other event has its row rewritten.
     * Nothing happens without the calendar permission reported by PermissionsManager.
     */
    public void syncCalendarEvent(EventMessageModel message) {
        if (message == null) {
            return;
        }

        PermissionsManager permissionsManger = PermissionsManager.getInstance();

        if (permissionsManger.hasCalendarPermission()) {
            if (message.isEventCancelled()) {
                deleteCalendarEvent(message);
            } else {
                updateCalendarEvent(message);
            }
        }
    }

    /**
     * Rewrites every column built by buildEventValues on the existing row. When no row carries
     * this event ID, no row is created.
     */
    public void updateCalendarEvent(EventMessageModel message) {
        int existingEventId = findCalendarEventId(message.getEventID());

        if (existingEventId >= 0) {
            Uri eUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingEventId);
            ContentValues values = buildEventValues(message);
            ContentResolver cr = ContextHost.INSTANCE.getContext().getContentResolver();
            cr.update(eUri, values, null, null);
        }
    }

    /**
     * Removes the calendar row tied to the event ID, if one is found.
     */
    public void deleteCalendarEvent(EventMessageModel message) {
        if (message == null) {
            return;
        }

        int existingEventId = findCalendarEventId(message.getEventID());

        if (existingEventId >= 0) {
            Uri eUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingEventId);
            ContentResolver cr = ContextHost.INSTANCE.getContext().getContentResolver();
            cr.delete(eUri, null, null);
        }
    }

    /**
     * Returns the ID of the calendar row whose ORIGINAL_ID equals eventId, skipping rows flagged
     * deleted. Returns -1 when none matches or read access is missing. When several rows match,
     * the cursor's first row wins.
     */
    public int findCalendarEventId(String eventId) {
        Context appContext = ContextHost.INSTANCE.getContext();
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        ContentResolver cr = appContext.getContentResolver();
        String[] cols = new String[]{
                CalendarContract.Events._ID,
        };

        // Rows the provider flags as deleted are skipped, so a removed event does not count as
        // existing.
        String selection = CalendarContract.Events.ORIGINAL_ID + " = ? AND deleted= 0";

        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, cols, selection, new String[]{eventId}, null);
        if (cursor.moveToFirst()) {
            int eventID = cursor.getInt(0);
            cursor.close();

            return eventID;
        }
        cursor.close();

        return -1;
    }

    /**
     * Builds the calendar columns for an event message. The event ID must be a decimal integer
     * string, because Integer.parseInt turns it into the ORIGINAL_ID used by later lookups. Start
     * and end dates become longs through DateUtils2.parseToLong, and the device time zone is
     * stored. The calendar ID comes from getDefaultCalendarId and can be -1.
     */
    public ContentValues buildEventValues(EventMessageModel model) {
        BaseView currentView = ChatActionController.getInstance().getNavigation();

        String location = "";

        // A location is filled only when the event has one and a navigation view exists to turn
        // the coordinates into a place name. Otherwise the column holds an empty string.
        if (null != model.getEventLocation() && null != currentView) {
            double longitude = model.getEventLocation().getLongitude();
            double latitude = model.getEventLocation().getLatitude();

            location = model.getEventLocation().getLocationName();

            if (location == null || location.isEmpty()) {
                location = currentView.getLocationName(longitude, latitude);

                if (location == null || location.isEmpty()) {
                    location = ThemeHelper.getString("location");
                }

                // Strips the literal text null from the name. For example, null, Paris becomes
                // Paris with a leading space.
                location = location.replace("null,", "").replace("null", "");
            }
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, getDefaultCalendarId());
        values.put(CalendarContract.Events.ORIGINAL_ID, Integer.parseInt(model.getEventID()));
        values.put(CalendarContract.Events.TITLE, model.getEventName());
        values.put(CalendarContract.Events.DESCRIPTION, model.getEventDescription());
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DTSTART, DateUtils2.parseToLong(model.getStartDate()));
        values.put(CalendarContract.Events.DTEND, DateUtils2.parseToLong(model.getEndDate()));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        values.put(CalendarContract.Events.ALL_DAY, 0);

        Logger.info("Add_event_to_calendar", "fillEventContentValues : " + values.toString());
        return values;
    }

    /**
     * Turns a media-store cursor into a JSON array of items, each with image (a content URI),
     * album, isSelected, dateTaken, mimeType and mediaType. Items are sorted by date added, newest
     * first. Returns null for a null or closed cursor, and a row that throws while it is read is
     * skipped. The method is synchronized, so calls on the shared instance run one at a time.
     */
    public synchronized JSONArray buildMediaList(Cursor cur) {

        if (cur == null || cur != null && cur.isClosed()) {
            return null;
        }
        int count = cur.getCount();
        // Reverse key order puts the largest dateTaken first when the map is copied into the
        // array.
        TreeMap<Long, JSONObject> map = new TreeMap<Long, JSONObject>(Collections.reverseOrder());

        JSONArray sections = new JSONArray();
        for (int i = 0; i < count; i++) {


            try {

                cur.moveToPosition(i);
                int dataColumn = cur
                        .getColumnIndex(MediaStore.MediaColumns.DATA);
                int albumColumn = cur
                        .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int mimeTypeColumn = cur
                        .getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                // The date column is searched under the image, video and generic names in turn.
                // When none exists, dateTaken stays -1, so such rows share key -1 and are spread
                // by the collision loop below.
                int dateTakenColumn = cur
                        .getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                if (dateTakenColumn == -1) {
                    dateTakenColumn = cur
                            .getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                }
                if (dateTakenColumn == -1) {
                    dateTakenColumn = cur
                            .getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                }
                long dateTaken = -1;
                if (dateTakenColumn != -1) {
                    dateTaken = cur.getLong(dateTakenColumn);
                }

                String mimeType = null;
                if (mimeTypeColumn >= 0) {
                    // A failed read of the mime column is logged, and the fallbacks below are
                    // tried.
                    try {
                        mimeType = cur.getString(mimeTypeColumn);

                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }

                }

                // The mime type falls back from the cursor column to MediaTransfer.getMimeType on
                // the file path, and then to a lookup by file extension.
                String photoPath = cur.getString(dataColumn);
                if (mimeType == null || mimeType.isEmpty())
                    mimeType = MediaTransfer.getMimeType(photoPath);

                //Try to get mime type from filename
                if (mimeType == null || mimeType.isEmpty()) {
                    String ext = MimeTypeMap.getFileExtensionFromUrl(photoPath);

                    if (ext != null && !ext.isEmpty()) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    }
                }

                Uri contentUri;
                // Video mime types get a video content URI and all others an image URI, both built
                // from the _id column.
                if (mimeType != null && mimeType.contains("video")){
                    long videoId =  cur.getLong(cur.getColumnIndex("_id"));
                    contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                }else {
                    long photoId =  cur.getLong(cur.getColumnIndex("_id"));
                    contentUri =  ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);
                }
                // mediaType is 1 for images, 3 for videos and -1 for anything else, including an
                // unknown mime type.
                int type = -1;
                if (mimeType != null && mimeType.contains("image")) {
                    type = 1;
                } else if (mimeType != null && mimeType.contains("video")) {
                    type = 3;
                }

                // A row with no bucket name is grouped under the localized others album.
                String album = cur.getString(albumColumn);
                if (album == null) {
                    album = ThemeHelper.getString("others");
                }

                JSONObject mediaItem = new JSONObject();
                JsonUtils.putObject(mediaItem, "image", contentUri);
                JsonUtils.putString(mediaItem, "album", album);
                JsonUtils.putObject(mediaItem, "isSelected", Boolean.FALSE);
                JsonUtils.putObject(mediaItem, "dateTaken", dateTaken);
                JsonUtils.putString(mediaItem, "mimeType", mimeType);
                JsonUtils.putInt(mediaItem, "mediaType", type);


                // Keeps items that share a timestamp by shifting each later one to the next free
                // key, so no entry is overwritten.
                long key = dateTaken;
                // Example: three rows dated 100 get keys 100, 101 and 102, and the array lists
                // them as 102, 101, 100. Among equal dates, the later cursor row therefore comes
                // first.
                while (map.containsKey(key)) {
                    key++;
                }
                map.put(key, mediaItem);

            } catch (Exception e) {
            }

        }
        for (Long key : map.keySet()) {
            sections.put(map.get(key));
        }

        return sections;
    }

    /**
     * Passes the result of ImageLoader.isGifAccessible for the message's file URL as the isGif
     * flag of buildMenuOptions.
     */
    public JSONArray getMediaOptions(Message message, boolean isChannelAdmin) {
        return buildMenuOptions(message.getMsgType(), ImageLoader.isGifAccessible(MessageBodyHelper.getFileUrl(message)), isChannelAdmin);
    }

    /**
     * Opens a contact picker titled forward_to. Once contacts are chosen, it forwards the message
     * returned by cloneMessage at this point to them. Nothing happens without a message or a main
     * activity.
     */
    public void showForwardDialog(final Message src, String id, boolean a) {

        if (src == null || App.instance.mainActivity == null) {
            return;
        }
        ChatView2 view = new ChatView2(App.instance.mainActivity);
        view.setTitle(ThemeHelper.getString("forward_to"));
        view.setContactsSource(true);
        final Message msg = src.cloneMessage();
        view.selectionListener = selectedIds -> {
            this.forwardMessage(msg, src, selectedIds);
        };
        ChatActionController.getInstance().pushView(view, true);
    }

    /**
     * Images and videos go through an edit view before sending, and every other type is shared at
     * once. contactList must hold Contact objects. One ChatModel is built per contact from its
     * existing chat or, if there is none, from a chat mapped from the contact. Navigation stays
     * disabled while the edit view is open and is re-enabled by ForwardMediaCallback.send.
     */
    private void forwardMessage(Message msg, final Message src, List contactList) {
        if (("image".equals(msg.getMsgType()) || "video".equals(msg.getMsgType()))) {
            msg.setIsUploading(1);
            // do not show multi select message layout
            msg.setIsBroadcastMessage(false);
            ChatActionController.getInstance().setNavigationEnabled(false);
            List<ChatModel> newList = new ArrayList<>();
            for (int j = 0; j < contactList.size(); j++) {
                Contact bCastContact = (Contact) contactList.get(j);
                ChatModel bCastChatModel = new ChatModel();
                AChat chat = ChatManager.getInstance().getChat(bCastContact.getId());
                if (chat == null) {
                    chat = ChatMapper.chatFromContact(bCastContact);
                }
                bCastChatModel.mChat = chat;
                newList.add(bCastChatModel);
            }

            // open Edit image view to send forward message
            ImageEditView imageEditView = ChatActionController.getInstance().createChatViewForList(App.instance.mainActivity, newList);
            imageEditView.setMessageToForward(msg);
            String url = MessageBodyHelper.getLocalPath(msg);
            // A local path under /storage is turned into a file URI. If no local path is known,
            // the remote file URL is used.
            if (url != null && url.startsWith("/storage")) {
                url = "file://" + url;
            }
            if (StringHelper.isNullOrEmptyString(url)) {
                url = MessageBodyHelper.getFileUrl(msg);
            }

            if ("video".equals(msg.getMsgType())) {
                imageEditView.setVideoUri(Uri.parse(url));
            } else {
                imageEditView.setImageUri(Uri.parse(url));
            }
            // The callback receives the clone, the source message and the contact list for the
            // send step.
            imageEditView.sendCallback = new ForwardMediaCallback(this, msg, src, contactList);
            ChatActionController.getInstance().pushView(imageEditView, true);

        } else {
            ChatActionController.getInstance().shareMessage(msg, contactList, null);
            ChatActionController.getInstance().setNavigationEnabled(true);
        }
    }

    /**
     * The favourite flag is saved on the message row first. The message is then added to, or
     * removed by ID from, the favourites table.
     */
    public void setMessageFavourite(Message message, boolean value) {
        message.setFavourite(value);
        DatabaseHub.messageRepository.updateMessage(message);

        if (value) {
            DatabaseHub.favoritesDatabaseManager.starMessage(message);
        } else {
            DatabaseHub.favoritesDatabaseManager.unstarMessage(message.getMid());
        }
    }

    /**
     * Opens the chat the message belongs to and scrolls to the message after 500 ms. A message
     * without an ID, or one for which no chat can be built, opens nothing.
     */
    public void showInChat(final Message message) {
        if (message == null || message.getMid() == null) {
            return;
        }


        final String messageId = message.getMid();
        AChat chat = ChatLoader.buildChatFromMessage(message, true);
        if(chat == null) {
            Logger.logError(TAG, "-->showInChat:null chat");
            return;
        }
        final ChatView chatView = ChatActionController.getInstance().openChatWithDelegate(chat, null);

        new DelayedRunner().scheduleDelayed(() -> chatView.scrollToMessageId(messageId), 500);
    }

    /**
     * Asks ChatManager to delete the message, and removes it from the open chat view at once
     * without waiting for the result. On success, if the deleted message was the chat's cached
     * last message, it is flagged deleted so refreshLastMessage reloads the summary. On failure an
     * error toast is shown on the main thread.
     */
    public void deleteMessage(final AChat chat, final Message message, String scope) {
        ChatManager.getInstance().deleteMessage(chat, message.getMid(), (success, result, error) -> {
            if (success) {
                if (chat != null) {
                    Message lastDbMessage = chat.getLastDbMessage();
                    if (lastDbMessage != null && lastDbMessage.getMid() != null
                            && lastDbMessage.getMid().equals(message.getMid())) {
                        // refreshLastMessage acts only on a deleted cached message, so this flag
                        // must be set before the call below.
                        lastDbMessage.setIsDeleted(Boolean.TRUE);
                    }
                    ChatMessageManager.getInstance().refreshLastMessage(chat);
                }
            } else {
                MainThread.INSTANCE.run(() -> ChatActionController.getInstance().showToast(ThemeHelper.getString("delete_message_error")));
            }
        });
        // remove the message from the open chat right away
        ChatActionController.getInstance().runOnMainThread(() -> {
            ChatView chatView = ChatActionController.getInstance().getChatView();
            chatView.notifyItemRemoved(message);
            ChatActionController.getInstance().showScreen(chatView, true);
        });
    }

    public void openMediaView(ChatModel model) {
        SharedMediaView mediaView = new SharedMediaView(App.instance.mainActivity);

        mediaView.setChat(model);
        ChatActionController.getInstance().pushView(mediaView, true);
    }

    /**
     * Builds the JSON array of user names used to share the given contact.
     */
    public JSONArray getContactIdsForSharing(Contact contact) {
        JSONArray array = new JSONArray();

        if (contact != null && contact.getId() != null) {
            String userName = MessageHelper.stripDomain(contact.getId());

            // A username that is empty, or the text null in any letter case, is not shared.
            if (!userName.isEmpty() && !userName.equalsIgnoreCase("null")) {
                String mobileNumber = contact.getPhoneNumber();
                // The contact's own number is tried first. If it is empty or isSameNumber matches
                // it to the contact ID, the number stored for the username is tried instead. The
                // username is added only if that number is also empty or matching, so a contact
                // with a distinct number gives an empty array. The array never holds more than one
                // name.
                if (mobileNumber == null || mobileNumber.isEmpty() || ChatContactManager.getInstance().isSameNumber(contact.getId(), mobileNumber)) {
                    mobileNumber = Core.INSTANCE.getPhoneNumberWithUsername(userName);
                }
                if (mobileNumber == null || mobileNumber.isEmpty() || ChatContactManager.getInstance().isSameNumber(contact.getId(), mobileNumber)) {
                    array.put(userName);
                }
            }
        }

        return array;
    }

    /**
     * Returns the poll_creator field of the JSON body, or null when the message, the body or the
     * field is missing or empty.
     */
    public String getPollCreator(Message message) {
        if (message != null) {
            JSONObject msgBody = JsonUtils.parseObject(message.getMsgBody());

            if (msgBody != null && !msgBody.optString("poll_creator").isEmpty()) {
                return msgBody.optString("poll_creator");
            }
        }
        return null;
    }

    /**
     * Maps a type name to the matching ContactsContract phone type. An unknown name falls back to
     * TYPE_MOBILE, and a null or empty name returns 2, the value of TYPE_MOBILE, so every miss
     * ends as mobile.
     */
    public int getPhoneTypeCode(String type) {
        if (type != null && !type.isEmpty()) {
            int phoneType = -1;

            switch (type) {
                case "fax_home":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
                    break;
                case "fax_work":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                    break;
                case "mobile_work":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
                    break;
                case "work":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                    break;
                case "home":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    break;
                case "mobile":
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                    break;
            }

            if (phoneType == -1) {
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            }

            return phoneType;
        }
        return 2;
    }

    /**
     * A message without an ID never matches, even when messageId is also null or empty.
     */
    public boolean isSameMessage(Message message, String messageId) {
        if (message == null)
            return false;

        String mid = message.getMid();
        return mid != null && !mid.isEmpty() && mid.equals(messageId);
    }

    /**
     * The file URL is handed to a MediaScanOpener, whose constructor connects to the media
     * scanner; the file is opened in onScanCompleted. Nothing happens while there is no main
     * activity.
     */
    public void openFile(String fileUrl) {
        if (App.instance.mainActivity == null) {
            return;
        }

        new MediaScanOpener(App.instance, Uri.parse(fileUrl));
    }

    /**
     * Returns a copy of the body with the term given a highlight background. If either string is
     * null or empty, the result is empty rather than the plain body.
     */
    public SpannableStringBuilder highlightMatches(String highlight, String msgBody) {

        if (msgBody == null || msgBody.length() == 0 || highlight == null || highlight.length() == 0) {
            return new SpannableStringBuilder("");
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(msgBody);
        builder = highlightText(highlight, builder);
        return builder;
    }

    /**
     * The keyword is compiled as a case-insensitive regular expression, so a keyword that is not a
     * valid pattern throws; the exception is logged and the builder is returned unchanged. The
     * span position comes from a case-insensitive indexOf of the keyword in the text. Example:
     * keyword hi in Oh Hi there gives start 3, so characters 3 to 5 are highlighted.
     */
    public SpannableStringBuilder highlightText(String keyword, SpannableStringBuilder builder) {
        try {
            Pattern pattern = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(keyword);
            String status = builder.toString();
            while (matcher.find()) {
                int start = status.toLowerCase().indexOf(keyword.toLowerCase());
                int color = ThemeHelper.getColorId("highlight_chat");
                BackgroundColorSpan foregroundSpan = new BackgroundColorSpan(color);
                if (start >= 0) {
                    builder.setSpan(foregroundSpan, start, start + keyword.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            Logger.logError("android 14", "getHighlightedText: ");
            DebugLog.logError(e);
        }
        return builder;
    }

    /**
     * Builds the text for a channel notification message from channel_message.notification_action,
     * compared in lower case against name, picture, description and link. For name, the
     * $channelName placeholder in the localized template is replaced by channel_name, or a generic
     * text is used when that name is empty. Any other message type or action gives an empty
     * string.
     */
    public String getNotificationText(Message msg) {
        if ("notification".equals(msg.getMsgType())) {
            JSONObject body = MessageBodyHelper.parseBody(msg);

            JSONObject channelMessage = body.optJSONObject("channel_message");
            if (channelMessage != null) {
                String notificationAction = channelMessage.optString("notification_action");

                if (notificationAction != null && !notificationAction.isEmpty()) {
                    switch (notificationAction.toLowerCase()) {
                        case "name":
                            String name = channelMessage.optString("channel_name");
                            if (name != null && !name.isEmpty()) {
                                String nameMessage = ThemeHelper.getString("channel_name_changed");
                                nameMessage = nameMessage.replace("$channelName", name);

                                return nameMessage;
                            } else {
                                return ThemeHelper.getString("channel_name_default_changed");
                            }
                        case "picture":
                            return ThemeHelper.getString("channel_photo_changed");
                        case "description":
                            return ThemeHelper.getString("channel_description_changed");
                        case "link":
                            return ThemeHelper.getString("channel_link_changed");
                    }
                }
            }
        }

        return "";
    }

    /**
     * Says whether a message falls within the hour before comparedTo, which defaults to now.
     * Deleted messages are never recent, and a time that is not a long string is treated as
     * recent. The stored time is divided by 1000 before it is subtracted from milliseconds, and a
     * message later than comparedTo is not recent. Example: a stored 1,000,000,000,000 becomes
     * 1,000,000,000, which is recent only if comparedTo lies 0 to 3,600,000 ms after it.
     */
    public boolean isRecentMessage(Date comparedTo, Message message) {
        if (message == null || message.isMarkDeleted()) {
            return false;
        }
        if (comparedTo == null) {
            comparedTo = new Date();
        }

        String msgTimeLong = message.getMsgTime();

        if (!JsonUtils.isLong(msgTimeLong)) {
            return true;
        }

        long msgTime = Long.parseLong(msgTimeLong);

        long diff = comparedTo.getTime() - (msgTime / 1000);

        return (diff >= 0 && diff <= 1 * 60 * 60 * 1000);
    }

    /**
     * Messages the user sent are always visible, and so are received ones whose sender resolves to
     * a contact. Without a contact, the answer comes from isCurrentUser.
     */
    public boolean isIncomingVisible(Message message) {
        if (message.getIsSender()) {
            return true;
        }
        Contact contact = MessageBodyHelper.resolveSender(message);

        if (contact == null) {
            // If message sender is user himself and contact is null dont show it.
            return !com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUser(contact);
        } else {
            return true;
        }
    }

    /**
     * True only when the payment details carry a payment_status of DECLINED, in any letter case.
     */
    public boolean isPaymentDeclined(Message message) {
        if (message == null) {
            return false;
        }

        JSONObject details = message.getPaymentDetails();

        if (details != null && details.optString("payment_status").equalsIgnoreCase("DECLINED")) {
            return true;
        }

        return false;
    }

    /**
     * True when the relative group IDs parse to a JSON array with more than 3 entries; for
     * example, 4 IDs give true and 3 give false.
     */
    public boolean hasLargeGroup(com.ixnenex.octochat.model.Message message) {
        if(message == null || message.getMessageRelativeGroupIDs() == null) {
            return false;
        }

        JSONArray array = JsonUtils.parseJsonArray(message.getMessageRelativeGroupIDs());

        return (array != null && array.length() > 3);
    }

    /**
     * Reads the message_grouping_ids array from the message body. For each listed message found in
     * the database, it blanks that field in the message's body and saves it. The given message
     * itself is changed only if its own ID is in the list.
     */
    public void clearGroupingIds(Message message) {
        if(message != null && message.getMsgBody() != null) {
            JSONObject object = message.getBodyObject();
            if(object != null && object.optString("message_grouping_ids") != null) {
                JSONArray array = JsonUtils.parseJsonArray(object.optString("message_grouping_ids"));
                if(array != null && array.length() > 0) {
                    int len = array.length();
                    for(int i = 0; i< len; i++) {
                        String mid = array.optString(i);
                        // Messages are read through ChatActionController.getDbMessage, and IDs it
                        // cannot find are skipped.
                        Message msg = ChatActionController.getInstance().getDbMessage(mid);
                        if(msg != null) {
                            JSONObject body = JsonUtils.parseJsonObject(msg.getMsgBody());
                            if(body != null) {
                                JsonUtils.putString(body, "message_grouping_ids", "");
                                msg.setMsgBody(body.toString());
                                DatabaseHub.messageRepository.updateMessage(msg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses a chat view already on the navigation stack if it shows the same chat, or else opens a
     * new one. It then scrolls
     * after 500 ms so the list has time to fill.
     */
    public void openChatAndScroll(final ChatModel chatModel, final String messageId) {
        NavigationView navView = ChatActionController.getInstance().getNavigation();
        ChatView view = null;
        if(navView != null) {
            view = (ChatView)navView.findViewByClass(ChatView.class);
        }
        // The existing view is also dropped when it shows no chat at all.
        if(view != null && (view.getCurrentChat() == null
                || !chatModel.mChat.getId().equals(view.getCurrentChat().getId()))) {
            view = null;
        }

        if(view == null) {
            view = ChatActionController.getInstance().openChatView(chatModel.mChat, null, false, messageId);
        } else {
            navView.setNavigationViewItem(view, true);
        }
        // openChatView can return null, and then no scroll is scheduled.
        if(view == null) {
            return;
        }

        ChatView finalView = view;
        new DelayedRunner().scheduleDelayed(() -> scrollToMessage(finalView, messageId), 500);
    }

    private static void scrollToMessage(ChatView chatView, String messageId) {
        chatView.scrollToMessageId(messageId);
    }

    /**
     * Passes checkRemote as false, so an image with a usable remote URL is reported without a
     * local copy.
     */
    public void loadMedia(Message message, MessageActionListener listener) {
        ensureMediaLocal(message, false, listener);
    }

    /**
     * Makes sure the message's media can be shown and reports through the listener, checking in
     * order. A message without an ID gives onEmpty. Unless checkRemote is set, an image with a
     * valid http URL that passes isGifAccessible is reported with false and not downloaded. An
     * existing local file is reported with true. A local file known to the stored copy of the
     * message is copied over and reported with true. Otherwise media permission is requested and
     * the file is downloaded, with results posted on the main thread.
     */
    public void ensureMediaLocal(Message message, boolean checkRemote, MessageActionListener listener) {
        if (message == null || message.getMid() == null) {
            if (listener != null) listener.onEmpty();
            return;
        }
        if (!checkRemote && "image".equals(message.getMsgType())) {
            String fileUrl = MessageBodyHelper.getFileUrl(message);
            if (fileUrl != null && URLUtil.isValidUrl(fileUrl) && ImageLoader.isGifAccessible(fileUrl) &&
                    fileUrl.startsWith("http")) {
                if (listener != null) {
                    listener.onMessageChanged(message, false);
                }
                return;
            }
        }
        if (MediaFileUtils.mediaExists(message.getLocalPath())) {
            if (listener != null)
                listener.onMessageChanged(message, true);
            return;
        }
        Message fetchedMessage = ChatActionController.getInstance().getDbMessage(message.getMid());
        // This branch needs a listener; without one, the download path runs even when the stored
        // copy has the file.
        if (fetchedMessage != null && MediaFileUtils.mediaExists(fetchedMessage.getLocalPath()) && listener != null) {
            message.setLocalPath(fetchedMessage.getLocalPath());
            // The path is also written into the channel record, so a channel message keeps it.
            saveChannelMessage(message);
            listener.onMessageChanged(fetchedMessage, true);
            return;
        }


        requestPermissionAndDownload(message, new MediaDownloadListener() {
            @Override
            public void onDownloadFailed() {
                // The loader popup and the progress label are both hidden before the listener
                // hears of the failure.
                ChatActionController.getInstance().runOnMainThread(() -> {
                    LoaderPopupView.getInstance().hide();
                    LabelContainerView.getInstance().hide();
                    if (listener != null) listener.onEmpty();
                });
            }

            @Override
            public void onDownloadProgress(String messageId, final int progress) {
                ChatActionController.getInstance().runOnMainThread(() -> {
                    // Progress for any other message ID is ignored, and negative values do not
                    // update the label.
                    if (messageId != null && !messageId.isEmpty() && messageId.equals(message.getMid())) {
                        if (progress >= 0) {
                            LabelContainerView.getInstance().updateLabel(ThemeHelper.getString("downloading") + " " + progress + "%");
                        }
                    }
                });

            }

            @Override
            public void onDownloadComplete(Message message) {
                ChatActionController.getInstance().runOnMainThread(() -> {
                    LoaderPopupView.getInstance().hide();
                    LabelContainerView.getInstance().hide();
                    if (listener != null) listener.onMessageChanged(message, false);
                });
            }
        });
    }

    /**
     * Only for a channel message, the whole message is serialized with DbUtils' Gson into its
     * channel record. A channel record with this message ID must exist, because it is updated
     * without a null check.
     */
    public void saveChannelMessage(Message message) {
        if (message.isChannelMessage()) {
            ChannelMessageRepository db = DatabaseHub.channelMessageRepository;
            ChannelMessage channelMessage = db.findByMessageId(message.getMid());
            channelMessage.setDBMessage(DbUtils.createGson().toJson(message));
            db.update(channelMessage);
        }
    }

    /**
     * A deleted message is no longer tracked as a pending download.
     */
    public void removeMessage(Message message) {
        if (message == null || message.getMid() == null) return;
        if (pendingMessages != null) pendingMessages.remove(message.getMid());
        if (pendingProgress != null) pendingProgress.remove(message.getMid());
    }

    /**
     * Registers the message in the pending maps and starts the download through ChatController,
     * turning its SyncCallback events into MediaDownloadListener calls. onNameChanged marks
     * completion, onRangeUpdated reports a percent, onStatusChanged reports failure and
     * onCountChanged passes its count on as progress.
     */
    protected void startDownload(final Message message, MediaDownloadListener listener) {
        if (pendingMessages == null) {
            pendingMessages = new HashMap<>();
        }
        if (pendingProgress == null) {
            pendingProgress = new HashMap<>();
        }
        pendingMessages.put(message.getMid(), message);
        // Progress starts at 0 bytes so that onRangeUpdated can add each range to it.
        pendingProgress.put(message.getMid(), 0);

        ChatController chatController = ChatController.getInstance();

        chatController.downloadMedia(message, false, new SyncCallback() {
            @Override
            public void onNameChanged(String messageId, String newName) {
                // A name change for this message means the file was saved under newName. The path
                // goes into the message, into its media JSON together with is_uploading 4, and
                // into the original local path.
                if (messageId != null && messageId.equalsIgnoreCase(message.getMid())) {
                    message.setLocalPath(newName);
                    message.setIsUploading(4);

                    JSONObject messageBody = message.getBodyObject();
                    if (messageBody != null) {
                        JSONObject mediaObject = messageBody.optJSONObject("media");
                        if (mediaObject == null) {
                            mediaObject = new JSONObject();
                        }
                        JsonUtils.putString(mediaObject, "local_path", newName);
                        JsonUtils.putInt(mediaObject, "is_uploading", 4);
                        JsonUtils.putJsonObject(messageBody, "media", mediaObject);

                        message.setMsgBody(messageBody.toString());
                    }
                    message.setOriginalLocalPath(newName);

                    message.setIsUploading(4);

                    saveChannelMessage(message);

                    // Update message in chat.

                    AItem chat = ChatActionController.getInstance().getChatView().getCurrentChat();

                    // The message is inserted into the message table, the listener is told and the
                    // pending entries are dropped only while the chat view has a current chat. A
                    // message with no chat user takes that chat's ID.
                    if (chat != null) {
                        if (StringHelper.isNullOrEmptyString(message.getChatUser())) {
                            message.setChatUser(chat.getId());
                        }

                        DatabaseHub.messageRepository.insertMessage(message);

                        if (listener != null) {
                            listener.onDownloadComplete(message);
                        }

                        if (pendingMessages != null) {
                            pendingMessages.remove(messageId);
                        }
                        if (pendingProgress != null) {
                            pendingProgress.remove(messageId);
                        }
                    }
                }
            }

            @Override
            public void onRangeUpdated(String msgId, int startPos, int totalLength) {
                // The message is looked up in pendingMessages, and IDs not being tracked are
                // ignored.
                if (msgId == null || msgId.isEmpty()) {
                    return;
                }
                Message message = null;
                if (pendingMessages != null && pendingMessages.containsKey(msgId)) {
                    message = pendingMessages.get(msgId);
                }

                if (message == null) {
                    return;
                }

                int position = 0;
                if (pendingProgress.containsKey(msgId)) {
                    position = pendingProgress.get(msgId);
                }

                // startPos is added to the running byte count. Example: with 512 stored, startPos
                // 512 and totalLength 2048 give position 1024 and 50 percent. The percent is
                // capped at 100 and stays 0 when either value is 0.
                position += startPos;

                double percent = 0;
                if (position != 0 && totalLength != 0) {
                    percent = (100 * position * 1f) / totalLength;
                }
                if (percent > 100) percent = 100;

                if (pendingMessages == null) {
                    pendingMessages = new HashMap<>();
                }
                // The new count is stored back, so the next range adds onto it.
                pendingMessages.put(message.getMid(), message);

                if (pendingProgress == null) {
                    pendingProgress = new HashMap<>();
                }
                pendingProgress.put(message.getMid(), position);

                if (listener != null) {
                    listener.onDownloadProgress(msgId, (int) percent);
                }
            }

            // Any status change is reported as a failure, and the message is dropped from
            // pendingMessages.
            @Override
            public void onStatusChanged(String messageId, int status) {
                if (listener != null) {
                    listener.onDownloadFailed();
                }
                if (pendingMessages != null) {
                    pendingMessages.remove(messageId);
                }
            }

            @Override
            public void onCountChanged(String messageId, int count) {
                if (listener != null) {
                    listener.onDownloadProgress(messageId, count);
                }
            }
        });
    }

    /**
     * Without a network the user gets an alert and the listener hears nothing. Otherwise the label
     * is set to downloading and the download starts.
     */
    protected void downloadIfConnected(Message message, MediaDownloadListener listener) {
        ChatActionController actionController = ChatActionController.getInstance();
        if (!actionController.isNetworkAvailable()) {
            App.instance.showAlertPopup(ThemeHelper.getString("no_connection_found"));
            return;
        }

        LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("downloading"));

        startDownload(message, listener);
    }

    /**
     * Audio messages request audio access, and every other type requests image and video access. A
     * denied request ends without any listener call.
     */
    public void requestPermissionAndDownload(final Message message, final MediaDownloadListener listener) {

        PermissionsManager.FileType fileType = PermissionsManager.FileType.IMAGES_AND_VIDEOS;

        if ("audio".equals(message.getMsgType())) {
            fileType = PermissionsManager.FileType.AUDIOS;
        }

        PermissionsManager.getInstance().requestMediaPermission(fileType, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    downloadIfConnected(message, listener);
                }
            }
        });
    }


    /**
     * Called by notifyEventMatch with the event whose ID matched.
     */
    public interface EventMessageListener {
        void onEventMatched(EventMessageModel model);
    }

    /**
     * Parses an event_message body with DbUtils' Gson and calls the listener when its event ID
     * equals parentId, ignoring case. Other types, a null argument or a missing listener do
     * nothing.
     */
    public void notifyEventMatch(String parentId, Message message, EventMessageListener eventMessageListener) {
        if (parentId == null || message == null || message.getMsgType() == null || !message.getMsgType().equalsIgnoreCase("event_message")) {
            return;
        }
        String body = message.getMsgBody();

        MessageDetail messageDetail = DbUtils.createGson().fromJson(body, MessageDetail.class);

        if (messageDetail != null) {
            EventMessageModel eventMessage = messageDetail.getEventMessage();
            if (eventMessage != null) {

                String eventId = eventMessage.getEventID();
                if (eventId != null && eventId.equalsIgnoreCase(parentId) && eventMessageListener != null) {
                    eventMessageListener.onEventMatched(eventMessage);
                }
            }
        }
    }

    /**
     * Uses the same one-hour window as isRecentMessage, but on the creation date in milliseconds.
     * A message without a creation date is treated as recent, and a deleted one never is.
     */
    public boolean isRecentCreated(Date comparedTo, com.ixnenex.octochat.model.Message message) {
        if (message == null || message.isMarkDeleted()) {
            return false;
        }


        if (comparedTo == null) {
            comparedTo = new Date();
        }

        Date createdAt = message.getCreatedAt();

        if (createdAt == null) {
            return true;
        }

        long msgTime = createdAt.getTime();

        long diff = comparedTo.getTime() - msgTime;

        return (diff >= 0 && diff <= 1 * 60 * 60 * 1000);
    }

    /**
     * Syncs the calendar row first, even when the event type is empty. Then, for an event with a
     * type, every stored event message in the chat whose event ID matches is merged with
     * updateModel and saved. Bodies are parsed with MessageFactory's Gson and written back with
     * DbUtils' Gson.
     */
    public void updateEventMessages(EventMessageModel eventMsg, String chatUser) {
        syncCalendarEvent(eventMsg);
        if (eventMsg != null && !StringHelper.isNullOrEmptyString(eventMsg.getEventType())) {
            String eventID = eventMsg.getEventID();

            List<Message> fetchMessages = DatabaseHub.messageRepository.getMessagesOfType(chatUser, "event_message");

            if (fetchMessages != null && fetchMessages.size() > 0) {
                for (Message message : fetchMessages) {
                    MessageDetail msgDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
                    if (msgDetail != null) {
                        EventMessageModel eventMessage = msgDetail.getEventMessage();
                        if (eventMessage != null && eventMessage.getEventID() != null && eventMessage.getEventID().equals(eventID)) {
                            msgDetail.getEventMessage().updateModel(eventMsg);
                            message.setMsgBody(DbUtils.createGson().toJson(msgDetail));
                            DatabaseHub.messageRepository.updateMessage(message);
                        }
                    }

                }
            }
        }
    }

    // Cancel the reminders of all event messages in the chat
    public void cancelEventReminders(String chatUser) {
        Context context = ContextHost.INSTANCE.getContext();
        if (!StringHelper.isNullOrEmptyString(chatUser)) {
            List<Message> fetchMessages = DatabaseHub.messageRepository.getMessagesOfType(chatUser, "event_message");

            if (fetchMessages != null && fetchMessages.size() > 0) {
                for (Message message : fetchMessages) {
                    MessageDetail msgDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
                    if (msgDetail != null) {
                        EventMessageModel eventMessage = msgDetail.getEventMessage();
                        if (eventMessage != null && eventMessage.getEventID() != null) {
                            // The notification ID is the event ID parsed as an int, so event IDs
                            // must be decimal integer strings.
                            LocalNotifier.getInstance().cancelNotification(context, Integer.parseInt(eventMessage.getEventID()));
                        }
                    }
                }
            }
        }
    }

    // Update poll messages
    public void updatePollMessages(Message pollMsg) {
        if (pollMsg != null && pollMsg.getMsgType().equalsIgnoreCase("poll_message")) {
            String eventID;
            MessageDetail msgDetail = MessageFactory.createGson().fromJson(pollMsg.getMsgBody(), MessageDetail.class);
            if (msgDetail != null) {
                String pollCommand = msgDetail.getMessage();
                // Only a poll_update command that carries a poll model is spread. Its poll model
                // and end date are copied into every stored poll message of the same chat with
                // that poll ID.
                if (pollCommand != null && pollCommand.equalsIgnoreCase("poll_update") && msgDetail.getPollMessage() != null) {
                    eventID = msgDetail.getPollMessage().getPollID();
                } else {
                    return;
                }

                List<Message> fetchMessages = DatabaseHub.messageRepository.getMessagesOfType(pollMsg.getChatUser(), "poll_message");

                if (fetchMessages != null && fetchMessages.size() > 0) {
                    for (Message message : fetchMessages) {
                        MessageDetail pollMsgDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
                        if (pollMsgDetail != null) {
                            PollMessageModel pollMessage = pollMsgDetail.getPollMessage();
                            if (pollMessage != null) {
                                String eventId = pollMessage.getPollID();
                                if (eventId != null && eventId.equals(eventID)) {
                                    pollMsgDetail.setPollMessage(msgDetail.getPollMessage());
                                    pollMsgDetail.setPollEndDate(msgDetail.getPollEndDate());
                                    message.setMsgBody(MessageFactory.createGson().toJson(pollMsgDetail));
                                    DatabaseHub.messageRepository.updateMessage(message);
                                }
                            }

                        }

                    }
                }
            }
        }

    }

    /**
     * Opens the cropper on the image and, after a crop, uploads the new image through
     * AccountManager. The profile image is set before the upload and put back to the old one if
     * the upload fails. The loader shows during the upload and is hidden on either result, and
     * navigation is re-enabled only on success.
     */
    public void changeProfileImage(String imagePath) {
        Uri imageUri = Uri.parse(imagePath);
        if (!MediaFileHelper.isScopedStorage() && !imagePath.startsWith("file://") && !imagePath.startsWith("content://")) {
            imageUri = Uri.parse("file://" + imagePath);
        }
        ChatActionController.getInstance().cropImage(imageUri, ImageCropView.CropFor.PROFILE_IMAGE, new GalleryView.SelectionCallback() {
            @Override
            public void onImageSelected(JSONObject selectedImage) {

                // A crop result without an image URL changes nothing.
                if (selectedImage != null && !selectedImage.optString("image").isEmpty()) {
                    String url = selectedImage.optString("image");
                    Profile profile = Core.INSTANCE.getCurrentProfile();
                    String oldImage = profile.getImage();
                    profile.setImage(url);
                    LoaderPopupView.getInstance().showOnMainThread(null);
                    // call account api to update profile image
                    AccountManager accountManager = new AccountManager();
                    accountManager.updateProfile(profile, new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            MainThread.INSTANCE.run(() -> {
                                LoaderPopupView.getInstance().hide();
                                ChatActionController.getInstance().setNavigationEnabled(true);
                            });
                        }

                        @Override
                        public void onError(int error) {
                            MainThread.INSTANCE.run(() -> {
                                profile.setImage(oldImage);
                                LoaderPopupView.getInstance().hide();
                            });
                        }
                    });
                }
            }

            @Override
            public void onImagesSelected(JSONArray mediaImages) {


            }
        });
    }

    /**
     * Builds the action sheet for a media message as an array of objects with key, title, color
     * and separator_color, read from four parallel arrays of equal length. Channel admins get
     * all_media, show_in_channel, share, save_to_gallery and cancel for any media type. Other
     * users get all_media, show_in_chat, delete and cancel, except that non-GIF images add
     * view_in_gallery, rotate and set_as_profile_photo. Delete uses the destructive color, cancel
     * the primary color, and the last entry has separator 0. An unknown type gives an empty array,
     * and a null type throws, as a String switch does.
     */
    public JSONArray buildMenuOptions(String type, boolean isGif, boolean isChannelAdmin) {
        String[] options = null;
        String[] titles = null;
        int[] colors = null;
        int[] separatorColors = null;

        switch (type) {
            case "image":
                if (isGif) {
                    if (isChannelAdmin) {
                        options = new String[]{"all_media", "show_in_channel", "share", "save_to_gallery", "cancel"};
                        titles = new String[]{ThemeHelper.getString(options[0]), ThemeHelper.getString(options[1]), ThemeHelper.getString(options[2]), ThemeHelper.getString(options[3]), ThemeHelper.getString("cancel_small")};
                        int titleColor = ThemeHelper.getColorId("navigation_title");
                        int destructiveColor = ThemeHelper.getColorId("delete_button");
                        int primaryColor = ThemeHelper.getColorId("gochat_blue");
                        colors = new int[]{titleColor, titleColor, titleColor, titleColor, primaryColor};

                        int separatorColor = ThemeHelper.getColorId("separator_top");
                        separatorColors = new int[]{separatorColor, separatorColor, separatorColor, separatorColor, 0};
                    } else {
                        options = new String[]{"all_media", "show_in_chat", "delete", "cancel"};
                        titles = new String[]{ThemeHelper.getString(options[0]), ThemeHelper.getString(options[1]), ThemeHelper.getString("delete_small"), ThemeHelper.getString("cancel_small")};
                        int normalColor = ThemeHelper.getColorId("navigation_title");
                        int destructiveColor = ThemeHelper.getColorId("delete_button");
                        int primaryColor = ThemeHelper.getColorId("gochat_blue");
                        colors = new int[]{normalColor, normalColor, destructiveColor, primaryColor};

                        int separatorColor = ThemeHelper.getColorId("separator_top");
                        separatorColors = new int[]{separatorColor, separatorColor, separatorColor, 0};
                    }
                } else {
                    if (isChannelAdmin) {
                        options = new String[]{"all_media", "show_in_channel", "share", "save_to_gallery", "cancel"};
                        titles = new String[]{ThemeHelper.getString(options[0]), ThemeHelper.getString(options[1]), ThemeHelper.getString(options[2]), ThemeHelper.getString(options[3]), ThemeHelper.getString("cancel_small")};
                        int titleColor = ThemeHelper.getColorId("navigation_title");
                        int destructiveColor = ThemeHelper.getColorId("delete_button");
                        int primaryColor = ThemeHelper.getColorId("gochat_blue");
                        colors = new int[]{titleColor, titleColor, titleColor, titleColor, primaryColor};

                        int separatorColor = ThemeHelper.getColorId("separator_top");
                        separatorColors = new int[]{separatorColor, separatorColor, separatorColor, separatorColor, 0};
                    } else {
                        options = new String[]{"all_media", "show_in_chat", "view_in_gallery", "rotate", "set_as_profile_photo", "delete", "cancel"};
                        titles = new String[]{ThemeHelper.getString(options[0]), ThemeHelper.getString(options[1]), ThemeHelper.getString(options[2]), ThemeHelper.getString(options[3]), ThemeHelper.getString(options[4]), ThemeHelper.getString("delete_small"), ThemeHelper.getString("cancel_small")};
                        int titleColor = ThemeHelper.getColorId("navigation_title");
                        int destructiveColor = ThemeHelper.getColorId("delete_button");
                        int primaryColor = ThemeHelper.getColorId("gochat_blue");
                        colors = new int[]{titleColor, titleColor, titleColor, titleColor, titleColor, destructiveColor, primaryColor};

                        int separatorColor = ThemeHelper.getColorId("separator_top");
                        separatorColors = new int[]{separatorColor, separatorColor, separatorColor, separatorColor, separatorColor, separatorColor, 0};
                    }
                }
                break;
            case "video":
            case "audio": {
                if (isChannelAdmin) {
                    options = new String[]{"all_media", "show_in_channel", "share", "save_to_gallery", "cancel"};
                    titles = new String[]{ThemeHelper.getString(options[0]), ThemeHelper.getString(options[1]), ThemeHelper.getString(options[2]), ThemeHelper.getString(options[3]), ThemeHelper.getString("cancel_small")};
                    int titleColor = ThemeHelper.getColorId("navigation_title");
                    int destructiveColor = ThemeHelper.getColorId("delete_button");
                    int primaryColor = ThemeHelper.getColorId("gochat_blue");
                    colors = new int[]{titleColor, titleColor, titleColor, titleColor, primaryColor};

                    int separatorColor = ThemeHelper.getColorId("separator_top");
                    separatorColors = new int[]{separatorColor, separatorColor, separatorColor, separatorColor, 0};
                } else {
                    options = new String[]{"all_media", "show_in_chat", "delete", "cancel"};
                    titles = new String[]{ThemeHelper.getString(options[0]), ThemeHelper.getString(options[1]), ThemeHelper.getString("delete_small"), ThemeHelper.getString("cancel_small")};
                    int normalColor = ThemeHelper.getColorId("navigation_title");
                    int destructiveColor = ThemeHelper.getColorId("delete_button");
                    int primaryColor = ThemeHelper.getColorId("gochat_blue");
                    colors = new int[]{normalColor, normalColor, destructiveColor, primaryColor};

                    int separatorColor = ThemeHelper.getColorId("separator_top");
                    separatorColors = new int[]{separatorColor, separatorColor, separatorColor, 0};
                }
            }
            break;
        }

        JSONArray array = new JSONArray();
        if (options != null) {
            int i = 0;
            for (String key : options) {
                String title = titles[i];
                int color = colors[i];
                int separatorColor = separatorColors[i];


                JSONObject option = new JSONObject();
                JsonUtils.putString(option, "key", key);
                JsonUtils.putString(option, "title", title);
                JsonUtils.putInt(option, "color", color);
                JsonUtils.putInt(option, "separator_color", separatorColor);


                array.put(option);
                i++;
            }
        }
        return array;
    }

    /**
     * Parses an event message and returns its event model, with side effects: a reminder is
     * scheduled, the calendar row is synced and stored messages of the same event are updated.
     * Other types, or a null parse result, give null.
     */
    public EventMessageModel parseEventMessage(Message massage) {
        if (massage == null || massage.getMsgType() == null || !massage.getMsgType().equalsIgnoreCase("event_message")) {
            return null;
        } else {
            MessageDetail msgDetail = MessageFactory.createGson().fromJson(massage.getMsgBody(), MessageDetail.class);

            if (msgDetail != null) {
                EventMessageModel eventMessage = msgDetail.getEventMessage();
                LocalNotifier.getInstance().scheduleReminder(eventMessage);

                updateEventMessages(eventMessage, massage.getChatUser());

                return eventMessage;
            }
        }

        return null;
    }

    /**
     * Loads the stored Event with the same ID or starts a new one, copies the model's fields onto
     * it, and adds the message ID to its message list once. The message must not be null. The
     * event is returned without being saved here.
     */
    public Event toEvent(EventMessageModel eventMsg, Message massage) {
        if (eventMsg == null) {
            return null;
        }

        String eventID = eventMsg.getEventID();
        Event event = DatabaseHub.eventsDatabaseManager.findEventById(eventID);
        if (event == null) {
            event = new Event();
        }

        event.setEventGroupId(massage.getChatUser());
        event.setEventId(eventID);

        copyEventFields(event, eventMsg);

        List<String> messageIds = event.getMessageIdsList();

        // An empty or missing list is replaced by a new one holding only this message's ID.
        if (messageIds == null || messageIds.size() == 0) {
            messageIds = new ArrayList<>();
            messageIds.add(massage.getMid());
        } else {
            String mid = massage.getMid();
            if (!messageIds.contains(mid)) {
                messageIds.add(mid);
            }
        }
        event.setMessageIds(messageIds);

        return event;
    }

    /**
     * Rebuilds an event model from a stored Event by reading back the JSON strings written by
     * copyEventFields. The creator holds username and mobileNumber, the cancellation holds
     * deleted_event and reason, and the location holds longitude, latitude and name.
     */
    public EventMessageModel toEventMessageModel(Event event) {
        if (event == null) {
            return null;
        }

        EventMessageModel eventMessageModel = new EventMessageModel();

        String eventGroupId = event.getEventGroupId();
        String eventId = event.getEventId();
        eventMessageModel.setEventGroupId(eventGroupId);
        eventMessageModel.setEventID(eventId);
        eventMessageModel.setEventName(event.getEventName());
        eventMessageModel.setEventDescription(event.getEventDescription());
        eventMessageModel.setMaybeGoingUsers(event.getMaybeGoingUsersList());
        eventMessageModel.setGoingUsers(event.getGoingUsersList());
        eventMessageModel.setNotGoingUsers(event.getNotGoingUsersList());

        String eventCreatorStr = event.getEventCreator();

        if (eventCreatorStr != null) {
            JSONObject creatorObject = JsonUtils.parseJsonObject(eventCreatorStr);
            if (creatorObject != null) {
                String userName = creatorObject.optString("username");
                String mobileNumber = creatorObject.optString("mobileNumber");
                MessageUser messageUser = new MessageUser();

                messageUser.setUsername(userName);
                messageUser.setMobileNumber(mobileNumber);

                eventMessageModel.setEventCreator(messageUser);
            }
        }

        CancelledEventModel cancelledEvent = new CancelledEventModel();

        String eventCancellationStr = event.getEventCancellation();

        if (eventCancellationStr != null) {
            JSONObject cancelledObject = JsonUtils.parseJsonObject(eventCancellationStr);
            if (cancelledObject != null) {
                boolean isCancelled = cancelledObject.optBoolean("deleted_event");
                String reason = cancelledObject.optString("reason");

                cancelledEvent.setDeleted(isCancelled);
                cancelledEvent.setReason(reason);

                eventMessageModel.setCancelledEvent(cancelledEvent);
            }
        }

        // A location is built only when both coordinates are present, so an event with one
        // coordinate gets none.
        JSONObject location = JsonUtils.parseJsonObject(event.getLocation());

        if (location != null && location.has("longitude") && location.has("latitude")) {
            double eventLongitude = location.optDouble("longitude");
            double eventLatitude = location.optDouble("latitude");

            String eventLocationName = location.optString("name");

            LocationMessage eventLocation = new LocationMessage();

            eventLocation.setLongitude(eventLongitude);
            eventLocation.setLatitude(eventLatitude);
            eventLocation.setLocationName(eventLocationName);
            eventMessageModel.setEventLocation(eventLocation);
        }
        eventMessageModel.setEventImage(event.getEventImage());
        eventMessageModel.setCreationDate(event.getEventCreationDate());
        eventMessageModel.setStartDate(event.getStartTime());
        eventMessageModel.setEndDate(event.getEndTime());

        return eventMessageModel;
    }

    /**
     * Copies model fields onto an Event. Creator, cancellation and location are stored as JSON
     * under the keys toEventMessageModel reads, and each is left untouched when the model lacks
     * it. deleted_event is taken from isEventCancelled rather than from the cancellation model.
     */
    public void copyEventFields(Event event, EventMessageModel eventMessageModel) {
        event.setEventName(eventMessageModel.getEventName());
        event.setEventDescription(eventMessageModel.getEventDescription());
        event.setMaybeGoingUsers(eventMessageModel.getMaybeGoingUsers());
        event.setGoingUsers(eventMessageModel.getGoingUsers());
        event.setNotGoingUsers(eventMessageModel.getNotGoingUsers());

        MessageUser eventCreator = eventMessageModel.getEventCreator();

        if (eventCreator != null) {
            JSONObject creatorObject = new JSONObject();

            JsonUtils.putString(creatorObject, "username", eventCreator.getUsername());
            JsonUtils.putString(creatorObject, "mobileNumber", eventCreator.getMobileNumber());

            event.setEventCreator(creatorObject.toString());
        }

        CancelledEventModel cancelledEvent = eventMessageModel.getCancelledEvent();

        if (cancelledEvent != null) {
            JSONObject cancellationObject = new JSONObject();

            JsonUtils.putValue(cancellationObject, "deleted_event", eventMessageModel.isEventCancelled());
            JsonUtils.putString(cancellationObject, "reason", cancelledEvent.getReason());

            event.setEventCancellation(cancellationObject.toString());
        }

        LocationMessage eventLocation = eventMessageModel.getEventLocation();

        if (eventLocation != null) {
            double eventLongitude = eventLocation.getLongitude();
            double eventLatitude = eventLocation.getLatitude();
            String locationName = eventLocation.getLocationName();
            JSONObject location = new JSONObject();

            JsonUtils.putValue(location, "longitude", eventLongitude);
            JsonUtils.putValue(location, "latitude", eventLatitude);
            JsonUtils.putString(location, "name", locationName);

            event.setLocation(location);
        }

        event.setEventImage(eventMessageModel.getEventImage());
        event.setEventCreationDate(eventMessageModel.getCreationDate());
        event.setStartTime(eventMessageModel.getStartDate());
        event.setEndTime(eventMessageModel.getEndDate());
    }

    // Opens a scanned media file in a viewer once the media scanner has indexed it
    public class MediaScanOpener implements MediaScannerConnection.MediaScannerConnectionClient {
        private Uri fileUri;
        private MediaScannerConnection scannerConnection;

        /**
         * Connecting starts the flow: the scan request follows in onMediaScannerConnected and the
         * viewer opens in onScanCompleted.
         */
        public MediaScanOpener(Context context, Uri uri) {
            fileUri = uri;
            scannerConnection = new MediaScannerConnection(context, this);
            scannerConnection.connect();
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The connection is closed after each completed scan, whether or not a path came back.
            if (path != null && !path.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                boolean isScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                if (!path.contains("content") && isScopedStorage) {
                    String imageFolder = MediaFileHelper.getStorageDirForType("image", "");
                    String[] parts = path.split("/");
                    String relativePath = imageFolder + "/" + parts[parts.length - 1];
                    ContextHost host = ContextHost.INSTANCE;
                    File file = new File(host.getContext().getFilesDir(), relativePath);
                    if (file.exists()) {
                        String packageName = App.instance.getPackageName();
                        intent.setDataAndType(FileProvider.getUriForFile(host.getContext(), packageName, file),
                                "image/*");
                        try {
                            if (intent.resolveActivity(App.instance.mainActivity.getPackageManager()) != null) {
                                App.instance.mainActivity.startActivity(intent);
                            } else {
                                Log.d(TAG, "onScanCompleted: ");
                            }
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                    } else {
                        ChatActionController.getInstance().showToast("Media File not found");
                    }
                } else {
                    // Otherwise the scanner's URI is opened, or the path itself when the scanner
                    // returned no URI.
                    if (uri == null) {
                        intent.setData(Uri.parse(path));
                    } else {
                        intent.setData(uri);
                    }
                    try {
                        Activity activity = App.instance.mainActivity;
                        if (activity != null) {
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                }
                scannerConnection.disconnect();
                return;
            }
            scannerConnection.disconnect();
        }

        @Override
        public void onMediaScannerConnected() {
            // The scan starts only once the connection is up.
            scannerConnection.scanFile(fileUri.toString(), null);
        }
    }

    /**
     * Callbacks that startDownload sends as a download advances; ensureMediaLocal forwards them to
     * the main thread.
     */
    public interface MediaDownloadListener {
        void onDownloadFailed();

        void onDownloadProgress(String messageId, int progress);

        void onDownloadComplete(Message message);
    }

}
