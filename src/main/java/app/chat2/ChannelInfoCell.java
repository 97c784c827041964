/*
 * Renders the header of a channel's info screen: name with a verified check, subscriber count,
 * channel type and creation date, description with coloured links, and the channel's share link
 * with a share button. initContext creates the child views and styles the labels inherited from
 * ContactHeaderView, addChildViews stacks them in one vertical column, setChat fills them from a
 * ChannelChat, and layoutViews sets their sizes and margins. The channel stored by setChat is the
 * shared state read by both tap handlers, which do nothing until it is set.
 */
package app.chat2;

import android.content.Context;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.ThemeHelper;
import app.contacts3.LinkManager;
import app.error.DebugLog;
import app.json.DateUtils2;
import app.util.CommonUtils;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.channels.CountFormatter;
import com.ixnenex.octochat.views.settings.components.ContactHeaderView;
import com.ixnenex.utils.Logger;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelInfoCell extends ContactHeaderView {

    /**
     * Channel taken from the last ChannelChat passed to setChat; stays null until then, and the
     * share handlers check it before use.
     */
    protected Channel channel;
    protected IconButton shareButton;
    protected IconView checkIcon;
    protected LabelView typeView;
    protected LabelView descriptionView;
    protected View separator;
    protected FrameLayout linkContainer;

    /**
     * Colours each link candidate in textToHighlight with a foreground span and puts the result in
     * text. The input string is never changed: spans go on a builder made from it, and the builder
     * replaces whatever text the label held.
     */
    public void highlightLinks(TextView text, List<String> strings, String textToHighlight, int color) {
        // With no text view, no text or no links, the method returns before touching the label, so
        // its previous text stays in place.
        if (text == null || textToHighlight == null || textToHighlight.length() == 0 || strings == null || strings.size() == 0) {
            return;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(textToHighlight);
        for (int i = 0; i < strings.size(); i++) {
            String searchText = strings.get(i);
            // Links are matched literally, so characters such as '?' keep their meaning
            Pattern pattern = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE);
            try {
                Matcher matcher = pattern.matcher(textToHighlight);
                // Only the first case-insensitive match of each link gets coloured. For links
                // ["example.com"] and text "Visit EXAMPLE.com", the match starts at 6 and ends at
                // 17, so that range is coloured; a duplicate entry in the list colours the same
                // range again.
                if (matcher.find()) {
                    int index = matcher.start();
                    // Inclusive-inclusive spans grow to cover text inserted at either edge of the
                    // match.
                    sb.setSpan(new ForegroundColorSpan(color), index, matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            } catch (IllegalArgumentException ie) {
                Logger.debug("android 14", "highlightLinks: ");
            }
        }
        text.setText(sb);
    }

    /**
     * Outer column holding every row of the cell, and the frame inside its first row that overlays
     * the name and the check icon.
     */
    protected LinearLayout contentLayout;
    protected FrameLayout headerLayout;

    public ChannelInfoCell(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // These views are built before super.initContext so that they already exist when the base
        // setup runs and addChildViews attaches them. The font calls on the inherited labels come
        // after it, once those labels exist.
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        headerLayout = new FrameLayout(context);
        checkIcon = new IconView(context);
        checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));

        descriptionView = new LabelView(context);
        descriptionView.getLabel().setSingleLine(false);
        descriptionView.applyLabelFont(0, 15, getColor("shortcut_bg_selected"));
        setLineHeight(descriptionView.getLabel(), 20);

        // Enable URL linking
        try {
            descriptionView.getLabel().setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
        // The auto-link mask only takes effect on later setText calls, so it has to be set here,
        // before setChat writes the description.
        descriptionView.getLabel().setAutoLinkMask(Linkify.ALL);
        descriptionView.getLabel().setSingleLine(false);

        typeView = new LabelView(context);
        typeView.getLabel().setSingleLine(false);
        typeView.applyLabelFont(2, 12, getColor("navigation_title"));
        setLineHeight(typeView.getLabel(), 16);

        separator = new View(context);
        separator.setBackgroundColor(getColor("separator_bottom"));

        linkContainer = new FrameLayout(context);

        shareButton = new IconButton(context);
        shareButton.setImageDrawable(ThemeHelper.getThemedIcon("popover_share"));
        shareButton.setFilterColor(getColor("gochat_orange"));
        // Shares the current channel through onShareTapped.
        this.shareButton.setOnTapListener(this::onShareTapped);

        super.initContext(context);

        applyFont(nameLabel, 5, 22, getColor("navigation_title"));
        setLineHeight(nameLabel, 0);

        applyFont(nameSubLabel, 0, 12, getColor("grey_color"));
        setLineHeight(nameSubLabel, 16);

        applyFont(statusLabel, 1, 15, getColor("navigation_title"));
        setLineHeight(statusLabel, 20);

        applyFont(statusSubLabel, 0, 13, getColor("blue_link_color"));
        setLineHeight(statusSubLabel, 20);

        // Tapping the share-link text shares the channel the same way the share button does.
        statusSubLabel.setOnClickListener(this::onNameSubLabelClicked);
    }

    /**
     * Rows appear top to bottom in insertion order: name header, subscriber count, type line,
     * divider, description, separator, then the link row. In the link row the status labels and
     * the share button both sit in one FrameLayout, so layoutViews has to keep them apart with a
     * margin.
     */
    @Override
    protected void addChildViews() {
        contentLayout.addView(headerLayout);
        headerLayout.addView(nameLabel);
        headerLayout.addView(checkIcon);
        contentLayout.addView(nameSubLabel);
        contentLayout.addView(typeView);
        contentLayout.addView(divider);
        contentLayout.addView(descriptionView);
        contentLayout.addView(separator);
        contentLayout.addView(linkContainer);
        linkContainer.addView(statusContainer);
        statusContainer.addView(statusLabel);
        statusContainer.addView(statusSubLabel);
        linkContainer.addView(shareButton);
    }

    /**
     * Replaced with a no-op, so the inherited action row handling does nothing in this cell.
     */
    @Override
    public void showActionRow(boolean visible) {
    }

    /**
     * The check icon is hidden before the type test, so a reused cell never keeps a previous
     * channel's verified mark. A chat that is not a ChannelChat returns straight after that and
     * leaves every other view as it was.
     */
    public void setChat(AChat chat) {
        checkIcon.setVisibility(View.GONE);
        if (!(chat instanceof ChannelChat)) {
            return;
        }
        ChannelChat chatSampleItem = (ChannelChat) chat;

        channel = chatSampleItem.getChannel();

        nameLabel.setText(channel.getName());
        String type = channel.getType();

        // Type "0" hides the subscriber line. Any other type shows the formatted count, except
        // when it is negative, in which case the label keeps its old text.
        if (!type.equals("0")) {
            int sub = channel.getSubscribers();
            if (sub >= 0) nameSubLabel.setText(CountFormatter.formatSubscribers(sub));
        } else {
            nameSubLabel.setVisibility(View.GONE);
        }
        String description = channel.getDescription();

        List<String> links = LinkManager.splitLinkCandidates(description);
        if (links.size() > 0) {
            highlightLinks(descriptionView.getLabel(), links, description, getColor("blue_link_color"));
        } else {
            descriptionView.setText(description);
        }

        // Types "2" and "3" get the business or private wording in the highlight colour with font
        // style 2. Every other type, "0" included, keeps the official wording in grey with style
        // 0.
        String typeText = localize("official_channel");

        if (type.equals("2")) {
            typeView.applyLabelFont(2, 12, getColor("shortcut_bg_selected"));
            typeText = localize("business_channel");
        } else if (type.equals("3")) {
            typeView.applyLabelFont(2, 12, getColor("shortcut_bg_selected"));
            typeText = localize("private_channel");
        } else {
            typeView.applyLabelFont(0, 12, getColor("grey_color"));
        }

        String createdDate = channel.getCreatedDate();
        if (createdDate != null && !createdDate.isEmpty()) {
            // Expects an ISO-8601 UTC timestamp with milliseconds. If parsing returns null the
            // type line gets no date. The output format starts with a space, which separates the
            // "created_on" text from the day.
            String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

            // Parse date string to Date
            Date date = DateUtils2.parseWithPattern(createdDate, pattern);
            if (date != null) {

                // Format Date to desired format "dd MMMM yyyy"
                String formattedDate = DateUtils2.formatWithPattern(date, " dd MMMM yyyy");
                typeText = typeText + " " + localize("created_on") + formattedDate;
            }
        }
        typeView.setText(typeText);

        if (chatSampleItem.isVerified()) {
            checkIcon.setVisibility(View.VISIBLE);
        }
        statusLabel.setText(localize("channel_link"));
        String originalLink = channel.getLink();
        // A missing link, or the literal text "null" in any letter case, gives an empty link line;
        // anything else is turned into a share URL by the sync manager.
        String channelLink = originalLink != null && !originalLink.equalsIgnoreCase("null") ? ServiceManager.getInstance().syncManager.getChannelShareUrl(originalLink) : "";
        statusSubLabel.setText(channelLink);
    }

    /**
     * Any layout request re-applies the full set of layout parameters.
     */
    @Override
    public void requestLayout(boolean changed) {
        layoutViews(false, -1);
    }

    @Override
    public void layoutViews(boolean animate, int width) {
        Point iconBounds = new Point(dpToPx(24), dpToPx(24));
        int space = dpToPx(12);
        int baseSpace = dpToPx(16);
        int doubleSpace = dpToPx(20);
        int smallIconSize = dpToPx(16);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameLayoutParams.setMarginStart(baseSpace);
        frameLayoutParams.setMarginEnd(baseSpace);

        contentLayout.setLayoutParams(frameLayoutParams);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        headerLayout.setLayoutParams(linearParams);


        frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The end margin of 32dp (16 spacing plus the 16dp icon) keeps long names from running
        // under the check icon at the end of the header.
        frameLayoutParams.setMarginEnd(baseSpace + smallIconSize);

        nameLabel.setLayoutParams(frameLayoutParams);

        nameLabel.setGravity(Gravity.START | Gravity.TOP);
        nameLabel.setIncludeFontPadding(false);

        frameLayoutParams = new FrameLayout.LayoutParams(smallIconSize, smallIconSize);
        // The 16dp icon is centred vertically at the end of the header, 8dp in from the edge.
        frameLayoutParams.setMarginEnd(baseSpace/2);
        frameLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        checkIcon.setLayoutParams(frameLayoutParams);
        checkIcon.setIconLayout(smallIconSize, smallIconSize, Gravity.CENTER);


        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearParams.topMargin = dpToPx(6);
        nameSubLabel.setLayoutParams(linearParams);
        nameSubLabel.setGravity(Gravity.START);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getSeparatorHeight()
        );
        linearParams.topMargin = doubleSpace;
        divider.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearParams.topMargin = space;
        descriptionView.setLayoutParams(linearParams);
        descriptionView.setTextGravity(Gravity.START);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // With integer division, 12dp in pixels divided by 3 gives roughly 4dp above the type
        // line.
        linearParams.topMargin = space / 3;
        typeView.setLayoutParams(linearParams);
        typeView.setTextGravity(Gravity.START);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getSeparatorHeight()
        );
        linearParams.topMargin = doubleSpace;
        separator.setLayoutParams(linearParams);


        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearParams.topMargin = space;
        linearParams.bottomMargin = dpToPx(14);
        linkContainer.setLayoutParams(linearParams);

        frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // The 44dp end margin (24dp icon plus 20 spacing) keeps the link text clear of the share
        // button in the same frame.
        frameLayoutParams.setMarginEnd(iconBounds.x + doubleSpace);
        statusContainer.setLayoutParams(frameLayoutParams);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusLabel.setLayoutParams(linearParams);
        statusLabel.setGravity(Gravity.START);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusSubLabel.setLayoutParams(linearParams);
        statusSubLabel.setGravity(Gravity.START);

        frameLayoutParams = new FrameLayout.LayoutParams(iconBounds.x, iconBounds.y);
        frameLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        shareButton.setLayoutParams(frameLayoutParams);
        shareButton.setIconSize(iconBounds.x, iconBounds.y, Gravity.CENTER_VERTICAL | Gravity.END);

    }

    @Override
    public void applyCompactStyle() {
    }

    @Override
    public void applyExpandedStyle() {
    }

    private void onShareTapped(BaseView view) {
        if (channel != null) {
             ChatActionController.getInstance().shareChannel(channel);
        }
    }

    /**
     * Replaces the description that setChat set, link spans included, with plain text; a null
     * argument goes through CommonUtils.emptyIfNull.
     */
    public void setMidLabel(String labelText) {
        descriptionView.setText(CommonUtils.emptyIfNull(labelText));
    }

    /**
     * Like onShareTapped, this does nothing until setChat has stored a channel.
     */
    private void onNameSubLabelClicked(View view) {
        if (channel != null) {
            ChatActionController.getInstance().shareChannel(channel);
        }
    }
}
