/*
 * Keeps the app's in-memory chat state as a lazily created singleton: active chats, archived,
 * broadcast, channel and bot chats, pinned ids, drafts, open counts, pending chat ids and an
 * unread badge counter. Chat lists come from ChatLoader and from bus events routed through
 * onBusEvent. They are merged with channel and bot rows from DatabaseHub, sorted by ChatSorter,
 * reordered by pins in rebuildChatList and posted to ChatActionController. Sends, deletes and
 * downloads go through ChatController or ChatActionHandler, and their results are handed back to
 * callers on the main thread. Chats are keyed in chatsById and archivedChatsById by the toChatKey
 * form, so any lookup in those maps must use the same normalization. Many methods are synchronized
 * on the instance, and network calls for channels, bots, mutes and deleted messages keep their
 * in-flight handle so a repeat call can be skipped.
 */
package com.ixnenex.octochat.backend.managers;

import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import app.util.ChannelMessageMapper;
import app.util.CommonUtils;
import app.util.ForegroundTicker;
import app.util.Logger2;
import app.util.PrefsStore;

import app.account.ChatLoader;
import app.call2.ContactApi;
import app.call2.FileDownloader;
import app.call2.MediaTransfer;
import app.call2.RegistrationManager;
import app.call2.UserProfileManager;
import app.callback.CompletionCallback;
import app.callback.SyncCallback;
import app.callback.SampleContactListCallback;
import app.chat.action.ChatActionHandler;
import app.chat.send.ChatController;
import app.channel.ChannelMessageSender;
import app.config.ThemeHelper;
import app.contacts2.ContactSync;
import app.contacts3.BotRepository;
import app.contacts3.ChannelRepository;
import app.contacts3.DatabaseHub;
import app.event.ChatMessage2;
import app.event.ChatItem;
import app.event.ChatList;
import app.event.CoreResult;
import app.event.DownloadResult;
import app.event.ErrorResponse;
import app.event.MessageSummary;
import app.event.TransferError;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.error.DebugLog;
import app.listener.JsonObjectListener;
import app.listener.OutcomeListener;
import app.listener.PermissionCallback;
import app.listener.VcardListListener;
import app.listener.VerificationListener;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;
import app.service.message.ServiceMessages;
import app.service.message.ResultCodes;
import app.sort.ChatSorter;
import analytics.EventTracker;
import app.events2.NotificationHub;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Channel;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.BroadCastChatView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.AsyncRunner;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central chat manager responsible for maintaining chat state.
 * <p>
 * This class holds all active chats, broadcast chats, and group chats.
 * It also handles background message refreshing and UI updates for chat lists.
 * <p>
 * Core responsibilities:
 * <ul>
 *     <li>Maintain normal, broadcast, group chat collections</li>
 *     <li>Send and delete messages</li>
 *     <li>Ensure chat list stays synchronized with backend</li>
 *     <li>Update badges and notifications</li>
 *     <li>Keep draft messages</li>
 * </ul>
 */
public class ChatManager implements ForegroundTicker.Tickable {


    private static final String TAG = "t";
    /**
     * Receives the chat resolved by getOrCreateChat; it is passed null when the contact or its id
     * is null, so implementations must handle a null chat.
     */
    public interface ChatCallback { void onChat(AChat chat); }

    // Core chat stores
    private HashMap<String, AChat> chatsById;
    /**
     * Channel chats keyed by the raw channel id, not by toChatKey. mergeChannel fills it, and
     * addChannelChats resets it when it is handed an empty list.
     */
    private HashMap<String, ChannelChat> channelChatsById;
    /**
     * Group chats keyed by their title; onMessageReceived, cacheGroupChat and renameGroupKey keep
     * it current.
     */
    private HashMap<String, AChat> chatsByTitle;
    /**
     * Broadcast chats keyed by the raw chat id, mirroring broadcastChats so addBroadcastChat can
     * skip duplicates.
     */
    private HashMap<String, AChat> broadcastChatsById;
    /**
     * Contacts keyed by JidUtils.stripDomain of their id. getContactByJid also tries the key with
     * the XMPP domain appended.
     */
    private HashMap<String, Contact>contactsByJid;

    // Public UI consumable lists
    private List<AChat> recentChats;
    private List<AChat> broadcastChats;
    /**
     * Contact list that setContacts deduplicates by stripped jid; updateBlockedContact adds or
     * removes single entries.
     */
    private List<Contact> blockedContacts;
    /**
     * Reset to an empty list by onChatsLoaded; onMessagesLoaded compares loadedMessageCount
     * against its size to decide when to post the list.
     */
    private List<AChat> chatsToLoad;
    /**
     * Archived chats in arrival order, kept alongside archivedChatsById, which is keyed by
     * toChatKey.
     */
    private List<AChat> archivedChats;
    private HashMap<String, AChat> archivedChatsById;

    // Pinning + frequency tracking
    private JSONArray pinnedChatIds;
    /**
     * Maps the part of a pinned id before '@' to its stored value. loadPinnedChats stores the full
     * id string here, while pinChat stores the split array.
     */
    private JSONObject pinnedChatsById;
    /**
     * Channel pins keyed by the full channel id, each holding the chat object; canPinMore counts
     * them together with pinnedChatIds.
     */
    private JSONObject pinnedChats;
    /**
     * Draft text per chat id; saveDraftMessage ignores empty text and clearAllData resets the
     * object.
     */
    private JSONObject draftMessages;
    /**
     * Cap used by pinChat when it trims the pinned list and by canPinMore when it adds up both pin
     * stores.
     */
    private static final int MAX_PINNED_CHATS = 3;
    /**
     * For each channel id, a JSONObject whose keys are deleted message ids, filled by
     * addDeletedChannelMessage and read by hasDraft.
     */
    private HashMap<String, JSONObject> channelDeletedMessages;
    /**
     * Use counts per chat id, raised by each send and kept to the three highest counts by
     * trimFrequentChats before they are saved to preferences.
     */
    private JSONObject frequentChatCounts;

    // Misc state
    private Thread syncThread;
    /**
     * Handle of the latest channel or bot list request; each response clears it before processing.
     */
    private RequestHandle pendingListRequest;
    /**
     * Shared by both mute toggles, so a bot mute in flight also blocks a channel mute and the
     * other way round until the response clears it.
     */
    private RequestHandle muteRequest;
    /**
     * In-flight deleted-message fetch; while it is set, fetchDeletedChannelMessages returns
     * without sending another request.
     */
    private RequestHandle deletedMessagesRequest;

    /**
     * Profile lookup started by onChatsLoaded. A newer load cancels it before starting its own,
     * and both outcomes clear it.
     */
    private Call pendingProfileCall;
    private ChatActionHandler chatManagerApi;
    private ChatController messageService;

    // Callbacks
    private OutcomeListener createChatCallback;
    /**
     * Listener of the most recent send. The completion path in sendMessage and the bus
     * "sendMessage" event each notify it once and then null it, so a second send before the first
     * finishes replaces it.
     */
    OutcomeListener sendCallback;
    /**
     * Set by deleteMessage and consumed once by the "deleteMessage" bus event, which then clears
     * it.
     */
    private OutcomeListener deleteMessageCallback;
    private ChatCallback createChatListener;

    // Pending UI refresh tracking
    private final List<String> pendingChatIds = new ArrayList<>();
    /**
     * Messages still waiting to be sent, keyed by message id; created on first addPendingMessage.
     */
    private HashMap<String, Object> pendingMessages;
    /**
     * Unread badge total: incrementBadge raises it by one and consumeBadge lowers it without going
     * below zero.
     */
    private int badgeCount;
    /**
     * One download listener per message id. downloadMedia and putMediaCallback replace an existing
     * entry, and a failure removes it.
     */
    private HashMap<String, VerificationListener> mediaCallbacks;

    // Request throttling
    private int requestTimeoutMs = 15000;
    /**
     * Epoch milliseconds before which clearChatHistory ignores a request that repeats the last
     * archive value.
     */
    private long throttleUntil = 0;

    // Temporary state for lazy loading
    private int loadedMessageCount;
    /**
     * Archive flag of the last clearChatHistory request that was actually sent; it is compared
     * during the throttle window.
     */
    private boolean lastRequestedState = false;
    private int pendingVcardLookups;
    private boolean refreshing = false;
    /**
     * Blocks re-entry into loadGroupParticipants; it is cleared once the vCard requests have been
     * issued, not when they finish.
     */
    private boolean groupLookupRunning;

    // API for contact lookups
    private ContactApi mediaApi;

    /**
     * Constructor initializes internal collections and API handlers.
     */
    private ChatManager() {
        // channelChatsById, the archived collections, the pin stores, contactsByJid and
        // pendingMessages stay null here; the methods that first use them create them.
        recentChats = new ArrayList<>();
        broadcastChats = new ArrayList<>();
        blockedContacts = new ArrayList<>();
        mediaCallbacks = new HashMap<>();
        mediaApi = new ContactApi();
        chatManagerApi = new ChatActionHandler();
        messageService = new ChatController();
        chatsById = new HashMap<>();
        chatsByTitle = new HashMap<>();
        broadcastChatsById = new HashMap<>();
    }
    /**
     * Merges visible channels and visible bots from DatabaseHub into the given list and returns
     * that list. Channels go through mergeChannel. A bot whose id is not yet listed becomes a
     * BotChat, and an archived one goes to the archive collections instead of the list. A
     * non-empty input list is modified in place.
     */
    private List<AChat> addChannelChats(List<AChat> chats)
    {
        // With no input the list starts fresh and channelChatsById is reset, so mergeChannel finds
        // no cached ChannelChat and either reuses one found through getChat or creates a new one.
        if(chats==null || chats.size()==0) {
            chats = new ArrayList<>();
            channelChatsById = new HashMap<>();
        }
        List<Channel> allChannels = DatabaseHub.channelRepository.getVisibleChannels();
        if(channelChatsById==null){
            channelChatsById = new HashMap<>();
        }
        if(recentChats==null){
            recentChats = new ArrayList<>();
        }
        if(allChannels!=null && allChannels.size()>0)
        {
            int len = allChannels.size();
            Channel channel;
            for(int i=0;i<len;i++)
            {
                channel = allChannels.get(i);
                if(channel==null){
                    continue;
                }
                channel.getType();
                chats = mergeChannel(channel,chats);
            }
        }
        List<Bot> bots = DatabaseHub.botRepository.getAll();
        for (int i = 0; bots != null && i < bots.size(); i++) {
            Bot bot = bots.get(i);
            boolean listed = false;
            // A linear scan per bot, so the cost grows with bots times chats; the |= keeps
            // scanning after a match but the result is the same.
            for (AChat chat : chats) listed |= bot.getId().equals(chat.getId());
            if (bot.getVisibility() > 0 && !listed) {
                BotChat botChat = new BotChat(bot);
                // An archived bot is neither cached nor returned in the list, so it only shows up
                // through getArchivedChatsList.
                if (bot.isArchived() == 1) {
                    archiveChat(botChat);
                    continue;
                }
                cacheChatById(botChat);
                chats.add(botChat);
            }
        }
        return chats;
    }

    /**
     * Marks every unread channel as pending. With visible set it also merges channels into
     * recentChats and announces the change. onChatsLoaded passes false because it merges channels
     * itself later.
     */
    private void reloadChannels(boolean visibile)
    {
        List<Channel> unreadchannel = DatabaseHub.channelRepository.getUnreadChannels();
        if(unreadchannel!=null && unreadchannel.size()>0)
        {
            for(Channel channel: unreadchannel)
            {
                String channelId = channel.getId();
                if(channelId !=null && !channelId.isEmpty()){
                    addPendingChatId(channelId);
                }
            }
        }
        if(visibile)
        {
            recentChats = addChannelChats(recentChats);
            NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", null);
        }
    }


    /**
     * Normalizes chat IDs by stripping domain and adding _jid normalization.
     */
    private synchronized String toChatKey(String chatId) {
        // Null maps to an empty string, which sendMessage checks with isEmpty. The suffix is
        // stripped before it is appended, so the key is stable: a user part "bob_jid" becomes
        // "bob" and then "bob_jid", the same key that "bob" produces.
        if (chatId == null) {
            return "";
        }
        String onlyUsername = JidUtils.getUserPart(chatId);
        return onlyUsername.replace("@mix.", "")
                .replace("@", "")
                .replace("_jid", "")
                .concat("_jid");
    }

    private static ChatManager instance;
    /**
     * Created on first call. resetInstanceHolder drops the reference, so the next call builds a
     * manager with empty collections while older references keep the old state.
     */
    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * Tracks how often a chat is opened to sort frequently used chats first.
     */
    private void incrementFrequentChat(String id) {
        // Reloads the saved counts on every call and copies them over the in-memory ones before
        // incrementing. For example, stored {"a":2} and in-memory {"a":5} give 2 and then 3 for
        // "a". Only trimFrequentChats writes the counts back.
        if (frequentChatCounts == null) {
            frequentChatCounts = new JSONObject();
        }

        // Load saved counters into memory
        String frequent = AppPreferences.instance.getJsonString("FREQUENT_CHATS");
        if (frequent != null && !frequent.isEmpty()) {
            JSONObject jsonObject = JsonUtils.parseJsonObject(frequent);
            if (jsonObject != null) {
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String goood = iter.next();
                    int count = jsonObject.optInt(goood);
                    JsonUtils.putInt(frequentChatCounts,goood,count);
                }
            }
        }

