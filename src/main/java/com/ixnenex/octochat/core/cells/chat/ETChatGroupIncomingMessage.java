/*
 * Extends the incoming chat message cell for group chats by adding a sender row, made of a small
 * avatar and a bold one-line name, above the bubble content. setupMessage lets the parent fill the
 * message, resolves the sender's picture and display name through several contact sources, and
 * decides alignment and visibility before calling measureContent. measureContent sizes the sender
 * row and runs the parent measurement. It then pushes the forwarded label, reply preview and
 * content down by the row height, and recenters the status icon, forward view and highlight layer
 * on the new total height.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import avatar.AvatarView;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.image.ImageLoader;
import app.json.DateUtils2;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.Date;

import org.json.JSONObject;

public class ETChatGroupIncomingMessage extends ETChatIncomingMessage {

    protected LabelView _nameLabel;
    protected AvatarView _avatar;
    /**
     * Set by setupMessage and read by measureContent: true for a named sender aligned to the
     * start, false for the "~"-prefixed number aligned to the end.
     */
    protected boolean alignLeft;
    /**
     * Sender row height in dp; it is static and public, so a change applies to every instance.
     */
    public static int nameRowHeight = 28;


    public ETChatGroupIncomingMessage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initContext(Context context) {
        _avatar = new AvatarView(context);
        _avatar.setImageResource(ThemeHelper.getThemedIcon("user"));

        _nameLabel = new LabelView(context);
        applyFont(_nameLabel.getLabel(), Typeface.BOLD, 14, getColor("navigation_title"));
        _nameLabel.getLabel().setMaxLines(1);
        _nameLabel.getLabel().setSingleLine(true);
        _nameLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);

        super.initContext(context);
        _nameLabel.setElevation(dpToPx(1));
        if (isRtlLayout()) {
            _nameLabel.setTextDirection(TEXT_DIRECTION_ANY_RTL);
        }
        // Added after the parent's setup, so in this frame they sit after and draw above the
        // children already in bubbleContainer.
        this.bubbleContainer.addView(_avatar);
        this.bubbleContainer.addView(_nameLabel);
    }



    @Override
    protected Size measureContent() {
        // maxContainerWidth is the 28dp sender row height, not a width. The 20dp avatar is
        // centered in that row by a (28 - 20) / 2 = 4dp top margin.
        int avatarSize = dpToPx(20);
        int maxContainerWidth = dpToPx(nameRowHeight);
        int nameHorizontalPadding = dpToPx(15);
        int nameAvatarMargin = dpToPx(5);

        // Compute pixel-based max width for the name view (screen width minus paddings)
        int screenWidth = getScreenWidth();
        int maxNameViewWidth = screenWidth - (nameHorizontalPadding * 3);

        _nameLabel.measure(0,0);
        //calculate the size of the _nameLabel
        int nameLabelWidth = _nameLabel.getMeasuredWidth() + (nameHorizontalPadding * 3);

        // If measured width is larger than maxNameViewWidth, shrink it to fit (accounting for avatar size)
        if (_nameLabel.getMeasuredWidth() > maxNameViewWidth) {
            nameLabelWidth = maxNameViewWidth - avatarSize - nameAvatarMargin;
        }

        // Avatar LayoutParams (use pixel ints)
        FrameLayout.LayoutParams avatarLp = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarLp.gravity = Gravity.START;
        avatarLp.setMarginStart( nameHorizontalPadding);
        avatarLp.topMargin = (maxContainerWidth - avatarSize) / 2; // center vertically in the name row
        _avatar.setLayoutParams(avatarLp);

        // Name label LayoutParams (use computed pixel max width)
        // Reserve space for avatar and its margin
        FrameLayout.LayoutParams nameViewLp = new FrameLayout.LayoutParams(nameLabelWidth, maxContainerWidth);
        // The name starts 40dp in (avatar 20 + padding 15 + gap 5) and keeps 15dp of end padding
        // inside its slot.
        nameViewLp.setMarginStart(avatarSize + nameHorizontalPadding + nameAvatarMargin);
        nameViewLp.setMarginEnd(nameHorizontalPadding);
        _nameLabel.setLayoutParams(nameViewLp);
        _nameLabel.setPaddingRelative(0, 0, nameHorizontalPadding, 0);

        if(alignLeft) {
            nameViewLp.gravity = Gravity.START;
            _nameLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        else{
            nameViewLp.gravity = Gravity.END;
            _nameLabel.setTextGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }

        // The parent measures the bubble content only after the sender row is configured, and its
        // result is what this method returns.
        Size s = super.measureContent();
        int forwardLabelHeight = 0;
        // A visible forwarded label takes a 25dp strip directly under the sender row.
        if(this.forwardedLabel!=null && !this.forwardedLabel.isHidden()){
            forwardLabelHeight = dpToPx(25);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,forwardLabelHeight);
            lp.setMarginStart(dpToPx(12));
            lp.topMargin = maxContainerWidth;
            this.forwardedLabel.setLayoutParams(lp);
        }
        FrameLayout.LayoutParams bubbleLp = (FrameLayout.LayoutParams) this.bubbleContainer.getLayoutParams();

        this.bubbleContainer.measure(0,0);
        // Make the bubble at least as wide as the name label
        if(s != null && s.getWidth() < nameLabelWidth + nameHorizontalPadding){
            bubbleLp.width = nameLabelWidth + nameHorizontalPadding;
        }

        // An audio view narrower than the bubble is stretched to the bubble width less 20dp,
        // unless it is showing its deleted state.
        if (this.audioView != null && !this.audioView.isHidden()) {
            this.audioView.measure(0, 0);
            int containerWidth = bubbleLp.width;
            int audioMeasuredWidth = this.audioView.getMeasuredWidth();
            
            if (audioMeasuredWidth < containerWidth) {
                if (!this.audioView.isDeletedShown()) {
                    FrameLayout.LayoutParams audioContentLayoutParams = (FrameLayout.LayoutParams) this.audioView.getLayoutParams();
                    int widthAfterMargins = containerWidth - nameHorizontalPadding - nameAvatarMargin;
                    audioContentLayoutParams.width = widthAfterMargins;
                    this.audioView.layoutForWidth(widthAfterMargins);
                    this.audioView.setLayoutParams(audioContentLayoutParams);
                }
            }
        }

        FrameLayout.LayoutParams statusIconLayoutParams = ((FrameLayout.LayoutParams) statusIcon.getLayoutParams());
        // Centers the status icon in the bubble container's measured height. The total height
        // starts as the sender row plus that height.
        int bubbleContainerCenter = (bubbleContainer.getMeasuredHeight() - statusIconLayoutParams.height) / 2;
        statusIconLayoutParams.topMargin = bubbleContainerCenter;
        statusIcon.setLayoutParams(statusIconLayoutParams);
        int containerHeight = maxContainerWidth + bubbleContainer.getMeasuredHeight() + 0;

        // For a poll without a quote, the sender row offset is dropped from every position
        // computed after this point.
        if (this.messageType == ChatModel.MessageType.POLL && !hasQuote) {
            maxContainerWidth = 0;
        }
        // For non-text messages with a fixed bubble height, that height is grown to include the
        // sender row, and the sum becomes the total height.
        if ((this.messageType != ChatModel.MessageType.TEXT) && (bubbleLp.height > 0)) {
            containerHeight = maxContainerWidth + 0 + bubbleLp.height;
            bubbleLp.height = containerHeight;
        }

        FrameLayout.LayoutParams replyParams = null;
        if(this.replyPreview != null && !this.replyPreview.isHidden()) {
            replyParams = (FrameLayout.LayoutParams) this.replyPreview.getLayoutParams();
        }
        int replyHeight = 0;
        int extra = 0;
        // extra keeps the reply preview's previous top margin. The preview moves to row +
        // forwarded label + half of that margin, and the content below gets the full amount.
        if(replyParams != null && replyParams.height > 0) {
            replyHeight = replyParams.height;
            extra = replyParams.topMargin;
            replyParams.topMargin = maxContainerWidth + forwardLabelHeight + extra/2;
            this.replyPreview.setLayoutParams(replyParams);
        }

        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) this.contentLayout.getLayoutParams();
        
        // Content sits under the reply preview and the forwarded label, and also under the sender
        // row, but only while the name label is visible.
        if (this._nameLabel.getVisibility() == VISIBLE) {
            contentParams.topMargin = maxContainerWidth + replyHeight + 0 + forwardLabelHeight + extra;
        } else {
            contentParams.topMargin = replyHeight + 0 + forwardLabelHeight + extra;
        }
        this.contentLayout.setLayoutParams(contentParams);

        com.ixnenex.octochat.model.Message msg = this.chatMessage;
        // Poll and event bodies use the parent's measured height instead, both for centering the
        // status icon and as the total height.
        if(msg != null && msg.getType() != null && 
           (msg.getType() == ChatModel.MessageType.POLL && pollView != null || 
            msg.getType() == ChatModel.MessageType.EVENT && eventView != null)) {
            int bubbleAndNameHeight = s.getHeight() - statusIconLayoutParams.height;
            statusIconLayoutParams.topMargin = bubbleAndNameHeight / 2;
            statusIcon.setLayoutParams(statusIconLayoutParams);
            containerHeight = s.getHeight();
        }
        if (this.forwardView != null) {
            int forwardViewSize = dpToPx(40);
            FrameLayout.LayoutParams forwardLayoutParams = (FrameLayout.LayoutParams) this.forwardView.getLayoutParams();
            // The 40dp forward view is centered on the total height; for example, a 100px total
            // gives a (100 - 40) / 2 = 30px top margin.
            forwardLayoutParams.topMargin = (containerHeight - forwardViewSize) / 2;
            this.forwardView.setLayoutParams(forwardLayoutParams);
        }
        // The highlight layer spans the full width and the total height computed above.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, containerHeight);
        this.highlightLayer.setLayoutParams(lp);
        return s;
    }


    @Override
    public void setupMessage(com.ixnenex.octochat.model.Message message) {
        super.setupMessage(message);

        // The message user is cast to Author. msisdn is the number ChatContactManager resolves
        // from the sender's id and phone number.
        Author author = (Author) message.getUser();
        String _contactNumber = author.getPhoneNumber();
        String gochatId = author.getId();
        String msisdn = ChatContactManager.getInstance().resolvePhoneNumber(gochatId, _contactNumber);

        com.ixnenex.model.Message originalMessage = message.getOriginalDbMessage();
        // The body parsed by the parent is preferred; otherwise the original database message's
        // body is used, and it is null when neither exists.
        JSONObject jsBody = this.bodyJson != null ? this.bodyJson : (originalMessage != null ? originalMessage.getBodyObject() : null);


        String dtoName = null;

        String picUrl = null;
        if(originalMessage != null){
            // Resolve the sender contact to load its picture
            Contact senderContact = MessageBodyHelper.resolveSender(originalMessage);
            // The sender's picture is loaded only when the original database message resolves to a
            // contact, with the themed user icon as placeholder.
            if(senderContact != null){
                picUrl = senderContact.getPictureUrl();
                ImageLoader.loadWithPlaceholderOverride(picUrl, ThemeHelper.getThemedIcon("user"), _avatar);
            }

            if(jsBody != null){
                dtoName = jsBody.optString("mobile_number", null);
            }
        }

        // A mobile_number from the body replaces msisdn when isSameNumber holds for the id and
        // msisdn, and is passed to Core.updateMSIDN along with the id stripped of its domain.
        if(dtoName != null && ChatContactManager.getInstance().isSameNumber(gochatId,msisdn)){
            Core.INSTANCE.updateMSIDN(dtoName, MessageHelper.stripDomain(gochatId));
            msisdn = dtoName;
        }
        // The local name comes from the group chat sender's contact, and the sender username is
        // kept without its domain for the comparison further down.
        Contact senderContact = originalMessage != null ? ContactManager.INSTANCE.getContactFromId(originalMessage.getGroupChatSender()) : null;
        String localName = "";
        String senderUserName = "";
        if(senderContact != null){
            localName = senderContact.getName();
            String username = senderContact.getUsername();
            senderUserName = MessageHelper.stripDomain(username);
        }
        // Check if we have a valid local name (not identical to the MSISDN)
        if(StringHelper.isNullOrEmptyString(localName) || localName.equals(CommonUtils.formatPhoneNumber(msisdn))){
            // If no local name, try to resolve from DB
            senderContact = DatabaseHub.goChatContactRepository.getFirstContact(msisdn);
            if(senderContact != null){
                localName = senderContact.getName();
            }
        }
        // The last fallback is CommonUtils.getDisplayName on msisdn.
        if(StringHelper.isNullOrEmptyString(localName)){
            localName = CommonUtils.getDisplayName(msisdn);
        }
        // Apply alignment and name priority:
        // 1. If group sender has a custom name, align it to the start and show it
        // 2. Otherwise show the phone number with ~ prefix, aligned to the end
        alignLeft = true;
        String displayText = localName;
        
        // A name equal to the sender username counts as unnamed only when it is longer than two
        // characters. In that case the row shows "~" plus the author's phone number, not msisdn,
        // aligned to the end; a name "ab" equal to the username still shows as a name.
        if(displayText == null || displayText.isEmpty() || (displayText.equals(senderUserName) && displayText.length() > 2)){
            //If the display text is same as the sender group username, it means no name is set for that group sender name.
            alignLeft = false;
            displayText = "~" + author.getPhoneNumber();
        }
        // Always show text sender name unless it's a group header
        this._nameLabel.setText(displayText);
        // Group headers never show the sender row, while every other type shows it.
        if (message.getType() == ChatModel.MessageType.GROUP_HEADER) {
            this._nameLabel.setVisibility(GONE);
            this._avatar.setVisibility(GONE);
        } else {
            this._nameLabel.setVisibility(VISIBLE);
            this._avatar.setVisibility(VISIBLE);
        }

        // Hide the reply label by default
        if (replyLabel != null) {
            this.replyLabel.setVisibility(GONE);
        }
        if(!chatMessage.isMarkDeleted() && (chatMessage.getOriginalDbMessage() != null)){
            if("poll_message".equals(chatMessage.getOriginalDbMessage().getMsgType())){
                String msg = jsBody != null ? jsBody.optString("message") : "";
                // A poll_share body shows its creation time in the reply label using the "h:mm a"
                // pattern, for example 3:05 PM. Nothing is shown when the date is null.
                if("poll_share".equalsIgnoreCase(msg)){
                    Date redelDate = message.getCreatedAt();
                    if (redelDate != null) {
                        this.replyLabel.setVisibility(VISIBLE);
                        this.replyLabel.setText(DateUtils2.formatWithPattern(redelDate, "h:mm a"));
                    }
                }
                else{
                    // For poll_create or other poll messages, hide the sender info elements
                    this._nameLabel.setVisibility(GONE);
                    this._avatar.setVisibility(GONE);
                    this.replyLabel.setVisibility(GONE);
                }
            }
        }
        // Runs last so that the layout uses the alignLeft value and the visibilities set above.
        measureContent();
    }

}
