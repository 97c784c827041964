/*
 * Sends an edited camera photo or video to contacts chosen in a picker. send pushes a ChatView2 in
 * contact-selection mode; when contacts are picked, onContactsPicked queues sendToContacts on the
 * contact queue and pops the navigation stack to root. sendToContacts builds one Message per
 * picked contact with the media detail serialized to JSON, then posts saveMessage to the main
 * thread, which sends to a group chat or a single author. imagePathBuffer is a one-element array
 * shared by the picker callback and the loop, holding the image path or its scaled copy.
 */
package com.ixnenex.octochat.views.chat;

import android.graphics.Bitmap;
import android.net.Uri;

import app.util.CommonUtils;

import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.QueueRegistry;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class ContactShareCallback implements ImageEditView.SendCallback {
    final ChatBaseView baseView;
    final boolean isVideo;

    @Override
    public void onDismiss() {
    }

    /**
     * Group messages go to the chat found under the contact id; direct messages go to the Author
     * built from the contact.
     */
    private static void saveMessage(boolean isGroup, Message message, String contactKey, Author author) {
        if (isGroup) {
            ChatManager.getInstance().sendMessageDefault(message, ChatManager.getInstance().getChat(contactKey), null);
        } else {
            ChatManager.getInstance().sendMessageToAuthorDefault(message, author, null);
        }
    }

    private void onContactsPicked(String caption, boolean videoMedia, JSONObject metadata, String mediaPath, String[] imagePathBuffer, JSONObject tags, List<Contact> selectedContacts) {
        // A null or empty selection sends nothing and leaves the navigation stack as it is.
        if (selectedContacts != null && selectedContacts.size() > 0) {
            final int targetCount = selectedContacts.size();
            QueueRegistry.contactQueue.execute(() -> sendToContacts(targetCount, selectedContacts, caption, videoMedia, metadata, mediaPath, imagePathBuffer, tags));
            if (baseView.mNavigationView != null) {
                baseView.mNavigationView.popAllButRoot();
                // If settings was requested during the animation, or is the current tab, it is
                // opened again after popping to root.
                if (baseView.settingsPending || (baseView.currentTab != null && baseView.currentTab.equals("settings"))) {
                    baseView.openSettings(false, null);
                }
            }
        }
    }

    private void sendToContacts(int targetCount, List<Contact> contacts, String caption, boolean videoMedia, JSONObject metadata, String mediaPath, String[] imagePathBuffer, JSONObject tags) {
        // targetCount is fixed when the contacts are picked; contacts with no id are skipped.
        for (int i = 0; i < targetCount; i++) {
            Contact selectedContact = contacts.get(i);
            if (selectedContact != null && selectedContact.getId() != null) {
                boolean isGroupContact = selectedContact.isIsGroupContact();
                String contactId = selectedContact.getId();
                Author recipient = new Author();

                // Group recipients get no id, phone or name; they are reached through the chat
                // lookup in saveMessage.
                if (!isGroupContact) {
                    recipient.setId(contactId);
                    String phone = CommonUtils.stripPhoneSymbols(contactId);
                    recipient.setPhoneNumber(phone);
                    recipient.setName(selectedContact.getName());
                }

                Date sentDate = new Date();
                Message outgoing = new Message();
                MessageDetail detail = new MessageDetail();
                MediaDetail mediaDetail = new MediaDetail();

                if (caption != null) {
                    caption.isEmpty();
                }

                if (videoMedia) {
                    String duration;
                    // Duration is set only when the metadata has "duration_millis"; otherwise the
                    // video is sent without one.
                    if (metadata != null && metadata.has("duration_millis")) {
                        duration = DurationFormatter.formatDuration(metadata.optLong("duration_millis"));
                        outgoing.setDuration(duration);
                        mediaDetail.setDuration(duration);
                    }
                    outgoing.setMsgType("video");
                    detail.setMessageType("video");
                    outgoing.setLocalPath(mediaPath);
                    mediaDetail.setLocalPath(mediaPath);
                    String extension = MediaFileHelper.getUriExtension(Uri.parse(mediaPath));
                    outgoing.setFileType(extension);
                    mediaDetail.setFileType(extension);
                    outgoing.setCaption(caption);
                    mediaDetail.setCaption(caption);
                } else {
                    // Each contact rescales the original mediaPath. When a bitmap loads, the
                    // buffer gets the saved copy's path; otherwise it keeps the original path.
                    Bitmap bitmap = ChatActionController.getInstance().loadScaledBitmap(mediaPath);
                    if (bitmap != null) {
                        imagePathBuffer[0] = baseView.getSyncImageUri(baseView.getContext(), bitmap);
                    }
                    outgoing.setLocalPath(imagePathBuffer[0]);
                    mediaDetail.setLocalPath(imagePathBuffer[0]);
                    String extension = MediaFileHelper.getUriExtension(Uri.parse(imagePathBuffer[0]));
                    outgoing.setFileType(extension);
                    mediaDetail.setFileType(extension);
                    outgoing.setMsgType("image");
                    detail.setMessageType("image");
                    outgoing.setCaption(caption);
                    mediaDetail.setCaption(caption);
                }

                detail.setTagsData(tags);
                // Milliseconds times 1000 gives microseconds; for example 1500 ms becomes
                // "1500000".
                outgoing.setMsgTime(String.valueOf(sentDate.getTime() * 1000L));
                outgoing.setMid(Core.INSTANCE.getMessageId());
                outgoing.setStatus("N");
                outgoing.setChatUser(recipient.getId());
                outgoing.setIsSender(Boolean.TRUE);
                detail.setMedia(mediaDetail);

                Gson gson = MessageFactory.createGson();
                // The media detail travels as the message body in Gson JSON form.
                String json = gson.toJson(detail);
                outgoing.setMsgBody(json);

                // Sending is posted to the main thread because this loop runs on the contact
                // queue.
                baseView.postToMainThread(() -> saveMessage(isGroupContact, outgoing, contactId, recipient));
            }
        }
    }

    @Override
    public void send(String caption, JSONObject tags, String mediaUri, JSONObject metadata, boolean pickContacts) {
        // Clears the navigation flag, then pushes the contact picker; the chosen contacts come
        // back through onContactsPicked.
        baseView.setNavigationFlag(false);
        String[] imagePathBuffer = new String[]{mediaUri};
        ChatView2 contactChooser = new ChatView2(baseView.getContext());
        contactChooser.setContactsSource(true);
        contactChooser.selectionListener = (contacts) -> onContactsPicked(caption, isVideo, metadata, mediaUri, imagePathBuffer, tags, contacts);
        baseView.setNavigationViewItemState(contactChooser, true);
    }

    ContactShareCallback(ChatBaseView base, boolean video) {
        baseView = base;
        isVideo = video;
    }
}
