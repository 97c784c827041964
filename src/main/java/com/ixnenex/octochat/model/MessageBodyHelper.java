package com.ixnenex.octochat.model;

import app.call2.MediaTransfer;
import app.core.DbUtils;
import app.error.DebugLog;
import app.json.JsonUtils;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.StringHelper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for parsing message body JSON and extracting common properties.
 */
public class MessageBodyHelper {

    /**
     * Returns the "media" object of the message body.
     */
    public static JSONObject getMediaBody(com.ixnenex.model.Message message) {
        // Checked here even though parseBody handles null, so a null message gives null instead of
        // an empty body lookup.
        if (message == null)
            return null;
        JSONObject msgBody = parseBody(message);
        if (msgBody != null) {
            return msgBody.optJSONObject("media");
        } else {
            return null;
        }
    }

    /**
     * Returns groupId stored in the message body.
     */
    public static String getGroupId(com.ixnenex.model.Message message) {
        JSONObject msgBody = parseBody(message);
        if (msgBody != null) {
            // optString returns an empty string, not null, when the key is missing.
            return msgBody.optString("groupid");
        } else {
            return null;
        }
    }

    /**
     * Returns the message body as JSON, or an empty object if the message is null.
     */
    public static JSONObject parseBody(com.ixnenex.model.Message message) {
        // A null message yields an empty object rather than null, so callers that only guard
        // against a null body still read empty defaults.
        if (message != null) {
            return message.getBodyObject();
        } else {
            return new JSONObject();
        }
    }

    /**
     * Converts message's time to a {@link Date}.
     */
    public static Date parseMsgTime(com.ixnenex.model.Message message) {
        if (message != null) {
            String strMsgTime = message.getMsgTime();
            // The strings are in microseconds
            if (JsonUtils.isLong(strMsgTime)) {
                // The value is in microseconds, not nanoseconds, despite the variable name;
                // dividing by 1000 gives the milliseconds Date expects, e.g. 1500000000000000
                // becomes 1500000000000.
                long nanoTime = Long.parseLong(strMsgTime);
                return new Date(nanoTime / 1000);
            }
        }

        // Null for a null message or for a time string that is not a whole number.
        return null;
    }


