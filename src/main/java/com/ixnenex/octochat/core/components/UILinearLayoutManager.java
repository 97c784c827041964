/*
 * A LinearLayoutManager that keeps RecyclerView layout passes from crashing. onLayoutChildren
 * swallows any exception from the parent layout and logs it, and for an IndexOutOfBoundsException
 * also calls an optional RecoveryCallback so the owner can react. Predictive item animations are
 * turned off.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger2;

public class UILinearLayoutManager extends LinearLayoutManager {

    public interface RecoveryCallback {
        void onOutOfBounds();
    }

    /**
     * Null means index errors are only logged.
     */
    public RecoveryCallback recoveryCallback;

    public UILinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public UILinearLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException unused) {
            Logger2.error("Error", "IndexOutOfBoundsException in RecyclerView happens");
            // Copied to a local so the null check and the call use the same reference.
            RecoveryCallback recoveryCallback = this.recoveryCallback;
            if (recoveryCallback != null) {
                recoveryCallback.onOutOfBounds();
            }
        } catch (Exception unused2) {
            Logger2.error("Error", "Exception in RecyclerView happens");
        }
    }
}
