/*
 * Shows sticker packs as a list whose height grows with its rows: each row is 94 dp, plus 50 dp of
 * fixed space, and 3 rows are assumed until the adapter has items.
 */
package com.ixnenex.octochat.views.discover.stickers;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.views.discover.DiscoverListView;

public class StickerGridView extends DiscoverListView {
    public StickerGridView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getCellHeight() {
        int cellHeight = dpToPx(94);
        int itemCount = 3;

        if (adapter != null && adapter.items != null)
            itemCount = adapter.items.length();

        // For example, 4 items give 4 × 94 + 50 = 426 dp, each part converted to pixels
        // separately.
        return (cellHeight * itemCount) + dpToPx(50);
    }

    @Override
    protected void createAdapter() {
        adapter = new GridAdapter();
        recyclerView.setAdapter((GridAdapter) adapter);
    }

    protected class GridAdapter extends DiscoverAdapter {
        @NonNull
        @Override
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DiscoverViewHolder(new StickerPackRowView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull DiscoverViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            StickerPackRowView spr = (StickerPackRowView)holder.cell;
            // Only the row at the last index shows its separator, and none does while items is
            // null.
            spr.setSeparatorVisible(items != null && position == items.length() - 1);
        }
    }
}
