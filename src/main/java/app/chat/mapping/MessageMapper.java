/*
 * Converts stored chat records into typed UI message objects, and converts contacts and payment
 * data between transport and model forms. The central path is toAMessage: it URL-decodes and
 * parses the record's JSON body into a MessageDetail, picks an AMessage subclass from the type
 * string, fills in type-specific fields, then applies fields common to all types (sender, dates,
 * owner, status, media progress, flags). The list helpers toAMessages, toContacts and
 * toContactMessages run the single-item converters and drop null results. Owner lookup goes
 * through the shared ContactManager.INSTANCE, and read-receipt handling reads
 * AppPreferences.instance.
 */
package app.chat.mapping;

import app.call2.MediaTransfer;
import app.error.DebugLog;
import app.json.JsonUtils;
import com.ixnenex.core.sample.model.AChannelNotificationMessage;
import com.ixnenex.core.sample.model.AEventMessage;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.ANotificationMessage;
import com.ixnenex.core.sample.model.ActionLinkMessage;
import com.ixnenex.core.sample.model.ActionLinkModel;
import com.ixnenex.core.sample.model.AudioMessage;
import com.ixnenex.core.sample.model.BlockSenderMessage;
import com.ixnenex.core.sample.model.BotWelcomeMessage;
import com.ixnenex.core.sample.model.ChannelDetailModel;
import com.ixnenex.core.sample.model.ChatSecurityMessage;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.ContactChangeNumberMessage;
import com.ixnenex.core.sample.model.EventMeetMessage;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.FileMessage;
import com.ixnenex.core.sample.model.GroupAdminPrivilegeMessage;
import com.ixnenex.core.sample.model.GroupContactAddedMessage;
import com.ixnenex.core.sample.model.GroupContactRemovedMessage;
import com.ixnenex.core.sample.model.GroupCreationMessage;
import com.ixnenex.core.sample.model.GroupDescriptionChangedMessage;
import com.ixnenex.core.sample.model.GroupIconChangedMessage;
import com.ixnenex.core.sample.model.GroupTitleChangeMessage;
import com.ixnenex.core.sample.model.LocationMessage;
import com.ixnenex.core.sample.model.MediaMessage;
import com.ixnenex.core.sample.model.PaymentMessage;
import com.ixnenex.core.sample.model.PaymentModel;
import com.ixnenex.core.sample.model.PictureMessage;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.core.sample.model.StickerMessage;
import com.ixnenex.core.sample.model.TextMessage;
import com.ixnenex.core.sample.model.UnreadMessagesModel;
import com.ixnenex.core.sample.model.VideoMessage;
import com.ixnenex.model.Message;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MessageFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so every call depends only on its arguments and the
 * shared ContactManager and AppPreferences singletons.
 */
public class MessageMapper {

    /**
     * Returns null rather than an empty list when the input is null or empty. toContact returns
     * null only for a null element, so null entries are skipped and the result can be shorter than
     * the input.
     */
    public static List<Contact> toContacts(List<ContactMessage> contactMessages) {

        if (contactMessages == null || contactMessages.size() <= 0)
            return null;

        List<Contact> outputContacts = new ArrayList<>();
        for (ContactMessage oneContactMessage : contactMessages) {

            Contact outputContact = MessageMapper.toContact(oneContactMessage);
            if (outputContact != null) {
                outputContacts.add(outputContact);
            }
        }

        return outputContacts;
    }

    /**
     * Copies id, name and username directly, then picks a single phone number and keeps the full
     * phone, type and username lists alongside it.
     */
    public static Contact toContact(ContactMessage contactData) {

        if (contactData == null)
            return null;

        Contact outputContact = new Contact();
        List<String> contactPhones = contactData.getPhoneNumber();
        outputContact.setId(contactData.getId());
        outputContact.setName(contactData.getName());
        outputContact.setContactUsername(contactData.getUsername());
        String dbNumber = contactData.getMobileNumber();
        // Because && binds tighter than ||, this reads as: stored mobile number non-empty, or
        // phone list null, or phone list empty. The stored number therefore wins whenever it has
        // text, and is also used (even if null or empty) when there is no list to fall back on.
        // Example: mobile "" with list ["123","456"] gives "123"; mobile "999" with the same list
        // gives "999".
        if (dbNumber != null && !dbNumber.isEmpty() ||
                contactPhones == null || contactPhones.size() <= 0) {
            outputContact.setPhoneNumber(dbNumber);
        } else {
            outputContact.setPhoneNumber(contactPhones.get(0));
        }
        List<String> contactUsernames = contactData.getUsernames();
        // The whole phone list is kept even when the stored mobile number was chosen as the single
        // number above.
        outputContact.setContactPhoneNumbers(contactPhones);
        outputContact.setContactNumbersTypes(contactData.getNumberType());
        outputContact.setContactUsernames(contactUsernames);

        String picUrl = contactData.getContactImage();
        // The stored image value is passed through MediaTransfer.buildUrl before becoming the
        // picture URL. The reverse mapping in toContactMessage reads getPicturePath instead.
        outputContact.setPictureUrl(MediaTransfer.buildUrl(picUrl));

        return outputContact;
    }

