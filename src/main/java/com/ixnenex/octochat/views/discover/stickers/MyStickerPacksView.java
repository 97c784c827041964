/*
 * Shows the user's sticker packs as a vertical list of JSON pack objects, with an edit mode for
 * deleting free or reward packs. The nav bar's settings button (id 13) toggles the adapter's
 * selectionMode. Turning it on redraws the cells with checkboxes and switches the icon to delete;
 * turning it off deletes every checked pack through the user manager and rebuilds the list from
 * the rest. A row tap flips the pack's "isChecked" flag in place while editing, and otherwise
 * opens a StickerPackView for that pack. Back presses and the back nav button leave edit mode
 * first, clearing all flags, before normal navigation runs.
 */
package com.ixnenex.octochat.views.discover.stickers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.touch.RecyclerTouchListener;
import app.util.Logger2;
import app.util.PrefsStore;
import analytics.EventTracker;
import billing.BillingManager;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sticker packs that the user owns. Lets the user delete packs,
 * or update ones that have a newer version available.
 */
public class MyStickerPacksView extends NavBarMenuView {

    private static final String TAG = MyStickerPacksView.class.getSimpleName();
    private ArrayList<JSONObject> packs;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by refreshPacks on a theme change, so the touch listener and the cells always reach
     * the current instance through this field rather than holding their own.
     */
    private StickerPackAdapter adapter;

    public MyStickerPacksView(@NonNull Context context) {
        super(context);
    }

