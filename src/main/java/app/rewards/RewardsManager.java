/*
 * Calls the rewards engine over HTTP and routes parsed JSON to listeners, and it also schedules
 * the reward popups shown to the user. Most requests build their URL from rewardsUrl plus a
 * username query. The summary response fills cached rewards, waysToEarn and balance sections and
 * answers callbacks that were waiting for them. Incoming reward notifications are queued and shown
 * one at a time: processQueue takes the head of the queue and sets processing, and the popup's
 * QueueCallback clears that flag and calls processQueue again. Nothing is shown until enableQueue
 * is called, and reset stops the queue and drops it. Call-type rewards are held in pendingPopup
 * until showPendingPopup is called.
 */
package app.rewards;

import android.util.Log;

import app.calling.CallFeedbackManager;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RewardsManager - Handles Rewards Engine API calls
 */
public class RewardsManager {

	private static final String TAG = "g";

	/**
	 * Handle from the latest getSummary call; it is cleared when that response is handled.
	 */
	private RequestHandle pendingRequest;
	/**
	 * These three sections are set by the summary, and waysToEarn is also set by the balance
	 * fetch. A non-null value lets the add/get methods answer right away.
	 */
	private JSONObject rewards = null;
	private JSONObject waysToEarn = null;
	private JSONObject balance = null;
	/**
	 * True from the moment processQueue takes an item until QueueCallback.onSuccess runs. It is
	 * package-private so QueueCallback can clear it.
	 */
	boolean processing = false;
	/**
	 * Consumed from the front by showNextExpiredCoins.
	 */
	private JSONArray expiredCoins = null;
	/**
	 * Only one call reward is held; a newer one replaces an older one that has not been shown.
	 */
	private JSONObject pendingPopup = null;
	/**
	 * Created lazily and consumed first in, first out.
	 */
	private JSONArray queue = null;
	private CompleteListener completeListener = null;
	private boolean queueEnabled = false;
	/**
	 * Callbacks waiting for data. Each is called once and then removed, and registration skips
	 * duplicates by equals.
	 */
	private ArrayList<JsonCallback> rewardsListeners = new ArrayList<JsonCallback>();
	private ArrayList<JsonCallback> waysToEarnListeners = new ArrayList<JsonCallback>();
	private ArrayList<JsonCallback> balanceListeners = new ArrayList<JsonCallback>();

	public interface JsonCallback {
		void onResult(JSONObject result);
	}

	public interface RewardListener {
		void onRewardClaimed(JSONObject result);
	}

	public interface CompleteListener {
		void onComplete();
	}

	/**
	 * Handle summary response
	 */
	private void handleSummaryResponse(RewardListener listener, String response) {
		// Parses the summary response. A parse failure or a missing "data" object leaves the
		// caches unchanged and notifies no one.
		pendingRequest = null;
		JSONObject data = JsonUtils.parseJsonObject(response);
		if (data != null) {
			JSONObject result = new JSONObject();
			data = data.optJSONObject("data");
			if (data != null) {
				// The three sections are assigned even when absent, so a summary without "rewards"
				// sets the cache to null and waiting callbacks receive null.
				rewards = data.optJSONObject("rewards");
				if (rewards != null && rewards.has("rank")) {
					JsonUtils.putInt(result, "redeem_coins",
							rewards.optInt("rank"));
				}
				waysToEarn = data.optJSONObject("waysToEarn");
				if (waysToEarn != null && waysToEarn.has("rank")) {
					JsonUtils.putInt(result, "ways_to_earn_coins",
							waysToEarn.optInt("rank"));
				}
				balance = data.optJSONObject("balance");
				// Example: a "data" object with rewards {"rank":3} and no waysToEarn rank gives
				// the result {"redeem_coins":3,"reward_token":0}.
				JsonUtils.putInt(result, "reward_token", 0);
				// Expired coins are replaced only when the balance carries the key; otherwise any
				// earlier list stays.
				if (balance != null && balance.has("expiredCoins")) {
					expiredCoins = balance.optJSONArray("expiredCoins");
				}
				
				while (rewardsListeners.size() > 0) {
					// Each callback is removed before it is called, so every registered callback
					// is called exactly once per flush.
					JsonCallback cb = rewardsListeners.remove(0);
					cb.onResult(rewards);
				}
				while (waysToEarnListeners.size() > 0) {
					JsonCallback cb = waysToEarnListeners.remove(0);
					cb.onResult(waysToEarn);
				}
				while (balanceListeners.size() > 0) {
					JsonCallback cb = balanceListeners.remove(0);
					cb.onResult(balance);
				}
				if (listener != null) {
					listener.onRewardClaimed(result);
				}
			}
		}
	}

