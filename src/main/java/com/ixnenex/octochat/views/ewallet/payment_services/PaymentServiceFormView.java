/*
 * Builds a payment form from server-described input fields, checks what the user enters, and hands
 * a filled-in beneficiary object to the payment router. setData reads response.inputFields and
 * creates one PaymentServiceField per supported field inside a scrolling container. Each field
 * reports validity changes back to updateContinueState, which shows or hides the save-beneficiary
 * checkbox and the continue button. Tapping continue runs submitForm: it checks every field,
 * requires an e-wallet, and writes provider and reference values into savedBeneficiary. It then
 * either opens a top-up type popup or goes straight to proceedToPayment. Account number, chosen
 * contact and saved beneficiary reach the fields only when they are built, so their setters must
 * run before setData.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.util.CommonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.CheckBoxView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import app.ewallet.DataValidator;
import app.form.TextFieldView;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout comes from initContext and updateHeaderLayout; content comes from setData. The setters
 * supply the context that submitForm and proceedToPayment read at submit time.
 */
public class PaymentServiceFormView extends ServiceHeaderView {

    protected NestedScrollView fieldsScrollView;
    protected LinearLayout fieldContainer;
    protected PrimaryButton continueButton;
    protected CheckBoxView saveBeneficiaryCheckbox;
    protected MessageOptionsView contactListView;
    /**
     * Set only by showContactPopup; null until the du prepaid top-up choice has been shown at
     * least once.
     */
    protected PopupFactory.PopupBuilder optionsPopup;

    protected JSONArray inputFieldsArray;
    /**
     * Null until setData builds fields, which is why every method that walks it checks for null or
     * empty first.
     */
    protected List<PaymentServiceField> fieldViews;
    protected JSONObject serviceData;
    protected String accountNumber, spUsername;
    protected JSONObject chosenContact;
    /**
     * Created on submit if still null, then filled in place with provider, reference, nickname and
     * pin keys before being passed to startBillPayment.
     */
    public JSONObject savedBeneficiary;
    /**
     * The server response that carried inputFields, kept so it can be passed along unchanged when
     * payment starts.
     */
    protected JSONObject response;
    protected PaymentViewsRouter.SourceView sourceView;

    /**
     * Despite the name, this dismisses the options popup, and only while it still has a parent;
     * the dismiss callback then removes it from the overlay.
     */
    private void showPopupIfAttached() {
        if (optionsPopup != null && optionsPopup.getParent() != null) {
            optionsPopup.dismiss(this::dismissPopup);
        }
    }

    /**
     * Rebuilds from scratch: the container and list are cleared first, so a second setData
     * replaces the fields rather than adding to them. Only pin, string and mobile data types get a
     * view; other entries are skipped, so positions in fieldViews need not match positions in
     * inputFields.
     */
    private void buildInputFields(JSONArray inputFields) {
        PaymentServiceField paymentServiceField;
        fieldViews = new ArrayList<>();
        fieldContainer.removeAllViews();
        int fieldBottomMargin = dpToPx(16);
        int length = inputFields.length();
        for (int i = 0; i < length; i++) {
            JSONObject fieldData = inputFields.optJSONObject(i);
            if (fieldData != null) {
                String dataType = fieldData.optString("dataType");
                String fieldCategory = fieldData.optString("fieldCategory");
                String fieldName = fieldData.optString("fieldName").toLowerCase();
                String enumerated = fieldData.optString("enumerated");
                String visibility = fieldData.optString("visibility");
                String optString5 = fieldData.optString("");
                String lowerDataType = dataType.toLowerCase();
                if (lowerDataType.equalsIgnoreCase("pin") || lowerDataType.equalsIgnoreCase("string") || lowerDataType.equalsIgnoreCase("mobile")) {
                    paymentServiceField = new PaymentServiceField(getContext());
                    // Finishing a field's text triggers the nickname check, and any validity
                    // change recomputes the continue button and checkbox state.
                    paymentServiceField.fieldListener = new PaymentServiceField.FieldListener() {
                        @Override
                        public void onFieldDone(TextFieldView textFieldView) {
                            validateNickname(textFieldView);
                        }

                        @Override
                        public void onValidityChanged(boolean isValid, JSONObject field) {
                            updateContinueState();
                        }
                    };

                    paymentServiceField.setChosenNumber(accountNumber);
                    // The field being built is not in fieldViews yet, so this recompute sees only
                    // the fields added before it; the last field counts only on a later validity
                    // change.
                    if (this.accountNumber != null && !this.accountNumber.isEmpty()) {
                        updateContinueState();
                    }

                    paymentServiceField.setSavedBeneficiary(savedBeneficiary);
                    paymentServiceField.setData(fieldData);
                    paymentServiceField.setChosenContact(chosenContact);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = fieldBottomMargin;
                    paymentServiceField.setLayoutParams(layoutParams);
                    fieldContainer.addView(paymentServiceField);
                    // Fields whose visibility is not "req" start hidden and appear only when the
                    // save-beneficiary checkbox is ticked.
                    if (!visibility.equalsIgnoreCase("req")) {
                        paymentServiceField.hide();
                    }
                    fieldViews.add(paymentServiceField);
                }
            }
        }
    }

