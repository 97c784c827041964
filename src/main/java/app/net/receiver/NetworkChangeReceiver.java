/*
 * Reacts to connectivity broadcasts. When a network is connected and the RpcManager singleton
 * holds a call id, it asks the server whether that call still exists. On a failing result it tears
 * the call down locally: if the shared CallLogManager's log matches the call id, it hands over an
 * ended event; otherwise it ends the call and destroys it on the main thread. The network type is
 * only logged.
 */
package app.net.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixnenex.model.CallLogs;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.CallLogManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;

import app.call.RpcManager;
import app.call2.CallApi;
import app.json.JsonUtils;

import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
		Logger.debug("app_vns", "NetworkChangeListener");
		// getActiveNetworkInfo returns null when there is no default network, so disconnect
		// broadcasts fall through and do nothing.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			Logger.debug("app_vns", "NetworkChangeListener connected!");
			final String callId = RpcManager.getInstance().callId;
			// The id is read once into a final local, so the callback compares against the id seen
			// when the broadcast arrived.
			if (callId != null && !callId.isEmpty()) {
				RpcManager.getInstance().verifyCallExists(new CallApi.ResultCallback() {
					@Override
					public void onResult(int code) {
						// Results 0 and 11 leave the call alone; any other code tears it down.
						if (code != 0 && code != 11) {
							CallLogs cl = CallLogManager.getInstance().getCallLog();
							JSONObject current = RpcManager.getInstance().currentInvitation;
							if (cl != null) {
								String callIdServerSide = cl.getServerDbId();
								// When a log exists but belongs to another server call, nothing is
								// done.
								if (callId.equals(callIdServerSide)) {
									// Outgoing calls end with reason timeout; all others,
									// including a null direction, end with removed.
									String reason = "outgoing_call".equals(cl.getInOutType()) ? "timeout" : "removed";
									JsonUtils.putObject(current, "ended", true);
									CallLogManager.getInstance().handleCallEvent(current, reason);
								}
							} else {
								boolean incomingCall = RpcManager.getInstance().incomingCall;
								new CallLogManager().endCall(current, incomingCall);
								// destroyCurrentCall is run through MainThread rather than on the
								// callback's own thread.
								MainThread.INSTANCE.run(new Runnable() {
									@Override
									public void run() {
										App.instance.destroyCurrentCall();
									}
								});
							}
						}
					}
				});
			}


			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.d("app_vns", "NetworkChangeListener, wifi connected");
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				Log.d("app_vns", "NetworkChangeListener, 4G connected");
			}
		}
	}
}