	/**
	 * Handle reward details response
	 */
	private static void handleRewardDetailsResponse(
			JsonObjectListener listener, String response) {
		// The listener is called even when parsing fails, and then it receives null.
		JSONObject data = JsonUtils.parseJsonObject(response);
		if (listener != null) {
			listener.onJsonObject(data);
		}
	}

	/**
	 * Handle info response
	 */
	private static void handleInfoResponse(JsonObjectListener listener,
			String response) {
		JSONObject data = JsonUtils.parseJsonObject(response);
		// Only a response with success true reaches the listener; any other response is dropped
		// without a callback.
		if (data != null && data.has("success") && data.optBoolean("success")) {
			if (listener != null) {
				listener.onJsonObject(data);
			}
		}
	}

	/**
	 * Add a reward to the display queue
	 */
	private void enqueueResponse(JSONObject reward) {
		// Null rewards are ignored before the queue is created.
		if (reward == null) {
			return;
		}
		if (queue == null) {
			queue = new JSONArray();
		}
		JsonUtils.appendObject(queue, reward);

		// Start processing if not already processing and queue is enabled
		boolean wasEmpty = !this.processing && this.queueEnabled;
		if (wasEmpty) {
			processQueue();
		}
	}

	public static String rewardsUrl(String path) {
		String url = Core.INSTANCE.getRewardsEngineUrl();
		// Returns an empty string when no base URL is configured, so callers then build only the
		// path-less query part.
		return (url != null && !url.isEmpty()) ? url.concat(path) : "";
	}

	public void handleRewardResponse(JSONObject notificationData) {
		if (notificationData == null)
			return;

		// Example: a notification in category "video-call" passes this check, may refresh the
		// spark, fires the refresh event, and then is parked as the pending popup instead of being
		// queued.
		Logger2.debug("Rewards", "handleRewardResponse " + notificationData);

		if (!notificationData.has("category"))
			return;

		// The spark is set and the navigation refresh sent only when the reward view is not on
		// screen. The redeem refresh event below is sent even for rewards that are filtered out.
		if (!ChatActionController.getInstance().isRewardViewShown()) {
			saveSparkState("1");
			NotificationHub.dispatch("NAVIGATION_SPARK_REFRESH", "rewards");
		}
		NotificationHub.notifyEvent("REWARD_REDEEMED_REFRESH");
		boolean shouldShow = shouldShowReward(notificationData);
		if (!shouldShow) {
			return;
		}
		String category = notificationData.optString("category");
		boolean isCallRewards = category.equals("audio-video-call")
				|| category.equals("audio-call")
				|| category.equals("video-call");
		if (isCallRewards) {
			// Call rewards wait for showPendingPopup instead of the queue, and the feedback flag
			// is raised alongside.
			CallFeedbackManager.getInstance().showFeedback = true;
			pendingPopup = notificationData;
			return;
		}
		enqueueResponse(notificationData);
	}

	/**
	 * Redeem a reward
	 */
	public RequestHandle redeemReward(String rewardId, String itemId,
			final JsonObjectListener listener) {
		String url = rewardsUrl("/api/rewards/redeemReward");

		// The body always carries username and rewardId; itemId is added only when given.
		JSONObject obj = new JSONObject();
		JsonUtils.putString(obj, "username", Core.INSTANCE.getUsername());
		JsonUtils.putString(obj, "rewardId", rewardId);
		if (itemId != null) {
			JsonUtils.putString(obj, "itemId", itemId);
		}

		return HttpClient.request(url, obj,
				new RequestHandle.ResponseListener() {
					@Override
					public void onResponse(String result) {
						// The listener receives the parsed response, or null on parse failure,
						// whether or not it reports success.
						JSONObject data = JsonUtils.parseJsonObject(result);
						if (listener != null) {
							if (data != null && data.has("success")
									&& data.optBoolean("success")) {
								Log.e(TAG, "onResult: ");
							}
							listener.onJsonObject(data);
						}
					}
				});
	}

