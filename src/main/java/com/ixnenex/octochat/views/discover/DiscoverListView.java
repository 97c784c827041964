/*
 * Shows a discover section as a vertical list of article cells. The section's height grows with
 * the item count up to four rows, and the last row shows its divider.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list section of the discover screen.
 */
public class DiscoverListView extends DiscoverSectionView {


	public DiscoverListView(@NonNull Context context) {
		super(context);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
	}

	@Override
	protected void applyTitleStyle() {
		applyFont(titleView, 5, 24, getColor("navigation_title"));
	}

	@Override
	protected void createAdapter() {
		adapter = new ListAdapter();
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected int getCellHeight() {
		// Each row is 88dp plus 16dp above and below, 120dp; 2 items give 2 × 120 + 50 = 290dp,
		// and with no adapter or no items the height is four rows, 530dp.
		int cellHeight = dpToPx(88) + (dpToPx(16) * 2);
		int maxCells = 4;
		if(adapter != null && adapter.items != null && adapter.items.length() < maxCells) {
			maxCells = adapter.items.length();
		}
		int totalHeight = maxCells * cellHeight;
		return totalHeight + dpToPx(50);
	}

	protected class ListAdapter extends DiscoverAdapter {

		@Override
		public @NonNull
		DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new DiscoverViewHolder(new ArticleCell(parent.getContext()));
		}

		@Override
		public void onBindViewHolder(@NonNull DiscoverViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			ArticleCell cell = (ArticleCell) holder.cell;
			// Only the last row shows its divider.
			cell.setDividerVisible(items != null && position == (items.length() -1));
		}
	}
}
