package com.ixnenex.octochat.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's H.264 codecs, passing frames through unchanged; a frame a decoder renders onto an encoder's
 * input surface becomes that encoder's input, as the GPU hands it on.
 */
@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {
    private static final Map<Surface, DeviceCodec> inputSurfaces = new ConcurrentHashMap<>();
    private DeviceCodec renderTo;

    static void install() {
        CodecConfig passThrough = new CodecConfig(16 * 1024, 16 * 1024, (in, out) -> out.put(in));
        addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        inputSurfaces.put(surface, this);
        return surface;
    }

    @Override
    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
        renderTo = surface == null ? null : inputSurfaces.get(surface);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (render && renderTo != null) {
            MediaCodec.BufferInfo info = ((MediaCodec.BufferInfo[]) ReflectionHelpers.getField(this, "outputBufferInfos"))[index];
            renderTo.input(getBuffer(false, index).duplicate(), info.presentationTimeUs, 0);
        }
        super.releaseOutputBuffer(index, render);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        input(ByteBuffer.allocate(0), 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void input(ByteBuffer frame, long timeUs, int flags) {
        int index = native_dequeueInputBuffer(-1);
        ByteBuffer buffer = getBuffer(true, index);
        buffer.clear();
        int size = frame.remaining();
        buffer.put(frame);
        native_queueInputBuffer(index, 0, size, timeUs, flags);
    }
}
