package com.fenvabex.mfl.face.liveness;

import androidx.annotation.Keep;

/**
 * A liveness check the SDK offers, with what it asks of the user and the instruction shown.
 */
@Keep
public class LivenessCheckDescriptor {
    public final LivenessCheck livenessCheck;
    public final String description;
    public final String instruction;

    public LivenessCheckDescriptor(LivenessCheck livenessCheck, String description, String instruction) {
        this.livenessCheck = livenessCheck;
        this.description = description;
        this.instruction = instruction;
    }
}
