package com.otaliastudios.cameraview.controls;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.annotation.NonNull;

import camerares.CameraStyleables;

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

    public ControlAttributes(@NonNull Context context, @NonNull TypedArray arr) {
        preview = arr.getInteger(CameraStyleables.CAMERA_CAMERA_PREVIEW, Preview.DEFAULT.value());
        facing = arr.getInteger(CameraStyleables.CAMERA_CAMERA_FACING, Facing.DEFAULT(context).value());
        flash = arr.getInteger(CameraStyleables.CAMERA_CAMERA_FLASH, Flash.DEFAULT.value());
        grid = arr.getInteger(CameraStyleables.CAMERA_CAMERA_GRID, Grid.DEFAULT.value());
        whiteBalance = arr.getInteger(CameraStyleables.CAMERA_CAMERA_WHITE_BALANCE, WhiteBalance.DEFAULT.value());
        mode = arr.getInteger(CameraStyleables.CAMERA_CAMERA_MODE, Mode.DEFAULT.value());
        hdr = arr.getInteger(CameraStyleables.CAMERA_CAMERA_HDR, Hdr.DEFAULT.value());
        audio = arr.getInteger(CameraStyleables.CAMERA_CAMERA_AUDIO, Audio.DEFAULT.value());
        videoCodec = arr.getInteger(CameraStyleables.CAMERA_CAMERA_VIDEO_CODEC, VideoCodec.DEFAULT.value());
        engine = arr.getInteger(CameraStyleables.CAMERA_CAMERA_ENGINE, Engine.DEFAULT.value());
        pictureFormat = arr.getInteger(CameraStyleables.CAMERA_CAMERA_PICTURE_FORMAT, PictureFormat.DEFAULT.value());
    }

    @NonNull
    public Audio getAudio() {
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
