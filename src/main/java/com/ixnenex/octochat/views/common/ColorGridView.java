/*
 * Shows a three-column grid of preset solid colors inside the navigation stack and hands a tapped
 * color to a preview screen. initContext builds the RecyclerView and its ColorAdapter. loadColors
 * then turns a fixed list of color ints into JSON items, each holding the int under the key
 * "name", and gives that same list to the adapter and to the tap handler. A tap opens a
 * WallpaperPreviewView seeded with that item and wired to listener. The listener is also told
 * onDone when nav bar option 1 is clicked, and while it is unset, taps do nothing.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.NavBarMenuView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ColorGridView extends NavBarMenuView
{
    protected RecyclerView recyclerView;
    /**
     * Built once in initContext. loadColors later swaps in its items list and notifies it.
     */
    protected ColorAdapter adapter;
    /**
     * The same list object the adapter holds, so the tap handler can index it directly by adapter
     * position.
     */
    protected ArrayList<JSONObject> items;
    protected GridLayoutManager layoutManager;
    /**
     * Public so the caller can attach it after construction. While it is null, taps and option 1
     * clicks are ignored.
     */
    public ColorSelectionListener listener;

    public ColorGridView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Runs after the params set in initContext and replaces them, so the grid ends up filling the
     * view below a 64dp top margin with a 4dp start inset.
     */
    private void layoutRecycler()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(64);
        params.setMarginStart(dpToPx(4));
        recyclerView.setLayoutParams(params);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        recyclerView = new RecyclerView(context);
        adapter = new ColorAdapter();
        getScreenWidth(true);
        int columns = 3;
        layoutManager = new GridLayoutManager(context, columns);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        int top = dpToPx(56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, top, 0, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        recyclerView.setLayoutParams(params);
        recyclerView.setBackgroundColor(getColor("white"));
        // Taps are handled through RecyclerTouchListener, which maps a touch to an adapter
        // position, rather than through per-cell click listeners. Long presses do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position)
            {
                // The size check rejects positions beyond the loaded items. A null listener means
                // no preview is opened.
                if (listener != null && items != null && position < items.size())
                {
                    // A new preview is built on every tap and pushed with
                    // setNavigationViewItemState. It reports the chosen color through the same
                    // listener.
                    WallpaperPreviewView wallpaperPreviewView = new WallpaperPreviewView(context);
                    wallpaperPreviewView.colorListener = listener;
                    wallpaperPreviewView.setData(items.get(position));
                    setNavigationViewItemState(wallpaperPreviewView, true);
                }
            }
            @Override
            public void onItemLongClick(View v, int position)
            {
            }
        }));
        this.addView(recyclerView);
        layoutRecycler();
        // loadColors needs the adapter created above. items stays null until it runs.
        this.loadColors();
        this.setBackgroundColor(this.getColor("background_color"));
    }

    public void dismissNavigation()
    {
        if (mNavigationView != null) {
            mNavigationView.hideDoneLabel();
        }
    }

    /**
     * Color.parseColor reads eight-digit entries with the alpha byte first, so those swatches are
     * translucent over the cell's own background. List order is grid order, filling rows of three
     * from the start edge.
     */
    protected void loadColors()
    {
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#a1a1a1"));
        colors.add(Color.parseColor("#d8d8d8"));
        colors.add(Color.parseColor("#1e8e8e93"));
        colors.add(Color.parseColor("#d1f8f8f8"));
        colors.add(Color.parseColor("#ff9500"));
        colors.add(Color.parseColor("#ffcc00"));
        colors.add(Color.parseColor("#5ac8fa"));
        colors.add(Color.parseColor("#5856d6"));
        colors.add(Color.parseColor("#ff2d55"));
        colors.add(Color.parseColor("#ff3b30"));
        colors.add(Color.parseColor("#007aff"));
        colors.add(Color.parseColor("#ffeca1"));
        colors.add(Color.parseColor("#004653"));
        colors.add(Color.parseColor("#d0f0ff"));
        colors.add(Color.parseColor("#b5d8ff"));
        colors.add(Color.parseColor("#c9c8ff"));
        colors.add(Color.parseColor("#ffc2ce"));
        colors.add(Color.parseColor("#ffcbc8"));
        colors.add(Color.parseColor("#000000"));
        colors.add(Color.parseColor("#ffffff"));
        colors.add(Color.parseColor("#ffcf8b"));
        colors.add(Color.parseColor("#00ffda"));
        colors.add(Color.parseColor("#00105d"));
        colors.add(Color.parseColor("#690000"));
        colors.add(Color.parseColor("#5d0032"));
        colors.add(Color.parseColor("#8b572a"));
        // Each int goes under "name", which ColorCell.setData reads back with optInt. A fresh list
        // replaces any earlier one.
        items = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++)
        {
            JSONObject item = new JSONObject();
            JsonUtils.putInt(item, "name", colors.get(i));
            items.add(item);
        }
        adapter.items = items;
        // Rebinds every visible cell, since no finer-grained change events are sent.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNavBarClick(int option, JSONObject data)
    {
        super.onNavBarClick(option, data);
        // Only option 1 is handled here, after the superclass has seen the click.
        if (option == 1 && listener != null) {
            listener.onDone();
            setNavigationFlag(true);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Switches the grid to "background_color" on a theme change, while initContext starts it
        // on "white".
        recyclerView.setBackgroundColor(this.getColor("background_color"));
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        // Resets the navigation bar each time the view appears, leaving only a back button and the
        // localized title.
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(this.localize("solid_color"), true);
    }

    /**
     * Implemented by the caller. onDone is sent on nav bar option 1, and the same listener is
     * handed to each preview opened from the grid.
     */
    public interface ColorSelectionListener
    {
        void onItemSelected(int color);

        void onDone();
    }

    public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder>
    {
        public ArrayList<JSONObject> items;

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ColorCell colorCell = new ColorCell(parent.getContext());
            return new ColorViewHolder(colorCell);
        }

        /**
         * Both branches return the size of items, so items must already be set when the list asks.
         * loadColors does this during initContext.
         */
        @Override
        public int getItemCount()
        {
            if (items.size() == 0) {
                return items.size();
            } else {
                return (items.size());
            }
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position)
        {
            holder.cell.setData(items.get(position));
        }

        public class ColorViewHolder extends RecyclerView.ViewHolder
        {
            ColorCell cell;
            public ColorViewHolder(View itemView)
            {
                super(itemView);
                cell = (ColorCell) itemView;
            }
        }
    }

    public class ColorCell extends BaseView
    {
        protected ImageView imageView;

        public ColorCell(@NonNull Context context)
        {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            this.setBackgroundColor(this.getColor("white"));
            // A 0.5dp elevation gives each swatch a faint shadow on the grid.
            this.setElevation(dpToPx(0.5f));
            imageView = new ImageView(context);
            this.addView(imageView);
            layoutCell();
        }

        private void layoutCell()
        {
            int gap = dpToPx(4);
            // Each side is 31.9% of the screen width in pixels. For example, a 1080px-wide screen
            // gives (int)(1080 * 0.319) = 344px per cell.
            int size = (int)(getScreenWidth() * 0.319);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.setMarginEnd(gap);
            params.bottomMargin = gap;
            this.setLayoutParams(params);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
        }

        @Override
        public void onThemeChanged(String theme)
        {
            super.onThemeChanged(theme);
            this.setBackgroundColor(this.getColor("white"));
        }

        @Override
        public void setData(JSONObject data)
        {
            super.setData(data);

            // The stored int is used directly as the ARGB background of the image view, so no
            // image is loaded.
            imageView.setBackgroundColor(data.optInt("name"));
        }
    }


}
