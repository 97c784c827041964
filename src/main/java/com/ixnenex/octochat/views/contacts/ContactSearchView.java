/*
 * Builds a rounded search box: a FrameLayout holding a search icon at the start, a single-line
 * text field and a clear button at the end. The clear button appears when the field gains focus
 * and hides when focus leaves an empty field. Tapping it empties the field, hides the button and
 * asks ChatActionController to close the host. Owners read the text through getSearchText or
 * getEditText and react through the editor-action and text-change listeners, and colors are
 * reapplied on each theme change.
 */
package com.ixnenex.octochat.views.contacts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

import app.config.ThemeHelper;

import app.util.FontCache;

/**
 * Search field with a search icon and a clear button.
 */
public class ContactSearchView extends BaseView {

	protected FrameLayout searchContainer;
	protected GradientDrawable searchBackground;
	protected ImageView searchIcon;
	protected EditText searchField;
	protected IconButton clearButton;

	public ContactSearchView(@NonNull Context context) {
		super(context);
	}


	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		addView((searchContainer = new FrameLayout(context)));
		searchContainer.setBackground((searchBackground = new GradientDrawable()));
		searchBackground.setCornerRadius(dpToPx(12));
		(searchIcon = new ImageView(context)).setImageResource(ThemeHelper.getThemedIcon("search_copy"));
		searchField = new EditText(context);
		searchField.setHint(localize("search_vouchers"));
		FontCache.applyTypeface(searchField, 0);
		searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
		searchField.setBackgroundColor(Color.TRANSPARENT);
		searchField.setSingleLine(true);
		(clearButton = new IconButton(context)).setIconResource(ThemeHelper.getThemedIcon("clear_field"), 0);
		// Hidden at first; onSearchFocusChanged and clearSearch decide later when it shows.
		clearButton.hide();
		clearButton.setOnTapListener(this::clearSearch);

		searchContainer.addView(searchIcon);
		searchContainer.addView(searchField);
		searchContainer.addView(clearButton);
		layoutViews();
		searchField.setOnFocusChangeListener(this::onSearchFocusChanged);
		setColors();
	}

	protected void layoutViews() {
		int iconWidth = dpToPx(24);
		int iconMarginLeft = dpToPx(8);
		// The field is inset past the icon: 8dp margin + 24dp icon + 8dp gap = 40dp on the left,
		// and 20dp + 16dp = 36dp on the right, beside the 44dp-wide clear button.
		int fieldLeftPadding = iconMarginLeft + iconWidth + dpToPx(8);
		int fieldRightPadding = dpToPx(20) + dpToPx(16);
		int buttonSize = dpToPx(14);
		FrameLayout.LayoutParams i = new FrameLayout.LayoutParams(iconWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		i.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		i.setMarginStart(iconMarginLeft);
		searchIcon.setLayoutParams(i);

		FrameLayout.LayoutParams s = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
		s.setMargins(fieldLeftPadding, 0, fieldRightPadding, 0);
		s.gravity = Gravity.CENTER_VERTICAL;
		searchField.setLayoutParams(s);

		// The clear button fills the height at the end edge, with its 14dp icon centered inside
		// its 44dp width.
		s = new FrameLayout.LayoutParams(dpToPx(44), FrameLayout.LayoutParams.MATCH_PARENT);
		s.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		clearButton.setLayoutParams(s);
		clearButton.setIconSize(buttonSize, buttonSize, Gravity.CENTER);
	}

	private void clearSearch(BaseView v) {
		searchField.setText("");
		clearButton.hide();
		// Clearing also closes the host through ChatActionController, not only the text.
		ChatActionController.getInstance().closeHost(getContext());
	}

	private void onSearchFocusChanged(View view, boolean hasFocus) {
		if(hasFocus) {
			clearButton.show();
		} else {
			// Losing focus keeps the button visible while text remains, so the text can still be
			// cleared.
			if(searchField.getText().length() == 0) {
				clearButton.hide();
			}
		}
	}

	public EditText getEditText() {
		return searchField;
	}

	/**
	 * This replaces any earlier editor-action listener, whereas setOnTextChangeListener adds one
	 * more watcher on each call.
	 */
	public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
		searchField.setOnEditorActionListener(l);
	}

	public void setOnTextChangeListener(TextWatcher l) {
		searchField.addTextChangedListener(l);
	}

	public String getSearchText() {
		Editable t = searchField.getText();
		// Returns an empty string rather than null when the field has no Editable.
		return t != null ? t.toString() : "";
	}

	@Override
	public void setText(String text) {
		searchField.setText(text);
	}

	private void setColors() {
		// Each part is colored only if it has been created, and every color is read again by name
		// from the current theme.
		if(searchField != null) {
			searchField.setTextColor(getColor("settings_title"));
			searchField.setHintTextColor(getColor("hint_text"));
		}
		if(searchIcon != null) {
			searchIcon.setColorFilter(getColor("smiles_search_icon_color"));
		}
		if(searchBackground != null) {
			searchBackground.setColor(getColor("smiles_search_bg"));
		}
	}

	@Override
	public void onThemeChanged(String mode) {
		super.onThemeChanged(mode);
		setColors();
	}
}
