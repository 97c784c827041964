/*
 * Shows a read-only summary of an event as a vertical stack: title, a tappable location, a time
 * row with the date range and a status pill, a separator and a linkified description. The views
 * are built and styled once in initContext. setEvent or setEventMessageModel then fill them, from
 * either an Event with a JSON location dictionary or an EventMessageModel. Each also picks the
 * status from the current time and calls layoutViews again, so the pill and the date text are
 * resized around the new status. onThemeChanged re-applies colors to the same views.
 */
package com.ixnenex.octochat.views.chat.events;

import android.content.Context;
import android.graphics.Point;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.ui.models.LocationMessage;

import java.util.Date;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.json.DateUtils2;
import app.listener.PermissionCallback;

public class EventInfoView extends BaseView {
    protected LabelView titleView;
    protected LabelView locationView;
    protected FrameLayout timeLayout;
    protected LabelView dateView;
    protected ThemedButton statusView;
    protected View separatorView;
    protected LabelView descriptionView;
    protected LinearLayout contentLayout;
    /**
     * Whichever of these two models is set is read when the location label is tapped, with
     * eventMessageModel checked first.
     */
    protected EventMessageModel eventMessageModel;
    protected Event event;

    public EventInfoView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        int textColor = getColor("navigation_title");
        int bgColor = getColor("poll_indicator_bg");
        int selectTextColor = getColor("shortcut_bg_selected");

        titleView = new LabelView(context);
        contentLayout.addView(titleView);
        titleView.getLabel().setSingleLine(false);
        applyFontWithSPSizeUnit(titleView.getLabel(), 5, 22, textColor);
        setLineHeight(titleView.getLabel(), 28);

