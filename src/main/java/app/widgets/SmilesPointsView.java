/*
 * Renders a rounded card that greets the current profile, shows the points balance next to a
 * caption, and places an illustration at the end. When member details include an active account
 * with an upcoming expiry, a gradient strip along the bottom shows the expiring points and date.
 * initContext builds the views and backgrounds, then layoutViews positions them using measured
 * text sizes. setData feeds setPoints, and onThemeChanged recolors the card.
 */
package app.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.TextRow;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.utils.StringHelper;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.json.DateUtils2;
import app.smiles.SmilesResponseModel;
import app.util.CommonUtils;

import java.util.Date;

import org.json.JSONObject;

public class SmilesPointsView extends BaseView {
    private TextView titleView;
    private TextView subtitleLabel;
    private TextView valueLabel;
    private TextRow expiryView;
    private ImageView illustrationView;

    protected GradientDrawable gradientBackground;
    protected GradientDrawable cardBackground;

    public SmilesPointsView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        titleView = new TextView(context);
        // Sets the greeting text only; if there is no current profile, the title stays empty.
        updateGreeting();   //will set text for titleView
        applyFont(titleView, 5, 22, getColor("navigation_title"));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        subtitleLabel = new TextView(context);
        subtitleLabel.setText(localize("your_smiles_points"));
        applyFont(subtitleLabel, 0, 12, getColor("about_color"));
        subtitleLabel.setLetterSpacing(spToPx(0.02f));
        valueLabel = new TextView(context);
        valueLabel.setText("");
        applyFont(valueLabel, 0, 16, getColor("settings_title"));

