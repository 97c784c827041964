/*
 * Calls fetchFromAddressBook with the two flags stored in its FetchCallback, in the same order.
 */
package app.contacts;

class FetchRunnable implements Runnable {
    final FetchCallback fetchCallback;

    FetchRunnable(FetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void run() {
        fetchCallback.manager.fetchFromAddressBook(fetchCallback.force, fetchCallback.ignoreBatching);
    }
}
