/*
 * Builds a channel's message history in memory from local database rows, unsent messages and
 * server pages, and hands each new batch to a LoadMoreListener. load() reads a first database page
 * on a background thread. It then fetches from the last-read date, or from the newest loaded
 * message, up to now, or asks the server for its newest page. fetchMessages pairs a database read
 * of everything after the start date with a paged server request whose callback calls
 * fetchMessages again until the range is covered, then triggers loadMore for older pages. Every
 * batch goes through convertChannelMessages or processServerMessages into addAndSortMessages,
 * which merges into messages. addToTimeMap and indexByTime build the group index that
 * groupMediaMessages uses to fold media groups into one entry. Fields such as messages,
 * totalCount, offset and fetchCount are shared by several threads and server callbacks; the
 * methods that change the merged list are synchronized on the loader.
 */
package app.loader;

import android.util.Pair;

import app.util.ChannelMessageMapper;
import app.util.Logger2;
import app.util.MessageAscComparator;
import app.util.MessageDescComparator;

import app.channel.ChannelManager;
import app.channel.ChannelMessageSender;

import app.contacts3.DatabaseHub;

import app.core.DbUtils;
import app.error.DebugLog;

import app.events2.NotificationHub;

import app.json.DateUtils2;
import app.json.JsonUtils;

import app.listener.JsonObjectListener;

