/*
 * Shows a two-column staggered grid of football discover cards built from a ranked JSON array, and
 * opens the screen behind each card. initContext builds the grid and starts loadRankedData. That
 * method sorts the result by rank, hands it to CardAdapter through setDataSource, and then calls
 * openSection, so a section chosen earlier with setSection opens once its item exists. Card taps
 * go through handleItemClick, and both paths end in openSchedule, openFantasy, openChannelFromUrl
 * or a news view. The ranked fetch and the news fetch share pendingRequest, so while either is
 * outstanding the other is skipped.
 */
package com.ixnenex.octochat.views.discover.fifa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import analytics.EventTracker;

import app.channel.ChannelManager;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.listener.JsonObjectListener;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;

import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.StringHelper;

import java.util.Random;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FifaDiscoverView extends NavBarMenuView {
    /**
     * Chooses which view-type pattern getItemViewType uses; it stays false only before data
     * arrives or when sorting returns null.
     */
    protected boolean rankedLayout = false;

    /**
     * Id of the section to open automatically; cleared in viewWillDisappear so a later openSection
     * call, such as the one after a data load, does not reopen it.
     */
    protected String sectionId;

    /**
     * Reference passed to fetchMetadata for the news section; the other sections ignore it.
     */
    protected String sectionRef;
    protected RecyclerView recyclerView;
    /**
     * Handle of the outstanding ranked or news request; non-null means one is in flight, and each
     * listener resets it before posting work to the main thread.
     */
    protected RequestHandle pendingRequest;
    CardAdapter adapter;

    public FifaDiscoverView(@NonNull Context context) {
        super(context);
    }

    /**
     * Fetches the ranked card list one request at a time: a call while pendingRequest is set
     * returns before showing the loader, and the loader shown here is hidden in applyRanks on the
     * main thread.
     */
    private void loadRankedData() {
        if (pendingRequest != null) {
            return;
        }

        LoaderPopupView.getInstance().showOnMainThread(null);

        pendingRequest = ServiceManager.getInstance().mediaManager.fetchRemote(new JsonArrayListener() {

            private void applyRanks(JSONArray jsonArray) {
                LoaderPopupView.getInstance().hide();

                if (jsonArray != null) {
                    // Sorts by the integer "rank" field, lowest first, so rank 1 comes before rank
                    // 2; a null result leaves rankedLayout untouched but is still set as the data
                    // source, which leaves the grid with no cards.
                    JSONArray data = JsonUtils.sortByIntKeyAscending(jsonArray, "rank");

                    if (data != null) {
                        // When the first ranked entry is fantasy football it is dropped from the
                        // grid. Either way rankedLayout ends up true, so the wide card is at
                        // position 0. An empty array or a first entry that is not an object is
                        // kept as it is.
                        if (data.optJSONObject(0) != null && data.optJSONObject(0).optString("id").equals("fantasy_football")) {
                            data.remove(0);
                            rankedLayout = true;
                        } else {
                            rankedLayout = true;
                        }
                    }

                    setDataSource(data);

                    // Runs after the data is in place because the schedule, channel and fantasy
                    // sections need findItemById to find their item in the adapter's array.
                    openSection();
                }
            }

            @Override
            public void onJsonArray(JSONArray jsonArray) {
                // Cleared before posting so the openSection call made from applyRanks is not
                // blocked from starting the news request.
                pendingRequest = null;

                // applyRanks touches the adapter and the loader, so it is posted to the main
                // thread.
                postToMainThread(() -> applyRanks(jsonArray));
            }
        });

    }

    /**
     * Linear scan for the first object whose "id" equals the given id; entries that are not
     * objects or lack an id are skipped. Returns null for an empty id, no data yet, or no match.
     */
    private JSONObject findItemById(String id) {
        if (StringHelper.isNullOrEmptyString(id)) {
            return null;
        }

        JSONArray data = adapter.dataSource;
        if (data == null || data.length() == 0) {
            return null;
        }

        int size = adapter.dataSource.length();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = adapter.dataSource.optJSONObject(i);
            if (jsonObject == null || !jsonObject.has("id")) {
                continue;
            }

            if (jsonObject.optString("id").equals(id)) {
                return jsonObject;
            }
        }

        return null;
    }

    private void openChannelFromUrl(String url) {
        if (url == null) {
            return;
        }

        // The text after the last "/c/" is taken as the channel link, so "host/c/abc" gives "abc";
        // both callers pass only URLs containing "/c/".
        String[] parts = url.split("/c/");
        String channelId = parts[parts.length - 1];

        LoaderPopupView.getInstance().showOnMainThread(null);

        if (channelId != null && !channelId.isEmpty()) {
            ServiceManager.getInstance().syncManager.getChannelByLink(channelId, new ChannelManager.ChannelCallback() {
                @Override
                public void onChannel(Channel channel) {
                    // The result is posted to the main thread, where the loader is hidden and the
                    // chat is opened; a null channel only hides the loader.
                    postToMainThread(() -> openChannel(channel));
                }

                private static void openChannel(Channel loadedChannel) {
                    LoaderPopupView.getInstance().hide();

                    if (loadedChannel != null) {
                        ChannelChat channelChat = new ChannelChat(loadedChannel);

                        ChatContactManager.getInstance().setSelectionEnabled(true);

                        ChatActionController.getInstance().openChat(channelChat);
                    }
                }
            });
        }
    }

    /**
     * Builds the grid and starts the ranked load; the adapter is created before loadRankedData so
     * setDataSource and findItemById always have an adapter to use.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        recyclerView = new RecyclerView(context);
        // Two vertical columns: full-span cards take both, and the others fill one column each.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        adapter = new CardAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (view instanceof FifaCardView) {
                    JSONObject item = ((FifaCardView) view).getData();
                    // discoverAction is whatever setDiscoverAction stored, possibly null, and the
                    // click is tracked before it is handled.
                    EventTracker.trackDiscover(discoverAction, "football", item.optString("id"), null);
                    handleItemClick(item);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));


        addView(recyclerView);

        setupLayout();

        loadRankedData();
    }

    /**
     * Stores the section and tries to open it at once; if the ranked data has not arrived, the
     * item-based sections do nothing now and are retried from applyRanks.
     */
    public void setSection(String itemId, String sectionRef) {
        this.sectionId = itemId;
        this.sectionRef = sectionRef;

        openSection();
    }

    public void openSection() {
        if (sectionId == null) {
            return;
        }

        JSONObject item = findItemById(sectionId);

        // Each case accepts several ids, so the ranked ids and their alias spellings open the same
        // section. Schedule, channel and fantasy need the item found in the loaded data; news does
        // not and uses sectionRef instead.
        switch (sectionId) {
            case "schedule_and_scores":
            case "scheduleNScores": {
                if (item != null) {
                    openSchedule(item);
                }
                break;
            }

            case "news":
            case "football_news": {
                // Shares pendingRequest with the ranked load, so asking for news while that load
                // runs does nothing here; applyRanks calls openSection again once it is done.
                if (pendingRequest != null) {
                    return;
                }

                // The metadata for sectionRef opens in a data view, or showFifaDiscover(false)
                // runs when none comes back.
                pendingRequest = ServiceManager.getInstance().pushManager.fetchMetadata(sectionRef, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject jsonObject) {
                        pendingRequest = null;

                        postToMainThread(() -> showNews(jsonObject));
                    }

                    private static void showNews(JSONObject loadedNews) {
                        if (loadedNews != null) {
                            ChatActionController.getInstance().showDataView(loadedNews, "go_football");
                        } else {
                            ChatActionController.getInstance().showFifaDiscover(false);
                        }
                    }
                });
                break;
            }

            case "football_channel":
            case "worldcup":
            case "worldCup": {
                if (item != null) {
                    String url = item.optString("url");
                    if (url != null && url.contains("/c/")) {
                        openChannelFromUrl(url);
                    }
                }
                break;
            }

            case "fantasyFootball":
            case "fantasy_football": {
                if (item != null) {
                    openFantasy(item);
                }
                break;
            }
        }
    }

    /**
     * Insets the grid 8dp at each side and 64dp (8 + 56) from the top.
     */
    void setupLayout() {
        int margin = dpToPx(8);
        int topMargin = dpToPx(56);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = margin + topMargin;

        params.setMarginStart(margin);
        params.setMarginEnd(margin);

        recyclerView.setLayoutParams(params);
    }

    /**
     * Builds the get-started payload in place. A missing header is filled from the item title and
     * a missing close_button from the localized cancel string, and the item's url, when present,
     * always overwrites the payload's url. optJSONObject returns the stored object, so these edits
     * stay in the adapter's data. Items without get_started are ignored.
     */
    protected void openFantasy(JSONObject data) {
        if (data != null && data.has("get_started")) {
            JSONObject wizardData = data.optJSONObject("get_started");
            if (!wizardData.has("header")) {
                JsonUtils.putString(wizardData, "header", data.optString("title"));
            }
            if (!wizardData.has("close_button")) {
                JsonUtils.putString(wizardData, "close_button", ThemeHelper.getString("cancel_lowercase"));
            }
            if (data.has("url")) {
                JsonUtils.putString(wizardData, "url", data.optString("url"));
            }

            ChatActionController.getInstance().shareLocation(wizardData, null);
        }
    }

    /**
     * Copies url into link only when link is missing, editing the item in place, and passes a null
     * title when the item has none.
     */
    protected void openSchedule(JSONObject data) {
        if (data != null) {
            if (!data.has("link") && data.has("url")) {
                JsonUtils.putString(data, "link", data.optString("url"));
            }
            String title =
                    data.has("title") ?
                            data.optString("title") : null;
            ChatActionController.getInstance().showGoServicesView(data, title);
        }
    }

    /**
     * Matches only the canonical ids, not the aliases openSection accepts; an item without an id
     * yields an empty string and does nothing. News opens through showFifaDiscover(true) rather
     * than through the metadata request.
     */
    public void handleItemClick(JSONObject item) {
        if (item != null) {
            String id = item.optString("id");
            if (id.equals("football_news")) {
                ChatActionController.getInstance().showFifaDiscover(true);
            } else if (id.equals("football_channel")) {
                String url = item.optString("url");
                if (url != null && url.contains("/c/")) {
                    openChannelFromUrl(url);
                }
            } else if (id.equals("schedule_and_scores")) {
                openSchedule(item);
            } else if (id.equals("fantasy_football")) {
                openFantasy(item);
            }
        }
    }

    /**
     * Replaces the whole array and rebinds every card; view types are recomputed, so rankedLayout
     * must be set before this call, as applyRanks does.
     */
    public void setDataSource(JSONArray data) {
        adapter.dataSource = data;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // The analytics event is recorded only for non-animated appearances.
        if (!animated) {
            EventTracker.trackAdjustEvent("v6uuvy");
        }

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("go_football"), true);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        sectionId = null;
    }

    private String discoverAction;
    public void setDiscoverAction(String discoverAction) {
        this.discoverAction = discoverAction;
    }

    /**
     * The card count follows dataSource, which is null until the first load, so the grid shows no
     * cards until then.
     */
    class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {

        protected JSONArray dataSource;

        @NonNull
        @Override
        public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FifaCardView view = new FifaCardView(parent.getContext());

            // The view type, not the position, is passed in: 0 is the full-width card, 1 the tall
            // half-width card and 2 the short half-width card.
            view.applyLayoutForPosition(viewType);

            return new CardHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CardHolder holder, int position) {
            FifaCardView view = (FifaCardView) holder.itemView;

            if (dataSource != null) {
                JSONObject item = dataSource.optJSONObject(position);
                if (item != null) {
                    view.setData(item);
                }
            } else {
                // Without data each card gets a random opaque colour, with each RGB channel drawn
                // from 0 to 255.
                Random random = new Random();
                view.setBackgroundColor(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }

        @Override
        public int getItemCount() {
            if (dataSource == null) {
                return 0;
            }

            return dataSource.length();
        }

        /**
         * In the ranked layout, position 0 is tall (type 1), positions 1 and 2 are short (type 2)
         * and the rest are full width (type 0). Otherwise position 0 is full width and the
         * tall/short pattern starts one slot later. A tall card is 352 high per 156 wide and a
         * short one 176, so one tall card matches two short cards stacked in the other column,
         * before margins.
         */
        @Override
        public int getItemViewType(int position) {
            if (rankedLayout) {
                switch (position) {
                    case 0:
                        return 1;
                    case 1:
                    case 2:
                        return 2;
                    default:
                        return 0;
                }
            } else {
                switch (position) {
                    case 1:
                        return 1;
                    case 2:
                    case 3:
                        return 2;
                    default:
                        return 0;
                }
            }
        }

        class CardHolder extends RecyclerView.ViewHolder {
            public CardHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * One card: a rounded, clipped image whose size depends on the view type and whose picture
     * comes from the item's icon.
     */
    class FifaCardView extends BaseView {

        ImageView imageView;

        public FifaCardView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            imageView = new ImageView(context);
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Rounds the corners by 12dp over the view's current size; clipToOutline then
                    // clips the image to this shape.
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
                }
            });
            imageView.setClipToOutline(true);

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            addView(imageView);
        }

        /**
         * Width is the screen minus four 8dp margins, halved for types 1 and 2; height keeps the
         * 328x208, 156x352 or 156x176 ratio and is truncated. With dpToPx(8) at 20 on a 1080 px
         * screen: width 1000 and type 0 height 634; half width 500, type 1 height 1128, type 2
         * height 564.
         */
        public void applyLayoutForPosition(int position) {
            int horizontalMargin = dpToPx(8);

            int width = getScreenWidth() - horizontalMargin * 4;
            if (position != 0) {
                width = (width / 2);
            }

            double cardWidth = (position == 0) ? 328 : 156;
            double cardHeight = (position == 0) ? 208 : ((position == 1) ? 352 : 176);
            double height = (double) width * (cardHeight / cardWidth);

            if (position == 0) {
                StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height);
                params.setMarginStart(horizontalMargin);
                params.setMarginEnd(horizontalMargin);

                params.topMargin = horizontalMargin;
                params.bottomMargin = horizontalMargin;
                setLayoutParams(params);

                // Full span is set on the same params object after it is attached, so type 0 still
                // spans both columns.
                params.setFullSpan(true);
            } else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height);
                params.setMarginStart(horizontalMargin);
                params.setMarginEnd(horizontalMargin);

                params.topMargin = horizontalMargin;
                params.bottomMargin = horizontalMargin;
                setLayoutParams(params);
            }
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            if (data != null) {
                String url = CommonUtils.toAbsoluteDiscoverUrl(data.optString("icon"));
                // An empty URL or the literal text "null" counts as no icon, and the app logo is
                // set as the background instead.
                if (url != null && !url.isEmpty() && !url.equals("null")) {
                    ImageLoader.loadWithEmptySignature(url, imageView);
                } else {
                    imageView.setBackgroundResource(R.drawable.gochat_logo);
                }
            }
        }

        @Override
        public JSONObject getData() {
            return super.getData();
        }
    }
}
