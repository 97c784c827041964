/*
 * Builds a bottom tab bar from a JSON array of tab entries and routes taps back to a listener.
 * populateTabs moves the current tab views into a recycle cache, then reuses or creates one
 * HighlightedTabItem per entry. It gives each tab an equal weight in a horizontal row, binds its
 * JSON object and sets a count badge on the entries whose id is discover, calls or chats. Each tab
 * reports taps through notifyTap to onTap, which moves the focus highlight and passes the index
 * and entry to TabSelectListener, or to mNavigationView when no listener is set. selectedIndex and
 * selectedId are shared by onTap, setSelectedIndex and populateTabs, and onDraw paints a separator
 * strip along the top edge.
 */
package com.ixnenex.octochat.core.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.CommonUtils;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.BaseView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bar registers itself as the tap listener of every tab view it creates, so all tab taps
 * arrive in onTap.
 */
public class NavigationTabBar extends BaseView implements LabeledButton.ButtonTapListener {
    /**
     * Tab views detached from the row by populateTabs and waiting to be reused; populateTabs
     * always takes index 0, so views come back in the order they were removed.
     */
    private ArrayList<TabItem> cachedTabs;
    private Paint separatorPaint;
    private Rect separatorRect = new Rect();
    /**
     * Set only by hideSeparator; when true, onDraw uses a zero height, so no strip is visible.
     */
    private boolean separatorHidden;
    /**
     * Compared with the tapped tab's "id" in onTap; a match leaves that tab unfocused.
     */
    private String selectedId;
    /**
     * Entries are read with optJSONObject, so an entry that is not an object yields a tab with
     * null data.
     */
    private JSONArray tabData;

    public NavigationTabBar(Context context) {
        super(context);
    }

    /**
     * Starts at -1 in initContext, so no tab matches it until populateTabs or setSelectedIndex
     * stores a real position; onTap ignores taps on this index.
     */
    private int selectedIndex;

    // UI elements
    private LinearLayout tabRow;
    private FrameLayout tabFrame;
    /**
     * Tab views currently in the row, in tabData order, so a tab's mIndex is also its position in
     * this list.
     */
    public ArrayList<TabItem> tabs;

    public TabSelectListener listener;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        selectedIndex = -1;
        cachedTabs = new ArrayList<>();
        tabs = new ArrayList<>();
        separatorPaint = new Paint();

        // The bar has a fixed height of 56dp and is pinned to the bottom of a FrameLayout parent.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56));
        frameParams.gravity = Gravity.BOTTOM;
        setLayoutParams(frameParams);

        tabFrame = new FrameLayout(context);
        FrameLayout.LayoutParams framelessParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        framelessParams.gravity = Gravity.CENTER;
        tabFrame.setLayoutParams(framelessParams);
        addView(tabFrame);

        tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.gravity = Gravity.CENTER;
        tabRow.setLayoutParams(rowParams);

        tabFrame.addView(tabRow);

