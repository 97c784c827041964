package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.cells.chat.ChatCell2;
import com.ixnenex.octochat.views.chat.components.ChatSearchView2;
import com.ixnenex.octochat.views.contacts.ContactPickerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The list of the chats tab: recent chats, a header opening the broadcast lists and the archived
 * chats, search results over the list, and archiving of the chats selected by a long press.
 */
public class ChatListView extends BaseViewController implements ChatEventManager.ChatEventListener {

    public ChatSearchView2 searchOverlay;

    public ChatListView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);
        actionTitle = localize("archive_selected_chats");
        actionCountTitle = localize("archive_number_chats");

        searchOverlay = new ChatSearchView2(context);
        searchOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(searchOverlay);
        searchOverlay.hide();
    }

    @Override
    protected View createHeaderView(Context context) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.addView(createHeaderButton(context, localize("broadcast_lists"), Gravity.START | Gravity.CENTER_VERTICAL, v -> showBroadcast()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        header.addView(createHeaderButton(context, localize("archived_chats"), Gravity.END | Gravity.CENTER_VERTICAL, v -> showArchive()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return header;
    }

    private TextView createHeaderButton(Context context, String text, int gravity, View.OnClickListener listener) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(gravity);
        button.setTextColor(getColor("gochat_blue"));
        button.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        button.setOnClickListener(listener);
        return button;
    }

    //region tab actions

    public void showBroadcast() {
        setNavigationViewItemState(new BroadcastChatListView(getContext()), true);
    }

    /**
     * Opens the archived chats; false when there are none.
     */
    public boolean showArchive() {
        List<AChat> archived = ChatManager.getInstance().getArchivedChatsList();
        if (archived == null || archived.isEmpty()) {
            return false;
        }
        setNavigationViewItemState(new ArchivedChatsFragment(getContext()), true);
        return true;
    }

    public void openNewChat() {
        setNavigationViewItemState(new ContactPickerView(getContext(), "Chats"), true);
    }

    public void reloadChatList() {
        reloadChats(true);
    }

    @Override
    protected void performSelectionAction() {
        List<AChat> chats = new ArrayList<>(selectedChats.values());
        exitSelectionMode();
        ChatActionController controller = ChatActionController.getInstance();
        for (AChat chat : chats) {
            controller.archiveChat(chat, false);
        }
        reloadChatList();
    }

    //endregion
    //region search

    public void focusChat(int position) {
        chatsAdapter.selectedItem = chatsAdapter.getChatAt(position);
        refreshList();
        if (position >= 0 && position < chatsAdapter.getItemCount()) {
            chatsList.scrollToPosition(position);
        }
    }

    public void clearSearch() {
        searchOverlay.hide();
        resetSearchState();
    }

    public void resetSearchState() {
        chatsAdapter.selectedItem = null;
        refreshList();
    }

    //endregion
    //region host calls

    public void onFirstAppear() {
        reloadChatList();
    }

    public void reset() {
        exitSelectionMode();
        dismissPopups();
    }

    public void dismissPopups() {
        for (int i = 0; i < chatsList.getChildCount(); i++) {
            View child = chatsList.getChildAt(i);
            if (child instanceof ChatCell2) {
                ((ChatCell2) child).hideSheet();
            }
        }
    }

    public void relayout() {
        setupListLayout();
        refreshList();
    }

    /**
     * A new message moves its chat to the top, so the list is loaded again unless the chat is
     * already the first one.
     */
    public void onRefreshChat(String chatId, Message message) {
        AChat first = chatsAdapter.getChatAt(0);
        if (first != null && chatId != null && chatId.equals(first.getId())) {
            refreshChatAt(0);
        } else {
            reloadChatList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onNavBarClick(int id, JSONObject data) {
        if (id == NAV_ACTION_ID && selectionMode && !isSelectionEmpty()) {
            performSelectionAction();
        } else if (id == 0 && selectionMode) {
            exitSelectionMode();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (!searchOverlay.isHidden()) {
            clearSearch();
            return true;
        }
        if (selectionMode) {
            exitSelectionMode();
            return true;
        }
        return false;
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        searchOverlay.mNavigationView = mNavigationView;
    }

    //endregion
    //region ChatEventListener

    @Override
    public void onChatCreationReceived(AChat chat) {
        postToMainThread(this::reloadChatList);
    }

    @Override
    public void onChatInformationChangeReceived(String chatId, String newGrandchatName, String cardToken, String subject, String iconId, boolean aes128Encryption) {
        postToMainThread(() -> refreshChat(chatId));
    }

    @Override
    public void onChatUserAdded(String chatId, Contact user) {
        postToMainThread(() -> refreshChat(chatId));
    }

    @Override
    public void onChatUserRemoved(String chatId, Contact user) {
        postToMainThread(() -> refreshChat(chatId));
    }

    @Override
    public void onChatAdminChanged(String chatId, Contact user) {
        postToMainThread(() -> refreshChat(chatId));
    }

    private void refreshChat(String chatId) {
        if (chatsAdapter.chats == null || chatId == null) return;
        for (int i = 0; i < chatsAdapter.chats.size(); i++) {
            if (chatId.equals(chatsAdapter.chats.get(i).getId())) {
                refreshChatAt(i);
                return;
            }
        }
    }

    //endregion
}
