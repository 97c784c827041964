/*
 * Builds a strip of shortcut buttons for a chat row and arranges them by chat kind. initContext
 * creates five icon buttons (archive, send money, request money, more, pin) once and adds them to
 * this frame. setChat then picks the pin or unpin and archive or unarchive icons and labels, and
 * shows either the archive button or the two money buttons. It then calls layoutButtons, which
 * reads that visibility to place buttons in 75dp slots counted from the end edge, with pin always
 * at the start edge. layoutButtons runs only from setChat here, so button placement follows the
 * last chat passed in.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import app.config.ThemeHelper;

public class ChatShortcutsCell extends BaseView {
    public ShortcutListener listener;
    /**
     * The five buttons are created once in initContext and are not replaced afterwards, so
     * references to them stay valid across setChat calls.
     */
    public IconButton requestMoneyButton;
    public IconButton sendMoneyButton;
    public IconButton moreButton;
    public IconButton archiveButton;
    public IconButton pinButton;

    public ChatShortcutsCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // The value named textSize goes in as the second argument of setLabelText for archive,
        // more and pin; the money buttons pass WRAP_CONTENT there instead and wrap their label to
        // two centred lines.
        int textSize = dpToPx(20);
        int shortcutBg = getColor("shortcut_bg_selected");
        int bgColor = getColor("chat_message_incoming_bg");
        int txtColor = getColor("group_notif_msg_text");
        int txtWhite = getColor("white");
        //Archive
        archiveButton = new IconButton(context);
        // These archive icon and label values are defaults; setChat swaps them for the unarchive
        // variants when the chat is archived.
        archiveButton.setIconResource(ThemeHelper.getThemedIcon("archive_white"), 0);
        archiveButton.setLabelText(localize("archive_option"), textSize, getColor("app_bg"), 10, 0);
        archiveButton.setBackgroundColor(shortcutBg);
        addView(archiveButton);

        //Send Money
        sendMoneyButton = new IconButton(context);
        sendMoneyButton.setIconResource(ThemeHelper.getThemedIcon("chat_cell_send_money"), 0);
        sendMoneyButton.setLabelText(localize("send_money_discover"), FrameLayout.LayoutParams.WRAP_CONTENT, txtWhite, 10, 0);
        sendMoneyButton.setLableMultiLine(2);
        sendMoneyButton.setLableGravity(Gravity.CENTER);
        sendMoneyButton.setBackgroundColor(getColor("gochat_blue"));
        addView(sendMoneyButton);

        //Request Money
        requestMoneyButton = new IconButton(context);
        requestMoneyButton.setIconResource(ThemeHelper.getThemedIcon("chat_cell_request_money"), 0);
        requestMoneyButton.setLabelText(localize("request_money_discover"), FrameLayout.LayoutParams.WRAP_CONTENT, getColor("app_bg"), 10, 0);
        requestMoneyButton.setLableMultiLine(2);
        requestMoneyButton.setLableGravity(Gravity.CENTER);
        requestMoneyButton.setBackgroundColor(getColor("shortcut_bg_selected"));
        addView(requestMoneyButton);

         //More
        moreButton = new IconButton(context);
        moreButton.setIconResource(ThemeHelper.getThemedIcon("more_tab"), 0);
        moreButton.setFilterColor(getColor("more_button"));
        moreButton.setLabelText(localize("more_option"), textSize, txtColor, 10, 0);
        moreButton.setBackgroundColor(bgColor);
        addView(moreButton);

        //pin
        pinButton = new IconButton(context);
        // As with archive, setChat replaces this icon and label with the unpin variants when the
        // chat is pinned.
        pinButton.setIconResource(ThemeHelper.getThemedIcon("pin"), 0);
        pinButton.setFilterColor(getColor("more_button"));
        pinButton.setLabelText(localize("pin"), textSize, txtColor, 10, 0);
        pinButton.setBackgroundColor(bgColor);
        addView(pinButton);

        // The strip's own background uses the same colour as the more and pin buttons, so any area
        // not covered by a button matches them.
        setBackgroundColor(bgColor);
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Places buttons in fixed 75dp slots measured from the end edge; a slot's marginEnd is its
     * index times the slot width. With archive visible, archive takes slot 0 and more slot 1.
     * Otherwise, with request money visible, more takes slot 0, request money slot 1 and send
     * money slot 2. If neither is visible, only pin is placed. Example: at 2x density
     * shortcutWidth is 150px, so send money gets a marginEnd of 300px.
     */
    protected void layoutButtons() {
        int shortcutWidth = dpToPx(75);
        int size = dpToPx(24);
        int padding = dpToPx(20);
        int padding2 = dpToPx(16);
        int textSize = dpToPx(20);
        
        // Archive is checked first because setChat shows exactly one group: archive alone, or both
        // money buttons, so after setChat one of these branches runs.
        if (!archiveButton.isHidden()) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(shortcutWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.END;
            archiveButton.setLayoutParams(lp);
            // Archive and more use 20dp icons through layoutIconWithLabel, while the money buttons
            // below use 24dp icons through layoutLabelBelowIcon.
            archiveButton.setIconSize(padding, padding, Gravity.CENTER);
            archiveButton.layoutIconWithLabel(shortcutWidth, textSize, padding);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(shortcutWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            lp1.gravity = Gravity.END;
            lp1.setMarginEnd(shortcutWidth);
            moreButton.setLayoutParams(lp1);
            moreButton.setIconSize(padding, padding, Gravity.CENTER);
            moreButton.layoutIconWithLabel(shortcutWidth, textSize, padding);
        } else if (!requestMoneyButton.isHidden()) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(shortcutWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.END;
            moreButton.setLayoutParams(lp);
            moreButton.setIconSize(padding, padding, Gravity.CENTER);
            moreButton.layoutIconWithLabel(shortcutWidth, textSize, padding);

            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(shortcutWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            lp1.gravity = Gravity.END;
            lp1.setMarginEnd(shortcutWidth);
            requestMoneyButton.setLayoutParams(lp1);
            requestMoneyButton.setIconSize(size, size, Gravity.CENTER);
            requestMoneyButton.layoutLabelBelowIcon(shortcutWidth, size);

            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(shortcutWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            lp2.gravity = Gravity.END;
            lp2.setMarginEnd(shortcutWidth * 2);
            sendMoneyButton.setLayoutParams(lp2);
            sendMoneyButton.setIconSize(size, size, Gravity.CENTER);
            sendMoneyButton.layoutLabelBelowIcon(shortcutWidth, size);
        }

        // Pin is placed on every call whichever branch ran, using a 16dp icon and the start edge.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(shortcutWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.START;
        pinButton.setLayoutParams(lp);
        pinButton.setIconSize(padding2, padding2, Gravity.CENTER);
        pinButton.layoutIconWithLabel(shortcutWidth, textSize, padding2);
    }

    /**
     * A null chat returns at once, leaving every button, label and position as it was.
     */
    public void setChat(AChat chat) {
        if (chat == null) return;
        
        String pinIconRef = "pin";
        String pinLabelRef = "pin";
        // Pinned state comes only from ChatManager; a pinned chat gets the unpin icon and label,
        // both looked up with the key "unpin".
        boolean isPinChat = ChatManager.getInstance().isPinned(chat.getId());
        if (isPinChat) {
            pinIconRef = "unpin";
            pinLabelRef = "unpin";
        }
        
        String archiveIconRef = "archive_white";
        String archiveLabelRef = "archive_option";
        // A chat counts as archived if either its own flag or ChatManager says so, so either
        // source alone switches the button to unarchive.
        boolean isArchive = chat.isArchived() || ChatManager.getInstance().isArchivedChat(chat.getId());
        if (isArchive) {
            archiveIconRef = "unarchive_white";
            archiveLabelRef = "unarchive_option";
        }
        pinButton.setIconResource(ThemeHelper.getThemedIcon(pinIconRef), 0);
        pinButton.setText(localize(pinLabelRef));
        // Group, channel and bot chats get the archive button; every other chat type gets send and
        // request money instead. Visibility has to be set before layoutButtons, which branches on
        // isHidden.
        if (chat instanceof GroupChat || chat instanceof ChannelChat || chat instanceof BotChat) {
            archiveButton.setIconResource(ThemeHelper.getThemedIcon(archiveIconRef), 0);
            archiveButton.setText(localize(archiveLabelRef));
            archiveButton.show();
            sendMoneyButton.hide();
            requestMoneyButton.hide();
        } else {
            archiveButton.hide();
            sendMoneyButton.show();
            requestMoneyButton.show();
        }
        layoutButtons();
    }

    // -- Interfaces
    public interface ShortcutListener {
    }
}
