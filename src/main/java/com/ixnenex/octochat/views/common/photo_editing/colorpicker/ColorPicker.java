package com.ixnenex.octochat.views.common.photo_editing.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import app.color.ColorSwatch;

/**
 * Vertical colour strip of the photo editors: touching or dragging along it picks the colour under
 * the finger, from white at the top through the hues to black at the bottom.
 */
public class ColorPicker extends View {

    public interface Delegate {
        void onColorChanged();

        void onPickStarted();

        void onPickEnded();
    }

    private static final int[] COLORS = {
            Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.BLACK
    };

    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF strip = new RectF();
    private Delegate delegate;
    private ColorSwatch swatch = new ColorSwatch(Color.GREEN);
    private float markerY = -1;

    public ColorPicker(Context context) {
        super(context);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.WHITE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ColorSwatch getSwatch() {
        return swatch;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = w / 4f;
        strip.set(inset, inset, w - inset, h - inset);
        stripPaint.setShader(new LinearGradient(0, strip.top, 0, strip.bottom, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = strip.width() / 2f;
        canvas.drawRoundRect(strip, radius, radius, stripPaint);
        if (markerY >= 0) {
            canvas.drawCircle(getWidth() / 2f, markerY, getWidth() / 2f - markerPaint.getStrokeWidth(), markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (delegate != null) delegate.onPickStarted();
                pick(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                pick(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (delegate != null) delegate.onPickEnded();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void pick(float y) {
        if (strip.height() <= 0) {
            return;
        }
        markerY = Math.max(strip.top, Math.min(strip.bottom, y));
        float position = (markerY - strip.top) / strip.height() * (COLORS.length - 1);
        int index = Math.min((int) position, COLORS.length - 2);
        swatch = new ColorSwatch(blend(COLORS[index], COLORS[index + 1], position - index));
        invalidate();
        if (delegate != null) delegate.onColorChanged();
    }

    private static int blend(int from, int to, float ratio) {
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * ratio),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * ratio),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * ratio));
    }
}
