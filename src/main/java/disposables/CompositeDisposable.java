/*
 * Keeps a group of disposables so they can be released together. add, delete and remove change a
 * hash set under this object's monitor, and the set is only created on the first add. dispose sets
 * the disposed flag once, takes the set out under the lock, and then disposes each member outside
 * the lock. Once disposed, add disposes any new item at once, while delete and remove return
 * false.
 */
package disposables;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableContainer;

import io.reactivex.internal.functions.ObjectHelper;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.List;

public final class CompositeDisposable implements Disposable, DisposableContainer {

    /**
     * Null until the first add and null again after dispose; it is only read or changed while
     * holding this object's monitor.
     */
    OpenHashSet<Disposable> items;

    /**
     * Volatile so the unlocked fast-path checks see a dispose made on another thread; only dispose
     * writes it, and only to true.
     */
    volatile boolean disposed;

    // Removes the disposable from this container without disposing it.
    @Override
    public boolean delete(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposables is null");
        // Unlocked shortcut; the check is repeated under the lock because dispose may run in
        // between.
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            OpenHashSet<Disposable> set = items;
            // False when no set exists yet or the item is not in it; the item is never disposed
            // here.
            if (set != null && set.remove(disposable)) {
                return true;
            }
            return false;
        }
    }

    // Adds the disposable, or disposes it right away if this container is already disposed.
    @Override
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposable is null");

        if (!disposed) {
            synchronized (this) {
                // Second check under the lock, so an add that races with dispose cannot put an
                // item into a set that has already been handed to disposeAll.
                if (!disposed) {
                    OpenHashSet<Disposable> set = items;
                    if (set == null) {
                        set = new OpenHashSet<Disposable>();
                        items = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }

        // Reached only when the container is disposed, so the caller's resource is still released
        // rather than dropped.
        disposable.dispose();
        return false;
    }

    // Removes the disposable and disposes it.
    @Override
    public boolean remove(Disposable disposable) {
        // Disposes only what delete actually took out, so an item this container does not hold is
        // left alone.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    void disposeAll(OpenHashSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        for (Object o : set.keys()) {
            // instanceof is false for null, so any empty slot in the keys array is skipped.
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    // Fatal errors propagate at once; other failures are collected so every
                    // remaining member is still disposed.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            // A single failure is rethrown on its own rather than wrapped in a CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag and the detached set change together under the lock, so only one caller
            // gets the set and later adds see disposed.
            disposed = true;
            set = items;
            items = null;
        }

        // Runs outside the lock, so the members' dispose code does not execute while this monitor
        // is held.
        disposeAll(set);
    }

    public boolean isDisposed() {
        return disposed;
    }
}
