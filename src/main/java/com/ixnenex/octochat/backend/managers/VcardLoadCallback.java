/*
 * Handles one jid's result in a batch vcard load for ChatManager. A null vcard produces a fallback
 * contact built from the locally known contact, or from just the jid and formatted phone number if
 * none is known, saved with the "chat" tag. A real vcard is saved, and its mobile number, when
 * present, updates the number mapping for the jid without its domain. In both cases the result is
 * appended to the shared vcards list and ChatManager.notifyIfAllLoaded is asked to check the
 * batch.
 */
package com.ixnenex.octochat.backend.managers;

import app.contacts3.DatabaseHub;
import app.listener.VcardListListener;
import app.listener.VcardListener;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.JidUtils;

import java.util.List;

class VcardLoadCallback implements VcardListener {
   final ChatManager chatManager;
   final String jid;
   /**
    * This list is shared with the other callbacks of the same batch, so each callback appends to
    * the same list.
    */
   final List vcards;
   final VcardListListener listener;
   final List chats;

   VcardLoadCallback(ChatManager chatManager,
                      String jid, List vcards, VcardListListener listener, List chats) {
      super();
      this.chatManager = chatManager;
      this.jid = jid;
      this.vcards = vcards;
      this.listener = listener;
      this.chats = chats;
   }

   @Override
   public void onVcard(Vcard vcard) {
      if ( vcard == null ) {
         Contact contact = ContactManager.INSTANCE.getContactFromId(jid);
         com.ixnenex.library.models.Contact c = new com.ixnenex.library.models.Contact();
         // When the jid has no local contact, the saved record carries only the jid and the phone
         // name.
         if ( contact != null )	{
            c.setImage(contact.getPictureUrl());
            c.setName(contact.getName());
            c.setStatus(contact.getPresentationSentence());
         }
         c.setJid(jid);
         c.setPhoneName(CommonUtils.formatPhoneNumber(CommonUtils.normalizeContact(jid)));
         DatabaseHub.contactRepository.saveContact(c, "chat");
      }
      else {
         DatabaseHub.vcardRepository.saveVcard(vcard);
         // The mobile number has its phone symbols stripped before it is stored against the jid's
         // user part.
         if ( vcard.getUserInfo() != null && vcard.getUserInfo().getMobileNo() != null )
            Core.INSTANCE.updateMSIDN(CommonUtils.stripPhoneSymbols(vcard.getUserInfo().getMobileNo()), JidUtils.stripDomain(jid));
      }
      // Null results are appended too, so the list grows by exactly one entry per callback
      // whatever the outcome.
      VcardLoadCallback.this.vcards.add(vcard);
      chatManager.notifyIfAllLoaded(VcardLoadCallback.this.listener, VcardLoadCallback.this.vcards, VcardLoadCallback.this.chats);
   }
}
