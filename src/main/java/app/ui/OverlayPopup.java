/*
 * A full-screen layer, hidden at first, that shows one popup view over a tinted background.
 * showOverlay stores the dismiss listener, adds the view, shows the layer and sets the color. A
 * tap on the layer hides the ChatActionController menu and then calls the listener. showOverlay
 * never removes earlier children; only hideOverlay clears them and hides the layer.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.RewardEngine.overlay.PopupOverlayView;

public class OverlayPopup extends BaseView {

    public OverlayPopup(@NonNull Context context) {
        super(context);
    }

    private void onOverlayClicked(View v) {
        ChatActionController.getInstance().hideMenu();
        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The layer starts hidden, and only showOverlay makes it visible.
        this.hide();
        this.setOnClickListener(this::onOverlayClicked);
    }

    private PopupOverlayView.DismissListener dismissListener;

    public void showOverlay(PopupOverlayView view, int overlayColor, PopupOverlayView.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        this.addView(view);
        this.show();
        // -1000 means no explicit color: use the theme's popup background
        if (overlayColor == -1000)
            this.setBackgroundColor(getColor("attachment_popup_bg"));
        else
            this.setBackgroundColor(overlayColor);
    }

    public void hideOverlay() {
        this.removeAllViews();
        this.hide();
    }
}
