/*
 * Shows starred messages, for one chat or for all chats, as a searchable list and lets the user
 * select rows to unstar, forward, share or delete them. setChatId or setDataSource loads the
 * messages, and populate, run on the main thread, stores them in starredMessages and messagesById
 * and hands them to StarredMessagesAdapter. The adapter's StarredMessageCell rows each render a
 * header and an OutgoingMessageCell bubble. A long press enters selection mode; later taps toggle
 * rows in selectedMessages and selectedIds, which drive the action bar built by
 * updateSelectionToolbar. Deletes run on the chat queue and post list and selection changes back
 * to the main thread through postToMainThread. While visible, the view is registered as a Core
 * messages observer so remote deletions can drop rows.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.model.Message;
import com.ixnenex.model.StarredMessage;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.ETOutGoingMessage;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import analytics.EventTracker;
import audio.AudioPlayer;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;
import app.chat.send.ChatController;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.config.ThemeHelper;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List state lives in starredMessages (the full loaded list), adapter.items (what is shown,
 * possibly a search result) and the selection fields, all shared by the adapter, the cells and the
 * listeners; the delete paths, which run off the main thread, post their list and selection
 * changes back to it.
 */
public class StarredMessagesView extends NavBarMenuView implements Core.MessagesObserver, SearchBar.SearchBarListener  {
    /**
     * Adapter over adapter.items, which showList and populate replace wholesale; rows are always
     * StarredMessageCell instances bound through bindMessage.
     */
    public class StarredMessagesAdapter extends RecyclerView.Adapter<StarredMessagesAdapter.ItemHolder> {

        /**
         * Null until the first populate or showList call; getItemCount treats null as zero rows.
         */
        List<StarredMessage> items;

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Each row is a new StarredMessageCell; ItemHolder casts itemView back to that type,
            // so the two must stay in step.
            return new ItemHolder(new StarredMessagesView.StarredMessageCell(getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            StarredMessage message = items.get(position);
            // Outside selection mode every bound message has its selected flag cleared, so the
            // full rebind after resetSelection wipes leftover ticks; in selection mode the stored
            // flag decides the check icon.
            if (!selectionMode){
                message.setSelected(false);
            }
            // Passes the view-level long-click listener so any row can start selection mode.
            holder.cell.bindMessage(message,longClickListener);
        }

        @Override
        public int getItemCount() {
            if (items == null){
                return 0;
            }
            return items.size();
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            protected StarredMessageCell cell;
            public ItemHolder(View itemView) {
                super(itemView);
                cell = (StarredMessageCell) itemView;
            }
        }
    }

    /**
     * One list row: a header with the sender name at the start and the date at the end, a message
     * bubble below it, a trailing arrow, an optional check icon and a bottom separator, all
     * positioned by margins set in layoutItem.
     */
    public class StarredMessageCell extends BaseView {

        private TextView titleLabel;
        private TextView timeLabel;
        private OutgoingMessageCell messageView;
        private FrameLayout container;
        private View separator;
        private ImageView checkIcon;
        private ImageView arrowIcon;

        /**
         * Last message bound; getDBMessage returns it so the click handlers can find the row's
         * data.
         */
        private StarredMessage message;

        public StarredMessageCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            container = new FrameLayout(context);
            addView(container);

            titleLabel = new TextView(context);
            applyFont(titleLabel,1,17,getColor("navigation_title"));
            container.addView(titleLabel);

            timeLabel = new TextView(context);
            applyFont(timeLabel,0,12,getColor("about_color"));
            container.addView(timeLabel);

            messageView = new OutgoingMessageCell(context);
            addView(messageView);

            arrowIcon = new ImageView(context);
            arrowIcon.setImageResource(ThemeHelper.getThemedIcon("right_arrow"));
            arrowIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // In right-to-left layouts the arrow is mirrored horizontally to match the layout
            // direction.
            if(isRtlLayout()){
                arrowIcon.setScaleX(-1.0f);
            }

            addView(arrowIcon);

            separator = new View(context);
            separator.setBackgroundColor(getColor("gochat_separator"));
            addView(separator);

            // The first layout runs with no check icon; bindMessage calls layoutItem again after
            // each bind.
            layoutItem();
        }


        /**
         * The check icon is created lazily on the first bind in selection mode and reused after
         * that; later binds only change its visibility and image.
         */
        private void ensureCheckIcon(){
            if (checkIcon == null){
                checkIcon = new ImageView(getContext());
                addView(checkIcon);
            }
        }

        /**
         * Sizes are in dp: 15 padding, 22 header, 24 top gap, 12 arrow, so the bubble starts 24 +
         * 15 + 22 = 61dp from the top. With the check icon visible it takes 22dp, content shifts
         * by startMargin = 22 + 15 = 37dp and the header starts 52dp in.
         */
        private void layoutItem(){

            int topPadding = dpToPx(15);
            int padding = dpToPx(15);
            int separatorHeight = getSeparatorHeight();
            int headerHeight = dpToPx(22);
            int iconSize = dpToPx(12);
            int startMargin = 0;
            int iconMargin = 0;
            int empty = dpToPx(24);

            if (checkIcon != null && checkIcon.getVisibility() == View.VISIBLE){
                iconMargin = dpToPx(22);
                startMargin += iconMargin + padding;
            }

            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            setLayoutParams(layout);

            FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,headerHeight);
            containerLayout.setMarginStart(startMargin + padding);
            containerLayout.setMarginEnd(padding);
            containerLayout.topMargin = empty;
            container.setLayoutParams(containerLayout);

            FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            titleLayout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            titleLabel.setLayoutParams(titleLayout);

            FrameLayout.LayoutParams timeLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            timeLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            timeLabel.setLayoutParams(timeLayout);

            FrameLayout.LayoutParams messageLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            messageLayout.topMargin = empty + topPadding + headerHeight;
            messageLayout.setMarginEnd(padding);
            messageLayout.setMarginStart(startMargin);
            messageView.setLayoutParams(messageLayout);
            // Measures with unspecified width and height (both 0 specs) so the bubble reports its
            // natural content height, which the arrow and check icon are centered against.
            messageView.measure(0,0);

            int messageHeight = messageView.getMeasuredHeight();

