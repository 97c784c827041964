/*
 * Routes named requests from a ServiceMessage to account and preference operations, and answers
 * each one through the ActionCallback handed in with it. handleAction stores the message and
 * callback in fields, then switches on the action string. Each branch either reads or writes
 * AppPreferences directly, or starts an AccountManager call whose callbacks feed a reply helper.
 * Every reply helper builds a ServiceEnvelope, puts one event type in it (or none for a plain
 * success), attaches the stored message as the request and hands the envelope to the stored
 * callback. Some actions only write preferences or fire a request and send no reply, and an action
 * string with no case sends nothing.
 */
package app.bridge;

import android.util.Log;

import app.account2.AccountManager;
import app.action.ActionHandler;
import app.callback.BooleanCallback;
import app.callback.CompletionCallback;
import app.callback.JsonObjectCallback;
import app.callback.MessageCallback;
import app.callback.ProfileCallback;
import app.callback.SingleStringCallback;
import app.event.ChallengeReply;
import app.event.DataItem;
import app.event.EnabledItem;
import app.event.ErrorResponse;
import app.event.HiddenItem;
import app.event.JsonPayload;
import app.event.ProfileItem;
import app.event.TagItem;
import app.event.TextState;
import app.event.TitledItem;
import app.event.WallpaperResponse;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;

import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.ui.models.User;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONObject;

/**
 * Holds one pending request at a time. Each handleAction overwrites call and result, and
 * asynchronous callbacks read them when they fire, so a reply carries whichever message was
 * handled most recently.
 */
public class UserService implements ActionHandler {
    /**
     * Message echoed as the request of every envelope sent by the reply helpers.
     */
    private ServiceMessage call;
    /**
     * Receiver of every envelope. It is null until the first handleAction, so no reply helper may
     * run before that.
     */
    private ActionCallback result = null;

    private void replyStringBoolean(String text, boolean value) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        // Pairs a key with a flag; isConversationSoundEnabled uses it to report the stored sound
        // setting together with the key it asked for.
        envelope.event = new TextState(text, value);
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replyStringInt(String text, int value) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        // Carries the string and the number delivered by the onItemUpdated callback of getOtp.
        envelope.event = new ChallengeReply(text, value);
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replyString(String text) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new TagItem(text);
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replyProfile(Profile profile) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new ProfileItem(profile);
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replyBoolean(boolean value) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new EnabledItem(value);
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replySuccess() {
        ServiceEnvelope envelope = new ServiceEnvelope();
        // No event is set, so the receiver sees only the request. This is used for every plain
        // success and for switchDomain.
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replyStringPair(String type, String value) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        // Carries the two wallpaper preference values that getWallpaper reads.
        envelope.event = new WallpaperResponse(type, value);
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replyAlreadyRegistered(JSONObject jsonResponse) {
        // optBoolean yields false and optJSONObject yields null for absent keys, so a response of
        // {isNewUser: true} becomes JsonPayload(false, true, null).
        boolean shouldShowScreen = jsonResponse.optBoolean("isAlreadyRegistered");
        boolean isNewUser = jsonResponse.optBoolean("isNewUser");
        JSONObject refCodeRange = jsonResponse.optJSONObject("refCodeRange");
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new JsonPayload(shouldShowScreen, isNewUser, refCodeRange);
        envelope.request = call;
        Log.e(UserService.class.getSimpleName(), "sendDataAlreadyRegistered: " + envelope.event.toString());
        result.onResult(envelope);
    }

    private void replyOtpData(JSONObject data) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new DataItem(data);
        envelope.request = call;
        result.onResult(envelope);
    }

