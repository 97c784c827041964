/*
 * Plain view that fills a circle centred in its bounds with the theme's "spark_color", using half
 * the width as the radius. For example, a 20x30 view draws a circle of radius 10 at (10, 15).
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.config.ThemeHelper;

public class SparkView extends View {

    private Paint sparkPaint;
    public SparkView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint(){
        sparkPaint = new Paint();
        sparkPaint.setColor(ThemeHelper.getColor("spark_color"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth()/2f, getHeight()/2f, getWidth()/2f, sparkPaint);
    }
}
