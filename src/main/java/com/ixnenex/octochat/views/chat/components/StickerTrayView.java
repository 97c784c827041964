/*
 * Shows a horizontal, scrollable row of sticker tabs with an add button pinned at the end.
 * loadStickers assembles a JSON list of a "recent" entry (id -2), a "favorite" entry (id -1) and
 * the user's available packs, marks one with an "isselected" flag, and hands the list to
 * setDataArray, which applies it on the main thread to both stickerArray and the adapter. Taps and
 * selectById move that flag between entries, keep selectedSticker pointing at the flagged one, and
 * rebind every cell; each StickerCell reads the flag to choose its highlight or selected image.
 * The add button opens the sticker shop.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.ShapedIconView;
import com.ixnenex.octochat.views.discover.stickers.StickerShopView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MainThread;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.EventTracker;
import app.json.JsonUtils;
import app.loader.FreePackLoader;
import app.touch.RecyclerTouchListener;
import app.config.ThemeHelper;

public class StickerTrayView extends BaseView {
    /**
     * Called on a tap with the tapped cell and its list entry, which already carries "isselected"
     * as true.
     */
    public interface OnStickerSelectedListener {
        void onStickerSelected(BaseView stickerCell, JSONObject stickerData);
    }

    protected RecyclerView recyclerView;
    protected StickerAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected IconButton addButton;
    /**
     * The same array as adapter.stickers once applyStickers runs; selectById walks it.
     */
    private JSONArray stickerArray;
    /**
     * The entry last flagged as selected; its flag is cleared through this reference before
     * another entry is flagged.
     */
    protected JSONObject selectedSticker;
    public OnStickerSelectedListener selectionListener;

    public StickerTrayView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);

        this.recyclerView = new RecyclerView(context);

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter must exist first, since loadStickers reads its item count to decide whether
        // to scroll.
        setupAdapter();
        loadStickers();

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (StickerTrayView.this.adapter != null) {
                    // Item views are always StickerCells, because onCreateViewHolder builds only
                    // those.
                    StickerCell cell = (StickerCell) view;

                    // Clearing the old flag before setting the new one matters when the same tab
                    // is tapped twice: the entry ends up flagged true.
                    JSONObject selectedSticker = StickerTrayView.this.adapter.getSticker(position);

                    JsonUtils.putObject(StickerTrayView.this.selectedSticker, "isselected", Boolean.FALSE);
                    JsonUtils.putObject(selectedSticker, "isselected", Boolean.TRUE);

                    // The field still holds the previous entry while the listener runs; it is
                    // replaced right after.
                    if (StickerTrayView.this.selectionListener != null) {
                        StickerTrayView.this.selectionListener.onStickerSelected(cell, selectedSticker);
                    }

                    StickerTrayView.this.selectedSticker = selectedSticker;
                    // A full rebind, so both the old and the new cell redraw from their flags.
                    StickerTrayView.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        addView(recyclerView);

        addButton = new IconButton(context);
        addButton.setIconResource(ThemeHelper.getThemedIcon("add_sticker"), 0);
        addButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                // Opens the shop with a FreePackLoader cache, pushes it through the chat action
                // controller, and logs the click.
                StickerShopView p = new StickerShopView(getContext());
                p.stickerCache = new FreePackLoader();
                ChatActionController.getInstance().pushView(p, true);

                EventTracker.getInstance().trackEvent("CLICK_DISCOVER_STICKERS");
            }
        });
        addView(addButton);

        // Runs after both children are added, because it only replaces their layout params.
        layoutViews();

        FrameLayout.LayoutParams lpThis = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lpThis);
    }

    public void selectById(String id) {
        if (stickerArray != null) {
            // Ids are compared as strings, so "-2" and "-1" pick the recent and favorite entries.
            // If several match, the last becomes selectedSticker; if none match, every flag ends
            // false and selectedSticker still names the old entry.
            JsonUtils.putObject(this.selectedSticker, "isselected", Boolean.FALSE);
            int offset = -1;
            for (int i = 0; i < stickerArray.length(); i++) {
                JSONObject sticker = stickerArray.optJSONObject(i);

                if (sticker.optString("id").equals(id)) {
                    JsonUtils.putObject(sticker, "isselected", Boolean.TRUE);
                    this.selectedSticker = sticker;

                    // Here offset indexes the full list, recent and favorite included, unlike
                    // loadStickers, which adds 2 to a pack index.
                    offset = i;
                } else {
                    JsonUtils.putObject(sticker, "isselected", Boolean.FALSE);
                }
            }

            adapter.notifyDataSetChanged();

            if (offset < adapter.getItemCount())
                this.recyclerView.scrollToPosition(offset);
        }
    }

    //region layoutViews
    public void layoutViews() {
        // Worked layout: the 48dp list starts 16dp in and stops 16 + 30 = 46dp from the end,
        // leaving room for the 40dp add button set 11dp from the end with a 30dp icon.
        int trayDiameter = getCellHeight();
        int edgePad = dpToPx(16);
        int sepThickness = dpToPx(30);
        int addWidth = dpToPx(40);

        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                trayDiameter);
        listParams.setMarginStart(edgePad);
        listParams.setMarginEnd(edgePad + sepThickness);
        listParams.gravity = Gravity.CENTER_VERTICAL;
        recyclerView.setLayoutParams(listParams);

        FrameLayout.LayoutParams addButtonParams = new FrameLayout.LayoutParams(
                addWidth,
                addWidth);
        addButtonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        addButtonParams.setMarginEnd(dpToPx(11));
        addButton.setLayoutParams(addButtonParams);
        addButton.setIconSize(sepThickness, sepThickness, Gravity.CENTER);
    }
    //endregion

    //region loadStickers
    public void loadStickers() {
        // A pack can start selected only for a VIP user with a current pack id; otherwise the
        // recent entry is flagged.
        String selectedId = ServiceManager.getInstance().userManager.getCurrentPackId();
        boolean selectable = Core.INSTANCE.isVIPUser();
        boolean selectRecent = selectable && selectedId != null;

        JSONArray loadStickers = new JSONArray();
        JSONObject jDetail = new JSONObject();
        JsonUtils.putInt(jDetail, "id", -2);
        JsonUtils.putString(jDetail, "name", "recent");
        JsonUtils.putInt(jDetail, "image", ThemeHelper.getThemedIcon("sticker_recents"));
        JsonUtils.putInt(jDetail, "image_selected", ThemeHelper.getThemedIcon("sticker_recents_selected"));
        // True exactly when no pack is to be preselected.
        JsonUtils.putObject(jDetail, "isselected", !selectRecent);
        loadStickers.put(jDetail);
        // Default selection, replaced if a pack matches below. If selectRecent is true but no pack
        // matches, no entry is flagged and this still points at the recent entry.
        selectedSticker = jDetail;

        jDetail = new JSONObject();
        JsonUtils.putInt(jDetail, "id", -1);
        JsonUtils.putString(jDetail, "name", "favorite");
        JsonUtils.putInt(jDetail, "image", ThemeHelper.getThemedIcon("star_indicator"));
        JsonUtils.putObject(jDetail, "isselected", Boolean.FALSE);
        loadStickers.put(jDetail);

        // Each pack object from the manager gets its "isselected" flag written in place before it
        // is appended.
        JSONArray array = ServiceManager.getInstance().userManager.getAvailablePacks(false);
        int offset = -1;
        for (int i = 0; i < array.length(); i++) {
            jDetail = JsonUtils.getJsonObjectAt(array, i);
            if (selectRecent && jDetail.optString("id").equals(selectedId)) {
                JsonUtils.putObject(jDetail, "isselected", Boolean.TRUE);
                offset = i;

                selectedSticker = jDetail;
            } else {
                JsonUtils.putObject(jDetail, "isselected", Boolean.FALSE);
            }
            loadStickers.put(jDetail);
        }
        setDataArray(loadStickers);

        // skip the "recent" and "favorite" entries placed before the packages
        offset += 2;
        // Example: a match at pack index 3 gives row 5; no match leaves -1, which becomes row 1,
        // the favorite entry.
        if (offset < adapter.getItemCount())
            this.recyclerView.scrollToPosition(offset);

    }
    //endregion

    //region setupAdapter
    protected void setupAdapter() {
        adapter = new StickerAdapter();
        recyclerView.setAdapter(adapter);
    }
    //endregion

    //region getCellHeight
    protected int getCellHeight() {
        // Shared by the tray's list height and each cell's height, so overriding it resizes both.
        return dpToPx(48);
    }
    //endregion

    //region setDataArray
    public void setDataArray(JSONArray loadData) {
        // The list is swapped on the main thread, because the adapter and RecyclerView may only be
        // changed there.
        MainThread.INSTANCE.run(() -> applyStickers(loadData));
    }
    //endregion

    //region applyStickers
    private void applyStickers(JSONArray loadData) {
        // Both references point to the same array, so flag changes made through either are seen by
        // the adapter on the next rebind.
        stickerArray = loadData;
        adapter.stickers = loadData;
        adapter.notifyDataSetChanged();
    }
    //endregion

    //region StickerCell
    protected class StickerCell extends BaseView {
        //region vars
        protected ShapedIconView icon;
        //endregion

        //region initContext
        public StickerCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(@NonNull Context context) {
            super.initContext(context);

            this.icon = new ShapedIconView(context);
            this.icon.setupSkinColor(0);

            addView(icon);

            // Each cell is 30dp wide and as tall as getCellHeight, with 12dp between cells.
            FrameLayout.LayoutParams lpThis = new FrameLayout.LayoutParams(
                    dpToPx(30),
                    StickerTrayView.this.getCellHeight());
            lpThis.setMarginEnd(dpToPx(12));
            setLayoutParams(lpThis);

            layoutIcon();
        }
        //endregion

        protected void layoutIcon() {
            // The 30dp icon sits at the start, centered vertically; setCircleSize gets 30dp and
            // 18dp, and corners are rounded by 6dp.
            int edgePad = dpToPx(12);
            int iconSize = dpToPx(30);
            int cellHeight = StickerTrayView.this.getCellHeight();
            int sepThickness = dpToPx(18);

            FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(
                    iconSize, iconSize);
            lpIcon.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            this.icon.setLayoutParams(lpIcon);
            this.icon.setCircleSize(iconSize, sepThickness, Gravity.CENTER);
            this.icon.setRadius(dpToPx(6));
        }

        @Override
        public void setData(JSONObject loadData) {
            if (loadData == null) return;
            this.data = loadData;

            // Counts as selected only when the key exists and holds true.
            boolean isSelected = loadData.has("isselected") && this.data.optBoolean("isselected");
            // The recent entry (id -2) never gets a background circle; it shows selection by
            // swapping between two bundled image resources.
            if (this.data.optString("id").equals("-2")) {
                this.icon.setCircleColor(0);
                if (isSelected) {
                    icon.setImageResource(this.data.optInt("image_selected"));
                } else {
                    this.icon.setImageResource(this.data.optInt("image"));
                }
            } else {
                // Other entries show selection with a filled circle in the incoming-message color.
                if (isSelected)
                    this.icon.setCircleColor(getColor("chat_message_incoming_bg"));
                else
                    this.icon.setCircleColor(0);
                if (this.data.optString("id").equals("-1")) {
                    this.icon.setImageResource(this.data.optInt("image"));
                } else {
                    // Pack icon source: the "icon" path made absolute, else the first "content"
                    // item's "path" resolved as a sticker URL; with neither, no image is set here.
                    String iconPath = loadData.optString("icon");
                    if (iconPath != null && !iconPath.isEmpty()) {
                        String icon = CommonUtils.toAbsoluteDiscoverUrl(iconPath);
                        this.icon.setImageResource(icon);
                    }
                    else {
                        JSONArray contentArray = loadData.optJSONArray("content");
                        if (contentArray != null) {
                            if (contentArray.length() > 0) {
                                JSONObject content = contentArray.optJSONObject(0);
                                if (content != null) {
                                    String icon = ApiUrls.resolveStickersUrl(content.optString("path"));
                                    this.icon.setImageResource(icon);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region StickerAdapter
    protected class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        /**
         * Set by applyStickers to the same array as stickerArray; null counts as an empty list.
         */
        public JSONArray stickers;

        public JSONObject getSticker(int offset) {
            // Returns null for a missing list or a position past the end; optJSONObject also
            // yields null for negative positions.
            if (stickers != null && offset < stickers.length()) {
                return stickers.optJSONObject(offset);
            }
            return null;
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            protected StickerCell cell;

            public StickerViewHolder(View itemView) {
                super(itemView);
                // The cast works because onCreateViewHolder always wraps a StickerCell.
                this.cell = (StickerCell) itemView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder stickerViewHolder, int position) {
            if (stickers != null) {
                JSONObject sticker = stickers.optJSONObject(position);
                stickerViewHolder.cell.setData(sticker);
            }
        }

        @Override
        public int getItemCount() {
            if (stickers == null) return 0;
            return stickers.length();
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // There is one view type, so every holder wraps a new StickerCell built from the
            // parent's context.
            return new StickerViewHolder(
                    new StickerCell(viewGroup.getContext())
            );
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
    }
    //endregion
}
