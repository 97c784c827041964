/*
 * Shows an event message as a rounded card. The card lists the event name, a sender row with
 * avatar and name, the start-to-end time text, and a day/month badge at the bottom end. It reuses
 * the labels and badge built by EventSummaryView, but clears the base container and re-adds them
 * in its own order. Its close button is reported through eventListener. One setMessage overload
 * takes a stored Message and parses its JSON body; the other takes an AMessage whose event model
 * is already available. Both build the same date texts and sender label, and onThemeChanged
 * recolors everything built in initContext.
 */
package com.ixnenex.octochat.views.chat.events;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import avatar.AvatarView;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.ReplyMessageCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;
import app.util.StringUtils2;

import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.json.DateUtils2;
import app.image.ImageLoader;
import app.chat.mapping.ChatMapper;
import app.config.ThemeHelper;
import app.ui.widgets.EventSummaryView;

import java.util.Date;

public class EventMessageCell extends EventSummaryView {

    protected LinearLayout senderRow;
    protected AvatarView avatar;
    protected LabelView senderLabel;
    protected IconButton closeButton;
    protected GradientDrawable background;

    /**
     * Notified when the close button is tapped; while it is null the tap has no effect.
     */
    public ReplyMessageCell.OnReplyDismissListener eventListener;

    private void onCloseTap(BaseView baseView) {
        if (eventListener != null) {
            eventListener.onDismiss();
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Removes the children the base class placed, so the name, sender row and date range can
        // be re-added below in this card's order.
        container.removeAllViews();

        senderRow = new LinearLayout(context);
        senderRow.setOrientation(LinearLayout.HORIZONTAL);
        avatar = new AvatarView(getContext());
        senderRow.addView(avatar);

        int titleColor = getColor("navigation_title");
        int dateColor = getColor("event_date_button_bg");

        senderLabel = new LabelView(context);
        senderLabel.getLabel().setSingleLine(true);
        senderLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        applyFont(senderLabel.getLabel(), 6, 15, getColor("navigation_title"));
        setLineHeight(senderLabel.getLabel(), 22);
        senderRow.addView(senderLabel);

        applyFontWithSPSizeUnit(eventNameLabel.getLabel(), 12, 17, titleColor);
        setLineHeight(eventNameLabel.getLabel(), 22);
        applyFontWithSPSizeUnit(dateRangeLabel.getLabel(), 6, 15, titleColor);
        setLineHeight(dateRangeLabel.getLabel(), 20);
        applyFont(dateBadge.getLabel(), 13, 12, getColor("shortcut_bg_selected"));
        setLineHeight(dateBadge.getLabel(), 16);
        // The badge uses the date colour for both of its background colours and the title colour
        // as its third colour.
        dateBadge.applyColors(dateColor, dateColor, titleColor);

        closeButton = new IconButton(context);
        closeButton.setIconResource(ThemeHelper.getThemedIcon("gochat_close_btn_new"), 0);
        closeButton.setFilterColor(getColor("gochat_orange"));
        closeButton.setOnTapListener(this::onCloseTap);
        // The close button sits on the card frame, not in the container, so layoutViews can pin it
        // to the top-end corner.
        addView(closeButton);

        container.addView(eventNameLabel);
        container.addView(senderRow);
        container.addView(dateRangeLabel);

        // A rounded 12dp background with 2dp elevation gives the card its raised look;
        // onThemeChanged recolors this same drawable.
        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(12));
        background.setColor(getColor("reply_bg_incoming"));
        setBackground(background);
        setElevation(dpToPx(2));

        layoutViews();
    }

    @Override
    protected void layoutViews() {
        int topSpacing = dpToPx(4 * 4);
        Point badgeSize = new Point(dpToPx(56), dpToPx(56));
        int imageSize = dpToPx(24);
        int closeBtnSize = dpToPx(30);
        int closeIconSize = dpToPx(25);

        // leave room on the end side for the date badge
        FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerParam.gravity = Gravity.START;
        // With 16dp spacing and a 56dp badge, this reserves 16*2+56 = 88dp on the end side.
        containerParam.setMarginEnd(topSpacing * 2 + badgeSize.x);
        container.setLayoutParams(containerParam);

        LinearLayout.LayoutParams eventParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        eventParam.gravity = Gravity.START;
        eventParam.topMargin = topSpacing;
        eventNameLabel.setLayoutParams(eventParam);
        eventNameLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, topSpacing);

