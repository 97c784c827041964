/*
 * Sends group and broadcast operations to the XMPP server as IQ stanzas or messages, and fetches
 * group details over HTTP, turning each reply into a CompletionCallback result. Many XMPP
 * operations first check XMPPClient.INSTANCE.isXMPPConnected and report 13 without sending. Their
 * replies go to a static handler that maps an error to negOne (or another code) and anything else
 * to onSuccess. Group sync runs getGroups, then onGetGroupsResponse, which adds placeholder roster
 * entries for unknown groups and calls fetchGroupDetailsOnce; GroupDetailsCallback processes the
 * HTTP reply. The groupsCall, vCardsCall and groupFetchCall fields hold in-flight HTTP calls so
 * they can be skipped or cancelled.
 */
package app.call2;

import android.text.TextUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Contact;
import com.ixnenex.library.models.Participant;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.BlockManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.callback.RequestCallback;
import app.callback.CompletionCallback;

import app.contacts3.DatabaseHub;
import app.contacts3.RosterManager;

import app.service.message.ResultCodes;

import app.error.DebugLog;

import app.extensions.ReceiptElement;

import app.xmpp.stanzas.BroadcastQueryIq;
import app.xmpp.stanzas.MixGroupChatIq;

import app.stanza.BroadcastIQ;
import app.stanza.BroadcastUsersIQ;
import app.stanza.DeleteMessageIQ;
import app.stanza.GetGroupIdsIQ;
import app.stanza.GetParticipantsIQ;
import app.stanza.MixJoinIQ;
import app.stanza.MixParticipantIQ;
import app.stanza.MixParticipantsIQ;
import app.stanza.MixStatusIQ;
import app.stanza.RemoveUserActivityIQ;
import app.stanza.SetGroupInfoIQ;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import app.json.JsonUtils;

public class GroupManager {
    /**
     * Log tag, also used by GroupDetailsCallback.
     */
    static final String TAG = "m6.r";

    private static GroupManager instance = null;

    /**
     * In-flight vCard fetch started by GroupDetailsCallback. VCardsCallback or VCardsListener
     * clears it when the fetch ends, and getGroups cancels it.
     */
    Call vCardsCall = null;

    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     * retrieveGroupMembers also reaches fetchGroupDetailsOnce through it.
     */
    public static GroupManager getInstance()
    {
        if (GroupManager.instance == null)
            GroupManager.instance = new GroupManager();

        return GroupManager.instance;
    }

    /**
     * In-flight group-details request. While it is non-null, fetchGroupDetailsOnce does nothing.
     * GroupDetailsCallback and cancelAll set it back to null.
     */
    Call groupsCall = null;

    /**
     * In-flight fetchGroup request; each new fetchGroup cancels it.
     */
    private Call groupFetchCall = null;


    /**
     * Placeholder for a group that the server lists but the roster lacks: a roster entry, a
     * creation message with an empty creator and isDeleted false, and a recent-chat entry pointing
     * at that message. The message is inserted before addRecent because the recent entry uses its
     * id.
     */
    private void insertGroupCreatedMessage(String groupJid) {
        DatabaseHub.contactRepository.insertRoster(groupJid, "groupchat", "");
        Message message = MessageFactory.groupCreationMessage(groupJid, "", "Group Created");
        message.setIsDeleted(false);
        DatabaseHub.messageRepository.insertMessage(message);
        DatabaseHub.recentChatManager.addRecent(message.getMid(), groupJid, "groupchat", 0, message.getAllMessageInfo());
    }

