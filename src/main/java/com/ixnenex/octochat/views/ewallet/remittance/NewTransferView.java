/*
 * Shows the transfer methods available for one destination country as a horizontal row of payment
 * cards under a country header. setData reads the product catalog for the country code and turns
 * each method key that has agents into a card object with a title, description, icon, "agents" and
 * country fields, sorted by a TreeMap. When the user has no e-wallet, a banner at the top starts
 * e-wallet installation; its PinListener either hands control back to the router for sourceView or
 * shows this view again. Each card gets the saved beneficiary, the source view and actionListener
 * when it is bound. The vertical offset of the content depends on whether the banner is visible,
 * so layoutViews runs again whenever that changes.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cells.EWalletBannerCell;
import app.config.ThemeHelper;
import app.form.CountryCell;
import app.form.PaymentCardView;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.touch.RecyclerTouchListener;

import com.blongho.country_data.World;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewTransferView extends NavBarMenuView {
    /**
     * Tells PinListener and each card which screen started the flow. When it is null, PinListener
     * shows this view again instead of calling the router.
     */
    protected PaymentViewsRouter.SourceView sourceView;
    protected JSONObject savedBeneficiary;
    protected EWalletBannerCell toggleButton;
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected LabelView titleLabel;
    protected CountryCell countryHeader;
    protected LabelView methodTitle;
    protected RecyclerView methodList;
    protected MethodAdapter methodAdapter;
    public EWalletPinActionTextListener actionListener;

    /**
     * The PinListener holds this view so that, after installation, the flow can return here or to
     * sourceView.
     */
    private void onToggleClicked(View view) {
        PinListener allTransactionsVIew = new PinListener(this);
        ChatActionController.getInstance().showEwalletInstallation(allTransactionsVIew);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        toggleButton = new EWalletBannerCell(context);
        toggleButton.setOnClickListener(this::onToggleClicked);
        addView(toggleButton);
        // The banner is hidden before layoutViews runs, because layoutViews reads isHidden to
        // decide how far down the scroll view starts.
        if (ChatContactManager.getInstance().hasEwallet()) {
            toggleButton.hide();
        }

        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        titleLabel = new LabelView(context);
        titleLabel.setText(localize("new_transfer_to"));
        applyFontWithSPSizeUnit(titleLabel.getLabel(), 0, 14, getColor("about_color"));
        setLineHeight(titleLabel.getLabel(), 20);
        contentLayout.addView(titleLabel);

        countryHeader = new CountryCell(context);
        countryHeader.hideSeparator();
        contentLayout.addView(countryHeader);

        methodTitle = new LabelView(context);
        methodTitle.setText(localize("select_transfer_method"));
        applyFontWithSPSizeUnit(methodTitle.getLabel(), 5, 22, getColor("navigation_title"));
        setLineHeight(methodTitle.getLabel(), 28);
        contentLayout.addView(methodTitle);

        methodList = new RecyclerView(context);

        createAdapter();
        // Horizontal, so the method cards sit side by side and scroll sideways inside the vertical
        // scroll view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        methodList.setLayoutManager(layoutManager);
        methodList.addOnItemTouchListener(new RecyclerTouchListener(context, methodList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        contentLayout.addView(methodList);
        // With clipping off in both the list and its parent, card content may draw outside the
        // cards' own bounds.
        methodList.setClipChildren(false);
        contentLayout.setClipChildren(false);

        // Layout runs before applyColors. Both run again later: layout from viewWillAppear,
        // colours from onThemeChanged.
        layoutViews();
        applyColors();
    }

    protected void layoutViews() {
        int toggleHeight = dpToPx(44);
        int topGap = dpToPx(56);
        int stackGap = dpToPx(24);
        int sideGap = dpToPx(16);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, toggleHeight);
        layoutParams.topMargin = topGap;
        toggleButton.setLayoutParams(layoutParams);

        // With the banner visible, the scroll view starts 56 + 44 = 100dp from the top; with it
        // hidden, at 56dp.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = topGap;
        if (!toggleButton.isHidden()) {
            layoutParams.topMargin += toggleHeight;
        }
        scrollView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = stackGap;
        linearParams.gravity = Gravity.START;
        titleLabel.setLayoutParams(linearParams);
        titleLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, sideGap);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(60));
        // Half the side gap, so 8dp between the title and the country header.
        linearParams.topMargin = sideGap / 2;
        linearParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        countryHeader.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = dpToPx(110);
        methodTitle.setLayoutParams(linearParams);
        methodTitle.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, sideGap);

        // Wrap-content width lets the horizontal list grow with its cards. The top and bottom
        // margins are both 8dp.
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = sideGap / 2;
        linearParams.bottomMargin = linearParams.topMargin;
        linearParams.setMarginEnd(sideGap);
        methodList.setLayoutParams(linearParams);
        // Makes this view fill its parent FrameLayout, applied again on each layout pass.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    /**
     * Rebuilding the adapter over the same items makes the RecyclerView create fresh cards in the
     * current theme. Nothing happens before a method list is set.
     */
    void refreshAdapter() {
        if (methodAdapter != null && methodAdapter.items != null) {
            JSONArray temp = methodAdapter.items;
            createAdapter();
            setDataSource(temp);
        }
    }

    void applyColors() {
        countryHeader.setBackgroundColor(getColor("app_bg"));
        setBackgroundColor(getColor("background_color"));
        methodTitle.setTextColor(getColor("navigation_title"));
    }


    /**
     * Replaces any earlier adapter. Its items start out null, which shows zero cards until
     * setDataSource runs.
     */
    void createAdapter() {
        methodAdapter = new MethodAdapter();
        methodList.setAdapter(methodAdapter);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        applyColors();
        refreshAdapter();
    }

    @Override
    public void setData(JSONObject remittanceMethod) {
        super.setData(remittanceMethod);
        if (remittanceMethod.has("countryCode")) {
            String countryCode = remittanceMethod.optString("countryCode");
            String name = remittanceMethod.optString("countryName");
            // World is initialised with the context before looking up the flag, and the lookup
            // uses the lowercased country code.
            World.init(getContext());
            int flag = World.getFlagOf(countryCode.toLowerCase());
            countryHeader.setFlag(flag);
            countryHeader.setCountryName(name);
            // Expected to map each method key to an array of agents. A null or empty result leaves
            // the previous method list in place.
            JSONObject object = ServiceManager.getInstance().messageManager.getProducts(countryCode);
            JSONArray methods = new JSONArray();
            if (object != null && object.length() > 0) {
                Iterator<String> iterator = object.keys();
                // Sorts the methods: BANK_DEPOSIT is in slot 0, WILL_CALL in slot 1,
                // DIRECT_TO_ACCT in slot 2. Any other method uses the running count of non-empty
                // keys plus 2, so it always comes after the known methods in its own slot.
                TreeMap<Integer, JSONObject> mapWithSpecificOrder = new TreeMap<>();
                String directBankLabel = localize("transfer_to_bank");
                String directBankDesc = localize("transfer_to_banck_desc");
                String collectLabel = localize("cash_pickup_transfer");
                String collectDesc = localize("cash_pickup_desc");
                String walletLabel = localize("transfer_to_mobile");
                String walletDesc = localize("transfer_to_mobile_desc");
                int transferToBankIcon = ThemeHelper.getThemedIcon("transfer_to_bank");
                int transferToWalletIcon = ThemeHelper.getThemedIcon("transfer_to_wallet");
                int mobileWalletIcon = ThemeHelper.getThemedIcon("cash_pickup");
                int internationalRemitIcon = ThemeHelper.getThemedIcon("international_remittance");
                // Counts only keys with a non-empty agents array, so skipped keys do not use up a
                // slot. Example: with keys in the order WILL_CALL, OTHER, BANK_DEPOSIT, the count
                // runs 1, 2, 3. WILL_CALL takes slot 1, OTHER takes 2 + 2 = 4 and BANK_DEPOSIT
                // takes slot 0, so the cards show BANK_DEPOSIT, WILL_CALL, OTHER.
                int unColectionRound = 0;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject mainObject = new JSONObject();
                    JSONArray jsonArray = object.optJSONArray(key);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        unColectionRound++;
                        // Keys are compared ignoring case, so keys that differ only in case take
                        // the same fixed slot and the later one replaces the earlier one.
                        String letter = key;
                        String title = "";
                        String description = "";
                        int iconName = internationalRemitIcon;
                        // known methods take fixed slots, others are keyed by their running count past those slots
                        if (letter.equalsIgnoreCase("BANK_DEPOSIT")) {
                            title = directBankLabel;
                            description = directBankDesc;
                            iconName = transferToBankIcon;
                            mapWithSpecificOrder.put(0, mainObject);
                        } else if (letter.equalsIgnoreCase("WILL_CALL")) {
                            title = collectLabel;
                            description = collectDesc;
                            iconName = mobileWalletIcon;
                            mapWithSpecificOrder.put(1, mainObject);
                        } else if (letter.equalsIgnoreCase("DIRECT_TO_ACCT")) {
                            title = walletLabel;
                            iconName = transferToWalletIcon;
                            description = walletDesc;
                            mapWithSpecificOrder.put(2, mainObject);

                        } else {
                            // Unrecognised methods keep an empty title and description; only the
                            // icon is set.
                            mapWithSpecificOrder.put(unColectionRound + 2, mainObject);
                            iconName = internationalRemitIcon;
                        }
                        JsonUtils.putString(mainObject, "title", title);
                        JsonUtils.putString(mainObject, "description", description);
                        JsonUtils.putInt(mainObject, "icon", iconName);
                        if (!mainObject.has("id")) {
                            JsonUtils.putString(mainObject, "id", key);
                        }
                        // The agents array is stored on the card object, so the card gets the
                        // method's agents along with the country code and name.
                        JsonUtils.putObject(mainObject, "agents", jsonArray);
                        JsonUtils.putString(mainObject, "countryCode", countryCode);
                        JsonUtils.putString(mainObject, "countryName", name);
                    }
                }
                // A TreeMap keys its entries in ascending order, so walking keySet puts the cards
                // in slot order whatever order the keys came in.
                Set<Integer> keys = mapWithSpecificOrder.keySet();
                for (Integer keyInt : keys) {
                    methods.put(mapWithSpecificOrder.get(keyInt));
                }
                setDataSource(methods);
            }

        } else {
            if (remittanceMethod.has("icon")) {
                // The icon may be a resource id or a string, and each form goes to its own setFlag
                // overload. Any other type is ignored.
                if (remittanceMethod.opt("icon") instanceof Integer) {
                    countryHeader.setFlag(remittanceMethod.optInt("icon"));
                } else if (remittanceMethod.opt("icon") instanceof String) {
                    countryHeader.setFlag(remittanceMethod.optString("icon"));
                }
            }
            if (remittanceMethod.has("name")) {
                countryHeader.setCountryName(remittanceMethod.optString("name"));
            }
        }
    }
    void setDataSource(JSONArray jsonArray) {
        // A null array is ignored, so the current list stays on screen.
        if (jsonArray != null) {
            methodAdapter.items = jsonArray;
            methodAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("transfer_method"), true);
        // The banner follows the current e-wallet state each time the view appears, and
        // layoutViews then moves the scroll view to match.
        if (!ChatContactManager.getInstance().hasEwallet()) {
            toggleButton.show();
        } else {
            toggleButton.hide();
        }
        layoutViews();
    }

    public NewTransferView(@NonNull Context context) {
        super(context);
    }

    public void setComingFrom(PaymentViewsRouter.SourceView sourceView) {
        this.sourceView = sourceView;
    }

    public void setSavedBeneficiary(JSONObject savedBeneficiary) {
        this.savedBeneficiary = savedBeneficiary;
    }

    public class MethodAdapter extends RecyclerView.Adapter<MethodAdapter.MethodViewHolder> {

        public JSONArray items;

        @NonNull
        @Override
        public MethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            PaymentCardView cell = new PaymentCardView(getContext());
            return new MethodViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull MethodViewHolder holder, int position) {
            // Beneficiary and source view are pushed into the card before setData. Changing these
            // fields later reaches cards only when they are bound again.
            JSONObject object = items.optJSONObject(position);
            holder.cell.setBeneficiaryData(savedBeneficiary);
            holder.cell.setSourceView(sourceView);
            holder.cell.setData(object);
            // The action listener is assigned after setData and on every bind, so recycled cards
            // never keep an older listener.
            holder.cell.pinListener = actionListener;
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.length();
        }


        public class MethodViewHolder extends RecyclerView.ViewHolder {
            protected PaymentCardView cell;

            public MethodViewHolder(View view) {
                super(view);
                cell = (PaymentCardView) view;
            }
        }
    }

    class PinListener implements EWalletPinActionTextListener {

        private final NewTransferView transferView;

        @Override
        public void handleActionText(VerifyEWalletPinView.ActionType actionType, String message) {

            // With a known source screen, the router decides where to go next; otherwise this
            // transfer view is set again as the navigation item.
            if (transferView.sourceView != null) {
                PaymentViewsRouter.getInstance().handleViewAction(transferView.getContext(), transferView.sourceView);
            } else {
                transferView.setNavigationViewItem(transferView, true);
            }
        }

        PinListener(NewTransferView transferView) {
            this.transferView = transferView;
        }
    }
}