    /**
     * Maps the popup key to the stored top-up type. For example, "topup_minutes" gives "time",
     * "topup_data" gives "data", and any other key gives an empty string. savedBeneficiary is
     * non-null here because submitForm created it before opening the popup.
     */
    private void onTopupTypeSelected(final String serviceProviderUsername, String selectedInput, JSONObject option) {
        String localTopupType;

        switch (selectedInput) {
            case "topup_minutes":
                localTopupType = "time";
                break;
            case "topup_data":
                localTopupType = "data";
                break;
            default:
                localTopupType = "";
                break;
        }

        showPopupIfAttached();

        JsonUtils.putString(savedBeneficiary, "localDataType", localTopupType);

        proceedToPayment(serviceProviderUsername);
    }

    private void dismissPopup() {
        PopupOverlay.getInstance().removePopup(optionsPopup);
    }

    /**
     * The tapped view is ignored; every tap goes through the same submit path.
     */
    private void onContinueTapped(BaseView view) {
        submitForm();
    }

    private void setColors() {
        if (saveBeneficiaryCheckbox != null) {
            saveBeneficiaryCheckbox.setCheckBoxSkin(getColor("text_color"));
            saveBeneficiaryCheckbox.setText(localize("beneficiary_checkbox_msg"));
        }

        if (continueButton != null) {
            applyFont(continueButton.getLabel(), 2, 17, getColor("white"));
        }

        setBackgroundColor(getColor("background_color"));
    }