        // Both tab lists are still empty here, so this call only applies the separator and
        // background colors.
        setColors();
    }

    public void hideSeparator() {
        separatorHidden = true;
        // setWillNotDraw(false) lets onDraw run for this view, and onDraw is where the hidden flag
        // is read.
        setWillNotDraw(false);
    }

    public void setBadgeForId(String tabId, int count) {
        if (tabs == null || (tabs != null && tabs.size() <= 0)) {
            return; // no tabs ready
        }

        for (TabItem v : tabs) {
            if (v == null || v.getData() == null) {
                continue;
            }

            JSONObject data = v.getData();
            // optString gives an empty string for a missing id, and the match ignores case; only
            // the first matching tab gets the count, and a count of 0 hides its badge.
            if (data != null && data.optString("id").equalsIgnoreCase(tabId)) {
                v.setTabIndexNumber(count);
                break;
            }
        }
    }

    // Click handler from the label & icon
    @Override
    public void onTap(BaseView sender) {
        // Tapping the already selected tab changes nothing and calls no listener.
        if (sender.mIndex == selectedIndex) {
            // We're already on the now-selected index
            return;
        }

        // Every tab is cleared first, so at most one highlight remains after the branch below.
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tv = tabs.get(i);
            tv.setFocused(false);
        }

        JSONObject data = sender.getData();
        selectedIndex = sender.mIndex;

        // A tab built from a null entry in tabData has no data and is simply highlighted.
        if (data != null && data.has("id")) {
            String tabId = data.optString("id");
            // The tapped tab is highlighted unless its id equals selectedId; for example, with
            // selectedId "chats", tapping the chats tab leaves every tab unfocused while
            // selectedIndex still moves to it.
            tabs.get(sender.mIndex).setFocused(selectedId == null || !selectedId.equals(tabId));
        } else {
            tabs.get(sender.mIndex).setFocused(true);
        }

        // The listener takes priority, and mNavigationView is told only when no listener is set;
        // data may be null.
        if (this.listener != null) {
            this.listener.onTabSelected(selectedIndex, data);
        } else if (mNavigationView != null) {
            mNavigationView.onTabBarClick(selectedIndex, data);
        }
    }

    public void populateTabs(int callsCount, int chatsCount, int discoverCount, JSONArray tabData, int selectedIndex) {
        this.tabData = tabData;
        this.selectedIndex = selectedIndex;
        // The count is read before the loop because each removal lowers getChildCount.
        int childCount = tabRow.getChildCount();
        // Move the current tab views into the recycle cache
        for (int i = 0; i < childCount; i++) {
            // Taking child 0 each time empties the row from the front and keeps the cache in the
            // row's old order.
            cachedTabs.add((TabItem) tabRow.getChildAt(0));
            tabRow.removeViewAt(0);
        }

        LinearLayout.LayoutParams tabParams;
        int length = this.tabData.length();
        tabs.clear();

        getItemWidth();
        getItemMargin();

        for (int i = 0; i < length; i++) {
            TabItem tabView;
            if (cachedTabs.size() > 0) {
                // use a recycled view
                tabView = cachedTabs.get(0);
                cachedTabs.remove(0);
            } else {
                // Only new views need the tap listener, because recycled ones were given it when
                // they were created.
                tabView = new HighlightedTabItem(context);
                tabView.setOnTapListener(this);
            }

            // First, measure the label.
            tabView.getLabel().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            tabView.getLabel().getMeasuredWidth();

            // mIndex links the view to its position, and onTap uses it to look the tab up in tabs.
            tabView.mIndex = i;
            tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            // A width of 0 with equal weights splits the row evenly; for example, three entries
            // each get a weight of 1/3 and a third of the row.
            tabParams.weight = 1.0f / length;
            tabView.setLayoutParams(tabParams);
            tabRow.addView(tabView);
            tabs.add(tabView);
            tabView.setFocused(i == selectedIndex);
            JSONObject tabObj = this.tabData.optJSONObject(i);
            // setData hides any badge left from a recycled view's previous use, so only the counts
            // below can show one.
            tabView.setData(tabObj);

            // A tab gets at most one badge; ids are compared without case, and counts of 0 or less
            // leave the badge hidden.
            if (discoverCount > 0 && tabObj != null && tabObj.optString("id").equalsIgnoreCase("discover")) {
                tabView.setTabIndexNumber(discoverCount);
            } else if (callsCount > 0 && tabObj != null && tabObj.optString("id").equalsIgnoreCase("calls")) {
                tabView.setTabIndexNumber(callsCount);
            } else if (chatsCount > 0 && tabObj != null && tabObj.optString("id").equalsIgnoreCase("chats")) {
                tabView.setTabIndexNumber(chatsCount);
            }
        }
    }

    protected int getItemMargin() {
        return isTablet() ? dpToPx(25) : dpToPx(22);
    }

    /**
     * With a screen width of 1080, dpToPx(16)=48 and dpToPx(22)=66, a phone gets (1080 - 96 - 264)
     * / 5 = 144; tablets use a fixed 56dp.
     */
    protected int getItemWidth() {
        // Screen width minus two 16dp gutters and four item margins, split into five
        return isTablet() ? dpToPx(56) : (getScreenWidth() - (2 * dpToPx(16)) - (4 * getItemMargin())) / 5;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int separatorHeight = getSeparatorHeight();
        // The strip spans the full width from the top edge; when hidden its height is 0, so
        // drawRect paints nothing.
        int height = !separatorHidden ? separatorHeight : 0;
        separatorRect.set(0, 0, getWidth(), height);
        canvas.drawRect(separatorRect, separatorPaint);
    }

    void setColors() {
        separatorPaint.setColor(getColor("gray_separator"));
        setBackgroundColor(getColor("tab_bar_gray_bg"));

        // Only one list is tinted: the cache if it holds views, otherwise the shown tabs, and only
        // HighlightedTabItem instances are recolored.
        if (cachedTabs != null && !cachedTabs.isEmpty()) {
            tintTabs(cachedTabs);
        } else if (tabs != null && !tabs.isEmpty()) {
            tintTabs(tabs);
        }
    }

    private void tintTabs(ArrayList<TabItem> tabs) {
        for (TabItem tab : tabs) {
            if (tab instanceof HighlightedTabItem) {
                ((HighlightedTabItem) tab).setColors();
            }
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        // Refocuses the tabs by position without calling any listener, unlike onTap; an index
        // outside the list leaves every tab unfocused.
        if (this.selectedIndex == selectedIndex) {
            return;
        }

        this.selectedIndex = selectedIndex;
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tv = tabs.get(i);
            tv.setFocused(i == selectedIndex);
        }
    }

    public void setSelectedId(String id) {
        // The id is only stored here and takes effect on the next onTap.
        this.selectedId = id;
    }

    /**
     * The discover badge count is fixed at 0 on this path.
     */
    public void showTabsWithCounts(int callsCount, int chatsCount, JSONArray tabData, int index) {
        populateTabs(callsCount, chatsCount, 0, tabData, index);
    }

    /**
     * The chats and discover counts are fixed at 0 on this path.
     */
    public void showTabsWithCalls(int callsCount, JSONArray tabData, int index) {
        showTabsWithCounts(callsCount, 0, tabData, index);
    }

    /**
     * Tab button with an icon row (the icon plus a pill-shaped count badge) above a label, all
     * stacked in a vertical container.
     */
    public class TabItem extends LabeledButton {
        protected GradientDrawable badgeBackground;
        protected LinearLayout badgeFrame;

        protected ImageView icon;
        protected TextView badge;
        protected LinearLayout iconRow;
        LinearLayout container;

        public TabItem(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            addView(container);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            badge = new TextView(context);
            applyFont(badge, 0, 12, getColor("app_bg"));

            // iconRow holds the icon and then badgeFrame, so the badge sits on the end side of the
            // icon.
            iconRow = new LinearLayout(context);
            iconRow.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(iconRow);

            badgeFrame = new LinearLayout(context);
            badgeBackground = new GradientDrawable();
            badgeBackground.setColor(getColor("gochat_orange"));
            // An 8dp corner radius on a 17dp-high frame rounds the badge's short ends.
            badgeBackground.setCornerRadius(dpToPx(8));
            badgeFrame.setBackground(badgeBackground);
            badgeFrame.addView(badge);

            iconRow.addView(icon);
            iconRow.addView(badgeFrame);

            // A View can have only one parent, so the label is detached from this button before
            // container adds it.
            removeView(label);

            applyFont(label, 0, 12, getColor("tab_bar_gray_text"));
            container.addView(label);
            layoutItem();
            updateLayout();
        }

        private void layoutItem() {
            setLayoutParams(new FrameLayout.LayoutParams(getFrameWidth(), getFrameHeight()));
            FrameLayout.LayoutParams framelessParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            framelessParams.gravity = Gravity.CENTER;

            container.setLayoutParams(framelessParams);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        @Override
        public int getFrameWidth() {
            // On tablets a tab is a fifth of the screen, capped at 100dp; for example, a width of
            // 1080 gives 216 before the cap. Phones use the bar's computed item width.
            return isTablet() ?
                    Math.min(getScreenWidth() / 5, dpToPx(100)) :
                    NavigationTabBar.this.getItemWidth();
        }

        @Override
        public int getFrameHeight() {
            return dpToPx(56);
        }

        /**
         * Ignores the margin, because spacing between tabs comes from the row's equal weights.
         */
        public void setMarginEnd(int margin) {
            // no-op
        }

        /**
         * Entries without a "title" get a 56dp icon and no label top margin, so the icon fills the
         * bar's height.
         */
        protected void updateLayout() {
            int barSize = dpToPx(17);
            int iconSize = dpToPx(25);
            if (data != null && !data.has("title")) {
                iconSize = dpToPx(56);
            }
            int margin = dpToPx(5);

            // icon
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            icon.setLayoutParams(iconParams);

            // icon row
            LinearLayout.LayoutParams iconRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconRowParams.setMarginStart(dpToPx(10));
            iconRow.setLayoutParams(iconRowParams);

            // label
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            labelParams.topMargin = margin;
            if (data != null && !data.has("title")) {
                labelParams.topMargin = 0;
            }
            label.setLayoutParams(labelParams);

            badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The badge is its measured text width plus 5dp, at least 17dp; for example, text
            // measuring 8dp gives 13dp, which is raised to 17dp.
            int badgeWidth = badge.getMeasuredWidth() + margin;
            if (badgeWidth <= barSize) {
                badgeWidth = barSize;
            }

            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.gravity = Gravity.CENTER;
            badge.setLayoutParams(badgeParams);
            badge.setGravity(Gravity.CENTER);


            // badge frame
            LinearLayout.LayoutParams badgeFrameParams = new LinearLayout.LayoutParams(badgeWidth, barSize);
            // A negative start margin of twice the 5dp margin pulls the badge 10dp back over the
            // icon's end edge.
            badgeFrameParams.setMarginStart(-margin * 2);
            badgeFrame.setLayoutParams(badgeFrameParams);
            badgeFrame.setGravity(Gravity.CENTER);
        }
        @Override
        public void setData(JSONObject data) {
            this.data = data;
            // The badge is hidden each time data changes, so a recycled tab shows no stale count;
            // null data leaves the previous label and icon in place.
            badgeFrame.setVisibility(View.GONE);
            if (this.data == null) {
                return;
            }

            label.setText(this.data.optString("title"));
            // optInt returns 0 when "image" is missing.
            icon.setImageResource(this.data.optInt("image"));

            updateLayout();
        }

        public void setFocused(Boolean focused) {
            // An unfocused tab dims its whole container to half alpha and turns the icon and label
            // gray.
            if (focused) {
                container.setAlpha(1.0f);
                int orange = getColor("gochat_orange");
                icon.setColorFilter(orange);
                label.setTextColor(orange);
            } else {
                int gray = getColor("tab_bar_gray_text");
                container.setAlpha(0.5f);
                icon.setColorFilter(gray);
                label.setTextColor(gray);
            }
        }

        public void setTabIndexNumber(int indexNumber) {
            // Zero hides the badge as INVISIBLE, which still takes space, and only when the badge
            // was showing; a badge made GONE by setData stays GONE. Negative counts are shown.
            if (indexNumber == 0) {
                if (badgeFrame.getVisibility() == View.VISIBLE) {
                    badge.setText("");
                    badgeFrame.setVisibility(View.INVISIBLE);
                }
                return;
            }

            // Visibility is set before updateLayout because HighlightedTabItem sizes the badge to
            // zero when it is not VISIBLE.
            badgeFrame.setVisibility(View.VISIBLE);
            badge.setText(CommonUtils.formatInt(indexNumber));
            // re-layout (if the number length changed)
            updateLayout();
        }

        @Override
        protected void dimOnPress() {
            // no-op
        }

        @Override
        protected void notifyTap() {
            // Reports this tab to tapListener, which populateTabs sets to the bar's onTap.
            if (tapListener != null) {
                tapListener.onTap(this);
            }
        }
    }

    /**
     * Tab variant that marks focus with a shadow image behind the icon and an orange icon tint
     * instead of dimming the tab.
     */
    public class HighlightedTabItem extends TabItem {
        private ImageView activeShadow;

        public HighlightedTabItem(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // activeShadow must exist before super.initContext, because that calls the overridden
            // updateLayout, which sizes it; added first, it is drawn beneath the container.
            activeShadow = new ImageView(context);
            activeShadow.setImageResource(ThemeHelper.getThemedIcon("gochat_active_shadow"));
            // Image alpha runs from 0 to 255, so 90 keeps the shadow faint.
            activeShadow.setImageAlpha(90);
            addView(activeShadow);

            super.initContext(context);

            // Right-to-left layouts use 10 instead of 11 for the label size.
            int textSize = isRtlLayout() ? 10 : 11;
            applyFont(label, 6, textSize, getColor("about_color"));
            label.setSingleLine(true);
            setColors();
        }

        @Override
        protected void updateLayout() {
            int indent = dpToPx(7);
            int barSize = dpToPx(17);
            int margin = dpToPx(6);
            // When the badge is not VISIBLE, indent, size and margin drop to zero, so the hidden
            // badge takes no room and the icon row is not shifted.
            if (badgeFrame == null || badgeFrame.getVisibility() != View.VISIBLE) {
                indent = 0;
                barSize = 0;
                margin = 0;
            }
            int iconSize = dpToPx(24);
            int frameHeight = dpToPx(56);
            int spacing = dpToPx(5);
            int vPad = dpToPx(5);

            // container layout
            FrameLayout.LayoutParams contParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frameHeight);
            contParms.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            container.setLayoutParams(contParms);

            // icon row
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginStart(margin);
            iconRow.setLayoutParams(layoutParams);

            // icon
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The 24dp icon sits 10dp below the top of the 56dp container, inside the 56dp shadow
            // pinned to the top center.
            iconParams.topMargin = spacing * 2;
            icon.setLayoutParams(iconParams);

            // label
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = 0;
            if (data != null && !data.has("title")) {
                labelParams.topMargin = 0;
            }
            labelParams.gravity = Gravity.START;

            label.setLayoutParams(labelParams);
            label.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams shadParms = new FrameLayout.LayoutParams(frameHeight, frameHeight);
            shadParms.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            activeShadow.setLayoutParams(shadParms);

            // badge, text
            badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // With the badge visible, a count measuring 20dp wide gives 25dp, and one measuring
            // 10dp gives 15dp, which is raised to 17dp.
            int badgeWidth = badge.getMeasuredWidth() + vPad;
            if (badgeWidth <= barSize) {
                badgeWidth = barSize;
            }
            LinearLayout.LayoutParams cntParms = new LinearLayout.LayoutParams(badgeWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

            labelParams.gravity = Gravity.CENTER;
            badge.setLayoutParams(cntParms);
            badge.setGravity(Gravity.CENTER);

            // badge, number
            LinearLayout.LayoutParams barParms = new LinearLayout.LayoutParams(badgeWidth, barSize);
            // A negative start margin of 7dp pulls the badge back over the icon, and half the
            // spacing lowers it slightly.
            barParms.setMarginStart(-indent);
            barParms.topMargin = spacing / 2;
            badgeFrame.setLayoutParams(barParms);
        }

        public void setColors() {
            // The icon turns orange while the shadow is showing and gray otherwise; the badge
            // background is set to the delete_button color and reapplied to its frame.
            if (activeShadow != null && activeShadow.getVisibility() == View.VISIBLE && icon != null) {
                icon.setColorFilter(getColor("gochat_orange"));
            } else if (icon != null) {
                icon.setColorFilter(getColor("more_text_color"));
            }
            if (badgeBackground != null && badgeFrame != null) {
                badgeBackground.setColor(getColor("delete_button"));
                badgeFrame.setBackground(badgeBackground);
            }

            if (badge != null) {
                badge.setTextColor(getColor("app_bg"));
            }

            if (label != null) {
                label.setTextColor(getColor("about_color"));
            }
        }

        @Override
        public void setFocused(Boolean focused) {
            // Unlike the base class, this leaves the container alpha and label color alone and
            // changes only the icon tint and shadow visibility.
            if (focused) {
                int orange = getColor("gochat_orange");
                icon.setColorFilter(orange);
                activeShadow.setVisibility(View.VISIBLE);
            } else {
                int gray = getColor("more_text_color");
                icon.setColorFilter(gray);
                activeShadow.setVisibility(View.GONE);
            }
        }
    }

    public void reset() {
        ThemeHelper.pendingFlag = false;
        // Rebuilding with an empty array moves every tab view into the cache and shows none, sets
        // selectedIndex to 0, and the bar is then hidden.
        showTabsWithCalls(0, new JSONArray(), 0);
        setVisibility(View.GONE);
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Receives the tapped position and its JSON entry, which is null when that entry is not an
     * object.
     */
    public interface TabSelectListener {
        void onTabSelected(int selectedTabIndex, JSONObject tabData);
    }
}
