/*
 * Draws a fixed 256x288dp elevated card with a rounded icon, a bold title, a description of up to
 * four lines and a Continue button. setData fills the icon, title and description from the JSON
 * payload. A tap on Continue first notifies clickListener with the card's data, then asks
 * PaymentViewsRouter to open the remittance flow. That call passes beneficiaryData, sourceView and
 * pinListener, so setBeneficiaryData, setSourceView and pinListener must be set before the user
 * taps for their values to reach the router.
 */
package app.form;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import app.listener.EWalletPinActionTextListener;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.components.TextRow;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;

import org.json.JSONObject;

public class PaymentCardView extends BaseView {
    public interface ContinueListener {
            void onContinue(JSONObject data);
    }

    protected LinearLayout container;
    protected ImageView iconView;
    protected TextRow titleView, descriptionView;
    protected PrimaryButton continueButton;
    /**
     * Optional hook; when it is null, the router call in onContinue still runs.
     */
    public ContinueListener clickListener;
    public EWalletPinActionTextListener pinListener;
    protected PaymentViewsRouter.SourceView sourceView;
    protected JSONObject beneficiaryData;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        iconView = new ImageView(context);
        // The outline rounds the icon's corners by 16dp at the icon's actual size.
        // setClipToOutline below is what makes the image drawing clip to that outline.
        iconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(16));
            }
        });
        iconView.setClipToOutline(true);
        container.addView(iconView);

        titleView = new TextRow(context);
        applyFontWithSPSizeUnit(titleView.getLabel(), Typeface.BOLD, 17, getColor("navigation_title"));
        container.addView(titleView);

        descriptionView = new TextRow(context);
        descriptionView.getLabel().setSingleLine(false);
        descriptionView.getLabel().setMaxLines(4);
        applyFontWithSPSizeUnit(descriptionView.getLabel(), 0, 15, getColor("grey_color"));
        container.addView(descriptionView);

        // The background color is read once here, when the card is built.
        int bgColor = getColor("app_bg");
        continueButton = new PrimaryButton(context);
        continueButton.setText(localize("continue"));
        continueButton.setOnTapListener(this::onButtonTapped);
        continueButton.getLabel().setLetterSpacing(0.01f);
        applyFont(continueButton.getLabel(), 2, 12, getColor("white"));
        container.addView(continueButton);

        
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setShape(GradientDrawable.RECTANGLE);
        bgDrawable.setCornerRadius(dpToPx(12));
        bgDrawable.setColor(bgColor);
        setBackground(bgDrawable);

        applyLayoutParams();
        // The elevation casts its shadow from the outline of the rounded background drawable set
        // above.
        setElevation(dpToPx(5));
    }

    protected void applyLayoutParams() {
        int iconSize = dpToPx(62);
        int margin = dpToPx(16);
        int margin2 = dpToPx(24);
        // Half of the 24dp title gap, so the description sits 12dp below the title.
        int margin3 = margin2 / 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        linearParams.topMargin = margin;
        linearParams.setMarginStart(margin);
        linearParams.gravity = Gravity.START | Gravity.TOP;
        iconView.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(margin, margin2, margin, 0);
        linearParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(linearParams);
        titleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(margin, margin3, margin, 0);
        linearParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        descriptionView.setLayoutParams(linearParams);
        descriptionView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // The button has a fixed 105x36dp size, sits 20dp below the description and is aligned to
        // the end edge, 16dp in.
        linearParams = new LinearLayout.LayoutParams(dpToPx(105), dpToPx(36));
        linearParams.topMargin = dpToPx(20);
        linearParams.setMarginEnd(margin);
        linearParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        continueButton.setLayoutParams(linearParams);

        // The card fixes its own size and margins as FrameLayout params, so the parent does not
        // choose its size.
        params = new FrameLayout.LayoutParams(dpToPx(256), dpToPx(288));
        params.setMarginStart(margin);
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.gravity = Gravity.START;
        setLayoutParams(params);
    }

    private void onButtonTapped(BaseView view) {
        onContinue();
    }

    /**
     * The listener is called before navigation, and navigation happens whether or not a listener
     * is set.
     */
    protected void onContinue() {

        if(clickListener != null) {
            clickListener.onContinue(getData());
        }

        PaymentViewsRouter.getInstance().openRemittance(getContext(), data, beneficiaryData, sourceView, pinListener);
    }

    @Override
    public void setData(JSONObject data) {
        // A null payload returns before super.setData, so the card keeps its previous data and
        // content.
        if(data == null) return;
        super.setData(data);

        if(data.has("icon")) {
            // An Integer icon is treated as a drawable resource id and a String icon as an image
            // location for ImageLoader. Any other type leaves the current icon in place.
            if(data.opt("icon") instanceof Integer) {
                iconView.setImageResource(data.optInt("icon"));
            } else if(data.opt("icon") instanceof String) {
                ImageLoader.loadWithEmptySignature(data.optString("icon"), iconView);
            }
        }
        // Fields that are absent keep their previous text, which matters when one card is filled
        // more than once.
        if(data.has("title")) titleView.setText(data.optString("title"));
        if(data.has("description")) descriptionView.setText(data.optString("description"));
    }

    public PaymentCardView(@NonNull Context context) {
        super(context);
    }

    public void setSourceView(PaymentViewsRouter.SourceView sourceView) {
        this.sourceView = sourceView;
    }

    public void setBeneficiaryData(JSONObject beneficiaryData) {
        this.beneficiaryData = beneficiaryData;
    }
}
