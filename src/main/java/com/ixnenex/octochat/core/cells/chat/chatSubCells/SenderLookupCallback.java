package com.ixnenex.octochat.core.cells.chat.chatSubCells;

// Shows the blocked-sender notice once the sender's name has been resolved
class SenderLookupCallback implements Runnable {
    final SenderLookupTask task;
    final String name;

    @Override
    public void run() {
        // Runs on the main thread. A null name is shown as an empty string.
        task.cell.displayBlockedSender(task.contact, this.name);
    }

    SenderLookupCallback(SenderLookupTask task, String name) {
        this.task = task;
        this.name = name;
    }
}
