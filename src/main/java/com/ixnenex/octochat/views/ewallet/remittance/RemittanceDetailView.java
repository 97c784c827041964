/*
 * Shows an international remittance transaction on top of EWalletTransactionDetailView, adding
 * rows for status, country, service, account number, bank, SWIFT and a second transaction id.
 * setData fills rows from the transaction JSON. setStatusData, or the reply to refreshStatus, then
 * lays the remittance status over it: it maps status codes to localized words in the summary
 * header and also sets the sent date, receive amount and transaction id. Rows are shown or hidden
 * first, and applyLayoutParams must run afterwards because hidden rows get zero height there. A
 * non-animated appearance with no status data yet fetches the status behind a loader, and a
 * non-animated disappearance cancels that request.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.image.RequestHandle;
import app.payments.EWalletTransactionDetailView;
import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;
import app.util.CommonUtils;

import com.blongho.country_data.Country;
import com.blongho.country_data.World;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.DateUtils2;

public class RemittanceDetailView extends EWalletTransactionDetailView {
	protected SettingsTextRowView statusRow;
    protected SettingsTextRowView countryRow;
    protected SettingsTextRowView serviceRow;
    protected SettingsTextRowView ibanRow;
    protected SettingsTextRowView bankNameRow;
    protected SettingsTextRowView swiftRow;
    /**
     * Filled from financialTransactionId in the status data and hidden when that value is empty.
     */
    protected SettingsTextRowView transactionIdRow2;

	/**
	 * Running status request; an earlier one is cancelled when a new refresh starts, and it is
	 * cleared in the callback or on cancel.
	 */
	protected RequestHandle fetchStatusRequest;

    /**
     * Status passed to setStatusData; while it is null, a non-animated viewWillAppear fetches the
     * status.
     */
    public JSONObject statusData;

     protected LoaderPopupView loadingView;
     /**
      * First the time of the last status update, then replaced by the parsed dateTimeSent when one
      * is present.
      */
     protected Date lastUpdated;


    public RemittanceDetailView(@NonNull Context context) {
		super(context);
	}

    @Override
    protected void initContext(Context context)
    {
        // Country data is prepared before setData looks up country codes with
        // World.getCountryFrom.
        App.instance.initWorldData();

        // create loader
        loadingView = new LoaderPopupView(context);
        loadingView.setElevation(dpToPx(5));

        // build status
        statusRow = new SettingsTextRowView(context);

        // build country
        countryRow = new SettingsTextRowView(context);

        // build service
        serviceRow = new SettingsTextRowView(context);

        // build iban number
        ibanRow = new SettingsTextRowView(context);

        // build bank
        bankNameRow = new SettingsTextRowView(context);

        // build swift
        swiftRow = new SettingsTextRowView(context);

        // transaction Id
        transactionIdRow2 = new SettingsTextRowView(context);

        // init base
        super.initContext(context);

        // remove
        checkBalanceButton.removeFromParent();
        // Both buttons are detached here and added back after the new rows below, so they end up
        // last in contentLayout.
        getHelpButton.removeFromParent();

        // status update
        statusRow.setText(localize("status_update"));
        statusRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false keeps the content visible while the loader runs.
                refreshStatus(false);
            }
        });
        statusRow.setBackgroundColor(Color.WHITE);

        // country
        countryRow.setText(localize("country"));
        countryRow.setBackgroundColor(Color.WHITE);
        contentLayout.addView(countryRow);

        // service menu
        serviceRow.setText(localize("service"));
        serviceRow.setBackgroundColor(Color.WHITE);
        contentLayout.addView(serviceRow);

        // iban number
        ibanRow.setText(localize("iban_number_title"));
        ibanRow.setBackgroundColor(Color.WHITE);
        contentLayout.addView(ibanRow);

        // bank menu
        bankNameRow.setText(localize("bank_name"));
        bankNameRow.setBackgroundColor(Color.WHITE);
        contentLayout.addView(bankNameRow);

        // swift
        swiftRow.setText(localize("swift_code"));
        swiftRow.setBackgroundColor(Color.WHITE);
        contentLayout.addView(swiftRow);

        // add transaction id
        transactionIdRow2 = new SettingsTextRowView(context);
        transactionIdRow2.setTitle(localize("moneygram_transaction_id"));
        transactionIdRow2.setBackgroundColor(Color.WHITE);
        contentLayout.addView(transactionIdRow2);

        // add buttons
        contentLayout.addView(checkBalanceButton);
        contentLayout.addView(getHelpButton);

        // add loader
        addView(loadingView);
        // Added last so the loader sits above the content, and hidden until a refresh starts.
        loadingView.hide();

        // add separator
        if (paidToRow != null)
            paidToRow.showSeparator();
    } // end initContext

	@Override
	protected void onViewsCreated() {
        contentLayout.addView(statusRow);
        // statusRow is placed in contentLayout here but kept hidden.
        statusRow.hide();
	}

    @Override
    protected void applyLayoutParams() {
        // hp is the gap above the check balance button, and height is the fixed height of every
        // detail row.
        int hp = dpToPx(24);
        int vp = dpToPx(16);
        int height = dpToPx(48);

        // apply base
        super.applyLayoutParams();

        // layout status row
        ViewGroup.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Hidden rows keep their place in contentLayout with height zero. The params are rebuilt
        // on every call, so any change to a row's visibility needs another applyLayoutParams.
        if (statusRow.isHidden()) ((LinearLayout.LayoutParams) statusParams).height = 0;
        statusRow.setLayoutParams(statusParams);

        // country
        ViewGroup.LayoutParams countryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        if (countryRow.isHidden()) ((LinearLayout.LayoutParams) countryParams).height = 0;
        countryRow.setLayoutParams(countryParams);

        // service
        ViewGroup.LayoutParams serviceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        if (serviceRow.isHidden()) ((LinearLayout.LayoutParams) serviceParams).height = 0;
        serviceRow.setLayoutParams(serviceParams);

        // iban
        ViewGroup.LayoutParams ibanParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        if (ibanRow.isHidden()) ((LinearLayout.LayoutParams) ibanParams).height = 0;
        ibanRow.setLayoutParams(ibanParams);

        // bank
        ViewGroup.LayoutParams bankNameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        if (bankNameRow.isHidden()) ((LinearLayout.LayoutParams) bankNameParams).height = 0;
        bankNameRow.setLayoutParams(bankNameParams);

        // swift
        ViewGroup.LayoutParams swiftParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        if (swiftRow.isHidden()) ((LinearLayout.LayoutParams) swiftParams).height = 0;
        swiftRow.setLayoutParams(swiftParams);

        // transaction id
        ViewGroup.LayoutParams transactionIdParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        if (transactionIdRow2.isHidden()) ((LinearLayout.LayoutParams) transactionIdParams).height = 0;
        transactionIdRow2.setLayoutParams(transactionIdParams);

        // check balance
        LinearLayout.LayoutParams checkBalanceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        checkBalanceParams.topMargin = hp;
        checkBalanceButton.setLayoutParams(checkBalanceParams);

        // loader layout
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The loader covers the whole view below a 56dp offset.
        containerLayoutParams.topMargin = dpToPx(56);
        loadingView.setLayoutParams(containerLayoutParams);
    } // end applyLayoutParams

    @Override
    public void setData(JSONObject data)
    {
        String accountNumber, serviceCode, country, bankCode;

        // set data
        this.data = data;

        // add transaction detail
		setImtTransactionDetail(data);

        // ----------------------------------------------------------------
        // account number row
        accountNumber = data.optString("accountNumber");
        String deliveryOption = data.optString("deliveryOption");

        // hide iban
        ibanRow.hide();
        // The literal "null" is treated like an empty value, because optString turns a JSON null
        // into that string.
        if (!accountNumber.isEmpty()
        && !accountNumber.equalsIgnoreCase("null")) {
            ibanRow.setHint(accountNumber);
            ibanRow.show();
        }

        // The title is always the account-number label. For DIRECT_TO_ACCT, a value that passes as
        // a phone number is shown formatted; otherwise the raw value from above stays.
        ibanRow.setText(localize("account_number_title"));
        if(deliveryOption.equalsIgnoreCase("DIRECT_TO_ACCT")) {
            if(CommonUtils.isValidPhoneNumber(accountNumber))
                ibanRow.setHint(CommonUtils.formatPhoneNumber(accountNumber));
            else {
                ibanRow.setText(localize("account_number_title"));
            }
        }

        // ----------------------------------------------------------------
        // service row
        serviceCode = data.optString("receiveAgentID");
        country = data.optString("receiverCountry");
        // The service label depends only on the delivery option; an empty label hides the row.
        String localizedServiceName = PaymentViewsRouter.getInstance().paymentMethodLabel(deliveryOption, false);
        if (localizedServiceName.isEmpty()) {
            serviceRow.hide();
        } else {
            serviceRow.show();
        }
        serviceRow.setHint(localizedServiceName);

        if (!serviceCode.isEmpty()){
            JSONObject serviceData = ServiceManager.getInstance().messageManager.getProducts(country);
             if (serviceData != null) {
                 JSONArray services = null;
                 if(serviceData.optJSONArray(deliveryOption) != null)
                     services = serviceData.optJSONArray(deliveryOption);

                 if (services != null && services.length() > 0) {
                     JSONObject serviceDetail;
                     int numberOfServices = services.length();

                     for (int i = 0; i < numberOfServices; i++)
                         serviceDetail = services.optJSONObject(i);



                 } // end if
             } // end if
        } // end if

        // The message manager's country entry wins. Only when it is missing is the receiverCountry
        // code looked up with World and its name capitalised. If both give nothing, the row stays
        // hidden.
        JSONObject countryData = ServiceManager.getInstance().messageManager.getCountry(country);
        countryRow.hide();
        String countryName = "";
        if (countryData == null && !country.isEmpty()){
            Country countryNameObject = World.getCountryFrom(country);
            if (countryNameObject != null && countryNameObject.getName() != null && !countryNameObject.getName().isEmpty()) {
                countryName = CommonUtils.capitalize(countryNameObject.getName());
            }
        }
        if (countryData != null)
            countryName = countryData.optString("countryName");

        if (!countryName.isEmpty()) {
            countryRow.setHint(countryName);
            countryRow.show();
        }

        // setData always leaves the SWIFT and bank rows hidden.
        swiftRow.hide();

        // bank name
        bankCode = data.optString("bankName");
        bankNameRow.hide();

        // apply layout params
        applyLayoutParams();
    } // end setData

    /**
     * statusData must not be null. Other steps read the transaction data from setData, so setData
     * should come first.
     */
    public void setStatusData(JSONObject statusData) {
        String status;

        // set data
        this.statusData = statusData;

        // show status date
        lastUpdated = new Date();
        // Starts with the current time. A dateTimeSent that parses replaces it in both statusRow
        // and dateRow, while one that fails to parse leaves the current time.
        status = DateUtils2.formatDateLocalized(lastUpdated, "dd/MM/yyyy • HH:mm");
        statusRow.setHint(status);
        dateRow.setHint(status);

        statusRow.hide();

        // set amount to receive
        updateReceiveAmount();
        status = this.statusData.optString("remittanceStatus");

        Date dateSent = DateUtils2.parseDateLenient(this.statusData.optString("dateTimeSent"), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (dateSent != null) {
            lastUpdated = dateSent;
            String dateText = DateUtils2.formatDateLocalized(dateSent, "dd/MM/yyyy • HH:mm");
            statusRow.setHint(dateText);
            dateRow.setHint(dateText);
        }

        // summary header
        if (!status.isEmpty()) {
            // Known codes become localized words and unknown ones become empty, which leaves the
            // header untouched. For example, "RECVD" gives the status_received text, which is
            // placed in sent_money_status with international_remittance as the action.
            if (status.equalsIgnoreCase("AVAIL")) status = localize("status_available");
            else if (status.equalsIgnoreCase("AFR")) status = localize("status_available_for_refund");
            else if (status.equalsIgnoreCase("CANCL")) status = localize("status_cancelled");
            else if (status.equalsIgnoreCase("RECVD")) status = localize("status_received");
            else if (status.equalsIgnoreCase("REFND")) status = localize("status_refunded");
            else if (status.equalsIgnoreCase("PRCSS")) status = localize("status_processing");
            else if (status.equalsIgnoreCase("COMMITTED")) status = localize("status_committed");
            else if (status.equalsIgnoreCase("UNCOMMITTED")) status = localize("status_pending");
            else status = "";

            if( !status.isEmpty()) {
                // The header amount is the sent total from the transaction data, not from the
                // status.
                String amount = data.optString("totalAmount");
                String currency = data.optString("sendCurrency");

                String title = localize("sent_money_status").replace("$action", localize("international_remittance")).replace("$status", status);
                String amountText = DataValidator.getInstance().formatSignedAmount(amount, currency,true);
                summaryHeader.setTitleAndLink(amountText, title, status);
            }
        }


        String transactionId = this.statusData.optString("financialTransactionId");
        if (!transactionId.isEmpty()){
            transactionIdRow2.show();
            transactionIdRow2.setHint(transactionId);
        } else {
            transactionIdRow2.hide();
        }

        // apply layout params
        applyLayoutParams();
    } // end setStatusData

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // Only a non-animated appearance with no status yet fetches it, and it hides the content
        // behind the loader.
        if (!animated && (statusData == null)) {
            // fetch status
            refreshStatus(true);
        }
    } // end viewWillAppear

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // cancel pending status request
        if (!animated) {
            if (fetchStatusRequest != null) {
                fetchStatusRequest.cancel();
                fetchStatusRequest = null;
            }
        }
    } // end viewWillDisappear

    /**
     * This does nothing before setData. Without a provider reference number no request is sent,
     * and the content is shown again at once.
     */
    protected void refreshStatus(boolean showLoader) {
        String providerTxnId;

        // send only if data has been set
        if (data != null) {
            // show loader
            beginLoading(showLoader);

            providerTxnId = data.optString("providerReferenceNumber");
            if (!providerTxnId.isEmpty()) {
                // An earlier request is cancelled so that only the latest reply updates the rows.
                if (fetchStatusRequest != null) {
                    fetchStatusRequest.cancel();
                    fetchStatusRequest = null;
                }

                fetchStatusRequest = ServiceManager.getInstance().messageManager
                    .getRemittanceStatus(null, providerTxnId, new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject results) {
                            // request finished
                            fetchStatusRequest = null;

                            // post
                            postToMainThread(() -> {
	                            JSONObject statusData, responseData;
	                            String currency, amount, status;
	                            String title, amountText, dateText;
	                            Date dateSent;

	                            // hide loader
	                            showContent();


	                            // update last refresh time
	                            lastUpdated = new Date();
	                            status = DateUtils2.formatDateLocalized(lastUpdated, "dd/MM/yyyy • HH:mm");
	                            // Holds the refresh time until a parsed dateTimeSent replaces it
	                            // below.
	                            statusRow.setHint(status);

                                // Expects response.data.ResponseData. The steps inside repeat
                                // setStatusData, but the reply is not stored in statusData.
                                if (results != null) {
                                    statusData = results.optJSONObject("response");
                                    if (statusData != null) {
                                        responseData = statusData.optJSONObject("data");
                                        if (responseData != null) {
                                            responseData = responseData.optJSONObject("ResponseData");
                                            if (responseData != null) {
	                                            // status overwrite
	                                            updateReceiveAmount();
												status = responseData.optString("remittanceStatus");
												dateSent = DateUtils2.parseDateLenient(responseData.optString("dateTimeSent"), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
												if (dateSent != null) {
													lastUpdated = dateSent;
													dateText = DateUtils2.formatDateLocalized(dateSent, "dd/MM/yyyy • HH:mm");
													statusRow.setHint(dateText);
													dateRow.setHint(dateText);
												}

	                                            // Same code-to-word mapping as setStatusData; an
	                                            // unknown code leaves the summary header as it was.
	                                            if (!status.isEmpty()) {
	                                                if (status.equalsIgnoreCase("AVAIL")) status = localize("status_available");
	                                                else if (status.equalsIgnoreCase("AFR")) status = localize("status_available_for_refund");
	                                                else if (status.equalsIgnoreCase("CANCL")) status = localize("status_cancelled");
	                                                else if (status.equalsIgnoreCase("RECVD")) status = localize("status_received");
	                                                else if (status.equalsIgnoreCase("REFND")) status = localize("status_refunded");
	                                                else if (status.equalsIgnoreCase("PRCSS")) status = localize("status_processing");
	                                                else if (status.equalsIgnoreCase("COMMITTED")) status = localize("status_committed");
	                                                else if (status.equalsIgnoreCase("UNCOMMITTED")) status = localize("status_pending");
	                                                else status = "";

	                                                if (!status.isEmpty()) {
		                                                amount = data.optString("totalAmount");
		                                                currency = data.optString("sendCurrency");

		                                                title = localize("sent_money_status").replace("$action", localize("international_remittance")).replace("$status", status);
		                                                amountText = DataValidator.getInstance().formatSignedAmount(amount, currency,true);
		                                                summaryHeader.setTitleAndLink(amountText, title, status);
	                                                }
	                                            }

	                                            String transactionId = responseData.optString("financialTransactionId");
	                                            if (!transactionId.isEmpty()){
		                                            transactionIdRow2.show();
		                                            transactionIdRow2.setHint(transactionId);
	                                            } else {
		                                            transactionIdRow2.hide();
	                                            }
                                            } // end if
                                        } // end if
                                    } // end if
                                } // end if

	                            // Runs on every reply so that rows shown or hidden above get their
	                            // heights.
	                            applyLayoutParams();
                            });
                        } // end onJsonObject
                    });
            } else {
                showContent();
            } // end if
        } // end if
    } // end refreshStatus

    protected void showContent() {
        loadingView.hide();
        contentLayout.setVisibility(View.VISIBLE);
    } // end showContent

    protected void beginLoading(boolean showLoader){
        // The loader is shown in both cases; showLoader only decides whether the content is hidden
        // behind it.
        loadingView.showTimed(null, 30000);
        if (showLoader) {
            contentLayout.setVisibility(View.GONE);
        }

    } // end beginLoading

    /**
     * Does nothing before setData. The receive amount and currency come from the transaction data,
     * and the row is hidden when their joined text is null or empty.
     */
    protected void updateReceiveAmount() {
        if (data == null)
            return;

        String amount = data.optString("receiveAmount");
        String currency = data.optString("receiveCurrency");
        String amountText = DataValidator.getInstance().concatWithSpace(currency, amount);

        if (amountText != null && !amountText.isEmpty()) {
                amountReceivedRow.show();

                amountReceivedRow.setHint(amountText);
            }else{
                amountReceivedRow.hide();
            }
    }
	
} // end RemittanceDetailView
