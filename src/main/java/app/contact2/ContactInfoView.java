/*
 * Builds a contact card with a centered avatar above a vertical column. The column holds a name
 * input limited to 20 characters, a live character counter and a phone number input. initContext
 * creates the views, sizes them in layoutViews and styles them in applyTextStyles, which
 * onThemeChanged runs again. setData keeps the mobile number and posts the nickname to the main
 * thread. setVcard then fills the avatar, name and formatted number, so it relies on setData
 * having run first for the number and the nickname fallback.
 */
package app.contact2;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.call2.MediaTransfer;

import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.TextInputView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONObject;

import avatar.AvatarView;

// Chat Contact: contact card with avatar, name input, phone number
public class ContactInfoView extends BaseView {
    private AvatarView avatarView;
    private LinearLayout container;
    private TextInputView nameInput;
    private TextView counterText;
    private TextInputView numberInput;

    /**
     * Set only by setData when the JSON has a mobileNumber key; while it is null, setVcard neither
     * fills the number input nor looks for the current user's own image.
     */
    private String mobileNumber;
    /**
     * Last card passed to setVcard, kept even when it is null.
     */
    private Vcard vcard;

    public ContactInfoView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        avatarView = new AvatarView(context);
        addView(avatarView);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        nameInput = new TextInputView(context);
        nameInput.setPlaceHolder(localize("contact_name"));
        // Each edit to the name refreshes the counter label through updateCharCounter.
        nameInput.getInputText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharCounter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The limit of 20 here must match the maximum shown by updateCharCounter, which writes the
        // same value into its label.
        nameInput.getInputText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        container.addView(nameInput);

        counterText = new TextView(context);
        // Fills the label once so the counter shows a value from the start rather than only after
        // the first edit.
        updateCharCounter();
        container.addView(counterText);

        numberInput = new TextInputView(context);
        numberInput.setPlaceHolder(localize("mobile_number"));
        container.addView(numberInput);
        // Phone digits render left to right even under a right-to-left locale.
        numberInput.setTextDirection(View.TEXT_DIRECTION_LTR);

        layoutViews();
        applyTextStyles();
    }

    private void layoutViews() {
        int imageSize = dpToPx(150);
        int vPad = dpToPx(15);
        int inputH = dpToPx(50);
        int labelH = dpToPx(30);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                imageSize, imageSize);
        imageParams.topMargin = vPad;
        imageParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        avatarView.setLayoutParams(imageParams);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Places the column below the avatar. The 15dp top margin plus the 150dp image ends at
        // 165dp, and one more 15dp gap puts the column at 180dp.
        containerParams.topMargin = imageSize + vPad + vPad;
        containerParams.leftMargin = vPad;
        containerParams.rightMargin = vPad;
        container.setLayoutParams(containerParams);

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, inputH);
        nameInput.setLayoutParams(inputParams);

        LinearLayout.LayoutParams counterParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, labelH);
        counterParams.topMargin = dpToPx(5);
        counterText.setLayoutParams(counterParams);

        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, inputH);
        numberInput.setLayoutParams(numberParams);
    }

    private void applyTextStyles() {
        int textColor = getColor("text_color");

        // The null checks skip any view that does not exist when this runs from onThemeChanged.
        if (avatarView != null) {
            avatarView.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
        }
        if (nameInput != null) {
            // Both inputs use size 18 and the theme text color, while the counter uses size 14 in
            // a fixed gray that does not follow the theme.
            applyFont(nameInput.getInputText(), 2, 18, textColor);
        }
        if (counterText != null) {
            applyFont(counterText, 0, 14, Color.GRAY);
        }
        if (numberInput != null) {
            applyFont(numberInput.getInputText(), 2, 18, textColor);
        }
    }

    private void updateCharCounter() {
        String name = nameInput.getText();
        // A null text counts as zero characters. The localized template has its $max_chars and
        // $chrs placeholders replaced, so with "Ann" typed they become 20 and 3.
        int chars = name != null ? name.length() : 0;
        String label = localize("max_characters_of")
                .replace("$max_chars", String.valueOf(20))
                .replace("$chrs", String.valueOf(chars));
        counterText.setText(label);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyTextStyles();
    }

    @Override
    public void setData(JSONObject jsonObject) {
        super.setData(jsonObject);
        // Keys missing from the JSON leave the previous number and name untouched.
        if (jsonObject.has("mobileNumber")) {
            mobileNumber = jsonObject.optString("mobileNumber");
        }
        if (jsonObject.has("nickName")) {
            postToMainThread(() -> applyNickName(jsonObject));
        }
    }

    public void setVcard(Vcard vcard) {
        this.vcard = vcard;
        // A null card is recorded but leaves the avatar, name and number as they were.
        if (vcard == null) {
            return;
        }

        String nickname = vcard.getServerUserName();
        // A server user name that is null, empty or looks like a phone number falls back to the
        // nickName from the data given to setData. optString yields an empty string when that key
        // is absent, and if no data was set the server name is kept.
        if (nickname == null || nickname.isEmpty() || CommonUtils.isPhoneLike(nickname)) {
            JSONObject data = this.data;
            if (data != null) {
                nickname = data.optString("nickName");
            }
        }

        String image = vcard.getImage();
        if (mobileNumber != null) {
            ChatContactManager contactManager = ChatContactManager.getInstance();
            // For the signed-in user's own card, a non-empty image from the stored user_info
            // preferences replaces the card's image.
            if (contactManager.isCurrentUserId(vcard.getJid())) {
                AppPreferences appPreferences = AppPreferences.instance;
                String userInfoStr = appPreferences.getJsonString("user_info");
                JSONObject userInfo = JsonUtils.parseJsonObject(userInfoStr);
                if (userInfo != null && !userInfo.optString("image").isEmpty()) {
                    image = userInfo.optString("image");
                }
            }
        }

        // The image, taken from the card or from user_info, is turned into a URL and loaded with
        // the themed user icon as its placeholder.
        image = MediaTransfer.buildUrl(image);
        int defaultId = ThemeHelper.getThemedIcon("user");
        ImageLoader.loadWithPlaceholderOverride(image, defaultId, avatarView);

        nameInput.setText(nickname);
        if (mobileNumber != null) {
            String formatted = CommonUtils.formatPhoneNumber(mobileNumber);
            numberInput.setText(formatted);
        }
    }

    private void applyNickName(JSONObject jsonObject) {
        nameInput.setText(jsonObject.optString("nickName"));
    }

    public String getContactName() {
        return nameInput.getText();
    }

    public String getContactNumber() {
        return numberInput.getText();
    }
}
