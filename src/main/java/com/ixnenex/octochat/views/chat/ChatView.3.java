package com.ixnenex.octochat.views.chat;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import analytics.EventTracker;

import app.call2.ContactApi;
import app.call2.MediaTransfer;
import app.callback.CompletionCallback;
import contacts.ContactFormatter;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.json.JsonUtils;
import linkpreview.LinkMetadata;
import linkpreview.LinkPreviewCallback;
import linkpreview.LinkPreviewFetcher;
import app.listener.JsonObjectListener;
import app.image.RequestHandle;
import app.util.Logger2;
import util.MessageFactory;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.chatkit.messages.MessagesList;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.components.CellListBase;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.AccountModel;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.chat.components.LinkPreview;
import com.ixnenex.octochat.views.chat.components.StickerMenuView;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.LocationPickerView;
import com.ixnenex.octochat.views.common.MessageStatusView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.GsonHelper;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import okhttp3.Call;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView
        implements MessageActionBar.MessageActionListener, InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener, ChatInputBar.InputActionListener,
        MessagesListAdapter.MessageClickListener<Message>, MessagesListAdapter.LoadMoreListener,
        MessagesListAdapter.MessageLongClickListener<Message>, MessagesListAdapter.SelectionListener,
        AttachmentMenu2.OnAttachmentPressListener,
        ChatEventManager.ChatEventListener,
        InstantMessageManager.InstantMessageListener,
        Core.MessagesObserver, CellListBase.ToggleListener,
        MessagesListAdapter.MessageViewListener {
    private static final String TAG = ChatView.class.getSimpleName();

    protected String chatId;

    protected AChat currentChat;
    protected HashMap<String, com.ixnenex.model.Message> dbMessagesById;
    protected List<com.ixnenex.model.Message> dbMessages;
    protected TreeMap<Long, List<com.ixnenex.model.Message>> messagesByDate;
    public List<Message> messages;
    public HashMap<String, Message> messagesById;
    protected HashMap<com.ixnenex.model.Message, Message> messageMapping;
    protected HashMap<String, Message> messageCache = new HashMap<>();
    protected Author author;
    protected ChatModel chatModel;
    protected Author contactAuthor;

    protected MessagesList messagesList;
    public ChatMessagesAdapter messagesAdapter;
    protected LinearLayout contentLayout;
    protected LinkPreview attachmentPanel;
    protected FrameLayout container;
    FrameLayout attachmentContainer;

    protected JSONObject pendingOptions;
    protected List<Integer> selectedPositions;
    protected Runnable pendingRunnable;
    protected String chatUserId;
    protected ChatInputBar inputBar;
    protected com.ixnenex.model.Message editedMessage;
    protected MessageStatusView dialogHelper;
    private LinkPreviewFetcher mediaHelper;
    private Call pendingCall;

    protected JSONObject extraData;
    private RequestHandle linkFetcher;
    PopupFactory.PopupBuilder attachmentPopup;
    private PopupFactory.PopupBuilder popup2;

    /**
     * Rebuilds the whole in-memory message list from the database copy of this chat. A null or
     * empty result returns before anything is cleared, so an empty load leaves the messages
     * already shown in place.
     */
    private void loadDbMessages() {
        List<com.ixnenex.model.Message> dbMessages = chatModel.getDBMessages();
        List<String> contactIds = new ArrayList<>();
        if (dbMessages == null || dbMessages.size() <= 0) {
            return;
        }
        clearMessages();
        messages = new ArrayList<>();
        if (messagesById != null) {
            messagesById.clear();
        }
        if (messageMapping != null) {
            messageMapping.clear();
        }

        if (dbMessagesById == null) {
            dbMessagesById = new HashMap<String, com.ixnenex.model.Message>();
        }

        int i = 0;
        com.ixnenex.model.Message securityMessage = null, groupCreationMessage = null, firstRegularMessage = null;
        List<com.ixnenex.model.Message> messages2Check = new ArrayList<>();
        JSONArray jsonSeenArray = new JSONArray();
        int messageSize = dbMessages.size();
        messagesByDate = new TreeMap<>();
        // If the first message is an uncaptioned, undeleted image or video with a "groupid" in its
        // body, the other items of that media group are pulled in ahead of it, so the whole group
        // is loaded together.
        if (messageSize > 0) {
            com.ixnenex.model.Message firstMessage = dbMessages.get(0);
            if (firstMessage != null) {
                String msgType = firstMessage.getMsgType();
                if (msgType != null && (msgType.equalsIgnoreCase("image") || msgType.equalsIgnoreCase("video"))) {
                    String caption = firstMessage.getCaption();
                    String pMessageID = firstMessage.getMid();
                    if (caption == null || caption.isEmpty()) {
                        if (!firstMessage.isMarkDeleted() && !firstMessage.getIsDeleted()) {
                            JSONObject jsonObject = firstMessage.getBodyObject();
                            if (jsonObject != null && !jsonObject.optString("groupid").isEmpty()) {
                                String groupid = jsonObject.optString("groupid");
                                String mgTime = firstMessage.getMsgTime();
                                if (JsonUtils.isLong(mgTime)) {
                                    long msgTime = Long.parseLong(mgTime);
                                    // The stored message time is divided by 1000 before it becomes
                                    // a Date, so it is kept in microseconds. For example,
                                    // 1700000000000000 becomes 1700000000000 ms.
                                    Date sinceDate = new Date(msgTime / 1000L);
                                    List<com.ixnenex.model.Message> groupMessages = DatabaseHub.MessageDao2.getMessagesSince(chatModel.getId(), sinceDate);
                                    if (groupMessages != null) {
                                        if (groupMessages.size() > 0) {
                                            // Walking backwards while inserting at index 0 keeps
                                            // the fetched order. The fetched items end up in their
                                            // original sequence in front of the first message.
                                            for (int j = groupMessages.size() - 1; j >= 0; j--) {
                                                com.ixnenex.model.Message groupMessage = groupMessages.get(j);
                                                if (groupMessage != null) {
                                                    String messageID = groupMessage.getMid();
                                                    // The first message itself is skipped here because
                                                    // it is already in the list. Rows with a null id are
                                                    // not skipped.
                                                    if (messageID == null || !messageID.equalsIgnoreCase(pMessageID)) {
                                                        String mTypeGroup = groupMessage.getMsgType();
                                                        if (mTypeGroup != null && (mTypeGroup.equalsIgnoreCase("image") || mTypeGroup.equalsIgnoreCase("video"))) {
                                                            JSONObject body = groupMessage.getBodyObject();
                                                            if (body != null) {
                                                                String myGroupid = body.optString("groupid");
                                                                if (myGroupid.equalsIgnoreCase(groupid)) {
                                                                    dbMessages.add(0, groupMessage);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The size is read again because the group expansion above may have grown the list.
        int size = dbMessages.size();
        JSONObject jAllMsgs = new JSONObject();
        for (i = 0; i < size; i++) {
            com.ixnenex.model.Message dbMsg = dbMessages.get(i);
            // Clearing the body object means each body is built again from the stored body, so a
            // cached object is not reused.
            dbMsg.setBodyObject(null);
            String msgID = dbMsg.getMid();
            // Duplicate ids, such as a group item that was also in the original result, are
            // handled only once. The first occurrence wins.
            if (jAllMsgs.has(msgID))
                continue;
            JsonUtils.putObject(jAllMsgs, msgID, dbMsg);
            String groupId = MessageBodyHelper.getGroupId(dbMsg);
            trackMediaMessage(dbMsg, groupId);
            if (!dbMsg.getIsDeleted()) {
                String msgType = dbMsg.getMsgType();
                // The first non-deleted message that is not a security notice becomes the anchor
                // for placing the security notice below.
                if (firstRegularMessage == null && !"chat_security_message".equals(msgType)) {
                    firstRegularMessage = dbMsg;
                }
                // Group ids are reset here and assigned again by groupMultiMediaMessages after the
                // loop.
                dbMsg.setMsgGroupIDs(null);
                messages2Check.add(dbMsg);
                String status = dbMsg.getStatus();
                Contact contact = null;
                contact = MessageBodyHelper.resolveSender(dbMsg);
                JSONArray contactsJson = ChatMessageManager.getInstance().getContactIdsForSharing(contact);
                if (contactsJson != null && contactsJson.length() > 0) {
                    for (int j = 0; j < contactsJson.length(); j++) {
                        String contactID = contactsJson.optString(j);
                        contactIds.add(contactID);
                    }
                }
                // Only non-event messages with an id and a resolved sender are considered. Of
                // those, any not yet seen and not sent by this account are marked "S" locally.
                if (!MessageBodyHelper.isGroupEvent(dbMsg) && dbMsg.getMid() != null && contact != null) {
                    if (!"S".equals(status) && (!chatModel.isSelf(contact))) {
                        JSONObject jSingleMsg = new JSONObject();
                        JsonUtils.putString(jSingleMsg, "messageID", dbMsg.getMid());
                        JsonUtils.putString(jSingleMsg, "status", "seen");
                        JsonUtils.putString(jSingleMsg, "chatID", contact.getId());
                        jsonSeenArray.put(jSingleMsg);
                        dbMsg.setStatus("S");
                    }
                }

                Message message = null;
                Date mamMSTime = new Date();
                message = pushMessage(chatModel.mChat, dbMsg, true, false);
                Logger2.debug("TIMING", "pushMessage.time: " + (new Date().getTime() - mamMSTime.getTime()));

                if (message != null && message.getCreatedAt() != null) {

                    // security notices are placed just before the first regular message
                    if (i != 0 && "chat_security_message".equals(msgType) && firstRegularMessage != null) {
                        String mamTime = firstRegularMessage.getMsgTime();
                        Date mamMSTime2 = null;
                        if (JsonUtils.isLong(mamTime)) {
                            mamMSTime2 = new Date(Long.parseLong(mamTime) / 1000);
                        }
                        if (mamMSTime2 != null) {
                            // The notice is timed one second before the anchor and stored back in
                            // microseconds. An anchor of 1700000000000000 gives 1699999999000 ms,
                            // which is stored as "1699999999000000".
                            long mStamp = mamMSTime2.getTime() - 1000;
                            message.setCreatedAt(new Date(mStamp));
                            String timeStamp = String.valueOf(mStamp * 1000l);
                            dbMsg.setMsgTime(timeStamp);
                            securityMessage = dbMsg;
                        }
                        // The notice goes to the front of the list even when the anchor time could
                        // not be parsed. In that case its own time is kept.
                        messages.add(0, message);
                    } else if (i != 1 && "group_creation".equals(msgType) && messages.size() > 0) {
                        Date createdAt = messages.get(0).getCreatedAt();
                        if (createdAt != null) {
                            long mStamp = createdAt.getTime() - 1000;
                            message.setCreatedAt(new Date(mStamp));
                            String timeStamp = String.valueOf(mStamp * 1000l);
                            dbMsg.setMsgTime(timeStamp);
                            messages.add(1, message);
                            groupCreationMessage = dbMsg;
                        } else messages.add(message);
                    } else {
                        messages.add(message);
                    }
                    //check if has photo or video
                    if (MessageBodyHelper.isMediaMessage(dbMsg)) {
                        // This adds to the field, not to the local list of the same name, so the
                        // field collects the media messages for the gallery view.
                        this.dbMessages.add(dbMsg);
                    }
                }
            }
        }
        // Grouping runs after all messages are added, because it needs the complete list.
        groupMultiMediaMessages(null);
        // The adapter is updated on the main thread. The database writes below stay on the calling
        // thread.
        postToMainThread(() -> refreshMessages());
        markChatAsRead();

        if (contactIds.size() > 0) {
            markMessagesRead(contactIds);
        }
        // The adjusted times of the moved notices are written back so they keep their place on the
        // next load.
        if (securityMessage != null) {
            DatabaseHub.MessageDao2.update(securityMessage);
        }
        if (groupCreationMessage != null) {
            DatabaseHub.MessageDao2.update(groupCreationMessage);
        }
        if (chatModel != null) {
            AChat mChat = chatModel.mChat;
            // The last message is only filled in when the chat has none yet. An existing value is
            // never replaced.
            if (mChat != null && mChat.getLastDbMessage() == null) {
                com.ixnenex.model.Message dbMessage2 = chatModel.getLastDbMessageFromMessages();
                if (dbMessage2 != null) {
                    chatModel.mChat.setLastDbMessage(dbMessage2);
                }
            }
        }
    }

    /**
     * The result is always null. The page count is reported only through the media object. The
     * listener is called only when the path does not end in "pdf".
     */
    private String readPdfPageCount(RequestHandle.ResultListener listener, String filePath, MediaDetail media) {
        // The check is a plain suffix test, so a name such as "xpdf" also passes.
        if (filePath != null && filePath.endsWith("pdf")) {
            File file = new File(filePath);
            ParcelFileDescriptor descriptor;
            try {
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                DebugLog.log(e);
                return null;
            }
            try {
                PdfRenderer renderer = new PdfRenderer(descriptor);
                int pageCount = renderer.getPageCount();
                if (pageCount > 0) {
                    media.setFilePages(String.valueOf(pageCount));
                    // Opening and closing page 0 makes the renderer actually parse the first page,
                    // in addition to reading the count.
                    renderer.openPage(0).close();
                    renderer.close();
                }
                return null;
            } catch (SecurityException e) {
                DebugLog.log(e);
                return null;
            } catch (IOException e) {
                DebugLog.log(e);
                return null;
            } catch (Exception e) {
                DebugLog.log(e);
                return null;
            }
        }
        if (listener != null) {
            listener.onResult(null);
        }
        return null;
    }

    /**
     * The stored vcard and user record are shown first on the main thread. A fresh profile is then
     * requested, whose callback receives the same stored user info.
     */
    private void loadVcard(String contactJID) {
        //try to find in database
        Vcard vCard = DatabaseHub.presenceRepository.getVcard(contactJID);
        // User records are keyed by the id without its domain, so the lookup and the inner object
        // both use the stripped id.
        String bareJid = MessageHelper.stripDomain(contactJID);
        JSONObject userJson = DatabaseHub.cursorRepository.getUser(bareJid);
        JSONObject userInfo = null;
        if (userJson != null) {
            userInfo = userJson.optJSONObject(bareJid);
        }
        JSONObject finalUserInfo = userInfo;
        postToMainThread(() -> applyVcard(vCard, finalUserInfo));
        ChatContactManager.getInstance().requestProfile(contactJID, new VCardLookupCallback(this, userInfo, contactJID));
    }

    private void showSheetIf(boolean showMap) {
        if (showMap) {
            LocationPickerView locationV = new LocationPickerView(getContext());
            locationV.locationListener = new LocationPickCallback(this);
            setNavigationViewItemState(locationV, true);
        }
    }

    /**
     * If the panel already holds a preview for this exact URL (case-insensitive), no new fetch
     * starts. The panel is only shown again if it is hidden.
     */
    private void fetchLinkPreview(String potentialUrl) {
        if (attachmentPanel != null) {
            JSONObject data = attachmentPanel.getData();
            if (data != null) {
                String url2 = data.optString("original_address");
                if (url2.equalsIgnoreCase(potentialUrl)) {
                    Logger2.debug("aha_link", "already fetched!, link=" + potentialUrl);
                    if (!attachmentPanel.isDisplayed()) {
                        updateBottomPanel(true);
                    }
                    return;
                }
            }

        }
        fetchLinkMetadata(potentialUrl, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject info) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result means the fetch failed or the page had no title. The
                        // pending handles and the panel data are cleared, and a visible panel is
                        // hidden.
                        if (info == null) {
                            linkFetcher = null;
                            mediaHelper = null;
                            attachmentPanel.setData(null);
                            if (attachmentPanel.isDisplayed()) {
                                updateBottomPanel(false);
                            }
                        } else {

                            String url = info.optString("original_address");
                            if (url == null || url.isEmpty()) {
                                if (editedMessage != null && "text".equals(editedMessage.getMsgType())) {
                                    editedMessage = null;
                                }
                            }
                            // The typed URL replaces "original_address" so the same-link check
                            // above compares against what the user entered, not the resolved
                            // address.
                            JsonUtils.putString(info, "original_address", potentialUrl);
                            if (!info.optString("title").isEmpty()) {
                                attachmentPanel.setData(info);
                                // The panel is shown only while the fetch handle is still set. A
                                // result that arrives after the handle was cleared updates the
                                // data without showing it.
                                if (!attachmentPanel.isDisplayed() && linkFetcher != null) {
                                    updateBottomPanel(true);
                                }
                            }
                            linkFetcher = null;
                            mediaHelper = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * Any fetcher still running is cancelled first, so only the most recent URL can deliver a
     * preview.
     */
    private void fetchLinkMetadata(String potentialUrl, JsonObjectListener jsonObjectListener) {
        linkFetcher = new RequestHandle();
        if (mediaHelper != null) {
            mediaHelper.cancel();
            mediaHelper = null;
        }
        mediaHelper = new LinkPreviewFetcher(new LinkPreviewCallback() {
            @Override
            public void onMetadata(LinkMetadata linkMetadata) {
                String title = linkMetadata.getTitle();
                String description = linkMetadata.getDescription();
                String url = linkMetadata.getUrl();
                String url2 = null;
                // If no canonical URL is reported, the typed URL is used for "url".
                // "original_address" still gets the raw reported value, which may be empty.
                if (url == null || url.isEmpty()) {
                    url2 = potentialUrl;
                } else {
                    url2 = url;
                }

                String imageUrl = linkMetadata.getImageUrl();
                linkMetadata.getMediaType();
                linkMetadata.getWidth();
                // A preview without a title counts as no preview, and the listener receives null,
                // the same as on an error.
                if (title != null && !title.isEmpty()) {
                    JSONObject info = new JSONObject();
                    JsonUtils.putString(info, "title", title);
                    JsonUtils.putString(info, "description", description);
                    JsonUtils.putString(info, "url", url2);
                    JsonUtils.putString(info, "image", imageUrl);
                    JsonUtils.putString(info, "original_address", url);
                    if (jsonObjectListener != null) {
                        jsonObjectListener.onJsonObject(info);
                    }
                } else {
                    if (jsonObjectListener != null) {
                        jsonObjectListener.onJsonObject(null);
                    }
                }
            }

            @Override
            public void onError(String err) {
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(null);
                }
            }
        }, true, potentialUrl, null);
        mediaHelper.start();


    }

    private void sendSticker(StickerPanel stickerView, JSONObject sticker) {
        if (sticker == null) {
            return;
        }
        // When the sticker carries no package id, the user's sticker packages are searched by file
        // name. The first match's "id" is used if it is not empty.
        String packageID = sticker.optString("packageId");
        String fileName = sticker.optString("name");
        if (sticker.optString("packageId").isEmpty()) {
            JSONObject jStickerInPackage = ServiceManager.getInstance().userManager.findSticker(fileName);
            if (jStickerInPackage != null) {
                String packageId = jStickerInPackage.optString("id");
                if (packageId != null && !packageId.isEmpty()) {
                    packageID = packageId;
                }
            }
        }

        String url = sticker.optString("url");
        String msgID2 = Core.INSTANCE.getMessageId();
        com.ixnenex.model.Message dbMessage = MessageFactory.create(msgID2, chatModel.getId());
        MessageDetail detailMessage = new MessageDetail();

        MediaDetail media = new MediaDetail();
        media.setStickerPackage(packageID);
        String caption = "";
        media.setCaption(caption);
        dbMessage.setCaption(caption);
        dbMessage.setIsSender(true);
        dbMessage.setChatType(chatModel.getTrueChatType());
        dbMessage.setThumbImage(null);
        dbMessage.setFileName(fileName);
        media.setFileName(fileName);
        if (inputBar != null && inputBar.getReplyID() != null) {
            dbMessage.setReplyTo(inputBar.getReplyID());
            detailMessage.setReplyTo(inputBar.getReplyID());
        }
        // The event is logged before the message type is set. It records the new message id and
        // the chat user id.
        EventTracker.getInstance().logEvent("OPEN_CHAT_SEND_STICKER", chatId, new String[]{dbMessage.getMid(), chatUserId}, getChatType());
        dbMessage.setMsgType("sticker");
        detailMessage.setMessageType("sticker");
        detailMessage.setMedia(media);
        String body = GsonHelper.getGson().toJson(detailMessage);
        dbMessage.setMsgBody(body);
        // The own contact id is set as the sender, so group chats show this account as the author.
        String admin_name = AccountModel.getInstance().getOwnContact().getId();
        dbMessage.setGroupChatSender(admin_name);

        // The message is added to the visible list and prepared for sending before its local file
        // is resolved below.
        buildImageMessage(chatModel.mChat, dbMessage, false, false);

        prepareMessageForSend(dbMessage, contactAuthor);
        ServiceManager.getInstance().userManager.addRecentSticker(sticker);

        File stickerFolder = MediaFileHelper.getTypedFile(url, "sticker", true);
        boolean isFileExists1 = stickerFolder != null && stickerFolder.exists();
        File fileFrom = MediaFileHelper.getTypedFile(url, "sticker", false);
        boolean isFileExists2 = fileFrom != null && fileFrom.exists();
        // Neither sticker file is stored locally, so the remote sticker URL becomes the local path
        // and the download callback takes over.
        if (!isFileExists1 && !isFileExists2) {
            dbMessage.setLocalPath(ApiUrls.resolveStickersUrl(url));
            media.setLocalPath(ApiUrls.resolveStickersUrl(url));
            ChatManager.getInstance().forwardMessage(dbMessage, true, new MediaDownloadCallback(this, msgID2, dbMessage, media));
        } else if (isFileExists1 && PermissionsManager.getInstance().hasImageStorageAccess()) {
            dbMessage.setLocalPath(stickerFolder.getAbsolutePath());
            media.setLocalPath(stickerFolder.getAbsolutePath());
        } else if (PermissionsManager.getInstance().hasImageStorageAccess()) {
            dbMessage.setLocalPath(fileFrom.getAbsolutePath());
            media.setLocalPath(fileFrom.getAbsolutePath());
        }
    }

    private void removePopupView() {
        // Removal happens only while the container is still attached, so a second call after
        // removal does nothing.
        if (attachmentContainer.getParent() != null) {
            attachmentContainer.removeView(attachmentPopup);
            container.removeView(attachmentContainer);
        }
    }

    private void dismissPopup() {
        if (attachmentPopup != null) {
            inputBar.collapse();
            attachmentPopup.animateOut(new PopupAnimationEndListener(this));
            // The delay of 600 ms gives the out animation time to finish before the views are
            // detached.
            postDelayed(() -> removePopupView(), 600);
        }

    }

    /**
     * Dates from today and yesterday get localized words. Any other date gets day, month and year.
     */
    private String formatDateLabel(Date date) {
        if (DateFormatter.isToday(date)) return localize("today");
        else if (DateFormatter.isYesterday(date)) return localize("yesterday");
        else return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
    }

    /**
     * Nothing happens without a chat model, a non-empty chat id and a vcard.
     */
    final void updateContactFromVcard(Vcard vcard, JSONObject userJson) {
        if (chatModel == null) {
            return;
        }
        String jid = chatModel.getId();
        if (jid == null || jid.isEmpty()) {
            return;
        }
        if (vcard == null) {
            return;
        }
        // The display name from the stored user record wins. The vcard nickname is only a
        // fallback. A name equal to the bare id is never applied.
        String displayName = null;
        if (userJson != null) {
            displayName = ContactFormatter.getDisplayNameFromJson(userJson);
        }
        String fullName = vcard.getNickName();
        String bareJid = MessageHelper.stripDomain(vcard.getJid());
        UserInfo userInfo = vcard.getUserInfo();

        Contact contact = chatModel.getContact();
        if (contact == null) {
            contact = new Contact();
        }
        contact.setId(bareJid);
        if (displayName == null || displayName.isEmpty()) {
            displayName = fullName;
        }
        if (displayName != null && !displayName.equals(bareJid)) {
            contact.setName(displayName);
        }
        contact.setIsVip(vcard.isVip());
        String pictureUrl = vcard.getImage();
        // A non-empty image value is turned into a full URL. An empty value is stored as empty.
        if (!pictureUrl.isEmpty()) {
            pictureUrl = MediaTransfer.buildUrl(vcard.getImage());
        }
        contact.setPictureUrl(pictureUrl);

        // stays true unless the vcard carries an empty mobile number
        boolean isPhoneNo = true;
        if (userInfo != null) {
            if (userInfo.getMobileNo() != null) {
                String mobileNo = userInfo.getMobileNo();
                // An empty mobile number stops the chat info from refreshing. If no number is
                // known for the username either, it is fetched, and the contact info is refreshed
                // when it arrives.
                if (mobileNo == null || mobileNo.isEmpty()) {
                    isPhoneNo = false;
                    String contactId = contact.getId();
                    if (contactId != null && !contactId.isEmpty()) {
                        String username = MessageHelper.stripDomain(contactId);
                        String mobileNoTmp = Core.INSTANCE.getPhoneNumberWithUsername(username);
                        // The literal string "null" is excluded as well as an empty username.
                        if (username != null && !username.isEmpty() && !username.equalsIgnoreCase("null")) {
                            if (mobileNoTmp == null || mobileNoTmp.isEmpty()) {
                                JSONArray userInfoArray = new JSONArray();
                                userInfoArray.put(username);
                                ContactApi.getInstance().fetchUserInfo(userInfoArray, new CompletionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Contact contact = chatModel.getContact();
                                        if (contact == null) {
                                            contact = new Contact();
                                        }
                                        contact.setPhoneNumber(Core.INSTANCE.getPhoneNumberWithUsername(username));
                                        postToMainThread(() -> onPhoneNumberLoaded());
                                    }

                                    private void onPhoneNumberLoaded() {
                                        refreshContactInfo();
                                    }

                                    @Override
                                    public void onError(int code) {
                                    }
                                });
                            }
                        }
                    }
                }
                contact.setPhoneNumber(mobileNo);
                if (mobileNo != null && !mobileNo.isEmpty()) {
                    // The stored number for this chat id is updated only when the vcard number
                    // differs from it.
                    boolean isSameNo = ChatContactManager.getInstance().isSameNumber(jid, mobileNo);
                    if (!isSameNo) {
                        Core.INSTANCE.updateMSIDN(mobileNo, MessageHelper.stripDomain(jid));
                    }
                }
                contact.setPresentationSentence(userInfo.getStatus());
            }
        }

        if (isPhoneNo) {
            postToMainThread(() -> showChatInfo());
        }

    }

    private void updateLinkPreviewLayout() {
        int w = getScreenWidth();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        attachmentPanel.setLayoutParams(params);
    }

    /**
     * The popup is removed from the overlay only after the animation ends, and only if it was
     * attached when the call started.
     */
    private void dismissPopupWithAnimation() {
        if (popup2 != null && popup2.getParent() != null) {
            popup2.animateOut(new PopupFactory.PopupAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    PopupOverlay.getInstance().removePopup(popup2);
                }
            });
        }
    }

    /**
     * The full list is appended and position 0 is scrolled to. Nothing happens until both the list
     * and the adapter exist.
     */
    private void refreshMessages() {
        if (messages != null && messagesAdapter != null) {
            addMessagesToEnd(messages, true);
            messagesList.scrollToPosition(0);
        }
    }

    /**
     * Only one popup is shown at a time: the top one is dismissed before the sticker menu for this
     * message opens.
     */
    private void showMessagePopup(Message message) {
        // Dismiss any existing popups first
        PopupOverlay.getInstance().dismissTopPopup();

        // Create sticker menu view
        StickerMenuView stickerMenu = new StickerMenuView(getContext());
        stickerMenu.setData(message);
        stickerMenu.mNavigationView = this.mNavigationView;

        PopupFactory.PopupBuilder builder = PopupFactory.create(getContext());
        builder.setContent(stickerMenu);

        PopupOverlay.getInstance().showAttachment(builder.build());
    }

}
