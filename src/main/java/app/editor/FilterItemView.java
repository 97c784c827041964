/*
 * A single filter tile: an 80x120 dp PhotoEditorView preview with a translucent gray label along
 * its bottom. setPhotoFilter stores the filter, applies it to the preview through a new
 * PhotoEditor, and sets a display name. Tapping the tile reports the stored filter to the listener
 * given at construction.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;

public class FilterItemView extends BaseView {
    private OnFilterSelectedListener listener;
    protected PhotoEditorView filterPreview;
    protected LabelView label;
    protected PhotoFilter filter;

    public FilterItemView(@NonNull Context context, OnFilterSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(getContext());
        filterPreview = new PhotoEditorView(getContext());
        addView(filterPreview);


        label = new LabelView(getContext());
        label.setTextColor(0xffffffff);
        label.setTextSize(14);
        label.setBackgroundColor(0xff888888);
        // An alpha of 150 out of 255 makes the label background about 59% opaque.
        label.getBackground().setAlpha(150);
        label.setTextColor(0xffffffff);
        addView(label);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at tap time, not here, so it is set even though
                // initContext runs during construction. The filter is null until setPhotoFilter
                // has been called.
                listener.onFilterSelected(filter);
            }
        });

        applyLayout();
    }

    @SuppressLint("NewApi")
    protected void applyLayout() {
        FrameLayout.LayoutParams params;

        // The label is 80x15 dp, centered at the bottom, with a bottom margin of 5 raw pixels.
        params = new FrameLayout.LayoutParams(dpToPx(80), dpToPx(15));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.setMargins(0, 0, 0, 5);
        label.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(dpToPx(80), dpToPx(120));
        params.setMarginStart(5);
        filterPreview.setLayoutParams(params);
    }

    public void setPhotoFilter(PhotoFilter filter) {
        this.filter = filter;
        // Each call builds a new PhotoEditor just to apply the effect to this tile's preview.
        new PhotoEditor.Builder(getContext(), filterPreview).build().setFilterEffect(filter);
        // The default label comes from the enum name, so NONE shows "NONE". The checks below
        // replace the text for the other five listed filters.
        label.setText(filter.name().replace("_", " ").toUpperCase());
        if (filter == PhotoFilter.GRAY_SCALE) {
            label.setText("B&W");
        }
        if (filter == PhotoFilter.AUTO_FIX) {
            label.setText("Pop");
        }
        if (filter == PhotoFilter.GRAIN) {
            label.setText("Film");
        }
        if (filter == PhotoFilter.TEMPERATURE) {
            label.setText("Cool");
        }
        if (filter == PhotoFilter.BRIGHTNESS) {
            label.setText("Chrome");
        }
    }

    /**
     * Changes only the label text; the stored filter and the preview stay as they are.
     */
    public void setFilterName(String name) {
        label.setText(name);
    }
}
