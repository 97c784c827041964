package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.ChatCell2;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.NavBarMenuView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the chat list screens: a list of chat cells that open their chat on tap, and a selection
 * mode started by a long press, whose action the subclass performs on the selected chats.
 */
public class BaseViewController extends NavBarMenuView implements ChatCell2.ChatCellSwipeListener {

    /** The nav bar's settings button, which the archive shows as its action in selection mode. */
    protected static final int NAV_ACTION_ID = 13;

    public ChatsAdapter chatsAdapter;
    protected RecyclerView chatsList;
    protected View headerView;
    protected LabeledButton toolbarView;
    protected LinkedHashMap<String, AChat> selectedChats;
    protected boolean selectionMode;
    protected String actionTitle;
    protected String actionCountTitle;

    public BaseViewController(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        initViews(context);
        loadData();
    }

    protected void initViews(Context context) {
        selectedChats = new LinkedHashMap<>();
        setBackgroundColor(getColor("app_bg"));

        chatsList = new RecyclerView(context);
        chatsList.setLayoutManager(new LinearLayoutManager(context));
        chatsAdapter = new ChatsAdapter();
        chatsList.setAdapter(chatsAdapter);
        addView(chatsList);

        headerView = createHeaderView(context);
        if (headerView != null) addView(headerView);

        toolbarView = new LabeledButton(context);
        toolbarView.setOnTapListener(sender -> {
            if (!isSelectionEmpty()) performSelectionAction();
        });
        toolbarView.setVisibility(GONE);
        addView(toolbarView);

        setupListLayout();
    }

    /**
     * The row shown above the list; none by default.
     */
    protected View createHeaderView(Context context) {
        return null;
    }

    protected void setupListLayout() {
        int headerHeight = dpToPx(48);
        if (headerView != null) {
            headerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        }
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listParams.topMargin = headerView != null && headerView.getParent() == this ? headerHeight : 0;
        chatsList.setLayoutParams(listParams);
        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48));
        toolbarParams.gravity = Gravity.BOTTOM;
        toolbarView.setLayoutParams(toolbarParams);
    }

    //region data

    public void setChatsDataSource(List<AChat> chats) {
        chatsAdapter.chats = chats == null ? null : new ArrayList<>(chats);
        chatsAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the list when the screen is built; subclasses that load their own chats override it.
     */
    protected void loadData() {
    }

    /**
     * Loads the chats again from the chat manager, or with fromSource false only redraws them.
     */
    protected void reloadChats(boolean fromSource) {
        if (fromSource) {
            new ChatsFetchTask(this).run();
        } else {
            refreshList();
        }
    }

    protected void refreshList() {
        chatsAdapter.notifyDataSetChanged();
    }

    protected void refreshChatAt(int index) {
        if (index >= 0 && index < chatsAdapter.getItemCount()) {
            chatsAdapter.notifyItemChanged(index);
        }
    }

    protected void runOnMain(Runnable runnable) {
        postToMainThread(runnable);
    }

    //endregion
    //region selection

    @Override
    public void onDragStart(ChatCell2 cell) {
        if (selectionMode) toggleSelection(cell);
    }

    @Override
    public void onDragEnd(ChatCell2 cell) {
        if (!selectionMode) enterSelectionMode();
        toggleSelection(cell);
    }

    protected void toggleSelection(ChatCell2 cell) {
        AChat chat = cell.getChat();
        if (chat == null || chat.getId() == null) return;
        boolean selected = selectedChats.remove(chat.getId()) == null;
        if (selected) selectedChats.put(chat.getId(), chat);
        chat.setIsChatSelected(selected);
        cell.setCellSelected(selected);
        onSelectionCountChanged(selectedChats.size());
    }

    protected void enterSelectionMode() {
        selectionMode = true;
        onSelectionModeChanged(true);
        chatsAdapter.notifyDataSetChanged();
    }

    public void exitSelectionMode() {
        if (!selectionMode) return;
        selectionMode = false;
        for (AChat chat : selectedChats.values()) {
            chat.setIsChatSelected(false);
        }
        onSelectionModeChanged(false);
        selectedChats.clear();
        chatsAdapter.notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedChats.isEmpty();
    }

    protected void onSelectionCountChanged(int selected) {
        toolbarView.setText(selected == 1 ? actionTitle : actionCountTitle.replace("$count", String.valueOf(selected)));
        toolbarView.setUIEnabled(selected > 0);
    }

    protected void onSelectionModeChanged(boolean changed) {
        toolbarView.setVisibility(changed ? VISIBLE : GONE);
        if (changed) onSelectionCountChanged(selectedChats.size());
    }

    /**
     * Runs the screen's action on the selected chats.
     */
    protected void performSelectionAction() {
    }

    //endregion

    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);
        if (id == NAV_ACTION_ID && selectionMode && !isSelectionEmpty()) {
            performSelectionAction();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (selectionMode) {
            exitSelectionMode();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Chats shown as chat cells. Display mode 1 shows archived chats.
     */
    public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatHolder> {
        public List<AChat> chats;
        public AChat selectedItem;
        protected int displayMode;

        public void setDisplayMode(int displayMode) {
            this.displayMode = displayMode;
            notifyDataSetChanged();
        }

        public AChat getChatAt(int position) {
            if (chats == null || position < 0 || position >= chats.size()) return null;
            return chats.get(position);
        }

        @NonNull
        @Override
        public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChatHolder(new ChatCell2(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
            AChat chat = chats.get(position);
            chat.setIsChatSelected(chat.getId() != null && selectedChats.containsKey(chat.getId()));
            holder.cell.swipeListener = BaseViewController.this;
            holder.cell.setSelectionMode(selectionMode);
            holder.cell.bindChatAtPosition(chat, position);
            holder.cell.setSheetSwipeEnabled(displayMode == 1);
            holder.cell.setSelected(chat == selectedItem);
        }

        @Override
        public int getItemCount() {
            return chats != null ? chats.size() : 0;
        }

        public class ChatHolder extends RecyclerView.ViewHolder {
            protected final ChatCell2 cell;

            public ChatHolder(View itemView) {
                super(itemView);
                cell = (ChatCell2) itemView;
            }
        }
    }
}
