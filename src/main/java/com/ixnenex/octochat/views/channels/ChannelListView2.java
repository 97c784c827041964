/*
 * Lists channels in a discover-style recycler view, using ChannelItemView for each row and placing
 * a "new" badge just after the header title. When the service reports it has finished loading, the
 * DataLoader stored under "service" supplies the adapter's items on the main thread. Layout is
 * then recomputed and the adapter refreshed. The badge position comes from the title's measured
 * width, and the list height comes from the item count.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.loader.DataLoader;
import com.ixnenex.octochat.core.components.LabelComponent;
import com.ixnenex.octochat.views.discover.DiscoverListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelListView2 extends DiscoverListView {
    protected LabelComponent newBadge;

    public ChannelListView2(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // The badge is created and styled before super.initContext. It is added to headerLayout
        // only after the parent's setup and starts hidden.
        newBadge = new LabelComponent(context);
        newBadge.setText(localize("new"));
        newBadge.setTextColor(getColor("shortcut_bg_selected"));
        newBadge.setTextBackground(getColor("poll_indicator_bg_dark"));
        newBadge.applyLabelFont(13, 12, getColor("shortcut_bg_selected"));
        super.initContext(context);
        headerLayout.addView(newBadge);
        newBadge.hide();
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
        TextView titleView = this.titleView;
        if (titleView != null) {
            // measure(0, 0) uses UNSPECIFIED specs, so the width is the title's natural width. A
            // width of zero hides the badge.
            titleView.measure(0, 0);
            int width = titleView.getMeasuredWidth();
            headerLayout.measure(0, 0);
            if (width > 0) {
                newBadge.show();
            } else {
                newBadge.hide();
            }
            newBadge.measure(0, 0);
            int height = dpToPx(19);
            // The badge is a fixed 40x19dp, anchored bottom-start and placed 20dp past the title.
            // For example, a 100px title at density 2 gives a start margin of 100 + 40 = 140px.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(40), height);
            layoutParams.setMarginStart(width + dpToPx(20));
            layoutParams.bottomMargin = dpToPx(4);
            layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
            newBadge.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected int getCellHeight() {
        // Height is a 50dp top plus 94dp per row, assuming 3 rows before the adapter exists. At
        // density 1 that is 50 + 3 × 94 = 332px.
        int mTop = dpToPx(50);
        int h = dpToPx(94);
        int count = adapter != null  ? adapter.getItemCount() : 3;
        return mTop + h * count;
    }

    @Override
    protected void createAdapter() {
        adapter = new ChannelListAdapter();
        recyclerView.setAdapter((ChannelListAdapter) adapter);
    }

    @Override
    public void serviceDidFinishLoading() {
        // Applying the loaded data is posted to the main thread because it changes views and the
        // adapter.
        postToMainThread(this::applyServiceData);
    }

    private void applyServiceData() {
        ChannelListView2 that = ChannelListView2.this;
        // Rows come from the DataLoader under "service". If it is missing or the adapter is not
        // created yet, nothing changes.
        DataLoader dataLoader = (DataLoader) that.data.opt("service");
        if (dataLoader != null && adapter != null) {
            // Items are set before layoutViews and the refresh, so both see the new row count
            // through getItemCount.
            adapter.items = dataLoader.data;
            layoutViews();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
    }

    @Override
    public void setDataArray(JSONArray arrayData) {
        super.setDataArray(arrayData);
    }

    protected class ChannelListAdapter extends DiscoverAdapter {

        protected ChannelListAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            // A null items array counts as zero rows.
            return items != null ? items.length() : 0;
        }

        @Override
        public void onBindViewHolder(DiscoverViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
        }

        @Override
        public @NonNull
        DiscoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses a ChannelItemView, whatever the viewType.
            ChannelItemView cellView = new ChannelItemView(parent.getContext());
            return new DiscoverViewHolder(cellView);
        }
    }
}
