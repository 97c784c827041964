/*
 * Renders the centered system notices of a chat: date headers, channel info, a security notice, a
 * blocked-sender notice and text for group and channel events. initContext builds a background
 * frame and a bordered frame that holds one TextView. The style methods recolor the border
 * drawable and set the isSecurityMessage and isBlockedSender flags, which layoutMessageView reads
 * to choose between a fixed full-width box and a wrap-content box. updateNotificationText first
 * resolves a display name for the sender, then builds localized text for each message type and
 * shows it through setText, which relays out the cell. Because layout reads the flags at call
 * time, a style method has to run before the text is set for its layout to apply.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.ewallet.BlockedContactsView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.util.Logger2;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Both frames are direct children of this view and get the same layout params, so the background
 * frame always sits exactly under the bordered frame.
 */
public class NotificationMessageCell extends BaseView {
    private static final String logTag = NotificationMessageCell.class.getSimpleName();

    /**
     * Lower bound in dp for the notice width. layoutMessageView converts it with dpToPx, so on a
     * 2x-density screen 100 becomes 200 px. It is a mutable static, so changing it affects every
     * cell.
     */
    public static int minWidth = 100;
    public static int minHeight = 30;

    /**
     * Painted with app_bg and added before borderFrame, so it is drawn beneath the border and
     * keeps any translucent border color over the app background.
     */
    protected FrameLayout backgroundFrame;

    protected FrameLayout borderFrame;

    protected GradientDrawable borderDrawable;

    protected GradientDrawable backgroundDrawable;

    protected TextView messageView;

    /**
     * Read by layoutMessageView to force the fixed 46dp full-width box. Only showSecurityMessage
     * sets it, and applyChannelInfoStyle and applyDateStyle clear it.
     */
    protected boolean isSecurityMessage;

    /**
     * Set by displayBlockSenderMessage before any layout, so the 24dp text margins and the fixed
     * box apply. Cleared only by the two plain style methods.
     */
    protected boolean isBlockedSender;


    public NotificationMessageCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        backgroundFrame = new FrameLayout(context);
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(getColor("app_bg"));
        backgroundDrawable.setCornerRadius(dpToPx(4));
        backgroundFrame.setBackground(backgroundDrawable);
        addView(backgroundFrame);
        isSecurityMessage = false;
        isBlockedSender = false;

        borderFrame = new FrameLayout(context);
        borderDrawable = new GradientDrawable();
        borderDrawable.setColor(getColor("date_border_color"));
        borderDrawable.setStroke(dpToPx(1), getColor("date_border_color"));
        borderDrawable.setCornerRadius(dpToPx(4));
        borderFrame.setBackground(borderDrawable);
        addView(borderFrame);

