/*
 * Fills the header row of an event card, reusing the poll cell's avatar, title, created and status
 * views and its details button. bindEvent reads an Event whose creator is a JSON string, and
 * bindEventModel reads a message model. Both resolve the creator to "you" or to a contact name or
 * phone number, load the avatar, and write the created time and the time-left status. refreshInfo
 * later redraws just those two texts from the stored event, and showTimeLeft turns an end time
 * into "ends in" text or an ended label. The details button does nothing here, and callers can
 * hide it with setDetailsHidden.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.call2.MediaTransfer;
import app.image.ImageLoader;
import app.util.CommonUtils;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMeetMessage;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.MessageUser;
import com.ixnenex.model.Event;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.MessageHelper;
import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.json.JsonUtils;

import java.util.Date;

import org.json.JSONObject;

public class EventInfoView extends ChatPollCell {

    private Event event;
    /**
     * When set, refreshInfo takes its dates from this meet message's model instead of from event.
     */
    private EventMeetMessage meetMessage;

    public EventInfoView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // Set before super.initContext so the value is already in place while the parent builds
        // its views.
        avatarSize = dpToPx(40);
        super.initContext(context);

        // Setup details button as non-functional
        detailsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No action - view details button is disabled for events
            }
        });
        applyFont(detailsButton, Typeface.NORMAL,10, getColor("shortcut_bg_selected"));
    }

    @Override
    protected int getIndicatorWidth() {
        // Matches the 61dp width that layoutViews gives the details button.
        return dpToPx(61);
    }

    /**
     * Turns the details button into a 71x30dp "poll" pill with an 8dp-rounded background and no
     * click action; this creates the detailsBackground that setPollColors needs.
     */
    @Override
    public void styleAsPollButton() {
        detailsButton.setOnClickListener(null);
        detailsBackground = new GradientDrawable();
        detailsBackground.setCornerRadius(dpToPx(8));
        detailsBackground.setColor(getColor("poll_indicator_bg"));
        detailsButton.setBackground(detailsBackground);
        detailsButton.setText(localize("poll"));
        detailsButton.measure(0, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(71), dpToPx(30));
        params.gravity = Gravity.END;
        detailsButton.setLayoutParams(params);
        detailsButton.setGravity(Gravity.CENTER);
    }

    @Override
    public void setDetailsHidden(boolean hidden) {
        if (detailsButton != null) {
            if (hidden) {
                detailsButton.setVisibility(View.GONE);
            } else {
                detailsButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void layoutViews() {
        // Runs after the parent's layout and resets the details button to 61x17dp at the end edge,
        // replacing the 71x30dp from styleAsPollButton on every layout pass.
        super.layoutViews();
        int detailsWidth = dpToPx(61);
        int detailsHeight = dpToPx(17);
        LayoutParams detailsParams = new LayoutParams(detailsWidth, detailsHeight);
        detailsParams.gravity = Gravity.END;
        detailsButton.setLayoutParams(detailsParams);
        detailsButton.setGravity(Gravity.CENTER);

    }

    /**
     * Shortens English unit words in the created text, so "created 5 minutes ago" becomes "created
     * 5 mins ago"; text without these words passes through unchanged, and null or empty input
     * returns "".
     */
    private String abbreviateUnits(String text) {
        if (text == null || text.isEmpty()) return "";
        return text
                .replace("hours", "hrs")
                .replace("minutes", "mins")
                .replace("minute", "min");
    }

    /**
     * Full bind, with both the time-left and the created text shown.
     */
    public void setEvent(Event event)  {
        bindEvent(event, true, true);
    }

    /**
     * The flag order is time-left first, then created, the reverse of bindEventModel.
     */
    public void bindEvent(Event event, boolean ShowTimeLeft, boolean ShowCreated) {
        if (event == null) return;

        this.event = event;

        String creatorJson = event.getEventCreator();
        // optString returns "" rather than null for a missing key, so username is null only when
        // the creator JSON does not parse, and in that case the card is labelled "you".
        JSONObject creatorObj = JsonUtils.parseJsonObject( creatorJson);
        String username=null, mobileNumber = null;
        if(creatorObj != null) {
             username = creatorObj.optString("username");
             mobileNumber = creatorObj.optString("mobileNumber");
        }

        String domain = Core.INSTANCE.getXmppDomainName();
        String from = MessageHelper.stripDomain(username) + "@" + domain;

        String nameOrPhoneNumber = null;
        String imagePath = "";

        // Other users get their contact name, falling back to the formatted phone number. The
        // phone comes from the JSON first, then from the contact's mobile number, then from its
        // phone field.
        if (username != null && !ChatContactManager.getInstance().isCurrentUserId(from)) {
            Contact sender = ContactManager.INSTANCE.getContactFromId(from);

            if ((mobileNumber == null || mobileNumber.isEmpty()) && sender != null) {
                mobileNumber = sender.getMobileNumber();
                if (mobileNumber == null || mobileNumber.isEmpty()) {
                    mobileNumber = sender.getPhoneNumber();  // Fall back to the phone number
                }
            }

            if (sender != null) {
                imagePath = sender.getPictureUrl();
            }
            nameOrPhoneNumber = ChatActionController.getInstance().getContactName(getContext(), mobileNumber);
            if (nameOrPhoneNumber == null || nameOrPhoneNumber.isEmpty()) {
                nameOrPhoneNumber = CommonUtils.formatPhoneNumber(mobileNumber);
            }
        } else {
            // The current user's avatar comes from the stored user_info JSON, which MediaTransfer
            // turns into a URL.
            nameOrPhoneNumber = localize("you");
            String jsonUser = AppPreferences.instance.getJsonString("user_info");
            JSONObject json = JsonUtils.parseJsonObject(jsonUser);
            if (json != null) {
                imagePath = MediaTransfer.buildUrl(json.optString("image"));
            }
        }
        ImageLoader.loadWithPlaceholderOverride(imagePath, ThemeHelper.getThemedIcon("user"), avatarView);

        titleView.setText(nameOrPhoneNumber);

        Date date = new Date();
        String endTimeStr = event.getEndTime();
        // A non-numeric end time hides the status but keeps its space (INVISIBLE).
        if (ShowTimeLeft) {

            if ( JsonUtils.isLong(endTimeStr) || JsonUtils.isDouble(endTimeStr)) {
                showTimeLeft(endTimeStr, date);
            } else {
                statusView.setVisibility(View.INVISIBLE);
            }
        } else {
            statusView.setVisibility(View.INVISIBLE);
        }

        long creationMillis = -1;
        String creationDate = event.getEventCreationDate();
        if (JsonUtils.isLong(creationDate)) {
            creationMillis = Long.parseLong(creationDate);
        } else if (JsonUtils.isDouble(creationDate)) {
            creationMillis = Double.valueOf(creationDate).longValue();
        }

        // The creation time is taken as seconds and scaled to milliseconds; unlike in refreshInfo,
        // it gets no "created" prefix and no abbreviation.
        String dateStr = DateHelper.getRelativeTime(creationMillis * 1000, date.getTime());
        if (ShowCreated) {
            createdView.setText(dateStr);
            createdView.setVisibility(View.VISIBLE);
        } else {
            createdView.setVisibility(View.GONE);
        }


        String endTime = event.getEndTime();
        if (ShowTimeLeft && (JsonUtils.isLong(endTime) || JsonUtils.isDouble(endTime))) {
            showTimeLeft(endTime, date);
        } else {
            statusView.setVisibility(View.INVISIBLE);
        }
        // Reapplies the details button size after rebinding.
        layoutViews();
    }

    /**
     * Writes the status line from an end time in milliseconds, compared with the given now.
     */
    private void showTimeLeft(String endDateTime, Date date) {
        long endMillis = -1;
        if (JsonUtils.isDouble(endDateTime)) {
            endMillis = Double.valueOf(endDateTime).longValue();
        } else if (JsonUtils.isLong(endDateTime)) {
            endMillis = Long.parseLong(endDateTime);
        }
        long currentMillis = date.getTime();

        if (endMillis > 0 && endMillis > currentMillis) {

            // Worked example: an end 1 day 2 hours 5 minutes ahead gives diff 93900s, minutes
            // 1565, hours 26 and days 1, so the text reads "ends in 1 day 2 hours 5 minutes".
            // Months are counted in 30-day blocks.
            long diff = (endMillis - currentMillis) / 1000;

            long minutes = diff / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            long months = days / 30;

            String text = localize("ends_in");
            // From 30 days on, DateHelper formats a single-unit relative text instead of the day,
            // hour and minute breakdown.
            if (months > 0) { // If more than a month, Show in months
                String relative = DateHelper.getRelativeTimeWithUnit(endMillis * 1000, date.getTime(), 1);
                statusView.setText(text.concat(" ").concat(relative));
                statusView.setVisibility(View.VISIBLE);

            } else {
                if (days > 0) {

                    if (days == 1) {
                        text =text.concat(" ").concat(CommonUtils.formatInt(1) + " " + localize("day"));
                    } else {
                        text =text.concat(" ").concat( CommonUtils.formatLong(days) + " " + localize("days"));
                    }
                }

                long remainingHours = hours % 24;
                if (remainingHours > 0) {
                    String hoursText = localize("hours");
                    // The singular label is chosen only when the total hour count is 1, not when
                    // the remainder is 1; minutes follow the same rule.
                    if (hours == 1) {
                        hoursText = localize("hour");
                    }
                    text =text.concat(" ").concat(CommonUtils.formatLong(remainingHours) + " " + hoursText);
                }

                long remainingMinutes = minutes % 60;
                if (remainingMinutes > 0) {
                    String mins = localize("minutes");
                    if (minutes == 1) {
                        mins = localize("minute");
                    }
                    text = text.concat(" ").concat(CommonUtils.formatLong(remainingMinutes) + " " + mins);
                }

                // With under a minute left (diff of 1 to 59 seconds), the ended label is shown
                // instead of a countdown.
                if (days == 0 && hours == 0 && minutes == 0) { // it means less than a minute left
                    if (diff > 0) {
                        statusView.setText(localize("event_ended"));
                        statusView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                statusView.setText(text);
                statusView.setVisibility(View.VISIBLE);
            }
        } else if (endMillis > 0) { //Including when already passed
            statusView.setText(localize("event_ended"));
            statusView.setVisibility(View.VISIBLE);
        } else if (endMillis == 0) {
            statusView.setVisibility(View.INVISIBLE);
        } else {
            statusView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refreshInfo() {
        // The meet message takes precedence over event; a meet message with no model leaves the
        // views as they are.
        if (meetMessage != null) {
            com.ixnenex.core.sample.model.EventMessageModel eventMessage = meetMessage.getEventModel();
            if (eventMessage == null) return;

            Date date = new Date();
            long createMillis = DateUtils2.parseToLong(eventMessage.getCreationDate());
            // A parseToLong result of -1 means the date did not parse, so the created text is left
            // as it was; otherwise seconds are scaled to milliseconds, as in bindEvent.
            if (createMillis != -1) {
                String relative = DateHelper.getRelativeTime(createMillis * 1000, date.getTime());
                relative = abbreviateUnits(localize("created") + " " + relative);
                createdView.setText(relative);
            }
            // Hidden first, so a non-numeric end date leaves no stale countdown.
            statusView.setVisibility(View.INVISIBLE);
            String endDate = eventMessage.getEndDate();
            if (JsonUtils.isLong(endDate) || JsonUtils.isDouble(endDate)) {
               showTimeLeft(endDate, date);
            }
        } else if (event != null) {
            String eventCreationDate = event.getEventCreationDate();
            Date date = new Date();
            long createMillis = DateUtils2.parseToLong(eventCreationDate);
            if (createMillis != -1) {
                String relative = DateHelper.getRelativeTime(createMillis * 1000, date.getTime());
                relative = abbreviateUnits(localize("created") + " " + relative);
                createdView.setText(relative);
            }
            String endTime = event.getEndTime();
            if (JsonUtils.isLong(endTime) || JsonUtils.isDouble(endTime)) {
                showTimeLeft(endTime, date);

            } else {

                statusView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setPollColors(int bgColor, int textColor) {
        // Does nothing until detailsBackground exists, for example after styleAsPollButton;
        // otherwise it reshapes the background with a 4dp radius and a zero-width stroke in the
        // fill color.
        if (detailsButton != null && detailsBackground != null) {

            detailsBackground.setColor(bgColor);
            detailsBackground.setStroke(0, bgColor);
            detailsBackground.setCornerRadius(dpToPx(4));
            detailsButton.setBackground(detailsBackground);
            detailsButton.setTextColor(textColor);
        }
    }

    /**
     * Bold 17sp title and 12sp created text; EventCell applies this to every event cell.
     */
    public void applyLargeFont() {
        applyFont(titleView,Typeface.BOLD, 17, getColor("navigation_title"));
        applyFont(createdView, Typeface.NORMAL,12, getColor("about_color"));

    }

    public void applyCompactFont() {
        applyFont(titleView, Typeface.NORMAL,16, getColor("settings_title"));
        applyFont(createdView,  Typeface.NORMAL,14, getColor("more_text_color"));
    }

    @Override
    public void onThemeChanged(String string) {
        // Reapplies the details text color from initContext after the parent's theme update.
        super.onThemeChanged(string);
        detailsButton.setTextColor(getColor("shortcut_bg_selected"));
    }

    /**
     * A null creator, or one without a username, yields "@" plus the domain as the id, which then
     * resolves either as the current user or as an unknown contact.
     */
    public void bindEventModel(EventMessageModel model, boolean showCreated, boolean showTimeLeft) {
        if (model == null) return;

        Date date = new Date();
        MessageUser creator = model.getEventCreator();
        String nameOrPhoneNumber = null;
        String imagePath = "";

        String username = (creator != null) ? creator.getUsername() : "";
        String domain = Core.INSTANCE.getXmppDomainName();
        username = MessageHelper.stripDomain(username != null ? username : "");
        String from = username + "@" + domain;

        if (ChatContactManager.getInstance().isCurrentUserId(from)) {
            nameOrPhoneNumber = localize("you");
            String jsonUser = AppPreferences.instance.getJsonString("user_info");
            JSONObject json = JsonUtils.parseJsonObject(jsonUser);
            if (json != null) {
                imagePath = MediaTransfer.buildUrl(json.optString("image"));
            }
        } else {
            Contact sender = ContactManager.INSTANCE.getContactFromId(from);
            if (sender != null) {
                imagePath = sender.getPictureUrl();
                nameOrPhoneNumber = ChatActionController.getInstance().getContactName(getContext(), sender.getPhoneNumber());
                if (nameOrPhoneNumber == null || nameOrPhoneNumber.isEmpty()) {
                    nameOrPhoneNumber = CommonUtils.formatPhoneNumber(sender.getPhoneNumber());
                }
            } else {
                // An unknown creator gets an empty title.
                nameOrPhoneNumber = "";
            }
        }

        ImageLoader.loadWithPlaceholderOverride(imagePath, ThemeHelper.getThemedIcon("user"), avatarView);
        titleView.setText(nameOrPhoneNumber);

        String creationDateStr = model.getCreationDate();
        long timestampSeconds = -1;
        if (JsonUtils.isLong(creationDateStr)) {
            timestampSeconds = Long.parseLong(creationDateStr);
        } else if (JsonUtils.isDouble(creationDateStr)) {
            timestampSeconds = Double.valueOf(creationDateStr).longValue();
        }
        // Converts seconds to milliseconds; an unparsed -1 becomes -1000 and fails the positive
        // test below.
        long timestampMillis = timestampSeconds * 1000;

        if (showCreated && timestampMillis > 0) {
            String relative = DateHelper.getRelativeTime(timestampMillis, date.getTime());
            relative = abbreviateUnits(localize("created") + " " + relative);
            createdView.setText(relative);
            createdView.setVisibility(View.VISIBLE);
        } else {
            // Hidden with INVISIBLE, unlike bindEvent's GONE, so the row keeps its height.
            createdView.setVisibility(View.INVISIBLE);
        }

        // The status starts hidden, and only showTimeLeft can reveal it.
        statusView.setVisibility(View.INVISIBLE);

        String endDateStr = model.getEndDate();
        if (showTimeLeft && (JsonUtils.isLong(endDateStr) || JsonUtils.isDouble(endDateStr))) {
            showTimeLeft(endDateStr, date);
        }

        layoutViews();
    }

    /**
     * Writes the status text onto the details button, not onto statusView.
     */
    public void setEventStatus(String statusText) {
        if (detailsButton != null) {
            detailsButton.setText(statusText);
        }
    }

}
