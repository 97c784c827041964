/*
 * Full-screen player for a single audio message: a black container holds a back-button bar and an
 * audio bubble, with a headset icon centered above it. initContext builds the views and then sizes
 * them in layoutViews; setAudioMessage stores the message and its local path and asks the bubble
 * to bind. The bubble copies the outer message, shows its duration from the file's metadata or
 * from the message body, and plays through the shared AudioPlayer, whose progress and completion
 * callbacks drive the seek bar. A single tap toggles the container, hiding or showing the controls
 * while the headset icon stays.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.error.DebugLog;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.touch.SimpleTapListener;

import audio.AudioPlayer;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.AudioMessageCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;

import net.gochat.app.R;

public class MediaMessageView extends NavBarMenuView
{
    public AudioPlayerBubble audioBubble;
    protected MediaBackButtonView closeButtonContainer;
    protected FrameLayout mediaContainer;
    /**
     * Read by AudioPlayerBubble.bindMessage; set only through setAudioMessage.
     */
    protected Message message;
    protected ImageView headsetIcon;
    /**
     * Path the bubble plays and compares against the player's current URL.
     */
    protected String localPath;
    protected GestureDetector gestureDetector;

    public MediaMessageView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * The tapped view is not used; the back tap only sets the navigation flag.
     */
    private void handleTap(BaseView attachmentDialog)
    {
        setNavigationFlag(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Always returns true so the view consumes every touch; events are also fed to
        // gestureDetector, which initContext must have created.
        super.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void hideCloseButton()
    {
        closeButtonContainer.hide();
    }

    protected void layoutViews()
    {
        int displayHeight = dpToPx(50);
        int bubbleHeight = dpToPx(35);
        int bubbleMargin = dpToPx(5);
        // Headset icon side: screen width minus 50dp, and minus another 50dp on tablets. At
        // density 3 on a 1080px screen, 50dp is 150px, giving 930px, or 780px on a tablet.
        int mediaSize = getScreenWidth() - displayHeight;

        if (isTablet())
        {
            mediaSize -= displayHeight;
        }

        FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mediaContainer.setLayoutParams(mediaParams);
        FrameLayout.LayoutParams backButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, displayHeight);
        closeButtonContainer.setLayoutParams(backButtonParams);
        FrameLayout.LayoutParams headsetIconParams = new FrameLayout.LayoutParams(mediaSize, mediaSize);
        headsetIconParams.gravity = Gravity.CENTER;
        // The bottom margin lifts the centered icon above the bottom edge.
        headsetIconParams.bottomMargin = displayHeight;
        headsetIcon.setLayoutParams(headsetIconParams);
        FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bubbleHeight);
        bubbleParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bubbleParams.setMargins(bubbleMargin, 0, bubbleMargin, 0);
        audioBubble.setLayoutParams(bubbleParams);
        int rad = dpToPx(15);
        // Eight values are x and y radii for the four corners, so every corner gets the same 15dp
        // rounding.
        audioBubble.setCornerRadius(new float[] {rad, rad, rad, rad, rad, rad, rad, rad});
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(viewParams);
    }

    @Override
    public void onThemeChanged(String newTheme)
    {
        super.onThemeChanged(newTheme);
        headsetIcon.setColorFilter(getColor("headset_filter_color"));
    }

    @Override
    public void viewWillAppear(Boolean isRefreshed)
    {
        super.viewWillAppear(isRefreshed);
        super.viewWillAppear(isRefreshed);
        // Hides all navigation bars so the player fills the screen.
        mNavigationView.hideAllBars();
    }

    @Override
    public void viewWillDisappear(Boolean bVal)
    {
        super.viewWillDisappear(bVal);
        // Resets the seek bar on leaving.
        if (audioBubble.progressBar != null)
            audioBubble.progressBar.setProgress(0);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        mediaContainer = new FrameLayout(context);
        // The container is added first and the headset icon last, so the icon is drawn above it
        // and stays visible when a tap hides the container.
        addView(mediaContainer);
        closeButtonContainer = new MediaBackButtonView(context);
        closeButtonContainer.backButton.setOnTapListener(view -> handleTap(view));
        mediaContainer.addView(closeButtonContainer);
        audioBubble = new AudioPlayerBubble(context);
        mediaContainer.addView(audioBubble);
        mediaContainer.setBackgroundColor(getColor("black"));
        gestureDetector = new GestureDetector(context, new SimpleTapListener() {
            @Override
            public void onSingleTap(MotionEvent motionEvent) {
                if (mediaContainer.getVisibility() == VISIBLE) {
                    mediaContainer.setVisibility(GONE);
                } else {
                    mediaContainer.setVisibility(VISIBLE);
                }
            }
        });

        headsetIcon = new ImageView(context);
        headsetIcon.setImageResource(R.drawable.headset_icon);
        headsetIcon.setColorFilter(getColor("headset_filter_color"));
        addView(headsetIcon);

        // Runs last because it sets layout parameters on every child created above.
        layoutViews();
    }

    public void setAudioMessage(Message message, String url)
    {
        // A null message or path is ignored and the previous message stays bound.
        if (message == null || url == null)
        {
            return;
        }

        this.localPath = url;
        this.message = message;
        // The path is also recorded on the message before the bubble reads it.
        message.setLocalPath(url);
        audioBubble.bindMessage();
    }

    public class MediaBackButtonView extends BaseView
    {
        protected IconButton backButton;

        public MediaBackButtonView(@NonNull Context context)
        {
            super(context);
        }

        @Override
        protected void initContext(Context context)
        {
            super.initContext(context);
            backButton = new IconButton(context);
            backButton.setIconResource(R.drawable.back, 0);
            addView(backButton);
            // 50dp square tap target at the start edge with a 24dp icon centered in it.
            int height = dpToPx(50);
            int h = dpToPx(24);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(height, height);
            layoutParams.gravity = Gravity.START;
            backButton.setLayoutParams(layoutParams);
            backButton.setIconSize(h, h, Gravity.CENTER);
        }
    }

    /**
     * Plays the outer view's message through the shared AudioPlayer and reflects its progress; the
     * download button is hidden, so playback starts only from the play button.
     */
    public class AudioPlayerBubble extends AudioMessageCell implements IconButton.OnTapListener
    {
        public AudioPlayerBubble(Context context)
        {
            super(context);
        }

        @Override
        protected void initContext(Context context)
        {
            super.initContext(context);
            downloadButton.hide();
            // The download button is hidden and loses its listener; play taps come to onTap.
            downloadButton.setOnTapListener(null);
            playButton.setOnTapListener(this);
        }

        @Override
        public void startPlayback()
        {
            // Nothing plays until bindMessage has supplied a message.
            if (message == null)
            {
                return;
            }
            // The listener is attached before play so progress and completion for this path reach
            // this bubble.
            AudioPlayer.getInstance().setListener(this);

            AudioPlayer.getInstance().play(localPath);
        }

        public void startPlayback2()
        {
            // If the shared player holds another path, it is stopped first and this bubble takes
            // over as listener.
            if (AudioPlayer.getInstance().getUrl() != null && !AudioPlayer.getInstance().isCurrent(localPath) )
            {
                AudioPlayer.getInstance().stop();
                AudioPlayer.getInstance().setListener(this);
            }

            startPlayback();
        }

        public void bindMessage()
        {
            // Copies the outer view's message, so setAudioMessage must run before this.
            this.message = MediaMessageView.this.message;
            hideAllControls();
            // In this branch the duration is read in milliseconds from the file at localPath; a
            // read or parse failure is logged and leaves 0. For 125000 ms the label formats 125
            // seconds and the seek bar max is 125000.
            if (message != null && MessageBodyHelper.isDownloadNeeded(message))
            {
                Uri uri = Uri.parse(localPath);
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                int duration = 0;
                try
                {
                    mmr.setDataSource(getContext(), uri);
                    duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                catch (Exception ex)
                {
                    DebugLog.logError(ex);
                }

                durationLabel.setText(DateUtils2.formatDuration(duration / 1000));
                progressBar.setMax(duration);
                playButton.show();
            }
            else
            {
                // Channel messages carry their duration in seconds in the body, parsed as a long,
                // else a truncated double, else an int, then scaled to milliseconds: "12.7"
                // becomes 12 and then 12000. Other messages show only the download button.
                if (message.isChannelMessage())
                {
                    String durationStr = MessageBodyHelper.getDuration(message);
                    int duration = 0;
                    if (durationStr != null && !durationStr.isEmpty())
                    {
                        if (JsonUtils.isLong(durationStr))
                        {
                            duration = (int) Long.parseLong(durationStr);
                        }
                        else if (JsonUtils.isDouble(durationStr))
                        {
                            duration = (int) Double.parseDouble(durationStr);
                        }
                        else
                        {
                            duration = Integer.parseInt(durationStr);
                        }
                        duration = duration * 1000;
                    }
                    durationLabel.setText(DateUtils2.formatDuration(duration / 1000));
                    progressBar.setMax(duration);
                    playButton.show();
                } else
                {
                    downloadButton.show();
                }
            }
            boolean playing = wasPlaying;
            // wasPlaying true passes false to updatePlayIcon and keeps the progress; otherwise the
            // icon gets true and the bar returns to 0.
            if (playing)
            {
                updatePlayIcon(!playing);
            }
            else
            {
                updatePlayIcon(true);
                progressBar.setProgress(0);
            }
        }

        @Override
        public void onProgress(String url, int pos, int duration)
        {
            // Updates stop while the user drags the seek bar or before the views exist.
            if (durationLabel == null || progressBar == null || isSeeking)
            {
                return;
            }
            // Only progress for this message's path is shown; the max is reset each tick, and the
            // label shows elapsed seconds, so pos 65400 shows 65.
            if (isCurrentMessagePlaying(AudioPlayer.getInstance().getUrl()))
            {
                SeekBar seekBar = progressBar;
                if (seekBar != null)
                {
                    seekBar.setMax(duration);
                    progressBar.setProgress(pos);
                    TextView textView = durationLabel;
                    if (textView != null)
                    {
                        textView.setText(DateUtils2.formatDuration(pos / 1000));
                    }
                }
            }
        }

        @Override
        public void onCompletion2(String url)
        {
            // Clears the playing state so a later bindMessage resets the bar instead of keeping
            // the old position.
            wasPlaying = false;
            updatePlayIcon(true);
            progressBar.setProgress(0);
        }

        @Override
        protected boolean isCurrentMessagePlaying(String url)
        {
            if (message == null)
            {
                return false;
            }
            String messageUrl = MessageBodyHelper.getLocalPath(message);
            // Exact string match; a missing message, URL or local path means not playing.
            return url != null && messageUrl != null && url.equals(messageUrl);
        }

        @Override
        public void onTap(BaseView clickableView)
        {
            startPlayback2();
        }
    }
}
