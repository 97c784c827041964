package app.smiles;

import app.util.CommonUtils;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.model.ChatContactManager;

import app.ewallet.DataValidator;

import app.json.DateUtils2;
import app.json.JsonUtils;

import java.util.Date;

import org.json.JSONObject;

import app.config.ThemeHelper;

/**
 * Transaction item wrapper for Smiles transactions.
 * Provides convenient access to transaction data in JSONObject format.
 */
public class TransactionItem {

    public JSONObject transaction;

    /**
     * Get the display amount from transaction (handles both points and money).
     * @return String formatted amount based on payment method
     */
    public String getDisplayAmount() {
        String spendValue = getSpendValue();
        String paymentMethod = getPaymentMethod();
        // A fullPoints entry whose points are not an integer returns empty and never falls back to
        // spendValue.
        if(!isZeroPoints() && paymentMethod!=null && !paymentMethod.isEmpty() && paymentMethod.equalsIgnoreCase("fullPoints")){
            String pointsValue = getPointsValue();
            if(pointsValue!=null&&!pointsValue.isEmpty()&&JsonUtils.isInt(pointsValue)){
                return pointsValue + " " + ThemeHelper.getString("point_transaction_abbreviation");
            }
        } else if(spendValue!=null&&!spendValue.isEmpty()&&JsonUtils.isDouble(spendValue)){
            double value = Double.parseDouble(spendValue);
            return DataValidator.getInstance().formatAedTwoDecimals(value);
        }
        return "";
    }

    /**
     * Get the signed display amount from transaction (handles both points and money).
     * @return String formatted signed amount based on payment method
     */
    public String getSignedAmount() {
        final String amount = getDisplayAmount();
        JSONObject transactionType = getTransactionType();
        if(transactionType!=null){
            String transactionTypeValue = transactionType.optString("value");
            if(!transactionTypeValue.isEmpty()&&(transactionTypeValue.equalsIgnoreCase("accrual")||transactionTypeValue.equalsIgnoreCase("earning"))){
                return amount.startsWith("+")?amount:"+ "+amount;
            }
        }
        return amount!=null ? (amount.startsWith("-")?amount:"- "+amount) : "";
    }

    /**
     * Get the spend value from transaction.
     * @return String spend value
     */
    public String getSpendValue() {
        return transaction != null ? transaction.optString("spendValue") : "";
    }

    /**
     * Get the transaction date from the transaction object.
     * @return formatted transaction date string
     */
    public String getTransactionDate() {
        String date = "";
        if (transaction != null) {
            String dateString = transaction.optString("transactionDate");
            final Date dateObject = DateUtils2.parseDate(dateString);
            if (dateObject != null) return DateUtils2.formatWithPattern(dateObject,
                    "dd/MM/yyyy, hh:mm aa");
        }
        return date;
    }

    /**
     * Get the transaction reference ID from the transaction object.
     * @return the transaction reference ID
     */
    public String getTransactionRefId() {
        if (transaction != null) {
            return transaction.optString("transactionRefId");
        }
        return "";
    }

    /**
     * Get the payment method from the transaction object.
     * @return payment method name or null if transaction is null
     */
    public String getPaymentMethod() {
        if (transaction != null) {
            JSONObject paymentMethod = transaction.optJSONObject("transactionPaymentMethod");
            if(paymentMethod!=null)return paymentMethod.optString("value");
        }
        return null;
    }

    /**
     * Get the points value from the transaction object.
     * @return the points value as a string, or empty string if transaction is null
     */
    public String getPointsValue() {
        if (transaction != null) {
            return transaction.optString("pointsValue");
        }
        return "";
    }

    /**
     * Get the partner activity description from the transaction object.
     * This method returns the most appropriate description based on the language settings.
     * @return the partner activity description or empty string if transaction is null
     */
    public String getPartnerActivityDescription() {
        if (transaction != null) {
            transaction.optString("partnerActivityDescription");
            JSONObject partnerActivity = transaction.optJSONObject("partnerActivity");
            if (partnerActivity != null) {
                String description = partnerActivity.optString("activityDescription");
                String descriptionArabic = partnerActivity.optString("activityDescriptionInArabic");
                // Arabic text is used only in RTL and only when it is present and not the literal
                // "null"; otherwise the English description is used.
                if (!descriptionArabic.isEmpty() && !descriptionArabic.equalsIgnoreCase("null") && App.instance.isRtl()) {
                    return descriptionArabic;
                }else if(!description.isEmpty()){
                    return description;
                }
            }
        }
        return "";
    }

    /**
     * Get the transaction type from the transaction object.
     * @return the transaction type object or null if transaction is null
     */
    public JSONObject getTransactionType() {
        if (transaction != null) {
            return transaction.optJSONObject("transactionType");
        }
        return null;
    }

    /**
     * Check if both the spend value and the points value are "0".
     * @return true if spend value and points value both equal "0"
     */
    public boolean isZeroPoints() {
        String spendVal = getSpendValue();
        String pointVal = getPointsValue();
        return spendVal.equalsIgnoreCase("0") && pointVal.equalsIgnoreCase("0");
    }

    /**
     * Get the transaction reference (simplified call).
     * @return the transaction reference ID
     */
    public String getTransactionReference() {
        return getTransactionRefId();
    }

    /**
     * Get formatted member ID from current user's MSISDN.
     * @return formatted member ID string
     */
    public String getFormattedMemberId() {
        String currentMsisdn = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        return CommonUtils.formatPhoneNumber(currentMsisdn);
    }
}
