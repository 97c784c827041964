/*
 * Builds the envelopes that announce incoming chat events. Each static factory creates a new
 * ServiceEnvelope. Its request targets Service.SERVICE_CHAT, with an action string equal to the
 * factory's own name, and its event is an item wrapping the arguments. No state is kept between
 * calls, and request.arguments stays null in every envelope built here, so the payload is read
 * only from the event. Several factories share an event type, so the action string is what tells
 * them apart.
 */
package app.service.message;

import com.ixnenex.core.domain.interactor.communication.Service;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.utils.Logger;

import java.util.List;

import app.event.ContactItem;
import app.event.ChatItem;
import app.event.ChatMessage2;
import app.event.ContactTypingEvent;
import app.event.PersonInfo;
import app.event.RecipientList;
import app.event.StatusItem;
import app.event.StatusMessageEvent;
import app.event.TextItem;
import app.call2.MediaTransfer;

public class ChatEvents {
    /**
     * Sends the chat id as a bare TextItem. deleteChat builds an identical event, so only the
     * action "clearChatReceived" separates the two.
     */
    public static ServiceEnvelope clearChatReceived(String chatId){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "clearChatReceived";
        envelope.event = new TextItem(chatId);
        return envelope;
    }

    /**
     * One event type covers both start and stop of typing: the typing flag travels with the chat
     * id and the participant's phone.
     */
    public static ServiceEnvelope contactTypingChanged(String chatId,String phone,boolean typing){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "contactTypingChanged";
        envelope.event = new ContactTypingEvent(chatId,phone,typing);
        return envelope;
    }

    /**
     * Keyed by jid rather than by chat id. available=false goes out in the same StatusItem type as
     * available=true.
     */
    public static ServiceEnvelope contactPresenceChanged(String jid, boolean available){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "contactPresenceChanged";
        envelope.event = new StatusItem(jid, available);
        return envelope;
    }

    public static ServiceEnvelope deleteChat(String chatId){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "deleteChat";
        envelope.event = new TextItem(chatId);
        return envelope;
    }

    /**
     * groupAdminChanged, groupUserAdded and groupUserRemoved all wrap a ContactItem of chat id and
     * contact, so the action string alone says which group change happened.
     */
    public static ServiceEnvelope groupAdminChanged(String chatId, Contact contact){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "groupAdminChanged";
        envelope.event = new ContactItem(chatId,contact);
        return envelope;
    }

    /**
     * Wraps the whole AChat object rather than an id.
     */
    public static ServiceEnvelope groupCreationReceived(AChat chat){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "groupCreationReceived";
        envelope.event = new ChatItem(chat);
        return envelope;
    }

    /**
     * All group fields are sent together in one PersonInfo, and isSubjectChanged is forwarded
     * unchanged beside them.
     */
    public static ServiceEnvelope groupInformationChanged(String chatId,String subject,String picture,
                                                          String description,String descriptionId,
                                                          boolean isSubjectChanged){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "groupInformationChanged";
        // The picture is passed through MediaTransfer.buildUrl before it is stored, so subscribers
        // receive the built URL, not the raw value.
        envelope.event = new PersonInfo(chatId,subject,MediaTransfer.buildUrl(picture), description,descriptionId,isSubjectChanged);
        return envelope;
    }

    public static ServiceEnvelope groupUserAdded(String chatId,Contact contact){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "groupUserAdded";
        envelope.event = new ContactItem(chatId,contact);
        return envelope;
    }

    public static ServiceEnvelope groupUserRemoved(String chatId,Contact contact){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "groupUserRemoved";
        envelope.event = new ContactItem(chatId,contact);
        return envelope;
    }

    /**
     * The null check guards only the debug log. A null message is still wrapped, together with the
     * chat, in the ChatMessage2 event.
     */
    public static ServiceEnvelope messageReceived(AChat chat, Message message){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "messageReceived";
        if(message != null){
            Logger.debug("app_vns","responseReceivedMessage, oneSignalNotificationID=" + message.getOneSigNotificationID());
        }
        envelope.event = new ChatMessage2(chat,message);
        return envelope;
    }

    /**
     * The whole messageList is wrapped with the chat id in one RecipientList, so a single envelope
     * reports a batch of deletions.
     */
    public static ServiceEnvelope messagesDeletedReceived(String chatId,List<String> messageList){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "messagesDeletedReceived";
        envelope.event = new RecipientList(chatId,messageList);
        return envelope;
    }

    /**
     * The status string is forwarded as given, with no parsing, next to the owner and message ids.
     */
    public static ServiceEnvelope statusMessageReceived(String ownerId,String messageId,String status){
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.request = new ServiceMessage(Service.SERVICE_CHAT);
        envelope.request.action = "statusMessageReceived";
        envelope.event = new StatusMessageEvent(ownerId,messageId,status);
        return envelope;
    }
}
