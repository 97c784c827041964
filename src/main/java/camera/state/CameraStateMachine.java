package camera.state;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.otaliastudios.cameraview.engine.orchestrator.CameraState;

import java.util.concurrent.Callable;

/**
 * State machine specific to the camera. In addition to the functionalities of {@link StateMachine},
 * this state machine keeps track of the current and the target state of pending transitions.
 */
public class CameraStateMachine extends StateMachine {

	CameraState currentState = CameraState.OFF;

	/**
	 * Equals currentState whenever no state change is outstanding.
	 */
	private CameraState targetState = currentState;

	private int requestId = 0;

	public CameraStateMachine(@NonNull Config config) {
		super(config);
	}

	/**
	 * Returns true if state {@link Transition} contains "<<" or ">>",
	 * and its task is not complete yet.
	 *
	 * @return if operation is in progress
	 */
	public boolean hasPendingTransition() {
		// Only labels built by scheduleStateChange contain " >> " or " << ". Finished tasks still
		// in pending are ignored.
		synchronized (lock) {
			for (Transition transition : pending) {
				if (transition.label.contains(" >> ") || transition.label.contains(" << ")) {
					//noinspection SimplifiableIfStatement
					if (transition.task.isComplete()) {
						continue;
					}
					return true;
				}
			}
			return false;
		}
	}

	@NonNull
	public <T> Task<T> scheduleStateChange(
			@NonNull final CameraState from,
			@NonNull final CameraState target,
			boolean blocking, @NonNull Callable<Task<T>> callable) {
		// Marks this as the newest request. Only its completion resets targetState, so an older
		// request finishing late leaves a newer target in place.
		final int id = ++requestId;
		targetState = target;
		// True when moving to a lower state, e.g. from PREVIEW to OFF, giving the label "PREVIEW
		// << OFF".
		boolean bw = !target.isAtLeast(from);
		String label = bw
				? from.name() + " << " + target.name()
				: from.name() + " >> " + target.name();
		return scheduleCallable(label, blocking, new StateCallable(this, from, label, target, callable, bw))
				.addOnCompleteListener(new OnCompleteListener<T>() {
					@Override
					public void onComplete(@NonNull Task<T> task) {
						// Let's remove the target state IF the one returning now was the last request.
						if (id == requestId) targetState = currentState;
					}
				});
	}

	@NonNull
	public CameraState getCurrentState() {
		return currentState;
	}

	@NonNull
	public CameraState getTargetState() {
		return targetState;
	}

	@NonNull
	public Task<Void> runWhenAtLeast(@NonNull String message,
	                                 @NonNull final CameraState state,
	                                 @NonNull final Runnable op) {
		return scheduleRunnable(message, true, new Runnable() {
			@Override
			public void run() {
				// The state is checked when this runs, not when it is scheduled. If the state is
				// lower, op is skipped.
				if (getCurrentState().isAtLeast(state)) {
					op.run();
				}
			}
		});
	}

	public void postWhenAtLeast(@NonNull String message,
	                            @NonNull final CameraState state,
	                            long delay,
	                            @NonNull final Runnable op) {
		postRunnable(message, delay, new Runnable() {
			@Override
			public void run() {
				// Same check, made after the delay.
				if (getCurrentState().isAtLeast(state)) {
					op.run();
				}
			}
		});
	}
}