import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.model.ChannelCachedModel;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelMessageLoader extends DataLoader
{
    /**
     * Prefix written into this loader's log lines, often after the CHANNELS_TAG label.
     */
    private static final String TAG                    = "g";
    /**
     * Caps for successive server pages in a date-range fetch: the first page asks for 30, then
     * pageSizeIndex moves one step after each response and stops at the last entry, so a long
     * backlog comes in pages of at most 60, 120 and then 240.
     */
    public static final  int[]  PAGE_SIZES             = {30, 60, 120, 240};
    /**
     * Must be set before load(); with null or empty, load() returns without doing anything.
     */
    public               String channelId              = null;
    /**
     * Channel message total as last reported by the server ("originalTotal" on range pages,
     * "total" on pages before an id), or bumped by incrementTotal; history counts as fully loaded
     * only when this is positive and reached.
     */
    public               int    totalCount;
    /**
     * Merged display list shared by all loaders and callbacks; after sorting with
     * MessageDescComparator the code treats index 0 as the newest and the last index as the
     * oldest.
     */
    public List<Message> messages;
    /**
     * Unsent messages read once in load(); they are merged into every later conversion batch
     * unless already present.
     */
    protected List<com.ixnenex.model.Message> dbMessages;
    /**
     * Index from a numeric group id to the messages that carry it, filled by indexByTime and read
     * by findMessage, getMessagesAt and groupMediaMessages.
     */
    public TreeMap<Long, List<Message>> messagesByTime;
    /**
     * Maps a message id to the group key it was indexed under in messagesByTime.
     */
    public HashMap<String, Long> timeById;
    public LoadMoreListener loadMoreListener;
    public boolean hasMore;
    public boolean hasFetched;
    /**
     * Reset to 0 by load() and raised only by the first successful fetchLatestMessages response;
     * the range-fetch callback compares it with totalCount before calling loadMore.
     */
    private int     loadedCount;
    /**
     * Set to MAX_FEED_COUNT by load(); used as the first database page size and as the server page
     * size in fetchLatestMessages.
     */
    private int pageSize;
    /**
     * Runs loadOlderFromDb for the current fetch round; a new round interrupts and replaces it.
     */
    protected Thread loadThread;
    private Thread contentThread;
    /**
     * Group ids already dropped as deleted; indexByTime keeps refusing later messages of such a
     * group.
     */
    protected JSONObject seenMessageIds;
    /**
     * Server paging offset within the current date range: 0 at the start of each range, then
     * advanced by each response's "count".
     */
    private int offset;
    /**
     * Number of messages asked for in the next server page, which is the remaining total capped by
     * the current PAGE_SIZES entry.
     */
    private        int     fetchCount;
    /**
     * Database page size; three times this value (90) is the list size above which the range fetch
     * stops triggering loadMore on its own.
     */
    public static final int MAX_FEED_COUNT = 30;
    /**
     * Server "total" for the current date range; fetching continues while offset is below it.
     */
    private        int unreadCount;
    /**
     * While true, load, fetchMessages and loadMore return at once; cancel() sets it back to false.
     */
    public boolean discardFetching = false;
    /**
     * Count of messages after the start date: first the number read from the database, then the
     * server range total, lowered by one for each message of the first page that the adapter
     * already shows.
     */
    private int     countAfterDate;
    /**
     * True from the start of load or refresh until the range fetch finishes or a branch that makes
     * no range request clears it; reported by isFetchingOffline.
     */
    public boolean fetchingOffline = false;
    private Thread dbLoadThread;
    /**
     * Guard that lets only one loadMore run at a time; set before the thread starts and cleared on
     * each return path of loadOlderMessages.
     */
    public boolean dbLoading = false;
    private        int pageSizeIndex;

    /**
     * Starts the initial load on a fresh background thread, interrupting any earlier one. It
     * returns at once when the base loader reports loading, when fetching is discarded or when no
     * channel id is set.
     */
    @Override
    public void load()
    {
        Logger2.debug("CHANNELS_TAG", TAG + ":loadContent");
        if (isLoading() || discardFetching) {
            Logger2.debug("CHANNELS_TAG", TAG + ":loadContent:isLoading=" + isLoading() + ":mDiscardFetching=" + discardFetching);
            return;
        }

        if (channelId == null || channelId.isEmpty()) {
            Logger2.debug("CHANNELS_TAG", TAG + ":loadContent:mChannelId is null or empty!");
            return;
        }

        if (contentThread != null)
        {
            contentThread.interrupt();
            contentThread = null;
        }

        // Set before the thread starts so isFetchingOffline is true at once; the range-fetch
        // callback or the no-range branches below clear it.
        fetchingOffline = true;

        contentThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each load starts a new merged list, so earlier batches are dropped here and not
                // merged.
                loadedCount = 0;
                pageSize = MAX_FEED_COUNT;
                messages = new ArrayList<Message>();
                // Read once per load; every later call of convertChannelMessages or
                // processServerMessages folds these rows in.
                dbMessages = DatabaseHub.channelRepository.getUnsentMessagesForChannel(channelId);
                String isoLastReadDate = ServiceManager.getInstance().syncManager.getLastReadDate(channelId);

                List<ChannelMessage> dbMessagesFull = null;
                if (isoLastReadDate != null && !isoLastReadDate.isEmpty())
                {
                    Logger2.debug("CHANNELS_TAG", TAG + ":loadContent:isoLastReadDate:" + isoLastReadDate);
                    // With a last-read date the first page, up to pageSize rows (30), is taken
                    // through getMessagesBefore anchored at that date.
                    dbMessagesFull = DatabaseHub.channelMessageRepository.getMessagesBefore(channelId, isoLastReadDate, pageSize, null);
                }
                else
                {
                    Logger2.debug(TAG, "no last read date!!");
                    Logger2.debug("CHANNELS_TAG", TAG + ":loadContent:isoLastReadDate:null");
                    // Without a last-read date the newest pageSize stored rows are used instead.
                    dbMessagesFull = DatabaseHub.channelMessageRepository.getRecent(channelId, pageSize);
                }

                if (dbMessagesFull != null && dbMessagesFull.size() > 0)
                {
                    Logger2.debug("CHANNELS_TAG", TAG + ":loadContent:dbMessages size:" + dbMessagesFull.size());
                    // The converted batch is merged into messages; the returned list is not used
                    // here, and the listener is only told that loading finished.
                    convertChannelMessages(dbMessagesFull, false);

                    if (listener != null)
                    {
                        listener.serviceDidFinishLoading();
                    }
                }

                // With a last-read date, everything from that date to now is pulled from the
                // server, starting with a first page of PAGE_SIZES[0].
                if (!StringUtils.isNullOrEmpty(isoLastReadDate))
                {
                    offset = 0;
                    fetchCount = PAGE_SIZES[0];
                    pageSizeIndex = 0;
                    String isoToDate = DateUtils2.formatIso8601(new Date());
                    fetchMessages(isoLastReadDate, isoToDate, false);
                }
                else
                {
                    // Without a last-read date, the range starts at the creation time of the
                    // newest message just merged from the database.
                    Message msg = getNewestMessage();
                    Logger2.debug("CHANNELS_TAG", TAG + ":loadContent:newestMessage");
                    if (msg != null && msg.getCreatedAt() != null)
                    {
                        Date lastMessageAt = msg.getCreatedAt();
                        if (lastMessageAt != null)
                        {
                            offset = 0;
                            fetchCount = PAGE_SIZES[0];
                            pageSizeIndex = 0;
                            String isoToDate = DateUtils2.formatIso8601(new Date());
                            String isoNewestDate = DateUtils2.formatIso8601(lastMessageAt);
                            Logger2.debug("CHANNELS_TAG", TAG + ":loadContent:newestMessage:isoLastReadDate:" + isoNewestDate);
                            fetchMessages(isoNewestDate, isoToDate, false);
                        }
                        else
                        {
                            Logger2.error(TAG, "loadContent:setting mFetchingOfflineMsgs to false");
                            fetchingOffline = false;
                        }
                    }
                    else
                    {
                        // With nothing stored locally, the server's newest page is requested; that
                        // is not a range fetch, so fetchingOffline is cleared right away.
                        Logger2.debug("CHANNELS_TAG", TAG + ":loadContent:calling fetchLatestNMessages");
                        fetchLatestMessages();
                        Logger2.error(TAG, "loadContent:fetchLatestNMessages:setting mFetchingOfflineMsgs to false");
                        fetchingOffline = false;
                    }
                }
            }
        });
        contentThread.start();
    }

    /**
     * Restarts the date-range fetch from the last-read date to now, or runs a full load() when
     * shouldFetch is set and the range fetch does not apply.
     */
    public void refresh(boolean shouldFetch){
        if (isLoading()) {
            return;
        }
        fetchingOffline = true;
        String lastReadMessageDate = ServiceManager.getInstance().syncManager.getLastReadDate(channelId);
        // A short channel that is only partly loaded gets a full reload when asked for
        boolean fetchFromLastRead = lastReadMessageDate != null && !lastReadMessageDate.isEmpty()
                && (totalCount <= 0 || totalCount >= MAX_FEED_COUNT || (messages != null && messages.size() == totalCount));
        // Example: last-read date set, totalCount 20, 12 messages merged: 20 is positive and under
        // 30, and 12 differs from 20, so fetchFromLastRead is false and with shouldFetch the whole
        // load() runs again. With totalCount 40 the range fetch is used.
        if(!fetchFromLastRead && shouldFetch) {
            load();
            return;
        }
        // Paging starts over for the new range: first page of 30 at offset 0.
        offset = 0;
        fetchCount = PAGE_SIZES[0];
        pageSizeIndex = 0;
        String isoToDate = DateUtils2.formatIso8601(new Date());
        fetchMessages(lastReadMessageDate, isoToDate, shouldFetch);
    }

    /**
     * Sorts messages newest first, then walks from the oldest end, skipping null ids and the
     * channel's welcome, join and unread marker ids. It returns the first entry whose type is not
     * CHAN_WELCOME_MSG. If every remaining entry has that type, the result is the last one
     * visited, which is the one nearest the newest end. Example: [user A, welcome-type W, user B]
     * returns B; [W1, W2] returns W1; an empty list returns null.
     */
    public synchronized Message getOldestUserMessage(){
        if(messages == null || messages.size() == 0) {
            return null;
        }
        try{
            // A failed sort is only logged; the scan then runs over the list in its current order.
            Collections.sort(messages, new MessageDescComparator());
        } catch (Exception ex){
            DebugLog.logError(ex);
        }

        Message oldestMessage = null;
        Message oldestContactOrUser = null;
        int size = messages.size();
        String welcomeMessageKey = ChannelMessageMapper.getInstance().welcomeMessageKey(channelId);
        String joinMessageKey = ChannelMessageMapper.getInstance().joinMessageKey(channelId);
        String unreadMessageKey = ChannelMessageMapper.getInstance().unreadMessagesKey(channelId);
        for(int i = size - 1; i >= 0 ; i--){
            Message itemToCheck = messages.get(i);
            String typeId = itemToCheck.getId();
            if (typeId != null && !typeId.equalsIgnoreCase(welcomeMessageKey) &&
                    !typeId.equalsIgnoreCase(joinMessageKey) && !typeId.equalsIgnoreCase(unreadMessageKey))
            {
                if(itemToCheck.getType() != ChatModel.MessageType.CHAN_WELCOME_MSG){
                    oldestContactOrUser = itemToCheck;
                    break;
                } else {
                    oldestMessage = itemToCheck;
                }
            }
        }
        return (oldestContactOrUser != null) ? oldestContactOrUser : oldestMessage;
    }

    /**
     * Runs one round of the date-range fetch. The database read of rows after fromDate goes to
     * loadThread, while the server page for the current offset and fetchCount is requested from
     * the calling thread. The server callback calls this method again for the next page. It does
     * nothing when the base loader reports loading or fetching is discarded.
     */
    private void fetchMessages(final String fromDate, final String toDate, final boolean shouldLoad)
    {
        if (isLoading() || discardFetching)
        {
            Logger2.debug(TAG, "cannot fetch messages from=" + fromDate + " to=" + toDate);
            return;
        }

        Logger2.debug(TAG, "fetching messages from=" + fromDate + " to=" + toDate);

        if (loadThread != null)
        {
            loadThread.interrupt();
            loadThread = null;
        }

        loadThread = new Thread(() -> loadOlderFromDb(fromDate, shouldLoad));
        loadThread.start();

        // The server request starts right after the database thread without waiting for it, so the
        // two batches may reach the listener in either order.
        fetchOfflineMessages(fromDate, toDate, shouldLoad);
    }

    /**
     * Does its work only on the first round (offset 0): it reads every stored row after fromDate
     * (limit -1), merges them, records their count in countAfterDate and emits them as an emitOnly
     * batch. Later rounds of the same range skip it.
     */
    private void loadOlderFromDb(String fromDate, boolean shouldLoad)
    {
        if(offset == 0) {
            List<ChannelMessage> messages = DatabaseHub.channelMessageRepository.getMessagesAfter(channelId, fromDate, -1, null);
            if (messages != null && messages.size() > 0) {
                List<Message> msgs = convertChannelMessages(messages, false);
                // This count is overwritten by the server total once the range response arrives.
                countAfterDate = msgs.size();
                Logger2.debug(TAG, "onLoadMore getChannelMessagesCountAfterDate : " + countAfterDate);

                if (msgs.size() > 0 && loadMoreListener != null) {
                    loadMoreListener.onLoadMore(msgs, true, shouldLoad);
                }
            }
        }
    }

    /**
     * Requests one server page of the date range; with no network no request is made and
     * fetchingOffline keeps its current value.
     */
    private void fetchOfflineMessages(String fromDate, String toDate, final boolean shouldLoad)
    {
        if (!ChatActionController.getInstance().isNetworkAvailable())
        {
            return;
        }

        request =  ServiceManager.getInstance().syncManager.getChannelMessagesBetween(channelId, offset, fetchCount, null, fromDate, toDate, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                // Only status 0 is handled as data; any other response, or null, goes straight to
                // clearing fetchingOffline below.
                if (response != null && response.optInt("status") == 0) {
                    unreadCount = response.optInt("total");
                    countAfterDate = unreadCount;
                    final MessagesListAdapter adapter = ChatContactManager.getInstance().messagesAdapter;
                    totalCount = response.optInt("originalTotal");
                    // Captured before offset moves, so only the first page may lower
                    // countAfterDate for messages already on screen.
                    boolean isRecent = (offset == 0);
                    JSONArray array = response.optJSONArray("data");
                    // Example with total 200: offset 0 and count 30 give offset 30 and remaining
                    // 170, capped to PAGE_SIZES[1] = 60. The next 60 give offset 90 and 110 left
                    // under the 120 cap. The next 110 give offset 200, and the round ends because
                    // offset is no longer below total.
                    pageSizeIndex++;
                    offset += response.optInt("count");
                    fetchCount = unreadCount - offset;

                    Logger2.debug(TAG, "total=" + unreadCount);
                    Logger2.debug(TAG, "offset=" + offset);
                    Logger2.debug(TAG, "count=" + fetchCount);

                    int pageSizeLength = PAGE_SIZES.length;
                    if (pageSizeIndex >= pageSizeLength)
                        pageSizeIndex = pageSizeLength - 1;
                    int fillPageSize = PAGE_SIZES[pageSizeIndex];

                    if (fetchCount > fillPageSize)
                        fetchCount = fillPageSize;

                    // The page is merged as newer messages (checkForOlder false), persisted, and
                    // sorted ascending in the returned batch.
                    List<Message> returnMessages = processServerMessages(array, false, true, true, isRecent);

                    Message newestMessage = getNewestMessage();
                    Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
                    if(channel != null){
                        String lastMessageJson = channel.getLastMessage();
                        if(lastMessageJson != null && !lastMessageJson.isEmpty()){
                            JSONObject lastMsg = JsonUtils.parseJsonObject(lastMessageJson);
                            if(lastMsg != null){
                                // msgTime is read as microseconds: it is divided by 1000 for a
                                // millisecond Date, matching parseMessagePair, which writes
                                // milliseconds times 1000. For example, 5,000,000 becomes 5,000
                                // ms.
                                long createdAt = lastMsg.optLong("msgTime");
                                String msgId = lastMsg.optString("mid");
                                com.ixnenex.model.ChannelMessage latestChannelMsg = DatabaseHub.channelMessageRepository.findByMessageId(msgId);
                                String isoCreatedAt = "";

                                Date timeAt = null;
                                // The stored row's ISO creation time is preferred; msgTime is used
                                // only when that is missing or does not parse.
                                if(latestChannelMsg != null && latestChannelMsg.getCreatedAt() != null && !latestChannelMsg.getCreatedAt().isEmpty()){
                                    isoCreatedAt = latestChannelMsg.getCreatedAt();
                                    timeAt = DateUtils2.parseIsoInstant(isoCreatedAt);
                                }
                                if(timeAt == null){
                                    if(createdAt > 0){
                                        timeAt = new Date(createdAt / 1000);
                                    }
                                }

                                boolean isNewMessage = false;
                                if(newestMessage != null){
                                    Message m = newestMessage;

                                    com.ixnenex.model.Message dbMsg = m.getOriginalDbMessage();
                                    Date newestAt = m.getCreatedAt();
                                    // When a stored row exists for the newest message, its parsed
                                    // ISO time replaces the in-memory time, so both sides of the
                                    // comparison come from stored ISO times where possible.
                                    com.ixnenex.model.ChannelMessage newestChannelMsg = DatabaseHub.channelMessageRepository.findByMessageId(dbMsg.getMid());
                                    if(newestChannelMsg != null){
                                        Date tmpAt = DateUtils2.parseIsoInstant(newestChannelMsg.getCreatedAt());
                                        if(tmpAt != null){
                                            newestAt = tmpAt;
                                        }
                                    }

                                    if(newestAt != null && timeAt != null){
                                        // The comparison is skipped when timeAt is null. This
                                        // happens when neither a stored time nor a positive
                                        // msgTime was found.
                                        if (newestAt.after(timeAt)) {
                                            isNewMessage = true;
                                        }
                                    }
                                }

                                // The channel's last message is replaced when a newer one was loaded
                                if (newestMessage != null && isNewMessage){
                                    ChannelChat chat = ChatManager.getInstance().getChannelChat(channelId);
                                    if (chat != null) {
                                        Channel chatChannel = chat.getChannel();
                                        // The newest message's full stored info becomes the chat
                                        // channel's last message; empty or null info leaves the
                                        // channel unchanged.
                                        String newLastDBMessage = newestMessage.getOriginalDbMessage().getAllMessageInfo();
                                        if(newLastDBMessage != null && !newLastDBMessage.isEmpty()){
                                            chatChannel.setLastMessage(newLastDBMessage);
                                            chat.setChannel(chatChannel);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Batches from the range fetch are emitted with emitOnly true and the caller's
                    // shouldLoad as the offline flag.
                    if (loadMoreListener != null)
                    {
                        loadMoreListener.onLoadMore(returnMessages, true, shouldLoad);
                    }

                    request = null;

                    // More pages remain while offset is below the total; the early return skips
                    // the trailing block, so fetchingOffline stays true until the last page.
                    if (unreadCount > 0 && offset < unreadCount)
                    {
                        fetchMessages(fromDate, toDate, shouldLoad);
                        return;
                    }
                    else{
                        // After the last page, while the adapter shows no more items than
                        // totalCount, up to 30 stored rows newer than the newest displayed message
                        // are merged and emitted.
                        if(adapter != null){
                            long messageCount = adapter.getMessagingItemsSize();
                            if(totalCount >= messageCount){
                                Message newestMessageDisplayed = (Message) adapter.getNewestMessageDisplayed();
                                if(newestMessageDisplayed != null){
                                    String createdAfter = DateUtils2.formatIso8601(newestMessageDisplayed.getCreatedAt());
                                    List<ChannelMessage> newerMessages = DatabaseHub.channelMessageRepository.getMessagesAfter(channelId, createdAfter, MAX_FEED_COUNT, null);

                                    if(newerMessages != null && newerMessages.size() > 0){
                                        int size = newerMessages.size();
                                        List<Message> msgs = new ArrayList<>();

                                        if (messages == null)
                                        {
                                            messages = new ArrayList<>();
                                        }

                                        for(int i = 0; i < size; i++){
                                            ChannelMessage channelMessage = newerMessages.get(i);
                                            if(channelMessage != null) {
                                                String messageId = channelMessage.getMessageId();
                                                Message cachedMessage = ChannelMessageMapper.getInstance().convertChannelMessage(channelMessage);

                                                if (cachedMessage != null) {
                                                    com.ixnenex.model.Message dbMessage = cachedMessage.getOriginalDbMessage();
                                                    if(dbMessage != null) {
                                                        String groupId = MessageBodyHelper.getGroupId(dbMessage);
                                                        Message existingMessage = null;
                                                        // A row whose group id is already indexed is
                                                        // skipped; rows without a group id go straight to
                                                        // the displayed/contains check.
                                                        if(groupId != null && !groupId.isEmpty()){
                                                            existingMessage = findMessage(groupId, messageId);
                                                        }
                                                        if (groupId == null || groupId.isEmpty() || existingMessage == null) {
                                                            if(!adapter.isMessageDisplayed(cachedMessage.getId()) && !messages.contains(cachedMessage)){
                                                                // Each row is inserted at index 0 of both lists, so
                                                                // the emitted batch is in the reverse of the
                                                                // database order.
                                                                messages.add(0, cachedMessage);
                                                                msgs.add(0, cachedMessage);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if(loadMoreListener != null){
                                            loadMoreListener.onLoadMore(msgs, true, shouldLoad);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // Reached after the last page or after a response that was not status 0.
                fetchingOffline = false;
                Logger2.debug(TAG, "fetchMessages:setting mFetchingOfflineMsgs to false, mOfflineOffset=" + offset);
                Logger2.debug(TAG, "fetchMessages:setting mFetchingOfflineMsgs to false, mUnreadCount=" + unreadCount);

                request = null;

                // loadMore is triggered only while loadedCount is below totalCount and fewer than
                // 90 messages are merged.
                if (loadedCount < totalCount)
                {
                    if (messages == null || messages.size() < MAX_FEED_COUNT * 3)
                    {
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * Resolves a stored row through ChannelMessageSender and clears its relative group ids, so
     * media grouping is rebuilt from the index and not carried over.
     */
    private Message toMessage(ChannelMessage channelMessage)
    {
        Message msg = ChannelMessageSender.getInstance().resolveMessage(channelMessage);
        if (msg != null)
        {
            msg.setMessageRelativeGroupIDs(null);
        }
        return msg;
    }

    /**
     * Looks up the unsent message by mid in the channel's chat cache first, and converts it
     * through ChannelMessageMapper only when the cache has no UI message; group ids are cleared
     * either way.
     */
    private Message findOrCreateMessage(com.ixnenex.model.Message dbMessage)
    {
        if (dbMessage == null)
        {
            return null;
        }

        String messageId = dbMessage.getMid();

        Message msg = null;

        ChannelCachedModel model = ChannelMessageSender.getInstance().getChatCache(channelId);
        if (model != null)
        {
            msg = model.getUIMessage(messageId);
        }

        if (msg == null)
        {
            msg = ChannelMessageMapper.getInstance().convertIfPresent(channelId, dbMessage);
        }

        if (msg != null)
        {
            msg.setMessageRelativeGroupIDs(null);
        }

        return msg;
    }

    /**
     * A plain channel user (not admin or owner) can see history only when the channel's welcome
     * message row exists in the database; everyone else, an unknown channel and a null channel id
     * all get true.
     */
    private boolean canSeeHistory()
    {
        if (channelId != null)
        {
            Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
            if (channel != null && channel.isChannelUser() && !channel.isAdminOrOwner())
            {
                return DatabaseHub.channelMessageRepository.exists(ChannelMessageMapper.getInstance().welcomeMessageKey(channelId));
            }
        }

        return true;
    }

    /**
     * Starts one older-page load on its own thread; dbLoading is set before the thread starts, so
     * a second call returns at once until that load ends.
     */
    public void loadMore()
    {
        if (isLoading() || discardFetching || dbLoading)
        {
            Logger2.error(TAG, "cannot loadMore, isLoading=" + isLoading() + " mDiscardFetching=" + discardFetching + " mIsDBLoading=" + dbLoading);
            return;
        }

        dbLoading = true;

        if (dbLoadThread != null)
        {
            dbLoadThread.interrupt();
            dbLoadThread = null;
        }

        dbLoadThread = new Thread(() -> loadOlderMessages());
        dbLoadThread.start();
    }

    /**
     * Loads the page older than the oldest real message: from the database if rows are there,
     * otherwise from the server. When history is already complete it only adds welcome/join edge
     * messages for members without full history.
     */
    private void loadOlderMessages()
    {
        long messageCount = DatabaseHub.channelMessageRepository.countByChannel(channelId);
        long listCount = 0;
        MessagesListAdapter adapter = ChatContactManager.getInstance().messagesAdapter;
        if (adapter != null)
        {
            // With an adapter, its item count is used, which may include entries that are not in
            // messages.
            listCount = adapter.getItemCount();
        }
        else
        {
            listCount = (messages == null) ? 0 : messages.size();
        }

        // Example: totalCount 50, 52 items listed and 50 stored rows means history is complete;
        // with totalCount 0 it is never treated as complete.
        boolean historyAlreadyLoaded = totalCount > 0 && listCount >= totalCount && listCount >= messageCount;

        if (historyAlreadyLoaded)
        {
            boolean canSeeHistory = canSeeHistory();

            if (!canSeeHistory)
            {
                List<Message> edgeMessages = new ArrayList<>();
                TreeMap<Long, List<Message>> timeMap = new TreeMap<Long, List<Message>>();
                // An empty time map with welcomeMessageAdded true makes addAndSortMessages emit
                // only the welcome and join messages.
                addAndSortMessages(timeMap, edgeMessages, true, true);

                if (loadMoreListener != null)
                {
                    Logger2.debug(TAG, "loadMore:!isWelcomeMessageAdded");
                    loadMoreListener.onLoadMore(edgeMessages, false, false);
                }
            }
            dbLoading = false;
            return;
        }

        Message msg = getOldestUserMessage();
        if (msg != null && msg.getCreatedAt() != null)
        {
            String messageId = msg.getId();
            ChannelMessage channelMessage = DatabaseHub.channelMessageRepository.findByMessageId(messageId);
            String isoDate = null;

            // The stored ISO time is preferred so the query compares values in the database's own
            // format; formatting the in-memory Date is the fallback.
            if (channelMessage != null && !StringUtils.isNullOrEmpty(channelMessage.getCreatedAt()))
            {
                isoDate = channelMessage.getCreatedAt();
            }
            else
            {
                isoDate = DateUtils2.formatIso8601(msg.getCreatedAt());
            }

            String messageText = msg.getText();
            Logger2.debug(TAG, "oldest message=" + messageText);

            // This local list shadows the dbMessages field; the anchor's own id goes in as a
            // one-item list.
            List<ChannelMessage> dbMessages = DatabaseHub.channelMessageRepository.getMessagesBefore(channelId, isoDate, MAX_FEED_COUNT, Collections.singletonList(messageId));

            if (dbMessages != null && dbMessages.size() > 0)
            {
                // checkForOlder true makes the returned batch descending, with new entries
                // appended to the end of messages.
                List<Message> msgs = convertChannelMessages(dbMessages, true);

                if (msgs.size() > 0)
                {
                    Logger2.debug(TAG, "loadMore:db Messages");

                    if (loadMoreListener != null)
                    {
                        loadMoreListener.onLoadMore(msgs, false, false);
                    }

                    dbLoading = false;
                    return;
                }
                else if (dbMessages.size() < MAX_FEED_COUNT)
                {
                    ChannelMessage tmpMsg = dbMessages.get(0);
                    boolean willFetch = ChatActionController.getInstance().isNetworkAvailable();

                    if (willFetch)
                    {
                        loadMessagesBefore(tmpMsg.getMessageId());
                    }
                }
            }
            else
            {
                // Nothing stored before the anchor, so the server is asked for the messages before
                // it.
                loadMessagesBefore(messageId);
            }
        }
        dbLoading = false;
    }

    /**
     * Converts stored rows into display messages and merges them. It skips ids repeated in the
     * batch and drafts, reports status 1 for other users' messages not already at "1", decides
     * whether the welcome and join messages belong in this batch, folds in unsent messages, then
     * hands everything to addAndSortMessages.
     */
    private synchronized List<Message> convertChannelMessages(List<ChannelMessage> channelMessages, boolean checkForOlder)
    {
        if (messages == null)
        {
            messages = new ArrayList<>();
        }

        // Keys are times in reverse order, so addAndSortMessages walks them newest first when
        // checkForOlder is true and oldest first otherwise.
        TreeMap<Long, List<Message>> timeMap = new TreeMap<Long, List<Message>>(Collections.reverseOrder());
        // Used as a set of ids already taken into this batch.
        JSONObject loadedIdMap = new JSONObject();

        List<Message> returnMessages = new ArrayList<>();
        boolean canSeeHistory = canSeeHistory();

        boolean welcomeMessageAdded = false;
        Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);

        if (channelMessages != null && channelMessages.size() > 0)
        {
            int size = channelMessages.size();

            for (int i = 0; i < size; i++)
            {
                ChannelMessage channelMessage = channelMessages.get(i);
                int localCount = i + 1;
                // The join-point test treats the next row as the older neighbour of the current
                // one.
                ChannelMessage nextMessage = (localCount < size) ? channelMessages.get(localCount) : null;

                if (channelMessage != null)
                {
                    String messageStatus = channelMessage.getStatus();
                    String messageId = channelMessage.getMessageId();
                    boolean containsRecentMessageId = (messageId != null && messageId.equals(ChannelManager.currentMid));

                    if(containsRecentMessageId)
                    {
                        Logger2.debug("CHANNELS_TAG", TAG + ":recent messageId is received!");
                    }

                    String senderId = channelMessage.getSender();

                    if(!loadedIdMap.has(messageId) && !ChatManager.getInstance().hasDraft(channelId, messageId))
                    {
                        Message msg = toMessage(channelMessage);
                        if (msg != null && msg.getCreatedAt() != null)
                        {
                            Logger2.error("rcv_c_msg", msg.getText());

                            // For members without full history, find where the join point falls
                            if (!canSeeHistory && channel != null)
                            {
                                Date joinedAt = DateUtils2.parseIsoInstant(channel.getJoinedAt());
                                Date messageDate = msg.getCreatedAt();
                                ChannelMessage nextChannelMessage = nextMessage;
                                Date nextMessageDate = null;

                                if (nextChannelMessage != null)
                                {
                                    nextMessageDate = DateUtils2.parseIsoInstant(nextChannelMessage.getCreatedAt());
                                }

                                // Example with join time 5: a message at 3 qualifies (joined after
                                // it); a message at 8 followed by one at 4 qualifies (join falls
                                // between them); a message at 8 that is the batch's last row goes
                                // to the stricter check below.
                                if (!welcomeMessageAdded && joinedAt != null && (
                                        joinedAt.after(messageDate) ||
                                                (joinedAt.before(messageDate) && nextMessageDate == null) ||
                                                (nextMessageDate != null && joinedAt.before(messageDate) && joinedAt.after(nextMessageDate))))
                                {
                                    if (joinedAt.before(messageDate) && nextMessageDate == null)
                                    {
                                        int alreadyLoadedMessages = (messages != null) ? messages.size() : 0;
                                        long loadedMessages = channelMessages.size() + alreadyLoadedMessages;
                                        Logger2.error("AHA", "messagesCount=" + totalCount);
                                        Logger2.error("AHA", "loadedMessages=" + loadedMessages);

                                        if (totalCount > 0)
                                        {
                                            // The last-row case counts only when this batch
                                            // completes the history: for instance, 20 merged plus
                                            // 10 rows equals a totalCount of 30. With totalCount 0
                                            // it never counts.
                                            if ((alreadyLoadedMessages + size) == totalCount)
                                            {
                                                welcomeMessageAdded = true;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        welcomeMessageAdded = true;
                                    }
                                }
                            }

                            if (!ChatContactManager.getInstance().isCurrentUserId(senderId))
                            {
                                if (messageStatus == null || !messageStatus.equalsIgnoreCase("1"))
                                {
                                    ServiceManager.getInstance().authManager.reportStatus(channelId, messageId, 1);
                                }
                            }

                            // Recording the id here keeps a later row or an unsent message with
                            // the same id out of this batch.
                            JsonUtils.putString(loadedIdMap, msg.getId(), msg.getId());
                            addToTimeMap(timeMap, msg);
                        }
                        else
                        {
                            Logger2.error("rcv_c_msg", "skipped msg");
                        }
                    }
                    else if(containsRecentMessageId)
                    {
                        Logger2.debug("CHANNELS_TAG", TAG + ":recent messageId is skipped! map has msg=" + loadedIdMap.has(messageId));
                    }
                }
            }
        }

        // Unsent messages are added unless their id is already in the batch, they are already in
        // messages, or they are drafts.
        if (dbMessages != null && dbMessages.size() > 0)
        {
            for (com.ixnenex.model.Message dbMessage : dbMessages)
            {
                if (dbMessage != null)
                {
                    if (dbMessage.getMid() != null && !loadedIdMap.has(dbMessage.getMid()))
                    {
                        Message msg = findOrCreateMessage(dbMessage);
                        if (msg != null && msg.getCreatedAt() != null && !loadedIdMap.has(msg.getId()))
                        {
                            if (messages == null || !messages.contains(msg))
                            {
                                String messageId = msg.getId();
                                if (ChatManager.getInstance().hasDraft(channelId, messageId))
                                {
                                    continue;
                                }
                                JsonUtils.putString(loadedIdMap, msg.getId(), msg.getId());
                                addToTimeMap(timeMap, msg);
                            }
                        }
                    }
                }
            }
        }

        addAndSortMessages(timeMap, returnMessages, checkForOlder, welcomeMessageAdded);
        return returnMessages;
    }

    /**
     * Merges one server JSON page. Unsent messages go into the batch first, so a server entry with
     * the same id is skipped. Each server entry is checked against the join point, reported with
     * status 1 when from another user with a different status, turned into a display message
     * (reusing the cached one when possible), and, with shouldPersist, upserted as a
     * ChannelMessage row. An empty page for a member without history on a channel with totalCount
     * 0 still yields the edge messages.
     */
    private synchronized List<Message> processServerMessages(JSONArray array, boolean checkForOlder, boolean shouldPersist, boolean decrementImpressionCount, boolean adjustTotal)
    {
        if (messages == null)
        {
            messages = new ArrayList<Message>();
        }

        TreeMap<Long, List<Message>> timeMap = new TreeMap<Long, List<Message>>(Collections.reverseOrder());
        JSONObject loadedIdMap = new JSONObject();
        int size = 0;
        Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
        boolean canSeeHistory = canSeeHistory();
        boolean welcomeMessageAdded = false;

        if (dbMessages != null && dbMessages.size() > 0)
        {
            for (com.ixnenex.model.Message dbMessage : dbMessages)
            {
                Message msg = findOrCreateMessage(dbMessage);

                if (msg != null && msg.getCreatedAt() != null && !loadedIdMap.has(msg.getId()))
                {
                    if (messages == null || !messages.contains(msg))
                    {
                        JsonUtils.putString(loadedIdMap, msg.getId(), msg.getId());
                        addToTimeMap(timeMap, msg);
                    }
                }
            }
        }

        List<Message> returnMessages = new ArrayList<>();

        MessagesListAdapter adapter = ChatContactManager.getInstance().messagesAdapter;

        if (array != null && array.length() > 0)
        {
            size = array.length();
            for (int i = 0; i < size; i++)
            {
                JSONObject serverMessage = array.optJSONObject(i);
                if (serverMessage != null)
                {
                    String messageId = serverMessage.optString("messageId");

                    // Only the first page of a range (adjustTotal) lowers countAfterDate for
                    // messages the adapter already shows.
                    if (adapter != null && adapter.isMessageDisplayed(messageId))
                    {
                        if (adjustTotal)
                        {
                            countAfterDate -= 1;
                        }
                    }

                    String stanzaMessage = serverMessage.optString("message");
                    String senderId = serverMessage.optString("sender");
                    String createdAt = serverMessage.optString("created_at");
                    String messageType = serverMessage.optString("message_type");
                    String messageStatus = serverMessage.optString("status");
                    String seenCounter = serverMessage.optString("seen_counter");
                    int impressionCount = 0;
                    // seen_counter is read as an int only when present; otherwise the impression
                    // count is 0.
                    if (serverMessage.has("seen_counter") == true)
                    {
                        impressionCount = serverMessage.optInt("seen_counter");
                    }

                    if (!canSeeHistory && channel != null)
                    {
                        Date joinedAt = DateUtils2.parseIsoInstant(channel.getJoinedAt());
                        Date messageDate = DateUtils2.parseIsoInstant(createdAt);
                        JSONObject nextServerMessage = null;
                        Date nextMessageDate = null;

                        int nextCount = i + 1;
                        if (nextCount < size)
                        {
                            nextServerMessage = array.optJSONObject(nextCount);
                            if(nextServerMessage != null && nextServerMessage.has("created_at") == true )
                            {
                                nextMessageDate = DateUtils2.parseIsoInstant(nextServerMessage.optString("created_at"));
                            }
                        }

                        if (!welcomeMessageAdded && joinedAt != null && (
                                joinedAt.after(messageDate) ||
                                        (joinedAt.before(messageDate) && nextMessageDate == null) ||
                                        (nextMessageDate != null && joinedAt.before(messageDate) && joinedAt.after(nextMessageDate))))
                        {
                            // Same join-point rule as for stored rows, but the completeness check
                            // adds the whole page length to the merged count.
                            if (joinedAt.before(messageDate) && nextMessageDate == null)
                            {
                                int alreadyLoadedMessages = (messages != null) ? messages.size() : 0;
                                long loadedMessages = array.length() + alreadyLoadedMessages;
                                Logger2.error("AHA", "messagesCount=" + totalCount);
                                Logger2.error("AHA", "loadedMessages=" + loadedMessages);

                                if (totalCount > 0)
                                {
                                    if (loadedMessages == totalCount)
                                    {
                                        welcomeMessageAdded = true;
                                    }
                                }
                            }
                            else
                            {
                                welcomeMessageAdded = true;
                            }
                        }
                    }

                    if (!ChatContactManager.getInstance().isCurrentUserId(senderId))
                    {
                        // optString gives an empty string for a missing status, so such messages
                        // from other users are reported too.
                        if (!messageStatus.equalsIgnoreCase("1"))
                        {
                            ServiceManager.getInstance().authManager.reportStatus(channelId, messageId, 1);
                        }
                    }

                    if (!loadedIdMap.has(messageId))
                    {
                        Pair<Message, com.ixnenex.model.Message> info = parseMessagePair(serverMessage, true);

                        if (info != null)
                        {
                            Message msg = info.first;
                            com.ixnenex.model.Message databaseMessage = info.second;

                            if (msg != null && msg.getCreatedAt() != null)
                            {
                                JsonUtils.putString(loadedIdMap, msg.getId(), msg.getId());
                                Logger2.error("rcv_c_msg", msg.getText());
                                addToTimeMap(timeMap, msg);

                                if (shouldPersist)
                                {
                                    ChannelMessage channelMessage = new ChannelMessage();
                                    channelMessage.setChannelId(channelId);

                                    // The stanza is stored only when the server sent a non-empty
                                    // one.
                                    if (!stanzaMessage.isEmpty())
                                    {
                                        channelMessage.setStanzaMessage(stanzaMessage);
                                    }

                                    channelMessage.setMessageId(messageId);
                                    channelMessage.setSender(senderId);
                                    channelMessage.setCreatedAt(createdAt);
                                    channelMessage.setMessageType(messageType);
                                    channelMessage.setStatus(messageStatus);
                                    channelMessage.setSeenCounter(seenCounter);
                                    channelMessage.setIsFromFirebaseOrSocket(0);

                                    if (databaseMessage != null)
                                    {
                                        // The serialized message is attached only when the parsed
                                        // message's mid matches this entry's id. It carries the
                                        // preview text as search key, the server impression count,
                                        // and the impression date from an existing stored row, or
                                        // empty when none exists.
                                        if (databaseMessage.getMid() != null && databaseMessage.getMid().equals(messageId))
                                        {
                                            try
                                            {
                                                channelMessage.setSearchKey(ChannelMessageSender.getInstance().getPreviewText(databaseMessage));
                                                databaseMessage.setImpressionsCount(impressionCount);
                                                ChannelMessage item = DatabaseHub.channelMessageRepository.findByMessageId(messageId);
                                                if(item != null && item.getDatabaseMessage() != null)
                                                {
                                                    databaseMessage.setImpressionDate(item.getDatabaseMessage().getImpressionDate());
                                                }
                                                else
                                                {
                                                    databaseMessage.setImpressionDate("");
                                                }
                                                String dbMessageJson = DbUtils.createGson().toJson(databaseMessage);
                                                channelMessage.setDBMessage(dbMessageJson);
                                            }
                                            catch (Exception e)
                                            {
                                                // A failure here is only logged; the row is still
                                                // upserted, without the serialized message.
                                                DebugLog.logError(e);
                                            }
                                        }
                                    }

                                    channelMessage.setIsPushed(1);
                                    DatabaseHub.channelMessageRepository.upsert(channelMessage);
                                }
                            }
                        }
                    }
                    else
                    {
                        Logger2.error("rcv_c_msg", "skipped msgId=" + messageId);
                    }
                }
            }
        }
        else if (totalCount == 0 && !canSeeHistory)
        {
            welcomeMessageAdded = true;
        }

        addAndSortMessages(timeMap, returnMessages, checkForOlder, welcomeMessageAdded);
        return returnMessages;
    }

    /**
     * Passes its fourth argument into processServerMessages' decrementImpressionCount position and
     * fixes adjustTotal to false, so countAfterDate is not changed by these batches.
     */
    private synchronized List<Message> processServerMessagesSimple(JSONArray array, boolean checkForOlder, boolean shouldPersist, boolean adjustTotal)
    {
        return processServerMessages(array, checkForOlder, shouldPersist, adjustTotal, false);
    }

    /**
     * Groups a message under its creation time in milliseconds, keeping each group sorted with
     * MessageAscComparator, then indexes it by its group id. A null map or a null creation time
     * skips both steps.
     */
    private synchronized void addToTimeMap(TreeMap<Long, List<Message>> timeMap, Message msg)
    {
        if (timeMap == null)
        {
            return;
        }

        Date msgCreatedAt = msg.getCreatedAt();

        if (msgCreatedAt != null)
        {
            long msgTime = msgCreatedAt.getTime();
            List<Message> timeGroup = timeMap.get(msgTime);

            if (timeGroup == null)
            {
                timeGroup = new ArrayList<>();
            }

            timeGroup.add(msg);
            Collections.sort(timeGroup, new MessageAscComparator());
            timeMap.put(msgTime, timeGroup);

            com.ixnenex.model.Message dbMessage = msg.getOriginalDbMessage();
            if (dbMessage != null)
            {
                String sdf = MessageBodyHelper.getGroupId(dbMessage);
                indexByTime(msg, sdf);
            }
        }
    }

    /**
     * Merges a time-keyed batch into messages and fills returnMessages. Messages newer than the
     * current newest go to the front of messages; all others are appended. Drafts are left out of
     * both lists. The batch ends descending for older pages and ascending otherwise, and then
     * media groups are folded.
     */
    private synchronized void addAndSortMessages(TreeMap<Long, List<Message>> timeMap, List<Message> returnMessages, boolean checkForOlder, boolean welcomeMessageAdded)
    {
        if (messages == null)
        {
            messages = new ArrayList<>();
        }

        if (welcomeMessageAdded)
        {
            // Edge messages join the same time map, so they are placed by their own creation
            // times.
            loadEdgeMessages(timeMap);
        }

        if (timeMap != null && returnMessages != null)
        {
            // Maps from the converters use reverse key order, so keySet runs newest to oldest
            // there; the natural-order maps built for edge-only batches run oldest to newest.
            Set<Long> keys = checkForOlder ? timeMap.keySet() : timeMap.descendingKeySet();
            for (Long key : keys)
            {
                // This local list shadows the field, which is why the field is reached through
                // this.messages below.
                List<Message> messages = timeMap.get(key);
                if (messages != null && messages.size() > 0)
                {
                    int size = messages.size();
                    for (int i = 0; i < size; i++)
                    {
                        Message message = messages.get(i);
                        if (message != null)
                        {
                            // Both lookups run for every message, and getOldestUserMessage
                            // re-sorts the whole list each time.
                            Message oldestMessage = getOldestUserMessage();
                            Message newestMessage = getNewestMessage();
                            String identifier = message.getId();
                            String welcomeMsgIdentifier = ChannelMessageMapper.getInstance().welcomeMessageKey(channelId);
                            if(identifier.equalsIgnoreCase(welcomeMsgIdentifier)){
                                Logger2.error("AHA", "check here");
                            }
                            if(!ChatManager.getInstance().hasDraft(channelId, identifier)){
                                if (!this.messages.contains(message))
                                {
                                    ChannelMessageSender.getInstance().cacheStoredMessage(channelId, message);
                                    Date messageAt = message.getCreatedAt();

                                    if (newestMessage != null && newestMessage.getCreatedAt() != null && messageAt.after(newestMessage.getCreatedAt()))
                                    {
                                        this.messages.add(0, message);
                                    }
                                    else if (oldestMessage != null && oldestMessage.getCreatedAt() != null && messageAt.before(oldestMessage.getCreatedAt()))
                                    {
                                        this.messages.add(message);
                                    }
                                    else
                                    {
                                        this.messages.add(message);
                                    }
                                }

                                // Prepending or appending here only affects ties; the whole batch
                                // is sorted right after the loop.
                                if (!checkForOlder)
                                {
                                    if (!returnMessages.contains(message))
                                    {
                                        returnMessages.add(0, message);
                                        Logger2.error("messageRendering", "message=" + message.getText());
                                    }
                                }
                                else
                                {
                                    if (!returnMessages.contains(message))
                                    {
                                        returnMessages.add(message);
                                        Logger2.error("messageRendering", "message=" + message.getText());
                                    }
                                }
                            }else{
                                Logger2.error("messageRendering", "deleted message id=" + identifier);
                                Logger2.error("messageRendering", "deleted message=" + message.getText());
                            }
                        }
                    }
                }
            }

            if (checkForOlder)
            {
                Collections.sort(returnMessages, new MessageDescComparator());
            }
            else
            {
                Collections.sort(returnMessages, new MessageAscComparator());
            }

            // Runs over the whole group index, so grouped members may be removed from messages
            // even if they came from earlier batches.
            groupMediaMessages(returnMessages);
            Logger2.error("messageRendering", "after groupMediaMessages");
        }
    }

    /**
     * Asks ChannelMessageSender for the channel's welcome and join messages and adds each non-null
     * one to the time map; returns that pair, which may be null, or null when no channel id is
     * set.
     */
    public synchronized Pair<Message, Message> loadEdgeMessages(TreeMap<Long, List<Message>> timeMap)
    {
        if (channelId == null || channelId.isEmpty())
        {
            return null;
        }

        Pair<Message, Message> edgeMessages = ChannelMessageSender.getInstance().createWelcomeMessages(channelId);

        if (edgeMessages != null)
        {
            Message welcomeMessage = edgeMessages.first;
            Message joinMessage = edgeMessages.second;

            if (welcomeMessage != null)
            {
                addToTimeMap(timeMap, welcomeMessage);
            }

            if (joinMessage != null)
            {
                addToTimeMap(timeMap, joinMessage);
            }
        }

        return edgeMessages;
    }

    /**
     * Asks the server for 30 messages before the given id. Nothing is sent when offline, for the
     * synthetic welcome or join ids, or when messages already reach both totalCount and the stored
     * row count.
     */
    protected void loadMessagesBefore(String id)
    {
        if (!ChatActionController.getInstance().isNetworkAvailable())
            return;

        if (id != null && !id.isEmpty())
        {
            if (channelId != null && !channelId.isEmpty())
            {
                if (id.equalsIgnoreCase(ChannelMessageMapper.getInstance().welcomeMessageKey(channelId)) ||
                        id.equalsIgnoreCase(ChannelMessageMapper.getInstance().joinMessageKey(channelId)))
                {
                    return;
                }

                long messageCount = DatabaseHub.channelMessageRepository.countByChannel(channelId);
                if (totalCount > 0 && messages != null && messages.size() >= totalCount && messages.size() >= messageCount)
                {
                    return;
                }
                final String messageId = id;
                request = ServiceManager.getInstance().syncManager.getChannelMessagesById(channelId, messageId, 30, 0, new JsonObjectListener()
                {
                    @Override
                    public void onJsonObject(JSONObject response)
                    {
                        // Status 3 removes the anchor from the chat cache and dispatches a
                        // message-deleted notification with the channel and message ids; the
                        // listener is not called.
                        if (response != null && response.has("status") && response.optInt("status") == 3)
                        {
                            removeMessage(messageId);
                            JSONObject data = new JSONObject();
                            JsonUtils.putString(data, "channelId", channelId);
                            JsonUtils.putString(data, "messageId", messageId);
                            NotificationHub.dispatch("NOTIFY_MESSAGE_DELETED_BY_ID", data);
                        }
                        else if (response != null && response.has("status") && response.optInt("status") == 0)
                        {
                            JSONObject data = response.optJSONObject("data");

                            if (data != null)
                            {
                                if (data.has("total"))
                                {
                                    totalCount = data.optInt("total");
                                }

                                JSONArray messageList = data.optJSONArray("prev");
                                List<Message> messages = null;

                                if (messageList != null && messageList.length() != 0)
                                {
                                    // The "prev" page is merged as older messages and persisted;
                                    // countAfterDate is left unchanged.
                                    messages = processServerMessagesSimple(messageList, true, true, false);
                                }
                                else
                                {
                                    // An empty page yields only the edge messages for members
                                    // without full history; for everyone else the listener
                                    // receives null.
                                    boolean canSeeHistory = canSeeHistory();
                                    if (!canSeeHistory)
                                    {
                                        messages = new ArrayList<>();
                                        TreeMap<Long, List<Message>> timeMap = new TreeMap<Long, List<Message>>();
                                        addAndSortMessages(timeMap, messages, true, true);
                                    }
                                }

                                if (loadMoreListener != null)
                                {
                                    Logger2.debug(TAG, "loadMessagesBefore");
                                    loadMoreListener.onLoadMore(messages, false, false);
                                }
                            }
                        }

                        request = null;
                    }
                });
            }
        }
    }

    /**
     * Files a message under its group id, which must parse as a long. If the stored message is
     * marked deleted, or its group was already dropped, the whole group is removed from the index
     * and remembered in seenMessageIds. Otherwise the message is added once to its group and
     * timeById records the group key.
     */
    protected void indexByTime(Message msg, String groupId)
    {
        if (groupId == null || msg == null)
        {
            return;
        }

        com.ixnenex.model.Message dbMessage = msg.getOriginalDbMessage();

        if (!JsonUtils.isLong(groupId))
        {
            return;
        }

        if (seenMessageIds == null) {
            seenMessageIds = new JSONObject();
        }

        long time = Long.parseLong(groupId);

        boolean markedDelete = dbMessage.isMarkDeleted() || seenMessageIds.has(groupId);

        dbMessage.getChatUser();
        if (messagesByTime != null && markedDelete)
        {
            messagesByTime.remove(time);
            JsonUtils.putString(seenMessageIds, groupId, groupId);
            return;
        }

        if (messagesByTime == null)
        {
            messagesByTime = new TreeMap<Long, List<Message>>();
        }

        if (timeById == null)
        {
            timeById = new HashMap<String, Long>();
        }

        List<Message> timeGroup = null;
        if (messagesByTime.containsKey(time))
        {
            timeGroup = messagesByTime.get(time);
        }

        if (timeGroup == null)
        {
            timeGroup = new ArrayList<>();
        }

        // Messages equal to one already in the group are not added twice, but timeById is still
        // updated.
        if (!timeGroup.contains(msg))
        {
            timeGroup.add(msg);
        }

        messagesByTime.put(time, timeGroup);
        timeById.put(msg.getId(), time);
    }

    /**
     * With a numeric group id only that group is searched; an empty, null or non-numeric group id
     * makes it scan every group. Returns null when no message with msgId is found.
     */
    public Message findMessage(String groupId, String msgId)
    {
        if (groupId == null || groupId.isEmpty() || !JsonUtils.isLong(groupId))
        {
            if (messagesByTime != null && messagesByTime.size() > 0)
            {
                for (Long time : messagesByTime.keySet())
                {
                    List<Message> timeGroup = messagesByTime.get(time);
                    if (timeGroup != null && timeGroup.size() > 0)
                    {
                        for (Message msg : timeGroup)
                        {
                            String id = msg.getId();
                            if (id != null && id.equals(msgId))
                            {
                                return msg;
                            }
                        }
                    }
                }
            }
            return null;
        }

        long time = Long.parseLong(groupId);
        if (messagesByTime != null && messagesByTime.containsKey(time))
        {
            List<Message> timeGroup = messagesByTime.get(time);
            if (timeGroup != null && timeGroup.size() > 0)
            {
                for (Message msg : timeGroup)
                {
                    String id = msg.getId();
                    if (id != null && id.equals(msgId))
                    {
                        return msg;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the message only from the channel's chat cache; messages and the group index are not
     * touched.
     */
    public void removeMessage(String messageId)
    {
        ChannelCachedModel model = ChannelMessageSender.getInstance().getChatCache(channelId);
        if (model != null)
        {
            model.removeMessage(messageId);
        }
    }

    /**
     * Returns the index's own list for the group, so changes to it change the index; null for a
     * non-numeric id or an unknown group.
     */
    public List<Message> getMessagesAt(String groupId)
    {
        if (messagesByTime != null && JsonUtils.isLong(groupId))
        {
            long time = Long.parseLong(groupId);
            return messagesByTime.get(time);
        }
        return null;
    }

    /**
     * Sorts the group in place with MessageDescComparator and returns its first entry, which
     * changes the order later seen by groupMediaMessages.
     */
    public Message getFirstMessageAt(String groupId)
    {
        if (JsonUtils.isLong(groupId) && (messagesByTime != null && messagesByTime.size() > 0))
        {
            long time = Long.parseLong(groupId);
            List<Message> timeGroup = messagesByTime.get(time);
            if (timeGroup != null && timeGroup.size() > 0)
            {
                Collections.sort(timeGroup, new MessageDescComparator());
                return timeGroup.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the single row getMessagesBefore gives for the last-read date with a limit of 1, or
     * null without a date or a row.
     */
    public ChannelMessage getLastReadMessage()
    {
        String isoLastReadDate = ServiceManager.getInstance().syncManager.getLastReadDate(channelId);
        if (isoLastReadDate != null && !isoLastReadDate.isEmpty())
        {
            List<ChannelMessage> msgList = DatabaseHub.channelMessageRepository.getMessagesBefore(channelId, isoLastReadDate, 1, null);
            if (msgList != null && msgList.size() > 0)
            {
                return msgList.get(0);
            }
        }
        return null;
    }

    /**
     * Needs messages to be set, which happens in load() and in every merge.
     */
    public int getMessageCount()
    {
        return messages.size();
    }

    public Message getNewestMessage()
    {
        return findFirstNonWelcome(false, false);
    }

    /**
     * Returns the first entry, in list order, whose type is not CHAN_WELCOME_MSG; if all have that
     * type, the last entry comes back. With ascending true the list is first sorted with
     * MessageDescComparator. With shouldGroupMedia the result is replaced by the first message of
     * its media group when the index has one.
     */
    public Message findFirstNonWelcome(boolean ascending, boolean shouldGroupMedia)
    {
        if (messages != null && messages.size() != 0)
        {
            if (ascending)
            {
                try
                {
                    Collections.sort(messages, new MessageDescComparator());
                }
                catch (Exception e)
                {
                    DebugLog.logError(e);
                }
            }
            int size = messages.size();
            Message msg = null;
            for (int i = 0; i < size; i++)
            {
                msg = messages.get(i);
                if (msg != null && msg.getType() != ChatModel.MessageType.CHAN_WELCOME_MSG)
                {
                    break;
                }
            }

            if (shouldGroupMedia && msg != null)
            {
                com.ixnenex.model.Message dbMessage = msg.getOriginalDbMessage();
                if (dbMessage != null)
                {
                    String groupId = MessageBodyHelper.getGroupId(dbMessage);
                    if (!StringUtils.isNullOrEmpty(groupId))
                    {
                        Message cachedMessage = getFirstMessageAt(groupId);
                        if (cachedMessage != null)
                        {
                            return cachedMessage;
                        }
                    }
                }
            }

            return msg;
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds the display message and the parsed stored message for one server entry, reusing the
     * chat cache's UI message when it has one with a creation time.
     */
    public Pair<Message, com.ixnenex.model.Message> parseMessagePair(JSONObject serverMessage, boolean resetGroupIds)
    {
        ChannelCachedModel model = ChannelMessageSender.getInstance().getChatCache(channelId);
        Message msg = null;
        if (model != null && serverMessage != null && !serverMessage.optString("messageId").isEmpty())
        {
            msg = model.getUIMessage(serverMessage.optString("messageId"));
        }

        // A cached message is reused with the server's creation time
        if (msg != null && msg.getCreatedAt() != null)
        {
            if (resetGroupIds)
            {
                msg.setMessageRelativeGroupIDs(null);
            }
            com.ixnenex.model.Message dbMessage = ChannelMessageMapper.getInstance().parseMessage(channelId, serverMessage);
            String createdAt = serverMessage.optString("created_at");
            if (!StringUtils.isNullOrEmpty(createdAt))
            {
                Date date = DateUtils2.parseIsoInstant(createdAt);
                msg.setCreatedAt(date);
                if (dbMessage != null)
                {
                    // msgTime is stored as milliseconds times 1000: a creation time of 2,500 ms
                    // becomes "2500000", which fetchOfflineMessages divides back by 1000.
                    dbMessage.setMsgTime(String.valueOf(date.getTime() * 1000L));
                }
            }
            msg.setOriginalDbMessage(dbMessage);
            return new Pair<>(msg, dbMessage);
        }

        // Without a usable cached message, ChannelMessageMapper builds a fresh pair.
        return ChannelMessageMapper.getInstance().parseMessagePair(channelId, serverMessage);
    }

    /**
     * Builds the unread marker 100 ms after the last-read time, for example at 1,100 ms for a last
     * read at 1,000 ms, so it sorts just after the last read message; null without a channel id or
     * a parseable last-read date.
     */
    public synchronized Message getMessageNearLastRead()
    {
        if (channelId == null || channelId.isEmpty())
        {
            return null;
        }

        String lastReadMessageDate = ServiceManager.getInstance().syncManager.getLastReadDate(channelId);
        if (lastReadMessageDate != null && !lastReadMessageDate.isEmpty())
        {
            Date dateNearLastRead = DateUtils2.parseIsoInstant(lastReadMessageDate);
            if (dateNearLastRead != null)
            {
                dateNearLastRead = DateUtils2.addMillis(dateNearLastRead, 100);
                return ChannelMessageSender.getInstance().createUnreadMarker(channelId, dateNearLastRead);
            }
        }

        return null;
    }

    /**
     * Folds each indexed group of four or more messages into its first entry. For a group of five,
     * the first message gets a multimedia map and a relative-group-id array covering all five,
     * plus the highest impression count among them. The other four are removed from messages and
     * from returnMessages. Smaller groups stay as separate messages.
     */
    public synchronized void groupMediaMessages(List<Message> returnMessages)
    {
        if (messagesByTime != null && messagesByTime.size() > 0)
        {
            for (Long groupId : messagesByTime.keySet())
            {
                List<Message> messages = messagesByTime.get(groupId);

                if (messages != null && messages.size() >= 4)
                {
                    // The first entry is whichever sits at index 0 of the group list, which
                    // follows insertion order unless getFirstMessageAt has sorted the group.
                    Message firstMessage = messages.get(0);
                    String firstMsgId = firstMessage.getId();
                    JSONArray mediaIds = new JSONArray();
                    JSONObject mediaMap = new JSONObject();
                    int maxMediaCount = firstMessage.getOriginalDbMessage().getImpressionsCount();

                    for (int i = 0; i < messages.size(); i++)
                    {
                        Message iMessage = messages.get(i);
                        String iMessageId = iMessage.getId();
                        // Entries with a null id are skipped entirely and do not appear in the map
                        // or the id array.
                        if (firstMsgId == null || iMessageId == null)
                        {
                            continue;
                        }

                        com.ixnenex.model.Message dbMessage = iMessage.getOriginalDbMessage();

                        if (dbMessage != null)
                        {
                            if (dbMessage.getImpressionsCount() > maxMediaCount)
                            {
                                maxMediaCount = dbMessage.getImpressionsCount();
                            }
                        }

                        if (!firstMsgId.equalsIgnoreCase(iMessageId))
                        {
                            if (this.messages != null)
                            {
                                this.messages.remove(iMessage);
                            }

                            if (returnMessages != null)
                            {
                                returnMessages.remove(iMessage);
                            }
                        }

                        // The multimedia map persists on the first message across calls, while the
                        // id array is rebuilt on each call.
                        JSONObject jmap = firstMessage.getMultiMediaMap();
                        if (jmap == null)
                        {
                            jmap = new JSONObject();
                        }
                        JsonUtils.putObject(jmap, iMessageId, dbMessage);
                        firstMessage.setMultiMediaMap(jmap);

                        if (!mediaMap.has(iMessageId))
                        {
                            JsonUtils.putObject(mediaMap, iMessageId, dbMessage);
                            mediaIds.put(iMessageId);
                        }
                    }

                    firstMessage.getOriginalDbMessage().setImpressionsCount(maxMediaCount);
                    firstMessage.setMessageRelativeGroupIDs(mediaIds.toString());
                }
            }
        }
    }

    public void incrementTotal()
    {
        totalCount += 1;
    }

    /**
     * Requests the server's newest pageSize messages from offset 0 and merges them as a newer,
     * persisted batch. It calls the listener's start and finish hooks around the request, prefers
     * "originalTotal" over "total", and sets loadedCount only when it is still 0. Without network
     * it returns before notifying anyone.
     */
    private void fetchLatestMessages()
    {
        if (!ChatActionController.getInstance().isNetworkAvailable())
        {
            Logger2.debug("CHANNELS_TAG", TAG + ":fetchLatestNMessages:not connected to internet!");
            return;
        }

        if (listener != null)
        {
            listener.serviceWillStartLoading();
        }

        Logger2.debug(TAG, "fetchLatestNMessages");
        request = ServiceManager.getInstance().syncManager.getChannelMessages(channelId, 0, pageSize, new JsonObjectListener()
        {
            @Override
            public void onJsonObject(JSONObject response)
            {
                if (response != null && response.optInt("status") == 0)
                {
                    Logger2.debug("CHANNELS_TAG", TAG + ":fetchLatestNMessages:data");
                    hasFetched = true;
                    totalCount = response.optInt("total");
                    if (response.has("originalTotal"))
                    {
                        totalCount = response.optInt("originalTotal");
                    }

                    if (loadedCount == 0)
                    {
                        loadedCount += response.optInt("count");
                    }

                    JSONArray array = JsonUtils.parseJsonArray(response.optString("data"));
                    processServerMessagesSimple(array, false, true, false);

                    if (listener != null)
                    {
                        listener.serviceDidFinishLoading();
                    }

                    if (loadedCount < totalCount)
                    {
                        int loadedMessages = (messages != null) ? messages.size() : 0;
                    }
                }
                else if (response != null)
                {
                    Logger2.debug("CHANNELS_TAG", TAG + ":fetchLatestNMessages:data status:" + response.optString("status"));
                }
                else
                {
                    Logger2.debug("CHANNELS_TAG", TAG + ":fetchLatestNMessages:data is null!");
                }

                request = null;
            }
        });
    }

    public int getCountAfterDate()
    {
        return countAfterDate;
    }

    public boolean isFetchingOffline()
    {
        return fetchingOffline;
    }

    /**
     * Cancels the base loader, then resets discardFetching to false and clears the group index;
     * messages, timeById and seenMessageIds are kept.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        discardFetching = false;

        if (messagesByTime != null)
        {
            messagesByTime.clear();
        }
    }

    /**
     * emitOnly is true for batches from the date-range fetch and false for older pages.
     * isOfflineMessage carries shouldLoad from load or refresh and is false for older pages. The
     * list may be null when a page before an id comes back empty.
     */
    public interface LoadMoreListener
    {
        void onLoadMore(List<Message> msgs, boolean emitOnly, boolean isOfflineMessage);
    }
}
