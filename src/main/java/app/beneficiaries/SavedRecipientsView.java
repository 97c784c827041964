/*
 * Shows the user's saved transfer recipients, switching between a list of beneficiaries and an
 * empty state with a button that starts a transfer. initContext builds the three child views,
 * wires their callbacks to the payment router and the details screen, then sizes and colors them.
 * Data enters through setDataSource, both from outside and from the e-wallet flow that the button
 * opens. Deletions made in the list or the details screen go through updateVisibility, which reads
 * the list's own contents to choose which views to show. onThemeChanged repeats the color and font
 * setup for the new theme.
 */
package app.beneficiaries;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;

import app.callback.CompletionCallback;
import app.config.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedRecipientsView extends NavBarMenuView {

    protected PaymentBeneficiariesView beneficiaryList;
    protected ContactsPermissionView emptyState;
    public PrimaryButton transferButton;

    /**
     * Runs at the end of initContext and again on every theme change; the null checks let it run
     * whether or not the child views have been built.
     */
    private void applyColors() {
        if (emptyState != null) {
            emptyState.setIllustrationResource(ThemeHelper.getThemedIcon("no_internet"));
        }
        if (beneficiaryList != null) {
            beneficiaryList.setBackgroundColor(getColor("app_bg"));
        }
        setBackgroundColor(getColor("background_color"));
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Children join the frame layout in the order empty state, button, list, so the list is
        // drawn over the other two where they overlap; only the list starts visible.
        emptyState = new ContactsPermissionView(context);
        emptyState.button.hide();
        emptyState.getTitleLabel().setGravity(Gravity.CENTER);
        emptyState.setTitleDescription(localize("no_saved_beneficiaries"), localize("no_saved_beneficiaries_message"));
        emptyState.setTitleTopMargin(dpToPx(26));
        addView(emptyState);
        emptyState.hide();

        transferButton = new PrimaryButton(context);
        transferButton.setText(localize("make_an_international_transfer"));
        applyFont(transferButton.getLabel(), 2, 17, getColor("white"));
        // The e-wallet flow gets a listener, so when it reports a changed beneficiary array this
        // screen reloads through setDataSource.
        transferButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                PaymentViewsRouter.getInstance().openEWallet(SavedRecipientsView.this.getContext(),
                        PaymentViewsRouter.SourceView.SAVED_RECIPIENTS, new BeneficiariesListener() {
                            @Override
                            public void onBeneficiariesChanged(JSONArray beneficiaries) {
                                setDataSource(beneficiaries);
                            }
                        });
            }
        });
        addView(transferButton);
        transferButton.hide();

        beneficiaryList = new PaymentBeneficiariesView(context);
        beneficiaryList.setDelegate(new BeneficiariesView.BeneficiaryActionListener() {
            @Override
            public void onItemClick(final JSONObject beneficiary) {
                // A new details screen is built for each tap; its delete callback removes the row
                // by its "receiverID" key and recomputes visibility, so deleting the last
                // beneficiary there brings back the empty state.
                BeneficiaryDetailsView detailsView = new BeneficiaryDetailsView(getContext());
                detailsView.setDelegate(new BeneficiaryDetailsView.DelegateListener() {

                    @Override
                    public void onBeneficiaryDeleted(JSONObject beneficiary) {
                        beneficiaryList.removeBeneficiary(beneficiary,"receiverID");
                        updateVisibility();
                    }
                });
                detailsView.setData(beneficiary);
                setNavigationViewItemState(detailsView, true);
            }

            @Override
            public void onLeftAction(JSONObject beneficiary) {

            }

            @Override
            public void onRightAction(final JSONObject contact) {
                // The router confirms and performs the delete; only on success is the row removed
                // by "receiverID", visibility recomputed and a toast shown.
                PaymentViewsRouter.getInstance().confirmDeleteBeneficiary(SavedRecipientsView.this.getContext(), contact,
                        PaymentViewsRouter.SourceView.SAVED_RECIPIENTS, new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                beneficiaryList.removeBeneficiary(contact,"receiverID");
                                updateVisibility();
                                ChatActionController.getInstance().showToast(localize("delete_beneficiary_success"));
                            }

                            @Override
                            public void onError(int errorCode) {

                            }
                        });
            }
        });
        addView(beneficiaryList);
        // layoutViews must run after all three views exist because it assigns layout params to
        // each of them.
        layoutViews();
        applyColors();
    }

    /**
     * Decides from the list's current contents: a null or zero-length array shows the empty state
     * and transfer button and hides the list, and anything else does the reverse.
     */
    protected void updateVisibility() {
        JSONArray beneficiaries = beneficiaryList.getBeneficiariesList();
        if (beneficiaries ==  null || beneficiaries.length() == 0) {
            emptyState.show();
            transferButton.show();
            beneficiaryList.hide();
        } else {
            emptyState.hide();
            transferButton.hide();
            beneficiaryList.show();
        }
    }

    protected void layoutViews() {
        // Worked values: the list starts 56 + 24 = 80dp from the top. The empty state runs from
        // 56dp down to 50 + 24 = 74dp above the bottom, and the 50dp button sits 16dp above the
        // bottom with its top edge at 66dp, leaving 8dp between them.
        int half = dpToPx(24);
        int buttonHeight = dpToPx(50);
        int top = dpToPx(56);

        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listParams.topMargin = top + half;
        beneficiaryList.setLayoutParams(listParams);

        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        emptyParams.gravity = Gravity.START;
        emptyParams.topMargin = top;
        emptyParams.bottomMargin = buttonHeight + half;
        emptyState.setLayoutParams(emptyParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        buttonParams.gravity = Gravity.BOTTOM|Gravity.START;
        buttonParams.setMarginStart(half);
        buttonParams.setMarginEnd(half);
        buttonParams.bottomMargin = dpToPx(16);
        transferButton.setLayoutParams(buttonParams);
    }

    public SavedRecipientsView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        if (emptyState != null) {
            emptyState.onThemeChanged(themeName);
        }
        if (beneficiaryList != null) {
            beneficiaryList.onThemeChanged(themeName);
        }
        applyColors();
        if (transferButton != null) {
            transferButton.onThemeChanged(themeName);

            // The font is set again after the button's own theme update, with the same arguments
            // as in initContext.
            applyFont(transferButton.getLabel(), 2, 17, getColor("white"));
        }
    }

    public static interface BeneficiariesListener {
        void onBeneficiariesChanged(JSONArray beneficiaries);
    }

    /**
     * Unlike updateVisibility, this decides from the incoming array: a null or empty array only
     * toggles the views and leaves the list holding its previous rows, while a non-empty one
     * replaces them.
     */
    public void setDataSource(JSONArray beneficiaries) {
        if (beneficiaries == null || beneficiaries.length() == 0) {
            // show empty state + transfer button
            emptyState.show();
            transferButton.show();
            beneficiaryList.hide();
        } else {
            // show beneficiary list
            emptyState.hide();
            transferButton.hide();
            beneficiaryList.show();
            beneficiaryList.setBeneficiariesList(beneficiaries);
        }
    }

    @Override
    public void viewWillAppear(Boolean navigation) {
        super.viewWillAppear(navigation);
        // On each appearance the navigation bar is reduced to a back button and the title.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("int_remittance_beneficiaries"), true);
    }
}
