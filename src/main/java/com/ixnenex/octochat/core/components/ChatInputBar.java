/*
 * Builds the chat composer: a rounded bar holding a text field, a row of action buttons, an
 * optional reply preview, an attachment area, a lazily created search overlay and a popup voice
 * recorder. User taps flow out through three listener interfaces (ChatInputListener for send,
 * camera, attachment and recording events, InputActionListener for the numbered
 * sticker/gif/location/wallet actions, InputSizeListener for measure and selection changes), while
 * the owner drives the bar through public setters. Reply state lives in replyId and replyMessage
 * and is attached to every send and voice recording. Almost every state change ends in
 * layoutViews(), which rebuilds all layout params from scratch and needs every button to exist, so
 * it may run only after initContext has created the children. Normal mode shows MessageInput and
 * the actions row; pay mode swaps in SendPanel at the same child slot and hides the actions.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.json.DateUtils2;
import app.json.DelayedRunner;
import app.json.TaskTimer;
import app.mention.TagEditText;
import app.ui.AttachmentContainer;
import app.util.CommonUtils;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.ReplyMessageCell;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.utils.MainThread;

import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Root FrameLayout whose children are contentLayout (input, actions row, attachments), the reply
 * preview when attached, and the search overlay when created; later-added children draw above
 * earlier ones.
 */
public class ChatInputBar extends BaseView {
    protected InputButton cameraButton;
    public MessageInput messageInput;
    protected InputButton attachButton;
    protected InputButton sendButton;

    protected GradientDrawable attachmentBackground;
    public AttachmentContainer attachmentContainer;

    protected IconButton gifButton;
    protected IconButton stickerButton;
    protected IconButton walletButton;
    protected IconButton locationButton;

    protected VoiceRecordPanel voiceRecordPanel;
    /**
     * Assigned only in initVoiceRecording, where it is reset to false.
     */
    protected boolean sendBlocked;
    /**
     * Message id of the message being replied to; null when there is no reply or the replied
     * message had no id. Passed as the reply argument of onSend, onFinishRecording and
     * onStopRecording.
     */
    protected String replyId;
    public ChatInputListener     inputListener;
    public SearchNavigationBar searchBar;
    /**
     * Gate for the recorder's send button: set by a mic tap and after the voice popup finishes
     * closing, cleared on the first send tap so a second tap cannot finish the same recording
     * twice.
     */
    protected boolean recordingReady;
    private DelayedRunner delayedRunner;
    /**
     * Cloned copy of the replied message, kept so layoutViews and isEventReply can inspect its
     * type independently of the caller's object.
     */
    public Message replyMessage;
    public SendPanel sendPanel;
    public InputSizeListener  sizeListener;
    public InputActionListener actionListener;
    protected ScrollView scrollView;
    protected ReplyMessageCell replyView;
    protected LinearLayout contentLayout;
    protected FrameLayout actionsContainer;
    protected InputButton                   micButton;
    protected PopupFactory.PopupBuilder     voicePopup;
    /**
     * Child index in contentLayout where the active input (MessageInput or SendPanel) is inserted;
     * it stays 0, so the input is always the first row above the actions.
     */
    private int messageIndex =0;

    public ChatInputBar(@NonNull Context context) {
        super(context);
    }

    /**
     * Dismiss callback handed to the reply preview in setReplyMessage: drops the reply, returns to
     * normal input mode, and falls back to mic mode only when the field is empty so typed text
     * keeps the send button.
     */
    private void clearReplyState ()
    {
        this.replyId = null;
        removeViewFromParent(replyView);

        this.switchInputMode(false);
        Editable text = messageInput.getInputField().getText();
        // An empty or missing text means there is nothing to send, so the mic button replaces the
        // send button.
        if (text == null || text.toString().isEmpty())
            setSendMode(false);

        // Relayout after the preview is detached so contentLayout loses the extra top margin
        // reserved for it.
        layoutViews();
    };

