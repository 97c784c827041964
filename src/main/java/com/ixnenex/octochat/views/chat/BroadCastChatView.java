/*
 * Runs a broadcast-list chat on top of the group chat view. setChat builds a fresh chat model from
 * an AChat and loads the recipients without the admin. Each outgoing message is flagged as a
 * broadcast. After a successful send, each recipient's own chat is reloaded with its latest stored
 * message. getChatName and onChatUserAdded read chatModel without a null check, so they depend on
 * setChat or the parent having set it first.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.json.JsonUtils;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;

import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class BroadCastChatView extends ChatGroupView {

    /**
     * Runs after a send. On success it walks the model's participant list, not the broadcast list,
     * and for each contact with an existing chat in ChatManager it reloads that chat's last
     * message from the message repository. Response and error are never read, so a failed send
     * leaves every chat as it was.
     */
    private void refreshParticipantLastMessages(boolean isSuccess, CoreResult response,
                                                ErrorResponse error) {
        if (isSuccess) {
            List<Contact> members = chatModel.getParticipants();
            // A null participant list means there is nothing to refresh.
            if (members != null) {
                for (Contact contact : members) {
                    AChat aChat = ChatManager.getInstance().getChat(contact.getId());
                    // Contacts with no chat in ChatManager are skipped; no chat is created for
                    // them.
                    if (aChat != null) {
                        aChat.setLastDbMessage(
                                DatabaseHub.messageRepository.getLastMessage(contact.getId()));
                    }
                }
            }
        }
    }

    /**
     * Sends the message as a broadcast with the group sender cleared, and passes a callback that
     * ignores the outcome. Without a chat model nothing is changed or sent.
     */
    @Override
    protected void trackSentMessage(com.ixnenex.model.Message message) {
        if (chatModel == null) {
            return;
        }
        message.setIsBroadcastMessage(true);
        message.setGroupChatSender(null);
        ChatManager.getInstance().sendMessageDefault(message, chatModel.mChat, BroadCastChatView::ignoreResult);
    }

    /**
     * Has an empty body, for sends whose result needs no handling.
     */
    private static void ignoreResult(boolean isSuccess, CoreResult response,
                                     ErrorResponse error) {
    }

    /**
     * Stamps the message as a broadcast from the user's own contact with status "N". The chat user
     * is set only when a model exists. It then hides the reply preview and sends the message.
     * Unlike trackSentMessage, success here triggers refreshParticipantLastMessages.
     */
    @Override
    protected void prepareMessageForSend(com.ixnenex.model.Message msge, Author author) {
        msge.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
        msge.setStatus("N");
        msge.setIsBroadcastMessage(true);
        if (chatModel != null) {
            msge.setChatUser(chatModel.getId());
        }
        inputBar.hideReplyMessage();
        ChatManager.getInstance().sendMessageDefault(msge, chatModel.mChat,
                (isSuccess, response, error) -> refreshParticipantLastMessages(isSuccess, response, error));
    }

    /**
     * Removes the contact from the broadcast recipients only when the event's room id equals this
     * chat's id. A null model or id, another room, or a contact not in the list leaves the list
     * unchanged. Matching uses Contact.equals through indexOf and remove.
     */
    @Override
    public void onChatUserRemoved(String roomId, Contact contact) {
        if (chatModel != null && chatModel.getId() != null) {
            if (chatModel.getId().equals(roomId)) {
                List<Contact> paticipants = chatModel.getBroadcastParticipants();
                if (paticipants != null) {
                    int index = paticipants.indexOf(contact);
                    if (index >= 0 && index < paticipants.size()) {
                        paticipants.remove(contact);
                    }
                }
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
    }

    @Override
    protected String getChatName() {
        return chatModel.getBroadcastName();
    }

    /**
     * Replaces any earlier chat model with a new one wrapping aChat. It restores the draft and
     * registers the model with ChatActionController. For broadcasts it then hides the wallet
     * button, takes the recipient list as participants minus the admin, lists all messages and
     * sets chatId to "N/A". Non-broadcast chats get only the first steps.
     */
    @Override
    public void setChat(AChat aChat) {
        chatModel = new ChatModel();
        chatModel.mChat = aChat;
        currentChat = aChat;
        restoreDraft();

        ChatActionController.getInstance().setChatModel(chatModel);

        if (chatModel.isBroadcast()) {
            inputBar.setWalletHidden(true);
            this.participants = chatModel.getBroadcastParticipants();
            // The admin is not listed among the broadcast recipients
            Contact admin = chatModel.getAdmin();
            if (participants != null) {
                // Removal matches by equals, so an admin not in the list leaves it unchanged.
                participants.remove(admin);
            }
            listAllChatMessages();
            chatId = "N/A";
        }
    }

    /**
     * After the parent's setup, logs a screen event and clears every nav bar before showing only
     * the back button and this chat's header, with the header enabled. It also hides the
     * non-participant label and shows the input bar, so typing is available whenever this screen
     * appears.
     */
    @Override
    public void viewWillAppear(final Boolean animated) {
        super.viewWillAppear(animated);
        App.instance.logMissedCallEvent("ViewBroadcastChatScreen");
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.showChat(chatModel);
        mNavigationView.navBar.chatProfileView.setUIEnabled(true);
        nonParticipantLabel.setVisibility(View.GONE);
        inputBar.show();
    }

    /**
     * Instead of fetching a last-seen time, this rebuilds profileData with the isBroad flag and,
     * when a model exists, the title, this.author as admins, the recipients and the picture URL.
     * It then stores the result on chatModel.mProfileData. A null contactAuthor returns before
     * profileData is touched. A null model leaves profileData holding only the flag, with nothing
     * stored on a model.
     */
    @Override
    protected void requestLastSeen() {
        if (contactAuthor == null) {
            return;
        }

        profileData = new JSONObject();
        JsonUtils.putObject(profileData, "isBroad", true);

        if (chatModel != null) {
            JsonUtils.putString(profileData, "groupTitle", chatModel.getBroadcastName());
            JsonUtils.putObject(profileData, "admins", this.author);
            JsonUtils.putObject(profileData, "participants", chatModel.getBroadcastParticipants());
            JsonUtils.putString(profileData, "groupPicture", chatModel.getPictureUrl());
            chatModel.mProfileData = profileData;
        }
    }

    @Override
    public void onChatUserAdded(String roomId, Contact contact) {
        if (chatModel.getId() != null) {
            chatModel.getId().equals(roomId);
        }
    }

    /**
     * Returns the shared ThemeHelper map as is, not a copy, so callers must not change it.
     */
    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        return ThemeHelper.broadcastMenuItems;
    }

    @Override
    public void onChatInformationChangeReceived(String roomId, String action, String title,
                                                String description, String picture, boolean updateTypeAdd) {
        super.onChatInformationChangeReceived(roomId, action, title, description, picture, updateTypeAdd);
    }

    /**
     * Back navigation here only raises the navigation flag, the same call the media and share
     * callbacks make after sending.
     */
    @Override
    protected void navigateBack() {
        setNavigationFlag(true);
    }

    /**
     * Empty override, so the parent's mention handling does not run for broadcasts.
     */
    @Override
    protected void onMentionTextChanged(CharSequence s, int start, int before, int count) {

    }

    public BroadCastChatView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }
}
