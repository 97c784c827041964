/*
 * Groups account operations behind one shared instance. Most methods either read and write flags
 * in AppPreferences or hand work to RegistrationManager and UserProfileManager. A few methods post
 * directly through the shared OkHttp client. Results arrive through callback interfaces, and for
 * the direct requests those callbacks run on OkHttp's background threads. Login runs four steps in
 * order: registration, XMPP client start, the session step, and a password-token update. QR
 * verification first updates the password token and only then posts the code. A profile update
 * uploads a local image first when one exists, then sends the profile with the uploaded URL.
 */
package app.account2;

import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Profile;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import app.call2.MediaTransfer;
import app.call2.RegistrationManager;
import app.call2.UserProfileManager;

import app.callback.BooleanCallback;
import app.callback.CompletionCallback;
import app.callback.DetailsCallback;
import app.callback.JsonObjectCallback;
import app.callback.MessageCallback;
import app.callback.ProfileCallback;
import app.callback.SingleStringCallback;

import app.error.DebugLog;
import app.error.SecurityUtils;
import app.service.message.ResultCodes;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class AccountManager {

    /**
     * Serves as both the log tag and the OkHttp request tag, so every request built here carries
     * the same tag.
     */
    private static final String logTag = "r6.a";
    private static AccountManager instance;

    /**
     * The instance is created on the first call and then reused, so every caller shares one
     * object.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Posts the QR code as JSON to the QR auth URL, together with the stored username, web token
     * and encrypted password. It reports the outcome through the callback. Only
     * validateAndSendCode calls it, and only after the password-token step has succeeded.
     */
    private void sendVerificationCode(String code, CompletionCallback callback) {
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(ApiUrls.getQrAuthUrl()).newBuilder();

        // The stored mobile number is sent as the username; it is written into the JSON as-is,
        // even if it was never saved.
        String username = com.ixnenex.utils.AppPreferences.instance.getJsonString("mobile_number");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("code", code);

            String webToken = com.ixnenex.utils.AppPreferences.instance.getJsonString("jwt_web_token");
            // The token and auth fields are added only when a value is stored, so the server can
            // receive a body with only username and code.
            if (webToken != null) {
                jsonObject.put("token", webToken);
            }

            String password = com.ixnenex.utils.AppPreferences.instance.getJsonString("password");
            if (password != null) {
                // The stored password is never sent in plain form; it goes out encrypted under the
                // "auth" key.
                String encrypted = SecurityUtils.encryptWithDefaultIv(password, "YOUR_ENCRYPTION_KEY");
                jsonObject.put("auth", encrypted);
            }

        } catch (Exception e) {
            // An exception while filling the object is only logged, and whatever fields were added
            // before it are still sent.
            DebugLog.logError(e);
        }

        // Create a RequestBody object with JSON data
        MediaType json = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(json, jsonObject.toString());


        String url = httpUrlBuilder.build().toString();

        // When the configured URL is not http or https, the method fails with negOne before any
        // network call. The callback is null-checked here but not in the response handlers.
        if (com.ixnenex.utils.MessageFactory.isHttpOrHttpsUrl(url) == false) {
            if (callback != null) {
                callback.onError(ResultCodes.negOne);
            }
            return;
        }

        Request request = ClientOkhttp.INSTANCE.getRequestBuilder().url(url).post(body).tag(logTag).build();

        ClientOkhttp.INSTANCE.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("TestInternetManager", "exc=" + e.getClass().getName());
                // Connection failures map to negTwo, timeouts and unresolved hosts both map to -3,
                // and any other I/O error maps to negOne.
                if (e instanceof ConnectException) {
                    callback.onError(ResultCodes.negTwo);
                } else if (e instanceof SocketTimeoutException) {
                    callback.onError(-3);
                } else if (e instanceof UnknownHostException) {
                    callback.onError(-3);
                } else {
                    callback.onError(ResultCodes.negOne);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = StringHelper.trimOrEmpty(response.body().string());

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // optString returns an empty string for a missing key, so a reply without
                    // statusCode falls to the error branch.
                    String code = jsonObject.optString("statusCode");
                    String msg = jsonObject.optString("message");

                    Logger.debug(logTag, msg);

                    // Either "200" or "0" counts as success; any other status, such as "401",
                    // reports negOne.
                    if (code.equals("200") || code.equals("0")) {
                        Logger.debug(logTag, "sendQRCode success url: " + url);
                        callback.onSuccess();
                    } else {
                        callback.onError(ResultCodes.negOne);
                    }
                } catch (Exception e) {
                    // If the body is not valid JSON, the exception is only logged and neither
                    // onSuccess nor onError is called.
                    DebugLog.logError(e);
                }
            }
        });
    }

    /**
     * Returns true unless the stored setting is exactly the string "1". A missing value or "0"
     * both give true, and "1" gives false.
     */
    public boolean isLastSeenHidden() {
        String value = com.ixnenex.utils.AppPreferences.instance.getJsonString("last_seen_settings");
        if (value == null || !value.equals("1")) {
            return true;
        }

        return false;
    }

    public void requestVerification(String username, String email, String fullname, String force, String termsAgreement, boolean isinvitedby, MessageCallback callback) {
        RegistrationManager.getInstance().requestOtp(username, email, fullname, force, termsAgreement, isinvitedby, callback);
    }

    /**
     * Resolves a content Uri to a file path by reading the "_data" column of the first row the
     * content resolver returns. A null cursor falls back to the Uri's own path. If there is no row
     * or no such column, the result is an empty string. The cursor is closed in finally even when
     * reading throws.
     */
    public String getFilePathFromUri(Uri uri) {
        Cursor cursor = ContextHost.INSTANCE.getContext().getContentResolver().query(uri, null, null, null, null);
        String res = "";
        if (cursor == null) {
            res = uri.getPath();
        } else {
            try {
                int idx = cursor.getColumnIndex("_data");
                if (cursor.moveToFirst() && idx >= 0) {
                    res = cursor.getString(idx);
                }
            } finally {
                cursor.close();
            }
        }

        return res;
    }

    public void fetchSession(CompletionCallback callback) {
        RegistrationManager.getInstance().notifySuccess(callback);
    }


    /**
     * Before the profile is passed on, its image value is rewritten through
     * MediaTransfer.buildMessageUrl; errors are forwarded unchanged.
     */
    public void fetchProfile(ProfileCallback callback) {
        UserProfileManager manager = new UserProfileManager();
        manager.getUserProfile(new ProfileCallback() {
            @Override
            public void onProfileLoaded(Profile profile) {
                String imageUrl = MediaTransfer.buildMessageUrl(null, profile.getImage());
                profile.setImage(imageUrl);
                callback.onProfileLoaded(profile);
            }
            @Override
            public void onError(int resultCode) {
                callback.onError(resultCode);
            }
        });
    }


    /**
     * Registers with the access code and base URL. On success it tells the caller at once, then
     * starts the XMPP client, runs the session step and finally sends a random token to
     * checkAccountStatus. A registration failure, or a session-step failure, is passed to the
     * caller's onError.
     */
    public void loginWithCredentials(String accessCode, String apiBaseUrl, CompletionCallback callback) {
        RegistrationManager.getInstance().register(accessCode, apiBaseUrl, new CompletionCallback() {
            @Override
            public void onSuccess() {
                // The caller's success fires before the XMPP init and the follow-up steps, so it
                // does not wait for them to finish.
                callback.onSuccess();
                XMPPClient.INSTANCE.init();
                fetchSession(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        // A SecureRandom integer is sent as the password token; both of its
                        // outcomes are ignored.
                        SecureRandom rn = new SecureRandom();
                        String number = String.valueOf(Math.abs(rn.nextInt()));
                        checkAccountStatus(number, new CompletionCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int resultCode) {

                            }
                        });
                    }

                    @Override
                    public void onError(int resultCode) {
                        callback.onError(resultCode);
                    }
                });
            }

            @Override
            public void onError(int resultCode) {
                callback.onError(resultCode);
            }
        });
    }


    /**
     * Sends a "Disconnect" chat message addressed to the user's own JID, with a fresh stanza id
     * from Core, through the asynchronous XMPP call.
     */
    public void sendDisconnectMessage() {
        // The flag is set before the JID check, so it is raised even when no message goes out.
        com.ixnenex.core.Core.INSTANCE.mSendingDisconnect = true;
        String myId = com.ixnenex.core.Core.INSTANCE.getJID();
        // A JID that is missing, empty or contains the text "null" means no usable identity, so
        // nothing is sent.
        if (myId != null && !myId.isEmpty() && !myId.contains("null")) {
            Message message = new Message();
            try {
                message.setTo(org.jxmpp.jid.impl.JidCreate.from(myId));
            } catch (XmppStringprepException e) {
                DebugLog.logError(e);
            }
            message.setType(Message.Type.chat);
            message.setBody("Disconnect");
            message.setStanzaId(Core.INSTANCE.getMessageId());
            XMPPClient.INSTANCE.newAsyncCall(message, null);
        }
    }

    // Validate and send Qr code
    public void validateAndSendCode(String code, CompletionCallback callback) {

        // When offline, the method fails with ResultCodes.zero and makes no request.
        if (!Core.INSTANCE.isNetworkAvailable()) {
            callback.onError(ResultCodes.zero);
            return;
        }

        // The fixed marker text is removed only for the password-token call; sendVerificationCode
        // still receives the original code.
        checkAccountStatus(code.replace("octochat", ""), new CompletionCallback() {
            @Override
            public void onSuccess() {
                sendVerificationCode(code, callback);
            }

            @Override
            public void onError(int resultCode) {
                if (callback != null) {
                    callback.onError(resultCode);
                }
            }
        });
    }


    public void updateLastSeen(CompletionCallback callback) {
        UserProfileManager manager = new UserProfileManager();
        manager.updateLastSeen(callback);
    }

    /**
     * Answers synchronously from stored preferences; no request is made.
     */
    public void fetchLastSeenSetting(BooleanCallback callback) {
        boolean hideLastSeen = isLastSeenHidden();
        callback.onResult(hideLastSeen);
    }

    /**
     * Sends the last-seen setting to the server and stores it locally afterwards.
     */
    public void updateLastSeenSetting(int value, CompletionCallback callback) {
        UserProfileManager manager = new UserProfileManager();
        manager.updateLastSeenSettings(value, new CompletionCallback() {
            @Override
            public void onSuccess() {
                // The setting is stored only after the server accepts it, so a failed request
                // leaves the local value unchanged.
                com.ixnenex.utils.AppPreferences.instance.putInt("last_seen_settings", value);
                callback.onSuccess();
            }

            @Override
            public void onError(int resultCode) {
                // Every server error is reported as negOne, whatever code was received.
                callback.onError(ResultCodes.negOne);
            }
        });
    }

    /**
     * Fills in the current number, uploads a local profile image when there is one, and then sends
     * the profile through UserProfileManager. The callback receives either the upload error or the
     * result of the profile update.
     */
    public void updateProfile(Profile profile, CompletionCallback callback) {
        String number = com.ixnenex.core.Core.INSTANCE.getCurrentMSIDN();
        if (number != null && !number.isEmpty()) {
            profile.setMobileNumber(number);
        }

        String localFilePath = null;
        if (profile.getImage() != null) {
            // An image value that is empty or the literal string "null" counts as no image, so the
            // path stays null.
            if (!profile.getImage().isEmpty() && !profile.getImage().equals("null")) {
                localFilePath = getFilePathFromUri(Uri.parse(profile.getImage()));
            }
        }

        boolean needUploadImage = false;
        // Paths starting with "http" already point to a remote image and are never uploaded. Other
        // paths need an upload only if the file exists.
        if (localFilePath != null && !localFilePath.isEmpty() && !localFilePath.startsWith("http")) {
            File sdFile = new File(localFilePath);
            needUploadImage = sdFile.exists();
        }

        // Under scoped storage, a path that failed the File check is parsed as a Uri and checked
        // through DocumentFile instead.
        if (com.ixnenex.utils.MediaFileHelper.isScopedStorage() && !needUploadImage && !StringUtils.isNullOrEmpty(localFilePath)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(ContextHost.INSTANCE.getContext(), Uri.parse(localFilePath));
            needUploadImage = documentFile != null && documentFile.exists();
        }

        if (needUploadImage) {
            Logger.debug(logTag, "upload profile image " + localFilePath);
            MediaTransfer.getInstance().prefetchImage(localFilePath, "", false, new DetailsCallback() {
                @Override
                public void onIdReceived(String messageId) {

                }

                @Override
                public void onDetailsLoaded(String url, String caption, String thumbnailUrl, int fileSize) {
                    Logger.debug(logTag, "upload profile image done, imgUrl=" + url);
                    // The uploaded URL replaces the local path before the profile is sent, so the
                    // server never receives the device path.
                    profile.setImage(url);
                    UserProfileManager manager = new UserProfileManager();
                    manager.updateProfile(profile, callback);
                }

                @Override
                public void onError(int resultCode) {
                    Logger.debug(logTag, "upload profile image failed");
                    callback.onError(resultCode);
                }
            });
        } else {
            Logger.debug(logTag, "no image upload needed, update profile");
            UserProfileManager manager = new UserProfileManager();
            manager.updateProfile(profile, callback);
        }
    }

    /**
     * The choice is stored locally and success is reported at once; nothing is sent to a server.
     * When unset, the stored value defaults to true.
     */
    public void setReadReceiptEnabled(boolean enabled, CompletionCallback callback) {
        com.ixnenex.utils.AppPreferences.instance.putBoolean("send_read_receipt", enabled);
        callback.onSuccess();
    }

    public boolean isReadReceiptEnabled() {
        return com.ixnenex.utils.AppPreferences.instance.getBoolean("send_read_receipt", true);
    }

    /**
     * Sends the given token through UserProfileManager.updateWebPassword and passes its result
     * straight to the callback.
     */
    public void checkAccountStatus(String passToken, CompletionCallback callback) {
        UserProfileManager manager = new UserProfileManager();
        manager.updateWebPassword(passToken, callback);
    }

    public void fetchWebPassword(SingleStringCallback callback) {
        // The stored value is passed on as-is and may be null when nothing was saved.
        String value = AppPreferences.instance.getJsonString("web_password");
        callback.onValueReceived(value);
    }

    /**
     * Posts device_type=android to the launch endpoint without waiting for the result. Failures
     * and the parsed reply lead to no further action; only a JSON parse error is logged.
     */
    public void sendLaunchEvent() {
        String url = ApiUrls.getServerApiUrl() + "user/launch";

        if (com.ixnenex.utils.MessageFactory.isHttpOrHttpsUrl(url) == false) {
            return;
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("device_type", "android");

        FormBody body = formBuilder.build();

        Request request = ClientOkhttp.INSTANCE.getRequestBuilder().url(url).post(body).tag(logTag).build();

        ClientOkhttp.INSTANCE.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if (e instanceof ConnectException) {

                } else if (e instanceof SocketTimeoutException) {

                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = StringHelper.trimOrEmpty(response.body().string());

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                } catch (JSONException e) {
                    DebugLog.logError(e);
                }

            }
        });
    }

    public void sendActivityTime(int time) {
        // Values below 1 are skipped, so a zero or negative duration is never sent.
        if (time < 1) {
            return;
        }

        String url = ApiUrls.getServerApiUrl() + "user/activity";

        if (com.ixnenex.utils.MessageFactory.isHttpOrHttpsUrl(url) == false) {
            return;
        }

        String myNumber = com.ixnenex.utils.AppPreferences.instance.getUsername();

        FormBody.Builder formBuilder = new FormBody.Builder();
        // The username field is left out when no username is stored, and the time is still posted.
        if (myNumber != null) {
            formBuilder.add("username", myNumber);
        }

        formBuilder.add("time", String.valueOf(time));

        FormBody body = formBuilder.build();

        Request request = ClientOkhttp.INSTANCE.getRequestBuilder().url(url).post(body).tag(logTag).build();

        ClientOkhttp.INSTANCE.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if (e instanceof ConnectException) {

                } else if (e instanceof SocketTimeoutException) {

                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = StringHelper.trimOrEmpty(response.body().string());

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                } catch (JSONException e) {
                    DebugLog.logError(e);
                }
            }
        });
    }

    /**
     * Delegates to RegistrationManager.verifyOtp with the given username and URL; the JSON result
     * goes straight to the callback.
     */
    public void queryAccount(String username, String url, JsonObjectCallback callback) {
        RegistrationManager.getInstance().verifyOtp(username, url, callback);
    }
}