        expiryView = new TextRow(context);
        expiryView.applyLabelFont(0, 11, getColor("shortcut_bg_selected"));
        expiryView.getLabel().setLetterSpacing(spToPx(0.02f));
        gradientBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{getColor("smiles_expire_bg_light"), getColor("smiles_center_bg"), getColor("app_bg")});
        // The radii array holds four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Only the bottom-left pair is set, to 12dp, the same radius as the card.
        gradientBackground.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, dpToPx(12), dpToPx(12)});
        expiryView.setBackground(gradientBackground);

        illustrationView = new ImageView(context);
        illustrationView.setImageResource(ThemeHelper.getThemedIcon("illustration_smiles"));
              addView(titleView);
        addView(subtitleLabel);
        addView(valueLabel);
        addView(expiryView);
        addView(illustrationView);

        cardBackground = new GradientDrawable();
        cardBackground.setCornerRadius(dpToPx(12));
        cardBackground.setColor(getColor("app_bg"));
        cardBackground.setStroke(dpToPx(1), getColor("gochat_separator_dark"));
        setBackground(cardBackground);

        layoutViews();
    }

    private void layoutViews() {
        int edge = dpToPx(12);
        int margin = dpToPx(16);
        int expiryHeight = dpToPx(26);
        int topSpace = dpToPx(4);
        int illustrationSize = dpToPx(94);

        // Title — top of card, spans with extra end padding
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        parms.topMargin = edge;
        parms.setMarginStart(margin);
        parms.setMarginEnd(margin + illustrationSize);
        titleView.setLayoutParams(parms);

        // Measured with UNSPECIFIED specs to get the title's one-line height. For example, a
        // 28dp-tall title puts the caption top at 12 + 28 + 4 = 44dp.
        titleView.measure(0, 0);
        int subtitleY = edge + titleView.getMeasuredHeight() + topSpace;

        // Subtitle
        int subtitleHeight = dpToPx(22);
        parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, subtitleHeight);
        parms.topMargin = subtitleY;
        parms.gravity = Gravity.START | Gravity.TOP;
        parms.setMarginStart(margin);
        subtitleLabel.setLayoutParams(parms);
        subtitleLabel.setGravity(Gravity.CENTER_VERTICAL);

        // Value — right of subtitle
        subtitleLabel.measure(0, 0);
        // The value starts 2dp after the caption's natural width and sits 1dp higher. For example,
        // a 120dp caption puts the value 16 + 120 + 2 = 138dp from the start. This position is
        // computed once, from the caption text set in initContext.
        int valueX = margin + subtitleLabel.getMeasuredWidth() + dpToPx(2);
        int valueY = subtitleY - dpToPx(1);
        parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(22));
        parms.topMargin = valueY;
        parms.gravity = Gravity.START | Gravity.TOP;
        parms.setMarginStart(valueX);
        // The 4 + 26 = 30dp bottom margin keeps the value clear of the bottom strip and adds that
        // space when the card's height wraps its children.
        parms.bottomMargin = topSpace + expiryHeight;
        valueLabel.setLayoutParams(parms);
        valueLabel.setGravity(Gravity.CENTER_VERTICAL);

        // Expiry info — bottom strip

        parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, expiryHeight);
        parms.gravity = Gravity.BOTTOM;
        expiryView.setLayoutParams(parms);

        parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        parms.setMarginStart(margin);
        parms.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // Positions the strip's text 16dp from the start, vertically centered inside the 26dp
        // strip.
        expiryView.setTextLayoutParams(parms);

        // Illustration — vertically centered at the end
        parms = new FrameLayout.LayoutParams(illustrationSize, illustrationSize);
        parms.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        illustrationView.setLayoutParams(parms);
    }

    public void applyColors() {
        titleView.setTextColor(getColor("navigation_title"));
        valueLabel.setTextColor(getColor("settings_title"));
        cardBackground.setColor(getColor("app_bg"));
        cardBackground.setStroke(dpToPx(1), getColor("gochat_separator_dark"));
        // A new gradient is built because the colors of the old one were fixed when it was
        // created; cardBackground is recolored in place instead.
        gradientBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{getColor("smiles_expire_bg_light"), getColor("smiles_center_bg"), getColor("app_bg")});
        expiryView.setBackground(gradientBackground);
        expiryView.setTextColor(getColor("shortcut_bg_selected"));
    }

    public void setPoints(String points) {
        // The raw points string is shown with grouping separators applied by DataValidator.
        valueLabel.setText(DataValidator.getInstance().formatAmountWithGrouping(points));

        // The expiry strip is driven by the shared member details, not by the argument. If those
        // details are null, the strip keeps whatever state it had.
        JSONObject response = SmilesCore.INSTANCE.getMemberDetails();
        if (response!=null) {
            SmilesResponseModel smilesResponse = new SmilesResponseModel();
            smilesResponse.response = response;
            JSONObject account = smilesResponse.getActiveAccount();
            // The strip is hidden first and shown again only when there is an active account and a
            // usable expiry date that parses.
            expiryView.hide();
            if (account!=null) {
                int expiryPoints = account.optInt("nextExpiryPoints");
                String expiryDate = account.optString("nextExpiryDate");
                // optString returns "" for a missing key and the text "null" for a JSON null, so
                // both are rejected here. optInt falls back to 0 when the points are missing.
                if (!expiryDate.isEmpty() && !expiryDate.equalsIgnoreCase("null")) {
                    Date date = DateUtils2.parseDate(expiryDate);
                    if (date!=null) {
                        // The date is shown as day.month.two-digit-year and substituted for
                        // $expiryDate, with the points count substituted for $value. For example,
                        // 250 points fill both placeholders of the localized template.
                        String formattedDate = DateUtils2.formatDateLocalized(date,"dd.MM.yy");
                        String status = localize("member_expiry_points")
                                .replace("$value", expiryPoints + "")
                                .replace("$expiryDate", formattedDate);
                        expiryView.setText(status);
                        expiryView.show();
                    }
                }
            }
        }
    }

    /**
     * The name falls back from nickname to full name to the formatted mobile number. The text
     * becomes the localized greeting, a space, the name, and "!".
     */
    public void updateGreeting() {
        Profile currentProfile = Core.INSTANCE.getCurrentProfile();
        if (currentProfile != null) {
            String name = currentProfile.getNickName();
            if (StringHelper.isNullOrEmptyString(name)) {
                name = currentProfile.getName();
            }
            if (StringHelper.isNullOrEmptyString(name)) {
                name = CommonUtils.formatPhoneNumber(currentProfile.getMobileNumber());
            }
            String text = localize("hi") + " " + name + "!";
            titleView.setText(text);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        applyColors();
        // The illustration is reloaded because the themed icon resource can differ per theme.
        illustrationView.setImageResource(ThemeHelper.getThemedIcon("illustration_smiles"));
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Null data leaves the current value unchanged. A missing "points" key passes "" to
        // setPoints.
        if (data != null)
            setPoints(data.optString("points"));
    }
}
