/*
 * Adapter that turns each JSON section object into a section view chosen by its id. "redeem_coins"
 * maps to RedeemCoinsView, "reward_token" to RewardCoinsView, and any other id to WaysToEarnView.
 * Each bound section receives the shared item listener.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.views.discover.DiscoverSectionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardListAdapter extends RecyclerView.Adapter<RewardListAdapter.RewardViewHolder> {

    /**
     * Set directly within the package. While it is null, the list shows no rows.
     */
    JSONArray items;
    public DiscoverSectionView.DiscoverListener itemListener;

    public void setItemListener(DiscoverSectionView.DiscoverListener itemListener){
        this.itemListener = itemListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RewardViewHolder holder, final int position) {
        if(items != null) {
            JSONObject object = items.optJSONObject(position);
            holder.sectionView.setData(object);
            // The listener is assigned on every bind, so a later setItemListener reaches holders
            // only as they are bound again.
            holder.sectionView.listener = itemListener;
        }
    }

    @Override
    public int getItemCount() {
        if(items == null)
            return 0;
        return items.length();
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject object = items.optJSONObject(position);
        String id = object.optString("id");

        switch (id) {
            case "redeem_coins":
                return 1;

            case "reward_token":
                return 2;

            default:
                return 0;

        }
    }

    @NonNull
    @Override
    public RewardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only types 0, 1 and 2 come from getItemViewType. Any other type would leave this holder
        // null.
        RewardViewHolder holder = null;

        switch (viewType) {
            case 0:
                WaysToEarnView waysToEarnView = new WaysToEarnView(parent.getContext());
                holder = new RewardViewHolder(waysToEarnView);
                break;

            case 1:
                RedeemCoinsView redeemCoinsView = new RedeemCoinsView(parent.getContext());
                holder = new RewardViewHolder(redeemCoinsView);
                break;

            case 2:
                RewardCoinsView coinsView = new RewardCoinsView(parent.getContext());
                holder = new RewardViewHolder(coinsView);
                break;
        }

        return holder;
    }


    public class RewardViewHolder extends RecyclerView.ViewHolder {

        protected DiscoverSectionView sectionView;

        public RewardViewHolder(View v){
            super(v);
            // The cast requires each item view to be a DiscoverSectionView.
            sectionView = (DiscoverSectionView) v;
        }
    }
}
