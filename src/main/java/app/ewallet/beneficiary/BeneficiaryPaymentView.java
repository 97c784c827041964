package app.ewallet.beneficiary;

import android.content.Context;

import com.ixnenex.octochat.views.ewallet.ProviderServicesView;

/**
 * Provider services view with the beneficiaries list and the saved accounts section taken out.
 */
public class BeneficiaryPaymentView extends ProviderServicesView {
    public BeneficiaryPaymentView(Context context) {
        super(context);
    }

    /**
     * Beneficiary payment view without the beneficiaries and saved accounts sections.
     */
    @Override
    protected void initContext(Context context) {
        // Call super first to initialize all views
        super.initContext(context);

        // Then hide sections for beneficiary flow
        this.beneficiariesView.removeFromParent();

        // This is detached through contentLayout directly, while beneficiariesView detaches
        // itself.
        this.contentLayout.removeView(this.savedAccountsContainer);
    }
}
