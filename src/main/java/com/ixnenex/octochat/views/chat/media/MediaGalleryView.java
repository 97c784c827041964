/*
 * Shows a chat's media messages as a vertical list of date groups, with one MessageListView row
 * per group and an empty illustration when there is nothing to show. Loading starts in
 * viewWillAppear. Channels are fetched from the server in pages of 30, added to loadedMessages,
 * and fetched further when the list is scrolled to its end. Other chats read recent messages from
 * the local message repository once media permission is granted. Both paths end in showMessages,
 * which buckets messages by date and passes the groups to the adapter through displayCategories.
 * Selection lives in selectedMediaIds and selectedMessages; cell callbacks toggle it, and
 * per-category flags reset it when each row is next bound.
 */
package com.ixnenex.octochat.views.chat.media;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.MessageListView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MediaFileUtils;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.listener.MessageIndexListener;
import app.listener.PermissionCallback;
import app.util.Logger2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The RecyclerView and the empty view are stacked as two children, and displayCategories and the
 * channel loader decide which one is visible.
 */
public class MediaGalleryView extends BaseView {

    public MediaGalleryView(@NonNull Context context) {
        super(context);
    }

    /**
     * Called after each tap that adds a message to the selection or removes one from it, so the
     * host can then read getSelectedMedia or getSelectedMessages.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }

    protected RecyclerView messagesView;
    protected MediaAdapter adapter;
    protected ContactsPermissionView emptyView;
    /**
     * Used as the navigation bar title when the view appears, so it must be set before
     * viewWillAppear.
     */
    public String chatTitle;
    protected ChatModel chat;
    /**
     * Non-null while a channel page request is in flight; loadChannelMessages will not start
     * another until the response handler clears it.
     */
    protected RequestHandle pendingRequest;
    protected LinearLayoutManager layoutManager;

    /**
     * Must be set before viewWillAppear, which skips loading when chat is null; both the channel
     * request and the local query use the chat's id.
     */
    public void setChat(ChatModel chat) {
        this.chat = chat;
    }

    /**
     * Flat list of every shown message, in the same newest-first group order as the adapter's
     * categories; rebuilt by each showMessages call and handed to the media viewer.
     */
    protected List<Message> mediaMessages;

    /**
     * Returns the live list rather than a copy, so callers see later toggles and clears.
     */
    public List<String> getSelectedMedia() {
        return selectedMediaIds;
    }

    private List<String> selectedMediaIds;
    private List<Message>  selectedMessages;

    public List<Message> getSelectedMessages() {
        return selectedMessages;
    }

    public void setDelegate(SelectionListener listener) {
        selectionListener = listener;
    }
    /**
     * Cleared in hide, so a hidden view stops reporting selection changes.
     */
    protected SelectionListener selectionListener;
    /**
     * The selection lists are created first because the rows' callbacks write into them.
     * applyLayoutParams runs last because it needs both messagesView and emptyView to exist. The
     * empty view's button is hidden, leaving its illustration, title and description.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        selectedMediaIds = new ArrayList<>();
        selectedMessages = new ArrayList<>();
        messagesView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        messagesView.setLayoutManager(layoutManager);
        createAdapter();
        addView(messagesView);
        emptyView = new ContactsPermissionView(context);
        emptyView.button.hide();
        emptyView.setTitleDescription(localize("no_media_yet"),localize("no_media_description"));
        emptyView.setTitleTopMargin(dpToPx(85));
        addView(emptyView);
        setupScrollListener();
        refreshEmptyIllustration();
        applyLayoutParams();
    }

    /**
     * Replaces whatever adapter messagesView had; onThemeChanged relies on this to rebuild every
     * row.
     */
    protected void createAdapter() {
        adapter = new MediaAdapter();
        messagesView.setAdapter(adapter);
    }

