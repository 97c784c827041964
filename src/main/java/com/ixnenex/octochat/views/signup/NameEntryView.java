/*
 * Lets the user edit a profile's nickname in a single-line input capped at 25 characters, inside a
 * bar placed below a top margin. setData must supply a profile first, since submitName does
 * nothing while profile is null. Submitting happens through the keyboard's done action or a nav
 * bar action. A blank name is rejected with an alert. Otherwise leading spaces are trimmed and, if
 * the name changed, a profile update is posted and a loader shown, whose timeout raises a failure
 * alert. For any non-blank name the keyboard is closed and the view popped.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.util.StringUtils2;

import analytics.EventTracker;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

import app.codeinput.CountedInput;

import app.events2.NotificationHub;

import app.service.message.ServiceMessages;

public class NameEntryView extends NavBarMenuView implements CountedInput.OnSubmitListener {
    protected FrameLayout container;

    protected CountedInput nameInput;

    public NameEntryView(@NonNull Context context) {
        super(context);
    }
    protected Profile profile;

    /**
     * Static, so the method reference in onNavBarClick captures no view instance.
     */
    private static void closeKeyboard() {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
    }

    /**
     * Timeout callback for the loader shown in updateNickname: it hides the loader and alerts with
     * a message from getLoaderTimeoutMessage.
     */
    private void showNameUpdateFailure() {
        LoaderPopupView.getInstance().hide();
        String msg = getLoaderTimeoutMessage(localize("update_profile_name"));
        App.instance.showAlertPopup(msg);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        container = new FrameLayout(context);
        container.setBackgroundColor(getColor("bottom_sheet_bg"));
        container.setElevation(dpToPx(5));
        addView(container);
        nameInput = new CountedInput(context);
        nameInput.setMaxLines(1);
        nameInput.setInputPadding(0, 0, 0, 0);
        nameInput.focusInput();
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // TYPE_TEXT_FLAG_CAP_SENTENCES asks the keyboard to capitalize the first letter.
        nameInput.getInputText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        int MAX_NICK_NAME_CHARS = 25;
        nameInput.setMaxLength(MAX_NICK_NAME_CHARS);
        nameInput.submitListener = this;
        nameInput.tapOverlay.removeFromParent();
        container.addView(nameInput);
        nameInput.getInputText().requestFocus();
        applyLayoutParams();
    }

    @Override
    public void onSubmit(CountedInput input, String text) {
        // Only submits when the reporting input is nameInput.
        if (input.equals(nameInput)) {
            submitName();
        }
    }

    protected void applyLayoutParams() {
        int rowHeight = dpToPx(70);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight);
        // The 70 dp bar starts 56 dp from the top; inside it the 40 dp input sits 15 dp down.
        p.setMargins(0, dpToPx(56), 0, 0);
        container.setLayoutParams(p);
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(40));
        int pad = dpToPx(15);
        p2.setMargins(0, pad, dpToPx(0), 0);
        nameInput.setLayoutParams(p2);
    }

    /**
     * Control characters are removed before the blank check, so input holding only control
     * characters and spaces counts as empty. Only leading spaces are trimmed: "  Ann" becomes
     * "Ann", while "Ann " still differs from a stored "Ann" and is sent.
     */
    protected void submitName() {
        String name = StringUtils2.removeControlChars(nameInput.getTextValue());
        if (name.trim().length() == 0) {
            App.instance.showAlertPopup(localize("please_enter_your_name"));
        } else {
            name = StringUtils2.trimLeadingSpaces(name);
            if (profile != null) {
                if (!name.equals(profile.getNickName())) {
                    updateNickname(name);
                    NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                    // The view pops right after posting without waiting for a result, and a
                    // failure surfaces later through the loader timeout.
                    mNavigationView.popView(true);
                } else {
                    NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                    mNavigationView.popView(true);
                }
            }
        }
    }

    protected void updateNickname(String nickName) {
        // Without a connection, as reported by ensureInternetConnection, nothing is sent, though
        // submitName still pops the view. The nickname is set on the shared profile object before
        // the update message is posted.
        if (profile != null && ChatActionController.getInstance().ensureInternetConnection()) {
            profile.setNickName(nickName);
            LoaderPopupView.getInstance().showOnMainThread(this::showNameUpdateFailure);
            BusSingleton.INSTANCE.postAction(ServiceMessages.updateUserProfile(profile));
            App.instance.logMissedCallEvent("Update_Profile_Name");
            EventTracker.getInstance().trackEvent("SETUP_PROFILE_UPDATE_NAME");
        }
    }

    @Override
    public void onNavBarClick(int action, JSONObject args) {
        super.onNavBarClick(action, args);
        // Action 1 schedules the keyboard close 250 ms later and then submits. Action 9 pops the
        // view and then schedules the same close. Other actions go only to the superclass.
        Runnable task = NameEntryView::closeKeyboard;
        switch (action) {
            case 1: {
                postDelayed(task, 250);
                submitName();
                break;
            }
            case 9: {
                mNavigationView.popView(true);
                postDelayed(task, 250);
                break;
            }
        }
    }

    /**
     * A null profile is ignored and any earlier one is kept. A null nickname shows as empty text,
     * and the cursor is placed after the last character.
     */
    public void setData(Profile profile) {
        if (profile == null) {
            return;
        }
        this.profile = profile;
        String nickName = profile.getNickName();
        if (nickName == null) {
            nickName = "";
        }
        nameInput.setText(nickName);
        nameInput.getInputText().setSelection(nameInput.getInputText().getText().length());
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showHeaderLabel(localize("cancel_small"));
        mNavigationView.showDoneLabel(localize("done"));
        mNavigationView.setCenterTitle(localize("enter_your_name"));
        // The keyboard is asked to show here and to close in viewWillDisappear, so each appearance
        // is paired with a close.
        NotificationHub.notifyEvent("SHOW_KEYBOARD");
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
    }
}
