/*
 * Renders one channel as a 94dp row. The avatar sits on the left, the title with an optional
 * verified check sits above the subscriber count and share link, and a badge on the right shows
 * either "joined" or a server-provided tag. initContext builds the extra views, lets the
 * superclass create the title and subtitle, then moves the title into a frame with the check icon.
 * setChannel (called directly or through setData from JSON) fills every view and toggles its
 * visibility, then calls updateLayout, whose margins depend on which views are visible.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.ThemeHelper;
import app.image.ImageLoader;

import com.ixnenex.model.Channel;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabelComponent;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.utils.ColorUtils;
import com.ixnenex.utils.StringHelper;

import org.json.JSONObject;

public class ChannelCell extends TwoLineCell {
	/**
	 * Third text line holding the channel's share URL; setChannel hides it when the channel has no
	 * usable link.
	 */
	protected TextView linkView;
	protected LabelComponent joinedBadge;
	protected IconView verifiedIcon;
	/**
	 * When true, the avatar gets no start margin, and the separator and text column shift left by
	 * the same amount; ChannelItemView sets this before binding.
	 */
	public boolean indented;
	/**
	 * Frame that holds the title and the verified check, so the check can be pinned to the end of
	 * the title area.
	 */
	protected FrameLayout contentLayout;

	public ChannelCell(Context context) {
		super(context);
	}

	@Override
	protected void initContext(Context context) {
		linkView = new TextView(context);
		applyFont(linkView, Typeface.NORMAL, 12, getColor("about_color"));

		verifiedIcon = new IconView(context);
		verifiedIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
		verifiedIcon.setVisibility(View.GONE);

		joinedBadge = new LabelComponent(context);
		joinedBadge.setTextBackground(getColor("smiles_expire_bg"));
		joinedBadge.setText(localize("joined"));
		joinedBadge.applyLabelFont(12, 12, getColor("shortcut_bg_selected"));
		joinedBadge.setVisibility(View.GONE);
		contentLayout = new FrameLayout(context);
		// The title and subtitle views styled below are set up by the superclass, so they are
		// touched only after this call.
		super.initContext(context);
		applyFont(secondText, Typeface.NORMAL, 12, getColor("about_color"));
		applyFont(firstText, Typeface.NORMAL, 17, getColor("news_text"));
		this.addView(joinedBadge);
		// The title and subtitle are detached from the superclass container so the rows can be
		// re-added in this order: title frame, subtitle, link.
		textContainer.removeView(firstText);
		textContainer.removeView(secondText);
		contentLayout.addView(firstText);
		contentLayout.addView(verifiedIcon);
		textContainer.addView(contentLayout);
		textContainer.addView(secondText);
		textContainer.addView(linkView);
	}

	@Override
	protected void applyRowLayout() {
		// Fixed row height; ChannelItemView gives the cell the same 94dp.
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(94)));
	}

	@Override
	protected void updateLayout() {
		super.updateLayout();
		int margin = dpToPx(16);
		int leftMargin = indented ? 0 : margin;
		int rightMargin = dpToPx(8);
		int iconSize = dpToPx(62);
		int checkSize = dpToPx(16);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
		lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		lp.setMarginStart(leftMargin);
		iconHolder.setLayoutParams(lp);

		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMarginEnd(margin);
		lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		joinedBadge.setLayoutParams(lp);


		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
		lp.gravity = Gravity.BOTTOM;
		// The separator starts where the text column starts, for example 16 + 62 + 8 = 86dp from
		// the start edge when the cell is not indented.
		lp.setMarginStart(iconSize + leftMargin + rightMargin);
		lp.setMarginEnd(margin);
		separator.setLayoutParams(lp);
		// With the check shown, the title keeps 16 + 16 + 8 = 40dp clear at its end; with the
		// check hidden, both values drop to 0 so the title can use the full width.
		int titleEndMargin = margin + checkSize + dpToPx(8);
		if (verifiedIcon.isHidden()) {
			titleEndMargin = 0;
			checkSize = 0;
		}
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		lp.setMarginEnd(titleEndMargin);
		firstText.setLayoutParams(lp);
		firstText.setGravity(Gravity.START);

		// Uses checkSize, which is 0 when the check is hidden, so a hidden check takes no space.
		lp = new FrameLayout.LayoutParams(checkSize, checkSize);
		lp.setMarginEnd(margin);
		lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		verifiedIcon.setLayoutParams(lp);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(layoutParams);

		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = dpToPx(4);
		secondText.setLayoutParams(layoutParams);
		secondText.setGravity(Gravity.START);

		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = dpToPx(4);
		linkView.setLayoutParams(layoutParams);
		linkView.setGravity(Gravity.START);

		// The text column begins after the avatar and its margins, matching the separator's start.
		int tl = leftMargin + rightMargin + iconSize;
		setTextsContainerLeftMargin(tl);
		int textRightMargin = margin;
		// A visible badge is measured unconstrained, and its width plus 16dp on each side is
		// reserved. For example, a 100px badge where 16dp is 32px reserves 164px; otherwise only
		// 16dp is reserved.
		if (!joinedBadge.isHidden()) {
			joinedBadge.measure(0, 0);
			textRightMargin = margin * 2 + joinedBadge.getMeasuredWidth();
		}

		setTextsContainerRightMargin(textRightMargin);
	}

	public void setChannel(Channel channel) {
		if (channel == null) {
			return;
		}
		firstText.setText(channel.getName());
		// Type "0" channels never show the subscriber line. Other types show it only for a count
		// of zero or more, so a negative count hides it.
		if (!channel.getType().equals("0")) {
			int subscribers = channel.getSubscribers();
			if (subscribers >= 0) {
				secondText.setVisibility(VISIBLE);
				secondText.setText(CountFormatter.formatSubscribers(subscribers));
			} else {
				secondText.setVisibility(GONE);
			}
		} else {
			secondText.setVisibility(GONE);
		}
		String linkString = channel.getLink();
		// A null or empty link, or the literal text "null", hides the link line. Otherwise the raw
		// link is turned into a share URL by the sync manager before display.
		if (linkString == null || linkString.isEmpty() || linkString.equals("null")) {
			linkView.setVisibility(GONE);
		} else {
			linkString = ServiceManager.getInstance().syncManager.getChannelShareUrl(linkString);
			linkView.setVisibility(VISIBLE);
			linkView.setText(linkString);
		}
		String picture = channel.getPicture();
		String type = channel.getType();
		// Official channels take precedence over type "2". The chosen icon is shown directly when
		// there is no picture and is passed as the loader's placeholder otherwise.
		int channelPlaceholder = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.CHANNEL);
		if (channel.isOfficialChannel()) {
			channelPlaceholder = ThemeHelper.getThemedIcon("gochat_official");
		} else if (type != null && type.equals("2")) {
			channelPlaceholder = ThemeHelper.getThemedIcon("business_channel_placeholder");
		}
		// The check is always hidden here, so the following updateLayout gives it zero size.
		verifiedIcon.setVisibility(GONE);
		if (StringHelper.isNullOrEmptyString(picture)) {
			iconHolder.setImageResource(channelPlaceholder);
		} else {
			ImageLoader.loadWithPlaceholderOverride(picture, channelPlaceholder, iconHolder);
		}
		// The joined branch resets the text, colours and font because a recycled cell may still
		// carry a previous tag's custom colours. Tag colours are parsed from server strings and
		// fall back to theme colours when parsing fails.
		if (channel.isJoined() == 1) {
			joinedBadge.show();
			joinedBadge.setTextBackground(getColor("smiles_expire_bg"));
			joinedBadge.setText(localize("joined"));
			joinedBadge.applyLabelFont(12, 12, getColor("shortcut_bg_selected"));
		} else {
			String label = channel.getTagName();
			if (!StringHelper.isNullOrEmptyString(label)) {
				joinedBadge.setText(label);
				joinedBadge.setTextColor(ColorUtils.parseColorOrDefault(channel.getTagTextColor(), getColor("app_bg")));
				joinedBadge.setTextBackground(ColorUtils.parseColorOrDefault(channel.getTagBgColor(), getColor("badge_default_color")));
				joinedBadge.show();
			}else{
				joinedBadge.hide();
			}
		}
		// Badge and check visibility may have changed, and the text container's right margin
		// depends on them.
		updateLayout();
	}

	@Override
	public void setData(JSONObject data) {
		// The data is stored even when null, but a null value leaves the views showing their
		// previous binding.
		this.data = data;
		if (data == null) {
			return;
		}
		Channel channel = new Channel(data);
		setChannel(channel);
	}
}