    /**
     * Casts the reply to BroadcastQueryIq, so the reply to create_broadcast must be of that type.
     * Only an error IQ type counts as failure.
     */
    private static void onCreateBroadcastResponse(CompletionCallback callback, Stanza response) {
        BroadcastQueryIq broadcastQueryIq = (BroadcastQueryIq) response;
        if(IQ.Type.error.equals(broadcastQueryIq.getType())) {
            callback.onError(ResultCodes.negOne);
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Casts the reply to MixGroupChatIq. An error IQ type gives negOne; anything else gives
     * success. The callback must not be null.
     */
    private static void onAddParticipantsResponse(CompletionCallback callback, Stanza response) {
        String tag = GroupManager.TAG;
        Logger.debug(tag, "addChatParticipants-->Inside packet response");
        MixGroupChatIq mixGroupChatIq = (MixGroupChatIq) response;
        if(IQ.Type.error.equals(mixGroupChatIq.getType())){
            Logger.debug(tag, "addChatParticipants-->Inside packet error");
            callback.onError(ResultCodes.negOne);
        }else{
            Logger.debug(tag, "addChatParticipants-->Inside packet success");
            callback.onSuccess();

        }
    }

    /**
     * Uses getError rather than the IQ type, so any stanza type is accepted as a reply.
     */
    private static void onCreateNamedBroadcastResponse(CompletionCallback callback, Stanza stanza) {
        if (stanza.getError()!=null) {
            callback.onError(ResultCodes.negOne);
        }else{
            callback.onSuccess();
        }
    }

    /**
     * Success is decided by getError alone. The callback must not be null.
     */
    private static void onCreateGroupResponse(CompletionCallback callback, Stanza response) {
        Logger.debug(GroupManager.TAG, "createGroup-->Inside packet, callback received");
        if (response.getError() == null) {
            Logger.debug(GroupManager.TAG, "create-->packet error is null");
            callback.onSuccess();
        } else {
            Logger.debug(GroupManager.TAG, "createGroup-->packet error is not null");
            callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * Reply handler for the RemoveUserActivityIQ sent by deleteAllChatMessages; getError decides
     * the outcome.
     */
    private static void onDeleteAllMessagesResponse(CompletionCallback callback, Stanza response) {
        Logger.debug(GroupManager.TAG, "deleteAllChatMessage-->inside callback!!");
        if (response.getError() == null) {
            Logger.debug(GroupManager.TAG, "deleteAllChatMessage-->packet success received");
            callback.onSuccess();
        } else {
            Logger.debug(GroupManager.TAG, "deleteAllChatMessage-->packet error received");
            callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * Unlike most handlers here, tolerates a null callback on both branches.
     */
    private static void onDeleteBroadcastResponse(CompletionCallback callback, Stanza response) {
        if (response.getError() == null) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onError(ResultCodes.negOne);
            }
        }
    }

    /**
     * Reply handler for the DeleteMessageIQ that addBroadcastUsers sends.
     */
    private static void onAddBroadcastUsersResponse(CompletionCallback callback, Stanza response) {
        if (response.getError() == null) {
            callback.onSuccess();
        } else {
            callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * Reply handler for exitChat; getError decides the outcome.
     */
    private static void onExitChatResponse(CompletionCallback callback, Stanza response) {
        if (response.getError() == null) {
            callback.onSuccess();
        } else {
            callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * On an error stanza, only a non-null callback hears of it, with -1, and nothing is stored.
     */
    private static void onGetParticipantsResponse(CompletionCallback callback, String groupId, Stanza stanza) {
        MixGroupChatIq mixGroupChatIq = (MixGroupChatIq) stanza;
        if (mixGroupChatIq.getError()!=null) {
            if (callback!=null) {
                Logger.debug(GroupManager.TAG, "UNABLE TO GET PARTICIPANTS for: " + groupId);
                callback.onError(-1);
            }
            return;
        }

        // The group vCard and members are stored only when the nickname is non-empty and the group
        // is in the roster. Otherwise nothing is written, but onSuccess still follows.
        Contact contact = mixGroupChatIq.getContact();
        if (!TextUtils.isEmpty(contact.getNickName())) {
            RosterManager rosterManager = DatabaseHub.contactRepository;
            if (rosterManager.hasRoster(groupId)) {
                contact.setJid(groupId);
                rosterManager.saveContact(contact, "groupchat");
                DatabaseHub.vcardRepository.createOrUpdateVcard(contact, "groupchat");

                Message message = DatabaseHub.messageRepository.getLastMessage(groupId);
                // Refreshes the chat-list entry from the last stored message, or with an empty id
                // and null info when there is none.
                DatabaseHub.recentChatManager.addRecent(message == null ? "": message.getMid(), groupId, "groupchat", 0, message == null?null: message.getAllMessageInfo());

                List<Participant> participants = mixGroupChatIq.getParticipants();
                if (participants==null) {
                    participants = new ArrayList<>();
                }

                // Existing member rows are wiped only when the reply lists at least one
                // participant. An empty reply keeps the stored members instead of clearing them.
                if (!participants.isEmpty()) {
                    DatabaseHub.groupUserManager.deleteByJid(groupId);
                }

                for (Participant gu: participants) {
                    // Each participant's id is stored as its item id.
                    DatabaseHub.groupUserManager.insertOrUpdateGroupUser(groupId, gu.getJid(), gu.getAffiliation(), gu.getId());
                }
            }
        }

        if (callback!=null) {
            callback.onSuccess();
        }
    }

    /**
     * An instance method because it calls insertGroupCreatedMessage and fetchGroupDetailsOnce. The
     * callback must not be null.
     */
    private void onGetGroupsResponse(CompletionCallback callback, Stanza stanza) {
        MixGroupChatIq mixGroupChatIq = (MixGroupChatIq) stanza;
        if (mixGroupChatIq.getType() != IQ.Type.error) {
            Logger.debug(GroupManager.TAG, "Getting groups has no error!");
            // A reply without a JID list counts as success with nothing to sync.
            if (mixGroupChatIq.getJids() == null) {
                Logger.debug(GroupManager.TAG, "List of group IDs is null!");
                callback.onSuccess();
                return;
            }

            ArrayList<String> groupIds = new ArrayList<>();
            JSONArray jsonGroupIds = new JSONArray();
            // Serves as a seen-set keyed by group id, so each id reaches the request once. For
            // example, a reply of a, b, a sends [a, b], while groupIds keeps all three for the
            // log.
            JSONObject added = new JSONObject();
            for (String groupId : mixGroupChatIq.getJids()) {
                RosterManager rosterManager = DatabaseHub.contactRepository;
                // Groups not yet in the roster get a placeholder before details are fetched, so
                // the roster check in GroupDetailsCallback can find them.
                if (!rosterManager.hasRoster(groupId)) {
                    this.insertGroupCreatedMessage(groupId);
                }

                groupIds.add(groupId);

                if (!added.has(groupId)) {
                    jsonGroupIds.put(groupId);
                    JsonUtils.putString(added, groupId, groupId);
                }
            }

            if (jsonGroupIds.length() > 0) {
                Logger.debug(GroupManager.TAG, "Fetching group participants for="+groupIds);
                // If another group-details request is still running, fetchGroupDetailsOnce returns
                // without starting one, and this callback is never called.
                this.fetchGroupDetailsOnce(jsonGroupIds, callback);
            } else {
                Logger.debug(GroupManager.TAG, "No group IDs to fetch their participants!");
                callback.onSuccess();
            }
            return;
        }
        Logger.debug(GroupManager.TAG, "error from getGroups!!!");
        // The condition text is only logged; the callback gets negOne either way.
        if (mixGroupChatIq.getError()!= null &&  mixGroupChatIq.getError().getConditionText()!=null){
            Logger.debug(GroupManager.TAG ,"error from getGroups: "+mixGroupChatIq.getError().getConditionText());
        }
        callback.onError(ResultCodes.negOne);
    }

    /**
     * An error IQ type gives -1; anything else gives success. The callback must not be null.
     */
    private static void onMakeAdminResponse(CompletionCallback callback, Stanza response) {
        Logger.debug(GroupManager.TAG, "makeAdmin-->packet--> inside packet callback");
        MixGroupChatIq mixGroupChatIq = (MixGroupChatIq) response;
        if(IQ.Type.error.equals(mixGroupChatIq.getType())){
            Logger.debug(GroupManager.TAG, "makeAdmin-->packet--> inside packet error");
            callback.onError(-1);
        }else{
            Logger.debug(GroupManager.TAG, "makeAdmin-->packet--> inside packet success");
            callback.onSuccess();
        }
    }

    /**
     * Tolerates a null callback. Only an error IQ type counts as failure.
     */
    private static void onRemoveBroadcastUsersResponse(CompletionCallback callback, Stanza response) {
        BroadcastQueryIq broadcastQueryIq = (BroadcastQueryIq) response;
        if(IQ.Type.error.equals(broadcastQueryIq.getType())) {
            if(callback!=null){
                callback.onError(ResultCodes.negOne);
            }
        } else {
            if(callback!=null){
                callback.onSuccess();
            }
        }
    }

    /**
     * The callback must not be null.
     */
    private static void onRemoveParticipantResponse(CompletionCallback callback, Stanza response) {
        String tag = GroupManager.TAG;
        Logger.debug(tag, "removeChatParticipant-->inside packet response!!");
        MixGroupChatIq mixGroupChatIq = (MixGroupChatIq) response;
        if(IQ.Type.error.equals(mixGroupChatIq.getType())){
            Logger.debug(tag, "removeChatParticipant-->inside packet error");
            // A server error code of admin_remove_admin maps to 20; every other error maps to
            // negOne.
            if(mixGroupChatIq.getErrorCode()!=null && mixGroupChatIq.getErrorCode().equals("admin_remove_admin")){
                callback.onError(20);
            }else{
                callback.onError(ResultCodes.negOne);
            }
        }else{
            Logger.debug(tag, "removeChatParticipant-->inside packet success");
            callback.onSuccess();
        }
    }

    /**
     * Reply handler for sendGroupChatState; getError decides the outcome.
     */
    private static void onChatStateResponse(CompletionCallback callback, Stanza response) {
        if (response.getError() == null) {
            callback.onSuccess();
        } else {
            callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * Casts to BroadcastQueryIq; an error IQ type gives negOne.
     */
    private static void onUpdateBroadcastNameResponse(CompletionCallback completionCallback, Stanza response) {
        BroadcastQueryIq broadcastQueryIq = (BroadcastQueryIq) response;
        if (IQ.Type.error.equals(broadcastQueryIq.getType())) {
            Logger.debug(GroupManager.TAG, "updateBroadcastName-->error!!");
            completionCallback.onError(ResultCodes.negOne);
        } else {
            Logger.debug(GroupManager.TAG, "updateBroadcastName-->onsuccess!!");
            completionCallback.onSuccess();

        }
    }

    /**
     * Casts to MixGroupChatIq; an error IQ type gives negOne.
     */
    private static void onUpdateGroupInfoResponse(CompletionCallback callback, Stanza response) {
        Logger.debug(GroupManager.TAG, "updateGroupInfo-->packet response received");
        MixGroupChatIq mixGroupChatIq = (MixGroupChatIq) response;
        if (IQ.Type.error.equals(mixGroupChatIq.getType())) {
            Logger.debug(GroupManager.TAG, "updateGroupInfo-->error type received!");
            callback.onError(ResultCodes.negOne);
        } else {
            Logger.debug(GroupManager.TAG, "updateGroupInfo-->onSuccess!!");
            callback.onSuccess();
        }
    }

    /**
     * Returns the enqueued call, or null when groups is null or empty or the server URL is not
     * http or https. Those early errors reach callback synchronously on the caller's thread, and
     * jsonCallback is not told.
     */
    public Call fetchGroupDetails(JSONArray groups, final CompletionCallback callback, final ContactManager.JsonCallback jsonCallback) {
        if (groups==null || groups.length()==0) {
            if (callback!=null) {
                callback.onError(ResultCodes.negOne);
            }
            return null;
        }

        String url = ApiUrls.getServerApiUrl();
        url = url.concat("user/groupDetails");

        if (!MessageFactory.isHttpOrHttpsUrl(url)) {
            if (callback!=null) {
                callback.onError(ResultCodes.negOne);
            }
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            // The request body is a JSON object whose groups field holds the id array, for example
            // {"groups":["g1","g2"]}.
            json.put("groups", groups);
        } catch (Exception err) {
            DebugLog.logError(err);
        }

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json.toString());

        ClientOkhttp client = ClientOkhttp.INSTANCE;
        okhttp3.Request.Builder reqBuilder = client.getRequestBuilder();
        okhttp3.Request request = reqBuilder.url(url).post(body).build();
        // Stored before enqueue so fetchGroupDetailsOnce and cancelAll can see the request.
        // GroupDetailsCallback clears it when the call finishes.
        groupsCall = client.getClient().newCall(request);
        groupsCall.enqueue(new GroupDetailsCallback(this, callback, jsonCallback));
        return groupsCall;
    }


    /**
     * Single-flight wrapper: while groupsCall is set, it does nothing, and the second caller's
     * callback is dropped rather than queued. No JSON callback is passed, so only
     * completionCallback is notified.
     */
    public void fetchGroupDetailsOnce(JSONArray groupIds, CompletionCallback completionCallback) {
        if (this.groupsCall!=null) {
            return;
        }

        this.groupsCall = this.fetchGroupDetails(groupIds, completionCallback, null);
    }


    /**
     * Cancels any pending vCards fetch first, then asks the mix service for the user's group IDs.
     * Exceptions from the async call are reported to the callback as an error.
     */
    public void getGroups(CompletionCallback callback) {
        // Cancel any pending vCards call:
        if (vCardsCall!=null) {
            vCardsCall.cancel();
            vCardsCall=null;
        }

        // Addressed to any@mix. followed by the XMPP domain. The XML is built here only for the
        // log.
        GetGroupIdsIQ getGroupIdsIQ = new GetGroupIdsIQ("any@mix."+ Core.INSTANCE.getXmppDomainName());
        CharSequence xml = getGroupIdsIQ.toXML(null);
        if (xml!=null) {
            Logger.debug(GroupManager.TAG, "getGroups="+ (xml.toString()));
        }

        // A reply goes to onGetGroupsResponse, which may then start the group-details fetch. No
        // connection check precedes the send.
        XMPPClient.INSTANCE.newAsyncCall(getGroupIdsIQ,
            stanza -> onGetGroupsResponse(callback, stanza),
            new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    callback.onError(ResultCodes.negOne);
                }
            }, new RequestCallback() {});
    }

    /**
     * First tries an exact match of two non-empty values. Otherwise it compares both after
     * MessageHelper.stripDomain, so values that differ only in what stripDomain removes still
     * match the own JID.
     */
    public boolean isCurrentUser(String userJid){
        String ownJid = BlockManager.instance.getJid();
        if (ownJid!=null && userJid!=null) {
            if (!ownJid.isEmpty() && !userJid.isEmpty()) {
                if (userJid.equals(ownJid))
                    return true;
            }
        }

        String ownUsername = MessageHelper.stripDomain(ownJid);
        String userJidUsername = MessageHelper.stripDomain(userJid);

        // A null stripped own username gives false.
        return ownUsername != null && ownUsername.equals(userJidUsername);
    }

    /**
     * When XMPP is not connected, reports 13 to a non-null callback and sends nothing.
     */
    public void makeAdmin(String chatId, String buddyId, final CompletionCallback callback){
        String tag = GroupManager.TAG;
        Logger.debug(tag, "makeAdmin-->");
        XMPPClient client = XMPPClient.INSTANCE;
        if(!client.isXMPPConnected()){
            Logger.debug(tag, "makeAdmin-->xmpp not connected!!");
            if(callback!=null){
                callback.onError(13);
            }
            return;
        }

        // The third argument is the command sent to the mix service, here make_admin. The reply
        // handler expects a non-null callback.
        MixParticipantIQ iq = new MixParticipantIQ(chatId, buddyId, "make_admin");
        Logger.debug(tag, "makeAdmin-->" + iq.toXML(null).toString());
        client.newAsyncCall(iq, stanza -> onMakeAdminResponse(callback, stanza)
            , new RequestCallback() {

        });
    }

    public void removeBroadcastUsers(String broadcastId, List<String> userIds, final CompletionCallback completionCallback) {
        XMPPClient client = XMPPClient.INSTANCE;
        if (!client.isXMPPConnected()) {
            if (completionCallback != null) {
                completionCallback.onError(13);
            }
            return;
        }
        // The command remove_broadcast_users and all user ids travel in one IQ.
        BroadcastUsersIQ broadcastUsersIQ = new BroadcastUsersIQ(broadcastId, "remove_broadcast_users", userIds);
        client.newAsyncCall(broadcastUsersIQ, stanza -> onRemoveBroadcastUsersResponse(completionCallback, stanza), new RequestCallback() {});
    }

    /**
     * command is passed through unchanged as the IQ's command. When not connected, reports 13 and
     * sends nothing.
     */
    public void removeChatParticipant(String chatId, String participantId, String command, final CompletionCallback callback){
        String tag = GroupManager.TAG;
        Logger.debug(tag, "removeChatParticipant");
        XMPPClient client = XMPPClient.INSTANCE;
        if(!client.isXMPPConnected()){
            Logger.debug(tag, "removeChatParticipant-->xmpp not connected!!!");
            if(callback!=null){
                callback.onError(13);
            }
            return;
        }else {

            MixParticipantIQ iq = new MixParticipantIQ(chatId, participantId, command);
            Logger.debug(tag, "removeChatParticipant-->query\n" + iq.toXML(null).toString());
            client.newAsyncCall(iq, stanza -> onRemoveParticipantResponse(callback, stanza) , new RequestCallback() {});

        }
    }

    /**
     * Returns without any work or notification on a null or empty id.
     */
    public void retrieveGroupMembers(String groupId, AChat chat, boolean forceRefresh) {
        if (groupId == null || groupId.isEmpty()) {
            Logger.logError(GroupManager.TAG, "retrieveGroupMembers:groupId null");
            return;
        }

        boolean isMember = false;
        // Without forceRefresh, the stored members decide: if the current user is among them, no
        // request is made and nothing is notified.
        if (!forceRefresh) {
            List<GroupUser> groupUsers = DatabaseHub.groupUserManager.findGroupUsers(groupId);
            if (groupUsers != null && groupUsers.size() > 0) {
                for (int i = 0, size = groupUsers.size(); i < size; i++) {
                    GroupUser groupUser = groupUsers.get(i);
                    if (groupUser != null && isCurrentUser(groupUser.getUserJid())) {
                        isMember = true;
                        break;
                    }
                }
            }
        }

        // Refresh only when the current user is not known as a member yet, or when forced
        if (!isMember || forceRefresh) {
            // Goes through fetchGroupDetailsOnce, so while another group-details request runs,
            // this refresh is skipped and neither onSuccess nor onError below runs.
            getInstance().fetchGroupDetailsOnce(new JSONArray().put(groupId), new CompletionCallback() {
                @Override
                public void onSuccess() {
                    // Reads back from the database the members that GroupDetailsCallback has just
                    // stored.
                    List<GroupUser> groupUsers = DatabaseHub.groupUserManager.findGroupUsers(groupId);
                    if (groupUsers != null && groupUsers.size() > 0) {
                        List<com.ixnenex.core.sample.model.Contact> members = new ArrayList<>();
                        List<com.ixnenex.core.sample.model.Contact> admins = new ArrayList<>();
                        List<com.ixnenex.core.sample.model.Contact> participants = new ArrayList<>();
                        for (int i = 0, size = groupUsers.size(); i < size; i++) {
                            GroupUser groupUser = groupUsers.get(i);
                            String userJid = groupUser.getUserJid();
                            // Every member goes into participants, and each also goes into admins
                            // or members according to the stored admin flag.
                            boolean isAdmin = groupUser.getIsAdmin();
                            com.ixnenex.core.sample.model.Contact contact = ContactManager.INSTANCE.getContactFromUsername(MessageHelper.stripDomain(userJid));
                            if (!isAdmin) {
                                members.add(contact);
                            } else {
                                admins.add(contact);
                            }
                            participants.add(contact);
                        }
                        // Only a GroupChat receives the lists; any non-null chat still triggers
                        // notifyParticipantsChanged with its id.
                        if (chat instanceof GroupChat) {
                            ((GroupChat) chat).setParticipants(participants);
                            ((GroupChat) chat).setAdministrators(admins);
                        }
                        AItem item = chat;
                        if (item != null) {
                            Core.INSTANCE.notifyParticipantsChanged(item.getId(), participants, admins);
                        }
                    }
                }

                @Override
                public void onError(int code) {
                    // Errors are only logged; the chat keeps its previous lists.
                    Logger.logError(GroupManager.TAG, "-->unable to get group participants");
                }
            });
        }
    }

    /**
     * A null group id returns without calling back.
     */
    public void deleteBroadcast(String groupId, final CompletionCallback callback) {
        if (groupId==null) {
            return;
        }
        String tag = GroupManager.TAG;
        Logger.debug(tag, "deleteBroadcast-->"+groupId);
        XMPPClient client = XMPPClient.INSTANCE;
    if(!client.isXMPPConnected()){
            if(callback!=null){
                callback.onError(13);
            }
            return;
        }

        BroadcastIQ broadcastIQ = new BroadcastIQ(groupId, "delete_broadcast");
        CharSequence xml = broadcastIQ.toXML(null);
        if (xml!=null) {
            Logger.debug(tag, "deleteBroadcast query=\n"+xml.toString());
        }

        // onDeleteBroadcastResponse tolerates a null callback, which matches the null checks
        // above.
        client.newAsyncCall(broadcastIQ, stanza -> onDeleteBroadcastResponse(callback, stanza), new RequestCallback() {});
    }

    /**
     * Sends a chat message to the user's own JID carrying a delete_chat ReceiptElement for fromId.
     * A null fromId sends nothing.
     */
    public void sendDeleteChat(String fromId){
        if(fromId==null){
            return;
        }

        String toId = BlockManager.instance.getOwnJid();
        // An own JID that is empty or contains the text null falls back to the current profile's
        // JID. With no usable JID, the method returns without sending.
        if(toId==null || toId.isEmpty() || toId.contains("null")){
            Profile profile = Core.INSTANCE.getCurrentProfile();
            if(profile!=null && profile.getJid()!=null && !profile.getJid().isEmpty() ){
                toId = profile.getJid();
            }else{
                return;
            }
        }

        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        try {
            message.setTo(JidCreate.entityBareFrom(toId));
        } catch (XmppStringprepException e) {
            DebugLog.logError(e);
        }
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        message.addExtension(new ReceiptElement("delete_chat", fromId));
        // No response handler is given.
        XMPPClient.INSTANCE.newAsyncCall(message, null);
    }

    /**
     * The IQ carries BlockManager's JID as the participant and fromId as its third argument. When
     * not connected, reports 13 and sends nothing.
     */
    public void exitChat(String chatId, String fromId, final CompletionCallback callback){
        String tag = GroupManager.TAG;
        Logger.debug(tag, "exitChat-->");
        XMPPClient client = XMPPClient.INSTANCE;
        if(!client.isXMPPConnected()){
            Logger.debug(tag, "exitChat-->xmpp not connected");
            if(callback!=null){
                callback.onError(13);
            }
            return;
        }else {

            MixParticipantIQ iq = new MixParticipantIQ(chatId, BlockManager.instance.getJid(), fromId);
            Logger.debug(tag, "exitChat-->query\n" + iq.toXML(null).toString());
            client.newAsyncCall(iq, stanza -> onExitChatResponse(callback, stanza) , new RequestCallback() {});
        }
    }

    public void updateBroadcastName(String broadcastId, String broadcastName, final CompletionCallback callback){
        String tag = GroupManager.TAG;
        Logger.debug(tag, "updateBroadcastName-->");
        XMPPClient client = XMPPClient.INSTANCE;
        if(!client.isXMPPConnected()){
            Logger.debug(tag, "updateBroadcastName-->xmpp not connected!!");
            if(callback!=null){
                callback.onError(13);
            }
            return;
        }else {

            // Sends the broadcast_name_update command with the new name as its third argument.
            BroadcastIQ broadcastIQ = new BroadcastIQ(broadcastId,
                "broadcast_name_update",
                broadcastName
            );

            Logger.debug(tag, "updateBroadcastName-->query\n" + broadcastIQ);
            client.newAsyncCall(broadcastIQ, stanza -> onUpdateBroadcastNameResponse(callback, stanza), new RequestCallback() {});
        }
    }

    /**
     * When not connected, reports 13 to a non-null callback. Otherwise SetGroupInfoIQ builds the
     * IQ from the whole Profile.
     */
    public void updateGroupInfo(Profile profile, final CompletionCallback completionCallback) {
        String tag = GroupManager.TAG;
        Logger.debug(tag, "updateGroupInfo-->");
        XMPPClient client = XMPPClient.INSTANCE;
        if(!client.isXMPPConnected()){
            Logger.debug(tag, "updateGroupInfo-->not xmpp connected");
            if(completionCallback != null){
                completionCallback.onError(13);
            }
            return;
        }else{
            SetGroupInfoIQ setGroupInfoIQ = new SetGroupInfoIQ(profile);
            Logger.debug(tag, "updateGroupInfo-->query=\n" + setGroupInfoIQ.toXML(null).toString());
            client.newAsyncCall(setGroupInfoIQ, stanza -> onUpdateGroupInfoResponse(completionCallback, stanza), new RequestCallback() {});
        }
    }

    /**
     * Cancels only the group-details request; vCardsCall and groupFetchCall keep running. OkHttp
     * reports the cancellation to GroupDetailsCallback.onFailure, which reports an error to that
     * request's callbacks.
     */
    public void cancelAll() {
        if (this.groupsCall!=null) {
            Logger.logError(GroupManager.TAG, "-->Aborting all!");
            this.groupsCall.cancel();
            this.groupsCall = null;
        }
    }

    /**
     * Sends create_broadcast without a name; createNamedBroadcast sends the same command with the
     * name added.
     */
    public void createBroadcast(String broadcastId, List<String> participants, final CompletionCallback callback) {
        XMPPClient client = XMPPClient.INSTANCE;
        if(!client.isXMPPConnected()){
            if(callback!=null){
                callback.onError(13);
            }
            return;
        }

        BroadcastUsersIQ broadcastUsersIQ = new BroadcastUsersIQ(broadcastId, "create_broadcast", participants);
        client.newAsyncCall(broadcastUsersIQ, stanza -> onCreateBroadcastResponse(callback, stanza), new RequestCallback() {});
    }

    public void addChatParticipants(String chatId, List<String> participantIds, final CompletionCallback callback) {
        String tag = GroupManager.TAG;
        Logger.debug(tag, "addChatParticipants-->");
        XMPPClient client = XMPPClient.INSTANCE;
        if(!client.isXMPPConnected()){
            Logger.debug(tag, "addChatParticipants-->xmpp not connected!");
            if(callback!=null){
                callback.onError(13);
            }
            return;
        }else if (participantIds == null || participantIds.size() == 0) {
            Logger.logError(tag, "no participantIds!");
            if (callback != null) {
                callback.onError(ResultCodes.negOne);
            }
            return;
        } else {
            MixParticipantsIQ iq = new MixParticipantsIQ(chatId, participantIds);
            Logger.debug(tag, "addChatParticipants-->query =\n" + iq.toXML(null).toString());
            client.newAsyncCall(iq, stanza -> onAddParticipantsResponse(callback, stanza) , new RequestCallback() {});
        }
    }

    /**
     * Same as createBroadcast with broadcastName added to the IQ. The reply handler decides by
     * getError.
     */
    public void createNamedBroadcast(String broadcastId, String broadcastName, List<String> participants, final CompletionCallback callback) {
        XMPPClient client = XMPPClient.INSTANCE;
        if(!client.isXMPPConnected()){
            if(callback!=null){
                callback.onError(13);
            }
            return;
        }

        BroadcastUsersIQ broadcastUsersIQ = new BroadcastUsersIQ(broadcastId, "create_broadcast", participants, broadcastName);
        client.newAsyncCall(broadcastUsersIQ, stanza -> onCreateNamedBroadcastResponse(callback, stanza), new RequestCallback() {});

    }

    public void createGroup(String name, final CompletionCallback callback){
        XMPPClient client = XMPPClient.INSTANCE;
        // Requires both an XMPP connection and network availability; if either is missing, reports
        // 13.
        if(client.isXMPPConnected() && Core.INSTANCE.isNetworkAvailable()){
            MixJoinIQ iq = new MixJoinIQ(name);
            Logger.debug(GroupManager.TAG, "createGroup-->"+iq.toXML(null).toString());
            client.newAsyncCall(iq, stanza -> onCreateGroupResponse(callback, stanza), new RequestCallback() {});
        }else{
            Logger.debug(GroupManager.TAG, "createGroup-->xmpp not connected!!");
            if(callback!=null){
                callback.onError(13);
            }
        }
    }


    /**
     * Converts the group id with MessageHelper.withDomain before it addresses the IQ. No
     * connection check is made.
     */
    public void deleteAllChatMessages(String fromId, String groupId, CompletionCallback callback) {
        String muc = MessageHelper.withDomain(groupId);
        RemoveUserActivityIQ iq = new RemoveUserActivityIQ(muc,fromId);
        Logger.debug(GroupManager.TAG, "deleteAllChatMessage-->query\n" + iq.toXML(null).toString());
        XMPPClient.INSTANCE.newAsyncCall(iq, stanza -> onDeleteAllMessagesResponse(callback, stanza), new RequestCallback() {});
    }


    public void addBroadcastUsers(String broadcastId, List<String> userIds, final CompletionCallback completionCallback) {
        String broadcastJid = broadcastId;
        // Joins the user ids with commas, so [u1, u2] becomes u1,u2, and sends them with the
        // broadcast id in a DeleteMessageIQ.
        XMPPClient.INSTANCE.newAsyncCall(new DeleteMessageIQ(TextUtils.join(",", userIds), broadcastJid), stanza -> onAddBroadcastUsersResponse(completionCallback, stanza), new RequestCallback() {});
    }

    public void getParticipants(String groupId, final CompletionCallback callback) {
        // Passes null as the request callback. The reply is stored through
        // onGetParticipantsResponse.
        XMPPClient.INSTANCE.newAsyncCall(new GetParticipantsIQ(groupId), stanza -> onGetParticipantsResponse(callback, groupId, stanza), null);
    }

    /**
     * Sends a one-to-one chat state: composing when isComposing is true, gone otherwise. A
     * malformed JID is only logged.
     */
    public void sendChatState(String fullJid, boolean isComposing, final CompletionCallback callback) {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        try {
            message.setTo(JidCreate.entityBareFrom(fullJid));
        } catch (Exception err) {
            DebugLog.logError(err);
        }
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);

        ChatStateExtension state = new ChatStateExtension(
            isComposing?ChatState.composing:ChatState.gone);

        message.addExtension(state);
        XMPPClient.INSTANCE.newAsyncCall(message, new RequestCallback() {});
    }

    public void sendGroupChatState(String groupId, boolean isComposing, final CompletionCallback callback) {
        // The group variant sends the state as an IQ string, composing or gone, and hands the
        // reply to onChatStateResponse.
        XMPPClient.INSTANCE.newAsyncCall(new MixStatusIQ(groupId, isComposing ? "composing" : "gone"), stanza -> onChatStateResponse(callback, stanza), new RequestCallback() {});
    }

    /**
     * Cancels any earlier fetchGroup request before posting the group JID, as form field group, to
     * user/group.
     */
    public void fetchGroup(String groupJid, final CompletionCallback callback) {
        if (groupFetchCall != null) {
            groupFetchCall.cancel();
            groupFetchCall = null;
        }

        String url = ApiUrls.getServerApiUrl();
        url = url.concat("user/group");

        if (!MessageFactory.isHttpOrHttpsUrl(url)) {
            if (callback!=null) {
                callback.onError(ResultCodes.negOne);
            }
            return;
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("group", groupJid);
        FormBody formBody = builder.build();

        ClientOkhttp client = ClientOkhttp.INSTANCE;
        okhttp3.Request.Builder reqBuilder = client.getRequestBuilder();
        reqBuilder.url(url);
        reqBuilder.post(formBody);

        if (groupFetchCall!=null) {
            return;
        }

        groupFetchCall = client.getClient().newCall(reqBuilder.build());
        groupFetchCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                groupFetchCall =null;
                // Network or unknown error:
                MainThread.INSTANCE.run(()->notifyAfterFailure(callback));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                groupFetchCall =null;
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    String responseBody = body == null? "" : body.string();
                    try {
                        // The body is parsed only so a malformed reply is logged; nothing from it
                        // is stored.
                        new JSONObject(responseBody);
                    } catch (Exception err) {
                        DebugLog.logError(err);
                    }
                }
                MainThread.INSTANCE.run(()->notifyAfterResponse(callback));
            }

            private static void notifyAfterFailure(CompletionCallback callback) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
            private static void notifyAfterResponse(CompletionCallback callback) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });

    }

    /**
     * A null groupId, or one that MessageHelper.toChatJid cannot convert, returns without sending
     * and without calling back.
     */
    public void sendMessageExtension(String groupId, String messageId, String extensionName, CompletionCallback completionCallback) {
        if (groupId==null) {
            return;
        }

        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        String groupIdJid = MessageHelper.toChatJid(groupId);
        if(groupIdJid==null){
            return;
        }

        try {
            message.setTo(JidCreate.entityBareFrom(groupIdJid));
        } catch (XmppStringprepException e) {
            DebugLog.logError(e);
        }
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        // messageId serves both as the stanza id and as the id inside the ReceiptElement named
        // extensionName.
        message.setStanzaId(messageId);
        message.addExtension(new ReceiptElement(extensionName, messageId));

        XMPPClient.INSTANCE.newAsyncCall(message, new RequestCallback() {});
    }
}
