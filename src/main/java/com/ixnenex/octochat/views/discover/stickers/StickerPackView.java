/*
 * Shows one sticker pack's detail screen: an icon, title and description header, price, purchase,
 * delete, download and progress controls, a grid of stickers and a license line, plus a bottom
 * redeem or subscribe bar for reward and VIP packs. Callers bind pack JSON through setPackageData,
 * which picks a rewards, VIP or priced layout, sets button visibility from purchase and download
 * state, and ends by calling layoutViews to size every child. Downloads go through the user
 * manager with a callback whose results are posted to the main thread and fed to updateProgress
 * and onDownloadFinished. Network, purchase and VIP events arrive as NotificationHub
 * notifications; purchase results and VIP refreshes rebind the current data.
 */
package com.ixnenex.octochat.views.discover.stickers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import analytics.EventTracker;

import com.android.billingclient.api.Purchase;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.backend.managers.StickerPackManager;
import com.ixnenex.octochat.billing.BillingClientLifecycle;
import com.ixnenex.octochat.core.cells.StickerCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.components.ShapedIconView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.GridSpacingDecoration2;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.RewardEngine.RewardBadgeView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.vip.VipPurchaseHandler;
import com.ixnenex.octochat.views.vip.VipView;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.utils.ApiUrls;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.listener.JsonObjectListener;
import app.rewards.RewardsManager;
import app.util.CommonUtils;
import app.util.PrefsStore;
import app.events2.NotificationHub;
import billing.BillingManager;
import ui.loader.ProgressRingView;
import widgets.ErrorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerPackView extends NavBarMenuView {

    private LinearLayout contentLayout;
    private ShapedIconView packIcon;
    private TextView titleText;
    private ThemedButton priceButton;
    private ThemedButton purchaseButton;
    private PrimaryButton actionButton;
    private IconButton downloadButton;
    private ProgressRingView progressButton;
    private RecyclerView stickerList;
    private FrameLayout iconContainer;
    private LinearLayout textLayout;
    private GridSpacingDecoration2 gridDecoration;
    private StickerAdapter adapter;
    private StaggeredGridLayoutManager gridLayoutManager;
    private FrameLayout buttonContainer;
    protected ErrorView loadingView;
    private TextView licenseText;

    // rewards vars
    private RewardBadgeView rewardBadge;
    /**
     * True when the bound pack's "type" is "REWARDS"; set on each bind and recomputed by
     * isRewardsPack() when the view first appears.
     */
    private boolean isRewardsPack;
    /**
     * isVipPack holds whether the current user is VIP, read from Core on each bind, while
     * isVipType holds whether the pack's "type" is "VIP"; layoutViews combines both to decide
     * whether the bottom bar takes space.
     */
    private boolean isVipPack, isVipType;
    private PrimaryButton redeemButton;
    private FrameLayout rewardContainer;
    private View rewardShadow;
    private GradientDrawable containerBackground;
    /**
     * Read from the pack's "is_redeemed" field and set to true after a successful redeem; once
     * true the bottom bar stops reserving space and viewWillAppear no longer asks the server for
     * reward details.
     */
    private boolean isRedeemed;
    private ImageView lockIcon;
    /**
     * Sent as the first event parameter when a download starts; stays null unless setCategoryName
     * is called.
     */
    public String categoryName;
    private TextView descriptionText;
    /**
     * True only when checkPackUpdate found a newer server version for a free or purchased pack; it
     * lets onDownloadClick proceed for a pack already flagged as downloaded and makes its
     * "downloaded" case start a new download.
     */
    private boolean downloading;
    /**
     * Only matters for VIP users: it decides whether the bottom button offers a way back to the
     * VIP screen and whether layoutViews reserves room for it.
     */
    protected boolean fromVipSubscription = false;
    /**
     * Handle of the purchase request in flight; the purchase callback clears it and
     * viewWillDisappear cancels it so a result cannot arrive after the screen is left.
     */
    private RequestHandle pendingCancellable;

    public StickerPackView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Holds the header (icon and texts) above the sticker grid; its top and bottom margins are
        // set in layoutViews to clear the toolbar and the license or bottom bar.
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);


        // The icon and the text column overlap in this FrameLayout; layoutViews gives the text
        // column a start margin of icon size plus two margins so it sits beside the icon.
        iconContainer = new FrameLayout(context);
        contentLayout.addView(iconContainer);


        packIcon = new ShapedIconView(context);
        packIcon.getIcon().setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconContainer.addView(packIcon);

        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        iconContainer.addView(textLayout);

        titleText = new TextView(context);
        titleText.setSingleLine(false);
        titleText.setMaxLines(2);
        // Title allows two lines, unlike the single-line default, so long pack names wrap rather
        // than cut.
        applyFont(titleText, 5, 22, getColor("text_color"));
        textLayout.addView(titleText);
        titleText.setGravity(Gravity.START);


        descriptionText = new TextView(context);
        descriptionText.setSingleLine(false);
        descriptionText.setMaxLines(2);
        applyFont(descriptionText, 6, 12, Color.GRAY);
        textLayout.addView(descriptionText);
        descriptionText.setGravity(Gravity.START);

        // In right-to-left layouts both texts are forced to right-to-left direction so
        // mixed-script names keep their reading order.
        if (isRtlLayout()) {
            titleText.setTextDirection(View.TEXT_DIRECTION_RTL);
            descriptionText.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        // All price and action controls stack in this one FrameLayout at the same place;
        // layoutViews shifts them with start margins and the bind step chooses which are visible.
        buttonContainer = new FrameLayout(context);
        textLayout.addView(buttonContainer);

        // The price button only displays text; it is made non-clickable here, each bind clears its
        // tap listener, and only the VIP layout gives it one.
        priceButton = new ThemedButton(context);
        priceButton.setClickable(false);
        applyFont(priceButton.getLabel(), 0, 16, getColor("primary_btn_text"));
        buttonContainer.addView(priceButton);

        // The action button is the delete button, styled in the delete color here; the rewards and
        // VIP layouts restyle it in blue.
        actionButton = new PrimaryButton(context);

        actionButton.setText(ThemeHelper.getString("delete_small"));
        actionButton.applyBorderedStyle(0, getColor("delete_button"), getColor("delete_button"));
        actionButton.setTextColors(getColor("delete_button"), getColor("delete_button"));
        buttonContainer.addView(actionButton);

        // Deleting always goes through a confirmation popup first.
        actionButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                confirmDelete();
            }
        });


        // Download button; its tap either starts a download, resumes showing progress, or finishes
        // a pack that is already complete, as onDownloadClick decides.
        downloadButton = new IconButton(context);
        int downloadIcon = ThemeHelper.getThemedIcon("download_icon");
        downloadButton.setIconResource(downloadIcon, 0);
        downloadButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                onDownloadClick();
            }
        });
        buttonContainer.addView(downloadButton);

        int darkThemeColor = getColor("gochat_blue");

        // Outlined purchase button drawn only with the blue color on a transparent fill, with an
        // 8dp corner radius.
        purchaseButton = new ThemedButton(context);
        purchaseButton.setText(localize("purchase"));
        purchaseButton.applyStyle(Color.TRANSPARENT, Color.TRANSPARENT, darkThemeColor, dpToPx(8));
        purchaseButton.setStroke(darkThemeColor);
        applyFont(purchaseButton.getLabel(), 13, 12, darkThemeColor);
        setLineHeight(purchaseButton.getLabel(), 16);
        purchaseButton.getLabel().setLetterSpacing(-.02f);


        // Does nothing before a pack is bound; a non-null billing result is then bound as the new
        // pack data through setPackageData, replacing this.data entirely.
        purchaseButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                JSONObject packData = getData();
                if (packData == null) return;
                pendingCancellable = BillingManager.getInstance().purchase(getContext(), packData, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject purchaseStatus) {
                        pendingCancellable = null;
                        if (purchaseStatus != null) {
                            setPackageData(purchaseStatus);
                        }
                    }
                });
            }
        });
        buttonContainer.addView(purchaseButton);

        // Progress ring sits where the download button sits and starts hidden; it is shown while a
        // download runs.
        progressButton = new ProgressRingView(context);
        buttonContainer.addView(progressButton);
        progressButton.hide();

        // Final layout
        Pair<Integer, Integer> result = getGridSpanCount();
        int spanCount = result.first;
        int cellSize = result.second;

        stickerList = new RecyclerView(context);
        gridLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        adapter = new StickerAdapter();
        adapter.setCellSize(cellSize);
        stickerList.setAdapter(adapter);
        stickerList.setLayoutManager(gridLayoutManager);

        // Spacing decoration with 16dp gaps including the outer edges; it keeps its own span
        // count, so it is replaced whenever the count changes.
        gridDecoration = new GridSpacingDecoration2(0, dpToPx(16), 0, dpToPx(16));
        gridDecoration.setIncludeEdge(true);
        gridDecoration.setSpanCount(spanCount);
        stickerList.addItemDecoration(gridDecoration);
        contentLayout.addView(stickerList);

        // License text is added to the root view, not to contentLayout, so it can sit at the
        // bottom of the screen below the grid.
        licenseText = new TextView(context);
        licenseText.setGravity(Gravity.CENTER);
        licenseText.setLetterSpacing(.03f);
        licenseText.setLineSpacing(4.0f, 1f);
        applyFont(licenseText, 0, 12, getColor("about_color"));
        addView(licenseText);

        // The shadow, reward container and redeem button are added to the root after the license,
        // so in this FrameLayout they draw on top of it.
        addRewardBadge();
        addRedeemButton();

        lockIcon = new ImageView(context);
        buttonContainer.addView(lockIcon);

        ThemeHelper.setIconWithTint(lockIcon, ThemeHelper.getThemedIcon("lock_icon"), getColor("white_icon"));
        lockIcon.setVisibility(INVISIBLE);

        // Added last so it covers every other child when shown; it carries the failure message for
        // loading stickers.
        loadingView = new ErrorView(context);
        loadingView.setFailureMessage(localize("could_not_load_stickers"));
        addView(loadingView);

        // Starting offline hides the content and any global loaders and shows the failure view;
        // starting online shows the content at once.
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            hideContentViews();
            LoaderPopupView.getInstance().hide();
            LabelContainerView.getInstance().hide();
            loadingView.show();
        } else {
            showContent();
            loadingView.hide();
        }


        // The network listener is registered once at creation, while the purchase and VIP
        // listeners are registered in viewWillAppear.
        NotificationHub.addListener("NETWORK_CHANGE", this);
    }

    /**
     * Computes columns from a 120dp cell limit and 36dp spacing. Example at density 3 on a 1080px
     * width: span 1080/360 = 3, and since that is at least 3 the cell is (1080 - 3*108)/3 = 252px.
     * On a 600px width the span is 1, so the cell falls back to half the width after side spacing:
     * (600 - 216)/2 = 192px.
     */
    protected Pair<Integer, Integer> getSpanCountOld() {

        int screenWidth = getScreenWidth(isPortrait());
        int spanCount;                  // number of spans
        int cellSize;                   // fixed width of cell
        final int SIDE_SPACING = 36;    // side spacing length
        int spanWidth = (screenWidth - 2 * dpToPx(SIDE_SPACING)) / 2; // available width of span
        int maxSpan = 120;               // max allowed size of cellSize

        spanCount = screenWidth / dpToPx(maxSpan);
        cellSize = (spanCount >= 3) ? ((screenWidth - spanCount * dpToPx(SIDE_SPACING)) / spanCount) // (width - 3 * 36) / 3
                : spanWidth; // (width - 2 * 36) / 2

        return new Pair<>(spanCount, cellSize);
    }

    /**
     * A rotation changes the usable width, so the span count is reapplied, the spacing decoration
     * is rebuilt with it, and all rows rebind; bound cells resize in onBindViewHolder because
     * their height no longer matches the new cell size.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Pair<Integer, Integer> result = getGridSpanCount();
        int spanCount = result.first;
        int cellSize = result.second;

        gridLayoutManager.setSpanCount(spanCount);
        stickerList.removeItemDecoration(gridDecoration);
        gridDecoration = new GridSpacingDecoration2(0, dpToPx(16), 0, dpToPx(16));
        gridDecoration.setIncludeEdge(true);
        gridDecoration.setSpanCount(spanCount);
        stickerList.addItemDecoration(gridDecoration);
        adapter.setCellSize(cellSize);
        adapter.notifyDataSetChanged();
    }

    /**
     * For nav bar id 10 the bound pack is shared under "stickers"; nothing happens before a pack
     * is bound.
     */
    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);
        switch (id) {
            case 10:
                if (this.data == null) return;
                ChatActionController.getInstance().shareNewsItem(this.data, "stickers");
                break;
        }
    }

    /**
     * For NETWORK_CHANGE the object is read as a Boolean: false hides the content and shows the
     * failure view, true hides it and runs refreshPurchases, which shows the content again once
     * packages are fetched. Every other notification goes to handlePurchaseEvent on the main
     * thread.
     */
    @Override
    public void onNotification(String name, final Object object) {
        super.onNotification(name, object);

        if (name != null && name.equalsIgnoreCase("NETWORK_CHANGE")) {

            if (!(Boolean) object) {
                hideContentViews();
                LoaderPopupView.getInstance().hide();
                loadingView.show();
            } else {
                loadingView.hide();
                refreshPurchases();
            }


        } else {
            postToMainThread(() -> handlePurchaseEvent(object, name));
        }

    }

    /**
     * Only the title color is reapplied; the other texts keep the colors set at creation.
     */
    @Override
    public void onThemeChanged(String themeId) {
        super.onThemeChanged(themeId);
        titleText.setTextColor(getColor("text_color"));
    }

    /**
     * Grid adapter over the pack's "content" array, which setPackageData assigns directly; every
     * cell is a square of cellSize pixels.
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        private int cellSize;
        JSONArray content;

        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {

            // Entries that are not objects or have an empty "path" are skipped without touching
            // the holder.
            JSONObject sticker = content.optJSONObject(position);

            String stickerPath = "";

            if (sticker != null) {
                stickerPath = sticker.optString("path");

                if (stickerPath.isEmpty()) return;

                // A cell is resized only when its height differs from the current size, which is
                // the case after rotation changed cellSize.
                if (holder.cellView.getCellHeight() != cellSize) {
                    holder.cellView.setSizeAndCenter(new Size(cellSize, cellSize), true);
                }

                holder.cellView.loadSticker(stickerPath);

            }

        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // New cells take the cell size in force when they are created.
            StickerCell cell = new StickerCell(parent.getContext());
            cell.setSizeAndCenter(new Size(cellSize, cellSize), true);
            return new StickerViewHolder(cell);
        }

        @Override
        public int getItemCount() {
            // Before the first bind content is null and the grid is empty.
            return (content == null) ? 0 : content.length();
        }

        public void setCellSize(int cellSize) {
            this.cellSize = cellSize;
        }

        /**
         * The cast in the constructor relies on onCreateViewHolder always passing a StickerCell.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {

            protected StickerCell cellView;

            public StickerViewHolder(View cellView) {
                super(cellView);
                this.cellView = (StickerCell) cellView;
            }
        }

    }


    // bind new data set here
    public void setPackageData(JSONObject data) {

        // Stored before anything else because setupRewardsLayout and later handlers read
        // this.data, not the parameter.
        this.data = data;

        JSONArray stickers;

        // A null pack skips all binding and goes straight to layoutViews, leaving the previous
        // texts and buttons as they were.
        if (data != null) {

            boolean isFreeSticker = true;

            String licenseContent = data.optString("license");
            licenseText.setText(licenseContent);
            String productId = data.optString("product_id");

            // With a "content" array the grid gets it and a fresh cell size, then the pack icon is
            // loaded from the "icon" value turned into an absolute discover URL.
            if (data.optJSONArray("content") != null) {
                adapter.content = data.optJSONArray("content");
                adapter.setCellSize(getGridSpanCount().second);
                adapter.notifyDataSetChanged();

                stickers = data.optJSONArray("content");

                String packIconUrl = data.optString("icon");
                String newIconUrl = CommonUtils.toAbsoluteDiscoverUrl(packIconUrl);

                if (!packIconUrl.isEmpty()) {

                    loadPackIcon(newIconUrl);

                } else if (stickers != null && stickers.length() > 0) {

                    JSONObject theFirstEmo = stickers.optJSONObject(0);

                    if (theFirstEmo != null) {
                        String icon = theFirstEmo.optString("path");
                        ApiUrls.resolveStickersUrl(icon);
                        loadPackIcon(newIconUrl);
                    }
                }
            }

            // Ownership is looked up by "product_id", while downloads and preferences are keyed by
            // "id".
            boolean isPurchased = ServiceManager.getInstance().chatListManager.hasPackage(productId);

            String packId = data.optString("id");

            // The delete, download and progress controls all start hidden and the lock icon is
            // removed; the chosen layout branch then shows what applies.
            downloadButton.hide();
            progressButton.hide();
            actionButton.hide();

            if (data != null && lockIcon != null) {
                lockIcon.setVisibility(GONE);
            }
            // The pack "type" picks the layout: "REWARDS" wins, then "VIP", and any other type is
            // a priced or free pack.
            isVipPack = Core.INSTANCE.isVIPUser();
            isVipType = data != null && "VIP".equals(data.optString("type"));

            isRewardsPack = data != null && "REWARDS".equals(data.optString("type"));

            priceButton.setOnTapListener(null);

            if (isRewardsPack) {

                setupRewardsLayout(packId, data, isPurchased);

            } else if (isVipType) {

                setupVipLayout(packId, data, isPurchased);

            } else {
                // A price of exactly "0" shows the localized free label. Otherwise the currency is
                // appended, so "1.99" with "USD" shows "1.99 USD", the pack counts as paid and
                // BillingManager.showPrice is handed the label and product id.
                String freePrice = data.optString("price");
                String currency = data.optString("currency");


                if (freePrice.equalsIgnoreCase("0")) {
                    freePrice = localize("free");

                } else {
                    if (!currency.isEmpty()) {
                        freePrice = freePrice + " " + currency;
                    }
                    isFreeSticker = false;
                }

                priceButton.setText(freePrice);
                if (!isFreeSticker) {
                    BillingManager.getInstance().showPrice(priceButton.getLabel(), productId);
                }

                // The purchase button shows only for a paid pack not yet owned;
                // updateDownloadState may still hide it when a download is running or allowed.
                purchaseButton.show();

                if (isPurchased || isFreeSticker) {
                    purchaseButton.hide();
                }

                // Download state is applied before the update check so that, when a newer version
                // exists, the check can bring back the download button and relabel the price
                // button as an update.
                updateDownloadState(packId, isFreeSticker, isPurchased);

                checkPackUpdate(data, isFreeSticker, isPurchased);
            }

            // Title comes from "name" and is replaced by the "en" value of "localization" when
            // that is not empty; the description works the same way with "localized_description".
            String title = data.optString("name");
            JSONObject localizedTitle = data.optJSONObject("localization");
            if (localizedTitle != null) {
                if (isRtlLayout()) {
                    localizedTitle.optString("ar").isEmpty();
                }
                String enTitle = localizedTitle.optString("en");
                if (!enTitle.isEmpty()) {
                    title = enTitle;
                }
            }
            titleText.setText(title);

            String description = data.optString("description");
            JSONObject localizedDescription = data.optJSONObject("localized_description");
            if (localizedDescription != null) {
                if (isRtlLayout()) {
                    localizedDescription.optString("ar").isEmpty();
                }
                String enDesc = localizedDescription.optString("en");
                if (!enDesc.isEmpty()) {
                    description = enDesc;
                }
            }

            // An empty description hides its view so the buttons move up under the title.
            if (!description.isEmpty()) {
                descriptionText.setVisibility(VISIBLE);
                descriptionText.setText(description);
            } else {
                descriptionText.setVisibility(GONE);
            }
        }
        // Runs on every bind, null or not, because the sizes depend on the pack type and on which
        // bottom bar is in use.
        layoutViews();


    }

    /**
     * GIF URLs go to the GIF loader; any other URL is loaded center-inside.
     */
    private void loadPackIcon(String packIconUrl) {
        if (ImageLoader.isGifUrl(packIconUrl)) {
            ImageLoader.loadGifNoListener(packIconUrl, packIcon.getIcon());
        } else {
            ImageLoader.loadCenterInside(packIconUrl, packIcon.getIcon());
        }
    }

    /**
     * The boolean preference keyed by pack id is the downloaded flag, set by onDownloadFinished
     * and removed when a download is cancelled. A flagged pack shows delete, an unflagged free or
     * owned pack shows download, and a "downloading" state in either case shows the ring and
     * starts the download again so this view gets progress callbacks. An empty pack id returns
     * with all three controls hidden.
     */
    private void updateDownloadState(String packId, boolean isFreeSticker, boolean isPurchased) {

        if (packId == null || packId.isEmpty()) return;

        boolean isStickerDownloaded = PrefsStore.getBoolean(packId);

        String downloadState = ServiceManager.getInstance().userManager.getDownloadState(packId);

        if (isStickerDownloaded) {

            if (downloadState != null && downloadState.equalsIgnoreCase("downloading")) {
                progressButton.show();
                purchaseButton.hide();
                startDownload(packId);
            } else {
                actionButton.show();
            }

        } else {

            if (downloadState != null && downloadState.equalsIgnoreCase("downloading")) {
                // a download is already running: show its progress
                progressButton.show();
                purchaseButton.hide();
                startDownload(packId);
            } else if (isFreeSticker || isPurchased) {
                downloadButton.show();

                purchaseButton.hide();

            }
        }
        // else not show download button
    }

    /**
     * Compares the server "version" with the copy saved under "STICKER_PACK_DETAIL_" plus the pack
     * id. Example: saved 2, server 3 on a free or owned pack shows the download button, relabels
     * the price as an update and sets the downloading flag. With no saved copy or no saved version
     * no update is offered; a missing server version reads as 0.
     */
    private void checkPackUpdate(JSONObject data, boolean isFreeSticker, boolean isPurchased) {

        downloading = false;
        int updatedVersion = data.optInt("version");
        JSONObject localData = JsonUtils.parseJsonObject(PrefsStore.getString("STICKER_PACK_DETAIL_" + data.optString("id")));

        if (localData != null && localData.has("version") && localData.optInt("version") < updatedVersion) { // backend version is latest, update available

            if (isFreeSticker || isPurchased) {
                downloadButton.show();
                priceButton.setText(ThemeHelper.getString("update"));
                downloading = true;
            }
        }
    }

    /**
     * The negative choice only closes the popup; the positive one deletes the pack.
     */
    private void confirmDelete() {
        PopupFactory factory = PopupFactory.create(context)
                .setTexts(localize("delete_sticker_pack_title"),
                        localize("delete_sticker_pack_desc"),
                        localize("delete_small"), localize("cancel_small"))
                .setPositiveColor(getColor("delete_button"))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem btn) {
                        deletePack();
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem btn) {

                    }
                });

        PopupOverlay.getInstance().showAttachment(factory.build());
    }

    /**
     * Only a pack flagged as downloaded is deleted; after that the delete button is swapped for
     * the download button and the delete event is tracked with the pack id.
     */
    private void deletePack() {
        if (data == null) return;

        if (this.data.has("id")) {

            boolean markDeleted = false;
            String packId = this.data.optString("id");

            if (PrefsStore.getBoolean(packId)) {
                ServiceManager.getInstance().userManager.deletePackWithPermission(this.data);

                markDeleted = true;
            }

            if (markDeleted) {
                showDeletedState();

                ArrayList<String> args = new ArrayList<>();
                args.add(packId);
                EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY_SETTINGS_DELETE", args.toArray(new String[args.size()]));
            }
        }
    }

    private void showDeletedState() {
        actionButton.hide();
        downloadButton.show();
    }

    /**
     * Marks the pack as downloaded under its id and asks the user manager to save the pack detail;
     * it reads data, so it must only run while a pack is bound.
     */
    private void onDownloadFinished() {
        progressButton.hide();
        actionButton.show();

        PrefsStore.putBoolean(data.optString("id"), true);

        ServiceManager.getInstance().userManager.saveStickerPackDetail(data.optString("id"));
    }

    private void onDownloadClick() {

        // nothing to do without data, or when the pack is downloaded and has no update
        String packId = "";

        if (data == null || !data.has("id") || (PrefsStore.getBoolean(data.optString("id")) && !downloading)) {
            return;
        }

        packId = data.optString("id");

        // The state comes from the user manager for this pack id.
        String downloadState = ServiceManager.getInstance().userManager.getDownloadState(data.optString("id"));

        // The buttons swap before the state is checked; a null state is handled as not
        // downloaded, so a download starts.
        downloadButton.hide();
        progressButton.show();

        if (downloadState == null) downloadState = "not_downloaded";
        // States other than the three handled cases change nothing beyond the button swap above.
        switch (downloadState) {
            case "not_downloaded":

                startDownload(packId);
                ArrayList<String> args = new ArrayList<>();
                args.add(categoryName); // category
                args.add(packId); // id
                EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY_ID_DOWNLOAD", args.toArray(new String[args.size()]));
                break;

            case "downloading":

                // A pack still downloading reports its progress to the ring; a progress of 100 or
                // more finishes it at once.
                int progress = ServiceManager.getInstance().userManager.getDownloadProgress(packId);
                if (progress < 100) {
                    updateProgress(packId, progress);
                } else {
                    onDownloadFinished();
                }
                break;

            case "downloaded":

                // A finished pack with an update pending is downloaded again; otherwise it is
                // simply marked as finished.
                if (downloading) {
                    startDownload(packId);
                    break;
                }
                onDownloadFinished();
                break;
        }
    }

    /**
     * Hides the content, shows the loader, asks billing for fresh purchases and refetches the
     * package list. The fetched array is not used: the callback moves to the main thread and
     * rebinds the current data, so the ownership lookup in setPackageData sees the new list, then
     * shows the content again.
     */
    public void refreshPurchases() {
        hideContentViews();
        LoaderPopupView.getInstance().showOnMainThread(null);
        App.instance.getBillingLifecycle().refreshPurchases();

        ServiceManager.getInstance().chatListManager.fetchPackages(new JsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray result) {
                postToMainThread(this::applyRefresh);
            }

            private void applyRefresh() {
                LoaderPopupView.getInstance().hide();
                setPackageData(data);
                showContent();
            }

        });
    }

    /**
     * Needs both "reward_id" and "id"; otherwise it returns and the content stays as it is. The
     * reward details response is passed through onRewardRefreshed to the main thread, where
     * onRefreshResponse enables or disables the redeem button.
     */
    private void redeemReward() {
        String rewardId = data.optString("reward_id", "");
        String packId = data.optString("id", "");

        if (rewardId.isEmpty() || packId.isEmpty()) return;

        hideContentViews(); // hide normal content views

        LoaderPopupView.getInstance().showOnMainThread(null);

        ServiceManager.getInstance().backupManager.getRewardDetailsForItem(rewardId, packId, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                onRewardRefreshed(response);
            }
        });
    }

    /**
     * Reward packs show no purchase or price button and restyle delete in blue. Once redeemed, the
     * bottom bar is hidden and the pack is handled as free for download and update state. Until
     * then the download button is hidden and the bar shows the cost: with price "50" the "$count"
     * placeholder in both texts becomes "50". Tapping redeem calls redeemWithServer.
     */
    private void setupRewardsLayout(String packId, JSONObject data, boolean isPurchased) {

        isRedeemed = this.data.has("is_redeemed") && this.data.optBoolean("is_redeemed");

        this.purchaseButton.hide();
        actionButton.applyBorderedStyle(0, getColor("gochat_blue"), getColor("gochat_blue"));
        actionButton.setTextColors(getColor("gochat_blue"), getColor("gochat_blue"));
        actionButton.setLabelFont(13, 12, getColor("gochat_blue"));
        this.priceButton.hide();


        if (redeemButton != null) {

            if (isRedeemed) {
                // hide redeem button
                redeemButton.hide();
                rewardBadge.hide(); // hide badge

                // hide containers
                rewardContainer.setVisibility(GONE);
                rewardShadow.setVisibility(GONE);

                // redeemed
                updateDownloadState(packId, true, isPurchased);

                checkPackUpdate(data, true, isPurchased); // package update
            } else {

                String price = data.optString("price"); // coins value

                this.downloadButton.hide();
                rewardContainer.setVisibility(VISIBLE);
                rewardShadow.setVisibility(VISIBLE);
                rewardBadge.show();
                rewardBadge.setTitle(localize("coins_value").replace("$count", price));

                redeemButton.setLabelFont(18, 16, getColor("white"));

                redeemButton.setText(localize("reward_redeem_value").replace("$count", price));

                redeemButton.bringToFront();
                redeemButton.show();
                redeemButton.setOnTapListener(view1 -> redeemWithServer(packId, view1));
            }
        }
    }

    /**
     * VIP packs label the price button with the VIP text and make it open the VIP screen. For VIP
     * users the pack is handled as free, and the bottom button appears only when the screen came
     * from the VIP subscription, offering a way back. Other users see the lock icon and a
     * subscribe button; replacing every 'n' with 'N' turns a label such as "subscribe now" into
     * "subscribe Now".
     */
    private void setupVipLayout(String packId, JSONObject data, boolean isPurchased) {
        this.purchaseButton.hide();
        actionButton.applyBorderedStyle(0, getColor("gochat_blue"), getColor("gochat_blue"));
        actionButton.setTextColors(getColor("gochat_blue"), getColor("gochat_blue"));
        actionButton.setLabelFont(13, 12, getColor("gochat_blue"));

        this.priceButton.setLabelFont(18, 12, getColor("primary_btn_text"));
        this.priceButton.setText(localize("vip_label"));
        this.priceButton.setOnTapListener(this::openVipScreen);

        if (redeemButton != null && isVipPack) {

            if (!fromVipSubscription) {
                redeemButton.hide();
            } else {
                redeemButton.setLabelFont(18, 16, getColor("white"));

                redeemButton.setText(localize("back_to_vip"));

                redeemButton.show();
                redeemButton.setOnTapListener(this::backToVip);
            }

            updateDownloadState(packId, true, isPurchased);

            checkPackUpdate(data, true, isPurchased); // package update
        } else if (redeemButton != null) {

            this.downloadButton.hide();
            lockIcon.setVisibility(VISIBLE);

            redeemButton.setLabelFont(18, 16, getColor("white"));

            redeemButton.setText(localize("subscribe_now").replace('n', 'N'));

            redeemButton.show();
            redeemButton.setOnTapListener(this::subscribeNow);
        }
    }


    /**
     * The failure view is left alone here; showContent restores only the content and license, and
     * the bottom bar pieces come back through the next bind.
     */
    private void hideContentViews() {
        contentLayout.setVisibility(GONE);

        licenseText.setVisibility(GONE);

        if (redeemButton != null) {
            redeemButton.setVisibility(GONE);
        }

        if (lockIcon != null) {
            lockIcon.setVisibility(GONE);
        }

        if (rewardContainer != null) {
            rewardContainer.setVisibility(GONE);
        }

        if (rewardShadow != null) {
            rewardShadow.setVisibility(GONE);
        }

    }

    /**
     * Removes the bottom bar and marks the pack redeemed, then lays out again so the grid takes
     * back the bar's space.
     */
    private void onRedeemSuccess() {
        redeemButton.hide();
        rewardContainer.setVisibility(GONE);
        rewardShadow.setVisibility(GONE);
        rewardBadge.hide();
        isRedeemed = true;
        layoutViews();
    }

    /**
     * The loader is hidden and the pack is bound and shown again whether or not a response
     * arrives.
     */
    private void onRefreshResponse(JSONObject response) {

        // The status is read from data.header.status; the redeem button is enabled only for
        // "available", and a missing status leaves the button as it was.
        LoaderPopupView.getInstance().hide();
        if (response != null) {

            JSONObject headerData = null;

            JSONObject successData = response.optJSONObject("data");
            if (successData != null && successData.has("header")) {
                headerData = successData.optJSONObject("header");
            }

            if (headerData != null && headerData.has("status")) {
                String status = headerData.optString("status", "");
                redeemButton.setEnabledState(status.equals("available"));
            }
        }

        setPackageData(data);
        showContent();

    }

    /**
     * Success is read from the response's "success" boolean. On success the bar goes,
     * "is_redeemed" is written into the bound pack so later binds treat it as redeemed, the
     * download is started through onDownloadClick and the reward popup is shown. On failure the
     * server "message" is shown, but only when the response has one.
     */
    private void onRedeemResult(JSONObject data, RewardsManager backupManager) {
        LoaderPopupView.getInstance().hide();

        boolean isSuccess = false;

        if (data != null && data.has("success")) {
            isSuccess = data.optBoolean("success");
        }

        if (isSuccess) {
            onRedeemSuccess();

            JsonUtils.putObject(this.data, "is_redeemed", true);

            onDownloadClick(); // download pack

            ChatActionController.getInstance().showRewardPopup(backupManager.extractRedeemData(data, "stickers"), false, false, null);

        } else {
            if (data != null && data.has("message")) {
                String body;
                body = localize("failed_to_redeem_error");

                if (data != null && data.has("message")) {
                    body = data.optString("message");
                }

                ChatActionController.getInstance().showRedeemFailure(body);
            }
        }
    }

    /**
     * Shows the loader and redeems with the pack's "reward_id"; the response goes to the main
     * thread through onRedeemResponse.
     */
    private void redeemWithServer(String packId, BaseView view) {
        LoaderPopupView.getInstance().showOnMainThread(null);

        RewardsManager backupManager = ServiceManager.getInstance().backupManager;
        backupManager.redeemReward(this.data.optString("reward_id"), packId, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                onRedeemResponse(backupManager, data);
            }
        });
    }

    /**
     * Goes to the VIP screen already in the navigation stack if there is one; otherwise opens the
     * VIP list with "Stickers" as its source. Nothing happens without a navigation view.
     */
    private void openVipScreen(BaseView baseView) {
        if (mNavigationView != null) {
            BaseView allOffersView = mNavigationView.findViewByClass(VipView.class);
            if (allOffersView != null) {
                setNavigationViewItem(allOffersView, true);
            } else {
                ChatActionController.getInstance().showVipList("Stickers", null);
            }
        }
    }

    /**
     * Only moves back when a VIP screen is already in the navigation stack.
     */
    private void backToVip(BaseView baseView) {
        if (mNavigationView != null) {
            BaseView allOffersView = mNavigationView.findViewByClass(VipView.class);
            if (allOffersView != null) {
                setNavigationViewItem(allOffersView, true);
            }
        }
    }

    /**
     * Setting awaitingPurchase lets purchase events for other product ids pass the filter in
     * handlePurchaseEvent, since a VIP subscription has its own product id.
     */
    private void subscribeNow(BaseView view) {
        EventTracker.trackVipSubscription("Stickers", "subscribe_now");

        awaitingPurchase = true;
        VipPurchaseHandler.getInstance().restorePurchases(getContext());
    }

    private boolean awaitingPurchase = false;

    /**
     * Events are filtered to this pack while no subscription is awaited: a String value must equal
     * "product_id", and a Purchase must map to that product id. Other value types, and events with
     * no pack bound, pass through.
     */
    private void handlePurchaseEvent(Object value, String name) {


        if (data != null) {
            String packId = data.optString("product_id");

            if (value instanceof String && !packId.equals(value) && !awaitingPurchase) {
                return; // event is for another product
            }

            if (value instanceof Purchase) {
                Purchase purchase = (Purchase) value;
                String eventPackId = App.instance.getBillingLifecycle().getProductId(purchase);

                if (!awaitingPurchase && !packId.equals(eventPackId)) {
                    return; // event is for another product
                }
            }
        }

        if (name == null || name.isEmpty()) {
            return;
        }

        // Notification names outside these cases are ignored.
        switch (name) {
            case "PURCHASE_NOT_ACKNOWLEDGED":
                // hide loader
                LabelContainerView.getInstance().hide();
                break;

            case "PURCHASE_COMPLETED":
                // hide loader
                LabelContainerView.getInstance().hide();


                // A VIP purchase shows the welcome and refreshes VIP and ads when the user is
                // already VIP, otherwise a thank-you; any other purchase is recorded so the
                // ownership lookup in setPackageData finds it.
                if (value instanceof Purchase) {

                    BillingClientLifecycle billingManager = App.instance.getBillingLifecycle();
                    Purchase purchase = (Purchase) value;

                    if (billingManager.isVip(purchase)) {
                        if (Core.INSTANCE.isVIPUser()) {
                            VipPurchaseHandler.getInstance().showVipWelcome();
                            App.instance.refreshVipAndAds();
                        } else {
                            VipPurchaseHandler.getInstance().showSubscriptionThanks();
                        }

                    } else {
                        String productId = App.instance.getBillingLifecycle().getProductId(purchase);
                        ServiceManager.getInstance().chatListManager.addPurchase(productId, purchase);
                    }
                }

                // The rebind comes after recording the purchase so the buttons reflect ownership,
                // and a pack now owned starts downloading at once.
                setPackageData(this.data);

                if (ServiceManager.getInstance().chatListManager.hasPackage(data.optString("product_id"))) {
                    onDownloadClick();
                }

                break;
            case "PURCHASE_CANCELLED":
                // hide loader
                LabelContainerView.getInstance().hide();

                break;
            case "PURCHASE_OWNED":
                // hide loader
                LabelContainerView.getInstance().hide();

                setPackageData(this.data);

                break;


            case "VIP_REFRESH": // update price button
            {
                setPackageData(this.data);
            }
            break;

        }
    }


    /**
     * Sizes every child from dp values on each bind. The bottom bar reserves space for an
     * unredeemed reward pack, and for a VIP pack either when a VIP user came from the subscription
     * or when a non-VIP user sees it while ApiUrls.featureEnabled is false.
     */
    private void layoutViews() {
        int avatarSize = dpToPx(124);
        int imageSize = dpToPx(124);
        int padding = dpToPx(10);
        int margin = dpToPx(16);
        int buttonSize = dpToPx(32);
        int targetPurchaseHeight = dpToPx(30);
        int iconBoxSize = dpToPx(24);

        int textHeight = dpToPx(20);
        int freeWidth = dpToPx(76);
        int redeemHeight = dpToPx(50);
        int containerHeight = redeemHeight + 2 * margin;
        int badgeSize = dpToPx(18);

        // whether the bottom redeem / subscribe button takes space
        boolean isRedeemEnabled = (isRewardsPack && !isRedeemed)
                || ((isVipPack) ? isVipType && fromVipSubscription : isVipType && !ApiUrls.featureEnabled);

        // The license area is 32dp plus the measured license height. Example at density 3 with a
        // 40px license: 96 + 40 = 136px, and with the bar the content's bottom margin becomes 136
        // + 150 + 48 = 334px.
        licenseText.measure(0, 0);
        int freeHeight = dpToPx(32) + licenseText.getMeasuredHeight();

        FrameLayout.LayoutParams saveLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        saveLP.gravity = Gravity.CENTER_HORIZONTAL;
        int toolbarHeight = dpToPx(56);
        saveLP.topMargin = toolbarHeight;
        saveLP.bottomMargin = (isRedeemEnabled) ?
                freeHeight + redeemHeight + margin
                : freeHeight;
        contentLayout.setLayoutParams(saveLP);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        iconContainer.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(imageSize, imageSize);
        iconLp.setMarginStart(margin);
        iconLp.topMargin = margin;
        packIcon.setLayoutParams(iconLp);
        packIcon.setBorderedCircle(avatarSize, avatarSize - 2 * margin, 0, getColor("attachment_container_bg"), dpToPx(2));

        FrameLayout.LayoutParams textLayoutLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text column starts after the 124dp icon and two 16dp margins, at 156dp.
        textLayoutLp.setMarginStart(margin * 2 + imageSize);
        textLayoutLp.topMargin = margin;
        textLayout.setLayoutParams(textLayoutLp);

        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.setMarginEnd(margin);
        titleText.setLayoutParams(titleLp);

        LinearLayout.LayoutParams descriptionLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionLp.topMargin = dpToPx(2);
        descriptionLp.setMarginEnd(margin);
        descriptionText.setLayoutParams(descriptionLp);

        LinearLayout.LayoutParams buttonContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonContainerLp.topMargin = dpToPx(8);
        buttonContainer.setLayoutParams(buttonContainerLp);


        // Price width is the measured label plus 32dp, so a 60px label at density 3 gives 156px;
        // VIP packs use a fixed 76dp instead.
        priceButton.getLabel().measure(0, 0);
        int text3Width = priceButton.getLabel().getMeasuredWidth();
        text3Width += margin * 2;

        if (isVipType) {
            text3Width = freeWidth;
        }

        FrameLayout.LayoutParams priceLp = new FrameLayout.LayoutParams(text3Width, buttonSize);
        priceLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        priceButton.setLayoutParams(priceLp);
        priceButton.setTextGravity(Gravity.CENTER);

        // Download, progress and delete start 10dp after the price button, except for reward
        // packs, whose price button is hidden, where they start at the edge.
        int leftSpace = (isRewardsPack) ? 0 : text3Width + padding; // price button width + padding

        FrameLayout.LayoutParams downloadLp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        downloadLp.setMarginStart(leftSpace);
        downloadLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        downloadButton.setLayoutParams(downloadLp);

        downloadButton.layoutIconFlipped(iconBoxSize, iconBoxSize, Gravity.CENTER, false);

        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        progressLp.setMarginStart(leftSpace);
        progressLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        progressButton.setLayoutParams(progressLp);

        progressButton.setRingDimensions(32, 3, 4);
        progressButton.setCirclePaintColor(Color.TRANSPARENT);

        // Remaining width uses the portrait screen width. Example at density 3: 1080 - 96 - 372 -
        // 156 - 27 = 429px, so the 228px purchase button fits, and the 300px delete button fits
        // within 429 - 24 = 405px.
        int screenWidth = getScreenWidth(true);
        int remainingWidth = screenWidth - margin * 2 - imageSize - text3Width - dpToPx(9);

        int rightPadding = dpToPx(8);
        if (remainingWidth < freeWidth) {
            freeWidth = remainingWidth;
        }

        FrameLayout.LayoutParams purchaseLp = new FrameLayout.LayoutParams(freeWidth, targetPurchaseHeight);
        purchaseLp.setMarginStart(text3Width + rightPadding);
        purchaseLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        purchaseButton.setLayoutParams(purchaseLp);

        int leftOverWidth = remainingWidth - rightPadding;

        int actionButtonWidth = dpToPx(100);

        // On narrow screens the delete button shrinks to the leftover width; VIP packs always get
        // 76dp.
        if (leftOverWidth < actionButtonWidth) {
            actionButtonWidth = leftOverWidth;
        }

        if (isVipType) {
            actionButtonWidth = dpToPx(76);
        }
        FrameLayout.LayoutParams actionLp = new FrameLayout.LayoutParams(actionButtonWidth, buttonSize);
        actionLp.setMarginStart(leftSpace);
        actionLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        actionButton.setLayoutParams(actionLp);

        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listLp.topMargin = margin;
        listLp.setMarginStart(margin);
        listLp.setMarginEnd(margin);
        stickerList.setLayoutParams(listLp);

        // The failure view starts below the 56dp toolbar.
        FrameLayout.LayoutParams loadingLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        loadingLp.setMargins(0, dpToPx(56), 0, padding);
        loadingView.setLayoutParams(loadingLp);

        FrameLayout.LayoutParams licenseLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, freeHeight);
        licenseLp.gravity = Gravity.BOTTOM;
        licenseLp.setMarginStart(margin);
        licenseLp.setMarginEnd(margin);
        // With the bottom bar in use the license sits above it instead of at the bottom edge.
        licenseLp.bottomMargin = (isRedeemEnabled) ? redeemHeight + margin
                : 0;
        licenseText.setGravity(Gravity.CENTER);
        licenseText.setLayoutParams(licenseLp);

        int buttonHeight = redeemHeight;

        if (redeemButton != null && isRedeemEnabled) {

            FrameLayout.LayoutParams redeemLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    buttonHeight);
            redeemLp.gravity = Gravity.BOTTOM;
            redeemLp.setMargins(iconBoxSize, 0, iconBoxSize, margin);
            redeemButton.setLayoutParams(redeemLp);
        }

        // The lock sits 16dp after the price button.
        FrameLayout.LayoutParams lockLp = new FrameLayout.LayoutParams(iconBoxSize, iconBoxSize);
        lockLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        lockLp.setMarginStart(text3Width + margin);
        lockIcon.setLayoutParams(lockLp);

        // The reward container spans the button height plus two margins, 50 + 32 = 82dp, and the
        // shadow behind it is 115dp tall.
        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                containerHeight);
        containerLp.gravity = Gravity.BOTTOM;
        rewardContainer.setLayoutParams(containerLp);

        FrameLayout.LayoutParams shadowLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(115));
        shadowLp.gravity = Gravity.BOTTOM;
        rewardShadow.setLayoutParams(shadowLp);

        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeLp.topMargin = dpToPx(12);
        rewardBadge.setLayoutParams(badgeLp);
    }

    /**
     * Only progress for the bound pack id, compared case-insensitively, is applied; reaching 100
     * hides the download button and finishes the download.
     */
    private void updateProgress(String packId, int progress) {
        if (data != null && data.optString("id").equalsIgnoreCase(packId)) {
            progressButton.setProgress(progress);
            if (progress >= 100) {
                downloadButton.hide();
                onDownloadFinished();
            }
        }
    }


    /**
     * Builds the bottom bar background: a gradient from the redeem shadow color at the bottom to
     * transparent at the top, and above it a container whose two top corners are rounded by 20dp,
     * since the first four radii cover the top-left and top-right corners. The badge goes into the
     * header text column, below the buttons.
     */
    private void addRewardBadge() {
        int containerRadius = dpToPx(20);
        // add background behind redeem container
        rewardShadow = new View(getContext());

        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{
                        getColor("redeem_shadow"), // start
                        0x00000000 // end
                });

        rewardShadow.setBackground(gradientDrawable);
        addView(rewardShadow);
        rewardShadow.setVisibility(View.GONE);

        // add reward container
        rewardContainer = new FrameLayout(getContext());
        containerBackground = new GradientDrawable();
        containerBackground.setColor(getColor("app_bg"));

        containerBackground.setCornerRadii(new float[]{containerRadius, containerRadius, containerRadius, containerRadius, 0, 0, 0, 0});

        rewardContainer.setBackground(containerBackground);
        addView(rewardContainer);
        rewardContainer.setVisibility(View.GONE);


        // add badge
        rewardBadge = new RewardBadgeView(getContext());
        rewardBadge.setVisibility(View.GONE);
        textLayout.addView(rewardBadge);

        int backgroundColor = getColor("reward_badge_bg");
        rewardBadge.setBadgeBackground(backgroundColor, dpToPx(30));

        int rewardsIcon = ThemeHelper.getThemedIcon("rewards_badge_icon");

        rewardBadge.setImageResource(rewardsIcon);
    }

    /**
     * The redeem button is added straight to the root and stays hidden until a rewards or VIP
     * layout shows it.
     */
    private void addRedeemButton() {
        boolean vip = ApiUrls.featureEnabled;

        redeemButton = new PrimaryButton(getContext());

        addView(redeemButton);

        redeemButton.hide(); // init view hide
    }

    /**
     * Restores only the content and license; the bottom bar and lock come back through the layout
     * chosen on the next bind.
     */
    private void showContent() {
        contentLayout.setVisibility(VISIBLE);

        licenseText.setVisibility(VISIBLE);

    }

    /**
     * Tablets may rotate. On first appearance only, the purchase and VIP listeners are registered
     * and data is loaded: unredeemed reward packs fetch reward details, reward packs already
     * redeemed load nothing, and every other pack refreshes purchases.
     */
    @Override
    public void viewWillAppear(Boolean reappearing) {
        super.viewWillAppear(reappearing);

        if (isTablet())
            applyAutoRotation();

        if (!reappearing) {
            NotificationHub.addListener("PURCHASE_COMPLETED", this);
            NotificationHub.addListener("PURCHASE_CANCELLED", this);
            NotificationHub.addListener("PURCHASE_OWNED", this);
            NotificationHub.addListener("PURCHASE_NOT_ACKNOWLEDGED", this);
            NotificationHub.addListener("VIP_REFRESH", this);

            if (isRewardsPack()) {
                if (!isRedeemed) {
                    redeemReward();
                }
            } else {
                // perform refresh
                refreshPurchases();

            }
        }

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();

        mNavigationView.showShareButton();
        mNavigationView.setTitleWithFlag(localize("stickers_market"), true);
        mNavigationView.setTitleFont(8, 20);

    }

    /**
     * The pending purchase request is cancelled on every disappearance, while listeners are
     * removed only when the view is not coming back.
     */
    @Override
    public void viewWillDisappear(Boolean reappearing) {
        super.viewWillDisappear(reappearing);

        if (pendingCancellable != null) {
            pendingCancellable.cancel();
            pendingCancellable = null;
        }

        if (!reappearing) {
            NotificationHub.removeListener(this);
        }
    }

    /**
     * Rewrites the field from the bound data as a side effect, so later layout sees the same
     * answer; with no pack bound it is false.
     */
    private boolean isRewardsPack() {
        isRewardsPack = data != null && "REWARDS".equals(data.optString("type", ""));

        return isRewardsPack;
    }

    /**
     * The reward details callback is moved to the main thread because it updates views.
     */
    private void onRewardRefreshed(JSONObject response) {
        postToMainThread(() -> {
            onRefreshResponse(response);
        });
    }

    /**
     * The redeem callback is moved to the main thread because it updates views and shows popups.
     */
    private void onRedeemResponse(RewardsManager backupManager, JSONObject data) {
        postToMainThread(() -> {
            onRedeemResult(data, backupManager);
        });

    }

    private void startDownload(String packId) {
        // Progress callbacks run on the main thread and go through updateProgress, which finishes
        // the download at 100. A denied permission removes the downloaded flag and puts the
        // download button back in place of the ring.
        StickerPackManager.StickerCallback callback = new StickerPackManager.StickerCallback() {
            @Override
            public void onProgress(String packId, int progress) {
                postToMainThread(() -> onProgressChanged(packId, progress));
            }

            @Override
            public void onPermissionDenied() {
                postToMainThread(() -> onDownloadCancelled(packId));
            }

            @Override
            public void onPackDownloaded(String message) {
                postToMainThread(() -> onDownloadError(packId));
            }

            private void onDownloadCancelled(String packId) {
                PrefsStore.remove(packId);
                downloadButton.show();
                progressButton.hide();
            }

            private void onDownloadError(String packId) {
                showDownloadError();
                PrefsStore.remove(packId); // drop the downloaded flag
                downloadButton.show();
                progressButton.hide();
            }

            private void onProgressChanged(String packId, int progress) {
                updateProgress(packId, progress);
            }
        };

        // The manager is handed the whole bound pack, not only its id.
        ServiceManager.getInstance().userManager.downloadPackWithPermission(data, callback);
    }

    /**
     * Retry runs onDownloadClick again; cancel puts the download button back in place of the ring.
     */
    protected void showDownloadError() {
        PopupFactory factory = PopupFactory.create(this.context)
                .setTexts(localize("unable_to_download"), localize("try_again_later"),
                        localize("retry_en"), localize("cancel"))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem button) {
                        onDownloadClick();
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem button) {
                        progressButton.hide();
                        downloadButton.show();
                    }
                });

        PopupOverlay.getInstance().showAttachment(factory.build());
    }

    /**
     * Used only in the download event parameters.
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;

    }
    /**
     * Read during setPackageData and layoutViews, so it takes effect on the next bind.
     */
    public void setFromVIPSubscription(boolean fromVIPSubscription) {
        this.fromVipSubscription = fromVIPSubscription;
    }


}
