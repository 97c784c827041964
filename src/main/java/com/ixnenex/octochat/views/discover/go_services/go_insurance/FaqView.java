/*
 * Renders a titled FAQ section as a vertical list of question rows, each of which expands to show
 * its answer when tapped. setData fills the title and hands the "faq" JSON array to FaqAdapter,
 * which binds each element to a FaqItemView. The views do not hold the open or closed state.
 * Instead, the tap listener flips an "isOpened" flag inside the item's own JSONObject and asks the
 * adapter to rebind that row. FaqItemView.setData then reads the flag to show or hide the answer
 * and swap the arrow icon. Because the flag lives in the data array, it survives view recycling
 * and scrolling.
 */
package com.ixnenex.octochat.views.discover.go_services.go_insurance;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqView extends BaseView {
    protected TextView titleLabel;
    protected RecyclerView questionList;
    /**
     * Kept as a field so the tap listener can rebind a single row and setData can swap in a new
     * item array.
     */
    protected FaqAdapter adapter;
    protected LinearLayout contentLayout;

    public FaqView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        titleLabel = new TextView(context);
        applyFont(titleLabel, 15, 13, getColor("gray_label"));
        titleLabel.setLetterSpacing(0.15f);

        questionList = new RecyclerView(context);
        adapter = new FaqAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        questionList.setLayoutManager(layoutManager);
        questionList.setAdapter(adapter);

        // Taps are caught at the list level rather than per row; the listener receives the tapped
        // child view and its adapter position.
        questionList.addOnItemTouchListener(new RecyclerTouchListener(context, questionList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only FaqItemView rows carry item data; any other view, or a row whose data is
                // null, is ignored.
                if (view instanceof FaqItemView) {
                    FaqItemView faqItemView = (FaqItemView)view;
                    JSONObject data = faqItemView.getData();
                    if(data != null) {
                        boolean isOpened = data.optBoolean("isOpened");
                        // Writes the flipped flag back into the same JSONObject held in the
                        // adapter's array. For example, a row with isOpened absent (read as false)
                        // becomes true, so the next bind opens it.
                        JsonUtils.putObject(data, "isOpened", !isOpened);
                        // Rebinds just this position so FaqItemView.setData re-reads isOpened;
                        // without it the change would only show after some later rebind.
                        adapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {}
        }));
        contentLayout.addView(titleLabel);
        contentLayout.addView(questionList);
        // Called after both children are added, since it replaces the layout params of
        // contentLayout, titleLabel and questionList.
        applyMargins();
    }

    /**
     * Sets this view to full width and wrapped height, gives the content 16dp start and end
     * insets, and puts 16dp above and below the title and 16dp below the list. Start and end
     * margins follow the layout direction, so the inset mirrors in right-to-left layouts.
     */
    void applyMargins() {
        int margin = dpToPx(16);
        ViewGroup.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(rootParams);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMarginStart(margin);
        containerParams.setMarginEnd(margin);
        contentLayout.setLayoutParams(containerParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = margin;
        titleParams.bottomMargin = margin;
        titleLabel.setLayoutParams(titleParams);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listParams.bottomMargin = margin;
        questionList.setLayoutParams(listParams);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // A missing "title" key leaves whatever text the label already had.
        if (data.has("title")) {
            titleLabel.setText(data.optString("title"));
        }

        if (data.has("faq")) {
            JSONArray items = data.optJSONArray("faq");
            // The adapter keeps the array itself, so the isOpened flags written by taps land in
            // the caller's JSON objects. A missing "faq" key keeps the previous items.
            adapter.items = items;
            adapter.notifyDataSetChanged();
        }
        applyMargins();
    }

    /**
     * Binds each element of items to a FaqItemView; while items is null it reports zero rows.
     */
    protected class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
        public JSONArray items = null;

        @Override
        public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
            if(items != null) {
                JSONObject item = items.optJSONObject(position);
                holder.itemView.setData(item);
                // Passes true only for the last row, and FaqItemView.setDividerVisible treats true
                // as hide, so the separator is drawn under every row except the final one. With 3
                // items, positions 0 and 1 show a divider and position 2 does not.
                holder.itemView.setDividerVisible(items != null && position == items.length()-1);
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length();
        }

        @NonNull @Override
        public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // All rows use one view type, so every holder wraps a new FaqItemView.
            FaqItemView itemView = new FaqItemView(parent.getContext());
            return new FaqViewHolder(itemView);
        }

        public class FaqViewHolder extends RecyclerView.ViewHolder {
            protected FaqItemView itemView;

            public FaqViewHolder(View view) {
                super(view);
                // The cast relies on onCreateViewHolder passing a FaqItemView, which it does for
                // every row.
                itemView = (FaqItemView)view;
            }
        }
    }

    /**
     * One question row with an arrow icon, an answer block beneath it and a separator line; its
     * text and open state come from the JSONObject given to setData.
     */
    protected class FaqItemView extends BaseView {
        protected LinearLayout container;
        protected FrameLayout questionRow;
        protected TextView questionText;
        protected IconButton arrowIcon;
        protected View divider;
        protected LabelView answerView;

        public FaqItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(Color.WHITE);
            // Children of container stack vertically in the order they are added: question row,
            // answer, divider. The answer therefore appears between the question and the separator
            // when shown.
            addView(container);

            questionRow = new FrameLayout(context);
            questionRow.setBackgroundColor(getColor("bottom_sheet_bg"));
            container.addView(questionRow);

            answerView = new LabelView(context);
            answerView.setBackgroundColor(getColor("bottom_sheet_bg"));
            answerView.getLabel().setSingleLine(false);
            applyFont(answerView.getLabel(), 16, 13, getColor("go_insurance_subtitle_color"));
            // In right-to-left layouts the answer text is forced to right-to-left direction
            // regardless of its content.
            if(isRtlLayout())
                answerView.getLabel().setTextDirection(View.TEXT_DIRECTION_RTL);
            answerView.getLabel().setAutoLinkMask(0xF);
            answerView.getLabel().setLetterSpacing(0.015f);
            answerView.getLabel().setLinkTextColor(ThemeHelper.getColorId("gochat_orange"));
            container.addView(answerView);

            questionText = new TextView(context);
            applyFont(questionText, 15, 12, getColor("navigation_title"));
            questionText.setLetterSpacing(0.015f);
            questionRow.addView(questionText);

            arrowIcon = new IconButton(context);
            arrowIcon.setIconResource(ThemeHelper.getThemedIcon("arrow_down"), Color.TRANSPARENT);
            arrowIcon.setFilterColor(getColor("flag_border_color"));
            questionRow.addView(arrowIcon);

            divider = new View(context);
            divider.setBackgroundColor(getColor("gochat_separator"));
            container.addView(divider);

            applyLayoutParams();
        }

        /**
         * A true argument hides the divider with GONE, which also removes its height from the row.
         * False makes it visible again, which matters when a recycled row moves off the last
         * position.
         */
        public void setDividerVisible(boolean hidden) {
            if(hidden) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Rebuilds every child's layout params from fixed dp values; it can be called repeatedly,
         * and setData calls it after each bind.
         */
        protected void applyLayoutParams() {
            int margin = dpToPx(16);
            int iconSize = dpToPx(40);
            int iconDrawableSize = dpToPx(32);
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(contentParams);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            questionRow.setLayoutParams(rowParams);

            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textParams.topMargin = dpToPx(11);
            // The end margin equals the 40dp icon box, so long questions wrap before reaching the
            // arrow that sits at the end of the same FrameLayout.
            textParams.setMarginEnd(iconSize);
            textParams.bottomMargin = margin;
            questionText.setLayoutParams(textParams);

            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            iconParams.gravity = Gravity.END;
            arrowIcon.setLayoutParams(iconParams);
            // The 32dp drawable is placed at the end of the 40dp button and centered vertically.
            arrowIcon.setIconSize(iconDrawableSize, iconDrawableSize, Gravity.END | Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            divider.setLayoutParams(dividerParams);

            LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            answerView.setLayoutParams(answerParams);

            FrameLayout.LayoutParams answerTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            answerTextParams.topMargin = margin;
            answerTextParams.bottomMargin = margin;
            // Keeps the answer text 25dp from the end edge, with 16dp above and below.
            answerTextParams.setMarginEnd(dpToPx(25));
            answerTextParams.gravity = Gravity.START;
            answerView.setTextLayoutParams(answerTextParams);

            ViewGroup.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(rootParams);
        }

        @Override
        public void setData(JSONObject data) {
            // A null item leaves the row showing whatever it displayed before.
            super.setData(data);
            if(data != null) {
                // optString yields an empty string for absent keys, so trim() never receives null.
                String question = data.optString("question");
                String answer = data.optString("answer");
                questionText.setText(question.trim());
                answerView.setText(answer);

                // An absent isOpened reads as false, so rows start collapsed until tapped.
                boolean isOpened = data.optBoolean("isOpened");
                if(isOpened) {
                    answerView.show();
                    arrowIcon.setIconResource(ThemeHelper.getThemedIcon("icon_collapse"), Color.TRANSPARENT);
                } else {
                    answerView.hide();
                    arrowIcon.setIconResource(ThemeHelper.getThemedIcon("icon_expand"), Color.TRANSPARENT);

                }
                applyLayoutParams();
            }
        }
    }

}
