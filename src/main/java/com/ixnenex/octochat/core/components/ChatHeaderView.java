/*
 * Renders the header of a chat: a bold single-line name, with an optional verified check and VIP
 * badge, and a small status line below it. setChatModel is the entry point. It resets fonts and
 * the badge, stores the model, then branches in one of three ways: setupGroupHeader (group name
 * plus member list), setupBroadcastHeader (a localized title plus recipient names), or an
 * asynchronous last-seen request whose result reaches updateStatus. The views are built in
 * initContext and positioned by layoutHeader, which setChatModel runs again at the end. The nested
 * NameLabel re-lays out its check and badge whenever their visibility changes, and
 * applyHeaderStyle sets text and colors directly without a model.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.channels.CountFormatter;
import com.ixnenex.octochat.views.vip.VipBadgeView;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;
import avatar.AvatarView;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.util.CommonUtils;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * The ChatHeaderView class can be used to render the name and the status of a chat
 */
public class ChatHeaderView extends LabeledButton {

    /**
     * Built with the person-chat icon in initContext; channel, bot and group pictures are later
     * loaded into it by URL.
     */
    protected AvatarView avatarView;
    protected LinearLayout contentLayout;
    protected NameLabel nameView;
    protected LabelView statusView;
    /**
     * Model last passed to setChatModel, and null until then; getChatModel returns it as stored.
     */
    protected ChatModel chatModel;
    /**
     * Participant list last read by setupGroupHeader or setupBroadcastHeader, replaced on each
     * call.
     */
    protected List<Contact> participants;

//***********************************************************************************************
// 							Inner Classes
//***********************************************************************************************

    public class NameLabel extends LabelView {
        /**
         * The container stacks the label, the verified check and the VIP badge on top of each
         * other; layoutChildren keeps them apart using gravity and the label's end margin.
         */
        protected FrameLayout container;
        protected ImageView checkIcon;
        protected VipBadgeView vipBadge;

        public NameLabel(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            // Drops the children that super.initContext added so the label can be re-parented into
            // container, since adding a view that still has a parent throws.
            removeAllViews();

            container = new FrameLayout(context);
            addView(container);

            container.addView(label);


            // Both decorations start hidden, so the first layoutChildren gives them zero size and
            // leaves the label with no end margin.
            checkIcon = new ImageView(context);
            checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
            checkIcon.setVisibility(View.GONE);
            container.addView(checkIcon);

            vipBadge = new VipBadgeView(context);
            vipBadge.hide();
            container.addView(vipBadge);

            layoutChildren();

        }

        /**
         * Recomputes every size from the current visibility. A visible check or badge is pinned to
         * the end and its width is added to the label's end margin, while a hidden one is shrunk
         * to 0x0. With both visible the margin is 16 + 8 + 42 = 66dp, with only the badge 42dp,
         * and with neither 0. It must run after any visibility change, so both setters below call
         * it.
         */
        protected void layoutChildren() {
            FrameLayout.LayoutParams lp;

            int checkSize = dpToPx(16);
            int vipWidth = dpToPx(42);
            int vipHeight = dpToPx(18);

            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            container.setLayoutParams(lp);
            int marginBarTrailling = 0;
            lp = new FrameLayout.LayoutParams(checkSize, checkSize);
            if (checkIcon.getVisibility() == VISIBLE) {
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                marginBarTrailling = marginBarTrailling + checkSize + dpToPx(8);

            } else {
                lp.setMarginStart(0);
                lp.width = 0;
                lp.height = 0;
            }

            checkIcon.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(vipWidth, vipHeight);
            if (vipBadge.getVisibility() == VISIBLE) {
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                marginBarTrailling = marginBarTrailling + vipWidth;
            } else {
                lp.setMarginStart(0);
                lp.width = 0;
                lp.height = 0;

            }

            vipBadge.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            // The end margin reserves the space summed above so the name text does not run under
            // the check or badge.
            lp.setMarginEnd(marginBarTrailling);
            label.setLayoutParams(lp);

        }

        public void setVipVisible(boolean visible) {
            if (visible) {
                vipBadge.show();
            } else {
                vipBadge.hide();
            }
            layoutChildren();

        }

        public void setVerifiedVisible(boolean visible) {
            if (visible) {
                checkIcon.setVisibility(View.VISIBLE);
            } else {
                checkIcon.setVisibility(View.GONE);
            }
            layoutChildren();

        }

        /**
         * Ignores any gravity passed in; the label's position comes only from layoutChildren
         * (vertically centered, start).
         */
        @Override
        public void setTextGravity(int gravity) {
        }

