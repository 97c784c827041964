/*
 * Renders one chat message as a text label with mention spans, autolinks and search highlighting,
 * plus a copy action bar, an optional link preview card and a placeholder for deleted messages.
 * initContext builds the fixed tree (container holding partContainer, which holds textLabel and
 * actionBar). The bind methods fill it from a message and finish with updateTextPadding and
 * updateLayout. The host sizes the bubble with measureContentWidth and layoutForWidth, and both
 * read the message and chatMessage fields set by the binds. The preview views are created lazily
 * by ensureReplyView. failedImageUrls and pendingCall carry state across binds and across mention
 * taps.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.emoji.widget.EmojiTextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.MessagePartContainer;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.TappableView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.StringHelper;

import app.callback.CompletionCallback;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.image.ImageLoader;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.mention.MentionInfo;
import app.mention.MentionParser;
import app.mention.MentionSpan;
import app.util.CommonUtils;
import app.util.Logger2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat cell that shows a message text, an optional link preview and the deleted state.
 */
public class ChatMessageCell extends BaseView implements MentionSpan.OnMentionClickListener {

    /**
     * Stands in for the message body when a message is marked deleted: an icon at the start, a
     * single-line label and the time at the end. The label's end margin depends on the measured
     * width of the time text, so layoutChildren must run again whenever the time changes.
     */
    public class DeletedMessageView extends BaseView {
        private ImageView deletedIcon;
        private TextView deletedText;
        private TextView timeLabel;

        /**
         * Only the label is recoloured here; the time label keeps the colour it got from
         * ThemeHelper.noValue when it was created.
         */
        @Override
        public void onThemeChanged(final String newTheme) {
            super.onThemeChanged(newTheme);

            if (deletedText != null) {
                deletedText.setTextColor(getColor("about_color"));
            }
        }

        /**
         * Layout for this view.
         */
        private void layoutChildren() {
            // The icon is 8dp square and 8dp is also the gap, so the label starts 16dp in (icon
            // width plus margin).
            final int deletedIconWidth = dpToPx(8);
            final int margin = dpToPx(8);

            FrameLayout.LayoutParams deletedIconMarkerParams = new FrameLayout.LayoutParams(deletedIconWidth, deletedIconWidth);
            deletedIconMarkerParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            deletedIcon.setLayoutParams(deletedIconMarkerParams);

            FrameLayout.LayoutParams deletedLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            deletedLabelParams.setMarginStart(deletedIconWidth + margin);
            deletedLabelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            deletedText.setLayoutParams(deletedLabelParams);

            FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            timeParams.setMarginEnd(margin);
            timeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            timeLabel.setLayoutParams(timeParams);

            // measure(0, 0) uses UNSPECIFIED specs, so this is the time text's natural width.
            // Reserving that width plus 8dp as the label's end margin keeps the label's area clear
            // of the time. The params are set again so the changed margin takes effect with a new
            // layout request.
            timeLabel.measure(0, 0);
            deletedLabelParams.setMarginEnd(timeLabel.getMeasuredWidth() + margin);
            deletedText.setLayoutParams(deletedLabelParams);
        }

        @Override
        protected void initContext(final Context context) {
            super.initContext(context);

            // Creating
            deletedIcon = new ImageView(getContext());
            deletedIcon.setImageResource(ThemeHelper.getThemedIcon("message_deleted"));
            deletedIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(deletedIcon);

            deletedText = new TextView(getContext());

            deletedText.setSingleLine(true);
            applyFont(deletedText, 4, 10, getColor("about_color"));
            addView(deletedText);

            timeLabel = new TextView(getContext());
            timeLabel.setSingleLine(true);
            timeLabel.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(timeLabel, Typeface.NORMAL, 10, ThemeHelper.noValue);

            addView(timeLabel);

            // Runs only after all three children exist, because layoutChildren dereferences each
            // of them.
            layoutChildren();
        }

        /**
         * A new time string changes the reserved end margin, so the children are laid out again
         * instead of only setting the text.
         */
        public void setMessageTime(final String formattedTime) {
            timeLabel.setText(formattedTime);
            timeLabel.measure(0, 0);
            layoutChildren();
        }

        public DeletedMessageView(@NonNull final Context context) {
            super(context);
        }
    }

