/*
 * Shows the saved beneficiaries: a BeneficiariesView placed 80dp below the top and filled from
 * data.receiverList.receiver in setData. Tapping a row opens the remittance flow for that
 * beneficiary with SAVED_BENEFICIARIES as the source, and the edit and delete actions do nothing.
 * On appearing, the navigation bar is shown with its other bars hidden and a localized title.
 */
package app.beneficiaries;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedBeneficiariesScreen extends NavBarMenuView {
    protected BeneficiariesView beneficiariesView;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        beneficiariesView = new BeneficiariesView(context);
        beneficiariesView.setDelegate(new BeneficiariesView.BeneficiaryActionListener() {
            @Override
            public void onItemClick(JSONObject beneficiary) {
                PaymentViewsRouter.getInstance().openRemittanceFlow(context, beneficiary, PaymentViewsRouter.SourceView.SAVED_BENEFICIARIES);
            }

            @Override
            public void onLeftAction(JSONObject beneficiary) {

            }

            @Override
            public void onRightAction(JSONObject beneficiary) {

            }
        });
        addView(beneficiariesView);

        beneficiariesView.setBackgroundColor(getColor("app_bg"));

        layoutList();
        setBackgroundColor(getColor("background_color"));

    }


    protected void layoutList() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 80dp top margin matches the offset BeneficiariesScreen uses for its first row.
        params.topMargin = dpToPx(80);
        beneficiariesView.setLayoutParams(params);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Null data or a missing receiverList leaves the current list as it is. A receiverList
        // without a receiver array sets a null list, which shows zero rows.
        if (data != null) {
            JSONObject receiverList = data.optJSONObject("receiverList");
            if (receiverList != null) {
                JSONArray beneficiaries = receiverList.optJSONArray("receiver");
                beneficiariesView.setBeneficiariesList(beneficiaries);
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.showNavigationBar();
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(localize("saved_beneficiaries"), true);
    }

    public SavedBeneficiariesScreen(@NonNull Context context) {
        super(context);
    }
}
