/*
 * Holds the fields of one bill or top-up payment and turns them into the JSON body sent to a
 * service provider. The constructor sets the provider and account identity. Setters add the
 * amount, inquiry ids, pin and product data later, so buildJson reflects only what was set before
 * it is called. buildJson writes the fixed keys, then an additionalInfo array whose Name/Value
 * entries depend on the serviceProvider code, then each optional field only when it is non-empty.
 * PAYMENT_BY_INQUIRY maps each inquiry operation name to its payment operation.
 */
package app.payment;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.error.DebugLog;
import app.ewallet.DataValidator;
import app.json.JsonUtils;
import com.ixnenex.octochat.backend.managers.ServiceManager;

public class PaymentRequest {

    private String senderAccount;
    private String receiverAccount;
    private String serviceProvider;
    private String serviceProviderName;
    private String serviceId;
    private String commandActionId;
    private String billerDisplayName;
    /**
     * amount feeds only the additionalInfo entries, while topupAmount is written by buildJson as
     * its own top-level key.
     */
    private String amount;
    private String topupAmount;
    private String productType;
    private String ean;
    private String inquiryTransactionId;
    private String providerTransactionId;
    private String productDetail;
    private String pin;

    private String productDetailExtra;
    private String providerType;


    // Payment operation for each inquiry operation:
    public static final HashMap<String,String> PAYMENT_BY_INQUIRY = new HashMap<>();
    static {
        // Keys and values are operation names; looking up an inquiry not listed here gives null
        // from HashMap.get.
        PAYMENT_BY_INQUIRY.put("EtisalatRechargeInquiry",  "EtisalatRechargePayment");
        PAYMENT_BY_INQUIRY.put("EtisalatBillInquiry",      "EtisalatBillPayment");
        PAYMENT_BY_INQUIRY.put("DuRechargeInquiry",        "DuRechargePayment");
        PAYMENT_BY_INQUIRY.put("DuBillInquiry",            "DuBillPayment");
        PAYMENT_BY_INQUIRY.put("NOLRechargeInquiry",       "NOLRechargePayment");
        PAYMENT_BY_INQUIRY.put("AjmanSewerageBillInquiry", "AjmanSewerageBillPayment");
        PAYMENT_BY_INQUIRY.put("NationalBondsInquiry",     "NationalBondsPayment");
    }


    /**
     * amount, the inquiry and provider transaction ids, pin, ean and the product fields start null
     * and stay out of buildJson output until set.
     */
    public PaymentRequest(String senderAccount, String receiverAccount, String serviceProvider,
                          String serviceProviderName, String serviceId, String billerDisplayName,
                          String productType, String commandActionId) {

        super();
        this.senderAccount        = senderAccount;
        this.receiverAccount      = receiverAccount;
        this.serviceProvider      = serviceProvider;
        this.serviceProviderName  = serviceProviderName;
        this.serviceId            = serviceId;
        this.billerDisplayName    = billerDisplayName;
        this.commandActionId      = commandActionId;
        this.productType          = productType;

    }

    /**
     * Reformats through the shared ServiceManager formatter only when JsonUtils.isDouble accepts
     * the string; otherwise the raw amount is sent unchanged.
     */
    private String formatAmount() {
        String result = amount;
        if (JsonUtils.isDouble(amount)) {
            result = ServiceManager.getInstance().formatter.formatAmount(Double.parseDouble(amount));
        }
        return result;
    }

