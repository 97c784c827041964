/*
 * Shows a list of saved cards in which tapping a row makes that card the only selected one. The
 * touch listener added in initContext clears "isSelected" on every item in the adapter, sets it on
 * the tapped row's JSON, keeps that object as selectedData, rebinds all rows and then tells the
 * listener. CardRowView draws each item from its "CardBrand", "CardNumber", "isLastRow", "name"
 * and "isSelected" keys. A row's check icon therefore always follows the flags in the shared item
 * JSON.
 */
package app.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.form.CellListView;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardSelectionList extends CellListView {
    public interface OnCardSelectedListener {
        void onCardSelected(JSONObject data);
    }
    /**
     * Optional; it is called only after the flags are updated and the list is refreshed, so it
     * sees the new state.
     */
    public OnCardSelectedListener listener;
    /**
     * Null until the first tap. It is the same JSONObject held in the adapter items, so its
     * "isSelected" is true.
     */
    protected JSONObject selectedData;
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        listView.addOnItemTouchListener(
                new RecyclerTouchListener(
                        context,
                        listView,
                        new RecyclerTouchListener.ItemClickListener() {
                            @Override
                            public void onItemLongClick(View view, int position) {
                            }

                            @Override
                            public void onItemClick(View view, int position) {
                                // The cast relies on every row being a DataCell, which CardAdapter
                                // ensures. Rows with no data are ignored and leave the selection
                                // as it was.
                                DataCell lCell = ((DataCell) view);
                                if(lCell == null || lCell.getData() == null) return;
                                JSONArray arrData = adapter.items;
                                // Clearing the flag on every item first means at most one item
                                // carries "isSelected" true after the tap.
                                if(arrData != null && arrData.length() > 0) {
                                    int mLen = arrData.length();
                                    for (int i = 0; i < mLen; i++) {
                                        JsonUtils.putObject(arrData.optJSONObject(i), "isSelected", false);
                                    }
                                }
                                JSONObject jData = lCell.getData();
                                JsonUtils.putObject(jData, "isSelected", true);
                                selectedData = jData;
                                // Rebinding every row makes each CardRowView.setData redraw its
                                // icon from the updated flags.
                                adapter.notifyDataSetChanged();
                                if(listener != null)
                                    listener.onCardSelected(jData);
                            }
                        }));
    }

    public CardSelectionList(Context context) {
        super(context);
    }

    @Override
    protected void createAdapter() {
        adapter = new CardAdapter();
    }

    protected class CardAdapter extends ItemAdapter {
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(new CardRowView(getContext()));
        }
    }

    public JSONObject getSelectedData() {
        return selectedData;
    }

    protected class CardRowView extends DataCell {
        protected ImageView checkIcon;

        public CardRowView(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // The icon is created before the parent setup runs, so the field is already set if
            // that setup reaches setData, which uses it.
            checkIcon = new ImageView(context);
            super.initContext(context);

            applyFont(label, 0, 16, getColor("navigation_title"));
            checkIcon.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
            int size = dpToPx(25);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            // With a right-to-left layout, the end edge is the left side, so the icon follows the
            // reading direction.
            lp.gravity =  Gravity.END | Gravity.CENTER_VERTICAL;
            lp.setMarginEnd(dpToPx(16));
            checkIcon.setLayoutParams(lp);
            addView(checkIcon);
            if (isRtlLayout()) label.setTextDirection(View.TEXT_DIRECTION_RTL);
            setBackgroundColor(getColor("bottom_sheet_bg"));
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data == null) return;
            // optString returns an empty string for a missing key, so the label still forms, just
            // with blanks.
            String cardBrand = data.optString("CardBrand");
            String cardNumber = data.optString("CardNumber");

            // Only the last four digits are kept. "4111111111111234" (16 characters) becomes
            // substring(12, 16) = "1234". Numbers of four characters or fewer stay whole.
            if(!cardNumber.isEmpty())
            {
                int len = cardNumber.length();
                if(len > 4)
                {
                    cardNumber = cardNumber.substring(len - 4, len);
                }
            }

            // The localized template must contain the "$brand" and "$cardEnding" placeholders to
            // be filled.
            String cardDescription = localize("card_brand_ending").replace("$brand", cardBrand).replace("$cardEnding", cardNumber);
            label.setText(cardDescription);
            boolean isLast = data.optBoolean("isLastRow");
            // Recycled rows are reset to visible first, so a row that once showed the last item
            // does not stay hidden.
            checkIcon.setVisibility(View.VISIBLE);
            if (isLast) {
                // INVISIBLE keeps the icon's space, so the label width matches the other rows. The
                // last row shows its "name" instead of a card description.
                checkIcon.setVisibility(View.INVISIBLE);
                label.setText(data.optString("name"));
            }
            // The image is chosen even for the last row, while it stays invisible.
            if(data.optBoolean("isSelected"))
            {
                checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
            }
            else
            {
                checkIcon.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
            }
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }
}
