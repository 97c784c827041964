/*
 * Shows the stickers of all downloaded packs in a four-column grid and turns a tapped sticker into
 * a bitmap for a StickerPopup.BitmapCallback. initContext builds a container that holds the
 * RecyclerView and an empty-state label, and refreshLayout shows one or the other depending on
 * hasStickers. setStickers stores the packs, flattens each pack's "content" entries into resolved
 * URLs and hands them to the inner adapter. A tap reloads that sticker's URL as a 256x256 bitmap
 * and passes it to callback.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.JsonUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.ApiUrls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerGridView extends NavBarMenuView {

    protected FrameLayout container;
    protected RecyclerView recyclerView;
    private StickerAdapter adapter;
    protected LabelView emptyView;

    /**
     * Set from the length of the last array given to setStickers, and decides which of the grid or
     * the label is visible.
     */
    protected boolean hasStickers = true;

    /**
     * Read when the load finishes rather than when the cell is tapped, so a delegate set in
     * between gets the bitmap.
     */
    public StickerPopup.BitmapCallback callback;

    /**
     * Pack objects from every setStickers call, and the source of the adapter's URL list.
     */
    private ArrayList<JSONObject> stickers;

    public StickerGridView(@NonNull Context context,StickerPopup.BitmapCallback callback) {
        super(context);

        this.callback = callback;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        stickers = new ArrayList<>();

        this.adapter = new StickerAdapter();

        addView(this.container = new FrameLayout(context));

        this.recyclerView = new RecyclerView(getContext());
        this.recyclerView.setAdapter(this.adapter);
        // With a pool size of zero for view type 0, the only type the adapter creates,
        // scrolled-off holders are dropped instead of reused.
        this.recyclerView.getRecycledViewPool().clear();
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        GridLayoutManager lManager = new GridLayoutManager(getContext(), 4);
        this.recyclerView.setLayoutManager(lManager);
        this.recyclerView.setHasFixedSize(true);
        container.addView(this.recyclerView);

        emptyView = new LabelView(getContext());
        emptyView.setText(ThemeHelper.getString("no_stickers_downloaded"));
        emptyView.setTextColor(ThemeHelper.getColorId("gochat_orange"));
        emptyView.setTextSize(24);

        container.addView(emptyView);

        refreshLayout();
    }

    public void refreshLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The two gravity constants occupy separate bits, so adding them is the same as OR-ing
        // them.
        params.gravity = Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM;

        // The grid and the label share one params object, so both sit at the bottom, full width
        // and centred.
        this.recyclerView.setLayoutParams(params);
        emptyView.setLayoutParams(params);

        if ( this.hasStickers ) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;

        this.container.setLayoutParams(params);
    }

    /**
     * Each call appends to the stored packs, and the URL list is rebuilt from all of them. For
     * example, packs with 3 and 5 stickers give 8 cells in two rows of four. An empty array shows
     * the label even if earlier calls added packs.
     */
    public void setStickers(JSONArray stickers) {

        this.hasStickers = stickers.length() > 0;

        refreshLayout();

        for (int i = 0; i < stickers.length(); i++) {
            this.stickers.add(JsonUtils.getJsonObjectAt(stickers, i));
        }

        if (adapter != null) {

            ArrayList<String> paths = new ArrayList<>();

            // flatten every pack's content into a single list of sticker URLs
            for (int i = 0; i < this.stickers.size(); i++) {
                JSONObject stickerPack = this.stickers.get(i);
                // A pack without a "content" array, or a content entry that is not an object, is
                // skipped instead of failing.
                JSONArray content = stickerPack.optJSONArray("content");
                if (content != null) {
                    for (int j = 0; j < content.length(); j++) {
                        JSONObject sticker = content.optJSONObject(j);
                        if(sticker != null) paths.add(ApiUrls.resolveStickersUrl(sticker.optString("path")));
                    }
                }
            }

            adapter.setPaths(paths);
            adapter.notifyDataSetChanged();
        }
    }

    public void setDelegate(StickerPopup.BitmapCallback callback) {
        this.callback = callback;
    }

    /**
     * Each cell is a plain ImageView bound to one sticker URL. paths is replaced as a whole by
     * setPaths.
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        ArrayList<String> paths = new ArrayList<>();

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public StickerViewHolder(final View itemView) {
                super(itemView);

                this.imageView = (ImageView)itemView;

                // Each cell is a 60dp square centred with 10 pixel margins.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(60), dpToPx(60));
                layoutParams.setMargins(10,10,10,10);
                layoutParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(layoutParams);

                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // The index is read from the holder's current layout position at tap time,
                        // so it follows the cell that was actually tapped.
                        if ( callback != null ) {
                            RequestBuilder<Bitmap> builder = Glide.with(getContext())
                                    .asBitmap();
                            builder.load(paths.get(getLayoutPosition()))
                                    .into(
                                            new CustomTarget<Bitmap>(256, 256) {
                                                @Override
                                                public void onResourceReady(
                                                        @NonNull Bitmap bitmap,
                                                        @Nullable Transition<? super Bitmap> transition) {
                                                    StickerGridView.this.callback.onBitmapReady(bitmap);
                                                }

                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                                }

                                            });
                        }
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder,int position) {
            String url = paths.get(position);

            // GIF URLs are animated without a listener, and other URLs are scaled to fit inside
            // the cell.
            if (ImageLoader.isGifUrl(url)) {
                ImageLoader.loadGifNoListener(paths.get(position), holder.imageView);
            } else {
                ImageLoader.loadCenterInside(paths.get(position), holder.imageView);
            }
        }

        @Override
        @NonNull
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent,int viewType) {

            return new StickerViewHolder(new ImageView(parent.getContext()));
        }

        /**
         * Does not notify the RecyclerView itself, so the caller must call notifyDataSetChanged
         * afterwards, as setStickers does.
         */
        public void setPaths(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        public int getItemCount() {
            return this.paths.size();
        }
    }
}
