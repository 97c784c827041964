/*
 * A list row for a wallet transaction, showing a description title, a subtitle, a date, a signed
 * amount, a trailing arrow and a separator. setData fills it from transaction JSON and decides
 * whether the money came in or went out. When transactionType is "imt" it hands the object to
 * setImtData, which overwrites the rows. setMessage fills the same rows from a chat payment
 * message instead. layoutRows stacks the rows by measuring each label and adding up top margins,
 * so it is run again after every text change.
 */
package app.cells;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.util.StringUtils2;

import com.ixnenex.core.Core;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.TextRow;

import java.util.Date;

import org.json.JSONObject;

public class TransactionCell extends BaseView {

    protected TextRow titleLabel;
    protected TextRow subtitleLabel;
    protected TextRow dateLabel;
    protected TextRow amountLabel;
    protected ImageView arrowIcon;
    protected View separator;

    /**
     * Set only by setMessage and returned by getMessage.
     */
    protected Message message;

    public TransactionCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        titleLabel = new TextRow(context);

        applyFontWithSPSizeUnit(
                titleLabel.getLabel(),
                6,
                15,
                getColor("navigation_title")
        );
        titleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleLabel.getLabel().setLetterSpacing(-0.02f);
        addView(titleLabel);

        subtitleLabel = new TextRow(context);
        applyFontWithSPSizeUnit(
                subtitleLabel.getLabel(),
                0,
                16,
                getColor("about_color")
        );
        subtitleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        subtitleLabel.getLabel().setLetterSpacing(-0.01f);
        addView(subtitleLabel);

        dateLabel = new TextRow(context);
        applyFontWithSPSizeUnit(
                dateLabel.getLabel(),
                0,
                12,
                getColor("about_color")
        );
        dateLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        dateLabel.getLabel().setLetterSpacing(0.03f);
        addView(dateLabel);

        amountLabel = new TextRow(context);
        applyFontWithSPSizeUnit(
                amountLabel.getLabel(),
                3,
                15,
                getColor("navigation_title")
        );
        amountLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        amountLabel.getLabel().setLetterSpacing(-0.02f);
        addView(amountLabel);

        arrowIcon = new ImageView(context);
        arrowIcon.setImageResource(ThemeHelper.getThemedIcon("country_picker_arrow"));
        addView(arrowIcon);
        // Mirrored in right-to-left layouts so the arrow points toward the end edge.
        if (isRtlLayout()) arrowIcon.setScaleX(-1f);

        separator = new View(context);
        separator.setBackgroundColor(
                getColor("separator_bottom")
        );
        addView(separator);

