/*
 * Turns the contacts picked in the share view, given as a JSON array, into a single "contact"
 * message, shares it with a fixed list of recipients, and records an analytics event. onShare
 * builds one ContactMessage for each non-null JSON entry. Each entry's username comes from a
 * phone-number lookup, or falls back to the profile chat's id when the lookup returns null. An
 * entry with no image borrows one from its stored vcard. The first entry becomes the primary
 * contact, and the whole list is serialized into the message body. The loader popup is hidden on
 * every call, including when the selection is null or empty.
 */
package com.ixnenex.octochat.views.profile;

import analytics.EventTracker;

import app.contacts3.DatabaseHub;
import app.call2.MediaTransfer;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.contacts.ShareContactsView;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.GsonFactory;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class that implements a callback used by the chat profile view
 * after a list of contacts has been selected on the contact share view.
 */
class ContactShareCallback implements ShareContactsView.OnShareListener {

    /**
     * Host view; supplies the chat model, the analytics chat id and phone, and the navigation
     * flag.
     */
    final ChatProfileView profileView;
    /**
     * Recipients of the shared message; their ids also go into the analytics event.
     */
    final List<Contact> contacts;

    /**
     * Initializes this object.
     *
     * @param profileView the chat profile host view instance.
     * @param contacts the contacts the shared message is sent to.
     */
    ContactShareCallback(ChatProfileView profileView, List<Contact> contacts) {
        this.profileView = profileView;
        this.contacts = contacts;
    }

    @Override
    public void onShare(JSONArray selectedContacts) {
        // A null or empty selection sends nothing; only the loader is hidden below.
        if (selectedContacts != null && selectedContacts.length() > 0) {
            int len = selectedContacts.length();
            List<ContactMessage> contactMessages = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                JSONObject contact = selectedContacts.optJSONObject(i);
                if (contact != null) {
                    // optString returns an empty string for a missing key, so name, image and
                    // phone are never null here, which lets the isEmpty check below run without a
                    // null test.
                    String name = contact.optString("name");
                    String contactImage = contact.optString("contact_image");
                    String mobileNumber = contact.optString("phoneNumber");

                    List<String> phones = new ArrayList<>();
                    List<String> ids = new ArrayList<>();
                    // Phone symbols are stripped only for the lookup; the unstripped mobileNumber
                    // is what gets stored in phones and in the message.
                    String username = Core.INSTANCE.getUsernameWithPhoneNumber(CommonUtils.stripPhoneSymbols(mobileNumber));
                    phones.add(mobileNumber);
                    // When no username is found, the username falls back to the current chat's
                    // full id, while ids receives that id with its domain stripped. A username
                    // that is found goes into ids unchanged.
                    if (username == null) {
                        username = profileView.chatModel.getId();
                        ids.add(MessageHelper.stripDomain(profileView.chatModel.getId()));
                    } else {
                        ids.add(username);
                    }
                    // The vcard is consulted only when the JSON entry carried no image.
                    if (contactImage.isEmpty()) {
                        Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(MessageHelper.stripDomain(username));
                        if (vcard != null) {
                            contactImage = vcard.getImage();
                            // A relative image path is turned into a URL through
                            // MediaTransfer.buildUrl; a value that already starts with "http" is
                            // kept as it is.
                            if (contactImage != null && !contactImage.isEmpty() && !contactImage.startsWith("http")) {
                                contactImage = MediaTransfer.buildUrl(contactImage);
                            }
                        }
                    }
                    ContactMessage contactMessage = new ContactMessage();
                    contactMessage.setName(name);
                    contactMessage.setPhoneNumber(phones);
                    contactMessage.setMobileNumber(mobileNumber);
                    contactMessage.setUsername(username);
                    // Id and username are set to the same value.
                    contactMessage.setId(username);
                    contactMessage.setUsernames(ids);
                    contactMessage.setContactImage(contactImage);
                    contactMessages.add(contactMessage);
                }
            }
            Message message = new Message();
            MessageDetail messageDetail = new MessageDetail();
            // If every JSON entry was null, no primary contact is set, but the empty list is still
            // serialized and the message is still shared.
            if (contactMessages.size() > 0)
                messageDetail.setContact(contactMessages.get(0));
            messageDetail.setContacts(contactMessages);

            // Milliseconds times 1000 gives microseconds; for example, 1700 ms becomes "1700000".
            message.setMsgTime(String.valueOf(new Date().getTime() * 1000));
            message.setMsgType("contact");
            messageDetail.setMessageType("contact");
            message.setIsSender(true);
            message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
            message.setMsgBody(GsonFactory.createGson().toJson(messageDetail));
            ChatActionController.getInstance().shareMessageTo(message, contacts);
            profileView.setNavigationFlag(true);
            // Analytics ids: the analytics chat id comes first, then each recipient id cut at "@".
            // For example, recipients "a@x" and "b@y" give [chatId, "a", "b"].
            String[] ids = new String[contacts.size() + 1];
            ids[0] = profileView.analyticsChatId;
            for (int i = 0; i < contacts.size(); i++) {
                ids[i + 1] = contacts.get(i).getId().split("@")[0];
            }
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SHARE_CONTACT", profileView.analyticsPhone, ids, profileView.chatModel.getChatRealType());
        }
        // Runs after both the send path and the empty-selection path.
        LoaderPopupView.getInstance().hide();
    }
}
