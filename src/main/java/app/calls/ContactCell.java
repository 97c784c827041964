/*
 * Shows one contact row, with a name and an optional VIP badge on the first line, a detail line
 * under it, and voice and video call buttons at the end. initContext moves the base cell's two
 * text views into horizontal rows and wires the buttons. Each button turns the bound JSON into a
 * Contact, dispatches a call event, and notifies the delegate. setContact and setData read two
 * different JSON shapes into the same views. Each resets alpha and button visibility, dims the row
 * and hides the buttons for contacts that ChatManager reports as known, and then calls layoutViews
 * to size the name against the space that remains.
 */
package app.calls;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.views.chat.components.ChatSearchView;
import com.ixnenex.octochat.views.vip.VipBadgeView;

import app.call2.MediaTransfer;
import app.contacts.ContactMapper;
import app.events2.NotificationHub;
import app.image.ImageLoader;

import org.json.JSONObject;

public class ContactCell extends TwoLineCell {
    protected LinearLayout callButtons;
    protected IconButton voiceCallButton, videoCallButton;
    protected LinearLayout nameRow;
    protected VipBadgeView vipBadge;
    protected LinearLayout detailRow;
    /**
     * An optional listener whose onSearchClosed is called after either button dispatches a call. A
     * null delegate is skipped.
     */
    protected ChatSearchView.SelectionListener delegate;

    /**
     * The null checks let this run before the buttons exist; initContext calls it once both are
     * created.
     */
    private void updateCallIcons() {
        if (videoCallButton != null) videoCallButton.setIconResource(app.config.ThemeHelper.getThemedIcon("video_call"), 0);
        if (voiceCallButton != null) voiceCallButton.setIconResource(app.config.ThemeHelper.getThemedIcon("voice_call"), 0);
    }

