/*
 * Builds a chat attachment menu: a rounded container of icon-and-label items placed on a
 * three-column grid, with a sticker panel stacked over it in the same view. initContext creates
 * the fixed items and the hidden sticker panel, then layoutItems computes each item's margins from
 * the screen width and the border margin. Poll, event and link items are created on first request
 * by their show methods, and the calls that change item visibility re-run layoutItems so the
 * second row reflows. Item taps become a numeric type code forwarded with the item to
 * attachmentListener, while the sticker methods delegate to the panel.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.AttachmentView;
import com.ixnenex.octochat.views.chat.StickerPanel;

import app.config.ThemeHelper;

/**
 * A view that presents the attachment menu as a grid of menu items.
 */
public class AttachmentMenu2 extends BaseView {
    public static int instanceCount = 0;

    /** The container of the attachment items. */
    protected FrameLayout attachmentContainer;
    protected AttachmentView cameraItem;
    protected AttachmentView galleryItem;
    protected AttachmentView locationItem;
    protected AttachmentView audioItem;
    protected AttachmentView documentItem;
    protected AttachmentView contactItem;
    protected AttachmentView pollItem;
    protected AttachmentView eventItem;
    protected AttachmentView linkItem;
    protected StickerPanel stickerPanel;

    /** The listener for all attachments item press. */
    public OnAttachmentPressListener attachmentListener;

    /** The margin on each side of the menu, used to compute the spacing between the items. */
    private int borderMargin;

    public AttachmentMenu2(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        /* Initialize the container of the attachment items.
         */
        attachmentContainer = new FrameLayout(context);

        // Set the default background.
        GradientDrawable imageBubbleLayoutDrawable = new GradientDrawable();
        // onThemeChanged rebuilds this same rounded drawable with the new color, so the two places
        // must be kept in step.
        imageBubbleLayoutDrawable.setColor(getColor("bottom_sheet_bg"));
        imageBubbleLayoutDrawable.setCornerRadius(dpToPx(16));
        attachmentContainer.setBackground(imageBubbleLayoutDrawable);

        // The container is added before the sticker panel, so the panel, added later to this same
        // view, is drawn above it in child order when visible.
        addView(attachmentContainer);

        /* Initialize all of the items into the attachment menu.
         */
        cameraItem = new AttachmentView(context);
        cameraItem.setIconResource(ThemeHelper.getThemedIcon("camera_attachment"), 0);
        cameraItem.setText(localize("camera"));
        cameraItem.setOnTapListener(this::onCameraPress);

        galleryItem = new AttachmentView(context);
        galleryItem.setIconResource(ThemeHelper.getThemedIcon("gallery_attachment"), 0);
        galleryItem.setText(localize("photos_videos"));
        galleryItem.setOnTapListener(this::onGalleryPress);

        audioItem = new AttachmentView(context);
        audioItem.setIconResource(ThemeHelper.getThemedIcon("audio_attachment"), 0);
        audioItem.setText(localize("audio"));
        audioItem.setOnTapListener(this::onAudioPress);

        documentItem = new AttachmentView(context);
        documentItem.setIconResource(ThemeHelper.getThemedIcon("document_attachment"), 0);
        documentItem.setText(localize("documents"));
        documentItem.setOnTapListener(this::onDocumentPress);

        locationItem = new AttachmentView(context);
        locationItem.setIconResource(ThemeHelper.getThemedIcon("location_attachment"), 0);
        locationItem.setText(localize("localisation"));
        locationItem.setOnTapListener(this::onLocationPress);
        attachmentContainer.addView(locationItem);

        contactItem = new AttachmentView(context);
        contactItem.setIconResource(ThemeHelper.getThemedIcon("contact_attachment"), 0);
        contactItem.setText(localize("contact"));
        contactItem.setOnTapListener(this::onContactPress);

        stickerPanel = new StickerPanel(context);
        stickerPanel.setBackgroundColor(getColor("attachment_container_bg"));
        addView(stickerPanel);
        // Starts GONE, so the panel takes no space until setStickerPanelVisible(true) is called.
        setStickerPanelVisible(false);

        attachmentContainer.addView(contactItem);
        attachmentContainer.addView(galleryItem);
        attachmentContainer.addView(documentItem);
        attachmentContainer.addView(audioItem);

        // Must run after the addView calls above, since layoutItems sets layout params on the
        // items, the container and the sticker panel, which all exist by now.
        layoutItems();

        setBackgroundColor(getColor("attachment_container_bg"));
    }

