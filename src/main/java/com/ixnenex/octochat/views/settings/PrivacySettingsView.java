/*
 * Builds the privacy settings screen: a list with a last-seen row and a blocked-contacts row,
 * followed by a row holding a blocked-contacts picker and a read-receipt switch. On appearing it
 * restores the stored last-seen choice and asks the core for the read-receipt setting over the
 * bus. It also subscribes to core responses, which arrive through onNotification, move to the main
 * thread and are dispatched by action name in handleCoreResponse. A last-seen choice made in the
 * popup is shown at once through selectedOption, sent to the profile manager, and written to
 * preferences only on success. Toggling the switch posts the new read-receipt value and logs an
 * event.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.call2.UserProfileManager;
import app.callback.CompletionCallback;
import app.event.CoreResult;
import app.event.EnabledItem;
import app.event.ErrorResponse;
import app.json.JsonUtils;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.util.CommonUtils;

import app.events2.NotificationHub;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.components.PrivacyOptionsView;
import com.ixnenex.octochat.views.settings.components.SettingsSwitchRowView;
import com.ixnenex.octochat.views.settings.components.TriplePickerSettingView;
import com.ixnenex.utils.AppPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacySettingsView extends SettingsDimens implements SettingsSwitchRowView.SwitchToggleListener {

    /**
     * The array order is the row order built in populateOptions. Each key is both the id passed
     * back to onItemSelected and the localization key for the row name.
     */
    protected static String[] optionKeys = new String[] {"last_seen", "blocked"};
    protected List<Contact> blockedContacts;

    protected ReadReceiptsRow settingsList;

    /**
     * Records the last value reported by the switch through onSwitchToggled.
     */
    protected boolean readReceiptsEnabled = false;

    /**
     * Holds id, name and isSelected of the current last-seen choice. It is rebuilt by
     * saveLastSeenOption, shown as the last_seen row hint, and handed to the popup to mark the
     * current choice. It is null until the first saveLastSeenOption call.
     */
    private JSONObject selectedOption;

    /**
     * Kept in a field so the popup's listener can dismiss the same popup it was shown in.
     */
    private PopupFactory.PopupBuilder optionsPopup;

    public PrivacySettingsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Creates the read-receipt row once and registers this view as its switch delegate. Only the
     * first picker key is set; the other two are null because the row removes those pickers.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        settingsList = new ReadReceiptsRow(context);
        settingsList.delegate = this;
        settingsList.setTitle(localize("messaging"));
        settingsList.setPicker1Title(localize("blocked_contacts_number"));
        settingsList.setPicker1Value(localize("List_contacts_you_blocked"));
        settingsList.setPickerKeys("block_contacts", null, null);
        optionsList.addView(settingsList);
    }

    /**
     * The superclass rebuilds rows from data, so the read-receipt row is added again to keep it
     * below the option rows. The null check covers calls made before initContext has created the
     * row.
     */
    @Override
    public void setDataSource(JSONArray data) {
        super.setDataSource(data);
        if (settingsList != null) optionsList.addView(settingsList);
    }

    /**
     * Reached through ReadReceiptsRow's delegate. The core gets the new value as a fire-and-forget
     * bus message, and no reply to it is handled in handleCoreResponse.
     */
    @Override
    public void onSwitchToggled(boolean isOn) {
        readReceiptsEnabled = isOn;
        if (isOn) {
            // Enabled
            BusSingleton.INSTANCE.postAction(ServiceMessages.updateSendReadReceiptSettings(true));
            // Event: on
            App.instance.logMissedCallEvent("Read_Receipt_Set_On");
        } else {
            // Disabled
            BusSingleton.INSTANCE.postAction(ServiceMessages.updateSendReadReceiptSettings(false));
            // Event: off
            App.instance.logMissedCallEvent("Read_Receipt_Set_Off");
        }
    }

    /**
     * Handles core replies by request action. For getSendReadReceiptSettings with an EnabledItem
     * result, the flag is stored as the string "true" or "false" under isSelected, which
     * setReadReceipt reads back with optBoolean; org.json turns those strings into booleans. For
     * updateLastSeenSettings, an ErrorResponse shows the failure alert. Other actions and result
     * types are ignored.
     */
    protected void handleCoreResponse(ServiceEnvelope envelope) {
        JSONObject readReceiptJson = new JSONObject();
        String who = "";
        String command = envelope.request.action;
        switch (command) {
            case "getSendReadReceiptSettings": {
                CoreResult event = envelope.event;
                if (event != null && event instanceof EnabledItem) {
                    boolean enabled = ((EnabledItem) event).isEnabled();
                    who = enabled ? "true" : "false";
                    JsonUtils.putString(readReceiptJson, "isSelected", who);

                    settingsList.setReadReceipt(readReceiptJson);
                }
                break;
            }
            case "updateLastSeenSettings": {
                CoreResult event = envelope.event;
                if (event != null && event instanceof ErrorResponse) {
                    ErrorResponse response = (ErrorResponse) event;
                    response.getErrorCode();
                    App.instance.showAlertPopup(localize("unable_to_update_lastSeen"));
                }
            }
        }
    }

    /**
     * last_seen opens the choice popup. blocked pushes a fresh blocked-contacts view after asking
     * it to load its list. Unknown keys do nothing.
     */
    @Override
    public void onItemSelected(String key) {
        switch (key) {
            case "last_seen":
                showLastSeenPopup();
                break;
            case "blocked": {
                BlockedContactsView blockedView = new BlockedContactsView(context);
                blockedView.loadBlockedContacts();
                mNavigationView.pushView(blockedView, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_PRIVACY_OPEN_BLOCKED_CONTACTS");
                break;
            }
        }
    }

    /**
     * Reuses the three-picker row with only the first picker and puts a read-receipt switch in
     * place of the other two. switchEnabled tracks the switch locally, and changes reach the outer
     * view only through delegate.
     */
    private class ReadReceiptsRow extends TriplePickerSettingView {
        protected boolean switchEnabled = true;
        protected SettingsSwitchRowView switchView;
        protected SettingsSwitchRowView.SwitchToggleListener delegate;

        public ReadReceiptsRow(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            picker2.removeFromParent();
            picker3.removeFromParent();
            switchView = new SettingsSwitchRowView(context);
            container.addView(switchView);
            switchView.hideDescription();

            switchView.setTitle(localize("read_receipts"));

            // A tap on the row flips switchEnabled and pushes it to the switch. The delegate is
            // notified only via switchListener below.
            switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchEnabled = !switchEnabled;
                    switchView.setSwitchValue(switchEnabled);
                }
            });

            // Keeps the local state in step with the switch before forwarding the value to the
            // delegate.
            switchView.switchListener = new SettingsSwitchRowView.SwitchToggleListener() {
                @Override
                public void onSwitchToggled(boolean isOn) {
                    switchEnabled = isOn;
                    if (delegate != null) delegate.onSwitchToggled(switchEnabled);
                }
            };
        }

        /**
         * A missing or non-boolean isSelected value reads as false, leaving the switch off.
         */
        public void setReadReceipt(JSONObject json) {
            switchView.setSwitchValue(json.optBoolean("isSelected"));
        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
        }
    }

    /**
     * Handling touches views, so each notification is forwarded to the main thread.
     */
    @Override
    public void onNotification(String name, Object object) {
        super.onNotification(name, object);
        postToMainThread(() -> onCoreNotification(name, object));
    }

    /**
     * The object posted under HANDLE_CORE_RESPONSE is expected to be a ServiceEnvelope.
     */
    private void onCoreNotification(String name, Object object) {
        switch (name) {
            case "HANDLE_CORE_RESPONSE":
                ServiceEnvelope envelope = (ServiceEnvelope) object;
                handleCoreResponse(envelope);
                break;
        }
    }

    /**
     * Rebuilds the whole options JSON on each call: every key gets its id and localized name, plus
     * a hint. last_seen gets a hint only once selectedOption exists. blocked uses the plural
     * template when the count is above 1 and the singular one otherwise. For example, 3 blocked
     * contacts gives the plural text with $count replaced by the formatted 3, while 0 or a null
     * list gives the singular text with 0. The new array is then passed through prepareDataSource
     * and setDataSource.
     */
    @Override
    protected void populateOptions()
    {
        if (getOptionsArray() == null) {
            return;
        }

        optionsJson = new JSONArray();
        for (String key : getOptionsArray()) {
            JSONObject optionObject = new JSONObject();
            JsonUtils.putString(optionObject, "id", key);
            JsonUtils.putString(optionObject, "name", localize(key));

            if (key.equals("last_seen") && selectedOption != null) {
                JsonUtils.putString(optionObject, "hint", selectedOption.optString("name"));
            } else if (key.equals("blocked")) {
                int blockedCount = blockedContacts != null ? blockedContacts.size() : 0;
                if(blockedCount > 1) {
                    JsonUtils.putString(optionObject, "hint",
                            localize("blocked_contacts_count").replace("$count", CommonUtils.formatInt(blockedCount)));
                }else {
                    JsonUtils.putString(optionObject, "hint",
                            localize("blocked_contact_count").replace("$count", CommonUtils.formatInt(blockedCount)));
                }
            }

            optionsJson.put(optionObject);
        }
        prepareDataSource();
        setDataSource(optionsJson);
    }

    /**
     * The back button is shown after the superclass applies the theme.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
    }

    /**
     * Any top popup is closed first so popups do not stack. The options view is seeded with the
     * current choice. Its listener dismisses optionsPopup and applies only non-empty ids, so an
     * empty id just closes the popup.
     */
    private void showLastSeenPopup() {
        PopupOverlay.getInstance().dismissTopPopup();

        PrivacyOptionsView view = new PrivacyOptionsView(getContext());
        view.setSelectedOption(selectedOption);
        view.mNavigationView = mNavigationView;
        view.listener = new PrivacyOptionsView.OptionListener() {
            @Override
            public void onOptionSelected(String id) {
                ChatActionController.getInstance().dismissPopup(PrivacySettingsView.this.optionsPopup);
                if (!id.isEmpty()) {
                    applyLastSeenSelection(id);
                }
            }
        };

        // Assigned before the popup is shown, so any selection the listener receives finds this
        // popup in the field.
        optionsPopup = PopupFactory.create(getContext());
        optionsPopup.setContent(view);
        PopupOverlay.getInstance().showAttachment(optionsPopup.getPopupView());
    }

    /**
     * Maps the choice to the stored integer: everyone is 0, nobody is 1 and my_contacts is 2, and
     * any unknown id falls back to 0. cancel returns before anything is saved or sent. The new
     * choice is shown immediately via saveLastSeenOption, then a loader covers the request. For
     * example, "nobody" gives option 1, selectedOption id nobody, and a request with 1; the
     * preference becomes 1 only if onSuccess runs.
     */
    public void applyLastSeenSelection(String id) {
        PopupOverlay.getInstance().dismissTopPopup();
        int option = 0; // Everyone
        switch (id) {
            case "cancel" :
                PopupOverlay.getInstance().dismissTopPopup();
                return;
            case "my_contacts":
                // Event
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_PRIVACY_LASTSEEN_MY_CONTACTS");
                option = 2;
                break;
            case "nobody":
                // Event
                App.instance.logMissedCallEvent("Set_Last_Seen_To_Nobody");
                // Track
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_PRIVACY_LASTSEEN_NOBODY");
                option = 1;
                break;
            case "everyone":
                // Event
                App.instance.logMissedCallEvent("Set_Last_Seen_To_Everyone");
                // Track
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_PRIVACY_LASTSEEN_EVERYONE");
                break;
            default:
                break;
        }
        saveLastSeenOption(option);
        LoaderPopupView.getInstance().showOnMainThread(null);

        // A final copy is needed for use inside the anonymous callback.
        final int valueToSave = option;
        UserProfileManager.getInstance().updateLastSeenSettings(valueToSave, new CompletionCallback() {
            @Override
            public void onSuccess() {
                // Save new value
                AppPreferences.instance.putInt("last_seen_settings", valueToSave);

                // Update
                postToMainThread(() -> hideLoader());
            }

            // On failure the preference keeps its old value. The row hint still shows the new
            // choice until the next viewWillAppear restores the stored one.
            @Override
            public void onError(int errorCode) {
                // Error
                postToMainThread(() -> showUpdateError());
            }

            private static void hideLoader() {
                LoaderPopupView.getInstance().hide();
            }

            private void showUpdateError() {
                LoaderPopupView.getInstance().hide();
                App.instance.showAlertPopup(localize("unable_to_update_lastSeen"));
            }
        });
    }

    /**
     * Inverse of the mapping in applyLastSeenSelection: 2 gives my_contacts, 1 gives nobody, and
     * any other value, including 0, gives everyone. It ends with populateOptions so the last_seen
     * hint updates.
     */
    private void saveLastSeenOption(int option) {
        String name;
        String id;
        switch (option) {
            case 2:
                id = "my_contacts";
                name = localize(id);
                break;
            case 1:
                id = "nobody";
                name = localize(id);
                break;
            case 0:
            default:
                id = "everyone";
                name = localize(id);
                break;
        }

        selectedOption = new JSONObject();
        JsonUtils.putString(selectedOption, "id", id);
        JsonUtils.putString(selectedOption, "name", name);
        JsonUtils.putObject(selectedOption, "isSelected", true);
        populateOptions();
    }

    /**
     * The restored last-seen choice is populated first, using whatever blockedContacts held
     * before. The blocked list is then fetched and populateOptions runs again, so the blocked
     * count hint is current when the screen shows.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        saveLastSeenOption(AppPreferences.instance.getJsonInt("last_seen_settings"));

        // Getting the read-receipt setting
        BusSingleton.INSTANCE.postAction(ServiceMessages.getSendReadReceiptSettings());

        // Core response listener
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);

        blockedContacts = ChatManager.getInstance().getBlockedContacts();
        populateOptions();
    }

    /**
     * The core-response listener is removed only for a non-animated disappearance.
     */
    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        if (animated) {
            return;
        }
        NotificationHub.removeListener(this);
    }

    @Override
    public String[] getOptionsArray() {
        return optionKeys;
    }

    @Override
    public String getTitle() {
        return localize("privacy");
    }
}
