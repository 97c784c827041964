package app.action;

import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;

/**
 * Handles the service messages of one service; the reply goes to the callback.
 */
public interface ActionHandler {

    interface ActionCallback {
        void onResult(ServiceEnvelope response);

        default void sendResponse(ServiceEnvelope response) {
            onResult(response);
        }

        default void handle(ServiceEnvelope response) {
            onResult(response);
        }
    }

    void handleAction(ServiceMessage request, ActionCallback callback);
}
