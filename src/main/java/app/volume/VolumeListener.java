package app.volume;

public interface VolumeListener {
    void onVolumeChanged(float volume);
}
