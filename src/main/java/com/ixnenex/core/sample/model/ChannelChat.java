package com.ixnenex.core.sample.model;

import android.os.Build;

import com.ixnenex.core.Core;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Message;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.MessageFactory;

import app.json.JsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.error.DebugLog;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Chat entry backed by a Channel; every accessor tolerates a null channel and returns null, zero,
 * false or an empty string instead of throwing.
 */
public class ChannelChat extends AChat {

    private Channel mChannelObject;

    public ChannelChat(Channel mChannelObject) {
        this.mChannelObject = mChannelObject;
    }

    /**
     * Parses the channel's ISO creation date; returns null when there is no channel or the text
     * does not parse. The pattern uses XXX from API 24 and Z on older levels.
     */
    @Override
    public Date getCreationDate() {
        if (mChannelObject != null) {
            String isoDate = mChannelObject.getCreatedDate();
            SimpleDateFormat dateFormat;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
            }
            Date date = null;
            try {
                date = dateFormat.parse(isoDate);
            } catch (ParseException e) {
                DebugLog.logError(e);
            }
            return date;
        }
        return null;
    }

    @Override
    public String getId() {
        if (mChannelObject != null) {
            return mChannelObject.getId();
        }
        return null;
    }

    /**
     * Returns the stored last message, or a welcome message built from the join date when a
     * non-admin would otherwise see nothing relevant. Returns null when neither can be produced.
     */
    @Override
    public Message getLastDbMessage() {
        if (mChannelObject != null) {
            String lastMessageStr = mChannelObject.getLastMessage();

            JSONObject messageObj = null;
            // True only when the stored message's body names this channel, under either
            // "channel_id" or "channelId".
            boolean isValideChannelMessage = false;
            if (lastMessageStr != null) {
                messageObj = JsonUtils.parseJsonObject(lastMessageStr);
                if (messageObj != null) {
                    JSONObject json = JsonUtils.parseJsonObject(messageObj.optString("msgBody"));
                    if (json != null) {
                        JSONObject channelMessage = json
                                .optJSONObject("channel_message");
                        if (channelMessage != null) {
                            String channelID = channelMessage.optString("channel_id");
                            if (channelID.isEmpty()) {
                                channelID = channelMessage.optString("channelId");
                            }

                            if (channelID.equals(mChannelObject.getId())) {
                                isValideChannelMessage = true;
                            }
                        }
                    }
                }
            }

            String userRole = mChannelObject.getUserRole();
            // Roles "2" and "3" count as admin; admins never get the welcome message in place of
            // the last message.
            boolean isAdmin = userRole != null && (userRole.equalsIgnoreCase("3") || userRole.equalsIgnoreCase("2"));
            // The welcome message replaces the last message when it is missing, belongs to another
            // channel, has no time, or predates the join date.
            if (!isAdmin && (lastMessageStr == null || lastMessageStr.isEmpty() || !isValideChannelMessage || this.shouldPassWelcomeMessageAsLastMessage(messageObj))) {
                String welcomeMessage = mChannelObject.getWelcomeMessage();

                if (welcomeMessage != null) {
                    JSONObject welcomeMessageObject = null;

                    try {
                        welcomeMessageObject = new JSONObject(welcomeMessage);
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }

                    // A welcome message that is not JSON is taken as plain text and used for both
                    // languages.
                    if (welcomeMessageObject == null) {
                        welcomeMessageObject = new JSONObject();
                        JsonUtils.putString(welcomeMessageObject, "ar", welcomeMessage);
                        JsonUtils.putString(welcomeMessageObject, "en", welcomeMessage);
                    }

                    String welcomeMsg = welcomeMessageObject.optString("en");
                    if (Core.INSTANCE.isArabic()) {
                        welcomeMsg = welcomeMessageObject.optString("ar");
                    }

                    Date joinChannelDate = getChannelJoinedDate();
                    // Without a parsable join date no welcome message is built, and the method
                    // returns null.
                    if (joinChannelDate != null) {
                        Message message = new Message();
                        message.setMid(Core.INSTANCE.getMessageId());
                        // Times are kept multiplied by 1000 relative to epoch milliseconds; a join
                        // at 1000 ms is stored as "1000000".
                        message.setMsgTime((joinChannelDate.getTime() * 1000) + "");
                        message.setGroupChatSender(getId());

                        MessageDetail detail = new MessageDetail();
                        detail.setMessage(welcomeMsg);

                        message.setMsgText(welcomeMsg);
                        message.setMsgType("text");

                        detail.setMessageType("text");
                        message.setMsgBody(MessageFactory.createGson().toJson(detail));

                        return message;
                    }
                }
            } else {
                try {
                    return MessageFactory.createGson().fromJson(lastMessageStr,
                            Message.class);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
        }
        return null;
    }

    /**
     * Divides the stored time by 1000 to get epoch milliseconds back. A null or non-numeric
     * message time throws NumberFormatException.
     */
    @Override
    public Date getLastMessageDate() {
        Message message = getLastDbMessage();
        if (message != null) {
            long timeStamp = Long.parseLong(message.getMsgTime()) / 1000;
            return new Date(timeStamp);
        }
        return null;
    }

    @Override
    public String getPictureUrl() {
        if (mChannelObject != null) {
            return mChannelObject.getPicture();
        }
        return null;
    }

    @Override
    public String getTitle() {
        if (mChannelObject != null) {
            return mChannelObject.getName();
        }
        return null;
    }

    @Override
    public int getUnreadCount() {
        if (mChannelObject != null) {
            // Negative counts from the channel are reported as zero.
            int unread = mChannelObject.getUnreadCount(true);
            if (unread < 0) {
                return 0;
            }
            return unread;
        }
        return 0;
    }

    @Override
    public boolean isArchived() {
        return mChannelObject != null && mChannelObject.isArchived() == 1;
    }

    @Override
    public boolean isMute() {
        return mChannelObject != null && mChannelObject.isMuted() == 1;
    }

    @Override
    public void setMute(boolean mute) {
        super.setMute(mute);
        if (mChannelObject != null) {
            mChannelObject.setIsMuted(mute ? 1 : 0);
        }
    }

    @Override
    public void setUnreadCount(int unreadCount) {
        super.setUnreadCount(unreadCount);
        if (mChannelObject != null) {
            mChannelObject.setUnreadCount(unreadCount);
        }

    }

    public String getChannelAppearance() {
        if (mChannelObject != null) {
            return mChannelObject.getAppearance();
        }
        return null;
    }

    public String getChannelCreatedAt() {
        if (mChannelObject != null) {
            return mChannelObject.getCreatedDate();
        }
        return null;
    }

    public String getChannelDescription() {
        if (mChannelObject != null && mChannelObject.getDescription() != null) {
            return mChannelObject.getDescription();
        }
        return "";
    }

    /**
     * Parses the join date as UTC; returns null when it is absent, empty or does not parse.
     */
    public Date getChannelJoinedDate() {
        String joinAt = getJoinDate();
        Date joinedDate = null;
        if (joinAt != null && !joinAt.isEmpty()) {
            SimpleDateFormat dateFormat;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
            }

            try {
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                joinedDate = dateFormat.parse(joinAt);
            } catch (ParseException e) {
                DebugLog.logError(e);
            }
        }

        return joinedDate;
    }

    public String getChannelLink() {
        if (mChannelObject != null) {
            return mChannelObject.getLink();
        }
        return null;
    }

    public JSONObject getChannelObject() {
        if (mChannelObject != null) {
            return mChannelObject.getChannelObject();
        }
        return null;
    }

    public int getChannelSubscribers() {
        if (mChannelObject != null) {
            return mChannelObject.getSubscribers();
        }
        return -1;
    }

    public String getChannelType() {
        if (mChannelObject != null) {
            return mChannelObject.getType();
        }
        return "";
    }

    public String getJoinDate() {
        if (mChannelObject != null) {
            return mChannelObject.getJoinedAt();
        }
        return null;
    }

    public String getWelcomeMessage() {
        if (mChannelObject != null) {
            return mChannelObject.getWelcomeMessage();
        }
        return null;
    }

    /**
     * Records a join only for official channels. The join date only moves later; an earlier or
     * equal date leaves it unchanged.
     */
    public void insertChannelJoinAt(Date createdDate) {
        if (createdDate == null) {
            return;
        }

        Date channelJoinAt = getChannelJoinedDate();
        SimpleDateFormat formatterInUtc = DateHelper.createIsoFormat();
        if (isOfficialChannel()) {
            if (mChannelObject != null) {
                mChannelObject.setIsJoined(1);
            }


            if (channelJoinAt == null || createdDate.after(channelJoinAt)) {
                if (formatterInUtc != null) {
                    formatterInUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {

                        String startDate = formatterInUtc.format(createdDate);
                        if (mChannelObject != null) {
                            mChannelObject.setJoinedAt(startDate);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                }
            }
        }
    }

    public boolean isAdminOrOwner() {
        if (mChannelObject != null) {
            return mChannelObject.isAdminOrOwner();
        }
        return false;
    }

    public boolean isChannelJoined() {
        if (mChannelObject != null) {
            return mChannelObject.isJoined() == 1;
        }
        return false;
    }

    /**
     * Channel types "0" and "1" count as official.
     */
    public boolean isOfficialChannel() {
        String channelType = getChannelType();
        return channelType != null && (channelType.equalsIgnoreCase("0") || channelType.equalsIgnoreCase("1"));
    }

    public boolean isPinned() {
        return mChannelObject != null && mChannelObject.isPinned() == 1;
    }

    public boolean isVerified() {
        boolean isVerified = false;
        if (mChannelObject != null) {
            String verified = mChannelObject.getVerified();
            // Type "0" is always reported as verified, whatever the verified flag says.
            if ("0".equalsIgnoreCase(mChannelObject.getType()) || (verified != null && verified.equalsIgnoreCase("1"))) {
                /**
                 * always set official channel verified.
                 */
                isVerified = true;
            } else if (verified != null && verified.equalsIgnoreCase("1")) {
                isVerified = true;
            }
        }
        return isVerified;
    }

    /**
     * Copies display fields from a fresh channel; an empty welcome message or appearance keeps the
     * current value.
     */
    public void updateChannelInfo(Channel channelObj) {
        if (mChannelObject != null && channelObj != null) {
            mChannelObject.setName(channelObj.getName());
            mChannelObject.setDescription(channelObj.getDescription());

            if (!StringUtils.isNullOrEmpty(channelObj.getWelcomeMessage())) {
                mChannelObject.setWelcomeMessage(channelObj.getWelcomeMessage());
            }

            if (!StringUtils.isNullOrEmpty(channelObj.getAppearance())) {
                mChannelObject.setAppearance(channelObj.getAppearance());
            }
            mChannelObject.setLink(channelObj.getLink());
            mChannelObject.setPicture(channelObj.getPicture());
            mChannelObject.setUserRole(channelObj.getUserRole());
            mChannelObject.setSubscribers(channelObj.getSubscribers());
        }
    }

    public Channel getChannel() {
        return mChannelObject;
    }

    public void setChannel(Channel channelObject) {
        mChannelObject = channelObject;
    }

    /**
     * True when the last message has no time or was sent before the join date. With no join date,
     * or a time that is zero or negative, the last message is kept.
     */
    private boolean shouldPassWelcomeMessageAsLastMessage(JSONObject lastMessage) {
        if (lastMessage == null || lastMessage.optString("msgTime").isEmpty()) {
            return true;
        } else {
            // msgTime is in the same multiplied-by-1000 unit, so it is divided back before the
            // comparison.
            long epochTime = lastMessage.optLong("msgTime");
            if (epochTime > 0) {
                Date lastMessageTime = new Date(epochTime / 1000);
                Date channelJoinTime = getChannelJoinedDate();
                if (channelJoinTime == null) {
                    return false;
                }
                if (channelJoinTime.after(lastMessageTime)) {
                    return true;
                }
            }
        }
        return false;
    }
}
