/*
 * A navigation-bar screen where the user types a referral code and sees a status line below it.
 * Each edit whose trimmed length lies within the minimum and maximum cancels any pending request
 * and sends the code to dataManager.applyReferralCode. The reply is handled on the main thread,
 * where showResult sets the status text, the separator color and the valid flag. Lengths outside
 * the range are marked invalid at once without a request. Nav-bar identifier 1 reports the trimmed
 * code and its validity to nameResultListener, and leaving the screen cancels any request still in
 * flight.
 */
package app.codeinput;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.NavBarMenuView;

import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

public class ReferralCodeScreen extends NavBarMenuView implements CountedInput.OnSubmitListener {
    protected FrameLayout container;
    protected CountedInput codeInput;
    protected TextView statusText;

    protected Profile profile;
    public interface ReferralListener { void onResult(String code, boolean valid); }
    /**
     * Called only from onNavBarClick for identifier 1, never directly on a server reply.
     */
    public ReferralListener nameResultListener;
    /**
     * Bounds are compared with the trimmed length and are inclusive; setLengthLimits can change
     * them.
     */
    private int minLength = 4;
    private int maxLength = 12;
    /**
     * At most one check is in flight; each new check or out-of-range edit cancels the previous
     * one.
     */
    private RequestHandle pendingRequest;
    /**
     * Cleared when a check starts and set by showResult, so it stays false while a check is
     * pending.
     */
    private boolean valid;

