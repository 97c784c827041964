// Stand-in: public face of OneSignal 4.8's package-private OneSignalRestClient.ResponseHandler, for callers outside com.onesignal.
package com.onesignal;

public abstract class RestResponseHandler extends OneSignalRestClient.ResponseHandler {
    @Override
    public void onSuccess(String response) {
    }

    @Override
    public void onFailure(int statusCode, String response, Throwable throwable) {
    }
}
