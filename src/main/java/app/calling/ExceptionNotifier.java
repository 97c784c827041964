/*
 * Posted to the main thread by queryServer to hand a failure's exception to the listener, with
 * null time and date.
 */
package app.calling;

class ExceptionNotifier implements Runnable {
    final SntpClient client;
    final Exception exception;

    ExceptionNotifier(SntpClient client, Exception exception) {
        this.client = client;
        this.exception = exception;
    }

    @Override
    public void run() {
        this.client.listener.onResult(null, null, this.exception);
    }
}
