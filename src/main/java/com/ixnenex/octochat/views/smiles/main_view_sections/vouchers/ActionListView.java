/*
 * Shows a vertical list of tappable action rows built from a JSON array, followed by one extra
 * cancel row once data is set. setDataSource needs initContext to have created the adapter first.
 * It turns a coordinate triple into two map rows, or shows the remaining array entries as plain
 * rows, and stores the same array in both dataSource and adapter.items. Tapping the cancel row
 * dismisses the top popup, a row whose data has "x" opens a map at that point, and any other row
 * is treated as a phone number and opened in the dialer.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.CellListView.ItemSelectionListener;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.utils.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionListView extends BaseView {

    /**
     * Same array the adapter reads; the click handler compares tap positions against its length to
     * recognise the cancel row.
     */
    public JSONArray dataSource;
    protected RecyclerView list;
    protected ActionAdapter adapter;
    protected ItemSelectionListener delegate;

    /**
     * "x" holds the longitude and "y" the latitude, so they are passed to showMapLocation as (y,
     * x). A missing key gives NaN from optDouble.
     */
    private void openMap(JSONObject data) {

        Double lng = data.optDouble("x");
        Double lat = data.optDouble("y");
        ChatActionController.getInstance().showMapLocation(lat, lng);

    }

    /**
     * Reads the row's "value" text, removes every occurrence of the localized "call" text, trims
     * and prefills the dialer with a tel: URI. For example, if the localized word were "Call", the
     * value "Call 0401" becomes "tel:0401". ACTION_DIAL only prefills the number; it does not
     * place the call.
     */
    private void dialNumber(JSONObject item) {
        String phoneNum = JsonUtils.getStringSafe(item, "value");
        String call = this.localize("call");
        if(phoneNum.contains(call)) {
            phoneNum = phoneNum.replace(call,"");
        }

        String strUri = "tel:" + phoneNum.trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(strUri));
        ChatActionController.getInstance().getActivity().startActivity(intent);
    }

    /**
     * Builds the list, its adapter and a vertical LinearLayoutManager, then attaches a touch
     * listener that routes row taps. The adapter is created here, so setDataSource must not be
     * called before this runs.
     */
    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);

        list = new RecyclerView(context);

        adapter = new ActionAdapter();
        list.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layoutManager);

        addView(list);

        RecyclerTouchListener touchListener = new RecyclerTouchListener(context, list,
                new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // The adapter shows one row past the data, so a position equal to the data
                        // length is the cancel row. For example, two map rows sit at positions 0
                        // and 1 and the cancel row at 2.
                        if(position == dataSource.length()) {
                            PopupOverlay.getInstance().dismissTopPopup();
                        } else {
                            // Every row comes from onCreateViewHolder as an ActionCell, so this
                            // cast holds.
                            ActionCell cell = (ActionCell)v;
                            JSONObject data = cell.getData();
                            // Map rows built by setDataSource carry "x". Rows from a plain array
                            // only have "value", so they go to the dialer.
                            if(data.has("x")) {
                                openMap(data);
                            } else {
                                dialNumber(data);
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View v, int position) {

                    }
                });

        list.addOnItemTouchListener(touchListener);

        layoutList();
    }

    /**
     * Full width, with the height wrapping the rows, so the list grows with the number of items.
     */
    protected void layoutList() {
        FrameLayout.LayoutParams listLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        list.setLayoutParams(listLayout);
    }

    /**
     * Index 2 of the incoming array is a type flag. With type 1, indexes 0 and 1 are read as x and
     * y, and two rows with the same coordinates are built. The first is labelled with the
     * localized "maps" text and the second with "petal_maps" or "google_maps", depending on
     * ApiUrls.featureEnabled. For any other type, the last element is removed in place, so the
     * caller's array is shortened too, and the rest is shown as rows.
     */
    public void setDataSource(JSONArray data) {

        int type = data.optInt(2);
        JSONArray source = new JSONArray();
        if (type == 1) {
            data.put(1);
            JSONObject action = new JSONObject();
            JsonUtils.putString(action, "value", localize("maps"));
            JsonUtils.putObject(action, "x", data.optDouble(0));
            JsonUtils.putObject(action, "y", data.optDouble(1));
            source.put(action);
            {
                action = new JSONObject();
                if (ApiUrls.featureEnabled)
                    JsonUtils.putString(action, "value", localize("petal_maps"));
                else
                    JsonUtils.putString(action, "value", localize("google_maps"));
                JsonUtils.putObject(action, "x", data.optDouble(0));
                JsonUtils.putObject(action, "y", data.optDouble(1));
                source.put(action);
            }
            this.dataSource = source;
            adapter.items = source;
        } else {
            data.remove(data.length() - 1);
            this.dataSource = data;
            adapter.items = data;
        }
        // A full refresh is needed because both branches replace the whole backing array.
        adapter.notifyDataSetChanged();
    }

    public ActionListView(@NonNull Context context) {
        super(context);
    }

    public void setDelegate(ItemSelectionListener delegate) {
        this.delegate = delegate;
    }

    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> {
        public JSONArray items;
        public class ActionViewHolder extends RecyclerView.ViewHolder {
            protected ActionCell cell;
            public ActionViewHolder(View v) {
                super(v);
                cell = (ActionCell)v;
            }
        }

        /**
         * Entries may be JSONObjects or plain values; a plain value is wrapped as {"value": text}.
         * The extra position equal to items.length() has no entry, so it is rebound as the
         * localized cancel text, with no divider and the cancel style.
         */
        @Override
        public void onBindViewHolder(@NonNull ActionAdapter.ActionViewHolder holder, int position) {
            JSONObject data = new JSONObject();
            if(items.opt(position) instanceof JSONObject) {
                data = items.optJSONObject(position);
            } else {
                JsonUtils.putString(data, "value", items.optString(position));
            }
            holder.cell.setData(data);
            if(position == items.length()) {
                holder.cell.hideDivider();
                data = new JSONObject();
                JsonUtils.putString(data, "value", localize("cancel_lowercase"));
                holder.cell.setData(data);
                holder.cell.applyCancelStyle();
            } else {
                // A recycled cell may have had its divider hidden while it was the cancel row, so
                // data rows show it again.
                holder.cell.showDivider();
            }
        }

        /**
         * One more than the data length, to make room for the cancel row; zero until setDataSource
         * has run.
         */
        @Override
        public int getItemCount() {
            if(items == null)
                return 0;
            return items.length() + 1;
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ActionCell cell = new ActionCell(getContext());
            return new ActionViewHolder(cell);
        }
    }

    /**
     * Row with a fixed 63dp height and a horizontal gradient divider along its bottom edge, inset
     * 16dp at the start.
     */
    protected class ActionCell extends LabelView {
        protected BaseView divider;
        public ActionCell(@NonNull Context context) {
            super(context);
        }

        private void layoutCell() {

            int marginH = dpToPx(16);

            // label
            FrameLayout.LayoutParams labelLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            labelLayout.setMargins(marginH, 0, marginH, 0);
            labelLayout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            label.setLayoutParams(labelLayout);

            FrameLayout.LayoutParams dividerLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    getSeparatorHeight()
            );
            dividerLayout.setMarginStart(marginH);
            dividerLayout.gravity = Gravity.START | Gravity.BOTTOM;
            divider.setLayoutParams(dividerLayout);


            FrameLayout.LayoutParams cellLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(63)
            );
            setLayoutParams(cellLayout);

        }

        /**
         * The divider must be created before layoutCell runs, because layoutCell sets its layout
         * params.
         */
        @Override
        protected void initContext(@NonNull Context context) {
            super.initContext(context);

            divider = new BaseView(context);
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {getColor("separator_top"), getColor("separator_bottom")});
            divider.setBackground(gradient);
            addView(divider);

            applyFont(label, 0, 16, getColor("navigation_title"));
            layoutCell();
        }

        public void applyCancelStyle() {
            applyFont(label, 1, 16, getColor("group_notif_msg_text"));
            label.setLetterSpacing(0.01f);
        }

        /**
         * The row text always comes from the "value" key; a null data object leaves the label text
         * unchanged here.
         */
        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data == null)
                return;
            label.setText(data.optString("value"));
        }

        public void hideDivider() {
            divider.hide();
        }

        public void showDivider() {
            divider.show();
        }
    }
}
