/*
 * Singleton that plays one audio link at a time through a single MediaPlayer and reports state
 * changes to one PlayerListener. play either toggles the current link or releases the old player
 * and prepares a new one asynchronously with an Authorization header. MediaPlayer callbacks then
 * drive the listener, and a 500 ms timer posts the position and duration on the main thread while
 * prepared. A map holds at most one link-to-cell entry, replaced by each setCell.
 */
package audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.AudioMessageCell;
import com.ixnenex.utils.MainThread;
import app.error.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {
    private static AudioPlayer instance;
    private MediaPlayer player;
    private String url;
    private Timer progressTimer;
    private Timer prepareTimer;
    /**
     * True from prepareAsync until onPrepared or onError. seekTo is ignored while it is set.
     */
    private boolean preparing;
    /**
     * Holds at most one entry, because setCell clears the map before each put.
     */
    private HashMap<String, AudioMessageCell> cells;
    private PlayerListener listener;
    private AudioManager audioManager;

    public interface PlayerListener {

        void onCompletion2(String link);

        void onPrepared2(String link);

        void onStart2(String link);

        void onPause2(String link);

        void onSeekComplete2(String link);

        void onError(String link);

        void onProgress(String link, int position, int duration);

    }

    /**
     * Created lazily on the first call; every caller shares this one player.
     */
    public static AudioPlayer getInstance() {
        if (instance == null)
            instance = new AudioPlayer();

        return instance;
    }

    protected void cancelPrepareTimer() {
        if (prepareTimer != null) {
            prepareTimer.cancel();
            prepareTimer = null;
        }
    }

    public void clearCells() {
        if (cells != null)
            cells.clear();
    }

    /**
     * Runs before every start: it puts the audio manager in normal mode and asks AudioRouter to
     * turn the speaker on.
     */
    protected void configureAudioMode() {
        if (audioManager == null) {
            audioManager = (AudioManager) App.instance.getSystemService(Context.AUDIO_SERVICE);
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);

        AudioRouter.getInstance().setSpeakerOn(true);
    }

    /**
     * The map holds at most one entry, so the first key is the only one.
     */
    public AudioMessageCell getFirstCell() {
        if (cells == null || cells.size() == 0)
            return null;

        String key = (String) cells.keySet().toArray()[0];
        return cells.get(key);
    }

    public boolean isPlaying() {
        if (player == null)
            return false;

        return player.isPlaying();
    }

    /**
     * Example: play("a") followed by play("a") pauses or resumes a; play("b") then releases a's
     * player and prepares b. A link starting with "http" while offline returns with no listener
     * callback.
     */
    public void play(String link) {

        // Remote audio can't be played without a network connection
        if (!ChatActionController.getInstance().isNetworkAvailable() && link != null && link.startsWith("http"))
            return;

        if (link == null)
            return;

        if (player != null && url != null && url.equals(link)) {
            togglePlayback();
            return;
        }

        // Set before prepare, so every callback from the new player reports this link.
        this.url = link;
        prepare();

    }

    /**
     * Stops and releases the player. Unless {@code doReleaseReference} is set,
     * the listener is told that playback completed and is then dropped.
     */
    public void stopPlayer(boolean doReleaseReference) {

        preparing = false;

        if (player != null) {
            try {
                // stop can throw IllegalStateException in some player states; catching it lets
                // release still run.
                player.stop();
            } catch (IllegalStateException e) {
                DebugLog.logError(e);
            }
            player.release();
            player = null;
        }

        player = null;

        stopProgressTimer();

        // prepare passes true, so switching links neither fires onCompletion2 nor drops the
        // listener.
        if (listener != null && !doReleaseReference) {
            listener.onCompletion2(url);
            listener = null;
        }

    }

    /**
     * Ignored without a player or while preparing. The progress timer stays off until
     * onSeekComplete restarts it, so no positions are posted during the seek.
     */
    public void seekTo(int value) {

        if (player == null || preparing)
            return;

        player.seekTo(value);
        stopProgressTimer();

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * The player is not released here, and togglePlayback can start it again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (listener != null) {
            listener.onCompletion2(url);
        }

    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, so the listener receives onError
     * followed by onCompletion2.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        preparing = false;

        if (listener != null)
            listener.onError(url);

        return false;

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Playback does not start here; togglePlayback starts it. The progress timer runs from now on,
     * even while paused.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        preparing = false;
        startProgressTimer();

        if (listener != null)
            listener.onPrepared2(url);

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        startProgressTimer();
        if (listener != null)
            listener.onSeekComplete2(url);

    }

    /**
     * Cancels the timers and releases the old player before creating a new one, so only one
     * MediaPlayer exists at a time.
     */
    private void prepare() {

        if (url == null)
            return;

        cancelPrepareTimer();
        stopProgressTimer();
        stopPlayer(true);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        try {

            Map<String, String> headers = new HashMap<>();
            // The current JWT goes out as the Authorization header with the media request.
            headers.put("Authorization", Core.INSTANCE.getJWToken());

            player.setDataSource(App.instance.getApplicationContext(), Uri.parse(url), headers);

            // API 26 and later receive audio attributes; older versions use the music stream type.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                player.setAudioAttributes(attributes);


            }else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }



            // Set before prepareAsync, and onPrepared or onError clears it.
            preparing = true;
            player.prepareAsync();

        } catch (Exception e) {
            DebugLog.logError(e);
            if (listener != null)
                listener.onError(url);
        }

    }

    /**
     * A null link is ignored. Any other link replaces whatever cell was stored before.
     */
    public void setCell(String link, AudioMessageCell audioMessageCell) {

        if (link == null)
            return;

        if (cells != null)
            cells.clear();
        else
            cells = new HashMap<>();

        cells.put(link, audioMessageCell);

    }

    /**
     * Cancels any running timer so only one exists. The task fires at once and then every 500 ms
     * on the Timer thread, and hands each tick to the main thread.
     */
    protected void startProgressTimer() {

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {

            private void postProgress() {
                notifyProgress();
            }

            @Override
            public void run() {
                MainThread.INSTANCE.run(this::postProgress);
            }

        }, 0, 500);

    }

    protected void stopProgressTimer() {

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

    }

    /**
     * Without a player the listener gets onError, because there is nothing to start or pause.
     */
    public void togglePlayback() {

        if (player == null) {

            if (listener != null) {
                listener.onError(url);
            }

            return;
        }

        if (player.isPlaying()) {

            player.pause();

            if (listener != null)
                listener.onPause2(url);

        } else {
            // The audio mode is reset before each start, not only after prepare.
            configureAudioMode();
            player.start();

            if (listener != null)
                listener.onStart2(url);
        }

    }

    /**
     * Runs on the main thread; the player check covers a stopPlayer that ran between the timer
     * tick and this call.
     */
    protected void notifyProgress() {
        if (listener != null && player != null)
            listener.onProgress(url, player.getCurrentPosition(), player.getDuration());
    }

    public boolean isPreparing() {
        return preparing;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasCell(String link) {
        return cells != null && cells.containsKey(link);
    }

    /**
     * True for the last requested link even while it is preparing or after it has failed.
     */
    public boolean isCurrent(String link) {
        return (url != null && url.equals(link));
    }

    /**
     * Unlike the release inside prepare, this tells the listener that playback completed and then
     * drops it.
     */
    public void stop() {
        stopPlayer(false);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

}