    public ReferralCodeScreen(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(context);
        container.setBackgroundColor(getColor("bottom_sheet_bg"));
        container.setElevation(dpToPx(5));
        addView(container);

        codeInput = new CountedInput(context);
        codeInput.setMaxLines(1);
        codeInput.setInputPadding(0, 0, 0, 0);
        codeInput.focusInput();
        codeInput.setPlaceHolder(localize("your_referral_code"));
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeInput.getInputText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        codeInput.submitListener = this;

        // Removing the tap button and suppressing the counter leaves statusText as the only
        // feedback beside the field. Only the bottom separator is shown, so setSeparatorColor
        // recolors just that one.
        codeInput.tapOverlay.removeFromParent();
        codeInput.setCounterSuppressed(true);
        codeInput.setBottomSeparatorVisible(true);
        container.addView(codeInput);

        // Added to the inner field alongside CountedInput's own watcher, so both run on every
        // edit.
        codeInput.inputField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Leading and trailing spaces don't count; with the default bounds "  abc " has
                // length 3 and is marked invalid without a request, while "abcd" starts a check.
                int length = codeInput.getText().trim().length();
                statusText.setVisibility(length == 0 ? View.INVISIBLE : View.VISIBLE);
                if (length == 0) {
                    // An empty field hides the status and resets the separator color but does not
                    // cancel a request already in flight.
                    codeInput.setSeparatorColor(getColor("gochat_separator"));
                } else if (length >= minLength && length <= maxLength) {
                    checkCode();
                } else {
                    if (pendingRequest != null) {
                        pendingRequest.cancel();
                        pendingRequest = null;
                    }
                    showResult(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codeInput.getInputText().requestFocus();
        valid = false;

        statusText = new TextView(context);
        statusText.setText(localize("invalid_code"));
        statusText.setSingleLine(true);
        applyFont(statusText, 0, 16, getColor("delete_button"));
        container.addView(statusText);
        statusText.setVisibility(View.INVISIBLE);

        layoutViews();
    }

    @Override
    public void onNavBarClick(int identifier, JSONObject metadata) {
        super.onNavBarClick(identifier, metadata);

        Runnable closeKeyboard = () -> closeKeyboard();

        // Both identifiers set the navigation flag and close the keyboard 250 ms later; only
        // identifier 1 reports a result.
        if (identifier == 9) {
            setNavigationFlag(true);
            postDelayed(closeKeyboard, 250);
        } else if (identifier == 1) {
            setNavigationFlag(true);
            postDelayed(closeKeyboard, 250);
            if (nameResultListener != null) {
                String value = codeInput.getText().trim();
                // An empty code is always reported as invalid, even if the last check succeeded.
                this.valid = this.valid && !value.isEmpty();
                nameResultListener.onResult(value, this.valid);
            }
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (container != null) {
            container.setBackgroundColor(getColor("bottom_sheet_bg"));
        }
        if (codeInput != null) {
            // The inner field does not hear theme changes by itself, so they are passed on
            // explicitly.
            codeInput.onThemeChanged(theme);
        }
        if (statusText != null) {
            statusText.setTextColor(getColor("delete_button"));
        }
    }

    protected void layoutViews() {
        int containerH = dpToPx(95);
        // The status line's top margin is 40 + 15 + 5 = 60dp, putting it just below the 40dp input
        // that starts 15dp into the 95dp container.
        int inputH = dpToPx(40);        int spacing2Chars = dpToPx(15);

        FrameLayout.LayoutParams cP;    cP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerH);
        cP.setMargins(0, dpToPx(56), 0, 0);
        container.setLayoutParams(cP);

        FrameLayout.LayoutParams iP;    iP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, inputH);
        iP.setMargins(0, spacing2Chars, 0, 0);
        codeInput.setLayoutParams(iP);

        FrameLayout.LayoutParams sP;    sP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sP.setMargins(spacing2Chars, inputH + spacing2Chars + (spacing2Chars / 3), 0, 0);
        statusText.setLayoutParams(sP);
    }

    public void setLengthLimits(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public void setData(Profile data) {
        if (data == null) { return; }
        profile = data;
        // Moves the caret to the end of any text already present; a null profile is ignored
        // entirely.
        codeInput.getInputText().setSelection(codeInput.getInputText().getText().length());
    }

    // NavBarMenuView:
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showHeaderLabel(localize("cancel_small"));
        mNavigationView.showDoneLabel(localize("done"));
        mNavigationView.setCenterTitle(localize("your_referral_code"));

        codeInput.requestFocus();
        // The keyboard is opened and closed through NotificationHub events rather than directly.
        NotificationHub.notifyEvent("SHOW_KEYBOARD");
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // Canceling here keeps a late reply from updating a screen that is going away.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
    }

    private static void closeKeyboard() {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
    }

    /**
     * Submitting from the keyboard does nothing; results are reported only through the nav bar.
     */
    @Override
    public void onSubmit(CountedInput widget, String text) {
    }

    private void checkCode() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        statusText.setText(localize("checking"));
        this.valid = false;
        statusText.setTextColor(getColor("gochat_blue"));
        codeInput.setSeparatorColor(getColor("gochat_separator"));
        String code = codeInput.getText().trim();
        pendingRequest = ServiceManager.getInstance().dataManager.applyReferralCode(code, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                // The reply is handed to postToMainThread so every view update runs on the main
                // thread.
                postToMainThread(() -> handleResult(json));
            }

            private void handleResult(JSONObject json) {
                pendingRequest = null;
                // The code counts as accepted only with a non-null reply, no "error" key and
                // status 0; optInt returns 0 when "status" is absent, so a reply without it also
                // counts as accepted.
                boolean ok = json != null && !json.has("error") && json.optInt("status") == 0;
                showResult(ok);
            }
        });
    }

    private void showResult(boolean ok) {
        if (ok) {
            statusText.setText(localize("code_accepted"));
            statusText.setTextColor(getColor("gochat_blue"));
            codeInput.setSeparatorColor(getColor("gochat_separator"));
        } else {
            statusText.setText(localize("invalid_code"));
            statusText.setTextColor(getColor("delete_button"));
            codeInput.setSeparatorColor(getColor("delete_button"));
        }
        // Every status display also updates valid, so the flag always matches the text shown.
        this.valid = ok;
    }

    public void setReferralCode(String code) {
        // Goes through CountedInput.setText, which also clears the placeholder when the code is
        // non-empty.
        codeInput.setText(code);
    }
}
