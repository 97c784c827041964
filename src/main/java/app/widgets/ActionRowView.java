/*
 * Builds a settings-style row with a start icon and title grouped on the start side, an optional
 * detail text and arrow grouped on the end side, and a thin separator along the bottom edge.
 * initContext creates the child views, then applies colors and layout; the public setters and hide
 * methods change content and visibility afterwards. Theme changes re-read the label and background
 * colors.
 */
package app.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.TextRow;

import net.gochat.app.R;

import org.json.JSONObject;

public class ActionRowView extends LabeledButton {

    private final int rowHeight  = dpToPx(44);
    protected LinearLayout container;
    protected IconView startButton;
    protected TextRow startLabel;
    protected IconView endButton;
    protected View separatorView;
    protected LinearLayout endContainer;
    protected TextRow endLabel;

    public ActionRowView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The start group and the end group are separate children of this view, placed by gravity;
        // neither reserves space for the other.
        addView(container);

        startButton = new IconView(context);
        container.addView(startButton);

        startLabel = new TextRow(context);
        startLabel.applyLabelFont(0, 17, getColor("navigation_title"));
        startLabel.getLabel().setLetterSpacing(-0.041f);
        container.addView(startLabel);

        endContainer = new LinearLayout(context);
        endContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(endContainer);

        endLabel = new TextRow(context);
        endLabel.applyLabelFont(0, 15, getColor("about_color"));
        endLabel.getLabel().setLetterSpacing(-0.024f);
        endContainer.addView(endLabel);

        endButton = new IconView(context);
        endButton.setImageResource(R.drawable.arrow_right_grey);

        // In right-to-left layouts the arrow is mirrored so it still points toward the end side.
        // The mirroring stays on endButton, so any icon set later through setEndButtonResourcw is
        // mirrored too.
        if (isRtlLayout())
            endButton.setScaleX(-1);

        endContainer.addView(endButton);

        separatorView = new View(context);
        addView(separatorView);

        // Both calls touch the child views, so they must come after every child has been created;
        // applyColors reads separatorView, which is created last.
        applyColors();
        layoutViews();
    }

    private void layoutViews() {
        int buttonSize = dpToPx(29);
        int horizontalPadding = dpToPx(16);
        int verticalPadding = dpToPx(10);

        // The start group is vertically centered with a 16dp start margin and 10dp top and bottom
        // margins. With the fixed 29dp icon this makes the wrapped row at least 10 + 29 + 10 =
        // 49dp tall.
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parms.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
        parms.setMarginStart(horizontalPadding);
        parms.setMargins(horizontalPadding, verticalPadding, 0, verticalPadding);
        container.setLayoutParams(parms);

        // Fixed 29dp square, so the icon size does not depend on the drawable set later.
        LinearLayout.LayoutParams sbParms = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        sbParms.gravity = Gravity.CENTER_VERTICAL;
        startButton.setLayoutParams(sbParms);

        sbParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sbParms.gravity = Gravity.CENTER_VERTICAL;
        // 16dp gap between the start icon and the title.
        sbParms.setMarginStart(horizontalPadding);
        startLabel.setLayoutParams(sbParms);
        // end container
        parms = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parms.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
        parms.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        endContainer.setLayoutParams(parms);

        // end
        sbParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sbParms.gravity = Gravity.CENTER_VERTICAL;
        // Reuses the 10dp vertical padding value as the gap between the detail text and the arrow.
        sbParms.setMarginEnd(verticalPadding);
        endLabel.setLayoutParams(sbParms);

        // end button
        sbParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sbParms.gravity = Gravity.CENTER_VERTICAL;
        endButton.setLayoutParams(sbParms);

        // The separator spans the row minus a 16dp start inset, which lines it up with the start
        // edge of the icon. Its thickness comes from getSeparatorHeight.
        parms =new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        parms.gravity = Gravity.BOTTOM;
        parms.setMarginStart(horizontalPadding);
        parms.topMargin = verticalPadding;
        separatorView.setLayoutParams(parms);

        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Makes the four content views visible again. This undoes hideEndLabel but leaves the
     * separator's visibility unchanged.
     */
    public void showContent() {
        startButton.setVisibility(VISIBLE);
        startLabel.setVisibility(VISIBLE);

        endButton.setVisibility(VISIBLE);
        endLabel.setVisibility(VISIBLE);
    }

    /**
     * Only the separator and the row background are set here. The label colors are set at creation
     * and again in onThemeChanged.
     */
    void applyColors() {
        separatorView.setBackgroundColor(getColor("voucher_number"));
        setBackgroundColor(getColor("app_bg"));
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (startLabel != null) startLabel.setTextColor(getColor("navigation_title"));
        if (endLabel != null) endLabel.setTextColor(getColor("about_color"));
        // The null checks let this run without failing when the child views do not exist yet.
        if (separatorView != null) applyColors();
    }

    public void hideSeparator() {
        separatorView.setVisibility(GONE);
    }

    /**
     * GONE removes the detail text from layout, so the arrow moves to the end with no empty gap.
     */
    public void hideEndLabel() {
        endLabel.setVisibility(GONE);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
    }

    public void setEndButtonResourcw(int iconResource) {
        endButton.setImageResource(iconResource);
    }

    public void setEndLabelText(String label) {
        endLabel.setText(label);
    }

    public void setStartButtonResource(int iconResource) {
        startButton.setImageResource(iconResource);
    }

    public void setStartLabelText(String label) {
        startLabel.setText(label);
    }


    @Override
    public void viewWillAppear(Boolean isRoot) {
        super.viewWillAppear(isRoot);
    }

    @Override
    public void viewWillDisappear(Boolean isRoot) {
        super.viewWillDisappear(isRoot);
    }
}