    /**
     * Empties both selection lists and marks every category with clearSelection. The flag is acted
     * on later by onBindViewHolder, when each row is rebound after notifyDataSetChanged, and reset
     * there.
     */
    protected void clearSelection() {
        this.selectedMediaIds.clear();
        this.selectedMessages.clear();
        if(adapter.categories != null) {
            int size = adapter.categories.length();
            for (int i = 0; i < size; i++) {
                JSONObject category = adapter.categories.optJSONObject(i);
                JsonUtils.putObject(category,"clearSelection",true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    protected void loadLocalMedia(boolean forceRefresh) {
        // The database query runs only after the permission callback reports a grant; on refusal
        // the list keeps whatever it already shows.
        PermissionsManager.getInstance().requestMediaPermission(
                PermissionsManager.FileType.BOTH,new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if(granted) {
                    List<Message> messages = DatabaseHub.messageRepository.getRecentMessages(chat.getId());
                    showMessages(messages);
                }
            }
        });
    }

    private void openMediaViewer(int tag) {

        ChatMediaView chatMediaView = new ChatMediaView(getContext());
        chatMediaView.setChat(chat,tag);
        // The viewer gets the flat mediaMessages list, in the categories' order. tag is passed
        // through unchanged as its start position.
        chatMediaView.setDataSource(mediaMessages);
        setNavigationViewItemState(chatMediaView,true);
    }

// Initialize scroll listener
protected void setupScrollListener() {
    messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Paging is triggered only once scrolling settles and the list cannot move further
            // down. loadChannelMessages itself ignores the call while a request is pending or
            // after everything is loaded.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                Logger2.debug("-----","end");
                if (!recyclerView.canScrollVertically(1)) {
                    // scrolled to the end of list
                    if(chat != null && chat.isChannel()) {
                        loadChannelMessages();
                    }
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            layoutManager.findLastCompletelyVisibleItemPosition();
            adapter.getItemCount();
        }
    });
}

    /**
     * Keys are group dates, kept in ascending order by the TreeMap, so lastKey is the newest group
     * rather than the most recently inserted one.
     */
    protected TreeMap<Date,List<com.ixnenex.model.Message>> messagesByDate;
    /**
     * Reference time for grouping and for each row's date header; set by showMessages and again by
     * displayCategories.
     */
    protected Date currentDate;
    // Groups media messages into date categories (recent days, week, month, older months and years)
    public void showMessages(List<com.ixnenex.model.Message> messages) {
        // Null or empty input still reaches displayCategories with an empty array, which shows the
        // empty view.
        JSONArray categories = new JSONArray();
        currentDate = new Date();
        mediaMessages = new ArrayList<>();
        if(messages != null && messages.size() > 0) {
            int totalCount = messages.size();
            // The bounds are computed once from currentDate, so every message in one call is
            // grouped against the same moment, and groups reuse these Date objects as keys.
            Date twoDaysAgo =  DateUtils2.addDays(currentDate,-2);
            Date oneWeekAgo = DateUtils2.addDays(currentDate, -7);
            Date oneMonthAgo = DateUtils2.addMonths(currentDate, -1);
            int currentMonth = DateUtils2.getDateField(currentDate,"month"),currentYear = DateUtils2.getDateField(currentDate,"year");
            messagesByDate = new TreeMap<>();
            new ChatModel();
            for(int i = 0;i<totalCount;i++) {
                com.ixnenex.model.Message message = messages.get(i);
                // Stickers and files are never shown in the gallery.
                if(message == null || "sticker".equals(message.getMsgType()) || "file".equals(message.getMsgType()))
                    continue;
                // Channel messages are kept without a local file check; any other message is kept
                // only if a file exists at its getLocalPath.
                if (message.isChannelMessage() ||
                        com.ixnenex.utils.MediaFileUtils.mediaExists(message.getLocalPath())) {
                    // msgTime is divided by 1000 before it becomes a millisecond Date, so it is
                    // read as microseconds.
                    Date messageDate = new Date(Long.parseLong(message.getMsgTime())/1000);
                    Date categoryDate;
                    int month = DateUtils2.getDateField(messageDate,"month"),year = DateUtils2.getDateField(messageDate,"year");
                    // Within the current month, a message newer than two days goes under
                    // currentDate, one newer than a week under oneWeekAgo, and anything older
                    // under oneMonthAgo. An earlier month of this year uses now minus the month
                    // gap; for example, current month 6 and message month 3 give now minus 3
                    // months. Other years use a month offset from that year's start.
                    if (currentYear == year) {
                        if (month == currentMonth) {
                            if(messageDate.after(twoDaysAgo))
                                categoryDate = currentDate;
                            else
                            if (messageDate.after(oneWeekAgo))
                                categoryDate = oneWeekAgo;
                            else
                                categoryDate = oneMonthAgo;
                        } else {
                            int monthsAgo = Math.abs(currentMonth-month);
                            categoryDate = DateUtils2.addMonths(currentDate, -monthsAgo);
                        }
                    } else
                        categoryDate = DateUtils2.addMonths(DateUtils2.getYearStart(year),month);
                    // A new key within 24 hours of the newest existing key is folded into it. Only
                    // lastKey is compared, so being close to an older key does not merge.
                    if(messagesByDate.size() > 0) {
                        Date lastDate = messagesByDate.lastKey();
                        long diff = Math.abs(lastDate.getTime() - categoryDate.getTime());
                        if(diff < 24*60*60*1000)
                            categoryDate = lastDate;
                    }
                    List<com.ixnenex.model.Message> mgs = null;
                    if(messagesByDate.containsKey(categoryDate)) {
                        mgs = messagesByDate.get(categoryDate);
                    } else {
                        mgs = new ArrayList<>();
                        messagesByDate.put(categoryDate,mgs);
                    }
                    mgs.add(message);
                }
            }
            // Groups are emitted newest first. lastIndex is the position of the group's first
            // message in mediaMessages; for example, groups of 3, 5 and 2 messages get 0, 3 and 8.
            int lastIndex = 0;
            Set<Date> dates = messagesByDate.descendingMap().keySet();
            for (Date date: dates) {
                JSONObject category = new JSONObject();
                JsonUtils.putObject(category,"categoryDate",date);
                JsonUtils.putInt(category,"lastIndex",lastIndex);
                lastIndex += messagesByDate.get(date).size();
                // The viewer's list follows the same order, so a category position is its index.
                mediaMessages.addAll(messagesByDate.get(date));
                JsonUtils.putObject(category,"messagesList",messagesByDate.get(date));
                // All three flags start false; the selection reset methods set them, and
                // onBindViewHolder clears each one after acting on it.
                JsonUtils.putObject(category,"clearSelection",false);
                JsonUtils.putObject(category,"removeSelection",false);
                JsonUtils.putObject(category,"notifyDataChanged",false);
                JsonUtils.appendObject(categories,category);
            }
        }
        displayCategories(categories,currentDate);
    }

