/*
 * Shows the archived chats in a list where the user can select chats and unarchive them. Data
 * comes either from ChatManager's cached archived list in loadData or from a "getAllArchivedChats"
 * core response delivered as a HANDLE_CORE_RESPONSE notification. Both paths end in
 * setArchiveChatsDataSource, which sorts the list and hands it to chatsAdapter. Listeners are
 * registered in initViews and again in viewWillAppear, and all of them are removed in
 * viewWillDisappear. Each notification is moved to the main thread before handleNotification
 * touches the adapter.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.utils.MainThread;

import java.util.ArrayList;
import java.util.List;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.event.ChatList;
import app.events2.NotificationHub;
import app.service.message.ServiceEnvelope;
import app.sort.ChatSorter;

public class ArchivedChatsFragment extends BaseViewController {
    protected List<AChat> chats;

    public ArchivedChatsFragment(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setChatsDataSource(List<AChat> chats) {
        chatsAdapter.notifyDataSetChanged();
    }

    //region Handlers

    private void onArchiveDone() {
        // Runs one second after a batch unarchive; if removing the chats emptied the adapter list,
        // a full reload is requested so the screen is rebuilt from source.
        refreshList();

        if (chatsAdapter.chats.size() == 0)
            reloadChats(true);
    }

    private void handleNotification(String event, Object arguments) {
        switch (event) {
            case "NOTIFY_ARCHIVED_CHAT": {
                if (arguments instanceof AChat) {
                    // The index is looked up before the reload so the removal animation targets
                    // the row where the chat currently sits; a chat not in the list gives -1,
                    // which skips the animation, but the reload still happens.
                    if (chats != null && chats.size() > 0) {
                        int index = chats.indexOf(arguments);
                        if (index >= 0 && index < chats.size())
                            chatsAdapter.notifyItemRemoved(index);
                    }
                    reloadChats(true);
                }
            }
            break;

            case "HANDLE_CORE_RESPONSE": {
                // Assumes the argument is a ServiceEnvelope; any other type throws
                // ClassCastException here.
                ServiceEnvelope response = (ServiceEnvelope) arguments;
                handleCoreResponse(response);
            }
            break;

            case "NOTIFY_CHAT_AT_INDEX": {
                if (arguments instanceof Integer) {
                    Integer index = (Integer) arguments;
                    refreshChatAt(index);
                }
            }
            break;

            case "REFRESH_LAST_SEEN": {
                chatsAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Also used as the callback passed to ChatManager.loadChats in loadData.
     */
    private void unarchiveChats(List chats) {
        ChatActionController.getInstance().postChatList(chats);
        reloadChats(true);
    }

    //endregion
    //region BaseController methods

    @Override
    protected void onSelectionCountChanged(int selected) {
        // The "$count" placeholder in the localized template is replaced by the number, so with 3
        // chats selected the title shows "3" in its place.
        mNavigationView.setTitleWithFlag(localize("selected_chats_count").replace("$count", selected + ""), true);
        // With nothing selected the action button is hidden and the title sits at offset 0;
        // otherwise the button is shown and the title shifts 40dp to make room for it.
        if (isSelectionEmpty()) {
            mNavigationView.hideSettingsButton();
            mNavigationView.setTitleOffset(0);
        }
        else {
            mNavigationView.showSettingsButton();
            mNavigationView.setTitleOffset(dpToPx(40));
        }
    }

    @Override
    protected void onSelectionModeChanged(boolean changed) {
        // Entering selection mode puts the themed delete icon in action slot 0; leaving it clears
        // selectedChats so the next selection starts empty.
        if (changed) {
            mNavigationView.enterSelectionMode();
            mNavigationView.showSettingsButtonAt(0, ThemeHelper.getThemedIcon("delete_icon"));
        }
        else {
            selectedChats.clear();
            mNavigationView.hideSettingsButton();
            mNavigationView.resetActions();
            mNavigationView.setTitleWithFlag(localize("archived_chats"), true);
        }

    }

    @Override
    protected void performSelectionAction() {
        // The count and a copy of the selection are taken first, because leaving selection mode
        // can clear selectedChats through onSelectionModeChanged(false).
        final int count = selectedChats.size();

        ArrayList<AChat> archivedChats = new ArrayList<>(selectedChats.values());

        exitSelectionMode();

        ChatActionController controller = ChatActionController.getInstance();
        for(int i = 0; i < count; i ++) {
            AChat chat = archivedChats.get(i);
            // Each chat is removed straight from the adapter's list without notifying it; the rows
            // are refreshed by onArchiveDone.
            controller.unarchiveChat(chat, false);
            chatsAdapter.chats.remove(chat);
        }
        //refresh the chats list
        ChatManager.getInstance().refreshChatsView();

        // onArchiveDone is scheduled 1000 ms later and re-reads the list.
        MainThread.INSTANCE.runDelayed(() -> {
            onArchiveDone();
        }, 1000L);
    }

    protected void setupNavigationBar() {
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setSubScreen(true);
        mNavigationView.setTitle(localize("archived_chats"));
        mNavigationView.setBackButtonVisible(true);

        // The background is only themed when the container exists.
        FrameLayout contentFrame = mNavigationView.contentContainer;
        if (contentFrame != null)
            contentFrame.setBackgroundColor(ThemeHelper.getColorId("app_bg"));
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);

        actionTitle = localize("unarchive_selected_chats");
        actionCountTitle = localize("unarchive_number_chats");

        // The base header and toolbar are detached, and setupListLayout instead leaves the top
        // 72dp of the frame clear.
        removeViewFromParent(headerView);
        removeViewFromParent(toolbarView);

        chatsAdapter.setDisplayMode(1);

        NotificationHub.addListener("NOTIFY_ARCHIVED_CHAT", this);
        NotificationHub.addListener("NOTIFY_CHAT_AT_INDEX", this);
        NotificationHub.addListener("REFRESH_LAST_SEEN", this);

        setupListLayout();
    }

    @Override
    protected void setupListLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, dpToPx(72), 0, 0);
        chatsList.setLayoutParams(params);
    }

    protected void handleCoreResponse(ServiceEnvelope response) {
        switch (response.request.action) {
            case "getAllArchivedChats": {
                // Only "getAllArchivedChats" is handled; other actions, or an event that is not a
                // ChatList, are ignored.
                if (response.event != null && response.event instanceof ChatList) {
                    ChatList resp = (ChatList) response.event;
                    List<AChat> archivedChats = resp.getChats();
                    setArchiveChatsDataSource(archivedChats);
                }
            }break;
        }
    }

    @Override
    public void onNotification(String event, Object arguments) {
        super.onNotification(event, arguments);

        // The base class sees the event on the calling thread; handleNotification runs through
        // runOnMain because it changes adapter and views.
        runOnMain(() -> {
            handleNotification(event, arguments);
        });
    }

    //endregion
    //region Public methods

    public void setArchiveChatsDataSource(List<AChat> chats) {
        // Sorting is done in place on the caller's list, and a sorter exception is only logged, so
        // the unsorted list is still shown. A null or empty list skips sorting and hides
        // chatsList.
        if (chats != null && chats.size() > 0) {
            try {
                new ChatSorter().sortChats(chats);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        // The adapter keeps this same list object, so later removals in performSelectionAction
        // change it directly.
        chatsAdapter.chats = chats;

        if (chats != null && chats.size() > 0)
            chatsList.setVisibility(View.VISIBLE);
        else
            chatsList.setVisibility(View.GONE);

        chatsAdapter.notifyDataSetChanged();
    }

    //endregion
    //region ViewLifecycleListener implementation
    @Override
    public void viewWillAppear(Boolean animated) {
        setupNavigationBar();
        // Registration repeats on each appearance because viewWillDisappear removes all of this
        // controller's listeners.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE",this);
        NotificationHub.addListener("NOTIFY_ARCHIVED_CHAT", this);
        NotificationHub.addListener("NOTIFY_CHAT_AT_INDEX", this);
        NotificationHub.addListener("REFRESH_LAST_SEEN", this);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // Undoes the sub-screen state and back button set by setupNavigationBar.
        mNavigationView.setSubScreen(false);
        mNavigationView.setBackButtonVisible(false);
        NotificationHub.removeListener(this);
    }


    //endregion

    @Override
    protected void loadData() {
        // The cached archived list is used when it is non-empty; otherwise ChatManager.loadChats
        // is asked to load, with unarchiveChats as its callback.
        List<AChat> chats = ChatManager.getInstance().getArchivedChatsList();
        if (chats != null && chats.size() > 0) {
            setArchiveChatsDataSource(chats);
        }
        else {
            ChatManager.getInstance().loadChats(this::unarchiveChats);
        }
    }
}
