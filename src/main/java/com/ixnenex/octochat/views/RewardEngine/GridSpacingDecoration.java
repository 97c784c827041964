package com.ixnenex.octochat.views.RewardEngine;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int topSpacing;
    private final int sideSpacing;
    private final int bottomSpacing;
    private final boolean leftFirst; // true = first column halved on the left, false = halved on the right

    public GridSpacingDecoration(int topSpacing, int sideSpacing, int bottomSpacing, boolean leftFirst) {
        this.topSpacing = topSpacing;
        this.sideSpacing = sideSpacing;
        this.bottomSpacing = bottomSpacing;
        this.leftFirst = leftFirst;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // Two columns are assumed here, which matches the GridLayoutManager span count of 2.
        int column = itemPosition % 2;

        // Only adapter positions 0 and 1, the first row, get the top offset.
        if (itemPosition < 2) {
            outRect.top = topSpacing; // only first row
        }

        // Full side spacing on both sides by default
        outRect.left = sideSpacing;
        outRect.right = sideSpacing;
        outRect.bottom = bottomSpacing;

        // Between the columns each item gives half the side spacing, e.g. 16dp sides give 8dp +
        // 8dp = 16dp in the middle and 16dp at the outer edges. Which side gets halved flips with
        // leftFirst.
        if (column == 0) {
            // First column item
            if (leftFirst) {
                // half on left
                outRect.left = sideSpacing / 2;
            } else {
                // half on right
                outRect.right = sideSpacing / 2;
            }
        } else {
            // Second column item (opposite of first)
            if (leftFirst) {
                // half on right
                outRect.right = sideSpacing / 2;
            } else {
                // half on left
                outRect.left = sideSpacing / 2;
            }
        }
    }
}
