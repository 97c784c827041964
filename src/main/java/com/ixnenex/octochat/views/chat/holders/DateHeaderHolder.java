package com.ixnenex.octochat.views.chat.holders;

import android.view.View;

import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.core.cells.chat.ETDateHeader;

import java.util.Date;

/**
 * Header cell holder used in chat view (in the message list) to show message send(s) date(s).
 */
public class DateHeaderHolder extends MessageHolders.DefaultDateHeaderViewHolder {

    // Values.

    protected ETDateHeader dateHeaderView;

    // Constructor

    public DateHeaderHolder(View itemView) {
        // The item view must be an ETDateHeader, otherwise the cast below throws
        // ClassCastException when the holder is created.
        super(itemView);
        dateHeaderView = (ETDateHeader) itemView;
    }

    // Public

    @Override
    public void onBind(Date date) {
        // Only the date is forwarded; all header formatting is left to the cell view.
        dateHeaderView.setDate(date);
    }
}
