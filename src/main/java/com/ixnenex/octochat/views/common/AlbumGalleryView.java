/*
 * Shows the device's media grouped into albums as a grid of folder cells, and opens a GalleryView
 * for the album that is tapped. A "NOTIFY_GALLERY_VIEW" notification carrying a media cursor
 * starts a LoadMediaTask thread. That thread calls loadMediaFromCursor, which builds albumList off
 * the main thread and then posts updateAdapter back to the main thread. AlbumAdapter turns each
 * album array into the data for one AlbumCellView. getCellSize drives both the grid's span count
 * and each cell's inner layout.
 */
package com.ixnenex.octochat.views.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.GridSpacingDecoration;
import com.ixnenex.octochat.views.settings.ImageCropView;

import app.call2.MediaTransfer;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumGalleryView extends GalleryView {

    /**
     * Copied into each opened GalleryView as selectOnTap; initContext resets it to false.
     */
    public boolean                  multiSelect;
    /**
     * Replaced by createAlbumAdapter on every theme change, so code should not keep a reference to
     * it.
     */
    protected AlbumAdapter          albumAdapter;
    /**
     * Holds one JSONArray of media items per album. It is reassigned on the loading thread, and
     * the adapter only sees it once updateAdapter runs on the main thread.
     */
    protected JSONArray             albumList;
    /**
     * When set, viewWillAppear uses it to fill the "$user" placeholder in the title.
     */
    protected String                chatName;

    /**
     * Setup of the view tree happens in the initContext override below, not here.
     */
    public AlbumGalleryView(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds a fresh adapter before pushing albumList into it, so any adapter already attached to
     * the RecyclerView is dropped.
     */
    public void showAlbums() {
        createAlbumAdapter();
        updateAdapter();
    }

    /**
     * Must run on the main thread because it notifies the RecyclerView. loadMediaFromCursor posts
     * it for that reason.
     */
    private void updateAdapter(){
        albumAdapter.albums = albumList;
        albumAdapter.notifyDataSetChanged();
    }

    /**
     * Also rebinds the RecyclerView, so cells are recreated with the current theme colours.
     */
    private void createAlbumAdapter(){
        albumAdapter = new AlbumAdapter();
        recyclerView.setAdapter(albumAdapter);
    }

    /**
     * Rebuilding the adapter forces every AlbumCellView to be recreated, so each one picks up the
     * new theme's colours.
     */
    @Override
    public void onThemeChanged(String themeName)
    {
        super.onThemeChanged(themeName);
        createAlbumAdapter();
        updateAdapter();
    }

    /**
     * Hides the base bars and shows only a back button with a context-specific title.
     */
    @Override
    public void viewWillAppear(Boolean firstTime) {
        super.viewWillAppear(firstTime);

        // Navigation
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        if (chatName != null)
            mNavigationView.setTitleWithFlag(
                localize("send_to_user").replace("$user", chatName),
                true
            );

        // Runs after the chat-name title, so in event-image mode this title replaces it.
        if(cropFor == ImageCropView.CropFor.EVENT_OPTION)
            mNavigationView.setTitleWithFlag(localize("set_event_image"), true);

        // Asks for gallery permission each time the view appears. The cursor is expected back
        // through "NOTIFY_GALLERY_VIEW".
        NotificationHub.notifyEvent("REQUEST_GALLERY_PERMISSION");
    }

    @Override
    public void viewWillDisappear(Boolean lastTime) {
        super.viewWillDisappear(lastTime);
        // Unregisters from every notification, including the "NOTIFY_GALLERY_VIEW" listener added
        // in initContext.
        NotificationHub.removeListener(this);
    }

    @Override
    public void onNotification(String notificationName,  Object data) {
         // Notifications can arrive on any thread, so handling is moved to the main thread before
         // the loading-thread fields are touched.
         postToMainThread(()->handleNotification2(notificationName, data));
    }

    /**
     * Reacts only to "NOTIFY_GALLERY_VIEW" and ignores every other name.
     */
    private void handleNotification2(String notificationName,  Object data) {
        switch (notificationName) {
            case "NOTIFY_GALLERY_VIEW": {

                Cursor cursor = cursorRef.get();
                // Starts loading only while no cursor is stored and the payload is non-null. Once
                // loadMediaFromCursor stores a cursor, later notifications are ignored.
                if(cursor == null && data != null) {

                    // Interrupts any earlier load. loadMediaFromCursor checks the latest
                    // loadingThread when it starts, so a superseded load can return early.
                    if (loadingThread != null){
                        loadingThread.interrupt();
                        loadingThread = null;
                    }

                    // The task receives the stored cursor, which is always null on this path, plus
                    // the new payload to load from.
                    loadingThread = new Thread(new LoadMediaTask(this, cursor, data));
                    loadingThread.start();
                }
                break;
            }
        }
    }

    /**
     * Runs on the loading thread. Returns without doing anything unless the current loadingThread
     * exists and is not interrupted, and only handles a Cursor payload.
     */
    protected void loadMediaFromCursor(Object data) {

        // This check happens once, before the loop. An interrupt that arrives during the loop does
        // not stop it.
        if(loadingThread == null || loadingThread.isInterrupted())
            return;

        if (data instanceof Cursor) {
            Cursor cursor = (Cursor) data;
            cursorRef.set(cursor);

            // albumList holds arrays in order of first appearance, and map links an album name to
            // its array. For example, rows (photo, Camera), (video, Camera), (photo, Downloads)
            // give [all media 3, all photos 2, Camera 2, all videos 1, Downloads 1].
            albumList= new JSONArray();
            JSONObject map = new JSONObject();
            int count = cursor.getCount();

            JSONArray albumMediaList =  new JSONArray();
            JSONArray albumPhotos =  new JSONArray();
            JSONArray albumVideos =  new JSONArray();

            // Localized names of the three aggregate albums. They share map's key space with the
            // real bucket names.
            String allMedia =  localize("all_media");
            String allVideos =  localize("all_videos");
            String allPhotos =  localize("all_photos");

            // Each row is handled on its own: an exception skips the rest of that row, and the
            // loop carries on with the next one.
            for (int i = 0; i < count; i++) {
                try {
                    cursor.moveToPosition(i);

                    // The column indexes are looked up again on every row because a row may come
                    // from a cursor with a different projection.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int displayName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int mimeTypeIdx = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);

                    // Falls back to the video DATE_ADDED column. If no such column exists,
                    // dateTaken stays -1.
                    int dateTakenIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    if (dateTakenIdx == -1) {
                        dateTakenIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    }
                    if (dateTakenIdx == -1) {
                        dateTakenIdx = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                    }
                    long dateTaken = -1;
                    if (dateTakenIdx != -1) {
                        dateTaken = cursor.getLong(dateTakenIdx);
                    }
                    // The MIME type is resolved in three steps: the cursor column, then
                    // MediaTransfer.getMimeType on the file path, then MimeTypeMap from the path's
                    // extension. It may still end up null.
                    String mimeType = null;
                    if (mimeTypeIdx >= 0) {
                        try {
                            mimeType = cursor.getString(mimeTypeIdx);
                        }catch (Exception ignored){
                            DebugLog.logError(ignored);
                        }
                    }

                    // The file path is used only to infer the MIME type. Items are identified by
                    // content URIs.
                    String filePath = cursor.getString(columnIndex);
                    if (mimeType == null || mimeType.isEmpty()) {
                        mimeType = MediaTransfer.getMimeType(filePath);
                    }
                    if (mimeType == null || mimeType.isEmpty()) {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                        if ((extension != null) && (!extension.isEmpty())) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        }
                    }


                    Uri imageUri = null;
                    // Only a MIME type containing "video" selects the video content URI. Every
                    // other case, null included, uses the images URI with the row's _ID.
                    if (mimeType != null && mimeType.contains("video")) {
                        long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        imageUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                    } else {
                        long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, videoId);
                    }


                    // Items classed as other (-1) still go into all media and their bucket, but
                    // not into the photo or video lists.
                    boolean isVideo=false;
                    boolean isGif=false;
                    // 1 = image, 3 = video, -1 = other
                    int messageType = -1;
                    if (mimeType != null && mimeType.contains("image")) {
                        messageType = 1;
                        isGif = mimeType.toLowerCase().contains("gif");
                    } else if (mimeType != null && mimeType.contains("video")) {
                        messageType = 3;
                        isVideo=true;
                    }

                    // Rows with no bucket name are grouped under the localized "others" album.
                    String album = cursor.getString(displayName);
                    if (album == null) album = localize("others");

                    // Two separate objects describe the same file: one for its own bucket and one
                    // for all media, each with its own "album" label and "isSelected" flag.
                    JSONObject mediaItem = new JSONObject();
                    JsonUtils.putObject(mediaItem, "image", imageUri);
                    JsonUtils.putString(mediaItem,"album", album);
                    JsonUtils.putObject(mediaItem, "isSelected", false);
                    JsonUtils.putObject(mediaItem, "dateTaken", dateTaken);
                    JsonUtils.putObject(mediaItem, "isVideo", isVideo);
                    JsonUtils.putObject(mediaItem, "isGif", isGif);


                    // Copy of the item that belongs to the all-media album.
                    JSONObject gallaryItem = new JSONObject();
                    JsonUtils.putObject(gallaryItem, "image", imageUri);
                    JsonUtils.putString(gallaryItem,"album", allMedia);
                    JsonUtils.putObject(gallaryItem, "isSelected", false);
                    JsonUtils.putObject(gallaryItem, "dateTaken", dateTaken);
                    JsonUtils.putObject(gallaryItem, "isVideo", isVideo);
                    JsonUtils.putObject(gallaryItem, "isGif", isGif);

                    // The all-media array is registered in map and albumList only when the first
                    // row gets here, so it always ends up first in albumList.
                    albumMediaList.put(gallaryItem);

                    if (!map.has(allMedia)) {
                        JsonUtils.putObject(map, allMedia, albumMediaList);
                        albumList.put(albumMediaList);
                    }

                    // Photos and videos each get their own copy of the item, and their aggregate
                    // array is added to albumList when the first item of that kind appears. This
                    // means an array is never empty once it is in the list.
                    if(messageType == 1){
                        JSONObject photosItem = new JSONObject();
                        JsonUtils.putObject(photosItem, "image", imageUri);
                        JsonUtils.putString(photosItem,"album", allPhotos);
                        JsonUtils.putObject(photosItem, "isSelected", false);
                        JsonUtils.putObject(photosItem, "dateTaken", dateTaken);
                        JsonUtils.putObject(photosItem, "isVideo", false);
                        JsonUtils.putObject(photosItem, "isGif", isGif);
                        albumPhotos.put(photosItem);
                        if (!map.has(allPhotos)) {
                            JsonUtils.putObject(map, allPhotos, albumPhotos);
                            albumList.put(albumPhotos);
                        }
                    }

                    // Video copies carry no "isGif" key, so readers fall back to the optBoolean
                    // default for it.
                    if(messageType == 3){
                        JSONObject videoItem = new JSONObject();
                        JsonUtils.putObject(videoItem, "image", imageUri);
                        JsonUtils.putString(videoItem,"album", allVideos);
                        JsonUtils.putObject(videoItem, "isSelected", false);
                        JsonUtils.putObject(videoItem, "dateTaken", dateTaken);
                        JsonUtils.putObject(videoItem, "isVideo", true);
                        albumVideos.put(videoItem);
                        if (!map.has(allVideos)) {
                            JsonUtils.putObject(map, allVideos, albumVideos);
                            albumList.put(albumVideos);
                        }
                    }

                    // Reuses the bucket's array if one exists. Otherwise the new array is added to
                    // albumList in first-appearance order.
                    JSONArray albumArray = new JSONArray();

                    if (map.has(album)) {
                        albumArray = map.optJSONArray(album);
                    } else {
                        albumList.put(albumArray);
                    }
                    JsonUtils.appendObject(albumArray, mediaItem);
                    JsonUtils.putObject(map, album, albumArray);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The adapter is refreshed once, after all rows are processed. Nothing is shown while
            // loading runs.
            postToMainThread(this::updateAdapter);
        }
    }

    /**
     * Column count comes from the cell width with zero spacing, so it follows getCellSize.
     */
    @Override
    protected int getSpanCount() {
        return getScreenColumns(getCellSize().getWidth(), 0);
    }

    /**
     * Sets up the view, listener, adapter, grid and click handling. The span count and spacing
     * decoration are fixed here and are not recomputed later.
     */
    @Override
    protected void initContext(Context context){

        this.context = context;

        multiSelect = false;

        // Registration ends in viewWillDisappear, which removes every listener.
        NotificationHub.addListener("NOTIFY_GALLERY_VIEW", this);

        recyclerView = new RecyclerView(context);
        createAlbumAdapter();

        // Uses the column count that getCellSize currently gives for this screen.
        layoutManager = new WrapLayoutManager(context, getSpanCount());
        recyclerView.setLayoutManager(layoutManager);

        // Click Listener
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(
                context,
                recyclerView,
                new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        // The cast holds because AlbumAdapter only creates AlbumCellView items.
                        JSONObject albumData = ((AlbumCellView) view).getData();

                        // Builds a new GalleryView for the tapped album and copies across this
                        // view's selection, size and crop settings.
                        GalleryView galleryView = new GalleryView(getContext());
                        galleryView.selectOnTap = AlbumGalleryView.this.multiSelect;
                        galleryView.useFixedSize = AlbumGalleryView.this.useFixedSize;
                        // The crop target is passed on only in fixed-size mode.
                        if(cropFor != null && useFixedSize)
                            galleryView.cropFor = cropFor;

                        // Empty or missing album data is passed on unsorted.
                        JSONArray data = albumData.optJSONArray("albumData");
                        if (data != null &&
                            data.length() > 0) {

                            // Replaces "albumData" with a copy sorted on "dateTaken", with the
                            // ascending flag set to false.
                            JsonUtils.putObject(albumData, "albumData",
                                JsonUtils.sortByStringKey(data,"dateTaken", false)
                            );
                        }

                        galleryView.setData(albumData);
                        // Forwards selections to this view's callback. The null check runs at
                        // selection time, so a callback set later is still used.
                        galleryView.callback = new SelectionCallback() {
                            @Override
                            public void onImageSelected(JSONObject music) {
                                if (callback != null) callback.onImageSelected(music);
                            }

                            @Override public void onImagesSelected(JSONArray musics) {
                                if (callback != null) callback.onImagesSelected(musics);
                            }
                        };

                        // Hands the new GalleryView to the navigation stack.
                        AlbumGalleryView.this.setNavigationViewItemState(galleryView, true);
                    }

                    @Override
                    public void onItemLongClick(View child, int childPos) { }
                }));

        addView(recyclerView);

        // Spacing is 4dp between the columns given by getSpanCount.
        spacingDecoration = new GridSpacingDecoration(getSpanCount(), dpToPx(4), false);
        recyclerView.addItemDecoration(spacingDecoration);

        updateLayoutParams();
    }

    /**
     * Also stores the result in cellSize. Cells are square.
     */
    @Override
    protected Size getCellSize() {

        // Minimum number of columns: 3 on tablets and 2 on phones.
        int columns = (isTablet()) ? 3 : 2;
        int spacing = dpToPx(extraSpacingDp);
        int idealSize = dpToPx(300);

        // If the ideal 300dp cells already give at least the minimum columns, they are used
        // unchanged.
        int currentRowColumns = getScreenColumns(idealSize, spacing);
        if(currentRowColumns < columns){

            // Otherwise the cells shrink so that exactly the minimum number of columns fits. For
            // example, a 1080px-wide screen with 2 columns and 12px spacing gives (1080 − 12) / 2
            // = 534px.
            int rowSpacingOffset = spacing * (columns - 1);
            int itemLength = (getScreenWidth(isPortrait()) - rowSpacingOffset) / columns;

            cellSize = new Size(itemLength, itemLength);
        } else
            cellSize = new Size(idealSize, idealSize);
        return cellSize;
    }

    public void setChatName(String name) {
        chatName = name;
    }

    /**
     * Each position is one album array from albumList, bound to an AlbumCellView.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
        /**
         * Set only by updateAdapter. Null means the list shows no items.
         */
        protected JSONArray albums;

        @NonNull
        @Override
        public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // AlbumCellView is an inner class, so it is created through the enclosing view.
                return new AlbumViewHolder(AlbumGalleryView.this.new AlbumCellView(AlbumGalleryView.this.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {

            // Every array in albumList gets its first item as soon as it is added, so
            // optJSONObject(0) finds a cover item.
            JSONArray music = albums.optJSONArray(position);

            JSONObject scheduleData = new JSONObject();
            // The first item supplies the album name, the cover image and the GIF flag.
            JSONObject data = music.optJSONObject(0);
            JsonUtils.putString(scheduleData, "albumName", data.optString("album"));
            JsonUtils.putString(scheduleData, "image", data.optString("image"));
            JsonUtils.putObject(scheduleData, "albumData", music);
            // "isVideo" is forced to false so the cover is shown as a still image, even when it is
            // a video.
            JsonUtils.putObject(scheduleData, "isVideo", false);
            JsonUtils.putObject(scheduleData, "isGif", data.optBoolean("isGif"));
            holder.cell.setData(scheduleData);
        }

        @Override
        public int getItemCount() {
            return albums == null ? 0 : albums.length();
        }

        public class AlbumViewHolder extends RecyclerView.ViewHolder {

            protected AlbumCellView cell;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                cell = (AlbumCellView)itemView;
            }
        }
    }

    /**
     * Reuses PhotoCell as a folder tile: a dark overlay, the video-icon slot showing a folder
     * icon, the title bottom-start and the item count bottom-end.
     */
    public class AlbumCellView extends PhotoCell {

        protected FrameLayout overlay;
        protected TextView     titleView;
        protected TextView     countView;

        public AlbumCellView(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {

            // applyLayoutParams uses these views, so they are created before the base setup runs.
            overlay = new FrameLayout(context);
            titleView = new TextView(context);
            countView = new TextView(context);

            super.initContext(context);

            overlay.setBackgroundColor(getColor("player_overlay"));
            addView(overlay);

            // Re-adding videoIcon after the overlay puts it on top of the overlay in drawing
            // order.
            removeViewFromParent(videoIcon);
            addView(videoIcon);

            // Album tiles are never selectable, so the check mark stays hidden.
            checkIcon.setVisibility(GONE);
            videoIcon.setColorFilter(Color.WHITE);

            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);

            applyFont(titleView, Typeface.NORMAL, 10,  Color.WHITE);
            addView(titleView);

            if (isRtlLayout()) {
                titleView.setTextDirection(TEXT_DIRECTION_ANY_RTL);
            }

            countView.setSingleLine(true);
            countView.setEllipsize(TextUtils.TruncateAt.END);

            applyFont(countView, Typeface.NORMAL, 10,  Color.WHITE);
            addView(countView);
        }

        /**
         * Sizes come from the enclosing view's getCellSize, so the cell layout follows the grid
         * width.
         */
        @Override
        protected void applyLayoutParams() {

            super.applyLayoutParams();

            dpToPx(2);
            final int length = AlbumGalleryView.this.getCellSize().getWidth();

            int  spacing = dpToPx(7);
            int  height = dpToPx(20);
            int iconSize = dpToPx(15);
            // The title takes half of what is left after three spacings and the icon. For example,
            // at 1x density with a 300px cell: (300 − 21 − 15) / 2 = 132px.
            int itemWidth = (length - (spacing * 3) - iconSize) / 2;

            FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) videoIcon.getLayoutParams();
            l.width = iconSize;
            videoIcon.setLayoutParams(l);


            FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(
                itemWidth,
                height
            );

            titleLayout.gravity = Gravity.BOTTOM | Gravity.START;
            // The title starts after the icon and its spacing: 3 × 7dp + 15dp.
            titleLayout.setMarginStart(spacing * 3 + iconSize);
            titleLayout.bottomMargin = spacing;

            titleView.setLayoutParams(titleLayout);
            titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

            // The count is half the cell wide and right-aligned, so long numbers stay at the end.
            FrameLayout.LayoutParams countViewParams = new FrameLayout.LayoutParams(
                    length / 2,
                    height
            );

            countViewParams.gravity = Gravity.BOTTOM | Gravity.END;
            countViewParams.setMarginEnd(spacing);
            countViewParams.bottomMargin = spacing;

            countView.setLayoutParams(countViewParams);
            countView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

            // The overlay uses the thumbnail's layout params, so it covers the same area as the
            // thumbnail.
            FrameLayout.LayoutParams thumbnailParams = (FrameLayout.LayoutParams)thumbnail.getLayoutParams();
            overlay.setLayoutParams(thumbnailParams);
        }

        /**
         * Empty on purpose: album tiles ignore selection.
         */
        @Override
        public void setSelection(boolean selected) {

        }

        /**
         * After the base cell binds the cover image, the icon, title and count are set for an
         * album tile. Null data leaves only the base binding.
         */
        @Override
        public void setData(JSONObject data)
        {
            super.setData(data);
            if (data == null) return;
            videoIcon.setVisibility(VISIBLE);
            videoIcon.setImageResource(R.drawable.folder);
            checkIcon.setVisibility(GONE);
            titleView.setText(data.optString("albumName"));
            // The count is the number of items in "albumData", or 0 when that array is missing.
            int albumSize = data.optJSONArray("albumData")!=null ?data.optJSONArray("albumData").length() : 0;
            countView.setText(String.valueOf(albumSize));
        }
    }
}
