/*
 * Hosts a stack of BaseView screens in contentContainer, with a tab bar and spacer, a full-screen
 * attachment popup, a navigation bar and a call-return banner layered above it. viewStack runs
 * from the root at index 0 to the visible screen at the end. pushView and popView keep it in step
 * with the container, which normally holds only the top screen, plus the one beneath it during a
 * slide. A slide lasts 250 ms and sets animating, which blocks pushes, pops and this view's touch
 * handling until the flag is cleared. Lifecycle and bar-click callbacks go to the top screen.
 */
package com.ixnenex.octochat.core.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.util.Logger2;
import app.util.PrefsStore;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationView extends BaseView {
    private static final String TAG = NavigationView.class.getSimpleName();
    protected View bottomSpacer;
    public BaseView contentContainer;
    /**
     * Length of every push and pop slide in milliseconds. The 250 ms retry delays in
     * setNavigationViewItem and popToRoot equal this default.
     */
    private int animationDuration = 250;
    /**
     * The last view popView took off the top. PushAnimationListener detaches its outgoing view
     * only when that view still equals this one.
     */
    BaseView poppedView;
    /**
     * Gets start and end notifications from both slide listeners, but nothing on cancel. It is set
     * through setAnimationDelegate and may be null.
     */
    AnimationDelegate animationDelegate;
    public BaseView attachmentPopup;
    /**
     * When true, pushView ignores every call. popView does not read this flag.
     */
    public Boolean locked = false;
    public ChatNavigationBar navBar;
    public NavigationTabBar tabBar;
    /**
     * Replays the last showTabsWithItems call with the same arguments for refreshTabs. It stays
     * null until the first call.
     */
    private Runnable lastTabs;
    /**
     * True while a slide runs. While it is set, popView, pushView and setRootView return early,
     * and setNavigationViewItem and popToRoot defer by 250 ms. It is cleared by the animation
     * listeners, removeBelowTopView and popToRootImmediate.
     */
    public boolean animating = false;
    public boolean replacing = false;
    /**
     * Screens below the top stay in this list after their view is detached from contentContainer,
     * so a pop can attach them again.
     */
    ArrayList<BaseView> viewStack;
    /**
     * Set by onPostResume and cleared by onPause and onStop. onResume leaves it unchanged.
     */
    private boolean resumed;
    /**
     * True while one of the multi-pop loops runs. Readable through isPopping.
     */
    private boolean popping;
    /**
     * Whether the status bar height is added to the banner and nav bar offsets. Set by
     * setTranslucentStatusBar.
     */
    private boolean statusBarInset;
    protected CallReturnBanner statusBanner;

    public NavigationView(Context context) {
        super(context);
    }

    /**
     * Called from the tab-bar show and hide paths, so the 56 dp bottom strip follows the tab bar's
     * visibility.
     */
    private void setBottomSpacerHidden(boolean hidden) {
        if (hidden) {
            bottomSpacer.setVisibility(GONE);
        } else {
            // otherwise just show it
            bottomSpacer.setVisibility(VISIBLE);
        }
    }

    // als 'poppedView' een navigation child is, ‘schrap’ die uit de hiërarchie
    private void removeStackedView(BaseView removeView, int viewStackIndex) {
        // Used only when popping the root. The navigation link is cleared first. The stack entry
        // at viewStackIndex is dropped only if the view is still a child of contentContainer;
        // otherwise viewStack keeps it.
        removeView.mNavigationView = null;

        ViewParent parent = removeView.getParent();
        if (parent == contentContainer) {
            contentContainer.removeView(removeView);
            viewStack.remove(viewStackIndex);
        }
    }

    private void animateTransition(BaseView ingoing, BaseView outgoing, boolean animated) {
        // ViewGroup.addView throws IllegalStateException for a child that still has a parent,
        // hence removeFromParent first. The re-added view draws above outgoing.
        ingoing.removeFromParent();
        contentContainer.addView(ingoing);
        // The navigation link moves from the departing screen to the revealed one.
        ingoing.mNavigationView = this;
        outgoing.mNavigationView = null;

        // Without animation, outgoing is detached at once and animating is left as it was.
        if (!animated) {
            ViewParent parent = outgoing.getParent();
            if (parent == contentContainer) {
                contentContainer.removeView(outgoing);
            }
            ingoing.setX(0);
        } else {
            animating = true;
            // Both views travel 1.3 screen widths, so each starts or ends fully off-screen. For
            // example, a width of 1080 px gives 1404 px: ingoing moves from -1404 to 0 and
            // outgoing moves to +1404.
            int animationDistance = (int) (getCurrentScreenWidth() * 1.3);

            ingoing.setX(-animationDistance);
            ingoing.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(animationDuration).translationX(0);

            // Only the outgoing animation carries a listener, so its end is what detaches outgoing
            // and clears animating.
            outgoing.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(animationDuration).translationX(animationDistance).setListener(new PushAnimationListener(NavigationView.this, outgoing));
        }
    }

    private void removeBelowTopView() {
        // Index size-2 is the screen that was on top before the push. It leaves the container but
        // stays in viewStack. With only a root the index is -1, so just the flag is cleared.
        int removeIndex = viewStack.size() - 2;

        if (removeIndex >= 0) {
            logNavigationEvent("Before removeView");
            BaseView removeView = viewStack.get(removeIndex);
            contentContainer.removeView(removeView);
            logNavigationEvent("After removeView");
        }
        animating = false;
    }

    public void setTranslucentStatusBar(boolean translucent) {
        // Re-runs setNavBarVisible with the banner's current visibility so that the offsets pick
        // up the new inset.
        statusBarInset = translucent;
        setNavBarShown(!statusBanner.isHidden());
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        animationDuration = 250;
        viewStack = new ArrayList<>();

        int dpBottomSpacer = 56;

        contentContainer = new BaseView(context);

        tabBar = new NavigationTabBar(context);
        attachmentPopup = new BaseView(context);

        navBar = new ChatNavigationBar(context);
        statusBanner = new CallReturnBanner(context);
        // The banner starts GONE. setNavBarVisible shows it only during a call or when forced.
        statusBanner.setVisibility(GONE);
        statusBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToCall();
            }
        });

        tabBar.mNavigationView = this;
        tabBar.hideSeparator();
        // 16 dp rounded top corners from getGradientBackground. onThemeChanged rebuilds this
        // drawable because its fill color is read only once.
        tabBar.setBackground(getGradientBackground());
        tabBar.setElevation(dpToPx(20));

        navBar.mNavigationView = this;

        bottomSpacer = new View(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(dpBottomSpacer));
        layoutParams.gravity = Gravity.BOTTOM;
        bottomSpacer.setLayoutParams(layoutParams);

        contentContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentContainer.setBackgroundColor(getColor("bottom_sheet_bg"));

        attachmentPopup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        attachmentPopup.setBackgroundColor(getColor("attachment_popup_bg"));
        // The popup starts hidden. showAttachmentPopup reveals it as a full-screen layer over the
        // content.
        hideAttachmentPopup();
        attachmentPopup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the popup dismisses it, closes the ChatActionController host
                // and hides the nav bar's search view.
                hideAttachmentPopup();
                ChatActionController.getInstance().closeHost(getContext());
                JsonUtils.putObject(new JSONObject(), "ignoreSearchGroups", true);
                hideSearchView();
            }
        });

        // Children are added from bottom to top. Views with equal elevation draw in this order,
        // but the tab bar's 20 dp elevation can lift it above later siblings.
        addView(contentContainer);
        addView(bottomSpacer);
        addView(tabBar);
        addView(attachmentPopup);
        addView(navBar);
        addView(statusBanner);
    }

    protected void returnToCall() {
        // Does nothing unless the app reports a call in progress.
        if (!App.instance.callInProgress) return;

        ConferenceCallActivity conferenceCallActivity = App.instance.conferenceCallActivity;
        // A live call activity is reopened by its runtime class from this view's context. The
        // pending bundle, if any, gets isFreshCall set to false.
        if (conferenceCallActivity != null) {
            Class<?> cls = conferenceCallActivity.getClass();
            Intent intent = new Intent(context, cls);
            Bundle bundle = App.instance.getPendingCallBundle();
            if (bundle != null) {
                bundle.putBoolean("isFreshCall", false);
            }
            App.instance.applyActiveIconComponent(intent, true);
            context.startActivity(intent);
        } else {
            // With no live call activity, a new one gets the pending bundle as the data extra.
            // NEW_TASK lets it launch in its own task, and EXCLUDE_FROM_RECENTS keeps that task
            // off the recents list.
            Intent intent = new Intent(App.instance, ConferenceCallActivity.class);
            App.instance.applyActiveIconComponent(intent, true);
            intent.putExtra("data", App.instance.getPendingCallBundle());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getContext().startActivity(intent);
        }
    }

    public void hideTabBar() {
        setBottomSpacerHidden(true);
        tabBar.hide();
    }

    public void showTabBar() {
        setBottomSpacerHidden(false);
        tabBar.show();
    }

    /**
     * A sub screen hides both the tab bar and its spacer; any other screen shows both.
     */
    public void setSubScreen(boolean subScreen) {
        if (subScreen) {
            hideTabBar();
        } else {
            showTabBar();
        }
    }

    public void setBackButtonVisible(boolean visible) {
        if (visible) {
            navBar.showBackButton();
        } else {
            navBar.hideBackButton();
        }
    }

    public void setActionsVisible(boolean visible) {
        if (visible) {
            navBar.showExtraButton();
        } else {
            navBar.extraButton.hide();
        }
    }

    public void setTitleOffset(int offset) {
        // The offset is mirrored in right-to-left layouts. For example, 20 becomes -20, so the
        // title moves toward the layout's end side in both directions.
        navBar.titleView.setTranslationX(isRtlLayout() ? -offset : offset);
    }

    public void enterSelectionMode() {
        navBar.extraButton.hide();
        navBar.hideSearchButton();
        navBar.hideArchiveButton();
    }

    /**
     * Only the settings button and the title offset are reset; other buttons keep their state.
     */
    public void resetActions() {
        navBar.hideSettingsButton();
        setTitleOffset(0);
    }

    @Override
    public void setNavigationViewItem(BaseView view, boolean animated) {
        // A slide is running, so this retries once after 250 ms. The retry calls popToViewInternal
        // directly, and that loop pops nothing if a slide is still running.
        if (animating) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    popToViewInternal(view, animated);
                }
            }, 250L);
            return;
        }
        popToViewInternal(view, animated);
    }

    // Shows or hides the call banner and moves the nav bar and content below it
    public void setNavBarVisible(boolean show, boolean forceInCall) {
        if (show) {
            App app = App.instance;
            // Showing applies only during a call unless forceInCall is set. A missing App instance
            // lets it through. This early return also skips the REARRANGE_NAV_BAR dispatch.
            if (app != null && !app.callInProgress && !forceInCall) return;

            // The banner is 45 dp tall, plus the status bar when inset. For example, at density 3
            // with a 72 px status bar, 135 + 72 = 207 px, which is also the top margin given to
            // the nav bar and the content.
            int navHeight = dpToPx(45);
            if (statusBarInset) navHeight += getStatusBarHeight();

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, navHeight);
            statusBanner.setLayoutParams(layoutParams);
            statusBanner.setVisibility(VISIBLE);

            int statusBarHeight = statusBarInset ? getStatusBarHeight() : 0;
            // With the inset, the banner is also moved down by the status bar height.
            statusBanner.setTopMargin(statusBarHeight);

            FrameLayout.LayoutParams navBarParams = (FrameLayout.LayoutParams) navBar.getLayoutParams();
            // Falls back to 56 dp if the nav bar has no layout params yet.
            if (navBarParams == null) {
                navBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(56));
            }

            navBarParams.setMargins(0, navHeight, 0, 0);
            navBarParams.gravity = Gravity.TOP | Gravity.START;
            navBar.setLayoutParams(navBarParams);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, navHeight, 0, 0);
            contentContainer.setLayoutParams(params);

            Logger2.debug(TAG, "goCalls:Bar is shown!");
        } else {
            // Hiding clears the timer text, returns the nav bar to the status bar offset (or 0)
            // and puts the content back at the top.
            statusBanner.setVisibility(GONE);
            setStatusBannerText("");

            statusBanner.setTopMargin(0);

            // This branch has no fallback, so the nav bar must already have FrameLayout params, as
            // layoutNavBar or an earlier show sets them.
            FrameLayout.LayoutParams navBarParams = (FrameLayout.LayoutParams) navBar.getLayoutParams();

            int navBarTopMargin = statusBarInset ? getStatusBarHeight() : 0;
            navBarParams.setMargins(0, navBarTopMargin, 0, 0);
            navBarParams.gravity = Gravity.TOP | Gravity.START;
            navBar.setLayoutParams(navBarParams);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            contentContainer.setLayoutParams(params);

            Logger2.debug(TAG, "goCalls:Bar is hidden!");
        }
        // Listeners get the new state after all layout params are applied.
        NotificationHub.dispatch("REARRANGE_NAV_BAR", show);
    }

    public void showChatModel(ChatModel chatModel, boolean muted) {
        // The chat profile shows only when the visible screen is a ChatView; any other screen
        // hides it.
        if (getCurrentView() instanceof ChatView) {
            navBar.showChatProfile(chatModel, muted);
        } else {
            navBar.hideChatProfile();
        }
    }

    public void showNavigationBar() {
        navBar.showWhiteBackButton();
        navBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null for a missing or empty stack.
     */
    public BaseView getCurrentView() {
        if (viewStack == null || viewStack.size() < 1) return null;
        return viewStack.get(viewStack.size() - 1);
    }

    protected GradientDrawable getGradientBackground() {
        int radiusDp = 16;
        int radiusPx = dpToPx(radiusDp);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(getColor("app_bg"));
        float r = (float) radiusPx;
        float rval = 0;
        // GradientDrawable radii come as x/y pairs clockwise from top-left. The first four values
        // round the top-left and top-right corners by 16 dp, and the bottom corners stay square.
        gradientDrawable.setCornerRadii(new float[]{r, r, r, r, rval, rval, rval, rval});
        return gradientDrawable;
    }

    public int getNavBarTop() {
        // Assumes FrameLayout params. The value is the offset set by setNavBarVisible or
        // layoutNavBar.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) navBar.getLayoutParams();
        return layoutParams.topMargin;
    }

    @Override
    public View getRootView() {
        if (viewStack == null || viewStack.size() <= 0) return null;
        return viewStack.get(0);
    }

    public void popToViewQuietly(BaseView view, boolean animated) {
        // replacing is true only during the synchronous part. A deferred pop or the posted view
        // transitions run after it is false again.
        replacing = true;
        setNavigationViewItem(view, animated);
        replacing = false;
    }

    public void popAllButRoot() {
        // Each popView(false) on a non-root screen drops that screen from viewStack right away, so
        // the stack shrinks by one per pass. popView does nothing while animating; if the depth
        // never moves from its start, the guard ends the loop on pass 101.
        int maxLoops = 100;
        int startingDepth = 0;
        if (viewStack != null) startingDepth = viewStack.size();

        int loopCount = 0;
        while (viewStack != null && viewStack.size() > 1) {
            loopCount++;
            popping = true;
            popView(false);

            // Emergency break if stack isn't shrinking
            if (loopCount > maxLoops && viewStack.size() == startingDepth) {
                break;
            }
        }
        popping = false;
    }

    public void popToRoot(boolean animated) {
        // Deferred once by 250 ms while a slide runs. The retry calls popToRootImmediate without
        // checking again.
        if (animating) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    popToRootImmediate(animated);
                }
            }, 250L);
            return;
        }
        popToRootImmediate(animated);
    }

    public void popToRootImmediate(boolean animated) {
        int loopCount = 0;
        int maxLoops = 100;

        // Pops until only the root is left, at most 100 times. Only the last pop, from two screens
        // to one, may animate. For example, 4 screens give two instant pops and then one animated
        // pop.
        while (viewStack != null && viewStack.size() > 1 && loopCount < maxLoops) {
            loopCount++;
            popping = true;
            popView(animated && viewStack.size() == 2);
        }

        // More than one screen left means popView returned early because animating was set, or the
        // cap was hit. The flag is then cleared so that later navigation calls are accepted.
        if (viewStack != null && viewStack.size() > 1) {
            animating = false;
        }
        popping = false;
    }

    /**
     * LifeCycle Management
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the visible screen; screens lower in the stack get none.
        BaseView currentView = getCurrentView();
        if (currentView != null) currentView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate() {
        BaseView baseView = getCurrentView();
        if (baseView != null) baseView.onCreate();

        // Also rewrites the NEWS_LANG preference from the layout direction.
        updateNewsLanguage();
    }

    @Override
    public void onDestroy() {
        BaseView baseView = getCurrentView();
        if (baseView != null) baseView.onDestroy();
    }

    @Override
    public void onNavBarClick(int id, JSONObject object) {
        super.onNavBarClick(id, object);
        // Both bar-click handlers run the base handler first and then pass the click to the top
        // screen. An empty stack gets only the base handling.
        if (viewStack.size() > 0) {
            viewStack.get(viewStack.size() - 1).onNavBarClick(id, object);
        }
    }

    @Override
    public void onNewBadgeReceived(int count) {
        super.onNewBadgeReceived(count);
        // Badge counts go to the root screen, not the visible one.
        View rootView = getRootView();
        if (rootView instanceof BaseView) ((BaseView) rootView).onNewBadgeReceived(count);
    }

    @Override
    public void onPause() {
        resumed = false;

        BaseView baseView = getCurrentView();
        if (baseView != null) baseView.onPause();
    }

    @Override
    public void onPostResume() {
        // resumed follows onPostResume, not onResume.
        resumed = true;

        BaseView baseView = getCurrentView();
        if (baseView != null) baseView.onPostResume();
    }

    @Override
    public void onResume() {
        BaseView baseView = getCurrentView();
        if (baseView != null) baseView.onResume();
    }

    @Override
    public void onStart() {
        BaseView baseView = getCurrentView();
        if (baseView != null) baseView.onStart();
    }

    @Override
    public void onStop() {
        resumed = false;

        BaseView baseView = getCurrentView();
        if (baseView != null) baseView.onStop();
    }

    @Override
    public void onTabBarClick(int id, JSONObject object) {
        super.onTabBarClick(id, object);
        if (viewStack.size() > 0) {
            BaseView baseView = viewStack.get(viewStack.size() - 1);
            baseView.onTabBarClick(id, object);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Colors read during construction are read again. The tab bar background is rebuilt
        // because getGradientBackground captures app_bg when it is created.
        contentContainer.setBackgroundColor(getColor("bottom_sheet_bg"));
        navBar.onThemeChanged(theme);
        statusBanner.onThemeChanged(theme);
        tabBar.setColors();
        tabBar.setBackground(getGradientBackground());
    }

    public void logNavigationEvent(String message) {
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a slide runs, touches reaching this view are reported as unhandled.
        if (animating) return false;
        return super.onTouchEvent(event);
    }

    public void popToViewInternal(BaseView view, boolean animated) {
        // Pops until view is on top. Only the final pop, when view is second from the top (size ==
        // i + 2), may animate. For example, with stack [A, B, C, D] and view B (i = 1), D is
        // popped at once and then C with animation. A view not in the stack changes nothing.
        int i = viewStack.indexOf(view);
        if (0 <= i) {
            int j = i + 1;

            // An animated pop sets animating, and later popView calls return early. This loop
            // stops as soon as a slide is running, since no further pop can happen then.
            while (viewStack.size() > j && !animating) {
                this.popping = true;
                popView(viewStack.size() == i + 2 && animated);
            }
        }
        this.popping = false;
    }

    public void popView(boolean animated) {
        logNavigationEvent("popView");

        // Pops are dropped, not queued, while animating. Callers that need a retry go through
        // setNavigationViewItem or popToRoot.
        if (animating) {
            logNavigationEvent("Animating");
            return;
        }
        int viewStackIndex = viewStack.size() - 1; // index of the top view

        // An empty stack makes this a no-op.
        if (viewStackIndex > -1) {
            hideAttachmentPopup();
            final BaseView topView = viewStack.get(viewStackIndex);
            // Recorded for PushAnimationListener, which detaches the outgoing view only if it is
            // still the latest popped one.
            poppedView = topView;

            if (viewStackIndex == 0) {
                // root

                logNavigationEvent("Before viewWillDisappear");
                // The root leaves viewStack only when the posted removeStackedView runs, so until
                // then getCurrentView still returns it.
                topView.viewWillDisappear(false);
                logNavigationEvent("After viewWillDisappear");

                postToMainThread(() -> this.removeStackedView(topView, viewStackIndex));

            } else {
                // niet de root verwijderen

                final BaseView previousTopView = viewStack.get(viewStackIndex - 1);
                // Non-root screens leave viewStack at once, so stack queries see the new top while
                // the posted transition is still pending.
                viewStack.remove(viewStackIndex);

                logNavigationEvent("Before viewWillDisappear");
                // Callbacks fire in this order: the outgoing screen disappears, then the revealed
                // one appears. Both fire before any view moves.
                topView.viewWillDisappear(false);
                logNavigationEvent("Before viewWillAppear line 329");
                previousTopView.viewWillAppear(true);
                logNavigationEvent("After viewWillAppear line 331");

                // The container work is posted. animateTransition attaches previousTopView again
                // and sets animating only when animated.
                postToMainThread(() -> animateTransition(previousTopView, topView, animated));
            }
        }
    }

    public BaseView findViewByClass(Class<?> clazz) {
        // Searches from the root upward and returns the first screen that is an instance of clazz,
        // so subclasses match and lower screens win over higher ones.
        if (clazz == null) return null;

        if (viewStack == null) return null;
        if (viewStack.size() == 0) return null;

        for (int i = 0, n = (viewStack.size()); i < n; i++) {
            BaseView baseView = viewStack.get(i);
            if (!clazz.isInstance(baseView)) {
                continue;
            }
            return baseView;
        }
        return null;
    }

    public void pushView(BaseView view, boolean animated) {
        logNavigationEvent("pushView");

        // Pushes are dropped, not queued, while locked or animating.
        if (locked || animating) {
            logNavigationEvent("Animating");
            return;
        }
        // The first pushed view becomes the root through setRootView, without animation whatever
        // the flag says.
        if (viewStack.size() == 0) {
            logNavigationEvent("Before setRootView");
            setRootView(view);
            logNavigationEvent("After setRootView");
            return;
        }
        // A screen already anywhere in the stack is not pushed twice.
        if (viewStack.contains(view)) {
            logNavigationEvent("View is In History");
            return;
        }
        hideAttachmentPopup();
        // The same 1.3-width distance as the pop slide; for example, 1080 px gives 1404 px.
        int screenWidth = (int) (getCurrentScreenWidth() * 1.3);
        BaseView currentView = viewStack.get(viewStack.size() - 1);

        logNavigationEvent("Before Adding View");
        // The new view joins the stack and the top of the container before any callback runs.
        viewStack.add(view);

        contentContainer.addView(view);

        logNavigationEvent("Adter Adding View");

        view.mNavigationView = this;

        // Without animation, the callbacks fire, then the posted removeBelowTopView detaches the
        // previous screen and clears animating.
        if (!animated) {
            logNavigationEvent("Before setX(0) Not animated");
            view.setX(0);
            logNavigationEvent("Before viewWillDisappear");
            currentView.viewWillDisappear(true);
            logNavigationEvent("After viewWillDisappear");
            logNavigationEvent("Before viewWillAppear");
            view.viewWillAppear(false);
            logNavigationEvent("After viewWillAppear");

            postToMainThread(() -> NavigationView.this.removeBelowTopView());
        } else {
            // animate

            logNavigationEvent("Before setX(screenwidth) animated");

            view.setX(screenWidth);

            logNavigationEvent("After setX(screenwidth) animated");

            // The current screen slides left off-screen while the new one waits off-screen to the
            // right.
            currentView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(animationDuration).translationX(-screenWidth);

            logNavigationEvent("After currentView.animate().setInterpolator");

            currentView.viewWillDisappear(true);

            logNavigationEvent("After viewWillDisappear");

            view.viewWillAppear(false);

            logNavigationEvent("After viewWillAppear");

            // Set synchronously, so pushes and pops made before the posted slide starts are
            // already rejected.
            animating = true;

            // The slide-in starts from the posted runnable, and its listener detaches the previous
            // screen when it ends.
            postToMainThread(() -> slideInView(view));
        }
    }

    public void layoutNavBar() {
        // Places the nav bar below the status bar but never closer than 23 dp to the top. For
        // example, at density 2 a 48 px status bar beats 46 px. The height is fixed at 56 dp, and
        // any banner offset is overwritten.
        int statusBarHeight = getStatusBarHeight();
        int minHeight = dpToPx(23);
        int navHeight = statusBarHeight < minHeight ? minHeight : statusBarHeight;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpIntToPx(56));
        layoutParams.setMargins(0, navHeight, 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        navBar.setLayoutParams(layoutParams);
    }

    public void showTabsWithItems(int callsCount, int chatsCount, int discoverCount, JSONArray tabData, int selectedIndex) {
        // Captures the arguments so that refreshTabs can redraw with them. tabData is captured by
        // reference, so later changes to that array show up in a replay.
        lastTabs = () -> showTabsWithItems(callsCount, chatsCount, discoverCount, tabData, selectedIndex);
        ThemeHelper.pendingFlag = true;

        tabBar.populateTabs(callsCount, chatsCount, discoverCount, tabData, selectedIndex);
        tabBar.show();
        setBottomSpacerHidden(false);
    }

    public void setCenterTitle(String title) {
        navBar.setTitle(title);
        navBar.centerTitle();
    }

    public void setNavigationBarBackgroundColor(int color) {
        if (navBar != null) {
            navBar.setBackgroundColor(color);
        }
    }

    public void setRootView(BaseView view) {
        if (animating) return;

        // Every screen above the root is popped first, without animation.
        while (viewStack.size() > 1) {
            popView(false);
        }

        // A different root is swapped in. popView on the old root posts its removal, and the new
        // view is added right after, so when removeStackedView runs, the old root is still at
        // index 0 and is the one dropped. For example, [R] becomes [R, V] synchronously and then
        // [V].
        if (getCurrentView() != view) {
            popView(false);
            contentContainer.addView(view);
            view.setX(0.0F);
            viewStack.add(view);
        }

        // The link and the appear callback run even when view was already the root.
        view.mNavigationView = this;
        view.viewWillAppear(false);
    }

    public void refreshNavigation() {
        navBar.resetNavigationBar();
    }

    /** Redraws the tabs from the data they were last shown with; hideAllBars empties the bar itself. */
    public void refreshTabs() {
        if (lastTabs != null) lastTabs.run();
        showTabBar();
    }

    public void hideAllBars() {
        navBar.resetNavigationBar();
        bottomSpacer.setVisibility(GONE);
        tabBar.reset();
        hideAttachmentPopup();
        setBottomSpacerHidden(true);
    }

    public void updateNewsLanguage() {
        // Any right-to-left layout maps to ar; every other direction maps to en.
        if (isRtlLayout()) {
            PrefsStore.putString("NEWS_LANG", "ar");
        } else {
            PrefsStore.putString("NEWS_LANG", "en");
        }
    }

    public void setTitleWithFlag(String title, boolean addTitleIcon) {
        navBar.setTitle(title);

        navBar.alignTitleStart(addTitleIcon);
    }

    private void slideInView(BaseView view) {
        // The listener detaches the screen below when the push slide ends and clears animating.
        view.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(animationDuration).translationX(0.0F).setListener(new PopAnimationListener(NavigationView.this));
    }

    /**
     * Notified by both slide listeners when a slide starts and ends. A cancel triggers neither
     * call.
     */
    public interface AnimationDelegate {
        void onNavigationEnd();

        void onNavigationStart();
    }

    public void hideExtraButton() {
        navBar.extraButton.hide();
    }

    public void showArchiveButton() {
        navBar.showArchiveButton();
    }

    public void setCropMode(boolean reset) {
        navBar.setCropMode(reset);
    }

    public void hideFiltersButton() {
        navBar.hideFiltersButton();
    }

    public void showArchiveButtonAt(int endMargin) {
        navBar.showArchiveButtonAt(endMargin);
    }

    public void setEditMode(boolean isExec) {
        navBar.setEditMode(isExec);
    }

    public void hideForwardButton() {
        navBar.hideForwardButton();
    }

    public void showBackButton() {
        navBar.showBackButton();
    }

    public void setEditToolsMode(boolean reset) {
        navBar.setEditToolsMode(reset);
    }

    public void hideGridButton() {
        navBar.hideGridButton();
    }

    public void showHeaderLabel(String headerTitle) {
        navBar.showHeaderLabel(headerTitle);
    }

    public void setGridIcon(boolean showList) {
        navBar.setGridIcon(showList);
    }

    public void hideInviteButton() {
        navBar.hideInviteButton();
    }

    public void showUserProfile(ChatModel chat) {
        navBar.showUserProfile(chat);
    }

    public void setChatStatusHidden(boolean hidden) {
        navBar.setChatStatusHidden(hidden);
    }

    public void showCropButton() {
        navBar.showCropButton();
    }

    public void setSettingsIcon(int res) {
        navBar.setSettingsIcon(res);
    }

    public void showDoneLabel(String text) {
        navBar.showDoneLabel(text);
    }

    public void setTextToolsMode(boolean isExec) {
        navBar.setTextToolsMode(isExec);
    }

    public void hideInfoView() {
        navBar.hideInfoView();
    }

    public void showEditButton() {
        navBar.showEditButton();
    }

    public void setStatusBannerText(String text) {
        statusBanner.setTimerText(text);
    }

    public void hideAttachmentPopup() {
        attachmentPopup.hide();
    }

    public void showProfileEditButton() {
        navBar.showProfileEditButton();
    }

    public void hideRewardsButton() {
        navBar.hideRewardsButton();
    }

    public void showExtraButton() {
        navBar.showExtraButton();
    }

    public void hideSearchButton() {
        navBar.hideSearchButton();
    }

    public void showForwardButton() {
        navBar.showForwardButton();
    }

    public void hideAvatarView() {
        navBar.hideAvatarView();
    }

    public void hideSearchView() {
        navBar.hideSearchView();
    }

    public void showForwardButtonAt(int endMargin) {
        navBar.showForwardButtonAt(endMargin);
    }

    public void hideSecondarySearchView() {
        navBar.hideSecondarySearchView();
    }

    public void applyShadowBackground() {
        navBar.applyShadowBackground();
    }

    public void hideMessageActionBar() {
        navBar.hideMessageActionBar();
    }

    public void showGridButton(int endMargin) {
        navBar.showGridButton(endMargin);
    }

    public void hideSettingsButton() {
        navBar.hideSettingsButton();
    }

    public void showInfoOptionButton() {
        navBar.showInfoOptionButton();
    }

    public void hideInfoButton() {
        navBar.hideInfoButton();
    }

    public void showActionLabel(int endMargin) {
        navBar.showActionLabel(endMargin);
    }

    public void hideStarButton() {
        navBar.hideStarButton();
    }

    public void setActionLabelText(String action) {
        navBar.setActionLabelText(action);
    }

    public void hideStickersButton() {
        navBar.hideStickersButton();
    }

    public void setNavBarItems(String title, String subtitle) {
        navBar.showInfo(title, subtitle, -1);
    }

    public void setNavBarItemsWithColor(String title, String subtitle, int titleColor, boolean verified) {
        navBar.showInfoView(title, subtitle, titleColor, verified);
    }

    public void hideTextToolsButton() {
        navBar.hideTextToolsButton();
    }

    public void setNavBarItemsFlag(String title, String subtitle, boolean verified) {
        navBar.showInfoView(title, subtitle, -1, verified);
    }

    public void hideUndoButton() {
        navBar.hideUndoButton();
    }

    public void setNavBarShown(boolean show) {
        setNavBarVisible(show, false);
    }

    public void hideVipButton() {
        navBar.hideVipButton();
    }

    public boolean isStatusBannerHidden() {
        return statusBanner.isHidden();
    }

    public void showAttachmentPopup() {
        attachmentPopup.show();
    }

    public boolean isCurrentViewInstance(Class<?> clazz) {
        // False for an empty stack, since isInstance(null) is false.
        BaseView currentView = getCurrentView();
        return clazz.isInstance(currentView);
    }

    public void showVoiceCallButton() {
        navBar.showVoiceCallButton();
    }

    public boolean isSecondView(BaseView baseView) {
        // Compares by equals with the screen just above the root. Fewer than two screens give
        // false.
        if (viewStack == null || viewStack.size() <= 1) return false;
        if (viewStack.get(1) != null) return viewStack.get(1).equals(baseView);
        return false;
    }

    public void showChat(ChatModel chatModel) {
        showChatModel(chatModel, false);
    }

    public boolean isResumed() {
        return resumed;
    }

    public boolean isSettingsRotating() {
        return navBar.isSettingsRotating();
    }

    public void showAvatar(String pictureURl) {
        navBar.showAvatar(pictureURl);
    }

    public boolean isPopping() {
        return popping;
    }

    public void showRewardsSpark() {
        navBar.showRewardsSpark();
    }

    public void showRewardsButton(boolean isInitialView) {
        navBar.showRewardsButton(isInitialView);
    }

    public void showRewardsBadge() {
        navBar.showRewardsBadge();
    }

    public void showSearchButton() {
        navBar.showSearchButton();
    }

    public void styleSearchView(int hintColor, int endMargin, int elevationValue) {
        navBar.styleSearchView(hintColor, endMargin, elevationValue);
    }

    public void showSearchButtonAt(int endMargin) {
        navBar.showSearchButtonAt(endMargin);
    }

    public void setAvatarPosition(boolean atStart, int margin, int size) {
        navBar.setAvatarPosition(atStart, margin, size);
    }

    public void applyWhiteButtons() {
        navBar.applyWhiteButtons();
    }

    public void showSearchView() {
        navBar.showSearchView();
    }

    public void setTitleGravityStart() {
        navBar.setTitleGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public void showSearchViewWithListener(SearchBar.SearchBarListener searchBarListener) {
        navBar.showSearchViewWithListener(searchBarListener);
    }

    public void alignTitleStart(boolean addTitleIcon) {
        navBar.alignTitleStart(addTitleIcon);
    }

    public void setTabBadge(String tabId, int count) {
        tabBar.setBadgeForId(tabId, count);
    }

    public void showSecondarySearchView() {
        navBar.showSecondarySearchView();
    }

    public void loadUserAvatar(String pictureURl, ChatModel.ChatType chatType) {
        navBar.loadUserAvatar(pictureURl, chatType);
    }

    public void applyTransparentStyle() {
        navBar.applyTransparentStyle();
    }

    public void showMessageActionBar() {
        navBar.showMessageActionBar(false);
    }

    public void setChatName(String userName) {
        navBar.setChatName(userName);
    }

    public void showMessageActionBar(boolean isForwardClick) {
        navBar.showMessageActionBar(isForwardClick);
    }

    public void clearButtonsTint() {
        navBar.clearButtonsTint();
    }

    public void showSettingsButton() {
        navBar.showSettingsButton();
    }

    public void stopSettingsRotation() {
        navBar.stopSettingsRotation();
    }

    public void showSettingsButtonAt(int endMargin, int imageResource) {
        navBar.showSettingsButtonAt(endMargin, imageResource);
    }

    public void showShareButton() {
        navBar.showShareButton();
    }

    public void setBackButtonTint(int color) {
        navBar.setBackButtonTint(color);
    }

    public void showInfoButton() {
        navBar.showInfoButton();
    }

    public void setSettingsButtonTint(int color) {
        navBar.setSettingsButtonTint(color);
    }

    public void showStarButtonAt(int endMargin) {
        navBar.showStarButtonAt(endMargin);
    }

    public void setStarSelected(boolean selected) {
        navBar.setStarSelected(selected);
    }

    public void hideAddContactButton() {
        navBar.hideAddContactButton();
    }

    public void showTabBarItems(int callsCount, int chatsCount, JSONArray tabData, int selectedIndex) {
        // Same as showTabsWithItems with a discover count of 0.
        showTabsWithItems(callsCount, chatsCount, 0, tabData, selectedIndex);
    }

    public void resetNavigationBar() {
        navBar.resetNavigationBar();
    }

    public void applyTitleSpacing() {
        navBar.applyTitleSpacing();
    }

    public void showTextToolsButton() {
        navBar.showTextToolsButton();
    }

    public void hideArchiveButton() {
        navBar.hideArchiveButton();
    }

    public void setTitleFont(int typefaceStyle, int fontSize) {
        navBar.setTitleFont(typefaceStyle, fontSize);
    }

    public void showUndoButton() {
        navBar.showUndoButton();
    }

    public void hideBackButton() {
        navBar.hideBackButton();
    }

    public void showVipButton() {
        navBar.showVipButton();
    }

    public void hideCropButton() {
        navBar.hideCropButton();
    }

    public void setColoredTitle(String title, int color) {
        navBar.setColoredTitle(title, color);
    }

    public void showVideoCallButton() {
        navBar.showVideoCallButton();
    }

    public void hideDoneLabel() {
        navBar.doneLabel.hide();
    }

    public void setTitleBackground(int width, int height, int color, int cornerRadius) {
        navBar.setTitleBackground(width, height, color, cornerRadius);
    }

    public void startSettingsRotation() {
        navBar.startSettingsRotation();
    }

    public void hideEditButton() {
        navBar.hideEditButton();
    }

    public void showAddContactButton(int endMargin) {
        navBar.showAddContactButton(endMargin);
    }

    public void setArchived(boolean archived) {
        navBar.setArchived(archived);
    }

    public void setAnimationDelegate(AnimationDelegate delegate) {
        animationDelegate = delegate;
    }

    public void setDoneTextColor(int color) {
        navBar.setDoneTextColor(color);
    }

    public void setFontTitle(int typefaceStyle) {
        navBar.setFontTitle(typefaceStyle);
    }

    public void setButtonsTint(int color) {
        navBar.setButtonsTint(color);
    }

    public void setSearchInputText(String text) {
        navBar.setSearchInputText(text);
    }

    public void setSelectedTab(int index) {
        tabBar.setSelectedIndex(index);
    }

    public void setTitle(String title) {
        navBar.setTitle(title);
    }

    public void setTitleColor(int color) {
        navBar.setTitleColor(color);
    }

    public IconButton getEditButton() {
        return navBar.getEditButton();
    }

    public List<BaseView> getNavigationHistory() {
        // Returns the live stack list, not a copy, so changing it changes navigation state
        // directly.
        return viewStack;
    }

    public String getSearchInputText() {
        return navBar.getSearchInputText();
    }

    public int getStackLength() {
        return viewStack.size();
    }

    public TextView getTitleLabel() {
        return navBar.titleView.getLabel();
    }
}