    /**
     * Also reached from getOtp's onEntryAdded with a message and a cooldown; replyErrorCode fills
     * in null and 0 for the plain error path.
     */
    private void replyError(int responseCode, String message, int cooldownSeconds) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new ErrorResponse(responseCode, message, cooldownSeconds);
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replyLastSeenEnabled(boolean enabled) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new HiddenItem(enabled);
        envelope.request = call;
        result.onResult(envelope);
    }

    private void replyNotificationSetting(String key, String value) {
        ServiceEnvelope envelope = new ServiceEnvelope();
        envelope.event = new TitledItem(key, value);
        envelope.request = call;
        result.onResult(envelope);
    }

    /**
     * Writes only preferences and sends no reply; getWallpaper reads the same two keys back.
     */
    public void saveWallpaper(String type, String value) {
        AppPreferences pref = AppPreferences.instance;
        pref.putString("wallpaper_type", type);
        pref.putString("wallpaper_value", value);
    }

    @Override
    public void handleAction(ServiceMessage call, ActionCallback result) {
        // Must be stored before the switch, because every reply helper reads these fields,
        // including those that run synchronously inside a branch.
        this.call = call;
        this.result = result;
        switch (call.action) {
            case "sessionOpen":
                // onSessionOpen has an empty body, so this action sends no reply.
                onSessionOpen(User.INSTANCE.mUsername, User.INSTANCE.mPassword);
                break;
            case "register":
                String phone = call.arguments.getString("ARG_PHONE");
                // Both values start from the ARG_PHONE argument. A non-null Core username replaces
                // only the username, and the phone is passed to register as its second argument.
                String username = call.arguments.getString("ARG_PHONE");
                Core core = Core.INSTANCE;
                if (core.getUsername() != null) {
                    username = core.getUsername();
                }
                register(username, phone);
                break;
            case "settingsRequest":
                fetchSettings();
                break;
            case "getUserProfile":
                getUserProfile();
                break;
            case "updateUserProfile":
                updateProfile((Profile) call.arguments.getParcelable("ARG_PROFILE"));
                break;
            case "getWebPassword":
                getWebPassword();
                break;
            case "updateWebPassword":
                updateWebPassword(call.arguments.getString("ARG_PASSWORD"));
                break;
            case "verifyOtp":
                // The OTP argument goes first and the mobile number second, matching verifyOtp's
                // parameter order.
                verifyOtp(call.arguments.getString("ARG_OTP"), call.arguments.getString("ARG_MOBILE_NUMBER"));
                break;
            case "isConversationSoundEnabled":
                isConversationSoundEnabled(call.arguments.getString("ARG_CONVERSATION_SOUND_KEY"));
                break;
            case "getLastSeenSettings":
                getLastSeenSettings();
                break;
            case "getOtp":
                // The six arguments map by position onto getOtp's parameters phone, countryCode,
                // captcha, extra1, extra2 and isRetry.
                getOtp(
                        call.arguments.getString("ARG_MOBILE_NUMBER"),
                        call.arguments.getString("ARG_OTP_MOBILE_NUMBER"),
                        call.arguments.getString("ARG_CAPTCHA"),
                        call.arguments.getString("ARG_OPERATOR"),
                        call.arguments.getString("ARG_TOEKN"),
                        call.arguments.getBoolean("REQUEST_DIT")
                );
                break;
            case "getSendReadReceiptSettings":
                getSendReadReceiptSettings();
                break;
            case "getNotificationSettings":
                getNotificationSettings(call.arguments.getString("ARG_NOTIFICATION_SETTINGS_KEY"));
                break;
            case "updateLastSeen":
                // updateLastSeen ignores both outcomes, so this action never replies.
                updateLastSeen();
                break;
            case "sendQRCode":
                sendQrCode(call.arguments.getString("ARG_QR_CODE"));
                break;
            case "updateLastSeenSettings":
                setLastSeen(call.arguments.getInt("ARG_LAST_SEEN"));
                break;
            case "updateSendReadReceiptSettings":
                setSendReadReceipt(call.arguments.getBoolean("ARG_SEND_READ_RECEIPT"));
                break;
            case "updateWallpaper":
                // This write, like conversationSound and notificationSettings, finishes
                // synchronously and sends no reply.
                saveWallpaper(call.arguments.getString("ARG_WALLPAPER_TYPE"), call.arguments.getString("ARG_WALLPAPER_VALUE"));
                break;
            case "getWallpaper":
                getWallpaper();
                break;
            case "conversationSound":
                setConversationSound(call.arguments.getString("ARG_CONVERSATION_SOUND_KEY"), call.arguments.getBoolean("ARG_CONVERSATION_SOUND_VALUE"));
                break;
            case "switchDomain":
                // Answers with a plain success and does no other work.
                replySuccess();
                break;
            case "notificationSettings":
                saveNotificationSetting(call.arguments.getString("ARG_NOTIFICATION_SETTINGS_KEY"), call.arguments.getString("ARG_NOTIFICATION_SETTINGS_VALUE"));
                break;

        }
    }

    public void getWallpaper() {
        AppPreferences pref = AppPreferences.instance;
        // Reads the keys that saveWallpaper writes and replies synchronously, before handleAction
        // returns.
        replyStringPair(pref.getJsonString("wallpaper_type"), pref.getJsonString("wallpaper_value"));
    }

    private void replyErrorCode(int errorCode) {
        // Plain error path: no message and a cooldown of 0.
        replyError(errorCode, null, 0);
    }

    public void sendQrCode(String qrCode) {
        // A fresh AccountManager is created per request, here and in every other account method.
        new AccountManager().validateAndSendCode(qrCode, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replySuccess();
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void fetchSettings() {
        // Serves the settingsRequest action and is also the second step of register.
        new AccountManager().fetchSession(new CompletionCallback() {
            @Override
            public void onSuccess() {
                replySuccess();
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void setConversationSound(String key, boolean enabled) {
        // isConversationSoundEnabled reads this key back. No reply is sent.
        AppPreferences.instance.putBoolean(key, enabled);
    }

    // The result is not reported back to the caller.
    public void updateLastSeen() {
        new AccountManager().updateLastSeen(new CompletionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    public void setLastSeen(int days) {
        new AccountManager().updateLastSeenSetting(days, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replySuccess();
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void setSendReadReceipt(boolean enabled) {
        new AccountManager().setReadReceiptEnabled(enabled, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replySuccess();
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void saveNotificationSetting(String key, String value) {
        // getNotificationSettings reads the value back with getJsonString under the same key. No
        // reply is sent.
        AppPreferences.instance.putString(key, value);
    }

    public void updateProfile(Profile profile) {
        new AccountManager().updateProfile(profile, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replySuccess();
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void updateWebPassword(String newPassword) {
        // The new password goes to checkAccountStatus, and only that call's success or error code
        // is replied.
        new AccountManager().checkAccountStatus(newPassword, new CompletionCallback() {
            @Override
            public void onSuccess() {
                replySuccess();
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void verifyOtp(String codeOrToken, String phone) {
        // The argument order is swapped here: queryAccount takes the phone first and the code
        // second.
        new AccountManager().queryAccount(phone, codeOrToken, new JsonObjectCallback() {
            @Override
            public void onJsonLoaded(JSONObject response) {
                // replyAlreadyRegistered reduces the JSON response to two flags and an optional
                // object.
                replyAlreadyRegistered(response);
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void onSessionOpen(String phone, String userToken) {
    }

    /**
     * On success, fetchSettings starts and its outcome is the one reply, sent once the settings
     * have loaded.
     */
    public void register(String username, String code) {
        new AccountManager().loginWithCredentials(username, code, new CompletionCallback() {
            @Override
            public void onSuccess() {
                fetchSettings();
            }

            @Override
            public void onError(int code) {
                // A login error is replied directly, and fetchSettings never starts.
                replyErrorCode(code);
            }
        });
    }

    public void isConversationSoundEnabled(String key) {
        // Replies synchronously with the key echoed back alongside the stored flag.
        replyStringBoolean(key, AppPreferences.instance.getBoolean(key, true));
    }

    public void getLastSeenSettings() {
        // BooleanCallback has no error method, so a reply is sent only if the value arrives.
        new AccountManager().fetchLastSeenSetting(new BooleanCallback() {
            @Override
            public void onResult(boolean enabled) {
                replyLastSeenEnabled(enabled);
            }
        });
    }

    public void getOtp(String phone, String countryCode, String captcha, String extra1, String extra2, boolean isRetry) {
        // Maps four outcomes: onEntryAdded becomes an ErrorResponse with its message and cooldown,
        // onItemUpdated a ChallengeReply, onJsonReceived a DataItem, and onError an ErrorResponse
        // with only the code.
        new AccountManager().requestVerification(phone, countryCode, captcha, extra1, extra2, isRetry, new MessageCallback() {
            @Override
            public void onEntryAdded(int index, String response, int extraInt) {
                replyError(index, response, extraInt);
            }

            @Override
            public void onItemUpdated(String puid, int seconds) {
                replyStringInt(puid, seconds);
            }

            @Override
            public void onJsonReceived(JSONObject data) {
                replyOtpData(data);
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void getSendReadReceiptSettings() {
        // isReadReceiptEnabled is read synchronously, so the reply is sent before handleAction
        // returns.
        replyBoolean(new AccountManager().isReadReceiptEnabled());
    }

    public void getNotificationSettings(String key) {
        replyNotificationSetting(key, AppPreferences.instance.getJsonString(key));
    }

    public void getUserProfile() {
        new AccountManager().fetchProfile(new ProfileCallback() {
            @Override
            public void onProfileLoaded(Profile profile) {
                replyProfile(profile);
            }

            @Override
            public void onError(int code) {
                replyErrorCode(code);
            }
        });
    }

    public void getWebPassword() {
        // SingleStringCallback has no error method, so a reply is sent only if the value arrives.
        new AccountManager().fetchWebPassword(new SingleStringCallback() {
            @Override
            public void onValueReceived(String value) {
                replyString(value);
            }
        });
    }
}
