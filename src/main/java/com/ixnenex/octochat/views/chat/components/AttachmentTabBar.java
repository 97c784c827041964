/*
 * Shows a horizontal strip of tabs, each backed by a JSON object, and tracks the selected one both
 * through its "isselected" flag and the selectedItem field. setDataArray hands the array to the
 * adapter on the main thread. The adapter builds TabCell views shaped by the current cell type and
 * binds each item. Clicking an enabled cell clears the old flag, sets the new one, tells
 * selectionListener and rebinds every cell. A TabCell draws either an icon or a text label,
 * depending on which one was created for it, dims items marked "disableItem" and shows a badge for
 * items marked "isNew".
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.TextBarView;
import com.ixnenex.octochat.views.common.BadgeView;
import com.ixnenex.utils.MainThread;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentTabBar extends BaseView {
    protected RecyclerView recyclerView;
    protected TabAdapter adapter;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared with the adapter's click handler, which replaces it; a non-null value also stops
     * setItems from picking the first item.
     */
    protected JSONObject selectedItem;
    private JSONArray items;
    /**
     * STICKER_IMAGE makes fixed-width icon cells; MEDIA_TEXT splits the screen width evenly
     * between text labels.
     */
    public enum TabBarCellType{
        STICKER_IMAGE,
        MEDIA_TEXT,
    };
    /**
     * layoutRecyclerView uses this as the strip height, so a subclass can change the height by
     * overriding it.
     */
    protected int getCellHeight(){
        return dpToPx(48);
    }
    /**
     * Called from initContext once the layout manager is set; an override must assign adapter and
     * attach it, because setItems and the selection methods use adapter directly.
     */
    protected void createAdapter(){
        adapter = new TabAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * cell is null when the selection comes from selectFirstItem rather than a tap.
     */
    public interface TabSelectionListener {
        public void onItemSelected(BaseView cell, JSONObject data);

    }
    /**
     * Only records the first item as selectedItem; its "isselected" flag is not set here, so it is
     * drawn as selected only after refreshSelection or a selection call.
     */
    private void setItems(JSONArray array){
        items = array;
        if(selectedItem == null) {
            selectedItem = JsonUtils.getJsonObjectAt(array, 0);
        }
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }
    public TabSelectionListener selectionListener;
    public AttachmentTabBar(@NonNull Context context) {
        super(context);
    }
    @Override
    protected void initContext(Context context){
        super.initContext(context);
        recyclerView = new RecyclerView(context);

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        createAdapter();
        // Both callbacks are empty; taps are handled by the click listener each cell gets in
        // onBindViewHolder.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context,recyclerView, new RecyclerTouchListener.ItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

            }
            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        addView(recyclerView);
        // Clipping is turned off so that cells and their contents can draw outside the recycler's
        // bounds.
        recyclerView.setClipToOutline(false);
        recyclerView.setClipChildren(false);
        layoutRecyclerView();
    }
    /**
     * The strip wraps its content width, has a fixed height of getCellHeight (48dp by default) and
     * is centred in its parent frame.
     */
    public void layoutRecyclerView(){
        int height = getCellHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                height);
        params.gravity = Gravity.CENTER;
        recyclerView.setLayoutParams(params);
    }

    /**
     * Only cells created after this call pick up the new type; holders that already exist keep
     * their width and their icon or label.
     */
    public void setCellType(TabBarCellType cellType){
        if (adapter != null){
            adapter.cellType = cellType;
        }
    }

    @Override
    public void onThemeChanged(String theme){
        refreshSelection();
    }

    protected void refreshSelection(){
        JsonUtils.putObject(selectedItem,"isselected",true);
        adapter.notifyDataSetChanged();
    }
    /**
     * Only replaces the reference; no flag changes and no redraw happen here.
     */
    public void setSelectedItem(JSONObject item){
        selectedItem = item;
    }
    /**
     * Follows the same steps as a tap but passes a null cell and does not check "disableItem";
     * with no items, getItem(0) returns null.
     */
    public void selectFirstItem(){
        if (adapter != null) {
            JSONObject nsItem = adapter.getItem(0);
            //deselect selected item
            JsonUtils.putObject(selectedItem,"isselected", false);
            //select new selected item
            JsonUtils.putObject(nsItem, "isselected", true);

            if (selectionListener != null) {
                selectionListener.onItemSelected(null, nsItem);
            }
            selectedItem = nsItem;
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Posted to the main thread because setItems notifies the adapter.
     */
    public void setDataArray(JSONArray array){
        MainThread.INSTANCE.run(()->{
            setItems(array);
        });
    }
    protected class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder>{
        public JSONArray items;
        public TabBarCellType cellType = TabBarCellType.STICKER_IMAGE;
        /**
         * Read once when the adapter is built; later changes in screen width are not picked up.
         */
        public int fullWidth = getScreenWidth();
        /**
         * Returns null for a null list or a position at or past the end.
         */
        public JSONObject getItem(int position){
            if (items == null || position >= items.length()){
                return null;
            }
            return items.optJSONObject(position);
        }
        public class TabViewHolder extends RecyclerView.ViewHolder{
            protected TabCell cell;
            public TabViewHolder(View item){
                super(item);
                cell = (TabCell)item;
            }
        }
        /**
         * Every position has the default type, so any holder can be reused for any position
         * whatever cellType was when it was made.
         */
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        @Override
        public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
            if (items == null){
                return;
            }
            JSONObject data = items.optJSONObject(position);
            holder.cell.setData(data);
            // The listener is set again on every bind, and it captures the position from that
            // bind.
            holder.cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(adapter!= null) {
                        TabCell cell = (TabCell) v;
                        JSONObject nsItem = adapter.getItem(position);
                        // Disabled items ignore taps. Flags are changed before the listener runs,
                        // so it sees the new state; selectedItem is only replaced after the
                        // listener returns.
                        if (!nsItem.optBoolean("disableItem")) {
                            //deselect selected item
                            JsonUtils.putObject(selectedItem, "isselected", false);
                            //select new selected item
                            JsonUtils.putObject(nsItem, "isselected", true);

                            if (selectionListener != null) {
                                selectionListener.onItemSelected(cell, nsItem);
                            }
                            selectedItem = nsItem;
                            // A full refresh is needed so the previously selected cell redraws as
                            // unselected.
                            adapter.notifyDataSetChanged();
                        }
                    }

                }

            });
        }

        @Override
        public int getItemCount() {
            if (items == null){
                return 0;
            }
            return items.length();
        }

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TabCell cell = new TabCell(parent.getContext());
            TabViewHolder holder = new TabViewHolder(cell);
            // STICKER_IMAGE cells are 81dp icon cells. MEDIA_TEXT divides fullWidth by the item
            // count, for example 1080px across 3 items gives 360px per cell, so items must already
            // be set when a cell is created.
            switch (cellType){
                case STICKER_IMAGE:
                    holder.cell.setCellWidth(dpToPx(81));
                    holder.cell.showIcon();
                    break;
                case MEDIA_TEXT:
                    holder.cell.setCellWidth(fullWidth/items.length());
                    holder.cell.showLabel();
                    break;
                default:
                    holder.cell.setCellWidth(dpToPx(80));
                    holder.cell.showIcon();
                    break;
            }
            return holder;
        }
    }
    /**
     * setData picks how to draw from whether iconView exists, so exactly one of showIcon and
     * showLabel is expected to have been called.
     */
    protected class TabCell extends BaseView{
        protected IconView iconView;
        protected TextBarView textBar;
        protected int cellWidth;
        private BadgeView badgeView;
        public TabCell(@NonNull Context context) {
            super(context);
        }
        /**
         * Created only once per cell and placed by layoutLabel, which positions it near the right
         * edge.
         */
        private void addBadge(){
            if(badgeView == null) {
                badgeView = new BadgeView(getContext());
                badgeView.setColor(getColor("gochat_orange"));
                addView(badgeView);
                layoutLabel();
            }
        }
        @Override
        protected void initContext(Context context){
            super.initContext(context);
            setClipChildren(false);
            setClipToOutline(false);
        }
        public void showIcon() {
            iconView = new IconView(getContext());
            addView(iconView);
            iconView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Gives the icon 6dp rounded corners; setClipToOutline then clips the icon to
                    // that shape.
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(6));
                }
            });
            iconView.setClipToOutline(true);
            layoutIcon();
        }
        public void showLabel(){
            textBar = new TextBarView(getContext());
            textBar.applyLabelFont(1,14, getColor("navigation_title"));
            textBar.getLabel().setLetterSpacing(0.09f);
            addView(textBar);
            layoutLabel();
        }
        /**
         * The icon glyph is 20dp, or 16dp when the item id is "stickers". The cell wraps its width
         * at 48dp height, and the icon view is cellWidth by 24dp with a 6dp end margin.
         */
        protected void layoutIcon(){
            if (iconView == null){
                return;
            }
            int cellPadding = dpToPx(5);
            int iconSize = dpToPx(20);
            if (data != null && data.optString("id").equalsIgnoreCase("stickers")){
                iconSize = dpToPx(16);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    getFrameHeight());
            setLayoutParams(params);

            params = new FrameLayout.LayoutParams(cellWidth,
                    dpToPx(24));
            params.gravity = Gravity.CENTER_VERTICAL;

            params.setMarginEnd(dpToPx(6));
            iconView.setLayoutParams(params);


            iconView.setIconLayout(iconSize,iconSize, Gravity.CENTER);
        }
        /**
         * The label is 2dp narrower on each side and padded 2dp inside; at density 3 with
         * cellWidth 360px it becomes 348px. The badge sits 6dp from the top with a start margin of
         * cellWidth minus 16dp.
         */
        protected void layoutLabel(){
            int cellPadding = dpToPx(2);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellWidth,
                    getFrameHeight());
            setLayoutParams(params);
            params = new FrameLayout.LayoutParams(cellWidth - cellPadding * 2,
                    getFrameHeight());
            params.gravity = Gravity.CENTER;
            if (textBar != null) {
                textBar.setLayoutParams(params);
                textBar.setPadding(cellPadding,0,cellPadding,0);
            }
            if (badgeView != null) {
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params2.gravity = Gravity.TOP | Gravity.START;
                params2.topMargin = dpToPx(6);
                params2.setMarginStart(cellWidth - dpToPx(16));
                badgeView.setLayoutParams(params2);
            }
        }
        @Override
        public void onThemeChanged(String theme){
            super.onThemeChanged(theme);
            if (textBar != null) {
                textBar.onThemeChanged(theme);
            }
            if (badgeView != null) {
                badgeView.onThemeChanged(theme);
            }
        }
        @Override
        public void setData(
                JSONObject jobj) {
            // A null item is ignored, so the cell keeps its previous data.
            if (jobj == null){
                return;
            }
            data = jobj;
            boolean isSelected = false;
            if (data.has("isselected") && data.optBoolean("isselected")){
                isSelected = true;
            }
            if (iconView != null){

                if (isSelected){
                    iconView.setImageResource(data.optInt("image_selected"));
                    iconView.setBackgroundColor(getColor("attachment_tabbar_bg"));
                }
                else{
                    iconView.setImageResource(data.optInt("image"));
                    iconView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            else{
                textBar.setText(data.optString("title"));
                textBar.setAccentVisible(isSelected);
                textBar.applyLabelFont(data.optInt("fontFamily"),data.optInt("fontSize"),getColor("navigation_title"));
                if(isSelected){
                    textBar.setTextColor(getColor("gochat_orange"));
                }
                else{
                    textBar.setTextColor(getColor("media_tab_unselected_color"));
                }
            }
            // Disabled items are drawn at half opacity and stop taking input.
            if(data.optBoolean("disableItem")){
                setEnabled(false);
                setAlpha(0.5f);
            }
            else {
                setEnabled(true);
                setAlpha(1);
            }
            // The badge is created on demand and removed entirely when the item is no longer new,
            // rather than being kept hidden.
            if (data.optBoolean("isNew")) {
                addBadge();
                badgeView.setVisibility(View.VISIBLE);
            } else if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
                removeView(badgeView);
                badgeView = null;
            }
            // Run again because the icon size depends on the item id; it returns at once for label
            // cells.
            layoutIcon();
        }
        @Override
        public int getFrameHeight() {
            return dpToPx(48);
        }

        /**
         * Must be called before showIcon or showLabel, since they lay out with cellWidth;
         * onCreateViewHolder follows that order.
         */
        public void setCellWidth(int width){
            cellWidth = width;
        }
    }
}
