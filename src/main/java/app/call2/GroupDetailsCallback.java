/*
 * Handles the HTTP reply to a group-details request from GroupManager.fetchGroupDetails. For each
 * group it writes participants, vCard, creation message and recent-chat entry into the DatabaseHub
 * repositories. The manager's groupsCall is cleared as soon as any reply or failure arrives, which
 * lets the next fetchGroupDetailsOnce go ahead. While parsing, it collects participants whose JIDs
 * have no stored nickname; if there are any, a vCard fetch starts and VCardsCallback and
 * VCardsListener finish the request, otherwise the callbacks are told here. Notifications sent
 * directly from this class go through MainThread.INSTANCE.run.
 */
package app.call2;

import android.text.TextUtils;

import com.ixnenex.core.Core;
import com.ixnenex.library.models.Contact;
import com.ixnenex.library.models.Participant;
import com.ixnenex.model.Message;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;
import com.ixnenex.utils.TimeUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.callback.CompletionCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contacts3.DatabaseHub;
import app.contacts3.RosterManager;

import app.service.message.ResultCodes;

import app.error.DebugLog;

import app.json.JsonUtils;

class GroupDetailsCallback implements Callback {
    /**
     * Optional. It receives null from notifyError and notifySuccess here, or the vCard JSON
     * through VCardsCallback when a vCard fetch runs.
     */
    final ContactManager.JsonCallback jsonCallback;
    /**
     * Owner of the groupsCall and vCardsCall slots that this callback clears and fills.
     */
    final GroupManager groupManager;
    /**
     * Optional completion listener. The null checks below let callers pass only one of the two
     * listeners; fetchGroupDetailsOnce, for example, passes no JSON callback.
     */
    final CompletionCallback callback;

