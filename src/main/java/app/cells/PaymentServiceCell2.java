/*
 * A two-line cell that replaces its parent's icon holder with a ServiceIconView for a payment
 * service. updateLayout places a 40dp service icon at the start and moves the text block past it,
 * and setData sends the same JSON to both the parent and the icon view.
 */
package app.cells;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.views.ewallet.payment_services.ServiceIconView;

import org.json.JSONObject;

public class PaymentServiceCell2 extends TwoLineCell {

    protected ServiceIconView serviceView;

    public PaymentServiceCell2(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // The service view is added before the parent builds its children, so it is the first
        // child of the frame. The parent's iconHolder is then removed and the service view takes
        // its place.
        serviceView = new ServiceIconView(context);
        addView(serviceView);
        super.initContext(context);
        removeView(iconHolder);
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();

        int spacing = 0;
        FrameLayout.LayoutParams params;

        int iconSize = dpToPx(40);
        int margin = dpToPx(16);

        spacing = dpToPx(12);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            secondText.setLineHeight(spToPx(16));
        }

        // The service background is 40dp with a 25dp icon inside. The text then starts at 40 + 16
        // + 12 = 68dp from the start edge.
        params = new FrameLayout.LayoutParams(iconSize, iconSize);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.setMarginStart(margin);
        serviceView.setLayoutParams(params);
        serviceView.setBackgroundSize(iconSize);
        serviceView.setIconSize(dpToPx(25));

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.setMarginStart(iconSize + margin + spacing);
        textContainer.setLayoutParams(params);
    }

    @Override
    public void setData(JSONObject object) {
        super.setData(object);
        serviceView.setData(object);
    }

    public void setServiceIcon(int rid) {
        serviceView.setServiceIcon(rid);
    }

    /**
     * Refreshing only runs the layout pass again.
     */
    public void refreshSummary() {
        updateLayout();
    }
}
