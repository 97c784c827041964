package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.util.CommonUtils;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatMessageManager;

import org.json.JSONObject;

/**
 * Bubble content of a payment message: the amount with a payment icon, the transfer or request
 * label and the note sent with it.
 */
public class PaymentCell extends BaseView {

    protected ImageView icon;
    protected TextView amountLabel;
    protected TextView typeLabel;
    protected TextView noteLabel;

    public PaymentCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        int padding = dpToPx(12);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);
        addView(column);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(header);

        icon = new ImageView(context);
        icon.setImageResource(ThemeHelper.getThemedIcon("payment_reply_icon"));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        iconParams.setMarginEnd(dpToPx(8));
        header.addView(icon, iconParams);

        amountLabel = new TextView(context);
        applyFont(amountLabel, 1, 18, getColor("navigation_title"));
        header.addView(amountLabel);

        typeLabel = new TextView(context);
        applyFont(typeLabel, 0, 12, getColor("about_color"));
        column.addView(typeLabel);

        noteLabel = new TextView(context);
        applyFont(noteLabel, 0, 14, getColor("text_color"));
        column.addView(noteLabel);
    }

    /**
     * Height the cell needs at the bubble's 235dp payment width; 92dp at least.
     */
    public int getCellHeight() {
        measure(MeasureSpec.makeMeasureSpec(dpToPx(235), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.max(getMeasuredHeight(), dpToPx(92));
    }

    public void setMessage(Message message) {
        JSONObject payment = MessageBodyHelper.getPaymentMessage(message);
        if (payment == null) {
            return;
        }
        amountLabel.setText(localize("aed") + " " + CommonUtils.formatLocationValue(payment.optDouble("payment_amount")));
        typeLabel.setText(ChatMessageManager.getInstance().getMessagePaymentText(message, payment.optString("payment_type")));
        String note = message.getMsgText();
        noteLabel.setText(note);
        noteLabel.setVisibility(note == null || note.isEmpty() ? GONE : VISIBLE);
    }

    public void setMessage(com.ixnenex.octochat.model.Message message) {
        if (message != null) {
            setMessage(message.getOriginalDbMessage());
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        amountLabel.setTextColor(getColor("navigation_title"));
        typeLabel.setTextColor(getColor("about_color"));
        noteLabel.setTextColor(getColor("text_color"));
    }
}
