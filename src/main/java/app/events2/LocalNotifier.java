/*
 * Schedules event reminders that post a local notification one hour before an event starts, and
 * cancels them again. scheduleReminder turns an event model into a JSON record and passes it to
 * scheduleAlarm. scheduleAlarm enriches the record with buildReminder, builds the notification
 * with buildNotification, wraps it in a broadcast PendingIntent for NotificationPublisher and
 * registers it with AlarmManager. The scheduled ids are kept as a JSON array string under
 * "notificationIds" in PrefsStore, which isScheduled, saveNotificationId and cancelNotification
 * all share. Reminder names are also kept in a "REMINDERS" id-to-name map, and createChannel
 * registers the app's notification channel on Android 8 and later.
 */
package app.events2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.util.Logger2;
import app.util.PrefsStore;

import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.notification.NotificationPublisher;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.PendingIntentFlags;

import java.util.Date;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifier {
    /**
     * Taken from the application singleton when the instance is built, so App.instance must
     * already exist before the first getInstance call; createChannel and scheduleReminder use this
     * field, while scheduleAlarm reads the context again itself.
     */
    Context context = App.instance.getApplicationContext();
    private static LocalNotifier instance = null;
    /**
     * Creates the single shared instance on the first call; every later call returns that same
     * object.
     */
    public static LocalNotifier getInstance(){
        if(instance==null) instance = new LocalNotifier();
        return instance;
    }

    /**
     * Turns the raw schedule record into the notification payload: it copies id and group_id, uses
     * name as the title, fills the themed "event_reminder" text by replacing "$eventName" with the
     * name, and stores as delay the milliseconds that DateUtils2 computes between reminderTime and
     * now. As a side effect it adds id -> name to the "REMINDERS" map in preferences and starts an
     * empty map when nothing is stored or parsing yields null. It returns null only for null
     * input.
     */
    private JSONObject buildReminder(JSONObject data){
        JSONObject reminder = new JSONObject();
        JSONObject reminders = null;
        if(data!=null){
            boolean isEvent = data.optBoolean("isEvent");
            String id = data.optString("id");
            String name = data.optString("name");
            String group_id = data.optString("group_id");
            String description = ThemeHelper.getString("event_reminder").replace("$eventName",name);
            // optLong gives 0 when reminderTime is missing, which makes the epoch the reminder
            // time.
            Date reminderTime = new Date(data.optLong("reminderTime"));
            long delay = DateUtils2.absoluteDifferenceMillis(reminderTime,new Date());
            JsonUtils.putString(reminder,"id",id);
            JsonUtils.putString(reminder,"group_id",group_id);
            JsonUtils.putString(reminder,"title",name);
            JsonUtils.putString(reminder,"description",description);
            JsonUtils.putObject(reminder,"delay",delay);
            JsonUtils.putObject(reminder,"isEvent",isEvent);

            String remindersData = AppPreferences.instance.getJsonString("REMINDERS");
            if (remindersData != null && !remindersData.isEmpty()) {
                reminders = JsonUtils.parseJsonObject(remindersData);
            }
            if (reminders == null) {
                reminders = new JSONObject();
            }
            if (id != null) {
                JsonUtils.putString(reminders, id,name);
            }
            PrefsStore.putString("REMINDERS", reminders.toString());
            return reminder;
        }
        return null;
    }

    /**
     * Schedules a reminder one hour before the event start, or removes the existing one when the
     * event is cancelled. The numeric id is the event id parsed as an int when JsonUtils.isInt
     * accepts it, and otherwise its String.hashCode. The same event id therefore always maps to
     * the same alarm id and request code.
     */
    public void scheduleReminder(EventMessageModel event) {
        if (event != null && event.getEventID() != null && !event.getEventID().isEmpty()) {
            int id;
            String eventID = event.getEventID();
            if (JsonUtils.isInt(eventID)) {
                id = Integer.parseInt(event.getEventID());
            } else {
                id = eventID.hashCode();
            }
            if (event.isEventCancelled() == true) {
                if (isScheduled(id)) {
                    cancelNotification(context, id);
                }
                return;
            }
            // Any earlier alarm for this id is cancelled first because scheduleAlarm refuses ids
            // still listed as scheduled; this is how a changed start time replaces the old
            // reminder.
            if (isScheduled(id)) {
                cancelNotification(context, id);
            }
            long startTime = DateUtils2.parseToLong(event.getStartDate());
            Date now = new Date();
            // Seconds until the start. Example: a start 2 hours away gives 7200, which passes the
            // 3540 check and fires at start minus one hour. A start 50 minutes away gives 3000, so
            // no reminder is set, and the same happens for any start already in the past.
            long difference = (startTime - now.getTime()) / 1000;
            //Scheduled at the last hour
            if (difference < 3540) //Less than 59 minutes
            {
                return;
            }
            Date fireTime = DateUtils2.addHours(new Date(startTime), -1);
            JSONObject data = new JSONObject();
            JsonUtils.putInt(data, "id", id);
            JsonUtils.putString(data, "group_id", event.getEventGroupId());
            JsonUtils.putString(data, "name", event.getEventName());
            JsonUtils.putString(data, "startTime", event.getStartDate());
            // Stored as epoch milliseconds; buildReminder later turns it into a delay relative to
            // now.
            JsonUtils.putObject(data, "reminderTime", fireTime.getTime());
            JsonUtils.putObject(data, "isEvent", true);
            scheduleAlarm(data);
        }
    }

    /**
     * Registers one alarm from a record holding id, name, group_id, isEvent and reminderTime. The
     * id is parsed or hashed as in scheduleReminder and serves both as the notification id and as
     * the PendingIntent request code. The method stops with an error log when the id is already
     * listed, and stops silently when buildReminder or buildNotification returns null.
     */
    public void scheduleAlarm(JSONObject data){
        Context context = App.instance.getApplicationContext();
        String strId = data.optString("id");
        int notificationId = -1;
        if(JsonUtils.isInt(strId))
            notificationId = Integer.parseInt(strId);
        else
            notificationId =strId.hashCode();
        // An id already in "notificationIds" is rejected so the same reminder is not registered
        // twice; a literal -1 id is rejected as well.
        if(notificationId==-1 || isScheduled(notificationId)){
            Logger2.error("LocalNotification","cannot create notification Id="+strId);
            return;
        }
        // From here on, data is the reminder payload and not the input record, so later reads use
        // title, description and delay.
        data = buildReminder(data);
        if(data==null) return;
        NotificationCompat.Builder builder = buildNotification(data);
        if(builder==null) return;
        try {
            long delay = data.getLong("delay");
            // The delay is relative, so it is added to elapsedRealtime to match the
            // ELAPSED_REALTIME_WAKEUP clock; wall-clock changes then do not move the alarm, and
            // the device wakes when it fires.
            long clockTime = SystemClock.elapsedRealtime() + delay;

            Intent notificationIntent = new Intent(context, NotificationPublisher.class);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID_KEY, notificationId);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_KEY, builder.build());
            notificationIntent.putExtra("notificationContent", data.optString("title"));
            notificationIntent.putExtra("notificationTitle", data.optString("description"));
            notificationIntent.putExtra("data", data.toString());
            // The request code plus the NotificationPublisher component identify this
            // PendingIntent, and cancelNotification rebuilds that pair to find it, because Android
            // ignores extras when matching intents. FLAG_CANCEL_CURRENT drops any older
            // PendingIntent with the same identity so the new extras are delivered.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT));
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (am != null) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, clockTime, pendingIntent);
            }
            // Recorded after the alarm call; a JSONException while reading delay skips both the
            // alarm and this record.
            saveNotificationId(notificationId);
        }
        catch(JSONException ex){
            DebugLog.logError(ex);
        }
    }

    /**
     * Undoes scheduleAlarm for one id. It cancels the pending alarm and removes any notification
     * already shown with that id. It then rewrites "notificationIds" without any occurrence of the
     * id. When nothing is stored, the id list is left untouched.
     */
    public void cancelNotification(Context context, int id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        am.cancel(pendingIntent);
        notificationManager.cancel(id);
        String json = PrefsStore.getString("notificationIds");
        if (json != null && !json.isEmpty()) {
            JSONArray ids = JsonUtils.parseJsonArray(json);
            int length = ids.length();
            JSONArray newIds = new JSONArray();
            for (int i = 0; i < length; i++) {
                if (ids.optInt(i) != id) {
                    newIds.put(ids.optInt(i));
                }
            }
            PrefsStore.putString("notificationIds",newIds.toString());
        }
    }

    /**
     * On Android 8 and later, creates a high-importance channel whose id is the package name and
     * whose visible name is the app_name string; calling it again reuses the same channel id.
     */
    public void createChannel(){
        if(context==null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources res = context.getResources();
            String channelName = res.getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(
                    context.getPackageName(),
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager!=null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    /**
     * Scans the stored id list linearly; a missing or empty list, or one that parses to null,
     * counts as not scheduled.
     */
    public boolean isScheduled(int id){
        String json = PrefsStore.getString("notificationIds");
        JSONArray ids = JsonUtils.parseJsonArray(json);
        if(ids==null || ids.length()==0) return false;
        int length = ids.length();
        for (int i=0; i<length; i++) {
            if(id==ids.optInt(i)) return true;
        }
        return false;
    }

    /**
     * Returns null unless both the title and description keys exist, and scheduleAlarm treats that
     * as a reason to skip the alarm. The description is used both as the collapsed text and as the
     * expanded big text. Every reminder gets DEFAULT_ALL, maximum priority and auto-cancel.
     */
    public NotificationCompat.Builder buildNotification(JSONObject data) {
        if(data==null||!data.has("title")||!data.has("description")) return null;
        NotificationCompat.Builder builder;
        NotificationCompat.BigTextStyle bigTextStyle;
        String message= data.optString("description");
        builder = new NotificationCompat.Builder(App.instance);
        builder.setContentTitle(data.optString("title"));
        bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        builder.setContentText(message);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setAutoCancel(true);
        builder.setColor(Color.BLACK);
        return builder;
    }
    /**
     * Appends without checking for duplicates, since the isScheduled check in scheduleAlarm keeps
     * an id from being added twice. When stored text exists but parseJsonArray returns null,
     * nothing is written.
     */
    public void saveNotificationId(int id){
        String json = PrefsStore.getString("notificationIds");
        JSONArray ids=null;
        if(json==null||json.isEmpty()) {
            ids = new JSONArray();
            ids.put(id);
        }
        else {
            ids = JsonUtils.parseJsonArray(json);
            if (ids != null) ids.put(id);
        }
        if(ids!=null) {
            PrefsStore.putString("notificationIds",ids.toString());
        }
    }
}
