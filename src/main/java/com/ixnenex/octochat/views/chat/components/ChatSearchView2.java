/*
 * Shows search results for the text in the navigation bar's search field, grouped into chat,
 * channel, contact and message sections. performSearch empties the four result fields and starts a
 * local search thread, plus a SearchRunnable thread for server channels once the query is longer
 * than two characters. The local path ends in processResults and the server path in
 * SearchRunnable's callback. Both write the shared result fields and showNotFound, then call
 * notifyResultsReady, which posts showSearchResults to the main thread to hand each non-empty list
 * to its SearchSection. Each section's SearchAdapter picks its cell type and data list from its
 * mode.
 */
package com.ixnenex.octochat.views.chat.components;

import app.account.ChatLoader;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.contacts.ContactMapper;
import app.contacts3.DatabaseHub;
import app.core.DbUtils;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import app.util.Logger2;
import app.util.NoOpMessageComparator;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Channel;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.ChannelChatCell;
import com.ixnenex.octochat.core.cells.chat.ChatCell2;
import com.ixnenex.octochat.core.cells.chat.ContactChatCell;
import com.ixnenex.octochat.core.cells.chat.MessageCell;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSearchView2 extends NavBarMenuView {

    /**
     * SearchRunnable also logs under this tag.
     */
    static final String TAG = ChatSearchView2.class.getSimpleName();
    private NestedScrollView scrollView;
    private LinearLayout contentLayout;

    protected TextView emptyView;

    /**
     * Result lists for one search: performSearch replaces them each time, the two search paths
     * fill them, and showSearchResults reads them.
     */
    private ArrayList<AChat> chatResults;
    private List<Message> messageResults;
    private JSONArray contactResults;
    List<ChannelChat> channelResults;
    private SearchSection chatsSection, contactsSection, channelsSection, messagesSection;

    /**
     * Becomes true in only two places: in processResults for queries of at most two characters,
     * and in the server channel callback. showSearchResults shows the not-found text only while it
     * is true.
     */
    boolean showNotFound;

    /**
     * These hold the threads of the most recent search. The local search thread compares itself
     * against searchThread to tell whether it is still current.
     */
    private Thread searchThread;
    private Thread channelSearchThread;

    /**
     * channelsSection is left out here; showSearchResults shows it only when there are channel
     * results.
     */
    private void showSections() {
        chatsSection.show();
        contactsSection.show();
        messagesSection.show();
    }

    /**
     * Turns a channel link into a bare channel id. When the text starts with the API base URL or
     * the discover URL followed by /c/, the part after the last /c/ is returned, so base URL +
     * "/c/news" gives "news". Any other text, including null or empty, is returned unchanged and
     * used as the search term.
     */
    final String extractChannelId(String channelId) {
        if (channelId != null && !channelId.isEmpty()
                && (channelId.startsWith(ApiUrls.getBaseUrl() + "/c/") || channelId.startsWith(Core.INSTANCE.getDiscoverUrl() + "/c/"))
                && channelId.contains("/c/")) {
            String[] arr = channelId.split("/c/");
            String realId = arr[arr.length - 1];
            if (realId != null && !realId.isEmpty())
                channelId = realId;
        }
        return channelId;
    }

    private void hideSections() {
        chatsSection.hide();
        contactsSection.hide();
        messagesSection.hide();
    }

    /**
     * Runs on the main thread through notifyResultsReady. When all four lists are empty, the
     * sections are hidden and the not-found text appears only if showNotFound is set. A
     * two-character query with no matches shows the text at once; a longer one shows it only after
     * the channel callback sets the flag. Otherwise each section gets its list or is hidden, and
     * the empty view is hidden.
     */
    private void showSearchResults(String q) {
        showSections();
        if (chatResults.size() <= 0
                && contactResults.length() <= 0
                && messageResults.size() <= 0
                && channelResults.size() <= 0) {
            hideSections();
            if (showNotFound) {
                setNotFoundVisible(false);
                // $text in the localized string is replaced by the query, so the message names
                // what was searched for.
                emptyView.setText(ThemeHelper.getString("results_not_found").replace("$text", q));
            }
        } else {
            if (chatResults.size() > 0)
                chatsSection.setChatsDataSource(chatResults);
            else
                chatsSection.hide();

            if (contactResults.length() > 0)
                contactsSection.setContactData(contactResults);
            else
                contactsSection.hide();

            if (messageResults.size() > 0)
                messagesSection.setMessageData(messageResults);
            else
                messagesSection.hide();

            if (channelResults.size() > 0) {
                channelsSection.setChannelData(channelResults);
                channelsSection.show();
            } else {
                channelsSection.hide();
            }
            setNotFoundVisible(true);
        }

    }

    /**
     * Used when the search field is empty. It hides the clear button, the attachment popup, the
     * sections and this view, and shows the empty view, whose text is left as the last search set
     * it.
     */
    private void resetSearch() {
        mNavigationView.navBar.searchBar.setClearVisible(false);
        mNavigationView.hideAttachmentPopup();
        hideSections();
        hide();
        setNotFoundVisible(false);
    }


    /**
     * The scroll view fills the frame, while its content and each section take the full width and
     * grow with their content. The empty view gets a fixed height of 20 dp and is centered.
     */
    protected void applyLayoutParams() {
        FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chatsSection.setLayoutParams(sectionParams);
        contactsSection.setLayoutParams(sectionParams);
        channelsSection.setLayoutParams(sectionParams);
        messagesSection.setLayoutParams(sectionParams);

        int topMargin = dpToPx(20);
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topMargin);
        emptyParams.gravity = Gravity.CENTER;
        emptyView.setLayoutParams(emptyParams);
    }

    /*
     * Searches chats, bots, contacts and messages locally; for queries longer than two
     * characters the channels are searched on the server as well.
     */
    public void performSearch() {
        // Stops any earlier local and channel searches before starting new ones. interrupt only
        // flags a thread, so an older thread still finishes, but the local search writes no
        // results once a later search has started, and the channel search none once the text has
        // changed.
        if (mNavigationView == null)
            return;

        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }

        if (channelSearchThread != null) {
            channelSearchThread.interrupt();
            channelSearchThread = null;
        }

        // Each search starts from new empty lists, so a new search does not add to the previous
        // query's lists. The channel section stays hidden until a channel result arrives.
        chatResults = new ArrayList<>();
        contactResults = new JSONArray();
        messageResults = new ArrayList<>();
        channelResults = new ArrayList<>();
        channelsSection.hide();

        showNotFound = false;


        App.instance.logMissedCallEvent("Search_Chat");
        // The query is read once here and captured by both threads. Later checks compare it with
        // the field's current text to drop stale results.
        String query = mNavigationView.navBar.searchBar.searchField.getText().toString();
        mNavigationView.navBar.searchBar.clearButton.setVisibility(View.VISIBLE);
        if (!query.isEmpty()) {
            // matchCount is the query length. Channels are searched, locally and on the server,
            // only when it is above 2.
            final int matchCount = query.length();
            show();
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The current search's thread replaces chatResults a second time, so chats from
                    // an earlier search are dropped. processResults adds to this list. A thread
                    // that a later search has replaced leaves the list alone.
                    final Thread thread = Thread.currentThread();
                    if (searchThread == thread)
                        chatResults = new ArrayList<>();

                    // search the stored messages first
                    List<Message> searchedResult = DatabaseHub.messageRepository.searchMessages(query);

                    // add the matching channel messages whose channel is known
                    List<ChannelMessage> channelMessages = DatabaseHub.channelMessageRepository.search(query);

                    // A channel message is kept only when its stored JSON parses into a Message
                    // whose channel is in the sync manager's cache. Parse failures are logged and
                    // the message is skipped.
                    if (channelMessages != null && channelMessages.size() > 0) {
                        for (ChannelMessage channelMessage : channelMessages) {
                            String dbmsg = channelMessage.getDBMessage();
                            if (dbmsg == null || dbmsg.isEmpty())
                                continue;

                            try {
                                Message message = DbUtils.createGson().fromJson(dbmsg, Message.class);
                                if (message == null)
                                    continue;

                                String channelId = message.getChannelId();
                                Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
                                if (channel == null) {
                                    continue;
                                }

                                searchedResult.add(message);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                        }
                        Collections.sort(searchedResult, new NoOpMessageComparator());
                    }

                    List<String> contactIds = new ArrayList<>(); // ids of the matched contacts


                    ChatLoader.ChatsCallback callback = new ChatLoader.ChatsCallback() {
                        @Override
                        public void onChatsLoaded(List<AChat> dbChats) {
                            // Results of a search that a later one has replaced are dropped, even
                            // when the text is back to the same query.
                            if (searchThread == thread)
                                processResults(query, contactIds, searchedResult, matchCount, dbChats);
                        }


                    };

                    // processResults runs inside the loadChats callback, which loadChats posts to
                    // the main thread.
                    ChatManager.getInstance().loadChats(callback);

                }
            });


            channelSearchThread = new Thread(new SearchRunnable(this, query));

            searchThread.start();

            // The channel thread is created for every non-empty query, so a later search can
            // interrupt it, but it starts only for three or more characters. For "ab" it never
            // runs and channelResults stays empty.
            if (matchCount > 2) {
                channelSearchThread.start();
            } else {
                channelResults = new ArrayList<>();
            }

        } else {
            // An empty query clears the view on the main thread instead of searching.
            postToMainThread(this::resetSearch);
        }

    }

    /**
     * Builds the chat, contact, message and local channel results from what the local search
     * thread collected. It returns without changing anything when the view is detached or the
     * field no longer holds this query. Chats match on title, bots come from their own repository
     * search, and contacts are filtered against the ids of the matched chats. Messages that
     * MessageBodyHelper.isEmoji flags are dropped. It ends by posting showSearchResults.
     */
    private void processResults(String query, List<String> contactIds, List<Message> searchedResult, int matchCount, List<AChat> dbChats) {
        if (mNavigationView == null || !query.equals(mNavigationView.navBar.searchBar.searchField.getText().toString()))
            return;
        int count = 0;
        String sChatIds = "";

        if (dbChats != null) {
            if (dbChats.size() > 0) {
                count = dbChats.size();
                ChatModel chatModel = new ChatModel();

                // idGuard serves as a set of stripped ids, so each contact appears only once in
                // sChatIds.
                JSONObject idGuard = new JSONObject();

                for (int i = 0; i < count; i++) {
                    chatModel.mChat = dbChats.get(i);

                    // Channel chats are skipped here; channel results come from the channel
                    // searches instead.
                    if (chatModel.isChannel())
                        continue;

                    String title = chatModel.mChat.getTitle();
                    if (title == null)
                        continue;

                    if (chatModel.isPersonalChat() && title.equalsIgnoreCase(MessageHelper.stripDomain(chatModel.getId()))) {
                        // the title is only the id, so look the chat up by that title
                        HashMap<String, AChat> chatmap = DatabaseHub.goChatContactRepository.getChatMap(title);
                        if (chatmap != null) {
                            AChat chat = chatmap.get(title);
                            if (chat != null) {
                                // The found chat replaces the one being checked, both for the
                                // title match and for what is added to the results.
                                chatModel.mChat = chat;
                                Logger2.debug(TAG, "searched title fixed from c=" + title + " to=" + chat.getTitle());
                                title = chat.getTitle();
                            }
                        }
                    }

                    String chatTitle = title.toLowerCase();

                    Logger2.debug(TAG, "searched title=" + chatTitle);

                    // Matching is a case-insensitive substring test, so the query "an" matches the
                    // title "Dana".
                    if (chatTitle.contains(query.toLowerCase())) {
                        chatResults.add(chatModel.mChat);

                        AItem item = chatModel.getContact();
                        if (item != null) {
                            String jid = MessageHelper.stripDomain(item.getId());

                            if (!jid.isEmpty() && !idGuard.has(jid)) {
                                JsonUtils.putString(idGuard, jid, jid);
                                // sChatIds becomes a comma-separated list of quoted ids, for
                                // example 'a','b' after two contacts, in the form the contact
                                // query takes.
                                if (sChatIds.isEmpty()) {
                                    sChatIds = "'" + jid + "'";
                                } else {
                                    sChatIds = sChatIds.concat(",'" + jid + "'");
                                }
                            }
                            contactIds.add(item.getId());
                        }
                    }
                }
            }
        }

        // Bots are added without the title test above; the repository decides which ones match.
        List<Bot> bots = DatabaseHub.botRepository.search(query);
        if (bots != null) {
            for (Bot bot : bots) {
                if (bot == null) continue;
                chatResults.add(new BotChat(bot));
            }
        }

        // contacts matching the query, excluding those of the matched chats
        contactResults = DatabaseHub.goChatContactRepository.getContactsJsonArrayFiltered(query, sChatIds);
        // A null result becomes an empty array so showSearchResults can call length() on it.
        if (contactResults == null) {
            contactResults = new JSONArray();
        }

        messageResults = new ArrayList<>();

        count = searchedResult.size();

        MessageBodyHelper messageBodyHelper = new MessageBodyHelper();

        for (int i = 0; i < count; i++) {
            Message message = searchedResult.get(i);
            boolean isEmoji = MessageBodyHelper.isEmoji(message);
            if (!isEmoji) {
                messageResults.add(message);
            }
        }

        // Local channels are appended to whatever list channelResults holds at this moment. If the
        // server callback runs afterwards, it replaces the list and only the server's channels
        // remain.
        if (matchCount > 2) {
            String channelId = extractChannelId(query);

            List<Channel> foundChannels = DatabaseHub.channelRepository.searchChannels(channelId);
            if (!(ListUtils.isListEmpty(foundChannels))) {
                for (Channel channel : foundChannels) {
                    if (channel != null) {
                        channelResults.add(new ChannelChat(channel));
                    }
                }
            }
        } else if (matchCount <= 2) {
            // Short queries get no server channel search, so the not-found text may appear as soon
            // as the local results are in.
            showNotFound = true;
        }

        notifyResultsReady(query);
    }

    /**
     * Builds the view tree: a scroll view holding the four sections in the order chats, channels,
     * contacts, messages, with the empty text view added next to the scroll view. Each section's
     * adapter mode selects its cell type and data list. The contact, channel and message sections
     * get click listeners that open the matching chat.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new NestedScrollView(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        chatsSection = new SearchSection(context);
        chatsSection.setTitle(ThemeHelper.getString("chats").toUpperCase());
        chatsSection.adapter.mode = 0;

        contactsSection = new SearchSection(context);
        contactsSection.setTitle(ThemeHelper.getString("other_contacts").toUpperCase());
        contactsSection.adapter.mode = 1;
        //region add click listener for the contactsSection list
        contactsSection.recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, contactsSection.recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The cast relies on mode 1 creating ContactChatCell items.
                ContactChatCell cell = (ContactChatCell) view;
                Contact contact = cell.getContact();
                JSONObject data = cell.getData();

                // A cell without a Contact object has one rebuilt from its JSON data; if both are
                // missing, the tap does nothing.
                if (contact == null && data != null) {
                    contact = ContactMapper.contactFromJson(data);
                }

                if (contact != null) {
                    // The chat is fetched or created for the contact, then opened from the
                    // callback.
                    ChatManager.getInstance().getOrCreateChat(contact, new ChatManager.ChatCallback() {
                        @Override
                        public void onChat(AChat chat) {
                            ChatActionController.getInstance().openChat(chat);
                        }
                    });
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        //endregion

        channelsSection = new SearchSection(context);
        channelsSection.setTitle(ThemeHelper.getString("channels").toUpperCase());
        channelsSection.adapter.mode = 2;
        channelsSection.recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, channelsSection.recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ChannelChat channel = ((ChannelChatCell) view).getChannel();

                if (channel != null) {
                    ChatActionController.getInstance().openChat(channel);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        messagesSection = new SearchSection(context);
        messagesSection.setTitle(ThemeHelper.getString("messages").toUpperCase());
        messagesSection.adapter.mode = 3;
        messagesSection.recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, messagesSection.recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MessageCell cell = (MessageCell) view;
                Message message = cell.getMessage();

                if (message != null) {
                    // The chat is looked up by the message's chat user first and by its channel id
                    // when that finds nothing, which covers channel messages added by the local
                    // search.
                    AChat chat = ChatManager.getInstance().getChat(message.getChatUser());

                    if (chat == null) {
                        chat = ChatManager.getInstance().getChat(message.getChannelId());
                    }

                    chat.setSearchedMessageID(message.getMid());
                    List<Message> searchedMessage = new ArrayList<Message>();
                    searchedMessage.add(message);
                    chat.setSearchedMessages(searchedMessage);


                    ChatActionController.getInstance().openChat(chat);
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        addView(scrollView);
        scrollView.addView(contentLayout);

        contentLayout.addView(chatsSection);
        contentLayout.addView(channelsSection);
        contentLayout.addView(contactsSection);
        contentLayout.addView(messagesSection);

        emptyView = new TextView(context);
        emptyView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        applyFont(emptyView, Typeface.NORMAL, 14, getColor("text_color"));
        addView(emptyView);

        applyLayoutParams();
    }

    /**
     * Each section's onThemeChanged recreates its adapter, which starts with mode 0 and no data.
     * So the modes are set again here, and a non-empty query is searched again to refill the
     * lists.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        emptyView.setTextColor(getColor("text_color"));

        chatsSection.onThemeChanged(theme);
        chatsSection.adapter.mode = 0;

        contactsSection.onThemeChanged(theme);
        contactsSection.adapter.mode = 1;

        channelsSection.onThemeChanged(theme);
        channelsSection.adapter.mode = 2;

        messagesSection.onThemeChanged(theme);
        messagesSection.adapter.mode = 3;

        if (mNavigationView != null && mNavigationView.navBar != null) {
            SearchBar searchView = mNavigationView.navBar.searchBar;
            if (searchView != null) {
                EditText searchEditText = searchView.searchField;
                if (searchEditText != null) {
                    CharSequence query = searchEditText.getText();
                    if (query != null && !query.toString().isEmpty()) {
                        performSearch();
                    }
                }
            }
        }
    }

    public ChatSearchView2(@NonNull Context context) {
        super(context);
    }

    /**
     * Passing true hides the empty view and false shows it.
     */
    public void setNotFoundVisible(Boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both search paths call this. The query is passed along so the not-found text names the
     * search that produced these results.
     */
    final void notifyResultsReady(String query) {
        postToMainThread(() -> showSearchResults(query));
    }

    /**
     * One titled result group: a header label above a vertical RecyclerView whose adapter holds
     * the group's data. The owner sets adapter.mode after construction and again after each theme
     * change.
     */
    private class SearchSection extends BaseView {

        public SearchAdapter adapter;
        private LabelView header;
        private RecyclerView recyclerView;

        public SearchSection(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            header = new LabelView(context);
            header.applyLabelFont(Typeface.NORMAL, 12, getColor("about_color"));
            addView(header);

            recyclerView = new RecyclerView(context);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            createAdapter();

            addView(recyclerView);
            applyLayoutParams();
            setColors();
        }

        /**
         * The header is 30 dp tall and the list has a 30 dp top margin, so the list starts right
         * under the header. The 16 dp value is the header text's margin.
         */
        protected void applyLayoutParams() {
            int headerTopMargin = dpToPx(30);
            int headerPadding = dpToPx(16);
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerTopMargin);
            header.setLayoutParams(headerParams);
            header.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, headerPadding);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = headerTopMargin;
            recyclerView.setLayoutParams(layoutParams);
        }

        /**
         * Each setter replaces one adapter list and redraws the whole list; adapter.mode decides
         * which list is shown.
         */
        public void setChannelData(List<ChannelChat> data) {
            adapter.channels = data;
            adapter.notifyDataSetChanged();
        }

        public void setContactData(JSONArray data) {
            adapter.contacts = data;
            adapter.notifyDataSetChanged();
        }

        public void setMessageData(List<Message> data) {
            adapter.messages = data;
            adapter.notifyDataSetChanged();
        }

        /**
         * A new adapter drops the previous data and resets mode to 0.
         */
        public void createAdapter() {
            adapter = new SearchAdapter();
            recyclerView.setAdapter(adapter);
        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            setColors();
            createAdapter();
        }


        public void setChatsDataSource(List<AChat> chats) {
            adapter.chats = chats;
            adapter.notifyDataSetChanged();
        }

        protected void setColors() {
            if (header != null) {
                header.setTextColor(getColor("about_color"));
                header.setBackgroundColor(getColor("search_category_bg"));
            }
            setBackgroundColor(getColor("app_bg"));
        }

        public void setTitle(String title) {
            header.setText(title);
        }
    }

    /**
     * mode picks both the cell type and the list: 0 for chats (ChatCell2), 1 for contact JSON
     * (ContactChatCell), 2 for channels (ChannelChatCell) and 3 for messages (MessageCell). A
     * value outside 0 to 3 creates chat cells and counts chats but binds nothing.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.CellHolder> {
        public int mode = 0;
        protected ChatCell2 boundCell;
        List<AChat> chats;
        JSONArray contacts;
        List<Message> messages;
        List<ChannelChat> channels;

        @Override
        public void onBindViewHolder(@NonNull CellHolder holder, int position) {
            // Any exception while binding is logged and leaves the cell as it was.
            try {
                switch (mode) {
                    case 0: {
                        if (chats != null && position < chats.size()) {
                            AChat model = chats.get(position);
                            holder.cell.setChat(model);
                            holder.cell.setSheetSwipeEnabled(false);
                            // In every mode, only the last cell of a section gets closeSheet; all
                            // other cells get hideSheet.
                            if (position == chats.size() - 1) {
                                holder.cell.closeSheet();
                            } else {
                                holder.cell.hideSheet();
                            }
                        }
                        break;
                    }

                    case 1: {
                        if (this.contacts == null || position >= this.contacts.length()) {
                            break;
                        }

                        // optJSONObject returns null for an entry that is not an object, and that
                        // null is still passed to setData.
                        JSONObject item = this.contacts.optJSONObject(position);
                        holder.cell.setData(item);

                        if (position == this.contacts.length() - 1) {
                            holder.cell.closeSheet();
                        } else {
                            holder.cell.hideSheet();
                        }
                        break;
                    }

                    case 2: {
                        List<ChannelChat> channels = this.channels;

                        if (channels != null && position < channels.size()) {
                            ChannelChat chat = this.channels.get(position);
                            holder.cell.setChat(chat);
                            if (position == this.channels.size() - 1) {
                                holder.cell.closeSheet();
                            } else {
                                holder.cell.hideSheet();
                            }
                        }
                        break;
                    }

                    case 3: {
                        if (this.messages == null || position >= this.messages.size()) {
                            break;
                        }

                        Message message = this.messages.get(position);
                        holder.cell.setMessage(message);
                        if (position == this.messages.size() - 1) {
                            holder.cell.closeSheet();
                        } else {
                            holder.cell.hideSheet();
                        }
                        break;
                    }
                }

            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }

        @NonNull
        @Override
        public CellHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            if (mode == 1)
                return new CellHolder(new ContactChatCell(getContext()));

            if (mode == 3)
                return new CellHolder(new MessageCell(getContext()));

            if (mode == 2)
                return new CellHolder(new ChannelChatCell(getContext()));

            return new CellHolder(new ChatCell2(getContext()));
        }

        /**
         * Recycling any holder closes the sheet of boundCell, not of the recycled holder's own
         * cell.
         */
        @Override
        public void onViewRecycled(@NonNull CellHolder holder) {
            super.onViewRecycled(holder);
            releaseBoundCell();
        }

        public void releaseBoundCell() {
            if (this.boundCell != null) {
                this.boundCell.closeSheet();
            }
        }

        /**
         * Each mode counts only its own list and returns 0 while that list is null.
         */
        @Override
        public int getItemCount() {
            if (mode == 1) {
                if (contacts == null)
                    return 0;

                return contacts.length();
            }

            if (mode == 3) {
                if (messages == null)
                    return 0;
                return messages.size();
            }

            if (mode == 2) {
                if (channels == null)
                    return 0;
                return channels.size();
            }

            if (chats == null)
                return 0;
            return chats.size();
        }

        /**
         * Every cell type must extend ChatCell2, because the constructor casts the item view to
         * it.
         */
        public class CellHolder extends RecyclerView.ViewHolder {
            protected ChatCell2 cell;

            public CellHolder(View itemView) {
                super(itemView);
                cell = (ChatCell2) itemView;
            }
        }
    }
}
