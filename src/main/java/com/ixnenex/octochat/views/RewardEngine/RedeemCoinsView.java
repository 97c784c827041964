/*
 * Section that lists rewards the user can redeem. It starts in a loading state, with the header
 * wrapped in a shimmer layout. When the service finishes, loadRewardList runs on the main thread:
 * it reads the first service item's list, sets up see-all and the adapter by list length, fills
 * the data, and ends loading. The nested adapter pads an empty item array with four JSON nulls,
 * and it uses RewardCardView2 cells only when exactly one item exists. Tapping see-all reports the
 * id "redeem_coins" to the listener.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.shimmer.ShimmerFrameLayout;

import app.loader.DataLoader;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.GridSpacingDecoration2;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedeemCoinsView extends DiscoverSectionView {

    ShimmerFrameLayout shimmerLayout;

    @Override
    public void reloadItems() {

    }

    /**
     * Safe to call from any thread, since the change is applied on the main thread.
     */
    public void setLoading(boolean state) {
        RedeemCoinsView view = this;
        postToMainThread(() -> {
            view.applyLoading(state);
        });
    }

    private void applyLoading(boolean state) {
        if(state) {
            // While loading, the title shows as a placeholder block at least 100dp wide, and
            // see-all is hidden.
            titleView.setBackgroundColor(getColor("place_holder"));
            titleView.setMinWidth(dpToPx(100));
            seeAllButton.setVisibility(View.GONE);

            shimmerLayout.showShimmer(true);
        } else {
            // Ending the load restores the title only. See-all visibility is left to
            // loadRewardList.
            if(shimmerLayout.isShimmerVisible())
                shimmerLayout.hideShimmer();
            titleView.setMinWidth(dpToPx(0));
            titleView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public RedeemCoinsView(Context context) {
        super(context);
    }

    @Override
    public void serviceDidFinishLoading(){
        RedeemCoinsView view = this;
        postToMainThread(() -> {
            view.loadRewardList();
        });
    }

    /**
     * The tapped view is not read. The listener always gets the id "redeem_coins" with null data.
     */
    private void notifyRedeem(BaseView view){
        if(listener != null){
            listener.onSeeAll("redeem_coins", null, false);
        }
    }

    /**
     * An empty list still ends loading, then collapses the section to zero height with no margins.
     */
    private void setEmptyState(JSONArray list){
        setDataArray(list);
        setLoading(false);
        ViewGroup.MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);
    }
    private void loadRewardList(){
        // Lets the base class run its own finish handling before the list is read.
        super.serviceDidFinishLoading();

        if(data != null && data.has("service")) {
            Object json = data.opt("service");
            if (json instanceof DataLoader) {
                DataLoader srv = (DataLoader) json;
                // Only the first service item is read. If the item or its list is missing, the
                // method returns early and the loading state stays on.
                JSONObject item = srv.data.optJSONObject(0);
                JSONArray list = item != null ? item.optJSONArray("list") : null;
                if(list == null)
                    return;

                if(list.length() == 0){
                    setEmptyState(list);
                    return;
                }

                // Two or fewer items show without see-all; for example, three items make it
                // visible.
                if(list.length() <= 2) {
                    seeAllButton.hide();
                    // A single item gets a fresh adapter before setDataArray, so its view holders
                    // are created again and onCreateViewHolder picks RewardCardView2.
                    if(list.length() == 1) {

                        createAdapter();
                    }
                } else {
                    seeAllButton.setVisibility(View.VISIBLE);
                }
                setDataArray(list);

                // The title is the localized section id.
                titleView.setText(localize(data.optString("id")));
                setLoading(false);
            }
        }
    }

    @Override
    protected void createAdapter(){
        adapter = new RedeemItemAdapter();
        if(isRtlLayout())
            recyclerView.addItemDecoration(new GridSpacingDecoration2(dpToPx(12), 0, 0, 0));
        else
            recyclerView.addItemDecoration(new GridSpacingDecoration2(0, dpToPx(12), 0, 0));
        recyclerView.setAdapter(adapter);
    }

    public class RedeemItemAdapter extends DiscoverAdapter {

        public RedeemItemAdapter() {
            super();

            // A missing or empty list becomes four JSON nulls. The adapter then reports four
            // cells, and each is bound with a null object, because optJSONObject returns null for
            // a JSON null.
            if(items == null || items.length() == 0){
                JSONArray list = new JSONArray();
                for(int k = 0; k < 4; k++) {
                    list.put(JSONObject.NULL);
                }
                items = list;
            }
        }

        @NonNull
        @Override
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            RewardCardView cell;
            // A count of one uses RewardCardView2. Any other count, including the four nulls, uses
            // RewardCardView.
            if(items.length() == 1)
                cell = new RewardCardView2(parent.getContext());
            else
                cell = new RewardCardView(parent.getContext());
            return new DiscoverViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull DiscoverViewHolder holder, final int position){
            if(items != null) {
                JSONObject object = items.optJSONObject(position);
                holder.cell.setData(object);
            }
        }

        @Override
        public int getItemCount() {
            if(items == null || items.length() <= 0) {
                return 0;
            }
            return items.length();
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // The header is detached from its parent and re-added inside the shimmer, so loading
        // covers both the title and see-all.
        shimmerLayout = new ShimmerFrameLayout(context);
        // Starts stopped and hidden; setLoading(true) below turns the shimmer on.
        shimmerLayout.stopShimmer();
        shimmerLayout.hideShimmer();
        addView(shimmerLayout);

        removeViewFromParent(headerLayout);
        shimmerLayout.addView(headerLayout);
        RedeemCoinsView view = this;
        seeAllButton.setOnTapListener((view1) -> view.notifyRedeem(view1));

        setLoading(true);

        // Full width, content height, with a 10dp top margin. setEmptyState later replaces this
        // with zero height.
        ViewGroup.MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(10), 0, 0);
        setLayoutParams(params);
        layoutViews();
    }

    @Override
    public void onThemeChanged(String theme){
        super.onThemeChanged(theme);
    }

    @Override
    public void layoutViews(){
        super.layoutViews();

        int margin = dpToPx(16);

        // Measured without limits so its height can place the list below it.
        headerLayout.measure(0, 0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        if(shimmerLayout != null)
            shimmerLayout.setLayoutParams(params);
        headerLayout.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The list sits one margin below the header. For example, at density 3 the 16dp margin is
        // 48px, so a 60px header gives a top margin of 108px.
        params.topMargin = headerLayout.getMeasuredHeight() + margin;
        params.setMarginStart(margin);
        recyclerView.setLayoutParams(params);
    }

    @Override
    protected void applyTitleStyle(){
        //used to change the font size and the color
        applyFont(titleView, 5, 16, getColor("rewards_navigation_title"));
        setLineHeight(titleView, 24);

        applyFont(seeAllButton.getLabel(), 0, 14, getColor("thumb_on"));
        setLineHeight(seeAllButton.getLabel(), 20);
    }

    @Override
    public int getCellHeight(){
        headerLayout.measure(0, 0);
        int headerHeight = headerLayout.getMeasuredHeight();
        // For example, at density 2 a 50px header gives 50 + 414 = 464px.
        return headerHeight + dpToPx(207);
    }

    @Override
    public void setData(JSONObject data){
        super.setData(data);

        // The see-all label is localized from "view_more" on every data update.
        seeAllButton.setText(localize("view_more"));
    }
}
