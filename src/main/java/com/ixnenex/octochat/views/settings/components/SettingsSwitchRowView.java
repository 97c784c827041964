/*
 * Renders a settings row with a title, a multi-line description and a custom-drawn on/off switch,
 * built on the row behaviour of SettingsRow. initContext styles the inherited views, gives the
 * switch rounded thumb and track drawables it keeps as fields, wires the check listener and calls
 * layoutDefault. Every check change, from a tap or from setSwitchValue, goes through the listener:
 * applySwitchState recolours the drawables, then the optional switchListener is told.
 * onThemeChanged re-reads every colour, including the switch colours for its current value.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;

public class SettingsSwitchRowView extends SettingsRow {

	/**
	 * Kept as fields so applySwitchState can recolour the same drawable instances the switch
	 * already displays, without installing new ones.
	 */
	private GradientDrawable thumbDrawable;
	private GradientDrawable trackDrawable;

	public SwitchToggleListener switchListener;

	@Override
	protected void initContext(Context context) {
		// The rest of this method uses switchView, so switchView must already exist by the time
		// the superclass setup returns.
		super.initContext(context);

		hideSeparator();
		iconView.setVisibility(View.GONE);

		applyFont(titleView, Typeface.NORMAL, 16, getColor("text_color"));

		subtitleView.setSingleLine(false);
		subtitleView.setTextColor(getColor("about_color"));

		thumbDrawable = new GradientDrawable();
		thumbDrawable.setSize(dpToPx(20), dpToPx(20));
		// A 10dp radius on a 20dp square makes the thumb a circle.
		thumbDrawable.setCornerRadius(dpToPx(10));
		switchView.setThumbDrawable(thumbDrawable);

		trackDrawable = new GradientDrawable();
		trackDrawable.setCornerRadius(dpToPx(10));
		trackDrawable.setSize(dpToPx(34), dpToPx(20));
		switchView.setTrackDrawable(trackDrawable);

		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Restyle first so the row already shows the new state when the external listener
				// runs.
				applySwitchState(isChecked);
				if (switchListener != null)
					switchListener.onSwitchToggled(isChecked);
			}
		});

		// A new Switch is already unchecked, so this does not fire the listener; the off colours
		// below are applied by hand for that reason.
		switchView.setChecked(false);
		switchView.setElevation(dpToPx(1));
		trackDrawable.setColor(getColor("track_off"));
		// The 3dp stroke in the background colour insets the visible track, so the 20dp-high track
		// shows about 14dp of colour and the thumb looks taller than it.
		trackDrawable.setStroke(dpToPx(3), getColor("app_bg"));
		thumbDrawable.setColor(getColor("thumb_off"));
		thumbDrawable.setStroke(dpToPx(1), getColor("thumb_border"));
		setBackgroundColor(getColor("app_bg"));

		addView(switchView);
		layoutDefault();
	}

	@Override
	protected void onViewsCreated() {
		switchView = new Switch(getContext());
		switchView.setShowText(false);
	}

	@Override
	protected void layoutDefault() {
		super.layoutDefault();

		int padding = dpToPx(16);
		// Tablets get 25dp of padding instead of 16dp; the text container, title top margin and
		// switch margins all use it.
		if (isTablet())
			padding = dpToPx(25);

		switchView.measure(0, 0);
		switchView.getMeasuredWidth();

		FrameLayout.LayoutParams fParams = null;
		LinearLayout.LayoutParams lParams = null;

		// Text container
		fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		fParams.setMarginStart(padding);
		fParams.setMarginEnd(padding);
		fParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		textContainer.setLayoutParams(fParams);

		// Title view
		lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.topMargin = padding;
		// On phones, 66dp matches the 34dp track plus the switch's 16dp end margin plus a 16dp
		// gap, so wrapped text stops short of the switch; this reserve stays the same with tablet
		// padding.
		lParams.setMarginEnd(dpToPx(66));
		titleView.setLayoutParams(lParams);
		titleView.setGravity(Gravity.START | Gravity.TOP);

		// Subtitle view
		lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.setMarginEnd(dpToPx(66));
		lParams.topMargin = dpToPx(4);
		subtitleView.setLayoutParams(lParams);
		subtitleView.setGravity(Gravity.START | Gravity.TOP);

		// Switch
		fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fParams.gravity = Gravity.END;
		// Using the same top margin as the title lines the switch up with the title's first line
		// rather than centring it in the row.
		fParams.topMargin = padding;
		fParams.setMarginEnd(padding);
		switchView.setLayoutParams(fParams);
	}

	public boolean getSwitchValue() {
		return switchView.isChecked();
	}

	public void hideDescription() {
		// INVISIBLE keeps the description's space in the layout, so the row height does not change
		// when it is hidden.
		subtitleView.setVisibility(View.INVISIBLE);
	}

	public void showDescription() {
		subtitleView.setVisibility(View.VISIBLE);
	}

	public void applySwitchState(boolean isChecked) {
		if (isChecked) {
			trackDrawable.setColor(getColor("track_on"));
			thumbDrawable.setColor(getColor("thumb_on"));
			// The checked thumb has no border; the unchecked branch restores the 1dp one.
			thumbDrawable.setStroke(0, getColor("thumb_border"));
		} else {
			trackDrawable.setColor(getColor("track_off"));
			thumbDrawable.setColor(getColor("thumb_off"));
			thumbDrawable.setStroke(dpToPx(1), getColor("thumb_border"));
		}
		// Reapplied in both branches so the inset stroke takes the current theme's background
		// colour after a theme change.
		trackDrawable.setStroke(dpToPx(3), getColor("app_bg"));
	}

	@Override
	public void onThemeChanged(String theme) {
		super.onThemeChanged(theme);

		int bgColor = getColor("app_bg");

		titleView.setTextColor(getColor("text_color"));
		subtitleView.setTextColor(getColor("about_color"));
		// Uses the current checked value so the switch keeps its state and is only recoloured.
		applySwitchState(getSwitchValue());
		setBackgroundColor(bgColor);
	}

	public void setSwitchValue(boolean value) {
		// Fires the check listener only when the value actually changes, and that notifies
		// switchListener the same way a tap does.
		switchView.setChecked(value);
	}

	public SettingsSwitchRowView(@NonNull Context context) {
		super(context);
	}

	public interface SwitchToggleListener {
		void onSwitchToggled(boolean isSwitched);
	}
}
