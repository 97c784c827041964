/*
 * Shows a shared-contact message as a card: a stack of up to three avatars, a two-line name with
 * an arrow, a status bubble, and a bottom row with a message button and a save-contact button
 * split by a vertical line. setMessage stores the message and takes the body's "contact" object,
 * or else the first entry of "contacts". It passes both to bindContacts, which sizes the avatar
 * stack through showAvatarStack and fills the name and images. setMessage then picks which buttons
 * show and reruns layoutViews, because button widths depend on visibility. Both tap handlers
 * reparse the stored message body and do nothing until a message is stored.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import avatar.AvatarView;
import app.config.ThemeHelper;
import app.core.DbUtils;
import app.image.ImageLoader;
import app.chat.mapping.MessageMapper;
import app.call2.MediaTransfer;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.contacts.ContactListView;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MessageHelper;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactCell extends BaseView {

    /**
     * Front avatar for the main contact; it stays in avatarContainer and gets the highest
     * elevation once a stack is shown.
     */
    protected AvatarView avatar;
    /**
     * Created on first use by showAvatarStack, so it stays null until a message with at least two
     * contacts is bound; every use checks for null.
     */
    protected AvatarView avatar2;
    /**
     * Created only when a message with three or more contacts is bound, and null before that.
     */
    protected AvatarView avatar3;
    protected LinearLayout contentLayout;
    protected FrameLayout avatarContainer;
    protected LabelView nameLabel;
    protected ImageView arrowIcon;
    protected MessageBubbleCell statusView;
    protected View topSeparator;
    protected LabeledButton messageButton;
    protected View bottomSeparator;
    protected LabeledButton saveContactButton;
    /**
     * Set by setMessage; read by both tap handlers and by bindContacts when it builds a relative
     * avatar URL.
     */
    protected Message message;

    public ContactCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // noValue is a shared static where -1 is treated as unset, so the first cell to initialise
        // fills it from the theme color and later cells skip the lookup.
        if (ThemeHelper.noValue == -1) {
            ThemeHelper.noValue = getColor("about_color");
        }

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setSoundEffectsEnabled(false);
        addView(contentLayout);

        avatarContainer = new FrameLayout(context);
        contentLayout.addView(avatarContainer);

        avatar = new AvatarView(context);
        avatarContainer.addView(avatar);

        nameLabel = new LabelView(context);
        // The name gets exactly two lines with an ellipsis at the end, which keeps the row at a
        // fixed height even with the "+ more" suffix.
        applyFont(nameLabel.getLabel(), Typeface.BOLD, 16, getColor("navigation_title"));
        nameLabel.getLabel().setSingleLine(false);
        nameLabel.getLabel().setLines(2);
        nameLabel.getLabel().setMaxLines(2);
        nameLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        contentLayout.addView(nameLabel);

        arrowIcon = new ImageView(context);
        arrowIcon.setImageResource(ThemeHelper.getThemedIcon("right_arrow"));
        contentLayout.addView(arrowIcon);

        // In right-to-left layouts the arrow is mirrored with a negative X scale so it still
        // points toward the end side.
        if (isRtlLayout()) {
            arrowIcon.setScaleX(-1);
            nameLabel.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }

        // Placed by layoutViews above the button row, at the bottom end of the card.
        statusView = new MessageBubbleCell(context);
        addView(statusView);

        topSeparator = new View(context);
        topSeparator.setBackgroundColor(getColor("gochat_separator"));
        addView(topSeparator);

        messageButton = new LabeledButton(context);
        messageButton.setText(localize("message"));
        messageButton.setLabelFont(6, 17, getColor("gochat_orange"));
        // Resolves a chat target from the stored message and opens it; each missing piece of data
        // ends the tap without any feedback.
        messageButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {

                if (message != null) {

                    if (message != null && "contact".contains(message.getMsgType())) {

                        // The body is reparsed with Gson instead of using getBodyObject, so the
                        // typed getters of MessageDetail decide what counts as contact and
                        // contacts.
                        MessageDetail messageDetail = DbUtils.createGson().fromJson(message.getMsgBody(), MessageDetail.class);

                        ContactMessage contact = messageDetail.getContact();
                        List<ContactMessage> contacts = messageDetail.getContacts();

                        // With two or more contacts the button reads "view_all" (see setMessage),
                        // so the tap pushes a list view of all of them instead of opening a chat.
                        if (contacts != null && contacts.size() > 1) {

                            ContactListView contactListView = new ContactListView(getContext());
                            contactListView.setMessage(message);
                            ChatActionController.getInstance().pushView(contactListView, true);

                            return;
                        }

                        // A one-element list stands in for a missing single contact; if both are
                        // missing the tap stops.
                        if (contacts != null && contacts.size() == 1 && contact == null) {
                            contact = contacts.get(0);
                        }

                        if (contact == null)
                            return;

                        String contactId = contact.getId();
                        String phoneNumber = contact.getMobileNumber();
                        // The mobile number wins; the first entry of the phone number list is used
                        // only when the mobile number is null or empty.
                        if ((phoneNumber == null || phoneNumber.isEmpty()) && !ListUtils.isListEmpty(contact.getPhoneNumber())) {
                            phoneNumber = contact.getPhoneNumber().get(0);
                        }

                        // With a phone number but no id, the id is looked up through the username
                        // registered for that number and written back onto the contact, so
                        // MessageMapper.toContact below sees it.
                        if (phoneNumber != null) {
                            if (contactId == null || contactId.isEmpty()) {

                                String username = Core.INSTANCE.getUsernameWithPhoneNumber(phoneNumber);

                                if (username != null && !username.isEmpty()) {

                                    contactId = Core.INSTANCE.usernameToJid(username);
                                    contact.setId(contactId);
                                }
                            }
                        }

                        // Second fallback when no id came from the phone: take the username, or
                        // the first of usernames with its domain stripped, run it through
                        // parentPath and convert it to a jid. The tap stops if this still yields
                        // nothing or the jid is the current user's, so no chat with oneself is
                        // opened.
                        if (contactId == null || contactId.isEmpty()) {

                            String username = contact.getUsername();
                            if ((username == null || username.isEmpty()) && !ListUtils.isListEmpty(contact.getUsernames())) {
                                username = contact.getUsernames().get(0);
                                username = MessageHelper.stripDomain(username);
                            }

                            if (username == null || username.isEmpty()) {
                                return;
                            }

                            String calculatedPhone = MessageHelper.parentPath(username);
                            contactId = Core.INSTANCE.usernameToJid(calculatedPhone);

                            if (contactId == null || contactId.isEmpty())
                                return;

                            if (ChatContactManager.getInstance().isCurrentUserId(contactId))
                                return;

                            contact.setId(contactId);
                        }

                        // getOrCreateChat reports the chat through a callback, and the chat screen
                        // is opened only there.
                        ChatManager.getInstance().getOrCreateChat(MessageMapper.toContact(contact), new ChatManager.ChatCallback() {
                            @Override
                            public void onChat(AChat chat) {
                                ChatActionController.getInstance().openChat(chat);
                            }
                        });
                    }
                }
            }
        });
        addView(messageButton);

        bottomSeparator = new View(context);
        bottomSeparator.setBackgroundColor(getColor("gochat_separator"));
        addView(bottomSeparator);

        saveContactButton = new LabeledButton(context);
        saveContactButton.setText(localize("save_contact"));
        saveContactButton.setLabelFont(6, 17, getColor("gochat_orange"));
        saveContactButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {

                // Unlike the message handler, this one requires the type to equal "contact"
                // exactly.
                if (message == null)
                    return;

                if (!"contact".equals(message.getMsgType())) {
                    return;
                }

                MessageDetail messageDetail = DbUtils.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
                ContactMessage contactMessage = messageDetail.getContact();

                List<ContactMessage> contacts = messageDetail.getContacts();

                // The single contact object is preferred; otherwise the first list entry is saved.
                // setMessage hides this button when the list has more than one entry.
                if (contactMessage == null && contacts != null && contacts.size() > 0) {
                    contactMessage = contacts.get(0);
                }

                ChatActionController.getInstance().saveContact(contactMessage);
            }
        });
        addView(saveContactButton);

        // Runs once before avatar2 or avatar3 exist; bindContacts and setMessage run it again
        // after they change the views.
        layoutViews();
    }

    /**
     * Arranges the avatar container for contactCount contacts. At one or fewer it only hides the
     * extra avatars and leaves the container as it is. Otherwise it empties the container and
     * re-adds avatar3, avatar2, then avatar, so later children draw over earlier ones, and
     * elevations 1, 2 and 3 keep that order. Example: 2 contacts on a fresh cell give [avatar2,
     * avatar]; a later bind with 3 adds avatar3 behind them; binding 2 again keeps avatar3 in
     * place but GONE.
     */
    protected void showAvatarStack(int contactCount) {

        // One drawable per avatar, each a white fill with 20 dp corners and a 1 px white stroke;
        // the front avatar's is applied only when a stack is shown.
        GradientDrawable strokeDrawable = new GradientDrawable();
        strokeDrawable.setColor(Color.WHITE);
        strokeDrawable.setCornerRadius(dpToPx(20));
        strokeDrawable.setStroke(1, Color.WHITE);

        GradientDrawable strokeDrawable2 = new GradientDrawable();
        strokeDrawable2.setColor(Color.WHITE);
        strokeDrawable2.setCornerRadius(dpToPx(20));
        strokeDrawable2.setStroke(1, Color.WHITE);

        GradientDrawable strokeDrawable3 = new GradientDrawable();
        strokeDrawable3.setColor(Color.WHITE);
        strokeDrawable3.setCornerRadius(dpToPx(20));
        strokeDrawable3.setStroke(1, Color.WHITE);


        if (contactCount <= 1) {
            if (avatar2 != null)
                avatar2.setVisibility(View.GONE);

            if (avatar3 != null)
                avatar3.setVisibility(View.GONE);

            return;
        }

        // Emptying the container first lets the order be rebuilt on every call, since a ViewGroup
        // refuses to add a view that already has a parent.
        avatarContainer.removeAllViews();

        if (avatar2 == null) {
            avatar2 = new AvatarView(getContext());
            // avatar2's background is set only when it is first created, while avatar3's is set on
            // every call below.
            avatar2.setBackground(strokeDrawable2);

        }
        avatar2.setVisibility(View.VISIBLE);

        // The third avatar is created only for three or more contacts. Once made, it stays in the
        // stack and is hidden while a message has fewer than three.
        if (avatar3 == null && contactCount >= 3) {
            avatar3 = new AvatarView(getContext());
        }

        if (avatar3 != null) {
            avatarContainer.addView(avatar3);
            avatar3.setBackground(strokeDrawable3);
            avatar3.setVisibility(contactCount < 3 ? View.GONE : View.VISIBLE);
        }

        avatarContainer.addView(avatar2);
        avatarContainer.addView(avatar);
        avatar.setBackground(strokeDrawable);
        avatar.setElevation(3);
        avatar2.setElevation(2);
        if (avatar3 != null) {
            avatar3.setElevation(1);
        }
    }

    /**
     * Sets size and position of every child. It reads the visibility of both buttons, so it must
     * run after they are shown or hidden. avatar2 and avatar3 get params only if they exist, which
     * is why callers run it again after showAvatarStack creates them.
     */
    protected void layoutViews() {
        int gap = dpToPx(5);
        int rightPadding = dpToPx(16);
        int topPadding = dpToPx(16);
        int avatarContainerSize = dpToPx(50);  // Container size (larger)
        int avatarSize = dpToPx(40);  // Avatar size (smaller, for stacking effect)
        int arrowSize = dpToPx(12);
        int separatorOffset = dpToPx(9);
        int optionHeight = dpToPx(44);
        int separatorHeight = getSeparatorHeight();
        int bubbleRightPadding = dpToPx(16);

        // The layout assumes a fixed 280 dp card width; the name width and button widths are
        // derived from it.
        int bubbleWidth = dpToPx(280);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.setMarginStart(rightPadding);
        contentParams.setMarginEnd(rightPadding);
        contentParams.topMargin = topPadding;
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Avatar Container (holds avatars) - 50dp x 50dp
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(avatarContainerSize, avatarContainerSize);
        containerParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        avatarContainer.setLayoutParams(containerParams);

        // Main avatar - smaller size for stacking
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        avatar.setLayoutParams(avatarParams);

        // Second avatar - overlapping behind, shifted right
        if (avatar2 != null) {
            FrameLayout.LayoutParams avatarParams2 = new FrameLayout.LayoutParams(avatarSize, avatarSize);
            avatarParams2.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            avatarParams2.setMarginStart(dpToPx(5));
            avatar2.setLayoutParams(avatarParams2);
        }

        // Third avatar - overlapping behind, shifted more right
        if (avatar3 != null) {
            FrameLayout.LayoutParams avatarParams3 = new FrameLayout.LayoutParams(avatarSize, avatarSize);
            avatarParams3.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // Each avatar is 40 dp inside a 50 dp box, so start shifts of 0, 5 and 10 dp leave
            // avatar3 ending exactly at the 50 dp edge.
            avatarParams3.setMarginStart(dpToPx(10));
            avatar3.setLayoutParams(avatarParams3);
        }

        // What the row leaves after padding, avatar box, gap and arrow: 280 - 2*16 - 50 - 5 - 12 =
        // 181 dp.
        int nameLabelWidthMinusAvatar = bubbleWidth - (rightPadding * 2) - avatarContainerSize - gap - arrowSize;

        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(nameLabelWidthMinusAvatar, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        nameParams.setMarginStart(gap);
        nameLabel.setLayoutParams(nameParams);
        nameLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        arrowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        arrowIcon.setLayoutParams(arrowParams);

        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.BOTTOM | Gravity.END;
        statusParams.setMarginEnd(rightPadding);
        // Lifts the status bubble clear of the 44 dp button row, the separator and a further 9 dp.
        statusParams.bottomMargin = optionHeight + separatorHeight + separatorOffset;
        statusView.setLayoutParams(statusParams);

        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        topParams.gravity = Gravity.BOTTOM;

        // With a bottom margin of the row height minus the separator height, this line fills the
        // top separatorHeight pixels of the 44 dp button row, forming the border above the
        // buttons.
        topParams.bottomMargin = optionHeight - separatorHeight;
        topSeparator.setLayoutParams(topParams);

        // With both buttons visible each gets half the card minus the separator; for instance at
        // density 3 with a 1 px separator, (840 - 1) / 2 = 419 px each, the integer division
        // dropping the half pixel.
        int buttonGap = getSeparatorHeight();
        int btnW = ((bubbleWidth - buttonGap) / 2);
        int messageWidth = bubbleWidth;
        int messageGap = 0;
        // Without the save button the message button takes the full width
        if (saveContactButton.getVisibility() != View.VISIBLE) {
            btnW = bubbleWidth;
            buttonGap = 0;
        }

        // When the message button is hidden, messageWidth keeps the full card width and the gap
        // stays 0.
        if (messageButton.getVisibility() == View.VISIBLE) {
            messageGap = buttonGap;
            messageWidth = btnW;
        }

        FrameLayout.LayoutParams mserageParams = new FrameLayout.LayoutParams(messageWidth, optionHeight);
        mserageParams.gravity = Gravity.BOTTOM | Gravity.START;
        messageButton.setLayoutParams(mserageParams);

        // The vertical separator takes the gap as its width and is centered, so it has zero width
        // whenever only one button is shown.
        FrameLayout.LayoutParams topSeparatorParams = new FrameLayout.LayoutParams(messageGap, optionHeight);
        topSeparatorParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        bottomSeparator.setLayoutParams(topSeparatorParams);

        // The save button also uses messageWidth: half the card beside a visible message button,
        // the full card when the message button is hidden.
        FrameLayout.LayoutParams saveContactParams = new FrameLayout.LayoutParams(messageWidth, optionHeight);
        saveContactParams.gravity = Gravity.BOTTOM | Gravity.END;
        saveContactButton.setLayoutParams(saveContactParams);
    }

    /**
     * Fills avatars and name from contact, falling back to the first entry of contacts; with
     * neither it returns before touching any view. It reads this.message to build avatar URLs, so
     * setMessage stores the message before calling it.
     */
    protected void bindContacts(JSONObject contact, JSONArray contacts) {

        if (contact == null) {

            if (contacts != null && contacts.length() != 0) {
                contact = contacts.optJSONObject(0);
            } else {
                return;
            }
        }

        // The stack size follows the array length, so a message with only a single contact object
        // counts as one.
        if (contacts != null && contacts.length() > 0) {
            showAvatarStack(contacts.length());
        } else {
            showAvatarStack(1);
        }

        MessageBodyHelper bodyHelper = new MessageBodyHelper();

        String avatarURL = MessageBodyHelper.getContactImageUrl(contact);

        // Relative image paths become full message URLs; values starting with "http" are used as
        // given.
        if (avatarURL != null && !avatarURL.isEmpty() && !avatarURL.startsWith("http")) {
            avatarURL = MediaTransfer.buildMessageUrl(message, avatarURL);
        }

        String phoneNumber;
        phoneNumber = MessageBodyHelper.getContactPhoneNumber(contact);
        String username = MessageBodyHelper.getContactUsername(contact);

        // Without a phone number, the normalized username stands in for the display-name lookup.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            phoneNumber = CommonUtils.normalizeContact(username);
        }
        String name = MessageBodyHelper.getContactName(contact);

        if (name == null || name.isEmpty()) {
            name = ChatContactManager.getInstance().getDisplayName(phoneNumber, username);
        }

        // An empty name leaves the label with whatever text it already had.
        if (name != null && !name.isEmpty()) {

            if (contacts != null && contacts.length() > 1) {
                int count = contacts.length();
                // For 3 contacts the suffix is " + " followed by the "plus_more" text with $count
                // replaced by 2, the number of contacts beyond the first.
                name = name.concat(" + " + localize("plus_more").replace("$count", CommonUtils.formatInt(count - 1)));
            }

            nameLabel.setText(name);
        }

        int placeholder = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        // The literal string "null" counts as no URL, as in loadAvatar.
        if (avatarURL != null && !avatarURL.isEmpty() && !avatarURL.equals("null")) {
            ImageLoader.loadWithPlaceholderOverride(avatarURL, placeholder, avatar);
        } else {
            avatar.setImageResource(placeholder);
        }

        // Only entries 1 and 2 get their own avatars; entries beyond the third appear only in the
        // "+ more" count. Both branches load entry 1 into avatar2, and loadAvatar skips avatar3
        // while it is null.
        if (contacts != null && contacts.length() > 1) {
            int mCount = contacts.length();
            JSONObject contact1 = contacts.optJSONObject(1);

            if (mCount == 2) {
                String c1AvatarUrl = MessageBodyHelper.getContactImageUrl(contact1);
                loadAvatar(c1AvatarUrl, placeholder, avatar2);
            }

            if (mCount >= 3) {
                String c1AvatarUrl = MessageBodyHelper.getContactImageUrl(contact1);
                loadAvatar(c1AvatarUrl, placeholder, avatar2);

                JSONObject contact2 = contacts.optJSONObject(2);
                String c2AvatarUrl = MessageBodyHelper.getContactImageUrl(contact2);

                loadAvatar(c2AvatarUrl, placeholder, avatar3);
            }
        }

        // Rerun so avatar2 and avatar3, possibly just created by showAvatarStack, get their size
        // and offsets.
        layoutViews();
    }

    /**
     * A null message is ignored and the previous binding stays on screen.
     */
    public void setMessage(Message message) {

        if (message == null)
            return;

        this.message = message;

        JSONObject body = message.getBodyObject();
        // The "contact" object is read first, then contacts[0]. If neither is present, contact
        // stays null and bindContacts returns early.
        JSONArray contacts = body.optJSONArray("contacts");

        JSONObject contact = body.optJSONObject("contact");
        if (contact == null && contacts != null && contacts.length() > 0) {
            contact = contacts.optJSONObject(0);
        }

        statusView.setMessage(message);

        bindContacts(contact, contacts);

        //Collecting contact details
        String phoneNumber = MessageBodyHelper.getContactPhoneNumber(contact);
        String chatUser = null;

        if (contact != null) {

            if (phoneNumber != null) {
                chatUser = Core.INSTANCE.getUsernameWithPhoneNumber(phoneNumber);
                ChatActionController.getInstance().getContactName(getContext(), phoneNumber);
            }

            if (chatUser == null || chatUser.isEmpty()) {
                chatUser = MessageBodyHelper.getContactUsername(contact);
            }

            if (StringUtils.isNullOrEmpty(chatUser)) {
                if (!contact.optString("contactId").isEmpty())
                    chatUser = contact.optString("contactId");
                else {

                    JSONArray arr = contact.optJSONArray("usernames");
                    if (arr != null && arr.length() > 0)
                        chatUser = arr.optString(0);
                }
            }
        }

        // Both buttons are reset to shown with the default label first, so a hide or a "view_all"
        // label from an earlier setMessage call does not carry over.
        saveContactButton.show();
        messageButton.setText(localize("message"));
        messageButton.show();

        // With several contacts the message button becomes "view_all", which the tap handler
        // routes to the contact list, and saving is not offered.
        if (contacts != null && contacts.length() > 1) {
            saveContactButton.hide();
            messageButton.setText(localize("view_all"));

        } else {
            // A single contact that resolves to no user, or to the current user, gets no message
            // button.
            if (ChatContactManager.getInstance().isCurrentUserId(chatUser) || chatUser == null || chatUser.isEmpty()) {
                messageButton.hide();
            }
        }

        // Rerun because button visibility changed and layoutViews derives button widths from it.
        layoutViews();
    }

    /**
     * Shows the given avatar and loads url into it, or the placeholder when url is null, empty or
     * "null"; a null view is skipped.
     */
    private void loadAvatar(String url, int placeholder, AvatarView avatarImageView) {

        if (avatarImageView == null)
            return;

        avatarImageView.setVisibility(VISIBLE);

        if (url != null && !url.isEmpty() && !url.equals("null")) {
            ImageLoader.loadWithPlaceholderOverride(url, placeholder, avatarImageView);
        } else {
            avatarImageView.setImageResource(placeholder);
        }
    }
}
