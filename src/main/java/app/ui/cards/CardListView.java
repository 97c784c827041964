/*
 * Shows a titled list of cards built from JSON. setData puts "title" into the inherited header and
 * hands the "content" array to the list as its data source. bindViewHolder then passes each array
 * element to a CardItemView, which fills an icon, a title and a description. layoutViews places
 * the recycler view below the header, and each row draws its own rounded background.
 */
package app.ui.cards;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.ixnenex.octochat.views.RewardEngine.FaqItemView;
import com.ixnenex.octochat.views.RewardEngine.RewardListView;

import app.call2.MediaTransfer;
import app.image.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardListView extends RewardListView {


    /**
     * Row view for one card; RewardListView creates these through createViewHolder below.
     */
    class CardItemView extends FaqItemView {

        public CardItemView(Context context) {
            super(context);
        }

        @Override
        public void setupBackground() {

            // Background drawable
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);

            // background radius
            bg.setCornerRadius(dpToPx(12f));

            // background color
            bg.setColor(getColor("app_bg"));

            // set background
            setBackground(bg);
        }

        /**
         * A null data object changes nothing, so a recycled row keeps whatever it showed before.
         */
        @Override
        public void setData(JSONObject data) {


            // Each field is applied when present; a missing key clears the value from an
            // earlier bind on a recycled row.
            if (data != null) {

                // The icon URL goes through MediaTransfer.resolveUrl before loading; hiding the
                // icon with GONE rather than INVISIBLE also removes the space it takes.
                if (data.has("icon")) {
                    mIcon.setVisibility(VISIBLE);
                    String iconURL = data.optString("icon");
                    iconURL = MediaTransfer.resolveUrl(iconURL);
                    ImageLoader.loadNoFlags(iconURL, mIcon.getIcon());
                } else {
                    mIcon.setVisibility(GONE);
                }

                // set the label for this row
                if (data.has("title")) {
                    String title = data.optString("title");
                    mTitleLabel.setText(title);
                } else {
                    mTitleLabel.setText("");
                }

                // set the description for this row
                if (data.has("desc")) {
                    String desc = data.optString("desc");
                    mDescription.setText(desc);
                } else {
                    mDescription.setText("");
                }
            }

        }
    }

    public CardListView(Context context) {
        super(context);
    }

    @Override
    public void layoutViews() {

        super.layoutViews();

        // calc constraints
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Places the list below the header using mTitle's last measured height plus 36dp; e.g. a
        // 40px title at density 2.0 gives 40 + 48 + 24 = 112px, and an unmeasured title counts as
        // 0.
        lp.topMargin = mTitle.getMeasuredHeight() + dpToPx(24) + dpToPx(12);

        // set layout params
        mRecyclerView.setLayoutParams(lp);
        // The whole card list fills the parent's width and wraps its content's height.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public RewardListView.ItemViewHolder createViewHolder() {

        // create view holder
        CardItemView faqItem = new CardItemView(getContext());
        // bindViewHolder reaches the CardItemView again through holder.getView().
        RewardListView.ItemViewHolder holder = new RewardListView.ItemViewHolder(faqItem);
        return holder;
    }

    @Override
    public void bindViewHolder(RewardListView.ItemViewHolder holder, int position) {
        // optJSONObject returns null when the element is not an object or the position is out of
        // range, and the row's setData then leaves the row unchanged.
        JSONObject data = mDataSource.optJSONObject(position);
        holder.getView().setData(data);
    }

    @Override
    public void setData(JSONObject data) {
        // The parent handles the data first; this method only adds the header and the rows.
        super.setData(data);

        if (data != null) {

            // set the label for this row
            if (data.has("title")) {
                // Unlike the rows, a missing title leaves the previous header text in place.
                String title = data.optString("title");
                this.mTitle.setText(title);
            }

            // set the rows of the list
            if (data.has("content")) {
                // optJSONArray returns null when "content" is not an array, and the earlier data
                // source is then kept.
                JSONArray contentJson = data.optJSONArray("content");
                if (contentJson != null) {
                    setDataSource(contentJson);
                }
            }
        }
    }
}