    @Override
    protected void initContext(Context context) {
        // This is set before super.initContext, so it is already true while the base class builds
        // its views.
        smallIconMode = true;
        super.initContext(context);

        // Wrap firstText in nameRow with VIP badge on the right
        nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        textContainer.addView(nameRow);
        // A view can have only one parent, so firstText is detached from textContainer before it
        // joins nameRow. The same is done for secondText below.
        removeViewFromParent(firstText);
        nameRow.addView(firstText);

        vipBadge = new VipBadgeView(context);
        nameRow.addView(vipBadge);
        // The badge starts hidden; layoutViews gives it a 0x0 size while it is hidden, so it takes
        // no room in the name row.
        vipBadge.hide();

        // Wrap secondText in detailRow
        detailRow = new LinearLayout(context);
        detailRow.setOrientation(LinearLayout.HORIZONTAL);
        textContainer.addView(detailRow);
        removeViewFromParent(secondText);
        detailRow.addView(secondText);

        callButtons = new LinearLayout(context);
        callButtons.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(callButtons);

        voiceCallButton = new IconButton(context);
        callButtons.addView(voiceCallButton);

        videoCallButton = new IconButton(context);
        callButtons.addView(videoCallButton);

        // When neither the mapper nor the directory lookup yields a contact, the tap does nothing
        // and the delegate is not called.
        voiceCallButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                if (data == null)
                    return;

                // Try to create the Contact directly from the JSON
                Contact contact = ContactMapper.contactFromJson(data);
                if (contact == null) {
                    // Fall back to looking the contact up by username
                    String contactId = data.optString("username");
                    contact = ContactDirectory.getInstance().getContactById(contactId);
                }
                if (contact != null) {
                    NotificationHub.dispatch("OUTGOING_AUDIO_CALL", contact);
                    if (delegate != null) {
                        delegate.onSearchClosed();
                    }
                }
            }
        });

        videoCallButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                if (data == null)
                    return;
                
                // Try to create the Contact directly from the JSON
                Contact contact = ContactMapper.contactFromJson(data);
                if (contact == null) {
                    // Fall back to looking the contact up by id
                    String contactId = data.optString("id");
                    contact = ContactDirectory.getInstance().getContactById(contactId);
                }
                if (contact != null) {
                    NotificationHub.dispatch("VIDEO_CALL", contact);
                    // Logs a named analytics event for every video call that is started.
                    App.instance.logMissedCallEvent("Start_Video_Call");
                    if (delegate != null) {
                        delegate.onSearchClosed();
                    }
                }
            }
        });

        // Set second text to one line with ellipsis
        secondText.setSingleLine(true);
        secondText.setEllipsize(TextUtils.TruncateAt.END);

        updateCallIcons();
    }

    protected void hideCallButtons() {
        // INVISIBLE keeps the buttons' space, so the widths reserved in layoutViews stay correct
        // while the buttons are hidden.
        voiceCallButton.setVisibility(View.INVISIBLE);
        videoCallButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Sizes the name so that it and the VIP badge fit in the width left after the avatar, the
     * margins and two 40dp buttons. Call it after the badge visibility and the texts are set.
     */
    protected void layoutViews() {
        int buttonSize = dpToPx(40);
        int videoIconWidth = dpToPx(24);
        int margin = dpToPx(16);
        int margin2 = dpToPx(20);
        int topMarginSingle = dpToPx(52);
        Point badgeSize = new Point(0, 0);
        // A hidden badge keeps a size of 0x0, so it reserves no width.
        if (!vipBadge.isHidden()) {
            badgeSize.x = dpToPx(42);
            badgeSize.y = dpToPx(18);
        }

        // Drop the avatar offset when the avatar is hidden
        if (iconHolder.getParent() == null) {
            topMarginSingle = 0;
        }
        // On a 360dp screen with an avatar, sw = 360 - 16 - 52 - 16 = 276dp and avail = 276 - 80 =
        // 196dp.
        int sw = getScreenWidth() - margin - topMarginSingle - margin;
        int avail = sw - (buttonSize * 2);

        FrameLayout.LayoutParams callButtonsLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        callButtonsLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        callButtonsLayoutParams.setMarginEnd(margin);
        callButtons.setLayoutParams(callButtonsLayoutParams);

        LinearLayout.LayoutParams videoCallButtonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        videoCallButton.setLayoutParams(videoCallButtonParams);
        videoCallButton.layoutIconFlipped(videoIconWidth, margin, Gravity.CENTER, false);

        LinearLayout.LayoutParams callButtonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        voiceCallButton.setLayoutParams(callButtonParams);
        voiceCallButton.layoutIconFlipped(margin2, margin2, Gravity.CENTER, false);

        // Position text container after the avatar
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textParams.setMarginStart(topMarginSingle + margin);
        textContainer.setLayoutParams(textParams);

        // Align first text to the start
        LinearLayout.LayoutParams firstTextParams = (LinearLayout.LayoutParams) firstText.getLayoutParams();
        firstTextParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        firstText.setLayoutParams(firstTextParams);
        firstText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // nameRow: fill textContainer width
        firstText.measure(0, 0);
        int nameTextWidth = firstText.getMeasuredWidth();

        int availableWidth = avail - margin / 2;
        LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        nameRow.setLayoutParams(nameRowParams);

        // Continuing the 360dp example, availableWidth = 196 - 8 = 188dp. With the badge shown, a
        // name wider than 188 - 42 = 146dp is capped at 146dp; a narrower name gets -2, which is
        // WRAP_CONTENT.
        int nameLp = nameTextWidth > availableWidth - badgeSize.x ? availableWidth - badgeSize.x : -2;
        LinearLayout.LayoutParams nameTextParams = new LinearLayout.LayoutParams(nameLp, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameTextParams.gravity = Gravity.START;
        firstText.setLayoutParams(nameTextParams);
        firstText.setGravity(Gravity.START);

        LinearLayout.LayoutParams vipParams = new LinearLayout.LayoutParams(badgeSize.x, badgeSize.y);
        vipParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        vipBadge.setLayoutParams(vipParams);

        // detailRow: fill textContainer width
        LinearLayout.LayoutParams detailRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        detailRow.setLayoutParams(detailRowParams);

        // Align second text to the start, leaving room for the call buttons
        LinearLayout.LayoutParams secondTextParams = (LinearLayout.LayoutParams) secondText.getLayoutParams();
        secondTextParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The end margin of 16 + 2 × 40 = 96dp keeps the detail text clear of the call buttons.
        secondTextParams.setMarginEnd(margin + buttonSize * 2);
        secondText.setLayoutParams(secondTextParams);
        secondText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    protected void showCallButtons() {
        voiceCallButton.setVisibility(View.VISIBLE);
        videoCallButton.setVisibility(View.VISIBLE);
    }

    /**
     * Binds a contact that uses the keys displayName, mobileNumber, username, description, image
     * and isVip. A null contact leaves the views unchanged but still runs layout.
     */
    public void setContact(JSONObject contact) {

        this.data = contact;
        if(contact != null){
            String name = contact.optString("displayName");
            String mobileNumber = contact.optString("mobileNumber");
            String username = contact.optString("username");
            String description = contact.optString("description");
            // When the user has blocked this account, no picture is loaded and the default person
            // icon is shown instead.
            boolean isBlocked = ChatContactManager.getInstance().isBlockedMe(username);
            String picture = contact.optString("image");
            if (!picture.isEmpty()) {
                // A non-empty image value is turned into a full URL before it is loaded.
                String baseUrl = MediaTransfer.buildUrl(picture);
                picture = baseUrl;
            }
            // Display name logic: priority display name, fallback mobileNumber
            String displayName = name.isEmpty() ? mobileNumber : name;
            firstText.setText(displayName);

            // Always show icon, fallback to private icon if missing picture
            int privateIcon = app.config.ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
            String icon = isBlocked ? "" : picture;
            if (icon != null && !icon.isEmpty()) {
                ImageLoader.loadWithPlaceholderOverride(icon, privateIcon, iconHolder);
            } else {
                iconHolder.setImageResource(privateIcon);
            }

            // Second text logic: priority description, fallback "Mobile"

            if(description != null){
                secondText.setText(description);
            } else{
                secondText.setText(localize("mobile"));
            }
            // The badge is hidden first so that a cell reused from a VIP contact does not keep
            // showing it.
            vipBadge.hide();
             // Default hide
            if (contact.optBoolean("isVip")) {
                vipBadge.show();
            }
            // Alpha and the call buttons are reset before the check below, so a cell reused from a
            // dimmed row is restored.
            setAlpha(1.0f);
            showCallButtons();
            // A username that ChatManager reports as known replaces the detail text with the
            // unblock prompt, halves the alpha and hides the call buttons.
            if (username != null && ChatManager.getInstance().isContactKnown(username)) {
                secondText.setVisibility(View.VISIBLE);
                secondText.setText(localize("blocked_tap_unblock"));
                setAlpha(0.5f);
                hideCallButtons();
            }

        }
        layoutViews();
    }

    @Override
    public void setData(JSONObject data) {
        this.data = data;
        if (data != null) {
            String cname = data.optString("name");
            String phone = data.optString("phoneNumber");
            // When Core maps the phone number to a username-based value, that value replaces the
            // phone number for the directory lookup.
            String qrName = Core.INSTANCE.getPhoneNumberWithUsername(phone);
            if (qrName != null)
                phone= qrName;
            // Use the contact directory to get the display name
            String displayName = cname;
            // A phone number resolves the name through the directory using the phone number and
            // the id. With no phone, the id is used, but only a non-empty result replaces the
            // plain name.
            if (!phone.isEmpty()) {
                displayName = ContactDirectory.getInstance().getDisplayName(phone, data.optString("id"));
            } else if (data.has("id")) {
                String contactDisplayName = ContactDirectory.getInstance().getDisplayNameById(data.optString("id"));
                if (contactDisplayName != null && !contactDisplayName.isEmpty()) {
                    displayName = contactDisplayName;
                }
            }
            firstText.setText(displayName);
            // Always show icon, fallback to private icon if missing picture
            int privateIcon = app.config.ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
            if (data.has("picture") && !data.optString("picture").isEmpty()) {
                ImageLoader.loadWithPlaceholderOverride(data.optString("picture"), privateIcon, iconHolder);
            } else {
                iconHolder.setImageResource(privateIcon);
            }
            if (data.has("status")) {
                if(data.optString("status") != null){            
                   secondText.setText(data.optString("status"));
                }else {
                    secondText.setText(localize("mobile"));
                }
            } else {
                secondText.setText(localize("mobile"));
            }
            setAlpha(1.0f);
            showCallButtons();
            // Here the known-contact check uses the "id" value, while setContact uses "username".
            if (data.has("id")) {
                String id = data.optString("id");
                if (ChatManager.getInstance().isContactKnown(id)) {
                    secondText.setVisibility(View.VISIBLE);
                    secondText.setText(localize("blocked_tap_unblock"));
                    setAlpha(0.5f);
                    hideCallButtons();
                }
            }
        }
        layoutViews();
    }

    public ContactCell(@NonNull Context context) {
        super(context);
    }

    public void setDelegate(ChatSearchView.SelectionListener delegate) {
        this.delegate = delegate;
    }
}
