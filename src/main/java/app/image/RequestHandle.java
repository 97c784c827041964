package app.image;

import okhttp3.Call;

public class RequestHandle {

    public interface ResponseListener {
        void onResponse(String response);
    }

    public interface ResponseCallback extends ResponseListener {
    }

    public interface ResultListener {
        void onResult(String result);
    }

    private Call call;
    private boolean cancelled;

    synchronized void setCall(Call call) {
        this.call = call;
        if (cancelled) {
            call.cancel();
        }
    }

    synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }
}
