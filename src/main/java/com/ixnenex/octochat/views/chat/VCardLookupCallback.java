/*
 * Applies a contact's vCard to the chat view. A non-null vCard is applied at once with the
 * user-info JSON. Otherwise the jid is stripped of its domain and fetchVCards is started for that
 * number. The returned call is kept in historyCall, so ContactFetchListener and
 * ContactFetchCallback can clear it or apply the result.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.model.Vcard;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.JidUtils;

import app.listener.VcardListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class VCardLookupCallback implements VcardListener {
    final ChatView chatView;
    final JSONObject object;
    final String jid;

    VCardLookupCallback(ChatView caller, JSONObject userInfo, String contactJid) {
        chatView = caller;
        object = userInfo;
        jid = contactJid;
    }

    @Override
    public void onVcard(Vcard vCard) {
        if (vCard != null) {
            chatView.updateContactFromVcard(vCard, object);
        } else {
            String number = JidUtils.stripDomain(jid);
            chatView.historyCall = ContactManager.INSTANCE.fetchVCards(
                    new JSONArray().put(number),
                    new ContactFetchListener(this),
                    new ContactFetchCallback(this));
        }
    }
}
