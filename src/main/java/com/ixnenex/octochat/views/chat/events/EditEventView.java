/*
 * Reuses the event creation form to edit an existing event. setEventMessageModel fills the
 * inherited inputs from a stored EventMessageModel and keeps it as eventModel. submitEvent later
 * serializes that model to JSON and sends it through the notification manager's updateEvent call.
 * The original start time is kept in pendingDate, so isValidStartDate lets an unchanged start
 * through even if it has passed. The response is handled on the main thread: success reschedules
 * the reminder, syncs the calendar, updates the local events database and notifies the listener
 * before returning to the chat or popping the screen.
 */
package com.ixnenex.octochat.views.chat.events;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.Date;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.core.DbUtils;
import app.events2.LocalNotifier;
import app.image.ImageLoader;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.util.Logger2;

import org.json.JSONObject;

public class EditEventView extends EventCreateView {

    public EditEventView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // The shared form's submit button is relabelled so the same layout reads as an update.
        createButton.setText(localize("update"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the global loader popup and then calls cancelLoading when the screen is paused.
        LoaderPopupView.getInstance().hide();
        cancelLoading();
    }

    /**
     * Must be called before submitEvent, which does nothing while eventModel is null.
     */
    public void setEventMessageModel(EventMessageModel eventMessageModel) {
        this.eventModel = eventMessageModel;
        nameInput.setText(eventMessageModel.getEventName());
        detailsInput.setText(eventMessageModel.getEventDescription());

        if (eventMessageModel.getEventLocation() != null) {
            double lng = eventMessageModel.getEventLocation().getLongitude();
            double lat = eventMessageModel.getEventLocation().getLatitude();

            location = new LatLng(lat, lng);
            String locName = eventMessageModel.getEventLocation().getLocationName();
            // A missing stored name falls back to getLocationName for the coordinates, then to the
            // localized word for location. Literal "null," and "null" fragments are then removed
            // from whichever text was chosen, so "null, City" is shown as " City".
            if (locName == null || locName.isEmpty()) {
                locName = getLocationName(lng, lat);
                if (locName == null || locName.isEmpty()) {
                    locName = localize("location");
                }
                locName = locName.replace("null,", "");
                locName = locName.replace("null", "");
            }
            locationInput.setText(locName);
        }

        String stDate = eventMessageModel.getStartDate();
        String endDate = eventMessageModel.getEndDate();
        // -1 marks a date that is absent or is neither a long nor a decimal number. The pickers
        // are only prefilled when both ends parsed.
        long startTime = -1;
        long endTime = -1;

        if (stDate != null) {
            if (JsonUtils.isLong(stDate)) {
                startTime = Long.parseLong(stDate);
                // pendingDate is recorded for both the integral and the decimal form, so that
                // isValidStartDate can compare against the stored start date.
                pendingDate = new Date(startTime);
            } else if (JsonUtils.isDouble(stDate)) {
                // The cast truncates toward zero, so "1500.9" becomes 1500 milliseconds.
                startTime = (long) Double.parseDouble(stDate);
                pendingDate = new Date(startTime);
            }
        }
        if (endDate != null) {
            if (JsonUtils.isLong(endDate)) {
                endTime = Long.parseLong(endDate);
            } else if (JsonUtils.isDouble(endDate)) {
                endTime = (long) Double.parseDouble(endDate);
            }
        }

        if (startTime != -1 && endTime != -1) {

            startDate = new Date(startTime);
            this.endDate = new Date(endTime);

            String startDtStr = DateUtils2.formatWithPattern(startDate, "dd MMM yyyy HH:mm");
            String endDtStr = DateUtils2.formatWithPattern(this.endDate, "dd MMM yyyy HH:mm");
            // The dates go in as hints, not text. startDate and endDate carry the real values used
            // by the form.
            startField.setHint(startDtStr);
            endField.setHint(endDtStr);
        }

        if (eventMessageModel.getEventImage() != null) {
            // The stored image reference becomes a URL through MediaTransfer.buildUrl and loads
            // into the photo icon, with the themed event photo as placeholder.
            imagePath = MediaTransfer.buildUrl(eventMessageModel.getEventImage());
            ImageLoader.loadWithPlaceholderOverride(imagePath, ThemeHelper.getThemedIcon("event_photo"), photoView.getIcon());
        }
    }

    @Override
    protected boolean isValidStartDate(Date date) {
        // Returns false when either date is null, so when no start date was parsed every choice is
        // rejected. A date equal to pendingDate to the millisecond passes even if it is already
        // past. Any other date earlier than now shows an alert and fails; one minute ago gives a
        // delta of -60000.
        if (date != null && pendingDate != null) {
            if (pendingDate.getTime() != date.getTime()) {
                Date today = new Date();
                long delta = (date.getTime() - today.getTime());
                if (delta < 0) {
                    App.instance.showAlertPopup(localize("event_start_date_restriction"));
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void submitEvent() {
        EventMessageModel eventMessageModel = eventModel;
        if (eventMessageModel == null) return;

        String eventId = eventMessageModel.getEventID();
        // Without an ID there is nothing to update, so the loader is hidden and the error is
        // logged instead of sending a request.
        if (eventId == null || eventId.isEmpty()) {
            LoaderPopupView.getInstance().hide();
            Logger2.error("EditEventView", "no event ID!!");
            return;
        }

        String eventJson = DbUtils.createGson().toJson(eventMessageModel, EventMessageModel.class);
        if (eventJson != null && !eventJson.isEmpty()) {
            // eventRequest holds the pending request and is cleared as soon as a response arrives.
            eventRequest = ServiceManager.getInstance().notificationManager.updateEvent(eventId, eventJson, new JsonObjectListener() {

                @Override
                public void onJsonObject(JSONObject response) {
                    eventRequest = null;
                    // The handling touches views and navigation, so it is posted to the main
                    // thread.
                    postToMainThread(() -> {
                        handleUpdateResponse(response, eventId);
                    });
                }

                private void handleUpdateResponse(JSONObject response, String eventId) {
                    LoaderPopupView.getInstance().hide();
                    // Success needs a non-null response whose error flag is false; optBoolean
                    // returns false when the key is missing.
                    if (response != null && !response.optBoolean("error")) {
                        LocalNotifier.getInstance().scheduleReminder(eventModel);
                        ChatMessageManager.getInstance().syncCalendarEvent(eventModel);
                        DatabaseHub.eventsDatabaseManager.updateEvent(eventModel);
                        // The reminder, calendar sync and database update receive the model before
                        // the ID is set again and its type becomes event_update, so only the
                        // listener sees the changed type.
                        eventModel.setEventID(eventId);
                        eventModel.setEventType("event_update");
                        if (listener != null) {
                            listener.onEventSaved(eventModel);
                        }
                        ChatModel chatModel = getCurrentChatModel();

                        // With no current chat the screen is popped; otherwise that chat is
                        // reopened.
                        if (chatModel == null || chatModel.mChat == null) {
                            popNavigation(true);
                        } else {
                            ChatActionController.getInstance().openChat(chatModel.mChat);
                        }
                    } else {
                        // On failure the listener gets onEventFailed. The user is returned to the
                        // chat shown in the contact manager's chat view, or the screen is popped
                        // if there is none.
                        App.instance.showAlertPopup(localize("failed_to_update_event"));
                        ChatContactManager contactManager = ChatContactManager.getInstance();
                        ChatView chatView = contactManager.chatView;
                        if (listener != null)
                            listener.onEventFailed();
                        if (chatView != null) {
                            ChatActionController.getInstance().openChat(chatView.getCurrentChat());
                        } else {
                            popNavigation(true);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void viewWillAppear(Boolean becomeVisible) {
        super.viewWillAppear(becomeVisible);
        // Set after super.viewWillAppear, so this is the last title applied when the view appears.
        mNavigationView.setTitleWithFlag(localize("edit_event"), true);
    }

    @Override
    protected EventMessageModel getEventModel() {
        return eventModel;
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }
}
