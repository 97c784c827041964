/*
 * A chat-list row built from stacked layers: a shortcuts layer at the bottom, a transparent touch
 * overlay, the chat sheet above it that slides sideways to expose the shortcut buttons, and a
 * selection check icon on top. Taps reach handleTouch through the gesture listener attached on
 * each bind. While the row is open, a tap is hit-tested against the exposed buttons and routed to
 * performAction by a numeric code; otherwise the chat is opened, and the row is rebound when the
 * chat view closes. The options sheet (code 3) passes the chosen key to handleMenuOption, which
 * starts the archive, info, call, mute or delete flows. isPendingOpen and isOpen carry the open
 * state across settleSheet and rebinding, and position identifies the row in list refresh
 * notifications.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.events2.NotificationHub;
import app.listener.JsonObjectListener;
import app.payments.PaymentsView;
import app.service.message.ServiceMessages;
import app.touch.GestureTouchListener;
import app.util.Logger2;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.JsonUtils;

public class ChatCell2 extends BaseView implements ChatShortcutsCell.ShortcutListener {
    /**
     * Chat content layer added above cellView, so moving it sideways exposes the shortcut buttons
     * underneath; handleTouch reads its x to tell which side is exposed.
     */
    public ChatCell sheetView;
    /**
     * Check icon shown only in selection mode; its visibility decides the start margin that
     * updateLayout gives the content layers.
     */
    protected IconView checkView;
    /**
     * Transparent view, as wide as the screen, that carries the gesture listener set by
     * attachTouchListener.
     */
    protected View touchOverlay;
    protected AChat chat;
    /**
     * Set when a tap lands on the "more" shortcut; copied into isOpen by settleSheet and bind,
     * so the row stays open while its options sheet is showing.
     */
    public boolean isPendingOpen = false;
    /**
     * When true, handleTouch hit-tests taps against the shortcut buttons and performAction runs
     * the chosen shortcut instead of opening the chat; within this class it is assigned only from
     * isPendingOpen, in settleSheet and bind.
     */
    public boolean isOpen = false;
    /**
     * Set by setSelectionMode; while true, a single tap reports onDragStart instead of opening the
     * chat.
     */
    protected boolean isSelecting = false;
    /**
     * Row index sent with NOTIFY_CHAT_AT_INDEX and updateChatsViewState; it is -1 until bind
     * supplies one.
     */
    protected int position = -1;
    public ChatCellSwipeListener swipeListener;
    public ChatCellListener listener;
    public ChatShortcutsCell cellView;
    /**
     * Options sheet built for code 3, kept so that handleMenuOption and the dismiss delegate can
     * match it and remove it.
     */
    PopupFactory.PopupBuilder optionsPopup;

    private Message message;
    /**
     * Gesture callbacks: a long press reports onDragEnd, and a single tap in selection mode
     * reports onDragStart.
     */
    public interface ChatCellSwipeListener {
        public void onDragStart(ChatCell2 cell);
        public void onDragEnd(ChatCell2 cell);
    }
    /**
     * onTouched fires before a tap opens the chat; onSheetSettled fires once settleSheet has
     * started animating the sheet back.
     */
    public interface ChatCellListener {
        public void onTouched(ChatCell2 cell);
        public void onSheetSettled(ChatCell2 cell);
    }

    public ChatCell2(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        cellView = new ChatShortcutsCell(context);
        cellView.listener = this;
        checkView = new IconView(context);

        sheetView = new ChatCell(context);
        sheetView.setBackgroundColor(getColor("bottom_sheet_bg"));
        touchOverlay = new View(context);
        touchOverlay.setBackgroundColor(Color.TRANSPARENT);
        addView(cellView);
        addView(touchOverlay);
        addView(sheetView);
        addView(checkView);
        setSelectionMode(false);
        // The row height is fixed at 75dp, the same height that updateLayout gives every layer.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(75)));
        updateLayout();
    }

    /**
     * Each bind replaces the overlay's previous listener with a new one. The swipe callbacks only
     * defer to the base class. A long press ends a drag; a single tap starts one in selection
     * mode, or otherwise goes to handleTouch without forcing, so on a row that isn't open it just
     * opens the chat.
     */
    protected void attachTouchListener(){
        ChatCell2 self = this;
        GestureTouchListener touchListener = new GestureTouchListener(context) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
            }
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }
            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
            }
            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
            }
            @Override
            public void onLongPress2() {
                super.onLongPress2();
                if(swipeListener != null){
                    swipeListener.onDragEnd(self);
                }
            }
            @Override
            public void onSingleTap(MotionEvent e) {
                super.onSingleTap(e);
                if(isSelecting){
                    if(swipeListener != null){
                        swipeListener.onDragStart(self);
                    }
                }
                else {
                    handleTouch(e, false);
                }
            }
        };
        touchOverlay.setOnTouchListener(touchListener);
    }

    /**
     * Sizes the layers for the current orientation. With the check visible, the 20dp icon gets a
     * 10dp start margin and the content shifts by 20 + 10*2 = 40dp; with it hidden the shift is 0.
     * cellView gets the full screen width and sheetView matches the parent, both shifted, while
     * the overlay is screen-wide and unshifted; all layers are 75dp tall.
     */
    protected void updateLayout(){
        int w = getScreenWidth(isPortrait());
        int margin_left = 0;
        if(checkView != null && !checkView.isHidden()){
            int size = dpToPx(20);
            margin_left = size + dpToPx(10)*2;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.setMarginStart(dpToPx(10));
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            checkView.setLayoutParams(layoutParams);
        }

        int h = dpToPx(75);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
        layoutParams.setMarginStart(margin_left);
        cellView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        layoutParams.setMarginStart(margin_left);
        sheetView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(w, h);
        if(touchOverlay != null){
            touchOverlay.setLayoutParams(layoutParams);
        }

    }

    /**
     * Returns false only when the tap hit the more button, which marks the row pending-open and
     * shows the options sheet; it returns true when another shortcut ran or when the chat was
     * opened. When the row isn't open and force is false, or when the tap misses every exposed
     * button, it falls through to opening the chat.
     */
    public boolean handleTouch(final MotionEvent motionEvent, boolean force){
        if(isOpen || force){
            float x_ = motionEvent.getX();
            float sheetX = sheetView.getX();
            // Cleared up front, so only a hit on the more button leaves the row pending-open.
            isPendingOpen = false;

            IconButton shortcut1 = cellView.archiveButton;
            FrameLayout shortcut2 = cellView.moreButton;
            FrameLayout shortcut3 = cellView.pinButton;
            IconButton shortcut4 = cellView.sendMoneyButton;
            IconButton shortcut5 = cellView.requestMoneyButton;

            // Hit-test the revealed shortcut buttons; which side is revealed depends on the layout direction.
            if(shortcut1 != null && !shortcut1.isHidden()) {
                float shortcut1X = shortcut1.getX();
                float shortcut1Width = shortcut1.getWidth();
                // In left-to-right layouts a negative sheet x means the sheet slid left, exposing
                // archive, send money, request money and more; right-to-left layouts mirror the
                // sign. Example: with sheetX -150 in left-to-right, a tap at x 320 on a button
                // spanning 300 to 360 runs archive.
                if(isRtlLayout() ? (sheetX > 0) : (sheetX < 0)) {
                    if (x_ >= shortcut1X && x_ <= (shortcut1X + shortcut1Width)) {
                        performAction(0);
                        return true;
                    }
                }
            }

            if(shortcut4 != null && !shortcut4.isHidden()) {
                float shortcut4X = shortcut4.getX();
                float shortcut4Width = shortcut4.getWidth();
                if(isRtlLayout() ? (sheetX > 0) : (sheetX < 0)) {
                    if (x_ >= shortcut4X && x_ <= (shortcut4X + shortcut4Width)) {
                        performAction(4);
                        return true;
                    }
                }
            }

            if(shortcut5 != null && !shortcut5.isHidden()) {
                float shortcut5X = shortcut5.getX();
                float shortcut5Width = shortcut5.getWidth();
                if(isRtlLayout() ? (sheetX > 0) : (sheetX < 0)) {
                    if (x_ >= shortcut5X && x_ <= (shortcut5X + shortcut5Width)) {
                        performAction(5);
                        return true;
                    }
                }
            }

            // Unlike the icon buttons, the more button is tested without a hidden check. Returning
            // false signals that the row stays open while the options sheet shows.
            if(shortcut2 != null){
                float shortcut2X = shortcut2.getX();
                float shortcut2Width = shortcut2.getWidth();
                if(isRtlLayout() ? (sheetX > 0) : (sheetX < 0)) {
                    if (x_ >= shortcut2X && x_ <= (shortcut2X + shortcut2Width)) {
                        isPendingOpen = true;
                        performAction(3);
                        return false;
                    }
                }
            }

            if(shortcut3 != null){
                float shortcut3X = shortcut3.getX();
                float shortcut3Width = shortcut3.getWidth();
                // The pin button sits on the opposite side, so it counts only when the sheet moved
                // the other way, for example sheetX > 0 in left-to-right layouts.
                if(isRtlLayout() ? (sheetX < 0 ) : (sheetX > 0 )) {
                    if (x_ >= shortcut3X && x_ <= (shortcut3X + shortcut3Width)) {
                        performAction(1);
                        return true;
                    }
                }
            }
        }

        // Reached for taps on a row that isn't open and for taps on an open row that miss every
        // button.
        if(listener != null){
            listener.onTouched(this);
        }

        if(getChat() instanceof ChannelChat){
            EventTracker.trackChannelChat(((ChannelChat) getChat()).getChannel().getName(), "Click");
        }

        if(getChat() instanceof BotChat){
            EventTracker.trackBotChat(((BotChat) getChat()).getBot().getName(), "Click");
        }

        // Opens the chat view; when it closes, onChatSelected receives the chat as it now stands,
        // so this row can rebind to it.
        ChatActionController.getInstance().openChatWithDelegate(getChat(), new ChatView.CloseDelegate() {
            private void applyChat(AChat chat){
                setChat(chat);
            }
            @Override
            public void onChatSelected(final AChat chat) {
                // Channel and bot chats skip the status merge and are only rebound.
                if(chat != null && !(chat instanceof ChannelChat) && !(chat instanceof BotChat)){
                    List<Message> messages = chat.getDataBaseMessages();
                    if(messages != null && messages.size() > 0) {
                        final Message m = messages.get(messages.size() - 1);
                        if (m != null) {
                            String mid = m.getMid();
                            Message message = getChat().getLastDbMessage();
                            // The status is merged only when the newest stored message of the
                            // returned chat has the same mid, compared ignoring case, as this
                            // row's cached last message.
                            if(message != null && message.getMid() != null && message.getMid().equalsIgnoreCase(mid)){
                                String rawStatus = m.getStatus();
                                String rawStatus2 = message.getStatus();

                                // Only move the cached last message's status forward, never back.
                                HashMap<String, Integer> statusLevels = new HashMap<>();
                                statusLevels.put("N", 0);
                                statusLevels.put("A", 1);
                                statusLevels.put("D", 2);
                                statusLevels.put("S", 3);
                                Integer status = statusLevels.get(rawStatus);
                                Integer status2 = statusLevels.get(rawStatus2);

                                // Example: a cached status A (level 1) and a returned D (level 2)
                                // make the cached message D, while a cached S with a returned D
                                // stays S. A status missing from the map looks up as null and
                                // changes nothing.
                                if(status2 != null && status != null && status2 < status){
                                    message.setStatus(rawStatus);
                                }
                            }
                        }
                    }
                }
                // Rebinding touches views, so it is posted to the main thread; setChat keeps the
                // current position and drops the message.
                ChatCell2.this.postToMainThread(() -> applyChat(chat));
            }
        });
        return true;
    }

    /**
     * Runs a shortcut by code: 0 archive or unarchive, 1 pin toggle, 3 options sheet, 4 send
     * money, 5 request money; any other code does nothing. On a row that isn't open, every code
     * just dispatches OPEN_CHAT_VIEW with the chat.
     */
    public void performAction(int type){
        final AChat chat = getChat();
        if(!isOpen){
            NotificationHub.dispatch("OPEN_CHAT_VIEW", chat);
            return;
        }

        switch (type){
            case 0:{
                // The chat's archived flag picks between the unarchive dialog and the archive
                // confirmation.
                if(chat.isArchived()){
                    ChatActionController.getInstance().showUnarchiveDialog(chat);
                }
                else {
                    ChatActionController.getInstance().confirmArchiveChat(chat);
                }
                break;
            }
            case 1:{
                String chatId =  chat.getId();
                ChatActionController.getInstance().togglePinChat(chat, chatId);
                break;
            }
            case 3: {
                optionsPopup = PopupFactory.createActionSheet(getContext());

                // The mute key follows the current flag; for example, a muted group lists unmute.
                // Channel and bot chats use the _notifications variants of the key.
                String status = chat.isMute() ? "unmute" : "mute";
                ArrayList<String> list = new ArrayList<>();

                // The options depend on the chat type. Bot and one-to-one chats offer unarchive
                // when either the manager or the chat itself reports the chat archived, and
                // archive otherwise. Every list ends with cancel_small.
                if(chat instanceof ChannelChat){
                    list = new ArrayList<>(Arrays.asList(status + "_notifications", "view_channel_info", "cancel_small"));
                }
                else if(chat instanceof GroupChat){
                    list = new ArrayList<>(Arrays.asList(status, "view_info", "delete_chat", "cancel_small"));
                }
                else if(chat instanceof BotChat){
                    list = new ArrayList<>(Arrays.asList((ChatManager.getInstance().isArchivedChat(chat.getId()) || chat.isArchived()) ? "unarchive_channel_option" : "archive_channel_option", status + "_notifications", "go_chat_gpt_info", "cancel_small"));
                }
                else {
                    list = new ArrayList<>(Arrays.asList(status, "view_info", "voice_call", "video_call", (ChatManager.getInstance().isArchivedChat(chat.getId()) || chat.isArchived()) ? "unarchive_list_option" : "archive_list_option", "delete_chat", "cancel_small"));
                }

                JSONArray options = new JSONArray();
                int color = getColor("navigation_title");
                int sep_color = getColor("separator_top");
                // font_fam becomes 1 at cancel_small and is never reset; this affects only cancel,
                // because it is the last key in every list.
                int font_fam = 0;
                for (String key : list) {

                    JSONObject json_op = new JSONObject();

                    String name = localize(key);
                    int itemColor;
                    if(key.equalsIgnoreCase("delete_chat")){
                        itemColor = getColor("delete_button");
                    }
                    else if(key.equalsIgnoreCase("cancel_small")){
                        itemColor = getColor("gochat_blue");
                        font_fam = 1;
                    }
                    else {
                        itemColor = color;
                    }

                    // Each option uses its key as both key and id; the localized text is only the
                    // title.
                    JsonUtils.putString(json_op, "key", key);
                    JsonUtils.putString(json_op, "id", key);
                    JsonUtils.putString(json_op, "title", name);
                    JsonUtils.putInt(json_op, "color", itemColor);
                    JsonUtils.putInt(json_op, "fontFamily", font_fam);
                    JsonUtils.putInt(json_op, "separator_color", sep_color);

                    options.put(json_op);
                }

                MessageOptionsView messageOption = new MessageOptionsView(getContext());
                messageOption.setCellHeight(dpToPx(53));
                messageOption.setMarginLeft(dpToPx(24));
                messageOption.setDataSource(options);
                // A chosen option clears pending-open before it is handled, so the next settle
                // closes the row.
                messageOption.listener = new MessageOptionsView.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(String option, JSONObject messageOptionData) {
                        isPendingOpen = false;
                        handleMenuOption(option);
                    }
                };


                optionsPopup.setContent(messageOption);
                PopupOverlay.getInstance().showAttachment(optionsPopup.build());
                // When the sheet is dismissed, the delegate resets pending-open, refreshes this
                // row's index and then unregisters itself, so it fires once.
                PopupOverlay.getInstance().setPopupDelegate(new PopupOverlay.PopupDelegate() {
                    @Override
                    public void onPopupDismissed(View view) {
                        if(view == optionsPopup){
                            isPendingOpen = false;
                            NotificationHub.dispatch("NOTIFY_CHAT_AT_INDEX", position);
                            PopupOverlay.getInstance().setPopupDelegate(null);
                        }
                    }
                });
                break;
            }
            case 4:
            case 5:{
                // Send and request share one flow and differ only in the action type and in the
                // click event logged for request.
                ChatModel chatModel = new ChatModel();
                chatModel.mChat = chat;
                PaymentsView paymentsView = new PaymentsView(getContext());
                if(type == 4) {
                    paymentsView.setActionType(VerifyEWalletPinView.ActionType.SEND);
                }
                else {
                    paymentsView.setActionType(VerifyEWalletPinView.ActionType.REQUEST);
                    EventTracker.getInstance().trackEvent("Click_Chatlistview_Requestmoney");
                }
                paymentsView.setChatModel(chatModel);
                ChatActionController.getInstance().pushView(paymentsView, true);
                break;
            }
        }
    }

    /**
     * Handles the option key chosen in the options sheet. Unless the chat or the key is null,
     * every path ends by refreshing this row's index and removing the options sheet. That includes
     * unknown keys and the group delete branch.
     */
    private void handleMenuOption(String identifier){

        AChat chat = getChat();
        if(chat == null || identifier == null){
            return;
        }

        switch (identifier){
            case "view_info":
            // Channel info also passes the channel object and asks for its details to be fetched.
            case "view_channel_info":{
                JSONObject data = new JSONObject();
                JsonUtils.putString(data, "chatId", chat.getId());
                if(chat instanceof ChannelChat){
                    JsonUtils.putObject(data, "channel", ((ChannelChat) chat).getChannel());
                    JsonUtils.putObject(data, "fetchChannelDetails", Boolean.TRUE);
                }
                NotificationHub.dispatch("VIEW_PROFILE_INFO", data);
                break;
            }
            case "go_chat_gpt_info":{
                JSONObject data = new JSONObject();
                JsonUtils.putString(data, "chatId", chat.getId());
                if(chat instanceof BotChat){
                    JsonUtils.putObject(data, "bot", ((BotChat) chat).getBot());
                }
                NotificationHub.dispatch("VIEW_PROFILE_INFO", data);
                break;
            }
            case "archive_list_option":
            case "unarchive_list_option":
            case "archive_channel_option":
            // All four archive keys reuse shortcut code 0, which chooses archive or unarchive from
            // chat.isArchived() alone, not from the key.
            case "unarchive_channel_option":{
                performAction(0);
                break;
            }

            case "voice_call":{
                // Calls are started only for Chat instances, using their contact; other chat types
                // do nothing here.
                if(chat instanceof Chat){
                    NotificationHub.dispatch("OUTGOING_AUDIO_CALL", ((Chat) chat).getContact());
                }
                break;
            }
            case "video_call":{
                if(chat instanceof Chat){
                    NotificationHub.dispatch("VIDEO_CALL", ((Chat) chat).getContact());
                    App.instance.logMissedCallEvent("Start_Video_Call");
                }
                break;
            }
            // The four mute keys fall through empty cases into one shared handler.
            case "mute":{
            }
            case "mute_notifications":{
            }
            case "unmute":{
            }
            case "unmute_notifications":{
                FireEventsManager.getInstance().onChatClosed(chat);
                // N/A stays for whichever of phone number or chat id the chat type doesn't supply.
                String phoneNumber = "N/A";
                String chatId = "N/A";
                if(chat instanceof GroupChat){
                    // Group ids keep only the part before the first @; for example, abc@host gives
                    // abc.
                    String[] ids = chat.getId().split("@");
                    chatId = ids[0];
                }
                else {
                    if(chat instanceof ChannelChat){
                        chatId = chat.getId();
                    }
                    else {
                        if(chat instanceof BotChat){
                            chatId = chat.getId();
                        }
                        else {

                            // Any other chat type is cast to Chat to read its contact's phone
                            // number.
                            Chat chat_ = (Chat) this.chat;
                            if (chat_.getContact() != null) {
                                phoneNumber = chat_.getContact().getPhoneNumber();
                            }
                        }
                    }
                }

                // Channels and bots toggle mute through the manager behind a loader. On the main
                // thread, the callback updates the row only when a non-null result arrives and
                // hides the loader either way.
                if(chat instanceof ChannelChat){

                    LoaderPopupView.getInstance().showOnMainThread(null);
                    ChatManager.getInstance().toggleChannelMute(chat, new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(json != null){
                                        ChatActionController.getInstance().updateChatsViewState(position);
                                    }
                                    LoaderPopupView.getInstance().hide();
                                }
                            });
                        }
                    });
                }
                else if(chat instanceof BotChat){

                    LoaderPopupView.getInstance().showOnMainThread(null);
                    ChatManager.getInstance().toggleBotMute(chat, new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(json != null){
                                        ChatActionController.getInstance().updateChatsViewState(position);
                                    }
                                    LoaderPopupView.getInstance().hide();
                                }
                            });
                        }
                    });
                }
                else {
                    // Other chats post the toggle to the bus and flip the local flag at once, so
                    // the row updates without waiting for a reply.
                    BusSingleton.INSTANCE.postAction(ServiceMessages.muteUnmuteChat(chat, !chat.isMute()));
                    chat.setMute(!chat.isMute());
                    ChatActionController.getInstance().updateChatsViewState(position);
                }

                // The event is chosen from the mute flag as read at this point.
                if (chat.isMute()) {
                    EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_MUTE_NOTIFICATIONS", phoneNumber, new String[]{chatId},MessageHelper.getChatTypeName(chat));
                } else {
                    EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_UNMUTE_NOTIFICATIONS", phoneNumber, new String[]{chatId},MessageHelper.getChatTypeName(chat));
                }

                break;
            }

            case "delete_chat":{

                // The options sheet is removed before any confirmation dialog appears.
                PopupOverlay.getInstance().removePopup(optionsPopup);

                // Group deletion uses the controller's own confirmation. The break leaves the
                // switch, so the shared refresh after it still runs.
                if(chat instanceof  GroupChat){
                    ChatModel chatModel = new ChatModel();
                    chatModel.mChat = chat;
                    ChatActionController.getInstance().confirmDeleteGroup(chatModel, getContext(), this);
                    break;
                }

                String phoneNumber = null;
                Chat chat_ = (Chat) this.chat;
                if(chat_.getContact() != null){
                    phoneNumber = chat_.getContact().getPhoneNumber();
                }

                final String title = localize("delete_chat");
                String okAction = localize("delete");
                String label2 = localize("delete_chat_confirmation");
                String label3 = ThemeHelper.getString("cancel");
                // Confirm and cancel go to DeleteChatPopupListener, which carries this cell, the
                // chat and the contact's phone number (null when there is no contact).
                PopupFactory.PopupItem builder = PopupFactory.createAlert(getContext())
                        .setTexts(title, label2, okAction, label3)
                        .setTextGravity(0)
                        .setStyle(1, 20, 1)
                        .setConfirmColor(ThemeHelper.getColorId("delete_button"))
                        .setListener(new DeleteChatPopupListener(this, chat, phoneNumber));
                // The alert is centered, at the portrait screen width less 40dp on each side.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getScreenWidth(true) - (dpToPx(40) * 2), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                ChatActionController.getInstance().showOverlayView(builder, App.instance.mainActivity.currentScreenView(), params);

                break;
            }
        }

        NotificationHub.dispatch("NOTIFY_CHAT_AT_INDEX", position);
        PopupOverlay.getInstance().removePopup(optionsPopup);
    }

    /**
     * Commits the pending-open flag as the open state and animates the sheet back to translation 0
     * over 200 ms. After a tap on the more button, the row therefore still treats taps as shortcut
     * hits. The listener is notified right after the animation starts, not when it ends.
     */
    public void settleSheet(){
        isOpen = isPendingOpen;
        ObjectAnimator animator = ObjectAnimator.ofFloat(sheetView, TRANSLATION_X, 0);
        animator.setDuration(200);
        animator.start();
        if(listener != null){
            listener.onSheetSettled(this);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        sheetView.onThemeChanged(ThemeHelper.theme);
        sheetView.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    /**
     * Rebinds the row to a chat, an optional message and an index, copies pending-open into isOpen
     * and reattaches the touch listener. It does nothing until initContext has created the sheet.
     */
    public void bind(AChat chat, Message message, int position){

        if(sheetView == null){
            return;
        }

        // Only logs when a contact's name equals its id with the domain stripped; nothing is
        // changed.
        if(chat instanceof Chat){
            Contact contact = ((Chat) chat).getContact();
            if(contact != null){

                String name = contact.getName();
                String id = MessageHelper.stripDomain(contact.getId());

                if(name != null && name.equals(id)){
                    Logger2.debug("RecentChatCell", "n is equal to id!!!");
                }
            }
        }

        this.chat = chat;
        // Bot chats get their own sheet background, and every other type resets to the default,
        // because a row can be rebound to a different chat.
        if(chat instanceof BotChat){
            sheetView.setBackgroundColor(getColor("bot_bg"));
        }
        else {
            sheetView.setBackgroundColor(getColor("bottom_sheet_bg"));
        }

        this.position = position;
        this.isOpen = isPendingOpen;
        this.message = message;

        sheetView.bind(chat, message);
        cellView.listener = this;
        cellView.setChat(chat);

        // The check icon is refreshed only while it is visible, and the selected state comes from
        // the chat.
        if(!checkView.isHidden()){
            if(chat.isChatSelected()){
                checkView.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
            }
            else {
                checkView.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
            }
        }

        attachTouchListener();

        // Only tablets recompute the layout on each bind.
        if(isTablet()){
            updateLayout();
        }
    }

    /**
     * Binds at a new index with no message.
     */
    public void bindChatAtPosition(AChat chat, int position){
        bind(chat, null, position);
    }

    /**
     * Keeps the row's current index.
     */
    public void bindChatWithMessage(AChat chat, Message message){
        bind(chat, message, this.position);
    }

    public void setMessage(Message message) {

    }

    public void setContact(Contact contact) {

    }

    public void setSelectionMode(boolean select){
        isSelecting = select;
        if(isSelecting){
            checkView.show();
        }
        else {
            checkView.hide();
        }
        updateLayout();
    }

    /**
     * The flag is passed on to the sheet's setArchived.
     */
    public void setSheetSwipeEnabled(boolean swipeEnabled) {
        sheetView.setArchived(swipeEnabled);
    }

    /**
     * Sets the icon whether or not the check is visible, unlike bind.
     */
    public void setCellSelected(final boolean selected){
        if(selected){
            checkView.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
        }
        else {
            checkView.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
        }
    }

    public AChat getChat(){
        return this.chat;
    }

    public void hideSheet(){
        sheetView.hideSheet();
    }

    public void closeSheet(){
        sheetView.closeSheet();
    }

    /**
     * Used when the opened chat closes: rebinds at the same index with no message.
     */
    public void setChat(AChat chat) {
        bindChatWithMessage(chat, null);
    }
}
