/*
 * A UI-side chat message shown by the chat list. It holds text, author, timestamps, delivery
 * status, media and file details, contact, location and forwarding data, plus UI flags for
 * selection, playback and upload. It can wrap the AMessage it was built from and the database
 * message it mirrors. Selection is copied onto the database message, and the broadcast flag is
 * read from and written to the AMessage. The setters do no validation, and unset fields stay null,
 * false or zero.
 */
package com.ixnenex.octochat.model;

import androidx.annotation.Nullable;

import chat.ChatMessage2;
import chat.ChatUser;

import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.octochat.chatkit.commons.models.MessageContentType;
import com.ixnenex.ui.models.ContactMessage;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Message implements ChatMessage2, MessageContentType, MessageContentType.Image {
    public final static byte I_TEXT = 1, I_MEDIA = 2, I_RECORDING =3;
    private String id;
    private String text;
    private Date createdAt;
    private Author author;
    private String imageUrl;
    /**
     * UI-only flags. No method here links them to either wrapped message.
     */
    private boolean playing;
    private boolean uploading;
    private boolean selected;
    private AMessage.MessageStatus status;

    private ChatModel.MessageType type;
    private String audioPath;

    private AMessage originalMessage;

    private ContactMessage contact;
    private List<String> selectionOptions;


    private String videoPath;
    private double[] locationCoordinates;
    private JSONObject multiMediaMap;
    private String messageRelativeGroupIDs;

    /**
     * A numeric time kept apart from createdAt. Neither setter derives one from the other, so
     * callers set both.
     */
    private long msgTime;

    private String chatId;
    private boolean forwarded;
    private String forwardedFrom;
    private int participantColor;
    private String filePath;
    private String fileSize;
    private String fileName;
    private boolean markDeleted;

    public boolean isMarkDeleted() {
        return markDeleted;
    }

    public void setMarkDeleted(boolean markDeleted) {
        this.markDeleted = markDeleted;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }



    public int getParticipantColor() {
        return participantColor;
    }

    public void setParticipantColor(int participantColor) {
        this.participantColor = participantColor;
    }





    public boolean isForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public String getForwardedFrom() {
        return forwardedFrom;
    }

    public void setForwardedFrom(String forwardedFrom) {
        this.forwardedFrom = forwardedFrom;
    }

    /**
     * Never returns null: a status that was never set, or was set to null, reads as NONE.
     */
    public AMessage.MessageStatus getStatus() {
        return status != null ? status : AMessage.MessageStatus.NONE;
    }

    private boolean resetPicture;

    public boolean isResetPicture() {
        return resetPicture;
    }

    public void setResetPicture(boolean resetPicture) {
        this.resetPicture = resetPicture;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /**
     * True for group events (header, member added or removed, icon, title, number, description,
     * admin privilege), notification, payment-block, chat-security and unread-messages items, and
     * UNKNOWN. False for a null type or any other type. For example, GROUP_TITLE_CHANGED gives
     * true.
     */
    public boolean isHeaderType() {
        boolean headerType = false;
        if (type != null) {
          headerType =  ((type == ChatModel.MessageType.GROUP_HEADER) ||
                    (type == ChatModel.MessageType.GROUP_CONTACT_ADDED) ||
                    (type == ChatModel.MessageType.GROUP_CONTACT_REMOVED) ||
                    (type == ChatModel.MessageType.GROUP_ICON_CHANGED) ||
                    (type == ChatModel.MessageType.GROUP_TITLE_CHANGED) ||
                    (type == ChatModel.MessageType.GROUP_CHANGE_NUMBER) ||
                    (type == ChatModel.MessageType.UNKNOWN) ||
                    (type == ChatModel.MessageType.GROUP_DESCRIPTION_CHANGED) ||
                    (type == ChatModel.MessageType.GROUP_ADMIN_PRIVILEGE) ||
                    (type == ChatModel.MessageType.NOTIFICATION_MESSAGE) ||
                    (type == ChatModel.MessageType.PAYMENT_BLOCK_SENDER_MESSAGE) ||
                    (type == ChatModel.MessageType.CHAT_SECURITY_MESSAGE) ||
                    (type == ChatModel.MessageType.UNREAD_MESSAGES_MSG));
        }
        return headerType;
    }



    /**
     * Keeps the attached database message's selection in step. With none attached, only this
     * object changes.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (originalDbMessage != null) {
            originalDbMessage.setSelected(selected);
        }

    }

    /**
     * Stored on the wrapped AMessage, not here. Without one, this call has no effect and
     * isBroadcastMessage reads false.
     */
    public void setIsBroadcastMessage(boolean isBroadcastMessage) {
        if (originalMessage != null) {
            originalMessage.setIsBroadcastMessage(isBroadcastMessage);
        }
    }

    public boolean isBroadcastMessage() {
        boolean broadcastMessage = false;
        if (originalMessage != null) {
            broadcastMessage = originalMessage.isBroadcastMessage();
        }
        return broadcastMessage;
    }

    @Override
    public String getText() {
        return text;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Returns the stored array itself, so writes through it change this message. It is null until
     * setLocationCoordinates runs.
     */
    public double[] getLocationCoordinates() {
        return locationCoordinates;
    }

    /**
     * Always replaces the array, with latitude at index 0 and longitude at index 1.
     */
    public void setLocationCoordinates(double lattitude, double longitude) {
        this.locationCoordinates = new double[] {lattitude, longitude};
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }



    public boolean isSelected() {
        return selected;
    }


    public ChatModel.MessageType getType() {
        return type;
    }

    public void setType(ChatModel.MessageType type) {
        this.type = type;
    }

    /**
     * Exposes the author through the ChatUser interface. It is null when no author is set.
     */
    @Override
    public ChatUser getUser() {
        return author;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * The AMessage this message was built from, which the broadcast flag methods use. It may stay
     * null.
     */
    public void setOriginalMessage(AMessage message) {
        this.originalMessage = message;
    }

    public AMessage getOriginalMessage() {
        return originalMessage;
    }

    @Override
    public String getId() {
        return id;
    }

    public Author getAuthor() {
        return author;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStatus(AMessage.MessageStatus status) {
        this.status = status;
    }

    /**
     * May be null when no image URL was set.
     */
    @Nullable
    @Override
    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<String> getSelectionOptions() {
        return selectionOptions;
    }

    public void setSelectionOptions(List<String> selectionOptions) {
        this.selectionOptions = selectionOptions;
    }

    /**
     * The database message this UI message mirrors. setSelected copies selection onto it.
     */
    private com.ixnenex.model.Message originalDbMessage;

    public ContactMessage getContact() {
        return contact;
    }

    public void setContact(ContactMessage contact) {
        this.contact = contact;
    }

    public JSONObject getMultiMediaMap() {
        return multiMediaMap;
    }

    public void setMultiMediaMap(JSONObject multiMediaMap) {
        this.multiMediaMap = multiMediaMap;
    }

    public com.ixnenex.model.Message getOriginalDbMessage() {
        return originalDbMessage;
    }

    public void setOriginalDbMessage(com.ixnenex.model.Message originalDbMessage) {
        this.originalDbMessage = originalDbMessage;
    }

    public String getMessageRelativeGroupIDs() {
        return messageRelativeGroupIDs;
    }

    public void setMessageRelativeGroupIDs(String messageRelativeGroupIDs) {
        this.messageRelativeGroupIDs = messageRelativeGroupIDs;
    }


    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }
}
