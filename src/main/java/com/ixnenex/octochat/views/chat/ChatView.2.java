package com.ixnenex.octochat.views.chat;

import android.net.Uri;
import android.widget.FrameLayout;
import androidx.core.widget.NestedScrollView;

import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.ContactEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessagesList;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.cells.chat.CounterCell;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.SearchNavigationBar;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;
import analytics.EventTracker;
import app.events2.NotificationHub;
import app.contacts3.DatabaseHub;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.json.JsonUtils;
import media.MediaHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView extends NavBarMenuView implements MessageActionBar.MessageActionListener,
        InChatSearchBar.InChatSearchListener,
        ChatInputBar.ChatInputListener,
        ChatInputBar.InputActionListener,
        MessagesListAdapter.d_2<Message>,
        MessagesListAdapter.h_2,
        MessagesListAdapter.e_2<Message>,
        MessagesListAdapter.c_2,
        AttachmentMenu2.OnAttachmentPressListener, ChatEventManager.ChatEventListener, InstantMessageManager.MessageListener, Core.MessagesObserver, SearchNavigationBar.ToggleListener, MessagesListAdapter.i_2
{
    private static final String TAG = ChatView.class.getSimpleName();

    protected MessagesList messagesList;
    public ChatMessagesAdapter messagesAdapter;
    protected ChatModel chatModel;
    private MediaHelper mediaHelper;
    private JSONObject pendingJson;
    private List<JSONObject> pendingFiles;

    private int lastSeenState;

    protected Author author;
    protected boolean chatArchived;
    protected AChat currentChat;

    protected boolean isAtBottom;
    protected CounterCell bottomBar;

    protected boolean isActive;
    protected String copiedText;

    protected JSONObject pendingOptions;
    public List<Message> messages;
    protected String chatId;
    public HashMap<String, Message> messagesById;
    protected TreeMap<Long, List<com.ixnenex.model.Message>> messagesByDate;
    protected HashMap<String, JSONObject> bodyCache;

    protected ArrayList<Message> selectedMessages;
    
    protected Runnable pendingRunnable;
    protected Runnable pendingAction;

    protected NestedScrollView scrollView;
    protected FrameLayout container;
    FrameLayout attachmentContainer;


    private PopupFactory.PopupBuilder popup2;

    private void openMediaPreview(ChatModel.MessageType type, Message message,
                                  com.ixnenex.model.Message dbObject, List<Contact> contacts) {
        // Pictures and videos open in the editor with a callback that sends the edited media.
        // Other types are forwarded to the contacts at once.
        if (type == ChatModel.MessageType.PICTURE || type == ChatModel.MessageType.VIDEO) {
            setNavigationFlag(false);
            ImageEditView imageEditView = ChatActionController.getInstance().createChatView(getContext(), chatModel);
            if(type == ChatModel.MessageType.PICTURE) {
                Uri imageUri = Uri.parse(message.getImageUrl());
                imageEditView.setImageUri(imageUri);
            } else {
                Uri videoUri = Uri.parse(message.getVideoPath());
                imageEditView.setVideoUri(videoUri);
            }
            imageEditView.sendCallback = new MediaUpdateCallback(this, dbObject, type, contacts);
            showPopupView(imageEditView, true);
        } else {
            ChatActionController.getInstance().forwardMessage(dbObject, contacts);
            setNavigationFlag(true);
        }
    }
    
    private void shareMessages(List messages, List<String> chatIds, List<Contact> contacts) {
        setNavigationFlag(false);
        // Only a single picture or video goes through the editor before sharing. Anything else is
        // forwarded directly and tracked.
        if (messages.size() == 1 && ("image".equals(((com.ixnenex.model.Message) messages.get(0)).getMsgType())
                                    || "video".equals(((com.ixnenex.model.Message) messages.get(0)).getMsgType()))) {
            List<ChatModel> chatModels = new ArrayList<>();
            for (int i = 0; i < contacts.size()  ; i++) {
                AChat chat = null;
                Contact contact = contacts.get(i);
                ChatModel chatModel = new ChatModel();
                chat = ChatManager.getInstance().getChat(contact.getId());
                // When no chat exists yet, one is built from the contact record. If that lookup
                // also fails, chat stays null and a ChatModel without a chat is still added.
                if (chat == null) {
                    contact = ChatContactManager.getInstance().getContactById(contact.getId());
                    if (contact != null) {
                        chat = new Chat();
                        chat.setId(contact.getId());
                        ((Chat) chat).setContact(contact);
                    }
                }
                chatModel.mChat = chat;
                chatModels.add(chatModel);
            }
            ImageEditView imageEditView = ChatActionController.getInstance().createChatViewForList(getContext(), chatModels);
            com.ixnenex.model.Message dbMessage = (com.ixnenex.model.Message) messages.get(0);
            ChatModel.MessageType messageType = chatModel.getMessageType(dbMessage);
            String localUri = MessageBodyHelper.getLocalPath(dbMessage);
            // A bare local storage path gets a file scheme so Uri.parse yields a usable file URI.
            // When there is no local path, the remote file URL is used instead.
            if (localUri != null && localUri.startsWith("/storage")) {
                localUri = "file://" + localUri;
            }
            if (StringHelper.isNullOrEmptyString(localUri)) {
                localUri = MessageBodyHelper.getFileUrl(dbMessage);
            }
            if ("video".equals(dbMessage.getMsgType())) {
                imageEditView.setVideoUri(Uri.parse(localUri));
            } else {
                imageEditView.setImageUri(Uri.parse(localUri));
            }
            imageEditView.sendCallback = new ShareMessageCallback(this, dbMessage, messageType, messages, contacts, chatIds);
            showPopupView(imageEditView, true);
        } else {
            FireEventsManager.getInstance().onMessagesLoaded(chatModel.mChat, messages);
            ChatActionController.getInstance().forwardToContacts(messages, contacts);
            ArrayList<String> cat_name = new ArrayList<>();
            for (Contact contact : contacts) {
                // The part of each contact id before the first "@" is used as the tracked chat id
                // when no chat ids were passed in.
                String[] splitString = contact.getId().split("@");
                cat_name.add(splitString[0]);
            }
            if (chatIds == null) {chatIds = cat_name;}
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SHARE_MESSAGE",
                    chatId, (String[]) chatIds.toArray(new String[0]), getChatType());
        }
    }
    
    private void replyPrivately(String toId, String toName, String contactName, Message message) {
        Contact contact = ChatContactManager.getInstance().getContactById(toId);
        if (contact == null) {
            String jid = MessageHelper.stripDomain(toId);
            contact = DatabaseHub.cursorRepository.findContactByJid(jid);
        }
        // Falls back to a bare contact from the given id. The second setName call overwrites
        // toName with contactName.
        if (contact == null || contact.getId() == null) {
            contact = new Contact();
            contact.setId(toId);
            contact.setName(toName);
            contact.setName(contactName);
        }
        updateMessageForContact(message, toName, contact);
    }


    final void scheduleRefresh2() {
        // Dismisses the popup only while the attachment container is attached to a parent. The
        // dismissal is posted to the main thread.
        if (attachmentContainer != null && attachmentContainer.getParent() != null) {
            postToMainThread(() -> {
                dismissPopup();
            });
        }
    }

    private void openChatWithMessage(Message message, AChat chat) {
        setNavigationFlag(false);
        ChatActionController.getInstance().selectChat(chat);
        ChatView chatView = ChatActionController.getInstance().getChatView2();
        if (chatView != null) {
            // The reply is delayed 250 ms, so the newly selected chat view can finish setting up
            // before it receives the message.
            MainThread.INSTANCE.runDelayed(() -> {
                replyFromView(chatView, message);
            }, 250);
        }
    }
    
    private void openChatView(AChat chat) {
        setNavigationFlag(false);
        NotificationHub.dispatch("OPEN_CHAT_VIEW", chat);
    }
    
    
    private void handleMenuAction(Contact contact, Message message, String text, JSONObject data) {
        switch (text) {
            case "message":
                dismissPopupWithAnimation();
                ChatManager.getInstance().getOrCreateChat(contact, this::openChatView);
                break;
            
            case "reply_privately":
                dismissPopupWithAnimation();
                ChatManager.getInstance().getOrCreateChat(contact, (chat) -> openChatWithMessage(message, chat));
                break;
            
            case "copy_message":
                dismissPopupWithAnimation();
                copySelectedMessages();
                break;
            
            case "cancel_small":
                dismissPopupWithAnimation();
                break;
        }
    }
    
    private void showMessageMenu(Contact contact, String number, Message message) {
        String[] menuItems = new String[]{"reply_privately", "message", "cancel_small"};
        
        // The menu depends only on the first selected message. Text adds a copy entry, and a
        // message marked deleted reduces the menu to message and cancel. selectedMessages must not
        // be empty.
        if (selectedMessages.get(0).getType() == ChatModel.MessageType.TEXT) {
            menuItems = new String[]{"reply_privately", "message", "copy_message", "cancel_small"};
        }
        
        if (selectedMessages.get(0).isMarkDeleted()) {
            menuItems = new String[]{"message", "cancel_small"};
        }
        
        MessageOptionsView  menu = new MessageOptionsView(getContext());

        JSONArray data = new JSONArray();
        
        int count = menuItems.length;
        int separatorColor = getColor("separator_top");
        
        for (int i = 0; i < count; i++) {
            JSONObject item = new JSONObject();
            
            // Add menu item
            String item_key = menuItems[i];
            JsonUtils.putString(item, "key", item_key);
            String item_str = localize(item_key);
            
            // Add separator
            JsonUtils.putInt(item, "separator_color", separatorColor);
            
            if (item_key.equalsIgnoreCase("cancel_small")) {
                JsonUtils.putInt(item, "color", getColor("gochat_blue"));
                // The cancel entry is styled apart from the others and gets no separator line.
                JsonUtils.putInt(item, "separator_color", 0);
                JsonUtils.putInt(item, "fontFamily", 1);
            } else if (item_key.equalsIgnoreCase("message")) {
                // The message entry shows the contact number after its localized title.
                item_str += " " + number;
            }
            JsonUtils.putString(item, "title", item_str);
            
            data.put(item);
        }
        
        menu.listener = (action, options) -> {
            ChatView.this.handleMenuAction(contact, message, action, options);
        };
        menu.setDataSource(data);
    
        popup2 = new PopupFactory.PopupBuilder(getContext());
        popup2.setContent(menu);
        PopupOverlay.getInstance().showAttachment(popup2.build());
    }

    private void unfavouriteMessages(List<String> mids) {
        if (mids != null && mids.size() > 0) {
            for (String id : mids) {
                if (messagesById != null && messagesById.containsKey(id)) {
                    Message message = messagesById.get(id);
                    if (message != null) {
                        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
                        if (dbMessage != null) {
                            dbMessage.setFavourite(false);
                            if (messagesAdapter != null) {
                                messagesAdapter.update(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collapses a deleted message out of its media group. Only the first entry of dbMessages found
     * in messagesById is used as the displayed group message; if none is found, nothing changes.
     */
    private void markMessagesDeleted(List dbMessages, String mid) {
        if (dbMessages != null && dbMessages.size() > 0) {
            int count = dbMessages.size();
            String id = null;
            Message message = null;
            for (int i = 0; i < count; i++) {
                id = ((com.ixnenex.model.Message) dbMessages.get(i)).getMid();
                if (messagesById.containsKey(id)) {
                    message = messagesById.get(id);
                    break;
                }
            }
            
            if (message != null && messagesAdapter != null) {
                id = message.getId();
                int position = messages.indexOf(message);
                JSONObject map = message.getMultiMediaMap();
                com.ixnenex.model.Message oldMessage = message.getOriginalDbMessage();
                // The group links are cleared before the adapter update, so the row redraws as a
                // single message rather than a group.
                message.setMessageRelativeGroupIDs(null);
                message.setMultiMediaMap(null);
                if (oldMessage != null) {
                    // Only the shown message whose id matches mid (compared ignoring case) is
                    // flagged deleted, on both the view model and its database record.
                    if (id != null && id.equalsIgnoreCase(mid)) {
                        message.setMarkDeleted(true);
                        oldMessage.setMarkDeleted(true);
                    }
                    messagesAdapter.update(message);
                }
                // Split the remaining group members back into standalone messages
                if (map != null && map.length() > 0) {
                    // Each other group member found in the media map is detached from the group
                    // and re-added as its own row, and its old row is removed from the adapter,
                    // the list and the id index first, so no id appears twice.
                    for (int i = 0; i < count; i++) {
                        id = ((com.ixnenex.model.Message) dbMessages.get(i)).getMid();
                        if (id != null && !id.equalsIgnoreCase(message.getId())) {
                            com.ixnenex.model.Message dbMessage = (com.ixnenex.model.Message) map.opt(id);
                            if (dbMessage != null) {
                                MessageBodyHelper.setGroupId(dbMessage, null);
                                dbMessage.setMsgGroupIDs(null);
                                if (messagesById != null) {
                                    Message deletedMessage = messagesById.get(id);
                                    messagesAdapter.delete(deletedMessage);
                                    if (messages != null) {
                                        messages.remove(deletedMessage);
                                    }
                                    messagesById.remove(id);
                                }
                                Message newMessage = pushMessage(chatModel.mChat, dbMessage, true, false);
                                if (newMessage != null && messages != null) {
                                    if (id.equalsIgnoreCase(mid)) {
                                        newMessage.setMarkDeleted(true);
                                        dbMessage.setMarkDeleted(true);
                                    }
                                    // The pre-increment places each split-out message right after
                                    // the previous one, so the members keep their order below the
                                    // original row. If indexOf returned -1, the first insert lands
                                    // at index 0.
                                    messages.add(++position, newMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void sendUnsentMessages() {
        List<com.ixnenex.model.Message> messages = chatModel.getDBMessages();
        if (messages != null && messages.size() != 0) {
            // Walks from the newest record back to the oldest and resends each one that is not yet
            // marked "S". The guard skips group events, records without a mid or sender, and
            // records from self.
            for (int i = messages.size() - 1; i >= 0; i--) {
                com.ixnenex.model.Message message = messages.get(i);
                String status = message.getStatus();
                String mid = message.getMid();
                Contact from = MessageBodyHelper.resolveSender(message);
                boolean isGroupEvent = MessageBodyHelper.isGroupEvent(message);
                if (!isGroupEvent && mid != null && from != null && !"S".equals(status) && !chatModel.isSelf(from)) {
                    ChatActionController.getInstance().runOnMainThread(() -> {
                        sendMessageWithType(message);
                    });
                } else if (!isGroupEvent && mid != null && from != null && "S".equals(status) && !chatModel.isSelf(from)) {
                    // Stop at the newest own message that was already sent
                    return;
                }
            }
        }
    }

    private void updateEventMessages2(List<String> mids, EventMessageModel model) {
        for (String mid : mids) {
            if (messagesById != null && messagesById.containsKey(mid)) {
                Message im = messagesById.get(mid);
                if (im != null) {
                    com.ixnenex.model.Message dbMessage = im.getOriginalDbMessage();
                    // Only event messages are rewritten. The stored body is parsed from JSON, the
                    // event model is updated and written back, then the row redraws.
                    if ("event_message".equals(dbMessage.getMsgType()) ) {
                        MessageDetail details = MessageFactory.createGson().fromJson(dbMessage.getMsgBody(), MessageDetail.class);
                        if (details != null) {
                            details.getEventMessage().updateModel(model);
                        }
                        // When parsing yields null, this stores the serialized form of null.
                        dbMessage.setMsgBody(MessageFactory.createGson().toJson(details));
                        messagesAdapter.update(im);
                    }
                }
            }
        }
    }
    
    private void updateScrollState(Message message) {
        boolean atBottom;
        boolean received = true;
        
        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
        Contact contact = getContactFromMessage(dbMessage);
        
        // A message with no resolvable sender is treated like one's own.
        if (dbMessage != null && (contact == null || ChatContactManager.getInstance().isCurrentUser(contact))) {
            received = false;
        }
        
        // Counts as at bottom unless the list can scroll further down and the message came from
        // someone else. Own messages always snap to the bottom; incoming ones while scrolled up
        // bump the counter instead.
        atBottom = !(messagesList.canScrollVertically(1) && received);
        if (atBottom) {
            bottomBar.hide();
            isAtBottom = true;
        } else {
            bottomBar.increment();
            isAtBottom = false;
        }
        
        addMessageToStart(message, atBottom);
    }


    private void resetPicture(String imageID) {
        if(messagesById!=null && messagesById.containsKey(imageID)){
            Message  m = messagesById.get(imageID);
            if(m!=null){
                // The reset flag is set only for the duration of this update call, so only this
                // redraw picks it up.
                m.setResetPicture(true);
                messagesAdapter.update(m);
                m.setResetPicture(false);
            }
        }
    }

    private void resetChatState() {
        pendingJson=null;
        pendingFiles=null;
        isActive =true;
        ChatActionController.getInstance().requestPermissions();
    }
    

    private void loadDatabaseMessages() {
        List<com.ixnenex.model.Message> list = DatabaseHub.userRepository.getMessagesForChat(currentChat.getId());

        // The chat is registered only when it has stored messages, so an empty chat is not added
        // to the chat list.
        if (list != null && !list.isEmpty()) {
            com.ixnenex.octochat.backend.managers.ChatManager.getInstance().addChatIfMissing(chatModel.mChat);
        }
        
        currentChat.setDataBaseMessages(list);
    }

    
    private void updateMessageSafely(Message message) {
        if (message != null && message.getId() != null) {
            if (messagesAdapter != null) {
                messagesAdapter.update(message);
            }
        } else {
            Logger2.error(TAG, "Cannot update message with null Id!!!");
        }
    }

    
    private void updatePollMessage(Message message, boolean reactionsOnly, com.ixnenex.model.Message dbMessage) {
        messagesAdapter.update(message);
        if (!reactionsOnly) {
            NotificationHub.dispatch("POLL_UPDATE", dbMessage);
        }
    }

    private void scrollToSearchMatch(String text, String key) {
        com.ixnenex.model.Message message = DatabaseHub.userRepository.getMessageById(text);
        if (message != null) {
            text = message.getMsgText();
            if (text != null && !text.isEmpty()) {
                // Submits the search only when the stored message text contains the key, ignoring
                // case.
                if (text.toLowerCase().contains(key.toLowerCase())) {
                    postToMainThread(() -> {submitSearch();});
                }
            }
        }
    }

    private void updateMultiMediaMessage(String groupId, String exclude) {
        if (groupId != null && exclude != null && messagesById != null) {
            Long id = null;
            if (JsonUtils.isLong(groupId)) {
                id = Long.parseLong(groupId);
            }
            
            // The group id is used as a numeric key into messagesByDate. A non-numeric id, or one
            // with no entry, only removes the excluded row if it is still displayed.
            if (id != null && messagesByDate != null && messagesByDate.containsKey(id)) {
                List<com.ixnenex.model.Message> messages = messagesByDate.get(id);
                // Above four items the group row stays and is rebuilt without the excluded id. At
                // four or fewer, pending messages for the group are flushed and the whole list
                // reloads.
                if (messages.size() > 4) {
                    // Assumes the first record in the date bucket is the displayed group row. Its
                    // map and id list are replaced with the remaining members.
                    Message message = messagesAdapter.getMessageById(messages.get(0).getMid());
                    JSONArray array = new JSONArray();
                    JSONObject mappings = new JSONObject();
                    for (int i = 0; i < messages.size(); i++) {
                        com.ixnenex.model.Message eachMessage = messages.get(i);
                        if (eachMessage != null && exclude .equals(eachMessage.getMid())) {
                            // Stepping the index back after the removal keeps the loop from
                            // skipping the element that shifts into this slot.
                            messages.remove(eachMessage);
                            i -= 1;
                        } else {
                            JsonUtils.putObject(mappings, eachMessage.getMid(), eachMessage);
                            array.put(eachMessage.getMid());
                        }
                    }
                    
                    message.setMultiMediaMap(mappings);
                    message.setMessageRelativeGroupIDs(array.toString());
                    notifyItemChangedLater(messagesAdapter.getMessagePositionById(message.getId()));
                } else {
                    flushPendingMessagesFor(groupId, exclude);
                    reloadList(false);
                }
            } else if (messagesAdapter.isMessageDisplayed(exclude)) {
                messagesAdapter.deleteById(exclude);
            }
        }
    }


    private void loadContactLastSeen() {
        // Marks a last-seen request as pending before the asynchronous query starts.
        lastSeenState = 1;
        ContactEventManager.INSTANCE.getContactLastSeen( chatModel.getId(), new NavigationCallback(this));
    }

    
    private String getChatCategory() {
        if (chatModel == null) {
            return null;
        } else {
            String category;
            if (chatModel.getChatType().equals(ChatModel.ChatType.BROADCAST)) {
                category = "Broadcast";
            } else if (chatModel.getChatType().equals(ChatModel.ChatType.GROUP)) {
                category = "Group";
            } else {
                category = "Chat";
            }
            
            return category;
        }
    }

    /**
     * Merges a media-group record into the row already shown for its group. Returns null when the
     * record has no group, is deleted, or no earlier member is displayed; the caller then shows it
     * on its own.
     */
    private Message mergeMultiMediaMessage(com.ixnenex.model.Message dbMessage) {
        Message mergedMessage = null;
        if (dbMessage != null) {
            String mid = dbMessage.getMid();
            String groupId = MessageBodyHelper.getGroupId(dbMessage);
            
            if (groupId != null
                    && !groupId.isEmpty()
                    && !dbMessage.getIsDeleted()
                    && !dbMessage.isMarkDeleted()) {
                JSONArray ids = JsonUtils.parseJsonArray(groupId);
                
                if (ids != null && ids.length() > 0) {
                    // The first grouped record seen starts the cache and always returns null, so
                    // it is shown as its own row.
                    if (bodyCache == null) {
                        bodyCache = new HashMap<>();
                        
                        JSONObject mappings = new JSONObject();
                        JsonUtils.putObject(mappings, mid, dbMessage);
                        bodyCache.put(mid, mappings);
                    } else {
                        int count = ids.length();
                        JSONObject cachedMappings = null;
                        String previousId = null;
                        // The group's shared map is stored only under the id of the first member
                        // cached. Later members are found by scanning the group ids for any id
                        // already in the cache.
                        for (int i = 0; i < count; i++) {
                            String id = ids.optString(i);
                            if (bodyCache.containsKey(id)) {
                                previousId = id;
                                cachedMappings = bodyCache.get(id);
                                break;
                            }
                        }
                        
                        if (cachedMappings == null) {
                            cachedMappings = new JSONObject();
                            JsonUtils.putObject(cachedMappings, mid, dbMessage);
                            bodyCache.put(mid, cachedMappings);
                        } else {
                            JsonUtils.putObject(cachedMappings, mid, dbMessage);
                        }
                        
                        // previousId is still null when no member was cached; the merge is then
                        // skipped and null is returned.
                        if (messagesById.containsKey(previousId)) {
                            mergedMessage = messagesById.get(previousId);
                            
                            if (mergedMessage != null) {
                                mapMessage(dbMessage, mergedMessage);
                                mergedMessage.setMultiMediaMap(cachedMappings);
                            }
                        }
                    }
                }
            }
        }

        return mergedMessage;
    }
    private void onDeleteResult(boolean result, CoreResult coreResult, ErrorResponse errorResponse) {
        if (result) {
            // On success, all selected rows are removed. On failure, the selection stays and a
            // localized error toast is shown.
            messagesAdapter.delete(selectedMessages);
        } else {
            ChatActionController.getInstance().showToast(localize("delete_message_error"));
        }
    }
}
