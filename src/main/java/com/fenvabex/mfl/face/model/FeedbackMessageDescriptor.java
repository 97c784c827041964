/*
 * Pairs each feedback code with two texts: a longer description of the detected condition and a
 * short instruction for the user. getFeedbackMessageDescriptor builds a fixed table of 24 such
 * entries each time it is called. Callers find the text for a code by scanning that table and
 * comparing getCode().
 */
package com.fenvabex.mfl.face.model;

import androidx.annotation.Keep;

/**
 * @hide
 */
@Keep
public class FeedbackMessageDescriptor {
    /**
     * All three fields are set only in the constructor and read only through getters, so a
     * descriptor does not change after it is built.
     */
    private FeedbackMessage code;
    private String description;
    private String message;

    /**
     * Stores the arguments as given, without checks, so a null code or string comes back unchanged
     * from the getters.
     */
    public FeedbackMessageDescriptor(FeedbackMessage code, String description, String message) {
        this.code = code;
        this.description = description;
        this.message = message;
    }

    /**
     * Builds a new array on every call, so a caller may overwrite or reorder entries without
     * affecting later calls. Entry order follows neither the enum values nor the ordinals: OK has
     * value 0 but sits at index 11. Find a descriptor by comparing getCode(), not by index.
     */
    public static FeedbackMessageDescriptor[] getFeedbackMessageDescriptor(){
        // The length must equal the number of assignments below. A larger array would leave null
        // slots, and a smaller one would throw ArrayIndexOutOfBoundsException. Seven of the 31
        // FeedbackMessage constants get no entry: INVALID_CONFIGURATION, INVALID_TOKEN,
        // INVALID_INPUT, ACTION_STOPPED, INSUFFICIENT_VIDEOS, ACTION_NOT_DETECTED and
        // MULTIPLE_PERSONS_DETECTED. A search for any of them finds nothing.
        FeedbackMessageDescriptor[] feedbackMessageDescriptor = new FeedbackMessageDescriptor[24];
        feedbackMessageDescriptor[0] = new FeedbackMessageDescriptor(FeedbackMessage.INVALID_LICENSE, "SDK trial license expired.", "SDK trial license expired.");
        feedbackMessageDescriptor[1] = new FeedbackMessageDescriptor(FeedbackMessage.INCOMPATIBLE_HARDWARE, "No front-camera device found", "Use a phone with a front facing camera.");
        feedbackMessageDescriptor[2] = new FeedbackMessageDescriptor(FeedbackMessage.KEEP_PHONE_STRAIGHT, "User’s phone is not perpendicular to the ground", "Keep your phone straight");
        feedbackMessageDescriptor[3] = new FeedbackMessageDescriptor(FeedbackMessage.PARTIAL_FACE_DETECTED, "Detected face is too close or cut by one of the margins that results into incomplete face image data.", "Center your face inside the displayed frame.");
        feedbackMessageDescriptor[4] = new FeedbackMessageDescriptor(FeedbackMessage.MULTIPLE_FACE_DETECTED, "Multiple faces of similar size detected inside the head frame in the captured image. Move phone closer to face so that only one head is present in the head frame.", "Move phone closer to face and keep your head inside the displayed frame");
        feedbackMessageDescriptor[5] = new FeedbackMessageDescriptor(FeedbackMessage.NO_FACE_DETECTED, "No face can be detected in the captured image", "Look toward the camera");
        feedbackMessageDescriptor[6] = new FeedbackMessageDescriptor(FeedbackMessage.TILT_PHONE_DOWN, "Phone is tilted up beyond the acceptable angle", "Tilt your phone down");
        feedbackMessageDescriptor[7] = new FeedbackMessageDescriptor(FeedbackMessage.TILT_PHONE_UP, "Phone is tilted down beyond the acceptable angle", "Tilt your phone up");
        feedbackMessageDescriptor[8] = new FeedbackMessageDescriptor(FeedbackMessage.UNSTABLE_PHONE, "Phone is shaken", "Keep your phone stable");
        feedbackMessageDescriptor[9] = new FeedbackMessageDescriptor(FeedbackMessage.INSUFFICIENT_LIGHT, "There is Insufficient light to proceed with analyzing the captured images", "Increase the ambient light");
        feedbackMessageDescriptor[10] = new FeedbackMessageDescriptor(FeedbackMessage.CAMERA_ACCESS_DENIED, "Access to the phone’s camera is denied", "Provide access to the phone’s camera");
        // OK carries an empty message, so text taken from getMessage() shows nothing when every
        // check passes.
        feedbackMessageDescriptor[11] = new FeedbackMessageDescriptor(FeedbackMessage.OK, "Everything’s fine", "");
        feedbackMessageDescriptor[12] = new FeedbackMessageDescriptor(FeedbackMessage.KEEP_HEAD_STRAIGHT, "User’s head is not perpendicular on his/her shoulders when his/her shoulders are parallel with the ground", "Keep your head straight");
        feedbackMessageDescriptor[13] = new FeedbackMessageDescriptor(FeedbackMessage.KEEP_EYES_OPEN, "User’s eyes are not both open", "Keep your eyes open");
        feedbackMessageDescriptor[14] = new FeedbackMessageDescriptor(FeedbackMessage.KEEP_MOUTH_CLOSE, "User’s mouth is open", "Keep your mouth closed");
        feedbackMessageDescriptor[15] = new FeedbackMessageDescriptor(FeedbackMessage.KEEP_HEAD_INSIDE_FRAME, "User’s head is not inside of the displayed head frame.", "Keep your head inside the frame on display");
        feedbackMessageDescriptor[16] = new FeedbackMessageDescriptor(FeedbackMessage.MOVE_PHONE_CLOSER_TO_FACE, "User’s head’s is much smaller than the displayed head frame.", "Move your phone closer to your face");
        feedbackMessageDescriptor[17] = new FeedbackMessageDescriptor(FeedbackMessage.MOVE_PHONE_FARTHER_FROM_FACE, "User’s head’s is much larger than the displayed head frame.", "Move your phone farther from your face");
        feedbackMessageDescriptor[18] = new FeedbackMessageDescriptor(FeedbackMessage.STOP_SMILING, "User shall not smile.", "Do not smile.");
        // These last five entries use the same string for description and message, as the license
        // entry at index 0 does.
        feedbackMessageDescriptor[19] = new FeedbackMessageDescriptor(FeedbackMessage.NETWORK_FAILURE, "No internet connection", "No internet connection");
        feedbackMessageDescriptor[20] = new FeedbackMessageDescriptor(FeedbackMessage.SERVER_FAILURE, "Passive liveness server failure", "Passive liveness server failure");
        feedbackMessageDescriptor[21] = new FeedbackMessageDescriptor(FeedbackMessage.SERVER_TIMEOUT, "Passive liveness server Timeout", "Passive liveness server Timeout");
        feedbackMessageDescriptor[22] = new FeedbackMessageDescriptor(FeedbackMessage.SPOOFING_DETECTED, "Detected spoof images", "Detected spoof images");
        feedbackMessageDescriptor[23] = new FeedbackMessageDescriptor(FeedbackMessage.INSUFFICIENT_IMAGES, "Couldn’t capture enough images to complete liveness checks", "Couldn’t capture enough images to complete liveness checks");

        return feedbackMessageDescriptor;
    }

    public FeedbackMessage getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }
}
