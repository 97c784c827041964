/*
 * A loader view that shows one themed icon centred in a 40 dp square and spins it while shown.
 * initContext creates the image and sizes it. show starts the rotation, hide stops it before the
 * base view hides, and a theme change reloads the icon.
 */
package ui.loader;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import app.config.ThemeHelper;

public class ImageLoaderView extends BaseView {

    protected ImageView loaderImage;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Created here rather than at declaration; every other method dereferences it, so they
        // rely on initContext having run.
        loaderImage = new ImageView(context);
        loaderImage.setImageResource(ThemeHelper.getThemedIcon("go_services_loading"));
        addView(loaderImage);

        //Since loaderImage is a child of this FrameLayout has will rely on FrameLayout.LayoutParams
        updateLayoutParams();

    }

    public void updateLayoutParams() {
        // Size is in dp, so the icon keeps its physical size across screen densities;
        // setLoaderSize, by contrast, takes pixels.
        int size = dpToPx(40);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size,size);
        params.gravity = Gravity.CENTER;
        loaderImage.setLayoutParams(params);
    }

    public void startSpin() {
        // Pivots at the image's own centre (0.5 of its width and height) and turns 360 degrees
        // every 500 ms at constant speed, repeating until stopSpin clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loaderImage.startAnimation(rotateAnimation);

    }

    @Override
    public void hide() {
        stopSpin();
        super.hide();
    }

    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);
        // Reloads the themed icon, which also replaces any image set through setImage.
        loaderImage.setImageResource(ThemeHelper.getThemedIcon("go_services_loading"));
    }

    public void setLoaderSize(int size) {
        // size is used as pixels as given, unlike the 40 dp default.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size,size);
        params.gravity = Gravity.CENTER;
        loaderImage.setLayoutParams(params);
    }

    @Override
    public void show() {
        super.show();
        startSpin();
    }

    public ImageLoaderView(@NonNull Context context) {
        super(context);
    }

    public void stopSpin() {
        loaderImage.clearAnimation();
    }

    public void setImage(int resId) {
        loaderImage.setImageResource(resId);
    }
}
