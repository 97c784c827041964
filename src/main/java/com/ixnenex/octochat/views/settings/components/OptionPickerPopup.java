/*
 * Builds a PopupItem that lists its options as a vertical RecyclerView of radio-style rows and
 * closes on the first tap. Options arrive either as a JSON array through withOptionArray, or as
 * plain keys through withOptionKeysSelected, which builds id/name objects. Both paths hand the
 * array to OptionAdapter and set the list height to the count times IconRow.rowHeightDp. A tap
 * toggles the row, stores its data as selectedOption, removes the popup and calls onItemSelected;
 * the cancel button removes the popup, sends CLOSE_KEYBOARD and calls onItemCancelled.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import org.json.JSONArray;
import org.json.JSONObject;

import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

public class OptionPickerPopup extends PopupFactory.PopupItem {
    protected RecyclerView optionList;
    /**
     * This is the same array the adapter reads, so both are set together.
     */
    protected JSONArray options;
    protected JSONObject selectedOption;
    protected OptionAdapter adapter;

    private class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
        public JSONArray options;
        public boolean initialized = false;

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder optionViewHolder, int i) {
            // Each row renders its own JSON object through IconRow.setData, which reads name, icon
            // and isSelected.
            JSONObject option = options.optJSONObject(i);

            optionViewHolder.row.setData(option);
        }

        @Override
        public int getItemCount() {
            // There are zero rows until withOptionArray or withOptionKeysSelected supplies an
            // array.
            if (options == null) {
                return 0;
            }

            return options.length();
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new OptionViewHolder(new OptionRow(getContext()));
        }

        public class OptionViewHolder extends RecyclerView.ViewHolder {
            public OptionRow row;

            public OptionViewHolder(View itemView) {
                super(itemView);

                row = (OptionRow) itemView;
            }
        }

    }

    private class OptionRow extends IconRow {
        protected GradientDrawable background;
        protected boolean selected = false;

        public OptionRow(@NonNull Context context) {
            super(context);
        }


        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            // IconRow.initContext has already run this class's layoutViews, so this drawable
            // replaces the blue background set there.
            background = new GradientDrawable();

            iconView.setBackground(background);

            titleView.setText("option");
            hideSeparator();

            // onSelectionChanged uses background, so the unselected look is applied only after
            // background exists.
            selected = false;

            onSelectionChanged(selected);
        }

        @Override
        protected void layoutViews() {
            super.layoutViews();

            // override icon row layout
            FrameLayout.LayoutParams params;
            // The icon is 20dp square, drawn as a radio-style circle.
            int iconSize = dpToPx(20);
            params = new FrameLayout.LayoutParams(iconSize, iconSize);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            // The icon sits 15dp from the left edge.
            params.setMargins(dpToPx(15), 0, 0, 0);
            iconView.setLayoutParams(params);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setBackgroundColor(Color.BLUE);
        }

        @Override
        protected void onSelectionChanged(boolean isSelected) {
            // A 20dp corner radius on the 20dp icon makes a full circle. Selected fills it with
            // select_option; unselected is white with a track_off outline 4 pixels wide.
            if (isSelected) {
                selected = true;

                background.setColor(getColor("select_option"));
                background.setCornerRadius(dpToPx(20));
                background.setStroke(4, getColor("select_option"));
            } else {
                selected = false;

                background.setColor(Color.WHITE);
                background.setCornerRadius(dpToPx(20));
                background.setStroke(4, getColor("track_off"));
            }
        }

        public void toggleSelected() {
            selected = !selected;

            onSelectionChanged(selected);
        }
    }

    @Override
    protected void addButtons() {
        super.addButtons();

        // Dims the screen behind the popup with black at alpha 0x1e, which is about 12%.
        overlayView.setBackgroundColor(0x1e000000);

        // Stays hidden because a choice is made by tapping a row, not by confirming.
        confirmButton.setVisibility(View.INVISIBLE);

        // A new cancel button is added to buttonContainer, and both buttons get weight 0.5 so they
        // split the width.
        cancelButton = new com.ixnenex.octochat.core.components.LabeledButton(getContext());
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 0.5f;
        cancelButton.setLayoutParams(params);
        cancelButton.setText("CANCEL");
        cancelButton.setTextColor(getColor("gochat_blue"));

        buttonContainer.addView(cancelButton);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 0.5f;
        confirmButton.setLayoutParams(params);

        // Holds the popup so the listener below can refer to it, since this there means the
        // listener.
        OptionPickerPopup popup = this;

        cancelButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                PopupOverlay.getInstance().removePopup(popup);
                // The popup is removed and CLOSE_KEYBOARD is sent before the listener is told of
                // the cancel.
                NotificationHub.notifyEvent("CLOSE_KEYBOARD");

                if(popupListener!=null)
                {
                    popupListener.onItemCancelled(popup);
                }
            }
        });
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
    }

    @Override
    public JSONObject getSelectedOption() {
        return selectedOption;
    }

    @Override
    protected void setupList() {
        super.setupList();

        // left-align and vertically center the content
        contentLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        optionList = new RecyclerView(context);
        adapter = new OptionAdapter();


        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        optionList.setLayoutManager(layoutManager);
        optionList.setAdapter(adapter);

        OptionPickerPopup popup = this;

        optionList.addOnItemTouchListener(new RecyclerTouchListener(context, optionList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                OptionRow row = (OptionRow) view;

                // The row is toggled for feedback just before the popup closes.
                row.toggleSelected();

                JSONObject rowData = row.getData();

                // A row without data keeps the previous selectedOption.
                if (rowData != null) {
                    selectedOption = rowData;
                }

                // The popup is removed first, so onItemSelected runs with it already closed and
                // can read getSelectedOption.
                PopupOverlay.getInstance().removePopup(popup);

                if (popupListener != null) {
                    popupListener.onItemSelected(popup);
                }
            }

            @Override
            public void onItemLongClick(View view, int pos) {
            }
        }));

        listContainer.addView(optionList);
    }

    @Override
    public PopupFactory.PopupItem withOptionKeys(String[] array) {
        // Nothing is preselected when only keys are given.
        return withOptionKeysSelected(array, null);
    }

    @Override
    public PopupFactory.PopupItem withOptionArray(JSONArray options1) {
        // A null array keeps the current options and height.
        if (options1 == null) {
            return this;
        }

        options = options1;

        adapter.options = options;
        adapter.notifyDataSetChanged();

        LinearLayout.LayoutParams params;

        // Fixes the height to the full list: three options at 50dp give 150dp in pixels, so the
        // list does not scroll.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, options.length() * dpToPx(IconRow.rowHeightDp));
        optionList.setLayoutParams(params);

        return this;
    }

    @Override
    public PopupFactory.PopupItem withOptionKeysSelected(String[] array, String selectedOption1) {
        if (array == null) {
            return this;
        }

        // Replaces any earlier options with a new array built from the keys.
        options = new JSONArray();
        String k;
        JSONObject o;

        for (int i = 0; i < array.length; i++) {
            k = array[i];
            o = new JSONObject();

            // Example: keys a and b with selected b give {id a, name localize(a)} and {isSelected
            // true, id b, name localize(b)}.
            if (selectedOption1 != null) {
                if (selectedOption1.equals(k)) {
                    JsonUtils.putObject(o, "isSelected", true);
                }
            }

            JsonUtils.putString(o, "id", k);
            JsonUtils.putString(o, "name", localize(k));

            options.put(o);
        }

        adapter.options = options;
        adapter.notifyDataSetChanged();

        LinearLayout.LayoutParams params;

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, options.length() * dpToPx(IconRow.rowHeightDp));
        optionList.setLayoutParams(params);

        return this;
    }

    public OptionPickerPopup(@NonNull Context context) {
        super(context);
    }

}
