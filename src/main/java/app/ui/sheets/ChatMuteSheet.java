/*
 * Bottom-sheet view offering mute choices for a chat. initContext builds a vertical container
 * holding a title header and a column of tappable options. setMuteValue later rewrites the title
 * and one option's label into mute or unmute wording from the chat's state. Each tap passes a
 * fixed pair of numbers to choiceListener. The sheet dismisses nothing itself, so the listener
 * decides what happens after a choice.
 */
package app.ui.sheets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.model.ChatModel;

import app.config.ThemeHelper;

public class ChatMuteSheet extends BaseView {

    protected FrameLayout headerContainer;
    protected LinearLayout optionsContainer;

    protected LabelView muteTitle;

    protected LabeledButton eightHoursOption;
    protected LabeledButton oneWeekOption;
    protected LabeledButton unmuteOption;
    protected LabeledButton cancelOption;

    /**
     * Left null here, so taps do nothing until a caller assigns it.
     */
    public MuteChoiceListener choiceListener;

    public interface MuteChoiceListener {
        /**
         * Each option passes its own fixed pair of numbers, and cancel passes -1 for both.
         */
        void onChoice(int muteValue, int muteMode);
    }

    public ChatMuteSheet(@NonNull Context context) { super(context); }

    /**
     * buildContainer must run before buildHeader and addOptionButtons, since both add their views
     * into optionsContainer. The header is built before the options so it sits at the top of the
     * column.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        this.setLayoutParams(params);

        this.buildContainer();
        this.buildHeader();
        this.addOptionButtons();

        // A clickable view consumes touches, so taps on the sheet's empty areas do not fall
        // through to views behind it.
        this.setClickable(true);
    }

    /**
     * Builds the column below the header in this order: a full-width separator, the eight-hours
     * and one-week options (both hidden), the mute/unmute option, a separator inset 30dp on each
     * side, then a bold cancel option. Every option row is 60dp high, with its label 30dp from the
     * start edge.
     */
    protected void addOptionButtons() {

        int marginStartPx = dpToPx(30);
        int optionHeightPx = dpToPx(60);
        int sepHeight = getSeparatorHeight();

        View firstSep = new View(getContext());
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sepHeight
        );
        firstSep.setLayoutParams(sepParams);
        firstSep.setBackgroundColor(this.getColor("attachment_sep_bg"));
        optionsContainer.addView(firstSep);

