/*
 * Adds a toolbar-driven multi-select flow on top of GalleryView. initContext places a
 * GalleryToolbar over the gallery and sends taps on its select icon to onToolbarTapped. That
 * handler either submits the current selection or switches into selection mode. The selectionMode,
 * selectedItems and maxSelectionCount state comes from the superclass, and updateNavBar and
 * updateSelectionTitle keep the toolbar's title and icon in step with it.
 */
package app.gallery;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.events2.NotificationHub;
import app.util.CommonUtils;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.common.GalleryView;

import app.config.ThemeHelper;

public class SelectableGalleryView extends GalleryView {

    public GalleryToolbar toolbar;

    /**
     * The same icon works as a toggle: in selection mode it shows a check and commits the
     * selection, otherwise it enters selection mode and redraws the header.
     */
    private void onToolbarTapped(BaseView v) {
        if (selectionMode) {
            submitSelection();
        }
        else {
            enterSelectionMode();
            updateNavBar();
        }
    }

    public SelectableGalleryView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {

        super.initContext(context);

        toolbar = new GalleryToolbar(context);
        addView(toolbar);
        toolbar.selectIcon.setOnTapListener((view) -> onToolbarTapped(view));
        updateLayoutParams();

        adapter.setCheckable(false);
    }

    @Override
    protected void updateLayoutParams() {
        super.updateLayoutParams();
        // toolbar stays null until initContext creates it after super.initContext returns, so
        // earlier calls skip it. initContext calls this method again once the toolbar exists,
        // giving it full width and a 56dp height.
        if (toolbar != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(56));
            toolbar.setLayoutParams(lp);
        }
    }

    @Override
    protected void updateNavBar() {
        if (selectionMode) {
            toolbar.setTitle(localize("tap_photo_to_select"));
            toolbar.selectIcon.setIconResource(ThemeHelper.getThemedIcon("check_icon"), 0);
            // Entering selection mode with nothing picked hides the check icon, and
            // updateSelectionTitle shows it again when the count reaches 1.
            if (selectedItems == null || selectedItems.size() == 0) {
                toolbar.selectIcon.hide();
            }
        }
        else {
            toolbar.selectIcon.setIconResource(ThemeHelper.getThemedIcon("multiple_selection_icon"), 0);
            toolbar.setTitle(localize("gallery"));
            toolbar.selectIcon.show();
        }
    }

    @Override
    protected void updateSelectionTitle(int count) {
        // Only counts 0 and 1 change the icon's visibility; higher counts leave it as the count-1
        // branch set it.
        if (count == 0) {
            toolbar.setTitle(localize("tap_to_select"));
            toolbar.selectIcon.hide();
        }
        else if (count == 1) {
            toolbar.selectIcon.show();;
            toolbar.setTitle(localize("count_item_selected").replace("$count", CommonUtils.formatInt(count)));
        }
        else {
            // With count 11 and maxSelectionCount 10, a toast shows the limit 10 in place of $val
            // and the title keeps its previous text. With count 3, the plural title shows 3 in
            // place of $count.
            if (count > maxSelectionCount) {
                Toast.makeText(getContext(), (localize("media_max_sharing_msg").replace("$val", CommonUtils.formatInt(maxSelectionCount))), Toast.LENGTH_SHORT).show();
            }
            else {
                toolbar.setTitle(localize("count_items_selected").replace("$count", CommonUtils.formatInt(count)));
            }
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Unregisters this view from NotificationHub each time it is about to disappear.
        NotificationHub.removeListener(this);
    }

    /**
     * Returns true only when selection mode was active and has now been cleared back to the
     * default header, and false when there was nothing to cancel.
     */
    public boolean cancelSelection() {
        if (selectionMode) {
            clearSelection();
            setSelectionMode(false);
            updateNavBar();
            return true;
        }
        return false;
    }

}