    /**
     * Converts an international number into a national one with a single leading zero. Because the
     * region is empty, only numbers carrying their own + country code can be parsed. For example,
     * "+44 7911 123456" gives national number 7911123456 and returns "07911123456". Unparseable
     * input is logged and returned unchanged, and so are null and empty input.
     */
    private String getNormalizedReceiver() {
        String result = receiverAccount;
        if (receiverAccount != null && !receiverAccount.isEmpty()) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber pn = phoneUtil.parse(receiverAccount, "");
                String nationalNumber = String.valueOf(pn.getNationalNumber());
                // getNationalNumber is a long, so any leading zero is lost in the conversion; one
                // zero is put back here.
                if (!nationalNumber.startsWith("0")) {
                    result = "0" + nationalNumber;
                } else {
                    result = nationalNumber;
                }
            } catch (NumberParseException e) {
                DebugLog.logError(e);
            }
        }
        return result;
    }

    /**
     * Builds the provider-specific Name/Value list sent as additionalInfo. A null or empty
     * provider, or any code not matched below, yields an empty array. withAmount decides whether
     * the amount entries are appended; toJson passes false.
     */
    public JSONArray getAdditionalInfo(boolean withAmount) {
        JSONArray result = new JSONArray();
        JSONObject additionalInfo = new JSONObject();
        if (serviceProvider == null || serviceProvider.isEmpty()) {
            return result;
        }
        switch (serviceProvider) {
            // Both codes share one shape: NationalNo, plus AmountPaid when withAmount is true.
            case "Etisalat.telecom.sp":
            case "airtime.telecom.sp":
                //{"Name": "NationalNo","Value": "0501234567"}, {"Name": "AmountPaid","Value": "50"}
                JsonUtils.putString(additionalInfo,"Name","NationalNo");
                JsonUtils.putString(additionalInfo,"Value", getNormalizedReceiver());
                result.put(additionalInfo);
                if (withAmount) {
                    JSONObject amountInfo = new JSONObject();
                    JsonUtils.putString(amountInfo, "Name", "AmountPaid");
                    JsonUtils.putString(amountInfo, "Value", formatAmount());
                    result.put(amountInfo);
                }
                break;
            // With withAmount set, these codes send four entries, and walletAmount carries the
            // same formatted value as amount.
            case "du.prepaid.sp":
            case "du.bill.sp":
                //[{"Name": "accountNumber", "Value": "0501234567" }]
                JsonUtils.putString(additionalInfo,"Name","accountNumber");
                JsonUtils.putString(additionalInfo,"Value", getNormalizedReceiver());
                result.put(additionalInfo);
                if (withAmount) {
                    JSONObject amountInfo = new JSONObject();
                    JsonUtils.putString(amountInfo, "Name", "amount");
                    JsonUtils.putString(amountInfo, "Value", formatAmount());
                    result.put(amountInfo);

                    JSONObject senderInfo = new JSONObject();
                    JsonUtils.putString(senderInfo, "Name", "walletNumber");
                    JsonUtils.putString(senderInfo, "Value", senderAccount);
                    result.put(senderInfo);

                    JSONObject floatInfo = new JSONObject();
                    JsonUtils.putString(floatInfo, "Name", "walletAmount");
                    JsonUtils.putString(floatInfo, "Value", formatAmount());
                    result.put(floatInfo);
                }
                break;
            // Unlike the other cases, the topupAmount entry is always added here; with withAmount
            // false its Value is passed to JsonUtils.putString as null.
            case "nol.sp":
                JsonUtils.putString(additionalInfo,"Name","cardTag");
                JsonUtils.putString(additionalInfo,"Value", getNormalizedReceiver());
                result.put(additionalInfo);

                String topUpValue = null;
                if (withAmount) {
                    topUpValue = formatAmount();
                }
                JSONObject topUpInfo = new JSONObject();
                JsonUtils.putString(topUpInfo,"Name","topupAmount");
                JsonUtils.putString(topUpInfo,"Value", topUpValue);
                result.put(topUpInfo);

                break;
            // This code sends the raw receiverAccount rather than the normalised number, and never
            // sends an amount.
            case "ajman.sew.sp":
                JSONObject additionalSewageInfo = new JSONObject();
                JsonUtils.putString(additionalSewageInfo, "Name", "accountNumber");
                JsonUtils.putString(additionalSewageInfo, "Value", receiverAccount);
                result.put(additionalSewageInfo);
                break;

            default:
                // Do nothing
                break;
        }


        return result;
    }

    /**
     * The fixed keys are written even when their values are null, while the optional keys below
     * appear only when non-empty. The local receiverAccount shadows the field and holds the first
     * element of DataValidator.parseContactName. getAdditionalInfo still reads the unparsed field.
     */
    public JSONObject buildJson(boolean withAmount) {
        JSONObject result = new JSONObject();
        DataValidator dataValidator = DataValidator.getInstance();
        String receiverAccount = dataValidator.parseContactName(this.receiverAccount).first;

        JsonUtils.putString(result, "senderaccountNoFri", senderAccount);
        JsonUtils.putString(result, "receivingaccountNofri", receiverAccount);

        JsonUtils.putString(result, "serviceProvider", serviceProvider);
        JsonUtils.putString(result, "serviceProviderName", serviceProviderName);
        JsonUtils.putString(result, "serviceId", serviceId);
        if (commandActionId != null && !commandActionId.isEmpty()) {
            JsonUtils.putString(result, "commandActionId", commandActionId);
        }

        JsonUtils.putString(result, "billerDisplayName", billerDisplayName);
        JsonUtils.putObject(result, "additionalInfo", getAdditionalInfo(withAmount));

        // inquiryTransactionId:
        if (inquiryTransactionId != null && !inquiryTransactionId.isEmpty()) {
            // The JSON key ends in capital ID, unlike the field name.
            JsonUtils.putString(result, "inquiryTransactionID", inquiryTransactionId);
        }

        if (topupAmount != null && !topupAmount.isEmpty()) {
            JsonUtils.putString(result, "topupAmount", topupAmount);
        }

        if (productDetail != null && !productDetail.isEmpty()) {
            JsonUtils.putString(result, "productDetail", productDetail);
        }

        if (providerTransactionId != null && !providerTransactionId.isEmpty()) {
            JsonUtils.putString(result, "providerTransactionId", providerTransactionId);
        }

        if (pin != null && !pin.isEmpty()) {
            JsonUtils.putString(result, "pin", pin);
        }

        if (ean != null && !ean.isEmpty()) {
            JsonUtils.putString(result, "ean", ean);
        }

        // Written after productDetail under the same key, so when both are set this value replaces
        // it.
        if (productDetailExtra != null && !productDetailExtra.isEmpty()) {
            JsonUtils.putString(result, "productDetail", productDetailExtra);
        }

        if (providerType != null && !providerType.isEmpty()) {
            JsonUtils.putString(result, "providerType", providerType);
        }

        return result;
    }

    public String getCommandActionId() {
        return commandActionId;
    }

    /**
     * Serialises without amount entries in additionalInfo; callers that need them use
     * buildJson(true).
     */
    public JSONObject toJson() {
        return buildJson(false);
    }

    public String getReceiverAccount() {
        return receiverAccount;
    }

    public String getSenderAccount() {
        return senderAccount;
    }

    public String getServiceProviderName() {
        return serviceProviderName;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCommandActionId(String commandActionId) {
        this.commandActionId = commandActionId;
    }

    public void setProductDetail(String productDetail) {
        this.productDetail = productDetail;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public void setInquiryTransactionId(String inquiryTransactionId) {
        this.inquiryTransactionId = inquiryTransactionId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setProductDetailExtra(String productDetailExtra) {
        this.productDetailExtra = productDetailExtra;
    }

    public void setProviderTransactionId(String providerTransactionId) {
        this.providerTransactionId = providerTransactionId;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public void setReceiverAccount(String receiverAccount) {
        this.receiverAccount = receiverAccount;
    }

    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount;
    }

    public void setTopupAmount(String topupAmount) {
        this.topupAmount = topupAmount;
    }
}