        this.eightHoursOption = new LabeledButton(this.getContext());
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                optionHeightPx
        );
        this.eightHoursOption.setLayoutParams(itemParams);
        this.eightHoursOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, marginStartPx);
        this.eightHoursOption.setText(ThemeHelper.getString("eight_hours"));
        optionsContainer.addView(this.eightHoursOption);
        this.eightHoursOption.setLabelFont(Typeface.NORMAL, 16, this.getColor("settings_title"));
        // Hidden right after it is added; the one-week option is hidden too, so only the
        // mute/unmute and cancel rows show.
        this.eightHoursOption.hide();

        this.oneWeekOption = new LabeledButton(this.getContext());
        LinearLayout.LayoutParams weekParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                optionHeightPx
        );
        this.oneWeekOption.setLayoutParams(weekParams);
        this.oneWeekOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, marginStartPx);
        this.oneWeekOption.setText(ThemeHelper.getString("one_week"));
        optionsContainer.addView(this.oneWeekOption);
        this.oneWeekOption.setLabelFont(Typeface.NORMAL, 16, this.getColor("settings_title"));
        this.oneWeekOption.hide();

        // Its label starts as unmute, and setMuteValue switches it between mute and unmute.
        this.unmuteOption = new LabeledButton(this.getContext());
        LinearLayout.LayoutParams unmuteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                optionHeightPx
        );
        this.unmuteOption.setLayoutParams(unmuteParams);
        this.unmuteOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, marginStartPx);
        this.unmuteOption.setText(ThemeHelper.getString("unmute"));
        optionsContainer.addView(this.unmuteOption);
        this.unmuteOption.setLabelFont(Typeface.NORMAL, 16, this.getColor("settings_title"));

        View firstSep2 = new View(getContext());
        LinearLayout.LayoutParams sepParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sepHeight
        );
        // Unlike the first separator, this one is inset so it lines up with the option labels.
        sepParams2.setMarginStart(marginStartPx);
        sepParams2.setMarginEnd(marginStartPx);
        firstSep2.setLayoutParams(sepParams2);
        firstSep2.setBackgroundColor(this.getColor("attachment_sep_bg"));
        optionsContainer.addView(firstSep2);


        this.cancelOption = new LabeledButton(this.getContext());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                optionHeightPx
        );
        this.cancelOption.setLayoutParams(cancelParams);
        this.cancelOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, marginStartPx);
        this.cancelOption.setText(ThemeHelper.getString("cancel_small"));
        optionsContainer.addView(this.cancelOption);
        this.cancelOption.setLabelFont(Typeface.BOLD, 16, this.getColor("gochat_blue"));

        // Listeners are attached last, once every button exists; the hidden options get listeners
        // as well.
        eightHoursOption.setOnTapListener( (v) -> { this.onEightHoursTapped(v); });
        oneWeekOption.setOnTapListener((v) -> { this.onOneWeekTapped(v); });
        unmuteOption.setOnTapListener((v) -> { this.onUnmuteTapped(v); });
        cancelOption.setOnTapListener((v) -> { this.onCancelTapped(v); });

    }

    /**
     * The popup background set here sits behind the header and every option, because all of them
     * are children of this container.
     */
    protected void buildContainer() {
        optionsContainer = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        optionsContainer.setLayoutParams(params);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setBackground(PopupFactory.PopupBuilder.createBackground(this.getColor("bottom_sheet_bg")));
        this.addView(optionsContainer);
    }

    /**
     * Builds a 60dp header with its own selector-coloured background. It holds a vertically
     * centred title 30dp from the start edge, whose text setMuteValue replaces.
     */
    protected void buildHeader() {
        int headerHeight = dpToPx(60);
        headerContainer = new FrameLayout(this.getContext());
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                headerHeight
        );
        headerContainer.setLayoutParams(headerParams);
        headerContainer.setBackground(PopupFactory.PopupBuilder.createBackground(this.getColor("selector_bg")));
        optionsContainer.addView(headerContainer);

        muteTitle = new LabelView(this.getContext());
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleParams.setMarginStart(dpToPx(30));
        muteTitle.setLayoutParams(titleParams);
        muteTitle.setText(ThemeHelper.getString("mute_messages_for"));
        this.applyFont(muteTitle.getLabel(), Typeface.NORMAL, 14, this.getColor("about_color"));
        muteTitle.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        headerContainer.addView(muteTitle);
    }

    /**
     * Needs initContext to have run, since it writes muteTitle and unmuteOption; a null chat
     * leaves both unchanged. For a muted channel titled Team, the title becomes the unmute word, a
     * space, Team in double quotes, and then the localized channel word. For a chat that is not a
     * channel, the localized messages word takes the place of the quoted title.
     */
    public void setMuteValue(ChatModel chat) {
        if (chat != null) {
            String chatOrChannel;
            if (chat.isChannel()) {
                chatOrChannel = "\"" + chat.mChat.getTitle() + "\"" + localize("channel");
            } else {
                chatOrChannel = localize("messages");
            }

            // The title and the option label follow the chat's current state, but tapping that
            // option passes the same pair whether it reads mute or unmute.
            if (chat.isChatMuted()) {
                this.muteTitle.setText(ThemeHelper.getString("unmute") + " " + chatOrChannel);
                this.unmuteOption.setText(ThemeHelper.getString("unmute"));
            } else {
                this.muteTitle.setText(ThemeHelper.getString("mute") + " " + chatOrChannel);
                this.unmuteOption.setText(ThemeHelper.getString("mute"));
            }
        }
    }

    private void onEightHoursTapped(BaseView v) {
        if (choiceListener != null) choiceListener.onChoice(6, 8);
    }

    private void onOneWeekTapped(BaseView v) {
        if (choiceListener != null) choiceListener.onChoice(4, 1);
    }

    private void onUnmuteTapped(BaseView v) {
        if (choiceListener != null) choiceListener.onChoice(1, 1);
    }

    private void onCancelTapped(BaseView v) {
        if (choiceListener != null) choiceListener.onChoice(-1, -1);
    }

}
