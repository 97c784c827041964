/*
 * Shows the options menu for an incoming message cell as a popover anchored to the cell's bubble.
 * run first clears any popup that is showing, then posts showPopover to the view's queue.
 * showPopover sizes the popup from the option count and chooses its path type from the free screen
 * space below the bubble. It builds one JSON menu item per option key and mounts the popover in
 * the chat view's bottom overlay frame. A chosen item goes to PopoverSelectionCallback together
 * with the message.
 */
package com.ixnenex.octochat.views.chat;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import app.config.ThemeHelper;
import app.json.JsonUtils;

import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.common.MessageOptionsView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatIncomingPopover implements Runnable {
    final ChatView chatView;
    final ETChatIncomingMessage cell;
    /**
     * Option keys; each element is cast to String, so any other type throws ClassCastException.
     */
    final List options;

    ChatIncomingPopover(ChatView caller, ETChatIncomingMessage msgCell, List opts) {
        chatView = caller;
        cell = msgCell;
        options = opts;
    }

    private void showPopover(Message message, List options, ETChatIncomingMessage cell) {
        int gravity = 0;
        com.ixnenex.model.Message dbMessage = message.getOriginalDbMessage();
        // Messages with a stored group sender align END when that sender is the current user and
        // START otherwise. Messages with no db record or no group sender always align END.
        if (dbMessage != null && dbMessage.getGroupChatSender() != null) {
            String id = chatView.getContactFromMessage(dbMessage).getId();
            gravity = ChatContactManager.getInstance().isCurrentUserId(id) ?
                    Gravity.END : Gravity.START;
        } else {
            gravity = Gravity.END;
        }

        PopupFactory.PopOverView popOver = new PopupFactory.PopOverView(chatView.getContext());
        int popupWidth = chatView.dpToPx(150);
        int itemHeight = chatView.dpToPx(36);
        // Height grows with the option count. For example, four options at 36dp give 144dp, and an
        // empty list gives zero height.
        int popupHeight = options.size() * itemHeight;
        PopupFactory.PopOverView.PathType pathType = PopupFactory.PopOverView.PathType.UP_CENTER;

        int[] location = new int[2];
        cell.bubbleContainer.getLocationInWindow(location);
        // Uses the BOTTOM path when cell height, popup height, the bubble's top y and a 15dp
        // margin exceed the usable height (screen minus status bar minus 56dp). At density 3 on a
        // 2000px screen with an 80px status bar, the usable height is 1752px. A 300px cell, 432px
        // popup and y of 1000 give 1777, which switches to BOTTOM.
        boolean shouldPositionAbove =
                cell.getHeight() + popupHeight + location[1] + chatView.dpToPx(15) >
                        chatView.getScreenHeight() - chatView.getStatusBarHeight() - chatView.dpToPx(56);
        if (shouldPositionAbove) {
            pathType = PopupFactory.PopOverView.PathType.BOTTOM;
        }

        MessageOptionsView optionsView = new MessageOptionsView(chatView.getContext());
        JSONArray menuItems = new JSONArray();
        int backgroundColor = chatView.getColor("popover_content");
        optionsView.setCellHeight(itemHeight);
        optionsView.setMarginLeft(chatView.dpToPx(10));

        int optionCount = options.size();
        for (int i = 0; i < optionCount; i++) {
            String option = (String) options.get(i);
            JSONObject item = new JSONObject();
            int icon = ThemeHelper.getPopoverIcon(option);
            JsonUtils.putObject(item, "no_separator_margin", true);
            JsonUtils.putInt(item, "icon", icon);
            // The last item gets separator color 0 and every other item gets -1.
            if (i == optionCount - 1) {
                JsonUtils.putInt(item, "separator_color", 0);
            } else {
                JsonUtils.putInt(item, "separator_color", -1);
            }

            // The localized label is lowercased and its first letter capitalized, so "DELETE
            // MESSAGE" becomes "Delete message". An empty label stays empty.
            String displayText = chatView.localize(option).toLowerCase();
            if (!displayText.isEmpty()) {
                String firstChar = String.valueOf(displayText.charAt(0));
                displayText = displayText.replaceFirst(firstChar, firstChar.toUpperCase());
            }

            JsonUtils.putInt(item, "color", -1);
            JsonUtils.putString(item, "key", option);
            JsonUtils.putString(item, "title", displayText);
            JsonUtils.putInt(item, "backgroundColor", backgroundColor);
            JsonUtils.putInt(item, "fontSize", 14);
            menuItems.put(item);
        }

        optionsView.setDataSource(menuItems);
        optionsView.listener = new PopoverSelectionCallback(this, message);

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(chatView.dpToPx(10));
        background.setColor(chatView.getColor("go_chat"));
        optionsView.setBackground(background);

        popOver.setAnchor(cell.bubbleContainer, pathType);
        popOver.setContent(optionsView, popupWidth, popupHeight, popupHeight, gravity);
        popOver.setElevation(chatView.dpToPx(1));
        // The overlay frame is initialized before the popover is added to bottomFrame, and
        // bottomFrame is then attached to the chat view.
        chatView.initOverlayFrame();
        chatView.bottomFrame.addView(popOver);
        chatView.addView(chatView.bottomFrame);
    }

    /**
     * Dismisses any pending and visible popup before anything new is built. The message is read
     * now, but the popover is built later on the view's message queue.
     */
    @Override
    public void run() {
        chatView.postDismissPopup();
        chatView.initOverlayFrame();
        chatView.dismissPopOver();
        Message message = cell.getMessage();
        chatView.post(() -> showPopover(message, options, cell));
    }
}
