/*
 * Runs a group chat screen on top of ChatView. It loads the roster, colours members, builds
 * system-message text for group events, and starts group calls. Mention tagging runs in the input
 * field, and input is blocked for anyone no longer in the group. setChat builds the model and
 * snapshots participants and admins, then calls loadGroupParticipants. That method fetches group
 * details, rebuilds the GroupChat roster from the database and looks up missing phone numbers. It
 * also assigns member colours and starts a single-thread executor that fetches each member's vcard
 * one after another. Observer callbacks for roster, admin, member and info changes update the
 * model, navigation bar and suggestion list. The loadingInProgress flag and the taggingView are
 * the main state these paths share.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.CommonUtils;
import app.util.Logger2;
import app.util.PrefsStore;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.core.components.ChatHeaderView;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.navigation.ChatNavigationBar;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.components.MentionSuggestionView;
import com.ixnenex.octochat.views.chat.holders.DateHeaderHolder;
import com.ixnenex.octochat.views.chat.holders.IncomingGroupMessageHolder;
import com.ixnenex.octochat.views.chat.holders.OutGoingMessageHolder;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import app.call2.ContactApi;
import app.call2.GroupManager;
import app.calling.GroupCallContactsView;
import app.callback.CompletionCallback;
import app.chat.mapping.MessageMapper;
import app.chat.send.ChatController;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.VcardListListener;
import app.listener.VcardListener;
import app.mention.MentionInfo;
import app.mention.MentionParser;
import app.mention.TagEditText;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGroupView extends ChatView implements Core.ParticipantsObserver {

    private static final String TAG2 = ChatGroupView.class.getSimpleName();

    /**
     * Created anew by each refreshChatInBackground call to run collectParticipantVcards off the
     * main thread. It is shut down and cleared in viewWillDisappear only when that call passes
     * isLast as false.
     */
    private ExecutorService participantVcardExecutor;
    /**
     * Number of distinct member ids placed in the batch by collectParticipantVcards. It caps the
     * indexes that fetchVcardsSequentially will walk.
     */
    private int pendingVcardCount;

    /**
     * Fetches one profile at a time. Each fetchProfile callback removes the key it handled and
     * recurses with index + 1, so the next request starts only after the previous one answers.
     * Example: with three ids, indexes 0, 1 and 2 each fetch, and index 3 ends the chain. The
     * chain advances only from inside onVcard, so finishParticipantsLoad is posted only after
     * every callback has come back.
     */
    private void fetchVcardsSequentially(JSONObject batch, int index) {

        // Stops when every counted key has been handled, or when there is no batch or it is empty.
        // The end step is posted to the main thread because this may run on the executor thread or
        // inside a fetch callback.
        if (index > pendingVcardCount - 1 || batch == null || batch.length() == 0) {
            postToMainThread(this::finishParticipantsLoad);
            return;
        }

        // Processed keys are removed in the callback, so the first remaining key is always one
        // that has not been fetched yet.
        String key = batch.keys().next();

        com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().fetchProfile(key, new VcardListener() {
            @Override
            public void onVcard(Vcard vcard) {

                // After processing current, fetch the next one
                int nextIndex = index + 1;

                // Remove processed key to avoid reprocessing
                batch.remove(key);

                // Recursive call with incremented index
                fetchVcardsSequentially(batch, nextIndex);
            }
        });
    }

    /**
     * Ends the loading state started by refreshChatInBackground. It shows the chat status again,
     * redraws the navigation bar with the current call ability, clears loadingInProgress and
     * redraws the message list. Runs on the main thread through postToMainThread.
     */
    private void finishParticipantsLoad() {
        if (mNavigationView != null) {
            mNavigationView.setChatStatusHidden(false);
            mNavigationView.showChatModel(chatModel, canStartGroupCall());
        }
        loadingInProgress = false;
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a JSON object keyed by contact id, participants first and then admins, skipping null
     * contacts and null ids. Example: participants A and B with admins B and C give the keys A, B
     * and C, so pendingVcardCount is 3. When both lists yield nothing, no fetch starts and
     * finishParticipantsLoad is not posted from here.
     */
    private void collectParticipantVcards() {
        JSONObject batch = new JSONObject();

        if (participants != null && participants.size() > 0) {
            for (Contact participant : participants) {
                if (participant != null && participant.getId() != null) {
                    // The has check keeps each id once, so someone who is both participant and
                    // admin is fetched a single time.
                    if (!batch.has(participant.getId())) {
                        JsonUtils.putObject(batch, participant.getId(), participant);
                    }
                }
            }
        }

        if (admins != null && admins.size() > 0) {
            for (Contact admin : admins) {
                if (admin != null && admin.getId() != null) {
                    if (!batch.has(admin.getId())) {
                        JsonUtils.putObject(batch, admin.getId(), admin);
                    }
                }
            }
        }

        // The count is fixed before the chain starts, because the chain compares each index
        // against it.
        if (batch.length() > 0) {
            pendingVcardCount = batch.length();
            fetchVcardsSequentially(batch, 0);
        }
    }

    /**
     * Taken from isRtlLayout in initContext. When true, names and numbers in group system messages
     * get an LTR mark, and some events pick the "by you" or "you were added" wording.
     */
    private boolean maskNames;

    /**
     * Maps member id to an ARGB colour. Filled by assignMemberColors and read by convertToMessage
     * to tint each author's messages.
     */
    protected HashMap<String, Integer> participantColors;
    /**
     * Snapshots of the model's participants and admins taken in setChat. They are used for colour
     * assignment and vcard collection. onParticipantsChanged receives lists of the same names as
     * parameters and does not write to these fields.
     */
    protected List<Contact> participants, admins;
    protected MessageHolders messageHolders;
    /**
     * Set by the editor action listener to true only for an Enter key-down. onMentionTextChanged
     * reads it to skip tag removal on that edit and then resets it.
     */
    protected boolean enterPressed;
    /**
     * Set on each mention text change and used as the start of the substring passed to the
     * suggestion filter.
     */
    private int mentionStart; // represents the index of the '@' sign in the mention text
    /**
     * Set true by every text change so that the next selection callback passes through without
     * snapping the cursor. The selection listener clears it again.
     */
    protected boolean ignoreSelectionChange;
    /**
     * viewHidden tracks appear and disappear. loadingInProgress is true from setChat or
     * refreshChatInBackground until loading finishes, and viewWillAppear uses it to keep the chat
     * status hidden.
     */
    protected boolean viewHidden, loadingInProgress;
    /**
     * Mention suggestion list, created in initMenuView and filled with group vcards by
     * TagVcardsCallback and addUserAfterFetch.
     */
    protected MentionSuggestionView taggingView;
    /**
     * Overlay shown in place of the input bar by setInputBlocked(true).
     */
    protected TextView nonParticipantLabel;
    /**
     * Collects group-creation header messages met while building system texts, so that repeated
     * "group_creation" entries can be dropped. Cleared when the view disappears.
     */
    protected List<Message> groupHeaderMessages;

    public ChatGroupView(@NonNull Context context) {
        super(context);
    }

    /**
     * Adds the non-participant label over the input area and hooks three listeners on the input:
     * Enter detection, cursor snapping around mention tags, and re-layout of the suggestion list
     * when the input bar is measured.
     */
    @Override
    protected void initContext(Context context) {

        super.initContext(context);
        maskNames = isRtlLayout();
        nonParticipantLabel = new TextView(context);
        nonParticipantLabel.setText(localize("no_longer_group_participant"));
        applyFont(nonParticipantLabel, 0, 17, getColor("text_color"));
        // Full width, 70dp high, at the bottom, so the label covers the input bar
        // area when input is blocked.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(70));
        lp.gravity = Gravity.BOTTOM;
        nonParticipantLabel.setGravity(Gravity.CENTER);
        nonParticipantLabel.setLayoutParams(lp);
        // Starts GONE. setInputBlocked later toggles it between VISIBLE and INVISIBLE.
        nonParticipantLabel.setVisibility(View.GONE);
        nonParticipantLabel.setBackgroundColor(getColor("app_bg"));
        // A clickable view consumes touches, so taps on the label do not reach the hidden input
        // bar beneath it.
        nonParticipantLabel.setClickable(true);
        // Added after the views created by super, and FrameLayout draws later children on top, so
        // the label covers the input bar.
        addView(nonParticipantLabel);

        // Records whether the last editor action was an Enter key-down. Returning false leaves the
        // default handling of the action in place.
        inputBar.messageInput.getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {

                // event is null for soft-keyboard IME actions, which are not an Enter key-down.
                if (event == null) {
                    enterPressed = false;
                    return false;
                }
                int keyCode = event.getKeyCode();
                int action = event.getAction();
                enterPressed = (keyCode == KeyEvent.KEYCODE_ENTER && action == KeyEvent.ACTION_DOWN);
                return false;
            }
        });
        // Keeps the cursor out of the middle of a mention tag by snapping it to the nearer end.
        // Example: a link from 10 to 20 has width 10 and half 5. selStart 16 is at least 15 and
        // moves to 20, while selStart 12 moves to 10. Both selection positions are logged at error
        // level on every call.
        inputBar.messageInput.getInputField().selectionListener = new TagEditText.SelectionListener() {
            @Override
            public void onSelectionChange(int selStart, int selEnd) {
                Logger2.error(TAG2, "-->selStart=" + selStart);
                Logger2.error(TAG2, "-->selEnd=" + selEnd);
                TagEditText tv = inputBar.messageInput.getInputField();
                MentionInfo link = tv.linkAt(selStart);
                // Outside a link, at position 0, or right after a text change, the selection is
                // forwarded unchanged. The ignore flag is cleared on this path, so it only
                // suppresses one callback.
                if (link == null || selStart == 0 || ignoreSelectionChange) {
                    ignoreSelectionChange = false;
                    tv.notifySelectionChanged(selStart, selEnd);
                } else {
                    int linkStart = link.start;
                    int linkEnd = link.end;
                    int width = linkEnd - linkStart;
                    int half = width / 2;
                    if (selStart >= linkStart + half) {
                        int length = tv.getText().length();
                        // Clamps to the text length, because setSelection beyond the end of an
                        // EditText throws IndexOutOfBoundsException.
                        if (linkEnd > length) {
                            tv.setSelection(length, length);
                        } else {
                            tv.setSelection(linkEnd, linkEnd);
                        }
                    } else {
                        // Clamps a negative link start to 0 for the same reason.
                        if (linkStart < 0) {
                            tv.setSelection(0, 0);
                        } else {
                            tv.setSelection(linkStart, linkStart);
                        }
                    }
                }
            }
        };

        // Only onMeasured acts. It re-lays out the suggestion list after the input bar's size
        // changes, for example when the input grows to more lines.
        inputBar.sizeListener = new ChatInputBar.InputSizeListener() {
            @Override
            public void onSelectionChange(int start, int end) {

            }

            @Override
            public void onMeasured() {
                postLayoutUpdate();
            }
        };

    }

    /**
     * Registers this view so onParticipantsChanged is called. The observer is removed in
     * viewWillDisappear when isLast is false.
     */
    @Override
    protected void registerObservers() {
        super.registerObservers();
        Core.INSTANCE.addParticipantsObserver(this);
    }

    /**
     * Creates the mention suggestion list in the container, raised by 15dp elevation and hidden at
     * first. Its listener turns a chosen vcard into a tag in the input text.
     */
    @Override
    protected void initMenuView() {

        super.initMenuView();
        taggingView = new MentionSuggestionView(getContext());
        container.addView(taggingView);
        taggingView.setElevation(dpToPx(15));
        taggingView.hide();
        taggingView.listener = new MentionSuggestionView.OnVCardSelectedListener() {
            @Override
            public void onVCardSelected(Vcard vCard, String name) {

                // Works out the name to show for the chosen member. It starts from the vcard's
                // phone name, and falls back to the contact manager's display name when that name
                // is empty or is only the member's own number.
                if (vCard != null && vCard.getJid() != null) {

                    String jid = vCard.getJid();
                    String jidNormalized = CommonUtils.normalizeContact(jid);
                    String localName = vCard.getPhoneName();
                    String phoneName = CommonUtils.stripPhoneSymbols(localName);
                    String jidNameStripped = CommonUtils.stripPhoneSymbols(jidNormalized);
                    if (localName == null || localName.isEmpty() || phoneName.equalsIgnoreCase(jidNameStripped)) {
                        localName = ChatContactManager.getInstance().getDisplayNameById(jidNormalized);
                    }

                    // A name that is just the member's number is not kept. In that case the vcard
                    // nickname is used instead.
                    if (localName != null && !com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(CommonUtils.stripPhoneSymbols(localName), MessageHelper.stripDomain(jid))) {
                        vCard.setPhoneName(localName);
                    } else {
                        localName = vCard.getNickName();
                    }

                    // The tag text and its vcard are registered with the input field before the
                    // text is rewritten, so MentionParser can later map "@name" back to the
                    // member.
                    if (localName != null) {
                        final TagEditText tv = inputBar.messageInput.getInputField();
                        String item_t = "@" + localName;
                        tv.addTaggedItem(item_t, vCard);
                        tv.addTagText(item_t);

                        // Locate the '@' that started this mention and replace it with the full tag
                        String sourceString = tv.getText().toString();
                        int length = sourceString.length();

                        // Walks back from the character before the cursor to the nearest '@'.
                        // Example: in "hi @jo" with the cursor at 6, the walk checks 'o', 'j',
                        // then '@' at 3. When no '@' is found, previous ends at -1 and the text is
                        // left unchanged.
                        int start = tv.getSelectionEnd();
                        if (start <= length) {
                            int previous = start - 1, position;
                            char cursor = '\0';

                            while (previous >= 0 && previous < length) {
                                cursor = sourceString.charAt(previous);
                                if (cursor == '@') {
                                    break;
                                }
                                previous--;
                            }

                            position = previous;

                            previous = previous - 1;
                            if (position >= 0 && cursor == '@') {
                                String replacement = " @" + localName + " ";
                                // When the '@' starts the text or follows a space, no extra
                                // leading space is added. Otherwise one is added: "hi @jo" becomes
                                // "hi @Name ", while "hi@jo" becomes "hi @Name ". A space at index
                                // 0 is not checked because previous must be above 0.
                                if (position == 0 || ((previous > 0) && sourceString.charAt(previous) == ' ')) {
                                    replacement = "@" + localName + " ";
                                }

                                String newText = new StringBuilder(sourceString).replace(position, start, replacement).toString();
                                tv.setText(newText);
                            }
                        }
                    }
                }
                // The list is hidden after any selection, including one with a null or id-less
                // vcard.
                if (taggingView.isVisible()) {
                    taggingView.slideOut();
                }
            }
        };

    }

    /**
     * Besides the base handling, hides the suggestion list once the input becomes empty.
     */
    @Override
    protected void onInputCleared(Editable sourceEditor) {

        super.onInputCleared(sourceEditor);
        String strEdit = sourceEditor.toString();
        if (strEdit.isEmpty() && taggingView.isVisible()) {
            taggingView.slideOut();
        }
    }

    /**
     * Stamps the user's own contact id as group sender and sends through ChatManager against the
     * current chat. Returns without sending when there is no chat model.
     */
    @Override
    protected void trackSentMessage(Message sentMessage) {

        if (chatModel == null){
            return;
        }

        String memberSender = ChatContactManager.getInstance().getOwnContact().getId();
        sentMessage.setGroupChatSender(memberSender);
        ChatManager.getInstance().sendMessageDefault(sentMessage, chatModel.mChat, ChatGroupView::onGroupMessageSent);
    }

    private static void onGroupMessageSent(boolean success, CoreResult result, ErrorResponse error) {

    }

    /**
     * Handles mention typing on each text change. A pure deletion that did not come from Enter and
     * leaves the cursor inside a tag removes the whole tag and its tagged item. Any other edit
     * finds the mention around the cursor, filters the group vcards by that text, and slides the
     * suggestion list in or out.
     */
    protected void onMentionTextChanged(CharSequence sourceEntry, int position, int lengthBefore, int lengthAfter) {
        // Set first so that the selection callback caused by this edit does not snap the cursor.
        ignoreSelectionChange = true;
        final TagEditText etInput = inputBar.messageInput.getInputField();
        // lengthAfter of 0 means characters were only removed. The Enter check stops a newline
        // action from deleting a tag.
        if (lengthAfter == 0 && !enterPressed) {
            int cursorPosition = etInput.getSelectionStart();
            MentionInfo ml = etInput.linkAt(cursorPosition);
            if (ml != null && ml.rawName != null) {
                (etInput).removeLink(ml);
                etInput.highlightLinks();
                etInput.removeTaggedItem(ml.rawName.toString());
                return;
            }
        }
        // Cleared so the Enter state applies to one edit only.
        enterPressed = false;
        String entryString = sourceEntry.toString();
        int cursorPosition = etInput.getSelectionStart();
        mentionStart = MentionParser.findPreviousMention(cursorPosition, sourceEntry.toString());
        try {
            // With no later mention, the fragment runs to the end of the text.
            int mentionEnd = MentionParser.findNextMention(mentionStart, entryString);
            if (mentionEnd == -1) {
                mentionEnd = entryString.length();
            }

            String sub;
            // A start of -1 or a start past the end makes substring throw. The fragment then falls
            // back to an empty string, and the list shows whatever the filter returns for it.
            try {
                sub = entryString.substring(mentionStart, mentionEnd);
            } catch (Exception ex) {
                sub = "";
                DebugLog.logError(ex);
            }

            // The list is shown only while the filter returns at least one vcard. An empty or null
            // result slides it out.
            List<Vcard> filteredVCards = taggingView.filterVCards(sub);
            if (filteredVCards != null && filteredVCards.size() > 0) {
                if (!taggingView.isVisible()) {
                    taggingView.slideIn();
                }
            } else if (filteredVCards == null || filteredVCards.size() == 0) {
                if (taggingView.isVisible()) {
                    taggingView.slideOut();
                }
            }
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    /**
     * Sets the ignore flag after the base handling so the following selection callback passes
     * through.
     */
    @Override
    protected void onInputTextChanged(CharSequence sourceText, int position, int before, int count) {

        super.onInputTextChanged(sourceText, position, before, count);
        ignoreSelectionChange = true;
    }

    /**
     * Gives each participant a colour by position. The entry at index i of a 300-colour palette
     * goes to the i-th participant. The palette is generated once with random RGB values and
     * stored in preferences under "membersColors", so each position keeps its colour across
     * sessions. Example: the third participant gets palette entry 2. nextInt(255) yields 0 to 254
     * per channel.
     */
    protected void assignMemberColors() {

        JSONArray finalColors;
        Random rgbGenerator = new Random();

        String colorsArrayStr = PrefsStore.getString("membersColors");
        if (colorsArrayStr != null && !colorsArrayStr.isEmpty()) {
            finalColors = JsonUtils.parseJsonArray(colorsArrayStr);
        } else {
            // Generate a palette of member colors and store it
            finalColors = new JSONArray();
            for (int i = 0; i < 300; i++) {
                finalColors.put(Color.rgb(rgbGenerator.nextInt(255), rgbGenerator.nextInt(255), rgbGenerator.nextInt(255)));
            }
            PrefsStore.putString("membersColors", finalColors.toString());
        }

        if (participants != null && participants.size() > 0) {

            Contact mItem;
            String memberId;
            int color, participantCount = participants.size();
            participantColors = new HashMap<>();

            for (int i = 0; i < participantCount; i++) {
                mItem = participants.get(i);
                if (mItem != null) {
                    memberId = mItem.getId();
                    // If the stored palette cannot be parsed (null) or is shorter than the roster,
                    // that member gets a new random colour, which is not stored.
                    if (finalColors != null && finalColors.length() > i) {
                        color = finalColors.optInt(i);
                        participantColors.put(memberId, color);
                    } else {
                        int randomColor = Color.rgb(rgbGenerator.nextInt(255), rgbGenerator.nextInt(255), rgbGenerator.nextInt(255));
                        participantColors.put(memberId, randomColor);
                    }
                }
            }
        }
    }

    /**
     * Maps the receipt code to a status label and queues the status update on
     * QueueRegistry.chatQueue instead of running it inline. The message's group sender is passed
     * as the first argument.
     */
    @Override
    protected void sendHashedMessage(Message hashedMessage, String receiptCode) {

        String messageId = hashedMessage.getMid();
        String groupChatSender = hashedMessage.getGroupChatSender();

        String newStatus = MessageMapper.getReceiptLabel(receiptCode);
        QueueRegistry.chatQueue.post(()->sendGroupTextMessage(groupChatSender, messageId, newStatus));
    }

    /**
     * Forwards to ChatController.updateMessageStatus with null as the last argument.
     */
    private static void sendGroupTextMessage(String chatId, String msgId, String fStatus) {
        ChatController.getInstance().updateMessageStatus(chatId, msgId, fStatus, null);
    }

    /**
     * Prepares an outgoing group message and sends it. It sets the user's own id as group sender,
     * sets status "N", embeds any reply, records the message as the chat's last message and gives
     * it the chat id.
     */
    @Override
    protected void prepareMessageForSend(Message messageObj, Author authorObj) {

        inputBar.hideReplyMessage();

        String memberSender = ChatContactManager.getInstance().getOwnContact().getId();
        messageObj.setGroupChatSender(memberSender);
        messageObj.setStatus("N");
        // A quoted reply is embedded as event_message inside the JSON body, with event_type set to
        // event_share. If the body does not parse as JSON, it becomes a new object holding only
        // event_message.
        if (inputBar.replyMessage != null) {
            Message replyObj = inputBar.replyMessage;
            if (replyObj != null) {
                JSONObject replyMessageObject = MessageBodyHelper.getEventMessageBody(replyObj);
                JSONObject msgBodyObject = JsonUtils.parseJsonObject(messageObj.getMsgBody());
                if (replyMessageObject != null) {
                    JsonUtils.putString(replyMessageObject, "event_type", "event_share");
                    if (msgBodyObject == null) {
                        msgBodyObject = new JSONObject();
                    }
                    JsonUtils.putJsonObject(msgBodyObject, "event_message", replyMessageObject);
                    messageObj.setMsgBody(msgBodyObject.toString());
                }
            }
        }
        lastSeenTime += 1L;
        // The message is recorded as the chat's last message only when both the model and its chat
        // exist.
        if (chatModel != null) {
            if (chatModel.mChat != null) {
                chatModel.mChat.setLastDbMessage(messageObj);
                messageObj.setChatUser(chatModel.getId());
            }
        }

        ChatManager.getInstance().sendMessageDefault(messageObj, chatModel.mChat, ChatGroupView::onShareMessageSent);
    }

    private static void onShareMessageSent(boolean success, CoreResult result, ErrorResponse error) {

    }

    /**
     * Registers content type 1 with the group incoming holder and the outgoing holder. Images use
     * the same two layouts, plus a date header holder. The result is also kept in messageHolders.
     */
    @Override
    protected MessageHolders getMessageHolders() {
        messageHolders = new MessageHolders();
        messageHolders.registerContentType(
                (byte) 1,
                IncomingGroupMessageHolder.class,
                net.gochat.app.R.layout.chat_group_incoming_message,
                OutGoingMessageHolder.class,
                net.gochat.app.R.layout.chat_outgoing_message,
                holderConfig)
                .setIncomingImageConfig(IncomingGroupMessageHolder.class, net.gochat.app.R.layout.chat_group_incoming_message);
        messageHolders.setOutcomingImageConfig(OutGoingMessageHolder.class, net.gochat.app.R.layout.chat_outgoing_message);
        messageHolders.setDateHeaderConfig(DateHeaderHolder.class, net.gochat.app.R.layout.date_header);

        return messageHolders;
    }

    /**
     * Sets key 3 to the mute or unmute label and key 7 to "exit_group" for participants or
     * "delete_group" otherwise. It writes into ThemeHelper.groupMenuItems itself and returns that
     * map, so later readers of the map see the last values set here.
     */
    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        TreeMap<Integer, String> groupMenuItems = ThemeHelper.groupMenuItems;
        if (chatModel != null && chatModel.isChatMuted()) {
            groupMenuItems.put(3, "unmute_notifications");
        } else {
            groupMenuItems.put(3, "mute_notifications");
        }
        if (chatModel != null && chatModel.isParticipant()) {
            groupMenuItems.put(7, "exit_group");
        } else {
            groupMenuItems.put(7, "delete_group");
        }
        return groupMenuItems;
    }

    /**
     * Returns null until initMenuView has created the suggestion list.
     */
    public List<Vcard> getTaggingList() {
        return taggingView == null ? null : taggingView.getTagsVCards();
    }

    /**
     * Starts a group call from the current roster. It skips blank ids and the user's own id.
     * Contacts that isContactKnown accepts go to a name list, and others are added to members,
     * capped at 3. A roster of more than four opens a contact picker with the full list. Otherwise
     * a call event is sent. Example: self plus A (known) plus B and C (not known) gives members
     * [B, C] and blockedNames set to A's name.
     */
    protected void startGroupCall(boolean isVideo) {

        if (chatModel == null) {
            return;
        }

        List<Contact> participants = chatModel.getParticipants();
        if (participants == null || participants.size() == 0) {
            return;
        }

        JSONArray members = new JSONArray();
        int participantsCount = participants.size();

        List<Contact> acceptedParticipants = new ArrayList<>();
        List<String> acceptedParticipantsNames = new ArrayList<>();
        for (int i = 0; i < participantsCount; i++) {

            Contact contact = participants.get(i);
            String jid = contact.getId();
            String phoneNo = contact.getMobileNumber();
            boolean isAllowed = com.ixnenex.octochat.backend.managers.ChatManager.getInstance().isContactKnown(jid);

            // isAllowed is computed before this check, but blank and own ids are skipped before
            // anything is added.
            if (jid == null || jid.isEmpty() || ChatContactManager.getInstance().isCurrentUserId(jid)) {
                continue;
            }

            String uname = MessageHelper.stripDomain(jid);
            // A missing number, or one that matches the id, is replaced by the number Core holds
            // for the username.
            if (phoneNo == null || phoneNo.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, phoneNo)) {
                phoneNo = Core.INSTANCE.getPhoneNumberWithUsername(uname);
            }

            if (isAllowed) {

                String name = ContactDisplay.getDisplayName(contact);
                if (StringHelper.isNullOrEmptyString(name)) {
                    name = ChatContactManager.getInstance().getDisplayName(phoneNo, uname);
                }

                acceptedParticipantsNames.add(name);
                acceptedParticipants.add(contact);
            } else if (members.length() < 3) {
                JSONObject member = new JSONObject();
                JsonUtils.putString(member, "username", uname);
                JsonUtils.putString(member, "mobileNumber", phoneNo);
                members.put(member);
            }
        }

        String joined_trimmed = TextUtils.join(", ", acceptedParticipantsNames);
        // The count includes the user and any skipped entries, so five roster entries always open
        // the picker.
        if (participantsCount > 4) {
            GroupCallContactsView callView = new GroupCallContactsView(getContext());
            callView.setCallMembers(participants);
            setNavigationViewItemState(callView, true);
        } else {

            JSONObject options = new JSONObject();
            JsonUtils.putObject(options, "isGroupCall", true);
            JsonUtils.putObject(options, "members", members);
            JsonUtils.putObject(options, "isVideo", isVideo);
            JsonUtils.putString(options, "blockedNames", joined_trimmed);
            if (isVideo) {
                NotificationHub.dispatch("VIDEO_CALL", options);
            } else {
                NotificationHub.dispatch("OUTGOING_AUDIO_CALL", options);
            }
        }
    }

    /**
     * Runs the base handling first, then mention detection with the same arguments.
     */
    @Override
    protected void onInputTextChanged2(CharSequence sourceText, int position, int before, int count) {

        super.onInputTextChanged2(sourceText, position, before, count);
        onMentionTextChanged(sourceText, position, before, count);
    }

    /**
     * Loads the group's vcards for mention suggestions. TagVcardsCallback hands them to
     * taggingView. viewWillAppear calls this 500 ms after a fresh appearance.
     */
    private void loadChatVcards() {
        ChatManager.getInstance().loadGroupParticipantsAsync(chatModel.getId(), new TagVcardsCallback(this));
    }

    /**
     * Applies a member-added event that already has a phone number. Events for other chats, or
     * when the model is not a group, are ignored. A bus action asks for the group participants to
     * be updated, and input is unblocked when the added member is the user. The member is appended
     * to the loaded suggestion vcards, or the full list is loaded when none are loaded yet.
     */
    protected void addUserAfterFetch(String chatJid, Contact participant) {

        if (chatModel == null || chatModel.getId() == null || !chatModel.isGroup()) {
            return;
        }

        if (!chatModel.getId().equals(chatJid)) {
            return;
        }

        BusSingleton.INSTANCE.postAction(ServiceMessages.updateGroupParticipants(chatJid));
        if (chatModel.isSelf(participant)) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
            // Unblock the chat for myself when joined a group again;
            setInputBlocked(false);
        }
        final List<Vcard> tags = taggingView.getTagsVCards();
        if (tags != null && tags.size() != 0) {
            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().addVcard(tags, participant);
        } else {
            ChatManager.getInstance().loadGroupParticipantsAsync(chatModel.getId(), new VcardListListener() {
                @Override
                public void onVcardsLoaded(List<Vcard> vCards) {
                    taggingView.setVCards(vCards);
                }
            });
        }
    }

    /**
     * Updates the header and model after the base handling, for this chat only. The avatar reloads
     * only when the picture id differs from the model's current one, which is checked before the
     * model is overwritten. A null name leaves the title unchanged, but the picture and
     * description are stored even when null.
     */
    @Override
    public void onChatInformationChangeReceived(String chatJid, String chatName, String picId, String chatDesc, String adminJid, boolean isAdmin) {

        super.onChatInformationChangeReceived(chatJid, chatName, picId, chatDesc, adminJid, isAdmin);

        if (chatJid == null || chatModel == null || !chatModel.areEquals(chatJid)) {
            return;
        }

        if (mNavigationView != null) {
            if (picId != null && !picId.equals(chatModel.getChatPicture())) {
                mNavigationView.loadUserAvatar(picId, ChatModel.ChatType.GROUP);
            }
            if (chatName != null)
                mNavigationView.setChatName(chatName);
        }

        chatModel.setPictureUrl(picId);
        if (chatName != null)
            chatModel.setTitle(chatName);
        chatModel.setDescription(chatDesc);
    }

    /**
     * Runs the base handling on the caller's thread and posts the group-specific handling to the
     * main thread.
     */
    @Override
    public void onNotification(String name, Object body) {
        super.onNotification(name, body);
        postToMainThread(()->{
            handleGroupCoreResponse(name, body);
        });
    }

    /**
     * Reacts only to HANDLE_CORE_RESPONSE notifications that carry a ServiceEnvelope. The
     * envelope's request action picks the step, and only "updateGroupParticipants" is handled, by
     * syncing the roster.
     */
    private void handleGroupCoreResponse(String name, Object body) {
        if (name.equals("HANDLE_CORE_RESPONSE")) {
            if (body instanceof ServiceEnvelope) {
                ServiceEnvelope envelope = (ServiceEnvelope) body;
                CoreResult result = envelope.event;
                String callback = envelope.request.action;
                switch (callback) {
                    case "updateGroupParticipants":
                        syncGroupParticipants();
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the GroupChat participants from the stored group users when the counts differ.
     * Example: five stored users and four in the list trigger a rebuild. A same-size list with
     * different members is not rebuilt. Users whose contact cannot be resolved are left out. The
     * model is updated, and if ChatManager already has this chat, it is re-observed and
     * NOTIFY_CHATS_CHANGED is dispatched. The navigation bar refreshes for any GroupChat.
     */
    protected void syncGroupParticipants() {

        if (chatModel == null || chatModel.mChat == null || !chatModel.isGroup()) {
            return;
        }

        AItem aChat = chatModel.mChat;
        List<Contact> contacts = chatModel.getParticipants();
        if (aChat instanceof GroupChat) {

            List<GroupUser> groupUsers = DatabaseHub.groupUserManager.findGroupUsers(aChat.getId());
            GroupChat groupChat = (GroupChat) aChat;
            List<Contact> participants_1 = groupChat.getParticipants();
            if (participants_1 == null || participants_1.size() != groupUsers.size()) {

                ContactManager contactManager = ContactManager.INSTANCE;
                List<Contact> participants_2 = new ArrayList<>();
                for (GroupUser groupUser : groupUsers) {
                    // Rows that are null or have no jid are skipped before the contact lookup.
                    if (groupUser == null || groupUser.getJid() == null) {
                        continue;
                    }
                    String userId = groupUser.getUserJid();
                    Contact contact_1 = contactManager.getContactFromId(userId);
                    if (contact_1 != null) {
                        participants_2.add(contact_1);
                    }
                }
                groupChat.setParticipants(participants_2);
                chatModel.setGroupParticipants(participants_2);
                ChatManager cManager = ChatManager.getInstance();
                AChat originalChat = cManager.findExistingChat(chatModel.mChat);
                if (originalChat != null) {

                    if (originalChat instanceof GroupChat) {
                        groupChat.setParticipants(participants_2);
                    }

                    ChatActionController.getInstance().observeChatList(originalChat);
                    NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", originalChat);
                }
            }

            if (mNavigationView != null) {
                mNavigationView.showChatModel(chatModel, canStartGroupCall());
            }
        }
    }

    /**
     * Sizes the suggestion list to the space above the input bar: the bar's window y, minus 56dp,
     * minus the status bar height. Example at density 3: y 1500px minus 168px minus a 72px status
     * bar gives 1260px. The list spans the screen width at the bottom, and a -15dp bottom margin
     * pulls it down behind the input edge.
     */
    private void updateTaggingLayout() {
        int yAxis = getLocationInWindow(inputBar).y;
        yAxis = yAxis - dpToPx(56) - getStatusBarHeight();
        taggingView.updateListHeight(yAxis);
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(getScreenWidth(), taggingView.getListHeight());
        viewParams.gravity = Gravity.BOTTOM;
        viewParams.bottomMargin = -dpToPx(15);
        taggingView.setLayoutParams(viewParams);
    }

    /**
     * Fetches the member's vcard to fill in their phone number, then applies the removal. Both a
     * null vcard and a failed getUserInfo still lead to handleUserRemoved. The number is written
     * onto the passed contact object itself.
     */
    protected void removeUserAfterFetch(String chatJid, Contact participant) {

        Contact mContact = participant;
        com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().fetchProfile(participant.getId(), new VcardListener() {
            @Override
            public void onVcard(Vcard vCard) {
                if (vCard != null) {
                    UserInfo info = null;
                    try {
                        info = vCard.getUserInfo();
                    } catch (Exception ex) {
                        DebugLog.logError(ex);
                    }
                    if (info != null) {
                        mContact.setPhoneNumber(info.getMobileNo());
                    }
                    handleUserRemoved(chatJid, mContact);
                } else {
                    handleUserRemoved(chatJid, mContact);
                }
            }
        });

    }

    /**
     * Applies a member-removed event for this group. Removing the user closes the keyboard and
     * blocks input. The header and call buttons refresh only while the navigation bar is showing a
     * ChatGroupView. The member is also dropped from the suggestion vcards.
     */
    private void handleUserRemoved(String chatJid, Contact participant) {

        if (chatModel == null || chatModel.getId() == null || !chatModel.isGroup()) {
            return;
        }

        if (!chatModel.getId().equals(chatJid)) {
            return;
        }

        if (chatModel.isSelf(participant)) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
            setInputBlocked(true);
        }
        if (mNavigationView != null) {
            if (mNavigationView.isCurrentViewInstance(ChatGroupView.class)) {
                mNavigationView.showChatModel(chatModel, canStartGroupCall());
                ChatNavigationBar navBar = mNavigationView.navBar;
                if (navBar != null) {
                    ChatHeaderView mHeaderView = navBar.chatProfileView;
                    if (mHeaderView != null) {
                        mHeaderView.setupGroupHeader(chatModel);
                    }
                }
            }
        }
        if (taggingView != null) {
            final List<Vcard> tags = taggingView.getTagsVCards();
            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().removeVcard(tags, participant);
        }
    }

    @Override
    public void onChatAdminChanged(String chatJid, Contact participant) {
    }

    /**
     * Mirrors removal. It fetches the added member's vcard to set their phone number, then calls
     * addUserAfterFetch whether or not a vcard arrived.
     */
    @Override
    public void onChatUserAdded(String chatJid, Contact participant) {

        Contact mContact = participant;
        com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().fetchProfile(participant.getId(), new VcardListener() {
            @Override
            public void onVcard(Vcard vCard) {
                if (vCard != null) {
                    UserInfo info = null;
                    try {
                        info = vCard.getUserInfo();
                    } catch (Exception ex) {
                        DebugLog.logError(ex);
                    }
                    if (info != null) {
                        mContact.setPhoneNumber(info.getMobileNo());
                    }
                    addUserAfterFetch(chatJid, mContact);
                } else {
                    addUserAfterFetch(chatJid, mContact);
                }
            }
        });
    }

    @Override
    public void onChatUserRemoved(String chatJid, Contact participant) {
        removeUserAfterFetch(chatJid, participant);
    }

    /**
     * Queues updateTaggingLayout on the view's message queue rather than running it inside the
     * measure callback or the editing start.
     */
    private void postLayoutUpdate() {
        post(this::updateTaggingLayout);
    }

    /**
     * Applies a roster update for this group; the id comparison ignores case. It writes admins and
     * participants into the GroupChat, then blocks or unblocks input by the user's participation
     * and refreshes the navigation bar. If the contact manager's current chat view shows the same
     * group id (case-sensitive), its model is pointed at this GroupChat object.
     */
    @Override
    public void onParticipantsChanged(String groupId, List<Contact> participants, List<Contact> admins) {
        if (chatModel == null || !(chatModel.mChat instanceof GroupChat)
                || groupId == null || groupId.isEmpty()) {
            return;
        }

        if (!groupId.equalsIgnoreCase(chatModel.getId())) {
            return;
        }

        GroupChat group = (GroupChat) chatModel.mChat;
        group.setAdministrators(admins);
        group.setParticipants(participants);
        if (chatModel != null && !chatModel.isParticipant()) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
            setInputBlocked(true);
        } else {
            setInputBlocked(false);
        }

        if (mNavigationView != null) {
            mNavigationView.setChatStatusHidden(false);
            mNavigationView.showChatModel(chatModel, canStartGroupCall());
        }

        ChatView chatView = ChatContactManager.getInstance().chatView;
        if (chatView != null) {
            ChatModel viewModel = chatView.getChatModel();
            if (viewModel != null && groupId.equals(viewModel.getId())) {
                viewModel.mChat = group;
            }
        }
    }

    @Override
    protected String getChatName() {
        return chatModel.getGroupName();
    }

    /**
     * Builds the display text for every group system event, not only number changes, and adds the
     * message unless the text is empty. It creates a model if there is none, parses the body and
     * picks the sender, falling back to the user's own contact. The sender name is chosen from the
     * contact name, the contact manager by id, then the formatted phone. Each event type fills a
     * localized template. Empty text, or a repeated group creation, returns null and adds nothing.
     */
    @Override
    protected com.ixnenex.octochat.model.Message buildUserChangeNumberMessage(AChat mChat, Message message, boolean saveMessage, boolean groupMessage) {

        if (message == null) {
            return null;
        }
        if (chatModel == null) {
            chatModel = new ChatModel();
        }
        if (mChat != null) {
            chatModel.mChat = mChat;
        }

        JSONObject eventObject = MessageBodyHelper.parseBody(message);
        ChatModel.MessageType type = chatModel.getMessageType(message);
        com.ixnenex.octochat.model.Message model = convertToMessage(message);
        Contact sender = MessageBodyHelper.resolveSender(message);
        if (sender != null) {
            Author author = new Author();
            author.setId(sender.getId());
            author.setName(sender.getName());
            author.setPhoneNumber(sender.getPhoneNumber());
            author.setAvatar(sender.getPictureUrl());
        }
        // Every item built here is typed GROUP_HEADER, whatever the event.
        model.setType(ChatModel.MessageType.GROUP_HEADER);
        String chatMessage = "", memberAdded, memberRemoved, msgSender = "";
        Contact localContact = (sender == null) ? ChatContactManager.getInstance().getOwnContact() : sender;
        // senderName is the sender's normalized number, or "" when the contact has none.
        String senderName = (localContact.getPhoneNumber() != null)
                ? CommonUtils.normalizeContact(localContact.getPhoneNumber()) : "";
        String senderId = localContact.getId();
        String formattedPhone = CommonUtils.formatPhoneNumber(senderName);
        String senderDisplayName = localContact.getName();
        if (StringHelper.isNullOrEmptyString(senderDisplayName)) {
            CommonUtils.getDisplayName(senderName);
        }
        if (StringHelper.isNullOrEmptyString(senderDisplayName)) {
            senderDisplayName = ChatContactManager.getInstance().getDisplayNameById(senderId);
        }
        // When the sender's stripped number equals its id, the formatted phone is shown as its
        // name.
        boolean anonymous = CommonUtils.stripPhoneSymbols(senderName).equalsIgnoreCase(senderId);
        if (anonymous) {
            if (formattedPhone != null && !formattedPhone.isEmpty()) {
                senderDisplayName = formattedPhone;
            }
        }
        if (senderDisplayName == null || senderDisplayName.isEmpty()) {
            senderDisplayName = localContact.getName();
        }
        // A display name equal to the raw number is replaced by its formatted form.
        if (senderDisplayName != null && !senderDisplayName.isEmpty() && senderName != null && !senderName.isEmpty()) {
            if (senderDisplayName.equals(senderName)) {
                senderDisplayName = formattedPhone;
            }
        }

        switch (type) {
            // The body's "message" holds the added member's id. An unknown member gives no text,
            // as does the user adding themself.
            case GROUP_CONTACT_ADDED:
                String participantId = eventObject.optString("message");
                Contact newMember = ContactManager.INSTANCE.getContactFromId(participantId);
                if (newMember == null) {
                    return null;
                }
                if (ChatContactManager.getInstance().isCurrentUser(newMember) && ChatContactManager.getInstance().isCurrentUser(localContact)) {
                    return null;
                }
                String receiverName = newMember.getName();
                String receiverPhone = newMember.getPhoneNumber();
                String jid = newMember.getId();
                if (jid == null || jid.isEmpty()) {
                    Logger2.error(TAG2, "Cannot push added contact, id is null!");
                    return null;
                }
                String newMemberUsername = MessageHelper.stripDomain(jid);
                // Fall back to the cached number, then to the presence database
                if (receiverPhone == null || receiverPhone.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, receiverPhone)) {
                    receiverPhone = Core.INSTANCE.getPhoneNumberWithUsername(jid);
                    if (receiverPhone == null || receiverPhone.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, receiverPhone)) {
                        receiverPhone = DatabaseHub.vcardRepository.getMobileNumberForJid(jid);
                        if (receiverPhone != null && !receiverPhone.isEmpty()) {
                            Core.INSTANCE.updateMSIDN(receiverPhone, newMemberUsername);
                        } else {
                            queueUsernameForSync(newMemberUsername);
                        }
                    }
                }

                receiverPhone = CommonUtils.stripPhoneSymbols(receiverPhone);
                if (StringHelper.isNullOrEmptyString(receiverName) && receiverPhone != null && !receiverPhone.isEmpty()) {
                    receiverName = ChatContactManager.getInstance().getDisplayName(receiverPhone, jid);
                }
                boolean isSenderCurrent = chatModel.isSelf(localContact);
                boolean isReceiverCurrent = chatModel.isSelf(newMember);
                // Without a usable name the stripped number is used, and without either the name
                // stays "", which drops the message below.
                if (receiverName == null || receiverName.isEmpty() || receiverName.equals("null")) {
                    if (receiverPhone == null || receiverPhone.isEmpty() || receiverPhone.equals("null")) {
                        receiverName = "";
                    } else {
                        receiverName = CommonUtils.stripPhoneSymbols(receiverPhone);
                    }
                }
                if (isReceiverCurrent) {
                    receiverName = localize("you");
                }
                if (isSenderCurrent) {
                    formattedPhone = localize("you");
                } else if (senderDisplayName != null && !senderDisplayName.isEmpty() && !senderDisplayName.equals("null")) {
                    formattedPhone = senderDisplayName;
                } else if (senderName != null && !senderName.isEmpty() && !senderName.equals("null")) {
                    CommonUtils.stripPhoneSymbols(senderName);
                } else {
                    formattedPhone = "";
                }

                if (formattedPhone.isEmpty() || receiverName.isEmpty()) {
                    return null;
                }

                // Example: when the user adds Bob, formattedPhone becomes the "you" string and
                // receiverName "Bob", substituted into $user1 and $user2. In RTL layouts the
                // "group_member_added_by_you" template is used instead.
                memberAdded = localize("group_member_added");
                if (maskNames) {
                    formattedPhone = CommonUtils.addLtrMark(formattedPhone);
                    receiverName = CommonUtils.addLtrMark(receiverName);
                }
                if (maskNames && isSenderCurrent) {
                    memberAdded = localize("group_member_added_by_you");
                }
                if (maskNames && isReceiverCurrent) {
                    memberAdded = localize("you_was_added_to_the_group");
                }
                chatMessage = memberAdded.replace("$user1", formattedPhone).replace("$user2", receiverName);
                break;
            // The body's "message" holds the removed member's id. The number lookup chain matches
            // the added case.
            case GROUP_CONTACT_REMOVED:
                String memberId = eventObject.optString("message");
                newMember = ContactManager.INSTANCE.getContactFromId(memberId);
                if (newMember == null) {
                    return null;
                }
                receiverName = newMember.getName();
                jid = newMember.getId();
                receiverPhone = newMember.getPhoneNumber();
                if (jid == null || jid.isEmpty()) {
                    Logger2.error(TAG2, "Cannot push added contact, id is null!");
                    return null;
                }
                newMemberUsername = MessageHelper.stripDomain(jid);
                // Fall back to the cached number, then to the presence database
                if (receiverPhone == null || receiverPhone.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, receiverPhone)) {
                    receiverPhone = Core.INSTANCE.getPhoneNumberWithUsername(newMemberUsername);
                    if (receiverPhone == null || receiverPhone.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, receiverPhone)) {
                        receiverPhone = DatabaseHub.vcardRepository.getMobileNumberForJid(jid);
                        if (receiverPhone != null && !receiverPhone.isEmpty()) {
                            Core.INSTANCE.updateMSIDN(receiverPhone, newMemberUsername);
                        } else {
                            queueUsernameForSync(newMemberUsername);
                        }
                    }
                }

                // The displayed number here comes from the member contact's own number.
                receiverPhone = CommonUtils.stripPhoneSymbols(newMember.getPhoneNumber());
                if (!receiverPhone.isEmpty()) {
                    receiverName = ContactDisplay.getDisplayName(newMember);
                    if (StringHelper.isNullOrEmptyString(receiverName)) {
                        receiverName = ChatContactManager.getInstance().getDisplayName(receiverPhone, jid);
                    }
                }
                // The sender's number matching the removed member's number means the member
                // removed themself. That case uses the "group_member_left" template.
                boolean isSemiAnonymous = !senderName.isEmpty() && senderName.equals(receiverPhone);
                if (receiverName == null || receiverName.isEmpty() || receiverName.equals("null")) {
                    if (receiverPhone == null || receiverPhone.isEmpty() || receiverPhone.equals("null")) {
                        receiverName = "";
                    } else {
                        receiverName = CommonUtils.stripPhoneSymbols(receiverPhone);
                    }
                }
                isSenderCurrent = chatModel.isSelf(localContact);
                if (isSenderCurrent) {
                    formattedPhone = localize("you");
                } else if (senderDisplayName != null && !senderDisplayName.isEmpty() && !senderDisplayName.equals("null")) {
                    formattedPhone = senderDisplayName;
                } else if (!senderName.isEmpty() && !senderName.equals("null")) {
                    CommonUtils.stripPhoneSymbols(senderName);
                } else {
                    formattedPhone = "";
                }
                if (maskNames) {
                    formattedPhone = CommonUtils.addLtrMark(formattedPhone);
                    receiverName = CommonUtils.addLtrMark(receiverName);
                }
                // When the removed member is the user, the text is "you_left" if the user also
                // sent the event, and "you_were_removed" otherwise. Other members use
                // "group_member_removed" with $user replaced.
                if (!formattedPhone.isEmpty() && !receiverName.isEmpty() && !isSemiAnonymous) {
                    if (chatModel.isSelf(newMember)) {
                        ChatContactManager ms = ChatContactManager.getInstance();
                        if (ms.isCurrentUser(localContact)) {
                            memberRemoved = localize("you_left");
                        } else {
                            memberRemoved = localize("you_were_removed");
                        }
                    } else {
                        memberRemoved = localize("group_member_removed");
                        memberRemoved = memberRemoved.replace("$user", receiverName);
                    }
                    chatMessage = memberRemoved;
                } else if (isSemiAnonymous && !receiverName.isEmpty()) {
                    memberRemoved = localize("group_member_left");
                    memberRemoved = memberRemoved.replace("$user", receiverName);
                    chatMessage = memberRemoved;
                }
                break;
            // Each creation header is recorded before its text is built, so the size check after
            // the switch can drop later ones. With no sender name the text stays empty, so nothing
            // is added.
            case GROUP_HEADER:
                if (groupHeaderMessages == null) {
                    groupHeaderMessages = new ArrayList<>();
                }
                groupHeaderMessages.add(message);
                String groupTitle = "";
                if (mChat != null && mChat.getTitle() != null) {
                    groupTitle = mChat.getTitle();
                }
                if (chatModel.isSelf(localContact)) {
                    chatMessage = localize("created_group_by_you");
                    senderDisplayName = localize("you");
                } else if (senderDisplayName == null || senderDisplayName.isEmpty()) {
                    senderDisplayName = "";
                    chatMessage = "";
                } else {
                    chatMessage = localize("created_group");
                }
                // $user and $groupTitle are filled only when a sender name exists. The "by you"
                // text gets the "you" string as its name.
                if (!senderDisplayName.isEmpty()) {
                    if (maskNames) {
                        senderDisplayName = CommonUtils.addLtrMark(senderDisplayName);
                    }
                    chatMessage = chatMessage.replace("$user", senderDisplayName);
                    chatMessage = chatMessage.replace("$groupTitle", groupTitle);
                }
                break;
            // The user's own change uses the "you" template. An unnamed sender gives empty text,
            // and therefore no message.
            case GROUP_ICON_CHANGED:
                if (chatModel.isSelf(localContact)) {
                    chatMessage = localize("you_change_group_icon");
                } else if (senderDisplayName == null || senderDisplayName.isEmpty()) {
                    chatMessage = "";
                } else {
                    if (senderDisplayName != null && !senderDisplayName.isEmpty()) {
                    } else if (senderName == null || senderName.isEmpty()) {
                        senderDisplayName = "";
                    } else {
                        senderDisplayName = formattedPhone;
                    }
                    if (maskNames) {
                        senderDisplayName = CommonUtils.addLtrMark(senderDisplayName);
                    }
                    chatMessage = localize("group_icon_changed");
                    chatMessage = chatMessage.replace("$user", senderDisplayName);
                }
                break;
            // Same pattern as the icon change, with the title templates.
            case GROUP_TITLE_CHANGED:
                if (chatModel.isSelf(localContact)) {
                    chatMessage = localize("you_change_group_title");
                } else if (senderDisplayName == null || senderDisplayName.isEmpty()) {
                    chatMessage = "";
                } else {
                    if (senderDisplayName == null || senderDisplayName.isEmpty()) {
                        senderDisplayName = "";
                    }
                    if (maskNames) {
                        senderDisplayName = CommonUtils.addLtrMark(senderDisplayName);
                    }
                    chatMessage = localize("group_title_changed");
                    chatMessage = chatMessage.replace("$user", senderDisplayName);
                }
                break;
            // Same pattern, with the description templates.
            case GROUP_DESCRIPTION_CHANGED:
                if (chatModel.isSelf(localContact)) {
                    chatMessage = localize("you_change_group_description");
                } else if (senderDisplayName == null || senderDisplayName.isEmpty()) {
                    chatMessage = "";
                } else {
                    if (senderDisplayName != null && !senderDisplayName.isEmpty()) {
                        msgSender = senderDisplayName;
                    } else {
                        msgSender = "";
                    }
                    if (maskNames) {
                        msgSender = CommonUtils.addLtrMark(msgSender);
                    }
                    chatMessage = localize("group_description_changed");
                    chatMessage = chatMessage.replace("$user", msgSender);
                }
                break;
            // The body's "message" holds the member who gained admin rights. That member's display
            // name, not the sender's, fills $contact. When the member is the user, the text is
            // "you_became_admin".
            case GROUP_ADMIN_PRIVILEGE:
                newMember = ContactManager.INSTANCE.getContactFromId(eventObject.optString("message"));
                jid = newMember.getId();
                receiverPhone = newMember.getPhoneNumber();
                if (jid == null || jid.isEmpty()) {
                    Logger2.error(TAG2, "Cannot push added contact, id is null!");
                    return null;
                }
                newMemberUsername = MessageHelper.stripDomain(jid);
                // Fall back to the cached number, then to the presence database
                if (receiverPhone == null || receiverPhone.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, receiverPhone)) {
                    receiverPhone = Core.INSTANCE.getPhoneNumberWithUsername(newMemberUsername);
                    if (receiverPhone == null || receiverPhone.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, receiverPhone)) {
                        receiverPhone = DatabaseHub.vcardRepository.getMobileNumberForJid(jid);
                        if (receiverPhone != null && !receiverPhone.isEmpty()) {
                            Core.INSTANCE.updateMSIDN(receiverPhone, newMemberUsername);
                        } else {
                            queueUsernameForSync(newMemberUsername);
                        }
                    }
                }

                isReceiverCurrent = chatModel.isSelf(newMember);
                if (isReceiverCurrent) {
                    chatMessage = localize("you_became_admin");
                } else if (senderDisplayName == null || senderDisplayName.isEmpty()) {
                    chatMessage = "";
                } else {
                    senderDisplayName = ContactDisplay.getDisplayName(newMember);
                    if (senderDisplayName == null || senderDisplayName.isEmpty()) {
                        senderDisplayName = ChatContactManager.getInstance().getDisplayName(newMember.getPhoneNumber(), newMember.getId());
                    }
                    if (maskNames) {
                        senderDisplayName = CommonUtils.addLtrMark(senderDisplayName);
                    }
                    chatMessage = localize("admin_privilege");

                    chatMessage = chatMessage.replace("$contact", senderDisplayName);
                }
                break;
            // The changed number belongs to the sender, or to the user's own username when there
            // is no sender. optString returns "" for a missing "mobile_number" or
            // "previousMobileNumber" key.
            case GROUP_CHANGE_NUMBER:

                String realNewNumber, oldNumber, newDisplayName, messageText = localize("contact_changed_number");
                String contactName;

                AItem numberOwner = MessageBodyHelper.resolveSender(message);
                if (numberOwner == null) {
                    contactName = Core.INSTANCE.getUsername();
                } else {
                    contactName = numberOwner.getId();
                }

                realNewNumber = eventObject.optString("mobile_number");
                oldNumber = eventObject.optString("previousMobileNumber");
                if (realNewNumber == null || oldNumber == null) {
                    return null;
                }
                senderDisplayName = ContactDisplay.getDisplayName(sender);
                if (StringHelper.isNullOrEmptyString(senderDisplayName)) {
                    senderDisplayName = ChatContactManager.getInstance().getDisplayName(oldNumber, contactName);
                }
                newDisplayName = senderDisplayName;
                if (newDisplayName == null) {
                    newDisplayName = "";
                }
                if (maskNames) {
                    newDisplayName = CommonUtils.addLtrMark(newDisplayName);
                    oldNumber = CommonUtils.addLtrMark(oldNumber);
                    realNewNumber = CommonUtils.addLtrMark(realNewNumber);
                }
                // $user, $oldNumber and $newNumber are replaced in that order, with the numbers
                // formatted for display.
                messageText = messageText.replace("$user", newDisplayName);
                messageText = messageText.replace("$oldNumber", CommonUtils.formatPhoneNumber(oldNumber));
                messageText = messageText.replace("$newNumber", CommonUtils.formatPhoneNumber(realNewNumber));

                chatMessage = messageText;
                break;
        }
        // Event types without a case leave chatMessage as "", so they add nothing.
        if (chatMessage.isEmpty()) {
            return null;
        }

        model.setText(chatMessage);
        // The first group_creation header after a reset passes with a list size of 1. Later ones
        // raise the size above 1 and are dropped until viewWillDisappear clears the list.
        if ("group_creation".equals(message.getMsgType())) {
            if (groupHeaderMessages != null && groupHeaderMessages.size() > 1) {
                return null;
            }
        }

        addMessage(message, model, saveMessage, groupMessage);
        return model;
    }

    /**
     * Adds the author's stored member colour to the converted message. Authors without an id or a
     * colour entry keep the base result.
     */
    @Override
    protected com.ixnenex.octochat.model.Message convertToMessage(Message message) {

        com.ixnenex.octochat.model.Message convertedMessage = super.convertToMessage(message);
        Author messageAuthor = (Author) convertedMessage.getUser();
        if (messageAuthor != null && messageAuthor.getId() != null) {

            if (participantColors != null && participantColors.containsKey(messageAuthor.getId())) {
                Integer color = participantColors.get(messageAuthor.getId());
                convertedMessage.setParticipantColor(color.intValue());
            }
        }

        return convertedMessage;
    }

    @Override
    public void onNavBarClick(int selectedIndex, JSONObject data) {
        super.onNavBarClick(selectedIndex, data);
    }

    /**
     * Splits the tagged input into plain text and a mention JSON, sends both with the image,
     * clears the tagged items and resets the field text from the input bar.
     */
    @Override
    public void onSend(String unUsed, String imageToSend) {

        final TagEditText etInput = inputBar.messageInput.getInputField();
        Pair<String, JSONObject> result = MentionParser.extractTaggedText(etInput);
        sendMessage(result.first, result.second, imageToSend);
        etInput.clearTaggedItems();
        if (inputBar != null) {
            inputBar.messageInput.getInputField().setText(inputBar.messageInput.getInputText());
        }
    }

    @Override
    protected void onMessageStatusUpdate(Object data) {

        super.onMessageStatusUpdate(data);


    }

    /**
     * Does not call super. Returns early when there is no contact author. Otherwise it builds
     * profileData from the group's title, admins, participants and picture, and stores it on the
     * model.
     */
    @Override
    protected void requestLastSeen() {

        if (contactAuthor == null){
            return;
        }

        profileData = new JSONObject();
        JsonUtils.putObject(profileData, "isGroup", true);
        if (chatModel != null) {
            JsonUtils.putString(profileData, "groupTitle", chatModel.getGroupName());
            JsonUtils.putObject(profileData, "admins", chatModel.getGroupAdmins());
            JsonUtils.putObject(profileData, "participants", chatModel.getGroupParticipants());
            JsonUtils.putString(profileData, "groupPicture", chatModel.getPictureUrl());
            chatModel.mProfileData = profileData;
        }
    }

    /**
     * Creates the array on first use and appends each username whose number could not be found.
     * The same username can be appended more than once.
     */
    private void queueUsernameForSync(String userId) {
        if (usernamesToSync == null) {
            usernamesToSync = new JSONArray();
        }
        usernamesToSync.put(userId);
    }

    private JSONArray usernamesToSync;

    /**
     * Loads the group roster. It hides the chat status, or marks loading when there is no
     * navigation bar yet, and fetches the group details once. On success it rebuilds the GroupChat
     * roster from the database and refreshes the UI. It then asks ContactApi for numbers of
     * members whose number is unknown, and on that success clears loading and fires
     * REFRESH_PARTICIPANTS. onError does nothing, so the status stays hidden.
     */
    private void loadGroupParticipants() {

        if (chatModel != null) {

            final String chatId = chatModel.getId();
            JSONArray groupIds = new JSONArray();
            groupIds.put(chatId);

            if (mNavigationView != null) {
                mNavigationView.setChatStatusHidden(true);
            } else {
                loadingInProgress = true;
            }

            GroupManager.getInstance().fetchGroupDetailsOnce(groupIds, new CompletionCallback() {

                @Override
                public void onError(int error) {
                }

                // Blocks input when the user is no longer a participant, refreshes the navigation
                // bar and redraws the list.
                private void refreshUi() {

                    if (chatModel != null && !chatModel.isParticipant()) {
                        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                        setInputBlocked(true);
                    } else {
                        setInputBlocked(false);
                    }

                    if (mNavigationView != null) {
                        mNavigationView.setChatStatusHidden(false);
                        mNavigationView.showChatModel(chatModel, canStartGroupCall());
                    }

                    messagesAdapter.notifyDataSetChanged();
                }

                @Override
                public void onSuccess() {

                    // Read from the database after the fetch has completed.
                    List<GroupUser> users = DatabaseHub.groupUserManager.findGroupUsers(chatId);
                    List<Contact> rosterContacts = new ArrayList<>();

                    if (users != null && users.size() > 0){
                        int usersCount = users.size();
                        List<Contact> groupMembers = new ArrayList<>();
                        List<Contact> adminMembers = new ArrayList<>();
                        for (int i = 0; i < usersCount; i++){
                            GroupUser gu = users.get(i);
                            String userId = gu.getUserJid();
                            boolean isAdmin = gu.getIsAdmin();
                            String unstripped = MessageHelper.stripDomain(userId);
                            Contact mContact = ContactManager.INSTANCE.getContactFromUsername(unstripped);
                            // Admins go to the administrator list only, while every user, admins
                            // included, goes into the participant list.
                            if (!isAdmin) {
                                groupMembers.add(mContact);
                            } else {
                                adminMembers.add(mContact);
                            }

                            // Merge the contacts;
                            rosterContacts.add(mContact);
                        }

                        AChat iChat = chatModel.mChat;
                        if (iChat instanceof GroupChat) {
                            GroupChat gChat = (GroupChat) iChat;
                            gChat.setAdministrators(adminMembers);
                            gChat.setParticipants(rosterContacts);
                        }
                    }

                    // UI work is posted to the main thread. The number lookup below continues on
                    // the callback's thread.
                    postToMainThread(()->{
                        refreshUi();
                    });

                    if (rosterContacts.size() > 0) {
                        JSONArray rosterUsernames = new JSONArray();
                        for (Contact c : rosterContacts) {
                            String rosterId = c.getId();
                            if (rosterId != null) {
                                final String rosterUsername = MessageHelper.stripDomain(rosterId);
                                final String phoneNumberX = Core.INSTANCE.getPhoneNumberWithUsername(rosterUsername);
                                // Only usernames with no real number are sent: a Core number that
                                // is empty or equal to the username. The literal string "null" is
                                // skipped.
                                if (rosterUsername != null && !rosterUsername.equalsIgnoreCase("null")) {
                                    if (phoneNumberX == null || phoneNumberX.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(rosterUsername, phoneNumberX)) {
                                        rosterUsernames.put(rosterUsername);
                                    }
                                }
                            }
                        }

                        if (rosterUsernames.length() > 0) {
                            ContactApi.getInstance().fetchMsisdnFromUid(rosterUsernames, new CompletionCallback() {

                                @Override
                                public void onError(int error) {
                                }

                                private void refreshUi() {

                                    loadingInProgress = false;
                                    if (mNavigationView != null) {
                                        mNavigationView.setChatStatusHidden(false);
                                        mNavigationView.showChatModel(chatModel, canStartGroupCall());
                                    }

                                    loadingInProgress = false;
                                    if (messagesAdapter != null) {
                                        messagesAdapter.notifyDataSetChanged();
                                    }

                                    NotificationHub.notifyEvent("REFRESH_PARTICIPANTS");
                                }

                                @Override
                                public void onSuccess() {

                                    postToMainThread(()->{
                                        refreshUi();
                                    });
                                }
                            });
                        }
                    }
                }
            });
        }

        // These run right after the fetch starts, using the participants snapshot from setChat
        // rather than the fetched roster.
        assignMemberColors();
        refreshChatInBackground();
    }

    /**
     * Marks loading, then runs collectParticipantVcards on a new single-thread executor. Its chain
     * ends in finishParticipantsLoad.
     */
    @Override
    protected void refreshChatInBackground() {

        if (mNavigationView != null) {
            mNavigationView.setChatStatusHidden(true);
        } else {
            loadingInProgress = true;
        }

        participantVcardExecutor = Executors.newSingleThreadExecutor();
        participantVcardExecutor.execute(this::collectParticipantVcards);
    }

    /**
     * Sets up the screen each time it shows. It configures the navigation bar and shows call
     * buttons only when group calls are enabled and canStartGroupCall allows them. It blocks input
     * for non-participants, hides the suggestion list and listens for core responses. On a fresh
     * (not back-stack) appearance it loads suggestion vcards after 500 ms, and it reopens search
     * mode if the chat flagged it.
     */
    @Override
    public void viewWillAppear(Boolean fromBackstack) {

        super.viewWillAppear(fromBackstack);
        App.instance.logScreenView("ViewGroupChatScreen");
        mNavigationView.hideAllBars();
        mNavigationView.showExtraButton();
        mNavigationView.showUserProfile(chatModel);
        boolean canStartGroupCall = canStartGroupCall();
        mNavigationView.showChatModel(chatModel, canStartGroupCall);
        if (Core.INSTANCE.isGroupCallEnabled() && canStartGroupCall) {
            mNavigationView.showVoiceCallButton();
            mNavigationView.showVideoCallButton();
        }
        // Unblocked first so a blocked state left from earlier does not persist for a participant.
        setInputBlocked(false);
        if (!chatModel.isParticipant()) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
            setInputBlocked(true);
        }
        viewHidden = false;
        taggingView.hide();
        mNavigationView.setChatStatusHidden(loadingInProgress);
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        if (!fromBackstack) {
            postDelayed(()->{
                loadChatVcards();
            }, 500);
        }
        if (chatModel != null && chatModel.mChat != null && chatModel.isGroup()) {
            if (chatModel.mChat.isSearchShown()) {
                // The flag is cleared before entering search mode, so search reopens only once.
                chatModel.mChat.showSearch(false);
                enterSearchMode();
            }
        }
    }

    /**
     * Marks the view hidden and clears the creation-header list. When isLast is false it also
     * shuts down the vcard executor and unregisters the observer. ExecutorService.shutdown lets a
     * running task finish but accepts no new ones.
     */
    @Override
    public void viewWillDisappear(Boolean isLast) {

        super.viewWillDisappear(isLast);
        viewHidden = true;
        if (groupHeaderMessages != null) {
            groupHeaderMessages.clear();
        }

        if (!isLast) {
            if (participantVcardExecutor != null){
                participantVcardExecutor.shutdown();
                participantVcardExecutor = null;
            }
            Core.INSTANCE.removeParticipantsObserver(this);
        }
    }

    @Override
    protected void showChatInfo() {
        if (mNavigationView != null) {
            mNavigationView.showChatModel(chatModel, canStartGroupCall());
        }
    }

    /**
     * Uses the same selection as startGroupCall. It returns true only when group calls are enabled
     * and at least one member other than the user fails isContactKnown. Example: a roster of the
     * user plus only known contacts returns false, as does a roster holding just the user.
     */
    protected boolean canStartGroupCall() {
        boolean canStartGroupCall = Core.INSTANCE.isGroupCallEnabled();
        if (!canStartGroupCall) {
            return false;
        }
        if (chatModel != null) {
            List<Contact> participants = chatModel.getParticipants();
            if (participants == null || participants.size() == 0) {
                return false;
            }

            int participantsCount = participants.size();
            if (participantsCount == 1 && ChatContactManager.getInstance().isCurrentUser(participants.get(0))) {
                return false;
            }
            JSONArray members = new JSONArray();
            List<Contact> acceptedParticipants = new ArrayList<>();
            List<String> acceptedParticipantsNames = new ArrayList<>();
            for (int i = 0; i < participantsCount; i++) {

                Contact contact = participants.get(i);
                String jid = contact.getId();
                String phoneNo = contact.getMobileNumber();
                boolean isAllowed = ChatManager.getInstance().isContactKnown(jid);

                if (jid == null || jid.isEmpty() || ChatContactManager.getInstance().isCurrentUserId(jid)) {
                    continue;
                }

                String uname = MessageHelper.stripDomain(jid);
                if (phoneNo == null || phoneNo.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, phoneNo)) {
                    phoneNo = Core.INSTANCE.getPhoneNumberWithUsername(uname);
                }

                if (isAllowed) {

                    String name = ContactDisplay.getDisplayName(contact);
                    if (StringHelper.isNullOrEmptyString(name)) {
                        name = ChatContactManager.getInstance().getDisplayName(phoneNo, uname);
                    }

                    acceptedParticipantsNames.add(name);
                    acceptedParticipants.add(contact);
                } else if (members.length() < 3) {
                    JSONObject member = new JSONObject();
                    JsonUtils.putString(member, "username", uname);
                    JsonUtils.putString(member, "mobileNumber", phoneNo);
                    members.put(member);
                }
            }

            return members.length() > 0;
        }
        return false;
    }

    /**
     * Blocked shows the label and hides the input bar. Unblocked makes the label INVISIBLE rather
     * than GONE and shows the bar.
     */
    protected void setInputBlocked(boolean isBlocked) {
        if (isBlocked) {
            nonParticipantLabel.setVisibility(View.VISIBLE);
            inputBar.hide();
        } else {
            nonParticipantLabel.setVisibility(View.INVISIBLE);
            inputBar.show();
        }
    }

    /**
     * Re-applies theme colours to the suggestion list and the non-participant label after the base
     * theme change.
     */
    @Override
    public void onThemeChanged(String themeName) {

        super.onThemeChanged(themeName);
        taggingView.onThemeChanged(themeName);
        nonParticipantLabel.setTextColor(getColor("text_color"));
        nonParticipantLabel.setBackgroundColor(getColor("app_bg"));
    }

    @Override
    protected void startAudioCall() {
        startGroupCall(false);
    }

    @Override
    protected void startVideoCall() {
        startGroupCall(true);
    }

    /**
     * Recomputes the suggestion list's height when editing starts, since the input bar's position
     * can change then.
     */
    @Override
    public void onStartEditing() {
        super.onStartEditing();
        postLayoutUpdate();
    }

    /**
     * Resets the view for a new chat. It builds the model, marks loading, restores the draft and
     * registers the model with ChatActionController. A non-group chat stops there. For groups it
     * snapshots the roster and sets chatUserId to the part of the id before '@', so "abc@host"
     * gives "abc". Member colours are assigned inside loadGroupParticipants before
     * listAllChatMessages is called.
     */
    @Override
    public void setChat(AChat iChat) {

        currentChat = iChat;
        chatModel = new ChatModel();
        chatModel.mChat = iChat;
        loadingInProgress = true;
        restoreDraft();
        ChatActionController.getInstance().setChatModel(chatModel);
        if (!chatModel.isGroup()) {
            return;
        }
        inputBar.setButtonsEnabled(true);
        participants = chatModel.getGroupParticipants();
        admins = chatModel.getGroupAdmins();
        chatId = "N/A";
        String id = chatModel.getId();
        chatUserId = id;
        int index_t = chatUserId.indexOf("@");
        chatUserId = chatUserId.substring(0, index_t);
        loadGroupParticipants();
        listAllChatMessages();
    }
}
