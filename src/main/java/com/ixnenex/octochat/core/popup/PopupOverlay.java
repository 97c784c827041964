/*
 * Keeps one overlay view that stacks popup views above a full-size clickable background layer.
 * Adds and removes go through postToMainThread and then change popupStack. The overlay attaches
 * itself to rootView when the stack reaches one view and detaches when it empties, so setRootView
 * must be called before popups can appear. A background tap dismisses the top popup unless
 * dismissLocked is set. Two extra full-screen containers can be stacked like popups: a pending
 * blocker, which sets suspended, and a dimmer that holds a loader view.
 */
package com.ixnenex.octochat.core.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.ArrayList;

import ui.loader.RotatingSpinnerView;
import ui.loader.SpinnerProgressBar;

public class PopupOverlay extends BaseView
{
    public interface PopupDelegate { void onPopupDismissed(View view); }
    public interface BackgroundDelegate { void onBackgroundTapped(); }
    public interface DismissListener { void onDismiss(); }

    /**
     * It is added first in initContext, so every popup added later draws above it; its color is
     * reset on every showPopup call.
     */
    private FrameLayout backgroundLayer;
    private FrameLayout pendingContainer;
    private FrameLayout attachmentContainer;
    private FrameLayout dimmerContainer;

    private SpinnerProgressBar progressSpinner;
    private RotatingSpinnerView attachmentView;

    /**
     * Views are kept in order of addition; the last entry is treated as the top popup.
     */
    private ArrayList<View> popupStack;
    private FrameLayout rootView;
    private BackgroundDelegate backgroundDelegate;

    private static PopupOverlay instance;
    private PopupDelegate popupDelegate;

    public boolean dismissLocked;
    /**
     * It is true while the pending container is requested through showPendingAttachment and is
     * read by isShowingBackground.
     */
    private boolean suspended;

    private LoaderPopupView progressView;

    public PopupOverlay(Context context) { super(context); }

    /**
     * -1000 is the marker for the theme's default background color; the aliases below all use it.
     */
    public void showAttachment(View view) { showPopup(view, -1000); }
    public void showPopup(View view) { showAttachment(view); }
    public void show(View view) { showAttachment(view); }
    public void showItem(View view) { showAttachment(view); }
    public void addPopup(View view) { showAttachment(view); }
    public void dismiss(View view) { removePopup(view); }

    public static PopupOverlay getOrCreate(Context context)
    {
        // The context is only used on the first call; later calls return the existing overlay.
        if (instance == null) { instance = new PopupOverlay(context); }
        return instance;
    }

    /**
     * This is null until an overlay has run initContext, and again after reset.
     */
    public static PopupOverlay getInstance() { return instance; }
    /**
     * Only the static reference is cleared; the view and its popups stay wherever they are
     * attached.
     */
    public static void reset() { instance = null; }

    public void showPopup(final View view, final int color)
    {
        final PopupOverlay self = this;
        postToMainThread(() -> addPopupInternal(color, view, self));
    }

    private void addPopupInternal(int color, View view, PopupOverlay self)
    {
        // -1000 selects the theme's default popup background
        if (color == -1000) { backgroundLayer.setBackgroundColor(getColor("attachment_popup_bg")); }
        else { backgroundLayer.setBackgroundColor(color); }

        // A view already in the stack is not moved or re-added, so showing it again only changes
        // the background color.
        if (!popupStack.contains(view))
        {
            // A view with a parent must leave that parent first, because Android's addView throws
            // IllegalStateException for such a view.
            if (view.getParent() != null) { detachFromParent(view); }
            popupStack.add(view);

            addView(view);
        }

        // The overlay only joins rootView on the first popup; if rootView is null, popups are
        // stacked but nothing is shown on screen.
        if (popupStack.size() == 1)
        {
            if (getParent() == null && rootView != null) { rootView.addView(self); }
        }
    }

    public void removePopup(final View view)
    {
        final PopupOverlay self = this;
        postToMainThread(() -> removePopupInternal(view, self));
    }

    private void removePopupInternal(final View view, PopupOverlay self)
    {
        if (popupStack != null && popupStack.contains(view))
        {
            // BaseView popups are told they will disappear before being taken out of the stack and
            // the layout.
            if (BaseView.class.isInstance(view)) { ((BaseView) view).viewWillDisappear(false); }

            popupStack.remove(view);
            removeView(view);
        }

        // Detaching only happens when the current parent is rootView, so an overlay placed
        // elsewhere is left alone.
        if (popupStack != null && popupStack.size() == 0)
        {
            if (rootView != null && rootView == getParent()) { rootView.removeView(self); }
        }
    }

    public void dismissIfAttachment()
    {
        View topPopup = getLastPopup();
        // Only an InfoPopup on top is dismissed; any other top view stays.
        if (topPopup instanceof PopupFactory.InfoPopup) { dismissTopPopup(); }
    }

