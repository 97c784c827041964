package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.views.chat.ChatMessageManager;

/**
 * Quote of a cancelled event or a declined payment: the reply preview with a status line along
 * its bottom edge.
 */
public class EventStatusCell extends ReplyMessageCell {

    protected TextView statusLabel;

    public EventStatusCell(@NonNull Context context, int startMargin) {
        super(context, startMargin);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        if (statusLabel == null) {
            statusLabel = new TextView(context);
            statusLabel.setSingleLine(true);
            statusLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            applyFont(statusLabel, 1, 12, getColor("delete_button"));
            addView(statusLabel);
        }
        layoutViews();
    }

    @Override
    public void setMessage(Message m, boolean previewMode, OnReplyDismissListener onDismiss) {
        super.setMessage(m, previewMode, onDismiss);
        boolean declined = ChatMessageManager.getInstance().isPaymentDeclined(m);
        statusLabel.setText(localize(declined ? "payment_declined" : "cancelled"));
        layoutViews();
    }

    @Override
    protected void layoutViews() {
        super.layoutViews();
        // The base constructor lays the cell out before this class has made its label.
        if (statusLabel == null) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(25));
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.setMarginStart(indent != 0 ? indent : dpToPx(15));
        statusLabel.setLayoutParams(params);
    }
}
