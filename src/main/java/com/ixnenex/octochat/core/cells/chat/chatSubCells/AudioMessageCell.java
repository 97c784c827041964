/*
 * Shows one audio chat message as a row whose seek bar fills the cell and doubles as the message
 * bubble, with a single button slot at the start that switches between play, download,
 * upload-retry, a loader and a progress ring. setMessage binds a stored message, works out its
 * duration from file metadata in regular chats or from message fields in channels, picks which
 * control to show, and reattaches to AudioPlayer or to pending transfers if this message is
 * already in progress. The AudioPlayer singleton tracks which cell owns playback and reports back
 * through the listener callbacks, while seek-bar drags are forwarded to it as seeks. Downloads run
 * through ChatManager with transferCallback, and uploads report through a progress delegate
 * registered on Core. The flags isPlaying, wasPlaying, isSeeking and durationMs are shared between
 * the binding, player and seek-bar paths.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.StringHelper;

import app.call2.MediaTransfer;

import app.callback.CompletionCallback;

import app.chat.send.ChatController;

import app.channel.ChannelMessageSender;

import app.config.ThemeHelper;

import app.error.DebugLog;

import app.event.CoreResult;
import app.event.DownloadResult;
import app.event.ErrorResponse;
import app.event.TransferError;

import app.json.DateUtils2;
import app.json.JsonUtils;

import app.listener.OutcomeListener;
import app.listener.PermissionCallback;
import app.listener.VerificationListener;

import app.contacts3.DatabaseHub;

import app.util.Logger2;

import audio.AudioPlayer;

import ui.loader.ImageLoaderView;
import ui.loader.SimpleProgressView;

import org.json.JSONObject;

/**
 * Listens both to the shared player and to its own seek bar, so playback state comes in through
 * the player callbacks and user drags go out as seekTo calls.
 */
public class AudioMessageCell extends ChatCellBase implements AudioPlayer.PlayerListener, SeekBar.OnSeekBarChangeListener {

    protected MessageBubbleCell statusView;
    protected IconButton playButton;
    protected IconButton downloadButton;
    protected IconButton uploadButton;
    protected ImageLoaderView loaderView;
    protected SimpleProgressView progressRing;
    protected TextView durationLabel;
    public SeekBar progressBar;
    protected ImageView fileIcon;
    /**
     * Bottom layer of the seek bar's drawable, and the visible bubble; setCornerRadius and
     * setBubbleColors change it in place.
     */
    protected GradientDrawable bubbleDrawable;
    protected GradientDrawable thumbDrawable;
    /**
     * Played-portion fill, wrapped in a ClipDrawable so only the fraction matching the seek bar's
     * progress is drawn over the bubble.
     */
    protected GradientDrawable filterDrawable;
    /**
     * Set in setMessage: true when the sender resolves to a contact other than the current user.
     * It moves the file icon to the end and forces the play state, whatever the upload status.
     */
    protected boolean isRightAligned;
    /**
     * Set while the user drags or a seek is pending, and cleared by onSeekComplete2; onProgress
     * skips ticks while it is set so the thumb doesn't jump back mid-drag.
     */
    protected boolean isSeeking;
    /**
     * Set by onStart2 and cleared by onPause2, onCompletion2 or when another cell takes over
     * playback; onCompletion2 uses it to tell a real finish from an early stop.
     */
    protected boolean isPlaying = false;
    protected boolean hasCompleted = false;
    protected boolean wasPlaying;
    /**
     * Set only from file metadata in non-channel chats, so it stays 0 for channel audio;
     * onCompletion2 compares it with the seek bar position.
     */
    protected int durationMs = 0;

    public AudioMessageCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // -1 marks the shared theme color as not yet loaded, so only the first cell built fills it
        // in.
        if (ThemeHelper.noValue == -1) {
            ThemeHelper.noValue = getColor("about_color");
        }

        progressBar = new SeekBar(context);
        thumbDrawable = new GradientDrawable();

        thumbDrawable.setColor(getColor("gochat_orange"));

        // Progress fill — just a color fill
        filterDrawable = new GradientDrawable();
        filterDrawable.setColor(getColor("headset_filter_color"));

        // Gives both drawables the same intrinsic size, so the clipped fill lines up with the
        // bubble underneath.
        filterDrawable.setSize(dpToPx(280), dpToPx(44));
        bubbleDrawable = new GradientDrawable();

        bubbleDrawable.setColor(getColor("chat_message_outgoing_bg"));
        bubbleDrawable.setSize(dpToPx(280), dpToPx(44));

        // The fill grows from the reading start edge, so in right-to-left layouts it is anchored
        // at END instead of START.
        int direction;
        if (isRtlLayout()) {
            direction = Gravity.END;
        } else {
            direction = Gravity.START;
        }


