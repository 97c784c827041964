/*
 * Shows a vertical list of store locations taken from the "offerStores" array of the data passed
 * to setData, one StoreInfoCell per entry. When a cell reports an action, the adapter builds an
 * ActionListView: for action index 0 it lists one "call" entry per number in the store's
 * mobileNumber array, otherwise a copy of the store's coordinates, and in both cases appends the
 * index last before showing the list as a popup attachment. A theme change rebuilds the adapter
 * over the same array, so every row is bound again. The options popup is created once in
 * initContext and reused for each action.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.smiles.components.cells.StoreInfoCell;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class StoreListView extends NavBarMenuView {
    RecyclerView storesList;
    StoreAdapter storesAdapter;
    PopupFactory.PopupBuilder optionsPopup;

    /**
     * The list fills the whole view; the popup builder is given full width, content height and
     * bottom gravity.
     */
    private void layoutStoreViews() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        storesList.setLayoutParams(lp);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        optionsPopup.setLayoutParams(lp);
    }

    /**
     * Keeps the current array, installs a fresh adapter and hands the array back to it; does
     * nothing before any data has been set.
     */
    private void refreshAdapter() {
        if (storesAdapter == null || storesAdapter.stores == null) {
            return;
        }
        JSONArray stores = storesAdapter.stores;
        resetAdapter();
        setAdapterData(stores);
    }

    /**
     * A null array leaves the current rows as they are.
     */
    private void setAdapterData(final JSONArray items) {
        if (items == null) {
            return;
        }
        storesAdapter.stores = items;
        storesAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initContext(Context cx) {
        super.initContext(cx);
        storesList = new RecyclerView(cx);
        LinearLayoutManager lm = new LinearLayoutManager(cx, LinearLayoutManager.VERTICAL, false);
        storesList.setLayoutManager(lm);
        // Needs storesList to exist, since resetAdapter calls setAdapter on it.
        resetAdapter();
        optionsPopup = PopupFactory.create(getContext());
        optionsPopup.release();
        addView(storesList);
        layoutStoreViews();
    }

    /**
     * Builds a two-entry sample array whose entries carry only locationName and floor.
     */
    public JSONArray getFakeData(){
        JSONObject obj = new JSONObject();
        JSONArray items = new JSONArray();

        JSONObject firstStore = new JSONObject();
        JsonUtils.putString(firstStore, "locationName", "Dubai Mall");
        JsonUtils.putString(firstStore, "floor", "2nd Floor");

        JsonUtils.appendObject(items,   firstStore);

        JSONObject secondStore = new JSONObject();
        JsonUtils.putString(secondStore, "locationName", "Dubai Dubai");
        JsonUtils.putString(secondStore, "floor", "2nd Floor");

        JsonUtils.appendObject(items,  secondStore);


        return items;
    }

    protected void resetAdapter() {
        storesAdapter = new StoreAdapter();
        storesList.setAdapter(storesAdapter);
    }

    @Override
    public void onThemeChanged(final String name) {
        super.onThemeChanged(name);
        refreshAdapter();
    }

    @Override
    public void setData(final JSONObject source) {
        super.setData(source);
        setAdapterData(JsonUtils.getJsonArray(source, "offerStores"));
    }

    public StoreListView(final Context cx) {
        super(cx);
    }

    private class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.StoreViewHolder>
        implements StoreInfoCell.OnActionListener {
        public JSONArray stores;

        @Override
        public void onAction(int index, JSONObject item) {
            // Closes whatever popup is on top before the new options list is shown.
            PopupOverlay.getInstance().dismissTopPopup();
            final ActionListView options = new ActionListView(getContext());
            JSONArray numbers = null;
            // the tapped action index is appended as the last entry of the data source
            if(index == 0){
                numbers = JsonUtils.getJsonArray(item,"mobileNumber");
                if (numbers == null){
                    numbers = new JSONArray();
                }

                JSONArray numbers_call = new JSONArray();

                // Each number becomes "<call text> <number>"; with two numbers the list holds
                // three entries, the index 0 being the third.
                for (int i=0; i<numbers.length(); i++){
                    String number = numbers.optString(i);
                    String callTxt= localize("call");

                    numbers_call.put(callTxt + " " + number);
                }

                numbers_call.put(index);
                options.setDataSource(numbers_call);
            } else {
                numbers = JsonUtils.getJsonArray(item,"storeCoordinates");
                if (numbers == null){
                    numbers = new JSONArray();
                }
                // The index goes on a copy, so the store item's own coordinates stay as they are.
                numbers = JsonUtils.parseJsonArray(numbers.toString());
                numbers.put(index);
                options.setDataSource(numbers);
            }


            optionsPopup.setContent(options);
            PopupOverlay.getInstance().showAttachment(optionsPopup.getContent());
        }

        @Override
        public void onBindViewHolder(@NonNull final StoreViewHolder holder, final int index) {
            final JSONObject store = stores.optJSONObject(index);
            holder.cell.setData(store);
            // The adapter itself receives each cell's action taps, so they all reach onAction with
            // the row's item.
            holder.cell.listener = this;
            // Only the final row hides its separator, so the list ends without a trailing line.
            if (index == stores.length() - 1) {
                holder.cell.hideSeparator();
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until setData supplies an array.
            return stores == null ? 0 : stores.length();
        }

        @NonNull
        @Override
        public StoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int index) {
            // Every row uses the same cell type, so the view type argument is not used.
            return new StoreViewHolder(new StoreInfoCell(getContext()));
        }

        public class StoreViewHolder extends RecyclerView.ViewHolder {
            public StoreInfoCell cell;
            public StoreViewHolder(@NonNull View v) {
                super(v);
                // The cast holds because onCreateViewHolder only ever passes a StoreInfoCell.
                cell = (StoreInfoCell)v;
            }
        }

    }
}
