package com.ixnenex.octochat.views.chat;

import android.content.ContentResolver;
import android.graphics.Point;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.event.MessageSummary;
import app.event.TimestampItem;
import app.event.WallpaperResponse;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.media.MediaHelper;
import app.service.message.ServiceEnvelope;
import app.util.Logger2;
import app.util.MessageAscComparator;
import app.util.MessageFactory;

import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.model.Roster;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.cells.chat.CounterCell;
import com.ixnenex.octochat.core.components.CellListBase;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.components.LinkPreview;
import com.ixnenex.octochat.views.chat.holders.DateHeaderHolder;
import com.ixnenex.octochat.views.chat.holders.IncomingMessageHolder;
import com.ixnenex.octochat.views.chat.holders.OutGoingMessageHolder;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.common.MessageStatusView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.GsonHelper;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.StringHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener
        , ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener, MessagesListAdapter.d_2<Message>
        , MessagesListAdapter.h_2, MessagesListAdapter.e_2<Message>, MessagesListAdapter.c_2, AttachmentMenu2.OnAttachmentPressListener, ChatEventManager.ChatEventListener
        , InstantMessageManager.MessageListener, Core.MessagesObserver, CellListBase.ToggleListener, MessagesListAdapter.i_2 {
    private static final String TAG = ChatView.class.getSimpleName();
    public List<Message> messages;

    protected MessageOptionsView chatCallbacks;

    protected LinearLayout contentLayout;
    protected ImageView backgroundImage;
    protected CounterCell bottomBar;
    protected NestedScrollView scrollView;
    protected com.ixnenex.octochat.chatkit.messages.b_2 messagesList;
    protected LinkPreview attachmentPanel;

    protected MessageHolders.b_2 holderConfig;
    public ChatMessagesAdapter messagesAdapter;
    protected String chatId;
    protected int backgroundImageHeight;
    private MediaHelper mediaHelper;
    private HttpURLConnection activeConnection;
    protected ChatMessageView chatMessageView;

    protected String chatUserId;
    protected MessageStatusView dialogHelper;
    protected ArrayList<Message> selectedMessages;
    protected List<Integer> selectedPositions;
    protected int highlightIndex = -1;
    private RequestHandle linkFetcher;
    protected String copiedText;
    protected Runnable pendingRunnable;
    protected Runnable pendingAction;
    protected ChatModel chatModel;
    protected Author author;
    protected JSONObject extraData;
    protected TreeMap<Long, List<com.ixnenex.model.Message>> messagesByDate;
    protected String audioFilePath;
    protected List<com.ixnenex.model.Message> dbMessages2;
    protected JSONObject pendingOptions;
    protected HashMap<String, JSONObject> bodyCache;
    protected Author channelAuthor;
    protected Author contactAuthor;
    public HashMap<String, Message> messagesById;


    // chat bottom panel components
    protected FrameLayout container;
    protected ChatInputBar inputBar;
    @Override
    protected void showPopupMenu() {
        JSONArray array = new JSONArray();
        TreeMap<Integer, String> map = getSettingsData();
        if (map != null) {
            // this is delegated to sub classes
            addMenuOptions(array, map);

            // The popup is shown and tracked only when subclasses add at least one option.
            if (array.length() > 0) {
                chatCallbacks = new MessageOptionsView(getContext());
                chatCallbacks.setCellHeight(dpToPx(53));
                chatCallbacks.setDataSource(array);

                chatCallbacks.listener = (name, data) -> dismissPopup(name, data);
                popupView = new PopupFactory.PopupBuilder(getContext());
                popupView.setContent(chatCallbacks);
                PopupOverlay.getInstance().showAttachment(popupView.build());

                EventTracker.getInstance().trackEvent("OPEN_CHAT_CLICK_OPTIONS");
            }

        }
    }
    protected void trackMediaMessage(com.ixnenex.model.Message dbMessage, String mid) {

        if (mid == null || dbMessage == null) {
            return;
        }
        String msgType = dbMessage.getMsgType();
        // Only image and video messages are grouped. The mid must parse as a long because it is
        // used as the TreeMap key. For example, mid "1700" gives key 1700L, while a non-numeric
        // mid is ignored.
        if (msgType != null && (msgType.equalsIgnoreCase("image") || msgType.equalsIgnoreCase("video"))) {

            if (!JsonUtils.isLong(mid)) {
                return;
            }

            if (extraData == null) {
                extraData = new JSONObject();
            }

            long tmstmp = Long.parseLong(mid);
            // extraData remembers mids that were removed once. A message arriving later with the
            // same mid is then treated as deleted too, so a removed group does not come back.
            boolean shouldBeDeleted = dbMessage.isMarkDeleted() || dbMessage.getIsDeleted() || extraData.has(mid);

            String sender = dbMessage.getGroupChatSender();
            if (messagesByDate != null && shouldBeDeleted) {
                messagesByDate.remove(tmstmp);
                JsonUtils.putString(extraData, mid, mid);
            } else {
                if (messagesByDate == null) {
                    messagesByDate = new TreeMap<>();
                }
                List<com.ixnenex.model.Message> ls = null;
                if (messagesByDate.containsKey(tmstmp)) {
                    ls = messagesByDate.get(tmstmp);
                }
                if (ls == null) {
                    ls = new ArrayList<>();
                }

                // A message joins an existing group only when its sender equals the sender of the
                // group's first message (two null senders count as equal) or when the chat is a
                // channel. Otherwise it is dropped, not given a new group. Duplicates are not
                // added twice.
                if (ls.size() > 0) {
                    com.ixnenex.model.Message ms = ls.get(0);
                    String s = ms.getGroupChatSender();
                    // same sender?
                    if ((s == null && sender == null) || ((s != null && s.equalsIgnoreCase(sender)) || chatModel.isChannel())) {
                        if (!ls.contains(dbMessage)) {
                            ls.add(dbMessage);
                        }
                        messagesByDate.put(tmstmp, ls);
                    }
                } else {
                    ls.add(dbMessage);
                    messagesByDate.put(tmstmp, ls);
                }

            }

        }
    }

    protected void showImagePreview(JSONObject jsonObject, boolean removeFromGallery) {

        if (jsonObject == null) {
            return;
        }

        Uri uri = null;
        // the image may be given either as a Uri or as a string
        Object u = jsonObject.opt("image");
        if (u instanceof Uri) {
            uri = (Uri) u;
        } else if (u instanceof String) {
            String image = (String) u;
            uri = Uri.parse(image);
        }

        boolean isFromGalleryRow = jsonObject.optBoolean("isFromGalleryRow");

        ImageEditView imageEditView = ChatActionController.getInstance().createChatView(getContext(), chatModel);

        // Under scoped storage the picked image is first copied into app storage and removed from
        // the MediaStore. The URI is then switched to the local file, so later sending no longer
        // depends on the gallery entry. If the copy fails, the original URI is kept.
        if (removeFromGallery && MediaFileHelper.isScopedStorage()) {

            String pathname = MediaFileHelper.copyToLocalWithName(uri, "image", MediaFileHelper.getNameAfterSlash(uri.toString()));

            if (pathname != null) {
                File file = new File(pathname);
                deleteFromMediaStore(getContext(), uri.toString());
                uri = Uri.fromFile(file);
            }
        }
        // finalUri is taken after the possible switch to the local file, so onDismiss and
        // addImageToGallery act on the file actually being sent.
        final Uri finalUri = uri;

        imageEditView.setImageUri(uri);

        // The typed text is read once, when the editor opens. It becomes the default caption and
        // is cleared from the input only when the image is sent.
        String text = getInputText();

        imageEditView.callback = new ImageEditView.SendCallback() {

            @Override
            public void send(String imgCaption, JSONObject tagsJson, String uri1, JSONObject data, boolean isExtra) {
                // The flag is set only when sending happens while some view other than a chat is
                // on top.
                if (mNavigationView != null && !(mNavigationView.getCurrentView() instanceof ChatView)) {
                    setNavigationFlag(true);
                }

                if (!text.isEmpty()) {
                    clearInputText();
                }
                com.ixnenex.model.Message dbMessage = MessageFactory.create(Core.INSTANCE.getMessageId(), chatModel.getId());

                MessageDetail messageDetail = new MessageDetail();
                MediaDetail media = new MediaDetail();

                Uri uriImage = Uri.parse(uri1);

                dbMessage.setLocalPath(uri1);
                media.setLocalPath(uri1);

                String ext = MediaFileHelper.getUriExtension(uriImage);

                dbMessage.setFileType(ext);
                media.setFileType(ext);
                messageDetail.setTagsData(tagsJson);
                // The message is marked as uploading and built into the UI before it is handed to
                // the manager. The manager call is posted to the main thread, so the bubble
                // appears first.
                dbMessage.setIsUploading(1);

                if (inputBar != null && inputBar.getReplyID() != null) {
                    dbMessage.setReplyTo(inputBar.getReplyID());
                    messageDetail.setReplyTo(inputBar.getReplyID());
                }
                dbMessage.setCaption(imgCaption);

                media.setCaption(imgCaption);

                if (removeFromGallery) {

                    PermissionsManager.getInstance().addImageToGallery(finalUri.getPath(), chatModel.getId(), false);
                }


                messageDetail.setMedia(media);

                dbMessage.setMsgType("image");
                messageDetail.setMessageType("image");
                dbMessage.setIsSender(true);
                dbMessage.setChatType(chatModel.getTrueChatType());

                dbMessage.setMsgBody(GsonHelper.getGson().toJson(messageDetail));
                dbMessage.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());

                // create the UI message for the chat
                buildImageMessage(chatModel.mChat, dbMessage, false, false);

                Date date = new Date();

                postToMainThread(() -> sendToManager(date, dbMessage));


                EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_PICTURE"
                        , chatId, new String[]{dbMessage.getMid(), chatUserId}, getChatType());

            }

            private void sendToManager(Date date, com.ixnenex.model.Message dbMessage) {
                Logger2.logTiming(date, "Before Sending image to Manager!!");
                prepareMessageForSend(dbMessage, contactAuthor);
            }

            @Override
            public void onDismiss() {
                // Closing the editor without sending removes the temporary image. Images chosen
                // from the gallery row are left alone. Under scoped storage the removal goes
                // through the ContentResolver; otherwise the file is deleted directly.
                if (removeFromGallery && finalUri != null && !isFromGalleryRow) {
                    if (MediaFileHelper.isScopedStorage()) {

                        ContentResolver contentResolver = getContext().getContentResolver();

                        try {
                            final int isDeleted = contentResolver.delete(finalUri, null, null);
                            Logger2.debug(TAG, "-->chat deleted media =" + isDeleted);
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                    } else {
                        File file = new File(finalUri.getPath());
                        if (file.exists()) {
                            boolean isDeleted = file.delete();
                            Logger2.debug(TAG, "-->isDeleted=" + isDeleted);
                        }
                    }
                }
            }
        };

        setNavigationViewItemState(imageEditView, true);
        if (!text.isEmpty()) {
            imageEditView.setLegendText(text);
        }

    }

    protected int getBackgroundImageHeight() {

        // The computed height is cached. Any positive value is reused, so a later orientation
        // change does not recompute it. Example: a 2000 px screen with a 56 dp bar at density 3
        // (168 px) gives 1832.
        if (backgroundImageHeight > 0) {
            return backgroundImageHeight;
        }

        int navHeight = dpToPx(56);
        int screenHeight = getScreenHeight(isPortrait());

        backgroundImageHeight = 0 + screenHeight - navHeight;
        return backgroundImageHeight;

    }


    protected Author getChannelAuthor() {
        // For channels a fresh author is built from the chat itself, with the chat id also used as
        // the phone number. For other chats the last cached value, possibly null, is returned.
        if (chatModel != null && chatModel.isChannel()) {
            Author author = new Author();
            author.setName(chatModel.getTitle());
            author.setId(chatModel.getId());
            author.setPhoneNumber(chatModel.getId());
            channelAuthor = author;
        }
        return channelAuthor;
    }
    public String getChatType() {
        if (chatModel != null) {
            return chatModel.getTrueChatType();
        } else {
            return null;
        }
    }


    protected void getInfoSelectedMessage() {

        if (messagesAdapter == null) {
            return;
        }
        // Info is shown only for the first selected message, and its id is cut at "@" for
        // tracking.
        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }

        dialogHelper = new MessageStatusView(getContext());
        dialogHelper.showMessage(selectedMessages.get(0), chatModel != null ? chatModel.mChat : null);
        setNavigationViewItemState(dialogHelper, true);
        App.instance.logMissedCallEvent("View_MessageInfo");
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_GET_INFO_MESSAGE", chatId,
                new String[]{selectedMessages.get(0).getId().split("@")[0], chatUserId}, getChatType());
    }

    protected int getKeyboardHeight() {

        Point point = getLocationInWindow(inputBar);

        // The keyboard height is inferred as the space between the bottom of the input bar and the
        // bottom of the real screen, minus the navigation bar. Example: screen 2400, bar top at
        // 1500, bar height 150 and navigation bar 126 give 624.
        return getRealScreenHeight(true) - point.y - getBottomNavBarHeight() - inputBar.getHeight();
    }

    protected MessageHolders getMessageHolders() {
        MessageHolders holders = new MessageHolders()
                .registerContentType((byte) 1, IncomingMessageHolder.class, net.gochat.app.R.layout.chat_incoming_message,
                        OutGoingMessageHolder.class, net.gochat.app.R.layout.chat_outgoing_message, holderConfig);

        holders.setIncomingImageConfig(IncomingMessageHolder.class, net.gochat.app.R.layout.chat_incoming_message);
        holders.setOutcomingImageConfig(OutGoingMessageHolder.class, net.gochat.app.R.layout.chat_outgoing_message);

        holders.setDateHeaderConfig(DateHeaderHolder.class, net.gochat.app.R.layout.date_header);
        return holders;
    }

    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        // This map is shared rather than copied, so keys 3 and 5 are overwritten on every call,
        // and every caller sees the latest mute and block labels.
        TreeMap<Integer, String> map = ThemeHelper.chatMenuItems;

        if (chatModel != null && chatModel.isChatMuted()) {
            map.put(3, "unmute_notifications");

        } else {
            map.put(3, "mute_notifications");
        }
        // Key 5 is labelled "unblock" either when the contact is known to ChatManager or when the
        // contact is blocked.
        if ((chatModel != null && ChatManager.getInstance().isContactKnown(chatModel.getContactId()))
                || (chatModel.getContact() != null && chatModel.getContact().isBlocked())) {
            map.put(5, "unblock");

        } else {
            map.put(5, "block");
        }

        return map;
    }

    protected void layoutChildren() {

        int inputheight = dpToPx(104);
        int navHeight = dpToPx(56);

        LinearLayout.LayoutParams l = getInputLinearParams();

        scrollView.setLayoutParams(l);

        FrameLayout.LayoutParams params = getInputParams();

        inputBar.setLayoutParams(params);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        containerParams.weight = 1f;
        container.setLayoutParams(containerParams);

        FrameLayout.LayoutParams containerInputParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerInputParams.topMargin = dpToPx(8);
        messagesList.setLayoutParams(containerInputParams);

        int height = getBackgroundImageHeight();

        FrameLayout.LayoutParams backgroundImageParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        backgroundImageParams.topMargin = navHeight;
        backgroundImage.setLayoutParams(backgroundImageParams);

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.topMargin = navHeight;
        contentLayout.setLayoutParams(contentLayoutParams);

        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, this.dpToPx(76));
        barParams.gravity = Gravity.BOTTOM | GravityCompat.END;

        barParams.setMarginEnd(dpToPx(16));
        bottomBar.setLayoutParams(barParams);

    }

    protected void playAudioFile(String caption) {

        if (audioFilePath == null) {
            return;
        }
        // The path is resolved as an upload path of type audio. Nothing is sent if it cannot be
        // resolved.
        String pathName = MediaFileHelper.getUploadRealPathOrNull(Uri.parse(audioFilePath), "audio");

        if (!StringHelper.isNullOrEmptyString(pathName)) {
            sendAudioMessage(pathName, caption, false);
        }
    }

    public void handleCoreResponse(ServiceEnvelope serviceEnvelope) {

        String method = serviceEnvelope.request.method;
        CoreResult coreResponse = serviceEnvelope.event;

        switch (method) {
            case "getContactLastSeen":
                if (coreResponse instanceof ErrorResponse) {
                    chatModel.setIsOnline(false);
                } else if (coreResponse instanceof TimestampItem) {
                    // A last-seen error marks the contact offline. A timestamp updates the
                    // last-online display.
                    long timestamp = ((TimestampItem) coreResponse).getTimestamp();
                    setLastOnline(timestamp);
                }
                break;

            case "blockContact":
                // The chat is refreshed only after a block or unblock that succeeded.
                if (!(coreResponse instanceof ErrorResponse)) {
                    scheduleRefresh();
                }
                break;
            case "unblockContact":
                if (!(coreResponse instanceof ErrorResponse)) {
                    scheduleRefresh();
                }
                break;
            case "muteUnmuteChat":
                if (!(coreResponse instanceof ErrorResponse)) {
                    // The new mute state starts as the flip of the current one. If a roster row
                    // exists, its stored value wins, so the UI follows the database.
                    boolean isMuted = !chatModel.isChatMuted();
                    Roster roster = DatabaseHub.contactRepository.getRoster(chatModel.getId());
                    if (roster != null) {
                        isMuted = roster.getIsMute();
                    }
                    chatModel.setChatMuted(isMuted);
                    if (chatModel.isChatMuted()) {
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_MUTE_NOTIFICATIONS"
                                , chatId, new String[]{chatUserId}, getChatType());

                    } else {
                        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_UNMUTE_NOTIFICATIONS"
                                , chatId, new String[]{chatUserId}, getChatType());
                    }
                }
                break;
            case "getWallpaper":
                if (coreResponse instanceof WallpaperResponse) {
                    WallpaperResponse wallpaperResponse = (WallpaperResponse) coreResponse;
                    applyWallpaper(wallpaperResponse.getWallpaperUrl(), wallpaperResponse.getWallpaperName());
                }
                break;

            case "getMediaMessages":
                if (!(coreResponse instanceof ErrorResponse) && coreResponse instanceof MessageSummary) {
                    MessageSummary summary = (MessageSummary) coreResponse;
                    summary.getSummary().equals(chatModel.getId());
                }

                break;


        }


    }

    public void handleEventUpdate(com.ixnenex.model.Message dbEventMessage) {
        MessageDetail messageDetail = GsonHelper.getGson().fromJson(dbEventMessage.getMsgBody(), MessageDetail.class);
        if (messageDetail != null) {
            EventMessageModel eventMessage = messageDetail.getEventMessage();
            if (eventMessage != null) {
                Event event = DatabaseHub.syncRepository.getEvent(eventMessage.getEventID());
                if (event != null) {
                    ChatRepository.getInstance().updateEventMessages(eventMessage, dbEventMessage.getChatUser());
                    updateEventMessages(eventMessage, event.getMessageIdsList());

                }
            }
        }

    }

    public void handlePollUpdate(com.ixnenex.model.Message dbPollMessage, boolean updateVoting) {
        if (dbPollMessage == null) {
            return;
        }
        String mid = dbPollMessage.getMid();

        // Updates sent by the current user are ignored here, because the local copy already
        // reflects that user's own vote.
        if (dbPollMessage.getGroupChatSender() != null && ChatContactManager.getInstance().isCurrentUserId(dbPollMessage.getGroupChatSender())) {
            return;
        }

        JSONObject json = MessageBodyHelper.getPollMessage(dbPollMessage);
        String pollId = null;
        if (json != null) {
            pollId = json.optString("poll_id");
        }
        // Every stored poll message in this chat is scanned, because the same poll can appear as
        // several messages (for example when forwarded), and all of them must show the same tally.
        List<com.ixnenex.model.Message> ls = DatabaseHub.userRepository.findMessages(dbPollMessage.getChatUser(), "poll_message");

        if (ls != null && ls.size() > 0) {

            for (com.ixnenex.model.Message dbPMessage : ls) {

                String mid2 = dbPMessage.getMid();

                JSONObject jsonObject = MessageBodyHelper.getPollMessage(dbPMessage);

                if (jsonObject == null) {
                    continue;
                }

                String pollId2 = jsonObject.optString("poll_id");

                // Only copies whose poll_id matches the incoming one are touched. optString
                // returns an empty string rather than null, so a body without poll_id matches only
                // another body without one.
                if (pollId2 == null || !pollId2.equals(pollId)) {
                    continue;
                }
                // The incoming body replaces the stored one as a whole, so local fields in the old
                // body are not merged. The copy is saved before the UI update, so a reload shows
                // the same state.
                dbPMessage.setMsgBody(dbPollMessage.getMsgBody());
                DatabaseHub.userRepository.saveMessage(dbPMessage);
                updateMessageWith(dbPMessage, updateVoting);
            }
        } else {
            updateMessageWith(dbPollMessage, updateVoting);
        }
    }

    public void handleStarMessages(List<String> starredMessagesIds) {

        if (starredMessagesIds == null || starredMessagesIds.size() == 0) {
            return;
        }
        // Starring acts as a toggle for the whole selection. If every found message is already a
        // favourite, all are unstarred; otherwise all are starred. Example: two starred and one
        // unstarred gives newState true for all three.
        boolean state = true;

        for (String mid : starredMessagesIds) {
            Message msg = messagesById.get(mid);
            // Ids missing from messagesById, or without a database message, are skipped and do not
            // affect the decision.
            if (msg != null && msg.getOriginalDbMessage() != null) {
                com.ixnenex.model.Message dbMessage = msg.getOriginalDbMessage();
                if (state  && dbMessage.getFavourite()) {
                    state = true;
                } else {
                    state = false;
                }
            }
        }
        boolean newState = !state;

        for (String mid : starredMessagesIds) {
            Message msg = messagesById.get(mid);
            if (msg != null && msg.getOriginalDbMessage() != null) {
                com.ixnenex.model.Message dbMessage = msg.getOriginalDbMessage();

                if (state  && dbMessage.getFavourite()) {
                    state = true;
                } else {
                    state = false;
                }
                // The adapter, the local database and chatMessageView are each updated for every
                // message, in that order, so the visible star and the stored flag stay in step.
                dbMessage.setFavourite(newState);
                //notify the adapter the messages has been updated.
                messagesAdapter.update(msg);
                // save message into the local db
                ChatRepository.getInstance().setMessageFavourite(dbMessage, newState);

                // notify register observer that message has been starred.
                if (chatMessageView != null) {
                    chatMessageView.setMessageFavourite(mid, newState);
                }
            }
        }

    }

    /**
     * Sorting is skipped while the counter bar is visible, so the list does not jump while that
     * bar is on screen.
     */
    protected void sortMessagesByDate() {

        if (bottomBar != null && !bottomBar.isHidden()) {
            return;
        }
        if (messages == null || messages.size() <= 0) {
            return;
        }
        int size = messages.size();
        boolean move = false;
        // The loop expects each message to be no older than the one after it. It stops at the
        // first pair where the earlier entry has the earlier date, and only then resorts. Entries
        // with a null date never trigger a resort.
        for (int i = 0; i < size; i++) {

            int j = i + 1;
            Message next = null;

            if (j < size) {
                next = messages.get(j);
            }
            Message previous = messages.get(i);

            if (previous != null) {

                Date prevDate, nextDate;

                prevDate = previous.getCreatedAt();
                if (prevDate != null && next != null) {
                    nextDate = next.getCreatedAt();

                    if (nextDate != null && prevDate.before(nextDate)) {
                        move = true;
                        break;
                    }
                }
            }
        }
        if (move) {

            // The chat model is sorted as well as the view list, so both keep the same order.
            chatModel.mChat.sortMessages();

            Collections.sort(messages, new MessageAscComparator());
            if (messages != null && messagesAdapter != null) {
                // The adapter is cleared and refilled instead of moved item by item, and then
                // scrolled back to position 0.
                clearMessages();
                addMessagesToEnd(messages, true);
                messagesList.scrollToPosition(0);
            }
        }


    }


    protected void sendMessage(String text, JSONObject extraParams, String messageType) {

        if (attachmentPanel != null && attachmentPanel.isShown()) {
            updateBottomPanel(false);
        }
        // Pending link-preview, media and network work is cancelled before sending, and the
        // preview panel is emptied, so a late result cannot attach to the message being sent.
        if (linkFetcher != null) {
            linkFetcher.cancel();
            linkFetcher = null;
            if (attachmentPanel != null) {
                attachmentPanel.setData(null);
            }
        }
        if (mediaHelper != null) {
            mediaHelper.cancel();
            mediaHelper = null;
            if (attachmentPanel != null) {
                attachmentPanel.setData(null);
            }
        }
        if (activeConnection != null) {
            activeConnection.disconnect();
            activeConnection = null;
            if (attachmentPanel != null) {
                attachmentPanel.setData(null);
            }
        }

        // When checkFlag reports true, the message is not sent; only the keyboard is closed.
        if (checkFlag(true)) {
            closeKeyboard(true);
            return;
        }

        if (messages == null) {
            messages = new ArrayList<>();
        }

        String input = text;


        // Leading and trailing whitespace is trimmed, and the length limit is applied in
        // sendTextWithLimit. Null or empty text is passed on unchanged.
        if (input != null && !input.isEmpty()) {
            input = input.trim();
        }

        sendTextWithLimit(input, extraParams, messageType);

    }


}
