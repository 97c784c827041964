/*
 * Shows a discover section previewing at most two calendar entries as article cells under a title
 * header, sized for that header plus two cells.
 */
package com.ixnenex.octochat.views.discover.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.views.discover.DiscoverListView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;

import org.json.JSONObject;

public class CalendarSectionView extends DiscoverListView {
    @Override
    protected int getCellHeight() {
        // Each cell is 16 + 88 + 16 = 120dp and two are shown, so with the 50dp header the result
        // is 290dp converted to pixels.
        int textHeight = dpToPx(88);
        int margin = dpToPx(16);
        int singleCellHeight = margin + textHeight + margin;
        int cellsHeight = 2 * singleCellHeight;

        int headerHeight = dpToPx(50);

        return headerHeight + cellsHeight;
    }

    protected class CalendarAdapter extends DiscoverSectionView.DiscoverAdapter {
        @Override
        public void onBindViewHolder(@NonNull DiscoverViewHolder holder, int position) {
            // Only the last shown row gets a divider; with five items getItemCount is 2, so that
            // is position 1.
            super.onBindViewHolder(holder, position);
            ((ArticleCell) holder.cell).setDividerVisible(items != null && position == getItemCount() - 1);
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                // Caps the rows at two however many items exist; null items give zero rows.
                if (items.length() > 2) {
                    return 2;
                }
                else {
                    return items.length();
                }
            }
            else {
                return 0;
            }
        }

        @Override
        @NonNull
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DiscoverViewHolder(new ArticleCell(parent.getContext()));
        }
    }

    @Override
    protected void createAdapter() {
        adapter = new CalendarAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setData(JSONObject json){
        super.setData(json);
        // The title is applied only when data has one and the title view exists.
        if (data.has("title") && titleView != null) {
            titleView.setText(data.optString("title"));
            titleView.setTextColor(Color.BLACK);
        }
    }

    public CalendarSectionView(Context context) {
        super(context);
    }
}
