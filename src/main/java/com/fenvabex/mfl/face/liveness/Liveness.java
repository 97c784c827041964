/*
 * Holds the configuration and run state for a face liveness session. go marks the session ready
 * and notifies the listener registered through setTaskGOListener, so that listener has to be set
 * before go is called; pauseLivenessCheckProcess clears the ready flag. getAvailableLivenessChecks
 * lazily builds a fixed catalogue of six checks, each with a description and a user prompt.
 * setLivenessChecks chooses the checks to run, and a single close-eyes check is used when none are
 * set. pickAndClearResultFrames drains the list of result frames.
 */
package com.fenvabex.mfl.face.liveness;

import androidx.annotation.Keep;

import com.fenvabex.mfl.face.exception.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

import util.Logger2;

@Keep
public class Liveness {

    public void go() {
        // The flag is set before the listener is notified, so the listener already sees
        // isReadyForLiveness as true.
        isReadyForLiveness = true;
        taskGOListener.onTaskGOSignal();
    }

    private boolean isReadyForLiveness;

    public boolean isReadyForLiveness() {
        return isReadyForLiveness;
    }

    public void pauseLivenessCheckProcess() {
        isReadyForLiveness = false;
    }

    private LivenessCheckDescriptor[] availableLivenessCheckDescriptors;
    private LivenessCheckProcess[] processingLivenessChecks;

    public LivenessCheckDescriptor[] getAvailableLivenessChecks() {
        if (availableLivenessCheckDescriptors == null) {
            // Built on the first call and cached, so later calls return this same array and any
            // change a caller makes to it is seen by every later caller.
            availableLivenessCheckDescriptors = new LivenessCheckDescriptor[6];
            availableLivenessCheckDescriptors[0]
                    = new LivenessCheckDescriptor(LivenessCheck.CLOSE_EYES_AND_OPEN,
                    "Instructs the user to close their eyes and then open them",
                    "Close your eyes and open them");

            availableLivenessCheckDescriptors[1]
                    = new LivenessCheckDescriptor(LivenessCheck.SMILE,
                    "Instructs the user to smile",
                    "Smile");

            availableLivenessCheckDescriptors[2]
                    = new LivenessCheckDescriptor(LivenessCheck.TURN_HEAD_TO_LEFT,
                    "Instructs the user to turn their head to the left",
                    "TURNING YOUR HEAD, look to your left");

            availableLivenessCheckDescriptors[3]
                    = new LivenessCheckDescriptor(LivenessCheck.TURN_HEAD_TO_RIGHT,
                    "Instructs the user to turn their head to the right",
                    "TURNING YOUR HEAD, look to your right");

            availableLivenessCheckDescriptors[4]
                    = new LivenessCheckDescriptor(LivenessCheck.RAISE_HEAD_UP,
                    "Instructs the user to raise their head up",
                    "Raise your head up");

            availableLivenessCheckDescriptors[5]
                    = new LivenessCheckDescriptor(LivenessCheck.LOWER_HEAD_DOWN,
                    "Instructs the user to lower their head down",
                    "Lower your head down");
        }
        return availableLivenessCheckDescriptors;
    }

    public int getProcessingLivenessCheckSize() {
        // Reports zero when no checks are set, and unlike getProcessingLivenessChecks it does not
        // install the default.
        return processingLivenessChecks == null ? 0 : processingLivenessChecks.length;
    }

    public LivenessCheckProcess[] getProcessingLivenessChecks() {
        // When nothing is set, installs and keeps a one-check default: close the eyes and open
        // them once, with the default timeout of 10.
        if(processingLivenessChecks == null || processingLivenessChecks.length == 0){
            processingLivenessChecks = new LivenessCheckProcess[]{
                    new LivenessCheckProcess(LivenessCheck.CLOSE_EYES_AND_OPEN, (byte) 1)};
        }
        return processingLivenessChecks;
    }

    public void setLivenessChecks(LivenessCheckProcess[] livenessChecks)
            throws InvalidArgumentException {
        // The selection is cleared before the exception is thrown, so after a rejected call
        // getProcessingLivenessChecks falls back to the default.
        if (livenessChecks == null || livenessChecks.length == 0) {
            this.processingLivenessChecks = null;
            throw new InvalidArgumentException("Illegal null or empty argument.");
        }
        Logger2.log("setLivenessChecks() invoked with liveness array of size=" + livenessChecks.length);
        // Stores the caller's array itself, so later changes to its elements show through here.
        this.processingLivenessChecks = livenessChecks;
    }

    private final List<String> resultFrames = new ArrayList<>();

    /**
     * Hands over the key frames gathered during the checks and starts a new collection.
     */
    public List<String> pickAndClearResultFrames() {
        // Copies before clearing, so the returned list keeps its frames after the internal list is
        // emptied.
        List<String> frames = new ArrayList<>(resultFrames);
        resultFrames.clear();
        return frames;
    }

    public interface GoListener {
        void onTaskGOSignal();
    }

    /**
     * Called by go, so it has to be set before go runs.
     */
    private GoListener taskGOListener;

    public void setTaskGOListener(GoListener taskGOListener) {
        this.taskGOListener = taskGOListener;
    }

}
