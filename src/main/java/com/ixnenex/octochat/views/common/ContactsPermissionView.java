/*
 * Shows a centred, vertically stacked prompt made of an illustration, a title, a description and a
 * button, all inside one LinearLayout that is added to this view. initContext creates the children
 * in that order and then calls layoutViews to give them fixed sizes and margins. The public
 * setters can later replace their text, style, size and layout params. A "CHANGE_THEME"
 * notification from NotificationHub is posted to the main thread and ends in onThemeChanged, which
 * re-themes the button and recolours both labels.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.ThemedButton;

public class ContactsPermissionView extends BaseView implements NotificationHub.NotificationListener {
    protected LinearLayout container;
    protected ImageView illustration;
    protected TextView titleLabel, descriptionLabel;
    public ThemedButton button;

    /**
     * Ids other than "CHANGE_THEME" fall through the switch and are ignored. The theme is read
     * from ThemeHelper.theme, not from the notification payload.
     */
    private void handleNotification(String notificationId) {
        switch (notificationId) {
            case "CHANGE_THEME":
                onThemeChanged(ThemeHelper.theme);
                break;
        }
    }

    /**
     * The order of the addView calls sets the top-to-bottom order in the vertical container.
     * layoutViews must run last, because it sets params on the fields created here.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        illustration = new ImageView(context);
        illustration.setImageResource(ThemeHelper.getThemedIcon("find_friends"));
        container.addView(illustration);

        titleLabel = new TextView(context);
        titleLabel.setText(localize("allow_gochat_contacts_access"));

        applyFont(titleLabel, 5, 24, getColor("navigation_title"));
        container.addView(titleLabel);

        descriptionLabel = new TextView(context);
        descriptionLabel.setText(localize("allow_gochat_contacts_desc"));

        applyFont(descriptionLabel, 0, 14, getColor("about_color"));
        container.addView(descriptionLabel);

        button = new ThemedButton(context);
        button.setText(localize("add_from_contacts"));
        container.addView(button);

        // onAttachedToWindow registers this listener again, and onDetachedFromWindow removes it.
        NotificationHub.addListener("CHANGE_THEME", this);

        layoutViews();
    }

    /**
     * All sizes are converted from dp. With m = 16dp, the title gets a 32dp top margin and 16dp
     * side margins, the description 8dp, and the button 48dp. The description is a fixed 260dp
     * wide, so longer text wraps. The button is as wide as the 245dp illustration.
     */
    protected void layoutViews() {
        int illustrationW = dpToPx(245);
        int illustrationH = dpToPx(170);
        int containerW = dpToPx(260);
        int buttonH = dpToPx(50);
        int m = dpToPx(16);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        container.setLayoutParams(params);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(illustrationW, illustrationH);
        illustration.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(m, m * 2, m, 0);
        titleLabel.setLayoutParams(layoutParams);
        titleLabel.setGravity(Gravity.CENTER);

        layoutParams = new LinearLayout.LayoutParams(containerW, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, m / 2, 0, 0);
        descriptionLabel.setLayoutParams(layoutParams);
        descriptionLabel.setGravity(Gravity.CENTER);

        layoutParams = new LinearLayout.LayoutParams(illustrationW, buttonH);
        layoutParams.setMargins(0, m * 3, 0, 0);
        button.setLayoutParams(layoutParams);
    }

    /**
     * Nothing changes unless all three params are non-null. The container gets new wrap-content
     * params without gravity, which drops the CENTER set by layoutViews. The button's params are
     * left as they are.
     */
    public void setLayouts(LinearLayout.LayoutParams headerParams,
                           LinearLayout.LayoutParams titleParams,
                           LinearLayout.LayoutParams descriptionParams) {
        if (headerParams == null ||
            titleParams == null ||
            descriptionParams == null)
            return;

        illustration.setLayoutParams(headerParams);

        titleLabel.setLayoutParams(titleParams);

        descriptionLabel.setLayoutParams(descriptionParams);

        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only the title's size changes. Its colour is reset to "navigation_title" with the same style
     * argument that initContext uses.
     */
    public void setLabelFontSize(int fontSize) {
        if (titleLabel == null)
            return;
        applyFont(titleLabel, 5, fontSize, getColor("navigation_title"));
    }

    /**
     * The size is applied in dip units. Unlike setDescriptionStyle, this does not check for null
     * and leaves the font style untouched.
     */
    public void setDescriptionTextStyle(int color, int fontSize) {
        descriptionLabel.setTextColor(color);
        descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    /**
     * lineSpacing is passed as Android's added spacing with a multiplier of 1, so it adds to the
     * normal line height rather than scaling it.
     */
    public void setDescriptionStyle(int style, int size, int color, float letterSpacing, float lineSpacing) {
        if (descriptionLabel == null)
            return;

        applyFont(descriptionLabel, style, size, color);
        descriptionLabel.setLineSpacing(lineSpacing, 1);
        descriptionLabel.setLetterSpacing(letterSpacing);
    }

    public void setIllustrationResource(int resourceId) {
        illustration.setImageResource(resourceId);
    }

    /**
     * w and h are used as pixels, with no dp conversion. The new params have no margins.
     */
    public void setIllustrationSize(int w, int h) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
        illustration.setLayoutParams(layoutParams);
    }

    public void setTitleDescription(String title, String description) {
        setTitleDescriptionWithRtl(title, description, false);
    }

    /**
     * Both labels become visible again. The RTL direction and start alignment are applied only
     * when the layout is RTL and isRtl is true. Nothing here undoes an earlier RTL setting.
     */
    public void setTitleDescriptionWithRtl(String title, String description, boolean isRtl) {
        titleLabel.setText(title);
        descriptionLabel.setText(description);
        titleLabel.setVisibility(VISIBLE);
        descriptionLabel.setVisibility(VISIBLE);

        if (isRtlLayout() && isRtl) {
            descriptionLabel.setTextDirection(TEXT_DIRECTION_ANY_RTL);
            descriptionLabel.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        }
    }

    public void hideButton() {
        button.setVisibility(GONE);
    }

    /**
     * The order is the base class first, then the button, then the label colours.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (button != null) {
            button.onThemeChanged(theme);
        }

        setColors();
    }

    /**
     * The null checks allow this to run before initContext has created the labels.
     */
    public void setColors() {
        if (descriptionLabel != null) {
            descriptionLabel.setTextColor(getColor("about_color"));
        }
        if (titleLabel != null) {
            titleLabel.setTextColor(getColor("navigation_title"));
        }
    }

    public ContactsPermissionView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationHub.addListener("CHANGE_THEME", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationHub.removeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Replaces the container's params. The result matches layoutViews except for the gravity given
     * here.
     */
    public void setGravity(int gravity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        container.setLayoutParams(params);
    }

    /**
     * Casts the current params, so layoutViews or setLayouts must already have set LinearLayout
     * params. Only the top margin changes.
     */
    public void setTitleTopMargin(int top) {
        LinearLayout.LayoutParams hparams = (LinearLayout.LayoutParams) titleLabel.getLayoutParams();
        hparams.topMargin = top;
        titleLabel.setLayoutParams(hparams);
    }

    public TextView getTitleLabel() {
        return titleLabel;
    }

    public TextView getDescriptionLabel() {
        return descriptionLabel;
    }

    /**
     * Changes the existing params object in place rather than calling setLayoutParams.
     */
    public void clearDescription() {
        descriptionLabel.setText("");
        ((LinearLayout.LayoutParams) descriptionLabel.getLayoutParams()).topMargin = 0;
    }

    /**
     * The object payload is unused. Handling is deferred through postToMainThread.
     */
    @Override
    public void onNotification(String nId, Object object) {
        postToMainThread(() -> handleNotification(nId));
    }
}
