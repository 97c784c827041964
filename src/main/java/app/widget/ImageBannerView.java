package app.widget;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * Header image that fills its bounds and has rounded bottom corners while clipping to its outline.
 */
public class ImageBannerView extends ImageView {

    public ImageBannerView(@NonNull Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        final int radius = (int) (24 * context.getResources().getDisplayMetrics().density);
        // The rectangle starts one radius above the view, so only the bottom corners are rounded.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, -radius, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
