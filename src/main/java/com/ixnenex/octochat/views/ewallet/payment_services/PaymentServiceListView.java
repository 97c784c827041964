/*
 * Shows each object in fieldsData as a tappable card in a vertical container, with at most one
 * card selected at a time, and pays for the chosen card. setData rebuilds the cards, a tap on a
 * card changes selectedView, and updateSelection rewrites every card's isSelected flag and shows
 * the pay button only while a card is chosen. The cards take the place of the inherited summary
 * and amount input. submitPayment2 copies the chosen card's ean and fieldValue into the payment
 * request, then pushes a terms screen whose OK button continues with submitPayment3.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.ewallet.remittance.RemittanceTermsView;

import app.cells.SelectableAccountCell;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.payment.PaymentRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentServiceListView extends PaymentServiceInquiryView {
    protected LinearLayout         container;
    protected List<SelectableAccountCell> serviceViews;
    /**
     * The chosen card, or null when nothing is chosen; it is compared by identity against the
     * cards in serviceViews.
     */
    protected SelectableAccountCell selectedView;

    /**
     * Builds one card per non-null object in fieldsData and appends it to both serviceViews and
     * container. Null entries are skipped, and an empty or null array adds nothing.
     */
    protected void populateServices() {
        if (fieldsData != null && fieldsData.length() > 0) {
            int len = fieldsData.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = fieldsData.optJSONObject(i);
                if (item != null) {
                    // The JSON object is changed in place, so every card starts unselected, which
                    // matches the null selectedView set by setData.
                    JsonUtils.putObject(item, "isSelected", false);
                    SelectableAccountCell serviceView = new SelectableAccountCell(getContext());
                    serviceView.setData(item);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(44));
                    params.bottomMargin = dpToPx(16);
                    serviceView.setLayoutParams(params);
                    serviceView.setBackgroundColor(0xFFFFFFFF);
                    serviceView.setElevation(dpToPx(1));
                    // The outline gives the card 12dp rounded corners, which the 1dp elevation
                    // shadow follows. setClipToOutline below also clips the white background and
                    // content to those corners.
                    serviceView.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
                        }
                    });
                    serviceView.setClipToOutline(true);
                    serviceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the chosen card again clears the choice, and tapping any
                            // other card replaces it; either way every card is redrawn.
                            if (selectedView == v) {
                                selectedView = null;
                            } else if (v instanceof SelectableAccountCell) {
                                selectedView = (SelectableAccountCell) v;
                            }
                            updateSelection();
                        }
                    });
                    serviceViews.add(serviceView);
                    container.addView(serviceView);
                }
            }
        }
    }

    /**
     * Clears isSelected on each card's data, sets it to true only on the card that is
     * selectedView, and passes the data back to the card so it redraws. Example: with three cards
     * and the second tapped, the flags become false, true, false and the pay button shows; tapping
     * the second card again makes all three false and hides the button.
     */
    protected void updateSelection() {
        JSONObject item;
        for (SelectableAccountCell serviceCell: serviceViews) {
            if (serviceCell != null) {
                item = serviceCell.getData();
                if (item != null) {
                    JsonUtils.putObject(item, "isSelected", false);
                    if (selectedView != null && selectedView == serviceCell) {
                        JsonUtils.putObject(item, "isSelected", true);
                    }
                    serviceCell.setData(item);
                }
            }
        }
        if (selectedView != null) {
            payButton.show();
        } else {
            payButton.hide();
        }
    }

    @Override
    protected void layoutViews() {
        // The parent lays out its views first, then the container gets a 24dp top margin and 15dp
        // side margins.
        super.layoutViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(24);
        params.setMarginStart(dpToPx(15));
        params.setMarginEnd(dpToPx(15));
        container.setLayoutParams(params);
    }

    @Override
    protected void initContext(Context context) {
        // The container is created before super.initContext, so it is not null if the parent's
        // setup reaches the overridden layoutViews, which sets its layout params.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        super.initContext(context);
        // The inherited summary and amount input are taken out, because the amount comes from the
        // chosen card's fieldValue in submitPayment2.
        if (summaryView != null) {
            summaryView.removeFromParent();
        }
        if (amountInput != null) {
            amountInput.removeFromParent();
        }
        showBillAmount();
        // The card container is added after the parent has built contentLayout, so it sits below
        // the parent's views.
        contentLayout.addView(container);
        setBackgroundColor(getColor("background_color"));
    }

    //<editor-fold defaultstate="collapsed" desc="Action Listeners">
    @Override
    protected void submitPayment2() {
        // While the wallet banner is showing, paying opens the wallet installation instead. The
        // listener returns to this view, hides the banner and raises buttonRow to 5dp elevation
        // only if Core reports a linked wallet; otherwise it sets the elevation to 0. It then lays
        // the views out again.
        if (!walletBanner.isHidden()) {
            EWalletPinActionTextListener walletActionListener = new EWalletPinActionTextListener() {
                @Override
                public void handleActionText(VerifyEWalletPinView.ActionType actionType, String data) {
                    ChatActionController.getInstance().getNavigation().popToViewInternal(PaymentServiceListView.this, true);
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
            ChatActionController.getInstance().showEwalletInstallation(walletActionListener);
            return;
        }
        // Nothing happens unless a card is chosen and that card has data.
        if (selectedView == null || selectedView.getData() == null) {
            return;
        }
        JSONObject item = selectedView.getData();
        if (item == null) {
            return;
        }
        // optString returns an empty string for a missing key, so the request can receive empty
        // values.
        String ean = item.optString("ean");
        String fieldValue = item.optString("fieldValue");
        PaymentRequest request = paymentInquiry;
        if (request != null) {
            // The card's ean is used both as the EAN and as the receiver account, and its
            // fieldValue becomes the amount.
            request.setEan(ean);
            request.setAmount(fieldValue);
            request.setReceiverAccount(ean);
        }
        // The amount is also stored in this view's own data under amountValue.
        JsonUtils.putString(data, "amountValue", fieldValue);
        // The payment goes on only when the user taps OK on the terms screen. That tap clears the
        // navigation flag, then calls submitPayment3.
        RemittanceTermsView termsConditions = new TermsConditionsView(getContext());
        termsConditions.okButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                setNavigationFlag(false);
                submitPayment3();
            }
        });
        setNavigationViewItemState(termsConditions, true);
    }

    @Override
    public void setData(JSONObject json_data) {
        // The parent's setData runs first, and populateServices then reads fieldsData.
        super.setData(json_data);
        // The list is rebuilt on every setData, before populating the cards, so cards from an
        // earlier call are removed and no longer tracked for selection.
        this.serviceViews = new ArrayList<>();
        // The old choice is dropped so that selectedView never points to a card that has been
        // removed.
        this.selectedView = null;
        container.removeAllViews();
        // A null argument leaves the list empty.
        if (json_data != null) {
            this.populateServices();
        }
    }


    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructors & Configuration">
    public PaymentServiceListView(@NonNull Context context) {
        super(context);
    }

    //</editor-fold>
}
