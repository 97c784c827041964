/*
 * Handles the "cancelDownloadUpload" service action by passing the id from its arguments to the
 * application's cancelDownload, then reporting the outcome through the stored callback.
 * handleAction saves the request and callback in fields, so sendError and sendSuccess can build a
 * ServiceEnvelope that echoes the original request, with an ErrorResponse only on failure.
 */
package app.download;

import android.app.Activity;

import com.ixnenex.core.ContextHost;

import app.action.ActionHandler;
import app.callback.CompletionCallback;
import core.GsonProvider;
import app.event.ErrorResponse;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;

public class CancelDownloadHandler implements ActionHandler {
    private ActionCallback callback = null;
    private ServiceMessage request = null;

    @Override
    public void handleAction(ServiceMessage message, ActionCallback callback) {
        this.request = message;
        this.callback = callback;
        // Other action names fall through, and the callback is never called for them.
        switch (message.action) {
            case "cancelDownloadUpload":
                String id = message.arguments.getString("ARG_CANCEL_DOWNLOAD_UPLOAD");
                cancelDownload(id);
                break;
        }
    }

    private void sendError(int errorCode) {
        ServiceEnvelope result = new ServiceEnvelope();
        result.event = new ErrorResponse(errorCode);
        result.request = request;
        callback.onResult(result);
    }

    private void sendSuccess() {
        ServiceEnvelope result = new ServiceEnvelope();
        result.request = request;
        callback.onResult(result);
    }

    public void cancelDownload(String stageUrl) {
        // The current context must be an Activity whose Application implements GsonProvider, or
        // these casts throw ClassCastException.
        GsonProvider gsonProvider = (GsonProvider) ((Activity) ContextHost.INSTANCE.getContext()).getApplication();
        gsonProvider.cancelDownload(stageUrl, new CompletionCallback() {
            @Override
            public void onError(int errorCode) {
                sendError(errorCode);
            }

            @Override
            public void onSuccess() {
                sendSuccess();
            }
        });
    }

}
