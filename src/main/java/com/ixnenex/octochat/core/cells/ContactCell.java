/*
 * A contact tile with an avatar on top, a one-line centred name under it, and a clear icon near
 * the avatar that starts invisible. initContext builds these children and calls updateLayout,
 * which places them with fixed dp sizes and margins. setData works out the name to show from the
 * JSON, falling back to a lookup by phone number. It then picks the avatar from a saved contact
 * picture, the JSON picture, or the person placeholder, in that order.
 */
package com.ixnenex.octochat.core.cells;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import app.util.CommonUtils;

import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatModel;
import app.config.ThemeHelper;
import avatar.AvatarView;

import org.json.JSONObject;

public class ContactCell extends BaseView {
    protected AvatarView avatarView;
    protected TextView nameView;
    protected String pictureUrl = "";

    protected ImageView clearIcon;
    private int cellHeight;

    public ContactCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        this.cellHeight = dpToPx(95);
        avatarView = new AvatarView(context);
        avatarView.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
        addView(avatarView);

        nameView = new TextView(context);
        applyFont(nameView, 6,14,getColor("text_color"));
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        if(isRtlLayout()){
            nameView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        addView(nameView);
        nameView.setGravity(Gravity.CENTER);

        clearIcon = new ImageView(context);
        clearIcon.setImageResource(ThemeHelper.getThemedIcon("clear_field"));
        addView(clearIcon);

        clearIcon.setVisibility(View.INVISIBLE);

        updateLayout();
    }

    protected void updateLayout(){
        int avatarSize = dpToPx(40);
        int avatarTop = dpToPx(16);
        int clearSize = dpToPx(15);
        int textHeight = dpToPx(20);
        int textMargin = dpToPx(5);
        int side = dpToPx(15);

        // The cell wraps its content's width, fills its parent's height and sits 15dp from the
        // start edge, centred vertically.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMarginStart(side);
        lp.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(lp);

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarParams.setMargins(0,avatarTop,0,0);
        avatarView.setLayoutParams(avatarParams);

        // The name box is the avatar's width plus half of the 5dp gap, only a little wider than
        // the avatar, so long names end in an ellipsis.
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(avatarSize + textMargin / 2, textHeight);
        // The name sits below the avatar's top margin, the avatar itself and the gap, about 16 +
        // 40 + 5 = 61dp from the top.
        textParams.setMargins(0,avatarSize+ textMargin+avatarTop,0,0);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        nameView.setLayoutParams(textParams);

        FrameLayout.LayoutParams clearParams = new FrameLayout.LayoutParams(clearSize, clearSize);
        // Both the top and start margins are the avatar size minus half the icon size, about 40 −
        // 7.5 = 32.5dp, so the icon's centre lies about 40dp from the cell's top and start edges.
        clearParams.topMargin = avatarSize - clearSize / 2;
        clearParams.setMarginStart(clearParams.topMargin);
        clearIcon.setLayoutParams(clearParams);
    }

    public void setCellHeight(int cellHeight){
        this.cellHeight = cellHeight;
        updateLayout();
    }

    @Override
    public void setData(JSONObject jsonObject){
        super.setData(jsonObject);

        // When this is true, the picture from the JSON is not shown, though a saved contact
        // picture still is.
        boolean isBlockedMe = ChatContactManager.getInstance().isBlockedMe(jsonObject.optString("id"));

        // displayName wins whenever the key exists, even if its value is empty; otherwise name is
        // used. A phone-like name is reformatted.
        String name = jsonObject.optString(!jsonObject.has("displayName") ? "name" : "displayName");
        if (!name.isEmpty() && CommonUtils.isPhoneLike(name)) {
            name = CommonUtils.formatPhoneNumber(name);
        }
        String phoneNumber = jsonObject.optString("phoneNumber");
        String chatName;
        // The JSON name is used only if it is non-empty and contacts permission is granted.
        // Otherwise a phone number, if there is one, is looked up together with the id through the
        // model-package ChatContactManager. With no phone number, the raw name is kept, which may
        // be empty.
        if (name.isEmpty() || !PermissionsManager.getInstance().hasContactsPermission()) {
            if (!phoneNumber.isEmpty()) {
                chatName = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayName(phoneNumber, jsonObject.optString("id"));
            } else {
                chatName = name;
            }
        } else {
            chatName = name;
        }

        nameView.setText(chatName);

        ChatModel.ChatType chatType = ChatModel.ChatType.PERSON;
        int placeholderResourceId = ThemeHelper.getChatTypeIcon(chatType);

        // A saved contact picture takes priority over the JSON picture and is loaded regardless of
        // isBlockedMe.
        String savedContactPicture = com.ixnenex.octochat.model.ChatContactManager.getInstance().getContactPicture(jsonObject, jsonObject.optString("phoneNumber"), chatType);
        if (savedContactPicture != null) {
            ImageLoader.loadWithPlaceholderOverride(savedContactPicture, placeholderResourceId, avatarView);
        } else {
            // The literal text "null", which org.json's optString yields for a JSON null, counts
            // as no picture. pictureUrl is set only on this path and otherwise keeps its earlier
            // value.
            if (
                    jsonObject.has("picture")
                            && !jsonObject.optString("picture").equals("null")
                            && !jsonObject.optString("picture").isEmpty()
                            && !isBlockedMe
            ) {
                pictureUrl = jsonObject.optString("picture");
                ImageLoader.loadWithPlaceholderOverride(jsonObject.optString("picture"), placeholderResourceId, avatarView);
            } else {
                avatarView.setImageResource(placeholderResourceId);
            }
        }
    }
}