	/**
	 * Get rewards history
	 */
	public RequestHandle getRewardsHistory(String type, int lastId,
			final JsonObjectListener listener) {
		String url = rewardsUrl("/api/rewards/rewardsHistory");
		url = url.concat("?username=" + Core.INSTANCE.getUsername());
		url = url.concat("&type=" + type);
		// A negative lastId requests the first page. Example: type "earned" and lastId 40 append
		// ?username=U&type=earned&lastId=40&order=DESC&pageSize=25.
		if (lastId >= 0) {
			url = url.concat("&lastId=" + lastId);
		}
		url = url.concat("&order=DESC");
		url = url.concat("&pageSize=" + 25);
		return HttpClient.request(url, null,
				new RequestHandle.ResponseListener() {
					@Override
					public void onResponse(String result) {
						Log.e(TAG, "onResult: ");
						JSONObject data = JsonUtils.parseJsonObject(result);
						if (listener != null && data != null
								&& data.has("success")
								&& data.optBoolean("success")) {
							listener.onJsonObject(data);
						}
					}
				});
	}

	/**
	 * Only login-streak rewards can be hidden. Streak 1 clears the do-not-show setting and shows
	 * the reward; any other streak shows only while that setting is empty.
	 */
	public boolean shouldShowReward(JSONObject data) {
		if (isLoginStreak(data)) {
			int streak = data.optInt("streak", 0);
			if (streak == 1) {
				DatabaseHub.settingsManager.removeSetting("REWARD_DONOT_SHOW_AGAIN");
				return true;
			}
			String json = DatabaseHub.settingsManager.getSetting("REWARD_DONOT_SHOW_AGAIN");
			return StringHelper.isNullOrEmptyString(json);
		}
		return true;
	}

	public boolean shouldShowSpark() {
		// A missing setting is stored as "1", so the spark shows by default. Any stored count
		// above zero shows it, and a stored value that is not an integer makes parseInt throw
		// NumberFormatException.
		String jsonString = DatabaseHub.settingsManager.getSetting("SHOULD_SHOW_REWARDS_SPARK");
		if (StringHelper.isNullOrEmptyString(jsonString)) {
			saveSparkState("1");
			jsonString = "1";
		}
		int count = Integer.parseInt(jsonString);
		if (count > 0)
			return true;
		return false;
	}

	public void showPendingPopup() {
		// The field is cleared before posting so the popup is shown once; the local copy is what
		// the lambda captures. No queue callback is attached, so processing stays untouched.
		JSONObject pending = pendingPopup;
		if (pending != null) {
			pendingPopup = null;
			ChatActionController.getInstance()
					.runOnMainThread(() -> showRewardPopup(pending));
		}
	}

	/**
	 * Shows one expired-coin entry per call. Once the list is empty, the complete listener fires
	 * instead, so callers keep calling this until completion.
	 */
	public void showNextExpiredCoins() {
		if (hasPendingExpired() == true) {
			JSONObject top = expiredCoins.optJSONObject(0);
			expiredCoins.remove(0);
			ChatActionController.getInstance().showDataPopup(top);
		} else {
			if (completeListener != null) {
				completeListener.onComplete();
			}
		}
	}

	public void processQueue() {
		// Neither queueEnabled nor processing is checked here, so callers must gate the call. The
		// delay is chosen before removal: with 3 queued items it is 1000 ms, and with one it is 0.
		boolean hasItems = queue != null && queue.length() > 0;
		if (hasItems) {
			boolean multiple = queue.length() > 1;
			int delay = multiple ? 1000 : 0;
			JSONObject top = queue.optJSONObject(0);
			queue.remove(0);
			// Set before scheduling so that an enqueue arriving before the popup shows does not
			// start a second item.
			processing = true;
			MainThread.INSTANCE.runDelayed(() -> showRewardDelayed(top), delay);
		}
	}

