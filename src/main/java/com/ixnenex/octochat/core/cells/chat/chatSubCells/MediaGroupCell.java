/*
 * Renders a grouped media message as a 2x2 grid of thumbnail tiles. A centered download overlay
 * over the grid shows the total undownloaded size, the item count and the combined progress.
 * setMessage binds the message: it fills up to four tiles from the group id list, rebuilds the
 * shared state (downloadingMessages, progressByMid, isDownloading) and collects items that have no
 * local file into mediaList. Tapping the overlay asks for media permission and then calls
 * startDownload for each missing item. Download callbacks are posted to the main thread and reach
 * onDownloadProgress, onDownloadComplete or onDownloadFailed; completion saves the local path and
 * rebinds through setMessage. setMessage uses the tiles created in initContext, so it depends on
 * that having run first.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.utils.StringHelper;

import app.util.AppLogger;
import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.call2.FileDownloader;
import app.callback.SyncCallback;
import app.chat.send.ChatController;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.event.CoreResult;
import app.event.DownloadResult;
import app.event.TransferError;
import app.listener.PermissionCallback;
import app.listener.VerificationListener;
import ui.loader.ProgressRingView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid cell for a grouped media message. It implements VerificationListener so that results
 * arriving through onVerified go to the same progress and failure handlers as the direct download
 * callbacks.
 */
public class MediaGroupCell extends BaseView implements VerificationListener {
	private static final String TAG = MediaGroupCell.class.getSimpleName();

	/**
	 * The four tiles in index order 0 to 3. The same order is used when setMessage fills tiles and
	 * when taps are mapped to positions in onItemClick.
	 */
	protected ThumbnailView topLeftView;
	protected ThumbnailView topRightView;
	protected ThumbnailView bottomLeftView;
	protected ThumbnailView bottomRightView;

	public MediaGroupCell(@NonNull Context context) {
		super(context);
	}

	private View backgroundView;
	private FrameLayout downloadContainer;
	private ImageView downloadIcon;
	private TextView mediaInfoText;

	/**
	 * Shows the dim background, the pill and the download icon, and hides the ring; updateProgress
	 * later swaps the icon for the ring. Every view is null-checked because ensureOverlayViews
	 * creates the overlay lazily.
	 */
	private void showDownloadOverlay() {
		if (backgroundView != null) backgroundView.setVisibility(View.VISIBLE);
		if (downloadContainer != null) downloadContainer.setVisibility(View.VISIBLE);
		if (downloadIcon != null) {
			downloadIcon.setImageResource(ThemeHelper.getThemedIcon("download_btn"));
			downloadIcon.setVisibility(View.VISIBLE);
		}
		if (progressView != null) {
			progressView.hide();
		}
	}
	/**
	 * The ring is hidden only when nothing is being downloaded, so an active download keeps its
	 * ring. The icon is reset so the next show starts with the download icon.
	 */
	private void hideDownloadOverlay() {
		if (backgroundView != null) backgroundView.setVisibility(View.GONE);
		if (downloadContainer != null) downloadContainer.setVisibility(View.GONE);


		if (downloadIcon != null) downloadIcon.setImageResource(ThemeHelper.getThemedIcon("download_btn"));
		if (progressView != null && (downloadingMessages == null || downloadingMessages.size() == 0)) {
			progressView.hide();
		}
	}

	// Progress ring shown in the download overlay
	private ProgressRingView progressView;

	/**
	 * Group items with no usable local file that are not deleted; filled by setMessage and walked
	 * by startMissingDownloads.
	 */
	private List<com.ixnenex.model.Message> mediaList;
	/**
	 * Items currently downloading, keyed by mid; an entry is removed when its download completes
	 * or fails.
	 */
	private HashMap<String, com.ixnenex.model.Message> downloadingMessages;
	/**
	 * Percent done for each group id. setMessage seeds every id with 100, so the average falls
	 * only for items that are actually in progress.
	 */
	private HashMap<String, Integer> progressByMid;
	/**
	 * Stops startMissingDownloads from starting a second round while downloads are running;
	 * cleared when the average reaches 100 or no tracked item is left.
	 */
	private boolean isDownloading;

