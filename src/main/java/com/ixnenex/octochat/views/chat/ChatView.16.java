package com.ixnenex.octochat.views.chat;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.CellListBase;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import app.chat.send.ChatController;
import app.contacts3.DatabaseHub;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.json.DelayedRunner;
import app.ui.StickerPanel;
import chat.ChatMessage2;
import media.MediaHelper;
import ui.ImageLoader;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatView
    extends NavBarMenuView
    implements
        MessageActionBar.MessageActionListener,
        InChatSearchBar.InChatSearchListener,
        ChatEventManager.ChatEventListener,
        InstantMessageManager.MessageListener,
        ChatInputBar.ChatInputListener,
        ChatInputBar.InputActionListener,
        Core.MessagesObserver,
        MessagesListAdapter.SelectionListener<Message>,
        MessagesListAdapter.ItemClickListener,
        MessagesListAdapter.MessageLongClickListener<Message>,
        MessagesListAdapter.MessageClickListener,
        AttachmentMenu2.OnAttachmentPressListener,
        CellListBase.SearchListener,
        MessagesListAdapter.ScrollListener {
    private static final String TAG = ChatView.class.getSimpleName();

    protected DelayedRunner fileHelper;
    protected ChatInputBar inputBar;

    protected boolean isActive2;
    protected boolean inSelectionMode;

    public ChatMessagesAdapter messagesAdapter;

    private MediaHelper mediaHelper;

    protected com.ixnenex.model.Message declinedMessage;
    public long lastSeenTime;
    private JSONObject menuJson;

    /**
     * -1 means no position is recorded yet.
     */
    protected int lastScrollIndex = -1;
    private boolean chatSessionOpened = false;
    /**
     * -1 means no search hit is highlighted.
     */
    protected int highlightIndex = -1;

    protected boolean popOverShown;
    protected Runnable pendingRunnable;

    protected ChatModel chatModel;
    protected AChat currentChat;

    protected LinearLayout.LayoutParams getInputLinearParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected FrameLayout.LayoutParams getInputParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void sendMessageWithType(com.ixnenex.model.Message message) {
        // Sends with the fixed type marker "S".
        sendHashedMessage(message,"S");
    }

    private static void scrollListToPosition(LinearLayoutManager linearLayoutManager, int index) {
        linearLayoutManager.scrollToPosition(index);
    }

    private void sendPendingMessage(String contentJson, String messageId, String status, com.ixnenex.model.Message message) {
        final ChatController chatController = ChatController.getInstance();
        chatController.updateMessageStatus(contentJson, messageId, status, new MessageStatusCallback(this, message));
    }

    private void replyMessage(com.ixnenex.model.Message message, boolean success, CoreResult errorCode, ErrorResponse chat2) {
        onUploadFinished(message, success, errorCode, chat2);
    }

    private static void replyFromView(ChatView chatView, Message message) {
        chatView.replyToDbMessage(message);
    }

    private void submitSearch() { this.onSubmitSearch();}

    private void clearChatHistory() {
        DatabaseHub.RecentRepository.clearChat(this.chatModel.getId());
    }

    private void clearChatData() {
        DatabaseHub.RecentRepository.clearChat(this.chatModel.getId());
    }

    private void applyVcard(Vcard vcard, JSONObject object) {
        updateVcard(vcard, object);
    }

    private void loadLastSeen() {
        lastSeenTime = DatabaseHub.MessageDao2.getLastSeenTime(this.chatModel.getId());
    }

    private void setAttachmentPopupHeight(StickerPanel stickerPanel) {
    }

    private void requestRefresh() {
        this.scheduleRefresh();
    }

    private void notifyAdapterChanged() {
        messagesAdapter.notifyDataSetChanged();
    }

    private void refreshAllItems() {
        // Rebinds every current item without structural change. Prefer this over
        // notifyDataSetChanged when only contents changed.
        messagesAdapter.notifyItemRangeChanged(0, messagesAdapter.getItemCount());
    }

    private void notifyItemChangedAt(int position) {
        messagesAdapter.notifyItemChanged(position);
    }

    private void updateMessage(Message message) {
        messagesAdapter.update(message);
    }

    /**
     * Notifies the adapter that an item has changed, on the main thread.
     */
    protected void notifyItemChangedLater(final int position) {
        // Adapter notifications must run on the main thread. The position is captured now, so it
        // may point elsewhere if items are inserted before the post runs.
        this.postToMainThread(() -> notifyItemChangedAt(position));
    }

    protected void sendJsonMessage(JSONObject json) {
        showImagePreview(json, false);
    }

    protected void submitText(String text) {
        submitTextWithOptions(text, false, false);
    }

    @Override
    public void copyMessage() {
        copySelectedMessages();
    }

    @Override
    protected boolean isChatView() {
        return true;
    }

    @Override
    public void shareMessage() {
        this.forwardSelectedMessages();
    }

    @Override
    public void infoMessage() {
        getInfoSelectedMessage();
    }

    @Override
    public void deleteMessage() {
        this.showDeleteMessagesPopup();
    }

    @Override
    public void moreOptions() {
        this.showGroupMoreOptions();
    }

    public void hideReplyMessage() { inputBar.hideReplyMessage();}

    public String getReplyID() {
        return inputBar.getReplyID();
    }

    @Override
    public void toggleDown() {
        searchInChatUpAndDown(false);
    }

    @Override
    public void toggleUp() {
        searchInChatUpAndDown(true);
    }

    @Override
    public void onSubmitSearch() {
    }

    @Override
    public void onSend(String contentJson, String responseMessage) {
        sendMessage(contentJson, null, responseMessage);
    }

    public String getInputText() {
        return this.inputBar.messageInput.getInputText();
    }

    protected void onInputTextChanged(CharSequence s, int start, int before, int count) {}

    protected int getMaxCharsNumber() {
        // Upper bound on characters accepted by the input bar. Subclasses may override it.
        return 2048;
    }

    @Override
    public boolean isConsumingCallReceived(com.ixnenex.core.sample.model.Call call) {
        return false;
    }

    protected boolean checkFlagDefault() {
        return this.checkBlockedContact(false, false);
    }

    protected boolean checkFlag(boolean flag) {
        return this.checkBlockedContact(flag, false);
    }

    public ChatModel getChatModel() {
        return this.chatModel;
    }

    protected String getChatName() {
        return this.chatModel.getSenderName();
    }

    public AChat getCurrentChat() {
        return this.currentChat;
    }

    public com.ixnenex.model.Message getDeclinedMessage() {
        return this.declinedMessage;
    }

    public int getPollSearchIndex() {
        return this.highlightIndex;
    }

    public boolean isInSelectionMode() {
        return this.inSelectionMode;
    }

    /**
     * Replies are disabled by default, and subclasses enable them by overriding this.
     */
    protected boolean isReplyAllowed() {
        return false;
    }

    public boolean isSelectedMessage(String messageId) {
        // A message counts as selected only when its id is a key of menuJson. With no menu data,
        // nothing is selected.
        return this.menuJson != null && this.menuJson.has(messageId) ? true : false;
    }

    protected void onBeforeLoad() {}


    @Override
    public void onCallMessageReceived(com.ixnenex.core.sample.model.Call call, String value) {
    }

    protected boolean isChatVisibleInNavigation() {
        // Both the navigation view and its bar may be absent. In that case the chat is reported as
        // not visible.
        if (this.mNavigationView != null && this.mNavigationView.navBar != null) {
            BaseView secondary = this.mNavigationView.navBar.secondaryView;
            // Visible means a secondary view exists and is not hidden.
            return secondary != null && !secondary.isHidden();
        }
        return false;
    }

    protected void handleChannelArray(JSONArray array, Channel channel, String value) {}

    public void onIdleState() {
    }

    @Override
    public void onMessageStatusUpdateReceived(String messageId, String statusValue, String clientType) {
        this.onMessageStatusReceived(messageId, statusValue, clientType);
    }

    public void onScrollingState() {
    }

    @Override
    public void onSmileyPress() {
        dismissOverlays(false);
    }


    @Override
    public void onStopRecording(long duration, String path) {
        // The duration arrives in seconds and is scaled to milliseconds, e.g. 4 becomes 4000.
        this.stopRecording(duration * 1000, false);
    }

    /**
     * Synchronized so that reads from other threads see the latest popOverShown value.
     */
    public synchronized boolean shouldShowPopOver() {
        return this.popOverShown;
    }


    public void unStarMessages(List<String> messageCollection) {
        this.postToMainThread(() -> unfavouriteMessages(messageCollection));
    }

    public void updateImageCell(String id) {
        this.postToMainThread(() -> resetPicture(id));
    }

    @Override
    public void visibleItemChange(int position) {
        // Remembers the last visible adapter position. The index includes date headers, and -1
        // means none has been reported yet.
        this.lastScrollIndex = position;
    }

    protected void addMessageToStart(com.ixnenex.octochat.model.Message msg, boolean scroll) {
        messagesAdapter.addToStart(msg, scroll);
    }

    protected void replyToDbMessage(Message dbMessage) {
        this.replyNow((dbMessage).getOriginalDbMessage());
    }

    public void addMessagesToEnd(List<Message> messageCollection, boolean reverse) {
        // A null list is ignored, but an empty list is still passed to the adapter.
        if (messageCollection ==  null) {
            return;
        }
        messagesAdapter.addToEnd(messageCollection, reverse);
    }

    protected void scheduleRefresh() {
        this.postToMainThread(() -> refreshChatList());
    }

    protected void scheduleMessageDisplay(com.ixnenex.octochat.model.Message messageModel) {
        this.postToMainThread(() -> updateMessageSafely(messageModel));
    }

    protected void clearTypingStatusLater() {
        // Clears the typing indicator three seconds after scheduling. Every call queues a separate
        // reset, so a fresh typing event does not cancel an earlier pending reset.
        fileHelper.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                chatModel.mIsTyping = false;
                if(chatModel.getContact() != null) {
                    chatModel.getContact().setIsTyping(false);
                }

                // mChat is dereferenced without a null check, unlike the contact above, so this
                // runnable assumes the chat is set.
                chatModel.mChat.setTypingUser(null);
                // The info bar is redrawn only while the view is active. Otherwise only the model
                // flags change, and the view shows the state the next time it is refreshed.
                if(isActive2) {
                    showChatInfo();
                }
            }
        }, 3000L);
    }

    @Override
    public void onChatUserRemoved(String chatId, Contact contact) {
        // The order of the checks keeps a null chatId or an unbound chatModel from reaching
        // equals. Events for other chats are ignored.
        if(chatId != null && chatModel != null && chatModel.getId().equals(chatId)) {
            this.chatModel.isSelf(contact);
        }
    }

    @Override
    public void onChatUserAdded(String chatId, Contact contact) {
    }

    @Override
    public void onChatAdminChanged(String chatId, Contact contact) {
    }

    @Override
    public void onChatCreationReceived(AChat chat) {
    }

    protected void updateMessageForContact(com.ixnenex.octochat.model.Message message, String keyValue, Contact contact) {
        this.postToMainThread(() -> showMessageMenu(contact, keyValue, message));
    }

    protected Contact getContactFromMessage(com.ixnenex.model.Message message) {
        return MessageBodyHelper.resolveSender(message);
    }

    protected void fetchChatMessages(String sequenceKey) {
        final ChatManager chatManager = ChatManager.getInstance();

        // The result comes back through onDeleteResult, not through a return value.
        chatManager.deleteMessageRequest ( this.chatModel.mChat, sequenceKey, (success, result, error) -> onDeleteResult(success, result, error));
    }

    protected com.ixnenex.octochat.model.Message buildMessage(AChat chat, com.ixnenex.model.Message messageBody, boolean sender, boolean encrypted) {
        // The base class builds no message model and always returns null. Subclasses are expected
        // to supply one.
        return null;
    }

    public interface CloseDelegate {
        void onChatSelected(AChat chat);
    }

    public interface SendMessageDelegate {
        void onMessageReady(com.ixnenex.model.Message message);
    }

    /**
     * Adapter for the messages list.
     */
    public class ChatMessagesAdapter<MESSAGE extends ChatMessage2> extends MessagesListAdapter {
        public ChatMessagesAdapter(final String senderId, final MessageHolders holders, final ImageLoader imageLoader) {
            super(senderId, holders, imageLoader);
        }

        public ChatMessagesAdapter(final String senderId, final ImageLoader imageLoader) {
            super(senderId, imageLoader);
        }

        public com.ixnenex.octochat.model.Message getMessageByPosition(int position) {
            // A negative position, such as the -1 default of lastScrollIndex or highlightIndex,
            // yields null instead of an index exception.
            if (position < 0) {
                return null;
            }

            final List<MessagesListAdapter.Wrapper> items = this.items;
            // Positions at or beyond the list size fall through to null. Callers must handle null
            // for out-of-range, header-only and non-message slots alike.
            if (items.size() > position) {
                final MessagesListAdapter.Wrapper dataWrapper = items.get(position);
                // Checked against ChatMessage2 but cast to the octochat Message type, so the cast
                // only holds while every ChatMessage2 in the list is that Message type. Any other
                // ChatMessage2 subtype here would throw ClassCastException.
                if (dataWrapper.item instanceof ChatMessage2) {
                    return (com.ixnenex.octochat.model.Message) dataWrapper.item;
                } else if (dataWrapper.item instanceof Date) {
                    // a date header sits at this position; use the item after it
                    return getMessageByPosition(position+1);
                }
            }
            return null;
        }

        public com.ixnenex.octochat.model.Message getMessageById(String id) {
            final List<MessagesListAdapter.Wrapper> items = this.items;
            for (int i = 0; i < items.size(); i++) {
                final MessagesListAdapter.Wrapper dataWrapper = items.get(i);
                if (dataWrapper.item instanceof ChatMessage2) {
                    com.ixnenex.octochat.model.Message message = (com.ixnenex.octochat.model.Message) dataWrapper.item;
                    // Items without an id are skipped instead of failing. The id argument itself
                    // must not be null, because contentEquals would throw on it. The first match
                    // in list order wins if ids repeat.
                    if (message.getId() != null && message.getId().contentEquals(id)) {
                        return message;
                    }
                }
            }

            return null;
        }

        public int getMessagePositionById(String id) {
            final List<MessagesListAdapter.Wrapper> items = this.items;
            for (int i = 0; i < items.size(); i++) {
                final MessagesListAdapter.Wrapper dataWrapper = items.get(i);
                if (dataWrapper.item instanceof ChatMessage2) {
                    final com.ixnenex.octochat.model.Message message = (com.ixnenex.octochat.model.Message) dataWrapper.item;
                    // Uses the same matching rule as getMessageById, so the two methods agree on
                    // which item an id refers to. Returns the raw adapter index, which counts date
                    // headers, not a message ordinal.
                    if (message.getId() != null && message.getId().contentEquals(id)) {
                        return i;
                    }
                }
            }

            // -1 means not found. Check for it before passing the result to notifyItemChanged or
            // scrollToPosition.
            return -1;
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }
    }
}