    /**
     * Returns null for a null record or a type string that no branch matches. Otherwise the body
     * is parsed first, the type may be corrected, one branch builds the typed object, and the
     * shared steps after the branch chain fill in what every type needs.
     */
    public static AMessage toAMessage(Message message) {

        if (message == null)
            return null;

        String messageType = message.getMsgType();
        String messageBody = message.getMsgBody();
        //convert received JSON to MessageDetail object
        MessageDetail messageDetail = null;
        // The body is URL-decoded first and the decoded text is parsed when it is non-empty; only
        // when decoding yields null or empty is the raw body parsed instead. A parse failure is
        // logged and leaves messageDetail null, so mapping continues using only the record's own
        // fields.
        if (messageBody != null && !messageBody.isEmpty()) {
            String decodedBody = MediaBitmapUtils.urlDecode(messageBody);
            if (decodedBody != null && !decodedBody.isEmpty()) {
                try {
                    messageDetail = MessageFactory.createGson().fromJson(decodedBody, MessageDetail.class);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            } else {
                try {
                    messageDetail = MessageFactory.createGson().fromJson(messageBody, MessageDetail.class);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
        }

        // A record whose type is null or "auto_text" (any case) is treated as an event when its
        // detail carries an event model with an event ID. The corrected type is also written back
        // into the caller's Message object, so the input is changed by this call. Without a
        // detail, a null type matches no branch and the method returns null.
        if (messageDetail != null && (messageType == null || messageType.equalsIgnoreCase("auto_text"))) {

            EventMessageModel eventMessage = messageDetail.getEventMessage();
            if (eventMessage != null && eventMessage.getEventID() != null){
                message.setMsgType("event_message");
                messageType = "event_message";
            }

        }

        AMessage outputMessage;
        // Some branches compare the type case-sensitively with equals and others use
        // equalsIgnoreCase. For example "Audio" matches nothing and gives null, while
        // "POLL_MESSAGE" is accepted as a poll.
        if ("audio".equals(messageType)) {
            AudioMessage audioMessage = new AudioMessage();
            outputMessage = audioMessage;


            // The path comes from the media detail, falling back to the record's local path when
            // that is empty. A non-empty path not starting with "http" counts as local. Otherwise
            // the built server URL replaces it when a file URL exists; if not, the original value
            // (possibly null) is kept. Example: media path "" and record path "/sdcard/a.m4a"
            // gives a locally available audio URL "/sdcard/a.m4a".
            if (messageDetail != null && messageDetail.getMedia() != null){
                String localPath = messageDetail.getMedia().getLocalPath();
                String downloadUrl = message.getFileUrl();
                String msgLocalPath = message.getLocalPath();
                if ((localPath == null || localPath.isEmpty()) &&
                        msgLocalPath != null && !msgLocalPath.isEmpty()) {
                    localPath = msgLocalPath;
                }

                if (localPath != null && !localPath.isEmpty() && !localPath.startsWith("http")) {
                    audioMessage.setIsAvailableLocally(true);
                } else {
                    // check if the message has the actual audio url
                    if (downloadUrl != null && !downloadUrl.isEmpty()) {
                        localPath = MediaTransfer.buildUrl(downloadUrl);
                    }
                    audioMessage.setIsAvailableLocally(false);
                }
                audioMessage.setAudioUrl(localPath);
                audioMessage.setFileName(messageDetail.getMedia().getFileName());
                audioMessage.setCaption(messageDetail.getMedia().getCaption());
                audioMessage.setFileSize(messageDetail.getMedia().getFileSize());
                audioMessage.setDuration(messageDetail.getMedia().getDuration());
                audioMessage.setMusicFile(messageDetail.getMedia().isMusicFile());
            }
            // The heard flag comes from the record itself, so it is set even when there is no
            // media detail.
            audioMessage.setIsHeard(message.isHeard());
        } else if ("contact".equals(messageType)) {
            // Fully qualified because the imported ContactMessage name refers to the UI-model
            // contact type used as input.
            com.ixnenex.core.sample.model.ContactMessage contactMessage = new com.ixnenex.core.sample.model.ContactMessage();
            outputMessage = contactMessage;

            // A single contact and a contact list can both be present, and both are mapped
            // independently.
            if (messageDetail != null && messageDetail.getContact() != null)
                contactMessage.setContact(toContact(messageDetail.getContact()));

            // Same null-skipping as toContacts, except an empty input list yields an empty list
            // here rather than null.
            if (messageDetail != null && messageDetail.getContacts() != null) {
                List<ContactMessage> inputContacts = messageDetail.getContacts();
                int contactsCount = inputContacts.size();
                List<Contact> outputContacts = new ArrayList<>();
                for (int index = 0; index < contactsCount; ++index) {
                    Contact mapperContact = MessageMapper.toContact(inputContacts.get(index));
                    if (mapperContact != null)
                        outputContacts.add(mapperContact);
                }
                contactMessage.setContacts(outputContacts);
            }

        } else if ("poll_message".equalsIgnoreCase(messageType)) {
            PollMessage pollMessage = new PollMessage();
            outputMessage = pollMessage;
            if (messageDetail != null) {
                PollMessageModel pollModel = messageDetail.getPollMessage();

                // Poll settings, end date and creator are copied straight from the detail; the
                // detail's message text is used as the poll type.
                pollMessage.setAllowMultiVote(messageDetail.getPollMultiVote());
                pollMessage.setAllowNewOptions(messageDetail.getPollAddNewOptions());

                pollMessage.setPollEndDate(messageDetail.getPollEndDate());
                pollMessage.setPollType(messageDetail.getMessage());

                pollMessage.setPollMessage(pollModel);
                pollMessage.setPollImages(pollModel.getPollChoicesImages());

                pollMessage.setPollCreator(messageDetail.getPollCreator());
                String pollCreateTime = messageDetail.getPollCreationDate();
                Date pollCreateDate;
                // The creation time string is divided by 1000 before becoming the Date's
                // millisecond value, and the fractional path is tried first. Example: "1500000"
                // yields new Date(1500); when neither numeric check accepts the string, the
                // creation date is null.
                if (JsonUtils.isFloat(pollCreateTime))
                    pollCreateDate = new Date((long) (Double.parseDouble(pollCreateTime) / 1000.0));
                else if (JsonUtils.isLong(pollCreateTime))
                    pollCreateDate = new Date(Long.parseLong(pollCreateTime) / 1000L);
                else
                    pollCreateDate = null;

                pollMessage.setPollCreationDate(pollCreateDate);
            }
            // The group id comes from the chat user and the poll sender from the group chat
            // sender. The owner set here may still be replaced by the common owner step below for
            // messages the local user did not send.
            pollMessage.setGroupID(message.getChatUser());
            pollMessage.setPollSender(message.getGroupChatSender());
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        }else if ("event_message".equalsIgnoreCase(messageType)) {
            // Also reached by records reclassified from auto_text above. The event model is copied
            // here and again in the common detail step.
            EventMeetMessage eventMessage = new EventMeetMessage();
            outputMessage = eventMessage;
            if (messageDetail != null) {
                eventMessage.setEventModel(messageDetail.getEventMessage());
            }
            eventMessage.setGroupId(message.getChatUser());

            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("file".equals(messageType)) {
            FileMessage fileMessage = new FileMessage();
            outputMessage = fileMessage;
            // This caption from the record is overwritten by the media caption whenever the media
            // detail is present.
            fileMessage.setCaption(message.getCaption());
            if (messageDetail != null && messageDetail.getMedia() != null) {
                String localPath = messageDetail.getMedia().getLocalPath();
                String downloadUrl = message.getFileUrl();
                String msgLocalPath = message.getLocalPath();
                if ((localPath == null || localPath.isEmpty()) &&
                        msgLocalPath != null && !msgLocalPath.isEmpty()) {
                    localPath = msgLocalPath;
                }

                // Unlike audio and video, a path equal (ignoring case) to the download URL also
                // counts as remote. Example: path "files/x.pdf" with file URL "FILES/X.PDF" is not
                // local, and the URL is rebuilt from the file URL.
                if (localPath != null && !localPath.isEmpty() && !localPath.startsWith("http") &&
                        !localPath.equalsIgnoreCase(downloadUrl)) {
                    fileMessage.setIsAvailableLocally(true);
                } else {
                    // check if the message has the actual file url
                    if (downloadUrl != null && !downloadUrl.isEmpty()) {
                        localPath = MediaTransfer.buildUrl(downloadUrl);
                    }
                    fileMessage.setIsAvailableLocally(false);
                }
                fileMessage.setFileUrl(localPath);
                fileMessage.setFileName(messageDetail.getMedia().getFileName());
                fileMessage.setCaption(messageDetail.getMedia().getCaption());
                fileMessage.setFileSize(messageDetail.getMedia().getFileSize());
                fileMessage.setThumbImage(messageDetail.getMedia().getThumbImage());
                fileMessage.setFilePages(messageDetail.getMedia().getFilePages());
                fileMessage.setFileType(messageDetail.getMedia().getFileType());
            }
        } else if ("location".equals(messageType)) {
            LocationMessage locationMessage = new LocationMessage();
            outputMessage = locationMessage;
            if (messageDetail != null && messageDetail.getLocation() != null) {

                com.ixnenex.ui.models.LocationMessage parseLocation = messageDetail.getLocation();
                locationMessage.setLatitude(parseLocation.getLatitude());
                locationMessage.setLongitude(parseLocation.getLongitude());
                locationMessage.setLocationName(parseLocation.getLocationName());
            }
        } else if ("image".equals(messageType) || "sticker".equals(messageType)) {
            PictureMessage pictureMessage;

            // Stickers and pictures share this branch; StickerMessage is assignable to
            // PictureMessage, and only stickers get a package ID further down.
            if ("sticker".equals(messageType)) {
                pictureMessage = new StickerMessage();
                outputMessage = pictureMessage;
            } else {
                pictureMessage = new PictureMessage();
                outputMessage = pictureMessage;
            }

            pictureMessage.setCaption(message.getCaption());
            // The record's thumbnail becomes the base64 preview, separate from the media thumbnail
            // set later from the detail.
            pictureMessage.setBase64PreviewPicture(message.getThumbImage());
            if (messageDetail != null && messageDetail.getMedia() != null) {
                String localPath = messageDetail.getMedia().getLocalPath();
                String downloadUrl = message.getFileUrl();
                String msgLocalPath = message.getLocalPath();
                if ((localPath == null || localPath.isEmpty()) &&
                        msgLocalPath != null && !msgLocalPath.isEmpty()) {
                    localPath = msgLocalPath;
                }

                if (localPath != null && !localPath.isEmpty() && !localPath.startsWith("http") &&
                        !localPath.equalsIgnoreCase(downloadUrl)) {
                    pictureMessage.setIsAvailableLocally(true);
                } else {
                    // check if the message has the actual image url
                    if (downloadUrl != null && !downloadUrl.isEmpty()) {
                        localPath = MediaTransfer.buildUrl(downloadUrl);
                    }
                    pictureMessage.setIsAvailableLocally(false);
                }
                pictureMessage.setPictureUrl(localPath);
                pictureMessage.setFileName(messageDetail.getMedia().getFileName());
                pictureMessage.setCaption(messageDetail.getMedia().getCaption());
                pictureMessage.setFileSize(messageDetail.getMedia().getFileSize());
                pictureMessage.setThumbImage(messageDetail.getMedia().getThumbImage());
                // Download status is copied only when media detail exists, whereas the video
                // branch copies it unconditionally.
                pictureMessage.setDownloadStatus(message.getIsDownloaded());

                if (outputMessage instanceof StickerMessage) {
                    StickerMessage stickerMessage = (StickerMessage) outputMessage;
                    stickerMessage.setPackageID(messageDetail.getMedia().getStickerPackage());
                }
            }
        } else if ("video".equals(messageType)) {
            VideoMessage videoMessage = new VideoMessage();
            outputMessage = videoMessage;

            // Compression paths, progress, upload state and download status come from the record,
            // so they are set even without a parsed body.
            videoMessage.setOriginalLocalPath(message.getOriginalLocalPath());
            videoMessage.setCompressedLocalPath(message.getCompressedLocalPath());
            videoMessage.setCaption(message.getCaption());
            videoMessage.setCompressionProgress(message.getCompressionProgress());
            outputMessage.setUploadState(message.getIsUploading());
            videoMessage.setDownloadStatus(message.getIsDownloaded());


            if (messageDetail != null && messageDetail.getMedia() != null) {
                String localPath = messageDetail.getMedia().getLocalPath();
                String downloadUrl = message.getFileUrl();
                String msgLocalPath = message.getLocalPath();
                if ((localPath == null || localPath.isEmpty()) &&
                        msgLocalPath != null && !msgLocalPath.isEmpty()) {
                    localPath = msgLocalPath;
                }

                // Same local-path rule as audio: no comparison with the download URL.
                if (localPath != null && !localPath.isEmpty() && !localPath.startsWith("http")) {
                    videoMessage.setIsAvailableLocally(true);
                } else {
                    // check if the message has the actual video url
                    if (downloadUrl != null && !downloadUrl.isEmpty()) {
                        localPath = MediaTransfer.buildUrl(downloadUrl);
                    }
                    videoMessage.setIsAvailableLocally(false);
                }
                videoMessage.setVideoUrl(localPath);
                videoMessage.setFileName(messageDetail.getMedia().getFileName());
                videoMessage.setCaption(messageDetail.getMedia().getCaption());
                videoMessage.setFileSize(messageDetail.getMedia().getFileSize());
                videoMessage.setThumbImage(messageDetail.getMedia().getThumbImage());
                videoMessage.setDuration(messageDetail.getMedia().getDuration());
            }
        } else if ("notification".equalsIgnoreCase(messageType) ||
                "deprecated_chat".equalsIgnoreCase(messageType)) {

            // A channel detail in the body selects the channel-notification subclass with the
            // channel's action, starting with a fixed notification type. That type is replaced
            // below when the text is "payment_block_sender_message" or the record type is
            // "deprecated_chat".
            ANotificationMessage notificationMessage;
            if (messageDetail != null && messageDetail.getChannelMessage() != null) {
                ChannelDetailModel channelMessage = messageDetail.getChannelMessage();
                AChannelNotificationMessage messageObj = new AChannelNotificationMessage();
                notificationMessage = messageObj;
                if (channelMessage != null)
                    messageObj.setAction(channelMessage.getNotificationAction());
                messageObj.setNotificationType("channel_info_change_message");
            } else {
                notificationMessage = new ANotificationMessage();
            }

            outputMessage = notificationMessage;

            if (messageDetail != null) {
                String messageText = messageDetail.getMessage();
                notificationMessage.setSenderMobileNumber(messageDetail.getMobileNumber());
                notificationMessage.setOldNumber(messageDetail.getPreviousMobileNumber());
                // The text is set from the detail's message, which also drives the
                // notification-type check below.
                notificationMessage.setText(messageDetail.getMessage());

                if (messageText != null && messageText.equalsIgnoreCase("payment_block_sender_message")) {
                    notificationMessage.setNotificationType("payment_block_sender_message");
                } else if ("deprecated_chat".equalsIgnoreCase(messageType)) {
                    notificationMessage.setNotificationType(messageType);
                }

            }
            // This owner is provisional for received records: the common owner step treats
            // notifications as eligible and resolves the owner again.
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("text".equals(messageType)) {
            TextMessage textMessage = new TextMessage();
            outputMessage = textMessage;
            if (messageDetail != null) {
                textMessage.setText(messageDetail.getMessage());
                String linkAddress = messageDetail.getLinkAddress();
                String title = messageDetail.getLinkTitle();
                String description = messageDetail.getLinkDescription();
                String image = messageDetail.getLinkImage();

                textMessage.setLinkAddress(linkAddress);
                textMessage.setLinkTitle(title);
                textMessage.setLinkImage(image);
                textMessage.setLinkDescription(description);
                textMessage.setOriginalLink(messageDetail.getOriginalLink());
            }
        } else if ("group_creation".equals(messageType)) {
            outputMessage = new GroupCreationMessage();
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("group_user_added".equals(messageType)) {
            GroupContactAddedMessage containerMessage = new GroupContactAddedMessage();
            outputMessage = containerMessage;

            // For added, removed and admin-privilege events the detail's message field holds the
            // affected contact's id, resolved through ContactManager; without a detail the contact
            // is null.
            Contact relatedContact = messageDetail != null ? ContactManager.INSTANCE.getContactFromId(messageDetail.getMessage()) : null;
            containerMessage.setContact(relatedContact);
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("group_user_removed".equals(messageType)) {
            GroupContactRemovedMessage groupContactRemovedMessage = new GroupContactRemovedMessage();
            outputMessage = groupContactRemovedMessage;

            Contact relatedContact = messageDetail != null ? ContactManager.INSTANCE.getContactFromId(messageDetail.getMessage()) : null;
            groupContactRemovedMessage.setContact(relatedContact);
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("change_group_icon".equals(messageType)) {
            outputMessage = new GroupIconChangedMessage();
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("group_title_changed".equals(messageType)) {
            GroupTitleChangeMessage groupTitleChangeMessage = new GroupTitleChangeMessage();
            outputMessage = groupTitleChangeMessage;

            // For title and description changes the detail's message field is the new text itself.
            groupTitleChangeMessage.setNewGroupTitle(messageDetail != null ? messageDetail.getMessage() : null);
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("group_description_changed".equals(messageType)) {
            GroupDescriptionChangedMessage groupDescriptionChangedMessage = new GroupDescriptionChangedMessage();
            outputMessage = groupDescriptionChangedMessage;

            groupDescriptionChangedMessage.setNewDescription(messageDetail != null ? messageDetail.getMessage() : null);
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("group_admin_privilege".equals(messageType)) {
            GroupAdminPrivilegeMessage groupAdminPrivilegeMessage = new GroupAdminPrivilegeMessage();
            outputMessage = groupAdminPrivilegeMessage;

            Contact relatedContact = messageDetail != null ? ContactManager.INSTANCE.getContactFromId(messageDetail.getMessage()) : null;
            groupAdminPrivilegeMessage.setContact(relatedContact);
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        } else if ("user_change_number".equalsIgnoreCase(messageType)) {
            ContactChangeNumberMessage contactChangeNumberMessage = new ContactChangeNumberMessage();
            outputMessage = contactChangeNumberMessage;

            // The sender mobile number set here is set again from the same detail in the common
            // step below.
            outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
            if (messageDetail != null) {
                outputMessage.setSenderMobileNumber(messageDetail.getMobileNumber());
                contactChangeNumberMessage.setOldNumber(messageDetail.getPreviousMobileNumber());
            }
        } else if ("chat_security_message".equalsIgnoreCase(messageType)){

            // Security and unread-marker messages carry no type-specific fields and are filled
            // only by the common steps.
            outputMessage = new ChatSecurityMessage();

        } else if ("unread_messages_message".equalsIgnoreCase(messageType)) {

            outputMessage = new UnreadMessagesModel();

        } else if ("payment_block_sender_message".equalsIgnoreCase(messageType)) {

            // A null sender flag counts as not sent, so such records get the chat user as owner.
            // Sent ones get a null owner, which makes the status mapping below treat them as the
            // local user's.
            outputMessage = new BlockSenderMessage();
            Boolean isSender = message.getIsSender();
            if (isSender != null && isSender) {
                outputMessage.setOwner(null);
            } else {
                outputMessage.setOwner(ContactManager.INSTANCE.getContactFromId(message.getChatUser()));
            }

        } else if ("payment_message".equalsIgnoreCase(messageType)) {

            PaymentMessage paymentMessage = new PaymentMessage();
            outputMessage = paymentMessage;
            // Payment fields are read from the record's JSON, not from the parsed body. optString
            // gives "" and optDouble gives NaN for missing keys, so absent fields never throw.
            JSONObject paymentDetails = message.getPaymentDetails();
            if(paymentDetails != null){
                paymentMessage.setPaymentID(paymentDetails.optString("payment_id"));
                paymentMessage.setPaymentType(paymentDetails.optString("payment_type"));
                paymentMessage.setPaymentStatus(paymentDetails.optString("payment_status"));
                paymentMessage.setAmount(paymentDetails.optDouble("payment_amount"));
                paymentMessage.setText(message.getMsgText());

                paymentMessage.setPaidTo(paymentDetails.optString("paid_to"));
                paymentMessage.setPaidFrom(paymentDetails.optString("paid_from"));
            }

        } else if ("action_link_message".equalsIgnoreCase(messageType)) {
            // The action link data itself is attached in the common detail step below.
            outputMessage = new ActionLinkMessage();
        } else if ("bot_welcome_message".equalsIgnoreCase(messageType)) {
            BotWelcomeMessage botWelcomeMessage = new BotWelcomeMessage();
            outputMessage = botWelcomeMessage;
            if (messageDetail != null) {
                botWelcomeMessage.setText(messageDetail.getMessage());
            }
        } else {
            // Unmatched types, including a null type left after the auto_text check, end here;
            // toAMessages drops these nulls.
            return null;
        }

        // Fields common to all types come from the detail; the event, payment and action-link
        // models are only set when present, so defaults stay otherwise.
        if (messageDetail != null) {
            outputMessage.setSenderMobileNumber(messageDetail.getMobileNumber());
            outputMessage.setSenderDisplayName(messageDetail.getDisplayName());
            outputMessage.setMessageRelativeGroupIDs(messageDetail.getMessageGroupingIDs());
            String forwardedMessage = messageDetail.getIsForwardedMessage();
            // Only the string "1" (any case) marks a message as forwarded; "true", "0" and null
            // all give false.
            outputMessage.setForwarded(forwardedMessage != null && forwardedMessage.equalsIgnoreCase("1"));
            outputMessage.setMediaGroupId(messageDetail.getMediaGroupId());
            outputMessage.setTags(messageDetail.getTagsData());
            outputMessage.setTagsNames(messageDetail.getTagsNamesData());
            outputMessage.setChannelModel(messageDetail.getChannelMessage());
            if (messageDetail.getEventMessage() != null)
                outputMessage.setEventModel(messageDetail.getEventMessage());

            PaymentModel paymentDetails = messageDetail.getPaymentDetails();
            if (paymentDetails != null)
                outputMessage.setPaymentMessage(paymentDetails);

            ActionLinkModel actionLinkModel = messageDetail.getActionLinkModel();
            if(actionLinkModel != null){
                outputMessage.setActionLinkModel(actionLinkModel);
            }

        }

        outputMessage.setId(message.getMid());

        // The time string is divided by 1000 for the Date while the raw number is kept as the time
        // value. Example: "1700000000000000" gives Date millis 1700000000000 and time
        // 1700000000000000. A string that is not a long leaves both unset.
        String time = message.getMsgTime();
        if (JsonUtils.isLong(time)) {
            outputMessage.setDate(new Date(Long.parseLong(time) / 1000));
            outputMessage.setTime(Long.parseLong(time));
        }

        outputMessage.setDelayInformation(message.getMsgDelay());

        outputMessage.setChatType(message.getChatType());

        // The owner is resolved only for records the local user did not send, and only when the
        // output is not an AEventMessage unless it is a notification. One-to-one "chat" and
        // "channel" chats use the chat user; every other chat type uses the group chat sender.
        // This can override owners set inside the branches.
        boolean isNotification = outputMessage instanceof ANotificationMessage;
        if (!message.getIsSender() && (!(outputMessage instanceof AEventMessage) || isNotification)) {
            String chatType = message.getChatType();
            boolean chatTypeSingle = "chat".equals(chatType);
            boolean chatTypeBroad = "channel".equals(chatType);
            outputMessage.setOwner(chatTypeSingle || chatTypeBroad ?
                    ContactManager.INSTANCE.getContactFromId(message.getChatUser()) :
                    ContactManager.INSTANCE.getContactFromId(message.getGroupChatSender()));
        }

        Boolean isDeleted = message.getIsDeleted();
        outputMessage.setIsDeleted(isDeleted != null && isDeleted);
        // A null owner is passed as true, marking the message as the local user's own for
        // read-receipt handling; the owner must be settled before this line.
        outputMessage.setStatus(toMessageStatus(message.getStatus(), outputMessage.getOwner() == null));

        String replyTo = message.getReplyTo();
        // replyTo is left at the object's default when the record has none.
        if (replyTo != null) {
            outputMessage.setReplyTo(replyTo);
        }

        // Progress parsing tries double, then integer, then float and rounds the value; a string
        // none of them accept gives -1. Example: "42.6" gives 43. An empty string leaves progress
        // untouched, and a parse exception is logged with progress unchanged.
        if (outputMessage instanceof MediaMessage) {

            String oneProgressString = message.getProgressStatus();
            if (oneProgressString != null) {
                try {
                    if (!oneProgressString.isEmpty()) {
                        int progressValue = -1;
                        if (JsonUtils.isDouble(oneProgressString)) {
                            double doubleProgress = Double.parseDouble(oneProgressString);
                            progressValue = (int) Math.round(doubleProgress);
                        } else if (JsonUtils.isInteger(oneProgressString)) {
                            int integerProgress = Integer.parseInt(oneProgressString);
                            progressValue = Math.round(integerProgress);
                        } else if (JsonUtils.isFloat(oneProgressString)) {
                            float floatProgress = Float.parseFloat(oneProgressString);
                            progressValue = Math.round(floatProgress);
                        }
                        ((MediaMessage) outputMessage).setProgress(progressValue);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
            MediaMessage mediaMessage = (MediaMessage) outputMessage;
            boolean isUploadCancelled = message.isUploadingCancelled();
            mediaMessage.setUploadingCancelled(isUploadCancelled);
            // The server URL is the raw file URL, unlike the branch-specific URLs that went
            // through MediaTransfer.buildUrl.
            mediaMessage.setServerUrl(message.getFileUrl());
        }

        outputMessage.setIsMarkDeleted(message.isMarkDeleted());
        String messageGroupId = message.getChatUser();
        if (messageGroupId == null && outputMessage instanceof PollMessage)
            messageGroupId = ((PollMessage) outputMessage).getGroupID();
        outputMessage.setChatUser(messageGroupId);
        outputMessage.setStarred(message.getFavourite());
        String forwardedFrom = message.getForwardedFrom();
        outputMessage.setForwardedFrom(forwardedFrom);

        outputMessage.setIsBroadcastMessage(message.isBroadcastMessage());

        // The declined flag is true only when the body's payment model has status "DECLINED" in
        // any case; no detail or no payment model gives false.
        PaymentModel paymentDetails = messageDetail != null ? messageDetail.getPaymentDetails() : null;
        boolean isPaymentDeclined = paymentDetails != null &&
                "DECLINED".equalsIgnoreCase(paymentDetails.getPaymentStatus());
        outputMessage.setIsPaymentDeclined(isPaymentDeclined);

        return outputMessage;
    }

    /**
     * Maps one-letter status codes case-sensitively: "N" to NONE, "A" to SENT, "D" to DELIVERED,
     * "S" to READ or DELIVERED; null and any other code give NONE. The owner flag is true when the
     * message has no owner, as toAMessage passes it.
     */
    public static AMessage.MessageStatus toMessageStatus(String messageStatus, boolean owner) {
        if (messageStatus == null) {
            return AMessage.MessageStatus.NONE;
        }
        switch (messageStatus){
            case "N":
                return AMessage.MessageStatus.NONE;
            case "A":
                return AMessage.MessageStatus.SENT;
            case "D":
                return AMessage.MessageStatus.DELIVERED;
            case "S":
                // Messages with an owner always become READ on "S". For ownerless messages READ
                // requires the "send_read_receipt" preference, which defaults to true. Example:
                // "S", owner true, preference false gives DELIVERED.
                boolean readReceiptEnabled = !owner || AppPreferences.instance.getBoolean(
                        "send_read_receipt", true);

                if (readReceiptEnabled)
                    return AMessage.MessageStatus.READ;
                else
                    return AMessage.MessageStatus.DELIVERED;
        }
        return AMessage.MessageStatus.NONE;
    }

    /**
     * Returns null for null or empty input, skips records toAMessage cannot map, and logs each
     * conversion's elapsed milliseconds under the "TIMING" tag.
     */
    public static List<AMessage> toAMessages(List<Message> inputMessages) {
        if (inputMessages == null || inputMessages.size() <= 0)
            return null;

        List<AMessage> outputMessages = new ArrayList<>();
        for (Message oneMessage : inputMessages) {
            Date currentDate = new Date();
            AMessage outputMessage = MessageMapper.toAMessage(oneMessage);
            Logger.debug("TIMING", "convertOneMessage.time: " + (new Date().getTime() - currentDate.getTime()));
            if (outputMessage != null) {
                outputMessages.add(outputMessage);
            }
        }

        return outputMessages;
    }

    /**
     * Reverse of toContact. The single number is the contact's mobile number, falling back to its
     * phone number when that is null.
     */
    public static ContactMessage toContactMessage(Contact contact) {
        if (contact == null)
            return null;

        ContactMessage contactMessage = new ContactMessage();
        contactMessage.setId(contact.getId());
        contactMessage.setName(contact.getName());
        List<String> phoneNumbers = contact.getContactPhoneNumbers();
        List<String> phoneTypes = contact.getContactNumbersTypes();
        String mobileNumber = contact.getMobileNumber();
        if (mobileNumber == null)
            mobileNumber = contact.getPhoneNumber();

        // A non-empty phone list is kept as is; otherwise a one-element list of the chosen number
        // is built, which holds a null element when both numbers were null.
        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            contactMessage.setPhoneNumber(phoneNumbers);
        } else {
            List<String> contactPhoneNumbersList = new ArrayList<>(1);
            contactPhoneNumbersList.add(mobileNumber);
            contactMessage.setPhoneNumber(contactPhoneNumbersList);
        }

        // Number types are only set when present, leaving the output's default otherwise.
        if (phoneTypes != null && phoneTypes.size() > 0) {
            contactMessage.setNumberType(phoneTypes);
        }
        contactMessage.setMobileNumber(mobileNumber);
        contactMessage.setUsername(contact.getContactUsername());
        contactMessage.setUsernames(contact.getContactUsernames());
        // The image is taken from the picture path, not the picture URL that toContact fills.
        contactMessage.setContactImage(contact.getPicturePath());

        return contactMessage;
    }

    /**
     * Returns null for null or empty input and skips null contacts, mirroring toContacts.
     */
    public static List<ContactMessage> toContactMessages(List<Contact> inputContacts) {
        if(inputContacts == null || inputContacts.size() <=0)
            return null;

        List<ContactMessage> outputContactMessages = new ArrayList<>();
        for(Contact oneContact : inputContacts){
            ContactMessage contactMessage = toContactMessage(oneContact);
            if(contactMessage != null)
                outputContactMessages.add(contactMessage);
        }

        return outputContactMessages;
    }

    /**
     * Returns null only for a null object. Missing keys become "" through optString and NaN
     * through optDouble, so the model is always fully populated without throwing.
     */
    public static PaymentModel toPaymentModel(JSONObject inputJSON) {
        if(inputJSON == null)
            return null;

        PaymentModel paymentModel = new PaymentModel();

        String paymentId = inputJSON.optString("payment_id");
        double paymentAmount = inputJSON.optDouble("payment_amount");
        String paymentStatus = inputJSON.optString("payment_status");
        String paymentType = inputJSON.optString("payment_type");
        String paidTo = inputJSON.optString("paid_to");
        String paidFrom = inputJSON.optString("paid_from");
        String invitationToken = inputJSON.optString("invitation_token");

        paymentModel.setPaymentId(paymentId);
        paymentModel.setPaymentAmount(paymentAmount);
        paymentModel.setPaidFrom(paidFrom);
        paymentModel.setPaymentStatus(paymentStatus);
        paymentModel.setPaymentType(paymentType);
        paymentModel.setPaidTo(paidTo);
        paymentModel.setInvitationToken(invitationToken);

        return paymentModel;
    }

    /**
     * Maps "S" to "seen" and "D" to "received"; any other code gives an empty label. Callers must
     * pass a non-null code, since switching on a null String throws NullPointerException.
     */
    public static String getReceiptLabel(String indicationResult) {
        switch (indicationResult){
            case "S": return "seen";
            case "D": return "received";
            default:
                return "";
        }
    }
}
