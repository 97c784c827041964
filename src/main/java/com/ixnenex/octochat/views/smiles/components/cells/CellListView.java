/*
 * Shows a vertical list of smiles cells, using view types chosen from each item's JSON.
 * composeItems puts a points cell at index 0 and, unless hidden, a category menu cell at index 1,
 * then the caller's items. setPoints and setMenuArray later edit those two JSON objects in place
 * by index, so they rely on that order. Every adapter notify is posted to the main thread, so
 * callers may change items from elsewhere and the list redraws on a later main-thread pass.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdView;
import app.core.Logger2;
import app.json.JsonUtils;
import app.widgets.BottomSpacedView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.discover.BottomSheetSectionView;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.octochat.views.smiles.SmilesCore;

import org.json.JSONArray;
import org.json.JSONObject;

public class CellListView extends DiscoverSectionView {

    /**
     * When non-empty, replaces the points value from SmilesCore in the points cell that
     * composeItems builds.
     */
    protected String pointsText = "";
    /**
     * Chooses whether setDataArray wraps incoming data with the points and category cells or shows
     * it as given.
     */
    private boolean needStaticSection;
    public int cellType = 0;

    /**
     * Read only when a category cell is created, so it must be set before the adapter first builds
     * a type 6 holder. Later assignments do not reach cells that already exist.
     */
    public CategoryMenuView.MenuSelectionListener menuSelectionListener;

    public CellListView(Context context) {
        super(context);
    }


    /**
     * Binds items by position and creates a cell class for each view type decided in
     * getItemViewType.
     */
    public class CellAdapter extends DiscoverAdapter {

        @Override
        public void onBindViewHolder(@NonNull DiscoverViewHolder holder, int position) {
            // A null item list binds nothing. Ad cells never receive JSON; they only follow attach
            // and detach.
            if (items != null) {
                JSONObject item = items.optJSONObject(position);
                if (!(holder.cell instanceof AdView)) {
                    holder.cell.setData(item);
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull DiscoverAdapter.DiscoverViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (holder.cell instanceof AdView) {
                holder.cell.onResume();
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull DiscoverAdapter.DiscoverViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder.cell instanceof AdView) {
                holder.cell.onPause();
            }
        }

        @Override
        @NonNull
        public DiscoverAdapter.DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseView cell;
            switch (viewType) {
                case 1:
                    return new DiscoverViewHolder(new GiftVoucherCell(getContext()));
                case 2:
                    return new DiscoverViewHolder(new ExpiredVoucherCell(getContext()));
                case 3:
                    return new DiscoverViewHolder(new RedeemedVoucherCell(getContext()));
                case 4:
                    return new DiscoverViewHolder(new TransactionCell(getContext()));
                case 5: {
                    BottomSpacedView spacer = new BottomSpacedView(getContext());
                    return new DiscoverViewHolder(spacer);
                }
                case 6: {
                    var catView = new BottomSheetSectionView(getContext());
                    catView.selectionListener = menuSelectionListener;
                    return new DiscoverViewHolder(catView);
                }
                case 7: {
                    // The ad takes the parent's context and a fixed placement name; its data comes
                    // from the ad view itself, not from setData.
                    AdView bv = new AdView(parent.getContext());
                    bv.setAdPlacementName("smiles_page_banner");
                    return new DiscoverViewHolder(bv);
                }
                default:
                    cell = new VoucherCell(parent.getContext());
                    return new DiscoverViewHolder(cell);
            }
        }


        @Override
        public int getItemViewType(int pos) {
            if (items != null && pos < items.length()) {
                JSONObject item = items.optJSONObject(pos);
                if (item != null) {
                    if (item.has("local_cell_type")) {
                        return item.optInt("local_cell_type");
                    }
                    String id = item.optString("id");
                    if (id.equals("SMILES_POINTS_CELL")) {
                        return 5;
                    } else if (id.equals("CATEGORY_CELL")) {
                        return 6;
                    }
                    else if (id.equals("ADS_CELL")) {
                        return 7;
                    }
                }
            }
            return super.getItemViewType(pos);
        }
    }

    /**
     * Looks only at adapter position 0 and returns null if that cell is not attached or is not an
     * ad. With the static section on, position 0 holds the points cell, so the result is null.
     */
    public AdView getAdView() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm != null) {
            View item = lm.findViewByPosition(0);
            if (item instanceof AdView) {
                return (AdView) item;
            }
        }
        return null;
    }

    @Override
    public void createAdapter() {
        adapter = new CellAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void createLayoutManager() {
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
        int margin = dpToPx(16);
        // recycler view
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMarginStart(margin);
        recyclerView.setLayoutParams(lp);
    }


    /**
     * Builds a new array: points cell, optional category cell, then each JSONObject from
     * dataArray, skipping entries that are not objects. Example: three voucher objects with
     * hideMenu false give five items. The data objects are shared, not copied, so in-place edits
     * show up in both arrays.
     */
    public JSONArray composeItems(JSONArray dataArray, boolean hideMenu) {
        JSONArray items = new JSONArray();
        if (dataArray == null) {
            dataArray = new JSONArray();
        }
        // smiles points
        JSONObject pointsCell = new JSONObject();
        JsonUtils.putString(pointsCell, "id", "SMILES_POINTS_CELL");
        JsonUtils.putString(pointsCell, "points", SmilesCore.INSTANCE.getSmilesPoints(true));
        // A non-empty pointsText set through setPoints overwrites the value just read from
        // SmilesCore.
        if (!pointsText.equalsIgnoreCase("")) {
            // explicitly set points take precedence
            JsonUtils.putString(pointsCell, "points", pointsText);
        }
        items.put(pointsCell);
        //categories menu
        if (!hideMenu) {
            JSONObject menuCell = new JSONObject();
            JsonUtils.putString(menuCell, "id", "CATEGORY_CELL");
            items.put(menuCell);
        }
        // remaining data items
        for (int i = 0; i < dataArray.length(); ++i) {
            JSONObject item = dataArray.optJSONObject(i);
            if (item != null) {
                items.put(item);
            }
        }

        return items;
    }

    /**
     * pos is an index among the children the layout manager has attached right now, not an adapter
     * position. Out of range, or no layout manager yet, gives null instead of an exception.
     */
    public View getChildAtSafe(int pos) {
        if (layoutManager == null) {
            return null;
        }
        int countChild = layoutManager.getChildCount();

        if (pos < 0 || pos >= countChild) {
            return null;
        }
        View view = null;
        try {
            view = layoutManager.getChildAt(pos);
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
        return view;
    }

    public void resetItemsWithoutCategory() {
        // Leaves only the points cell; the category cell and all data items are dropped.
        this.adapter.items = composeItems(null, true);
        postToMainThread(this::notifyAdapterChanged);
    }

    @Override
    public void setDataArray(JSONArray dataArray) {
        if (dataArray == null) {
            return;
        }
        this.dataArray = dataArray;
        JSONArray items = dataArray;
        if (needStaticSection) {
            // static points and category cells
            items = composeItems(dataArray, false);
        }
        adapter.items = items;
        // Also makes the recycler visible, which the two reset methods do not do.
        postToMainThread(this::refreshItemsAndShow);
    }

    public void resetItemsWithCategory() {
        // Leaves the points cell and an empty category cell; menuArray is added later by
        // setMenuArray.
        this.adapter.items = composeItems(null, false);
        postToMainThread(this::notifyAdapterRefresh);
    }


    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    private void notifyAdapterRefresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes into the object at index 0, which holds the points cell only when the list came from
     * composeItems. Runs on the main thread through setPoints, then posts a single-item refresh.
     */
    private void updatePointsCell(String points) {
        if (adapter.items != null && adapter.items.length() > 0) {
            JSONArray items = adapter.items;
            JSONObject pointsCell = JsonUtils.getJsonObjectAt(items, 0); // first item is points cell
            if (pointsCell != null) {
                JsonUtils.putString(pointsCell, "points", points);
                postToMainThread(this::refreshPointsCell);
            }
        }
    }

    private void refreshPointsCell() {
        adapter.notifyItemChanged(0);
    }

    private void refreshItemsAndShow() {
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(VISIBLE);

    }

    public void setPoints(String pointsText) {
        // Stored first so that lists composed later keep this value, and then the current points
        // cell is patched.
        this.pointsText = pointsText;
        postToMainThread(() -> updatePointsCell(pointsText));
    }

    /**
     * Changes something only when index 1 is the category cell. With the menu hidden or the list
     * too short, the call does nothing.
     */
    private void updateMenuCell(JSONArray menuArray) {
        if (menuArray != null) {
            if (adapter.items != null) {
                JSONObject item = adapter.items.optJSONObject(1);
                if (item != null) {
                    if (item.optString("id").equalsIgnoreCase("CATEGORY_CELL")) {
                        JsonUtils.putObject(item, "menuArray", menuArray);
                        adapter.notifyItemChanged(1);
                    }
                }
            }
        }
    }

    public void setMenuArray(JSONArray menuArray) {
        postToMainThread(() -> updateMenuCell(menuArray));
    }


    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        layoutViews();
    }

    @Override
    protected int getCellHeight() {
        return dpToPx(88);
    }

    public void setCellType(int cellType) {
        this.cellType = cellType;
    }

    public void setIsNeedStaticSection(boolean needStaticSection) {
        this.needStaticSection = needStaticSection;
    }
}
