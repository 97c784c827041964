/*
 * Displays an image or video chat message as a rounded thumbnail with overlay controls for
 * downloading, upload progress and retrying a failed send. setMessage is the entry point. For the
 * user's own messages, or when no sender resolves, it reconciles upload state from the isUploading
 * code, the status letter, pending transfers and a 30 MB size check. For other senders it may
 * subscribe to ChatController, and in both cases it then chooses between a download button, a
 * progress ring and a thumbnail. ensureViews creates the overlay views lazily, and every path
 * shares them. Transfer callbacks are posted to the main thread and matched against the bound
 * message's mid, so a rebound cell ignores events meant for another message.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.model.UnsentChannelMessage;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.ProgressOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.utils.MediaFileUtils;

import java.io.File;

import app.call2.FileDownloader;
import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;

import app.callback.CompletionCallback;
import app.callback.SyncCallback;

import net.gochat.app.R;

import org.jivesoftware.smack.util.StringUtils;

import app.chat.send.ChatController;

import app.event.CoreResult;
import app.event.DownloadResult;
import app.event.ErrorResponse;
import app.event.TransferError;

import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;

import app.listener.OutcomeListener;
import app.listener.PermissionCallback;
import app.listener.VerificationListener;

import app.channel.ChannelMessageSender;
import app.config.ThemeHelper;
import app.error.DebugLog;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.util.Logger2;
import ui.loader.ProgressRingView;

public class MediaMessageCell extends ChatCellBase implements MediaTransfer.TransferListener, SyncCallback {

    private static final String TAG = MediaMessageCell.class.getSimpleName();
    protected ImageView thumbnail;
    protected TextView countLabel;

    protected ImageView playButton;
    protected View timeBackground;
    /**
     * Overlay pinned to the bottom end of the thumbnail by layoutChildren; setMessage gives it the
     * bound message and its overlay style.
     */
    protected MessageBubbleCell statusIcon;
    protected DownloadButton downloadButton;
    protected ProgressRingView progressView;
    protected ProgressOverlay percentView;
    protected IconButton retryButton;

    /**
     * Set from outside through setChatId; used to look up the chat for status updates, as the
     * target of deleteMessageAndNotify, and as the gallery bucket when saving media.
     */
    protected String chatId;
    /**
     * Path or URL last loaded into the thumbnail; updateThumbnail compares against it, ignoring
     * case, so the same file is not reloaded on every progress event.
     */
    protected String imageUrl;
    /**
     * Registered through ChatManager.registerMediaCallback whenever setMessage finds the message
     * still pending in ChatManager. A successful DownloadResult is routed into the progress
     * handling. A failure resets to the download button and drops the pending entry so a later
     * bind does not resume a dead transfer.
     */
    protected VerificationListener transferListener = new VerificationListener() {
        private void handleVerified(boolean success, CoreResult result, TransferError error) {
            // The callback can arrive before any overlay was built for this cell, and the branches
            // below touch the ring and button.
            if (progressView == null || downloadButton == null)
                ensureViews();

            if (success) {
                if (result instanceof DownloadResult) {
                    DownloadResult downloadResult = (DownloadResult) result;
                    handleTransferProgress(downloadResult);
                }

            } else {
                resetAfterError(error);
                ChatManager.getInstance().removePendingMessage(message);
                showDownloadButton();
            }
        }

        @Override
        public void onVerified(boolean success, CoreResult result, TransferError error) {
            // The verifier may call back on a worker thread, and all handling touches views, so
            // the work is posted to the main thread.
            postToMainThread(() -> handleVerified(success, result, error));
        }
    };

    public MediaMessageCell(@NonNull Context context) {
        super(context);
    }

    /**
     * Reached from onFinished with the transfer's request key. When it matches the bound message,
     * all overlays are hidden and the retry button is shown; showRetryButton hides everything
     * again itself, so only the retry button remains visible.
     */
    private void onMessageRemoved(String mid) {
        if (message != null && mid != null && mid.equals(message.getMid())) {
            ensureViews();
            percentView.hide();
            progressView.hide();
            downloadButton.hide();

            showRetryButton();
        }
    }

    /**
     * Reached from onStarted. Only video messages react: the path becomes both the local path and
     * the file URL, isUploading becomes 1, the cell rebinds through setMessage to redraw, and the
     * cell registers as a Core upload delegate so that onUploadProgress starts arriving.
     */
    private void handleUploadStarted(String mid, String path) {
        String msgId = message != null ? message.getMid() : null;
        if (msgId != null && msgId.equals(mid)) {
            if ("video".equals(message.getMsgType())) {
                message.setLocalPath(path);
                message.setIsUploading(1);
                message.setFileUrl(path);
                setMessage(message);
                Core.INSTANCE.addUploadProgressDelegate(this);
            }
        }
    }

    /**
     * Events whose message id is null pass the filter; only a non-null id that differs from the
     * bound mid is dropped.
     */
    private void onTransferUpdate(DownloadResult ev) {
        if (ev == null || message == null)
            return;

        String msgId = ev.getMessageId();
        String currentMsgId = message.getMid();
        if (msgId != null && !msgId.equals(currentMsgId))
            return;

        // Two cases are handled. A missing local path with a percent from 0 to 99 moves the ring,
        // so 40 draws 40. A local path with a percent of 100 or more is a finished download. Every
        // other combination changes nothing, such as a percent of -1, or 100 without a path.
        int percent = ev.getProgress();
        String localPath = ev.getLocalPath();
        if (localPath == null && percent != -1 && percent < 100) {
            showProgress();
            progressView.setProgress(percent);

        } else if (localPath != null && percent >= 100) {
            showProgress();
            progressView.setProgress(percent);
            showPlayForVideo();
            ChatManager.getInstance().removePendingMessage(message);
            saveLocalPath(ev);
            // The status is marked "S" locally, and ChatController is told the message was seen
            // only when a chat exists for chatId.
            message.setStatus("S");
            AChat chat = ChatManager.getInstance().getChat(chatId);
            if (chat != null) {
                String msgID = message.getMid();
                String chatUser = message.getChatUser();
                new ChatController().updateMessageStatus(chatUser, msgID, "seen", null);
            }

            PermissionsManager.getInstance().readAppActivity();
        }
    }

    /**
     * Reached from onProgress. The float percent is truncated for display, so 42.7 is shown as
     * "42%".
     */
    private void updateUploadProgress(String mid, float percent) {
        String msgId = message != null ? message.getMid() : null;
        if (msgId != null && msgId.equals(mid)) {
            if (percentView == null)
                ensureViews();

            if (percentView.isHidden())
                percentView.show();
            String value = (int) percent + "%";
            percentView.setProgress(value);
        }
    }

    /**
     * The ring is reset to 0 and shown only when it is hidden, so a ring that is already animating
     * keeps its current value.
     */
    private void showUploading() {
        message.setIsUploading(1);
        if (progressView == null)
            ensureViews();

        if (progressView.isHidden()) {
            progressView.setProgress(0f);
            progressView.show();
        }
    }

    /**
     * The event's own path is preferred, and the localPath argument is used only when the event
     * carries none or an empty one.
     */
    private void updateThumbnail(DownloadResult ev, String localPath) {
        String path = ev.getLocalPath();
        if (path == null || path.isEmpty())
            path = localPath;

        if (!path.equalsIgnoreCase(imageUrl)) {
            imageUrl = path;
            ImageLoader.loadWithEmptySignature(path, thumbnail);
        }
    }

    /**
     * Every view is null-checked, so this is callable before ensureViews has run; the play button,
     * thumbnail and count label are not touched.
     */
    public void hideAllViews() {
        if (progressView != null)
            progressView.hide();
        if (percentView != null)
            percentView.hide();
        if (downloadButton != null)
            downloadButton.hide();
        if (retryButton != null)
            retryButton.hide();
    }

    public void hideStatusIcon() {
        if (statusIcon != null)
            statusIcon.setImpressionVisible(false);
    }

    /**
     * Only the download button and the ring are hidden here; the percent overlay and the retry
     * button keep their visibility.
     */
    public void hideProgressViews() {
        if (downloadButton != null)
            downloadButton.hide();
        if (progressView != null)
            progressView.hide();
    }

    // Passing true hides the progress ring, false shows it.
    public void setProgressVisible(boolean visible) {
        if (progressView != null) {
            if (visible)
                progressView.hide();
            else
                progressView.show();
        }
    }

    /**
     * Hides the dimmed background and the "+N" text created by showCountLabel; both stay attached
     * for reuse.
     */
    public void hideCountLabel() {
        if (timeBackground != null)
            timeBackground.setVisibility(GONE);

        if (countLabel != null)
            countLabel.setVisibility(GONE);
    }

    /**
     * Each overlay is built at most once and added in this order, so under FrameLayout drawing the
     * retry button sits above the percent overlay, which sits above the ring and the download
     * button. The percent overlay and the retry button start hidden. The download button and the
     * ring are left visible, so callers follow with hideProgressViews or showProgress.
     */
    protected void ensureViews() {
        if (downloadButton == null) {
            int width = dpToPx(100);
            int height = dpToPx(50);
            downloadButton = new DownloadButton(getContext());
            downloadButton.setIcon(ThemeHelper.getThemedIcon("download_btn"), 0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;
            downloadButton.setLayoutParams(params);
            addView(downloadButton);
        }

        if (progressView == null) {
            int size = dpToPx(50);
            progressView = new ProgressRingView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER;
            progressView.setLayoutParams(params);
            progressView.setRingDimensions(50, 5, 10);
            // Tapping the running ring cancels the download through cancelDownload.
            progressView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDownload();
                }
            });
            addView(progressView);
        }

        if (percentView == null) {
            int size = dpToPx(35);
            percentView = new ProgressOverlay(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER;
            percentView.setLayoutParams(params);
            addView(percentView);
            percentView.hide();
        }

        if (retryButton == null) {
            retryButton = new IconButton(getContext());
            retryButton.setIconResource(R.drawable.upload_btn, 0);
            retryButton.setFilterColor(getColor("app_bg"));
            retryButton.setupSkinColor(0x7f000000);
            retryButton.setBackgroundVisible(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(100), dpToPx(50));
            params.gravity = Gravity.CENTER;
            retryButton.setLayoutParams(params);
            retryButton.setIconAndText(dpToPx(100), dpToPx(24), 0, localize("retry_en"));
            // Tapping the retry button resends the bound message through retrySend.
            retryButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView view) {
                    retrySend();
                }
            });
            addView(retryButton);
            retryButton.hide();
        }
    }

    @Override
    public void onNameChanged(String mid, String localPath) {
        if (message != null && message.getMid() != null && mid != null && mid.equals(message.getMid())) {
            DownloadResult ev = new DownloadResult(message.getChatUser(), message.getMid(), localPath, 100);
            postToMainThread(() -> finishDownload(ev));
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        thumbnail.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Rounded 12 dp corners on the current view size; combined with setClipToOutline
                // the image itself is clipped, not just its shadow.
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
            }
        });
        thumbnail.setClipToOutline(true);
        addView(thumbnail);

        playButton = new ImageView(getContext());
        playButton.setImageResource(ThemeHelper.getThemedIcon("play_video_button"));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(25), dpToPx(25));
        params.gravity = Gravity.CENTER;
        playButton.setLayoutParams(params);
        addView(playButton);
        playButton.setVisibility(GONE);

        statusIcon = new MessageBubbleCell(context);
        statusIcon.setupImageColor(getColor("app_bg"));
        addView(statusIcon);

        layoutChildren();
    }

    /**
     * Runs again at the end of every setMessage, so the thumbnail fills the cell and the status
     * overlay stays at the bottom end with 8 dp and 7 dp margins.
     */
    protected void layoutChildren() {
        int rightMargin = dpToPx(8);
        int bottomMargin = dpToPx(7);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        thumbnail.setLayoutParams(params);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.setMarginEnd(rightMargin);
        params2.bottomMargin = bottomMargin;
        params2.gravity = Gravity.BOTTOM | Gravity.END;
        statusIcon.setLayoutParams(params2);
    }

    /**
     * The placeholder stays -1 unless the cell is a channel chat and the target is an image or a
     * video. showThumbnailImage passes a null target, so that path never gets a themed
     * placeholder.
     */
    public void showThumbnail(String thumbImage, Message target) {
        int placeholder = -1;
        if (target != null) {
            if (isChannelChat()) {
                if ("image".equals(target.getMsgType()))
                    placeholder = ThemeHelper.getThemedIcon("gochat_picture_placeholder");
                else if ("video".equals(target.getMsgType()))
                    placeholder = ThemeHelper.getThemedIcon("gochat_video_placeholder");
            }
        }
        ImageLoader.loadWithOverride(thumbImage, placeholder, thumbnail, true);
    }

    /**
     * After ensureViews the net effect is that the download button is hidden and the ring is
     * shown; the percent overlay and the retry button keep their state.
     */
    public void showProgress() {
        ensureViews();
        hideProgressViews();
        progressView.show();
    }

    /**
     * The target can differ from the bound message when the cell was rebound during the download.
     * Only a bound target updates views and the thumbnail through saveLocalPath. An unbound target
     * just gets its local path set and is added to the gallery. The pending entry is removed in
     * both cases.
     */
    protected void onDownloadComplete(Message target, DownloadResult ev) {
        if (target == null)
            return;
        boolean isBound = message != null && target.getMid() != null && target.getMid().equals(message.getMid());
        if (isBound)
            showPlayForVideo();
        ChatManager.getInstance().removePendingMessage(target);
        if (isBound) {
            saveLocalPath(ev);
        } else if (ev.getLocalPath() != null) {
            target.setLocalPath(ev.getLocalPath());
            PermissionsManager.getInstance().addImageToGalleryDefault(ev.getLocalPath(), chatId);
        }

        target.setStatus("S");
        AChat chat = ChatManager.getInstance().getChat(chatId);
        if (chat != null) {
            // The ids come from target, which can differ from the bound message if the cell was
            // rebound before the download finished.
            String msgID = target.getMid();
            String chatUser = target.getChatUser();
            new ChatController().updateMessageStatus(chatUser, msgID, "seen", null);
        }

        PermissionsManager.getInstance().readAppActivity();
    }

    /**
     * Relies on message being non-null; the play button is shown for video types and hidden for
     * every other type.
     */
    public void showPlayForVideo() {
        hideProgressViews();
        setPlayButtonVisible("video".equals(message.getMsgType()));
    }

    /**
     * Nothing happens when the event has no path or the cell has no message. The thumbnail reload
     * is posted, so it runs after the current main-thread work.
     */
    protected void saveLocalPath(DownloadResult ev) {
        String localPath = ev.getLocalPath();
        if (localPath != null && message != null) {
            message.setLocalPath(localPath);
            PermissionsManager.getInstance().addImageToGalleryDefault(localPath, chatId);
            postToMainThread(() -> updateThumbnail(ev, localPath));
        }
    }

    /**
     * Sending resumes only when the status is null or "N"; for any other status the cell is still
     * registered as an upload delegate but nothing is sent. Both the message flag and the
     * channel's unsent record use the value 8 to show the too-large alert instead of resending.
     */
    protected void retrySend() {
        if (message == null)
            return;

        boolean isForChannel = isChannelChat();
        String msgId = message != null ? message.getMid() : null;
        String chatUser = message != null ? message.getChatUser() : null;
        if (msgId == null || chatUser == null)
            return;

        // The chat is looked up by the message's chatUser, not by chatId, and may be null when
        // passed to the sender.
        AChat chat = ChatManager.getInstance().getChat(chatUser);
        if (message != null && message.getIsUploading() == 8) {
            App.instance.showAlertPopup(ThemeHelper.getString("the_video_is_too_large_to_be_shared"));
            return;
        }
        // Registered before sending, so upload progress from the resend reaches onUploadProgress.
        Core.INSTANCE.addUploadProgressDelegate(this);

        String messageStatus = message.getStatus();
        if (messageStatus == null || messageStatus.equals("N")) {
            if (isForChannel) {
                UnsentChannelMessage sentMessage = DatabaseHub.channelRepository.getUnsentMessageById(msgId);
                if (sentMessage != null && sentMessage.getIsUploaded() == 8) {
                    App.instance.showAlertPopup(ThemeHelper.getString("the_video_is_too_large_to_be_shared"));
                    return;
                }
                hideAllViews();
                showProgress();

                // Channel messages need the chat model of the open chat view. When none exists the
                // ring is shown but no send is attempted.
                ChatModel chatModel = ChatContactManager.getInstance().chatView != null ? ChatContactManager.getInstance().chatView.getChatModel() : null;
                if (chatModel != null) {
                    ChannelMessageSender.getInstance().sendChannelMessage(
                            message,
                            chatModel,
                            new ChannelMessageSender.SendListener() {

                                // On success the status becomes "A" and the cell rebinds.
                                // setMessage then treats "A" as a finished upload, sets
                                // isUploading to 2 in memory and in the database, and hides the
                                // percent overlay.
                                @Override
                                public void onMessageSent(String messageId) {
                                    postToMainThread(() -> {
                                        showPlayForVideo();
                                        if (message != null) {
                                            message.setStatus("A");
                                            setMessage(message);
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorResId, String error) {
                                    postToMainThread(() -> showRetryButton());
                                }
                            }
                    );
                }
            } else {
                // The direct-chat send runs on the shared executor rather than the main thread;
                // its callbacks post back to the main thread before touching views.
                ChatActionController.executor.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                ChatController.getInstance().sendMessageNoListener(
                                        message,
                                        chat,
                                        message.getMsgType(),
                                        message.getChatType(),
                                        new CompletionCallback() {
                                            @Override
                                            public void onSuccess() {
                                                postToMainThread(() -> hideAllViews());
                                            }

                                            @Override
                                            public void onError(int code) {
                                                postToMainThread(() -> {
                                                    // The error callback can fire after the cell lost
                                                    // its overlays to a rebind, so they are rebuilt
                                                    // before the retry button is shown.
                                                    ensureViews();
                                                    hideAllViews();
                                                    showRetryButton();
                                                });
                                            }
                                        },
                                        true
                                );
                            }
                        }
                );
            }
        }
    }

    public void setPlayButtonVisible(boolean visible) {
        if (visible)
            playButton.setVisibility(VISIBLE);
        else
            playButton.setVisibility(GONE);
    }

    @Override
    public boolean isChannelChat() {
        if (message != null)
            return message.isChannelMessage();
        return super.isChannelChat();
    }

    /**
     * For a remainingCount of 3 the label reads "+3". The tinted background covers the whole cell,
     * and the status overlay is brought to the front so it stays above it. Both views are created
     * once and reused.
     */
    public void showCountLabel(int remainingCount) {
        if (timeBackground == null) {
            timeBackground = new View(getContext());
            timeBackground.setBackgroundColor(getColor("video_time_label"));
            timeBackground.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
                }
            });
            timeBackground.setClipToOutline(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            timeBackground.setLayoutParams(params);
            addView(timeBackground);
        }

        if (countLabel == null) {
            countLabel = new TextView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            countLabel.setLayoutParams(params);
            applyFont(countLabel, 2, 28, -1);
            addView(countLabel);
        }

        if (statusIcon != null)
            statusIcon.bringToFront();
        timeBackground.setVisibility(VISIBLE);
        countLabel.setVisibility(VISIBLE);
        String text = "+" + remainingCount;
        countLabel.setText(text);
    }

    /**
     * hideAllViews runs first so the retry button is the only visible overlay.
     */
    protected void showRetryButton() {
        if (retryButton == null)
            ensureViews();
        hideAllViews();
        retryButton.show();
    }

    /**
     * The local message shadows the field and is a fresh database copy looked up by mid. Its
     * progressStatus string is parsed as an int, and an empty or null value leaves the ring
     * unchanged. Callers run showProgress first so that progressView exists.
     */
    protected void restoreProgress(String mid) {
        Message message = ChatActionController.getInstance().getDbMessage(mid);
        if (message != null) {
            String progress = message.getProgressStatus();
            if (progress != null && !progress.isEmpty()) {
                int p = Integer.parseInt(progress);
                progressView.setProgress(p);
            }
        }
    }

    @Override
    public void onStatusChanged(String mid, int errorCode) {
        if (message != null && message.getMid() != null && mid != null && mid.equals(message.getMid())) {
            TransferError ev = new TransferError(message.getChatUser(), message.getMid(), errorCode);
            postToMainThread(() -> handleDownloadError(ev));
        }
    }

    @Override
    public void onUploadStarted(String mid) {
        String msgId = message != null ? message.getMid() : null;
        if (mid != null && mid.equals(msgId)) {
            postToMainThread(() -> showUploading());
        }
    }

    @Override
    public void onCountChanged(String text, int count) {
        if (message != null && message.getMid() != null && text != null && text.equals(message.getMid())) {
            DownloadResult ev = new DownloadResult(message.getChatUser(), message.getMid(), null, count);
            postToMainThread(() -> handleDownloadProgress(ev));
        }
    }

    @Override
    public void onUploadProgress(String msgId, long progress, long total) {
        if (message != null && msgId != null && msgId.equals(message.getMid())) {
            float p = (float) ((progress / (total * 1.0)) * 100);
            // The overlay views are created first if this cell has none yet.
            ensureViews();
            percentView.hide();
            if (progressView != null) {
                if (progressView.isHidden())
                    progressView.show();
                progressView.setProgress(p);
            }

            // At 100 percent the cell stops listening to Core, marks the upload finished with code
            // 2, drops the MediaTransfer entry and swaps the overlays for the play button.
            if (p >= 100) {
                Core.INSTANCE.removeUploadProgressDelegate(this);
                message.setIsUploading(2);
                percentView.hide();
                MediaTransfer.removeTransfer(message.getMid());
                showPlayForVideo();
            }
        }
    }

    /**
     * The field is replaced even with null, and a null message skips all work below, including
     * layoutChildren.
     */
    public void setMessage(Message messageIn) {
        message = messageIn;
        if (message != null) {
            String messageIdIn = message.getMid();
            Contact contact = MessageBodyHelper.resolveSender(message);
            String downloadSizeStr = "";

            // Upload-side branch for messages sent by the current user or with no resolvable
            // sender; messages from other senders take the download-side branch further down.
            if (contact == null || ChatContactManager.getInstance().isCurrentUser(contact)) {
                String originalLocalPath;
                // For a video whose file URL is local, meaning non-empty and not starting with
                // "http", existence is checked: DocumentFile for content URIs and File for paths.
                // A missing file makes the message fall back to its original local path when one
                // is set.
                if ("video".equals(message.getMsgType())) {
                    originalLocalPath = message.getOriginalLocalPath();
                    String fileUrl = MessageBodyHelper.getFileUrl(message);
                    if (fileUrl != null && !fileUrl.isEmpty() && !fileUrl.startsWith("http")) {
                        boolean missing = true;
                        if (fileUrl.startsWith("content")) {
                            DocumentFile document = DocumentFile.fromSingleUri(getContext(), Uri.parse(fileUrl));
                            if (document != null && document.exists())
                                missing = false;

                        } else {
                            File file = new File(fileUrl);
                            if (file.exists())
                                missing = false;
                        }
                        if (missing && originalLocalPath != null && !originalLocalPath.isEmpty())
                            message.setFileUrl(originalLocalPath);
                    }
                }
                boolean isPending = MediaTransfer.getInstance().isPending(messageIdIn);
                int isUploading = message.getIsUploading();
                String status = message.getStatus();
                // Statuses "A", "D" and "S" mean the upload is over. A message not yet at code 2
                // is moved to 2 in its active database row and in memory, and pending is cleared
                // either way. For example, "A" with code 1 is persisted as 2, and the percent
                // overlay is hidden below.
                if ("A".equals(status) || "D".equals(status) || "S".equals(status)) {
                    if (isUploading != 2) {
                        MessageRepository repository = DatabaseHub.messageRepository;
                        Message dbMessage = repository.getActiveMessageById(messageIdIn);
                        if (dbMessage != null) {
                            dbMessage.setIsUploading(2);
                            repository.updateMessage(dbMessage);
                        }
                        message.setIsUploading(2);
                        isUploading = 2;
                        isPending = false;
                    } else {
                        isPending = false;
                    }
                }
                // A finished upload no longer needs its compression task, so it is removed from
                // VideoUploadManager.
                if (isUploading == 2) {
                    VideoUploadManager.getInstance().removeCompressTask(messageIdIn);
                    isPending = false;
                }
                // For codes 6, 0 and 1, or a pending transfer, the original file size is measured
                // through DocumentFile for content URIs and File for paths; a DocumentFile failure
                // is logged and leaves the size at 0.
                if (isUploading == 6 || isPending || isUploading == 0 || isUploading == 1) {
                    File compressedVideoFile = null;
                    String compressedPath = VideoUploadManager.getInstance().getCompressedPath(message.getOriginalLocalPath());
                    String originalPath = message.getOriginalLocalPath();
                    long compressedDownloadSize = 0L;

                    if (originalPath != null && originalPath.startsWith("content")) {
                        DocumentFile docFile = null;
                        try { docFile = DocumentFile.fromSingleUri(getContext(), Uri.parse(originalPath)); } catch (Exception e) { DebugLog.logError(e); }
                        if (docFile != null) compressedDownloadSize = docFile.length();
                    } else if (originalPath != null) {
                        compressedVideoFile = new File(originalPath);
                        compressedDownloadSize = compressedVideoFile.length();
                    }
                    // The limit is 30 * 1024 * 1024 = 31,457,280 bytes. A 40 MB original with no
                    // compressed file, or an empty one, makes the cell a MediaTransfer listener
                    // and re-reads whether the transfer is pending.
                    if (compressedDownloadSize > 30 * 1024 * 1024
                            && (compressedPath == null || compressedPath.isEmpty()
                            || new File(compressedPath).length() == 0L)) {
                        MediaTransfer.getInstance().addListener(this);
                        isPending = MediaTransfer.getInstance().isPending(messageIdIn);
                    }
                }
                // Pending shows the percent overlay. Otherwise codes 0 and 8 show the retry
                // button, code 6 shows the percent overlay, and any other code hides the overlay
                // and clears its text.
                if (isPending) {
                    ensureViews();
                    percentView.show();

                } else {
                    if (isUploading == 0 || isUploading == 8) {
                        ensureViews();
                        hideAllViews();
                        showRetryButton();
                    }
                    if (isUploading == 6) {
                        ensureViews();
                        percentView.show();
                    } else if (percentView != null) {
                        percentView.hide();
                        percentView.setProgress("");
                    }
                }
            } else {
                // Download-side messages subscribe to ChatController callbacks only when
                // FileDownloader already holds an entry for this mid.
                if (FileDownloader.hasEntry(messageIdIn))
                    ChatController.getInstance().addListener(this);
            }

            statusIcon.setMessage(message);
            statusIcon.applyOverlayStyle();
            // The local path is preferred as the display source, and the remote file URL is used
            // only when the local path is null or empty.
            String sourceUrl = MessageBodyHelper.getLocalPath(message);

            if (StringUtils.isNullOrEmpty(sourceUrl))
                sourceUrl = MessageBodyHelper.getFileUrl(message);
            String finalFileUrl = sourceUrl;

            // The size is floored through KB into MB. 5,400,000 bytes becomes 5273 KB and then 5
            // MB, shown as "5 MB"; 800,000 bytes gives "781 KB". Under 1024 bytes, or a value that
            // is not a long, leaves the text empty.
            String downloadSize = MessageBodyHelper.getFileSize(message);
            long downloadSizeBytes = 0L;
            if (JsonUtils.isLong(downloadSize))
                downloadSizeBytes = Long.parseLong(downloadSize);

            if (downloadSizeBytes > 0) {
                long downloadSizeKB = downloadSizeBytes / 1024L;
                long downloadSizeMB = downloadSizeKB / 1024L;
                if (downloadSizeMB > 0)
                    downloadSizeStr += downloadSizeMB + " MB";
                else if (downloadSizeKB > 0)
                    downloadSizeStr += downloadSizeKB + " KB";
            }
            // A download flagged as needed is treated as not needed when its source is an http URL
            // that ImageLoader reports as inaccessible.
            boolean downloadNeeded = MessageBodyHelper.isDownloadNeeded(message);
            if (downloadNeeded && finalFileUrl != null && finalFileUrl.startsWith("http")
                    && !ImageLoader.isGifAccessible(finalFileUrl))
                downloadNeeded = false;

            if (downloadNeeded) {
                showPlayForVideo();
                // The content resolver is queried only when storage access is granted and the
                // media exists, or when the message has no thumbnail name; otherwise the thumbnail
                // URL is built from the message's thumb image.
                if ((PermissionsManager.getInstance().hasImageStorageAccess()
                        && MediaFileUtils.mediaExists(finalFileUrl))
                        || StringUtils.isNullOrEmpty(message.getThumbImage())) {
                    if (finalFileUrl != null && !finalFileUrl.isEmpty()) {
                        Uri uri = Uri.parse(finalFileUrl);
                        ContentResolver contentResolver = getContext().getContentResolver();
                        if (contentResolver != null) {
                            try {
                                // A URI the resolver cannot handle throws into the catch below and
                                // is only logged; the cursor is closed only on the path where no
                                // exception is thrown.
                                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                                if (cursor != null) {
                                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                    if (sizeIndex >= 0 && cursor.moveToFirst()) {
                                        long logicalSize = cursor.getLong(sizeIndex);
                                        String messageFileName = MessageBodyHelper.getFileName(message);
                                        // A file name with a reported size of 0 counts as an
                                        // unfinished file. The cell shows a pending or download
                                        // state, rewrites the file URL to the download URL built
                                        // from the name, and loads a thumbnail from the thumb
                                        // name, or from the file name when there is none.
                                        if (messageFileName != null && !messageFileName.isEmpty() && logicalSize == 0L) {
                                            if (ChatManager.getInstance().isMessagePending(messageIdIn)) {
                                                showProgress();
                                                restoreProgress(messageIdIn);
                                                ChatManager.getInstance().registerMediaCallback(message, transferListener);
                                            } else {
                                                showDownloadButton();
                                            }
                                            String downloadUrl = MediaTransfer.buildMessageUrl(message, messageFileName);
                                            message.setFileUrl(downloadUrl);
                                            downloadButton.setText(downloadSizeStr);
                                            String thumbImage = message.getThumbImage();
                                            if (thumbImage == null || thumbImage.isEmpty())
                                                thumbImage = message.getFileName();
                                            String url = MediaTransfer.buildMessageUrl(message, thumbImage);
                                            showThumbnailImage(url);
                                        }
                                    }
                                    cursor.close();
                                }
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                        }
                    }
                } else {
                    finalFileUrl = MediaTransfer.buildMessageUrl(message, message.getThumbImage());
                }
                // This load runs after any thumbnail loaded inside the branch above, so the final
                // image always comes from finalFileUrl.
                imageUrl = finalFileUrl;
                showThumbnailImage(finalFileUrl);
            } else {
                // A transfer still pending in ChatManager shows the ring with its saved progress
                // and re-registers transferListener; otherwise the download button is shown with
                // the formatted size.
                if (ChatManager.getInstance().isMessagePending(messageIdIn)) {
                    showProgress();
                    restoreProgress(messageIdIn);
                    ChatManager.getInstance().registerMediaCallback(message, transferListener);
                } else {
                    showDownloadButton();
                }
                if (downloadButton != null)
                    downloadButton.setText(downloadSizeStr);
                // Channel messages load the file URL directly with a themed placeholder.
                // Direct-chat messages load the thumbnail through the message URL and log when no
                // thumbnail name was sent.
                if (isChannelChat()) {
                    showPlayForVideo();
                    String fileUrl = MessageBodyHelper.getFileUrl(message);
                    showThumbnail(fileUrl, message);
                } else {
                    String thumbImage = message.getThumbImage();
                    if (thumbImage == null || thumbImage.isEmpty())
                        Logger2.error(TAG, "no thumb sent with video!!");
                    String url = MediaTransfer.buildMessageUrl(message, thumbImage);
                    showThumbnailImage(url);
                }
            }

            layoutChildren();
        }
    }

    /**
     * The ring's tap handler: the cell returns to the download button first, then asks ChatManager
     * to delete the message for chatId, ignoring the outcome.
     */
    protected void cancelDownload() {
        Logger2.debug("CLICKED", "-----cancelDownload");
        showDownloadButton();
        ChatManager.getInstance().deleteMessageAndNotify(chatId, message, new OutcomeListener() {
            @Override
            public void onOutcome(boolean success, CoreResult coreResult, ErrorResponse errorResponse) {
            }
        });
    }

    protected void startDownload() {
        // Without a network the user sees an alert and no views change.
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            App.instance.showAlertPopup(localize("no_connection_found"));
            return;
        }
        // The ring appears at 0 before the null check, so a missing message briefly shows the ring
        // and then returns to the download button.
        showProgress();
        progressView.setProgress(0f);

        if (message == null) {
            showDownloadButton();
            return;
        }
        downloadMedia(message);
    }

    /**
     * ensureViews guarantees the button exists; the ring is hidden, but the percent overlay and
     * the retry button are left as they are.
     */
    public void showDownloadButton() {
        ensureViews();
        hideProgressViews();
        downloadButton.show();
    }


    private void resetToDownload() {
        showDownloadButton();
    }

    /**
     * Error, progress and finish wrappers used by the cell's own SyncCallback methods;
     * finishDownload always passes the bound message as the target.
     */
    private void handleDownloadError(TransferError ev) {
        resetAfterError(ev);
    }

    private void handleDownloadProgress(DownloadResult ev) {
        handleTransferProgress(ev);
    }

    private void finishDownload(DownloadResult ev) {
        onDownloadComplete(message, ev);
    }

    @Override
    public void onRangeUpdated(String mid, int current, int total) {
        if (message != null && message.getMid() != null && mid != null) {
            mid.equals(message.getMid());
        }
    }

    public void showThumbnailImage(String thumbImage) {
        showThumbnail(thumbImage, null);
    }

    /**
     * Pill-shaped button with a 25 dp corner radius holding a 25 dp icon and the size label side
     * by side in a horizontally centered row.
     */
    private class DownloadButton extends BaseView {

        private ImageView icon;
        private LinearLayout container;
        private TextView label;

        public DownloadButton(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            addView(container);

            icon = new ImageView(context);
            container.addView(icon);

            label = new TextView(context);
            applyFont(label, 0, 10, -1);
            container.addView(label);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(dpToPx(25));
            drawable.setColor(getColor("attachment_popup_bg"));
            setBackground(drawable);
            applyLayout();
        }

        private void applyLayout() {
            int height = dpToPx(25);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            container.setLayoutParams(params);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(height, height);
            params2.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(params2);

            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params3.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params3.setMarginStart(dpToPx(10));
            label.setLayoutParams(params3);
            label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            label.setText(text);
        }

        public void setIcon(int id, int padding) {
            icon.setImageResource(id);
        }
    }

    @Override
    public void onFinished(String requestKey, String path) {
        postToMainThread(() -> onMessageRemoved(requestKey));
    }

    @Override
    public void onStarted(String requestKey, String path) {
        postToMainThread(() -> handleUploadStarted(requestKey, path));
    }

    @Override
    public void onProgress(String requestKey, float progress) {
        postToMainThread(() -> updateUploadProgress(requestKey, progress));
    }

    public void setChatId(String chatIdIn) {
        chatId = chatIdIn;
    }

    /**
     * The anonymous callback captures target, so completion reports the message that was
     * downloaded even after a rebind, and onDownloadComplete decides whether views update.
     * Progress events are built with target's mid, and onTransferUpdate drops them once the cell
     * shows another message.
     */
    protected void downloadMedia(final Message target) {
        ChatController.getInstance().downloadMedia(
                target,
                false,
                new SyncCallback() {
                    @Override
                    public void onNameChanged(String requestKey, String localPath) {
                        Logger2.error(TAG, "mediaDownloaded!!!!\n" + localPath);
                        DownloadResult ev = new DownloadResult(target.getChatUser(), target.getMid(), localPath, 100);
                        postToMainThread(() -> reportFinished(target, ev));
                    }

                    @Override
                    public void onStatusChanged(String requestKey, int errorCode) {
                        TransferError ev = new TransferError(target.getChatUser(), target.getMid(), errorCode);
                        postToMainThread(() -> reportError(ev));
                    }

                    @Override
                    public void onCountChanged(String requestKey, int progress) {
                        DownloadResult ev = new DownloadResult(target.getChatUser(), target.getMid(), null, progress);
                        postToMainThread(() -> reportProgress(ev));
                    }

                    private void reportError(TransferError ev) {
                        resetAfterError(ev);
                    }

                    @Override
                    public void onRangeUpdated(String mid, int current, int total) {

                    }

                    private void reportProgress(DownloadResult ev) {
                        handleTransferProgress(ev);
                    }

                    private void reportFinished(final Message message, final DownloadResult ev) {
                        onDownloadComplete(message, ev);
                    }
                }
        );
    }

    /**
     * The error details are not used; any failure posts a return to the plain download button.
     */
    protected void resetAfterError(TransferError ev) {
        postToMainThread(() -> resetToDownload());
    }

    /**
     * Posted again even when the caller is already on the main thread, so progress updates are
     * applied in posting order after the current work.
     */
    protected void handleTransferProgress(DownloadResult ev) {
        postToMainThread(() -> onTransferUpdate(ev));
    }

    /**
     * Media permissions are requested first; a denial leaves the cell unchanged, and a grant
     * starts the network check and download.
     */
    public void download() {
        PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted)
                    startDownload();
            }
        });
    }
}
