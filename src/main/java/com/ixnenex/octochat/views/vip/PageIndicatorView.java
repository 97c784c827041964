/*
 * Draws a horizontal row of rounded page dots, one per page, placed 31dp apart. The dot for the
 * current page is then drawn over the row in the selected color. The current page is read from the
 * attached ViewPager on every draw when one was given; otherwise it comes from setCurrentPage.
 * While a swipe is in progress, setScrollProgress stretches the selected dot toward its neighbour.
 */
package com.ixnenex.octochat.views.vip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ads.BlendAdUtils;

public class PageIndicatorView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private RectF rect = new RectF();
    private float positionOffset;
    private int currentPage;
    private int pagesCount;
    private float indicatorSize;
    /**
     * A value of zero in either field means unset, so onDraw falls back to its built-in colors.
     */
    private int dotColor, selectedColor;
    private int position;

    public PageIndicatorView(Context context, int pagesCount) {
        super(context);
        this.pagesCount = pagesCount;
        currentPage = 0;
    }

    public PageIndicatorView(Context context, ViewPager viewPager, int pagesCount) {
        super(context);
        this.viewPager = viewPager;
        this.pagesCount = pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    public void setColors(int dotColor, int selectedColor) {
        this.dotColor = dotColor;
        this.selectedColor = selectedColor;
    }

    /**
     * Stores only the scroll state and leaves currentPage unchanged. onDraw compares page with
     * currentPage to choose which way the selected dot stretches.
     */
    public void setScrollProgress(int page, float positionOffset) {
        this.positionOffset = positionOffset;
        this.position = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        BlendAdUtils.dpToPx(5);

        // Zero means no size was set. With the fallback, each dot is 12.5 + 2.5 = 15dp square and
        // has a 12.5dp corner radius.
        if (indicatorSize == 0) {
            indicatorSize = 12.5f;
        }

        if (dotColor != 0) {
            paint.setColor(dotColor);
        } else {
            paint.setColor(0xffBBBBBB);
        }

        if (viewPager != null) {
            currentPage = viewPager.getCurrentItem();
        }

        for (int i = 0; i < pagesCount; i++) {

            // The current page is skipped here because its dot is drawn afterwards in the selected
            // color.
            if (i == currentPage) {
                continue;
            }

            int x = BlendAdUtils.dpToPx(31) * i;
            rect.set(x, 0, x + BlendAdUtils.dpToPx(indicatorSize + 2.5f), BlendAdUtils.dpToPx(indicatorSize + 2.5f));
            canvas.drawRoundRect(rect, BlendAdUtils.dpToPx(indicatorSize), BlendAdUtils.dpToPx(indicatorSize), paint);
        }

        if (selectedColor != 0) {
            paint.setColor(selectedColor);
        } else {
            paint.setColor(0xff2CA5E0);
        }

        int currentX = currentPage * BlendAdUtils.dpToPx(31);

        // Example with offset 0.5: if position is at or past currentPage, the right edge grows by
        // 21 * 0.5 = 10.5dp, so a 15dp dot becomes 25.5dp wide. Otherwise the left edge moves left
        // by 31 * (1 - 0.5) = 15.5dp.
        if (positionOffset != 0) {
            if (position >= currentPage) {
                rect.set(currentX, 0, currentX + BlendAdUtils.dpToPx(indicatorSize + 2.5f) + BlendAdUtils.dpToPx(21) * positionOffset, BlendAdUtils.dpToPx(indicatorSize + 2.5f));
            } else {
                rect.set(currentX - BlendAdUtils.dpToPx(31) * (1.0f - positionOffset), 0, currentX + BlendAdUtils.dpToPx(indicatorSize + 2.5f), BlendAdUtils.dpToPx(indicatorSize + 2.5f));
            }
        } else {
            rect.set(currentX, 0, currentX + BlendAdUtils.dpToPx(indicatorSize + 2.5f), BlendAdUtils.dpToPx(indicatorSize + 2.5f));
        }
        canvas.drawRoundRect(rect, BlendAdUtils.dpToPx(indicatorSize), BlendAdUtils.dpToPx(indicatorSize), paint);
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    public void setIndicatorSize(float size) {
        this.indicatorSize = size;
        invalidate();
    }
}
