package com.ixnenex.core.sample.model;

import com.google.gson.annotations.SerializedName;

/**
 * Channel notification payload mapped by Gson from snake_case keys.
 */
public class ChannelDetailModel {

    @SerializedName("channel_id")
    private String mChannelID;
    @SerializedName("channel_name")
    private String mChannelName;
    @SerializedName("notification_publisher")
    private String mNotificationPublisher;
    @SerializedName("is_from_fcm_or_socket")
    private long mIsFromFirebaseOrSocket;
    @SerializedName("is_channel_notification")
    private long mIsChannelNotification;
    @SerializedName("notification_action")
    private String mNotificationAction;
    /**
     * Has no serialized name, so it fills from a "channelId" key; it is read only when channel_id
     * is missing or empty.
     */
    private String channelId;

    /**
     * Prefers channel_id and falls back to channelId; returns channel_id's own value (null or
     * empty) when both are absent.
     */
    public String getChannelID() {
        String channelID;
        if (mChannelID == null || mChannelID.isEmpty()) {
            if (channelId != null) {
                channelID = channelId;
            } else {
                channelID = mChannelID;
            }
        } else {
            channelID = mChannelID;
        }
        return channelID;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public long getIsChannelNotification() {
        return mIsChannelNotification;
    }

    public String getNotificationAction() {
        return mNotificationAction;
    }

    public String getNotificationPublisher() {
        return mNotificationPublisher;
    }

    /**
     * Only the value 1 counts as coming from Firebase or a socket.
     */
    public boolean isFromFirebaseOrSocket() {
        return mIsFromFirebaseOrSocket == 1;
    }

    public void setChannelID(String channelID) {
        mChannelID = channelID;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public void setIsChannelNotification(long isChannelNotification) {
        mIsChannelNotification = isChannelNotification;
    }

    public void setIsFromFirebaseOrSocket(long isFromFirebaseOrSocket) {
        mIsFromFirebaseOrSocket = isFromFirebaseOrSocket;
    }

    public void setNotificationAction(String notificationAction) {
        mNotificationAction = notificationAction;
    }

    public void setNotificationPublisher(String notificationPublisher) {
        mNotificationPublisher = notificationPublisher;
    }
}
