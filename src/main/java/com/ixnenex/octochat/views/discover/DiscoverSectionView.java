/*
 * Shows one titled section of a discover screen: a header with a title and a "see all" button,
 * above a horizontal RecyclerView whose cells are bound from a JSONArray of item objects. setData
 * reads the section's id and title, then fills the list in one of two ways. With a DataLoader
 * under "service", this view becomes its listener, calls load, and copies loader.data into the
 * adapter when serviceDidFinishLoading fires; without one, it uses buildItems. Taps on the see-all
 * button and on cells go out through DiscoverListener, and a tapped item is looked up in the
 * adapter by position. Subclasses reshape the section by overriding createAdapter, buildItems,
 * getCellHeight, applyTitleStyle and layoutViews, all reached from initContext or setData, while
 * NewsCell and ArticleCell re-render their time-ago text in refresh and register with
 * RefreshScheduler on every setData.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.loader.DataLoader;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;
import app.util.StringUtils2;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.RefreshScheduler;
import com.ixnenex.octochat.core.components.LabeledButton;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverSectionView extends BaseView implements DataLoader.Listener {

    protected DiscoverAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    protected TextView titleView;
    protected LabeledButton seeAllButton;

    protected FrameLayout headerLayout;

    /**
     * Last array handed to the adapter by buildItems or setDataArray; the loader path in
     * serviceDidFinishLoading sets adapter.items without touching this field, so getDataArray
     * returns this array and not the loader's.
     */
    protected JSONArray dataArray;

    /**
     * Set from data "id" and null until setData sees one; it labels placeholder items, is passed
     * to onSeeAll and is copied into each cell's name on bind.
     */
    public String sectionId;

    public DiscoverListener listener;

    /**
     * When false, cell taps are dropped before reaching the listener; see-all taps only check that
     * a listener is set.
     */
    protected boolean clickable = true;

    /**
     * The see-all button here always calls onSeeAll with sectionId, a null item and false for
     * isTextClicked.
     */
    public interface DiscoverListener {
        public void onSeeAll(String sectionId, String item, boolean isTextClicked);
        public void onItemClick(BaseView cell, JSONObject item);
    }

    public DiscoverSectionView(@NonNull Context context) {
        super(context);
    }

    /**
     * Build order matters: recyclerView must exist before createLayoutManager and createAdapter
     * attach to it, and the adapter must exist before setData can reach reloadItems. Subclass
     * overrides of layoutViews and getCellHeight run from here, before the subclass's own
     * initContext code after its super call.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        headerLayout = new FrameLayout(context);
        addView(headerLayout);

        titleView = new TextView(context);
            headerLayout.addView(titleView);

            seeAllButton = new LabeledButton(context);
            headerLayout.addView(seeAllButton);
            seeAllButton.setText(localize("see_all"));
            seeAllButton.setLabelFont(0, 14, getColor("gochat_orange"));
            seeAllButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView cell
                ) {
                    if(listener != null)
                        listener.onSeeAll(sectionId, null, false);
                }
            });


        recyclerView = new RecyclerView(context);


        createLayoutManager();

        createAdapter();

        // RecyclerTouchListener reports the tapped child and its adapter position; the child is
        // cast to DiscoverCardView, which both DiscoverAdapter and EwalletAdapter create.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(adapter == null) return;

                DiscoverCardView cell = (DiscoverCardView)view;
                // getItem returns null past the end of the list or when no items are set, so the
                // listener can be handed a null item.
                JSONObject item = adapter.getItem(position);
                if(listener != null && clickable)
                    listener.onItemClick(cell, item);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        addView(recyclerView);

        applyTitleStyle();
        layoutViews();

        // Takes the parent's full width and wraps its height around the header and list.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Placeholder items used when setData finds no DataLoader: ten objects whose title and id are
     * sectionId, a space and the index, with only the first marked isSelected. With sectionId
     * "top" this gives "top 0" to "top 9"; a null sectionId concatenates as "null 0" and so on.
     * The array is also kept in dataArray.
     */
    protected JSONArray buildItems()
    {
        String news = localize("news").toUpperCase();
        String store = localize("games").toUpperCase();

        dataArray = new JSONArray();
        for(int i = 0; i < 10; ++i)
        {
            JSONObject menuItem = new JSONObject();
            JsonUtils.putString(menuItem, "title", sectionId + " " + i);
            JsonUtils.putString(menuItem, "id", sectionId + " " + i);
            if(i == 0) {
                JsonUtils.putObject(menuItem, "isSelected", true);
            }
            else
                JsonUtils.putObject(menuItem, "isSelected", false);

            dataArray.put(menuItem);
        }

        return dataArray;
    }

    /**
     * Sizes and places the header, title, button and list. serviceDidFinishLoading calls it again,
     * so the list's offset tracks the header's current measured height.
     */
    public void layoutViews()
    {
        applyFont(titleView, 5, 24, getColor("navigation_title"));

        int padding = dpToPx(16);

        int cellHeight = getCellHeight();
        int recyclerHeight = cellHeight;
        int topMargin = dpToPx(10);

        int cellWidth = getScreenWidth() / 2;

        // The list height is the cell height less a 40dp header allowance and the 10dp top margin:
        // with the base 200dp, 200 - 40 - 10 = 150dp.
        int h = dpToPx(1 * 40);
        recyclerHeight -= h + topMargin;

        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.topMargin = topMargin;
        headerLayout.setLayoutParams(params2);

            // The title sits 12dp below the header's top with a 16dp start inset; the see-all
            // button is pinned to the header's bottom-end corner with a 16dp end inset.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMarginStart(padding);
        params.topMargin = dpToPx(12);
            params.gravity = Gravity.START;
            titleView.setLayoutParams(params);
            titleView.setGravity(Gravity.BOTTOM | Gravity.START);


            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(padding);
            params.gravity = Gravity.BOTTOM | Gravity.END;
            seeAllButton.setLayoutParams(params);

        seeAllButton.getLabel().setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        seeAllButton.setTextGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, recyclerHeight);
        params.setMarginStart(padding);
        // measure(0, 0) passes UNSPECIFIED specs, giving the header's natural height for its
        // current title and button; the list is then placed that far down plus 10dp and 12dp.
        headerLayout.measure(0, 0);
        int headerHeight = headerLayout.getMeasuredHeight();
        params.topMargin = headerHeight + topMargin + dpToPx(12);
        recyclerView.setLayoutParams(params);
    }

    /**
     * Needs the adapter from createAdapter. It replaces the whole item array and redraws every
     * cell rather than diffing.
     */
    public void reloadItems()
    {
        adapter.items = buildItems();
        adapter.notifyDataSetChanged();
    }

    protected void createAdapter()
    {
        adapter = new DiscoverAdapter();
        recyclerView.setAdapter(adapter);
    }

    protected void createLayoutManager()
    {
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void addScrollListener(RecyclerView.OnScrollListener listener)
    {
        recyclerView.addOnScrollListener(listener);
    }

    /**
     * A null object is stored and then ignored, leaving the current items on screen. sectionId is
     * read before the list is filled so both buildItems and the adapter's bind see the new value,
     * and the title colour is re-set each time a title arrives.
     */
    @Override
    public void setData(JSONObject data) {

        this.data = data;

        if(this.data == null) return;

        if(this.data.has("id")) {
            sectionId = this.data.optString("id");
        }

        if(this.data.has("title") && titleView != null) {
            titleView.setText(this.data.optString("title"));
            titleView.setTextColor(getColor("text_color"));
        }

        // A DataLoader under "service" takes over: this view is set as its listener and load()
        // starts it, with items arriving later in serviceDidFinishLoading. Any other value, or
        // none, falls back to the placeholder list.
        Object ds = this.data.opt("service");
        if(ds instanceof DataLoader)
        {
            DataLoader dataSource = (DataLoader)ds;
            setDelegate(dataSource);
            dataSource.load();
        }
        else
        {
            reloadItems();
        }
    }

    /**
     * Overwrites the loader's single listener field, so a loader feeds one section at a time and
     * the last view to call this receives its callbacks.
     */
    public void setDelegate(DataLoader loader) {
        loader.listener = this;
    }

    /**
     * Height the section budgets for; the base is 200dp, layoutViews reads it and subclasses
     * override it.
     */
    protected int getCellHeight()
    {
        return dpToPx(200);
    }

    /**
     * Adapter over the public items array, which callers swap and then notify; a null array shows
     * as an empty list.
     */
    public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.DiscoverViewHolder> {

        public JSONArray items;

        public class DiscoverViewHolder extends RecyclerView.ViewHolder {

            public BaseView cell;

            /**
             * itemView must be a BaseView or this cast throws.
             */
            public DiscoverViewHolder(View itemView) {
                super(itemView);

                cell = (BaseView) itemView;
            }
        }

        public JSONObject getItem(int position)
        {
            // Negative positions fall through to optJSONObject, which returns null for them as
            // well.
            if(items == null || position >= items.length()) return null;
            return items.optJSONObject(position);
        }

        @Override
        public void onBindViewHolder(@NonNull DiscoverViewHolder holder, int position) {

            if(items == null) return;

            // The cell's name is set to sectionId before setData, so the cell already has it while
            // binding; the cast requires every cell made for this adapter to be a
            // DiscoverCardView.
            JSONObject item = items.optJSONObject(position);

            ((DiscoverCardView)holder.cell).name = sectionId;

            holder.cell.setData(item);
        }

        @Override
        public int getItemCount()
        {
            if(items == null) return 0;
            return items.length();
        }

        @NonNull
        @Override
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row here is a plain DiscoverCardView; EwalletAdapter overrides this to supply
            // EwalletCell.
            DiscoverCardView cell = new DiscoverCardView(parent.getContext());
            return new DiscoverViewHolder(cell);
        }
    }

    @Override
    public void serviceWillStartLoading() {

    }

    /**
     * Reads the loader back out of data instead of keeping a reference, so data must still hold
     * that DataLoader under "service" when this callback arrives. The layout is redone before
     * notifying so the new cells get the current list height.
     */
    @Override
    public void serviceDidFinishLoading() {
        DataLoader loader = (DataLoader) data.opt("service");
        if(loader != null && adapter != null) {
            adapter.items = loader.data;
            layoutViews();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void serviceDataUpdate() {

    }

    /**
     * Callable from any thread: the update is posted to the main thread, where RecyclerView
     * changes must happen.
     */
    public void setDataArray(JSONArray arr) {
        postToMainThread(()->updateItems(arr));
    }

    private void updateItems(JSONArray arr)
    {
        dataArray = arr;
        adapter.items = dataArray;
        adapter.notifyDataSetChanged();
        // Also makes the list visible, undoing a hidden state set elsewhere, such as
        // EwalletDiscoverView's when no wallet is linked.
        recyclerView.setVisibility(VISIBLE);
    }

    public JSONArray getDataArray()
    {
        return dataArray;
    }

    /**
     * Detaches the header but keeps the field, so layoutViews still measures it and still offsets
     * the list by its height.
     */
    public void hideHeader() {
        removeView(headerLayout);
    }

    public LabeledButton getSeeAllButton()
    {
        return seeAllButton;
    }

    /**
     * Title font hook; EwalletDiscoverView overrides it and calls it again after every setData.
     */
    protected void applyTitleStyle()
    {
        applyFont(titleView, 2, 20, getColor("navigation_title"));
    }

    /**
     * Row cell for a news item: a rounded 88dp image at the start, a category line that setData
     * keeps hidden, a two-line headline, and a "source • time ago" line, with a separator under
     * the text column.
     */
    public class NewsCell extends DiscoverCardView implements RefreshScheduler.RefreshListener {

        protected TextView headlineView;
        private GradientDrawable highlightDrawable;
        protected View separatorView;

        public NewsCell(@NonNull Context context) {
            super(context);
        }

        /**
         * The logo is dropped, and the banner gets a 16dp rounded outline with clipping so loaded
         * images take that shape, plus 1dp elevation.
         */
        @Override
        protected void initContext(Context context)
        {
            super.initContext(context);

            removeView(logoImage);
            int color = getColor("discover_things_to_do_bg");
            bannerImage.setBackgroundColor(color);
            bannerImage.setOutlineProvider(null);
            bannerImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(16));
                }
            });
            bannerImage.setClipToOutline(true);
            bannerImage.setElevation(dpToPx(1));

            // headlineView is created in applyTextDirection, so that method must already have run
            // by this point.
            if(isRtlLayout()) {
                titleView.setTextDirection(View.TEXT_DIRECTION_RTL);
                headlineView.setTextDirection(View.TEXT_DIRECTION_RTL);
                ratingView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }

        /**
         * Adds the headline and separator after the inherited views, then sets fonts: size 12 with
         * line height 16 for the category and time lines, size 16 with line height 22 for the
         * headline.
         */
        @Override
        protected void applyTextDirection(Context context) {
            super.applyTextDirection(context);

            headlineView = new TextView(context);
            addView(headlineView);
            configureHeadline();

            applyFont(titleView, 0, 12, getColor("about_color"));
            setLineHeight(titleView, 16);
            applyFont(headlineView, 0, 16, getColor("news_text"));
            setLineHeight(headlineView, 22);
            applyFont(ratingView, 0, 12, getColor("about_color"));
            setLineHeight(ratingView, 16, true);

            separatorView = new View(context);
            separatorView.setBackgroundColor(getColor("gochat_separator"));
            addView(separatorView);
        }

        /**
         * Text width is the screen width minus 16dp and 9dp, less the 88dp image: on a 360dp
         * screen, 360 - 16 - 9 - 88 = 247dp. The text column starts 8dp after the image, and its
         * lines are stacked from the top by measured height.
         */
        @Override
        protected void layoutViews()
        {
            int padding = dpToPx(16);
            int spacing = dpToPx(8);
            int endMargin = dpToPx(9);
            int textWidth = getScreenWidth() - padding - endMargin;
            int imageSize = dpToPx(88);
            int contentHeight = imageSize;
            int top = 0;
            int labelWidth = textWidth - imageSize;

            // measure(0, 0) gives each text view its unconstrained natural height, which drives
            // the stacking below.
            titleView.measure(0, 0);
            int titleHeight = titleView.getMeasuredHeight();
            headlineView.measure(0, 0);
            int headlineHeight = headlineView.getMeasuredHeight();
            ratingView.measure(0, 0);
            ratingView.getMeasuredHeight();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
            params.topMargin = padding;
            params.bottomMargin = padding;
            params.setMarginStart(0);
            bannerImage.setLayoutParams(params);

            int titleTop = dpToPx(16);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(labelWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            int textStart = imageSize + spacing;
            params1.setMarginStart(textStart);
            params1.setMarginEnd(endMargin);
            // the category line only takes space while it is shown
            if(titleView.getVisibility() == VISIBLE)
                top = titleTop;
            params1.topMargin = top;
            titleView.setLayoutParams(params1);
            titleView.setGravity(Gravity.CENTER_VERTICAL);

            // With the category hidden, as setData leaves it, top starts at 0, so the headline
            // sits at titleHeight + 3dp and the time line below it at headlineHeight + 9dp more.
            top += titleHeight + dpToPx(3);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(labelWidth - endMargin, headlineHeight);
            params2.setMarginStart(textStart);
            params2.setMarginEnd(endMargin);
            params2.topMargin = top;
            headlineView.setLayoutParams(params2);
            headlineView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

            top += headlineHeight + dpToPx(9);
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(labelWidth, dpToPx(16));
            params3.setMarginStart(textStart);
            params3.setMarginEnd(endMargin);
            params3.topMargin = top;
            ratingView.setLayoutParams(params3);
            ratingView.setGravity(Gravity.CENTER_VERTICAL);

            // The separator hugs the bottom and starts at the text column, so no line runs under
            // the image.
            FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            params4.gravity = Gravity.BOTTOM;
            params4.setMarginStart(textStart);
            separatorView.setLayoutParams(params4);

            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentHeight + padding * 2);
            highlightDrawable = new GradientDrawable();
            highlightDrawable.setColor(0xFFCCCCCC);
        }

        /**
         * Exactly two lines, so every headline has the same height and headlineHeight does not
         * change between items.
         */
        protected void configureHeadline()
        {
            headlineView.setMinLines(2);
            headlineView.setMaxLines(2);
            headlineView.setEllipsize(TextUtils.TruncateAt.END);
        }

        /**
         * Picks the item's category label. It uses the localizedCategory entry for "ar" in RTL
         * layouts or "en" otherwise, when that entry is non-empty. Failing that, it joins the
         * "category" array with ", " and strips quotes, so ["Sports","Tech"] joins as "Sports",
         * "Tech" and becomes Sports, Tech. With neither, it returns an empty string.
         */
        public String getCategoryText(JSONObject item)
        {
            String text = "";
            if(item == null) return "";

            JSONObject localized = item.optJSONObject("localizedCategory");
            String lang;
            if(isRtlLayout())
                lang = "ar";
            else
                lang = "en";

            if(localized != null && !localized.optString(lang).isEmpty())
                return localized.optString(lang);

            JSONArray categories = item.optJSONArray("category");
            if(categories != null)
            {
                String joined = null;
                try {
                    joined = categories.join(", ");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                text = joined.replace("\"", "");
            }
            return text;
        }

        public void setSeparatorHidden(boolean hidden)
        {
            if(hidden)
                separatorView.setVisibility(GONE);
            else
                separatorView.setVisibility(VISIBLE);
        }

        /**
         * Called by RefreshScheduler to re-render the time line against the current clock; a
         * missing or zero "created" leaves the text as it was.
         */
        @Override
        public void refresh() {
            if(data == null) return;

            String source = data.optString("source");
            long created = data.optLong("created");
            if(created != 0L) {
                String timeAgo = DateUtils2.getTimeAgo(new Date(created), new Date(), ThemeHelper.getLocale());
                String withSource = source + " \u2022 " + timeAgo;
                // An empty source drops the prefix and bullet, leaving only the time-ago text.
                String text = !source.isEmpty() ? withSource : timeAgo;
                ratingView.setText(text);
            }
        }

        /**
         * A null item is ignored without clearing the old content. Otherwise the category line is
         * hidden, the headline and time line are filled, the image is loaded, the layout is
         * redone, and the cell is registered for refresh on every call.
         */
        @Override
        public void setData(JSONObject data) {

            if(data == null) return;

            this.data = data;

            StringUtils2.normalize(getCategoryText(data));
            titleView.setVisibility(GONE);
            headlineView.setText(this.data.optString("title"));

            String source = this.data.optString("source");
            long created = this.data.optLong("created");
            if(created != 0L) {
                String timeAgo = DateUtils2.getTimeAgo(new Date(created), new Date(), ThemeHelper.getLocale());
                String withSource = source + " \u2022 " + timeAgo;
                String text = !source.isEmpty() ? withSource : timeAgo;
                ratingView.setText(text);
            }

            String image = this.data.optString("image");
            image.isEmpty();
            // GIF URLs go through the GIF loader and all others through loadNoFlags.
            if(ImageLoader.isGifUrl(image))
                ImageLoader.loadGifNoListener(image, bannerImage);
            else
                ImageLoader.loadNoFlags(image, bannerImage);

            // Runs after the text is set because layoutViews stacks views by their measured
            // heights.
            layoutViews();

            RefreshScheduler.getInstance().register(this);
        }
    }

    /**
     * List row for an article: a rounded image at the start, category, title and source with the
     * time beside it, and a divider under the row. The time is kept current by RefreshScheduler.
     */
    public class ArticleCell extends DiscoverCardView implements RefreshScheduler.RefreshListener {

        /**
         * Created in applyTextDirection and null until it has run.
         */
        protected View topBar;
        protected View leadingView;
        protected ImageView trailingView;
        protected ImageView imageView;
        protected TextView categoryText;
        protected TextView titleText;
        protected TextView sourceText;
        protected TextView dateText;
        protected View divider;

        public ArticleCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            setBackgroundColor(getColor("background_color"));
        }

        /**
         * Replaces the card's banner layout with the row's own views; subclasses add theirs after
         * calling this.
         */
        @Override
        protected void applyTextDirection(Context context) {
            super.applyTextDirection(context);

            // The inherited banner, logo, title and rating views are detached; their fields stay
            // set, but they no longer draw in this row.
            removeView(bannerImage);
            removeView(logoImage);
            removeView(titleView);
            removeView(ratingView);

            topBar = new View(context);
            topBar.setBackgroundColor(getColor("gochat_separator"));
            addView(topBar);

            leadingView = new View(context);
            addView(leadingView);

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(getColor("gochat_light_gray"));
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(8));
                }
            });
            imageView.setClipToOutline(true);
            addView(imageView);

            categoryText = new TextView(context);
            categoryText.setSingleLine(true);
            categoryText.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(categoryText, 0, 12, getColor("about_color"));
            addView(categoryText);

            titleText = new TextView(context);
            titleText.setMaxLines(2);
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(titleText, 0, 16, getColor("news_text"));
            addView(titleText);

            sourceText = new TextView(context);
            sourceText.setSingleLine(true);
            sourceText.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(sourceText, 0, 12, getColor("about_color"));
            addView(sourceText);

            dateText = new TextView(context);
            dateText.setSingleLine(true);
            applyFont(dateText, 0, 12, getColor("about_color"));
            addView(dateText);

            // Trailing arrow; in RTL layouts it is turned 180 degrees so it points toward the end
            // side.
            trailingView = new ImageView(context);
            trailingView.setImageResource(ThemeHelper.getThemedIcon("right_arrow"));
            trailingView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (isRtlLayout())
                trailingView.setRotation(180);
            addView(trailingView);

            divider = new View(context);
            divider.setBackgroundColor(getColor("gochat_separator"));
            addView(divider);

            if (isRtlLayout()) {
                categoryText.setTextDirection(View.TEXT_DIRECTION_RTL);
                titleText.setTextDirection(View.TEXT_DIRECTION_RTL);
                sourceText.setTextDirection(View.TEXT_DIRECTION_RTL);
                dateText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }

        /**
         * Fixes the row height at 88 + 2 × 16 = 120dp. Text runs from textStart = 16 + 88 + 12 =
         * 116dp to textEnd = 16 + 16 + 8 = 40dp from the end, clearing both the image and the 16dp
         * arrow.
         */
        @Override
        protected void layoutViews() {
            int padding = dpToPx(16);
            int imageSize = dpToPx(88);
            int arrowSize = dpToPx(16);
            int textStart = padding + imageSize + dpToPx(12);
            int textEnd = padding + arrowSize + dpToPx(8);
            int separator = getSeparatorHeight();

            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imageSize + padding * 2));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, separator);
            params.gravity = Gravity.TOP;
            topBar.setLayoutParams(params);

            // A 3dp strip at the start edge, as tall as the image; no background is set on it
            // here.
            params = new FrameLayout.LayoutParams(dpToPx(3), imageSize);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            leadingView.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(imageSize, imageSize);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.setMarginStart(padding);
            imageView.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.START;
            params.topMargin = padding;
            params.setMarginStart(textStart);
            params.setMarginEnd(textEnd);
            categoryText.setLayoutParams(params);

            // The title sits under the category line only while that line is shown.
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.START;
            params.topMargin = padding + (categoryText.getVisibility() == VISIBLE ? dpToPx(18) : 0);
            params.setMarginStart(textStart);
            params.setMarginEnd(textEnd);
            titleText.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.START;
            params.bottomMargin = padding;
            params.setMarginStart(textStart);
            sourceText.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.END;
            params.bottomMargin = padding;
            params.setMarginEnd(textEnd);
            dateText.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(arrowSize, arrowSize);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.setMarginEnd(padding);
            trailingView.setLayoutParams(params);

            // The divider starts at the text column so it does not run under the image.
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, separator);
            params.gravity = Gravity.BOTTOM;
            params.setMarginStart(textStart);
            divider.setLayoutParams(params);
        }

        public void setDividerVisible(boolean visible) {
            divider.setVisibility(visible ? VISIBLE : GONE);
        }

        /**
         * The first category of the item, for either a category array or a single string.
         */
        protected String getCategory(JSONObject item) {
            // {"category":["Tech","Sports"]} gives "Tech"; {"category":"Tech"} is not an array, so
            // it falls through and also gives "Tech"; with no key both paths give "".
            JSONArray categories = item.optJSONArray("category");
            if (categories != null)
                return categories.optString(0);
            return item.optString("category");
        }

        /**
         * Only the date is refreshed; a zero "created" leaves the date as setData set it.
         */
        @Override
        public void refresh() {
            if (data == null) return;
            long created = data.optLong("created");
            if (created != 0L)
                dateText.setText(DateUtils2.getTimeAgo(new Date(created), new Date(), ThemeHelper.getLocale()));
        }

        @Override
        public void setData(JSONObject item) {
            if (item == null) return;
            data = item;

            titleText.setText(item.optString("title"));
            sourceText.setText(item.optString("source"));

            String category = getCategory(item);
            // An empty category makes the line GONE, which layoutViews reads to move the title up
            // from 34dp to 16dp.
            categoryText.setText(category);
            categoryText.setVisibility(category.isEmpty() ? GONE : VISIBLE);

            // Cleared first so a recycled cell never shows the previous item's date when this item
            // has no "created" time.
            dateText.setText("");
            refresh();

            String image = item.optString("image");
            // Falls back to "bannerImage" when "image" is empty; the chosen value goes through
            // toAbsoluteDiscoverUrl before loading.
            if (image.isEmpty())
                image = item.optString("bannerImage");
            ImageLoader.loadNoFlags(CommonUtils.toAbsoluteDiscoverUrl(image), imageView);

            // Must follow the categoryText visibility change, since the title's top margin depends
            // on it.
            layoutViews();

            RefreshScheduler.getInstance().register(this);
        }
    }
}
