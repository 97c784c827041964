/*
 * Shows a chat poll as a vertical stack: an optional header cell, an optional "multiple options"
 * label, the question text, a RecyclerView of option cells and an optional "more" button. Callers
 * first configure it (cell type, visible item limit, delegates, selected votes). They then bind
 * either a PollMessage model or a raw Message whose JSON body holds a poll_message. Both bind
 * paths build the same choices array of name/image/searchIndex objects, and PollAdapter renders
 * that array. Selected votes are kept in a JSONObject keyed by option name, and the adapter marks
 * matching items as checked while binding. When the chat's highlighted search text matches,
 * options get running search indexes, the question or more label is highlighted, and a one-shot
 * layout listener posts the question's window position.
 */
package com.ixnenex.octochat.views.chat.polls;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.util.CommonUtils;

import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.GridSpacingDecoration;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.ChatPollCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.polls.cells.PollCell;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bind order matters: setCellType and setVisibleItems should run before bindPoll or bindMessage.
 * Binding reads cellType to decide on the multiple-options label and reads visibleItems to cap the
 * list. The adapter also creates cells from cellType.
 */
public class PollView2 extends BaseView {
    /**
     * Static, so changing it affects every instance. layoutViews sets the list height to twice
     * this many dp (80dp at the default of 40), but updateLayoutSizes then replaces that height
     * with WRAP_CONTENT.
     */
    public static int listHeightDp = 40;
    private ChatPollCell headerCell;
    private TextView questionView;
    private TextView multipleOptionsLabel;
    private RecyclerView optionsList;
    private IconButton moreButton;

    private PollAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    private Size cellSize;
    /**
     * Option objects currently shown. After a bind it holds only the first visibleItems options,
     * not the full poll, and each object is changed in place to carry isChecked.
     */
    private JSONArray choices;
    private boolean selectable;
    private boolean readOnly;
    /**
     * Keyed by option name, so two votes with the same name collapse to one; null means nothing is
     * selected.
     */
    private JSONObject selectedVotes;
    private boolean allowMultiVote;
    private VoteCellFactory.CellType cellType;
    /**
     * Kept across binds and only set once the more button exists, so a non-null moreLabel implies
     * moreButton is non-null; the highlight code relies on this.
     */
    private String moreLabel;
    /**
     * Zero or below shows every option. A positive value caps the list and turns on the more
     * button when the poll has more options than that.
     */
    private int visibleItems = -1;
    private OnMoreClickListener moreDelegate;
    /**
     * Zero means no measurement has been stored yet; the getters then fall back to defaults.
     */
    private int questionHeight;
    private int headerHeight;
    private int availableHeight;
    private LinearLayout container;
    private int pollMembersCount;
    private Message message;
    private PollMessage pollMessage;

    private boolean rightToLeft;

    public PollView2(@NonNull Context context) {
        super(context);
    }

    public static interface OnMoreClickListener {
        void onMoreClick();
    }

