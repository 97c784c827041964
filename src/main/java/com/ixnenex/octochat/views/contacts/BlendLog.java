package com.ixnenex.octochat.views.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.utils.StringHelper;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;

import org.json.JSONObject;

/**
 * Contact row of the contacts tab: avatar, name and status, with an invite button at the end for
 * phone contacts that are not on the app yet.
 */
public class BlendLog extends TwoLineCell {
    protected TextView inviteButton;
    protected boolean customGravity;

    public BlendLog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        inviteButton = new TextView(context);
        inviteButton.setGravity(Gravity.CENTER);
        int padding = dpToPx(12);
        inviteButton.setPadding(padding, 0, padding, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(30));
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.setMarginEnd(dpToPx(16));
        inviteButton.setLayoutParams(params);
        inviteButton.setVisibility(GONE);
        addView(inviteButton);
        applyInviteColors();
    }

    private void applyInviteColors() {
        applyFont(inviteButton, Typeface.BOLD, 14, getColor("gochat_blue"));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(15));
        background.setStroke(dpToPx(1), getColor("gochat_blue"));
        inviteButton.setBackground(background);
    }

    public void reset() {
        firstText.setText("");
        secondText.setText("");
        iconHolder.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
        setInviteButton(false, null, null);
    }

    /**
     * True keeps the name and status on the start side of the row whatever the text direction is.
     */
    public void setCustomGravity(boolean custom) {
        customGravity = custom;
        int alignment = custom ? View.TEXT_ALIGNMENT_VIEW_START : View.TEXT_ALIGNMENT_GRAVITY;
        firstText.setTextAlignment(alignment);
        secondText.setTextAlignment(alignment);
        textContainer.setGravity(custom ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.START);
    }

    public void setInviteButton(boolean visible, String text, View.OnClickListener listener) {
        if (text != null) inviteButton.setText(text);
        inviteButton.setOnClickListener(listener);
        inviteButton.setVisibility(visible ? VISIBLE : GONE);
        setTextsContainerRightMargin(visible ? dpToPx(100) : 0);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        firstText.setText(data.optString(data.has("displayName") ? "displayName" : "name"));
        String status = data.optString("status");
        if (StringHelper.isNullOrEmptyString(status) && data.has("isGoChatContact") && !data.optBoolean("isGoChatContact"))
            status = data.optString("phoneNumber");
        secondText.setText(status);
        secondText.setVisibility(StringHelper.isNullOrEmptyString(status) ? GONE : VISIBLE);

        int placeholderId = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        Object image = data.opt(data.has("picture") ? "picture" : "image");
        if (image instanceof Integer) {
            setImage((Integer) image);
        } else if (image instanceof String && !((String) image).isEmpty() && !data.optBoolean("isBlock")) {
            ImageLoader.loadWithPlaceholderOverride(MediaTransfer.buildUrl((String) image), placeholderId, iconHolder);
        } else {
            ImageLoader.clearImage(iconHolder);
            iconHolder.setImageResource(placeholderId);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (inviteButton != null) applyInviteColors();
    }
}
