/*
 * Shows a list of choices from a field's "enumeratedValues.enumeratedValueInfo" array, with one
 * choice selected at a time. setData gives the adapter its JSON array and sets the title from
 * "fieldLabel". A tap on a row replaces the selection with that row's object, writes an
 * "isSelected" flag into every item so the cells can show a check icon, and reports the new
 * selection to selectionListener. The done button reports the current selection again and then
 * sets the navigation flag. The adapter's items and selectedItems are shared by the list, the tap
 * handler and the done button.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.polls.cells.PollCell;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnumeratedValuesView extends NavBarMenuView {
    /**
     * Receives the selection as an array, which in this class holds at most one item when set by a
     * tap.
     */
    public interface SelectionListener {
        void onSelected(JSONArray selectedItems);
    }
    protected PrimaryButton doneButton;
    protected RecyclerView recyclerView;
    protected ItemAdapter adapter;
    public SelectionListener selectionListener;
    /**
     * Stays null until a row is tapped or setSelectedItems is called, so the done button can
     * report null.
     */
    protected JSONArray selectedItems;

    /**
     * Builds a new adapter over the same items, so the RecyclerView creates fresh cells that read
     * the current theme colours instead of reusing the old ones. Nothing happens before data is
     * set.
     */
    private void refreshAdapter() {
        if (adapter != null && adapter.items != null) {
            JSONArray currentItems = adapter.items;
            createAdapter();
            setDataSource(currentItems);
        }
    }

    private void createAdapter() {
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Unlike the null check in refreshAdapter, a null array is stored as is and the list then
     * shows zero rows.
     */
    private void setDataSource(JSONArray data) {
        adapter.items = data;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        createAdapter();
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only cells that extend BaseView carry the row's JSON object, and rows whose data
                // is null are ignored.
                if (view instanceof BaseView) {
                    JSONObject item = ((BaseView)view).getData();
                    if (item != null) {
                        // A new one-item array replaces any earlier selection, which makes the
                        // list single-choice.
                        selectedItems = new JSONArray();
                        selectedItems.put(item);
                        // Marks the items before the listener runs, so the list already shows the
                        // check when the callback fires.
                        setSelectedItems(selectedItems);
                        if (selectionListener != null) {
                            selectionListener.onSelected(selectedItems);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        addView(recyclerView);

        doneButton = new PrimaryButton(context);
        doneButton.setText(localize("done"));
        doneButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                if (selectionListener != null) {
                    selectionListener.onSelected(selectedItems);
                }
                // The selection is reported before the navigation flag is set, so the listener
                // sees it while this view is still current.
                setNavigationFlag(true);
            }
        });
        applyFont(doneButton.getLabel(), 2, 17, getColor("white"));
        addView(doneButton);
        layoutViews();
    }


    /**
     * Only resets the flags on the adapter's items; it neither redraws the list nor touches
     * selectedItems.
     */
    public void clearSelection() {
        JSONArray items = adapter.items;
        if (items != null && items.length() > 0) {
            int dataLength = items.length();
            for (int i = 0; i < dataLength; i++) {
                JSONObject object = items.optJSONObject(i);
                JsonUtils.putObject(object, "isSelected", false);
            }
        }
    }

    /**
     * Two items match when their "value" strings are equal, ignoring case, so a list item matches
     * a selected copy even if it is a different object.
     */
    public boolean containsItem(JSONObject item) {
        if (item == null) {
            return false;
        }
        if (selectedItems == null || selectedItems.length() <= 0) {
            return false;
        }
        int dataLength = selectedItems.length();
        for (int i = 0; i < dataLength; i++) {
            JSONObject object = selectedItems.optJSONObject(i);
            if (object != null && object.optString("value").equalsIgnoreCase(item.optString("value"))) {
                return true;
            }
        }
        return false;
    }


    protected void layoutViews() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = dpToPx(56);
        int buttonHeight = dpToPx(50);
        // room for the done button and its margins
        layoutParams.bottomMargin = dpToPx(24 + 50 + 24);
        recyclerView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        layoutParams.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER;
        // The button's 50dp height, with 24dp below it and a 24dp gap above it, fills the 98dp
        // bottom margin kept free under the list.
        layoutParams.bottomMargin = dpToPx(24);
        layoutParams.setMarginStart(dpToPx(24));
        layoutParams.setMarginEnd(dpToPx(24));
        doneButton.setLayoutParams(layoutParams);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        if (doneButton != null) {
            doneButton.onThemeChanged(themeName);
        }
        // The adapter is rebuilt so the row separators and labels are drawn again in the new
        // theme.
        refreshAdapter();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {
            String fieldLabel = data.optString("fieldLabel");
            if (mNavigationView != null) {
                mNavigationView.setTitleWithFlag(fieldLabel, true);
            }
            JSONObject enumeratedValues = data.optJSONObject("enumeratedValues");
            if (enumeratedValues != null) {
                JSONArray enumeratedValueInfo = enumeratedValues.optJSONArray("enumeratedValueInfo");
                // A missing "enumeratedValueInfo" array gives null here, which empties the list.
                setDataSource(enumeratedValueInfo);
            }
        }
    }

    /**
     * Needs the adapter from initContext. Each item is flagged true or false according to
     * containsItem, and then every row is rebound.
     */
    public void setSelectedItems(JSONArray currentItems) {
        this.selectedItems = currentItems;
        clearSelection();
        JSONArray items = adapter.items;
        if (items != null && items.length() > 0) {
            int dataLength = items.length();
            for (int i = 0; i < dataLength; i++) {
                JSONObject object = items.optJSONObject(i);
                if (containsItem(object)) {
                    JsonUtils.putObject(object, "isSelected", true);
                } else {
                    JsonUtils.putObject(object, "isSelected", false);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        // The title is set again on each appearance from the data the base class kept, so it also
        // shows when setData ran while mNavigationView was still null.
        if (data != null) {
            mNavigationView.setTitleWithFlag(data.optString("fieldLabel"), true);
        }
    }

    public EnumeratedValuesView(@NonNull Context context) {
        super(context);
    }


    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        public JSONArray items;

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            protected ItemCell cell;

            public ItemViewHolder(View view) {
                super(view);
                cell = (ItemCell) view;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // An entry that is not an object leaves the recycled holder showing the row it last
            // displayed.
            JSONObject object = items.optJSONObject(position);
            if (object != null) {
                holder.cell.setData(object);
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemCell cell = new ItemCell(getContext());
            return new ItemViewHolder(cell);
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.length() : 0;
        }
    }

    public class ItemCell extends PollCell {
        protected View separator;
        public ItemCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // The separator is added before the base cell builds its children, so it is drawn
            // below them, since a FrameLayout draws its children in the order they were added.
            separator = new View(context);
            separator.setBackgroundColor(getColor("gochat_separator"));
            addView(separator);

            super.initContext(context);
            // Clears the fill and sets the stroke width to zero, so rows show as flat list items
            // rather than outlined cells.
            if (background != null) {
                background.setColor(Color.TRANSPARENT);
                background.setStroke(0, Color.TRANSPARENT);
            }
            label.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        }
        @Override
        protected void layoutViews() {
            super.layoutViews();
            // A full-width line at the bottom of the row, inset 16dp from the start edge.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            params.gravity = android.view.Gravity.BOTTOM;
            params.setMarginStart(dpToPx(16));
            separator.setLayoutParams(params);
        }

        @Override
        public void onThemeChanged(String themeName) {
            super.onThemeChanged(themeName);
            separator.setBackgroundColor(getColor("gochat_separator"));
        }

        @Override
        public void setData(JSONObject data) {
            // The check icon is hidden first so a recycled cell never keeps the previous row's
            // check. It is shown again only when "isSelected" is true, and a missing flag counts
            // as false.
            checkIcon.setVisibility(GONE);
            this.data = data;
            if (data != null) {
                String text = data.optString("label");
                label.setText(text);
                boolean isSelected = data.optBoolean("isSelected");
                if (isSelected) {
                    checkIcon.setVisibility(VISIBLE);
                }
            }
        }

        @Override
        public int getDefaultLabelHeight() {
            return dpToPx(50);
        }
    }
}
