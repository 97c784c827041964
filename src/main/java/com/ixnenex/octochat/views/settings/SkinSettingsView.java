/*
 * Shows an elevated white panel of skin choices below the top bar and marks the option whose key
 * matches the current theme with a check image. initContext builds the title and an empty centred
 * row, creates the options map, runs updateSelection and then layoutViews. Each SkinOptionView is
 * a button carrying a check image that updateSelection shows or hides. Leaving the screen removes
 * this view from NotificationHub.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;

import java.util.HashMap;

import net.gochat.app.R;

public class SkinSettingsView extends NavBarMenuView implements LabeledButton.ButtonTapListener {
    protected TextView titleLabel;
    /**
     * Keys are compared with ThemeHelper.theme in updateSelection; because map keys are unique, at
     * most one option shows its check.
     */
    protected HashMap<String, SkinOptionView> options;
    protected LinearLayout optionsContainer;
    protected LinearLayout optionsRow;

    public SkinSettingsView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        addView(optionsContainer);

        titleLabel = new TextView(context);
        applyFont(titleLabel, Typeface.NORMAL, 16, getColor("text_color") );
        titleLabel.setText(localize("skin_choices").toUpperCase());
        optionsContainer.addView(titleLabel);

        optionsRow = new LinearLayout(context);
        optionsRow.setOrientation(LinearLayout.HORIZONTAL);
        optionsRow.setGravity(Gravity.CENTER_HORIZONTAL);
        optionsContainer.addView(optionsRow);

        // The map is new and empty when updateSelection runs just below, so that first call marks
        // nothing.
        options = new HashMap<>();

        updateSelection();

        layoutViews();
    }

    protected void layoutViews() {
        int topM = dpToPx(56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, topM, 0, 0);
        optionsContainer.setLayoutParams(params);

        // The panel sits 56 dp from the top with a 5 dp elevation shadow and a white background
        // whatever the theme.
        optionsContainer.setBackgroundColor(Color.WHITE);
        optionsContainer.setElevation(dpToPx(5));

        int imgW = dpToPx(100);
        int imgH = dpToPx(100);
        int topMargin = dpToPx(15);
        // e.g. on a 1080 px screen at 3 px per dp, topMargin is 45 px and margin is (1080 - 180) /
        // 3 = 300 px.
        int margin = (int) ((1.0f * (getScreenWidth() - topMargin*4)) / 3);;

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = topMargin;
        linearParams.setMarginStart(topMargin);
        titleLabel.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        optionsRow.setLayoutParams(linearParams);
    }

    @Override
    public void onTap(BaseView view) {
    }

    protected void updateSelection() {
        for (String key : options.keySet()) {
            SkinOptionView option = options.get(key);
            // Equality is tested from the key side, so a null current theme leaves every check
            // hidden.
            if (key.equals(ThemeHelper.theme)) {
                option.showCheck(true);
            } else {
                option.showCheck(false);
            }
        }
    }

    /**
     * An option tile whose check starts hidden; only showCheck changes it.
     */
    protected class SkinOptionView extends PrimaryButton {
        protected ImageView checkImage;

        protected SkinOptionView() {
            // The enclosing settings view's context is passed up as the context argument.
            super(SkinSettingsView.this.getContext());
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            checkImage = new ImageView(context);
            checkImage.setBackgroundColor(Color.TRANSPARENT);
            checkImage.setImageResource(R.drawable.check_round);
            checkImage.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(checkImage);

            int imgM = dpToPx(5);
            int imgW = dpToPx(20);
            int imgH = dpToPx(20);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imgW, imgH);
            // The 20 dp check sits in the bottom-right corner with a 5 dp inset and is tinted
            // white.
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.setMargins(0, imgM, imgM, imgM);
            checkImage.setLayoutParams(params);
            checkImage.setColorFilter(Color.WHITE);

            showCheck(false);
        }

        public void showCheck(boolean selected) {
            if (selected) {
                checkImage.setVisibility(VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the check's space, so the tile layout does not
                // shift when the selection changes.
                checkImage.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean animated)
    {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitle(localize("skins"));
    }

    @Override
    public void viewWillDisappear(Boolean animated)
    {
        super.viewWillDisappear(animated);

        NotificationHub.removeListener(this);
    }
}
