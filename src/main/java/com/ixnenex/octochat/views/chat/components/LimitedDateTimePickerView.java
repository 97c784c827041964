/*
 * Works like DateTimePickerView but allows times from two seconds ahead. The earliest date is now
 * plus 2 s, the hour starts at the current hour rather than the next one, and no time listener is
 * installed, so picked times are never snapped forward.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import app.json.DateUtils2;

import java.util.Calendar;
import java.util.Date;

public class LimitedDateTimePickerView extends DateTimePickerView {
    public LimitedDateTimePickerView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
    }

    @Override
    public void updateMinimumDate() {
        //Set the minimum date
        setMinimumDateAndHour(DateUtils2.addSeconds(new Date(), 2));
    }

    /**
     * minimumDate is used as given, with no null substitute, unlike setMinimumDate. The hour is
     * set from the clock, not from minimumDate.
     */
    public void setMinimumDateAndHour(Date minimumDate) {
        final Calendar calendar = Calendar.getInstance();
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        datePicker.setMinDate(minimumDate.getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(mHour );
        } else {
            timePicker.setCurrentHour(mHour );
        }

        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));

    }

    public void resetMinimumDate() {
        //Set the minimum date
        setMinimumDateResetMenu(DateUtils2.addSeconds(new Date(), 2));
    }

    /**
     * Same as setMinimumDateAndHour but also switches the menu back to the date tab, and it leaves
     * the 24-hour setting alone.
     */
    public void setMinimumDateResetMenu(Date minimumDate) {
        final Calendar calendar = Calendar.getInstance();
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        datePicker.setMinDate(minimumDate.getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(mHour );
        } else {
            timePicker.setCurrentHour(mHour );
        }
        menuView.selectPosition(0);
    }

    @Override
    protected void setupTimeListener() {
        // no time restriction listener for this picker
    }
}
