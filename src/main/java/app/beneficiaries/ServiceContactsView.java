/*
 * Lists the user's saved service-payment contacts in a RecyclerView and runs the flows that add,
 * look up and delete them. setData copies the "servicesContacts" array from the screen data into
 * the inner adapter. updateEmptyState then swaps between the list with its floating button and an
 * empty state with pay and add-account buttons. Tapping a card opens a provider form through
 * PaymentViewsRouter; a result that matches a listed entry by id leads to a delete confirmation,
 * then a PIN step, then removal from the adapter's nested arrays. startServicePayment loads
 * payments and feeds the response back through setData on the main thread, with a toast naming the
 * added or edited contact.
 */
package app.beneficiaries;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;

import app.callback.CompletionCallback;
import app.config.ThemeHelper;
import app.ewallet.DataValidator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceContactsView extends NavBarMenuView {

    private static final String TAG = ServiceContactsView.class.getSimpleName();

    protected RecyclerView recyclerView;
    protected ContactsAdapter adapter;
    protected ContactsPermissionView emptyState;

    public PrimaryButton payButton;
    public LabeledButton addButton;
    private IconButton newFieldButton;

    /**
     * Set when a provider lookup starts and cleared only by the router's onLookupFinished
     * callback, so taps made while a lookup is open are ignored.
     */
    private boolean lookupInFlight = false;

    /**
     * True between viewWillAppear and viewWillDisappear; lookups are refused while it is false.
     */
    private boolean isShowing = false;


    public ServiceContactsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Takes the server response first and the submitted contact second. A response with an "error"
     * key only shows that text. Otherwise the response replaces the screen data through setData,
     * and if a submitted contact exists a toast is built from it: the edit message when
     * "billprovidercontactid" is non-empty, else the add message, with $contactName and
     * $contactNumber filled in.
     */
    private void showAddContactResult(JSONObject beneficiary, JSONObject newBeneficiary) {
        LoaderPopupView.getInstance().hide();
        if (beneficiary.has("error")) {
            ChatActionController.getInstance().showToast(beneficiary.optString("error"));
        } else {
            setData(beneficiary);

            if (newBeneficiary != null) {
                final String beneficiaryName = newBeneficiary.optString("beneficiaryName");
                final String beneficiaryNumber = newBeneficiary.optString("customerreference");
                // Only the first element of the pair returned by parseContactName is shown as the
                // number.
                final String beneficiaryNumberFormatted = DataValidator.getInstance().parseContactName(beneficiaryNumber).first;

                final String beneficiaryId = newBeneficiary.optString("billprovidercontactid");
                String confirmMessage = localize("add_bm_contact_success");
                if (!beneficiaryId.isEmpty()) {
                    confirmMessage = localize("edit_bm_contact_success");
                }
                confirmMessage = confirmMessage.replace("$contactName", beneficiaryName);
                confirmMessage = confirmMessage.replace("$contactNumber", beneficiaryNumberFormatted);
                ChatActionController.getInstance().showToast(confirmMessage);
            }
        }
    }

    /**
     * The arguments arrive as (added contact, response) and are swapped when passed on. The UI
     * work is posted through runOnMainThread so views are touched on the main thread whatever
     * thread delivers the callback.
     */
    private void onAddContactConfirmed(JSONObject addedContact, JSONObject beneficiary) {
        PaymentViewsRouter.getInstance().resetPaymentsRequest();
        ChatActionController.getInstance().runOnMainThread(() -> {
            showAddContactResult(beneficiary, addedContact);
        });
    }

    /**
     * Passes the screen's "services" array, or null when no data has been set, to the router's
     * services list; openNewFieldFlow below does the same for the floating button.
     */
    private void openAddAccountFlow(BaseView sender) {
        JSONArray platformServices = null;
        if (data != null) platformServices = data.optJSONArray("services");
        PaymentViewsRouter.getInstance().openServicesList(getContext(), platformServices);
    }

    private void openNewFieldFlow(BaseView sender) {
        JSONArray platformServices = null;
        if (data != null) platformServices = data.optJSONArray("services");
        PaymentViewsRouter.getInstance().openServicesList(getContext(), platformServices);
    }

    private void applyColors() {
        if (emptyState != null) {
            emptyState.setIllustrationResource(ThemeHelper.getThemedIcon("no_internet"));
        }
        if (addButton != null) {
            addButton.setLabelFont(1, 16, getColor("secondary_button"));
        }
        setBackgroundColor(getColor("background_color"));
    }

    /**
     * Installs an adapter with no contacts; rows appear only after setDataSource assigns its
     * array.
     */
    private void createAdapter() {
        adapter = new ContactsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Children join in the order empty state, pay button, add button, list, floating button,
        // so the floating button is drawn above the list; only the empty state and pay button
        // start hidden, and updateEmptyState settles the rest.
        emptyState = new ContactsPermissionView(context);
        emptyState.button.hide();
        emptyState.setTitleDescription(localize("no_saved_accounts"), localize("no_saved_accounts_message"));
        emptyState.setTitleTopMargin(dpToPx(26));
        addView(emptyState);
        emptyState.hide();

        payButton = new PrimaryButton(context);
        payButton.setText(localize("pay_for_a_service"));
        applyFont(payButton.getLabel(), 2, 17, getColor("white"));
        payButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                PaymentViewsRouter.getInstance().loadWalletInfo(getContext(),
                        PaymentViewsRouter.SourceView.DISCOVER);
            }
        });
        addView(payButton);
        payButton.hide();

        addButton = new LabeledButton(context);
        addButton.setText(localize("add_account"));
        addButton.getLabel().setLetterSpacing(.01f);
        addButton.setOnTapListener(sender -> openAddAccountFlow(sender));
        addView(addButton);

        recyclerView = new RecyclerView(context);

        createAdapter();

        LinearLayoutManager llm = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(llm);
        addView(recyclerView);

        newFieldButton = new IconButton(context);
        newFieldButton.setIconResource(ThemeHelper.getThemedIcon("new_field"), 0);
        newFieldButton.setOnTapListener(sender -> openNewFieldFlow(sender));
        addView(newFieldButton);

        layoutViews();
        applyColors();
    }

    /**
     * A null or zero-length array shows the empty state with the pay and add-account buttons and
     * removes the list from layout with GONE. Otherwise it shows the list and floating button and
     * calls notifyDataSetChanged, which rebinds every card so each captures its current position
     * again.
     */
    public void updateEmptyState(JSONArray contacts) {
        if (contacts == null || contacts.length() == 0) {
            // show empty message + start payment button
            emptyState.show();
            payButton.show();
            addButton.show();
            newFieldButton.hide();
            recyclerView.setVisibility(GONE);
        } else {
            // show recycler view and notify data source updated
            emptyState.hide();
            payButton.hide();
            addButton.hide();
            newFieldButton.show();
            recyclerView.setVisibility(VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>
    {
        /**
         * Shared by reference with setDataSource and changed in place by deleteContact; each
         * element is bound to one card, and that element's "list" array holds the card's
         * individual contacts.
         */
        public JSONArray contacts;
        /**
         * Every card gets a 24dp top margin, computed once when the adapter is created.
         */
        int topMargin = dpToPx(24);

        public class ContactViewHolder extends RecyclerView.ViewHolder
        {
            protected BeneficiariesView card;

            public ContactViewHolder(View itemView) {
                super(itemView);

                // The cast holds because onCreateViewHolder only ever creates BeneficiariesView
                // items.
                card = (BeneficiariesView) itemView;
            }
        }

        /**
         * Notifies every row except pos so the other cards rebind after one is swiped; with 4
         * contacts and pos 1, rows 0, 2 and 3 are rebound.
         */
        protected void refreshOtherItems(int pos) {
            if (contacts == null || contacts.length() <= 0) return;

            int length = contacts.length();

            for (int i = 0; i < length; i++) {
                if (i != pos) notifyItemChanged(i);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            JSONObject contact = contacts.optJSONObject(position);
            holder.card.setData(contact);
            holder.card.setPosition(position);
            // The delegate is recreated on each bind and captures the bind-time position, which
            // deleteContact later uses as the index into contacts; the full rebind in
            // updateEmptyState after a removal refreshes these captured positions.
            holder.card.setDelegate(new BeneficiariesView.BeneficiaryActionListener() {

                @Override
                public void onItemClick(JSONObject contact) {
                    lookupProviderContact(contact);
                }

                @Override
                public void onLeftAction(JSONObject contact) {
                    lookupProviderContact(contact);
                }

                @Override
                public void onRightAction(JSONObject contact) {
                    confirmDeleteContact(contact, position);
                }
            });

            holder.card.swipeListener = new BeneficiariesView.SwipeListener() {
                @Override
                public void onItemSwiped(int index) {
                    refreshOtherItems(index);
                }
            };

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START;
            params.topMargin = topMargin;
            holder.card.setLayoutParams(params);
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BeneficiariesView beneficiariesView = new BeneficiariesView(getContext());
            beneficiariesView.swipeEnabled = true;
            return new ContactViewHolder(beneficiariesView);
        }

        @Override
        public int getItemCount() {
            // A missing array counts as no rows.
            return contacts == null ? 0 : contacts.length();
        }
    }

    protected void layoutViews() {
        // Worked values: the list and empty state start 56dp from the top, and the empty state
        // stops 74dp above the bottom. The add button is 50dp high and 16dp above the bottom; the
        // pay button sits 16 × 2 + 50 = 82dp up, leaving 16dp between the two. The 75dp floating
        // button sits 50 + 16 = 66dp above the bottom with an 8dp end margin.
        int half = dpToPx(24);
        int buttonHeight = dpToPx(50);
        int mediumMargin = dpToPx(16);
        int top = dpToPx(56);
        int fabSize = dpToPx(75);

        FrameLayout.LayoutParams contactsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contactsParams.gravity = Gravity.START;
        contactsParams.topMargin = top;
        recyclerView.setLayoutParams(contactsParams);

        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        emptyParams.gravity = Gravity.START;
        emptyParams.topMargin = top;
        emptyParams.bottomMargin = buttonHeight + half;
        emptyState.setLayoutParams(emptyParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        buttonParams.gravity = Gravity.BOTTOM|Gravity.START;
        buttonParams.setMarginStart(half);
        buttonParams.setMarginEnd(half);
        buttonParams.bottomMargin = mediumMargin * 2 + buttonHeight;
        payButton.setLayoutParams(buttonParams);

        buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        buttonParams.gravity = Gravity.BOTTOM|Gravity.START;
        buttonParams.setMarginStart(half);
        buttonParams.setMarginEnd(half);
        buttonParams.bottomMargin = mediumMargin;
        addButton.setLayoutParams(buttonParams);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(fabSize, fabSize);
        iconParams.gravity = Gravity.BOTTOM|Gravity.END;
        iconParams.setMarginEnd(mediumMargin/2);
        iconParams.bottomMargin = buttonHeight + mediumMargin;
        newFieldButton.setLayoutParams(iconParams);
        newFieldButton.setIconSize(fabSize, fabSize, Gravity.CENTER);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        if (emptyState != null) {
            emptyState.onThemeChanged(themeName);
        }
        applyColors();
        if (adapter != null) {
            // Re-runs onBindViewHolder for every card after the theme change; an adapter is
            // created here only if none exists yet.
            adapter.notifyDataSetChanged();
        } else {
            createAdapter();
        }
        if (payButton != null) {
            payButton.onThemeChanged(themeName);
        }
    }

    public static interface LookupFinishedListener {
        /**
         * This view does not read the optimistic flag; the callback's arrival alone clears
         * lookupInFlight.
         */
        void onLookupFinished(boolean optimistic);
    }

    /**
     * Runs only after the user confirms in confirmDeleteContact; the router's PIN step calls
     * onSuccess, and the error branch changes nothing.
     */
    protected void deleteContact(JSONObject contact, int position) {
        PaymentViewsRouter.getInstance().openDeleteBeneficiaryPin(getContext(), contact, new CompletionCallback() {
            @Override
            public void onSuccess() {
                // optInt yields 0 when "cellPosition" is missing, so the group's first contact is
                // removed in that case. For example, if position 2 points at a group whose "list"
                // holds one entry, removing index 0 empties it, so the whole group is removed as
                // well and the array shrinks from 3 to 2 elements.
                final int cellPosition = contact.optInt("cellPosition");
                JSONArray beneficiaries = adapter.contacts;

                if (beneficiaries != null) {
                    JSONObject beneficiary = beneficiaries.optJSONObject(position);
                    JSONArray contacts = beneficiary.optJSONArray("list");
                    if (contacts != null) {
                        contacts.remove(cellPosition);
                    }
                    if (contacts == null || contacts.length() == 0) {
                        beneficiaries.remove(position);
                    }
                }
                // Called even when the array is null so the empty state shows; for a non-empty
                // result it also rebinds the list with fresh positions.
                updateEmptyState(beneficiaries);

                final String beneficiaryName = contact.optString("contactname");
                final String beneficiaryNameFormatted = DataValidator.getInstance().parseContactName(beneficiaryName).first;

                final String beneficiaryNumber = contact.optString("customerreference");
                final String beneficiaryNumberFormatted = DataValidator.getInstance().parseContactName(beneficiaryNumber).first;

                // The toast takes the name from the "contactname" key, and both it and the number
                // go through the first element of parseContactName.
                ChatActionController.getInstance().showScreen(ServiceContactsView.this, false);
                ChatActionController.getInstance().showToast(localize("delete_bm_contact_success")
                        .replace("$contactName", beneficiaryNameFormatted)
                        .replace("$contactNumber", beneficiaryNumberFormatted));
            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    /**
     * Builds the "delete_bm_question" text from the contact's formatted name and number and shows
     * a two-button popup. Cancel does nothing, and delete calls deleteContact with the same
     * contact and position. A null contact returns before any dialog.
     */
    protected void confirmDeleteContact(final JSONObject contact, final int position) {
        if (contact == null) return;

        final String beneficiaryName = contact.optString("beneficiaryName");
        final String beneficiaryNameFormatted = DataValidator.getInstance().parseContactName(beneficiaryName).first;

        final String beneficiaryNumber = contact.optString("customerreference");
        final String beneficiaryNumberFormatted = DataValidator.getInstance().parseContactName(beneficiaryNumber).first;

        String confirmMessage = localize("delete_bm_question");
        confirmMessage = confirmMessage.replace("$contactName", beneficiaryNameFormatted);
        confirmMessage = confirmMessage.replace("$contactNumber", beneficiaryNumberFormatted);

        ChatActionController.getInstance().showPopupWithButtons(confirmMessage, localize("cancel")
                        .toUpperCase(), localize("delete").toUpperCase(),
                new PopupFactory.PopupListener2() {
                    @Override
                    public void onFirstButtonTap(PopupFactory.PopupItem item) {

                    }

                    @Override
                    public void onSecondButtonTap(PopupFactory.PopupItem item) {
                        deleteContact(contact, position);
                    }
                });
    }

    @Override
    public void viewWillAppear(Boolean navigation) {
        super.viewWillAppear(navigation);

        isShowing = true;

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("services_utilities"), true);
        // Visibility is recomputed from the adapter's current array on every appearance, so
        // changes made while the screen was away are shown.
        updateEmptyState(adapter.contacts);
    }

    @Override
    public void viewWillDisappear(Boolean navigation) {
        super.viewWillDisappear(navigation);

        isShowing = false;
    }

    /**
     * Shows the loader, then asks the router to load payments once; the response and the given
     * contact go to onAddContactConfirmed, and showAddContactResult hides the loader.
     */
    public void startServicePayment(JSONObject contact) {

        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        PaymentViewsRouter.getInstance().loadPaymentsOnce(getContext(),
                beneficiary -> onAddContactConfirmed(contact, beneficiary));
    }

    public static interface ProviderLookupListener {
        void onProviderLookupResult(JSONObject contact);
    }

    /**
     * A lookup already in flight or a hidden screen makes the tap a no-op. The result listener
     * ignores null results and an empty "localProviderId", then scans adapter.contacts for the
     * first element whose "id" equals that value. For example, with ids "a" and "b" and a result
     * naming "b", position 1 goes to confirmDeleteContact along with the result object. With no
     * match, position stays -1 and nothing happens.
     */
    protected void lookupProviderContact(final JSONObject contact) {
        if (lookupInFlight || !isShowing) return;
        lookupInFlight = true;

        PaymentViewsRouter.getInstance().openLocalProviderForm(getContext(), contact,
                new ProviderLookupListener() {
                    @Override
                    public void onProviderLookupResult(JSONObject operation) {
                        if (operation == null) return;

                        final String providerId = operation.optString("localProviderId");
                        if (providerId.isEmpty()) return;

                        int position = -1;
                        JSONArray allContacts = adapter.contacts;

                        if (allContacts != null && allContacts.length() > 0) {
                            int length = allContacts.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject _operation = allContacts.optJSONObject(i);
                                if (_operation != null) {

                                    if (_operation.optString("id").equals(providerId)) {
                                        // value found
                                        position = i;
                                        break;
                                    }
                                }
                            }
                        }

                        if (position >= 0) {
                            confirmDeleteContact(operation, position);
                        }
                    }
                }, new LookupFinishedListener() {
                    @Override
                    public void onLookupFinished(boolean optimistic) {
                        lookupInFlight = false;
                    }
                });
    }

    /**
     * Only swaps the adapter's array; it neither notifies the adapter nor changes visibility, so
     * callers follow it with updateEmptyState, as setData does.
     */
    public void setDataSource(JSONArray serviceContacts) {
        adapter.contacts = serviceContacts;
    }

    @Override
    public void setData(JSONObject data) {
        // After the parent handles the object, a null argument skips the list update and keeps the
        // current rows.
        super.setData(data);

        if (data != null) {
            JSONArray serviceContacts = data.optJSONArray("servicesContacts");
            setDataSource(serviceContacts);

            updateEmptyState(serviceContacts);
        }
    }


}
