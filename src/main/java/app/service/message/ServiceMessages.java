/*
 * Builds outbound requests for the user, contact, chat and call services. Each static factory
 * makes a new ServiceMessage and sets its action name. When there are inputs, it also fills a
 * fresh Bundle under fixed key strings. Domain objects are flattened first: chats into a nested
 * bundle by ChatBundleMapper.chatToBundle, calls by CallBundleMapper, and contacts through
 * MessageMapper and then ContactBundleMapper. A Profile is stored directly as a Parcelable.
 * Factories without inputs leave arguments null, so a handler must check for null before reading.
 * Values in a Bundle are found only by their exact key strings, so a key renamed here breaks every
 * reader of the old one.
 */
package app.service.message;

import android.os.Bundle;

import com.ixnenex.core.domain.interactor.communication.Service;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.library.models.Profile;

import app.bundle.CallBundleMapper;
import app.bundle.ChatBundleMapper;
import app.bundle.ContactBundleMapper;
import app.chat.mapping.MessageMapper;

import java.util.List;

public class ServiceMessages {
    /**
     * The action is "sendQRCode" with capital QR, which differs from the method name; the code
     * goes under ARG_QR_CODE.
     */
    public static ServiceMessage sendQrCode(String qrCode){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_QR_CODE",qrCode);

        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "sendQRCode";
        message.arguments = bundle;
        return message;
    }

    /**
     * No bundle is attached: arguments stays null, and the user service receives only the action.
     */
    public static ServiceMessage switchDomain(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "switchDomain";

        return message;
    }

    /**
     * unblockContact and blockContact send the same ARG_ID bundle to SERVICE_CONTACT; only the
     * action differs.
     */
    public static ServiceMessage unblockContact(String uid){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_ID",uid);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CONTACT);
        message.action = "unblockContact";
        message.arguments = bundle;
        return message;
    }

    /**
     * The chat is flattened into a nested Bundle under ARG_CHAT. Every chat-level request below
     * uses the same key and mapper, so handlers can read the chat one way.
     */
    public static ServiceMessage updateChatInfo(AChat chat){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "updateChatInfo";
        message.arguments = bundle;
        return message;
    }

    /**
     * accountName goes under ARG_CONVERSATION_SOUND_KEY, the same key isConversationSoundEnabled
     * uses, and the flag goes under the _VALUE key. The action is "conversationSound", not the
     * method name.
     */
    public static ServiceMessage setConversationSound(String accountName,boolean isActive){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_CONVERSATION_SOUND_KEY",accountName);
        bundle.putBoolean("ARG_CONVERSATION_SOUND_VALUE",isActive);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "conversationSound";
        message.arguments = bundle;

        return message;
    }

    /**
     * Sends only the group id; no participant data is included.
     */
    public static ServiceMessage updateGroupParticipants(String groupId){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_GROUP_ID",groupId);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "updateGroupParticipants";
        message.arguments = bundle;
        return message;
    }

    /**
     * Key and value are both strings. getNotificationSettings uses the same
     * ARG_NOTIFICATION_SETTINGS_KEY to ask for a single value.
     */
    public static ServiceMessage setNotificationSettings(String notificationKey,String value){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_NOTIFICATION_SETTINGS_KEY",notificationKey);
        bundle.putString("ARG_NOTIFICATION_SETTINGS_VALUE",value);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "notificationSettings";
        message.arguments = bundle;

        return message;
    }

    /**
     * The flag goes in as a boolean under ARG_SEND_READ_RECEIPT. getSendReadReceiptSettings is the
     * matching read and carries no arguments.
     */
    public static ServiceMessage updateSendReadReceiptSettings(boolean isActive){
        Bundle bundle = new Bundle();
        bundle.putBoolean("ARG_SEND_READ_RECEIPT",isActive);

        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "updateSendReadReceiptSettings";
        message.arguments = bundle;

        return message;
    }

    /**
     * The Profile is put in directly as a Parcelable, with no mapper, unlike chats and calls,
     * which are converted to Bundles first.
     */
    public static ServiceMessage updateUserProfile(Profile model){
        Bundle bundle = new Bundle();
        bundle.putParcelable("ARG_PROFILE",model);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "updateUserProfile";
        message.arguments = bundle;

        return message;
    }

