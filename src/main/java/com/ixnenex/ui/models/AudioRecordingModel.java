package com.ixnenex.ui.models;

/**
 * Counts duration in whole steps of one per call to incrementTotalDuration, starting from zero.
 */
public class AudioRecordingModel {
    /**
     * The total duration.
     */
    private int totalDuration = 0;

    /**
     * Increments total audio duration.
     */
    public void incrementTotalDuration() {
        // No upper bound is checked, so the count wraps to a negative value after
        // Integer.MAX_VALUE calls.
        this.totalDuration = this.totalDuration + 1;
    }

    /**
     * Gets total audio duration.
     *
     * @return the total duration
     */
    public int getTotalDuration() {
        return totalDuration;
    }

    /**
     * Sets total duration.
     *
     * @param totalDuration the total duration
     */
    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }
}
