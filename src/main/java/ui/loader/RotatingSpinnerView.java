/*
 * A loader made of two stacked images, a fixed background and a spinner that rotates while the
 * view is shown. create builds one framed as a centred 60 dp square. No image resource is set on
 * either image here.
 */
package ui.loader;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ixnenex.octochat.core.BaseView;

public class RotatingSpinnerView extends BaseView {

    private ImageView backgroundImage;
    private ImageView spinnerImage;

    /**
     * Factory that frames the view as a 60 dp square at the origin with centre gravity.
     */
    public static RotatingSpinnerView create(Context context) {
        RotatingSpinnerView view = new RotatingSpinnerView(context);

        view.dpToPx(view.isTablet() ? 60 : 50);
        view.setFrame(0,0,view.dpToPx(60),view.dpToPx(60),Gravity.CENTER);

        return view;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        backgroundImage = new ImageView(context);
        spinnerImage = new ImageView(context);

        // Added in this order so the spinner draws over the background.
        addView(backgroundImage);
        addView(spinnerImage);
    }

    public RotatingSpinnerView(Context context) {
        super(context);
    }

    public void startSpin() {
        // Turns the spinner once every 500 ms about its own centre, repeating until stopSpin
        // clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        spinnerImage.startAnimation(rotateAnimation);

    }

    public void stopSpin() {
        spinnerImage.clearAnimation();
    }

    @Override
    public void hide() {
        // Stops the rotation after the base hide, the reverse of the order ImageLoaderView uses.
        super.hide();
        stopSpin();
    }

    @Override
    public void show() {
        super.show();
        startSpin();
    }

}
