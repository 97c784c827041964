/*
 * Renders one row of the call history: a name row (name, call count, VIP badge), a detail row
 * (call-type icon and status text), a date label, an avatar with an action button over it, and an
 * info button or a selection check box. initContext builds the view tree once; bindCall or
 * bindCalls then fills texts, icons and the avatar and ends with applyLayoutParams, which works
 * out pixel widths from the screen width and the measured texts. Taps on the info and action
 * buttons go to the CallCellListener set through setAvatarDelegate, and are ignored while none is
 * set. bindCalls must store the group before binding its first call so that the count can be
 * shown.
 */
package app.calls;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.image.ImageLoader;
import app.json.DateUtils2;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.views.vip.VipBadgeView;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CallCell extends TwoLineCell {
    protected TextView dateLabel;
    public IconButton infoButton;
    protected IconButton callTypeIcon;
    protected TextView countLabel;
    protected LinearLayout nameRow, detailRow;
    protected Call call;
    /**
     * Calls grouped into this row when bound through bindCalls; only the first is displayed, and a
     * size above one adds a count next to the name.
     */
    protected List<Call> calls;
    protected VipBadgeView vipBadge;
    protected IconButton actionButton;
    protected IconView checkBox;

    /**
     * Receives both tap callbacks; it stays null until setAvatarDelegate is called.
     */
    private CallCellListener listener;
    public interface CallCellListener {
        void onCellSelected(CallCell cell);
        void onCallAction(Call call);
    }

    public CallCell(@NonNull Context context) {
        super(context);
    }

    private void onInfoTapped(BaseView v) {
        if (listener != null)
            listener.onCellSelected(this);
    }

    /**
     * Passes the currently bound call, which is null until bindCall has received a non-null call.
     */
    private void onActionTapped(BaseView v) {
        if (listener != null)
            listener.onCallAction(call);
    }

    @Override
    protected void initContext(Context context) {
        // Action button is placed over the avatar
        actionButton = new IconButton(context);
        super.initContext(context);

        // The check box is created hidden; bindCall makes it visible only when selection mode is
        // requested.
        addView(checkBox = new IconView(context));
        checkBox.hide();

        (infoButton = new IconButton(context)).setOnTapListener((v) -> onInfoTapped(v));
        addView(infoButton);

        (nameRow = new LinearLayout(context)).setOrientation(LinearLayout.HORIZONTAL);
        textContainer.addView(nameRow);
        // A view that still has a parent cannot be added to another layout, so firstText is
        // detached before it moves into the name row.
        removeViewFromParent(firstText);
        nameRow.addView(firstText);
        nameRow.addView(countLabel = new TextView(context));
        nameRow.addView(vipBadge = new VipBadgeView(context));
        vipBadge.hide();

        (detailRow = new LinearLayout(context)).setOrientation(LinearLayout.HORIZONTAL);
        textContainer.addView(detailRow);
        detailRow.addView(callTypeIcon = new IconButton(context));
        // The date label belongs to the cell itself, not the detail row, so applyLayoutParams can
        // pin it to the end edge.
        addView(dateLabel = new TextView(context));
        // setLineHeight is only available from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            dateLabel.setLineHeight(spToPx(16));
        removeViewFromParent(secondText);
        detailRow.addView(secondText);

        // Added after the avatar holder so it is drawn above it, because a FrameLayout draws later
        // children on top.
        addView(actionButton);
        actionButton.setOnTapListener((v) -> onActionTapped(v));

        applyTheme();
    }

    @Override
    public void applyRowLayout() {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(60)));
    }

    /**
     * Sizes are computed in pixels from the screen width. For example, at one pixel per dp with
     * the check box hidden, the text container starts at 16 + 40 + 12 = 68 and loses 68 + date
     * width + 16 + 10 + 8 + 19 of the screen width; on a 360-wide screen with a 50-wide date that
     * leaves 189.
     */
    protected void applyLayoutParams() {
        super.updateLayout();

        int iconSize = dpToPx(22), margin = dpToPx(10), iconMargin = dpToPx(16);
        int inMargin = dpToPx(12), inIconSize = dpToPx(15), infoWidth = dpToPx(19);
        int innerTextPadding = dpToPx(8), buttonSize = dpToPx(40);
        Point vipBadgeSize = new Point(0, 0); // Size of the VIP badge, zero when it is hidden
        if (vipBadge != null && !vipBadge.isHidden()) {
            vipBadgeSize.x = dpToPx(42);
            vipBadgeSize.y = dpToPx(18);
        }

        // A zero measure spec is UNSPECIFIED, so this returns the natural width of the text
        // already set; bindCall sets the date before it calls this method.
        dateLabel.measure(0, 0);
        int dateSize = dateLabel.getMeasuredWidth();

        // Check box at the left of cell
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(iconSize, iconSize);
        flp.topMargin = flp.bottomMargin = margin;
        flp.setMarginStart(iconMargin);
        flp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        checkBox.setLayoutParams(flp);

        int swOffset = iconMargin;
        // The info button is shown again on every layout pass and hidden only while the check box
        // is visible, so a recycled row cannot stay stuck in selection mode.
        infoButton.show();

        if (!checkBox.isHidden()) {
            infoButton.hide();
            // In selection mode the avatar moves right past the check box: 16 + 22 + 12 + 15 = 65
            // before the avatar starts.
            swOffset += iconSize + inMargin + inIconSize;
        }
        // With the info button hidden, its width and padding are dropped, so the text and the date
        // take that space.
        if (infoButton.isHidden()) { infoWidth = innerTextPadding = 0; }

        // The avatar and the action button above it share the same layout
        flp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        flp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        flp.setMarginStart(swOffset);
        iconHolder.setLayoutParams(flp);
        actionButton.setLayoutParams(flp);
        swOffset += buttonSize + inMargin;

        // The text container takes the width left of the date label and the info button
        int widthOffset = swOffset + dateSize + iconMargin + margin + innerTextPadding + infoWidth, contentHeight = -2;
        int innerWidth = getScreenWidth() - widthOffset;

        flp = new FrameLayout.LayoutParams(innerWidth, contentHeight);
        flp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        flp.setMarginStart(swOffset);
        textContainer.setLayoutParams(flp);

        countLabel.measure(0, 0);
        int countOffset = countLabel.getMeasuredWidth();

        // First text layout inner the container
        firstText.measure(0, 0);
        int firstSize = firstText.getMeasuredWidth();
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        nameRow.setLayoutParams(llp);

        contentHeight = -2;
        int firstWidth = innerWidth - countOffset;
        // A name wider than the room left for it gets a fixed width reduced by the badge width, so
        // the badge still fits; otherwise it wraps its text. For example, with 189 inner, 30 for
        // the count and a 42 badge, a 150-wide name is given 117, while a 100-wide name wraps.
        if (firstSize > firstWidth - vipBadgeSize.x) {
            firstWidth -= vipBadgeSize.x;
        } else {
            firstWidth = -2;
        }
        llp = new LinearLayout.LayoutParams(firstWidth, contentHeight);
        llp.gravity = Gravity.START;
        firstText.setLayoutParams(llp);
        firstText.setGravity(Gravity.START);
        // Set vip badge icon size and position
        llp = new LinearLayout.LayoutParams(vipBadgeSize.x, vipBadgeSize.y);
        llp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        vipBadge.setLayoutParams(llp);
        llp = new LinearLayout.LayoutParams(countOffset, contentHeight);
        llp.gravity = Gravity.START;
        countLabel.setLayoutParams(llp);
        countLabel.setGravity(Gravity.START);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        detailRow.setLayoutParams(llp);

        // Second text layout inner the container
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMarginStart(margin / 2);
        llp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        secondText.setLayoutParams(llp);
        secondText.setGravity(Gravity.START);

        llp = new LinearLayout.LayoutParams(inIconSize, inIconSize);
        llp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        callTypeIcon.setLayoutParams(llp);

        flp = new FrameLayout.LayoutParams(dateSize, contentHeight);
        flp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // The end margin keeps the date clear of the info button, or only iconMargin from the edge
        // when that button is hidden.
        flp.setMarginEnd(innerTextPadding + infoWidth + iconMargin);
        dateLabel.setLayoutParams(flp);

        flp = new FrameLayout.LayoutParams(iconMargin + infoWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        infoButton.setLayoutParams(flp);
        infoButton.layoutLabelWithEndIcon(infoWidth, 0, iconMargin);

        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        slp.gravity = Gravity.BOTTOM;
        // The separator is indented past the avatar by the same amount whether or not the check
        // box is shown.
        slp.setMarginStart(buttonSize + (iconMargin * 2));
        separator.setLayoutParams(slp);
    }

    public void bindCall(Call call, boolean showCheck) {
        // A null call only repeats the layout and keeps whatever was bound before.
        if (call == null) {
            applyLayoutParams();
            return;
        }

        this.call = call;
        checkBox.setVisibility(View.INVISIBLE);
        if (showCheck) {
            checkBox.setVisibility(View.VISIBLE);
        }
        // The check box image follows the call's own selection flag even while the box is not
        // visible.
        if (this.call.isCellSelected()) {
            checkBox.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
        } else {
            checkBox.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
        }
        Contact c = call.getContact();
        String name = null, number = null;
        if (c != null) {
            name = ContactDisplay.getDisplayName(c);
            number = c.getPhoneNumber();
        }
        // If there is no display name, try to use phone number so we can check the phone-book
        if ((name == null || name.isEmpty()) && c != null) {
            name = ContactDirectory.getInstance().getDisplayName(number, c.getId());
        }

        // An "&" in the sender marks a group call; for example "u1&u2" is split and the resolved
        // names are joined as "Name1, Name2".
        boolean isGroup = call.getFromUser() != null && call.getFromUser().contains("&");
        if (name == null || name.isEmpty() || isGroup) {
            String from = call.getFromUser();
            if (from != null) {
                String[] usernames = from.split("&");
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < usernames.length; i ++) {
                    String userName = usernames[i];
                    Contact contact = ContactManager.INSTANCE.getRealContactFromUsername(userName);
                    if (contact != null) {
                        String displayName = ContactDisplay.getDisplayName(contact);
                        if (StringHelper.isNullOrEmptyString(displayName))
                            displayName = ContactDirectory.getInstance().getDisplayNameFromDirectory(contact.getPhoneNumber());
                        names.add(displayName);

                        // Resolving a name also writes it into the contact, and the first
                        // participant becomes the call's contact, so the avatar and VIP badge
                        // follow that person.
                        contact.setName(displayName);
                        if (i == 0) {
                            call.setContact(contact);
                            c = contact;
                        }
                    } else {
                        // A user with no contact is shown by formatted phone number, and is left
                        // out when no number is known.
                        String phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(userName);
                        if (phoneNumber != null) {
                            names.add(CommonUtils.formatPhoneNumber(phoneNumber));
                        }
                    }
                }
                name = TextUtils.join(", ", names);
            }
        }

        // For three grouped calls the wrapper becomes "%s (3)"; formatting it with an empty string
        // gives " (3)" for the count label.
        String nameWrapper = "%s";
        // Show the number of grouped calls
        if (calls != null && calls.size() > 1) {
            nameWrapper += " (" + CommonUtils.formatInt(calls.size()) + ")";
            countLabel.setText(String.format(nameWrapper, ""));
        } else {
            countLabel.setText("");
        }

        firstText.setText(name);

        // The contact may be null
        String imageURL = "";

        // When the contact has blocked the user, the URL stays empty and the placeholder icon is
        // shown instead of the picture.
        boolean blockedByContact = c != null && ChatContactManager. getInstance().isBlockedMe(c.getId());
        if (c != null && !blockedByContact) {
            imageURL = call.getContact().getPictureUrl();
        }
        // A relative picture path is turned into a full URL and written back to the contact, so
        // later binds skip this step.
        if (!StringHelper.isNullOrEmptyString(imageURL) && !imageURL.startsWith("http")) {
            imageURL = MediaTransfer.buildUrl(imageURL);
            call.getContact().setPictureUrl(imageURL);
        }

        ImageLoader.loadWithPlaceholderOverride(imageURL, ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON), iconHolder);

        // Yesterday shows a localized word, today shows the hour, and any other day shows the
        // date.
        Date date = call.getDate();
        // Yesterday
        if (DateFormatter.isYesterday(date)) {
            String hr = localize("yesterday");
            dateLabel.setText(hr);
        } else {
            // Show the hour for today, otherwise the date
            String fmt = DateFormatter.isToday(date) ?  "HH:mm a" : "dd/MM/yyyy";
            String hr = DateUtils2.formatDateLocalized(date, fmt);
            dateLabel.setText(hr);
        }

        int tc = getColor("settings_title");
        int ui = 0;

        String text = "";
        Call.CallStatus status = call.getStatus();
        // Derive the status from the duration when it is missing
        if (status == null) {
            if (call.getDuration() > 0L) {
                if (Core.INSTANCE.getUsername().equals(call.getFromUser())) {
                    status = Call.CallStatus.OUTGOING;
                } else {
                    status = Call.CallStatus.RECEIVED;
                }
            } else {
                status = Call.CallStatus.MISSED;
            }
        }
        switch (status) {
            case MISSED:
                text = ThemeHelper.getString("missed_call");
                // Missed calls turn both the name and the count to this color; all other statuses
                // keep the title color.
                tc = getColor("delete_button");
                break;
            case RECEIVED:
                text = ThemeHelper.getString("incoming_call");
                break;
            case OUTGOING:
                text = ThemeHelper.getString("outgoing_call");
                break;
        }
        secondText.setText(text);

        firstText.setTextColor(tc);
        countLabel.setTextColor(tc);

        // With a null type, or one other than audio and video, the icon resource stays 0.
        Call.CallType type = call.getType();
        if (type != null) {
            switch (type) {
                case AUDIO: ui = ThemeHelper.getThemedIcon("small_audio_call");
                    break;
                case VIDEO: ui = ThemeHelper.getThemedIcon("small_video_call");
                    break;
            }
        }
        callTypeIcon.setIconResource(ui, 0);

        // Show VIP badge if the contact is VIP
        vipBadge.hide();
        if (c != null) {
            if (c.isVip()) {
                vipBadge.show();
            }
        }

        // Layout runs last because it measures the new texts and reads the badge visibility.
        applyLayoutParams();
    }

    /**
     * The list must be non-empty, since its first element is bound; it is stored first so bindCall
     * can show the group size.
     */
    public void bindCalls(List<Call> calls, boolean showCheck) {
        this.calls = calls;
        bindCall(calls.get(0), showCheck);
    }

    public Call getCall() {
        return call;
    }

    public List<Call> getCallsList() {
        return calls;
    }

    /**
     * Each view is null-checked, so a call made before initContext has created the views changes
     * nothing.
     */
    protected void applyTheme() {
        if (dateLabel != null) {
            int gray = getColor("grey_color");
            applyFont(dateLabel, 0, 12, gray);
        }

        if (countLabel != null) {
            int tc = getColor("navigation_title");
            applyFont(countLabel, 0, 16, tc);
        }

        if (infoButton != null) {
            infoButton.setIconResource(ThemeHelper.getThemedIcon("info_orange"), 0);
            infoButton.setFilterColor(getColor("gochat_orange"));
        }
    }

    @Override
    public void onThemeChanged(String themeID) {
        super.onThemeChanged(themeID);
        applyTheme();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // Any new data resets the call-type icon to the audio icon until the next bindCall.
        int resID = ThemeHelper.getThemedIcon("small_audio_call");
        callTypeIcon.setIconResource(resID, 0);
    }

    /**
     * Replaces any earlier listener; this one receives both the info tap and the action tap.
     */
    public void setAvatarDelegate(CallCellListener l) {
        listener = l;
    }
}
