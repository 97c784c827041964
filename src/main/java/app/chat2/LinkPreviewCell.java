/*
 * Shows a link preview inside a chat message: a rounded preview image, the link description, the
 * message's time and status info, and a button that opens the link. setMessage reads the message's
 * action-link JSON, fills the views and loads the image. It also highlights the chat's current
 * search text, read from the static ChatView.HIGHLIGHTED_TEXT. layoutViews is applied once at
 * creation and again after each setMessage.
 */
package app.chat2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.call2.MediaTransfer;
import app.image.ImageLoader;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.MessageBubbleCell;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.StringHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LinkPreviewCell extends BaseView {

    /**
     * Sub-cell that shows the message's metadata under the description, aligned to the end.
     */
    protected MessageBubbleCell messageInfo;
    public boolean expanded;
    protected LinearLayout container;
    protected IconView previewImage;
    protected TextView descriptionLabel;
    protected LabeledButton actionButton;
    protected View separator;
    protected Message message;
    protected String linkUrl;
    /**
     * Last image URL passed to the loader, used to skip a reload when the same image comes in
     * again.
     */
    protected String iconUrl;

    public LinkPreviewCell(Context context) {
        super(context);
    }

    /**
     * An empty or missing link does nothing. If no activity can handle the view intent,
     * startActivity throws and the user gets an alert instead of a crash.
     */
    private void openLink(BaseView view) {
        if (!StringHelper.isNullOrEmptyString(linkUrl)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(linkUrl));
                getContext().startActivity(intent);
            } catch (Exception e) {
                App.instance.showAlertPopup(localize("unable_to_open_link"));
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        previewImage = new IconView(context);
        previewImage.setBackgroundColor(getColor("gochat_separator"));
        // Clipping to the outline makes the 12dp rounded corners from the provider below apply to
        // the cropped image itself, not just to the background.
        previewImage.setClipToOutline(true);
        previewImage.getIcon().setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(12));
            }
        });
        container.addView(previewImage);
        descriptionLabel = new TextView(context);
        applyFont(descriptionLabel, 0, 15, getColor("navigation_title"));
        container.addView(descriptionLabel);

        messageInfo = new MessageBubbleCell(context);
        container.addView(messageInfo);

        separator = new View(context);
        separator.setBackgroundColor(getColor("color_selection_black_20"));
        container.addView(separator);

        actionButton = new LabeledButton(context);
        actionButton.setLabelFont(0, 17, getColor("gochat_orange"));
        actionButton.setOnTapListener(this::openLink);
        container.addView(actionButton);

        layoutViews();
    }

    /**
     * Sets background-highlight spans on description at the first case-insensitive occurrence of
     * searchText in its text, then shows it in the description label. Quoting the pattern makes
     * characters such as '.' or '?' in the search text literal.
     */
    public void highlightDescription(String searchText, SpannableStringBuilder description) {
        Pattern pattern = Pattern.compile(Pattern.quote(searchText));
        try {
            // The quoted pattern is run against searchText itself, not against the description, so
            // for a non-empty search text it matches once and the loop body runs once.
            Matcher matcher = pattern.matcher(searchText);

            String strHTML = description.toString();

            while (matcher.find()) {
                // Case-insensitive position of the first occurrence. The caller checks containment
                // first, so index is never -1 on that path.
                int index = strHTML.toLowerCase().indexOf(searchText.toLowerCase());
                description.setSpan(new BackgroundColorSpan(getColor("highlight_chat")), index, index + searchText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } catch (IllegalArgumentException ie) {
            Logger.debug("android 14", "highlightText: ");
        }
        if (descriptionLabel != null) {
            descriptionLabel.setText(description);
        }
    }

    /**
     * The preview image is a fixed 271dp square. The action button spans the full width at 43dp
     * high, right under a full-width separator.
     */
    protected void layoutViews() {
        int smallSpace = dpToPx(4);
        int space = dpToPx(12);
        int previewSize = dpToPx(271);

        FrameLayout.LayoutParams params;

        params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        container.setLayoutParams(params);

        LinearLayout.LayoutParams containerParams;

        containerParams = new LinearLayout.LayoutParams(previewSize, previewSize);
        containerParams.topMargin = space;
        containerParams.setMarginStart(space);
        containerParams.setMarginEnd(space);
        previewImage.setLayoutParams(containerParams);

        containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.topMargin = space;
        containerParams.setMarginStart(space);
        containerParams.setMarginEnd(space);
        descriptionLabel.setLayoutParams(containerParams);

        containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.topMargin = smallSpace;
        containerParams.gravity = Gravity.END;
        containerParams.setMarginEnd(space);
        messageInfo.setLayoutParams(containerParams);


        containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getSeparatorHeight()
        );
        containerParams.topMargin = smallSpace * 2;
        separator.setLayoutParams(containerParams);


        containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(43)
        );
        actionButton.setLayoutParams(containerParams);
    }

    /**
     * Re-applies every colour set in initContext so the cell follows a theme switch without being
     * rebuilt.
     */
    @Override
    public void onThemeChanged(String currentTheme) {
        super.onThemeChanged(currentTheme);
        previewImage.setBackgroundColor(getColor("gochat_separator"));
        descriptionLabel.setTextColor(getColor("navigation_title"));
        actionButton.setTextColor(getColor("gochat_orange"));
        separator.setBackgroundColor(getColor("color_selection_black_20"));
        messageInfo.onThemeChanged(currentTheme);
    }

    /**
     * The message sub-cell is filled before the action-link check, so a message without a link
     * still shows its status. All link views keep their old values in that case.
     */
    public void setMessage(Message m) {
        if (m == null) {
            return;
        }

        this.message = m;
        messageInfo.setMessage(m);
        messageInfo.setStatusVisible(true);


        JSONObject actionLink = MessageBodyHelper.getActionLink(m);
        if (actionLink == null) {
            return;
        }

        linkUrl = actionLink.optString("action_link_url");
        if (linkUrl.toLowerCase().startsWith("https://")) {
            linkUrl = "https://" + linkUrl.substring(8);
        }
        String description = actionLink.optString("action_link_description");
        actionButton.setText(actionLink.optString("action_link_title"));

        String iconFile = actionLink.optString("action_link_image");
        if (!iconFile.isEmpty()) {
            // When no local media file exists under that name, the name is expanded to a message
            // media URL, which becomes the stored iconUrl. The message time is passed to the
            // loader as its signature.
            if (iconUrl == null || !iconFile.equals(iconUrl)) {
                if (!MediaFileUtils.mediaExists(iconFile)) {
                    iconFile = MediaTransfer.buildMessageUrl(m, iconFile);
                }
                iconUrl = iconFile;

                ImageLoader.loadWithOptionalSignature(iconUrl, previewImage.getIcon(), m.getMsgTime());
            }
            previewImage.setVisibility(VISIBLE);
        } else {
            previewImage.setVisibility(GONE);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(description);
        String stringFromBuilder = sb.toString();

        descriptionLabel.setText(sb);

        // Highlighting runs only when a search text is set and the description contains it,
        // ignoring case. It re-sets the label with the spanned builder.
        if (stringFromBuilder != null && ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty() && stringFromBuilder.toLowerCase().contains(ChatView.HIGHLIGHTED_TEXT.toLowerCase())) {
            highlightDescription(ChatView.HIGHLIGHTED_TEXT, sb);
        }
        layoutViews();
    }

    /**
     * Unwraps the app-level message to its stored database message; null at either level is
     * ignored.
     */
    public void setMessage(com.ixnenex.octochat.model.Message m) {
        if (m != null && m.getOriginalDbMessage() != null) {
            setMessage(m.getOriginalDbMessage());
        }
    }
}
