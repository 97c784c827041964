/*
 * Renders a poll chat message as a vertical stack: a read-only, selectable PollView2 above a "vote
 * now" button. bindMessage parses the message body to choose a plain or image vote cell type and
 * binds the poll view. It then enables the button while the poll end date is in the future or is
 * absent, and picks the incoming or outgoing bubble shape and colour from the sender. Tapping the
 * button passes the bound message and the current chat model to ChatActionController.
 * updateLayoutParams is re-run after binds, refreshes and size changes so the poll view width
 * follows the last cell size.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.polls.PollView2;
import com.ixnenex.octochat.views.chat.polls.VoteCellFactory;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class PollCell extends BaseView {

    /**
     * Last message given to bindMessage; read by the tap listener and by refreshPoll, and may be
     * null.
     */
    private Message message;
    private PollMessage pollMessage;

    public PollView2 pollView;
    /**
     * Width source for the poll view; while null the poll view fills the parent width.
     */
    private Point cellSize;
    private LinearLayout container;
    private VoteButton voteButton;
    /**
     * Created lazily and shared by both background methods, which overwrite its corner radii and
     * colour on each call.
     */
    private GradientDrawable background;

    /**
     * Button whose label sits at the start edge, vertically centred, with a 10dp end margin and
     * orange text.
     */
    public class VoteButton extends LabeledButton {

        public VoteButton(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            int margins_15dp = dpToPx(15);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.setMarginEnd(dpToPx(10));
            label.setLayoutParams(params);
            label.setTextColor(getColor("gochat_orange"));
        }

        @Override
        public void onThemeChanged(String defaultThemeColor) {
            super.onThemeChanged(defaultThemeColor);
            // Re-applied after the superclass handles the theme so the label stays orange.
            label.setTextColor(getColor("gochat_orange"));
        }
    }

    //region Initialization
    public PollCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        pollView = new PollView2(context);
        pollView.setReadOnly(true);
        pollView.setSelectable(true);
        pollView.clearHeader();
        pollView.setCellType(VoteCellFactory.CellType.VOTE_CHAT_CELL);
        container.addView(pollView);

        voteButton = new VoteButton(context);
        voteButton.setText(localize("vote_now"));
        applyFont(voteButton.getLabel(), Typeface.NORMAL, 17, getColor("gochat_orange"));
        voteButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                // No chat view may exist, in which case openPollForMessage receives a null model.
                ChatView chatView = ChatContactManager.getInstance().chatView;
                ChatModel model = null;
                if (chatView != null)
                    model = chatView.getChatModel();

                ChatActionController.getInstance().openPollForMessage(message, model);
            }
        });
        container.addView(voteButton);

        // Runs before any cell size is set, so the poll view starts at MATCH_PARENT width.
        updateLayoutParams();
        // Descendants never take focus, so the cell itself stays the focus target.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Prefers pollMessage over message; when both are null nothing is rebound or laid out.
     */
    public void refreshPoll() {
        if (pollMessage != null) {
            pollView.bindPoll(pollMessage);
            updateLayoutParams();
        } else if (message != null) {
            pollView.bindMessage(message);
            updateLayoutParams();
        }
    }

    /**
     * GradientDrawable radii come in x/y pairs ordered top-left, top-right, bottom-right,
     * bottom-left. With 15dp corners and a 4dp indent, LTR flattens the bottom-right corner and
     * RTL the bottom-left.
     */
    protected void applyOutgoingBackground() {
        if (background == null) background = new GradientDrawable();

        int cornerRadius = this.dpToPx(15);
        int indent = this.dpToPx(4);

        if (isRtlLayout()) {
            background.setCornerRadii(
                    new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, indent, indent}
            );
        } else {
            background.setCornerRadii(
                    new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, indent, indent, cornerRadius, cornerRadius}
            );
        }

        int gray = getColor("chat_message_outgoing_bg");
        background.setColor(gray);
        setBackground(background);
    }

    public void bindMessage(Message chatMsg) {
        message = chatMsg;
        if (message != null) {
            // Check if poll has images
            JSONObject body = MessageBodyHelper.parseBody(chatMsg);
            // Poll data is nested under poll_message; when it is absent only the cell type and
            // binding are applied below.
            JSONObject pollMsgObj = body.optJSONObject("poll_message");
            VoteCellFactory.CellType cellType = VoteCellFactory.CellType.VOTE_CHAT_CELL;

            // The image cell type is chosen only if at least one poll_images entry is a non-empty
            // string; an empty array or all-empty entries keep VOTE_CHAT_CELL.
            if (pollMsgObj != null && pollMsgObj.has("poll_images")) {
                JSONArray pollImages = pollMsgObj.optJSONArray("poll_images");
                boolean hasValidImages = false;
                for (int i = 0; pollImages != null && i < pollImages.length(); i++) {
                    String imagePath = pollImages.optString(i);
                    if (imagePath != null && !imagePath.isEmpty()) {
                        hasValidImages = true;
                        break;
                    }
                }
                if (hasValidImages) {
                    cellType = VoteCellFactory.CellType.VOTE_CHAT_IMAGE_CELL;
                }
            }
            
            // First set the cell type
            pollView.setCellType(cellType);
            
            // Then bind the message and clear header
            pollView.bindMessage(chatMsg);
            pollView.clearHeader();
            
            // Without poll_message the button state and background are left as set by the previous
            // bind.
            if (pollMsgObj != null) {
                // Update layout after setting cell type and binding
                JSONArray pollOptions = pollMsgObj.optJSONArray("poll_options");
                // Layout is refreshed only when there is at least one option.
                if (pollOptions != null && pollOptions.length() > 0) {
                    updateLayoutParams();
                }

                // The end date is read from the top level of the body, not from poll_message;
                // optString gives an empty string when it is missing.
                String pollEndDateStr = body.optString("poll_endDate");

                boolean isDouble = JsonUtils.isDouble(pollEndDateStr);
                // Both integer and decimal strings are accepted, and a decimal is truncated, e.g.
                // "5000.9" becomes 5000. It is then compared with the current time in epoch
                // milliseconds. A non-numeric, zero or negative end date leaves voting enabled.
                if (JsonUtils.isLong(pollEndDateStr) || isDouble) {
                    long pollEndDate = isDouble ? Double.valueOf(pollEndDateStr).longValue() : Long.valueOf(pollEndDateStr);
                    if (pollEndDate > 0) {
                        long now = new Date().getTime();
                        voteButton.setUIEnabled((pollEndDate > now));
                    } else {
                        voteButton.setUIEnabled(true);
                    }
                } else {
                    voteButton.setUIEnabled(true);
                }

                Contact fromContact = MessageBodyHelper.resolveSender(message);
                String messageBody = body.optString("message");

                // The cell is drawn as outgoing when the sender can't be resolved, or has a null,
                // empty or literal "null" id, or is the current user.
                if (fromContact == null || fromContact.getId() == null || fromContact.getId().isEmpty() || fromContact.getId().equalsIgnoreCase("null") ||
                        ChatContactManager.getInstance().isCurrentUser(fromContact)) {
                    applyOutgoingBackground();
                } else {
                    // A shared poll message uses the outgoing background colour
                    setupIncomingCellBackground(messageBody != null && (messageBody.equals("poll_share")));
                }
            }
            
        }
    }

    /**
     * Only asks the poll view to refresh its header; safe to call before initContext has created
     * pollView.
     */
    public void stopPolling() {
        if (pollView != null)
            pollView.refreshHeader();
    }

    /**
     * Builds fresh params on each call. The poll view gets cellSize.x (or MATCH_PARENT) width with
     * a 15dp top margin. The button gets wrap-content width, 44dp height, end gravity and a 15dp
     * end margin.
     */
    private void updateLayoutParams() {
        int margins_15dp = dpToPx(15);

        int pollViewWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        if (cellSize != null) {
            pollViewWidth = cellSize.x;
        }

        LinearLayout.LayoutParams pollParams = new LinearLayout.LayoutParams(pollViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        pollParams.topMargin = margins_15dp;
        pollView.setLayoutParams(pollParams);

        LinearLayout.LayoutParams voteButtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(44));
        voteButtParams.gravity = Gravity.END;
        voteButtParams.setMarginEnd(margins_15dp);
        voteButton.setLayoutParams(voteButtParams);
    }
    //endregion

    //region Callback for events
    @Override
    public void onThemeChanged(String defaultThemeColor) {
        super.onThemeChanged(defaultThemeColor);

        // Forwarded explicitly so the child views pick up the new theme colours.
        voteButton.onThemeChanged(defaultThemeColor);
        pollView.onThemeChanged(defaultThemeColor);
    }
    //endregion

    //region Getter/Setter
    public void setCellSize(Point cellSize) {
        // Stores the reference without copying and re-lays out at once; passing null restores
        // match-parent width.
        this.cellSize = cellSize;

        updateLayoutParams();
    }
    //endregion

    protected void setupIncomingCellBackground(boolean isSharePollStaticMessage) {
        if (background == null) background = new GradientDrawable();

        int cornerRadius = this.dpToPx(15);
        int indent = this.dpToPx(4);

        if (isRtlLayout()) {
            background.setCornerRadii(
                    new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, indent, indent, cornerRadius, cornerRadius}
            );
        } else {
            background.setCornerRadii(
                    new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, indent, indent}
            );
        }

        int bgColor;
        if (isSharePollStaticMessage) {
            bgColor = getColor("chat_message_outgoing_bg");
        } else {
            bgColor = getColor("chat_message_incoming_bg");
        }

        background.setColor(bgColor);
        setBackground(background);
    }
}
