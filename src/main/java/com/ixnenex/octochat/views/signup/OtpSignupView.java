/*
 * Runs the phone-number signup flow on top of a navigation view. requestVerification first asks
 * RegistrationManager for a token, then posts a getOtp action on the bus and starts SMS retrieval.
 * requestOtp posts verifyOtp and cancelRequest posts register. Replies arrive as
 * HANDLE_CORE_RESPONSE notifications, registered in viewWillAppear and moved to the main thread.
 * handleCoreResponse turns each reply into a JSON result, and reportResult shows a toast through
 * showError when that result carries an errorMessage. The fields hold state shared across these
 * steps: the number and pin for resends, the token and requestDit for getOtp, and otpCode and
 * otpSeconds from replies.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hms.support.sms.ReadSmsManager;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.ContactManager;

import app.call.RpcManager;

import app.call2.IntegrityTokenManager;
import app.call2.RegistrationManager;

import app.event.DataItem;
import app.event.ErrorResponse;
import app.event.JsonPayload;
import app.event.ChallengeReply;

import app.events2.NotificationHub;

import app.json.JsonUtils;

import app.listener.JsonObjectListener;

import app.service.message.ResultCodes;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;

import app.image.RequestHandle;

import app.util.Logger2;
import app.util.PrefsStore;

import analytics.EventTracker;

import ui.loader.ImageLoaderView;
import ui.loader.SpinnerProgressBar;

import org.json.JSONObject;

/**
 * Subclasses drive the flow through the protected request methods; reportResult and showError are
 * protected and non-final, so they can be overridden to act on success results as well.
 */
public class OtpSignupView extends NavBarMenuView {
    public static String TAG = OtpSignupView.class.getSimpleName();
    SpinnerProgressBar loadingOverlay;
    protected String countryCode;
    protected String phoneNumber;
    /**
     * Filled from a getOtp ChallengeReply and also saved under "otp_code", so the verifyOtp branch
     * can reload it from PrefsStore when this field is null.
     */
    protected String otpCode;
    protected String pendingCode;
    /**
     * token and requestDit come from a successful registration callback and are passed unchanged
     * into the next getOtp action.
     */
    protected String token;
    protected boolean requestDit;
    /**
     * Updated by every ErrorResponse and by each getOtp ChallengeReply; showError puts it into the
     * "less_than_minute_otp" text.
     */
    protected int otpSeconds;
    /**
     * prefix, phoneNumber and pin are remembered by requestVerification so that showError can
     * resend with the same values after error code 13.
     */
    protected String prefix;
    protected String pin;
    ImageLoaderView blockUiView;
    private RequestHandle pendingSubscription = null;

    public OtpSignupView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Both overlays get 20dp elevation so they draw above sibling views; blockUiView is added
        // to this view but starts hidden.
        loadingOverlay = new SpinnerProgressBar(context);
        loadingOverlay.setVisibility(GONE);
        loadingOverlay.setElevation(dpToPx(20));
        blockUiView = new ImageLoaderView(context);
        addView(blockUiView);
        blockUiView.hide();
        blockUiView.setElevation(dpToPx(20));
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onNotification(String name, Object data) {
        super.onNotification(name, data);
        // handleCoreResponse shows popups and toasts, so the reply is handled on the main thread
        // rather than on the notifying thread.
        postToMainThread(() -> {
            dispatchEvent(name, data);
        });
    }

    private void dispatchEvent(String name, Object data) {
        // Only HANDLE_CORE_RESPONSE is handled and other names are ignored; the cast requires its
        // data to be a ServiceEnvelope.
        switch (name) {
            case "HANDLE_CORE_RESPONSE":
                handleCoreResponse((ServiceEnvelope) data);
                break;
        }
    }

    /**
     * With no connection, reportResult(null) shows nothing. Otherwise, for example, code "1234",
     * countryCode "+1" and phoneNumber "5550100" post verifyOtp("1234", "+15550100").
     */
    protected  void  requestOtp(String code, String countryCode, String phoneNumber) {
        ChatActionController actionController = ChatActionController.getInstance();
        if (!actionController.ensureInternetConnection()) {
            reportResult(null);
            return;
        }

        pendingCode = code;
        BusSingleton.INSTANCE.postAction(ServiceMessages.verifyOtp(code, countryCode + phoneNumber));
    }

