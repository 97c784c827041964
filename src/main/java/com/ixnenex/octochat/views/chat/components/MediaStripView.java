/*
 * Shows a horizontal RecyclerView strip of media items whose data comes either from a MediaStore
 * image cursor or from a JSON array; the adapter's useCursor flag decides which source is read.
 * Touches on rows are wrapped once in initContext and forwarded to a delegate that can be set
 * later. An optional drop arrow above the strip moves the list down and raises the reported frame
 * height. The adapter also records every item view it binds, so callers can fetch those views
 * ordered by their "index" value.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.core.BaseView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaStripView extends BaseView {

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected MediaAdapter adapter;
    protected ImageView dropArrow;
    /**
     * May be null; touches are then ignored.
     */
    protected RecyclerTouchListener.ItemClickListener delegate;

    public MediaStripView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MediaAdapter();
        recyclerView.setAdapter(adapter);

        addView(recyclerView);

        // The wrapper reads the delegate field on each touch, so setDelegate can replace the
        // delegate later without registering a new listener.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (delegate != null) {
                    delegate.onItemClick(view, position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (delegate != null) {
                    delegate.onItemLongClick(view, position);
                }
            }
        }));
        updateLayout();
    }

    public void addDropArrow(){
        dropArrow = new ImageView(getContext());
        dropArrow.setImageResource(ThemeHelper.getThemedIcon("drop_down_arrow"));
        // A scaleY of -1 flips the arrow icon vertically, and the filter tints it white.
        dropArrow.setScaleY(-1);
        dropArrow.setColorFilter(Color.WHITE);
        addView(dropArrow);
        // Relayout pushes the list below the new arrow.
        updateLayout();
    }

    protected void updateLayout(){
        if(dropArrow != null){
            int dropArrowSize = dpToPx(24);
            int dropArrowMargin = dpToPx(16);

            FrameLayout.LayoutParams dropArrowParams = new FrameLayout.LayoutParams(dropArrowSize, dropArrowSize);
            dropArrowParams.gravity = Gravity.CENTER_HORIZONTAL;
            dropArrow.setLayoutParams(dropArrowParams);

            FrameLayout.LayoutParams recyclerViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The arrow sits at the top center, and the list starts 24dp + 16dp = 40dp below the
            // top edge.
            recyclerViewParams.topMargin = dropArrowSize + dropArrowMargin;
            recyclerView.setLayoutParams(recyclerViewParams);
        } else {
            FrameLayout.LayoutParams recyclerViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            recyclerView.setLayoutParams(recyclerViewParams);
        }
    }

    @Override
    public int getFrameHeight(){
        if(dropArrow != null){
            // The extra 40dp over the 48dp strip matches the arrow size plus its margin set in
            // updateLayout.
            return dpToPx(88);
        }
        return dpToPx(48);
    }

    public MediaAdapter getListAdapter(){
        return adapter;
    }

    /**
     * Replaces the field and the adapter shown by the RecyclerView.
     */
    public void setListAdapter(MediaAdapter adapter){
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    public void notifyDataSetChanged(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        notifyDataSetChanged();
    }

    public void setCursor(Cursor cursor) {
        // Unlike swapCursor, this keeps the previous cursor open and does not compare the old and
        // new cursors.
        adapter.cursor = cursor;
        // Clearing the pool discards recycled holders, so rows are created again for the new
        // cursor.
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    public void swapCursor(Cursor cursor){
        // Closes the previous cursor unless the same cursor is passed again.
        adapter.changeCursor(cursor);
    }

    public void scrollToPosition(int position){
        recyclerView.scrollToPosition(position);
    }

    public void setCursorMode(boolean cursorMode){
        // Only sets the flag; it does not refresh the list, so the next bind or notify reads the
        // chosen source.
        adapter.setUseCursor(cursorMode);
    }

    private void setItems(JSONArray array) {
        adapter.jsonItems = array;
        adapter.notifyDataSetChanged();
    }

    public void setDataSource(JSONArray array) {
        // The adapter fields change and the list is notified on the main thread, so this may be
        // called from any thread.
        this.postToMainThread(() -> MediaStripView.this.setItems(array));
    }

    public void setDelegate(RecyclerTouchListener.ItemClickListener delegate) {
        this.delegate = delegate;
    }

    public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

        public Cursor cursor;
        /**
         * Holds item views, not positions; because RecyclerView reuses views, each distinct view
         * appears at most once.
         */
        public ArrayList<MediaItemView> views = new ArrayList<MediaItemView>();
        protected JSONArray jsonItems;
        private boolean useCursor;

        private Uri getImageUri(int position) {
            // Reads the _ID column at the given row and appends it to the external images URI; for
            // example, id 42 gives that content URI followed by "/42".
            cursor.moveToPosition(position);
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            long id = cursor.getLong(columnIndex);

            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Returns the previous cursor for the caller to close, or null when the same cursor is
         * passed again, so it is never closed while in use. Setting a null cursor also refreshes
         * the list.
         */
        private Cursor replaceCursor(Cursor newCursor) {
            if (cursor == newCursor) {
                return null;
            }
            Cursor oldCursor = cursor;
            cursor = newCursor;
            if (newCursor != null) {
                // The pool is cleared only for a non-null cursor; a null cursor just refreshes the
                // list, which then counts zero rows.
                recyclerView.getRecycledViewPool().clear();
            }
            notifyDataSetChanged();
            return oldCursor;
        }

        public void changeCursor(Cursor cursor) {
            Cursor oldCursor = replaceCursor(cursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        /**
         * The position indexes views sorted by their "index" value as a number, not adapter order.
         */
        public MediaItemView getItemView(int position) {
            // Positions at or past the number of recorded views return null. The whole list is
            // copied and sorted again on every call.
            if (views != null && position < views.size()) {
                ArrayList<MediaItemView> temp = sortedBy(views, "index", true);
                return temp.get(position);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            if (useCursor) {
                JSONObject data = new JSONObject();
                // In cursor mode each row gets a JSON object holding only the image content URI
                // under "image".
                JsonUtils.putObject(data, "image", getImageUri(position));
                holder.listItem.setData(data);
            } else {
                if (jsonItems != null) {
                    JSONObject data = jsonItems.optJSONObject(position);
                    holder.listItem.setData(data);
                }
            }

            MediaItemView item = (MediaItemView) holder.itemView;
            if (views == null) {
                views = new ArrayList<MediaItemView>(jsonItems.length());
            }

            // indexOf matches the same view object, so a re-bound view keeps its slot and only new
            // views are added. The list grows to the number of views created, not to the number of
            // items.
            if (views.size() > 0) {
                int index = views.indexOf(item);
                if (index != -1) {
                    views.set(index, item);
                } else {
                    views.add(item);
                }
            } else {
                views.add(item);
            }
        }

        /**
         * Sorts a copy of the given list and returns a new list, leaving the input unchanged;
         * Collections.sort is stable, so views with equal keys keep the order in which they were
         * recorded.
         */
        public ArrayList<MediaItemView> sortedBy(final ArrayList<MediaItemView> views, final String key, final boolean isAscending) {
            final ArrayList<MediaItemView> sorted = new ArrayList<MediaItemView>();
            List<MediaItemView> mediaItemViews = new ArrayList<MediaItemView>();

            for (int i = 0; i < views.size(); i++) {
                mediaItemViews.add(views.get(i));
            }

            Collections.sort(mediaItemViews, new Comparator<MediaItemView>() {
                @Override
                public int compare(MediaItemView o1, MediaItemView o2) {
                    int firstValue = o1.getData().optInt(key);
                    int secondValue = o2.getData().optInt(key);
                    if (isAscending) {
                        // Values are compared as numbers. A missing key compares as 0 and sorts
                        // first in ascending order.
                        return Integer.compare(firstValue, secondValue);
                    } else {
                        // Negating the comparison gives descending order.
                        return -Integer.compare(firstValue, secondValue);
                    }
                }
            });
            for (int i = 0; i < mediaItemViews.size(); i++) {
                sorted.add(mediaItemViews.get(i));
            }
            return sorted;
        }

        @Override
        public int getItemCount() {
            if (useCursor) {
                // A closed cursor counts as empty, so the list does not read rows from it.
                return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
            } else {
                if (jsonItems == null) {
                    return 0;
                }

                return jsonItems.length();
            }
        }

        @NonNull
        @Override
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MediaItemView itemView = new MediaItemView(getContext());
            return new MediaViewHolder(itemView);
        }

        public void setUseCursor(boolean cursor) {
            useCursor = cursor;
        }

        public class MediaViewHolder extends RecyclerView.ViewHolder {

            protected MediaItemView listItem;

            public MediaViewHolder(View view) {
                super(view);
                listItem = (MediaItemView) view;
            }
        }
    }
}