    /**
     * Carries the password string under ARG_PASSWORD; getWebPassword is the matching read and has
     * no arguments.
     */
    public static ServiceMessage updateWebPassword(String password){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_PASSWORD",password);

        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "updateWebPassword";
        message.arguments = bundle;

        return message;
    }

    /**
     * register puts the number under ARG_PHONE, whereas verifyOtp and getOtp put theirs under
     * ARG_MOBILE_NUMBER.
     */
    public static ServiceMessage register(String mobile){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_PHONE",mobile);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "register";
        message.arguments = bundle;

        return message;
    }

    public static ServiceMessage sessionOpen(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "sessionOpen";
        return message;
    }

    /**
     * Pairs the entered code under ARG_OTP with the number under ARG_MOBILE_NUMBER, the same
     * number key that getOtp fills.
     */
    public static ServiceMessage verifyOtp(String code,String mobileNumber){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_MOBILE_NUMBER",mobileNumber);
        bundle.putString("ARG_OTP",code);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "verifyOtp";
        message.arguments = bundle;

        return message;
    }

    /**
     * Contacts pass through two steps: MessageMapper.toContactMessages, then
     * ContactBundleMapper.toBundleList. The second result must be an ArrayList of Parcelables to
     * fit putParcelableArrayList. The chat goes in beside them as the usual ARG_CHAT bundle.
     */
    public static ServiceMessage addContactsInChat(AChat chat, List<Contact> contacts){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));
        bundle.putParcelableArrayList("ARG_CONTACTS",ContactBundleMapper.toBundleList(MessageMapper.toContactMessages(contacts)));

        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "addContactsInChat";
        message.arguments = bundle;

        return message;
    }

    /**
     * answerCall and declineCall carry the same ARG_CALL bundle from CallBundleMapper.toBundle;
     * only the action differs.
     */
    public static ServiceMessage answerCall(Call call){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CALL",CallBundleMapper.toBundle(call));
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CALL);
        message.action = "answerCall";
        message.arguments = bundle;

        return message;
    }

    /**
     * archiveChat and dearchiveChat send identical ARG_CHAT payloads, so the action string alone
     * decides the direction.
     */
    public static ServiceMessage archiveChat(AChat chat){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "archiveChat";
        message.arguments = bundle;

        return message;
    }

    public static ServiceMessage blockContact(String uid){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_ID",uid);

        ServiceMessage message = new ServiceMessage(Service.SERVICE_CONTACT);
        message.action = "blockContact";
        message.arguments = bundle;

        return message;
    }

    /**
     * Takes no arguments and names no calls, unlike removeUserCallFromHistory, which lists the
     * calls to drop.
     */
    public static ServiceMessage clearCallHistory(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CALL);
        message.action = "clearCallHistory";

        return message;
    }

    /**
     * Sends the whole chat bundle, not just an id, for the chat whose messages are to be cleared.
     */
    public static ServiceMessage clearAllChatMessages(AChat chat){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "clearAllChatMessages";
        message.arguments = bundle;

        return message;
    }

    public static ServiceMessage createChat(AChat chat){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "createChat";
        message.arguments = bundle;

        return message;
    }

    public static ServiceMessage dearchiveChat(AChat chat){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "dearchiveChat";
        message.arguments = bundle;

        return message;
    }

    public static ServiceMessage declineCall(Call call){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CALL",CallBundleMapper.toBundle(call));
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CALL);
        message.action = "declineCall";
        message.arguments = bundle;

        return message;
    }

    /**
     * Identifies the group by its id string under ARG_GROUP_ID instead of a chat bundle, as
     * updateGroupParticipants and makeAdmin also do.
     */
    public static ServiceMessage deleteGroup(String groupId){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_GROUP_ID",groupId);
        ServiceMessage request = new ServiceMessage(Service.SERVICE_CHAT);
        request.action = "deleteGroup";
        request.arguments = bundle;
        return request;
    }

    /**
     * Sends the chat bundle plus the message id under the generic ARG_ID key, the same key
     * blockContact uses for a contact id.
     */
    public static ServiceMessage deleteMessage(AChat chat,String id){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));
        bundle.putString("ARG_ID",id);

        ServiceMessage request = new ServiceMessage(Service.SERVICE_CHAT);
        request.action = "deleteMessage";
        request.arguments = bundle;
        return request;
    }

    /**
     * Leaving a group is expressed with the full chat bundle, not the group id that deleteGroup
     * uses.
     */
    public static ServiceMessage exitGroupChat(AChat chat){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));

        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "exitGroupChat";
        message.arguments = bundle;

        return  message;
    }

    /**
     * Request with no arguments; the call service gets the action alone.
     */
    public static ServiceMessage getAllCalls(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CALL);
        message.action = "getAllCalls";
        return message;
    }

    public static ServiceMessage getAllChats(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "getAllChats";

        return  message;
    }

    /**
     * Read counterpart of setConversationSound: it uses the same key but sends no value.
     */
    public static ServiceMessage isConversationSoundEnabled(String accountName){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_CONVERSATION_SOUND_KEY",accountName);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "isConversationSoundEnabled";
        message.arguments = bundle;
        return message;
    }

    /**
     * Uses ARG_MESSAGE_ID, whereas deleteMessage puts its message id under ARG_ID.
     */
    public static ServiceMessage getMessageStatusDetail(String id){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_MESSAGE_ID",id);

        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "getMessageStatusDetail";
        message.arguments = bundle;
        return message;
    }

    /**
     * The whole chat bundle tells the service which conversation's messages to return.
     */
    public static ServiceMessage getMessages(AChat chat){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));

        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "getMessages";
        message.arguments = bundle;
        return message;
    }

    public static ServiceMessage getNotificationSettings(String key){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_NOTIFICATION_SETTINGS_KEY",key);

        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "getNotificationSettings";
        message.arguments = bundle;

        return message;
    }

    /**
     * Besides the number, this fills ARG_CAPTCHA and puts the domain under ARG_OPERATOR and the
     * token under ARG_TOEKN. requestDit goes under REQUEST_DIT, the one key in this class without
     * the ARG_ prefix.
     */
    public static ServiceMessage getOtp(String mobileNumber,String otpMobileNumber,String captcha,String domain, String recaptchaToken, boolean requestDit){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_MOBILE_NUMBER",mobileNumber);
        // the OTP number key is filled with the main mobile number
        bundle.putString("ARG_OTP_MOBILE_NUMBER",mobileNumber);
        bundle.putString("ARG_CAPTCHA",captcha);
        bundle.putString("ARG_OPERATOR",domain);
        bundle.putString("ARG_TOEKN",recaptchaToken);
        bundle.putBoolean("REQUEST_DIT",requestDit);

        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "getOtp";
        message.arguments = bundle;
        return message;
    }

    /**
     * This and the following get factories carry no Bundle, so arguments stays null and the user
     * service is addressed by action alone.
     */
    public static ServiceMessage getSendReadReceiptSettings(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "getSendReadReceiptSettings";
        return message;
    }

    public static ServiceMessage getUserProfile(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "getUserProfile";
        return message;
    }

    public static ServiceMessage getWallpaper(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "getWallpaper";
        return message;
    }

    public static ServiceMessage getWebPassword(){
        ServiceMessage message = new ServiceMessage(Service.SERVICE_USER);
        message.action = "getWebPassword";
        return message;
    }

    /**
     * Pairs the group under ARG_GROUP_ID with the contact id under ARG_ID.
     */
    public static ServiceMessage makeAdmin(String groupId,String contactId){
        Bundle bundle = new Bundle();
        bundle.putString("ARG_GROUP_ID",groupId);
        bundle.putString("ARG_ID",contactId);

        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "makeAdmin";
        message.arguments = bundle;
        return message;
    }

    /**
     * One action covers both directions; the ARG_MUTE boolean selects which, next to the chat
     * bundle.
     */
    public static ServiceMessage muteUnmuteChat(AChat chat,boolean isMute){
        Bundle bundle = new Bundle();
        bundle.putBundle("ARG_CHAT",ChatBundleMapper.chatToBundle(chat));
        bundle.putBoolean("ARG_MUTE",isMute);
        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
        message.action = "muteUnmuteChat";
        message.arguments = bundle;
        return message;
    }

    /**
     * The list is mapped by CallBundleMapper.toBundleList and stored under ARG_CALL. That is the
     * same key answerCall uses for a single nested bundle, so a reader must pick the list or
     * single form from the action.
     */
    public static ServiceMessage removeUserCallFromHistory(List<Call> call){
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("ARG_CALL",CallBundleMapper.toBundleList(call));
        ServiceMessage request = new ServiceMessage(Service.SERVICE_CALL);
        request.action = "removeUserCallFromHistory";
        request.arguments = bundle;
        return request;
    }
}