        // Increase current chat count
        int count = frequentChatCounts.optInt(id);
        count++;
        JsonUtils.putInt(frequentChatCounts,id, count);
    }


    /**
     * Delivers the loaded vCards once every group user has one.
     */
    final synchronized void notifyIfAllLoaded(final VcardListListener callback, final List<Vcard> vCards, List<GroupUser> users) {
        // Fires only when the vCard count equals the user count. It is called after each vCard is
        // added, so it runs once the list becomes complete; if a user gets no vCard, or the group
        // has no users, the listener is not called.
        if(callback!=null && vCards.size() == users.size()) {
            ChatActionController.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onVcardsLoaded(vCards);
                }
            });
        }
    }

    /**
     * Reorders recentChats by pins. Chats whose id prefix is in pinnedChatsById are held aside,
     * pinned ChannelChats are moved to the front, and all others keep their order. Pinned ids are
     * then inserted at index 0 from the last to the first, so with ["a@x","b@x"] the result starts
     * with a, then b, ahead of pinned channels. A pinned id missing from the list gets a new Chat.
     */
    private synchronized void rebuildChatList() {
        if (recentChats == null || recentChats.size() <= 0){
            return;
        }
        // Prepare pinned map
        if (pinnedChats == null) {
            pinnedChats = new JSONObject();
        }
        // Reorder chat list based on pinned items
        int total = recentChats.size();
        List<AChat> sorted = new ArrayList<>();
        // Chats that are pinned by id
        HashMap<String, AChat> extraPinned = new HashMap<>();
        for (int i = 0; i < total; i++) {
            AChat chat = recentChats.get(i);
            if (chat == null || chat.getId() == null) {
                continue;
            }
            String chatId = chat.getId();
            // split[0] is the text before the first '@', or the whole id when it has none; it is
            // the key format that pinChat and loadPinnedChats use.
            String[] split = chatId.split("@");
            // Pin stored by numeric id?
            if (pinnedChatsById != null
                    && pinnedChatsById.has(split[0])) {
                extraPinned.put(split[0], chat);
                // Already pinned by channel flag
            } else if (chat instanceof ChannelChat
                    && ((ChannelChat) chat).isPinned()) {
                JsonUtils.putObject(pinnedChats,chatId, chat);
                // Each pinned channel is inserted at index 0, so among pinned channels a later one
                // ends up ahead of an earlier one.
                sorted.add(0, chat);
            } else {
                sorted.add(chat);
            }
        }
        if (pinnedChatIds != null
                && pinnedChatIds.length() > 0) {
            // Need to add Chat Objects that are pinned
            int totalPinned = pinnedChatIds.length();
            String pinnedId;
            for (int i = totalPinned - 1; i >= 0; i--) {
                pinnedId = pinnedChatIds.optString(i);
                String[] split = pinnedId.split("@");
                if (extraPinned.containsKey(split[0])) {
                    // contact already pinned and added in recentChats,
                    // added to sort order
                    sorted.add(0, extraPinned.get(split[0]));
                } else if (!pinnedId.equalsIgnoreCase("mix")) {
                    // Pinned contact
                    // contact is not present in the recentChats and added manually
                    Contact contact = ChatContactManager.getInstance()
                            .getContactById(pinnedId);
                    Chat chat = new Chat();
                    Vcard vCard = DatabaseHub.vcardRepository.findVcardByJid(pinnedId);
                    // With no known contact, a placeholder is built from the pinned id, with its
                    // phone number taken from CommonUtils.normalizeContact and its picture and VIP
                    // flag taken from the stored vCard when there is one.
                    if (contact == null) {
                        contact = new Contact();
                        contact.setId(pinnedId);
                        String domainRemovedId = CommonUtils.normalizeContact(
                                pinnedId);
                        contact.setPhoneNumber(domainRemovedId);
                        if (vCard != null) {
                            contact.setPictureUrl(MediaTransfer.buildUrl(vCard.getImage()));
                            contact.setIsVip(vCard.isVip());
                        }
                    }
                    chat.setId(pinnedId);
                    chat.setContact(contact);
                    sorted.add(0, chat);
                    // The synthetic chat is cached so later lookups by this id return the same
                    // object; an existing cache entry for the key is kept.
                    cacheChatById(chat);
                }
            }
        }
        // Assigns a new list; code holding the previous recentChats reference does not see the new
        // order.
        recentChats = sorted;
    }


    /**
     * First writer wins: an existing entry for the key is kept, so UI code already holding that
     * chat object keeps getting the same instance.
     */
    private synchronized void cacheChatById(AChat chat) {
        if(chat==null || chat.getId()==null){
            return;
        }
        if(chatsById ==null){
            chatsById = new HashMap();
        }
        String key = toChatKey(chat.getId());
        if(!chatsById.containsKey(key)){
            chatsById.put(key, chat);
        }
    }

    // Receives message list from backend
    private synchronized void onMessagesLoaded(ServiceEnvelope worker) {
        // Handles a getMessages reply. Error replies attach nothing but are still counted below.
        // Otherwise the messages go to the chat found by the toChatKey form of the summary id, and
        // the UI is asked to observe that chat.
        CoreResult event = worker.event;
        if (event instanceof ErrorResponse) {
            // no-op
        } else {
            String chatId = ((MessageSummary) worker.event).getSummary();
            AChat chat = null;
            String chatKey = null;
            if (chatsById != null) {
                chatKey = toChatKey(chatId);
                chat = chatsById.get(chatKey);
                // Only attach messages if received payload includes messages
                if (chat != null && ((MessageSummary) worker.event).getMessages() != null) {
                    chat.setDataBaseMessages((((MessageSummary) worker.event).getMessages()));
                    ChatActionController.getInstance().observeChatList(chat);
                }
            }
        }

        // Check if all messages are loaded then update chat list to UI
        if (chatsToLoad.size() > 0 && loadedMessageCount >= chatsToLoad.size() - 1) {
            ChatActionController.getInstance().postChatList(recentChats);
        }
        loadedMessageCount++;
    }

    /**
     * Ensures bot-related chats have synced messages.
     */
    public void syncBotMessages() {
        // For each visible bot, sends one query per unanswered message without waiting on the
        // others. A reply with status 0 and a "data" object is passed to handleAnswer; other
        // replies are dropped.
        List<Bot> activeBots = DatabaseHub.botRepository.getAll();

        if (activeBots != null && activeBots.size() > 0) {
            int total = activeBots.size();
            Bot bot;

            for (int i = 0; i < total; i++) {
                bot = activeBots.get(i);
                if (bot == null || bot.getVisibility() <= 0) {
                    continue;
                }

                final String botId = bot.getId();
                List<Message> botMessages = DatabaseHub.messageRepository.getUnansweredBotMessages(botId);

                if (botMessages != null && botMessages.size() > 0) {
                    for (Message message : botMessages) {
                        final String messageId = message.getMid();
                        ServiceManager.getInstance().analyticsManager.queryMessage(
                                botId,
                                messageId,
                                new JsonObjectListener() {
                                    @Override
                                    public void onJsonObject(final JSONObject response) {
                                        if (response != null && response.has("status")
                                                && response.optInt("status") == 0 && response.has("data")) {

                                            JSONObject data = response.optJSONObject("data");
                                            if (data != null) {
                                                ServiceManager.getInstance()
                                                        .analyticsManager.handleAnswer(data);
                                            }
                                        }

                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Loads participants for a group chat and fetches their vCard information.
     */
    private void loadGroupParticipants(String groupId, VcardListListener vcardListener) {
        // Runs on the AsyncRunner thread. Users with a usable stored vCard are added at once; the
        // others are requested from the server. notifyIfAllLoaded fires when the collected count
        // reaches the user count.
        if(groupLookupRunning){
            return;
        }

        // Get group users from database
        groupLookupRunning = true;
        List<GroupUser> groupUsers = DatabaseHub.groupUserManager.findGroupUsers(groupId);
        // A missing group yields an empty list, so the loop does nothing and the listener is not
        // called.
        if(groupUsers==null) {
            groupUsers = new ArrayList<>();
        }
        int len = groupUsers.size();
        final List<GroupUser> users = groupUsers;
        // Collect vCards
        final List<Vcard> vcards = new ArrayList<>();
        pendingVcardLookups = 0;

        // Loop participants
        for (GroupUser groupUser : groupUsers) {
            final String jid = groupUser.getUserJid();
            Vcard vCard = DatabaseHub.vcardRepository.findVcardByJid(jid);
            // If no vCard or no name, need to load from API
            if (vCard == null || vCard.getNickName() == null || vCard.getNickName().isEmpty()
                    || vCard.getNickName().equalsIgnoreCase(JidUtils.stripDomain(vCard.getJid()))) {
                // Load vCard from server
                com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().requestProfile(jid, new VcardLoadCallback(this,jid,vcards,vcardListener,groupUsers));
            } else {
                // Add directly if loaded
                vcards.add(vCard);
                notifyIfAllLoaded(vcardListener, vcards, users);
            }
        }
        groupLookupRunning = false;
    }
    /**
     * Shows local notifications for unread channel messages.
     */
    private void showChannelNotifications(List<Pair<Channel, JSONArray>> messageUsers) {
        // Refresh the chat list
        refreshChatsView();

        // Check current chat so we don't show notification for open chat
        String currentChatId = getCurrentChatId();

        // Refreshes the list first, then walks each unmuted channel's message objects. Messages
        // already shown and the user's own messages are skipped. A notification is raised unless
        // that channel is open, and each processed message is recorded as pushed even when its
        // chat is open.
        if (messageUsers.size() > 0) {
            for (Pair<Channel, JSONArray> channelPair : messageUsers) {
                Channel channel = channelPair.first;
                JSONArray mentions = channelPair.second;

                if(channel==null || channel.getId()==null || channel.isMuted()==1){
                    // Muted channel check
                    continue;
                }

                String channelChatId = channel.getId();
                if (mentions != null && mentions.length() > 0) {
                    int total = mentions.length();
                    for (int i = 0; i < total; i++) {
                        JSONObject messageObj = mentions.optJSONObject(i);
                        if (messageObj == null) {
                            continue;
                        }
                        // optString gives "" when the object has no messageId, and that value is
                        // still used for the duplicate check.
                        String messageId = messageObj.optString("messageId");

                        // Skip if notification already shown
                        if (isNotificationShown(channelChatId, messageId)) {
                            continue;
                        }
                        // Build chat and message models
                        ChannelChat chat = getChannelChat(channel.getId());
                        com.ixnenex.octochat.model.Message channelMessage =
                                ChannelMessageMapper.getInstance().parseMessageModel(channelChatId, messageObj);
                        if (channelMessage == null || channelMessage.getOriginalDbMessage() == null) {
                            continue;
                        }
                        Message dbMessage = channelMessage.getOriginalDbMessage();

                        // Skip if from the current user
                        Contact sender = MessageBodyHelper.resolveSender(dbMessage);
                        if (ChatContactManager.getInstance().isCurrentUser(sender)) {
                            continue;
                        }
                        // Show notification if user is not currently in the chat
                        if (!currentChatId.equals(channelChatId)) {
                            ETNotificationManager.INSTANCE.addMessageNotification(ContextHost.INSTANCE.getContext(), chat, dbMessage);
                        }
                        // Store shown notification
                        markChannelNotificationPushed(channelMessage.getId());
                    }
                }

            }
        }
    }

    /**
     * Called on ChatActionController.executor from sendMessageToAuthor. The network flag is read
     * when the send starts, and the two callbacks wrap the result listener and the local-insert
     * listener.
     */
    private void sendMessageAsync(final Message message, final AChat targetChat,
                                  final OutcomeListener listener,
                                  final ChatController.MessageSentListener sentListener) {
        messageService.sendMessage(message, targetChat,
                // Send via messageService
                new MessageSendCallback(this, listener, message),
                ChatActionController.getInstance().isNetworkAvailable(),
                // Notify UI once local message insert completes
                new ChatMessageCallback(this, targetChat, sentListener));

    }

    // Receives all chats from backend and builds UI lists
    private synchronized void onChatsLoaded(CoreResult event) {
        // Rebuilds the active lists from a ChatList event; other events only log the timing. With
        // no chats, only channels and visible bots are added. Otherwise channels and bots are
        // merged into the fetched list, recents, unread channels and bots are marked pending, and
        // each chat is routed by addChatToList. Ids of last-message senders are then resolved to
        // phone numbers.
        List<String> updatedFrequentChats = new ArrayList<>();
        Date timer = new Date();
        if (event instanceof ChatList) {
            // Get total chats
            final List<AChat> fetchedChats = ((ChatList) event).getChats();
            //Set Hash map & reset chat list because sorted
            recentChats = new ArrayList<>();
            chatsById = new HashMap<>();
            chatsToLoad = new ArrayList<>();
            broadcastChats = new ArrayList<>();
            broadcastChatsById = new HashMap<>();

            // No chats: only add channels and visible bots
            if (fetchedChats == null) {
                // recentChats was just emptied, so reloadChannels(true) rebuilds it from channels
                // and bots alone.
                reloadChannels(true);
                addVisibleBotIds();
                return;
            }
            // Merge channel chats into fetched list
           List <AChat> channelsList = addChannelChats(fetchedChats);
            // Add chat to list UI
            loadedMessageCount = 0;
            List<Recent> recents =  DatabaseHub.recentChatManager.getRecents();
            if(recents!=null && recents.size()>0){
                for (Recent recent : recents){
                    String jid = recent.getJid();
                    if(jid!=null && !jid.isEmpty()){
                        addPendingChatId(jid);
                    }
                }
            }
            // false: this pass only marks unread channels pending, because channels are merged
            // into recentChats further down.
            reloadChannels(false);
            addVisibleBotIds();

            if(channelsList!=null){
                for(AChat chat:channelsList){
                    Message message = chat.getLastDbMessage();
                    // Channel chats and chats without a last message skip the sender lookup and go
                    // straight to addChatToList.
                    if(chat instanceof ChannelChat || message==null){
                        addChatToList(chat);
                        continue;
                    }
                    Contact contact = MessageBodyHelper.resolveSender(message);
                    JSONArray jsonObject = ChatMessageManager.getInstance().getContactIdsForSharing(contact);
                    String id;
                    if(jsonObject!=null && jsonObject.length()>0){
                        for (int i = 0; i< jsonObject.length(); i++){
                            id = jsonObject.optString(i);
                            updatedFrequentChats.add(id);
                        }
                    }
                    addChatToList(chat);
                }
            }
            // A second merge places visible channels and bots into recentChats itself;
            // mergeChannel skips a chat already in the list.
            recentChats = addChannelChats(recentChats);
            // Notify listeners that the chat list changed
            NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", null);

            if(updatedFrequentChats.size()>0){
                JSONArray contactIds = new JSONArray();
                int len = updatedFrequentChats.size();
                String frequentId;
                for(int i=0;i<len;i++){
                    frequentId = updatedFrequentChats.get(i);
                    // JSONArray.optString turns a JSON null into the text "null", which is
                    // filtered out along with empty ids.
                    if(frequentId!=null && !frequentId.isEmpty()
                            && !frequentId.equalsIgnoreCase("null")){
                        contactIds.put(frequentId);
                    }
                }
                if(contactIds.length()>0){
                    // Only the newest lookup is kept; an older one is cancelled so its success
                    // does not raise a stale change notice.
                    if(pendingProfileCall!=null){
                        pendingProfileCall.cancel();
                        pendingProfileCall =null;
                    }
                    pendingProfileCall = ContactApi.getInstance().fetchMsisdnFromUid(contactIds, new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            pendingProfileCall=null;
                            NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", null);
                        }

                        @Override
                        public void onError(int errorCode) {
                            pendingProfileCall=null;
                        }
                    });
                }
            }
        }
        Logger2.logTiming(timer,"parseChatsList");
    }

    /**
     * Loads from the local store when nothing is cached or a reload is forced, and hands the
     * existing list to the callback on the main thread otherwise. The loaded list is split so that
     * archived and broadcast chats go to their own collections and only the rest become
     * recentChats.
     */
    private void loadChatsList(final ChatLoader.ChatsCallback callback, final boolean alwaysLoad) {

        // Load when no chats are cached or a reload is forced
        if (recentChats == null || recentChats.size() == 0 || alwaysLoad) {

            // Load chat list from local DB
            ChatLoader.loadRecentChats(new ChatLoader.ChatsCallback() {
                @Override
                public void onChatsLoaded(List<AChat> allChats) {
                    int total;

                    // Merge channel chats into chat list
                    List<AChat> chatsModel = addChannelChats(allChats);

                    if (chatsModel != null && chatsModel.size() > 0) {
                        // Start fresh chat list
                        AChat chat;
                        String id;
                        total = chatsModel.size();
                        List<AChat> chatsList = new ArrayList<>();
                        for (int i = 0; i < total; i++) {
                            chat = chatsModel.get(i);
                            id = toChatKey(chat.getId());
                            // If chat is archived skip it from recentChats list
                            if (archivedChatsById != null && archivedChatsById.containsKey(id)) {
                                continue;
                            }
                            boolean isArchivedChat = chat.isArchived();
                            boolean isBroadcastChat = chat instanceof BroadcastChat;
                            // A chat can be both archived and broadcast; then it is added to both
                            // collections and left out of the list.
                            if (isArchivedChat) {
                                archiveChat(chat);
                            }
                            if (isBroadcastChat) {
                                addBroadcastChat(chat);
                            }
                            // Add to list only if not archived or broadcast
                            if (!isBroadcastChat && !isArchivedChat) {
                                chatsList.add(chat);
                            }
                        }
                        // Reset list before adding new items
                        recentChats = chatsList;
                    } else {
                        recentChats = new ArrayList<AChat>();
                    }

                    // Deliver final chat list to caller
                    if (callback != null) {
                        callback.onChatsLoaded(recentChats);
                    }

                }
            });

            // If list already exists, return it immediately
        } else {

            if (callback != null) {
                MainThread.INSTANCE.run(() -> notifyChats(callback));
            }


        }
    }

    /**
     * Marks visible bots as pending chats.
     */
    private void addVisibleBotIds() {
        // Marks each visible bot with a non-empty id as pending, in the same way as unread chats.
        List<Bot> bots = DatabaseHub.botRepository.getAll();

        if (bots != null && bots.size() > 0) {
            for (Bot bot : bots) {
                String botId = bot.getId();
                int visibility = bot.getVisibility();

                if (botId != null && !botId.isEmpty() && visibility > 0) {
                    addPendingChatId(botId);
                }
            }
        }
    }

    /*  ================================================================
     *   PUBLIC METHODS + INTERNAL HELPERS
     *   ================================================================ */

    public synchronized void addBroadcastChat(AChat chat) {
        // Ignores non-broadcast chats and skips one whose raw id is already mapped, so the list
        // and the map stay in step.
        if (chat instanceof BroadcastChat) {
            // Safety check
            if (broadcastChatsById == null) {
                broadcastChatsById = new HashMap<>();
            }
            if (broadcastChats == null) {
                broadcastChats = new ArrayList<>();
            }
            // Add broadcast chat to list if it is not in the list
            if (!broadcastChatsById.containsKey(chat.getId())) {
                broadcastChats.add(chat);
                broadcastChatsById.put(chat.getId(),chat);
            }

        }
    }

    /**
     * Looks in recentChats by exact id first, then in the broadcast map, then in the archived map.
     * No toChatKey normalization is applied, so the id must match as stored.
     */
    public synchronized AChat findExistingChat(AChat sourceChat) {
        // Safety check
        if (sourceChat == null || sourceChat.getId() == null) {
            return null;
        }
        // Check whether the source chat already exists in the recentChats
        // If yes, return existing chat
        if (recentChats != null && recentChats.size() > 0) {
            int sizeOfChats = recentChats.size();
            String sourceId = sourceChat.getId();
            String recentId;
            AChat chat;
            for (int i = 0; i < sizeOfChats; i++) {
                chat = recentChats.get(i);
                recentId = chat.getId();
                if (recentId != null && recentId.equals(sourceId)) {
                    return chat;
                }
            }
        }
        // Check if the source chat is present in broadcast HashMap
        if (broadcastChatsById != null && broadcastChatsById.containsKey(sourceChat.getId())) {
            return broadcastChatsById.get(sourceChat.getId());
        } else if (archivedChatsById != null && archivedChatsById.containsKey(sourceChat.getId())) {
            return archivedChatsById.get(sourceChat.getId());
        }
        return null;
    }

    /**
     * Removes both the full jid and its stripped form, because callers add ids in either form.
     */
    public synchronized void removePendingChat(String chatJid) {
        if(pendingChatIds !=null) {
            pendingChatIds.remove(chatJid);
            pendingChatIds.remove(JidUtils.stripDomain(chatJid));
        }
    }

    /**
     * mergeChannel edits recentChats in place and returns the same list, so callers that assign
     * the result get back the object they already had.
     */
    public List<AChat> addChannelToRecent(Channel channel)
    {
        if(recentChats==null){
            recentChats = new ArrayList<>();
        }
        return mergeChannel(channel, recentChats);
    }

    /**
     * Logs both archive sizes and returns the live list, which is null until something is
     * archived.
     */
    public synchronized List<AChat> getArchivedChatsList() {
        String archivedCount;
        String archivedMapCount;

        if (archivedChats == null){
            archivedCount = "0";
        }else {
            archivedCount = String.valueOf(archivedChats.size());
        }

        if (archivedChatsById == null){
            archivedMapCount = "0";
        }else{
            archivedMapCount = String.valueOf(archivedChatsById.size());
        }

        Logger2.debug(TAG, "getArchivedChatsList archivedChatsList count=" + archivedCount);
        Logger2.debug(TAG, "getArchivedChatsList archivedChatsMap count=" + archivedMapCount);
        return archivedChats;
    }

    /**
     * Removes contacts from the chat.
     */
    public synchronized void updateParticipants(AChat chat, final List<Contact> contacts,
                                                final CompletionCallback callback) {
        // Removes contacts through ChatActionHandler and passes the result to the callback on the
        // main thread; nothing is reported when the callback is null.
        if (chatManagerApi == null) {
            chatManagerApi = new ChatActionHandler();
        }
        chatManagerApi.removeContacts(chat, contacts, new CompletionCallback() {
            @Override
            public void onError(final int errorCode) {
                if (callback != null) {
                    final Runnable runner = () -> notifyError(callback, errorCode);
                    ChatActionController.getInstance().runOnMainThread(runner);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    ChatActionController.getInstance().runOnMainThread(callback::onSuccess);
                }
            }

            private static void notifyError(CompletionCallback cb, int code) {
                cb.onError(code);
            }
        });
    }

    //  Convert Channel model into ChannelChat and update chat list
    public List<AChat> mergeChannel(Channel channel,List<AChat> chatsModel) {
        // Finds or creates the ChannelChat for a channel and updates it with the given Channel. A
        // ChannelChat found through getChat is reused but not added to channelChatsById; only a
        // newly created one is. An archived channel goes to the archive; otherwise it is cached by
        // key and appended if the list does not already contain it.
        if(channel==null){
            return chatsModel;
        }
        if(channelChatsById==null){
            channelChatsById = new HashMap<>();
        }
        ChannelChat channelChat;
        String channelId = channel.getId();
        // A key can be present with a null value, so that case falls back to the same
        // reuse-or-create path as a missing key.
        if(channelChatsById!=null && channelChatsById.containsKey(channelId)){
            channelChat = channelChatsById.get(channelId);
            if(channelChat!=null) {
                channelChat.setChannel(channel);
            }else{
                // Reuse an existing channel chat
                AChat existedChat = getChat(channelId);
                if(existedChat instanceof ChannelChat) {
                    channelChat = (ChannelChat) existedChat;
                    channelChat.setChannel(channel);
                }else{
                    channelChat = new ChannelChat(channel);
                    channelChatsById.put(channelId,channelChat);
                }
            }
        }else{
            // Reuse an existing channel chat
            AChat existedChat = getChat(channelId);
            if(existedChat instanceof ChannelChat) {
                channelChat = (ChannelChat) existedChat;
                channelChat.setChannel(channel);
            }else{
                channelChat = new ChannelChat(channel);
                channelChatsById.put(channelId,channelChat);
            }
        }

        if(channel.isArchived()==1){
            archiveChat(channelChat);
        }else{
            cacheChatById(channelChat);
            // contains uses equals, so the same channel chat object is not appended twice.
            if(chatsModel!=null && !chatsModel.contains(channelChat)){
                chatsModel.add(channelChat);
            }
        }
        return chatsModel;
    }

    /**
     * Tries the stripped id first and then the stripped id with "@" plus the Core XMPP domain,
     * since the map can hold either form.
     */
    public synchronized Contact getContactByJid(String jid) {
        String goodJid = JidUtils.stripDomain(jid);
        if(goodJid!=null && contactsByJid !=null) {
            if (contactsByJid.containsKey(goodJid)) {
                return contactsByJid.get(goodJid);
            }else{
                goodJid = goodJid + "@" + Core.INSTANCE.getXmppDomainName();
                if (contactsByJid.containsKey(goodJid)) {
                    return contactsByJid.get(goodJid);
                }
            }
        }

        return null;
    }

    public synchronized void removeGroupByTitle(String groupName) {
        if(groupName==null || groupName.isEmpty())
            return;
        if(chatsByTitle !=null && chatsByTitle.containsKey(groupName)){
            chatsByTitle.remove(groupName);
        }
    }

    public synchronized void removePendingMessage(Message message) {
        if (message != null) {
            removePendingMessageById(message.getMid());
        }
    }

    /**
     * Sorts broadcastChats in place with ChatSorter and returns that live list; a sort exception
     * is logged and the list is returned unsorted.
     */
    public synchronized List<AChat> getFrequentChats() {
        if(broadcastChats!=null && broadcastChats.size()>0){
            try {
                ChatSorter sorter = new ChatSorter();
                sorter.sortChats(broadcastChats);
            } catch (Exception er) {
                DebugLog.logError(er);
            }

        }
        return broadcastChats;
    }

    public synchronized void removePendingMessageById(String messageId) {
        // Safety check
        if (messageId != null && pendingMessages != null) {
            // Remove message from pending list
            pendingMessages.remove(messageId);

        }
    }

    /**
     * Channel chats are merged from their Channel so the ChannelChat picks up new data; other
     * chats go through addChatToList. The list is then re-sorted and posted.
     */
    public synchronized void refreshChat(AChat chat) {
        if(chat instanceof ChannelChat){
            ChannelChat channelChat = (ChannelChat)chat;
            Channel channel = channelChat.getChannel();
            addChannelToRecent(channel);
        }else {
            addChatToList(chat);
        }
        refreshChatsView();
    }

    public ChannelChat getChannelChat(String channeChatId){
        if(channelChatsById != null && channelChatsById.containsKey(channeChatId)){
            return channelChatsById.get(channeChatId);
        }
        return null;
    }

    /**
     * Keeps the three chats with the highest counts and saves them. Counts are grouped in a
     * TreeMap in descending order. For example, {a:5,b:5,c:2,d:1} gives groups 5:[a,b], 2:[c],
     * 1:[d]; totalUsed is min(3,3)=3, so {a:5,b:5,c:2} is kept. Within a group, order follows the
     * JSONObject key order.
     */
    public  void trimFrequentChats(){
        if (frequentChatCounts == null) {
            return;
        }
        int totalFrequents = frequentChatCounts.length();
        // Already less than or equal to 3, save and exit
        if(totalFrequents<=3){
            AppPreferences.instance.putString("FREQUENT_CHATS",frequentChatCounts.toString());
            return;
        }

        // Otherwise find top 3 by popularity
        Iterator<String> frequentIter = frequentChatCounts.keys();
        JSONObject freqJson = new JSONObject();
        int totalUsed = 3;
        int count;
        String user;
        // Map to sort items in descending count order
        TreeMap<Integer, JSONArray> highCountUser = new TreeMap<>(Collections.reverseOrder());
        while (frequentIter.hasNext()) {
            user = frequentIter.next();
            count = frequentChatCounts.optInt(user);
            // If key already exists, add user to that count group
            if (highCountUser.containsKey(count)) {
                JSONArray users = highCountUser.get(count);
                users.put(user);
            } else {
                // Start new array for this count
                JSONArray userArray = new JSONArray();
                userArray.put(user);
                highCountUser.put(count, userArray);
            }
        }
        // The limit also depends on how many distinct counts exist. With {a:4,b:4,c:4,d:4} there
        // is one group, so totalUsed becomes 1 and a single entry is kept.
        totalUsed = Math.min(highCountUser.size(), totalUsed);
        // Collect users from the highest counts first
        Set<Integer> keys = highCountUser.keySet();
        for (Integer count1 : keys) {
            JSONArray users = highCountUser.get(count1);
            if (users != null && users.length() > 0) {
                int len = users.length();
                for (int i = 0; i < len; i++) {
                    user = users.optString(i);
                    count = frequentChatCounts.optInt(user);
                    // stop if results are fully collected
                    if (freqJson.length() >= totalUsed){
                        break;
                    }
                    JsonUtils.putInt(freqJson,user, count);
                }
            }
            // Final break from outer loop
            if (freqJson.length() >= totalUsed){
                break;
            }
        }
        // Save top frequent chats only
        frequentChatCounts = freqJson;
        AppPreferences.instance.putString("FREQUENT_CHATS",frequentChatCounts.toString());
    }


    /**
     * Increase unread badge count and track the contact
     */
    public synchronized void incrementBadge(String jid) {
        // Raises the badge total by one and marks the chat pending; a repeat id does not add a
        // second pending entry.
        badgeCount++;
        addPendingChatId(jid);
    }

    /**
     * Sends the chat history request; repeats of the same value within 3 seconds are ignored.
     */
    public synchronized void clearChatHistory(AChat chat, boolean archive, CompletionCallback callback) {
        // Example: a call at t=0 with archive true is sent and sets throttleUntil to 3000; at
        // t=1000 with true it is dropped; at t=1500 with false it is sent and moves throttleUntil
        // to 4500. A dropped call never invokes its callback.
        long newTime = new Date().getTime();

        if (throttleUntil > newTime  && archive == lastRequestedState) {
            // Network call limit is effected and the current request have the same
            // 'archive' value as the last request (prevent user from spamming the server with the same value in an interval)
            return;
        }

        lastRequestedState = archive;
        // Add delay for next network calls
        throttleUntil = newTime + 3000;
        messageService.clearChatHistory(chat, archive, new CompletionCallback() {
            private static void notifyError(CompletionCallback cb, int errorCode) {
                if (cb != null) {
                    cb.onError(errorCode);
                }
            }

            private static void notifySuccess(CompletionCallback cb) {
                if (cb != null) {
                    cb.onSuccess();
                }
            }

            @Override
            public void onError(int errorCode) {
                ChatActionController.getInstance().runOnMainThread(() -> notifyError(callback, errorCode));
            }

            @Override
            public void onSuccess() {
                ChatActionController.getInstance().runOnMainThread(() -> notifySuccess(callback));
            }
        });
    }

    /**
     * Routes a chat to the right collection: archived chats to the archive, broadcast chats to the
     * broadcast list, all others to recentChats and chatsById. A BotChat is archived when its
     * bot's flag is 1, else the chat list merge lists it.
     */
    public synchronized void addChatToList(AChat chat) {
        // A BotChat is never added directly: an unarchived one appears because addChannelChats
        // adds each visible bot not yet listed.
        if (chat instanceof BotChat) {
            BotChat botChat = (BotChat) chat;
            Bot bot = botChat.getBot();
            if ((bot.isArchived()) == 1) {
                archiveChat(chat);
            } else {
                recentChats = addChannelChats(recentChats);
            }
            return;
        }
        // Initialize chatsById map & recentChats if not present
        if (chatsById == null) {
            chatsById = new HashMap<>();
        }
        if (recentChats == null) {
            recentChats = new ArrayList<>();
        }

        if(chat==null || chat.getId()==null){
            return;
        }

        // Normalize chat id
        String chatId = chat.getId();
        String id = toChatKey(chatId);

        // If chatsById empty but recentChats has data, rebuild map
        if (chatsById.size() == 0 && recentChats.size() > 0) {
            int size = recentChats.size();
            List<AChat> chatList = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                AChat item = recentChats.get(i);
                String key = toChatKey(item.getId());

                if (key == null || chatsById.containsKey(key)){
                    continue;
                }

                boolean archived = item.isArchived();
                boolean broadcast = item instanceof BroadcastChat;

                if (archived){
                    archiveChat(item);
                }
                if (broadcast){
                    addBroadcastChat(item);
                }
                // Only add to list if not broadcast or archived
                if (!broadcast && !archived) {
                    chatList.add(item);
                    cacheChatById(item);
                }
            }
            recentChats = chatList;
        }

        // If chat is new in chatsById, add it
        if (!chatsById.containsKey(id)) {
            boolean archived = chat.isArchived();
            boolean broadcast = chat instanceof BroadcastChat;

            if (archived) {
                archiveChat(chat);
            }
            if (broadcast) {
                addBroadcastChat(chat);
            }
            if (!broadcast && !archived) {
                recentChats.add(chat);    // Add to active list
                cacheChatById(chat);
            }
        }


    }

    /**
     * Search order: the active map by toChatKey, the archived map by key, the archived and
     * broadcast lists by exact id, channel chats by raw id unless excludeChannels is set, and
     * finally the bot table. Exceptions are logged and give null.
     */
    public synchronized AChat findChat(String jid, boolean excludeChannels) {
        if (jid == null) {
            return null;
        }

        try {
            String id = toChatKey(jid);

            // Rebuild chatsById if it is empty
            if (chatsById == null || (chatsById.size() == 0 && recentChats != null && recentChats.size() > 0)) {
                int size  = recentChats.size();

                String key ;
                List<AChat> chatList = new ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    AChat chat = recentChats.get(i);
                    key = toChatKey(chat.getId());
                    // Add unique items only
                    if (key == null || chatsById.containsKey(key)){
                        continue;
                    }
                    chatList.add(chat);

                    cacheChatById(chat);
                }

                recentChats = chatList;
            }
            // Normal chat
            if (chatsById != null && chatsById.containsKey(id)) {
                return chatsById.get(id);
            }

            // Archived chats
            if (archivedChatsById != null && archivedChatsById.containsKey(id)) {
                return archivedChatsById.get(id);
            }
            if (archivedChats != null) {
                for (int i = 0; i < archivedChats.size(); i++) {
                    if (archivedChats.get(i).getId().equals(jid)) {
                        return archivedChats.get(i);
                    }
                }
            }

            // Broadcast chats
            if (broadcastChats != null) {
                for (int i = 0; i < broadcastChats.size(); i++) {
                    if (broadcastChats.get(i).getId().equals(jid)) {
                        return broadcastChats.get(i);
                    }
                }
            }

            // Channel chat
            if(channelChatsById!=null && channelChatsById.containsKey(jid) && !excludeChannels){
                return channelChatsById.get(jid);
            }

            // Bot chat (lean on DB lookup)
            Bot bot = DatabaseHub.botRepository.findById(jid);
            if (bot != null) {
                return new BotChat(bot);
            }

            return null;
        }catch (Exception er){
            if(er.getMessage()!=null) {
                Logger2.error(TAG,er.getMessage());
            }
        }
        return null;
    }

    /**
     * Records an analytics event only for payment messages whose payment_type is SEND_MONEY. The
     * event name depends on whether the user has an e-wallet. optDouble gives NaN when the amount
     * is missing, and that is passed along as text.
     */
    public void trackPaymentMessage(Message message){
        if(message!=null && "payment_message".equals(message.getMsgType())) {
            JSONObject paymentDetails = message.getPaymentDetails();
            if(paymentDetails!=null) {
                // Track event if payment request made
                String paymentType = paymentDetails.optString("payment_type");
                double paymentAmount = paymentDetails.optDouble("payment_amount");
                String currency = paymentDetails.optString("paid_from");

                if(paymentType!=null && paymentType.equals("SEND_MONEY")) {
                    boolean hasEwallet = ChatContactManager.getInstance().hasEwallet();
                    if(hasEwallet){
                        EventTracker.getInstance().trackEventWithParams("Total_Number_Of_Received_Money_Messages", new String[]{String.valueOf(paymentAmount), currency});
                    }else{
                        EventTracker.getInstance().trackEventWithParams("Total_Number_Of_Awaiting_Receipt_Money_Messages", new String[]{String.valueOf(paymentAmount), currency});
                    }
                }
            }
        }
    }

    /**
     * Adds the chat only when neither the lists nor the active map have it, so a copy with the
     * same id does not replace the stored chat.
     */
    public synchronized void addChatIfMissing(AChat chat) {
        if(chat==null){
            return;
        }
        String id = toChatKey(chat.getId());
        // Check existing chat & chatsById map
        if (findExistingChat(chat) == null && (chatsById == null || !chatsById.containsKey(id))) {
            addChatToList(chat); // Only add if missing
        }
    }

    /**
     * Uses the cached list when one exists instead of reloading.
     */
    public synchronized void loadChats(final ChatLoader.ChatsCallback callback) {
        loadChatsAndNotify(callback,false);
    }

    /**
     * Moves a chat out of the active map and list into the archive collections. Archiving the same
     * key twice leaves one entry.
     */
    public synchronized void archiveChat(AChat chat) {
        // Safety checks
        if (chat == null || chat.getId() == null) {
            return;
        }
        // Normalize chat id
        String chatKey =  toChatKey(chat.getId());
        // Remove from current chats list if exists
        if (chatsById != null && chatsById.containsKey(chatKey)) {
            chatsById.remove(chatKey);
            // indexOf uses equals, so only the first matching entry in the list is removed.
            int position = recentChats.indexOf(chat);
            if (position >= 0 && position < recentChats.size()) {
                recentChats.remove(position);
            }
        }

        if(channelChatsById!=null && channelChatsById.containsKey(chat.getId())){
            channelChatsById.remove(chatKey);
            int position = recentChats.indexOf(chat);
            if(position >= 0 && position < recentChats.size()) {
                recentChats.remove(position);
            }
        }
        // Add to archived collections if not already added
        if (archivedChatsById != null && archivedChatsById.containsKey(chatKey)) {
            return;
        }
        if(archivedChats==null) {
            archivedChats = new ArrayList<>();
        }
        if(archivedChatsById==null) {
            archivedChatsById = new HashMap<>();
        }

        if (!archivedChatsById.containsKey(chatKey)) {
            archivedChatsById.put(chatKey, chat);
            archivedChats.add(chat);
        }
    }

    /**
     * After loading, sorts recentChats, applies pins and posts recentChats (not the loaded
     * argument) to the callback on the main thread. notifyLater reads the field when it runs, so
     * it sees any replacement made in between.
     */
    public synchronized void loadChatsAndNotify(final ChatLoader.ChatsCallback callback, final boolean alwaysLoad) {
        loadChatsList(new ChatLoader.ChatsCallback() {
            @Override
            public void onChatsLoaded(List<AChat> chats) {
                if (recentChats != null && recentChats.size() > 0) {
                    try {
                        ChatSorter sorter = new ChatSorter();
                        sorter.sortChats(recentChats);
                    } catch (Exception er) {
                        DebugLog.logError(er);
                    }
                }
                rebuildChatList();
                if(callback!=null) {
                    final ChatLoader.ChatsCallback cb = callback;
                    MainThread.INSTANCE.run(() -> notifyLater(cb));
                }
            }
            private void notifyLater(ChatLoader.ChatsCallback cb) {
                cb.onChatsLoaded(recentChats);
            }
        }, alwaysLoad);
    }

    /**
     * Adds contacts through ChatActionHandler and passes the result to the callback on the main
     * thread.
     */
    public synchronized void addParticipants(AChat chat, final List<Contact> contacts,
                                             final CompletionCallback callback) {
        if (chatManagerApi == null) {
            chatManagerApi = new ChatActionHandler();
        }
        chatManagerApi.addContactsToChat(chat, contacts, new CompletionCallback() {
            @Override
            public void onError(final int errorCode) {
                if (callback != null) {
                    final Runnable runner = () -> notifyError(callback, errorCode);
                    ChatActionController.getInstance().runOnMainThread(runner);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    ChatActionController.getInstance().runOnMainThread(callback::onSuccess);
                }
            }

            private static void notifyError(CompletionCallback cb, int code) {
                cb.onError(code);

            }
        });
    }

    /**
     * Sets the chat type, decorates the message when fromChat is set, stores it on the chat and on
     * the cached copy with the same key, refreshes the list and sends through ChatController. A
     * broadcast also updates each participant's own chat and recent row. A poll message becomes
     * the last message unless its text is "poll_update".
     */
    public synchronized AChat sendMessage(Message message, AChat chat,
                                          final OutcomeListener sendCallback,
                                          final ChatController.MessageSentListener sentCallback, boolean fromChat) {
        if(message==null || chat==null){
            return null;
        }

        // Set message chat type based on chat type
        if (chat instanceof GroupChat) {
            message.setChatType("groupchat");
        } else if (chat instanceof BroadcastChat) {
            message.setChatType("broadcast");
            List<Contact> broadContacts = ((BroadcastChat) chat).getParticipants();
            if (broadContacts != null) {
                AChat broadChat;
                for (Contact contact : broadContacts) {
                    // Each participant with an existing one-to-one chat gets this message as its
                    // last message and a recent-table row, so the broadcast shows up in those
                    // chats too.
                    broadChat = ChatManager.getInstance().getChat(contact.getId());
                    if ( broadChat != null) {
                        broadChat.setLastDbMessage(message);
                        // Persist last message for this broadcast member
                        DatabaseHub.recentChatManager.addRecent(
                                message.getMid(),
                                message.getChatUser(),
                                message.getChatType(),
                                0,
                                message.getAllMessageInfo());
                    }
                }
            }
        }

        // Normalize new keys
        String id = toChatKey(chat.getId());

        AChat savedChat;

        // Decorate message when requested
        if (fromChat) {
            decorateMessage(message);
        }
        // Stored so the bus "sendMessage" event can also reach the listener if it arrives before
        // the completion callback.
        this.sendCallback = sendCallback;

        // Add message to chat
        chat.addDbMessage(message);

        // Apply last message to in-memory chat
        if ("poll_message".equals(message.getMsgType())) {
            String msg = MessageBodyHelper.getMessageText(message);
            if (msg != null && !msg.equalsIgnoreCase("poll_update")) {
                chat.setLastDbMessage(message);
            }
        } else  {
            chat.setLastDbMessage(message);
        }

        // A chat not yet cached is added first, so the map lookup below finds it.
        if(!id.isEmpty() && null!=chatsById && !chatsById.containsKey(id)) {
            addChatToList(chat);
        }

        // Sync update into chatsById map if exists
        if (chatsById != null && chatsById.containsKey(id)) {
            // The cached object can be a different instance with the same key, so the message and
            // last message are applied to it as well.
            savedChat = chatsById.get(id);
            if (savedChat != null) {
                savedChat.addDbMessage(message);
                if ("poll_message".equals(message.getMsgType())) {
                    String msg = MessageBodyHelper.getMessageText(message);
                    if (msg != null && !msg.equalsIgnoreCase("poll_update")) {
                        savedChat.setLastDbMessage(message);
                    }
                } else {
                    savedChat.setLastDbMessage(message);
                }
            }
        }
        // The list is refreshed before the network send, so the new message shows immediately.
        refreshChatsView();
        // Send message through service
        messageService.sendMessage(message, chat, new CompletionCallback() {

                    // The method-level callback is notified after the stored one, unless both
                    // are the same object.
                    private void notifyFailure(int errorCode, Message msg, OutcomeListener cb) {
                        OutcomeListener stored = ChatManager.this.sendCallback;
                        if (stored != null) {
                            stored.onOutcome(false, null,
                                    new ErrorResponse(errorCode));
                            ChatManager.this.sendCallback = null;
                        }
                        // Notify notification system
                        NotificationHub.dispatch("FAILED_TO_SEND_MESSAGE", msg.getMid());

                        if (cb != null && cb != stored) {
                            cb.onOutcome(false, null, new ErrorResponse(errorCode));
                        }
                    }

                    private void notifySuccessOutcome(OutcomeListener cb) {
                        OutcomeListener stored = ChatManager.this.sendCallback;
                        if (stored != null) {
                            stored.onOutcome(true, null, null);
                            ChatManager.this.sendCallback = null;
                        }
                        if (cb != null && cb != stored) {
                            cb.onOutcome(true, null, null);
                        }

                    }

                    @Override
                    public void onSuccess() {
                        ChatActionController.getInstance().runOnMainThread(() -> notifySuccessOutcome(sendCallback));
                    }

                    @Override
                    public void onError(final int errorCode) {
                        ChatActionController.getInstance()
                                .runOnMainThread(() -> notifyFailure(errorCode, message, sendCallback));
                    }
                }, ChatActionController.getInstance().isNetworkAvailable(),
        new ChatController.MessageSentListener() {
            @Override
            public void onMessageSent(Message message) {
                // Called once the local insert is done; the message is added to the chat in the UI
                // before the caller's listener runs.
                ChatActionController.getInstance().addMessageToChat(chat, message);
                if(sentCallback!=null){
                    sentCallback.onMessageSent(message);
                }
            }
        });
        // Notify the periodic refresher about the new message
        String chatId = CommonUtils.normalizeContact(AppPreferences.instance.getOwnJid());
        PeriodicRefresher.getInstance().onMessageUpdate(message, chatId, id);

        // If chat was archived, dearchive on sending
        if (chat.isArchived()) {
            chat.setIsArchived(false);
            persistChat(chat);
        }

        incrementFrequentChat(chat.getId());

        return chat;
    }

    /**
     * Records the id for hasDraft to find and deletes the stored channel message. Empty or null
     * ids are ignored.
     */
    public void addDeletedChannelMessage(String channelId,String messageId){
        if(channelId==null || messageId==null || channelId.isEmpty() || messageId.isEmpty()){
            return;
        }
        if(channelDeletedMessages == null){
            channelDeletedMessages =new HashMap<>();
        }

        JSONObject channelMessages = channelDeletedMessages.get(channelId);
        if(channelMessages==null){
            channelMessages = new JSONObject();
        }
        JsonUtils.putString(channelMessages,messageId,messageId);
        channelDeletedMessages.put(channelId,channelMessages);
        DatabaseHub.channelMessageRepository.deleteByMessageId(messageId);
    }

    /**
     * Reads the saved counts from preferences, not the in-memory ones, so counts not yet saved by
     * trimFrequentChats are missing; with nothing stored an empty object is returned.
     */
    public JSONObject getFrequentChatsJson(){
        JSONObject freqJson = new JSONObject();
        String frequent = AppPreferences.instance.getJsonString("FREQUENT_CHATS");
        if(frequent != null && !frequent.isEmpty()) {
            JSONObject jsonObject = JsonUtils.parseJsonObject(frequent);
            if(jsonObject!=null){
                freqJson = jsonObject;
            }
        }
        return freqJson;
    }

    /**
     * Empty text is ignored, so clearing a draft needs removeDraftMessage.
     */
    public void saveDraftMessage(String chatId,String draftMessage){
        if(chatId==null || chatId.isEmpty() || draftMessage==null || draftMessage.isEmpty()) {
            return;
        }
        if(draftMessages==null){
            draftMessages = new JSONObject();
        }
        JsonUtils.putString(draftMessages,chatId,draftMessage);
    }

    /**
     * Sends to a person who may have no chat yet. The contact is resolved by id, then by number in
     * the contact table, then by the normalized id. The id is rewritten to the Core domain, an
     * existing chat is reused or a new Chat is created, the chat is unarchived if needed, and the
     * send runs on the executor.
     */
    public synchronized AChat sendMessageToAuthor(Message message, Author author, final OutcomeListener callback, final ChatController.MessageSentListener sentCallback) {
        // Basic validation
        if (author == null || message == null) {
            Logger2.debug(TAG,"receiver or message is null!!");
            return null;
        }
        message.setChatType("chat");
        // Prepare the message before sending
        decorateMessage(message);
        // Normalize the receiver ID
        String id =  author.getId();
        if (id == null || id.isEmpty()) {
            Logger2.debug(TAG,"NULL RECEIVER ID");
            return null;
        } else {
            AChat savedChat = null;
            Contact contact = null;
            final boolean newChat;
            contact = ChatContactManager.getInstance().getContactById(id);
            if (contact == null) {
                List<Contact> contacts = DatabaseHub.goChatContactRepository.getContactsForNumber(JidUtils.stripDomain(id));
                if(contacts!=null && contacts.size()>0){
                    contact = contacts.get(0);
                }
            }
            id = id.replace("@" + ThemeHelper.xmppDomainName, "");
            id = id.replace("@" + ThemeHelper.kcaXmppDomainName, "");
            id = id.concat("@" + Core.INSTANCE.getXmppDomainName());
            if (contact == null) {
                contact = ChatContactManager.getInstance().getContactById(id);
            }
            // Normalize
            String chatKey = toChatKey(id);

            if (chatsById != null && chatsById.containsKey(chatKey)) {
                savedChat =  chatsById.get(chatKey);
                if (savedChat != null) {
                    savedChat.addDbMessage(message);
                }
                newChat = false;
            } else {
                // Create and add new chat model
                savedChat = new Chat();
                savedChat.setId(id);
                // Save message
                savedChat.addDbMessage(message);
                newChat = true;
                addChatToList(savedChat);
            }
            if (savedChat != null) {
                savedChat.setLastDbMessage(message);

                // isArchivedChat also catches chats held only in the archive collections, not just
                // those whose flag is set.
                if (savedChat.isArchived() || isArchivedChat(chatKey)) {
                    savedChat.setIsArchived(false);
                    persistChat(savedChat);
                }
            }
            // Add receiver if not existed in contact list
            if (contact == null) {
                contact = new Contact();
                contact.setId(id);
                contact.setPhoneNumber(author.getPhoneNumber());
                contact.setName(author.getName());
            }
            if (savedChat instanceof Chat) {
                ((Chat)savedChat).setContact(contact);
            }

            // The status is set to the value "N" before the send starts.
            message.setStatus("N");
            savedChat.setLastDbMessage(message);
            refreshChatsView();
            sendCallback = callback;
            // Only for a new chat: its creation is requested on the main thread.
            if (newChat) {
                AChat finalSavedChat = savedChat;
                final Runnable post = () -> postChatOpened(finalSavedChat);
                ChatActionController.getInstance().runOnMainThread(post);
            }
            // Send message
            AChat finalSavedChat1 = savedChat;
            ChatActionController.executor.execute(
                    () -> sendMessageAsync(message, finalSavedChat1, callback, sentCallback));

            // For local notification delay
            String chatId = CommonUtils.normalizeContact(AppPreferences.instance.getOwnJid());
            PeriodicRefresher.getInstance().onMessageUpdate(message, chatId,
                    CommonUtils.normalizeContact(id));
            incrementFrequentChat(savedChat.getId());
            return savedChat;
        }
    }

    /**
     * Returns "" both when no draft exists and when chatId is null or empty.
     */
    public String getDraftMessage(String chatId) {
        if (chatId != null && !chatId.isEmpty()) {
            if (draftMessages != null && draftMessages.has(chatId)) {
                return draftMessages.optString(chatId);
            }
        }
        return "";
    }

    /**
     * Adds the message id with value true to the persisted set; clearAllData does not remove this
     * preference, so the set keeps growing.
     */
    public void markChannelNotificationPushed(String messageId) {
        AppPreferences preferences = AppPreferences.instance;
        String pushed = preferences.getJsonString("CHANNEL_PUSHED_NOTIFICATIONS");
        JSONObject notifications;
        if (pushed != null && !pushed.isEmpty()) {
            notifications = JsonUtils.parseJsonObject(pushed);
        } else {
            notifications = new JSONObject();
        }
        if (notifications == null) {
            notifications = new JSONObject();
        }
        JsonUtils.putObject(notifications, messageId, Boolean.TRUE);
        preferences.putString("CHANNEL_PUSHED_NOTIFICATIONS", notifications.toString());
    }

    /**
     * Sends the current username as a query parameter; the callback gets whatever
     * JsonUtils.parseJsonObject returns for the response.
     */
    public RequestHandle getNewContactsPN(JsonObjectListener callback){
        String url = ServiceManager.buildUrl("/misc/getNewContactsPN") + "?username=" + Core.INSTANCE.getUsername();
        RequestHandle requestHandle = HttpClient.request(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                if(callback!=null){
                    callback.onJsonObject(jsonObject);
                }
            }
        });
        return requestHandle;
    }

    /**
     * Appends the contacts to the current list and rebuilds contactsByJid keyed by stripped jid,
     * keeping the first contact per key. The list is then replaced by the map's values, so it is
     * deduplicated but in HashMap order. An empty or null input changes nothing, and exceptions
     * are logged.
     */
    public synchronized void setContacts(List<Contact> contacts) {
        try {

            if (contacts == null || contacts.size() == 0) return;
            if (blockedContacts != null) {
                blockedContacts.addAll(contacts);
            } else {
                blockedContacts = contacts;
            }
            contactsByJid = new HashMap<>();
            String jid;
            for (Contact c : blockedContacts) {
                jid = JidUtils.stripDomain(c.getId());
                if (!contactsByJid.containsKey(jid)) {
                    contactsByJid.put(jid, c);
                }
            }
            blockedContacts = new ArrayList<>();
            blockedContacts.addAll(contactsByJid.values());
        }catch (Exception e){
            if(e.getMessage()!=null) {
                Logger2.error(TAG,e.getMessage());
            }
        }
    }

    /**
     * Finds or adds the chat, maps a titled group chat by title, stores the message, takes the
     * chat out of the archive, re-sorts, copies the incoming unread count and raises the badge
     * unless the message is a group or attendance event, then announces the change.
     */
    public synchronized void onMessageReceived(AChat chat, Message message) {
        if (chat == null || message == null) {
            return;
        }

        // Try to find existing chat in the system
        AChat existingChat  = findExistingChat(chat);
        // If chat does not exist, add it to the chat list
        if (existingChat == null) {
            addChatToList(chat);
            existingChat = chat;
        }

        if (chat instanceof GroupChat) {
            GroupChat groupChat  = (GroupChat) chat;
            if (groupChat.getTitle() != null && !groupChat.getTitle().isEmpty()) {
                // Map group chat by its title so UI can find it quickly
                if (chatsByTitle != null) {
                    chatsByTitle.put(groupChat.getTitle(), groupChat);
                }
            }
        }

        // Store the message on the chat
        existingChat.addDbMessage(message);
        existingChat.setLastDbMessage(message);

        // If the chat was archived earlier, we must remove it from the archived list
        if (isArchivedChat(chat.getId())) {
            String key = toChatKey(existingChat.getId());
            if (archivedChatsById != null && archivedChatsById.containsKey(key)) {
                archivedChatsById.remove(key);
                // Rebuild the archived list because we removed a chat
                archivedChats = new ArrayList<>(archivedChatsById.values());
                // Notify UI to reflect the dearchived chat
                NotificationHub.dispatch("NOTIFY_ARCHIVED_CHAT", chat);
                Logger2.debug(TAG, "Receive message from archived chat, archived count=" + String.valueOf(archivedChats.size()));
            }
            // Re-add to chatsById to normalize
            if (key != null && !chatsById.containsKey(key)) {
                addChatToList(chat);
            }
        }

        if (recentChats != null && recentChats.size() > 0) {
            try {
                // Sort to keep latest message at top of chat list
                ChatSorter chatSorter =  new ChatSorter();
                chatSorter.sortChats(recentChats);
            } catch (Exception er) {
                DebugLog.logError(er);
            }
        }

        // The stored chat takes the incoming object's unread count instead of adding to its own.
        existingChat.setUnreadCount(chat.getUnreadCount());
        // Increase badge only for real messages
        // Avoid counting group events or attendance events
        if (!MessageBodyHelper.isGroupEvent(message) && !isAttendanceEvent(message)) {
            incrementBadge(chat.getId());
        }

        // Notify UI that chat list has changed
        NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", existingChat);

    }

    /**
     * Sends the username and the given status as JSON parameters; the callback gets the parsed
     * response.
     */
    public RequestHandle setNewContactsPN(int status, JsonObjectListener callback){
        String url = ServiceManager.buildUrl("/misc/setNewContactsPN");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params,"username",Core.INSTANCE.getUsername());
        JsonUtils.putInt(params,"status",status);
        RequestHandle requestHandle = HttpClient.request(url, params, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = JsonUtils.parseJsonObject(response);
                if(callback!=null){
                    callback.onJsonObject(jsonObject);
                }
            }
        });
        return requestHandle;
    }

    /**
     * Writes the display name (nickname first, then full name) and the phone number into the
     * message body, and sets the group sender to the own jid. The body is only rewritten when both
     * it and the profile are present; the sender is set in either case.
     */
    public synchronized void decorateMessage(Message message) { // add user fields
        // safety check message
        if(message==null){
            return;
        }
        Core core = Core.INSTANCE;
        // get current user profile
        Profile me = core.getCurrentProfile();

        // get message body
        JSONObject body = message.getBodyObject();

        // sometimes profile/body not ready (guards for safety)
        if(body!=null && me!=null){
            // get current user data to show inside message
            String name = me.getNickName();          // nickname
            String firstName = me.getName();         // full name
            String phone = core.getCurrentMSIDN();  // phone number

            // save name inside message body
            if(name!=null && !name.isEmpty()){
                JsonUtils.putString(body,"displayname",name);
            }
            else if(firstName!=null && !firstName.isEmpty()){
                JsonUtils.putString(body,"displayname",firstName);
            }

            // save phone number inside message
            JsonUtils.putString(body,"mobile_number",phone);

            // put updated body back to message (convert json to string)
            message.setMsgBody(body.toString());

        }
        // set sender jid (used in one to one or group)
        String myJid = core.getCurrentJid();
        message.setGroupChatSender(myJid);
    }

    /**
     * Returns "" when the app is in the background, no navigation or chat view is shown, the chat
     * is null, or the view is a broadcast view; otherwise returns the open chat's id.
     */
    public String getCurrentChatId(){
        String currentChatId = "";
        if (!App.instance.inBackground){
            NavigationView view = ChatActionController.getInstance().getNavigation();
            if(view!=null) {
                BaseView baseView = view.getCurrentView();
                if(baseView instanceof ChatView){
                    ChatView chatView = (ChatView) baseView;
                    if(chatView.getCurrentChat()!=null && !(chatView instanceof BroadCastChatView)){
                        currentChatId = chatView.getCurrentChat().getId();
                    }
                }
            }
        }
        return currentChatId;
    }

    /**
     * Clears all chats on the service side, reloads the local list and applies it through
     * onChatsLoaded on the main thread. The callback gets true after success and false on error.
     */
    public synchronized void reloadChats(final PermissionCallback callback) {
        if (messageService == null) {
            messageService = new ChatController();
        }
        messageService.resetAllChats(new CompletionCallback() {
            private static void notifyResult(PermissionCallback cb) {
                if (cb != null){
                    cb.onResult(false);
                }
            }
            @Override
            public void onError(int errorCode) {
                ChatActionController.getInstance().runOnMainThread(()->notifyResult(callback));
            }

            @Override
            public void onSuccess() {
                ChatLoader.loadRecentChats(new ChatLoader.ChatsCallback() {
                    private static void applyChats(ChatList e, PermissionCallback cb) {
                        ChatManager.getInstance().onChatsLoaded(e);
                        if (cb != null){
                            cb.onResult(true);
                        }
                    }

                    @Override
                    public void onChatsLoaded(List<AChat> chats) {
                        ChatList chatList = new ChatList(chats);
                        ChatActionController.getInstance().runOnMainThread(() -> applyChats(chatList, callback));
                    }
                });
            }
        });
    }

    /**
     * Checks run in this order: a request in flight (silent return), offline (alert and null), not
     * a bot (silent return), empty id or unknown bot (null). The new value flips 0 and 1, so a bot
     * with isMuted 0 sends 1. On status 0 the bot, chat, database and cache are updated and
     * "muteValue" is added to the response.
     */
    public void toggleBotMute(AChat chat, final JsonObjectListener callback){
        if(muteRequest!=null ){
            return;
        }

        if(!ChatActionController.getInstance().isNetworkAvailable()){
            App.instance.showAlertPopup(ThemeHelper.getString("no_connection_found_services"));
            if(callback!=null) {
                callback.onJsonObject(null);
            }
            return;
        }
        if(!(chat instanceof BotChat)){
            return;
        }
        String botId = chat.getId();
        if(botId==null || botId.isEmpty()) {
            if(callback!=null) {
                callback.onJsonObject(null);
            }
            return;
        }

        BotChat botChat = (BotChat)chat;
        Bot bot = botChat.getBot();
        if(bot==null){
            bot = DatabaseHub.botRepository.findById(botId);
        }
        if(bot==null){
            if(callback!=null) {
                callback.onJsonObject(null);
            }
            return;
        }

        int updatedValue = bot.isMuted()==0?1:0;
        EventTracker.trackBotChat(bot.getName(),bot.isMuted()==0?"Mute":"UnMute");
        Logger2.debug(TAG,"toggleMuteBotNow:updatedValue="+updatedValue);
        Logger2.debug(TAG,"toggleMuteBotNow:chatMutedValue="+chat.isMute());
        final int value = updatedValue;
        final Bot target = bot;
        final AChat targetChat = chat;
        muteRequest = ServiceManager.getInstance().analyticsManager.muteBot(botId, value, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                muteRequest=null;
                if(response!=null && response.has("status") && response.optInt("status")==0){
                    target.setIsMuted(value);
                    targetChat.setMute(value == 1);
                    DatabaseHub.botRepository.update(target);
                    ServiceManager.getInstance().analyticsManager.cacheBot(target);
                    JsonUtils.putInt(response,"muteValue",value);
                    if(callback!=null) {
                        callback.onJsonObject(response);
                    }
                }else{
                    if(callback!=null) {
                        callback.onJsonObject(null);
                    }
                }
            }
        });
    }

    /**
     * Keyed by message id; a second message with the same id replaces the first.
     */
    public synchronized void addPendingMessage(Message message) {
        if (message != null && message.getMid() != null) {
            if (pendingMessages == null) {
                pendingMessages = new HashMap<>();

            }
            pendingMessages.put(message.getMid(), message);
        }
    }


    /**
     * Same flow as toggleBotMute but for channels; the stored channel row is preferred over the
     * chat's Channel object when both exist.
     */
    public void toggleChannelMute(AChat chat, final JsonObjectListener callback){
        if(muteRequest!=null ){
            return;
        }

        if(!ChatActionController.getInstance().isNetworkAvailable()){
            App.instance.showAlertPopup(ThemeHelper.getString("no_connection_found_services"));
            if(callback!=null) {
                callback.onJsonObject(null);
            }
            return;
        }
        if(!(chat instanceof ChannelChat)){
            return;
        }


        String channelId = chat.getId();
        if(channelId==null || channelId.isEmpty()) {
            if(callback!=null) {
                callback.onJsonObject(null);
            }
            return;
        }

        ChannelChat channelChat = (ChannelChat)chat;
        Channel channel = DatabaseHub.channelRepository.getChannelById(channelId);
        if(channel==null) {
            channel = channelChat.getChannel();
        }
        if(channel==null){
            if(callback!=null) {
                callback.onJsonObject(null);
            }
            return;
        }

        int updatedValue = channel.isMuted()==0?1:0;
        EventTracker.trackChannelChat(channel.getName(),channel.isMuted()==0?"Mute":"UnMute");
        Logger2.debug(TAG,"toggleMuteChannelNow:updatedValue="+updatedValue);
        Logger2.debug(TAG,"toggleMuteChannelNow:chatMutedValue="+chat.isMute());
        final int value = updatedValue;
        final Channel target = channel;
        final AChat targetChat = chat;
        String goodUsername = Core.INSTANCE.getUsername();
        muteRequest = ServiceManager.getInstance().syncManager.muteChannel(
                channelId, goodUsername, value, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                muteRequest=null;
                if(response!=null && response.has("status") && response.optInt("status")==0){
                    target.setIsMuted(value);
                    targetChat.setMute(value == 1);
                    DatabaseHub.channelRepository.updateChannel(target);
                    ServiceManager.getInstance().syncManager.cacheChannel(target);
                    JsonUtils.putInt(response,"muteValue",value);
                    if(callback!=null) {
                        callback.onJsonObject(response);
                    }
                }else{
                    if(callback!=null) {
                        callback.onJsonObject(null);
                    }
                }
            }
        });
    }

    /**
     * Stores the id as given without normalization, so removePendingChat removes both the full and
     * the stripped forms.
     */
    public synchronized void addPendingChatId(String chatId) {
        if (pendingChatIds != null && !pendingChatIds.contains(chatId)) {
            pendingChatIds.add(chatId);

        }
    }

    /**
     * Dispatches a service reply by its request action string; unknown actions are ignored.
     */
    public synchronized void onBusEvent(ServiceEnvelope evt) {
        String action = evt.request.action;
        CoreResult event = evt.event;
        switch (action) {
            case "getMessages":
                // Replies are counted there against chatsToLoad to decide when to post the list.
                onMessagesLoaded(evt);
                break;
            case "getAllChats":
                Logger2.logTiming(ChatActionController.getInstance().date,
                        "MESSAGE_GET_ALL_CHATS");
                onChatsLoaded(evt.event);
                break;
            case "updateChatList":
                ChatActionController.getInstance().requestAllChats();
                break;
            case "sendMessage":
                // One-shot: the listener is cleared after use, so a later reply for the same send
                // finds nothing to notify.
                if (event instanceof ErrorResponse) {
                    if (sendCallback != null) {
                        sendCallback.onOutcome(false, null, (ErrorResponse) event);
                        sendCallback = null;
                    }
                } else {
                    if (sendCallback != null) {
                        sendCallback.onOutcome(true, event, null);
                        sendCallback = null;
                    }
                }
                break;
            case "receivedMessage":
                boolean messageFailed = (event instanceof ErrorResponse);
                break;
            case "deleteMessage":
                // A null event counts as success too, and the listener is cleared in all cases.
                if (event != null) {
                    if (deleteMessageCallback != null) {

                        if (event instanceof ErrorResponse) {
                        deleteMessageCallback.onOutcome(false, null, (ErrorResponse) event);
                        } else {
                            // A non-null event that is not an error counts as a successful delete,
                            // as does a null event.
                            deleteMessageCallback.onOutcome(true, event, null);
                        }

                    }

                } else {
                    if (deleteMessageCallback != null) {
                        deleteMessageCallback.onOutcome(true, null, null);
                    }
                }
                deleteMessageCallback = null;
                break;
            case "createChat":
                if (event instanceof ErrorResponse) {
                    if (createChatCallback != null) {

                        createChatCallback.onOutcome(false, null, (ErrorResponse) event);
                    }

                } else {
                    if (createChatCallback != null) {

                        createChatCallback.onOutcome(true, event, null);
                    }

                }

                createChatCallback = null;
                createChatListener = null;
                break;
            case "clearAllChatMessages":
                // Unless the chat is a bot, a security notice message is inserted first; openChat
                // then resets the chat's messages and requests them again.
                if (event instanceof ChatItem) {

                    AChat chat =((ChatItem) event).getChat();
                    if(chat!=null && !(chat instanceof BotChat)) {
                        Message markSecurity = ChatActionController.getInstance().createSecurityMessage(chat);
                        if(markSecurity!=null) {
                            DatabaseHub.messageRepository.insertMessage(markSecurity);
                        }

                    }
                    openChat(chat);
                }
                break;
            case "clearAllChatsMessages":
                // Wipes local message state, posts the emptied list and then asks the service for
                // a fresh chat list.
                clearAllChatMessages();
                ChatActionController.getInstance().postChatList(recentChats);
                ChatActionController.getInstance().requestAllChats();

                break;
            case "downloadMessageMedia":
                // A failure notifies and removes the listener. A success keeps it registered,
                // since more updates can follow for the same message.
                if(evt.event instanceof TransferError){
                    TransferError err = ((TransferError)evt.event);
                    String messageId = err.getMessageId();
                    if ( mediaCallbacks!=null && mediaCallbacks.containsKey(messageId)) {
                        mediaCallbacks.get(messageId).onVerified(false, null,err);
                        mediaCallbacks.remove(messageId);
                    }
                    break;
                }
                DownloadResult dowlnload = ((DownloadResult)evt.event);
                String uuid = dowlnload.getMessageId();
                if ( mediaCallbacks!=null && mediaCallbacks.containsKey(uuid)) {
                    mediaCallbacks.get(uuid).onVerified(true, event, null);
                }
                break;
            case "clearChatReceived":
                // for both sides
                NotificationHub.dispatch("CLEAR_CHAT", event);
                break;
            case "deleteChat":
                NotificationHub.dispatch("DELETE_CHAT", event);
                break;
            case "deleteAllChats":
                // Broadcast and channel collections are kept here; only the normal and archived
                // chat state and group titles are reset before reloading.
                archivedChats = new ArrayList();
                archivedChatsById = new HashMap<>();
                chatsByTitle = new HashMap<>();
                chatsById = new HashMap<>();
                recentChats = new ArrayList<>();
                ChatActionController.getInstance().postChatList(recentChats);
                ChatActionController.getInstance().requestAllChats();
                break;
            case "archiveAllChats":
                ChatActionController.getInstance().requestAllChats();
                break;
            case "deleteGroup":
                ChatActionController.getInstance().requestAllChats();
                break;
            case "getAllArchivedChats":
                Logger2.debug(TAG,"From Bus Response:MESSAGE_GET_ALL_ARCHIVED_CHATS");
                if (evt.event instanceof ChatList) {
                    // Replaces the archive with the service list; the map keeps the first chat for
                    // each key. The loader popup is hidden whatever event arrives.
                    archivedChats = ((ChatList) evt.event).getChats();
                    archivedChatsById = new HashMap<>();
                    for (AChat chat : archivedChats) {
                        String id = toChatKey(chat .getId());
                        if (!archivedChatsById.containsKey(id)) {
                            archivedChatsById.put(id, chat );
                        }
                    }

                    refreshChatsView();
                } else {
                    refreshChatsView();
                }
                LoaderPopupView.getInstance().hide();

                break;
            case "dearchiveAllChat":
                Logger2.debug(TAG,"From Bus Response:MESSAGE_DEARCHIVE_ALL_CHAT");
                // Empties the active and archived collections and requests the full list again, so
                // every chat comes back routed from scratch.
                resetChatState();

                break;
            case "messageReceived":
                Logger2.debug(TAG,"From Bus Response:MESSAGE_MESSAGE_RECEIVED");
                if (evt.event != null) {
                    AChat chat  = evt.event instanceof ChatMessage2 ? ((ChatMessage2) evt.event).getChat() : ((ChatItem) evt.event).getChat();
                    addChatIfMissing(chat);
                    if (evt.event instanceof ChatMessage2) {
                        trackPaymentMessage(((ChatMessage2)evt.event).getMessage());
                    }
                }

                break;

            case "unblockContact":
            // Block and unblock both refresh the contact's profile for the ARG_ID argument and
            // store it under the stripped id.
            case "blockContact": {
                ServiceMessage request = evt.request;
                if (request != null) {
                    Bundle arguments = request.arguments;
                    if (arguments != null) {
                        String contactId = arguments.getString("ARG_ID");
                        if (contactId != null && !contactId.isEmpty()) {
                            UserProfileManager.getInstance().getXmppProfile(contactId,
                                    new ContactManager.JsonCallback() {
                                        @Override
                                        public void onJsonResult(JSONObject profileJson) {
                                            String cid = JidUtils.stripDomain(contactId);
                                            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().updateContactFromJson(cid, profileJson, true);
                                        }
                                    });
                        }
                    }
                }
                break;
            }
            case "getGroupParticipants":
            default:
                break;


        }
    }

    /**
     * Flips the stored pin flag of the channel and toggles its entry in pinnedChats; canPinMore is
     * not consulted here.
     */
    public void togglePinChannel(AChat chat)
    {
        if(chat instanceof ChannelChat){
            String channelId = chat.getId();
            ChannelRepository channelRepository = DatabaseHub.channelRepository;
            Channel channel = channelRepository.getChannelById(channelId);
            if(channel!=null){
                channel.setIsPinned(channel.isPinned()==0?1 : 0);
                channelRepository.updateChannel(channel);

                if(pinnedChats==null) {
                    pinnedChats  = new JSONObject();
                }

                if(pinnedChats.has(channelId)) {
                    pinnedChats.remove(channelId);
                }else{
                    JsonUtils.putObject(pinnedChats,channelId,chat);
                }
            }
        }
    }

    /**
     * Only the stored archived flag is set; the in-memory collections are left for archiveChat to
     * update.
     */
    public void archiveBot(AChat baseChat){

        if(baseChat instanceof BotChat){
            BotRepository botRepository = DatabaseHub.botRepository;
            Bot bot = botRepository.findById(baseChat.getId());
            if (bot != null) {
                bot.setIsArchived(1);
                botRepository.update(bot);
            }
        }
    }

    /**
     * Removes the id from pinnedChatsById under both its prefix and its full form, drops list
     * entries that match either form, and saves the list.
     */
    public synchronized void unpinChat(String jid) {
        if (jid == null || jid .isEmpty()) {
            return;
        }

        String goodId = jid.split("@")[0];
        // Remove from id based store
        if (pinnedChatsById != null) {
            pinnedChatsById.remove(goodId);
            pinnedChatsById.remove(jid);
        }

        // Remove from ordered ids list
        if (pinnedChatIds != null  && pinnedChatIds.length() > 0) {
            JSONArray updatedList = new JSONArray();
            int len = pinnedChatIds.length();
            String chatId;
            for (int i = 0; i < len; i++) {
                chatId = pinnedChatIds.optString(i);
                String[] split = chatId.split("@");
                if (!jid.equalsIgnoreCase(chatId) && !goodId.equalsIgnoreCase(split[0])) {
                    updatedList.put(chatId);
                }
            }
            pinnedChatIds = updatedList;

        }
        if(pinnedChatIds != null) {
            // Save pinned ids list to preferences
            PrefsStore.putString("PINNED_CHATS", pinnedChatIds.toString());
        }
    }

    /**
     * Only the stored channel row is changed; in-memory collections are not touched here.
     */
    public void archiveChannel(AChat chatModel) {
        if(chatModel instanceof ChannelChat){
            ChannelRepository channelRepository = DatabaseHub.channelRepository;
            Channel channel = channelRepository.getChannelById(chatModel.getId());
            if(channel!=null){
                channel.setIsArchived(1);
                channelRepository.updateChannel(channel);
            }
        }
    }

    /**
     * Blocking appends to the list even if the contact is already there, while the map keeps one
     * entry per stripped jid. Unblocking removes the first list entry with the same id.
     */
    public synchronized void updateBlockedContact(Contact contact) {
        if (contact == null) {
            return;
        }
        String jid = JidUtils.stripDomain(contact.getId());
        if (contact.isBlocked()) {
            if (blockedContacts == null) {
                blockedContacts = new ArrayList<>();
            }
            if (contactsByJid == null) {
                contactsByJid = new HashMap<>();
            }
            blockedContacts.add(contact);
            if (!contactsByJid.containsKey(jid)) {
                contactsByJid.put(jid, contact);
            }
        } else {
            if (contactsByJid != null && contactsByJid.containsKey(contact.getId())) {
                contactsByJid.remove(jid);
            }
            if (blockedContacts != null && blockedContacts.size() > 0) {
                for (Contact u : blockedContacts) {
                    if (u.getId().equals(contact.getId())) {
                        blockedContacts.remove(u);
                        break;
                    }
                }

            }

        }
    }

    /**
     * Adds channel pins and pinned ids: with 2 channel pins and 1 pinned id the total is 3, and 3
     * < 3 is false, so no more pins are allowed.
     */
    public synchronized boolean canPinMore() {
        int onPinCount = pinnedChats == null ? 0 : pinnedChats.length();
        int unpinned = pinnedChatIds == null ? 0 : pinnedChatIds.length();
        onPinCount += unpinned;
        return (onPinCount < MAX_PINNED_CHATS);
    }


    /**
     * Only updates a channel chat already cached by its raw id; other channels are ignored.
     */
    public void updateChannelInfo(Channel updatedChannel)
    {
        String channelId = updatedChannel.getId();
        if(channelChatsById!=null && channelChatsById.containsKey(channelId)) {
            ChannelChat channelChat =channelChatsById.get(channelId);
            channelChat.updateChannelInfo(updatedChannel);
        }
    }

    /**
     * Drops the message from the pending map and deletes its local file through a fresh
     * ChatController.
     */
    public synchronized void deleteMessageAndNotify(String chatId, Message message, final OutcomeListener callback){
        removePendingMessage(message);
        ChatController messageService = new ChatController();
        messageService.deleteMessageFile(message);
    }

    /**
     * Rebuilds both pin stores from preferences. For example, the stored list ["a@x"] gives
     * pinnedChatsById {"a":"a@x"}. Missing or empty data leaves both stores empty.
     */
    public synchronized void loadPinnedChats() {
        pinnedChatIds = new JSONArray();
        pinnedChatsById = new JSONObject();

        String pinnedChatPref = PrefsStore.getString("PINNED_CHATS");

        // Parse stored pinned list
        if (pinnedChatPref != null && !pinnedChatPref.isEmpty()) {
            JSONArray ids = JsonUtils.parseJsonArray(pinnedChatPref);
            if (ids != null && ids.length() > 0) {
                int len = ids.length();
                String chatId;
                String[] split;
                for (int i = 0; i < len; i++) {
                    chatId = ids.optString(i);
                    split = chatId.split("@");
                    // Store by prefix id
                    JsonUtils.putString(pinnedChatsById,split[0],chatId);
                }
                pinnedChatIds = ids;
            }
        }
    }

    /**
     * Copies the newest stored message text of the channel into its database row and into the
     * cached chat's Channel. With no stored message it only logs the last read date.
     */
    public void updateChannelLastMessage(String channel_id) {
        List<ChannelMessage> localMsgs = DatabaseHub.channelMessageRepository.getRecent(channel_id, 1);
        Message msgdb = null;
        ChannelRepository channelRepository;

        if (localMsgs != null && localMsgs.size() > 0) {
            msgdb = localMsgs.get(0).getDatabaseMessage();
            if (msgdb != null) {
                channelRepository = DatabaseHub.channelRepository;
                Channel channel = channelRepository.getChannelById(channel_id);
                String lastMessage = msgdb.getAllMediaMessageInfo();
                channel.setLastMessage(lastMessage);
                channelRepository.updateChannel(channel);
                ChannelChat channelChat = getChannelChat(channel_id);
                if(channelChat!=null){
                    if(channelChat.getChannel()!=null) {
                        channelChat.getChannel().setLastMessage(lastMessage);
                    }
                }
            }
        } else {
            String lastRead = ServiceManager.getInstance().syncManager.getLastReadDate(channel_id);
            if(lastRead!=null && !lastRead.isEmpty()){
                Logger2.debug("chan_vns","lastReadDate="+lastRead);
            }
        }
    }

    /**
     * Moves the group chat to its new title; nothing happens when the old title is unknown.
     */
    public synchronized void renameGroupKey(String oldName,String newName)
    {
        if(oldName!=null && newName!=null ){
            if(chatsByTitle!=null && chatsByTitle.containsKey(oldName)) {
                AChat chat =chatsByTitle.get(oldName);
                chatsByTitle.remove(oldName);
                chatsByTitle.put(newName,chat);
            }
        }
    }

    /**
     * True when there are active chats or archived chats.
     */
    public synchronized boolean hasChats() {
        if(recentChats!=null && recentChats.size()>0){
            return true;
        }
        return archivedChats!=null && archivedChats.size()!=0;
    }

    /**
     * True only for event messages whose body has event_type equal to "event_attendance" in any
     * case; onMessageReceived uses it to leave the badge unchanged.
     */
    public boolean isAttendanceEvent(Message message) {
        if("event_message".equals(message.getMsgType())) {
            JSONObject body = MessageBodyHelper.getEventMessageBody(message);
            if(body!=null) {
                if (body.has("event_type")) {
                    String event_type = body.optString("event_type");
                    if (event_type.equalsIgnoreCase("event_attendance")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keyed by message id; putMediaCallback replaces any listener already registered for it.
     */
    public synchronized void registerMediaCallback(Message message, VerificationListener callback) {
        if(message==null) {
            return;
        }
        String msgKey = message.getMid();
        putMediaCallback(msgKey, callback);
    }

    /**
     * Drops all chat and contact collections to null, resets pins and drafts, clears pending ids,
     * removes the stored badge entry and the stored pins. badgeCount, frequent counts and media
     * listeners are kept.
     */
    public synchronized void clearAllData()
    {
        chatsById = null;
        channelChatsById =null;
        chatsByTitle = null;
        broadcastChatsById= null;
        contactsByJid = null;
        recentChats = null;
        broadcastChats = null;
        blockedContacts = null;
        archivedChats =null;
        archivedChatsById =null;
        pinnedChatIds = new JSONArray();
        pinnedChatsById = new JSONObject();
        draftMessages = new JSONObject();
        if(pendingChatIds !=null) {
            pendingChatIds.clear();
        }
        PrefsStore.remove("badge_messages");
        ETNotificationManager.INSTANCE.updateBadgerCount();
        PrefsStore.putString("PINNED_CHATS", "");
    }

    /**
     * Returns true when chatKey is recorded by addDeletedChannelMessage as a deleted message id
     * for chatId.
     */
    public boolean hasDraft(String chatId,String chatKey)
    {
        if(chatId==null || chatKey==null || channelDeletedMessages ==null){
            return false;
        }
        JSONObject deletedMessages = channelDeletedMessages.get(chatId);
        if(deletedMessages!=null && deletedMessages.has(chatKey)){
            return true;
        }
        return false;
    }

    /**
     * Does nothing while the map is null; otherwise stores the listener, replacing any previous
     * one for the id.
     */
    public synchronized void putMediaCallback(String msgKey, VerificationListener callback) {
        if(mediaCallbacks==null) {
            return;
        }
        if (mediaCallbacks.containsKey(msgKey)) {
            mediaCallbacks.remove(msgKey);
        }
        mediaCallbacks.put(msgKey, callback);
    }

    /**
     * First opens each visible bot, which resets its messages and requests them again. Then
     * non-channel recent chats lose their messages, last message and unread count and leave the
     * pending list; archived non-channel chats lose their messages and last message. The list is
     * then posted.
     */
    public synchronized void clearAllChatMessages() {
        int i;
        AChat chat;
        addVisibleBots();
        if(recentChats!=null && recentChats.size()>0) {
            int size = recentChats.size();
            for (i = 0; i < size; i++) {
                chat = recentChats.get(i);
                if(chat instanceof  ChannelChat){
                    continue;
                }
                chat.setDataBaseMessages(null);
                chat.setLastDbMessage(null);
                chat.setUnreadCount(0);
                if (pendingChatIds.contains(chat.getId()))
                    pendingChatIds.remove(chat.getId());
            }
        }

        if(archivedChats!=null && archivedChats.size()>0){
            for (i = 0; i < archivedChats.size(); i++) {
                chat =archivedChats.get(i);
                if(chat instanceof  ChannelChat){
                    continue;
                }
                chat.setDataBaseMessages(null);
                chat.setLastMessage(null);
                chat.setLastDbMessage(null);
                if(archivedChatsById.containsKey(chat.getId())){
                    archivedChatsById.put(chat.getId(),chat);
                }
            }
        }

        ChatActionController.getInstance().postChatList(recentChats);
    }

    /**
     * Returns false whenever archivedChats is null. Otherwise it checks the map with the id as
     * given and then scans the list comparing toChatKey forms.
     */
    public synchronized boolean isArchivedChat(String id) {
        if (id == null || id.isEmpty() || archivedChats == null) {
            return false;
        }
        if (archivedChatsById != null && archivedChatsById.containsKey(id)) {
            return true;
        }
        id = toChatKey(id);
        for (int i = 0; i < archivedChats.size(); i++) {
            if(archivedChats.get(i)==null || archivedChats.get(i).getId()==null){
                continue;
            }
            String chatId = archivedChats.get(i).getId();
            chatId = toChatKey(chatId);

            if (chatId.equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces any chat already stored under the same title.
     */
    public synchronized void cacheGroupChat(GroupChat groupChat) {
        if(groupChat==null || groupChat.getTitle()==null){
            return;
        }
        if (chatsByTitle == null) {
            chatsByTitle = new HashMap<>();
        }
        if (chatsByTitle.containsKey(groupChat.getTitle())) {
            chatsByTitle.remove(groupChat.getTitle());
        }
        chatsByTitle.put(groupChat.getTitle(),groupChat);

    }


    /**
     * Resets the chat's messages and shows it; see loadChatMessages.
     */
    public synchronized void openChat(AChat chat) {
        loadChatMessages(chat,true);
    }


    public synchronized boolean isContactKnown(String contactId) {
        Contact contact = getContactByJid(contactId);
        return contact!=null;
    }

    /**
     * Resets the badge and posts a getMessages request (its reply is handled by onMessagesLoaded).
     * It then clears the chat's unread count and last message and replaces its messages with an
     * empty list holding only the security label. The change is announced when display is set and
     * the chat had messages before, or the chat is a bot. Group chats also cancel their event
     * reminders.
     */
    public synchronized void loadChatMessages(AChat chat, boolean display) {
        if(chat==null || chat.getId()==null){
            return;
        }
        String chatKey = chat.getId();
        // Reset the badge for this chat
        JidUtils.resetBadgeCount(chatKey);
        BusSingleton.INSTANCE.postAction(ServiceMessages.getMessages(chat));

        AChat existingChat = null;
        if (chat instanceof BotChat) {
            existingChat = chat;
        } else {
            // A non-bot chat that is not held in the lists or archive returns early after the
            // request, so no local state changes.
            existingChat = findExistingChat(chat);
        }
        if (existingChat == null) {
            return;
        }

        ChatModel chatModel  = new ChatModel();
        chatModel.mChat = existingChat;
        chatModel .initMessages();
        chatModel.mChat.setLastDbMessage(null);
        chatModel.mChat.setUnreadCount(0);
        chat.setUnreadCount(0);

        Message securityLabel = ChatActionController.getInstance().createSecurityMessage(chat);

        // Computed before the message list is replaced below, so it reflects whether the chat had
        // messages on entry.
        boolean showSecurityLabel = (existingChat.getDataBaseMessages() == null
                || existingChat.getDataBaseMessages().size() == 0);
        existingChat.setDataBaseMessages(new ArrayList<Message>());
        if (securityLabel != null) {
            existingChat.addDbMessage(securityLabel);
        }
        if (display && (!showSecurityLabel || existingChat instanceof BotChat)) {
            NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", existingChat);
            ChatActionController.getInstance().observeChatList(chat);
        }
        if (chat instanceof GroupChat) {
            ChatMessageManager.getInstance().cancelEventReminders(chatKey);
        }
    }

    public synchronized boolean isMessagePending(String mid) {
        if (pendingMessages != null && mid != null) {
            return pendingMessages.containsKey(mid);

        }
        return false;
    }

    public void removeDraftMessage(String chatId){

        if (draftMessages != null) {
            draftMessages.remove(chatId);
        }
    }

    /**
     * Checks the live notification store first and then the persisted set written by
     * markChannelNotificationPushed; only the message id is checked in the persisted set.
     */
    public boolean isNotificationShown(String channelId,String messageId) {

        boolean exist = ETNotificationManager.INSTANCE.isMessageExist(channelId,messageId);
        if(exist)
            return true;

        String notifications = AppPreferences.instance.getJsonString("CHANNEL_PUSHED_NOTIFICATIONS");
        if(notifications!=null && !notifications.isEmpty())
        {
            JSONObject single = JsonUtils.parseJsonObject(notifications);
            if(single!=null)
            {
                return single.has(messageId);
            }
        }

        return false;
    }

    /**
     * Returns a non-Chat chat found for the contact id unchanged. Otherwise the found Chat, or a
     * new one, is linked to the contact and added. The callback runs synchronously on the calling
     * thread.
     */
    public synchronized void getOrCreateChat(final Contact contact, ChatCallback callback) {
        if(contact==null || contact.getId()==null){
            if(callback!=null) {
                callback.onChat(null);
            }
            return;
        }
        AChat existingChat = getChat(contact.getId());
        if (existingChat != null && !(existingChat instanceof Chat)) {
            if(callback!=null) {
                callback.onChat(existingChat);
            }
            return;
        }
        if (existingChat == null) {
            existingChat = new Chat();
            existingChat.setId(contact.getId());
        }
        // Link chat to contact sender
        ((Chat) existingChat).setContact(contact);
        addChatToList(existingChat);
        if(callback!=null) {
            callback.onChat(existingChat);
        }
        return;
    }

    /**
     * Checks the id prefix in both stores. pinnedChats is keyed by full channel id, so it matches
     * there only when the id has no '@'.
     */
    public synchronized boolean isPinned(String id) {
        boolean isPinned = false;
        if (id == null || id.isEmpty()) {
            return false;
        }
        // Use the part before '@' as the key
        String[] split = id.split("@");
        if(pinnedChatsById!=null){
            if(pinnedChatsById.has(split[0])){
                isPinned=true;
            }
        }
        // If not found in newer store, check old pinned map
        if (!isPinned && pinnedChats != null && pinnedChats.has(split[0])) {
            isPinned = true;
        }
        return isPinned;
    }

    /**
     * Replaces any pending create listener; the "createChat" bus reply notifies it once.
     */
    public synchronized void requestChatUpdate(AChat chat, OutcomeListener callback) {

        createChatCallback = callback;
        BusSingleton.INSTANCE.postAction(ServiceMessages.createChat(chat));
    }

    public void unarchiveBot(AChat chat){

        if(chat instanceof BotChat){
            BotRepository botRepository = DatabaseHub.botRepository;
            Bot bot = botRepository.findById(chat.getId());
            if (bot != null) {
                bot.setIsArchived(0);
                botRepository.update(bot);
            }
        }

    }

    public void unarchiveChannel(AChat chat){
        if(chat instanceof ChannelChat){
            ChannelRepository channelRepository = DatabaseHub.channelRepository;
            Channel channel = channelRepository.getChannelById(chat.getId());
            if(channel!=null) {
                channel.setIsArchived(0);
                channelRepository.updateChannel(channel);
            }
        }
    }

    /**
     * Groups, broadcasts and plain chats get their recent row written through
     * updateRecentWithArchive with their type. Channel and bot chats skip that step. In each case
     * removeChat then unarchives the chat and re-adds it to the active lists.
     */
    public void persistChat(AChat chat) {

        //safety
        if(chat==null) {
            return;
        }

        String chatType;
        if(chat instanceof GroupChat) {
            chatType = "groupchat";
        }else if(chat instanceof BroadcastChat) {
            chatType = "broadcast";
        }else if(chat instanceof  ChannelChat){
            removeChat(chat);
            return;
        }else if(chat instanceof BotChat){
            removeChat(chat);
            return;
        }else{
            chatType = "chat";
        }

        DatabaseHub.recentChatManager.updateRecentWithArchive("", chat.getId()
                , chatType, 0, 0,true,true);
        removeChat(chat);
    }

    /**
     * Example: a badge of 5 with count 3 leaves 2; with count 7 the badge drops to 0. The
     * remaining value is returned.
     */
    public synchronized int consumeBadge(int count) {
        int remaining = badgeCount;
        if (remaining < count) {
            badgeCount = 0;
            return badgeCount;
        }
        badgeCount = remaining - count;
        return badgeCount;
    }

    /**
     * Unlike clearAllData, keeps archived chats, pins, drafts and stored preferences.
     */
    public synchronized void clearCaches() {
        chatsById = null;
        recentChats = null;
        chatsByTitle = null;
        broadcastChatsById = null;
        blockedContacts = null;
        contactsByJid = null;
        channelChatsById = null;
        if (pendingChatIds != null) {
            pendingChatIds.clear();
        }
    }

    /**
     * Each visible bot goes through openChat, so one getMessages request is posted per bot.
     */
    public synchronized void addVisibleBots() {
        List<Bot> botlist = DatabaseHub.botRepository.getAll();
        if (botlist != null && botlist.size() > 0) {
            int len = botlist.size();
            Bot bot = null;
            for (int i = 0; i < len; i++) {
                bot = botlist.get(i);
                if (bot.getVisibility() > 0) {
                    openChat(new BotChat(bot));
                }
            }
        }
    }

    /**
     * The loaded contacts are applied on the main thread through the singleton; errors are
     * ignored.
     */
    public synchronized void fetchContacts() {
        ContactSync sync = new ContactSync();
        sync.loadContacts(new SampleContactListCallback() {
            private static void applyContacts(List list) {
                ChatManager.getInstance().setContacts(list);
            }

            @Override
            public void onContactsLoaded(final List<Contact> cls) {
                final Runnable post = () -> applyContacts(cls);
                ChatActionController.getInstance().runOnMainThread(post);
            }

            @Override
            public void onError(int code) {
            }
        });
    }


    /**
     * An error code equal to ResultCodes.six is handled like success: the chat is unpinned and
     * removed, and the callback gets onSuccess. Only the real success path also resets the badge
     * for the id.
     */
    public synchronized void deleteChat(AChat chat,CompletionCallback callback) {

        if(chat==null || chat.getId()==null) {
            return;
        }
        final String id  = chat.getId();
        if (pendingChatIds != null) {
            pendingChatIds.remove(id);
        }
        if (chatManagerApi == null) {
            chatManagerApi = new ChatActionHandler();
        }
        chatManagerApi.deleteChat(id, new CompletionCallback() {
            @Override
            public void onError(int errorCode) {
                if (errorCode == ResultCodes.six) {
                    if (isPinned(id)) {
                        unpinChat(id);
                    }
                    removeChatById(toChatKey(id));
                    if(callback!=null) {
                        callback.onSuccess();
                    }
                }else{
                    if(callback!=null) {
                        callback.onError(errorCode);
                    }
                }

            }

            @Override
            public void onSuccess() {
            if (isPinned(id)) {
                unpinChat(id);
            }
            JidUtils.resetBadgeCount(id);
            removeChatById(toChatKey(id));
            if(callback!=null) {
                callback.onSuccess();
            }

            }
        });
    }

    /**
     * The thread only starts resetAllChats; syncThread is cleared when a reload delivers a
     * non-null list, and until then further calls return at once.
     */
    public synchronized void startSyncThread() {
        if (syncThread != null) {
            return;
        }
        syncThread = new Thread(this::runSync);
        syncThread.start();
    }

    /**
     * Removes the chat under both its raw id and its toChatKey form, because different maps store
     * it under different forms.
     */
    public synchronized void removeChatFromCaches(AChat chat) {
        String id = chat.getId();
        String key = toChatKey(id);
        if (chatsById != null) {
            chatsById.remove(id);
            chatsById.remove(key);
        }
        if (broadcastChatsById != null) {
            broadcastChatsById.remove(id);
            broadcastChatsById.remove(key);
        }
        if (broadcastChats != null) {
            broadcastChats.remove(chat);
        }
        if (archivedChats != null) {
            archivedChats.remove(chat);
        }
        if (archivedChatsById != null) {
            archivedChatsById.remove(id);
            archivedChatsById.remove(key);
        }
        if (recentChats != null) {
            recentChats.remove(chat);
        }
        if (pendingChatIds != null) {
            pendingChatIds.remove(id);
            pendingChatIds.remove(key);
        }
    }

    /**
     * Pins are loaded before the chat list so rebuildChatList can place pinned chats; contacts are
     * fetched after the list is applied.
     */
    public synchronized void initChats() {
        loadPinnedChats();
        ChatLoader.loadRecentChats(new ChatLoader.ChatsCallback() {
            @Override
            public void onChatsLoaded(List<AChat> chats) {
                ChatManager.this.onChatsLoaded(new ChatList(chats));
                rebuildChatList();
                fetchContacts();
            }
        });
    }

    /**
     * The callback replaces any pending delete listener and is notified once by the
     * "deleteMessage" bus reply.
     */
    public synchronized void deleteMessage(AChat chat, String messageId, OutcomeListener callback) {
        deleteMessageCallback = callback;
        BusSingleton.INSTANCE.postAction(ServiceMessages.deleteMessage(chat, messageId));
    }

    /**
     * Updates the status of one message in memory and announces it with a JSON object holding
     * chat, messageId and messageStatus. Nothing happens unless chatsById exists and holds the key
     * or the chat is archived.
     */
    public synchronized void updateMessageStatus(String chatId, String messageId, String status) {
        if (chatId == null || messageId == null) {
            return;
        }
        String key = toChatKey(chatId);
        AChat chat = null;
        boolean inArchive = false;
        if (archivedChatsById != null && archivedChatsById.containsKey(key)) {
            chat = archivedChatsById.get(key);
            inArchive = true;
        }
        if (chatsById != null && (chatsById.containsKey(key) || inArchive)) {
            AChat activeChat = chatsById.get(key);
            // An active chat under the key wins; when only the archived copy exists, activeChat is
            // null and the archived chat is kept.
            if (activeChat != null || !inArchive) {
                chat = activeChat;
            }
            JSONObject statusUpdate = new JSONObject();
            JsonUtils.putObject(statusUpdate, "chat", chat);
            JsonUtils.putString(statusUpdate, "messageId", messageId);
            JsonUtils.putString(statusUpdate, "messageStatus", status);
            if (chat != null && chat.getDataBaseMessages() != null) {
                List<Message> dataBaseMessages = chat.getDataBaseMessages();
                // Search from the newest message
                for (int i = dataBaseMessages.size() - 1; i >= 0; i--) {
                    Message message = dataBaseMessages.get(i);
                    if (message != null && message.getMid() != null && message.getMid().equals(messageId)) {
                        message.setStatus(status);
                        break;
                    }
                }
            }
            if (chat != null) {
                Message lastDbMessage = chat.getLastDbMessage();
                if (lastDbMessage != null) {
                    String lastStatus = lastDbMessage.getStatus();
                    // Never move the last message back to a lower status
                    if (ChatMessageManager.getInstance().getStatusCode(lastStatus)
                            <= ChatMessageManager.getInstance().getStatusCode(status)) {
                        lastDbMessage.setStatus(status);
                    }
                }
            }
            ChatActionController.getInstance().observeChatList(chat);
            NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", statusUpdate);
        }
    }

    /**
     * Registers the listener for the message id, replacing any earlier one, and starts the
     * download. Progress and completion (path, 100) are reported as success, and the listener
     * stays registered; a status change is reported as failure and removes it. All three run on
     * the main thread.
     */
    public synchronized void downloadMedia(final String chatId, Message message, VerificationListener callback) {
        if (mediaCallbacks != null && mediaCallbacks.containsKey(message.getMid())) {
            mediaCallbacks.remove(message.getMid());
        }
        if (mediaCallbacks == null) {
            mediaCallbacks = new HashMap<>();
        }
        mediaCallbacks.put(message.getMid(), callback);
        ChatController.getInstance().downloadMedia(message, false, new SyncCallback() {
            private void notifyFailed(String messageId, String targetChatId, int errorCode) {
                if (mediaCallbacks != null && mediaCallbacks.containsKey(messageId)) {
                    TransferError error = new TransferError(targetChatId, messageId, errorCode);
                    mediaCallbacks.get(messageId).onVerified(false, null, error);
                    mediaCallbacks.remove(messageId);
                }
            }

            private void notifyProgress(String targetChatId, String messageId, int progress) {
                DownloadResult result = new DownloadResult(targetChatId, messageId, null, progress);
                if (mediaCallbacks != null && mediaCallbacks.containsKey(messageId)) {
                    mediaCallbacks.get(messageId).onVerified(true, result, null);
                }
            }

            private void notifyCompleted(String targetChatId, String messageId, String path) {
                DownloadResult result = new DownloadResult(targetChatId, messageId, path, 100);
                if (mediaCallbacks != null && mediaCallbacks.containsKey(messageId)) {
                    mediaCallbacks.get(messageId).onVerified(true, result, null);
                }
            }

            @Override
            public void onRangeUpdated(String messageId, int current, int total) {
            }

            @Override
            public void onNameChanged(String messageId, String path) {
                ChatActionController.getInstance().runOnMainThread(() -> notifyCompleted(chatId, messageId, path));
            }

            @Override
            public void onStatusChanged(String messageId, int errorCode) {
                ChatActionController.getInstance().runOnMainThread(() -> notifyFailed(messageId, chatId, errorCode));
            }

            @Override
            public void onCountChanged(String messageId, int progress) {
                ChatActionController.getInstance().runOnMainThread(() -> notifyProgress(chatId, messageId, progress));
            }
        });
    }

    /**
     * Runs on the main thread after a bot sync so new or removed bots show up in the list.
     */
    private synchronized void showBots() {
        recentChats = addChannelChats(recentChats);
        refreshChatsView();
    }

    /**
     * Sorts, applies pins and posts the list. An empty or null list is posted unchanged, without
     * sorting or pin handling.
     */
    public synchronized void refreshChatsView() {
        if (recentChats != null && recentChats.size() > 0) {
            try {
                ChatSorter sorter = new ChatSorter();
                sorter.sortChats(recentChats);
            } catch (Exception er) {
                DebugLog.logError(er);
            }
            rebuildChatList();
            ChatActionController.getInstance().postChatList(recentChats);
        } else {
            ChatActionController.getInstance().postChatList(recentChats);
        }
    }

    /**
     * Starts a non-forced download of the message file; see startMessageDownload.
     */
    public synchronized void downloadMessage(Message message, PermissionCallback callback) {
        startMessageDownload(message, false, callback);
    }

    /**
     * Empties the active, channel and archived collections before requesting the full chat list
     * again.
     */
    public synchronized void resetChatState() {
        recentChats = new ArrayList<>();
        chatsById = new HashMap<>();
        channelChatsById = new HashMap<>();
        archivedChatsById = new HashMap<>();
        archivedChats = new ArrayList<>();
        ChatActionController.getInstance().requestAllChats();
    }

    /**
     * Skips a message already listed by FileDownloader and does nothing when no ChatController
     * exists. A rename callback reports true and a status change reports false, on the main
     * thread; progress is ignored.
     */
    public synchronized void startMessageDownload(Message message, boolean force, final PermissionCallback callback) {
        if (message == null || message.getMid() == null) {
            return;
        }
        // Skip messages that are already downloading
        if (FileDownloader.getMap().containsKey(message.getMid())) {
            return;
        }
        if (messageService != null) {
            messageService.downloadMessageFile(message, force, true, new SyncCallback() {
                private static void notifyFailed(PermissionCallback cb) {
                    if (cb != null) {
                        cb.onResult(false);
                    }
                }

                private static void notifyDone(PermissionCallback cb) {
                    if (cb != null) {
                        cb.onResult(true);
                    }
                }

                @Override
                public void onRangeUpdated(String messageId, int current, int total) {
                }

                @Override
                public void onNameChanged(String messageId, String path) {
                    ChatActionController.getInstance().runOnMainThread(() -> notifyDone(callback));
                }

                @Override
                public void onStatusChanged(String messageId, int errorCode) {
                    ChatActionController.getInstance().runOnMainThread(() -> notifyFailed(callback));
                }

                @Override
                public void onCountChanged(String messageId, int progress) {
                }
            });
        }
    }

    public synchronized void pinChat(String jid) {
        if (jid == null || jid.isEmpty()) {
            return;
        }
        if (pinnedChatsById != null && pinnedChatsById.has(jid)) {
            return;
        }
        // Newest pin goes first, keeping at most MAX_PINNED_CHATS entries
        JSONArray updatedList = new JSONArray();
        updatedList.put(jid);
        if (pinnedChatIds != null && pinnedChatIds.length() > 0) {
            int len = pinnedChatIds.length();
            int maxOld = MAX_PINNED_CHATS - 1;
            if (len >= maxOld) {
                len = maxOld;
            }
            for (int i = 0; i < len; i++) {
                updatedList.put(pinnedChatIds.optString(i));
            }
        }
        pinnedChatIds = updatedList;
        String[] split = jid.split("@");
        // Stored under the prefix before '@' so that rebuildChatList and isPinned find it by
        // prefix.
        JsonUtils.putObject(pinnedChatsById, split[0], split);
        PrefsStore.putString("PINNED_CHATS", pinnedChatIds.toString());
    }

    /**
     * Runs only when logged in and online. If the registration notice was not sent yet, it is sent
     * first; the channel list is fetched after it succeeds or fails, or at once otherwise.
     */
    public void registerNotification(final boolean forceRegister) {
        if(Core.INSTANCE.isLoggedIn() && ChatActionController.getInstance().isNetworkAvailable())
        {
            boolean registered = AppPreferences.instance.getJsonBoolean("REGISTRATION_NOTIFICATION_SENT");
            if(!registered) {

                RegistrationManager.getInstance().notifyRegistration(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        fetchChannelList(forceRegister);
                    }

                    @Override
                    public void onError(int errorCode) {

                        fetchChannelList(forceRegister);
                    }
                });
            }else{
                fetchChannelList(forceRegister);
            }

        }

    }


    /**
     * The response's "data" holds one object per channel, each with channelId and a "data" array
     * of deleted message ids. Each channel is announced, its ids are recorded and deleted locally
     * and its last message is recomputed. The whole array is then acknowledged when it is not
     * empty.
     */
    public void fetchDeletedChannelMessages() {
        if (deletedMessagesRequest != null) {
            return;
        }

        if (!Core.INSTANCE.isLoggedIn()) {
            return;
        }

        deletedMessagesRequest = ServiceManager.getInstance().syncManager.getDeletedMessages(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                deletedMessagesRequest = null;
                if (response != null) {
                    JSONArray data = response.optJSONArray("data");

                    if(data!=null){
                        String channelId;
                        int len = data.length();
                        JSONObject messages;
                        for(int i=0;i<len;i++){
                            messages = data.optJSONObject(i);
                            if(messages!=null){
                                channelId = messages.optString("channelId");
                                JSONArray allMessages = messages.optJSONArray("data");
                                NotificationHub.dispatch("CHANNEL_MESSAGES_DELETED", messages);
                                if(allMessages!=null && allMessages.length()>0){

                                    int allLen = allMessages.length();
                                    String messageId;
                                    for(int j=0;j<allLen;j++){
                                        messageId = allMessages.optString(j);
                                        addDeletedChannelMessage(channelId,messageId);
                                    }
                                }

                                // get last message if deleted and update channel last message and channel list view
                                updateChannelLastMessage(channelId);

                            }
                        }
                        if(len>0){
                            ServiceManager.getInstance().syncManager.ackDeletedMessages(data, new JsonObjectListener() {
                                @Override
                                public void onJsonObject(JSONObject response) {

                                }
                            });
                        }
                    }

                }
            }
        });
    }

    /**
     * Looks up each plain chat's contact by phone number in the created, updated and deleted maps,
     * in that order. A created or updated entry supplies the local phone name; a deleted one falls
     * back to the formatted number. The list is refreshed afterwards.
     */
    public synchronized void updateContactNames(JSONObject data) {
        if (data == null || data.length() <= 0) {
            return;
        }

        if (recentChats == null || recentChats.size() <= 0) {
            return;
        }

        JSONObject created = data.optJSONObject("created");
        JSONObject updated = data.optJSONObject("updated");
        JSONObject deleted = data.optJSONObject("deleted");
        AChat chat;
        String number;
        for (int i = 0; i < recentChats.size(); i++) {
            chat = recentChats.get(i);
            if (chat instanceof Chat) {
                if (((Chat) chat).getContact() != null) {
                    number = ((Chat) chat).getContact().getPhoneNumberValue();
                } else {
                    continue;
                }
                if (number != null) {
                    if (created != null && created.has(number)) {
                        ((Chat) chat).getContact().setName(((GoChatContact) created.opt(number)).localPhoneName);
                    } else if (updated != null && updated.has(number)) {
                        ((Chat) chat).getContact().setName(((GoChatContact) updated.opt(number)).localPhoneName);
                    } else if (deleted != null && deleted.has(number)) {
                        ((Chat) chat).getContact().setName(CommonUtils.formatPhoneNumber(number));
                    }
                }
            }

        }
        refreshChatsView();


    }

    /**
     * Runs the participant lookup on the AsyncRunner thread so database reads do not block the
     * caller.
     */
    public synchronized void loadGroupParticipantsAsync(final String callbackId,
                                                        final VcardListListener callback) {
        final Runnable executor = () -> loadGroupParticipants(callbackId, callback);
        AsyncRunner.instance.execute(executor);

    }

    /**
     * Clears the stored archived flag of channels and bots. It then returns early if the archive
     * map exists without this key. Otherwise it removes the chat from the archive map and list
     * (first by equals, then by key) and re-adds it to the active lists.
     */
    public synchronized void removeChat(AChat chat) {

        // safety
        if (chat == null || chat.getId() == null) {
            return;
        }

        if(chat instanceof ChannelChat){
            unarchiveChannel(chat);
        }

        if(chat instanceof BotChat){
            unarchiveBot(chat);
        }

        String id = chat.getId();
        id = toChatKey(id);
        if (archivedChatsById != null && !archivedChatsById.containsKey(id)) {
            return;
        }
        // With no archive map, the list is dropped so the two stay consistent.
        if (archivedChatsById == null && archivedChats != null) {
            archivedChats = null;
        }
        if (archivedChatsById != null) {
            (archivedChatsById).remove(id);
        }
        if (archivedChats != null && archivedChats.size() > 0) {
            int pos = archivedChats .indexOf(chat);
            if (pos >= 0 && pos < archivedChats .size()) {
                archivedChats .remove(pos);
            } else {
                int size = archivedChats.size();
                List<Integer> remove_pos = new ArrayList<>();
                String key;
                for (int i = 0; i < size; i++) {
                    key = toChatKey(archivedChats .get(i).getId());
                    if (key != null && !key.isEmpty()) {
                        if (key.equals(id))
                            remove_pos.add(i);
                    }
                }

                if (remove_pos.size() > 0) {
                    for (int k : remove_pos) {
                        if (k >= 0 && k < archivedChats .size())
                            archivedChats .remove(k);
                    }
                }


            }

        }
        if(chat instanceof  ChannelChat){
            ChannelChat channelChat = (ChannelChat)chat;
            recentChats = addChannelToRecent(channelChat.getChannel());
        }else{
            addChatToList(chat);
        }
    }

    /**
     * Fetches the bot list. Local bots missing from the response are removed and the others are
     * updated; with no local bots, each bot from the response is added. A response without
     * data.list therefore removes every local bot. The list is then refreshed on the main thread.
     */
    public void startChatSync() {

        if (!Core.INSTANCE.isLoggedIn()) {
            return;
        }

        pendingListRequest = ServiceManager.getInstance().analyticsManager.getBots(new JsonObjectListener() {

            @Override
            public void onJsonObject(JSONObject response) {
                pendingListRequest = null;
                if (response != null) {
                    JSONObject data = response.optJSONObject("data");
                    JSONArray list = null;
                    if(data!=null){
                        list = data.optJSONArray("list");
                    }
                    boolean hasList = (list != null);

                    JSONObject listItem;
                    HashMap<String,JSONObject> apiBots = new HashMap<>();
                    int len = (!hasList)? 0 : list.length();
                    if(len>0)
                    {
                        for(int i=0;i<len;i++)
                        {
                            listItem = list.optJSONObject(i);
                            if(listItem!=null)
                            {
                                String getBotId = listItem.optString("botId");
                                apiBots.put(getBotId,listItem);
                            }
                        }
                    }

                    HashMap<String, Bot> localDbMap = ServiceManager
                            .getInstance().analyticsManager.getBotMap();
                    if(localDbMap==null || localDbMap.size()==0) {
                        localDbMap = ServiceManager.getInstance().analyticsManager.reloadBots();
                    }

                    if(localDbMap.size()> 0) {
                        List<String> names = new ArrayList<>(localDbMap.keySet());
                        // Remove local bots that the API no longer returns
                        for (String botId : names) {
                            if(!apiBots.containsKey(botId)) {
                                ServiceManager.getInstance().analyticsManager.removeBot(botId);
                            }else{
                                ServiceManager.getInstance().analyticsManager.updateBot(botId,apiBots.get(botId));
                            }
                        }
                    }else{
                        List<String> names = new ArrayList<>(apiBots.keySet());
                        for (String botId : names) {
                            ServiceManager.getInstance().analyticsManager.updateBot(botId,apiBots.get(botId));
                        }
                    }
                    ChatActionController.getInstance().runOnMainThread(() -> showBots());

                }

            }

        });
    }

    /**
     * Removes a non-bot chat from the channel map, from chatsById under both the raw and key
     * forms, and from recentChats or else from archivedChats. Exceptions are logged.
     */
    public synchronized void removeChatFromLists(AChat chat) {
        try {

            if (chat == null) {
                return;
            }
            // Bots should never be removed via this method.
            // Skip if the chat is a BotChat to avoid removal of bot conversations.
            if (chat instanceof BotChat) {
                return;
            }

            String chatId = chat.getId();
            if(chat instanceof  ChannelChat){
                channelChatsById.remove(chatId);
            }

            String chatKey = toChatKey(chatId);

            if (chatsById != null && chatId != null) {
                chatsById.remove(chatId);
                chatsById.remove(chatKey);
            }
            int pos = recentChats.indexOf(chat);

            if (pos >= 0 && pos < recentChats.size()) {
                recentChats.remove(pos);
                // The view is told about the removal only when its item at that position has the
                // same id, so the UI and the list stay aligned.
                AItem viewable = ChatActionController.getInstance().getChatAt(pos);
                if (viewable != null && chatId != null && chatId.equals(viewable.getId())) {
                    ChatActionController.getInstance().updateChatsViewState(pos);
                }
            } else {
                pos = archivedChats.indexOf(chat);
                if (pos >= 0 && pos < archivedChats.size()) {
                    archivedChats.remove(pos);
                }
            }
        }catch (Exception er){
            DebugLog.logError(er);
            if(er.getMessage()!=null) {
                Logger2.error(TAG,er.getMessage());
            }
        }
    }

    /**
     * Fetches deleted messages, then the channel list. Each channel is built, given its members,
     * last message, join time, joined flag and welcome text, then cached, upserted and marked
     * pending if unread. Afterwards channels are merged and notifications posted. Bot sync and bot
     * message sync start right after the request is sent, without waiting for it.
     */
    public void fetchChannelList(final boolean showNotifications) {
        if (!Core.INSTANCE.isLoggedIn()) {
            return;
        }
        fetchDeletedChannelMessages();
        pendingListRequest = ServiceManager.getInstance().syncManager.getMyChannels(new JsonObjectListener() {

            @Override
            public void onJsonObject(JSONObject response) {
                pendingListRequest = null;
                List<Pair<Channel,JSONArray>> messageUsers = new ArrayList<>();

                if (response != null) {
                    AppPreferences.instance.setCallMyChannels(false);
                    JSONObject data = response.optJSONObject("data");
                    boolean hasList = data != null;
                    JSONArray list = (!(hasList)) ? null : data.optJSONArray("list");
                    String ts = (!hasList) ? "" : data.optString("registered_at");
                    Date joinTime = null;
                    if (!ts.isEmpty()) {

                        // The XXX pattern, which parses an offset like +03:00, is used from API
                        // 24; older versions parse a literal 'Z'.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                            joinTime = DateUtils2.parseWithPattern(ts, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                        }else{
                            joinTime = DateUtils2.parseWithPattern(ts, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        }

                    }

                    int len =(list==null || list.length()<=0)? 0 :  list.length();
                    JSONObject listItem;
                    Channel singleModel;
                    String message;
                    JSONObject message2;
                    if (len > 0) {
                        String name;
                        // With a localization entry, name takes the English text and offname the
                        // Arabic; without one, both use the ThemeHelper string.
                        String offname = ThemeHelper.getString("official");
                        JSONObject localizationObject = App.instance.getLocalizationEntry("official");
                        if(localizationObject !=null){
                            name = localizationObject.optString("en");
                            offname = localizationObject.optString("ar");
                        } else {
                            name = offname;
                        }
                        Message msg;
                        for (int i = 0; i < len; i++) {
                            listItem = list.optJSONObject(i);
                            if (listItem == null) {
                                continue;
                            }
                            singleModel = new Channel(listItem);

                            JSONArray chatUsers = listItem.optJSONArray("messageList");
                            ChannelMessageSender.getInstance().setChatMembers(singleModel.getId(),
                                    chatUsers);


                            singleModel.getType();

                            String channerlId = singleModel.getId();
                            message = listItem.optString("message");

                            message2 = null;
                            if (!message.isEmpty()) {
                                message2 = JsonUtils.parseJsonObject(message);
                            }

                            if (message2 != null) {
                                String lstTime = message2.optString("created_at");
                                String lastRead = ServiceManager.getInstance().syncManager.
                                        getLastReadDate(channerlId);
                                if(lastRead!=null && !lastRead.isEmpty()){
                                    DateUtils2.parseIsoInstant(lastRead);
                                }
                                Logger2.debug("chan_vns","lastMessageUTCTime="+lstTime);
                                msg = MessageFactory.parseMessageWithFlag(message2.optString("message"), message2.optString("created_at"),
                                        message2.optBoolean("isDelete"));
                                if (msg != null) {
                                    singleModel.setLastMessage(msg.getAllMessageInfo());
                                }

                            }
                            int listType = listItem.optInt("type");
                            String joinedTimeStr = listItem.optString("joined_at");
                            // For types 0 and 1 the join time is the channel's creation time, or
                            // registered_at when that is later or the creation time fails to
                            // parse. Other types use joined_at when present.
                            if (listType == 0 || listType == 1) {
                                String createdTimeStr = listItem.optString("created_at");
                                Logger2.debug("chan_vns", "createdAt=" + createdTimeStr);
                                Date createdTime = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    createdTime = DateUtils2.parseWithPattern(createdTimeStr, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                                } else {
                                    createdTime = DateUtils2.parseWithPattern(createdTimeStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                }
                                // Use the registration time when it is later than the creation time
                                if (joinTime != null && (createdTime == null || joinTime.after(createdTime))) {
                                    createdTime = joinTime;
                                }
                                String sTime = DateUtils2.formatIso8601(createdTime);
                                singleModel.setJoinedAt(sTime);
                            } else {
                                if (!joinedTimeStr.isEmpty()) {
                                    singleModel.setJoinedAt(joinedTimeStr);
                                }
                            }

                            singleModel.setIsJoined(1);
                            String welcomeMessageStr = singleModel.getWelcomeMessage();
                            // A channel without a welcome message gets a JSON {en, ar} built from
                            // the localization template. $channelName becomes the name plus the
                            // official suffix for channels whose verified is "1" or whose type is
                            // "0", and $channelTitle becomes the bare name.
                            if((welcomeMessageStr==null || welcomeMessageStr.isEmpty()) && JsonUtils.parseJsonObject(welcomeMessageStr)==null){
                                JSONObject welcomeLocalization = App.instance.getLocalizationEntry("channel_default_welcome_msg");
                                if(welcomeLocalization!=null){
                                    String channelName = singleModel.getName();
                                    String enname = channelName;
                                    String arname = channelName;
                                    String verified = singleModel.getVerified();
                                    boolean officialChannel = (verified!=null && verified.equalsIgnoreCase("1") || "0".equalsIgnoreCase(singleModel.getType()));
                                    if(officialChannel){
                                        arname =  channelName.concat(" "+offname);
                                        enname = channelName.concat(" "+name);
                                    }
                                    String arwelcome = welcomeLocalization.optString("ar");
                                    arwelcome = arwelcome.replace("$channelName",arname);
                                    arwelcome = arwelcome.replace("$channelTitle",channelName);
                                    String enwelcome = welcomeLocalization.optString("en");
                                    enwelcome = enwelcome.replace("$channelName",enname);
                                    enwelcome = enwelcome.replace("$channelTitle",channelName);
                                    JSONObject welcomeObj = new JSONObject();
                                    JsonUtils.putString(welcomeObj, "en", enwelcome);
                                    JsonUtils.putString(welcomeObj, "ar", arwelcome);
                                    welcomeMessageStr = welcomeObj.toString();
                                    singleModel.setWelcomeMessage(welcomeMessageStr);
                                }
                            }
                            // Notifications are collected only when requested and when the
                            // channel's message list is non-empty.
                            if (showNotifications && chatUsers != null && chatUsers.length() > 0) {
                                messageUsers.add(new Pair<>(singleModel,chatUsers));
                            }
                            // Sync to service
                            ServiceManager.getInstance().syncManager.cacheChannel(singleModel);
                            // Save to DB
                            DatabaseHub.channelRepository.upsertChannel(singleModel, true);

                            // Channels with unread messages are marked pending so the pending
                            // count includes them.
                            if(singleModel.getUnreadCount(true)>0) {
                                addPendingChatId(channerlId);
                            }

                        }

                    }
                }

                // With a list in memory, channels are merged into it directly; otherwise the list
                // is loaded first and the notifications are posted once it arrives.
                if(recentChats!=null && recentChats.size()>0)
                {
                    recentChats = addChannelChats(recentChats);
                    postChannelNotifications(messageUsers);
                }
                else{
                    loadChatsList(chats -> notifyChannels(messageUsers, chats), false);

                }
            }

            private void notifyChannels(List<Pair<Channel, JSONArray>> messageUsers, List<AChat> chats) {
                postChannelNotifications(messageUsers);
            }

        });

        startChatSync();
        syncBotMessages();

    }

    /**
     * findChat also searches channels here, so a channel chat can be removed through this path.
     */
    public synchronized void removeChatById(String chatId) {
        AChat chatModel = findChat(chatId, false);

        removeChatFromLists(chatModel);
    }

    /**
     * Both outcomes of the reset reload the local list and apply it on the main thread; a null
     * list is skipped and leaves syncThread set.
     */
    private void startSyncThreadWithCallbacks() {
        messageService.resetAllChats(new CompletionCallback() {
            @Override
            public void onError(int errorCode) {
                ChatLoader.loadRecentChats(new ChatLoader.ChatsCallback() {
                    private void applyChats(final List<AChat> result) {
                        syncThread = null;
                        ChatManager.getInstance().onChatsLoaded(new ChatList(result));
                    }

                    @Override
                    public void onChatsLoaded(List<AChat> chats) {
                        if (chats != null) {
                            ChatActionController.getInstance().runOnMainThread(()->
                                    applyChats(chats));
                        }
                    }
                });
            }

            @Override
            public void onSuccess() {
                ChatLoader.loadRecentChats(new ChatLoader.ChatsCallback() {
                    private void applyChats(final List<AChat> result) {
                        syncThread = null;
                        ChatManager.getInstance().onChatsLoaded(new ChatList(result));
                    }

                    @Override
                    public void onChatsLoaded(List<AChat> chats) {
                        if (chats != null) {
                            ChatActionController.getInstance().runOnMainThread(()->
                                    applyChats(chats));
                        }
                    }
                });
            }
        });
    }

    private void runSync() {
        startSyncThreadWithCallbacks();
    }

    private void notifyChats(ChatLoader.ChatsCallback callback) {
        callback.onChatsLoaded(recentChats);
    }

    /**
     * Asks the service to create a newly started chat.
     */
    private static void postChatOpened(AChat chat) {
        BusSingleton.INSTANCE.postAction(ServiceMessages.createChat(chat));
    }

    /**
     * Runs showChannelNotifications on the main thread, because it reads the current view.
     */
    private void postChannelNotifications(final List<Pair<Channel, JSONArray>> messages) {
        final Runnable notify = () -> showChannelNotifications(messages);
        ChatActionController.getInstance().runOnMainThread(notify);
    }

    /**
     * Returns the live list, which can be null after clearAllData or clearCaches.
     */
    public synchronized List<Contact> getBlockedContacts() {
        return blockedContacts;
    }

    public synchronized AChat getChat(String chatId) {
        return findChat(chatId, false);
    }

    /**
     * Goes through sendMessage with fromChat true, so the message is decorated before it is stored
     * and sent.
     */
    public synchronized AChat sendMessageDefault(Message message, AChat chat,
                                                 final OutcomeListener callback) {
        return sendMessageWithListener(message, chat, callback, null);
    }

    public synchronized AChat sendMessageWithListener(Message message, AChat chat,
                                                      final OutcomeListener callback,
                                                      final ChatController.MessageSentListener listener) {
        return sendMessage(message, chat, callback, listener, true);
    }

    public synchronized AChat sendMessageToAuthorDefault(final Message message,
                                                         final Author receiver,
                                                         final OutcomeListener callback) {
        return sendMessageToAuthor(message, receiver, callback, null);
    }

    /**
     * pendingChatIds is final and never null, so this is safe to call at any time.
     */
    public synchronized int getPendingChatCount() {
        return (pendingChatIds).size();
    }

    public synchronized boolean hasArchivedChats() {
        return archivedChats != null && archivedChats.size() > 0;
    }

    public synchronized boolean hasBroadcastChats() {
        return broadcastChats != null && broadcastChats.size() > 0;
    }

    /**
     * Returns false for every input.
     */
    public synchronized boolean isOfficialChannel(String text) {
        return false;
    }

    @Override
    public String getTickTag() {
        return null;
    }

    @Override
    public void tick() {
    }

    /**
     * Only the static reference is cleared; existing references keep the old manager and its
     * state.
     */
    public void resetInstanceHolder() {
        instance = null;
    }

    /**
     * Sends the registration notice when it is missing and fetches channels without forcing.
     */
    public void registerNotificationDefault() {
        registerNotification(false);
    }

}