        // This method can run before senderRow is created, for example if the base class lays out
        // during its own init. The guard skips the sender-row params until the row exists.
        if (senderRow != null) {
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.START;
            containerParams.topMargin = topSpacing / 2;
            containerParams.setMarginStart(topSpacing);
            senderRow.setLayoutParams(containerParams);

            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(imageSize, imageSize);
            imageParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            avatar.setLayoutParams(imageParam);

            LinearLayout.LayoutParams emailParam = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            emailParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            senderLabel.setLayoutParams(emailParam);
            senderLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(4));

            // The 30dp close button shows a 25dp centred icon, 16dp in from the top and end edges.
            FrameLayout.LayoutParams closeParam = new FrameLayout.LayoutParams(closeBtnSize, closeBtnSize);
            closeParam.gravity = Gravity.TOP | Gravity.END;
            closeParam.setMarginEnd(topSpacing);
            closeParam.topMargin = topSpacing;
            closeButton.setLayoutParams(closeParam);
            closeButton.setIconSize(closeIconSize, closeIconSize, Gravity.CENTER);
        }

        LinearLayout.LayoutParams dateParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dateParam.gravity = Gravity.START;
        dateParam.topMargin = topSpacing;
        dateRangeLabel.setLayoutParams(dateParam);
        dateRangeLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, topSpacing);

        // The badge is a 56dp square in the bottom-end corner, inset by 16dp, with centred text on
        // 8dp corners.
        FrameLayout.LayoutParams dateBadgeParam = new FrameLayout.LayoutParams(badgeSize.x, badgeSize.y);
        dateBadgeParam.gravity = Gravity.BOTTOM | Gravity.END;
        dateBadgeParam.setMarginEnd(topSpacing);
        dateBadgeParam.bottomMargin = topSpacing;
        dateBadge.setLayoutParams(dateBadgeParam);
        dateBadge.setTextGravity(Gravity.CENTER);
        dateBadge.getLabel().setGravity(Gravity.CENTER);
        dateBadge.setCornerRadius(dpToPx(8));
    }

    @Override
    public void onThemeChanged(String newTheme) {
        // Expects initContext to have run, since it recolors the views created there. The close
        // icon is reloaded because ThemeHelper picks the icon resource for the current theme.
        super.onThemeChanged(newTheme);
        int titleColor = getColor("navigation_title");
        int dateColor = getColor("event_date_button_bg");
        senderLabel.getLabel().setTextColor(titleColor);
        eventNameLabel.getLabel().setTextColor(titleColor);
        dateRangeLabel.getLabel().setTextColor(titleColor);
        dateBadge.getLabel().setTextColor(getColor("shortcut_bg_selected"));
        dateBadge.applyColors(dateColor, dateColor, titleColor);
        closeButton.setFilterColor(getColor("gochat_orange"));
        background.setColor(getColor("reply_bg_incoming"));
        setBackground(background);

        closeButton.setIconResource(ThemeHelper.getThemedIcon("gochat_close_btn_new"), 0);
    }

    /**
     * Parses the body as MessageDetail to fill the event texts. If parsing gives null, only the
     * sender row is updated and the date texts stay as they were.
     */
    public void setMessage(Message message) {
        if (message == null) {
            return;
        }
        MessageDetail messageDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
        if (messageDetail != null) {
            EventMessageModel eventMessageModel = messageDetail.getEventMessage();
            eventNameLabel.setText(eventMessageModel.getEventName());
            String sEventtDate = eventMessageModel.getStartDate();
            String eEventtDate = eventMessageModel.getEndDate();

            long startTimeInMillis = DateUtils2.parseToLong(sEventtDate);
            long endTimeInMillis = DateUtils2.parseToLong(eEventtDate);
            Date startDate = new Date(startTimeInMillis);
            Date endDate = new Date(endTimeInMillis);
            // Default text is the full start and end, each as time, weekday and date, split over
            // two lines. It is replaced below when both fall on the same day.
            String dateRangeText = DateUtils2.formatWithPattern(startDate, "HH:mm E, dd MMM yyyy") + " -\n" + DateUtils2.formatWithPattern(endDate, "HH:mm E, dd MMM yyyy");
            dateRangeLabel.setText(dateRangeText);

            String startMonth = DateUtils2.formatWithPattern(startDate, "MMM");
            String endMonth = DateUtils2.formatWithPattern(endDate, "MMM");

            // Only the formatted month name and day-of-month are compared, not the year. Same
            // month and day: times on one line and the date below. Same month, other days: for
            // days 03 and 07 the badge reads "03-07", then the month. Other months: two "dd month"
            // lines.
            if (startMonth.equalsIgnoreCase(endMonth)) {
                String startDateDay = DateUtils2.formatWithPattern(startDate, "dd");
                String endDateDay = DateUtils2.formatWithPattern(endDate, "dd");
                if (startDateDay.equalsIgnoreCase(endDateDay)) {
                    String dateRangeText2 = DateUtils2.formatWithPattern(startDate, "HH:mm") + " - " + DateUtils2.formatWithPattern(endDate, "HH:mm\nE, dd MMM yyyy");
                    dateRangeLabel.setText(dateRangeText2);

                    // A single-day event starting today shows the localized "today" word instead
                    // of day and month.
                    if (DateFormatter.isToday(startDate)) {
                        dateBadge.setText(localize("today"));
                    } else {
                        String title = DateUtils2.formatWithPattern(startDate, "dd\n") + startMonth;
                        dateBadge.setText(title);
                    }
                } else {
                    String title = DateUtils2.formatWithPattern(startDate, "dd-") + DateUtils2.formatWithPattern(endDate, "dd\n") + startMonth;
                    dateBadge.setText(title);
                }
            } else {
                String title = DateUtils2.formatWithPattern(startDate, "dd ") + startMonth + "\n" + DateUtils2.formatWithPattern(endDate, "dd ") + endMonth;
                dateBadge.setText(title);
            }
        }

        // Outgoing messages use the own contact; incoming ones resolve the sender from the
        // message.
        Contact sender = message.getIsSender() ? ChatContactManager.getInstance().getOwnContact() : MessageBodyHelper.resolveSender(message);
        // A missing sender is treated like the current user: own profile picture and the localized
        // "you" label.
        if (sender == null || ChatContactManager.getInstance().isCurrentUser(sender)) {

            String url = Core.INSTANCE.getCurrentProfilePic();
            avatar.setVisibility(VISIBLE);
            ImageLoader.loadWithPlaceholderOverride(url, ThemeHelper.getThemedIcon("user"), avatar);

            String userName = localize("you");
            senderLabel.setText(userName);
        } else {

            String url = sender.getPictureUrl();
            avatar.setVisibility(VISIBLE);
            ImageLoader.loadWithPlaceholderOverride(url, ThemeHelper.getThemedIcon("user"), avatar);

            String userName = ContactDisplay.getDisplayName(sender);
            // Falls back to the name lookup by phone number and id when the contact has no display
            // name.
            if (StringUtils2.isNullOrEmptyString(userName)) {
                userName = ChatContactManager.getInstance().getDisplayName(sender.getPhoneNumber(), sender.getId());
            }

            // A chat user that differs from the sender id means the message came from a chat other
            // than the sender's one-to-one chat. The group's name is appended only if the stored
            // recent chat is a group, and the generic "group" word is appended when no recent chat
            // exists.
            if (!message.getChatUser().equalsIgnoreCase(sender.getId())) {
                Recent recentChat = DatabaseHub.recentChatManager.findRecent(message.getChatUser());
                if (recentChat != null) {
                    AChat chat = ChatMapper.chatFromRecent(recentChat);
                    ChatModel model = new ChatModel();
                    model.mChat = chat;
                    if (chat != null && model.isGroup()) {
                        userName = userName + " ~ " + model.getGroupName();
                    }
                } else {
                    userName = userName + " ~ " + localize("group");
                }
            }

            senderLabel.setText(userName);
        }
    }

    /**
     * Same date logic as the Message overload, but the event model comes directly from the
     * AMessage. A null event model is not guarded here.
     */
    public void setMessage(AMessage message) {
        if (message == null) {
            return;
        }

        EventMessageModel eventMessageModel = message.getEventModel();
        eventNameLabel.setText(eventMessageModel.getEventName());
        String sEventtDate = eventMessageModel.getStartDate();
        String eEventtDate = eventMessageModel.getEndDate();

        long startTimeInMillis = DateUtils2.parseToLong(sEventtDate);
        long endTimeInMillis = DateUtils2.parseToLong(eEventtDate);
        Date startDate = new Date(startTimeInMillis);
        Date endDate = new Date(endTimeInMillis);
        String dateRangeText = DateUtils2.formatWithPattern(startDate, "HH:mm E, dd MMM yyyy") + " -\n" + DateUtils2.formatWithPattern(endDate, "HH:mm E, dd MMM yyyy");
        dateRangeLabel.setText(dateRangeText);

        String startMonth = DateUtils2.formatWithPattern(startDate, "MMM");
        String endMonth = DateUtils2.formatWithPattern(endDate, "MMM");

        if (startMonth.equalsIgnoreCase(endMonth)) {
            String startDateDay = DateUtils2.formatWithPattern(startDate, "dd");
            String endDateDay = DateUtils2.formatWithPattern(endDate, "dd");
            if (startDateDay.equalsIgnoreCase(endDateDay)) {
                String dateRangeText2 = DateUtils2.formatWithPattern(startDate, "HH:mm") + " - " + DateUtils2.formatWithPattern(endDate, "HH:mm\nE, dd MMM yyyy");
                dateRangeLabel.setText(dateRangeText2);

                if (DateFormatter.isToday(startDate)) {
                    dateBadge.setText(localize("today"));
                } else {
                    String title = DateUtils2.formatWithPattern(startDate, "dd\n") + startMonth;
                    dateBadge.setText(title);
                }
            } else {
                String title = DateUtils2.formatWithPattern(startDate, "dd-") + DateUtils2.formatWithPattern(endDate, "dd\n") + startMonth;
                dateBadge.setText(title);
            }
        } else {
            String title = DateUtils2.formatWithPattern(startDate, "dd ") + startMonth + "\n" + DateUtils2.formatWithPattern(endDate, "dd ") + endMonth;
            dateBadge.setText(title);
        }

        // The placeholder is set first so the previous avatar is not shown while the new image
        // loads.
        avatar.setImageResource(ThemeHelper.getThemedIcon("user"));
        avatar.setVisibility(VISIBLE);

        Contact sender = message.getOwner();
        if (sender == null || ChatContactManager.getInstance().isCurrentUser(sender)) {

            String url = Core.INSTANCE.getCurrentProfilePic();
            avatar.setVisibility(VISIBLE);
            ImageLoader.loadWithPlaceholderOverride(url, ThemeHelper.getThemedIcon("user"), avatar);

            String userName = localize("you");
            senderLabel.setText(userName);
        } else {

            String url = sender.getPictureUrl();
            avatar.setVisibility(VISIBLE);
            ImageLoader.loadWithPlaceholderOverride(url, ThemeHelper.getThemedIcon("user"), avatar);

            // Uses only the phone and id lookup for the name, with no ContactDisplay step as in
            // the other overload.
            String userName = ChatContactManager.getInstance().getDisplayName(sender.getPhoneNumber(), sender.getId());
            if (!message.getChatUser().equalsIgnoreCase(sender.getId())) {
                Recent recentChat = DatabaseHub.recentChatManager.findRecent(message.getChatUser());
                if (recentChat != null) {
                    AChat chat = ChatMapper.chatFromRecent(recentChat);
                    ChatModel model = new ChatModel();
                    model.mChat = chat;
                    if (chat != null && model.isGroup()) {
                        userName = userName + " ~ " + model.getGroupName();
                    }
                } else {
                    userName = userName + " ~ " + localize("group");
                }
            }

            senderLabel.setText(userName);
        }
    }

    public EventMessageCell(@NonNull Context context) {
        super(context);
    }
}
