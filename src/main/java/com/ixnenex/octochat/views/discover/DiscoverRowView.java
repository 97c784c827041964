/*
 * A DiscoverSectionView whose cells are CompactCardView: cards showing only a 128dp-high banner
 * with a one-line title under it, with no logo or rating. It puts in its own adapter through
 * createAdapter, reports a cell height of 210dp, and applies its own title font with the
 * navigation_title color.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class DiscoverRowView extends DiscoverSectionView {
    /**
     * Differs from the base adapter only in the cell it creates.
     */
    public class DiscoverRowAdapter extends DiscoverSectionView.DiscoverAdapter
    {
        public DiscoverRowAdapter() {
            super();
        }

        @Override
        @NonNull
        public DiscoverSectionView.DiscoverAdapter.DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            DiscoverCardView item = new CompactCardView(parent.getContext());
            return new DiscoverSectionView.DiscoverAdapter.DiscoverViewHolder(item);
        }
    }

    public class CompactCardView extends DiscoverCardView
    {
        /**
         * Uses the hook that DiscoverCardView.initContext calls once the child views exist: after
         * the parent's RTL setup, it hides the logo and the rating.
         */
        @Override
        protected void applyTextDirection(Context context)
        {
            super.applyTextDirection(context);
            logoImage.setVisibility(View.GONE);
            ratingView.setVisibility(View.GONE);
        }

        /**
         * super builds fresh FrameLayout params for every child, so the casts and edits here are
         * safe to make. The banner becomes 128dp high. The title is 25dp high, anchored to the top
         * 136dp down (banner plus 8dp) at the start edge. The rating gets a 0x0 size so it takes
         * no space.
         */
        @Override
        protected void layoutViews()
        {
            super.layoutViews();
            int height = dpToPx(25);
            FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) bannerImage.getLayoutParams();
            ll.height = dpToPx(128);
            ll.bottomMargin = height;
            ll.setMarginStart(0);
            bannerImage.setLayoutParams(ll);

            ll = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            ll.height = height;
            ll.gravity = Gravity.TOP;
            ll.setMarginStart(0);
            ll.bottomMargin = 0;
            ll.topMargin = dpToPx(128) + dpToPx(8);
            titleView.setLayoutParams(ll);
            titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ratingView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        }

        public CompactCardView(@NonNull Context context) {
            super(context);
        }

       @Override
       protected void initContext(Context context)
       {
           super.initContext(context);
       }
    }

    public DiscoverRowView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        setClipChildren(false);
    }

    @Override
    public void layoutViews()
    {
        super.layoutViews();
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        recyclerView.setLayoutParams(layout);
    }

    @Override
    protected int getCellHeight() {
        return dpToPx(210);
    }

    @Override
    protected void createAdapter()
    {
        // The adapter field and recyclerView come from DiscoverSectionView; the new adapter has to
        // be attached here for its cells to appear.
        adapter = new DiscoverRowAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void applyTitleStyle()
    {
        applyFont(titleView, 5, 24, getColor("navigation_title"));
    }

}
