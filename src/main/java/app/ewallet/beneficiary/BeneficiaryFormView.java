/*
 * A payment-service form adapted to create or edit a saved beneficiary. It forces the save option
 * on and removes its checkbox, adds a delete button, and replaces the contact popup with a PIN
 * entry screen. setSavedBeneficiary keeps a second object parsed from the beneficiary's JSON
 * (savedBeneficiary2). That object feeds the edit confirmation text, and SaveErrorCallback copies
 * it back into savedBeneficiary after a failed save. proceedToPayment asks for confirmation when
 * the beneficiary already has a billprovidercontactid, then opens the PIN view. The PIN view's
 * listener sends the save and stores the request handle in pendingRequest.
 */
package app.ewallet.beneficiary;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.beneficiaries.ServiceContactsView;
import app.ewallet.DataValidator;
import app.image.RequestHandle;
import app.json.JsonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.ewallet.payment_services.PaymentServiceFormView;

import org.json.JSONObject;

public class BeneficiaryFormView extends PaymentServiceFormView {
    public BeneficiaryFormView(Context context) {
        super(context);
    }
    /**
     * Shown only for beneficiaries that have a billprovidercontactid; its visibility decides the
     * button layout in updateHeaderLayout.
     */
    protected LabeledButton deleteButton;
    protected VerifyEWalletPinView pinView;
    /**
     * Set by PinVerificationListener when the save is sent, cleared by PinVerifiedHandler on
     * response, and cancelled in viewWillDisappear.
     */
    protected RequestHandle pendingRequest;
    /**
     * Receives savedBeneficiary when delete is tapped; while it is null, the tap does nothing.
     */
    public ServiceContactsView.ProviderLookupListener deleteListener;
    protected JSONObject savedBeneficiary2;

