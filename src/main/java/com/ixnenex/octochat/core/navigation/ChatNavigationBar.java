/*
 * Builds and controls the app's top navigation bar, a single view that holds every button, label,
 * title, avatar and search bar any screen may need. All children are created once in initContext,
 * added in a fixed order and then shown or hidden per screen. setupLayout gives each child a start
 * or end gravity and an end margin in multiples of 40dp or 16dp. The show*At methods later replace
 * those margins, and the change lasts until something sets them again. Taps on children that use
 * this class as listener reach onTap, which hands the child's mIndex to
 * mNavigationView.onNavBarClick. resetNavigationBar blanks the bar and hides it, and the show
 * methods then build up the next screen's layout.
 */
package com.ixnenex.octochat.core.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.ChatHeaderAvatar;
import com.ixnenex.octochat.core.components.ChatHeaderView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.MessageActionBar;
import com.ixnenex.octochat.core.components.TextRow;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.RewardEngine.RewardBadgeView;
import com.ixnenex.octochat.views.common.InChatSearchBar;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.octochat.views.vip.VipBadgeView;

import net.gochat.app.R;

import org.json.JSONObject;

import app.events2.NotificationHub;
import avatar.AvatarView;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.config.ThemeHelper;

/*
    Navigation Bar
 */
public class ChatNavigationBar extends BaseView implements IconButton.OnTapListener, LabeledButton.ButtonTapListener {

    //buttons
    public IconButton backButton;
    /**
     * Text button with tap code 1 and end-aligned text, filled by showDoneLabel.
     * resetNavigationBar sets its color back to settings_title because setDoneTextColor can change
     * it.
     */
    public LabeledButton doneLabel;
    /**
     * Icon buttons that all use this class as tap listener. Each one gets its own mIndex in
     * initContext, and that number is the only thing the navigation view receives to tell them
     * apart.
     */
    public IconButton extraButton, settingsButton, searchButton, voiceCallButton, videoCallButton, contactButton, inviteButton, addContactButton, shareButton, forwardButton, archiveButton;
    public LabeledButton headerLabel, actionLabel;
    /**
     * Has mIndex 0, the same as backButton and profileBackButton, so onNavBarClick cannot tell a
     * tap here from a tap on either back button.
     */
    public ChatHeaderAvatar userProfileView;
    /**
     * Single-line title ellipsized at the end. Its layout params are replaced by alignTitleStart,
     * centerTitle and setTitleBackground, and its end margin is changed by showRewardsBadge and
     * hideRewardsButton.
     */
    public TextRow titleView;
    //gridButton
    public IconButton gridButton;
    //edit profile
    public IconButton profileEditButton, profileBackButton, infoButton, starButton;
    // editor tools
    public IconButton editButton, textToolsButton, stickersButton, editToolsTextButton, filtersButton, undoButton;
    //VIP button
    public VipBadgeView vipButton;

    //crop button
    public IconButton cropButton;

    //rewards
    public IconButton rewardsButton;
    //rewards badge
    public RewardBadgeView rewardsBadge;

    /**
     * Uses a plain View click listener instead of OnTapListener, so its taps skip onTap and its
     * animating check, and always send code 14 with null data.
     */
    public AvatarView avatarView;

    // chat profile view
    public ChatHeaderView chatProfileView, infoView;
    private Paint paint;
    // shadow gradient used as background
    public GradientDrawable shadowDrawable;

    private Rect clipBounds=new Rect();

    //search bar view
    public SearchBar searchBar;

    /**
     * In-chat search bar, shown and hidden separately from searchBar. It also receives theme
     * changes from onThemeChanged.
     */
    public InChatSearchBar secondaryView;

    /**
     * Hidden with INVISIBLE rather than GONE, so it keeps its place in the layout while not drawn.
     */
    public MessageActionBar messageActionBar;

    /**
     * Tap code 31. It has no themed icon and is tinted white only when showInfoOptionButton runs.
     */
    public IconButton infoOptionButton;

    /**
     * Only passes the context to BaseView. No child view is created in the constructor, so the
     * fields stay null until the initContext override runs.
     */
    public ChatNavigationBar(Context context) {
        super(context);
    }

    /**
     * Turns a tap on the chat profile header into a VIEW_PROFILE_INFO notification. It reads the
     * ChatModel held by the tapped header and builds a JSON payload from it. It does nothing when
     * the model or its mChat is null. The cast assumes the tapped view is a ChatHeaderView, and
     * the only view wired to this method is chatProfileView.
     */
    private static void sendProfileInfoEvent(BaseView baseview) {
        ChatHeaderView chatHeaderView = (ChatHeaderView) baseview;
        ChatModel baseChatModel = chatHeaderView.getChatModel();
        // Both checks are needed because the keys below read from mChat. Without them a header
        // that has no model yet would throw instead of silently ignoring the tap.
        if (baseChatModel != null && baseChatModel.mChat != null) {
            JSONObject jsonObject = new JSONObject();
            // chatId and mIsLastSeenAuthorized are added for every chat type. The keys after this
            // depend on the chat.
            JsonUtils.putString(jsonObject, "chatId", baseChatModel.getId());
            JsonUtils.putObject(jsonObject, "mIsLastSeenAuthorized", baseChatModel.isLastSeenAuthorized());
            // The channel key depends on the runtime class of mChat, while the contact and bot
            // keys depend on getChatType. A single chat can therefore get channel together with
            // contact or bot if both tests hold.
            if (baseChatModel.mChat instanceof ChannelChat) {
                JsonUtils.putObject(jsonObject, "channel", ((ChannelChat)baseChatModel.mChat).getChannel());
            }
            if (baseChatModel.getChatType() == ChatModel.ChatType.PERSON) {
                JsonUtils.putObject(jsonObject, "contact", baseChatModel.getContact());
            }
            if (baseChatModel.getChatType() == ChatModel.ChatType.BOT) {
                // Precondition: a chat whose type is BOT must carry a BotChat in mChat, or this
                // cast throws ClassCastException.
                JsonUtils.putObject(jsonObject, "bot", ((BotChat) baseChatModel.mChat).getBot());
            }
            // Listeners subscribed to this event name on NotificationHub receive the JSON object
            // built above.
            NotificationHub.dispatch("VIEW_PROFILE_INFO", jsonObject);
        }
    }

