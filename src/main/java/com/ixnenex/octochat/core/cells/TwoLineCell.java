/*
 * A list row with an avatar at the start, a vertical stack holding a one-line title and a
 * subtitle, and a gradient separator along the bottom. initContext builds the views, subscribes
 * the cell to CHANGE_THEME on NotificationHub and runs updateLayout. updateLayout sizes the icon
 * (52dp by default, 40dp in small mode, or a custom size), moves the text and separator past it
 * and resets the row to 65dp tall. A theme notification is posted to the main thread, where it
 * recolours both texts and rebuilds the separator gradient.
 */
package com.ixnenex.octochat.core.cells;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji.widget.EmojiTextView;

import app.events2.NotificationHub;
import app.image.ImageLoader;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatModel;
import app.config.ThemeHelper;
import avatar.AvatarView;

import org.json.JSONObject;

public class TwoLineCell extends BaseView implements NotificationHub.NotificationListener {
    protected AvatarView iconHolder;
    protected LinearLayout textContainer;
    protected GradientDrawable separatorDrawable;
    protected EmojiTextView firstText;
    protected EmojiTextView secondText;
    protected View separator;

    protected boolean smallIconMode;
    /**
     * −1 means no custom size; any positive value set by setImageSize overrides both the 52dp and
     * the 40dp size.
     */
    protected int iconSize = -1;

    public int rowHeight = 65;

    public TwoLineCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        iconHolder = new AvatarView(context);
        iconHolder.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
        addView(iconHolder);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(Gravity.START);
        addView(textContainer);

        firstText = new EmojiTextView(context);
        applyFont(firstText, 0,16,getColor("navigation_title"));
        textContainer.addView(firstText);

        firstText.setMaxLines(1);
        firstText.setEllipsize(TextUtils.TruncateAt.END);

        secondText = new EmojiTextView(context);
        applyFont(secondText, 0,12,getColor("grey_color"));
        textContainer.addView(secondText);

        if(isRtlLayout()){
            firstText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            secondText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }

