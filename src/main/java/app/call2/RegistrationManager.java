package app.call2;

import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.SecureStorage;
import com.ixnenex.utils.StringHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import app.callback.CompletionCallback;
import app.callback.JsonObjectCallback;
import app.callback.MessageCallback;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.service.message.ResultCodes;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RegistrationManager {

    private static final String TAG = "RegistrationManager";

    private static RegistrationManager instance;

    private String regToken;

    public static RegistrationManager getInstance() {
        if (instance == null) instance = new RegistrationManager();
        return instance;
    }

    private interface ResponseHandler {
        void onResponse(JSONObject json);

        void onError(int code);
    }

    private static int failureCode(IOException e) {
        if (e instanceof ConnectException) {
            return ResultCodes.negTwo;
        } else if (e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
            return -3;
        }
        return ResultCodes.negOne;
    }

    private void call(String path, JSONObject body, ResponseHandler handler) {
        if (!Core.INSTANCE.isNetworkAvailable()) {
            handler.onError(ResultCodes.zero);
            return;
        }
        String url = ApiUrls.getRegistrationApiUrl() + path;
        if (HttpUrl.parse(url) == null) {
            handler.onError(ResultCodes.negOne);
            return;
        }
        Request.Builder builder = ClientOkhttp.INSTANCE.getRequestBuilder().url(url).tag(TAG);
        if (body == null) {
            builder.get();
        } else {
            builder.post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        }
        ClientOkhttp.INSTANCE.getClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, path + " failed: " + e.getClass().getName());
                handler.onError(failureCode(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = StringHelper.trimOrEmpty(response.body().string());
                JSONObject json = JsonUtils.parseObject(resp);
                if (json == null) {
                    handler.onError(ResultCodes.negOne);
                } else {
                    handler.onResponse(json);
                }
            }
        });
    }

    private static boolean isSuccess(JSONObject json) {
        return json.optInt("error_code", ResultCodes.negOne) == 0;
    }

    private static int errorCode(JSONObject json) {
        return json.optInt("error_code", ResultCodes.negOne);
    }

    private static JSONObject body(String... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                JsonUtils.putString(json, keyValues[i], keyValues[i + 1]);
            }
        }
        return json;
    }

    private void completion(String path, JSONObject body, CompletionCallback callback, Runnable onSuccess) {
        call(path, body, new ResponseHandler() {
            @Override
            public void onResponse(JSONObject json) {
                if (isSuccess(json)) {
                    if (onSuccess != null) onSuccess.run();
                    if (callback != null) callback.onSuccess();
                } else if (callback != null) {
                    callback.onError(errorCode(json));
                }
            }

            @Override
            public void onError(int code) {
                if (callback != null) callback.onError(code);
            }
        });
    }

    /**
     * An OTP request answers with a captcha challenge, an OTP id and its cooldown, or an error
     * carrying the server message and the seconds left before a new request.
     */
    private void otpRequest(String path, JSONObject body, MessageCallback callback) {
        call(path, body, new ResponseHandler() {
            @Override
            public void onResponse(JSONObject json) {
                if (!isSuccess(json)) {
                    callback.onEntryAdded(errorCode(json), json.optString("message"), json.optInt("seconds"));
                } else if (json.optJSONObject("captcha") != null) {
                    callback.onJsonReceived(json.optJSONObject("captcha"));
                } else {
                    IntegrityTokenManager.getInstance().incrementOaCount();
                    callback.onItemUpdated(json.optString("puid"), json.optInt("seconds"));
                }
            }

            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
    }

    public void initRegistration(String msisdn, String type, ContactManager.JsonCallback callback) {
        call("user/initRegistration", body("msisdn", msisdn, "type", type), new ResponseHandler() {
            @Override
            public void onResponse(JSONObject json) {
                JSONObject config = json.optJSONObject("config");
                if (config != null) {
                    IntegrityTokenManager.getInstance().setConfig(config);
                }
                callback.onJsonResult(json);
            }

            @Override
            public void onError(int code) {
                callback.onJsonResult(null);
            }
        });
    }

    public void requestOtp(String mobileNumber, String otpMobileNumber, String captcha, String operator, String token, boolean requestDit, MessageCallback callback) {
        JSONObject json = body("mobile_number", mobileNumber, "otp_mobile_number", otpMobileNumber,
                "captcha", captcha, "operator", operator, "token", token, "device_type", "android");
        if (!requestDit) {
            otpRequest("user/requestOtp", json, callback);
            return;
        }
        IntegrityTokenManager integrity = IntegrityTokenManager.getInstance();
        integrity.setNonce(token);
        integrity.getToken(dit -> {
            JsonUtils.putString(json, "dit", dit);
            otpRequest("user/requestOtp", json, callback);
        });
    }

    public void verifyOtp(String mobileNumber, String code, JsonObjectCallback callback) {
        call("user/verifyOtp", body("mobile_number", mobileNumber, "otp", code), new ResponseHandler() {
            @Override
            public void onResponse(JSONObject json) {
                if (isSuccess(json)) {
                    regToken = json.optString("reg_token");
                    callback.onJsonLoaded(json);
                } else {
                    callback.onError(errorCode(json));
                }
            }

            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
    }

    public void register(String username, String mobileNumber, CompletionCallback callback) {
        Core core = Core.INSTANCE;
        JSONObject json = body("username", username, "mobile_number", mobileNumber, "reg_token", regToken,
                "push_token", core.getPushToken(), "player_id", core.getPlayerId(), "device_type", "android");
        call("user/register", json, new ResponseHandler() {
            @Override
            public void onResponse(JSONObject json) {
                if (!isSuccess(json) || json.optString("jwt").isEmpty()) {
                    callback.onError(errorCode(json));
                    return;
                }
                regToken = null;
                core.setUsername(json.optString("username", username));
                core.setJWToken(json.optString("jwt"));
                SecureStorage.getInstance().setJwtToken(json.optString("jwt"));
                core.storeMSISDN(json.optString("msisdn", mobileNumber));
                AppPreferences.instance.putBoolean("is_logged_in", true);
                applySession(json);
                callback.onSuccess();
            }

            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
    }

    private static void applySession(JSONObject json) {
        if (json.has("auth_token")) ApiUrls.setAuthToken(json.optString("auth_token"));
        if (json.has("session_key")) ApiUrls.setSessionKey(json.optString("session_key"));
        if (json.has("refresh_token")) ApiUrls.setRefreshToken(json.optString("refresh_token"));
        if (json.has("registration_date")) {
            AppPreferences.instance.putLong("registration_date", json.optLong("registration_date"));
        }
    }

    /**
     * Fetches the session keys of the signed-in user.
     */
    public void notifySuccess(CompletionCallback callback) {
        call("user/session", null, new ResponseHandler() {
            @Override
            public void onResponse(JSONObject json) {
                if (isSuccess(json)) {
                    applySession(json);
                    callback.onSuccess();
                } else {
                    callback.onError(errorCode(json));
                }
            }

            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
    }

    public void notifyRegistration(CompletionCallback callback) {
        completion("user/registrationNotification", body("username", Core.INSTANCE.getUsername()), callback,
                () -> AppPreferences.instance.putBoolean("REGISTRATION_NOTIFICATION_SENT", true));
    }

    public Date getRegistrationDate() {
        long time = AppPreferences.instance.getJsonLong("registration_date");
        return time > 0 ? new Date(time) : null;
    }

    public void updateFirebaseToken(String token, String playerId, CompletionCallback callback) {
        completion("user/updateFirebaseToken", body("username", Core.INSTANCE.getUsername(), "token", token,
                "player_id", playerId, "device_type", "android", "is_huawei", String.valueOf(ApiUrls.featureEnabled)), callback, null);
    }

    public void changeMsisdn(String newNumber, String token, MessageCallback callback) {
        otpRequest("user/changeMsisdn", body("username", Core.INSTANCE.getUsername(), "new_mobile_number", newNumber,
                "token", token), callback);
    }

    public void replaceMsisdn(String otp, String newNumber, String oldNumber, String username, CompletionCallback callback) {
        completion("user/replaceMsisdn", body("otp", otp, "new_mobile_number", newNumber, "old_mobile_number", oldNumber,
                "username", username), callback, null);
    }
}