    /**
     * Checks the fields in order and stops at the first failure. A failure with a specific message
     * shows that message; otherwise it shows the generic fill-all-fields toast.
     */
    protected void submitForm() {
        String accountNumber = "";
        String beneficiaryName = "";
        String pin = "";
        String errorMessage = "";
        PaymentServiceField invalidField = null;
        boolean validInput = true;
        boolean saveBeneficiary = saveBeneficiaryCheckbox.getChecked();
        // The host is closed on every submit, before any validation, whatever the outcome.
        ChatActionController.getInstance().closeHost(getContext());
        if (fieldViews != null && fieldViews.size() > 0) {
            Iterator<PaymentServiceField> fieldIterator = this.fieldViews.iterator();
            while (fieldIterator.hasNext()) {
                PaymentServiceField field = fieldIterator.next();
                JSONObject data = field.getData();
                if (data != null) {
                    String labelId = data.optString("labelId");
                    String providerId = data.optString("providerId");
                    if (labelId.equalsIgnoreCase("account_number")) {
                        accountNumber = field.getFieldText();
                        // For du and etisalat a missing leading zero is added, so "501234567" is
                        // checked and sent as "0501234567"; the digits-only test runs on the
                        // prefixed value.
                        if (providerId.equalsIgnoreCase("du") || providerId.equalsIgnoreCase("etisalat")) {
                            if (!accountNumber.startsWith("0")) {
                                accountNumber = "0" + accountNumber;
                            }
                        }

                        // Remembers the account number field so its own validateInput can still
                        // block submission after the loop, even when the digits check passes.
                        invalidField = field;
                        if (!CommonUtils.isDigitsOnly(accountNumber)) {
                            errorMessage = localize("invalid_local_account_number");
                            validInput = false;
                            break;
                        }
                    } else if (labelId.equalsIgnoreCase("nickname") && saveBeneficiary) {
                        beneficiaryName = field.getFieldText();
                        if (beneficiaryName.isEmpty()) {
                            validInput = false;
                            break;
                        }
                        if (CommonUtils.hasNonAlphaSpaceChars(beneficiaryName)) {
                            errorMessage = localize("invalid_nickname");
                            validInput = false;
                            break;
                        }
                    } else if (labelId.equalsIgnoreCase("salik_pin")) {
                        pin = field.getFieldText();
                    }
                }
                // Every field, hidden ones included, must also pass its own validate(); the first
                // failure ends the loop.
                if (!field.validate()) {
                    validInput = false;
                    break;
                }
            }
        }

        if (validInput) {
            if (invalidField != null && !invalidField.validateInput()) {
                return;
            }
            ChatContactManager chatContactManager = ChatContactManager.getInstance();
            // Without a wallet the installation flow runs instead. After a successful link this
            // view is shown again with a refreshed header, but the form is not resubmitted, so the
            // user taps continue again.
            if (!chatContactManager.hasEwallet()) {
                ChatActionController.getInstance().showEwalletInstallation(new EWalletPinActionTextListener() {
                    @Override
                    public void handleActionText(VerifyEWalletPinView.ActionType ewalletActionType, String fromVal) {
                        if (ewalletActionType == VerifyEWalletPinView.ActionType.LINK) {
                            if (ChatContactManager.getInstance().hasEwallet()) {
                                updateHeaderLayout();
                                ChatActionController.getInstance().showScreen(PaymentServiceFormView.this, false);
                                PaymentViewsRouter.getInstance().requestWalletsList();
                            }
                        }
                    }
                });
            } else {
                final String serviceProviderUsername = spUsername;

                String customerReference = accountNumber;
                String beneficiaryName2 = beneficiaryName;

                if (savedBeneficiary == null) {
                    savedBeneficiary = new JSONObject();
                }

                // When a provider account matches spUsername, its command and service ids and
                // display name are copied into the beneficiary; otherwise those keys keep whatever
                // they already held.
                JSONObject providerCommand = PaymentViewsRouter.getInstance().findProviderAccount(serviceData, spUsername);
                if (providerCommand != null) {
                    String commandId = providerCommand.optString("commandId");
                    String commandActionId = providerCommand.optString("commandActionId");
                    String commandPaymentActionId = providerCommand.optString("commandPaymentActionId");
                    String providerName = providerCommand.optString("providerName");
                    String serviceId = providerCommand.optString("serviceId");
                    String providerType = providerCommand.optString("providerType");

                    JsonUtils.putString(savedBeneficiary, "commandId", commandId);
                    JsonUtils.putString(savedBeneficiary, "commandActionId", commandActionId);
                    JsonUtils.putString(savedBeneficiary, "serviceId", serviceId);
                    JsonUtils.putString(savedBeneficiary, "billerDisplayName", providerName);
                }

                JsonUtils.putString(savedBeneficiary, "billproviderusername", serviceProviderUsername);
                JsonUtils.putString(savedBeneficiary, "customerreference", customerReference);
                JsonUtils.putString(savedBeneficiary, "billproviderusername", serviceProviderUsername);

                // save beneficiary nickname
                if (beneficiaryName2 != null && !beneficiaryName2.isEmpty()) {
                    JsonUtils.putString(savedBeneficiary, "contactname", beneficiaryName2);
                    JsonUtils.putString(savedBeneficiary, "beneficiaryName", beneficiaryName2);
                }
                if (!pin.isEmpty()) {
                    JsonUtils.putString(savedBeneficiary, "pin", pin);
                }

                // Only the "du.prepaid.sp" provider asks for a top-up type first; its popup choice
                // calls onTopupTypeSelected, which then calls proceedToPayment.
                if (spUsername != null && !spUsername.isEmpty() && spUsername.equalsIgnoreCase("du.prepaid.sp")) {
                    showContactPopup(serviceProviderUsername);
                } else {
                    proceedToPayment(serviceProviderUsername);
                }
            }
        } else if (!errorMessage.isEmpty()) {
            ChatActionController.getInstance().showToast(errorMessage);
        } else {
            ChatActionController.getInstance().showToast(localize("fill_all_fields"));
        }
    }

    protected void proceedToPayment(final String serviceProviderUsername) {
        // Reads the accountNumber field set through setAccountNumber, not the value typed in the
        // form. A matching device contact name is stored as localPhoneName.
        if (this.accountNumber != null && !this.accountNumber.isEmpty()) {
            String localPhoneName = ChatActionController.getInstance().getContactName(getContext(), this.accountNumber);
            if (localPhoneName != null && !localPhoneName.isEmpty()) {
                JsonUtils.putString(savedBeneficiary, "localPhoneName", localPhoneName);
            }
        }
        // The checkbox state is read again here, so it reflects the box at the moment payment
        // starts, including after the top-up popup.
        PaymentViewsRouter.getInstance().startBillPayment(getContext(), this.serviceData, serviceProviderUsername, this.savedBeneficiary, this.response, this.saveBeneficiaryCheckbox.getChecked(), this.sourceView, true);
    }

