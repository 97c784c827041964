/*
 * Shows a scrollable grid of games that is built from the user-settings response and opens a game
 * when its cell is tapped. viewWillAppear first checks the network. It may load the current
 * profile from the user's vCard, and then requests user settings. buildCells turns the response
 * into one flat cell list: a welcome cell, a challenges heading, then one entry per listed game.
 * It also indexes games by lowercased game_id so that a pending game can be opened once loading
 * ends. The adapter picks a cell view from each entry's local_cell_type, and banner cells are
 * sized from an itemWidth that is computed once.
 */
package com.ixnenex.octochat.views.discover.games;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.CompletionCallback;
import app.image.ImageLoader;

import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.AppPreferences;

import app.config.ThemeHelper;

import app.json.JsonUtils;

import java.util.Iterator;

import okhttp3.Call;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GamesView extends NavBarMenuView {

    /**
     * Created in initContext before layoutManager, so rebuildAdapter can attach an adapter to it
     * right away.
     */
    protected RecyclerView recycler;
    protected GamesAdapter adapter;
    protected GridLayoutManager layoutManager;
    /**
     * Read once when the view is set up; GameCell labels and BannerCell images use it to choose
     * between the "ar" and "en" entries.
     */
    protected boolean isRtl;

    /**
     * The list last built by buildCells. rebuildAdapter copies it into a new adapter, so the rows
     * survive a theme change.
     */
    protected JSONArray cells;
    /**
     * Held only while the vCard request runs, so viewWillDisappear can cancel it; both callbacks
     * set it back to null.
     */
    protected Call vcardCall;
    private  String pendingGameId;
    /**
     * Maps lowercased game_id to the header or list entry that carries it; a later entry with the
     * same id replaces an earlier one.
     */
    private  JSONObject gameIndex;
    private  String discoverAction;
    /**
     * Must be set to true by the caller, along with setPendingGameId, for serviceDidFinishLoading
     * to open a game.
     */
    public boolean hasPendingGame = false;

    /**
     * Builds cells in a fixed order: welcome cell (type 1) at position 0, challenges heading (type
     * 2) at position 1, then every "list" entry. The span lookup and onBindViewHolder rely on this
     * layout. A null response leaves the previous cells and index untouched.
     */
    private void buildCells(JSONObject data) {
        if (data == null) {
            return;
        }
        cells = new JSONArray();

        JSONObject storeData = data.optJSONObject("store");

        if(storeData != null)
        {
            JSONObject redirection = storeData.optJSONObject("redirection");
            if(redirection != null)
            {
                // Picks the "staging" or "production" redirection entry from the current
                // environment flag and stores it in the shared ApiUrls field.
                ApiUrls.cachedUrl = redirection.optString(Core.INSTANCE.mIsStaging ?  "staging" : "production");
            }
        }

        JSONObject welcomeCell = new JSONObject();
        JsonUtils.putInt(welcomeCell, "local_cell_type", 1);
        // The whole header array goes into the welcome cell under "data"; WelcomeCell.setData
        // reads it back to build its row of game chips.
        JsonUtils.putObject(welcomeCell, "data", data.optJSONArray("header"));
        cells.put(welcomeCell);

        // Rebuilt from scratch on every load, so games dropped from the response can no longer be
        // found as pending games.
        gameIndex = new JSONObject();
        JSONArray headers = data.optJSONArray("header");
        for (int k = 0; k < headers.length(); k++) {
            JSONObject header = headers.optJSONObject(k);
            if (header.has("game_id")) {
                JsonUtils.putJsonObject(gameIndex, header.optString("game_id").toLowerCase(), header);
            }
        }

        JSONObject goChallangesCell = new JSONObject();
        JsonUtils.putInt(goChallangesCell, "local_cell_type", 2);
        cells.put(goChallangesCell);

        JSONArray list = data.optJSONArray("list");
        for (int k = 0; k < list.length(); k++) {
            // List entries have no local_cell_type, so getItemViewType falls back to the default
            // type and they are shown as BannerCells.
            cells.put(list.optJSONObject(k));

            JSONObject game = list.optJSONObject(k);
            if(game.has("game_id")) {
                JsonUtils.putJsonObject(gameIndex, game.optString("game_id").toLowerCase(),  game);
            }
        }

        // The adapter is updated on the main thread, while the pending-game check below runs right
        // away on the current thread. That check reads only gameIndex, which is already complete
        // at this point.
        postToMainThread(this::refreshCells);
        serviceDidFinishLoading();
    }

    /**
     * Opens the pending game after a load if the caller asked for one. The id is looked up as
     * given, while index keys are lowercased, so a match needs a lowercase id. When the id is
     * non-empty the flag is cleared whether or not the game was found. When the id is null or
     * empty the flag stays set for the next load.
     */
    private void serviceDidFinishLoading() {

        if (!hasPendingGame) return;

        if (gameIndex == null) return;

        if (pendingGameId != null && !pendingGameId.isEmpty()) {
            if (gameIndex.has(pendingGameId)) {
                JSONObject indexedGame = gameIndex.optJSONObject(pendingGameId);
                // The id is cleared before the open is posted, so a later load cannot open the
                // same game twice.
                pendingGameId = null;
                postToMainThread(() -> openGame(indexedGame));

            }
            hasPendingGame = false;
        }
    }

    private int itemWidth = 0;

    /**
     * Gives the grid full size, a 56dp top margin and a 16dp start margin. The cells supply the
     * remaining spacing through their own margins.
     */
    private void applyRecyclerMargins() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = dpToPx(56);
        layoutParams.setMarginStart(dpToPx(16));
        recycler.setLayoutParams(layoutParams);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the span count and the width of a one-column cell. For example, with a 16px margin, a
     * 360px width and 2 spans, itemWidth = (360 - 16 * 3) / 2 = 156px. That leaves a margin
     * before, between and after the two columns.
     */
    private void computeItemWidth() {
        int margin = dpToPx(16);
        // The width of two columns with three margins, measured with getScreenWidth(true), is
        // passed to getNumOfColumns to choose the span count.
        int largeItemWidth = (getScreenWidth(true) - margin * 3) / 2;
        int span = getNumOfColumns(largeItemWidth, margin);
        layoutManager.setSpanCount(span);
        int width = getScreenWidth(isPortrait());
        itemWidth = (width - margin * (span + 1)) / span;
    }

    public GamesView(Context c) {
        super(c);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Captured here, before any cell is created; every cell reads the outer field.
        isRtl = isRtlLayout();
        recycler = new RecyclerView(context);
        addView(recycler);
        rebuildAdapter();

        // Starts at two columns; computeItemWidth may change the span count on the first setCells.
        layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first two cells and the last cell span both columns
                if (adapter.cells != null &&
                        (position == adapter.cells.length() - 1 ||
                                position == 0 ||
                                position == 1))
                {
                    return 2;
                }
                return 1; // Each item occupies 1 column by default
            }
        });
        recycler.setLayoutManager(layoutManager);

        setBackgroundColor(getColor("background_color"));
        setElevation(dpToPx(2));

        applyRecyclerMargins();
    }

    /**
     * itemWidth is computed before notifyDataSetChanged, so BannerCells created during the
     * following layout pass already see a non-zero width. It is computed only while still 0, so
     * later calls keep the first width and span count.
     */
    public void setCells(JSONArray cells) {
        if (itemWidth == 0) {
            computeItemWidth();
        }

        adapter.cells = cells;
        adapter.notifyDataSetChanged();
        applyRecyclerMargins();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        setBackgroundColor(getColor("background_color"));
        // A fresh adapter makes the RecyclerView create new cell views, which pick up the new
        // theme colors during their own setup.
        rebuildAdapter();
    }

    /**
     * Gives the passed view a white rounded background (12dp corners) and a 2dp elevation.
     */
    public void setBackgroundDrawable(BaseView view) {
        GradientDrawable background0 = new GradientDrawable();
        background0.setCornerRadius(dpToPx(12));
        background0.setColor(Color.WHITE);
        view.setElevation(dpToPx(2));
        view.setBackground(background0);
    }

    protected void rebuildAdapter() {
        adapter = new GamesAdapter();
        if (cells != null) {
            adapter.cells = cells;
        }
        // Replacing the adapter drops every view holder, so all rows are rebound from the copied
        // cells.
        recycler.setAdapter(adapter);
    }

    @Override
    public void viewWillAppear(Boolean animation) {
        super.viewWillAppear(animation);

        // Analytics are sent only when animation is false.
        if (!animation) {
            EventTracker.trackHomepageView("Gaming", null);
            EventTracker.trackAdjustEvent("rkt1n5");

        }
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(this.localize("games"), true);

        // Without a network, only the popup is shown and the method returns, so no vCard or
        // settings request is made and the grid keeps whatever it last showed.
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            ChatActionController.getInstance().showPopupWithButtons(ThemeHelper.getString("no_connection_found_services"), this.localize("okay").toUpperCase(), null, new PopupFactory.PopupListener2() {
                @Override
                public void onConfirm(PopupFactory.PopupItem item) {
                    setNavigationFlag(true);
                }

                @Override
                public void onDismiss(PopupFactory.PopupItem item) {

                }

            });
            return;
        }

        // The profile is loaded only when none is cached. The settings request below is sent at
        // the same time and does not wait for it.
        if (Core.INSTANCE.getCurrentProfile() == null) {
            String user = Core.INSTANCE.getUsername();
            JSONArray jsonArrayUsernames = new JSONArray();
            jsonArrayUsernames.put(user);
            vcardCall = ContactManager.INSTANCE.fetchVCards(jsonArrayUsernames, new ContactManager.JsonCallback() {
                @Override
                public void onJsonResult(@Nullable JSONObject data) {
                    vcardCall = null;
                    JSONObject vcard = null;
                    if (data != null) {
                        /** Get the VCard out of the uid to VCard object */
                        JSONObject vcardObject = data.optJSONObject("uid_to_vcard");
                        if (vcardObject != null && vcardObject.length() > 0) {
                            // Walks the returned uids until it finds the one equal to the
                            // logged-in username. It returns after that uid whether or not a
                            // profile could be parsed.
                            Iterator<String> uids = vcardObject.keys();
                            while (uids.hasNext()) {
                                String uid = uids.next();
                                if (uid.equals(user)) {
                                    JSONObject profileVCard = vcardObject.optJSONObject(uid);
                                    if (profileVCard != null) {
                                        vcard = MessageFactory.parseProfileXml(profileVCard.optString("vcard"));
                                    }
                                    if (vcard != null && vcard.length() > 0) {
                                        // The parsed vCard JSON is mapped into a Profile, given a
                                        // jid built from the uid with its domain removed, and
                                        // saved to preferences as "user_info" before being set as
                                        // the current profile.
                                        Profile p = MessageFactory.createGson().fromJson(vcard.toString(), Profile.class);
                                        p.setJid(Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(uid)));
                                        AppPreferences.instance.putString("user_info", vcard.toString());
                                        Core.INSTANCE.setCurrentProfile(p);

                                        postToMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Rebinding position 0 makes WelcomeCell.setData
                                                // read the new profile and put the nickname into its
                                                // greeting.
                                                adapter.notifyItemChanged(0);
                                            }
                                        });
                                    }
                                    return;
                                }
                            }
                        }
                    }

                }
            }, new CompletionCallback() {
                @Override
                public void onSuccess() {
                    vcardCall = null;
                }

                @Override
                public void onError(int errorCode) {
                    vcardCall = null;
                }
            });
        }


        // The settings response goes straight to buildCells; a null response leaves the grid as it
        // was.
        ServiceManager.getInstance().chatManager.fetchUserSettings(data -> {
            buildCells(data);
        });

        ChatActionController.getInstance().loadEncryptionKeys(null);
    }


    @Override
    public void viewWillDisappear(Boolean animation) {
        super.viewWillDisappear(animation);

        // The pending vCard request is cancelled only when animation is false.
        if (!animation) {
            if (vcardCall != null) {
                vcardCall.cancel();
            }
        }
    }

    private void openGame(JSONObject game) {
        // Passes the current discoverAction along, so the action set by the caller follows into
        // the opened game.
        ChatActionController.getInstance().showGamesDiscover(game, discoverAction);
    }

    private void refreshCells() {
        setCells(cells);
    }
    public void setPendingGameId(String gameId) {
        pendingGameId = gameId;
    }

    public  void setDiscoverAction(String action) {
        discoverAction = action;
    }

    /**
     * Takes its cells from the outer view and returns a count of 0 while they are null.
     * getItemViewType maps each entry's local_cell_type to a cell class.
     */
    protected class GamesAdapter extends RecyclerView.Adapter<GamesAdapter.GamesViewHolder> {
        public JSONArray cells;

        /**
         * Entries flagged instant_gaming open a DiscoverGamesView inside the navigation, without
         * tracking. Every other entry is tracked with its English label and opened directly.
         */
        private void onItemClicked(View view) {
            JSONObject cellData = ((BaseView) view).getData();
            if (cellData != null) {
                int instantGaming = cellData.optInt("instant_gaming");
                if (instantGaming == 1){
                    DiscoverGamesView discoverGamesView = new DiscoverGamesView(getContext());
                    discoverGamesView.setDiscoverAction(discoverAction);
                    setNavigationViewItemState(discoverGamesView , true);
                    return;
                }
                EventTracker.trackDiscover(discoverAction, "Games", cellData.optJSONObject("label").optString("en"), null);
                ChatActionController.getInstance().showGamesDiscover(cellData, discoverAction);
            }
        }

        public class GamesViewHolder extends RecyclerView.ViewHolder {
            protected BaseView cellView;

            public GamesViewHolder(View itemView) {
                super(itemView);
                cellView = (BaseView) itemView;
            }
        }

        @NonNull
        @Override
        public GamesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseView view = null;
            switch (viewType) {
                case 1:
                    view = new WelcomeCell(parent.getContext());
                    break;
                case 2:
                    view = new ChallengesCell(parent.getContext());
                    break;
                default:
                    view = new BannerCell(parent.getContext());
                    break;
            }
            return new GamesViewHolder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull GamesViewHolder holder, int position) {
            JSONObject cellData = cells.optJSONObject(position);
            // Binding goes by position, not by view type. Position 1, the challenges heading, gets
            // no data or listener. Every position from 2 on is clickable.
            switch (position) {
                case 0:
                    holder.cellView.setData(cellData);
                    break;
                case 1:
                    break;
                default:
                    holder.cellView.setData(cellData);
                    holder.cellView.setOnClickListener(v -> onItemClicked(v));
                    break;
            }

        }

        @Override
        public int getItemCount() {
            return cells == null ? 0 : cells.length();
        }


        /**
         * Entries without local_cell_type get the adapter's default type of 0, which
         * onCreateViewHolder turns into a BannerCell.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject cellData = cells.optJSONObject(position);
            if (cellData != null && cellData.has("local_cell_type")) {
                return cellData.optInt("local_cell_type");
            }
            return super.getItemViewType(position);
        }
    }


    /**
     * Shows a "welcome" greeting with the current profile's nickname above a horizontal row of
     * GameCell chips. The chips are built from the header entries.
     */
    public class WelcomeCell extends BaseView {

        protected LinearLayout container, rowContainer;
        protected TextView greeting;

        public WelcomeCell(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            addView(container);

            Profile p = Core.INSTANCE.getCurrentProfile();
            // The profile may still be loading at this point, so the greeting starts with an empty
            // nickname until setData runs again.
            String nickname = p != null ? p.getNickName() : "";

            greeting = new TextView(context);
            greeting.setText(localize("welcome") + " " + nickname + "!");
            greeting.setSingleLine(true);
            greeting.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(greeting, 5, 24, getColor("navigation_title"));
            container.addView(greeting);

            rowContainer = new LinearLayout(context);
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(rowContainer);
            applyLayoutParams();
        }


        public void applyLayoutParams() {
            int margin = dpToPx(16);
            FrameLayout.LayoutParams layoutParams0 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            rowContainer.setLayoutParams(layoutParams0);

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.topMargin = dpToPx(25);
            greeting.setLayoutParams(layoutParams1);


            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.topMargin = margin;
            rowContainer.setLayoutParams(layoutParams2);

        }


        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data != null) {
                setDataArray(data.optJSONArray("data"));
            }

            Profile p = Core.INSTANCE.getCurrentProfile();
            if (p != null) {
                String nickname = p.getNickName();
                greeting.setText(localize("welcome") + " " + nickname + "!");
            }

        }


        /**
         * Replaces every chip on each bind, so a rebind never shows duplicates. Entries that are
         * not JSON objects are skipped. Each chip is 27dp tall; the first has a 2dp start margin
         * and the next ones 8dp.
         */
        public void setDataArray(JSONArray dataArray) {
            rowContainer.removeAllViews();
            int margin = dpToPx(2);
            int margin0 = dpToPx(8);
            int h = dpToPx(27);
            if (dataArray != null) {
                for (int i = 0, n = dataArray.length(); i < n; i++) {
                    JSONObject cellData = dataArray.optJSONObject(i);
                    if (cellData != null) {
                        GameCell cell = new GameCell(getContext());
                        cell.setData(cellData);
                        rowContainer.addView(cell);

                        LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h);
                        // The margin depends on the array index i, so skipped entries do not shift
                        // it.
                        layoutParams0.setMarginStart(i == 0 ? margin : margin0);
                        layoutParams0.topMargin = margin;
                        layoutParams0.bottomMargin = margin;
                        cell.setLayoutParams(layoutParams0);
                    }

                }
            }
        }

    }

    /**
     * A small rounded chip with an icon and a label for one header game. Tapping it opens the
     * game, but only when its data has a "url".
     */
    public class GameCell extends BaseView {

        public ImageView icon;
        public TextView label;
        LinearLayout row;

        public GameCell(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row);

            icon = new ImageView(context);
            row.addView(icon);

            int titleSize = 12;
            label = new TextView(context);
            // On tablets the 12-unit label size is scaled by 1.2 and truncated to 14.
            int size = isTablet() ? (int) (titleSize * 1.2) : titleSize;
            applyFont(label, 15, size, getColor("unselected_category_text"));
            row.addView(label);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(dpToPx(4));
            gd.setColor(getColor("app_bg"));
            setElevation(dpToPx(1));
            setBackground(gd);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the data last given to setData. Chips whose entry lacks "url" do
                    // nothing when tapped.
                    if (data != null && data.has("url")) {

                        EventTracker.trackDiscover(discoverAction, "Games", data.optJSONObject("label").optString("en"), null);
                        ChatActionController.getInstance().showGamesDiscover(data, discoverAction);
                    }
                }
            });

            applyLayoutParams();
        }

        public void applyLayoutParams() {
            int dimension =  dpToPx(22);
            int margin = dpToPx(4);
            // On tablets the 22dp icon is scaled by 1.2, so 22px becomes 26px.
            dimension = isTablet() ? (int) (dimension * 1.2) : dimension;
            LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(dimension, dimension);
            layoutParams0.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            layoutParams0.setMarginStart(margin);
            icon.setLayoutParams(layoutParams0);

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            layoutParams1.setMarginStart(margin);
            layoutParams1.setMarginEnd(margin * 2);
            label.setLayoutParams(layoutParams1);

        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            if (data == null) {
                return;
            }

            if (data.has("icon")) {
                String url = data.optString("icon");
                // Only a non-empty icon value is resolved through ApiUrls; the image loader is
                // called in both cases.
                if (!StringUtils.isNullOrEmpty(url)) {
                    url = ApiUrls.resolveDiscoverUrl(url);
                }
                ImageLoader.loadCenterInside(url, icon);

            }

            if (data.has("label")) {
                JSONObject labelObject = data.optJSONObject("label");
                String labelText = labelObject.optString(isRtl ? "ar" : "en");

                label.setText(labelText);
            }
        }
    }

    /**
     * A fixed heading for the list that follows. It shows only a localized title with a 24dp top
     * margin and 52dp height, and is never bound to data.
     */
    public class ChallengesCell extends BaseView {

        protected TextView title;

        public ChallengesCell(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            title = new TextView(context);
            title.setText(localize("go_challenges"));
            title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            applyFont(title, 5, 24, getColor("navigation_title"));
            addView(title);

            FrameLayout.LayoutParams layoutParams0 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(52));
            layoutParams0.topMargin = dpToPx(24);
            title.setLayoutParams(layoutParams0);

        }
    }

    /**
     * A rounded, clipped image card for one list game. Its size comes from the outer itemWidth and
     * changes when the entry is an instant-gaming one.
     */
    public class BannerCell extends BaseView {

        protected ImageView image;

        public BannerCell(Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setBackgroundColor(getColor("app_bg"));
            addView(image);

            // The outline follows the view's current size, so the 15dp rounded clip stays correct
            // after the layout params change.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(15));
                }
            });
            setClipToOutline(true);
            setElevation(dpToPx(2));

            applyBannerLayout();
        }

        /**
         * Spans two columns plus the gap between them. For example, itemWidth 156px and margin
         * 16px give a width of 156 * 2 + 16 = 328px and a height of (int)(156 / 1.13043) = 138px.
         */
        public void applyInstantLayout() {
            int margin = dpToPx(16);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth * 2 + margin, (int) (itemWidth / 1.13043f));
            params.bottomMargin = margin;
            params.topMargin = margin / 2;
            setLayoutParams(params);
        }

        public void applyBannerLayout() {
            int margin = dpToPx(16);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            image.setLayoutParams(params);

            // A one-column card. For example, itemWidth 156px gives a height of (int)(156 /
            // 1.11428) = 140px, with 8dp above and below when the margin is 16dp.
            FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(itemWidth, (int) (itemWidth / 1.11428f));
            params0.topMargin = params0.bottomMargin = margin / 2;
            setLayoutParams(params0);
        }

        @Override
        public void setData(JSONObject data) {
            // The field is set directly instead of calling the superclass setData.
            this.data = data;
            if (data != null) {
                if (data.has("banner")) {
                    JSONObject bannerData = data.optJSONObject("banner");
                    // The banner image is chosen by layout direction; an empty URL leaves the
                    // image as it was.
                    String url = bannerData.optString(isRtl ? "ar" : "en");
                    if (!StringUtils.isNullOrEmpty(url)) {
                        url = ApiUrls.resolveDiscoverUrl(url);
                        ImageLoader.loadCenterInside(url, image);
                    }
                }

                // The layout is applied again on every bind, because a recycled BannerCell may
                // move between instant and regular entries.
                if (data.optInt("instant_gaming") == 1) {
                    applyInstantLayout();
                } else {
                    applyBannerLayout();
                }
            }
        }
    }

}
