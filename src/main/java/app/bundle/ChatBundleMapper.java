package app.bundle;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Channel;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.utils.ContactManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import app.chat.mapping.MessageMapper;
import app.json.JsonUtils;

/**
 * Converts the AChat subtypes to and from Bundles. CHAT_CLASS records the concrete class so
 * chatFromBundle can pick the matching reader.
 */
public class ChatBundleMapper {

    private static final String IS_CHAT_ARCHIVED = "isChatArchived";
    private static final String CHAT_CLASS = "chatClass";
    private static final String CHAT_ID = "chatId";
    private static final String CHAT_MUTE = "chatIsMute";
    private static final String CHAT_CREATION_DATE = "chatCreationDate";
    private static final String CHAT_MESSAGES = "chatMessages";
    private static final String UNREAD_COUNT = "unreadCount";
    private static final String REAL_CHAT_CREATION_DATE = "realChatCreationDate";
    private static final String MOBILE_NUMBER = "mobileNumber";
    private static final String CHAT_TITLE = "chatTitle";
    private static final String CHAT_PICTURE_URL = "chatPictureUrl";
    private static final String CHAT_DESCRIPTION = "chatDescription";
    private static final String CHAT_CONTACT = "chatContact";
    private static final String CHAT_CREATOR = "chatCreator";
    private static final String CHAT_PARTICIPANTS = "chatParticipants";

    /**
     * Shared reader for the fields written by putCommonChatFields. A missing creation date becomes
     * the epoch, because the writer stores 0 for null.
     */
    private static void populateChatFromBundle(AChat chat, Bundle bundle) {
        // Put isArchived.
        chat.setIsArchived(bundle.getBoolean(IS_CHAT_ARCHIVED));
        // Put Chat ID.
        chat.setId(bundle.getString(CHAT_ID));
        // Put chat mute.
        chat.setMute(bundle.getBoolean(CHAT_MUTE));
        // Put Chat Creation Date.
        chat.setCreationDate(new Date(bundle.getLong(CHAT_CREATION_DATE)));
        // Populate chat messages.
        chat.setDataBaseMessages(MessageBundleMapper.buildMessagesFromBundles(bundle.getParcelableArrayList(CHAT_MESSAGES)));
        // Set the unread count.
        chat.setUnreadCount(bundle.getInt(UNREAD_COUNT));
        // Put Real Chat Creation Date.
        chat.setChatCreationDate(bundle.getString(REAL_CHAT_CREATION_DATE));
        // Put Chat Creator.
        chat.setCreator(bundle.getString(CHAT_CREATOR));

        // An empty or missing number leaves the chat's own contact number unchanged.
        // individualChatToBundle omits the number when it matches the chat id.
        String contactNumber = bundle.getString(MOBILE_NUMBER);
        if (contactNumber != null && !contactNumber.isEmpty())
            chat.setContactNumber(contactNumber);
    }

    /**
     * Writes the fields every chat type shares. The class name lets chatFromBundle dispatch, so
     * renaming or moving a chat class breaks bundles written before.
     */
    private static void putCommonChatFields(Bundle bundle, AChat chat) {
        // Put isArchived.
        bundle.putBoolean(IS_CHAT_ARCHIVED, chat.isArchived());
        // Put chat class name.
        bundle.putString(CHAT_CLASS, chat.getClass().getName());
        // Put Chat ID.
        bundle.putString(CHAT_ID, chat.getId());
        // Put chat mute.
        bundle.putBoolean(CHAT_MUTE, chat.isMute());
        // Put Chat Creation Date.
        bundle.putLong(CHAT_CREATION_DATE, chat.getCreationDate() == null ? 0 : chat.getCreationDate().getTime());
        // Put the unread count of the AChat.
        bundle.putInt(UNREAD_COUNT, chat.getUnreadCount());
        // Put AChat Messages.
        bundle.putParcelableArrayList(CHAT_MESSAGES, MessageBundleMapper.bundlesFromMessages(chat.getDataBaseMessages()));
        // Put Real Chat Creation Date.
        bundle.putString(REAL_CHAT_CREATION_DATE, chat.getChatCreationDate());
        // Put Chat Creator.
        bundle.putString(CHAT_CREATOR, chat.getCreator());

    }

    /**
     * Dispatch is on the exact stored class name. An unknown or missing name returns null instead
     * of throwing.
     */
    public static AChat chatFromBundle(Bundle bundle) {
        if (bundle == null)
            return null;
        AChat chat = null;
        String className = bundle.getString(CHAT_CLASS);
        if (Chat.class.getName().equals(className)) { // individual chat
            chat = individualChatFromBundle(bundle);
        }
        else if (GroupChat.class.getName().equals(className)) { // group chat
            chat = groupChatFromBundle(bundle);
        }
        else if (BroadcastChat.class.getName().equals(className)) { // broadcast chat
            chat = broadcastChatFromBundle(bundle);
        }
        else if (ChannelChat.class.getName().equals(className)) { // Channel chat
            chat = channelChatFromBundle(bundle);
        }
        else if (BotChat.class.getName().equals(className)) { // Bot chat
            chat = botChatFromBundle(bundle);
        }

        return chat;
    }

