package com.ixnenex.octochat.views.chat.events;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.MessageUser;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconComponent;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.TextInputView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.LocationPickerView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.ui.models.LocationMessage;
import com.ixnenex.utils.MediaFileHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import app.call2.MediaTransfer;
import app.callback.DetailsCallback;
import app.config.ThemeHelper;
import app.core.DbUtils;
import app.events2.LocalNotifier;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for creating an event in a chat: name, details, place, start and end time and an optional
 * photo. The event is created on the server and handed to the listener, which posts it in the chat.
 */
public class EventCreateView extends NavBarMenuView {

    public interface EventCreateListener {
        void onEventSaved(EventMessageModel eventMessageModel);

        void onCancel();

        default void onEventFailed() {
        }
    }

    public EventCreateListener listener;

    protected ChatModel chatModel;
    protected EventMessageModel eventModel;
    protected ScrollView scrollView;
    protected LinearLayout container;
    protected IconComponent photoView;
    protected TextInputView nameInput;
    protected TextInputView detailsInput;
    protected TextInputView locationInput;
    protected TextView startField;
    protected TextView endField;
    protected LabeledButton createButton;
    protected LatLng location;
    protected Date startDate;
    protected Date endDate;
    protected Date pendingDate;
    protected String imagePath;
    protected RequestHandle eventRequest;

    public EventCreateView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        setBackgroundColor(getColor("app_bg"));

