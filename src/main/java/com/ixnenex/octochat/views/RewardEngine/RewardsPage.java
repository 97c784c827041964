package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.NavBarMenuView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.image.RequestHandle;

/**
 * Full list of the ways to earn coins, opened from "view more" on the coins home.
 */
public class RewardsPage extends NavBarMenuView {

    protected RecyclerView waysList;
    protected WaysAdapter adapter;
    RequestHandle pendingRequest = null;

    public RewardsPage(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        setBackgroundColor(getColor("reward_bg"));

        waysList = new RecyclerView(context);
        waysList.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new WaysAdapter();
        waysList.setAdapter(adapter);
        waysList.addItemDecoration(new GridSpacingDecoration(dpToPx(16), dpToPx(16), dpToPx(12), isRtlLayout()));
        addView(waysList);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = getStatusBarTop() + dpToPx(56);
        waysList.setLayoutParams(params);
    }

    @Override
    public void viewWillAppear(Boolean state) {
        super.viewWillAppear(state);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("ways_to_earn_coins"), true);

        if (!state)
            loadWays();
    }

    private void loadWays() {
        // One request at a time; appearing again while it runs does not start another.
        if (pendingRequest != null) return;
        pendingRequest = ServiceManager.getInstance().backupManager.getWaysToEarn(this::onWaysLoaded);
    }

    private void onWaysLoaded(JSONObject response) {
        postToMainThread(() -> applyWays(response));
    }

    private void applyWays(JSONObject response) {
        pendingRequest = null;
        if (response == null || !response.optBoolean("success"))
            return;

        JSONObject data = response.optJSONObject("data");
        JSONArray list = data != null ? data.optJSONArray("list") : response.optJSONArray("data");
        if (list != null) {
            adapter.items = list;
            adapter.notifyDataSetChanged();
        }
    }

    public class WaysAdapter extends RecyclerView.Adapter<WaysAdapter.WayViewHolder> {

        public JSONArray items;

        @NonNull
        @Override
        public WayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            WaysToEarnView.EarnCardView cell = new WaysToEarnView.EarnCardView(parent.getContext());
            cell.fullWidth = true;
            return new WayViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull WayViewHolder holder, int position) {
            holder.cell.setData(items.optJSONObject(position));
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length();
        }

        public class WayViewHolder extends RecyclerView.ViewHolder {
            protected WaysToEarnView.EarnCardView cell;

            public WayViewHolder(WaysToEarnView.EarnCardView cell) {
                super(cell);
                this.cell = cell;
            }
        }
    }
}