        locationView = new LabelView(context);
        locationView.setText("Fujairah!");
        contentLayout.addView(locationView);
        applyFontWithSPSizeUnit(locationView.getLabel(), 0, 14, textColor);
        setLineHeight(locationView.getLabel(), 20);
        locationView.getLabel().setLetterSpacing(0.01f);
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap first asks for location permission, and the map opens only when it is
                // granted. The map uses eventMessageModel's location when that model is set, else
                // the event's location dictionary, where a missing coordinate comes out as NaN
                // from optDouble.
                PermissionsManager.getInstance().requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            if (eventMessageModel != null) {
                                LocationMessage locationMessage = eventMessageModel.getEventLocation();
                                ChatActionController.getInstance().showMapLocation(locationMessage.getLongitude(), locationMessage.getLatitude());
                            } else if (event != null && event.getLocationDic() != null) {
                                JSONObject loc = event.getLocationDic();
                                ChatActionController.getInstance().showMapLocation(loc.optDouble("longitude"), loc.optDouble("latitude"));
                            }
                        }
                    }
                });
            }
        });

        // timeLayout is a frame so the date text and the status pill share one area, with the date
        // at the top start and the pill at the bottom end.
        timeLayout = new FrameLayout(context);
        contentLayout.addView(timeLayout);

        dateView = new LabelView(context);
        dateView.getLabel().setSingleLine(false);
        timeLayout.addView(dateView);
        applyFontWithSPSizeUnit(dateView.getLabel(), 0, 12, getColor("about_color"));
        setLineHeight(dateView.getLabel(), 16);
        dateView.getLabel().setLetterSpacing(0.03f);

        separatorView = new View(context);
        separatorView.setBackgroundColor(getColor("separator_bottom"));
        contentLayout.addView(separatorView);

        statusView = new ThemedButton(context);
        // The pill only displays status and does not react to taps.
        statusView.setClickable(false);
        statusView.setText(ThemeHelper.getString("upcoming"));
        statusView.applyColors(bgColor, bgColor, selectTextColor);
        applyFontWithSPSizeUnit(statusView.getLabel(), 0, 10, selectTextColor);
        setLineHeight(statusView.getLabel(), 13);
        statusView.getLabel().setLetterSpacing(0.04f);
        timeLayout.addView(statusView);

        descriptionView = new LabelView(context);
        // A failure installing the link movement method is only logged, so the rest of the view is
        // still built.
        try {
            descriptionView.getLabel().setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
        // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the
        // description into links, which the movement method above makes tappable.
        descriptionView.getLabel().setAutoLinkMask(Linkify.ALL);
        descriptionView.getLabel().setSingleLine(false);
        contentLayout.addView(descriptionView);
        applyFontWithSPSizeUnit(descriptionView.getLabel(), 0, 14, textColor);
        setLineHeight(descriptionView.getLabel(), 20);
        descriptionView.getLabel().setLetterSpacing(0.01f);

        // In right-to-left layouts the title, location and description are forced to RTL
        // direction; the date label and the pill keep their default.
        if (isRtlLayout()) {
            titleView.setTextDirection(View.TEXT_DIRECTION_RTL);
            locationView.setTextDirection(View.TEXT_DIRECTION_RTL);
            descriptionView.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        // Sizes are first computed from the initial pill text and are recomputed after each status
        // change.
        layoutViews();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        // Re-reads the same color keys initContext used for each view.
        int navTextColor = getColor("navigation_title");
        int navSelectColor = getColor("shortcut_bg_selected");
        int pollBgColor = getColor("poll_indicator_bg");

        titleView.getLabel().setTextColor(navTextColor);
        locationView.getLabel().setTextColor(navTextColor);
        dateView.getLabel().setTextColor(getColor("about_color"));
        statusView.getLabel().setTextColor(navSelectColor);
        descriptionView.getLabel().setTextColor(navTextColor);

        separatorView.setBackgroundColor(getColor("separator_bottom"));
        statusView.applyColors(pollBgColor, pollBgColor, navSelectColor);
    }

    /**
     * Measures the status pill so it can be sized and so room can be reserved for it beside the
     * date text, then assigns layout params to every child.
     */
    private void layoutViews() {
        int padding = dpToPx(12);
        int confPadding = dpToPx(16);
        // Measuring with zero specs (unspecified mode) gives the pill its natural text width,
        // which the sizes below are built on.
        statusView.measure(0, 0);

        // The pill is its measured width plus 12dp wide and a fixed 18dp tall.
        Point confSize = new Point(statusView.getMeasuredWidth() + padding, dpToPx(18));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The card has 24dp above the content and 8dp below it.
        lp.bottomMargin = (confPadding / 2);
        lp.topMargin = padding * 2;
        contentLayout.setLayoutParams(lp);

        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dp.setMarginStart(confPadding);
        dp.setMarginEnd(confPadding);
        titleView.setLayoutParams(dp);
        titleView.setTextGravity(Gravity.START);

        dp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dp.topMargin = padding;
        dp.setMarginStart(confPadding);
        dp.setMarginEnd(confPadding);
        locationView.setLayoutParams(dp);
        locationView.setTextGravity(Gravity.START);

        dp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dp.topMargin = confPadding / 2;
        dp.setMarginStart(confPadding);
        dp.setMarginEnd(confPadding);
        timeLayout.setLayoutParams(dp);


        // descriptionView is given the same LayoutParams instance as timeLayout. Both share the
        // 8dp top margin and the 16dp side margins, and any later change to that object applies to
        // both.
        descriptionView.setLayoutParams(dp);
        descriptionView.setTextGravity(Gravity.START);

        // The separator has only a start margin, so it runs to the end edge.
        dp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        dp.topMargin = confPadding / 2;
        dp.setMarginStart(confPadding);
        separatorView.setLayoutParams(dp);

        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fp.gravity = Gravity.START | Gravity.TOP;
        // The date's end margin reserves the pill width plus a gap. A pill measuring 60dp gives
        // confSize.x of 72dp and a margin of about 16 + 72 + 6 = 94dp, which keeps long dates from
        // running under the pill.
        fp.setMarginEnd(confPadding + (confSize.x + padding / 2));
        dateView.setLayoutParams(fp);

        fp = new FrameLayout.LayoutParams(confSize.x, confSize.y);
        // At the bottom end the pill lines up with the last line of a two-line date.
        fp.gravity = Gravity.BOTTOM | Gravity.END;
        statusView.setLayoutParams(fp);
    }

    /**
     * Requires a non-null event. Unlike setEventMessageModel, it has no cancelled state and always
     * prints both full timestamps on two lines.
     */
    public void setEvent(Event event) {
        this.event = event;
        titleView.setText(event.getEventName());
        descriptionView.setText(event.getEventDescription());
        String locName = "";
        JSONObject loc = event.getLocationDic();
        if (loc != null) {
            double longitude = loc.optDouble("longitude");
            double latitude = loc.optDouble("latitude");
            // optString returns an empty string, not null, for a missing name, so the fallback
            // below also covers an absent key.
            locName = loc.optString("name");
            // An empty name falls back to a lookup by coordinates, then to the localized word for
            // location. Stray "null," and "null" fragments are then stripped from the result.
            if (locName == null || locName.isEmpty()) {
                locName = getLocationName(longitude, latitude);
                if (locName == null || locName.isEmpty()) {
                    locName = localize("location");
                }
                locName = locName.replace("null,", "");
                locName = locName.replace("null", "");
            }
            locationView.setText(locName);
            locationView.show();
        } else {
            // The label is hidden, though its text is still set below.
            locationView.hide();
        }
        // Without a location dictionary, the label text falls back to event.getLocation().
        if (loc == null) {
            locationView.setText(event.getLocation ());
        }

        long startTime = DateUtils2.parseToLong(event.getStartTime());
        long endTime = DateUtils2.parseToLong(event.getEndTime());
        long todayTime = (new Date()).getTime();
        Date startDt = new Date(startTime);
        Date endDt = new Date(endTime);
        String startTimeStr = DateUtils2.formatWithPattern(startDt, "HH:mm E, dd MMM yyyy");
        String endTimeStr = DateUtils2.formatWithPattern(endDt, "HH:mm E, dd MMM yyyy");
        dateView.setText(startTimeStr + " -\n" + endTimeStr);

        // Upcoming when both ends are later than now; ongoing when now is at or past the start but
        // before the end; ended in every other case, such as an end at or before now. With now =
        // 1000, start = 900 and end = 1100, the pill reads ongoing.
        if (startTime > todayTime && endTime > todayTime) {
            statusView.setText(localize("upcoming"));
            statusView.applyColors(getColor("poll_indicator_bg"),
                    getColor("poll_indicator_bg"),
                    getColor("shortcut_bg_selected")
            );
        } else if (startTime <= todayTime && endTime > todayTime) {
            statusView.setText(localize("ongoing"));
            statusView.applyColors(getColor("gochat_blue"),
                    getColor("gochat_blue"),
                    getColor("app_bg")
            );
        } else {
            statusView.setText(localize("event_ended"));
            statusView.applyColors(getColor("about_color"),
                    getColor("about_color"),
                    getColor("app_bg")
            );
        }
        // Laid out again because the new status text changes the pill's width and so the date's
        // end margin.
        layoutViews();
    }

    /**
     * Requires a non-null model. The location label is shown only when the model carries a
     * location.
     */
    public void setEventMessageModel(EventMessageModel eventMessageModel) {
        this.eventMessageModel = eventMessageModel;
        titleView.setText(eventMessageModel.getEventName());
        descriptionView.setText(eventMessageModel.getEventDescription());
        if (eventMessageModel.getEventLocation() != null) {
            double longitude = eventMessageModel.getEventLocation().getLongitude();
            double latitude = eventMessageModel.getEventLocation().getLatitude();
            String locName = eventMessageModel.getEventLocation().getLocationName();
            if (locName == null || locName.isEmpty()) {
                locName = getLocationName(longitude, latitude);
                if (locName == null || locName.isEmpty()) {
                    locName = localize("location");
                }
                locName = locName.replace("null,", "");
                locName = locName.replace("null", "");
            }
            locationView.setText(locName);
            locationView.show();
        } else {
            locationView.hide();
        }

        long startTime = DateUtils2.parseToLong(eventMessageModel.getStartDate());
        long endTime = DateUtils2.parseToLong(eventMessageModel.getEndDate());
        long todayTime = (new Date()).getTime();
        Date startDt = new Date(startTime);
        Date endDt = new Date(endTime);
        String startDateTimeStr = DateUtils2.formatWithPattern(startDt, "yyyyMMdd");
        String endDateTimeStr = DateUtils2.formatWithPattern(endDt, "yyyyMMdd");

        // The full calendar dates are compared. Only two times on the same day are shown in the
        // compact single-day form.
        if (startDateTimeStr.equalsIgnoreCase(endDateTimeStr)) {
            // Same-day example: a 09:00 start and an 11:30 end show "09:00 - 11:30" on the first
            // line and the end's weekday and date on the second.
            String startTimeStr = DateUtils2.formatWithPattern(startDt, "HH:mm");
            String endTimeStr = DateUtils2.formatWithPattern(endDt, "HH:mm\nE, dd MMM yyyy");
            dateView.setText(startTimeStr + " - " + endTimeStr);
        } else {
            // Times on different days print both full timestamps, one per line.
            String startTimeStr = DateUtils2.formatWithPattern(startDt, "HH:mm E, dd MMM yyyy");
            String endTimeStr = DateUtils2.formatWithPattern(endDt, "HH:mm E, dd MMM yyyy");
            dateView.setText(startTimeStr + " -\n" + endTimeStr);
        }

        // An event whose cancellation record is marked deleted shows cancelled ahead of any
        // time-based state. The remaining branches match setEvent, except that upcoming uses the
        // light indicator background.
        if (eventMessageModel.getCancelledEvent() != null && eventMessageModel.getCancelledEvent().isDeleted()) {
            statusView.setText(localize("cancelled"));
            statusView.applyColors(getColor("delete_button"),
                    getColor("delete_button"),
                    getColor("app_bg")
            );
        } else if (startTime > todayTime && endTime > todayTime) {
            statusView.setText(localize("upcoming"));
            statusView.applyColors(getColor("poll_indicator_bg_light"),
                    getColor("poll_indicator_bg_light"),
                    getColor("shortcut_bg_selected")
            );
        } else if (startTime <= todayTime && endTime > todayTime) {
            statusView.setText(localize("ongoing"));
            statusView.applyColors(getColor("gochat_blue"),
                    getColor("gochat_blue"),
                    getColor("app_bg")
            );
        } else {
            statusView.setText(localize("event_ended"));
            statusView.applyColors(getColor("about_color"),
                    getColor("about_color"),
                    getColor("app_bg")
            );
        }
        // Re-laid out so the pill fits the text just chosen.
        layoutViews();
    }
}
