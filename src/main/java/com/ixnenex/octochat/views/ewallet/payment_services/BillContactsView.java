/*
 * Shows a screen of bill payment services: an e-wallet installation banner sits above a vertical
 * list, and tapping a row opens that service's form through PaymentViewsRouter along with the
 * saved contacts grouped by provider username. Saved contacts come from setSavedContacts, which is
 * called for a "REFRESH_BILL_CONTACTS" notification on the main thread. They are also updated per
 * provider through the OnContactSelectedListener callback, which writes into savedContacts.
 * showContacts swaps the list the adapter shows, and a theme change rebuilds the adapter with the
 * same list. viewWillAppear decides whether the banner is visible, and layoutViews reads that
 * visibility, so layoutViews must run after the banner is shown or hidden.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cells.EWalletBannerCell;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.touch.RecyclerTouchListener;
import app.util.StringUtils2;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconLabelView2;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contacts List
 * A view that displays a list of bill payment services and keeps the saved contacts per provider
 */
public class BillContactsView extends NavBarMenuView {
    protected RecyclerView contactList;
    protected ContactAdapter adapter;
    protected EWalletBannerCell addContactButton;
    /**
     * Maps each provider username to a JSONArray of that provider's contacts. It stays null until
     * setSavedContacts or addContactsForProvider fills it, or until the first row tap falls back
     * to the router's cached response.
     */
    protected JSONObject savedContacts;
    /**
     * Passed unchanged to openServiceForm on each row tap; it is null unless setSourceView was
     * called first.
     */
    protected PaymentViewsRouter.SourceView sourceView;

