/*
 * Shows the images and videos of one grouped media message as a vertical list and lets the user
 * select items and act on them. setChatMessages fills `messages` from the group's multimedia map,
 * and MessageAdapter binds each entry to a MessageItemView. A long press enters selection mode.
 * Clicks then toggle items, and updateSelectionToolbar rebuilds the action bar for the current
 * selection. Delete, forward, reply, star and download results go to `listener.onAction` with
 * integer keys. Deletes run on AsyncRunner.chatQueue and post list removals, selection reset and
 * listener calls back to the main thread. Item views share the imageSizes cache, keyed by
 * thumbnail URL, so recycled cells can reuse a size already measured.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.CommonUtils;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.MediaMessageCell;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.ProgressOverlay;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.AsyncRunner;
import com.ixnenex.utils.StringHelper;

import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;
import app.chat.send.ChatController;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.core.DbUtils;
import app.error.DebugLog;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.listener.PermissionCallback;

import analytics.EventTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Selection state is kept in three places that the click handlers keep in step: each Message's
 * selected flag, selectedMessages and selectedMids. The adapter reads `messages` and
 * `selectionMode` directly from this view.
 */
public class ChatMessageView extends NavBarMenuView
{
    /**
     * The key values sent from this file are 0 for forward, 2 for messages deleted, 3 for reply, 4
     * for star and 5 for download.
     */
    public interface MessageActionListener
    {
        /**
         * msgs and mids are normally the selection lists themselves, not copies. The exceptions
         * are a forward of four or more messages and the delete paths, which pass freshly built
         * lists.
         */
        void onAction(int key, List<Message> msgs, List<String> mids);
    }

    public MessageActionListener listener;
    protected RecyclerView recyclerView;
    /**
     * Backs the adapter. It stays null until setChatMessages passes its guards, and getItemCount
     * returns 0 while it is null.
     */
    protected List<Message> messages;
    /**
     * Becomes null when selection mode is cleared, so every reader checks for null or empty before
     * use.
     */
    protected List<Message> selectedMessages;
    /**
     * Parallel to selectedMessages. clearSelectionState leaves it in place, so delete
     * notifications posted after exitSelectionMode still receive the mids. It is replaced when a
     * new selection starts from a null selectedMessages.
     */
    protected List<String> selectedMids;
    protected LinearLayoutManager layoutManager;
    /**
     * While false, binding clears each message's selected flag and a click opens the media instead
     * of toggling selection.
     */
    private boolean selectionMode;
    private ChatModel chatModel;
    protected MessageAdapter adapter;
    private String chatId;
    /**
     * Maps a thumbnail URL to the screen-width-scaled size computed in resizeToImage. All item
     * views share it, so a rebound cell can size its thumbnail and overlay before the image loads
     * again.
     */
    private HashMap<String, Size> imageSizes;
    /**
     * Summary of the group's media counts, built in setChatMessages. viewWillAppear shows it in
     * place of the date subtitle when it is non-empty.
     */
    private String selectionTitle;
    /**
     * The grouped message's stored original. viewWillAppear takes the send time and sender for the
     * navigation bar from it.
     */
    private Message originalMessage;
    /**
     * The last delete-options popup that was shown. dismissPopup needs it to animate that popup
     * out.
     */
    private PopupFactory.PopupBuilder popup;

    public ChatMessageView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Does nothing if no popup was built or it is no longer attached. Otherwise the popup is
     * removed from the overlay only when the dismiss animation ends, so it stays visible while
     * animating.
     */
    private void dismissPopup()
    {
        if (popup == null || popup.getParent() == null)
            return;

        popup.dismissWithAnimation(new PopupFactory.PopupAnimationListener()
        {
            @Override
            public void onAnimationEnd()
            {
                PopupOverlay.getInstance().removePopup(popup);
            }
        });
    }

    /**
     * Admin delete path for channels, run on chatQueue by deleteAsAdmin. Grouping ids are cleared
     * in storage first. Each selected message with a mid is then flagged deleted, queued for
     * removal from the list on the main thread and collected for the tracking event and for the
     * listener callback with key 2.
     */
    private void deleteChannelMessages()
    {
        clearMessageGroupIds();
        // An empty or null selection skips the loop, the tracking event and the listener entirely.
        if (selectedMessages != null && selectedMessages.size() != 0)
        {
            int len2Delete = selectedMessages.size();
            JSONArray mids = new JSONArray();
            // The channel id with its domain stripped. It stays empty when there is no chatModel
            // and is sent as the second tracking value.
            String toUid = "";
            if (this.chatModel != null)
                toUid = MessageHelper.stripDomain(this.chatModel.getId());
            String deleteMids = "";
            List<Message> messageList = new ArrayList<>();
            for (int i = 0; i < len2Delete; i++)
            {
                Message message = selectedMessages.get(i);
                // Entries without a mid are skipped, so messageList can be shorter than the
                // selection.
                if (message != null && message.getMid() != null)
                {
                    message.setMarkDeleted(true);
                    messageList.add(message);
                    // The index is taken on the main thread when each posted removal runs, so it
                    // reflects the removals that ran before it.
                    postToMainThread(() ->
                    {
                        // indexOf is evaluated only when the posted task runs. An earlier removal
                        // has already shifted later positions by then, and a message already gone
                        // yields -1, which removeChannelMessageAt ignores.
                        removeChannelMessageAt(messages.indexOf(message), message);
                    });
                    String mid = message.getMid();
                    mids.put(mid);
                    deleteMids = CommonUtils.appendWithAmpersand(deleteMids, mid);
                    message.setMarkDeleted(true);
                    message.setMsgGroupIDs(null);
                    MessageBodyHelper.setGroupId(message, null);
                }
            }
            // The event carries the ampersand-joined mids, the target id and the chat's real type.
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_ALL", chatId, new String[]{deleteMids, toUid}, this.chatModel.getChatRealType());
            // Posted after the per-message removals. The selection reset therefore follows them on
            // the main thread.
            exitSelectionMode();
            // The listener is called with the messages collected here. selectedMids still holds
            // the mids because clearSelectionState does not reset it.
            postToMainThread(() ->
            {
                notifyChannelDeleted(messageList);
            });
        }
    }

    /**
     * A negative index, which indexOf returns for a message no longer in the list, is skipped. The
     * list itself is changed by object, not by index.
     */
    private void removeChannelMessageAt(int index, Message message)
    {
        if (index >= 0 && index < messages.size())
        {
            adapter.notifyItemRemoved(index);
            messages.remove(message);
        }
    }

    private void notifyChannelDeleted(List messageList)
    {
        // 2: messages deleted
        if (listener != null)
            listener.onAction(2, messageList, this.selectedMids);
    }

