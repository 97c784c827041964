/*
 * Renders a speech-bubble label to a Bitmap. A LinearLayout holds a BubbleContainer, which holds
 * the content view (a BubbleTextView by default). The layout's background is a BubbleDrawable
 * whose padding insets the content. Style, color and text appearance calls change these views in
 * place. toBitmap measures, lays out and draws the whole tree on each call, rotated according to
 * the orientation field, and renderText sets the text before calling it.
 */
package com.huawei.hms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.maps.provider.huawei.adv.R;

public class BubbleRenderer {
    private final Context context;
    /**
     * Shared drawable: setColor recolors this same instance and installs it again as the layout
     * background.
     */
    private BubbleDrawable background;
    private ViewGroup bubbleLayout;
    private BubbleContainer container;
    private View contentView;
    /**
     * Null when the current content has no TextView with id amu_text; text and appearance calls
     * then do nothing.
     */
    private TextView textView;
    private float offsetX;
    private float offsetY;
    private int orientation;

    public BubbleRenderer(Context context) {
        this.offsetX = 0.5f;
        this.offsetY = 1.0f;
        this.context = context;
        this.background = new BubbleDrawable(context.getResources());
        TextView tv = new BubbleTextView(context);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setId(R.id_2.amu_text);
        this.container = new BubbleContainer(context);
        this.container.addView(tv);
        ViewGroup bubble = new LinearLayout(context);
        bubble.addView(this.container);
        this.bubbleLayout = bubble;
        this.textView = tv;
        this.contentView = tv;
        // Style 1 falls to the default cases, so a new renderer starts with the default color and
        // the dark text appearance.
        setStyle(1);
    }

    /**
     * Styles 3 to 7 each map to their own fixed ARGB color; every other style, including the
     * constructor's 1, gets the default.
     */
    private static int colorForStyle(int style) {
        switch (style) {
            case 3:
                return -3407872;
            case 4:
                return -16737844;
            case 5:
                return -10053376;
            case 6:
                return -6736948;
            case 7:
                return -30720;
            default:
                return -1;
        }
    }

    /**
     * The same styles 3 to 7 that get their own color take the light text appearance; all others
     * take the dark one.
     */
    private static int textAppearanceForStyle(int style) {
        switch (style) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return R.style.amu_Bubble_TextAppearance_Light;
            default:
                return R.style.amu_Bubble_TextAppearance_Dark;
        }
    }

    public Bitmap toBitmap() {
        // UNSPECIFIED with size 0 lets the layout take its natural size, so the bitmap fits the
        // content exactly.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.bubbleLayout.measure(measureSpec, measureSpec);
        int measuredWidth = this.bubbleLayout.getMeasuredWidth();
        int measuredHeight = this.bubbleLayout.getMeasuredHeight();
        this.bubbleLayout.layout(0, 0, measuredWidth, measuredHeight);
        // Rotation by 90 or 270 degrees swaps the bitmap's width and height
        if (this.orientation == 1 || this.orientation == 3) {
            measuredHeight = this.bubbleLayout.getMeasuredWidth();
            measuredWidth = this.bubbleLayout.getMeasuredHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        // Clears to fully transparent so pixels outside the bubble shape stay see-through.
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        // For a 100x40 layout with orientation 1, the bitmap is 40x100; after translate(40, 0) and
        // rotate(90), layout corner (0,0) lands at (40,0) and (100,40) at (0,100). Orientation 2
        // turns the image in place about its centre, 3 does case 1 from the bottom edge, and any
        // other value draws unrotated.
        switch (this.orientation) {
            case 1:
                canvas.translate((float) measuredWidth, 0.0f);
                canvas.rotate(90.0f);
                break;
            case 2:
                canvas.rotate(180.0f, (float) (measuredWidth / 2), (float) (measuredHeight / 2));
                break;
            case 3:
                canvas.translate(0.0f, (float) measuredHeight);
                canvas.rotate(270.0f);
                break;
        }
        this.bubbleLayout.draw(canvas);
        return bitmap;
    }

    public Bitmap renderText(CharSequence text) {
        // Custom content without a text view still renders; the text is ignored.
        if (this.textView != null) {
            this.textView.setText(text);
        }
        return toBitmap();
    }

    public void applyTextStyle(int textAppearanceId) {
        setTextAppearance(this.context, textAppearanceId);
    }

    public void setTextAppearance(Context context, int textAppearanceId) {
        if (this.textView != null) {
            this.textView.setTextAppearance(context, textAppearanceId);
        }
    }

    /**
     * The drawable's own padding becomes the layout padding, so the content sits inside the
     * bubble's insets; a null background resets the padding to zero.
     */
    public void setBubbleBackground(Drawable drawable) {
        this.bubbleLayout.setBackgroundDrawable(drawable);
        if (drawable != null) {
            Rect rect = new Rect();
            drawable.getPadding(rect);
            this.bubbleLayout.setPadding(rect.left, rect.top, rect.right, rect.bottom);
            return;
        }
        this.bubbleLayout.setPadding(0, 0, 0, 0);
    }

    public void setContent(View view) {
        this.container.removeAllViews();
        this.container.addView(view);
        this.contentView = view;
        // The id lookup searches the new view tree, so custom content keeps text support only if
        // it includes a TextView with id amu_text.
        View textView = this.container.findViewById(R.id_2.amu_text);
        if (textView instanceof TextView) {
            this.textView = (TextView) textView;
        } else {
            this.textView = null;
        }
    }

    public void setStyle(int style) {
        setColor(colorForStyle(style));
        setTextAppearance(this.context, textAppearanceForStyle(style));
    }

    public void setColor(int color) {
        this.background.setColor(color);
        // Installing the drawable again applies the new color and reads its padding again.
        setBubbleBackground(this.background);
    }
}
