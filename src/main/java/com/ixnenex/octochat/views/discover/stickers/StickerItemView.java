/*
 * Shows one sticker pack as a card in a discover list, with an icon, a title, a price line and one
 * action widget chosen from the pack JSON and its download or purchase state. initContext builds
 * every child view once, and layoutViews3 positions them. setData then fills the text and icon,
 * hides all action widgets, shows one of them and lays the card out again. A download tap goes
 * through onDownloadTap, which reads the user manager's download state and either marks the pack
 * done, shows its progress or calls startDownload, whose callbacks post back to the main thread.
 * The pack JSON in data, a PrefsStore boolean keyed by the pack id, and widget visibility form the
 * shared state; a purchase goes through BillingManager, and the JSON it returns is fed back into
 * setData.
 */
package com.ixnenex.octochat.views.discover.stickers;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.util.CommonUtils;
import app.util.PrefsStore;

import billing.BillingManager;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.backend.managers.StickerPackManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ShapedIconView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.RewardEngine.RewardBadgeView;
import com.ixnenex.octochat.views.discover.DiscoverCardView;
import com.ixnenex.utils.ApiUrls;
import ui.loader.ProgressRingView;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerItemView extends DiscoverCardView {
    protected TextView titleLabel;
    protected TextView priceLabel;
    protected ShapedIconView stickerCard;
    protected LinearLayout textContainer;
    protected View separator;
    protected IconButton downloadButton;
    protected ThemedButton purchaseButton;
    protected ImageView checkIcon;
    protected ProgressRingView downloadProgress;
    /**
     * Holds the handle returned by BillingManager.purchase; the purchase listener sets it back to
     * null when it fires.
     */
    protected RequestHandle pendingPurchase;
    protected ImageView lockIcon;
    protected RewardBadgeView rewardsBadge;
    /**
     * Set only in setData, from a "type" of "REWARDS"; layoutViews3 reads it to size the check
     * icon, so before setData runs it is false and the larger size is used.
     */
    boolean isRewards = false;
    /**
     * Taken from "is_redeemed" in setData, default false; an unredeemed rewards pack gets the coin
     * badge instead of another action.
     */
    boolean isRedeemed = false;

    /**
     * Sent as the first value of the download click event; it stays null if setCategoryName is
     * never called.
     */
    public String categoryName;

    public void setCategoryName(String name) {
        categoryName = name;
    }

    public StickerItemView(@NonNull Context context) {
        super(context);
    }

    /**
     * Later addView calls are drawn on top, and the check, progress ring, lock and badge all share
     * the end slot; they start hidden so that setData decides which one shows.
     */
    @Override
    protected void initContext(Context context) {
        this.context = context;

        stickerCard = new ShapedIconView(context);
        stickerCard.getIcon().setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(stickerCard);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        addView(textContainer);

        titleLabel = new TextView(context);
        titleLabel.setSingleLine(true);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(titleLabel, 0, 16, getColor("text_color"));
        textContainer.addView(titleLabel);

        priceLabel = new TextView(context);
        applyFont(priceLabel, 0, 12, getColor("yalla_light_gray_text"));
        textContainer.addView(priceLabel);

        downloadButton = new IconButton(context);
        downloadButton.setIconResource(ThemeHelper.getThemedIcon("download_icon"), 0);
        downloadButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView sender) {
                onDownloadTap();
            }
        });
        addView(downloadButton);

        // One colour drives the purchase button's stroke, style and label, so the outline and the
        // text match.
        int pink = getColor("gochat_blue");

        purchaseButton = new ThemedButton(context);
        purchaseButton.setText(localize("purchase"));
        purchaseButton.applyStyle(Color.TRANSPARENT, Color.TRANSPARENT, pink, dpToPx(10));
        purchaseButton.setStroke(pink);
        applyFont(purchaseButton.getLabel(), 2, 14, pink);
        setLineHeight(purchaseButton.getLabel(), 16);
        purchaseButton.getLabel().setLetterSpacing(-0.02f);
        purchaseButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                // The card's mIndex is stored on the billing manager before the purchase starts.
                JSONObject details = getData();
                BillingManager.getInstance().pendingStatus = mIndex;
                pendingPurchase = BillingManager.getInstance().purchase(getContext(), details, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject data) {
                        // The handle is cleared on every reply, but the card is rebuilt only from
                        // non-null data, so a null reply leaves the card as it was.
                        pendingPurchase = null;
                        if (data != null) {
                            setData(data);
                        }
                    }
                });
            }
        });
        addView(purchaseButton);

        checkIcon = new ImageView(context);
        checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
        addView(checkIcon);
        checkIcon.setVisibility(INVISIBLE);

        downloadProgress = new ProgressRingView(context);
        addView(downloadProgress);
        downloadProgress.hide();

        lockIcon = new ImageView(context);
        ThemeHelper.setIconWithTint(lockIcon, ThemeHelper.getThemedIcon("lock_icon"), getColor("white_icon"));
        addView(lockIcon);
        lockIcon.setVisibility(INVISIBLE);

        rewardsBadge = new RewardBadgeView(context);
        rewardsBadge.setTextGravity(Gravity.CENTER_VERTICAL);
        applyFont(rewardsBadge.getTextView().getLabel(), 5, 14, getColor("vip_subtitle_color"));
        setLineHeight(rewardsBadge.getTextView().getLabel(), 24);
        rewardsBadge.setImageResource(ThemeHelper.getThemedIcon("rewards_badge_icon"));
        rewardsBadge.setTextGravity(Gravity.CENTER);
        rewardsBadge.layoutIcon();
        addView(rewardsBadge);
        rewardsBadge.setVisibility(INVISIBLE);

        separator = new View(context);
        separator.setBackgroundColor(getColor("sticker_separator_color"));
        addView(separator);

        layoutViews3();
    }

    /**
     * Returns without doing anything when data is missing, has no "id", or the PrefsStore flag for
     * that id is already true. Otherwise it swaps the download button for a progress ring at zero
     * before branching on the manager's state.
     */
    protected void onDownloadTap() {
        if (this.data != null && this.data.has("id")) {
            if (!PrefsStore.getBoolean(this.data.optString("id"))) {
                String stickerPackId = this.data.optString("id");
                String status = ServiceManager.getInstance().userManager.getDownloadState(this.data.optString("id"));
                this.downloadButton.hide();
                this.checkIcon.setVisibility(INVISIBLE);
                this.downloadProgress.setProgress(0.0f);
                this.downloadProgress.show();
                // A null state, or any value besides the three cases, leaves the ring shown at
                // zero and the download button hidden.
                if (status != null) {
                    switch (status) {
                        // An already downloaded pack is recorded in PrefsStore, its detail is
                        // saved and the check replaces the ring.
                        case "downloaded":
                            PrefsStore.putBoolean(this.data.optString("id"), true);
                            ServiceManager.getInstance().userManager.saveStickerPackDetail(this.data.optString("id"));
                            this.downloadProgress.hide();
                            this.checkIcon.setVisibility(VISIBLE);
                            break;
                        case "downloading":
                            // A progress below 100, say 40, only moves the ring to 40 through
                            // updateDownloadProgress; 100 or more takes the same completion steps
                            // as "downloaded".
                            int progress = ServiceManager.getInstance().userManager.getDownloadProgress(stickerPackId);
                            if (progress < 100) {
                                updateDownloadProgress(stickerPackId, progress);
                            } else {
                                PrefsStore.putBoolean(this.data.optString("id"), true);
                                ServiceManager.getInstance().userManager.saveStickerPackDetail(this.data.optString("id"));
                                this.downloadProgress.hide();
                                this.checkIcon.setVisibility(VISIBLE);
                            }
                            break;
                        // Only this case starts a new download, and it logs the category name and
                        // pack id.
                        case "not_downloaded":
                            startDownload();
                            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY_ID_DOWNLOAD", new String[]{categoryName, stickerPackId});
                            break;
                    }
                }
            }
        }
    }


    /**
     * Compares ids ignoring case and drops reports for any other pack, because setData can replace
     * data while an earlier download is still reporting. At 100 or more it takes the ring and
     * button away, shows the check, sets the PrefsStore flag and saves the pack detail.
     */
    private void updateDownloadProgress(String stickerPackId, int progress) {
        if (data != null && data.optString("id").equalsIgnoreCase(stickerPackId)) {
            downloadProgress.setProgress(progress);
            if (progress >= 100) {
                downloadProgress.hide();
                downloadButton.hide();
                checkIcon.setVisibility(VISIBLE);
                PrefsStore.putBoolean(data.optString("id"), true);
                ServiceManager.getInstance().userManager.saveStickerPackDetail(data.optString("id"));
            }
        }
    }

    /**
     * The id is captured when the download starts, and each callback posts its work to the main
     * thread before touching views. setData also calls this for a pack whose state is still
     * "downloading", to attach callbacks to the card again.
     */
    private void startDownload() {
        String stickerPackId = data.optString("id");
        ServiceManager.getInstance().userManager.downloadPackWithPermission(data, new StickerPackManager.StickerCallback() {
            @Override
            public void onProgress(String stickerPackId, int progress) {
                // Passes on the id reported by the manager, so the id filter in
                // updateDownloadProgress decides whether this card reacts.
                postToMainThread(() -> handleProgress(stickerPackId, progress));
            }

            // resets the pack captured when the download started, not the reported one
            @Override
            public void onPackDownloaded(String packId) {
                postToMainThread(() -> handleDownloaded(stickerPackId));
            }

            @Override
            public void onPermissionDenied() {
                postToMainThread(() -> handleDenied(stickerPackId));
            }

            private void handleProgress(String stickerPackId, int progress) {
                updateDownloadProgress(stickerPackId, progress);
            }

            private void handleDownloaded(String stickerPackId) {
                PrefsStore.remove(stickerPackId);
                showDownloadError();
                downloadButton.show();
                checkIcon.setVisibility(INVISIBLE);
                downloadProgress.hide();
            }

            // Clearing the PrefsStore flag for the captured id keeps the flag check in
            // onDownloadTap from blocking the next tap; the download button comes back and the
            // ring and check are hidden.
            private void handleDenied(String stickerPackId) {
                PrefsStore.remove(stickerPackId);
                downloadButton.show();
                checkIcon.setVisibility(INVISIBLE);
                downloadProgress.hide();
            }

        });
    }


    /**
     * Builds a popup with retry and cancel buttons. Retry runs the full tap path again, re-reading
     * the download state, and cancel hides the ring and shows the download button.
     */
    protected void showDownloadError() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.create(context).setMessages(
                localize("unable_to_download"),
                localize("try_again_later"),
                localize("retry_en"),
                localize("cancel")
        ).setActionListener(new PopupFactory.PopupActionListener() {
            @Override
            public void onCancel(PopupFactory.PopupButton button) {
                downloadProgress.hide();
                downloadButton.show();
            }

            @Override
            public void onRetry(PopupFactory.PopupButton button) {
                onDownloadTap();
            }
        }).build());
    }

    /**
     * Every size is in dp and converted with dpToPx. The check, ring, lock, badge and buttons are
     * all aligned END|CENTER_VERTICAL in one slot, so the text container's end margin reserves
     * room for whichever of them is showing.
     */
    protected void layoutViews3() {
        int imageSize = dpToPx(80);
        int imageWidth = dpToPx(62);
        int spacing = dpToPx(10);
        int padding = dpToPx(16);
        int separatorHeight = getSeparatorHeight();
        int purchaseButtonHeight = dpToPx(28);
        int purchaseButtonWidth = dpToPx(45);
        int sizeSmall = dpToPx(20);
        int separatorStartMargin = padding / 2;

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(imageSize, imageSize);
        iconParams.topMargin = padding;
        iconParams.setMarginStart(0);
        stickerCard.setLayoutParams(iconParams);

        stickerCard.setBorderedCircle(imageSize, imageWidth, 0, getColor("attachment_container_bg"), dpToPx(2));

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_VERTICAL;
        containerParams.topMargin = spacing;
        // The text starts after the 80dp icon plus half the 16dp padding, so 88dp from the start
        // edge; the separator below uses the same start.
        containerParams.setMarginStart(imageSize + separatorStartMargin);

        // The purchase button is checked first and reserves 123dp, the rewards badge 98dp, and
        // anything else 45dp, the width of the download button.
        if (!purchaseButton.isHidden()) {
            containerParams.setMarginEnd(dpToPx(123));
        } else if (!rewardsBadge.isHidden()) {
            containerParams.setMarginEnd(dpToPx(98));
        } else {
            containerParams.setMarginEnd(purchaseButtonWidth);
        }

        textContainer.setLayoutParams(containerParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLabel.setLayoutParams(titleParams);

        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        priceLabel.setLayoutParams(priceParams);

        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(purchaseButtonWidth, purchaseButtonWidth);
        actionParams.topMargin = padding;
        actionParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        downloadButton.setLayoutParams(actionParams);
        downloadButton.setIconSize(sizeSmall, sizeSmall, Gravity.CENTER);

        FrameLayout.LayoutParams purchaseParams = new FrameLayout.LayoutParams(dpToPx(81), purchaseButtonHeight);
        purchaseParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        purchaseParams.topMargin = spacing;
        // Params are set only while the purchase button is visible; a hidden button keeps whatever
        // params it had before.
        if (!purchaseButton.isHidden()) {
            purchaseButton.setLayoutParams(purchaseParams);
        }
        FrameLayout.LayoutParams checkIconParams;
        // The rewards check is 16 by 13dp; any other check is 20dp plus 10dp spacing, so 30 by
        // 30dp.
        if (isRewards) {
            checkIconParams = new FrameLayout.LayoutParams(dpToPx(16), dpToPx(13));
        } else {
            checkIconParams = new FrameLayout.LayoutParams(sizeSmall + spacing, sizeSmall + spacing);
        }
        checkIconParams.setMarginEnd(spacing / 2);
        checkIconParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        checkIcon.setLayoutParams(checkIconParams);

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
        progressParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        downloadProgress.setLayoutParams(progressParams);
        downloadProgress.setRingDimensions(50, 5, 10);
        downloadProgress.setCirclePaintColor(Color.TRANSPARENT);


        FrameLayout.LayoutParams lockIconParams = new FrameLayout.LayoutParams(dpToPx(24), dpToPx(24));
        lockIconParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        lockIconParams.topMargin = dpToPx(8);
        lockIconParams.setMarginEnd(dpToPx(1));
        lockIcon.setLayoutParams(lockIconParams);

        FrameLayout.LayoutParams rewardsBadgelockIconParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(24));
        rewardsBadgelockIconParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rewardsBadgelockIconParams.setMarginEnd(dpToPx(1));
        rewardsBadge.setLayoutParams(rewardsBadgelockIconParams);

        FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        // 16dp top padding plus the 80dp icon puts the separator 96dp down, right under the icon.
        separatorParams.topMargin = padding + imageSize;
        separatorParams.setMarginStart(imageSize + separatorStartMargin);
        separator.setLayoutParams(separatorParams);
    }

    /**
     * Reads data without a null check, so call it only after setData has been given a non-null
     * pack. When the chat list manager reports the product id, it runs the same path as a tap,
     * with all its checks.
     */
    public void checkPendingDownload() {
        if (ServiceManager.getInstance().chatListManager.hasPackage(data.optString("product_id"))) {
            onDownloadTap();
        }
    }

    /**
     * A null description is stored as data, and every widget is left as it was.
     */
    @Override
    public void setData(JSONObject description) {
        this.data = description;

        if (description != null) {
            // Any type other than "VIP" or "REWARDS" is handled as an ordinary free or priced
            // pack.
            boolean isVip = "VIP".equals(description.optString("type"));
            isRewards = "REWARDS".equals(description.optString("type"));
            checkIcon.setImageResource(ThemeHelper.getThemedIcon(isRewards ? "check_icon" : "blue_check"));

            isRedeemed = description.optBoolean("is_redeemed", false);


            boolean isVipUser = Core.INSTANCE.isVIPUser();

            // Hidden up front so that only the priced, not-owned branch below can show it.
            purchaseButton.hide();

            String productId = description.optString("product_id");
            String name = description.optString("name");
            JSONObject localization = description.optJSONObject("localization");
            boolean isPriced = false;

            if (localization != null) {
                // the Arabic name is looked up but not used; the English one wins when present
                if (isRtlLayout()) {
                    localization.optString("ar").isEmpty();
                }

                // optString returns an empty string for a missing key, so a missing English name
                // falls back to the "name" field.
                String en = localization.optString("en");
                if (!en.isEmpty()) {
                    name = localization.optString("en");
                }
            }
            titleLabel.setText(name);


            // With price "1.99" and currency "USD", the label reads "1.99 USD" and isPriced is
            // true. A price of "0" shows the localized free text, and VIP packs show the VIP
            // label. For an unredeemed rewards pack with price "50", "$count" in the coin template
            // is replaced by 50, and the result goes to the badge.
            String price = description.optString("price");

            boolean downloaded = ServiceManager.getInstance().chatListManager.hasPackage(productId);

            if (isVip) {
                price = localize("vip_label");
            } else if (isRewards) {
                if (!isRedeemed) {
                    price = localize("num_coins").replace("$count", price);
                    rewardsBadge.setText(price);
                }
            } else {
                if (price.equalsIgnoreCase("0")) {
                    price = localize("free");
                } else {
                    if (!description.optString("currency").isEmpty()) {
                        price = price + " " + description.optString("currency");
                    }
                    isPriced = true;
                }
            }
            priceLabel.setText(price);

            // Rewards packs always show the reward text here, redeemed or not, overwriting the
            // price text set just above.
            if (isRewards) {
                priceLabel.setText(localize("reward"));
            }

            // Only paid ordinary packs pass the label and product id on to the billing manager.
            if (isPriced) {
                BillingManager.getInstance().showPrice(priceLabel, productId);
            }

            // A non-empty "icon" is turned into an absolute URL; otherwise the path of the first
            // "content" sticker is resolved. With neither, nothing is loaded.
            String icon = description.optString("icon");
            if (!icon.isEmpty()) {
                icon = CommonUtils.toAbsoluteDiscoverUrl(icon);
                loadIcon(icon);
            } else {
                JSONArray content = description.optJSONArray("content");
                if (content != null && content.length() > 0) {
                    JSONObject sticker = content.optJSONObject(0);
                    if (sticker != null) {
                        String path = sticker.optString("path");
                        String absUrl = ApiUrls.resolveStickersUrl(path);
                        loadIcon(absUrl);
                    }
                }
            }


            boolean isDownloaded = PrefsStore.getBoolean(description.optString("id"));


            // Every action widget is reset first, so one branch below shows one widget.
            downloadButton.hide();
            downloadProgress.hide();
            checkIcon.setVisibility(INVISIBLE);
            lockIcon.setVisibility(INVISIBLE);
            rewardsBadge.setVisibility(INVISIBLE);

           String downloadState = ServiceManager.getInstance().userManager.getDownloadState(description.optString("id"));

            // First match wins, in this order. A set flag shows the check, or the ring with
            // callbacks attached again if the pack is still downloading. A running download shows
            // the ring, a VIP user on a non-rewards pack gets download, a VIP pack shows the lock,
            // and an unredeemed rewards pack shows the badge. A priced pack that isn't owned shows
            // purchase, and anything else shows download. For a non-VIP user, a priced pack that
            // isn't owned and has no flag gets the purchase button.
            if (isDownloaded) {
                if (downloadState != null && downloadState.equalsIgnoreCase("downloading")) {
                    downloadProgress.show();
                    startDownload();
                } else {
                    checkIcon.setVisibility(VISIBLE);
                }
            } else if (downloadState != null && downloadState.equalsIgnoreCase("downloading")) {
                downloadProgress.show();
                startDownload();
            } else if (isVipUser && !isRewards) {
                downloadButton.show();
            } else if (isVip) {
                lockIcon.setVisibility(VISIBLE);
            } else if (isRewards && !isRedeemed) {
                rewardsBadge.setVisibility(VISIBLE);
            } else if (isPriced && !downloaded) {
                purchaseButton.show();
            } else {
                downloadButton.show();
            }

            // The text container's end margin depends on which widget is now visible, so the
            // layout has to run again.
            layoutViews3();
        }
    }

    /**
     * URLs that ImageLoader sees as GIFs go through the GIF loader; all others are loaded
     * center-inside into the card's image view.
     */
    private void loadIcon(String icon) {
        if (ImageLoader.isGifUrl(icon)) {
            ImageLoader.loadGifNoListener(icon, stickerCard.getIcon());
        } else {
            ImageLoader.loadCenterInside(icon, stickerCard.getIcon());
        }
    }

}