    /**
     * Builds one JSON result per supported action and hands it to reportResult. The register
     * success path is the exception: it returns early, because reportResult may have to wait for
     * XMPP authentication.
     */
    public void handleCoreResponse(ServiceEnvelope response) {
        JSONObject jsonObject = new JSONObject();

        String actionName = null;
        if (response != null && response.request != null && response.request.action != null) {
            ErrorResponse error = null;
            actionName = response.request.action;

            // The ErrorResponse seconds value is copied before the action filter below, so
            // otpSeconds also changes for replies to actions this view ignores.
            if (response.event instanceof ErrorResponse) {
                error = ((ErrorResponse) response.event);
                otpSeconds = error.getSeconds();
            }

            // Replies to any other action return here without calling reportResult.
            if (!(actionName.equals("getOtp") || actionName.equals("verifyOtp") || actionName.equals("register") || actionName.equals("updateUserProfile"))) {
                return;
            }

            switch (actionName) {
                case "getOtp":
                    // A getOtp reply has three outcomes: a challenge with a code and countdown,
                    // captcha data, or an error. Only the error outcome sets errorMessage, so only
                    // that one can reach showError.
                    if (response.event instanceof ChallengeReply) {
                        otpCode = (((ChallengeReply) response.event).getOtpCode());
                        otpSeconds = (((ChallengeReply) response.event).getSeconds());

                        if (otpCode != null && !otpCode.isEmpty()) {
                            PrefsStore.putString("otp_code", otpCode);
                            JsonUtils.putString(jsonObject, "otpCode", otpCode);
                        }

                        JsonUtils.putInt(jsonObject, "seconds", otpSeconds);
                        JsonUtils.putObject(jsonObject, "otpSuccess", true);
                    } else if (response.event instanceof DataItem) {
                        JsonUtils.putJsonObject(jsonObject, "captchaData", ((DataItem) response.event).getData());
                    } else if (error != null) {
                        JsonUtils.putString(jsonObject, "messageString", error.getMessageString());
                        JsonUtils.putInt(jsonObject, "errorMessage", error.getErrorCode());
                        JsonUtils.putInt(jsonObject, "seconds", otpSeconds);
                    }

                    // The loader popup is hidden for every getOtp outcome, including one that
                    // matches none of the three branches.
                    LoaderPopupView.getInstance().hide();
                    break;

                case "verifyOtp":
                    // On success the result holds "alreadyRegistered" taken from isRead,
                    // "isNewUser" taken from isIncoming, and the payload under "refCodeRange".
                    if (response.event instanceof JsonPayload) {
                        JsonPayload jsonPayload = (JsonPayload) response.event;

                        if (otpCode == null) {
                            otpCode = PrefsStore.getString("otp_code");
                        }
                        JsonUtils.putObject(jsonObject, "register", true);
                        JsonUtils.putObject(jsonObject, "alreadyRegistered", jsonPayload.isRead());
                        JsonUtils.putObject(jsonObject, "isNewUser", jsonPayload.isIncoming());
                        JsonUtils.putJsonObject(jsonObject, "refCodeRange", jsonPayload.getPayload());

                        App.instance.logMissedCallEvent("Received_OTP");

                    } else if (error != null) {
                        if (((ErrorResponse) response.event).getErrorCode() == -901) {
                            JsonUtils.putInt(jsonObject, "errorMessage", -901);
                        } else if (((ErrorResponse) response.event).getErrorCode() == 16) {
                            JsonUtils.putInt(jsonObject, "errorMessage", 16);
                        } else if (((ErrorResponse) response.event).getErrorCode() == 23) {
                            JsonUtils.putInt(jsonObject, "errorMessage", 23);
                        } else if (((ErrorResponse) response.event).getErrorCode() == 24) {
                            JsonUtils.putInt(jsonObject, "errorMessage", 24);
                        } else {
                            JsonUtils.putInt(jsonObject, "errorMessage", -900);
                        }
                    }
                    break;
                case "register":
                    // On success the purchases are refreshed, one wallet check is started, and the
                    // success result is reported either now or once XMPP authentication ends.
                    if (error != null) {
                        JsonUtils.putInt(jsonObject, "errorMessage", error.getErrorCode());
                    } else {
                        App.instance.logMissedCallEvent("Registered_Using_OTP");
                        App.instance.getBillingLifecycle().refreshPurchases();

                        // At most one wallet registration check is kept; the listener clears the handle
                        // when it fires, so a later registration can check again.
                        if (pendingSubscription == null) {
                            pendingSubscription = ServiceManager.getInstance().messageManager.checkWalletRegistration(new JsonObjectListener() {
                                @Override
                                public void onJsonObject(JSONObject jsonObject) {
                                    pendingSubscription = null;
                                }
                            });
                        }

                        JsonUtils.putObject(jsonObject, "success", true);

                        XMPPClient instance = XMPPClient.INSTANCE;

                        // Reporting happens at once only when both XMPP and RPC are connected.
                        // Otherwise the clients are started and the report waits for the
                        // authentication listener.
                        if (instance.isXMPPConnected() && RpcManager.getInstance().isConnected()) {
                            reportResult(jsonObject);
                        } else {
                            instance.init();

                            Logger2.debug("DEBUG_CALL", "MESSAGE_USER_REGISTER: calling initRPC!");
                            App.instance.initRpc("SIGN_UP");
                            // The result is captured in a final local so the anonymous listener
                            // can pass it to reportResult later.
                            final JSONObject key = jsonObject;
                            // Assigning mAuthListener replaces any listener set before. On failure
                            // an alert is shown first, and the same success result is reported in
                            // both cases.
                            Core.INSTANCE.mAuthListener = new XMPPClient.AuthenticationListener() {
                                private void onAuthFailure(JSONObject key) {
                                    App.instance.showAlertPopup(localize("xmpp_auth_failure"));
                                    reportResult(key);
                                }

                                private void onAuthSuccess(JSONObject key) {
                                    reportResult(key);
                                }

                                @Override
                                public void onSuccess() {
                                    // Both callbacks are moved to the main thread because the
                                    // failure path shows an alert popup.
                                    ChatActionController.getInstance().runOnMainThread(() -> onAuthSuccess(key));
                                }

                                @Override
                                public void onFailure() {
                                    ChatActionController.getInstance().runOnMainThread(() -> onAuthFailure(key));
                                }
                            };
                        }
                        // The early return skips the shared reportResult below, which would
                        // otherwise report a result this path has not finished.
                        return;
                    }
                    break;
                case "updateUserProfile":
                    if (error != null) {
                        JsonUtils.putInt(jsonObject, "errorMessage", error.getErrorCode());
                    } else {
                        JsonUtils.putObject(jsonObject, "success", true);
                    }
                    break;
                default:
                    jsonObject = null;
                    break;
            }

            // All branches except register success end here; a result without errorMessage shows
            // nothing.
            reportResult(jsonObject);
        } else {
            Logger2.debug(TAG, "CORE ERROR");
            // A missing envelope, request or action is reported as null, which shows nothing.
            reportResult(null);
        }
    }

