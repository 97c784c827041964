package com.fenvabex.mfl.face;

import androidx.annotation.Keep;

/**
 * Shape of the face frame drawn over the liveness camera.
 */
@Keep
public enum FrameStyle {
    OVAL,
    RECTANGLE
}
