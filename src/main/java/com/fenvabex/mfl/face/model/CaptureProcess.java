package com.fenvabex.mfl.face.model;

import androidx.annotation.Keep;

/**
 * Where a best-face capture comes from.
 */
@Keep
public enum CaptureProcess {
    LIVENESS_CAMERA
}
