/*
 * Sticker picker panel. A horizontally scrolling two-row grid of StickerCells sits above a bottom
 * category tray, with an optional VIP header on top and an empty-state label. Stickers reach the
 * grid from loadStickers, tray selections or show. buildStickerList normalizes the entries, and
 * setStickersData posts showStickers to the main thread, which swaps the adapter's list and
 * toggles visibility. A tap forwards the sticker to selectionListener, and a long press opens a
 * preview popup. Cell height comes from keyboardHeight and the tray height, and setKeyboardHeight
 * rebinds the list so cells pick up the new size. The shared isVipMode flag controls the header
 * and the list's top margin.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.backend.managers.StickerPackManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.GridSpacingDecoration2;
import com.ixnenex.octochat.core.cells.StickerCell;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.VipHeaderView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.chat.StickerPanel;
import com.ixnenex.utils.ApiUrls;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.events2.NotificationHub;
import app.touch.RecyclerTouchListener;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickersPanel extends BaseView {
    /**
     * Height in px reported by setKeyboardHeight. While it is 0 or less, cells use the default
     * 88dp height.
     */
    private int keyboardHeight;
    private VipHeaderView vipHeader;
    private LabelView emptyLabel;
    private RecyclerView stickersList;
    private StickersAdapter adapter;
    private StickerTrayView categoryBar;
    public StickerPanel.StickersDelegate selectionListener;
    private GridSpacingDecoration2 spacingDecoration;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Set by loadStickers, by tray selection and by show. Read by showStickers (header visibility)
     * and layoutViews (40dp top offset).
     */
    private boolean isVipMode;
    /**
     * Together with vipPackStickers, remembered from loadStickers so that show can reopen the VIP
     * pack.
     */
    public String vipPackageId;
    public JSONArray vipPackStickers;

    private void refreshLayout() {
        // The old decoration is removed before the new one is added; adding without removing would
        // stack the 16dp offsets.
        stickersList.removeItemDecoration(spacingDecoration);
        int spacing = dpToPx(16);
        spacingDecoration = new GridSpacingDecoration2(spacing, spacing, spacing, 0);
        stickersList.addItemDecoration(spacingDecoration);
        stickersList.setLayoutManager(layoutManager);
        // A full rebind makes onBindViewHolder compare every cell's size against the new
        // keyboard-based height.
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the main thread via setStickersData. For a null or empty list, the adapter gets a
     * fresh empty array and the list is hidden. The header is hidden even in VIP mode, and the
     * empty label is shown.
     */
    private void showStickers(JSONArray stickers) {
        if (stickers != null && stickers.length() > 0) {
            adapter.stickers = stickers;
            adapter.notifyDataSetChanged();
            if (isVipMode) {
                vipHeader.show();
            } else {
                vipHeader.hide();
            }
            stickersList.setVisibility(VISIBLE);
            emptyLabel.setVisibility(GONE);
            // layoutViews reads the tray's cell height, so it is skipped while categoryBar has not
            // been created yet.
            if (categoryBar != null) {
                layoutViews();
            }
        } else {
            adapter.stickers = new JSONArray();
            adapter.notifyDataSetChanged();
            stickersList.setVisibility(GONE);
            vipHeader.hide();
            emptyLabel.setVisibility(VISIBLE);
        }
    }

    /**
     * The list fills the panel minus the tray height at the bottom and, in VIP mode, the 40dp
     * header at the top. For example, with a 150px tray in VIP mode the list gets a 40dp top
     * margin and a 150px bottom margin.
     */
    private void layoutViews() {
        int trayH = categoryBar.getCellHeight();
        int hP = dpToPx(20);
        int lPad = dpToPx(17);
        int sp4 = dpToPx(8);
        int vipH = dpToPx(40);
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listParams.gravity = Gravity.TOP;
        if (isVipMode) listParams.topMargin = vipH;
        listParams.bottomMargin = trayH;
        stickersList.setLayoutParams(listParams);

        FrameLayout.LayoutParams emptyLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        emptyLabelParams.bottomMargin = trayH;
        emptyLabelParams.gravity = Gravity.CENTER;
        emptyLabel.setLayoutParams(emptyLabelParams);

        FrameLayout.LayoutParams categoryBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, trayH);
        categoryBarParams.gravity = Gravity.BOTTOM;
        if (isVipMode) categoryBarParams.topMargin = vipH;
        categoryBar.setLayoutParams(categoryBarParams);

        FrameLayout.LayoutParams vipHeaderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, vipH);
        vipHeader.setLayoutParams(vipHeaderParams);
    }

    /**
     * Accepts two entry shapes. Entries with "path" become new objects holding id, packageId, name
     * (the path) and a url from ApiUrls. Entries with only "url" are passed through, with
     * packageId written into the entry itself. Null entries and entries with neither key are
     * skipped.
     */
    private void buildStickerList(JSONArray entries, String packId) {
        JSONArray stickers = new JSONArray();
        JSONObject keys = new JSONObject();
        if (entries != null && entries.length() > 0) {
            int len = entries.length();
            for (int i = 0; i < len; i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && entry.has("path")) {
                    String path = entry.optString("path");
                    String id = entry.optString("id");
                    // Only path entries are de-duplicated by id, and the first one wins. The id is
                    // recorded even when its path is empty, so for [{id:a,path:""},{id:a,path:x}]
                    // neither entry is added.
                    if (!keys.has(id)) {
                        JsonUtils.putJsonObject(keys, id, entry);
                        if (path != null && !path.isEmpty()) {
                            JSONObject sticker = new JSONObject();
                            JsonUtils.putString(sticker, "id", id);
                            JsonUtils.putString(sticker, "packageId", packId);
                            JsonUtils.putString(sticker, "name", path);
                            JsonUtils.putString(sticker, "url", ApiUrls.resolveStickersUrl(path));
                            JsonUtils.appendObject(stickers, sticker);
                        }
                    }
                } else if (entry != null && entry.has("url")) {
                    JsonUtils.putString(entry, "packageId", packId);
                    JsonUtils.appendObject(stickers, entry);
                }
            }
        }
        // Always goes through setStickersData, so an empty result still shows the empty label.
        setStickersData(stickers);
    }

    private void showStickerPreview(JSONObject sticker) {
        // The overlay size is refreshed and the keyboard is asked to close before the popup is
        // shown.
        PopupOverlay.getInstance().updateSize();

        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        StickerMenuView previewView = new StickerMenuView(getContext());
        previewView.setData(sticker);
        // The preview reuses this panel's selection listener as its share delegate and inherits
        // its navigation view.
        previewView.setShareDelegate(selectionListener);
        previewView.mNavigationView = this.mNavigationView;

        PopupFactory.PopupBuilder pb = PopupFactory.createBuilder(getContext());
        pb.setContent(previewView);
        PopupOverlay.getInstance().showAttachment(pb.build());
    }

    private void createAdapter() {
        // A new adapter starts with no stickers (getItemCount returns 0) until showStickers
        // assigns a list. This also applies after onThemeChanged recreates it.
        this.adapter = new StickersAdapter();
        stickersList.setAdapter(adapter);
    }

    /**
     * A VIP user with a non-empty active pack enters VIP mode and shows that pack. Any other user
     * gets recent stickers through loadDefaultStickers.
     */
    public void loadStickers() {
        if (Core.INSTANCE.isVIPUser()) {
            StickerPackManager stPackManager = ServiceManager.getInstance().userManager;
            vipPackStickers = stPackManager.findActiveVipPack();
            if (vipPackStickers != null && vipPackStickers.length() > 0) {
                isVipMode = true;
                vipPackageId = stPackManager.getCurrentPackId();
                buildStickerList(vipPackStickers, vipPackageId);
            } else {
                isVipMode = false;
                vipPackageId = null;
                // User is VIP but has no active VIP pack; fall back to defaults.
                loadDefaultStickers();
            }
        } else {
            isVipMode = false;
            vipPackageId = null;
            loadDefaultStickers();
        }
    }

    public int getStickerCellHeight() {
        int defH = dpToPx(88);
        int btm = dpToPx(40);
        int catH = categoryBar.getCellHeight();
        // Two rows share the space left after a 40dp strip and the tray. Example: keyboardHeight
        // 800px, 40dp = 120px, tray 150px gives (800-120-150)/2 = 265px per cell. Needs
        // categoryBar to exist.
        return keyboardHeight > 0 ? ((keyboardHeight - btm - catH) / 2) : defH;
    }

    public int getStickerCellWidth() {
        float W = (getScreenWidth() + 0) * 1f;
        // A third of the screen width, truncated; a 1080px screen gives 360px cells.
        return (int) (W / 3);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        vipHeader.onThemeChanged(theme);
        emptyLabel.setTextColor(getColor("no_items_label"));

        vipHeader.getIcon().setImageResource(ThemeHelper.getThemedIcon("round_crown"));
        createAdapter();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        emptyLabel = new LabelView(context);
        emptyLabel.setText(ThemeHelper.getString("no_sticker_to_use"));
        emptyLabel.setTextColor(getColor("no_items_label"));
        this.addView(emptyLabel);
        emptyLabel.hide();

        vipHeader = new VipHeaderView(context);
        vipHeader.setBackgroundColor(getColor("vip_header"));
        vipHeader.getLabel().setText(localize("go_vip_stickers"));
        vipHeader.getIcon().setImageResource(ThemeHelper.getThemedIcon("round_crown"));
        vipHeader.setLabelStyle(6, 12, getColor("text_color"));
        vipHeader.hide();
        this.addView(vipHeader);

        // The scrollbar style is chosen once, from the theme active at creation; later theme
        // changes do not rebuild this RecyclerView.
        final int styleResId = ThemeHelper.theme.equals("dark") ? R.style.StickersScrollBarDark : R.style.StickersScrollBar;
        ContextThemeWrapper scrollThemeWrapper = new ContextThemeWrapper(context, styleResId);
        stickersList = new RecyclerView(scrollThemeWrapper);
        // Two rows that scroll horizontally, which is why cell height is derived from half the
        // available height.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
        layoutManager.offsetChildrenHorizontal(dpToPx(16));
        stickersList.setLayoutManager(layoutManager);

        createAdapter();

        // Runs before categoryBar is created, which is why loadDefaultStickers and showStickers
        // guard against a null tray.
        loadStickers();

        int spacing4 = dpToPx(16);
        spacingDecoration = new GridSpacingDecoration2(spacing4, spacing4, spacing4, 0);
        stickersList.addItemDecoration(spacingDecoration);
        stickersList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        stickersList.addOnItemTouchListener(new RecyclerTouchListener(context, stickersList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter != null) {
                    JSONObject sticker = adapter.getSticker(position);
                    // Passes null as the view argument. getSticker returns null for an
                    // out-of-range position, and that null is forwarded as the sticker.
                    if (selectionListener != null) selectionListener.onStickerSelected(null, sticker);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (adapter != null) {
                    JSONObject sticker = adapter.getSticker(position);
                    showStickerPreview(sticker);
                }
            }
        }));

        this.addView(stickersList);

        categoryBar = new StickerTrayView(context);
        categoryBar.selectionListener = new StickerTrayView.OnStickerSelectedListener() {
            @Override
            public void onStickerSelected(BaseView v, JSONObject data) {
                // Id "-2" selects recent stickers and "-1" selects favorites; both are built with
                // a null pack id. Any other id is a pack whose "content" array is shown.
                if (data == null) return;
                // Only packs of type "VIP" turn VIP mode back on.
                isVipMode = false;
                if (data.optString("id").equals("-2")) {
                    JSONArray ar = ServiceManager.getInstance().userManager.getRecentStickers();
                    buildStickerList(ar, null);
                } else if (data.optString("id").equals("-1")) {
                    buildStickerList(ServiceManager.getInstance().userManager.getFavorites(), null);
                } else {
                    // Only a pack whose "type" is exactly "VIP" re-enables VIP mode.
                    isVipMode = "VIP".equals(data.optString("type"));
                    buildStickerList(data.optJSONArray("content"), data.optString("id"));
                }
            }
        };
        this.addView(categoryBar);
        // Runs after categoryBar exists, which gives the first valid layout pass.
        layoutViews();
    }

    public void loadDefaultStickers() {
        JSONArray ar = ServiceManager.getInstance().userManager.getRecentStickers();
        // The tray reloads its categories only once it exists; during initContext that step is
        // skipped.
        setStickersData(ar);
        if (categoryBar != null) categoryBar.loadStickers();
    }

    public void setKeyboardHeight(int height) {
        keyboardHeight = height;
        // The relayout is posted, so cells resize on the rebind that follows the height change.
        postToMainThread(this::refreshLayout);
    }

    @Override
    public void show() {
        super.show();
        // Reopen on the active VIP pack, if there is one.
        if (Core.INSTANCE.isVIPUser() && vipPackageId != null && vipPackStickers != null) {
            isVipMode = true;
            buildStickerList(vipPackStickers, vipPackageId);
            categoryBar.selectById(vipPackageId);
        }
        this.setVisibility(VISIBLE);
    }

    public StickersPanel(@NonNull Context context) {
        super(context);
    }

    public StickersAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reflects the adapter's current list, which changes only once the posted showStickers has
     * run. Right after setStickersData it can still report the previous state.
     */
    public boolean hasStickers() {
        if (adapter != null) {
            JSONArray sts = adapter.stickers;
            if (sts != null && sts.length() > 0) return true;
        }
        return false;
    }

    public void setStickersData(JSONArray stickers) {
        postToMainThread(() -> showStickers(stickers));
    }

    public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.StickerViewHolder> {
        JSONArray stickers;

        public JSONObject getSticker(int index) {
            // An index past the end returns null; a negative index also yields null from
            // optJSONObject.
            if (stickers != null && index < stickers.length()) {
                return stickers.optJSONObject(index);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull StickersAdapter.StickerViewHolder viewHolder, int position) {
            final JSONObject sticker = stickers.optJSONObject(position);
            // Only entries with a "name" key are sized and loaded.
            if (sticker != null && sticker.has("name")) {
                String id = sticker.optString("name");
                int wantH = getStickerCellHeight();
                int appliedH = viewHolder.cell.getCellHeight();
                int appliedW = viewHolder.cell.getCellWidth();
                int wantW = getStickerCellWidth();
                // Cells are resized only when their size differs, so recycled cells created before
                // a keyboard change still pick up the new dimensions.
                if (appliedH != wantH || appliedW != wantW) {
                    viewHolder.cell.setCellSize(new Size(wantW, wantH));
                }
                // Loads by "name", which for path-built entries holds the original path.
                viewHolder.cell.loadSticker(id);
            }
        }

        /**
         * @param parent   The ViewGroup into which the new View will be added after it is bound to
         *                 an adapter position.
         * @param viewType The view type of the new View.
         * @return viewHolder
         */
        @NonNull
        @Override
        public StickersAdapter.StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            StickerCell cell = new StickerCell(parent.getContext());
            int cellHeight = getStickerCellHeight();
            int cellWidth = getStickerCellWidth();
            // New cells start at the size computed from the current keyboard height and screen
            // width.
            cell.setCellSize(new Size(cellWidth, cellHeight));
            return new StickerViewHolder(cell);
        }

        @Override
        public int getItemCount() {
            return stickers == null ? 0 : stickers.length();
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            protected StickerCell cell;

            public StickerViewHolder(View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder always passes a StickerCell.
                cell = (StickerCell) itemView;
            }
        }
    }
}
