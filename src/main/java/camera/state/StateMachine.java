package camera.state;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.internal.WorkerHandler;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * Runs labelled transitions one after the other, each on the worker its {@link Config} names. A
 * transition starts when the one scheduled before it has completed, whatever its outcome.
 */
public class StateMachine {

    static final CameraLogger LOG = CameraLogger.create(StateMachine.class.getSimpleName());

    final Config executors;
    final Object lock = new Object();
    final ArrayDeque<Transition> pending = new ArrayDeque<>();

    public StateMachine(@NonNull Config config) {
        this.executors = config;
    }

    /**
     * A blocking transition keeps its failure to itself; any other failure is also reported to
     * {@link Config#onTransitionFailed}.
     */
    @NonNull
    public <T> Task<T> scheduleCallable(@NonNull final String label,
                                        final boolean blocking,
                                        @NonNull final Callable<Task<T>> callable) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        final WorkerHandler worker = executors.getWorker(label);
        final Transition transition = new Transition(label, source.getTask());
        Task<?> previous;
        synchronized (lock) {
            previous = pending.isEmpty() ? Tasks.forResult(null) : pending.getLast().task;
            pending.addLast(transition);
        }
        previous.addOnCompleteListener(worker.getExecutor(), ignored -> {
            try {
                callable.call().addOnCompleteListener(worker.getExecutor(), task -> {
                    if (task.getException() != null) {
                        fail(label, blocking, source, task.getException());
                    } else if (task.isCanceled()) {
                        source.trySetException(new CancellationException(label));
                    } else {
                        source.trySetResult(task.getResult());
                    }
                });
            } catch (Exception e) {
                fail(label, blocking, source, e);
            }
        });
        source.getTask().addOnCompleteListener(worker.getExecutor(), task -> {
            synchronized (lock) {
                pending.remove(transition);
            }
        });
        return source.getTask();
    }

    @NonNull
    public Task<Void> scheduleRunnable(@NonNull String label, boolean blocking, @NonNull final Runnable runnable) {
        return scheduleCallable(label, blocking, () -> {
            runnable.run();
            return Tasks.forResult(null);
        });
    }

    public void postRunnable(@NonNull final String label, long delay, @NonNull final Runnable runnable) {
        executors.getWorker(label).post(delay, () -> scheduleRunnable(label, true, runnable));
    }

    private <T> void fail(String label, boolean blocking, TaskCompletionSource<T> source, Exception e) {
        LOG.w(label.toUpperCase(), "- Transition failed:", e);
        if (!blocking) {
            executors.onTransitionFailed(label, e);
        }
        source.trySetException(e);
    }
}
