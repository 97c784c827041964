package com.ixnenex.core.sample.model;

import android.os.Build;

import com.ixnenex.model.Bot;
import com.ixnenex.model.Message;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.error.DebugLog;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * 
 * Class BotChat.
 * 
 * The Bot Chat Object
 *
 */
public class BotChat extends AChat {
    
    /**
     * The related Bot Object
     */
    private Bot mBotObject;
    
    /**
     * Constructor, mandatory with @param bot parameter
     * 
     * @param bot the related bot object.
     */
    public BotChat(final Bot bot) {
        // The bot may be null; every getter below checks for that and falls back to null, 0 or
        // false.
        mBotObject = bot;
    }

    /**
     * Get the Botlink
     * 
     * @return the bot link or null
     */
    public String getBotLink() {
        if (mBotObject != null) {
            return mBotObject.getLink();
        }
        return null;
    }
    
    /**
     * 
     * This method returns a JSONObject from the bot object
     * 
     * @return return bot as JSONObject
     */
    public JSONObject getBotObject() {
        if (mBotObject != null) {
            return mBotObject.getBotObject();
        }
        return null;        
    }

    @Override
    public Date getCreationDate() {
        // Returns null when there is no bot or when the stored string does not match the pattern;
        // parse errors are logged, not thrown.
        if (mBotObject != null) {
            String creationDate = mBotObject.getCreationDate();
            SimpleDateFormat smf;
            // The pattern letter X is only accepted by SimpleDateFormat from API level 24 (N);
            // older devices use Z for the zone offset instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                smf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
            } else {
                smf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
            }
            try {
                return smf.parse(creationDate);
            } catch (ParseException e) {
                DebugLog.logError(e);
            }
        }
        return null;
    }

    @Override
    public String getId() {
        if (mBotObject != null) {
            return mBotObject.getId();
        }
        return null;
    }

    @Override
    public Message getLastDbMessage() {
        if (mBotObject != null) {
            String messageData = mBotObject.getLastMessage();
            // An empty string or the literal text "null" counts as no stored message, the same as
            // a null value.
            if (messageData == null || messageData.isEmpty() || messageData.equalsIgnoreCase("null")) {
                // this may be a new bot object so we shouldn't have any message
                // lets get the welcome message
                String welcomeMessage = mBotObject.getWelcomeMessage();
                // With no welcome message either, the method falls through and returns null.
                if (welcomeMessage != null) {
                    Message message = new Message();
                    message.setIsSender(false);
                    message.setMid(mBotObject.getWelcomeMessageId());
                    Date creationDate = getCreationDate();
                    if (creationDate != null) {
                        // msgTime holds the milliseconds multiplied by 1000; getLastMessageDate
                        // divides by 1000 again. For example, a creation time of 1500 ms is stored
                        // as "1500000".
                        message.setMsgTime(String.valueOf(creationDate.getTime() * 1000));
                    } else {
                        // Without a parsable creation date a fixed time is used, which
                        // getLastMessageDate reads back as 100 ms after the epoch.
                        message.setMsgTime(String.valueOf(100000));
                    }
                    // The bot id is used as the sender of the welcome message.
                    message.setGroupChatSender(getId());
                    
                    final MessageDetail messageDetail = new MessageDetail();
                    messageDetail.setMessage(welcomeMessage);
                    message.setMsgText(welcomeMessage);
                    
                    // The message type is set both on the message and inside the serialized body,
                    // so readers of either field see "bot_welcome_message".
                    message.setMsgType("bot_welcome_message");
                    
                    messageDetail.setMessageType("bot_welcome_message");
                    String msgBody = MessageFactory.createGson().toJson(messageDetail);
                    message.setMsgBody(msgBody);
                    return message;
                }
            } else {
                try {
                    // A stored message that Gson cannot parse is logged and the method returns
                    // null.
                    return MessageFactory.createGson().fromJson(messageData, Message.class);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
        }
        return null;
    }
    
    @Override
    public Date getLastMessageDate() {
        // This can build a synthetic welcome message, so a new bot still gets a date from its
        // creation time.
        Message lastMessage = getLastDbMessage();
        if (lastMessage != null) {
            // Reverses the factor of 1000 applied to msgTime. A msgTime that is not a number
            // throws NumberFormatException here.
            return new Date(Long.parseLong(lastMessage.getMsgTime()) / 1000);
        }
        return null;
    }

    @Override
    public String getPictureUrl() {
        if (mBotObject != null) {
            return mBotObject.getPicture();
        }
        return null;
    }

    @Override
    public String getTitle() {
        if (mBotObject != null) {
            return mBotObject.getName();
        }
        return null;
    }

    @Override
    public int getUnreadCount() {
        if (mBotObject != null) {
            int count = mBotObject.getUnreadCount(true);
            // Negative counts from the bot are reported as 0.
            return (count >= 0 ? count : 0); 
        }
        return 0;
    }

    /**
     * Get the welcome message
     * 
     * @return the welcome message
     */
    public String getWelcomeMessage() {
        if (mBotObject != null) {
            return mBotObject.getWelcomeMessage();
        }
        return null;
    }

    @Override
    public boolean isArchived() {
        if (mBotObject != null) {
            // The bot stores archived and muted as integers; only 1 means true.
            return (mBotObject.isArchived() == 1);
        }
        // Without a bot, the state held by the base class is used.
        return super.isArchived();
    }

    @Override
    public boolean isMute() {
        return (mBotObject != null && mBotObject.isMuted() == 1);
    }

    /**
     * Is the Bot Object verified ?
     * 
     * @return true if verified, else false
     */
    public boolean isVerified() {
        if (mBotObject != null) {
            String verified = mBotObject.getVerified();
            // Verified is stored as a string; only "1" (ignoring case) counts as verified.
            if (verified != null && verified.equalsIgnoreCase("1")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setIsArchived(final boolean isArchived) {
        // Both the base class and the bot are updated so the two stay in step.
        super.setIsArchived(isArchived);
        if (mBotObject != null) {
            mBotObject.setIsArchived((isArchived ? 1 : 0));
        }
    }

    @Override
    public void setLastDbMessage(final Message message) {
        super.setLastDbMessage(message);
        // A null message stores the welcome message text, not serialized message data, as the
        // bot's last message.
        if (mBotObject != null && message == null) {
            // no message to store, fall back to the welcome message
            mBotObject.setLastMessage(mBotObject.getWelcomeMessage());
        }
        
        if (mBotObject != null && message != null) {
            mBotObject.setLastMessage(message.getAllMessageInfo());
        }
    }

    @Override
    public void setMute(final boolean isMute) {
        super.setMute(isMute);
        if (mBotObject != null) {
            mBotObject.setIsMuted((isMute ? 1 : 0));
        }
    }
    
    @Override
    public void setUnreadCount(final int unreadCount) {
        super.setUnreadCount(unreadCount);
        if (mBotObject != null) {
            mBotObject.setUnreadCount(unreadCount);
        }
    }

    /**
     * Update the bot with the given bot information.
     * The welcome message is only replaced when the new one is not empty.
     * 
     * @param bot the new bot information
     */
    public void updateBotInfo(final Bot bot) {
        // Does nothing if either bot is null. The id, archive, mute and unread state of the
        // current bot are kept.
        if (mBotObject != null && bot != null) {
            mBotObject.setName(bot.getName());
            mBotObject.setDescription(bot.getDescription());
            // An empty or null welcome message in the update keeps the current one.
            if (!StringUtils.isNullOrEmpty(bot.getWelcomeMessage())) {
                mBotObject.setWelcomeMessage(bot.getWelcomeMessage());
            }
            mBotObject.setLink(bot.getLink());
            mBotObject.setPicture(bot.getPicture());
            mBotObject.setVisibility(bot.getVisibility());
            mBotObject.setLimit(bot.getLimit());
            mBotObject.setMaxText(bot.getMaxText());
            mBotObject.setVerified(bot.getVerified());
            mBotObject.setAvailability(bot.getAvailability());
        }
    }

    /**
     * Get the Bot Object.
     * 
     * @return The related Bot Object.
     */
    public Bot getBot() {
        return mBotObject;
    }

    /**
     * Set the related Bot Object
     * 
     * @param bot  the bot to set
     */
    public void setBot(final Bot bot) {
        mBotObject = bot;
    }
    
}