        /**
         * Re-reads the themed check icon because the resource id returned by getThemedIcon depends
         * on the current theme.
         */
        @Override
        public void onThemeChanged(@Nullable String theme) {
            super.onThemeChanged(theme);
            this.checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));

        }

    }


//***********************************************************************************************
// 							StatusView Methods
//***********************************************************************************************

    public void setStatusVisible(boolean status) {

        // True sets the status line to GONE and false makes it VISIBLE, so callers pass false
        // whenever they have text to display.
        if (status) {
            statusView.setVisibility(GONE);
        } else {
            statusView.setVisibility(VISIBLE);

        }
    }


//***********************************************************************************************
// 							Super Methods
//***********************************************************************************************

    public ChatHeaderView(@NonNull Context context) {
        super(context);
    }

    /**
     * Return a Chat Model used to obtain the data in order to render it
     *
     * @return ChatModel
     */
    public ChatModel getChatModel() {
        return chatModel;
    }

    /**
     * Set a name
     *
     * @param name String
     */
    public void setNameText(String name) {
        // A null name leaves the current text unchanged.
        if (name != null) {
            this.nameView.setText(name);
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // First of all let's remove all subviews
        this.removeAllViews();

        avatarView = new AvatarView(context);
        // Starts with the person-chat icon; setChatModel replaces it with a loaded picture for
        // channels, bots and groups that have a usable URL.
        int resId = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);

        this.avatarView.setImageResource(resId);

        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.addView(this.contentLayout);

        nameView = new NameLabel(context);
        // The name is forced onto one line with a trailing ellipsis, and its text direction is set
        // to any-RTL.
        nameView.getLabel().setMaxLines(1);
        nameView.getLabel().setSingleLine();
        nameView.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextDirection(TEXT_DIRECTION_ANY_RTL);
        nameView.setText("");
        // Bold size 16 in navigation_title; onThemeChanged later re-applies only the color, while
        // setChatModel re-applies the whole font.
        applyFont(nameView.getLabel(),
                Typeface.BOLD,
                16,
                getColor("navigation_title"));
        this.contentLayout.addView(nameView);

        statusView = new LabelView(context);
        statusView.getLabel().setMaxLines(1);
        statusView.getLabel().setSingleLine();
        statusView.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        statusView.setText("");

        // Size 10 in about_color, the same values that setChatModel and applyHeaderStyle re-apply.
        applyFont(statusView.getLabel(),
                Typeface.NORMAL,
                10,
                getColor("about_color"));

        this.contentLayout.addView(statusView);


        // setLineHeight is only available from Android 9 (API 28)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            nameView.getLabel().setLineHeight(spToPx(22));
            statusView.getLabel().setLineHeight(spToPx(16));
        }

        // Must come after both labels and contentLayout exist, because it sets their layout
        // params.
        this.layoutHeader();
    }

    @Override
    public void onThemeChanged(@Nullable String theme) {
        // Only the text colors follow the theme here; the sizes and weights set by applyFont stay
        // as they are.
        super.onThemeChanged(theme);
        nameView.getLabel().setTextColor(getColor("navigation_title"));
        statusView.getLabel().setTextColor(getColor("about_color"));
    }


    /**
     * Places the name/status column vertically centered and full width, with a start margin of
     * iconSize + marginTop. Since marginTop is 0 this is 15dp, for example 45px at 3x density.
     * Both labels span the column width. It is called from initContext and again at the end of
     * setChatModel.
     */
    protected void layoutHeader() {


        // Start offset of the name and status block
        int iconSize = this.dpToPx(15);

        // Height of this view (currently unused)
        int height = this.dpToPx(40);
        int marginTop = 0;

        // Position the block holding the name and status labels
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        lp.setMarginStart(iconSize + marginTop);
        this.contentLayout.setLayoutParams(lp);
        this.contentLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        this.nameView.setLayoutParams(nameParams);


        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        statusParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;

        this.statusView.setLayoutParams(statusParams);
        // The status text is vertically centered and start-aligned inside its full-width label.
        this.statusView.setTextGravity(Gravity.CENTER_VERTICAL | Gravity.START);

    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
    }


    /**
     * Styles the header without a ChatModel. Both fonts are reset (name in nameColor, status in
     * about_color), then the name, verified check and status are set. A null name or status keeps
     * the current text, and the VIP badge and status visibility are left untouched.
     */
    public void applyHeaderStyle(String name, String status, int nameColor, boolean verified) {

        // A value of -1 stands for white
        if (nameColor == -1) {
            nameColor = Color.WHITE;
        }

        applyFont(this.nameView.getLabel(),
                Typeface.BOLD,
                16,
                nameColor);

        applyFont(this.statusView.getLabel(),
                Typeface.NORMAL,
                10,
                getColor("about_color"));

        if (name != null) {
            this.nameView.setText(name);
        }


        this.nameView.setVerifiedVisible(verified);


        if (status != null) {
            this.statusView.setText(status);
        }
    }

    /**
     * Sets the text and shows the status line; it is the typing callback for groups.
     */
    private void showStatusText(String status) {
        this.statusView.setText(status);
        this.setStatusVisible(false);
    }




    /**
     * A null model returns before anything changes. For a non-null model, fonts and the VIP badge
     * are reset first so state from an earlier chat does not carry over.
     */
    public void setChatModel(ChatModel chatModel){

        // Read before the null check and handed to updateStatus. This is the model-package
        // ChatContactManager, not the imported backend one used in setupGroupHeader.
        Contact ownContact = com.ixnenex.octochat.model.ChatContactManager.getInstance().getOwnContact();
        if (chatModel == null) {
            return;
        }

        // First of all fix the color
        applyFont(this.nameView.getLabel(),
                Typeface.BOLD,
                16,
                getColor("navigation_title"));

        applyFont(this.statusView.getLabel(),
                Typeface.NORMAL,
                10,
                getColor("about_color"));

        // The badge is cleared up front; only the non-verified branch below can turn it back on.
        this.nameView.setVipVisible(false);



        this.chatModel = chatModel;





        if (chatModel.isGroup()){
            this.setupGroupHeader(this.chatModel);
        }else if (chatModel.isBroadcast()) {
            applyFont(this.nameView.getLabel(),
                    10,
                    16,
                    getColor("navigation_title"));

            this.setupBroadcastHeader(this.chatModel);
        } else {
            // For other chats this method sets no name; updateStatus sets both name and status
            // when the asynchronous callback delivers the last-seen text.
            chatModel.getAsyncLastSeen((String status) -> ChatHeaderView.this.updateStatus(ownContact, chatModel, status));
        }



        // Verified channels and bots show the check and keep the badge hidden. Any other chat
        // hides the check and shows the badge only when it is not a group and mChat reports VIP.
        if (this.chatModel != null && this.chatModel.mChat instanceof ChannelChat &&
                ((ChannelChat) this.chatModel.mChat).isVerified()) {
            this.nameView.setVerifiedVisible(true);
        } else if (this.chatModel != null && this.chatModel.mChat instanceof BotChat &&
                ((BotChat) this.chatModel.mChat).isVerified()) {
            this.nameView.setVerifiedVisible(true);
        } else {
            this.nameView.setVerifiedVisible(false);

            if (!chatModel.isGroup())
                this.nameView.setVipVisible(this.chatModel.mChat.isVip());
            else
                this.nameView.setVipVisible(false);
        }


        this.setData(this.chatModel.mProfileData);

        if (this.chatModel != null && this.chatModel.isChannel()) {
            String picUrl = this.chatModel.getChatPicture();
            // The literal text "null" is rejected along with null and empty URLs.
            if (picUrl != null && !picUrl.isEmpty() && !picUrl.equals("null")) {
                ImageLoader.loadWithEmptySignature(picUrl,this.avatarView);
            }
        }

        // Bots build their picture URL from the bot object, whereas channels and groups use
        // getChatPicture.
        if (this.chatModel != null && this.chatModel.isBot()) {
            String picUrl = MediaBitmapUtils.buildPictureUrl(this.chatModel.getBot());
            if (picUrl != null && !picUrl.isEmpty() && !picUrl.equals("null")) {
                ImageLoader.loadWithEmptySignature(picUrl, this.avatarView);
            }
        }

        // We have to make sure that we update the layout
        this.layoutHeader();

    }

    /**
     * Shows a localized "messages" title and puts the recipients' names, joined by ", ", in the
     * status line. Each name falls back in this order: the model ChatContactManager display name
     * by phone and id, the stored contact's name, its phone, then "N/A". A recipient with no
     * stored contact uses its own phone or "N/A". Example: recipients resolving to "Ann" and a
     * nameless "555" give "Ann, 555". Status visibility is never changed here.
     */
    protected void setupBroadcastHeader(ChatModel model) {
        String broadCastParticipants;

        if (!model.isBroadcast()) {
            return;
        }
        // Refresh the chat from the chat manager
        AChat chat = ChatManager.getInstance().getChat(model.getId());
        if (chat != null) {
            model.mChat = chat;
        }
        this.nameView.setText(localize("messages"));

        this.participants = model.getBroadcastParticipants();

        if (this.participants != null && this.participants.size() > 0) {
            int count = this.participants.size();
            broadCastParticipants = "";

            for (int i = 0; i < count; i++) {
                String name = "";
                String phone = "";
                Contact contact = this.participants.get(i);

                // A null entry is skipped, and the status shows the text built so far.
                if (contact == null) {
                    this.statusView.setText(broadCastParticipants);
                    continue;
                }

                if (contact.getPhoneNumber() != null && !contact.getPhoneNumber().isEmpty()) {
                    name = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayName(contact.getPhoneNumber(), contact.getId());

                }
                if (name == null || name.isEmpty()) {
                    if (contact.getId() != null && com.ixnenex.octochat.model.ChatContactManager.getInstance().getContactById(contact.getId()) != null){
                        Contact tCont = com.ixnenex.octochat.model.ChatContactManager.getInstance().getContactById(contact.getId());
                        name = tCont.getName();
                        phone = tCont.getPhoneNumber();
                        if (name == null || name.isEmpty()) {
                            if(phone != null && !phone.isEmpty())
                                name = phone;
                            else
                                name = "N/A";
                        }
                    }else{
                        if(contact.getPhoneNumber() != null && !contact.getPhoneNumber().isEmpty()){
                            name = contact.getPhoneNumber();
                        }else{
                            name = "N/A";
                        }
                    }
                }
                // Only the last entry is written without a trailing ", ".
                if (i == (count - 1)) {
                    broadCastParticipants = broadCastParticipants.concat(name);

                } else {
                    broadCastParticipants = broadCastParticipants.concat(name + ", ");
                }

                // The status is rewritten on every pass, so after the loop it holds the full list.
                this.statusView.setText(broadCastParticipants);

            }


        }


    }
    /**
     * Sets the group name, then fills the status line with either the asynchronous typing text or
     * the member list. The group picture is loaded in both cases. A null or empty participant list
     * hides the status line.
     */
    public void setupGroupHeader(ChatModel chatModel) {
        int pos;
        int foundYou = 0;
        Contact contact;

        if (!chatModel.isGroup()) {
            return;
        }

        this.nameView.setText(chatModel.getGroupName());

        // While someone is typing, the status comes from getAsyncLastSeen and the member list is
        // not rebuilt.
        if (chatModel.isTyping()) {

            chatModel.getAsyncLastSeen((String status) -> ChatHeaderView.this.showStatusText(status));

        } else {

            this.participants = chatModel.getParticipants();
            if (this.participants != null && this.participants.size() > 0) {
                boolean isRtl = this.isRtlLayout();
                String groupMembers = "";
                int count = this.participants.size();
                // Used only as a set of ids already listed, so a participant who appears twice is
                // named once.
                JSONObject objectParticipants = new JSONObject();
                for (pos = 0; pos < count; pos++) {
                    contact = this.participants.get(pos);

                    if (contact == null) {
                        continue;
                    }

                    String xmppId = contact.getId();

                    if (xmppId != null && !objectParticipants.has(xmppId)) {
                        JsonUtils.putObject(objectParticipants, xmppId, contact);
                        String resNumber = null;
                        String displayName;
                        String phoneNumber = null;
                        // The current user appears as the localized "you", or as an empty string
                        // after leaving the group; foundYou records that the user was in the list.
                        if (com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUserId(xmppId)) {
                            // This is your number
                            if (chatModel.isParticipant()) {
                                displayName = localize("you");
                            } else {
                                displayName = "";
                            }

                            foundYou = 1;
                        } else {

                            // resNumber is the id after MessageHelper.stripDomain. It is used both
                            // to detect a display name that merely repeats it and as the lookup
                            // key in the contact repository.
                            resNumber = MessageHelper.stripDomain(xmppId);
                            displayName = ContactDisplay.getDisplayName(contact);
                            // The phone falls back from the backend manager to the normalized id
                            // and finally to "N/A", so it is never null or empty after these
                            // lines.
                            phoneNumber = ChatContactManager.getInstance().resolvePhoneNumber(contact.getId(), contact.getPhoneNumber());
                            if (phoneNumber == null || phoneNumber.isEmpty()) {
                                phoneNumber = CommonUtils.normalizeContact(contact.getId());
                            }
                            if (phoneNumber == null || phoneNumber.isEmpty()) {
                                phoneNumber = "N/A";
                            }

                            String displayNumber = CommonUtils.formatPhoneNumber(phoneNumber);

                            // A name that is missing, or that only repeats the raw or formatted
                            // number, counts as unknown. The stored contact's name is tried first.
                            // If that is still empty, a name is derived from the phone; when that
                            // looks like a phone number, the device contact name or the formatted
                            // number is used instead.
                            if (StringHelper.isNullOrEmptyString(displayName) ||
                                    displayName.equals(resNumber) ||
                                    displayName.equals(displayNumber)) {
                                Contact storedContact = DatabaseHub.goChatContactRepository.getFirstContact(resNumber);
                                if (storedContact != null) {
                                    displayName = storedContact.getName();
                                    // Writes the found name onto the participant Contact itself,
                                    // so the change is visible wherever that object is shared.
                                    contact.setName(storedContact.getName());
                                }

                                if (StringHelper.isNullOrEmptyString(displayName)) {
                                    displayName = CommonUtils.getDisplayName(phoneNumber);
                                    if (CommonUtils.isPhoneLike(displayName)) {
                                        displayName = ChatActionController.getInstance().getContactName(getContext(), phoneNumber);
                                        if (displayName == null || displayName.isEmpty()) {
                                            displayName = CommonUtils.formatPhoneNumber(phoneNumber);
                                        }
                                    }

                                    if (StringUtils.isNullOrEmpty(phoneNumber)) {
                                        displayName = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayName(phoneNumber, xmppId);
                                    }

                                }
                            }
                            if (isRtl) {
                                displayName = CommonUtils.addLtrMark(displayName);
                            }
                        }

                        if (pos == (count - 1)) {
                            groupMembers = groupMembers.concat(displayName);

                        } else {
                            groupMembers = groupMembers.concat(displayName + ", ");
                        }

                    }
                }

                // Appends the user at the end when they are a participant but were not in the
                // list; for example, members Ann and Bob give "Ann, Bob, " plus the localized
                // "you". A user who has left sees only the no-longer-participant text in place of
                // the list.
                if (foundYou == 0 && chatModel.isParticipant()) {
                    groupMembers = groupMembers.concat(", " + localize("you"));
                } else if (!chatModel.isParticipant()) {
                    groupMembers = localize("no_longer_group_participant");
                }

                if (isRtl) {
                    // In RTL layouts every ASCII comma, including any inside names, is replaced
                    // with U+060C.
                    groupMembers = groupMembers.replaceAll(",", "\u060C");
                }
                this.statusView.setText(groupMembers);
                this.setStatusVisible(false);
            } else {
                this.setStatusVisible(true);

            }
        }


        // Runs for both the typing path and the member-list path; null, empty and literal "null"
        // URLs are skipped.
        String picUrl = chatModel.getChatPicture();
        if (picUrl != null && !picUrl.isEmpty() && !picUrl.equals("null")) {
            ImageLoader.loadWithEmptySignature(picUrl,this.avatarView);
        }


    }

    /**
     * Callback target for chats that are neither groups nor broadcasts. The last-seen text is
     * shown only when the XMPP client is connected, the network is available, the text is
     * non-empty and ChatManager does not know the own contact's id; otherwise the line is hidden.
     * Then, for non-official channels, a non-empty subscriber count replaces the status, bots are
     * handled, and finally the name is set from getSenderName.
     */
    private void updateStatus(Contact own, ChatModel chatModel, String status) {

        if (XMPPClient.INSTANCE.isXMPPConnected() &&
                ChatActionController.getInstance().isNetworkAvailable() && status != null
                && !status.isEmpty()) {

            if (!ChatManager.getInstance().isContactKnown(own.getId())) {
                this.setStatusVisible(false);
                this.statusView.setText(status);
            } else {
                this.setStatusVisible(true);
            }
        } else {
            this.setStatusVisible(true);
        }

        if (chatModel.isChannel() && !chatModel.isOfficialChannel()) {
            String strSubs = CountFormatter.formatSubscribers(chatModel.getChannel().getSubscribers());
            if (!strSubs.isEmpty()) {
                this.setStatusVisible(false);
                this.statusView.setText(strSubs);
            }
        }

        if (chatModel.isBot()) {
            // Because true hides the line, a bot shows its status only while typing and hides it
            // otherwise.
            this.setStatusVisible(!chatModel.isTyping());
        }


        String strName = chatModel.getSenderName();

        this.nameView.setText(strName);
    }


}
