/*
 * Acts on the unblock confirmation popup for one contact, dismissing the shared popup on either
 * button. onChoice picks the number to send, cancels any request still held in the view's
 * pendingRequest, shows the loader and sends the unblock for the current MSISDN. It stores the new
 * handle in that same field and passes itself to UnblockCallback for the reply.
 */
package com.ixnenex.octochat.views.ewallet;

import app.image.RequestHandle;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.components.ConfirmActionPopup;

class UnblockDelegate implements ConfirmActionPopup.ConfirmListener {

    final BlockedContactsView blockedView;
    final Contact contact;
    final String displayName;

    @Override
    public void onChoice(boolean shouldUnblock) {
        ChatActionController.getInstance().dismissPopup(blockedView.popup);

        String contactPhone = contact.getMobileNumber();
        String contactId = contact.getId();
        // A non-empty mobile number is swapped for the phone number; the list fetch sets both to
        // the same value.
        if (contactPhone != null && !contactPhone.isEmpty()) contactPhone = contact.getPhoneNumber();
        // Without a usable number, derive it from the username
        if (contactPhone == null || contactPhone.isEmpty() || ChatContactManager.getInstance().isSameNumber(contactId, contactPhone)) {
            // The derived number is also used when isSameNumber reports the contact id and the
            // chosen number as the same.
            contactPhone = Core.INSTANCE.getPhoneNumberWithUsername(contactId);
        }

        RequestHandle handle = blockedView.pendingRequest;
        if (handle != null) {
            handle.cancel();
            blockedView.pendingRequest = null;
        }

        LoaderPopupView.getInstance().showOnMainThread(null);
        blockedView.pendingRequest = ServiceManager.getInstance().messageManager.unblockPaymentRequest(Core.INSTANCE.getCurrentMSIDN(), contactPhone, new UnblockCallback(this));
    }

    UnblockDelegate(BlockedContactsView blockedView, Contact contact, String displayName) {
        this.blockedView = blockedView;
        this.contact = contact;
        this.displayName = displayName;
    }

    @Override
    public void onCancel() {
        ChatActionController.getInstance().dismissPopup(blockedView.popup);
    }
}
