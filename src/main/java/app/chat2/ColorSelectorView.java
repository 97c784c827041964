/*
 * Shows a titled, horizontally scrolling row of round colour swatches and tracks which one the
 * user picked. The caller supplies a JSONArray through setDataArray; each entry's "color",
 * "selectionColor", "isDefault" and "isSelected" strings decide how its swatch is drawn. A tap
 * runs setSelected, which rewrites the "isSelected" flags in those same JSON objects and rebinds
 * the list, and then notifies selectionListener. Selection state lives only in the data array, so
 * it persists until new data replaces it.
 */
package app.chat2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

public class ColorSelectorView extends BaseView {

    /**
     * Receives the tapped adapter position after the highlight has been stored and redrawn; when
     * null, taps only move the highlight.
     */
    public OnColorSelectedListener selectionListener;

    // ==========================================
    // Protected Variables
    // ==========================================
    protected RecyclerView recyclerView;
    protected ColorAdapter adapter;
    protected LinearLayout container;
    protected TextView titleView;

    // Constructor
    public ColorSelectorView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Create Container
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        titleView = new TextView(context);
        applyFont(titleView, 0, 12, getColor("about_color"));
        container.addView(titleView);

        // Initialize RecyclerView
        recyclerView = new RecyclerView(context);
        // The adapter starts with no data, so getItemCount reports 0 until setDataArray is called.
        adapter = new ColorAdapter();
        recyclerView.setAdapter(adapter);

        // Set Horizontal LayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Runs before the listener so that, by the time the listener is told, the JSON
                // already marks the tapped entry as selected.
                setSelected(position);
                if(selectionListener != null)
                    selectionListener.onColorSelected(position);
            }

            @Override
            public void onItemLongClick(View view, int i) {

            }
        }));
        container.addView(recyclerView);

        applyLayoutParams();
    }

    /**
     * Only rewrites the JSON flags and does not refresh the list, so the caller must call
     * notifyDataSetChanged afterwards, as setSelected does; it expects setDataArray to have
     * supplied an array.
     */
    public void clearSelection() {
        for (int i = 0; i < adapter.dataArray.length(); i++) {
            JSONObject colorData = adapter.dataArray.optJSONObject(i);
            if(colorData != null) {
                JsonUtils.putString(colorData, "isSelected", "false");
            }
        }
    }

    protected void applyLayoutParams() {
        // The view is 100dp tall: the title plus its 7dp bottom margin sit above the 98dp swatch
        // row.
        int padding = dpToPx(16);
        // Main View (ColorSelectorView) - Take full width by default
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(100)));

        FrameLayout.LayoutParams paramsContainer = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(paramsContainer);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMarginStart(padding);
        params.setMarginEnd(padding);
        params.bottomMargin = dpToPx(7);
        titleView.setLayoutParams(params);

        // RecyclerView - Take full width by default
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(98));
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    /**
     * Keeps a reference to the caller's array rather than a copy, so later selection changes are
     * written into the caller's JSON objects.
     */
    public void setDataArray(JSONArray array) {
        adapter.dataArray = array;
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears every flag, then marks one entry; with 3 entries, setSelected(1) leaves only entry 1
     * "true", while setSelected(5) fails the length check and leaves none selected.
     */
    public void setSelected(int position) {
        clearSelection();
        if (adapter.dataArray.length() > position) {
            JSONObject colorData = adapter.dataArray.optJSONObject(position);
            if (colorData != null) {
                JsonUtils.putString(colorData, "isSelected", "true");
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    // ==========================================
    // RecyclerView Adapter
    // ==========================================
    protected class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
        /**
         * Swatch diameter in pixels; it stays 0 until the first view holder is created, where it
         * is set to 50dp.
         */
        public int swatchSize;
        JSONArray dataArray;

        @Override
        @NonNull
        public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Set before the swatch is constructed because the swatch reads swatchSize for its
            // corner radius and its size.
            if(swatchSize == 0) {
                swatchSize = dpToPx(50);
            }
            ColorSwatchView item = new ColorSwatchView(getContext());
            return new ColorViewHolder(item);
        }

        @Override
        public int getItemCount() {
            if(dataArray == null)
                return 0;
            return dataArray.length();
        }

        @Override
        public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
            // An entry that is not a JSONObject binds as null, which leaves the swatch's previous
            // colours and only reapplies its size.
            holder.swatch.setData(dataArray.optJSONObject(position));
        }

        // View Holder Class
        private class ColorViewHolder extends RecyclerView.ViewHolder {
            protected ColorSwatchView swatch;

            public ColorViewHolder(@NonNull View itemView) {
                super(itemView);
                swatch = (ColorSwatchView)itemView;
            }
        }

        /**
         * One list item: a circular coloured view with an optional centred "default" label drawn
         * above it through higher elevation.
         */
        private class ColorSwatchView extends BaseView {
            protected View swatchView;
            protected TextView defaultLabel;
            private GradientDrawable swatchDrawable;

            public ColorSwatchView(Context context) {
                super(context);
            }


            @Override
            protected void initContext(Context context) {
                super.initContext(context);

                swatchDrawable = new GradientDrawable();
                // A radius of half the side turns the square into a circle, e.g. 50dp wide gives a
                // 25dp radius.
                swatchDrawable.setCornerRadius(swatchSize / 2f);
                swatchDrawable.setColor(Color.RED);

                swatchView = new View(context);
                swatchView.setBackground(swatchDrawable);
                swatchView.setElevation(1);
                addView(swatchView);

                defaultLabel = new TextView(context);
                applyFont(defaultLabel, 2, 11, getColor("color_selection_black"));
                defaultLabel.setText(localize("default"));
                defaultLabel.setElevation(2);
                addView(defaultLabel);

                applyLayoutParams();
            }

            protected void applyLayoutParams() {
                // Each item is 20dp wider than its swatch, so with a 50dp swatch it is 70dp wide
                // with 10dp on each side.
                setLayoutParams(new FrameLayout.LayoutParams(swatchSize + dpToPx(20), LayoutParams.MATCH_PARENT));

                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(swatchSize, swatchSize);
                p.gravity = Gravity.CENTER;
                swatchView.setLayoutParams(p);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                defaultLabel.setLayoutParams(lp);
            }

            @Override
            public void setData(JSONObject data) {
                super.setData(data);
                if(data != null) {
                    String isDefault = data.optString("isDefault");
                    if (isDefault.equals("true")) {
                        defaultLabel.setVisibility(VISIBLE);
                    } else {
                        defaultLabel.setVisibility(GONE);
                    }

                    int color = Color.parseColor(data.optString("color"));
                    swatchDrawable.setColor(color);

                    String isSelected = data.optString("isSelected");
                    String selectionColor = data.optString("selectionColor");
                    // The selection ring is drawn only when the entry is both marked "true" and
                    // has a non-empty selectionColor.
                    if (!selectionColor.equals("") && isSelected.equals("true")) {
                        int selectionColorInt = Color.parseColor(selectionColor);
                        swatchDrawable.setStroke(dpToPx(4), selectionColorInt);
                    } else {
                        // A 4dp stroke in the fill colour is still drawn, so the swatch keeps the
                        // same outline width whether it is selected or not.
                        swatchDrawable.setStroke(dpToPx(4), color);
                    }
                    swatchView.setBackground(swatchDrawable);
                }
                applyLayoutParams();
            }
        }
    }

    /**
     * Callback used for swatch taps; the index is the adapter position, which matches the index in
     * the data array.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int index);
    }
}