    /**
     * Delete-for-everyone path, run on chatQueue after deleteForEveryone showed the loader. It
     * reloads recent database messages into the chat and hides the loader before the
     * empty-selection check, so the loader is also dismissed when nothing is deleted. Each message
     * with a mid is removed from the list, marked deleted in the repository, and its stored copy
     * is flagged deleted and sent through ChatController.
     */
    private void deleteMessagesForEveryone()
    {
        clearMessageGroupIds();
        if (chatModel != null && chatModel.mChat != null)
        {
            List<Message> dbMessages = DatabaseHub.messageRepository.getRecentMessages(chatModel.mChat.getId());
            chatModel.mChat.setDataBaseMessages(dbMessages);
            hideLoading();
        }
        else
        {
            hideLoading();
        }
        if (selectedMessages == null || selectedMessages.size() == 0)
            return;

        int len2Delete = selectedMessages.size();
        JSONArray mids = new JSONArray();

        // The full chat id, not domain-stripped as in the channel path. It is used only as the
        // tracking value.
        String fromUid = chatModel.getId();

        String deleteMids = "";
        List<Message> messageList = new ArrayList<>();
        for (int i = 0; i < len2Delete; i++)
        {
            Message message = selectedMessages.get(i);
            if (message != null && message.getMid() != null)
            {
                message.setMarkDeleted(true);
                messageList.add(message);
                postToMainThread(() ->
                {
                    removeMessageAt(messages.indexOf(message), message);
                });
                String mid = message.getMid();
                mids.put(mid);
                deleteMids = CommonUtils.appendWithAmpersand(deleteMids, mid);
                // Marks the message deleted in the database before the stored copy is loaded
                // again, so the re-read copy comes from the same repository after that update.
                DatabaseHub.messageRepository.markMessageDeleted(mid);
                message.setMarkDeleted(true);
                message.setMsgGroupIDs(null);
                MessageBodyHelper.setGroupId(message, null);
                // The stored copy is sent rather than the list object. When no stored copy is
                // found, nothing is sent for that mid.
                Message dbNewMessage = ChatActionController.getInstance().getDbMessage(mid);
                if (dbNewMessage != null)
                {
                    dbNewMessage.setMarkDeleted(true);
                    // The outcome of the send is handled by MessageSendCallback.
                    ChatController.getInstance().sendMessage(dbNewMessage, new MessageSendCallback(this));
                }
            }
        }
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_ALL", chatId, new String[]{deleteMids, fromUid}, this.chatModel.getChatRealType());
        exitSelectionMode();
        postToMainThread(() ->
        {
            // Reports key 2 with the collected messages once the selection reset has been posted.
            notifyDeletedForEveryone(messageList);
        });
    }

    /**
     * Same bounds rule as removeChannelMessageAt: -1 from indexOf is ignored.
     */
    private void removeMessageAt(int index, Message message)
    {
        if (index >= 0 && index < messages.size())
        {
            adapter.notifyItemRemoved(index);
            messages.remove(message);
        }
    }

    private void notifyDeletedForEveryone(List messageList)
    {
        // 2: messages deleted
        if (listener != null)
            listener.onAction(2, messageList, this.selectedMids);
    }

    /**
     * Delete-for-me path, run on chatQueue after deleteForMe showed the loader. Messages are
     * flagged with setIsDeleted rather than setMarkDeleted. For each one, a list removal and a
     * ChatManager delete are posted to the main thread. The collected mids are also passed in one
     * batch to MessageHelper.deleteMessages on this worker thread.
     */
    private void deleteMessagesForMe()
    {
        clearMessageGroupIds();
        if (chatModel != null && chatModel.mChat != null)
        {
            List<Message> dbMessages = DatabaseHub.messageRepository.getRecentMessages(chatModel.mChat.getId());
            chatModel.mChat.setDataBaseMessages(dbMessages);
            hideLoading();
        }
        else
        {
            hideLoading();
        }
        // The loader has already been hidden above, so an empty selection returns without leaving
        // it on screen.
        if (selectedMessages == null || selectedMessages.size() == 0)
            return;

        List<String> mids = new ArrayList<>();
        List<Message> messageList = new ArrayList<>();
        int size = this.selectedMessages.size();
        String allMids = "";
        for (int i = 0; i < size; i++)
        {
            Message message = selectedMessages.get(i);
            if (message != null && message.getMid() != null)
            {
                message.setIsDeleted(true);
                messageList.add(message);
                postToMainThread(() ->
                {
                    // removeMessage looks the index up itself when the task runs.
                    removeMessage(message);
                });
                String mid = message.getMid();
                mids.add(mid);
                allMids = CommonUtils.appendWithAmpersand(allMids, mid);
                postToMainThread(() ->
                {
                    // mid is captured per iteration, so each posted task deletes its own message.
                    deleteMessageLocally(mid);
                });
            }
        }
        // Runs on the worker right away, while the per-message ChatManager deletes are still
        // queued on the main thread.
        MessageHelper.deleteMessages(mids);
        String userId = this.chatModel.getId();
        // Tracked as a user-only delete, with the joined mids and the chat id.
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_USER", chatId, new String[]{allMids, userId}, this.chatModel.getChatRealType());
        exitSelectionMode();
        postToMainThread(() ->
        {
            notifyDeletedForMe(messageList);
        });
    }

    /**
     * Finds the index at call time, so positions shifted by earlier removals are handled. A
     * message that is already gone gives -1 and is skipped.
     */
    private void removeMessage(Message message)
    {
        int index = messages.indexOf(message);
        if (index >= 0 && index < messages.size())
        {
            adapter.notifyItemRemoved(index);
            messages.remove(message);
        }
    }

    /**
     * Needs chatModel and its chat to be set. The callback passes the mid through so the
     * last-message check can compare against it.
     */
    private void deleteMessageLocally(String mid)
    {
        ChatManager.getInstance().deleteMessage(chatModel.mChat, mid, (success, result, error) ->
        {
            onMessageDeleted(mid, success, result, error);
        });
    }

    /**
     * If the chat's cached last database message is the deleted one, it is flagged deleted. The
     * chat's last message is then refreshed through ChatMessageManager whatever the callback
     * reported.
     */
    private void onMessageDeleted(String mid, boolean success, CoreResult result, ErrorResponse error)
    {
        Message newMsg = chatModel.mChat.getLastDbMessage();
        if (newMsg != null && newMsg.getMid() != null && newMsg.getMid().equals(mid))
        {
            newMsg.setIsDeleted(true);
        }
        ChatMessageManager.getInstance().refreshLastMessage(chatModel.mChat);
    }

    private void notifyDeletedForMe(List messageList)
    {
        // 2: messages deleted
        if (listener != null)
            listener.onAction(2, messageList, this.selectedMids);
    }

    /**
     * Static so the posted lambda does not need this view to hide the shared loader.
     */
    private static void hideLoadingStatic()
    {
        LoaderPopupView.getInstance().hide();
    }

    /**
     * Safe to call from chatQueue because the hide itself runs on the main thread.
     */
    protected void hideLoading()
    {
        postToMainThread(() -> hideLoadingStatic());
    }