    @Override
    protected void initContext(Context context) {
        // Children are added in a fixed order: a scroll view holding the vertical field container,
        // then the checkbox and button. The checkbox and button start hidden until
        // updateContinueState finds every field valid.
        super.initContext(context);
        fieldsScrollView = new NestedScrollView(context);
        addView(fieldsScrollView);
        fieldContainer = new LinearLayout(context);
        fieldContainer.setOrientation(LinearLayout.VERTICAL);
        fieldsScrollView.addView(fieldContainer);
        saveBeneficiaryCheckbox = new CheckBoxView(context);
        addView(saveBeneficiaryCheckbox);
        saveBeneficiaryCheckbox.setChecked(Boolean.FALSE);
        saveBeneficiaryCheckbox.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                onSaveBeneficiaryToggled();
            }
        });

        saveBeneficiaryCheckbox.hide();
        continueButton = new PrimaryButton(context);
        continueButton.setText(localize("continue"));
        continueButton.setOnTapListener(baseView -> onContinueTapped(baseView));
        addView(continueButton);
        continueButton.hide();
        setColors();
        updateHeaderLayout();

    }

    @Override
    protected void updateHeaderLayout() {
        super.updateHeaderLayout();
        int margin16 = dpToPx(16);
        int margin24 = dpToPx(24);
        int buttonHeight = dpToPx(50);
        int checkboxHeight = dpToPx(44);
        int headerHeight = getHeaderHeight();
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollParams.topMargin = headerHeight + dpToPx(56);
        scrollParams.bottomMargin = margin16 * 2 + buttonHeight + checkboxHeight + margin24 + headerHeight;
        fieldsScrollView.setLayoutParams(scrollParams);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = margin24;
        fieldContainer.setLayoutParams(containerParams);
        FrameLayout.LayoutParams checkboxParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, checkboxHeight);
        checkboxParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        checkboxParams.bottomMargin = margin16 + buttonHeight + margin24;
        saveBeneficiaryCheckbox.setLayoutParams(checkboxParams);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        buttonParams.gravity = Gravity.START | Gravity.BOTTOM;
        buttonParams.setMarginStart(margin24);
        buttonParams.setMarginEnd(margin24);
        buttonParams.bottomMargin = margin24;
        continueButton.setLayoutParams(buttonParams);
    }

    /**
     * Shows or collapses every optional field to match the checkbox. Height is set to 0 as well as
     * hiding, so a collapsed field takes no space. Layout params are non-null because
     * buildInputFields set them.
     */
    protected void onSaveBeneficiaryToggled() {
        List<PaymentServiceField> fields = this.fieldViews;
        if (fields != null && fields.size() > 0) {
            for (PaymentServiceField field : this.fieldViews) {
                if (field.getData() != null) {
                    JSONObject data = field.getData();
                    if (data != null) {
                        String visibility = data.optString("visibility");
                        if (!visibility.equalsIgnoreCase("req")) {
                            ViewGroup.LayoutParams params = field.getLayoutParams();
                            if (saveBeneficiaryCheckbox.getChecked()) {
                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                field.show();
                            } else {
                                params.height = 0;
                                field.hide();
                            }

                            field.setLayoutParams(params);
                        }
                    }
                }
            }
            // Subclass hook, then a continue-state recompute, because revealed or collapsed fields
            // change what counts as empty.
            onFieldsUpdated();

        }
        updateContinueState();
    }

    protected void onFieldsUpdated() { // hook for subclasses; does nothing by default
    }

    protected void setContinueEnabled(boolean state) {
        continueButton.setEnabledState(state);
    }

    /**
     * true hides the button and false shows it; updateContinueState passes true when any field is
     * invalid.
     */
    protected void toggleContinueButton(boolean state) {
        if (state) {
            continueButton.hide();
        } else {
            continueButton.show();
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        setColors();
        List<PaymentServiceField> paymentFields = fieldViews;
        if (paymentFields != null) {
            for (PaymentServiceField field : paymentFields) {
                field.onThemeChanged(theme);
            }
        }

        PopupFactory.PopupBuilder popupBuilder = optionsPopup;
        if (popupBuilder != null) {
            popupBuilder.onThemeChanged(theme);
        }

        if (contactListView != null) {
            contactListView.setDataSource(DataValidator.getInstance().buildOptionsArray());
        }

        PrimaryButton primaryButton = continueButton;
        if (primaryButton != null) {
            primaryButton.onThemeChanged(theme);
        }
    }

    /**
     * Each call creates a new options view and popup; the listener captures the provider username
     * so the chosen top-up type goes to the same payment call.
     */
    protected void showContactPopup(final String serviceProviderUsername) {
        contactListView = new MessageOptionsView(getContext());
        contactListView.listener = (key, option) -> onTopupTypeSelected(serviceProviderUsername, key, option);
        contactListView.setDataSource(DataValidator.getInstance().buildOptionsArray());
        optionsPopup = new PopupFactory.PopupBuilder(getContext());
        optionsPopup.setContentView(this.contactListView);
        PopupOverlay.getInstance().showAttachment(optionsPopup.build());
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {

            JSONObject responseObject = data.optJSONObject("response");
            if (data.optBoolean("fromSavedBenef")) {
                saveBeneficiaryCheckbox.hide();
            }

            if (responseObject != null && responseObject.optJSONArray("inputFields") != null) {
                JSONArray inputFields = responseObject.optJSONArray("inputFields");
                this.response = responseObject;
                if (inputFields != null && inputFields.length() > 0) {
                    this.inputFieldsArray = inputFields;
                    buildInputFields(inputFields);
                }
            }
        }
    }

    /**
     * Acts only on du or etisalat fields, so fieldData is non-null below. If any field fails
     * validateInput it returns silently. Otherwise a nickname field with characters other than
     * letters and spaces gets a toast; the value itself is not changed.
     */
    protected void validateNickname(TextFieldView field) {
        if (field != null) {
            boolean validNickname = false;
            JSONObject fieldData = field.getData();
            if (fieldData != null) {
                if (fieldData.optString("providerId").equalsIgnoreCase("etisalat") || fieldData.optString("providerId").equalsIgnoreCase("du"))
                    validNickname = true;
            }
            if (validNickname) {
                List<PaymentServiceField> paymentFields = fieldViews;
                if (paymentFields != null && paymentFields.size() > 0) {
                    for (PaymentServiceField paymentField : this.fieldViews) {
                        if (!paymentField.validateInput()) {
                            return;
                        }
                    }
                }
                if (fieldData.optString("labelId").equalsIgnoreCase("nickname")) {
                    if (CommonUtils.hasNonAlphaSpaceChars(field.getFieldText())) {
                        ChatActionController.getInstance().showToast(localize("invalid_nickname"));
                    }
                }
            }
        }
    }

    /**
     * For example, with two fields where one is invalid, isValid becomes false, so the checkbox
     * and continue button are hidden. Separately, the button is enabled only when no counted field
     * is empty.
     */
    public void updateContinueState() {
        List<PaymentServiceField> paymentFields = fieldViews;
        if (paymentFields != null && paymentFields.size() > 0) {
            boolean saveState = saveBeneficiaryCheckbox.getChecked();
            boolean isValid = true;
            boolean hasEmptyFields = false;
            for (PaymentServiceField paymentField : fieldViews) {

                isValid = isValid && paymentField != null && paymentField.isInputValid();
                if (paymentField != null) {

                    JSONObject data = paymentField.getData();
                    String content = paymentField.getFieldText();
                    if (data != null) {
                        // A field counts as empty only while saving is ticked and its "req" value
                        // is not "visible"; with saving off, hasEmptyFields stays false and the
                        // button stays enabled.
                        if (!data.optString("req").equalsIgnoreCase("visible") && saveState) {
                            if (content == null || content.isEmpty()) {
                                hasEmptyFields = true;
                            }

                        }
                    }

                }
            }
            if (isValid) {
                saveBeneficiaryCheckbox.show();
                toggleContinueButton(false);
            } else {
                saveBeneficiaryCheckbox.hide();
                toggleContinueButton(true);
            }
            setContinueEnabled(!hasEmptyFields);
        }
    }

    public PaymentServiceFormView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("account_details"), true);
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setChosenContact(JSONObject chosenContact) {
        this.chosenContact = chosenContact;
    }

    public void setSavedBeneficiary(JSONObject savedBeneficiary) {
        this.savedBeneficiary = savedBeneficiary;
    }

    public void setServiceData(JSONObject serviceData) {
        this.serviceData = serviceData;
    }

    public void setSourceView(PaymentViewsRouter.SourceView sourceView) {
        this.sourceView = sourceView;
    }

    public void setSpUsername(String spUsername) {
        this.spUsername = spUsername;
    }
}
