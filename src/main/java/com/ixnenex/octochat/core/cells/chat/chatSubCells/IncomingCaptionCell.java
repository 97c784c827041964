/*
 * Draws an incoming media message with a text caption under it, with no bubble. initContext builds
 * the caption and a rounded, clipped media container, then moves the image and its controls out of
 * the parent layout into that container. applyLayoutParams sizes the container, getCaptionHeight
 * measures the caption at the same inner width, and setLabelHeight places the caption below the
 * media. Both setMessage overloads bind the caption before passing the message to the parent
 * class.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Outline;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;

public class IncomingCaptionCell extends ChatMediaCell {

    /**
     * Holds the image and its controls, so the rounded outline clips all of them together.
     */
    protected FrameLayout mediaContainer;

    protected ChatMessageCell caption;
    /**
     * Last caption height, either measured by getCaptionHeight or given to setLabelHeight.
     */
    protected int captionHeight;

    @Override
    protected void applyLayoutParams(){
        super.applyLayoutParams();

        int w = dpToPx(ETChatIncomingMessage.maxMediaWidth);
        int margin = dpToPx(12);

        // The container's height equals the width left after the two 12 dp side margins: a maximum
        // of 250 dp gives about 226 dp.
        int contentWidth = w - (margin * 2);

        FrameLayout.LayoutParams l_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        l_lp.gravity = Gravity.CENTER;

        imageView.setLayoutParams(l_lp);

        FrameLayout.LayoutParams mc_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentWidth);
        mc_lp.setMargins(margin, margin, margin, 0);

        mediaContainer.setLayoutParams(mc_lp);


        FrameLayout.LayoutParams p_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentWidth);
        p_lp.setMargins(margin, margin, margin, 0);
        gifButton.setLayoutParams(p_lp);
        gifButton.setSize(dpToPx(50));
    }

    @Override
    public void showUploadingState() {
        // A visible overlay means an upload is already showing, so returning here keeps this cell
        // from registering as a progress delegate twice.
        if(!progressOverlay.isHidden()) return;
        Core.INSTANCE.addUploadProgressDelegate(this);
        uploadButton.hide();
        gifButton.hide();
        downloadButton.hide();
        progressRing.hide();

        // The progress view is placed inside the rounded media container on first use
        if(progressOverlay.getParent() == null) {
            // A null parent means this is the first call, so the overlay is added only once.
            mediaContainer.addView(progressOverlay);
        }

        progressOverlay.show();
    }

    @Override
    protected void initContext(Context context) {
        caption = new ChatMessageCell(context);
        caption.setText("");
        caption.setAutoLinkMask(Linkify.ALL);

        mediaContainer = new FrameLayout(context);
        mediaContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int radius = IncomingCaptionCell.this.dpToPx(15);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });

        // Without this, children would draw past the rounded corners that the outline provider
        // defines.
        mediaContainer.setClipToOutline(true);

        addView(mediaContainer);

        // The views reparented below are used only after this call, which attaches them to this
        // cell first.
        super.initContext(context);
        // Removing the bubble leaves the media and the caption as the only visible content.
        removeView(bubbleCell);

        removeViewFromParent(imageView);
        removeViewFromParent(progressRing);
        removeViewFromParent(downloadButton);
        removeViewFromParent(overlayFrame);
        removeViewFromParent(uploadButton);


        // Add order sets drawing order: the image is at the bottom and uploadButton is on top.
        mediaContainer.addView(imageView);
        mediaContainer.addView(overlayFrame);
        mediaContainer.addView(progressRing);
        mediaContainer.addView(downloadButton);
        mediaContainer.addView(uploadButton);

        addView(caption);
    }

    public int getCaptionHeight(){
        // The width matches contentWidth in applyLayoutParams, so the caption wraps at the media's
        // width.
        int maxWidth = dpToPx(ETChatIncomingMessage.maxMediaWidth - 24);
        caption.layoutForWidth(maxWidth);

        int widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        caption.measure(widthSpec, heightSpec);

        // Adds 5 dp of padding under the measured text.
        captionHeight = caption.getMeasuredHeight() + dpToPx(5);
        return captionHeight;
    }

    public void setLabelHeight(int height){
        captionHeight = height;

        // The container takes 12 dp of margin plus maxMediaWidth − 24 dp of height, so a top
        // margin of maxMediaWidth dp leaves a 12 dp gap above the caption.
        int topMargin = dpToPx(ETChatIncomingMessage.maxMediaWidth);
        int leftMargin = dpToPx(12);

        // Utwórz LayoutParams dla tekstu
        FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = topMargin;
        captionParams.leftMargin = leftMargin;
        captionParams.rightMargin = leftMargin;
        captionParams.gravity = Gravity.CENTER_HORIZONTAL;

        caption.setLayoutParams(captionParams);
    }

    @Override
    public void setMessage(Message message){

        if(message != null){
            caption.bindPlainMessage(message);

            // FIT_XY stretches the image to fill the container and ignores its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        super.setMessage(message);
    }

    @Override
    public void setMessage(com.ixnenex.octochat.model.Message message) {
        // The caption is bound only when the wrapped database message exists.
        if(message != null && message.getOriginalDbMessage() != null){
            caption.bindChatMessage(message);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        chatMessage = message;

        super.setMessage(message);

    }

    public IncomingCaptionCell(@NonNull Context context) {
        super(context);
    }
}
