/*
 * Shows a video message as a preview image with a centered play button, on top of ChatMediaCell's
 * display states. Each state override toggles the play button: hidden while idle, uploading,
 * showing progress or offering upload; shown while loading and when progress hides. Transfer
 * callbacks and thumbnail results are posted to the main thread and matched against the bound
 * message id, so events for other messages are dropped. setMessage chooses a state from the
 * download need and upload flags, then a preview source; finished uploads rebind through it, and
 * thumbnails it requests come back through onImageLoaded.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.chat.send.ChatController;
import app.config.ThemeHelper;
import app.event.DownloadResult;
import app.image.ImageLoader;
import app.call2.FileDownloader;
import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;
import thumbnail.ThumbnailLoader;

import com.ixnenex.core.Core;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.StringHelper;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

public class VideoCell extends ChatMediaCell implements MediaTransfer.TransferListener, ThumbnailLoader.ThumbnailListener {

    protected ImageView playButton;
    private static final String TAG = VideoCell.class.getSimpleName();

    public VideoCell(@NonNull Context context) {
        super(context);
    }

    /**
     * Every start event for the bound message runs handleUploadError, which hides the overlay and
     * shows the upload button whatever error holds.
     */
    @Override
    public void onStarted(String messageId, String error) {
        postToMainThread(() -> {
            if (isCurrentMessage(messageId)) {
                handleUploadError(error);
            }
        });
    }

    @Override
    public void onFinished(String messageId, String uploadedUrl) {
        postToMainThread(() -> updateMessagePath(messageId, uploadedUrl));
    }

    /**
     * Only the error text "size exceeded" changes the stored message, setting its upload flag to
     * 8; the overlay is hidden and the upload button shown in every case.
     */
    private void handleUploadError(String error) {

        if (error != null && error.equals("size exceeded")) {

            if (message != null) {
                message.setIsUploading(8);
            }
        }
        progressOverlay.hide();
        showUploadButton();
    }

    /**
     * Applies a finished upload only to the bound message: its local path becomes the uploaded
     * url, the upload flag becomes 1, and setMessage recomputes state and preview from those
     * values.
     */
    private void updateMessagePath(String messageId, String uploadedUrl) {

        String currentMessageId = message != null ? message.getMid() : null;

        if (currentMessageId == null || !currentMessageId.equals(messageId)) {
            return;
        }

        if (message != null) {
            message.setLocalPath(uploadedUrl);
            message.setIsUploading(1);

            setMessage(message);
        } else if (chatMessage != null) {
            chatMessage.setVideoPath(uploadedUrl);
            chatMessage.setOriginalDbMessage(message);
            setMessage(chatMessage);
        }
    }

    @Override
    public void onProgress(String messageId, float progress) {
        postToMainThread(() -> updateUploadProgress(messageId, progress));
    }

    /**
     * The chat-model id replaces the message id when a chat-model message is bound. Progress is
     * truncated to an int, so 42.7 shows as "42%".
     */
    private void updateUploadProgress(String messageId, float progress) {

        String currentMessageId = message != null ? message.getMid() : null;

        if (chatMessage != null) {
            currentMessageId = chatMessage.getId();
        }

        if (currentMessageId == null || !currentMessageId.equals(messageId)) {
            return;
        }

        showUploadingState();
        progressOverlay.setProgress((int) progress + "%");
    }

    /**
     * Stores the downloaded path on the message, adds the file to the gallery and requests a
     * thumbnail. The adapter item is updated only when both the adapter and a chat-model message
     * exist.
     */
    @Override
    protected void applyDownloadedFile(DownloadResult model) {

        if (model.getPath() == null)
            return;

        String path = model.getPath();

        if (message != null) {
            message.setLocalPath(path);
            PermissionsManager.getInstance().addImageToGalleryDefault(path, (message.getChatUser()));
            // Builds a 512 px thumbnail from the downloaded file. It returns through
            // onImageLoaded on another thread.
            ThumbnailLoader.getInstance().loadThumbnail(message.getMid(), path, 512, this);

            if (ChatContactManager.getInstance().messagesAdapter != null) {

                if (chatMessage != null) {
                    chatMessage.setVideoPath(path);
                    chatMessage.setOriginalDbMessage(message);
                    ChatContactManager.getInstance().messagesAdapter.update(chatMessage);
                }
            }
        }
    }

    /**
     * Shows the generated thumbnail and caches it as "<message id>.png", the name setMessage looks
     * up later. currentSource changes only when a bitmap arrived; with none the path itself is
     * loaded.
     */
    @Override
    public void onImageLoaded(String messageId, Bitmap bitmap, String path) {

        postToMainThread(new Runnable() {
            @Override
            public void run() {

                boolean isCurrentMessage = isCurrentMessage(messageId);

                if (isCurrentMessage) {

                    Logger.debug(TAG, "isCurrentMessage=" + isCurrentMessage);

                    if (bitmap != null) {

                        ImageLoader.loadBitmap(bitmap, imageView);
                        currentSource = path;
                        MediaFileHelper.saveBitmapToCache(bitmap, messageId + ".png");
                    } else {
                        ImageLoader.loadWithEmptySignature(path, imageView);
                    }
                }
            }
        });
    }

    /**
     * Registers for transfer events before starting, so the first progress callbacks reach this
     * cell.
     */
    @Override
    protected void startUploadOrSend() {
        MediaTransfer.getInstance().addListener(this);
        super.startUploadOrSend();
    }

    @Override
    protected void showIdleState() {
        super.showIdleState();
        playButton.setVisibility(GONE);
    }

    @Override
    public void showUploadingState() {
        playButton.setVisibility(GONE);
        super.showUploadingState();
    }

    @Override
    protected void showLoadingState() {
        super.showLoadingState();
        playButton.setVisibility(VISIBLE);
    }

    @Override
    protected void showProgressView() {
        playButton.setVisibility(GONE);
        super.showProgressView();
    }

    /**
     * Adds the 50 dp play button centered over the preview; its 15 dp elevation draws it above
     * siblings with lower elevation.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        playButton = new ImageView(context);
        playButton.setImageResource(ThemeHelper.getThemedIcon("play_video_button"));
        addView(playButton);

        playButton.setElevation(dpToPx(15));

        int playBtnSize = dpToPx(50);
        playBtnSize = dpToPx(50);
        FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams(playBtnSize, playBtnSize);
        playButtonParams.gravity = Gravity.CENTER;
        playButton.setLayoutParams(playButtonParams);
    }

    @Override
    public void showUploadButton() {

        playButton.setVisibility(GONE);
        super.showUploadButton();
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);

        playButton.setImageResource(ThemeHelper.getThemedIcon("play_video_button"));
    }

    /**
     * Binds a database message: hides any progress ring, updates the bubble, registers for events
     * that may still arrive, picks a display state and then a preview source.
     */
    @Override
    public void setMessage(Message message) {

        if (message == null)
            return;

        if (progressRing != null) {
            progressRing.hide();
        }

        this.message = message;
        bubbleCell.setMessage(message);
        bubbleCell.applyOverlayStyle();

        String remoteMessageId = message.getMid();


        // A pending download entry means results may still come, so the cell listens to
        // ChatController.
        if (FileDownloader.hasEntry(remoteMessageId)) {
            ChatController.getInstance().addListener(this);
        }

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String loadUrl = MessageBodyHelper.getFileUrl(message);
        String localPath = MessageBodyHelper.getLocalPath(message);

        // A local file takes priority over the remote file URL.
        if (localPath != null && !localPath.isEmpty()) {
            loadUrl = localPath;
        }

        Logger.debug(TAG, "video url=" + loadUrl);

        int status = message.getIsUploading();

        // Messages that are compressing, or carry flag 6, 0 or 1 but not 2, listen for transfer
        // events unless a compressed output file already exists with data in it.
        if (status != 2 &&
                (VideoUploadManager.getInstance().isCompressing(message.getMid()) ||
                        status == 6 || status == 0 || status == 1)) {

            String outputPath = VideoUploadManager.getInstance().getCompressedPath(message.getOriginalLocalPath());

            if (outputPath == null || outputPath.isEmpty() || new File(outputPath).length() == 0) {
                MediaTransfer.getInstance().addListener(this);
            }
        }

        // When a download is needed, only status "N" uses the upload flags: an active upload or
        // flag 6 or 1 shows progress, flag 2 the loading state, anything else the upload button,
        // and the cell registers for upload progress. Other statuses unregister and show the
        // loading state.
        boolean downloadNeeded = MessageBodyHelper.isDownloadNeeded(message);

        if (downloadNeeded) {

            if (message != null) {

                String status2 = message.getStatus();

                if ("N".equals(status2)) {

                    boolean isUploading = MediaTransfer.isUploading(message.getMid());

                    if (isUploading ||
                            message.getIsUploading() == 6 ||
                            message.getIsUploading() == 1) {

                        showProgressView();
                    } else {

                        if (message.getIsUploading() == 2) {

                            showLoadingState();
                        } else {
                            showUploadButton();
                        }
                    }

                    Core.INSTANCE.addUploadProgressDelegate(this);
                } else {

                    Core.INSTANCE.removeUploadProgressDelegate(this);
                    showLoadingState();
                }
            } else {

                Core.INSTANCE.removeUploadProgressDelegate(this);
                showLoadingState();
            }
        } else {

            // With the file at hand, channel chats still show the loading state; other chats show
            // the idle overlay and, if ChatManager still has the message pending, restore its
            // progress and reattach the verification callback.
            if (isChannelChat()) {
                showLoadingState();
            } else {
                overlayFrame.setVisibility(VISIBLE);
                showIdleState();

                if (ChatManager.getInstance().isMessagePending(remoteMessageId)) {

                    restoreProgress(remoteMessageId);
                    ChatManager.getInstance().putMediaCallback(remoteMessageId, verificationListener);
                }
            }

            // Nothing to download: show the resolved url instead of only the local path
            localPath = loadUrl;
        }

        // The preview source is chosen in order: remote thumbnail when no download is needed,
        // remote thumbnail when storage access is missing, cached png for a video file, a
        // generated thumbnail for a content URI, otherwise the path itself.
        String visibleURL = MessageBodyHelper.getThumbImageUrl(message);


        String thumbnailUrl = null;
        if (visibleURL != null && !visibleURL.isEmpty()) {
            thumbnailUrl = MediaTransfer.buildMessageUrl(message, visibleURL);
        }

        if (!downloadNeeded && thumbnailUrl != null) {

            // Skips reloading when the same thumbnail is already shown.
            if (currentSource == null || !currentSource.equals(thumbnailUrl)) {
                currentSource = thumbnailUrl;
                ImageLoader.loadCenterInside(thumbnailUrl, imageView);
            }
            return;
        }

        if (!PermissionsManager.getInstance().hasImageStorageAccess() && !StringUtils.isNullOrEmpty(thumbnailUrl)) {
            currentSource = thumbnailUrl;
            ImageLoader.loadCenterInside(thumbnailUrl, imageView);
            return;
        }

        if (localPath != null) {
            if (isVideoFile(localPath)) {

                // Reuses a thumbnail cached earlier by onImageLoaded under the message id.
                String cachedThumbnailPath = MediaFileHelper.getCachedVideoPath(remoteMessageId + ".png");

                if (!StringHelper.isNullOrEmptyString(cachedThumbnailPath)) {

                    if (currentSource == null || !currentSource.equals(cachedThumbnailPath)) {
                        currentSource = cachedThumbnailPath;
                        ImageLoader.loadWithEmptySignature(cachedThumbnailPath, imageView);
                    }

                    return;
                }

                // Generated thumbnails are requested at 512 px when a download is needed and 92 px
                // otherwise; the result arrives in onImageLoaded.
                int requestSize = downloadNeeded ? 512 : 92;
                if (localPath.startsWith("content")) {
                    ThumbnailLoader.getInstance().loadThumbnail(message.getMid(), localPath, requestSize, this);
                    return;
                }
            }
        }

        // Unlike the branches above, the path is loaded even when it already equals currentSource.
        if (currentSource == null || !currentSource.equals(localPath)) {
            currentSource = localPath;
        }

        ImageLoader.loadWithEmptySignature(localPath, imageView);
    }

    @Override
    protected void hideProgressState() {
        playButton.setVisibility(VISIBLE);
        super.hideProgressState();
    }

    /**
     * Accepts a chat-model message only when it wraps a database message; storing chatMessage
     * first lets progress matching use its id while the wrapped message is bound.
     */
    @Override
    public void setMessage(com.ixnenex.octochat.model.Message chatMessage) {

        if (chatMessage == null)
            return;

        if (chatMessage.getOriginalDbMessage() != null) {

            this.chatMessage = chatMessage;
            setMessage(chatMessage.getOriginalDbMessage());
        }
    }
}
