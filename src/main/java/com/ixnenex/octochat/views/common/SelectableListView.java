/*
 * Shows a vertical, single-choice list whose rows are bound from a JSONArray of item objects.
 * Tapping a row writes an "isSelected" flag into every object of that array in place: true where
 * its "id" equals the tapped row's "id", ignoring case, and false elsewhere. It then reports the
 * tapped object to the SelectionListener and rebinds all rows. Each row reads "isSelected",
 * "title" and an optional "subtitle" from its object to show a check mark and text. It then
 * recomputes its child layout so the title leaves room for the subtitle when one is shown. The
 * caller, the adapter and the tap handler all hold the same array reference.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;

import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectableListView extends BaseView{
    public RecyclerView recyclerView;
    public SelectionListener selectionListener;

    /**
     * Created in initContext along with recyclerView; setDataSource and refreshItems dereference
     * it without a null check, so they rely on initContext having run.
     */
    protected SelectableListAdapter adapter;

    /**
     * Makes the list as wide as this view while its height follows its rows; called once, right
     * after the list is added.
     */
    private void applyListLayout(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(params);
    }
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        recyclerView = new RecyclerView(context);
        adapter = new SelectableListAdapter();

        recyclerView.setAdapter(adapter);
        LinearLayoutManager lm = new LinearLayoutManager(context,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(lm);

        // Clicks arrive with the touched row view and its adapter position; long clicks are
        // received but do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (adapter != null){
                    // The cast holds because onCreateViewHolder only creates SelectableItemView
                    // rows; the tapped object is taken from the row, not looked up by position.
                    SelectableItemView cell = (SelectableItemView) view;
                    JSONObject item = cell.getData();
                    JSONArray sourceArray = adapter.items;
                    // When the array is null or position is past its end, no flags change, yet the
                    // listener is still called and the list is still rebound below.
                    if (sourceArray != null && position < sourceArray.length()){
                        int arrLen = sourceArray.length();
                        for (int i=0;i< arrLen;i++){
                            JSONObject existingItem = sourceArray.optJSONObject(i);
                            // Example: ids "a", "B", "c" and a tap on a row whose id is "b": only
                            // the "B" object gets isSelected true and the other two get false.
                            // Matching is by id, so several objects sharing an id are all marked,
                            // and a null tapped object marks none.
                            if (existingItem != null && item != null
                                    && existingItem.optString("id").equalsIgnoreCase(item.optString("id"))){
                                JsonUtils.putObject(existingItem,"isSelected",true);
                            }else {
                                JsonUtils.putObject(existingItem,"isSelected",false);
                            }
                        }
                    }

                    // Runs after the flags are written, so an object found in the array already
                    // carries isSelected true when the listener gets it.
                    if (selectionListener != null){
                        selectionListener.onItemSelected(item);
                    }
                    // Passing the same array back rebinds every row so each check mark matches the
                    // new flags; a null array leaves the list empty.
                    setDataSource(sourceArray);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        addView(recyclerView);
        applyListLayout();

    }

    /**
     * Keeps the array reference itself and rebinds all rows; later taps write their selection
     * flags into this same array's objects, where the caller can read them.
     */
    public void setDataSource(JSONArray array){
        adapter.items = array;
        adapter.notifyDataSetChanged();
    }

    public SelectableListView(@NonNull Context context) {
        super(context);
    }

    /**
     * Rebinds every row from the current array, for callers that changed its objects in place
     * without replacing it.
     */
    public void refreshItems(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives the tapped row's object, which can be null, after the selection flags have been
     * written.
     */
    public interface SelectionListener{
        void onItemSelected(JSONObject item);
    }

    public class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.ItemHolder> {

        public JSONArray items;

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row is a SelectableItemView whatever the viewType, which ItemHolder and the
            // tap handler both cast to.
            View view = new SelectableItemView(parent.getContext());
            return new ItemHolder(view);
        }

        public class ItemHolder extends RecyclerView.ViewHolder{
            protected SelectableItemView cell;
            public ItemHolder(@NonNull View view) {
                super(view);
                cell = (SelectableItemView) (view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // Nothing is bound when the array is null or empty; getItemCount already reports zero
            // rows in both cases.
            if (items == null || items.length() <= 0){
                return;
            }

            if (position < items.length()){
                // optJSONObject gives null for an entry that is not an object, and setData then
                // returns before touching the row's check mark and text.
                JSONObject item = items.optJSONObject(position);
                holder.cell.setData(item);
            }

        }

        @Override
        public int getItemCount() {
            if (items == null){
                return 0;
            }
            return items.length();
        }
    }

    public class SelectableItemView extends BaseView {

        protected TextView titleView;
        protected View separator;
        protected ImageView checkIcon;
        protected TextView subtitleView;

        public SelectableItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            titleView = new TextView(context);
            titleView.setSingleLine(false);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(titleView, Typeface.NORMAL, 16,getColor("settings_title"));
            addView(titleView);

            separator = new View(context);
            separator.setBackgroundColor(this.getColor("gochat_separator"));
            addView(separator);

            checkIcon = new ImageView(context);
            checkIcon.setImageResource(R.drawable.single_check);
            checkIcon.setColorFilter(this.getColor("gochat_orange"));
            addView(checkIcon);
            // Starts hidden; setData shows it only for objects whose isSelected is true.
            checkIcon.setVisibility(View.INVISIBLE);

            subtitleView = new TextView(context);
            subtitleView.setSingleLine(false);
            subtitleView.setMaxLines(2);
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(subtitleView, Typeface.NORMAL, 16,getColor("text_color"));
            addView(subtitleView);
            // Hidden until setData finds a "subtitle" key; applyLayoutParams reads this visibility
            // to decide whether the subtitle gets any width.
            subtitleView.setVisibility(View.INVISIBLE);

            setBackgroundColor(getColor("bottom_sheet_bg"));

            applyLayoutParams();
        }

        /**
         * Example in dp: without a subtitle the title ends 10 + 10 + 25 = 45 from the row's end,
         * clearing the check icon, which is 25 wide and sits 10 from the end. With a subtitle the
         * title ends 145 from the end, and the subtitle fills the 100 between 145 and 45. The row
         * is 50 tall, and the separator runs along its bottom from 20 in, like the title.
         */
        protected void applyLayoutParams(){
            int checkSize = dpToPx(25);
            int margin = dpToPx(10);
            int startMargin = dpToPx(20);
            int height = dpToPx(50);
            // Depends on the subtitle's current visibility, so this must run after that visibility
            // is set, as setData does.
            int subtitleWidth2 = subtitleView.getVisibility() == View.VISIBLE ? dpToPx(100) : 0;

            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            textParams.setMarginEnd((margin * 2) + checkSize + subtitleWidth2); //for subtitle space as well
            textParams.setMarginStart(startMargin);
            titleView.setLayoutParams(textParams);

            FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(subtitleWidth2, FrameLayout.LayoutParams.WRAP_CONTENT);
            subtitleParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            subtitleParams.setMarginEnd((margin * 2) + checkSize);
            subtitleView.setLayoutParams(subtitleParams);
            subtitleView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(checkSize, checkSize);
            checkParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            checkParams.setMarginEnd(margin);
            checkIcon.setLayoutParams(checkParams);

            FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,getSeparatorHeight());
            separatorParams.gravity = Gravity.START | Gravity.BOTTOM;
            separatorParams.setMarginStart(startMargin);
            separator.setLayoutParams(separatorParams);

            // The row gives itself full-width, fixed 50dp height params, replacing any it had.
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,height));
        }

        @Override
        public void setData(JSONObject object) {
            super.setData(object);
            if (object == null){
                return;
            }
            // optBoolean yields false when the key is missing, so objects never tapped show no
            // check mark.
            if (object.optBoolean("isSelected")){
                checkIcon.setVisibility(View.VISIBLE);
            }else {
                checkIcon.setVisibility(View.INVISIBLE);
            }
            titleView.setText(object.optString("title"));
            // The subtitle is shown only when the key is present and hidden otherwise, so a
            // recycled row does not keep an earlier item's subtitle.
            if (object.has("subtitle")){
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(object.optString("subtitle"));
            }else {
                subtitleView.setVisibility(View.INVISIBLE);
                subtitleView.setText("");
            }
            // Re-run because the subtitle's visibility may have changed, which widens or narrows
            // the title's end margin by 100dp.
            applyLayoutParams();
        }
    }
}
