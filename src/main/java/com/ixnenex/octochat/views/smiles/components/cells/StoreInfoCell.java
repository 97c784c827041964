/*
 * Reuses a contact row to show a store's address and description. Its two action buttons show a
 * call icon and a directions icon in place of voice and video call. A tap is forwarded to the
 * listener with the button's index and the row's JSON.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.widget.FrameLayout;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.calls.ContactCell;
import app.smiles.SmilesResponseModel;

public class StoreInfoCell extends ContactCell implements IconButton.OnTapListener {
    public OnActionListener listener;
    protected SmilesResponseModel keyMapper;

    public StoreInfoCell(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // The inherited icon holder is removed, leaving only the text and the buttons.
        removeView(iconHolder);
        keyMapper = new SmilesResponseModel();

        voiceCallButton.setImageDrawable(ThemeHelper.getThemedIcon("call_orange"));
        // Index 0 marks the call button and index 1 the directions button; onTap passes this index
        // on.
        voiceCallButton.mIndex = 0;
        voiceCallButton.setOnTapListener(this);

        videoCallButton.setImageDrawable(ThemeHelper.getThemedIcon("gochat_directions_icon"));
        videoCallButton.mIndex = 1;
        videoCallButton.setOnTapListener(this);
    }

    @Override
    public void onTap(BaseView view) {
        if (listener != null) {
            // Nothing happens when no listener is set.
            listener.onAction(view.mIndex, data);
        }
    }

    @Override
    protected void layoutViews() {
        super.layoutViews();
        int padding = dpToPx(16);

        // Casts the params set up by super.layoutViews, so they must already be FrameLayout
        // params.
        FrameLayout.LayoutParams contentFrameParams = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
        contentFrameParams.setMargins(padding, 0, padding, 0);
        textContainer.setLayoutParams(contentFrameParams);

        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) callButtons.getLayoutParams();
        contentParams.setMarginStart(padding);
        callButtons.setLayoutParams(contentParams);
    }

    @Override
    public void setData(JSONObject data) {
        // Null data leaves the previous contents in place.
        if (data == null) return;

        this.data = data;
        showCallButtons();

        // The field names go through keyMapper, so the localized keys are read.
        firstText.setText(data.optString(keyMapper.localizeKey("storeAddress")));
        secondText.setText(data.optString(keyMapper.localizeKey("storeDescription")));
        layoutViews();
    }

    public interface OnActionListener {
        void onAction(int index, JSONObject data);
    }
}
