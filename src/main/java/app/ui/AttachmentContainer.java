/*
 * A panel below the chat input that hosts the attachment menu and sizes itself to the last
 * measured soft-keyboard height. After registerLayoutListener, every global layout pass of the
 * parent runs onLayoutChanged. That method measures the keyboard, writes the height into static
 * fields of AttachmentMenu2 and StickerPanel, resizes this view and reports open and close to the
 * SoftKeyboardListener. Most other public methods simply forward to the menu view. keyboardOpen
 * stays null until the first layout pass, and getKeyboardOpenState covers that case by measuring
 * directly.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.StringUtils2;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.StickerPanel;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu2;

import app.config.ThemeHelper;

public class AttachmentContainer extends BaseView {
    protected AttachmentMenu2 attachmentView;
    protected BaseView parentView;
    protected Context context2;
    /**
     * Holds the last height above 100 px, and stays 0 until a keyboard has been measured.
     */
    private int lastKeyboardHeight = 0;
    private Boolean pendingShow = false;

    /**
     * null means no layout pass has run yet.
     */
    private Boolean keyboardOpen = null;
    private boolean layoutPending = false;

    public AttachmentContainer(BaseView parent, Context _context) {
        super(_context);
        context2 = _context;
        parentView = parent;

        attachmentView = new AttachmentMenu2(_context);
        addView(attachmentView);

        // Sets a default height of 230 dp before any keyboard is measured; setContainerSize also
        // copies it into StickerPanel.keyboardHeight.
        setContainerSize(ViewGroup.LayoutParams.MATCH_PARENT, StringUtils2.dpIntToPx(230));

        setBackgroundDrawable(parentView.getBorders(ThemeHelper.getColorId("attachment_container_bg"),
                ThemeHelper.getColorId("attachment_container_top_border"), 0, StringUtils2.dpIntToPx(1), 0, 0));
    }

    private void onLayoutChanged() {

        int kbHeight = getKeyBoardHeight();

        // 100 px separates a real keyboard from small leftovers in the frame. When the insets
        // report the IME but the frame arithmetic finds less than 100 px, the value from
        // ChatContactManager's getMaxItems is used instead.
        if (isImeVisible() && kbHeight < 100) {
            kbHeight = ChatContactManager.getInstance().getMaxItems();
        }

        if (kbHeight > 100) {
            lastKeyboardHeight = kbHeight;
            AttachmentMenu2.instanceCount = kbHeight;
            StickerPanel.keyboardHeight = kbHeight;
            if(attachmentView!=null)
                attachmentView.setKeyboardHeight(kbHeight);
            setContainerSize(ViewGroup.LayoutParams.MATCH_PARENT, lastKeyboardHeight);
            // Opening is reported only after an earlier pass saw the keyboard closed. It is not
            // reported on the first pass, while the state is null, or on later passes while it
            // stays open.
            if (keyboardOpen != null && !keyboardOpen) {
                if (softKeyboardListener != null) {
                    softKeyboardListener.onKeyboardOpened(lastKeyboardHeight);
                }
            }
            keyboardOpen = true;
            if(pendingShow) {
                clearLayoutPending();
                pendingShow = false;
            }
        } else {
            // Closing, unlike opening, is reported on every pass with no keyboard, even repeated
            // ones.
            keyboardOpen = false;
            if (softKeyboardListener != null) {
                softKeyboardListener.onKeyboardClosed();
            }
        }

    }

    private int getUsableScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context2.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Full display height in pixels, taken from the default display's metrics.
        return metrics.heightPixels;
    }

    public Boolean getKeyboardOpenState() {
        if (keyboardOpen == null)
            return getKeyBoardHeight() > 100;
        return keyboardOpen;
    }

    private int getKeyBoardHeight() {

        Rect r = new Rect();

        parentView.getWindowVisibleDisplayFrame(r);
        int screenHeight = getUsableScreenHeight();
        // Example with the keyboard open: screen 2000 px and a visible frame from 60 to 1200 give
        // 2000 - 1140 = 860, and subtracting a 60 px status bar gives 800. With the keyboard
        // closed, a frame from 60 to 2000 gives 60 - 60 = 0.
        int keyboardHeight = screenHeight - (r.bottom - r.top);


        int resourceId = context2.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        // The status-bar height is looked up by name among the platform dimens; if it is missing,
        // nothing is subtracted.
        if (resourceId > 0) {
            int statusBarHeight = context2.getResources().getDimensionPixelSize(resourceId);
            keyboardHeight -= statusBarHeight;
        }

        return keyboardHeight;
    }


    public boolean isImeVisible() {
        try {
            if (parentView != null) {
                // getRootWindowInsets returns null while the view is detached; the exception that
                // follows is caught and treated as not visible.
                return ViewCompat.getRootWindowInsets(parentView)
                        .isVisible(WindowInsetsCompat.Type.ime());
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public int getNavigationBarHeight() {
        int result = 0;

        // Returns 0 when hasSoftNavigationBar is false or the platform dimen is missing.
        if (hasSoftNavigationBar()) {
            int resourceId = context2.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context2.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    @Override
    public boolean hasSoftNavigationBar() {
        boolean result = false;

        Resources r = context2.getResources();
        int resourceId = r.getIdentifier("config_showNavigationBar", "bool", "android");
        // Builds whose fingerprint starts with "generic" always count as having a navigation bar.
        // Otherwise the platform bool decides, and its absence means false.
        if (Build.FINGERPRINT.startsWith("generic")) {
            result = true;
        } else if (resourceId > 0) {
            result = r.getBoolean(resourceId);
        }

        return result;
    }

    SoftKeyboardListener softKeyboardListener;

    public void saveKeyboardHeight() {
        // Pushes the last measured height into the shared statics and refreshes the menu layout;
        // the value is 0 if no keyboard has been seen.
        AttachmentMenu2.instanceCount = lastKeyboardHeight;
        StickerPanel.keyboardHeight = lastKeyboardHeight;
        attachmentView.refreshLayout();
    }

    public void setContainerSize(int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        setLayoutParams(params);
        StickerPanel.keyboardHeight = height;
    }

    @Override
    public void onThemeChanged(String newtheme) {
        super.onThemeChanged(newtheme);
        attachmentView.onThemeChanged(newtheme);
        // Colors are resolved when the drawable is built, so the background and its 1 dp border
        // are built again for the new theme.
        setBackgroundDrawable(parentView.getBorders(ThemeHelper.getColorId("attachment_container_bg"),
                ThemeHelper.getColorId("attachment_container_top_border"), 0, StringUtils2.dpIntToPx(1), 0, 0));
    }

    public void hideStickerPanel() {
        attachmentView.hideStickerPanel();
    }

    public boolean isStickerPanelOpen() {
        return attachmentView.isStickerPanelOpen();
    }

    public boolean isGiphyPanelOpen() {
        return attachmentView.isGiphyPanelOpen();
    }

    public void loadGiphyData() {
        attachmentView.loadGiphyData();
    }

    public void resetStickerPanel() {
        attachmentView.resetStickerPanel();
    }

    public void registerLayoutListener() {
        // Registers on the parent's tree observer, and this class never removes it, so every
        // layout pass of the parent triggers a new measurement.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayoutChanged);
    }

    public void clearLayoutPending() {
        layoutPending = false;
    }

    public void openStickerPanel() {
        attachmentView.openStickerPanel();
    }

    public void closeStickerPanel() {
        attachmentView.closeStickerPanel();
    }

    public void setStickerPanelVisible(boolean visible) {
        attachmentView.setStickerPanelVisible(visible);
    }

    public void setAttachmentDelegate(AttachmentMenu2.OnAttachmentPressListener attachmentPressListener) {
        // Assigns the listener straight to the menu's field.
        attachmentView.attachmentListener = attachmentPressListener;
    }

    public void setOnSoftKeyboardOpenCloseListener(SoftKeyboardListener listener) {
        softKeyboardListener = listener;
    }

    public void setStickersDelegate(StickerPanel.StickersDelegate stickersDelegate) {
        attachmentView.setStickersDelegate(stickersDelegate);
    }

    public interface SoftKeyboardListener {

        void onKeyboardOpened(int keyboardHeight);

        void onKeyboardClosed();
    }
}
