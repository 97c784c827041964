/*
 * Shows a user's reward coin history in three tabs (collected, redeemed and expired) under a
 * header that holds a coin balance card. Picking a tab calls onSelected, which swaps in a fresh
 * adapter and then either shows that tab's cached list or calls loadHistory. loadHistory fetches
 * one page from backupManager, appends the records to the tab's cache and adds a footer record
 * with id -1 while the server's count is larger. Tapping that footer removes it and loads the page
 * after the last record's id. initContext must build every lateinit view before applyLayoutParams
 * or any loader runs, and NETWORK_CHANGE notifications reload the selected tab.
 */
package com.ixnenex.octochat.views.RewardEngine.history

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.events2.NotificationHub
import app.image.RequestHandle
import app.touch.RecyclerTouchListener
import com.ixnenex.core.Core
import com.ixnenex.octochat.activites.ChatActionController
import com.ixnenex.octochat.backend.managers.ServiceManager
import com.ixnenex.octochat.core.components.IconView
import com.ixnenex.octochat.views.NavBarMenuView
import com.ixnenex.octochat.views.RewardEngine.RewardBalanceView
import com.ixnenex.octochat.views.common.ContactsPermissionView
import com.ixnenex.octochat.views.common.LoaderPopupView
import com.ixnenex.octochat.views.discover.CategoryMenuView
import rewards.RewardHistoryCardView
import rewards.history.RewardRecord
import rewards.history.ViewMoreFooter
import app.config.ThemeHelper
import app.json.JsonUtils
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class RewardHistoryView(context: Context) : NavBarMenuView(context), CategoryMenuView.MenuSelectionListener {

    /**
     * Header image, one third of the screen tall, that hosts tokenView near its bottom edge.
     */
    private lateinit var topView: IconView
    private lateinit var container: LinearLayout
    private lateinit var tabView: CategoryMenuView
    private lateinit var recycler: RecyclerView

    /**
     * Non-null while a getInfo request is pending, so getRewardInfo starts at most one at a time.
     */
    private var rewardRequest: RequestHandle? = null

    private val collectedKey: String get() = "collected"
    private val redeemedKey: String get() = "redeemed"
    private val expiredKey: String get() = "expired"
    /**
     * Tab order: buildTabs gives each entry its index as id and order, and selects index 0.
     */
    private var menuIds: List<String> = listOf(collectedKey, redeemedKey, expiredKey)
    private var menuArray: JSONArray = JSONArray()

    /**
     * updateAdapter applies a list only when its type equals this value, so pages fetched for
     * another tab are cached but not shown.
     */
    var selectedCategoryId: HistoryType = HistoryType.COLLECTED

    private lateinit var adapter: HistoryAdapter
    /**
     * Per-tab caches that grow by appending pages, footer record included; no code in this class
     * clears them. The adapter holds the same list object after updateAdapter, so edits through
     * adapter.items change the cache too.
     */
    private var collectedItems: ArrayList<RewardRecord?> = ArrayList()
    private var redeemedItems: ArrayList<RewardRecord?> = ArrayList()
    private var expiredItems: ArrayList<RewardRecord?> = ArrayList()

    private lateinit var noTokensHistoryView: ContactsPermissionView
    private lateinit var tokenView: RewardBalanceView


    /**
     * Sizes and places every child view, so it needs initContext to have run. The container's top
     * margin is topViewHeight minus 24dp, so the rounded panel overlaps the header by 24dp. For
     * example, a 2000px screen at density 3 gives a 660px header and a panel starting at 588px.
     * Recycler and empty view reserve bottomNavBarHeight at the bottom.
     */
    private fun applyLayoutParams() {
        val screenHeight = screenHeight
        val margin12 = dpToPx(12)
        val margin8 = dpToPx(8)
        val margin24 = dpToPx(24)
        val margin32 = dpToPx(32)
        val margin48 = dpToPx(48)
        val emptyViewWidth = dpToPx(247)
        val topViewHeight = (screenHeight * 0.33).toInt()
        val topViewParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topViewHeight)
        topViewParams.gravity = Gravity.TOP
        topView.layoutParams = topViewParams
        val tokenViewParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Side margins of 12dp, and 48dp (12dp times 4) above the header's bottom edge.
        tokenViewParams.setMargins(margin12, 0, margin12, margin12 * 4)
        tokenViewParams.gravity = Gravity.BOTTOM
        tokenView.layoutParams = tokenViewParams
        val containerParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        containerParams.topMargin = topViewHeight - margin24
        container.layoutParams = containerParams
        val tabViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        tabViewParams.topMargin = margin12
        tabViewParams.gravity = Gravity.START
        tabView.layoutParams = tabViewParams
        val recyclerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        recyclerParams.topMargin = margin12
        recyclerParams.bottomMargin = bottomNavBarHeight
        recycler.layoutParams = recyclerParams
        val emptyViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        emptyViewParams.topMargin = margin48
        emptyViewParams.bottomMargin = bottomNavBarHeight
        emptyViewParams.gravity = Gravity.CENTER_HORIZONTAL
        noTokensHistoryView.layoutParams = emptyViewParams
        noTokensHistoryView.setIllustrationSize(emptyViewWidth, emptyViewWidth)
        val titleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        titleParams.topMargin = margin8
        titleParams.marginStart = margin48
        titleParams.marginEnd = margin48
        titleParams.gravity = Gravity.CENTER_HORIZONTAL
        noTokensHistoryView.titleLabel.layoutParams = titleParams
        val buttonParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, margin48)
        buttonParams.topMargin = margin24
        buttonParams.marginStart = margin32
        buttonParams.marginEnd = margin32
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL
        noTokensHistoryView.button.layoutParams = buttonParams
    }

    /**
     * Returns true and tells the user when the network is down, hiding any loader on the main
     * thread; callers use the result to stop early.
     */
    private fun showNoConnectionIfOffline(): Boolean {
        if (! ChatActionController.getInstance().isNetworkAvailable) {
            postToMainThread({
                LoaderPopupView.getInstance().hide()
            })
            ChatActionController.getInstance().showToast(ThemeHelper.getString("no_connection_found_services"))
            return true
        }
        return false
    }

    /**
     * The new adapter starts with six null rows, so the tab shows six empty cards until a real
     * list is applied.
     */
    private fun resetRecycler() {
        recycler.getRecycledViewPool().clear()
        setupAdapter()
    }

    /**
     * Assigns the list by reference and redraws everything, then reapplies layout params.
     */
    private fun updateAdapter(items: ArrayList<RewardRecord?>, type: HistoryType) {
        if (type == selectedCategoryId) {
            adapter.items = items
            adapter.historyType = type
            adapter.notifyDataSetChanged()

            applyLayoutParams()
        }
    }

    /**
     * Rebuilds the tab JSON from scratch. Each entry gets a localized title, order and id equal to
     * its index, its menuId, and isSelected, which is true only for index 0.
     */
    private fun buildTabs() {
        menuArray = JSONArray()
        menuIds = listOf(collectedKey, redeemedKey, expiredKey)
        val count = menuIds.size
        for (i in 0 until count) {
            val menu = menuIds[i]
            val tabItem = JSONObject()
            JsonUtils.putString(tabItem, "title", localize(menu))
            JsonUtils.putInt(tabItem, "order", i)
            JsonUtils.putInt(tabItem, "id", i)
            JsonUtils.putString(tabItem, "menuId", menu)
            JsonUtils.putObject(tabItem, "isSelected", false)
            if (i == 0) {
                JsonUtils.putObject(tabItem, "isSelected", true)
            }
            menuArray.put(tabItem)
        }
        val cellSpacing = dpToPx(16)
        val edgeMargin = dpToPx(16)

        // Widths come from three tabs, with 16dp between tabs and 16dp at the edges.
        tabView.computeItemWidth(count, cellSpacing, edgeMargin)
        tabView.setMenuArray(menuArray)
    }

    private fun setupAdapter() {
        adapter = HistoryAdapter()
        recycler.adapter = adapter
    }

    /**
     * The recycler is always set to the opposite visibility of the empty view.
     */
    private fun setEmptyViewVisible(visible: Boolean) {
        setRecyclerVisible(! visible)
        if (visible) {
            noTokensHistoryView.visibility = VISIBLE
        }
        else if (! visible) {
            noTokensHistoryView.visibility = GONE
        }
    }

    private fun setRecyclerVisible(visible: Boolean) {
        if (visible) {
            recycler.visibility = VISIBLE
        }
        else if (! visible) {
            recycler.visibility = GONE
        }
    }

    /**
     * Skips the call while a request is pending or when offline; otherwise shows a loader with a
     * 20000 timeout. Only a reply with success true and a data key opens the reward help with that
     * data; every reply hides the loader.
     */
    private fun getRewardInfo() {
        if (rewardRequest != null) {
            return
        }

        if (showNoConnectionIfOffline()) {
            return
        }

        LoaderPopupView.getInstance().showInPopupQueue({
            LoaderPopupView.getInstance().hide()
        }, 20000)
        rewardRequest = ServiceManager.getInstance().backupManager.getInfo { rewards: JSONObject? ->
            rewardRequest = null
            postToMainThread({
                LoaderPopupView.getInstance().hide()
                if (rewards != null) {
                    if (rewards.has("success") && rewards.optBoolean("success")) {
                        if (rewards.has("data")) {
                            val data: JSONObject? = rewards.optJSONObject("data")
                            ChatActionController.getInstance().showRewardHelp(true, data)
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the view tree: topView (holding tokenView) and the container (holding tabs, recycler
     * and empty view) go into this view. The container is added after topView, so it draws over
     * the header where they overlap.
     */
    override fun initContext(ctx: Context) {
        super.initContext(ctx)

        topView = IconView(ctx)
        topView.icon.scaleType = ImageView.ScaleType.CENTER_CROP
        topView.setImageResource(ThemeHelper.getThemedIcon("reward_top_bg"))

        addView(topView)

        tokenView = RewardBalanceView(ctx)
        tokenView.setButtonsHidden(true)
        tokenView.setExpiryHidden(true)

        topView.addView(tokenView)

        container = LinearLayout(ctx)
        container.orientation = LinearLayout.VERTICAL

        addView(container)

        val containerDrawable = GradientDrawable()
        containerDrawable.setColor(getColor("reward_bg"))
        // GradientDrawable reads the pairs as top-left, top-right, bottom-right, bottom-left, so
        // only the top corners get a 40px radius.
        containerDrawable.cornerRadii = floatArrayOf(40f, 40f, 40f, 40f, 0f, 0f, 0f, 0f)

        container.background = containerDrawable

        tabView = CategoryMenuView(ctx)
        tabView.setBackgroundColor(getColor("reward_bg"))
        tabView.selectionListener = this
        tabView.singleSelect = true
        container.addView(tabView)

        recycler = RecyclerView(ctx)
        val linearLayout = LinearLayoutManager(ctx)
        linearLayout.orientation = RecyclerView.VERTICAL
        recycler.layoutManager = linearLayout
        container.addView(recycler)

        // Footer tap handling. With items [r10, r11, r12, footer], the footer at index 3 is
        // removed and notified, then loadHistory(12, selected tab) asks for the page after r12. If
        // the last item is not the footer, the tap does nothing.
        recycler.addOnItemTouchListener(RecyclerTouchListener(ctx, recycler, object : RecyclerTouchListener.ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (view is ViewMoreFooter) {
                    if (adapter.items.size > 0) {
                        // drop the trailing "view more" footer and load the page after the last record
                        val record = adapter.items[adapter.items.size - 1]
                        if (record?.id == -1) {
                            val index = adapter.items.size - 1
                            adapter.items.remove(record)
                            adapter.notifyItemRemoved(index)
                        }
                        else {
                            return
                        }
                        // Because the adapter list is the tab cache, removing the footer here also
                        // removes it from the cache.
                        val last = adapter.items[adapter.items.size - 1]
                        val start = last?.id
                        if (start != null) {
                            loadHistory(start, selectedCategoryId)
                        }
                    }
                }
            }

            override fun onItemLongClick(view: View, position: Int) {}
        }))

        // Empty state, hidden at first, that setEmptyViewVisible shows when a load fails offline
        // or a tab has no records.
        noTokensHistoryView = ContactsPermissionView(ctx)
        noTokensHistoryView.setIllustrationResource(ThemeHelper.getThemedIcon("no_internet"))
        noTokensHistoryView.setTitleDescription(localize("no_token_history"), "")
        applyFont(noTokensHistoryView.titleLabel, 5, 16, getColor("navigation_title"))

        noTokensHistoryView.clearDescription()
        noTokensHistoryView.button.setText(localize("return_to_coins"))
        noTokensHistoryView.button.setCornerRadius(dpToPx(8))
        noTokensHistoryView.button.label.letterSpacing = 0.03f
        applyFont(noTokensHistoryView.button.label, 13, 17, getColor("white"))
        noTokensHistoryView.button.setOnTapListener {
            setNavigationFlag(true)
        }
        noTokensHistoryView.visibility = GONE
        container.addView(noTokensHistoryView)

        // The adapter and the tabs are set up before the first applyLayoutParams, which touches
        // every lateinit view.
        setupAdapter()
        buildTabs()
        setBackgroundColor(getColor("reward_bg"))
        applyLayoutParams()

        // onNotification handles this event with a Boolean availability flag.
        NotificationHub.addListener("NETWORK_CHANGE", this)
    }

    override fun onNavBarClick(id: Int, item: JSONObject?) {
        super.onNavBarClick(id, item)
        // Only nav bar id 31 starts the reward info request.
        if (id == 31) {
            getRewardInfo()
        }
    }

    /**
     * When the network comes back, reloads the selected tab through the -2 path, which uses the
     * cache if there is one. It also fetches the balance if the token card has no data yet.
     */
    override fun onNotification(event: String, obj: Any?) {
        super.onNotification(event, obj)
        if (event == "NETWORK_CHANGE") {
            if (obj is Boolean) {
                val isAvailable = obj
                if (isAvailable) {
                    loadHistory(-2, selectedCategoryId)
                    if (tokenView.data == null) {
                        getBalance()
                    }
                }
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        mNavigationView?.setTranslucentStatusBar(true)
    }

    /**
     * A total of "0" starts a fresh balance fetch instead of being shown, while a total such as
     * "150" goes straight to setAvailablePoints. Without a total key nothing changes.
     */
    override fun setData(rewards: JSONObject) {
        super.setData(rewards)
        if (rewards.has("total")) {
            if (rewards.optString("total") == "0") {
                getBalance()
            }
            else {
                val total = rewards.optString("total")
                tokenView.setAvailablePoints(total)
            }
        }
    }

    /**
     * A null item is ignored. Otherwise the recycler is reset first, so the old tab's rows vanish
     * even if no list follows. The check is on "id", but the type comes from "menuId"; buildTabs
     * sets both keys.
     */
    override fun onSelected(item: JSONObject?) {
        if (item == null) {
            return
        }

        resetRecycler()
        if (item.has("id")) {
            val itemId = item.optString("menuId")
            val historyType = HistoryType.Companion.fromMenuId(itemId)
            selectedCategoryId = historyType

            // Shows the recycler and hides the empty view before the tab's content is chosen.
            setEmptyViewVisible(false)
            setRecyclerVisible(true)
            when (historyType) {
                HistoryType.COLLECTED -> if (collectedItems.size > 0) {
                    updateAdapter(collectedItems, historyType)
                }
                else {
                    loadHistory(-2, historyType)
                }

                HistoryType.REDEEMED -> if (redeemedItems.size > 0) {
                    updateAdapter(redeemedItems, historyType)
                }
                else {
                    loadHistory(-2, historyType)
                }

                HistoryType.EXPIRED -> if (expiredItems.size > 0) {
                    updateAdapter(expiredItems, historyType)
                }
                else {
                    loadHistory(-2, historyType)
                }

            }
        }

        applyLayoutParams()
    }

    override fun viewWillDisappear(fromView: Boolean?) {
        super.viewWillDisappear(fromView)
        toggleStatusBar(false)
    }

    /**
     * Walks coins, then coins, then total; if any level is missing, nothing happens. The total is
     * passed to tokenView as {"total": total} on the main thread.
     */
    private fun getBalance() {
        ServiceManager.getInstance().backupManager.getBalanceAsync { coins: JSONObject? ->
            if (coins != null) {
                if (coins.length() > 0) {
                    if (coins.has("coins")) {
                        val purse = coins.optJSONObject("coins")
                        if (purse != null) {
                            if (purse.has("total")) {
                                val total = purse.optString("total")
                                postToMainThread({
                                    val d = JSONObject()
                                    JsonUtils.putString(d, "total", total)
                                    tokenView.setData(d)
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    // A start of -2 reuses the cached list of the group when there is one
    private fun loadHistory(start: Int, group: HistoryType) {
        // Logged-out users get no loading and no empty view.
        if (!Core.INSTANCE.isLoggedIn) {
            return
        }

        // Page requests check the network before anything else and show the empty view when
        // offline.
        if (start != -2 && showNoConnectionIfOffline()) {
            setEmptyViewVisible(true)
            return
        }

        // The -2 path answers from the cache with no request when the group has records. Otherwise
        // it checks the network, hides the recycler and requests the first page.
        if (start == -2) {
            if ((group === HistoryType.COLLECTED) && collectedItems.size > 0) {
                updateAdapter(collectedItems, group)
                return
            }

            if ((group === HistoryType.REDEEMED) && redeemedItems.size > 0) {
                updateAdapter(redeemedItems, group)
                return
            }

            if ((group === HistoryType.EXPIRED) && expiredItems.size > 0) {
                updateAdapter(expiredItems, group)
                return
            }
            if (showNoConnectionIfOffline()) {
                setEmptyViewVisible(true)
                return
            }
            setRecyclerVisible(false)
        }
        else LoaderPopupView.getInstance().showInPopupQueue({
            LoaderPopupView.getInstance().hide()
        }, 20000)
        setRecyclerVisible(true)
        // Locale.ROOT keeps the lowercase group name independent of the device language, for
        // example COLLECTED becomes collected.
        ServiceManager.getInstance().backupManager.getRewardsHistory(group.name.lowercase(Locale.ROOT), start) { history: JSONObject? ->
            postToMainThread({
                LoaderPopupView.getInstance().hide()
                // A null reply or one without data only hides the loader.
                if (history == null || !history.has("data")) {
                    return@postToMainThread
                }

                val data = history.optJSONArray("data")
                val count = history.optInt("count")
                if (data != null && data.length() > 0) {
                    val len = data.length()
                    for (i in 0..<len) {
                        val event = data.getJSONObject(i)
                        val id = event.optInt("id")
                        var desc = event.optString("desc")
                        val coins = event.optString("coins")
                        var time = event.optLong("timestamp")
                        // Records whose timestamp reads as 0 use their expiry value instead, if
                        // they have one.
                        if (time.toInt() == 0 && event.has("expiry")) {
                            time = event.optLong("expiry")
                        }
                        val record = RewardRecord(id, desc, coins, time)
                        // Records go into the group's cache whichever tab is selected now.
                        when (group) {
                            HistoryType.COLLECTED -> collectedItems.add(record)
                            HistoryType.REDEEMED -> redeemedItems.add(record)
                            HistoryType.EXPIRED -> expiredItems.add(record)
                        }
                    }

                    // a record with id -1 is the "view more" footer shown while more records remain
                    when (group) {
                        HistoryType.COLLECTED -> {
                            // Footer rule: if the server reports count 25 and the cache holds 10
                            // records, a footer is appended (size 11) so the user can load more;
                            // once the cache reaches 25, no footer is added.
                            if (collectedItems.size < count) {
                                val record = RewardRecord(-1, "", "", 0L)
                                collectedItems.add(collectedItems.size, record)
                            }
                            updateAdapter(collectedItems, group)
                        }

                        HistoryType.REDEEMED -> {
                            if (redeemedItems.size < count) {
                                val record = RewardRecord(-1, "", "", 0L)
                                redeemedItems.add(redeemedItems.size, record)
                            }
                            updateAdapter(redeemedItems, group)
                        }

                        HistoryType.EXPIRED -> {
                            if (expiredItems.size < count) {
                                val record = RewardRecord(-1, "", "", 0L)
                                expiredItems.add(expiredItems.size, record)
                            }
                            updateAdapter(expiredItems, group)
                        }
                    }
                }
                else if (group === selectedCategoryId) {
                    setRecyclerVisible(false)
                    setEmptyViewVisible(true)
                }
            })
        }
    }

    override fun viewWillAppear(animated: Boolean) {
        handleViewWillAppear(animated)
    }

    /**
     * Sets up a transparent nav bar with title and info button and turns on the status bar
     * handling. A non-animated appearance loads the collected tab, which shows only while
     * COLLECTED is selected.
     */
    fun handleViewWillAppear(inAnimation: Boolean) {
        super.viewWillAppear(inAnimation)
        mNavigationView.hideAllBars()
        mNavigationView.showNavigationBar()
        mNavigationView.showInfoOptionButton()
        mNavigationView.setColoredTitle(localize("coins_history"), -1)
        mNavigationView.navBar.setBackgroundColor(Color.TRANSPARENT)
        toggleStatusBar(true)

        if (!inAnimation) {
            loadHistory(-2, HistoryType.COLLECTED)
        }
    }

    /**
     * Rows with id -1 use the ViewMoreFooter type; every other row, including null placeholders,
     * uses a reward card.
     */
    inner class HistoryAdapter : RecyclerView.Adapter<HistoryViewHolder>() {

        private val emptyViewType: Int = 1
        private var normalViewType: Int = 0
        var items: ArrayList<RewardRecord?> = ArrayList()
        var historyType: HistoryType = HistoryType.COLLECTED

        /**
         * Six null placeholder rows, replaced when updateAdapter assigns a real list.
         */
        init {
            var i = 0
            while (i < 6) {
                items.add(null)
                i++
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
            if (viewType == emptyViewType) {
                val item = ViewMoreFooter(context)
                return HistoryViewHolder(item)
            }

            val item = RewardHistoryCardView(context)
            return HistoryViewHolder(item)
        }

        /**
         * Footer rows get no binding. A null placeholder is passed to the card as null data with
         * the current history type.
         */
        override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
            if (position < 0) {
                return
            }

            val record = items[position]
            if (record?.id != null && record.id == -1) {
                return
            }

            holder.itemCardView?.setType(historyType)
            holder.itemCardView?.setData(record)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            if (item?.id != null && item.id == -1) {
                return emptyViewType
            }

            return normalViewType
        }
    }

    /**
     * Keeps a typed reference to the row view: itemCardView stays null for footer holders, so
     * binding goes through safe calls.
     */
    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {

        var itemCardView: RewardHistoryCardView? = null
            private set
        private var loadingView: ViewMoreFooter? = null

        init {

            if (itemView is RewardHistoryCardView) {
                this.itemCardView = itemView
            }
            else if (itemView is ViewMoreFooter) {
                this.loadingView = itemView
            }
        }

    }
}
