/*
 * Builds a welcome banner with a logo at the start, a text column holding a welcome line and a
 * "learn how" link, and a clear icon button in the top-end corner. learnLink and clearButton are
 * public so the owning screen can attach their click handling. initContext creates the views, then
 * calls applyColors and layoutViews; theme changes re-run applyColors.
 */
package app.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;

public class SmilesWelcomeView extends BaseView {
    protected FrameLayout container;
    protected ImageView logoView;
    protected LinearLayout textColumn;
    protected TextView welcomeTitle;
    public LabeledButton learnLink;
    public IconButton clearButton;

    public SmilesWelcomeView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(context);
        // Added first, so it draws beneath every later child. It has no children of its own and is
        // only painted with the banner color.
        addView(container);

        logoView = new ImageView(context);
        logoView.setImageResource(ThemeHelper.getThemedIcon("smiles_logo"));
        addView(logoView);

        clearButton = new IconButton(context);
        clearButton.setIconResource(ThemeHelper.getThemedIcon("clear_field"), 0);
        addView(clearButton);

        textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        addView(textColumn);

        welcomeTitle = new TextView(context);
        applyFont(welcomeTitle, 0, 11, getColor("shortcut_bg_selected"));
        welcomeTitle.setText(localize("smiles_welcome_on_board"));
        textColumn.addView(welcomeTitle);

        learnLink = new LabeledButton(context);
        learnLink.setText(localize("learn_how"));
        learnLink.setTextColor(getColor("gochat_blue"));
        textColumn.addView(learnLink);

        applyColors();
        layoutViews();
    }

    protected void layoutViews() {
        int logoWidth = dpToPx(42);
        int logoHeight = dpToPx(39);
        int logoMargin = dpToPx(8);
        int clearButtonSize = dpToPx(48);
        int iconSize = dpToPx(24);

        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(logoWidth, logoHeight);
        // The logo has a fixed size of 42 by 39dp and is placed 16dp from the top and 8dp from the
        // start.
        flParams.gravity = Gravity.START;
        flParams.topMargin = dpToPx(16);
        flParams.setMarginStart(logoMargin);
        logoView.setLayoutParams(flParams);

        flParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The start margin of 42 + 8 = 50dp starts the text exactly at the logo's end edge. The
        // 55dp end margin keeps the text clear of the 48dp clear button.
        flParams.setMarginStart(logoWidth + logoMargin);
        flParams.setMarginEnd(dpToPx(55));
        flParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        textColumn.setLayoutParams(flParams);

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llParams.topMargin = dpToPx(5);
        welcomeTitle.setLayoutParams(llParams);

        // The link button has a fixed height of 40dp, so it keeps that height whatever its text
        // measures.
        llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(40));
        learnLink.setLayoutParams(llParams);

        // A 48dp square touch area in the top-end corner, with the 24dp icon centered inside it.
        flParams = new FrameLayout.LayoutParams(clearButtonSize, clearButtonSize);
        flParams.gravity = Gravity.TOP | Gravity.END;
        clearButton.setLayoutParams(flParams);
        clearButton.setIconSize(iconSize, iconSize, Gravity.CENTER);

        flParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(flParams);
    }

    /**
     * Both the banner and its background container get the same color, so the container blends
     * into the banner.
     */
    void applyColors() {
        setBackgroundColor(getColor("welcoming_view_bg"));
        container.setBackgroundColor(getColor("welcoming_view_bg"));
        welcomeTitle.setTextColor(getColor("shortcut_bg_selected"));
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyColors();
    }
}
