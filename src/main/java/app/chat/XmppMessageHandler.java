/*
 * Receives XMPP stanzas from Smack or as raw XML and routes each one by its type and extensions.
 * Plain and carbon-copied chat messages, delivery, seen and acknowledge receipts, typing states,
 * deletions and group (MIX) membership or profile changes are all handled here. Each is stored in
 * the DatabaseHub repositories, answered with receipts through XMPPClient, and published as
 * ServiceEnvelope events that sendResponse posts on the main thread. Incoming chat messages may
 * first wait on an asynchronous vCard or participants IQ, so that the group or contact row exists
 * before the message is stored. The static receiptListener and pendingGroupJid, and the
 * delayedRunner used to debounce group profile updates, are shared across calls. The synchronized
 * processStanza and processStanzaNow methods let only one stanza per instance be handled at a
 * time.
 */
package app.chat;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.CancelledEventModel;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMeetMessage;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.ChatMessage;
import com.ixnenex.library.models.Participant;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Event;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.model.MsgStatus;
import com.ixnenex.model.OfflineReceipt;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.model.Vcard;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import app.account.ChatLoader;
import app.account.ParticipantHelper;
import app.account.UserFacade;
import app.account2.AccountManager;
import app.call2.GroupManager;
import app.callback.CompletionCallback;
import app.callback.ProfileCallback;
import app.callback.RequestCallback;
import app.chat.send.ChatController;
import app.concurrent.DelayedRunner;
import app.contacts3.DatabaseHub;
import app.contacts3.GroupUserManager;
import app.contacts3.MessageRepository;
import app.contacts3.MessageStatusManager;
import app.contacts3.RecentChatManager;
import app.contacts3.RosterManager;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.extensions.ChatContentElement;
import app.extensions.ReceiptElement;
import app.json.JsonUtils;
import com.ixnenex.utils.GsonProvider;
import app.service.message.ChatEvents;
import app.service.message.ResultCodes;
import app.service.message.ServiceEnvelope;
import app.stanza.GetParticipantsIQ;
import app.stanza.VCardGetIQ;
import app.xmpp.stanzas.AcknowledgeReceiptExtension;
import app.xmpp.stanzas.ChatStateExtension2;
import app.xmpp.stanzas.ClearMessageExtension;
import app.xmpp.stanzas.MixGroupChatIq;
import app.xmpp.stanzas.ParticipantsExtension;
import app.xmpp.stanzas.ReceivedCarbon;
import app.xmpp.stanzas.SentCarbon;
import app.xmpp.stanzas.TimestampExtension;
import app.xmpp.stanzas.VCardIq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Acts as a Smack StanzaListener. The same instance is also fed stanzas parsed from strings, and
 * it exposes public hooks that other components call directly for delivery receipts, group events
 * and group details.
 */
public class XmppMessageHandler implements StanzaListener {
    private static final String TAG = "l6.m";
    /**
     * Set from outside this class; it is called for "userblocked" receipts in both direct and
     * carbon-copied messages, and those receipts are dropped while it is null.
     */
    public static ReceiptListener receiptListener;
    /**
     * When a group event arrives for a group that already has a roster and its JID matches this
     * value (ignoring case), the per-participant addGroupUser calls are skipped. The value is
     * reset to null after every such event, whether or not it matched.
     */
    public static String pendingGroupJid = null;

    private ArrayList<Stanza> backlogStanzas = new ArrayList<>();
    /**
     * Created lazily by postGroupProfileUpdate and reused there, so that a newer group profile
     * update can cancel the one still waiting.
     */
    private DelayedRunner delayedRunner;

    /**
     * Runs for a "delete_chat" receipt sent from another resource of the same account. It removes
     * the local chat for the JID built from the username, then tells listeners through a
     * deleteChat event.
     */
    private void deleteChat(String chatUser) {
        Logger.debug(TAG, "deleteChat " + chatUser);
        MessageHelper.deleteChat(MessageFactory.buildJidFromUsername(chatUser));
        sendDeleteChat(chatUser);
    }

    /**
     * messageIds is a comma-separated list whose entries may be wrapped in single quotes. For
     * example, "'m1','m2'" splits into "'m1'" and "'m2'", and each is used as m1 and m2 once the
     * quotes are removed. An empty string does nothing at all.
     */
    private void deleteMessages(String messageIds) {
        Logger.debug(TAG, "deleteMessages " + messageIds);
        if (messageIds.length() > 0) {
            String[] arrMessageIds = TextUtils.split(messageIds, ",");
            // The chat owning the whole batch is looked up from the first id alone, so every id is
            // expected to belong to that same chat.
            String chatUser = DatabaseHub.messageRepository.getChatUserOfMessage(arrMessageIds[0].replace("'", ""));
            for (String messageId : arrMessageIds) {
                DatabaseHub.messageRepository.hideMessage(messageId.replace("'", ""));
            }
            RecentChatManager dataRepository = DatabaseHub.recentChatManager;
            Recent recent = dataRepository.findRecentByJid(chatUser);
            // After hiding, the recent-chat entry is pointed at the last element of the list of
            // remaining recent messages. When the chat has no recent row or no messages left, the
            // entry is left unchanged.
            List<Message> messages = DatabaseHub.messageRepository.getRecentMessages(chatUser);

            if (recent != null && messages != null && !messages.isEmpty()) {
                Message message = messages.get(messages.size() - 1);
                recent.setMid(message.getMid());
                recent.setLastMessage(message.getAllMessageInfo());
                dataRepository.saveRecent(recent);
            }

            List<String> lstDeletedMessageIds = new ArrayList<>();

            // A second pass collects the non-empty ids for the event, so a stray empty entry is
            // never reported as deleted. When nothing remains, no event is sent.
            for (int iType = 0; iType < arrMessageIds.length; iType++) {
                if ((arrMessageIds[iType] != null) && (!"".equals(arrMessageIds[iType]))) {
                    lstDeletedMessageIds.add(arrMessageIds[iType].replace("'", ""));
                }
            }
            if (lstDeletedMessageIds.size() > 0) {
                sendMessageDeleted(chatUser, lstDeletedMessageIds);
            }
        }
    }

    /**
     * Builds a reply message stanza whose stanza id repeats the original message id and whose
     * ReceiptElement carries receiptType, for example "received". It is sent asynchronously with
     * no result callback. A failure, such as a JID that cannot be parsed, is only logged.
     */
    private void sendReceipt(String messageId, String sendTo, String receiptType, org.jivesoftware.smack.packet.Message.Type messageType) {
        try {
            org.jivesoftware.smack.packet.Message reply = new org.jivesoftware.smack.packet.Message();
            reply.setTo(org.jxmpp.jid.impl.JidCreate.from(sendTo));
            reply.setType(messageType);
            reply.setStanzaId(messageId);
            ReceiptElement receipt = new ReceiptElement(receiptType, messageId);
            reply.addExtension(receipt);
            XMPPClient.INSTANCE.newAsyncCall(reply, null);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Copies the from, stamp and reason fields of a delay element into JSON. A null delay gives
     * null, and org.json drops any key whose value is null, so a missing reason simply leaves that
     * key out.
     */
    private JSONObject delayToJson(DelayInformation delay) {
        if (delay == null)
            return null;
        try {
            JSONObject delayJson = new JSONObject();
            delayJson.put("from", delay.getFrom());
            delayJson.put("stamp", delay.getStamp());
            delayJson.put("reason", delay.getReason());
            return delayJson;
        } catch (Exception e) {
            DebugLog.logError(e);
            return null;
        }
    }

    /**
     * Returns "" instead of null when the packet or its sender is missing, so callers can call
     * string methods on the result without checking it.
     */
    final String getFromJid(Stanza packet) {
        if (packet != null && packet.getFrom() != null) {
            return packet.getFrom().toString();
        }
        return "";
    }

    /**
     * Logs the raw value, then lets DateHelper normalize it. Every timestamp stored or reported by
     * this class goes through here.
     */
    private String parseTimestamp(String timestamp) {
        Logger.logError(TAG, "-->receivedTimeStamp=" + timestamp);
        return DateHelper.normalizeTimestamp(timestamp);
    }

    /**
     * Works like getFromJid but for the recipient, and returns "" when either the packet or its
     * recipient is missing.
     */
    private String getToJid(org.jivesoftware.smack.packet.Message packet) {
        if (packet != null && packet.getTo() != null) {
            return packet.getTo().toString();
        }
        return "";
    }

    /**
     * Normalizes affiliations first, then follows one of two paths. If the group has no roster, it
     * creates the group chat and, once participants arrive, fills in the admin and member lists,
     * publishes the creation events and adds only the local user. If the group already exists, it
     * adds each participant and then refreshes the participant list and the group profile.
     */
    private void handleGroupEvent(String groupName, List<Participant> participants, String from, String timeStamp) {
        // check if group does not exist
        Logger.debug(TAG, "-->handle group event now= " + groupName);
        Logger.debug(TAG, "-->handle group event now participants list= " + participants);

        // A null or empty participant list makes the whole event a no-op.
        if (participants != null && participants.size() > 0) {
            int departicipatsize = participants.size();

            for (int j = 0; j < departicipatsize; j++) {
                Participant part = participants.get(j);
                String participantAffiliation = part.getAffiliation();
                String participentJid = MessageHelper.stripDomain(part.getJid());
                String strFromNoDomain = MessageHelper.stripDomain(from);

                // "n" marks a plain member. The participant callbacks below count any other
                // non-null affiliation as an administrator.
                if (participantAffiliation == null || participantAffiliation.isEmpty()) {
                    part.setAffiliation("n");
                }

                // The participant who sent the event is marked "o" even if the server gave it a
                // different affiliation. Both sides are compared with their domains stripped.
                if (participentJid.equals(strFromNoDomain)) {
                    part.setAffiliation("o");
                }
            }

            // Checked once, before any roster is created. The same value is passed to addGroupUser
            // as its add flag, so on the new-group path it is true and forces the vCard-fetch
            // branch there.
            boolean isRosterMissing = ParticipantHelper.getRosterByJid(groupName) == null;

            if (isRosterMissing) {
                Logger.debug(TAG, "Group JBO GROUPROSTER==NULL");
                Logger.debug(TAG, "Group handleGroupEvent create roster & vcard");

                // Both completion callbacks are empty. The real work is done in the participants
                // callback, which runs only once the participants IQ has succeeded.
                createGroupChat(groupName, from, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int error) {
                    }
                }, new ParticipantsCallback() {
                    @Override
                    public void onParticipants(List<Participant> participants) {
                        Logger.debug(TAG, "Group handleGroupEvent onNewGroupChat onSuccess");
                        // Nothing further happens unless ChatController resolves the JID to a
                        // GroupChat.
                        AChat chat = ChatController.getInstance().getChat(groupName);
                        if (chat instanceof GroupChat) {
                            List<Contact> members = new ArrayList<>();
                            List<Contact> admins = new ArrayList<>();
                            Participant participant = null;
                            if (participants != null && participants.size() > 0) {
                                int participantsize = participants.size();

                                for (int j = 0; j < participantsize; j++) {
                                    Participant Userparticipant = participants.get(j);
                                    String JID = Userparticipant.getJid();
                                    if (JID != null) {
                                        String strUser = MessageHelper.stripDomain(JID);
                                        // Keeps the participant whose stripped JID equals the
                                        // logged-in username. The literal text "null" is never
                                        // taken as a match, and if several entries match, the last
                                        // one wins.
                                        if (strUser != null && (!strUser.equalsIgnoreCase("null"))
                                                && strUser.equals(Core.INSTANCE.getUsername())) {
                                            participant = Userparticipant;
                                        }
                                    }


                                    String participantAffiliation = Userparticipant.getAffiliation();
                                    Contact user = ContactManager.INSTANCE.getContactFromUsername(MessageHelper.stripDomain(JID));
                                    // A null affiliation counts as a member. For example,
                                    // affiliations "o", "n" and null give one admin and two
                                    // members.
                                    if (participantAffiliation != null && !participantAffiliation.equals("n")) {
                                        admins.add(user);
                                    } else {
                                        members.add(user);
                                    }

                                }
                                GroupChat groupChat = (GroupChat) chat;
                                groupChat.setParticipants(members);
                                groupChat.setAdministrators(admins);
                            }
                            // send is true here, so the stored group_creation message also becomes
                            // the chat's recent entry.
                            sendGroupCreatedEvents((GroupChat) chat, true);

                            // Only the local user is added on this path. Other members are stored
                            // by handleGroupDetails when the participants IQ succeeds.
                            if (participant != null) {
                                addGroupUser(groupName, participant, from, isRosterMissing, timeStamp);
                            }
                        }
                    }
                });
            } else {
                Logger.debug(TAG, "Group handleGroupEvent group exist, addUser");
                Core.INSTANCE.getUsername();
                MessageHelper.stripDomain(from);

                // Skips adding users when the group is the one marked in pendingGroupJid. A null
                // groupName also skips them.
                if (groupName != null && !groupName.equalsIgnoreCase(pendingGroupJid)) {
                    for (Participant userParticipant : participants) {
                        addGroupUser(groupName, userParticipant, from, isRosterMissing, timeStamp);
                    }
                }

                pendingGroupJid = null;
                Logger.debug(TAG, "Group event: its me! I have been added");
                // Refreshes the participants with no completion callback. Only the profile
                // callback does any work: it publishes the group's nickname, image and status.
                fetchGroupParticipants(groupName, null, new ProfileCallback() {
                    @Override
                    public void onProfileLoaded(Profile profile) {
                        sendGroupInformationChanged(groupName, profile.getNickName(), profile.getImage(), profile.getStatus());
                    }

                    @Override
                    public void onError(int error) {
                    }
                }, new ParticipantsCallback() {
                    @Override
                    public void onParticipants(List<Participant> participants) {

                    }
                });
            }
        }
    }

