/*
 * Builds a notification settings screen inside a scroll view: a conversation-tones switch plus
 * four alert rows for messages, groups, new contacts and calls. After the rows are built, it asks
 * ETNotificationManager for the core settings and fills the rows as HANDLE_CORE_RESPONSE
 * notifications arrive. Each change the user makes is posted to the bus as a service message and
 * copied to ETNotificationManager. Message and group tones use the system ringtone picker, whose
 * result comes back as a RINGTONE_PICKER_RESULT notification. Call tones use an in-app
 * RingtoneSettings view. The new-contact switch is sent through ChatManager, and
 * ContactJoinUpdater reverts it if the request fails.
 */
package com.ixnenex.octochat.views.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.event.CoreResult;
import app.event.TextState;
import app.event.TitledItem;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.components.AlertOptionsRow;
import com.ixnenex.octochat.views.settings.components.SettingsSwitchRowView;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSettingsView extends NavBarMenuView implements AlertOptionsRow.OptionListener, SettingsSwitchRowView.SwitchToggleListener {

    /**
     * These are the vibrate option ids in display order. buildVibrateArray uses each string both
     * as the option id and as the localization key for its label.
     */
    protected static String vibrateOptions[] = new String[]{ "off", "default", "short", "long"};
    protected static String popupOptions[] = new String[]{ "no_popup", "Only_screen_on", "only_screen _off", "always_popup"};
    /**
     * Holds the current tone URI strings, which may also be "none". They are filled from core
     * settings or picker results and passed to the picker as the existing selection.
     */
    protected String messageTone;
    protected String groupTone;
    protected String callTone;
    /**
     * The string form of the system default ringtone URI. ringtoneTitle compares a tone against
     * it, ignoring case, to show the localized "default" label.
     */
    protected String defaultRingtoneUri;
    protected SettingsSwitchRowView conversationTonesRow;

    protected AlertOptionsRow messageRow;
    protected AlertOptionsRow groupRow;
    protected AlertOptionsRow callRow;
    protected AlertOptionsRow newContactRow;
    protected LinearLayout contentLayout;
    protected ScrollView scrollView;
    /**
     * True from the settings request in initContext until the first getNotificationSettings
     * response. While it is true, switch callbacks skip analytics events, so values filled in
     * during loading are not logged as user actions.
     */
    private boolean loading;

    @Override
    public void onNotification(final String name, final Object value){
        super.onNotification(name, value);
        postToMainThread(() -> dispatchNotification(name, value));
    }

    /**
     * Names other than the two cases are ignored. A HANDLE_CORE_RESPONSE value that is not a
     * ServiceEnvelope throws ClassCastException at the cast.
     */
    private void dispatchNotification(String name, Object value){
        switch(name){
            case "HANDLE_CORE_RESPONSE":
                handleCoreResponse((ServiceEnvelope)value);
                break;
            case "RINGTONE_PICKER_RESULT":
                handleRingtonePickerResult(value);
                break;
        }
    }

    @Override
    public void onThemeChanged(String theme){
        super.onThemeChanged(theme);
        if (conversationTonesRow != null) conversationTonesRow.onThemeChanged(theme);
        if (messageRow != null) messageRow.onThemeChanged(theme);
        if (groupRow != null) groupRow.onThemeChanged(theme);
        if (newContactRow != null) newContactRow.onThemeChanged(theme);
        if (callRow != null) callRow.onThemeChanged(theme);
        if (scrollView != null) scrollView.setBackgroundColor(getColor("background_color"));
    }

    @Override
    protected void initContext(Context context){
        super.initContext(context);
        defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI.toString();
        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(getColor("background_color"));
        addView(scrollView);
        contentLayout = new LinearLayout(context);
        scrollView.addView(contentLayout);
        conversationTonesRow = new SettingsSwitchRowView(context);
        messageRow = new AlertOptionsRow(context);
        groupRow = new AlertOptionsRow(context);
        callRow = new AlertOptionsRow(context);
        contentLayout.addView(conversationTonesRow);
        contentLayout.addView(messageRow);
        contentLayout.addView(groupRow);
        // Display order from top to bottom: conversation tones, messages, groups, new contact,
        // calls.
        newContactRow = new AlertOptionsRow(context);
        contentLayout.addView(newContactRow);
        contentLayout.addView(callRow);

        conversationTonesRow.setTitle(localize("conversation_tones"));
        conversationTonesRow.setSubTitle(localize("conversation_tones_subtitle"));
        messageRow.setTitle(localize("message_notifications"));
        messageRow.setSwitchSubtitle(localize("show_preview_subtitle"));
        groupRow.setTitle(localize("group_notifications"));
        groupRow.setSwitchSubtitle(localize("show_preview_subtitle"));
        newContactRow.setTitle(localize("new_contact_notification"));
        newContactRow.setSwitchSubtitle(localize("new_contact_preview_subtitle"));
        // The new-contact row shows only its switch, because its sound and vibrate rows are
        // hidden.
        newContactRow.hideSoundRow();
        newContactRow.setSwitchTitle(localize("contact_joined_gochat"));
        newContactRow.hideVibrateRow();
        callRow.setTitle(localize("calls"));
        callRow.setSoundTitle(localize("ringtone"));
        messageRow.hideVibrateRow();
        groupRow.hideVibrateRow();
        callRow.hideVibrateRow();
        callRow.hideRows();
        // These row keys are the strings that onOptionSelected, onOptionRequested and
        // onSwitchToggled(String, boolean) switch on. The new-contact row's "NEW_USER" is handled
        // only by the switch callback.
        messageRow.rowKey = "MESSAGES";
        groupRow.rowKey = "GROUP";
        newContactRow.rowKey = "NEW_USER";
        callRow.rowKey = "CALL";

        conversationTonesRow.switchListener = this;
        messageRow.listener = this;
        groupRow.listener = this;
        newContactRow.listener = this;
        callRow.listener = this;

        // "notification_tone" is the key that onOptionRequested reacts to, and "vibrate" is
        // matched in onOptionSelected. newContactRow gets no option keys.
        messageRow.setOptionKeys("notification_tone", "vibrate");
        groupRow.setOptionKeys("notification_tone", "vibrate");
        callRow.setOptionKeys("notification_tone", "vibrate");

        layoutViews();
        onLayoutReady();
        // Both names route back through onNotification and dispatchNotification.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        NotificationHub.addListener("RINGTONE_PICKER_RESULT", this);
        this.loading = true;
        ETNotificationManager.INSTANCE.getNotificationCoreSettings();
        onPostCreate();
    }

    /**
     * An empty hook that runs after layoutViews and before the listeners are registered, so
     * overriders can adjust the built rows.
     */
    protected void onLayoutReady(){

    }

    /**
     * An empty hook that runs last in initContext, after the core settings have been requested.
     */
    protected void onPostCreate(){

    }

    @Override
    public void onSwitchToggled(boolean enabled){
        BusSingleton.INSTANCE.postAction(ServiceMessages.setConversationSound("CONVERSATION_TONE_ENABLED", enabled));
        ETNotificationManager.INSTANCE.setPlaySoundEnabled(enabled);
        if (!loading) {
            if (enabled) {
                EventTracker.getInstance().trackEvent("OPEN_SETTING_NOTIFICATIONS_ENABLE_CONVERSATION_TONE");
            } else {
                EventTracker.getInstance().trackEvent("OPEN_SETTING_NOTIFICATIONS_DISABLE_CONVERSATION_TONE");
            }
        }
    }

    /**
     * Dispatches on the action name of the original request. Actions other than the two handled
     * here are ignored.
     */
    public void handleCoreResponse(ServiceEnvelope payload){
        String method = payload.request.action;
        switch(method){
            case "isConversationSoundEnabled":{
                CoreResult result = payload.event;
                // A TextState result carries one flag per response, and its text names which of
                // the three switches it belongs to. Any other text is ignored.
                if( result instanceof TextState){
                    TextState textResult = (TextState)result;
                    String name = textResult.getText();
                    boolean value = textResult.isFlagged();
                    if (name.equals("CONVERSATION_TONE_ENABLED")){
                        conversationTonesRow.setSwitchValue(value);
                    }else if (name.equals("SINGLE_CHAT_PREVIEW_ENABLED")){
                        messageRow.setSwitchValue(value);
                    }else if (name.equals("GROUP_CHAT_PREVIEW_ENABLED")){
                        groupRow.setSwitchValue(value);
                    }
                }else{
                    // With no TextState result, all three switches default to on, and the same
                    // true values are posted back so the stored settings match what is shown.
                    conversationTonesRow.setSwitchValue(true);
                    messageRow.setSwitchValue(true);
                    groupRow.setSwitchValue(true);
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setConversationSound("CONVERSATION_TONE_ENABLED", true));
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setConversationSound("SINGLE_CHAT_PREVIEW_ENABLED", true));
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setConversationSound("GROUP_CHAT_PREVIEW_ENABLED", true));
                }
                break;
            }
            // Each response carries one TitledItem, a single setting name with its value, so the
            // rows fill in one setting at a time.
            case "getNotificationSettings":{
                CoreResult result = payload.event;
                if (result instanceof TitledItem) {
                    TitledItem notification = (TitledItem) result;
                    String name = notification.getTitle();
                    String value = notification.getValue();
                    // An empty or null value is replaced by a default. For example, an empty
                    // CALL_NOTIFICATION_TONE becomes the system default ringtone URI. Vibrate
                    // settings default to "default" and popup settings to "no_popup". Names not
                    // listed keep their empty value.
                    if (value == null || value.equals("")) {
                        if (name.equals("MESSAGE_NOTIFICATION_TONE")) {
                            value = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                        } else if (name.equals("GROUP_NOTIFICATION_TONE")) {
                            value = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                        } else if (name.equals("CALL_NOTIFICATION_TONE")) {
                            value = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
                        } else if (name.equals("MESSAGE_NOTIFICATION_VIBRATE")) {
                            value = "default";
                        } else if (name.equals("GROUPA_NOTIFICATION_VIBRATE")) {
                            value = "default";
                        } else if (name.equals("CALL_NOTIFICATION_VIBRATE")) {
                            value = "default";
                        }else if (name.equals("MESSAGE_NOTIFICATION_POPUP")) {
                            value = "no_popup";
                        } else if (name.equals("GROUP_NOTIFICATION_POPUP")) {
                            value = "no_popup";
                        } else if (name.equals("CALL_NOTIFICATION_POPUP")) {
                            value = "no_popup";
                        }
                    }
                    // Builds a single selected option that has the same id/name/isSelected shape
                    // as the entries from buildVibrateArray. Only the vibrate cases use it.
                    JSONObject option = new JSONObject();
                    JsonUtils.putString(option, "id", value);
                    JsonUtils.putString(option, "name", localize(value));
                    JsonUtils.putObject(option, "isSelected", true);
                    switch (name) {
                        case "MESSAGE_NOTIFICATION_TONE":
                            messageTone = value;
                            messageRow.setPicker1Value(ringtoneTitle(messageTone));
                            break;
                        case "GROUP_NOTIFICATION_TONE":
                            groupTone = value;
                            groupRow.setPicker1Value(ringtoneTitle(groupTone));
                            break;
                        case "CALL_NOTIFICATION_TONE":
                            callTone = value;
                            // name is reused to hold the display title. A tone whose title is
                            // "incoming_ringtone" is shown under the localized app ringtone label,
                            // and the call row's switch is turned on.
                            name = ringtoneTitle(callTone);
                            if (name.equals("incoming_ringtone")) {
                                name = localize("gochat_ringtone");
                                callRow.setSwitchValue(true);
                            }
                            callRow.setPicker1Value(name);
                            break;
                        case "MESSAGE_NOTIFICATION_VIBRATE":
                            messageRow.setVibrateOption(option);
                            messageRow.setVibrateArray(buildVibrateArray(vibrateOptions, value));
                            break;
                        case "GROUPA_NOTIFICATION_VIBRATE":
                            groupRow.setVibrateOption(option);
                            groupRow.setVibrateArray(buildVibrateArray(vibrateOptions, value));
                            break;
                        case "CALL_NOTIFICATION_VIBRATE":
                            callRow.setVibrateArray(buildVibrateArray(vibrateOptions, value));
                            callRow.setVibrateOption(option);
                            break;
                    }
                }
                // Loading is cleared after any getNotificationSettings response, even when the
                // result is not a TitledItem.
                loading = false;
            }
        }
    }

    /**
     * An entry point for setting the new-contact switch without triggering onSwitchToggled. It
     * does nothing before initContext has built the row.
     */
    public void setNotificationEnableValue(boolean value) {
        if (newContactRow != null) setRowSwitchSilently(value, newContactRow);
    }

    /**
     * Detaches the listener while the value is set, so any callback from setSwitchValue reaches no
     * one. Afterwards the listener is set to this view, whatever it was before.
     */
    final void setRowSwitchSilently(boolean enabled, AlertOptionsRow row) {
        row.listener = null;
        row.setSwitchValue(enabled);
        row.listener = this;
    }

    @Override
    public void onOptionSelected(String rowKey, String optionKey, JSONObject option) {
        if (rowKey == null || optionKey == null || option == null) return;
        String optionId = option.has("id") ? option.optString("id") : null;
        if (optionId == null) return;
        switch (rowKey) {
            case "MESSAGES":
                if (optionKey.equals("vibrate")) {
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("MESSAGE_NOTIFICATION_VIBRATE", optionId));
                    ETNotificationManager.INSTANCE.setMessageVibrateOption(optionId);
                } else if (optionKey.equals("popup_notifications")) {
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("MESSAGE_NOTIFICATION_POPUP", optionId));
                    ETNotificationManager.INSTANCE.setMessagePopupOption(optionId);
                }
                break;
            case "GROUP":
                if (optionKey.equals("vibrate")) {
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("GROUPA_NOTIFICATION_VIBRATE", optionId));
                    ETNotificationManager.INSTANCE.setGroupVibrateOption(optionId);
                } else if (optionKey.equals("popup_notifications")) {
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("GROUP_NOTIFICATION_POPUP", optionId));
                    ETNotificationManager.INSTANCE.setGroupPopupOption(optionId);
                }
                break;
            case "CALL":
                if (optionKey.equals("vibrate")) {
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("CALL_NOTIFICATION_VIBRATE", optionId));
                    ETNotificationManager.INSTANCE.setCallVibrateOption(optionId);
                } else if (optionKey.equals("popup_notifications")) {
                    BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("CALL_NOTIFICATION_POPUP", optionId));
                    ETNotificationManager.INSTANCE.setCallPopupOption(optionId);
                }
                break;
        }
    }

    @Override
    public void onOptionRequested(String rowKey, String optionKey) {
        if (!optionKey.equals("notification_tone")) return;
        switch (rowKey) {
            case "MESSAGES":
                openRingtonePicker(5, messageTone, RingtoneManager.TYPE_NOTIFICATION, localize("notification_tone"));
                break;
            case "GROUP":
                openRingtonePicker(6, groupTone, RingtoneManager.TYPE_NOTIFICATION, localize("notification_tone"));
                break;
            case "CALL": {
                RingtoneSettings rs = new RingtoneSettings(getContext());
                rs.setDelegate(new RingtoneSettings.RingtoneSelectionListener() {
                    @Override
                    public void onRingtoneSelected(JSONObject option) {
                        // The selection's "value" holds the tone URI. A tone counts as the default
                        // when its "name" equals the localized "default_ringtone" label.
                        if (option == null) return;
                        boolean isGoChat = option.optBoolean("isGoChat");
                        String name = option.optString("name");
                        callTone = option.optString("value");
                        boolean isDefault = name.equals(localize("default_ringtone"));
                        applyCallTone(callTone, isGoChat, isDefault);
                    }
                });
                setNavigationViewItemState(rs, true);
                break;
            }
        }
    }

    // Stores the chosen call ringtone and shows its title on the call row.
    private void applyCallTone(String tone, boolean isGoChat, boolean isDefault) {
        // The call tone is written to AppPreferences rather than posted to the bus, unlike the
        // message and group tones. DEFAULT_RINGTONE_USER_SELECTED is reset to false and set to
        // true again only in the default branch. isGoChat takes priority over isDefault.
        AppPreferences.instance.putString("CALL_NOTIFICATION_TONE", tone);
        callTone = tone;
        AppPreferences.instance.putBoolean("DEFAULT_RINGTONE_USER_SELECTED", false);
        if (isGoChat) {
            callRow.setPicker1Value(localize("gochat_ringtone"));
        } else if (isDefault) {
            callRow.setPicker1Value(localize("default_ringtone"));
            AppPreferences.instance.putBoolean("DEFAULT_RINGTONE_USER_SELECTED", true);
        } else {
            callRow.setPicker1Value(ringtoneTitle(callTone));
        }
        ETNotificationManager.INSTANCE.setCallToneOption(callTone);
        // The analytics parameter is always ringtoneTitle of the stored tone, so for the app
        // ringtone it is the looked-up title, not the label shown on the row.
        EventTracker.getInstance().trackEventWithParams("OPEN_SETTING_NOTIFICATIONS_SET_CALL_TONE", new String[]{ringtoneTitle(callTone)});
    }

    /**
     * path must not be null, because equals is called on it. "none" maps to the localized none
     * label, and the default URI (ignoring case) maps to the default label. Any other path is
     * looked up through RingtoneManager, and an empty string is returned when no ringtone is
     * found.
     */
    protected String ringtoneTitle(String path){
        String title;
        if (path.equals("none")){
            title = localize("none");
        }else if (path.equalsIgnoreCase(defaultRingtoneUri)) {
            title = localize("default_ringtone");
        }else {
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(path));
            title = (ringtone != null)? ringtone.getTitle(getContext()) : "";
        }
        return title;
    }

    protected void openRingtonePicker(int requestCode, String current, int type, String title){
        // The view's context must be an Activity, or this cast throws.
        Activity activity  = (Activity)context;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        // Sets the picker's preselection. A null or empty tone preselects the system default for
        // the type. "none" adds no existing URI. Any other value is parsed as the URI.
        if (current == null || current.equals("")){
            Uri uri = RingtoneManager.getDefaultUri(type);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }else if(!current.equals("none")){
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
        }
        ChatActionController.getInstance().startMainActivityForResult(intent, requestCode);
    }

    public void handleRingtonePickerResult(Object data){
        // Ignores data that is not a JSONObject or lacks "tone" or "section". Section 5 updates
        // the message tone and section 6 the group tone, both posted to the bus and copied to the
        // manager. Section 22 goes through applyCallTone with both flags false. Other sections are
        // ignored.
        if (!(data instanceof JSONObject)) return;
        JSONObject payload = (JSONObject)data;
        if (!payload.has("tone") || !payload.has("section")) return;
        String tone = payload.optString("tone");
        int section = payload.optInt("section");
        switch (section) {
            case 5:
                BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("MESSAGE_NOTIFICATION_TONE", tone));
                messageTone = tone;
                messageRow.setPicker1Value(ringtoneTitle(tone));
                ETNotificationManager.INSTANCE.setMessageToneOption(messageTone);
                EventTracker.getInstance().trackEventWithParams("OPEN_SETTING_NOTIFICATIONS_SET_MESSAGE_TONE", new String[]{ringtoneTitle(messageTone)});
                break;
            case 6:
                BusSingleton.INSTANCE.postAction(ServiceMessages.setNotificationSettings("GROUP_NOTIFICATION_TONE", tone));
                groupTone = tone;
                groupRow.setPicker1Value(ringtoneTitle(tone));
                ETNotificationManager.INSTANCE.setGroupToneOption(groupTone);
                EventTracker.getInstance().trackEventWithParams("OPEN_SETTING_NOTIFICATIONS_SET_GROUP_TONE", new String[]{ringtoneTitle(groupTone)});
                break;
            case 22:
                applyCallTone(tone, false, false);
                break;
        }
    }

    public NotificationSettingsView(@NonNull Context context) {
        super(context);
    }

    /**
     * The scroll view gets a 56dp top margin, which is the height held in navHeight. The
     * conversation row is fixed at 88dp. The four alert rows share one LayoutParams instance with
     * a 24dp top margin, so changing it later changes all four.
     */
    protected void layoutViews() {
        int navHeight = dpToPx(56);
        FrameLayout.LayoutParams scrollViewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollViewLayout.setMargins(0, navHeight, 0, 0);
        scrollView.setLayoutParams(scrollViewLayout);
        FrameLayout.LayoutParams contentLayout_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(contentLayout_lp);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int size = dpToPx(88);
        LinearLayout.LayoutParams layout_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
        conversationTonesRow.setLayoutParams(layout_lp);
        layout_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_lp.setMargins(0, dpToPx(24), 0, 0);
        messageRow.setLayoutParams(layout_lp);
        groupRow.setLayoutParams(layout_lp);
        callRow.setLayoutParams(layout_lp);
        newContactRow.setLayoutParams(layout_lp);
    }

    @Override
    public void viewWillAppear(Boolean animated){
        super.viewWillAppear(animated);
        App.instance.logMissedCallEvent("ViewNotificationSettings");
        mNavigationView.hideAllBars();
        mNavigationView.navBar.setElevation(2f);
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("notifications"), true);
    }

    /**
     * Returns null when options is null. Otherwise it returns one entry per option, and only the
     * entry whose id equals value gets isSelected. For example, value "short" marks the third
     * entry. A value matching no option leaves none selected.
     */
    protected JSONArray buildVibrateArray(String options[], String value){
        JSONArray array = null;
        if (options != null){
            array = new JSONArray();
            for(String vibrateOption : options){
                JSONObject option = new JSONObject();
                JsonUtils.putString(option, "id", vibrateOption);
                JsonUtils.putString(option, "name", localize(vibrateOption));
                if (value != null && vibrateOption.equals(value)){
                    JsonUtils.putObject(option, "isSelected", true);
                }
                array.put(option);
            }
        }
        return array;
    }


    /**
     * Posts the flag under any name. Only the two preview names are also copied to
     * ETNotificationManager.
     */
    protected void setPreviewEnabled(final String name, boolean value){
        BusSingleton.INSTANCE.postAction(ServiceMessages.setConversationSound(name, value));
        if (name.equals("SINGLE_CHAT_PREVIEW_ENABLED")){
            ETNotificationManager.INSTANCE.setSingleChatPreviewEnabled(value);
        }else if (name.equals("GROUP_CHAT_PREVIEW_ENABLED")){
            ETNotificationManager.INSTANCE.setGroupChatPreviewEnabled(value);
        }
    }

    @Override
    public void onSwitchToggled(String rowKey, boolean enabled){
        switch (rowKey) {
            case "MESSAGES":
                setPreviewEnabled("SINGLE_CHAT_PREVIEW_ENABLED", enabled);
                if (!loading) {
                    if (enabled) {
                        EventTracker.getInstance().trackEvent("OPEN_SETTING_NOTIFICATIONS_ENABLE_MESSAGE_PREVIEW");
                    } else {
                        EventTracker.getInstance().trackEvent("OPEN_SETTING_NOTIFICATIONS_DISABLE_MESSAGE_PREVIEW");
                    }
                }
                break;
            case "GROUP":
                setPreviewEnabled("GROUP_CHAT_PREVIEW_ENABLED", enabled);
                if (!loading) {
                    if (enabled) {
                        EventTracker.getInstance().trackEvent("OPEN_SETTING_NOTIFICATIONS_ENABLE_GROUP_PREVIEW");
                    } else {
                        EventTracker.getInstance().trackEvent("OPEN_SETTING_NOTIFICATIONS_DISABLE_GROUP_PREVIEW");
                    }
                }
                break;
            case "NEW_USER":{
                // When offline, a popup with an OK button is shown. Both of its callbacks are
                // empty, and the loader and request below run whether or not the popup appears.
                if (!ChatActionController.getInstance().isNetworkAvailable()) {
                    PopupFactory.PopupListener2 popupListener2 = new PopupFactory.PopupListener2() {
                        @Override
                        public void onPositive(PopupFactory.PopupItem popup) {

                        }

                        @Override
                        public void onNegative(PopupFactory.PopupItem popup) {

                        }
                    };

                    ChatActionController.getInstance().showPopupWithButtons(ThemeHelper.getString("no_connection_found_services"), localize("okay").toUpperCase(), null, popupListener2);
                }
                // ContactJoinUpdater hides this loader when the reply arrives. The state is sent
                // as 1 or 0, and the callback keeps enabled so a failed reply can revert the
                // switch.
                LoaderPopupView.getInstance().showOnMainThread(null);
                ChatManager.getInstance().setNewContactsPN(enabled ? 1 : 0,
                        new ContactJoinCallback(this, enabled));
            }
        }
    }

}
