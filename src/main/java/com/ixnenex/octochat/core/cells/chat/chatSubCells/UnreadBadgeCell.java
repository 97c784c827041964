package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;

/**
 * Full-width divider that marks where the unread messages of a chat begin.
 */
public class UnreadBadgeCell extends BaseView {

    protected TextView label;

    public UnreadBadgeCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        applyFont(label, 0, 12, getColor("group_notif_msg_text"));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(28));
        params.topMargin = dpToPx(8);
        params.bottomMargin = dpToPx(8);
        label.setLayoutParams(params);
        addView(label);
        label.setBackgroundColor(getColor("date_border_color"));
    }

    public void setMessage(Message message) {
        label.setText(localize("unread_messages"));
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        label.setTextColor(getColor("group_notif_msg_text"));
        label.setBackgroundColor(getColor("date_border_color"));
    }
}
