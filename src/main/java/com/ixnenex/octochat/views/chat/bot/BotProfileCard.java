/*
 * Draws the bot header used on the bot info page: a name with a verified badge, a linkified
 * description, a separator, and a row holding the bot link and a share button. Child views are
 * built in initContext before the base initialization runs, and addChildViews nests them all
 * inside one vertical contentLayout. setChat fills the labels from a BotChat and stores the Bot,
 * which both the link label and the share button hand to ChatActionController.shareBot. Layout
 * uses fixed dp sizes; requestLayout reruns layoutViews, and the base header's expanded, compact
 * and action-row steps are turned off.
 */
package com.ixnenex.octochat.views.chat.bot;

import android.content.Context;
import android.graphics.Point;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.util.CommonUtils;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.model.Bot;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.settings.components.ContactHeaderView;

public class BotProfileCard extends ContactHeaderView
{
    /**
     * Holds the bot from the last BotChat given to setChat. It is null until then, and both share
     * handlers do nothing while it is null.
     */
    protected Bot bot;
    /**
     * Frame that overlays the name label and the verified badge; the badge is pinned to its end.
     */
    protected FrameLayout headerContainer;
    protected LabelView descriptionLabel;
    protected IconView verifiedBadge;
    protected LinearLayout contentLayout;

    /**
     * Frame holding the status column and the share button, which sits at its bottom end.
     */
    protected FrameLayout actionContainer;
    protected IconButton shareButton;
    protected View separatorView;
    @Override
    protected void initContext(Context context)
    {
        // These views are created before super.initContext, which is expected to call addChildViews;
        // addChildViews attaches them, so creating them later would leave it adding null views.
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // contentLayout is the card's direct child, and addChildViews nests the other views inside
        // it.
        addView(contentLayout);
        headerContainer = new FrameLayout(context);
        verifiedBadge = new IconView(context);
        verifiedBadge.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
        descriptionLabel = new LabelView(context);
        // Multi-line so long descriptions wrap instead of being cut to one line.
        descriptionLabel.getLabel().setSingleLine(false);
        descriptionLabel.applyLabelFont(0, 15, getColor("shortcut_bg_selected"));
        setLineHeight(descriptionLabel.getLabel(), 20);
        try
        {
            // Link movement lets taps on links in the description open them. If this throws, the
            // error is logged and the card is still built.
            descriptionLabel.getLabel().setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception e)
        {
            DebugLog.logError(e);
        }
        // Web addresses, email addresses and phone numbers in the description become tappable
        // links.
        descriptionLabel.getLabel().setAutoLinkMask(Linkify.ALL);
        descriptionLabel.getLabel().setSingleLine(false);
        separatorView = new View(context);
        separatorView.setBackgroundColor(getColor("separator_bottom"));
        actionContainer = new FrameLayout(context);

        shareButton = new IconButton(context);
        shareButton.setImageDrawable(ThemeHelper.getThemedIcon("popover_share"));
        shareButton.setFilterColor(getColor("gochat_orange"));
        // Share taps go to onShareTap, which needs a bot stored by setChat.
        shareButton.setOnTapListener(this::onShareTap);
        super.initContext(context);
        // nameLabel, statusLabel and statusSubLabel come from the base header, so they are styled
        // only after the base initialization.
        applyFont(nameLabel, 5, 22, getColor("navigation_title"));
        setLineHeight(nameLabel, 0);
        applyFont(statusLabel,1,15,getColor("navigation_title"));
        setLineHeight(statusLabel, 20);

        applyFont(statusSubLabel,0,13,getColor("blue_link_color"));
        setLineHeight(statusSubLabel, 20);

        // The link label shares the bot on tap rather than opening the link text.
        statusSubLabel.setOnClickListener(this::onNameSubLabelClicked);
    }

    @Override
    protected void addChildViews()
    {
        // Tree: contentLayout holds headerContainer (name, badge), description, separator and
        // actionContainer; actionContainer holds statusContainer (caption, link) and the share
        // button. The badge is added after the name so it draws on top where they overlap.
        contentLayout.addView(headerContainer);
        headerContainer.addView(nameLabel);
        headerContainer.addView(verifiedBadge);
        contentLayout.addView(descriptionLabel);
        contentLayout.addView(separatorView);
        contentLayout.addView(actionContainer);
        actionContainer.addView(statusContainer);
        statusContainer.addView(statusLabel);
        statusContainer.addView(statusSubLabel);
        actionContainer.addView(shareButton);
    }

    public BotProfileCard(Context context)
    {
        super(context);
    }

