/*
 * Shows one chat video full screen, with the picture, a poster thumbnail, a broken-image
 * placeholder and tap-toggled overlay controls for back, play/pause, caption and seeking.
 * initContext must run first, because it builds the player, every child view and the main-thread
 * handler that the other methods use. setMessage, setVideoUri or setVideoUrl give the player a
 * media source and request a thumbnail, and the play button then runs togglePlayback. While
 * playing, updateProgress reposts itself every second to keep the seek bar and elapsed time in
 * step, unless the user is dragging. The screen lifecycle and the STOP_PLAYER and NETWORK_CHANGE
 * notifications pause, release or reload the player.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.MessageOptionsView;

import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import app.contacts.ContactDisplay;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.call2.MediaTransfer;
import app.call2.VideoUploadManager;
import app.listener.MessageActionListener;
import app.mention.MentionParser;
import app.touch.SimpleTapListener;
import app.util.Logger2;
import app.config.ThemeHelper;
import app.json.DateUtils2;

import thumbnail.ThumbnailLoader;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener interfaces for the player, seek bar, thumbnail loader and surface
 * itself, so every callback updates the same fields and child views directly.
 */
public class ChatVideoView extends NavBarMenuView implements Player.Listener, MediaPlayer.OnPreparedListener,
        ThumbnailLoader.ThumbnailListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
        SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback {

    /**
     * Top strip holding the back button; a tap stops and releases the player through
     * stopAndReleasePlayer.
     */
    protected BackButtonOverlay backOverlay;
    protected PopupFactory.PopupBuilder popupView;

    /**
     * Centered button whose icon updateIcon switches between the large play image and the smaller
     * pause image.
     */
    protected PlayButtonOverlay playOverlay;

    /**
     * Bottom bar with caption, elapsed time, seek bar and duration; updateProgress sets the seek
     * bar maximum to the duration in milliseconds, so its progress values are milliseconds too.
     */
    protected ControlsBar controlsBar;

    /**
     * Fed from onTouchEvent; a single tap shows or hides the whole controls container.
     */
    protected GestureDetector gestureDetector;

    /**
     * The thumbnail is added after the player view, so while visible it covers the video as a
     * poster; the broken image replaces the player and controls when the media can't be shown.
     */
    protected ImageView thumbnailView, brokenImageView;

    //  ExoPlayer
    protected PlayerView playerView;
    /**
     * Built once in initContext; setMessage, setVideoUri and setVideoUrl each give it a new media
     * source and prepare it.
     */
    protected SimpleExoPlayer player;
    /**
     * Built with the authorized HTTP data source, so each source from createMediaSource fetches
     * remote media with the same headers.
     */
    protected ProgressiveMediaSource.Factory mediaSourceFactory;

    /**
     * Holds the back, play and controls overlays, so one visibility change hides or shows all
     * three.
     */
    protected FrameLayout controlsContainer;
    /**
     * seeking is true while the user drags the seek bar and stops updateProgress from overwriting
     * it; playbackEnded marks that the clip reached its end, and viewWillAppear clears it.
     */
    protected boolean seeking, playbackEnded;
    protected Timer progressTimer;

    public ChatModel chatModel;
    /**
     * The message being shown; setVideoUri and setVideoUrl clear it after reading its id.
     */
    protected Message message;

    /**
     * Bound to the main looper so the progress loop and posted callbacks can touch views.
     */
    protected Handler handler;

    protected JSONArray menuActions;

    /**
     * A single runnable instance is needed so removeCallbacks in stopProgressUpdates matches and
     * cancels the pending posts; a fresh lambda per post would never be removed.
     */
    private Runnable progressRunnable = this::updateProgress;

    public ChatVideoView(@NonNull Context context) {
        super(context);
    }

    /*
       ------------------- PRIVATE  METHODS -------------------
    */

    private void showVideoView() {
        // The inverse of showBrokenImage: hides the placeholder and shows the player and its
        // controls.
        brokenImageView.setVisibility(INVISIBLE);
        controlsContainer.setVisibility(VISIBLE);
        playerView.setVisibility(VISIBLE);
    }

    /**
     * Back button handler; the view argument matches the IconButton tap listener signature.
     */
    private void stopAndReleasePlayer(BaseView v) {
        if (player != null) {
            player.stop();
            player.release();
        }
        setNavigationFlag(true);
    }


    /**
     * Runs on the main thread via onNotification. NETWORK_CHANGE reloads the current message only
     * when the value unboxes to true, so the value must be a Boolean for that event.
     */
    private void handleNotification(String event, Object value) {

        if (event == null) return;

        if (event.equals("STOP_PLAYER")) {
            if (player != null) {
                boolean releasePlayer = false;
                // Only a Boolean true releases the player; false, null or any other type just
                // pauses it.
                if (value instanceof Boolean) {
                    releasePlayer = (boolean) value;
                }

                if (releasePlayer) {
                    player.release();
                } else {
                    player.pause();
                }

                // Either way playback has stopped, so the button goes back to the play icon.
                this.playOverlay.updateIcon(true);
            }
        } else if (event != null && event.equals("NETWORK_CHANGE") && (boolean) value) {
            // force reload the video and thumbnail image
            setMessage(message, chatModel);
        }
    }

    /**
     * Handles the action strings from the options menu built by loadMenuActions; without a chat
     * model or message nothing happens.
     */
    private void handleMenuAction(String action) {
        if (action == null) return;

        if (chatModel == null || message == null) return;

        switch (action) {
            case "show_in_chat":
            case "show_in_channel":
                // Both actions open the owning chat and scroll it to this message's id.
                ChatMessageManager.getInstance().openChatAndScroll(chatModel, message.getMid());
                break;
            case "view_in_gallery":
                ChatMessageManager.getInstance().openFile(message.getLocalPath());
                break;
            case "save_to_gallery":
                // Saving acts only on channel messages: loadMedia either reports nothing
                // available, which shows an alert, or returns the message with a local file to
                // copy into the gallery.
                if (message.getChatType().equals("channel")) {
                    ChatMessageManager.getInstance().loadMedia(message, new MessageActionListener() {
                        @Override
                        public void onEmpty() {
                            // show alert about video not being available

                            App.instance.showAlertPopup(localize("download_video_failed"));
                        }

                        @Override
                        public void onMessageChanged(Message msg, boolean updated) {
                            // Runs after loadMedia has supplied a message whose local path points
                            // at the downloaded file; the chat id goes along with the path.
                            PermissionsManager.getInstance().addImageToGalleryDefault(msg.getLocalPath(), chatModel.getId());
                            ChatActionController.getInstance().showToast(localize("media_saved_to_gallery"));
                        }
                    });
                }
                break;
            case "share":
                // Sharing follows the same channel-only loadMedia path as saving and passes the
                // loaded message to shareMessage.
                if (message.getChatType().equals("channel")) {
                    ChatMessageManager.getInstance().loadMedia(message, new MessageActionListener() {
                        @Override
                        public void onEmpty() {
                            // show alert about video not being available

                            App.instance.showAlertPopup(localize("download_video_failed"));
                        }

                        @Override
                        public void onMessageChanged(Message msg, boolean updated) {
                            shareMessage(msg);
                        }
                    });
                }
                break;
            case "all_media":
                ChatMessageManager.getInstance().openMediaView(chatModel);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the system share chooser for a message's media file, attaching its caption for image
     * and video messages. A null message does nothing.
     */
    public void shareMessage(Message message) {
        if (message == null) {
            return;
        }

        String path = message.getLocalPath();

        // prefer the original file of a video

        if ("video".equals(message.getMsgType())) {
            // For a video, the upload manager may still know the file that was picked before
            // upload; when it returns nothing, the message's own path is kept.
            String originalPath = VideoUploadManager.getInstance().findOriginalPath(path);
            if (!StringHelper.isNullOrEmptyString(originalPath)) {
                path = originalPath;
            }
        }

        // The MIME type comes from the final path, so a preferred original file decides the type.
        String type = MediaTransfer.getMimeType(path);

        if (path == null) {
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        File file = new File(path);
        // A path that exists on disk is shared as a file Uri; anything else is parsed as a Uri
        // string as it stands.
        if (file.exists()) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } else {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        }

        // When no type can be derived, the file is announced as an MP4 video.
        if ((type == null) || type.isEmpty()) {
            type = "video/mp4";
        }

        sendIntent.setType(type);

        if ("image".equals(message.getMsgType()) || "video".equals(message.getMsgType())) {
            // The caption travels in a custom "caption" extra, and only when it is non-empty.
            String caption = MessageBodyHelper.getCaption(message);
            if (!StringHelper.isNullOrEmptyString(caption)) {
                sendIntent.putExtra("caption", caption);
            }
        }

        getContext().startActivity(Intent.createChooser(sendIntent, localize("send")));
    }

    /**
     * A null or empty caption hides the caption view. Otherwise mention spans are built from the
     * current message's tags and tag names, which stay null when no message is set.
     */
    public void showCaption(@Nullable String caption) {
        if (caption == null || caption.isEmpty()) {
            controlsBar.captionText.setVisibility(GONE);
            return;
        }

        controlsBar.captionText.setVisibility(VISIBLE);
        controlsBar.captionText.setElevation(dpToPx(15));

        JSONObject tags = null;
        JSONObject tagNames = null;
        if (message != null) {
            tags = MessageBodyHelper.parseTags(message);
            tagNames = MessageBodyHelper.parseServerTagNames(message);
        }
        // The current activity is passed to the mention builder.
        controlsBar.captionText.setText(MentionParser.buildMentionText(caption, tags, tagNames,
                ChatActionController.getInstance().getActivity()));
    }

    /**
     * Hides the player and all controls and shows only the centered placeholder; single taps are
     * then ignored.
     */
    public void showBrokenImage() {
        brokenImageView.setVisibility(VISIBLE);
        controlsContainer.setVisibility(INVISIBLE);
        playerView.setVisibility(INVISIBLE);
    }

    /**
     * Cancels any timer, then calls updateProgress, which both refreshes now and schedules the
     * next tick, so this starts the once-a-second refresh loop.
     */
    protected void resetProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }

        updateProgress();
    }

    /**
     * Stops the progress loop before pausing, so the seek bar freezes at the paused position, then
     * restores the play icon.
     */
    public void pausePlayback() {
        stopProgressUpdates();

        if (player != null) {
            player.pause();
        }

        this.playOverlay.updateIcon(true);
    }

    /**
     * removeCallbacks drops every pending post of progressRunnable, which ends the loop even if it
     * was started more than once.
     */
    protected void stopProgressUpdates() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }

        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Play/pause toggle behind the play button; it needs the player from initContext, and it makes
     * sure the player view is visible before acting.
     */
    protected void togglePlayback() {
        if (playerView.getVisibility() != VISIBLE) {
            playerView.setVisibility(VISIBLE);
        }

        // A visible thumbnail means this is the first play after loading or after the end, so the
        // poster is hidden and the progress loop is started.
        if (thumbnailView.getVisibility() == VISIBLE) {
            thumbnailView.setVisibility(INVISIBLE);
            resetProgressTimer();
        }

        if (player.isPlaying()) {
            player.pause();
            this.playOverlay.updateIcon(true);
        } else {
            player.play();
            playOverlay.updateIcon(false);

            // Reaching the end stopped the progress loop in onPlaybackStateChanged, so it is
            // started again when playback resumes.
            if (playbackEnded) {
                resetProgressTimer();
            }
        }
    }

    /**
     * Copies the player position into the seek bar and elapsed label. For example, duration
     * 125,900 ms and position 65,432 ms set max 125900, progress 65432 and format 65 seconds.
     */
    protected void updateProgress() {
        if (playerView != null) {
            if (!seeking) {
                int duration = (int) player.getDuration();
                int progress = (int) player.getCurrentPosition();
                controlsBar.seekBar.setMax(duration);
                controlsBar.seekBar.setProgress(progress);
                controlsBar.elapsedText.setText(DateUtils2.formatDuration(progress / 1000));
            }
        }

        // Reposted whether or not the user is seeking, so the loop keeps running through a drag
        // and resumes writing once seeking is false.
        handler.postDelayed(progressRunnable, 1000);
    }

    /*
        ----------------- OVERRIDE METHODS  -----------------
    */

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // The built-in controller is turned off because this view's own overlays control playback;
        // the screen stays on while the player view is attached.
        playerView = new PlayerView(context);
        playerView.hideController();
        playerView.setControllerAutoShow(false);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        addView(playerView);

        player = new SimpleExoPlayer.Builder(context).build();
        // Remote media requests carry this user agent and the token below in their default request
        // properties.
        String userAgent = Util.getUserAgent(context, "SampleMessenger");
        Map<String, String> headers = new HashMap<>();
        String jwt = Core.INSTANCE.getJWToken();
        // The token is read once here and set as the raw Authorization header value, so later
        // token changes don't reach this data source factory.
        headers.put("Authorization", jwt);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, null,
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setDefaultRequestProperties(headers));

        // Local and remote URIs both go through this factory; the default data source factory
        // handles non-HTTP schemes and hands HTTP ones to the HTTP factory.
        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        playerView.setPlayer(player);

        // Added after the player view so it draws on top of the video.
        thumbnailView = new ImageView(context);
        addView(thumbnailView);

        brokenImageView = new ImageView(context);
        brokenImageView.setImageResource(R.drawable.ic_broken_image_black_24dp);
        brokenImageView.setVisibility(INVISIBLE);
        brokenImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(brokenImageView);

        // create the controls container
        controlsContainer = new FrameLayout(context);
        // Added last so the controls draw above video, thumbnail and placeholder.
        addView(controlsContainer);

        backOverlay = new BackButtonOverlay(context);
        backOverlay.button.setOnTapListener(this::stopAndReleasePlayer);
        controlsContainer.addView(backOverlay);

        playOverlay = new PlayButtonOverlay(context);
        playOverlay.button.setOnTapListener(this::onPlayTap);
        controlsContainer.addView(playOverlay);

        controlsBar = new ControlsBar(context);
        controlsBar.seekBar.setOnSeekBarChangeListener(this);
        controlsContainer.addView(controlsBar);

        controlsContainer.setBackgroundColor(Color.TRANSPARENT);
        // Single taps toggle the controls, except while the broken-image placeholder is showing.
        gestureDetector = new GestureDetector(context, new SimpleTapListener() {
            @Override
            public void onSingleTap(MotionEvent e) {
                if (brokenImageView.getVisibility() == VISIBLE) {
                    return;
                }

                // toggle the show/hide of controls container

                if (controlsContainer.getVisibility() == VISIBLE) {
                    controlsContainer.setVisibility(GONE);
                } else {
                    controlsContainer.setVisibility(VISIBLE);
                }
            }
        });
        // The main looper is used so handler posts can update views whichever thread posts them.
        handler = new Handler(Looper.getMainLooper());

        setBackgroundColor(Color.BLACK);

        // Must come after every child exists, since it sets each child's layout params.
        layoutViews();

        // listen for player stop and network change events
        NotificationHub.addListener("STOP_PLAYER", this);
        // Both events come back through onNotification, which hops to the main thread before
        // handleNotification.
        NotificationHub.addListener("NETWORK_CHANGE", this);
    }

    /**
     * Builds an options list from loadMenuActions and shows it in a popup. A choice starts the
     * dismiss animation, removes the popup once it ends, and runs the action at once without
     * waiting.
     */
    @Override
    protected void showPopupMenu() {
        // create the menu view
        MessageOptionsView messageOptions = new MessageOptionsView(getContext());
        JSONArray menuData = loadMenuActions();
        messageOptions.setDataSource(menuData);
        messageOptions.listener = new MessageOptionsView.OptionSelectedListener() {
            @Override
            public void onOptionSelected(String action, @Nullable JSONObject detail) {
                if (popupView != null) {
                    popupView.dismiss(new PopupFactory.PopupAnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            PopupOverlay.getInstance().removePopup(popupView);
                        }
                    });
                }

                handleMenuAction(action);
            }
        };

        // Kept in a field so the option listener can dismiss this same popup.
        popupView = new PopupFactory.PopupBuilder(getContext());
        popupView.setContentView(messageOptions);
        PopupOverlay.getInstance().showAttachment(popupView.build());
    }

    protected @Nullable
    ProgressiveMediaSource createMediaSource(Uri uri) {
        // A null URI gives no source, and that null is handed straight to the player by the
        // setters.
        if (uri == null) {
            return null;
        }

        MediaItem mediaItem = MediaItem.fromUri(uri);
        return mediaSourceFactory.createMediaSource(mediaItem);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Applies the same end-of-clip reset as the ended state in onPlaybackStateChanged: play icon,
     * zeroed seek bar and label, stopped loop and poster shown.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        this.playOverlay.updateIcon(true);
        playbackEnded = true;
        controlsBar.seekBar.setProgress(0);
        controlsBar.elapsedText.setText("00:00");
        stopProgressUpdates();

        playerView.setVisibility(INVISIBLE);
        thumbnailView.setVisibility(VISIBLE);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Only logs that metadata arrived; the metadata itself is not used.
        Logger2.error("aha_player", "onMetadata");
        if (metadata != null) {
            Logger2.error("aha_player", "");
        }
    }

    /**
     * Notifications may arrive on any thread, so handling is posted to the main thread where views
     * can be changed.
     */
    @Override
    public void onNotification(String event, Object value) {
        super.onNotification(event, value);

        postToMainThread(() -> handleNotification(event, value));
    }


    /**
     * Ended playback rewinds and shows the poster again; reaching ready fills in the duration
     * label.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            // rewind to the start and show the poster
            playOverlay.updateIcon(true);
            // Seeking to zero and pausing means the next tap plays from the start.
            player.seekTo(0);
            player.pause();

            playbackEnded = true;
            controlsBar.seekBar.setProgress(0);
            controlsBar.elapsedText.setText("00:00");
            stopProgressUpdates();

            // The player view is hidden and the thumbnail shown; togglePlayback hides the
            // thumbnail again on the next play.
            playerView.setVisibility(INVISIBLE);
            thumbnailView.setVisibility(VISIBLE);
        } else if (state == Player.STATE_READY) {
            // The player reports milliseconds, so 125,900 ms becomes 125 seconds before
            // formatting.
            long duration = player.getDuration();
            duration = duration / 1000;
            controlsBar.durationText.setText(DateUtils2.formatDuration((int) duration));
        }
    }

    /**
     * Shows the player view and fills the duration label, cutting milliseconds to whole seconds as
     * in the ready state.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        long duration = mp.getDuration();

        playerView.setVisibility(VISIBLE);
        controlsBar.durationText.setText(DateUtils2.formatDuration((int) (duration / 1000)));
    }

    /**
     * Only user drags matter: the label follows the thumb and seeking blocks the progress loop,
     * but the player only seeks when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            seeking = true;
            controlsBar.elapsedText.setText(DateUtils2.formatDuration(progress / 1000));
        }
    }

    /**
     * Shows the thumb's current time as soon as a drag starts and blocks progress updates for its
     * length.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        // reflect the progress value
        controlsBar.elapsedText.setText(DateUtils2.formatDuration(progress / 1000));
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (playerView != null && player != null) {
            player.seekTo(seekBar.getProgress());
        }

        seeking = false;
    }

    /**
     * Passes the theme to each overlay, then sets back the fixed colors: transparent controls over
     * a black background.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        backOverlay.onThemeChanged(theme);
        playOverlay.onThemeChanged(theme);
        controlsBar.onThemeChanged(theme);

        controlsContainer.setBackgroundColor(Color.TRANSPARENT);
        setBackgroundColor(Color.BLACK);
        // The navigation bar uses the player overlay color instead of the theme's normal bar
        // color.
        mNavigationView.setNavigationBarBackgroundColor(getColor("player_overlay"));
        mNavigationView.applyShadowBackground();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, and its result says whether the event was
        // used.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Hides the back strip and controls bar; the play button overlay stays as it is.
     */
    public void hideControls() {
        backOverlay.hide();
        controlsBar.hide();
    }

    /**
     * Plays a given URI and shows the player and controls. A null URI does nothing.
     */
    public void setVideoUri(Uri uri) {
        if (uri == null) {
            return;
        }

        showVideoView();
        this.thumbnailView.setVisibility(VISIBLE);
        // The message id is read before the field is cleared so the thumbnail request still
        // carries it; the small 92 size is requested.
        String thumbMsgId = message != null ? message.getMid() : null;
        message = null;
        ThumbnailLoader.getInstance().loadThumbnail(thumbMsgId, uri.toString(), 92, this);

        // Prepares the new source without playing; playback waits for togglePlayback.
        player.setMediaSource(createMediaSource(uri));
        player.addListener(this);
        player.prepare();
        if (playerView.getVisibility() != VISIBLE) {
            playerView.setVisibility(VISIBLE);
        }
    }

    /**
     * Like setVideoUri but from a URL string, requesting the larger 512 thumbnail and leaving the
     * player and placeholder visibility as they are.
     */
    public void setVideoUrl(String url) {
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        player.setMediaSource(createMediaSource(uri));
        player.addListener(this);
        player.prepare();

        this.thumbnailView.setVisibility(VISIBLE);

        String thumbMsgId = message != null ? message.getMid() : null;
        message = null;
        ThumbnailLoader.getInstance().loadThumbnail(thumbMsgId, url, 512, this);
    }

    /*
        ------- CUSTOM VIEWS -------
    */

    public class PlayButtonOverlay extends BaseView {
        /**
         * Tapping it calls onPlayTap in the outer view.
         */
        protected IconButton button;

        public PlayButtonOverlay(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            button = new IconButton(context);
            button.setIconResource(ThemeHelper.getThemedIcon("play_video_button"), 0);
            addView(button);

            int buttonSize = dpToPx(106);
            int space = dpToPx(40);
            int iconSize = dpToPx(106);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            params.gravity = Gravity.CENTER;
            button.setLayoutParams(params);

            button.setIconSize(iconSize, iconSize, Gravity.CENTER);
        }

        /**
         * true shows the play image at 106dp; false shows the pause image at the smaller 40dp, so
         * the two icons appear at different sizes.
         */
        public void updateIcon(boolean showPlay) {
            int buttonSize = dpToPx(106);
            int space = dpToPx(40);

            if (showPlay) {
                button.setIconResource(ThemeHelper.getThemedIcon("play_video_button"), 0);
                button.setIconSize(buttonSize, buttonSize, Gravity.CENTER);
            } else {
                button.setIconResource(ThemeHelper.getThemedIcon("pause_orange"), 0);
                button.setIconSize(space, space, Gravity.CENTER);
            }
        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            // A theme change always shows the play image, whatever the playback state.
            button.setIconResource(ThemeHelper.getThemedIcon("play_video_button"), 0);
        }
    }

    /**
     * Bottom control strip: a caption in a height-capped scroll view above one row of elapsed
     * time, seek bar and duration.
     */
    public class ControlsBar extends BaseView {

        protected LinearLayout topRow;
        protected LinearLayout timeRow;
        protected ScrollHeightLimitedView scrollView;
        protected SeekBar seekBar;
        protected TextView elapsedText;
        protected TextView durationText;
        protected TextView captionText;

        protected GradientDrawable thumbDrawable;
        protected GradientDrawable progressTrackDrawable;
        protected GradientDrawable progressFillDrawable;


        public ControlsBar(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            topRow = new LinearLayout(context);
            topRow.setOrientation(LinearLayout.VERTICAL);
            addView(topRow);

            scrollView = new ScrollHeightLimitedView(context);
            topRow.addView(scrollView);

            captionText = new TextView(context);
            applyFont(captionText, Typeface.NORMAL, 16, Color.WHITE);
            // Links of every kind in the caption become tappable through the link movement method.
            captionText.setAutoLinkMask(Linkify.ALL);
            captionText.setMovementMethod(LinkMovementMethod.getInstance());
            scrollView.addView(captionText);

            timeRow = new LinearLayout(context);
            timeRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.addView(timeRow);

            elapsedText = new TextView(context);
            elapsedText.setText("00:00");
            timeRow.addView(elapsedText);

            seekBar = new SeekBar(context);

            thumbDrawable = new GradientDrawable();
            thumbDrawable.setColor(getColor("gochat_orange"));
            progressFillDrawable = new GradientDrawable();
            progressFillDrawable.setColor(getColor("gochat_orange"));

            progressFillDrawable.setCornerRadius(dpToPx(5));

            progressTrackDrawable = new GradientDrawable();
            progressTrackDrawable.setCornerRadius(dpToPx(5));
            progressTrackDrawable.setColor(getColor("app_bg"));


            // The fill is clipped from the left according to the seek bar's level, so it covers
            // only the played part while the track spans the whole width.
            ClipDrawable clip = new ClipDrawable(progressFillDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            int insetSize = dpToPx(8);
            // The track is inset 5 raw pixels on each side and 8dp top and bottom, which leaves a
            // thin bar inside the seek bar's height.
            InsetDrawable inset = new InsetDrawable(progressTrackDrawable, 5, insetSize, 5, insetSize);

            Drawable[] layers = new Drawable[2];
            layers[0] = inset;
            layers[1] = clip;

// Set the seekbar drawable

            LayerDrawable seekKick = new LayerDrawable(layers);
            seekBar.setProgressDrawable(seekKick);
            seekBar.setThumb(thumbDrawable);
            // The thumb offset and padding match the 8dp inset so the thumb is not clipped at
            // either end.
            seekBar.setThumbOffset(insetSize);
            seekBar.setPadding(insetSize, insetSize, insetSize, insetSize);
            seekBar.setProgress(0);

            timeRow.addView(seekBar);

            durationText = new TextView(context);
            durationText.setText("00:00");
            timeRow.addView(durationText);

            layoutChildren();
        }

        /**
         * Sizes each row and text and gives the circular thumb its size. With weights 1.5, 7 and
         * 1.5, the seek bar gets 70 percent of the row width and each time label 15 percent.
         */
        protected void layoutChildren() {
            int size = dpToPx(40);
            int thumbDim = dpToPx(24);
            int verticalSpacing = dpToPx(5);

            FrameLayout.LayoutParams topRowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            topRow.setLayoutParams(topRowParams);

            FrameLayout.LayoutParams captionTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            captionText.setLayoutParams(captionTextParams);
            captionText.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            scrollView.setLayoutParams(scrollViewParams);

            LinearLayout.LayoutParams timeRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
            timeRowParams.leftMargin = verticalSpacing;
            timeRowParams.rightMargin = verticalSpacing;
            timeRow.setLayoutParams(timeRowParams);
            timeRow.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams elapsedParams = new LinearLayout.LayoutParams(0, size);
            elapsedParams.weight = 1.5f;
            elapsedText.setLayoutParams(elapsedParams);
            elapsedText.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams(0, size);
            durationParams.weight = 1.5f;
            durationText.setLayoutParams(durationParams);
            durationText.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, size);
            seekParams.weight = 7.0f;
            seekParams.leftMargin = verticalSpacing;
            seekParams.rightMargin = verticalSpacing;
            seekBar.setLayoutParams(seekParams);

            thumbDrawable.setSize(thumbDim, thumbDim);
            // A corner radius of half the side turns the square into a circle: 24dp gives a 12dp
            // radius.
            thumbDrawable.setCornerRadius((thumbDim / 2));
        }

        /**
         * Recolors the thumb, fill and track and builds a fresh layered progress drawable with the
         * same clip and insets as initContext.
         */
        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);

            thumbDrawable.setColor(getColor("gochat_orange"));
            seekBar.setThumb(thumbDrawable);

            progressFillDrawable.setColor(getColor("gochat_orange"));

            progressTrackDrawable.setColor(getColor("app_bg"));

            ClipDrawable clip = new ClipDrawable(progressFillDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            int insetSize = dpToPx(8);
            InsetDrawable inset = new InsetDrawable(progressTrackDrawable, 5, insetSize, 5, insetSize);
            Drawable[] layers = new Drawable[2];
            layers[0] = inset;
            layers[1] = clip;

// Set the seekbar drawable
            LayerDrawable seekKick = new LayerDrawable(layers);
            seekBar.setProgressDrawable(seekKick);
        }
    }

    /**
     * Top-left back button; the outer view sets its tap handler.
     */
    public class BackButtonOverlay extends BaseView {
        protected IconButton button;

        public BackButtonOverlay(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            button = new IconButton(context);
            button.setIconResource(R.drawable.back, 0);
            addView(button);

            int buttonSize = dpToPx(50);
            int iconSize = dpToPx(50);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            params.gravity = Gravity.START;
            button.setLayoutParams(params);

            button.setIconSize(iconSize, iconSize, Gravity.CENTER);
        }
    }

    /**
     * Scroll view for the caption whose height never goes past a third of the screen, so long
     * captions scroll instead of covering the video.
     */
    public class ScrollHeightLimitedView extends NestedScrollView {

        public ScrollHeightLimitedView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Cap height to 1/3 of screen height
            int screenHeight = getScreenHeight();
            // For example, a 1920 pixel screen gives a 640 cap: an unspecified height becomes at
            // most 640, at most 1000 becomes at most 640, and exactly 300 stays 300.
            int maxHeight = (int) (screenHeight / 3f);

            // Get the requested height
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

            switch (heightSpecMode) {
                case MeasureSpec.UNSPECIFIED: { // unlimited size
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                }
                case MeasureSpec.AT_MOST: { // takes up to a maximum size
                    // AT most == wrap content
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSpecSize, maxHeight), MeasureSpec.AT_MOST);
                    break;
                }
                case MeasureSpec.EXACTLY: { // this is exact size
                    int minSpec = Math.min(heightSpecSize, maxHeight);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(minSpec, MeasureSpec.EXACTLY);
                    break;
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /*
        ------  Overrides not useful atm ------
     */

    @Override
    public void onRenderedFirstFrame() { }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) { }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) { }



    /**
     * Errors are only logged; the placeholder is not shown and the controls stay as they are.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {

        Logger2.error("aha_player", "onPlayerError : " + error.getMessage());
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Only logs the new play-when-ready value.
        Logger2.error("aha_player", "onPlayWhenReadyChanged=" + playWhenReady);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) { }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) { }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) { }

    public void onSeekBackIncrementChanged(long seekBackIncrementMs) { }

    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) { }

    @Override
    public void onSeekProcessed() { }

    public void onMaxSeekToPreviousPositionChanged(int maxSeekToPreviousPositionMs) { }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) { }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) { }

    @Override
    public void onSurfaceSizeChanged(int width, int height) { }

    @Override
    public void onEvents(Player player, Player.Events events) { }

    @Override
    public void onLoadingChanged(boolean isLoading) { }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) { }


    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) { }

    public void onPlaylistMetadataChanged(MediaMetadata playlistMetadata) { }

    @Override
    public void onRepeatModeChanged(int repeatMode) { }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) { }

    @Override
    public void onPositionDiscontinuity(int reason) { }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

    @Override
    public void onStaticMetadataChanged(List<Metadata> metadataList) { }

    @Override
    public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) { }

    public void onPlayerErrorChanged(@Nullable ExoPlaybackException error) { }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) { }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    /**
     * Losing the surface pauses playback and stops the progress loop.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // pause the video
        pausePlayback();
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) { }

    @Override
    public void onVolumeChanged(float volume) { }

    @Override
    public void onCues(List<Cue> cues) { }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) { }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) { }

    /**
     * The loader may call back off the main thread, so the bitmap is applied in a posted runnable.
     */
    @Override
    public void onImageLoaded(String key, Bitmap bitmap, String imageKey) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                // The thumbnail is applied only while its key matches the current message, so a
                // late result for another message is dropped.
                if (ChatMessageManager.getInstance().isSameMessage(message, key)) {
                    // update the poster image

                    ImageLoader.loadWithBitmapPlaceholder(imageKey, bitmap,  ChatVideoView.this.thumbnailView);
                }
            }
        });
    }

    public void hideBackButton() {
        // Hides only the back strip.
        backOverlay.hide();
    }

    /*
       ----------------- Public Methods -----------------
    */

    public void releasePlayer() {
        // Stops the progress loop before releasing the player and shows the play icon.
        stopProgressUpdates();

        if (player != null) {
            player.release();
        }

        this.playOverlay.updateIcon(true);
    }

    /**
     * Toggles playback once the player view exists, meaning initContext has run.
     */
    public void togglePlaybackIfReady(){
        if (playerView != null) {
            togglePlayback();
        }
    }

    /**
     * Stores the message and chat, then picks the local file if it exists and otherwise the remote
     * file URL.
     */
    public void setMessage(Message msg, ChatModel model) {
        message = msg;
        chatModel = model;

        boolean localMediaExists = MessageBodyHelper.isLocalFileAvailable(msg);
        String videoUriText = null;

        if (localMediaExists) {
            videoUriText = MessageBodyHelper.getLocalPath(msg);
        } else {
            // public files
            videoUriText = MessageBodyHelper.getFileUrl(msg);
        }

        // Playback is set up only when there is a path and either the file is local or the chat is
        // a channel; otherwise only the fields are updated.
        if (videoUriText != null && ((model != null && model.isChannel()) || localMediaExists)){
            Uri uri = Uri.parse(videoUriText);
            player.setMediaSource(createMediaSource(uri));
            player.addListener(this);
            player.prepare();

            String msgid = msg.getMid();
            // A local file gets the 512 thumbnail and a remote one the smaller 92.
            int preferredSize = localMediaExists ? 512 : 92;
            ThumbnailLoader.getInstance().loadThumbnail(msgid, videoUriText, preferredSize, this);

            String caption = MessageBodyHelper.getCaption(msg);
            if (!StringHelper.isNullOrEmptyString(caption)) {
                // An empty caption leaves the caption view as it was, since showCaption is not
                // called to hide it.
                showCaption(caption);
            }
        }
    }

    /**
     * Player, thumbnail and controls container fill the view; the back strip is 50dp tall at the
     * top, the play overlay centered, the controls bar at the bottom and the placeholder a
     * centered 150dp square.
     */
    protected void layoutViews() {
        int verticalSpacing = dpToPx(50);

        // playback view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        playerView.setLayoutParams(params);

        // thumbnail portion
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbnailView.setLayoutParams(params);

        // controls container
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        controlsContainer.setLayoutParams(params);

        // back layout
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, verticalSpacing);
        // The 50dp height fits the 50dp back button exactly.
        backOverlay.setLayoutParams(params);

        // play overlay
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        playOverlay.setLayoutParams(params);

        //controls
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        controlsBar.setLayoutParams(params);

        // broken view
        int brokenViewDim = dpToPx(150);
        params = new FrameLayout.LayoutParams(brokenViewDim, brokenViewDim);
        params.gravity = Gravity.CENTER;
        brokenImageView.setLayoutParams(params);

        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    @Override
    public void viewWillAppear(Boolean animated) {
        // Resets the end flag, shows only the controls bar, sets up the navigation bar as a
        // shadowed overlay, and fills its title from the message.
        super.viewWillAppear(animated);

        // reset the played ended flag
        playbackEnded = false;

        // hideControls also hides the controls bar, so it is shown again right after; the back
        // strip stays hidden.
        hideControls();
        controlsBar.show();
        mNavigationView.hideAllBars();
        mNavigationView.applyShadowBackground();
        mNavigationView.setBackButtonTint(-1);
        if (message != null && message.isChannelMessage()) {
            mNavigationView.showForwardButton();
        }
        mNavigationView.setNavigationBarBackgroundColor(getColor("player_overlay"));

        String senderName = "";
        if (message != null) {
            // The sender is "you" for own messages; otherwise the contact's display name, or the
            // contact manager's name when that is empty or equals the id without its domain; with
            // no contact, the chat's sender name.
            if (message.getIsSender()) {
                senderName = localize("you");
            } else {
                Contact contact = MessageBodyHelper.resolveSender(message);
                if (contact != null) {
                    senderName = ContactDisplay.getDisplayName(contact);
                    if (StringHelper.isNullOrEmptyString(senderName) ||
                            senderName.equals(MessageHelper.stripDomain(contact.getId()))) {
                        senderName = ChatContactManager.getInstance().getDisplayName(contact.getPhoneNumber(), contact.getId());
                    }
                } else if (chatModel != null) {
                    senderName = chatModel.getSenderName(); //get sender username
                }
            }

            // The stored time is divided by 1000 before becoming Date milliseconds, so it must be
            // a numeric string in units a thousand times finer than milliseconds; other text makes
            // parseLong throw.
            String timeText = new ChatModel().getDate(new Date(Long.parseLong(message.getMsgTime()) / 1000));

            // Channel chats show the channel title, time and verified flag instead of the sender.
            if (chatModel != null && chatModel.mChat instanceof ChannelChat) {
                String subTitle = timeText != null ? timeText : "";
                ChannelChat channel = (ChannelChat) chatModel.mChat;
                mNavigationView.setNavBarItemsFlag(channel.getTitle(), subTitle, channel.isVerified());
            } else if (timeText != null && senderName != null) {
                mNavigationView.setNavBarItems(senderName, timeText);
            }
        }

        // Appearing without animation while the player view is visible starts playback straight
        // away.
        if (!animated) {
            if (playerView != null && playerView.getVisibility() == VISIBLE) {
                togglePlayback();
            }
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        stopProgressUpdates();

        if (player != null) {
            // An animated exit only pauses, so the video can resume; any other exit releases the
            // player.
            if (animated) {
                // only pause when animated; otherwise release the player
                player.pause();
            } else {
                player.release();
            }
        }
    }

    private JSONArray loadMenuActions() {
        // Stores the options list in menuActions and returns it; needs a message, since it reads
        // the message's channel flag.
        menuActions = ChatMessageManager.getInstance().getMediaOptions(message, message.isChannelMessage());
        return menuActions;
    }

    private void onPlayTap(BaseView v) {
        // Play button handler; the view argument matches the tap listener signature.
        togglePlayback();
    }
}
