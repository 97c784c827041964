/*
 * Builds the redeem-coins screen: a banner over the top quarter of the screen, a rounded sheet
 * holding a two-column reward grid, and an empty-state view that replaces the grid when no rewards
 * come back. Rewards are fetched through the backup manager when the view appears with state
 * false, or when a NETWORK_CHANGE notification carries true. pendingRequest blocks overlapping
 * fetches until the response has been handled on the main thread. Successful responses are sorted
 * by "rank" and passed to setDataSource, which replaces the adapter rows. The coin balance is
 * requested on every appearance and on REWARD_REDEEMED_REFRESH, and it is shown as the navigation
 * title.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.widget.ImageBannerView;

public class RewardsScreen extends NavBarMenuView {
    protected ImageBannerView topBanner;
    protected FrameLayout sheetFrame;
    protected RecyclerView rewardsList;
    protected GridLayoutManager gridManager;
    protected RewardsAdapter adapter;
    protected ContactsPermissionView emptyState;

    RequestHandle pendingRequest = null;

    public RewardsScreen(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        topBanner = new ImageBannerView(context);
        topBanner.setImageResource(ThemeHelper.getThemedIcon("reward_top_bg"));
        addView(topBanner);

        sheetFrame = new FrameLayout(context);
        addView(sheetFrame);

        // Rounded top corners for the bottom sheet
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(getColor("bottom_sheet_bg"));
        // GradientDrawable takes an x/y radius pair per corner in the order top-left, top-right,
        // bottom-right, bottom-left, so only the two top corners are rounded by 50px.
        sheetBg.setCornerRadii(new float[]{50, 50, 50, 50, 0, 0, 0, 0}); // top-left, top-right ...
        sheetFrame.setBackground(sheetBg);

        rewardsList = new RecyclerView(context);
        rewardsList.setNestedScrollingEnabled(false);
        rewardsList.setBackgroundColor(getColor("bottom_sheet_bg"));
        gridManager = new GridLayoutManager(context, 2);
        adapter = new RewardsAdapter();
        // Header rows span both columns; every other row takes one.
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows take getSpanCount(), which is 2 here, so a header fills a whole row,
                // while reward cells take one column each.
                return adapter.isHeader(position) ? gridManager.getSpanCount() : 1;
            }
        });
        rewardsList.setAdapter(adapter);

        // no top gap, side spacing 16dp, vertical gap 8dp
        GridSpacingDecoration gridDecoration = new GridSpacingDecoration(
                0,           // top
                dpToPx(16),         // left/right (16dp)
                dpToPx(8),         // vertical gap (8dp)
                isRtlLayout()
        );
        // Passing isRtlLayout() as leftFirst halves the inner edge of each column: with 16dp
        // sides, each column gets 8dp on its inner side, which adds up to a 16dp gutter that
        // matches the outer edges.
        rewardsList.addItemDecoration(gridDecoration);
        rewardsList.setLayoutManager(gridManager);
        sheetFrame.addView(rewardsList);

        // Empty state view shown when no rewards are available
        emptyState = new ContactsPermissionView(context);
        emptyState.setIllustrationResource(ThemeHelper.getThemedIcon("illustration_rewards"));
        emptyState.setIllustrationSize(dpToPx(247), dpToPx(247));
        emptyState.setTitleDescription(localize("no_rewards_available"), "");
        applyFont(emptyState.getTitleLabel(), 5, 22, getColor("navigation_title"));
        emptyState.getDescriptionLabel().setText(localize("check_after_sometime"));

        emptyState.button.setText(localize("back_to_rewards"));
        emptyState.button.setCornerRadius(dpToPx(8));
        // Apply 3% letter spacing to button text
        emptyState.button.getLabel().setLetterSpacing(0.03f);
        applyFont(emptyState.button.getLabel(), 13, 17, getColor("white"));
        // Tapping the empty-state button only sets the navigation flag through onRedeemTapped.
        emptyState.button.setOnTapListener(view -> onRedeemTapped(view));

        // It stays hidden until setDataSource receives an empty array.
        emptyState.setVisibility(GONE);
        sheetFrame.addView(emptyState);

        layoutViews();

        // onNotification handles both of these names.
        NotificationHub.addListener("NETWORK_CHANGE", this);
        NotificationHub.addListener("REWARD_REDEEMED_REFRESH", this);
    }

    @Override
    public void onNotification(String name, Object object) {
        super.onNotification(name, object);

        // Only a Boolean payload of true triggers a reload, and loadRewards ignores it while a
        // fetch is still outstanding.
        if (name.equals("NETWORK_CHANGE") && object instanceof Boolean) {
            boolean connected = (Boolean) object;
            if (connected) {
                loadRewards();
            }
        }else if (name.equals("REWARD_REDEEMED_REFRESH")) {
            // After a redemption only the balance is refreshed, not the reward list.
            ServiceManager.getInstance().backupManager.getBalance(this::onCoinsUpdated);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (mNavigationView != null) mNavigationView.setTranslucentStatusBar(true);
    }

    @Override
    public void viewWillAppear(Boolean state) {
        super.viewWillAppear(state);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setBackButtonTint(-1);

        mNavigationView.setColoredTitle(localize("redeem_coins"), getColor("white"));
        mNavigationView.navBar.setBackgroundColor(Color.TRANSPARENT);
        toggleStatusBar(true);

        // The reward list is loaded only when state is false, but the balance below is requested
        // on every appearance.
        if (!state)
            loadRewards();

        ServiceManager.getInstance().backupManager.getBalanceAsync(this::onCoinsUpdated);
    }

    @Override
    public void viewWillDisappear(Boolean state) {
        super.viewWillDisappear(state);
        mNavigationView.navBar.setBackgroundColor(Color.TRANSPARENT);
        toggleStatusBar(false);
    }

    private void layoutViews() {
        // The banner height is a quarter of the screen height, for example 2000px gives 500px.
        int screenH = (int) (getScreenHeight() * 0.25);
        int topCorner = dpToPx(32);
        int buttonSize = dpToPx(40);

        FrameLayout.LayoutParams bannerLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenH);
        topBanner.setLayoutParams(bannerLP);

        FrameLayout.LayoutParams sheetLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The sheet starts below the status bar plus a 56dp bar and an 8dp gap, so it overlaps the
        // lower part of the banner.
        sheetLP.topMargin = getStatusBarTop() + dpToPx(56) + dpToPx(8);
        sheetLP.bottomMargin = dpToPx(32);
        sheetFrame.setLayoutParams(sheetLP);

        // The list wraps its content and is centred horizontally, 24dp below the top of the sheet.
        FrameLayout.LayoutParams listLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listLP.gravity = Gravity.CENTER_HORIZONTAL;
        listLP.topMargin = dpToPx(24);
        rewardsList.setLayoutParams(listLP);

        LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        // The button is 50dp tall, with 40dp margins on each side and 32dp above it.
        btnLP.setMargins(buttonSize, topCorner, buttonSize, 0);
        emptyState.button.setLayoutParams(btnLP);

        FrameLayout.LayoutParams emptyLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        emptyLP.topMargin = dpToPx(56);
        emptyLP.gravity = Gravity.CENTER_HORIZONTAL;
        emptyState.setLayoutParams(emptyLP);
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyState.setVisibility(VISIBLE);
            rewardsList.setVisibility(GONE);
        } else {
            emptyState.setVisibility(GONE);
            rewardsList.setVisibility(VISIBLE);
        }
    }

    public void setDataSource(JSONArray array) {
        // A null array leaves the current rows and visibility as they are; an empty array shows
        // the empty state but keeps the old rows in the adapter.
        if (array == null)
            return;

        if (array.length() > 0 && adapter != null) {
            // The caller's array becomes the adapter's rows as is, and notifyDataSetChanged
            // rebinds every cell.
            adapter.rows = array;
            adapter.notifyDataSetChanged();
            setEmptyVisible(false);
            return;
        }

        setEmptyVisible(true);
    }

    private void loadRewards() {
        // pendingRequest stays non-null until handleRewardsResponse clears it, which keeps a
        // second fetch from starting.
        if (pendingRequest != null) return;
        pendingRequest = ServiceManager.getInstance().backupManager.getRewards(this::handleRewardsLoaded);
    }

    private void onCoinsUpdated(JSONObject obj) {
        // The balance is read from {"coins":{"total":...}}, and any other shape is ignored; the
        // title update is posted to the main thread.
        if (obj != null && obj.has("coins")) {
            JSONObject coins = obj.optJSONObject("coins");
            if (coins != null && coins.has("total")) {
                String totalCoins = coins.optString("total");
                postToMainThread(() -> updateCoinsTitle(totalCoins));
            }
        }
    }

    private void updateCoinsTitle(String coins) {
        if (mNavigationView != null) {
            mNavigationView.navBar.titleView.setText(CommonUtils.formatDecimalString(coins));
            mNavigationView.navBar.titleView.setRoundedBackground(getColor("reward_next_bg"), dpToPx(32));
            mNavigationView.showRewardsBadge();
        }
    }

    private void handleRewardsLoaded(final JSONObject obj) {
        // The callback may arrive on another thread, so handling moves to the main thread before
        // pendingRequest or any views are touched.
        postToMainThread(() -> handleRewardsResponse(obj));
    }

    private void handleRewardsResponse(JSONObject obj) {
        // pendingRequest is cleared before the checks, so a null or failed response still lets a
        // later loadRewards start a new fetch.
        pendingRequest = null;
        if (obj == null)
            return;

        // If "success" is missing or false, nothing changes, and the list keeps its shimmer or
        // previous rows.
        if (!obj.has("success") || !obj.optBoolean("success"))
            return;

        JSONArray data = obj.optJSONArray("data");
        if (data != null) {
            // Rows are ordered by their integer "rank" in ascending order before they are
            // displayed.
            setDataSource(JsonUtils.sortByIntKeyAscending(data, "rank"));
        }
    }

    private void onRedeemTapped(BaseView sender) {
        setNavigationFlag(true);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
    }
}
