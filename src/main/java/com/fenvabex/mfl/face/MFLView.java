/*
 * A FrameLayout that hosts the liveness screen: startLivenessActivity puts a new
 * VideoPhotoLivenessFragment into this view's own container id, using the hosting activity's
 * fragment manager. Each requestLayout also posts a pass that measures and lays out the view again
 * at its current size, so layout changes requested after the normal pass still get applied.
 */
package com.fenvabex.mfl.face;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fenvabex.mfl.face.pl.VideoPhotoLivenessFragment;

import util.Logger2;

@Keep
public class MFLView extends FrameLayout {

    public MFLView(@NonNull Context context) {
        super(context);
    }

    public MFLView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MFLView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Posted rather than run inline, so the forced pass runs from the UI thread's queue after
        // the current layout request returns.
        post(measureAndLayout);
    }

    private final Runnable measureAndLayout = () -> {
        // EXACTLY specs of the current width and height keep the view's own size fixed while its
        // children are measured again.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    };

    public void startLivenessActivity() {
        Logger2.log("startLivenessActivity() invoked.");
        try {
            // The view's context must be an AppCompatActivity, because this cast is the only route
            // to the support fragment manager.
            FragmentTransaction fragmentTransaction = ((AppCompatActivity) getContext())
                    .getSupportFragmentManager().beginTransaction();
            VideoPhotoLivenessFragment videoPhotoLivenessFragment = VideoPhotoLivenessFragment.newInstance();
            // The view's own id is the container, so the view needs an id set; replace removes any
            // fragment already held there.
            fragmentTransaction.replace(this.getId(), videoPhotoLivenessFragment, "fragment_pl_liveness");
            // Allowing state loss lets the transaction go through even after the activity's state
            // has been saved.
            fragmentTransaction.commitAllowingStateLoss();

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            Logger2.log("startLivenessActivity() -> exception=" + ex.getMessage());
        }
    }

}
