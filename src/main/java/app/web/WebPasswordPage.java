/*
 * Lets the user type a new web password and submit it, reusing the QR page's password row as an
 * editable field with a round submit button centred on its lower edge. initContext runs the parent
 * setup, then makes the input editable, disables the edit button and wires the submit tap to
 * submitNewPassword. That method posts an update request on the bus and shows a loader.
 * handleCoreResponse then hides the loader, shows a success alert and pops this page. The
 * currentPassword field, filled from a getWebPassword reply, lets submitNewPassword skip a
 * password that has not changed.
 */
package app.web;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.config.ThemeHelper;
import app.event.CoreResult;
import app.event.TagItem;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;

import app.events2.NotificationHub;

public class WebPasswordPage extends WebQrPage {
    protected IconButton submitButton;

    /**
     * Runs only as the loader's timeout callback: it drops the loader so the alert with the
     * localized changing message is not hidden behind it.
     */
    private void showChangingPasswordMessage() {
        // hide general loader
        LoaderPopupView.getInstance().hide();
        String msg = getLoaderTimeoutMessage(localize("changing_web_pass"));
        App.instance.showAlertPopup(msg);
    }

    /**
     * Replaces the 130dp container height set by the parent's layoutViews with 140dp at the same
     * 56dp top offset. It then centres the 50dp button on the container's bottom edge: the
     * button's top is 56 + 140 - 25 = 171dp, so half of it overlaps the container.
     */
    protected void layoutSubmitButton() {
        int passwordHeight = dpToPx(140);
        int btnSize = dpToPx(50);

        int topMargin = dpToPx(56);
        passwordContainer.getHeight();

        // update passwordContainer height
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, passwordHeight);
        lp.setMargins(0, topMargin, 0, 0);
        passwordContainer.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(btnSize, btnSize);
        lp.setMargins(0, topMargin + passwordHeight - btnSize / 2, 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        submitButton.setLayoutParams(lp);
    }

    /**
     * Closes the keyboard first, so it goes away even when nothing is sent. Empty input, or input
     * equal to the password loaded from the server, returns early with no loader and no request.
     * Otherwise the loader stays up until handleCoreResponse hides it or its timeout runs
     * showChangingPasswordMessage.
     */
    protected void submitNewPassword() {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        String newPass = passwordInput.getText().toString();
        if (newPass == null || newPass.equals("")) {
            return;
        }

        if (currentPassword != null && newPass.equals(currentPassword)) {
            return;
        }

        // show progress, with a message when it times out
        LoaderPopupView.getInstance().showUntilDismissed(() -> showChangingPasswordMessage());

        BusSingleton.INSTANCE.postAction(ServiceMessages.updateWebPassword(newPass));
    }

    //////////////////////////////////////////
    // EVENT HANDLERS
    //////////////////////////////////////////

    // called to init context for this view
    // subviews will be added here
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Runs after the parent built the password row, so only the label text needs changing
        // here.
        this.passwordLabel.setText(localize("enter_new_password"));

        // submit button
        submitButton = new IconButton(context);
        // The button is added to this page directly rather than to the password row, so
        // layoutSubmitButton can place it across the row's edge.
        addView(submitButton);
        submitButton.setIconResource(ThemeHelper.preloadDoneIcon(), 0);
        submitButton.setElevation(dpToPx(5));

        // config inputs
        passwordInput.setFocusableInTouchMode(true);
        // The parent made the input non-focusable; these calls undo that and give it focus, so the
        // keyboard opened in viewWillAppear types into it.
        passwordInput.setEnabled(true);
        passwordInput.requestFocus();
        passwordInput.setCursorVisible(true);

        // hide edit button
        this.editButton.setOnTapListener(null);
        this.editButton.setEnabled(false);
        this.editButton.setVisibility(View.INVISIBLE);

        this.submitButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView sender) {
                submitNewPassword();
            }
        });
        // Must run after super.initContext, because the parent's layoutViews call there sets the
        // container size that this call replaces.
        layoutSubmitButton();
    }

    @Override
    public void handleCoreResponse(ServiceEnvelope msg) {
        // Replaces the parent handler instead of calling it, so sendQRCode replies are not handled
        // while this page handles core responses.
        switch (msg.request.action) {
            case "updateWebPassword":
                // hide general loader
                LoaderPopupView.getInstance().hide();

                String response = ThemeHelper.getString("change_web_password_successfully");
                App.instance.showAlertPopup(response);
                if (mNavigationView != null) {
                    // Leaves the page once the change succeeds; with no navigation view attached,
                    // the page stays and only the alert shows.
                    mNavigationView.popView(true);
                }
                break;

            case "getWebPassword":
                CoreResult verify = msg.event;
                if (verify != null && (verify instanceof TagItem)) {
                    TagItem passTagItem = (TagItem) verify;
                    String passTag = passTagItem.getTag();
                    if (passTag != null && !passTag.equals("")) {
                        // Stored but not shown, because the field on this page holds the new
                        // password being typed.
                        currentPassword = passTag;
                    }
                }
                break;

            // others...
            default:
                break;
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        // The parent call also requests the current password; its reply fills currentPassword for
        // the unchanged check.
        super.viewWillAppear(animated);
        // show keyboard when view appeared
        NotificationHub.notifyEvent("SHOW_KEYBOARD");
    }

    ///////////////////////////////////////////
    // LIFE CYCLE
    ///////////////////////////////////////////

    public WebPasswordPage(@NonNull Context context) {
        super(context);
    }
}
