/*
 * Sends one edited video to each contact in the stored list. For each contact it fills a Message
 * and a MessageDetail/MediaDetail pair with the same path, type, caption and optional duration,
 * serialises the detail into the message body and updates the chat list. It then sends by one of
 * three routes: the channel sender, a direct send to an Author, or a group send. Each route has a
 * callback that adds the sent message to its chat. After the loop it pops the navigator to root
 * and, for a single contact, reloads that contact's chat.
 */
package com.ixnenex.octochat.activites;

import android.net.Uri;

import app.channel.ChannelMessageSender;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageFactory;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Listener for sending video messages to contacts.
 * Builds a video message for each selected contact and sends it.
 */
class ContactVideoSendListener implements ImageEditView.SendCallback {

    /**
     * Package-visible so ContactSendCallback and GroupSendCallback can reach the controller
     * through this listener.
     */
    final ChatActionController controller;
    /**
     * Raw list; each element is cast to Contact in send, so any other element type throws
     * ClassCastException there.
     */
    private final List contacts;
    private final Uri videoUri;

    ContactVideoSendListener(ChatActionController controller, List contacts, Uri videoUri) {
        this.controller = controller;
        this.contacts = contacts;
        this.videoUri = videoUri;
    }

    @Override
    public void send(String caption, JSONObject tags, String localPath, JSONObject mediaMetadata, boolean isFromCamera) {
        // A null or empty list returns before the loop, so nothing is sent and no navigation
        // happens.
        if (contacts == null || contacts.isEmpty()) return;

        // Send video to each selected contact
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.get(i);
            // Null contacts or contacts without an id are skipped without aborting the loop, so
            // the remaining contacts still get the video.
            if (contact == null || contact.getId() == null) continue;

            String contactId = contact.getId();
            boolean isGroup = contact.isIsGroupContact();
            final Message message = new Message();
            final MessageDetail detail = new MessageDetail();
            final MediaDetail mediaDetail = new MediaDetail();

            message.setChatUser(contactId);
            message.setMid(Core.INSTANCE.getMessageId());

            // Copy the video duration if it is known
            if (mediaMetadata != null && mediaMetadata.has("duration_millis")) {
                String duration = DurationFormatter.formatDuration(mediaMetadata.optLong("duration_millis"));
                message.setDuration(duration);
                mediaDetail.setDuration(duration);
            }
            
            message.setMsgType("video");
            detail.setMessageType("video");
            message.setLocalPath(localPath);
            mediaDetail.setLocalPath(localPath);

            // The extension comes from the video Uri given at construction, not from localPath.
            final String ext = MediaFileHelper.getUriExtension(videoUri);
            message.setFileType(ext);
            mediaDetail.setFileType(ext);
            message.setOriginalLocalPath(localPath);
            message.setCaption(caption);
            mediaDetail.setCaption(caption);

            detail.setTagsData(tags);
            // Current time in milliseconds times 1000; for example, a getTime() of 1234 gives
            // "1234000", stored as the message time.
            final String msgId = String.valueOf(new Date().getTime() * 1000L);
            message.setMsgTime(msgId);
            // Each outgoing copy starts in status "N", flagged as uploading and as sent by the
            // current user, with the current JID as group sender.
            message.setStatus("N");
            message.setIsUploading(1);
            message.setIsSender(Boolean.TRUE);
            message.setGroupChatSender(Core.INSTANCE.getCurrentJid());

            // Wire up media detail into message detail
            detail.setMedia(mediaDetail);

            // Generate message body JSON
            message.setMsgBody(MessageFactory.createGson().toJson(detail));

            // The author is filled only on the single-contact route; the channel and group routes
            // ignore it.
            final Author author = new Author();
            com.ixnenex.core.sample.model.AChat chat = ChatManager.getInstance().getChat(contactId);
            ChatModel model = new ChatModel();
            model.mChat = chat;
            // The chat type is read through a ChatModel wrapping the chat from ChatManager, which
            // can be null for a contact with no chat yet.
            message.setChatType(model.getTrueChatType());

            // The chat list is updated before the send, so the entry shows the outgoing message
            // before any send callback fires.
            controller.updateChatForMessage(message, contactId);

            // The channel check comes first, so a channel is sent through ChannelMessageSender
            // even if the contact is also flagged as a group.
            if (model.isChannel()) {
                // Channel
                ChannelMessageSender.getInstance().sendChannelMessage(message, model,
                        new ChannelContactSendListener(this, chat));
            } else if (!isGroup) {
                // Single contact
                author.setId(contactId);
                // The author's phone number is the contact id with phone symbols stripped.
                String phoneNumber = CommonUtils.stripPhoneSymbols(contactId);
                author.setPhoneNumber(phoneNumber);
                author.setName(contact.getName());
                ChatManager.getInstance().sendMessageToAuthor(message, author, null, new ContactSendCallback(this, contactId));
            } else {
                // Group chat
                ChatManager.getInstance().sendMessageWithListener(message, chat, null,
                        new GroupSendCallback(this, chat, contactId));
            }
        }

        // popToRoot receives true only when more than one contact was selected.
        if (controller.activity.navigator != null) {
            controller.activity.navigator.popToRoot(contacts != null && contacts.size() > 1);

            // Single contact: reload that chat
            if (contacts != null && contacts.size() == 1) {
                // Only when exactly one contact was selected is its chat fetched again and
                // reloaded; the lookup can still return null.
                Contact singleContact = (Contact) contacts.get(0);
                if (singleContact != null && singleContact.getId() != null) {
                    com.ixnenex.core.sample.model.AChat singleChat = ChatManager.getInstance().getChat(singleContact.getId());
                    controller.reloadChat(singleChat);
                }
            }
        }
    }

    /**
     * Closing the editor without sending does nothing here.
     */
    @Override
    public void onDismiss() { }
}
