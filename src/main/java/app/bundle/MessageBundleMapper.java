/*
 * Converts chat Message objects to Android Bundles and back, with one pair of methods for each
 * message type string, such as "audio", "poll_message" or "group_title_changed". bundleFromMessage
 * picks a bundleFrom method by the message's type. Each of those starts with copyMessageToBundle,
 * which writes the shared fields, including the type under "messageClass", and then adds keys for
 * its own type, read from the JSON body parsed into a MessageDetail. buildMessageFromBundle reads
 * "messageClass" back and picks a build method. That method sets the type on a new Message, calls
 * applyBundleToMessage to restore the shared fields into the JSON body, then parses the body
 * again, adds its own fields and serializes it. Both directions use the same string keys, so a key
 * renamed on one side must be renamed on the other.
 */
package app.bundle;

import android.os.Bundle;

import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.model.Message;
import com.ixnenex.ui.models.LocationMessage;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.StringHelper;

import app.chat.mapping.MessageMapper;
import app.core.DbUtils;
import app.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state. Each call makes its own Gson
 * instances through MessageFactory.createGson or DbUtils.createGson.
 */
public class MessageBundleMapper {

	/**
	 * Adds the audio media fields to the shared ones. msg must be non-null, because its body is
	 * read directly after the copy. The block is skipped when the body has no media object, which
	 * leaves only the shared keys. The URL goes under "audioMessageUrl", the key buildAudioMessage
	 * reads, and "isHeard" comes from the Message itself rather than from the body.
	 */
	public static Bundle bundleFromAudio(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null && detail.getMedia() != null) {
            msgBundle.putString("audioMessageUrl", detail.getMedia().getFileUrl());
            msgBundle.putString("fileMessageName", detail.getMedia().getFileName());
            msgBundle.putString("mediaMessageCaption", detail.getMedia().getCaption());
            msgBundle.putString("fileMessageSize", detail.getMedia().getFileSize());
            msgBundle.putString("labelMessageThumb", detail.getMedia().getThumbImage());
            msgBundle.putString("mediaDuration", detail.getMedia().getDuration());
            msgBundle.putBoolean("isHeard", msg.isHeard());
            msgBundle.putBoolean("isMusicFile", detail.getMedia().isMusicFile());
        }

