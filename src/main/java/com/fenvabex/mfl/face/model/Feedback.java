/*
 * Bundles liveness state, best-face isolation state, face and phone poses and feedback messages
 * into one object that can only be created through FeedbackBuilder: newFeedback() returns an empty
 * builder, the caller sets fields on it, and build() copies them across.
 */
package com.fenvabex.mfl.face.model;

import androidx.annotation.Keep;

/**
 * @hide
 */
@Keep
public class Feedback {
    public LivenessCheckState livenessCheckState;
    public BestFaceIsolationState bestFaceIsolationState;
    public Pose facePose;
    public Pose phonePose;
    public FeedbackMessage[] feedbackMessage;

    private Feedback(FeedbackBuilder builder) {
        livenessCheckState = builder.livenessCheckState;
        bestFaceIsolationState = builder.bestFaceIsolationState;
        facePose = builder.facePose;
        phonePose = builder.phonePose;
        feedbackMessage = builder.feedbackMessage;
    }

    public static FeedbackBuilder newFeedback() { return new FeedbackBuilder(); }

    public static final class FeedbackBuilder {
        /**
         * This is the only builder field that code outside Feedback can set, so it is the only
         * value a caller can put into a built Feedback.
         */
        public LivenessCheckState livenessCheckState;
        // Never assigned, so the built Feedback always carries null for these.
        private BestFaceIsolationState bestFaceIsolationState;
        private Pose facePose;
        private Pose phonePose;
        private FeedbackMessage[] feedbackMessage;

        public Feedback build() {
            return new Feedback(this);
        }
    }

}
