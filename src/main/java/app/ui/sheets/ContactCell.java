/*
 * Two-line list row for a contact: an avatar icon, the name with an optional VIP badge, an admin
 * label at the far end, and a presentation line below. initContext rearranges the base cell's
 * views into that shape, and setContact fills them. When the contact is the current user,
 * setContact substitutes the user's own profile data. layoutRow sizes the name only while the
 * badge shows, so it must run after the badge's visibility is set.
 */
package app.ui.sheets;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.vip.VipBadgeView;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.StringHelper;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.image.ImageLoader;
import app.util.CommonUtils;

public class ContactCell extends TwoLineCell {

    protected VipBadgeView vipBadge;
    LinearLayout rowLayout;
    protected TextView adminLabel;
    /**
     * Holds the name row and the end-aligned admin label in one frame, so the label overlays the
     * end of the row.
     */
    protected FrameLayout contentFrame;

    protected Contact contact;

    /**
     * Checked in setContact to decide whether the admin label shows; when null, the label stays
     * hidden.
     */
    public ChatModel chatModel;

    public ContactCell(@NonNull Context context) { super(context); }

    private void alignNameLeft() {
        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) this.firstText.getLayoutParams();
        nameParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        this.firstText.setLayoutParams(nameParams);
    }

    @Override
    protected void initContext(Context context) {
        // Built before the base setup runs; the lines after super.initContext then move the base
        // cell's firstText into this row.
        this.rowLayout = new LinearLayout(context);
        this.rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        this.vipBadge = new VipBadgeView(context);

        // Set before super.initContext, so the base setup already runs in small-icon mode.
        this.smallIconMode = true;

        super.initContext(context);
        // secondText is detached here and re-added after contentFrame, so the name row ends up
        // above it in textContainer.
        this.removeViewFromParent(this.secondText);

        this.adminLabel = new TextView(context);
        this.adminLabel.setText(this.localize("admin"));
        this.applyFont(this.adminLabel, Typeface.NORMAL, 12, this.getColor("about_color"));

        this.removeViewFromParent(this.firstText);
        this.rowLayout.addView(this.firstText);
        this.rowLayout.addView(this.vipBadge);

        this.contentFrame = new FrameLayout(context);
        this.contentFrame.addView(this.rowLayout);
        this.contentFrame.addView(this.adminLabel);

        this.textContainer.addView(this.contentFrame);
        this.textContainer.addView(this.secondText);

        int baseResource = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        iconHolder.setImageResource(baseResource);

        // Runs again at the end of setContact, once the badge's visibility has been decided.
        this.layoutRow();

        this.applyFont(firstText, Typeface.NORMAL, 16, this.getColor("settings_title"));
        this.applyFont(secondText, Typeface.NORMAL, 12, this.getColor("about_color"));
    }


    /**
     * Places a 40dp icon 16dp from the start edge and starts the text 16 + 40 + 12 = 68dp in, the
     * same width that layoutRow subtracts from the screen width.
     */
    @Override
    protected void updateLayout() {
        super.updateLayout();

        int iconSize = this.dpToPx(40);
        int leadingMargin = this.dpToPx(16);
        int textGap = this.dpToPx(12);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                iconSize,
                iconSize
        );
        iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        iconParams.setMarginStart(leadingMargin);
        this.iconHolder.setLayoutParams(iconParams);

        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textParams.setMarginStart(leadingMargin + iconSize + textGap);
        this.textContainer.setLayoutParams(textParams);
    }

    /**
     * Sizes the name so the VIP badge stays visible. With the badge hidden, the name just wraps
     * its content. With the badge shown, the name is measured against the screen width minus 68dp.
     * Example at density 1 on a 360px screen: if measured width + 68 reaches 360 - 42 = 318, the
     * name is cut by 10 + 42 = 52px. So a 280px name gets 228px, while a 200px name keeps 200px.
     */
    protected void layoutRow() {

        Point badgeSize = new Point(dpToPx(42), dpToPx(18));

        int defaultMagicReducedFirstTextLength = dpToPx(40) + dpToPx(16) + dpToPx(12);// 40 - contact image
        int padding = dpToPx(10);

        LinearLayout.LayoutParams layDrawParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layDrawParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        this.contentFrame.setLayoutParams(layDrawParams);

        FrameLayout.LayoutParams adminParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        adminParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        adminParams.setMarginEnd(dpToPx(16));
        this.adminLabel.setLayoutParams(adminParams);

        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rowParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        this.rowLayout.setLayoutParams(rowParams);

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (! this.vipBadge.isHidden()) {

            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    getScreenWidth() - defaultMagicReducedFirstTextLength,
                    View.MeasureSpec.AT_MOST
            );
            int heightSpec = View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
            );
            this.firstText.measure(widthSpec,
                    heightSpec);


            int firstTextWidth = firstText.getMeasuredWidth();
            width = firstTextWidth;
            int w = getScreenWidth();
            // leave room for the VIP badge when the name is too long
            if ((firstTextWidth + defaultMagicReducedFirstTextLength) >= (w - badgeSize.x)) {
                width = firstTextWidth - (padding + badgeSize.x);
            }
        }

        // Fresh params are created, because the earlier layDrawParams object was already handed to
        // contentFrame and changing it would change that frame.
        layDrawParams = new LinearLayout.LayoutParams(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layDrawParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        this.firstText.setLayoutParams(layDrawParams);

        layDrawParams = new LinearLayout.LayoutParams(
                badgeSize.x,
                badgeSize.y
        );
        layDrawParams.gravity = Gravity.CENTER_VERTICAL;
        this.vipBadge.setLayoutParams(layDrawParams);
    }

    /**
     * Fills the row from a contact; a null contact returns at once and leaves the row unchanged.
     * For the current user, the own contact object may replace the argument. The current profile's
     * status, VIP flag (level 1) and picture are then written into that object through its
     * setters.
     */
    public void setContact(Contact contact) {

        if (contact == null) return;

        // Taken from the contact as passed, before any swap; when true, it hides both the
        // presentation line and the picture.
        boolean blockedMe = com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isBlockedMe(contact.getId());

        boolean isMe = ChatContactManager.getInstance().isCurrentUser(contact);
        if (isMe) {
            // May return null; then the passed contact is kept.
            Contact ownContact = ChatContactManager.getInstance().getOwnContact();
            if (ownContact != null) contact = ownContact;

            String statusMessage = "";
            int userLevel = 0;
            String profilePictureId = "";
            Profile currentProfile = Core.INSTANCE.getCurrentProfile();

            if (currentProfile != null) {
                statusMessage = currentProfile.getStatus();
                userLevel = currentProfile.getLevel();
                profilePictureId = currentProfile.getImage();
            }

            if (contact != null) {
                contact.setPresentationSentence(statusMessage);
                contact.setIsVip(userLevel == 1);

                String existingAvatarId = contact.getPictureUrl();
                // An existing picture is kept; the profile image only fills an empty one.
                if ((existingAvatarId == null || existingAvatarId.isEmpty()) && profilePictureId != null && !profilePictureId.isEmpty()) {
                    contact.setPictureUrl(MediaTransfer.buildUrl(profilePictureId));
                }
            }
        }

        this.contact = contact;

        String jid = contact.getId();
        // For a null jid, rawNumber is empty. The phone number replaces stripped whenever it
        // differs from rawNumber, ignoring case.
        String rawNumber = jid != null ? CommonUtils.normalizeContact(jid) : "";
        String stripped = CommonUtils.normalizeContact(jid);
        String phone = CommonUtils.stripPhoneSymbols(contact.getPhoneNumber());
        if (phone != null && !phone.equalsIgnoreCase(rawNumber)) {
            stripped = phone;
        }

        String displayName;
        if (isMe) {
            displayName = localize("you");
        } else {
            displayName = ContactDisplay.getDisplayName(contact);
        }

        String formattedStripped = CommonUtils.formatPhoneNumber(stripped);
        // A name counts as missing when it is empty or merely repeats the jid or the formatted
        // number. Then the contact manager's name for the id is tried, then the first matching
        // repository contact, and finally ChatContactManager's name built from the number and jid.
        if (StringHelper.isNullOrEmptyString(displayName) || displayName.equals(jid) || displayName.equals(formattedStripped)) {
            Contact contactById = ContactManager.INSTANCE.getContactFromId(jid);
            if (contactById != null && !StringHelper.isNullOrEmptyString(contactById.getName())) {
                displayName = contactById.getName();
            } else {
                Contact roomContact = DatabaseHub.goChatContactRepository.getFirstContact(jid);
                if (roomContact != null && !StringHelper.isNullOrEmptyString(roomContact.getName())) {
                    displayName = roomContact.getName();
                }
            }
        }

        if (StringHelper.isNullOrEmptyString(displayName)) {
            displayName = ChatContactManager.getInstance().getDisplayName(stripped, jid);
        }

        // A null name leaves whatever text firstText already shows.
        if (displayName != null) {
            firstText.setText(displayName);
        }

        // Hidden first, so a badge shown for an earlier contact never stays for a contact that is
        // not VIP.
        vipBadge.hide();
        if (contact.isVip()) {
            vipBadge.show();
        }

        String presentationText = contact.getPresentationSentence();
        // A missing or empty sentence, or blockedMe being true, sets the line to GONE so that it
        // takes no space.
        if (presentationText != null && !presentationText.isEmpty() && !blockedMe) {
            secondText.setText(presentationText);
            secondText.setVisibility(View.VISIBLE);
        } else {
            secondText.setText("");
            secondText.setVisibility(View.GONE);
        }

        // When the contact is not an admin, the label is made INVISIBLE rather than GONE, so it
        // still takes part in layout; admins also get the name aligned to the start edge.
        if (chatModel != null && chatModel.isAdmin(contact)) {
            adminLabel.setVisibility(View.VISIBLE);
            alignNameLeft();
        } else {
            adminLabel.setVisibility(View.INVISIBLE);
        }

        String contactPictureId = contact.getPictureUrl();

        int placeHolderResource = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        // The literal string "null" counts as no picture, as do empty ids and blockedMe. A value
        // starting with http is used as the URL; any other value goes through
        // MediaTransfer.buildUrl.
        if (contactPictureId != null && !contactPictureId.equals("null") && !contactPictureId.isEmpty() && !blockedMe) {

            String fullImageUrl = contactPictureId.startsWith("http")
                    ? contactPictureId
                    : MediaTransfer.buildUrl(contactPictureId);


            ImageLoader.loadWithPlaceholderOverride(fullImageUrl, placeHolderResource, this.iconHolder);
        } else {
            ImageLoader.clearImage(this.iconHolder);

            this.iconHolder.setImageResource(placeHolderResource);
        }

        // Runs last so the name width reflects the badge visibility set above.
        this.layoutRow();
    }

    @Override
    protected void applyRowLayout() {
        this.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                this.dpToPx(60)
        ));
    }

    public Contact getContact() {
        return contact;
    }
}