        // setLineHeight needs API 28, so older devices keep the default line heights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleLabel.getLabel().setLineHeight(spToPx(20));
            subtitleLabel.getLabel().setLineHeight(spToPx(21));
            dateLabel.getLabel().setLineHeight(spToPx(16));
            amountLabel.getLabel().setLineHeight(spToPx(20));
        }

        // A first layout pass with empty text gives every child layout params before any data
        // arrives.
        layoutRows();

        setBackgroundColor(getColor("app_bg"));
    }

    protected void layoutRows() {

        int m = dpToPx(16);
        int h = dpToPx(2);
        int shift = dpToPx(12);

        FrameLayout.LayoutParams params;

        // The amount is measured at its natural width so that the title's end margin keeps clear
        // of it.
        amountLabel.measure(0, 0);
        int amountWidth = amountLabel.getMeasuredWidth();

        // ===== TOP ROW

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START;
        // The title starts 1dp before the other rows, at 16 - 2/2 = 15dp.
        params.setMarginStart(m - (h / 2));
        params.setMarginEnd(amountWidth + m);
        params.topMargin = shift;
        titleLabel.setLayoutParams(params);
        titleLabel.setTextGravity(Gravity.START);

        // ===== AMOUNT

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        params.setMarginEnd(m);
        params.topMargin = shift;
        amountLabel.setLayoutParams(params);
        amountLabel.setTextGravity(Gravity.END);

        // ===== SUBTITLE AND DATE

        titleLabel.measure(0, 0);
        // Each row's top is the previous top plus its measured height and a gap. At density 1,
        // with a 20px title, the subtitle goes at 12 + 20 + 2 = 34. A 21px subtitle puts the date
        // at 34 + 21 + 8 = 63, and a 16px date puts the separator at 63 + 16 + 16 = 95.
        int titleHeight = titleLabel.getMeasuredHeight() + h;
        int titleTop = shift + titleHeight;

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START;
        params.setMarginStart(m);
        params.topMargin = titleTop;
        subtitleLabel.setLayoutParams(params);
        subtitleLabel.setTextGravity(Gravity.START);

        subtitleLabel.measure(0, 0);
        int subtitleHeight = subtitleLabel.getMeasuredHeight() + (m / 2);
        int subtitleTop = titleTop + subtitleHeight;

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START;
        params.setMarginStart(m);
        params.topMargin = subtitleTop;
        dateLabel.setLayoutParams(params);
        dateLabel.setTextGravity(Gravity.START);

        // ===== ARROW

        params = new FrameLayout.LayoutParams(shift, shift);
        params.gravity = Gravity.END;
        params.topMargin = subtitleTop + h;
        params.setMarginEnd(m);
        arrowIcon.setLayoutParams(params);

        // ===== SEPARATOR

        dateLabel.measure(0, 0);
        int dateHeight = dateLabel.getMeasuredHeight() + m;
        int dateTop = subtitleTop + dateHeight;

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        params.gravity = Gravity.START;
        params.topMargin = dateTop;
        params.setMarginStart(m);
        separator.setLayoutParams(params);

        // ===== ROOT

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    @Override
    public void setData(JSONObject object) {
        // A null object returns before the parent is called, so the stored data is not replaced.
        if(object == null ) return;

        super.setData(object);

        String transfertype = object.optString("transfertype");
        String transactionType = object.optString("transactionType");
        String transactionstatus = object.optString("transactionstatus");
        String startdate = object.optString("startdate");
        String commitdate = object.optString("commitdate");
        String fromamount = object.optString("fromamount");
        String fromfee = object.optString("fromfee");
        String fromexternalfee = object.optString("fromexternalfee");
        String fromvat = object.optString("fromvat");

        // The shown amount adds the amount, fee, external fee and VAT, skipping any field that is
        // not a number. For example 100 + 2 + "" + 0.1 gives 102.1.
        double shownAmount = 0.0;

        if (JsonUtils.isDouble(fromamount)) {
            double amount = Double.parseDouble(fromamount);
            shownAmount += amount;
        }

        if (JsonUtils.isDouble(fromfee)) {
            double amount = Double.parseDouble(fromfee);
            shownAmount += amount;
        }

        if (JsonUtils.isDouble(fromexternalfee)) {
            double amount = Double.parseDouble(fromexternalfee);
            shownAmount += amount;
        }

        if (JsonUtils.isDouble(fromvat)) {
            double amount = Double.parseDouble(fromvat);
            shownAmount += amount;
        }

        String toamount = object.optString("toamount");

        String to = object.optString("to");
        String toaccountholder = object.optString("toaccountholder");
        String from = object.optString("from");

        String financialtransactionid = object.optString("financialtransactionid");

        String fromlastname = object.optString("fromlastname");
        String fromhandlerlastname = object.optString("fromhandlerlastname");
        String fromfirstname = object.optString("fromfirstname");

        String tolastname = object.optString("tolastname");
        String tohandlerlastname = object.optString("tohandlerlastname");
        String tofirstname = object.optString("tofirstname");

        String senderName = "";
        // The counterparty on the "to" side has its "id:", "ID:" and "/MSISDN" markers removed, so
        // "ID:12345/MSISDN" becomes "12345".
        String senderPhone = object.optString("toaccountholder");
        senderPhone = senderPhone.replace("id:", "");
        senderPhone = senderPhone.replace("ID:", "");
        senderPhone = senderPhone.replace("/MSISDN", "");

        String receiverName = "";
        // The "from" account holder is stripped the same way.
        String receiverPhone = object.optString("fromaccountholder");
        receiverPhone = receiverPhone.replace("id:", "");
        receiverPhone = receiverPhone.replace("ID:", "");
        receiverPhone = receiverPhone.replace("/MSISDN", "");

        String titleDescription = financialtransactionid;

        subtitleLabel.setText(titleDescription);

        // Format time stamp
        Date date = DateUtils2.parseDate(startdate);
        // If the start date does not parse, the date row keeps whatever text it already had.
        if (date != null) {
            String formattedDate = DateUtils2.formatWithPattern(date, "dd/MM/yyyy, hh:mm aa");
            dateLabel.setText(formattedDate);
        }

        boolean showAmount = true;
        boolean showReceived = false;

        // A transfer counts as received only when "to" is not empty, it is not a charity payment,
        // and the linked account appears in "to" or "toaccountholder". A received transfer shows
        // the raw "toamount" with a "+ " sign instead of the summed amount with "- ".
        boolean isPayOnline = DataValidator.isCharityPayment(to, toaccountholder);

        String sign = "- ";

        if (to.isEmpty() == false) {
            String acc = Core.INSTANCE.getLinkedAccount();
            if(isPayOnline == false && acc != null && acc.isEmpty() == false && (to.contains(acc) || toaccountholder.contains(acc))) {
                showAmount = false;
                showReceived = true;
                sign = "+ ";
            }
        }

        String amountString = toamount;

        if (showAmount) {
            amountString = com.ixnenex.octochat.backend.managers.ServiceManager.getInstance().messageManager.formatAmount(shownAmount);
        }

        // The sign goes before the localized template, giving for example "- " followed by the
        // template with "$amount" replaced.
        amountString = sign + localize("aed_amount").replace("$amount", amountString);

        // Both branches set the same text, and only the font weight and colour differ.
        if (showReceived == false) {
            amountLabel.setText(amountString);
            applyFontWithSPSizeUnit(
                    amountLabel.getLabel(),
                    3,
                    15,
                    getColor("navigation_title")
            );
        } else {
            amountLabel.setText(amountString);
            applyFontWithSPSizeUnit(
                    amountLabel.getLabel(),
                    1,
                    15,
                    getColor("gochat_blue")
            );
        }

        String description = "";

        // For a received transfer, the sender name is taken from the first non-empty of
        // fromlastname, fromhandlerlastname and fromfirstname. If the "from" holder is a valid
        // phone number, its formatted form replaces that name. A known username then replaces it
        // with the contact's display name.
        if (showReceived) {
            if (fromlastname.isEmpty() == false) {
                senderName = fromlastname;
            } else if (fromhandlerlastname.isEmpty() == false) {
                senderName = fromhandlerlastname;
            } else if (fromfirstname.isEmpty() == false) {
                senderName = fromfirstname;
            }

            if (receiverPhone.isEmpty() == false && StringUtils2.isValidPhoneNumber(receiverPhone)) {

                String username = Core.INSTANCE.getUsernameWithPhoneNumber(receiverPhone);
                senderName = StringUtils2.formatPhoneNumber(receiverPhone);

                if (username != null && username.isEmpty() == false) {
                    com.ixnenex.octochat.model.ChatContactManager chatHandler = com.ixnenex.octochat.model.ChatContactManager.getInstance();
                    senderName = chatHandler.getDisplayName(receiverPhone, username);
                }
            }

            description = DataValidator.describeTransaction(
                    transfertype,
                    senderName,
                    receiverPhone,
                    showReceived,
                    null,
                    to
            );
        } else {
            receiverName = "";

            // For a payment, the handler's last name wins. Otherwise the order is tolastname,
            // tohandlerlastname, then tofirstname.
            if (transfertype.equalsIgnoreCase("payment") && !tohandlerlastname.isEmpty()) {
                receiverName = tohandlerlastname;
            } else if (tolastname.isEmpty() == false) {
                receiverName = tolastname;
            } else if (tohandlerlastname.isEmpty() == false) {
                receiverName = tohandlerlastname;
            } else if (tofirstname.isEmpty() == false) {
                receiverName = tofirstname;
            }

            // Only non-payment transfers use the counterparty phone. A valid phone becomes its
            // formatted form or the contact's display name. A value containing "moneygramfsp",
            // ignoring case, shows the localized "international" label.
            if (senderPhone.isEmpty() == false && transfertype.equalsIgnoreCase("payment") == false) {

                if (StringUtils2.isValidPhoneNumber(senderPhone)) {

                    String username = Core.INSTANCE.getUsernameWithPhoneNumber(senderPhone);
                    receiverName = StringUtils2.formatPhoneNumber(senderPhone);

                    if (username != null && username.isEmpty() == false) {
                        com.ixnenex.octochat.model.ChatContactManager chatHandler = com.ixnenex.octochat.model.ChatContactManager.getInstance();
                        receiverName = chatHandler.getDisplayName(senderPhone, username);
                    }
                } else if (senderPhone.toLowerCase().contains("moneygramfsp")) {
                    receiverName = localize("international");
                }
            }

            description = DataValidator.describeTransaction(
                    transfertype,
                    receiverName,
                    senderPhone,
                    showReceived,
                    toaccountholder,
                    to
            );
        }

        // A null description leaves the previous title in place.
        if (description != null) {
            titleLabel.setText(description);
        }

        // IMT transfers overwrite the title, amount and date set above. They overwrite the
        // subtitle only when an account number or receiver phone is present.
        if (transactionType.equalsIgnoreCase("imt")) {
            setImtData(object);
        }

        // The rows are laid out again because their positions depend on the newly measured text
        // sizes.
        layoutRows();
    }

    public void setImtData(JSONObject object) {
        // The object replaces data directly, without going through the parent's setData.
        this.data = object;

        if (this.data == null) return;

        titleLabel.show();
        amountLabel.show();
        subtitleLabel.show();
        dateLabel.show();

        String transactionID = object.optString("transactionID");
        String providerReferenceNumber = object.optString("providerReferenceNumber");
        String providerTransactionStatus = object.optString("providerTransactionStatus");
        String transactionType = object.optString("transactionType");
        String transactionDateTimeSent = object.optString("transactionDateTimeSent");
        String receiverID = object.optString("receiverID");
        String customerID = object.optString("customerID");
        String amountExcludingFee = object.optString("amountExcludingFee");
        String transactionFees = object.optString("transactionFees");
        String transactionVat = object.optString("transactionVat");
        String totalAmount = object.optString("totalAmount");
        String deliveryOption = object.optString("deliveryOption");
        String deliveryOptionName = object.optString("deliveryOptionName");
        String receiveCurrency = object.optString("receiveCurrency");
        String sendCurrency = object.optString("sendCurrency");
        String receiverFirstName = object.optString("receiverFirstName");
        String receiverLastName = object.optString("receiverLastName");
        String receiverCountry = object.optString("receiverCountry");

        String receiverName = DataValidator.getInstance().concatWithSpace(receiverFirstName, receiverLastName);

        // The title reads the themed "transfer" string, then ": ", then the receiver's first and
        // last names joined by concatWithSpace.
        String format = ThemeHelper.getString("transfer") + ": " + receiverName;
        titleLabel.setText(format);

        String accountNumber = object.optString("accountNumber");
        String receiverPhone = object.optString("receiverPhone");

        String destination = "";
        boolean isAccount = deliveryOption.equalsIgnoreCase("DIRECT_TO_ACCT");

        // The account number is preferred over the receiver phone. If neither is set, the subtitle
        // keeps its earlier text, which is the financial transaction id when called from setData.
        if (!accountNumber.isEmpty()) {
            destination = accountNumber;
            subtitleLabel.setText(destination);
        } else if (!receiverPhone.isEmpty()) {
            destination = receiverPhone;
            subtitleLabel.setText(destination);
        }

        // The destination is reformatted as a phone number only for the DIRECT_TO_ACCT delivery
        // option, and only when it is a valid phone number.
        if (!destination.isEmpty() && isAccount == true && StringUtils2.isValidPhoneNumber(destination)) {
            destination = StringUtils2.formatPhoneNumber(destination);
            subtitleLabel.setText(destination);
        }

        String amount = DataValidator.getInstance().formatSignedAmount(totalAmount, sendCurrency, true);
        amountLabel.setText(amount);

        DateUtils2.parseDate(transactionDateTimeSent);
        String dateString = transactionDateTimeSent;
        // When the value parses as a date only, each "-" is shown as "/". Otherwise the raw string
        // is shown.
        Date dateOnly = DateUtils2.parseDateOnly(transactionDateTimeSent);
        if (dateOnly != null) {
            dateString = transactionDateTimeSent.replace("-", "/");
        }
        dateLabel.setText(dateString);
    }

    public void setMessage(Message message) {
        // A null message leaves the cell and the stored message unchanged.
        if (message == null) return;

        JSONObject jsonObject = com.ixnenex.octochat.model.MessageBodyHelper.getPaymentMessage(message);
        String payment_type = jsonObject.optString("payment_type");
        String payment_id = jsonObject.optString("payment_id");
        // org.json's optDouble gives NaN when the key is missing, and that value is what goes into
        // the amount text below.
        double payment_amount = jsonObject.optDouble("payment_amount");

        this.message = message;

        com.ixnenex.octochat.model.ChatContactManager chatHandler = com.ixnenex.octochat.model.ChatContactManager.getInstance();
        String username = chatHandler.getDisplayNameById(message.getChatUser());
        com.ixnenex.octochat.views.chat.ChatMessageManager chatDatabase = com.ixnenex.octochat.views.chat.ChatMessageManager.getInstance();
        String description = chatDatabase.getMessagePaymentText(message, payment_type);

        // The title is the payment text for this message type, then ": ", then the chat user's
        // display name.
        titleLabel.setText(description + ": " + username);
        subtitleLabel.setText(payment_id);

        // msgTime is parsed as a Long and divided by 1000 before being used as Date milliseconds.
        // A non-numeric value throws NumberFormatException.
        String formattedDate = DateUtils2.formatDateLocalized(new Date(Long.valueOf(message.getMsgTime()) / 1000), "dd/MM/yyyy, HH:mm a");
        dateLabel.setText(formattedDate);

        String amount = localize("aed_amount").replace("$amount", String.valueOf(payment_amount));

        // The sign depends on whether the description equals the localized "received" text,
        // ignoring case. A match shows "+" in blue, and anything else shows "-". Unlike setData,
        // there is no space after the sign.
        if (!description.equalsIgnoreCase(localize("received"))) {
            amountLabel.setText("-" + amount);
            applyFontWithSPSizeUnit(
                    amountLabel.getLabel(),
                    3,
                    15,
                    getColor("navigation_title")
            );
        } else {
            amountLabel.setText("+" + amount);
            applyFontWithSPSizeUnit(
                    amountLabel.getLabel(),
                    1,
                    15,
                    getColor("gochat_blue")
            );
        }

        // The rows are laid out again after the text changes.
        layoutRows();
    }

    public void hideSeparator() {
        // INVISIBLE keeps the separator's space, so the row height does not change.
        separator.setVisibility(INVISIBLE);
    }

    public Message getMessage() {
        return message;
    }
}