    @Override
    protected void initContext(Context context) {
        deleteButton=new LabeledButton(context);
        deleteButton.setText(localize("delete_beneficiary"));
        deleteButton.setTextColor(getColor("secondary_button"));
        deleteButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                if (deleteListener !=null){
                    // Passes savedBeneficiary, not the savedBeneficiary2 copy.
                    deleteListener.onProviderLookupResult(savedBeneficiary);
                }
            }
        });
        super.initContext(context);

        // Default to saving beneficiary since this is the saved payments flow
        saveBeneficiaryCheckbox.setChecked(true);
        // Applies the forced checked state through the same handler a toggle uses, so any state
        // that handler maintains matches the checkbox.
        onSaveBeneficiaryToggled();

        // Remove checkbox from view
        saveBeneficiaryCheckbox.removeFromParent();
        
        // This is the label for a new beneficiary; setData switches it to "save" for an existing
        // one.
        continueButton.setText(localize("save_bm")); 

        addView(deleteButton);

    }

    /**
     * Because this is empty, the call in viewWillAppear has no effect; enabling goes through
     * toggleContinueButton instead.
     */
    @Override
    protected void setContinueEnabled(boolean enabled) {
        // Intentionally does nothing
    }

    @Override
    protected void updateHeaderLayout() {
        super.updateHeaderLayout();
        
        int mMarginSide = dpToPx(24);
        int buttonHeight = dpToPx(50);
        int mMarginBottom = dpToPx(16);

        // Delete Button Layout
        int deleteButtonHeight= dpToPx(44);
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        deleteParams.gravity = Gravity.START | Gravity.BOTTOM;
        deleteParams.setMarginStart(mMarginSide);
        deleteParams.setMarginEnd(mMarginSide);
        // With delete hidden, the continue button alone sits 24dp above the bottom edge.
        deleteParams.bottomMargin = mMarginSide;
        
        // Reads the delete button's current visibility, so the layout matches the show or hide
        // chosen in setData only if it runs afterward.
        if (deleteButton.isHidden()){
            continueButton.setLayoutParams(deleteParams);
        }
        else {
            // Stacks two 50dp buttons: delete sits 9dp from the bottom, and continue sits at
            // 9+50+9 = 68dp, which leaves a 9dp gap between them.
            deleteParams.bottomMargin= dpToPx(9);
            deleteButton.setLayoutParams(deleteParams);

            // Set Continue Button Layout
            FrameLayout.LayoutParams continueParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
            continueParams.gravity = Gravity.START | Gravity.BOTTOM;
            continueParams.setMarginStart(mMarginSide);
            continueParams.setMarginEnd(mMarginSide);
            continueParams.bottomMargin= dpToPx(9)+dpToPx(50)+dpToPx(9);
            continueButton.setLayoutParams(continueParams);
        }

    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        deleteButton.setTextColor(getColor("secondary_button"));
    }


    @Override 
    public void setData(JSONObject data) {
        // Tests savedBeneficiary, not the data argument, so setSavedBeneficiary must be called
        // before setData for the edit state to appear.
        if (savedBeneficiary!=null && !savedBeneficiary.optString("billprovidercontactid").isEmpty()){
            // An existing contact id means the beneficiary is already saved.
            
            continueButton.show();
            continueButton.setText(localize("save"));
            
            deleteButton.show();
        }
        else {
            continueButton.show();
            continueButton.setText(localize("save_bm"));
            deleteButton.hide(); // Hide delete button for new/unsaved beneficiaries
        }
        super.setData(data);
        // Re-applies the forced save state after super.setData.
        onSaveBeneficiaryToggled();
    }

    @Override
    protected void toggleContinueButton(boolean state) {
        // The argument is inverted: toggleContinueButton(true) disables the button, and false
        // enables it.
        continueButton.setEnabledState(!state);
    }

    @Override
    protected void showContactPopup(String serviceProviderUsername) {
        // Instead of the parent's contact popup, the username goes straight to the PIN screen.
        showPinVerification(serviceProviderUsername);
    }

    @Override
    public void setSavedBeneficiary(JSONObject beneficiary) {
        super.setSavedBeneficiary(beneficiary);
        if (beneficiary!=null){
            // Kept apart from savedBeneficiary so the earlier values survive edits and can be
            // restored by SaveErrorCallback.
            savedBeneficiary2= JsonUtils.parseJsonObject(beneficiary.toString());
        }
    }
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        if (!animated){
            setContinueEnabled(false);
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // Cancels the in-flight save and drops the handle, so a later departure does not cancel it
        // twice.
        if (this.pendingRequest!=null){
            pendingRequest.cancel();
            pendingRequest=null;
        }

    }

    // ==================== Pin Verification ====================

    protected void showPinVerification(String serviceProviderUsername) {
        // A new PIN view is created on every call and replaces any earlier one referenced by
        // pinView.
        pinView = new VerifyEWalletPinView(getContext());
        pinView.setActionType(VerifyEWalletPinView.ActionType.INQUIRY);
        // serviceProviderUsername travels to SaveErrorCallback, which checks it for "salik".
        pinView.listener = new PinVerificationListener(this, serviceProviderUsername);
        setNavigationViewItemState(pinView, true);
    }

    @Override
    protected void proceedToPayment(String serviceProviderUsername) {
        // Without a beneficiary, nothing happens.
        if (savedBeneficiary==null) return;
        // If edit, show confirmation popup first
        String accountTrace = savedBeneficiary.optString("billprovidercontactid");

        // A non-empty contact id means an edit, which needs confirmation before the PIN; a new
        // beneficiary goes straight to the PIN.
        if (!accountTrace.isEmpty()){

            String customerRef = savedBeneficiary.optString("customerreference");
            // Only the first part of the pair from parseContactName is shown.
            String savedId= DataValidator.getInstance().parseContactName(customerRef).first;
            String savedName= DataValidator.getInstance().parseContactName(savedBeneficiary.optString("beneficiaryName")).first;
            
            // When the copy exists, its values override those read from savedBeneficiary for the
            // message.
            if (savedBeneficiary2 != null) {
                savedId= DataValidator.getInstance().parseContactName(savedBeneficiary2.optString("customerreference")).first;
                savedName= DataValidator.getInstance().parseContactName(savedBeneficiary2.optString("beneficiaryName")).first;
            }

            // Fills the "($contactName)" and "($contactNumber)" placeholders of the localized
            // question.
            String message = localize("edit_bm_question")
                    .replace("($contactName)", savedName)
                    .replace("($contactNumber)", savedId);

            ChatActionController.getInstance().showPopupWithButtons(
                message,
                localize("save").toUpperCase(),
                localize("cancel").toUpperCase(),
                new PopupFactory.PopupListener2() {
                    @Override
                    public void onCancel(PopupFactory.PopupItem popupItem) {

                    }

                    @Override
                    public void onConfirm(PopupFactory.PopupItem popupItem) {
                        showPinVerification(serviceProviderUsername);
                    }
                });
        } else {
            showPinVerification(serviceProviderUsername);
        }
    }
}
