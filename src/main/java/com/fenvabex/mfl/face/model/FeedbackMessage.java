package com.fenvabex.mfl.face.model;

import androidx.annotation.Keep;

/**
 * @hide
 */
@Keep
public enum FeedbackMessage {

    /**
     * An invalid configuration has been supplied.
     */
    INVALID_CONFIGURATION(-104),

    /**
     * An invalid token has been supplied.
     */
    INVALID_TOKEN(-103),

    /**
     * An invalid input has been supplied.
     */
    INVALID_INPUT(-102),

    /**
     * An invalid license has been supplied.
     */
    INVALID_LICENSE(-101),

    /**
     * The device does not meet the SDK requirement(s).
     */
    INCOMPATIBLE_HARDWARE(-100),

    /**
     * The liveness action was stopped.
     */
    ACTION_STOPPED(-27),

    /**
     * There is not enough
     * videos captured to perform the liveness
     * analysis.
     */
    INSUFFICIENT_VIDEOS(-26),

    /**
     * The action of a liveness
     * check is not detected.
     */
    ACTION_NOT_DETECTED(-25),

    /**
     * There is not enough
     * images captured to perform the passive liveness
     * analysis.
     */
    INSUFFICIENT_IMAGES(-24),

    /**
     * The media has been identified
     * as SPOOF.
     */
    SPOOFING_DETECTED(-23),

    /**
     * The server failed to respond
     * within the timeout limit.
     */
    SERVER_TIMEOUT(-22),

    /**
     * The server has failed.
     */
    SERVER_FAILURE(-21),

    /**
     * The network is unreachable.
     */
    NETWORK_FAILURE(-20),

    /**
     * Multiple persons has been detected.
     */
    MULTIPLE_PERSONS_DETECTED(-10),

    /**
     * The phone is not held straight up, it is too slanted.
     */
    KEEP_PHONE_STRAIGHT(-9),

    /**
     * The face is partially visible to
     * the camera.
     */
    PARTIAL_FACE_DETECTED(-8),

    /**
     * More than one face was
     * detected on the screen.
     */
    MULTIPLE_FACE_DETECTED(-7),

    /**
     * No face was detected.
     */
    NO_FACE_DETECTED(-6),

    /**
     * The phone is tilted upwards.
     */
    TILT_PHONE_DOWN(-5),

    /**
     * The phone is tilted downwards.
     */
    TILT_PHONE_UP(-4),

    /**
     * The phone is not held in a
     * stable position.
     */
    UNSTABLE_PHONE(-3),

    /**
     * The ambient light in the scene
     * is insufficient.
     */
    INSUFFICIENT_LIGHT(-2),

    /**
     * The user has denied the camera
     * permission.
     */
    CAMERA_ACCESS_DENIED(-1),

    /**
     * Everything’s fine.
     */
    OK(0),

    /**
     * The user needs to keep the head straight.
     */
    KEEP_HEAD_STRAIGHT(1),

    /**
     * The user's eyes need to be open.
     */
    KEEP_EYES_OPEN(2),

    /**
     * The user has opened his mouth.
     */
    KEEP_MOUTH_CLOSE(3),

    /**
     * The face is outside it's proper
     * boundary.
     */
    KEEP_HEAD_INSIDE_FRAME(4),

    /**
     * The face is too far away from
     * the camera.
     */
    MOVE_PHONE_CLOSER_TO_FACE(5),

    /**
     * The face is too close to the
     * camera.
     */
    MOVE_PHONE_FARTHER_FROM_FACE(6),

    /**
     * The user has smiled.
     */
    STOP_SMILING(7);

    /**
     * Negative values are errors or capture problems, zero is OK and positive values are user
     * guidance, so a sign check separates the groups.
     */
    private final int value;

    /**
     * The codes have gaps (-104 to -100, -27 to -20, -10 to 7), so ordinal() cannot stand in for
     * getValue().
     */
    FeedbackMessage(final int newValue) {
        value = newValue;
    }

    /**
     * Returns the fixed numeric code, which does not depend on declaration order, unlike
     * ordinal().
     */
    public int getValue() { return value; }

}
