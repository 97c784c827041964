/*
 * Shows a vertical RecyclerView of DataCell rows built from a JSONArray of objects. Each row is
 * labelled with its "currencyCode". Tapping a row passes that row's JSON object to the
 * ItemSelectionListener set with setDelegate. setDataSource gives the array to the adapter, which
 * createAdapter builds during initContext, so it exists before any data arrives. On a theme change
 * the adapter is replaced around the same array, so the rows are rebuilt with the new colours.
 */
package app.form;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.BaseView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CellListView extends BaseView {

    protected RecyclerView listView;
    public ItemAdapter adapter;
    protected ItemSelectionListener delegate;

    /**
     * Last array given to setDataSource; the adapter holds its own reference in items, and
     * refreshAdapter copies that one, not this field.
     */
    public JSONArray dataSource;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        listView = new RecyclerView(context);
        // The adapter must be created before setAdapter, because createAdapter assigns the field
        // that setAdapter reads.
        createAdapter();
        listView.setAdapter(adapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        addView(listView);

        listView.addOnItemTouchListener(new RecyclerTouchListener(context, listView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The cast holds because onCreateViewHolder only ever creates DataCell rows. A row
                // with no data, or a tap with no delegate set, is ignored.
                DataCell cell = (DataCell) view;
                if (cell != null) {
                    if (cell.getData() != null && delegate != null)
                        delegate.onItemSelected(cell.getData());
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Overridable hook: by default the list fills the width and its height wraps its content.
        applyLayoutParams();
        listView.setBackgroundColor(Color.WHITE);
    }

    protected void applyLayoutParams() {
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(param);
    }

    /**
     * Builds a fresh adapter and reattaches it, so the RecyclerView creates new cells that read
     * the current theme colours, then carries the old items over. selectedIndex, visibleCount and
     * pendingIndex go back to their defaults. Nothing happens when there is no adapter or its
     * items are null.
     */
    void refreshAdapter() {
        if (adapter != null) {
            JSONArray items = adapter.items;
            if (items != null) {
                createAdapter();
                listView.setAdapter(adapter);
                adapter.items = items;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        refreshAdapter();
    }

    /**
     * A null array is accepted: getItemCount then reports zero rows, so the list empties.
     */
    public void setDataSource(JSONArray json) {
        dataSource = json;
        adapter.items = json;
        adapter.notifyDataSetChanged();
    }

    public CellListView(@NonNull Context context) {
        super(context);
    }

    /**
     * Factory called from initContext and refreshAdapter; overriding it swaps the adapter in both
     * places.
     */
    protected void createAdapter() {
        adapter = new ItemAdapter();
    }

    public void setDelegate(ItemSelectionListener del) {
        delegate = del;
    }

    public interface ItemSelectionListener {
        void onItemSelected(JSONObject moduleData);
    }


    /**
     * Row 63dp tall, with a label inset 16dp on each side and a bottom divider that starts 16dp
     * from the start edge.
     */
    public class DataCell extends LabelView {
        protected BaseView divider;

        public DataCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            divider = new BaseView(context);
            // The divider is a left-to-right gradient from the separator_top colour to the
            // separator_bottom colour.
            int colors[] = {getColor("separator_top"), getColor("separator_bottom")};
            GradientDrawable divGradiant = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            divider.setBackground(divGradiant);
            addView(divider);

            applyFont(label, 5, 24, getColor("navigation_title"));

            int px16 = dpToPx(16);
            FrameLayout.LayoutParams labParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            labParam.setMargins(px16, 0, px16, 0);
            labParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            label.setLayoutParams(labParam);

            FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            param1.setMarginStart(px16);
            param1.gravity = Gravity.START | Gravity.BOTTOM;
            divider.setLayoutParams(param1);

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(63));
            setLayoutParams(param);
            setBackgroundColor(getColor("app_bg"));
        }

        @Override
        public void setData(JSONObject moduleData) {
            super.setData(moduleData);

            if (moduleData == null)
                return;

            if (moduleData.has("currencyCode")) {
                label.setText(moduleData.optString("currencyCode"));
            }
        }

        public void hideDivider() {
            divider.hide();
        }

        public void showDivider() {
            divider.show();
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        public int selectedIndex = 0;
        public int visibleCount = 1;
        public int pendingIndex = 0;
        public JSONArray items;

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            protected DataCell cell;

            public ItemViewHolder(View itemView) {
                super(itemView);
                cell = (DataCell) itemView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ItemAdapter.ItemViewHolder holder, int position) {
            // optJSONObject gives null for entries that are not objects. Only the last row hides
            // its divider, and every other row shows it again explicitly, because holders are
            // reused between positions.
            JSONObject data = items.optJSONObject(position);
            holder.cell.setData(data);
            if (position == (items.length() - 1))
                holder.cell.hideDivider();
            else
                holder.cell.showDivider();
        }

        @Override
        public int getItemCount() {
            if (items == null)
                return 0;
            return items.length();
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every holder wraps a new DataCell, which the cast in ItemViewHolder and the touch
            // handler rely on.
            return new ItemViewHolder(new DataCell(getContext()));
        }
    }
}