    /**
     * Handles only messages that carry a MIX "participants" extension. The node name and channel
     * id of that extension decide whether the message is a group chat post, a profile update, a
     * removal, a new admin or a membership change.
     */
    private void handleHeadlineMessage(org.jivesoftware.smack.packet.Message message, boolean isCarbon) {
        DebugLog.verbose(TAG, "handleHeadLineMessage " + message);

        ParticipantsExtension participantsExtension = (ParticipantsExtension)
                message.getExtension("participants", "urn:xmpp:mix:0");
        TimestampExtension timeStamp = (TimestampExtension) message.getExtension("timestamp", "urn:xmpp:messagetime");
        // The timestamp becomes null when the messagetime extension is missing. Handlers further
        // down receive that null unchanged.
        String receivedTimeStamp = timeStamp != null ? parseTimestamp(timeStamp.getTimestamp()) : null;
        String from = getFromJid(message);

        if (participantsExtension == null) {
            return;
        }
        // Makes sure the vCard of the sender, which is the group's JID, is fetched. The callback
        // is empty, so processing does not wait for it.
        ContactManager.INSTANCE.checkIfNeedToFetchVcard(from, new ContactManager.VCardCallback() {
            @Override
            public void onVCardResult(Vcard vCard) {
            }
        });


        // Group chat posts carry their body, message id and sending member (threadId) inside the
        // extension rather than on the stanza.
        if ("urn:xmpp:mix:nodes:messages".equals(participantsExtension.getNodeName())) {
            if (!SecurityUtils.beforeSlash(Core.INSTANCE.getUsername()).equals(SecurityUtils.beforeSlash(participantsExtension.getThreadId()))) {
                sendGroupMessageToSender(message, participantsExtension.getBody(), participantsExtension.getMessageId(), receivedTimeStamp, participantsExtension.getThreadId());
            } else {
                sendGroupMessageToSender(message, participantsExtension.getBody(), participantsExtension.getMessageId(), receivedTimeStamp, participantsExtension.getThreadId());
            }
        } else {
            // channelId names the administrative action. Any value other than the three tested
            // here is treated as a membership change.
            if ("group_profile_updated".equals(participantsExtension.getChannelId())) {
                Logger.debug(TAG, "ts=" + participantsExtension.toString());
                com.ixnenex.library.models.Contact group_contact = participantsExtension.getContact();
                // The contact's JID is set to the group JID before the update is debounced, so the
                // delayed task works on the right group.
                group_contact.setJid(getFromJid(message));
                // The debounce is started on the main thread. That keeps every access to
                // delayedRunner on one thread.
                MainThread.INSTANCE.run(() -> postGroupProfileUpdate(message, participantsExtension, receivedTimeStamp, group_contact));
            } else {
                if ("remove_participant".equals(participantsExtension.getChannelId())) {
                    // The bare threadId is passed as the acting user, which becomes the author of
                    // the "user removed" system message.
                    removeGroupParticipant(getFromJid(message), participantsExtension.getParticipants(),
                            SecurityUtils.beforeSlash(participantsExtension.getThreadId()));
                } else if ("new_admin_added".equals(participantsExtension.getChannelId())) {
                    // The group JID goes in as from and the raw threadId as adminTo. Both are
                    // handed on to groupAdminPrivilegeMessage.
                    handleNewAdmin(getFromJid(message), participantsExtension.getThreadId(),
                            participantsExtension.getParticipants(), receivedTimeStamp);
                } else {
                    com.ixnenex.library.models.Contact contact = participantsExtension.getContact();
                    String group_mob_number = contact.getMobileNumber();
                    List<Participant> participantList = participantsExtension.getParticipants();
                    // For a single-participant event that carries a mobile number, a mismatch
                    // between that number and the participant's JID, as judged by ContactManager,
                    // updates the stored number-to-username mapping through Core.
                    if (group_mob_number != null && !group_mob_number.isEmpty()
                            && participantList != null && participantList.size() == 1) {
                        String jid = participantList.get(0).getJid();
                        if (jid != null && !jid.isEmpty() &&
                                !ContactManager.INSTANCE.isNumberAndJIDIdentical(jid, group_mob_number)) {
                            String mob_username = MessageHelper.stripDomain(jid);
                            Core.INSTANCE.updateMSIDN(group_mob_number, mob_username);
                        }
                    }
                    Logger.debug(TAG, "Group old inserRoster " + getFromJid(message) + "-"
                            + contact.getNickName() + "-"
                            + contact.getServerUserName() + "-"
                            + contact.getName()

                    );


                    // The group JID becomes groupName, and the bare threadId becomes the acting
                    // user that handleGroupEvent marks as "o".
                    onGroupEvent(getFromJid(message), participantsExtension.getParticipants(),
                            SecurityUtils.beforeSlash(participantsExtension.getThreadId()), receivedTimeStamp);

                }
            }
        }
    }

