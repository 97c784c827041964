/*
 * Shows a title label above a vertical list of text rows, both filled from JSON. initContext
 * builds the label, the recycler view and its adapter, then lays them out. setData puts "title"
 * into the label and gives the "content" array to ContentAdapter, which shows each element's
 * string in a multi-line BadgeComponent row.
 */
package app.ui.cards;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.BadgeComponent;
import com.ixnenex.octochat.core.components.TextRow;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionListView extends BaseView {

    private RecyclerView recyclerView;
    private ContentAdapter adapter;
    private TextRow labelView;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // create container label view
        labelView = new TextRow(context);

        // set label typeface
        applyFont(labelView.getLabel(), 5, 16, getColor("text_color"));

        // add label to view
        addView(labelView);

        // create recyclerview
        recyclerView = new RecyclerView(context);
        // Vertical list, not reversed, so the first array element is drawn at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        // setup adapter
        setupAdapter();

        // add recyclerview
        addView(recyclerView);

        // layout views
        layoutViews();
    }

    /**
     * setData returns early while adapter is still null, so rows can only be shown once
     * initContext has run this.
     */
    private void setupAdapter() {
        // create adapter
        adapter = new ContentAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data != null) {

            // set the label for this row
            if (data.has("title")) {
                String title = data.optString("title");
                this.labelView.setText(title);
            }

            // set the rows of the list
            if (data.has("content")) {
                // optJSONArray gives null when "content" is not an array, and the check below then
                // keeps the old rows.
                JSONArray content = data.optJSONArray("content");

                // make sure the adapter is not null
                if (adapter ==null || content ==null) {
                    return;
                }

                // try to set an array data
                adapter.items = content;
                // The whole array is swapped by reference with no per-item diff, so every row must
                // be rebound.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, giving the label's natural height. The list's top
     * margin is that height plus 24dp and 4dp; e.g. a 44px label at density 2.0 gives 44 + 48 + 8
     * = 100px. initContext calls this last, after both views exist.
     */
    private void layoutViews() {
        // calc offsets
        int topOffset = dpToPx(24);

        // measure label
        labelView.measure(0, 0);

        // calc constraints
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The label sits 24dp below the top edge.
        lp.topMargin = topOffset;

        // set layout params
        labelView.setLayoutParams(lp);

        // calc constraints
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = labelView.getMeasuredHeight() + topOffset + dpToPx(4);

        // set layout params
        recyclerView.setLayoutParams(lp);
    }

    public SectionListView(@NonNull Context context) {
        super(context);
    }

    /**
     * Holds the raw JSON array and renders each element as text; the BadgeComponent rows satisfy
     * ItemViewHolder's cast to BaseView.
     */
    protected class ContentAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        JSONArray items;

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

            // attempt to retrieve text
            if (items !=null) {
                // optString gives "" for a missing index and the string form of any value that is
                // not a string.
                String text = items.optString(position);
                holder.content.setText(text);
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // create a content view
            BadgeComponent view = new BadgeComponent(parent.getContext());
            // Allows long entries to wrap onto several lines instead of being cut off.
            view.getLabel().setSingleLine(false);
            applyFont(view.getLabel(), 0, 16, getColor("profile_info_title"));
            view.setTextColor(getColor("profile_info_title"));

            // return a holder with a view
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Before setData supplies an array, the list shows no rows.
            if (items == null) return 0;
            return items.length();
        }
    }
}