    /**
     * A JSON parse failure is only logged, and Bot is then built from a null object. Bot gets its
     * own copies of the archived flag, id, mute flag, date and unread count.
     */
    public static BotChat botChatFromBundle(Bundle bundle) {
        JSONObject botObject = null;
        String mybotObject = bundle.getString("botChatModel");
        try {
            botObject = JsonUtils.toJsonObject(mybotObject);
        } catch (Exception e) {
            Log.d("TAG", "getBotChatFromBundle: ");
        }
        Bot bot = new Bot(botObject);


        BotChat chat = new BotChat(bot);
        // Put isArchived.
        boolean isArchived = bundle.getBoolean(IS_CHAT_ARCHIVED);
        chat.setIsArchived(isArchived);
        // Bot keeps these flags as ints: 1 for true, 0 for false.
        bot.setIsArchived(isArchived ? 1 : 0);
        // Put ChatID.
        String chatId = bundle.getString(CHAT_ID);
        chat.setId(chatId);
        bot.setId(chatId);
        // Put chat mute.
        boolean chatMute = bundle.getBoolean(CHAT_MUTE);
        chat.setMute(chatMute);
        bot.setIsMuted(chatMute ? 1 : 0);
        // Put Chat Creation Date.
        Date creationDate = new Date(bundle.getLong(CHAT_CREATION_DATE));
        chat.setCreationDate(creationDate);
        // Bot receives Date.toString() text, not epoch millis. With a missing date this is the
        // text form of the epoch.
        bot.setCreationDate(creationDate.toString());
        // Populate chat messages.
        chat.setDataBaseMessages(MessageBundleMapper.buildMessagesFromBundles(bundle.getParcelableArrayList(CHAT_MESSAGES)));
        // Set the unread count.
        int unreadCount = bundle.getInt(UNREAD_COUNT);
        chat.setUnreadCount(unreadCount);
        bot.setUnreadCount(unreadCount);
        // Put Real Chat Creation Date.
        chat.setChatCreationDate(bundle.getString(REAL_CHAT_CREATION_DATE));

        chat.setBot(bot);

        return chat;
    }

    /**
     * Participants go through ContactBundleMapper, whose list reader returns null for an empty or
     * missing list.
     */
    public static BroadcastChat broadcastChatFromBundle(Bundle bundle) {
        // Create the broadcast chat object.
        BroadcastChat broadcastChat = new BroadcastChat();
        // Populate the common chat fields.
        populateChatFromBundle(broadcastChat, bundle);
        broadcastChat.setTitle(bundle.getString(CHAT_TITLE));
        broadcastChat.setPictureUrl(bundle.getString(CHAT_PICTURE_URL));
        // Get chat participants bundle list.
        List<Bundle> participantsBundleList = bundle.getParcelableArrayList(CHAT_PARTICIPANTS);
        // Populate broadcast chat participants.
        broadcastChat.setParticipants(MessageMapper.toContacts(ContactBundleMapper.fromBundleList(participantsBundleList)));
        // Return the created broadcast chat.
        return broadcastChat;
    }

