/*
 * Deferred group-profile update. When run, it passes four values to the handler's
 * updateGroupProfile: the message sender's JID, the participants extension's thread id, the stored
 * value and the contact.
 */
package app.chat;

import com.ixnenex.library.models.Contact;

import org.jivesoftware.smack.packet.Message;

import app.xmpp.stanzas.ParticipantsExtension;

class DeliveryTask implements Runnable {
    final XmppMessageHandler handler;
    final Message message;
    final ParticipantsExtension extension;
    /**
     * Passed unchanged to updateGroupProfile as its third argument.
     */
    final String value;
    final Contact contact;

    DeliveryTask(XmppMessageHandler handler, Message message, ParticipantsExtension extension, String value, Contact contact) {
        this.handler = handler;
        this.message = message;
        this.extension = extension;
        this.value = value;
        this.contact = contact;
    }

    @Override
    public void run() {
        this.handler.updateGroupProfile(this.handler.getFromJid(this.message), this.extension.getThreadId(), this.value, this.contact);
    }
}
