/*
 * Draws a single settings row as a title on the start side, a hint on the end side and a bottom
 * separator line. setData configures the row from a JSON object: an "id" of "separator" turns it
 * into a blank spacer half the normal row height, and any other row shows its views and takes
 * optional name, hint, colour, font and separator keys. layoutViews positions the three children
 * and must run again after the title text changes, because the hint's start margin depends on the
 * measured title width. The setters change single properties, and onThemeChanged resets the
 * colours from the theme.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.FontCache;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.settings.SettingsDimens;

import org.json.JSONObject;

public class SettingsTextRowView extends BaseView {

	protected TextView titleView;
	protected TextView hintView;
	protected View separatorView;

	/**
	 * Full row height in pixels, converted once from SettingsDimens.rowHeight; separator rows use
	 * half of it.
	 */
	protected int rowHeight;

	public boolean dividerHidden = false;

	public SettingsTextRowView(@NonNull Context context) {
		super(context);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);

		rowHeight = dpToPx(SettingsDimens.rowHeight);

		// Title view
		titleView = new TextView(context);
		applyFontWithSPSizeUnit(titleView, Typeface.NORMAL, 16, getColor("navigation_title"));
		titleView.setLetterSpacing(0.03f);
		// Extra spacing of 8sp with a multiplier of 1; on API 28 and later, setLineHeight below
		// recalculates the spacing and replaces this value.
		titleView.setLineSpacing(spToPx(8), 1.f);
		addView(titleView);

		// Hint view
		hintView = new TextView(context);
		applyFontWithSPSizeUnit(hintView, Typeface.NORMAL, 12, getColor("about_color"));
		hintView.setLetterSpacing(0.03f);
		hintView.setLineSpacing(spToPx(4), 1.f);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			hintView.setLineHeight(spToPx(16));
			titleView.setLineHeight(spToPx(24));
		}
		addView(hintView);

		// Bottom separator
		separatorView = new View(context);
		separatorView.setBackgroundColor(getColor("separator_bottom"));
		addView(separatorView);
	}

	protected void hideViews() {
		titleView.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.INVISIBLE);
		separatorView.setVisibility(View.INVISIBLE);
	}

	protected void layoutViews() {
		int padding = dpToPx(16);

		// Title view
		titleView.measure(0, 0);
		int titleW = titleView.getMeasuredWidth();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMarginStart(padding);
		params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		titleView.setLayoutParams(params);
		titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		// Hint view
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		// Moves the hint's start past the title plus two paddings so the two texts never overlap.
		// For example, a 100px title with 16dp at density 2 (32px) gives a start margin of 164px.
		params.setMarginStart(titleW + (padding * 2));
		params.setMarginEnd(padding);
		hintView.setLayoutParams(params);

		// Bottom separator
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
		params.setMarginStart(padding);
		params.gravity = Gravity.BOTTOM | Gravity.START;
		separatorView.setLayoutParams(params);
	}

	/**
	 * Casts each child's layout params to FrameLayout.LayoutParams, so layoutViews must have run
	 * first. A later layoutViews call, such as the one made by setTitle or setData, installs new
	 * params and brings the margins back.
	 */
	public void clearMargins() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleView.getLayoutParams();
		params.setMarginStart(0);
		params.setMarginEnd(0);
		titleView.setLayoutParams(params);

		params = (FrameLayout.LayoutParams) hintView.getLayoutParams();
		params.setMarginStart(0);
		params.setMarginEnd(0);
		hintView.setLayoutParams(params);

		params = (FrameLayout.LayoutParams) separatorView.getLayoutParams();
		params.setMarginStart(0);
		params.setMarginEnd(0);
		separatorView.setLayoutParams(params);
	}

	public void setTitleSpacing(float letterSpacing, float lineSpacing) {
		// Returns quietly when called before initContext has created the views.
		if (titleView == null)
			return;

		titleView.setLetterSpacing(letterSpacing);
		titleView.setLineSpacing(lineSpacing, 1.f);
	}

	public String getHintText() {
		if (hintView == null)
			return null;

		return hintView.getText().toString();
	}

	protected void showViews() {
		titleView.setVisibility(View.VISIBLE);
		hintView.setVisibility(View.VISIBLE);
		separatorView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onThemeChanged(String theme) {
		super.onThemeChanged(theme);

		// Replaces any title colour given through the data's "color" key or setTitleColor with the
		// theme colour.
		titleView.setTextColor(getColor("navigation_title"));
		hintView.setTextColor(getColor("about_color"));
		separatorView.setBackgroundColor(getColor("separator_bottom"));
	}

	@Override
	public void setData(JSONObject data) {
		super.setData(data);

		if (data == null)
			return;

		// Uses optString only after has() succeeds, so a row without an "id" is a normal row and
		// is not compared against an empty string.
		boolean isSeparator = (data.has("id") && data.optString("id").equals("separator"));
		if (isSeparator) {
			setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight / 2));
			// Also hides the separator view, so a spacer row has no bottom line.
			hideViews();
			int defaultColor = getColor("settings_bg");
			setBackgroundColor(data.has("bgcolor") ? data.optInt("bgcolor") : defaultColor);
		} else {
			setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
			// Makes the separator visible again, which undoes any earlier hideSeparator call
			// unless this data sets "hide_separator".
			showViews();

			// Normal rows default to transparent so the parent's background shows through, while
			// separator rows default to the theme's settings background.
			setBackgroundColor(data.has("bgcolor") ? data.optInt("bgcolor") : Color.TRANSPARENT);

			if (data.has("name"))
				titleView.setText(data.optString("name"));

			if (data.has("hint"))
				hintView.setText(data.optString("hint"));

			if (data.has("color"))
				titleView.setTextColor(data.optInt("color"));

			if (data.has("font")) {
				int fontType = data.optInt("font");
				FontCache.applyTypeface(titleView, fontType);
			}

			if (data.has("hide_separator") && data.optBoolean("hide_separator"))
				hideSeparator();

			// Runs after the name and font are applied so the hint margin uses the final title
			// width.
			layoutViews();
		}
	}

	public void setTitle(String title) {
		titleView.setText(title);
		layoutViews();
	}

	public void hideSeparator() {
		separatorView.setVisibility(View.INVISIBLE);
	}

	public void setHintFont(int type, int size, int color) {
		applyFont(hintView, type, size, color);
	}

	public void setTitleFont(int type, int size, int color) {
		// Does not call layoutViews, so the hint keeps the margin based on the old title width
		// until the layout is next recomputed.
		applyFont(titleView, type, size, color);
	}

	public void showSeparator() {
		separatorView.setVisibility(View.VISIBLE);
	}

	public void setHint(String hint) {
		// No relayout is needed, because the hint's margins depend only on the title width.
		hintView.setText(hint);
	}

	public void setSeparatorColor(int color) {
		separatorView.setBackgroundColor(color);
	}

	@Override
	public void setText(String text) {
		// Routes through setTitle so the text change also recomputes the layout.
		setTitle(text);
	}

	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}
}
