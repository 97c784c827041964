/*
 * Renders one contact as a list row: an avatar, a bold single-line title with an optional VIP
 * badge, an optional attach button, and under them a vertical list of phone-number rows built from
 * the contact's "numbers" array. setData reads the contact JSON, picks the title and avatar image,
 * rebuilds one ContactCallRow for each distinct number, then calls layoutViews, which sizes the
 * title so the badge and the attach button still fit. The compact and picking flags must be set
 * before setData, because they are read only while number rows are built. Each ContactCallRow
 * shows a number and its type, a check icon in picking mode, and in compact mode chat, voice and
 * video buttons for numbers linked to another known user.
 */
package com.ixnenex.octochat.views.contacts;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.vip.VipBadgeView;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import app.call2.MediaTransfer;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.config.ThemeHelper;
import avatar.AvatarView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactItemView extends BaseView {
    /**
     * Callback for the attach button; it receives the JSON object the row holds at tap time, so a
     * listener can act on the whole contact.
     */
    public interface OnAttachTapListener {
        void onTap(JSONObject contact);
    }
    /**
     * rootLayout sits 23 dp below the top of this view and holds contentFrame (avatar, title row,
     * separator, attach button) plus numbersContainer, which its top margin pushes below the 64 dp
     * main area.
     */
    private FrameLayout rootLayout, contentFrame;
    LinearLayout textRow;
    private LinearLayout numbersContainer;
    private AvatarView avatar;
    protected VipBadgeView vipBadge;

    private IconButton attachButton;
    /**
     * Read only in setData: compact number rows are 60 dp high and may get action buttons, other
     * rows are 44 dp with a 16 dp gap; a change takes effect on the next setData.
     */
    protected boolean compact;
    /**
     * Copied into each number entry as "isPicking" during setData, which turns on the check icons
     * and tap-to-toggle on the number rows.
     */
    private boolean isPicking;
    public OnAttachTapListener listener;
    private TextView titleLabel;
    private View separator;


    public ContactItemView(@NonNull Context context) {
        super(context);
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setIsPicking(boolean isPicking){
        this.isPicking = isPicking;
    }

    /**
     * The button is built and added once, on the first call with true; later calls only switch it
     * between VISIBLE and GONE. layoutViews must run afterwards because the title's width budget
     * shrinks by 44 dp while the button is visible.
     */
    public void setAttachVisible(boolean attachVisible) {
        if (attachVisible) {
            if (attachButton == null) {
                attachButton = new IconButton(getContext());
                attachButton.setIconResource(ThemeHelper.getThemedIcon("attach_button"), 0);
                attachButton.setOnTapListener(new IconButton.OnTapListener() {
                    @Override
                    public void onTap(BaseView view) {
                        // Passes the row's data as it is when tapped, which may already carry the
                        // "contact_image" key written in setData.
                        if (listener != null) listener.onTap(data);
                    }
                });
                {
                    int size = dpToPx(44);
                    int iconSize = dpToPx(20);
                    int rightPadding = dpToPx(6);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
                    layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    attachButton.setLayoutParams(layoutParams);
                    attachButton.layoutIconWithGravity(iconSize, iconSize, rightPadding, Gravity.START | Gravity.CENTER_VERTICAL);
                }
                contentFrame.addView(attachButton);
            }
            attachButton.setVisibility(VISIBLE);
        } else {
            if (attachButton != null) {
                attachButton.setVisibility(GONE);
            }
        }
        layoutViews();
    }

    /**
     * Rebuilds every child's layout params from fixed dp sizes and the screen width. It runs after
     * setup, after setData and after the attach button changes, since the title width it sets
     * depends on the text, the badge and the button. New params replace the old ones, so any
     * margin set on these children between calls is replaced.
     */
    private void layoutViews() {
        int mainHeight = dpToPx(64);
        int border_height = getSeparatorHeight();
        int padding = dpToPx(16);
        int padding_small = dpToPx(12);
        int avatar_size = dpToPx(40);
        // vipSize is the badge's fixed 42 x 18 dp box; text_left_padding below places text after
        // the avatar and a 16 dp gap on each side: 16 * 2 + 40 = 72 dp.
        Point vipSize = new Point(dpToPx(42), dpToPx(18));

        // content container
        int text_left_padding = padding * 2 + avatar_size;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentFrame.setLayoutParams(layoutParams);

        // group numbers
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Number rows start below the 64 dp main row.
        layoutParams.topMargin = mainHeight;
        numbersContainer.setLayoutParams(layoutParams);

        // avatar
        layoutParams = new FrameLayout.LayoutParams(avatar_size, avatar_size);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        layoutParams.setMarginStart(padding);
        avatar.setLayoutParams(layoutParams);

        // text content
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textRow.setLayoutParams(layoutParams);

        // measure child views
        int space_between_views = dpToPx(10);
        // The title may use the screen width less the 72 dp text inset, minus another 44 dp when
        // the attach button shows; on a 360 dp wide screen that is 288 dp, or 244 dp with the
        // button. AT_MOST lets a short title measure narrower than this cap.
        int maxWidth = getScreenWidth() - text_left_padding;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int zeroHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // calculate how much title text can fit
        if (attachButton != null && attachButton.getVisibility() == VISIBLE) {
            maxWidth -= dpToPx(44); // attach button width
            widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        }
        titleLabel.measure(widthSpec, zeroHeightSpec);
        int titleWidth = titleLabel.getMeasuredWidth();
        // When the badge shows and the measured title would reach into the badge's 42 dp (plus 44
        // dp for a visible attach button), the title gives up 10 + 42 = 52 dp so the badge stays
        // on screen. E.g. on a 360 dp screen without the button, a title measured at 250 dp passes
        // 250 + 72 >= 318 and is set to 198 dp, then ellipsized at its end.
        if (!vipBadge.isHidden()) {
            if (attachButton != null && attachButton.getVisibility() == VISIBLE) {
                if (titleWidth + text_left_padding >= getScreenWidth() - vipSize.x - dpToPx(44))
                    titleWidth -= (space_between_views + vipSize.x);
            }
            else {
                if (titleWidth + text_left_padding >= getScreenWidth() - vipSize.x)
                    titleWidth -= (space_between_views + vipSize.x);
            }
        }

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The explicit width makes the badge, the next child in the horizontal textRow, start
        // right after the title.
        titleParams.topMargin = padding;
        titleParams.bottomMargin = padding;
        titleParams.width = titleWidth;
        titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleParams.setMarginStart(text_left_padding);
        titleLabel.setLayoutParams(titleParams);

        // VIP layout
        LinearLayout.LayoutParams vipParams = new LinearLayout.LayoutParams(vipSize.x, vipSize.y);
        vipParams.gravity = Gravity.CENTER_VERTICAL;
        vipBadge.setLayoutParams(vipParams);

        // text area margins; these params are not applied to any view
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.topMargin = padding;
            lp.bottomMargin = padding;
            lp.setMarginStart(text_left_padding);
            lp.setMarginEnd(padding);

            if (attachButton != null && attachButton.getVisibility() == VISIBLE)
                lp.setMarginEnd(dpToPx(44));
        }

        // separator
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, border_height);
            // The separator begins at 12 * 2 + 40 = 64 dp, a little before the 72 dp text inset,
            // and sits at the bottom of contentFrame.
            lp.setMarginStart(padding_small * 2 + avatar_size);
            lp.gravity = Gravity.BOTTOM;
            separator.setLayoutParams(lp);
        }

        // main holder
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dpToPx(23);
            rootLayout.setLayoutParams(lp);
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(getColor("app_bg"));
        this.addView(rootLayout);

        contentFrame = new FrameLayout(context);
        rootLayout.addView(contentFrame);

        avatar = new AvatarView(context);
        avatar.setImageResource(ThemeHelper.getThemedIcon("user"));
        contentFrame.addView(avatar);

        // title row with vip badge
        textRow = new LinearLayout(context);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        vipBadge = new VipBadgeView(context);

        titleLabel = new TextView(context);
        titleLabel.setSingleLine(true);
        titleLabel.setMaxLines(1);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(titleLabel, Typeface.BOLD, 16, getColor("navigation_title"));
        setLineHeight(titleLabel, 22);
        textRow.addView(titleLabel);

        // add vip badge, its size will be calculated in layoutViews(), call hide() for now
        textRow.addView(vipBadge);
        vipBadge.hide();
        contentFrame.addView(textRow);
        // Lays out the title text left to right whatever the locale's direction, which matters for
        // titles that are phone numbers.
        titleLabel.setTextDirection(View.TEXT_DIRECTION_LTR);

        separator = new View(context);
        separator.setBackgroundColor(getColor("separator_top"));
        contentFrame.addView(separator);

        numbersContainer = new LinearLayout(context);
        numbersContainer.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(numbersContainer);

        layoutViews();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data == null) return;
        String imageUrl = data.optString("image");

        String displayName = data.optString("displayName");
        String mobile_number = data.optString("mobileNumber");
        String username = data.optString("username");
        // When isBlockedMe is true for the username, the image is cleared here and the
        // linked-account lookup below is skipped, so the row shows the default person icon.
        boolean blocked = ChatContactManager.getInstance().isBlockedMe(username);
        String description = data.optString("description");

        // Only a non-empty path is turned into a full URL; an empty one stays empty and falls
        // through to the default icon.
        if (!imageUrl.isEmpty())
            imageUrl = MediaTransfer.buildUrl(imageUrl);
        if (displayName.isEmpty()) displayName = mobile_number;
        if (blocked) imageUrl = "";

        int defaultImage = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        if(!StringHelper.isNullOrEmptyString(imageUrl)) {
            ImageLoader.loadWithPlaceholderOverride(imageUrl, defaultImage, avatar);
        } else {
            avatar.setImageResource(defaultImage);
        }

        // If the name so far is just the id without its domain, a formatted "phoneNumber" is shown
        // instead, when that key is present.
        String username_or_name = MessageHelper.stripDomain(data.optString("id"));
        if (displayName.equals(username_or_name) && data.has("phoneNumber")) {
            displayName = CommonUtils.formatPhoneNumber(data.optString("phoneNumber"));
        }
        titleLabel.setText(displayName);

        //region process multi numbers
        {
            String selected_username = null;
            JSONArray phone_numbers = data.has("numbers") ? data.optJSONArray("numbers") : null;
            // Rows from an earlier bind of a recycled view are cleared first, so an absent or
            // empty "numbers" array leaves numbersContainer empty.
            numbersContainer.removeAllViews();
            if (phone_numbers != null && phone_numbers.length() > 0) {
                numbersContainer.removeAllViews();
                int count = phone_numbers.length();
                // Compact rows are 60 dp tall and packed; other rows are 44 dp tall with a 16 dp
                // gap, and the container's top margin is set to 80 dp on its current params.
                int numberHeight = dpToPx(44);
                if (compact) {
                    numberHeight = dpToPx(60);
                }
                else {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) numbersContainer.getLayoutParams();
                    lp.topMargin = dpToPx(80);
                    numbersContainer.setLayoutParams(lp);
                }
                // map is keyed by each number after CommonUtils.stripPhoneSymbols, so entries that
                // give the same stripped string keep only the first one; null entries are skipped.
                JSONObject map = new JSONObject();

                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = phone_numbers.optJSONObject(i);
                    if (jsonObject == null) continue;
                    String stripped_number = CommonUtils.stripPhoneSymbols(jsonObject.optString("mobileNumber"));
                    if (map.has(stripped_number)) continue;
                    JsonUtils.putJsonObject(map, stripped_number, jsonObject);
                    String number_username = jsonObject.optString("username");
                    // selected_username ends as the username of the last kept entry that has one;
                    // it drives the avatar fallback below.
                    if (number_username != null && !number_username.isEmpty()) selected_username = number_username;

                    // These keys are written into the entry object itself, which stays inside the
                    // contact's "numbers" array, so the row and whoever holds that array see the
                    // same values; every bind marks each number selected again, and a missing
                    // username is stored as an empty string.
                    JsonUtils.putObject(jsonObject, "isPicking", isPicking);
                    JsonUtils.putObject(jsonObject, "isSelected", Boolean.TRUE);
                    JsonUtils.putString(jsonObject, "username", number_username);
                    ContactCallRow number = new ContactCallRow(getContext());
                    LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, numberHeight);
                    if (!compact) numberParams.bottomMargin = dpToPx(16);
                    number.setLayoutParams(numberParams);
                    number.setData(jsonObject);
                    // In picking mode a tap flips isSelected on the row's data and rebinds the
                    // row, which swaps the check icon; otherwise the listener is cleared so a
                    // recycled row does not keep an earlier one.
                    if (isPicking) number.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactCallRow callRow = (ContactCallRow) view;
                            JSONObject phoneObject = callRow.getData();
                            if (phoneObject != null) {
                                JsonUtils.putObject(phoneObject, "isSelected", !phoneObject.optBoolean("isSelected"));
                                number.setData(phoneObject);
                            }
                        }
                    });
                    else
                        number.setOnClickListener(null);

                    numbersContainer.addView(number);
                }
                String image = null;
                // without an own picture, use the picture of the linked account
                if (selected_username != null) {
                    // Runs only when the contact has no image of its own and is not blocked. The
                    // current user gets the current profile picture; another user gets the
                    // matching Contact's picture, else the vcard image found by the
                    // domain-stripped username, made into a full URL unless it already starts with
                    // http.
                    if (!blocked && StringHelper.isNullOrEmptyString(imageUrl)) {
                        if (com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUserId(selected_username)) {
                            image = Core.INSTANCE.getCurrentProfilePic();
                        } else {
                            Contact selectedContact = ContactManager.INSTANCE.getContactFromUsername(selected_username);
                            if (selectedContact != null) {
                                image = selectedContact.getPictureUrl();
                                if (image == null || image.isEmpty()) {
                                    String username_or_name1 = MessageHelper.stripDomain(selected_username);
                                    Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(username_or_name1);
                                    if (vcard != null) {
                                        image = vcard.getImage();
                                        if (image != null && !image.isEmpty() && !image.startsWith("http"))
                                            image = MediaTransfer.buildUrl(image);
                                    }
                                }
                            }
                        }
                        // A found image is also stored on the row's data as "contact_image", where
                        // the attach listener can read it, and replaces the default avatar, with
                        // the "user" icon as placeholder.
                        if (image != null) {
                            JsonUtils.putString(this.data, "contact_image", image);
                            ImageLoader.loadWithPlaceholderOverride(image, ThemeHelper.getThemedIcon("user"), avatar);
                        }
                    }
                }
            }
        }
        //endregion

        vipBadge.hide();
        // The badge was hidden just above, so a recycled row shows it only when this contact's
        // isVip is true.
        if (data.has("isVip")) {
            if (data.optBoolean("isVip")) {
                vipBadge.show();
            }
        }

        // Re-measures the title with its new text and the badge state.
        layoutViews();
    }


    // inner classes
    public class ContactCallRow extends TwoLineCell {
        /**
         * ContactCallRow is one phone-number row: firstText shows the number, secondText its type,
         * iconHolder a check mark, and an optional actionRow holds chat, voice and video buttons
         * that act on the contact field.
         */
        public ContactCallRow(@NonNull Context context) {
            super(context);
        }

        private FrameLayout container;
        private LinearLayout actionRow;
        private IconButton chatButton;
        private IconButton voiceButton;
        private IconButton videoButton;
        private Contact contact;

        /**
         * Passing true hides the check icon and false shows it; setData passes !isPicking, so the
         * check shows only in picking mode.
         */
        private void setCheckVisible(boolean value) {
            if (value)
                iconHolder.setVisibility(GONE);
            else
                iconHolder.setVisibility(VISIBLE);
        }

        @Override
        protected void initContext(Context context) {
            container = new FrameLayout(context);
            addView(container);
            super.initContext(context);
            removeView(iconHolder);
            removeView(textContainer);
            removeView(separator);
            container.addView(iconHolder);
            container.addView(textContainer);
            container.addView(separator);
            firstText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
            applyFont(secondText, Typeface.NORMAL, 10, getColor("group_notif_msg_text"));
        }

        @Override
        protected void updateLayout() {
            int iconSize = dpToPx(22);
            int padding = dpToPx(12);
            int dim40 = dpToPx(40);
            int dim44 = dpToPx(44);

            // layout icon holder
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            layoutParams.setMarginStart(padding);
            iconHolder.setLayoutParams(layoutParams);

            // layout the vertical group, [firstText, secondText], after the icon holder
            int text_left_padding = padding;
            if (iconHolder.getVisibility() == VISIBLE) {
                text_left_padding += iconSize + padding;
            }
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.setMarginStart(text_left_padding);
            if (actionRow != null && actionRow.getVisibility() == VISIBLE)
                layoutParams.setMarginEnd(dim40 * 3);
            textContainer.setLayoutParams(layoutParams);

            // layout texts
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMarginEnd(padding);
            firstText.setLayoutParams(textParams);
            firstText.setGravity(Gravity.START);
            textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            secondText.setLayoutParams(textParams);
            secondText.setGravity(Gravity.START);

            // 분리선
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.setMarginStart(text_left_padding);
            separator.setLayoutParams(layoutParams);

            // container layout
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(layoutParams);

            // layout action buttons
            if (actionRow != null) {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                actionRow.setLayoutParams(layoutParams);

                // layout buttons
                int btnSize = dim40;
                LinearLayout.LayoutParams buttonParams;
                // Chat and video buttons are 40 dp squares and the voice button is 44 dp wide;
                // they sit left to right in the order addActionButtons added them.
                if (chatButton != null) {
                    int iconPadding = dpToPx(18);
                    buttonParams = new LinearLayout.LayoutParams(btnSize, btnSize);
                    chatButton.setLayoutParams(buttonParams);
                    chatButton.setIconSize(iconPadding, iconPadding, Gravity.END | Gravity.CENTER_VERTICAL);
                }
                if (voiceButton != null) {
                    int paddingStart = dpToPx(16);
                    int paddingEnd = dpToPx(17);
                    buttonParams = new LinearLayout.LayoutParams(dim44, btnSize);
                    voiceButton.setLayoutParams(buttonParams);
                    voiceButton.setIconSize(paddingStart, paddingEnd, Gravity.CENTER);
                }
                if (videoButton != null) {
                    iconSize = dpToPx(24);
                    int topPadding = 0;
                    buttonParams = new LinearLayout.LayoutParams(btnSize, btnSize);
                    videoButton.setLayoutParams(buttonParams);
                    videoButton.layoutIconWithGravity(iconSize, iconSize, topPadding, Gravity.START | Gravity.CENTER_VERTICAL);
                }
            }
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data == null) return;
            boolean isPicking = data.optBoolean("isPicking");
            if (isPicking)
                separator.setVisibility(INVISIBLE);
            else
                separator.setVisibility(VISIBLE);
            setCheckVisible(!isPicking);

            //region process contact number type
            int numberType = data.optInt("number_type");
            String number =data.optString("mobileNumber");
            String numberTypeKey;
            String numberTypeName = "";

            // Each handled code sets a key; codes 1 and 3 also take their name from home_number
            // and work_number, the rest are localized from the key itself. E.g. 17 gives key
            // mobile_work and the name localize("mobile_work"); any unlisted code, 0 included,
            // gives mobile. The key is written back into the entry as "numberType".
            switch (numberType) {
                case 1:
                    numberTypeName = localize("home_number");
                    numberTypeKey = "home";
                    break;
                case 17:
                    numberTypeKey = "mobile_work";
                    break;
                case 3:
                    numberTypeName = localize("work_number");
                    numberTypeKey = "work";
                    break;
                case 4:
                    numberTypeKey = "fax_work";
                    break;
                case 5:
                    numberTypeKey = "fax_home";
                    break;
                default:
                    numberTypeKey = "mobile";
                    break;
            }
            if (numberTypeName.isEmpty()) numberTypeName = localize(numberTypeKey);
            JsonUtils.putString(data, "numberType", numberTypeKey);
            //endregion

            {
                String phoneNumberString = CommonUtils.formatPhoneNumber(number);
                //region validate phone number
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                String countryCode = "";
                // Parsing with an empty region relies on the leading "+", so the stored digits are
                // read as starting with their country calling code; if the result is not a valid
                // number, or parsing throws, the raw stored number is shown instead of the
                // formatted one.
                String intlNumber = "+" + number;
                try {
                    Phonenumber.PhoneNumber parseNumber = phoneNumberUtil.parse(intlNumber, countryCode);
                    boolean isValid = phoneNumberUtil.isValidNumber(parseNumber);
                    if (!isValid) {
                        phoneNumberString = number;
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                    phoneNumberString = number;
                }
                //endregion

                //region set title & sub title
                firstText.setText(phoneNumberString);
                secondText.setText(numberTypeName);
                //endregion
            }

            if (data.optBoolean("isSelected")) {
                iconHolder.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
            } else {
                iconHolder.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
            }

            //region get call info
            String username = data.optString("username");
            // Without a username on the entry, the number is looked up through Core to find a
            // linked account.
            if (username.isEmpty()) {
                Core core = Core.INSTANCE;
                username = core.getUsernameWithPhoneNumber(number);
            }
            // Action buttons are hidden on every bind and shown again only for compact rows whose
            // username resolves to a known Contact that is not the current user.
            if (actionRow != null)
                actionRow.setVisibility(GONE);
            if (username != null && !username.isEmpty()) {
                ContactManager contactManager = ContactManager.INSTANCE;
                Contact sharedContact = contactManager.getContactFromUsername(username);
                if (sharedContact != null && !com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUser(sharedContact)) {
                    // The shown number is set on that Contact, which becomes the contact field the
                    // chat and call buttons send.
                    sharedContact.setPhoneNumber(number);
                    contact = sharedContact;
                    if (compact) {
                        addActionButtons();
                        actionRow.setVisibility(VISIBLE);
                    }
                }
            }
            //endregion
            updateLayout();
        }

        /**
         * Creates actionRow and each button at most once, so calling it on every bind adds no
         * duplicates. The buttons read the contact field when tapped, not when they were created.
         */
        private void addActionButtons() {
            if (actionRow == null) {
                actionRow = new LinearLayout(getContext());
                actionRow.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(actionRow);
            }

            if (chatButton == null) {
                chatButton = new IconButton(getContext());
                chatButton.setIconResource(ThemeHelper.getThemedIcon("chat_contact"), 0);
                chatButton.setOnTapListener(new IconButton.OnTapListener() {
                    private void openChat(AChat anyChat) {
                        if (anyChat != null) {
                            setNavigationFlag(false);
                            NotificationHub.dispatch("OPEN_CHAT_VIEW", anyChat);
                        }
                    }
                    @Override
                    public void onTap(BaseView view) {
                        ChatManager chatManager = ChatManager.getInstance();
                        // The chat arrives through the callback; openChat drops a null result, so
                        // a failed lookup opens nothing.
                        chatManager.getOrCreateChat(contact, (anyChat)->{
                            openChat(anyChat);
                        });
                    }
                });

                actionRow.addView(chatButton);
            }

            if (voiceButton == null) {
                voiceButton = new IconButton(getContext());
                voiceButton.setIconResource(ThemeHelper.getThemedIcon("voice_call"), 0);
                voiceButton.setOnTapListener(new IconButton.OnTapListener() {
                    @Override
                    public void onTap(BaseView view) {
                        NotificationHub.dispatch("OUTGOING_AUDIO_CALL", contact);
                    }
                });
                actionRow.addView(voiceButton);
            }

            if (videoButton == null) {
                videoButton = new IconButton(getContext());
                videoButton.setIconResource(ThemeHelper.getThemedIcon("video_call"), 0);
                videoButton.setOnTapListener(new IconButton.OnTapListener() {
                    @Override
                    public void onTap(BaseView view) {
                        NotificationHub.dispatch("VIDEO_CALL", contact);
                    }
                });
                actionRow.addView(videoButton);
            }
        }
    }
}
