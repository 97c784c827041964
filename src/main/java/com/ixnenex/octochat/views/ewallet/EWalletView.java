/*
 * Builds the payments settings screen: a header with the user's nickname and formatted linked
 * account number, above four tappable rows for unlinking the account, the blocked-contacts list,
 * the payment QR code and beneficiaries. Each row pushes its own screen with
 * setNavigationViewItemState. The blocked row's hint shows how many contacts are blocked. On each
 * appearance it is set by updateBlockedHint from data messageManager already holds, and by
 * loadBlockedCount from a server request whose reply is posted back to the main thread.
 * blockedContactsRequest is the one piece of request state, cancelled on reload, back press and
 * non-animated disappearance.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;

import androidx.annotation.NonNull;

import app.beneficiaries.BeneficiariesScreen;
import app.cells.IconTextCell;
import app.image.RequestHandle;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonObjectListener;
import app.payments.PaymentQrCodeView;

import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.HintRow;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.illustration.EWalletSuccessView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.CommonUtils;
import app.config.ThemeHelper;

public class EWalletView extends NavBarMenuView {

    protected IconTextCell header;
    protected HintRow unlinkRow;
    protected HintRow blockedRow;
    protected HintRow qrRow;
    protected HintRow beneficiariesRow;
    public EWalletPinActionTextListener verifyListener;
    /**
     * Request for the server-side blocked count; kept so cancelLoading, a reload or back
     * navigation can cancel it, and cleared once the reply arrives.
     */
    protected RequestHandle blockedContactsRequest;

    public EWalletView(@NonNull Context context) {
        super(context);
    }

    /**
     * Unlinking runs as a chain: this popup's confirm button opens the PIN screen, a reported
     * UNLINK action opens the success screen, and that screen's action returns to the settings
     * screen; cancel does nothing.
     */
    private void showUnlinkConfirmation() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.createPopupBuilder(getContext())
                .setTexts(
                        localize("unlink_account_msg_title"),
                        localize("unlink_account_msg_desc"),
                        localize("unlink").toUpperCase(),
                        localize("cancel"))
                .setPrimaryTextStyle(1, 14, getColor("secondary_button"))
                .setSecondaryTextStyle(1, 14, getColor("secondary_button"))
                .setVerticalMargin(dpToPx(40))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onCancel(PopupFactory.PopupItem popupItem) {
                    }

                    @Override
                    public void onConfirm(PopupFactory.PopupItem popupItem) {

                        VerifyEWalletPinView pin = new VerifyEWalletPinView(getContext());
                        pin.setActionType(VerifyEWalletPinView.ActionType.UNLINK);
                        pin.listener = new EWalletPinActionTextListener() {
                            @Override
                            public void handleActionText(VerifyEWalletPinView.ActionType actionType, String pin) {
                                if (actionType == VerifyEWalletPinView.ActionType.UNLINK) {

                                    EWalletSuccessView success = new EWalletSuccessView(getContext());
                                    success.setActionType(VerifyEWalletPinView.ActionType.UNLINK);
                                    success.actionListener = new EWalletPinActionTextListener() {
                                        @Override
                                        public void handleActionText(VerifyEWalletPinView.ActionType actionType, String pin) {
                                            ProfileSettingsView settings = ChatActionController.getInstance().getSettingsView();
                                            // If no settings view exists, the tap leaves the
                                            // success screen showing.
                                            if (settings != null) {
                                                ChatActionController.getInstance().showScreen(settings, true);
                                            }
                                        }
                                    };
                                    setNavigationViewItemState(success, true);
                                }
                            }
                        };
                        setNavigationViewItemState(pin, true);
                    }
                }).build());
    }

    /**
     * Matches ButtonTapListener so it can be passed as this::openQrCode; the tapped view is not
     * needed.
     */
    private void openQrCode(BaseView v) {
        setNavigationViewItemState(new PaymentQrCodeView(getContext()), true);
    }

    private void openBeneficiaries(BaseView v) {
        setNavigationViewItemState(new BeneficiariesScreen(getContext()), true);
    }

    /**
     * Stacks the header and four rows top to bottom at fixed dp offsets, each starting where the
     * previous one ends. In dp the tops are: header 56 + 24 = 80, unlink 80 + 56 + 24 = 160,
     * blocked 160 + 49 = 209, QR 209 + 49 = 258 and beneficiaries 258 + 49 = 307, all converted to
     * pixels first. Every row must exist before this runs.
     */
    private void layoutRows() {
        int navBarHeight = dpToPx(56);
        int headerHeight = dpToPx(56);
        int verticalSpacing = dpToPx(24);
        int rowHeight = dpToPx(49);

        int headerHintHeight = navBarHeight + verticalSpacing;

        header.setFrame(0, headerHintHeight, -1, headerHeight, Gravity.START);

        int unlinkHintHeight = headerHintHeight + headerHeight + verticalSpacing;

        unlinkRow.setFrame(0, unlinkHintHeight, -1, rowHeight, Gravity.START);

        int blockedHintHeight = unlinkHintHeight + rowHeight;

        blockedRow.setFrame(0, blockedHintHeight, -1, rowHeight, Gravity.START);

        int plainHintHeight = blockedHintHeight + rowHeight;

        qrRow.setFrame(0, plainHintHeight, -1, rowHeight, Gravity.START);

        beneficiariesRow.setFrame(0, plainHintHeight + rowHeight, -1, rowHeight, Gravity.START);
    }

    /**
     * Called from initContext and again from onThemeChanged, so the icon and colours follow the
     * current theme; the header is null-checked, while the root background is always set.
     */
    private void setColors() {
        if (header != null) {
            header.setImage(ThemeHelper.getThemedIcon("ewallet_account_icon"));
            header.setBackgroundColor(getColor("app_bg"));
        }

        setBackgroundColor(getColor("background_color"));
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        header = new IconTextCell(context);
        header.updateLayout();
        addView(header);

        unlinkRow = new HintRow(context);
        unlinkRow.setText(localize("unlink_account"));
        // The same letter and line spacing is applied to the unlink, blocked and QR labels.
        unlinkRow.getLabel().setLetterSpacing(0.03f);
        unlinkRow.getLabel().setLineSpacing(spToPx(8), 1f);
        unlinkRow.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
                showUnlinkConfirmation();
            }
        });
        addView(unlinkRow);

        blockedRow = new HintRow(context);
        blockedRow.getLabel().setLetterSpacing(0.03f);
        blockedRow.getLabel().setLineSpacing(spToPx(8), 1f);
        blockedRow.setText(localize("blocked"));

        blockedRow.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
                BlockedContactsView blockedContactsView = new BlockedContactsView(getContext());
                setNavigationViewItemState(blockedContactsView, true);
            }
        });
        addView(blockedRow);

        qrRow = new HintRow(context);
        // TextView.setLineHeight exists only from API 28, so older devices keep just the line
        // spacing set on each label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            unlinkRow.getLabel().setLineHeight(spToPx(24));
            blockedRow.getLabel().setLineHeight(spToPx(24));
            qrRow.getLabel().setLineHeight(spToPx(24));
        }
        qrRow.getLabel().setLetterSpacing(0.03f);
        qrRow.getLabel().setLineSpacing(spToPx(8), 1f);
        qrRow.setText(localize("my_payments_qr_code"));
        qrRow.setOnTapListener(this::openQrCode);
        addView(qrRow);

        beneficiariesRow = new HintRow(context);
        beneficiariesRow.setText(localize("manage_beneficiaries"));
        beneficiariesRow.setOnTapListener(this::openBeneficiaries);
        addView(beneficiariesRow);

        // Runs after all rows are created, since layoutRows dereferences every row field.
        layoutRows();
        setColors();
    }

    /**
     * Besides the inherited cancelling, this also cancels the blocked-count request and drops the
     * handle so it is not cancelled twice.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (blockedContactsRequest != null) {
            blockedContactsRequest.cancel();
            blockedContactsRequest = null;
        }
    }

    protected void loadBlockedCount() {
        // Any earlier count request is cancelled first, so at most one handle is kept.
        if (blockedContactsRequest != null) {
            blockedContactsRequest.cancel();
            blockedContactsRequest = null;
        }
        blockedContactsRequest = ServiceManager.getInstance()
                .messageManager.getPaymentBlockedUsers(Core.INSTANCE.getCurrentMSIDN(), new JsonObjectListener() {
                    void handleCountResponse(JSONObject response) {
                        LoaderPopupView.getInstance().hide();

                        // Any response carrying an "error" key, whatever its value, leaves the
                        // current hint unchanged.
                        if (response == null || response.has("error")) {
                            return;
                        }

                        JSONArray contacts = response.optJSONArray("response");
                        if (contacts != null) {
                            // "$count" takes the array length, so a three-entry array yields the
                            // template with formatInt(3) in its place; a missing array leaves the
                            // hint as it was.
                            String caption = localize("blocked_contacts_count_caps").replace("$count", CommonUtils.formatInt(contacts.length()));
                            blockedRow.setHint(caption);
                        }
                    }

                    @Override
                    public void onJsonObject(JSONObject response) {
                        blockedContactsRequest = null;
                        // The handle is cleared before reposting, and the hint update itself runs
                        // on the main thread.
                        EWalletView.this.postToMainThread(() -> handleCountResponse(response));
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        // Pending requests and the shared loader are cleared before the inherited back handling
        // runs.
        cancelLoading();
        LoaderPopupView.getInstance().hide();
        return super.onBackPressed();
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);

        // The back button is re-shown after a theme change, and each row is then re-themed if it
        // has been created.
        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
        setColors();

        if (unlinkRow != null) {
            unlinkRow.onThemeChanged(themeName);
        }
        if (beneficiariesRow != null) {
            beneficiariesRow.onThemeChanged(themeName);
        }
        if (blockedRow != null) {
            blockedRow.onThemeChanged(themeName);
        }
        if (qrRow != null) {
            qrRow.onThemeChanged(themeName);
        }
    }

    /**
     * Sets the hint from the blocked-users array messageManager already holds, with no request; a
     * null array shows a count of 0, and five entries show formatInt(5).
     */
    protected void updateBlockedHint() {
        if (blockedRow == null) {
            return;
        }

        JSONArray blockedContacts = ServiceManager.getInstance().messageManager.getBlockedUsers();

        String hint = localize("blocked_contacts_count_caps");

        if (blockedContacts != null) {
            hint = hint.replace("$count", CommonUtils.formatInt(blockedContacts.length()));

        } else {
            hint = hint.replace("$count", CommonUtils.formatInt(0));
        }

        blockedRow.setHint(hint);
    }

    @Override
    public void viewWillAppear(Boolean toAnimate) {
        super.viewWillAppear(toAnimate);
        // All bars are hidden first, then the back button and title are put back.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("payments"), true);

        Profile profile = Core.INSTANCE.getCurrentProfile();

        if (profile != null) {
            // The subtitle is the linked account number formatted as a phone number; with no
            // current profile the header keeps its previous texts.
            String name = ChatContactManager.getInstance().getLinkedAccountNumber();
            header.setTitle(profile.getNickName());
            header.setSubtitle(CommonUtils.formatPhoneNumber(name));
        }

        // The server count is fetched only on a non-animated appearance. The local count below is
        // set every time and may be replaced when the server reply is handled.
        if (!toAnimate) {
            loadBlockedCount();
        }

        updateBlockedHint();
    }

    @Override
    public void viewWillDisappear(Boolean toAnimate) {
        super.viewWillDisappear(toAnimate);
        // Requests are cancelled only on a non-animated disappearance.
        if (!toAnimate) {
            cancelLoading();
        }
    }
}