        return msgBundle;
    }

    /**
     * The type is set before applyBundleToMessage because that method only attaches a MediaDetail
     * for media types, and that is what keeps detail.getMedia() non-null below. Each media field
     * is written both to the Message and to the body's media. The body is serialized last so the
     * JSON holds the changes.
     */
    public static Message buildAudioMessage(Bundle msgBundle) {
        Message msg = new Message();
        msg.setMsgType("audio");
        applyBundleToMessage(msg, msgBundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setMessageType("audio");
            // applyBundleToMessage already set the file URL from "server_url". This overwrites it
            // with "audioMessageUrl", so a bundle holding both ends up with the audio URL. A
            // missing key gives null here.
            msg.setFileUrl(msgBundle.getString("audioMessageUrl"));
            detail.getMedia().setFileUrl(msgBundle.getString("audioMessageUrl"));
            msg.setFileName(msgBundle.getString("fileMessageName"));
            detail.getMedia().setFileName(msgBundle.getString("fileMessageName"));
            msg.setCaption(msgBundle.getString("mediaMessageCaption"));
            detail.getMedia().setCaption(msgBundle.getString("mediaMessageCaption"));
            msg.setFileSize(msgBundle.getString("fileMessageSize"));
            detail.getMedia().setFileSize(msgBundle.getString("fileMessageSize"));

            msg.setDuration(msgBundle.getString("mediaDuration"));
            detail.getMedia().setDuration(msgBundle.getString("mediaDuration"));

            // getBoolean returns false for a missing key, so a bundle without these flags yields
            // an unheard, non-music message.
            msg.setHeard(msgBundle.getBoolean("isHeard"));
            detail.getMedia().setMusicFile(msgBundle.getBoolean("isMusicFile"));
            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }


        return msg;
    }

    /**
     * A null bundle returns a bare poll Message with only its type set and no body.
     */
    public static Message buildPollMessage(Bundle msgBundle) {
        Message msg = new Message();
        msg.setMsgType("poll_message");
        if (msgBundle == null) {
            return msg;
        }
        applyBundleToMessage(msg, msgBundle);

        // These run after applyBundleToMessage and replace the chat user and sender it took from
        // "message_chat_user" and "messageOwner". bundleFromPoll writes the same values under both
        // pairs of keys.
        msg.setChatUser(msgBundle.getString("poll_group"));
        msg.setGroupChatSender(msgBundle.getString("poll_sender"));

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {

            detail.setMessageType("poll_message");
            detail.setPollCreator(msgBundle.getString("poll_creator"));
            detail.setPollMultiVote(msgBundle.getString("poll_allow_multi_votes"));
            detail.setPollEndDate(msgBundle.getString("poll_end_date"));
            detail.setPollCreationDate(msgBundle.getString("poll_creation_date"));
            detail.setPollAddNewOptions(msgBundle.getString("poll_allow_new_options"));
            // The "poll_type" value is kept in the detail's message text, which bundleFromPoll
            // reads back through getMessage.
            detail.setMessage(msgBundle.getString("poll_type"));

            // A new PollMessageModel holds the id, question, options and image list.
            // getStringArrayList returns null for a missing list, so options and images may end up
            // null.
            PollMessageModel pollData = new PollMessageModel();
            pollData.setPollID(msgBundle.getString("poll_id"));
            pollData.setPollQuestion(msgBundle.getString("poll_name"));
            pollData.setPollOptions(msgBundle.getStringArrayList("poll_options"));
            pollData.setPollChoicesImages(msgBundle.getStringArrayList("poll_images"));
            detail.setPollMessage(pollData);

            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }
        return msg;
    }

    /**
     * A null message returns an empty Bundle. When the body does not parse or has no poll model,
     * only the shared keys from copyMessageToBundle are present.
     */
    public static Bundle bundleFromPoll(Message msg) {
        Bundle msgBundle = new Bundle();
        if (msg == null) {
            return msgBundle;
        }

        copyMessageToBundle(msgBundle, msg);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if ((detail != null) && (detail.getPollMessage() != null)) {
            PollMessageModel pollData = detail.getPollMessage();

            String pollID = pollData.getPollID();
            String pollName = pollData.getPollQuestion();
            String pollAllowMultiVotes = detail.getPollMultiVote();
            String pollAllowNewOptions = detail.getPollAddNewOptions();
            String pollEndDate = detail.getPollEndDate();
            String pollSender = msg.getGroupChatSender();
            String pollGroup = msg.getChatUser();
            String pollType = detail.getMessage();

            List<String> osp = pollData.getPollOptions();
            // The options list is copied into an ArrayList because Bundle only accepts ArrayList;
            // a poll without options stores a null list.
            ArrayList<String> options = osp == null ? null : new ArrayList<>(osp);

            List<String> lstImages = pollData.getPollChoicesImages();

            msgBundle.putString("poll_id", pollID);
            msgBundle.putString("poll_name", pollName);
            msgBundle.putStringArrayList("poll_options", options);
            msgBundle.putString("poll_allow_multi_votes", pollAllowMultiVotes);
            msgBundle.putString("poll_allow_new_options", pollAllowNewOptions);
            msgBundle.putString("poll_end_date", pollEndDate);
            msgBundle.putString("poll_sender", pollSender);
            msgBundle.putString("poll_group", pollGroup);
            msgBundle.putString("poll_type", pollType);
            msgBundle.putString("poll_creator", detail.getPollCreator());
            msgBundle.putString("poll_creation_date", detail.getPollCreationDate());
            // The image list key is left out when there are no images, and buildPollMessage then
            // reads it as null.
            if (lstImages != null) {
                msgBundle.putStringArrayList("poll_images", new ArrayList<>(lstImages));
            }
        }

        return msgBundle;
    }

	/**
	 * The body's JSON "message" field is used as a contact id. The contact is looked up through
	 * ContactManager, turned into a contact message and stored as a nested Bundle under
	 * "contactMessageContact", the key buildGroupUserAddedMessage reads back. msg must be non-null
	 * because its body object is read directly.
	 */
	private static Bundle bundleFromGroupUserAdded(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);

        final JSONObject bodyObj = msg.getBodyObject();
        if (bodyObj != null) {
            msgBundle.putBundle("contactMessageContact", ContactBundleMapper.toBundle(
                    MessageMapper.toContactMessage(ContactManager.INSTANCE.getContactFromId(bodyObj.optString("message")))));
        }

        return msgBundle;
    }

    /**
     * Restores only the nested contact. The rest of the body is what applyBundleToMessage wrote,
     * and its contact is replaced with ContactBundleMapper's result for the nested Bundle.
     */
    private static Message buildGroupUserAddedMessage(Bundle msgBundle) {
        Message msg = new Message();
        msg.setMsgType("group_user_added");
        applyBundleToMessage(msg, msgBundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setContact(ContactBundleMapper.fromBundle(msgBundle.getBundle("contactMessageContact")));
            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }
        return msg;
    }

	/**
	 * Group icon changes carry nothing beyond the shared fields, so the bundle holds just what
	 * copyMessageToBundle writes.
	 */
	private static Bundle bundleFromChangeGroupIcon(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);
        return msgBundle;
    }

    /**
     * A message can carry a single contact, a list of contacts or both, stored under
     * "contactMessageContact" and "message_contacts". Each key is skipped when the mapper returns
     * null for it. msg must be non-null because its body is read after the copy.
     */
    public static Bundle bundleFromContact(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            Bundle contact = ContactBundleMapper.toBundle(detail.getContact());
            if (contact != null) {
                msgBundle.putBundle("contactMessageContact", contact);
            }
            ArrayList<Bundle> contactArray = ContactBundleMapper.toBundleList(detail.getContacts());
            if (contactArray != null) {
                msgBundle.putParcelableArrayList("message_contacts", contactArray);
            }
        }
        return msgBundle;
    }

    /**
     * Counterpart of bundleFromChangeGroupIcon: only the shared fields are restored, with the type
     * set first.
     */
    private static Message buildChangeGroupIconMessage(Bundle msgBundle) {
        Message msg = new Message();
        msg.setMsgType("change_group_icon");
        applyBundleToMessage(msg, msgBundle);

        return msg;
    }

	/**
	 * The event model is serialized to a JSON string with DbUtils' Gson rather than
	 * MessageFactory's and stored under "event_details". buildEventMessage parses it with the same
	 * DbUtils Gson. A null message returns an empty Bundle, and an empty JSON string is not
	 * stored.
	 */
	public static Bundle bundleFromEvent(Message msg) {
        Bundle msgBundle = new Bundle();

        if (msg == null) {
            return msgBundle;
        }

        copyMessageToBundle(msgBundle, msg);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            if (detail.getEventMessage() != null) {
                EventMessageModel eventData = detail.getEventMessage();
                if (eventData != null) {
                    String eventJson = DbUtils.createGson().toJson(eventData);
                    if (eventJson != null && eventJson.isEmpty() == false) {
                        msgBundle.putString("event_details", eventJson);
                    }
                }
            }
        }
        return msgBundle;
    }

    /**
     * A null bundle gives a bare event Message. The body's type and event are set only when the
     * body parsed and "event_details" is a non-empty string. Otherwise the body stays as
     * applyBundleToMessage wrote it.
     */
    public static Message buildEventMessage(Bundle msgBundle) {
        Message msg = new Message();
        msg.setMsgType("event_message");
        if (msgBundle == null) {
            return msg;
        }

        applyBundleToMessage(msg, msgBundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);

        String eventJson = msgBundle.getString("event_details");
        if ((detail != null) && (eventJson != null && eventJson.isEmpty() == false)) {
            detail.setMessageType("event_message");
            EventMessageModel eventData = DbUtils.createGson().fromJson(eventJson, EventMessageModel.class);
            detail.setEventMessage(eventData);

            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }
        return msg;
    }

	/**
	 * Writes the keys that every message type shares, and applyBundleToMessage reads the same keys
	 * back. When msg is null or its body parses to null, nothing is written, not even
	 * "messageClass". buildMessageFromBundle then sends such a bundle to its default branch.
	 */
	private static void copyMessageToBundle(Bundle msgBundle, Message msg) {
        if (msg == null) {
            return;
        }

        // The body is parsed only to read the display name, media group id, media, tags and link
        // fields. The other values come from the Message getters.
        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail == null) {
            return;
        }

        msgBundle.putBoolean("isMarkDeleted", msg.isMarkDeleted());
        msgBundle.putBoolean("isForwarded", msg.isForwarded());
        msgBundle.putBoolean("isDeletedMessage", msg.getIsDeleted());
        // The message type is stored under "messageClass", and buildMessageFromBundle picks its
        // builder from this key.
        msgBundle.putString("messageClass", msg.getMsgType());
        msgBundle.putString("messageId", msg.getMid());
        msgBundle.putString("messageDate", msg.getMsgTime());
        msgBundle.putString("message_chat_user", msg.getChatUser());

        String mediaGroupId = detail.getMediaGroupId();
        // The media group id is stored only when non-empty, so an empty id and a missing one both
        // read back as null.
        if (mediaGroupId != null && mediaGroupId.isEmpty() == false) {
            msgBundle.putString("message_group_id", mediaGroupId);
        }

        String messageOwner = msg.getGroupChatSender();
        msgBundle.putString("messageOwner", messageOwner);
        String status = msg.getStatus();
        // A missing status is stored as "N", so applyBundleToMessage restores a non-null status
        // for bundles made here.
        msgBundle.putString("messageStatus", status == null ? "N" : status);
        if (msg.getReplyTo() != null) {
            msgBundle.putString("messageReplyTo", msg.getReplyTo());
        }

        String displayName = detail.getDisplayName();
        String mobileNumber = msg.getMobileNumber();
        String paymentStatus = msg.getPaymentStatus();

        if (displayName != null) {
            msgBundle.putString("display_name", displayName);
        }
        if (mobileNumber != null) {
            msgBundle.putString("mobile_number", mobileNumber);
        }
        if (paymentStatus != null) {
            msgBundle.putString("paymentStatus", paymentStatus);
        }
        msgBundle.putBoolean("isBroadcastMessage", msg.isBroadcastMessage());

        String msgType = msg.getMsgType();
        // Upload state, size, progress and server URL are stored only for the four media types,
        // matched without regard to case. applyBundleToMessage restores them under the same type
        // test.
        if (msgType != null && (msgType.equalsIgnoreCase("image") ||
                msgType.equalsIgnoreCase("video") ||
                msgType.equalsIgnoreCase("file") ||
                msgType.equalsIgnoreCase("audio"))) {

            msgBundle.putBoolean("isUploadingCancelled", msg.isUploadingCancelled());
            if (detail.getMedia() != null) {
                String strSize = detail.getMedia().getFileSize();
                String progress = detail.getMedia().getProgressStatus();
                String strUrl = detail.getMedia().getFileUrl();

                msgBundle.putString("fileMessageSize", strSize);
                msgBundle.putString("progress", progress);
                msgBundle.putString("server_url", strUrl);
            }
        }

        msgBundle.putBoolean("isFavorite", msg.getFavourite());

        // Tag data is stored as JSON text, and applyBundleToMessage passes the string back to the
        // body's setTags and setTagsNames.
        JSONObject tags = detail.getTagsData();
        if (tags != null)
            msgBundle.putString("message_tags", tags.toString());

        JSONObject names = detail.getTagsNamesData();
        if (names != null)
            msgBundle.putString("message_tags_names", names.toString());

        // Link preview fields are written only for text messages and read back only by
        // buildTextMessage. Any of them may be null.
        if("text".equals(msg.getMsgType()))
        {
            String address = detail.getLinkAddress();
            String title = detail.getLinkTitle();
            String images = detail.getLinkImage();
            String desc = detail.getLinkDescription();
            String orige = detail.getOriginalLink();

            msgBundle.putString("link_address", address);
            msgBundle.putString("link_title", title);
            msgBundle.putString("link_image", images);
            msgBundle.putString("link_description", desc);
            msgBundle.putString("link_original", orige);
        }

        // The sticker package is kept for "sticker" messages. buildMessageFromBundle sends
        // "sticker" bundles to buildImageMessage, which reads it back.
        if("sticker".equals(msg.getMsgType()) && detail.getMedia() != null)
        {
            msgBundle.putString("sticker_package_id", detail.getMedia().getStickerPackage());
        }
    }

    /**
     * Works like the other media mappers, but the URL goes under "fileMessageUrl" and the page
     * count and file type are added. "fileMessageSize" was already written by copyMessageToBundle
     * from the same media getter and is written again here with the same value.
     */
    public static Bundle bundleFromFile(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null && detail.getMedia() != null) {
            msgBundle.putString("fileMessageUrl", detail.getMedia().getFileUrl());
            msgBundle.putString("fileMessageName", detail.getMedia().getFileName());
            msgBundle.putString("mediaMessageCaption", detail.getMedia().getCaption());
            msgBundle.putString("fileMessageSize", detail.getMedia().getFileSize());
            msgBundle.putString("labelMessageThumb", detail.getMedia().getThumbImage());
            msgBundle.putString("mediaDuration", detail.getMedia().getDuration());
            msgBundle.putString("fileMessagePages", detail.getMedia().getFilePages());
            msgBundle.putString("fileMessageType", detail.getMedia().getFileType());
        }

        return msgBundle;
    }

	/**
	 * Mirrors bundleFromGroupUserAdded: the body's "message" field is taken as a contact id, and
	 * the contact found for it is nested under "contactMessageContact".
	 */
	private static Bundle bundleFromGroupUserRemoved(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);

        JSONObject bodyObj = msg.getBodyObject();
        if (bodyObj != null) {
            msgBundle.putBundle("contactMessageContact", ContactBundleMapper.toBundle(
                    MessageMapper.toContactMessage(ContactManager.INSTANCE.getContactFromId(bodyObj.optString("message")))));
        }
        return msgBundle;
    }

    /**
     * The new title is written into the JSON "message" field of the body that applyBundleToMessage
     * produced, and the body is then replaced with the edited JSON text. When getBodyObject
     * returns null, the body is left without a title.
     */
    private static Message buildGroupTitleChangedMessage(Bundle bundle) {
        Message msg = new Message();
        msg.setMsgType("group_title_changed");
        applyBundleToMessage(msg, bundle);

        JSONObject bodyObj = msg.getBodyObject();
        if (bodyObj != null) {

            String title = bundle.getString("groupTitleChangeTitle");
            JsonUtils.putString(bodyObj,"message", title);

            msg.setMsgBody(bodyObj.toString());
        }

        return msg;
    }

    /**
     * Same steps as buildGroupTitleChangedMessage, reading the "groupDescriptionChange" key
     * instead.
     */
    private static Message buildGroupDescriptionChangedMessage(Bundle bundle) {
        Message msg = new Message();
        msg.setMsgType("group_description_changed");
        applyBundleToMessage(msg, bundle);

        JSONObject bodyObj = msg.getBodyObject();
        if (bodyObj != null) {

            String description = bundle.getString("groupDescriptionChange");
            JsonUtils.putString(bodyObj,"message", description);

            msg.setMsgBody(bodyObj.toString());
        }

        return msg;
    }

    /**
     * optString yields an empty string when the body JSON has no "message" field, so the bundle
     * then holds "" rather than no title.
     */
    private static Bundle bundleFromGroupTitleChanged(Message msg) {
        Bundle b = new Bundle();
        copyMessageToBundle(b, msg);

        JSONObject bodyObj = msg.getBodyObject();
        if (bodyObj != null) {
            String title = bodyObj.optString("message");
            b.putString("groupTitleChangeTitle", title);
        }

        return b;
    }

    /**
     * Reads the description from the body's "message" field, as the title mapper does, and stores
     * it under "groupDescriptionChange", the key buildGroupDescriptionChangedMessage reads.
     */
    private static Bundle bundleFromGroupDescriptionChanged(Message msg) {
        Bundle b = new Bundle();
        copyMessageToBundle(b, msg);

        JSONObject bodyObj = msg.getBodyObject();
        if (bodyObj != null) {
            String title = bodyObj.optString("message");
            b.putString("groupDescriptionChange", title);
        }

        return b;
    }

    /**
     * returns a message object from a bundle
     */
    public static Message buildMessageFromBundle(Bundle msgBundle) {
        // Returns null only for a null bundle. A "sticker" bundle is built as an image that keeps
        // its sticker package, so its rebuilt type is "image". An unknown or missing class gives a
        // Message that holds only the shared fields and has no type set here.
        Message msg = null;

        if (msgBundle != null) {
            String messageType = msgBundle.getString("messageClass");

            if ("audio".equals(messageType)) {
                msg = buildAudioMessage(msgBundle);
            } else if ("poll_message".equals(messageType)) {
                msg = buildPollMessage(msgBundle);
            } else if ("event_message".equals(messageType)) {
                msg = buildEventMessage(msgBundle);

            } else if ("contact".equals(messageType)) {
                msg = buildContactMessage(msgBundle);
            } else if ("file".equals(messageType)) {
                msg = buildFileMessage(msgBundle);

            } else if ("location".equals(messageType)) {
                msg = buildLocationMessage(msgBundle);

            } else if ("image".equals(messageType)) {
                msg = buildPlainImageMessage(msgBundle);
            } else if ("sticker".equals(messageType)) {
                msg = buildImageMessage(msgBundle, true);
            } else if ("text".equals(messageType)) {
                msg = buildTextMessage(msgBundle
                );
            } else if ("video".equals(messageType)) {
                msg = buildVideoMessage(msgBundle);

            } else if ("group_creation".equals(messageType)) {
                msg = buildGroupCreationMessage(msgBundle);
            } else if ("group_user_added".equals(messageType)) {
                msg = buildGroupUserAddedMessage(msgBundle);
            } else if ("group_user_removed".equals(messageType)) {
                msg = buildGroupUserRemovedMessage(msgBundle);
            } else if ("change_group_icon".equals(messageType)) {
                msg = buildChangeGroupIconMessage(msgBundle);
            } else if ("group_title_changed".equals(messageType)) {
                msg = buildGroupTitleChangedMessage(msgBundle);

            } else if ("group_description_changed".equals(messageType)) {
                msg = buildGroupDescriptionChangedMessage(msgBundle);
            } else if ("bot_welcome_message".equals(messageType)) {
                msg = buildBotWelcomeMessage(msgBundle);
            } else {
                msg = new Message();
                applyBundleToMessage(msg, msgBundle);
            }
        }

        return msg;
    }

    /**
     * Used for both "text" and "bot_welcome_message". The text comes from the body's message field
     * and is stored under "textMessageText". msg must be non-null because its body is read after
     * the copy.
     */
    public static Bundle bundleFromText(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            msgBundle.putString("textMessageText", detail.getMessage());
        }
        return msgBundle;
    }

    /**
     * Group creation has no extra fields, so only the shared keys are written.
     */
    public static Bundle bundleFromGroupCreation(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);
        return msgBundle;
    }

    /**
     * The URL goes under "pictureMessageUrl", the key buildImageMessage reads. Unlike the video
     * and file mappers, no duration is stored.
     */
    public static Bundle bundleFromImage(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null && detail.getMedia() != null) {
            msgBundle.putString("pictureMessageUrl", detail.getMedia().getFileUrl());
            msgBundle.putString("fileMessageName", detail.getMedia().getFileName());
            msgBundle.putString("mediaMessageCaption", detail.getMedia().getCaption());
            msgBundle.putString("fileMessageSize", detail.getMedia().getFileSize());
            msgBundle.putString("labelMessageThumb", detail.getMedia().getThumbImage());
        }
        return msgBundle;
    }

    /**
     * Latitude and longitude are stored as doubles. Without a location in the body, neither key is
     * written, and buildLocationMessage then reads both as 0.0.
     */
    public static Bundle bundleFromLocation(Message msg) {
        Bundle msgBundle = new Bundle();
        copyMessageToBundle(msgBundle, msg);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null && detail.getLocation() != null) {
            msgBundle.putDouble("locationMessageLatitude", detail.getLocation().getLatitude());
            msgBundle.putDouble("locationMessageLongitude", detail.getLocation().getLongitude());
        }

        return msgBundle;
    }

    /**
     * Same media keys as the image mapper plus the duration, with the URL under "videoMessageUrl".
     */
    public static Bundle bundleFromVideo(Message message) {
        Bundle bundle = new Bundle();
        copyMessageToBundle(bundle, message);

        MessageDetail detail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
        if (detail != null && detail.getMedia() != null) {
            bundle.putString("videoMessageUrl", detail.getMedia().getFileUrl());
            bundle.putString("fileMessageName", detail.getMedia().getFileName());
            bundle.putString("mediaMessageCaption", detail.getMedia().getCaption());
            bundle.putString("fileMessageSize", detail.getMedia().getFileSize());
            bundle.putString("labelMessageThumb", detail.getMedia().getThumbImage());
            bundle.putString("mediaDuration", detail.getMedia().getDuration());
        }
        return bundle;
    }

    /**
     * returns a Bundle object from a message, or null for unsupported message types
     */
    public static Bundle bundleFromMessage(Message msg) {
        // msg must be non-null, since its type is read at once. "sticker" has no branch here, so
        // sticker messages also give null. "bot_welcome_message" reuses the text mapper.
        Bundle msgBundle = null;

        if ("audio".equals(msg.getMsgType())) {
            msgBundle = bundleFromAudio(msg);
        } else if ("poll_message".equals(msg.getMsgType())) {
            msgBundle = bundleFromPoll(msg);

        } else if ("event_message".equals(msg.getMsgType())) {
            msgBundle = bundleFromEvent(msg);

        } else if ("contact".equals(msg.getMsgType())) {
            msgBundle = bundleFromContact(msg);
        } else if ("file".equals(msg.getMsgType())) {
            msgBundle = bundleFromFile(msg);
        } else if ("location".equals(msg.getMsgType())) {
            msgBundle = bundleFromLocation(msg);
        } else if ("image".equals(msg.getMsgType())) {
            msgBundle = bundleFromImage(msg);
        } else if (
                ("text".equals(msg.getMsgType())) ||
                ("bot_welcome_message".equals(msg.getMsgType()))
        ) {
            msgBundle = bundleFromText(msg);

        } else if ("video".equals(msg.getMsgType())) {
            msgBundle = bundleFromVideo(msg);
        } else if ("group_creation".equals(msg.getMsgType())) {
            msgBundle = bundleFromGroupCreation(msg);
        } else if ("group_user_added".equals(msg.getMsgType())) {
            msgBundle = bundleFromGroupUserAdded(msg);
        } else if ("group_user_removed".equals(msg.getMsgType())) {
            msgBundle = bundleFromGroupUserRemoved(msg);
        } else if ("change_group_icon".equals(msg.getMsgType())) {
            msgBundle = bundleFromChangeGroupIcon(msg);
        } else if ("group_title_changed".equals(msg.getMsgType())) {
            msgBundle = bundleFromGroupTitleChanged(msg);

        } else if ("group_description_changed".equals(msg.getMsgType())) {
            msgBundle = bundleFromGroupDescriptionChanged(msg);
        }

        return msgBundle;
    }

    /**
     * Returns null, not an empty list, for a null or empty input. The result has one entry per
     * message, in the same order, with null entries for types bundleFromMessage does not map. A
     * null element in the input throws when its type is read.
     */
    public static ArrayList<Bundle> bundlesFromMessages(List<Message> messages) {
        if ((messages != null) && messages.size() > 0) {

            ArrayList<Bundle> bundles = new ArrayList<Bundle>(messages.size());

            for (Message message : messages) {
                bundles.add(bundleFromMessage(message));
            }

            return bundles;
        }

        return null;
    }

    /**
     * Returns null for a null or empty input. Null results are skipped, which happens only for
     * null bundles, so the output can be shorter than the input.
     */
    public static List<Message> buildMessagesFromBundles(List<Bundle> messageBundles) {
        if (messageBundles != null && messageBundles.size() > 0) {
            List<Message> messages = new ArrayList<Message>(messageBundles.size());
            for (Bundle bundle : messageBundles) {
                Message m = buildMessageFromBundle(bundle);
                if (m != null)
                    messages.add(m);
            }
            return messages;
        }

        return null;
    }

    /**
     * Only the shared fields are restored for group creation, with the type set first.
     */
    public static Message buildGroupCreationMessage(Bundle bundle) {
        Message msg = new Message();
        msg.setMsgType("group_creation");
        applyBundleToMessage(msg, bundle);

        return msg;
    }

    /**
     * Builds both images and stickers with the type "image". The sticker flag only decides whether
     * "sticker_package_id" is copied into the body's media. Setting the type before
     * applyBundleToMessage makes that method attach the MediaDetail that detail.getMedia() relies
     * on below.
     */
    public static Message buildImageMessage(Bundle msgBundle, boolean isSticker) {
        Message msg = new Message();
        msg.setMsgType("image");
        applyBundleToMessage(msg, msgBundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setMessageType("image");

            // The "pictureMessageUrl" value replaces the URL that applyBundleToMessage took from
            // "server_url".
            msg.setFileUrl(msgBundle.getString("pictureMessageUrl"));
            detail.getMedia().setFileUrl(msgBundle.getString("pictureMessageUrl"));
            msg.setFileName(msgBundle.getString("fileMessageName"));
            detail.getMedia().setFileName(msgBundle.getString("fileMessageName"));
            msg.setCaption(msgBundle.getString("mediaMessageCaption"));
            detail.getMedia().setCaption(msgBundle.getString("mediaMessageCaption"));
            msg.setFileSize(msgBundle.getString("fileMessageSize"));
            detail.getMedia().setFileSize(msgBundle.getString("fileMessageSize"));
            msg.setThumbImage(msgBundle.getString("labelMessageThumb"));
            detail.getMedia().setThumbImage(msgBundle.getString("labelMessageThumb"));

            if (isSticker) {
                detail.getMedia().setStickerPackage(msgBundle.getString("sticker_package_id"));
            }
            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }
        return msg;
    }

    /**
     * Image message without a sticker package.
     */
    public static Message buildPlainImageMessage(Bundle bundle) {
        return buildImageMessage(bundle, false);
    }

    /**
     * Reads the keys bundleFromFile writes. The page count is kept only in the body's media, while
     * the file type is set on both the Message and the media.
     */
    public static Message buildFileMessage(Bundle msgBundle) {
        Message msg = new Message();
        msg.setMsgType("file");
        applyBundleToMessage(msg, msgBundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setMessageType("file");

            msg.setFileUrl(msgBundle.getString("fileMessageUrl"));
            detail.getMedia().setFileUrl(msgBundle.getString("fileMessageUrl"));
            msg.setFileName(msgBundle.getString("fileMessageName"));
            detail.getMedia().setFileName(msgBundle.getString("fileMessageName"));
            msg.setCaption(msgBundle.getString("mediaMessageCaption"));
            detail.getMedia().setCaption(msgBundle.getString("mediaMessageCaption"));
            msg.setFileSize(msgBundle.getString("fileMessageSize"));
            detail.getMedia().setFileSize(msgBundle.getString("fileMessageSize"));
            msg.setThumbImage(msgBundle.getString("labelMessageThumb"));
            detail.getMedia().setThumbImage(msgBundle.getString("labelMessageThumb"));

            detail.getMedia().setFilePages(msgBundle.getString("fileMessagePages"));
            msg.setFileType(msgBundle.getString("fileMessageType"));
            detail.getMedia().setFileType(msgBundle.getString("fileMessageType"));

            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }

        return msg;
    }

    /**
     * A new LocationMessage is attached whenever the body parses. Missing coordinates come back
     * from getDouble as 0.0, so a message whose location was absent is rebuilt at 0.0, 0.0.
     */
    public static Message buildLocationMessage(Bundle msgBundle) {
        Message msg = new Message();
        msg.setMsgType("location");
        applyBundleToMessage(msg, msgBundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setMessageType("location");

            LocationMessage loc = new LocationMessage();
            loc.setLatitude(msgBundle.getDouble("locationMessageLatitude"));
            loc.setLongitude(msgBundle.getDouble("locationMessageLongitude"));
            detail.setLocation(loc);

            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }
        return msg;
    }

    /**
     * The text is set on the Message before applyBundleToMessage and again on the body afterwards.
     * Link preview fields missing from the bundle become null in the body.
     */
    public static Message buildTextMessage(Bundle bundle) {
        Message msg = new Message();
        msg.setMsgType("text");
        msg.setMsgText(bundle.getString("textMessageText"));
        applyBundleToMessage(msg,bundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setMessage(bundle.getString("textMessageText"));
            detail.setMessageType("text");

            String address = bundle.getString("link_address");
            String title = bundle.getString("link_title");
            String description = bundle.getString("link_description");
            String images = bundle.getString("link_image");
            String original = bundle.getString("link_original");

            detail.setLinkAddress(address);
            detail.setLinkTitle(title);
            detail.setLinkDescription(description);
            detail.setLinkImage(images);
            detail.setOriginalLink(original);

            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }

        return msg;
    }

    /**
     * Reads the keys bundleFromVideo writes. The type is set first so that applyBundleToMessage
     * attaches the media object used below.
     */
    public static Message buildVideoMessage(Bundle bundle) {
        Message msg = new Message();
        msg.setMsgType("video");
        applyBundleToMessage(msg, bundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setMessageType("video");


            // The "videoMessageUrl" value overwrites the URL taken from "server_url".
            msg.setFileUrl(bundle.getString("videoMessageUrl"));
            detail.getMedia().setFileUrl(bundle.getString("videoMessageUrl"));
            msg.setFileName(bundle.getString("fileMessageName"));
            detail.getMedia().setFileName(bundle.getString("fileMessageName"));
            msg.setCaption(bundle.getString("mediaMessageCaption"));
            detail.getMedia().setCaption(bundle.getString("mediaMessageCaption"));
            msg.setFileSize(bundle.getString("fileMessageSize"));
            detail.getMedia().setFileSize(bundle.getString("fileMessageSize"));
            msg.setThumbImage(bundle.getString("labelMessageThumb"));
            detail.getMedia().setThumbImage(bundle.getString("labelMessageThumb"));
            msg.setDuration(bundle.getString("mediaDuration"));
            detail.getMedia().setDuration(bundle.getString("mediaDuration"));

            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }

        return msg;
    }


    /**
     * Called to apply the current bundle object to the Message instance
     */
    private static void applyBundleToMessage(Message message, Bundle bundle) {
        // Does nothing for a null bundle. The body starts from the message's current JSON, or from
        // a new MessageDetail when that is null or empty, so fields already in the body stay
        // unless a key below overwrites them. Every build method calls this right after setting
        // the type, because the media branch depends on the type.
        if (bundle != null) {
            final MessageDetail body = StringHelper.isNullOrEmptyString(message.getMsgBody()) ? new MessageDetail() :
                    MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
            // Tags are set only when present, so tag data already in the body is kept when these
            // keys are missing.
            final String tags = bundle.getString("message_tags");
            final String names = bundle.getString("message_tags_names");
            if (tags != null)
                body.setTags(tags);
            if (names != null)
                body.setTagsNames(names);


            // getBoolean returns false for a missing key, so a bundle without these flags sets
            // them to false.
            boolean uploadingCancelled = bundle.getBoolean("isUploadingCancelled");
            boolean isBroadcastMessage = bundle.getBoolean("isBroadcastMessage");
            message.setMid(bundle.getString("messageId"));
            message.setMsgTime(bundle.getString("messageDate"));
            message.setGroupChatSender(bundle.getString("messageOwner"));
            message.setStatus(bundle.getString("messageStatus"));
            message.setReplyTo(bundle.getString("messageReplyTo"));
            body.setReplyTo(bundle.getString("messageReplyTo"));
            body.setMobileNumber(bundle.getString("mobile_number"));
            body.setDisplayName(bundle.getString("display_name"));

            message.setIsDeleted(bundle.getBoolean("isDeletedMessage"));
            message.setMarkDeleted(bundle.getBoolean("isMarkDeleted"));
            body.setDeletedMessage(bundle.getString("isMarkDeleted"));

            message.setForwarded(bundle.getBoolean("isForwarded"));
            message.setChatUser(bundle.getString("message_chat_user"));

            message.setFavourite(bundle.getBoolean("isFavorite"));
            message.setPaymentStatus(bundle.getString("paymentStatus"));
            message.setIsBroadcastMessage(isBroadcastMessage);

            String strSize = bundle.getString("fileMessageSize");
            String strUrl = bundle.getString("server_url");

            String msgType = message.getMsgType();
            // For the four media types, the existing media object is reused or a new one is
            // created and attached, so a caller that set one of these types beforehand gets a
            // non-null getMedia() afterwards. Size, URL and progress missing from the bundle are
            // set to null.
            if (msgType != null && (msgType.equalsIgnoreCase("image") ||
                    msgType.equalsIgnoreCase("video") ||
                    msgType.equalsIgnoreCase("file") ||
                    msgType.equalsIgnoreCase("audio"))) {

                MediaDetail media = body.getMedia() != null ? body.getMedia() : new MediaDetail();
                message.setUploadingCancelled(uploadingCancelled);

                message.setFileSize(strSize);
                media.setFileSize(strSize);
                message.setFileUrl(strUrl);
                media.setFileUrl(strUrl);
                message.setProgressStatus(bundle.getString("progress"));
                media.setProgressStatus(bundle.getString("progress"));
                body.setMedia(media);
            }
            // The media group id is set whether or not the key exists, so a missing key leaves it
            // null in the body.
            body.setMediaGroupId(bundle.getString("message_group_id"));
            // The body is serialized last so that every change above reaches the message's JSON.
            message.setMsgBody(MessageFactory.createGson().toJson(body));
        }
    }

    /**
     * Restores the single contact and the contact list from the keys bundleFromContact writes.
     * Both are set even when their keys are missing, passing whatever the Bundle returns to
     * ContactBundleMapper.
     */
    public static Message buildContactMessage(Bundle bundle) {
        Message msg = new Message();
        msg.setMsgType("contact");
        applyBundleToMessage(msg, bundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setMessageType("contact");
            detail.setContact(ContactBundleMapper.fromBundle(bundle.getBundle("contactMessageContact")));
            detail.setContacts(ContactBundleMapper.fromBundleList(bundle.getParcelableArrayList("message_contacts")));

            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }
        return msg;
    }

    /**
     * Counterpart of bundleFromGroupUserRemoved: only the nested contact is restored into the
     * body.
     */
    private static Message buildGroupUserRemovedMessage(Bundle msgBundle) {
        Message msg = new Message();
        msg.setMsgType("group_user_removed");
        applyBundleToMessage(msg, msgBundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setContact(ContactBundleMapper.fromBundle(msgBundle.getBundle("contactMessageContact")));
            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }
        return msg;
    }

    /**
     * Reads the "textMessageText" value that bundleFromText stores for welcome messages. The link
     * preview keys are not read for this type.
     */
    private static Message buildBotWelcomeMessage(Bundle bundle) {
        Message msg = new Message();
        msg.setMsgType("bot_welcome_message");
        msg.setMsgText(bundle.getString("textMessageText"));
        applyBundleToMessage(msg, bundle);

        MessageDetail detail = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
        if (detail != null) {
            detail.setMessage(bundle.getString("textMessageText"));
            detail.setMessageType("bot_welcome_message");

            msg.setMsgBody(MessageFactory.createGson().toJson(detail));
        }

        return msg;
    }

}
