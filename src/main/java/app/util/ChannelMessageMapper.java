/*
 * Turns channel message data into chat UI models. Raw JSON payloads and stored ChannelMessage rows
 * are first parsed into database Message objects. convertMessage then tags each one as a channel
 * chat, builds a channel author and fills a typed model from the decoded body. Stored rows prefer
 * the Gson snapshot and fall back to the stanza, and join and welcome rows, found by id key or
 * type code, get localized text. Message times travel as the created time in milliseconds times
 * 1000, stored as a string, and convertMessage divides by 1000 to get milliseconds back.
 */
package app.util;

import android.util.Pair;

import app.config.ThemeHelper;
import app.chat.mapping.MessageMapper;
import app.contacts.ContactDisplay;
import app.core.DbUtils;
import app.error.DebugLog;
import app.json.DateUtils2;
import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Channel;
import com.ixnenex.model.ChannelMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.ChatModel.MessageType;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.LocationMessage;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public class ChannelMessageMapper {

    /**
     * Created lazily by getInstance; convertChannelMessage reaches convertMessage through it.
     */
    private static ChannelMessageMapper instance;

    public static ChannelMessageMapper getInstance() {
        if (instance == null) {
            instance = new ChannelMessageMapper();
        }
        return instance;
    }

    /**
     * Returns null unless json has a non-empty "message" and a channel id comes from the argument
     * or, when that is null or empty, from the JSON's "channelId". The resolved id only gates the
     * call: the returned Message does not receive it. A parse failure is logged and yields null.
     */
    public Message parseMessage(String channelId, JSONObject json) {
        Message result = null;
        if (json != null) {
            String sMessage = json.optString("message");
            if (!sMessage.isEmpty()) {
                if ((channelId == null || channelId.isEmpty()) && !json.optString("channelId").isEmpty()) {
                    channelId = json.optString("channelId");
                }
                if (channelId == null || channelId.isEmpty()) {
                    return null;
                }
                // optString gives an empty string when "created_at" is absent, and it is passed on
                // unchanged.
                String sendDate = json.optString("created_at");

                try {
                    Message message = MessageFactory.parseMessage(sMessage, sendDate);
                    result = message;
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
        }
        return result;
    }

    /**
     * Pairs the chat model with the parsed database message. The channel id is resolved again from
     * the JSON because parseMessage's fallback stays local to it. A non-null pair can still hold a
     * null first element when convertMessage rejects the message, for example when it has no
     * msgTime.
     */
    public Pair<com.ixnenex.octochat.model.Message, Message> parseMessagePair(String channelId, JSONObject json) {
        Message dbMessage = parseMessage(channelId, json);
        if (dbMessage != null) {
            if (channelId == null || channelId.isEmpty()) channelId = json.optString("channelId");
            com.ixnenex.octochat.model.Message message = convertMessage(channelId, dbMessage);
            return new Pair<>(message, dbMessage);
        }
        return null;
    }

    /**
     * Rebuilds a chat model from a stored row: from a Gson snapshot of the database message, else
     * from the raw stanza parsed with the row's created time. Join rows get the localized joined
     * text and welcome rows get the channel's welcome text. Anything else, including a welcome row
     * whose channel is not cached, goes through the general path. Returns null when nothing parses
     * or convertMessage rejects the result.
     */
    public com.ixnenex.octochat.model.Message convertChannelMessage(ChannelMessage channelMessage)
    {
        if(channelMessage == null) return null;

        String dbMessage = channelMessage.getDBMessage();
        String messageId = channelMessage.getMessageId();
        String messageType = channelMessage.getMessageType();
        String channelId = channelMessage.getChannelId();
        String createdAt = channelMessage.getCreatedAt();
        String joinMessageKey = joinMessageKey(channelId);
        String welcomeMessageKey = welcomeMessageKey(channelId);
        Message msgPojoClass = null;

        // The snapshot is used only if its text contains the message id, a cheap check that it
        // belongs to this row. A Gson failure is logged and leaves the stanza fallback.
        if(messageId != null && dbMessage != null && !dbMessage.isEmpty() && dbMessage.contains(messageId))
        {
            try {
                msgPojoClass = DbUtils.createGson().fromJson(dbMessage, Message.class);
            }
            catch (Exception ex)
            {
                DebugLog.logError(ex);
            }
        }

        if(msgPojoClass == null) {
            String stanzaMessage = channelMessage.getStanzaMessage();
            String sendDate = channelMessage.getCreatedAt();
            if (stanzaMessage != null && sendDate != null) {
                msgPojoClass = MessageFactory.parseMessage(stanzaMessage, sendDate);
            }
        }

        // Example: a createdAt that parses to 5000 ms is written below as msgTime "5000000", which
        // convertMessage divides back to 5000.
        Date date = DateUtils2.parseIsoInstant(createdAt);

        // Join rows match the id channelId + "_join_message" or the type code "6". In this branch
        // the createdAt time is written to the pojo only after convertMessage, so the returned
        // model keeps the time already stored in the message.
        if ((messageId != null && messageId.equalsIgnoreCase(joinMessageKey)) ||
                (messageType != null && messageType.equalsIgnoreCase("6"))) {
            // msgPojoClass is null here when neither the snapshot nor the stanza produced a
            // message; convertMessage then returns null.
            if (msgPojoClass != null) msgPojoClass.setMsgText(ThemeHelper.getString("you_joined_message"));
            com.ixnenex.octochat.model.Message message = convertMessage(channelId, msgPojoClass);
            if(msgPojoClass != null && message != null && date != null) {
                msgPojoClass.setMsgTime(date.getTime() * 1000L + "");
            }
            return message;
        }
        else if ((messageId != null && messageId.equalsIgnoreCase(welcomeMessageKey)) ||
                (messageType != null && messageType.equalsIgnoreCase("7"))) {
            // Welcome rows (key channelId + "_welcome_message" or type "7") are handled here only
            // when the channel is cached and a message parsed; otherwise control falls to the
            // general path below. The id is forced to the row's id. The text comes from the sync
            // manager's welcome JSON: "ar" under a right-to-left layout, otherwise "en", and empty
            // if the key is missing.
            Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
            if(channel != null && msgPojoClass != null) {
                if(msgPojoClass != null && date != null) {
                    msgPojoClass.setMsgTime(date.getTime() * 1000L + "");
                }
                msgPojoClass.setMid(messageId);
                JSONObject json = ServiceManager.getInstance().syncManager.getWelcomeMessage(channel);
                if(json != null) {
                    if (App.instance.isRtl()) {
                        msgPojoClass.setMsgText(json.optString("ar"));
                    } else {
                        msgPojoClass.setMsgText(json.optString("en"));
                    }
                }
                com.ixnenex.octochat.model.Message chatMessage = convertMessage(channelId, msgPojoClass);
                if(msgPojoClass != null && chatMessage != null && date != null) {
                    msgPojoClass.setMsgTime(date.getTime() * 1000L + "");
                }
                return chatMessage;
            }
        }
        // General path: the created time is set before conversion so the model carries it; a pojo
        // with no usable time still yields null.
        if (msgPojoClass != null) {
            if(date != null) {
                msgPojoClass.setMsgTime(date.getTime() * 1000L + "");
            }

            com.ixnenex.octochat.model.Message message = ChannelMessageMapper.getInstance().convertMessage(channelMessage.getChannelId(), msgPojoClass);
            if(message != null)
            {
                return message;
            }
        }
        return null;
    }

    /**
     * Mutates the given message before building the model (chat type "channel", chat user,
     * URL-decoded body), so callers holding it see those changes. Returns null when message or
     * channelId is null, or when msgTime is empty. The author is the channel itself: id and phone
     * number are the channel id, and the name comes from the cached channel when present. Media
     * fields come first from MessageBodyHelper and fall back to the MediaDetail parsed from the
     * body.
     */
    public com.ixnenex.octochat.model.Message convertMessage(String channelId, Message message) {
        JSONObject jsonObject = null;
        if (message == null || channelId == null) {
            return null;
        }
        message.setChatType("channel");
        message.setChatUser(channelId);
        Contact sender = MessageBodyHelper.resolveSender(message);
        String contactID = null;
        if (sender != null && sender.getId() != null) {
            contactID = sender.getId();
        }
        if (contactID != null) {
            MessageHelper.stripDomain(contactID);
        }

        // The decoded body is both stored back and parsed as JSON into MessageDetail, which
        // supplies the media, contact, location and notification fields used below.
        String DecodeMessage = MediaBitmapUtils.urlDecode(message.getMsgBody());

        message.setMsgBody(DecodeMessage);

        MessageDetail messageDetail = DbUtils.createGson().fromJson(DecodeMessage,
                MessageDetail.class);
        MediaDetail media = messageDetail.getMedia();
        Date date = null;

        Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
        Author author = new Author();
        if(channel != null) {
            author.setName(channel.getName());
        }
        ChatContactManager.getInstance().isCurrentUser(sender);
        author.setId(channelId);
        author.setPhoneNumber(channelId);

        new ChatModel();
        Message msg = message;
        com.ixnenex.octochat.model.Message model = new com.ixnenex.octochat.model.Message();
        model.setId(msg.getMid());
        model.setAuthor(author);
        model.setChatId(channelId);

        // A non-numeric msgTime makes Long.parseLong throw NumberFormatException out of this
        // method.
        if (!StringHelper.isNullOrEmptyString(msg.getMsgTime())) {
            // stored message time is divided by 1000 to get milliseconds
            date = new Date(Long.parseLong(msg.getMsgTime()) / 1000);
            model.setMsgTime(date.getTime());
        }
        // Without a time nothing below runs and the method returns null; the status, the original
        // database message and every per-type field are set only here.
        if (date != null) {
            model.setCreatedAt(date);
            model.setStatus(MessageMapper.toMessageStatus(msg.getStatus(), false));
            model.setOriginalDbMessage(msg);

            // Each branch sets the model type; a type matched by no branch leaves it unset, but
            // the model is still returned.
            MessageType type = new ChatModel().getMessageType(msg);
            if (type == MessageType.TEXT) {
                model.setText(msg.getMsgText());
                model.setType(MessageType.TEXT);
            } else if (type == MessageType.PICTURE
                    || type == MessageType.STICKER) {
                String fileName = MessageBodyHelper.getFileName(message);
                if (StringHelper.isNullOrEmptyString(fileName)
                        && media != null) {
                    fileName = media.getFileName();
                }

                String fileUrl = MessageBodyHelper.getFileUrl(message);
                if (StringHelper.isNullOrEmptyString(fileUrl)
                        && media != null) {
                    fileUrl = media.getFileUrl();
                }

                // Only with image storage access, and only when the name equals the URL ignoring
                // case and ends in ".gif" (e.g. name "a.gif", URL "A.GIF"), is the URL swapped for
                // an existing file. The first getTypedFile lookup wins over the second, and if
                // neither file exists the URL stays.
                if (PermissionsManager.getInstance().hasImageStorageAccess() && fileName != null && !fileName.isEmpty()) {
                    if (fileName.equalsIgnoreCase(fileUrl) && fileName.endsWith(".gif")) {
                        File localFile = MediaFileHelper.getTypedFile(fileName, "image", false);
                        File cachedFile = MediaFileHelper.getTypedFile(fileName, "image", true);

                        if (localFile != null && localFile.exists()) {
                            fileUrl = localFile.getAbsolutePath();
                        } else if (cachedFile != null && cachedFile.exists()) {
                            fileUrl = cachedFile.getAbsolutePath();
                        }
                    }
                }

                model.setImageUrl(fileUrl);

                String fileSize = MessageBodyHelper.getFileSize(message);

                if (StringHelper.isNullOrEmptyString(fileSize)
                        && media != null) {
                    fileSize = media.getFileSize();
                }

                model.setFileSize(fileSize);

                model.setType(type);

            } else if (type == MessageType.VIDEO) {

                String fileUrl = MessageBodyHelper.getFileUrl(message);

                if (StringHelper.isNullOrEmptyString(fileUrl)
                        && media != null) {
                    fileUrl = media.getFileUrl();
                }

                model.setVideoPath(fileUrl);

                String fileSize = MessageBodyHelper.getFileSize(message);
                if (StringHelper.isNullOrEmptyString(fileSize)
                        && media != null) {
                    fileSize = media.getFileSize();
                }

                model.setFileSize(fileSize);

                model.setType(type);

            } else if (type == MessageType.FILE) {

                String fileUrl = MessageBodyHelper.getFileUrl(message);

                if (StringHelper.isNullOrEmptyString(fileUrl)
                        && media != null) {
                    fileUrl = media.getFileUrl();
                }

                model.setFilePath(fileUrl);

                String fileName = MessageBodyHelper.getFileName(message);
                if (StringHelper.isNullOrEmptyString(fileName)
                        && media != null) {
                    fileName = media.getFileName();
                }

                model.setFileName(fileName);

                String fileSize = MessageBodyHelper.getFileSize(message);
                if (StringHelper.isNullOrEmptyString(fileSize)
                        && media != null) {
                    fileSize = media.getFileSize();
                }

                model.setFileSize(fileSize);

                model.setType(type);

            } else if (type == MessageType.CONTACT) {
                ContactMessage contact = messageDetail.getContact();

                if (contact != null) {
                    model.setContact(contact);
                }

                model.setType(type);

            } else if (type == MessageType.AUDIO) {

                // Audio keeps only its path and file size on the model.
                String fileUrl = MessageBodyHelper.getFileUrl(message);

                if (StringHelper.isNullOrEmptyString(fileUrl)
                        && media != null) {
                    fileUrl = media.getFileUrl();
                }

                model.setAudioPath(fileUrl);

                String fileName = MessageBodyHelper.getFileSize(message);
                if (StringHelper.isNullOrEmptyString(fileName)
                        && media != null) {
                    fileName = media.getFileSize();
                }

                model.setFileSize(fileName);
                model.setType(type);
            } else if (type == MessageType.LOCATION) {
                LocationMessage location = messageDetail.getLocation();
                if (location != null) {
                    model.setLocationCoordinates(location.getLongitude(),
                        location.getLatitude());
                }
                model.setType(type);

            } else if (type == MessageType.NOTIFICATION_MESSAGE) {
                String body = messageDetail.getMessage();

                if (body != null) {
                    // \p{C} drops every Unicode control, format, private-use, surrogate and
                    // unassigned character, such as directional marks, before display.
                    body = body.replaceAll("[\\p{C}]", "");
                }

                String managerId = null;

                // The literal string "null" counts as no sender; the current username then stands
                // in as manager for the contact lookup below.
                if (sender != null && sender.getId() != null && !sender.getId().equals("null")) {
                    managerId = sender.getId();
                } else {
                    managerId = Core.INSTANCE.getUsername();
                }

                String newPhoneNumber = messageDetail
                        .getMobileNumber();
                String oldPhoneNumber = messageDetail
                        .getPreviousMobileNumber();

                String displayName = "";
                String template = ThemeHelper.getString("contact_changed_number");

                // The template is filled only when both numbers are present; otherwise the
                // stripped body is shown. The name comes from the sender's display name, else from
                // the contact manager by old number, else empty. With no real sender the wording
                // switches to "you" and the "my_number_changed" template. Every $user, $oldNumber
                // and $newNumber occurrence is replaced, with numbers formatted by CommonUtils.
                if (newPhoneNumber != null
                        && oldPhoneNumber != null) {

                    displayName =
                            ContactDisplay.getDisplayName(sender);

                    if (StringHelper.isNullOrEmptyString(displayName)) {
                        displayName = ChatContactManager
                                .getInstance()
                                .getDisplayName(oldPhoneNumber,
                                        managerId);
                    }

                    if (displayName == null) {
                        displayName = "";
                    }
                    if (sender == null
                            || sender.getId() == null
                            || sender.getId().equals(
                            "null")) {
                        displayName = ThemeHelper.getString("you");
                        template = ThemeHelper.getString("my_number_changed");
                    }
                    body = template.replace("$user", displayName).replace("$oldNumber", CommonUtils.formatPhoneNumber(oldPhoneNumber)).replace("$newNumber", CommonUtils.formatPhoneNumber(newPhoneNumber));
                }

                model.setText(body);
                model.setType(MessageType.NOTIFICATION_MESSAGE);

            } else if (type == MessageType.GROUP_CHANGE_NUMBER || type == MessageType.GROUP_HEADER ||
                    type == MessageType.GROUP_CONTACT_ADDED || type == MessageType.GROUP_ICON_CHANGED
                    || type == MessageType.GROUP_DESCRIPTION_CHANGED || type == MessageType.GROUP_TITLE_CHANGED
                    || type == MessageType.GROUP_CONTACT_REMOVED || type == MessageType.GROUP_ADMIN_PRIVILEGE) {
                // All group-event types collapse into GROUP_HEADER.
                model.setType(MessageType.GROUP_HEADER);

            } else if (type == MessageType.CHAT_SECURITY_MESSAGE) {
                model.setType(MessageType.CHAT_SECURITY_MESSAGE);

            } else if (type == MessageType.PAYMENT_BLOCK_SENDER_MESSAGE) {
                model.setType(MessageType.PAYMENT_BLOCK_SENDER_MESSAGE);

            } else if (type == MessageType.POLL) {
                model.setType(MessageType.POLL);
            } else if (type == MessageType.EVENT) {
                model.setType(MessageType.EVENT);

            } else if (type == MessageType.ACTION_LINK) {
                model.setType(MessageType.ACTION_LINK);

            } else if(type == MessageType.CHAT_PAYMENT_MESSAGE)
            {
                model.setType(MessageType.CHAT_PAYMENT_MESSAGE);
            }
            else if (type == MessageType.UNREAD_MESSAGES_MSG)
            {
                model.setType(MessageType.UNREAD_MESSAGES_MSG);
            }
            else if( type == MessageType.CHAN_WELCOME_MSG) {
                // Arabic is chosen only when right-to-left and non-empty, else English. With no
                // cached channel or a null parsed object the text stays empty.
                String welcomeMsg = "";
                model.setType(MessageType.CHAN_WELCOME_MSG);
                if(channel != null) {
                    jsonObject = JsonUtils.parseJsonObject(channel.getWelcomeMessage());
                }
                if(jsonObject != null) {
                    String ar = jsonObject.optString("ar");
                    String en = jsonObject.optString("en");
                    if (App.instance.isRtl() && !ar.isEmpty()) {
                        welcomeMsg = ar;
                    } else {
                        welcomeMsg = en;
                    }
                }
                model.setText(welcomeMsg);
            }
            return model;
        }

        return null;
    }

    /**
     * Converts only a non-null message and returns null otherwise; a null channelId is rejected
     * inside convertMessage.
     */
    public com.ixnenex.octochat.model.Message convertIfPresent(String channelId, Message msgPojoClass) {
        if (msgPojoClass != null) {
            return convertMessage(channelId, msgPojoClass);
        }

        return null;
    }

    /**
     * Returns only the chat model of parseMessagePair. When that pair is null, reading first
     * throws NullPointerException, so the JSON must parse.
     */
    public com.ixnenex.octochat.model.Message parseMessageModel(String channelId, JSONObject json) {
        return parseMessagePair(channelId, json).first;
    }

    /**
     * Builds the id a stored join row uses, e.g. "abc" gives "abc_join_message". A null channel
     * yields null, so the equalsIgnoreCase checks against it are false.
     */
    public String joinMessageKey(String channelId) {
        if (channelId == null) return null;
        return channelId + "_join_message";
    }

    /**
     * Same pattern with the "_unread_messages" suffix; null in, null out.
     */
    public String unreadMessagesKey(String channelId) {
        if (channelId == null) return null;
        return channelId + "_unread_messages";
    }

    /**
     * Same pattern with the "_welcome_message" suffix, matched in convertChannelMessage's welcome
     * branch.
     */
    public String welcomeMessageKey(String channelId) {
        if (channelId == null) return null;
        return channelId + "_welcome_message";
    }
}
