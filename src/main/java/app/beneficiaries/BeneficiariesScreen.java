/*
 * Shows a menu screen with two rows: one opens the payments list through PaymentViewsRouter, the
 * other fetches the saved beneficiary list from ServiceManager using the PIN from Core. At most
 * one fetch is tracked in fetchRequest. Starting a new fetch, or leaving the screen without
 * animation, cancels it. The response goes to BeneficiaryFetchCallback, which hides the loader
 * popup shown here and passes the data on. Theme changes are forwarded to both rows, and the
 * screen background is recoloured.
 */
package app.beneficiaries;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.image.RequestHandle;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.HintRow;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;

public class BeneficiariesScreen extends NavBarMenuView {

    protected RequestHandle fetchRequest;
    protected HintRow utilitiesButton;
    protected HintRow remitButton;

    private void onUtilitiesClick(BaseView btn) {
        PaymentViewsRouter.getInstance().loadPaymentsList(getContext());
    }

    /**
     * In a right-to-left layout the fetch is skipped and a localized toast is shown instead, so no
     * request or loader starts.
     */
    private void onRemitClick(BaseView btn) {

        if (isRtlLayout()) {
            ChatActionController.getInstance().showToast(ThemeHelper.getLocalizedString("english_restricted_feature"));
            return;
        }
        fetchBeneficiaries(Core.INSTANCE.getPIN());
    }

    /**
     * Rows are stacked by hand. Each is 49dp tall; the first starts 80dp from the top and the
     * second directly below it, at 129dp.
     */
    private void layoutButtons() {
        int height = dpToPx(49);
        int currentTop = dpToPx(80);
        utilitiesButton.setFrame(0, currentTop, ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.START);
        remitButton.setFrame(0, currentTop + height, ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.START);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        utilitiesButton = new HintRow(context);
        utilitiesButton.setText(localize("services_utilities_providers"));
        utilitiesButton.setOnTapListener((btn) -> onUtilitiesClick(btn));
        addView(utilitiesButton);

        remitButton = new HintRow(context);
        remitButton.setText(localize("international_remit_benefs"));
        remitButton.setOnTapListener((btn) -> onRemitClick(btn));
        addView(remitButton);

        layoutButtons();

        setBackgroundColor(getColor("background_color"));
    }


    /**
     * Cancels any earlier request before starting a new one, so at most one callback from this
     * screen is pending. The loader popup is queued with a 30000 value, and
     * BeneficiaryFetchCallback hides it when the response arrives.
     */
    protected void fetchBeneficiaries(String pinCode) {
        if (fetchRequest != null) {
            fetchRequest.cancel();
            fetchRequest = null;
        }
        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);

        this.fetchRequest = ServiceManager.getInstance().messageManager.getBeneficiaryList(pinCode, new BeneficiaryFetchCallback(this));
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        // Guards against a theme change delivered before initContext has created the rows.
        if (utilitiesButton != null) {
            utilitiesButton.onThemeChanged(theme);
        }
        if (remitButton != null) {
            remitButton.onThemeChanged(theme);
        }
        setBackgroundColor(getColor("background_color"));
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.showNavigationBar();
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(localize("beneficiaries"), true);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // Only a non-animated disappearance cancels the pending fetch. With animation the request
        // stays live, and its callback can still push the saved-recipients view.
        if (!animated) {
            if (fetchRequest != null) {
                fetchRequest.cancel();
                fetchRequest = null;
            }
        }
    }

    public BeneficiariesScreen(@NonNull Context context) {
        super(context);
    }
}
