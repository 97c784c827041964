/*
 * Builds and submits the beneficiary form for an international remittance. setData starts a field
 * request for the chosen delivery option, and FieldInfoCallback and ProductFieldInfoCallback hand
 * the returned field list to buildFieldViews, which orders it, drops repeated names and turns it
 * into input views. Tapping continue runs submitForm, which validates the fields, copies their
 * values into the shared TransferDetails model and opens a PIN screen. PinVerifiedCallback,
 * QuoteCallback and the transaction callbacks then request the final quotation and show the
 * summary, reading this view's fields directly. setQuotationModel and setSavedBeneficiary must run
 * before setData and before the fields arrive for their values to be used.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.ewallet.DataValidator;
import app.form.SelectorCell;
import app.form.TextFieldView;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.payment.TransferDetails;
import app.util.Logger2;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.CheckBoxView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeneficiaryDetailsView extends NavBarMenuView implements TextFieldView.SelectionListener {

    static final String TAG = BeneficiaryDetailsView.class.getSimpleName();
    /**
     * Lower-case names of fields that are placed after all other fields, beneath the
     * additional-details heading; callers lower-case each name before checking membership, so a
     * name such as SourceOfFunds still matches.
     */
    private static final List<String> SPECIAL_FIELD_NAMES = Arrays.asList(
            "sendpurposeoftransaction",
            "sourceoffunds",
            "receiversourceoffunds",
            "relationshiptoreceiver"
    );
    protected NestedScrollView scrollView;
    protected LinearLayout contentLayout;
    protected LoaderPopupView loadingView;
    protected CheckBoxView saveBeneficiaryCheckBox;
    protected TextView additionalDetailsLabel;
    protected PrimaryButton continueButton;
    /**
     * Shared transfer model: submitForm, setData and the callbacks all write fields into it, and
     * submitForm stops before the PIN screen while it is null.
     */
    protected TransferDetails quotationModel;
    /**
     * Non-null when a saved receiver is being used; it hides the save checkbox and is handed to
     * each field view when that view is built.
     */
    protected JSONObject savedBeneficiary;
    /**
     * Input views in final display order, replaced by each buildFieldViews call; submitForm reads
     * values only from these.
     */
    protected List<TextFieldView> fieldViews;
    protected JSONArray productFieldInfo;
    /**
     * Handle of the field request started by setData; cleared by FieldInfoCallback when the
     * response arrives and by cancelLoading.
     */
    protected RequestHandle pendingDataRequest;
    /**
     * Handle of the final quotation request stored by PinVerifiedCallback; cancelled by submitForm
     * before a new attempt and by cancelLoading.
     */
    protected RequestHandle pendingQuoteRequest;

    public BeneficiaryDetailsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Each view is null-checked, so if it runs before initContext has created them only the
     * background colour is set.
     */
    private void applyColors() {
        if (saveBeneficiaryCheckBox != null) {
            saveBeneficiaryCheckBox.setCheckBoxSkin(getColor("text_color"));
        }
        if (additionalDetailsLabel != null) {
            applyFont(
                    additionalDetailsLabel,
                    5,
                    17,
                    getColor("shortcut_bg_selected")
            );
        }
        if (continueButton != null) {
            applyFont(
                    continueButton.getLabel(),
                    2,
                    17,
                    getColor("white")
            );
        }
        setBackgroundColor(getColor("background_color"));
    }

    @Override
    public void onSelected(TextFieldView view, JSONArray items) {
        if (view instanceof SelectorCell && items != null) {
            items.length();
        }
    }

    /**
     * Every field is validated, since the loop never breaks early. A field whose validate()
     * returns false has its value written into quotationModel straight away, so values from a
     * submit that is later rejected stay in the model. If any field returns true nothing else
     * happens; otherwise consumer fields are added and the PIN screen opens with a
     * PinVerifiedCallback carrying the receiver, agent, transaction and amount.
     */
    protected void submitForm() {
        // Nothing to submit until buildFieldViews has produced at least one field.
        if (fieldViews == null || fieldViews.size() <= 0) {
            return;
        }

        boolean isInvalid = false;
        TextFieldView field = null;
        JSONObject map = null;
        int count = fieldViews.size();
        for (int i = 0; i < count; i++) {
            field = fieldViews.get(i);
            if (field == null) {
                continue;
            }

            map = field.getData();
            // A true result from validate() is treated as a failure here; only false lets the
            // value be collected.
            boolean isInvalidField = field.validate();
            if (!isInvalidField) {
                if (field instanceof SelectorCell) {
                    // Only the first selected item is used, and both the field name and the item's
                    // value must be non-empty or nothing is added.
                    JSONArray selArray = field.getSelectedItems();
                    if (selArray != null && selArray.length() > 0) {
                        JSONObject selObj = selArray.optJSONObject(0);
                        if (selObj != null) {
                            String fName = map.optString("fieldName");
                            String key = map.optString("fieldName");
                            String value = selObj.optString("value");
                            if (!key.isEmpty() && !value.isEmpty()) {
                                // A dynamic flag of "true" in any case prefixes the key, e.g.
                                // fieldName receiverCity becomes dynamic-receiverCity; the
                                // bank-name check below still uses the unprefixed name.
                                if (map.optString("dynamic").equalsIgnoreCase("true")) {
                                    key = "dynamic-" + fName;
                                }
                                if (quotationModel != null) {
                                    // A field whose name contains bankname in any case also sets
                                    // the bank name: the item's value if the item's label itself
                                    // contains bankname, otherwise that label.
                                    if (!fName.isEmpty() && fName.toLowerCase().contains("bankname")) {
                                        String label = selObj.optString("label");
                                        if (label.toLowerCase().contains("bankname")) {
                                            quotationModel.setBankName(value);
                                        } else {
                                            quotationModel.setBankName(label);
                                        }
                                    }
                                    quotationModel.addField(key, value);
                                }
                            }
                        }
                    }

                } else {
                    // Free-text fields use the typed text as the value; unlike selectors, an empty
                    // text is still added.
                    String fName = map.optString("fieldName");
                    if (!fName.isEmpty()) {
                        String key = fName;
                        if (map.optString("dynamic").equalsIgnoreCase("true")) {
                            key = "dynamic-" + fName;
                        }

                        String val = field.getFieldText();
                        if (quotationModel != null) {
                            if (!fName.isEmpty() && fName.toLowerCase().contains("bankname")) {
                                quotationModel.setBankName(val);
                            }
                            quotationModel.addField(key, val);
                        }
                    }
                }
            }

            // Latches to true once any field fails, so later valid fields cannot clear it.
            if (isInvalid || isInvalidField) {
                isInvalid = true;
            }

        }

        if (isInvalid) {
            return;
        }
        // data holds the map passed to setData. The first agent supplies the receiving agent id,
        // and sendAmount is NaN when the key is missing or not numeric.
        JSONArray agentArray = data.optJSONArray("agents");
        double sendAmount = data.optDouble("sendAmount");
        // With no agents, agentId stays empty and is still passed to the PIN callback.
        String agentId = "";
        if (agentArray != null && agentArray.length() > 0) {
            String currency = "";
            JSONObject sobj = agentArray.optJSONObject(0);
            if (sobj != null) {
                currency = sobj.optString("receiveCurrency");
                agentId = sobj.optString("receiveAgentID");
            }
        }

        // A quotation request from an earlier attempt is cancelled before a new one can start.
        if (pendingQuoteRequest != null) {
            pendingQuoteRequest.cancel();
            pendingQuoteRequest = null;
        }

        // Checked after the cancel, so with no model a pending quotation is still cancelled but no
        // PIN screen opens.
        if (quotationModel == null) {
            return;
        }

        quotationModel.addField("consumerId", ChatContactManager.getInstance().getLinkedAccountNumber());
        quotationModel.addField("customerID", ChatContactManager.getInstance().getLinkedAccountNumber());
        quotationModel.addField("eWalletVAT", "0");
        // saveReceiverFlag is "true" only when the checkbox is checked; initContext starts it
        // unchecked.
        quotationModel.addField("saveReceiverFlag", (!saveBeneficiaryCheckBox.getChecked() ? "false" : "true"));

        String transactionId = quotationModel.getTransactionId();
        String receiverId = quotationModel.getSavedReceiverId();
        // Without a network the method stops after the model has already been filled, and the PIN
        // screen is not shown.
        if (!DataValidator.getInstance().checkNetworkForAction(null)) {
            return;
        }

        VerifyEWalletPinView pinView = new VerifyEWalletPinView(getContext());
        pinView.setActionType(VerifyEWalletPinView.ActionType.INTERNATIONAL_REMITTANCE);
        // The receiver, agent, transaction and amount are captured now, while quotationModel is
        // read from the view later, when the PIN arrives.
        pinView.listener = new PinVerifiedCallback(this, receiverId, agentId, transactionId, sendAmount);
        setNavigationViewItemState(pinView, true);
    }

    /**
     * Creates the scroll container and the loader overlay. The checkbox, heading and continue
     * button are only created here; buildFieldViews places them into contentLayout later, so the
     * form area stays empty until fields arrive.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new NestedScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        // Added after the scroll view and raised by elevation, so the loader draws above the form.
        loadingView = new LoaderPopupView(context);
        loadingView.setElevation(dpToPx(5));
        addView(loadingView);

        saveBeneficiaryCheckBox = new CheckBoxView(context);
        saveBeneficiaryCheckBox.setText(localize("save_beneficiary"));
        saveBeneficiaryCheckBox.setChecked(false);

        additionalDetailsLabel = new TextView(context);
        additionalDetailsLabel.setText(localize("additional_details"));
        additionalDetailsLabel.setEllipsize(TextUtils.TruncateAt.END);
        additionalDetailsLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        continueButton = new PrimaryButton(context);
        continueButton.setText(localize("continue"));
        final BeneficiaryDetailsView owner = this;
        continueButton.setOnTapListener(view -> owner.onContinueTapped(view));

        applyColors();
        updateLayout();
    }

    private void onContinueTapped(BaseView view) {
        submitForm();
    }

    /**
     * Cancels both outstanding requests and clears the handles, so submitForm and setData find
     * nothing pending.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (pendingQuoteRequest != null) {
            pendingQuoteRequest.cancel();
            pendingQuoteRequest = null;
        }
        if (pendingDataRequest != null) {
            pendingDataRequest.cancel();
            pendingDataRequest = null;
        }
    }

    /**
     * Forwards the theme to the loader, the continue button and every field view, and reapplies
     * colours for the rest.
     */
    @Override
    public void onThemeChanged(String isDarkTheme) {
        super.onThemeChanged(isDarkTheme);
        if (loadingView != null) {
            loadingView.onThemeChanged(isDarkTheme);
        }

        if (continueButton != null) {
            continueButton.onThemeChanged(isDarkTheme);
        }

        applyColors();

        if (fieldViews != null) {
            for (TextFieldView textFieldView : fieldViews) {
                textFieldView.onThemeChanged(isDarkTheme);
            }
        }
    }

    /**
     * Replaces the form with views for formArray. Fields are grouped by displayOrder (0 when
     * missing) into two sorted maps, regular and special, with input order kept inside one order
     * value. addSortedFields then flattens the regular fields first and the special ones after.
     * For example, orders B=1, A=2, sourceoffunds=1, receiversourceoffunds=0 and
     * relationshiptoreceiver=3 give B, A, receiversourceoffunds, relationshiptoreceiver, since
     * only the first source-of-funds name is kept. A null or empty array leaves contentLayout
     * empty, without the continue button, and keeps the previous fieldViews.
     */
    protected void buildFieldViews(JSONArray formArray) {
        this.contentLayout.removeAllViews();
        if (formArray == null || formArray.length() == 0) {
            return;
        }

        this.fieldViews = new ArrayList<TextFieldView>();
        int size = formArray.length();
        JSONObject map = new JSONObject();
        JSONObject map2 = null;
        int marginTop = dpToPx(24);
        int additionalDetailsTopMargin = dpToPx(24 + 14);

        TreeMap<Integer, JSONArray> fieldsMap = new TreeMap<Integer, JSONArray>();
        map2 = new JSONObject();
        TreeMap<Integer, JSONArray> specialFieldsMap = new TreeMap<Integer, JSONArray>();
        map2 = new JSONObject();
        // Each object goes into the special or the regular map under its displayOrder; several
        // fields with the same order share one array in arrival order.
        for (int i = 0; i < size; i++) {
            map = formArray.optJSONObject(i);
            if (map != null) {
                int order = map.optInt("displayOrder");
                String fieldName = map.optString("fieldName").toLowerCase();
                boolean isPhoneField = fieldName.equalsIgnoreCase("receiverPhone");
                boolean isCountryCodeField = fieldName.equalsIgnoreCase("receiverPhoneCountryCode");
                boolean isSourceOfFundsField = fieldName.equalsIgnoreCase("sourceoffunds");
                boolean isReceiverSourceOfFundsField = fieldName.equalsIgnoreCase("receiversourceoffunds");

                JSONArray displayArray = null;
                boolean isSpecial = SPECIAL_FIELD_NAMES.contains(fieldName);
                if (isSpecial) {
                    if (specialFieldsMap.containsKey(order)) {
                        displayArray = specialFieldsMap.get(order);
                    } else {
                        displayArray = new JSONArray();
                    }
                } else {
                    if (fieldsMap.containsKey(order)) {
                        displayArray = fieldsMap.get(order);
                    } else {
                        displayArray = new JSONArray();
                    }
                }

                if (displayArray != null) {
                    displayArray.put(map);
                    if (isSpecial) {
                        specialFieldsMap.put(order, displayArray);
                    } else {
                        fieldsMap.put(order, displayArray);
                    }
                }
            }
        }

        JSONArray formFields = new JSONArray();
        JSONObject deduplicationMap = new JSONObject();
        // Regular fields first, leaving out the SPECIAL_FIELD_NAMES fields
        addSortedFields(formFields, fieldsMap, deduplicationMap, true);

        // Then the SPECIAL_FIELD_NAMES fields (relationship, purpose, source of funds)
        addSortedFields(formFields, specialFieldsMap, deduplicationMap, false);
        // Each remaining field becomes one view appended to contentLayout in this final order.
        int count = formFields.length();
        for (int i = 0; i < count; i++) {
            JSONObject formInfoObj = formFields.optJSONObject(i);
            if (formInfoObj == null) {
                continue;
            }

            String dataType = formInfoObj.optString("dataType");
            String fieldCategory = formInfoObj.optString("fieldCategory");
            String fieldName = formInfoObj.optString("fieldName").toLowerCase();
            String enumerated = formInfoObj.optString("enumerated");
            TextFieldView formNumberSelector = null;
            // enumerated "true" forces a selector whatever the dataType. Otherwise only the string
            // and enum data types get a view, and a field of any other type is left out of both
            // the form and fieldViews.
            if (enumerated.equalsIgnoreCase("true")) {
                formNumberSelector = new SelectorCell(getContext());
            } else {
                switch (dataType.toLowerCase()) {
                    case "string":
                        formNumberSelector = new TextFieldView(getContext());
                        break;
                    case "enum":
                        formNumberSelector = new SelectorCell(getContext());
                        break;
                }
            }
            if (formNumberSelector == null) {
                continue;
            }
            formNumberSelector.listener = this;
            // Views built before setSavedBeneficiary is called receive null here and are not
            // updated afterwards.
            formNumberSelector.setSavedBeneficiary(savedBeneficiary);
            formNumberSelector.setData(formInfoObj);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The heading is inserted once, before the first special field. removeAllViews at the
            // top detached it, so getParent() is null again on every rebuild. For a new
            // beneficiary the save checkbox goes just above the heading; with a saved one the
            // checkbox is not added and its params collapse to zero height.
            if (
                    SPECIAL_FIELD_NAMES.contains(fieldName) && additionalDetailsLabel.getParent() == null
            ) {

                LinearLayout.LayoutParams additionalDetailsLabellayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        dpToPx(44)
                );
                additionalDetailsLabellayoutParams.setMarginStart(dpToPx(12));
                additionalDetailsLabellayoutParams.topMargin = dpToPx(28 - 8);

                if (savedBeneficiary == null) {
                    this.contentLayout.addView(saveBeneficiaryCheckBox);
                } else {
                    additionalDetailsLabellayoutParams.topMargin = 0;
                    additionalDetailsLabellayoutParams.height = 0;
                }
                // These 44dp params are the checkbox's, whatever the variable name says; the
                // heading gets the wrap-content params built below.
                saveBeneficiaryCheckBox.setLayoutParams(additionalDetailsLabellayoutParams);

                LinearLayout.LayoutParams checkboxlayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                checkboxlayoutParams.topMargin = dpToPx(16 + 21);
                checkboxlayoutParams.setMarginStart(dpToPx(15));
                additionalDetailsLabel.setLayoutParams(checkboxlayoutParams);
                // The heading must be detached before addView, which throws if a view still has a
                // parent.
                removeViewFromParent(additionalDetailsLabel);
                this.contentLayout.addView(additionalDetailsLabel);

                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // The first special field gets a 26dp top margin instead of the 24dp used for
                // every other field.
                params.topMargin = dpToPx(8 + 18);
            } else {
                params.topMargin = marginTop;
            }
            formNumberSelector.setLayoutParams(params);
            this.contentLayout.addView(formNumberSelector);
            TextFieldView finalView = formNumberSelector;

            if (
                    !this.fieldViews.contains(finalView)
            ) {
                this.fieldViews.add(finalView);
            }
        }

        // The continue button always ends the form; on tablets it is narrowed to 320dp and
        // centred.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(50)
        );
        if (isTablet()) {
            params.width = dpToPx(320);
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }
        params.topMargin = dpToPx(24);
        params.bottomMargin = dpToPx(16);
        params.setMarginStart(dpToPx(24));
        params.setMarginEnd(dpToPx(24));
        this.continueButton.setLayoutParams(params);
        // Detached first because the same button is re-added on every rebuild.
        this.continueButton.removeFromParent();
        this.contentLayout.addView(this.continueButton);
    }



    // Helper method to process fields from the TreeMap and add them to the formFields array

    protected void addSortedFields(JSONArray full, TreeMap<Integer, JSONArray> fieldsMap, JSONObject seenFieldNames, boolean isFirstPass) {
        // Appends the maps' fields to full. seenFieldNames records each lower-cased name added and
        // is shared by both passes, so a name taken in the first pass is skipped in the second,
        // and a repeat inside one pass is skipped too.
        if (full == null || fieldsMap == null || seenFieldNames == null) {
            return;
        }

        // TreeMap iteration yields the keys in ascending displayOrder.
        for (Integer order : fieldsMap.keySet()) {
            JSONArray formArray = fieldsMap.get(order);
            if (formArray == null || formArray.length() <= 0) {
                continue;
            }

            int arraySize = formArray.length();
            for (int j = 0; j < arraySize; j++) {
                JSONObject formInfo = formArray.optJSONObject(j);
                if (formInfo == null) {
                    continue;
                }

                String fieldName = formInfo.optString("fieldName").toLowerCase();
                boolean isSourceOfFundsField = fieldName.equalsIgnoreCase("sourceoffunds");
                boolean isReceiverSourceOfFundsField = fieldName.equalsIgnoreCase("receiversourceoffunds");

                // Pass 1 (isFirstPass=true): skip fields in the SPECIAL_FIELD_NAMES list.
                // Pass 2 (isFirstPass=false): take every field not yet seen.
                boolean isSpecialField = SPECIAL_FIELD_NAMES.contains(fieldName);
                if (isFirstPass && isSpecialField) {
                    continue; // In Pass 1, skip special fields
                }

                // --- Deduplication Check ---

                boolean sourceFieldAlreadySeen = seenFieldNames.has("sourceoffunds") ||
                        seenFieldNames.has("receiversourceoffunds");

                // This check applies only to the two source-of-funds names: whichever of
                // sourceoffunds or receiversourceoffunds comes first is kept and the other is
                // dropped.
                if (
                        isSourceOfFundsField || isReceiverSourceOfFundsField)

                    if (sourceFieldAlreadySeen) {
                        continue; // Only one source-of-funds field is added
                    }
                if (seenFieldNames.has(fieldName)) {
                    continue; // Skip if any other field is a duplicate
                }

                // Add the field to the combined array
                full.put(formInfo);
                // Mark the field name as seen
                JsonUtils.putString(seenFieldNames, fieldName, "");
            }
        }

    }

    /**
     * Stores the delivery option, then asks for its beneficiary fields. With no network it returns
     * before the loader is shown. Otherwise the loader runs for up to 30 s and sets the navigation
     * flag on timeout; FieldInfoCallback hides it when a response arrives. So when agents is
     * missing or empty, or its first entry is not an object, no request starts and the loader
     * stays until the timeout.
     */
    @Override
    public void setData(JSONObject map) {
        super.setData(map);
        if (!DataValidator.getInstance().checkNetworkForAction(null)) {
            return;
        }

        loadingView.showTimed(new LoaderPopupView.DismissCallback() {
            @Override
            public void onTimeout() {
                setNavigationFlag(true);
            }
        }, 30 * 1000);
        if (map != null) {
            Logger2.error(TAG, "");
            // The option id is recorded as deliveryOption only if setQuotationModel ran earlier.
            String key = map.optString("id");
            if (quotationModel != null) {
                quotationModel.addField("deliveryOption", key);
            }
            JSONArray agentArray = map.optJSONArray("agents");
            String countryCode = map.optString("countryCode");
            // sendAmount is read as a string here, while submitForm reads the same key as a
            // double.
            String prNumber = map.optString("sendAmount");

            String agentId = "";
            if (agentArray != null && agentArray.length() > 0) {
                String currency = "";
                int count = agentArray.length();
                JSONObject sobj = agentArray.optJSONObject(0);
                if (sobj != null) {
                    currency = sobj.optString("receiveCurrency");
                    agentId = sobj.optString("receiveAgentID");
                } else {
                    return;
                }

                // A field request that is still pending is cancelled, so only the latest one
                // loads the form.
                if (pendingDataRequest != null) {
                    pendingDataRequest.cancel();
                    pendingDataRequest = null;
                }

                // The first agent's receive currency and agent id, the country code and the option
                // id are sent with the request. The handle is kept so cancelLoading and the next
                // setData can cancel it.
                pendingDataRequest = ServiceManager.getInstance().messageManager.getFieldsForProducts(
                        prNumber,
                        currency,
                        countryCode,
                        key,
                        agentId,
                        null,
                        new FieldInfoCallback(this)
                );
            }
        }
    }

    public void setQuotationModel(TransferDetails quotationModel) {
        this.quotationModel = quotationModel;
    }

    /**
     * Hides the save checkbox when a saved receiver is given; passing null does not show it again.
     * Call this before the field list arrives, because buildFieldViews gives the value to each
     * field only when it creates that field.
     */
    public void setSavedBeneficiary(JSONObject savedBeneficiaryJson) {
        this.savedBeneficiary = savedBeneficiaryJson;
        if (savedBeneficiary != null) {
            saveBeneficiaryCheckBox.hide();
            updateLayout();
        }
    }

    /**
     * Sum of fee.amount, a VAT amount and sendamount.amount from one quote, each treated as 0 when
     * missing or not numeric. VAT counts only if the first taxdetail entry is named CUSTOM_VAT in
     * any case, and its value sits one level deeper, in amount.amount. Example: fee 2.5,
     * CUSTOM_VAT 0.375 and send 100 give 102.875. jsonObject must be non-null because it is
     * dereferenced directly.
     */
    public double calculateTotalCharges(JSONObject jsonObject) {
        double feeAmount = 0.0;
        double vatAmount = 0.0;
        double phoneAmount = 0.0;

        feeAmount = 0;
        JSONObject feeObject = jsonObject.optJSONObject("fee");
        if (feeObject != null) {
            feeAmount = feeObject.optDouble("amount");
            if (Double.isNaN(feeAmount)) {
                feeAmount = 0;
            }
        }

        JSONObject taxObj = jsonObject.optJSONObject("taxdetails");
        if (taxObj != null) {
            JSONArray array = taxObj.optJSONArray("taxdetail");
            if (array != null && array.length() > 0) {
                JSONObject vatObj = array.optJSONObject(0);
                if (vatObj != null) {
                    String vatName = vatObj.optString("name");
                    if (vatName != null && vatName.equalsIgnoreCase("CUSTOM_VAT")) {
                        JSONObject vatAmountObj = vatObj.optJSONObject("amount");
                        if (vatAmountObj != null) {
                            vatAmount = vatAmountObj.optDouble("amount");
                            if (Double.isNaN(vatAmount)) {
                                vatAmount = 0;
                            }
                        }
                    }
                }
            }
        }

        JSONObject sendObj = jsonObject.optJSONObject("sendamount");
        if (sendObj != null) {
            phoneAmount = sendObj.optDouble("amount");
            if (Double.isNaN(phoneAmount)) {
                phoneAmount = 0;
            }
        }

        return feeAmount + vatAmount + phoneAmount;
    }

    /**
     * The scroll view and the loader share one params object with a 56dp top margin, which leaves
     * that band at the top uncovered; contentLayout fills the width and grows with its children.
     */
    protected void updateLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        params.topMargin = dpToPx(56);
        this.scrollView.setLayoutParams(params);
        this.loadingView.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        this.contentLayout.setLayoutParams(params);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(localize("beneficiary_details"), true);
    }

    /**
     * Only a non-animated disappearance cancels the pending requests and hides the loader; an
     * animated one leaves them running.
     */
    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        if (!animated) {
            cancelLoading();
            loadingView.hide();
        }
    }

}