    /**
     * Copying to buffer.
     *
     * @param copyText Text to be copied to clipboard
     */
    private void copyToClipboard(final String copyText) {
        // The clip's label and content are both the copied text; the localized confirmation toast
        // appears only after the clipboard has been set.
        ClipboardManager clipboard =
            (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText(copyText, copyText); // create text clip
        clipboard.setPrimaryClip(clip); // clipboard copies text
        ChatActionController.getInstance().showToast(localize("message_copied"));
    }

    /**
     * Updates text padding.
     *
     * @param hasUrl Whether the text is measured against the maximum media width.
     */
    private void updateTextPadding(final boolean hasUrl) {

        // Skipped for RTL layouts and when the helper reports an English word ending; otherwise
        // the label is measured against an upper bound. With hasUrl the bound is maxMediaWidth
        // minus 24, in dp; without it, the screen width minus 75dp. bindMessage zeroes the padding
        // before calling this, so a skipped call leaves no padding from an earlier bind.
        if (!isRtl && !StringHelper.hasEnglishWordEnding(textLabel.getText().toString())) {
            // Calculating padding size
            final int widthSpec = hasUrl ? MeasureSpec.makeMeasureSpec(
                    dpToPx(ETChatIncomingMessage.maxMediaWidth - 24), MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(getScreenWidth(isPortrait()) - dpToPx(75), MeasureSpec.AT_MOST);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            textLabel.measure(widthSpec, heightSpec);

            final int topVerticalPadding;
            // A measured height above one line height means the text wrapped. For example, two
            // lines of about 20sp each exceed a single line height and get 5dp top and bottom
            // padding, while one line gets none.
            if (textLabel.getMeasuredHeight() > textLabel.getLineHeight()) {
                topVerticalPadding = dpToPx(5);
            } else {
                topVerticalPadding = 0;
            }
            textLabel.setPadding(0, topVerticalPadding, 0, topVerticalPadding);
        }
    }

    /**
     * Shows deleted view.
     */
    private void showDeletedView() {
        // Created once and then reused; the MATCH_PARENT params are applied on every call so the
        // placeholder always fills the cell.
        if (deletedView == null) {
            deletedView = new DeletedMessageView(this.getContext());
            addView(deletedView);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        deletedView.setLayoutParams(params);

        // Messages the current user sent get the "you deleted" wording; all others, or a null
        // message, get the generic wording.
        String deletedMessageTextRes = localize("message_has_been_deleted");
        // Handling when current user deleted his own message
        if (message != null && message.getIsSender()) {
            deletedMessageTextRes = localize("you_deleted_this_message");
        }
        deletedView.deletedText.setText(deletedMessageTextRes);

        // The bind methods hide this view at the start of each bind, so it shows only while the
        // bound message is deleted.
        deletedView.show();
    }

    /**
     * View to display a link preview.
     */
    private TappableView replyView;
    /**
     * Vertical stack of the title, description and domain labels, placed beside the thumbnail
     * inside the preview card.
     */
    private LinearLayout contentLayout;
    private TextView replyTitleLabel;
    private TextView replyDescriptionLabel;
    private TextView replyDomainLabel;
    private ImageView thumbnailView;

    /**
     * Used as a set: key and value are the same URL. It is created on the first image failure and
     * kept for the cell's lifetime, so a URL that failed once starts out invisible on later binds.
     */
    private HashMap<String, String> failedImageUrls;

    /**
     * Ensuring that reply view created.
     */
    private void ensureReplyView() {
        // Every preview view is built only on the first call; later calls do nothing, so the
        // preview fields stay null until a message with a link preview is bound.
        if (replyView == null) {
            replyView = new TappableView(getContext());
            replyView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Rounds the card to a 5dp corner radius; setClipToOutline below makes the
                    // background and thumbnail follow that shape.
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(5));
                }
            });
            replyView.setClipToOutline(true);
            this.addView(replyView);

            replyView.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(final BaseView button) {
                    // The URL is read again from the message bound at tap time, not from the
                    // displayed domain. link_original is preferred and link_address is the
                    // fallback. Nothing opens when the body does not parse or both keys are empty,
                    // since optString gives an empty string for a missing key.
                    String url = null;
                    final JSONObject bodyJson = MessageBodyHelper.parseBody(message);
                    if (bodyJson != null) {

                        url = bodyJson.optString("link_original");

                        if (url == null || url.isEmpty()) {
                            url = bodyJson.optString("link_address");
                        }

                        if (url != null && !url.isEmpty()) {
                            ChatActionController.getInstance()
                                                .openExternalLink(url, false);
                        }
                    }
                }
            });

            contentLayout = new LinearLayout(getContext());
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            replyView.addView(contentLayout);

            thumbnailView = new ImageView(getContext());
            // The thumbnail sits directly in the card, not in contentLayout; updateLayout keeps
            // the text clear of it by giving each label a start margin of the thumbnail width plus
            // 5dp.
            replyView.addView(thumbnailView);

            replyTitleLabel = new TextView(getContext());
            replyTitleLabel.setSingleLine(false);
            replyTitleLabel.setMaxLines(2);
            replyTitleLabel.setEllipsize(TextUtils.TruncateAt.END);
            contentLayout.addView(replyTitleLabel);

            replyDescriptionLabel = new TextView(getContext());
            replyDescriptionLabel.setSingleLine(true);
            replyDescriptionLabel.setEllipsize(TextUtils.TruncateAt.END);
            contentLayout.addView(replyDescriptionLabel);

            replyDomainLabel = new TextView(getContext());
            replyDomainLabel.setSingleLine(true);
            replyDomainLabel.setEllipsize(TextUtils.TruncateAt.END);
            contentLayout.addView(replyDomainLabel);

            // Styles are applied here because the labels did not exist when the theme was first
            // applied to this cell.
            applyTextStyles();
        }
    }

    /**
     * Check Event Share
     *
     * @param json Json to parse
     * @return if json contain Event Share structure
     */
    private boolean isEventShare(final JSONObject json) {

        // True only when the body has an event_message object whose event_type is exactly
        // event_share. bindMessage uses this so that an event share with an empty "message" does
        // not fall back to the raw message text.
        if (json == null) {
            return false;
        }

        JSONObject eventData = json.optJSONObject("event_message");
        if (eventData != null && "event_share".equals(eventData.optString("event_type"))) {
            return true;
        }
        return false;
    }

    /**
     * Check is given URL is failed or not.
     *
     * @param url URL to be checked.
     * @return True - the URL is failed, False if not.
     */
    private boolean isImageFailed(final String url) {
        // Both null checks return false, so before any failure has been recorded every URL counts
        // as not failed.
        return url != null && failedImageUrls != null && failedImageUrls.containsKey(url);
    }

    /**
     * Copying message's text.
     *
     * @param button Cell
     */
    private void copyText(BaseView button) {
        // Copies the label's current text, which is the text after mention rendering. An empty
        // label copies nothing and shows no toast.
        if (textLabel != null) {
            if (!textLabel.getText()
                          .toString()
                          .isEmpty()) {
                copyToClipboard(textLabel.getText()
                                         .toString());
            }
        }
    }

    /**
     * Opens contact profile.
     *
     * @param contact Contact object
     * @param chat    AChat object
     */
    private static void openContactProfile(final Contact contact, final AChat chat) {
        // Packs the chat id and contact into a payload and dispatches it as a VIEW_PROFILE_INFO
        // event for whatever listener handles that event.
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "chatId", chat.getId());
        JsonUtils.putObject(data, "contact", contact);
        NotificationHub.dispatch("VIEW_PROFILE_INFO", data);
    }

    /**
     * Opens contact's page where description, phone number, photo are visible.
     *
     * @param contact Contact which profile to show.
     */
    private void openVcardProfile(final Vcard contact) {
        // Returns early for a null vcard and for the current user's own id, so tapping a mention
        // of yourself does nothing.
        if (contact == null) {
            return;
        }

        final String userId = contact.getJid();
        if (ChatContactManager.getInstance()
                              .isCurrentUserId(userId)) {
            return;
        }

        final String userName = contact.getPhoneName();
        final String serverUserName = contact.getServerUserName();
        final String avatarSrcUrl = contact.getImage();
        final String aboutText = contact.getDescription();

        // Copies the vcard fields into a fresh Contact; the phone number comes from normalizing
        // the jid, not from a vcard field.
        final Contact contactToOpen = new Contact();
        contactToOpen.setId(userId);
        contactToOpen.setName(userName);
        final String phoneNum = CommonUtils.normalizeContact(userId);
        contactToOpen.setPhoneNumber(phoneNum);
        contactToOpen.setPresentationSentence(aboutText);
        contactToOpen.setIsVip(contact.isVip());
        contactToOpen.setPictureUrl(avatarSrcUrl);

        // The profile opens only after the manager hands back an existing or new chat for the
        // contact, since the event payload needs its id.
        ChatManager.getInstance()
                   .getOrCreateChat(contactToOpen, chat -> openContactProfile(contactToOpen, chat));
    }

    /**
     * Applying text styles.
     */
    private void applyTextStyles() {
        // Each label is null-checked because onThemeChanged calls this before ensureReplyView may
        // have created the preview labels.
        final int textColor = getColor("navigation_title");
        if (replyDomainLabel != null) {
            applyFont(replyDomainLabel, Typeface.NORMAL, 12, getColor("about_color"));
        }
        if (replyDescriptionLabel != null) {
            applyFont(replyDescriptionLabel, Typeface.NORMAL, 14, textColor);
        }
        if (replyTitleLabel != null) {
            applyFont(replyTitleLabel, Typeface.BOLD, 14, textColor);
        }
    }

    /**
     * The vcard fetch started by the latest mention tap. It is cancelled at the start of every
     * tap, so only the newest tap can open a profile, and the callback clears it on success or
     * error.
     */
    private Call pendingCall;

    @Override
    public void onMentionClick(final View view, final MentionInfo mention) {

        // The old request is cancelled before the mention is validated, so even an invalid tap
        // stops a profile from an earlier tap.
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }

        if (mention == null) {
            return;
        }

        // Resolution order: the vcard already attached to the mention, then the local repository
        // by the jid derived from the trimmed name, then a server fetch. A vcard found locally is
        // stored on the mention so later taps skip the lookup.
        Vcard vcard = mention.vcard;
        final String callUsername = mention.trimmedName;
        if (callUsername == null) {
            return;
        }

        if (vcard == null) {
            vcard = DatabaseHub.vcardRepository.findVcardByJid(Core.INSTANCE.usernameToJid(callUsername));
        }

        if (vcard != null) {
            mention.vcard = vcard;
            openVcardProfile(vcard);
        } else {
            // loading from server and opening profile

            if (pendingCall != null) {
                pendingCall.cancel();
                pendingCall = null;
            }

            // Fetches the single tapped username. On success the local repository is queried again
            // for that jid, and the profile is opened on the main thread. A failure only clears
            // the request.
            JSONArray usernames = new JSONArray().put(callUsername);
            pendingCall = ContactManager.INSTANCE.fetchVCards(usernames, null,
                new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        pendingCall = null;
                        final Vcard vcard =
                            DatabaseHub.vcardRepository.findVcardByJid(Core.INSTANCE.usernameToJid(callUsername));
                        postToMainThread(() -> handleVcard(vcard));
                    }

                    private void handleVcard(Vcard vcard) {
                        openVcardProfile(vcard);
                    }

                    @Override
                    public void onError(final int i) {
                        pendingCall = null;
                    }
                });
        }
    }

    /**
     * Chat message this cell shows.
     */
    protected Message chatMessage;

    /**
     * Plain message body.
     */
    protected com.ixnenex.model.Message message;

    /**
     * Deleted message view.
     */
    private DeletedMessageView deletedView;

    /**
     * Stuff that wraps and contains message's text.
     */
    private MessagePartContainer partContainer;

    /**
     * Text label.
     */
    private EmojiTextView textLabel;

    /**
     * Indents at the start of text label.
     */
    private int textStartMargin;

    /**
     * Container for the text part of the message.
     */
    private FrameLayout container;

    /**
     * Action bar.
     */
    private MessageBubbleCell actionBar;

    /**
     * Indicates whether RTL used or not.
     */
    private boolean isRtl;

    /**
     * Sets text (non-message).
     *
     * @param text Text to set
     */
    @Override
    public void setText(final String text) {
        // Replaces whatever is shown, including any mention spans, with plain text passed through
        // sanitizeText.
        final String resultText = sanitizeText(text);

        this.textLabel.setText(resultText);
    }

    /**
     * Updates text color.
     *
     * @param theme light, dark (being used)
     */
    @Override
    public void onThemeChanged(final String theme) {
        // Passes the theme on to the action bar and the deleted placeholder, and restyles the
        // preview labels if they exist.
        super.onThemeChanged(theme);

        if (textLabel != null) {
            textLabel.setTextColor(getColor("navigation_title"));
        }
        if (actionBar != null) {
            actionBar.onThemeChanged(theme);
        }
        if (deletedView != null) {
            deletedView.onThemeChanged(theme);
        }

        applyTextStyles();
    }

    public ChatMessageCell(@NonNull final Context context) {
        super(context);

    }

    /**
     * Sanitizing text.
     *
     * @param messageText            Message body.
     * @return   Sanitized message body.
     */
    private String sanitizeText(final String messageText) {
        // setText, the caption in bindPlainMessage and the text searched in highlightText2 all
        // pass through this one method.
        return CommonUtils.identity(messageText);
    }

    /**
     * Measures the width the cell content needs.
     *
     * @param viewWidth View width.
     * @return Required width in pixels.
     */
    public int measureContentWidth(final int viewWidth) {

        // A visible placeholder reports its own natural width. Otherwise the base is the wider of
        // the preview card and the unwrapped text. The card's width starts at -1 when it is absent
        // or hidden, so the text width wins.
        if (deletedView != null && !deletedView.isHidden()) {
            deletedView.measure(0, 0);
            return deletedView.getMeasuredWidth();
        }

        final int STANDARD_MARGIN = dpToPx(5);

        final int minwidth = dpToPx(21);
        textLabel.measure(0, 0);

        actionBar.measure(0, 0);

        int reflectedBubbleWidth = -1;
        if (replyView != null && replyView.getVisibility() == View.VISIBLE) {
            replyView.measure(0, 0);
            reflectedBubbleWidth = replyView.getMeasuredWidth();
        }
        int maxContentWidth = Math.max(reflectedBubbleWidth, textLabel.getMeasuredWidth());
        final int actionBarWidth = actionBar.getMeasuredWidth();

        // For a deleted message the action bar width plus 15dp (three 5dp margins) is added.
        if (chatMessage != null && chatMessage.isMarkDeleted()) {
            maxContentWidth += actionBarWidth;
            maxContentWidth += STANDARD_MARGIN * 3;
        } else if (message != null && message.isMarkDeleted()) {
            maxContentWidth += actionBarWidth;
            maxContentWidth += STANDARD_MARGIN * 3;
        } else {
            // Example with one pixel per dp: view 300, action bar 40, limit 300 - 21 - 40 - 5 =
            // 234. Text 200 fits beside the bar, giving 200 + 40 + 5 = 245. Text 250 does not fit,
            // so the bar width is left out and the result is 255.
            if (maxContentWidth > (viewWidth - minwidth - actionBarWidth - STANDARD_MARGIN)) {
                maxContentWidth += STANDARD_MARGIN;
            } else {
                maxContentWidth += actionBarWidth + STANDARD_MARGIN;
            }
        }

        return maxContentWidth;
    }

    /**
     * Calculates and sets layout parameters of cell components.
     *
     * @param viewWidth Width of each cell ( = screen width)
     */
    public void layoutForWidth(final int viewWidth) {
        // Deleted messages skip all sizing here, whether the flag comes from the chat message or
        // the database message.
        if (chatMessage != null && chatMessage.isMarkDeleted()) {
            return;
        }
        if (message != null && message.isMarkDeleted()) {
            return;
        }

        // The copy button is used only for incoming messages in bot chats, excluding the bot
        // welcome message; getChatType and getMsgType must be non-null.
        boolean shouldCopyText = false;
        if (message != null &&
            !message.getIsSender() &&
            message.getChatType()
                   .equalsIgnoreCase("bot") &&
            !message.getMsgType()
                    .equalsIgnoreCase("bot_welcome_message")) {
            shouldCopyText = true;
        }

        if (shouldCopyText) {

            // In copy mode the action bar and text label both stretch to the full width instead of
            // sharing one row.
            actionBar.showCopyButton();

            final RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) actionBar.getLayoutParams());
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            actionBar.setLayoutParams(params);

            final RelativeLayout.LayoutParams params0 = ((RelativeLayout.LayoutParams) textLabel.getLayoutParams());
            params0.width = ViewGroup.LayoutParams.MATCH_PARENT;
            textLabel.setLayoutParams(params0);

        } else {
            // Tells partContainer the full width for the main part, then measures the text wrapped
            // to at most that width.
            final int width = viewWidth;
            partContainer.setViewPartMainWidth(width);

            final int widthSpecification =
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            final int heightSpecification =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            textLabel.measure(widthSpecification, heightSpecification);

            actionBar.measure(0, 0);
            int reflectedBubbleWidth = -1;
            if (replyView != null && replyView.getVisibility() == View.VISIBLE) {
                replyView.measure(0, 0);
                reflectedBubbleWidth = replyView.getMeasuredWidth();
            }
            // As in measureContentWidth, a missing or hidden preview counts as -1, so the text
            // width decides.
            final int maxContentWidth = Math.max(reflectedBubbleWidth, textLabel.getMeasuredWidth());
            final int contentHeight = textLabel.getMeasuredHeight();

            final int actionBarWidth = actionBar.getMeasuredWidth();
            // The action bar's natural width is passed on as the width of the secondary part.
            partContainer.setViewPartSlaveWidth(actionBarWidth);

            // The space left for text beside the bar. For example 300 - 40 - 7dp gives 253 at one
            // pixel per dp. Narrower content is widened to that gap so the bar sits at the far
            // end.
            final int gapWidth = width - actionBarWidth - dpToPx(7);
            textLabel.getLineCount();
            measure(0, 0);

            if (maxContentWidth < gapWidth) {
                final RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) textLabel.getLayoutParams());
                params.width = gapWidth;
                textLabel.setLayoutParams(params);
            } else if (contentHeight > dpToPx(25) && !isRtl && StringHelper.containsArabicText(textLabel.getText()
                                                                                                         .toString())) {
                final RelativeLayout.LayoutParams params =
                    ((RelativeLayout.LayoutParams) actionBar.getLayoutParams());
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                actionBar.setLayoutParams(params);
            }

            // This replaces the START|TOP gravity that updateLayout sets on the label.
            textLabel.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Bind message.
     *
     * @param message The database message that we will populate this cell with
     */
    public void bindMessage(final com.ixnenex.model.Message message) {

        // The field is set before the null check, so binding null clears the reference but only
        // hides the placeholder and leaves the other views as they were.
        this.message = message;

        if (deletedView != null) {
            deletedView.hide();
        }

        if (message == null) {
            return;
        }

        // The preview is hidden before the deleted check, so a deleted message never shows a link
        // card.
        if (replyView != null) {
            replyView.setVisibility(GONE);
        }

        // A deleted message shows the placeholder with its time formatted as "h:mm a", for example
        // 3:07 PM. The text container is hidden and nothing else is bound.
        if (message.isMarkDeleted()) {
            showDeletedView();
            final Date date = MessageBodyHelper.parseMsgTime(this.message);
            deletedView.setMessageTime(DateUtils2.formatWithPattern(date, "h:mm a"));
            container.setVisibility(GONE);
            return;
        }

        actionBar.setMessage(message);
        applyTextFont();
        // Clears padding that updateTextPadding may have left from the previous message bound to
        // this cell.
        textLabel.setPadding(0, 0, 0, 0);
        container.setVisibility(View.VISIBLE);

        final JSONObject data = message.getBodyObject();
        String url = "";
        String description = "";
        String title = "";
        String imageUrl = "";

        String bodyText = "";
        String address = "";
        if (data != null) {
            // The "message" field is used unless it is empty, the message has raw text and the
            // body is not an event share; in that case the raw text is used. A message with no
            // body object always uses the raw text.
            final String callbackText = data.optString("message");

            if (callbackText.isEmpty() &&
                message.getMsgText() != null &&
                !isEventShare(data)) {
                bodyText = message.getMsgText();
            } else {
                bodyText = callbackText;
            }
            address = data.optString("link_address");
            url = data.optString("link_original");
            description = data.optString("link_description");
            title = data.optString("link_title");
            imageUrl = data.optString("link_image");
        } else {
            bodyText = message.getMsgText();
        }

        // link_original wins; link_address is used only when link_original is empty.
        if (url == null || url.isEmpty()) {
            url = address;
        }

        // Only the authority is kept for display, so a link with a host and port shows as
        // "host:port". A parse failure is logged and leaves the full string. An authority-less URI
        // yields null, which hides the preview below.
        if (url != null && !url.isEmpty()) {
            try {
                final URI uri = new URI(url);
                url = uri.getAuthority();
            } catch (URISyntaxException e) {
                DebugLog.logError(e);
            }
        }

        // A preview needs both a non-empty title and a non-empty authority; the description label
        // is hidden when the description is empty.
        if (url != null && title != null && !title.isEmpty() && !url.isEmpty()) {
            ensureReplyView();
            replyView.setVisibility(View.VISIBLE);

            if (description != null) {
                if (description.isEmpty()) {
                    replyDescriptionLabel.setVisibility(View.GONE);
                } else {
                    replyDescriptionLabel.setVisibility(View.VISIBLE);
                }
                replyDescriptionLabel.setText(description);
            } else {
                replyDescriptionLabel.setVisibility(View.GONE);
            }

            replyDomainLabel.setVisibility(View.VISIBLE);
            replyDomainLabel.setText(url);

            replyTitleLabel.setText(title);

            // The card background depends on whether the current user sent the message.
            if (message.getIsSender()) {
                replyView.setBackgroundColor(getColor("reply_bg"));
            } else {
                replyView.setBackgroundColor(getColor("reply_bg_incoming"));
            }
        } else {
            if (replyView != null) {
                replyView.setVisibility(GONE);
            }
        }

        // The thumbnail is handled only once ensureReplyView has run for some bind. It starts
        // VISIBLE only for a link that has not failed before, otherwise INVISIBLE, and loading
        // starts either way.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            if (thumbnailView != null) {
                if (CommonUtils.isLink(imageUrl) && !isImageFailed(imageUrl)) {
                    thumbnailView.setVisibility(VISIBLE);
                } else {
                    thumbnailView.setVisibility(INVISIBLE);
                }

                // Final copy captured by the listeners so each failure records the URL of its own
                // request.
                final String loadingUrl = imageUrl;
                if (ImageLoader.isGifUrl(imageUrl)) {
                    ImageLoader.loadGifPlaceholder(imageUrl, ThemeHelper.getThemedIcon("no_link_image"), thumbnailView,
                        new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target,
                                                        boolean isFirstResource) {
                                // On failure the URL is recorded, the thumbnail is removed and the
                                // layout is redone, which shrinks the card to its no-thumbnail
                                // size. Returning false leaves Glide's own failure handling in
                                // place.
                                Logger2.error("loadfailed", loadingUrl);
                                if (failedImageUrls == null) {
                                    failedImageUrls = new HashMap<>();
                                }
                                failedImageUrls.put(loadingUrl, loadingUrl);
                                thumbnailView.setVisibility(GONE);
                                updateLayout();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model,
                                                           Target target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {
                                return false;
                            }
                        });
                } else {
                    ImageLoader.loadWithPlaceholderAndListener(imageUrl, ThemeHelper.getThemedIcon("no_link_image"), thumbnailView,
                        new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target target,
                                                        boolean isFirstResource) {
                                Logger2.error("loadfailed", loadingUrl);
                                if (failedImageUrls == null) {
                                    failedImageUrls = new HashMap<>();
                                }
                                failedImageUrls.put(loadingUrl, loadingUrl);
                                thumbnailView.setVisibility(GONE);
                                updateLayout();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource,
                                                           boolean isFirstResource) {
                                return false;
                            }
                        });
                }
            }
        } else {
            if (thumbnailView != null) {
                thumbnailView.setVisibility(GONE);
            }
        }

        // Tags are read only when a body object exists. This cell is the mention click listener,
        // so taps reach onMentionClick. A null spannable leaves the label text unchanged.
        JSONObject tags = null;
        JSONObject serverTags = null;
        if (data != null) {
            tags = MessageBodyHelper.parseTags(data);
            serverTags = MessageBodyHelper.parseServerTagNames(data);
        }
        final SpannableStringBuilder spannable =
            MentionParser.buildMentionText(bodyText, tags, serverTags, this);
        if (spannable != null) {
            bodyText = spannable.toString();
            setMessageTextLabel(spannable);
        }

        // The search term is compared case-insensitively against the rendered text, and matches
        // are highlighted on the same spannable that holds the mentions.
        if (spannable != null
            && bodyText != null
            && ChatView.HIGHLIGHTED_TEXT != null
            && !ChatView.HIGHLIGHTED_TEXT.isEmpty()
            && bodyText.toLowerCase()
                       .contains(
                           ChatView.HIGHLIGHTED_TEXT.toLowerCase())) {

            highlightText2(ChatView.HIGHLIGHTED_TEXT, spannable);
        }
        // The padding bound here is the screen width minus 75dp, not the media width.
        updateTextPadding(false);

        updateLayout();

    }

    /**
     * Bind plain message.
     *
     * @param message The database message that we will populate this cell with
     */
    public void bindPlainMessage(final com.ixnenex.model.Message message) {

        // Unlike bindMessage, this path has no deleted placeholder or link preview handling, and
        // the activity, not this cell, receives mention clicks.
        this.message = message;

        if (deletedView != null) {
            deletedView.hide();
        }

        if (message == null) {
            return;
        }
        actionBar.setMessage(message);

        String txt;

        final JSONObject data = MessageBodyHelper.parseBody(message);

        final String callbackText = sanitizeText(MessageBodyHelper.getCaption(message, data));
        final JSONObject tags = MessageBodyHelper.parseTags(data);
        final JSONObject serverTags = MessageBodyHelper.parseServerTagNames(data);

        txt = callbackText;

        final SpannableStringBuilder spannable =
            MentionParser.buildMentionText(txt, tags, serverTags,
                ChatActionController.getInstance()
                                                   .getActivity());
        setMessageTextLabel(spannable);

        // Only the caption is lowercased here. highlightString then builds a fresh spannable from
        // the plain caption and sets it on the label, so the shown text becomes the highlighted
        // plain caption.
        if (txt != null && ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty() &&
            txt.toLowerCase()
               .contains(
                   ChatView.HIGHLIGHTED_TEXT)) {
            highlightString(ChatView.HIGHLIGHTED_TEXT, txt);
        }

        // The padding bound here is the media width, because these captions sit under media.
        updateTextPadding(true);
        updateLayout();
    }

    /**
     * Bind chat message.
     *
     * @param message Chat message.
     */
    public void bindChatMessage(final Message message) {
        // A null argument is ignored and keeps the previous chatMessage. The stored chatMessage
        // feeds the deleted checks in measureContentWidth and layoutForWidth.
        if (message == null) {
            return;
        }
        this.chatMessage = message;
        this.bindPlainMessage(this.chatMessage.getOriginalDbMessage());
    }

    /**
     * Overridden initialization of the context. Configures initial view.
     *
     * @param context Active context
     */
    @Override
    protected void initContext(final Context context) {
        super.initContext(context);

        // Fills the shared colour sentinel once from the theme. The placeholder's time label is
        // later styled with this value.
        if (ThemeHelper.noValue == -1) {
            ThemeHelper.noValue = getColor("about_color");
        }
        textStartMargin = 0;

        // Fixed hierarchy: this cell holds the container, the container holds partContainer, and
        // partContainer holds the text label and action bar. The preview card is added beside the
        // container.
        container = new FrameLayout(context);
        addView(container);

        partContainer = new MessagePartContainer(context);
        container.addView(partContainer);

        textLabel = new EmojiTextView(context);
        textLabel.setSingleLine(false);
        // Every Linkify pattern is auto-linked. LinkMovementMethod makes those links and the
        // mention spans respond to taps, and a failure installing it is only logged.
        textLabel.setAutoLinkMask(Linkify.ALL);
        textLabel.setLinkTextColor(ThemeHelper.getColorId("gochat_orange"));
        textLabel.setLinksClickable(true);
        try {
            textLabel.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        applyFont(textLabel, Typeface.NORMAL, 14, getColor("navigation_title"));

        // setLineHeight exists only from API 28, so older devices keep the font's default line
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textLabel.setLineHeight(spToPx(20));
        }

        partContainer.addView(textLabel);

        final ChatMessageCell self = this;

        actionBar = new MessageBubbleCell(context);
        actionBar.getCopyMessageButton()
                 .setOnTapListener(button -> self.copyText(button));
        partContainer.addView(actionBar);

        // Marks the text as the main part and the action bar as the secondary part, matching the
        // main and secondary widths set in layoutForWidth.
        partContainer.setPartViews(textLabel, actionBar);

        // In RTL the container is mirrored with scaleX -1 and each child is mirrored again, so the
        // children's order flips while their contents read normally. isRtl also turns off the
        // padding step and the Arabic rule.
        isRtl = isRtlLayout();
        if (isRtl) {
            partContainer.setScaleX(-1);
            textLabel.setScaleX(-1);
            actionBar.setScaleX(-1);
            textLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

    }

    /**
     * Updating layout - whole cell.
     */
    public void updateLayout() {

        // With a visible preview the card is 80dp tall with an 80dp thumbnail and a 5dp top
        // margin, and the text container is pushed down 80 + 10 = 90dp.
        final int STANDARD_PADDING = dpToPx(16);
        final int STANDARD_MARGIN = dpToPx(5);
        final int STANDARD_MARGIN_BODY = dpToPx(8);

        int topMargin = 0;
        int leftMargin = textStartMargin;

        if (replyView != null && replyView.getVisibility() == View.VISIBLE) {

            int height = dpToPx(80);
            int thumbnailSize = dpToPx(80);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.topMargin = STANDARD_MARGIN;
            replyView.setLayoutParams(params);

            // reply view height plus a margin above and below it
            topMargin = height + STANDARD_MARGIN * 2;

            // Without a visible thumbnail its width drops to 0. If the text stack is under 40dp
            // tall, the card shrinks to 55dp and the container offset becomes 65dp.
            if (thumbnailView == null || thumbnailView.getVisibility() != VISIBLE) {

                thumbnailSize = 0;

                // reduce replyView height if content is small
                contentLayout.measure(0, 0);
                if (contentLayout.getMeasuredHeight() < dpToPx(40)) {
                    height = dpToPx(55);

                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    params.topMargin = STANDARD_MARGIN;
                    replyView.setLayoutParams(params);

                    topMargin = height + STANDARD_MARGIN * 2;
                }
            }

            params = new FrameLayout.LayoutParams(thumbnailSize, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.START;
            thumbnailView.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            contentLayout.setLayoutParams(params);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The label start margin is the thumbnail width plus 5dp, so 85dp with a thumbnail and
            // 5dp without.
            textParams.setMarginStart(thumbnailSize + STANDARD_MARGIN);
            replyTitleLabel.setLayoutParams(textParams);

            // A hidden description gets zero height so it takes no space in the stack.
            int heightSpec = (replyDescriptionLabel.getVisibility() == View.VISIBLE) ?
                ViewGroup.LayoutParams.WRAP_CONTENT :
                0;
            textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightSpec);
            textParams.setMarginStart(thumbnailSize + STANDARD_MARGIN);
            replyDescriptionLabel.setLayoutParams(textParams);

            textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMarginStart(thumbnailSize + STANDARD_MARGIN);
            replyDomainLabel.setLayoutParams(textParams);

        } else if (replyView != null) {
            // A hidden card still gets 0x0 params so it takes no space.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
            replyView.setLayoutParams(params);
        }

        // The top margin moves the text container below the preview card, or leaves it at the top
        // when there is no card.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        container.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(leftMargin);
        partContainer.setLayoutParams(params);
        partContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Every call resets the label to full width at the top start and the action bar to the end
        // with a 5dp start gap, undoing width changes made by layoutForWidth.
        RelativeLayout.LayoutParams paramTextLabel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramTextLabel.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        paramTextLabel.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        paramTextLabel.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
        textLabel.setLayoutParams(paramTextLabel);
        textLabel.setGravity(Gravity.START | Gravity.TOP);

        RelativeLayout.LayoutParams paramButton = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramButton.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        paramButton.setMarginStart(STANDARD_MARGIN);
        paramButton.alignWithParent = true;
        actionBar.setLayoutParams(paramButton);
    }

    /**
     * Changes the content given in SpannableStringBuilder.
     *
     * @param spannable Spannable string with style.
     */
    public void setMessageTextLabel(SpannableStringBuilder spannable) {
        // Any mention spans are kept; the cell's own bind and highlight paths all set text through
        // here or setText.
        this.textLabel.setText(spannable);
    }

    /**
     * Highlights the search text inside the given text.
     *
     * @param search String that contains search elements for highlighting.
     * @param text   String that should be converted into spannable and set.
     */
    public void highlightString(String search, String text) {
        // A null or empty text or search term does nothing, leaving the label as it was.
        if (text == null || text.length() == 0 || search == null || search.length() == 0) {
            return;
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        highlightText2(search, spannable);
    }

    public void highlightText2(String search, SpannableStringBuilder spannable) {
        // Pattern.quote makes regex symbols in the search literal. The matcher scans the search
        // string itself, so a non-empty search gives one pass, and that pass highlights the first
        // case-insensitive occurrence in the text.
        Pattern searchPattern = Pattern.compile(Pattern.quote(search));

        try {
            Matcher matcher = searchPattern.matcher(search);
            int highlightStart = 0;
            final String spannableText = sanitizeText(spannable.toString());
            while (matcher.find()) {
                highlightStart = spannableText.toLowerCase()
                                              .indexOf(search.toLowerCase());

                spannable.setSpan(new BackgroundColorSpan(getColor("highlight_chat")),
                    highlightStart,
                    highlightStart + search.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } catch (IllegalArgumentException ex) {
            Logger2.error("android 14", "highlightText: ");
        }

        if (this.textLabel != null) {
            this.textLabel.setText(spannable);
        }
    }

    /**
     * Returns text label.
     *
     * @return The text label.
     */
    public TextView getTextLabel() {
        return this.textLabel;
    }

    /**
     * Setting auto linking from mask (e.g. URLs) for text label.
     *
     * @param autolinkMask Mask
     */
    public void setAutoLinkMask(int autolinkMask) {
        // Overrides the Linkify.ALL mask set in initContext; it affects text set after this call.
        this.textLabel.setAutoLinkMask(autolinkMask);
    }

    public boolean isDeletedShown() {
        // Checks the view's visibility flag, while measureContentWidth uses isHidden.
        return deletedView != null && deletedView.getVisibility() == VISIBLE;
    }

    private void applyTextFont() {
        // Same style as initContext; bindMessage reapplies it on each bind.
        applyFont(textLabel, Typeface.NORMAL, 14, getColor("navigation_title"));
    }
}
