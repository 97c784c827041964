/*
 * Shows an insurance section: a title, a subtitle of up to six lines, and a grid of option cells
 * built from the "options" array passed to setData. computeColumnSpan sets the column count and
 * cell width. The width goes into the static cellSize, which each GridCellView reads when it lays
 * itself out, and both are recomputed when the configuration changes. Tapping a cell merges that
 * cell's JSON into the externally set sheetData and hands the result to ChatActionController. When
 * the item has a type, the tap also logs a discover event tagged with the action given to
 * setDiscoverAction.
 */
package com.ixnenex.octochat.views.discover.go_services.go_insurance;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.GridSpacingDecoration;
import com.ixnenex.octochat.core.components.LabelView;

import app.image.ImageLoader;
import analytics.EventTracker;
import app.touch.RecyclerTouchListener;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoInsuranceGridView extends BaseView {

    private LinearLayout contentLayout;
    private LabelView titleView;
    private LabelView subtitleView;

    private RecyclerView recyclerView;
    private GridAdapter gridAdapter;
    /**
     * Static, so every instance of this view and all their cells share one value, and whichever
     * instance last ran setupGrid or onConfigurationChanged decides it. GridCellView.layoutCell
     * reads it only when a cell is built.
     */
    private static int cellSize;

    private GridLayoutManager layoutManager;
    private GridSpacingDecoration itemDecoration;
    /**
     * Sent to EventTracker as the action of each tap event; it stays null until setDiscoverAction
     * is called.
     */
    private String discoverAction;
    /**
     * Template for the sheet opened on tap, set from outside; while it is null,
     * setupBottomSheetData shows nothing and tracks nothing.
     */
    public JSONObject sheetData = null;

    public GoInsuranceGridView(@NonNull Context context) {
        super(context);
    }

    // Returns the number of columns that fit the screen and the resulting cell width
    @Override
    protected Pair<Integer, Integer> computeColumnSpan(int targetWidth) {
        // Usable width is the screen width minus dpToPx(16) on each side and a further dpToPx(15)
        // of padding. The default is two equal columns, and the count grows only when half that
        // width exceeds targetWidth. spanCount is never below 2, because w > targetWidth means
        // total > 2 * targetWidth.
        int screenWidth = getScreenWidth(isPortrait());
        int margins = dpToPx(16) * 2;
        int paddings = dpToPx(15);
        int total = screenWidth - margins - paddings;
        int w = total / 2;
        int spanCount = 2;

        // Example: total = 1500 px and targetWidth = 462 px give w = 750 > 462, so spanCount =
        // 1500 / 462 = 3 and w = 462. With total = 900, w = 450 stays and two columns are used.
        // Integer division drops any leftover width.
        if (w > targetWidth) {
            spanCount = total / targetWidth;
            w = targetWidth;
        }

        return new Pair<>(spanCount, w);
    }

    @Override
    protected void initContext(Context ctx) {
        super.initContext(ctx);

        contentLayout = new LinearLayout(ctx);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        titleView = new LabelView(ctx);
        // The title wraps over as many lines as needed with no ellipsis, while the subtitle below
        // is cut at six lines with an ellipsis.
        applyFont(titleView.getLabel(), 5, 20, getColor("text_color"));
        titleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleView.getLabel().setEllipsize(null);
        titleView.getLabel().setSingleLine(false);
        contentLayout.addView(titleView);

        subtitleView = new LabelView(ctx);
        subtitleView.getLabel().setSingleLine(false);
        subtitleView.getLabel().setMaxLines(6);
        subtitleView.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        applyFont(subtitleView.getLabel(), 0, 11, getColor("go_insurance_subtitle_color"));
        subtitleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        subtitleView.getLabel().setLetterSpacing((float) 0.01);
        contentLayout.addView(subtitleView);

        recyclerView = new RecyclerView(ctx);
        gridAdapter = new GridAdapter();
        recyclerView.setAdapter(gridAdapter);
        // The handler ignores position and takes the item from the tapped cell's getData rather
        // than from the adapter; long presses do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(ctx, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (view instanceof GridAdapter.GridCellView) {
                    JSONObject data = ((GridAdapter.GridCellView) view).getData();
                    setupBottomSheetData(data);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        contentLayout.addView(recyclerView);

        // setupGrid needs recyclerView to exist, because it attaches the layout manager and the
        // spacing decoration to it and sets cellSize for the cells.
        setupGrid();
        layoutContent();
    }

    public void layoutContent() {
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = FrameLayout.LayoutParams.WRAP_CONTENT;
        int margins = dpToPx(16) * 2;
        int top = dpToPx(24);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(width, height);
        // Each side gets half of margins, that is dpToPx(16), the same side margin that
        // computeColumnSpan subtracts from the screen width.
        lparams.setMarginStart(margins/2);
        lparams.setMarginEnd(margins/2);
        contentLayout.setLayoutParams(lparams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(width, height);
        titleParams.topMargin = top;
        titleView.setLayoutParams(titleParams);

        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(width, height);
        // The subtitle sits half of dpToPx(16) below the title and leaves dpToPx(16) above the
        // grid.
        subtitleParams.topMargin = margins/4;
        subtitleParams.bottomMargin = margins/2;
        subtitleView.setLayoutParams(subtitleParams);
    }

    protected void setupGrid() {
        // 154dp is the widest a cell may get, and 15dp is the gap between cells.
        // onConfigurationChanged repeats both values, so the two must be kept in step.
        int targetWidth = 154;
        int spacing = 15;
        Pair<Integer, Integer> span_width = computeColumnSpan(dpToPx(targetWidth));
        // When computeColumnSpan returns null, no layout manager or decoration is attached, and
        // cellSize keeps its earlier value.
        if (span_width != null) {
            layoutManager = new GridLayoutManager(getContext(), span_width.first);
            itemDecoration = new GridSpacingDecoration(span_width.first, dpToPx(spacing), false);
            itemDecoration.setSpanCount(span_width.first);
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setLayoutManager(layoutManager);
            cellSize = span_width.second;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int targetWidth = 154;
        int spacing = 15;
        Pair<Integer, Integer> span_width = computeColumnSpan(dpToPx(targetWidth));
        // The instanceof test also serves as a null check, failing when setupGrid left
        // layoutManager unset.
        if (layoutManager instanceof GridLayoutManager)
            layoutManager.setSpanCount(span_width.first);

        // The old decoration is removed first, since RecyclerView applies the offsets of every
        // attached decoration and they would otherwise stack.
        recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration = new GridSpacingDecoration(span_width.first, dpToPx(spacing), false);
        itemDecoration.setSpanCount(span_width.first);
        recyclerView.addItemDecoration(itemDecoration);

        cellSize = span_width.second;
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void setData(JSONObject data) {
        // Only keys that are present are applied. A missing title or subtitle leaves the previous
        // text, and a missing options key keeps the current items.
        super.setData(data);

        if (data.has("title")) {
            titleView.setText(data.optString("title"));
        }

        if (data.has("subtitle")) {
            subtitleView.setText(data.optString("subtitle"));
        }

        if (data.has("options")) {
            // optJSONArray gives null when options is not an array, and the adapter then reports
            // zero items.
            JSONArray options = data.optJSONArray("options");
            gridAdapter.setItems(options);
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the raw JSONArray, which stays null until setItems is called; getItemCount treats null
     * as empty.
     */
    protected class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

        private JSONArray items;

        public GridAdapter() {
            items = null;
        }

        public void setItems(JSONArray items) {
            this.items = items;
        }

        @NonNull
        @Override
        public GridAdapter.GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            // Every holder wraps a new GridCellView, which is why the cast in GridViewHolder and
            // the instanceof check in the click handler hold.
            GridCellView cell = new GridCellView(ctx);
            return new GridViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull GridAdapter.GridViewHolder holder, int pos) {
            if (items != null) {
                JSONObject data = items.optJSONObject(pos);
                holder.cell.setData(data);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.length() : 0;
        }

        private class GridViewHolder extends RecyclerView.ViewHolder {

            public GridCellView cell;

            public GridViewHolder(@NonNull View itemView) {
                super(itemView);
                cell = (GridCellView) itemView;
            }
        }

        protected class GridCellView extends BaseView {

            protected LinearLayout container;
            protected ImageView icon;
            protected LabelView titleLabel;
            protected LabelView subtitleLabel;

            protected GradientDrawable background;

            public GridCellView(@NonNull Context context) {
                super(context);
            }

            @Override
            protected void initContext(Context ctx) {
                super.initContext(ctx);

                container = new LinearLayout(ctx);
                container.setOrientation(LinearLayout.VERTICAL);
                addView(container);

                icon = new ImageView(ctx);
                // A themed placeholder is shown until setData loads an icon from a URL.
                icon.setImageResource(ThemeHelper.getThemedIcon("go_insurance_plane"));
                container.addView(icon);

                titleLabel = new LabelView(ctx);
                titleLabel.getLabel().setSingleLine(false);
                titleLabel.getLabel().setMaxLines(2);
                titleLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
                applyFont(titleLabel.getLabel(), 2, 14, getColor("text_color"));
                titleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                titleLabel.getLabel().setLetterSpacing((float) 0.01);
                container.addView(titleLabel);

                subtitleLabel = new LabelView(ctx);
                subtitleLabel.getLabel().setSingleLine(false);
                subtitleLabel.getLabel().setMaxLines(2);
                subtitleLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
                applyFont(subtitleLabel.getLabel(), 16, 10, getColor("about_color"));
                subtitleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                container.addView(subtitleLabel);

                // The rounded background goes on the cell itself, while layoutCell sizes the inner
                // container.
                applyCornerRadius(dpToPx(10));
                layoutCell();
            }


            /**
             * Builds a new GradientDrawable on each call and sets it as this view's background.
             */
            void applyCornerRadius(int r) {
                background = new GradientDrawable();
                background.setCornerRadius(r);
                background.setColor(getColor("go_service_cell_color"));
                setBackground(background);
            }

            protected void layoutCell() {
                // Width comes from the shared cellSize, and height is a fixed fraction of it. For
                // cellSize = 300, h = 0.77272725 * 300 ≈ 231.8, which the int cast truncates to
                // 231.
                float w = cellSize;
                int padding = 16;
                float h = 0.77272725F * w;
                int header = 29;
                int spacing = 3;
                int iconHeaderBottomSpacing = 8;
                int extraHeight = 10;

                // Right-to-left layouts get dpToPx(10) more height, so the 300 px example becomes
                // 231.8 + dpToPx(10) before truncation.
                if (isRtlLayout())
                    h += dpToPx(extraHeight);

                FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams((int)w, (int)h);
                container.setLayoutParams(lparams);

                // The icon is a 29dp square with 16dp above it and on both sides and 8dp below, so
                // it lines up with the 16dp start margin of both labels.
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(header), dpToPx(header));
                iconParams.setMargins(dpToPx(padding), dpToPx(padding), dpToPx(padding), dpToPx(iconHeaderBottomSpacing));
                icon.setLayoutParams(iconParams);

                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleParams.setMarginStart(dpToPx(padding));
                titleLabel.setLayoutParams(titleParams);

                LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                subtitleParams.setMarginStart(dpToPx(padding));
                // Only the subtitle gets an end margin, half the padding; the title runs to the
                // container's end edge.
                subtitleParams.setMarginEnd(dpToPx(padding) / 2);
                subtitleParams.topMargin = dpToPx(spacing);
                subtitleLabel.setLayoutParams(subtitleParams);
            }

            @Override
            public void setData(JSONObject data) {
                super.setData(data);

                // This binding is reused: a missing title or subtitle is cleared, while a cell that
                // lacks an icon can show one left from an earlier item.
                if (data.has("title")) {
                    titleLabel.setText(data.optString("title"));
                } else {
                    titleLabel.setText("");
                }
                if (data.has("subtitle")) {
                    subtitleLabel.setText(data.optString("subtitle"));
                } else {
                    subtitleLabel.setText("");
                }
                if (data.has("icon")) {
                    // The icon value is appended directly to Core's discover URL, with no
                    // separator added.
                    String iconUrl = Core.INSTANCE.getDiscoverUrl() + data.optString("icon");
                    ImageLoader.loadWithEmptySignature(iconUrl, icon);
                }
            }
        }
    }

    protected void setupBottomSheetData(JSONObject data) {
        if (data == null)
            return;

        if (sheetData != null) {
            // Works on the result of parsing sheetData's text, and falls back to sheetData itself
            // when that parse yields null.
            JSONObject sheet = JsonUtils.parseJsonObject(sheetData.toString());
            if (sheet == null)
                sheet = sheetData;

            // banner, title and subtitle from the tapped item only fill gaps, so keys already in
            // the sheet win.
            if (!sheet.has("banner"))
                JsonUtils.putString(sheet, "banner", data.optString("banner"));

            // A health sheet is one whose id is exactly "health". Only health sheets take the
            // item's features array and get the go_health_ event prefix.
            boolean isHealth = sheet.has("id") && sheet.optString("id").equals("health");

            if (!sheet.has("title"))
                JsonUtils.putString(sheet, "title", data.optString("title"));

            if (!sheet.has("subtitle"))
                JsonUtils.putString(sheet, "subtitle", data.optString("subtitle"));

            if (isHealth && data.has("features"))
                JsonUtils.putObject(sheet, "features", data.optJSONArray("features"));

            // link is always written, replacing any link already in the sheet, and becomes an
            // empty string when the item has none.
            String link = data.has("link") ? data.optString("link") : "";
            JsonUtils.putString(sheet, "link", link);

            ChatActionController.getInstance().showInsurance(sheet, true);

            // Tracking runs after the sheet is shown and only for items with a type. For example,
            // type "Travel" on a non-health sheet logs "insurance_travel" under the current
            // discoverAction.
            if (data.has("type")) {
                String eventName = isHealth ? "go_health_" : "insurance_";
                eventName = eventName.concat(data.optString("type").toLowerCase());
                EventTracker.trackDiscover(discoverAction, "Services", eventName, null);
            }
        }
    }

    public void setDiscoverAction(String action) {
        this.discoverAction = action;
    }
}