    /**
     * Non-BotChat chats are ignored and leave the card unchanged. The verified badge shows only
     * for a verified bot.
     */
    public void setChat(AChat chat){
        if(chat instanceof BotChat)
        {
            BotChat botChat = ((BotChat) chat);
            Bot bot = botChat.getBot();
            this.bot = bot;
            // The displayed name, description and link come straight from the Bot, so a later
            // setChat with another bot overwrites all three.
            nameLabel.setText(bot.getName());
            String description = bot.getDescription();
            descriptionLabel.setText(description);
            if(botChat.isVerified())
            {
                verifiedBadge.setVisibility(VISIBLE);
            }
            else
            {
                verifiedBadge.setVisibility(GONE);
            }
            // A fixed localized caption is shown above the bot's link.
            statusLabel.setText(localize("channel_link"));
            String link = bot.getLink();
            statusSubLabel.setText(link);

        }

    }
    public void setMidLabel(String midLabelString){
        // A null string becomes empty through CommonUtils.emptyIfNull, so the label is cleared
        // rather than given null.
        descriptionLabel.setText(CommonUtils.emptyIfNull(midLabelString));
    }

    @Override
    public void layoutViews(boolean isExpandedLayout, int position)
    {
        int padding16dp = dpToPx(16);
        int margin20dp = dpToPx(20);
        int margin12dp = dpToPx(12);
        int verifiedIconSize = dpToPx(16);
        int newButtonSize = dpToPx(24);
        Point newShareIconSize = new Point(newButtonSize, newButtonSize);
        // Root contentLayout
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 16dp start and end margins inset all card content from its edges.
        rootLayoutParams.setMarginStart(padding16dp);
        rootLayoutParams.setMarginEnd(padding16dp);
        contentLayout.setLayoutParams(rootLayoutParams);
        // Header container
        LinearLayout.LayoutParams headerContainerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerContainer.setLayoutParams(headerContainerParams);
        // Name label
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The header frame wraps the name plus this 32dp end margin. The 16dp badge with its 8dp
        // end margin lands inside that reserved space, leaving an 8dp gap after the name. At
        // density 2 the margin is 64px.
        nameParams.setMarginEnd(padding16dp+verifiedIconSize);
        nameLabel.setLayoutParams(nameParams);
        nameLabel.setGravity(Gravity.START | Gravity.TOP);
        nameLabel.setIncludeFontPadding(false);
        // Verified badge within header
        FrameLayout.LayoutParams verifiedParams = new FrameLayout.LayoutParams(verifiedIconSize, verifiedIconSize);
        verifiedParams.setMarginEnd(padding16dp/2);
        // End plus vertical centre pins the badge to the right of the name, level with its middle.
        verifiedParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        verifiedBadge.setLayoutParams(verifiedParams);
        verifiedBadge.setIconLayout(verifiedIconSize, verifiedIconSize, Gravity.CENTER);
        // Description label
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The description sits 12dp below the header, and the separator sits 20dp below the
        // description.
        descParams.topMargin = margin12dp;
        descriptionLabel.setLayoutParams(descParams);
        descriptionLabel.setTextGravity(Gravity.START);
        // Separator view
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(1));
        separatorParams.topMargin = margin20dp;
        separatorView.setLayoutParams(separatorParams);
        // Action container
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = margin12dp;
        // Space above and below the action row: 12dp on top and 14dp at the bottom.
        actionParams.bottomMargin = dpToPx(14);
        actionContainer.setLayoutParams(actionParams);
        // Status container
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The status column ends 24dp + 20dp short of the frame end, so a long link does not run
        // under the share button. At density 3 those 44dp are 132px.
        statusParams.setMarginEnd(newShareIconSize.x+margin20dp);
        statusContainer.setLayoutParams(statusParams);
        // Status label
        LinearLayout.LayoutParams statusLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLabel.setLayoutParams(statusLabelParams);
        statusLabel.setGravity(Gravity.START);
        // Status sub-label
        LinearLayout.LayoutParams statusSubLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusSubLabel.setLayoutParams(statusSubLabelParams);
        statusSubLabel.setGravity(Gravity.START);
        // Share button
        FrameLayout.LayoutParams shareParams = new FrameLayout.LayoutParams(
                newShareIconSize.x,
                newShareIconSize.y);
        // Bottom-end gravity places the button at the end of the row, level with the lower edge of
        // the status column.
        shareParams.gravity = Gravity.END | Gravity.BOTTOM;
        shareButton.setLayoutParams(shareParams);
        shareButton.setIconSize(newShareIconSize.x, newShareIconSize.y, Gravity.END | Gravity.CENTER_VERTICAL);
    }

    @Override
    public void requestLayout(boolean animated) {
        // Any layout request rebuilds every layout param with the fixed arguments false and -1,
        // whatever the animated flag.
        layoutViews(false, -1);
    }

    @Override
    public void applyExpandedStyle()
    {
        // Left empty so the base header's expanded styling does not change this card.
        return;
    }

    private void onNameSubLabelClicked(View view){
        // Does nothing until setChat has stored a bot.
        if (bot != null) {
            ChatActionController.getInstance().shareBot(bot);
        }
    }

    private void onShareTap(BaseView baseView) {
        if (bot != null) {
            ChatActionController.getInstance().shareBot(bot);
        }
    }

    @Override
    public void showActionRow(boolean animated) {
        // Left empty so the base header's action row is not shown on this card.
        return;
    }

    @Override
    public void applyCompactStyle() {
        // Left empty so the base header's compact styling does not change this card.
        return;
    }
}
