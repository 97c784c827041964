/*
 * Paged list of channels of types 0, 1 and 2, fetched through the sync manager 30 at a time.
 * Paging continues whenever the list is scrolled to its end. Each response is merged into three
 * shared structures: channelsArray (display order, also the adapter's items), channelsById and
 * channelsByLink (lookups used to open a pending channel link). Tapping a row or resolving
 * pendingChannelLink opens a ChannelChat; when that chat reports a selection, the row's
 * subscription fields are refreshed from the cache. A non-null channelsRequest marks a request in
 * flight and blocks further paging.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.util.Logger2;
import app.image.RequestHandle;
import app.channel.ChannelManager;
import app.touch.RecyclerTouchListener;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelListView extends NavBarMenuView {
	private static final String TAG = ChannelListView.class.getSimpleName();

	protected RecyclerView recyclerView;
	protected ChannelAdapter adapter;
	protected RequestHandle channelsRequest;
	/**
	 * Keyed by channelId, mapping to the same JSON objects held in channelsArray, so edits made in
	 * openChannel show up in the list.
	 */
	protected JSONObject channelsById;
	/**
	 * Keyed by the lowercased link, so lookups of pendingChannelLink ignore case.
	 */
	protected JSONObject channelsByLink;
	protected JSONArray channelsArray;
	/**
	 * Set when the held count equals the server's total or a response lacks "list"; once set,
	 * loadMoreChannels stops fetching.
	 */
	private boolean allLoaded = false;
	/**
	 * Channel id or link to open once data arrives; openPendingChannel clears it after one
	 * attempt.
	 */
	public String pendingChannelLink = null;

	public ChannelListView(Context context) {
		super(context);
	}

	/**
	 * Loads the list of channels
	 */
	private void loadChannels(int offset, int limit) {
		if (channelsById == null) {
			channelsById = new JSONObject();
		}
		if (channelsByLink == null) {
			channelsByLink = new JSONObject();
		}
		if (channelsArray == null) {
			channelsArray = new JSONArray();
		}
		// The loader popup is shown only for the first page, and the response handler hides it.
		if (offset == 0) {
			LoaderPopupView.getInstance().showOnMainThread(null);
		}
		JSONArray params = new JSONArray();
		params.put(0);
		params.put(1);
		params.put(2);
		channelsRequest = ServiceManager.getInstance().syncManager.getChannelsWithTypes(offset, limit, null, params, new JsonObjectListener() {
			@Override
			public void onJsonObject(JSONObject jsonObject) {
				// Cleared on the callback thread before posting, so a scroll-triggered load can
				// start as soon as a response has arrived.
				channelsRequest = null;
				postToMainThread(() -> {
					handleResponse(jsonObject);
				});
			}

			private void handleResponse(JSONObject response) {
				LoaderPopupView.getInstance().hide();
				if (response != null) {
					JSONObject responseData = response.optJSONObject("data");
					if (responseData != null && responseData.has("list")) {
						JSONArray channelList = responseData.optJSONArray("list");
						String registeredAtStr = responseData.optString("registered_at");
						Date registeredAt = null;
						if (!registeredAtStr.isEmpty()) {
							registeredAt = DateUtils2.parseIsoDate(registeredAtStr);
						}
						if (channelList != null) {
							int channelCount = channelList.length();
							for (int i = 0; i < channelCount; i++) {
								JSONObject channel = channelList.optJSONObject(i);
								if (channel != null) {
									String channelId = channel.optString("channelId");
									String link = channel.has("link") ? channel.optString("link") : "";
									String type = channel.optString("type");
									String joinedAtStr = channel.optString("joined_at");
									// For types "0" and "1", joined_at is synthesized as the later
									// of the channel's created_at and the user's registered_at,
									// formatted as ISO-8601 with milliseconds and offset. A
									// channel created before registration therefore gets the
									// registration time. Other types keep the server's joined_at
									// when it is non-empty.
									if (type.equalsIgnoreCase("0") || type.equalsIgnoreCase("1")) {
										Date channelCreatedAt = null;
										channelCreatedAt = DateUtils2.parseIsoDate(channel.optString("created_at"));

										if (registeredAt != null) {
											if (channelCreatedAt == null || registeredAt.after(channelCreatedAt)) {
												channelCreatedAt = registeredAt;
											}
										}
										JsonUtils.putString(channel, "joined_at", DateUtils2.formatDateLocalized(channelCreatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
									} else if (!joinedAtStr.isEmpty()) {
										JsonUtils.putString(channel, "joined_at", joinedAtStr);
									}
									// A channel already held by id is skipped, so a channel
									// repeated across pages appears once. The sync cache is filled
									// only when it has no entry, so an existing cached Channel is
									// not replaced.
									if (!channelsById.has(channelId)) {
										JsonUtils.putJsonObject(channelsById, channelId, channel);

										if (ServiceManager.getInstance().syncManager.getCachedChannel(channelId) == null) {
											ServiceManager.getInstance().syncManager.cacheChannel(new Channel(channel));
										}

										channelsArray.put(channel);
									}
									if (!channelsByLink.has(channelId)) {
										JsonUtils.putJsonObject(channelsByLink, link.toLowerCase(), channel);
									}
								}
							}
						}
						// Equality with the server total ends paging; for example, with a total of
						// 45, the second page bringing the count to 45 sets allLoaded.
						if (channelsArray.length() == responseData.optInt("total")) {
							allLoaded = true;
						}
						// The pending channel is resolved after the lookup tables are updated,
						// then the adapter is pointed at the shared array and refreshed.
						openPendingChannel();
						adapter.items = channelsArray;
						adapter.notifyDataSetChanged();
					} else {
						allLoaded = true;
					}
				}
			}
		});
	}

	private void applyRecyclerMargin() {
		// MATCH_PARENT on both sides; the 56dp top margin keeps the list below the
		// navigation bar.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = dpToPx(56);
		recyclerView.setLayoutParams(layoutParams);
	}

	/**
	 * Opens a channel chat
	 *
	 * @param channel the channel json object
	 */
	private void openChannel(JSONObject channel) {
		if (channel != null) {
			String channelId = channel.optString("channelId");
			Channel channelObject = new Channel(channel);
			ChannelChat chat = new ChannelChat(channelObject);
			ChatContactManager.getInstance().setSelectionEnabled(true);


			// When the opened chat reports a selection, the cached channel's role, subscriber
			// count and membership are copied into the row's JSON object and the list is
			// refreshed.
			ChatActionController.getInstance().openChatWithDelegate(chat, new ChatView.CloseDelegate() {
				@Override
				public void onChatSelected(AChat chat) {
					Channel cachedChannel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
					if (cachedChannel != null) {
						String role = cachedChannel.getUserRole();
						int subscribers = cachedChannel.getSubscribers();
						boolean joined = cachedChannel.isChannelUser();
						JsonUtils.putInt(channel, "subscribed", joined ? 1 : 0);
						JsonUtils.putString(channel, "state", role);
						JsonUtils.putInt(channel, "usersCount", subscribers);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	private void setupAdapter() {
		adapter = new ChannelAdapter();
		// A rebuilt adapter reuses the existing array, so recreating it keeps the loaded rows.
		if (channelsArray != null) {
			adapter.items = channelsArray;
		}
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		recyclerView = new RecyclerView(context);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		setupAdapter();
		this.addView(recyclerView);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Paging is triggered only when scrolling stops and the list cannot move further
				// down.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					Logger2.debug("-----", "end");
					boolean canScrollVertically = recyclerView.canScrollVertically(1); // 1 means down
					if (!canScrollVertically) {
						// List is at the end
						loadMoreChannels();
					}
				}
			}

		});
		RecyclerTouchListener touchListener = new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				JSONObject channel = adapter.getItem(position);
				openChannel(channel);
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
		recyclerView.addOnItemTouchListener(touchListener);
		applyRecyclerMargin();
	}

	protected void loadMoreChannels() {
		JSONArray items = adapter.items;
		// Loading is skipped while a request is in flight, before any items exist, or after
		// everything has loaded. The next offset is the number of distinct channels held.
		if (channelsRequest == null && items != null && !allLoaded) {
			loadChannels(channelsArray.length(), 30);
		} else {
			Logger2.error(TAG, "Loading more channels...");
		}
	}

	public void openPendingChannel() {
		// Lookup order is id table, then lowercased link table, then a server fetch by link.
		// pendingChannelLink is cleared right after dispatch, so a fetch that returns null is not
		// retried.
		if (pendingChannelLink != null && !pendingChannelLink.isEmpty()) {
			JSONObject byId = channelsById;
			JSONObject byLinks = channelsByLink;
			if (byId != null && byId.has(pendingChannelLink)) {
				JSONObject channel = channelsById.optJSONObject(pendingChannelLink);
				openChannel(channel);
			} else if (byLinks != null && byLinks.has(pendingChannelLink.toLowerCase())) {
				JSONObject channel = channelsByLink.optJSONObject(pendingChannelLink.toLowerCase());
				openChannel(channel);
			} else {
				ServiceManager.getInstance().syncManager.getChannelByLink(pendingChannelLink, new ChannelManager.ChannelCallback() {
					@Override
					public void onChannel(Channel channel) {
						if (channel != null) {
							ServiceManager.getInstance().syncManager.cacheChannel(channel);
							postToMainThread(() -> {
								openLoaded(channel);
							});
						}
					}

					private void openLoaded(Channel channel) {
						openChannel(channel.getChannelObject());
					}
				});


			}
			pendingChannelLink = null;
		}
	}

	@Override
	public void onThemeChanged(String currentTheme) {
		super.onThemeChanged(currentTheme);
		// A fresh adapter over the same array recreates the cells, so they pick up the new theme
		// colours.
		setupAdapter();
	}

	@Override
	public void viewWillAppear(Boolean firstTime) {
		super.viewWillAppear(firstTime);
		// The first page is requested only on appearances where firstTime is false. Each such
		// appearance starts again at offset 0, and the id check drops rows that are already held.
		if (!firstTime) {
			EventTracker.trackHomepageView("Channels", null);
			EventTracker.trackAdjustEvent("vg1cul");
			loadChannels(0, 30);
		}
		mNavigationView.hideAllBars();
		mNavigationView.showBackButton();
		mNavigationView.setTitleWithFlag(localize("channels"), true);
	}

	protected class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
		/**
		 * Points at channelsArray itself, so new pages show after notifyDataSetChanged.
		 */
		JSONArray items;

		private class ChannelViewHolder extends RecyclerView.ViewHolder {

			protected ChannelCell cell;

			public ChannelViewHolder(View itemView) {
				super(itemView);
				// The cast holds because onCreateViewHolder only ever creates ChannelCell views.
				cell = (ChannelCell) itemView;
			}
		}

		public JSONObject getItem(int index) {
			if (items != null) {
				return items.optJSONObject(index);
			} else {
				return null;
			}
		}

		@NonNull
		@Override
		public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ChannelCell cell = new ChannelCell(getContext());
			return new ChannelViewHolder(cell);
		}

		@Override
		public int getItemCount() {
			if (items == null) {
				return 0;
			} else {
				return items.length();
			}
		}

		@Override
		public void onBindViewHolder(ChannelViewHolder holder, int position) {
			JSONObject channel = items.optJSONObject(position);
			// Each cell parses its row JSON into a Channel through setData.
			holder.cell.setData(channel);
		}
	}
}
