package com.fenvabex.mfl.face.model;

import androidx.annotation.Keep;

import com.fenvabex.mfl.face.liveness.LivenessCheck;

/**
 * Progress of the liveness check in hand, reported through {@link Feedback}.
 */
@Keep
public class LivenessCheckState {
    public final LivenessCheck livenessCheck;
    public final byte timeoutSec;
    public final float elapsedSec;
    public final ProcessStatus status;

    public LivenessCheckState(LivenessCheck livenessCheck, byte timeoutSec, float elapsedSec, ProcessStatus status) {
        this.livenessCheck = livenessCheck;
        this.timeoutSec = timeoutSec;
        this.elapsedSec = elapsedSec;
        this.status = status;
    }
}