        // No layer ids are set, so the seek bar's progress level reaches the whole LayerDrawable,
        // and the ClipDrawable shows that fraction of the fill while the bubble stays whole.
        ClipDrawable clip = new ClipDrawable(filterDrawable, direction, ClipDrawable.HORIZONTAL);
        InsetDrawable background = new InsetDrawable(bubbleDrawable, 0, 0, 0, 0);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, clip});
        progressBar.setProgressDrawable(layers);

        // Custom thumb
        progressBar.setThumb(thumbDrawable);
        progressBar.setThumbOffset(0);

        // With no padding the track spans the full cell, which matters because this seek bar is
        // the bubble background.
        progressBar.setPadding(0, 0, 0, 0);
        progressBar.setProgress(0);

        // Hook progress listener for updates
        progressBar.setOnSeekBarChangeListener(this);

        // Added first so the bubble-like seek bar is drawn beneath every control added after it.
        addView(progressBar);

        playButton = new IconButton(context);
        playButton.setIconResource(ThemeHelper.getThemedIcon("play"), 0);
        // Kept in a local so the nested listeners can hand this cell, not the anonymous listener,
        // to the player.
        AudioMessageCell cell = this;
        playButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                // Playback needs audio media permission; if it is denied, the tap does nothing.
                PermissionsManager.getInstance().requestMediaPermission(PermissionsManager.FileType.AUDIOS, new PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            if ("audio".equals(message.getMsgType())) {
                                AudioMessageCell firstCell = AudioPlayer.getInstance().getFirstCell();

                                if (firstCell != null && firstCell.message != null) {

                                    // When another message owns the player, that cell is stopped,
                                    // marked not playing and rebound to its own message so its
                                    // progress and icon reset, before the listener moves to this
                                    // cell.
                                    if (!firstCell.message.getMid().equalsIgnoreCase(message.getMid())){
                                        firstCell.isPlaying = false;
                                        AudioPlayer.getInstance().stop();
                                        firstCell.setMessage(firstCell.message);
                                        AudioPlayer.getInstance().setListener(cell);
                                    }

                                }

                                startPlayback();
                            }
                        }
                    }
                });
            }
        });

        addView(playButton);

        downloadButton = new IconButton(context);
        downloadButton.setIconResource(ThemeHelper.getThemedIcon("download_btn"), 0);
        downloadButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {

                requestDownloadPermission();

            }
        });
        addView(downloadButton);


        uploadButton = new IconButton(context);
        uploadButton.setIconResource(ThemeHelper.getThemedIcon("upload_btn"), 0);
        addView(uploadButton);

        // The upload button stays hidden until setMessage finds an unsent message.
        uploadButton.setOnTapListener(v -> onUploadTap(v));
        uploadButton.hide();

        loaderView = new ImageLoaderView(context);
        loaderView.setImage(ThemeHelper.getThemedIcon("go_services_loading"));

        progressRing = new SimpleProgressView(context);
        // For audio, a true isDownloadNeeded leads to cancelUpload and false to cancelDownload;
        // any other message type cancels the download.
        progressRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("audio".equals(message.getMsgType())) {
                    if (MessageBodyHelper.isDownloadNeeded(message)) {
                        cancelUpload();
                    } else {
                        cancelDownload();
                    }
                } else {
                    cancelDownload();
                }
            }
        });


        addView(progressRing);
        progressRing.hide();

        durationLabel = new TextView(context);
        // Placeholder until setMessage computes the real duration.
        durationLabel.setText("00:00");
        applyFont(durationLabel, 0, 14, getColor("navigation_title"));
        addView(durationLabel);

        statusView = new MessageBubbleCell(context);
        addView(statusView);

        // First layout runs with no file icon, so every control starts at the start edge.
        layoutViews();
    }

    /**
     * Shows the ring before looking anything up, so a pending transfer appears in progress even
     * when no stored percentage can be read.
     */
    protected void restoreProgress(String mid) {
        showUploading();

        com.ixnenex.model.Message dbMsg = ChatActionController.getInstance().getDbMessage(mid);

        if (dbMsg == null) {
            return;
        }

        String progressStatus = dbMsg.getProgressStatus();

        if (progressStatus == null || progressStatus.isEmpty()) {
            return;
        }

        // A negative result means the stored status gave no number, and the ring keeps its current
        // value.
        int percentage = parseNumericId(progressStatus);
        if (percentage < 0) {
            return;
        }

        progressRing.setProgress((float) percentage);
    }


    /**
     * The url argument plays no part; the answer is whether AudioPlayer has a cell registered
     * under this message's mid, and it is false while no message is bound.
     */
    protected boolean isCurrentMessagePlaying(String url) {
        if (message == null) return false;
        AudioPlayer audioPlayer = AudioPlayer.getInstance();

        return audioPlayer.hasCell(this.message.getMid());
    }

    /**
     * Play, download, upload, loader and ring all share one height-by-height slot at the start,
     * and the show methods keep just one of them visible. A visible file icon on the start side
     * pushes that slot by 12 + 32 = 44dp; the duration label follows one slot width (36dp) later.
     */
    protected void layoutViews() {
        durationLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The extra 5dp keeps the measured text from being clipped in a label sized exactly to it.
        int durationWidth = durationLabel.getMeasuredWidth() + dpToPx(5);

        int height = dpToPx(36);
        int iconSize = dpToPx(22);
        int iconRadius = dpToPx(16);
        int fileIconSize = dpToPx(32);
        int gap = dpToPx(12);
        int idx = dpToPx(12);

        int progressStart = 0;

        if (fileIcon != null && fileIcon.getVisibility() == VISIBLE) {
            LayoutParams fileLp = new LayoutParams(fileIconSize, fileIconSize);
            if (!isRightAligned) {
                fileLp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                fileLp.setMarginStart(idx);
                progressStart = idx + fileIconSize;
            } else {
                fileLp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                    fileLp.setMarginEnd(idx);
            }
            fileIcon.setLayoutParams(fileLp);
        }

        LayoutParams playLp = new LayoutParams(height, height);
        playLp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        playLp.setMarginStart(progressStart);
        playButton.setLayoutParams(playLp);

        playButton.layoutIconWithGravity(iconRadius, iconRadius, dpToPx(12), Gravity.CENTER_VERTICAL | Gravity.START);

        LayoutParams downloadLp = new LayoutParams(height, height);
        downloadLp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        downloadLp.setMarginStart(progressStart);
        downloadButton.setLayoutParams(downloadLp);

        downloadButton.setIconSize(iconSize, iconSize, Gravity.CENTER);

        LayoutParams uploadLp = new LayoutParams(height, height);
        uploadLp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        uploadLp.setMarginStart(progressStart);
        uploadButton.setLayoutParams(uploadLp);
        uploadButton.setIconSize(iconSize, iconSize, Gravity.CENTER);

        LayoutParams loaderLp = new LayoutParams(height, height);
        loaderLp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        loaderLp.setMarginStart(progressStart);
        loaderView.setLayoutParams(loaderLp);
        loaderView.setLoaderSize(iconSize);

        // The ring reuses the loader's params so the two sit exactly on top of each other.
        progressRing.setLayoutParams(loaderLp);
        progressRing.setRingDimensions(36, 5, 8);

        // The seek bar fills the whole cell so it can act as the bubble behind the other views.
        LayoutParams progressLp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        progressBar.setLayoutParams(progressLp);

        LayoutParams labelLp = new LayoutParams(durationWidth, height);
        labelLp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        labelLp.setMarginStart(progressStart + height);
        durationLabel.setLayoutParams(labelLp);
        durationLabel.setGravity(Gravity.CENTER_VERTICAL);

        // The status view keeps a 12dp end margin, widened to 32 + 12 + 12 = 56dp when the file
        // icon sits at the end.
        int statusEnd = gap;
        if (fileIcon != null && fileIcon.getVisibility() == VISIBLE && isRightAligned) {
            statusEnd = fileIconSize + gap + gap;
        }

        LayoutParams statusLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        statusLp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        statusLp.setMarginEnd(statusEnd);
        statusView.setLayoutParams(statusLp);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * The delegate registered on Core can receive progress for any transfer, so events for other
     * mids are dropped here.
     */
    @Override
    public void onUploadProgress(String identifier, long uploadedBytes, long totalBytes) {
        if (identifier == null || message == null || !identifier.equals(message.getMid()))
            return;

        if (progressRing == null) return;

        if (progressRing.isHidden()) {
            showUploading();
        }

        // Bytes become a percentage: 512 of 2048 gives 25.0. Reaching 100 unregisters the
        // delegate, drops the transfer record and switches to the play button.
        float progress = (float) (((double) uploadedBytes / (double) totalBytes * 100d));
        progressRing.setProgress(progress);

        if (progress >= 100) {
            Core.INSTANCE.removeUploadProgressDelegate(AudioMessageCell.this);
            MediaTransfer.removeTransfer(AudioMessageCell.this.message.getMid());
            showPlayState();
        }
    }

    /**
     * The id prefers the wrapper's id and falls back to the bound message's mid, compared
     * case-insensitively.
     */
    @Override
    public void onUploadStarted(String mid) {
        String id;
        if (chatMessage != null) {
            id = chatMessage.getId();
        } else {
            id = message != null ? message.getMid() : null;
        }

        if (mid != null && mid.equalsIgnoreCase(id)) {
            if (message != null) {
                // Flagging the message as uploading lets a later setMessage show the loader again;
                // setMessage clears the flag once it has used it.
                message.setIsUploading(1);
            }
            showUploading();
        }
    }

    /**
     * The ring is shown at 0 before the null check; with no message the cell falls back to the
     * download button.
     */
    protected void startDownload() {
        showUploading();
        progressRing.setProgress(0);
        if (message == null) {
            showDownloadState();
            return;
        }

        // Marking the message pending lets setMessage on a rebind restore the ring and point the
        // download callback at whichever cell now shows it.
        ChatManager.getInstance().addPendingMessage(message);
        ChatManager.getInstance().downloadMedia(
                message.getChatUser(), message, transferCallback
        );

    }

    /**
     * Gets both progress ticks and the final result of a download. A result counts as finished
     * when it has a file path, progress is -1 or progress is 100 or more; for example, progress 40
     * with no path only moves the ring.
     */
    protected VerificationListener transferCallback = new VerificationListener() {
        @Override
        public void onVerified(boolean success, CoreResult result, TransferError error) {
            if (success) {
                if (result != null && (result instanceof DownloadResult)) {
                    DownloadResult downloadResult = (DownloadResult) result;

                    int progress = downloadResult.getProgress();

                    if (downloadResult.getFilePath() != null || progress == -1 || progress >= 100) {

                        // The cell may show another message by now: the result goes to the message
                        // it names, and the views change only while they still show it.
                        boolean isShown = downloadResult.getMid().equals(message.getMid());
                        if (isShown) {
                            AudioMessageCell.this.progressRing.setProgress(progress);
                            showPlayState();
                        }
                        // Pending entries are removed by the result's mid even when the cell has
                        // moved on, so the transfer is not restored later.
                        ChatManager.getInstance().removePendingMessageById(downloadResult.getMid());

                        String path = downloadResult.getFilePath();

                        // this is media message. Local path will be set
                        if (isShown && "audio".equals(message.getMsgType())) {
                            message.setLocalPath(path);
                        }

                        if (isShown && chatMessage != null) {
                            chatMessage.setAudioPath(path);
                        }

                        // After a finished download the message is marked seen in its chat,
                        // whether or not the cell still shows it.
                        AChat chat = ChatManager.getInstance().getChat(downloadResult.getChatUser());

                        if (chat != null) {
                            String mid = downloadResult.getMid();
                            String user = downloadResult.getChatUser();
                            ChatController sendController = new ChatController();
                            sendController.updateMessageStatus(user, mid, "seen", null);
                        }

                    } else {
                        // Intermediate ticks only move the ring; the pending entry and visible
                        // controls stay as they are.
                        AudioMessageCell.this.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                AudioMessageCell.this.progressRing.setProgress(progress);
                            }
                        });
                    }
                }
            } else {

                // Failures clear the pending entry and reset to the download button only while the
                // cell still shows the failed message.
                if (error != null) {
                    ChatManager.getInstance().removePendingMessageById(error.getMid());
                    if (error.getMid().equals(message.getMid())) showDownloadState();
                }
            }

        }
    };


    /**
     * The views go back to the download state before the delete call, and the delete outcome is
     * ignored.
     */
    protected void cancelDownload() {
        Logger2.debug("CLICKED", "-----cancelDownload");
        showDownloadState();
        ChatManager.getInstance().deleteMessageAndNotify(message.getChatUser(), message, new OutcomeListener() {
            @Override
            public void onOutcome(boolean success, CoreResult result, ErrorResponse error) {
            }
        });
    }

    protected void cancelUpload() {
        showUploadButton();

        // When both are set, the bound message's mid wins because it is assigned last.
        String mid = null;
        if (chatMessage != null) {
            mid = chatMessage.getId();
        }

        if (message != null) {
            mid = message.getMid();
        }

        if (mid == null) return;

        // Cancelling also unregisters the upload delegate, so late progress events cannot switch
        // the ring back on.
        MediaTransfer.cancelTransfer(mid);
        Core.INSTANCE.removeUploadProgressDelegate(this);

        com.ixnenex.model.Message dbMessage = ChatActionController.getInstance().getDbMessage(mid);

        // The cancelled flag is written to the stored copy and to the in-memory message so both
        // the database and the current binding reflect it.
        if (dbMessage != null) {
            dbMessage.setUploadingCancelled(true);
            DatabaseHub.messageRepository.updateMessage(dbMessage);
        }

        message.setUploadingCancelled(true);
    }

    /**
     * Requires a bound message with both a mid and a chat user; without them nothing changes on
     * screen.
     */
    protected void retryUpload() {
        if (message == null) return;
        String mid = message.getMid();
        String user = message.getChatUser();

        if (mid == null || user == null) return;
        showUploading();

        // The delegate is registered before sending so onUploadProgress can drive the ring during
        // the retry.
        Core.INSTANCE.addUploadProgressDelegate(this);

        if (message.isChannelMessage()) {
            ChatModel chatModel = ChatContactManager.getInstance().chatView.getChatModel();
            // Channel messages go through the channel sender; both results are handled on the main
            // thread.
            ChannelMessageSender.getInstance().sendChannelMessage(message, chatModel, new ChannelMessageSender.SendListener() {
                @Override
                public void onMessageSent(String messageId) {
                    postToMainThread(() -> onSendSucceeded());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    postToMainThread(() -> onSendFailed());
                }

                // On success the status becomes sent ("A" on the stored message) and the cell is
                // rebound, and setMessage then treats any status other than "N" as sent and shows
                // the play button.
                private void onSendSucceeded() {
                    if (chatMessage != null) {
                        chatMessage.setStatus(AMessage.MessageStatus.SENT);
                        if (chatMessage.getOriginalDbMessage() != null) {
                            chatMessage.getOriginalDbMessage().setStatus("A");
                        }
                        setMessage(chatMessage);
                    } else if (message != null) {
                        message.setStatus("A");
                        setMessage(message);
                    }
                }

                private void onSendFailed() {
                    showUploadButton();
                }
            });
        } else {
            // Other chats resend through ChatController; success shows the play button and failure
            // brings back the upload button.
            AChat chat = ChatManager.getInstance().getChat(user);

            ChatController sendController = new ChatController();

            sendController.sendMessageNoListener(message,
                    chat,
                    message.getMsgType(),
                    message.getChatType(),
                    new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            postToMainThread(() -> handleSuccess());
                        }

                        @Override
                        public void onError(int readError) {
                            postToMainThread(() -> handleError());
                        }

                        private void handleSuccess() {
                            showPlayState();
                        }

                        private void handleError() {
                            showUploadButton();
                        }
                    },
                    true
            );
        }
    }

    /**
     * The previous owner is read before this cell registers itself, so it can still be told to
     * stop when a different message starts.
     */
    public void startPlayback() {
        if (message == null) return;

        // Stop currently playing different message
        AudioMessageCell firstCell = AudioPlayer.getInstance().getFirstCell();

        AudioPlayer.getInstance().setCell(message.getMid(), this);
        AudioPlayer.getInstance().setListener(this);

        if (firstCell != null && firstCell.message != null) {
            if (!firstCell.message.getMid().equalsIgnoreCase(message.getMid())) {
                firstCell.isPlaying = false;
                // With isPlaying cleared first, onCompletion2 skips its early return and always
                // resets that cell's flags and icon.
                firstCell.onCompletion2(null);
            }
        }

        // Registration happens before this check, so a non-audio message still takes ownership of
        // the player without starting anything.
        if (!"audio".equals(message.getMsgType())) {
            return;
        }

        // Handle Channels
        if (message.isChannelMessage()) {

            // The loader shows until onStart2, onPause2 or onError switches back to the play
            // button.
            showLoading();

            com.ixnenex.model.Message dbMessage = ChatActionController.getInstance()
                    .getDbMessage(message.getMid());

            // A downloaded copy on disk is preferred; otherwise the channel audio is streamed from
            // its remote URL.
            if (dbMessage != null &&
                    MediaFileUtils.mediaExists(dbMessage.getLocalPath())) {

                AudioPlayer.getInstance().play(dbMessage.getLocalPath());
            } else {
                AudioPlayer.getInstance().play(MessageBodyHelper.getFileUrl(message));
            }

            return;
        }

        // Regular chats play from the local path
        AudioPlayer.getInstance().play(message.getLocalPath());
    }

    /**
     * Works in whole seconds: with durationMs 65400, position 64800 gives 65 - 64 = 1, not done,
     * while 65000 gives 0, done. With durationMs 0, as for channel audio, any non-negative
     * position counts as done. A completion that arrives while still playing and not done is
     * ignored.
     */
    @Override
    public void onCompletion2(String url) {
        // Treated as finished when less than a second is left
        boolean done = (durationMs / 1000 -
                Integer.valueOf(progressBar.getProgress()) / 1000) < 1;

        if (isPlaying && !done) {
            return;
        }

        wasPlaying = false;
        isPlaying = false;
        hasCompleted = true;

        if (message != null) {
            message.setPlaying(false);
        }

        // Only a full listen marks the message heard, which switches its icons to the orange
        // variants.
        if (done) {
            if (message != null)
                message.setHeard(true);
        }

        updatePlayIcon(true);
    }

    /**
     * Both layers get the same radii so the clipped fill follows the bubble's rounded shape.
     */
    public void setCornerRadius(float[] radii) {
        bubbleDrawable.setCornerRadii(radii);
        filterDrawable.setCornerRadii(radii);
    }

    /**
     * Keeps the wrapper for getMessage and binds its stored message; a null wrapper clears the
     * reference but leaves the views as they were.
     */
    public void setMessage(final Message chatMessage) {
        this.chatMessage = chatMessage;
        if (chatMessage == null) return;
        setMessage(this.chatMessage.getOriginalDbMessage());
    }

    public void setMessage(com.ixnenex.model.Message message) {

        // Non-audio messages are ignored entirely, so the previous binding stays in place.
        if (!"audio".equals(message.getMsgType())) return;
        this.message = message;
        statusView.setMessage(message);

        // check if this song or message is playing, if yes keep the progress
        boolean isPlayingNow = isCurrentMessagePlaying(AudioPlayer.getInstance().getUrl());

        // Progress is kept only when the player is already registered for this message's mid, so a
        // recycled cell doesn't show another message's position.
        if (isPlayingNow == false) {
            progressBar.setProgress(0);
        }

        // The icon is hidden on every bind and shown again only when the media body sets
        // isFromGallery.
        if (fileIcon != null) {
            fileIcon.setVisibility(GONE);
        }

        JSONObject mediaObject = MessageBodyHelper.getMediaBody(message);

        if (mediaObject != null) {
            boolean fromGallery = mediaObject.optBoolean("isFromGallery");

            if (fromGallery) {
                showFileIcon();
                fileIcon.setVisibility(VISIBLE);
            }
        }

        // Reattaches an in-flight download so its progress and result reach this cell.
        if (ChatManager.getInstance().isMessagePending(message.getMid())) {

            restoreProgress(message.getMid());
            ChatManager.getInstance().putMediaCallback(message.getMid(), transferCallback);

        }

        final Contact contact = MessageBodyHelper.resolveSender(message);
        final boolean isRecipient = contact != null
                && !ChatContactManager.getInstance().isCurrentUser(contact);
        isRightAligned = isRecipient;


        // When isDownloadNeeded is false outside channel chats, the download button is shown and
        // no duration or upload state is worked out.
        if (!MessageBodyHelper.isDownloadNeeded(message) && !isChannelChat()) {
            showDownloadState();
        } else {
            // Attempt to show playing options if the audio file is available locally or as a URL
            // Check if local_path is available
            String localPath = message.getLocalPath();

            // optString returns an empty string for a missing key, so localPath is null here only
            // when the message has no local path and there is no media body.
            if (StringHelper.isNullOrEmptyString(localPath) && mediaObject != null) {
                localPath = mediaObject.optString("local_path");
            }

            // This early return also skips the icon update and the final layout.
            if (localPath == null) {
                showPlayState();
                return;  // Exit the function if local_path is missing
            }

            Uri playPath = Uri.parse(localPath);
            int duration = 0;

            // Channel durations are whole seconds in text form and are turned into milliseconds by
            // truncation; a value such as 12.7 that reaches the decimal branch becomes 12, then
            // 12000.
            if (isChannelChat()) {
                String durationFromMessage = message.getDuration();
                if (StringHelper.isNullOrEmptyString(durationFromMessage) && mediaObject != null) {
                    durationFromMessage = mediaObject.optString("duration");
                }

                if (durationFromMessage != null && !durationFromMessage.isEmpty()) {
                    if (JsonUtils.isLong(durationFromMessage)) {
                        long raw = Long.parseLong(durationFromMessage);
                        duration = (int) raw;
                        duration = duration * 1000;
                    } else if (JsonUtils.isDouble(durationFromMessage)) {
                        double raw = Double.parseDouble(durationFromMessage);
                        duration = (int) raw;
                        duration = duration * 1000;
                    } else if (JsonUtils.isInt(durationFromMessage)) {
                        int raw = Integer.parseInt(durationFromMessage);
                        duration = raw * 1000;
                    }
                }
            } else {
                // Other chats read the real length in milliseconds from the file; only this path
                // sets durationMs. A failure is logged and leaves duration at 0 for the fallback
                // below.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    retriever.setDataSource(getContext(), playPath);

                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Duration is in milliseconds
                    duration = Integer.parseInt(durationStr);
                    durationMs = duration;
                } catch (Exception e) {
                    DebugLog.logError(e);
                } finally {
                    try {
                        // Released in finally so the retriever is freed even when reading fails.
                        retriever.release();
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                }
            }

            // Last resort: the body's duration in seconds, or 0 when the key is missing, which
            // leaves a 00:00-style label and a zero maximum.
            if (duration == 0 && mediaObject != null) {
                duration = mediaObject.optInt("duration");
                duration = duration * 1000;
            }

            // Time label
            durationLabel.setText(DateUtils2.formatDuration(duration / 1000));
            progressBar.setMax(duration);


            // Determine whether to show the play button, loader, or retry button based on uploading status
            String status = message.getStatus();
            // Status "N" marks a message not yet sent; the play button shows for any other status
            // and for every message from another contact.
            boolean shouldShowPlayButton = status != null && !status.equals("N");
            if (shouldShowPlayButton || isRightAligned) {
                // If not "N", show the play button
                Core.INSTANCE.removeUploadProgressDelegate(AudioMessageCell.this);
                showPlayState();

                // If the player is still preparing this message, the loader comes back on top of
                // the play state.
                if (isCurrentMessagePlaying(AudioPlayer.getInstance().getUrl())) {
                    if (AudioPlayer.getInstance().isPreparing()) {
                        showLoading();
                    }
                }
            } else {
                // Otherwise show either retry button or loader if uploading

                if (MediaTransfer.isUploading(message.getMid()) || message.getIsUploading() == 1) {
                    // The uploading flag is used once and cleared, so later rebinds rely on
                    // MediaTransfer alone.
                    message.setIsUploading(0);
                    showUploading();
                } else {
                    showUploadButton();
                }

                // Both the loader and the retry state keep the delegate so progress from a running
                // or retried upload reaches this cell.
                Core.INSTANCE.addUploadProgressDelegate(AudioMessageCell.this);
            }
        }

        // set play icon later when state is set
        if (AudioPlayer.getInstance().hasCell(message.getMid())) {
            AudioPlayer.getInstance().setListener(this);
            updatePlayIcon(!AudioPlayer.getInstance().isPlaying());
        } else {
            updatePlayIcon(true);
        }


        layoutViews();
    }

    @Override
    public void onError(String error) {
        // The play button returns only when the loader was showing, so other control states
        // survive an error.
        if (!loaderView.isHidden()) {
            showPlayState();
        }
    }

    /**
     * Resets the flags only while a message is bound, and always shows the play icon.
     */
    @Override
    public void onPause2(String url) {
        if (!loaderView.isHidden()) {
            showPlayState();
        }

        if (message != null) {
            isPlaying = false;
            wasPlaying = false;
            updatePlayIcon(true);
        }
    }

    public void setBubbleColors(int backgroundColor, int filterColor) {
        bubbleDrawable.setColor(backgroundColor);
        filterDrawable.setColor(filterColor);
    }

    public Message getMessage() {
        return chatMessage;
    }

    @Override
    public void onProgress(String url, int progress, int total) {
        // The null, seeking and not-playing guards apply only to audio messages marked as playing;
        // other ticks fall through to the ownership check.
        if ("audio".equals(this.message.getMsgType())) {

            if (this.message.isPlaying()) {
                if (durationLabel == null) {
                    return;
                }
                if (progressBar == null) {
                    return;
                }
                if (isSeeking) {
                    return;
                }
                if (!isPlaying) {
                    return;
                }
            }
        }

        if (isCurrentMessagePlaying(AudioPlayer.getInstance().getUrl()) == false) {
            return;
        }

        // The maximum is reset from each tick's total, which replaces the duration set in
        // setMessage.
        this.progressBar.setMax(total);
        this.progressBar.setProgress(progress);
        durationLabel.setText(DateUtils2.formatDuration(progress / 1000));
        // Reaching the exact end marks the message heard in memory and in the database.
        if (progress == total) {
            if (message != null) {
                message.setHeard(true);
                DatabaseHub.messageRepository.setMessageHeard(message.getMid(), true);
            }
        }
    }

    @Override
    public void onStart2(String url) {

        // Swaps the loader shown by startPlayback for the play button before switching it to its
        // pause icon.
        if (!loaderView.isHidden()) {
            showPlayState();
        }

        if (message != null) {
            wasPlaying = true;
            isPlaying = true;
            updatePlayIcon(false);
        }

    }

    @Override
    public void onSeekComplete2(String url) {
        isSeeking = false;
    }

    /**
     * Only user drags on the message that owns the player seek, and each step seeks right away;
     * isSeeking stays set until onSeekComplete2.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser == false) {
            return;
        }

        if (isCurrentMessagePlaying(AudioPlayer.getInstance().getUrl()) == false) {
            return;
        }

        int position = progress;
        isSeeking = true;

        AudioPlayer.getInstance().seekTo(position);

    }

    /**
     * The label jumps to the drag start position and progress ticks stop updating until the seek
     * completes, even when this cell doesn't own the player.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        int position = seekBar.getProgress();

        durationLabel.setText(DateUtils2.formatDuration(position / 1000));

        isSeeking = true;
    }

    /**
     * Issues a final seek at the release position for the owning message.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isCurrentMessagePlaying(AudioPlayer.getInstance().getUrl()) == false) {
            return;
        }
        int position = seekBar.getProgress();
        AudioPlayer.getInstance().seekTo(position);

    }

    /**
     * The play call in startPlayback is followed by this toggle once the player reports the source
     * prepared.
     */
    @Override
    public void onPrepared2(String url) {
        AudioPlayer.getInstance().togglePlayback();
    }

    /**
     * Rebuilds the layered drawable around the same bubble and fill objects, so new colors apply
     * and corner radii already set on them carry over.
     */
    @Override
    public void onThemeChanged(final String theme) {
        super.onThemeChanged(theme);

        // 1. Update thumb appearance
        thumbDrawable.setColor(getColor("gochat_orange"));
        progressBar.setThumb(thumbDrawable);

        // 2. Update progress drawable background
        filterDrawable.setColor(getColor("headset_filter_color"));
        bubbleDrawable.setColor(getColor("chat_message_outgoing_bg"));

        // 3. Rebuild progress drawable
        ClipDrawable newClipDrawable = new ClipDrawable(filterDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        InsetDrawable newbubbleDrawable = new InsetDrawable(bubbleDrawable, 0, 0, 0, 0);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{newbubbleDrawable, newClipDrawable});
        progressBar.setProgressDrawable(drawable);

        // 4. Update other views
        durationLabel.setTextColor(getColor("navigation_title"));

        // The play button gets the plain play icon here whatever the current playback or heard
        // state.
        playButton.setIconResource(ThemeHelper.getThemedIcon("play"), 0);
        downloadButton.setIconResource(ThemeHelper.getThemedIcon("download_btn"), 0);
        uploadButton.setIconResource(ThemeHelper.getThemedIcon("upload_btn"), 0);
        loaderView.setImage(ThemeHelper.getThemedIcon("go_services_loading"));
        statusView.onThemeChanged(theme);
        loaderView.onThemeChanged(theme);
        progressRing.onThemeChanged(theme);
    }


    /**
     * Heard messages use the orange play and pause variants.
     */
    public void updatePlayIcon(boolean isPlaying) {
        String playString = "play";
        String pauseString = "pause";

        if (message != null && message.isHeard()) {
            playString = "play_orange";
            pauseString = "pause_orange";
        }

        if (isPlaying) {
            playButton.setIconResource(ThemeHelper.getThemedIcon(playString), 0);
        } else {
            playButton.setIconResource(ThemeHelper.getThemedIcon(pauseString), 0);
        }
    }

    protected void showLoading() {
        downloadButton.hide();
        uploadButton.hide();
        playButton.hide();
        progressRing.hide();

        // showPlayState takes the loader out of the view tree, so it is added back before being
        // shown.
        if (loaderView.getParent() == null) {
            addView(loaderView);
        }

        loaderView.show();
    }

    /**
     * Ring and loader show together during transfers, with every button hidden.
     */
    protected void showUploading() {
        downloadButton.hide();
        uploadButton.hide();
        playButton.hide();
        progressRing.show();
        loaderView.show();
    }

    protected void showPlayState() {

        downloadButton.hide();
        uploadButton.hide();
        progressRing.hide();
        playButton.show();
        loaderView.hide();

        // The loader is removed from the view tree, not just hidden, once playback can start.
        if (loaderView.getParent() != null) {
            removeView(loaderView);
        }

    }

    protected void showUploadButton() {

        // The ring is reset so a later upload starts from zero.
        progressRing.setProgress(0f);
        progressRing.hide();
        playButton.hide();
        downloadButton.hide();
        loaderView.hide();
        uploadButton.show();

    }

    /**
     * Reads the duration in seconds from the message body and updates the label only for positive
     * whole numbers; any other value keeps the current text.
     */
    protected void showDownloadState() {
        progressRing.setProgress(0);
        if ("audio".equals(message.getMsgType())) {
            String duration = MessageBodyHelper.getDuration(message);
            if (JsonUtils.isLong(duration)) {
                long audioDuration = Long.parseLong(duration);
                int intDuration = (int) audioDuration;
                if (intDuration > 0)
                    durationLabel.setText(DateUtils2.formatDuration(intDuration));
            } else if (JsonUtils.isInt(duration)) {

                int intDuration = Integer.parseInt(duration);
                if (intDuration > 0)
                    durationLabel.setText(DateUtils2.formatDuration(intDuration));
            }
        }
        progressRing.hide();
        playButton.hide();
        uploadButton.hide();
        downloadButton.show();
        loaderView.hide();

    }

    /**
     * The progress ring is left as it is.
     */
    protected void hideAllControls() {
        playButton.hide();
        downloadButton.hide();
        uploadButton.hide();
        loaderView.hide();
    }

    /**
     * Created once and reused; callers set its visibility.
     */
    protected void showFileIcon() {
        if (fileIcon == null) {
            fileIcon = new ImageView(getContext());
            fileIcon.setImageResource(ThemeHelper.getThemedIcon("audio_file"));
            addView(fileIcon);
        }

    }

    private void onUploadTap(BaseView view) {
        retryUpload();
    }

    /**
     * Downloads start only after audio media permission is granted; a refusal leaves the view
     * unchanged.
     */
    protected void requestDownloadPermission() {
        PermissionsManager.getInstance().requestMediaPermission(PermissionsManager.FileType.AUDIOS, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    startDownload();
                }
            }
        });
    }

    public void setTimeSkin(int color) {
        durationLabel.setTextColor(color);
    }

}