	public void enableQueue() {
		// Only the first call after construction or reset starts the queue.
		if (queueEnabled == false) {
			queueEnabled = true;
			processQueue();
		}
	}

	public void reset() {
		// Cached rewards, waysToEarn, balance, the waiting callbacks and the complete listener are
		// kept.
		queueEnabled = false;
		processing = false;
		expiredCoins = null;
		pendingPopup = null;
		queue = null;
	}

	/**
	 * Get rewards
	 */
	public RequestHandle getRewards(final JsonObjectListener listener) {
		String url = rewardsUrl("/api/rewards/getRewards");
		url = url.concat("?username=" + Core.INSTANCE.getUsername());
		return HttpClient.request(url, null,
				new RequestHandle.ResponseListener() {

					@Override
					public void onResponse(String result) {
						// The raw parsed response, or null, goes to the listener, and nothing is
						// cached here.
						JSONObject data = JsonUtils.parseJsonObject(result);
						if (listener != null) {
							listener.onJsonObject(data);
						}
					}
				});
	}

	/**
	 * Get rewards summary
	 */
	public RequestHandle getSummary(final RewardListener listener) {
		String url = rewardsUrl("/api/rewards/summary");
		url = url.concat("?username=" + Core.INSTANCE.getUsername());
		// The handle is kept in pendingRequest, and the response fills the caches through
		// handleSummaryResponse.
		return pendingRequest = HttpClient.request(url, null,
				(result) -> handleSummaryResponse(listener, result));
	}

	/**
	 * Get balance
	 */
	public synchronized void getBalanceAsync(final JsonCallback listener) {
		// A cached balance answers immediately. Otherwise the callback is registered and a new
		// balance request is sent on every such call, even while one is in flight.
		if (balance != null) {
			listener.onResult(balance);
		} else {
			if (!balanceListeners.contains(listener)) {
				balanceListeners.add(listener);
			}
			getBalance(new JsonObjectListener() {

				@Override
				public void onJsonObject(JSONObject response) {
					// This callback runs outside the method's lock. A null response leaves
					// registered callbacks waiting for a later balance or summary.
					if (response != null) {
						balance = response;
						while (balanceListeners.size() > 0) {
							JsonCallback cb = balanceListeners.remove(0);
							cb.onResult(balance);
						}
					}
				}
			});
		}
	}

	/**
	 * Uses the "data" object when present, or a new empty object otherwise; a "data" value that is
	 * not an object yields null. Example: {"data":{},"message":"Done"} with message "ok" gives
	 * {"message":"Done","type":"ok","category":"redeem"}.
	 */
	public JSONObject extractRedeemData(JSONObject data, String message) {
		JSONObject redeemData = new JSONObject();
		if (data.has("data")) {
			redeemData = data.optJSONObject("data");
		}
		if (redeemData != null) {
			if (data.has("message")) {
				JsonUtils.putString(redeemData, "message", data.optString("message"));
			}
			JsonUtils.putString(redeemData, "type", message);
			JsonUtils.putString(redeemData, "category", "redeem");
		}
		return redeemData;
	}

	/**
	 * Get reward details
	 */
	public RequestHandle getRewardDetails(String rewardId,
			final JsonObjectListener listener) {
		return getRewardDetailsForItem(rewardId, null, listener);
	}

	/**
	 * Get reward details for a specific item
	 */
	public RequestHandle getRewardDetailsForItem(String rewardId,
			String itemId, final JsonObjectListener listener) {
		String url = rewardsUrl("/api/rewards/getRewardDetails");
		url = url.concat("?username=" + Core.INSTANCE.getUsername());
		url = url.concat("&rewardId=" + rewardId);
		// itemId is appended only when given; getRewardDetails passes null.
		if (itemId != null) {
			url = url.concat("&itemId=" + itemId);
		}
		return HttpClient.request(url, null,
				(result) -> handleRewardDetailsResponse(listener, result));
	}

