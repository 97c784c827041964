/*
 * Extends the outgoing message cell with a centred notification cell for system and security
 * messages. showSecurityText hides the bubble, fills the notification cell and calls
 * measureContent. While that cell is visible, measureContent only centres it and skips the parent
 * measurement, so the outgoing alignment does not apply. onThemeChanged forwards the theme to the
 * notification cell after the parent handles it.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.NotificationMessageCell;
import com.ixnenex.octochat.model.ChatModel;

public class ETGroupOutGoingMessage extends ETOutGoingMessage {
    protected NotificationMessageCell groupCell;

    public ETGroupOutGoingMessage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        groupCell = new NotificationMessageCell(context);
        addView(groupCell);
    }

    @Override
    protected Size measureContent() {
        // While the notification cell is visible this returns null rather than a size, so callers
        // of measureContent must accept null for these messages.
        if (groupCell != null && !groupCell.isHidden()) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            groupCell.setLayoutParams(lp);
            return null;
        }

        return super.measureContent();
    }

    @Override
    protected void showSecurityText(Message appModel, String dbMessageId, boolean isSecurityMessage, ChatModel.MessageType msgType) {
        // Content views are reset and the bubble hidden before the notification cell is shown, so
        // only the notification remains. Security messages get fixed security text; others take
        // dbMessageId as text, then updateNotificationText rewrites it from appModel and msgType.
        resetContentViews();
        bubbleContainer.setVisibility(GONE);
        // System Message Logic
        ensureSystemView();
        groupCell.show();
        if(isSecurityMessage){
            groupCell.showSecurityMessage();
        }else{
            groupCell.setText(dbMessageId);
            groupCell.updateNotificationText(appModel, msgType);
        }
        measureContent();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        groupCell.onThemeChanged(theme);
    }
}
