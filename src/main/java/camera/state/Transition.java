package camera.state;

import com.google.android.gms.tasks.Task;

/**
 * A scheduled unit of work of a {@link StateMachine}: its label and the task that completes with it.
 */
class Transition {
    final String label;
    final Task<?> task;

    Transition(String label, Task<?> task) {
        this.label = label;
        this.task = task;
    }
}