    /**
     * Turns an error code and an optional server message into a toast, or nothing at all.
     */
    protected void showError(int errorCode, String errorString) {
        // Code 7 returns before any toast is shown.
        if (errorCode == 7) {
            return;
        }

        boolean retrieveSms = false;

        // A non-empty server message is shown as it is. With code 13 it also resends the
        // verification with the stored prefix, phoneNumber and pin.
        if (errorString != null && !errorString.isEmpty()) {
            ChatActionController.getInstance().showToast(errorString);

            if (errorCode == 13)
                retrieveSms = true;

            if (retrieveSms) {
                requestVerification(prefix, phoneNumber, pin, true);
            }
        } else {
            boolean showError = true;

            // No network, or code -3 or one of the three ResultCodes values, shows the generic
            // connection message instead of a code-specific one.
            if (!ChatActionController.getInstance().isNetworkAvailable()
                    || errorCode == -3
                    || errorCode == ResultCodes.negSeven
                    || errorCode == ResultCodes.negForty
                    || errorCode == ResultCodes.negTwo) {
                showError = false;
                ChatActionController.getInstance().showToast(localize("unable_to_connect_to_server"));
            }

            if (showError) {

                // Codes not listed in the switch keep the generic "error_code" text.
                String errorMessage = localize("error_code");

                switch (errorCode) {
                    case 13:
                        errorMessage = localize("unable_to_connect_to_server");

                        EventTracker.getInstance().trackEvent("OTP_XMPP_NOT_CONNECTED");
                        break;
                    case -901:
                    case 16:
                        errorMessage = localize("expired_otp");

                        EventTracker.getInstance().trackEvent("OTP_CODE_EXPIRED");
                        break;
                    case -900:
                    case 15:
                        errorMessage = localize("wrong_otp");

                        EventTracker.getInstance().trackEvent("OTP_CODE_WRONG");
                        break;
                    case 24:
                        errorMessage = localize("firebase_error");
                        break;
                    case 23:
                        errorMessage = localize("gochat_google_services");
                        break;
                    case 11:
                        // For example, with otpSeconds at 45 the "$time" placeholder becomes "45".
                        errorMessage = localize("less_than_minute_otp").replace("$time", String.valueOf(otpSeconds));

                        EventTracker.getInstance().trackEvent("OTP_LESS_THAN_MINUTE");
                        break;
                    case 12:
                        // Code 12 returns here, so no toast is shown for it.
                        localize("wrong_captcha");
                        return;
                }

                ChatActionController.getInstance().showToast(errorMessage);
            }
        }
    }

