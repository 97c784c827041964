package app.call.bridge;

import android.os.Bundle;

import com.ixnenex.core.sample.model.Call;

import java.util.List;

import app.action.ActionHandler;
import app.bundle.CallBundleMapper;
import app.callback.CallListCallback;
import app.callback.CompletionCallback;
import app.event.CallList;
import app.event.ErrorResponse;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;
import calllog.CallLogManager;

/**
 * Routes the call-history requests of the bus to the stored call logs and answers through the
 * ActionCallback given with each request.
 */
public class CallCommandHandler implements ActionHandler {

    private ServiceMessage request;
    private ActionCallback callback = null;
    private final CallLogManager callLogManager = new CallLogManager();

    private void sendCalls(List<Call> calls) {
        ServiceEnvelope reply = new ServiceEnvelope();
        reply.event = new CallList(calls);
        reply.request = request;
        callback.onResult(reply);
    }

    private void sendError(int errorCode) {
        ServiceEnvelope reply = new ServiceEnvelope();
        reply.event = new ErrorResponse(errorCode);
        reply.request = request;
        callback.onResult(reply);
    }

    private void sendSuccess() {
        ServiceEnvelope reply = new ServiceEnvelope();
        reply.request = request;
        callback.onResult(reply);
    }

    private final CompletionCallback completion = new CompletionCallback() {
        @Override
        public void onSuccess() {
            sendSuccess();
        }

        @Override
        public void onError(int code) {
            sendError(code);
        }
    };

    @Override
    public void handleAction(ServiceMessage request, ActionCallback callback) {
        this.request = request;
        this.callback = callback;

        switch (request.action) {
            case "getAllCalls":
                callLogManager.loadCallLogs(new CallListCallback() {
                    @Override
                    public void onCallsLoaded(List<Call> calls) {
                        sendCalls(calls);
                    }
                });
                break;
            case "clearCallHistory":
                callLogManager.deleteAllCallLogs(completion);
                break;
            case "removeUserCallFromHistory":
                List<Bundle> bundles = request.arguments.getParcelableArrayList("ARG_CALL");
                callLogManager.deleteCalls(CallBundleMapper.fromBundleList(bundles), completion);
                break;
            case "answerCall":
            case "declineCall":
                sendSuccess();
                break;
        }
    }
}
