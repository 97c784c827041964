/*
 * Previews a picked video with a play toggle, a range slider for choosing a start and end time,
 * labels for that range and its length, and a strip of frame thumbnails. setVideo reads the clip's
 * duration and file size, sets a default range whose length is capped by a 40 MB size estimate,
 * loads the video and reports the range. Slider moves go through onRangeChanged, which maps pin
 * positions to milliseconds, seeks the preview and refreshes the labels and RangeChangeListener.
 * The compression switch choice and player error codes are written into the inherited data JSON.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.settings.components.SettingsSwitchRowView;
import com.ixnenex.utils.MediaStorageUtils;
import app.config.ThemeHelper;
import app.error.DebugLog;
import app.image.ImageLoader;
import app.json.JsonUtils;
import slider.ProgressSlider;
import slider.RangeSlider;
import com.ixnenex.utils.DurationFormatter;
import app.util.Logger2;
import video.PreviewVideoView;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoAttachmentView extends BaseView implements SettingsSwitchRowView.SwitchToggleListener {
    private static final String TAG = VideoAttachmentView.class.getSimpleName();
    /**
     * Optional; relayoutViews reserves a 60dp top band only while it is non-null and not hidden.
     */
    private SettingsSwitchRowView compressSwitch;
    private PreviewVideoView videoView;
    private MediaMetadataRetriever metadataRetriever;
    private RangeSlider rangeSlider;
    private FrameLayout videoContainer;
    private FrameLayout playContainer;
    private ImageView playButton;
    private TextRow rangeLabel;
    private TextRow remainingLabel;
    private ProgressSlider progressSlider;
    private RecyclerView framesRecycler;
    private VideoAttachmentView.VideoFrameAdapter framesAdapter;
    private ArrayList<Bitmap> frames = new ArrayList();
    private RangeChangeListener rangeListener;
    /**
     * Holds the duration from MediaStore or MediaMetadataRetriever, which is in milliseconds, and
     * is combined directly with the millisecond range fields.
     */
    private int durationSeconds;
    /**
     * Current trim range in milliseconds, set by setVideo and onRangeChanged.
     */
    private long rangeStartMs;
    private long rangeEndMs;
    /**
     * Width in pixels of each thumbnail, read when a FrameItemView lays itself out.
     */
    private int frameWidth;

    public VideoAttachmentView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onSwitchToggled(boolean compressVideo) {
        // Skipped while data is null, so a toggle before data exists is not recorded.
        if (data != null)
            JsonUtils.putObject(data, "compressVideo", compressVideo);
    }

    private void onPlayClicked(View view) {
        if (videoView != null) {
            // After each click the play button is shown while paused and hidden while playing.
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setVisibility(VISIBLE);
            } else {
                videoView.start();
                playButton.setVisibility(GONE);
            }
        }
    }

    /**
     * trackWidth is the slider track width in pixels; positions are mapped to time by width ratio, e.g. 300
     * of 600px on a 10000ms clip gives 5000ms.
     */
    private void onRangeChanged(float trackWidth, RangeSlider rangeSlider, int leftPinIndex, int rightPinIndex, float leftX, float rightX) {
        // Pin x over track width times duration: a left pin at 150px of 600px on 10000ms gives
        // 1500ms... 150 / 600 × 10000 = 2500ms, with the cast truncating any fraction.
        rangeStartMs = (long) ((leftX / trackWidth) * durationSeconds);
        rangeEndMs = (long) ((rightX / trackWidth) * durationSeconds);
        if (videoView != null) {
            // Seeks to the new start so the preview shows where the trimmed clip begins; only the
            // left pin moves playback.
            videoView.seekTo((int) rangeStartMs);
        }
        updateRangeLabels();
    }

    private void updateRangeLabels() {
        // The length is end minus start, cast to int for DurationFormatter: a range of 2500 to
        // 8000 shows 5500ms.
        remainingLabel.setText(DurationFormatter.formatDuration((int) (rangeEndMs - rangeStartMs)));
        rangeLabel.setText(DurationFormatter.formatDuration((int) rangeStartMs) + " - " + DurationFormatter.formatDuration((int) rangeEndMs));
        // The listener is told after every label update, including the one at the end of setVideo.
        if (rangeListener != null)
            rangeListener.onProgressChanged(rangeStartMs, rangeEndMs);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        videoContainer = new FrameLayout(context);
        addView(videoContainer);
        videoView = new PreviewVideoView(context);
        videoContainer.addView(videoView);
        playContainer = new FrameLayout(context);
        addView(playContainer);
        playButton = new ImageView(context);
        playButton.setImageResource(ThemeHelper.getThemedIcon("play_video_button"));
        playContainer.setOnClickListener(view -> this.onPlayClicked(view));
        playContainer.addView(playButton);
        rangeLabel = new TextRow(context);
        progressSlider = new ProgressSlider(context);
        framesRecycler = new RecyclerView(context);
        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        framesRecycler.setLayoutManager(manager);
        framesAdapter = new VideoAttachmentView.VideoFrameAdapter();
        framesRecycler.setAdapter(framesAdapter);
        // Screen width minus 7dp on each side, matching the frame strip's margins; computed once
        // and captured by the slider callback, so later width changes are not reflected.
        float trackWidth = (float) getScreenWidth() - (float) (dpToPx(7) * 2);
        rangeSlider = new RangeSlider(context);
        rangeSlider.setRangeChangeListener((rangeSlider, leftPinIndex, rightPinIndex, leftX, rightX) -> this.onRangeChanged(trackWidth, rangeSlider, leftPinIndex, rightPinIndex, leftX, rightX));
        progressSlider.setDelegate(new ProgressSlider.Delegate() {
        });
        remainingLabel = new TextRow(context);
        relayoutViews();
    }

    public void relayoutViews() {
        dpToPx(30);
        int h2 = dpToPx(60);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The video and play overlay start 60dp down only when the compress switch is present and
        // visible, matching the switch height set at the end.
        if (this.compressSwitch != null && !this.compressSwitch.isHidden()) {
            containerParams.topMargin = h2;
        }
        containerParams.bottomMargin = 0;
        videoContainer.setLayoutParams(containerParams);
        // Both containers share one params object, so they always cover the same area.
        playContainer.setLayoutParams(containerParams);
        FrameLayout.LayoutParams vParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vParams.gravity = Gravity.CENTER_VERTICAL;
        videoView.setLayoutParams(vParams);
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(dpToPx(116), dpToPx(116));
        playParams.gravity = Gravity.CENTER;
        playButton.setLayoutParams(playParams);
        FrameLayout.LayoutParams rParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 0);
        rParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        rParams.bottomMargin = 0;
        rangeLabel.setLayoutParams(rParams);
        rangeLabel.setTextGravity(Gravity.CENTER);
        FrameLayout.LayoutParams slParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        slParams.gravity = Gravity.BOTTOM;
        slParams.bottomMargin = 0;
        progressSlider.setLayoutParams(slParams);
        rangeSlider.setLayoutParams(slParams);
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        fParams.gravity = Gravity.BOTTOM;
        fParams.bottomMargin = 0;
        // The 7dp side margins line the thumbnails up with the track width used to map slider
        // positions.
        fParams.leftMargin = fParams.rightMargin = dpToPx(7);
        framesRecycler.setLayoutParams(fParams);
        FrameLayout.LayoutParams remParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 0);
        remParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        remainingLabel.setLayoutParams(remParams);
        remainingLabel.setTextGravity(Gravity.CENTER);
        if (this.compressSwitch != null && !this.compressSwitch.isHidden()) {
            FrameLayout.LayoutParams swParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h2);
            this.compressSwitch.setLayoutParams(swParams);
        }
    }

    public void setVideo(Uri uri, RangeChangeListener listener, boolean compressVideo) {
        if (videoView != null) {
            // Stops any clip already playing before a new source is set.
            videoView.stopPlayback();
            videoView.setOnErrorListener(
                    new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Logs the player's error codes and stores the extra code under
                            // "extra" in data.
                            Logger2.error(VideoAttachmentView.TAG, "what=" + what + ", extra=" + extra);
                            JsonUtils.putInt(data, "extra", extra);
                            return false;
                        }
                    });
        }
        if (compressSwitch != null) {
            // Runs before the null-uri return, so the switch is updated even when no video is
            // given.
            compressSwitch.setSwitchValue(compressVideo);
        }
        if (uri == null)
            return;

        try {
            // The listener is replaced only when a uri is given.
            rangeListener = listener;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Cursor cursor = null;
                try {
                    cursor = getContext().getContentResolver().query(
                            uri, null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        // A missing duration column leaves durationSeconds at its previous value;
                        // query failures are logged and a non-null cursor is closed in finally.
                        int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

                        if (durationIndex >= 0) {
                            durationSeconds = cursor.getInt(durationIndex);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // Fallback for older versions
                metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(getContext(), uri);
                // A missing width, height or duration makes Integer.valueOf throw, so the outer
                // catch logs it and skips the rest of setup.
                Integer.valueOf(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                Integer.valueOf(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                durationSeconds = Integer.valueOf(metadataRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION));
            }

            final float sizeMB; // Variable to store size in MB

            DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
            // DocumentFile.length() returns 0 when the size is unknown, which leads to the
            // full-duration branch below.
            float fileSizeBytes = documentFile != null ? documentFile.length() : 0;

            // Convert to MB
            sizeMB = (fileSizeBytes / 1024f) / 1024f;
            rangeStartMs = 0L;
            if (sizeMB > 0) {
                float maxSize = 40; // Maximum size in MB
                // Caps the range at the share of the clip expected to fit in 40 MB, assuming size
                // grows evenly with time: a 100 MB, 60000ms clip gives 0.4 and an end of 24000ms;
                // a 20 MB clip gives 2, capped at 1, so the whole clip.
                float progress = maxSize / sizeMB; // Calculate progress
                progress = progress > 1 ? 1 : progress;
                rangeEndMs = (long) (durationSeconds * progress);
                // The same fraction is passed to the progress slider as its maximum span.
                progressSlider.setMaxProgressDiff(progress);
            } else {
                rangeEndMs = durationSeconds; // Fallback to full duration if size is not available
            }


            // Set up VideoView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // Android 10 (API 29) or above
                // API 29 and up play straight from the uri; older versions prefer a resolved file
                // path and fall back to the uri when none is found.
                videoView.setVideoURI(uri);
            } else {
                // Fallback for older devices
                String realPath = MediaStorageUtils.getFilePathFromUri(uri);
                if (realPath == null || realPath.isEmpty()) {
                    videoView.setVideoURI(uri);
                } else {
                    videoView.setVideoPath(realPath);
                }
            }

            // Seek to start position
            try {
                // Moves to 1ms so the player has a position before playback; a failure here is
                // logged without stopping the label update.
                videoView.seekTo(1);
            } catch (Exception e) {
                DebugLog.logError(e);
            }

            // Update labels
            updateRangeLabels();
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Receives the trim range in milliseconds after setVideo and after each slider move.
     */
    public interface RangeChangeListener {
        void onProgressChanged(long startMs, long endMs);
    }

    /**
     * Shows the outer frames list; each item is a FrameItemView built at the current frameWidth.
     */
    public class VideoFrameAdapter extends RecyclerView.Adapter<VideoFrameAdapter.FrameHolder> {
        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return frames == null ? 0 : frames.size();
        }

        @Override
        public void onBindViewHolder(@NonNull FrameHolder holder, int position) {
            holder.frameView.setImage(frames.get(position));
        }

        @NonNull
        @Override
        public FrameHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FrameHolder(new FrameItemView(getContext()));
        }

        public class FrameHolder extends RecyclerView.ViewHolder {
            protected VideoAttachmentView.FrameItemView frameView;

            public FrameHolder(View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder always passes a FrameItemView.
                frameView = (FrameItemView) itemView;
            }
        }
    }

    public class FrameItemView extends BaseView {
        private ImageView frameImage;

        protected void initContext(Context context) {
            super.initContext(context);
            frameImage = new ImageView(context);
            frameImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(frameImage);
            updateFrameLayout();
        }

        protected void updateFrameLayout() {
            // frameWidth is read here during initContext, so changing it later affects only items
            // created or relaid out through updateFrameLayout afterwards.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameWidth, dpToPx(60));
            frameImage.setLayoutParams(params);
        }

        public void setImage(Bitmap bitmap) {
            ImageLoader.loadBitmap(bitmap, frameImage);
        }

        public FrameItemView(@NonNull Context context) {
            super(context);
        }
    }
}
