package camera.state;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.internal.WorkerHandler;

/**
 * Where a {@link StateMachine} runs each labelled transition, and who hears of the ones that fail.
 */
public interface Config {
    @NonNull
    WorkerHandler getWorker(@NonNull String label);

    void onTransitionFailed(@NonNull String label, @NonNull Exception e);
}
