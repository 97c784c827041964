/*
 * A ticket-shaped container. onDraw clips to a rounded rectangle, cuts two round notches into the
 * left and right edges at the bottom of the first child, and fills the result with app_bg.
 * dispatchDraw then draws a dashed divider across the first child's bottom edge, on top of the
 * children. Both methods cast child 0 to LinearLayout, so a LinearLayout must be added as the
 * first child before the view draws.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.LinearLayout;

import app.config.ThemeHelper;
import app.util.CommonUtils;

public class RewardTicketView extends LinearLayout {
	/**
	 * Raw pixels, not scaled by density.
	 */
	private float cornerRadius = 40.0F;

	public RewardTicketView(Context context) {
		super(context);
		initBackground();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		LinearLayout templateView = (LinearLayout) this.getChildAt(0);
		int yPos = templateView.getBottom();
		int xMargin = CommonUtils.dpIntToPx(41);

		// The line is inset 41dp from each side of the first child, not from the ticket's edges.
		int startX = templateView.getLeft() + xMargin;
		int endX = templateView.getLeft() + templateView.getWidth() - xMargin;

		Paint dashedPaint = new Paint();
		dashedPaint.setColor(ThemeHelper.getColorId("reward_dashes_color"));
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setStrokeWidth(CommonUtils.dpFloatToPx(1.5f));
		// 10px dashes with 10px gaps, starting at phase 0.
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

		canvas.drawLine(startX, yPos, endX, yPos, dashedPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		LinearLayout templateView = (LinearLayout) this.getChildAt(0);

		int width = this.getWidth();
		int height = this.getHeight();
		int bottomEdge = templateView.getBottom();

		Path path = new Path();
		path.addRoundRect(0, 0, width, height, cornerRadius, cornerRadius, Path.Direction.CW);

		Path rightCircle = new Path();
		// Radius 50px circles centred on the side edges, so only half of each falls inside the
		// ticket and shows as a notch.
		rightCircle.addCircle(width, bottomEdge, 50, Path.Direction.CW);

		Path leftCircle = new Path();
		leftCircle.addCircle(0, bottomEdge, 50, Path.Direction.CCW);

		// Subtract circles from the rectangle path
		path.op(rightCircle, Path.Op.DIFFERENCE);
		path.op(leftCircle, Path.Op.DIFFERENCE);

		// Everything outside the notched shape stays transparent, because the background colour is
		// filled only inside the clip.
		canvas.clipPath(path);
		canvas.drawColor(ThemeHelper.getColorId("app_bg"));
	}

	private void initBackground() {
		// Giving the view a background drawable, even a transparent one, lets this ViewGroup run
		// onDraw.
		this.setBackgroundColor(Color.TRANSPARENT);
	}
}
