/*
 * Renders a chat event card: a vertical stack of the creator info row and the event summary, with
 * an author bubble, a separator and a "view event" button pinned to the bottom. setEvent binds an
 * Event and detaches the three bottom views for a compact card. Either setMessage binds an event
 * chat message and picks an incoming or outgoing bubble shape. Binding registers the cell with the
 * shared ForegroundTicker when the event has passed or not yet started; every 60th tick then
 * redraws the created and time-left text and unregisters the cell once the event is cancelled,
 * deleted or over. applyLayoutParams must run after views are attached or detached, because it
 * sizes the bottom rows by whether they still have a parent.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.ui.widgets.EventSummaryView;
import app.util.ForegroundTicker;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMeetMessage;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.events.EventCreateView;
import com.ixnenex.octochat.views.chat.events.EventDetailView;

import java.util.Date;

import app.json.DateUtils2;
import app.json.JsonUtils;

public class EventCell extends BaseView implements ForegroundTicker.Tickable {

    protected LinearLayout contentLayout;
    protected EventInfoView infoView;
    protected MessageBubbleCell authorView;
    protected View separatorView;
    protected LabeledButton tapLabel;
    protected EventSummaryView summaryView;
    /**
     * Set only by setEvent; when non-null, refreshInfo and updateExpiryTick take the Event path
     * ahead of any message.
     */
    protected Event event;
    /**
     * The event_message database message from setMessage; it feeds the detail screen on tap and is
     * the data source for refreshes when event is null.
     */
    protected com.ixnenex.model.Message rawMessage;
    protected Message message;
    protected AMessage aMessage;
    /**
     * One drawable is reused by all three apply*Background methods, which change only its corner
     * radii and color.
     */
    private GradientDrawable background;
    /**
     * Counts ticks so that tick() acts on only every 60th one.
     */
    protected int tickCount;

    public EventCell(@NonNull Context context) {
        super(context);
    }

    /**
     * Draws a card rounded evenly on all corners in the app background color; setEvent uses it for
     * the compact, bubble-less layout.
     */
    protected void applyAppBackground() {
        if (background == null) {
            background = new GradientDrawable();
        }
        // GradientDrawable takes eight radii, an x and y pair per corner in the order top-left,
        // top-right, bottom-right, bottom-left, so every corner here gets 15dp on both axes.
        int radius = dpToPx(15);

        // All 4 corners same
        background.setCornerRadii(new float[]{
                radius, radius,  // top-left
                radius, radius,  // top-right
                radius, radius,  // bottom-right
                radius, radius   // bottom-left
        });
        int color = getColor("app_bg");
        background.setColor(color);
        setBackground(background);
    }

    /**
     * Bubble shape for messages from someone else: three 15dp corners and one 4dp corner at the
     * bottom on the start side, so the tail sits left in LTR and right in RTL.
     */
    protected void applyIncomingBackground() {
        if (background == null) {
            background = new GradientDrawable();
        }
        int radius = dpToPx(15); // rounded corners
        int smallRadius = dpToPx(4); // Small radius for pointed corner

        if (isRtlLayout()) {
            // Sharp bottom-right corner (pointing out on right)
            background.setCornerRadii(new float[]{
                    radius, radius,    // top-left
                    radius, radius,    // top-right
                    smallRadius, smallRadius, // bottom-right
                    radius, radius     // bottom-left
            });
        } else {
            // Sharp bottom-left corner (pointing out on left)
            background.setCornerRadii(new float[]{
                    radius, radius,    // top-left
                    radius, radius,    // top-right
                    radius, radius,  // bottom-right
                    smallRadius, smallRadius    // bottom-left
            });
        }

        int color = getColor("chat_message_incoming_bg");
        background.setColor(color);
        setBackground(background);
    }

    /**
     * Mirror of the incoming shape: the 4dp corner goes at the bottom on the end side, right in
     * LTR and left in RTL.
     */
    protected void applyOutgoingBackground() {
        if (background == null) {
            background = new GradientDrawable();
        }
        int radius = dpToPx(15); // rounded corners
        int smallRadius = dpToPx(4); // small radius for pointed corner

        if (isRtlLayout()) {
            // Sharp bottom-left corner (pointing out on left)
            background.setCornerRadii(new float[]{
                    radius, radius,    // top-left
                    radius, radius,    // top-right
                    radius, radius,  // bottom-right
                    smallRadius, smallRadius     // bottom-left
            });
        } else {
            // Sharp bottom-right corner (pointing out on right)
            background.setCornerRadii(new float[]{
                    radius, radius,  // top-left
                    radius, radius,  // top-right
                    smallRadius, smallRadius,  // bottom-right
                    radius, radius  // bottom-left
            });
        }

        int color = getColor("chat_message_outgoing_bg");
        background.setColor(color);
        setBackground(background);
    }

    /** Refresh created & expiry. */
    private void refreshCell() {
        // refreshInfo runs before updateExpiryTick, so the refresh that detects the end still
        // redraws the text before the cell leaves the ticker.
        refreshInfo();
        updateExpiryTick();
    }

    /** Updates the "created" relative text from the original event or event model. */
    protected void refreshInfo() {
        // Message-bound cells have no Event, and infoView.refreshInfo reads only its own event or
        // meet message. They are rebound from the message body instead, with the created time
        // shown and time-left hidden, matching setMessage.
        if (event == null && rawMessage != null) {
            infoView.bindEventModel(MessageBodyHelper.getEventMessageModel(rawMessage), true, false);
            return;
        }
        infoView.refreshInfo();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        infoView = new EventInfoView(context);
        contentLayout.addView(infoView);

        summaryView = new EventSummaryView(context);
        contentLayout.addView(summaryView);

        addSubviews();

        applyLayoutParams();
    }

    /**
     * The author bubble, separator and tap button go on the cell itself rather than in
     * contentLayout, so applyLayoutParams can pin them to the bottom and setEvent can detach them.
     */
    protected void addSubviews() {
        authorView = new MessageBubbleCell(getContext());
        authorView.container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        addView(authorView);

        separatorView = new View(getContext());
        separatorView.setBackgroundColor(getColor("event_cell_separator_color"));
        addView(separatorView);


        tapLabel = new LabeledButton(getContext());
        tapLabel.setLabelFont(6, 17,getColor("gochat_orange"));
        tapLabel.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                // Only event_message raw messages open the detail screen; Event-bound cells have
                // the button detached.
                if (rawMessage != null && "event_message".equals(rawMessage.getMsgType())) {
                    // The chat view is read once at tap time and captured by the save listener; if
                    // it is null, the detail screen still opens but has no chat model, and a saved
                    // edit is not sent.
                    ChatView chatView = ChatActionController.getInstance().getChatView();
                    EventDetailView eDetailView = new EventDetailView(getContext());
                    if (chatView != null) {
                        eDetailView.setCurrentChatModel(chatView.getChatModel());
                    }
                    eDetailView.setMessage(rawMessage);
                    eDetailView.pendingMessageId = rawMessage.getMid();
                    eDetailView.listener = new EventCreateView.EventCreateListener() {
                       @Override
                        public void onEventSaved(EventMessageModel eventMessage) {
                            if (chatView != null) {
                                chatView.sendEventMessage(eventMessage);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    ChatActionController.getInstance().pushView(eDetailView, true);

                }
            }
        });
        tapLabel.setText(localize("view_event"));
        addView(tapLabel);
        infoView.applyLargeFont();
    }

    /**
     * Stacks the bottom views using margins measured from the cell's bottom edge: the button at
     * the bottom, the separator just above it, and the author bubble above both.
     */
    protected void applyLayoutParams() {
        int SMALL_MARGIN = dpToPx(16);
        int separatorHeight = getSeparatorHeight();
        int tapLabelHeight = dpToPx(41);
        int tapMarginBottom = dpToPx(12);
        int authorMarginBottom = dpToPx(13);

        int sepHeightUsed = separatorHeight;
        int tapHeightUsed = tapLabelHeight;
        int authorMarginUsed = authorMarginBottom;

        // A detached button also removes the separator height and the button height from every
        // margin, so after setEvent detaches them the remaining views leave no empty gap.
        if (tapLabel != null && tapLabel.getParent() == null) {
            sepHeightUsed = 0;
            tapHeightUsed = 0;
        }
        if (authorView != null && authorView.getParent() == null) {
            authorMarginUsed = 0;
        }
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.START | Gravity.TOP;
        contentLayout.setLayoutParams(containerParams);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        infoParams.gravity = Gravity.START;
        infoParams.topMargin = tapMarginBottom;
        infoView.setLayoutParams(infoParams);


        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.gravity = Gravity.START;
        summaryParams.topMargin = SMALL_MARGIN;
        summaryView.setLayoutParams(summaryParams);


        if (authorView != null) {
            FrameLayout.LayoutParams authorParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            authorParams.gravity = Gravity.BOTTOM | Gravity.END;
            // With everything attached, the author bubble sits 13dp + separator height + 41dp
            // above the bottom; with the button detached it sits 13dp above; with the author
            // detached as well the margin is 0.
            authorParams.bottomMargin = authorMarginUsed + sepHeightUsed + tapHeightUsed;
            authorParams.setMarginEnd(SMALL_MARGIN);
            authorView.setLayoutParams(authorParams);
            authorView.setPaddingRelative(dpToPx(20), 0, 0, 0);

        }

        if (separatorView != null) {
            FrameLayout.LayoutParams sepParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, sepHeightUsed);
            sepParams.gravity = Gravity.BOTTOM | Gravity.START;
            sepParams.bottomMargin =  tapHeightUsed;
            separatorView.setLayoutParams(sepParams);
        }

        if (tapLabel != null) {
            FrameLayout.LayoutParams tapParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, tapHeightUsed);
            tapParams.gravity = Gravity.BOTTOM;
            tapLabel.setLayoutParams(tapParams);
        }
    }

    /**
     * Precondition: event must be non-null, because its start and end times are read right after
     * infoView.bindEvent, which itself ignores null.
     */
    public void setEvent(Event event) {
        // Detaching the three bottom views before applyLayoutParams runs turns the cell into the
        // compact card with no author, separator or button.
        removeView(separatorView);
        removeView(tapLabel);
        removeView(authorView);
        this.event = event;

        infoView.setDetailsHidden(true);

        // Binds with time-left hidden and the created text shown.
        infoView.bindEvent(event, false, true);


        long start = -1;
        String startTimeS = event.getStartTime();

        // Times arrive as numeric strings and are used as milliseconds; a decimal string such as
        // "12345.9" is truncated to 12345, and anything non-numeric leaves -1, so no summary is
        // bound.
        if (JsonUtils.isLong(startTimeS)) {
            start = Long.parseLong(startTimeS );
        }else if (JsonUtils.isDouble(startTimeS)){
            start =  Double.valueOf(startTimeS).longValue();
        }

        String endTime = event.getEndTime();
        long end = -1;
        if (JsonUtils.isLong(endTime)) {
            end = Long.parseLong(endTime);
        }else if (JsonUtils.isDouble(endTime)){
            end =  Double.valueOf(endTime).longValue();
        }
        // A deleted event leaves the ticker at once, and the check below never adds it back.
        boolean isCancelledEvent = event.isDeleted();
        if (isCancelledEvent) {
            ForegroundTicker.getInstance().removeTickable(this);
        }



        // Both times must parse to positive values; otherwise the summary keeps its previous
        // content and the ticker is not joined.
        if (start > 0 && end > 0) {
            Date studio_start = new Date(start );
            Date studio_end = new Date(end );
            long currentTime = (new Date()).getTime();
            // Passed or upcoming events are added to the ticker
            if (!isCancelledEvent && (currentTime > start && currentTime > end || start > currentTime)) {
                // Operator precedence makes the test "now after both start and end" or "start in
                // the future", so an event in progress is not added here. A passed event added
                // here is removed by updateExpiryTick at its first refresh, 60 ticks later.
                ForegroundTicker.getInstance().addTickable(this);
            }

            String title = event.getEventName();
            this.summaryView.bindEvent( title, studio_start,studio_end);
        }
        // The compact card uses the flat app background instead of a bubble shape.
        applyAppBackground();
        applyLayoutParams();
    }


    /**
     * Null and non-event messages are ignored, and the previous binding stays in place.
     */
    public void setMessage(com.ixnenex.model.Message message) {
        if (message == null ||!"event_message".equals(message.getMsgType()) ) {
            return;
        }
        this.rawMessage = message;
        Contact sender = MessageBodyHelper.resolveSender(message);
        // A missing sender, an empty id, the literal text "null" as id, or the current user all
        // count as outgoing.
        if (sender == null || sender.getId() == null || sender.getId().isEmpty() || sender.getId().equalsIgnoreCase("null") || ChatContactManager.getInstance().isCurrentUser(sender)) {
             applyOutgoingBackground();
        }else {
            applyIncomingBackground();
        }
        authorView.setMessage(message);

        EventMessageModel eventMessage = MessageBodyHelper.getEventMessageModel(message);
        infoView.setDetailsHidden(true);
        // Shows the created time but not time-left; bindEventModel takes (showCreated,
        // showTimeLeft), the reverse order of bindEvent's flags.
        infoView.bindEventModel(eventMessage, true, false);

        if (eventMessage != null) {

            boolean isCancelledEvent =  eventMessage.isEventCancelled();
            if (isCancelledEvent) {
                ForegroundTicker.getInstance().removeTickable(this);
            }

            String eventStartDate = eventMessage.getStartDate();
            long startMillis = DateUtils2.parseToLong(eventStartDate);

            String endDate = eventMessage.getEndDate();
            long endMillis = DateUtils2.parseToLong(endDate);

            // Unparsable dates fail the positive check, so the summary is not bound and the ticker
            // is not joined.
            if (startMillis > 0 && endMillis > 0) {
                String title = eventMessage.getEventName();

                Date start = new Date(startMillis);
                Date end = new Date(endMillis);
                long currentTime = (new Date()).getTime();
                // Passed or upcoming events are added to the ticker
                if (!isCancelledEvent && (currentTime > startMillis && currentTime > endMillis || startMillis > currentTime)) {
                    // Same passed-or-upcoming rule as in setEvent.
                    ForegroundTicker.getInstance().addTickable(this);
                }

                summaryView.bindEvent(title, start, end);
            }

        }
        // Layout is recomputed without re-adding any views, so the bottom rows appear only if they
        // are still attached.
        applyLayoutParams();
    }

    /**
     * Unwraps the app-level message to its stored database message; null input, or a message
     * without a stored one, is ignored and nothing is recorded.
     */
    public void setMessage(Message message) {
        if (message == null ||message.getOriginalDbMessage() ==null ) {
            return;
        }
        this.message = message;
        setMessage(message.getOriginalDbMessage());
    }

    /**
     * Estimates the cell height for a given parent width: a fixed 84dp base, plus the summary
     * measured at most parentWidth wide with unbounded height, plus 69dp when both the author and
     * the button are attached.
     */
    public int measureHeight(int parentWidth) {
        int height = dpToPx(84);
        int maxWidth = parentWidth;

        int wSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        summaryView.measure(wSpec, hSpec);

        height += summaryView.getMeasuredHeight();
        // Compact setEvent cards have both views detached, so they skip the 69dp.
        if (authorView.getParent() != null && tapLabel.getParent() != null) {
            height += dpToPx(69); // separator + button + some margin
        }

        return height;
    }

    // ===== Ticker implementation =====

    @Override
    public String getTickTag() {
        // Fixed tag shared by every event cell.
        return "event";
    }

    @Override
    public void tick() {
        // The counter is per cell and starts at 0, so the first refresh happens on the 60th tick.
        if (++tickCount % 60 != 0) return; // refresh on every 60th tick

        // Event-bound and message-bound cells both refresh here.
        if ((event != null || rawMessage != null) && infoView != null) {
            // Update created + expiry without full rebind
            postToMainThread(() -> refreshCell());
        }
    }

    /** Refresh date texts without full rebind. */
    public void refreshDates() {
        // Only re-lays out the summary; the created and time-left text are redrawn by refreshCell
        // instead.
        summaryView.layoutCompact();
    }

    /**
     * Takes start, end and cancellation from the Event first, then from an EventMeetMessage in
     * aMessage, then from the raw message's body; times that are not found stay -1.
     */
    private void updateExpiryTick() {
        long start = -1;
        long end = -1;
        boolean isCancelledOrDeleted = false;

        if (event != null) {  // Non-meet event path
            isCancelledOrDeleted = event.isDeleted();
            String startTimeS = event.getStartTime();
            start = DateUtils2.parseToLong(startTimeS);
            String endTime = event.getEndTime();
            end = DateUtils2.parseToLong(endTime);
        } else if (aMessage instanceof EventMeetMessage) {
            EventMessageModel model = ((EventMeetMessage) aMessage).getEventModel();
            if (model != null) {
                String startDate = model.getStartDate();
                start = DateUtils2.parseToLong(startDate);
                String endDate = model.getEndDate();
                end = DateUtils2.parseToLong(endDate);
                isCancelledOrDeleted = model.isEventCancelled();
            }
        } else if (rawMessage != null) {
            EventMessageModel model = MessageBodyHelper.getEventMessageModel(rawMessage);
            if (model != null) {
                start = DateUtils2.parseToLong(model.getStartDate());
                end = DateUtils2.parseToLong(model.getEndDate());
                isCancelledOrDeleted = model.isEventCancelled();
            }
        }

        // Cancelled or deleted events leave the ticker whatever their times.
        if (isCancelledOrDeleted) {  // stop ticking immediately for cancelled or deleted
            ForegroundTicker.getInstance().removeTickable(this);
            return;
        }

        // Stop ticking once the event has ended
        if (start > 0 && end > 0) {
            long nowMillis = new Date().getTime();
            // Unregisters once now is past the end; with unparsed times the cell keeps ticking.
            if (nowMillis > end) {
                ForegroundTicker.getInstance().removeTickable(this);
            }
        }
    }
}
