/*
 * Shows a screen for cancelling an event: an event summary, a single-line reason field capped at
 * 200 characters, and a send button. Tapping send marks the bound EventMessageModel as cancelled
 * with the trimmed reason, serializes it with Gson and sends it as an event update. On success,
 * applyEventChanges rewrites every stored message of that event and then sendCancellationMessage
 * posts a new "event_cancel" reply into the event's group chat. The model must be bound through
 * setMessage or setEventDBModel before the tap, because cancelEvent does nothing without it. The
 * in-flight request is kept in pendingRequest so that cancelLoading, viewWillDisappear and
 * onDestroy can abandon it.
 */
package com.ixnenex.octochat.views.chat.events;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.CancelledEventModel;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.CharCountEditText;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.TextInputView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;

import app.util.CommonUtils;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.json.DateUtils2;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.listener.OutcomeListener;
import app.events2.LocalNotifier;
import app.events2.NotificationHub;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.core.DbUtils;
import app.config.ThemeHelper;
import app.ui.widgets.EventSummaryView;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class EventCancelView extends NavBarMenuView {

    protected LinearLayout container;
    protected LabelView nameLabel;
    protected EventSummaryView eventCell;
    protected IconButton sendButton;
    protected TextInputView reasonInput;
    /**
     * The event message being cancelled. setMessage sets it; otherwise sendCancellationMessage
     * looks it up from the event's first message id.
     */
    protected Message sourceMessage;
    /**
     * Handle of the update request in flight. It is cleared when the response arrives or when
     * cancelLoading cancels it.
     */
    protected RequestHandle pendingRequest;
    /**
     * Stored event entity. setDBEvent sets it; otherwise sendCancellationMessage loads it by the
     * model's event id when it needs it.
     */
    protected Event event;
    /**
     * Event payload shared by all steps: cancelEvent marks it cancelled, applyEventChanges merges
     * it into stored messages, and sendCancellationMessage embeds it in the outgoing reply.
     */
    protected EventMessageModel messageModel;

    public void setDBEvent(Event event) {
        this.event = event;
    }

    /**
     * Does nothing without a bound model. An empty or null event id hides the loader and stops
     * before any request is sent.
     */
    private void cancelEvent() {
        if (messageModel == null) return;

        String eventId = messageModel.getEventID();
        if( eventId == null || eventId.isEmpty()) {
            LoaderPopupView.getInstance().hide();
            return;
        }
        CancelledEventModel cancelledEvent = new CancelledEventModel();
        cancelledEvent.setDeleted(true);
        cancelledEvent.setReason(CommonUtils.trimLeadingSpaces(reasonInput.getText()));
        messageModel.setCancelledEvent(cancelledEvent);
        Gson gson = DbUtils.createGson();
        // The whole model, now carrying the cancellation, becomes the update body sent to the
        // notification manager.
        String text = gson.toJson(messageModel, EventMessageModel.class);
        if (text != null && !text.isEmpty()) {
            // A final copy of the id that the anonymous listener below can capture.
            String idEvent = eventId;
            LoaderPopupView.getInstance().showOnMainThread(null);
            this.pendingRequest = ServiceManager.getInstance().notificationManager.updateEvent(eventId, text, new JsonObjectListener() {
                private void handleUpdateResult(JSONObject jsonObject, String eventId) {
                    LoaderPopupView.getInstance().hide();
                    if (jsonObject != null && !jsonObject.optBoolean("error")) {

                        messageModel.setEventID(eventId);
                        // Any local reminder for this event is removed; the notification is keyed
                        // by the event id parsed as an int.
                        LocalNotifier.getInstance().cancelNotification(App.instance.getApplicationContext(), Integer.parseInt(eventId));
                        // Stored copies are tagged as updated first. sendCancellationMessage later
                        // switches this same object to "event_cancel" for the outgoing reply.
                        messageModel.setEventType("event_update");

                        EventCancelView.this.applyEventChanges();

                        // Success and failure both return to the current chat when a chat view
                        // exists; otherwise they only set the navigation flag.
                        ChatView chatView = ChatContactManager.getInstance().chatView;
                        if (chatView != null) {
                            ChatActionController.getInstance().openChat(chatView.getCurrentChat());
                        } else {
                            EventCancelView.this.setNavigationFlag(true);
                        }

                    } else {
                        // Reached when there is no response or the response has "error" set to
                        // true; nothing is written locally in that case.
                        App.instance.showAlertPopup(EventCancelView.this.localize("failed_to_update_event"));

                        ChatView chatView = ChatContactManager.getInstance().chatView;
                        if (chatView != null) {
                            ChatActionController.getInstance().openChat(chatView.getCurrentChat());
                        } else {
                            EventCancelView.this.setNavigationFlag(true);
                        }
                    }
                }

                @Override
                public void onJsonObject(JSONObject jsonObject) {
                    // Cleared before posting, so a later cancelLoading does not cancel a request
                    // that has already finished. The result is handled on the main thread because
                    // it touches popups and views.
                    EventCancelView.this.pendingRequest = null;
                    postToMainThread(() -> {
                        handleUpdateResult(jsonObject, idEvent);
                    });
                }
            });
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(this.getColor("app_bg"));
        // The container stacks the summary, label and reason input vertically; the send button is
        // added to this frame instead so it can be pinned bottom-end.
        this.addView(container);

        eventCell = new EventSummaryView(context);
        container.addView(eventCell);

        int titleColor = getColor("about_color");
        nameLabel = new LabelView(context);
        nameLabel.setText(localize("event_name").toUpperCase());
        this.applyFontWithSPSizeUnit(nameLabel.getLabel(), 1, 10, titleColor);
        this.setLineHeight(nameLabel.getLabel(), 16);
        container.addView(nameLabel);

        reasonInput = new CharCountEditText(context);
        reasonInput.setPlaceHolder(localize("type_a_reason"));
        reasonInput.setPlaceHolderColor(titleColor);
        reasonInput.setMaxLength(200);
        this.applyFontWithSPSizeUnit(reasonInput.getInputText(), 0, 16, getColor("text_color"));
        this.setLineHeight(nameLabel.getLabel(), 24);
        reasonInput.setMaxLines(1);
        container.addView(reasonInput);

        sendButton = new IconButton(context);
        sendButton.setIconResource(ThemeHelper.getThemedIcon("blue_send"), 0);
        sendButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                // A tap with no bound model or an empty event id does nothing except hide the
                // loader.
                EventCancelView.this.cancelEvent();
            }
        });
        addView(sendButton);

        this.layoutViews();
        setBackgroundColor(getColor("docs_header"));
    }

    @Override
    public void cancelLoading() {
        // Also abandons the pending update, so closing or leaving the screen stops an unfinished
        // cancellation.
        super.cancelLoading();
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
    }

    /**
     * Merges messageModel into each stored message of the event, using the event found by the
     * model's id. Each message body is parsed as MessageDetail, its embedded event model is
     * updated with updateModel, and the body is re-serialized and saved. Nothing happens if the
     * event is not in the database.
     */
    protected void applyEventChanges() {
        if (messageModel == null) {
            return;
        }
        MessageRepository messageRepository = DatabaseHub.messageRepository;
        Event event = DatabaseHub.eventsDatabaseManager.findEventById(messageModel.getEventID());
        if (event != null) {

            List<String> messageList = event.getMessageIdsList();
            if (messageList != null && messageList.size() > 0) {
                // last message of the event that could be updated
                Message message = null;
                for (String mid : messageList) {
                    Message storedMessage = messageRepository.findMessageById(mid);
                    if (storedMessage != null) {
                        String body = storedMessage.getMsgBody();

                        Gson gson = DbUtils.createGson();
                        MessageDetail messageDetail = gson.fromJson(body, MessageDetail.class);
                        if (messageDetail != null) {
                            EventMessageModel model = messageDetail.getEventMessage();
                            model.updateModel(messageModel);
                            body = gson.toJson(messageDetail);
                        }

                        storedMessage.setMsgBody(body);
                        messageRepository.updateMessage(storedMessage);
                        message = storedMessage;
                    }
                }

                if (message != null) {

                    // The event record is re-inserted against that message only when the message
                    // is a plain event message.
                    if ("event_message".equals(message.getMsgType())) {
                        DatabaseHub.eventsDatabaseManager.insertEvent(messageModel, message.getMid());
                    }

                } else {
                    // No stored message was found, so the cancellation is saved as JSON directly
                    // on the event entity.
                    CancelledEventModel cancelledEventModel = messageModel.getCancelledEvent();
                    if (cancelledEventModel != null) {
                        String cancelledEventStr = DbUtils.createGson().toJson(cancelledEventModel, CancelledEventModel.class);
                        event.setEventCancellation(cancelledEventStr);
                        DatabaseHub.eventsDatabaseManager.updateEventEntity(event);
                    }
                }
            }
            // Runs whenever the event exists, even when its message list is empty.
            sendCancellationMessage();
        }
    }

    protected void layoutViews() {
        // With dp values of 56 and 24, the container sits 80dp down. The name label gets 24*3/2 of
        // the pixel value, which is 36dp before rounding.
        int tSpacing = dpToPx(14 * 4);
        int tSpacing6 = dpToPx(6 * 4);
        int btnH = dpToPx(75);
        int margin = dpToPx(4 * 4);

        FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParam.gravity = Gravity.START;
        containerParam.topMargin = tSpacing + tSpacing6;
        container.setLayoutParams(containerParam);

        LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cellParam.gravity = Gravity.START;
        cellParam.topMargin = tSpacing6;
        eventCell.setLayoutParams(cellParam);

        LinearLayout.LayoutParams nameParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParam.gravity = Gravity.START;
        nameParam.topMargin = tSpacing6 * 3 / 2;
        nameLabel.setLayoutParams(nameParam);
        nameLabel.setGravityAndMargin(Gravity.START, margin);

        LinearLayout.LayoutParams reasonParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        reasonParam.gravity = Gravity.START;
        reasonInput.setLayoutParams(reasonParam);
        reasonInput.setEditGravity(Gravity.START, margin);
        reasonInput.setLinesMargin(margin);

        // A 75dp square send button, 10dp above the bottom and 16dp from the end edge.
        FrameLayout.LayoutParams sendParam = new FrameLayout.LayoutParams(btnH, btnH);
        sendParam.gravity = Gravity.BOTTOM | Gravity.END;
        sendParam.bottomMargin = dpToPx(10);
        sendParam.setMarginEnd(margin);
        sendButton.setLayoutParams(sendParam);
        sendButton.setIconSize(btnH, btnH, Gravity.CENTER);
    }

    /**
     * Builds and sends the cancellation reply. The source message is resolved first: if none is
     * bound, the event is loaded when needed, and its first message id is accepted only when that
     * message has type "event_message". With no source it returns without sending.
     */
    protected void sendCancellationMessage() {

        String myEventId = null;
        if (messageModel != null) {
            myEventId = messageModel.getEventID();
        }

        if (sourceMessage == null) {
            if (event == null && myEventId != null) {
                event = DatabaseHub.eventsDatabaseManager.findEventById(myEventId);
            }
            if (event != null) {
                List<String> messageList = event.getMessageIdsList();
                if (messageList != null && messageList.size() > 0) {

                    String mid = messageList.get(0);
                    Message message = DatabaseHub.messageRepository.findMessageById(mid);
                    if (message != null && "event_message".equals(message.getMsgType())) {
                        sourceMessage = message;
                    }
                }
            }
        }

        Message source = sourceMessage;
        if (source == null) {
            return;
        }

        // The reply is a clone of the source so that it keeps the source's chat fields; the lines
        // below give it a new id, a new time and a new sender.
        Message message = source.cloneMessage();
        message.setIsDeleted(Boolean.FALSE);
        MessageDetail messageDetail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);

        if (messageDetail != null) {
            // The same messageModel object is embedded in the reply, so after this line the
            // model's type is "event_cancel".
            messageModel.setEventType("event_cancel");
            messageDetail.setEventMessage(messageModel);
        }

        message.setMid(Core.INSTANCE.getMessageId());

        // message time is stored in microseconds
        long currentTime = new Date().getTime() * 1000;

        // For example, 1500 ms since the epoch is stored as "1500000".
        message.setMsgTime(String.valueOf(
                currentTime
        ));
        message.setStatus("N");
        // The reply points to the source message both on the row and inside the JSON body.
        message.setReplyTo(sourceMessage.getMid());
        if (messageDetail != null) {
            messageDetail.setReplyTo(sourceMessage.getMid());
        }

        message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());

        message.setForwarded(false);
        message.setIsSender(Boolean.TRUE);

        // The trimmed reason becomes the visible text. The body is re-serialized only when the
        // source body could be parsed; otherwise the cloned body is kept unchanged.
        message.setMsgText(CommonUtils.trimLeadingSpaces(reasonInput.getText()));
        if (messageDetail != null) {
            messageDetail.setMessage(CommonUtils.trimLeadingSpaces(reasonInput.getText()));

            message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
        }

        // The target chat is found by the event's group id, not by the currently open chat.
        AChat chat = ChatManager.getInstance().getChat(messageModel.getEventGroupId());
        ChatManager.getInstance().sendMessageDefault(message, chat, new OutcomeListener() {
            @Override
            public void onOutcome(boolean success, CoreResult coreResult, ErrorResponse errorResponse) {
                // The reply is pushed into the open chat view whatever the outcome, success or
                // failure.
                ChatView chatView = ChatContactManager.getInstance().chatView;
                if (chatView != null) {
                    chatView.pushMessage(chatView.getCurrentChat(), message, false);
                }
            }
        });
    }

    public EventCancelView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.cancelLoading();
    }

    /**
     * Stores the model and shows its name and start and end times in the summary cell. The dates
     * are parsed with DateUtils2.parseToLong. Null input leaves the previous state untouched.
     */
    public void setEventDBModel(EventMessageModel messageDetail) {

        if (messageDetail == null) return;
        messageModel = messageDetail;
        String sEventtDate = messageDetail.getStartDate();
        String eEventtDate = messageModel.getEndDate();

        long startTimeInMillis = DateUtils2.parseToLong(sEventtDate);
        long endTimeInMillis = DateUtils2.parseToLong(eEventtDate);
        Date startDate = new Date(startTimeInMillis);
        Date endDate = new Date(endTimeInMillis);
        eventCell.bindEvent(messageModel.getEventName(), startDate, endDate);
    }

    /**
     * Binds both the source message and the event model parsed from its body, so
     * sendCancellationMessage needs no database lookup for the source.
     */
    public void setMessage(Message message) {
        if (message == null) {
            return;
        }
        sourceMessage = message;
        messageModel = MessageBodyHelper.getEventMessageModel(message);
        setEventDBModel(messageModel);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.showBackButton();

        mNavigationView.hideExtraButton();
        mNavigationView.setTitleWithFlag(localize("delete_event"), true);
        // Asks for the keyboard and focuses the reason field, so typing can start at once.
        NotificationHub.notifyEvent("SHOW_KEYBOARD");
        reasonInput.requestFocus();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Leaving the screen abandons any unfinished update request.
        cancelLoading();
    }

    public EventCreateView.EventCreateListener resultListener;

}
