/*
 * Reports notification receipt and opening, and a player's last-active time, to remote endpoints
 * with asynchronous JSON PUT requests. reportReceived builds the URL and body from Core values and
 * hands them to sendPutRequest, which enqueues the call on the shared OkHttp client and turns the
 * outcome into a RestResponseHandler reply. reportOpened and reportReceivedList route through
 * reportReceived, and updatePlayerLastActive targets the OneSignal players endpoint. The handlers
 * passed in here only log the result.
 */
package app.call2;

import app.json.JsonUtils;

import com.onesignal.RestResponseHandler;
import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceptionManager {

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static NotificationReceptionManager instance;

    public static NotificationReceptionManager getInstance() {
        if (instance == null) instance = new NotificationReceptionManager();
        return instance;
    }

    /**
     * Returns at once; the result arrives later on an OkHttp callback thread. Transport errors and
     * body-read errors become onFailure(-1, null, null), while any HTTP response, whatever its
     * status, counts as success with the body text or null. ResponseBody.string() reads the whole
     * body and closes it.
     */
    private void sendPutRequest(String url, String jsonResult, RestResponseHandler callback){

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonResult);

        Request request = ClientOkhttp.INSTANCE.getRequestBuilder(false, null, true)
                .url(url).tag("NotificationReceptionManager").put(body).build();

        ClientOkhttp.INSTANCE.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exc) {
                if (callback != null) callback.onFailure(-1, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response == null) {
                    if (callback != null) callback.onSuccess(null);
                    return;
                }
                ResponseBody rBody = response.body();
                if (rBody != null){
                    String respStr = null;
                    try {
                        respStr = rBody.string();
                    } catch (IOException ex) {
                        if (callback != null) callback.onFailure(-1, null, null);
                        return;
                    }
                    Logger.debug("app_vns", respStr);

                    if (callback != null) callback.onSuccess(respStr);
                } else {
                    if (callback != null) callback.onSuccess(null);
                }
            }
        });

    }

    /**
     * Only the URL depends on playerId; the body's player_id comes from core.getPlayerId(). A
     * receipt goes to the reception URL plus "/report_received" without an "opened" field, while
     * an open goes to the bare URL with "opened": true. An empty id or an empty reception URL
     * sends nothing.
     */
    public void reportReceived(String playerId, boolean opened) {
        if (playerId != null && !playerId.isEmpty()) {
            Core core = Core.INSTANCE;
            String receptionUrl = core.getReceptionUrl(playerId);
            if (receptionUrl != null && !receptionUrl.isEmpty()) {
                if (!opened) {
                    receptionUrl += "/report_received";
                }
                JSONObject json = new JSONObject();
                JsonUtils.putString(json, "app_id", core.getOnSignalAppId());
                JsonUtils.putString(json, "player_id", core.getPlayerId());
                JsonUtils.putInt(json, "device_type", 1);
                if (opened) {
                    JsonUtils.putValue(json, "opened", true);
                }
                sendPutRequest(receptionUrl, json.toString(), new RestResponseHandler() {
                    @Override
                    public void onFailure(int i, String s, Throwable throwable) {
                        Logger.debug("NotificationReceptionManager", "failure!");

                    }

                    @Override
                    public void onSuccess(String s) {
                        Logger.debug("NotificationReceptionManager", "success!");
                    }
                });
            }

        }
    }

    public void reportOpened(String playerId) {
        if (playerId != null && !playerId.isEmpty()) {
            reportReceived(playerId, true);
        }
    }

    public void reportReceivedList(ArrayList<String> playerIds) {
        if (playerIds != null && playerIds.size() != 0) {
            // Runs on an OkHttp callback thread. A failed body read is reported to the callback
            // as a failure.
            for (String id: playerIds) {
                // Each id is reported as opened, not just received, because true is passed.
                reportReceived(id, true);
            }
        }
    }

    /**
     * Sends "last_active" and the OneSignal app id to the player's OneSignal record.
     */
    public void updatePlayerLastActive(String playerId, long time) {

        // OneSignal player endpoint
        String apiEndpoint = "https://onesignal.com/api/v1/players/" + playerId;

        // Create your player data JSON
        JSONObject playerData = new JSONObject();
        // If adding a field throws, the error is logged and the request still goes out with
        // whatever fields were added.
        try {
            playerData.put("last_active", time);
            playerData.put("app_id", Core.INSTANCE.getOnSignalAppId());
        } catch (JSONException e) {
            Logger.logError("NotificationReceptionManager", e.getMessage());
        }

        sendPutRequest(apiEndpoint, playerData.toString(), new RestResponseHandler() {
            @Override
            public void onFailure(int i, String s, Throwable throwable) {
                Logger.logError("NotificationReceptionManager", "onFailure: " + s);
            }

            @Override
            public void onSuccess(String s) {
                Logger.info("NotificationReceptionManager", "onSuccess: " + s);
            }
        });
    }
}
