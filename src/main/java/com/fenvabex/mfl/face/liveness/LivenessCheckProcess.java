/*
 * Describes one requested liveness check: its gesture, its timeout in seconds and its cycle count.
 */
package com.fenvabex.mfl.face.liveness;

import androidx.annotation.Keep;

@Keep
public class LivenessCheckProcess {
    private LivenessCheck code;
    /**
     * The two-argument constructor keeps this default of 10.
     */
    private byte timeoutSec = 10;
    private byte checkCycles;

    public LivenessCheckProcess(LivenessCheck code, byte checkCycles){
        this.code = code;
        this.checkCycles = checkCycles;
    }

    public LivenessCheckProcess(LivenessCheck code, byte timeoutSec, byte checkCycles) {
        this.code = code;
        this.timeoutSec = timeoutSec;
        this.checkCycles = checkCycles;
    }

    public byte getCheckCycles() {
        // A cycle count of zero or less reads as 1, so callers never see a count below 1; for
        // example, 0 or -5 both give 1.
        return checkCycles <= 0? 1 : checkCycles;
    }

    public LivenessCheck getCode() {
        return code;
    }

    public byte getTimeoutSec() {
        return timeoutSec;
    }

}
