/*
 * Shows a centered popup box with a small spinner and up to two lines of text, reused through one
 * shared instance. getInstance creates that instance lazily on App.instance. Callers then use
 * setLabelText to set the text and show the box, or updateLabel to change the text only.
 * initContext places the label and the superclass's progress spinner in its container, and
 * updateLayout sizes them side by side.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.components.LabelView;

public class LabelContainerView extends LoaderPopupView
{
    protected LabelView label;
    /**
     * Created on first getInstance call and kept for the process.
     */
    private static LabelContainerView instance;

    public static LabelContainerView getInstance() {
        if (instance == null) {
            instance = new LabelContainerView(App.instance);
        }
        return instance;
    }

    public LabelContainerView(@NonNull Context context)
    {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        label = new LabelView(context);
        // The label may wrap, but to no more than two lines.
        label.getLabel().setSingleLine(false);
        label.getLabel().setMaxLines(2);
        super.initContext(context);
        this.container.addView(label);
        // A view can have only one parent, so progressView is detached from where the superclass
        // put it before being added to the container after the label.
        this.removeViewFromParent(progressView);
        this.container.addView(progressView);
        this.updateLayout();
    }

    @Override
    public void updateLayout()
    {
        // The box is a fixed 100dp tall, wraps its width and sits in the center of the full-screen
        // popup.
        int height = dpToPx(100);
        dpToPx(30);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, height);
        params.gravity = Gravity.CENTER;
        container.setLayoutParams(params);
        int loaderSize = dpToPx(25);
        int margin = dpToPx(15);
        dpToPx(100);
        params = new FrameLayout.LayoutParams(loaderSize, loaderSize);
        params.setMarginStart(margin);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        progressView.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The start margin is 15 + 25 + 15 = 55dp, so the text begins 15dp past the 25dp spinner
        // and keeps 15dp clear at the end.
        params.setMarginStart(margin * 2 + loaderSize);
        params.setMarginEnd(margin);
        label.setLayoutParams(params);
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Unlike updateLabel, this also relays out the box for the new text and shows the popup.
     */
    public void setLabelText(String text)
    {
        label.setText(text);
        updateLayout();
        showOnMainThread(null);
    }

    /**
     * Changes the text only, without relaying out or showing the popup.
     */
    public void updateLabel(String text)
    {
        label.setText(text);
    }
}
