/*
 * Tracks the music stream volume by observing changes under the system settings URI, mapping the
 * raw and maximum volume through a VolumeCurve and reporting the resulting float to a
 * VolumeListener. register must be called first: it reads and reports the current value once, then
 * starts observing. unregister stops observing. Later reports fire only when the mapped value
 * differs from the last one reported.
 */
package app.volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public final class VolumeObserver extends ContentObserver {

    private final Context context;

    private final AudioManager audioManager;

    private final VolumeCurve volumeCurve;

    private final VolumeListener listener;

    private float lastVolume;

    public VolumeObserver(Handler handler, Context context, VolumeCurve volumeCurve, VolumeListener listener) {
        super(handler);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.volumeCurve = volumeCurve;
        this.listener = listener;
    }

    private boolean isVolumeChanged(float newVolume) {
        return newVolume != this.lastVolume;
    }

    private float readVolume() {
        final int volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Both the current step and the stream's maximum (say 7 and 15) go to the curve, which
        // decides the resulting float.
        return this.volumeCurve.apply(volume, maxVolume);
    }

    private void notifyListener() {
        this.listener.onVolumeChanged(this.lastVolume);
    }

    public void register() {
        this.lastVolume = readVolume();
        notifyListener();
        // Passing true means a change to any descendant URI of the system settings also triggers
        // onChange.
        this.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    public void unregister() {
        this.context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        final float volume = readVolume();

        // Settings changes unrelated to volume also arrive here; the exact float comparison
        // filters them out so the listener sees only changed values.
        if (isVolumeChanged(volume)) {
            this.lastVolume = volume;
            notifyListener();
        }
    }

}
