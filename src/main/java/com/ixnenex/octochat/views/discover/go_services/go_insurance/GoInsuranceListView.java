/*
 * Shows a titled vertical list of insurance option cards, followed by a full-width separator line,
 * filled from the "options" array given to setData. Each ListCellView is a rounded card with an
 * icon centered at its start and the title and subtitle stacked beside it. A tap passes the tapped
 * item's own JSON straight to ChatActionController.showInsurance, with no merging into a template
 * sheet and no event tracking.
 */
package com.ixnenex.octochat.views.discover.go_services.go_insurance;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

import app.image.ImageLoader;
import app.touch.RecyclerTouchListener;
import app.config.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoInsuranceListView extends BaseView {
    protected LinearLayout contentLayout;
    protected TextView titleView;
    protected RecyclerView listView;
    protected View separator;
    protected ListAdapter adapter;

    public GoInsuranceListView(@NonNull Context context) {
        super(context);
    }

    /**
     * Only the title and the list get 16dp side margins; the separator spans the full width below
     * the list, at the height getSeparatorHeight returns.
     */
    private void layoutViews() {
        int margin = dpToPx(16);

        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lparams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title sits twice the margin below the top and one margin above the list.
        titleParams.topMargin = margin * 2;
        titleParams.bottomMargin = margin;
        titleParams.setMarginStart(margin);
        titleParams.setMarginEnd(margin);
        titleView.setLayoutParams(titleParams);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listParams.setMarginStart(margin);
        listParams.setMarginEnd(margin);
        listView.setLayoutParams(listParams);

        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        separatorParams.topMargin = margin;
        separator.setLayoutParams(separatorParams);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        titleView = new TextView(context);
        applyFont(titleView, 15, 13, getColor("gray_label"));
        // Letter spacing is measured in ems, so 0.15 adds 15% of the text size between characters.
        titleView.setLetterSpacing((float) 0.15);
        contentLayout.addView(titleView);

        listView = new RecyclerView(context);
        adapter = new ListAdapter();

        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.setAdapter(adapter);

        contentLayout.addView(listView);

        separator = new View(context);
        separator.setBackgroundColor(getColor("gochat_separator"));
        contentLayout.addView(separator);

        // Taps on cells whose data is null are ignored, and long presses do nothing.
        listView.addOnItemTouchListener(new RecyclerTouchListener(context, listView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (view instanceof ListAdapter.ListCellView) {
                    JSONObject data = ((ListAdapter.ListCellView)view).getData();
                    if (data != null)
                        ChatActionController.getInstance().showInsurance(data, false);
                }
            }

            @Override
            public void onItemLongClick(View view, int i) {

            }
        }));

        // layoutViews runs last because it sets params on the content column, title, list and
        // separator, which must all exist by then.
        layoutViews();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data.has("title")) {
            titleView.setText(data.optString("title"));
        }

        // A missing options key keeps the current list. A value that is not an array sets items to
        // null, which empties the list.
        if (data.has("options")) {
            JSONArray options = data.optJSONArray("options");
            // items is a public field assigned directly, and notifyDataSetChanged must follow so
            // the list rebinds.
            adapter.items = options;
            adapter.notifyDataSetChanged();
        }
    }

    protected class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListViewHolder>  {

        public JSONArray items;

        @NonNull
        @Override
        public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Every holder wraps a new ListCellView, so the cast in ListViewHolder and the
            // instanceof check on tap both hold.
            return new ListViewHolder(new ListCellView(context));
        }

        @Override
        public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
            if (items != null) {
                JSONObject data = items.optJSONObject(position);
                holder.cell.setData(data);
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length();
        }

        public class ListViewHolder extends RecyclerView.ViewHolder {

            protected ListAdapter.ListCellView cell;

            public ListViewHolder(View itemView) {
                super(itemView);
                cell = (ListAdapter.ListCellView)itemView;
            }
        }

        private class ListCellView extends BaseView {
            protected RelativeLayout container;
            protected ImageView icon;
            protected LabelView titleLabel;
            protected LabelView subtitleLabel;

            protected GradientDrawable background;

            public ListCellView(@NonNull Context context) {
                super(context);
            }

            @Override
            protected void initContext(Context context) {
                super.initContext(context);

                container = new RelativeLayout(context);
                // applyCornerRadius only builds the drawable here. It has to run before
                // container.setBackground, or the container would be given a null background.
                applyCornerRadius(dpToPx(8));
                container.setBackground(background);

                icon = new ImageView(context);
                icon.setImageResource(ThemeHelper.getThemedIcon("go_insurance_plane"));

                titleLabel = new LabelView(context);
                applyFont(titleLabel.getLabel(), 2, 15, getColor("text_color"));
                titleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                subtitleLabel = new LabelView(context);
                subtitleLabel.getLabel().setSingleLine(false);
                subtitleLabel.getLabel().setMaxLines(2);
                applyFont(subtitleLabel.getLabel(), 16, 13, getColor("go_insurance_subtitle_color"));
                subtitleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                container.addView(icon);
                container.addView(titleLabel);
                container.addView(subtitleLabel);
                addView(container);
                // layoutCell runs after the children are attached and replaces their default
                // params with RelativeLayout rules.
                layoutCell();
            }

            void applyCornerRadius(int r) {
                background = new GradientDrawable();
                background.setCornerRadius(r);
                background.setColor(getColor("go_service_cell_color"));
            }

            public void layoutCell() {
                int padding = 16;
                int iconSize = 29;

                FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The bottom margin on each card is the gap between stacked cards in the list.
                lparams.bottomMargin = dpToPx(padding);
                container.setLayoutParams(lparams);

                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(dpToPx(iconSize), dpToPx(iconSize));
                rparams.setMarginStart(dpToPx(padding));
                // Centered vertically, so the icon stays in the middle when the subtitle wraps to
                // its second line.
                rparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                icon.setLayoutParams(rparams);
                // The icon gets its generated id before the rules below read icon.getId(); without
                // it, END_OF would have no view to anchor to.
                icon.setId(View.generateViewId());

                rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rparams.setMarginStart(dpToPx(padding));
                rparams.topMargin = dpToPx(padding);
                rparams.addRule(RelativeLayout.END_OF, icon.getId());
                titleLabel.setLayoutParams(rparams);
                // Likewise, the title's id must be set before the subtitle's BELOW rule reads it.
                titleLabel.setId(View.generateViewId());

                rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rparams.setMarginStart(dpToPx(padding));
                // The subtitle sits a quarter of the padding under the title and keeps the full
                // padding below it, which forms the card's bottom inset since the container wraps
                // its content.
                rparams.topMargin = dpToPx(padding) / 4;
                rparams.bottomMargin = dpToPx(padding);
                rparams.addRule(RelativeLayout.END_OF, icon.getId());
                rparams.addRule(RelativeLayout.BELOW, titleLabel.getId());
                subtitleLabel.setLayoutParams(rparams);
            }

            @Override
            public void setData(JSONObject data) {
                super.setData(data);

                // As with the grid cells, a missing title or subtitle clears what a recycled cell
                // showed before; a missing icon keeps it.
                if (data.has("title")) {
                    titleLabel.setText(data.optString("title"));
                } else {
                    titleLabel.setText("");
                }
                if (data.has("subtitle")) {
                    subtitleLabel.setText(data.optString("subtitle"));
                } else {
                    subtitleLabel.setText("");
                }
                if (data.has("icon")) {
                    // The URL is built as in the grid cells, by appending the icon value directly
                    // to Core's discover URL.
                    String iconUrl = Core.INSTANCE.getDiscoverUrl() + data.optString("icon");
                    ImageLoader.loadWithEmptySignature(iconUrl, icon);
                }
            }
        }
    }
}
