package com.ixnenex.octochat.core;

import android.content.Context;
import android.text.Layout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Holds a message text (the main part) and a small trailing view such as the time (the slave
 * part). The slave sits on the text's last line when that line leaves room for it, and on a row of
 * its own below the text otherwise; either way it is pinned to the bottom end.
 */
public class MessagePartContainer extends RelativeLayout {

    private TextView mainPart;
    private View slavePart;
    private int mainWidth;
    private int slaveWidth;

    public MessagePartContainer(@NonNull Context context) {
        super(context);
    }

    public void setPartViews(TextView main, View slave) {
        this.mainPart = main;
        this.slavePart = slave;
    }

    public void setViewPartMainWidth(int width) {
        this.mainWidth = width;
    }

    public void setViewPartSlaveWidth(int width) {
        this.slaveWidth = width;
    }

    private boolean hasParts() {
        return mainPart != null && slavePart != null && slavePart.getVisibility() != GONE && mainPart.getLayout() != null
                && mainPart.getLayout().getLineCount() > 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!hasParts()) return;

        Layout layout = mainPart.getLayout();
        int lastLineWidth = (int) Math.ceil(layout.getLineWidth(layout.getLineCount() - 1));
        int available = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if (mainWidth > 0) {
            available = Math.min(available, mainWidth);
        }
        int slave = slaveWidth > 0 ? slaveWidth : slavePart.getMeasuredWidth();
        int height;
        if (lastLineWidth + slave <= available) {
            height = Math.max(mainPart.getMeasuredHeight(), slavePart.getMeasuredHeight());
        } else {
            height = mainPart.getMeasuredHeight() + slavePart.getMeasuredHeight();
        }
        setMeasuredDimension(getMeasuredWidth(), height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!hasParts()) return;
        int bottom = getHeight() - getPaddingBottom();
        slavePart.layout(slavePart.getLeft(), bottom - slavePart.getMeasuredHeight(), slavePart.getRight(), bottom);
    }
}
