/*
 * A sheet showing a poster image above a rounded card that holds a title, a description and an
 * action button, with a close button at the top end. initContext builds the views and layoutViews
 * sizes them so the poster overlaps the card's top. setData fills text and the poster from a JSON
 * payload and sets the close icon. Close and action taps go straight to the listener without a
 * null check, so setListener must be called before the sheet can be tapped.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.util.CommonUtils;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;

import org.json.JSONObject;

public class PosterSheetView extends BaseView {
	public interface PosterSheetListener {
		void onClose();
		void onAction();
	}
	
	public PosterSheetView(@NonNull Context context) {
		super(context);
	}
	
	protected IconButton closeButton;
	protected LinearLayout textContainer;
	/**
	 * Added after textContainer, so it draws on top of the card it overlaps.
	 */
	protected ImageView posterView;
	
	protected PrimaryButton actionButton;
	protected LabelView titleView;
	protected LabelView descView;
	
	protected PosterSheetListener listener;
	PopupFactory.PopupBuilder popup;
	
	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		
		popup = new PopupFactory.PopupBuilder(context);
		
		closeButton = new IconButton(context);
		closeButton.setOnTapListener( (t) -> {
			onCloseTapped(t);
		} );
		
		addView(closeButton);
		
		textContainer = new LinearLayout(context);
		
		titleView = new LabelView(context);
		applyFont(titleView.getLabel(), 5, 20, getColor("text_color"));
		titleView.setTextGravity(Gravity.CENTER);
		
		textContainer.addView(titleView);
		
		descView = new LabelView(context);
		descView.getLabel().setSingleLine(false);
		
		applyFont(descView.getLabel(), 0, 16, getColor("about_color"));
		descView.setTextGravity(Gravity.CENTER);
		
		textContainer.addView(descView);
		
		actionButton = new PrimaryButton(context);
		actionButton.setOnTapListener( (t) -> {
			onActionTapped(t);
		} );
		
		textContainer.addView(actionButton);
		addView(textContainer);
		
		posterView = new ImageView(context);
		addView(posterView);
		
		layoutViews();
	}
	
	/**
	 * Worked example on a 1080px screen at 3x density: padding 45, w=1080-180=900, h≈516,
	 * halfH=258. The poster's top margin is 45+150=195. The card's top margin is 258+60+150=468,
	 * which is 5dp below the poster's centre. The title's top margin of halfH puts it at about
	 * 726px, below the poster's bottom at 711px.
	 */
	protected void layoutViews() {
		int padding = dpToPx(15);
		int cornerRadius = dpToPx(20);
		int w = getScreenWidth() - (padding * 4);
		// poster height relative to its width
		int h = (int)((double) w * 0.57347673F);
		int halfH = h / 2;
		int iconSize = dpToPx(50);
		int buttonHeight = dpToPx(50);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
		params.gravity = Gravity.END;
		params.setMargins(padding, 0, padding, 0);
		closeButton.setLayoutParams(params);
		
		params = new FrameLayout.LayoutParams(w, h);
		params.setMargins(padding, padding+ iconSize, padding, 0);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		posterView.setLayoutParams(params);
		posterView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(cornerRadius, halfH + cornerRadius + iconSize, cornerRadius, cornerRadius);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		textContainer.setLayoutParams(params);
		textContainer.setOrientation(LinearLayout.VERTICAL);
		
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadius(cornerRadius);
		// The stroke uses the fill colour, so the card shows as one solid rounded shape.
		d.setStroke(dpToPx(5), getColor("bottom_sheet_bg"));
		d.setColor(getColor("bottom_sheet_bg"));
		textContainer.setBackground(d);
		
		LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		vParams.setMargins(padding, halfH, padding, padding);
		titleView.setLayoutParams(vParams);
		
		titleView.setTextColor(getColor("text_color"));
		
		vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		vParams.setMargins(padding, 0, padding, 0);
		descView.setLayoutParams(vParams);
		
		vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
		vParams.setMargins(padding, padding, padding, padding);
		vParams.gravity = Gravity.CENTER_HORIZONTAL;
		actionButton.setLayoutParams(vParams);
	}
	
	@Override
	public void setData(JSONObject payload) {
		super.setData(payload);
		
		if (payload.has("title")) {
			titleView.setText(payload.optString("title"));
		}
		
		if (payload.has("desc")) {
			descView.setText(payload.optString("desc"));
		}
		
		if (payload.has("poster")) {
			String posterUrl = CommonUtils.toAbsoluteDiscoverUrl(payload.optString("poster"));
			postToMainThread( () -> {
				loadPoster(posterUrl);
			} );
		}
		
		if (payload.has("action_button")) {
			JSONObject actionButtonObj = payload.optJSONObject("action_button");
			if (actionButtonObj.has("title")) {
				actionButton.setText(actionButtonObj.optString("title"));
			}
		}
		
		// The close button has no icon until setData has run at least once.
		closeButton.setImageDrawable(ThemeHelper.getThemedIcon("smile_close_button"));
	} //setData
	
	private void onCloseTapped(BaseView v) {
		listener.onClose();
	}
	
	private void onActionTapped(BaseView v) {
		listener.onAction();
	}
	
	private void loadPoster(String posterUrl) {
		ImageLoader.loadWithEmptySignature(posterUrl, posterView);
	}
	
	/**
	 * Returns this so it can be chained onto the constructor.
	 */
	public PosterSheetView setListener(PosterSheetListener listener) {
		this.listener = listener;
		return this;
	}
}
