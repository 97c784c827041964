/*
 * Vertical list of places held as a JSONArray, with one 50dp row per entry showing a name, an
 * address line and a bottom separator. setLocationsList swaps the adapter's array and redraws
 * every row. The adapter creates a LocationItemView per holder and binds each entry through
 * setData. A RecyclerTouchListener turns a tap on a row into a listener call carrying that row's
 * JSON, and long presses do nothing.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;

import app.error.DebugLog;
import app.touch.RecyclerTouchListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LocationListView is a view that displays a list of locations.
 * User interaction is handled via OnLocationClickListener.
 */
public class LocationListView extends BaseView {

    public interface OnLocationClickListener {
        void onLocationClick(JSONObject location);
    }

    protected RecyclerView recyclerView;
    protected LocationAdapter adapter;

    /**
     * Optional; taps are dropped while it is null.
     */
    public OnLocationClickListener listener;

    public LocationListView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.recyclerView = new RecyclerView(context);
        LinearLayoutManager lm = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        this.recyclerView.setLayoutManager(lm);
        this.adapter = new LocationAdapter();
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, this.recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every row view is the LocationItemView created in onCreateViewHolder, so the
                // cast holds. The listener receives the row's bound data, not the position.
                LocationItemView v = (LocationItemView) view;
                if (v != null && v.getData() != null && LocationListView.this.listener != null) {
                    LocationListView.this.listener.onLocationClick(v.getData());
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        this.addView(this.recyclerView);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        this.recyclerView.setLayoutParams(lp);

        this.setBackgroundColor(getColor("background_color"));
    }

    /**
     * Replaces the array by reference and redraws all rows; a null list shows no rows because
     * getItemCount treats it as empty.
     */
    public void setLocationsList(JSONArray list) {
        this.adapter.locations = list;
        this.adapter.notifyDataSetChanged();
    }

    //======================================================================================================================
    // Simple Adapter
    //......................................................................................................................

    protected class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
        /**
         * Null until setLocationsList runs; getItemCount reports zero rows in that case.
         */
        JSONArray locations;

        @Override
        @NonNull
        public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LocationItemView itemView = new LocationItemView(parent.getContext());
            return new LocationViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull LocationViewHolder holder, int position) {
            JSONObject values = this.locations.optJSONObject(position);
            holder.item.setData(values);
        }

        @Override
        public int getItemCount() {
            return this.locations == null ? 0 : this.locations.length();
        }


        public class LocationViewHolder extends RecyclerView.ViewHolder {

            protected LocationItemView item;

            public LocationViewHolder(View itemView) {
                super(itemView);
                this.item = (LocationItemView) itemView;
            }
        }
    }


    //======================================================================================================================
    // Simple Item View (component)
    //......................................................................................................................
    protected class LocationItemView extends BaseView {

        protected LinearLayout contentLayout;
        protected LabelView nameLabel;
        protected LabelView addressLabel;
        protected View separator;

        public LocationItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            this.contentLayout = new LinearLayout(context);
            this.contentLayout.setOrientation(LinearLayout.VERTICAL);
            this.contentLayout.setGravity(Gravity.START);
            this.addView(this.contentLayout);

            this.nameLabel = new LabelView(context);
            applyFont(this.nameLabel.getLabel(), Typeface.NORMAL, 16, getColor("navigation_title"));
            this.contentLayout.addView(this.nameLabel);

            this.addressLabel = new LabelView(context);
            applyFont(this.addressLabel.getLabel(),  Typeface.NORMAL, 12, getColor("grey_color"));
            this.contentLayout.addView(this.addressLabel);

            this.separator = new View(context);
            this.separator.setBackgroundColor(getColor("separator_top"));
            this.addView(this.separator);

            this.layoutViews();
        }

        /**
         * The row is 50dp high. The text column is vertically centered with 16dp on both sides,
         * and the separator, one separator height tall, sits on the bottom edge with a 16dp inset
         * at the start only.
         */
        protected void layoutViews() {
            int padding = this.dpToPx(16);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            lp.setMarginStart(padding);
            lp.setMarginEnd(padding);
            this.contentLayout.setLayoutParams(lp);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Adds another 16dp after the name label, on top of the column's own end margin.
            llp.setMarginEnd(padding);
            this.nameLabel.setLayoutParams(llp);
            this.nameLabel.setTextGravity(Gravity.START);

            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            this.addressLabel.setLayoutParams(llp);
            this.addressLabel.setTextGravity(Gravity.START);

            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    this.getSeparatorHeight());
            lp.gravity = Gravity.BOTTOM;
            lp.setMarginStart(padding);
            this.separator.setLayoutParams(lp);


            int height = this.dpToPx(50);
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            this.setLayoutParams(lp);
        }

        /**
         * The title is the first address line; if getAddressLine throws, the error is logged and
         * the feature name is used instead. The second line always shows the feature name.
         */
        public void setAddress(Address address) {
            String title = "";
            try {
                title = address.getAddressLine(0);
            } catch (Exception e) {
                DebugLog.logError(e);
                title = address.getFeatureName();
            }
            this.nameLabel.setText(title);
            this.addressLabel.setText(address.getFeatureName());
        }

        /**
         * Each key overwrites its label only when present. "formatted_address" is checked after
         * "vicinity", so when both exist the address line shows formatted_address.
         */
        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            String value = "";
            if (data.has("name")) {
                value = data.optString("name");
                this.nameLabel.setText(value);
            }
            if (data.has("vicinity")) {
                value = data.optString("vicinity");
                this.addressLabel.setText(value);
            }
            if (data.has("formatted_address")) {
                value = data.optString("formatted_address");
                this.addressLabel.setText(value);
            }
        }

    }
}
