/*
 * Checkbox built on LabeledButton: a 22dp state icon at the start edge with the label 10dp after
 * it. A tap reaches notifyTap, which toggles the state, swaps the icon and then calls tapListener,
 * while setChecked changes the state without notifying anyone. Icons come from the theme and can
 * be replaced with setIconResources.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.config.ThemeHelper;

public class CheckBoxView extends LabeledButton {

	/**
	 * Drawable resource ids for the two states; updateIcon picks one according to checked.
	 */
	private int checkedIcon, uncheckedIcon;
	/**
	 * Boxed flag that must not be null, since toggle and updateIcon unbox it.
	 */
	private Boolean checked;
	protected ImageView iconView;
	private int skinColor;


//***********************************************************************************************
// 							Super Methods
//***********************************************************************************************

	public CheckBoxView(Context context) {
		super(context);

	}

	@Override
	protected void initContext(Context context){
		super.initContext(context);

		this.iconView = new ImageView(context);
		int iconSize = this.dpToPx(22);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
		this.iconView.setLayoutParams(lp);
		this.skinColor = Color.WHITE;
		this.checked = false;


		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
		// The label starts after the icon plus a 10dp gap, so 32dp from the start edge.
		lp.setMarginStart(iconSize + this.dpToPx(10));
		this.label.setLayoutParams(lp);
		this.label.setTextColor(Color.WHITE);
		this.label.setText("Checkbox");

		this.checkedIcon = ThemeHelper.getThemedIcon("blue_check");
		this.uncheckedIcon = ThemeHelper.getThemedIcon("uncheck");
		this.updateIcon();

		// Runs after the white setTextColor above, so the label ends up in the theme's
		// settings_title color.
		applyFont(this.label, Typeface.NORMAL, 15, getColor("settings_title"));

		this.addView(this.iconView);

	}

	@Override
	protected void dimOnPress(){
		super.dimOnPress();
		// Dims the whole row to half opacity; restoreOnRelease sets it back to 1 without calling
		// super.
		this.setAlpha(0.5f);
	}

	@Override
	protected void restoreOnRelease(){
		this.setAlpha(1.0f);
	}


	@Override
	protected void notifyTap(){
		this.toggle();
	}

	/**
	 * A zero id keeps the current icon for that state, and the shown icon is refreshed
	 * immediately.
	 */
	public void setIconResources(int checkedId, int uncheckedId){

		if (checkedId != 0){
			this.checkedIcon = checkedId;
		}
		if (uncheckedId != 0){
			this.uncheckedIcon = uncheckedId;
		}
		this.updateIcon();
	}

//***********************************************************************************************
// 							State Methods
//***********************************************************************************************

	public void toggle(){
		// The state changes before the listener runs, so getChecked inside onTap already returns
		// the new value.
		this.setChecked(!this.checked);
		if (this.tapListener != null){
			this.tapListener.onTap(this);
		}
	}

	protected void updateIcon(){
		if (this.checked){
			this.iconView.setImageResource(this.checkedIcon);//check icon
		}
		else{
			this.iconView.setImageResource(this.uncheckedIcon);//uncheck icon

		}
	}

//***********************************************************************************************
// 							Setters and getters
//***********************************************************************************************

	public void setCheckBoxSkin(int color) {
		this.label.setTextColor(color);
		this.skinColor = color;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
		this.updateIcon();
	}

	public Boolean getChecked(){
		return this.checked;
	}
}