    /**
     * Creates every child and sets its icon, tap listener and mIndex, then adds it. In a view
     * group, children added later are drawn above earlier ones, so infoView is at the bottom and
     * the avatar, VIP, rewards and info option views are on top. setColors and setupLayout run
     * last because both dereference children without null checks.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        //set paint defaults
        paint = new Paint();

        // information bar
        infoView = new ChatHeaderView(context);
        // Added first, so every other child that overlaps it draws over it.
        addView(infoView);

        // search button
        searchButton = new IconButton(context);
        // The second argument of 0 is passed the same way for every themed icon in this method.
        searchButton.setIconResource(ThemeHelper.getThemedIcon("search"), 0);
        searchButton.setOnTapListener(this);
        // Tap code 3 is what onNavBarClick receives for the search button.
        searchButton.mIndex = 3;
        addView(searchButton);

        // info button
        infoButton = new IconButton(context);
        infoButton.setIconResource(ThemeHelper.getThemedIcon("info_orange"), 0);
        infoButton.setOnTapListener(this);
        // Tap code 20.
        infoButton.mIndex = 20;
        addView(infoButton);

        // user profile view
        userProfileView = new ChatHeaderAvatar(context);
        userProfileView.setOnTapListener(this);
        // Same navigation_back_bg tint as the back button, so the avatar header and the back arrow
        // match.
        userProfileView.setFilterColor(getColor("navigation_back_bg"));
        // Shares tap code 0 with the two back buttons.
        userProfileView.mIndex = 0;
        addView(userProfileView);

        // back button
        backButton = new IconButton(context);
        backButton.setIconResource(ThemeHelper.getThemedIcon("navbar_back"), 0);
        backButton.setFilterColor(getColor("navigation_back_bg"));
        backButton.setOnTapListener(this);
        // Tap code 0. setColors and showBackButton set this button's tint again.
        backButton.mIndex = 0;
        addView(backButton);

        // back profile button
        profileBackButton = new IconButton(context);
        // Uses a fixed drawable instead of a themed icon, so onThemeChanged forwards the theme to
        // this button instead of reloading its icon.
        profileBackButton.setIconResource(R.drawable.profile_back_icon, 0);
        profileBackButton.setOnTapListener(this);
        profileBackButton.mIndex = 0;
        addView(profileBackButton);

        // create done button
        doneLabel = new LabeledButton(context);
        // Because the listener is this class, its taps also reach onTap with code 1.
        doneLabel.setOnTapListener(this);
        doneLabel.setTextGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        doneLabel.mIndex = 1;
        addView(doneLabel);

        // share button
        shareButton = new IconButton(context);
        shareButton.setIconResource(ThemeHelper.getThemedIcon("share"), 0);
        shareButton.setOnTapListener(this);
        // Tap code 10.
        shareButton.mIndex = 10;
        addView(shareButton);

        // forward button
        forwardButton = new IconButton(context);
        forwardButton.setIconResource(ThemeHelper.getThemedIcon("forward"), 0);
        forwardButton.setOnTapListener(this);
        // Tap code 16. showForwardButtonAt can later replace this button's layout.
        forwardButton.mIndex = 16;
        addView(forwardButton);

        //grid button
        gridButton = new IconButton(context);
        gridButton.setIconResource(ThemeHelper.getThemedIcon("grid"), 0);
        // Tap code 11. setGridIcon swaps the icon between grid and list, but the code stays 11.
        gridButton.mIndex = 11;
        gridButton.setOnTapListener(this);
        addView(gridButton);

        // create extra button
        extraButton = new IconButton(context);
        extraButton.setIconResource(ThemeHelper.getThemedIcon("extra"), 0);
        extraButton.setOnTapListener(this);
        // Tap code 2. setupLayout sets its icon to 12×18dp with a negative offset, unlike the
        // square icons used elsewhere.
        extraButton.mIndex = 2;
        addView(extraButton);

        // create profile edit button
        profileEditButton = new IconButton(context);
        profileEditButton.setIconResource(ThemeHelper.getThemedIcon("profile_edit_icon"), 0);
        // Tap code 19.
        profileEditButton.mIndex = 19;
        profileEditButton.setOnTapListener(this);
        addView(profileEditButton);


        // create title view
        titleView = new TextRow(context);
        // Single line, at most one line, ellipsized at the end, so a long title is cut with an
        // ellipsis instead of growing the 56dp bar.
        titleView.getLabel().setSingleLine(true);
        titleView.getLabel().setMaxLines(1);
        titleView.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        titleView.getLabel().setGravity(Gravity.CENTER);
        // In an RTL layout the text direction is taken from the first strong RTL character, so
        // mixed-script titles still read right to left.
        if (isRtlLayout()) {
            titleView.getLabel().setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        // setLineHeight exists only from API 28. Older devices keep the label's default line
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleView.getLabel().setLineHeight(spToPx(22));
        }
        // The title font is set through the SP-unit variant here. resetNavigationBar later applies
        // the same style and size values through applyFont.
        applyFontWithSPSizeUnit(titleView.getLabel(), 10, 16, getColor("navigation_title"));
        addView(titleView);

        // create video call button
        videoCallButton = new IconButton(context);
        videoCallButton.setIconResource(ThemeHelper.getThemedIcon("video_call"), 0);
        videoCallButton.mIndex = 5;
        videoCallButton.setOnTapListener(this);
        addView(videoCallButton);

        // create voice call button
        voiceCallButton = new IconButton(context);
        voiceCallButton.setIconResource(ThemeHelper.getThemedIcon("voice_call"), 0);
        voiceCallButton.mIndex = 4;
        voiceCallButton.setOnTapListener(this);
        addView(voiceCallButton);

        // create contact button
        contactButton = new IconButton(context);
        contactButton.setIconResource(ThemeHelper.getThemedIcon("chat_contact"), 0);
        contactButton.mIndex = 6;
        contactButton.setOnTapListener(this);
        addView(contactButton);

        // create invite button
        int primaryColor=getColor("gochat_orange");
        inviteButton = new IconButton(context);
        // Fixed drawable tinted with primaryColor instead of a themed icon. Tap code 7.
        inviteButton.setIconResource(R.drawable.invite_friend, 0);
        inviteButton.mIndex = 7;
        inviteButton.setFilterColor(primaryColor);
        inviteButton.setOnTapListener(this);
        addView(inviteButton);

        // create add button
        addContactButton = new IconButton(context);
        addContactButton.setIconResource(R.drawable.add_contact_white, 0);
        // Tap code 8. applyWhiteButtons and clearButtonsTint also change this icon's color filter.
        addContactButton.mIndex = 8;
        addContactButton.setFilterColor(primaryColor);
        addContactButton.setOnTapListener(this);
        addView(addContactButton);

        // create header label
        headerLabel = new LabeledButton(context);
        headerLabel.setOnTapListener(this);
        // Start-aligned text, the mirror of doneLabel's end alignment. Tap code 9.
        headerLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        headerLabel.mIndex = 9;
        addView(headerLabel);

        // create action label.
        actionLabel = new LabeledButton(context);
        // Styled in orange here, and setColors applies orange again after each theme change.
        applyFont(actionLabel.getLabel(), 2, 18, getColor("gochat_orange"));
        actionLabel.setOnTapListener(this);
        actionLabel.setTextGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actionLabel.mIndex = 12;
        addView(actionLabel);

        // create settings button
        settingsButton = new IconButton(context);
        settingsButton.setIconResource(ThemeHelper.getThemedIcon("settings_icon"), 0);
        settingsButton.setOnTapListener(this);
        // Tap code 13. startSettingsRotation can animate this button.
        settingsButton.mIndex = 13;
        addView(settingsButton);

        // create edit mode button
        editButton = new IconButton(context);
        editButton.setIconResource(ThemeHelper.getThemedIcon("edit_icon"), 0);
        editButton.setOnTapListener(this);
        // Tap code 15. setEditMode and setEditToolsMode change its icon.
        editButton.mIndex = 15;
        addView(editButton);

        // create text Tool editor mode button
        textToolsButton = new IconButton(context);
        textToolsButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_text"), 0);
        textToolsButton.setOnTapListener(this);
        // Same icon as editToolsTextButton, but tap code 22 and an end margin of 48dp, so the two
        // are told apart by code and position only.
        textToolsButton.mIndex = 22;
        addView(textToolsButton);

        // create text Tool editor mode button
        editToolsTextButton = new IconButton(context);
        editToolsTextButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_text"), 0);
        editToolsTextButton.setOnTapListener(this);
        // Tap code 25. It sits at 144dp from the end, the same slot as undoButton.
        editToolsTextButton.mIndex = 25;
        addView(editToolsTextButton);

        // create undo button
        undoButton = new IconButton(context);
        undoButton.setIconResource(ThemeHelper.getThemedIcon("undo"), 0);
        // Tap code 26.
        undoButton.mIndex = 26;
        undoButton.setOnTapListener(this);
        addView(undoButton);

        // create crop  button
        cropButton = new IconButton(context);
        cropButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_crop"), 0);
        cropButton.setOnTapListener(this);
        // Tap code 21. setCropMode switches its icon between the crop tool and the check mark.
        cropButton.mIndex = 21;
        addView(cropButton);

        // create filters button
        filtersButton = new IconButton(context);
        filtersButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_filters"), 0);
        filtersButton.setOnTapListener(this);
        // Tap code 23.
        filtersButton.mIndex = 23;
        addView(filtersButton);

        // create stickers button
        stickersButton = new IconButton(context);
        stickersButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_stickers"), 0);
        stickersButton.setOnTapListener(this);
        // Tap code 24.
        stickersButton.mIndex = 24;
        addView(stickersButton);

        // create archive button
        archiveButton = new IconButton(context);
        // Starts with archive_white. onThemeChanged replaces it with archive_orange and tints it
        // for the light theme.
        archiveButton.setIconResource(ThemeHelper.getThemedIcon("archive_white"), 0);
        archiveButton.setOnTapListener(this);
        // Tap code 17.
        archiveButton.mIndex = 17;
        addView(archiveButton);

        // create star button
        starButton = new IconButton(context);
        starButton.setIconResource(ThemeHelper.getThemedIcon("star_orange"), 0);
        starButton.setOnTapListener(this);
        // Tap code 18. setStarSelected swaps between the filled and unfilled star.
        starButton.mIndex = 18;
        addView(starButton);

        //chat profile View
        chatProfileView = new ChatHeaderView(context);
        // Uses a lambda instead of this class as listener, so taps on the chat header go to
        // sendProfileInfoEvent and never reach onNavBarClick.
        chatProfileView.setOnTapListener((baseview) -> sendProfileInfoEvent(baseview));
        addView(chatProfileView);


        // create the message action bar
        messageActionBar = new MessageActionBar(context);
        // The message action bar, the search bar and the in-chat search bar are composite views
        // whose own theming is driven by onThemeChanged.
        addView(messageActionBar);

        // create the search bar
        searchBar = new SearchBar(context);
        addView(searchBar);

        secondaryView = new InChatSearchBar(context);
        addView(secondaryView);

        //create avatar view
        avatarView = new AvatarView(context);
        avatarView.setImageResource(ThemeHelper.getThemedIcon("user"));
        // Taps on the avatar are handed to the navigation view when one is attached. Otherwise
        // they are dropped.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // delegate the profile selection to the navigation view
                if (mNavigationView != null) {
                    // Fixed code 14 with null data. Unlike onTap, this path does not check
                    // mNavigationView.animating.
                    mNavigationView.onNavBarClick(14, null);
                }
            }
        });
        // Sound effects are turned off, so tapping the avatar plays no click sound.
        avatarView.setSoundEffectsEnabled(false);
        // CENTER_CROP fills the square avatar bounds and crops the overflow of pictures that are
        // not square.
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(avatarView);

        // create vip button
        vipButton = new VipBadgeView(context);
        vipButton.setOnTapListener(this);
        vipButton.setImageResource(ThemeHelper.getThemedIcon("vip_icon"));
        // Tap code 27. positionVipButton places it after the title text.
        vipButton.mIndex = 27;
        addView(vipButton);

        rewardsButton = new IconButton(context);
        // The spark is added once here. showRewardsButton and showRewardsSpark only switch its
        // visibility.
        rewardsButton.addSpark();
        rewardsButton.setImageDrawable(ThemeHelper.getThemedIcon("rewards_icon"));
        // Tap code 28.
        rewardsButton.mIndex = 28;
        rewardsButton.setOnTapListener(this);
        addView(rewardsButton);

        // The badge has no tap listener, so it never reaches onNavBarClick.
        rewardsBadge = new RewardBadgeView(context);
        rewardsBadge.setImageResource(ThemeHelper.getThemedIcon("rewards_badge_icon"));
        rewardsBadge.setBadgeBackground(getColor("reward_next_bg"), dpToPx(32));
        // Placeholder badge text shown until a caller sets another title.
        rewardsBadge.setTitle("5000");
        addView(rewardsBadge);

        //info option
        infoOptionButton = new IconButton(context);
        infoOptionButton.setImageDrawable(R.drawable.info_option);
        // Tap code 31.
        infoOptionButton.mIndex = 31;
        infoOptionButton.setOnTapListener(this);
        addView(infoOptionButton);


        // Must run after titleView, the labels and backButton exist, because setColors
        // dereferences backButton with no null check.
        setColors();

        //default elevation
        setElevation(dpToPx(8));

        // Runs last because it dereferences every child created above.
        setupLayout();

    }

    // sets the default layout params of every child
    public void setupLayout() {
        // Base sizes: 40dp button, 24dp icon, 16dp padding, 32dp avatar. Most end margins below
        // are multiples of these.
        int buttonSize = dpToPx(40);
        int iconSize = dpToPx(24);
        int padding = dpToPx(16);
        int avatarSize = dpToPx(32);
        // Full-height 40dp slot at the start edge.
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        backParams.gravity = Gravity.START;
        backButton.setLayoutParams(backParams);
        // 24×24dp arrow, 16dp in from the start and centered vertically within the 40dp slot.
        backButton.layoutIconWithGravity(iconSize, iconSize, dpToPx(16), Gravity.START | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams userProfileParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        userProfileParams.gravity = Gravity.START;
        userProfileView.setLayoutParams(userProfileParams);
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the title reports its natural
        // size. The result is not read here.
        titleView.measure(0, 0);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A 16dp top margin pushes the start-aligned title down. alignTitleStart and centerTitle
        // build new params without it.
        titleParams.topMargin = padding;
        titleParams.gravity = Gravity.START;
        titleParams.setMarginStart(padding);
        titleView.setLayoutParams(titleParams);
        titleView.setTextGravity(Gravity.CENTER);
        FrameLayout.LayoutParams extraParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        // The extra button takes the end edge with no margin. Most other end-side buttons are
        // offset from it.
        extraParams.gravity = Gravity.END;
        extraButton.setLayoutParams(extraParams);
        extraButton.layoutIconWithGravity(dpToPx(12), dpToPx(18), -dpToPx(5), Gravity.CENTER);
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        searchParams.gravity = Gravity.END;
        // Offset by one button width (40dp), so search sits just inside the extra button.
        searchParams.setMarginEnd(buttonSize);
        searchButton.setLayoutParams(searchParams);
        searchButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        FrameLayout.LayoutParams rewardsParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        rewardsParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // 40dp plus 16dp gives 56dp from the end, a 40×40dp slot centered vertically.
        rewardsParams.setMarginEnd(buttonSize + padding);
        rewardsButton.setLayoutParams(rewardsParams);
        rewardsButton.setIconSize(buttonSize, buttonSize, Gravity.CENTER);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        badgeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // The badge sits 24dp from the end. showRewardsBadge widens the title's end margin by the
        // badge's measured width.
        badgeParams.setMarginEnd(dpToPx(24));
        rewardsBadge.setLayoutParams(badgeParams);
        FrameLayout.LayoutParams infoOptionParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        infoOptionParams.gravity = Gravity.END;
        infoOptionParams.setMarginEnd(dpToPx(8));
        infoOptionButton.setLayoutParams(infoOptionParams);
        infoOptionButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        infoParams.gravity = Gravity.END;
        // Info sits 16dp from the end. showInfoButton moves the search button to the same 16dp
        // margin.
        infoParams.setMarginEnd(padding);
        infoButton.setLayoutParams(infoParams);
        infoButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        int doubleButtonSize;
        // doubleButtonSize is assigned inline as 80dp and reused below for video call, the action
        // label and star.
        FrameLayout.LayoutParams doneParams = new FrameLayout.LayoutParams(doubleButtonSize = buttonSize * 2, FrameLayout.LayoutParams.MATCH_PARENT);
        doneParams.gravity = Gravity.END;
        doneParams.setMarginEnd(padding);
        doneLabel.setLayoutParams(doneParams);
        FrameLayout.LayoutParams videoCallParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // Video call is 80dp from the end and voice call 40dp, so the row reads video, voice,
        // extra toward the end edge.
        videoCallParams.setMarginEnd(doubleButtonSize);
        videoCallParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        videoCallButton.setLayoutParams(videoCallParams);
        videoCallButton.layoutIconFlipped(iconSize, padding, Gravity.CENTER, false);
        FrameLayout.LayoutParams voiceCallParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        voiceCallParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        voiceCallParams.setMarginEnd(buttonSize);
        voiceCallButton.setLayoutParams(voiceCallParams);
        // The first two arguments here are both 16dp, while video call passes 24dp and 16dp.
        voiceCallButton.layoutIconFlipped(padding, padding, Gravity.CENTER, false);
        FrameLayout.LayoutParams contactParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        contactParams.setMarginEnd(buttonSize);
        contactParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        contactButton.setLayoutParams(contactParams);
        contactButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        FrameLayout.LayoutParams addContactParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        addContactParams.setMarginEnd(buttonSize);
        addContactParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        addContactButton.setLayoutParams(addContactParams);
        addContactButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        FrameLayout.LayoutParams chatProfileParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // 20dp plus 40dp gives a 60dp start margin, so the header clears the back button. The
        // 120dp end margin leaves room for three buttons. showChatProfile replaces both margins.
        chatProfileParams.setMarginStart(dpToPx(20) + buttonSize);
        chatProfileParams.setMarginEnd(buttonSize * 3);
        chatProfileParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        chatProfileView.setLayoutParams(chatProfileParams);
        FrameLayout.LayoutParams infoViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        infoViewParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // infoView spans the full width with a 50dp start margin that clears the back button.
        infoViewParams.setMarginStart(dpToPx(10) + buttonSize);
        infoView.setLayoutParams(infoViewParams);
        FrameLayout.LayoutParams inviteParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        inviteParams.gravity = Gravity.END;
        inviteButton.setLayoutParams(inviteParams);
        inviteButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        FrameLayout.LayoutParams shareParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        // halfPadding is 8dp, used for the share and edit end margins.
        int halfPadding = padding / 2;
        shareParams.setMarginEnd(halfPadding);
        shareParams.gravity = Gravity.END;
        shareButton.setLayoutParams(shareParams);
        shareButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        FrameLayout.LayoutParams forwardParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        forwardParams.gravity = Gravity.END;
        forwardParams.setMarginEnd(buttonSize);
        forwardButton.setLayoutParams(forwardParams);
        forwardButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        gridParams.setMarginEnd(buttonSize);
        gridParams.gravity = Gravity.END;
        gridButton.setLayoutParams(gridParams);
        gridButton.setIconSize(dpToPx(20), dpToPx(20), Gravity.CENTER);
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 14 is added in raw pixels, not through dpToPx. At density 2 the margin is 160 + 14 =
        // 174px.
        actionParams.setMarginEnd(doubleButtonSize + 14);
        actionParams.gravity = Gravity.END;
        actionLabel.setLayoutParams(actionParams);
        actionLabel.setTextGravity(Gravity.CENTER);
        actionLabel.getLabel().setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        settingsParams.gravity = Gravity.END;
        settingsButton.setLayoutParams(settingsParams);
        // Settings takes the end edge with no margin. showSettingsButtonAt can move it.
        settingsButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        editParams.setMarginEnd(halfPadding);
        editParams.gravity = Gravity.END;
        editButton.setLayoutParams(editParams);
        editButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        FrameLayout.LayoutParams textToolsParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        // The editor tools go outward from the end: edit at 8dp, text tools at 48dp, crop at 96dp,
        // text and undo at 144dp, stickers at 192dp, filters at 240dp.
        textToolsParams.setMarginEnd(padding * 3);
        textToolsParams.gravity = Gravity.END;
        textToolsButton.setLayoutParams(textToolsParams);
        textToolsButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        FrameLayout.LayoutParams cropParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        cropParams.setMarginEnd(padding * 6);
        cropParams.gravity = Gravity.END;
        cropButton.setLayoutParams(cropParams);
        IconButton crop = cropButton;
        // 30 raw pixels are added to the 24dp icon size. At density 2 the crop icon is 48 + 30 =
        // 78px per side.
        int cropIconSize = iconSize + 30;
        crop.layoutIconFlipped(cropIconSize, cropIconSize, Gravity.CENTER, false);
        FrameLayout.LayoutParams editToolsTextParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        // 144dp is shared by editToolsTextButton and undoButton, so the two fill the same slot and
        // overlap if both are visible.
        int toolsMargin = padding * 9;
        editToolsTextParams.setMarginEnd(toolsMargin);
        editToolsTextParams.gravity = Gravity.END;
        editToolsTextButton.setLayoutParams(editToolsTextParams);
        editToolsTextButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        FrameLayout.LayoutParams undoParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        undoParams.setMarginEnd(toolsMargin);
        undoParams.gravity = Gravity.END;
        undoButton.setLayoutParams(undoParams);
        undoButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        FrameLayout.LayoutParams filtersParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        filtersParams.setMarginEnd(padding * 15);
        filtersParams.gravity = Gravity.END;
        filtersButton.setLayoutParams(filtersParams);
        filtersButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        FrameLayout.LayoutParams stickersParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        stickersParams.setMarginEnd(padding * 12);
        stickersParams.gravity = Gravity.END;
        stickersButton.setLayoutParams(stickersParams);
        stickersButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        FrameLayout.LayoutParams archiveParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        archiveParams.setMarginEnd(buttonSize);
        archiveParams.gravity = Gravity.END;
        archiveButton.setLayoutParams(archiveParams);
        archiveButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        // Star is 80dp from the end and archive 40dp, so star sits just beyond archive.
        // showStarButtonAt and showArchiveButtonAt can override both.
        starParams.setMarginEnd(doubleButtonSize);
        starParams.gravity = Gravity.END;
        starButton.setLayoutParams(starParams);
        starButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        // headerLabel wraps its text at the start edge with 16dp start margin and no top margin,
        // unlike titleView.
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        headerParams.gravity = Gravity.START;
        headerParams.setMarginStart(padding);
        headerLabel.setLayoutParams(headerParams);
        // A 32dp square, vertically centered, 16dp from the end. setAvatarPosition can move it to
        // the start.
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        avatarParams.setMarginEnd(padding);
        avatarView.setLayoutParams(avatarParams);
        FrameLayout.LayoutParams profileBackParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        profileBackParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The 16dp top margin moves this 40dp button down from the vertical center.
        profileBackParams.topMargin = dpToPx(16);
        profileBackButton.setLayoutParams(profileBackParams);
        // A 19×30dp icon at the top-start of its slot, inset 16dp.
        profileBackButton.layoutIconWithGravity(dpToPx(19), dpToPx(30), dpToPx(16), Gravity.START | Gravity.TOP);
        FrameLayout.LayoutParams profileEditParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        profileEditParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        profileEditParams.setMarginEnd(dpToPx(16));
        profileEditButton.setLayoutParams(profileEditParams);
        // The icon is aligned to the end of its 40dp slot, not centered like most other icons.
        profileEditButton.setIconSize(iconSize, iconSize, Gravity.END | Gravity.CENTER_VERTICAL);
        // The bar itself spans the parent's width at a fixed 56dp height. The margins above are
        // measured inside that box.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(56)));
    }


    /**
     * Tints the back, extra and all seven editor-tool icons with one color filter, but not share
     * or add contact. The filters stay until clearColorFilter runs, which resetNavigationBar does
     * for each of them.
     */
    public void setButtonsTint(final int color) {
        backButton.getIcon().setColorFilter(color);
        extraButton.getIcon().setColorFilter(color);

        editButton.getIcon().setColorFilter(color);
        textToolsButton.getIcon().setColorFilter(color);
        cropButton.getIcon().setColorFilter(color);
        filtersButton.getIcon().setColorFilter(color);
        stickersButton.getIcon().setColorFilter(color);
        editToolsTextButton.getIcon().setColorFilter(color);
        undoButton.getIcon().setColorFilter(color);
    }

