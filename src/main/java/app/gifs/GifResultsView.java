/*
 * Shows a two-column staggered grid of GIFs under a fixed attribution strip, with a search button
 * over the strip's right end. GIF data arrives as a JSONArray through setGifs, which swaps it into
 * the inner adapter on the main thread, and each cell loads that item's "url" into a GifItemView.
 * Scrolling to the end asks the loader set by setGifsLoadingService for more. Tapping a cell sends
 * that JSON object as an image message, and the search button pushes a GifSearchScreen seeded with
 * the same loader.
 */
package app.gifs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.loader.GiphyLoader;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class GifResultsView extends BaseView {

    /**
     * Loader that is asked for more results at the end of the list and handed to the search
     * screen; it may be null, and both uses check for that.
     */
    protected GiphyLoader gifService;
    protected GifAdapter adapter;
    protected IconButton attributionView;
    protected IconButton searchButton;
    /**
     * Scroll bookkeeping that is rewritten on every onScrolled call and read only by the load-more
     * test there.
     */
    protected int visibleCount;
    protected int firstVisible;
    protected int totalCount;
    protected RecyclerView recyclerView;
    protected StaggeredGridLayoutManager layoutManager;

    /**
     * Replaces the whole array reference and rebinds every cell, so it must run on the main
     * thread; setGifs posts it there for that reason.
     */
    private void updateAdapter(JSONArray json){
        adapter.gifs = json;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        attributionView = new IconButton(context);
        attributionView.setIconResource(ThemeHelper.getThemedIcon("gray_giphy_attribution"), 0);
        attributionView.setEnabled(false);
        attributionView.setBackgroundColor(getColor("vip_header"));
        addView(attributionView);

        searchButton = new IconButton(context);
        searchButton.setIconResource(ThemeHelper.getThemedIcon("search"), 0);
        searchButton.getIcon().setColorFilter(getColor("tab_bar_gray_text"));
        // Each tap builds a new search screen and passes it this view's loader, so its grid starts
        // from the results already shown here.
        searchButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                GifSearchScreen sv = new GifSearchScreen(getContext());
                sv.setGifService(gifService);
                ChatActionController.getInstance().pushView(sv, true);
            }
        });
        addView(searchButton);

        recyclerView = new RecyclerView(context);
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GifAdapter();
        recyclerView.setAdapter(adapter);

        dpToPx(1);
        recyclerView.addItemDecoration(new GridSpacingDecoration(dpToPx(1)));

        // A tap at pos maps through getGif to that JSON object. Positions past the data, or
        // placeholder cells with no data, yield null, and openGif then does nothing. Long presses
        // are ignored.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, final int pos) {
                GifAdapter adp = GifResultsView.this.adapter;
                if (adp != null){
                    final JSONObject selectedItem = adp.getGif(pos);
                    openGif(selectedItem);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                // Returns one first-visible position per span, and only span 0 is used. If the
                // array comes back empty, the previous firstVisible is kept.
                int[] firstVisibles = layoutManager.findFirstVisibleItemPositions(null);
                if (firstVisibles != null && firstVisibles.length > 0) {
                    firstVisible = firstVisibles[0];
                }

                // check if load more and if there is a service loading
                if (firstVisible + visibleCount >= totalCount){
                    // Reached once the last item is in view: for example, first visible 10 with 8
                    // children on screen and 18 items gives 18 >= 18. The test runs on every
                    // scroll callback while that holds, not just once.
                    if (gifService != null) {
                        gifService.loadMore();
                    }
                }
            }
        });
        addView(recyclerView);

        layoutViews();
    }

    public void setSearchVisible(boolean visible){
        if (visible){
            searchButton.hide();
        } else {
            searchButton.show();
        }
    }

    /**
     * The attribution strip is 30dp tall and spans the full width. The grid starts 30dp down
     * through its top margin, so the two never overlap. The 44x30dp search button sits in the
     * top-end corner over the strip, with a 15dp icon.
     */
    protected void layoutViews(){
        int attHeight = dpToPx(30);
        int lW = dpToPx(136);
        int lM = dpToPx(15);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, attHeight);
        attributionView.setLayoutParams(lp);
        attributionView.layoutIconFlipped(lW, lM, Gravity.CENTER, false);

        FrameLayout.LayoutParams lRv = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lRv.topMargin = attHeight;
        recyclerView.setLayoutParams(lRv);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(44), attHeight);
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        searchButton.setLayoutParams(layoutParams);
        searchButton.setIconSize(dpToPx(15), dpToPx(15), Gravity.CENTER);
    }

    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);
        // These colors are looked up by theme key, so they are read again for the new theme.
        attributionView.setBackgroundColor(getColor("vip_header"));
        searchButton.getIcon().setColorFilter(getColor("tab_bar_gray_text"));
    }

    public GifResultsView(@NonNull Context context) {
        super(context);
    }

    protected void openGif(JSONObject gifObj){
        if (gifObj != null) {
            ChatActionController.getInstance().sendImageMessage(gifObj);
        }
    }

    /**
     * True only when an adapter exists and holds a non-empty array; the five placeholder cells
     * shown before any data do not count.
     */
    public boolean hasGifs(){
        return adapter != null && adapter.gifs != null && adapter.gifs.length() > 0;
    }

    /**
     * Can be called off the main thread, because the swap is posted there.
     */
    public void setGifs(JSONArray json){
        postToMainThread(() -> updateAdapter(json));
    }

    public void setGifsLoadingService(GiphyLoader service){
        gifService = service;
    }

    /**
     * Adapter over a raw JSONArray of GIF objects; gifs is written only by updateAdapter.
     */
    public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder>{
        JSONArray gifs;

        /**
         * Returns null when there is no data, when pos is at or past the end, or when that entry
         * is not a JSON object.
         */
        public JSONObject getGif(int pos){
            if (gifs != null && pos < gifs.length()){
                return gifs.optJSONObject(pos);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
            if (gifs != null && gifs.length() > 0){
                JSONObject gif = gifs.optJSONObject(position);
                // Entries that are not objects, or that lack a "url" key, load nothing into the
                // cell.
                if ( gif != null && gif.has("url")){
                    holder.gifView.loadUrl(gif.optString("url"));
                }
            }
        }

        @Override
        public int getItemCount() {
            // Before any data arrives, the grid reports five items, so five empty gray cells
            // appear; binding them does nothing because gifs is null.
            return gifs == null ? 5 : gifs.length();
        }

        @NonNull
        @Override
        public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GifViewHolder(new GifItemView(parent.getContext()));
        }

        public class GifViewHolder extends RecyclerView.ViewHolder {
            protected GifItemView gifView;
            public GifViewHolder(View itemView) {
                super(itemView);
                gifView = (GifItemView)itemView;
            }
        }
    }

    /**
     * Gives every cell the same inset on all four sides. Neighbours therefore end up 2 × spacing
     * apart and the outer edges get 1 × spacing: with 1dp, that is 2dp between cells and 1dp at
     * the border.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            parent.getChildLayoutPosition(view);
            outRect.top = spacing;
        }
    }

    /**
     * One grid cell: a light-gray frame whose ImageView fills it. FIT_XY stretches each GIF to the
     * cell regardless of its aspect ratio.
     */
    public class GifItemView extends BaseView {
        private ImageView imageView;

        public GifItemView(@NonNull Context context) {
            super(context);
        }

        /**
         * Width is half the screen, matching the two columns, and height is a fixed 123dp; a
         * 1080px wide screen gives 540px cells before decoration insets. This needs imageView to
         * exist already, hence the call at the end of initContext.
         */
        private void initLayout(){
            int width = getScreenWidth() / 2;
            float height = dpToPx(123);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, (int)height);
            setLayoutParams(lp);
            FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(ilp);

            setBackgroundColor(Color.LTGRAY);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(imageView);
            initLayout();
        }

        @Override
        public void onThemeChanged(String name) {
            super.onThemeChanged(name);
            setBackgroundColor(Color.LTGRAY);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }

        public void loadUrl(String url){
            ImageLoader.loadGif(url, imageView);
        }
    }
}