    /**
     * Hides contacts item.
     */
    public void hideContactItem() {
        if (contactItem != null) {
            contactItem.hide();
        }

        // Re-layout shifts audio, and any poll or event item, one slot left to fill the contact's
        // place in the second row.
        layoutItems();
    }

    /**
     * Creates the poll item if needed and shows it.
     */
    public void showPollItem() {
        // Created only once; later calls reuse the same view, so it is never added to the
        // container twice.
        if (pollItem == null) {
            pollItem = new AttachmentView(getContext());
            pollItem.setIconResource(ThemeHelper.getThemedIcon("polls_attachment"), 0);
            pollItem.setText(localize("poll"));
            pollItem.setOnTapListener(this::onPollPress);

            attachmentContainer.addView(pollItem);
        }

        // Also re-shows a poll item hidden earlier; layoutItems reads isHidden() to decide whether
        // to place it.
        pollItem.show();

        layoutItems();
    }

    /**
     * Creates the event item if needed and shows it.
     */
    public void showEventItem() {
        // Same lazy pattern as the poll item: one view, created and added on the first call only.
        if (eventItem == null) {
            eventItem = new AttachmentView(getContext());
            eventItem.setIconResource(ThemeHelper.getThemedIcon("events_attachment"), 0);
            eventItem.setText(localize("events"));
            eventItem.setOnTapListener(this::onEventsPress);

            attachmentContainer.addView(eventItem);
        }

        eventItem.show();

        layoutItems();
    }

    /**
     * Creates the link item if needed and shows it.
     */
    public void showLinkItem() {
        // Same lazy pattern; this item later gets the smaller link icon size in layoutItems.
        if (linkItem == null) {
            linkItem = new AttachmentView(getContext());
            linkItem.setIconResource(ThemeHelper.getThemedIcon("gochat_link_no_back"), 0);
            linkItem.setText(localize("action_link"));
            linkItem.setOnTapListener(this::onLinkPress);

            attachmentContainer.addView(linkItem);
        }

        linkItem.show();

        layoutItems();
    }

    /**
     * Called on theme changed.
     *
     * @param themeValue The new theme.
     */
    @Override
    public void onThemeChanged(String themeValue) {
        // Rebuilds backgrounds and re-fetches themed icons; the six items from initContext are
        // used without null checks, so this relies on initContext having created them, while the
        // lazily created poll and event items are checked first.
        super.onThemeChanged(themeValue);

        // Set the default background.
        GradientDrawable imageBubbleLayoutDrawable = new GradientDrawable();
        imageBubbleLayoutDrawable.setColor(getColor("bottom_sheet_bg"));
        imageBubbleLayoutDrawable.setCornerRadius(dpToPx(16));
        attachmentContainer.setBackground(imageBubbleLayoutDrawable);
        stickerPanel.setBackgroundColor(getColor("attachment_container_bg"));
        stickerPanel.onThemeChanged(themeValue);
        setBackgroundColor(getColor("attachment_container_bg"));

        // One label color is applied to every item updated below.
        int color = getColor("grey_color");

        /* Update the theme of the individual attachment items.
         */
        cameraItem.setIconResource(ThemeHelper.getThemedIcon("camera_attachment"), 0);
        cameraItem.setLabelColor(color);

        galleryItem.setIconResource(ThemeHelper.getThemedIcon("gallery_attachment"), 0);
        galleryItem.setLabelColor(color);

        audioItem.setIconResource(ThemeHelper.getThemedIcon("audio_attachment"), 0);
        audioItem.setLabelColor(color);

        documentItem.setIconResource(ThemeHelper.getThemedIcon("document_attachment"), 0);
        documentItem.setLabelColor(color);

        locationItem.setIconResource(ThemeHelper.getThemedIcon("location_attachment"), 0);
        locationItem.setLabelColor(color);

        contactItem.setIconResource(ThemeHelper.getThemedIcon("contact_attachment"), 0);
        contactItem.setLabelColor(color);

        if (pollItem != null) {
            pollItem.setIconResource(ThemeHelper.getThemedIcon("polls_attachment"), 0);
            pollItem.setLabelColor(color);
        }

        if (eventItem != null) {
            eventItem.setIconResource(ThemeHelper.getThemedIcon("events_attachment"), 0);
            eventItem.setLabelColor(color);
        }
    }

