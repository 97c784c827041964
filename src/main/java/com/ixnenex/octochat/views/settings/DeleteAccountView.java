/*
 * Builds a settings screen where the user must retype their own phone number before the account is
 * deleted. A tap on the delete button runs validateNumberAndDelete. It joins the entered country
 * code and number and compares the result with the core's current MSIDN. On a match, VIP users may
 * first get a keep-subscription popup; then checkEWalletBeforeDelete requires any linked e-wallet
 * to be unlinked through a PIN view, and showDeleteAccountPopup asks for final confirmation before
 * calling UserFacade.deleteAccount. Delete results are posted to the main thread, and theme
 * changes re-apply colors to the view and its children.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.events2.NotificationHub;
import app.account.UserFacade;
import app.callback.CompletionCallback;
import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.listener.EWalletPinActionTextListener;
import app.service.message.ServiceEnvelope;
import app.util.PrefsStore;
import app.util.CommonUtils;
import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.BadgeComponent;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.settings.components.CountryPhoneInput;
import com.ixnenex.utils.AppPreferences;

import java.util.Date;

public class DeleteAccountView extends NavBarMenuView {

    protected ScrollView scrollView;
    protected LinearLayout contentLayout;

    protected TextView titleText;
    protected BadgeComponent firstInfoLabel;
    protected BadgeComponent secondInfoLabel;
    protected BadgeComponent thirdInfoLabel;
    /**
     * Pinned delete button; it is added to this view rather than to the scrolling content, so it
     * stays at the bottom while the labels scroll.
     */
    protected PrimaryButton deleteButton;
    /**
     * Holds the number typed for confirmation; viewWillAppear fills in its country code and
     * validateNumberAndDelete reads both parts.
     */
    protected CountryPhoneInput phoneNumberInput;

    public DeleteAccountView(@NonNull Context context) {
        super(context);
    }
    
    /**
     * Creates the whole view tree once. setColors and layoutViews run at the end because they
     * style and size the children created above.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
                
        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        titleText = new TextView(context);
        titleText.setText(localize("delete_account_title"));

        firstInfoLabel = new BadgeComponent(context);
        // Badge labels may wrap to at most three lines, so longer localized text is not cut to a
        // single line.
        firstInfoLabel.getLabel().setSingleLine(false);
        firstInfoLabel.getLabel().setMaxLines(3);
        firstInfoLabel.setText(localize("delete_account_label_1"));
        
        secondInfoLabel = new BadgeComponent(context);
        secondInfoLabel.getLabel().setSingleLine(false);
        secondInfoLabel.getLabel().setMaxLines(3);
        secondInfoLabel.setText(localize("change_number_info_2"));
        
        thirdInfoLabel = new BadgeComponent(context);
        thirdInfoLabel.getLabel().setSingleLine(false);
        thirdInfoLabel.getLabel().setMaxLines(3);
        thirdInfoLabel.setText(localize("delete_account_label_3"));

        phoneNumberInput = new CountryPhoneInput(context);
        phoneNumberInput.setTitle(ThemeHelper.getString("mobile_number_description").toUpperCase());

        deleteButton = new PrimaryButton(context);
        deleteButton.setText(localize("delete_my_account"));
        // The tapped view is passed along but ignored; the tap leads straight to number
        // validation.
        deleteButton.setOnTapListener(tappedView -> onDeleteAccountTapped(tappedView));

        contentLayout.addView(titleText);
        contentLayout.addView(firstInfoLabel);
        contentLayout.addView(secondInfoLabel);
        contentLayout.addView(thirdInfoLabel);
        contentLayout.addView(phoneNumberInput);
        addView(deleteButton);
        // The 15dp elevation draws the button above the scroll view when their areas meet.
        deleteButton.setElevation(dpToPx(15));

        // Registering here routes core replies through onNotification to handleCoreResponse, which
        // is empty in this class.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        setColors();
        layoutViews();
    }

    /**
     * Sizes all children from dp constants. The scroll view starts below the 56dp nav bar, and its
     * bottom margin leaves room for the pinned button plus padding. Example in dp: on a phone the
     * bottom margin is 45 + 3*10 = 75 and the button width is screen width minus 48; on a tablet
     * the margin becomes 45 + 3*30 = 135.
     */
    protected void layoutViews() {
        int navHeight = dpToPx(56);
        int globalPadding = dpToPx(10);
        int rowPadding = dpToPx(24);
        
        int buttonsMarginWidth = (rowPadding*2);
        int buttonsContainerWidth = getScreenWidth() - buttonsMarginWidth;
        int buttonHeight = dpToPx(45);
        // Tablets get three times the padding, which also widens the label indent and the gap
        // above the phone input.
        if (isTablet()) {
            globalPadding = dpToPx(30);
        }

        FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        scrollViewLayoutParams.setMargins(0, navHeight, 0, buttonHeight + (globalPadding * 3));
        scrollView.setLayoutParams(scrollViewLayoutParams);

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayout.setLayoutParams(contentLayoutParams);

        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleLayoutParams.setMargins(0, globalPadding, 0, globalPadding);
        titleLayoutParams.setMarginStart(globalPadding);
        titleText.setLayoutParams(titleLayoutParams);

        LinearLayout.LayoutParams labelsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        labelsLayoutParams.topMargin = globalPadding;
        // Labels are indented twice as far as the title.
        labelsLayoutParams.setMarginStart(globalPadding*2);
        firstInfoLabel.setLayoutParams(labelsLayoutParams);

        labelsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        labelsLayoutParams.topMargin = globalPadding;
        labelsLayoutParams.setMarginStart(globalPadding*2);
        secondInfoLabel.setLayoutParams(labelsLayoutParams);

        labelsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        labelsLayoutParams.topMargin = globalPadding;
        labelsLayoutParams.setMarginStart(globalPadding*2);
        thirdInfoLabel.setLayoutParams(labelsLayoutParams);

        LinearLayout.LayoutParams phoneInputLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The phone input is spaced three paddings below the last label.
        phoneInputLayoutParams.setMargins(0, globalPadding*3, 0, 0);
        phoneNumberInput.setLayoutParams(phoneInputLayoutParams);

        FrameLayout.LayoutParams buttonsLayoutParams = new FrameLayout.LayoutParams(
                buttonsContainerWidth,
                buttonHeight
        );
        buttonsLayoutParams.bottomMargin = rowPadding;
        // Bottom and center gravity, together with the 24dp bottom margin, keep the button
        // centered above the bottom edge.
        buttonsLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        deleteButton.setLayoutParams(buttonsLayoutParams);
    }

    @Override
    public void onNotification(String eventType, Object object) {
        super.onNotification(eventType, object);
        // Dispatch is posted to the main thread so handlers can update views, whichever thread the
        // hub calls from.
        postToMainThread(() -> {
            dispatchNotification(eventType, object);
        });
    }

    private void dispatchNotification(String eventType, Object object) {
        // Only HANDLE_CORE_RESPONSE is handled; its payload is cast to ServiceEnvelope, and any
        // other event type is ignored.
        switch (eventType) {
            case "HANDLE_CORE_RESPONSE":
                handleCoreResponse((ServiceEnvelope) object);
                break;
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // The phone input and button are told about the theme separately because setColors does
        // not style them.
        setColors();
        phoneNumberInput.onThemeChanged(theme);
        deleteButton.onThemeChanged(theme);
    }

    /**
     * Every child is null-checked so the method can run before initContext has created it. The
     * title uses font style 2 at size 16 in text_color, and the labels use style 0 at size 15 in
     * about_color.
     */
    private void setColors() {
        int subtitleColor = getColor("about_color");
        int bgColor = getColor("background_color");

        if (titleText != null) {
            applyFont(titleText, 2, 16, getColor("text_color"));
        }
        if (firstInfoLabel != null) {
            firstInfoLabel.applyLabelFont(0, 15, subtitleColor);
        }
        if (secondInfoLabel != null) {
            secondInfoLabel.applyLabelFont(0, 15, subtitleColor);
        }
        if (thirdInfoLabel != null) {
            thirdInfoLabel.applyLabelFont(0, 15, subtitleColor);
        }
        if (scrollView != null) {
            scrollView.setBackgroundColor(bgColor);
        }
        setBackgroundColor(bgColor);
    }

    /**
     * Empty here; it is protected, so a subclass can override it to react to core responses.
     */
    protected void handleCoreResponse(ServiceEnvelope event) {

    }

    /**
     * The entered number is the country code followed by the local number, for example "44" and
     * "7700" give "447700". It must equal the stored MSIDN exactly as a string.
     */
    protected void validateNumberAndDelete() {
        String phoneNumber = phoneNumberInput.getCountryCode().concat(phoneNumberInput.getPhoneNumber());
        Core core = Core.INSTANCE;
        String currentNumber = core.getCurrentMSIDN();
        boolean isRewardSubscription = AppPreferences.instance.getJsonBoolean("IS_REWARD_SUBSCRIPTION");
        // With no stored current number, nothing happens: no popup and no deletion.
        if (currentNumber != null && !currentNumber.isEmpty()) {
            if (phoneNumber.equals(currentNumber)) {
                // A VIP user is offered to keep the subscription unless IS_REWARD_SUBSCRIPTION is
                // set. Everyone else goes straight to the e-wallet check.
                if (!isRewardSubscription && core.isVIPUser()) {
                    showKeepSubscriptionPopup();
                } else {
                    checkEWalletBeforeDelete();
                }
            } else {
                // On a mismatch, a wrong-number alert is shown; only its OK button tracks an
                // event, and the deletion flow stops.
                PopupOverlay.getInstance().showAttachment(PopupFactory.createAlertPopup(context)
                        .setContent(localize("wrong_number"),
                                localize("wrong_number_message"),
                                localize("ok"), null)
                        .setListener(new PopupFactory.PopupListener2() {
                            @Override
                            public void onNegativeClick(PopupFactory.PopupButton tappedButton) {
                            }

                            @Override
                            public void onPositiveClick(PopupFactory.PopupButton tappedButton) {
                                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_DELETE_ACCOUNT_WRONG_NUMBER");
                            }
                        })
                        .build());
            }
        }
    }
    
    // A linked e-wallet has to be unlinked before the account can be deleted
    private void checkEWalletBeforeDelete() {
        // With a linked wallet, the popup's negative button opens the unlink PIN view. Its
        // positive button does nothing, which ends the flow.
        if (ChatContactManager.getInstance().hasEwallet()) {
            ChatActionController.getInstance().showContinuePopup(localize("unlink_ewallet_account"),
                    localize("unlink_before_delete_account"), new PopupFactory.PopupListener2() {
                        @Override
                        public void onNegativeClick(PopupFactory.PopupButton tappedButton) {
                            VerifyEWalletPinView unlinkEWalletPinView = new VerifyEWalletPinView(getContext());
                            unlinkEWalletPinView.setActionType(VerifyEWalletPinView.ActionType.UNLINK);
                            unlinkEWalletPinView.listener = new EWalletPinActionTextListener() {
                                @Override
                                public void handleActionText(VerifyEWalletPinView.ActionType actionType, String pin) {
                                    // Deletion continues only if the action was UNLINK and the
                                    // wallet is no longer linked afterwards. If the unlink leaves
                                    // the wallet in place, the confirmation is not shown.
                                    if (actionType == VerifyEWalletPinView.ActionType.UNLINK && !ChatContactManager.getInstance().hasEwallet()) {
                                        setNavigationFlag(true);
                                        showDeleteAccountPopup();
                                    }
                                }
                            };
                            // Pushes the PIN view onto the navigation stack.
                            setNavigationViewItemState(unlinkEWalletPinView, true);
                        }

                        @Override
                        public void onPositiveClick(PopupFactory.PopupButton tappedButton) {

                        }
                    });
        } else {
            showDeleteAccountPopup();
        }
    }

    /**
     * Final confirmation; the positive button uses the delete_button color and starts the actual
     * deletion.
     */
    private void showDeleteAccountPopup() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.createConfirmPopup(getContext())
                .setContent(localize("delete_account"),
                        localize("delete_account_question"),
                        localize("delete_caps"),
                        localize("cancel"))
                .setPositiveButtonColor(getColor("delete_button"))
                .setButtonHeight(dpToPx(40))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onNegativeClick(PopupFactory.PopupButton tappedButton) {
                        EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_DELETE_ACCOUNT_CANCEL");
                    }

                    @Override
                    public void onPositiveClick(PopupFactory.PopupButton tappedButton) {
                        // The loader is shown first. The lambda handed to it hides the loader,
                        // shows the message from getLoaderTimeoutMessage and tracks the NEXT
                        // event; when it runs is decided by LoaderPopupView.
                        LoaderPopupView.getInstance().showOnMainThread(() -> dismissLoaderAndTrack());
                        // Deletion is requested for the current username. Both results are posted
                        // to the main thread before popups or events are touched.
                        UserFacade.deleteAccount(Core.INSTANCE.getUsername(), new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                postToMainThread(() -> onAccountDeleted());
                            }

                            @Override
                            public void onError(int errorCode) {
                                postToMainThread(() -> showDeleteError());
                            }

                            private void onAccountDeleted() {
                                // Success broadcasts DELETE_ACCOUNT to hub listeners and logs the
                                // event; the loader is not hidden on this path.
                                NotificationHub.notifyEvent("DELETE_ACCOUNT");
                                App.instance.logMissedCallEvent("Delete_Account");
                            }

                            private void showDeleteError() {
                                // On error, the loader is hidden before the alert so the two do
                                // not overlap.
                                LoaderPopupView.getInstance().hide();
                                App.instance.showAlertPopup(localize("delete_account_error"));
                            }
                        });
                        // The fingerprint-entry preference is removed right after the request
                        // starts, whatever the result of the deletion.
                        PrefsStore.remove("ENTER_WITH_FINGER_PRINT");
                    }

                    private void dismissLoaderAndTrack() {
                        LoaderPopupView.getInstance().hide();
                        String deletingMessage = getLoaderTimeoutMessage(localize("deleting_account"));
                        App.instance.showAlertPopup(deletingMessage);
                        EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_DELETE_ACCOUNT_NEXT");
                    }
                })
                .build());
    }

    /**
     * Substitutes today's date, formatted with an ordinal day, for "$date" in the description. The
     * keep button continues to the e-wallet check and deletion, while the manage button opens
     * subscriptions instead.
     */
    private void showKeepSubscriptionPopup() {
        Date date = new Date();
        String formattedDate = DateUtils2.formatDayWithOrdinal(date);
        String description = localize("keep_subscription_desc").replace("$date", formattedDate);
        String keepSubscription = localize("keep_subscription").toUpperCase();
        PopupOverlay.getInstance().showAttachment(PopupFactory.createConfirmPopup(getContext())
                .setContent(localize("want_to_keep_subscription_q"),
                        description,
                        keepSubscription,
                        localize("manage").toUpperCase())
                .setButtonHeight(dpToPx(40))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onNegativeClick(PopupFactory.PopupButton tappedButton) {
                        ChatActionController.getInstance().openSubscriptions();
                    }

                    @Override
                    public void onPositiveClick(PopupFactory.PopupButton tappedButton) {
                        checkEWalletBeforeDelete();
                    }
                })
                .build());
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("delete_my_account"), true);
        // The country code is refilled from the current MSIDN each time the view appears.
        String countryCode = CommonUtils.getCountryCodeFromPhone(Core.INSTANCE.getCurrentMSIDN());
        phoneNumberInput.setCountryCode(countryCode);
    }

    private void onDeleteAccountTapped(BaseView baseView) {
        validateNumberAndDelete();
    }
}