    GroupDetailsCallback(GroupManager groupManager, CompletionCallback callback, ContactManager.JsonCallback jsonCallback) {
        this.groupManager = groupManager;
        this.callback = callback;
        this.jsonCallback = jsonCallback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Cleared before notifying, so a caller reacting to the error can start a new fetch
        // through fetchGroupDetailsOnce. OkHttp reports a call cancelled before it completes to
        // this method, so cancelAll also ends in an error notification.
        this.groupManager.groupsCall = null;

        Logger.logError(GroupManager.TAG, "-->onFailure!");
        // Network or unknown error:
        MainThread.INSTANCE.run(() -> notifyError(callback, jsonCallback));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Cleared first for the same reason as in onFailure. The parsing below runs on OkHttp's
        // callback thread; only the final notifications go through MainThread.
        this.groupManager.groupsCall = null;
        // Collects stripped JIDs of participants with no stored nickname. If the array is
        // non-empty at the end, completion passes to the vCard fetch.
        final JSONArray vCardsJids = new JSONArray();

        Logger.logError(GroupManager.TAG, "-->inside response!!");
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            // A missing body becomes an empty string. new JSONObject rejects that with a
            // JSONException, so the catch below skips all parsing.
            String responseBody = body == null ? "" : body.string();
            Logger.logError(GroupManager.TAG, "responseBody=" + responseBody);
            // A JSONException at any point, including getString on a missing date, abandons the
            // remaining groups. The code after the catch still runs, so completion follows for
            // whatever was stored before the error.
            try {
                JSONObject jsonObject = new JSONObject(responseBody);

                JSONObject response_data = jsonObject.optJSONObject("response_data");
                JSONObject response_vcards = jsonObject.optJSONObject("response_vcards");
                JSONArray response_itemid = jsonObject.optJSONArray("response_itemid");
                // Regroups the item-id list as host, then publisher after stripDomain, then
                // itemid. For example, entries (host g1, publisher P1, itemid i1) and (host g1,
                // publisher P2, itemid i2) give {g1:{P1:i1, P2:i2}}. The participant loop later
                // looks up the group value as host and the stripped participant JID as publisher.
                JSONObject response_itemid_obj = new JSONObject();

                if (response_itemid != null && response_itemid.length() > 0) {
                    for (int i = 0, size = response_itemid.length(); i < size; i++) {
                        JSONObject temp_json_obj = response_itemid.optJSONObject(i);
                        String host = temp_json_obj.optString("host");
                        String publisher = MessageHelper.stripDomain(temp_json_obj.optString("publisher"));
                        String itemid = temp_json_obj.optString("itemid");
                        JSONObject tmp = null;
                        // Reusing the existing host object makes entries that share a host merge
                        // instead of replacing each other.
                        if (response_itemid_obj.has(host)) {
                            tmp = response_itemid_obj.optJSONObject(host);
                        } else {
                            tmp = new JSONObject();
                        }
                        JsonUtils.putString(tmp, publisher, itemid);
                        JsonUtils.putJsonObject(response_itemid_obj, host, tmp);
                    }
                }

                // Own username, compared later with the stripped creator to set isSender on
                // creation messages.
                String xmppUsername = Core.INSTANCE.getUsername();

                // Taken only when response_data is a JSON object keyed per group. optJSONObject
                // returns null for an array, and the second pass below handles that case.
                if (response_data != null && response_data.length() > 0) {
                    Iterator<String> iterator = response_data.keys();
                    Message message = null;
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Reset for each key so a group that skips the vCard branch does not
                        // inherit the previous group's preview message.
                        message = null;
                        JSONObject break_jsonObject = response_data.optJSONObject(key);
                        if (break_jsonObject != null && break_jsonObject.has("creator_details")) {
                            JSONObject creatorDetailsJsonObject = break_jsonObject.optJSONObject("creator_details");
                            if (creatorDetailsJsonObject != null) {
                                String mobile_number = creatorDetailsJsonObject.optString("mobile_number");
                                String creatorJid = creatorDetailsJsonObject.optString("creator");
                                // Records the creator's phone number only when it is present, is
                                // not the text null, and is not the same as the creator JID per
                                // isNumberAndJIDIdentical, and only when no phone is known yet for
                                // that JID.
                                if (mobile_number != null && (!mobile_number.isEmpty() && !mobile_number.equalsIgnoreCase("null") && !ContactManager.INSTANCE.isNumberAndJIDIdentical(creatorJid, mobile_number))) {
                                    String phone = Core.INSTANCE.getPhoneNumberWithUsername(creatorJid);
                                    if (phone == null || phone.isEmpty()) {
                                        Core.INSTANCE.updateMSIDN(mobile_number, creatorJid, false);
                                    }
                                }
                            }
                        }
                        // Entries without a group field get only the phone update above.
                        if (break_jsonObject != null && break_jsonObject.has("group")) {
                            String group = break_jsonObject.optString("group");
                            String creator = break_jsonObject.optString("creator");
                            // getString throws when date is absent, which ends the whole parse
                            // through the catch. The other fields use opt calls and default to an
                            // empty string.
                            String date = break_jsonObject.getString("date");
                            break_jsonObject.optString("date_iso");
                            String creationDate = break_jsonObject.optString("creation_date");
                            JSONObject creatorJson = break_jsonObject.optJSONObject("creator_details");
                            String mobile_number = null;
                            // When creator_details has a creation_date, it overrides the top-level
                            // creation_date. Only in that case is the creator's mobile number
                            // taken for the creation message body.
                            if (creatorJson != null && creatorJson.has("creation_date")) {
                                creationDate = creatorJson.optString("creation_date");
                                mobile_number = creatorJson.optString("mobile_number");
                            }
                            boolean validDateISO = false;
                            // If the creation date converts to local time, it replaces date and
                            // marks it usable as the creation timestamp. Otherwise date keeps the
                            // server's date value and validDateISO stays false.
                            if (!creationDate.isEmpty() && !creationDate.equalsIgnoreCase("null")) {
                                String temp = TimeUtils.convertUtcToLocal(creationDate, "yyyy-MM-dd HH:mm:ss");
                                if (temp != null && !temp.isEmpty()) {
                                    date = temp;
                                    validDateISO = true;
                                }
                            }
                            // The TypeToken subclass keeps the List<Participant> element type for
                            // Gson. optString returns the field as JSON text whether it holds an
                            // array or a string. An absent field gives an empty string, for which
                            // Gson returns null, and the loop is skipped.
                            Type listType = new ParticipantListToken(this).getType();
                            String participants_string = break_jsonObject.optString("participants");
                            List<Participant> participantGroupUsers = MessageFactory.createGson().fromJson(participants_string, listType);
                            if (participantGroupUsers != null && participantGroupUsers.size() > 0) {
                                for (Participant groupUser : participantGroupUsers) {
                                    String userJid = groupUser.getJid();
                                    // Only participants without a stored nickname are queued for
                                    // the vCard fetch.
                                    if (userJid != null && (!userJid.isEmpty() && !DatabaseHub.vcardRepository.hasNickName(userJid))) {
                                        vCardsJids.put(MessageHelper.stripDomain(userJid));
                                    }
                                    // itemId stays empty when the item-id data has no entry for
                                    // this group or participant, because optString returns an
                                    // empty string for a missing key.
                                    JSONObject groupItemIds = response_itemid_obj.optJSONObject(group);
                                    String userName = MessageHelper.stripDomain(userJid);
                                    String itemId = "";
                                    if (groupItemIds != null) {
                                        itemId = groupItemIds.optString(userName);
                                    }
                                    // Each listed participant is inserted or updated. Rows for
                                    // members absent from this response are not removed here.
                                    DatabaseHub.groupUserManager.insertOrUpdateGroupUser(group, userJid, groupUser.getAffiliation(), itemId);
                                }
                            }
                            JSONObject groupVCardJson = null;
                            if (response_vcards != null) {
                                // Group vCards are keyed by the stripped group JID, while the
                                // item-id map above is keyed by the raw group value.
                                groupVCardJson = response_vcards.optJSONObject(MessageHelper.stripDomain(group));
                            }
                            // If the vCard is missing, does not parse, has no nickname, or the
                            // group is not in the roster, the recent-chat entry is written with an
                            // empty message id and null info.
                            if (groupVCardJson != null) {
                                String vCard = groupVCardJson.optString("vcard");
                                JSONObject vCardJson = MessageFactory.parseProfileXml(vCard);
                                if (vCardJson != null) {
                                    Contact contact = MessageFactory.createGson().fromJson(vCardJson.toString(), Contact.class);
                                    if (!TextUtils.isEmpty(contact.getNickName())) {
                                        RosterManager rosterManager = DatabaseHub.contactRepository;
                                        if (rosterManager.hasRoster(group)) {
                                            contact.setJid(group);
                                            rosterManager.saveContact(contact, "groupchat");
                                            DatabaseHub.vcardRepository.createOrUpdateVcard(contact, "groupchat");
                                            // The stored creation message is preferred. Otherwise
                                            // the recent messages are searched for one of type
                                            // group_creation, and the last recent message becomes
                                            // the preview candidate.
                                            Message creationMessage = DatabaseHub.messageRepository.getGroupCreationMessage(group);
                                            message = null;
                                            List<Message> messageList = DatabaseHub.messageRepository.getRecentMessages(group);
                                            if (messageList != null && messageList.size() > 0) {
                                                message = messageList.get(messageList.size() - 1);
                                                if (creationMessage == null) {
                                                    Iterator<Message> messageIterator = messageList.iterator();
                                                    while (messageIterator.hasNext()) {
                                                        Message msg = messageIterator.next();
                                                        if (msg != null && msg.getMsgType() != null && msg.getMsgType().equalsIgnoreCase("group_creation")) {
                                                            creationMessage = msg;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // A deleted creation message blocks all
                                            // creation-message updates and inserts. In that case,
                                            // message stays whatever the recent list gave.
                                            boolean isUserDeleted = false;
                                            if (creationMessage != null) {
                                                isUserDeleted = creationMessage.getIsDeleted();
                                            }
                                            if (!isUserDeleted) {
                                                if (creationMessage != null) {
                                                    String tempCreator = MessageHelper.stripDomain(creator);
                                                    // isSender is true only when the stripped creator
                                                    // equals the own username; a null username gives
                                                    // false.
                                                    creationMessage.setIsSender(xmppUsername != null && xmppUsername.equals(tempCreator));
                                                    creationMessage.setGroupChatSender(Core.INSTANCE.usernameToJid(tempCreator));
                                                    if (!StringUtils.isNullOrEmpty(date)) {
                                                        Date parseStringToDate = TimeUtils.parseDate(date, "yyyy-MM-dd HH:mm:ss");
                                                        if (parseStringToDate != null) {
                                                            // msgTime stores the parsed milliseconds times 1000
                                                            // as a string; for example, getTime() of 5 gives
                                                            // "5000". date may be the converted creation date or
                                                            // the raw date field, and both are parsed with the
                                                            // same pattern. A parse failure leaves msgTime
                                                            // unchanged.
                                                            creationMessage.setMsgTime(String.valueOf(parseStringToDate.getTime() * 1000));
                                                        }
                                                    }

                                                    // Merges the creator's mobile number into the JSON
                                                    // message body by round-tripping it through
                                                    // MessageDetail, keeping the other fields that class
                                                    // maps.
                                                    if (!StringHelper.isNullOrEmptyString(mobile_number)) {
                                                        MessageDetail msgDetail = MessageFactory.createGson().fromJson(creationMessage.getMsgBody(), MessageDetail.class);
                                                        msgDetail.setMobileNumber(mobile_number);
                                                        creationMessage.setMsgBody(MessageFactory.createGson().toJson(msgDetail));
                                                    }
                                                    DatabaseHub.messageRepository.updateMessage(creationMessage);
                                                }
                                                // A new creation message is made only when none was
                                                // found and the creator is non-empty and not the
                                                // text null. Its time comes from date only when
                                                // validDateISO is set; otherwise createdAt is null.
                                                if (creationMessage == null && !creator.isEmpty() && !creator.equalsIgnoreCase("null")) {
                                                    Date createdAt = null;
                                                    if (validDateISO) {
                                                        createdAt = TimeUtils.parseDate(date, "yyyy-MM-dd HH:mm:ss");
                                                    }
                                                    creationMessage = MessageFactory.groupCreationMessageAt(group, Core.INSTANCE.usernameToJid(creator), "Group Created", createdAt);
                                                    DatabaseHub.messageRepository.insertMessage(creationMessage);
                                                }
                                                // The creation message becomes the preview when
                                                // there is no last message, it has no type, or it is
                                                // a chat_security_message or group_creation message.
                                                // If its sender is still unset, the creator fills
                                                // it.
                                                if (message == null || message.getMsgType() == null || message.getMsgType().equalsIgnoreCase("chat_security_message") || message.getMsgType().equalsIgnoreCase("group_creation")) {
                                                    if (creationMessage != null && creationMessage.getGroupChatSender() == null) {
                                                        creationMessage.setGroupChatSender(Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(creator)));
                                                    }
                                                    message = creationMessage;
                                                }
                                            }
                                            // Writes the chosen message's id and info, or an empty
                                            // id and null info, together with date and creator.
                                            DatabaseHub.recentChatManager.updateRecentDetails(message != null ? message.getMid() : "", group, "groupchat", message != null ? message.getAllMessageInfo() : null, date, creator, 0, 0, false);
                                        } else {
                                            DatabaseHub.recentChatManager.updateRecentFull("", group, "groupchat", null, date, creator, 0, 0, false, true);
                                        }
                                    } else {
                                        DatabaseHub.recentChatManager.updateRecentFull("", group, "groupchat", null, date, creator, 0, 0, false, true);
                                    }
                                } else {
                                    DatabaseHub.recentChatManager.updateRecentFull("", group, "groupchat", null, date, creator, 0, 0, false, true);
                                }

                            } else {
                                DatabaseHub.recentChatManager.updateRecentFull("", group, "groupchat", null, date, creator, 0, 0, false, true);
                            }
                            // Called once per group. message is null when this group skipped
                            // the block that sets it.
                            Core.INSTANCE.notifyUIChat(group, message);
                        }
                    }
                }

                // Second pass for a response_data array. Each element is handled without vCards or
                // participants. When response_data is an object, this returns null and the block
                // is skipped.
                JSONArray recentGroups = jsonObject.optJSONArray("response_data");
                if (recentGroups != null && recentGroups.length() > 0) {
                    for (int i = 0, size = recentGroups.length(); i < size; i++) {
                        JSONObject break_jsonObject = recentGroups.optJSONObject(i);
                        if (break_jsonObject != null) {
                            String group = break_jsonObject.optString("group");
                            String creator = break_jsonObject.optString("creator");
                            // As above, a missing date throws and ends parsing through the catch.
                            String date = break_jsonObject.getString("date");
                            // Here the creation message is searched only among recent messages,
                            // not fetched with getGroupCreationMessage, and its deleted flag is
                            // not checked.
                            List<Message> messageList = DatabaseHub.messageRepository.getRecentMessages(group);
                            Message creationMessage = null;
                            Message message = null;
                            if (messageList != null && messageList.size() > 0) {
                                message = messageList.get(messageList.size() - 1);
                                Iterator<Message> messageIterator = messageList.iterator();
                                while (messageIterator.hasNext()) {
                                    Message msg = messageIterator.next();
                                    if (msg != null && msg.getMsgType() != null && msg.getMsgType().equalsIgnoreCase("group_creation")) {
                                        creationMessage = msg;
                                        break;
                                    }
                                }
                            }
                            if (creationMessage != null) {
                                String tempCreator = MessageHelper.stripDomain(creator);
                                creationMessage.setIsSender(xmppUsername != null && xmppUsername.equals(tempCreator));
                                creationMessage.setGroupChatSender(Core.INSTANCE.usernameToJid(tempCreator));
                                DatabaseHub.messageRepository.updateMessage(creationMessage);
                            }
                            // A creation message built here is not inserted; it only supplies the
                            // id and info for the recent-chat entry.
                            if (creationMessage == null && !creator.isEmpty() && !creator.equalsIgnoreCase("null")) {
                                creationMessage = MessageFactory.groupCreationMessage(group, Core.INSTANCE.usernameToJid(creator), "Group Created");
                            }
                            // Unlike the object path, a group_creation last message is kept as the
                            // preview here.
                            if (message == null || message.getMsgType() == null || message.getMsgType().equalsIgnoreCase("chat_security_message")) {
                                if (creationMessage != null && creationMessage.getGroupChatSender() == null) {
                                    creationMessage.setGroupChatSender(Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(creator)));
                                }
                                message = creationMessage;
                            }
                            DatabaseHub.recentChatManager.updateRecentFull(message != null ? message.getMid() : "", group, "groupchat", message != null ? message.getAllMessageInfo() : null, date, creator, 0, 0, false, true);
                        }
                    }
                }
            } catch (JSONException err) {
                DebugLog.logError(err);
            }

            // When there are JIDs to look up, VCardsListener and VCardsCallback take over
            // completion, so notifySuccess is not called here. The returned call is stored so
            // getGroups can cancel it.
            if (vCardsJids.length() > 0) {
                groupManager.vCardsCall = ContactManager.INSTANCE.fetchVCards(vCardsJids, new VCardsCallback(this), new VCardsListener(this));
            } else {
                MainThread.INSTANCE.run(() -> notifySuccess(callback, jsonCallback));
            }
        } else {
            // Non-2xx HTTP responses are reported the same way as network failures.
            MainThread.INSTANCE.run(() -> notifyError(callback, jsonCallback));
        }
    }

    /**
     * Error path: callback gets negOne and jsonCallback gets null. Each listener is optional.
     */
    private static void notifyError(CompletionCallback callback, ContactManager.JsonCallback jsonCallback) {
        if (callback != null) {
            callback.onError(ResultCodes.negOne);
        }
        if (jsonCallback != null) {
            jsonCallback.onJsonResult(null);
        }
    }

    /**
     * Success without a vCard fetch. jsonCallback receives null because this path produces no
     * vCard JSON.
     */
    private static void notifySuccess(CompletionCallback callback, ContactManager.JsonCallback jsonCallback) {
        if (callback != null) {
            callback.onSuccess();
        }
        if (jsonCallback != null) {
            jsonCallback.onJsonResult(null);
        }
    }
}