    /**
     * Sets up the list. createAdapter must run after recyclerView exists because it attaches the
     * new adapter to it.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        packs = new ArrayList<>();

        recyclerView = new RecyclerView(context);
        createAdapter();
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // The cell's data is the pack object passed to its setData, so toggling isChecked
                // here edits the same object that adapter.packs holds.
                JSONObject obj = ((BaseView) view).getData();

                if (obj != null) {
                    if (adapter.selectionMode) {

                        // Uses the same selectable test as the cell's dimming: an empty price or
                        // "0" counts as free, and type REWARDS always qualifies. For example, "0"
                        // can be selected, but "1.99" can be selected only if the type is REWARDS.
                        String price = obj.optString("price");
                        boolean onlyRewards = obj.optString("type").equals("REWARDS");

                        // Only free or reward packs can be selected
                        if ((price.isEmpty() || price.equalsIgnoreCase("0")) || onlyRewards) {

                            // A pack with no isChecked key counts as unchecked, so its first tap
                            // sets the flag to true.
                            if (obj.has("isChecked") && obj.optBoolean("isChecked")) {
                                JsonUtils.putObject(obj, "isChecked", false);
                            } else {
                                JsonUtils.putObject(obj, "isChecked", true);
                            }

                            // A full redraw rebinds every cell, so each checkbox icon follows its
                            // flag.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Outside edit mode the tap opens the page for the tapped pack.
                        StickerPackView stickerPackView = new StickerPackView(getContext());
                        stickerPackView.setPackageData(obj);
                        setNavigationViewItemState(stickerPackView, true);
                    }
                } else Logger2.error(TAG, "Clicking on an empty cell!");
            }

            @Override
            public void onItemLongClick(View view, int pos) {
            }
        }));

        addView(recyclerView);
        // Runs after addView so the FrameLayout params apply to the attached list.
        applyRecyclerLayoutParams();
    }

    /**
     * Returns true only when edit mode was on. In that case it turns edit mode off, clears
     * isChecked on every pack without deleting anything, redraws, and restores the edit icon.
     * Callers use the result to consume a back action.
     */
    private boolean exitSelectionMode() {
        if (adapter.selectionMode) {
            adapter.selectionMode = !adapter.selectionMode;
            for (int i = 0; i < adapter.packs.length(); i++) {
                JSONObject pack = adapter.packs.optJSONObject(i);
                if (pack != null)
                    JsonUtils.putObject(pack, "isChecked", false);
            }
            adapter.notifyDataSetChanged();
            mNavigationView.setSettingsIcon(ThemeHelper.getThemedIcon("edit_icon"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits the array into checked packs, each deleted through userManager with its id collected,
     * and unchecked packs kept in order in tmpArray. Null entries are dropped. For example, with
     * three packs and only the middle one checked: one delete call, ids [middle id], and two packs
     * remain. The event is tracked even when no ids were collected.
     */
    public void removeCheckedPacks(JSONArray packages) {
        if (packages != null) {
            JSONArray tmpArray = new JSONArray();
            ArrayList<String> deletedIds = new ArrayList<>();
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pack = packages.optJSONObject(i);
                if (pack != null) {
                    if (pack.has("isChecked") && pack.optBoolean("isChecked")) {
                        ServiceManager.getInstance().userManager.deletePackWithPermission(pack);
                        deletedIds.add(pack.optString("id"));
                    } else {
                        tmpArray.put(pack);
                    }
                }
            }
            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY_SETTINGS_DELETE", deletedIds.toArray(new String[deletedIds.size()]));
            setPacks(tmpArray);
        }
    }

    /**
     * Offsets the list 56dp from the top and 16dp from the start edge. Cells themselves start at
     * 0, so this inset is the only start gap.
     */
    protected void applyRecyclerLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(56);
        params.setMarginStart(dpToPx(16));
        recyclerView.setLayoutParams(params);
    }

    /**
     * The adapter keeps the given array itself, not a copy, so later isChecked edits land in the
     * caller's objects.
     */
    public void setPacks(JSONArray packages) {
        for (int i = 0; i < packages.length(); i++) {
            packs.add(JsonUtils.getJsonObjectAt(packages, i));
        }
        if (adapter != null) {
            adapter.packs = packages;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps in a new adapter that carries the same array, which makes RecyclerView create fresh
     * cells; their initContext then reads the current theme colours. The new adapter starts with
     * selectionMode false, but any isChecked flags stay on the objects.
     */
    protected void refreshPacks() {
        if (adapter != null && adapter.packs != null) {
            JSONArray jsonArray = adapter.packs;
            createAdapter();
            adapter.packs = jsonArray;
            adapter.notifyDataSetChanged();
        }
    }

    protected void createAdapter() {
        adapter = new StickerPackAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onBackPressed() {
        // While editing, back only leaves edit mode; otherwise the parent handles it.
        if (exitSelectionMode()) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onNavBarClick(int imageId, JSONObject data) {
        // 0 is the back button; 13 toggles edit mode
        if (imageId == 0 && exitSelectionMode()) {
            return;
        }
        // The parent handles every other id, and also the back id when edit mode is off.
        super.onNavBarClick(imageId, data);
        // The first tap on the settings button enters selection mode. The second tap, with the
        // delete icon showing, commits the deletion.
        if (imageId == 13) {
            adapter.selectionMode = !adapter.selectionMode;
            if (adapter.selectionMode) {
                adapter.notifyDataSetChanged();
                mNavigationView.setSettingsIcon(ThemeHelper.getThemedIcon("delete_icon"));
            } else {
                // selectionMode is already false here, so the redraw triggered by setPacks binds
                // cells without checkboxes.
                removeCheckedPacks(adapter.packs);
                mNavigationView.setSettingsIcon(ThemeHelper.getThemedIcon("edit_icon"));
            }
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Rebuilds the cells so the fonts and colours set in their initContext follow the new
        // theme.
        refreshPacks();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Rebuilds the nav bar each time the view appears: the back button, a settings button
        // showing the edit icon, and the title.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.showSettingsButtonAt(dpToPx(8), ThemeHelper.getThemedIcon("edit_icon"));
        mNavigationView.setTitleWithFlag(localize("my_stickers_packs"), true);
        mNavigationView.setTitleFont(8, 20);
        // Cells are rebound only when the appearance is animated.
        if (animated) adapter.notifyDataSetChanged();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    /**
     * Turns each entry of packs into a StickerPackCell. selectionMode is read both here and by
     * each cell's setData, which uses it to dim paid packs.
     */
    public class StickerPackAdapter extends RecyclerView.Adapter<StickerPackAdapter.StickerPackViewHolder> {

        JSONArray packs;
        boolean selectionMode = false;

        @Override
        public void onBindViewHolder(@NonNull StickerPackViewHolder holder, int position) {
            // optJSONObject gives null for a missing or non-object entry; the cell then keeps null
            // data and only lays itself out again.
            JSONObject pack = packs.optJSONObject(position);
            // Must come before setData, because setData checks checkView.isHidden() to decide on
            // the update button, and layoutViews3 uses it for the start offset.
            holder.cell.setSelectionVisible(selectionMode);
            holder.cell.setData(pack);
        }

        @Override
        public int getItemCount() {
            // A null array shows as an empty list.
            if (packs == null) return 0;
            return packs.length();
        }

        @NonNull
        @Override
        public StickerPackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StickerPackViewHolder(new StickerPackCell(parent.getContext()));
        }

        public class StickerPackViewHolder extends RecyclerView.ViewHolder {
            protected StickerPackCell cell;

            public StickerPackViewHolder(View itemView) {
                super(itemView);
                cell = (StickerPackCell) itemView;
            }
        }
    }

    /**
     * Sticker pack cell used by MyStickerPacksView.
     * Extends StickerItemView with selection checkbox and update button.
     */
    public class StickerPackCell extends StickerItemView {
        protected IconView checkView;
        protected PrimaryButton updateButton;

        public StickerPackCell(@NonNull Context context) {
            super(context);
        }

        private void applyTextStyles() {
            applyFont(titleLabel, Typeface.NORMAL, 16, getColor("text_color"));
            applyFont(priceLabel, Typeface.NORMAL, 12, getColor("yalla_light_gray_text"));
        }

        /**
         * checkView and updateButton are added before super.initContext, so the parent's views are
         * added after them and draw on top of them in this FrameLayout.
         */
        @Override
        protected void initContext(Context context) {
            // Add checkbox (hidden by default)
            checkView = new IconView(context);
            addView(checkView);
            checkView.hide();

            // Update button, added before the parent's views
            updateButton = new PrimaryButton(context);
            updateButton.setText(localize("update").toUpperCase());
            updateButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView button) {
                    // The update button opens the same pack page as a row tap, using the cell's
                    // current data.
                    StickerPackView stickerPackView = new StickerPackView(getContext());
                    stickerPackView.setPackageData(data);
                    setNavigationViewItemState(stickerPackView, true);
                }
            });
            addView(updateButton);

            // Parent creates the shared views (labels, buttons, etc.)
            super.initContext(context);

            // This cell has no purchase button
            purchaseButton.removeFromParent();

            applyTextStyles();
            layoutViews3();
        }

        @Override
        protected void onDownloadTap() {
            // setData disables cells of paid packs during edit mode, so their download taps are
            // ignored here.
            if (!isEnabled()) return;
            super.onDownloadTap();
        }

        /**
         * Works in px converted from dp. The row is 80 + 16 = 96dp tall, and height = 16 + 22 =
         * 38dp is the slot given to the checkbox or the update button. With the checkbox showing,
         * the logo starts at 38dp and the text at 38 + 96 = 134dp; without it they start at 0 and
         * 96dp.
         */
        @Override
        protected void layoutViews3() {
            int downloadSize = dpToPx(22);
            int xmargin = dpToPx(80);
            int circleSize = dpToPx(62);
            int halfMargin = dpToPx(10);
            int margin = dpToPx(16);
            int separatorHeight = getSeparatorHeight();
            int height = margin + downloadSize;

            int updateButtonWidth = dpToPx(100);
            int updateButtonHeight = downloadSize + halfMargin;

            int cellHeight = xmargin + margin;
            int downloadProgressSize = dpToPx(45);
            int downloadButtonSize = dpToPx(20);

            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
            int leftMargin = 0;

            int circleTop = margin;

            // Checkbox on start
            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(downloadSize, downloadSize);
            checkParams.topMargin = margin;
            checkParams.bottomMargin = halfMargin;
            checkParams.setMarginStart(0);
            checkParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            checkView.setLayoutParams(checkParams);

            if (!checkView.isHidden()) {
                leftMargin += height;
            }

            int rightMargin = 0;
            // With the update button hidden, the text's end margin is 45dp plus a quarter of 10dp,
            // about 50dp, leaving room for the download control; with it shown, the margin is
            // 38dp.
            if (updateButton.isHidden()) {
                rightMargin += downloadProgressSize + halfMargin / 2;
            } else {
                rightMargin += height;
            }

            // Layout iconView (logo) in start
            FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(xmargin, xmargin);
            imageLayout.topMargin = circleTop;
            imageLayout.setMarginStart(leftMargin);
            stickerCard.setLayoutParams(imageLayout);
            stickerCard.setBorderedCircle(xmargin, circleSize, 0, getColor("attachment_container_bg"), dpToPx(2));

            // Text container
            FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            textLayout.gravity = Gravity.CENTER_VERTICAL;
            textLayout.topMargin = halfMargin;
            textLayout.setMarginStart(leftMargin + cellHeight);
            textLayout.setMarginEnd(rightMargin);
            textContainer.setLayoutParams(textLayout);
            textContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            // Title
            LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            titleLabel.setLayoutParams(titleLayout);

            // Price
            LinearLayout.LayoutParams priceLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            priceLabel.setLayoutParams(priceLayout);

            // Update button
            FrameLayout.LayoutParams updateLayout = new FrameLayout.LayoutParams(updateButtonWidth, updateButtonHeight);
            updateLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            updateLayout.setMarginEnd(margin);
            updateButton.setLayoutParams(updateLayout);

            // Download button
            FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(downloadProgressSize, downloadProgressSize);
            buttonLayout.topMargin = margin;
            buttonLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            buttonLayout.setMarginEnd(dpToPx(11));
            downloadButton.setLayoutParams(buttonLayout);
            downloadButton.setIconSize(downloadButtonSize, downloadButtonSize, Gravity.CENTER);

            // Check icon
            FrameLayout.LayoutParams chevronLayout = new FrameLayout.LayoutParams(
                    downloadButtonSize + halfMargin,
                    downloadButtonSize + halfMargin
            );
            chevronLayout.setMarginEnd(dpToPx(16));
            chevronLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            checkIcon.setLayoutParams(chevronLayout);

            // The progress ring is 50dp, 5dp larger than the 45dp download button it shares the
            // end position with.
            int downloadProgressSize2 = dpToPx(50);
            FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(downloadProgressSize2, downloadProgressSize2);
            progressLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            progressLayout.setMarginEnd(dpToPx(11));
            downloadProgress.setLayoutParams(progressLayout);
            downloadProgress.setRingDimensions(50, 5, 10);
            downloadProgress.setCirclePaintColor(Color.TRANSPARENT);

            // Separator
            FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
            dividerParams.gravity = Gravity.BOTTOM;
            // The separator starts at 16*2 + 80 = 112dp whether or not the checkbox is shown.
            dividerParams.setMarginStart(margin * 2 + xmargin);
            separator.setLayoutParams(dividerParams);
        }

        public void setSelectionVisible(boolean visible) {
            if (visible) {
                checkView.show();
            } else {
                checkView.hide();
            }
        }

        /**
         * Callers must set checkbox visibility first, as onBindViewHolder does. This method sets
         * the checkbox icon, lets the parent fill the shared views, and then overrides the price
         * text, enabled state and update button.
         */
        @Override
        public void setData(JSONObject stickerPack) {
            data = stickerPack;
            if (data != null) {

                // Set checkbox icon
                boolean isChecked = data.has("isChecked") && data.optBoolean("isChecked");
                if (isChecked) {
                    checkView.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
                } else {
                    checkView.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
                }

                // Call parent setData to handle icon, title, etc.
                super.setData(stickerPack);

                // Price and button state for this cell, set after the parent's setData
                boolean onlyRewards = data.optString("type").equals("REWARDS");
                String price = data.optString("price");
                boolean isFree = price.isEmpty() || price.equalsIgnoreCase("0");

                // Cells are recycled, so the enabled state is reset first; otherwise a cell dimmed
                // for a paid pack would stay dimmed when rebound to a free one.
                setEnabled(true);
                setAlpha(1f);
                downloadButton.setEnabledAnimated(true);

                if (onlyRewards) {
                    priceLabel.setText(localize("reward"));
                } else {
                    // In edit mode paid packs are disabled and drawn at half alpha, matching the
                    // tap handler's refusal to check them.
                    if (!isFree && MyStickerPacksView.this.adapter != null && MyStickerPacksView.this.adapter.selectionMode) {
                        setEnabled(false);
                        setAlpha(0.5f);
                        downloadButton.setEnabledAnimated(false);
                    }

                    // Worked cases: price "0" shows the localized free text, and "1.99" with
                    // currency "USD" shows "USD 1.99".
                    if (price.equalsIgnoreCase("0")) {
                        price = localize("free");
                    } else if (!data.optString("currency").isEmpty()) {
                        price = data.optString("currency") + " " + price;
                    }
                    priceLabel.setText(price);

                    // For paid packs the label and product id go to BillingManager.showPrice; the
                    // "productId" key is preferred over "product_id".
                    if (!isFree) {
                        String productId = data.optString("productId");
                        if (productId.isEmpty()) {
                            productId = data.optString("product_id");
                        }
                        BillingManager.getInstance().showPrice(priceLabel, productId);
                    }
                }

                // Check for updates
                int packId = data.optInt("id");
                int newVersion = data.optInt("version");

                JSONObject detail = JsonUtils.parseJsonObject(PrefsStore.getString("STICKER_PACK_DETAIL_" + packId));
                if (detail != null && checkView.isHidden() &&
                        detail.has("version") && detail.optInt("version") < newVersion) {
                    updateButton.show();
                    downloadButton.hide();
                } else {
                    updateButton.hide();
                }
            }

            // Runs even for null data, because the margins depend on the checkbox and update
            // button visibility just set.
            layoutViews3();
        }
    }
}