    /**
     * Acts only on results that carry errorMessage. A non-numeric value, such as the text set by
     * submitOtp, reads as 0 through optInt, so showError shows the messageString text instead.
     */
    protected void reportResult(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.has("errorMessage")) {
            int resultCode = jsonObject.optInt("errorMessage");
            String errorString = jsonObject.has("messageString") ? jsonObject.optString("messageString") : null;

            showError(resultCode, errorString);
        }
    }

    protected void retrieveSms() {
        // ApiUrls.featureEnabled chooses the Huawei ReadSmsManager or the Google SmsRetriever.
        // Either way the listeners only log whether listening started; the platform delivers the
        // retrieved SMS as a broadcast, not to these listeners.
        if (ApiUrls.featureEnabled) {
            ReadSmsManager.start(getContext())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(com.huawei.hmf.tasks.Task<Void> task) {
                            Logger2.debug(TAG, "-->retrieveSMS: onSuccess");
                        }
                    })
                    .addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Logger2.debug(TAG, "-->retrieveSMS: onFailure");
                        }
                    });
        } else {
            SmsRetrieverClient client = SmsRetriever.getClient(getContext());
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Logger2.debug(TAG, "-->retrieveSMS: onSuccess");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Logger2.debug(TAG, "-->retrieveSMS: onFailure");
                }
            });
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Subscribes to core replies each time the view appears; dispatchEvent then handles them
        // on the main thread.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
    }

    private XMPPClient.ConnectionStateListener connectionDelegate;

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // The listener is removed only when the view disappears without animation. An animated
        // disappear leaves it subscribed.
        if (!animated) {
            NotificationHub.removeListener(this);
        }

        if (connectionDelegate != null) {
            Core.INSTANCE.removeConnectionDelegate(connectionDelegate);
        }
    }

    /**
     * Hides the block UI in two places: other listeners through a HIDE_BLOCK_UI event, and this
     * view's own blockUiView.
     */
    private void hideBlockUi() {
        NotificationHub.notifyEvent("HIDE_BLOCK_UI");
        blockUiView.hide();
    }

    /**
     * Validates the two fields before starting registration without a pin. Empty fields produce a
     * localized error that reportResult shows as a toast. A null argument throws at isEmpty.
     */
    protected void submitOtp(String string, String string1) {
        ChatActionController actionController = ChatActionController.getInstance();
        if (!actionController.ensureInternetConnection()) {
            reportResult(null);
            return;
        }

        JSONObject key = new JSONObject();

        if (string.isEmpty() || string1.isEmpty()) {
            JsonUtils.putString(key, "errorMessage", localize("all_fields_required"));
            JsonUtils.putString(key, "messageString", localize("all_fields_required"));
            reportResult(key);
        } else {
            JsonUtils.putString(key, "code", string);
            JsonUtils.putString(key, "number", string1);

            requestRegistration(string, string1, null);
        }
    }

    /**
     * submitSignup and requestRegistration both lead to requestVerification with pass set to
     * false; only the resend from showError passes true.
     */
    protected void submitSignup(String prefix, String phoneNumber, String pin) {
        requestRegistration(prefix, phoneNumber, pin);
    }

    protected void requestRegistration(String prefix, String phoneNumber, String pin) {
        requestVerification(prefix, phoneNumber, pin, false);
    }

    /**
     * Stores the inputs for later resends, then asks RegistrationManager for a token for the full
     * number. The callback checks the integrity gate and the token before any getOtp action is
     * posted.
     */
    protected void requestVerification(String prefix, String phoneNumber, String pin, boolean pass) {
        this.prefix = prefix;
        this.phoneNumber = phoneNumber;
        this.pin = pin;

        RegistrationManager.getInstance().initRegistration(prefix + phoneNumber, "reg", new ContactManager.JsonCallback() {
            @Override
            public void onJsonResult(JSONObject jsonObject) {
                // Each UI step below is posted to the main thread rather than run directly in the
                // callback.
                EventTracker.getInstance().trackBundleEvent("GENERATED_SIGNATURE", new Bundle());

                // When IntegrityTokenManager refuses, the flow stops here, so no token is read and
                // no OTP is requested.
                if (!IntegrityTokenManager.getInstance().canProceed()) {
                    postToMainThread(() -> handleTooManyAttempts());
                    return;
                }

                // A token is accepted only when error_code is "0" and a token key exists. For
                // example, {"error_code":"0","token":"abc","request_dit":true} stores "abc" and
                // true and then requests the OTP.
                boolean isValidToken = jsonObject != null
                        && jsonObject.optString("error_code").equals("0")
                        && jsonObject.has("token");

                if (isValidToken) {
                    token = jsonObject.optString("token");
                    requestDit = jsonObject.optBoolean("request_dit");

                    String operator = App.instance.getOperatorName();

                    postToMainThread(() -> sendOtpRequest(prefix, phoneNumber, pin, operator));
                } else {
                    postToMainThread(() -> handleRegistrationError(jsonObject));
                }
            }

            // Clears the block UI and the loader, pops the current view if it is an OtpView, and
            // shows the "too_many_attempts" toast.
            private void handleTooManyAttempts() {
                postHideBlockUi();

                LoaderPopupView.getInstance().hide();

                NavigationView navigation = ChatActionController.getInstance().getNavigation();

                if (navigation != null && navigation.getCurrentView() instanceof OtpView) {
                    navigation.popView(true);
                }

                ChatActionController.getInstance().showToast(localize("too_many_attempts"));
            }

            // Posts getOtp with the full number, the bare number, the pin, the operator name, and
            // the stored token and requestDit. SMS retrieval starts right after, so listening is
            // already active when the SMS arrives. The reply comes back to the getOtp branch of
            // handleCoreResponse.
            private void sendOtpRequest(String prefix, String phoneNumber, String pin, String operator) {
                BusSingleton.INSTANCE.postAction(ServiceMessages.getOtp(prefix + phoneNumber, phoneNumber, pin, operator, token, requestDit));
                retrieveSms();
            }

            // An error_code equal to ResultCodes.negSeven on a CaptchaView sets its navigation
            // flag first. The internal server error alert is shown for every failed token
            // response.
            private void handleRegistrationError(JSONObject jsonObject) {
                postHideBlockUi();

                if (jsonObject != null && jsonObject.optInt("error_code") == ResultCodes.negSeven) {
                    if (OtpSignupView.this instanceof CaptchaView) {
                        OtpSignupView.this.setNavigationFlag(true);
                    }
                }
                App.instance.showAlertPopup(localize("server_error_internal"));
            }
        });
    }

    /**
     * Posts a register action for the full number; its reply is handled by the register branch of
     * handleCoreResponse.
     */
    protected void cancelRequest(String prefix, String phoneNumber) {
        ChatActionController actionController = ChatActionController.getInstance();
        if (!actionController.ensureInternetConnection()) {
            reportResult(null);
            return;
        }

        BusSingleton.INSTANCE.postAction(ServiceMessages.register(prefix + phoneNumber));
    }

    public void resetUi() {
        // Sends HIDE_BLOCK_UI and then BLOCK_UI on the main thread, in that order, so the block UI
        // ends up shown.
        postToMainThread(() -> {
            resetBlockUi();
        });
    }

    private static void resetBlockUi() {
        NotificationHub.notifyEvent("HIDE_BLOCK_UI");
        NotificationHub.notifyEvent("BLOCK_UI");
    }

    /**
     * Lets code off the main thread hide the block UI; hideBlockUi itself touches a view and must
     * run on the main thread.
     */
    public void postHideBlockUi() {
        postToMainThread(() -> hideBlockUi());
    }
}
