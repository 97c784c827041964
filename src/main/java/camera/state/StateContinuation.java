/*
 * Sets the machine's current state to the transition target once the work finishes. It does so
 * always on success, and on failure only for backward transitions. The task it returns is the
 * original one, unchanged.
 */
package camera.state;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

class StateContinuation implements Continuation {
    final StateCallable stateCallable;

    @Override
    public Task then(@NonNull Task task) {
        if (task.isSuccessful()
                || stateCallable.reverse) {
            stateCallable.stateMachine.currentState = stateCallable.target;
        }
        return task;
    }

    StateContinuation(StateCallable stateCallable) {
        this.stateCallable = stateCallable;
    }
}
