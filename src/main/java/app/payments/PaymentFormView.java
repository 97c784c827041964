/*
 * Payment form screen that collects an amount, checks it and opens a PIN screen, then hands the
 * confirmed PIN to a pluggable PinConfirmListener. setActionType chooses the extra content: bills
 * get a bill-amount row and top-ups get a menu of preset amounts. setData fills the title and
 * summary cells and, when an inquiry response is present, stores top-up limits in the shared data
 * object and shows the amount due. submitPayment2 checks the amount against these and writes the
 * formatted amount into data. On PIN confirmation it adds amountValue and authorizationPIN and
 * calls the listener, and any request started is tracked in pendingRequest2 for cancelLoading.
 */
package app.payments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.cells.PaymentServiceCell2;
import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentFormView extends PaymentsView {

    /**
     * Called once the user confirms the PIN, with the form's data object (carrying amountValue and
     * authorizationPIN) and the PIN view, which the implementation can block or unblock.
     */
    public interface PinConfirmListener {
        void onPinConfirmed(JSONObject paymentData, VerifyEWalletPinView pinView);
    }

    protected PaymentServiceCell2 summaryView;
    protected PrimaryButton payButton;
    protected LabelView amountLabel;
    protected CategoryMenuView amountMenu;
    /**
     * JSON items built by populateAmounts for the top-up menu, each with title, id and isSelected.
     */
    protected JSONArray menuItems;
    public PinConfirmListener submitListener;
    /**
     * Preset amount strings; this stays null until setData sees top-up limits, and until then
     * populateAmounts builds nothing.
     */
    protected List<String> amounts;

    /**
     * Passed on as the listener of later screens, such as the success view shown after a payment.
     */
    public EWalletPinActionTextListener pinCallback;
    /**
     * Handle of this form's request in flight, written by the submit listener and its callbacks;
     * cancelLoading cancels and clears it.
     */
    protected RequestHandle pendingRequest2;
    /**
     * The PIN screen last opened by submitPayment2, kept so onNetworkConnected can lift its
     * blocking overlay.
     */
    protected VerifyEWalletPinView pinView;


    @Override
    protected void updateTotals() {
        // The pay button is shown only while the amount field has text; the text itself is checked
        // later, in submitPayment2.
        String text = amountInput.getInputField().getText().toString();
        if (text.isEmpty()){
            payButton.hide();
        }else{
            payButton.show();
        }
    }

    @Override
    protected void onNetworkConnected() {
        super.onNetworkConnected();
        if (pinView != null) {
            pinView.hideBlockUi();
        }
    }

    @Override
    protected void layoutViews() {
        int bannerTop = dpToPx(56);
        int borderHeight = dpToPx(63);
        int bannerHeight = dpToPx(44);
        int spacing = dpToPx(24);
        int spacing4 = dpToPx(40);
        int spacing2 = spacing / 2;
        int spacing8 = dpToPx(16);


        int contentTop = bannerTop;
        // With the wallet banner visible, the banner sits 56dp from the top and is 44dp tall, so
        // content starts at 100dp. Spacing then grows from 24dp to 40dp and the title and summary
        // top margins shrink from 40dp to 25dp; spacing2 stays 12dp because it was computed first.
        if (!walletBanner.isHidden()) {

            FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight);
            borderParams.topMargin = bannerTop;
            walletBanner.setLayoutParams(borderParams);
            contentTop = bannerTop + bannerHeight;
            spacing = spacing4;
            spacing4 = dpToPx(25);
        }

        FrameLayout.LayoutParams scrollLineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollLineParams.topMargin = contentTop;
        // The bottom margin keeps the scroll area clear of the 50dp pay button anchored at the
        // bottom with its margin.
        scrollLineParams.bottomMargin = dpToPx(104);
        scrollView.setLayoutParams(scrollLineParams);


        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        contentLayout.setLayoutParams(contentLayoutParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.START;
        titleParams.topMargin = spacing4;
        titleCell.setLayoutParams(titleParams);

        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.gravity = Gravity.START;
        summaryParams.topMargin = spacing4;
        summaryView.setLayoutParams(summaryParams);

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, borderHeight);
        inputParams.gravity = Gravity.START;
        inputParams.topMargin = spacing;
        amountInput.setLayoutParams(inputParams);

        LinearLayout.LayoutParams feeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        feeParams.gravity = Gravity.START;
        feeParams.topMargin = spacing2;
        feeParams.bottomMargin = spacing2;
        // A fee row that is not VISIBLE is collapsed to zero height and margins, so it leaves
        // no gap.
        if (feeRow.getVisibility() != View.VISIBLE) {
            feeParams.height = 0;
            feeParams.topMargin = 0;
            feeParams.bottomMargin = 0;
        }
        feeRow.setLayoutParams(feeParams);

        LinearLayout.LayoutParams feeLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        feeLabelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        feeLabelParams.setMarginStart(spacing8);
        feeLabel.setLayoutParams(feeLabelParams);
        feeLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // amountLabel, amountMenu and payButton are created later or only for some action types,
        // so each is laid out only when present.
        if (amountLabel != null) {
            LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            amountParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            amountLabel.setLayoutParams(amountParams);
            amountLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        if (amountMenu != null) {
            LinearLayout.LayoutParams amountMenuParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
            amountMenuParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // Half of spacing2 gives the menu 6dp above and below.
            amountMenuParams.bottomMargin = spacing2 / 2;
            amountMenuParams.topMargin = spacing2 / 2;
            amountMenu.setLayoutParams(amountMenuParams);
        }

        if (payButton != null) {
            FrameLayout.LayoutParams payParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
            payParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // Uses the banner-adjusted spacing, so the button's side and bottom margins are 24dp
            // or 40dp.
            payParams.setMargins(spacing, 0, spacing, spacing);
            payButton.setLayoutParams(payParams);
        }
    }

    public PaymentFormView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // Created before super.initContext, so it already exists if that setup calls addTitleCell,
        // which adds it to contentLayout.
        summaryView = new PaymentServiceCell2(context);
        super.initContext(context);

        // The base view's button row and input bar are removed; this form uses its own pay button.
        buttonRow.removeAllViews();
        removeView(buttonRow);
        removeView(inputBar);

        // Placeholder contact shown until real data is set
        data = new JSONObject();
        JsonUtils.putString(data, "mobileNumber", "+971 50 000 0000");
        JsonUtils.putString(data,  "nickName",  "Demo Store");
        JsonUtils.putString(data, "uID", "3456123");
        titleCell.setTitle(data.optString("nickName"));
        titleCell.setSubtitle(data.optString("mobileNumber"));

        payButton = new PrimaryButton(context);
        payButton.setText(localize("pay_now"));
        payButton.setOnTapListener(this::onSendTap);
        applyFont(payButton.getLabel(), Typeface.BOLD, 16, getColor("white"));
        addView(payButton);
        // Stays hidden until updateTotals sees text in the amount field.
        payButton.hide();
        layoutViews();
    }

    private void onSendTap(BaseView view) {
        submitPayment2();
    }

    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (pendingRequest2 != null) {
            pendingRequest2.cancel();
            pendingRequest2 = null;
        }
    }

    @Override
    protected void addTitleCell() {
        contentLayout.addView(summaryView);
    }

    /**
     * Builds one menu item per preset amount. For example, "30.0" gets a title from the amount_aed
     * template with $amount replaced, id "30.0" and isSelected false. It relies on amountMenu,
     * which only showTopUpMenu creates.
     */
    protected void populateAmounts() {
        if (amounts == null) {
            return;
        }

        int count = amounts.size();
        menuItems = new JSONArray();

        for (int i = 0; i < count; i++) {
            JSONObject item = new JSONObject();
            String amount = amounts.get(i);

            String titleTemplate = localize("amount_aed");
            JsonUtils.putString(item, "title", titleTemplate.replace("$amount", amount));
            JsonUtils.putString(item,  "id", amount);
            JsonUtils.putObject(item, "isSelected", false);
            menuItems.put(item);
        }
        amountMenu.setMenuArray(menuItems);
    }

    protected void showBillAmount() {
        applyFontWithSPSizeUnit(feeLabel.getLabel(), Typeface.NORMAL, 15, getColor("about_color"));

        amountLabel = new LabelView(getContext());
        applyFontWithSPSizeUnit(amountLabel.getLabel(), 2, 15, getColor("navigation_title"));
        // setLineHeight exists only from Android API 28, so older devices keep the default line
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            amountLabel.getLabel().setLineHeight(spToPx(16));
        }

        feeRow.addView(amountLabel);
        // A visible row gets real margins from layoutViews instead of being collapsed.
        feeRow.setVisibility(View.VISIBLE);
        feeLabel.setText(localize("bill_amount"));

        String prefix = localize("aed_amount");
        // This amount is shown until setData replaces it with the amount due from the inquiry
        // response.
        String amount = "120.00";
        amountLabel.setText(prefix.replace("$amount", amount));
        layoutViews();
    }

    /**
     * The fee row is emptied and taken out of the content, and a single-select amount menu is
     * added in its place.
     */
    protected void showTopUpMenu() {
        feeRow.setVisibility(View.VISIBLE);
        feeRow.removeAllViews();
        contentLayout.removeView(feeRow);
        amountMenu = new CategoryMenuView(getContext());
        contentLayout.addView(amountMenu);

        amountMenu.selectionListener = new CategoryMenuView.MenuSelectionListener() {
            @Override
            public void onSelected(JSONObject eachItem) {
                // Selecting a preset copies its id into the amount field and moves the cursor to
                // the end of the text.
                amountInput.setText(eachItem.optString("id"));
                amountInput.getInputField().setSelection(amountInput.getText().length());
            }
        };

        amountMenu.singleSelect = true;
        amountMenu.setBackgroundColor(getColor("verify_ewallet_pin_bg"));
        layoutViews();
    }

    protected void submitPayment2() {

        // With the wallet banner visible, bills and top-ups go through e-wallet installation
        // first. When that finishes, the callback returns to this form, hides the banner only if a
        // wallet is now linked, and lays the form out again.
        if (!this.walletBanner.isHidden() &&
                (this.actionType == VerifyEWalletPinView.ActionType.PAY_BILLS ||
                        this.actionType == VerifyEWalletPinView.ActionType.TOP_UP_RECHARGE)) {
            EWalletPinActionTextListener callback = new EWalletPinActionTextListener() {
                @Override
                public void handleActionText(VerifyEWalletPinView.ActionType actionType, String actionText) {

                    ChatActionController.getInstance().getNavigation().popToViewQuietly(PaymentFormView.this, true);
                    if (!walletBanner.isHidden()) {
                        if (Core.INSTANCE.isEwalletLinked()) {
                            walletBanner.hide();
                            buttonRow.setElevation(dpToPx(5));
                        } else {
                            buttonRow.setElevation(0);
                        }
                        layoutViews();
                    }
                }


            };
            ChatActionController.getInstance().showEwalletInstallation(callback);
            return;
        }

        // Checks run in order and stop at the first failure with a toast: a numeric amount, a
        // whole number for top-ups, a bill actually due, the top-up limits, a minimum of 1 outside
        // bills, and 1 to 5000 for bills.
        String normalizedText = amountInput.getText();

        if (!JsonUtils.isDouble(normalizedText)) {

            String message = localize("invalid_amount");
            ChatActionController.getInstance().showToast(message);
            return;
        }

        final String amount = normalizedText;
        double numericAmount = Double.parseDouble(normalizedText);

        // For a top-up, 25.5 leaves a remainder of 0.5 and is rejected; 25.0 passes.
        if (actionType == VerifyEWalletPinView.ActionType.TOP_UP_RECHARGE && (numericAmount % 1) != 0) {

            String message = localize("invalid_amount");
            ChatActionController.getInstance().showToast(message);
            return;
        }

        if(data != null){
            JSONObject inquirytres = data.optJSONObject("inquiry_response");
            if(inquirytres != null) {

                // optDouble gives NaN when AmountDue is missing or not numeric. For bill payments,
                // and for one particular spUsername, that is read as no bill to pay.
                if((inquirytres.optString("spUsername").equalsIgnoreCase("Etisalat.telecom.sp") || actionType == VerifyEWalletPinView.ActionType.PAY_BILLS ) && Double.isNaN(Math.abs(inquirytres.optDouble("AmountDue")))){

                    String message = localize("no_bill_to_pay");
                    ChatActionController.getInstance().showToast(message);
                    return;
                }

                if(actionType == VerifyEWalletPinView.ActionType.TOP_UP_RECHARGE
                        && data != null){

                    // These limits exist only when setData stored them; otherwise optDouble gives
                    // NaN and the range check is skipped. Example: with min 5 and max 500,
                    // entering 600 shows the formatted range.
                    double min = data.optDouble("minimumAmount");
                    double max = data.optDouble("maximumAmount");

                    if(!Double.isNaN(min) && !Double.isNaN(max)){

                        if (numericAmount < min || numericAmount > max) {
                            DataValidator validator = DataValidator.getInstance();
                            String range = validator.formatAmountRange(min, max);


                            ChatActionController.getInstance().showToast(range);
                            return;
                        }
                    }
                }
            }
        }

        // Outside bill payments, an amount below 1 such as 0.5 is rejected with the
        // amount_lower_bound text, where $minimum is the validator's two-decimal form of 1.
        if (actionType != VerifyEWalletPinView.ActionType.PAY_BILLS && numericAmount < 1) {

            String template = localize("amount_lower_bound");
            DataValidator validator = DataValidator.getInstance();
            String minimum = validator.formatAedTwoDecimals(1);

            template = template.replace("$minimum", minimum);

            ChatActionController.getInstance().showToast(template);
            return;
        }

        // For bills, 0.99 or 5000.01 is rejected with the range 1 to 5000; 5000 itself passes.
        if (actionType == VerifyEWalletPinView.ActionType.PAY_BILLS && (numericAmount < 1 || numericAmount > 5000)) {
            DataValidator validator = DataValidator.getInstance();
            String rangeMessage = validator.formatAmountRange(1, 5000);
            ChatActionController.getInstance().showToast(rangeMessage);
            return;
        }

        pinView = new VerifyEWalletPinView(getContext());
        pinView.setActionType(actionType);
        pinView.listener = pinCallback;
        String aedAmount = localize("aed_amount");
        String amountLabel = aedAmount.replace("$amount", amount);
        // The formatted amount goes into the shared data, which the PIN view receives and the
        // submit listener later reads.
        JsonUtils.putString(data,"amount", amountLabel);
        pinView.setData(data);
        pinView.setChatModel(chatModel);

        // On PIN confirmation, the raw amount string and the entered PIN are added to data, the
        // same object passed to the submit listener.
        pinView.listener = new EWalletPinActionTextListener() {
            @Override
            public void handleActionText(VerifyEWalletPinView.ActionType actionType, String actionText) {


                // Without a submit listener, confirming the PIN does nothing.
                if (submitListener != null) {
                    JsonUtils.putString(data, "amountValue", amount);
                    JsonUtils.putString(data, "authorizationPIN", pinView.getAuthenticationPIN());
                    submitListener.onPinConfirmed(data, pinView);
                }
            }
        };

        // Pushes the PIN screen on top of this form.
        setNavigationViewItemState(pinView, true);

    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (payButton != null) {
            payButton.onThemeChanged(theme);
            // The label font is applied again so its color comes from the new theme.
            applyFont(payButton.getLabel(), Typeface.BOLD, 16, getColor("white"));
        }
    }

    @Override
    public void setActionType(VerifyEWalletPinView.ActionType type) {
        this.actionType = type;
        // Only bills and top-ups get extra content; other action types keep the base layout.
        switch (type) {
            case PAY_BILLS:
                showBillAmount();
                break;
            case TOP_UP_RECHARGE:
                showTopUpMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void setData(JSONObject data)
    {
        // Null data is ignored and the current data is kept.
        if (data == null) {
            return;
        }
        super.setData(data);

        JSONObject inquiryResponse = data.optJSONObject("inquiry_response");
        if(inquiryResponse != null) {
            // Preset top-up amounts and limits are set up only when the top-level spUsername
            // matches one of two values and the inquiry response has both limits.
            String spUserName = data.optString("spUsername");
            if(!spUserName.isEmpty() && (spUserName.equalsIgnoreCase("airtime.telecom.sp") || spUserName.equalsIgnoreCase("du.prepaid.sp"))){
                if(inquiryResponse.has("minimumAmount") && inquiryResponse.has("maximumAmount")){

                    double min = inquiryResponse.optDouble("minimumAmount");
                    double max = inquiryResponse.optDouble("maximumAmount");
                    // Stored in this.data so that submitPayment2 can check top-up amounts against
                    // them.
                    JsonUtils.putObject(this.data, "minimumAmount", min);
                    JsonUtils.putObject(this.data, "maximumAmount", max);

                    amounts =  buildAmountOptions(min) ;
                    populateAmounts();
                }
            }

            String balance = inquiryResponse.optString("balance");

            String amountDue = inquiryResponse.optString("AmountDue");
            if (JsonUtils.isDouble(amountDue)){
                double amountInDouble = Double.parseDouble(amountDue);
                // A negative amount due, e.g. "-12.50", is shown as CommonUtils.formatInt(0); a
                // non-numeric value is shown as is.
                if (amountInDouble < 0) {
                    amountDue = CommonUtils.formatInt(0);
                }
            }

            String prefix = localize("aed_amount");

            if (amountLabel != null) {
                amountLabel.setText(prefix.replace("$amount", amountDue));
            }
        }
        if (data.has("icon")) {
            if ((data.opt("icon") instanceof Integer)) {
                // Integer icons 0 to 3 select a themed thumbnail logo by index; any other integer
                // is passed straight to setImage.
                if ((data.optInt("icon") >= 0) && (data.optInt("icon") < 4)) {
                    titleCell.setImage(ThemeHelper.getThumbnailLogo(data.optInt("icon")));
                    summaryView.setImage(ThemeHelper.getThumbnailLogo(data.optInt("icon")));
                } else {
                    titleCell.setImage(data.optInt("icon"));
                    summaryView.setImage(data.optInt("icon"));
                }
            } else if (data.opt("icon") instanceof String) {
                // String icons are loaded from the discover base URL, into the title cell only.
                String url = Core.INSTANCE.getDiscoverUrl()+"/" + data.optString("icon");
                ImageLoader.loadWithEmptySignature(url, titleCell.getIconHolder());
            }
        } else if (data.has("picture")) {
            ImageLoader.loadWithEmptySignature(data.optString("picture"), titleCell.getIconHolder());
        } else if (data.has("contact_image")) {
            ImageLoader.loadWithEmptySignature(data.optString("contact_image"), titleCell.getIconHolder());
        }

        // name takes precedence over nickName, and phoneNumber over mobileNumber, for both cells.
        if (data.has("name")) {
            titleCell.setTitle(data.optString("name"));
            summaryView.setTitle(data.optString("name"));
        } else if (data.has("nickName")) {
            titleCell.setTitle(data.optString("nickName"));
            summaryView.setTitle(data.optString("nickName"));
        }


        if (data.has("phoneNumber")) {
            titleCell.setSubtitle(data.optString("phoneNumber"));
            summaryView.setSubtitle(data.optString("phoneNumber"));
        } else if (data.has("mobileNumber")) {
            titleCell.setSubtitle(data.optString("mobileNumber"));
            summaryView.setSubtitle(data.optString("mobileNumber"));
        }

        summaryView.setData(data);
    }


    protected List<String> buildAmountOptions(double min) {
        // Example: min 10 gives "10.0", "30.0", "50.0", "100.0"; the last three are fixed whatever
        // the limits are.
        return Arrays.asList(
                String.valueOf(min),
                "30.0",
                "50.0",
                "100.0"
        );
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);


        // Each time the form appears, the navigation shows only a back button and the localized
        // payment title.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("payment_nav"), true);

    }


}
