/*
 * Shows one chat event as a scrolling screen: a cover image with a rounded card laid over its
 * lower edge, holding the event header, attendee counts, rows for calendar, share and delete, and
 * three RSVP buttons. The event arrives either as a chat Message, whose body yields an
 * EventMessageModel, or directly as a model. setEventMessageModel repaints the card from that
 * model, and loadEventDetails then fetches the server copy, writes it to the events database and
 * to the stored message bodies, and repaints again on the main thread. RSVP taps edit the model's
 * three attendee lists in place, highlight the chosen button and send the new status; on success
 * the server's lists replace the local ones. As a messages observer the view also reloads or
 * rewrites the model when a matching event message is updated, and it announces pending user
 * updates for the event that are stored in preferences.
 */
package com.ixnenex.octochat.views.chat.events;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.call2.ContactApi;
import app.call2.MediaTransfer;
import app.callback.CompletionCallback;
import app.util.CommonUtils;
import app.contacts3.DatabaseHub;
import app.contacts3.EventsDatabaseManager;
import app.contacts3.MessageRepository;
import app.events2.LocalNotifier;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.listener.PermissionCallback;
import app.chat.send.ChatController;
import app.call.RpcManager;
import app.core.DbUtils;
import app.config.ThemeHelper;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.ImageMessageView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.ui.models.LocationMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailView extends NavBarMenuView implements Core.MessagesObserver {
    /**
     * Event message id that onDeleteMessageReceived compares, ignoring case, with deleted event
     * messages. On a match a toast is shown and observeChatList is called with the event's group
     * chat.
     */
    public String pendingMessageId;

    protected ChatModel chatModel;
    /**
     * Chat message carrying the event, if any. When it is set, openAttendeesList, confirmDelete
     * and getEventGroupID use it ahead of eventModel, and shareEvent builds one when it is
     * missing.
     */
    protected Message message;
    /**
     * Event state shown on screen. loadEventDetails and matched message updates replace it as a
     * whole, while handleRsvpSelection edits its attendee lists in place.
     */
    protected EventMessageModel eventModel;
    /**
     * Handed on unchanged to the cancel and edit views opened from this screen.
     */
    public EventCreateView.EventCreateListener listener;

    protected ScrollView scrollView;
    protected FrameLayout contentLayout;
    protected ImageView coverImage;
    protected LinearLayout contentContainer;
    protected EventInfoView headerView;
    protected LinearLayout attendeesContainer;
    protected LabelView attendeesTitle;
    protected LabelView attendeesList;
    protected LinearLayout organiserContainer;
    protected LabelView organiserTitle;
    protected LabelView organiserMessage;
    protected LabeledButton calendarButton;
    protected LabeledButton shareButton;
    protected LabeledButton deleteButton;
    protected LinearLayout rsvpButtons;
    protected LabeledButton goingButton;
    protected LabeledButton cannotGoButton;
    protected LabeledButton maybeButton;
    /**
     * One drawable serves as the background of both headerView and contentContainer, so the
     * setColor call in applyTheme recolors both at once.
     */
    protected GradientDrawable cornerBackground;

    protected LabelView canceledTitleView;
    protected ContactsPermissionView canceledPlaceholder;

    /**
     * Stored event record set through setDBEvent. shareEvent prefers it to a database lookup, and
     * confirmDelete passes it to the cancel view.
     */
    protected Event event;
    protected boolean isCancelled;
    /**
     * True between viewWillAppear and viewWillDisappear. It decides whether processPendingUpdates
     * runs after a matched message update.
     */
    protected boolean isVisible;
    /**
     * Handle of the in-flight request from sendRsvp or loadEventDetails. The response callback
     * clears it, and cancelLoading or a new loadEventDetails call cancels it.
     */
    protected RequestHandle pendingRequest;
    /**
     * Set in setEventMessageModel when the creator's username is the current user according to
     * isCurrentUserId.
     */
    protected boolean creatorIsContact;

    public EventDetailView(@NonNull Context context) {
        super(context);
    }

    public void setDBEvent(Event event){
        this.event = event;
    }

    /**
     * Builds every child view once and wires up the taps. The sections are created detached; only
     * rebuildLayout puts them into contentContainer. applyTheme, rebuildLayout and
     * applyLayoutParams run last because each of them touches views created above.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Scroll container
        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new FrameLayout(context);
        scrollView.addView(contentLayout);

        // Cover image (no radius)
        coverImage = new ImageView(context);
        // CENTER_CROP fills the fixed cover height set in applyLayoutParams and crops whatever
        // does not fit.
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        contentLayout.addView(coverImage);

        // Content container
        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(contentContainer);

        headerView = new EventInfoView(context);
        // This white is replaced at once by setBackground below, which gives the header the shared
        // rounded drawable.
        headerView.setBackgroundColor(Color.WHITE);

        // Both gradient colors are overwritten by setColor in applyTheme, so the card ends up in
        // the theme's app_bg color.
        cornerBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.WHITE, Color.WHITE}
        );
        cornerBackground.setShape(GradientDrawable.RECTANGLE);
        int radiusPx = dpToPx(25);
        // Only the top corners get the 25dp radius, where the card overlaps the cover. The square
        // bottom corners meet the sections below.
        cornerBackground.setCornerRadii(new float[]{
                radiusPx, radiusPx, // top-left
                radiusPx, radiusPx, // top-right
                0, 0,               // bottom-right
                0, 0                // bottom-left
        });
        headerView.setBackground(cornerBackground);
        contentContainer.setBackground(cornerBackground);

        // Attendees
        attendeesContainer = new LinearLayout(context);
        attendeesContainer.setOrientation(LinearLayout.VERTICAL);

        attendeesTitle = new LabelView(context);
        attendeesTitle.setText(localize("attendees"));
        attendeesContainer.addView(attendeesTitle);
        setLineHeight(attendeesTitle.getLabel(), 22);
        attendeesTitle.getLabel().setLetterSpacing(0.01f);

        attendeesList = new LabelView(context);
        attendeesList.getLabel().setSingleLine(false);
        attendeesContainer.addView(attendeesList);
        setLineHeight(attendeesList.getLabel(), 24);
        attendeesList.getLabel().setLetterSpacing(0.03f);
        // Tapping the counts line opens the full attendance screen.
        attendeesList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttendeesList();
            }
        });

        // Organiser
        organiserContainer = new LinearLayout(context);
        organiserContainer.setOrientation(LinearLayout.VERTICAL);
        organiserContainer.setBackgroundColor(Color.WHITE);

        organiserTitle = new LabelView(context);
        organiserTitle.setText(localize("message_from_organiser"));
        organiserContainer.addView(organiserTitle);
        setLineHeight(organiserTitle.getLabel(), 16);
        organiserTitle.getLabel().setLetterSpacing(0.03f);

        organiserMessage = new LabelView(context);
        organiserMessage.getLabel().setSingleLine(false);
        organiserContainer.addView(organiserMessage);
        setLineHeight(organiserMessage.getLabel(), 20);
        organiserMessage.getLabel().setLetterSpacing(0.01f);

        // Buttons
        calendarButton = new LabeledButton(context);
        calendarButton.addBottomLine(getSeparatorHeight(), dpToPx(16), getColor("separator_bottom"));
        calendarButton.setText(localize("add_to_calendar"));
        calendarButton.setOnTapListener((view) -> onCalendarTapped(view));
        calendarButton.getLabel().setLetterSpacing(0.01f);
        setLineHeight(calendarButton.getLabel(), 20);

        shareButton = new LabeledButton(context);
        shareButton.addBottomLine(getSeparatorHeight(), dpToPx(16), getColor("separator_bottom"));
        shareButton.setText(localize("share_event"));
        shareButton.setOnTapListener((view) -> onShareTapped(view));
        setLineHeight(shareButton.getLabel(), 20);
        shareButton.getLabel().setLetterSpacing(0.01f);

        deleteButton = new LabeledButton(context);
        deleteButton.addBottomLine(getSeparatorHeight(), dpToPx(16), getColor("separator_bottom"));
        deleteButton.setText(localize("delete_event"));
        deleteButton.setOnTapListener((view) -> onDeleteTapped(view));
        setLineHeight(deleteButton.getLabel(), 20);
        deleteButton.getLabel().setLetterSpacing(0.01f);

        // RSVP Buttons
        rsvpButtons = new LinearLayout(context);
        rsvpButtons.setOrientation(LinearLayout.HORIZONTAL);
        rsvpButtons.setGravity(Gravity.CENTER_HORIZONTAL);

        goingButton = new LabeledButton(context);
        goingButton.setText(localize("going").toUpperCase());
        goingButton.setOnTapListener((view) -> onGoingTapped(view));
        rsvpButtons.addView(goingButton);
        setLineHeight(goingButton.getLabel(), 20);
        goingButton.getLabel().setLetterSpacing(0.01f);

        cannotGoButton = new LabeledButton(context);
        cannotGoButton.setText(localize("cannot_go").toUpperCase());
        cannotGoButton.setOnTapListener((view) -> onCannotGoTapped(view));
        rsvpButtons.addView(cannotGoButton);
        setLineHeight(cannotGoButton.getLabel(), 20);
        cannotGoButton.getLabel().setLetterSpacing(0.01f);

        maybeButton = new LabeledButton(context);
        maybeButton.setText(localize("maybe").toUpperCase());
        maybeButton.setOnTapListener((view) -> onMaybeTapped(view));
        rsvpButtons.addView(maybeButton);
        setLineHeight(maybeButton.getLabel(), 20);
        maybeButton.getLabel().setLetterSpacing(0.01f);

        // The RSVP buttons get fixed widths of 68, 88 and 71dp in applyLayoutParams. In
        // right-to-left layouts their labels are set to 13dip text.
        if (isRtlLayout()) {
            final float fontSize = 13;
            goingButton.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            cannotGoButton.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            maybeButton.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }

        // Canceled state
        canceledTitleView = new LabelView(context);
        canceledTitleView.getLabel().setSingleLine(false);
        setLineHeight(canceledTitleView.getLabel(), 28);

        // The canceled illustration is a 247dp square. applyLayoutParams later measures the
        // placeholder to size its bottom margin.
        final int height = dpToPx(247);
        canceledPlaceholder = new ContactsPermissionView(context);
        canceledPlaceholder.setTitleDescription(localize("event_has_been_canceled"), localize("it_is_no_longer_available"));
        canceledPlaceholder.setTitleTopMargin(dpToPx(32));
        canceledPlaceholder.setIllustrationSize(height, height);
        canceledPlaceholder.getDescriptionLabel().setLetterSpacing(0.02f);
        // Of the placeholder, only the title, description and illustration stay visible.
        canceledPlaceholder.button.hide();

        // applyTheme must come before applyLayoutParams because the theme sets the placeholder
        // illustration, and applyLayoutParams measures the placeholder.
        applyTheme();
        rebuildLayout();
        applyLayoutParams();
    }

    /**
     * Sizes and places every view relative to the screen. The cover takes 40% of
     * getScreenHeight(true), and the card starts 24dp above the bottom of the cover. For a 2000px
     * screen where dpToPx(24) is 72, the cover is 800px and the card's top margin is 728px, so the
     * rounded corners overlap the image by 72px. The local padding32 holds 16dp.
     */
    protected void applyLayoutParams() {
        int coverHeight = (int) (getScreenHeight(true) * 0.40);
        int padding32 = dpToPx(16);
        int padding24 = dpToPx(24);
        int buttonHeight = dpToPx(48);
        int rsvpHeight = dpToPx(68);

        // Scroll view
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        scrollView.setLayoutParams(scrollParams);

        // Content layout
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        contentLayout.setLayoutParams(contentParams);

        // Cover image
        FrameLayout.LayoutParams contentImageParams = new FrameLayout.LayoutParams(MATCH_PARENT, coverHeight);
        coverImage.setLayoutParams(contentImageParams);

        // Content container
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        containerParams.topMargin = coverHeight - padding24;
        contentContainer.setLayoutParams(containerParams);

        // Header
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headerView.setLayoutParams(headerParams);

        // Attendees section
        LinearLayout.LayoutParams attendeesParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        attendeesParams.topMargin = padding24;
        attendeesContainer.setLayoutParams(attendeesParams);
        organiserContainer.setLayoutParams(attendeesParams);

        LinearLayout.LayoutParams attendeesTitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        attendeesTitleParams.topMargin = padding32;
        attendeesTitle.setLayoutParams(attendeesTitleParams);
        attendeesTitle.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, padding32);

        LinearLayout.LayoutParams attendeesListParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        attendeesListParams.topMargin = dpToPx(20);
        // The gap under the counts line is half of 24dp, which is 12dp.
        attendeesListParams.bottomMargin = padding24 / 2;
        attendeesList.setLayoutParams(attendeesListParams);
        attendeesList.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, padding32);

        // Organiser section
        LinearLayout.LayoutParams organiserTitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        organiserTitleParams.topMargin = padding32 / 2;
        organiserTitle.setLayoutParams(organiserTitleParams);
        organiserTitle.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, padding32);

        LinearLayout.LayoutParams organiserMessageParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        organiserMessageParams.topMargin = padding32 / 4;
        organiserMessageParams.bottomMargin = padding32 / 2;
        organiserMessage.setLayoutParams(organiserMessageParams);
        organiserMessage.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, padding32);

        // Action buttons
        LinearLayout.LayoutParams shareButtonParams = new LinearLayout.LayoutParams(MATCH_PARENT, buttonHeight);
        shareButton.setLayoutParams(shareButtonParams);

        // calendarButton also gets this instance, so both rows are 48dp high with a 24dp top
        // margin. shareButton has its own params with no top margin, so it sits directly under the
        // calendar row.
        LinearLayout.LayoutParams deleteButtonParams = new LinearLayout.LayoutParams(MATCH_PARENT, buttonHeight);
        deleteButtonParams.topMargin = padding24;
        calendarButton.setLayoutParams(deleteButtonParams);
        deleteButton.setLayoutParams(deleteButtonParams);

        calendarButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, padding32);
        shareButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, padding32);
        deleteButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, padding32);

        // RSVP Buttons
        LinearLayout.LayoutParams rsvpParams = new LinearLayout.LayoutParams(MATCH_PARENT, rsvpHeight);
        rsvpParams.topMargin = padding24;
        rsvpButtons.setLayoutParams(rsvpParams);

        // Each RSVP button has a fixed width and a 36dp height inside the 68dp row. The second and
        // third buttons get an 8dp start margin, and the row's CENTER_HORIZONTAL gravity centers
        // the group.
        int buttonHeightRsvp = dpToPx(36);
        int going = dpToPx(68);
        int cannotGo = dpToPx(88);
        int maybe = dpToPx(71);

        LinearLayout.LayoutParams goingParams = new LinearLayout.LayoutParams(going, buttonHeightRsvp);
        goingParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        goingButton.setLayoutParams(goingParams);

        LinearLayout.LayoutParams cannotGoParams = new LinearLayout.LayoutParams(cannotGo, buttonHeightRsvp);
        cannotGoParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        cannotGoParams.setMarginStart(dpToPx(8));
        cannotGoButton.setLayoutParams(cannotGoParams);

        LinearLayout.LayoutParams maybeParams = new LinearLayout.LayoutParams(maybe, buttonHeightRsvp);
        maybeParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        maybeParams.setMarginStart(dpToPx(8));
        maybeButton.setLayoutParams(maybeParams);

        // Center the text inside buttons
        goingButton.setTextGravity(Gravity.CENTER);
        goingButton.getLabel().setGravity(Gravity.CENTER);
        cannotGoButton.setTextGravity(Gravity.CENTER);
        cannotGoButton.getLabel().setGravity(Gravity.CENTER);
        maybeButton.setTextGravity(Gravity.CENTER);
        maybeButton.getLabel().setGravity(Gravity.CENTER);

        // Canceled event
        LinearLayout.LayoutParams canceledParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        canceledParams.setMarginStart(padding32);
        canceledParams.setMarginEnd(padding32);
        canceledParams.topMargin = padding24;
        canceledTitleView.setLayoutParams(canceledParams);
        canceledTitleView.setTextGravity(Gravity.START);

        // Measures the placeholder in unspecified mode so that getMeasuredHeight below returns its
        // natural height before any layout pass.
        canceledPlaceholder.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        LinearLayout.LayoutParams canceledPlaceholderParams = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        canceledPlaceholderParams.topMargin = padding24 * 2;
        // The bottom margin fills the rest of the screen below the placeholder. With a 2000px
        // screen, an 800px cover, a 144px top margin and a 600px measured height, the margin is
        // 2000-800-144-600 = 456px. If the parts add up to more than the screen height, the margin
        // is negative.
        canceledPlaceholderParams.bottomMargin = getScreenHeight() - coverHeight - canceledPlaceholderParams.topMargin - canceledPlaceholder.getMeasuredHeight();
        canceledPlaceholder.setLayoutParams(canceledPlaceholderParams);
    }

    /**
     * Each action row forwards its tap to the matching action method.
     */
    private void onCalendarTapped(BaseView view) {
        addToCalendar();
    }

    private void onShareTapped(BaseView view) {
        shareEvent();
    }

    private void onDeleteTapped(BaseView view) {
        confirmDelete();
    }

    /**
     * All three RSVP buttons go through handleRsvpSelection, which tells them apart by comparing
     * the tapped view with each button field.
     */
    private void onGoingTapped(BaseView view) {
        handleRsvpSelection(view);
    }

    private void onCannotGoTapped(BaseView view) {
        handleRsvpSelection(view);
    }

    private void onMaybeTapped(BaseView view) {
        handleRsvpSelection(view);
    }

    /**
     * Opens the attendance screen and feeds it the message when one is known, otherwise the model.
     * With neither, the view is pushed without either being set.
     */
    protected void openAttendeesList() {
        EventAttendanceView attendanceView = new EventAttendanceView(getContext());

        if (message != null) {
            attendanceView.setMessage(message);
        } else if (eventModel != null) {
            attendanceView.setEventMessageModel(eventModel);
        }

        setNavigationViewItemState(attendanceView, true);
    }

    /**
     * Sends the chosen status and then reconciles the attendee lists with the reply. Nothing is
     * sent when there is no model. The three lists are captured when the call is made, in the
     * order going, not going, maybe. They are passed on as lists[0], lists[2], lists[1] so that
     * they match the going, maybe, not going parameters of handleRsvpResponse.
     */
    private void sendRsvp(String eventId, final int attendingStatus) {
        if (this.eventModel == null) return;
        final List<String>[] lists = new List[]{this.eventModel.getGoingUsers()
                , this.eventModel.getNotGoingUsers()
                , this.eventModel.getMaybeGoingUsers()
        };
        // The callback clears pendingRequest and moves all model and UI work to the main thread.
        this.pendingRequest = ServiceManager.getInstance().notificationManager.respondToEvent(eventId, attendingStatus, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                pendingRequest = null;
                postToMainThread(() -> handleRsvpResponse(response, lists[0], lists[2], lists[1]));
            }

            private void handleRsvpResponse(final JSONObject response, final List<String> goingUsers,
                                            final List<String> maybeGoingUsers,
                                            final List<String> notGoingUsers) {
                // A reply counts as success when it is non-null and its "error" field is absent or
                // false. For example, {} and {"error":false} succeed, while {"error":true} and a
                // null reply fail.
                boolean success = response != null && (!response.has("error") || !response.optBoolean("error"));
                if (success) {
                    // The "rsvp" field is read as a JSON string. When it parses, the server's
                    // confirmed, not_coming and maybe arrays replace the model's lists; otherwise
                    // the lists captured before the request are set back.
                    final JSONObject rsvp = JsonUtils.parseJsonObject(response.optString("rsvp"));
                    if (rsvp != null) {
                        JSONArray confirmed = rsvp.optJSONArray("confirmed");
                        JSONArray not_coming = rsvp.optJSONArray("not_coming");
                        JSONArray maybe = rsvp.optJSONArray("maybe");

                        eventModel.setGoingUsers(confirmed);
                        eventModel.setMaybeGoingUsers(maybe);
                        eventModel.setNotGoingUsers(not_coming);
                    } else {
                        eventModel.setGoingUsers(goingUsers);
                        eventModel.setMaybeGoingUsers(maybeGoingUsers);
                        eventModel.setNotGoingUsers(notGoingUsers);
                    }
                    LoaderPopupView.getInstance().hide();
                    ChatView chatView = ChatContactManager.getInstance().chatView;
                    // The event type changes to "event_attendance" only when a chat view is open,
                    // and then the update is sent to it. The same model object is stored and
                    // counted below in either case.
                    if (chatView != null) {
                        eventModel.setEventType("event_attendance");
                        chatView.sendEventUpdate(eventModel, false);
                    }
                    EventsDatabaseManager eventsDatabaseManager = DatabaseHub.eventsDatabaseManager;
                    // With no message, the event is stored without a message id.
                    eventsDatabaseManager.insertEvent(eventModel, message != null ? message.getMid() : null);

                    // This only refreshes the counts; handleRsvpSelection already applied the
                    // button highlight before the request.
                    updateAttendeeCounts();
                } else {
                    LoaderPopupView.getInstance().hide();
                    // On failure the loader is hidden and an alert is shown.
                    String msg = localize("failed_to_attend_event");
                    App.instance.showAlertPopup(msg);
                }
            }
        });
    }


    /**
     * Replies to the event in its chat. A null chatModel is treated as participation; a
     * non-participant gets an alert instead. The chat comes from chatModel or is looked up by
     * getEventGroupID, and observeChatList is called with it. The reply goes to whatever chat view
     * the controller then reports; with no chat view, nothing is sent.
     */
    protected void shareEvent() {
        boolean ok = chatModel == null || chatModel.isParticipant();
        if (!ok) {
            App.instance.showAlertPopup(localize("no_longer_group_participant"));
            return;
        }
        AChat currentChat = chatModel != null ? chatModel.mChat : ChatManager.getInstance().getChat(getEventGroupID());
        ChatActionController.getInstance().observeChatList(currentChat);

        ChatView chatView = ChatActionController.getInstance().getChatView();
        if (chatView != null) {
            // With no message, one is built. Its id is the first message id stored for the event,
            // and its body is a MessageDetail wrapping the model, serialized with MessageFactory's
            // Gson. The built message stays in this.message, so later shares, getEventGroupID, and
            // the attendance and cancel views all use it.
            if (this.message == null) {
                this.message = new Message();
                // Uses the record from setDBEvent first and falls back to a database lookup by the
                // model's event id.
                Event eventModel = this.event != null ? this.event : DatabaseHub.eventsDatabaseManager.findEventById(this.eventModel.getEventID());
                if (eventModel != null) {
                    List<String> messageIds = eventModel.getMessageIdsList();
                    if (!ListUtils.isListEmpty(messageIds)) {
                        this.message.setMid(messageIds.get(0));
                    }
                }
                if (this.eventModel == null) {
                    this.eventModel = ChatMessageManager.getInstance().toEventMessageModel(eventModel);
                }
                if (this.eventModel != null) {
                    MessageDetail msgDetail = new MessageDetail();
                    msgDetail.setEventMessage(this.eventModel);
                    String msgBody = MessageFactory.createGson().toJson(msgDetail);
                    this.message.setMsgBody(msgBody);
                }
            }
            // The reply runs after 250 ms, and replyNow receives this.message as it stands at that
            // moment.
            MainThread.INSTANCE.runDelayed(() -> {
                replyToEvent(chatView);
            }, 250L);
        }
    }

    private void replyToEvent(ChatView chatView) {
        chatView.replyNow(message);
    }

    /**
     * Fills the attendees line from the localized "attendees_values" template by replacing $going,
     * $cantGo and $maybe. A null or empty list counts as 0. Counts below 10 (0b1010) get a
     * formatted zero in front: 3 becomes formatInt(0) + formatInt(3), while 12 becomes
     * formatInt(12) alone.
     */
    protected void updateAttendeeCounts() {
        if (eventModel == null) return;

        List<String> goingUsers = eventModel.getGoingUsers();
        List<String> notGoingUsers = eventModel.getNotGoingUsers();
        List<String> maybeUsers = eventModel.getMaybeGoingUsers();

        final int goingCount = ListUtils.isListEmpty(goingUsers) ? 0 : goingUsers.size();
        final int cannotGoCount = ListUtils.isListEmpty(notGoingUsers) ? 0 : notGoingUsers.size();
        final int maybeCount = ListUtils.isListEmpty(maybeUsers) ? 0 : maybeUsers.size();
        final String goingCountStr = goingCount >= 0b1010 ? CommonUtils.formatInt(goingCount) : CommonUtils.formatInt(0) + CommonUtils.formatInt(goingCount);
        final String cantGoCountStr = cannotGoCount >= 0b1010 ? CommonUtils.formatInt(cannotGoCount) : CommonUtils.formatInt(0) + CommonUtils.formatInt(cannotGoCount);
        final String maybeCountStr = maybeCount >= 0b1010 ? CommonUtils.formatInt(maybeCount) : CommonUtils.formatInt(0) + CommonUtils.formatInt(maybeCount);

        final String val = this.localize("attendees_values");
        String result = val.replace("$going", goingCountStr)
                .replace("$cantGo", cantGoCountStr)
                .replace("$maybe", maybeCountStr);

        attendeesList.setText(result);
    }

    /**
     * Resets all three RSVP buttons to transparent with orange text and no elevation or outline,
     * then highlights at most one: 1 selects going, 2 cannot go and 0 maybe. Any other status,
     * such as -1 after clearing or -100 from getAttendingStatus, leaves all three plain.
     */
    protected void updateRsvpButtons(final int status) {
        final int bgColor = Color.TRANSPARENT;
        final int orange = getColor("gochat_orange");

        goingButton.setBackgroundColor(bgColor);
        goingButton.setTextColor(orange);
        goingButton.setElevation(0);
        // A null outline provider removes the rounded clip and shadow left by an earlier
        // highlight.
        goingButton.setOutlineProvider(null);

        cannotGoButton.setBackgroundColor(bgColor);
        cannotGoButton.setTextColor(orange);
        cannotGoButton.setElevation(0);
        cannotGoButton.setOutlineProvider(null);

        maybeButton.setBackgroundColor(bgColor);
        maybeButton.setTextColor(orange);
        maybeButton.setElevation(0);
        maybeButton.setOutlineProvider(null);

        LabeledButton activeButton = null;
        switch (status) {
            case 1:
                activeButton = goingButton;
                break;
            case 2:
                activeButton = cannotGoButton;
                break;
            case 0:
                activeButton = maybeButton;
                break;
        }

        if (activeButton != null) {
            // The highlighted button is clipped to a rectangle with 2dp corners, filled orange
            // with app_bg text and raised by 2dp.
            activeButton.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), (float) dpToPx(2));
                }
            });
            activeButton.setClipToOutline(true);

            activeButton.setBackgroundColor(orange);
            activeButton.setTextColor(getColor("app_bg"));
            activeButton.setElevation(dpToPx(2));
        }
    }

    /**
     * Toggles the current user's RSVP. Tapping the button for the status the user already has
     * clears it to -1. Tapping another button removes the username from the other two lists and
     * adds it to that button's list, skipping duplicates. For example, a user in maybe (status 0)
     * who taps going is removed from maybe and not going and added to going; the new status 1
     * differs from 0, so sendRsvp(eventId, 1) runs. Null lists are skipped, not created.
     */
    protected void handleRsvpSelection(BaseView btn) {
        // NO_UPDATE stays set when the tapped view matches none of the three buttons; in that case
        // no request is sent.
        final int NO_UPDATE = -1000;
        int isAttending = NO_UPDATE;
        int attendingStatus = -1;
        if (this.eventModel == null) return;

        boolean ok = chatModel == null || chatModel.isParticipant();
        if (!ok) {
            App.instance.showAlertPopup(localize("no_longer_group_participant"));
            return;
        }

        final String username = Core.INSTANCE.getUsername();
        // getAttendingStatus uses the same codes as the branches below (1, 2 and 0), or -100 when
        // the user is in no list.
        int currentStatus = getAttendingStatus();
        List<String> goingUsers = eventModel.getGoingUsers();
        List<String> maybeGoingUsers = eventModel.getMaybeGoingUsers();
        List<String> notGoingUsers = eventModel.getNotGoingUsers();
        // Show loader
        LoaderPopupView.getInstance().showOnMainThread(null);

        if (btn == goingButton) {
            if (currentStatus != 1) {
                if (maybeGoingUsers != null) maybeGoingUsers.remove(username);
                if (notGoingUsers != null) notGoingUsers.remove(username);
                if (goingUsers != null && !goingUsers.contains(username)) {
                    goingUsers.add(username);
                }
                attendingStatus = 1;
                isAttending = attendingStatus;
            } else {
                if (goingUsers != null) goingUsers.remove(username);
                attendingStatus = -1;
                isAttending = attendingStatus;
            }
        } else if (btn == cannotGoButton) {
            if (currentStatus != 2) {
                if (maybeGoingUsers != null) maybeGoingUsers.remove(username);
                if (notGoingUsers != null && !notGoingUsers.contains(username)) {
                    notGoingUsers.add(username);
                }
                if (goingUsers != null) goingUsers.remove(username);
                isAttending = attendingStatus = 2;
            } else {
                if (notGoingUsers != null) notGoingUsers.remove(username);
                isAttending = attendingStatus = -1;
            }
        } else if (btn == maybeButton) {
            if (currentStatus != 0) {
                if (maybeGoingUsers != null && !maybeGoingUsers.contains(username)) {
                    maybeGoingUsers.add(username);
                }
                if (notGoingUsers != null) notGoingUsers.remove(username);
                if (goingUsers != null) goingUsers.remove(username);
                isAttending = attendingStatus = 0;
            } else {
                if (maybeGoingUsers != null) maybeGoingUsers.remove(username);
                isAttending = attendingStatus = -1;
            }
        }

        // The highlight is applied at once, before the server answers.
        updateRsvpButtons(isAttending);

        // A request is sent only when the status changes. Because clearing gives -1 while "no
        // status" reads as -100, clearing always counts as a change and is sent.
        if (currentStatus != isAttending && isAttending != NO_UPDATE) {
            String eventID = eventModel.getEventID();
            final String eventJson = DbUtils.createGson().toJson(eventModel, EventMessageModel.class);
            // The model has to serialize to non-empty JSON for the request to go out; otherwise
            // only the loader is hidden.
            if (eventJson != null && !eventJson.isEmpty()) {
                sendRsvp(eventID, isAttending);
            } else {
                LoaderPopupView.getInstance().hide();
            }
        }
    }

    /**
     * After a participation check, shows a confirmation popup with the delete button color.
     * Confirming pushes EventCancelView with the stored event and with either the message or the
     * model, and passes listener on as its resultListener. Cancelling does nothing here.
     */
    protected void confirmDelete() {
        boolean ok = chatModel == null || chatModel.isParticipant();
        if (!ok) {
            App.instance.showAlertPopup(localize("no_longer_group_participant"));
            return;
        }
        String title = localize("delete_event");
        String msg = localize("delete_event_msg");
        String deleteString = localize("delete");
        String cancelString = localize("cancel");

        PopupOverlay.getInstance().showAttachment(PopupFactory.create(getContext())
                .setTexts(title, msg, deleteString, cancelString)
                .setButtonColor(getColor("delete_button"))
                .setMarginTop(dpToPx(40))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onConfirm(PopupFactory.PopupItem popup) {
                        boolean localOnly = false;
                        if (localOnly) {
                            deleteEventAndMessages();
                        } else {
                            EventCancelView cancelView = new EventCancelView(getContext());
                            cancelView.setDBEvent(event);
                            // The cancel view is pushed only when it received a message or a
                            // model.
                            boolean shouldShow = false;
                            if (message != null) {
                                shouldShow = true;
                                cancelView.setMessage(message);
                            } else if (eventModel != null) {
                                shouldShow = true;
                                cancelView.setEventDBModel(eventModel);
                            }
                            cancelView.resultListener = listener;
                            if (shouldShow) {
                                setNavigationViewItemState(cancelView, true);
                            }
                        }
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupItem popup) {

                    }
                }).build());
    }

    /**
     * Marks the event's messages as deleted and sends each one. The local notification id is the
     * event id parsed as an int, so a non-numeric id throws NumberFormatException. Everything
     * after closing the top popup requires a connected RPC socket.
     */
    private void deleteEventAndMessages() {
        LocalNotifier.getInstance().cancelNotification(App.instance.getApplicationContext(), Integer.parseInt(eventModel.getEventID()));
        PopupOverlay.getInstance().dismissTopPopup();
        final boolean connectedSocket = RpcManager.getInstance().isConnected();
        if (connectedSocket) {
            // callbackList works as a count of sends still outstanding. Each callback removes
            // index 0, not its own entry, and whichever callback empties the list decides the
            // outcome. With three sends where two fail and the last one to finish succeeds, that
            // last one runs refreshAfterDelete. If the last one to finish fails, only the loader
            // is hidden.
            final List<CompletionCallback> callbackList = new ArrayList<>();
            if (message != null) {
                message.setMarkDeleted(true);
            }
            Event e = DatabaseHub.eventsDatabaseManager.findEventById(eventModel.getEventID());
            if (e != null) {
                LoaderPopupView.getInstance().showOnMainThread(null);
                List<String> messageIds = e.getMessageIdsList();
                if (messageIds != null && messageIds.size() > 0) {

                    for (String messageId : messageIds) {
                        MessageRepository messageRepository = DatabaseHub.messageRepository;
                        Message msg = messageRepository.getActiveMessageById(messageId);
                        if (msg != null) {
                            msg.setMarkDeleted(true);
                            // When the body parses as JSON, a "Deleted_message" true flag is added
                            // to it. The message is saved to the repository before it is sent.
                            JSONObject body = JsonUtils.parseJsonObject(msg.getMsgBody());
                            if (body != null) {
                                JsonUtils.putObject(body, "Deleted_message", Boolean.TRUE);
                                msg.setMsgBody(body.toString());
                            }
                            messageRepository.updateMessage(msg);
                            final CompletionCallback callback = new CompletionCallback() {
                                @Override
                                public void onError(int errorCode) {
                                    callbackList.remove(0);
                                    if (callbackList.size() == 0) {
                                        postToMainThread(() -> hideLoading());
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    callbackList.remove(0);
                                    if (callbackList.size() == 0) {
                                        postToMainThread(() -> refreshAfterDelete());
                                    }
                                }

                                private void refreshAfterDelete() {
                                    LoaderPopupView.getInstance().hide();
                                    NotificationHub.dispatch("REFRESH_POLLS", Boolean.TRUE);
                                    setNavigationFlag(true);
                                }

                                private static void hideLoading() {
                                    LoaderPopupView.getInstance().hide();
                                }
                            };
                            callbackList.add(callback);
                            ChatController.getInstance().sendMessage(msg, callback);
                        }
                    }
                    // When no active message is found for any id, nothing is sent, so the loader
                    // is hidden and the navigation flag is set directly.
                    if (callbackList.size() == 0) {
                        postToMainThread(() -> hideLoadingAndRefresh());
                    }
                }
            }
            DatabaseHub.eventsDatabaseManager.deleteEvent(e.getEventId());
        }
    }

    private void hideLoadingAndRefresh() {
        LoaderPopupView.getInstance().hide();
        setNavigationFlag(true);
    }

    /**
     * Refreshes the model from the server. Any earlier request is cancelled first, so only the
     * latest response applies; without a model nothing is requested. Parsing, database writes and
     * message rewrites run inside the response callback, and only the final repaint is posted to
     * the main thread.
     */
    protected void loadEventDetails() {
        if (this.pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        if (eventModel == null) {
            return;
        }
        final String eventID = eventModel.getEventID();
        this.pendingRequest = ServiceManager.getInstance().notificationManager.getEvent(eventID, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                pendingRequest = null;
                if (response != null && !response.optBoolean("error")) {
                    // "data" may be the event itself or an object that wraps it under
                    // "event_message"; the wrapped string is used when it is present.
                    String data = response.optString("data");
                    JSONObject json = JsonUtils.parseJsonObject(data);
                    if (json != null && json.has("event_message")) {
                        data = json.optString("event_message");
                    }
                    final String rsvpResult = response.optString("rsvp");
                    if (!data.isEmpty()) {
                        JSONObject jsonObject = JsonUtils.parseJsonObject(data);
                        if (jsonObject != null) {
                            final String event_location = jsonObject.optString("event_location");
                            // When event_location parses but longitude or latitude is not a
                            // double, the location is removed from data before the model is
                            // parsed. For example, {"longitude":"","latitude":"2.3"} drops
                            // event_location.
                            if (!event_location.isEmpty()) {
                                final JSONObject eventLocation = JsonUtils.parseJsonObject(event_location);
                                if (eventLocation != null) {
                                    final boolean condition = JsonUtils.isDouble(eventLocation.optString("longitude"))
                                            && JsonUtils.isDouble(eventLocation.optString("latitude"));
                                    if (!condition) {
                                        jsonObject.remove("event_location");
                                        data = jsonObject.toString();
                                    }
                                }
                            }
                        }
                    }
                    // When parsing yields a model, it takes the response's event_id, or the old
                    // model's id when that is empty, and replaces eventModel.
                    EventMessageModel toModel = DbUtils.createGson().fromJson(data, EventMessageModel.class);
                    if (toModel != null) {
                        String dataEventID = response.optString("event_id");
                        if (dataEventID.isEmpty()) {
                            if (eventModel != null) {
                                dataEventID = eventModel.getEventID();
                            }
                        }
                        toModel.setEventID(dataEventID);
                        eventModel = toModel;
                    }

                    JSONObject rsvpJson = JsonUtils.parseJsonObject(rsvpResult);
                    // The server's rsvp lists, under confirmed, not_coming and maybe, override any
                    // attendee lists that came from data.
                    if (rsvpJson != null) {
                        List<String> goingUsers = JsonUtils.parseStringList(rsvpJson.optString("confirmed"));
                        List<String> notComingUsers = JsonUtils.parseStringList(rsvpJson.optString("not_coming"));
                        List<String> maybeGoing = JsonUtils.parseStringList(rsvpJson.optString("maybe"));
                        //Update model
                        if (eventModel != null) {
                            eventModel.setGoingUsers(goingUsers);
                            eventModel.setMaybeGoingUsers(maybeGoing);
                            eventModel.setNotGoingUsers(notComingUsers);
                        }
                    }
                    EventsDatabaseManager eventsDatabaseManager = DatabaseHub.eventsDatabaseManager;
                    // Database and message updates happen only when the event is already stored;
                    // otherwise only the repaint follows.
                    Event currentEvent = eventsDatabaseManager.findEventById(eventModel.getEventID());
                    if (currentEvent != null) {
                        eventsDatabaseManager.updateEvent(eventModel);
                        List<String> messageIds = currentEvent.getMessageIdsList();
                        if (messageIds != null && messageIds.size() > 0) {
                            Message lastMessage = null;
                            for (String messageId : messageIds) {
                                // Ids that are null, empty or the text "null" in any case are
                                // skipped.
                                if (messageId == null || messageId.isEmpty()
                                        || messageId.equalsIgnoreCase("null")) {
                                    continue;
                                }
                                MessageRepository messageRepository = DatabaseHub.messageRepository;
                                Message message = messageRepository.getActiveMessageById(messageId);
                                if (message != null) {
                                    lastMessage = message;
                                    String msgBody = message.getMsgBody();
                                    if (msgBody != null && !msgBody.isEmpty()) {
                                        MessageDetail detail = DbUtils.createGson().fromJson(msgBody, MessageDetail.class);
                                        // The event part of each stored message body is updated
                                        // from the new model and saved back, so those messages
                                        // show the same event state.
                                        detail.getEventMessage().updateModel(eventModel);
                                        String msgDetail = DbUtils.createGson().toJson(detail, MessageDetail.class);
                                        if (msgDetail != null && !msgDetail.isEmpty()) {
                                            message.setMsgBody(msgDetail);
                                            messageRepository.updateMessage(message);
                                        }
                                    }
                                }
                            }
                            // This uses the last message looked up in the loop, or the event's
                            // group id when none was found.
                            String chatUser = lastMessage != null ? lastMessage.getChatUser() : getEventGroupID();
                            // The chat manager and any open chat view get the refreshed model
                            // along with all of the event's stored message ids.
                            ChatMessageManager.getInstance().updateEventMessages(eventModel, chatUser);
                            ChatView chatView = ChatActionController.getInstance().getChatView();
                            if (chatView != null) {
                                chatView.updateEventMessages(eventModel, currentEvent.getMessageIdsList());
                            }
                        }
                    }
                    // The repaint uses whatever eventModel holds at this point, even when parsing
                    // produced no new model.
                    postToMainThread(() -> applyEventModel());
                } else if (response != null) {
                    response.optBoolean("error");
                }
            }

            private void applyEventModel() {
                setEventMessageModel(eventModel);
            }
        });
    }

    /**
     * Repaints the card from a model and ignores null. rebuildLayout runs first so that sections
     * removed for an earlier state are back in place before the checks below remove them again.
     */
    public void setEventMessageModel(EventMessageModel model) {
        if (model == null) return;
        rebuildLayout();
        this.eventModel = model;
        this.headerView.setEventMessageModel(model);
        this.updateAttendeeCounts();
        // An event without a creator gives an empty username here.
        String createdID = eventModel.getEventCreator() != null ? eventModel.getEventCreator().getUsername() : "";
        creatorIsContact = ChatContactManager.getInstance().isCurrentUserId(createdID);

        // A click on the cover opens the image only when the built URL is non-empty. The image
        // loader is called either way and shows the themed event placeholder.
        final String imageURL = MediaTransfer.buildUrl(eventModel.getEventImage());
        if (!StringHelper.isNullOrEmptyString(imageURL)) {
            this.coverImage.setOnClickListener((view) -> openProfilePhoto(imageURL, view));
        }
        ImageLoader.loadWithPlaceholderOverride(imageURL, ThemeHelper.getThemedIcon("event_photo"), coverImage);

        // An event counts as cancelled when getCancelledEvent() exists and reports isDeleted().
        // The card then holds only the event name and the placeholder.
        isCancelled = eventModel.getCancelledEvent() != null && eventModel.getCancelledEvent().isDeleted();
        if (isCancelled) {
            contentContainer.removeAllViews();
            contentContainer.addView(canceledTitleView);
            contentContainer.addView(canceledPlaceholder);
            canceledTitleView.setText(eventModel.getEventName());
        } else {
            // rebuildLayout has just added organiserContainer, so a non-cancelled event always has
            // it removed here.
            if (organiserContainer.getParent() != null) {
                contentContainer.removeView(organiserContainer);
            }
            long startDate = DateUtils2.parseToLong(model.getStartDate());
            long endDate = DateUtils2.parseToLong(model.getEndDate());
            Date nowDate = new Date();
            long nowInMillis = nowDate.getTime();
            // An event is in the future only when both its start and its end are after now. An
            // event that started an hour ago and ends in an hour is not, so it loses the calendar,
            // share and RSVP rows.
            boolean isEventInFuture = startDate > nowInMillis && endDate > nowInMillis;
            if (isEventInFuture) {
                updateRsvpButtons(getAttendingStatus());
            } else {
                calendarButton.removeFromParent();
                shareButton.removeFromParent();
                if (rsvpButtons.getParent() != null) {
                    contentContainer.removeView(rsvpButtons);
                }
            }

            LocationMessage locationMsg = eventModel.getEventLocation();
            if (locationMsg != null) {
                final double longitude = locationMsg.getLongitude();
                final double latitude = locationMsg.getLatitude();
                // The stored location name is used when present. When it is empty, getLocationName
                // is asked for a name from the coordinates, then the localized "location" text is
                // used, and every "null," and "null" is stripped from that fallback text. For
                // example, "null, Paris" becomes " Paris".
                String result = locationMsg.getLocationName();
                if (result == null || result.isEmpty()) {
                    String location = this.getLocationName(longitude, latitude);
                    if (location == null || location.isEmpty()) {
                        location = localize("location");
                    }
                    result = location.replace("null,", "");
                    result = result.replace("null", "");
                }

                headerView.locationView.setText(result);
            }

            // Only the creator, as judged by isCurrentUserId, keeps the delete button. The same
            // flag gates the profile edit button in viewWillAppear.
            if (!creatorIsContact) {
                deleteButton.removeFromParent();
            }
        }
    }

    /**
     * Shows the event from the message body at once, then refreshes it from the server. A null
     * message is ignored. When the body holds no model, setEventMessageModel does nothing, but
     * loadEventDetails still runs with whatever model was already set.
     */
    public void setMessage(Message message) {
        if (message == null) return;
        this.message = message;
        EventMessageModel model = MessageBodyHelper.getEventMessageModel(this.message);
        setEventMessageModel(model);
        this.loadEventDetails();
    }

    /**
     * Styles the navigation bar, closes the keyboard and handles pending updates. The messages
     * observer is added only on appearances after the first, and viewWillDisappear removes it only
     * when lastAppear is false. The profile edit button appears only for a non-cancelled event
     * created by the current user.
     */
    @Override
    public void viewWillAppear(Boolean firstAppear) {
        super.viewWillAppear(firstAppear);
        isVisible = true;
        mNavigationView.hideAllBars();
        mNavigationView.setButtonsTint(getColor("app_bg"));
        if (creatorIsContact && !isCancelled) {
            mNavigationView.showProfileEditButton();
        }
        mNavigationView.applyShadowBackground();
        mNavigationView.showNavigationBar();
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        if (!firstAppear) {
            Core.INSTANCE.addMessagesObserver(this);
        }
        processPendingUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void viewWillDisappear(Boolean lastAppear) {
        super.viewWillDisappear(lastAppear);
        isVisible = false;
        if (!lastAppear) {
            cancelLoading();
            Core.INSTANCE.removeObserver(this);
        }
    }

    /**
     * Also cancels and forgets the pending server request.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (this.pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    /**
     * Returns 1 for going, 0 for maybe and 2 for not going. It returns -100 when there is no
     * model, no username or no match. The lists are checked in that order, so a user listed as
     * both going and maybe gets 1.
     */
    public int getAttendingStatus() {
        List<String> goingUsers, maybeGoingUsers, notGoingUsers;
        if (eventModel == null) {
            return -100;
        } else {
            goingUsers = eventModel.getGoingUsers();
            maybeGoingUsers = eventModel.getMaybeGoingUsers();
            notGoingUsers = eventModel.getNotGoingUsers();
        }
        final String username = Core.INSTANCE.getUsername();
        if (username == null) {
            return -100;
        }
        if (goingUsers != null && goingUsers.contains(username)) {
            return 1;
        }
        if (maybeGoingUsers != null && maybeGoingUsers.contains(username)) {
            return 0;
        }
        return notGoingUsers != null && notGoingUsers.contains(username) ? 2 : -100;
    }

    public void setCurrentChatModel(ChatModel groupModel) {
        this.chatModel = groupModel;
    }

    /**
     * Reacts only to deleted messages of type "event_message" whose id matches pendingMessageId,
     * ignoring case.
     */
    @Override
    public void onDeleteMessageReceived(String chatUser, Message msg) {
        if (msg == null) return;
        final String msgId = msg.getMid();
        final String type = msg.getMsgType();
        final boolean EventDeleted = type != null && type.equalsIgnoreCase("event_message");
        if (EventDeleted && pendingMessageId != null && msgId != null) {
            if (msgId.equalsIgnoreCase(pendingMessageId)) {
                String message = localize("event_has_been_deleted");
                ChatActionController.getInstance().showToast(message);
                AChat chat = ChatManager.getInstance().getChat(getEventGroupID());
                ChatActionController.getInstance().observeChatList(chat);
            }
        }
    }

    /**
     * Every incoming message, not only this event's, is handed to parseEventMessage.
     */
    @Override
    public void onNewMessageReceived(Message message) {
        ChatMessageManager.getInstance().parseEventMessage(message);
    }

    @Override
    public void onDeleteMessageReceived(String chatUser, JSONArray msgIds) {
    }

    /**
     * Uses the message's chat user when known, otherwise the model's group id. eventModel must be
     * non-null whenever there is no message or its chat user is empty.
     */
    protected String getEventGroupID() {
        String groupId = "";
        if (this.message != null) groupId = this.message.getChatUser();
        if (StringUtils.isNullOrEmpty(groupId)) {
            groupId = eventModel.getEventGroupId();
        }
        return groupId;
    }

    @Override
    public void onCallMessageReceived(Call call, String o) {

    }

    /**
     * On an update that notifyEventMatch ties to this event's id, the matched model replaces
     * eventModel. Online, the server copy is fetched. Offline, the matched model is merged into
     * this.message's body and shown directly. Pending user updates are then processed if the view
     * is visible.
     */
    @Override
    public void onMessageUpdateReceived(Message updatedMSg) {
        if (this.eventModel == null) return;
        String eventId = eventModel.getEventID();
        ChatMessageManager.getInstance().notifyEventMatch(eventId, updatedMSg, new ChatMessageManager.EventMessageListener() {
            @Override
            public void onEventMatched(EventMessageModel event) {
                eventModel = event;
                final boolean serviceRectification = ChatActionController.getInstance().isNetworkAvailable();
                if (serviceRectification) {
                    loadEventDetails();
                } else {
                    //Just updating the inner event model.
                    MessageDetail body = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
                    if (body != null) {
                        body.getEventMessage().updateModel(event);
                    }
                    String updatedBody = MessageFactory.createGson().toJson(body);
                    message.setMsgBody(updatedBody);
                    //Update the header to repaint...
                    setEventMessageModel(event);
                }
                if (isVisible) {
                    processPendingUpdates();
                }
            }
        });
    }

    /**
     * Reads the "UPDATED_EVENTS" preference as a JSON object keyed by event id, and looks up the
     * user identifier stored for this event. It returns early when the model, its id, the
     * preference or the key is missing.
     */
    public void processPendingUpdates() {
        if (eventModel == null || eventModel.getEventID() == null) return;
        final String eventId = eventModel.getEventID();
        String jsonString = AppPreferences.instance.getJsonString("UPDATED_EVENTS");
        if (jsonString == null || jsonString.isEmpty()) return;
        JSONObject json = JsonUtils.parseJsonObject(jsonString);
        if (json == null || !json.has(eventId)) return;
        final String phoneNumberWithUsername = json.optString(eventId);
        String converPhoneToUsername = CommonUtils.normalizeContact(phoneNumberWithUsername);

        // When isSameNumber matches the stored value with its normalizeContact form, the number is
        // fetched first, and the entry is removed and announced only on success; an error leaves
        // the entry for a later call. Otherwise the entry is removed and announced at once on the
        // main thread.
        if (com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(phoneNumberWithUsername, converPhoneToUsername)) {
            JSONArray uids = new JSONArray().put(phoneNumberWithUsername);
            ContactApi.getInstance().fetchMsisdnFromUid(uids, new CompletionCallback() {
                @Override
                public void onError(int errorCode) {

                }

                @Override
                public void onSuccess() {
                    postToMainThread(() -> removeUpdate(eventId, phoneNumberWithUsername));
                }

                private void removeUpdate(String eventId, String username) {
                    Core.INSTANCE.removeEventUpdate(eventId);
                    showUserUpdate(username);
                }
            });
        } else {
            postToMainThread(() -> removeEventUpdateAndNotify(eventId, phoneNumberWithUsername));
        }
    }

    private void removeEventUpdateAndNotify(String eventId, String phoneNumber) {
        Core.INSTANCE.removeEventUpdate(eventId);
        showUserUpdate(phoneNumber);
    }

    /**
     * Shows the localized "user_update_event" text with $user replaced by the display name. The
     * toast appears only when a number and a non-empty name are found.
     */
    private void showUserUpdate(String phoneNumberWithUsername) {
        String msg = localize("user_update_event");
        String number = Core.INSTANCE.getPhoneNumberWithUsername(phoneNumberWithUsername);
        if (number != null) {
            String userId = Core.INSTANCE.usernameToJid(phoneNumberWithUsername);
            String name = ChatContactManager.getInstance().getDisplayName(number, userId);
            if (name != null && !name.isEmpty()) {
                String result = msg.replace("$user", name);
                ChatActionController.getInstance().showToast(result);
            }
        }
    }

    /**
     * After a participation check, asks for calendar permission and adds the event only when it is
     * granted; a denial does nothing.
     */
    protected void addToCalendar() {
        boolean ok = chatModel == null || chatModel.isParticipant();
        if (!ok) {
            App.instance.showAlertPopup(localize("no_longer_group_participant"));
            return;
        }
        PermissionsManager.getInstance().requestCalendarPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted){
                    ChatMessageManager.getInstance().addEventToCalendar(eventModel);
                }
            }
        });
    }

    /**
     * Opens the cover URL in an image viewer with the profile-image crop mode and the localized
     * "profile_photo" title.
     */
    private void openProfilePhoto(String photoUrl, View view) {
        ImageMessageView imagePreview = new ImageMessageView(getContext());
        imagePreview.cropFor = ImageCropView.CropFor.PROFILE_IMAGE;
        imagePreview.showImage(photoUrl, localize("profile_photo"));
        setNavigationViewItemState(imagePreview, true);
    }

    /**
     * Reapplies this view's and the header's colors. The navigation bar is restyled only once the
     * view has appeared.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyTheme();
        headerView.onThemeChanged(theme);
        if (mNavigationView != null && appeared)
            mNavigationView.applyTransparentStyle();
    }

    private void applyTheme() {
        // Card rows and containers use app_bg, while this view's own background takes docs_header.
        int docs = getColor("docs_header");
        final int orange = getColor("gochat_orange");
        int gochatBlue = getColor("gochat_blue");
        int separatorColor = getColor("separator_bottom");
        final int title = getColor("navigation_title");
        final int bg = getColor("app_bg");
        final int color_blue = getColor("about_color");

        canceledPlaceholder.setIllustrationResource(ThemeHelper.getThemedIcon("no_events"));
        rsvpButtons.setBackgroundColor(bg);
        canceledTitleView.getLabel().setTextColor(title);
        maybeButton.getLabel().setTextColor(orange);
        cannotGoButton.getLabel().setTextColor(orange);
        goingButton.getLabel().setTextColor(orange);
        organiserMessage.getLabel().setTextColor(title);
        organiserTitle.getLabel().setTextColor(color_blue);
        attendeesList.getLabel().setTextColor(title);
        attendeesTitle.getLabel().setTextColor(color_blue);
        if (deleteButton != null) {
            deleteButton.setBottomLineColor(separatorColor);
            deleteButton.setBackgroundColor(bg);
            deleteButton.getLabel().setTextColor(getColor("delete_button"));
        }
        if (shareButton != null) {
            shareButton.setBottomLineColor(separatorColor);
            shareButton.setBackgroundColor(bg);
            shareButton.getLabel().setTextColor(gochatBlue);
        }
        if (calendarButton != null) {
            calendarButton.setBottomLineColor(separatorColor);
            calendarButton.getLabel().setTextColor(gochatBlue);
            calendarButton.setBackgroundColor(bg);
        }
        attendeesContainer.setBackgroundColor(bg);
        // setColor replaces the white gradient with a solid app_bg for both views that share this
        // drawable.
        cornerBackground.setColor(bg);
        setBackgroundColor(docs);
    }

    /**
     * Puts the card sections back in a fixed order: header, attendees, organiser, calendar, share,
     * delete, RSVP. removeAllViews comes first because adding a view that already has a parent
     * throws IllegalStateException. setEventMessageModel relies on this to restore rows it removed
     * for an earlier state.
     */
    protected void rebuildLayout() {
        contentContainer.removeAllViews();
        contentContainer.addView(headerView);
        contentContainer.addView(attendeesContainer);
        contentContainer.addView(organiserContainer);
        contentContainer.addView(calendarButton);
        contentContainer.addView(shareButton);
        contentContainer.addView(deleteButton);
        contentContainer.addView(rsvpButtons);
    }

    /**
     * Id 0 sets the navigation flag. Id 19 pushes EditEventView with the model, the chat model and
     * the listener; an empty group id on the model is first filled from getEventGroupID.
     */
    @Override
    public void onNavBarClick(final int id, JSONObject args) {
        if (id == 0) {
            setNavigationFlag(true);
        } else if (id == 19) {
            EditEventView editEventView = new EditEventView(getContext());
            if (StringUtils.isNullOrEmpty(eventModel.getEventGroupId())) {
                eventModel.setEventGroupId(getEventGroupID());
            }
            editEventView.setEventMessageModel(eventModel);
            editEventView.setCurrentChatModel(chatModel);
            editEventView.listener = listener;
            setNavigationViewItemState(editEventView, true);
        }
    }
}
