/*
 * Shows a horizontally scrolling row of category pills built from a JSONArray of item objects.
 * Each object's "isSelected" flag is the only selection state, and MenuItemView reads it on every
 * bind to pick its colors. New data comes in through setMenuArray or setData, and the adapter is
 * pointed at the same array before notifyDataSetChanged. selectById, selectPosition and, when
 * singleSelect is on, taps rewrite the flags across the whole array, refresh the adapter and
 * smooth-scroll to the chosen index. Taps and selectPosition also hand the chosen object to
 * selectionListener.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.Logger2;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.common.BadgeView;
import com.ixnenex.utils.MainThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryMenuView extends BaseView
{
    private MenuAdapter adapter;
    protected RecyclerView menuList;
    /**
     * Holds the current items. getMenuArray fills it with an empty array the first time it is
     * needed, and the adapter holds the same reference, so flag edits made here show on the next
     * bind.
     */
    private JSONArray menuArray;
    /**
     * Minimum pill width, compared in layoutItem against measured pixel widths; 0 means pills size
     * to their text. It only affects items laid out after it changes, such as on the next bind.
     */
    public int itemWidth = 0;
    private LinearLayoutManager layoutManager;
    public MenuSelectionListener selectionListener;
    /**
     * When true, a tap marks only the tapped item selected; when false, taps leave the flags alone
     * but still scroll and notify.
     */
    public boolean singleSelect;
    /**
     * Called by the layout manager after each completed layout pass, with that pass's state.
     */
    public LayoutCompletedListener layoutListener;

    public interface MenuSelectionListener {
        void onSelected(JSONObject item);
    }

    /**
     * Does not apply the array in the caller's frame: the swap and refresh are handed to
     * postToMainThread and done by applyMenuArray.
     */
    public void setMenuArray(JSONArray ar)
    {
        postToMainThread(() -> applyMenuArray(ar));
    }

    private void applyMenuArray(JSONArray ar)
    {
        menuArray = ar;
        refreshAdapter();
    }

    /* --------------------------------------------------------------------
     * Refresh adapter's data
     * ------------------------------------------------------------------- */
    private void refreshAdapter()
    {
        // getMenuArray is used rather than the field, so the adapter gets an empty array instead
        // of null before data arrives; notifyDataSetChanged then rebinds every pill, which reruns
        // setData and its colors.
        adapter.menuArray = getMenuArray();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        menuList = new RecyclerView(context);
        // Subclassed only to hook onLayoutCompleted, so layoutListener learns when item views have
        // their positions, for example before calling getChildViewAt.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                if (layoutListener != null) layoutListener.onLayout(state);
            }
        };
        menuList.setLayoutManager(layoutManager);
        menuList.setClipChildren(false);
        menuList.setClipToOutline(false);
        adapter = new MenuAdapter();
        menuList.setAdapter(adapter);
        // RecyclerTouchListener reports taps with the adapter position; long presses do nothing.
        menuList.addOnItemTouchListener(new RecyclerTouchListener(context, menuList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter != null) {
                    // Marks the tapped index selected and clears every other entry, then rebinds
                    // so the colors follow; tapping 2 in a list of 4 leaves only item 2 with
                    // isSelected true.
                    if (singleSelect) {
                        MenuItemView cell = (MenuItemView) view;
                        JSONArray array = getMenuArray();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            try {
                                if (i == position) { item.put("isSelected", true); }
                                else {item.put("isSelected", false); }
                            } catch (JSONException exc) {
                                Logger2.logException(exc);
                            }
                        }
                        refreshAdapter();
                    }
                    // Scrolling and the listener call happen whether or not singleSelect is on;
                    // the listener gets the adapter's object at that position, or null if the
                    // position is past the end.
                    menuList.smoothScrollToPosition(position);
                    if (selectionListener != null) {
                        selectionListener.onSelected(adapter.getMenuItem(position));
                    }
                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        this.addView(menuList);
        setBackgroundColor(getColor("app_bg"));
        layoutMenu();
    }

    /**
     * Matches on the "id" string ignoring case, so an id of "News" selects an item whose id is
     * "news". Every entry that does not match is cleared, so an unknown id leaves nothing selected
     * and skips the scroll but still refreshes. If several items share the id, all are selected
     * and the scroll goes to the last one. A null item, or one without "id", changes nothing, and
     * selectionListener is never called here.
     */
    public void selectById(JSONObject item)
    {
        if (item != null && item.has("id")) {
            JSONArray array = getMenuArray();
            int idx = -1;
            for (int i = 0; i < array.length(); i++) {
                JSONObject menuItem = array.optJSONObject(i);
                try {
                    if (item.optString("id").equalsIgnoreCase(menuItem.optString("id"))) {
                        idx = i;
                        menuItem.put("isSelected", true);
                    } else {
                        menuItem.put("isSelected", false);
                    }
                } catch (JSONException exc) {
                    Logger2.logException(exc);
                }
            }
            if (idx > -1) menuList.smoothScrollToPosition(idx);
            refreshAdapter();
        }
    }

    /**
     * Negative positions are ignored; used by postScrollToPosition.
     */
    private void scrollToPosition(int pos)
    {
        if (pos > -1) menuList.smoothScrollToPosition(pos);
    }

    /**
     * Binds each JSON object in its own menuArray reference to a MenuItemView; every cell uses the
     * same view type.
     */
    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        JSONArray menuArray;

        public class MenuViewHolder extends RecyclerView.ViewHolder {
            protected MenuItemView item;
            public MenuViewHolder(View view) {
                super(view);
                item = (MenuItemView) view;
            }
        }
        /**
         * Returns null when there is no array or the index is past the end; optJSONObject also
         * gives null for a negative index or an entry that is not an object.
         */
        public JSONObject getMenuItem(int index) {
            if (this.menuArray != null && index < this.menuArray.length())
                return this.menuArray.optJSONObject(index);
            return null;
        }
        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, int i) {
            if (menuArray != null) {
                JSONObject item = menuArray.optJSONObject(i);
                holder.item.setData(item);
            }
        }
        @Override
        public int getItemCount() {
            return (menuArray == null) ? 0 : menuArray.length();
        }
        @NonNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MenuViewHolder(new MenuItemView(parent.getContext()));
        }
    }

    /**
     * Never returns null: with no data yet it stores a new empty array in the field, and later
     * calls share that instance until setMenuArray replaces it.
     */
    public JSONArray getMenuArray() {
        if (menuArray != null)
           return menuArray;
        else
           return menuArray = new JSONArray();
    }

    /**
     * One pill: a centered label with a rounded GradientDrawable behind it, plus a BadgeView that
     * exists only while the bound item is flagged "isNew".
     */
    private class MenuItemView extends BaseView {
        private TextView label;
        private GradientDrawable background;
        public MenuItemView(@NonNull Context context) {
            super(context);
        }
        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            label = new TextView(context);
            this.addView(label);
            applyFont(label, 2, 14, getColor("white"));
            background = new GradientDrawable();
            background.setStroke(dpToPx(1), getColor("unselected_category_text"));
            background.setColor(getColor("status_bar_bg"));
            label.setBackground(background);
            setClipChildren(false);
            setClipToOutline(false);
        }
        /**
         * Resets the stroke to the unselected color and the fill to status_bar_bg whatever the
         * selection. The owning view's onThemeChanged then calls notifyDataSetChanged, and the
         * rebind through setData puts back the selected or unselected colors.
         */
        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            label.setTextColor(getColor("white"));
            background.setStroke(dpToPx(1), getColor("unselected_category_text"));
            background.setColor(getColor("status_bar_bg"));
            label.setBackground(background);
        }
        @Override
        public void setData(JSONObject obj)
        {
            data = obj;
            // Label text comes from "name". If "name" is an object, its "ar" value is used in an
            // RTL layout when that value is non-empty, and "en" otherwise. If "name" is a plain
            // value, that value is used. With no "name", "title" is used, and with neither the
            // label is empty. For example, {"name":{"en":"sports","ar":""}} shows the "en" text
            // even in RTL.
            String name = "";
            if (data.has("name")) {
                if (data.opt("name") instanceof JSONObject) {
                    JSONObject nameObj = data.optJSONObject("name");
                    if (nameObj != null) {
                        if (isRtlLayout() && !nameObj.optString("ar").isEmpty())
                            name = nameObj.optString("ar");
                        else
                            name = nameObj.optString("en");
                    }
                } else {
                    name = data.optString("name");
                }
            } else if (data.has("title")) {
                name = data.optString("title");
            }
            label.setText(CommonUtils.capitalize(name));

            // Selected pills get a gochat_blue fill and stroke. Others get a menu_item_bg fill and
            // use unselected_category_text for both stroke and text. Both branches set every color
            // because recycled cells keep the previous item's look.
            if (obj.optBoolean("isSelected")) {
                background.setStroke(dpToPx(1), getColor("gochat_blue"));
                background.setColor(getColor("gochat_blue"));
                label.setTextColor(getColor("selected_category_text"));
            } else {
                background.setStroke(dpToPx(1), getColor("unselected_category_text"));
                background.setColor(getColor("menu_item_bg"));
                label.setTextColor(getColor("unselected_category_text"));
            }

            // isNew builds the badge once and shows it, setting a count only when "count" is
            // present. Otherwise any badge left from a recycled item is hidden, removed and
            // dropped, so the next isNew item builds a fresh one.
            if (obj.optBoolean("isNew")) {
                ensureBadge();
                if (obj.has("count"))
                    badge.setBadgeCount(obj.optInt("count"));
                badge.show();
            } else if (badge != null) {
                badge.hide();
                this.removeView(badge);
                badge = null;
            }
            // Lays out again after the text changes, because the pill width comes from the label's
            // measured width.
            layoutItem();
        }

        private void ensureBadge()
        {
            // layoutItem positions the badge only when it exists, so it runs again right after the
            // badge is added.
            if (badge == null) {
                badge = new BadgeView(getContext());
                this.addView(badge);
                layoutItem();
            }
        }

        private BadgeView badge;

        /**
         * Pill width is the label's natural measured width (measure(0,0) passes unspecified specs)
         * plus 16dp on each side, raised to itemWidth when that is set and larger. With 16dp at
         * 32px, a 90px label gives 154px, and an itemWidth of 200 makes it 200. The label is 28dp
         * high with 10dp corners, centered in a 48dp-high item of the same width.
         */
        private void layoutItem()
        {
            int height = dpToPx(28);
            int radius = dpToPx(10);
            int padding = dpToPx(16);
            label.measure(0, 0);
            int width = label.getMeasuredWidth() + padding * 2;
            if (itemWidth != 0) width = Math.max(width, itemWidth);
            FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(width, height);
            ll.gravity = Gravity.CENTER;
            label.setLayoutParams(ll);
            label.setGravity(Gravity.CENTER);
            background.setCornerRadius(radius);

            if (badge != null) {
                ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                ll.gravity = Gravity.TOP | Gravity.START;
                ll.topMargin = dpToPx(6);
                // A start margin of the width minus 8dp puts the badge's start edge 8dp inside the
                // pill's end. At 6dp from the item's top it sits above the pill, which starts 10dp
                // down in the 48dp item.
                ll.setMarginStart(width - (padding / 2));
                badge.setLayoutParams(ll);
            }

            ll = new FrameLayout.LayoutParams(width, dpToPx(48));
            // An 8dp margin on each side leaves 16dp between neighbouring pills.
            ll.leftMargin = ll.rightMargin = padding / 2;
            this.setLayoutParams(ll);
        }
    }

    /**
     * Splits the screen width, minus padding on both sides and the gaps between items, evenly
     * across visibleItems. With a 1080 screen, padding 24, gap 16 and 4 items, that is (1080 - 48
     * - 48) / 4 = 246, and integer division drops any remainder. Zero or negative visibleItems
     * resets to text-sized pills.
     */
    public void computeItemWidth(int visibleItems, int hGap, int containerPadding)
    {
        // Usable width inside the RecyclerView padding
        if (visibleItems <= 0) { itemWidth = 0; return; }
        itemWidth = (getScreenWidth() - (containerPadding * 2) - ((visibleItems - 1) * hGap)) / visibleItems;
    }

    /**
     * index counts the child views currently attached to the layout manager, not adapter
     * positions, so after scrolling, index 0 is the first attached pill. An out-of-range index or
     * a missing layout manager gives null.
     */
    public View getChildViewAt(int index)
    {
        if (layoutManager == null) return null;
        int count = layoutManager.getChildCount();
        if (index < 0 || index >= count) return null;
        try { return layoutManager.getChildAt(index); }
        catch (Exception exc) { Logger2.logException(exc); return null; }
    }

    public CategoryMenuView(@NonNull Context context) {
        super(context);
    }

    /**
     * Rebinding every item lets each MenuItemView's setData reapply theme colors for its selection
     * state.
     */
    @Override
    public void onThemeChanged(String theme)
    {
        setBackgroundColor(getColor("app_bg"));
        adapter.notifyDataSetChanged();
    }

    /**
     * The list fills this view, inset 8dp on the start side.
     */
    public void layoutMenu()
    {
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ll.setMarginStart(dpToPx(8));
        menuList.setLayoutParams(ll);
    }

   /* ----------------------------------------------------------------------------
    * Handle category menu selections.
    * -------------------------------------------------------------------------- */
    public void selectPosition(int index)
    {
        // Unlike tap handling, this ignores singleSelect and always rewrites the flags; with no
        // array set it does nothing at all. An index outside the array clears every flag, and the
        // listener then receives null from getMenuItem.
        if (menuArray == null) return;
        JSONArray items = menuArray;
        int i = 0;
        JSONObject item;
        while (i < items.length()) {
            item = items.optJSONObject(i);
            try {
                if (i == index) {
                    item.put("isSelected", true);
                }
                else {
                    item.put("isSelected", false);
                }
            } catch (JSONException exc) {
                Logger2.logException(exc);
            }
            i++;
        }
        refreshAdapter();
        menuList.smoothScrollToPosition(index);
        if (selectionListener != null) {
            item = adapter.getMenuItem(index);
            selectionListener.onSelected(item);
        }
    }

    @Override
    public void setData(JSONObject data)
    {
        super.setData(data);
        // Only a present "menuArray" array replaces the items; a missing or non-array value keeps
        // the current list.
        JSONArray ar = data.optJSONArray("menuArray");
        if (ar != null) setMenuArray(ar);
    }

    /**
     * Reverses the order in which the layout manager places items; the adapter's order and
     * positions stay as in the array.
     */
    public void setReverseLayout(boolean rtl) {
        layoutManager.setReverseLayout(rtl);
    }

    /**
     * Runs the scroll through MainThread.INSTANCE.run rather than directly; scrollToPosition
     * ignores negative positions.
     */
    public void postScrollToPosition(int pos) {
        MainThread.INSTANCE.run(() -> scrollToPosition(pos));
    }

    @Override
    public void hide() {
        super.hide();
    }

    public interface LayoutCompletedListener { void onLayout(RecyclerView.State state); }
}
