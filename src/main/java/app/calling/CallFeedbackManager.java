/*
 * Decides whether to offer a rating prompt after a call, shows the prompt, sends the rating and
 * closes the flow. requestFeedbackPrompt compares today's date from getCurrentUtcDate with a saved
 * date and a count kept in AppPreferences, then tells the caller whether the day's count is still
 * under the cap. showCallFeedbackPopup shows the rating popup and raises that count. A submit
 * sends the rating through CallLogManager2 and leads to showThanksPopup. The dismiss, close,
 * timeout and background exits all call onCallEnded, which asks for an in-app review after a long
 * call, and call showPendingPopup on the backup manager when showFeedback is set.
 */
package app.calling;

import analytics.EventTracker;

import app.util.CommonUtils;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.model.CallLogs;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.StringHelper;

import app.config.ThemeHelper;

import app.events2.NotificationHub;

import app.json.JsonUtils;

import app.listener.JsonObjectListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CallFeedbackManager {

    /**
     * Created on the first getInstance call and reused after that, so the cap and showFeedback
     * live on this one object.
     */
    private static CallFeedbackManager instance = null;

    /**
     * When true, every popup exit and every refused prompt except the InfoPopup case also call
     * showPendingPopup on the backup manager.
     */
    public boolean showFeedback = false;
    /**
     * -1 means the cap has not been loaded yet; getFeedbackCap reads it from preferences on
     * demand, and resetFeedbackCap sets it back to -1.
     */
    private int feedbackCap = -1;


    public interface BooleanCallback {
        void onResult(boolean success);
    }

    public interface DateCallback {
        void onSuccess(String date);
    }

    /**
     * Creates the instance lazily, without synchronization.
     */
    public static CallFeedbackManager getInstance() {
        if (instance == null) {
            instance = new CallFeedbackManager();
        }
        return instance;
    }

    /**
     * Runs when the overlay's background delegate fires while the thanks popup is up. It cancels
     * the 3000 ms timer so the pending auto-close task does not also run, takes the same steps as
     * the other exits, and then clears the delegate.
     */
    private void finishPendingFeedback(Timer timer, long callDuration) {
        timer.cancel();
        onCallEnded(callDuration);
        if (showFeedback) {
            ServiceManager.getInstance().backupManager.showPendingPopup();
        }
        PopupOverlay.getInstance().setBackgroundDelegate(null);
    }

    /**
     * Both time strings must parse as long values, or the duration is 0. The difference is divided
     * by 1,000,000: a start of 1,000,000,000 and an end of 1,400,000,000 give 400, which passes
     * the check against 300 in onCallEnded.
     */
    protected long getCallDuration(CallLogs logs) {
        String startTime = logs.getStartTime();
        String endTime = logs.getEndTime();
        long callDuration = 0;

        if (JsonUtils.isLong(endTime) && JsonUtils.isLong(startTime)) {
            callDuration = (Long.parseLong(endTime) - Long.parseLong(startTime)) / 1000000;
        }

        return callDuration;
    }

    /**
     * Loads the cap from preferences on first use. A stored value of 0 or less is not cached, so
     * the field stays -1 and the lookup runs again on the next call. The check c <
     * getFeedbackCap() in requestFeedbackPrompt is then false for any count of 0 or more.
     */
    public int getFeedbackCap() {
        if (feedbackCap == -1) {
            int limit = AppPreferences.instance.getJsonInt("CALL_FEEDBACK_CAP_LIMIT");
            if (limit > 0) {
                setFeedbackCap(limit);
            }
        }
        return feedbackCap;
    }

    /**
     * Produces today's date as yyyy-MM-dd in the device's default time zone. The device clock, in
     * microseconds, goes through DateHelper.normalizeTimestamp, and a non-empty result is divided
     * by 1000 back to milliseconds and formatted synchronously. Only when that result is null or
     * empty is SntpClient asked for network time, and the callback then runs from the SntpClient
     * listener.
     */
    public void getCurrentUtcDate(final DateCallback callback) {

        String epoch = DateHelper.normalizeTimestamp(String.valueOf((new Date().getTime() * 1000)));
        if (!StringHelper.isNullOrEmptyString(epoch)) {
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            df.setTimeZone(Calendar.getInstance().getTimeZone());
            String formattedDate = df.format(new Date(Long.parseLong(epoch) / 1000));
            callback.onSuccess(formattedDate);
        } else {
            SntpClient.requestTimeAsync(Calendar.getInstance().getTimeZone(), new SntpClient.TimeListener() {
                @Override
                public void onResult(String tzId, Date timeDate, Exception err) {
                    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    df.setTimeZone(Calendar.getInstance().getTimeZone());

                    // A missing or non-positive network time falls back to the device clock again.
                    // If that also fails to give a numeric value, the callback receives null,
                    // which requestFeedbackPrompt treats as a refusal.
                    if (timeDate == null || timeDate.getTime() <= 0) {
                        String epoch = DateHelper.normalizeTimestamp(String.valueOf((new Date().getTime() * 1000)));
                        if (!StringHelper.isNullOrEmptyString(epoch) && JsonUtils.isLong(epoch)) {
                            String formattedDate = df.format(new Date(Long.parseLong(epoch) / 1000));
                            callback.onSuccess(formattedDate);
                        } else {
                            callback.onSuccess(null);
                        }
                    } else {
                        String date = df.format(timeDate);
                        callback.onSuccess(date);
                    }
                }
            });
        }
    }

    /**
     * Caches the cap and also saves it under the key that getFeedbackCap reads, so the value
     * survives resetFeedbackCap.
     */
    public void setFeedbackCap(int cap) {
        feedbackCap = cap;
        AppPreferences.instance.putInt("CALL_FEEDBACK_CAP_LIMIT", cap);
    }

    /**
     * Reports through the callback whether a rating prompt may be shown; it does not show the
     * prompt itself. If the overlay's last popup is already an InfoPopup, as the rating popup is,
     * the answer is false at once and SHOW_KEYBOARD is posted. Otherwise the answer arrives after
     * getCurrentUtcDate returns a date.
     */
    public void requestFeedbackPrompt(BooleanCallback callback) {
        if (PopupOverlay.getInstance() != null && PopupOverlay.getInstance().getLastPopup() instanceof PopupFactory.InfoPopup) {
            if (callback != null) {
                callback.onResult(false);
                NotificationHub.notifyEvent("SHOW_KEYBOARD");
            }
            return;
        }

        CallFeedbackManager.getInstance().getCurrentUtcDate(new DateCallback() {
            @Override
            public void onSuccess(String date) {
                boolean show = false;
                if (date != null) {
                    AppPreferences ps = AppPreferences.instance;
                    String savedDate = ps.getJsonString("CALL_FEEDBACK_CURRENT_UTC_DATE");
                    // On the first run there is no saved date, so today is recorded, the count is
                    // set to zero and the prompt is allowed.
                    if (savedDate == null || savedDate.isEmpty()) {
                        ps.putString("CALL_FEEDBACK_CURRENT_UTC_DATE", date);
                        ps.putInt("CALL_FEEDBACK_COUNT", 0);
                        callback.onResult(true);
                    } else {
                        // Both strings are parsed with the same pattern and time zone, so before()
                        // compares calendar days. A saved day earlier than today starts a new day
                        // with a count of 0 and allows the prompt.
                        try {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            formatter.setTimeZone(Calendar.getInstance().getTimeZone());
                            java.util.Date savedDDate = formatter.parse(savedDate);
                            java.util.Date serverDate = formatter.parse(date);

                            if (savedDDate.before(serverDate)) {
                                ps.putString("CALL_FEEDBACK_CURRENT_UTC_DATE", date);
                                ps.putInt("CALL_FEEDBACK_COUNT", 0);
                                show = true;
                                callback.onResult(show);
                            } else {
                                // On the same day, or when the saved day is later, the prompt is
                                // allowed only while the count raised by showCallFeedbackPopup is
                                // below the cap. For example, a cap of 2 with a count of 2 gives
                                // false.
                                int c = ps.getJsonInt("CALL_FEEDBACK_COUNT");
                                show = c < getFeedbackCap();
                                callback.onResult(show);

                                if (showFeedback && !show) {
                                    ServiceManager.getInstance().backupManager.showPendingPopup();
                                }
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // No date could be obtained, so the prompt is refused.
                    callback.onResult(false);
                    if (showFeedback) ServiceManager.getInstance().backupManager.showPendingPopup();
                }
            }
        });
    }

    /**
     * Shows the rating popup for one call log and does nothing if the overlay or logs is null. For
     * an "outgoing_call" the local user is the sender and the log's target is the receiver;
     * otherwise the log's caller is the sender and the local user is the receiver. The dismiss
     * lock stays set while the popup is up, and both listener paths clear it.
     */
    public void showCallFeedbackPopup(CallLogs logs, String appVersion, String osVersion) {
        if (PopupOverlay.getInstance() == null) return;
        if (logs == null) return;

        String fromName;
        String toName;

        if ((logs.getInOutType() != null) && logs.getInOutType().equals("outgoing_call")) {
            fromName = Core.INSTANCE.getUsername();
            toName = logs.getToUser();
        } else {
            fromName = logs.getFromUser();
            toName = Core.INSTANCE.getUsername();
        }

        final PopupFactory.InfoPopup popup = PopupFactory.createRatingPopup(ContextHost.INSTANCE.getContext());
        popup.setTexts(ThemeHelper.getString("rate_call_experience_q"), "", ThemeHelper.getString("submit").toUpperCase(), ThemeHelper.getString("maybe_later").toUpperCase());
        popup.prepare();

        PopupOverlay.getInstance().showAttachment(popup);
        PopupOverlay.getInstance().setDismissLocked(true);

        popup.setListener(new PopupFactory.RatingListener() {
            @Override
            public void onSubmit(PopupFactory.InfoPopup instance, int rating, String desc) {
                EventTracker.trackCallFeedback("submit");
                PopupOverlay.getInstance().removePopup(popup);
                PopupOverlay.getInstance().setDismissLocked(false);

                // The duration is computed here and captured, so the thanks popup and onCallEnded
                // receive it once the server replies.
                long duration = getCallDuration(logs);

                CallLogManager2.getInstance().sendCallFeedback(logs.getServerDbId(), fromName, toName, logs.getCallType(), duration, rating, desc, appVersion, osVersion, new JsonObjectListener() {
                    private void onFeedbackSent(long callDuration) {
                        showThanksPopup(callDuration);
                        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                    }

                    @Override
                    public void onJsonObject(JSONObject jsonObject) {
                        // The thanks popup is posted to the main thread rather than shown from the
                        // listener's thread. It appears only from this success callback.
                        ChatActionController.getInstance().runOnMainThread(() -> onFeedbackSent(duration));
                    }
                });
            }

            @Override
            public void onDismiss(PopupFactory.InfoPopup instance) {
                // Dismissing skips the thanks popup and goes straight to the pending-popup and
                // review steps.
                EventTracker.trackCallFeedback("dismiss");
                PopupOverlay.getInstance().removePopup(popup);
                PopupOverlay.getInstance().setDismissLocked(false);
                long duration = getCallDuration(logs);
                if (showFeedback) {
                    ServiceManager.getInstance().backupManager.showPendingPopup();
                }
                onCallEnded(duration);
            }
        });

        // The daily count rises when the popup is shown, not when it is submitted, so a dismissed
        // prompt still uses up one of the day's allowed prompts.
        AppPreferences ps = AppPreferences.instance;
        ps.putInt("CALL_FEEDBACK_COUNT", ps.getJsonInt("CALL_FEEDBACK_COUNT") + 1);
    }

    /**
     * Shows a thank-you message and ends the flow on whichever comes first: the close button, a
     * 3000 ms timer, or the overlay's background delegate, which calls finishPendingFeedback. The
     * cancel button does nothing.
     */
    public void showThanksPopup(final long callDuration) {

        final PopupFactory.MessagePopup popup = PopupFactory.createMessagePopup(ContextHost.INSTANCE.getContext());
        popup.setTexts(ThemeHelper.getString("thanks_for_feedback"), "", ThemeHelper.getString("close").toUpperCase(), ThemeHelper.getString("cancel").toUpperCase());
        popup.setVerticalPadding(CommonUtils.dpIntToPx(40));

        popup.setListener(new PopupFactory.PopupActionListener() {
            @Override
            public void onConfirm(PopupFactory.PopupButton instance) {
                PopupOverlay.getInstance().removePopup(popup);
                PopupOverlay.getInstance().setBackgroundDelegate(null);
                onCallEnded(callDuration);
                if (showFeedback) {
                    ServiceManager.getInstance().backupManager.showPendingPopup();
                }
            }

            @Override
            public void onCancel(PopupFactory.PopupButton instance) {

            }
        });

        popup.prepare();
        PopupOverlay.getInstance().showAttachment(popup);

        // The TimerTask runs on the Timer's own thread, so the popup changes are posted to the
        // main thread. The cancel() inside run only ends that thread after this one-shot task.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ChatActionController.getInstance().runOnMainThread(() -> {
                    PopupOverlay.getInstance().removePopup(popup);
                    PopupOverlay.getInstance().setBackgroundDelegate(null);
                    if (showFeedback) ServiceManager.getInstance().backupManager.showPendingPopup();
                    onCallEnded(callDuration);
                });
                timer.cancel();
            }
        }, 3000);

        // Set after the popup is shown, so a background event before the timer fires ends the flow
        // early and cancels the timer.
        PopupOverlay.getInstance().setBackgroundDelegate(() -> finishPendingFeedback(timer, callDuration));
    }

    /**
     * Requests an in-app review only when the duration from getCallDuration is above 300. A value
     * of 300 or less does nothing, including the 0 returned for unparseable times.
     */
    protected void onCallEnded(long callDuration) {
        if (callDuration > 300) {
            ChatActionController.getInstance().requestInAppReview();
        }
    }

    /**
     * Makes the next getFeedbackCap call reload the cap from preferences.
     */
    public void resetFeedbackCap() {
        feedbackCap = -1;
    }
}
