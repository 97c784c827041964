/*
 * Shows a chat header's back arrow next to the chat's avatar. initContext runs the parent's setup,
 * then clears its children and adds only the back icon and an AvatarView showing the person
 * placeholder, positioned by layoutViews. setUserProfile picks the picture URL and placeholder
 * from the chat's kind and loads them through ImageLoader, while loadAvatar loads a given URL
 * directly. The arrow's tint comes from a theme colour and is reapplied on theme change.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import avatar.AvatarView;
import app.call2.MediaTransfer;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.StringHelper;
import app.config.ThemeHelper;
import app.image.ImageLoader;

public class ChatHeaderAvatar extends LabeledButton {
    protected ImageView backIcon;
    protected AvatarView avatarView;


    public ChatHeaderAvatar(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Drops every view the parent added, so only the arrow and avatar built below remain as
        // children.
        removeAllViews();
        backIcon = new ImageView(context);
        backIcon.setImageResource(ThemeHelper.getThemedIcon("navbar_back"));
        // Must follow the backIcon assignment, since setFilterColor dereferences it.
        setFilterColor(getColor("navigation_back_bg"));
        backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(backIcon);
        avatarView = new AvatarView(context);
        int placeholder = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        avatarView.setImageResource(placeholder);
        addView(avatarView);
        layoutViews();
    }

    public void loadAvatar(String img, ChatModel.ChatType type) {
        // A null URL leaves the current image untouched.
        if (img == null)
            return;
        ImageLoader.loadWithPlaceholderOverride(img, ThemeHelper.getChatTypeIcon(type), avatarView);
    }

    protected void layoutViews() {
        int x = dpToPx(40);
        int y = dpToPx(24);
        int begin = dpToPx(16);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(y, y);
        backParams.gravity = Gravity.START | Gravity.CENTER;
        backParams.setMarginStart(begin);
        backIcon.setLayoutParams(backParams);
        // Mirrors the arrow horizontally in right-to-left layouts so it points toward the layout's
        // start.
        if (isRtlLayout())
            backIcon.setScaleX(-1);
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(x, x);
        // Start margin 24dp + 16dp + 16dp = 56dp: the arrow's 16dp inset and 24dp width, plus a
        // 16dp gap before the 40dp avatar.
        avatarParams.setMarginStart(y + begin + begin);
        avatarParams.gravity = Gravity.CENTER_VERTICAL;
        avatarView.setLayoutParams(avatarParams);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        setFilterColor(getColor("navigation_back_bg"));
    }

    public void setUserProfile(ChatModel chatModel) {
        if (chatModel == null)
            return;
        boolean isGroup = chatModel.isGroup();
        boolean isBroadcast = chatModel.isBroadcast();
        boolean isBot = chatModel.isBot();
        // Groups, broadcasts and channels use the chat picture, bots a URL built from the bot, and
        // everything else the contact image.
        String url = (isGroup || isBroadcast || chatModel.isChannel()) ? chatModel.getChatPicture() : (isBot ? MediaBitmapUtils.buildPictureUrl(chatModel.getBot()) : chatModel.getContactImage());
        // A non-empty value not starting with "http" is treated as a relative path and expanded by
        // MediaTransfer.buildUrl.
        if (!StringHelper.isNullOrEmptyString(url) && !url.startsWith("http"))
            url = MediaTransfer.buildUrl(url);
        int placeholder = ThemeHelper.getChatTypeIcon(chatModel.getChatType());
        if (chatModel.isChannel()) {
            // Relies on a channel chat wrapping a ChannelChat; any other type here makes the cast
            // throw.
            ChannelChat channelModel = (ChannelChat) chatModel.mChat;
            String channelType = channelModel.getChannelType();
            // Channel types "0" and "1" share one placeholder and "2" another; null or any other
            // type keeps the chat-type icon.
            if (channelType != null && (channelType.equals("0") || channelType.equals("1")))
                placeholder = ThemeHelper.getThemedIcon("gochat_official");
            else if (channelType != null && channelType.equals("2"))
                placeholder = ThemeHelper.getThemedIcon("business_channel_placeholder");
        }
        // When the URL is empty or isBlockedMe is true for the contact, only the placeholder
        // resource is loaded.
        if (!StringHelper.isNullOrEmptyString(url) && !ChatContactManager.getInstance().isBlockedMe(chatModel.getContactId()))
            ImageLoader.loadWithPlaceholderOverride(url, placeholder, avatarView);
        else
            ImageLoader.loadResource(placeholder, avatarView);
    }

    public void setFilterColor(int filterColor) {
        backIcon.setColorFilter(filterColor);
    }
}