    public void detachFromParent(View view)
    {
        if (view != null)
        {
            ViewParent parent = view.getParent();
            if (parent != null && ViewGroup.class.isInstance(parent))
            {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /**
     * The delegate hears of the dismissal before removal is requested, and true means the stack
     * was non-empty at call time.
     */
    public boolean dismissTopPopup()
    {
        if (popupStack.size() > 0)
        {
            View topView = popupStack.get(popupStack.size() - 1);
            if (popupDelegate != null) { popupDelegate.onPopupDismissed(topView); }
            removePopup(topView);

            return true;
        }

        return false;
    }

    public void removeAllPopups()
    {
        while (popupStack.size() > 0)
        {
            removePopup(popupStack.get(0));
        }
    }

    /** Removes every popup shown now. */
    public void hideAll()
    {
        // The loop works on a copy, so removals that change popupStack cannot disturb the
        // iteration.
        for (View view : new ArrayList<View>(popupStack)) { removePopup(view); }
    }

    public void clearPopups() { hideAll(); }
    public void hidePopups() { hideAll(); }
    public void clearPendingPopups() { removePendingPopup(); }

    public void updateSize()
    {
        // A relayout is requested only while the overlay is attached to rootView.
        if (rootView != null && getParent() == rootView) { requestLayout(); }
    }

    public void showDimmer()
    {
        postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The parent check keeps the dimmer from being stacked twice when showDimmer is
                // called again.
                if (dimmerContainer != null && dimmerContainer.getParent() == null)
                {
                    progressView.refreshBackgroundColor();
                    showAttachment(dimmerContainer);
                }
            }
        });
    }

    public void removeDimmer()
    {
        postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (dimmerContainer != null && dimmerContainer.getParent() != null)
                {
                    removePopup(dimmerContainer);
                }
            }
        });
    }

    public View getLastPopup()
    {
        return (popupStack.size() > 0) ? popupStack.get(popupStack.size() - 1) : null;
    }

    public void removePendingPopup()
    {
        if (pendingContainer != null)
        {
            removePopup(pendingContainer);
            // suspended is cleared right after the removal is requested, not after it has run.
            suspended = false;
        }
    }

    public void setRootView(FrameLayout rootView) { this.rootView = rootView; }
    public void setPopupDelegate(PopupDelegate delegate) { this.popupDelegate = delegate; }
    public void setBackgroundDelegate(BackgroundDelegate delegate) { this.backgroundDelegate = delegate; }

    public boolean isShowingBackground()
    {
        // This is true while the dimmer is attached or the pending blocker is marked as shown.
        return (dimmerContainer != null && dimmerContainer.getParent() != null) || suspended;
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        // Only the first overlay to run this becomes instance and builds its layers; a later one
        // returns here with popupStack and its containers left unset.
        if (instance != null) return;
        dismissLocked = false;
        instance = this;
        popupStack = new ArrayList<View>();

        backgroundLayer = new FrameLayout(context);
        backgroundLayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        backgroundLayer.setBackgroundColor(getColor("attachment_popup_bg"));
        addView(backgroundLayer);
        backgroundLayer.setClickable(true);
        backgroundLayer.setSoundEffectsEnabled(false);

        attachmentContainer = new FrameLayout(context);
        attachmentContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        attachmentView = RotatingSpinnerView.create(context);
        attachmentContainer.addView(attachmentView);
        attachmentContainer.setClickable(true);

        pendingContainer = new FrameLayout(context);
        pendingContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pendingContainer.setClickable(true);

        dimmerContainer = new FrameLayout(context);
        progressSpinner = new SpinnerProgressBar(context);

        progressView = new LoaderPopupView(context);

        dimmerContainer.setBackgroundColor(Color.TRANSPARENT);
        dimmerContainer.addView(progressView);
        dimmerContainer.setClickable(true);
        dimmerContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The spinner gets a 30dp square, centered in its parent.
        int spinnerSize = dpToPx(30);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        params.gravity = Gravity.CENTER;
        progressSpinner.setLayoutParams(params);

        backgroundLayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The delegate is told about every background tap, even when dismissal is locked.
                if (!dismissLocked) { dismissTopPopup(); }
                if (backgroundDelegate != null) { backgroundDelegate.onBackgroundTapped(); }
            }
        });
    }

    public void release() { dealloc(); }

    public void setDismissLocked(boolean locked) { this.dismissLocked = locked; }

    public boolean hasPopups() { return popupStack.size() > 0; }

    public void showPendingAttachment()
    {
        if (pendingContainer != null)
        {
            // Removing before re-adding moves an already-stacked blocker to the top when both
            // steps run in call order; for example, [A, pending, B] becomes [A, B, pending].
            removePopup(pendingContainer);
            showAttachment(pendingContainer);
            suspended = true;
        }
    }
}
