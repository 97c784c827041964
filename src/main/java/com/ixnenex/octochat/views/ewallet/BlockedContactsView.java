/*
 * Lists the contacts the current user has blocked from payments and lets the user unblock one by
 * tapping its row. Each time the view appears, getBlockedPaymentContats shows the loader, fetches
 * the list for the current MSISDN and rebuilds blockedContacts on the main thread. A tap opens a
 * confirmation popup whose UnblockDelegate sends the unblock request. UnblockCallback then removes
 * the contact, refreshes the adapter and calls showUnblockedMessage. The popup and pendingRequest
 * fields are shared with those two helpers, so the delegate can dismiss the popup and cancel an
 * in-flight request before starting its own.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import app.contacts.ContactDisplay;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.touch.RecyclerTouchListener;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.components.ConfirmActionPopup;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;

public class BlockedContactsView extends com.ixnenex.octochat.views.settings.BlockedContactsView {
    static final String TAG = BlockedContactsView.class.getSimpleName();

    public BlockedContactsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Set by showUnblockConfirmation before the popup is shown; UnblockDelegate dismisses this
     * instance on either choice.
     */
    protected PopupFactory.PopupBuilder popup;
    /**
     * Holds whichever request is in flight, either the list fetch or an unblock; the fetch clears
     * it on reply, and UnblockDelegate cancels and replaces it.
     */
    protected RequestHandle pendingRequest;

    /**
     * Called by UnblockCallback after a successful unblock. The keyboard-close event goes out
     * first, and both popup listener methods are empty, so neither button triggers further work
     * here.
     */
    final void showUnblockedMessage(String contactName) {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        String title = localize("contact_unblocked");
        String message = localize("payment_unblocked_contact_message").replace("$user", contactName);
        PopupOverlay.getInstance().showAttachment(PopupFactory.createPopupBuilder(context)
                .setTexts(title, message, localize("ok"), "")
                .setVerticalMargin(dpToPx(40))
                .setStyle(1, 20, 1)
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onCancel(PopupFactory.PopupItem popupItem) {

                    }

                    @Override
                    public void onConfirm(PopupFactory.PopupItem popupItem) {

                    }
                })
                .build());
    }

    private void showUnblockConfirmation(Contact contact) {
        // A contact with no display name falls back to the name ChatContactManager holds for its
        // id, so the title and later messages still name the contact.
        String name = ContactDisplay.getDisplayName(contact);
        if (StringHelper.isNullOrEmptyString(name)) {
            name = ChatContactManager.getInstance().getDisplayNameById(contact.getId());
        }

        String title = ThemeHelper.getString("unblock_contact_title").replace("$name", name);
        String confirm = ThemeHelper.getString("unblock");
        // The popup must be stored in the field before the delegate is created, because
        // UnblockDelegate dismisses blockedView.popup; any popup already on top is dismissed
        // before this one is attached.
        popup = PopupFactory.createPopup(getContext());
        PopupOverlay.getInstance().dismissTopPopup();
        ConfirmActionPopup cap = new ConfirmActionPopup(getContext());
        cap.setContent(title, confirm);
        cap.setSecondaryVisible(false);
        cap.setDelegate(new UnblockDelegate(this, contact, name));
        popup.addView(cap, 0);
        PopupOverlay.getInstance().showAttachment(popup.buildContainer());
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        blockedList.addOnItemTouchListener(new RecyclerTouchListener(this.context, blockedList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The cast assumes every row in blockedList is a ContactCell2 carrying its
                // Contact.
                showUnblockConfirmation(((ContactCell2) view).getContact());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // The inherited add button and divider are taken out, leaving unblocking as this screen's
        // only action.
        contentLayout.removeView(addButton);
        contentLayout.removeView(divider);
        hintView.setText(ThemeHelper.getString("ewallet_blocked_contacts_hint"));
    }

    protected void getBlockedPaymentContats() {
        LoaderPopupView.getInstance().showOnMainThread(null);
        String currentMSIDN = Core.INSTANCE.getCurrentMSIDN();

        pendingRequest = ServiceManager.getInstance()
                .messageManager.getPaymentBlockedUsers(currentMSIDN, new JsonObjectListener() {
                    void handleBlockedContacts(JSONObject response) {
                        LoaderPopupView.getInstance().hide();

                        // Handle response
                        if (response != null && !response.optBoolean("error")) {
                            // optBoolean treats a missing "error" key as false, so only an
                            // explicit true error is rejected; the list is replaced only when a
                            // "response" array is also present.
                            JSONArray contacts = response.optJSONArray("response");
                            // A missing "response" array leaves the previous list and adapter
                            // untouched; an empty one clears them.
                            if (contacts != null) {
                                int len = contacts.length();
                                blockedContacts = new ArrayList<>();
                                for (int i = 0; i < len; i++) {
                                    JSONObject blockedEntry = contacts.optJSONObject(i);
                                    // Entries without both keys, or with either value empty, are
                                    // skipped: three entries where one has an empty mobile_number
                                    // give a list of two.
                                    if (blockedEntry != null && blockedEntry.has("username") && blockedEntry.has("mobile_number")) {
                                        String username = blockedEntry.optString("username");
                                        String phoneNumber = blockedEntry.optString("mobile_number");
                                        if (!username.isEmpty() && !phoneNumber.isEmpty()) {
                                            // The username's domain is stripped and the rest
                                            // turned into a jid; a known contact is reused,
                                            // otherwise a bare Contact with only that id is made.
                                            String jid = Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(username));
                                            Contact contact = ContactManager.INSTANCE.getContactFromId(jid);
                                            if (contact == null) {
                                                contact = new Contact();
                                                contact.setId(jid);
                                            }

                                            contact.setMobileNumber(phoneNumber);
                                            // Both numbers get the same value; UnblockDelegate
                                            // reads them to pick the number sent with the unblock
                                            // request.
                                            contact.setPhoneNumber(phoneNumber); // IMPORTANT FOR UNBLOCK
                                            blockedContacts.add(contact);
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onJsonObject(JSONObject response) {
                        // Cleared on reply, before reposting, so a later unblock finds no finished
                        // request to cancel.
                        pendingRequest = null;
                        postToMainThread(()-> handleBlockedContacts(response));
                    }
                });
    }

    @Override
    public void viewWillAppear(Boolean toAnimate) {
        super.viewWillAppear(toAnimate);
        // The list is refetched from the server on every appearance rather than kept from last
        // time.
        getBlockedPaymentContats();
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
    }
}