    /**
     * Sets the border margin of the attachment container.
     *
     * @param value The space of the border.
     */
    public void setBorderMargin(int value) {
        // Used directly in pixel arithmetic with the dpToPx results; setting it recomputes the
        // column gap at once.
        borderMargin = value;

        layoutItems();
    }

    public void setKeyboardHeight(int keyboardSize) {
        if (stickerPanel != null) {
            stickerPanel.setKeyboardHeight(keyboardSize);
        }
    }

    /**
     * Positions the attachment items.
     */
    public void layoutItems() {
        /* Determine the layout of the attachment items and their container.
         */
        int ATTACHMENT_ITEM_WIDTH = dpToPx(80);
        // Each row takes item height plus vertical margin, so row n starts at n × (72 + 24) dp.
        int ATTACHMENT_ITEM_HEIGHT = dpToPx(72);
        int ATTACHMENT_ITEM_ICON_SIZE = dpToPx(35);
        int ATTACHMENT_LINK_ITEM_ICON_SIZE = dpToPx(30);
        int ATTACHMENT_VERTICAL_MARGIN = dpToPx(24);
        int ATTACHMENT_HORIZONTAL_MARGIN = dpToPx(16);

        // An item counts as visible only if it was created and not hidden; a never-created item is
        // treated like a hidden one.
        boolean pollItemVisible = pollItem != null && !pollItem.isHidden();
        boolean eventItemVisible = eventItem != null && !eventItem.isHidden();
        boolean linkItemVisible = linkItem != null && !linkItem.isHidden();

        // The first row always holds gallery, document and location; the second is filled in the
        // order contact, audio, poll, event, link, and only event and link can wrap to a new row.
        int itemsColumnCount = 3;

        int screenWidth = getScreenWidth(isPortrait());

        // Fix items placement on tablets.
        if (isTablet()) {
            // On tablets the width used for spacing is capped at 400 dp, so the gap stays as on a
            // narrow screen; the container is also switched to WRAP_CONTENT further down.
            final int TABLET_MAX_SCREEN_WIDTH = dpToPx(400);

            if (screenWidth > TABLET_MAX_SCREEN_WIDTH) {
                screenWidth = TABLET_MAX_SCREEN_WIDTH;
            }
        }

        // Calculate the space between two columns.
        int leftMargin = (screenWidth - (ATTACHMENT_ITEM_WIDTH * itemsColumnCount) - (ATTACHMENT_HORIZONTAL_MARGIN * 2) - (borderMargin * 2)) / (itemsColumnCount - 1);

        /* Position the individual attachment items.
         */
        FrameLayout.LayoutParams galleryItemParams = new FrameLayout.LayoutParams(ATTACHMENT_ITEM_WIDTH, ATTACHMENT_ITEM_HEIGHT);
        // Columns start at 16 dp, and each further column adds one item width plus the gap
        // computed above: with a 360 px width, dpToPx giving 80 and 16, and borderMargin 0, the
        // gap is (360 − 240 − 32) / 2 = 44, so columns start at 16, 140 and 264. Integer division
        // drops any remainder, and a width too small for three items makes the gap negative, so
        // columns overlap.
        galleryItemParams.setMarginStart(ATTACHMENT_HORIZONTAL_MARGIN);
        // Row index 0 gives the whole first row a top margin of 0.
        int itemRowIndex = 0;
        galleryItemParams.topMargin = (ATTACHMENT_ITEM_HEIGHT + ATTACHMENT_VERTICAL_MARGIN) * itemRowIndex;
        galleryItem.setLayoutParams(galleryItemParams);
        galleryItem.setIconSize(ATTACHMENT_ITEM_ICON_SIZE, ATTACHMENT_ITEM_ICON_SIZE, Gravity.CENTER);

        FrameLayout.LayoutParams documentItemParams = new FrameLayout.LayoutParams(ATTACHMENT_ITEM_WIDTH, ATTACHMENT_ITEM_HEIGHT);
        documentItemParams.setMarginStart(ATTACHMENT_HORIZONTAL_MARGIN + leftMargin + ATTACHMENT_ITEM_WIDTH);
        documentItemParams.topMargin = (ATTACHMENT_ITEM_HEIGHT + ATTACHMENT_VERTICAL_MARGIN) * itemRowIndex;
        documentItem.setLayoutParams(documentItemParams);
        documentItem.setIconSize(ATTACHMENT_ITEM_ICON_SIZE, ATTACHMENT_ITEM_ICON_SIZE, Gravity.CENTER);

        FrameLayout.LayoutParams locationItemParams = new FrameLayout.LayoutParams(ATTACHMENT_ITEM_WIDTH, ATTACHMENT_ITEM_HEIGHT);
        locationItemParams.setMarginStart(ATTACHMENT_HORIZONTAL_MARGIN + leftMargin + ATTACHMENT_ITEM_WIDTH + leftMargin + ATTACHMENT_ITEM_WIDTH);
        locationItemParams.topMargin = (ATTACHMENT_ITEM_HEIGHT + ATTACHMENT_VERTICAL_MARGIN) * itemRowIndex;
        locationItem.setLayoutParams(locationItemParams);
        locationItem.setIconSize(ATTACHMENT_ITEM_ICON_SIZE, ATTACHMENT_ITEM_ICON_SIZE, Gravity.CENTER);

        // Set the left margin of the row items.
        int itemLeftMargin = ATTACHMENT_HORIZONTAL_MARGIN;

        // itemLeftMargin walks across the second row: each placed item advances it by one item
        // width plus the gap, and itemColumnIndex counts the slots used so event and link know
        // when the row is full.
        itemRowIndex += 1;
        int itemColumnIndex = 0;

        // A hidden contact is skipped without moving the cursor, so audio takes the first slot.
        if (!contactItem.isHidden()) {
            FrameLayout.LayoutParams contactItemParams = new FrameLayout.LayoutParams(ATTACHMENT_ITEM_WIDTH, ATTACHMENT_ITEM_HEIGHT);
            contactItemParams.setMarginStart(itemLeftMargin);
            contactItemParams.topMargin = (ATTACHMENT_ITEM_HEIGHT + ATTACHMENT_VERTICAL_MARGIN) * itemRowIndex;
            contactItem.setLayoutParams(contactItemParams);
            contactItem.setIconSize(ATTACHMENT_ITEM_ICON_SIZE, ATTACHMENT_ITEM_ICON_SIZE, Gravity.CENTER);

            itemLeftMargin += leftMargin;
            itemLeftMargin += ATTACHMENT_ITEM_WIDTH;

            ++itemColumnIndex;
        }

        // Audio is always placed, so the second row always has at least one item.
        FrameLayout.LayoutParams audioItemParams = new FrameLayout.LayoutParams(ATTACHMENT_ITEM_WIDTH, ATTACHMENT_ITEM_HEIGHT);
        audioItemParams.setMarginStart(itemLeftMargin);
        audioItemParams.topMargin = (ATTACHMENT_ITEM_HEIGHT + ATTACHMENT_VERTICAL_MARGIN) * itemRowIndex;
        audioItem.setLayoutParams(audioItemParams);
        audioItem.setIconSize(ATTACHMENT_ITEM_ICON_SIZE, ATTACHMENT_ITEM_ICON_SIZE, Gravity.CENTER);

        itemLeftMargin += leftMargin;
        itemLeftMargin += ATTACHMENT_ITEM_WIDTH;

        ++itemColumnIndex;

        if (pollItemVisible) {
            FrameLayout.LayoutParams pollItemParams = new FrameLayout.LayoutParams(ATTACHMENT_ITEM_WIDTH, ATTACHMENT_ITEM_HEIGHT);
            pollItemParams.topMargin = (ATTACHMENT_ITEM_HEIGHT + ATTACHMENT_VERTICAL_MARGIN) * itemRowIndex;
            pollItemParams.setMarginStart(itemLeftMargin);

            pollItem.setLayoutParams(pollItemParams);
            pollItem.setIconSize(ATTACHMENT_ITEM_ICON_SIZE, ATTACHMENT_ITEM_ICON_SIZE, Gravity.CENTER);

            itemLeftMargin += leftMargin;
            itemLeftMargin += ATTACHMENT_ITEM_WIDTH;

            ++itemColumnIndex;
        }

        if (eventItemVisible) {
            // When contact, audio and poll fill all three slots, the event starts a new row at the
            // left edge with the counter reset to 0; otherwise the counter is advanced before
            // placing, so it already includes the event. For example, contact shown and poll
            // hidden: the count goes 2 → 3, the event lands in the third slot, and a link then
            // wraps.
            if (itemColumnIndex == itemsColumnCount) {
                ++itemRowIndex;

                itemColumnIndex = 0;
                itemLeftMargin = ATTACHMENT_HORIZONTAL_MARGIN;
            } else {
                ++itemColumnIndex;
            }

            FrameLayout.LayoutParams eventItemParams = new FrameLayout.LayoutParams(ATTACHMENT_ITEM_WIDTH, ATTACHMENT_ITEM_HEIGHT);
            eventItemParams.topMargin = (ATTACHMENT_ITEM_HEIGHT + ATTACHMENT_VERTICAL_MARGIN) * itemRowIndex;
            eventItemParams.setMarginStart(itemLeftMargin);

            eventItem.setLayoutParams(eventItemParams);
            eventItem.setIconSize(ATTACHMENT_ITEM_ICON_SIZE, ATTACHMENT_ITEM_ICON_SIZE, Gravity.CENTER);

            itemLeftMargin += leftMargin;
            itemLeftMargin += ATTACHMENT_ITEM_WIDTH;
        }

        if (linkItemVisible) {
            // Link wraps only when the counter reads three. After an event wrapped, the counter is
            // 0, so the link sits beside the event using the already advanced itemLeftMargin.
            if (itemColumnIndex == itemsColumnCount) {
                ++itemRowIndex;

                itemLeftMargin = ATTACHMENT_HORIZONTAL_MARGIN;
            }

            FrameLayout.LayoutParams linkItemParams = new FrameLayout.LayoutParams(ATTACHMENT_ITEM_WIDTH, ATTACHMENT_ITEM_HEIGHT);
            linkItemParams.topMargin = (ATTACHMENT_ITEM_HEIGHT + ATTACHMENT_VERTICAL_MARGIN) * itemRowIndex;
            linkItemParams.setMarginStart(itemLeftMargin);

            linkItem.setLayoutParams(linkItemParams);
            // The link icon uses the 30 dp size instead of 35 dp.
            linkItem.setIconSize(ATTACHMENT_LINK_ITEM_ICON_SIZE, ATTACHMENT_LINK_ITEM_ICON_SIZE, Gravity.CENTER);
        }

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Fix container layout on tablets.
        if (isTablet()) {
            // With WRAP_CONTENT the container is only as wide as the placed items and, with center
            // gravity, sits in the middle of this view.
            containerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        containerParams.gravity = Gravity.CENTER;

        attachmentContainer.setLayoutParams(containerParams);

        // The sticker panel fills this view; its params are reset on every layout pass together
        // with the container's.
        FrameLayout.LayoutParams stickerPanelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        stickerPanelParams.gravity = Gravity.CENTER;
        stickerPanel.setLayoutParams(stickerPanelParams);
    }

    public void openStickerPanel() {
        // This method does not touch the panel's visibility itself; that is set only through
        // setStickerPanelVisible.
        stickerPanel.showStickers();
    }

    public void closeStickerPanel() {
        // Delegates to the panel's showGifs; it neither calls hideStickersPanel nor changes
        // visibility itself.
        stickerPanel.showGifs();
    }

    public void setStickerPanelVisible(boolean visible) {
        // GONE removes the panel from layout and drawing, not just from sight, unlike INVISIBLE.
        stickerPanel.setVisibility(visible ? VISIBLE : GONE);
    }

    public void hideStickerPanel() {
        stickerPanel.hideStickersPanel();
    }

    public boolean isStickerPanelOpen() {
        // Reports the panel's isStickersReady state, not this view's visibility.
        return stickerPanel.isStickersReady();
    }

    public boolean isGiphyPanelOpen() {
        // Reports the panel's isGifsReady state, not whether the panel is shown.
        return stickerPanel.isGifsReady();
    }

    public void setStickersDelegate(StickerPanel.StickersDelegate delegate) {
        stickerPanel.setStickersDelegate(delegate);
    }

    /** Refresh items position. */
    public void refreshLayout() {
        // Positions depend on the screen width, tablet check and border margin read during layout,
        // so call this after any of them change.
        layoutItems();
    }

    public void loadGiphyData() {
        stickerPanel.getGiphyData();
    }

    public void resetStickerPanel() {
        stickerPanel.clearStickers();
    }

    /**
     * The listener called when an attachment has been pressed.
     */
    public interface OnAttachmentPressListener {
        /**
         * Codes sent by this class: camera 0, gallery 1, location 2, audio 3, document 4, contact
         * 5, poll 6, event 7, link 8.
         */
        void onAttachmentPress(int attachmentType, AttachmentView attachmentItem);
    }

    /* Listeners */
    private void onCameraPress(BaseView view) {
        // The tapped view argument is ignored; the stored item field is passed with its fixed code
        // instead.
        if (attachmentListener != null) {
            attachmentListener.onAttachmentPress(0, cameraItem);
        }
    }

    private void onGalleryPress(BaseView view) {
        if (attachmentListener != null) {
            attachmentListener.onAttachmentPress(1, galleryItem);
        }
    }

    private void onAudioPress(BaseView view) {
        if (attachmentListener != null) {
            // Audio sends 3 although location sends 2: codes are fixed per item, not set by
            // creation or layout order.
            attachmentListener.onAttachmentPress(3, audioItem);
        }
    }

    private void onDocumentPress(BaseView view) {
        if (attachmentListener != null) {
            attachmentListener.onAttachmentPress(4, documentItem);
        }
    }

    private void onLocationPress(BaseView view) {
        if (attachmentListener != null) {
            attachmentListener.onAttachmentPress(2, locationItem);
        }
    }

    private void onContactPress(BaseView view) {
        if (attachmentListener != null) {
            attachmentListener.onAttachmentPress(5, contactItem);
        }
    }

    private void onLinkPress(BaseView view) {
        if (attachmentListener != null) {
            // Link sends 8, the highest code, after event (7) and poll (6).
            attachmentListener.onAttachmentPress(8, linkItem);
        }
    }

    private void onEventsPress(BaseView view) {
        if (attachmentListener != null) {
            attachmentListener.onAttachmentPress(7, eventItem);
        }
    }

    private void onPollPress(BaseView view) {
        if (attachmentListener != null) {
            attachmentListener.onAttachmentPress(6, pollItem);
        }
    }
}