            FrameLayout.LayoutParams arrowLayout = new FrameLayout.LayoutParams(iconSize,iconSize);
            // Centers the arrow on the bubble below the 61dp offset; for example at density 1 a
            // 100px bubble gives (100 - 15 - 12) / 2 = 36 by integer division, plus 61 = 97px.
            arrowLayout.topMargin = ((messageHeight - padding - iconSize) / 2) +  empty + topPadding + headerHeight;
            arrowLayout.gravity = Gravity.END;
            arrowLayout.setMarginEnd(padding);
            arrowIcon.setLayoutParams(arrowLayout);


            FrameLayout.LayoutParams separatorLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,separatorHeight);
            separatorLayout.gravity = Gravity.BOTTOM;
            separatorLayout.setMarginEnd(padding);
            separatorLayout.setMarginStart(padding);
            separator.setLayoutParams(separatorLayout);

            // The check icon gets the same vertical centering as the arrow, using its 22dp size,
            // and sits 15dp from the start edge inside the margin reserved above.
            if (checkIcon != null && checkIcon.getVisibility() == View.VISIBLE){
                FrameLayout.LayoutParams checkLayout = new FrameLayout.LayoutParams(iconMargin,iconMargin);
                checkLayout.topMargin = ((messageHeight - padding - iconMargin) / 2) + empty + topPadding + headerHeight;
                checkLayout.gravity = Gravity.START;
                checkLayout.setMarginStart(padding);
                checkIcon.setLayoutParams(checkLayout);

            }

        }

        /**
         * A null message returns at once, leaving the previous contents and listener of the row
         * unchanged.
         */
        public void bindMessage(StarredMessage message, OnLongClickListener listener){
            if (message == null){
                return;
            }
            // The wrapper tolerates a null listener and always returns false, so the long press is
            // reported as not consumed.
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null){
                        listener.onLongClick(view);
                    }
                    return false;
                }
            });
            arrowIcon.setVisibility(View.VISIBLE);
            // Selection mode shows a check icon matching the message's selected flag and hides the
            // arrow; otherwise the check icon, if it was ever created, is hidden and the arrow
            // stays visible.
            if (selectionMode){
                ensureCheckIcon();
                checkIcon.setVisibility(View.VISIBLE);

                if (message.isSelected()) {
                    checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
                } else {
                    checkIcon.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
                }

                arrowIcon.setVisibility(View.GONE);
            } else {
                if (checkIcon != null){
                    checkIcon.setVisibility(View.GONE);
                }
            }
            this.message = message;

            final String groupChatSender = message.getGroupChatSender();
            String messageData = message.getMsgBody();
            String time = message.getMsgTime();
            JSONObject dict = JsonUtils.parseJsonObject(messageData);

            // The date is only set when msgTime parses as a long; otherwise the label keeps the
            // text from the row's previous bind. Today and yesterday are shown as localized words
            // instead of a short date.
            if (JsonUtils.isLong(time)){
                long timeValue = Long.parseLong(time) / 1000L;
                Date date = new Date(timeValue);
                String timeText = DateUtils2.formatShortDate(date);

                if (DateFormatter.isToday(date)) {
                    timeText = localize("today");
                }else if (DateFormatter.isYesterday(date)){
                    timeText = localize("yesterday");
                }
                timeLabel.setText(timeText);

            }

            // The header name is resolved only when the body is JSON: first the local phone-book
            // name for mobile_number, then the contact manager's display name from that number and
            // the username, where an empty username falls back to the group sender.
            if (dict != null)
            {
                String countryCode = dict.optString("mobile_number");
                String username = dict.optString("username");
                if (username.isEmpty())
                    username = message.getGroupChatSender();

                String name = DatabaseHub.goChatContactRepository.getLocalPhoneName(countryCode);
                if (StringHelper.isNullOrEmptyString(name)) {
                    name = ChatContactManager.getInstance().getDisplayName(countryCode,username);
                }

                // messages without a group sender are shown as the current user's
                if (groupChatSender == null || ChatContactManager.getInstance().isCurrentUserId(groupChatSender))
                {
                    name = localize("you");
                }

                titleLabel.setText(name);
            }

            // The bubble color is set before and reapplied after setupMessage from the sender
            // flag; layoutItem then runs again so the icons are centered against the new bubble
            // height.
            boolean isSender = message.getIsSender();
            messageView.setBubbleColor(isSender);
            messageView.setupMessage(message);
            messageView.applyBubbleColor(isSender);
            layoutItem();

        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            titleLabel.setTextColor(getColor("navigation_title"));
            timeLabel.setTextColor(getColor("about_color"));
            separator.setBackgroundColor(getColor("gochat_separator"));
        }

        public StarredMessage getDBMessage(){
            return message;
        }
    }

    /**
     * Bubble used inside each row, always built with the sender-side layout whoever sent the
     * message; its color is applied separately from the message's sender flag.
     */
    public class OutgoingMessageCell extends ETOutGoingMessage {
        public OutgoingMessageCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // Set before super.initContext so the flag is already true while the base cell builds
            // its views.
            isSenderLayout = true;
            super.initContext(context);
        }

        @Override
        public void highlightIfTarget(String messageId) {

        }
        @Override
        public void onThemeChanged(String theme){
            super.onThemeChanged(theme);
        }
        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    private RecyclerView recyclerView;
    private StarredMessagesAdapter adapter;
    /**
     * The full loaded list; search results only go to adapter.items, so clearing the query
     * restores every message. Removals from it are paired with adapter notifications by index.
     */
    private List<StarredMessage> starredMessages;
    private ContactsPermissionView emptyView;

    /**
     * Maps mid to message for the current load; rebuilt in populate and used by
     * onDeleteMessageReceived to find rows by id. Items removed from the list stay in the map.
     */
    private HashMap<String, StarredMessage> messagesById;
    /**
     * Null or empty means all chats; otherwise the chat user whose starred messages are loaded,
     * also used for the broadcast check in showActionMenu and as slot 0 of the delete id array.
     */
    private String chatId;
    /**
     * Options popup from the last showActionMenu call; dismissPopup removes it.
     */
    private PopupFactory.PopupBuilder popup;

    public StarredMessagesView(@NonNull Context context) {
        super(context);
    }

    /**
     * Only dismisses when the popup is attached; removal from the overlay waits for the dismiss
     * animation to end.
     */
    private void dismissPopup() {

        if (popup != null && popup.getParent() != null) {
            popup.dismiss(new PopupFactory.PopupAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    PopupOverlay.getInstance().removePopup(popup);
                }
            });

        }
    }
    /**
     * Shows the given list, or the empty view when it is null or empty, without changing
     * starredMessages or messagesById; used for search results and to restore the full list.
     */
    private void showList(List<StarredMessage> messages){

        if (messages != null && messages.size() > 0){
            //Show the table view
            emptyView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
            adapter.items = messages;
            adapter.notifyDataSetChanged();

        }else {
            emptyView.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);

        }
    }

    /**
     * Drops one row after a delete for everyone, on the main thread. A message not found by
     * indexOf, for example one already removed by a remote delete, is ignored; the index is read
     * before removal so the adapter is told which position goes.
     */
    private void removeMessage(StarredMessage message) {
        int index = this.starredMessages.indexOf(message);
        if (index < 0 || index >= this.starredMessages.size()) {
            return;
        }

        this.adapter.notifyItemRemoved(index);
        this.starredMessages.remove(message);
    }


    /**
     * Runs on the chat queue. Each selected message with a mid is flagged deleted, removed from
     * the list on the main thread, marked deleted in the message repository and stripped of its
     * group ids; when the chat's copy exists it is flagged too, the open chat view is refreshed,
     * and the copy is passed to ChatController.sendMessage with a DeleteCallback.
     */
    private void deleteSelectedForEveryone(){
        // Grouping ids are cleared for every loaded starred message, selected or not, before
        // anything is deleted.
        clearGroupingIds();

        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }
        int count = selectedMessages.size();
        JSONArray messageIds = new JSONArray();
        // Slot 0 holds the chat id without its domain and slot i + 1 the mid of selected item i,
        // so a skipped item leaves a null slot; with a null chatId slot 0 stays null.
        String[] messageIdArray = new String[count + 1];
        if (chatId != null){
            messageIdArray[0] = MessageHelper.stripDomain(chatId);
        }

        List<StarredMessage> messages = new ArrayList<>();

        for (int i = 0;i<count;i++){
            StarredMessage message = selectedMessages.get(i);
            if (message == null || message.getMid() == null) {
                continue;
            }
            message.setMarkDeleted(true);
            messages.add(message);
            // The removal is posted because this method runs on the chat queue; each posted task
            // captures its own message.
            postToMainThread(() -> this.removeMessage(message));
            final String mid = message.getMid();
            messageIds.put(mid);
            messageIdArray[i+1] = mid;
            DatabaseHub.messageRepository.markMessageDeleted(mid);

            message.setMarkDeleted(true);
            message.setMsgGroupIDs(null); //remove the grouping message

            // The chat's own Message object is looked up by mid so the deleted flag is set on that
            // copy as well, which is the one sent.
            Message chatMsg = ChatActionController.getInstance().getDbMessage(mid);
            if (chatMsg != null){
                chatMsg.setMarkDeleted(true);
                ChatView chatView = ChatContactManager.getInstance().chatView;
                if (chatView != null){
                    postToMainThread(chatView::notifyDataSetChanged);
                }

                ChatController.getInstance().sendMessage(chatMsg, new DeleteCallback(this));
            }
        }

        // Selection is cleared on the main thread once the loop has queued its removals.
        postResetSelection();
        this.postToMainThread(StarredMessagesView::onDeleteForEveryoneDone);

    }
    private static void onDeleteForEveryoneDone() {

    }
    /**
     * Same index check and removal as removeMessage, used by the delete-for-me path.
     */
    private void removeStarredMessage(StarredMessage message) {
        int index = this.starredMessages.indexOf(message);
        if (index < 0 || index >= this.starredMessages.size()) {
            return;
        }

        this.adapter.notifyItemRemoved(index);
        this.starredMessages.remove(message);
    }
    /**
     * Completion of a chat-side delete, run whatever the success flag: marks the chat's last
     * stored message deleted when it has this mid, then asks ChatMessageManager to refresh the
     * chat's last message.
     */
    private static void refreshChatAfterDelete(AChat chat, String mid, boolean success, CoreResult result, ErrorResponse error) {
        Message chatMsg = chat.getLastDbMessage();
        if (chatMsg != null && chatMsg.getMid() != null && chatMsg.getMid().equals(mid)) {
            chatMsg.setIsDeleted(true);
        }

        ChatMessageManager.getInstance().refreshLastMessage(chat);
    }
    /**
     * Runs on the main thread: tells the open chat view the message is gone, then asks ChatManager
     * to delete it from the chat with refreshChatAfterDelete as the completion.
     */
    private static void deleteMessageFromChat(StarredMessage message, AChat chat, String mid) {

        ChatView chatView = ChatContactManager.getInstance().chatView;
        if (chatView != null){
            chatView.notifyDBMessageDeleted(message);
        }

        ChatManager.getInstance().deleteMessage(chat,mid, (success, result, error) -> {
            refreshChatAfterDelete(chat,mid,success,result,error);
        });
    }

    /**
     * Runs on the chat queue. Each selected message with a mid is flagged deleted, removed from
     * the list and from its chat on the main thread, and its mid collected; MessageHelper then
     * deletes all collected mids in one call on this queue.
     */
    private void deleteSelectedForMe(){
        clearGroupingIds();
        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }

        List<String> idsToDelete = new ArrayList<>();
        // This local list shadows the field; rows leave the shown list through
        // removeStarredMessage.
        List<StarredMessage> starredMessages = new ArrayList<>();
        int count = selectedMessages.size();

        for (int i = 0;i<count;i++){
            StarredMessage message = selectedMessages.get(i);
            if (message == null || message.getMid() == null) {
                continue;
            }
            String chatUser = message.getChatUser();
            // The chat is looked up by the message's own chat user, so each message is deleted
            // from its own chat, also in the all-chats list.
            AChat chat = ChatManager.getInstance().getChat(chatUser);
            message.setIsDeleted(true);
            starredMessages.add(message);

            postToMainThread(()->this.removeStarredMessage(message));
            final String mid = message.getMid();
            idsToDelete.add(mid);
            postToMainThread(() -> deleteMessageFromChat(message,chat,mid));
        }

        MessageHelper.deleteMessages(idsToDelete);
        postResetSelection();
        this.postToMainThread(StarredMessagesView::onDeleteForMeDone);
    }
    private static void onDeleteForMeDone() {

    }


    /**
     * Must run on the main thread because it notifies the adapter. It drops the selected-messages
     * list and selectedIds, and it stops any audio playing in the rows.
     */
    private void resetSelection(){
        if (mNavigationView != null){
            mNavigationView.hideMessageActionBar();
        }
        selectedMessages = null;
        selectedIds = null;

        selectionMode = false;
        // selectionMode is already false for this rebind, so onBindViewHolder clears every
        // selected flag and the cells hide their check icons.
        adapter.notifyDataSetChanged();
        AudioPlayer.getInstance().clearCells(); //reset the state of the audio cells
        AudioPlayer.getInstance().stopPlayer(true);
    }

    /**
     * Replaces the loaded list: rebuilds messagesById, stores the list as starredMessages and
     * shows it; a null or empty list shows the empty view. setDataSource posts it to the main
     * thread.
     */
    private void populate(List<StarredMessage> messages){

        messagesById = new HashMap<>();

        this.starredMessages = messages;
        if (messages != null && messages.size() > 0){
            //populate the messages
            for (StarredMessage message : messages) {
                // Duplicate mids keep the last message in the map, while the list keeps all of
                // them.
                messagesById.put(message.getMid(), message);
            }

            emptyView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
            adapter.items = starredMessages;
            adapter.notifyDataSetChanged();
        }else {
            emptyView.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        }
    }

    /**
     * Long-click handler handed to every cell; it enters selection mode and toggles the pressed
     * row.
     */
    private View.OnLongClickListener longClickListener;
    /**
     * Selected items in the order they were added, null when nothing has been selected and reset
     * to null by resetSelection; selectedIds holds their mids in the same order.
     */
    private List<StarredMessage> selectedMessages;
    private List<String> selectedIds;
    /**
     * True while rows show check icons; taps then toggle selection instead of opening the chat.
     */
    private boolean selectionMode;

    /**
     * Both the empty view and the list sit below a 56dp navigation bar. The empty view's
     * illustration is a 247dp square 103dp from its top, with the title 32dp and the description
     * 8dp below, each 56dp from the side edges.
     */
    private void layoutViews(){
        int navbarHeight = dpToPx(56);
        int padding = dpToPx(10);

        FrameLayout.LayoutParams emptyLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        emptyLayout.topMargin = navbarHeight;
        emptyView.setLayoutParams(emptyLayout);

        int illustrationTop = dpToPx(103);
        int imageSize = dpToPx(247);

        LinearLayout.LayoutParams topImageLayout = new LinearLayout.LayoutParams(imageSize,imageSize);
        topImageLayout.topMargin = illustrationTop;
        topImageLayout.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;

        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        titleLayout.topMargin = dpToPx(32);
        titleLayout.setMarginStart(dpToPx(56));
        titleLayout.setMarginEnd(dpToPx(56));
        titleLayout.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;


        LinearLayout.LayoutParams lowerLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lowerLayout.topMargin = dpToPx(8);
        lowerLayout.gravity = Gravity.TOP;
        lowerLayout.setMarginStart(dpToPx(56));
        lowerLayout.setMarginEnd(dpToPx(56));


        emptyView.setLayouts(topImageLayout,titleLayout,lowerLayout);

        FrameLayout.LayoutParams recyclerLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        recyclerLayout.topMargin = navbarHeight;

        recyclerView.setLayoutParams(recyclerLayout);

    }

    /**
     * Shares only the first selected item through the system chooser; later selections are
     * ignored. Nothing happens when the message's local path is null.
     */
    private void shareSelected(){
        if (selectedMessages != null && selectedMessages.size() > 0){

            Message message = selectedMessages.get(0);
            if (message == null){
                return;
            }

            String messageFile = MessageBodyHelper.getLocalPath(message);
            if ("video".equals(message.getMsgType())) {
                String path = VideoUploadManager.getInstance().findOriginalPath(messageFile);
                if (!StringHelper.isNullOrEmptyString(path)) { // prefer the original video over the transcoded one
                    messageFile = path;
                }
            }
            String mimeType = MediaTransfer.getMimeType(messageFile);

            String url = messageFile;
            if (url != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);

                // An existing local file is shared as a file Uri; any other string is parsed as a
                // Uri.
                File fileObj = new File(url);
                Uri link = null;
                if (fileObj.exists()) {
                    link = Uri.fromFile(fileObj);
                } else { // not a local file, treat it as a link
                    link = Uri.parse(url);
                }

                intent.putExtra(Intent.EXTRA_STREAM, link);
                // When no type can be worked out from the path, image/jpeg is sent as the type.
                if (mimeType == null || mimeType.isEmpty()) {
                    mimeType = "image/jpeg";
                }
                intent.setType(mimeType);

                // Image and video shares carry their caption in a caption extra when one exists.
                if ("image".equals(message.getMsgType()) || "video".equals(message.getMsgType())) {
                    String caption = MessageBodyHelper.getCaption(message);
                    if (!StringHelper.isNullOrEmptyString(caption)) {
                        intent.putExtra("caption", caption);
                    }
                }

                getContext().startActivity(Intent.createChooser(intent, localize("send")));
            }
        }
    }

    @Override
    public void onQueryChanged(String query) {
        if (query == null || query.isEmpty()){
            //populate all the messages
            showList(starredMessages);
        }else {
            List<StarredMessage> filteredMessages = new ArrayList<>();
            if (starredMessages != null && starredMessages.size() > 0){
                Iterator<StarredMessage> messageIterator = starredMessages.iterator();
                while (messageIterator.hasNext()){
                    StarredMessage message = messageIterator.next();
                    String msgDataString = message.getMsgBody();
                    if (msgDataString == null || msgDataString.isEmpty()){
                        continue;
                    }
                    JSONObject msgObject = JsonUtils.parseJsonObject(msgDataString);
                    if (msgObject == null){
                        continue;
                    }
                    // Searchable fields: the text message, the media caption and file name, a
                    // single contact's name, every name in a contacts array, and an event's name
                    // and description. Nested values are read as strings and parsed again.
                    String msgType = msgObject.optString("message_type");
                    String messageVal = msgObject.optString("message");
                    String mediaVal = msgObject.optString("media");
                    String contactVal = msgObject.optString("contact");
                    String contactsVal = msgObject.optString("contacts");
                    String event_message = msgObject.optString("event_message");
                    String caption = "null";
                    String fileName = null;
                    String contactName = null;
                    String eventName = null;
                    String eventDesc = null;

                    if (!mediaVal.isEmpty()){
                        JSONObject mediaObj;
                        mediaObj = JsonUtils.parseJsonObject(mediaVal);
                        if (mediaObj != null){
                            caption = mediaObj.optString("caption");
                            fileName = mediaObj.optString("file_name");
                        }

                    }

                    if (!contactVal.isEmpty()){
                        JSONObject contactJson;
                        contactJson = JsonUtils.parseJsonObject(contactVal);
                        if (contactJson != null){
                            contactName = contactJson.optString("name");
                        }
                    }

                    if (!event_message.isEmpty()){

                        JSONObject eventJson;
                        eventJson = JsonUtils.parseJsonObject(event_message);
                        if (eventJson != null){
                            eventName = eventJson.optString("event_name");
                            eventDesc = eventJson.optString("event_description");
                        }
                    }

                    // Contact names are appended with a leading space, skipping names already
                    // contained in the text. Example: no contact and contacts Ann, Bob give ' Ann
                    // Bob'; a later Annie is added, but a later An is not, since ' Ann Bob'
                    // already contains it.
                    if (!contactsVal.isEmpty()){
                        JSONArray contactsJson;
                        contactsJson = JsonUtils.parseJsonArray(contactsVal);
                        if (contactsJson != null && contactsJson.length() > 0){
                            int contactsCount = contactsJson.length();
                            for (int i = 0;i<contactsCount;i++){
                                JSONObject contactJson = contactsJson.optJSONObject(i);
                                if (contactJson != null){
                                    contactName = contactName == null ? "" : contactName;
                                    String name = contactJson.optString("name");
                                    if (!contactName.contains(name)){
                                        contactName+= " "+name;
                                    }
                                }
                            }
                        }
                    }

                    // A message is kept when any non-empty field contains the lowercased query;
                    // for example query BOB matches the text ' Ann Bob' above.
                    if ((!messageVal.isEmpty() && messageVal.toLowerCase().contains(query.toLowerCase())) ||
                            (caption != null && !caption.isEmpty() && caption.toLowerCase().contains(query.toLowerCase())) ||
                            (eventName != null && !eventName.isEmpty() && eventName.toLowerCase().contains(query.toLowerCase())) ||
                            (eventDesc != null && !eventDesc.isEmpty() && eventDesc.toLowerCase().contains(query.toLowerCase())) ||
                            (caption != null && !caption.isEmpty() && caption.toLowerCase().contains(query.toLowerCase())) ||
                            (fileName != null && !fileName.isEmpty() && fileName.toLowerCase().contains(query.toLowerCase())) ||
                            (contactName != null && !contactName.isEmpty() && contactName.toLowerCase().contains(query.toLowerCase()))){
                        filteredMessages.add(message);
                    }
                }
            }
            showList(filteredMessages);
        }

    }

    @Override
    public void onSearchBack() {

        // Leaving search shows the full loaded list again.
        showList(starredMessages);
    }

    @Override
    public void setSearchActive(boolean active) {
    }

    /**
     * An empty submission posts CLOSE_KEYBOARD and any other posts SHOW_KEYBOARD through
     * NotificationHub.
     */
    @Override
    public void onSearchSubmit(boolean isEmpty) {
        if (isEmpty){
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        }else{
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    /**
     * Moves the delete off the main thread onto the chat queue; an empty selection does nothing.
     */
    protected void deleteForEveryone() {
        if (this.selectedMessages == null || this.selectedMessages.size() == 0) {
            return;
        }

        QueueRegistry.chatQueue.execute(this::deleteSelectedForEveryone);
    }

    /**
     * For each loaded starred message, clears its group ids in memory and, when the chat copy
     * exists and its body parses, writes an empty message_grouping_ids into the body and saves it
     * through the message repository. Both delete paths call it first, on the chat queue.
     */
    protected void clearGroupingIds(){
        if (starredMessages != null && starredMessages.size() > 0){
            int count = starredMessages.size();
            for (int i = 0;i<count;i++){
                Message message = starredMessages.get(i);
                String id = message.getMid();
                message.setMsgGroupIDs(null);
                Message newMsg = ChatActionController.getInstance().getDbMessage(id);

                if (newMsg != null){
                    JSONObject msgObject = JsonUtils.parseJsonObject(newMsg.getMsgBody());
                    if (msgObject != null){
                        JsonUtils.putString(msgObject,"message_grouping_ids","");
                        newMsg.setMsgBody(msgObject.toString());
                        DatabaseHub.messageRepository.updateMessage(newMsg);
                    }
                }
            }
        }
    }

    /**
     * Builds the delete popup. Delete for everyone is offered only when every message the scan
     * reaches was sent by the current user or has no group sender, is recent per
     * ChatMessageManager and is not an event message, and the chat is not a broadcast. Example:
     * two recent own messages give three options; if one is from another sender only delete_for_me
     * and cancel_small remain.
     */
    public void showActionMenu(){
        if (selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }

        boolean canShowForEveryone = false;
        boolean deleteForEveryoneAvailable = true;
        int msgCount = selectedMessages.size();
        Date currentDate = new Date();
        for (int i = 0;i<msgCount;i++){
            Message message = selectedMessages.get(i);
            String groupChatSender = message.getGroupChatSender();

            //only the current user's messages can be deleted for everyone
            if (deleteForEveryoneAvailable) {
                deleteForEveryoneAvailable = groupChatSender == null || ChatContactManager.getInstance().isCurrentUserId(groupChatSender);
            }

            if (!deleteForEveryoneAvailable){
                break;
            }
            deleteForEveryoneAvailable = ChatMessageManager.getInstance().isRecentMessage(currentDate,message);

            //event messages can't be deleted for everyone
            String type = message.getMsgType();

            if (type.equals("event_message")){
                deleteForEveryoneAvailable = false;
            }
            // The scan stops at the first message that fails a check or is already marked deleted.
            if (!deleteForEveryoneAvailable || message.isMarkDeleted()){
                break;
            }
        }

        canShowForEveryone = deleteForEveryoneAvailable;

        // With no chatId there is no chat to inspect, so the broadcast check is skipped.
        AChat chat=null;
        if (chatId != null){
            chat = ChatManager.getInstance().getChat(chatId);
        }

        if (chat instanceof BroadcastChat){
            canShowForEveryone = false;
        }

        MessageOptionsView optionsView = new MessageOptionsView(getContext());
        JSONArray dataSource = new JSONArray();

        String[] menuOptions = {"delete_for_everyone","delete_for_me","cancel_small"};

        if (!canShowForEveryone){
            menuOptions = new String[]{"delete_for_me", "cancel_small"};
        }

        int count = menuOptions.length;
        int separator_color = getColor("separator_top");

        // Each option row is JSON with key, localized title and separator color; both delete
        // options use the delete color, while cancel uses the blue color, no separator and
        // fontFamily 1.
        for (int i = 0;i<count;i++){
            JSONObject object = new JSONObject();
            String currentOption = menuOptions[i];

            JsonUtils.putString(object, "key", currentOption);
            JsonUtils.putString(object, "title", localize(currentOption));

            JsonUtils.putInt(object, "separator_color", separator_color);

            if (currentOption.equalsIgnoreCase("delete_for_everyone") || currentOption.equalsIgnoreCase("delete_for_me")){
                JsonUtils.putInt(object, "color", getColor("delete_button"));
            } else if (currentOption.equalsIgnoreCase("cancel_small")) {
                JsonUtils.putInt(object, "color", getColor("gochat_blue"));
                JsonUtils.putInt(object, "separator_color", 0);
                JsonUtils.putInt(object, "fontFamily",1);
            }

            dataSource.put(object);
        }

        optionsView.listener = new MessageOptionsView.OptionSelectedListener() {
            @Override
            public void onOptionSelected(String key, JSONObject data) {

                // Every option dismisses the popup first; cancel also clears the selection, while
                // the delete paths clear it after their queued work.
                switch (key) {
                    case "cancel_small":

                        dismissPopup();
                        postResetSelection();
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

        optionsView.setDataSource(dataSource);

        popup = new PopupFactory.PopupBuilder(getContext());
        popup.setContent(optionsView);
        PopupOverlay.getInstance().showAttachment(popup.build());
    }

    /**
     * Queues deleteSelectedForMe on the chat queue; an empty selection does nothing.
     */
    protected void deleteForMe() {
        if (this.selectedMessages == null || this.selectedMessages.size() == 0) {
            return;
        }

        QueueRegistry.chatQueue.execute(this::deleteSelectedForMe);
    }

    @Override
    protected void initContext(Context context) {
        // Builds the empty view and the list, wires row taps and long presses, then lays both out.
        // The list starts hidden and appears once populate gets a non-empty list.
        super.initContext(context);

        emptyView = new ContactsPermissionView(context);
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("no_starred_messages"));
        emptyView.setTitleDescription(localize("no_starred_messages"), localize("starred_msgs_desc"));
        emptyView.setDescriptionStyle(6,15, getColor("about_color"),-0.02f,spToPx(5));
        emptyView.setTitleTopMargin(dpToPx(85));
        emptyView.button.hide();
        addView(emptyView);

        recyclerView = new RecyclerView(context);
        // Handles plain taps on rows; long presses go through longClickListener set on each cell,
        // and onItemLongClick does nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In selection mode a tap toggles the row's selected flag, keeps selectedMessages
                // and selectedIds in step without duplicates, and either updates the action bar
                // or, when the last item is deselected, leaves selection mode.
                if (selectionMode){
                    StarredMessageCell cell = ((StarredMessageCell)view);
                    StarredMessage messageInfo = cell.getDBMessage();

                    messageInfo.setSelected(!messageInfo.isSelected());
                    adapter.notifyItemChanged(position);

                    if (messageInfo.isSelected()) {

                        if (selectedMessages == null){
                            selectedMessages = new ArrayList<>();
                        }
                        if (selectedIds == null){
                            selectedIds = new ArrayList<>();
                        }

                        if (!selectedMessages.contains(messageInfo)){
                            selectedMessages.add(messageInfo);
                            selectedIds.add(messageInfo.getMid());
                        }
                    }else {
                        selectedMessages.remove(messageInfo);
                        selectedIds.remove(messageInfo.getMid());
                    }

                    if (selectedMessages != null && selectedMessages.size() != 0) {
                        updateSelectionToolbar();
                    }else {
                        selectionMode = false;
                        postResetSelection();
                    }
                }else {

                    StarredMessageCell cell = ((StarredMessageCell)view);
                    StarredMessage messageInfo = cell.getDBMessage();
                    // Outside selection mode a tap opens the message in its chat.
                    setNavigationFlag(false);
                    ChatMessageManager.getInstance().showInChat(messageInfo);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        addView(recyclerView);

        adapter = new StarredMessagesAdapter();
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);

        layoutViews();

        recyclerView.setVisibility(GONE);

        // The first long press switches on selection mode and rebinds every row so check icons
        // appear, then toggles the pressed row as a tap does in selection mode. Exceptions are
        // printed and swallowed, and false is returned so the press is not reported as consumed.
        longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    if (view instanceof StarredMessageCell) {
                        // Adapter position of the pressed row, used to rebind just that row after
                        // the toggle.
                        int position = recyclerView.getChildAdapterPosition(view);

                        if (!selectionMode) {
                            selectionMode = true;
                            adapter.notifyDataSetChanged();
                        }

                        selectionMode = true;
                        StarredMessageCell cell = ((StarredMessageCell) view);
                        StarredMessage messageInfo = cell.getDBMessage();

                        messageInfo.setSelected(!messageInfo.isSelected());
                        adapter.notifyItemChanged(position);

                        if (messageInfo.isSelected()) {

                            if (selectedMessages == null){
                                selectedMessages = new ArrayList<>();
                            }
                            if (selectedIds == null){
                                selectedIds = new ArrayList<>();
                            }

                            if (!selectedMessages.contains(messageInfo)){
                                selectedMessages.add(messageInfo);
                                selectedIds.add(messageInfo.getMid());
                            }
                        }else {
                            if (selectedMessages.contains(messageInfo)){
                                selectedMessages.remove(messageInfo);
                                selectedIds.remove(messageInfo.getMid());
                            }

                        }



                        if (selectedMessages != null && selectedMessages.size() != 0) {
                            updateSelectionToolbar();
                        } else {
                            selectionMode = false;
                            postResetSelection();
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * Rebuilds the selection action bar: a title with the count, a star button shown as not
     * starred so pressing it unstars, delete always, and forward or share only when the rules
     * below allow. Does nothing without a navigation view and hides the bar when nothing is
     * selected.
     */
    public void updateSelectionToolbar() {
        if (mNavigationView == null) {
            return;
        }

        if (this.selectedMessages == null || this.selectedMessages.size() <= 0) {
            mNavigationView.hideMessageActionBar();
            return;
        }

        int count = this.selectedMessages.size();
        mNavigationView.showMessageActionBar();
        String title = localize("selected_items_count");
        // The localized title carries a $count placeholder that receives the formatted selection
        // size.
        title = title.replace("$count", CommonUtils.formatInt(count));

        MessageActionBar actionBar = mNavigationView.navBar.messageActionBar;
        actionBar.hideActions();
        actionBar.setTitle(title);

        actionBar.setStarShown(true);
        actionBar.setStarred(false);

        // Single selection: forward needs a local file, no paid sticker pack, not marked deleted,
        // an upload state other than 8 and no VIP lock; share drops the upload-state check but
        // also needs the media file to exist at the local path.
        if (count == 1) {
            Message selectedMessage = this.selectedMessages.get(0);

            boolean isFileAvailable = MessageBodyHelper.isLocalFileAvailable(selectedMessage);
            boolean isWaiting = selectedMessage != null && selectedMessage.getIsUploading() == 8;
            boolean markDeleted = selectedMessage.isMarkDeleted();
            boolean hasPackage = false;
            boolean isVIPSticker = false;

            JSONObject packageInfo = null;
            // Sticker packs are found by package id, or else by the sticker's file name, in which
            // case the nested package object is used when present.
            if ("sticker".equals(selectedMessage.getMsgType())) {

                String stickerName = MessageBodyHelper.getFileName(selectedMessage);
                String packageId = MessageBodyHelper.getPackageId(selectedMessage);

                if (packageId != null && !packageId.isEmpty()) {
                    packageInfo = ServiceManager.getInstance().stickerStore.findPackById(packageId);
                } else if (stickerName != null && !stickerName.isEmpty()) {
                    packageInfo = ServiceManager.getInstance().stickerStore.findStickerByPath(stickerName);
                    if (packageInfo != null) {
                        JSONObject stickerPackage = packageInfo.optJSONObject("package");
                        if (stickerPackage != null) {
                            packageInfo = stickerPackage;
                        }
                    }

                }

                if (packageInfo != null) {
                    String price = packageInfo.optString("price");

                    // A price other than empty or 0 counts as paid; e.g. price 0.99 blocks
                    // forwarding and sharing, price 0 does not.
                    if (!price.isEmpty() && !price.equalsIgnoreCase("0")) {
                        hasPackage = true;// paid sticker. No forwarding
                    }

                    if ("VIP".equals(packageInfo.optString("type"))) {
                        // VIP stickers are locked for non-VIP users
                        isVIPSticker = !Core.INSTANCE.isVIPUser();
                    }
                }
            }

            if (isFileAvailable && (!hasPackage) && (!markDeleted) && (!isWaiting) && !isVIPSticker) {
                actionBar.showForward();
            }

            //share
            // If it's a paid sticker prevent sharing/forwarding
            if (!hasPackage) {
                if (!isVIPSticker) {
                    boolean galleryFileExists = isFileAvailable && MediaFileUtils.mediaExists(MessageBodyHelper.getLocalPath(selectedMessage));
                    if (isFileAvailable && galleryFileExists && (!markDeleted)) {// same rules of forward message also apply here
                        actionBar.showShare();
                    }
                }
            }

            actionBar.showDelete();
        }else { //not single selection
            boolean hasPackage = false;
            boolean isVIPSticker = false;
            boolean canBeForward = true;
            boolean markDeleted = false;

            for (StarredMessage selectedMessage : this.selectedMessages) {
                // markDeleted latches true once any scanned message is marked deleted.
                if (!markDeleted) {
                    markDeleted = selectedMessage.isMarkDeleted();
                }

                JSONObject packageInfo = null;
                if (selectedMessage != null && "sticker".equals(selectedMessage.getMsgType())) {
                    String stickerName = MessageBodyHelper.getFileName(selectedMessage);
                    String packageId = MessageBodyHelper.getPackageId(selectedMessage);

                    if (packageId != null && !packageId.isEmpty()) {
                        packageInfo = ServiceManager.getInstance().stickerStore.findPackById(packageId);
                    } else if (stickerName != null && !stickerName.isEmpty()) {
                        packageInfo = ServiceManager.getInstance().stickerStore.findStickerByPath(stickerName);
                        if (packageInfo != null) {
                            JSONObject stickerPackage = packageInfo.optJSONObject("package");
                            if (stickerPackage != null) {
                                packageInfo = stickerPackage;
                            }
                        }
                    }

                    if (packageInfo != null) {
                        String price = packageInfo.optString("price");
                        hasPackage = !price.isEmpty() && !price.equalsIgnoreCase("0");

                        if ("VIP".equals(packageInfo.optString("type"))) {

                            isVIPSticker = true;
                        }

                    }
                }

                boolean isFileAvailable = MessageBodyHelper.isLocalFileAvailable(selectedMessage);
                boolean isWaiting = selectedMessage != null && selectedMessage.getIsUploading() == 8;
                if (!isFileAvailable || hasPackage || isWaiting) {
                    canBeForward = false;
                    break;
                }
            }

            if (!Core.INSTANCE.isVIPUser() && isVIPSticker) {
                canBeForward = false;
            }

            actionBar.showDelete();

            if (canBeForward && !markDeleted) {
                actionBar.showForward();
            }

        }

        // Buttons are laid out after all show calls, then a fresh listener replaces the previous
        // one.
        actionBar.layoutButtons();

        // Only delete, forward (shareMessage), external share, unstar and back act here; the other
        // callbacks do nothing.
        actionBar.listener = new MessageActionBar.MessageActionListener() {
            @Override
            public void copyMessage() {

            }

            @Override
            public void replyToMessage() {

            }

            @Override
            public void deleteMessage() {
                showActionMenu();
            }

            @Override
            public void download() {

            }

            @Override
            public void shareMessage() {
                // Forwarding sorts the selection by msgTime divided by 1000 in a TreeMap, oldest
                // first. Items with the same key collide: times 5123 and 5456 both give 5, so the
                // later one in selection order replaces the other. msgTime must parse as a long or
                // the parse throws.
                if (selectedMessages != null && selectedMessages.size() > 0) {

                    // sort the messages by time before forwarding
                    Map<Long, Message> sortedMessage = new TreeMap<>();
                    for (Message message : selectedMessages) {
                        long time = Long.parseLong(message.getMsgTime()) / 1000;
                        sortedMessage.put(time, message);
                    }
                    List<Message> messages = new ArrayList<>(sortedMessage.values());

                    // A contact picker is pushed; when contacts are chosen the sorted messages go
                    // to ChatActionController.sendMessages. The selection is reset right away, not
                    // after forwarding.
                    ChatView2 chatView = new ChatView2(App.instance.mainActivity);
                    chatView.setTitle(localize("forward_to"));
                    chatView.setContactsSource(true);
                    chatView.selectionListener = contacts -> forwardMessages(messages, contacts);
                    setNavigationViewItemState(chatView,true);
                    postResetSelection();
                }
            }

            private static void forwardMessages(List<Message> messages, List contacts) {
                ChatActionController.getInstance().sendMessages(messages,contacts);
            }

            @Override
            public void moreOptions() {

            }

            @Override
            public void shareExternally() {
                shareSelected();
            }

            @Override
            public void infoMessage() {

            }

            @Override
            public void starMessage() {
                //remove the un-starred messages from the list
                if (selectedMessages != null && selectedMessages.size() > 0){

                    // Each selected message is located by indexOf and the adapter is told its
                    // position before the list removes it.
                    for (StarredMessage starredMessage : selectedMessages){

                        if (starredMessages != null && starredMessages.size() > 0){
                            int index = starredMessages.indexOf(starredMessage);
                            adapter.notifyItemRemoved(index);
                            starredMessages.remove(starredMessage);
                        }
                    }
                }

                // The empty view and the list visibility follow the remaining count.
                if (starredMessages == null || starredMessages.size() == 0){
                    recyclerView.setVisibility(GONE);
                    emptyView.show();
                }else {
                    emptyView.hide();
                    recyclerView.setVisibility(VISIBLE);
                }

                // The unstar is saved in both the message repository and the favorites store, and
                // the open chat view drops the stars too; selectedIds is still intact here because
                // the reset is only posted afterwards.
                if (selectedIds != null && selectedIds.size() > 0) {
                    DatabaseHub.messageRepository.setFavourites(selectedIds, false);//mark as un-starred
                    DatabaseHub.favoritesDatabaseManager.unstarMessages(selectedIds);
                }

                ChatView chatView = ChatContactManager.getInstance().chatView;
                if (chatView != null) {
                    chatView.unStarMessages(selectedIds);
                }
                postResetSelection();
            }

            @Override
            public void backToChat() {
                postResetSelection();
            }


        };

    }

    @Override
    public void onNewMessageReceived(Message message) {
        // New messages are only passed to ChatMessageManager for event parsing; the list is not
        // changed.
        ChatMessageManager.getInstance().parseEventMessage(message);
    }

    @Override
    public void onMessageUpdateReceived(Message message) {

    }

    public void onConnectionChanged(boolean isConnected){

    }

    /**
     * A remote delete removes the row when its mid was loaded and is still in the list, and the
     * message is unstarred in the favorites store whenever the mid is in messagesById, even if the
     * row was already gone.
     */
    @Override
    public void onDeleteMessageReceived(String uid, Message message) {
        if (message != null) {
            if (messagesById != null){

                if (messagesById.containsKey(message.getMid())) {
                    StarredMessage starredMessage = messagesById.get(message.getMid());

                    if (adapter != null && starredMessages != null) {
                        int index = starredMessages.indexOf(starredMessage);
                        if (index >= 0) {
                            adapter.notifyItemRemoved(index);
                            starredMessages.remove(starredMessage);
                        }
                    }
                    DatabaseHub.favoritesDatabaseManager.unstarMessage(message.getMid());

                }
            }
        }

    }
    @Override
    public void onDeleteMessageReceived(String uid, JSONArray array){

    }

    /**
     * Posts resetSelection to the main thread, so it can be called from the chat queue and from
     * listeners alike.
     */
    public void postResetSelection() {
        postToMainThread(() -> this.resetSelection());
    }

    @Override
    public void onNavBarClick(int id, JSONObject params) {
        // The search bar listener is pointed at this view on every nav bar click. Id 3 clears and
        // opens the search field, focuses it, asks for the keyboard and tracks PRESS_SEARCH; other
        // ids do nothing more here.
        super.onNavBarClick(id, params);

        NavigationView navigationView = mNavigationView;
        if (navigationView == null){
            return;
        }
        navigationView.navBar.searchBar.listener = this;
        switch (id){

            case 3:{
                navigationView.setSearchInputText("");
                navigationView.showSearchView();


                SearchBar searchBar = navigationView.navBar.searchBar;
                searchBar.listener = this;
                searchBar.searchField.requestFocus();
                //Open the keyboard
                NotificationHub.notifyEvent("SHOW_KEYBOARD");

                EventTracker.getInstance().trackEvent("PRESS_SEARCH");
            }break;
            default:
                break;


        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        // Sets up the navigation bar with back, a search button 8dp in and the title, and
        // registers for message events, paired with removeObserver in viewWillDisappear;
        // mNavigationView is used without a null check.
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.showSearchButtonAt(dpToPx(8));
        mNavigationView.setTitleWithFlag(localize("starred_message"),true);
        Core.INSTANCE.addMessagesObserver(this);
    }

    @Override
    public void onThemeChanged(String theme) {
        // Reapplies the empty-view colors and illustration, reattaches the adapter so rows are
        // laid out and bound again, and rebuilds the action bar for any current selection.
        super.onThemeChanged(theme);
        emptyView.getDescriptionLabel().setTextColor(getColor("about_color"));
        emptyView.getTitleLabel().setTextColor(getColor("navigation_title"));
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("no_starred_messages"));

        recyclerView.setAdapter(adapter);
        updateSelectionToolbar();

        if (mNavigationView != null){
            mNavigationView.showBackButton();
        }

    }
    @Override
    public void viewWillDisappear(Boolean animated) {
        // Unregisters the observer and stops audio playback along with the audio cell state.
        super.viewWillDisappear(animated);
        Core.INSTANCE.removeObserver(this);
        AudioPlayer.getInstance().clearCells(); //reset the state of the audio cells
        AudioPlayer.getInstance().stopPlayer(true);
    }

    @Override
    public void onCallMessageReceived(Call call, String type) {

    }

    /**
     * Sets the chat whose starred messages are shown; a null or empty id shows all starred messages.
     * @param chatId
     */
    public void setChatId(String chatId) {
        this.chatId = chatId;

        // The database query runs on the calling thread; only populate is posted to the main
        // thread.
        if (chatId == null || chatId.isEmpty()){
            //show all messages
            this.setDataSource(DatabaseHub.favoritesDatabaseManager.getAllStarredMessages());

        }else {
            this.setDataSource(DatabaseHub.favoritesDatabaseManager.getStarredMessagesByChatUser(this.chatId));
        }
    }

    public void setDataSource(List<StarredMessage> messages) {

        // Posts populate to the main thread, so the list can be supplied from any thread; the same
        // list object becomes starredMessages and adapter.items.
        this.postToMainThread(() -> this.populate(messages));
    }
}
