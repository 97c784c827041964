package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Outline;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;

/**
 * Video message with a caption: the video cell's media views sit in a rounded square and the
 * caption text runs below it.
 */
public class CaptionedMessageCell extends VideoCell {

    protected FrameLayout mediaContainer;
    protected ChatMessageCell caption;
    protected int captionHeight;

    public CaptionedMessageCell(@NonNull Context context) {
        super(context);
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
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), CaptionedMessageCell.this.dpToPx(15));
            }
        });
        mediaContainer.setClipToOutline(true);
        addView(mediaContainer);

        super.initContext(context);
        removeView(bubbleCell);

        removeViewFromParent(imageView);
        removeViewFromParent(overlayFrame);
        removeViewFromParent(progressRing);
        removeViewFromParent(downloadButton);
        removeViewFromParent(uploadButton);
        removeViewFromParent(playButton);

        mediaContainer.addView(imageView);
        mediaContainer.addView(overlayFrame);
        mediaContainer.addView(progressRing);
        mediaContainer.addView(downloadButton);
        mediaContainer.addView(uploadButton);
        mediaContainer.addView(playButton);

        addView(caption);
    }

    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();

        int margin = dpToPx(12);
        int contentWidth = dpToPx(ETChatIncomingMessage.maxMediaWidth) - margin * 2;

        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentWidth);
        containerParams.setMargins(margin, margin, margin, 0);
        mediaContainer.setLayoutParams(containerParams);

        FrameLayout.LayoutParams gifParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentWidth);
        gifParams.setMargins(margin, margin, margin, 0);
        gifButton.setLayoutParams(gifParams);
        gifButton.setSize(dpToPx(50));
    }

    @Override
    public void showUploadingState() {
        if (!progressOverlay.isHidden()) return;
        super.showUploadingState();
        removeViewFromParent(progressOverlay);
        mediaContainer.addView(progressOverlay);
    }

    public void setCaptionLabel(Message message) {
        if (message != null) {
            caption.bindPlainMessage(message);
        }
    }

    public int getCaptionHeight() {
        int maxWidth = dpToPx(ETChatIncomingMessage.maxMediaWidth - 24);
        caption.layoutForWidth(maxWidth);
        caption.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        captionHeight = caption.getMeasuredHeight() + dpToPx(5);
        return captionHeight;
    }

    public void setLabelHeight(int height) {
        captionHeight = height;
        int margin = dpToPx(12);
        FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = dpToPx(ETChatIncomingMessage.maxMediaWidth);
        captionParams.leftMargin = margin;
        captionParams.rightMargin = margin;
        captionParams.gravity = Gravity.CENTER_HORIZONTAL;
        caption.setLayoutParams(captionParams);
    }

    @Override
    public void setMessage(com.ixnenex.octochat.model.Message message) {
        if (message != null && message.getOriginalDbMessage() != null) {
            caption.bindChatMessage(message);
        }
        super.setMessage(message);
    }
}
