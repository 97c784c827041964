/*
 * Shows the smiles page as one grid list: a points header in row 0, a category menu in row 1, then
 * the offers passed to setDataArray, with an optional full-width ad at position 2. buildCells
 * wraps the offer JSON with the two header objects, and the adapter picks a view type from each
 * object's id. The span lookup widens the header rows and the ad row. setPoints and
 * setCategoryMenu edit a header object in place and notify only that row. Ads are paused on hide,
 * on onPause and on detach, and resumed on attach.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.views.discover.BottomSheetSectionView;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.smiles.SmilesCore;

import org.json.JSONArray;
import org.json.JSONObject;

import ads.AdView;
import app.widgets.SmilesPointsView;
import app.json.JsonUtils;

public class SmilesListCell extends VoucherCarouselCell {
    private int rowCount = 0;
    /**
     * Last value given to setPoints; when non-empty it wins over the core points value in
     * buildCells, so a rebuilt list keeps it.
     */
    protected String points = "";

    /**
     * Given to each category view when the adapter creates it, so it must be set before that row
     * is created.
     */
    public CategoryMenuView.MenuSelectionListener cellListener;

    public SmilesListCell(Context context) {
        super(context);
    }

    private void refreshList() {
        // Lets parent views intercept touches again before the new items are shown.
        recyclerView.requestDisallowInterceptTouchEvent(false);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void updateCategoryMenu(JSONArray menuArray) {
        if (menuArray != null) {
            JSONArray items = adapter.items;
            if (items != null) {
                // The category object is expected at index 1, where buildCells puts it; its JSON
                // is edited in place and only that row is rebound.
                JSONObject cellData = items.optJSONObject(1);
                if (cellData != null && cellData.optString("id").equalsIgnoreCase("CATEGORY_CELL")) {
                    JsonUtils.putObject(cellData, "menuArray", menuArray);
                    adapter.notifyItemChanged(1);
                }

            }
        }
    }

    public void setPoints(String points) {
        JSONArray items = adapter.items;
        this.points = points;
        // With no items yet, the value is only stored and buildCells applies it later; otherwise
        // row 0 is updated and redrawn on the main thread.
        if (items != null) {
            JSONObject cell = JsonUtils.getJsonObjectAt(items, 0);
            if (cell != null) {
                JsonUtils.putString(cell, "points", points);
            }
            postToMainThread(this::refreshPointsCell);
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        updateLayout();
    }

    public void updateLayout() {
        super.layoutViews();
        int padding = dpToPx(16);
        int availableHeight = getScreenHeight(isPortrait());
        int cellHeight = getCellHeight();
        int gridRows = 0;
        if (cellHeight > 0) {
            gridRows = availableHeight / cellHeight;
        }

        // The list fills the cell and is inset 16dp at the start only.
        FrameLayout.LayoutParams recyclerParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        recyclerParams.setMarginStart(padding);
        recyclerView.setLayoutParams(recyclerParams);
    }

    public AdView getAdView() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager != null) {
            // The ad is looked up at adapter position 2; null is returned when that row is not
            // laid out or holds an offer instead.
            View view = manager.findViewByPosition(2);
            if (view instanceof AdView) {
                return (AdView) view;
            } else return null;
        }
        return null;
    }

    public View getTargetChild() {
        View view;
        if (adapter.items != null) {
            view = recyclerView.getLayoutManager().findViewByPosition(1);
            if (view != null && view instanceof BottomSheetSectionView) {
                // The category row sits at position 1, and its child at index 1 is returned.
                return ((BottomSheetSectionView) view).getChildViewAt(1);
            }
        }
        return null;
    }

    @Override
    protected void createAdapter() {
        adapter = new SmilesAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void hide() {
        // Pauses the ad only when going from shown to hidden, so repeated hide calls do not pause
        // it again.
        if (!isHidden()) {
            AdView view = getAdView();
            //Pauses the ad instance
            if (view != null) {
                view.onPause();
            }
        }
        super.hide();
    }

    @Override
    protected void createLayoutManager() {
        int padding = dpToPx(16);
        int spacing = dpToPx(16);

        int cellSize = dpToPx(173);
        int numOfColumns = getNumOfColumns(cellSize, padding);
        int availableColWidth = getScreenWidth(isPortrait()) - padding * 2;
        // Example: a 360dp-wide screen leaves 328dp. With 2 columns each tile gets (328 - 16) / 2
        // = 156dp, and with 3 columns (328 - 32) / 3 = 98dp after integer division, all computed
        // in pixels.
        numOfColumns = numOfColumns < 2 ? 2 : numOfColumns;//Uses at least 2 columns
        cellWidth = (availableColWidth - (numOfColumns - 1) * spacing) / numOfColumns;

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), numOfColumns);
        // A final copy is needed because the anonymous lookup below reads it.
        final int columns = numOfColumns;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //points and category cells
                if (position == 0 || position == 1) {
                    return columns;
                }
                //ads position
                else if (Core.INSTANCE.isAdsEnabled() && position == 2) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid on rotation, since the column count and tile width depend on the
        // screen width for the new orientation.
        createLayoutManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        AdView adView = getAdView();
        if (adView != null) {
            adView.onPause();
        }
    }

    @Override
    public void setDataArray(JSONArray dataArray) {
        // A null array is ignored and the current list stays as it is.
        if (dataArray == null) return;

        this.dataArray = dataArray;
        JSONArray cellsJson = buildCells(dataArray);
        // The items are swapped at once, but the redraw is posted to the main thread.
        adapter.items = cellsJson;
        postToMainThread(this::refreshList);
    }

    public void updateRowCount(int count) {
        int cellWidth = dpToPx(157);
        int padding = dpToPx(16);
        int numOfColumns = getNumOfColumns(cellWidth, padding);

        // Rounds up: 7 items over 3 columns give 7 / 3 = 2 rows, plus 1 for the remainder, so 3
        // rows.
        rowCount = count / numOfColumns;
        if (count % numOfColumns != 0) rowCount += 1;

        updateLayout();
    }

    public JSONArray buildCells(JSONArray dataArray) {
        JSONArray result = new JSONArray();

        JSONObject cellData = new JSONObject();
        JsonUtils.putString(cellData, "id", "SMILES_POINTS_CELL");
        // Starts from the points held by SmilesCore; a non-empty value from setPoints replaces it.
        JsonUtils.putString(cellData, "points", SmilesCore.INSTANCE.getSmilesPoints(true));
        if (!points.equalsIgnoreCase("")) {
            JsonUtils.putString(cellData, "points", points);
        }
        result.put(cellData);

        cellData = new JSONObject();
        JsonUtils.putString(cellData, "id", "CATEGORY_CELL");
        // Keeps the menu already shown by the current category cell.
        JSONArray oldItems = adapter != null ? adapter.items : null;
        JSONObject oldCategory = oldItems != null ? oldItems.optJSONObject(1) : null;
        if (oldCategory != null && oldCategory.optString("id").equalsIgnoreCase("CATEGORY_CELL")) {
            JSONArray menuArray = oldCategory.optJSONArray("menuArray");
            if (menuArray != null) {
                JsonUtils.putObject(cellData, "menuArray", menuArray);
            }
        }
        result.put(cellData);

        //Adds the data items
        for (int x = 0; x < dataArray.length(); x++) {
            JSONObject itemObject = dataArray.optJSONObject(x);
            if (itemObject != null) {
                result.put(itemObject);
            }
        }
        return result;
    }

    /**
     * A fresh adapter forces every row view to be recreated, for example after a theme change,
     * while the item list is kept; nothing happens when there are no items.
     */
    void rebuildAdapter() {
        if (adapter != null) {
            JSONArray items = adapter.items;
            if (items != null) {
                createAdapter();
                adapter.items = items;
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SmilesAdapter extends DiscoverAdapter {
        @NonNull
        @Override
        public DiscoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 0, 1 and 3 build the points header, the category menu and the ad banner; type
            // 2 and any other value build an offer card.
            switch (viewType) {
                case 0:
                    SmilesPointsView insetView = new SmilesPointsView(getContext());
                    return new DiscoverViewHolder(insetView);
                case 1:
                    CategoryMenuView discoverSectionView = new BottomSheetSectionView(getContext());
                    discoverSectionView.selectionListener = cellListener;
                    return new DiscoverViewHolder(discoverSectionView);
                case 2:
                    return new DiscoverViewHolder(new VoucherCell(parent.getContext()));
                case 3:
                    AdView adView = new AdView(parent.getContext());
                    adView.setAdPlacementName("smiles_page_banner");
                    return new DiscoverViewHolder(adView);
                default:
                    return new DiscoverViewHolder(new VoucherCell(parent.getContext()));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull DiscoverViewHolder holder, int position) {
            if (items != null) {
                JSONObject cellData = items.optJSONObject(position);
                // Ad views get no data; they are only resumed and paused as they attach and
                // detach.
                if (!(holder.cell instanceof AdView)) {
                    holder.cell.setData(cellData);
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull DiscoverViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (holder.cell instanceof AdView) {
                holder.cell.onResume();
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull DiscoverViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder.cell instanceof AdView) {
                holder.cell.onPause();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Throws if the item at this position is missing. Unknown ids fall back to type 2, an
            // offer row.
            JSONObject cellData = items.optJSONObject(position);
            String id = cellData.optString("id");

            int iterator = 2;
            switch (id) {
                case "SMILES_POINTS_CELL": {
                    iterator = 0;
                    break;
                }
                case "CATEGORY_CELL": {
                    iterator = 1;
                    break;
                }
                case "ADS_CELL": {
                    // This is the last case, so no break is needed.
                    iterator = 3;
                }
            }
            return iterator;
        }
    }

    private void refreshPointsCell() {
        adapter.notifyItemChanged(0);
    }

    public void setCategoryMenu(JSONArray menuArray) {
        // Deferred to the main thread, where the adapter is notified.
        postToMainThread(() -> updateCategoryMenu(menuArray));
    }

    @Override
    protected int getCellHeight() {
        // Each cell is a fixed 294dp tall.
        return dpToPx(294);
    }

    @Override
    public void onThemeChanged(String theme) {
        // A theme change rebuilds the adapter, so every row is recreated with the new theme.
        this.rebuildAdapter();
    }
}
