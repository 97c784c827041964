/*
 * Reads the camera control settings from a CameraView's styled attributes once, at construction,
 * and keeps each as its raw integer. The getters turn those integers back into the matching enum
 * on every call. Any attribute missing from the layout falls back to that control's DEFAULT value,
 * and the facing default is resolved against the context.
 */
package com.otaliastudios.cameraview.controls;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.R;

public class ControlAttributes {
    private int preview;
    private int facing;
    private int flash;
    private int grid;
    private int whiteBalance;
    private int mode;
    private int hdr;
    private int audio;
    private int videoCodec;
    private int engine;
    private int pictureFormat;

    /**
     * arr is only read here and not recycled, so the caller still owns it and must recycle it
     * after construction.
     */
    public ControlAttributes(@NonNull Context context, @NonNull TypedArray arr) {
        preview = arr.getInteger(R.styleable.CameraView_cameraPreview, Preview.DEFAULT.value());
        // Facing is the only default that takes the Context, so its fallback can depend on it.
        facing = arr.getInteger(R.styleable.CameraView_cameraFacing, Facing.DEFAULT(context).value());
        flash = arr.getInteger(R.styleable.CameraView_cameraFlash, Flash.DEFAULT.value());
        grid = arr.getInteger(R.styleable.CameraView_cameraGrid, Grid.DEFAULT.value());
        whiteBalance = arr.getInteger(R.styleable.CameraView_cameraWhiteBalance, WhiteBalance.DEFAULT.value());
        mode = arr.getInteger(R.styleable.CameraView_cameraMode, Mode.DEFAULT.value());
        hdr = arr.getInteger(R.styleable.CameraView_cameraHdr, Hdr.DEFAULT.value());
        audio = arr.getInteger(R.styleable.CameraView_cameraAudio, Audio.DEFAULT.value());
        videoCodec = arr.getInteger(R.styleable.CameraView_cameraVideoCodec, VideoCodec.DEFAULT.value());
        engine = arr.getInteger(R.styleable.CameraView_cameraEngine, Engine.DEFAULT.value());
        pictureFormat = arr.getInteger(R.styleable.CameraView_cameraPictureFormat, PictureFormat.DEFAULT.value());
    }

    @NonNull
    public Audio getAudio() {
        // Each getter converts the stored int with fromValue on every call, since no enum is
        // cached.
        return Audio.fromValue(audio);
    }

    @NonNull
    public Engine getEngine() {
        return Engine.fromValue(engine);
    }

    @NonNull
    public Facing getFacing() {
        return Facing.fromValue(facing);
    }

    @NonNull
    public Flash getFlash() {
        return Flash.fromValue(flash);
    }

    @NonNull
    public Grid getGrid() {
        return Grid.fromValue(grid);
    }

    @NonNull
    public Hdr getHdr() {
        return Hdr.fromValue(hdr);
    }

    @NonNull
    public Mode getMode() {
        return Mode.fromValue(mode);
    }

    @NonNull
    public PictureFormat getPictureFormat() {
        return PictureFormat.fromValue(pictureFormat);
    }

    @NonNull
    public Preview getPreview() {
        return Preview.fromValue(preview);
    }

    @NonNull
    public VideoCodec getVideoCodec() {
        return VideoCodec.fromValue(videoCodec);
    }

    @NonNull
    public WhiteBalance getWhiteBalance() {
        return WhiteBalance.fromValue(whiteBalance);
    }
}
