/*
 * Shows a vertical list of polls, and an illustrated empty state when there are none. setPolls
 * hands the list to PollAdapter on the main thread, and the adapter builds one PollCell per row.
 * Each PollCell splits its poll's comma-separated choices and images into PollOptionCell rows,
 * shows at most five, and keeps the rest behind a tap-to-expand button. Every PollCell registers
 * with the shared ForegroundTicker and refreshes its header on every sixtieth tick. dealloc clears
 * the list and asks the ticker to remove everything tagged "poll".
 */
package com.ixnenex.octochat.views.chat.polls;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.json.JsonUtils;
import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.util.CommonUtils;
import app.util.ForegroundTicker;

import com.ixnenex.model.Poll;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.ChatPollCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.views.common.ContactsPermissionView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollsView2 extends BaseView {
    private int cellHeight;
    protected RecyclerView pollList;
    protected PollAdapter pollAdapter;
    protected ContactsPermissionView emptyView;

    /**
     * A null or empty list hides the list and shows the empty view; any other list does the
     * reverse. In both cases the adapter is told to rebind, since the caller has just replaced its
     * list.
     */
    private void updateVisibility(List list) {
        if (list == null || list.size() == 0) {
            pollList.setVisibility(View.GONE); emptyView.show();
        } else {
            pollList.setVisibility(View.VISIBLE); emptyView.hide();
        }
        pollAdapter.notifyDataSetChanged();
    }

    /**
     * The list is added first and the empty view second, so the empty view comes later in child
     * order. applyListMargins must run after pollList exists, because it sets that view's layout
     * params. The empty view's own button is hidden, leaving only a title, a description and an
     * illustration.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        pollList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        pollList.setLayoutManager(layoutManager);
        pollAdapter = new PollAdapter();
        pollList.setAdapter(pollAdapter);
        addView(pollList);
        setBackgroundColor(getColor("background_color"));

        emptyView = new ContactsPermissionView(context);
        emptyView.button.hide();
        emptyView.setTitleDescription(localize("no_polls"), localize("no_polls_description"));
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("no_polls"));
        emptyView.setDescriptionTextStyle(getColor("about_color"), 13);
        emptyView.setTitleTopMargin(dpToPx(50));
        emptyView.getTitleLabel().setGravity(Gravity.CENTER);
        addView(emptyView);
        applyListMargins();
    }

    /**
     * Replaces pollList's layout params with match-parent ones inset 16dp on the left and right,
     * discarding any earlier params. Being protected, a subclass may override it.
     */
    protected void applyListMargins() {
        int listMarginPx = dpToPx(16);
        android.widget.FrameLayout.LayoutParams param = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = listMarginPx;
        param.rightMargin = listMarginPx;
        pollList.setLayoutParams(param);
    }

    /**
     * Hides the list and shows the given texts without touching the adapter's data, so the polls
     * stay bound. Unlike setPolls, it runs at once on the calling thread. A later setPolls call
     * restores normal visibility through updateVisibility.
     */
    public void showEmptyState(String title, String description) {
        pollList.setVisibility(View.GONE);
        emptyView.setTitleDescription(title, description);
        emptyView.show();
    }

    @Override
    public void dealloc() {
        // Swaps in an empty list so the adapter reports zero rows. It then asks the ticker to drop
        // the cells registered under "poll", the tag that PollCell.getTickTag returns.
        super.dealloc();
        pollAdapter.polls = new ArrayList<>();
        pollAdapter.notifyDataSetChanged();
        ForegroundTicker.getInstance().scheduleRemovalByTag("poll");
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        setBackgroundColor(getColor("background_color"));
        emptyView.setDescriptionTextStyle(getColor("about_color"), 13);
        // Setting the same adapter again makes the RecyclerView lay out and bind its rows afresh
        // after the theme switch.
        pollList.setAdapter(pollAdapter);
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("no_polls"));
    }

    /**
     * The list swap, visibility and the adapter refresh all run later on the main thread.
     */
    public void setPolls(List<Poll> polls) {
        postToMainThread(() -> {
            // The list reference is stored as given. Later changes the caller makes to that list
            // show up at the adapter's next count or bind.
            pollAdapter.polls = polls;
            updateVisibility(polls);
        });
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    /**
     * Binds each Poll to a PollCell. polls is assigned directly by PollsView2, and a null list
     * counts as zero rows.
     */
    public class PollAdapter extends RecyclerView.Adapter<PollAdapter.PollViewHolder> {
        public List<Poll> polls;

        public class PollViewHolder extends RecyclerView.ViewHolder {
            PollCell pollCell;

            public PollViewHolder(View cell) {
                super(cell);
                pollCell = (PollCell) cell;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PollViewHolder pollViewHolder, int position) {
            // Reads the field once into a local and checks the position against it. A position
            // past the end of a shorter list then binds nothing instead of throwing.
            List<Poll> list = polls;
            if (list != null && position < list.size()) {
                Poll poll = polls.get(position);
                pollViewHolder.pollCell.setPoll(poll);
            }
        }

        @NonNull
        @Override
        public PollViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            PollCell pollCell = new PollCell(parent.getContext());
            return new PollViewHolder(pollCell);
        }

        @Override
        public int getItemCount() {
            List<Poll> list = polls;
            return list != null ? list.size() : 0;
        }
    }

    public PollsView2(@NonNull Context context) {
        super(context);
    }

    /**
     * One poll card: a rounded container holding the ChatPollCell header, the poll title, the
     * option rows and the expand button. As a ticker client, it refreshes its header periodically
     * while registered.
     */
    public class PollCell extends BaseView implements ForegroundTicker.Tickable {
        /**
         * Number of options shown before the rest move behind moreButton.
         */
        private final int maxVisible = 5;
        /**
         * Counts ticks since the last setPoll; tick refreshes only on every sixtieth call.
         */
        private int tapCount = 0;
        private LinearLayout container;
        private ChatPollCell header;
        private TextView title;
        private LinearLayout optionsContainer;
        private IconButton moreButton;
        private List<PollOptionCell> optionCells;
        /**
         * choicesJson holds every choice as a name and image object. overflowJson holds only the
         * choices past maxVisible, which the expand button turns into rows.
         */
        private JSONArray choicesJson, overflowJson;
        /**
         * True when at least one choice has a non-empty image; every option row then reserves the
         * icon slot.
         */
        private boolean hasImages;
        private Poll poll;

        /**
         * Sets the card's child layout params, and must run after moreButton's visibility is final
         * because that decides the spacing. With the button visible, the options lose their 16dp
         * bottom margin and the button gets a 44dp-high slot. With it hidden, the options keep
         * 16dp and the button's height is 0.
         */
        private void layoutCell() {
            int headerH = dpToPx(60);
            int margin = dpToPx(12);
            int space = dpToPx(44);

            int marginTop = dpToPx(16);
            FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            containerParam.topMargin = marginTop;
            container.setLayoutParams(containerParam);

            LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerParam.topMargin = dpToPx(16);
            header.setLayoutParams(headerParam);

            LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParam.topMargin = margin;
            titleParam.setMarginStart(dpToPx(16));
            titleParam.setMarginEnd(dpToPx(16));
            title.setLayoutParams(titleParam);

            int bottomMarginVote = 0;
            int heightBottomPadding = dpToPx(16);
            if (moreButton.getVisibility() == View.VISIBLE) {
                heightBottomPadding = 0;
                bottomMarginVote = space;
            }

            LinearLayout.LayoutParams optionsParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            optionsParam.bottomMargin = heightBottomPadding;
            optionsContainer.setLayoutParams(optionsParam);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomMarginVote);
            moreButton.setLayoutParams(param);

            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(getColor("app_bg"));
            bg.setCornerRadius(dpToPx(12));

            container.setBackground(bg);
            addView(container);

            header = new ChatPollCell(context); container.addView(header);

            title = new TextView(context);
            applyFont(title, 1, 16, getColor("navigation_title"));
            container.addView(title);

            optionsContainer = new LinearLayout(context);
            optionsContainer.setOrientation(LinearLayout.VERTICAL);
            container.addView(optionsContainer);

            moreButton = new IconButton(context);
            // Expands the overflow: the button hides itself, and each stored overflow object
            // becomes a row appended below the visible ones and added to optionCells.
            // setSeparatorVisible takes true for hidden, so only the last added row hides its
            // separator. For 7 choices, the two overflow rows get false, then true.
            moreButton.setOnTapListener(v -> {
                if (overflowJson != null && overflowJson.length() > 0) {
                    int len = overflowJson.length();
                    moreButton.hide();

                    for (int i = 0; i < len; i++) {
                        JSONObject choiceJson = overflowJson.optJSONObject(i);
                        if (choiceJson != null) {
                            PollOptionCell cell = getOuterView().new PollOptionCell(getContext());
                            cell.setData(choiceJson);
                            cell.setIconVisible(hasImages);
                            cell.setSeparatorVisible(i == len - 1);
                            optionsContainer.addView(cell);
                            optionCells.add(cell);
                        }
                    }
                }
            });
            moreButton.setIconResource(ThemeHelper.getThemedIcon("arrow_down"), 0);
            container.addView(moreButton);
            moreButton.setVisibility(View.GONE);
            // Registering here means every cell the adapter creates receives ticks until the list
            // is deallocated.
            ForegroundTicker.getInstance().addTickable(this);
            // Lays out with moreButton gone, the state every cell starts in.
            layoutCell();
        }

        @Override
        public void tick() {
            // Ticks 1 to 59 after setPoll return early. Tick 60 posts refreshHeader, then tick
            // 120, and so on.
            tapCount++;
            if (tapCount % 60 != 0) {
                return;
            }
            // A cell created but not yet bound has no poll, so nothing is refreshed.
            if (poll == null || header == null) {
                return;
            }
            // The header refresh is posted to the main thread instead of running inside the tick.
            postToMainThread(this::refreshHeader);
        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            header.onThemeChanged(theme);
            // Rebuilds the rounded background with the new theme's app_bg colour, matching the one
            // made in initContext.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(getColor("app_bg"));
            bg.setCornerRadius(dpToPx(12));
            container.setBackground(bg);
            title.setTextColor(getColor("navigation_title"));
            moreButton.setIconResource(ThemeHelper.getThemedIcon("arrow_down"), 0);
        }

        public PollCell(@NonNull Context context) {
            super(context);
        }

        /**
         * Rebuilds the card for a new or recycled cell. The tick counter restarts, old option rows
         * are removed and a fresh optionCells list is started, so no rows from the previous poll
         * remain.
         */
        public void setPoll(Poll poll) {
            tapCount = 0;
            this.poll = poll;
            header.setPoll(poll);
            optionCells = new ArrayList<>();

            optionsContainer.removeAllViews();
            if (moreButton != null) {
                moreButton.setVisibility(View.GONE);
            }

            String choicesStr = poll.getPollChoices();
            String imagesStr = poll.getPollImages();

            // A null image string becomes "", which splits to one empty entry, so no choice gets
            // an image.
            if (imagesStr == null) {
                imagesStr = ""; // Treat as empty
            }

            // Choices and images are matched by index, and a choice past the end of images gets an
            // empty image. For choices "A,B,C" and images "x", A gets x while B and C get "".
            String[] choices = choicesStr.split(",");
            String[] images = imagesStr.split(",");
            hasImages = false;

            // split can return an empty array, for example for a string made only of commas; no
            // rows are built then.
            if (choices.length > 0) {
                int len = choices.length;
                int imageCount = images.length;
                choicesJson = new JSONArray();
                overflowJson = new JSONArray();
                int maxVisibleNow = maxVisible;

                // For 7 choices, the button reads the localized more_contact text with $count
                // replaced by "+2", and the loop puts choices 6 and 7 into overflowJson. With 5 or
                // fewer choices, maxVisibleNow becomes the count and every choice gets a row.
                if (len > maxVisible) {
                    String moreFormat = localize("more_contact");
                    String moreText = moreFormat.replace("$count", "+" + CommonUtils.formatInt(len - maxVisible));

                    moreButton.setText(moreText);
                    moreButton.setIconAndTextStyled(-1, dpToPx(13), dpToPx(16), moreText, Gravity.START | Gravity.CENTER_VERTICAL, getColor("about_color"));
                    moreButton.setVisibility(View.VISIBLE);
                } else {
                    maxVisibleNow = len;
                }

                for (int i = 0; i < len; i++) {
                    JSONObject choiceJson = new JSONObject();
                    String choice = choices[i];
                    String image = "";
                    if (i < imageCount) {
                        image = images[i];
                    }

                    // hasImages only goes from false to true, so a single non-empty image is
                    // enough.
                    if (!image.isEmpty() && !hasImages) {
                        hasImages = true;
                    }

                    JsonUtils.putString(choiceJson, "name", choice);
                    JsonUtils.putString(choiceJson, "image", image);
                    choicesJson.put(choiceJson);

                    if (i < maxVisibleNow) {
                        PollOptionCell cell = new PollOptionCell(getContext());
                        cell.setData(choiceJson);
                        cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        optionsContainer.addView(cell);
                        optionCells.add(cell);
                    } else {
                        overflowJson.put(choiceJson);
                    }
                }
            }

            // Icon visibility is applied after the loop, because hasImages is only known once
            // every choice has been scanned. Rows without their own image still show the
            // placeholder when any other choice has one.
            if (optionCells != null && optionCells.size() > 0) {
                for (PollOptionCell cell : optionCells) {
                    cell.setIconVisible(hasImages);
                }
            }

            title.setText(poll.getPollName());
            // Runs last so the spacing matches moreButton's final visibility.
            layoutCell();
        }

        private void refreshHeader() {
            header.refreshInfo();
        }

        @Override
        public String getTickTag() { return "poll"; }

        /**
         * Gives the tap listener the enclosing PollsView2 instance it uses to create each
         * PollOptionCell.
         */
        final PollsView2 getOuterView() {
            return PollsView2.this;
        }
    }

    /**
     * One 44dp-high option row: an optional rounded icon and a label side by side, with a
     * separator line along the bottom.
     */
    public class PollOptionCell extends BaseView {
        private LinearLayout optionRow;
        private ImageView optionIcon;
        private TextView optionLabel;
        private View optionSeparator;

        /**
         * Runs again whenever icon visibility or data changes. A visible icon is 30dp square with
         * a 15dp start margin. Otherwise the icon gets 0 by 0 and no margin, so the label's 15dp
         * start margin places it near the row's edge.
         */
        private void layoutViews() {
            int h = getSeparatorHeight();
            int iconSize = dpToPx(30);
            int textPadding = dpToPx(15);
            int space = dpToPx(44);

            FrameLayout.LayoutParams sepParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h);
            sepParams.gravity = Gravity.BOTTOM;
            optionSeparator.setLayoutParams(sepParams);

            int iconMargin = 0;
            if (optionIcon != null && optionIcon.getVisibility() == View.VISIBLE) {
                iconMargin = textPadding;
            } else {
                iconSize = 0;
            }

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            iconParams.setMarginStart(iconMargin);
            optionIcon.setLayoutParams(iconParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            labelParams.setMarginStart(textPadding);
            optionLabel.setLayoutParams(labelParams);

            FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, space);
            optionRow.setLayoutParams(relParams);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            optionRow = new LinearLayout(context);
            optionRow.setOrientation(LinearLayout.HORIZONTAL);
            addView(optionRow);

            optionIcon = new ImageView(context);
            // Clips the icon to a rectangle with 6dp rounded corners, sized from the view's
            // current width and height.
            optionIcon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(6));
                }
            });
            optionIcon.setClipToOutline(true);
            // The placeholder shows until setData loads a photo, and stays for choices without
            // one.
            optionIcon.setImageResource(ThemeHelper.getThemedIcon("poll_option_placeholder"));
            optionRow.addView(optionIcon);

            optionLabel = new TextView(context);
            optionRow.addView(optionLabel);

            // Added to the cell rather than the row, so layoutViews can pin it to the bottom with
            // its own gravity.
            optionSeparator = new View(context);
            optionSeparator.setBackgroundColor(getColor("gochat_separator"));
            addView(optionSeparator);

            layoutViews();
        }

        // Passing true hides the separator (used for the last option).
        public void setSeparatorVisible(boolean hidden) {
            if (optionSeparator != null) {
                if (hidden) {
                    optionSeparator.setVisibility(View.INVISIBLE);
                } else {
                    optionSeparator.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Hiding uses INVISIBLE, and layoutViews then shrinks the icon to zero size, so a hidden
         * icon takes no space in the row.
         */
        public void setIconVisible(boolean show) {
            if (show) {
                optionIcon.setVisibility(View.VISIBLE);
            } else {
                optionIcon.setVisibility(View.INVISIBLE);
            }

            layoutViews();
        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            optionSeparator.setBackgroundColor(getColor("gochat_separator"));
            optionIcon.setImageResource(ThemeHelper.getThemedIcon("poll_option_placeholder"));
        }

        @Override
        public void setData(JSONObject choiceJson) {
            super.setData(choiceJson);
            // The super call runs even for null, and a null object leaves the label and icon as
            // they were.
            if (choiceJson == null) {
                return;
            }

            // optString returns "" for a missing key, so a choice without an image key keeps the
            // placeholder icon.
            String choice = choiceJson.optString("name");
            String foto = choiceJson.optString("image");

            // MediaTransfer turns a non-empty image name into a URL. The image is loaded into the
            // icon, with the themed placeholder passed to the loader.
            if (!foto.isEmpty()) {
                String fotoUrl = MediaTransfer.buildUrl(foto);
                ImageLoader.loadWithPlaceholderOverride(fotoUrl, ThemeHelper.getThemedIcon("poll_option_placeholder"), optionIcon);
            }

            optionLabel.setText(choice);
            layoutViews();
        }

        public PollOptionCell(@NonNull Context context) {
            super(context);
        }
    }
}