        scrollView = new ScrollView(context);
        addView(scrollView);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);

        photoView = new IconComponent(context);
        photoView.getIcon().setImageResource(ThemeHelper.getThemedIcon("event_photo"));
        photoView.setOnClickListener(v -> pickPhoto());
        container.addView(photoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(180)));

        int textColor = getColor("text_color");
        int hintColor = getColor("about_color");
        nameInput = addInput(context, localize("event_name"), textColor, hintColor);
        nameInput.setMaxLength(100);
        detailsInput = addInput(context, localize("event_details"), textColor, hintColor);
        locationInput = addInput(context, localize("location"), textColor, hintColor);
        locationInput.setEditable(false);
        locationInput.setOnClickListener(v -> pickLocation());

        startField = addDateField(context, localize("start_date"), hintColor, true);
        endField = addDateField(context, localize("end_date"), hintColor, false);

        createButton = new LabeledButton(context);
        createButton.setText(localize("create"));
        createButton.setOnTapListener(this::onCreateTap);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48));
        buttonParams.setMargins(dpToPx(16), dpToPx(24), dpToPx(16), dpToPx(24));
        container.addView(createButton, buttonParams);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollParams.topMargin = dpToPx(56);
        scrollView.setLayoutParams(scrollParams);
    }

    private TextInputView addInput(Context context, String placeHolder, int textColor, int hintColor) {
        TextInputView input = new TextInputView(context);
        input.setPlaceHolder(placeHolder);
        input.setPlaceHolderColor(hintColor);
        input.setTextColor(textColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56));
        params.setMargins(dpToPx(16), dpToPx(8), dpToPx(16), 0);
        container.addView(input, params);
        return input;
    }

    private TextView addDateField(Context context, String hint, int hintColor, boolean start) {
        TextView field = new TextView(context);
        field.setHint(hint);
        field.setHintTextColor(hintColor);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setOnClickListener(v -> pickDate(start));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48));
        params.setMargins(dpToPx(16), dpToPx(8), dpToPx(16), 0);
        container.addView(field, params);
        return field;
    }

    //region pickers

    private void pickDate(boolean start) {
        Calendar calendar = Calendar.getInstance();
        Date current = start ? startDate : endDate;
        if (current != null) calendar.setTime(current);
        new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            calendar.set(year, month, day);
            new TimePickerDialog(getContext(), (timePicker, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                onDatePicked(start, calendar.getTime());
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDatePicked(boolean start, Date date) {
        String text = DateUtils2.formatWithPattern(date, "dd MMM yyyy HH:mm");
        if (start) {
            if (!isValidStartDate(date)) return;
            startDate = date;
            startField.setText(text);
        } else {
            endDate = date;
            endField.setText(text);
        }
    }

    private void pickLocation() {
        LocationPickerView picker = new LocationPickerView(getContext());
        picker.locationSelectedListener = new LocationPickerView.LocationSelectedListener() {
            @Override
            public void onHuaweiLocationSelected(com.huawei.hms.maps.model.LatLng latLng, JSONObject placeObj) {
                if (latLng != null) onLocationPicked(latLng.latitude, latLng.longitude, placeObj);
            }

            @Override
            public void onGoogleLocationSelected(LatLng latLng, JSONObject placeObj) {
                if (latLng != null) onLocationPicked(latLng.latitude, latLng.longitude, placeObj);
            }
        };
        setNavigationViewItemState(picker, true);
    }

    private void onLocationPicked(double latitude, double longitude, JSONObject placeObj) {
        setNavigationViewItemState(this, true);
        location = new LatLng(latitude, longitude);
        String name = placeObj != null ? placeObj.optString("name") : "";
        if (name.isEmpty()) name = getLocationName(longitude, latitude);
        if (name == null || name.isEmpty()) name = localize("location");
        locationInput.setText(name);
    }

    private void pickPhoto() {
        PhotosGalleryView galleryView = new PhotosGalleryView(getContext());
        galleryView.cropFor = ImageCropView.CropFor.EVENT_OPTION;
        galleryView.callback = new GalleryView.SelectionCallback() {
            @Override
            public void onImageSelected(JSONObject data) {
                setNavigationViewItemState(EventCreateView.this, true);
                Object image = data != null ? data.opt("image") : null;
                if (image == null) return;
                Uri uri = image instanceof Uri ? (Uri) image : Uri.parse(image.toString());
                imagePath = MediaFileHelper.copyToLocalWithName(uri, "image", MediaFileHelper.getNameAfterSlash(uri.toString()));
                ImageLoader.loadWithPlaceholderOverride(imagePath, ThemeHelper.getThemedIcon("event_photo"), photoView.getIcon());
            }

            @Override
            public void onImagesSelected(JSONArray mediaImages) {
            }
        };
        setNavigationViewItemState(galleryView, true);
    }

    //endregion

    protected boolean isValidStartDate(Date date) {
        if (date == null) return false;
        if (date.getTime() < System.currentTimeMillis()) {
            App.instance.showAlertPopup(localize("event_start_date_restriction"));
            return false;
        }
        return true;
    }

    private void onCreateTap(BaseView sender) {
        String name = nameInput.getText() != null ? nameInput.getText().trim() : "";
        if (name.isEmpty()) {
            App.instance.showAlertPopup(localize("event_name_required"));
            return;
        }
        if (startDate == null || endDate == null || !endDate.after(startDate)) {
            App.instance.showAlertPopup(localize("event_end_date_restriction"));
            return;
        }
        EventMessageModel model = getEventModel();
        if (model == null) model = new EventMessageModel();
        model.setEventName(name);
        model.setEventDescription(detailsInput.getText());
        model.setStartDate(String.valueOf(startDate.getTime()));
        model.setEndDate(String.valueOf(endDate.getTime()));
        model.setCreationDate(String.valueOf(System.currentTimeMillis()));
        if (chatModel != null) model.setEventGroupId(chatModel.getId());
        if (location != null) {
            LocationMessage eventLocation = new LocationMessage();
            eventLocation.setLatitude(location.latitude);
            eventLocation.setLongitude(location.longitude);
            eventLocation.setLocationName(locationInput.getText());
            model.setEventLocation(eventLocation);
        }
        MessageUser creator = new MessageUser();
        creator.setUsername(Core.INSTANCE.getUsername());
        creator.setMobileNumber(Core.INSTANCE.getCurrentMSIDN());
        model.setEventCreator(creator);
        eventModel = model;

        LoaderPopupView.getInstance().showOnMainThread(null);
        if (imagePath != null && !imagePath.startsWith("http") && new File(imagePath).exists()) {
            uploadPhotoAndSubmit();
        } else {
            submitEvent();
        }
    }

    private void uploadPhotoAndSubmit() {
        String mimeType = MediaTransfer.getMimeType(imagePath);
        String extension = MediaFileHelper.getExtensionFromMime(mimeType);
        MediaTransfer.getInstance().uploadMultipartDefault(imagePath, "event_photo." + extension, extension, mimeType,
                Core.INSTANCE.getMessageId(), false, new DetailsCallback() {
                    @Override
                    public void onDetailsLoaded(String fileName, String localPath, String thumbPath, int fileSize) {
                        eventModel.setEventImage(fileName);
                        submitEvent();
                    }

                    @Override
                    public void onIdReceived(String id) {
                    }

                    @Override
                    public void onError(int code) {
                        postToMainThread(() -> {
                            LoaderPopupView.getInstance().hide();
                            App.instance.showAlertPopup(localize("failed_to_create_event"));
                        });
                    }
                });
    }

    protected void submitEvent() {
        EventMessageModel model = eventModel;
        String eventJson = DbUtils.createGson().toJson(model, EventMessageModel.class);
        eventRequest = ServiceManager.getInstance().notificationManager.createEvent(eventJson, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                eventRequest = null;
                postToMainThread(() -> onEventCreated(model, response));
            }
        });
    }

    private void onEventCreated(EventMessageModel model, JSONObject response) {
        LoaderPopupView.getInstance().hide();
        String eventId = response != null ? response.optString("event_id") : "";
        if (response == null || response.optBoolean("error") || eventId.isEmpty()) {
            App.instance.showAlertPopup(localize("failed_to_create_event"));
            if (listener != null) listener.onEventFailed();
            return;
        }
        model.setEventID(eventId);
        LocalNotifier.getInstance().scheduleReminder(model);
        if (listener != null) {
            listener.onEventSaved(model);
        }
        ChatModel currentChat = getCurrentChatModel();
        if (currentChat == null || currentChat.mChat == null) {
            popNavigation(true);
        } else {
            ChatActionController.getInstance().openChat(currentChat.mChat);
        }
    }

    protected void popNavigation(boolean animated) {
        if (mNavigationView != null) mNavigationView.popView(animated);
    }

    protected EventMessageModel getEventModel() {
        return eventModel;
    }

    public void setCurrentChatModel(ChatModel chatModel) {
        this.chatModel = chatModel;
    }

    public ChatModel getCurrentChatModel() {
        return chatModel;
    }

    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (eventRequest != null) {
            eventRequest.cancel();
            eventRequest = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (listener != null) listener.onCancel();
        return super.onBackPressed();
    }

    @Override
    public void viewWillAppear(Boolean becomeVisible) {
        super.viewWillAppear(becomeVisible);
        if (mNavigationView != null) {
            mNavigationView.hideAllBars();
            mNavigationView.setTitleWithFlag(localize("create_event"), true);
        }
    }
}