    /**
     * Sets the background to app_bg, re-themes the archive icon, then passes the theme name to the
     * composite children. It reloads the rewards icon and ends with setColors. Calling
     * setBackgroundColor removes any shadow set by applyShadowBackground, and setColors then makes
     * a new shadowDrawable that is only installed by another applyShadowBackground call.
     */
    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        setBackgroundColor(getColor("app_bg"));

        // The null check keeps the theme pass from throwing if it runs before initContext has
        // created the archive button.
        if (archiveButton != null) {
            archiveButton.setIconResource(ThemeHelper.getThemedIcon("archive_orange"), 0);
            // The comparison ignores case, so "Light" and "LIGHT" also get the orange tint. Every
            // other theme clears the tint and shows the icon's own colors.
            if (themeName.equalsIgnoreCase("light")) {
                archiveButton.setFilterColor(getColor("gochat_orange"));
            } else {
                archiveButton.clearIconTint();
            }
        }

        searchBar.onThemeChanged(themeName);
        secondaryView.onThemeChanged(themeName);
        messageActionBar.onThemeChanged(themeName);
        profileBackButton.onThemeChanged(themeName);

        chatProfileView.onThemeChanged(themeName);
        infoView.onThemeChanged(themeName);

        userProfileView.onThemeChanged(themeName);
        // The rewards icon is reloaded so it follows the new theme. Most other icons keep the
        // drawable set in initContext.
        rewardsButton.setImageDrawable(ThemeHelper.getThemedIcon("rewards_icon"));


