/*
 * Gives each RecyclerView item fixed left, right and bottom spacing, plus top spacing. The
 * constructor sets uniformTop to true and nothing here changes it, so every item gets the top
 * spacing. When includeEdge is on, items in the last column lose their right spacing. setSpanCount
 * must set a positive count before that, because the position is taken modulo spanCount.
 */
package com.ixnenex.octochat.core;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration2 extends RecyclerView.ItemDecoration {
    private boolean includeEdge;
    private int spacingLeft;
    private int spacingRight;
    private int spacingBottom;
    private int spacingTop;
    private int spanCount;
    private boolean uniformTop;

    public GridSpacingDecoration2(int spacingLeft, int spacingRight, int spacingTop, int spacingBottom) {
        this.spacingLeft = spacingLeft;
        this.spacingRight = spacingRight;
        this.spacingBottom = spacingBottom;
        this.spacingTop = spacingTop;
        uniformTop = true;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacingLeft;
        outRect.right = spacingRight;
        outRect.bottom = spacingBottom;
        // With uniformTop false, only the item at layout position 0 would keep its top spacing.
        if (parent.getChildLayoutPosition(view)!=0 && !uniformTop) {
            outRect.top = 0;
        } else {
            outRect.top = spacingTop;
        }

        int position = parent.getChildAdapterPosition(view);
        // With spanCount 3, positions 2, 5 and 8 satisfy (position + 1) % 3 == 0, so they are the
        // last column and get no right spacing.
        if (includeEdge && ((position + 1) % spanCount == 0)) {
            outRect.right = 0;
        }
    }

    public void setIncludeEdge(boolean includeEdge){
        this.includeEdge = includeEdge;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }
}
