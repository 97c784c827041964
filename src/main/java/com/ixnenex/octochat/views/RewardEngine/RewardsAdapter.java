/*
 * Feeds a RecyclerView from a JSONArray of reward rows. Rows that carry a "header" key get a
 * left-aligned LabelView, and all others get a RewardShimmerView. It starts with eight
 * placeholders so shimmer cells show before data arrives. Callers swap the public rows field and
 * must notify the adapter themselves. getItemViewType and onBindViewHolder read the same rows
 * array, so the view type picked at creation matches the cast made at bind time.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.util.CommonUtils;

public class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.RewardViewHolder> {

    public JSONArray rows;

    public RewardsAdapter() {
        // Initialize with 8 shimmer items
        JSONArray shimmerArray = new JSONArray();
        for (int i = 0; i < 8; i++) {
            // JSONObject.NULL is not a JSONObject, so optJSONObject returns null for these
            // entries. isHeader then reports false (view type 1), and onBindViewHolder skips
            // setData, leaving each shimmer cell unbound.
            shimmerArray.put(JSONObject.NULL);
        }
        this.rows = shimmerArray;
    }

    public boolean isHeader(int position) {
        if (rows != null) {
            JSONObject row = rows.optJSONObject(position);
            if (row != null)
                return row.has("header");
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RewardViewHolder holder, int position) {
        BaseView v = holder.content;
        if (rows != null) {
            JSONObject row = rows.optJSONObject(position);
            if (row != null) {
                if (row.has("header")) {
                    // This cast relies on getItemViewType having returned 0 for the same row,
                    // which makes onCreateViewHolder build a LabelView.
                    LabelView label = (LabelView) holder.content;
                    label.setText(row.optString("header"));
                }
                // Header rows also receive setData after their text is set; rows that are not
                // objects never reach this call.
                v.setData(row);
            }
        }
    }

    @NonNull
    @Override
    public RewardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is returned only for header rows, and every other type falls through to a shimmer
        // cell.
        if (viewType == 0) {
            LabelView v = new LabelView(parent.getContext());
            return new RewardViewHolder(v, true);
        }

        RewardShimmerView v = new RewardShimmerView(parent.getContext());
        return new RewardViewHolder(v, false);
    }

    @Override
    public int getItemCount() {
        return (rows != null ? rows.length() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? 0 : 1;
    }

    public class RewardViewHolder extends RecyclerView.ViewHolder {
        protected BaseView content;

        public RewardViewHolder(View v, boolean header) {
            super(v);

            if (header) {
                // Headers get full width, wrapped height, multi-line text and 16dp side and bottom
                // margins with 24dp above, which separates each section from the grid row before
                // it.
                int margin = CommonUtils.dpIntToPx(16);
                content = (LabelView) v;
                LabelView headerView = (LabelView) content;
                headerView.getLabel().setSingleLine(false);

                ThemeHelper.setTextStyle(headerView.getLabel(), 5, 16, ThemeHelper.getColorId("text_color"));
                headerView.setTextGravity(Gravity.START);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(margin, CommonUtils.dpIntToPx(24), margin, margin);
                content.setLayoutParams(layoutParams);
                return;
            }

            content = (RewardShimmerView) v;
        }
    }
}
