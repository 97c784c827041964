/*
 * A two-line profile cell that shows the user's name and a VIP badge side by side in a row at the
 * top of the text container. setProfile fills in the name and picks between a stored local photo
 * and the profile's image URL. It also replaces the phone number with the current MSIDN when they
 * differ. updateLayout then caps the name width so the badge still fits on screen, and setColors
 * reapplies fonts and colors on theme change.
 */
package com.ixnenex.octochat.views.vip;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.util.CommonUtils;
import app.util.PrefsStore;

import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.StringHelper;

public class VipProfileCell extends TwoLineCell {
    VipBadgeView vipBadge;
    LinearLayout row;

    @Override
    protected void initContext(Context context) {
        // Created before super.initContext, so any override it reaches sees these fields non-null.
        vipBadge = new VipBadgeView(context);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        super.initContext(context);
        String userPhoto = PrefsStore.getString("profileImage");
        // The stored value may be the literal string "null", which is treated as no photo.
        if (userPhoto != null && !userPhoto.isEmpty() && !userPhoto.equalsIgnoreCase("null")) {
            ImageLoader.loadWithPlaceholderOverride(userPhoto, ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON), iconHolder);
        }
        textContainer.removeView(firstText);
        row.addView(firstText);
        row.addView(vipBadge);
        textContainer.addView(row, 0);
        setColors();
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        int dpToPx = dpToPx(10);
        int dpToPx2 = dpToPx(52);
        Point contentDimensions = new Point(dpToPx(43), dpToPx(18));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_VERTICAL;
        firstText.setLayoutParams(layoutParams2);
        // Width left for the name is the screen width minus the 43dp badge, four 10dp gaps and
        // 52dp. On a 1080px screen at density 3 that is 1080 − 129 − 120 − 156 = 675px. The text
        // is then measured, and the cap shrinks to the text's own width when that is smaller.
        int screenWidth = (getScreenWidth() - contentDimensions.x) - (dpToPx * 4) - dpToPx2;
        firstText.setMaxWidth(screenWidth);
        firstText.measure(0, 0);
        int measuredWidth = firstText.getMeasuredWidth();
        if (measuredWidth < screenWidth) {
            screenWidth = measuredWidth;
        }
        firstText.setMaxWidth(screenWidth);
        LinearLayout.LayoutParams layoutParams2b = new LinearLayout.LayoutParams(contentDimensions.x, contentDimensions.y);
        layoutParams2b.gravity = Gravity.CENTER_VERTICAL;
        vipBadge.setLayoutParams(layoutParams2b);
    }

    @Override
    public void onThemeChanged(String themeKey) {
        super.onThemeChanged(themeKey);
        if (vipBadge != null) {
            vipBadge.onThemeChanged(themeKey);
        }
        setColors();
    }

    private void setColors() {
        if (firstText != null) {
            applyFont(firstText, 5, 14, getColor("navigation_title"));
        }
        if (secondText != null) {
            applyFont(secondText, 6, 10, getColor("grey_color"));
        }
        if (vipBadge != null) {
            vipBadge.setImageResource(ThemeHelper.getThemedIcon("vip_icon"));
        }
    }

    public void setProfile(Profile profile) {
        String photoUrl;
        if (profile == null) return;
        String name = profile.getName();
        if (name == null) name = profile.getNickName();
        if (name != null) {
            firstText.setText(name);
        }
        photoUrl = profile.getImage();
        if (!StringHelper.isNullOrEmptyString(photoUrl) && !photoUrl.contains("https://")) {
            photoUrl = MediaTransfer.buildUrl(photoUrl);
        }
        String userPhoto = PrefsStore.getString("profileImage");
        // The stored local photo is used when it exists as media and the remote URL is missing, is
        // not https, or ends with "null". It is also used when the file is found in storage.
        if (!StringHelper.isNullOrEmptyString(userPhoto) && MediaFileUtils.mediaExists(userPhoto) &&
                (photoUrl == null ||
                        !photoUrl.contains("https://") ||
                        photoUrl.endsWith("null") ||
                        CommonUtils.fileExistsInStorage(userPhoto))) {
            photoUrl = userPhoto;
        }
        if (photoUrl != null && !photoUrl.equals("") && !photoUrl.equals("null") && !photoUrl.endsWith("null")) {
            ImageLoader.loadWithPlaceholderOverride(photoUrl, ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON), iconHolder);
        } else {
            iconHolder.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
        }
        String mobileNumber = profile.getMobileNumber();
        String currentMSIDN = Core.INSTANCE.getCurrentMSIDN();
        // When the number differs from the current MSIDN, the profile object is updated in place;
        // a null number is left alone.
        if (currentMSIDN != null && !currentMSIDN.isEmpty() && mobileNumber != null && !mobileNumber.equalsIgnoreCase(currentMSIDN)) {
            mobileNumber = currentMSIDN;
            profile.setMobileNumber(mobileNumber);
        }
        CommonUtils.formatPhoneNumber(mobileNumber);
        // Re-fits the name's max width now that its text may have changed.
        updateLayout();
    }

    public VipProfileCell(@NonNull Context context) {
        super(context);
    }
}