	/**
	 * The bound group message; used for rebinding after completion, for updating its multi-media
	 * entries and for routing taps.
	 */
	private Message message;

	/**
	 * Sizes the pill to its text. For text measuring 80dp the width is 15+15+40+5+80 = 155dp, and
	 * the text is capped at 120dp, so the pill is at most 190dp wide. The 50dp height together
	 * with the 25dp outline radius makes round ends. Returns early until ensureOverlayViews has
	 * created all four views.
	 */
	private void layoutDownloadOverlay() {
		if (downloadContainer == null || mediaInfoText == null || downloadIcon == null || progressView == null) return;

		final int LEFT_SECTION_WIDTH = dpToPx(40);
		final int ICON_SIZE = dpToPx(25);
		final int HEIGHT = dpToPx(50);
		final int PAD = dpToPx(5);

		// Horizontal padding inside the container
		final int H_PAD = dpToPx(15);

		// Unconstrained measure gives the natural single-line width before the cap is applied.
		mediaInfoText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int textWidth = mediaInfoText.getMeasuredWidth();

		// Cap text width at 120dp
		int maxTextWidth = dpToPx(120);
		if (textWidth > maxTextWidth) {
			textWidth = maxTextWidth;
		}

		final int CONTAINER_WIDTH = (H_PAD * 2) + LEFT_SECTION_WIDTH + PAD + textWidth;

		// Center the container
		FrameLayout.LayoutParams container = new FrameLayout.LayoutParams(CONTAINER_WIDTH, HEIGHT);
		container.gravity = Gravity.CENTER;
		downloadContainer.setLayoutParams(container);

		// Progress view fills the 40x40 left section
		FrameLayout.LayoutParams pv = new FrameLayout.LayoutParams(LEFT_SECTION_WIDTH, LEFT_SECTION_WIDTH);
		pv.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		pv.setMarginStart(H_PAD);
		progressView.setLayoutParams(pv);
		progressView.setRingDimensions(40, 5, 9);

		// Icon centered within the left section
		FrameLayout.LayoutParams icon = new FrameLayout.LayoutParams(ICON_SIZE, ICON_SIZE);
		icon.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		// Centers the 25dp icon inside the 40dp left section, so it starts about 15 + 7.5dp from
		// the pill's start edge.
		icon.setMarginStart(H_PAD + (LEFT_SECTION_WIDTH - ICON_SIZE) / 2);
		downloadIcon.setLayoutParams(icon);

		// TextView positioned after the left section + padding
		FrameLayout.LayoutParams tv = new FrameLayout.LayoutParams(textWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		tv.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		// The text starts 60dp in, past the start padding, the ring section and the gap.
		tv.setMarginStart(H_PAD + LEFT_SECTION_WIDTH + PAD);
		mediaInfoText.setLayoutParams(tv);

		// Center the text
		mediaInfoText.setGravity(Gravity.CENTER);
	}

	// Layout thumbnails in a 2x2 grid
	private void layoutThumbnails() {
		// Full view for the whole group
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// 12dp margins around the grid

		int paddingStart = dpToPx(12);
		int paddingEnd = dpToPx(12);
		int paddingTop = dpToPx(12);
		int paddingBottom = dpToPx(12);

		// Each tile is half of a 248dp grid
		final int TILE_SIZE = dpToPx(248) / 2;

		// Top left
		FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(TILE_SIZE, TILE_SIZE);
		tl.setMarginStart(paddingStart);
		tl.topMargin = paddingTop;
		tl.gravity = Gravity.TOP | Gravity.START;
		topLeftView.setLayoutParams(tl);

		// Top right
		FrameLayout.LayoutParams tr = new FrameLayout.LayoutParams(TILE_SIZE, TILE_SIZE);
		tr.setMarginEnd(paddingEnd);
		tr.topMargin = paddingTop;
		tr.gravity = Gravity.TOP | Gravity.END;
		topRightView.setLayoutParams(tr);

		// Bottom left
		FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(TILE_SIZE, TILE_SIZE);
		bl.gravity = Gravity.BOTTOM | Gravity.START;
		bl.bottomMargin = paddingBottom;
		bl.setMarginStart(paddingStart);
		bottomLeftView.setLayoutParams(bl);

		// Bottom right
		FrameLayout.LayoutParams br = new FrameLayout.LayoutParams(TILE_SIZE, TILE_SIZE);
		br.gravity = Gravity.BOTTOM | Gravity.END;
		br.setMarginEnd(paddingEnd);
		br.bottomMargin = paddingBottom;

		bottomRightView.setLayoutParams(br);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		// Create 4 thumbnail views
		topLeftView = new ThumbnailView(context);
		// The outline reads the live width and height, so the rounded clip follows any later
		// resize.
		topLeftView.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
			}
		});
		topLeftView.setClipToOutline(true);
		addView(topLeftView);

		topRightView = new ThumbnailView(context);
		topRightView.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
			}
		});
		topRightView.setClipToOutline(true);
		addView(topRightView);

		bottomLeftView = new ThumbnailView(context);
		bottomLeftView.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
			}
		});
		bottomLeftView.setClipToOutline(true);
		addView(bottomLeftView);

		bottomRightView = new ThumbnailView(context);
		bottomRightView.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
			}
		});
		bottomRightView.setClipToOutline(true);
		addView(bottomRightView);

		// Invoke layout
		layoutThumbnails();
	}

	/**
	 * Checks the network first and only shows an alert if it is unavailable. Then, for each
	 * mediaList item, it skips files that exist locally with a non-zero length and registers and
	 * starts the rest. The final check uses the whole map, so items still pending from setMessage
	 * keep the overlay shown.
	 */
	protected void startMissingDownloads() {
		if (!ChatActionController.getInstance().isNetworkAvailable()) {
			App.instance.showAlertPopup(localize("no_connection_found"));
			return;
		}

		if (message == null || isDownloading == true) return;
		if (downloadingMessages == null) downloadingMessages = new HashMap<>();
		if (downloadListeners == null) downloadListeners = new HashMap<>();
		if (mediaList == null || mediaList.size() <= 0) return;
		// Show overlay while the missing media is downloaded
		showDownloadOverlay();
		for (com.ixnenex.model.Message m : mediaList) {
			String filePath = MessageBodyHelper.getLocalPath(m);
			// A path starting with "http" is a remote URL and not a local file, so that item
			// counts as missing.
			if (filePath != null && !filePath.startsWith("http")) {
				File file = new File(filePath);
				if (file.exists() && file.length() > 0) {
					continue;
				}
			}
			// Registered before startDownload so that the first progress callback finds the mid in
			// the map.
			downloadingMessages.put(m.getMid(), m);
			isDownloading = true;
			startDownload(m);
		}
		if (downloadingMessages == null || downloadingMessages.size() == 0) {
			hideDownloadOverlay();
		}
	}

	/**
	 * Downloads only after the permission callback reports it was granted; a denial leaves the
	 * overlay as it is.
	 */
	protected void download() {
		PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
			@Override
			public void onResult(boolean granted) {
				if (granted) {
					startMissingDownloads();
				}
			}
		});
	}
	/**
	 * Creates each overlay view only when it is null, so repeated calls are harmless, and re-runs
	 * the layout every time. The background goes on the cell, and the icon, text and ring go
	 * inside the pill; the ring is added last and draws above the icon. Tapping the pill starts
	 * download().
	 */
	protected void ensureOverlayViews() {
		if (backgroundView == null) {
			backgroundView = new View(getContext());
			backgroundView.setBackgroundColor(getColor("search_container_bg"));
			FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			backgroundView.setLayoutParams(bgLp);
			addView(backgroundView);
		}
		if (downloadContainer == null) {
			downloadContainer = new FrameLayout(getContext());
			downloadContainer.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(25));
				}
			});
			downloadContainer.setClipToOutline(true);
			addView(downloadContainer);
			downloadContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					download();
				}
			});
			downloadContainer.setSoundEffectsEnabled(false);
		}
		if (downloadIcon == null) {
			downloadIcon = new ImageView(getContext());
			downloadIcon.setImageResource(ThemeHelper.getThemedIcon("download_btn"));
			downloadContainer.addView(downloadIcon);
		}
		if (mediaInfoText == null) {
			mediaInfoText = new TextView(getContext());
			applyFont(mediaInfoText, 0, 12, getColor("about_color"));
			downloadContainer.addView(mediaInfoText);
		}
		if (progressView == null) {
			progressView = new ProgressRingView(getContext());
			downloadContainer.addView(progressView);
		}
		layoutDownloadOverlay();
	}
	/**
	 * Rebinds the whole cell and also serves as the refresh after a completed download. A null
	 * message, or one without an original database message, returns early and leaves the previous
	 * state in place. In selection mode the tiles get no click listener.
	 */
	public void setMessage(Message msg) {
		if (msg == null || msg.getOriginalDbMessage() == null) {
			return;
		}

		if (ChatContactManager.getInstance().isInSelectionMode()) {
			topLeftView.setOnClickListener(null);
			topRightView.setOnClickListener(null);
			bottomLeftView.setOnClickListener(null);
			bottomRightView.setOnClickListener(null);
		}
		else {
			topLeftView.setOnClickListener(view -> onTopLeftClick(view));
			topRightView.setOnClickListener(view -> onTopRightClick(view));
			bottomLeftView.setOnClickListener(view -> onBottomLeftClick(view));
			bottomRightView.setOnClickListener(view -> onBottomRightClick(view));
		}

		// Runs before the state maps are replaced, so its ring check still sees the previous
		// download map.
		hideDownloadOverlay();
		message = msg;
		com.ixnenex.model.Message m = msg.getOriginalDbMessage();
		mediaList = new ArrayList<>();
		downloadingMessages = new HashMap<>();
		progressByMid = new HashMap<>();
		isDownloading = false;
		int bg;
		final Contact sender = MessageBodyHelper.resolveSender(m);
		// A known sender who is not the current user means an incoming message; a null sender gets
		// the outgoing color.
		if (sender != null && !ChatContactManager.getInstance().isCurrentUser(sender)) {
			bg = getColor("file_incoming_bg");
		} else {
			bg = getColor("file_outgoing_bg");
		}
		topLeftView.setBackgroundColor(bg);
		topRightView.setBackgroundColor(bg);
		bottomLeftView.setBackgroundColor(bg);
		bottomRightView.setBackgroundColor(bg);

		JSONObject multiMediaMap = msg.getMultiMediaMap();
		JSONArray relativeGroupIds;
		relativeGroupIds = JsonUtils.parseJsonArray(msg.getMessageRelativeGroupIDs());
		// With 7 ids, moreCount is 3 and the bottom-right tile shows that number; only the first 4
		// tiles are filled.
		if(relativeGroupIds != null && relativeGroupIds.length() > 0) {
			int count = relativeGroupIds.length();
			int moreCount = count - 4;
			if(moreCount > 0) {
				bottomRightView.showCountLabel(moreCount);
			}
			else {
				bottomRightView.hideCountLabel();
			}
			count = count < 4 ? count : 4;

			List<ThumbnailView> thumbnails = new ArrayList<>();
			thumbnails.add(topLeftView);
			thumbnails.add(topRightView);
			thumbnails.add(bottomLeftView);
			thumbnails.add(bottomRightView);
			int impressionsCount = m.getImpressionsCount();
			if(multiMediaMap != null) {
				// Tile i gets the item for the i-th id when the map holds it. Every filled tile
				// except the last hides its status icon, so with 3 items tiles 0 and 1 hide theirs
				// and only tile 2 keeps one.
				for(int i = 0; i < multiMediaMap.length(); i ++) {
					String mid = relativeGroupIds.optString(i);
					if (multiMediaMap.has(mid)) {
						com.ixnenex.model.Message groupItem = (com.ixnenex.model.Message) multiMediaMap.opt(mid);
						groupItem.setImpressionsCount(impressionsCount);
						if(i < count) {
							thumbnails.get(i).setMessage(groupItem);
							if(i < count - 1) {
								thumbnails.get(i).hideStatusIcon();
							}
						}
					}
				}
			}
			// Channel messages skip the download overlay entirely.
			if (!m.isChannelMessage()) {
				int s = 0;
				for (int i = 0; i < relativeGroupIds.length(); i++) {
					String mid = relativeGroupIds.optString(i);
					// Seeding with 100 gives averages such as four ids with one at 40: (3*100 +
					// 40) / 4 = 85.
					progressByMid.put(mid, 100);
					if (multiMediaMap != null && multiMediaMap.has(mid)) {
						com.ixnenex.model.Message groupItem = (com.ixnenex.model.Message) multiMediaMap.opt(mid);
						if (MessageBodyHelper.isMediaMessage(groupItem)) {
							// An item still pending in ChatManager or FileDownloader is tracked
							// again, so a rebound cell picks up its stored progress.
							if (ChatManager.getInstance().isMessagePending(mid) || FileDownloader.hasEntry(mid)) {
								isDownloading = true;
								downloadingMessages.put(mid, groupItem);
								if (!StringHelper.isNullOrEmptyString(groupItem.getProgressStatus())) {
									progressByMid.put(mid, Integer.parseInt(groupItem.getProgressStatus()));
								}
								ensureOverlayViews();
							}
							String filesize = MessageBodyHelper.getFileSize(groupItem);
							// Only items with no local file that are not marked deleted count
							// toward the size and mediaList; the size is added only when it parses
							// as a long.
							if (!MessageBodyHelper.isLocalFileAvailable(groupItem) && !groupItem.isMarkDeleted() && !groupItem.getIsDeleted()) {
								if (mediaList != null) {
									if (JsonUtils.isLong(filesize)) s += Long.parseLong(filesize);
									mediaList.add(groupItem);
							   }
							}
						}
					}
				}
				if (mediaList != null && mediaList.size() > 0) {
					int mediaCount = mediaList.size();
					ensureOverlayViews();
					String size = "";
					if (s > 0) {
						// For s = 3,500,000 this gives k = 3417 and mb = 3, so the label reads "3
						// MB, 2 Media". Under 1 KB the size part is empty and the label reads ", 2
						// Media".
						int k = s / 1024; // KB
						int mb = k / 1024; // MB
						if (mb > 0) size += String.valueOf(mb) + " MB";
						else if (k > 0) size += String.valueOf(k) + " KB";
					}
					size = size + ", " + mediaCount + " Media";
					mediaInfoText.setText(size);
					downloadContainer.setBackgroundColor(bg);
					showDownloadOverlay();
					// Taken together, the two branches run updateProgress when isDownloading is
					// set or the download map is not empty.
					if (!isDownloading && (downloadingMessages != null && downloadingMessages.size() > 0)) {
						updateProgress();
					}
					else if (isDownloading) {
						updateProgress();
					}
					layoutDownloadOverlay();
				}
				else {
					hideDownloadOverlay();
				}
			} else {
				hideDownloadOverlay();
			}
		}
		// Reapplies the tile layout params after rebinding.
		layoutThumbnails(); // In case size changes
	}

	/**
	 * Moves the progress handling onto the main thread before it touches any views.
	 */
	protected void postDownloadProgress(DownloadResult result) {
		postToMainThread(() -> onDownloadProgress(result));
	}

	/**
	 * Averages progressByMid, hides the download icon and shows the ring. For 100 and 50 the ring
	 * shows 75. When the total reaches count * 100, it clears isDownloading and hides the overlay.
	 */
	private void updateProgress() {
		if (progressView == null) return;

		// while downloading, don't show the download icon
		if (downloadIcon != null && downloadIcon.getVisibility() == View.VISIBLE) {
			downloadIcon.setVisibility(View.GONE);
		}
		if (progressView.isHidden())
			progressView.show();
		if (progressByMid != null && progressByMid.size() > 0) {
			//lets find the average
			int count = progressByMid.size();
			int total = 0;
			for (Integer progress : progressByMid.values()) {
				total += progress;
			}
			progressView.setProgress((float) total / count);
			if (total >= (count * 100)) {
				//we are done!
				isDownloading = false;
				hideDownloadOverlay();
			}
		}


	}

	/**
	 * Results coming through the VerificationListener path are forwarded to the shared handler.
	 */
	@Override
	public void onVerified(boolean postResult, CoreResult postObject, TransferError failedObject) {
		handleDownloadEvent(postResult, postObject, failedObject);
	}

	/**
	 * Ignores events that arrive before setMessage has created the map. A success is acted on only
	 * when it carries a DownloadResult; a failure is posted to the main thread.
	 */
	private void handleDownloadEvent(boolean postResult, CoreResult postObject, TransferError failedObject) {
		if (downloadingMessages == null) {
			AppLogger.debug(TAG, "mdownloading map is null!!");
			return;
		}

		if (postResult) {
			if (postObject instanceof DownloadResult) {
				postDownloadProgress((DownloadResult) postObject);
			}
		} else {
			postToMainThread(() -> onDownloadFailed(failedObject));
		}
	}


	private HashMap<String, VerificationListener> downloadListeners;

	/**
	 * Turns the SyncCallback into results for this cell. onCountChanged reports progress with
	 * range as the percent, onStatusChanged reports a failure with its status code, and
	 * onNameChanged reports completion with the local path and 100. onRangeUpdated is ignored.
	 * Each result is posted to the main thread.
	 */
	protected void startDownload(com.ixnenex.model.Message m) {
		final com.ixnenex.model.Message mediaMessage = m;
		ChatController.getInstance().downloadMedia(m, false, new SyncCallback() {
			@Override
			public void onCountChanged(String srcId, int range) {
				// The null local path keeps onDownloadProgress from treating this as completion.
				DownloadResult result = new DownloadResult(mediaMessage.getChatUser(), mediaMessage.getMid(), null, range);
				postToMainThread(() -> handleProgress(result));
			}

			@Override
			public void onRangeUpdated(String srcId, int maxCount, int range) {}

			@Override
			public void onStatusChanged(String srcId, int statusCode) {
				TransferError tError = new TransferError(mediaMessage.getChatUser(), mediaMessage.getMid(), statusCode);
				postToMainThread(() -> handleFailure(tError));
			}

			@Override
			public void onNameChanged(String srcId, String indexChanged) {
				AppLogger.error(TAG, "mediaDownloaded!!!!\n" + indexChanged);
				// Completion goes straight to onDownloadComplete, not through onDownloadProgress.
				DownloadResult result = new DownloadResult(mediaMessage.getChatUser(), mediaMessage.getMid(), indexChanged, 100);
				postToMainThread(() -> handleComplete(mediaMessage, result));
			}

			private void handleComplete(com.ixnenex.model.Message mediaMessage, DownloadResult result) {
				onDownloadComplete(mediaMessage, result);
			}

			private void handleFailure(TransferError tError) {
				onDownloadFailed(tError);
			}

			private void handleProgress(DownloadResult result) {
				postDownloadProgress(result);
			}
		});
	}

	/**
	 * Ignores mids that are not tracked, for example after a rebind cleared the map. It updates
	 * the item's progress string, progressByMid, the ring average and the matching multi-media
	 * entry. It finishes the download only when a local path is present and the progress is at
	 * least 100.
	 */
	private void onDownloadProgress(DownloadResult result) {
		String mid = result.getMid();
		if (downloadingMessages.size() == 0) AppLogger.debug(TAG, "mdownloading size is 0!!");
		if (!downloadingMessages.containsKey(mid)) {
			AppLogger.debug(TAG, "map does not have=" + mid);
			return;
		}

		com.ixnenex.model.Message m = downloadingMessages.get(mid);
		if (m == null) return;

		// Turns on progress display on all four tiles, not just the one whose item is downloading.
		topLeftView.setProgressVisible(true);
		topRightView.setProgressVisible(true);
		bottomLeftView.setProgressVisible(true);
		bottomRightView.setProgressVisible(true);


		int progress = result.getProgress();
		String progressMsg = String.format("msgID = %s \n %d", mid, progress);
		AppLogger.debug(TAG, progressMsg);
		m.setProgressStatus(String.valueOf(progress));
		progressByMid.put(mid, progress);


		// local path of the downloaded file, set once the download finished
		final String localUrl = result.getLocalPath();


		updateProgress();

		AppLogger.debug(TAG, "localUrl=" + localUrl);
		// store the download progress on the multi media entry
		if (message != null) {
			JSONObject multiMedia = message.getMultiMediaMap();
			if (multiMedia != null) {
				if (multiMedia.has(mid)) {
					// get multi media object from json object
					Object object = multiMedia.opt(mid);
					if (object instanceof com.ixnenex.model.Message) {
						com.ixnenex.model.Message messageMM = (com.ixnenex.model.Message) object;
						messageMM.setProgressStatus(String.valueOf(progress));
						messageMM.setIsUploading(3);
					}
				}
			}
		}
		// handle finished download
		if (localUrl != null && progress >= 100) {
			onDownloadComplete(m, result);
		}
	}

	/**
	 * Finds the chat view from ChatContactManager, or through the navigation if that has none, and
	 * forwards the tapped tile position with the group message unless selection mode is active.
	 */
	public void onItemClick(int position) {
		// Handle click for specific position
		ChatView chatView = ChatContactManager.getInstance().chatView;
		if (chatView == null && ChatActionController.getInstance().getNavigation() != null) {
			chatView = (ChatView) ChatActionController.getInstance().getNavigation().findViewByClass(ChatView.class);
		}
		if (chatView != null && !ChatContactManager.getInstance().isInSelectionMode()) {
			chatView.onMessageClick(message, position);
		}
	}

	private void onTopLeftClick(View view) {
		onItemClick(0);
	}

	private void onTopRightClick(View view) {
		onItemClick(1);
	}

	private void onBottomLeftClick(View view) {
		onItemClick(2);
	}

	private void onBottomRightClick(View view) {
		onItemClick(3);
	}

	/**
	 * Requires a bound message. Steps in order: clear the pending entry, stop tracking the mid,
	 * store the path on the multi-media entry, save it to the repository, rebind (which rebuilds
	 * mediaList without this item), add the file to the gallery, mark the item seen if its chat
	 * exists, then refresh the adapter.
	 */
	private void onDownloadComplete(com.ixnenex.model.Message m, DownloadResult result) {
		String mid = m.getMid();
		String url = result.getLocalPath();

		ChatManager.getInstance().removePendingMessageById(mid);

		if (downloadingMessages != null) {
			downloadingMessages.remove(mid);
		}

		JSONObject multiMedia = message.getMultiMediaMap();
		if (multiMedia != null) {
			Object mediaObj = multiMedia.opt(m.getMid());
			com.ixnenex.model.Message media = (com.ixnenex.model.Message) mediaObj;
			if (MessageBodyHelper.isMediaMessage(media)) {
				media.setIsUploading(4);
				media.setLocalPath(url);
			}
		}

		MessageRepository sqlManager = DatabaseHub.messageRepository;
		// Saved so that later binds find the local path in the stored message.
		com.ixnenex.model.Message downloadedMessage = sqlManager.getActiveMessageById(mid);
		if (downloadedMessage != null) {
			downloadedMessage.setLocalPath(url);
			sqlManager.updateMessage(downloadedMessage);
		}

		// update views, at the end we can tick the seen status
		setMessage(message);
		// Adds the downloaded file to the gallery for the chat user the result belongs to.
		PermissionsManager.getInstance().addImageToGalleryDefault(result.getLocalPath(), result.getChatUser());

		AItem chatItem = ChatManager.getInstance().getChat(result.getChatUser());
		if (chatItem != null) {
			Date tStartAddressCheck = new Date();
			new ChatController().updateMessageStatus(m.getChatUser(), mid, "seen", null);
			AppLogger.logTiming(tStartAddressCheck, "PictureCell");
		}
		m.setStatus("S");
		PermissionsManager.getInstance().readAppActivity();
		ChatView chatView = ChatContactManager.getInstance().chatView;
		if (chatView != null) {
			AItem currentItem = chatView.getCurrentChat();
			// The adapter is updated only when the open chat has the same id as the download's
			// chat.
			if (chatItem != null && currentItem != null && currentItem.getId() != null && currentItem.getId().equals(chatItem.getId())) {
				MessagesListAdapter adapter = ChatContactManager.getInstance().messagesAdapter;
				if (adapter != null)
					adapter.update(message);
			}
		}
	}

	/**
	 * Only failures for tracked mids are handled. The item is marked -1, dropped from tracking,
	 * isDownloading is recomputed, and the overlay is shown again with its download icon so a tap
	 * retries. Only error code 21 adds the not-found toast.
	 */
	private void onDownloadFailed(TransferError transferError) {
		if (transferError == null) {
			return;
		}
		String mid = transferError.getMid();

		if (downloadingMessages != null && downloadingMessages.containsKey(mid)) {
			com.ixnenex.model.Message m = downloadingMessages.get(mid);
			if (m != null) {
				m.setProgressStatus("-1");
				ChatManager.getInstance().removePendingMessageById(mid);
				if (downloadingMessages != null) {
					downloadingMessages.remove(mid);
				}
				isDownloading = downloadingMessages.size() > 0;
				showDownloadOverlay();
			}

			if (transferError.getErrorCode() == 21) {
				postToMainThread(() -> showMediaNotFound());
			}
		}
	}

	private void showMediaNotFound() {
		ChatActionController.getInstance().showToast(localize("media_not_found"));
	}

	// Inner class for media thumbnail
	public class ThumbnailView extends MediaMessageCell {
		public ThumbnailView(@NonNull Context context) {
			super(context);
		}

		@Override
		protected void ensureViews() {
			super.ensureViews();
			// The group overlay offers the download, so each tile's retry button stays hidden.
			retryButton.hide();
		}

		@Override
		protected void handleTransferProgress(DownloadResult result) {

		}

		/**
		 * After the local path is saved, refresh the whole group with the updated message.
		 */
		@Override
		protected void saveLocalPath(DownloadResult downloadResult) {
			super.saveLocalPath(downloadResult);
			MediaGroupCell.this.setMessage(MediaGroupCell.this.message);
		}

		@Override
		protected void showRetryButton() {
			
		}

		/**
		 * Shows the group overlay whenever a tile is bound. When called from the group's
		 * setMessage, the branch that runs after the tiles are filled settles the final
		 * visibility.
		 */
		@Override
		public void setMessage(com.ixnenex.model.Message msg) {
			super.setMessage(msg);
			showDownloadOverlay();
		}

		@Override
		protected void initContext(Context context) {
			super.initContext(context);
		}
	}
}
