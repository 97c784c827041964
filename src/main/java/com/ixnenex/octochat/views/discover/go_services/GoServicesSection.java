/*
 * Shows the go-services row of the discover screen: a header with a horizontal list of
 * GoServiceCell tiles below it. When loading finishes, the list is refilled on the main thread
 * from the DataLoader stored under the section data's service key. The header height is measured
 * on demand, both to push the list below it and to size the section.
 */
package com.ixnenex.octochat.views.discover.go_services;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.loader.DataLoader;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoServicesSection extends DiscoverSectionView {

    public GoServicesSection(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

    }

    /**
     * Defers to the main thread, where loadServices runs the parent's handling before reading the
     * loaded items.
     */
    @Override
    public void serviceDidFinishLoading() {

        postToMainThread(this::loadServices);

    }

    @Override
    public void layoutViews() {

        super.layoutViews();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();

        // Zero specs mean unspecified, so the header measures at its natural height; the list
        // starts 26dp below that.
        headerLayout.measure(0, 0);

        layoutParams.topMargin = headerLayout.getMeasuredHeight() + dpToPx(26);

        recyclerView.setLayoutParams(layoutParams);

    }

    private void loadServices() {

        super.serviceDidFinishLoading();

        // The service entry holds an object rather than JSON; anything other than a DataLoader
        // leaves the list unchanged.
        if (data != null && data.has("service")) {
            Object dataLoader = data.opt("service");
            if (dataLoader instanceof DataLoader) {
                setDataArray(((DataLoader) dataLoader).data);
            }
        }

    }

    /**
     * Header height plus 117dp; clipping is also disabled so tile badges rising above a tile are
     * not cut off by the section.
     */
    @Override
    protected int getCellHeight() {

        headerLayout.measure(0, 0);

        int height = headerLayout.getMeasuredHeight();

        this.setClipToOutline(false);
        this.setClipChildren(false);

        return height + dpToPx(117);
    }
    @Override
    protected void createAdapter() {

        adapter = new GoServicesAdapter();

        recyclerView.setAdapter(adapter);

        recyclerView.setClipToOutline(false);
        recyclerView.setClipChildren(false);
    }
    public class GoServicesAdapter extends DiscoverSectionView.DiscoverAdapter {

        @Override
        public DiscoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Every tile is 96 by 110dp with a 16dp gap after it; setElevation takes pixels, so
            // the elevation is one pixel.
            int cellWidth = dpToPx(96);
            int cellHeight = dpToPx(110);

            GoServiceCell cell = new GoServiceCell(getContext());
            cell.setCellSize(cellWidth, cellHeight, dpToPx(16));
            cell.setElevation(1);

            return new DiscoverViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(DiscoverViewHolder holder, int position) {
            // The parent bind runs first; every item is then bound as active, so tiles use the
            // discover_icon keys and the active colors.
            super.onBindViewHolder(holder, position);

            JSONArray items = this.items;
            if (items != null) {

                JSONObject item = items.optJSONObject(position);
                GoServiceCell cell = (GoServiceCell) holder.cell;
                cell.bindIcon(item, true);

            }

        }

        @Override
        public int getItemCount() {

            // With no items yet the list is simply empty.
            if (items != null) {
                return items.length();
            }

            return 0;
        }

        public GoServicesAdapter() {
            super();
        }
    }
}
