/*
 * A RecyclerView adapter for a fixed list of six photo filters. Each filter is shown as a
 * FilterItemView previewing one shared, downscaled copy of the image. The constructor decodes the
 * image once, scales it so its longer side is 200 px, and fills the list. Binding puts the bitmap
 * into the tile and applies that row's filter. A tap on a tile reaches the adapter's listener with
 * the filter at that row.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.utils.MediaFileHelper;

import ja.burhanrashid52.photoeditor.PhotoFilter;

import java.util.ArrayList;
import java.util.List;

public final class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private final List<PhotoFilter> filters;
    private final OnFilterSelectedListener listener;
    Context context;
    Bitmap previewBitmap;

    public FilterAdapter(Context context, String imageUrl, OnFilterSelectedListener listener) {
        this.listener = listener;
        this.filters = new ArrayList<>();
        this.context = context;
        // imageUrl is parsed as a Uri. The decoded bitmap must be non-null, because scaleBitmap
        // reads its size.
        this.previewBitmap = MediaFileHelper.getBitmapFromUri(context, Uri.parse(imageUrl));
        this.previewBitmap = scaleBitmap(previewBitmap, 200);
        addFilters();
    }

    private void addFilters() {
        // The order of these adds is the display order, with NONE first.
        filters.add(PhotoFilter.NONE);
        filters.add(PhotoFilter.AUTO_FIX);
        filters.add(PhotoFilter.GRAY_SCALE);
        filters.add(PhotoFilter.TEMPERATURE);
        filters.add(PhotoFilter.BRIGHTNESS);
        filters.add(PhotoFilter.GRAIN);
    }

    // Scales the bitmap so that its longer side equals targetMaxSize.
    public Bitmap scaleBitmap(Bitmap originalBitmap, int targetMaxSize) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        int targetWidth, targetHeight;

        // Example: 400x300 gives a ratio of 1.333, so the result is 200x150, and 300x400 gives
        // 150x200. A square takes the else branch and becomes 200x200. The int casts truncate any
        // fraction.
        float aspectRatio = (float) originalWidth / originalHeight;

        if (aspectRatio > 1) {
            targetWidth = targetMaxSize;
            targetHeight = (int) (targetMaxSize / aspectRatio);
        } else {
            targetHeight = targetMaxSize;
            targetWidth = (int) (targetMaxSize * aspectRatio);
        }

        return Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterAdapter.FilterViewHolder viewHolder, int position) {
        final PhotoFilter filter = filters.get(position);
        FilterItemView view = viewHolder.getFilterView();
        view.filterPreview.getSource().setImageBitmap(previewBitmap);
        view.setPhotoFilter(filter);
    }

    @Override
    public @NonNull FilterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // The listener handed to each tile does nothing. Selection reaches the adapter through the
        // click listener the holder installs, which replaces the one the tile sets on itself.
        FilterItemView filterItemView = new FilterItemView(viewGroup.getContext(), new OnFilterSelectedListener() {
            public void onFilterSelected(PhotoFilter photoFilter) {

            }
        });
        return new FilterAdapter.FilterViewHolder(filterItemView);
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public final class FilterViewHolder extends RecyclerView.ViewHolder {
        private final FilterItemView filterView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            this.filterView = (FilterItemView) itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition gives this row's current position, which is used to look
                    // up its filter.
                    listener.onFilterSelected(filters.get(getLayoutPosition()));
                }
            });
        }

        public FilterItemView getFilterView() {
            return filterView;
        }
    }
}
