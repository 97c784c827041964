/*
 * Lays out discover services as a horizontally centered grid of GoServiceCell cards. The column
 * count and card width come from computeColumnSpan(dpToPx(96)). They are recomputed when a data
 * array is set and when the configuration changes, and the spacing decoration is rebuilt along
 * with them. Data arrives through a DataLoader stored under service in the data object, and its
 * array is passed on once loading finishes.
 */
package com.ixnenex.octochat.views.discover.go_services;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import app.loader.DataLoader;

import com.ixnenex.octochat.core.GridSpacingDecoration;
import com.ixnenex.octochat.views.discover.DiscoverListView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceGridView extends DiscoverListView {
    private GridSpacingDecoration itemDecoration;
    private int cardWidth = 0;

    public ServiceGridView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        if (recyclerView != null) recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();

        // A WRAP_CONTENT width with horizontal gravity centers the grid. Clipping is turned off on
        // both the list and this view, so cards can draw past their bounds.
        FrameLayout.LayoutParams recyclerViewLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        recyclerViewLP.topMargin = dpToPx(16);
        recyclerViewLP.gravity = Gravity.CENTER_HORIZONTAL;
        recyclerView.setLayoutParams(recyclerViewLP);

        recyclerView.setClipChildren(false);
        recyclerView.setClipToOutline(false);

        setClipChildren(false);
        setClipToOutline(false);
    }

    @Override
    protected void createAdapter() {
        adapter = new ServiceGridAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void createLayoutManager() {
        // The pair gives the span count first and the card width second. With a null pair, no
        // layout manager or decoration is set.
        Pair<Integer, Integer> pair = computeColumnSpan(dpToPx(96));
        if (pair != null) {
            layoutManager = new GridLayoutManager(getContext(), pair.first);
            itemDecoration = new GridSpacingDecoration(pair.first, dpToPx(19), false);
            itemDecoration.setSpanCount(pair.first);
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setLayoutManager(layoutManager);

            cardWidth = pair.second;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Pair<Integer, Integer> pair = computeColumnSpan(dpToPx(96));
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(pair.first);
        }
        // The old decoration is removed before a new one is added, so spacing is not applied
        // twice. The full rebind that follows resizes every cell to the new cardWidth.
        recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration = new GridSpacingDecoration(pair.first, dpToPx(19), false);
        itemDecoration.setSpanCount(pair.first);
        recyclerView.addItemDecoration(itemDecoration);

        cardWidth = pair.second;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void serviceDidFinishLoading() {
        super.serviceDidFinishLoading();
        recyclerView.setVisibility(VISIBLE);

        // The loaded array lives on the DataLoader kept under service in the data object.
        DataLoader loader = (DataLoader) data.opt("service");
        if (loader != null) setDataArray(loader.data);
    }

    @Override
    public void setDataArray(JSONArray array) {
        // A null array is ignored. cardWidth is refreshed before the superclass receives the
        // array, so binds from here on use the current width.
        if (array == null) return;
        Pair<Integer, Integer> pair = computeColumnSpan(dpToPx(96));
        if (pair != null) {
            cardWidth = pair.second;
        }
        super.setDataArray(array);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
    }

    protected class ServiceGridAdapter extends DiscoverSectionView.DiscoverAdapter {
        @Override
        @NonNull
        public DiscoverSectionView.DiscoverAdapter.DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DiscoverSectionView.DiscoverAdapter.DiscoverViewHolder(new GoServiceCell(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull DiscoverSectionView.DiscoverAdapter.DiscoverViewHolder holder, int position) {
            // After the base bind, each cell gets its JSON, its icon, and a size of cardWidth by
            // 110dp.
            super.onBindViewHolder(holder, position);
            // A null items array binds nothing here, and getItemCount reports zero rows for it.
            JSONArray array = items;
            if (array == null) return;
            JSONObject object = array.optJSONObject(position);

            ((GoServiceCell) holder.cell).setData(object);
            ((GoServiceCell) holder.cell).bindIcon(object, false);
            ((GoServiceCell) holder.cell).setCellSize(cardWidth, dpToPx(110), 0);
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.length() : 0;
        }
    }
}
