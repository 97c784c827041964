package com.ixnenex.octochat.media;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The device's recorder (microphone and camera encoders): on stop, the file the app set holds what was recorded. */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {
    /** The encoded stream the device's encoders give for the next recording. */
    public static byte[] recording = new byte[0];

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try (FileOutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath()) : new FileOutputStream(getOutputFileDescriptor())) {
            out.write(recording);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's retriever: a file holding what the recorder wrote (or a copy of it) reads as a 3 s 640x480 video. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            try {
                if (new java.io.File(path).isFile() && Arrays.equals(recording, Files.readAllBytes(Paths.get(path)))) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.setDataSource(path);
        }
    }
}
