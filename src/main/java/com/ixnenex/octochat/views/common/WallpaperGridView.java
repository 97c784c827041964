/*
 * Shows remote wallpapers in a three-column grid and opens a preview for the tapped one.
 * initContext builds the RecyclerView and WallpaperAdapter, and loadPhotos then dims the screen
 * and asks the presence manager for the feed. Back on the main thread, it removes the dimmer and
 * hands the returned JSON array to the adapter. Each cell loads its image from the wallpapers base
 * URL plus the item's path. A tap stores the item in selectedPhoto, builds a WallpaperPreviewView
 * wired to listener and pushes it onto the navigation stack.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.touch.RecyclerTouchListener;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperGridView extends NavBarMenuView
{
    protected RecyclerView recyclerView;
    protected WallpaperAdapter adapter;
    /**
     * Written from the fetch callback and read by the tap handler. The adapter gets the same
     * array.
     */
    protected JSONArray photos;
    protected GridLayoutManager layoutManager;
    /**
     * While it is null, taps are ignored.
     */
    public GalleryView.SelectionCallback listener;
    /**
     * Replaced by a new preview on every tap.
     */
    protected WallpaperPreviewView detailView;
    protected JSONObject selectedPhoto;

    public WallpaperGridView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Replaces the params set in initContext, giving a full-size grid below a 64dp top margin with
     * a 5dp start inset.
     */
    private void layoutRecycler()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(64);
        params.setMarginStart(dpToPx(5));
        recyclerView.setLayoutParams(params);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        recyclerView = new RecyclerView(context);
        adapter = new WallpaperAdapter();
        getScreenWidth(true);
        int columns = 3;
        layoutManager = new GridLayoutManager(context, columns);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
         // 56dp plus 8dp, the same 64dp top offset that layoutRecycler applies afterwards.
         int top = dpToPx(56) + dpToPx(8);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, top, 0, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        recyclerView.setLayoutParams(params);
        recyclerView.setBackgroundColor(getColor("bottom_sheet_bg"));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position)
            {
                // Opens nothing unless a listener is set and the position falls within the loaded
                // array.
                if (listener != null && photos != null && position < photos.length())
                {
                    selectedPhoto = JsonUtils.getJsonObjectAt(photos, position);
                    // A null entry opens no preview.
                    if (selectedPhoto != null)
                    {
                        detailView = new WallpaperPreviewView(context);
                        detailView.galleryListener = listener;
                        detailView.setData(selectedPhoto);
                        setNavigationViewItemState(detailView, true);
                    }
                }
            }
            @Override
            public void onItemLongClick(View v, int position)
            {
            }
        }));
        this.addView(recyclerView);
        layoutRecycler();
        this.loadPhotos();
    }

    public void dismissNavigation()
    {
        if (mNavigationView != null) {
            mNavigationView.hideDoneLabel();
        }
    }

    protected void loadPhotos()
    {
        // The dimmer stays up until the callback arrives and is removed on either outcome.
        PopupOverlay.getInstance().showDimmer();
        ServiceManager.getInstance().presenceManager.fetchFeed(new JsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray array)
            {
                if (array != null)
                {
                    // photos is set on the callback's thread, but the adapter is only touched
                    // inside the posted runnable.
                    photos = array;
                    postToMainThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            PopupOverlay.getInstance().removeDimmer();
                            adapter.photos = photos;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                else
                {
                    // On a null array, photos keeps its previous value. On a first load that is
                    // null, so the grid shows zero items.
                    postToMainThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            PopupOverlay.getInstance().removeDimmer();
                            adapter.photos = photos;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        recyclerView.setBackgroundColor(this.getColor("bottom_sheet_bg"));
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(this.localize("wallpaper"), true);
    }

    public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder>
    {
        public JSONArray photos;

        @Override
        public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            WallpaperCell wallpaperCell = new WallpaperCell(parent.getContext());
            return new WallpaperViewHolder(wallpaperCell);
        }

        @Override
        public int getItemCount()
        {
            // Nothing has loaded yet, so no cells.
            if (photos == null)
            {
                return 0;
            }
            else
            {
                return photos.length();
            }
        }

        @Override
        public void onBindViewHolder(WallpaperViewHolder holder, int position)
        {
            JSONObject details = photos.optJSONObject(position);
            holder.cell.setData(details);
        }



        public class WallpaperViewHolder extends RecyclerView.ViewHolder
        {
            WallpaperCell cell;
            public WallpaperViewHolder(View itemView)
            {
                super(itemView);
                cell = (WallpaperCell) itemView;
            }
        }
    }

    public class WallpaperCell extends BaseView
    {
        protected ImageView imageView;

        public WallpaperCell(@NonNull Context context)
        {
            super(context);
        }

        @Override
        protected void initContext(Context context)
        {
            super.initContext(context);
            this.setBackgroundColor(this.getColor("white"));
            this.setElevation(dpToPx(1));
            imageView = new ImageView(context);
            // CENTER_CROP fills the tall tile while keeping the image's aspect ratio, trimming
            // whatever overflows.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView);
            layoutCell();
        }

        private void layoutCell()
        {
            int margin = dpToPx(5);
            // Tiles are a fixed 115 by 248dp with 5dp right and bottom gaps, independent of screen
            // width.
            int width = dpToPx(115);
            int height = dpToPx(248);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.rightMargin = margin;
            params.bottomMargin = margin;
            setLayoutParams(params);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
        }

        @Override
        public void setData(JSONObject data)
        {
            super.setData(data);
            // The image URL is the wallpapers base URL with the item's "path" appended as is.
            ImageLoader.loadWithEmptySignature(ApiUrls.getWallpapersUrl() + data.optString("path"), imageView);
        }

        @Override
        public void onThemeChanged(String theme)
        {
            super.onThemeChanged(theme);
            // Recolors the tile frame for the new theme. The loaded image is left unchanged.
            this.setBackgroundColor(this.getColor("white"));
        }
    }
}
