package widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import app.config.ThemeHelper;

/**
 * Shown in place of content that could not be loaded: an illustration above a short message.
 */
public class ErrorView extends BaseView {

    protected LinearLayout content;
    protected ImageView iconView;
    protected TextView messageView;

    public ErrorView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(content);

        iconView = new ImageView(context);
        iconView.setImageResource(ThemeHelper.getThemedIcon("no_internet"));
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(iconView);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        content.addView(messageView);

        int iconSize = dpToPx(160);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(iconParams);

        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = dpToPx(32);
        messageParams.setMargins(margin, dpToPx(16), margin, 0);
        messageView.setLayoutParams(messageParams);

        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        content.setLayoutParams(contentParams);

        applyColors();
    }

    private void applyColors() {
        applyFont(messageView, 0, 16, getColor("about_color"));
        setBackgroundColor(getColor("app_bg"));
    }

    public void setFailureMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Places the message text and the illustration within their row.
     */
    public void setTextGravity(int textGravity, int iconGravity) {
        messageView.setGravity(textGravity);
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        iconParams.gravity = iconGravity;
        iconView.setLayoutParams(iconParams);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        iconView.setImageResource(ThemeHelper.getThemedIcon("no_internet"));
        applyColors();
    }
}