    /**
     * Requires cameraButton, attachButton, micButton and sendButton to exist already, since they
     * are added here; initContext creates them first. Children go into the FrameLayout in the
     * order sticker, gif, camera, wallet, attach, mic, send, and their horizontal positions come
     * later from margins set in layoutViews.
     */
    private void buildActionButtons() {
        if (this.actionsContainer == null) return;

        // sticker icon
        this.stickerButton = new IconButton(getContext());
        this.stickerButton.setIconResource(ThemeHelper.getThemedIcon("chat_sticker"), 0);
        // Action code 3 means sticker; the action runs 100 ms after the keyboard-close event is
        // posted rather than in the same tap, then every icon is tinted and only this one cleared,
        // so the chosen button stands out.
        this.stickerButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                NotificationHub.notifyEvent("CLOSE_KEYBOARD");

                MainThread.INSTANCE.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (actionListener != null) {
                            actionListener.onAction(3, stickerButton);
                            tintIcons();
                            stickerButton.getIcon().clearColorFilter();
                        }
                    }
                }, 100L);
            }
        });

        this.actionsContainer.addView(this.stickerButton);

        this.gifButton = new IconButton(getContext());
        this.gifButton.setIconResource(ThemeHelper.getThemedIcon("chat_gif"), 0);
        this.gifButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                // Same pattern as the sticker button with action code 2.
                MainThread.INSTANCE.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (actionListener != null) {
                            actionListener.onAction(2, gifButton);
                            tintIcons();
                            gifButton.getIcon().clearColorFilter();
                        }
                    }
                }, 100L);

            }
        });
        this.actionsContainer.addView(this.gifButton);
        this.actionsContainer.addView(this.cameraButton);

        this.locationButton = new IconButton(getContext());
        this.locationButton.setIconResource(ThemeHelper.getThemedIcon("input_location"), 0);
        this.locationButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                // Action code 0; this button gets a listener but is never added to
                // actionsContainer here.
                if (actionListener != null) actionListener.onAction(0, locationButton);
            }
        });

        this.walletButton = new IconButton(getContext());
        this.walletButton.setIconResource(ThemeHelper.getThemedIcon("input_wallet"), 0);
        this.walletButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) { if (actionListener != null) actionListener.onAction(1, walletButton); }
        });

        this.actionsContainer.addView(this.walletButton);

        // The attach button, built in initContext with another icon, is given the themed
        // "input_more" icon here; InputButton clears its tint on this call.
        this.attachButton.setIconResource(ThemeHelper.getThemedIcon("input_more"), 0);
        this.actionsContainer.addView(this.attachButton);
        // Mic and send share the END slot and overlap; setSendMode shows one and hides the other.
        this.actionsContainer.addView(this.micButton);
        this.actionsContainer.addView(this.sendButton);

        this.tintIcons();
    }

    /**
     * Gives the search overlay the bar's background colour with 16 dp rounded top corners and
     * square bottom corners; GradientDrawable reads the radii as x/y pairs for top-left,
     * top-right, bottom-right, bottom-left.
     */
    private void applySearchBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getColor("app_bg"));
        int half = dpToPx(16);
        float[] radii = new float[8];
        radii[0] = radii[1] = half;
        radii[2] = radii[3] = half;
        radii[4] = radii[5] = 0f;
        radii[6] = radii[7] = 0f;

        bg.setCornerRadii(radii);
        this.searchBar.setBackground(bg);
    }

    /**
     * True shows the sticker icon, false shows the keyboard icon, so the same button can toggle
     * back to the keyboard while a sticker panel is open.
     */
    public void setStickerIcon (boolean sticker)
    {
        if (sticker)
            this.stickerButton.setImageDrawable(ThemeHelper.getThemedIcon("chat_sticker"));
        else
            this.stickerButton.setImageDrawable(ThemeHelper.getThemedIcon("gochat_keyboard"));
    }
    /**
     * Builds every child in dependency order: buttons first, then both inputs, then the actions
     * row (which needs the buttons), the reply preview, the attachment area, and finally
     * layoutViews, which dereferences all of them.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.scrollView = new ScrollView(context);
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable backgroundGradiend = new GradientDrawable();
        backgroundGradiend.setCornerRadius(dpToPx(16));
        backgroundGradiend.setColor(getColor("app_bg"));
        setBackground(backgroundGradiend);

        this.addView(contentLayout);
        // Clipping is turned off on the bar and its content so children drawn with negative
        // offsets or enlarged touch feedback are not cut at the container edges.
        this.contentLayout.setClipToPadding(false);
        this.contentLayout.setClipChildren(false);
        this.setClipToPadding(false);
        this.setClipChildren(false);

         this.micButton = new InputButton(context);
        this.micButton.setIconResource(ThemeHelper.getThemedIcon("micro"),0);
        // Both gradient stops use the same colour key, so the drawable renders as a flat fill.
        this.attachmentBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                getColor("attachment_bg_top"),
                getColor("attachment_bg_top")
        });

        this.micButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                tintIcons();
                // Arming recordingReady here enables the recorder's send button for the upcoming
                // recording.
                recordingReady = true;
                // During a call recording is refused with a toast and onRequestRecording is not
                // called.
                if (App.instance.isInCallState(false))
                    ChatActionController.getInstance().showToast(ThemeHelper.getString("recording_msg"));
                else if (inputListener != null)
                {
                     inputListener.onRequestRecording();
                }
            }
        });

        this.cameraButton = new InputButton(context);
        this.cameraButton.setIconResource(ThemeHelper.getThemedIcon("chat_camera"), 0);
        this.cameraButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                tintIcons();
                if (inputListener != null) inputListener.onCameraPress();
            }
        });

        this.attachButton = new InputButton(context);
        this.attachButton.setIconResource(ThemeHelper.getThemedIcon("attach_button"), 0);
        this.attachButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                tintIcons();
                if (inputListener != null) inputListener.onAttachment();
            }
        });

        this.messageInput = new MessageInput(context);
        this.messageInput.setClipToPadding(false);
        this.messageInput.setClipChildren(false);
        this.sendPanel = new SendPanel(context);
        this.sendPanel.setClipToPadding(false);
        this.sendPanel.setClipChildren(false);

        // Tap handler for the pay-mode panel: sends SendPanel's own text with the current replyId,
        // clears replyMessage and switches back to normal mode; replyId and the preview are left
        // as they are.
        this.sendPanel.sendButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                tintIcons();
                sendButton.getIcon().clearColorFilter();
                if (inputListener != null)
                {
                    // Leading spaces are stripped before the text reaches the listener.
                    inputListener.onSend(CommonUtils.trimLeadingSpaces(sendPanel.messageInput.getInputText()), replyId);
                    replyMessage = null;
                    switchInputMode(false);
                }
            }
        });
        // Main send button, hidden until setSendMode(true) shows it in place of the mic.
        this.sendButton = new InputButton(context);
        this.sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"), 0);
        this.sendButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView button) {
                tintIcons();
                sendButton.getIcon().clearColorFilter();
                if (inputListener != null)
                {
                    inputListener.onSend(CommonUtils.trimLeadingSpaces(messageInput.getInputText()), replyId);
                    // After a send the preview, replyMessage and replyId are all cleared.
                    removeViewFromParent(replyView);
                    replyMessage = null;
                    replyId = null;

                    // Relayout so the content row moves back up once the reply preview is gone.
                    layoutViews();
                }
            }
        });
        this.sendButton.hide();

        // Added first, so it sits at index 0, matching messageIndex.
        this.contentLayout.addView(this.messageInput);

        // ============================================
        // actionsContainer with custom layout
        // ============================================
        this.actionsContainer = new FrameLayout(context);
        this.contentLayout.addView(this.actionsContainer);
        // Must follow the creation of the actions container, since buildActionButtons returns
        // early when it is null.
        buildActionButtons();

        this.replyView = new ReplyMessageCell(context);
        this.replyView.setSeparatorVisible(true);
        // The reply preview is built once and reused; it is attached to the root only by
        // setReplyMessage.
        this.replyId = null;

        this.setClipChildren(false);
        this.messageInput.setClipToPadding(false);

        // Needs the activity from ChatActionController, so the bar can only be built once that
        // controller has an activity.
        this.attachmentContainer =new AttachmentContainer(this,ChatActionController.getInstance().getActivity());
        this.attachmentContainer.setVisibility(GONE);
        this.contentLayout.addView(attachmentContainer);


        layoutViews();
    }

    /**
     * Applies the "more_text_color" filter to the six action icons that exist; callers clear the
     * filter on the button just tapped, leaving only that one untinted.
     */
    public void tintIcons() {
        int tintColor = getColor("more_text_color");

        if (this.stickerButton != null)
            this.stickerButton.getIcon().setColorFilter(tintColor);
        if (this.gifButton != null)
            this.gifButton.getIcon().setColorFilter(tintColor);
        if (this.cameraButton != null)
            this.cameraButton.getIcon().setColorFilter(tintColor);
        if (this.walletButton != null)
            this.walletButton.getIcon().setColorFilter(tintColor);
        if (this.attachButton != null)
            this.attachButton.getIcon().setColorFilter(tintColor);
        if (this.micButton != null)
            this.micButton.getIcon().setColorFilter(tintColor);
    }

    /**
     * Enables or disables the action buttons with animation, the text field and the send button
     * together, typically while sending is not possible.
     */
    public void setButtonsEnabled (boolean enabled)
    {
        if (this.stickerButton != null)
            this.stickerButton.setEnabledAnimated(enabled);
        if (this.gifButton != null)
            this.gifButton.setEnabledAnimated(enabled);
        if (this.cameraButton != null)
            this.cameraButton.setEnabledAnimated(enabled);
        if (this.walletButton != null)
            this.walletButton.setEnabledAnimated(enabled);
        if (this.attachButton != null)
            this.attachButton.setEnabledAnimated(enabled);
        if (this.micButton != null)
            this.micButton.setEnabledAnimated(enabled);

        if (this.messageInput != null)
            this.messageInput.inputField.setEnabled(enabled);
        if (this.sendButton != null)
            this.sendButton.setEnabledAnimated(enabled);

    }

    /**
     * Visibility is changed, and layout redone, only on an actual transition, so repeated calls
     * with the same value cost nothing; GONE removes the row's height from the LinearLayout.
     */
    public void setActionsHidden (boolean hide)
    {
        if (actionsContainer == null) return;
        if (hide)
        {
            if (actionsContainer.getVisibility() == View.VISIBLE)
            {
                actionsContainer.setVisibility(View.GONE);
                layoutViews();
            }
        }
        else
        {
            if (actionsContainer.getVisibility() != View.VISIBLE)
            {
                actionsContainer.setVisibility(View.VISIBLE);
                layoutViews();
            }
        }

    }
    public void hideAttachments ()
    {
        if (attachmentContainer == null) return;

        attachmentContainer.hide();

        layoutViews();
    }

    /**
     * Hiding the wallet matters for layout because layoutViews gives it zero width, shifting the
     * attach button left by 48 dp; layout is redone only when the hidden state really changes.
     */
    public void setWalletHidden (boolean hide)
    {
        if (walletButton != null)
        {
            if (hide)
            {
                if (!walletButton.isHidden())
                {
                    walletButton.hide();
                    layoutViews();
                }
            }
            else
            {
                if (walletButton.isHidden())
                {
                    walletButton.show();
                    layoutViews();
                }
            }
        }

    }

    /**
     * Created on first use only; MATCH_PARENT in the root FrameLayout and added last, so the
     * search bar covers the whole composer while shown.
     */
    protected void   ensureSearchBar()
    {
        if (this.searchBar == null)
        {
            this.searchBar = new SearchNavigationBar(this.getContext());
            applySearchBackground();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.searchBar.setLayoutParams(params);
            this.addView(this.searchBar);
        }
    }

    /**
     * No-op when the preview is not attached; detaching happens before layoutViews so the content
     * margin is computed without the preview.
     */
    public void hideReplyMessage()
    {
        if (this.replyView.getParent() == null) return;

        removeViewFromParent(this.replyView);
        this.switchInputMode(false);
        layoutViews();
        this.replyId = null;
    }

    /**
     * Lazy setup shared by every recording start: the delayed runner and the record panel are
     * created once and reused.
     */
    protected void   initVoiceRecording()
    {
        this.sendBlocked = false;
        if (this.delayedRunner == null) this.delayedRunner = new DelayedRunner();
        if (this.voiceRecordPanel == null)
            this.voiceRecordPanel = new VoiceRecordPanel(this.getContext());

    }

    /**
     * True only when the replied message is of type "event_message" and its event type is null,
     * empty, or equals "event_message" ignoring case; any other event type returns false.
     */
    public       boolean     isEventReply()
    {

        if (this.replyMessage != null && "event_message".equals(this.replyMessage.getMsgType()))
        {
            String type = MessageBodyHelper.getEventType(this.replyMessage);
            if (StringUtils.isNullOrEmpty(type) || type.equalsIgnoreCase("event_message") )
                return true;


        }

        return false;
    }


    public boolean isAttachmentsVisible ()
    {
        if (attachmentContainer == null) return false;
        return  attachmentContainer.getVisibility() == VISIBLE;
    }
    /**
     * Rebuilds all layout params from fixed dp values; safe to call repeatedly but assumes all
     * buttons and inputs exist. Buttons are placed left to right by accumulating widths as start
     * margins: sticker at 0 (51 dp wide), gif at 51 (51), camera at 102 (60), wallet at 162 (48,
     * or 0 when hidden), attach at 210, or 162 without wallet; mic and send sit at the end.
     */
    public void layoutViews() {
        // Define common dimensions
        int inputHeight = dpToPx(64 );  // Set a large height
        int buttonSize = dpToPx(40);
        int textPaddingPB= dpToPx(20);
        int spaceBetween = dpToPx(8);
        int iconSize = dpToPx(24);
        int margin = dpToPx(8);

        int iconMargin= dpToPx(22);
        // For event replies the preview height follows its content: measure(0, 0) asks for its
        // unconstrained size, plus 16 dp, instead of the fixed 64 dp.
        if (this.replyMessage != null && "event_message".equals(this.replyMessage.getMsgType())) {
            //Measure text height
            this.replyView.measure(0, 0);
            inputHeight = this.replyView.getMeasuredHeight() + dpToPx(16);
        }

        // replyView layout
        FrameLayout.LayoutParams replyParams;
        if (this.replyView != null)
        {
            replyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, inputHeight);
            replyParams.topMargin = margin;
            replyParams.bottomMargin =margin;
            this.replyView.setLayoutParams(replyParams);
        }

        // contentLayout layout
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);

        // With a preview attached the content row is pushed down by preview height plus both its
        // margins, e.g. 64 + 2×8 = 80 dp, exactly where the preview ends; otherwise the row is
        // centred vertically with 8 dp margins.
        if (this.replyView != null && this.replyView.getParent() != null)
            contentParams.setMargins(0, inputHeight + 2* margin , 0, margin);
        else
        {
            contentParams.gravity = Gravity.CENTER_VERTICAL;
            contentParams.setMargins(0, margin , 0, margin);
        }

        this.contentLayout.setLayoutParams(contentParams);

        // sticker button layout
        this.contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        this.contentLayout.setMinimumHeight(dpToPx(104));

        int stickerButtonWidth= dpToPx(51);
        FrameLayout.LayoutParams stickerIconParams = new FrameLayout.LayoutParams(stickerButtonWidth, buttonSize);
        stickerIconParams.topMargin = spaceBetween;
        stickerIconParams.bottomMargin = spaceBetween;
        stickerIconParams.gravity = Gravity.START;
        this.stickerButton.setLayoutParams(stickerIconParams);
        this.stickerButton.layoutIconFlipped(dpToPx(16), iconSize, Gravity.START | Gravity.CENTER_VERTICAL,false);

        // gif button layout
        int nextX = stickerButtonWidth;
        stickerButtonWidth= dpToPx(51);
        FrameLayout.LayoutParams gifIconParams = new FrameLayout.LayoutParams(stickerButtonWidth, buttonSize);
        gifIconParams.topMargin = spaceBetween;
        gifIconParams.bottomMargin = spaceBetween;
        gifIconParams.gravity = Gravity.START;
        gifIconParams.setMarginStart(nextX);
        this.gifButton.setLayoutParams(gifIconParams);
        this.gifButton.layoutIconFlipped(textPaddingPB, iconSize, Gravity.START | Gravity.CENTER_VERTICAL,false);

        // camera button layout
        nextX = nextX + stickerButtonWidth;
        stickerButtonWidth= dpToPx(60);
        FrameLayout.LayoutParams cameraIconParams = new FrameLayout.LayoutParams(stickerButtonWidth, buttonSize);
        cameraIconParams.gravity = Gravity.START;
        cameraIconParams.setMarginStart(nextX);
        cameraIconParams.topMargin = spaceBetween;
        cameraIconParams.bottomMargin = spaceBetween;
        this.cameraButton.setLayoutParams(cameraIconParams);
        this.cameraButton.layoutIconFlipped(dpToPx(21), iconSize, Gravity.START | Gravity.CENTER_VERTICAL,false);

        // wallet  buttonlayout
        nextX = nextX + stickerButtonWidth;
        // A hidden wallet gets zero width, so nextX does not advance and the attach button takes
        // its place.
        stickerButtonWidth= 0;
        if (!walletButton.isHidden())
            stickerButtonWidth = dpToPx(48);
        FrameLayout.LayoutParams walletIconParams = new FrameLayout.LayoutParams (stickerButtonWidth, buttonSize);
        walletIconParams.gravity = Gravity.START;
        walletIconParams.topMargin = spaceBetween;
        walletIconParams.bottomMargin = spaceBetween;
        walletIconParams.setMarginStart(nextX);
        this.walletButton.setLayoutParams(walletIconParams);
        this.walletButton.layoutIconFlipped(textPaddingPB, iconSize, Gravity.START | Gravity.CENTER_VERTICAL,false);

        // attach button layout
        nextX = nextX + stickerButtonWidth;
        stickerButtonWidth= dpToPx(48);
        FrameLayout.LayoutParams attachIconParans= new FrameLayout.LayoutParams(stickerButtonWidth, buttonSize);
        attachIconParans.gravity = Gravity.START ;
        attachIconParans.topMargin = spaceBetween;
        attachIconParans.bottomMargin = spaceBetween;
        attachIconParans.setMarginStart(nextX);
        this.attachButton.setLayoutParams(attachIconParans);
        this.attachButton.setIconSize(dpToPx(24), iconSize, Gravity.START | Gravity.CENTER_VERTICAL);

        // mic button layout
        FrameLayout.LayoutParams micIconParams= new FrameLayout.LayoutParams(buttonSize, buttonSize);
        micIconParams.gravity = Gravity.END ;
        micIconParams.topMargin = spaceBetween;
        micIconParams.bottomMargin = spaceBetween;
        this.micButton.setLayoutParams(micIconParams);
        this.micButton.setIconSize(dpToPx(24), iconSize, Gravity.END | Gravity.CENTER_VERTICAL);

        // sendButton button layout
        FrameLayout.LayoutParams sendIconParams= new FrameLayout.LayoutParams(buttonSize, buttonSize);
        sendIconParams.gravity = Gravity.END ;
        sendIconParams.topMargin = spaceBetween;
        sendIconParams.bottomMargin = spaceBetween;
        this.sendButton.setLayoutParams(sendIconParams);
        this.sendButton.setIconSize(dpToPx(22),  dpToPx(22), Gravity.END | Gravity.CENTER_VERTICAL);

        // input field layout
        LinearLayout.LayoutParams inputParans=  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , 0);
        inputParans.weight = 0.3077f;
        inputParans.topMargin = spaceBetween ;
        inputParans.leftMargin = dpToPx(16);
        inputParans.rightMargin = dpToPx(16);
        this.messageInput.setMinimumHeight(dpToPx(32));
        this.messageInput.setLayoutParams(inputParans);

        LinearLayout.LayoutParams sendPanelParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , 0);
        sendPanelParams.weight = 1f;
        this.sendPanel.setMinimumHeight(dpToPx(32));
        this.sendPanel.setLayoutParams(sendPanelParams);

        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionParams.rightMargin = actionParams.leftMargin= 2*spaceBetween;
        this.actionsContainer.setLayoutParams(actionParams);

        // The attachment area's height is the getMaxItems() value used directly in pixels, and it
        // is set only while the area is visible.
        if (this.attachmentContainer != null && this.attachmentContainer.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams attachContainerParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ChatContactManager.getInstance().getMaxItems());
            this.attachmentContainer.setLayoutParams(attachContainerParams);
        }
    }

    /**
     * The size listener is notified before the children are measured, on every measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (sizeListener != null) sizeListener.onMeasured();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Recolours the children that cache themed resources; attachmentContainer is dereferenced
     * without a null check, unlike the other attachment methods.
     */
    @Override
    public void onThemeChanged(String themeID) {
        super.onThemeChanged(themeID);
        if (this.searchBar != null)
            applySearchBackground();
        this.sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"), 0);
        this.messageInput.onThemeChanged(themeID);
        this.replyView.onThemeChanged(themeID);
        this.attachmentContainer.onThemeChanged(themeID);

    }


     /**
      * Resets the sticker panel of the attachment area, if one exists.
      */
     public void pauseAttachmentsView()
    {
        if (this.attachmentContainer == null) return;
        this.attachmentContainer.resetStickerPanel();
    }

    /**
     * Loads the Giphy data when the sticker panel is not open, then resets the sticker panel when
     * the Giphy panel is not open; with neither panel open, both calls run.
     */
    public void updateAttachmentState ()
    {

        if (this.attachmentContainer != null && !this.attachmentContainer.isStickerPanelOpen())
            this.attachmentContainer.loadGiphyData();

        if (this.attachmentContainer != null && !this.attachmentContainer.isGiphyPanelOpen())
            this.attachmentContainer.resetStickerPanel();
    }

    /**
     * Delegates to the attachment area so it can size its panels to the last keyboard height.
     */
    public void saveKeyboardState ()
    {
        if (this.attachmentContainer == null) return;

        this.attachmentContainer.saveKeyboardHeight();

    }
    public void setMatchesText(String text)
    {
        if (this.searchBar != null)
            this.searchBar.setMatchesText(text);
    }

    /**
     * Hiding only removes the cursor; focus is not cleared.
     */
    public void setTextFocus(boolean visible) {
        if (visible) {
            this.messageInput.inputField.setCursorVisible(true);
            this.messageInput.inputField.requestFocus();
        } else {
            this.messageInput.inputField.setCursorVisible(false);
        }
    }

    /**
     * Both inputs are removed before one is re-added at messageIndex, which keeps the swap
     * idempotent and avoids adding a view that already has a parent. Pay mode hides the actions
     * row and prefills the panel with the localized "unfortunately_cant_pay" text; normal mode
     * clears that text and refocuses the main field.
     */
    public void switchInputMode (boolean showPayView)
    {
        this.setActionsHidden(showPayView);

        if (showPayView)
        {

            this.contentLayout.removeView(this.messageInput);
            this.contentLayout.removeView(this.sendPanel);
            this.contentLayout.addView(this.sendPanel, this.messageIndex);

            this.sendPanel.requestFocus();
            this.sendPanel.messageInput.inputField.setCursorVisible(true);
            this.sendPanel.messageInput.inputField.requestFocus();

            this.sendPanel.messageInput.setText(localize("unfortunately_cant_pay"));

        }
        else
        {
            this.contentLayout.removeView(this.sendPanel);
            this.contentLayout.removeView(this.messageInput);
            this.contentLayout.addView(this.messageInput, this.messageIndex);
            this.sendPanel.messageInput.setText("");
            this.setTextFocus(true);
        }

        layoutViews();
    }
    /**
     * Shows the recorder as a popup whose height equals keyboardHeight so it covers the keyboard
     * area; a new popup builder is made on every call.
     */
    public void startVoiceRecording(int keyboardHeight)
    {
        this.initVoiceRecording();


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                keyboardHeight
        );

        this.voiceRecordPanel.setLayoutParams(params);
        this.voicePopup = new PopupFactory.PopupBuilder(this.getContext());

        // The reused panel may still belong to the previous popup, so it is detached before
        // becoming this popup's content.
        voiceRecordPanel.removeFromParent();
        this.voicePopup.setContentView(voiceRecordPanel);

        PopupOverlay.getInstance().setPopupDelegate(new PopupOverlay.PopupDelegate() {
            @Override
            public void onPopupDismissed(View popup) {
                // Compares with the current voicePopup field, so only dismissal of the latest
                // recorder popup resets the timer and reports a cancel.
                if (popup == voicePopup) {

                    voiceRecordPanel.resetTimer();
                    if (inputListener != null) inputListener.onCancelRecording();
                }
            }
        });

        PopupOverlay.getInstance().showAttachment(this.voicePopup.getView());
        // Without an input listener the popup appears but the timer never starts.
        if (this.inputListener != null)
        {
            this.inputListener.onStartRecording();

            this.voiceRecordPanel.resetTimer();
            this.voiceRecordPanel.durationView.setText(DateUtils2.formatDuration(0));
            // Cancelling first means a rapid second start does not leave two pending timer starts;
            // the counter begins one second after the popup appears.
            this.delayedRunner.cancelPending();
            this.delayedRunner.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    voiceRecordPanel.startTimer();
                }
            }, 1000);
        }
    }

    /**
     * Replaces any current reply: the preview is detached before being re-added to the root so it
     * never has two parents, and the clone keeps later changes to the caller's message out of this
     * bar's state.
     */
    public void setReplyMessage(Message message, ChatModel cm)
    {
        this.replyMessage = message.cloneMessage();
        this.removeViewFromParent(this.replyView);
        this.replyView.setReplySkin(getColor("chat_input"));

        this.replyId= null;
        if (message.getMid() != null)
            this.replyId = message.getMid();

        this.replyView.chatModel = cm;
        // clearReplyState is passed as the preview's dismiss callback, so closing the preview
        // resets the reply through that method.
        this.replyView.setMessage(message, true, this::clearReplyState);
        this.addView(replyView);
        layoutViews();
    }

    /**
     * Showing creates the search bar on first use and replaces its toggle listener each time;
     * hiding does nothing if it was never created.
     */
    public void setSearchVisible(boolean visible, SearchNavigationBar.ToggleListener listener)
    {
        if (visible)
        {
            this.ensureSearchBar();
            if (this.searchBar != null)
            {
                this.searchBar.show();
                this.searchBar.listener = listener;

            }
        }
        else
        {
            if (this.searchBar != null) this.searchBar.hide();

        }
    }

    /**
     * Send mode swaps the mic for the send button; leaving send mode also re-shows the camera
     * button, which this method never hides.
     */
    public void setSendMode(boolean sendMode)
    {
        if (sendMode)
        {
            this.sendButton.show();
            this.micButton.hide();
        }
        else
        {
            this.sendButton.hide();
            this.cameraButton.show();
            this.micButton.show();
        }
        this.layoutViews();
    }

    public void showAttachments ()
    {
        if (this.attachmentContainer == null) return;

        this.attachmentContainer.show();

        layoutViews();
    }

    /**
     * Reports the elapsed time through stopRecording and stops the counter; does nothing if no
     * recording was ever set up.
     */
    public void stopVoiceRecording ()
    {
        if (this.voiceRecordPanel == null) return;

        this.voiceRecordPanel.stopRecording();
    }

    public void clearAttachTint()
    {
        this.attachButton.getIcon().clearColorFilter();
    }

    public String  getReplyID()
    {
        return this.replyId;
    }

    /**
     * False when the search bar was never created.
     */
    public   boolean isSearchVisible()
    {
        if (this.searchBar == null) return false;
        boolean visible = !this.searchBar.isHidden();
        return visible;
    }

    @Override
    public void setText(String message) {
        this.messageInput.setText(message);
    }

    /**
     * Events the bar raises toward the chat screen; onSend, onFinishRecording and onStopRecording
     * carry the current replyId, and recording durations are whole seconds counted by the record
     * panel.
     */
    public interface ChatInputListener {
        void onSmileyPress();
        void onCameraPress ();
        void onAttachment ();
        void onStartEditing ();
        void onSend (String text, String reply);
        void onRequestRecording ();
        void onStartRecording();
        void onFinishRecording(long seconds, String reply);
        void onStopRecording(long seconds, String reply);
        void onCancelRecording();
    }

    /**
     * onMeasured fires at the start of each measure pass of the bar; onSelectionChange, when a
     * listener is set, replaces the field's own selection notification.
     */
    public interface InputSizeListener {
        void onSelectionChange (int start, int end);
        void onMeasured();
    }

    /**
     * Codes used by this bar: 0 location, 1 wallet, 2 gif, 3 sticker; toolbar is the tapped
     * button.
     */
    public interface InputActionListener {
        void onAction (int type, BaseView toolbar);
    }

    /**
     * Bordered text field used both as the main input and inside SendPanel; its listeners call the
     * outer bar's inputListener and sizeListener.
     */
    public class MessageInput extends BaseView {

        protected GradientDrawable background;
        protected TagEditText inputField;

        protected IconButton stickerButton;

        protected int minHeight;

        public MessageInput(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            this.minHeight = dpToPx(52);

            this.background = new GradientDrawable();
            this.background.setStroke(dpToPx(1), getColor("separator_top"));
            this.background.setCornerRadius(dpToPx(11));
            this.setBackground(this.background);

            this.inputField = new TagEditText(context);
            // An empty filter array replaces any default filters, so no length or input filter is
            // applied to the text.
            this.inputField.setFilters(new InputFilter[] { });
            this.inputField.setHint(this.localize("type_something"));
            this.inputField.setBackgroundColor(Color.TRANSPARENT);
            applyFont(this.inputField, Typeface.NORMAL, 15, getColor("settings_title"));
            // setLineHeight exists only from API 28, so older devices keep the font's default line
            // spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                this.inputField.setLineHeight(spToPx(20));
            this.inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Focus gain starts editing; the click listener below covers taps on a
                        // field that already has focus, which raise no focus change.
                        if (inputListener != null) inputListener.onStartEditing();
                    }
                }
            });
            this.inputField.selectionListener = new TagEditText.SelectionListener() {
                @Override
                public void onSelectionChange(int start, int end) {

                    // A size listener takes over selection handling; without one the field
                    // notifies itself.
                    if (sizeListener != null) sizeListener.onSelectionChange(start, end);
                    else inputField.notifySelectionChanged(start, end);
                }
            };

            this.inputField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inputListener != null) inputListener.onStartEditing();
                }
            });
            this.inputField.setGravity(Gravity.CENTER_VERTICAL);
            this.inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // With no enter action the keyboard's enter key inserts a newline, which suits the
            // multi-line field below.
            this.inputField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            this.inputField.setSingleLine(false);
            this.inputField.setHintTextColor(getColor("more_text_color"));
            this.inputField.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //disallow to intercept touch event on multiline edittext
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // The parent may intercept again once the finger lifts; returning false lets
                    // the field still handle the touch itself.
                    if ((event.getAction() & MotionEvent.ACTION_MASK)
                            == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });
            this.addView(this.inputField);

            this.stickerButton = new IconButton(context);
            this.stickerButton.setIconResource(ThemeHelper.getThemedIcon("chat_sticker"), 0);
            this.stickerButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView button) {
                    if (inputListener != null) inputListener.onSmileyPress();
                }
            });


            this.layoutInputField();
        }

        /**
         * Field wraps its text between 32 dp and 7 lines, with 10 dp side margins, and is centred
         * vertically inside the bordered box.
         */
        protected void layoutInputField() {
            int textHorizontalPadding = dpToPx(24);
            int textVerticalPadding = dpToPx(5);
            int textPaddingPB= dpToPx(20);
            int iconSize = dpToPx(24);
            int spaceBetween=dpToPx(20);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(spaceBetween/2);
            params.setMarginEnd(spaceBetween/2 +0);
            params.gravity = Gravity.CENTER_VERTICAL;

            this.inputField.setMinimumHeight(dpToPx(32));
            this.inputField.setMaxLines(7);
            this.inputField.setLayoutParams(params);

          FrameLayout.LayoutParams stickerParams = new FrameLayout.LayoutParams(0, 0);
            stickerParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            stickerParams.setMarginEnd(0);
            this.stickerButton.setLayoutParams(stickerParams);
            this.stickerButton.setIconSize(0, 0, Gravity.CENTER);
        }

        /**
         * Never returns null; an unset text yields an empty string.
         */
        @NonNull
        public String getInputText() {
            if(this.inputField.getText() != null)
                return this.inputField.getText().toString();
            return "";
        }

        @Override
        public void onThemeChanged(String themeID) {
            super.onThemeChanged(themeID);
            this.background.setStroke(dpToPx(1), getColor("separator_top"));
            this.setBackground(this.background);
            this.inputField.setBackgroundColor(Color.TRANSPARENT);
            this.inputField.setTextColor(getColor("settings_title"));
            this.inputField.setHintTextColor(getColor("more_text_color"));
            this.stickerButton.setIconResource(ThemeHelper.getThemedIcon("chat_sticker"), 0);

        }

        /**
         * Null hints are ignored so the previous hint stays.
         */
        public void setHintText(String hintText) {
            if(hintText != null && this.inputField != null) {
                this.inputField.setHint(hintText);
            }
        }
        public TagEditText getInputField()
        {
            return this.inputField;
        }

        @Override
        public void setText(String message) {
            this.inputField.setText(message);
        }
    }

    /**
     * Pay-mode panel: a MessageInput with a 48 dp send button at its end; the outer bar sets the
     * send behaviour on this button in its own initContext.
     */
    public class SendPanel extends BaseView {

        private MessageInput messageInput;
        private IconButton sendButton;

        public SendPanel(@NonNull Context context) {
            super(context);
        }

        private void layoutControls() {
            FrameLayout.LayoutParams messageInputParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            messageInputParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            messageInputParams.setMarginStart(dpToPx(15));
            // The 48 dp end margin equals the send button width, so text never runs under the
            // button.
            messageInputParams.setMarginEnd(dpToPx(48));
            this.messageInput.setLayoutParams(messageInputParams);


            FrameLayout.LayoutParams sendButtonParams = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(32));
            sendButtonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            this.sendButton.setLayoutParams(sendButtonParams);
            this.sendButton.layoutIconWithGravity(dpToPx(21), dpToPx(20), dpToPx(18),Gravity.START | Gravity.CENTER_VERTICAL);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            this.messageInput = new MessageInput(context);
            this.addView(this.messageInput);

            this.sendButton = new InputButton(context);
            this.sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"), 0);
            this.sendButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView button) {

                }
            });
            this.addView(this.sendButton);

            this.layoutControls();


        }

        @Override
        public void onThemeChanged(String themeID) {
            super.onThemeChanged(themeID);

            this.sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"), 0);
        }
    }

    /**
     * Icon button whose icon is untinted whenever its image changes, so a newly set icon shows its
     * own colours until tintIcons runs again.
     */
    public class  InputButton extends IconButton {

        public InputButton(@NonNull Context context) {
            super(context);
        }

        @Override
        public void setIconResource(int resID, int duration) {
            super.setIconResource(resID, duration);
            icon.clearColorFilter();

        }
    }

    /**
     * Recorder UI shown in the voice popup: a blinking dot and duration counter, a delete button
     * that cancels, a send button that finishes, and a waveform image; the counter is
     * elapsedSeconds, driven by a once-per-second timer.
     */
    public class VoiceRecordPanel extends BaseView {

        private TaskTimer timer;
        private int                   elapsedSeconds;
         protected TextView durationView;
         protected ImageView timerBackground;
         protected FrameLayout timerFrame;
        protected IconButton deleteButton;
        protected IconButton sendButton;
         protected ImageView waveImage;

        public VoiceRecordPanel(@NonNull Context context) {
            super(context);
        }

        /**
         * Delete (bottom-start), send (bottom-end) and the timer (bottom-centre) all sit 100 dp
         * above the bottom, with the waveform 32 dp above it; in the timer row the text starts 10
         * + 8 = 18 dp in, right after the 10 dp dot.
         */
        private void layoutPanel() {
            int timerFrameSize = dpToPx(10);
            int buttonSize = dpToPx(44);
            int iconSize = dpToPx(20);
            int iconMargin = dpToPx(15);
            int iconVerticalMargin =dpToPx(2);
            int iconSizeLarge = dpToPx(24);

            int waveMargin = dpToPx(24);


            FrameLayout.LayoutParams deleteIconParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            deleteIconParams.topMargin = 0;
            deleteIconParams.bottomMargin = dpToPx(100);
            deleteIconParams.gravity = Gravity.START | Gravity.BOTTOM;
            deleteIconParams.setMarginStart(dpToPx(16));
            this.deleteButton.setLayoutParams(deleteIconParams);
            this.deleteButton.setIconSize(iconSizeLarge, iconSizeLarge, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            FrameLayout.LayoutParams sendIconParams = new FrameLayout.LayoutParams(dpToPx(56), buttonSize);
            sendIconParams.gravity = Gravity.END | Gravity.BOTTOM;
            sendIconParams.bottomMargin = dpToPx(100);
            this.sendButton.setLayoutParams(sendIconParams);
            this.sendButton.layoutIconWithGravity(iconSize, iconSize, dpToPx(16), Gravity.START | Gravity.BOTTOM);

            FrameLayout.LayoutParams timerFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(24));
            timerFrameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            timerFrameParams.bottomMargin = dpToPx(100);
            this.timerFrame.setLayoutParams(timerFrameParams);

            FrameLayout.LayoutParams timerBackgroundParams = new FrameLayout.LayoutParams(timerFrameSize, timerFrameSize);
            timerBackgroundParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            timerBackgroundParams.topMargin = iconVerticalMargin;
            this.timerBackground.setLayoutParams(timerBackgroundParams);

            FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            durationParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            durationParams.setMarginStart(timerFrameSize + dpToPx(8));
            this.durationView.setLayoutParams(durationParams);

            FrameLayout.LayoutParams waveParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(28));
            waveParams.gravity = Gravity.BOTTOM;
            waveParams.leftMargin = dpToPx(16);
            waveParams.rightMargin = dpToPx(16);
            waveParams.bottomMargin = dpToPx(32);
            this.waveImage.setLayoutParams(waveParams);


        }

        /**
         * Builds the initial label from CommonUtils.formatInt(0), concatenated into each of three
         * colon-separated parts; startVoiceRecording replaces it with formatDuration(0).
         */
        private String getStartDuration ()
        {
            int seconds = 0;

            String secondStr = CommonUtils.formatInt(seconds);
            String minuteStr = secondStr;

            String minutes = minuteStr + secondStr;
            String hours = minuteStr + secondStr;
            String secondsPart = minuteStr + secondStr;

            return String.format("%s:%s:%s", hours, minutes, secondsPart);
        }
        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            this.deleteButton = new IconButton(context);
            this.deleteButton.setIconResource(ThemeHelper.getThemedIcon("delete"), 0);
            this.deleteButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView button) {
                    // Cancel is reported before the counter is reset and the popup closed.
                    if (inputListener != null) inputListener.onCancelRecording();
                    resetTimer();
                    close();
                }
            });
            this.addView(this.deleteButton);

            this.timerFrame = new FrameLayout(context);
            this.addView(this.timerFrame);

            this.timerBackground = new ImageView(context);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(getColor("delete_button"));
            gradientDrawable.setCornerRadius(dpToPx(5));
            this.timerBackground.setImageDrawable(gradientDrawable);
            this.timerFrame.addView(this.timerBackground);

            this.durationView = new TextView(context);
            this.durationView.setText(this.getStartDuration());
            applyFont(this.durationView, 10, 16, getColor("navigation_title"));

            this.timerFrame.addView(this.durationView);

            this.sendButton = new IconButton(context);
            this.sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"), 0);
            this.sendButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView button) {
                    // Ignores taps until a mic tap or the end of the last close animation re-arms
                    // recordingReady.
                    if (!recordingReady) return;
                    recordingReady = false;
                    if (inputListener != null) {
                        // The duration sent is the whole seconds counted so far, read before
                        // resetTimer zeroes it.
                        inputListener.onFinishRecording(elapsedSeconds, replyId);
                    }
                    resetTimer();
                    close();
                }
            });
          this.addView(this.sendButton);

            this.waveImage = new ImageView(context);
            this.waveImage.setScaleType(ImageView.ScaleType.FIT_XY);
            this.waveImage.setImageResource(ThemeHelper.getThemedIcon("audio_waves"));
            this.waveImage.setColorFilter(getColor("gochat_blue"));
            this.addView(this.waveImage);

            this.layoutPanel();
        }

        /**
         * recordingReady is re-armed only once the dismiss animation ends, and the popup is then
         * removed from the overlay.
         */
        public void close () {
            if (voicePopup == null) return;
            voicePopup.dismiss(new PopupFactory.PopupAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    recordingReady = true;
                    PopupOverlay.getInstance().removePopup(voicePopup);
                }
            });
        }
        /**
         * Any running schedule is cancelled and the count restarted; with zero initial delay the
         * first tick runs at once, so the display reads 1 s immediately, then advances each
         * second.
         */
        public void startTimer() {
            if (timer == null) timer = new TaskTimer();

            timer.cancel();
            this.elapsedSeconds = 0;

            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The count is incremented on the timer's thread, and the views are updated on
                    // the main thread.
                    elapsedSeconds++;
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dot shows on even seconds and hides on odd ones, blinking with a
                            // two-second period: invisible at 1, visible at 2.
                            timerBackground.setVisibility(elapsedSeconds % 2 == 0 ?
                                    View.VISIBLE: View.INVISIBLE);
                            durationView.setText(DateUtils2.formatDuration(elapsedSeconds));
                        }
                    });
                }
            }, 0, 1000);
        }

        /**
         * Reports the elapsed seconds with the current replyId, then stops counting; the count is
         * kept, not reset.
         */
        public void stopRecording ()
        {

            if (inputListener != null) {
                inputListener.onStopRecording(elapsedSeconds, replyId);

            }

            if (timer != null) {
               timer.cancel();
            }
        }
        /**
         * Stops the timer if one exists and shows zero; safe to call before any recording has
         * started.
         */
        public void resetTimer() {
            if (timer != null) timer.cancel();
            this.elapsedSeconds = 0;
            this.durationView.setText(DateUtils2.formatDuration(0));
        }

        @Override
        public void onThemeChanged(String themeID) {
            super.onThemeChanged(themeID);

            this.deleteButton.setIconResource(ThemeHelper.getThemedIcon("delete"), 0);
            // A new drawable is built so the dot picks up the new theme's "delete_button" colour.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(getColor("delete_button"));
            gradientDrawable.setCornerRadius(dpToPx(5));
            this.timerBackground.setImageDrawable(gradientDrawable);
            this.durationView.setTextColor(getColor("navigation_title"));

            this.sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"), 0);

            this.waveImage.setImageResource(ThemeHelper.getThemedIcon("audio_waves"));
            this.waveImage.setColorFilter(getColor("gochat_blue"));

        }
    }
}
