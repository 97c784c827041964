/*
 * Presents date and time pickers as a panel, with a two-entry menu that switches which picker
 * shows in a shared container and a done button below. The earliest selectable date is one hour
 * ahead. A time-change listener snaps any pick less than an hour away forward to the next hour at
 * the current minute. When it does, it shows a restriction toast, but not on the first snap and
 * not while an earlier toast is still up. Date changes are forwarded to dateChangedListener.
 * slideIn and slideOut move the panel in and out vertically.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.json.JsonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.discover.CategoryMenuView;

import java.util.Calendar;
import java.util.Date;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DateTimePickerView extends BaseView implements CategoryMenuView.MenuSelectionListener, DatePicker.OnDateChangedListener {
    public FrameLayout rootLayout;
    public FrameLayout contentLayout;
    private FrameLayout pickerContainer;
    public DatePicker datePicker;
    public TimePicker timePicker;
    public CategoryMenuView menuView;
    public ThemedButton doneButton;
    public DatePicker.OnDateChangedListener dateChangedListener;
    /**
     * Non-null while a restriction toast is showing; during that time further corrections do not
     * schedule or show another toast.
     */
    private Toast restrictionToast;
    /**
     * Stays at -1 until the first correction, so that correction shows no toast; from then on
     * corrections show one.
     */
    private int restrictionState = -1;
    /**
     * The menu is 42dp tall when visible, or 0 otherwise. The picker area fills the space between
     * the menu and an 80dp bottom band (15 + 50 + 15) that holds the button. The content frame is
     * screen height minus 84dp and is bottom-aligned.
     */
    private void layoutViews(){
        int buttonHeight = dpToPx(50);
        int buttonPadding = dpToPx(15);
        int h = getScreenHeight();
        int statusBarHeight = dpToPx(33);
        int menuViewHeight = 0;
        if (menuView !=null && menuView.getVisibility() == View.VISIBLE){
            menuViewHeight = dpToPx(42);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                menuViewHeight);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        menuView.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        params.topMargin = menuViewHeight;
        params.bottomMargin = buttonPadding + buttonHeight + buttonPadding;
        pickerContainer.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        datePicker.setLayoutParams(params);
        // Both pickers share one params object, so each is centred in the container the same way.
        timePicker.setLayoutParams(params);


        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                buttonHeight);
        params.gravity = Gravity.BOTTOM;
        params.bottomMargin = buttonPadding;
        params.leftMargin = buttonPadding;
        params.rightMargin = buttonPadding;
        doneButton.setLayoutParams(params);


        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);
        int contentHeight = DateTimePickerView.this.getScreenHeight(isPortrait()) - dpToPx(84);
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                contentHeight);
        params.gravity = Gravity.BOTTOM;
        contentLayout.setLayoutParams(params);
    }
    public DateTimePickerView(@NonNull Context context) {
        super(context);
    }
    @Override
    protected void initContext(Context context){
        // Order matters: the pickers must exist before updateMinimumDate and onSelected use them,
        // and layoutViews runs last because it lays out every child.
        super.initContext(context);

        rootLayout = new FrameLayout(context);
        addView(rootLayout);

        contentLayout = new FrameLayout(context);
        rootLayout.addView(contentLayout);

        pickerContainer = new FrameLayout(context);
        contentLayout.addView(pickerContainer);

        // Initialize the date picker
        int pickerStyle = R.style.CustomPickerTheme;
        // The dark picker style is used only when the theme is exactly "dark".
        if (ThemeHelper.theme.equals("dark")){
            pickerStyle = R.style.CustomPickerThemeDark;
        }
        datePicker = new DatePicker(new ContextThemeWrapper(getContext(), pickerStyle));
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        // Opens on today's date, with this view receiving date changes.
        datePicker.init(mYear,mMonth,mDay,this);

        timePicker = new TimePicker(new ContextThemeWrapper(getContext(), pickerStyle));
        // Reset before the listener is installed, so the first correction made after construction
        // is silent.
        restrictionState = -1;
        setupTimeListener();
        pickerContainer.addView(timePicker);
        pickerContainer.addView(datePicker);

        //Set the minimum date
        updateMinimumDate();

        menuView = new CategoryMenuView(context);
        JSONArray menuItems = new JSONArray();
        JSONObject item = new JSONObject();
        JsonUtils.putString(item,"name",localize("date"));
        JsonUtils.putString(item,"id","date");
        JsonUtils.putObject(item,"isSelected",true);
        menuItems.put(item);
        // Applies the initially selected "date" entry, which leaves only the date picker visible.
        onSelected(item);

        item = new JSONObject();
        JsonUtils.putString(item,"name",localize("time"));
        JsonUtils.putString(item,"id","time");
        JsonUtils.putObject(item,"isSelected",false);
        menuItems.put(item);
        menuView.setMenuArray(menuItems);
        menuView.selectionListener = this;
        menuView.singleSelect = true;
        contentLayout.addView(menuView);

        doneButton = new ThemedButton(context);
        doneButton.setText(localize("done").toUpperCase());
        contentLayout.addView(doneButton);
        contentLayout.setBackgroundColor(getColor("app_bg"));
        layoutViews();
    }
    /**
     * The earliest date becomes now plus 3600 s. The hour starts at the next hour, and the minute
     * is not changed. The 24-hour display follows the device setting.
     */
    public void updateMinimumDate(){
        //Set the minimum date
        Date now = DateUtils2.addSeconds(new Date(), 3600);
        final Calendar calendar = Calendar.getInstance();
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        datePicker.setMinDate(now.getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The hour wraps, so at 23:xx it is set to 0.
            timePicker.setHour((mHour + 1) % 24);
        } else {
            timePicker.setCurrentHour((mHour + 1) % 24);
        }

        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
    }
    /**
     * Resets to the date tab, then slides in from a screen height below over 500 ms; fillAfter
     * keeps the end position.
     */
    public void slideIn(){
        menuView.selectPosition(0);
        TranslateAnimation animate = new TranslateAnimation(0,0,getScreenHeight(),0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        startAnimation(animate);
    }
    /**
     * The caller's listener receives the animation callbacks, for example to act when the slide
     * ends.
     */
    public void slideOut(Animation.AnimationListener l){
        TranslateAnimation animate = new TranslateAnimation(0,0,0,getScreenHeight());
        animate.setDuration(500) ;
        animate.setFillAfter(true) ;
        animate.setAnimationListener(l);
        startAnimation(animate);
    }

    @Override
    public void onDateChanged(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
        if (dateChangedListener != null){
            dateChangedListener.onDateChanged(view, selectedYear, monthOfYear, dayOfMonth);
        }
    }

    @Override
    public void onThemeChanged(String theme){
        super.onThemeChanged(theme);
        contentLayout.setBackgroundColor(getColor("app_bg"));
    }
    /**
     * A null value means now. Unlike updateMinimumDate, only the date picker is changed.
     */
    public void setMinimumDate(Date minimumDate){
        if (minimumDate == null){
            minimumDate = new Date();
        }
        datePicker.setMinDate(minimumDate.getTime());
    }
    @Override
    public void onSelected(JSONObject item) {
        if (item != null) {
            if (item.optString("id").equals("time")) {
                View timeButton = timePicker.findViewById(Resources.getSystem().getIdentifier("hours", "id", "android"));
                if (timeButton != null) {
                    timeButton.performClick();
                }
                timePicker.setVisibility(View.VISIBLE);
                datePicker.setVisibility(View.GONE);
            } else {
                timePicker.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Subclasses can override this to skip the restriction listener, as LimitedDateTimePickerView
     * does.
     */
    protected void setupTimeListener() {
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            private void clearRestrictionToast(){
                if (restrictionToast != null){
                    restrictionToast.cancel();
                    restrictionToast = null;
                }
            }
            @Override
            public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
                int year = datePicker.getYear();
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                Date now = new Date();
                final Calendar calendar = Calendar.getInstance();
                int mHour = calendar.get(Calendar.HOUR_OF_DAY);
                int mMinute = calendar.get(Calendar.MINUTE);


                // DatePicker months start at 0, so 1 is added, and each field is padded to two
                // digits (0 becomes "01"); seconds are always "00".
                String monthString = String.format("%02d", (month + 1));
                String dayString = String.format("%02d", day);
                String hourOfDayString = String.format("%02d", hourOfDay);
                String minuteString = String.format("%02d", minute);
                String secondString = String.format("%02d", 0);
                Date pdate = DateUtils2.parseCompact(year + monthString + dayString + hourOfDayString + minuteString + secondString);
                // Also true for times in the past, since the difference is then negative.
                if(pdate != null && (pdate.getTime() - now.getTime() < 60 * 60 * 1000)){
                    // At hour 23 the next hour wraps to 0, so the date picker moves to the next
                    // day to match.
                    if (mHour == 23) {
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        timePicker.setHour((mHour + 1) % 24);
                        timePicker.setMinute(mMinute);
                    } else {
                        timePicker.setCurrentHour((mHour + 1) % 24);
                        timePicker.setCurrentMinute(mMinute);
                    }
                    // While a toast is still showing, the time is corrected but no new timer or
                    // toast is started.
                    if (restrictionToast != null){
                        return;
                    }
                    // The toast is cleared after 5 s, which lets a later correction show it again.
                    postDelayed(()->{
                        clearRestrictionToast();
                    },5000L);
                    if(restrictionState >= 0) {
                        restrictionToast = ChatActionController.getInstance().showToast(localize("poll_end_date_restriction"));
                    }
                    restrictionState = 0;
                }
            }
        });
    }

}
