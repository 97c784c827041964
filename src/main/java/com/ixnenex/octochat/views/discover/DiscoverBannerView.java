/*
 * Shows the Discover screen's banner carousel: a ViewPager of rounded image cards built from a
 * JSON array, with a timed auto-advance and click handling chosen by each banner's fields. Items
 * arrive through setData, either directly under "value" or from a DataLoader under "service".
 * setDataSource then hands them to the adapter on the main thread, which resizes the pager and
 * restarts the timer. autoScrollRunnable, posted on autoScrollHandler, moves one page per tick and
 * wraps to the first page; page scrolls and attaching restart it, while drags and detaching cancel
 * it. A tap reaches onBannerClick with the page index, which either passes the JSON object to an
 * OnBannerClickListener delegate or opens a link, web view, game view, deep link or Discover
 * section.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import analytics.EventTracker;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.loader.DataLoader;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.views.chat.ViewHolderPagerAdapter;
import com.ixnenex.octochat.views.discover.games.GameDiscoverView;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import timing.DateUtils;
import app.json.JsonUtils;

public class DiscoverBannerView extends DiscoverSectionView implements ViewHolderPagerAdapter.ItemClickListener {

    /**
     * Last array given to setDataSource; layoutViews reads it only to decide whether the pager
     * gets a height.
     */
    protected JSONArray bannerItems;
    protected BannerPagerAdapter pagerAdapter;
    protected SwipeViewPager pager;
    protected OnBannerClickListener bannerDelegate;
    /**
     * Elevation applied to each card's container when the card is built.
     */
    protected int bannerElevation;

    /**
     * Top and bottom margin of each card inside its page.
     */
    protected int bannerMargin;
    /**
     * Card background colour; 0 counts as unset and is replaced by the theme colour "banner_bg"
     * when the first card is built.
     */
    protected int bannerBackground;
    /**
     * Null until the end of initContext, so the timer code in attach, scroll and data callbacks
     * does nothing before the view is set up.
     */
    protected Handler autoScrollHandler;
    /**
     * Set in initContext; onBannerClick's built-in handling ignores clicks until then.
     */
    private boolean initialized;
    /**
     * Captured once in initContext; cards use it to choose between the "android_en" and
     * "android_ar" images.
     */
    private boolean rtl;

    public DiscoverBannerView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A non-null handler also means pager exists, because initContext creates the handler
        // after the pager.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable); //reset timer
            // Detaching removed the pending tick, so attaching again has to post a fresh one to
            // resume auto-scroll.
            autoScrollHandler.postDelayed(autoScrollRunnable, getAutoScrollDelay(pager.getCurrentItem()));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending tick keeps the self-reposting runnable from running while the view
        // is off screen.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void initContext(Context context) {
        this.context = context;
        initialized = true;
        rtl = this.isRtlLayout();
        pager = new SwipeViewPager(context);
        // Turns off the click sound that taps on the pager would otherwise play.
        pager.setSoundEffectsEnabled(false);
        // On tablets each side gets padding of one sixth of the screen width, and clipToPadding is
        // off, so neighbouring pages stay visible in the padding. The negative margin pulls them
        // closer, and three offscreen pages stay built.
        if (isTablet()) {
            pager.setOffscreenPageLimit(3);
            pager.setPageMargin(dpToPx(-20));
            pager.setClipToPadding(false);
            pager.setPadding((int) (getScreenWidth() * (0.166667)), 0, (int) (getScreenWidth() * (0.166667)), 0);
        }
        pagerAdapter = new BannerPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This fires for every scroll step, whether from a user drag or an auto-scroll, so
                // each move pushes the next tick a full delay later.
                if (autoScrollHandler != null) {
                    long delay = getAutoScrollDelay(position);
                    autoScrollHandler.removeCallbacks(autoScrollRunnable); //reset timer
                    autoScrollHandler.postDelayed(autoScrollRunnable, delay);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A drag cancels the pending tick; the scroll that follows reposts it through
        // onPageScrolled, so the timer counts from the last movement.
        pager.setOnSwipeOutListener(new OnSwipeOutListener() {
            @Override
            public void onSwipeOut() {
                if(autoScrollHandler != null){
                    autoScrollHandler.removeCallbacks(autoScrollRunnable);
                }
            }
        });

        // Sends the adapter's item clicks to onBannerClick, the same method that
        // BannerPagerAdapter's page click listeners call.
        pagerAdapter.listener = this::onBannerClick;

        Logger2.error("aha_banner",  "screenWidth="+(getScreenWidth() - dpToPx(16)*2));
        //Check how many px in one dp:
        Logger2.error("aha_banner",  "1 px="+ dpToPx(1)+" dp");


        // The pager is added before layoutViews so the layout params set there apply to a child of
        // this view.
        addView(pager);
        layoutViews();

        // The no-argument Handler binds to the calling thread's Looper, so initContext must run on
        // a thread that has one, normally the main thread.
        autoScrollHandler = new Handler();
    }

    @Override
    public void layoutViews() {
        // With no items the pager gets height 0, which collapses the section until setBannerItems
        // calls layoutViews again.
        int height = 0;
        if (bannerItems != null && bannerItems.length() > 0) {
            height = getCellHeight();
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        // pager is null until initContext runs.
        if (pager != null)
            pager.setLayoutParams(params);
    }

    @Override
    protected int getCellHeight() {
        //Default height
        int viewHeight = dpToPx(230);
        // Width-to-height ratio of a card. On a 1080 px phone at 3 px per dp, (1080 - 96) / 1.649
        // = 596.7, which rounds to 597 px.
        float ratio = 1.649f;
        int screenWidth = getScreenWidth(true);
        int widthWithMargin = screenWidth - dpToPx(16) * 2;
        // Removes the same one-sixth side padding that initContext gives the tablet pager. For
        // 1600 px: 1600 - 533 = 1067, and 1067 / 1.649 rounds to 647 px.
        int tabletScreenWidth = screenWidth - (int) (screenWidth*(0.166667f)*2);

        if(widthWithMargin > 0 && !(isTablet())) {
            int calculatedHeight = Math.round((float) (widthWithMargin) / ratio);
            if(calculatedHeight>0) {
                return calculatedHeight;
            }
        }
        if(isTablet()){
            if(tabletScreenWidth > 0) {
                int calculatedHeight = Math.round((float) (tabletScreenWidth) / ratio);
                if (calculatedHeight > 0) {
                    return calculatedHeight;
                }
            }
            // Tablet fallback when the computed width or height is not positive: 230 dp scaled by
            // 1.4.
            return((int) (viewHeight * 1.4));
        }

        // Phone fallback when the margin leaves no positive width.
        return viewHeight;
    }

    /**
     * Notifies the swipe-out listener while the user drags the banner
     */
    public class SwipeViewPager extends ViewPager {

        float lastTouchX;
        OnSwipeOutListener swipeOutListener;

        public SwipeViewPager(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {

            // ACTION_DOWN stores the x position. Every intercepted ACTION_MOVE fires the listener,
            // so it can run many times during one drag.
            float currentX = ev.getX();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = currentX;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (swipeOutListener != null) {
                        swipeOutListener.onSwipeOut();
                    }
                    break;
            }
            // Always defers to ViewPager so paging and intercept decisions stay unchanged.
            return super.onInterceptTouchEvent(ev);
        }

        public void setOnSwipeOutListener(OnSwipeOutListener listener) {
            swipeOutListener = listener;
        }
    }

    @Override
    public void onBannerClick(int position) {
        JSONObject banner = null;
        if (bannerDelegate != null) {
            // An out-of-range position, or missing items, sends a null banner to the delegate.
            if(pagerAdapter!=null && pagerAdapter.pageItems!=null && position< pagerAdapter.pageItems.length()) {
                banner = pagerAdapter.pageItems.optJSONObject(position);
            }
            // Once a delegate is set it gets every click, and none of the type-based handling
            // below runs.
            bannerDelegate.onBannerSelected(banner);
            return;
        }

        if (!initialized) return;

        if(pagerAdapter==null || pagerAdapter.pageItems==null || position>= pagerAdapter.pageItems.length()){
            return;
        }

        // Only objects with a "type" key are handled; unknown types fall through the switch and do
        // nothing.
        JSONObject bannerObject = pagerAdapter.pageItems.optJSONObject(position);
        if(bannerObject==null || !bannerObject.has("type")){
            return;
        }
        String type = bannerObject.optString("type");

        switch (type){

            case "external":

                String url = bannerObject.optString("deeplink");
                // A non-empty "deeplink_path" takes priority over "deeplink" as the link to open.
                if(bannerObject.has("deeplink_path")&& !bannerObject.optString("deeplink_path").isEmpty()){
                    url = bannerObject.optString("deeplink_path");
                }
                ChatActionController.getInstance().openLink(url);
                break;

            case "web":
                String deeplink = "";
                if(bannerObject.has("deeplink_path")&& !bannerObject.optString("deeplink_path").isEmpty()){
                    deeplink = bannerObject.optString("deeplink_path");
                }else{
                    deeplink = bannerObject.optString("deeplink");
                }

                // The chosen link is used only to decide whether to act and for the tracking
                // event; showDataView receives the whole banner object.
                if(!deeplink.isEmpty()){
                    JSONObject data = bannerObject;
                    ChatActionController.getInstance().showDataView(data, null);
                    EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, deeplink});
                }
                break;

            case "game":
                GameDiscoverView game = new GameDiscoverView(context);
                game.setGameData(bannerObject);
                ChatActionController.getInstance().pushView(game, true);
                break;
            case "inapp":
                String deeplinkAppData = bannerObject.optString("deeplink");
                String deeplinkAppPath = bannerObject.optString("deeplink_path");

                // Tracking uses the first non-empty segment of "deeplink_path", or "deeplink" when
                // the path is empty. For "/news/sports" the split gives "", "news", "sports", so
                // "news" is tracked.
                String trackParam = deeplinkAppData;
                if(!deeplinkAppPath.isEmpty()){
                    String[] parts = deeplinkAppPath.split("/");
                    for(String part: parts){
                        if(!part.isEmpty()){
                            trackParam = part;
                            break;
                        }
                    }
                }

                // Invite banners skip this Discover event; they get their own events in the invite
                // case below.
                if(!deeplinkAppData.equals("invite") && !deeplinkAppData.equals("invite_friends")){
                    EventTracker.trackDiscover("Banner",trackParam,null,null);
                }

                // The key's presence is enough, even with an empty value. Such banners always go
                // through DeepLinkHandler (falling back to "deeplink" as the path) and return, so
                // the switch below runs only when "deeplink_path" is absent.
                if(bannerObject.has("deeplink_path")){
                    String path = deeplinkAppData;
                    if(!bannerObject.optString("deeplink_path").isEmpty()){
                        path = bannerObject.optString("deeplink_path");
                    }
                    DeepLinkHandler.getInstance().dispatchDeepLink(ChatActionController.getInstance().getActivity(), path, "Banner");
                    return;
                }

                switch (deeplinkAppData){
                    // Four aliases all open the same "go_football" section and log it under that
                    // one name.
                    case "worldcup":
                    case "football":
                    case "world_cup":
                    case "go_football":
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, "go_football"});
                        if(listener!=null){
                            listener.onSeeAll("go_football",null, true);
                        }
                        break;
                    case "services":
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, "go_services"});
                        if(listener!=null){
                            listener.onSeeAll("go_services",null, true);
                        }
                        break;
                    case "channels":
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, "channels"});
                        if(listener!=null){
                            listener.onSeeAll("channels",null, true);
                        }
                        break;
                    case "invite":
                    case "invite_friends":
                        // Invites are tracked and dispatched through NotificationHub even when no
                        // section listener is set.
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, "invite"});
                        EventTracker.trackInviteFriends("Discovery_TopBanner", false);
                        NotificationHub.dispatch("INVITE_FRIEND", "Discovery_TopBanner");
                        break;
                    case "smiles":
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, "smiles"});
                        SmilesViewsRouter.getInstance().showEWalletPromotion(getContext());
                    break;
                    case "things_to_do":
                    case "news":
                        // The "category" field becomes the section path passed to onSeeAll.
                        if(listener != null) {
                            String pathNews = bannerObject.optString("category");
                            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, "news"});
                            listener.onSeeAll("news",pathNews, true);
                        }
                        break;
                    case "games":
                        if(listener != null) {
                            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, "games"});
                            listener.onSeeAll("games",null, true);
                        }
                        break;
                    case "stickers":
                        if(listener != null) {
                            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_BANNERS_ID", new String[]{type, "stickers"});
                            listener.onSeeAll("stickers",null, true);
                        }
                        break;
                    default:
                        // Any other value opens the games Discover view with the deeplink wrapped
                        // as "url", but only for "games" category banners whose deeplink starts
                        // with the listed prefix.
                        if("games".equals(bannerObject.optString("category")) && deeplinkAppData.startsWith("https://go.onmohub.com")){
                            JSONObject gameData = new JSONObject();
                            JsonUtils.putString(gameData, "url", deeplinkAppData);
                            ChatActionController.getInstance().showGamesDiscover(gameData, "Banner"); //sending url
                        }
                        break;
                }


                break;
        }
    }

    @Override
    public void serviceDidFinishLoading() {
        // Expects the loader under "service" that setData started; any other value there is
        // ignored.
        if (data == null) return;

        Object serviceLoader = data.opt("service");
        if (serviceLoader instanceof DataLoader) {
            setDataSource(((DataLoader) serviceLoader).data);
        }
    }

    @Override
    public void setData(JSONObject data) {
        this.data = data;

        if(data != null){
            // A "service" value must be a DataLoader because of the cast. It is registered as this
            // view's listener before load() is called, so the listener is in place when the load
            // completes.
            if(data.has("service")) {
                DataLoader loader = (DataLoader) data.opt("service");
                loader.listener = this;
                loader.load();
            }else if(data.has("value")){
                setDataSource(data.optJSONArray("value"));
            }
        }
    }

    protected void setDataSource(JSONArray array) {
        // Stored at once so layoutViews sees the new items; the adapter itself is updated in the
        // posted block, on the main thread, whichever thread delivered the array.
        bannerItems = array;
        postToMainThread(()-> {
        setBannerItems(array);
        });
    }

    /**
     * Runs every bannersTimer milliseconds, or every 3000 ms while there are no items. It keeps
     * re-posting itself, so it keeps ticking even when the list is empty, until the banner leaves
     * the window; attaching it again restarts it.
     */
    protected Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            long delay = 3000;
            if (pagerAdapter != null && pagerAdapter.pageItems != null && pagerAdapter.pageItems.length() > 0) {
                // Holds the page index before the move. At the last index it wraps to 0; otherwise
                // arrowScroll moves one page to the right.
                int next = pager.getCurrentItem();

                if (next == pagerAdapter.pageItems.length() - 1) {
                    pager.setCurrentItem(0); //first item
                    delay = getAutoScrollDelay(0);

                } else {
                    pager.arrowScroll(FOCUS_RIGHT);
                    delay = getAutoScrollDelay(next);
                }

            }

            if (autoScrollHandler != null) {
                autoScrollHandler.postDelayed(autoScrollRunnable, delay);
            }
        }
    };

    private void setBannerItems(JSONArray array) {
        // pageItems, not the parent class's items, is what getCount and instantiateItem read.
        pagerAdapter.pageItems = array;
        pagerAdapter.notifyDataSetChanged();


        if (autoScrollHandler != null) {
            // Restarting here makes a new list wait a full delay before its first auto-advance.
            long delay = getAutoScrollDelay(0);
            autoScrollHandler.removeCallbacks(autoScrollRunnable); //reset timer
            autoScrollHandler.postDelayed(autoScrollRunnable, delay);
        }
        // Recomputes the pager height, which grows from 0 once items exist or shrinks back to 0
        // for an empty or null array.
        layoutViews();
    }

    /**
     * Returns DiscoverManager.bannersTimer for every position, so all pages stay up for the same
     * time.
     */
    private Long getAutoScrollDelay(int next) {
        return DiscoverManager.bannersTimer;
    }


    @Override
    public int getViewHeight() {
        return getCellHeight();
    }

    public class BannerItemView extends DiscoverCardView {


        private FrameLayout container;

        public BannerItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            this.context = context;

            container = new FrameLayout(context);

            GradientDrawable gd = new GradientDrawable();
            // The chosen colour is written back to the outer field, so later cards reuse it;
            // setBannerBackground must be called before cards are built to take effect.
            if (bannerBackground == 0) {
                bannerBackground = getColor("banner_bg");
            }
            gd.setColor(bannerBackground);
            gd.setCornerRadius(dpToPx(12));
            container.setBackground(gd);
            container.setElevation(bannerElevation);

            addView(container);


            bannerImage = new ImageView(context);

            bannerImage.setBackgroundColor(Color.TRANSPARENT);
            // The outline uses the same 12 dp radius as the container background, so the image is
            // clipped to the card's rounded corners.
            bannerImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
                }
            });
            bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerImage.setClipToOutline(true);
            container.addView(bannerImage);
            container.setClipToOutline(true);

            setBackgroundColor(0);// transparent
            layoutViews();
        }

        @Override
        protected void layoutViews() {
            // Cards sit 16 dp in from each side and bannerMargin from the top and bottom of their
            // page.
            int padding = dpToPx(16);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = padding;
            params.rightMargin = padding;
            params.topMargin = params.bottomMargin = bannerMargin;
            container.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bannerImage.setLayoutParams(params);

        }

        @Override
        public void setData(JSONObject data) {
            this.data = data;

            if(data != null) {
                //images under "images" tag for android: android, android_en, android_ar
                JSONObject images = data.optJSONObject("images");
                // Image sources in priority order: "banner", a non-empty "images.android", the
                // language pair, then "image", "bannerImage", "logoImage". "banner" wins whenever
                // the key exists, even if its value is empty.
                if (data.has("banner")) {
                    loadImage(CommonUtils.toAbsoluteDiscoverUrl(data.optString("banner")));
                }
                else if(images != null && !images.optString("android").isEmpty()){
                    loadImage(CommonUtils.toAbsoluteDiscoverUrl(images.optString("android")));
                }
                else if(images != null && images.has("android_en") && images.has("android_ar")){
                    String imageUrl = CommonUtils.toAbsoluteDiscoverUrl(images.optString("android_en"));
                    if(rtl){
                        imageUrl = CommonUtils.toAbsoluteDiscoverUrl(images.optString("android_ar"));
                    }
                    loadImage(imageUrl);
                }
                else if (data.has("image")) {
                    loadImage(CommonUtils.toAbsoluteDiscoverUrl(data.optString("image")));
                }
                else if(data.has("bannerImage")){
                    loadImage(CommonUtils.toAbsoluteDiscoverUrl(data.optString("bannerImage")));
                }
                else if(data.has("logoImage")){
                    loadImage(CommonUtils.toAbsoluteDiscoverUrl(data.optString("logoImage")));
                }
            }
        }


        private void loadImage(String url) {
            // The third argument is the start of the current day, so it is the same for every load
            // within a day and changes only when the day changes.
            Date d = DateUtils.startOfDay(new Date());
            ImageLoader.loadKeepingCurrent(url, bannerImage, String.valueOf(d.getTime()));
        }

    }


    public class BannerPagerAdapter extends BannerRecyclerAdapter {

        public JSONArray pageItems;

        @Override
        public int getCount() {
            // A null array counts as zero pages, so instantiateItem is never asked for a page
            // before items exist.
            if (pageItems == null) return 0;
            return pageItems.length();
        }


        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
             container.removeView((View) object);
        }


        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Builds a new card for every page, without view holders; destroyItem removes it from
            // the pager again.
            BannerItemView view = new BannerItemView(getContext());
            container.addView(view);
            view.setData(pageItems.optJSONObject(position));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page index is captured when the page is built, so it matches the
                    // position in pageItems at that time.
                    onBannerClick(position);
                }
            });
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the card view itself as the page key, so an identity check
            // is enough.
            return view == object;
        }
    }

    public void setBannerBackground(int color) {
        bannerBackground = color;
    }

    public interface OnBannerClickListener {
        void onBannerSelected(JSONObject banner);
    }

    public void setBannerDelegate(OnBannerClickListener delegate) {
        this.bannerDelegate = delegate;
    }

    /**
     * View-holder adapter that reads its own items array; BannerPagerAdapter inherits from it but
     * pages through pageItems instead.
     */
    public class BannerRecyclerAdapter extends ViewHolderPagerAdapter<BannerRecyclerAdapter.BannerViewHolder> {

        public JSONArray items;

        public class BannerViewHolder extends ViewHolderPagerAdapter.ViewHolder {


            BannerItemView bannerItem;

            public BannerViewHolder(View itemView) {
                super(itemView);

                bannerItem = (BannerItemView) itemView;
            }
        }


        @Override
        public int getItemCount() {
            if (items == null) return 0;
            return items.length();
        }

        @Override
        protected void onAttachedViewHolder(ViewHolderPagerAdapter.ViewHolder holder) {
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, final int position) {
            // Skips binding when items is null or the position is past its end.
            if (items == null || position >= items.length()) return;

            Logger2.debug("PAGER", "onBindViewHolder:" + position);
            JSONObject item = items.optJSONObject(position);

            holder.bannerItem.setData(item);

        }

        @Override
        public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder casts its view back to BannerItemView, so the views it wraps must be
            // built here.
            BannerItemView view = new BannerItemView(parent.getContext());
            return new BannerViewHolder(view);
        }
    }

    public interface OnSwipeOutListener {
        void onSwipeOut();
    }

}
