package bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each posted event, on the posting thread, to every method marked with
 * {@link ResponseListener} on the registered objects whose one parameter accepts the event.
 */
public class EventBus {

    private static final class Target {
        final Object owner;
        final Method method;

        Target(Object owner, Method method) {
            this.owner = owner;
            this.method = method;
        }
    }

    private final List<Target> targets = new CopyOnWriteArrayList<>();

    public EventBus(BusDefaults defaults) {
    }

    public void register(Object object) {
        if (object == null) return;
        unregister(object);
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(ResponseListener.class) && method.getParameterTypes().length == 1) {
                targets.add(new Target(object, method));
            }
        }
    }

    public void unregister(Object object) {
        List<Target> removed = new ArrayList<>();
        for (Target target : targets) {
            if (target.owner == object) removed.add(target);
        }
        targets.removeAll(removed);
    }

    public void post(Object event) {
        for (Target target : targets) {
            if (target.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    target.method.invoke(target.owner, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    throw new IllegalStateException(cause);
                }
            }
        }
    }
}
