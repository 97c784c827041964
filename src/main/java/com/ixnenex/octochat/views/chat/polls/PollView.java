/*
 * Builds a poll settings screen from a white vertical list of rows: an end-date switch, a
 * remaining-time row, switches for multiple votes and for adding options, and a cancel/done button
 * bar. End dates come from a DateTimePickerView that is shown through the PopupOverlay singleton
 * as an attachment rather than being a child of the list. Settings are submitted to an
 * OnPollSubmitListener from three places: the picker's done button, this view's done button and
 * the navigation bar's done item. Each of these passes the end time as epoch milliseconds in a
 * string, or "0", along with both switch values. The fields pollEndDate, remainingDays and
 * suppressSwitchEvent are shared by these listeners, by setData, which preloads the settings from
 * JSON, and by PollAnimationListener, which reads remainingDays after the picker has slid out.
 */
package com.ixnenex.octochat.views.chat.polls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;

import app.json.DateUtils2;
import app.util.CommonUtils;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.DateTimePickerView;
import com.ixnenex.octochat.views.settings.components.SettingsSwitchRowView;
import com.ixnenex.utils.DateHelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class PollView extends NavBarMenuView {
   // Date variables
   private Date pollEndDate;

   /**
    * The rows are created and added in initContext in display order, and layoutViews then assigns
    * their sizes.
    */
   protected LinearLayout container;
   protected SettingsSwitchRowView pollEndsSwitch;
   protected View firstSeparator;
   protected PollRemainingRow remainingRow;
   protected View secondSeparator;
   protected SettingsSwitchRowView multiVoteSwitch;
   protected View thirdSeparator;
   protected SettingsSwitchRowView addOptionsSwitch;
   protected FrameLayout buttonBar;
   protected ThemedButton cancelButton;
   protected ThemedButton doneButton;
   /**
    * The picker is attached to the overlay on demand, so a null parent means it is not on screen;
    * refreshDatePicker relies on this.
    */
   protected DateTimePickerView datePicker;

   // Skips the next toggle event of the poll end switch
   private boolean suppressSwitchEvent;
   /**
    * -1 means no end date is chosen. Otherwise it holds the whole number of days from now to
    * pollEndDate, rounded to the nearest day.
    */
   int remainingDays = -1;
   /**
    * May stay null, in which case every submit path skips the callback.
    */
   private OnPollSubmitListener listener;




   public PollView(@NonNull Context context) {
      super(context);

   }

   /**
    * Views are built first and layoutViews runs last, because it sets layout params on each of
    * them and would fail on a field that is still null.
    */
   @Override
   protected void initContext(Context context) {
      super.initContext(context);

      container = new LinearLayout(context);
      container.setOrientation(LinearLayout.VERTICAL);
      container.setBackgroundColor(Color.WHITE);
      addView(container);

      pollEndsSwitch = new PollSwitchRow(context);
      pollEndsSwitch.setTitle(localize("poll_ends"));
      pollEndsSwitch.setSubTitle("");
      // The end switch drives the picker: turning it on opens the picker, and turning it off
      // clears the chosen end state.
      pollEndsSwitch.switchListener = new SettingsSwitchRowView.SwitchToggleListener() {
         @Override
         public void onSwitchToggled(boolean switchValue) {
            // The flag is consumed once. setData sets it just before switching this row on, so
            // restored data does not open the picker.
            if (suppressSwitchEvent) {
               suppressSwitchEvent = false;
               return;
            }
            // The remaining-time row can be tapped only while an end date is enabled.
            remainingRow.setEnabledState(switchValue);
            if (switchValue) {
               // The picker must be attached to the overlay before slideIn can animate it into
               // view.
               PopupOverlay.getInstance().showAttachment(datePicker);
               datePicker.slideIn();
            } else {
               // Turning the switch off returns remainingDays to -1, clears the title, subtitle
               // and remaining label, resets the picker's minimum date and hides the picker if it
               // is showing.
               remainingDays = -1;
               // Reset date
               pollEndsSwitch.setTitle(localize("poll_ends"));
               pollEndsSwitch.setSubTitle("");
               if (datePicker != null) {
                  datePicker.updateMinimumDate();
               }
               if (remainingRow != null) {
                  remainingRow.setRemainingText(null);
               }

               refreshDatePicker();
            }
         }
      };
      container.addView(pollEndsSwitch);

      firstSeparator = new View(context);
      firstSeparator.setBackgroundColor(getColor("gochat_separator"));
      container.addView(firstSeparator);

      // The row is created here because the picker listeners below refer to it, but it is added to
      // the list only after the picker is wired.
      remainingRow = new PollRemainingRow(context);
      remainingRow.setRemainingText(null);

      datePicker = new DateTimePickerView(context);
      // The picker's done button composes a yyyyMMddHHmmss string from the chosen date and time,
      // parses it into pollEndDate, updates the remaining state, hides the picker and submits
      // straight away.
      datePicker.doneButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
         @Override
         public void onTap(BaseView v) {
            // Android's DatePicker month is zero-based, which is why one is added when the string
            // is built.
            int year = datePicker.datePicker.getYear();
            int dayOfMonth = datePicker.datePicker.getDayOfMonth();
            int month = datePicker.datePicker.getMonth();

            Calendar calendar = Calendar.getInstance();

            // getHour and getMinute exist from API 23 (M); older devices use the deprecated
            // getCurrentHour and getCurrentMinute.
            int whichHour = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? datePicker.timePicker.getHour() : datePicker.timePicker.getCurrentHour();
            int whichMinute = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? datePicker.timePicker.getMinute() : datePicker.timePicker.getCurrentMinute();

            // Seconds are taken from the current time
            int pollEndMinuteSecond = calendar.get(Calendar.SECOND);
            calendar.get(Calendar.MILLISECOND);

            // Each field is zero-padded to two digits so the compact string keeps fixed positions,
            // e.g. month index 2 gives "03" and hour 9 gives "09".
            String monthString = String.format("%02d", month +1);
            String hourString = String.format("%02d", whichHour);
            String minuteString = String.format("%02d", whichMinute);
            String secondString = String.format("%02d", pollEndMinuteSecond);

            // yyyyMMddHHmmss
            String yearMonthDayString = year + monthString + String.format("%02d", dayOfMonth) + hourString + minuteString + secondString;

            pollEndDate = DateUtils2.parseCompact(yearMonthDayString);
            Date nowDate = new Date();

            // When parsing yields no date, remainingDays and the label keep their previous values.
            if(pollEndDate != null) {
               long timeDifference = pollEndDate.getTime() - nowDate.getTime();
               // Milliseconds are converted to days and rounded. For example, 36 hours
               // (129,600,000 ms) is 1.5 days, which rounds to 2, while 11 hours is about 0.46 and
               // rounds to 0.
               int daysUntilEnd = Math.round(timeDifference / 1000f / 3600f / 24f );
               remainingDays = daysUntilEnd;

               String daysUntilEndString = String.valueOf(daysUntilEnd);
               if(daysUntilEndString.equalsIgnoreCase("1"))
                  localize("remaining_day").replace("$numberOfDays", daysUntilEndString);
               else if(daysUntilEnd > 1)
                  localize("remaining_days").replace("$numberOfDays", daysUntilEndString);

               // The label is rebuilt from the exact end date, not from the rounded day count.
               remainingRow.setRemainingText(pollEndDate);
            }
            refreshDatePicker();

            boolean enableMultiVote = multiVoteSwitch.getSwitchValue();
            boolean enableAddOptions = addOptionsSwitch.getSwitchValue();

            // Zero is sent unless a date was parsed and remainingDays is not -1.
            long endEpochMillis = 0;
            if(pollEndDate != null && remainingDays != -1)
               endEpochMillis = pollEndDate.getTime();

            if (listener != null) {
               listener.submit(String.valueOf(endEpochMillis), enableMultiVote, enableAddOptions);
            }
         }
      });
      // Tapping the picker's root layout only hides the picker, without changing any selection.
      datePicker.rootLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            refreshDatePicker();
         }
      });
      // The picker is removed before it is shown again, so a row tap while the picker is attached
      // does not stack a second attachment.
      remainingRow.setOnTapListener(new LabeledButton.ButtonTapListener() {
         @Override
         public void onTap(BaseView v) {
            PopupOverlay.getInstance().removePopup(datePicker);
            PopupOverlay.getInstance().showAttachment(datePicker);
            datePicker.slideIn();
         }
      });

      container.addView(remainingRow);
      // The row starts disabled and matches the end switch from then on.
      remainingRow.setEnabledState(false);

      secondSeparator = new View(context);
      secondSeparator.setBackgroundColor(getColor("gochat_separator"));
      container.addView(secondSeparator);

      multiVoteSwitch = new PollSwitchRow(context);
      multiVoteSwitch.setTitle(localize("allow_multivote"));
      multiVoteSwitch.setSubTitle("");
      multiVoteSwitch.switchListener = new SettingsSwitchRowView.SwitchToggleListener() {
         @Override
         public void onSwitchToggled(boolean switchValue) {
            // Nothing, switch value is read during done tap
         }
      };
      container.addView(multiVoteSwitch);

      thirdSeparator = new View(context);
      thirdSeparator.setBackgroundColor(getColor("gochat_separator"));
      container.addView(thirdSeparator);

      addOptionsSwitch = new PollSwitchRow(context);
      addOptionsSwitch.setTitle(localize("allow_new_options"));
      addOptionsSwitch.setSubTitle("");
      addOptionsSwitch.switchListener = new SettingsSwitchRowView.SwitchToggleListener() {
         @Override
         public void onSwitchToggled(boolean switchValue) {
            // Nothing, switch value is read during done tap
         }
      };
      container.addView(addOptionsSwitch);

      buttonBar = new FrameLayout(context);
      cancelButton = new ThemedButton(context);
      cancelButton.setText(localize("cancel"));
      // Cancel closes this screen through the overlay and submits nothing.
      cancelButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
         @Override
         public void onTap(BaseView v) {
            PopupOverlay.getInstance().removePopup(PollView.this);
         }
      });
      cancelButton.applyCustomColors(Color.GRAY, Color.WHITE);
      buttonBar.addView(cancelButton);


      doneButton = new ThemedButton(context);
      doneButton.setText(localize("done"));
      doneButton.applyCustomColors(Color.GRAY, Color.WHITE);

      // Done closes the screen first and then submits. Here pollEndDate is sent whenever it is
      // set, whatever the value of remainingDays.
      doneButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
         @Override
         public void onTap(BaseView v) {
            PopupOverlay.getInstance().removePopup(PollView.this);

            boolean enableMultiVote;
            boolean enableAddOptions;
            long endEpochMillis = 0;
            if(pollEndDate != null)
               endEpochMillis = pollEndDate.getTime();

            pollEndsSwitch.getSwitchValue();
            enableMultiVote = multiVoteSwitch.getSwitchValue();
            enableAddOptions = addOptionsSwitch.getSwitchValue();

            // Hides the picker as well if it is still attached.
            refreshDatePicker();
            if (listener != null) {
               listener.submit(String.valueOf(endEpochMillis), enableMultiVote, enableAddOptions);
            }
         }
      });

      buttonBar.addView(doneButton);

      setBackgroundColor(getColor("background_color"));
      setOnClickListener(null);
      setSoundEffectsEnabled(false);

      layoutViews();
   }

   /**
    * Hides the picker, resets its minimum date and clears pollEndDate. remainingDays and the end
    * switch keep their values.
    */
   public void resetDatePicker() {
      datePicker.setVisibility(GONE);
      datePicker.updateMinimumDate();
      pollEndDate = null;
   }

   /**
    * The navigation bar's done item follows the same submit path as the picker's done button,
    * including the remainingDays check, and then sets the navigation flag.
    */
   @Override
   public void onNavBarClick(int itemId, JSONObject customData) {
      super.onNavBarClick(itemId, customData);

      // Done item
      if (itemId == 15) {
         PopupOverlay.getInstance().removePopup(PollView.this);


         boolean enableMultiVote;
         boolean enableAddOptions;
         long endEpochMillis = 0;
         if(pollEndDate != null && remainingDays != -1)
            endEpochMillis = pollEndDate.getTime();

         pollEndsSwitch.getSwitchValue();
         enableMultiVote = multiVoteSwitch.getSwitchValue();
         enableAddOptions = addOptionsSwitch.getSwitchValue();

         refreshDatePicker();
         if (listener != null) {
            listener.submit(String.valueOf(endEpochMillis), enableMultiVote, enableAddOptions);
         }

         setNavigationFlag(true);
      }
   }

   /**
    * Every child is null-checked, so a theme change that arrives before initContext has built the
    * views updates only this view's background.
    */
   @Override
   public void onThemeChanged(String ID) {
      super.onThemeChanged(ID);

      int separatorColor = getColor("gochat_separator");

      // The list background and button colors are fixed and do not follow the theme.
      if(container != null)
         container.setBackgroundColor(Color.WHITE);

      if(firstSeparator != null)
         firstSeparator.setBackgroundColor(separatorColor);

      if(secondSeparator != null)
         secondSeparator.setBackgroundColor(separatorColor);

      if(thirdSeparator != null)
         thirdSeparator.setBackgroundColor(separatorColor);

      if(cancelButton != null)
         cancelButton.applyCustomColors(Color.GRAY, Color.WHITE);

      if(doneButton != null)
         doneButton.applyCustomColors(Color.GRAY, Color.WHITE);

      if(pollEndsSwitch != null)
         pollEndsSwitch.onThemeChanged(ID);

      if(multiVoteSwitch != null)
         multiVoteSwitch.onThemeChanged(ID);

      if(addOptionsSwitch != null)
         addOptionsSwitch.onThemeChanged(ID);

      if(remainingRow != null)
         remainingRow.onThemeChanged(ID);

      if(datePicker != null)
         datePicker.onThemeChanged(ID);

      this.setBackgroundColor(getColor("background_color"));
   }

   /**
    * The picker slides out first; PollAnimationListener removes it from the overlay only when the
    * animation ends, so the slide remains visible.
    */
   private void hideDatePicker() {
      if (datePicker != null) datePicker.slideOut(new PollAnimationListener(this));
   }

   /**
    * Does nothing if the picker is not attached. Otherwise the slide-out is posted to the main
    * thread instead of being called directly.
    */
   public void refreshDatePicker() {
      if (datePicker.getParent() == null) return;

      postToMainThread(PollView.this::hideDatePicker);
   }

   /**
    * Switch rows and the button bar are 49dp high, the remaining row is 40dp, and separators use
    * the shared separator height with a 16dp start inset.
    */
   protected void layoutViews() {
      int separatorHeightDp = 49;
      int keyLineDp = 16;
      int remainingRowHeight = dpToPx(40);
      int separatorHeight = getSeparatorHeight();

      FrameLayout.LayoutParams containerLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      container.setLayoutParams(containerLP);

      LinearLayout.LayoutParams pollEndsSwitchLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(separatorHeightDp));
      pollEndsSwitch.setLayoutParams(pollEndsSwitchLP);

      LinearLayout.LayoutParams firstSeparatorLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
      firstSeparatorLP.setMarginStart(dpToPx(keyLineDp));
      firstSeparator.setLayoutParams(firstSeparatorLP);

      LinearLayout.LayoutParams remainingRowLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, remainingRowHeight);
      remainingRow.setLayoutParams(remainingRowLP);

      LinearLayout.LayoutParams secondSeparatorLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
      secondSeparatorLP.setMarginStart(dpToPx(keyLineDp));
      secondSeparator.setLayoutParams(secondSeparatorLP);

      LinearLayout.LayoutParams thirdSeparatorLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
      thirdSeparatorLP.setMarginStart(dpToPx(keyLineDp));
      thirdSeparator.setLayoutParams(thirdSeparatorLP);

      LinearLayout.LayoutParams multiVoteSwitchLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(separatorHeightDp));
      multiVoteSwitch.setLayoutParams(multiVoteSwitchLP);

      LinearLayout.LayoutParams addOptionsSwitchLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(separatorHeightDp));
      addOptionsSwitch.setLayoutParams(addOptionsSwitchLP);

      LinearLayout.LayoutParams buttonBarLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(separatorHeightDp));
      buttonBarLP.leftMargin = dpToPx(keyLineDp);
      buttonBarLP.rightMargin = dpToPx(keyLineDp);
      buttonBar.setLayoutParams(buttonBarLP);

      // Three keylines are subtracted, for the left margin, the gap and the right margin. For
      // example, on a 360px-wide screen at one pixel per dp, 360 - 48 = 312, each button is 156
      // wide, and the done button starts at 16 + 156 = 172 inside the bar.
      int contentWidth = getScreenWidth() - (dpToPx(keyLineDp) * 3);
      int buttonWidth = contentWidth / 2;

      FrameLayout.LayoutParams cancelButtonLP = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.MATCH_PARENT);
      cancelButton.setLayoutParams(cancelButtonLP);

      FrameLayout.LayoutParams doneButtonLP = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.MATCH_PARENT);
      doneButtonLP.leftMargin = dpToPx(keyLineDp) + buttonWidth;
      doneButton.setLayoutParams(doneButtonLP);

      // The picker spans the full screen height and is anchored to the bottom.
      FrameLayout.LayoutParams datePickerLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getScreenHeight(isPortrait()));
      datePickerLP.gravity = Gravity.BOTTOM;
      datePicker.setLayoutParams(datePickerLP);
   }

   /**
    * Reads the keys pollEndDate, enableMultiVote and enableAddOptions. Missing keys give 0 and
    * false, which leave the end switch untouched and turn both option switches off.
    */
   @Override
   public void setData(JSONObject data) {
      super.setData(data);

      if (data != null) {
         boolean enableMultiVote;
         boolean enableAddOptions;
         long endDateSeconds;

         endDateSeconds = data.optLong("pollEndDate");
         enableMultiVote = data.optBoolean("enableMultiVote");
         enableAddOptions = data.optBoolean("enableAddOptions");

         addOptionsSwitch.setSwitchValue(enableAddOptions);
         multiVoteSwitch.setSwitchValue(enableMultiVote);

         // Only a positive value restores an end date. The Date constructor reads it as
         // milliseconds, and the rounded day count is computed the same way as in the picker.
         if (endDateSeconds > 0) {
            Date endDate = new Date(endDateSeconds);
            pollEndDate = endDate;

            Date nowDate = new Date();
            if(pollEndDate != null) {
               long timeDifference = pollEndDate.getTime() - nowDate.getTime();
               remainingDays = Math.round(timeDifference / 1000f / 3600f / 24f );

               remainingRow.setRemainingText(pollEndDate);
            }

            datePicker.datePicker.updateDate(DateUtils2.getDateField(endDate, "year"), DateUtils2.getDateField(endDate, "month"), DateUtils2.getDateField(endDate, "day"));

            // The flag is set before setSwitchValue so that, if that call fires the toggle
            // listener, the listener returns early instead of opening the picker.
            suppressSwitchEvent = true;
            pollEndsSwitch.setSwitchValue(true);
            remainingRow.setEnabledState(true);
         }
      }
   }

   /**
    * Hides every bar and tab bar, then shows back and edit buttons under the localized poll
    * settings title.
    */
   @Override
   public void viewWillAppear(Boolean push) {
      super.viewWillAppear(push);

      mNavigationView.hideAllBars();
      mNavigationView.showBackButton();
      mNavigationView.setTitleWithFlag(localize("poll_settings"), true);
      mNavigationView.showEditButton();

      mNavigationView.hideTabBar();
      mNavigationView.hideTabBar();
   }

   /**
    * Returns this so the call can be chained after construction.
    */
   public PollView setOnSubmitListener(OnPollSubmitListener listener) {
      this.listener = listener;
      return this;
   }

   @Override
   public void viewWillDisappear(Boolean pop) {
      super.viewWillDisappear(pop);

   }

   /**
    * endDate is epoch milliseconds as a decimal string, or "0" when no end date is submitted.
    */
   public interface OnPollSubmitListener {
      void submit(String endDate,  boolean multiVoteEnabled, boolean addOptionsEnabled);
   }

   /**
    * Switch row whose title uses normal weight at size 16 in the settings_title color, which is
    * reapplied on each theme change.
    */
   public class PollSwitchRow extends SettingsSwitchRowView {
      public PollSwitchRow(@NonNull Context context) {
         super(context);
      }

      @Override
      protected void initContext(Context context) {
         super.initContext(context);

         applyFont(titleView, Typeface.NORMAL, 16, getColor("settings_title"));
      }

      @Override
      public void onThemeChanged(String ID) {
         super.onThemeChanged(ID);

         titleView.setTextColor(getColor("settings_title"));
      }
   }

   /**
    * Tappable row with the localized "set date and time" label at the start and the remaining
    * time, in a smaller font, at the end.
    */
   public class PollRemainingRow extends LabeledButton {

      private TextView remainingLabel;

      public PollRemainingRow(@NonNull Context context) {
         super(context);
      }

      /**
       * Both labels are vertically centred, with 15dp margins: the title sits at the start edge
       * and the value at the end edge.
       */
      private void layoutLabels() {
         int leftRightMargins = dpToPx(15);

         FrameLayout.LayoutParams labelLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         labelLP.gravity = GravityCompat.START | Gravity.CENTER_VERTICAL;
         labelLP.setMarginStart(leftRightMargins);
         label.setLayoutParams(labelLP);
         label.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);

         FrameLayout.LayoutParams valueLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         valueLP.gravity = GravityCompat.END | Gravity.CENTER_VERTICAL;
         valueLP.setMarginEnd(leftRightMargins);
         remainingLabel.setLayoutParams(valueLP);
         remainingLabel.setGravity(GravityCompat.END | Gravity.CENTER_VERTICAL);
      }

      @Override
      protected void initContext(Context context) {
         super.initContext(context);

         label.setText(localize("set_date_and_time"));
         applyFont(label, Typeface.NORMAL, 16, getColor("settings_title"));

         remainingLabel = new TextView(context);
         applyFont(remainingLabel, Typeface.NORMAL, 12, getColor("about_color"));
         // This initial text is replaced right after construction, when PollView calls
         // setRemainingText(null), which clears it.
         remainingLabel.setText(localize("remaining_day").replace("$numberOfDays", CommonUtils.formatInt(remainingDays)));
         addView(remainingLabel);

         setBackgroundColor(getColor("app_bg"));

         layoutLabels();
      }

      @Override
      public void onThemeChanged(String ID) {
         super.onThemeChanged(ID);

         label.setTextColor(getColor("settings_title"));
         remainingLabel.setTextColor(getColor("about_color"));

         setBackgroundColor(getColor("app_bg"));
      }

      /**
       * Clears the label. With a non-null date, it splits the time left into days, hours modulo 24
       * and minutes modulo 60, and joins the nonzero parts with spaces.
       */
      public void setRemainingText(Date endDate) {
         remainingLabel.setText("");

         if(endDate != null) {
            Date now = new Date();

            String endDateString = DateHelper.getRelativeTimeWithUnit(endDate.getTime() * 1000L, now.getTime(), 1L);

            // Worked example: 183,900 s left gives hours = 51.08, minutes = 3065 % 60 = 5,
            // time_hours = 51 % 24 = 3 and days = 2, so the label reads the two-day text, then "3"
            // hours, then "5" minutes.
            float seconds = (endDate.getTime() - now.getTime()) / 1000.0f;
            float hours = seconds / 3600;
            int minutes = (int) (seconds / 60) % 60;
            int time_hours = (int) hours % 24;
            int days = (int) (hours / 24);
            // Integer division makes this nonzero from 30 days onward, e.g. 45 / 30 = 1, and then
            // the relative date string is shown instead.
            int weeks = Math.round( days / 30 );

            String remainingDaysString = "";

            // More than a month away: show the relative date instead
            if( weeks > 0) {
               remainingLabel.setText(endDateString);
               return;
            }

            // The singular and plural strings are chosen by the whole-day count. Past end dates
            // give values of zero or below, so no part is added.
            if(days > 0) {
               if(days == 1)
                  remainingDaysString = localize("remaining_day").replace("$numberOfDays", CommonUtils.formatInt(days));
               else
                  remainingDaysString = localize("remaining_days").replace("$numberOfDays", CommonUtils.formatInt(days));

               remainingDaysString = remainingDaysString + " ";
            }

            remainingDaysString = remainingDaysString + " ";

            // Hours are added only when the remainder after whole days is positive, with "hour"
            // for exactly one.
            if(time_hours > 0) {
               String hoursString = "";
               if(time_hours == 1)
                  hoursString = localize("hour");
               else
                  hoursString = localize("hours");

               remainingDaysString = remainingDaysString + CommonUtils.formatInt(time_hours) + " " + hoursString + " ";
            }

            if(minutes > 0) {
               if(remainingDaysString.isEmpty())
                  remainingDaysString = remainingDaysString + CommonUtils.formatInt(minutes) + " " + localize("minutes");
               else
                  remainingDaysString = remainingDaysString + CommonUtils.formatInt(minutes) + " " + localize("minutes");
            }

            // A past or very near end date leaves only the spaces added above.
            remainingLabel.setText(remainingDaysString);
         }
      }
   }
}