        // setLineHeight exists only from API 28, so older devices keep the font's own line
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            firstText.setLineHeight(spToPx(22));
            secondText.setLineHeight(spToPx(22));
        }

        separator = new View(context);
        // The gradient runs left to right from the separator_top colour to the separator_bottom
        // colour; it is rebuilt on each theme change so it uses the current colours.
        separatorDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor("separator_top"), getColor("separator_bottom")});
        separator.setBackground(separatorDrawable);
        addView(separator);

        NotificationHub.addListener("CHANGE_THEME", this);

        updateLayout();
    }


    protected void updateLayout() {

        int iconSizePx = dpToPx(52);
        int marginPx = dpToPx(16);
        int sepGapPx = dpToPx(14);

        // setImageSize(96) gives a 96px icon, and enableSmallIcon alone gives 40dp. Either way the
        // gap shrinks from 14dp to 12dp, and on API 28 and later the subtitle's line height drops
        // to 16sp.
        if(smallIconMode || iconSize > 0) {
            iconSizePx = iconSize > 0 ? iconSize : dpToPx(40);
            sepGapPx = dpToPx(8+4);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                secondText.setLineHeight(spToPx(16));
            }
        }

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSizePx, iconSizePx);
        iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        iconParams.setMarginStart(marginPx);
        iconHolder.setLayoutParams(iconParams);

        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The text starts after the margin, icon and gap, which is 16 + 52 + 14 = 82dp by default
        // and 16 + 40 + 12 = 68dp in small mode. The separator uses the same inset so it lines up
        // with the text.
        textParams.setMarginStart(iconSizePx + marginPx + sepGapPx);
        textContainer.setLayoutParams(textParams);

        LinearLayout.LayoutParams firstTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        firstTextParams.setMarginEnd(marginPx);
        firstText.setLayoutParams(firstTextParams);
        firstText.setGravity(Gravity.START);

        LinearLayout.LayoutParams secondTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondText.setLayoutParams(secondTextParams);
        secondText.setGravity(Gravity.START);

        setSeparatorLayoutParam(iconSizePx + marginPx + sepGapPx);

        // Runs last and replaces the cell's own layout params with a full-width, 65dp-tall row;
        // subclasses can override it to change that.
        applyRowLayout();
    }


    /**
     * Makes no difference to the size once setImageSize has set a positive iconSize, because
     * iconSize is checked first.
     */
    public void enableSmallIcon(){
        smallIconMode = true;
        updateLayout();
    }

    /**
     * Builds the gradient again before showing the separator so it uses the colours of the current
     * theme.
     */
    public void showSeparator(){
        separatorDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor("separator_top"), getColor("separator_bottom")});
        separator.setBackground(separatorDrawable);
        separator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onThemeChanged(String theme){
        super.onThemeChanged(theme);

        firstText.setTextColor(getColor("navigation_title"));
        secondText.setTextColor(getColor("grey_color"));

        separatorDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor("separator_top"), getColor("separator_bottom")});
        separator.setBackground(separatorDrawable);
    }

    @Override
    public void setData(JSONObject jsonObject){
        super.setData(jsonObject);
        firstText.setText(jsonObject.optString("name"));

        // If there is no subtitle key, the subtitlee key is read instead; optString returns an
        // empty string when both are missing, so the old subtitle is cleared.
        if(jsonObject.has("subtitle")){
            secondText.setText(jsonObject.optString("subtitle"));
        }else{
            secondText.setText(jsonObject.optString("subtitlee"));
        }
    }

    /**
     * Turns small mode off; a size of zero or less brings back the 52dp default.
     */
    public void setImageSize(int size){
        this.iconSize = size;
        smallIconMode = false;
        updateLayout();
    }

    public void setSeparatorLayoutParam(int size){
        FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        separatorParams.gravity = Gravity.BOTTOM;
        separatorParams.setMarginStart(size);
        separator.setLayoutParams(separatorParams);
    }

    /**
     * Changes the current params in place, so the next updateLayout, which builds fresh params,
     * undoes this margin.
     */
    public void setTextsContainerLeftMargin(int margin) {
        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
        textParams.setMarginStart(margin);
        textContainer.setLayoutParams(textParams);
    }

    /**
     * Like the start-margin setter, this end margin lasts only until the next updateLayout.
     */
    public void setTextsContainerRightMargin(int margin) {
        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
        textParams.setMarginEnd(margin);
        textContainer.setLayoutParams(textParams);
    }

    public void hideSeparator(){
        separator.setVisibility(View.INVISIBLE);
    }

    protected void applyRowLayout() {
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(65)));
    }

    public void removeSecondText() {
        removeViewFromParent(secondText);
    }

    public TextView getFirstText() {
        return firstText;
    }

    public AvatarView getIconHolder() {
        return iconHolder;
    }

    public TextView getSecondText() {
        return secondText;
    }

    /**
     * Notifications may arrive off the main thread, so the work is posted through
     * postToMainThread. Only CHANGE_THEME is handled, and it reads ThemeHelper.theme when it runs
     * rather than using args.
     */
    @Override
    public void onNotification(final String event, Object args) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case "CHANGE_THEME":
                        onThemeChanged(ThemeHelper.theme);
                        break;
                }
            }
        });
    }

    public void setImage(int resource) {
        ImageLoader.loadResource(resource, iconHolder);
    }

    public void setSecondText(String text) {
        secondText.setText(text);
    }

    /**
     * A null subtitle leaves the current text in place, while setSecondText passes its value
     * straight to the view.
     */
    public void setSubtitle(String subtitle) {
        if (subtitle != null) {
            secondText.setText(subtitle);
        }
    }

    /**
     * A null title leaves the current title unchanged.
     */
    public void setTitle(String title) {
        if (title != null) {
            firstText.setText(title);
        }
    }
}