    /**
     * Serializes a clone so the caller's chat is not touched. If cloning fails, the original
     * object is used instead.
     */
    public static Bundle chatToBundle(AChat aChat) {
        // Work on a copy of the chat.
        try {
            aChat = (AChat) aChat.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        Bundle bundle = null;
        // Order matters if one chat type extends another: a subclass must be tested before its
        // parent, or it is written by the parent's method. An unknown type returns null.
        if (aChat instanceof Chat) { // individual chat
            Chat chat = (Chat) aChat;
            bundle = individualChatToBundle(chat);
        }
        else if (aChat instanceof GroupChat) { // group chat
            GroupChat chat = (GroupChat) aChat;
            bundle = groupChatToBundle(chat);
        }
        else if (aChat instanceof BroadcastChat) { // broadcast chat
            BroadcastChat chat = (BroadcastChat) aChat;
            bundle = broadcastChatToBundle(chat);
        }
        else if (aChat instanceof ChannelChat) { // Channel chat
            ChannelChat chat = (ChannelChat) aChat;
            bundle = channelChatToBundle(chat);
        }
        else if (aChat instanceof BotChat) { // Bot chat
            BotChat chat = (BotChat) aChat;
            bundle = botChatToBundle(chat);
        }
        return bundle;
    }

    /**
     * putCommonChatFields runs before the null check on chat, so a null chat throws there first.
     */
    public static Bundle botChatToBundle(BotChat chat) {
        Bundle bundle = new Bundle();

        // populate common fields
        putCommonChatFields(bundle, chat);
        // Save Bot Object
        if(chat!=null)
            if (chat.getBotObject() != null)
                bundle.putString("botChatModel", chat.getBotObject().toString());

        return bundle;
    }

    public static Bundle broadcastChatToBundle(BroadcastChat chat) {
        Bundle bundle = new Bundle();

        // populate common fields
        putCommonChatFields(bundle, chat);
        // Put Chat Title.
        bundle.putString(CHAT_TITLE, chat.getTitle());
        // Put Chat Picture Url.
        bundle.putString(CHAT_PICTURE_URL, chat.getPictureUrl());
        // Get Chat Participants bundles.
        List<Bundle> participantsBundles = ContactBundleMapper.toBundleList(MessageMapper.toContactMessages(chat.getParticipants()));
        // Put chat participants bundles.
        bundle.putParcelableArrayList(CHAT_PARTICIPANTS, (ArrayList<? extends Parcelable>) participantsBundles);

        return bundle;
    }

    public static Bundle channelChatToBundle(ChannelChat chat) {
        Bundle bundle = new Bundle();

        // populate common fields
        putCommonChatFields(bundle, chat);
        // Put Channel Object

        if (chat != null)
            if (chat.getChannelObject() != null) {
                // channelChatFromBundle parses this string back into a JSONObject.
                bundle.putString("channelChatModel", chat.getChannelObject().toString());
            }

        return bundle;
    }

    public static Bundle individualChatToBundle(Chat chat) {
        Bundle bundle = new Bundle();
        // populate common fields
        putCommonChatFields(bundle, chat);
        // Put mobile number, only when it differs from the chat JID.
        String mobileNumber = chat.getContactNumber();
        String id = chat.getId();

        // Leaving out a number that is identical to the JID keeps only real alternate numbers in
        // the bundle.
        if (mobileNumber != null && !mobileNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(id, mobileNumber))
            bundle.putString(MOBILE_NUMBER, mobileNumber);
        // Put chat contact.
        Contact contact = chat.getContact();

        ContactMessage contactMessage = MessageMapper.toContactMessage(contact);
        Bundle chatContact = ContactBundleMapper.toBundle(contactMessage);

        // toBundle returns null for a null contact, so this key may hold null.
        bundle.putBundle(CHAT_CONTACT, chatContact);

        return bundle;
    }

    public static Bundle groupChatToBundle(GroupChat chat) {
        Bundle bundle = new Bundle();
        // populate common fields
        putCommonChatFields(bundle, chat);
        // Put Chat Title.
        bundle.putString(CHAT_TITLE, chat.getTitle());
        // Put Chat Picture Url.
        bundle.putString(CHAT_PICTURE_URL, chat.getPictureUrl());
        // Get Chat Participants bundles.
        List<Bundle> participantsBundles = ContactBundleMapper.toBundleList(MessageMapper.toContactMessages(chat.getParticipants()));
        // Put chat participants bundles.
        bundle.putParcelableArrayList(CHAT_PARTICIPANTS, (ArrayList<? extends Parcelable>) participantsBundles);
        // Put Chat Description.
        bundle.putString(CHAT_DESCRIPTION, chat.getDescription());

        return bundle;
    }

    /**
     * Unlike the bot reader, nothing catches a parse failure here.
     */
    public static ChannelChat channelChatFromBundle(Bundle bundle) {
        String channelObject = bundle.getString("channelChatModel");
        JSONObject channelObjectJSON = JsonUtils.toJsonObject(channelObject);
        Channel channel = new Channel(channelObjectJSON);
        ChannelChat channelChat = new ChannelChat(channel);
        populateChatFromBundle(channelChat, bundle);
        return channelChat;
    }

    public static Chat individualChatFromBundle(Bundle bundle) {
        Chat chat = new Chat();

        populateChatFromBundle(chat, bundle);
        // Get chat contact.
        Bundle contactBundle = bundle.getBundle(CHAT_CONTACT);
        // Get chat contact message.
        ContactMessage contactMessage = ContactBundleMapper.fromBundle(contactBundle);
        // Get the contact object.
        Contact contact = MessageMapper.toContact(contactMessage);
        // Populate chat contact.
        chat.setContact(contact);

        return chat;
    }

    public static GroupChat groupChatFromBundle(Bundle b) {
        GroupChat chat = new GroupChat();

        populateChatFromBundle(chat, b);
        // Get Chat Title.
        String chatTitle = b.getString(CHAT_TITLE);
        // Set Chat Title.
        chat.setTitle(chatTitle);
        // Get Chat Picture.
        String chatPictureURL = b.getString(CHAT_PICTURE_URL);
        // Set Chat Picture Url.
        chat.setPictureUrl(chatPictureURL);
        // Get chat participants bundle list.
        List<Bundle> participantsBundleList = b.getParcelableArrayList(CHAT_PARTICIPANTS);
        // Set chat participants.
        chat.setParticipants(MessageMapper.toContacts(ContactBundleMapper.fromBundleList(participantsBundleList)));
        // Get chat description.
        String chatDescription = b.getString(CHAT_DESCRIPTION);
        // Set chat description.
        chat.setDescription(chatDescription);

        return chat;
    }
}
