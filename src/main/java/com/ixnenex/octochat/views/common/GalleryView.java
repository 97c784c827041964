/*
 * Shows a grid of the device's photos and videos, or a prepared album list grouped under date
 * headers, and lets the user pick one or several items. initContext builds a RecyclerView with a
 * grid whose span count and cell size come from the screen width, a GalleryAdapter that binds
 * PhotoCell or DateHeaderCell views, and a touch listener that sends each tap to cropping,
 * fixed-size cropping or selection. Picked cells are kept in a map keyed by the image URI string,
 * and submitSelection turns that map into JSON for the SelectionCallback. The current cursor sits
 * in an AtomicReference that notifications, the adapter and onResume all read and replace.
 */
package com.ixnenex.octochat.views.common;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.image.ImageLoader;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.GridSpacingDecoration;
import com.ixnenex.octochat.core.components.GifBadgeView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.settings.ImageCropView;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryView extends NavBarMenuView {

    private static final String TAG = GalleryView.class.getSimpleName();

    /**
     * Base cell edge in dp. It is static, so every instance shares it. getSpanCount divides the
     * usable width by this value plus extraSpacingDp.
     */
    protected static int cellSizeDp = 89;
    /**
     * Added to the cell size in the span math, subtracted twice from a stretched cell, and added
     * to the grid's top margin in updateLayoutParams.
     */
    protected static int extraSpacingDp = 0;

    public ImageCropView.CropFor cropFor;
    /**
     * Square cell size in pixels. getCellSize fills it lazily, but getSpanCount overwrites it
     * whenever it stretches cells. PhotoCell.applyLayoutParams reads it when each cell is built.
     */
    public android.util.Size cellSize;
    public boolean selectionMode;
    public boolean selectOnTap;
    public SelectionCallback callback;
    public boolean useFixedSize;
    /**
     * True between viewWillDisappear and viewWillAppear. While set, taps do not toggle selection,
     * long presses are ignored and cursor updates from notifications are skipped.
     */
    public boolean hidden;
    public int pickWidth;
    public int pickHeight;
    public boolean cropMode;
    public boolean fromGalleryRow;
    /**
     * Static cap shared by all instances. toggleSelection refuses to add an item once
     * selectedItems already holds this many.
     */
    public static int maxSelectionCount=5 ;
    protected RecyclerView recyclerView;
    protected GalleryAdapter adapter;
    protected GridLayoutManager layoutManager;
    /**
     * Holds the gallery cursor. It is read and written only through getGalleryData and
     * setGalleryData.
     */
    protected AtomicReference<Cursor> cursorRef = new AtomicReference<>();
    protected WallpaperPreviewView imageDetailView;
    protected Thread loadingThread;
    /**
     * Selected cells keyed by the image URI string. It is created on the first toggle, and a null
     * map counts the same as an empty one.
     */
    protected HashMap<String,PhotoCell> selectedItems;
    protected boolean restrictGif;    // when true, GIFs cannot be picked
    /**
     * Set by setData and used as the title outside selection mode. When it is null or empty, the
     * localized "gallery" title is shown instead.
     */
    private String albumName;

    protected GridSpacingDecoration spacingDecoration;

    public GalleryView(Context context) {
        super(context);
    }

    @Override
    public void onNotification (String path, Object data)
    {
        // The handler touches the adapter and views, so it is posted to the main thread.
        postToMainThread(() -> handleNotification(path, data));
    }

    private void handleNotification (String path, Object data)
    {
        switch (path) {
            case "NOTIFY_GALLERY_VIEW":
            {
                // With no current cursor, the new one is adopted directly. The recycled pool and
                // the cached photo row map are dropped because both belong to the previous data.
                // Otherwise changeCursor replaces the cursor and closes the old one.
                Cursor newCursor = getGalleryData();
                if ((newCursor == null) && (data != null)) {
                    setGalleryData((Cursor) data);
                    recyclerView.getRecycledViewPool().clear();
                    if (adapter != null)
                    {
                        adapter.photoRows = null;
                        adapter.notifyDataSetChanged();
                    }
                } else {

                    // While hidden, updates are skipped, so the adapter keeps whatever cursor it
                    // had.
                    if (!hidden) {
                        if (adapter != null) {

                            adapter.changeCursor((Cursor) data);
                        }
                    }
                }
            } break;
        }
    }



    /**
     * Replaces the adapter with a fresh one at its default settings (items mode, checkable, all
     * photos). Called from initContext and onThemeChanged.
     */
    protected void createAdapter()
    {
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        cropMode = false;
        useFixedSize = false;
        selectOnTap = true;
        // The RecyclerView must exist before createAdapter, which attaches the adapter to it. The
        // span lookup below reads that adapter.
        recyclerView = new RecyclerView(context);
        createAdapter();
        // getSpanCount also stretches cellSize here, before any PhotoCell is created, so the cells
        // pick up the stretched size.
        layoutManager = new WrapLayoutManager(context, getSpanCount());

        // Category rows take every span, so each date header gets its own full-width row. Every
        // other row takes one span.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                layoutManager.getSpanCount();
                int viewType = adapter.getItemViewType(position);
                if (viewType == GalleryAdapter.ITEM_VIEW_TYPE_CATEGORY)
                    return getSpanCount();

                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try{
                    // Only a PhotoCell can be cast here. Tapping a date header throws, and the
                    // catch below only logs it.
                    PhotoCell photoCell = (PhotoCell)view;

                    JSONObject cellData = photoCell.getData();
                    // Cells with no image value stop here with a short toast.
                    if (cellData == null || !cellData.has("image") || cellData.optString("image").isEmpty()) {
                        Toast.makeText(getContext(), localize(""), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String imageSrc = cellData.optString("image");
                    // The rejection checks run before any mode is considered: the GIF restriction
                    // first, then unavailable video files.
                    if(restrictGif && ImageLoader.isGifAccessible(imageSrc)) {
                        Toast.makeText(getContext(), localize("gif_profile_restriction"), Toast.LENGTH_SHORT).show();
                        return;
                    } else if(isVideoFile(imageSrc) && isVideoFileCorrupted(imageSrc)) {
                        Toast.makeText(getContext(), localize("video_not_available"), Toast.LENGTH_SHORT).show();
                        return;
                    }


                    // Taps are handled in this order: toggling in visible selection mode, the crop
                    // flow, the fixed-size crop, then a single pick.
                    if (selectionMode && !hidden) {
                        toggleSelection(view);
                        return;
                    }

                    if (cropMode) {
                        cellData = photoCell.getData();
                        if (cellData != null && cellData.has("image")) {
                            // The bound data stores "image" as a Uri object, because
                            // onBindViewHolder puts the Uri in rather than a string, so this cast
                            // holds for cells bound by this adapter.
                            Uri imageUri = (Uri)cellData.opt("image");
                            // The crop result opens a WallpaperPreviewView that gets this view's
                            // callback as its listener. The multi-image branch of this callback
                            // does nothing.
                            ChatActionController.getInstance().cropImage(Uri.parse(imageUri.toString()), cropFor, new SelectionCallback() {
                                @Override
                                public void onImageSelected(JSONObject selectedPhoto) {
                                    imageDetailView = new WallpaperPreviewView(context);
                                    imageDetailView.galleryListener = callback;
                                    imageDetailView.setData(selectedPhoto);

                                    ChatActionController.getInstance().pushView(imageDetailView, true);
                                }

                                @Override
                                public void onImagesSelected(JSONArray selectedPhotos) {

                                }
                            });
                        }
                        return;
                    }

                    if (useFixedSize) {
                        // The fixed-size path hands the tap straight to the crop screen, using
                        // pickWidth and pickHeight as the target size.
                        ChatActionController.getInstance().showImageCrop((Uri) cellData.opt("image"), cropFor, pickWidth, pickHeight, callback);

                    } else {
                        if (selectOnTap) {
                            setNavigationFlag(true);
                        }
                        // A single pick selects the tapped cell, submits it at once (one entry, so
                        // onImageSelected), and then sets selectionMode. Later taps therefore take
                        // the toggle branch above, and the picked cell stays in selectedItems.
                        if (!selectionMode && callback != null) {
                            toggleSelection((View) photoCell);
                            submitSelection();
                            selectionMode = true;
                        }
                    }
                }catch (Exception e){
                    DebugLog.logError(e);
                    Logger2.error(TAG,"onItemClick");
                }



            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Long press starts multi-selection only in views where taps do not already
                // select.
                if (!selectOnTap && !hidden) {
                    if (!selectionMode) {
                        enterSelectionMode();
                        updateNavBar();
                    }
                    toggleSelection(view);
                }
            }
        }));
        addView(recyclerView);

        // The decoration gets the same span count as the layout manager, and updateSpanCount keeps
        // the two in step.
        spacingDecoration = new GridSpacingDecoration(getSpanCount(), dpToPx(1), false);
        recyclerView.addItemDecoration(spacingDecoration);

        recyclerView.setBackgroundColor(getColor("bottom_sheet_bg"));
        setBackgroundColor(getColor("app_bg"));
        updateLayoutParams();
    }

    /**
     * Computes the size once and returns the cached value after that, including a size already set
     * by getSpanCount. When getScreenColumns reports fewer than 4 columns, the cell is a quarter
     * of the display width. For example, a 1000 px wide display gives 250 x 250 cells.
     */
    protected android.util.Size getCellSize(){
        if(cellSize==null){
            int widthAndHight = dpToPx(cellSizeDp);
            int deviceSize = getScreenColumns(widthAndHight,0);
            if(deviceSize<4){ //for small screen devices

                int autoWidthAndHight = ((CommonUtils.getDisplayMetrics().widthPixels-0)/4);
                cellSize = new android.util.Size(autoWidthAndHight,autoWidthAndHight);
            }else{
                cellSize = new android.util.Size(widthAndHight,widthAndHight);
            }

        }
        return cellSize;
    }

    protected int getSpanCount(){
        // Worked example at 1 px per dp, a width of 400, cellSizeDp 89 and no extra spacing. The
        // count is 398 / 89 = 4.47, so intCount is 4 and extra is 0.47 / 4 = 0.118. The stretched
        // size is 1.118 * 89, which truncates to 99. That gives 4 spans of 99 px cells, filling
        // 396 of the 398 px.
        float colCount = (getScreenWidth() - dpToPx(2)) * 1f /( dpToPx(cellSizeDp+extraSpacingDp) * 1f);
        if(colCount!=0) {
            int intCount = (int) colCount;
            double extra = (colCount - intCount) / intCount;

            if (extra > 0) {
                // stretch the cells to fill the leftover width
                int sizeDp = (int) (((extra + 1) * cellSizeDp) - (extraSpacingDp * 2));
                int widthAndHight = dpToPx(sizeDp);
                cellSize = new android.util.Size(widthAndHight, widthAndHight);
            }
        }
        // The fractional count is truncated, so the grid uses whole columns only. The leftover
        // width has already gone into the stretched cellSize.
        return  (int)colCount;
    }



    /**
     * Acts only in selection mode with something selected. The mapped cells are unmarked directly,
     * but they may since have been recycled for other rows, so the full refresh rebinds every
     * row's isSelected from the now empty map.
     */
    protected void clearSelection() {
        if (selectionMode && selectedItems != null && selectedItems.size() > 0) {
            for (String imgSrc: selectedItems.keySet()) {
                PhotoCell cell = selectedItems.get(imgSrc);
                if (cell != null) {
                    cell.setSelection(false);
                }
            }
            selectedItems.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (selectionMode) {
            clearSelection();
            setSelectionMode(false);
            updateNavBar();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSpanCount();
    }

    /**
     * Code 0 in selection mode cancels it and returns without reaching super. Code 1 outside
     * selection mode returns early; inside it submits and then reaches super. Code 13 enters
     * selection mode or submits, then reaches super. All other codes go straight to super.
     */
    @Override
    public void onNavBarClick(int eventCode, JSONObject data) {
        switch (eventCode) {
            case 0: {
                if (selectionMode) {
                    clearSelection();
                    setSelectionMode(false);
                    updateNavBar();
                    return;
                }
            } break;
            case 1: {
                if (!selectionMode) {
                    return;
                }
                submitSelection();
            } break;
            case 13: {
                if (!selectionMode) {
                    enterSelectionMode();
                    updateNavBar();
                } else {
                    submitSelection();
                }
            } break;
        }
        super.onNavBarClick(eventCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops the cursor reference without closing it. The next NOTIFY_GALLERY_VIEW then takes
        // the adopt branch in handleNotification. The loader restarts only when image storage
        // access is granted, using the activity as its callbacks.
        setGalleryData(null);
        if (PermissionsManager.getInstance().hasImageStorageAccess()) {
            LoaderManager.getInstance((BaseActivity)getContext()).restartLoader(0, PermissionsManager.getInstance().getGalleryBundle(), (BaseActivity)getContext());
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }

        // A new adapter makes every cell be recreated with the current theme's colors. Only items
        // is carried over, and a cursor-backed adapter with null items is left as it is.
        if (adapter!=null) {
            JSONArray albumPhotos = adapter.items;
            if (albumPhotos != null) {
                createAdapter();
                adapter.items = albumPhotos;
                adapter.notifyDataSetChanged();
            }
        }
        recyclerView.setBackgroundColor(getColor("bottom_sheet_bg"));
        setBackgroundColor(getColor("app_bg"));
    }

    /**
     * The grid is WRAP_CONTENT wide and centred horizontally, with a top margin of 56 dp plus
     * extraSpacingDp.
     */
    protected void updateLayoutParams()
    {
        int topSpacing = dpToPx(56 + extraSpacingDp);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(0, topSpacing, 0, 0);
        recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * getSpanCount runs first because it may resize cellSize. The same count then goes to both the
     * layout manager and the spacing decoration, and the decorations are invalidated so their
     * offsets are recomputed for the new count.
     */
    protected void updateSpanCount()
    {
        int spanCount = getSpanCount();

        updateLayoutParams();

        if (layoutManager != null) {
            layoutManager.setSpanCount(spanCount);
        }
        if (spacingDecoration != null) {
            spacingDecoration.setSpanCount(spanCount);
        }
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    protected void updateNavBar()
    {
        if (selectionMode) {
            // Outside selection mode the right action is the multiple-selection icon, and the
            // title is the album name or "gallery".
            mNavigationView.setTitleWithFlag(localize("tap_photo_to_select"), true);
            // In selection mode the right action becomes a check. It stays hidden while nothing is
            // selected, since updateSelectionTitle shows it again once something is picked.
            mNavigationView.showSettingsButtonAt(dpToPx(8), ThemeHelper.getThemedIcon("check_icon"));
            if(selectedItems==null || selectedItems.size()==0){
                mNavigationView.hideSettingsButton();
            }
        } else {
            mNavigationView.showSettingsButtonAt(dpToPx(8),ThemeHelper.getThemedIcon("multiple_selection_icon"));
           if(albumName !=null && !albumName.isEmpty()){
               mNavigationView.setTitleWithFlag(albumName, true);
           }else {
               mNavigationView.setTitleWithFlag(localize("gallery"), true);
           }

        }
    }

    /**
     * With nothing selected this only sets the navigation flag. Otherwise each key becomes an
     * object with "image" and "isFromGalleryRow". HashMap iteration order is unspecified, so the
     * array order can differ from the order of picking. Exactly one entry goes to onImageSelected,
     * two or more to onImagesSelected. The selection itself is left in place.
     */
    protected void submitSelection () {
        if (selectedItems==null || selectedItems.size()==0) {
            setNavigationFlag(true);
        } else {
            JSONArray selectedPhotos = new JSONArray();
            for (String imageUri: selectedItems.keySet()) {
                JSONObject selectedPhoto = new JSONObject();
                JsonUtils.putString(selectedPhoto,"image", imageUri);
                JsonUtils.putObject(selectedPhoto, "isFromGalleryRow", fromGalleryRow);
                selectedPhotos.put(selectedPhoto);
            }

            if (selectedPhotos.length() == 1) {
                if (callback!=null)
                    callback.onImageSelected(selectedPhotos.optJSONObject(0));
            } else {
                if (callback!=null)
                    callback.onImagesSelected(selectedPhotos);
            }
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data == null) {
            return;
        }

        if (data.has("albumName") && data.has("albumData")) {

            albumName = data.optString("albumName");

            JSONArray albumData = data.optJSONArray("albumData");

            JSONArray listData = new JSONArray();

            // Get the current date
            Date cDate = new Date();

            if (albumData != null && albumData.length() > 0) {

                for (int i = 0; i < albumData.length(); i++) {

                    JSONObject item = albumData.optJSONObject(i);

                    // Entries with a missing or non-positive dateTaken are skipped entirely.
                    if (item == null || item.optLong("dateTaken") <= 0) {
                        continue;
                    }

                    item.optString("image");


                    long dateTaken = item.optLong("dateTaken");

                    int dateSection = ThemeHelper.getDateSection(cDate, dateTaken);

                    // Check if this item is a category
                    // Categories: Recent, Last Week, Last Month Or Month name
                    if (i == 0) {

                        // New Category
                        JSONObject cData = new JSONObject();
                        JsonUtils.putString(cData, "name", "");
                        JsonUtils.putInt(cData, "value", dateSection);
                        JsonUtils.putString(cData, "type", "category");
                        // DateHeaderCell multiplies this by 1000 before formatting, so dateTaken
                        // is read as seconds.
                        JsonUtils.putObject(cData, "date", dateTaken);
                        listData.put(cData);
                    } else {
                        JSONObject prevItem = albumData.optJSONObject(i - 1);
                        if (prevItem != null && prevItem.optLong("dateTaken") > 0) {
                            long prevDate = prevItem.optLong("dateTaken");
                            int prevDateSection = ThemeHelper.getDateSection(cDate, prevDate);

                            if (prevDateSection != dateSection) {
                                // New Category
                                JSONObject cData = new JSONObject();
                                JsonUtils.putString(cData, "name", "");
                                JsonUtils.putInt(cData, "value", dateSection);
                                JsonUtils.putString(cData, "type", "category");
                                JsonUtils.putObject(cData, "date", dateTaken);
                                listData.put(cData);
                            }
                        }
                    }

                    JsonUtils.putString(item, "type", "regular");
                    listData.put(item);
                }
            }


            // The adapter swap is posted to the main thread. An empty or missing albumData posts
            // an empty list, which empties the grid.
            postToMainThread(() -> setAdapterItems(listData));
        }
    }

    /**
     * Replaces the list rows, drops pooled holders and rebinds everything. It does not change
     * useCursor, so these items are shown only when the adapter is in items mode.
     */
    private void setAdapterItems(JSONArray listData) {
        adapter.items = listData;
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    protected void updateSelectionTitle(int count)
    {

        if (mNavigationView == null){
            return;
        }
        String selectionString = "";

        // A count of maxSelectionCount+1 is how toggleSelection asks for the "max items" message.
        // Count 0 shows the album name and hides the right action.
        if (count == 0) {
            // Zero shows the album name, which is null when setData never supplied one.
            selectionString = albumName;
            mNavigationView.hideSettingsButton();
        } else if (count == 1) {
                selectionString = localize("count_item_selected").replace("$count", CommonUtils.formatInt(count));

            mNavigationView.showSettingsButton();
        } else if(count > maxSelectionCount){
            selectionString = localize("max_items_selected").replace("$count", CommonUtils.formatInt(maxSelectionCount));


            mNavigationView.showSettingsButton();
        }else {
            selectionString = localize("count_items_selected").replace("$count", CommonUtils.formatInt(count));


            mNavigationView.showSettingsButton();
        }
        mNavigationView.setTitleWithFlag(selectionString,true);

    }

    protected void toggleSelection (View view)
    {
        PhotoCell photoCell = (PhotoCell)view;
        // optString gives the toString of the Uri stored at bind time, which matches the key that
        // onBindViewHolder checks with resource.toString().
        String imageUri = photoCell.getData().optString("image");
        HashMap<String,PhotoCell> selectedItemMap = selectedItems;

        if (selectedItemMap == null || selectedItemMap.get(imageUri) == null) {
            if (selectedItems == null) {
                selectedItems = new HashMap<>();
            }
            // Adding is refused once the cap is reached, and only the title changes. Removing is
            // always allowed.
            if(selectedItems.size() >= maxSelectionCount){
                updateSelectionTitle(maxSelectionCount+1);
            }else{
                selectedItems.put(imageUri, photoCell);
                photoCell.setSelection(true);
                updateSelectionTitle(selectedItems.size());
            }

        } else {
            selectedItems.remove(imageUri);
            photoCell.setSelection(false);
            updateSelectionTitle(selectedItems.size());
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Clearing hidden re-enables taps, long presses and cursor updates. The nav bar is reset
        // to its non-selection look, whatever selectionMode currently is.
        hidden = false;

        mNavigationView.hideAllBars();
        if (albumName!=null && !albumName.isEmpty()){
            mNavigationView.setTitleWithFlag(albumName,true);
        }else {
            mNavigationView.setTitleWithFlag(localize("gallery"), true);
        }

        mNavigationView.showBackButton();

        if (!selectOnTap) {
            mNavigationView.showSettingsButtonAt(dpToPx(8),ThemeHelper.getThemedIcon("multiple_selection_icon"));
            mNavigationView.setSettingsButtonTint(getColor("gochat_orange"));
        }

        // On tablets the span count is recomputed each time the view appears.
        if (isTablet()) {
            updateSpanCount();
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        hidden = true;
        super.viewWillDisappear(animated);
    }

    /**
     * One grid cell. The thumbnail, video icon, GIF badge, selection overlay and check icon are
     * added in that order, so later children are drawn over earlier ones. The check icon starts
     * out invisible.
     */
    public class PhotoCell extends BaseView {
        protected ImageView thumbnail;
        protected View selectionOverlay;
        protected ImageView checkIcon;
        protected ImageView videoIcon;
        protected GifBadgeView gifBadge;

        public PhotoCell(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            thumbnail = new ImageView(context);

            addView(thumbnail);

            videoIcon = new ImageView(context);
            videoIcon.setImageResource(R.drawable.camera_videos_white);
            videoIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(videoIcon);

            gifBadge = new GifBadgeView(context);
            addView(gifBadge);

            selectionOverlay = new View(context);
            addView(selectionOverlay);

            checkIcon = new ImageView(context);
            checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
            addView(checkIcon);
            checkIcon.setVisibility(INVISIBLE);


            setBackgroundColor(getColor("chat_message_incoming_bg"));
            applyLayoutParams();
        }

        /**
         * The thumbnail and overlay are squares of the gallery's current cell width. The check
         * icon is 16 dp at the bottom end, and the GIF badge and video icon share the bottom-start
         * corner. Only one of those two is shown for a given item.
         */
        protected void applyLayoutParams()
        {
             int videoIconPadding = dpToPx(10);
             int videoIconPaddingBottom = dpToPx(6);
             dpToPx(2);

             int checkIconSize = dpToPx(16);
            int gifBadgeHeight = dpToPx(15);
            int gifBadgeWidth = dpToPx(20);

            int w = GalleryView.this.getCellSize().getWidth();

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, w);
            thumbnail.setLayoutParams(layoutParams);

            layoutParams = new FrameLayout.LayoutParams(w, w);
            selectionOverlay.setLayoutParams(layoutParams);

            layoutParams = new FrameLayout.LayoutParams(checkIconSize, checkIconSize);
            layoutParams.gravity = Gravity.BOTTOM|Gravity.END;
            layoutParams.bottomMargin = dpToPx(8);
            layoutParams.setMarginEnd(dpToPx(8));
            checkIcon.setLayoutParams(layoutParams);


            layoutParams = new FrameLayout.LayoutParams(gifBadgeWidth, gifBadgeHeight);
            layoutParams.gravity = Gravity.BOTTOM|Gravity.START;
            layoutParams.setMarginStart(videoIconPadding);
            layoutParams.bottomMargin = videoIconPaddingBottom;
            gifBadge.setLayoutParams(layoutParams);

            layoutParams = new FrameLayout.LayoutParams(checkIconSize, checkIconSize);
            layoutParams.gravity = Gravity.BOTTOM|Gravity.START;
            layoutParams.setMarginStart(videoIconPadding);
            layoutParams.bottomMargin = videoIconPaddingBottom;
            videoIcon.setLayoutParams(layoutParams);

        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            if (data == null) {
                return;
            }

            gifBadge.hide();
            this.data = data;

            if (data.has("image")) {
                String resUrl = data.optString("image");
                Uri imageUri = Uri.parse(resUrl);
                new Date();


                boolean videoFile;
                if (data.has("isVideo")) {
                    videoFile = data.optBoolean("isVideo");
                }else {
                    Logger2.error(TAG,"-->don't have isVideo!");
                    videoFile = false;
                }
                boolean gifFile;
                if(videoFile){
                    videoIcon.setVisibility(View.VISIBLE);
                    gifFile = false;

                }else {
                    if (data.has("isGif")) {
                        gifFile = data.optBoolean("isGif");
                    }else {
                        gifFile =false;
                        new Date();
                    }
                    if (gifFile) {
                        gifBadge.show();
                    }else {
                        gifBadge.hide();
                    }

                    videoIcon.setVisibility(View.GONE);
                }

                // GIFs load from the string through the GIF loader, and everything else from the
                // Uri.
                if(gifFile){
                    ImageLoader.loadGifNoListener(resUrl,thumbnail);
                }else {
                    ImageLoader.loadUri(imageUri, thumbnail);
                }

            }
            // isSelected is applied only when present. onBindViewHolder always sets it, so
            // recycled cells are cleared as well.
            if(data.has("isSelected"))
            {
                if(data.optBoolean("isSelected")){
                    setSelection(true);
                }else{
                    setSelection(false);
                }
            }
        }

        /**
         * Writes the flag back into the cell's data, so getData reflects it. The check icon
         * appears only when the adapter is checkable or absent. A background color of 0 makes the
         * overlay transparent.
         */
        public void setSelection(boolean isSelected) {
            JsonUtils.putObject(data, "isSelected", isSelected);
            if (isSelected) {
                selectionOverlay.setBackgroundColor(getColor("search_container_bg"));
                checkIcon.setVisibility(adapter == null || adapter.checkable ? VISIBLE : INVISIBLE);
            } else {
                checkIcon.setVisibility(INVISIBLE);
                selectionOverlay.setBackgroundColor(0);
            }
        }

    }

    /**
     * Grid layout manager that logs an IndexOutOfBoundsException from a layout pass and abandons
     * that pass instead of letting it propagate. Predictive item animations are turned off.
     */
    public class WrapLayoutManager extends GridLayoutManager
    {
        public WrapLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Logger2.error("Error", "IndexOutOfBoundsException in RecyclerView happens");
            }
        }
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }
    /**
     * Binds rows from one of two sources: the gallery cursor when useCursor is set, otherwise the
     * items JSON array. getItemViewType reads items in both modes.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ItemViewHolder>
    {
        private static final int ITEM_VIEW_TYPE_PHOTO = 2;
        private static final int ITEM_VIEW_TYPE_CATEGORY = 3;


        private boolean useCursor;
        private boolean photosOnly;
        /**
         * Cached map from adapter position to cursor row, used when photosOnly is set. It is
         * cleared whenever the cursor or photosOnly changes.
         */
        private int[] photoRows;
        private boolean checkable = true;

        public int layoutVariant= 0;

        /**
         * Maps the position to a cursor row through cursorRow, and out-of-range rows return null.
         * The type comes from the content resolver for the DATA path, falling back to the
         * MIME_TYPE column. Any type containing "video" produces a video content URI built from
         * _ID, everything else an image one. This moves the shared cursor's position.
         */
        private Uri getImageUri(int position)
        {
            Cursor cursor = getGalleryData();
            if (cursor == null) {
                return null;
            }
            position = cursorRow(cursor, position);
            if (position < 0 || position > cursor.getCount()-1) {
                return null;
            }

            int thumbIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (thumbIndex < 0) {
                return null;
            }
            cursor.moveToPosition(position);
            String path = cursor.getString(thumbIndex);
            Uri photoUri = null;
            String type = null;

            if (path != null) {
                type = getContext().getContentResolver().getType(Uri.parse(path));
            }
            if (type == null) {
                int mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                type = mimeIndex < 0 ? null : cursor.getString(mimeIndex);
            }

            if(type != null && type.contains("video")){
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));

                photoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

            }else {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                photoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

            }

            return photoUri;
        }






        // Returns the cursor that was replaced, or null if the new one was already the current one
        private Cursor swapCursor (Cursor newCursor)
        {
            Cursor oldCursor = getGalleryData();
            if (oldCursor == newCursor) {
                return null;
            }
            setGalleryData(newCursor);
            photoRows = null;
            if (newCursor != null) {
                recyclerView.getRecycledViewPool().clear();
                notifyDataSetChanged();
            }
            return oldCursor;
        }

        /**
         * Closes the replaced cursor. Passing the current cursor again closes nothing.
         */
        public void changeCursor(Cursor cursor) {
            Cursor oldCursor = swapCursor(cursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder
        {
            PhotoCell photoCell;
            DateHeaderCell dateHeader;

            /**
             * Exactly one of the two fields is set, depending on which cell class
             * onCreateViewHolder built.
             */
            public ItemViewHolder(View itemView) {
                super(itemView);
                if (itemView instanceof PhotoCell) {
                    photoCell = (PhotoCell)itemView;
                } else {
                    dateHeader = (DateHeaderCell)itemView;
                }
            }

        }


        /**
         * List rows for items mode, each a JSON object whose "type" is "category" or "regular", as
         * setData builds them.
         */
        public JSONArray items;

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            try {

                if (position == -1) return;
                int viewType = getItemViewType(position);
                JSONObject dataObj = null;
                Object resource = null;

                if (useCursor) {
                    dataObj = new JSONObject();
                    resource = getImageUri(position);
                } else {
                    dataObj = items.optJSONObject(position);
                    resource = Uri.parse(dataObj.optString("image"));
                }

                HashMap<String, PhotoCell> selectedItemMap = selectedItems;
                boolean isSelected = (selectedItemMap != null && selectedItemMap.containsKey(resource.toString()));
                JsonUtils.putObject(dataObj, "image", (resource == null) ? "" : resource);
                JsonUtils.putObject(dataObj, "isSelected", isSelected);

                if (viewType == GalleryAdapter.ITEM_VIEW_TYPE_CATEGORY) {
                    holder.dateHeader.setData(dataObj);
                } else {
                    holder.photoCell.setData(dataObj);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public GalleryAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ITEM_VIEW_TYPE_CATEGORY) {
                return new ItemViewHolder(new DateHeaderCell(getContext()));
            }
            if(layoutVariant == 1) {
                return new ItemViewHolder(new PhotoCell(getContext()));
            }

            return new ItemViewHolder(new PhotoCell(getContext()));
        }

        @Override
        public int getItemCount() {
            int count = 0;
            if (useCursor) {
                Cursor cursor = getGalleryData();
                if (cursor != null && !cursor.isClosed()) {
                    return photosOnly ? photoRows(cursor).length : cursor.getCount();
                }
            } else {
                if (items != null) {
                    return items.length();
                }
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {

            if (items != null && items.length() > 0 && position < items.length()) {
                JSONObject item = items.optJSONObject(position);
                if (item != null && item.optString("type").equalsIgnoreCase("category")) {
                    return ITEM_VIEW_TYPE_CATEGORY;
                }
            }

            return ITEM_VIEW_TYPE_PHOTO;
        }

        public void setUseCursor(boolean yes) {
            useCursor = yes;
        }

        /**
         * A grid that is not checkable marks selected cells with the overlay only, without the
         * check icon.
         */
        public void setCheckable(boolean checkable) {
            this.checkable = checkable;
        }

        /**
         * With photosOnly the cursor's video rows are left out of the grid.
         */
        public void setPhotosOnly(boolean photosOnly) {
            this.photosOnly = photosOnly;
            photoRows = null;
            notifyDataSetChanged();
        }

        /**
         * For example, with photoRows [0, 2, 3], position 1 maps to row 2 and position 3 maps to
         * -1, for which getImageUri returns null.
         */
        private int cursorRow(Cursor cursor, int position) {
            if (!photosOnly) {
                return position;
            }
            int[] rows = photoRows(cursor);
            return position >= 0 && position < rows.length ? rows[position] : -1;
        }

        /**
         * Scans the cursor once and caches the result. Rows with a null MIME type, or one not
         * starting with "video", are kept, and a cursor without a MIME column keeps every row. For
         * example, image/jpeg, video/mp4, image/png, image/gif gives [0, 2, 3].
         */
        private int[] photoRows(Cursor cursor) {
            if (photoRows == null) {
                int mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                int[] rows = new int[cursor.getCount()];
                int count = 0;
                for (int row = 0; row < rows.length; row++) {
                    cursor.moveToPosition(row);
                    String mime = mimeIndex < 0 ? null : cursor.getString(mimeIndex);
                    if (mime == null || !mime.startsWith("video")) {
                        rows[count++] = row;
                    }
                }
                photoRows = java.util.Arrays.copyOf(rows, count);
            }
            return photoRows;
        }


    }
    /**
     * Section header row. Its title is as wide as the screen, 30 dp tall and inset 16 dp from the
     * start. Line height is set only on API 28 and above, where setLineHeight exists.
     */
    public class DateHeaderCell extends BaseView {

        private TextView titleView;

        public DateHeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            titleView = new TextView(context);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            applyFontWithSPSizeUnit(titleView, 0, 12, getColor("about_color"));
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            int actualWidth = getScreenWidth();
            int actualHeight = dpToPx(30);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(actualWidth, actualHeight);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.setMarginStart(dpToPx(16));
            titleView.setLayoutParams(layoutParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                titleView.setLineHeight(spToPx(16));
            }
            addView(titleView);
            setBackgroundColor(getColor("date_cat_bg"));
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            if (data == null) {
                return;
            }

            String value = "";

            // Section values -3, -2 and -1 come from getDateSection via setData and show the fixed
            // localized labels. Any other value shows the upper-cased month name of "date", which
            // is converted from seconds to milliseconds first.
            switch (data.optInt("value")) {
                case -3: {
                    value = localize("recent");
                } break;
                case -2: {
                    value = localize("last_week");
                } break;
                case -1: {
                    value = localize("last_month");
                } break;
                default: {
                    long dateTaken = data.optLong("date");

                    Date date = new Date(dateTaken * 1000);

                    value = DateUtils2.formatDateLocalized(date, "MMMM").toUpperCase();
                } break;
            }

            titleView.setText(value);
        }
    }


    /**
     * Only sets the flag. The callers refresh the nav bar themselves.
     */
    public void enterSelectionMode() {
        setSelectionMode(true);
    }

    /**
     * submitSelection calls onImageSelected for exactly one pick and onImagesSelected for two or
     * more. Each object carries "image" and "isFromGalleryRow".
     */
    public interface SelectionCallback
    {
        void onImageSelected(JSONObject data);
        void onImagesSelected(JSONArray data);
    }

    /**
     * Only replaces the reference. Closing the previous cursor and refreshing the adapter happen
     * in swapCursor and changeCursor.
     */
    public void setGalleryData(Cursor cursorArg)
    {
        cursorRef.set(cursorArg);
    }

    public Cursor getGalleryData() {
        return cursorRef.get();
    }

    /**
     * Only sets the flag. selectedItems is left untouched, so callers clear it with clearSelection
     * when needed.
     */
    public void setSelectionMode(boolean value)
    {
        selectionMode = value;
    }




}
