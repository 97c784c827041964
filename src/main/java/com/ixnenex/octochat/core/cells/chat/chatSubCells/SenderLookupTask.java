package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import com.ixnenex.core.sample.model.Contact;

import app.contacts3.DatabaseHub;

// Resolves the sender's name in the background, then hands it back to the main thread
class SenderLookupTask implements Runnable {
    final NotificationMessageCell cell;
    final String strippedUser;
    final Contact contact;

    /**
     * strippedUser is the chat user without its domain, and contact may be null.
     */
    SenderLookupTask(NotificationMessageCell cell, String strippedUser, Contact contact) {
        this.cell = cell;
        this.strippedUser = strippedUser;
        this.contact = contact;
    }

    @Override
    public void run() {
        // Runs on the contacts queue. Only the view update is posted back to the main thread.
        String resolvedName = DatabaseHub.goChatContactRepository.getLocalPhoneName(this.strippedUser);
        this.cell.postToMainThread(new SenderLookupCallback(this, resolvedName));
    }
}