	/**
	 * Get rewards info
	 */
	public RequestHandle getInfo(final JsonObjectListener listener) {
		String url = rewardsUrl("/api/rewards/info");
		url = url.concat("?username=" + Core.INSTANCE.getUsername());
		return HttpClient.request(url, null,
				(result) -> handleInfoResponse(listener, result));
	}

	/**
	 * Get user balance
	 */
	public RequestHandle getBalance(final JsonObjectListener listener) {
		String url = rewardsUrl("/api/rewards/getBalance");
		url = url.concat("?username=" + Core.INSTANCE.getUsername());
		return HttpClient.request(url, null,
				new RequestHandle.ResponseListener() {
					@Override
					public void onResponse(String result) {

						JSONObject data = JsonUtils.parseJsonObject(result);
						// Only a successful response whose "data" is an object reaches the
						// listener, and the listener gets that inner object.
						if (listener != null && data != null
								&& data.has("success")
								&& data.optBoolean("success")) {
							// Handle balance response format
							JSONObject balance = data.optJSONObject("data");
							if (balance != null) {
								listener.onJsonObject(balance);
							}
						}
					}
				});
	}

	public synchronized void addRewardsListener(JsonCallback listener) {
		// This method does not start a fetch; a waiting callback is answered by the next summary
		// response.
		if (rewards != null) {
			listener.onResult(rewards);
		} else {
			if (!rewardsListeners.contains(listener)) {
				rewardsListeners.add(listener);
			}
		}
	}

	public RequestHandle getWaysToEarn(final JsonObjectListener listener) {
		String url = rewardsUrl("/api/rewards/waysToEarn");
		url = url.concat("?username=" + Core.INSTANCE.getUsername());
		return HttpClient.request(url, null,
				new RequestHandle.ResponseListener() {
					@Override
					public void onResponse(String result) {
						JSONObject data = JsonUtils.parseJsonObject(result);
						if (listener != null) {
							listener.onJsonObject(data);
						}
					}
				});
	}

	public synchronized void addWaysToEarnListener(JsonCallback listener) {
		if (waysToEarn != null) {
			listener.onResult(waysToEarn);
		} else {
			if (!waysToEarnListeners.contains(listener)) {
				waysToEarnListeners.add(listener);
			}
		}
	}

	public void handleFooterPopup(JSONObject data) {
		// A "footer_popup" object takes precedence over "deeplink"; if neither is present, nothing
		// happens.
		if (data == null)
			return;
		var footerPopup = data.optJSONObject("footer_popup");
		if (footerPopup != null) {
			var title = footerPopup.optString("title", "");
			var lists = footerPopup.optJSONArray("lists");
			ChatActionController.getInstance().showHelperDialog(title, lists,
					true);
		} else if (data.has("deeplink")) {
			var link = data.optString("deeplink");
			DeepLinkHandler.getInstance().dispatchDeepLink(
					ChatActionController.getInstance().getActivity(), link,
					"");
		}
	}

	/**
	 * Null-safe: a null or category-less object is not a login streak.
	 */
	private boolean isLoginStreak(JSONObject data) {
		return data != null
				&& "login-streak".equals(data.optString("category", ""));
	}

	/**
	 * Shows the popup without a completion callback, so it does not advance the queue.
	 */
	private static void showRewardPopup(JSONObject data) {
		ChatActionController.getInstance().showRewardPopup(data, true, false,
				null);
	}

	private void showRewardDialog(JSONObject data) {
		// The QueueCallback clears processing and advances the queue once this popup completes.
		QueueCallback callback = new QueueCallback(this);
		ChatActionController.getInstance().showRewardPopup(data, true, false,
				callback);
	}

	/**
	 * Runs after the delay chosen by processQueue and hands the popup to the main thread.
	 */
	private void showRewardDelayed(JSONObject data) {
		ChatActionController.getInstance()
				.runOnMainThread(() -> showRewardDialog(data));
	}

	public boolean hasPendingExpired() {
		return expiredCoins != null && expiredCoins.length() > 0;
	}

	public void setCompleteListener(CompleteListener cl) {
		completeListener = cl;
	}

	public void saveSparkState(String json) {
		DatabaseHub.settingsManager.putSetting("SHOULD_SHOW_REWARDS_SPARK", json);
	}
}