        // Runs after the children are re-themed, so the title, labels and back button end with
        // this view's theme colors.
        setColors();
    }

    /**
     * The label checks allow calls before those views exist, but backButton has no check and must
     * already be created.
     */
    private void setColors() {
        if (titleView != null) titleView.setTextColor(getColor("navigation_title"));
        if (actionLabel !=null) actionLabel.setTextColor(getColor("gochat_orange"));
        if (headerLabel !=null) headerLabel.setTextColor(getColor("settings_title"));
        if (doneLabel !=null) doneLabel.setTextColor(getColor("settings_title"));
        backButton.setFilterColor(getColor("navigation_back_bg"));
        // The gradient runs from shadow_color at the top to 0, which is fully transparent, at the
        // bottom. The shadow fades downward.
        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getColor("shadow_color"), 0});
        shadowDrawable.setShape(GradientDrawable.RECTANGLE);
    }

    // hide navigation bar
    public void resetNavigationBar() {
        backButton.hide();
        doneLabel.hide();
        // doneLabel's color is set back because setDoneTextColor may have changed it for a
        // previous screen.
        doneLabel.setTextColor(getColor("settings_title"));
        extraButton.hide();
        searchButton.hide();
        infoButton.hide();
        chatProfileView.hide();
        messageActionBar.hide();
        searchBar.hide();
        voiceCallButton.hide();
        videoCallButton.hide();
        contactButton.hide();
        titleView.setText("");
        titleView.setTextColor(getColor("navigation_title"));
        titleView.setBackground(null);
        // Removes any compound drawables callers attached to the title label, so icons do not
        // carry over to the next screen.
        titleView.getLabel().setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        secondaryView.hide();
        inviteButton.hide();
        addContactButton.hide();
        userProfileView.hide();
        addContactButton.hide();
        shareButton.hide();
        headerLabel.hide();
        infoView.hide();
        gridButton.hide();
        actionLabel.hide();
        settingsButton.hide();
        settingsButton.getIcon().clearColorFilter();
        // The animation must be cleared, not just hidden, because startSettingsRotation does not
        // start again while getAnimation is non-null.
        stopSettingsRotation();
        editButton.getIcon().clearColorFilter();
        editButton.hide();
        textToolsButton.getIcon().clearColorFilter();
        textToolsButton.hide();
        cropButton.getIcon().clearColorFilter();
        cropButton.hide();
        filtersButton.getIcon().clearColorFilter();
        filtersButton.hide();
        stickersButton.getIcon().clearColorFilter();
        stickersButton.hide();
        editToolsTextButton.getIcon().clearColorFilter();
        editToolsTextButton.hide();
        undoButton.getIcon().clearColorFilter();
        undoButton.hide();
        forwardButton.hide();
        archiveButton.hide();
        starButton.hide();
        profileEditButton.hide();
        profileBackButton.hide();
        // AvatarView is not a BaseView, so it is hidden with setVisibility instead of hide(). Its
        // size set by setAvatarPosition stays.
        avatarView.setVisibility(GONE);
        backButton.getIcon().clearColorFilter();
        addContactButton.getIcon().clearColorFilter();
        extraButton.getIcon().clearColorFilter();
        vipButton.hide();
        // hideRewardsButton also resets the title's end margin to 16dp, which undoes the widening
        // done by showRewardsBadge.
        hideRewardsButton();
        rewardsBadge.setVisibility(GONE);
        infoOptionButton.setVisibility(GONE);
        // Elevation is set back to 8dp in case a screen changed it.
        setElevation(dpToPx(8));
        // The title font is set again through applyFont, the non-SP variant, with the values
        // initContext used.
        applyFont(titleView.getLabel(), 10, 16, getColor("navigation_title"));
        // The bar ends hidden. Each show method that calls setVisibility(VISIBLE) or show() brings
        // it back.
        setVisibility(GONE);
    }

    public void hideBackButton() {
        backButton.hide();
    }

    //Check to see if the rotation animation has started on the settings button
    public boolean isSettingsRotating() {
        // Rotation state is read from whether an animation is attached. stopSettingsRotation
        // clears it, which sets this back to false.
        return settingsButton.getAnimation() != null;
    }

    //Starts the rotation of the settings button only if it isn't rotating yet and is visible
    public void startSettingsRotation() {
        // Skips the call when an animation is already attached, so repeated calls do not restart
        // the spin from zero. It also skips a hidden button, so it must be called again after the
        // button is shown.
        if (settingsButton.getAnimation()==null&&settingsButton.getVisibility()==VISIBLE) {
            // Loads the rotation animation from the animation_rotate resource.
            Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.animation_rotate);
            // Start animating the image
            settingsButton.startAnimation(an);
        }
    }

    //Clears the animation of the settings button if there is one
    public void stopSettingsRotation() {
        // clearAnimation detaches the animation, so isSettingsRotating returns false afterwards.
        if (settingsButton.getAnimation() != null) {
            settingsButton.clearAnimation();
        }
    }

    //Used to remove rotation from the settings button and hide the button
    public void hideSettingsButton() {
        // Stopping before hiding means the next show displays a still icon until
        // startSettingsRotation runs again.
        stopSettingsRotation();
        settingsButton.hide();
    }

    //Used to set the color of back button
    public void setBackButtonTint(int color) {
        // Writes the icon's color filter directly. The filter stays until clearButtonsTint,
        // resetNavigationBar or setColors sets it again.
        backButton.getIcon().setColorFilter(color);
    }

    //Used to set the color of settings button
    public void setSettingsButtonTint(int color) {
        settingsButton.getIcon().setColorFilter(color);
    }

    //Used to clear the color filter of the back, extra, share and add contact buttons
    public void clearButtonsTint() {
        // Clears the same four icons that applyWhiteButtons tints, but leaves the title color
        // white. Callers must set the title color back themselves.
        backButton.getIcon().clearColorFilter();
        extraButton.getIcon().clearColorFilter();
        shareButton.getIcon().clearColorFilter();
        addContactButton.getIcon().clearColorFilter();
    }

    //used to put the navigation bar into white mode
    public void applyWhiteButtons() {
        // White mode changes four icons and the title, not the editor tools or the settings
        // button.
        backButton.getIcon().setColorFilter(Color.WHITE);
        addContactButton.getIcon().setColorFilter(Color.WHITE);
        extraButton.getIcon().setColorFilter(Color.WHITE);
        shareButton.getIcon().setColorFilter(Color.WHITE);
        titleView.setTextColor(Color.WHITE);
    }

    //show the back button in white
    public void showWhiteBackButton() {
        backButton.setVisibility(VISIBLE);
        // Goes through setFilterColor, the same call showBackButton uses, so a later
        // showBackButton turns it back to navigation_back_bg.
        backButton.setFilterColor(Color.WHITE);
        setVisibility(VISIBLE);
    }

    //show the extra button
    public void showExtraButton() {
        // Also makes the bar visible, so it can be called on a bar that was just reset.
        extraButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    //show the edit button
    public void showEditButton() {
        // Only shows the button. The bar's own visibility does not change here.
        editButton.show();
    }

    // Show the text tool button
    public void showTextToolsButton() {
        textToolsButton.show();
    }

    // Hide the filters button
    public void hideFiltersButton() {
        filtersButton.hide();
    }

    // Hide the stickers button
    public void hideStickersButton() {
        stickersButton.hide();
    }

    // Hide the text tool button
    public void hideTextToolsButton() {
        textToolsButton.hide();
    }

    public void showUndoButton() {
        undoButton.show();
    }

    public void hideUndoButton() {
        undoButton.hide();
    }

    //hide the crop button
    public void hideCropButton() {
        cropButton.hide();
    }

    //show the crop button
    public void showCropButton() {
        cropButton.show();
    }

    //hide the edit button
    public void hideEditButton() {
        editButton.hide();
    }

    //show the forward button
    public void showForwardButton() {
        // Keeps the forward button's current params, which are 40dp from the end unless
        // showForwardButtonAt replaced them.
        forwardButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    //show the forward button with the given end margin
    public void showForwardButtonAt(int endMargin) {
        // Replaces the forward button's params with a new 40dp full-height slot at the given end
        // margin. The margin stays for later showForwardButton calls and across
        // resetNavigationBar.
        forwardButton.setVisibility(VISIBLE);
        int width = dpToPx(40);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        params.setMarginEnd(endMargin);
        forwardButton.setLayoutParams(params);
        setVisibility(VISIBLE);
    }

    //show the settings button
    public void showSettingsButton() {
        // Does not start the rotation or make the bar visible. Callers combine it with
        // startSettingsRotation and a visible bar.
        settingsButton.setVisibility(VISIBLE);
    }

    public void showArchiveButton() {
        archiveButton.show();
    }

    //show the archive button with the given end margin
    public void showArchiveButtonAt(int endMargin) {
        // Replaces the archive params with a 40dp slot at the given end margin, which stays after
        // the button is hidden.
        archiveButton.show();
        int width = dpToPx(40);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        params.setMarginEnd(endMargin);
        archiveButton.setLayoutParams(params);
    }

    public void hideArchiveButton() {
        archiveButton.hide();
    }

    public void hideStarButton() {
        starButton.hide();
    }

    public void showProfileEditButton() {
        profileEditButton.show();
    }

    // sets the value for "done" UI Label
    public void showDoneLabel(String text) {
        // Shows the label and sets its text. The bar's visibility does not change here.
        doneLabel.setVisibility(VISIBLE);
        doneLabel.setText(text);
    }

    public IconButton getEditButton() {
        return editButton;
    }

    public void setDoneTextColor(int color) {
        doneLabel.setTextColor(color);
    }

    // shows the header label with the given text
    public void showHeaderLabel(String headerTitle) {
        // Shows the start-aligned header and sets its text. The bar's visibility does not change
        // here.
        headerLabel.setVisibility(VISIBLE);
        headerLabel.setText(headerTitle);
    }

    // shows the action label with the given end margin
    public void showActionLabel(int endMargin) {
        // Edits the label's existing FrameLayout params from setupLayout in place, then sets them
        // again so the new end margin is laid out.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) actionLabel.getLayoutParams();
        params.setMarginEnd(endMargin);
        actionLabel.setLayoutParams(params);
        actionLabel.show();
        setVisibility(VISIBLE);
    }

    // shows the action label with the given text
    public void setActionLabelText(String action) {
        // Shows the label and sets its text. The bar stays hidden if it was reset and nothing else
        // made it visible.
        actionLabel.show();
        actionLabel.setText(action);
    }

    // shows the grid button with the given end margin
    public void showGridButton(int endMargin) {
        // Changes only the end margin on the params from setupLayout. A grid button shown with
        // 120dp stays at 120dp until called again.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gridButton.getLayoutParams();
        params.setMarginEnd(endMargin);
        gridButton.setLayoutParams(params);
        gridButton.show();
        setVisibility(VISIBLE);

    }

    public void hideGridButton() {
        gridButton.hide();
    }

    // switches the grid button icon between list and grid
    public void setGridIcon(boolean showList) {
        // true shows the list icon and false the grid icon. The tap code stays 11 either way.
        if (showList) {
            gridButton.setIconResource(ThemeHelper.getThemedIcon("list"), 0);
        } else {
            gridButton.setIconResource(ThemeHelper.getThemedIcon("grid"), 0);
        }
    }

    // positions the avatar view at the start or the end of the bar
    public void setAvatarPosition(boolean atStart, int margin, int size) {
        // A size of 0 or less keeps the current width and height. Only the margin on the chosen
        // side is set, so a start margin from an earlier atStart call stays in the params when the
        // gravity switches to END.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
        if (size > 0) {
            params.width = size;
            params.height = size;
        }
        if (atStart) {
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.setMarginStart(margin);
        } else {
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.setMarginEnd(margin);
        }
        avatarView.setLayoutParams(params);
    }

    // sets the title text/title label size
    public void setFontTitle(int typefaceStyle) {
        // Uses 20 as the size of the title font.
        setTitleFont(typefaceStyle, 20);
    }

    // sets the title text/title label font
    public void setTitleFont(int typefaceStyle, int fontSize) {
        // Applies the font, then moves the VIP badge if it is showing, because a new size or style
        // changes the title's width.
        applyFont(titleView.getLabel(), typefaceStyle, fontSize, getColor("navigation_title"));
        if (!vipButton.isHidden()) {
            positionVipButton();
        }
    }

    // shows the rewards button
    public void showRewardsButton(boolean isInitialView) {
        // Makes the button visible. The spark shows only when isInitialView is true and is hidden
        // otherwise.
        rewardsButton.setVisibility(VISIBLE);
        rewardsButton.setSparkVisible(isInitialView);
    }

    public void showRewardsSpark() {
        // Only a visible rewards button gets its spark turned on. Calling this while the button is
        // hidden does nothing.
        if(rewardsButton.getVisibility() == VISIBLE) {
            rewardsButton.setSparkVisible(true);
        }
    }

    public void showRewardsBadge() {
        // measure(0, 0) gives the badge's natural width before layout. The title's end margin
        // becomes 16dp plus that width, for example 32 + 100 = 132px for a 100px badge at density
        // 2, so the title text stops before the badge.
        rewardsBadge.setVisibility(VISIBLE);
        rewardsBadge.measure(0, 0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        p.setMarginEnd(dpToPx(16) + rewardsBadge.getMeasuredWidth());
        titleView.setLayoutParams(p);
    }

    public void hideChatProfile() {
        if (chatProfileView != null) {
            // INVISIBLE keeps the header's space in the layout. resetNavigationBar hides it with
            // hide() instead.
            chatProfileView.setVisibility(INVISIBLE);
        }
    }

    public void hideRewardsButton() {
        // Sets the title's end margin back to 16dp, undoing showRewardsBadge. The badge itself
        // stays visible until set GONE separately.
        rewardsButton.setVisibility(GONE);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        p.setMarginEnd(dpToPx(16));
        titleView.setLayoutParams(p);
    }

    public void showVipButton() {
        // Shows the badge first, then places it from the current title width.
        vipButton.show();
        positionVipButton();
    }

    public void hideVipButton() {
        vipButton.hide();
    }

    // places the vip button right after the title text
    void positionVipButton() {
        // Places the 65×28dp VIP badge just after the title text. The title is measured at its
        // natural width, then 16dp and 8dp are added. A 200px title at density 2 gives a start
        // margin of 200 + 32 + 16 = 248px. This assumes the title starts 16dp from the start edge,
        // as setupLayout places it.
        int paddingValue = dpToPx(16);
        Point bounds = new Point(dpToPx(65), dpToPx(28));

        // measure() is only called to calculate the size needed for the title text
        titleView.measure(0, 0);
        int newtitlePosX = titleView.getMeasuredWidth() + paddingValue + dpToPx(8);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.x, bounds.y);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.setMarginStart(newtitlePosX);
        vipButton.setLayoutParams(params);
    }

    public void hideAvatarView() {
        // Sets the avatar back to 32dp square, undoing any size from setAvatarPosition, before
        // making it GONE.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
        params.width = dpToPx(32);
        params.height = dpToPx(32);
        avatarView.setLayoutParams(params);
        avatarView.setVisibility(GONE);
    }

    /*
	shows the search view
	 */
    public void showSearchView() {
        // Shows the search bar and makes it clickable. The bar's visibility does not change here.
        searchBar.setVisibility(VISIBLE);
        searchBar.setClickable(true);
    }

    /*
	shows the search view
	@Param: searchBarListener - used to listen for callbacks
	 */
    public void showSearchViewWithListener(SearchBar.SearchBarListener searchBarListener) {
        searchBar.setVisibility(VISIBLE);
        searchBar.setClickable(true);
        // Replaces any listener set earlier. Only the most recent listener receives search bar
        // callbacks.
        searchBar.listener = searchBarListener;
    }

    public void hideSearchView() {
        searchBar.setVisibility(GONE);
    }

    public void showSecondarySearchView() {
        secondaryView.setVisibility(VISIBLE);
        secondaryView.setClickable(true);
    }

    public void hideSecondarySearchView() {
        secondaryView.setVisibility(GONE);
    }

    /*
	set search bar text

	@Param: text - used to set the text in the search bar
	 */
    public void setSearchInputText(String text) {
        // Writes straight into the search field.
        searchBar.searchField.setText(text);
    }

    /*
	get search bar text, always empty
	 */
    public String getSearchInputText() {
        return "";
    }

    /**
     * Changes the margin in place on the search bar's params, then sets the hint color.
     * elevationValue is passed to setElevation as-is, so callers must give pixels, as
     * showSearchButtonAt does with dpToPx(15).
     */
    public void styleSearchView(int hintColor, int endMargin, int elevationValue) {
        FrameLayout.LayoutParams searchViewParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
        searchViewParams.setMarginEnd(endMargin);
        searchBar.setLayoutParams(searchViewParams);
        searchBar.searchField.setHintTextColor(hintColor);
        searchBar.setElevation(elevationValue);
    }

    /*
    Hide the Message Action Bar
    */
    public void hideMessageActionBar() {
        // INVISIBLE keeps the action bar's layout space, unlike resetNavigationBar's hide().
        messageActionBar.setVisibility(INVISIBLE);
    }

    /*
    Show the Message Action Bar
     */
    public void showMessageActionBar(boolean isForwardClick) {

        // Shows the action bar and passes isForwardClick to setShareAfterForward.
        messageActionBar.setVisibility(VISIBLE);
        messageActionBar.setShareAfterForward(isForwardClick);

    }

    /*
    Sets the title text and shows the bar
     */
    public void setTitle(String title) {
        // measure() is only called to calculate the size needed for the title text
        titleView.measure(0, 0);
        // Sets the text, forces center text gravity and shows the bar. A title aligned with
        // alignTitleStart gets centered text again after this call, though its MATCH_PARENT params
        // remain.
        titleView.setText(title);
        titleView.setTextGravity(Gravity.CENTER);
        setVisibility(VISIBLE);
    }

    // sets the title with the given text color
    public void setColoredTitle(String title, int color) {
        // The color is set before setTitle, which leaves the color as it is.
        titleView.setTextColor(color);
        setTitle(title);
    }

    // gives the title a rounded background of the given size
    public void setTitleBackground(int width, int height, int color, int cornerRadius) {
        // A rounded rectangle filled with the color. The stroke width is 0, so no visible border
        // is drawn.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(color);
        drawable.setStroke(0, color);
        titleView.setBackground(drawable);
        // Overwrites width and height on the existing params. resetNavigationBar clears the
        // background but not this size, so the size stays until alignTitleStart or centerTitle
        // builds new params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        params.width = width;
        params.height = height;
        titleView.setLayoutParams(params);
    }

    public void setTitleGravity(final int gravity) {
        titleView.setTextGravity(gravity);
    }

    public void setChatStatusHidden(boolean hidden) {
        chatProfileView.setStatusVisible(hidden);
    }

    public void setChatName(String userName) {
        // Sets the name on chatProfileView only. infoView and titleView are not changed.
        chatProfileView.setNameText(userName);
    }

    public void showInfo(String name, String status, int nameColor) {
        // Same as showInfoView with verified set to false.
        showInfoView(name, status, nameColor, false);
    }

    public void showInfoView(String name, String status, int nameColor, boolean verified) {
        // Shows infoView, applies its name, status, color and verified flag, then shows the whole
        // bar.
        infoView.show();
        infoView.applyHeaderStyle(name, status, nameColor, verified);
        show();
    }

    public void showChatProfile(ChatModel chat, boolean isGroupChannel) {
        // paddingValue is 40dp. Broadcasts get a 41dp start margin, and other chats 96dp (80 +
        // 16). Group or broadcast chats get a 110dp end margin (80 + 30) when isGroupChannel is
        // true, otherwise 40dp. Other chats get 40dp for channels and 115dp (80 + 35) for the
        // rest. The gravity drops CENTER_VERTICAL.
        int paddingValue = dpToPx(40);
        chatProfileView.setVisibility(VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chatProfileView.getLayoutParams();
        params.gravity = Gravity.START;
        // Broadcast takes precedence over group inside this branch, so a chat that is both gets
        // the 41dp start margin.
        if (chat.isGroup() || chat.isBroadcast()) {

            if (chat.isBroadcast()) {
                params.setMarginStart(dpToPx(41));
            } else {
                params.setMarginStart(paddingValue * 2 + dpToPx(16));
            }

            if (isGroupChannel) {
                params.setMarginEnd(paddingValue * 2 + dpToPx(30));
            } else {
                params.setMarginEnd(paddingValue);
            }
        } else {
            params.setMarginStart(paddingValue * 2 + dpToPx(16));
            if (chat.isChannel()) {
                params.setMarginEnd(paddingValue);
            } else {
                params.setMarginEnd(paddingValue * 2 + dpToPx(35));
            }
        }
        chatProfileView.setLayoutParams(params);
        // The model is stored on the header so sendProfileInfoEvent can read it when the header is
        // tapped.
        chatProfileView.setChatModel(chat);
        show();
    }

    /*
	 *  Loads the avatar picture and shows the avatar view.
	 */
    public void showAvatar(String pictureURl) {
        // Shows the themed user icon as placeholder until the picture loads. The view is made
        // visible right away, without waiting for the load.
        ImageLoader.loadWithPlaceholderOverride(pictureURl, ThemeHelper.getThemedIcon("user"), avatarView);
        avatarView.setVisibility(VISIBLE);
    }

    //shows the settings button with the given end margin and optional icon
    public void showSettingsButtonAt(int endMargin, int imageResource) {
        // Shows the settings button. An imageResource of 0 keeps the current icon, and anything
        // else replaces it.
        settingsButton.setVisibility(VISIBLE);
        if (imageResource != 0) {
            settingsButton.setImageDrawable(imageResource);
        }
        int width = dpToPx(40);
        // New 40dp full-height params at the given end margin replace the ones from setupLayout,
        // and they stay after resetNavigationBar.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        params.setMarginEnd(endMargin);
        settingsButton.setLayoutParams(params);
        setVisibility(VISIBLE);
    }

    //replaces the settings icon when a resource is given
    public void setSettingsIcon(int res) {
        // A resource id of 0 keeps the current icon.
        if (res != 0) {
            settingsButton.setImageDrawable(res);
        }
    }

    //shows the share button
    public void showShareButton() {
        // Shows the share button at the 8dp end margin from setupLayout and makes the bar visible.
        shareButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    //shows the info button and moves the search button next to it
    public void showInfoButton() {
        // Shows the info button, which sits 16dp from the end, and changes the search button's end
        // margin in place on its existing params object.
        infoButton.setVisibility(VISIBLE);
        ((FrameLayout.LayoutParams) searchButton.getLayoutParams()).setMarginEnd(dpToPx(16));
    }

    //shows the star button with the given end margin
    public void showStarButtonAt(int endMargin) {
        // Replaces the star params with a 40dp slot at the given end margin, which stays after the
        // button is hidden.
        starButton.show();
        int width = dpToPx(40);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        params.setMarginEnd(endMargin);
        starButton.setLayoutParams(params);
    }

    //shows the star button as selected or not
    public void setStarSelected(boolean selected) {
        // Also shows the star. true gives the filled orange icon and false the unfilled star.
        starButton.show();
        if (selected) {
            starButton.setIconResource(ThemeHelper.getThemedIcon("star_orange"), 0);
        } else {
            starButton.setIconResource(ThemeHelper.getThemedIcon("unfavorite_star"), 0);
        }
    }

    //sets the archive icon
    public void setArchived(boolean archived) {
        // true shows the dearchive icon and false the archive icon.
        if (archived) {
            archiveButton.setIconResource(ThemeHelper.getThemedIcon("dearchive_orange"), 0);
        } else {
            archiveButton.setIconResource(ThemeHelper.getThemedIcon("archive_orange"), 0);
        }
        // Reads the current theme from ThemeHelper.theme. Non-light themes keep whatever tint the
        // button already has, unlike onThemeChanged, which clears it.
        if (ThemeHelper.theme.equalsIgnoreCase("light")) {
            archiveButton.setFilterColor(getColor("gochat_orange"));
        }
    }

    //sets the crop icon
    public void setCropMode(boolean reset) {
        if (reset) {
            // true sets the crop tool icon back. false shows the check mark, which tells the user
            // the next tap confirms the crop.
            cropButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_crop"), 0);
        } else {
            cropButton.setIconResource(ThemeHelper.getThemedIcon("check_icon"), 0);
        }
    }

    //sets the edit tools icon
    public void setEditToolsMode(boolean reset) {
        if (reset) {
            // Same pattern as setCropMode. true shows the edit tools icon and false the check
            // mark.
            editButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_edit"), 0);
        } else {
            editButton.setIconResource(ThemeHelper.getThemedIcon("check_icon"), 0);
        }
    }

    //Displays button on screen
    public void showVoiceCallButton() {
        // Only shows the button. The bar's visibility does not change here.
        voiceCallButton.show();
    }

    //Displays button on screen
    public void showVideoCallButton() {
        videoCallButton.show();
    }

    //Hides the forward button
    public void hideForwardButton() {
        forwardButton.hide();
    }

    //Loads the avatar of the user profile view
    public void loadUserAvatar(String pictureURl, ChatModel.ChatType chatType) {
        // Passes the picture and chat type to the header avatar. Visibility does not change here.
        userProfileView.loadAvatar(pictureURl, chatType);
    }

    //Hides the info view
    public void hideInfoView() {
        infoView.hide();
    }

    //Aligns the title to the start
    public void alignTitleStart(boolean addTitleIcon) {
        // Gives the title full-width params with start text gravity. The start margin is 56dp when
        // addTitleIcon leaves room for an icon, otherwise 16dp, and the end margin is 16dp. The
        // new params drop the 16dp top margin from setupLayout.
        setTitleGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int paddingValue = dpToPx(56);
        int rightPaddingValue = dpToPx(16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START;
        if (addTitleIcon) {
            params.setMarginStart(paddingValue);
            params.setMarginEnd(rightPaddingValue);
            titleView.setLayoutParams(params);
        } else {
            params.setMarginStart(rightPaddingValue);
            params.setMarginEnd(rightPaddingValue);
            titleView.setLayoutParams(params);
        }
        titleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    //Centers the title
    public void centerTitle() {
        // Centers a wrap-content title in the bar with 16dp on each side. Like alignTitleStart, it
        // drops the top margin from setupLayout.
        setTitleGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int rightPaddingValue = dpToPx(16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.setMarginStart(rightPaddingValue);
        params.setMarginEnd(rightPaddingValue);
        titleView.setLayoutParams(params);
        titleView.setTextGravity(Gravity.CENTER);
    }

    public void applyTitleSpacing() {
        // Letter spacing is in ems, so 0.01 adds one hundredth of the text size between letters.
        // Line spacing adds 6sp per line at a 1.0 multiplier.
        titleView.getLabel().setLetterSpacing(0.01f);
        titleView.getLabel().setLineSpacing(spToPx(6), 1.0f);
    }

    /*
        Shows the add contact button
     */
    public void showAddContactButton(int endMargin) {
        // Changes only the end margin on the existing params, then shows the button and the bar.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) addContactButton.getLayoutParams();
        params.setMarginEnd(endMargin);
        addContactButton.setLayoutParams(params);
        addContactButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /*
        Hides the add contact button
     */
    public void hideAddContactButton() {
        // The null check allows a call before initContext has created the button.
        if (addContactButton != null) {
            addContactButton.setVisibility(GONE);
        }
    }



    /*
	show the search button on the navigation bar
     */
    public void showSearchButton() {
        // Shows the search button and sets its end margin to 50dp in place on its existing params.
        // The bar is made visible.
        searchButton.setVisibility(VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) searchButton.getLayoutParams();
        params.setMarginEnd(dpToPx(50));
        setVisibility(VISIBLE);
    }

    /*
	show the search button on the navigation bar
     */
    public void showSearchButtonAt(int endMargin) {

        // An elevation of 0 marks a search bar not yet styled. The hint color, a margin of 0 and a
        // 15dp elevation are applied, and suppressClear is turned off. Once the elevation is
        // nonzero, later calls skip this block.
        if (searchBar.getElevation() == 0) {

            styleSearchView(getColor("navigation_title"), 0, dpToPx(15));

            searchBar.suppressClear = false;
        }

        searchButton.setVisibility(VISIBLE);
        int width = dpToPx(40);
        // Replaces the search button params with a 40dp slot at the given end margin. These stay
        // after resetNavigationBar.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        params.setMarginEnd(endMargin);
        searchButton.setLayoutParams(params);
        setVisibility(VISIBLE);
    }

    /*
	hide the search button on the navigation bar
     */
    public void hideSearchButton() {
        searchButton.hide();
    }

    /*
	hide the invite button on the navigation bar
     */
    public void hideInviteButton() {
        inviteButton.hide();
    }

    /*
	hide the info button on the navigation bar
     */
    public void hideInfoButton() {
        infoButton.hide();
    }

    // shows the info option button in white
    public void showInfoOptionButton() {
        // Shows the info option button and tints it white through setFilterColor.
        // resetNavigationBar only sets it GONE and does not clear the tint.
        infoOptionButton.setVisibility(VISIBLE);
        infoOptionButton.setFilterColor(Color.WHITE);
    }



    public void showBackButton() {
        // show back button

        if (backButton != null) {
            // Shows the back button and sets its tint back to navigation_back_bg, undoing the
            // white from showWhiteBackButton or applyTransparentStyle.
            backButton.setVisibility(VISIBLE);
            backButton.setFilterColor(getColor("navigation_back_bg"));
        }

        // The bar is made visible even when backButton is null.
        setVisibility(VISIBLE);
    }

    public void applyTransparentStyle() {

        // Puts the fading shadow behind the bar and turns the back arrow white, so the bar can lie
        // over content without a solid background.
        applyShadowBackground();

        if (backButton != null) {
            backButton.setFilterColor(getColor("white"));
        }

    }

    /**
     *  sets nav bar background to look like drop shadow
     */
    public void applyShadowBackground() {
        // Installs the current shadowDrawable. After a theme change setColors makes a new one, so
        // this must be called again to use the new colors.
        setBackground(shadowDrawable);
    }



    public void setEditMode(boolean isExec) {
        // true shows the edit icon and false the check mark, the same pattern as setTextToolsMode.
        if (isExec) {
            editButton.setIconResource(ThemeHelper.getThemedIcon("edit_icon"), 0);
        } else {
            editButton.setIconResource(ThemeHelper.getThemedIcon("check_icon"), 0);
        }
    }

    public void setTextToolsMode(boolean isExec) {
        // true shows the text tools icon and false the check mark.
        if (isExec) {
            textToolsButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_text"), 0);
        } else {
            textToolsButton.setIconResource(ThemeHelper.getThemedIcon("check_icon"), 0);
        }
    }

    public void setTitleColor(int color) {
        // Sets only the title color. resetNavigationBar and setColors set it back to
        // navigation_title.
        titleView.setTextColor(color);
    }

    public void showUserProfile(ChatModel chat) {
        // Shows the avatar header, passes the chat to it, then shows the bar.
        userProfileView.setVisibility(VISIBLE);
        userProfileView.setUserProfile(chat);
        show();
    }

    /**
     * Handles taps from every child registered with this class as listener. The child's mIndex and
     * getData() go to mNavigationView.onNavBarClick, and taps are dropped while the navigation
     * view is animating or when none is attached.
     */
    @Override
    public void onTap(BaseView button) {
        /* Ignore taps while the navigation view is animating */
        if (mNavigationView!=null&&!mNavigationView.animating){
             /* Delegate the tap to the navigation view */
            mNavigationView.onNavBarClick(button.mIndex, button.getData());
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        clipBounds.set(0, getHeight() - dpToPx(1), getWidth(), getHeight());
    }
}
