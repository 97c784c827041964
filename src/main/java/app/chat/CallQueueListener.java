/*
 * Call-queue listener for the XMPP client that keeps a reference to the service that registers it.
 */
package app.chat;

import com.ixnenex.core.service.client.XMPPClient;

public final class CallQueueListener implements XMPPClient.CallQueueListener {
    public final CallQueueService service;

    public CallQueueListener(CallQueueService service) {
        this.service = service;
    }
}