    /**
     * Returns the contact who sent the message.
     */
    public static Contact resolveSender(com.ixnenex.model.Message message) {
        if (message == null)
            return null;

        Contact contact = null;

        // The device user's own messages resolve to the own contact; every other branch looks the
        // sender up by id.
        if (message.getIsSender()) {
            contact = ChatContactManager.getInstance().getOwnContact();
        } else {
            // One-to-one chats, or group messages without a group sender, identify the sender by
            // the chat user.
            if ("chat".equals(message.getChatType()) ||
                    StringHelper.isNullOrEmptyString(message.getGroupChatSender())) {
                contact = ContactManager.INSTANCE.getContactFromId(message.getChatUser());
            } else {
                // Group messages prefer the phone number in the body, because a matching local
                // username maps to a known contact even when the group sender id differs.
                JSONObject msgBody = message.getBodyObject();
                if (msgBody != null && msgBody.has("mobile_number")) {
                    String contactMobileNumber = msgBody.optString("mobile_number");
                    String username = Core.INSTANCE.getUsernameWithPhoneNumber(contactMobileNumber);
                    if (!StringHelper.isNullOrEmptyString(username)) {
                        // Returns directly so the group sender id below is never consulted once a
                        // username is found.
                        return ContactManager.INSTANCE.getContactFromId(username);
                    }
                }

                // Fallback when the body has no usable mobile number or no username matches it.
                contact = ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender());
            }
        }
        return contact;
    }


    /**
     * <p>Returns message text for <b>text</b> message.</p>
     */
    public static String getMessageText(com.ixnenex.model.Message message) {
        JSONObject msgBody = parseBody(message);
        if (msgBody != null) {
            // An empty string is returned when the body has no "message" key.
            return msgBody.optString("message");
        } else {
            return "";
        }
    }
    /**
     * <p>True when a text message holds only emoji.</p>
     */
    public static boolean isEmoji(com.ixnenex.model.Message message) {
        String text = getMessageText(message).trim();
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            int type = Character.getType(codePoint);
            boolean joiner = codePoint == 0x200D || (codePoint >= 0xFE00 && codePoint <= 0xFE0F)
                    || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF) || Character.isWhitespace(codePoint);
            if (type != Character.OTHER_SYMBOL && type != Character.SURROGATE && !joiner) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }
    /**
     * <p>Returns payment message.</p>
     */
    public static JSONObject getPaymentMessage(com.ixnenex.model.Message message) {
        if (message == null)
            return null;

        JSONObject msgBody = parseBody(message);
        // The has check is redundant with optJSONObject, both give null for a missing key.
        if (msgBody != null && msgBody.has("payment_message")) {
            return msgBody.optJSONObject("payment_message");
        } else {
            return null;
        }
    }

    /**
     * Returns end date of a poll message.
     */
    public static String getPollEndDate(com.ixnenex.model.Message message) {
        JSONObject msgBody = parseBody(message);
        if (msgBody != null) {
            return msgBody.optString("poll_endDate");
        } else {
            return null;
        }
    }


    /**
     * Get message body for poll messages
     */
    public static JSONObject getPollMessage(com.ixnenex.model.Message message) {
        if (message == null) {
            return null;
        }
        JSONObject msgBody = parseBody(message);
        if (msgBody != null) {
            return msgBody.optJSONObject("poll_message");
        } else {
            return null;
        }
    }


    /**
     * <p>Returns associated mobile number of the message.</p>
     */
    public static String getMobileNumber(com.ixnenex.model.Message message) {
        JSONObject msgBody = parseBody(message);
        if (msgBody != null) {
            return msgBody.optString("mobile_number");
        } else {
            return "";
        }
    }

    /**
     * <p>Returns package id from the media body of the message.</p>
     */
    public static String getPackageId(com.ixnenex.model.Message message) {
        // Reads from the nested media object, not the top-level body.
        JSONObject msgBody = getMediaBody(message);
        if (msgBody != null) {
            return msgBody.optString("package_id");
        } else {
            return null;
        }
    }

    /**
     * Parses "key:value" pairs separated by commas from the "tags" field of the message body.
     */
    public static JSONObject parseTags(com.ixnenex.model.Message message) {
        JSONObject msgBody = parseBody(message);
        JSONObject tags = null;

        if (msgBody != null) {
            String strTags = msgBody.optString("tags");
            // Returns null, not an empty object, when the body has no tags.
            if (strTags != null && !strTags.isEmpty()) {
                // A pair like "a:b" becomes {"a":"b"}; text after a second colon is dropped, and a
                // pair without a colon is skipped.
                String[] strTagList = strTags.split(",");
                tags = new JSONObject();
                for (String tagPair : strTagList) {
                    String[] parts = tagPair.split(":");
                    if (parts.length >= 2) {
                        try {
                            // A duplicate key overwrites the earlier value, so the last pair wins.
                            tags.put(parts[0], parts[1]);
                        } catch (JSONException ex) {
                            DebugLog.logError(ex);
                        }
                    }
                }
            }
        }
        return tags;
    }

    /**
     * <p>Returns message tags parsed from the "tags" field of an already parsed body.</p>
     */
    public static JSONObject parseTags(JSONObject msgBody) {
        JSONObject tags = null;

        if (msgBody != null) {
            String strTags = msgBody.optString("tags");
            // Same parsing rules as the message overload: comma-separated pairs, split at the
            // first colon, pairs without a colon skipped.
            if (strTags != null && !strTags.isEmpty()) {
                String[] strTagList = strTags.split(",");
                tags = new JSONObject();
                for (String tagPair : strTagList) {
                    String[] parts = tagPair.split(":");
                    if (parts.length >= 2) {
                        try {
                            tags.put(parts[0], parts[1]);
                        } catch (JSONException ex) {
                            DebugLog.logError(ex);
                        }
                    }
                }
            }
        }

        return tags;
    }

    /**
     * Parses "key:value" pairs separated by commas from the "tags_server_names" field of the message body.
     */
    public static JSONObject parseServerTagNames(com.ixnenex.model.Message message) {
        JSONObject msgBody = parseBody(message);
        JSONObject tags = null;

        if (msgBody != null) {
            String strTags = msgBody.optString("tags_server_names");
            if (strTags != null && !strTags.isEmpty()) {
                // Same rules as parseTags, applied to the server tag names field.
                String[] strTagList = strTags.split(",");
                tags = new JSONObject();
                for (String tagPair : strTagList) {
                    String[] parts = tagPair.split(":");
                    if (parts.length >= 2) {
                        try {
                            tags.put(parts[0], parts[1]);
                        } catch (JSONException ex) {
                            DebugLog.logError(ex);
                        }
                    }
                }
            }
        }
        return tags;
    }

    /**
     * <p>Returns server tag names of message. See description for #parseTags with
     * JSONObject param for more details</p>
     */
    public static JSONObject parseServerTagNames(JSONObject msgBody) {
        JSONObject tags = null;

        if (msgBody != null) {
            String strTags = msgBody.optString("tags_server_names");
            if (strTags != null && !strTags.isEmpty()) {
                // Same rules as parseTags, applied to the server tag names field of an already
                // parsed body.
                String[] strTagList = strTags.split(",");
                tags = new JSONObject();
                for (String tagPair : strTagList) {
                    String[] parts = tagPair.split(":");
                    if (parts.length >= 2) {
                        try {
                            tags.put(parts[0], parts[1]);
                        } catch (JSONException ex) {
                            DebugLog.logError(ex);
                        }
                    }
                }
            }
        }

        return tags;
    }

    /**
     * <p>Returns url to thumbnail of message.</p>
     *
     * @param msgBody body of the message, can be parsed already to avoid reparsing
     */
    public static String getThumbImageUrl(com.ixnenex.model.Message message, JSONObject msgBody) {
        if (message == null) {
            return null;
        }

        // A thumbnail stored on the message wins over the one in the media body and is turned into
        // a full message url.
        String thumbImageUrl = message.getThumbImage();
        if (thumbImageUrl == null || thumbImageUrl.isEmpty()) {
            // Parse only when the caller passed no body, so a body parsed once can be shared
            // across several lookups.
            if (msgBody == null) {
                msgBody = parseBody(message);
            }

            JSONObject mediaMsgBody = msgBody.optJSONObject("media");
            if (mediaMsgBody != null) {
                // The body value is returned as stored, without building a url, unlike the message
                // field below.
                return mediaMsgBody.optString("thumb_image");
            }
        }

        if (thumbImageUrl != null && !thumbImageUrl.isEmpty()) {
            return MediaTransfer.buildMessageUrl(message, thumbImageUrl);
        }

        return thumbImageUrl;
    }

    /**
     * Check if local file associated to the message exist.
     * <p/>
     * If this is not a media message it will return true by default.
     *
     * @param msgBody parsed JSON message body. If you have parsed body you can pass it here. If you
     *                don't have any you can pass null and it will be handled internally
     */
    public static boolean isLocalFileAvailable(com.ixnenex.model.Message message, JSONObject msgBody) {
        // Non-media messages have no file to check, so they count as available.
        if (!isMediaMessage(message))
            return true;
        // The path may come from the message field or the media body, see getLocalPath.
        return MediaFileUtils.mediaExists(getLocalPath(message, msgBody));
    }

    /**
     * If message is not media type we will return true by default. For media messages returns
     * true only when the local path is set and is not a network url.
     *
     * @param msgBody parsed JSON message body. If you have parsed body you can pass it here. If you
     *                don't have any you can pass null and it will be handled internally
     */
    public static boolean isDownloadNeeded(com.ixnenex.model.Message message, JSONObject msgBody) {
        // Non-media messages report true, matching the documented default.
        if (!isMediaMessage(message))
            return true;
        String localPath = getLocalPath(message, msgBody);
        if (localPath == null || localPath.isEmpty()) {
            // A media message with no local path reports false here, so an empty path does not
            // trigger a download by this check.
            return false;
        } else {
            // a network path does not count as a local path
            return !localPath.startsWith("http");
        }
    }

    /**
     * Checks if the message body contains an event message.
     */
    public static boolean isEventMessage(com.ixnenex.model.Message message) {
        JSONObject bodyObject = parseBody(message);

        if (bodyObject != null) {
            JSONObject eventMessage = bodyObject.optJSONObject("event_message");
            // optString never returns null, so any event_message object with or without an
            // event_id counts as an event.
            return eventMessage != null && eventMessage.optString("event_id") != null;
        }
        return false;
    }

    /**
     * Check if message is of media type
     *
     * @return false if message is null or is message type is different from
     * image video, file, audio
     */
    public static boolean isMediaMessage(com.ixnenex.model.Message message) {
        if (message == null) {
            return false;
        }

        String messageType = message.getMsgType();
        // Comparison ignores case, unlike isGroupEvent, which needs an exact match.
        return messageType != null && (messageType.equalsIgnoreCase("image") ||
                messageType.equalsIgnoreCase("video") || messageType.equalsIgnoreCase("file") ||
                messageType.equalsIgnoreCase("audio"));
    }

    /**
     * <p>Checks if message is a group or system event message.</p>
     */
    public static boolean isGroupEvent(com.ixnenex.model.Message message) {
        if (message == null) {
            return false;
        }

        String type = message.getMsgType();
        // Exact, case-sensitive match against the listed types; a null or empty type is never a
        // group event.
        return !(type == null || type.isEmpty()) && (type.equals("group_creation") ||
                        type.equals("group_user_added") ||
                        type.equals("group_user_removed") ||
                        type.equals("group_title_changed") ||
                        type.equals("group_description_changed") ||
                        type.equals("change_group_icon") ||
                        type.equals("group_admin_privilege") ||
                type.equals("user_change_number") ||
                type.equals("deprecated_chat") ||
                type.equals("notification") ||
                type.equals("chat_security_message") ||
                type.equals("unread_messages_message") ||
                type.equals("channel_welcome_message") ||
                type.equals("bot_welcome_message"));
    }

    /**
     * <p>Returns action link of message.</p>
     */
    public static JSONObject getActionLink(com.ixnenex.model.Message message) {
        if (message == null) {
            return null;
        }

        JSONObject msgBody = parseBody(message);
        if (msgBody != null) {
            return msgBody.optJSONObject("action_link_message");
        } else {
            return null;
        }
    }

    /**
     * <p>Sets groupid in the message body to #groupId and stores the updated body in the message</p>
     */
    public static void setGroupId(com.ixnenex.model.Message message, String groupId) {
        // Modifies the parsed body and writes it back as a string; the message itself must be
        // non-null, since setMsgBody is called on it.
        JSONObject msgBody = parseBody(message);

        if (msgBody != null) {
            JsonUtils.putString(msgBody, "groupid", groupId);
            message.setMsgBody(msgBody.toString());
        }
    }

    /**
     * <p>Returns media caption of media message.</p>
     */
    public static String getCaption(com.ixnenex.model.Message message, JSONObject msgBody) {
        // Unlike the other media getters this one does not guard against a null message.
        String caption = message.getCaption();
        if (caption == null || caption.isEmpty()) {
            if (msgBody == null) {
                msgBody = parseBody(message);
            }
            JSONObject mediaMessage = msgBody.optJSONObject("media");
            if (mediaMessage != null) {
                caption = mediaMessage.optString("caption");
            }
        }

        return caption;
    }

    /**
     * <p>Returns contact's image for message.</p>
     */
    public static String getContactImageUrl(JSONObject contactMessage) {
        if (contactMessage == null) {
            return null;
        }

        String localPath = contactMessage.optString("contact_image");

        // Only relative paths are expanded to a full url; absolute "http" values pass through
        // unchanged.
        if (localPath != null && !localPath.isEmpty() && !localPath.startsWith("http")) {
            localPath = MediaTransfer.buildUrl(localPath);
        }

        return localPath;
    }

    /**
     * <p>Returns contact in JSONObject format of message.</p>
     */
    public static JSONObject getContactObject(JSONObject message) {
        if (message != null) {
            return message.optJSONObject("contact");
        } else {
            return null;
        }
    }

    /**
     * <p>Returns phone number of first contact of contact message.</p>
     */
    public static String getContactPhoneNumber(JSONObject contactMessage) {
        if (contactMessage == null) {
            return null;
        }

        JSONArray numbers = contactMessage.optJSONArray("phone_number");

        // The first entry of the phone_number array wins; the single mobile_number field is only
        // the fallback.
        if (numbers != null && numbers.length() > 0) {
            return numbers.optString(0);
        } else {
            String phoneNumber = contactMessage.optString("mobile_number");
            // An empty number is reported as null so callers test only for null.
            if (!phoneNumber.isEmpty()) {
                return phoneNumber;
            } else {
                return null;
            }
        }
    }

    /**
     * <p>Returns contact name of contact message.</p>
     */
    public static String getContactName(JSONObject contactMessage) {
        if (contactMessage == null) {
            return null;
        }

        return contactMessage.optString("name");
    }

    /**
     * <p>Returns username of first contact of contact message.</p>
     */
    public static String getContactUsername(JSONObject contactMessage) {
        if (contactMessage == null) {
            return null;
        }

        JSONArray usernames = contactMessage.optJSONArray("usernames");
        // The first entry of the usernames array wins; the single username field is the fallback.
        if (usernames != null && usernames.length() > 0) {
            return usernames.optString(0);
        } else {
            String username = contactMessage.optString("username");
            if (!username.isEmpty()) {
                return username;
            } else {
                return null;
            }
        }
    }

    /**
     * <p>Returns array of contacts of contact message.</p>
     */
    public static JSONArray getContacts(JSONObject contactMessage) {
        if (contactMessage != null) {
            return contactMessage.optJSONArray("contacts");
        } else {
            return null;
        }

    }

    /**
     * <p>Returns duration of the media associated to the message.</p>
     */
    public static String getDuration(com.ixnenex.model.Message message) {
        if (message == null) {
            return null;
        }

        String duration = message.getDuration();

        if (duration == null || duration.isEmpty()) {
            // The duration stored on the message wins over the one in the media body.
            JSONObject mediaMsgBody = getMediaBody(message);
            if (mediaMsgBody != null) {
                duration = mediaMsgBody.optString("duration");
            }
        }

        return duration;
    }

    /**
     * <p>Returns parsed model for event message. Returning {@link EventMessageModel} .</p>
     */
    public static EventMessageModel getEventMessageModel(com.ixnenex.model.Message message) {
        if (message == null) {
            return null;
        }
        // Parsed with Gson into MessageDetail rather than through the JSON body used elsewhere.
        MessageDetail messageDetail = DbUtils.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
        if (messageDetail != null)
            return messageDetail.getEventMessage();
        return null;
    }

    /**
     * <p>Returns associated event message in format of {@link JSONObject} for the message.</p>
     */
    public static JSONObject getEventMessageBody(com.ixnenex.model.Message message) {
        if (message == null) {
            return null;
        }

        JSONObject msgBody = parseBody(message);
        // The has check is redundant with optJSONObject, both give null for a missing key.
        if (msgBody != null && msgBody.has("event_message"))
            return msgBody.optJSONObject("event_message");
        else
            return null;
    }

    /**
     * <p>Returns string for event type from the message.</p>
     */
    public static String getEventType(com.ixnenex.model.Message message) {
        JSONObject msgBody = parseBody(message);
        if (msgBody != null) {
            JSONObject eventMessage = msgBody.optJSONObject("event_message");

            if (eventMessage != null) {
                return eventMessage.optString("event_type");
            }
        }
        return null;
    }

    /**
     * Returns file name of media message.
     *
     * @param msgBody body of the message, can be parsed already to avoid reparsing
     */
    public static String getFileName(com.ixnenex.model.Message message, JSONObject msgBody) {
        if (message == null) {
            return null;
        }

        String fileName = message.getFileName();

        // The file name stored on the message wins over the one in the media body.
        if (fileName == null || fileName.isEmpty()) {
            if (msgBody == null)
                msgBody = MessageBodyHelper.parseBody(message);

            JSONObject mediaMessage = msgBody.optJSONObject("media");

            if (mediaMessage != null) {
                fileName = mediaMessage.optString("file_name");
            }
        }

        return fileName;
    }

    /**
     * <p>Returns file pages of media message.</p>
     */
    public static String getFilePages(com.ixnenex.model.Message message, JSONObject msgBody) {
        if (message == null) {
            return null;
        }

        String filePages;

        if (msgBody == null)
            msgBody = MessageBodyHelper.parseBody(message);

        JSONObject mediaMessage = msgBody.optJSONObject("media");

        if (mediaMessage != null) {
            // The key uses a hyphen, unlike the underscored keys of the other media fields.
            filePages = mediaMessage.optString("file-pages");
        } else {
            return null;
        }

        return filePages;
    }

    /**
     * <p>Returns file size of media message.</p>
     */
    public static String getFileSize(com.ixnenex.model.Message message, JSONObject msgBody) {
        if (message == null) {
            return null;
        }

        String fileSize = message.getFileSize();

        // The size stored on the message wins over the one in the media body.
        if (fileSize == null || fileSize.isEmpty()) {
            if (msgBody == null)
                msgBody = MessageBodyHelper.parseBody(message);

            JSONObject mediaMessage = msgBody.optJSONObject("media");

            if (mediaMessage != null) {
                fileSize = mediaMessage.optString("file_size");
            }
        }

        return fileSize;
    }

    /**
     * <p>Returns file type of media message.</p>
     */
    public static String getFileType(com.ixnenex.model.Message message, JSONObject msgBody) {
        if (message == null) {
            return null;
        }

        String fileType = message.getFileType();

        // The type stored on the message wins over the one in the media body.
        if (fileType == null || fileType.isEmpty()) {
            if (msgBody == null)
                msgBody = MessageBodyHelper.parseBody(message);

            JSONObject mediaMessage = msgBody.optJSONObject("media");

            if (mediaMessage != null) {
                fileType = mediaMessage.optString("file_type");
            }
        }

        return fileType;
    }

    /**
     * <p>Returns server side url to message media file.</p>
     */
    public static String getFileUrl(com.ixnenex.model.Message message, JSONObject msgBody) {
        // Same precedence as the thumbnail: the message field is expanded with buildMessageUrl,
        // the media body value is returned raw.
        if (message == null) {
            return null;
        }

        String mediaUrl = message.getFileUrl();
        if (mediaUrl == null || mediaUrl.isEmpty()) {
            if (msgBody == null)
                msgBody = parseBody(message);

            JSONObject mediaMessage = msgBody.optJSONObject("media");

            if (mediaMessage != null) {
                // Returned as stored; no url is built for a value taken from the body.
                return mediaMessage.optString("file_url");
            }
        }

        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            return MediaTransfer.buildMessageUrl(message, mediaUrl);
        }

        return mediaUrl;
    }

    /**
     * <p>Returns local path to message media file.</p>
     */
    public static String getLocalPath(com.ixnenex.model.Message message, JSONObject msgBody) {
        if (message == null) {
            return null;
        }

        String localPath = message.getLocalPath();

        // The path stored on the message wins over the one in the media body.
        if (localPath == null || localPath.isEmpty()) {
            if (msgBody == null)
                msgBody = MessageBodyHelper.parseBody(message);

            JSONObject mediaMsgBody = msgBody.optJSONObject("media");

            if (mediaMsgBody != null) {
                localPath = mediaMsgBody.optString("local_path");
            }
        }

        return localPath;
    }

    /**
     * <p>Returns location object of location message.</p>
     */
    public static JSONObject getLocation(JSONObject msgBody) {
        if (msgBody != null) {
            return msgBody.optJSONObject("location");
        } else {
            return null;
        }
    }

    /**
     * Parse message details of the message.
     */
    public static MessageDetail parseMessageDetail(com.ixnenex.model.Message message) {
        if (message == null) {
            return null;
        }
        // Parses the raw body string with Gson; no separate null check on the body is made here.
        return DbUtils.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
    }

    //region Single arg convenience method

    public static String getThumbImageUrl(com.ixnenex.model.Message message) {
        // The body is parsed up front and reused by the two-argument form.
        return getThumbImageUrl(message, parseBody(message));
    }

    public static boolean isLocalFileAvailable(com.ixnenex.model.Message message) {
        return isLocalFileAvailable(message, parseBody(message));
    }

    public static boolean isDownloadNeeded(com.ixnenex.model.Message message) {
        return isDownloadNeeded(message, parseBody(message));
    }

    public static String getCaption(com.ixnenex.model.Message message) {
        return getCaption(message, parseBody(message));
    }

    public static String getFileName(com.ixnenex.model.Message message) {
        return getFileName(message, parseBody(message));
    }

    public static String getFilePages(com.ixnenex.model.Message message) {
        return getFilePages(message, parseBody(message));
    }

    public static String getFileSize(com.ixnenex.model.Message message) {
        return getFileSize(message, parseBody(message));
    }

    public static String getFileType(com.ixnenex.model.Message message) {
        return getFileType(message, parseBody(message));
    }

    public static String getFileUrl(com.ixnenex.model.Message message) {
        return getFileUrl(message, parseBody(message));
    }

    public static String getLocalPath(com.ixnenex.model.Message message) {
        return getLocalPath(message, parseBody(message));
    }

    public static JSONObject getLocation(com.ixnenex.model.Message message) {
        return getLocation(parseBody(message));
    }

    //endregion
}