    /**
     * Stores a carbon copy, either of a message this account sent from another device or of one it
     * received there. The ChatMessage is copied into a Message through a Gson round trip, which
     * copies fields with matching names. The body is then decoded and parsed, the message is
     * stored once per mid (with an extra copy for broadcasts), and it is announced. A "received"
     * receipt is also sent when the message came from someone else.
     */
    private void handleCarbonMessage(ChatMessage chatMessage, boolean isSelf, boolean stat, String broadcast_msgID, String receiving_user, String from) {
        Logger.debug(TAG, "handleReceivedCarbonMessage " + from);

        Gson gson = MessageFactory.createGson();
        // Serializing and then parsing copies every shared field in one step. The setters that
        // follow set the fields that need explicit values.
        Message message = gson.fromJson(gson.toJson(chatMessage), Message.class);

        message.setIsSender(isSelf);
        message.setChatUser(chatMessage.getChatUser());
        message.setMsgTime(chatMessage.getMsgTime());
        message.setIsCarbon(true);
        message.setIsDeleted(false);
        message.setMsgDelay(chatMessage.getDelay());
        //create a new group if the chat does not exist

        if (TextUtils.isEmpty(receiving_user)) {
            // An empty or null receiving_user, which is what every non-broadcast carbon has,
            // triggers a check that the chat's group or contact data exists. That work is started
            // but not awaited.
            String jid = Core.INSTANCE.getJID();
            if (message.getChatType().equals("groupchat")
                    && (!DatabaseHub.contactRepository.hasRoster(message.getChatUser()) ||
                    !DatabaseHub.vcardRepository.hasNickName(message.getChatUser()))) {
                // The group is created with an empty from and empty callbacks, so the carbon is
                // stored at once, without waiting for the participants.
                createGroupChat(message.getChatUser(), "", new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int error) {

                    }
                }, new ParticipantsCallback() {
                    @Override
                    public void onParticipants(List<Participant> participants) {

                    }
                });
            } else if (jid != null && !jid.equals(message.getChatUser())
                    && (!DatabaseHub.contactRepository.hasRoster(message.getChatUser()) ||
                    !DatabaseHub.vcardRepository.hasNickName(message.getChatUser()))) {
                // One-to-one chats other than the account's own JID get their profile fetched in
                // the background when the roster or nickname is missing.
                fetchProfile(message.getChatUser(), new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int error) {

                    }
                });
            }
        }
        // The body arrives URL-encoded JSON. It is decoded before Gson parses it into a
        // MessageDetail.
        String mes_body = MediaBitmapUtils.urlDecode(message.getMsgBody());
        Logger.verbose(TAG, "decodedMessageBodyCarbon::" + mes_body);
        MessageDetail messageDetail = MessageFactory.createGson().fromJson(mes_body, MessageDetail.class);
        if (null != messageDetail) {
            message.setMsgType(messageDetail.getMessageType());
        }
        // Media messages copy their media fields onto the row, each trimmed to "" when absent. The
        // transfer-state values set here match the ones processIncomingMessage sets for incoming
        // media.
        if (null != messageDetail && (MediaFileUtils.isMediaType(StringHelper.trimOrEmpty(messageDetail.getMessageType())))) {
            MediaDetail media = messageDetail.getMedia();
            message.setMsgType(StringHelper.trimOrEmpty(messageDetail.getMessageType()));
            message.setDuration(StringHelper.trimOrEmpty(media.getDuration()));
            message.setCaption(StringHelper.trimOrEmpty(media.getCaption()));
            message.setFileName(StringHelper.trimOrEmpty(media.getFileName()));
            message.setFileSize(StringHelper.trimOrEmpty(media.getFileSize()));
            message.setFileType(StringHelper.trimOrEmpty(media.getFileType()));
            message.setFileUrl(StringHelper.trimOrEmpty(media.getFileUrl()));
            message.setThumbImage(StringHelper.trimOrEmpty(media.getThumbImage()));
            message.setIsDownloaded(5);
            message.setIsUploading(0);
            message.setDataTransferred("0");
            message.setProgressStatus("0");
        }
        // The stored body is re-serialized from the parsed MessageDetail, so it holds Gson's form
        // of the object rather than the raw decoded text.
        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
        // "A" is the same status code that onAcknowledgement writes for an "acknowledge" receipt.
        message.setStatus("A");
        MessageRepository messageRepository = DatabaseHub.messageRepository;
        MessageStatusManager messageStatusRepository = DatabaseHub.messageStatusManager;
        RecentChatManager dataRepository = DatabaseHub.recentChatManager;

        // save in local database
        if (!messageRepository.isMessageActive(chatMessage.getMid())) {
            // A message id that is already active is skipped entirely: nothing is stored, no
            // receipt is sent and no event is raised.
            messageRepository.insertMessage(message);
            // For a plain carbon, a status row is created and the recent-chat entry is updated.
            // For a broadcast, the status row links the per-recipient message to broadcast_msgID,
            // and one copy is stored under the broadcast id the first time that id is seen.
            if (broadcast_msgID == null) {
                messageStatusRepository.ensureStatus(chatMessage.getMid(), chatMessage.getChatUser(), chatMessage.getChatType());
                dataRepository.addRecent(message.getMid(), message.getChatUser(), chatMessage.getChatType(), 0, message.getAllMessageInfo());
            } else {
                messageStatusRepository.insertStatus(message.getMid(), message.getChatUser(), "broadcast", broadcast_msgID);
                if (!messageRepository.isMessageActive(broadcast_msgID)) {
                    // The same Message object is reused for the broadcast copy. From here on its
                    // chat user, mid and chat type are the broadcast values, and the group-status
                    // and sendIncomingMessage steps below use them.
                    message.setChatUser(receiving_user);
                    message.setMid(broadcast_msgID);
                    message.setChatType("broadcast");
                    messageRepository.insertMessage(message);
                    dataRepository.addRecent(message.getMid(), receiving_user, "broadcast", 0, message.getAllMessageInfo());
                    messageStatusRepository.setAckTimeForMessage(broadcast_msgID, "A", "0");
                }
            }

            //group chat message

            if (isSelf && "groupchat".equals(chatMessage.getChatType())) {
                // INSERT MESSAGE status
                GroupUserManager groupUserDataRepository = DatabaseHub.groupUserManager;

                // For a group message this account sent, one status row is added for each other
                // member. The message's own id is used as the broadcast id, and its acknowledge
                // time is then set to "0" for every row with status "A".
                List<GroupUser> profiles = groupUserDataRepository.listGroupMembersExcludingSelf(message.getChatUser());
                String messageId = message.getMid();
                for (int i = 0, size = profiles.size(); i < size; i++) {
                    GroupUser profile = profiles.get(i);
                    DatabaseHub.messageStatusManager.insertStatus(messageId,
                            profile.getUserJid(), chatMessage.getChatType(), messageId);
                }
                DatabaseHub.messageStatusManager.setAckTimeForMessage(message.getMid(), "A", "0");
            }

            // A copy received from someone else gets a "received" receipt sent to the chat user
            // and is announced. This account's own copies are announced only when stat is true,
            // which only handleOwnCarbonMessage passes.
            if (!isSelf) {
                sendReceipt(chatMessage.getMid(), from, "received", org.jivesoftware.smack.packet.Message.Type.chat);
                sendIncomingMessage(message);
            } else if (stat) {
                sendIncomingMessage(message);
            }
        }
    }

    /**
     * Detects a message this account sent to itself, for example from another device. Both JIDs
     * are stripped of their domain, and the sender also loses any "/resource" part. If that leaves
     * "alice/phone" and "alice", the first becomes "alice" and the check returns true.
     */
    private boolean isOwnMessage(org.jivesoftware.smack.packet.Message packet) {
        if (packet == null) {
            return false;
        }
        String from = getFromJid(packet);
        String to = getToJid(packet);

        if (from == null || to == null) {
            return false;
        }
        String fromNoDomain = MessageHelper.stripDomain(from);
        String toNoDomain = MessageHelper.stripDomain(to);
        String[] parts = fromNoDomain.split("/");
        if (parts.length > 0) {
            fromNoDomain = parts[0];
        }
        return fromNoDomain.equalsIgnoreCase(toNoDomain);
    }

    /**
     * Debounces group profile updates to one every 500 ms. Each call cancels the task still
     * waiting and schedules a new DeliveryTask with the latest arguments. For example, updates at
     * 0, 200 and 400 ms lead to only the last one running, at about 900 ms.
     */
    private void postGroupProfileUpdate(org.jivesoftware.smack.packet.Message packet, ParticipantsExtension participantsExtension, String receivedTimeStamp, com.ixnenex.library.models.Contact group_contact) {
        if (delayedRunner == null) {
            delayedRunner = new DelayedRunner();
        }
        // debounce: only the latest update within 500 ms is processed
        delayedRunner.cancelPending();
        delayedRunner.schedule(new DeliveryTask(XmppMessageHandler.this, packet, participantsExtension,
                receivedTimeStamp, group_contact), 500L);

    }

    /**
     * Records "D" against this recipient and time, then reports it both as a bus event and through
     * Core. Only postMessageDelivered calls this, on the main thread.
     */
    private void onMessageDelivered(String messageID, String receivedTimeStamp, String from) {
        DatabaseHub.messageStatusManager.changeStatus(messageID, "D",
                receivedTimeStamp, from);
        sendMessageStatus(from, messageID, "D");
        Core.INSTANCE.notifyMessageStatusChanged(from, messageID, receivedTimeStamp, "D");
    }

    /**
     * The seen status is always stored. It is reported to the bus and to Core only when read
     * receipts are enabled for the account.
     */
    private void onMessageSeen(String messageID, String receivedTimeStamp, String from) {
        DatabaseHub.messageStatusManager.changeStatus(messageID, "S",
                receivedTimeStamp, from);
        if (AccountManager.getInstance().isReadReceiptEnabled()) {
            sendMessageStatus(from, messageID, "S");
            Core.INSTANCE.notifyMessageStatusChanged(from, messageID, receivedTimeStamp, "S");
        }
    }

    /**
     * Every event goes to the bus first. Then the Core interception delegate, if one is set,
     * receives the same envelope.
     */
    private static void dispatchResponse(ServiceEnvelope envelope) {
        BusSingleton.INSTANCE.postResponse(envelope);
        Core.ResponseInterceptionDelegate delegate = Core.INSTANCE.mResponseInterceptionDelegate;
        if (delegate != null) {
            delegate.onResponseIntercepted(envelope);
        }
    }

    /**
     * Expects the participants IQ reply to be a MixGroupChatIq. An IQ of type error turns into the
     * groupResponse flag, which handleGroupDetails treats as a failure. A reply of another class
     * throws inside the try, and the completion and profile callbacks then get error 0. The
     * participants callback is never told of a failure.
     */
    private void handleIqResponse(CompletionCallback callback, ProfileCallback profileCallback,
                                  ParticipantsCallback participantsCallback, Stanza packet)
            throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            MixGroupChatIq iq = (MixGroupChatIq) packet;
            handleGroupDetails(IQ.Type.error.equals(iq.getType()),
                    getFromJid(packet),
                    iq.getParticipants(),
                    iq.getContact(),
                    callback,
                    profileCallback,
                    participantsCallback);
        } catch (Exception e) {
            DebugLog.logError(e);
            if (callback != null) callback.onError(0);
            if (profileCallback != null) profileCallback.onError(0);
        }
    }

    /**
     * The VCardIq's JSON is turned into a Profile and saved under the JID that was asked for. The
     * completion callback succeeds even when the reply was null or carried no profile, and only an
     * exception leads to onError(0).
     */
    private static void handleProfileResponse(String xmppID, CompletionCallback callback, Stanza packet)
            throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            Logger.debug(TAG, "xmppGetProfile resp");
            JSONObject data = packet != null ? ((VCardIq) packet).json : null;
            Logger.debug(TAG, "xmppGetProfile resp=" + data);
            Profile profile = data != null ? Profile.fromJSON(data) : null;
            if (profile != null) {
                profile.setJid(xmppID);
                UserFacade.updateProfile(profile);
            }
            callback.onSuccess();
        } catch (Exception e) {
            Logger.debug(TAG, "xmppGetProfile resp exception");
            DebugLog.logError(e);
            callback.onError(0);
        }
    }

    /**
     * Asynchronous vCard failures report ResultCodes.negOne, while synchronous failures in
     * fetchProfile report 0.
     */
    private static void handleProfileError(CompletionCallback callback, Exception e) {
        e.printStackTrace();
        if (callback != null) {
            callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * acknowledge is a receipt subtype. "acknowledge" stores status "A", by recipient for chat
     * messages and for every row otherwise, and removes the temporary copy of the message.
     * "received" and "seen" remove the matching pending offline receipt ("D" or "S"). Any other
     * subtype changes nothing. Switching on a null String throws NullPointerException, which the
     * caller's handler logs.
     */
    private void onAcknowledgement(String msgID, String acknowledge, String msgFrom, String type) {
        Logger.debug(TAG, "onMsgAcknowledgementReceived " + msgID + "-" + acknowledge + "-" + msgFrom + "-" + type);

        String mid = msgID;
        String status = "A";

        switch (acknowledge) {
            case "acknowledge":
                if ("chat".equals(type)) {
                    // A time of "0" is stored with the acknowledge status, in both this branch and
                    // the one below.
                    DatabaseHub.messageStatusManager.changeStatus(mid, status, "0", msgFrom);
                } else {
                    DatabaseHub.messageStatusManager.setAckTimeForMessage(mid, status, "0");
                }

                DatabaseHub.messageRepository.deleteTempMessage(mid);
                sendMessageStatus(msgFrom, mid, status);
                break;
            case "received":
                DatabaseHub.offlineReceiptManager.deleteReceipt(mid, "D");
                sendMessageStatus(msgFrom, mid, "D");
                break;
            case "seen":

                DatabaseHub.offlineReceiptManager.deleteReceipt(mid, "S");
                sendMessageStatus(msgFrom, mid, "S");
                break;
        }
    }

    /**
     * The seen update is moved onto the main thread, the same way deliveries are moved by
     * postMessageDelivered.
     */
    private void onSeenReceived(String chatJid, String messageId, String received) {

        Logger.debug(TAG, "onMsgSeenReceived " + chatJid + "-" + messageId + "-" + received);
        Logger.debug("vns_seen", "onMsgSeenReceived " + chatJid + "-" + messageId + "-" + received);
        Logger.debug("vns_seen", "messageSeenReceived:messageID" + messageId);
        MainThread.INSTANCE.run(() -> onMessageSeen(messageId, received, chatJid));
    }

    /**
     * Publishes the group-created event, then replays any stored system messages so the chat shows
     * its history. Only the first group_creation message is replayed, and every group_user_added
     * message is. The send flag decides whether that creation message also becomes the recent-chat
     * entry.
     */
    private void sendGroupCreatedEvents(GroupChat chat, boolean send) {
        Logger.debug(TAG, "onGroupCreatedSendEvent " + chat.getId());

        sendGroupCreated(chat);
        MessageRepository messageRepository = DatabaseHub.messageRepository;
        // send group creation message

        List<Message> messageList = messageRepository.getMessagesOfType(chat.getId(), "group_creation");
        if (messageList != null && messageList.size() > 0) {
            Logger.debug(TAG, "onGroupCreatedSendEvent send group creation message");
            Message message = messageList.get(0);
            if (send) {
                DatabaseHub.recentChatManager.addRecent(message.getMid(), chat.getId(), "groupchat", 0, message.getAllMessageInfo());
            }
            sendIncomingMessage(message);
        }

        // send incoming message for group user added
        messageList = messageRepository.getMessagesOfType(chat.getId(), "group_user_added");

        if (messageList != null && messageList.size() > 0) {
            for (Message message : messageList) {
                Logger.debug(TAG, "onGroupCreatedSendEvent send group user added message");
                sendIncomingMessage(message);
            }
        }
    }

    /**
     * For an unknown group, it inserts a roster row and a placeholder vCard named "new group",
     * adds an empty recent entry and asks GroupManager for the group details once. In every case
     * it then requests the participants and hands the caller's callbacks through, so the caller is
     * told about the participants request only.
     */
    private void createGroupChat(String strGroupName, String from, CompletionCallback callback, ParticipantsCallback participantsCallback) {

        Logger.debug(TAG, "Group onNewGroupChat");
        RosterManager contactDataRepository = DatabaseHub.contactRepository;
        if (!contactDataRepository.hasRoster(strGroupName)) {
            Logger.debug(TAG, "Group onNewGroupChat insert chat " + strGroupName);
            contactDataRepository.insertRoster(strGroupName, "groupchat", "");

            com.ixnenex.library.models.Contact newContact = new com.ixnenex.library.models.Contact();
            newContact.setJid(strGroupName);
            newContact.setName("new group");
            newContact.setNickName("new group");
            newContact.setMobileNumber("");
            newContact.setIsActiveType("unknown_contact");
            DatabaseHub.vcardRepository.createOrUpdateVcard(newContact, "groupchat");

            // The time is taken in milliseconds and multiplied by 1000, so 1,000 ms gives
            // "1000000". It is captured before the details request, which dates the creation
            // message to when the group was first seen.
            String timeStamp = String.valueOf(new Date().getTime() * 1000L);
            // A recent entry with no message id or text makes the new group appear in the chat
            // list before any message arrives.
            DatabaseHub.recentChatManager.addRecent(null, strGroupName, "groupchat", 0, null);
            GroupManager.getInstance().fetchGroupDetailsOnce(new JSONArray().put(strGroupName), new CompletionCallback() {
                @Override
                public void onSuccess() {
                    MessageRepository messageRepository = DatabaseHub.messageRepository;
                    RecentChatManager recentChatManager = DatabaseHub.recentChatManager;
                    Recent recentChat = recentChatManager.getChat(strGroupName);
                    if (recentChat != null && recentChat.getLastMessage() != null) {
                        String lastMessage = recentChat.getLastMessage();
                        String creator = recentChat.getCreator();
                        if (creator != null && !creator.isEmpty()) {
                            creator = MessageHelper.stripDomain(creator);
                            // The "Group Created" message is authored by the creator named in the
                            // recent entry, after that name has been stripped of its domain and
                            // turned back into a JID.
                            Message groupCreationMessage = MessageFactory.groupCreationMessage(strGroupName, Core.INSTANCE.usernameToJid(creator), "Group Created");
                            groupCreationMessage.setIsDeleted(false);
                            groupCreationMessage.setMsgTime(timeStamp);
                            messageRepository.insertMessage(groupCreationMessage);
                            JSONObject messageData = null;
                            if (lastMessage != null) {
                                if (!lastMessage.isEmpty()) {
                                    messageData = JsonUtils.parseJson(lastMessage);
                                }
                            }
                            // The creation message becomes the recent entry only when there is no
                            // parseable last message or when the last message is a
                            // chat_security_message, so that a real message already shown stays on
                            // top.
                            if (messageData == null || messageData.optString("msgType").equalsIgnoreCase("chat_security_message")) {
                                recentChatManager.addRecent(groupCreationMessage.getMid(), strGroupName, "groupchat", 0, groupCreationMessage.getAllMessageInfo());
                            }
                        }
                    }
                }

                @Override
                public void onError(int error) {
                }
            });
            Logger.debug(TAG, "Group onNewGroupChat xmppGetGroupParticipants " + strGroupName);
            fetchGroupParticipants(strGroupName, callback,
                    null, participantsCallback);


        } else {
            fetchGroupParticipants(strGroupName, callback,
                    null, participantsCallback);
        }
    }

    /**
     * Turns a decoded incoming ChatMessage into a stored Message, and returns the Message the
     * caller should announce, or null. New messages are inserted, acknowledged with a "received"
     * receipt and added to recents. Already stored ones go down an update path for deletions, poll
     * updates and event changes. Event messages also update the stored events, and reminders are
     * dropped.
     */
    private Message processIncomingMessage(ChatMessage chatMessage, Message message) {
        String decodedMessageBody = MediaBitmapUtils.urlDecode(message.getMsgBody());
        String messageTimeStamp = chatMessage.getMsgTime();
        Logger.verbose("decodedMessageBody::", "::" + decodedMessageBody);
        Logger.verbose("ChatService::", "onMessageReceived::" + messageTimeStamp);
        MessageDetail messageDetail = MessageFactory.createGson().fromJson(decodedMessageBody, MessageDetail.class);
        // A body that does not parse as a MessageDetail stops processing: nothing is stored and no
        // receipt is sent.
        if (messageDetail == null) {
            Logger.logError(TAG, "null message body received!!!");
            return null;
        }

        message.setMsgType(messageDetail.getMessageType());
        String mob = messageDetail.getMobileNumber();

        String username = MessageHelper.stripDomain(message.getChatUser());

        // If the sender's payload includes a mobile number that differs from the one stored for
        // the username, Core updates the mapping. Without a number, the profile is fetched in the
        // background, but only when no nickname is stored yet.
        if (username != null) {
            Core core = Core.INSTANCE;
            String f_uName = core.getPhoneNumberWithUsername(username);
            if (mob != null && !mob.isEmpty()) {
                if (f_uName == null || !f_uName.equalsIgnoreCase(mob)) {
                    core.updateMSIDN(mob, username);
                }
            } else {
                if (!DatabaseHub.vcardRepository.hasNickName(username))
                    fetchProfile(username, new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(int error) {

                        }
                    });
            }
        }

        // The raw JSON is parsed separately because thumb_image and Deleted_message are read from
        // it directly rather than from MessageDetail.
        JSONObject messageBodyJson = JsonUtils.parseJson(decodedMessageBody);
        if (MediaFileUtils.isMediaType(messageDetail.getMessageType())) {
            MediaDetail media = messageDetail.getMedia();
            message.setMsgType(StringHelper.trimOrEmpty(messageDetail.getMessageType()));
            message.setDuration(StringHelper.trimOrEmpty(media.getDuration()));
            message.setCaption(StringHelper.trimOrEmpty(media.getCaption()));
            message.setFileName(StringHelper.trimOrEmpty(media.getFileName()));
            Logger.debug(TAG, "parse=filename=" + message.getFileName());
            message.setFileSize(StringHelper.trimOrEmpty(media.getFileSize()));
            message.setFileType(StringHelper.trimOrEmpty(media.getFileType()));
            Logger.debug(TAG, "parse=filetype=" + message.getFileType());
            message.setFileUrl(StringHelper.trimOrEmpty(media.getFileUrl()));
            Logger.debug(TAG, "parse=fileurl=" + message.getFileUrl());

            // The thumbnail comes only from the raw JSON. When it is absent, the row gets "" even
            // if the parsed media object had a value.
            String strThumbImage = "";
            if (messageBodyJson != null) {
                JSONObject mediaJson = messageBodyJson.optJSONObject("media");
                if (mediaJson != null && !mediaJson.optString("thumb_image").isEmpty()) {
                    strThumbImage = mediaJson.optString("thumb_image");
                    media.setThumbImage(strThumbImage);
                }
            }

            message.setThumbImage(strThumbImage);
            message.setIsDownloaded(5);
            message.setIsUploading(0);
            message.setDataTransferred("0");
            message.setProgressStatus("0");
        }

        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
        message.setStatus("A");
        message.setReplyTo(StringHelper.trimOrEmpty(messageDetail.getReplyTo()));

        // A Deleted_message of 1 marks the message deleted and any other value clears the mark.
        // When the key is absent, the flag is left as it was.
        if (messageBodyJson != null && messageBodyJson.has("Deleted_message")) {
            int deletedMsg = messageBodyJson.optInt("Deleted_message");
            if (deletedMsg == 1) {
                message.setMarkDeleted(true);
            } else {
                message.setMarkDeleted(false);
            }
        }

        String strMsgType = message.getMsgType();
        // The poll's creation date is normalized to whole units. For example, "1700" stays "1700",
        // "12.9" becomes "12", and text that JsonUtils accepts as neither number, or a missing
        // value, falls back to the message time. The poll is saved even when the message already
        // exists.
        if (strMsgType != null && strMsgType.equalsIgnoreCase("poll_message")) {
            String creation_date = messageDetail.getPollCreationDate();
            if (creation_date != null && !creation_date.isEmpty()) {
                if (JsonUtils.isLongValue(creation_date)) {
                    creation_date = String.valueOf(Long.parseLong(creation_date));
                } else if (JsonUtils.isFloatValue(creation_date)) {
                    creation_date = String.valueOf(Double.valueOf(creation_date).longValue());
                } else {
                    creation_date = message.getMsgTime();
                }
            } else {
                creation_date = message.getMsgTime();
            }
            DatabaseHub.pollManager.savePollFromDetail(message.getChatUser(), message.getGroupChatSender(), message.getMid(), creation_date, messageDetail);
        }
        boolean isEvent = false;
        boolean isPlanUpdate = false;
        MessageRepository messageRepository = DatabaseHub.messageRepository;

        // save in local database
        boolean isExist = messageRepository.isMessageActive(message.getMid());

        // isExist was read before any event handling, and it decides below whether the message is
        // inserted or goes down the update path.
        String eventID = null;
        if (strMsgType != null && strMsgType.equalsIgnoreCase("event_message")) {

            // An event_message with no event model skips all event handling and is treated like
            // any other message.
            EventMessageModel eventMessage = messageDetail.getEventMessage();
            if (eventMessage != null) {
                message.setMsgText(eventMessage.getEventName());
                if (eventMessage.getEventType() != null &&
                        eventMessage.getEventType().equals("event_cancel"
                        )) {
                    // For a cancellation, the original event message named by replyTo has its
                    // event model updated in place. Then every other message linked to the event
                    // is rewritten the same way.
                    isEvent = true;

                    Event event = DatabaseHub.eventsDatabaseManager.findEventById(eventMessage.getEventID());
                    String replyToId = message.getReplyTo();

                    if (null != replyToId && !replyToId.isEmpty()) {
                        Message orignalMessage = messageRepository.getActiveMessageById(replyToId);
                        if (null != orignalMessage && null != orignalMessage.getMsgType()
                                && orignalMessage.getMsgType().equalsIgnoreCase("event_message")) {
                            String orginalMessageBody = orignalMessage.getMsgBody();
                            MessageDetail orginalMessageDetail = GsonProvider.getGson().fromJson(orginalMessageBody, MessageDetail.class);
                            if (orginalMessageDetail != null && orginalMessageDetail.getEventMessage() != null) {
                                EventMessageModel orignalEventModel = orginalMessageDetail.getEventMessage();
                                orignalEventModel.updateModel(eventMessage);
                                orignalMessage.setMsgBody(GsonProvider.getGson().toJson(orginalMessageDetail));
                                messageRepository.updateMessage(orignalMessage);
                            }
                        }
                    }

                    if (event != null) {

                        List<String> eventMesssageIds = event.getMessageIdsList();
                        if (eventMesssageIds != null && eventMesssageIds.size() > 0) {
                            for (String mId : eventMesssageIds) {
                                // The replyTo message was already rewritten above, so it is
                                // skipped here to avoid updating it twice.
                                if (mId != null && !mId.isEmpty() && mId.equalsIgnoreCase(replyToId)) {
                                    continue;
                                }
                                Message msg = DatabaseHub.messageRepository.getActiveMessageById(mId);
                                if (msg != null) {
                                    String orginalMessageBody = msg.getMsgBody();
                                    MessageDetail orginalMessageDetail = GsonProvider.getGson().fromJson(orginalMessageBody, MessageDetail.class);
                                    if (orginalMessageDetail != null && orginalMessageDetail.getEventMessage() != null) {
                                        EventMessageModel orignalEventModel = orginalMessageDetail.getEventMessage();
                                        orignalEventModel.updateModel(eventMessage);
                                        msg.setMsgBody(GsonProvider.getGson().toJson(orginalMessageDetail));
                                        DatabaseHub.messageRepository.updateMessage(msg);
                                    }
                                }
                            }

                            // The cancellation is stored on the event as JSON, for example
                            // {"deleted_event":true,"reason":"..."}. It is saved only when the
                            // event lists at least one message id, which is also the only case in
                            // which the event entity is updated.
                            CancelledEventModel cancelEventModel = eventMessage.getCancelledEvent();
                            if (cancelEventModel != null) {
                                JSONObject cancelObject = new JSONObject();
                                JsonUtils.putBoolean(cancelObject, "deleted_event", eventMessage.isEventCancelled());
                                JsonUtils.putString(cancelObject, "reason", cancelEventModel.getReason());
                                event.setEventCancellation(cancelObject.toString());
                            }
                            DatabaseHub.eventsDatabaseManager.updateEventEntity(event);
                        }
                    }

                } else if (eventMessage.getEventType() != null &&
                        eventMessage.getEventType().equals("event_update"
                        )) {
                    // Only the flag and the event id are recorded here. The update is reported
                    // after the message is inserted, or on the update path when it already exists.
                    isPlanUpdate = true;
                    eventID = eventMessage.getEventID();

                } else if (eventMessage.getEventType() != null &&
                        eventMessage.getEventType().equals("event_reminder"

                        )) {
                    // Reminders are dropped before the event or the message is stored, so they
                    // never reach the chat.
                    return null;
                }

                // The event row is inserted or refreshed from this message for every event type
                // except reminders, before the duplicate check below.
                EventMeetMessage model = new EventMeetMessage();
                model.setId(message.getMid());
                model.setGroupId(message.getChatUser());
                model.setEventModel(eventMessage);
                DatabaseHub.eventsDatabaseManager.insertEventFromMessage(model);

                // an already stored message is processed further only for attendance updates
                String eventType = eventMessage.getEventType();
                // An already stored event message stops here unless it is an attendance update. A
                // null event type is not stopped.
                if (eventType != null &&
                        !eventType.equalsIgnoreCase("event_attendance")
                ) {
                    if (isExist) return null;
                }
            }

        } else {
            // A message that is not an event but carries an event model, such as a reply to one,
            // stores that event under the id of the message it replies to.
            if (messageDetail.getEventMessage() != null) {
                EventMeetMessage model = new EventMeetMessage();
                model.setId(message.getReplyTo());
                model.setGroupId(message.getChatUser());
                model.setEventModel(messageDetail.getEventMessage());
                DatabaseHub.eventsDatabaseManager.insertEventFromMessage(model);
            }
        }


        // First arrival: the message is inserted, a pending "D" offline receipt is saved, a
        // "received" receipt goes to the sender, and the recent entry is updated with the same
        // value 1 that the update path uses for visible changes.
        if (!isExist) {
            String message_from = MessageHelper.getSender(message);
            Logger.debug(TAG, "message not in db");

            //insert message
            messageRepository.insertMessage(message);

            // insert message receipt
            OfflineReceipt receipt = MessageHelper.createReceipt(message.getMid(), "D", message.getChatUser());
            DatabaseHub.offlineReceiptManager.saveReceipt(receipt);

            Logger.debug(TAG, "send received " + chatMessage.getMid() + "-" + message_from);

            sendReceipt(chatMessage.getMid(), message_from, "received", org.jivesoftware.smack.packet.Message.Type.chat);
            try {
                DatabaseHub.recentChatManager.addRecent(message.getMid(), message.getChatUser(), message.getChatType(),
                        1,
                        message.getAllMessageInfo());
            } catch (Exception e) {
                DebugLog.logError(e);
            }
            // With the media auto-download preference set, incoming media is passed to
            // MediaFileUtils.markMessageFailed right after being stored.
            if (AppPreferences.instance.getJsonBoolean("media_auto_download")) {
                if (MediaFileUtils.isMediaType(StringHelper.trimOrEmpty(message.getMsgType()))) {
                    MediaFileUtils.markMessageFailed(message);
                }
            }
            if (isEvent) {
                Core.INSTANCE.notifyMessageUpdateReceived(message);
            }
            // A plan update is reported only when the event id is non-empty. Core records which
            // group member sent it, with the domain stripped.
            if (isPlanUpdate) {
                Core core = Core.INSTANCE;
                if (!StringUtils.isNullOrEmpty(eventID)) {
                    core.addEventUpdate(eventID, MessageHelper.stripDomain(message.getGroupChatSender()));
                    core.notifyMessageUpdateReceived(message);
                }
            }
            return message;
        }
        // handling deleted messages
        else {
            // Update path: if the active row can no longer be read, the method falls through to
            // return null.
            Message updateMessage = messageRepository.getActiveMessageById(message.getMid());
            if (updateMessage != null) {

                // The stored time is kept, so a re-sent copy does not move the message in the
                // timeline. Attendance updates below override this with the incoming time.
                String statusMsgTime = updateMessage.getMsgTime();
                if (statusMsgTime != null && !statusMsgTime.isEmpty()) {
                    message.setMsgTime(statusMsgTime);
                }

                if (messageBodyJson != null && messageBodyJson.has("Deleted_message")) {
                    int deletedMsg = messageBodyJson.optInt("Deleted_message");
                    // A deletion marks both the stored and the incoming copy, marks the id deleted
                    // in the repository, and also deletes its links and files. Local media is
                    // removed unless another message uses the same file as a forward.
                    if (deletedMsg == 1) {
                        String strFromJid = message.getChatUser();
                        JsonUtils.parseJson(updateMessage.getMsgBody());
                        updateMessage.setMarkDeleted(true);
                        message.setMarkDeleted(true);
                        JSONArray deletedMessageIds = new JSONArray();
                        deletedMessageIds.put(message.getMid());
                        messageRepository.markMessagesDeleted(deletedMessageIds);
                        notifyDeletedMessageIds(deletedMessageIds);

                        if (MediaFileUtils.isMediaType(message.getMsgType())) {
                            if (!messageRepository.isForwardedFile(updateMessage.getLocalPath())) {
                                MediaFileUtils.deleteLocalMedia(updateMessage);
                            }
                        }

                        Core core = Core.INSTANCE;
                        // When Core has message observers, they receive the deletion and null is
                        // returned, so the caller does not announce it again. Otherwise the
                        // message is returned to be announced.
                        if (core.hasMessagesObservers()) {
                            core.notifyDeletedMessages(strFromJid, deletedMessageIds);
                            core.notifyDeletedMessage(strFromJid, updateMessage);
                            return null;
                        }
                        return message;
                    }
                }

                // A poll_update for a stored poll is reported to Core as an update and returned
                // for announcing. Other poll messages that are already stored are not announced.
                if (strMsgType != null && strMsgType.equalsIgnoreCase("poll_message")) {
                    String messageType = messageDetail.getMessage();
                    if (messageType != null) {
                        if (messageType.equalsIgnoreCase("poll_update")) {
                            Core.INSTANCE.notifyMessageUpdateReceived(message);
                            return message;
                        }
                    }

                }
                if (strMsgType != null && strMsgType.equalsIgnoreCase("event_message")) {
                    EventMessageModel eventMessage = messageDetail.getEventMessage();
                    if (eventMessage != null) {
                        String eventType = eventMessage.getEventType();
                        // These three event types update the recent entry. "event_update" and
                        // "event_cancel" count as visible changes (1), while "event_attendance"
                        // does not (0) and keeps the incoming time.
                        List<String> eventTypes = Arrays.asList(
                                "event_update", "event_attendance", "event_cancel"
                        );
                        if (eventType != null) {
                            if (eventTypes.contains(eventType)) {
                                Core core = Core.INSTANCE;
                                core.notifyMessageUpdateReceived(message);
                                boolean isVisibleChange = true;
                                if (eventType.equalsIgnoreCase("event_update")) {
                                    core.addEventUpdate(eventMessage.getEventID(), MessageHelper.stripDomain(message.getGroupChatSender()));
                                    isVisibleChange = true;
                                } else if (eventType.equalsIgnoreCase("event_attendance")) {
                                    message.setMsgTime(messageTimeStamp);
                                    isVisibleChange = false;
                                } else if (eventType.equalsIgnoreCase("event_cancel")) {
                                    isVisibleChange = true;
                                }

                                try {
                                    DatabaseHub.recentChatManager.addRecent(message.getMid(), message.getChatUser(), message.getChatType(), isVisibleChange ? 1 : 0,
                                            message.getAllMessageInfo());
                                } catch (Exception e) {
                                    DebugLog.logError(e);
                                }
                            }
                            // Every stored event message with a non-null type is returned for
                            // announcing, even one whose type is not in the list above.
                            return message;
                        }
                    }

                }

            }
        }
        // Any other duplicate is neither stored nor announced.
        return null;
    }

    /**
     * The stanza must be a Message. Any other class throws, and the exception is logged by the
     * catch at the end. Non-carbon messages are sorted by type, then by body, then by the
     * receipts, chatstates and data extensions. Carbons are unwrapped and their inner message is
     * sorted the same way.
     */
    private void dispatchStanza(Stanza packet) {
        try {
            Logger.debug(TAG, "processPacket");
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
            ExtensionElement sent = packet.getExtension("sent", "urn:xmpp:carbons:2");
            ExtensionElement received = packet.getExtension("received", "urn:xmpp:carbons:2");

            if (sent == null && received == null) {
                Logger.debug(TAG, "processPacket " + message.getType());

                // Error stanzas are dropped without further handling.
                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
                    return;
                }

                // Normal and groupchat messages carry the MIX group traffic and never reach the
                // body or receipt handling below.
                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.normal
                        || message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                    handleHeadlineMessage(message, true);
                    return;
                }

                // A headline reports typing for the group it names. There is no return here, so
                // the headline still goes through the checks below. Its chatstates extension must
                // be a ChatStateExtension2, otherwise the exception ends processing.
                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.headline) {
                    ChatStateExtension2 type = (ChatStateExtension2) message.getExtension("http://jabber.org/protocol/chatstates");
                    sendComposingStatus(type.getGroupId(), getFromJid(message), type.getType());
                }

                // Call signalling is handled elsewhere and ignored by this handler.
                if (message.getExtension("call", "urn:xmpp:call") != null)
                    return;
                String body = message.getBody();

                if (body != null) {
                    handleIncomingMessage(message);
                } else if (message.getExtension("urn:xmpp:receipts") != null) {
                    // The receipt's element name is mapped to a code. An unknown name leaves -1,
                    // and no case in the switch below handles it.
                    String name = message.getExtension("urn:xmpp:receipts").getElementName();
                    int type = -1;

                    switch (name) {
                        case "received":
                            type = 0;
                            break;
                        case "seen":
                            type = 1;
                            break;
                        case "acknowledge":
                            type = 2;
                            break;
                        case "clear_message":
                            type = 3;
                            break;
                        case "userblocked":
                            type = 4;
                            break;
                        case "delete_chat":
                            type = 5;
                            break;
                    }

                    String senderUsername;
                    switch (type) {
                        case 0:
                            // The delivered message is identified by the receipt's stanza id. The
                            // messagetime extension is required. Receipts sent from this account's
                            // own bare JID are ignored.
                            String messageID = message.getStanzaId();
                            Logger.debug("RECEIVED RECEIPT", "ID:" + messageID);
                            String timestamp = parseTimestamp(((TimestampExtension) message.getExtension("timestamp", "urn:xmpp:messagetime")).getTimestamp());
                            if (!SecurityUtils.beforeSlash(getFromJid(message)).equals(SecurityUtils.beforeSlash(Core.INSTANCE.getUsername()))) {
                                postMessageDelivered(SecurityUtils.beforeSlash(getFromJid(message)), message.getStanzaId(), timestamp);
                            }
                            break;
                        case 1:

                            // Seen receipts follow the same rules as deliveries, but are passed to
                            // onSeenReceived.
                            String id = message.getStanzaId();
                            Logger.debug("vns_seen11", "messageSeenReceived:stanzaID=" + id);
                            String receivedTimeStamp = parseTimestamp(((TimestampExtension) message.getExtension("timestamp", "urn:xmpp:messagetime")).getTimestamp());

                            if (!SecurityUtils.beforeSlash(getFromJid(message)).equals(SecurityUtils.beforeSlash(Core.INSTANCE.getUsername()))) {
                                onSeenReceived(SecurityUtils.beforeSlash(getFromJid(message)), id, receivedTimeStamp);
                            }
                            break;
                        case 2:
                            // The acknowledgement names the original message, its subtype and its
                            // recipient. It is always treated as a one-to-one "chat"
                            // acknowledgement here.
                            AcknowledgeReceiptExtension receipt = (AcknowledgeReceiptExtension) message.getExtension("acknowledge",
                                    "urn:xmpp:receipts");
                            onAcknowledgement(receipt.getMessageId(), receipt.getType(), receipt.getSentTo(), "chat");
                            break;
                        case 4:
                            if (receiptListener != null) {
                                receiptListener.onReceipt(message);
                            }
                            break;
                        case 5:
                            // A chat deletion is applied only when it comes from this account's
                            // own bare JID but from a resource other than this client's. The "id"
                            // attribute names the chat to delete.
                            senderUsername = getFromJid(message);
                            String currentUser = XMPPClient.INSTANCE.getCurrentUser();
                            if (SecurityUtils.beforeSlash(senderUsername).equalsIgnoreCase(Core.INSTANCE.getJID()) && !senderUsername.equalsIgnoreCase(currentUser)) {
                                StandardExtensionElement deleteChatStanza = (StandardExtensionElement)
                                        message.getExtension("urn:xmpp:receipts");
                                if (null != deleteChatStanza) {
                                    Map<String, String> deleteChatStanzaAttr = deleteChatStanza.getAttributes();
                                    if (deleteChatStanzaAttr.containsKey("id")) {
                                        deleteChat(deleteChatStanzaAttr.get("id"));
                                    }
                                }
                            }
                            break;
                        case 3:
                            // clear_message receipts carry a subtype. "clear_message" empties a
                            // chat, "delete_message" hides a list of ids, and "clear_all" is only
                            // logged.
                            ClearMessageExtension clearMessageExtension = (ClearMessageExtension) message.getExtension("clear_message",
                                    "urn:xmpp:receipts");
                            switch (clearMessageExtension.getType()) {
                                case "clear_message":
                                    senderUsername = getFromJid(message);
                                    currentUser = XMPPClient.INSTANCE.getCurrentUser();
                                    // A clear is applied only when the sender is known and is not
                                    // this client's own full JID.
                                    if (!senderUsername.isEmpty() && !senderUsername.equalsIgnoreCase(currentUser)) {
                                        clearChatMessages(clearMessageExtension.getRemoveUser());
                                    }
                                    break;
                                case "delete_message":
                                    deleteMessages(clearMessageExtension.getMessageIds());
                                    break;
                                case "clear_all":
                                    Logger.debug(TAG, "onAllMessagesCleared ");
                                    break;
                            }
                            break;
                    }
                } else if (message.getExtension("http://jabber.org/protocol/chatstates") != null
                        && message.getType() != org.jivesoftware.smack.packet.Message.Type.headline) {
                    // Outside headlines, the sender's bare JID is used as both the group id and
                    // the chat user, and the element name (for example "composing") is the typing
                    // state.
                    NamedElement myChatStateExtension = (NamedElement)
                            message.getExtension("http://jabber.org/protocol/chatstates");
                    String sendTo = SecurityUtils.beforeSlash(getFromJid(message));
                    sendComposingStatus(sendTo, sendTo, myChatStateExtension.getElementName());
                } else if (message.getExtension("urn:xmpp:data") != null
                        && message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
                    // A chat-type data payload such as
                    // {"action":"delete_message","list":["m1","m2"]} marks those ids deleted,
                    // removes their links and files, and reports them to Core under the sender's
                    // JID.
                    StandardExtensionElement deleteMessagesStanza = (StandardExtensionElement)
                            message.getExtension("urn:xmpp:data");
                    if (deleteMessagesStanza != null) {
                        JSONObject messageBodyJson = JsonUtils.parseJson(deleteMessagesStanza.getAttributeValue("payload"));
                        if (messageBodyJson != null &&
                                messageBodyJson.optString("action").equalsIgnoreCase("delete_message")) {
                            JSONArray deleteMessageIds = messageBodyJson.optJSONArray("list");
                            if (message.getFrom() != null && deleteMessageIds != null &&
                                    deleteMessageIds.length() > 0) {
                                DatabaseHub.messageRepository.markMessagesDeleted(deleteMessageIds);
                                notifyDeletedMessageIds(deleteMessageIds);
                                Core.INSTANCE.notifyDeletedMessages(message.getFrom().toString(), deleteMessageIds);
                            }
                        }
                    }
                } else {
                    Logger.logError("Aha!", "processMessageNow:last else");
                }

            } else {
                // The carbon wrapper is found by namespace, and the inner forwarded message is the
                // one actually processed. The wrapper still supplies the type checks and the
                // timestamp.
                org.jivesoftware.smack.packet.Message carbonMessage;
                if (received != null) {
                    carbonMessage = (org.jivesoftware.smack.packet.Message) ((ReceivedCarbon) packet.getExtension("urn:xmpp:carbons:2"))
                            .getForwarded().getForwardedPacket();
                } else {
                    carbonMessage = (org.jivesoftware.smack.packet.Message) ((SentCarbon) packet.getExtension("urn:xmpp:carbons:2"))
                            .getForwarded().getForwardedPacket();
                }

                Logger.debug(TAG, "processPacket " + message.getType());

                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
                    return;
                } else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.normal) {
                    handleHeadlineMessage(carbonMessage, true);
                    return;
                }

                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.headline) {
                    ChatStateExtension2 type = (ChatStateExtension2) message.getExtension("http://jabber.org/protocol/chatstates");
                    sendComposingStatus(type.getGroupId(), getFromJid(message), type.getType());
                }
                if (carbonMessage.getBody() != null) {
                    // The timestamp is read from the wrapper, not from the forwarded message, so
                    // the wrapper must carry the messagetime extension.
                    String timestamp = parseTimestamp(((TimestampExtension) message.getExtension("timestamp", "urn:xmpp:messagetime")).getTimestamp());
                    if (sent != null) {
                        ChatContentElement ce = (ChatContentElement) carbonMessage.getExtension("urn:xmpp:content");
                        Logger.debug(TAG, "CarbonPacket=" + packet.toString());
                        if (ce != null) {
                            // A sent carbon's content element supplies, in this order, the
                            // broadcast message id, the broadcast id (used as the receiving user)
                            // and a message type.
                            onCarbonMessage(carbonMessage, timestamp, true, ce.getBroadcastMsgId(), ce.getBroadcastId(), ce.getMessageType());
                        } else {
                            onCarbonMessage(carbonMessage, timestamp, true,
                                    null,
                                    null,
                                    null);
                        }

                    } else {
                        Logger.debug(TAG, "CarbonPacket=" + packet.toString());
                        onCarbonMessage(carbonMessage, timestamp, false,
                                null,
                                null,
                                null);
                    }
                } else if (carbonMessage.getExtension("urn:xmpp:receipts") != null) {
                    String name = carbonMessage.getExtension("urn:xmpp:receipts").getElementName();
                    int type = -1;

                    // Carbons recognize only delivered, seen and blocked receipts. Any other name
                    // is ignored.
                    switch (name) {
                        case "received":
                            type = 0;
                            break;
                        case "seen":
                            type = 1;
                            break;

                        case "userblocked":
                            type = 2;
                            break;

                    }

                    switch (type) {
                        case 0:
                            String timestamp = parseTimestamp(((TimestampExtension) message.getExtension("timestamp", "urn:xmpp:messagetime")).getTimestamp());
                            if (!SecurityUtils.beforeSlash(getFromJid(carbonMessage)).equals(SecurityUtils.beforeSlash(Core.INSTANCE.getUsername()))) {
                                String from = SecurityUtils.beforeSlash(getFromJid(carbonMessage));
                                String id = carbonMessage.getStanzaId();
                                SecurityUtils.beforeSlash(getFromJid(carbonMessage));
                                MessageRepository messageRepository = DatabaseHub.messageRepository;
                                String username = AppPreferences.instance.getUsername();

                                // When the receipt's message has no active row, a stub with only
                                // the id and chat user is stored, unless the sender is this
                                // account. That way the status change has a row to attach to.
                                if (!messageRepository.isMessageActive(id)) {
                                    if (null != from && !from.equalsIgnoreCase(username)) {
                                        Message messageReceipt = new Message();
                                        messageReceipt.setMid(id);
                                        messageReceipt.setChatUser(from);
                                        messageRepository.insertMessage(messageReceipt);
                                    }
                                }
                                postMessageDelivered(from, id, timestamp);
                            }
                            break;
                        case 1:
                            // Unlike deliveries, the stub row is written before the own-account
                            // check, and only the seen update itself is skipped for this account.
                            timestamp = parseTimestamp(((TimestampExtension) message.getExtension("timestamp", "urn:xmpp:messagetime")).getTimestamp());
                            String from = SecurityUtils.beforeSlash(getFromJid(carbonMessage));
                            String id = carbonMessage.getStanzaId();
                            SecurityUtils.beforeSlash(getFromJid(carbonMessage));
                            MessageRepository messageRepository = DatabaseHub.messageRepository;
                            String username = AppPreferences.instance.getUsername();
                            Logger.debug("vns_seen11", "TAG_SEEN:messageID" + id);

                            if (!messageRepository.isMessageActive(id)) {

                                if (null != from && !from.equalsIgnoreCase(username)) {
                                    Message messageReceipt = new Message();
                                    messageReceipt.setMid(id);
                                    messageReceipt.setChatUser(from);
                                    messageRepository.insertMessage(messageReceipt);
                                }
                            }
                            if (!SecurityUtils.beforeSlash(getFromJid(carbonMessage)).equals(SecurityUtils.beforeSlash(Core.INSTANCE.getUsername()))) {
                                onSeenReceived(SecurityUtils.beforeSlash(getFromJid(carbonMessage)), carbonMessage.getStanzaId(), timestamp);
                            }
                            break;
                        case 2:
                            if (receiptListener != null) {
                                // The listener gets the carbon wrapper, not the forwarded inner
                                // message.
                                receiptListener.onReceipt(message);
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Only the first participant is used. An empty list throws, and the dispatcher's handler logs
     * it. The user is found by JID, or, when the event gives no JID, by its item id. In both cases
     * the row is deleted, a "user removed" system message is stored and made the recent entry, and
     * the removal is announced.
     */
    private void removeGroupParticipant(String strGroup, List<Participant> participants, String from) {
        Participant part = participants.get(0);


        String userJid = part.getJid();

        String itemId = part.getId();
        String mobNumber = part.getMobileNumber();

        GroupUserManager userDataRepository = DatabaseHub.groupUserManager;

        GroupUser user = userDataRepository.findByJidAndUser(strGroup, userJid);

        if (user != null) {
            // The JID-matched path waits for the vCard check before deleting the row, so the
            // removed user's name can be shown in the message. The item-id path below runs at
            // once.
            ContactManager.INSTANCE.checkIfNeedToFetchVcard(userJid, new ContactManager.VCardCallback() {
                @Override
                public void onVCardResult(Vcard vCard) {
                    String jid = user.getUserJid();

                    // Updates the number-to-username mapping through Core when the event's mobile
                    // number and the stored JID disagree.
                    if (mobNumber != null && !mobNumber.isEmpty() && jid != null && !jid.isEmpty()) {
                        if (!ContactManager.INSTANCE.isNumberAndJIDIdentical(jid, mobNumber)) {
                            String msb_username = MessageHelper.stripDomain(jid);
                            Core.INSTANCE.updateMSIDN(mobNumber, msb_username);
                        }
                    }

                    DatabaseHub.groupUserManager.deleteUser(user);
                    Message message = MessageFactory.groupUserRemovedMessage(strGroup, from, user.getUserJid());
                    message.setIsDeleted(false);
                    DatabaseHub.messageRepository.insertMessage(message);
                    DatabaseHub.recentChatManager.addRecent(message.getMid(), strGroup, "groupchat", 0, message.getAllMessageInfo());
                    sendGroupUserRemoved(strGroup, user.getUserJid());
                    sendIncomingMessage(message);

                }
            });
        } else {
            if (itemId != null && userJid == null) {
                GroupUser userWithItemId = userDataRepository.findByJidAndItemId(strGroup, itemId);
                if (userWithItemId != null) {
                    String jid = userWithItemId.getUserJid();

                    if (mobNumber != null && !mobNumber.isEmpty() && jid != null && !jid.isEmpty()) {
                        if (!ContactManager.INSTANCE.isNumberAndJIDIdentical(jid, mobNumber)) {
                            String msb_username = MessageHelper.stripDomain(jid);
                            Core.INSTANCE.updateMSIDN(mobNumber, msb_username);
                        }
                    }

                    userDataRepository.deleteUser(userWithItemId);
                    Message message = MessageFactory.groupUserRemovedMessage(strGroup, from, userWithItemId.getUserJid());
                    message.setIsDeleted(false);
                    DatabaseHub.messageRepository.insertMessage(message);

                    DatabaseHub.recentChatManager.addRecent(message.getMid(), strGroup, "groupchat", 0, message.getAllMessageInfo());
                    sendGroupUserRemoved(strGroup, userWithItemId.getUserJid());
                    sendIncomingMessage(message);
                }
            }
        }

    }

    private void sendClearChat(String chatUser) {
        Logger.debug(TAG, "sendClearChat " + chatUser);
        sendResponse(ChatEvents.clearChatReceived(chatUser));
    }

    private void sendComposingStatus(String groupId, String chatUser, String type) {
        Logger.debug(TAG, "sendComposingStatus " + groupId + "-" + chatUser + "-" + type);
        // Only the "composing" state counts as typing. Any other state, such as "paused", reports
        // that typing stopped.
        sendResponse(ChatEvents.contactTypingChanged(groupId, chatUser, "composing".equals(type)));
    }

    private void sendDeleteChat(String chatUser) {
        Logger.debug(TAG, "sendDeleteChat " + chatUser);
        sendResponse(ChatEvents.deleteChat(chatUser));
    }

    private void sendGroupAdminChanged(String groupJid, String userJid) {
        Logger.debug(TAG, "sendGroupAdminChanged " + groupJid + "-" + userJid);
        // The JID is turned into a Contact through ContactManager before the event is built. The
        // user-added and user-removed events below do the same.
        sendResponse(ChatEvents.groupAdminChanged(groupJid, ContactManager.INSTANCE.getContactFromId(userJid)));
    }

    private void sendGroupCreated(GroupChat group) {
        Logger.debug(TAG, "Group sendGroupCreated " + group.getId() + "-" + group.getTitle()
        );
        sendResponse(ChatEvents.groupCreationReceived(group));
    }

    private void sendGroupInformationChanged(String chatUser, String nickname, String image, String status) {
        Logger.debug(TAG, "sendGroupInformationChanged " + chatUser + "-" + nickname + "-" + image);
        // The two trailing values are always "" and false for group information changes sent from
        // here.
        sendResponse(ChatEvents.groupInformationChanged(chatUser, nickname, image, status, "", false));
    }

    private void sendGroupUserAdded(String groupId, String userJid) {
        Logger.debug(TAG, "sendGroupUserAdded " + groupId + "-" + userJid);
        sendResponse(ChatEvents.groupUserAdded(groupId, ContactManager.INSTANCE.getContactFromId(userJid)));
    }

    private void sendGroupUserRemoved(String groupId, String userJid) {
        Logger.debug(TAG, "sendGroupUserRemoved " + groupId + "-" + userJid);
        sendResponse(ChatEvents.groupUserRemoved(groupId, ContactManager.INSTANCE.getContactFromId(userJid)));
    }

    /**
     * Core is told first. The bus event needs the chat: if ChatLoader cannot build it from the
     * message, the recent chats are loaded and a ChatLookupCallback holding this handler and the
     * message continues from there.
     */
    private void sendIncomingMessage(Message message) {
        Logger.debug(TAG, "sendIncomingMessage " + message.getMid());
        Core.INSTANCE.notifyNewMessageReceived(message);

        AChat chat = ChatLoader.getChatFromMessage(message);
        if (chat != null) {
            sendResponse(ChatEvents.messageReceived(chat, message));
        } else {
            ChatLoader.loadRecentChats(new ChatLookupCallback(this, message));
        }
    }

    private void sendMessageDeleted(String chatUser, List<String> messages) {
        Logger.debug(TAG, "sendMessageDeleted " + chatUser);
        // A null or empty list produces no event.
        if (messages != null && messages.size() > 0) {
            sendResponse(ChatEvents.messagesDeletedReceived(chatUser, messages));
        }
    }

    /**
     * Reports a status change only when the status stored for the message already equals the
     * reported one. For example, a stored "D" with a reported "S" raises no event for this
     * message. In both cases the linked broadcast message is then refreshed. Unknown or inactive
     * messages are ignored.
     */
    private void sendMessageStatus(String from, String messageID, String received) {
        Logger.debug(TAG, "sendMessageStatus " + from + "-" + messageID + "-" + received);

        MessageRepository messageRepository = DatabaseHub.messageRepository;

        String chatUser = messageRepository.getChatUserOf(messageID);
        String msgStatus = messageRepository.getMessageStatus(messageID);

        if (chatUser != null && msgStatus != null) {
            Message message = messageRepository.getActiveMessageById(messageID);
            if (null == message)
                return;
            String decodedMessageBody = MediaBitmapUtils.urlDecode(message.getMsgBody());
            if (decodedMessageBody != null) {
                Logger.debug(TAG, "--->decodedMessageBody= " + decodedMessageBody);
            }
            Logger.debug(TAG, "sendMessageStatus-resolve ok-" + chatUser + "-" + messageID + "-" + received);
            Logger.debug(TAG, "messageStatus in database-->" + msgStatus);
            Logger.debug(TAG, "messageStatus updated from server-->" + received);

            if (msgStatus.equals(received)) {
                Logger.debug(TAG, "sendMessageStatus: msgStatus.equals(status) " + chatUser + "-" + messageID + "-" + received);
                sendResponse(ChatEvents.statusMessageReceived(chatUser, messageID, received));
            }

            syncBroadcastStatus(messageID);
        }
    }

    /**
     * Stores a participant as a group user and may add system messages. When add is true or the
     * user is not stored yet, this runs after the vCard check; otherwise it runs at once. The
     * previous "added" and "removed" system messages decide through isNewMessage whether a new
     * "added" message is written, so repeated events do not duplicate it.
     */
    private void addGroupUser(String groupName, Participant participant, String from, boolean add, String timeStamp) {

        if (participant == null)
            return;

        String JID = participant.getJid();

        Logger.debug(TAG, "-->add group user=" + groupName);
        Logger.debug(TAG, "-->participant=" + participant.getJid());

        MessageRepository messageRepository = DatabaseHub.messageRepository;
        // The message lists are read before the asynchronous vCard check, so the decision below
        // uses this earlier snapshot.
        List<Message> addedMessage = messageRepository.getParticipantAddedMessages(groupName);
        List<Message> removedMessage = messageRepository.getParticipantRemovedMessages(groupName);

        GroupUserManager groupUserRepository = DatabaseHub.groupUserManager;

        GroupUser user = groupUserRepository.findUser(groupName, participant.getJid());

        if (user == null || add) {

            ContactManager.INSTANCE.checkIfNeedToFetchVcard(participant.getJid(), new ContactManager.VCardCallback() {
                @Override
                public void onVCardResult(Vcard vCard) {

                    GroupUserManager groupUsers = DatabaseHub.groupUserManager;
                    groupUsers.insertOrUpdateGroupUser(
                            groupName,
                            participant.getJid(),
                            participant.getAffiliation(),
                            participant.getId());
                    // The group's vCard nickname is checked first, which gates the creation
                    // message below.
                    Roster roster = ParticipantHelper.getRosterByJid(groupName);
                    Vcard vCardR = roster.getVcard();

                    if ((vCardR != null) && (vCardR.getNickName() != null)) {

                        String jid = participant.getJid();
                        // When the participant is the local user and the group has no creation
                        // message yet, one is written and announced.
                        if (jid != null && jid.equals(Core.INSTANCE.getJID())) {
                            MessageRepository messages = DatabaseHub.messageRepository;
                            List<Message> groupCreationMessage = messages.getMessagesOfType(groupName, "group_creation");
                            if (groupCreationMessage == null || groupCreationMessage.size() == 0) {
                                Message message = MessageFactory.groupCreationMessage(groupName, from, "Group Created");
                                message.setIsDeleted(false);
                                messages.insertMessage(message);
                                sendIncomingMessage(message);
                            }
                        }
                    }

                    if (isNewMessage(JID, addedMessage, removedMessage)) {

                        Message message = MessageFactory.groupUserAddedMessageAt(groupName, from, participant.getJid(), timeStamp);
                        if (message != null) {
                            message.setIsDeleted(false);
                            //save in local database
                            DatabaseHub.messageRepository.insertMessage(message);
                            DatabaseHub.recentChatManager.addRecent(message.getMid(), groupName, "groupchat", 0,
                                    message.getAllMessageInfo());
                            sendIncomingMessage(message);
                            // The user-added event is sent only when the user row can be read back
                            // after the insert.
                            GroupUser user11 = groupUsers.findByJidAndUser(groupName, participant.getJid());
                            if (user11 != null) {
                                sendGroupUserAdded(groupName, user11.getUserJid());
                            }
                        }
                    }
                }
            });

        } else {

            // The synchronous path updates the existing row, and announces the addition only when
            // isNewMessage says the user has not already been shown as added.
            groupUserRepository.insertOrUpdateGroupUser(
                    groupName,
                    participant.getJid(),
                    participant.getAffiliation(),
                    participant.getId());

            Roster roster = ParticipantHelper.getRosterByJid(groupName);

            Vcard vCard = roster.getVcard();
            boolean isNewMessage = isNewMessage(JID, addedMessage, removedMessage);

            if (vCard != null && vCard.getNickName() != null) {

                String group_user_id = MessageHelper.getDisplayName(participant.getJid());
                String from_name = MessageHelper.getDisplayName(from);

                if (isNewMessage) {
                    Message message = MessageFactory.groupUserAddedMessageAt(groupName, from, participant.getJid(), timeStamp);
                    if (message != null) {
                        message.setIsDeleted(false);
                        //save in local database
                        messageRepository.insertMessage(message);
                        DatabaseHub.recentChatManager.addRecent(message.getMid(), groupName, "groupchat", 0,
                                message.getAllMessageInfo());
                        sendIncomingMessage(message);
                    }
                }
            }

            if (isNewMessage) {
                sendGroupUserAdded(groupName, user.getUserJid());
            }
        }
    }

    //Incoming messages
    private void handleOwnCarbonMessage(org.jivesoftware.smack.packet.Message message) {
        // Handles a message this account sent to itself, for example from another device. It is
        // passed to handleCarbonMessage as a self copy with stat true, so it is announced even
        // though it is the account's own message. The chat user is used as the address for any
        // reply. A message that is already active is skipped.
        ChatMessage chatMessage = toChatMessage(message, true);
        Logger.debug(TAG, "chatmessageReceived ");
        try {
            Gson gson = MessageFactory.createGson();
            Message dbMessage = gson.fromJson(gson.toJson(chatMessage), Message.class);
            dbMessage.setIsSender(true);
            dbMessage.setIsDeleted(false);
            dbMessage.setMsgTime(chatMessage.getMsgTime());
            dbMessage.setMsgDelay(chatMessage.getDelay());
            MessageRepository messageRepository = DatabaseHub.messageRepository;

            if (!messageRepository.isMessageActive(chatMessage.getMid())) {
                handleCarbonMessage(chatMessage, true, true, null, "", chatMessage.getChatUser());
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Stores an incoming message only after the data it needs exists. An unknown group is created
     * first, and the message is processed once the participants arrive or the request fails. An
     * unknown contact gets its profile fetched, and the message is processed either way. Otherwise
     * it is processed at once. Processed messages that come back non-null are announced.
     */
    private void handleIncomingChat(ChatMessage chatMessage) {
        Logger.debug(TAG, "chatmessageReceived ");

        String ownerJid = Core.INSTANCE.getJID();

        try {
            StringHelper.trimOrEmpty(AppPreferences.instance.getJsonString("on_going_chat"));
            Gson gson = MessageFactory.createGson();
            Message message = gson.fromJson(gson.toJson(chatMessage), Message.class);
            message.setIsSender(false);
            message.setIsDeleted(false);
            message.setMsgTime(chatMessage.getMsgTime());
            message.setMsgDelay(chatMessage.getDelay());

            // A group chat counts as unknown when either the roster row or the vCard nickname is
            // missing.
            if (message.getChatType().equals("groupchat")
                    && (!DatabaseHub.contactRepository.hasRoster(message.getChatUser()) ||
                    !DatabaseHub.vcardRepository.hasNickName(message.getChatUser()))) {
                createGroupChat(message.getChatUser(), message.getGroupChatSender(), new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int error) {
                        // A failed group creation still publishes whatever group chat exists and
                        // still stores the message, so the message is not lost.
                        AChat chat = new ChatController().getChat(message.getChatUser());
                        if (chat instanceof GroupChat) {
                            sendGroupCreatedEvents((GroupChat) chat, false);
                        }
                        Message dbMessage = processIncomingMessage(chatMessage, message);
                        if (dbMessage != null) {
                            sendIncomingMessage(dbMessage);
                        }
                    }
                }, new ParticipantsCallback() {
                    @Override
                    public void onParticipants(List<Participant> participants) {
                        AChat chat = new ChatController().getChat(message.getChatUser());
                        if (chat instanceof GroupChat) {
                            if (participants != null && participants.size() > 0) {
                                List<Contact> members = new ArrayList<>();
                                List<Contact> admins = new ArrayList<>();
                                int participantsize = participants.size();

                                for (int j = 0; j < participantsize; j++) {
                                    Participant participant = participants.get(j);
                                    String jid = participant.getJid();
                                    String participantAffiliation = participant.getAffiliation();
                                    Contact user = ContactManager.INSTANCE.getContactFromUsername(jid);
                                    // As in handleGroupEvent, any non-null affiliation other than
                                    // "n" lists the user as an administrator.
                                    if (participantAffiliation != null && !participantAffiliation.equals("n")) {
                                        admins.add(user);
                                    } else {
                                        members.add(user);
                                    }
                                }
                                GroupChat groupChat = (GroupChat) chat;
                                groupChat.setParticipants(members);
                                groupChat.setAdministrators(admins);
                            }

                            sendGroupCreatedEvents((GroupChat) chat, false);

                        }
                        Message dbMessage = processIncomingMessage(chatMessage, message);
                        if (dbMessage != null) {
                            sendIncomingMessage(dbMessage);
                        }
                    }
                });
            } else if (ownerJid != null && !ownerJid.equals(message.getChatUser())
                    && (!DatabaseHub.contactRepository.hasRoster(message.getChatUser()) ||
                    !DatabaseHub.vcardRepository.hasNickName(message.getChatUser()))) {
                // The profile result is ignored. Both callbacks process the message, so a failed
                // lookup only delays storing it.
                fetchProfile(message.getChatUser(), new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        Message dbMessage = processIncomingMessage(chatMessage, message);
                        if (dbMessage != null) {
                            sendIncomingMessage(dbMessage);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        Message dbMessage = processIncomingMessage(chatMessage, message);
                        if (dbMessage != null) {
                            sendIncomingMessage(dbMessage);
                        }
                    }
                });
            } else {
                Message dbMessage = processIncomingMessage(chatMessage, message);
                if (dbMessage != null) {
                    sendIncomingMessage(dbMessage);
                }
            }
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }
    }

    /**
     * Messages whose bare sender equals their recipient are handled as this account's own copies,
     * and everything else as incoming chat.
     */
    private void handleIncomingMessage(org.jivesoftware.smack.packet.Message message) {
        Logger.debug(TAG, "store handleIncomingMsg ");
        try {
            if (isOwnMessage(message)) {
                handleOwnCarbonMessage(message);
            } else {
                handleIncomingChat(toChatMessage(message, false));
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Decides whether an "added" message should be written for current_user. desMessage holds
     * earlier "added" messages and srcMessage earlier "removed" ones, and each body's "message"
     * field names a user. With no "added" message for the user it returns true. Otherwise it
     * returns true only if some "removed" message names the user. For example, added [bob] with
     * removed [carol, bob] returns true, and with removed [] returns false.
     */
    private boolean isNewMessage(String current_user, List<Message> desMessage, List<Message> srcMessage) {
        boolean isNewMessage = true;

        if (desMessage == null || desMessage.size() == 0) {
            return true;
        }
        int exist = 0;

        for (Message message : desMessage) {
            if (message != null && message.getMsgBody() != null) {
                JSONObject addUserMessage = JsonUtils.parseJson(message.getMsgBody());
                if (addUserMessage != null && !addUserMessage.optString("message").isEmpty() &&
                        addUserMessage.optString("message").equals(current_user)) {
                    exist = 1;
                    break;
                }
            }
        }
        if (exist == 1) {
            if (srcMessage != null && srcMessage.size() != 0) {
                for (Message smessage : srcMessage) {
                    JSONObject removeUserMessage = JsonUtils.parseJson(smessage.getMsgBody());
                    if (removeUserMessage != null &&
                            !removeUserMessage.optString("message").isEmpty()
                            && removeUserMessage.optString("message").equals(current_user)
                    ) {
                        isNewMessage = true;
                        break;
                    } else {
                        isNewMessage = false;
                    }
                }
            } else {
                isNewMessage = false;
            }
        } else {
            isNewMessage = true;
        }
        return isNewMessage;
    }

    //Utils

    private void syncBroadcastStatus(String messageId) {
        // A status row whose broadcast id differs from its own message id belongs to a broadcast.
        // The broadcast message's stored status is then republished for the broadcast chat, so its
        // display follows the per-recipient update.
        MessageStatusManager statusRepository = DatabaseHub.messageStatusManager;
        MsgStatus status = statusRepository.getStatusByMid(messageId);
        if (status != null && status.getBroadcastMsgId() != null && !status.getBroadcastMsgId().equals(messageId)) {
            String broadcastMessageId = status.getBroadcastMsgId();
            MessageRepository messageRepository = DatabaseHub.messageRepository;
            String broadcastStatus = messageRepository.getMessageStatus(broadcastMessageId);
            if (broadcastStatus != null) {
                String broadcastChatUser = messageRepository.getChatUserOf(broadcastMessageId);
                statusRepository.getSeenStatuses(broadcastMessageId);
                statusRepository.getSeenStatuses(broadcastMessageId);
                sendResponse(ChatEvents.statusMessageReceived(broadcastChatUser, broadcastMessageId, broadcastStatus));
            }
        }
    }

    /**
     * The JSON ids are turned into strings, and the matching link and file rows are marked deleted
     * so those lists stop showing removed messages.
     */
    private void notifyDeletedMessageIds(JSONArray deleteMessageIds) {
        List<String> messageIds = new ArrayList<>();
        for (int i = 0; i < deleteMessageIds.length(); i++) {
            messageIds.add(deleteMessageIds.opt(i).toString());
        }
        DatabaseHub.linkManager.markLinksDeleted(messageIds);
        DatabaseHub.filesDatabaseManager.markFilesDeleted(messageIds);
    }

    /**
     * Removes the chat's messages locally like deleteChat, but reports a clear-chat event instead
     * of a delete.
     */
    private void clearChatMessages(String chatUser) {
        Logger.debug(TAG, "clearChatMessages " + chatUser);
        MessageHelper.deleteChat(MessageFactory.buildJidFromUsername(chatUser));
        sendClearChat(chatUser);
    }

    /**
     * Returns null for a message with no body. Otherwise the body is decrypted using the stanza id
     * with the default IV, then URL-decoded. The message time comes from the messagetime extension
     * and is null when that is missing. An optional delay element is copied too. The stanza's
     * language is forced to "en" as a side effect.
     */
    private ChatMessage toChatMessage(org.jivesoftware.smack.packet.Message xmppMessage, boolean isMyMessage) {
        ChatMessage chatMessage = null;
        xmppMessage.setLanguage("en");
        if (xmppMessage.getBody() != null) {
            String receivedTimeStamp = null;
            TimestampExtension timeStamp = (TimestampExtension) xmppMessage.getExtension("timestamp", "urn:xmpp:messagetime");
            if (timeStamp == null) {
                Logger.debug("ERROR", "responseTimeStamp is null");
            } else {
                receivedTimeStamp = parseTimestamp(timeStamp.getTimestamp());
            }
            chatMessage = new ChatMessage();
            chatMessage.setChatType("chat");
            String decrptedBody = MediaBitmapUtils.urlDecode(SecurityUtils.decryptWithDefaultIv(xmppMessage.getBody(), xmppMessage.getStanzaId()));
            JSONObject payload = JsonUtils.parseJson(decrptedBody);

            if (payload != null && payload.optJSONObject("media") != null &&
                    !payload.optJSONObject("media").optString("thumb_image").isEmpty()
            ) {

                JSONObject typeObject = payload.optJSONObject("media");
                if (typeObject != null && !typeObject.optString("thumb_image").isEmpty()) {
                    chatMessage.setMsgBody(decrptedBody);
                }
            }
            String from = getFromJid(xmppMessage);
            String to = getToJid(xmppMessage);

            String from_user = MessageHelper.stripDomain(from);
            String to_user = MessageHelper.stripDomain(to);

            xmppMessage.getType();
            String[] parts = from_user.split("/");
            if (parts.length > 0) {
                from_user = parts[0];
            }
            // For a message from this account to itself, the real chat partner is read from the
            // payload's "sendTo" field. If the body is not JSON, the chat user stays unset.
            if (from_user != null && from_user.equalsIgnoreCase(to_user)) {

                try {
                    JSONObject jsonObject = new JSONObject(decrptedBody);
                    if (jsonObject.has("sendTo")) {
                        String receiver_user = jsonObject.optString("sendTo");
                        receiver_user = SecurityUtils.beforeSlash(MessageHelper.toChatJid(receiver_user));
                        chatMessage.setChatUser(receiver_user);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                }

            } else {
                // For a normal incoming message, the chat user is the sender's bare JID.
                chatMessage.setChatUser(SecurityUtils.beforeSlash(getFromJid(xmppMessage)));
            }

            chatMessage.setMsgBody(decrptedBody);
            chatMessage.setMid(xmppMessage.getStanzaId());
            chatMessage.setMsgTime(receivedTimeStamp);
            ExtensionElement delayExtension = xmppMessage.getExtension("delay", "urn:xmpp:delay");
            if (delayExtension instanceof DelayInformation) {
                chatMessage.setDelay(delayToJson((DelayInformation) delayExtension));
            }

        }

        return chatMessage;
    }


    /**
     * Sends a vCard request asynchronously. The reply is stored by handleProfileResponse, and
     * asynchronous failures go to handleProfileError. A failure while sending reports error 0
     * straight away.
     */
    public void fetchProfile(final String xmppId, final CompletionCallback callback) {
        try {

            Logger.debug(TAG, "xmppGetProfile " + xmppId);

            XMPPClient.INSTANCE.newAsyncCall(new VCardGetIQ(xmppId), packet -> handleProfileResponse(xmppId, callback, packet), e -> handleProfileError(callback, e), new RequestCallback() { });
        } catch (Exception e) {

            Logger.debug(TAG, "xmppGetProfile exception");
            DebugLog.logError(e);
            callback.onError(0);
        }
    }

    /**
     * Public entry point for group membership events, used by the MIX handler and by other
     * callers.
     */
    public void onGroupEvent(String groupName, List<Participant> participants, String from, String timeStamp) {
        Logger.debug(TAG, "Group handleGroupEvent " + groupName + "-from=" + from);
        handleGroupEvent(groupName, participants, from, timeStamp);
    }

    /**
     * Entry point for delivery receipts found outside the live stanza flow. Like the carbon path,
     * it stores a stub row for an unknown message id unless the sender is this account. The raw
     * timestamp is normalized here before the status update is posted.
     */
    public void onDeliveryReceipt(String messageID, String receivedTimeStamp, String from) {

        MessageRepository messageRepository = DatabaseHub.messageRepository;

        boolean isExist = messageRepository.isMessageActive(messageID);
        String username = AppPreferences.instance.getUsername();

        Logger.debug("vns_del", "messageDelivered:isMessageExist=" + isExist);
        Logger.debug("vns_del", "messageDelivered:username=" + username);

        if (!isExist) {
            if (null != from && !from.equalsIgnoreCase(username)) {
                Message message = new Message();
                message.setMid(messageID);
                message.setChatUser(from);
                messageRepository.insertMessage(message);
            }
        }
        postMessageDelivered(from, messageID, parseTimestamp(receivedTimeStamp));
    }

    /**
     * Despite its name, it stores a "user removed" system message written by this account's JID,
     * makes it the recent entry, and publishes a user-removed event and the message.
     */
    public void onGroupUserAdded(String groupId, String userId) {

        Message message = MessageFactory.groupUserRemovedMessage(groupId, AppPreferences.instance.getJid(), userId);
        message.setIsDeleted(false);
        DatabaseHub.messageRepository.insertMessage(message);
        DatabaseHub.recentChatManager.addRecent(
                message.getMid(), groupId, "groupchat", 0, message.getAllMessageInfo());
        sendGroupUserRemoved(groupId, userId);
        sendIncomingMessage(message);
    }

    /**
     * Builds the ChatMessage for a carbon from its decrypted body. The chat user is the recipient
     * when self is true, and the sender otherwise. Messages whose id is already active are
     * ignored. Broadcast details are used only for self copies.
     */
    public void onCarbonMessage(org.jivesoftware.smack.packet.Message packet, String receivedTimeStamp,
                                boolean self, String broadcast_msgID, String receiving_user, String type) {

        Logger.debug(TAG, "onCarbonMsg");
        try {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setChatType("chat");
            chatMessage.setMsgBody(SecurityUtils.decryptWithDefaultIv(packet.getBody(), packet.getStanzaId()));
            if (self) {
                chatMessage.setChatUser(SecurityUtils.beforeSlash(getToJid(packet)));
            } else {
                chatMessage.setChatUser(SecurityUtils.beforeSlash(getFromJid(packet)));
            }
            chatMessage.setMid(packet.getStanzaId());
            chatMessage.setMsgTime(receivedTimeStamp);
            ExtensionElement delayExtension = packet.getExtension("delay", "urn:xmpp:delay");
            if (delayExtension instanceof DelayInformation) {
                chatMessage.setDelay(delayToJson((DelayInformation) delayExtension));
            }

            if (self) {
                chatMessage.setChatUser(SecurityUtils.beforeSlash(getToJid(packet)));

                MessageRepository messageRepository = DatabaseHub.messageRepository;
                if (!messageRepository.isMessageActive(chatMessage.getMid())) {
                    dispatchCarbonMessage(chatMessage, self, broadcast_msgID, receiving_user, chatMessage.getChatUser());
                }

            } else {
                chatMessage.setChatUser(SecurityUtils.beforeSlash(getFromJid(packet)));

                MessageRepository messageRepository = DatabaseHub.messageRepository;
                if (!messageRepository.isMessageActive(chatMessage.getMid())) {
                    dispatchCarbonMessage(chatMessage, self, null, null, chatMessage.getChatUser());
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Applies a participants IQ result. An error reply, an empty group nickname or a missing group
     * roster fails the completion and profile callbacks, and the participants callback is not
     * called. On success the group contact, vCard, recent entry and members are saved, and the
     * callbacks then run in the order participants, completion, profile.
     */
    public void handleGroupDetails(boolean groupResponse, String groupId, List<Participant> participants,
                                   com.ixnenex.library.models.Contact contact, CompletionCallback callback, ProfileCallback profileCallback, ParticipantsCallback participantsCallback) {
        if (groupResponse || TextUtils.isEmpty(contact.getNickName()) ||
                !DatabaseHub.contactRepository.hasRoster(groupId)) {
            if (callback != null)
                callback.onError(0);
            if (profileCallback != null)
                profileCallback.onError(0);
            return;
        }


        Logger.debug(TAG, "groupDetails=" + contact.getNickName());

        Logger.debug(TAG, "groupDetails=" + contact.getImage());


        contact.setJid(groupId);
        DatabaseHub.contactRepository.saveContact(contact, "groupchat");
        DatabaseHub.vcardRepository.createOrUpdateVcard(contact, "groupchat");
        Message lastMessage = DatabaseHub.messageRepository.getLastMessage(groupId);
        if (lastMessage != null) {
            DatabaseHub.recentChatManager.addRecent(lastMessage.getMid(), groupId, "groupchat", 0, lastMessage.getAllMessageInfo());
        }
        // A non-empty list replaces the stored members. An empty list keeps the members already
        // stored.
        if (!participants.isEmpty()) {
            DatabaseHub.groupUserManager.deleteByJid(groupId);
        }
        String ownerJid = Core.INSTANCE.getJID();

        for (Participant participant : participants) {

            // Participants with no roster row, other than this account, get their profiles fetched
            // in the background. The member row is written without waiting for it.
            if (!DatabaseHub.contactRepository.hasRoster(participant.getJid())
                    && ownerJid != null && !ownerJid.equals(participant.getJid())) {
                fetchProfile(participant.getJid(), new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int error) {

                    }
                });
            }
            DatabaseHub.groupUserManager.insertOrUpdateGroupUser(
                    groupId,
                    participant.getJid(),
                    participant.getAffiliation(),
                    participant.getId());
        }
        if (participantsCallback != null) {
            participantsCallback.onParticipants(participants);
        }
        if (callback != null)
            callback.onSuccess();
        if (profileCallback != null) {
            Profile profile = new Profile();
            profile.setNickName(contact.getNickName());
            profile.setImage(contact.getImage());
            profile.setStatus(contact.getDescription());
            profileCallback.onProfileLoaded(profile);
        }
    }

    /**
     * Synchronized, so stanzas from Smack and from the string entry points are handled one at a
     * time on this instance. Presence stanzas only produce an availability event. Anything else is
     * treated as a Message: the sender's vCard is checked, then the stanza is dispatched. A stanza
     * that is not a Message fails the cast and is logged.
     */
    public synchronized void processStanzaNow(Stanza packet) throws SmackException.NotConnectedException,
            InterruptedException, SmackException.NotLoggedInException {
        try {
            Logger.debug(TAG, "processPacket");
            if (packet instanceof org.jivesoftware.smack.packet.Presence) {
                sendResponse(ChatEvents.contactPresenceChanged(SecurityUtils.beforeSlash(getFromJid(packet)),
                        ((org.jivesoftware.smack.packet.Presence) packet).isAvailable()));
                return;
            }

            String fromAddress = getFromJid((org.jivesoftware.smack.packet.Message) packet);
            if (!fromAddress.isEmpty()) {
                ContactManager.INSTANCE.checkIfNeedToFetchVcard(fromAddress, new ContactManager.VCardCallback() {
                    @Override
                    public void onVCardResult(Vcard vCard) {

                    }
                });
            }
            dispatchStanza(packet);
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger.logError(TAG, "AHa!processStanzaNow");
        }
    }

    /**
     * Parses raw stanza XML. If the map holds a listener under the stanza's id, that listener is
     * removed and gets the stanza instead of the normal handling, so each pending request gets
     * exactly one reply. The map is changed in place.
     */
    public void processStanzaString(String xml, HashMap<String, StanzaListener> map) {
        if (xml != null) {
            Logger.logError(TAG, "xml=\n" + xml);
        }

        try {
            Stanza packet = PacketParserUtils.parseStanza(xml);
            if (map != null && map.containsKey(packet.getStanzaId())) {
                final StanzaListener stanzaListener = map.get(packet.getStanzaId());
                map.remove(packet.getStanzaId());
                stanzaListener.processStanza(packet);
                return;
            }
            processStanzaNow(packet);
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger.logError(TAG, "AHa!processStanzaString");
        }
    }

    /**
     * Replays a stored message stanza. Every "<message " is rewritten to declare the jabber:client
     * namespace before parsing, and a messagetime extension is added because the receipt and
     * carbon handling reads it without checking.
     */
    public void addStanzaWithTimestamp(String xml, String timestamp) {
        try {
            org.jivesoftware.smack.packet.Message packet = (org.jivesoftware.smack.packet.Message) PacketParserUtils.parseStanza(
                    xml.replace("<message ", "<message xmlns='jabber:client' "));
            TimestampExtension ts = new TimestampExtension();
            ts.setTimestamp(parseTimestamp(timestamp));
            packet.addExtension(ts);
            processStanzaNow(packet);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Smack's entry point. Because it is synchronized on the same instance as processStanzaNow,
     * the nested call simply re-enters the lock.
     */
    @Override
    public synchronized void processStanza(Stanza packet) throws SmackException.NotConnectedException,
            InterruptedException, SmackException.NotLoggedInException {
        processStanzaNow(packet);
    }

    /**
     * Handles a new-admin event for a group with a roster. An empty participant list does nothing.
     * When the event gives only an item id, the admin's JID is looked up from the stored group
     * users. After the vCard check, a privilege system message is stored, the user's flag is set
     * to "o" (the marker handleGroupEvent gives the event's sender), and both changes are
     * announced.
     */
    public void handleNewAdmin(String from, String adminTo, List<Participant> participants, String timestamp) {

        if (!DatabaseHub.contactRepository.hasRoster(from) ||
                ListUtils.isListEmpty(participants)) {
            return;
        }

        final Participant participant = participants.get(0);

        String jid = participant.getJid();
        String id = participant.getId();

        if (jid == null) {
            GroupUserManager userDataRepository = DatabaseHub.groupUserManager;
            GroupUser databaseUser = userDataRepository.findByJidAndItemId(from, id);
            if (databaseUser != null) {
                jid = databaseUser.getUserJid();
            }
        }

        final String adminJid = jid;
        ContactManager.INSTANCE.checkIfNeedToFetchVcard(jid, new ContactManager.VCardCallback() {
            @Override
            public void onVCardResult(Vcard vCard) {
                Message message = MessageFactory.groupAdminPrivilegeMessage(from, adminTo, adminJid);
                message.setIsDeleted(false);
                DatabaseHub.messageRepository.insertMessage(message);

                GroupUserManager userDataRepository = DatabaseHub.groupUserManager;
                userDataRepository.updateAdminFlag(from, adminJid, "o");
                DatabaseHub.recentChatManager.addRecent(message.getMid(), from, "groupchat", 0, message.getAllMessageInfo());
                sendIncomingMessage(message);
                sendGroupAdminChanged(from, adminJid);

            }
        });

    }

    /**
     * Builds a groupchat ChatMessage from a MIX post: the body is decrypted using the message id,
     * the sender is the bare threadId, and the chat user is the group's bare JID. It is then
     * handed to handleIncomingChat. The delay element is converted from its XML with org.json's
     * XML parser, so it has a different JSON shape from the one delayToJson produces.
     */
    public void sendGroupMessageToSender(org.jivesoftware.smack.packet.Message packet, String str_message_body, String message_id,
                                         String receivedTimeStamp, String threadId) {
        Logger.logError(TAG, "stanzaHandlerSendGroupMsgToSender");
        try {
            ChatMessage chatMessage = new ChatMessage();

            chatMessage.setChatType("groupchat");
            chatMessage.setMsgBody(SecurityUtils.decryptWithDefaultIv(str_message_body, message_id));
            chatMessage.setGroupChatSender(SecurityUtils.beforeSlash(threadId));
            chatMessage.setChatUser(SecurityUtils.beforeSlash(getFromJid(packet)));
            chatMessage.setMid(message_id);
            chatMessage.setMsgTime(receivedTimeStamp);
            ExtensionElement delayExtension = packet.getExtension("delay", "urn:xmpp:delay");
            if (delayExtension != null) {
                try {
                    chatMessage.setDelay(XML.toJSONObject(delayExtension.toString()));
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }

            handleIncomingChat(chatMessage);

        } catch (Exception e) {
            Logger.logError(TAG, "stanzaHandlerSendGroupMsgToSender:" + e.getCause());
            DebugLog.logError(e);
        }
    }


    /**
     * Compares a group's stored vCard with an updated contact and saves the contact. It then
     * publishes the new information and writes a system message for each changed name, icon or
     * description. Nothing happens while the "group_creating" preference is non-empty or when the
     * group has no roster.
     */
    public void updateGroupProfile(String currentUserId, String from, String grpChatCreator, com.ixnenex.library.models.Contact contact) {
        Logger.debug(TAG, "updateGroupProfile " + currentUserId + "-" + from + "-" + contact.getDescription());

        String headerStr = AppPreferences.instance.getJsonString("group_creating");
        RosterManager dataRepository = DatabaseHub.contactRepository;

        if (dataRepository.hasRoster(currentUserId) && headerStr.isEmpty()) {
            Roster currentRoster = ParticipantHelper.getRosterByJid(currentUserId);
            String fromName = MessageHelper.getDisplayName(from);
            String currentModifiedProfile = "";
            String currentNickName = "", currentImage = "", currentDesc = "";

            if (currentRoster.getVcard() != null) {
                // Prefixing with "" turns a null stored value into the text "null". A group with
                // no stored nickname therefore always shows as renamed.
                currentNickName = "" + currentRoster.getVcard().getNickName();
                currentImage = "" + currentRoster.getVcard().getImage();
                currentDesc = "" + currentRoster.getVcard().getDescription();
            }

            dataRepository.saveContact(contact, "groupchat");

            // The contact has already been saved at this point, so a group with no stored vCard
            // still gets the new data, just without events or messages.
            if (currentRoster.getVcard() == null)
                return;

            Logger.debug(TAG, "updateGroupProfile " + currentModifiedProfile);

            String newName = "";
            boolean isNameChanged = false;
            if (!currentNickName.equals(contact.getNickName())) {
                currentModifiedProfile = fromName + " changed group name from -" + currentNickName + "- to -" + contact.getNickName() + "-";
                Logger.debug(TAG, "updateGroupProfile " + currentModifiedProfile);
                newName = contact.getNickName();
                isNameChanged = true;
            }

            String image_u = StringHelper.trimOrEmpty(contact.getImage());
            // Images are compared by their last path segment only. For example, "a/b/p1.jpg" and
            // "c/p1.jpg" both reduce to "p1.jpg" and count as unchanged.
            String image_profile_u[] = image_u.split("\\/");
            String image_current_u[] = currentImage.split("\\/");
            if (image_profile_u != null && image_profile_u.length > 0) {
                image_u = image_profile_u[image_profile_u.length - 1];
            }

            if (image_current_u != null && image_current_u.length > 0) {
                currentImage = image_current_u[image_current_u.length - 1];
            }

            boolean isImageChanged = false;
            if (!image_u.equals(currentImage)) {
                Logger.debug(TAG, "updateGroupProfile " + currentImage + "-" + image_u);
                TextUtils.isEmpty(contact.getImage());
                isImageChanged = true;
            }

            String newDesc = "";
            boolean isDescChanged = false;
            if (!currentDesc.equals(contact.getDescription())) {
                newDesc = contact.getDescription();
                currentModifiedProfile = fromName + " changed group description from -" + currentDesc + "- to -" + newDesc + "-";
                Logger.debug(TAG, "updateGroupProfile " + currentModifiedProfile);
                isDescChanged = true;
            }

            // The information-changed event is sent on every accepted update, even when nothing
            // differs.
            sendGroupInformationChanged(currentUserId, contact.getNickName(), contact.getImage(), contact.getDescription());

            if (isNameChanged) {
                Message message = MessageFactory.groupTitleChangedMessage(currentUserId, from, newName);
                message.setIsDeleted(false);
                DatabaseHub.messageRepository.insertMessage(message);
                DatabaseHub.recentChatManager.addRecent(message.getMid(), currentUserId, "groupchat", 0, message.getAllMessageInfo());
                sendIncomingMessage(message);
            }
            if (isImageChanged) {
                Message message = MessageFactory.changeGroupIconMessage(currentUserId, from);
                message.setIsDeleted(false);
                DatabaseHub.messageRepository.insertMessage(message);
                DatabaseHub.recentChatManager.addRecent(message.getMid(), currentUserId, "groupchat", 0, message.getAllMessageInfo());
                sendIncomingMessage(message);
            }
            if (isDescChanged) {
                Message message = MessageFactory.groupDescriptionChangedMessage(currentUserId, from, newDesc);
                message.setIsDeleted(false);
                DatabaseHub.messageRepository.insertMessage(message);
                DatabaseHub.recentChatManager.addRecent(message.getMid(), currentUserId, "groupchat", 0, message.getAllMessageInfo());
                sendIncomingMessage(message);
            }
        }
    }

    /**
     * Sends the participants request asynchronously and hands the reply to handleIqResponse with
     * all three callbacks. A failure while sending reports error 0 to the completion and profile
     * callbacks.
     */
    public void fetchGroupParticipants(String groupId, CompletionCallback callback, ProfileCallback profileCallback, ParticipantsCallback participantsCallback) {

        try {
            Logger.debug(TAG, "xmppGetGroupParticipants " + groupId);

            XMPPClient.INSTANCE.newAsyncCall(new GetParticipantsIQ(groupId), packet -> handleIqResponse(callback, profileCallback, participantsCallback, packet), null);
        } catch (Exception e) {
            DebugLog.logError(e);
            if (callback != null) callback.onError(0);
            if (profileCallback != null) profileCallback.onError(0);
        }
    }

    private void dispatchCarbonMessage(ChatMessage msg, boolean self, String broadcast_msgID, String receiving_user, String strUserID) {
        // stat is false here, so self carbons from onCarbonMessage are stored but not announced.
        // Copies received from others are still announced.
        handleCarbonMessage(msg, self, false, broadcast_msgID, receiving_user, strUserID);
    }

    private void postMessageDelivered(String chatUser, String messageId, String receivedTimeStamp) {
        // The chat user and message id swap places for onMessageDelivered, which then runs on the
        // main thread.
        MainThread.INSTANCE.run(() -> onMessageDelivered(messageId, receivedTimeStamp, chatUser));
    }

    final void sendResponse(final ServiceEnvelope response) {
        // Every bus event raised in this class is posted on the main thread through this method.
        MainThread.INSTANCE.run(() -> dispatchResponse(response));
    }

    public interface ParticipantsCallback {
        /**
         * Receives the participant list once a participants IQ has been stored successfully. It is
         * not called when the request fails.
         */
        void onParticipants(List<Participant> participant);
    }

    public interface ReceiptListener {
        /**
         * Receives stanzas that carry a "userblocked" receipt: the message itself, or the carbon
         * wrapper.
         */
        void onReceipt(org.jivesoftware.smack.packet.Message message);
    }
}