        messageView = new TextView(context);
        applyFont(messageView, 0, 10, getColor("group_notif_msg_text"));
        borderFrame.addView(messageView);
    }


    /**
     * A null message is only logged, and the cell is left unchanged. Otherwise the cell switches
     * to the rounded security colors and shows the blocked-sender notice, either at once or after
     * a background name lookup.
     */
    public void displayBlockSenderMessage(Message message) {
        if (message == null) {
            Logger2.error(logTag, "null message is passed to displayBlockSenderMessage!!");
            return;
        }
        // Set before displayBlockedSender runs, because displayBlockedSender calls
        // layoutMessageView, which reads this flag.
        isBlockedSender = true;
        borderDrawable.setColor(getColor("security_message_bg"));
        borderDrawable.setStroke(dpToPx(1), getColor("security_message_bg"));
        borderDrawable.setCornerRadius(dpToPx(8));

        Contact contact = MessageBodyHelper.resolveSender(message);
        String messageJID = message.getChatUser();

        // The background lookup runs only when the M_C preference flag is on, the chat user is
        // non-empty and contacts permission is granted. In every other case the name comes
        // synchronously from ChatContactManager.
        if (AppPreferences.instance.getJsonBoolean("M_C") && messageJID != null && !messageJID.isEmpty() &&
                PermissionsManager.getInstance().hasContactsPermission()) {
            String finalMessageJID = MessageHelper.stripDomain(messageJID);

            // SenderLookupTask reads the local phone name for the stripped JID on the
            // read-contacts queue, then posts SenderLookupCallback to the main thread, which calls
            // displayBlockedSender with that name. Until then the cell keeps its previous text,
            // though it already has the new colors.
            QueueRegistry.readContactsQueue.execute(new SenderLookupTask(this, finalMessageJID, contact));

        } else {
            displayBlockedSender(contact, ChatContactManager.getInstance().getDisplayNameById(message.getChatUser()));
        }
    }

    /**
     * A stroke width of 0 removes the border line. This method does not lay the cell out again, so
     * its sizing takes effect at the next setText.
     */
    public void applyChannelInfoStyle() {
        isSecurityMessage = false;
        isBlockedSender = false;
        borderDrawable.setColor(getColor("channel_info_bg"));
        borderDrawable.setStroke(0, getColor("date_border_color"));
        borderDrawable.setCornerRadius(dpToPx(8));
        applyFont(messageView, 0, 13, getColor("about_color"));
    }

    /**
     * Restores the colors, the 1dp stroke and the 4dp radius that initContext set up, and clears
     * both flags so the next layout wraps the text.
     */
    public void applyDateStyle() {
        isSecurityMessage = false;
        isBlockedSender = false;
        borderDrawable.setColor(getColor("date_border_color"));
        borderDrawable.setStroke(dpToPx(1), getColor("date_border_color"));
        borderDrawable.setCornerRadius(dpToPx(4));
        applyFont(messageView, 0, 13, getColor("group_notif_msg_text"));
    }

    /**
     * isBlockedSender is not cleared here. Either flag alone gives the same fixed box, so the
     * layout is the same whichever was set before.
     */
    public void showSecurityMessage() {
        isSecurityMessage = true;

        borderDrawable.setColor(getColor("security_message_bg"));
        borderDrawable.setStroke(dpToPx(1), getColor("security_message_bg"));
        borderDrawable.setCornerRadius(dpToPx(8));

        messageView.setText(localize("chat_security_message"));
        applyFont(messageView, 0, 10, getColor("about_color"));
        setClickableHighLightedText(messageView, localize("more_info"), getColor("gochat_orange"), new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The text must be set before layout, because layoutMessageView measures the current text
        // to size the frames.
        layoutMessageView();
    }


    protected void layoutMessageView() {
        // Passing UNSPECIFIED as the whole spec gives no width limit, so the measured width is the
        // unwrapped width of the text.
        messageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int sidePadding = dpToPx(8);
        int topBottomPadding = dpToPx(3);
        int textMarginLeftRight = 0;
        int layoutWidth = sidePadding * 2 + messageView.getMeasuredWidth() + textMarginLeftRight;
        int layoutHeight = messageView.getMeasuredHeight() + topBottomPadding * 2;
        int layoutMarginBottom = dpToPx(8);

        // Narrow text is raised to minWidth. Text that reaches the screen width, or runs over more
        // than one line, is capped at the screen width less 16dp on each side.
        if (layoutWidth < dpToPx(minWidth)) {
                layoutWidth = dpToPx(minWidth);
        } else if (layoutWidth >= getScreenWidth() || messageView.getLineCount() > 1) {
            layoutWidth = getScreenWidth() - (dpToPx(16) * 2);
        }

        // Security and blocked-sender notices ignore the measured size. They always span the
        // screen less 32dp, are 46dp tall and have no vertical text margin, so the centered
        // gravity alone places the text.
        if (isSecurityMessage || isBlockedSender) {
            layoutWidth = getScreenWidth() - (dpToPx(16) * 2);
            layoutHeight = dpToPx(46);
            layoutMarginBottom = dpToPx(8);
            topBottomPadding = 0;
        } else {
            // The side margin is added only after the width was computed with a margin of 0. The
            // width already includes sidePadding twice, so the margin fits inside it.
            textMarginLeftRight = sidePadding;
            layoutHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
        }

        if (isBlockedSender) {
            // This overrides the 0 margin of the branch above, so blocked-sender text is inset
            // 24dp from each side of its fixed-width box.
            textMarginLeftRight = dpToPx(24);
        }

        // One params object is shared by both frames so their sizes stay in step. Gravity centers
        // them horizontally, and the bottom margin spaces consecutive notices.
        FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
        borderParams.gravity = Gravity.CENTER_HORIZONTAL;
        borderParams.bottomMargin = layoutMarginBottom;
        borderFrame.setLayoutParams(borderParams);
        backgroundFrame.setLayoutParams(borderParams);

        // Every layout resets the border radius to 4dp, or to 8dp for the two special notices. A
        // radius set before setText is therefore overwritten, and only a radius set after the
        // layout lasts until the next one.
        borderDrawable.setCornerRadius(dpToPx(4));
        if (isSecurityMessage || isBlockedSender) {
            borderDrawable.setCornerRadius(dpToPx(8));
            backgroundDrawable.setCornerRadius(dpToPx(8));
        }

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(textMarginLeftRight, topBottomPadding, textMarginLeftRight, topBottomPadding);
        labelParams.gravity = Gravity.CENTER;
        messageView.setLayoutParams(labelParams);
        messageView.setGravity(Gravity.CENTER);
    }

    /**
     * A null message leaves the cell untouched. Switching on a null messageType throws
     * NullPointerException. A branch either calls setText itself or fills localizedMsg, which is
     * shown at the end only if non-empty, so a branch that finds nothing keeps the earlier text.
     */
    public void updateNotificationText(Message message, ChatModel.MessageType messageType) {
        if (message != null) {

            JSONObject parsedBody = MessageBodyHelper.parseBody(message);

            Contact sender = MessageBodyHelper.resolveSender(message);
            if (sender == null) { // may not have sender in some cases
                sender = ChatContactManager.getInstance().getOwnContact();
            }
            String senderNumber = sender.getPhoneNumber();
            // A null number becomes "" so that the isEmpty and equals checks below never meet
            // null.
            if (senderNumber != null) {
                senderNumber = CommonUtils.normalizeContact(sender.getPhoneNumber());
            } else {
                senderNumber = "";
            }
            String senderId = sender.getId();
            String senderFormatNumber = CommonUtils.formatPhoneNumber(senderNumber);
            // The name is tried in order: the name for the normalized number, then the name
            // ChatContactManager gives the contact, then the contact's own name. Each later source
            // is used only while the name is still null or empty.
            String senderDisplayName = CommonUtils.getDisplayName(senderNumber);

            if(StringUtils.isNullOrEmpty(senderDisplayName)){
                senderDisplayName = ChatContactManager.getInstance().getContactDisplayName(sender);
            }

            // When the id is only the stripped number, the user has no separate id, so the
            // formatted number replaces the name, provided formatting gave a non-empty result.
            if (CommonUtils.stripPhoneSymbols(senderNumber).equalsIgnoreCase(senderId)){
                if (senderFormatNumber!= null && !senderFormatNumber.isEmpty()) {
                    senderDisplayName = senderFormatNumber;
                }
            }

            if (senderDisplayName == null || senderDisplayName.isEmpty()) {
                senderDisplayName = sender.getName();
            }

            // A name that equals the raw number is replaced by its formatted form, so a bare
            // number never shows unformatted.
            if (senderDisplayName != null && !senderDisplayName.isEmpty()) {
                if (!senderNumber.isEmpty()) {
                    if (senderDisplayName.equals(senderNumber)) {
                        senderDisplayName = senderFormatNumber;
                    }
                }
            }

            String localizedMsg = "";
            switch (messageType) {

                case CHAN_WELCOME_MSG:

                    // Fallback hex colors, used when no cached channel, appearance JSON or
                    // non-empty "background"/"text" key supplies one.
                    String backgroundColor = "#dfe0e6";
                    String textColor = "#898b8f";

                    if (parsedBody != null) {
                        JSONObject channelMessage = parsedBody.optJSONObject("channel_message");
                        if (channelMessage != null) {
                            // optString returns "" for a missing key, so a welcome body without
                            // channel_id uses the chat user as the channel id.
                            String channelId = channelMessage.optString("channel_id");
                            if (channelId == null || channelId.isEmpty()) {
                                channelId = message.getChatUser();
                            }
                            // Only the cached channel is consulted. If it is not cached, no text
                            // is set here and the default colors are applied below.
                            Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
                            if (channel != null) {
                                //change background color
                                String appearance = channel.getAppearance();
                                if (appearance != null && !appearance.isEmpty()) {
                                    JSONObject appearanceJson = JsonUtils.parseJsonObject(appearance);
                                    if (appearanceJson != null) {
                                        backgroundColor = appearanceJson.optString("background");
                                        if (backgroundColor.isEmpty()) {
                                            backgroundColor = "#dfe0e6";
                                        }

                                        textColor = appearanceJson.optString("text");
                                        if (textColor.isEmpty()) {
                                            textColor = "#898b8f";
                                        }
                                    }
                                }
                                String action = channelMessage.optString("notification_action");
                                // Join notifications show the message's own text. Others show the
                                // channel welcome message, a JSON object keyed "ar" in RTL layouts
                                // and "en" otherwise. An empty welcome message falls back to the
                                // message text, and welcome text that cannot be parsed sets
                                // nothing.
                                if (action != null && action.equals("channel_join_message")) {
                                    setText(message.getMsgText());
                                } else {
                                    // change welcome message
                                    String welcomeMsg = channel.getWelcomeMessage();
                                    if (welcomeMsg != null && !welcomeMsg.isEmpty()) {
                                        JSONObject welcomeMsgJson = JsonUtils.parseJsonObject(welcomeMsg);
                                        if (welcomeMsgJson != null) {
                                            setText(welcomeMsgJson.optString(isRtlLayout() ? "ar" : "en"));
                                        }
                                    } else {
                                        setText(message.getMsgText());
                                    }
                                }
                            }
                        }
                    }

                    // -10452 marks a color that could not be parsed
                    int backgroundColorInt = -10452;
                    int textColorInt = -10452;
                    // Color.parseColor throws on a malformed value. The error is logged and the
                    // sentinel stays, so that color is left as it was.
                    if (!backgroundColor.isEmpty()) {
                        try {
                            backgroundColorInt = Color.parseColor(backgroundColor);
                        } catch (Exception exception) {
                            DebugLog.logError(exception);
                        }
                    }
                    if (!textColor.isEmpty()) {
                        try {
                            textColorInt = Color.parseColor(textColor);
                        } catch (Exception exception) {
                            DebugLog.logError(exception);
                        }
                    }
                    if (backgroundColorInt != -10452) {
                        borderDrawable.setColor(backgroundColorInt);
                    }
                    if (textColorInt != -10452) {
                        messageView.setTextColor(textColorInt);
                    }
                    // Both radii are set after the setText calls above, so the 8dp corners survive
                    // the 4dp reset inside layoutMessageView.
                    backgroundDrawable.setCornerRadius(dpToPx(8));
                    borderDrawable.setCornerRadius(dpToPx(8));
                    break;

                case GROUP_CONTACT_ADDED: {
                    if (parsedBody == null) {
                        break;
                    }
                    // The body's "message" field carries the id of the member who was added. A
                    // missing body, an unknown contact or an empty contact id ends the case with
                    // no new text.
                    String addedSenderId1 = parsedBody.optString("message");

                    Contact addContact = ContactManager.INSTANCE.getContactFromId(addedSenderId1);
                    if (addContact == null) {
                        break;
                    }
                    boolean isCurrentUserAdded = ChatContactManager.getInstance().isCurrentUser(addContact);
                    boolean isCurrentUserAdder = ChatContactManager.getInstance().isCurrentUser(sender);
                    if (isCurrentUserAdded && isCurrentUserAdder) {
                        // When the current user added themselves, the method returns at once and
                        // skips the final setText, so the cell keeps whatever text it had.
                        return;
                    }

                    String addedDisplayName = addContact.getName();
                    String addedNumber = addContact.getPhoneNumber();
                    String addedUSerId =  addContact.getId();
                    if (addedUSerId == null || addedUSerId.isEmpty()) {
                        break;
                    }
                    String finalMessageJID = MessageHelper.stripDomain(addedUSerId);
                    // When the contact has no number, or its number is only its id, the number is
                    // fetched from Core by the id. The stripped number and JID are then used to
                    // look up the display name.
                    if (addedNumber == null || addedNumber.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(addedUSerId, addedNumber)) {
                        addedNumber =  Core.INSTANCE.getPhoneNumberWithUsername(addedUSerId);
                        if (addedNumber != null && !addedNumber.isEmpty()) {
                            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(addedUSerId, addedNumber);
                        }
                    }

                    addedNumber = CommonUtils.stripPhoneSymbols(addedNumber);
                    if (addedNumber != null && !addedNumber.isEmpty()) {
                        addedDisplayName = ChatContactManager.getInstance().getDisplayName(addedNumber, finalMessageJID);
                    }


                    isCurrentUserAdder = ChatContactManager.getInstance().isCurrentUser(sender);
                    isCurrentUserAdded = ChatContactManager.getInstance().isCurrentUser(addContact);

                    // The literal string "null" counts as missing, as does null or "". The name
                    // falls back to the stripped number, or to "".
                    if (addedDisplayName == null || addedDisplayName.isEmpty() || addedDisplayName.equals("null")) {
                        if (addedNumber != null && !addedNumber.isEmpty() && !addedNumber.equals("null")) {
                            addedDisplayName = CommonUtils.stripPhoneSymbols(addedNumber);
                        } else {
                            addedDisplayName = "";
                        }
                    }
                    if (isCurrentUserAdded) {
                        addedDisplayName = localize("you");;
                    }

                    // The sender label starts as the formatted number and is replaced by "you" for
                    // the current user, or by the resolved sender name when that is valid. It
                    // becomes "" only when the sender number is also unusable.
                    String senderDisplayNumber = senderFormatNumber;
                    if (isCurrentUserAdder) {
                        senderDisplayNumber = localize("you");;
                    } else if (senderDisplayName != null && !senderDisplayName.isEmpty() && !senderDisplayName.equals("null")) {
                        senderDisplayNumber = senderDisplayName;
                    } else if (senderNumber != null && !senderNumber.isEmpty() && !senderNumber.equals("null")) {
                        // the formatted sender number is kept here
                        CommonUtils.stripPhoneSymbols(senderNumber);
                    } else {
                        senderDisplayNumber = "";
                    }

                    // Text appears only when both labels are non-empty. The template's $user1
                    // takes the sender and $user2 the added member. In RTL layouts the names get
                    // LTR marks and the template switches when the current user is the adder or
                    // the one added.
                    if (!senderDisplayNumber.isEmpty() && !addedDisplayName.isEmpty()) {

                        String gp = localize("group_member_added");
                        if (isRtlLayout() && isCurrentUserAdder) {
                            senderDisplayNumber = CommonUtils.addLtrMark(senderDisplayNumber);
                            addedDisplayName = CommonUtils.addLtrMark(addedDisplayName);
                            gp = localize("group_member_added_by_you");
                        }
                        if (isRtlLayout() && isCurrentUserAdded) {
                            senderDisplayNumber = CommonUtils.addLtrMark(senderDisplayNumber);
                            addedDisplayName = CommonUtils.addLtrMark(addedDisplayName);
                            gp = localize("you_was_added_to_the_group");
                        }
                        gp = gp.replace("$user1", senderDisplayNumber);
                        gp = gp.replace("$user2", addedDisplayName);
                        localizedMsg = gp;
                    }
                    break;
                }

                case GROUP_CONTACT_REMOVED: {

                    if (parsedBody == null) {
                        break;
                    }
                    // The removed member's id comes from the body's "message" field. A missing
                    // body, an unknown contact or an empty id ends the case with no new text.
                    String removedSenderId = parsedBody.optString("message");
                    Contact removeContact = ContactManager.INSTANCE.getContactFromId(removedSenderId);
                    if (removeContact == null) {
                        break;
                    }
                    boolean removeDone = false;
                    String removedDisplayName = removeContact.getName();
                    String removedNumber = removeContact.getPhoneNumber();
                    String removedId = removeContact.getId();
                    if (removedId == null || removedId.isEmpty()) {
                        break;
                    }
                    String removedJID = MessageHelper.stripDomain(removedId);
                    // The number is looked up in three steps: the contact's own number, then Core
                    // by the stripped JID, then the vcard repository by the full id. A number
                    // found in the vcard is written back through updateMSIDN.
                    if (removedNumber == null || removedNumber.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(removedId, removedNumber)) {
                        removedNumber = Core.INSTANCE.getPhoneNumberWithUsername(removedJID);
                        if (removedNumber == null || removedNumber.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(removedId, removedNumber)) {
                            removedNumber = DatabaseHub.vcardRepository.getMobileNumberForJid(removedId);
                            if (removedNumber != null && !removedNumber.isEmpty()) {
                                Core.INSTANCE.updateMSIDN(removedNumber, removedJID);
                            }
                        }
                    }

                    removedNumber = CommonUtils.stripPhoneSymbols(removedNumber);
                    if (!removedNumber.isEmpty()) {
                        removedDisplayName = ChatContactManager.getInstance().getDisplayName(removedNumber, removedJID);
                    }

                    // True when the sender's number equals the removed number, that is when the
                    // sender removed themselves. That case is treated as leaving the group below.
                    boolean isCurrentUserRemoved = !senderNumber.isEmpty() && senderNumber.equals(removedNumber);
                    boolean isCurrentUserRemover = ChatContactManager.getInstance().isCurrentUser(sender);

                    if (removedDisplayName == null || removedDisplayName.isEmpty() || removedDisplayName.equals("null")) {
                        if (removedNumber != null && !removedNumber.isEmpty() && !removedNumber.equals("null")) {
                            removedDisplayName = CommonUtils.stripPhoneSymbols(removedNumber);
                        } else {
                            removedDisplayName = "";
                        }
                    }
                    String senderDisplayNumber = senderFormatNumber;
                    if (isCurrentUserRemover) {
                        senderDisplayNumber = localize("you");
                    } else if (senderDisplayName != null && !senderDisplayName.isEmpty() && !senderDisplayName.equals("null")) {
                        senderDisplayNumber = senderDisplayName;
                    } else if (senderNumber != null && !senderNumber.isEmpty() && !senderNumber.equals("null")) {
                        // the formatted sender number is kept here
                        CommonUtils.stripPhoneSymbols(senderNumber);
                    } else {
                        senderDisplayNumber = "";
                    }
                    // LTR marks are added before the emptiness checks, so in RTL layouts these
                    // checks see the marked strings.
                    if(isRtlLayout()){
                        senderDisplayNumber = CommonUtils.addLtrMark(senderDisplayNumber);
                        removedDisplayName = CommonUtils.addLtrMark(removedDisplayName);
                    }
                    // When someone else was removed, a current user who is also the sender gets
                    // "you_left" and any other current user gets "you_were_removed". For everyone
                    // else the removed name goes into $user.
                    if (!senderDisplayNumber.isEmpty() && !removedDisplayName.isEmpty() && !isCurrentUserRemoved) {
                            localizedMsg = ChatContactManager.getInstance().isCurrentUser(removeContact) ? (ChatContactManager.getInstance().isCurrentUser(sender) ? localize("you_left"): localize("you_were_removed")) : localize("group_member_removed").replace("$user", removedDisplayName);
                        removeDone = true;
                    }
                    // This branch covers only the self-removal case, which shows
                    // "group_member_left" with the member's name.
                    if (!removeDone) {
                        if (isCurrentUserRemoved && !removedDisplayName.isEmpty()) {
                            localizedMsg = localize("group_member_left").replace("$user", removedDisplayName);

                        }
                    }
                    break;
                }

                // If the current user is the sender, a fixed "you changed" string is used.
                // Otherwise the sender name fills $user, and nothing is set when that name is
                // empty. The title and description cases below follow the same pattern with their
                // own keys.
                case GROUP_ICON_CHANGED:
                    String userIconStr = senderDisplayName;
                    if (ChatContactManager.getInstance().isCurrentUser(sender)) {
                        userIconStr = localize("you_change_group_icon");
                        localizedMsg = userIconStr;
                    } else {
                        if (userIconStr != null && !userIconStr.isEmpty()) {
                            String text = localize("group_icon_changed");
                            text = text.replace("$user", userIconStr);
                            localizedMsg = text;
                        }
                    }
                    break;

                case GROUP_TITLE_CHANGED:
                    String userTitleStr = senderDisplayName;
                    if (ChatContactManager.getInstance().isCurrentUser(sender)) {
                        userTitleStr = localize("you_change_group_title");
                        localizedMsg = userTitleStr;
                    } else {
                        if (userTitleStr != null && !userTitleStr.isEmpty()) {
                            String text = localize("group_title_changed");
                            text = text.replace("$user", userTitleStr);
                            localizedMsg = text;
                        }
                    }
                    break;

                case GROUP_DESCRIPTION_CHANGED:
                    String userDescStr = senderDisplayName;
                    if (ChatContactManager.getInstance().isCurrentUser(sender)) {
                        userDescStr = localize("you_change_group_description");
                        localizedMsg = userDescStr;
                    } else {
                        if (userDescStr != null && !userDescStr.isEmpty()) {
                            String text = localize("group_description_changed");
                            text = text.replace("$user", userDescStr);
                            localizedMsg = text;
                        }
                    }
                    break;

                case GROUP_ADMIN_PRIVILEGE:
                    if (parsedBody == null) {
                        break;
                    }
                    // The id of the member who became admin comes from the body's "message" field.
                    String adminPrivilege = parsedBody.optString("message");

                    Contact adminContact = ContactManager.INSTANCE.getContactFromId(adminPrivilege);
                    String adminJID = adminContact.getId();
                    String adminNumber = adminContact.getPhoneNumber();
                    if (adminJID == null || adminJID.isEmpty()) {
                        break;
                    }
                    String final_messageJID = MessageHelper.stripDomain(adminJID);
                    if (adminNumber == null || adminNumber.isEmpty() || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(adminJID, adminNumber)) {
                        adminNumber = Core.INSTANCE.getPhoneNumberWithUsername(final_messageJID);
                        if (adminNumber != null && !adminNumber.isEmpty()) {
                            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(adminJID, adminNumber);
                        }
                    }

                    // A current user who became admin gets a fixed string. For anyone else,
                    // $contact takes the admin's display name, or the contact name when that
                    // lookup is empty, but only while a sender name is known.
                    if (ChatContactManager.getInstance().isCurrentUser(adminContact)) {

                        localizedMsg = localize("you_became_admin");

                    } else {

                        if (senderDisplayName != null && !senderDisplayName.isEmpty()) {

                            String displayNameAdmin = ChatContactManager.getInstance().getDisplayName(adminContact.getPhoneNumber(), adminContact.getId());
                            if (displayNameAdmin == null || displayNameAdmin.isEmpty()) {
                                displayNameAdmin = adminContact.getName();
                            }

                            String adminPrivilegeStr = localize("admin_privilege");
                            adminPrivilegeStr = adminPrivilegeStr.replace("$contact", displayNameAdmin);
                            localizedMsg = adminPrivilegeStr;

                        }
                    }

                    break;

                case NOTIFICATION_MESSAGE:
                case GROUP_CHANGE_NUMBER:
                    // The two types share this branch. Bodies that carry channel_message are
                    // skipped here and keep their current text.
                    if (parsedBody == null || parsedBody.has("channel_message")) {
                        break;
                    }

                    Contact numberChangeSender = MessageBodyHelper.resolveSender(message);

                    String numberChangeSenderId;
                    // When the sender can't be resolved, or its id is the literal "null", the
                    // user's own username is used as the sender id.
                    if(numberChangeSender != null && numberChangeSender.getId() != null && !numberChangeSender.getId().equals("null")) {
                        numberChangeSenderId = numberChangeSender.getId();
                    } else {
                        numberChangeSenderId = Core.INSTANCE.getUsername();
                    }

                    String newNumber = parsedBody.optString("mobile_number");
                    String oldNumber = parsedBody.optString("previousMobileNumber");

                    // default
                    String contactNumberChanged = localize("contact_changed_number");
                    // optString returns "" rather than null for missing keys, so missing numbers
                    // are detected as empty strings.
                    if (!newNumber.isEmpty() || !oldNumber.isEmpty()) {
                        // The name comes from ContactDisplay, or else from ChatContactManager by
                        // the old number. If both give null, localizedMsg stays "" and $user is
                        // replaced with nothing.
                        String numberUser = null;
                        if (numberChangeSender != null) {
                            numberUser = ContactDisplay.getDisplayName(numberChangeSender);
                        }
                        if (StringHelper.isNullOrEmptyString(numberUser)) {
                            numberUser = ChatContactManager.getInstance().getDisplayName(oldNumber, numberChangeSenderId);
                        }
                        if (numberUser != null) {
                            localizedMsg = numberUser;
                        }

                        if (ChatContactManager.getInstance().isCurrentUserId(numberChangeSenderId)) {
                            localizedMsg = localize("you");
                            contactNumberChanged = localize("my_number_changed");
                        }

                        // The numbers are formatted and wrapped in LTR marks only in RTL layouts.
                        // In LTR layouts they go into the template exactly as they came in the
                        // body.
                        if (isRtlLayout()) {
                            localizedMsg = CommonUtils.addLtrMark(localizedMsg);
                            oldNumber = CommonUtils.addLtrMark(CommonUtils.formatPhoneNumber(oldNumber));
                            newNumber = CommonUtils.addLtrMark(CommonUtils.formatPhoneNumber(newNumber));
                        }

                        // Each of the three placeholders is replaced once with the values prepared
                        // above. The result becomes the text shown at the end.
                        contactNumberChanged = contactNumberChanged.replace("$user", localizedMsg);
                        contactNumberChanged = contactNumberChanged.replace("$oldNumber", oldNumber);
                        contactNumberChanged = contactNumberChanged.replace("$newNumber", newNumber);
                        localizedMsg = contactNumberChanged;
                    } else {
                        // displays our regular message
                        String msgType = message.getMsgType();
                        if ("notification".equalsIgnoreCase(msgType) || "deprecated_chat".equalsIgnoreCase(msgType)) {
                            String msgText = parsedBody.optString("message");
                            localizedMsg = msgText;
                        }
                    }
                    break;

                default:
                    break;
            }

            // One last guard: branches that left localizedMsg empty don't clear the text already
            // shown.
            if (localizedMsg != null && !localizedMsg.isEmpty()) {
                setText(localizedMsg);
            }

        }
    }

    /**
     * Called directly by displayBlockSenderMessage, or on the main thread by SenderLookupCallback
     * once the background name lookup finishes. A null name is shown as "" in the template.
     */
    protected void displayBlockedSender(Contact contact, String senderDisplayNumber) {
        if (senderDisplayNumber == null) {
            senderDisplayNumber = "";
        }

        // A missing contact, a missing id, an id that is empty or the literal "null", or the
        // current user all get the "by you" text. It carries a highlighted "change_settings" link
        // that opens BlockedContactsView. Other senders get plain text with no link.
        if (contact == null || contact.getId() == null || contact.getId().isEmpty() || contact.getId().equalsIgnoreCase("null") || ChatContactManager.getInstance().isCurrentUser(contact)) {
            String msg = localize("block_sender_message_by_you");
            msg = msg.replace("$user", senderDisplayNumber);
            messageView.setText(msg);
            setClickableHighLightedText(messageView, localize("change_settings"), getColor("gochat_orange"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatActionController.getInstance().pushView(new BlockedContactsView(getContext()), true);
                }
            });
        } else {
            String msg = localize("block_sender_message");
            msg = msg.replace("$user", senderDisplayNumber);
            messageView.setText(msg);
        }
        applyFont(messageView, 0, 10, getColor("about_color"));
        layoutMessageView();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        backgroundDrawable.setColor(getColor("app_bg"));
        backgroundFrame.setBackground(backgroundDrawable);
        borderDrawable.setColor(getColor("date_border_color"));
        borderDrawable.setStroke(dpToPx(1), getColor("date_border_color"));
        borderFrame.setBackground(borderDrawable);
        messageView.setTextColor(getColor("group_notif_msg_text"));
    }

    @Override
    public void setText(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        messageView.setText(text);
        layoutMessageView();
    }

    public void setTextSize(int textSize) {
        // The size is given in dp. The frame sizes computed by layoutMessageView are not
        // recalculated here, so they update only at the next setText or style call that lays the
        // cell out.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }
}
