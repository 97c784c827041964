/*
 * Turns contacts picked in the share screen into contact-card messages and sends one to each
 * target contact. Each picked JSON entry becomes a ContactMessage, with phone numbers, usernames
 * and an image taken from the entry, from core lookups or from the stored vcard. The whole list is
 * serialized into every message body. Each target is sent through the channel sender, a direct
 * send to a person, or a group send, each with its own result listener. The loader is hidden and
 * the navigation bar restored afterwards, even for an empty selection.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.contacts.ShareContactsView;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.call2.MediaTransfer;

import app.channel.ChannelMessageSender;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts3.DatabaseHub;

import app.util.CommonUtils;

class ContactShareListener implements ShareContactsView.OnShareListener {

    final ChatActionController controller;

    /**
     * The targets that receive the cards; entries are cast to Contact, and null ones or ones
     * without an id are skipped.
     */
    final List contacts;

    ContactShareListener(ChatActionController controller, List contacts) {
        this.controller = controller;
        this.contacts = contacts;
    }

    @Override
    public void onShare(JSONArray jsonarray)
    {
        // A null or empty selection skips straight to hiding the loader, so nothing is sent.
        if(jsonarray != null && jsonarray.length() > 0)
        {
            int length = jsonarray.length();
            List<ContactMessage> contactMessages = new ArrayList<>();
            for(int i = 0; i < length; i++)
            {
                JSONObject object = jsonarray.optJSONObject(i);
                if(object != null)
                {
                    String name = object.optString("name");
                    String username = object.optString("username");
                    String contactImage = object.optString("contact_image");
                    // The number resolved for the entry's username; when it is empty, the entry's
                    // own phoneNumber field becomes the mobile number.
                    String phoneNumberWithUsername = Core.INSTANCE.getPhoneNumberWithUsername(username);
                    ContactMessage contactmessage = new ContactMessage();
                    contactmessage.setName(name);
                    if(StringUtils.isNullOrEmpty(phoneNumberWithUsername))
                        contactmessage.setMobileNumber(object.optString("phoneNumber"));
                    else
                        contactmessage.setMobileNumber(phoneNumberWithUsername);
                    JSONArray numbers = object.optJSONArray("numbers");
                    // Number lists, id, username and image are filled only when the entry has at
                    // least one number; otherwise the card carries just the name and the mobile
                    // number.
                    if(numbers != null && numbers.length() > 0)
                    {
                        int numberCount = numbers.length();
                        List<String> phoneNumbers = new ArrayList<>();
                        List<String> numberTypes = new ArrayList<>();
                        List<String> usernames = new ArrayList<>();
                        for(int j = 0; j < numberCount; j++)
                        {
                            JSONObject entry = numbers.optJSONObject(j);
                            // Only numbers the user ticked are kept, and each one adds exactly one
                            // item to each of the three lists, so they stay index-aligned.
                            if(entry != null && entry.optBoolean("isSelected"))
                            {
                                String number = entry.optString("number");
                                String numberType = entry.optString("numberType");
                                String usernameWithPhoneNumber = Core.INSTANCE.getUsernameWithPhoneNumber(CommonUtils.stripPhoneSymbols(number));
                                // With no username on the entry, each selected number overwrites
                                // these values until a lookup yields a non-empty username. For
                                // example, with A (no username) then B (username u), the result is
                                // B and u, and a third ticked number C changes nothing.
                                if(username == null || username.isEmpty())
                                {
                                    phoneNumberWithUsername = number;
                                    username = usernameWithPhoneNumber;
                                }
                                phoneNumbers.add(number);
                                numberTypes.add(numberType);
                                // An empty string stands in the list for a number with no known
                                // username, which keeps the lists aligned.
                                if(usernameWithPhoneNumber == null)
                                    usernames.add("");
                                else
                                    usernames.add(usernameWithPhoneNumber);
                            }
                        }

                        contactmessage.setPhoneNumber(phoneNumbers);
                        contactmessage.setNumberType(numberTypes);
                        // This replaces the mobile number set earlier, but only with a non-empty
                        // value.
                        if(!StringUtils.isNullOrEmpty(phoneNumberWithUsername))
                            contactmessage.setMobileNumber(phoneNumberWithUsername);
                        contactmessage.setId(username);
                        contactmessage.setUsername(username);
                        contactmessage.setUsernames(usernames);
                        // If the entry has no image, the vcard stored for the username, with its
                        // domain stripped, supplies one. Values not starting with http are turned
                        // into URLs with MediaTransfer.buildUrl.
                        if(contactImage.isEmpty())
                        {
                            Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(MessageHelper.stripDomain(username));
                            if(vcard != null)
                            {
                                String image = vcard.getImage();
                                if(image != null && !image.isEmpty() && !image.startsWith("http"))
                                    image = MediaTransfer.buildUrl(image);
                                contactmessage.setContactImage(image);
                            }
                        } else
                        {
                            contactmessage.setContactImage(contactImage);
                        }
                    }
                    contactMessages.add(contactmessage);
                }
            }
            int size = contacts.size();
            for(int i = 0; i < size; i++)
            {
                Contact contact = (Contact)contacts.get(i);
                if(contact != null && contact.getId() != null)
                {
                    String id = contact.getId();
                    Message message = new Message();
                    MessageDetail messagedetail = new MessageDetail();
                    Core core = Core.INSTANCE;
                    String messageId = core.getMessageId();
                    // The first card also fills the single contact field; every card goes in the
                    // list as well.
                    if(contactMessages.size() > 0)
                        messagedetail.setContact(contactMessages.get(0));
                    messagedetail.setContacts(contactMessages);
                    message.setIsSender(Boolean.TRUE);
                    message.setStatus("N");
                    message.setGroupChatSender(core.getCurrentJid());
                    message.setMsgType("contact");
                    messagedetail.setMessageType("contact");
                    message.setMid(messageId);
                    message.setChatUser(id);
                    // The time is in microseconds: a clock reading of 1,000 ms becomes 1,000,000.
                    message.setMsgTime(String.valueOf(new Date().getTime() * 1000L));
                    // Every detail field is set before this point because the body is a JSON
                    // snapshot taken here.
                    message.setMsgBody(MessageFactory.createGson().toJson(messagedetail));
                    boolean isGroupContact = contact.isIsGroupContact();
                    Author author = new Author();
                    AChat achat = ChatManager.getInstance().getChat(id);
                    ChatModel chatmodel = new ChatModel();
                    // A ChatModel wrapping the looked-up chat decides the chat type and whether
                    // the target is a channel.
                    chatmodel.mChat = achat;
                    message.setChatType(chatmodel.getTrueChatType());
                    // The controller's chat is updated before sending, on every route.
                    controller.updateChatForMessage(message, id);
                    // Channels go through ChannelMessageSender. Ids that are not group contacts
                    // and do not contain "@mix." go to sendMessageToAuthor with an Author built
                    // from the id. Everything else is sent as a group message.
                    if(chatmodel.isChannel())
                    {
                        ChannelMessageSender.getInstance().sendChannelMessage(message, chatmodel, new ContactSendResultListener(this, achat));
                    } else
                    if(!isGroupContact && !id.contains("@mix."))
                    {
                        author.setId(id);
                        // The author's phone number is the contact id with phone symbols stripped.
                        author.setPhoneNumber(CommonUtils.stripPhoneSymbols(id));
                        author.setName(contact.getName());
                        ChatManager.getInstance().sendMessageToAuthor(message, author, null, new PersonContactSendCallback(this, id));
                    } else
                    {
                        ChatManager.getInstance().sendMessageWithListener(message, achat, null, new GroupContactSendCallback(this, achat));
                    }
                }
            }
        }
        // This runs on every path, including an empty selection.
        LoaderPopupView.getInstance().hide();
        if(controller.activity.navigator != null)
            controller.activity.navigator.setNavBarShown(true);
    }

}