    /**
     * Creates the button once and appends it to the end of the container, below the options list.
     * Taps go to moreDelegate and are dropped while no delegate is set.
     */
    private void ensureMoreButton() {
        if (moreButton != null) return;

        moreButton = new IconButton(getContext());
        moreButton.setIconResource(ThemeHelper.getThemedIcon("arrow_down"), 0);
        moreButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                if (moreDelegate == null) return;

                moreDelegate.onMoreClick();
            }
        });

        container.addView(moreButton);
    }

    /**
     * Inserted at child index 1, which puts it between the header (index 0) and the question when
     * ensureHeader has run first, as both bind methods do. It starts GONE and binding makes it
     * visible; a failure from addView is logged, not thrown.
     */
    private void ensureMultipleOptionsLabel() {
        if (multipleOptionsLabel != null) return;

        multipleOptionsLabel = new TextView(getContext());
        multipleOptionsLabel.setText(localize("multiple_options"));
        applyFontWithSPSizeUnit(multipleOptionsLabel, 0, 14, getColor("more_text_color"));
        // setLineHeight exists only from API 28, so older devices keep the default line height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            multipleOptionsLabel.setLineHeight(spToPx(17));
        }
        multipleOptionsLabel.setVisibility(GONE);
        try {
            container.addView(multipleOptionsLabel, 1);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

    }

    /**
     * Inserted at index 0 so the header sits above the question and every other child.
     */
    private void ensureHeader() {
        if (headerCell != null) return;

        headerCell = new ChatPollCell(getContext());
        container.addView(headerCell, 0);

    }

    /**
     * Replaces the adapter instance. onThemeChanged relies on this to rebuild all cells, so a
     * reference obtained earlier from getAdapter is stale afterwards.
     */
    private void setupAdapter() {
        adapter = new PollAdapter();
        optionsList.setAdapter(adapter);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        visibleItems = -1;

        questionView = new TextView(context);
        applyFont(questionView, 2, 18, getColor("text_color"));
        questionView.setSingleLine(false);
        questionView.setMaxLines(4);
        questionView.setEllipsize(TextUtils.TruncateAt.END);
        // Question text direction follows the layout direction, so right-to-left layouts align the
        // question correctly.
        rightToLeft = isRtlLayout();
        if (rightToLeft) {
            questionView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            questionView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        container.addView(questionView);

        optionsList = new RecyclerView(context);
        linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        optionsList.setLayoutManager(linearLayoutManager);

        setupAdapter();
        container.addView(optionsList);

        // An empty array lets updateLayoutSizes and clearSelection read choices before any bind.
        choices = new JSONArray();
    }

    /**
     * Ignores null votes and votes without a name key. A name already present keeps its first vote
     * and the new one is not stored: adding a vote named A twice leaves one entry.
     */
    public void addSelectedVote(JSONObject vote) {
        if (vote == null || !vote.has("name")) return;

        if (selectedVotes == null) {
            selectedVotes = new JSONObject();
        }

        if (selectedVotes.has(vote.optString("name"))) return;

        JsonUtils.putJsonObject(selectedVotes, vote.optString("name"), vote);
    }

    /**
     * Returns the last stored header height. When that is 0, including the 0 that layoutViews
     * stores for a hidden header, it reports 60dp and caches that.
     */
    public int getHeaderHeight() {
        if (headerHeight == 0) {
            headerHeight = dpToPx(60);
        }
        return headerHeight;
    }

    /**
     * Same lazy default as getHeaderHeight, 40dp when no measured height has been stored.
     */
    public int getQuestionHeight() {
        if (questionHeight == 0) {
            questionHeight = dpToPx(40);
        }

        return questionHeight;
    }

    /**
     * Returns a new array holding one vote object per stored name, in the key order of
     * selectedVotes. The array is empty when nothing is selected.
     */
    public JSONArray getSelectedVotes() {
        JSONArray selectedItems = new JSONArray();

        if (selectedVotes == null || selectedVotes.length() <= 0) return selectedItems;

        Iterator<String> keys = selectedVotes.keys();
        String key = "";
        while (keys.hasNext()) {
            key = keys.next();
            selectedItems.put(selectedVotes.optJSONObject(key));
        }

        return selectedItems;
    }

    public void clearHeader() {
        // No-op until ensureHeader has run, which first happens in a bind.
        if (headerCell == null) return;

        headerCell.styleAsPollButton();
    }

    public void setHeaderEnabled(boolean enabled) {
        if (headerCell == null) return;

        // The flag is passed straight through as the details-hidden state, so true hides the
        // details.
        headerCell.setDetailsHidden(enabled);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (headerCell != null) {
            headerCell.onThemeChanged(theme);
        }

        if (questionView != null) {
            questionView.setTextColor(getColor("text_color"));
        }

        if (multipleOptionsLabel != null) {
            multipleOptionsLabel.setTextColor(getColor("more_text_color"));
        }

        if (adapter != null) {
            JSONArray localItems = adapter.items;
            if (localItems != null) {
                setupAdapter();
                adapter.items = localItems;
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setHeaderHidden(boolean hidden) {
        if (headerCell == null) return;

        if (hidden) {
            headerCell.hide();
        } else {
            headerCell.show();
        }
    }

    /**
     * Drops all stored votes and sets isChecked false on every current choice object in place. It
     * does not notify the adapter; setSelectedItems does that after refilling the votes.
     */
    public void clearSelection() {
        selectedVotes = null;

        if (choices != null && choices.length() > 0) {
            int cCount = choices.length();
            for (int i = 0; i < cCount; i++) {
                JsonUtils.putObject(choices.optJSONObject(i), "isChecked", false);
            }

            adapter.items = choices;
        }
    }

    @Override
    protected Pair<Integer, Integer> getGridSpanCount() {
        int screenWidth = getScreenWidth(isPortrait());
        int maxPadding = dpToPx(16);
        int cellWidth = 0;
        int columns = 2;
        int maxCellWidth = dpToPx(156);

        if (cellSize != null) {
            maxCellWidth = cellSize.getWidth();
        }

        int maxSpan = (screenWidth / maxCellWidth);
        if (maxSpan >= 2) {
            columns = maxSpan;
            cellWidth = (screenWidth - ((columns - 1) * maxPadding)) / columns;
        } else {
            cellWidth = (screenWidth - ((columns - 1) * maxPadding)) / columns;
        }

        return new Pair<>(maxSpan, cellWidth);
    }

    /**
     * Remeasures the question (plus 4dp) and the header (0 when hidden), and refreshes cellSize
     * from cellType. It gives the options list fresh full-width WRAP_CONTENT params, which drops
     * any margins from setMargins. So setMargins must run after this and after anything that calls
     * it. A visible more button gets one cell's height.
     */
    protected void updateLayoutSizes() {
        int mHeaderHeight = 0;
        int maxMargin = dpToPx(16);

        questionView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        questionHeight = questionView.getMeasuredHeight() + dpToPx(4);

        if (headerCell != null && !headerCell.isHidden()) {
            headerCell.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            mHeaderHeight = headerCell.getMeasuredHeight();
        }

        headerHeight = mHeaderHeight;
        cellSize = VoteCellFactory.getCellSize(cellType);
        int itemHeight = cellSize.getHeight();
        int itemCount = choices.length();

        VoteCellFactory.isPickerImageCell(cellType);

        LinearLayout.LayoutParams recyclerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        recyclerLp.gravity = Gravity.CENTER_HORIZONTAL;

        optionsList.setLayoutParams(recyclerLp);

        if (moreButton != null && !moreButton.isHidden()) {
            LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
            moreButton.setLayoutParams(moreLp);
        }
    }

    /**
     * Applies layout params to every child that exists: the container is full width, and the
     * header, multiple-options label and question sit at the start edge. The label and question
     * also get 16dp side margins and an 8dp top margin. It ends with updateLayoutSizes, so the
     * list height set here does not survive.
     */
    protected void layoutViews() {
        int mHeaderHeight = 0;
        int maxMargin = dpToPx(16);
        int maxMarginSmall = dpToPx(40);

        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerLp);

        if (headerCell != null && !headerCell.isHidden()) {
            LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerLp.gravity = Gravity.START;
            headerCell.setLayoutParams(headerLp);
            headerCell.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            mHeaderHeight = headerCell.getMeasuredHeight();
        }

        headerHeight = mHeaderHeight;

        if (multipleOptionsLabel != null && multipleOptionsLabel.getVisibility() == VISIBLE) {
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLp.gravity = Gravity.START;
            labelLp.topMargin = dpToPx(8);
            labelLp.setMarginStart(dpToPx(16));
            labelLp.setMarginEnd(dpToPx(16));
            multipleOptionsLabel.setLayoutParams(labelLp);
        }

        LinearLayout.LayoutParams questionLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        questionLp.gravity = Gravity.START;
        questionLp.topMargin = dpToPx(8);
        questionLp.setMarginStart(dpToPx(16));
        questionLp.setMarginEnd(dpToPx(16));
        questionView.setLayoutParams(questionLp);
        questionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        questionView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        questionHeight = questionView.getMeasuredHeight() + dpToPx(4);

        // Twice listHeightDp in pixels; updateLayoutSizes below replaces it with WRAP_CONTENT.
        int availableHeight = dpToPx(listHeightDp) * 2;
        LinearLayout.LayoutParams recyclerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                availableHeight);
        recyclerLp.gravity = Gravity.CENTER_HORIZONTAL;

        optionsList.setLayoutParams(recyclerLp);

        updateLayoutSizes();
    }

    public void removeSelectedVote(JSONObject vote) {
        // Votes with a missing or empty name are ignored, and removing an unknown name changes
        // nothing.
        if (vote == null || vote.optString("name").isEmpty()) return;

        String key = vote.optString("name");
        if (selectedVotes != null)
            selectedVotes.remove(key);
    }

    /**
     * Reuses the existing layout params and assumes they are LinearLayout params, which holds
     * because both views are children of the LinearLayout container. The question gets margins as
     * its top margin, not topMargin. Any later updateLayoutSizes call discards the list margins.
     */
    public void setMargins(int margins, int topMargin) {
        LinearLayout.LayoutParams recyclerLp = (LinearLayout.LayoutParams) optionsList.getLayoutParams();
        recyclerLp.leftMargin = margins;
        recyclerLp.rightMargin = margins;
        recyclerLp.topMargin = topMargin;

        optionsList.setLayoutParams(recyclerLp);

        LinearLayout.LayoutParams questionLp = (LinearLayout.LayoutParams) questionView.getLayoutParams();
        questionLp.topMargin = margins;
        questionView.setLayoutParams(questionLp);
    }

    /**
     * Stores the height and reruns updateLayoutSizes, which reapplies the list params.
     */
    public void setAvailableHeight(int height) {
        availableHeight = height;
        updateLayoutSizes();
    }

    /**
     * Picker image cells use a grid and every other type uses the vertical list. Horizontal
     * spacing spreads the leftover width over spanCount + 1 gaps: a 1080px screen, span 2 and
     * 516px cells give (1080 - 1032) / 3 = 16px. The decoration is added only when the grid
     * manager is first created, so later calls update the span count but keep the first spacing.
     */
    public void setCellType(VoteCellFactory.CellType type) {
        this.cellType = type;
        cellSize = VoteCellFactory.getCellSize(type);

        boolean isGridLayout = VoteCellFactory.isPickerImageCell(type);

        if (isGridLayout) {
            Pair<Integer, Integer> spanCountCellWidth = getGridSpanCount();
            int spanCount = spanCountCellWidth.first;
            int cellWidth = spanCountCellWidth.second;
            int paddingMargins = (spanCount > 0 ? (getScreenWidth(isPortrait()) - (cellWidth * spanCount)) / (spanCount + 1) : 0);

            if (gridLayoutManager == null) {
                gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
                optionsList.addItemDecoration(new GridSpacingDecoration(spanCount, paddingMargins, true));
            } else {
                gridLayoutManager.setSpanCount(spanCount);
            }

            optionsList.setLayoutManager(gridLayoutManager);
            adapter.notifyDataSetChanged();
        } else {
            optionsList.setLayoutManager(linearLayoutManager);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the selection rather than adding to it: everything is cleared first. An empty or
     * null array leaves nothing selected.
     */
    public void setSelectedItems(JSONArray items) {
        clearSelection();

        if (items == null || items.length() <= 0) {
            adapter.notifyDataSetChanged();
            return;
        }

        int itemCount = items.length();
        for (int i = 0; i < itemCount; i++) {
            addSelectedVote(items.optJSONObject(i));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * A null or empty array is ignored and the previous choices stay. Otherwise the same array is
     * handed to the adapter, so isChecked changes show through both.
     */
    public void setChoices(JSONArray items) {
        if (items == null || items.length() == 0) return;

        this.choices = items;

        adapter.items = choices;
        adapter.notifyDataSetChanged();

        updateLayoutSizes();
    }

    /**
     * Builds the view from a PollMessage: question text, header, multiple-options label, the
     * choices list, layout, then an optional scroll request. bindMessage repeats these steps from
     * raw message JSON, so changes here usually belong there too. A null poll only stores the
     * null.
     */
    public void bindPoll(PollMessage pollMessage) {
        this.pollMessage = pollMessage;
        if (pollMessage != null) {
            // hide more button
            if (moreButton != null) {
                moreButton.hide();
            }

            // update question
            String poll_question = pollMessage
                    .getPollQuestion();
            if (poll_question != null) {
                // During an active chat search the question shows its matches highlighted;
                // otherwise it shows plain text.
                if (ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty()) {
                    SpannableStringBuilder matchedMessage = ChatMessageManager.getInstance().highlightMatches(ChatView.HIGHLIGHTED_TEXT, poll_question);
                    questionView.setText(matchedMessage);
                } else {
                    questionView.setText(poll_question);
                }
            }

            ensureHeader();
            headerCell.show();

            headerCell.bindPollMessage(pollMessage);

            // Multiple votes are allowed only when the flag equals "1", ignoring case. Even then
            // the label appears only for the two picker cell types and is hidden otherwise.
            allowMultiVote = pollMessage
                    .getAllowMultiVote().equalsIgnoreCase("1");
            if (allowMultiVote) {
                if (cellType != null && (cellType.equals(VoteCellFactory.CellType.VOTE_PICKER_CELL) ||
                        cellType.equals(VoteCellFactory.CellType.VOTE_PICKER_IMAGE_CELL))) {
                    ensureMultipleOptionsLabel();
                    multipleOptionsLabel.setVisibility(VISIBLE);
                } else {
                    if (multipleOptionsLabel != null) {
                        multipleOptionsLabel.setVisibility(GONE);
                    }
                }
            } else {
                if (multipleOptionsLabel != null) {
                    multipleOptionsLabel.setVisibility(GONE);
                }
            }

            List<String> imagesArray = pollMessage.getPollImages();

            List<String> poll_options = pollMessage.getPollChoices();

            if (poll_options != null && poll_options.size() > 0) {
                boolean hasImages = false;
                int visibleItemsInList = 0;
                int effectiveMoreCount = 0;

                int poll_optionCount = poll_options.size();
                choices = new JSONArray();

                // Example: with visibleItems 3 and 5 options, the first 3 are shown, the more
                // button is turned on, and $count in the localized label becomes +2.
                if (visibleItems > 0 && poll_optionCount > visibleItems) {
                    ensureMoreButton();
                    moreButton.show();

                    visibleItemsInList = visibleItems;
                    effectiveMoreCount = poll_optionCount - visibleItems;

                    String moreString = localize("more_contact").replace("$count", "+" + CommonUtils.formatInt(effectiveMoreCount));

                    moreLabel = moreString;
                    moreButton.setText(moreString);
                    moreButton.setIconAndTextStyled(-1, dpToPx(13), dpToPx(16), moreString, Gravity.CENTER_VERTICAL | Gravity.START, getColor("about_color"));
                } else {
                    visibleItemsInList = poll_optionCount;
                }

                int searchIndex = 0;
                String img;
                boolean highlightOption = false;

                for (int i = 0; i < poll_options.size(); i++) {
                    String choice = poll_options.get(i);
                    img = "";

                    // Images pair with options by index, so a shorter or missing image list leaves
                    // the remaining options with an empty image.
                    if (imagesArray != null && i < imagesArray.size()) {
                        img = imagesArray.get(i);
                    }

                    if (!img.isEmpty() && !hasImages) {
                        hasImages = true;
                    }

                    // Empty or null options are skipped but still use up their index, so they
                    // count against visibleItemsInList and the image pairing.
                    if (choice == null || choice.isEmpty()) continue;

                    JSONObject option = new JSONObject();

                    JsonUtils.putString(option, "name", choice);
                    JsonUtils.putString(option, "image", img);

                    // Options containing the search text, ignoring case, get searchIndex 1, 2, 3
                    // and so on in order, counting options past the visible limit too.
                    if (ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty() && choice.toLowerCase().toLowerCase().contains(ChatView.HIGHLIGHTED_TEXT.toLowerCase())) {
                        searchIndex++;
                        JsonUtils.putInt(option, "searchIndex", searchIndex);

                        // When a match falls past the visible options, the more button label is
                        // highlighted instead. This branch needs moreLabel and moreButton, which
                        // exist only when the more button was set up above.
                        if (effectiveMoreCount > 0 && i >= visibleItemsInList) {
                            // The label text with its plus sign removed is used as the match term
                            // inside the label itself.
                            String plainText = moreLabel.replace("+", "");
                            SpannableStringBuilder matchedMessage = ChatMessageManager.getInstance().highlightMatches(plainText, moreLabel);
                            moreButton.getLabel().setText(matchedMessage);
                            highlightOption = true;
                        } else {
                            if (moreLabel != null) {
                                moreButton.setText(moreLabel);
                            }
                        }
                    }

                    // Only options at indexes below the visible limit are kept; hidden ones were
                    // still scanned above for search matches.
                    if (i < visibleItemsInList) {
                        choices.put(option);
                    }
                }

                // Restores the plain label when no hidden option matched, replacing a highlight
                // left by an earlier bind.
                if (!highlightOption) {
                    if (moreLabel != null) {
                        moreButton.setText(moreLabel);
                    }
                }

                adapter.items = choices;
                adapter.notifyDataSetChanged();
            }

            // Runs even when there are no options, so the header and question sizes stay current.
            layoutViews();

            // ask the chat to scroll to the question when it matches the highlighted text
            ChatView chatView = ChatContactManager.getInstance().chatView;
            if (poll_question != null && chatView != null && ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty() &&
                    chatView.getPollSearchIndex() == 0 &&
                    poll_question.toLowerCase().contains(ChatView.HIGHLIGHTED_TEXT.toLowerCase())) {
                // The listener fires after the next layout pass, when the question has its final
                // position in the window.
                questionView.addOnLayoutChangeListener(scrollInChatListener);
            }
        }
    }

    /**
     * Removes itself on its first callback, so each registration yields one SCROLL_IN_CHAT event
     * carrying the question's top-left window coordinates in pixels.
     */
    private final View.OnLayoutChangeListener scrollInChatListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            v.removeOnLayoutChangeListener(this);

            int[] location = new int[2];
            v.getLocationInWindow(location);

            int x = location[0];
            int y = location[1];

            JSONObject notifObject = new JSONObject();
            JsonUtils.putInt(notifObject, "y", y);
            JsonUtils.putInt(notifObject, "x", x);
            NotificationHub.dispatch("SCROLL_IN_CHAT", notifObject);
        }
    };

    /**
     * Same steps as bindPoll, but reads a parsed message body. Poll data comes from its
     * poll_message object, while the multi-vote flag comes from poll_multivote at the top level of
     * the body. optString returns an empty string for missing keys, so the question null check
     * always passes and a missing question becomes empty text.
     */
    public void bindMessage(Message message) {
        this.message = message;
        if (message != null) {
            JSONObject messageBody = MessageBodyHelper.parseBody(message);
            // Precondition: the body holds a poll_message object, since the question lookup below
            // reads from it directly.
            JSONObject pollMessage = messageBody.optJSONObject("poll_message");
            // hide more button
            if (moreButton != null) {
                moreButton.hide();
            }

            // update question
            String poll_question = pollMessage
                    .optString("poll_question");
            if (poll_question != null) {
                if (ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty()) {
                    SpannableStringBuilder matchedMessage = ChatMessageManager.getInstance().highlightMatches(ChatView.HIGHLIGHTED_TEXT, poll_question);
                    questionView.setText(matchedMessage);
                } else {
                    questionView.setText(poll_question);
                }
            }

            ensureHeader();
            headerCell.show();

            headerCell.bindMessage(message);

            allowMultiVote = messageBody
                    .optString("poll_multivote").equalsIgnoreCase("1");
            if (allowMultiVote) {
                if (cellType != null && (cellType.equals(VoteCellFactory.CellType.VOTE_PICKER_CELL) ||
                        cellType.equals(VoteCellFactory.CellType.VOTE_PICKER_IMAGE_CELL))) {
                    ensureMultipleOptionsLabel();
                    multipleOptionsLabel.setVisibility(VISIBLE);
                } else {
                    if (multipleOptionsLabel != null) {
                        multipleOptionsLabel.setVisibility(GONE);
                    }
                }
            } else {
                if (multipleOptionsLabel != null) {
                    multipleOptionsLabel.setVisibility(GONE);
                }
            }

            JSONArray imagesArray = pollMessage
                    .optJSONArray("poll_images");

            JSONArray poll_options = pollMessage
                    .optJSONArray("poll_options");

            if (poll_options != null && poll_options.length() > 0) {
                boolean hasImages = false;
                int visibleItemsInList = 0;
                int effectiveMoreCount = 0;

                int poll_optionCount = poll_options.length();
                choices = new JSONArray();

                if (visibleItems > 0 && poll_optionCount > visibleItems) {
                    ensureMoreButton();
                    moreButton.show();

                    visibleItemsInList = visibleItems;
                    effectiveMoreCount = poll_optionCount - visibleItems;

                    String moreString = localize("more_contact").replace("$count", "+" + CommonUtils.formatInt(effectiveMoreCount));

                    moreLabel = moreString;
                    moreButton.setText(moreString);
                    moreButton.setIconAndTextStyled(-1, dpToPx(13), dpToPx(16), moreString, Gravity.CENTER_VERTICAL | Gravity.START, getColor("about_color"));
                } else {
                    visibleItemsInList = poll_optionCount;
                }

                int searchIndex = 0;
                String img;
                boolean highlightOption = false;

                for (int i = 0; i < poll_options.length(); i++) {
                    // A missing entry reads as an empty string and is skipped below.
                    String choice = poll_options.optString(i);
                    img = "";

                    if (imagesArray != null && i < imagesArray.length()) {
                        img = imagesArray.optString(i);
                    }

                    if (!img.isEmpty() && !hasImages) {
                        hasImages = true;
                    }

                    if (choice == null || choice.isEmpty()) continue;

                    JSONObject option = new JSONObject();

                    JsonUtils.putString(option, "name", choice);
                    JsonUtils.putString(option, "image", img);

                    if (ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty() && choice.toLowerCase().toLowerCase().contains(ChatView.HIGHLIGHTED_TEXT.toLowerCase())) {
                        searchIndex++;
                        JsonUtils.putInt(option, "searchIndex", searchIndex);

                        if (effectiveMoreCount > 0 && i >= visibleItemsInList) {
                            String plainText = moreLabel.replace("+", "");
                            SpannableStringBuilder matchedMessage = ChatMessageManager.getInstance().highlightMatches(plainText, moreLabel);
                            moreButton.getLabel().setText(matchedMessage);
                            highlightOption = true;
                        } else {
                            if (moreLabel != null) {
                                moreButton.setText(moreLabel);
                            }
                        }
                    }

                    if (i < visibleItemsInList) {
                        choices.put(option);
                    }
                }

                if (!highlightOption) {
                    if (moreLabel != null) {
                        moreButton.setText(moreLabel);
                    }
                }

                adapter.items = choices;
                adapter.notifyDataSetChanged();
            }

            layoutViews();

            // ask the chat to scroll to the question when it matches the highlighted text
            ChatView chatView = ChatContactManager.getInstance().chatView;
            if (poll_question != null && chatView != null && ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty() &&
                    chatView.getPollSearchIndex() == 0 &&
                    poll_question.toLowerCase().contains(ChatView.HIGHLIGHTED_TEXT.toLowerCase())) {
                questionView.addOnLayoutChangeListener(scrollInChatListener);
            }
        }
    }

    public void refreshHeader() {
        if (headerCell != null) {
            headerCell.refreshInfo();
        }
    }

    /**
     * Returns the current adapter, which onThemeChanged replaces with a new instance.
     */
    public PollAdapter getAdapter() {
        return adapter;
    }

    /**
     * The grid span from getGridSpanCount, which can be below 2 on narrow screens.
     */
    public int getNumberOfCells() {
        Pair<Integer, Integer> spanCountCellWidth = getGridSpanCount();
        return spanCountCellWidth.first;
    }

    public RecyclerView getPollOptionsList() {
        return this.optionsList;
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setSelectable(boolean isSelectable) {
        this.selectable = isSelectable;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.readOnly = isReadOnly;
    }

    public void setMoreDelegate(OnMoreClickListener delegate) {
        this.moreDelegate = delegate;
    }

    public void setPollMembersCount(int count) {
        this.pollMembersCount = count;
    }

    /**
     * Stores the object as given. It must be keyed by option name, as addSelectedVote does, for
     * the adapter to mark items checked.
     */
    public void setSelectedVotes(JSONObject selectedVotes) {
        this.selectedVotes = selectedVotes;
    }

    public void setVisibleItems(int visibleItems) {
        // Takes effect only on the next bind, which decides how many options to show.
        this.visibleItems = visibleItems;
    }

    /**
     * Renders items, normally the enclosing view's choices. It reads cellType, selectedVotes and
     * pollMembersCount from the outer instance at bind time, so changes there show on the next
     * notify.
     */
    public class PollAdapter extends RecyclerView.Adapter<PollAdapter.PollViewHolder> {
        JSONArray items;
        Point cellSizePoint;
        boolean wideCells = false;
        boolean compact = false;

        public class PollViewHolder extends RecyclerView.ViewHolder {
            protected PollCell cell;

            public PollViewHolder(View view) {
                super(view);
                this.cell = (PollCell) view;
            }
        }

        @NonNull
        @Override
        public PollViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every position gets the same cell kind from the outer cellType, so a cell type
            // change affects cells created afterwards.
            PollCell cell = VoteCellFactory.createCell(cellType);
            cell.setCellSize(cellSizePoint);

            return new PollViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull PollViewHolder holder, int position) {
            // Holders are kept out of the recycled pool, so a cell is never reused for another
            // position.
            holder.setIsRecyclable(false);

            // Leaves the cell unbound when there is no item for this position.
            if (items == null || items.length() <= 0 || position >= items.length()) {
                return;
            }

            JSONObject item = items.optJSONObject(position);
            // Only ever sets isChecked to true, on the shared choice object; clearSelection does
            // the unchecking.
            if (selectedVotes != null && selectedVotes.has(item.optString("name"))) {
                JsonUtils.putObject(item, "isChecked", true);
            }

            holder.cell.setCellType(cellType);
            // Passes the count last given to setPollMembersCount, or 0 if it was never set.
            holder.cell.setTotalVotersCount(pollMembersCount);
            holder.cell.setData(item);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length();
        }
    }
}
