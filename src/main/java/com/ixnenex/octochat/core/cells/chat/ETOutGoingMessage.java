/*
 * Lays out messages sent by the user on top of the incoming message cell: bubble, text, poll and
 * event views are pushed to the end edge and use the outgoing colours and corner shape. With
 * isSenderLayout set, layout params, corners and the text view fall back to the incoming
 * behaviour, and measureContent leaves messages not sent by the user where the incoming layout
 * placed them. After setup, a message marked deleted has its forward view hidden and the content
 * measured again.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;

public class ETOutGoingMessage extends ETChatIncomingMessage {
    /**
     * When true, the incoming defaults are kept, and only messages whose isSender flag is true get
     * end alignment in measureContent.
     */
    protected boolean isSenderLayout;
    protected boolean suppressLayout;
    /**
     * Starts true; setActionsEnabled(false) makes onInterceptTouchEvent consume every touch.
     */
    protected boolean actionsEnabled = true;
    private static final String TAG = ETOutGoingMessage.class.getSimpleName();

    public ETOutGoingMessage(@NonNull Context context) {
        super(context);
    }

    public ETOutGoingMessage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
    }

    /**
     * In info mode the cell keeps the poll where the incoming layout puts it instead of pushing it
     * to the end edge.
     */
    public void setInfoMode(boolean infoMode) {
        suppressLayout = infoMode;
    }

    public void setActionsEnabled(boolean enabled) {
        actionsEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With actions disabled every touch stops here, so no tap or long press reaches the
        // content.
        if (!actionsEnabled) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void ensureReplyPreview() {
        super.ensureReplyPreview();
        replyPreview.setReplySkin(getColor("reply_bg"));
    }



    @Override
    protected Size measureContent() {
        // The incoming layout runs first; this method only adjusts gravity and end margin on views
        // that already have layout params, and skips a view whose params are null.
        Size size = super.measureContent();

        // In sender layout, skip outgoing alignment for messages not sent by the user
        if (isSenderLayout && dbMessage != null) {
            Boolean sender = dbMessage.getIsSender();
            // A null isSender flag counts as not sent by the user, so the incoming placement is
            // kept.
            if (sender == null || !sender) {
                return size;
            }
        }

        if (pollView != null && !suppressLayout) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pollView.getLayoutParams();
            if (lp != null) {
                lp.gravity = Gravity.END;
                lp.setMarginEnd(dpToPx(15));
                pollView.setLayoutParams(lp);
            }
        }
        // The event view moves only while visible, whereas the poll view moves whenever it exists
        // unless info mode is on.
        if (eventView != null && !eventView.isHidden()) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) eventView.getLayoutParams();
            if (lp != null) {
                lp.gravity = Gravity.END;
                lp.setMarginEnd(dpToPx(15));
                eventView.setLayoutParams(lp);
            }
        }
        return size;
    }

    @Override
    protected FrameLayout.LayoutParams createDefaultLayoutParams() {
        if (isSenderLayout) return super.createDefaultLayoutParams();
        // End gravity pins the content to the trailing edge; in sender layout the incoming params
        // are used instead.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
        lp.gravity = Gravity.END;
        return lp;
    }

    @Override
    protected void applyCornerRadii() {
        if (isSenderLayout) {
            super.applyCornerRadii();
            return;
        }
        // GradientDrawable takes four x,y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left. The left-to-right array gives a 4dp bottom-right corner and
        // the right-to-left array a 4dp bottom-left corner, the end-side corner in both cases,
        // with 15dp elsewhere.
        int r = dpToPx(15);
        int r2 = dpToPx(4);
        if (isRtlLayout()) {
            bubbleDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r2, r2});
        } else {
            bubbleDrawable.setCornerRadii(new float[]{r, r, r, r, r2, r2, r, r});
        }
        int bg = getColor("chat_message_outgoing_bg");
        bubbleDrawable.setColor(bg);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Runs after super so the outgoing bubble colour replaces whatever the parent set.
        setBubbleColor(true);
    }

    @Override
    protected void ensureTextView() {
        if (isSenderLayout) {
            super.ensureTextView();
            return;
        }
        super.ensureTextView();
        // The text view uses the left-to-right radius array, with the small 4dp corner at
        // bottom-right.
        textView.setBubbleColors(getColor("chat_message_outgoing_bg"), getColor("headset_filter_color"));
        int r = dpToPx(15);
        int r2 = dpToPx(4);
        textView.setCornerRadius(new float[]{r, r, r, r, r2, r2, r, r});
    }

    /**
     * Only acts when outgoing is true and the text view exists; false leaves the colours
     * unchanged.
     */
    public void applyBubbleColor(boolean outgoing){
        if (outgoing && textView != null) {
            textView.setBubbleColors(getColor("chat_message_outgoing_bg"), getColor("headset_filter_color"));
        }
    }

    /**
     * Unlike applyBubbleColor, this always recolours the bubble drawable, choosing the incoming
     * colour when outgoing is false.
     */
    public void setBubbleColor(boolean outgoing){
        int bg = getColor("chat_message_incoming_bg");
        if (outgoing) {
            bg = getColor("chat_message_outgoing_bg");
        }
        bubbleDrawable.setColor(bg);
    }

    @Override
    public void setupMessage(Message messageModel) {
        super.setupMessage(messageModel);
        if(messageModel != null && messageModel.getMsgType() != null){
            Boolean sender = messageModel.getIsSender();
            // Only a message that is both sent by the user and marked deleted loses its forward
            // view; measureContent then recomputes without it.
            if(sender != null && sender && messageModel.isMarkDeleted()){
                if(forwardView != null){
                    forwardView.hide();
                }
                measureContent();
            }
        }
    }

    @Override
    public void setupMessage(com.ixnenex.octochat.model.Message messageModel) {
        super.setupMessage(messageModel);
        // Expects a non-null message, since its id is read directly; the deleted state comes from
        // the stored message with that id, and if none is found nothing changes.
        Message storedMessage = ChatActionController.getInstance().getDbMessage(messageModel.getId());
        if (storedMessage != null && storedMessage.isMarkDeleted()) {
            if (forwardView != null) {
                forwardView.hide();
            }
            measureContent();
        }
    }

    @Override
    protected void ensureFileView() {
        super.ensureFileView();
        fileView.setSkin(getColor("file_outgoing_bg"));
    }


}