    /**
     * The list fills the view, while the empty view takes its content width at full height and is
     * centred. The remaining params place the empty view's image as a 247dp square 40dp from the
     * top, with the title and description kept inside 56dp side margins.
     */
    protected void applyLayoutParams(){
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        messagesView.setLayoutParams(flp);

        FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
        flp2.gravity = Gravity.CENTER;
        emptyView.setLayoutParams(flp2);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

        int top = dpToPx(40);
        int size = dpToPx(247);
        LinearLayout.LayoutParams imagev_layout_param = new LinearLayout.LayoutParams(size,size);
        imagev_layout_param.topMargin = top;
        imagev_layout_param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        LinearLayout.LayoutParams title_layout_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        title_layout_param.topMargin = dpToPx(32);
        title_layout_param.setMarginStart(dpToPx(56));
        title_layout_param.setMarginEnd(dpToPx(56));
        title_layout_param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        LinearLayout.LayoutParams description_layout_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        description_layout_param.topMargin = dpToPx(8);
        description_layout_param.gravity = Gravity.TOP;
        description_layout_param.setMarginStart(dpToPx(56));
        description_layout_param.setMarginEnd(dpToPx(56));
        emptyView.setLayouts(imagev_layout_param,title_layout_param,description_layout_param);
    }

    /**
     * Works like clearSelection, but its notifyDataChanged flag makes each rebound row call
     * removeSelectedCells instead of clearSelection.
     */
    public void refreshItems() {
        this.selectedMediaIds.clear();
        this.selectedMessages.clear();
        if(adapter.categories != null) {
            int size = adapter.categories.length();
            for (int i = 0; i < size; i++) {
                JSONObject category = adapter.categories.optJSONObject(i);
                JsonUtils.putObject(category,"notifyDataChanged",true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Its removeSelection flag also leads each rebound row to call removeSelectedCells, so on the
     * cells it acts the same as refreshItems.
     */
    public void removeSelections() {
        this.selectedMediaIds.clear();
        this.selectedMessages.clear();
        if(adapter.categories != null) {
            int size = adapter.categories.length();
            for (int i = 0; i < size; i++) {
                JSONObject category = adapter.categories.optJSONObject(i);
                JsonUtils.putObject(category,"removeSelection",true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Both views are hidden first so that exactly one becomes visible: the list when there is at
     * least one category, otherwise the empty view. A null or empty array leaves
     * adapter.categories unchanged.
     */
    public void displayCategories(JSONArray categories,Date currentDate) {
        messagesView.setVisibility(INVISIBLE);
        emptyView.setVisibility(INVISIBLE);
        this.currentDate = currentDate;
        if(categories != null && categories.length() != 0) {
            messagesView.setVisibility(VISIBLE);
            adapter.categories = categories;
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(VISIBLE);
        }
    }

    /**
     * The adapter is recreated so every row gets a new cell, and the old categories, including any
     * pending flags, carry over to it.
     */
    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        if(emptyView != null) {
            emptyView.onThemeChanged(themeName);
        }
        if(adapter != null) {
            JSONArray categories = adapter.categories;
            createAdapter();
            adapter.categories = categories;
        }
        refreshEmptyIllustration();
    }

    /**
     * Does nothing until emptyView has been created.
     */
    private void refreshEmptyIllustration() {
        if (emptyView == null) {
            return;
        }
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("media_illustration"));
    }

    /**
     * A true hiddenViews suppresses reloading. Otherwise a channel restarts paging from zero and
     * any other chat re-reads its local messages.
     */
    @Override
    public void viewWillAppear(Boolean hiddenViews) {
        super.viewWillAppear(hiddenViews);
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(chatTitle,true);
        mNavigationView.setTitleFont(0, 16);
        if (chat != null && !hiddenViews) {
            if(chat.isChannel()) {
                // Reopening a channel restarts paging at zero, so the first page is fetched again.
                offset = 0;
                allLoaded = false;
                loadChannelMessages();
            } else {
                loadLocalMedia(true);
            }
        }
    }

    /**
     * Number of channel messages received so far; used as the start of the next page.
     */
    protected int offset;
    /**
     * All channel pages received since paging last restarted at offset zero; the whole list is
     * regrouped after each page.
     */
    protected List<Message> loadedMessages;
    /**
     * Set once loadedMessages reaches the server's total, which stops further page requests until
     * viewWillAppear resets it.
     */
    protected boolean allLoaded;

    protected void loadChannelMessages() {
        // Only one request runs at a time; calls made while one is pending, or after everything is
        // loaded, do nothing. The loader popup appears only for the first page.
        if (pendingRequest == null && !allLoaded) {
            if (loadedMessages == null) {
                loadedMessages = new ArrayList<>();
            }
            int limit = 30;
            if(offset == 0)
                LoaderPopupView.getInstance().showOnMainThread(null);
            JSONArray types = new JSONArray();
            types.put(String.valueOf(1));
            types.put(String.valueOf(5));
            // The returned handle is stored as pendingRequest and marks the request as in flight
            // until the response arrives.
            pendingRequest = ServiceManager.getInstance().syncManager.getChannelMessagesByType(chat.getId(), offset, limit, types, new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject response) {
                    // Handled on the main thread because it touches views and the paging fields
                    // that the scroll listener reads. pendingRequest is cleared first, so the
                    // failure path also allows a retry.
                    postToMainThread(() -> {
                        pendingRequest = null;
                        // Offset zero means a fresh start, so messages kept from an earlier visit
                        // are dropped before the new page is added.
                        if(offset == 0)
                            loadedMessages.clear();
                        if (response != null && response.optInt("status") == 0) {
                            JSONArray messages = response.optJSONArray("data");
                            // Visibility follows this page alone, so a page with no items shows
                            // the empty view.
                            if(messages.length() > 0) {
                                messagesView.setVisibility(VISIBLE);
                                emptyView.setVisibility(GONE);
                            } else{
                                messagesView.setVisibility(GONE);
                                emptyView.setVisibility(VISIBLE);
                            }
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject messageObject = messages.optJSONObject(i);
                                if (messageObject != null) {
                                    Message message = MessageFactory.parseMessageWithFlag(messageObject.optString("message"),
                                            messageObject.optString("created_at"), false);
                                    loadedMessages.add(message);
                                }
                            }
                            // With a total of 45, a first page of 30 leaves offset at 30 and
                            // allLoaded false. A second page of 15 brings offset and the list to
                            // 45, so allLoaded becomes true.
                            offset = offset + messages.length();
                            if (loadedMessages.size() >= response.optInt("total"))
                                allLoaded = true;
                            // The whole accumulated list is regrouped, not just the new page.
                            showMessages(loadedMessages);
                            LoaderPopupView.getInstance().hide();
                        }
                        else {
                            // A null response or a non-zero status hides the loader and shows an
                            // alert. Paging state is left as it was, so the next scroll to the end
                            // retries the same offset.
                            LoaderPopupView.getInstance().hide();
                            App.instance.showAlertPopup(localize("failed_to_fetch_channel_messages"));
                        }
                    });
                }
            });
        }
    }
    @Override
    public void hide() {
        super.hide();
        selectionListener = null;
    }

    /**
     * Provides one row per date group. The rows' cells report taps back into the enclosing view's
     * selection lists and open the media viewer.
     */
    public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

        /**
         * JSON objects built by showMessages, each holding categoryDate, lastIndex, messagesList
         * and the three one-shot flags.
         */
        JSONArray categories;

        public class MediaViewHolder extends RecyclerView.ViewHolder {
           protected MessageListView cell;
            public MediaViewHolder(View view) {
                super(view);
                cell = (MessageListView) view;
            }
        }

        @Override
        public int getItemCount() {
            return (categories == null)? 0:categories.length();
        }

        @NonNull
        @Override
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            MessageListView l = new MessageListView(MediaGalleryView.this.getContext());
            return new MediaViewHolder(l);
        }

        @Override
        public void onBindViewHolder(MediaViewHolder viewHolder, int position) {
            // Values are read with opt and cast, so the array must hold the Date and List objects
            // that showMessages put there.
            JSONObject category = categories.optJSONObject(position);
            List<com.ixnenex.model.Message> messages = (List<com.ixnenex.model.Message>) category.opt("messagesList");
            Date categoryDate = (Date) category.opt("categoryDate");
            // Multi-select is off only when the group's first message is a file. Groups from
            // showMessages never contain files, so for them it is on; an empty group, or one whose
            // first entry is null, also gets true.
            boolean multiSelect = (messages != null && messages.size() > 0 && messages.get(0) != null) ? !("file".equals(messages.get(0).getMsgType()) || "file".equals(messages.get(0).getMsgType())):true;
            // Each flag is acted on and reset in the same bind, so the reset is not repeated when
            // the row is bound again later.
            if(category.optBoolean("removeSelection")) {
                viewHolder.cell.removeSelectedCells();
                JsonUtils.putObject(category,"removeSelection",false);
            }
            if(category.optBoolean("notifyDataChanged")){
                viewHolder.cell.removeSelectedCells();
                JsonUtils.putObject(category,"notifyDataChanged",false);
            }
            if(category.optBoolean("clearSelection")) {
                viewHolder.cell.clearSelection();
                JsonUtils.putObject(category,"clearSelection",false);
            }
            viewHolder.cell.setData(category);
            // A group whose list has become empty is removed from the array during binding. If it
            // was the last group, the empty view replaces the list.
            if(messages.size() == 0) {
                categories.remove(position);
                if(categories.length() == 0) {
                    messagesView.setVisibility(INVISIBLE);
                    emptyView.setVisibility(VISIBLE);
                }
                return;
            }
            viewHolder.cell.setMessages(messages,multiSelect);
            viewHolder.cell.mNavigationView = mNavigationView;
            viewHolder.cell.setChatModel(chat);
            viewHolder.cell.setDateHeader(categoryDate,currentDate,position);
            viewHolder.cell.setNestedScrolling(false);
            // A tap toggles a message by its mid: an id already present is removed along with its
            // message, and an absent one is added. Messages with a null or empty mid are ignored
            // and do not notify the listener.
            viewHolder.cell.setSelectionDelegate(new MessageIndexListener() {
                @Override
                public void onMessage(com.ixnenex.model.Message message) {
                    String mid = message.getMid();
                    if(mid != null && !mid.isEmpty()) {
                    if (selectedMediaIds.contains(mid)) {
                        selectedMediaIds.remove(mid);
                        selectedMessages.remove(message);
                    } else {
                        selectedMediaIds.add(mid);
                        selectedMessages.add(message);
                    }

                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged();
                        }
                    }
                }

                @Override
                public void onPosition(int tag) {
                    openMediaViewer(tag);
                }
            });
        }
    }
}