    /**
     * Must run on the main thread. The full rebind redraws every row, and because selectionMode is
     * now false, onBindViewHolder clears each message's selected flag so no check marks remain.
     */
    private void clearSelectionState()
    {
        if (mNavigationView != null)
        {
            mNavigationView.hideMessageActionBar();
        }
        // selectedMids is left in place here; it is replaced when a new selection starts.
        this.selectedMessages = null;
        this.selectionMode = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Posted, so the delete workers on chatQueue can call it. Callers that need selectionMode off
     * at once, such as the click handlers, also set the flag themselves.
     */
    public void exitSelectionMode()
    {
        postToMainThread(() -> clearSelectionState());
    }

    /**
     * Replacing the adapter rebuilds every cell. initContext uses it for the first setup and
     * onThemeChanged uses it to redraw with the new theme.
     */
    private void resetAdapter()
    {
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * For a video, the original upload path is used when VideoUploadManager knows one; otherwise
     * the message's local path is used. A path naming an existing file is shared as a file URI,
     * otherwise the path string is parsed as a URI. An unknown MIME type falls back to image/jpeg,
     * and image or video captions are added as a "caption" extra.
     */
    private void shareMedia(Message message)
    {
        if (message == null)
            return;

        String path = message.getLocalPath();
        if ("video".equals(message.getMsgType()))
        {
            String originalVideoPath = VideoUploadManager.getInstance().findOriginalPath(path);
            if (!StringHelper.isNullOrEmptyString(originalVideoPath))
            {
                path = originalVideoPath;
            }
        }
        String mimeType = MediaTransfer.getMimeType(path);
        // A null local path, with no original path found, ends the method without opening the
        // chooser.
        if (path != null)
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            File file = new File(path);
            if (file.exists())
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            else
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            if (mimeType == null || mimeType.isEmpty())
            {
                shareIntent.setType("image/jpeg");
            }
            else
            {
                shareIntent.setType(mimeType);
            }
            if ("image".equals(message.getMsgType()) || "video".equals(message.getMsgType()))
            {
                String caption = MessageBodyHelper.getCaption(message);
                if (!StringHelper.isNullOrEmptyString(caption))
                {
                    shareIntent.putExtra("caption", caption);
                }
            }
            String title = localize("send");
            // Starts the chooser from this view's context with the localized "send" title.
            getContext().startActivity(Intent.createChooser(shareIntent, title));
        }
    }

    /**
     * Shows no loader, unlike the other two delete entry points. The work and the list updates
     * happen through deleteChannelMessages.
     */
    protected void deleteAsAdmin()
    {
        if (selectedMessages == null || selectedMessages.size() == 0)
            return;

        AsyncRunner.chatQueue.execute(() ->
        {
            deleteChannelMessages();
        });
    }

    /**
     * The loader is shown before the work is queued and is hidden by deleteMessagesForEveryone on
     * every path after its reload step.
     */
    protected void deleteForEveryone()
    {
        if (selectedMessages == null || selectedMessages.size() == 0)
            return;

        // show loading
        LoaderPopupView.getInstance().showOnMainThread(null);

        AsyncRunner.chatQueue.execute(() ->
        {
            deleteMessagesForEveryone();
        });

    }

    /**
     * Does database I/O, which is why every delete worker calls it on chatQueue. For every message
     * in the view, not just the selected ones, it clears the in-memory group ids and writes an
     * empty "message_grouping_ids" into the stored body. Channel messages are rewritten inside
     * their channel record; other messages go through messageRepository.updateMessage.
     */
    protected void clearMessageGroupIds()
    {
        if (this.messages != null && this.messages.size() > 0)
        {
            int len = this.messages.size();
            for (int i = 0; i < len; i++)
            {
                Message message = this.messages.get(i);
                String mid = message.getMid();
                message.setMsgGroupIDs(null);
                MessageBodyHelper.setGroupId(message, null);

                // chatModel must be set here; the method dereferences it for every message.
                if (chatModel.isChannel())
                {
                    ChannelMessage channelMessage = DatabaseHub.channelMessageRepository.findByMessageId(mid);
                    if (channelMessage != null)
                    {
                        Message dbMessage = channelMessage.getDatabaseMessage();
                        if (dbMessage != null)
                        {
                            JSONObject jsonObject = dbMessage.getBodyObject();
                            if (jsonObject != null)
                            {
                                // Only the stored JSON body changes here. The in-memory message
                                // was already cleared above.
                                JsonUtils.putString(jsonObject, "message_grouping_ids", "");
                                dbMessage.setMsgBody(jsonObject.toString());

                                try
                                {
                                    // The channel record holds its message as Gson-serialized
                                    // JSON, so the edited message is serialized again. If that
                                    // fails, the error is logged and the record is still updated
                                    // with its previous serialized value.
                                    channelMessage.setDBMessage(DbUtils.createGson().toJson(dbMessage));
                                }
                                catch (Exception e)
                                {
                                    DebugLog.logError(e);
                                }
                                DatabaseHub.channelMessageRepository.update(channelMessage);
                            }
                        }
                    }
                }
                else
                {
                    Message dbMessage = ChatActionController.getInstance().getDbMessage(mid);
                    if (dbMessage != null)
                    {
                        JSONObject jsonObject = dbMessage.getBodyObject();
                        if (jsonObject != null)
                        {
                            JsonUtils.putString(jsonObject, "message_grouping_ids", "");
                            dbMessage.setMsgBody(jsonObject.toString());
                            DatabaseHub.messageRepository.updateMessage(dbMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the delete choices for the current selection. Outside channels, delete-for-everyone
     * is offered only if every message checked is the user's own and recent. For example, a
     * selection of [own recent, someone else's] turns it off at the second entry. A message
     * already marked deleted ends the scan with its recency result. Broadcasts never offer it, and
     * channel admins or owners see only "delete".
     */
    public void showDeleteOptions()
    {
        if (this.chatModel == null || this.selectedMessages == null || this.selectedMessages.size() == 0)
            return;

        Date currentDate = new Date();
        int len = this.selectedMessages.size();

        // Channels start with false, so a non-admin in a channel gets delete_for_me and cancel
        // only.
        boolean showDeleteForEveryOne = !this.chatModel.isChannel();

        if (showDeleteForEveryOne)
        {
            for (int i = 0; i < len; i++)
            {
                Message message = selectedMessages.get(i);
                if (!message.getIsSender())
                {
                    showDeleteForEveryOne = false;
                    break;
                }
                // The result for each message replaces the flag, so the loop stops at the first
                // message that is not recent.
                showDeleteForEveryOne = ChatMessageManager.getInstance().isRecentMessage(currentDate, message);
                if (!showDeleteForEveryOne || message.isMarkDeleted())
                {
                    break;
                }
            }

            // Dont allow this feature for broadcast
            if (this.chatModel != null && this.chatModel.isBroadcast())
            {
                showDeleteForEveryOne = false;
            }
        }

        MessageOptionsView bubbleView = new MessageOptionsView(this.getContext());
        JSONArray data = new JSONArray();

        // Each key doubles as the localization key for its title and as the case value handled by
        // the option listener below.
        String[] options = new String[]
            {"delete_for_everyone", "delete_for_me", "cancel_small"};

        if (!showDeleteForEveryOne)
        {
            options = new String[]
                {"delete_for_me", "cancel_small"};
        }

        // Checked last, so it overrides both earlier option sets for channel admins or owners.
        if (chatModel.isChannel() && chatModel.isAdminOrOwner())
        {
            options = new String[]
                {"delete", "cancel_small"};
        }

        int length = options.length;
        int separatorColor = getColor("separator_top");
        for (int i = 0; i < length; i++)
        {
            JSONObject option = new JSONObject();
            String key = options[i];
            JsonUtils.putString(option, "key", key);
            JsonUtils.putString(option, "title", this.localize(key));
            JsonUtils.putInt(option, "separator_color", separatorColor);
            // The destructive options get the delete colour. Cancel gets the blue colour, no
            // separator and font family 1.
            if (key.equalsIgnoreCase("delete_for_everyone") || key.equalsIgnoreCase("delete_for_me")
                    || key.equalsIgnoreCase("delete"))
            {
                JsonUtils.putInt(option, "color", getColor("delete_button"));
            }
            else if (key.equalsIgnoreCase("cancel_small"))
            {
                JsonUtils.putInt(option, "color", getColor("gochat_blue"));
                JsonUtils.putInt(option, "separator_color", 0);
                JsonUtils.putInt(option, "fontFamily", 1);
            }
            data.put(option);
        }

        // Every choice dismisses the popup before acting. Cancel also leaves selection mode, while
        // each delete path leaves it through its own worker.
        bubbleView.listener = new MessageOptionsView.OptionSelectedListener()
        {
            @Override
            public void onOptionSelected(String key, JSONObject object)
            {
                switch (key)
                {
                    case "cancel_small":
                        dismissPopup();
                        ChatMessageView.this.exitSelectionMode();
                        break;
                    case "delete":
                        dismissPopup();
                        deleteAsAdmin();
                        break;
                    case "delete_for_everyone":
                        dismissPopup();
                        deleteForEveryone();
                        break;
                    case "delete_for_me":
                        dismissPopup();
                        deleteForMe();
                        break;
                }
            }
        };
        bubbleView.setDataSource(data);

        // Kept in the field so dismissPopup can find this popup later.
        this.popup = new PopupFactory.PopupBuilder(this.getContext());
        this.popup.setContent(bubbleView);
        PopupOverlay.getInstance().showPopup(popup.create());
    }

    /**
     * Shows the loader first. deleteMessagesForMe hides it on every path after its reload step.
     */
    protected void deleteForMe()
    {
        if (selectedMessages == null || selectedMessages.size() == 0)
            return;

        // show loading
        LoaderPopupView.getInstance().showOnMainThread(null);

        AsyncRunner.chatQueue.execute(() ->
        {
            deleteMessagesForMe();
        });
    }

    /**
     * The adapter is attached before the list is added to this view, and setupRecyclerLayout then
     * positions it.
     */
    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        this.recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);

        resetAdapter();
        this.addView(this.recyclerView);
        setupRecyclerLayout();
    }

    protected void setupRecyclerLayout()
    {
        // The list fills this view except for a 56dp band at the top.
        int marginTop = dpToPx(56);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = marginTop;
        this.recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * Matches the mid case-insensitively, updates only the first match and rebinds just that row.
     * A null or empty mid, or an empty list, does nothing.
     */
    public void setMessageFavourite(String mid, boolean favourite)
    {
        if (mid == null || mid.isEmpty())
            return;

        if (this.messages == null || this.messages.size() <= 0)
            return;

        int len = this.messages.size();
        for (int i = 0; i < len; i++)
        {
            Message message = this.messages.get(i);
            if (message != null && message.getMid() != null && message.getMid().equalsIgnoreCase(mid))
            {
                message.setFavourite(favourite);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * In selection mode a click toggles the message and keeps both selection lists in step.
     * Removing the last selected message ends selection mode. Otherwise the click opens the media.
     * Channel messages open their viewer directly. Other messages either start the cell's download
     * or ask for media permission and open the viewer only if the local file exists, depending on
     * MessageBodyHelper.isDownloadNeeded.
     */
    public void onMessageClick(View view, int index)
    {
        if (selectionMode)
        {
            // The bound message comes from the clicked cell, not from `messages` at `index`. The
            // cell is always a MessageItemView because the adapter only creates that type.
            Message message = ((MessageItemView) view).getDbMessage();
            message.setSelected(!message.isSelected());
            adapter.notifyItemChanged(index);
            if (message.isSelected())
            {
                if (selectedMessages == null)
                {
                    selectedMessages = new ArrayList<>();
                    selectedMids = new ArrayList<>();
                }
                if (selectedMids == null)
                {
                    selectedMids = new ArrayList<>();
                }
                // The contains check keeps duplicates out of both lists when the same message is
                // toggled on again.
                if (!selectedMessages.contains(message))
                {
                    selectedMessages.add(message);
                    selectedMids.add(message.getMid());
                }
            }
            else
            {
                selectedMessages.remove(message);
                selectedMids.remove(message.getMid());
            }
            if (selectedMessages == null || selectedMessages.size() == 0)
            {
                // Set at once so the next click opens media even before the posted reset runs.
                selectionMode = false;
                exitSelectionMode();
            }
            else
            {
                updateSelectionToolbar();
            }
        }
        else
        {
            MessageItemView itemView = (MessageItemView) view;
            Message message = itemView.getDbMessage();
            if (message == null)
                return;

            // For videos, a false result from isDownloadNeeded calls the cell's download(), and a
            // true result goes through the permission request.
            if ("video".equals(message.getMsgType()))
            {
                if (message.isChannelMessage())
                {
                    ChatVideoView videoView = new ChatVideoView(getContext());
                    videoView.setMessage(message, chatModel);
                    setNavigationViewItemState(videoView, false);
                }
                else if (!MessageBodyHelper.isDownloadNeeded(message))
                {
                    itemView.download();
                }
                else
                {
                    // A denied permission does nothing. A granted one opens the viewer if the
                    // local file exists, or shows the "media_not_exist_message" toast if it does
                    // not.
                    PermissionsManager.getInstance().requestMediaAll(new PermissionCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                            if (success)
                            {
                                if (MediaFileUtils.mediaExists(message.getLocalPath()))
                                {
                                    ChatVideoView videoView = new ChatVideoView(getContext());
                                    videoView.setMessage(message, chatModel);
                                    setNavigationViewItemState(videoView, false);
                                }
                                else
                                {
                                    ChatActionController.getInstance().showToast(ThemeHelper.getString("media_not_exist_message"));
                                }
                            }
                        }
                    });
                }
            }
            else if ("image".equals(message.getMsgType()))
            {
                if (message.isChannelMessage())
                {
                    ImageMessageView imageView = new ImageMessageView(getContext());
                    imageView.chatModel = chatModel;
                    imageView.setMessage(message);
                    setNavigationViewItemState(imageView, false);
                }
                else if (MessageBodyHelper.isDownloadNeeded(message))
                {
                    PermissionsManager.getInstance().requestMediaAll(new PermissionCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                            if (success)
                            {
                                if (MediaFileUtils.mediaExists(message.getLocalPath()))
                                {
                                    ImageMessageView imageView = new ImageMessageView(getContext());
                                    imageView.chatModel = chatModel;
                                    imageView.setMessage(message);
                                    setNavigationViewItemState(imageView, false);
                                }
                                else
                                {
                                    ChatActionController.getInstance().showToast(ThemeHelper.getString("media_not_exist_message"));
                                }
                            }
                        }
                    });
                }
                else
                {
                    itemView.download();
                }

            }
        }
    }

    /**
     * Always switches on selection mode, then toggles the pressed message with the same list
     * upkeep as onMessageClick. Long-pressing the only selected message therefore deselects it and
     * leaves selection mode again.
     */
    public void onMessageLongClick(View view, int index)
    {
        this.selectionMode = true;
        Message message = ((MessageItemView) view).getDbMessage();

        message.setSelected(!message.isSelected());
        adapter.notifyItemChanged(index);
        if (message.isSelected())
        {
            if (selectedMessages == null)
            {
                selectedMessages = new ArrayList<>();
                selectedMids = new ArrayList<>();
            }
            if (selectedMids == null)
            {
                selectedMids = new ArrayList<>();
            }
            if (!selectedMessages.contains(message))
            {
                selectedMessages.add(message);
                selectedMids.add(message.getMid());
            }
        }
        else if (selectedMessages.contains(message))
        {
            selectedMessages.remove(message);
            selectedMids.remove(message.getMid());
        }
        if (selectedMessages == null || selectedMessages.size() == 0)
        {
            selectionMode = false;
            exitSelectionMode();
        }
        else
        {
            updateSelectionToolbar();
        }
    }

    /**
     * Positions at or beyond the item count are ignored.
     */
    public void scrollToMessage(int index)
    {
        if (this.layoutManager != null && index < this.adapter.getItemCount())
        { // scroll to view
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * chatId and chatModel are stored even when the guard returns early. The list follows the
     * order of the group's relative ids, and any mid whose multimedia entry is not a Message is
     * skipped. The image and video counts build selectionTitle from localized words. For example,
     * 2 images and 1 video give "2 " + photos + ", 1 " + video, and no videos with 3 images give
     * "3 " + photos.
     */
    public void setChatMessages(com.ixnenex.octochat.model.Message message, ChatModel chatModel, String chatId)
    {
        this.chatId = chatId;
        this.chatModel = chatModel;
        if (message == null || message.getMultiMediaMap() == null || message.getOriginalDbMessage() == null)
            return;

        JSONObject multimedia = message.getMultiMediaMap();
        this.originalMessage = message.getOriginalDbMessage();
        JSONArray messageList = JsonUtils.parseJsonArray(message.getMessageRelativeGroupIDs());
        // Replaced with an empty list before the id check. An empty or unparsable id list leaves
        // no items, and the adapter is not notified in that case.
        this.messages = new ArrayList<>();
        if (messageList != null && messageList.length() > 0)
        {
            int len = messageList.length();
            int imageCount = 0, videoCount = 0;
            for (int i = 0; i < len; i++)
            {
                String mid = messageList.optString(i);
                if (multimedia != null && multimedia.opt(mid) instanceof Message)
                {
                    Message dbMessage = (Message) multimedia.opt(mid);
                    // Entries that are neither image nor video are still listed but counted in
                    // neither total.
                    if ("image".equals(dbMessage.getMsgType()))
                    {
                        imageCount++;
                    }
                    else if ("video".equals(dbMessage.getMsgType()))
                    {
                        videoCount++;
                    }
                    this.messages.add(dbMessage);
                }
            }
            String videoText = localize("video");
            if (videoCount > 1)
            {
                videoText = localize("videos");
            }
            String imageText = localize("photo");
            if (imageCount > 1)
            {
                imageText = localize("photos");
            }
            if (videoCount > 0)
            {
                if (imageCount > 0)
                {
                    selectionTitle = imageCount + " " + imageText + ", " + videoCount + " " + videoText;
                }
                else
                {
                    selectionTitle = videoCount + " " + videoText;
                }
            }
            else
            {
                // With no videos this branch runs even when imageCount is 0, giving "0 " plus the
                // singular photo word.
                selectionTitle = imageCount + " " + imageText;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing until the navigation view exists. An empty selection hides the action bar.
     * Otherwise it resets the bar's actions and sets a title with "$count" replaced by the
     * formatted size. Star is offered only outside channels. Delete is offered to admins or owners
     * and everywhere outside channels. Forward, share and reply depend on whether the selection
     * has one message or several.
     */
    public void updateSelectionToolbar()
    {
        if (mNavigationView == null)
            return;

        if (selectedMessages != null && selectedMessages.size() > 0)
        {
            int size = selectedMessages.size();
            boolean isChannel = chatModel.isChannel();

            mNavigationView.showMessageActionBar();
            String title = localize("selected_items_count");
            String countText = CommonUtils.formatInt(size);
            title = title.replace("$count", countText);
            MessageActionBar m = mNavigationView.navBar.messageActionBar;
            m.hideActions();
            m.setTitle(title);
            m.setStarShown(!isChannel);

            boolean starred = true;
            boolean forward = true;

            // With several messages, starred stays true only when every message is a favourite and
            // the chat is not a channel. Outside channels, forward is turned off by any message
            // without a local file or still uploading. Share and reply are never offered for more
            // than one message.
            if (size != 1)
            {
                for (Message message : selectedMessages)
                {
                    if (starred && message.getFavourite())
                    {
                        if (isChannel)
                        {
                            starred = false;
                        }
                    }
                    else
                    {
                        starred = false;
                    }
                    if (forward && !MessageBodyHelper.isLocalFileAvailable(message) && !isChannel)
                    {
                        forward = false;
                    }
                    // 8: still uploading
                    if (message != null && message.getIsUploading() == 8)
                    {
                        if (!isChannel)
                        {
                            forward = false;
                            break;
                        }
                    }
                }
                if (chatModel.isAdminOrOwner())
                {
                    m.showDelete();
                }
                else if (!isChannel)
                {
                    m.showDelete();
                }
                if (forward)
                {
                    m.showForward();
                }
            }
            else
            {
                Message message = selectedMessages.get(0);
                starred = message.getFavourite();
                forward = true;
                if (message != null && message.getIsUploading() == 8)
                {
                    forward = false;
                }
                // A single message gets forward and share when its local file is available and it
                // is not uploading, and channel messages always get them.
                if ((MessageBodyHelper.isLocalFileAvailable(message) && forward) || isChannel)
                {
                    m.showForward();
                    m.showShare();
                }

                // Reply needs a status other than "N" and a non-channel chat; getStatus is
                // expected to be non-null here.
                if (!message.getStatus().equals("N") && !isChannel)
                {
                    m.showReply();
                }
                if (chatModel.isAdminOrOwner())
                {
                    m.showDelete();
                }
                else if (!isChannel)
                {
                    m.showDelete();
                }

                m.layoutButtons();
            }
            m.layoutButtons();
            // starred is true only when the whole selection is favourite, and the bar receives its
            // inverse.
            m.setStarred(!starred);
            m.listener = new MessageActionBar.MessageActionListener()
            {
                @Override
                public void moreOptions()
                {

                }

                @Override
                public void infoMessage()
                {

                }

                @Override
                public void deleteMessage()
                {
                    // Opens the delete-options popup for the current selection.
                    showDeleteOptions();
                }

                @Override
                public void replyToMessage()
                {
                    // The navigation flag is set before the listener is told to reply with key 3.
                    ChatMessageView.this.setNavigationFlag(true);
                    if (ChatMessageView.this.listener != null)
                    {
                        // 3: reply
                        ChatMessageView.this.listener.onAction(3, ChatMessageView.this.selectedMessages,
                                ChatMessageView.this.selectedMids);
                    }
                }

                @Override
                public void copyMessage()
                {

                }

                @Override
                public void shareMessage()
                {
                    if (ChatMessageView.this.listener != null)
                    {
                        // The current time in milliseconds times 1000, as text, so a time of 5 ms
                        // gives "5000". Every clone in one batch shares this id.
                        final String batchId = String.valueOf(new Date().getTime() * 1000);
                        int size = 0;
                        if (ChatMessageView.this.selectedMessages != null)
                            size = ChatMessageView.this.selectedMessages.size();

                        // Four or more messages are forwarded as clones that share batchId as
                        // their group id, so the originals keep their own ids. Fewer messages are
                        // forwarded as the selection lists themselves. Clones with a null or empty
                        // mid are still sent but left out of batchMids.
                        if (size >= 4)
                        {
                            List<Message> batchMessages = new ArrayList<>();
                            List<String> batchMids = new ArrayList<>();

                            int len = ChatMessageView.this.selectedMessages.size();
                            for (int i = 0; i < len; i++)
                            {
                                Message selectedMessage = ChatMessageView.this.selectedMessages.get(i);
                                if (selectedMessage != null)
                                {
                                    Message forwardingMessage = selectedMessage.cloneMessage();
                                    String mid = forwardingMessage.getMid();
                                    if (mid != null && !mid.isEmpty())
                                    {
                                        batchMids.add(mid);
                                    }
                                    forwardingMessage.setMsgGroupIDs(batchId);
                                    MessageBodyHelper.setGroupId(forwardingMessage, batchId);
                                    batchMessages.add(forwardingMessage);
                                }
                            }
                            // 0: forward
                            ChatMessageView.this.listener.onAction(0, batchMessages, batchMids);
                        }
                        else
                        {
                            ChatMessageView.this.listener.onAction(0, ChatMessageView.this.selectedMessages,
                                    ChatMessageView.this.selectedMids);
                        }
                    }
                }

                @Override
                public void shareExternally()
                {
                    if (ChatMessageView.this.selectedMessages != null && ChatMessageView.this.selectedMessages.size() > 0)
                    {
                        Message firstSelected = ChatMessageView.this.selectedMessages.get(0);
                        // Only the first selected message is shared. Channel media is loaded first
                        // and shared from the callback, and if nothing can be loaded a
                        // "failed_to_download_media" alert is shown.
                        if (isChannel)
                        {
                            ChatMessageManager.getInstance().loadMedia(firstSelected, new app.listener.MessageActionListener()
                            {
                                @Override
                                public void onMessageChanged(Message message, boolean error)
                                {
                                    shareMedia(message);
                                }

                                @Override
                                public void onEmpty()
                                {
                                    App.instance.showAlertPopup(ChatMessageView.this.localize("failed_to_download_media"));
                                }
                            });
                        }
                        else
                        {
                            shareMedia(firstSelected);
                        }
                    }
                    // Cleared here, and in star and download, because clearSelectionState leaves
                    // selectedMids alone.
                    ChatMessageView.this.selectedMids = null;
                    ChatMessageView.this.exitSelectionMode();
                }

                @Override
                public void starMessage()
                {
                    if (ChatMessageView.this.listener != null)
                    {
                        // 4: star
                        ChatMessageView.this.listener.onAction(4, ChatMessageView.this.selectedMessages,
                                ChatMessageView.this.selectedMids);
                    }
                    ChatMessageView.this.selectedMids = null;
                    ChatMessageView.this.exitSelectionMode();
                }

                @Override
                public void backToChat()
                {
                    ChatMessageView.this.exitSelectionMode();
                }

                @Override
                public void download()
                {
                    if (ChatMessageView.this.listener != null)
                    {
                        // 5: download
                        ChatMessageView.this.listener.onAction(5, ChatMessageView.this.selectedMessages, ChatMessageView.this.selectedMids);
                    }
                    ChatMessageView.this.selectedMids = null;
                    ChatMessageView.this.exitSelectionMode();
                }
            };
        }
        else
        {
            mNavigationView.hideMessageActionBar();
        }
    }

    @Override
    public boolean onBackPressed()
    {
        if (selectionMode)
        {
            exitSelectionMode();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onNavBarClick(int index, JSONObject item)
    {
        // In selection mode, item 0 of the navigation bar ends selection instead of running its
        // default action.
        if (index != 0 || !selectionMode)
        {
            super.onNavBarClick(index, item);
        }
        else
        {
            exitSelectionMode();
        }
    }

    @Override
    public void onThemeChanged(String theme)
    {
        // Channels repaint with the incoming-message colour. The adapter is then rebuilt so every
        // cell is created again under the new theme.
        super.onThemeChanged(theme);
        mNavigationView.showBackButton();

        if (chatModel != null && chatModel.isChannel())
        {
            setBackgroundColor(getColor("chat_message_incoming_bg"));
        }

        mNavigationView.navBar.chatProfileView.onThemeChanged(theme);
        resetAdapter();
    }

    @Override
    public void viewWillAppear(Boolean appView)
    {
        super.viewWillAppear(appView);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        exitSelectionMode();

        if (originalMessage != null)
        {
            // msgTime is divided by 1000 before it becomes the Date's millisecond value, so
            // "5000000" gives 5000 ms. It must parse as a long.
            String date = new ChatModel().getDate(new Date(Long.parseLong(originalMessage.getMsgTime()) / 1000));
            Contact contact = MessageBodyHelper.resolveSender(originalMessage);
            String title = ContactDisplay.getDisplayName(contact);
            if (contact == null)
            {
                title = localize("you");
            }
            else if (StringHelper.isNullOrEmptyString(title))
            {
                title = ChatContactManager.getInstance().getDisplayName(contact.getPhoneNumber(), contact.getId());
            }
            if (selectionTitle != null && !selectionTitle.isEmpty())
            {
                date = selectionTitle;
            }
            boolean isVerified = false;
            if (chatModel != null && chatModel.isChannel())
            {
                title = chatModel.getTitle();
                // A channel chat is expected to hold a ChannelChat here for the verified flag.
                ChannelChat channelChat = (ChannelChat) chatModel.mChat;
                isVerified = channelChat.isVerified();
                setBackgroundColor(getColor("chat_message_incoming_bg"));
            }
            mNavigationView.setNavBarItemsWithColor(title, date, getColor("navigation_title"), isVerified);
        }

        // When appView is false, both selection lists are emptied in place without being set to
        // null.
        if (!appView)
        {
            if (this.selectedMessages != null)
            {
                this.selectedMessages.clear();
            }
            if (this.selectedMids != null)
            {
                this.selectedMids.clear();
            }
        }
    }

    @Override
    public void viewWillDisappear(Boolean createAppView)
    {
        super.viewWillDisappear(createAppView);
    }

    /**
     * Reads the outer `messages` list and `selectionMode` directly, so the view must notify it
     * after changing either one.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder>
    {
        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position)
        {
            Message message = ChatMessageView.this.messages.get(position);
            // Clearing the flag outside selection mode keeps check marks from a past selection
            // from being drawn.
            if (!ChatMessageView.this.selectionMode)
            {
                message.setSelected(false);
            }
            if (chatModel != null)
            {
                holder.view.setChatId(chatModel.getId());
            }
            holder.view.setMessage(message);
            // The handlers capture the bound position and pass it on for notifyItemChanged. The
            // message itself is read back from the cell.
            holder.view.setOnClickListener(v -> onMessageClick(v, position));
            holder.view.setOnLongClickListener(v -> onItemLongPress(position, v));
        }

        private boolean onItemLongPress(int position, View v)
        {
            ChatMessageView.this.onMessageLongClick(v, position);
            return true;
        }

        @Override
        public int getItemCount()
        {
            return ChatMessageView.this.messages == null ? 0 : ChatMessageView.this.messages.size();
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
        {
            // Every row is a MessageItemView, which the click handlers rely on when they cast the
            // view.
            return new MessageViewHolder(new MessageItemView(viewGroup.getContext()));
        }

        public class MessageViewHolder extends RecyclerView.ViewHolder
        {
            public MessageItemView view;

            public MessageViewHolder(View view)
            {
                super(view);
                this.view = (MessageItemView) view;
            }
        }
    }

    /**
     * A media cell that fills the row. It adds a centred play or GIF icon, a progress overlay, and
     * a selection overlay made of a tinted view in timeBackground plus a check icon. Thumbnail
     * sizes are taken from and stored in the outer imageSizes cache.
     */
    public class MessageItemView extends MediaMessageCell
    {
        protected ImageView checkIcon;
        protected ImageView playIcon;
        private int imageHeight;
        private String imageKey;

        public MessageItemView(@NonNull Context context)
        {
            super(context);
        }

        @Override
        public void hideProgressViews()
        {
            super.hideProgressViews();
            setPlayButtonVisible(false);
        }

        @Override
        protected void initContext(Context context)
        {
            super.initContext(context);

            playIcon = new ImageView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
            layoutParams.gravity = Gravity.CENTER;
            playIcon.setLayoutParams(layoutParams);

            addView(playIcon);
            playIcon.setVisibility(GONE);

            // The default image height of 310dp, replaced by the scaled height once an image
            // reports its size.
            this.imageHeight = dpToPx(310);
            thumbnail.setOutlineProvider(null);
            thumbnail.setClipToOutline(false);
            thumbnail.setBackgroundColor(Color.BLACK);

            // A fresh progress overlay is added hidden and sized in layoutChildren, which runs
            // right after.
            this.percentView = new ProgressOverlay(context);
            addView(this.percentView);
            this.percentView.hide();
            setElevation(dpToPx(15));

            layoutChildren();

            this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Uses the cached size for the current imageKey, or wrap-content otherwise. The minimum
         * height is 310dp when the height is not positive, or else the smaller of 310dp and the
         * cached height. For example, at 3x density a cached height of 200px gives a minimum of
         * 200px. Layout errors are logged rather than thrown.
         */
        @Override
        protected void layoutChildren()
        {
            try
            {
                super.layoutChildren();
                int w = ViewGroup.LayoutParams.WRAP_CONTENT;
                int h = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (this.imageKey != null &&
                        imageSizes != null && imageSizes.containsKey(this.imageKey))
                {
                    Size size = imageSizes.get(this.imageKey);
                    if (size != null)
                    {
                        w = size.getWidth();
                        h = size.getHeight();
                    }
                }
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
                layoutParams.bottomMargin = dpToPx(4);
                thumbnail.setLayoutParams(layoutParams);
                if (h <= 0)
                    thumbnail.setMinimumHeight(dpToPx(310));
                else
                    thumbnail.setMinimumHeight(Math.min(dpToPx(310), h));

                if (percentView != null)
                {
                    layoutParams = new FrameLayout.LayoutParams(dpToPx(35), dpToPx(35));
                    layoutParams.gravity = Gravity.CENTER;
                    percentView.setLayoutParams(layoutParams);
                }
            }
            catch (Exception ex)
            {
                DebugLog.logError(ex);
            }


        }

        /**
         * Records the URL as imageKey and applies any cached size at once so a recycled cell does
         * not jump. Channel images that are not GIF-accessible get the full-picture placeholder,
         * and other images pass -1. Once the loader reports the real size, the resize is posted to
         * the main thread.
         */
        @Override
        public void showThumbnail(String url, Message message)
        {
            this.imageKey = url;
            if (imageSizes != null && imageSizes.containsKey(url))
            {
                Size size = imageSizes.get(url);
                if (size != null)
                {
                    ViewGroup.LayoutParams params = null;
                    try
                    {
                        params = thumbnail.getLayoutParams();
                    }
                    catch (Exception ex)
                    {
                        DebugLog.logError(ex);
                    }
                    if (params == null)
                    {
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    params.height = size.getHeight();
                    params.width = size.getWidth();
                    thumbnail.setLayoutParams(params);
                    // The selection overlay is kept the same size as the thumbnail.
                    if (timeBackground != null)
                        timeBackground.setLayoutParams(params);
                }
            }

            boolean loadGifErrorImage = false;
            if (message != null && message.isChannelMessage() && "image".equals(message.getMsgType())
                    && !ImageLoader.isGifAccessible(url))
            {
                loadGifErrorImage = true;
            }

            int placeHolder = -1;
            if (loadGifErrorImage)
            {
                placeHolder = ThemeHelper.getThemedIcon("gochat_full_picture_placeholder");
            }

            ImageLoader.loadWithSizeCallback(url, placeHolder, this.thumbnail, new SizeReadyCallback()
            {
                @Override
                public void onSizeReady(int width, int height)
                {
                    postToMainThread(() ->
                    {
                        resizeToImage(url, width, height);
                    });
                }

                // Scales the image to the screen width and keeps its aspect ratio. For example, a
                // 1000x500 image on a 1080-wide screen gives ratio 2.0 and height 540. A reported
                // height of 0 makes the ratio infinite or NaN, which gives height 0, so that case
                // is skipped. The result is cached under the URL for later binds.
                private void resizeToImage(String url, int w, int h)
                {
                    Logger.debug("quinn", "url=" + url);
                    Logger.debug("quinn", "size=" + w + "," + h);

                    int width = ChatMessageView.this.getScreenWidth(true);
                    float ratio = (w) / (h * 1.0F);
                    int height = (int) (width / ratio);

                    if (height > 0)
                    {
                        imageHeight = height;
                        ViewGroup.LayoutParams params = null;
                        try
                        {
                            params = thumbnail.getLayoutParams();
                        }
                        catch (Exception ex)
                        {
                            DebugLog.logError(ex);
                        }
                        if (params == null)
                        {
                            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        Size msgSize = new Size(width, height);
                        if (imageSizes == null)
                        {
                            imageSizes = new HashMap<>();
                        }
                        imageSizes.put(url, msgSize);
                        params.height = imageHeight;
                        params.width = width;
                        thumbnail.setLayoutParams(params);
                        if (timeBackground != null)
                            timeBackground.setLayoutParams(params);
                    }
                }
            });
        }

        /**
         * The play icon is shown only when the bound message really is a video, whatever the
         * parent cell decided.
         */
        @Override
        public void showPlayForVideo()
        {
            super.showPlayForVideo();
            if ("video".equals(message.getMsgType()))
            {
                setPlayButtonVisible(true);
            }
        }

        @Override
        public void showDownloadButton()
        {
            // The play icon is hidden while the download button is shown.
            super.showDownloadButton();
            setPlayButtonVisible(false);
        }

        @Override
        public void setPlayButtonVisible(boolean visible)
        {
            if (playIcon == null)
                return;

            if (visible)
            {
                playIcon.setVisibility(VISIBLE);
            }
            else
            {
                playIcon.setVisibility(GONE);
            }
        }

        /**
         * Creates the overlay view and check icon once per cell and reuses them on later binds.
         * The overlay is resized only when a size is cached for the current image. In that case it
         * takes the cached size, or MATCH_PARENT by 310dp if the cached entry is null. The check
         * icon sits 22dp square at the top-start with 12dp margins.
         */
        protected void addSelectionOverlay()
        {
            if (timeBackground == null)
            {
                timeBackground = new View(getContext());
                timeBackground.setBackgroundColor(getColor("search_container_bg"));
                addView(timeBackground);
            }
            if (this.imageKey != null && imageSizes != null && imageSizes.containsKey(this.imageKey))
            {
                Size size = imageSizes.get(this.imageKey);
                int w = ViewGroup.LayoutParams.MATCH_PARENT;
                int h = dpToPx(310);
                if (size != null)
                {
                    w = size.getWidth();
                    h = size.getHeight();
                }
                try
                {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                    timeBackground.setLayoutParams(params);
                }
                catch (Exception ex)
                {
                    DebugLog.logError(ex);
                }
            }
            if (checkIcon == null)
            {
                checkIcon = new ImageView(getContext());
                checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));

                int verticalMargin = dpToPx(12);
                int size = dpToPx(22);

                try
                {
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size, size);
                    flp.topMargin = verticalMargin;
                    flp.setMarginStart(verticalMargin);
                    flp.gravity = Gravity.TOP | Gravity.START;
                    checkIcon.setLayoutParams(flp);
                    addView(checkIcon);
                }
                catch (Exception ex)
                {
                    DebugLog.logError(ex);
                }
            }
        }

        /**
         * Makes sure a play icon object exists and starts hidden, so the visibility call that
         * follows has something to act on.
         */
        protected void prepareMediaIcon()
        {
            if (playIcon == null)
            {
                playIcon = new ImageView(getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
                layoutParams.gravity = Gravity.CENTER;
                playIcon.setLayoutParams(layoutParams);
            }
            setMediaIconVisible(false, true);
        }

        /**
         * Does nothing until addSelectionOverlay has created the overlay, so unselected cells that
         * never had one need no work. The check icon is shown or hidden together with the overlay.
         */
        public void setSelectionVisible(boolean visible)
        {
            if (timeBackground == null)
                return;

            if (visible)
            {
                timeBackground.setVisibility(VISIBLE);
                checkIcon.setVisibility(VISIBLE);
            }
            else
            {
                timeBackground.setVisibility(GONE);
                checkIcon.setVisibility(GONE);
            }
        }

        /**
         * A video shows the play icon and any other media shows the GIF icon; hiding ignores
         * isVideo.
         */
        public void setMediaIconVisible(boolean visible, boolean isVideo)
        {
            if (playIcon == null)
                return;

            if (visible)
            {
                if (isVideo)
                    playIcon.setImageResource(ThemeHelper.getThemedIcon("play_video_button"));
                else
                    playIcon.setImageResource(ThemeHelper.getThemedIcon("gif_button"));
                playIcon.setVisibility(VISIBLE);
            }
            else
            {
                playIcon.setVisibility(GONE);
            }
        }

        /**
         * Clears the previous binding before the parent binds the new message and then restores
         * the black thumbnail background. Videos get the play icon, GIF-accessible images get the
         * GIF icon, and everything else has none. A selected message builds and shows the overlay,
         * and the status icon is always hidden.
         */
        @Override
        public void setMessage(Message message)
        {
            this.hideAllViews();
            super.setMessage(message);
            thumbnail.setBackgroundColor(Color.BLACK);
            if ("video".equals(message.getMsgType()))
            {
                prepareMediaIcon();
                setMediaIconVisible(true, true);
            }
            else if ("image".equals(message.getMsgType()))
            {
                if (ImageLoader.isGifAccessible(MessageBodyHelper.getFileUrl(message)))
                {
                    prepareMediaIcon();
                    setMediaIconVisible(true, false);
                }
                else
                {
                    setMediaIconVisible(false, true);
                }
            }
            else
            {
                setMediaIconVisible(false, true);
            }
            if (message.isSelected())
            {
                addSelectionOverlay();
                setSelectionVisible(true);
            }
            else
            {
                setSelectionVisible(false);
            }
            hideStatusIcon();
        }

        /**
         * The message last bound to this cell, which the click and long-click handlers act on.
         */
        public Message getDbMessage()
        {
            return message;
        }
    }
}
