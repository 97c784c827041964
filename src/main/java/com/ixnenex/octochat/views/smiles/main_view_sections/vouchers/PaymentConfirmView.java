/*
 * Confirmation content shown before a voucher payment: it replaces the inherited content with four
 * labels and relabels the title and OK button. setData fills the summary from a localized template
 * using the offer data. Pressing confirm dismisses the top popup and dispatches on
 * "chosenLocalPaymentType". Balance and bill payments are sent through the data manager with a
 * loader shown, and their result reaches resultListener on the main thread. Card and points
 * choices are only forwarded to methodListener.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.ewallet.DataValidator;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.smiles.SmilesResponseModel;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

public class PaymentConfirmView extends VoucherDetailView3 {
    protected PaymentResultListener resultListener;
    protected PaymentMethodListener methodListener;
    protected LabelView headerView;
    protected LabelView questionView;
    protected LabelView summaryView;
    protected LabelView noteView;

    /**
     * Turns field names into the localized keys under which setData reads names and titles from
     * the offer data.
     */
    SmilesResponseModel keyMapper;
    /**
     * Non-null while a balance or bill request is in flight. Both pay methods return early while
     * it is set, so repeated taps send only one request. It is cleared on the main thread when the
     * response arrives.
     */
    protected RequestHandle pendingRequest;

    /**
     * The popup is dismissed first, so the loader shown by the payment methods appears after the
     * confirmation closes. With no data set, the tap only closes the popup.
     */
    private void onConfirmTapped(BaseView btn) {

        PopupOverlay.getInstance().dismissTopPopup();
        if (data != null) {
            String paymentType = data.optString("chosenLocalPaymentType");
            handlePaymentType(paymentType);
        }

    }

    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);

        keyMapper = new SmilesResponseModel();

        titleLabel.setText(localize("confirm_transaction"));

        // The parent's content children are removed so only the four labels below are shown, in
        // this order.
        contentLayout.removeAllViews();

        okButton.setText(localize("confirm"));

        headerView = new LabelView(context);
        headerView.applyLabelFont(5, 20, getColor("navigation_title"));
        headerView.getLabel().setLetterSpacing(0.014f);
        headerView.setText(localize("tap_to_continue_to_confirm"));
        contentLayout.addView(headerView);

        questionView = new LabelView(context);
        questionView.applyLabelFont(Typeface.NORMAL, 14, getColor("grey_color"));
        questionView.getLabel().setSingleLine(false);
        questionView.setText(localize("are_you_sure_you_would_like"));
        questionView.getLabel().setLetterSpacing(0.025f);
        questionView.getLabel().setGravity(Gravity.CENTER);
        contentLayout.addView(questionView);

        summaryView = new LabelView(context);
        summaryView.applyLabelFont(Typeface.NORMAL, 14, getColor("navigation_title"));
        summaryView.getLabel().setLetterSpacing(0.025f);
        summaryView.getLabel().setSingleLine(false);
        summaryView.setText("Mama\u2019esh:2 for 1 on Fatayers for AED");
        contentLayout.addView(summaryView);

        noteView = new LabelView(context);
        noteView.applyLabelFont(Typeface.NORMAL, 12, getColor("grey_color"));
        noteView.getLabel().setLetterSpacing(0.02f);
        noteView.getLabel().setSingleLine(false);
        noteView.setText(localize("the_payment_process_may_take"));
        contentLayout.addView(noteView);

        PaymentConfirmView self = this;
        okButton.setOnTapListener(btn -> {self.onConfirmTapped(btn);});

        layoutViews();
    }

    /**
     * Header, question and summary share a 34dp side margin and half that, 17dp, at the top. The
     * note uses 17dp at the start and bottom, 24dp above and 34dp at the end.
     */
    public void layoutViews() {

        int margin = dpToPx(34);
        int topSpacing = dpToPx(24);

        // (1) Header
        LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerLayout.setMargins(margin, margin / 2, margin, 0);
        headerView.setLayoutParams(headerLayout);

        // (2) “Are you sure…”
        LinearLayout.LayoutParams qLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        qLayout.setMargins(margin, margin / 2, margin, 0);
        questionView.setLayoutParams(qLayout);

        // (3) Summary line
        LinearLayout.LayoutParams sumLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        sumLayout.setMargins(margin, margin / 2, margin, 0);
        summaryView.setLayoutParams(sumLayout);

        // (4) Note
        LinearLayout.LayoutParams noteLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        noteLayout.setMargins(margin / 2, topSpacing, margin, margin / 2);
        noteView.setLayoutParams(noteLayout);

    }

    /**
     * Sends the current data to payFromBalance. finish is posted to the main thread because it
     * hides the loader and calls the listener, which may touch views.
     */
    public void payWithBalance() {

        if (pendingRequest != null) return;

        LoaderPopupView.getInstance().showOnMainThread(null);

        pendingRequest = ServiceManager.getInstance().dataManager
                .payFromBalance(data, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject result) {
                        postToMainThread(() -> finish(result));
                    }

                    private void finish(JSONObject result) {
                        pendingRequest = null;
                        LoaderPopupView.getInstance().hide();
                        if (resultListener != null) resultListener.onPaymentResult(result);
                    }
                });
    }

    /**
     * Null or empty types are ignored, and so is any value not listed below. Only the balance and
     * bill cases send requests from here; the card and points cases just report the choice to
     * methodListener if one is set.
     */
    public void handlePaymentType(String chosenLocalPaymentType) {

        if (chosenLocalPaymentType == null || chosenLocalPaymentType.isEmpty())
            return;

        switch (chosenLocalPaymentType) {

            case "deductFromBalance":
                payWithBalance();
                break;

            case "addToBill":
                payWithBill();
                break;

            case "fullCreditCard":
                if (methodListener != null)
                    methodListener.onPaymentTypeSelected("fullCreditCard");
                break;

            case "fullPoints":
                if (methodListener != null)
                    methodListener.onPaymentTypeSelected("fullPoints");
                break;

        }

    }

    /**
     * Same flow and same pendingRequest guard as payWithBalance, but the data is sent to
     * payAddToBill.
     */
    public void payWithBill() {

        if (pendingRequest != null) return;

        int qty = data.optInt("numberOfItems");
        LoaderPopupView.getInstance().showOnMainThread(null);

        pendingRequest = ServiceManager.getInstance().dataManager
                .payAddToBill(data, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject result) {
                        postToMainThread(() -> finish(result));
                    }
                    private void finish(JSONObject result) {
                        pendingRequest = null;
                        LoaderPopupView.getInstance().hide();
                        if (resultListener != null) resultListener.onPaymentResult(result);
                    }
                });
    }

    /**
     * Receives the raw response of a balance or bill payment, delivered on the main thread.
     */
    public interface PaymentResultListener {
        void onPaymentResult(JSONObject result);
    }

    public interface PaymentMethodListener {
        void onPaymentTypeSelected(String paymentType);
    }

    /**
     * Only text colours are refreshed here; fonts and texts stay as they were set.
     */
    @Override
    public void onThemeChanged(String themeName) {

        super.onThemeChanged(themeName);

        int titleColor = getColor("navigation_title");
        int gray = getColor("grey_color");
        headerView.setTextColor(titleColor);
        summaryView.setTextColor(titleColor);

        noteView.setTextColor(gray);
        questionView.setTextColor(gray);
    }

    /**
     * Builds the summary from the localized "smiles_transaction_text" template by literal
     * replacement of "$merchantName", "$offerTitle", "$numberOfItems" and "$money".
     */
    @Override
    public void setData(JSONObject data) {

        super.setData(data);
        if (data == null)
            return;

        String cost = data.optString("cost");
        String pointsValue = data.optString("pointsValue");
        String merchantName = data.optString(keyMapper.localizeKey("merchantName"));
        String description = data.optString(keyMapper.localizeKey("offerTitleDescription"));
        String brand = data.optString(keyMapper.localizeKey("brandDescription"));
        String category = data.optString(keyMapper.localizeKey("categoryName"));
        String vat = data.optString("vatPercentage");
        int quantity = data.optInt("numberOfItems");
        String title = data.optString(keyMapper.localizeKey("offerTitle"));
        String question = data.optString("question");

        String summary = localize("smiles_transaction_text");

        summary = summary.replace("$merchantName", merchantName);
        summary = summary.replace("$offerTitle", title);

        String formattedMoney = "";

        // The total is unit cost times quantity: cost "12.5" with 2 items gives 25.0 before
        // formatting. A quantity of 0 or a missing one keeps the unit cost. A non-numeric cost
        // leaves formattedMoney empty, so "$money" is replaced with nothing.
        if (JsonUtils.isDouble(cost)) {

            double price = Double.parseDouble(cost);
            if (quantity > 0)
                price *= quantity; // multiply to get total

            formattedMoney = DataValidator.getInstance().formatAedFlexible(price);

        }

        summary = summary.replace("$numberOfItems", String.valueOf(quantity));
        summary = summary.replace("$money", formattedMoney);

        // A non-empty "question" in the data replaces the default localized question text.
        if (!question.isEmpty()) {
            questionView.setText(question);
        }

        summaryView.setText(summary);


    }

    public PaymentConfirmView(Context context) {
        super(context);
    }

    public void setPaymentDelegate(PaymentResultListener listener) {
        this.resultListener = listener;
    }
}
