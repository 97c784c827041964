package app.volume;

/**
 * Maps a stream volume step and the stream's maximum step to the value reported to listeners.
 */
public interface VolumeCurve {
    float apply(int volume, int maxVolume);
}
