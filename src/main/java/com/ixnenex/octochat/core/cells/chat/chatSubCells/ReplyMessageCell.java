/*
 * Renders a compact preview of a replied-to chat message: a sender line, a one- or two-line
 * summary, and optionally a side image, map, date badge or full event card. setMessage decides
 * which message to show. In preview mode that is the given message itself; otherwise it is the
 * message its reply id points to, falling back to one rebuilt from embedded event or payment JSON.
 * It then fills the views for that message type and calls layoutViews. layoutViews recomputes
 * every child's layout params from shared state such as thumbHeight, indent, the clear button's
 * visibility and which optional views exist, and writes an estimated width to contentWidth.
 * Optional children are created lazily by the ensure methods and kept for later binds, so a bind
 * resets the visibility of views left over from the previous one.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapView;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.events.EventMessageCell;

import app.chat.mapping.ChatMapper;
import app.call2.MediaTransfer;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.image.ImageLoader;
import app.util.CommonUtils;
import app.mention.MentionParser;
import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.json.JsonUtils;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.StringHelper;
import avatar.AvatarView;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyMessageCell extends BaseView {

    /**
     * Callback fired when the clear button is tapped. In preview mode setMessage stores it, and
     * ensureEventView hands the same instance to a newly created event card.
     */
    public interface OnReplyDismissListener {
        void onDismiss();
    }

    /**
     * Bottom divider that starts GONE and is switched only through setSeparatorVisible.
     */
    protected View separatorView;

    /**
     * True when the cell shows the bound message itself with a visible clear button, rather than
     * looking up the message it replies to.
     */
    public boolean previewMode = false;

    protected FrameLayout titleContainer;
    protected FrameLayout bodyContainer;
    protected LinearLayout textContainer;
    protected GoogleMap googleMap;
    protected com.google.android.gms.maps.MapView googleMapView;
    protected HuaweiMap huaweiMap;
    protected MapView huaweiMapView;
    /**
     * Side-element size in dp, which layoutViews uses as both width and height of the map, media
     * thumbnail and badge. It is set to 38 when the media thumbnail is first created and to 60 for
     * maps and link images, and it keeps its last value across binds.
     */
    public int thumbHeight;
    protected TextView senderName;
    protected TextView bodyText;
    protected IconButton clearButton;
    protected ThemedButton eventBadge;
    protected EventMessageCell eventView;
    /**
     * In preview mode this is the bound message's own id; for a reply it is the replied-to id;
     * otherwise it is null.
     */
    protected String replyId;
    /**
     * True only when the replied message is text with a non-empty link_image.
     * applyBubbleBackground then uses the small radius for the inner corners.
     */
    protected boolean hasLinkImage;
    /**
     * Fill color captured by setReplySkin and reused by applyBubbleBackground, so setReplySkin
     * must run before a bind for the bubble to get that color.
     */
    protected int replySkinColor;
    protected Message message;
    /**
     * Set when the sender line is extended with a group name taken from a recent chat; returned by
     * getReplyChat.
     */
    protected AChat replyChat;
    protected ImageView avatar;
    public ChatModel chatModel;
    /**
     * Estimated width in pixels of the sender row plus the side elements, reset to 0 and rebuilt
     * on every layoutViews pass.
     */
    public int contentWidth;
    /**
     * Start margin in pixels from the two-argument constructor; 0 makes layoutViews fall back to
     * 15 dp.
     */
    protected int indent;
    protected ImageView thumbnail;
    protected ImageView mediaThumb;
    /**
     * Set only by a preview bind and cleared by a reply bind; onClearTapped and a newly created
     * event card use it.
     */
    protected OnReplyDismissListener dismissListener;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        addView(textContainer);

        titleContainer = new FrameLayout(context);
        textContainer.addView(titleContainer);

        senderName = new TextView(context);
        senderName.setSingleLine(true);
        senderName.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(senderName, 1, 14, getColor("navigation_title"));
        titleContainer.addView(senderName);

        bodyContainer = new FrameLayout(context);
        textContainer.addView(bodyContainer);

        bodyText = new TextView(context);
        bodyText.setSingleLine(true);
        bodyText.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(bodyText, 0, 12, getColor("about_color"));
        bodyContainer.addView(bodyText);

        clearButton = new IconButton(context);
        clearButton.setIconResource(ThemeHelper.getThemedIcon("clear_field"), 0);
        clearButton.hide();
        clearButton.setOnTapListener(view -> onClearTapped(view));
        addView(clearButton);

        separatorView = new View(context);
        separatorView.setBackgroundColor(getColor("separator_top"));
        addView(separatorView);
        separatorView.setVisibility(View.GONE);

        layoutViews();
    }

    /**
     * Only notifies the listener; hiding or unbinding the cell is left to whoever receives the
     * callback.
     */
    private void onClearTapped(BaseView view) {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Builds an in-memory event message when the replied-to original is not in the local database.
     * It copies sender, time, chat user and chat type from m and wraps the event JSON under
     * event_message in the body. Returns null for a null event; m must be non-null whenever event
     * is present.
     */
    public Message createEventMessage(Message m, JSONObject event) {
        Message message = null;
        if (event != null) {
            message = new Message();
            JSONObject bodyJson = new JSONObject();
            // The id combines the core's message id with the current epoch milliseconds.
            message.setMid(Core.INSTANCE.getMessageId() + new Date().getTime());
            message.setMsgType("event_message");
            JsonUtils.putString(bodyJson, "message_type", "event_message");
            JsonUtils.putJsonObject(bodyJson, "event_message", event);
            // Marked as sent by us only when event_creator.username matches the logged-in
            // username. A missing creator leaves it false, which selects the other bubble shape in
            // applyBubbleBackground.
            boolean isSender = false;
            JSONObject creator = event.optJSONObject("event_creator");
            if (creator != null) {
                String username = creator.optString("username");
                if (username != null && username.equals(Core.INSTANCE.getUsername())) {
                    isSender = true;
                }
            }
            message.setIsSender(isSender);
            message.setGroupChatSender(m.getGroupChatSender());
            message.setMsgTime(m.getMsgTime());
            message.setChatUser(m.getChatUser());
            message.setChatType(m.getChatType());
            message.setMsgBody(bodyJson.toString());
        }
        return message;
    }

    /**
     * Works like createEventMessage but for payment JSON. It returns null unless both payment_type
     * and payment_status are non-empty, and the result is always flagged as sent by us and carries
     * the payment status.
     */
    public Message createPaymentMessage(Message m, JSONObject payment) {
        Message message = null;
        String paymentType = payment.optString("payment_type");
        String paymentStatus = payment.optString("payment_status");
        if (paymentType != null && !paymentType.isEmpty()
                && paymentStatus != null && !paymentStatus.isEmpty()) {
            message = new Message();
            JSONObject bodyJson = new JSONObject();
            message.setMid(Core.INSTANCE.getMessageId() + new Date().getTime());
            message.setMsgType("payment_message");
            JsonUtils.putString(bodyJson, "message_type", "payment_message");
            JsonUtils.putJsonObject(bodyJson, "payment_message", payment);
            message.setIsSender(true);
            message.setGroupChatSender(m.getGroupChatSender());
            message.setMsgTime(m.getMsgTime());
            message.setChatUser(m.getChatUser());
            message.setChatType(m.getChatType());
            message.setPaymentStatus(paymentStatus);
            message.setMsgBody(bodyJson.toString());
        }
        return message;
    }

    /**
     * Null-tolerant because the media thumbnail exists only after an image, video, sticker, action
     * link or link-preview bind.
     */
    private void hideMediaThumb() {
        if (mediaThumb != null) {
            mediaThumb.setVisibility(View.GONE);
        }
    }

    private void showMediaThumb() {
        if (mediaThumb != null) {
            mediaThumb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides whichever map views exist without destroying them, so a later location bind can show
     * them again through ensureMapView.
     */
    private void hideMapViews() {
        if (googleMapView != null) {
            googleMapView.setVisibility(View.GONE);
        }
        if (huaweiMapView != null) {
            huaweiMapView.setVisibility(View.GONE);
        }
    }

    private void hideEventView() {
        if (eventView != null) {
            eventView.hide();
        }
    }

    /**
     * Creates the date badge once, as a non-clickable themed button with white text on the poll
     * indicator color. The 9 sp label with an 11 line height and slightly negative letter spacing
     * holds the two-line day and month text built in setMessage.
     */
    protected void ensureEventBadge() {
        if (eventBadge != null) {
            return;
        }
        int white = getColor("shortcut_bg_selected");
        int purple = getColor("poll_indicator_bg");
        eventBadge = new ThemedButton(getContext());
        eventBadge.setClickable(false);
        eventBadge.applyColors(purple, purple, white);
        applyFont(eventBadge.getLabel(), 2, 9, white);
        setLineHeight(eventBadge.getLabel(), 11);
        eventBadge.getLabel().setLetterSpacing(-0.02f);
        addView(eventBadge);
        eventBadge.getLabel().setGravity(Gravity.CENTER);
    }

    /**
     * Creates the Google map view with a 12 dp rounded outline clipped to its bounds.
     * onCreate(null) starts the MapView lifecycle with no saved state, as a MapView requires
     * before getMapAsync is used in loadGoogleMap.
     */
    protected void createGoogleMapView() {
        googleMapView = new com.google.android.gms.maps.MapView(getContext());
        googleMapView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
            }
        });
        googleMapView.setClipToOutline(true);
        googleMapView.onCreate(null);
        addView(googleMapView);
        googleMapView.setBackgroundColor(getColor("gochat_separator"));
        googleMapView.setVisibility(View.VISIBLE);
    }

    /**
     * Huawei counterpart of createGoogleMapView, with the same rounded outline, background color
     * and lifecycle start.
     */
    protected void createHuaweiMapView() {
        huaweiMapView = new MapView(getContext());
        huaweiMapView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
            }
        });
        huaweiMapView.setClipToOutline(true);
        huaweiMapView.onCreate(null);
        addView(huaweiMapView);
        huaweiMapView.setBackgroundColor(getColor("gochat_separator"));
        huaweiMapView.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the Huawei map when ApiUrls.featureEnabled is true and the Google map otherwise,
     * creating it on first use or showing it again. It sets thumbHeight to 60 so that layoutViews
     * sizes the map as a 60 dp square.
     */
    protected void ensureMapView() {
        if (ApiUrls.featureEnabled) {
            if (huaweiMapView == null) {
                createHuaweiMapView();
            } else {
                huaweiMapView.setVisibility(View.VISIBLE);
            }
        } else {
            if (googleMapView == null) {
                createGoogleMapView();
            } else {
                googleMapView.setVisibility(View.VISIBLE);
            }
        }
        thumbHeight = 60;
    }

    /**
     * Small type icon placed inside the body frame, before the summary text; FIT_CENTER keeps the
     * icon's aspect ratio.
     */
    protected void ensureThumbnail() {
        if (thumbnail != null) return;
        thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bodyContainer.addView(thumbnail);
    }

    /**
     * The event card is created once and receives the dismiss listener held at that moment; later
     * listener changes are not passed on to it.
     */
    protected void ensureEventView() {
        if (eventView != null) return;
        eventView = new EventMessageCell(getContext());
        eventView.setClickable(false);
        eventView.eventListener = this.dismissListener;
        addView(eventView);
    }

    /**
     * Side image shown at the end of the cell. thumbHeight becomes 38 only when the view is first
     * created, not on later calls. FIT_XY stretches the image to fill the square. The rounded flag
     * takes effect only on the call that creates the view, so a first call with false leaves the
     * corners square for every later bind.
     */
    protected void ensureMediaThumb(boolean rounded) {
        if (mediaThumb != null) return;
        thumbHeight = 38;
        mediaThumb = new ImageView(getContext());
        mediaThumb.setScaleType(ImageView.ScaleType.FIT_XY);
        if (rounded) {
            mediaThumb.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
                }
            });
            mediaThumb.setClipToOutline(true);
        }
        addView(mediaThumb);
    }

    protected void ensureRoundedMediaThumb() {
        ensureMediaThumb(true);
    }

    /**
     * The avatar sits at the start of the title frame; when it is visible, layoutViews shifts the
     * sender name past it.
     */
    protected void ensureAvatar() {
        if (avatar != null) return;
        avatar = new AvatarView(getContext());
        titleContainer.addView(avatar);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        senderName.setTextColor(getColor("navigation_title"));
        bodyText.setTextColor(getColor("about_color"));
        separatorView.setBackgroundColor(getColor("separator_top"));
        clearButton.setIconResource(ThemeHelper.getThemedIcon("clear_field"), 0);
        if (eventView != null) {
            eventView.onThemeChanged(themeName);
        }
    }

    /**
     * Recomputes all layout params from current state, so it must run after any change to
     * visibility, thumbHeight or text. Side elements are thumbHeight dp squares pinned to the end,
     * inset by the start margin plus the clear button's room when it shows. Example at density 1
     * with indent 0, clear button hidden and a visible 60 dp map: startMargin is 15, rightReserved
     * is 0, the map's end margin is 15, rightEnd is 75, and the text column's end margin is 0 + 15
     * + 60 + 2 = 77.
     */
    protected void layoutViews() {
        int margin5 = dpToPx(2);
        int iconSize = dpToPx(20);
        int clearSize = dpToPx(25);
        int thumbSize = dpToPx(thumbHeight);
        int thumbIcon = dpToPx(15);
        contentWidth = 0;
        int clearMargin = dpToPx(5);
        int startMargin = indent != 0 ? indent : dpToPx(15);
        int space10 = dpToPx(2);
        int rightReserved;
        // A hidden clear button takes no room: clearSize becomes 0, which also gives its own
        // params a 0 by 0 box.
        if (clearButton != null && clearButton.isHidden()) {
            clearSize = 0;
            rightReserved = 0;
        } else {
            rightReserved = clearSize + clearMargin;
        }

        // When a map view exists, its visibility decides, whatever state the media thumbnail is
        // in.
        int thumbVisible = (mediaThumb != null) ? mediaThumb.getVisibility() : View.GONE;
        if (googleMapView != null) {
            thumbVisible = googleMapView.getVisibility();
        } else if (huaweiMapView != null) {
            thumbVisible = huaweiMapView.getVisibility();
        }

        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMarginStart(margin5);
        int rightPadding = 0;

        // The text column is fixed to the side-element height and kept clear of it only when a
        // side element shows and the clear button does not. With the clear button showing, the
        // column keeps wrap height and no end margin.
        if (thumbVisible == View.VISIBLE && (clearButton == null || clearButton.isHidden())) {
            textParams.height = thumbSize;
            rightPadding = dpToPx(thumbHeight);
            textParams.setMarginEnd(rightReserved + startMargin + rightPadding + dpToPx(2));
        }
        textParams.gravity = Gravity.CENTER_VERTICAL;
        textContainer.setLayoutParams(textParams);

        // All side elements, and by default the clear button, are centered vertically at the end.
        int gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        int rightEnd = 0;
        if (mediaThumb != null) {
            rightPadding = dpToPx(thumbHeight);
            FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(rightPadding, thumbSize);
            mediaParams.gravity = gravity;
            mediaParams.setMarginEnd(rightReserved + startMargin);
            mediaThumb.setLayoutParams(mediaParams);
            // rightEnd gains the clear button room plus one more clear margin. Any existing map,
            // or a visible badge, then replaces this value rather than adding to it.
            rightEnd = rightEnd + (clearSize + clearMargin) + clearMargin;
        }
        if (googleMapView != null) {
            rightPadding = dpToPx(thumbHeight);
            FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(rightPadding, thumbSize);
            mapParams.gravity = gravity;
            mapParams.setMarginEnd(rightReserved + startMargin);
            googleMapView.setLayoutParams(mapParams);
            rightEnd = (rightReserved + startMargin) + rightPadding;
        } else if (huaweiMapView != null) {
            rightPadding = dpToPx(thumbHeight);
            FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(rightPadding, thumbSize);
            mapParams.gravity = gravity;
            mapParams.setMarginEnd(rightReserved + startMargin);
            huaweiMapView.setLayoutParams(mapParams);
            rightEnd = (rightReserved + startMargin) + rightPadding;
        }
        // The date badge takes the same square end slot as a map or thumbnail, with 12 dp corners.
        if (eventBadge != null && !eventBadge.isHidden()) {
            rightPadding = dpToPx(thumbHeight);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(rightPadding, thumbSize);
            badgeParams.gravity = gravity;
            badgeParams.setMarginEnd(rightReserved + startMargin);
            eventBadge.setLayoutParams(badgeParams);
            eventBadge.setCornerRadius(dpToPx(12));
            rightEnd = (rightReserved + startMargin) + rightPadding;
        }
        // The event card fills the cell, inset by 16 dp on every side.
        if (eventView != null && !eventView.isHidden()) {
            int margin16 = dpToPx(16);
            FrameLayout.LayoutParams eventParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            eventParams.setMargins(margin16, margin16, margin16, margin16);
            eventView.setLayoutParams(eventParams);
            // The clear button moves to the top corner while the event card is shown
            gravity = Gravity.END | Gravity.TOP;
        }

        // The clear button box is clearSize square with a 20 dp centered icon, inset from the end
        // by the start margin.
        FrameLayout.LayoutParams clearParams = new FrameLayout.LayoutParams(clearSize, clearSize);
        clearParams.gravity = gravity;
        clearParams.setMarginEnd(startMargin);
        clearButton.setLayoutParams(clearParams);
        clearButton.setIconSize(iconSize, iconSize, Gravity.CENTER);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMarginStart(startMargin);
        titleContainer.setLayoutParams(titleParams);

        int avatarOffset = 0;
        int senderPadding = 0;
        // With a visible avatar at density 1, the avatar is 20 px and the name shifts by 20 + 5 =
        // 25. senderPadding becomes (20 - 15) / 2 = 2 after integer division, which later places
        // the 15 dp type icon centered below the avatar's column.
        if (avatar != null && avatar.getVisibility() == View.VISIBLE) {
            senderPadding = dpToPx(20);
            FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(senderPadding, senderPadding);
            avatarParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            avatar.setLayoutParams(avatarParams);
            avatarOffset = senderPadding + clearMargin;
            senderPadding = (senderPadding - thumbIcon) / 2;
        }
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        nameParams.setMarginStart(avatarOffset);
        // In one-to-one chats with a visible body line, the name is pushed down by 5 dp.
        if (chatModel != null && !chatModel.isGroup() && bodyText != null && bodyText.getVisibility() == View.VISIBLE) {
            nameParams.topMargin = dpToPx(5);
        }
        senderName.setLayoutParams(nameParams);
        // Measuring without constraints gives the name's natural width, which is used only for
        // contentWidth. Example at density 1 with no avatar, the clear button hidden and a 60 px
        // side slot: 2 + 15 + 0 + name width + 0 + 60 + 5.
        senderName.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        contentWidth += margin5 + startMargin + avatarOffset + senderName.getMeasuredWidth()
                + clearSize + rightPadding + clearMargin;

        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The body frame stops at rightEnd so the summary text stays clear of the side element;
        // the title frame has no such end margin.
        bodyParams.setMarginEnd(rightEnd);
        bodyParams.setMarginStart(startMargin);
        bodyParams.topMargin = space10;
        bodyContainer.setLayoutParams(bodyParams);

        int thumbStart = 0;
        // A visible icon moves the text start to senderPadding * 2 + 20 dp, for example 24 px at
        // density 1 with an avatar, or 20 px without one. A hidden icon gets a zero-size box, and
        // the text starts at 0.
        if (thumbnail != null) {
            if (thumbnail.getVisibility() == View.VISIBLE) {
                thumbStart = senderPadding * 2 + iconSize;
            } else {
                thumbIcon = 0;
                senderPadding = 0;
            }
            FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(thumbIcon, thumbIcon);
            thumbParams.setMarginStart(senderPadding);
            thumbParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            thumbnail.setLayoutParams(thumbParams);
        }
        FrameLayout.LayoutParams bodyTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bodyTextParams.setMarginStart(thumbStart);
        // In preview mode the text also ends rightPadding + 8 dp short of the end.
        if (previewMode) {
            bodyTextParams.setMarginEnd(rightPadding + dpToPx(8));
        }
        // A wrapped two-line summary gets a 5 dp top gap. getLineCount returns 0 until the
        // TextView has a layout, so before that no gap is added.
        if (bodyText.getLineCount() > 1) {
            bodyTextParams.topMargin = dpToPx(5);
        }
        bodyText.setLayoutParams(bodyTextParams);

        FrameLayout.LayoutParams sepParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        sepParams.gravity = Gravity.BOTTOM;
        separatorView.setLayoutParams(sepParams);

        // Replaces this cell's own params with match-parent in both directions on every pass.
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the plain background now and stores the color for the rounded bubble that
     * applyBubbleBackground draws later.
     */
    public void setReplySkin(int color) {
        setBackgroundColor(color);
        replySkinColor = color;
    }

    /**
     * Corner radii are listed top-left, top-right, bottom-right, bottom-left, as x/y pairs, and
     * displayInLeft receives the replied message's getIsSender value. When it is true in LTR,
     * bottom-right is small and top-right follows innerRadius; in RTL, bottom-left is small and
     * both right corners follow innerRadius. Otherwise every corner is 15 dp except bottom-left in
     * LTR or bottom-right in RTL, which is 4 dp.
     */
    public void applyBubbleBackground(boolean displayInLeft) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(replySkinColor);
        int largeRadius = dpToPx(15);
        int smallRadius = dpToPx(4);
        int innerRadius = hasLinkImage ? smallRadius : largeRadius;
        if (displayInLeft) {
            if (isRtlLayout()) {
                drawable.setCornerRadii(new float[]{
                        largeRadius, largeRadius,
                        (float) innerRadius, (float) innerRadius,
                        (float) innerRadius, (float) innerRadius,
                        (float) smallRadius, (float) smallRadius
                });
            } else {
                drawable.setCornerRadii(new float[]{
                        largeRadius, largeRadius,
                        (float) innerRadius, (float) innerRadius,
                        (float) smallRadius, (float) smallRadius,
                        largeRadius, largeRadius
                });
            }
        } else if (isRtlLayout()) {
            drawable.setCornerRadii(new float[]{
                    largeRadius, largeRadius,
                    largeRadius, largeRadius,
                    (float) smallRadius, (float) smallRadius,
                    largeRadius, largeRadius
            });
        } else {
            drawable.setCornerRadii(new float[]{
                    largeRadius, largeRadius,
                    largeRadius, largeRadius,
                    largeRadius, largeRadius,
                    (float) smallRadius, (float) smallRadius
            });
        }
        setBackground(drawable);
    }

    /**
     * Unwraps the UI model and binds its stored database message in non-preview mode.
     */
    public void setMessage(com.ixnenex.octochat.model.Message message) {
        bindMessage(message, false, null);
    }

    /**
     * Binds a database message in non-preview mode with no dismiss listener.
     */
    public void setMessage(Message message) {
        setMessage(message, false, null);
    }

    /**
     * Does nothing when the message or its database message is null, leaving the previous binding
     * on screen.
     */
    public void bindMessage(com.ixnenex.octochat.model.Message message, boolean previewMode, OnReplyDismissListener dismissListener) {
        if (message != null && message.getOriginalDbMessage() != null) {
            this.setMessage(message.getOriginalDbMessage(), previewMode, dismissListener);
        }
    }

    /**
     * Main bind. The order matters: leftover views are reset first, then the message to show is
     * resolved, then the sender and body are filled, and layoutViews runs last so that the new
     * visibilities and thumbHeight take effect. If no message can be resolved, the cell keeps its
     * reset state without a new layout pass.
     */
    public void setMessage(com.ixnenex.model.Message m, boolean previewMode, OnReplyDismissListener onDismiss) {
        if (thumbnail != null) {
            thumbnail.setVisibility(View.VISIBLE);
        }
        if (eventBadge != null) {
            eventBadge.hide();
        }
        if (eventView != null) {
            eventView.hide();
        }
        message = m;
        this.previewMode = previewMode;
        hideMapViews();
        hideEventView();
        titleContainer.setVisibility(View.VISIBLE);
        bodyText.setVisibility(View.VISIBLE);

        com.ixnenex.model.Message repliedMessage = null;
        JSONObject json = MessageBodyHelper.parseBody(m);
        JSONObject payment = json.optJSONObject("payment_message");
        JSONObject event = json.optJSONObject("event_message");
        String replyTo;

        // A preview shows m itself with the clear button and uses m's own id as replyId. A
        // non-preview message that replies to nothing clears replyId and leaves repliedMessage
        // null, so the filling block below is skipped.
        if (previewMode || m.getReplyTo() == null) {
            if (previewMode) {
                clearButton.setVisibility(View.VISIBLE);
                dismissListener = onDismiss;
                replyId = m.getMid();
                repliedMessage = m;
            } else {
                replyId = null;
            }
        } else {
            replyTo = m.getReplyTo();
            // If the original is missing locally, an event message falls back to itself. Otherwise
            // embedded event JSON yields a rebuilt event message. Failing that, embedded payment
            // JSON yields a rebuilt payment message, or the message itself when it already is a
            // payment message. Anything else leaves repliedMessage null. m.getMsgType must be
            // non-null here.
            repliedMessage = DatabaseHub.messageRepository.findMessageById(replyTo);
            if (repliedMessage == null) {
                if (!m.getMsgType().equalsIgnoreCase("event_message")) {
                    if (event != null) {
                        repliedMessage = createEventMessage(m, event);
                    } else if (payment != null) {
                        if (!m.getMsgType().equalsIgnoreCase("payment_message")) {
                            repliedMessage = createPaymentMessage(m, payment);
                        } else {
                            repliedMessage = m;
                        }
                    }
                } else {
                    repliedMessage = m;
                }
            }
            // Replies shown in the conversation cannot be dismissed, so the button is hidden and
            // the listener dropped.
            clearButton.hide();
            this.dismissListener = null;
            replyId = replyTo;
        }

        JSONObject mJson = MessageBodyHelper.parseBody(repliedMessage);
        if (repliedMessage != null) {
            // hasLinkImage must be settled before applyBubbleBackground, which reads it to pick
            // the inner corner radius.
            hasLinkImage = false;
            String type = repliedMessage.getMsgType();
            if ("text".equals(type) && mJson != null) {
                String linkImage = mJson.optString("link_image");
                if (!linkImage.isEmpty()) {
                    hasLinkImage = true;
                }
            }

            applyBubbleBackground(repliedMessage.getIsSender());
            // The media source prefers the recorded local path and falls back to the remote file
            // URL when that path is null or empty.
            String localPath = MessageBodyHelper.getLocalPath(repliedMessage, mJson);

            if (localPath == null || localPath.isEmpty()) {
                localPath = MessageBodyHelper.getFileUrl(repliedMessage, mJson);
            }

            Contact contact = null;
            // Our own messages use our own contact; for other messages the sender is resolved from
            // the message.
            if (repliedMessage.getIsSender()) {
                contact = ChatContactManager.getInstance().getOwnContact();
            } else {
                contact = MessageBodyHelper.resolveSender(repliedMessage);
            }
            boolean showAvatar = false;
            // Group chat replies get an avatar, which shows the generic user icon as its image
            // before a picture is loaded below.
            if (repliedMessage.getChatType() != null
                    && repliedMessage.getChatType().equalsIgnoreCase("groupchat")) {
                ensureAvatar();
                avatar.setImageResource(ThemeHelper.getThemedIcon("user"));
                avatar.setVisibility(View.VISIBLE);
                showAvatar = true;
            } else if (avatar != null) {
                avatar.setVisibility(View.GONE);
            }

            // A missing contact, or one that is the current user, is labeled with the localized
            // "you" and, in groups, shows our own profile picture.
            if (contact == null || ChatContactManager.getInstance().isCurrentUser(contact)) {
                if (showAvatar) {
                    String profilePic = Core.INSTANCE.getCurrentProfilePic();
                    avatar.setVisibility(View.VISIBLE);
                    ImageLoader.loadWithPlaceholderOverride(profilePic,
                            ThemeHelper.getThemedIcon("user"), avatar);
                }
                senderName.setText(localize("you"));
            } else {
                if (showAvatar) {
                    String pic = contact.getPictureUrl();
                    avatar.setVisibility(View.VISIBLE);
                    ImageLoader.loadWithPlaceholderOverride(pic,
                            ThemeHelper.getThemedIcon("user"), avatar);
                }
                // Falls back to the contact manager's name lookup by phone number and id when the
                // display name is empty.
                String senderText = ContactDisplay.getDisplayName(contact);
                if (StringHelper.isNullOrEmptyString(senderText)) {
                    senderText = ChatContactManager.getInstance().getDisplayName(contact.getPhoneNumber(), contact.getId());
                }

                // The reply counts as coming from the same chat when there is no outer message,
                // the original has no chat user, or the two chat users match ignoring case.
                boolean isSameChat = m == null
                        || repliedMessage.getChatUser() == null
                        || repliedMessage.getChatUser().equalsIgnoreCase(m.getChatUser());
                // Add the group name when the reply comes from another chat or is shown in a one-to-one chat
                if (!isSameChat || chatModel != null && !chatModel.isGroup() && showAvatar) {
                    // A known recent chat that maps to a group appends " ~ " and the group name
                    // and is kept as replyChat. A known non-group chat adds nothing. An unknown
                    // chat appends " ~ " and the localized "group" label.
                    Recent recent = DatabaseHub.recentChatManager.findRecent(repliedMessage.getChatUser());
                    if (recent != null) {
                        AChat chat = ChatMapper.chatFromRecent(recent);
                        ChatModel chatModel = new ChatModel();
                        chatModel.mChat = chat;
                        if (chat != null && chatModel.isGroup()) {
                            replyChat = chat;
                            String separator = " " + "~" + " ";
                            senderText = senderText + separator + chatModel.getGroupName();
                        }
                    } else {
                        senderText = senderText + " " + "~" + " " + localize("group");
                    }
                }

                if (isRtlLayout()) {
                    senderText = CommonUtils.addLtrMark(senderText);
                }
                senderName.setText(senderText);
            }
            // Deleted originals show only the localized deleted label, with both image slots
            // hidden.
            if (repliedMessage.isMarkDeleted()) {
                if (thumbnail != null) {
                    thumbnail.setVisibility(View.GONE);
                }
                hideMediaThumb();
                bodyText.setText(localize("message_deleted"));
                layoutViews();
            } else {

                // An untyped message stops here without a layout pass.
                if (type == null) return;
                // The media thumbnail is shown first, and each case without a side image hides it
                // again.
                showMediaThumb();
                switch (type) {
                    case "text":
                        // Text has no type icon. A link image switches the body to at most two
                        // lines next to a 60 dp unrounded square; without one, the body returns to
                        // a single line.
                        if (thumbnail != null) thumbnail.setVisibility(View.GONE);

                        String linkImg = mJson.optString("link_image");
                        if (!StringHelper.isNullOrEmptyString(linkImg)) {
                            ensureMediaThumb(false);
                            thumbHeight = 60;
                            bodyText.setSingleLine(false);
                            bodyText.setMaxLines(2);
                            ImageLoader.loadWithEmptySignature(linkImg, mediaThumb);
                        } else {
                            bodyText.setMaxLines(1);
                            bodyText.setSingleLine(true);
                            hideMediaThumb();
                        }
                        bodyText.setEllipsize(TextUtils.TruncateAt.END);
                        // Mentions are rebuilt from the raw message text together with the tag
                        // lists stored in the body JSON.
                        bodyText.setText(MentionParser.buildMentionText(mJson.optString("message"),
                                MessageBodyHelper.parseTags(mJson), MessageBodyHelper.parseServerTagNames(mJson), null));
                        break;

                    case "image":
                        ensureThumbnail();
                        ensureRoundedMediaThumb();
                        // A local path that ImageLoader accepts as a GIF switches the icon and
                        // label to the GIF ones; a null path or a non-GIF path gets the photo
                        // ones. The side image loads from localPath, which may already be the
                        // remote URL.
                        if (localPath == null || !ImageLoader.isGifAccessible(localPath)) {
                            thumbnail.setImageResource(ThemeHelper.getThemedIcon("reply_camera"));
                            bodyText.setText(localize("photo"));
                        } else {
                            thumbnail.setImageResource(ThemeHelper.getThemedIcon("reply_gif"));
                            bodyText.setText(localize("gif"));
                        }
                        ImageLoader.loadWithEmptySignature(localPath, mediaThumb);
                        break;

                    case "video":
                        ensureThumbnail();
                        ensureRoundedMediaThumb();
                        thumbnail.setImageResource(ThemeHelper.getThemedIcon("video_call_round"));
                        bodyText.setText(localize("video"));
                        ImageLoader.loadWithEmptySignature(localPath, mediaThumb);
                        break;

                    case "sticker":
                        ensureThumbnail();
                        ensureRoundedMediaThumb();
                        String fileName = repliedMessage.getFileName();
                        // The stored path is used only if it is non-empty and, when a file name is
                        // known, ends with that name; otherwise the URL is resolved from the file
                        // name. For example, localPath "/a/x.webp" with fileName "y.webp" loads
                        // the resolved URL for "y.webp".
                        boolean needsUrl = localPath == null || localPath.isEmpty()
                                || fileName != null && !localPath.endsWith(fileName);
                        String stickerPath = needsUrl ? ApiUrls.resolveStickersUrl(fileName) : localPath;
                        thumbnail.setImageResource(ThemeHelper.getThemedIcon("sticker_gray"));
                        bodyText.setText(localize("sticker"));
                        ImageLoader.loadWithEmptySignature(stickerPath, mediaThumb);
                        break;

                    case "action_link_message":
                        // The side image is a message URL built from action_link_image. With no
                        // image, the loader receives the empty string.
                        String actionLinkImage = "";
                        if (mJson != null) {
                            JSONObject actionLink = mJson.optJSONObject("action_link_message");
                            if (actionLink != null && !StringUtils.isNullOrEmpty(actionLink.optString("action_link_image"))) {
                                actionLinkImage = MediaTransfer.buildMessageUrl(m, actionLink.optString("action_link_image"));
                            }
                        }
                        ensureThumbnail();
                        ensureRoundedMediaThumb();
                        thumbnail.setImageResource(ThemeHelper.getThemedIcon("gochat_link_no_back"));
                        bodyText.setText(localize("action_link"));
                        ImageLoader.loadWithEmptySignature(actionLinkImage, mediaThumb);
                        break;

                    case "audio":
                        ensureThumbnail();
                        hideMediaThumb();
                        JSONObject mediaJson = mJson.optJSONObject("media");
                        // The isFromGallery flag in the media object selects the music-file icon;
                        // otherwise the voice-note icon is used. Audio has no side image.
                        boolean isMusic = mediaJson != null && mediaJson.optBoolean("isFromGallery");
                        if (isMusic) {
                            thumbnail.setImageResource(ThemeHelper.getThemedIcon("reply_music_file"));
                        } else {
                            thumbnail.setImageResource(ThemeHelper.getThemedIcon("reply_voice_note"));
                        }
                        bodyText.setText(localize("audio"));
                        break;

                    case "contact":
                        ensureThumbnail();
                        hideMediaThumb();
                        thumbnail.setImageResource(ThemeHelper.getThemedIcon("reply_contact"));
                        if (mJson != null) {
                            JSONObject contactObj = mJson.optJSONObject("contact");
                            JSONArray contacts = mJson.optJSONArray("contacts");
                            // A single contact object takes precedence; otherwise the first entry
                            // of the contacts array is used. With three contacts in the array, the
                            // first name is followed by " + " and the plus_more text with $count
                            // set to 2.
                            if (contactObj == null && contacts != null && contacts.length() > 0) {
                                contactObj = contacts.optJSONObject(0);
                            }
                            if (contactObj != null) {
                                String contactPicker = MessageBodyHelper.getContactName(contactObj);
                                if (contactPicker != null && !contactPicker.isEmpty() && contacts != null && contacts.length() > 1) {
                                    int more = contacts.length();
                                    String moreInfo = localize("plus_more").replace("$count", CommonUtils.formatInt(more - 1));
                                    contactPicker = contactPicker + " + " + moreInfo;
                                }
                                bodyText.setText(contactPicker);
                                bodyText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            }
                        }
                        break;

                    case "file":
                        ensureThumbnail();
                        hideMediaThumb();
                        thumbnail.setImageResource(ThemeHelper.getThemedIcon("reply_document"));
                        // Uses the stored file name, or the localized "file" label when it is null
                        // or empty.
                        String name = MessageBodyHelper.getFileName(repliedMessage, mJson);
                        if (name == null || name.isEmpty()) {
                            name = localize("file");
                        }
                        bodyText.setText(name);
                        break;

                    case "location":
                        // The map slot is always shown for a location, but a pin is loaded only
                        // when location JSON is present; otherwise the label stays the localized
                        // "location".
                        ensureThumbnail();
                        ensureMapView();
                        hideMediaThumb();
                        thumbnail.setImageResource(ThemeHelper.getThemedIcon("reply_location"));
                        JSONObject loc = MessageBodyHelper.getLocation(mJson);
                        String locationText = localize("location");
                        if (loc != null) {
                            double lng = loc.optDouble("longitude");
                            double lat = loc.optDouble("latitude");
                            // A stored place name takes precedence. Otherwise getLocationName is
                            // asked for a name from the coordinates, then the localized label is
                            // used. Literal "null," and "null" pieces are then removed, so "null,
                            // Main Street" becomes " Main Street".
                            locationText = loc.optString("name");
                            if (locationText == null || locationText.isEmpty()) {
                                locationText = getLocationName(lng, lat);
                                if (locationText == null || locationText.isEmpty()) {
                                    locationText = localize("location");
                                }
                                locationText = locationText
                                        .replace("null,", "")
                                        .replace("null", "");
                            }
                            // Coordinates are packed as longitude then latitude; the loaders read
                            // index 1 as latitude when building LatLng.
                            loadMap(new double[]{lng, lat});
                        }
                        bodyText.setText(locationText);
                        break;

                    case "payment_message":
                        ensureThumbnail();
                        hideMediaThumb();
                        // The aed_amount_type template gets $amount from the formatted amount and
                        // $type from the payment text, with every occurrence replaced. A DECLINED
                        // or PAYED status swaps the type text for the payment_requested label.
                        JSONObject paymentPart = mJson.optJSONObject("payment_message");
                        if (paymentPart != null) {
                            String paymentStatus = paymentPart.optString("payment_status");
                            String type2 = ChatMessageManager.getInstance()
                                    .getMessagePaymentText(repliedMessage,
                                            paymentPart.optString("payment_type"));
                            if (paymentStatus != null
                                    && (paymentStatus.equalsIgnoreCase("DECLINED")
                                    || paymentStatus.equalsIgnoreCase("PAYED"))) {
                                type2 = localize("payment_requested");
                            }
                            double value = paymentPart.optDouble("payment_amount");
                            String template = localize("aed_amount_type");
                            String amount = CommonUtils.formatLocationValue(value);
                            String out = template.replace("$amount", amount);
                            bodyText.setText(out.replace("$type", type2));
                        }
                        thumbnail.setImageResource(ThemeHelper.getThemedIcon("payment_reply_icon"));
                        break;

                    case "event_message":
                        // In preview, the whole cell becomes the event card: the title, body text,
                        // icon, side image and clear button are all hidden. In the conversation, a
                        // date badge takes the side slot instead.
                        if (previewMode) {
                            clearButton.hide();
                            titleContainer.setVisibility(View.GONE);
                            if (thumbnail != null) thumbnail.setVisibility(View.GONE);
                            bodyText.setVisibility(View.GONE);
                            hideMediaThumb();
                            ensureEventView();
                            eventView.show();
                            eventView.setMessage(repliedMessage);
                        } else {
                            ensureThumbnail();
                            hideMediaThumb();
                            ensureEventBadge();
                            eventBadge.show();
                            thumbnail.setImageResource(ThemeHelper.getThemedIcon("event_indicator"));
                            if (mJson != null && mJson.has("event_message")) {
                                JSONObject eventObj = mJson.optJSONObject("event_message");
                                if (eventObj != null) {
                                    String title = eventObj.optString("event_name");
                                    if (title != null) bodyText.setText(title);
                                    // The badge gets text only when both dates parse to positive
                                    // values. The same month and day gives "today" or, for
                                    // example, 05 then a line break then Mar. The same month with
                                    // different days gives, for example, 05-09 then a line break
                                    // then Mar. Different months give, for example, 28 Mar then a
                                    // line break then 02 Apr.
                                    long start = DateUtils2.parseToLong(eventObj.optString("start_date"));
                                    long end = DateUtils2.parseToLong(eventObj.optString("end_date"));
                                    if (start > 0 && end > 0) {
                                        Date startDate = new Date(start);
                                        Date endDate = new Date(end);
                                        String startMonth = DateUtils2.formatWithPattern(startDate, "MMM");
                                        String endMonth = DateUtils2.formatWithPattern(endDate, "MMM");
                                        if (startMonth.equalsIgnoreCase(endMonth)) {
                                            String startDay = DateUtils2.formatWithPattern(startDate, "dd");
                                            String endDay = DateUtils2.formatWithPattern(endDate, "dd");
                                            if (startDay.equalsIgnoreCase(endDay)) {
                                                if (DateFormatter.isToday(startDate)) {
                                                    eventBadge.setText(localize("today"));
                                                } else {
                                                    eventBadge.setText(DateUtils2.formatWithPattern(startDate, "dd\n") + startMonth);
                                                }
                                            } else {
                                                String tmp = DateUtils2.formatWithPattern(startDate, "dd-");
                                                eventBadge.setText(tmp + DateUtils2.formatWithPattern(endDate, "dd\n") + startMonth);
                                            }
                                        } else {
                                            eventBadge.setText(DateUtils2.formatWithPattern(startDate, "dd ") + startMonth
                                                    + "\n" + DateUtils2.formatWithPattern(endDate, "dd ") + endMonth);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Each typed bind that gets this far ends with a layout pass, so sizes match the
                // views just shown or hidden.
                layoutViews();
            }
        }
    }

    /**
     * Routes to the same map kind that ensureMapView created, using the same
     * ApiUrls.featureEnabled check, so ensureMapView must run first.
     */
    private void loadMap(double[] coordinates) {
        if (ApiUrls.featureEnabled) {
            loadHuaweiMap(coordinates);
        } else {
            loadGoogleMap(coordinates);
        }
    }

    /**
     * coordinates are [longitude, latitude]. The async callback stores the map, turns off zoom
     * controls and all gestures, drops a pin at zoom 15 and resumes the view. Returning true from
     * the marker click listener consumes the tap, so the map's default marker behavior does not
     * run.
     */
    private void loadGoogleMap(double[] coordinates) {
        if (coordinates == null) {
            return;
        }

        googleMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap map) {
                googleMap = map;
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                if (coordinates != null && coordinates.length == 2) {
                    LatLng latLng = new LatLng(coordinates[1], coordinates[0]);
                    googleMap.addMarker(new MarkerOptions().position(latLng));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
                    googleMapView.onResume();
                }

                googleMap.setOnMapClickListener(null);
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
                        return true;
                    }
                });
                googleMap.setOnMarkerDragListener(null);
                googleMap.setOnCameraMoveListener(null);
            }
        });

        // When a map from an earlier bind is already held, the pin and camera are also applied at
        // once, without waiting for the callback.
        if (googleMap != null) {
            LatLng latLng = new LatLng(coordinates[1], coordinates[0]);
            googleMap.addMarker(new MarkerOptions().position(latLng));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
            googleMapView.onResume();
        }
    }

    /**
     * Huawei counterpart of loadGoogleMap, with the same coordinate order, gesture lock, zoom
     * level and marker tap handling.
     */
    private void loadHuaweiMap(double[] coordinates) {
        if (coordinates == null) {
            return;
        }

        huaweiMapView.getMapAsync(new com.huawei.hms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull HuaweiMap map) {
                huaweiMap = map;
                huaweiMap.getUiSettings().setZoomControlsEnabled(false);
                huaweiMap.getUiSettings().setZoomGesturesEnabled(false);
                huaweiMap.getUiSettings().setScrollGesturesEnabled(false);
                huaweiMap.getUiSettings().setAllGesturesEnabled(false);
                if (coordinates != null && coordinates.length == 2) {
                    com.huawei.hms.maps.model.LatLng latLng =
                            new com.huawei.hms.maps.model.LatLng(coordinates[1], coordinates[0]);
                    huaweiMap.addMarker(new com.huawei.hms.maps.model.MarkerOptions().position(latLng));
                    huaweiMap.moveCamera(com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
                    huaweiMapView.onResume();
                }
                huaweiMap.setOnMapClickListener(null);

                huaweiMap.setOnMarkerClickListener(new HuaweiMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull com.huawei.hms.maps.model.Marker marker) {
                        return true;
                    }
                });
                huaweiMap.setOnMarkerDragListener(null);
                huaweiMap.setOnCameraMoveListener(null);
            }
        });

        if (huaweiMap != null) {
            com.huawei.hms.maps.model.LatLng latLng =
                    new com.huawei.hms.maps.model.LatLng(coordinates[1], coordinates[0]);
            huaweiMap.addMarker(new com.huawei.hms.maps.model.MarkerOptions().position(latLng));
            huaweiMap.moveCamera(com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
            huaweiMapView.onResume();
        }
    }

    public void setSeparatorVisible(boolean visible) {
        if (visible) {
            separatorView.setVisibility(View.VISIBLE);
        } else {
            separatorView.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves indent at 0, so layoutViews uses the 15 dp default start margin.
     */
    public ReplyMessageCell(@NonNull Context context) {
        super(context);
    }

    /**
     * indent is stored before initContext runs because initContext ends in layoutViews, which
     * reads it.
     */
    public ReplyMessageCell(@NonNull Context context, int startMargin) {
        super(context);
        indent = startMargin;
        initContext(context);
    }

    /**
     * Returns the message passed to the last bind, which may differ from the replied-to original
     * shown in the cell.
     */
    public Message getMessage() {
        return message;
    }

    public AChat getReplyChat() {
        return replyChat;
    }

    public String getReplyID() {
        return replyId;
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void show() {
        super.show();
    }

}
