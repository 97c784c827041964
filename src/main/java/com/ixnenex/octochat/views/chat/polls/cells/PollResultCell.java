/*
 * Poll result row: a 44dp rounded strip whose orange bar fills a share of the width equal to this
 * option's voters over all voters, with the option name, or a name plus a localized your_vote line
 * when the current user voted for it, and the voter count at the end. initContext keeps the base
 * container but clears it and refills it with the bar, the label and the count; the base check
 * icon is not re-added. setData sizes the bar from the stored totalVoters, and setTotalVotersCount
 * from the inherited data field, so the two may come in either order. layoutViews alone resets the
 * bar to full width until one of them runs again.
 */
package com.ixnenex.octochat.views.chat.polls.cells;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.util.StringUtils2;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.views.chat.polls.VoteCellFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollResultCell extends PollCell {

    protected ImageView image;
    /**
     * Orange fill behind the label; its width is the vote share, set after layoutViews by setData
     * or setTotalVotersCount.
     */
    protected FrameLayout bar;
    /**
     * Built on demand by showVoterRow the first time the current user is found among an option's
     * voters; it then takes the label's place while that holds.
     */
    protected LinearLayout voterLayout;
    protected TextView voterName;
    protected TextView voteIndicator;
    protected TextView count;

    /**
     * Total voters of the poll from setTotalVotersCount; 0 until set, which gives a zero-width bar
     * in setData.
     */
    private int totalVoters;

    public PollResultCell(@NonNull Context context) {
        super(context);
    }

    // Creates the option image view on first use
    private void addImageView() {
        if (image == null) {
            image = new ImageView(getContext());
            image.setImageResource(ThemeHelper.getThemedIcon("poll_option_placeholder"));
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    outline.setRoundRect(rect, dpToPx(6));
                }
            });
            image.setClipToOutline(true);
            addView(image);
        }
    }

    /**
     * Returns at once once the row exists, so repeated calls build it only one time; the row goes
     * inside the container and overlays the bar like the label does.
     */
    private void showVoterRow() {
        if (voterLayout != null) return;
        voterLayout = new LinearLayout(getContext());
        voterLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(voterLayout);

        voterName = new TextView(getContext());
        applyFont(voterName, Typeface.NORMAL, 16, getColor("yalla_light_gray_text"));
        voterLayout.addView(voterName);

        voteIndicator = new TextView(getContext());
        applyFont(voteIndicator, Typeface.NORMAL, 10, getColor("vote_indicator"));
        voterLayout.addView(voteIndicator);

        // Layout is redone so the new row gets its start margin, which depends on whether the
        // image is shown.
        layoutViews();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        background.setCornerRadius(dpToPx(12));
        background.setColor(getColor("app_bg"));

        container.setBackground(background);
        // Clears the label and check icon the base added, so the bar can go in first and be drawn
        // beneath the label and count.
        container.removeAllViews();

        // The cell clips to a 12dp rounded outline, which also rounds the ends of the bar.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                outline.setRoundRect(rect, dpToPx(12));
            }
        });
        setClipToOutline(true);

        bar = new FrameLayout(context);
        bar.setBackgroundColor(getColor("poll_orange"));
        container.addView(bar);

        setElevation(dpToPx(0.5f));

        container.addView(label);

        count = new TextView(context);
        applyFont(count, Typeface.ITALIC, 16, getColor("settings_title"));
        container.addView(count);

        // Hidden until setData chooses between the label and the voter row.
        label.setVisibility(GONE);

        setBackgroundColor(getColor("app_bg"));

        // Runs again now that bar and count exist; the call inside super.initContext saw them
        // null.
        layoutViews();
    }

    @Override
    protected void layoutViews() {
        // The base layout sets the cell's own size and bottom margin; the container params it sets
        // are replaced just below.
        super.layoutViews();

        int imageSize = dpToPx(25);
        int imageTopOffset = dpToPx(18);
        int horizontalMargin = dpToPx(16);

        int containerHeight = dpToPx(44);

        // Full width, 44dp high and no top margin, so the strip is not pushed to the bottom of a
        // taller cell as in the base layout.
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerHeight);
        container.setLayoutParams(containerLayoutParams);

        // Full width here; setData and setTotalVotersCount narrow it afterwards to the vote share.
        FrameLayout.LayoutParams barLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (bar != null) {
            bar.setLayoutParams(barLayoutParams);
        }

        FrameLayout.LayoutParams countLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        countLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        countLayoutParams.setMarginEnd(dpToPx(15));
        if (count != null) count.setLayoutParams(countLayoutParams);

        // Without a visible image the label keeps the 15dp start margin from the base layout.
        if (image == null || image.getVisibility() != VISIBLE) {
            // ignore image layout

        } else {
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(imageSize, imageTopOffset);
            imageLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            imageLayoutParams.setMarginStart(horizontalMargin);
            image.setLayoutParams(imageLayoutParams);

            FrameLayout.LayoutParams labelLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            labelLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // 16 + 25 + 16 = 57dp, clearing the 25dp-wide image.
            labelLayoutParams.setMarginStart(horizontalMargin + imageSize + horizontalMargin);
            label.setLayoutParams(labelLayoutParams);
            label.setGravity(Gravity.CENTER_VERTICAL);
        }

        if (voterLayout == null || voterLayout.getVisibility() != VISIBLE) {
            // ignore voter layout

        } else {
            FrameLayout.LayoutParams voterLayoutFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            voterLayoutFrame.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            // Same 57dp start as the label when the image shows, otherwise 16dp.
            if (image != null && image.getVisibility() == VISIBLE)
                voterLayoutFrame.setMarginStart(imageSize + horizontalMargin + horizontalMargin);
            else
                voterLayoutFrame.setMarginStart(horizontalMargin);

            voterLayout.setLayoutParams(voterLayoutFrame);

            LinearLayout.LayoutParams voterNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            voterName.setLayoutParams(voterNameParams);

            int voteIndicatorParams = LinearLayout.LayoutParams.WRAP_CONTENT;
            // A height of 0 collapses the your_vote line so only the name takes space.
            if (voteIndicator == null || voteIndicator.getVisibility() != VISIBLE) {
                voteIndicatorParams = 0;
            }

            LinearLayout.LayoutParams voteIndicatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, voteIndicatorParams);
            voteIndicator.setLayoutParams(voteIndicatorLayoutParams);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        background.setColor(getColor("app_bg"));

        container.setBackground(background);
        bar.setBackgroundColor(getColor("poll_orange"));
        count.setTextColor(getColor("settings_title"));

        setBackgroundColor(getColor("app_bg"));
    }

    /**
     * Image visibility is set before the base setData and any layoutViews call, so the label and
     * voter row margins match it.
     */
    @Override
    public void setData(JSONObject data) {
        // add poll image...
        if (cellType != null && cellType == VoteCellFactory.CellType.VOTE_RESULT_IMAGE_CELL) {
            addImageView();
            image.setVisibility(VISIBLE);
        } else {
            if (image != null) {
                image.setVisibility(GONE);
            }
        }

        super.setData(data);
        if (data != null) {

            // A missing voters array counts as empty: the count is hidden but its text is still
            // set to the formatted zero.
            JSONArray items = data.optJSONArray("voters");
            if (items == null) {
                items = new JSONArray();
            }

            int count = items.length();
            if (count == 0) {
                this.count.setVisibility(INVISIBLE);
            } else {
                this.count.setVisibility(VISIBLE);
            }

            // Voter entries are matched against the current account id with its domain stripped,
            // ignoring case.
            String username = MessageHelper.stripDomain(Core.INSTANCE.getCurrentJid());

            boolean hasVote = false;
            for (int ui = 0; ui < count; ui++) {
                String userId = items.optString(ui);
                // The loop stops at the first match, so repeated entries for the same user change
                // nothing.
                if (userId != null && userId.equalsIgnoreCase(username)) {
                    hasVote = true;

                    showVoterRow();

                    voterLayout.setVisibility(VISIBLE);

                    // An empty name leaves the voter row's earlier text.
                    if (!data.optString("name").isEmpty()) {
                        voterName.setText(data.optString("name"));
                    }

                    break;
                }
            }

            // Label and voter row are shown one at a time: the row when the user voted for this
            // option, the label otherwise, including when no row was ever built.
            if (voterLayout != null) {
                if (hasVote) {
                    label.setVisibility(GONE);
                    voterLayout.setVisibility(VISIBLE);
                    voteIndicator.setVisibility(VISIBLE);
                    voteIndicator.setText(localize("your_vote"));
                } else {
                    label.setVisibility(VISIBLE);
                    voterLayout.setVisibility(GONE);
                    voteIndicator.setVisibility(GONE);
                }
            } else {
                label.setVisibility(VISIBLE);
            }

            this.count.setText(StringUtils2.formatInt(count));

            // Has to come before the bar width below, because layoutViews sets the bar back to
            // full width.
            layoutViews();

            if (totalVoters > 0) {
                // Share of the screen width minus 30dp: 3 of 12 voters on a 1080px-wide screen
                // where 30dp is 90px gives 0.25 × 990 = 247px after truncation.
                int w = (int) ((items.length() / (totalVoters * 1.0f)) * (StringUtils2.getDisplayMetrics().widthPixels - dpToPx(30)) * 1.0f);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
                bar.setLayoutParams(layoutParams);
            } else {
                // No total yet gives an empty bar.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
                bar.setLayoutParams(layoutParams);
            }

            String imageContent = data.optString("image");
            // Loaded only for a non-empty value; otherwise the image keeps its current drawable.
            if (!StringHelper.isNullOrEmptyString(imageContent)) {
                ImageLoader.loadWithPlaceholderOverride(
                        MediaTransfer.buildUrl(imageContent), ThemeHelper.getThemedIcon("poll_option_placeholder"), image);
            }

        } else {
            // Null data empties the bar but leaves the count, label and voter row as they were.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
            bar.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setTotalVotersCount(int totalCount) {
        super.setTotalVotersCount(totalCount);

        // Stored so a later setData can size the bar.
        totalVoters = totalCount;

        // Recomputes from the data of the last setData; before any setData only the total is
        // stored.
        if (data != null && data.has("voters")) {
            JSONArray items = data.optJSONArray("voters");
            if (items != null) {

                // Repeats the count handling from setData for the same voter list.
                int count = items.length();
                if (count == 0) {
                    this.count.setVisibility(INVISIBLE);
                } else {
                    this.count.setVisibility(VISIBLE);
                }

                this.count.setText(StringUtils2.formatInt(count));

                int w = (int) ((items.length() / (totalVoters * 1.0f)) * (StringUtils2.getDisplayMetrics().widthPixels - dpToPx(30)) * 1.0f);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
                bar.setLayoutParams(layoutParams);

            }
        }
    }
}
