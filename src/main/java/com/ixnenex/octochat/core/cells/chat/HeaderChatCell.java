/*
 * Draws a section header row in a chat list: a title, a count at the end edge, an optional archive
 * icon at the start and a bottom separator, in a 45dp-tall row. setChat reads a HeaderChat, fills
 * title and count, creates the icon only for the archived header type, and calls updateLayout.
 * updateLayout sets margins from the count's measured width and from whether the icon exists. Any
 * touch reports the cell to the listener and is consumed; the remaining list-cell hooks do
 * nothing.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.HeaderChat;
import com.ixnenex.model.Message;
import app.config.ThemeHelper;

import java.util.List;

public class HeaderChatCell extends ChatCell2 {
    private TextView titleView;
    private TextView countView;
    private ImageView archiveIcon;
    private View separatorView;

    public HeaderChatCell(@NonNull Context context) {
        super(context);
    }

    /**
     * Creates the icon once and attaches it only when it has no parent, so repeated archived binds
     * do not add it twice.
     */
    private void ensureIconView() {
        if(archiveIcon == null) {
            archiveIcon = new ImageView(getContext());
        }
        if(archiveIcon.getParent() == null){
            addView(archiveIcon);
        }
    }

    @Override
    protected void initContext(Context context) {
        // 1. Initialize Title
        titleView = new TextView(context);
        applyFont(titleView, 0, 16, getColor("gochat_orange"));
        addView(titleView);

        // 2. Initialize Count
        countView = new TextView(context);
        applyFont(countView, 0, 14, getColor("about_color"));
        addView(countView);

        // 3. Initialize Separator
        separatorView = new View(context);
        separatorView.setBackgroundColor(getColor("separator_bottom"));
        addView(separatorView);

        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(45)));
    }


    /**
     * Example: a count measuring 20dp gives remainingWidth 36dp, used both as the count's width
     * and as the title's end margin, so a long title stops before the count. With the icon present
     * the title starts at 16 + 29 + 16 = 61dp instead of 16dp.
     */
    @Override
    protected void updateLayout() {
        int padding = dpToPx(16);
        int margin = dpToPx(16);
        int separatorHeight = getSeparatorHeight();
        int iconSize = dpToPx(29);

        // The count is measured with its current text, so its text must be set before
        // updateLayout, as setChat does.
        countView.measure(0, 0);
        int remainingWidth = countView.getMeasuredWidth() + margin;
        int titleStartMargin = padding;
        if (archiveIcon != null) {
            titleStartMargin += iconSize + margin;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
            lp.setMarginStart(margin); // Inset from the left edge
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            archiveIcon.setLayoutParams(lp);
        }
        // 1. Title View: vertically centered at the start, shifted for icon
        FrameLayout.LayoutParams lpTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpTitle.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        lpTitle.setMarginStart(titleStartMargin);
        lpTitle.setMarginEnd(remainingWidth);
        titleView.setLayoutParams(lpTitle);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        // 2. Count View: vertically centered at the end
        FrameLayout.LayoutParams lpCount = new FrameLayout.LayoutParams(remainingWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpCount.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        lpCount.setMarginEnd(margin);
        countView.setLayoutParams(lpCount);
        countView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        // 3. Separator View: full width at the bottom
        FrameLayout.LayoutParams lpSeparator = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lpSeparator.gravity = Gravity.BOTTOM;
        separatorView.setLayoutParams(lpSeparator);
    }

    /**
     * Every event is consumed and reported, whatever fromCell is; with no listener it is still
     * consumed.
     */
    @Override
    public boolean handleTouch(MotionEvent event, boolean fromCell) {
        if (listener != null) {
            listener.onTouched(this);
        }
        return true;
    }

    @Override
    public void setChat(AChat chat) {
        // A chat that is not a HeaderChat is only stored; titles, count and layout stay as they
        // were.
        this.chat = chat;
        if (chat instanceof HeaderChat) {
            HeaderChat headerChat = (HeaderChat) chat;
            String title = chat.getTitle();
            titleView.setText(title);

            String subTitle = headerChat.getHeaderType();
            // The header type is compared case-insensitively, so "archived" and "ARCHIVED" both
            // show the icon and count.
            if(subTitle!=null && subTitle.equalsIgnoreCase("ARCHIVED")){

                ensureIconView();

                archiveIcon.setImageResource(ThemeHelper.getThemedIcon("archived_icon"));

                List<AChat> categoryList = headerChat.getCategoryList();
                // An empty archived list hides the count, and a later non-empty list makes it
                // visible again.
                if(categoryList==null || categoryList.size()==0){
                    countView.setVisibility(GONE);
                }else{
                    countView.setVisibility(VISIBLE);
                    int count = categoryList.size();
                    countView.setText(String.valueOf(count));
                }

            }else{
                // Clearing the reference makes updateLayout drop the icon slot from the title
                // margin; the count text is emptied for non-archived headers.
                if(archiveIcon!=null){
                    archiveIcon.setImageResource(0);
                    archiveIcon = null;
                }
                countView.setText("");
            }
            updateLayout();
        }
    }

    /**
     * No touch listener is attached here; touches reach this cell through handleTouch instead.
     */
    @Override
    protected void attachTouchListener() {
    }

    // Base implementations
    @Override public void performAction(int action) {}
    /**
     * The position is ignored and binding is just setChat; the hooks below are empty, so a theme
     * change leaves this header's colours as initContext set them.
     */
    @Override public void bindChatAtPosition(AChat chat, int position) { setChat(chat); }
    @Override public void bindChatWithMessage(AChat chat, Message data) {}
    @Override public void onThemeChanged(String themeColor) {}
    @Override public void setSelectionMode(boolean isSelectionMode) {}
    @Override public void setSheetSwipeEnabled(boolean isEnabled) {}
    @Override public void settleSheet() {}
}
