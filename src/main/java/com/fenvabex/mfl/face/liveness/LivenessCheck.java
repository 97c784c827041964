/*
 * Lists the face gestures a liveness check can ask for, each tagged with a fixed integer code that
 * getValue exposes.
 */
package com.fenvabex.mfl.face.liveness;

import androidx.annotation.Keep;

@Keep
public enum LivenessCheck {
    SMILE(401),
    RAISE_HEAD_UP(302),
    LOWER_HEAD_DOWN(303),
    CLOSE_EYES_AND_OPEN(100), // blink
    TURN_HEAD_TO_LEFT(300),
    TURN_HEAD_TO_RIGHT(301);

    private final int value;

    LivenessCheck(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
