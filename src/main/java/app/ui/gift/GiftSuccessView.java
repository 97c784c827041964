/*
 * Confirms that a gift was sent: a scrollable illustration with a title and description, a "send
 * another gift" button and a text-only close button near the bottom of a navigation screen. The
 * illustration reuses ContactsPermissionView with its own button hidden. Either tap looks up a
 * ChatBaseView in the navigation view and navigates to it if one exists; if none is found, nothing
 * happens. On appearing, the screen hides the navigation bars and sets its title.
 */
package app.ui.gift;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;

import app.config.ThemeHelper;

public class GiftSuccessView extends NavBarMenuView {

    public PrimaryButton sendAnotherButton;
    public LabeledButton closeButton;

    protected NestedScrollView scrollView;
    protected ContactsPermissionView illustration;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new NestedScrollView(context);
        addView(scrollView);

        illustration = new ContactsPermissionView(context);
        illustration.setIllustrationResource(ThemeHelper.getThemedIcon("successful_transfer_illustration"));
        illustration.setTitleDescription(localize("gift_success"),localize("your_voucher_has_been_sent"));
        // The reused illustration comes with its own action button; hiding it leaves this screen's
        // two buttons as the only actions.
        illustration.button.hide();

        sendAnotherButton = new PrimaryButton(context);
        sendAnotherButton.setText(localize("send_another_gift"));
        sendAnotherButton.setLabelFont(1, 16, getColor("white"));
        sendAnotherButton.getLabel().setLetterSpacing(0.01f);
        sendAnotherButton.setOnTapListener(this::onSendAnotherTapped);

        closeButton = new LabeledButton(context);
        closeButton.setText(localize("close"));
        closeButton.setLabelFont(0, 17, getColor("secondary_button"));
        closeButton.getLabel().setLetterSpacing(0.01f);
        closeButton.setOnTapListener(this::onCloseTapped);

        scrollView.addView(illustration);
        addView(sendAnotherButton);
        addView(closeButton);

        applyLayoutParams();
    }

    private void onSendAnotherTapped(BaseView v) {
        // Both buttons lead to the same place: back to an existing chat screen found by class in
        // the navigation stack.
        BaseView chatBaseView = mNavigationView.findViewByClass(ChatBaseView.class);
        if(chatBaseView != null)
            setNavigationViewItem(chatBaseView,true);
    }

    private void onCloseTapped(BaseView v) {
        BaseView chatBaseView = mNavigationView.findViewByClass(ChatBaseView.class);
        if(chatBaseView != null)
            setNavigationViewItem(chatBaseView,true);
    }

    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);
        // The close button's colour is set directly from the theme, so it is reapplied here, and
        // the illustration is told to recolour itself.
        closeButton.setTextColor(getColor("secondary_button"));
        illustration.onThemeChanged(name);
    }

    @Override
    public void viewWillAppear(Boolean isAnimated) {
        super.viewWillAppear(isAnimated);
        mNavigationView.hideAllBars();
        mNavigationView.hideAllBars();
        // The bars are hidden first, and then the "gift sent" title is set.
        mNavigationView.setTitleWithFlag(localize("gift_sent"), true);
    }

    private void applyLayoutParams() {
        int margin = dpToPx(16);
        int spacing = dpToPx(20);
        int buttonHeight = dpToPx(50);

        FrameLayout.LayoutParams paramsScroll = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // 20 + 50 + 16 + 20 + 32 = 138dp keeps the scroll area 20dp above the send button, whose
        // top sits 68 + 50 = 118dp from the bottom.
        paramsScroll.bottomMargin = spacing + buttonHeight + margin +spacing+dpToPx(32);
        scrollView.setLayoutParams(paramsScroll);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;

        illustration.setLayoutParams(params1);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,spacing,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
                );
        params2.bottomMargin = margin;
        // The close button is a 20dp-high text strip 16dp above the bottom edge, with its label
        // centred.
        closeButton.setLayoutParams(params2);
        closeButton.setTextGravity(Gravity.CENTER);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                buttonHeight,
                Gravity.BOTTOM
                );
        // A bottom margin of 16 + 20 + 32 = 68dp places the 50dp button 32dp above the close
        // strip, which ends 36dp from the bottom.
        params.bottomMargin = margin +spacing+dpToPx(32);
        params.setMarginEnd(dpToPx(24));
        params.setMarginStart(dpToPx(24));
        sendAnotherButton.setLayoutParams(params);
    }

    public GiftSuccessView(Context context) {
        super(context);
    }
}
