/*
 * A tappable-looking banner made of a background image stretched with FIT_XY, a logo at the start,
 * a white title of up to two lines, and a chevron at the end, all direct children of this frame.
 * initContext creates the views in back-to-front order and mirrors the chevron for RTL.
 * layoutBanner then positions them with fixed dp sizes. setText replaces the title.
 */
package app.cells;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.BaseView;

public class EWalletBannerCell extends BaseView
{
    public EWalletBannerCell(@NonNull Context context)
    {
        super(context);
    }


    private ImageView backgroundImage;
    private TextView titleLabel;
    private ImageView logoImage;
    private ImageView chevronImage;


    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);


        backgroundImage = new ImageView(context);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        backgroundImage.setImageResource(ThemeHelper.getThemedIcon("ewallet_banner_bg"));
        // Added first so the logo, title and chevron, added later, draw on top of it in the frame.
        addView(backgroundImage);

        logoImage = new ImageView(context);
        logoImage.setImageResource(ThemeHelper.getThemedIcon("e_wallet_banner_logo"));
        addView(logoImage);

        titleLabel = new TextView(context);
        titleLabel.setText(localize("link_ewallet_acc_label"));
        titleLabel.setLetterSpacing(-0.01f);

        applyFont(titleLabel, 0, 11, Color.WHITE);

        titleLabel.setMaxLines(2);
        // Titles too long for two lines are cut with an ellipsis at the end.
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);



        addView(titleLabel);

        chevronImage = new ImageView(context);
        chevronImage.setImageResource(ThemeHelper.getThemedIcon("e_wallet_banner_chevron"));

        if (isRtlLayout()) {
            // START/END gravity already moves the chevron to the other side in RTL; the horizontal
            // flip makes it point the matching way.
            chevronImage.setScaleX(-1f);
        }

        addView(chevronImage);

        layoutBanner();
    }

    protected void layoutBanner() {
        int padMid = dpToPx(8);
        int pad = dpToPx(16);
        int logoAndV = dpToPx(28);
        int chevronSize = dpToPx(24);

        // Logo first (at left)
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(logoAndV, logoAndV);
        lp.setMarginStart(pad);
        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        logoImage.setLayoutParams(lp);

        // Background fill
        FrameLayout.LayoutParams lp_bg = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Setting layout params here does not change drawing order; the background stays behind
        // because it was added first.
        backgroundImage.setLayoutParams(lp_bg);



        // Chevron at right
        lp = new FrameLayout.LayoutParams(chevronSize, chevronSize);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        lp.setMarginEnd(pad);
        chevronImage.setLayoutParams(lp);

        // Label: from logo end to chevron start
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // Margins leave room for the icons plus an 8dp gap: start 16+8+28 = 52dp, end 16+8+24 =
        // 48dp.
        lp.setMarginStart(pad + padMid + logoAndV);
        lp.setMarginEnd(pad + padMid + chevronSize);
        titleLabel.setLayoutParams(lp);
    }

    @Override
    public void setText(String text){
        titleLabel.setText(text);
    }


}
