/*
 * Runs one scheduled camera state change. It first checks that the machine is still in the
 * expected starting state, then runs the supplied work. It chains a StateContinuation on this
 * label's worker executor, which records the new state.
 */
package camera.state;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.otaliastudios.cameraview.engine.orchestrator.CameraState;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

@SuppressWarnings("rawtypes")
class StateCallable implements Callable {

    final CameraStateMachine stateMachine;
    final CameraState from;
    final CameraState target;
    final String label;
    final Callable callable;
    /**
     * True for backward moves, where the target is not at least the starting state. The
     * continuation then applies the target even when the work fails.
     */
    final boolean reverse;

    @Override
    public Task call() throws Exception {
        // If an earlier transition has already changed the state, this returns a cancelled task
        // without running the callable.
        if (stateMachine.getCurrentState() != from) {
            StateMachine.LOG.w(label.toUpperCase(),
                    "- State mismatch, aborting. current:", stateMachine.getCurrentState(),
                    "from:", from,
                    "to:", target);
            return Tasks.forCanceled();
        }
        Executor executor = stateMachine.executors.getWorker(label).getExecutor();
        //noinspection unchecked
        return ((Task) callable.call()).continueWithTask(executor, new StateContinuation(this));
    }

    StateCallable(CameraStateMachine stateMachine,
                  CameraState from,
                  String label,
                  CameraState target,
                  Callable callable,
                  boolean reverse) {
        this.stateMachine = stateMachine;
        this.from = from;
        this.label = label;
        this.target = target;
        this.callable = callable;
        this.reverse = reverse;
    }
}
