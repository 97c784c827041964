/*
 * Builds a settings page where the user can override the signalling server URL and the TURN server
 * URL, username and password. Core supplies the current defaults, which appear as placeholders,
 * and any saved URL overrides are prefilled from AppPreferences. Tapping Done saves the TURN
 * values, either directly or after a YES/NO popup. For a new http-prefixed signalling URL it then
 * drops the current RPC connection and reconnects through a ConnectCallback that saves the URL
 * only on success. Reset removes all four saved keys. The socketListener field is shared between
 * the Done handler and viewWillDisappear so the registered callback can be removed.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.call.RpcManager;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.TextInputView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.AppPreferences;

public class ServersSettingsView extends NavBarMenuView {

    protected NestedScrollView scrollView;
    protected LinearLayout container;

    protected ServerInputField signallingServerInput;
    protected ServerInputField turnServerInput;
    protected ServerInputField turnUsernameInput;
    protected ServerInputField turnPasswordInput;
    protected ThemedButton doneButton;
    protected ThemedButton resetButton;
    /**
     * Holds the callback registered by the most recent Done tap that started a connection, and is
     * null until then. Keeping it lets a later tap, or viewWillDisappear, remove it from
     * RpcManager.
     */
    protected RpcManager.ConnectCallback socketListener;

    public ServersSettingsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds the tree in this order: scroll view, then the vertical container, then four input
     * fields, then Done, then Reset. applyLayoutParams runs last because it sets params on every
     * one of these fields, so all of them must already exist.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.scrollView = new NestedScrollView(context);
        addView(scrollView);

        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(this.container);

        this.signallingServerInput = new ServerInputField(context);

        final Core core = Core.INSTANCE;
        final String defaultSignallingUrl = core.getAppSignallingHost();
        final String defaultTurnUrl = core.getCurrentTurnUrl();

        final AppPreferences appPreferences = AppPreferences.instance;
        this.signallingServerInput.setPlaceHolder(defaultSignallingUrl);
        // A null or empty saved value leaves the field blank, so only the Core default shows as a
        // hint.
        String savedSignallingUrl = appPreferences.getJsonString("SAVED_SIGNALLING_SERVER");
        if (savedSignallingUrl != null && !savedSignallingUrl.isEmpty())
            this.signallingServerInput.setText(savedSignallingUrl);
        container.addView(this.signallingServerInput);

        this.turnServerInput = new ServerInputField(context);
        this.turnServerInput.setPlaceHolder(defaultTurnUrl);
        String savedTurnUrl = appPreferences.getJsonString("SAVED_TURN_SERVER");
        if (savedTurnUrl != null && !savedTurnUrl.isEmpty())
            this.turnServerInput.setText(savedTurnUrl);
        container.addView(turnServerInput);

        // Unlike the two URL fields, the username and password fields start empty with a fixed
        // English placeholder.
        this.turnUsernameInput = new ServerInputField(context);
        this.turnUsernameInput.setPlaceHolder("Turn Username");
        container.addView(turnUsernameInput);

        this.turnPasswordInput = new ServerInputField(context);
        this.turnPasswordInput.setPlaceHolder("Turn Password");
        container.addView(turnPasswordInput);

        doneButton = new ThemedButton(context);
        doneButton.setText(localize("done"));
        doneButton.setCornerRadius(dpToPx(12));
        doneButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                // Check whether the entered signalling server is the one already connected.
                final String newSignallingUrl = signallingServerInput.getText();
                final String currentSignallingUrl = RpcManager.getInstance().getSignallingHost();
                boolean isSignallingServerAlreadyUsed = newSignallingUrl != null && !newSignallingUrl.isEmpty() && newSignallingUrl.equalsIgnoreCase(currentSignallingUrl) && RpcManager.getInstance().isConnected();

                // Validate and save turn server when necessary.
                String newTurnUrl = turnServerInput.getText();
                String newTurnUsername = turnUsernameInput.getText();
                String newTurnPassword = turnPasswordInput.getText();
                // Set to false whenever a confirmation popup is shown. In that case this tap does
                // not reach setNavigationFlag(true) through the final else branch.
                boolean closePage = true;
                // Any URL starting with "turn", including "turns", counts as a TURN config. If the
                // username or password is missing, the user is asked to confirm. If both are
                // present, all three values are saved at once without asking.
                if (newTurnUrl != null && newTurnUrl.startsWith("turn")) {
                    if (newTurnUsername == null || newTurnUsername.isEmpty() || newTurnPassword == null || newTurnPassword.isEmpty()) {
                        closePage = false;
                        ChatActionController.getInstance().showPopup("Alert", "Are you sure you want to set a turn without setting its username and password? This may cause the calls to not work!", "YES", "NO", new PopupFactory.ConfirmListener() {
                            @Override
                            public void onConfirm(PopupFactory.PopupDialog popup) {
                                // The YES path stores only the URL; the username and password keys
                                // keep whatever they held before.
                                AppPreferences.instance.putString("SAVED_TURN_SERVER", newTurnUrl);
                                App.instance.showAlertPopup("Turn server url saved!");
                            }

                            @Override
                            public void onCancel(PopupFactory.PopupDialog popup) {

                            }
                        });
                    } else {
                        AppPreferences preferences = AppPreferences.instance;
                        preferences.putString("SAVED_TURN_USERNAME", newTurnUsername);
                        preferences.putString("SAVED_TURN_PASSWORD", newTurnPassword);
                        preferences.putString("SAVED_TURN_SERVER", newTurnUrl);
                    }
                } else if (newTurnUsername != null && !newTurnUsername.isEmpty() && newTurnPassword != null && !newTurnPassword.isEmpty()) {
                    closePage = false;
                    ChatActionController.getInstance().showPopup("Alert", "Are you sure you want to set a new turn username and password without setting its correct turn config? This may cause the calls to not work!", "YES", "NO", new PopupFactory.ConfirmListener() {
                        @Override
                        public void onConfirm(PopupFactory.PopupDialog popup) {
                            AppPreferences preferences = AppPreferences.instance;
                            preferences.putString("SAVED_TURN_USERNAME", newTurnUsername);
                            preferences.putString("SAVED_TURN_PASSWORD", newTurnPassword);
                            App.instance.showAlertPopup("Turn Credentials Saved!");
                        }

                        @Override
                        public void onCancel(PopupFactory.PopupDialog popup) { }
                    });
                }

                // Connect to the new signalling server and save it only once the connection succeeds.
                if (newSignallingUrl != null && newSignallingUrl.startsWith("http") && !isSignallingServerAlreadyUsed) {
                    // The loader stays up until one of the callbacks below hides it.
                    LoaderPopupView.getInstance().showOnMainThread(null);
                    RpcManager.getInstance().closeConnection(false);
                    // Each tap creates a new callback and registers it, replacing the one
                    // registered by an earlier tap.
                    if (socketListener != null)
                        RpcManager.getInstance().removeConnectCallback(socketListener);
                    // Both callbacks use postToMainThread before hiding the loader or showing
                    // alerts, because both touch views.
                    socketListener = new RpcManager.ConnectCallback() {
                        @Override
                        public void onError(String errorMsg) {
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoaderPopupView.getInstance().hide();
                                    // A null message is replaced with a generic alert rather than
                                    // showing an empty popup.
                                    if (errorMsg == null)
                                        App.instance.showAlertPopup("An error from socket connection, please check the logs!");
                                    else
                                        App.instance.showAlertPopup(errorMsg);
                                }
                            });
                        }

                        @Override
                        public void onSuccess() {
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoaderPopupView.getInstance().hide();
                                    // The URL is saved only after a successful connect. A failed
                                    // attempt keeps the previously saved value, so the next build
                                    // of this page prefills the old URL.
                                    AppPreferences.instance.putString("SAVED_SIGNALLING_SERVER", newSignallingUrl);
                                    setNavigationFlag(true);
                                }
                            });
                        }
                    };
                    // The callback is registered before connectTo, so a result reported during the
                    // connect call still reaches it.
                    RpcManager.getInstance().addConnectCallback(socketListener);
                    RpcManager.getInstance().connectTo(newSignallingUrl);
                } else if (closePage)
                    setNavigationFlag(true);
            }
        });
        container.addView(doneButton);

        resetButton = new ThemedButton(context);
        resetButton.setText(localize("reset"));
        resetButton.setCornerRadius(dpToPx(12));
        // Reset gets a white fill, gochat_blue colours and a gochat_blue stroke, so it looks
        // different from Done.
        resetButton.applyColors(Color.WHITE, getColor("gochat_blue"), getColor("gochat_blue"));
        resetButton.setStroke(getColor("gochat_blue"));
        resetButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                // Only the stored overrides are cleared. The current RPC connection is left as it
                // is, and the next build of this page shows the Core defaults as placeholders.
                AppPreferences preferences = AppPreferences.instance;
                preferences.removeKey("SAVED_TURN_PASSWORD");
                preferences.removeKey("SAVED_TURN_USERNAME");
                preferences.removeKey("SAVED_SIGNALLING_SERVER");
                preferences.removeKey("SAVED_TURN_SERVER");
                setNavigationFlag(true);
            }
        });
        container.addView(resetButton);

        applyLayoutParams();
    }

    /**
     * Every row is 56dp tall with 16dp start and end margins and a 16dp top gap. Done is the
     * exception: its top gap is 32dp, which separates the buttons from the fields. The scroll view
     * begins 56dp below the top of this view.
     */
    protected void applyLayoutParams() {
        final int topMargin = dpToPx(56);
        final int margin = dpToPx(16);
        final int itemHeight = dpToPx(56);
        FrameLayout.LayoutParams sParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        sParams.topMargin = topMargin;
        scrollView.setLayoutParams(sParams);

        FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(cParams);

        LinearLayout.LayoutParams paramsSignallingURL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        paramsSignallingURL.setMarginStart(margin);
        paramsSignallingURL.setMarginEnd(margin);
        paramsSignallingURL.topMargin = margin;
        signallingServerInput.setLayoutParams(paramsSignallingURL);

        LinearLayout.LayoutParams paramsTurnURL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        paramsTurnURL.setMarginStart(margin);
        paramsTurnURL.setMarginEnd(margin);
        paramsTurnURL.topMargin = margin;
        turnServerInput.setLayoutParams(paramsTurnURL);

        LinearLayout.LayoutParams paramsTurnUsername = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        paramsTurnUsername.setMarginStart(margin);
        paramsTurnUsername.setMarginEnd(margin);
        paramsTurnUsername.topMargin = margin;
        turnUsernameInput.setLayoutParams(paramsTurnUsername);

        LinearLayout.LayoutParams paramsTurnPassword = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        paramsTurnPassword.setMarginStart(margin);
        paramsTurnPassword.setMarginEnd(margin);
        paramsTurnPassword.topMargin = margin;
        turnPasswordInput.setLayoutParams(paramsTurnPassword);

        LinearLayout.LayoutParams paramsDone = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        paramsDone.setMarginStart(margin);
        paramsDone.setMarginEnd(margin);
        paramsDone.topMargin = margin * 2;
        // On tablets both buttons get CENTER_HORIZONTAL gravity inside the vertical container.
        if (this.isTablet())
            paramsDone.gravity = Gravity.CENTER_HORIZONTAL;
        doneButton.setLayoutParams(paramsDone);

        LinearLayout.LayoutParams paramsReset = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        paramsReset.setMarginStart(margin);
        paramsReset.setMarginEnd(margin);
        paramsReset.topMargin = margin;
        if (this.isTablet())
            paramsReset.gravity = Gravity.CENTER_HORIZONTAL;
        resetButton.setLayoutParams(paramsReset);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
    }

    /**
     * Each time the page appears, this hides all navigation bars, shows the back button and sets
     * the localized "servers" title.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("servers"), true);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        // The callback is removed only when the page disappears without animation. On an animated
        // exit it stays registered with RpcManager.
        super.viewWillDisappear(animated);
        if (!animated)
            RpcManager.getInstance().removeConnectCallback(socketListener);
    }

    /**
     * Input row styled as a white box with a 1dp edit_text_border stroke and 12dp corners. It
     * holds 16dp-inset text, and multi-line input is enabled.
     */
    public class ServerInputField extends TextInputView {

        protected GradientDrawable background;

        public ServerInputField(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            showBottomLine = false;
            background = new GradientDrawable();
            background.setStroke(dpToPx(1), getColor("edit_text_border"));
            background.setColor(Color.WHITE);
            background.setCornerRadius(dpToPx(12));
            setBackground(background);
            // This default hint is replaced by the setPlaceHolder call that initContext makes
            // after constructing each field.
            setPlaceHolder(localize("enter_text"));
            getInputText().setSingleLine(false);
            getInputText().setGravity(Gravity.START | Gravity.TOP);
            FrameLayout.LayoutParams inputTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            inputTextParams.setMarginStart(dpToPx(16));
            inputTextParams.setMarginEnd(dpToPx(16));
            getInputText().setLayoutParams(inputTextParams);
            applyFont(getInputText(), 0, 16, getColor("settings_title"));
            getInputText().setHintTextColor(getColor("about_color"));
            // This replaces the START|TOP gravity set above, so the text ends up vertically
            // centred.
            getInputText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }
}
