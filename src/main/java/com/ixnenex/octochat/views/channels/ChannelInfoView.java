/*
 * Profile screen for a channel chat, reusing the ChatProfileView layout with its own header cell,
 * row set and an options popup whose only action opens ChannelInfoEditView. Input arrives as a
 * JSON object whose "chatId" or "channel" entry resolves to a ChannelChat. setChat then wraps that
 * chat in a new ChatModel and refreshes the avatar, mute hint and header. On later appearances the
 * view refetches channel details, updates the caches and rebinds. It also listens for
 * CHANNEL_INFO_UPDATED notifications, handles them on the main thread, and applies them only when
 * the id matches the channel shown.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.chat2.ChannelInfoCell;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import analytics.EventTracker;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ImageMessageView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.profile.ChatProfileView;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelInfoView extends ChatProfileView {
	/**
	 * Popup option rows, built once during initContext in display order (edit, then cancel) and
	 * handed to MessageOptionsView.
	 */
	protected JSONArray menuItems;

	public ChannelInfoView(Context context) {
		super(context);
	}

	/**
	 * Runs on the main thread through onNotification. It rebinds only when a chat is shown and its
	 * non-empty id equals the updated channel's id. The Channel object is stored under "channel"
	 * because setData reads it from that key.
	 */
	private void handleNotification(String id, Object object) {
		if (id != null) {
			if (id.equalsIgnoreCase("CHANNEL_INFO_UPDATED")) {
				if (data == null) {
					data = new JSONObject();
				}
				if (object instanceof Channel) {
					if (chatModel != null) {
						String oldId = chatModel.getId();
						String newId = ((Channel) object).getId();
						if (oldId != null && !oldId.isEmpty() && oldId.equals(newId)) {
							JsonUtils.putObject(data, "channel", object);
							setData(data);
						}
					}
				}
			}
		}
	}

	@Override
	protected void initProfileHeader() {
		// A ChannelInfoCell is used so that setChat can push the chat into the header.
		profileHeader = new ChannelInfoCell(getContext());
	}

	@Override
	protected void showGroupLayout() {
		//nothing to do;
	}

	@Override
	protected void showContactLayout() {
		// nothing to do
	}

	private void onAvatarClicked(View view) {
		showProfileImage(true);
	}

	@Override
	protected void showProfileImage(boolean animated) {
		// Opens a full-screen viewer of the channel picture, titled with the channel name; mChat
		// is cast to ChannelChat, as setChat creates it.
		if (chatModel != null && chatModel.mChat != null) {
			Channel channel = ((ChannelChat) chatModel.mChat).getChannel();
			if (channel != null) {
				String title = channel.getName();
				String url = channel.getPicture();
				profileImageView = new ImageMessageView(getContext());
				profileImageView.chatModel = chatModel;
				profileImageView.showImage(url, title);
				setNavigationViewItemState(profileImageView, true);
			}
		}
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		buildMenuItems();
		contentLayout.setBackgroundColor(getColor("notification_settings_title_bg"));
		// Registers for updates; onNotification forwards each one to handleNotification on the
		// main thread.
		NotificationHub.addListener("CHANNEL_INFO_UPDATED", this);
	}

	public void buildMenuItems() {
		menuItems = new JSONArray();

		// The "id" of each row is what onOptionSelected compares against.
		JSONObject data = new JSONObject();
		JsonUtils.putString(data, "key", "edit");
		JsonUtils.putString(data, "id", "edit");
		JsonUtils.putString(data, "title", localize("edit_channel_info"));
		JsonUtils.putInt(data, "color", getColor("navigation_title"));
		JsonUtils.putInt(data, "separator_color", getColor("smiles_separator"));
		JsonUtils.appendObject(menuItems, data);

		data = new JSONObject();
		JsonUtils.putString(data, "key", "cancel");
		JsonUtils.putString(data, "id", "cancel");
		JsonUtils.putString(data, "title", localize("cancel_lowercase"));
		JsonUtils.putInt(data, "color", getColor("gochat_blue"));
		JsonUtils.appendObject(menuItems, data);
	}

	@Override
	protected void initRows(Context context) {
		super.initRows(context);
		// Rows added by the superclass are cleared and only these are re-added, in this order; a
		// row not listed here is not shown.
		detailsContainer.removeAllViews();

		detailsContainer.addView(profileHeader);
		detailsContainer.addView(firstDividerView);
		detailsContainer.addView(mediaLinksRow);
		detailsContainer.addView(searchRow);
		detailsContainer.addView(secondDivider);
		detailsContainer.addView(muteRow);
		detailsContainer.addView(thirdDivider);
		searchRow.setText(localize("channel_search"));
	}

	@Override
	protected void applyLayoutParams() {
		super.applyLayoutParams();
		// Overrides the first divider's height to 3dp after the superclass sets its layout.
		LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(3));
		firstDividerView.setLayoutParams(dividerLp);
	}

	@Override
	public void onNavBarClick(int side, JSONObject view) {
		// Side 2 opens the options popup; any other side is handled by the superclass.
		if (side == 2) {
			MessageOptionsView optionsView = new MessageOptionsView(getContext());
			optionsView.setDataSource(menuItems);
			optionsView.listener = new MessageOptionsView.OptionSelectedListener() {
				@Override
				public void onOptionSelected(String id, JSONObject data) {
					// A null id only dismisses the popup. "edit" pushes the editor, filled with
					// the current channel when a chat is loaded. Any other id, including "cancel",
					// just dismisses.
					if(id == null){
						dismissPopupIfShown();
						return;
					}
					if (id.equals("edit")) {
						ChannelInfoEditView view = new ChannelInfoEditView(getContext());
						if (chatModel != null && chatModel.mChat != null) {
							view.setData(chatModel.getChannel());
						}
						setNavigationViewItemState(view, true);
					}
					dismissPopupIfShown();
				}
			};
			popupView = new PopupFactory.PopupBuilder(getContext());
			popupView.setContent(optionsView);
			PopupOverlay.getInstance().show(popupView.build());
		} else {
			super.onNavBarClick(side, view);
		}
	}

	@Override
	protected TreeMap<Integer, String> getSettingsData() {
		return null;
	}

	@Override
	protected void applyGroupMode() {
		//nothing
	}

	@Override
	public void onNotification(String id, Object object) {
		super.onNotification(id, object);
		postToMainThread(() -> {
			handleNotification(id, object);
		});
	}

	@Override
	public void onThemeChanged(String currentTheme) {
		super.onThemeChanged(currentTheme);
		// The transparent navigation style is reapplied only while the view is on screen.
		if (mNavigationView != null && appeared) {
			mNavigationView.applyTransparentStyle();
		}
	}

	@Override
	protected void refreshGroupUi() {
		profileImage.setImageResource(ThemeHelper.getThemedIcon("gochat_app_info_square"));
	}

	/**
	 * Ignores a null chat or one without a Channel. Types "0" and "1" use the channel-info icon,
	 * "2" uses the business icon, and any other type, including null, uses the group icon. The
	 * avatar opens the full-screen viewer only when a picture URL exists.
	 */
	protected void setChat(ChannelChat chat) {
		if (chat != null && chat.getChannel() != null) {
			chatModel = new ChatModel();
			chatModel.mChat = chat;
			Channel channel = chat.getChannel();
			String type = channel.getType();
			int channelPlaceholder = ThemeHelper.getThemedIcon("group_profile");
			if (type != null && (type.equals("0") || type.equals("1"))) {
				channelPlaceholder = ThemeHelper.getThemedIcon("gochat_channel_info");
			} else if (type != null && type.equals("2")) {
				channelPlaceholder = ThemeHelper.getThemedIcon("business_channel_placeholder");
			}
			if (channel.getPicture() != null && !channel.getPicture().isEmpty()) {
				String url = channel.getPicture();
				ImageLoader.loadWithPlaceholderOverride(url, channelPlaceholder, profileImage);
				profileImage.setOnClickListener(view -> onAvatarClicked(view));
			} else {
				profileImage.setImageResource(channelPlaceholder);
				profileImage.setOnClickListener(null);
			}
			// The mute row's hint shows the localized "yes" or "no" for the current mute state.
			muteRow.setHint(ThemeHelper.getString(chatModel.isChatMuted() ? "yes" : "no"));
			if (profileHeader instanceof ChannelInfoCell) {
				((ChannelInfoCell) profileHeader).setChat(chatModel.mChat);
			}
		}
	}

	@Override
	public void setData(JSONObject data) {
		this.data = data;
		// Only data containing "channel" is applied. The chat is first looked up by "chatId"; if
		// "channel" holds a Channel object, setChat runs again with it, so that object wins when
		// both exist.
		if (data != null && data.has("channel")) {
			String id = data.optString("chatId");
			AChat chat = ChatManager.getInstance().getChat(id);
			if (chat != null && chat instanceof ChannelChat) {
				setChat((ChannelChat) chat);
			}
			Object object = data.opt("channel");
			if (object instanceof Channel) {
				ChannelChat ch = new ChannelChat((Channel) object);
				setChat(ch);
			}
		}
	}

	@Override
	public void viewWillAppear(Boolean firstTime) {
		super.viewWillAppear(firstTime);
		mNavigationView.hideAllBars();
		mNavigationView.showNavigationBar();
		mNavigationView.applyShadowBackground();
		// chatModel must already be set through setData before the view appears, because it is
		// used here without a null check.
		if (chatModel.isAdminOrOwner()) {
			mNavigationView.showExtraButton();
		}
		// On appearances where firstTime is false, the view tracks the page and refetches channel
		// details. Otherwise it binds straight from the existing chatModel.
		if (!firstTime) {
			EventTracker.trackHomepageView("Channel_info_page", chatModel.getTitle());
			ServiceManager.getInstance().syncManager.getChannelDetails(chatModel.getId(), new JsonObjectListener() {
				@Override
				public void onJsonObject(JSONObject jsonObject) {
					postToMainThread(() -> {
						handleResponse(jsonObject);
					});
				}

				private void handleResponse(JSONObject response) {
					// Status 0 counts as success. The media count fills the media/links hint, and
					// the channel is cached and merged into chatModel and the chat manager.
					// setChat then rebuilds the view from the updated chat.
					if (response != null && response.optInt("status") == 0) {
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							mediaLinksRow.setHint(data.optString("totalMediaCount"));
						}
						Channel channel = new Channel(data);
						ServiceManager.getInstance().syncManager.cacheChannel(channel);
						chatModel.updateChannelInfo(channel);
						ChatManager.getInstance().updateChannelInfo(channel);
						setChat((ChannelChat) chatModel.mChat);
					}
				}
			});
		} else {
			setChat((ChannelChat) chatModel.mChat);
		}
	}
}