    public BillContactsView(@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // E-wallet installation banner
        addContactButton = new EWalletBannerCell(context);
        // Tapping the banner starts e-wallet installation. When that flow reports an action, this
        // view becomes the navigation item again and the router is asked for the wallets list.
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EWalletPinActionTextListener listener = new EWalletPinActionTextListener() {
                    @Override
                    public void handleActionText(VerifyEWalletPinView.ActionType action, String alertText) {
                        setNavigationViewItem(BillContactsView.this, true);
                        PaymentViewsRouter.getInstance().requestWalletsList();
                    }
                };
                ChatActionController.getInstance().showEwalletInstallation(listener);
            }
        });
        addView(addContactButton);

        // Contact list table view
        contactList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        contactList.setLayoutManager(layoutManager);
        // Needs contactList to exist already; refreshContacts calls createAdapter again later to
        // rebuild every row.
        createAdapter();
        contactList.addOnItemTouchListener(new RecyclerTouchListener(context,
                contactList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are ignored while the view is not appeared.
                if (!appeared) return;

                if (view instanceof BaseView) {
                    JSONObject data = ((BaseView) view).getData();

                    // The router's cached response is used only when no map has been set, so
                    // contacts given through setSavedContacts or the callback take priority.
                    if (savedContacts == null) {
                        savedContacts = PaymentViewsRouter.getInstance().getCachedResponse();
                    }
                    LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
                    PaymentViewsRouter.getInstance().openServiceForm(
                            context, data, savedContacts, new OnContactSelectedListener() {
                                @Override
                                public void onProviderSelected(String providerUsername, JSONArray providerContacts) {
                                    addContactsForProvider(providerContacts, providerUsername);
                                }
                            }, sourceView);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        addView(contactList);

        // The listener is removed in viewWillDisappear only when the disappearance is not
        // animated.
        NotificationHub.addListener("REFRESH_BILL_CONTACTS", this);

        layoutViews();
    }

    public void showContacts(JSONArray contacts) {
        adapter.contacts = contacts;
        adapter.notifyDataSetChanged();
    }

    protected void layoutViews() {
        FrameLayout.LayoutParams lp;
        int contactListTopMargin = dpToPx(56);
        // A hidden banner gets zero height so the list moves up. With the banner visible it starts
        // at 56dp and is 44dp tall, and the list starts at 56+44+24=124dp; with it hidden the list
        // starts at 80dp.
        int addContactButtonHeight = addContactButton.isHidden() ? 0 : dpToPx(44);


        // E-wallet installation banner
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, addContactButtonHeight);
        lp.topMargin = contactListTopMargin;
        addContactButton.setLayoutParams(lp);

        // Contact list table view
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // below the add contact button with some padding
        lp.topMargin = contactListTopMargin + addContactButtonHeight + dpToPx(24);
        contactList.setLayoutParams(lp);
    }

    protected void refreshContacts() {
        // Nothing is rebuilt before the adapter exists or before any list has been shown.
        if (adapter == null) return;

        JSONArray currentContacts = adapter.contacts;
        if (currentContacts == null) return;

        // Update theme and show contacts
        // We will create a new adapter to force refresh all view (to support theme changes)
        // and we will recall the method `showContacts` to update the contact list
        createAdapter();
        showContacts(currentContacts);
    }

    /**
     * Replaces savedContacts with a map grouped by "billproviderusername", which drops any entries
     * added through addContactsForProvider. A null or empty input leaves the old map untouched.
     * Entries that are not objects, or that lack a username, are skipped. For example, contacts
     * with usernames a, b, a become {"a":[c0,c2],"b":[c1]}.
     */
    public void setSavedContacts(JSONArray sc) {
        if (sc == null || sc.length() <= 0) return;
        JSONObject groupedContacts = new JSONObject(); // Group contacts by billproviderusername

        int length = sc.length();
        for (int i = 0; i < length; i++) {
            JSONObject contact = sc.optJSONObject(i);
            if (contact == null) continue;
            String providerUsername = contact.optString("billproviderusername");
            if (providerUsername.isEmpty()) continue;
            // The first contact for a username finds no array and starts a new one; the array is
            // put back after each append so the key exists from the first contact onward.
            JSONArray contacts = groupedContacts.optJSONArray(providerUsername);
            if (contacts == null) contacts = new JSONArray();
            contacts.put(contact);
            JsonUtils.putObject(groupedContacts, providerUsername, contacts);
        }

        this.savedContacts = groupedContacts;
    }

    public void addContactsForProvider(JSONArray contacts, String providerUsername) {
        if (savedContacts == null) {
            savedContacts = new JSONObject();
        }
        // Overwrites any existing array for this provider rather than merging the two.
        JsonUtils.putObject(savedContacts, providerUsername, contacts);
    }

    protected void createAdapter() {
        // A new adapter starts with null contacts and shows zero rows until showContacts assigns a
        // list.
        adapter = new ContactAdapter();
        contactList.setAdapter(adapter);
    }

    /**
     * Payloads that are not a JSONArray are ignored.
     */
    private void handleRefresh(Object newInfo) {
        if (newInfo instanceof JSONArray) {
            setSavedContacts((JSONArray) newInfo);
        }
    }

    @Override
    public void onNotification(String notification, final Object newInfo) {
        super.onNotification(notification, newInfo);

        // Matching is case-insensitive; any other notification is handled only by the superclass.
        if (notification != null && notification.equalsIgnoreCase("REFRESH_BILL_CONTACTS")) {
            // newInfo is captured and handled inside postToMainThread, so savedContacts is written
            // on the main thread.
            postToMainThread(() -> handleRefresh(newInfo));
        }
    }

    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);
        refreshContacts();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("select_service"), true);
        mNavigationView.setTitleFont(8, 20);

        // Users who already have an e-wallet don't see the banner; the layoutViews call below then
        // shifts the list to match.
        if (ChatContactManager.getInstance().hasEwallet()) {
            addContactButton.hide();
        } else {
            addContactButton.show();
        }
        ChatActionController.getInstance().closeHost(getContext());
        layoutViews();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // When the disappearance is animated, the view stays registered for refresh notifications.
        if (!animated) {
            NotificationHub.removeListener(this);
        }
    }

    public void setSourceView(PaymentViewsRouter.SourceView sourceView) {
        this.sourceView = sourceView;
    }

    public interface OnContactSelectedListener {
        void onProviderSelected(String providerUsername, JSONArray providerContacts);
    }

    /**
     * The contacts field is public and is assigned directly by showContacts; every holder wraps a
     * freshly built ContactRowView.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
        public JSONArray contacts;

        /**
         * Holds a single service row
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            protected ContactRowView row;

            public ContactViewHolder(View itemView) {
                super(itemView);
                row = (ContactRowView) itemView;
            }
        }

        /**
         * Creates a new row view wrapped in a view holder
         *
         * @param parent   the parent view group
         * @param viewType is used to detect the type of view to create - always zero (0) here
         * @return the holder of the new row
         */
        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ContactRowView view = new ContactRowView(BillContactsView.this.getContext());
            return new ContactViewHolder(view);
        }

        /**
         * Binds data to the views sequentially
         *
         * @param holder   object which holds the row view
         * @param position number indicating the position of "holder" in the recycler list
         */
        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            // optJSONObject yields null for a non-object entry, and the row's setData then skips
            // its content.
            JSONObject contact = contacts.optJSONObject(position);
            holder.row.setData(contact);
        }

        /**
         * Gets the number of entries in the list
         *
         * @return the number of entries, zero when there is no list
         */
        @Override
        public int getItemCount() {
            if (contacts == null) {
                return 0;
            } else {
                return contacts.length();
            }
        }


    }

    public class ContactRowView extends IconLabelView2 {
        protected ServiceIconView icon2;

        public ContactRowView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // The service icon is added before the base class sets up its own children, so it
            // becomes the first child. The base icon is then removed, so only the service icon
            // shows.
            addView(icon2 = new ServiceIconView(context));
            super.initContext(context);

            icon.removeFromParent();
            setupRow();
        }

        /**
         * Places icon2 where the removed base icon would go. The label's start margin is
         * iconMarginLeft + iconWidth + textMarginLeft; with setupRow's values that is 15+52+15 =
         * 82dp.
         */
        @Override
        public void layoutIconAndLabelWithMargin(int iconWidth, int iconHeight, int iconMarginLeft, int textMarginLeft, int textMarginRight) {
            FrameLayout.LayoutParams lp;

            lp = new FrameLayout.LayoutParams(iconWidth, iconHeight);
            lp.setMarginStart(iconMarginLeft);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            icon2.setLayoutParams(lp);
            icon2.setBackgroundSize(iconWidth);

            lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            lp.setMarginStart(iconMarginLeft + iconWidth + textMarginLeft);
            label.setLayoutParams(lp);
            label.setTextGravity(Gravity.CENTER_VERTICAL | Gravity.START);

            setBackgroundColor(Color.TRANSPARENT);
        }

        protected void setupRow() {
            FrameLayout.LayoutParams lp;

            int iconSizeDp = 52;
            int iconSize = dpToPx(iconSizeDp);
            int iconMarginDp = 15;
            int iconMargin = dpToPx(iconMarginDp);

            int lh = getSeparatorHeight();
            int separatorColor = getColor("separator_bottom");

            lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60));

            layoutIconAndLabelWithMargin(iconSize, iconSize, iconMargin, iconMargin, Gravity.CENTER);
            // The divider is inset by the same 82dp as the label, so it lines up with the text
            // rather than the icon.
            addDivider(lh, iconMargin + iconSize + iconMargin, separatorColor);
            setLayoutParams(lp);

            // setLineHeight is only called on API 28 (P) and newer; older devices keep the default
            // line height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getLabel().setLineHeight(spToPx(22));
            }
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            if (data != null) {
                // The row's title is the "providerId" value, lowercased and used as a localization
                // key; for example, "Water" looks up "water".
                String username = data.optString("providerId");
                data.optString("icon");

                StringUtils2.capitalizeWords(username);
                String serviceName = localize(username.toLowerCase());

                label.setText(serviceName);
                label.getLabel().setLetterSpacing(-0.02f);
                label.getLabel().setLineSpacing(spToPx(5), 1.0f);
                setLabelText(serviceName, LayoutParams.WRAP_CONTENT, getColor("navigation_title"), Gravity.CENTER, 12);

                // Show service icon
                icon2.setData(data);
            }
        }
    }
}
