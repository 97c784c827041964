/*
 * Shows the settings screen: a profile header above a vertical list of menu rows built from a
 * fixed key array, with every tap, header or row, routed through openSection. openSection pushes a
 * sub-screen onto the navigation view, shows a popup, or dispatches an event, depending on the id.
 * The header's profile comes from core responses received through NotificationHub and handled on
 * the main thread, or else from the cached user_info preference. initContext must assign menuKeys
 * and create menuAdapter before populateMenu and updateLayout run, because both read them. The
 * embedded flag switches the navigation bar setup, the list's bottom margin and back handling.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.components.ProfileHeaderView;
import com.ixnenex.octochat.views.signup.ProfileSetupView;
import com.ixnenex.utils.AppPreferences;

import analytics.EventTracker;
import app.events2.NotificationHub;
import app.config.ThemeHelper;
import app.contact2.QrCodeView;
import app.event.ErrorResponse;
import app.event.ProfileItem;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.touch.RecyclerTouchListener;
import app.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsScreen extends NavBarMenuView {
    /**
     * Row height in dp, read both by updateLayout for the list's full height and by
     * MenuItemView.layoutViews for each row's own height, so the two stay in step; with nine keys
     * the list is 9 * 60 = 540dp tall.
     */
    static int itemHeightDp = 60;
    protected RecyclerView menuList;
    protected ProfileHeaderView header;
    protected ChatBaseView.TabSelectionListener tabListener;
    /**
     * One object per menu key, each holding id, name and icon; populateMenu hands this same array
     * to the adapter.
     */
    protected JSONArray menuItems;
    /**
     * When true, back is consumed by ChatActionController, the navigation bar is reset with the
     * localized title, and the list keeps a bottom margin for the nav bar; otherwise all bars are
     * hidden and a fresh profile is requested on each appearance.
     */
    protected boolean embedded;
    protected Profile profile;
    protected MenuAdapter menuAdapter;
    /**
     * Static, so all instances share it, and each initContext call reassigns it.
     */
    protected static String[] menuKeys;
    /**
     * Quality key shown as preselected in the video quality menu and written back to PrefsStore
     * when the user confirms.
     */
    private String videoQuality;

    public SettingsScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds one row object per key, in menuKeys order; id and icon both equal the key, so
     * MenuItemView looks up a drawable named after the key, and only the name is localized. The
     * adapter's array is replaced and the whole list rebound, which needs menuAdapter to exist
     * already.
     */
    protected void populateMenu() {
        menuItems = new JSONArray();

        for (String key : menuKeys) {
            JSONObject data = new JSONObject();

            JsonUtils.putString(data, "id", key);
            JsonUtils.putString(data, "name", localize(key));
            JsonUtils.putString(data, "icon", key);

            menuItems.put(data);
        }

        menuAdapter.items = menuItems;
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // The order of the keys here is the order of the rows, and each key is also the id that
        // openSection switches on.
        menuKeys = new String[]{"account", "chat_settings", "notifications", "qr_code", "invite_friend", "skins", "app_passcode", "show_hidden_news", "help"};

        header = new ProfileHeaderView(context);
        // The header goes through the same openSection dispatch as the rows, using the "profile"
        // id.
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSection("profile");
            }
        });

        menuList = new RecyclerView(context);
        menuAdapter = new MenuAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        menuList.setLayoutManager(layoutManager);
        menuList.setAdapter(menuAdapter);

        // The click handler reads the JSON bound to the tapped row, not the position, and silently
        // ignores rows without an id.
        menuList.addOnItemTouchListener(new RecyclerTouchListener(context, menuList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The cast holds because onCreateViewHolder creates only MenuItemView rows.
                MenuItemView item = (MenuItemView) view;
                JSONObject data = item.getData();

                if (!data.has("id"))
                    return;

                String id = data.optString("id");
                openSection(id);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        addView(header);
        addView(menuList);

        header.setElevation(dpToPx(5));
        menuList.setElevation(dpToPx(5));

        menuList.setBackgroundColor(getColor("bottom_sheet_bg"));


        // The rows are filled before updateLayout runs, and setupExtras comes last, so a subclass
        // hook sees the header and list already in place.
        populateMenu();

        updateLayout();

        setupExtras();

        // Core responses arrive through onNotification, which forwards them to handleCoreResponse
        // on the main thread.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
    }

    /**
     * Runs on the main thread via onNotification, which already forwarded the call to super. Only
     * successful getUserProfile responses carrying a ProfileItem replace the profile; errors and
     * other event types leave the current profile as is.
     */
    private void handleCoreResponse(String method, Object obj) {
        switch (method) {
            case "HANDLE_CORE_RESPONSE":
                if (obj == null) {
                    break;
                }

                // Any non-null payload on this event is treated as a ServiceEnvelope, and only its
                // getUserProfile action is handled.
                ServiceEnvelope envelope = (ServiceEnvelope) obj;

                switch (envelope.request.action) {
                    case "getUserProfile":
                        if (envelope.event instanceof ErrorResponse) {
                            break;
                        }

                        if (!(envelope.event instanceof ProfileItem)) {
                            break;
                        }

                        profile = ((ProfileItem) envelope.event).getProfile();
                        refreshProfile();
                        break;
                }
                break;
        }
    }

    protected void refreshProfile() {
        // The cached user_info JSON is read only while no profile is held; once a core response
        // sets the profile, the cache is not consulted again. If the preference is absent, the
        // header receives null.
        if (profile == null) {
            String json = AppPreferences.instance.getJsonString("user_info");
            if (json != null)
                profile = new Gson().fromJson(json, Profile.class);
        }

        header.setData(profile);
    }

    protected void updateLayout() {
        // All sizes are converted from dp to px. With 60dp rows and nine keys, menuHeight is
        // 540dp, and the list's top margin below is 56 + 83 + 10 = 149dp.
        int top = dpToPx(56);
        int navBarHeight = dpToPx(56);
        int headerHeight = dpToPx(83);
        int menuItemHeight = dpToPx(itemHeightDp);
        int menuHeight = menuKeys.length * menuItemHeight;

        header.setFrame_2(0, top, -1, headerHeight);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, menuHeight);
        int margin = top + headerHeight + dpToPx(10);
        // Only the embedded screen reserves the nav bar height below the list.
        int bottom = embedded ? navBarHeight : 0;

        // Let the list wrap its content when the full menu does not fit on screen
        if (getScreenHeight(isPortrait()) - navBarHeight - margin < menuHeight) {
            // -2 is WRAP_CONTENT. The fixed height is dropped only when the screen minus the nav
            // bar and the header offset is shorter than the full menu height.
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
        // Example: on a 640dp tall screen, 640 - 56 - 149 = 435dp is less than 540dp, so the list
        // wraps its content instead of keeping the fixed height.
        lp.setMargins(0, margin, 0, bottom);

        menuList.setLayoutParams(lp);
    }

    /**
     * Dispatches on the id strings from menuKeys plus "profile"; send_call_logs_to_developer and
     * video_call_quality have no entry in the base menuKeys, and any other id falls through with
     * no effect.
     */
    protected void openSection(String id) {
        switch (id) {
            case "profile":
                ProfileSetupView view = new ProfileSetupView(context);
                view.setData(profile);
                // The profile editor gets the currently held profile, which may still be null if
                // neither a response nor the cache provided one.
                setNavigationViewItemState(view, true);
                break;
            case "account":
                setNavigationViewItemState(new AccountSettingsView(context), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT");
                break;
            case "help":
                setNavigationViewItemState(new HelpSettings(context), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_HELP");
                break;
            case "chat_settings":
                setNavigationViewItemState(new ChatSettingsView(context), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_CHAT");
                break;
            case "notifications":
                // The loader is shown before the asynchronous request and hidden inside the
                // main-thread callback, just before the notification screen opens, so it covers
                // the whole wait.
                LoaderPopupView.getInstance().showOnMainThread(null);
                ChatManager.getInstance().getNewContactsPN(new JsonObjectListener() {
                    @Override
                    public void onJsonObject(final JSONObject jsonObject) {
                        postToMainThread(() -> {
                            LoaderPopupView.getInstance().hide();
                            boolean pushNotificationEnableValue = true;
                            // The server value wins and is cached: pn_status 1 gives true and any
                            // other number gives false. With a null response or a missing key, the
                            // cached flag is used instead, defaulting to true when nothing was
                            // ever stored.
                            if (jsonObject != null && jsonObject.has("pn_status")) {
                                boolean isEnabled = jsonObject.optInt("pn_status") == 1;
                                pushNotificationEnableValue = isEnabled;
                                AppPreferences.instance.putBoolean("get_contact_joined_status", isEnabled);
                            } else {
                                pushNotificationEnableValue = AppPreferences.instance.getBoolean("get_contact_joined_status", true);
                            }
                            openNotificationSettings(pushNotificationEnableValue);
                        });
                    }
                });
                break;
            case "qr_code":
                setNavigationViewItemState(new QrCodeView(getContext()), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_QR_CODE");
                break;
            case "app_passcode":
                setNavigationViewItemState(new AppPasscodeView(getContext()), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_APP_PASSCODE");
                break;
            case "show_hidden_news":
                // The confirmation is offered only while some news is hidden;
                // otherwise an alert is shown and nothing else happens.
                if (!ServiceManager.getInstance().pushManager.hasHiddenNews()) {
                    App.instance.showAlertPopup(localize("no_hidden_news"));
                    return;
                }
                PopupFactory.PopupItem showHiddenNewsConfirmationPopup = PopupFactory.create(getContext()).withConfirmation(localize("show_hidden_news"), localize("show_hidden_news_question"), localize("yes"), localize("no")).withListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onCancel(PopupFactory.PopupItem popup) {
                    }

                    @Override
                    public void onConfirm(PopupFactory.PopupItem popup) {
                        // Only confirming clears the hidden news; cancelling leaves it untouched.
                        ServiceManager.getInstance().pushManager.clearHidden();
                    }
                });
                PopupOverlay.getInstance().showAttachment(showHiddenNewsConfirmationPopup.getView());
                break;
            case "skins":
                setNavigationViewItemState(new SkinSettingsView(context), true);
                break;
            case "invite_friend":
                NotificationHub.dispatch("INVITE_FRIEND", true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_INVITE");
                break;
            case "send_call_logs_to_developer":
                ChatActionController.getInstance().sendCallLogs();
                break;
            case "video_call_quality":

                String[] qualityValues = new String[]{"quality_720", "quality_480", "quality_360", "quality_240", "quality_144"};

                // The saved preference is preselected in the menu, and quality_360 is used when
                // none has been saved.
                videoQuality = PrefsStore.getString("PREFERRED_VIDEO_QUALITY");
                if (videoQuality == null) {
                    videoQuality = "quality_360";
                }
                PopupOverlay.getInstance().showAttachment(PopupFactory.createMenu(context).withTitle(localize("video_call_quality"), null).withListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onCancel(PopupFactory.PopupItem popup) {
                    }

                    @Override
                    public void onConfirm(PopupFactory.PopupItem popup) {
                        // If no option is selected, or its id matches no case, videoQuality keeps
                        // its earlier value, and that value is still written to PrefsStore on
                        // confirm.
                        JSONObject item = popup.getSelectedOption();
                        if (item != null && item.has("id")) {
                            String id = item.optString("id");
                            switch (id) {
                                case "quality_720":
                                    videoQuality = "quality_720";
                                    break;
                                case "quality_540":
                                    videoQuality = "quality_540";
                                    break;
                                case "quality_360":
                                    videoQuality = "quality_360";
                                    break;
                                case "quality_240":
                                    videoQuality = "quality_240";
                                    break;
                                case "quality_144":
                                    videoQuality = "quality_144";
                                    break;
                                case "quality_480":
                                    videoQuality = "quality_480";
                                    break;
                            }
                        }
                        PrefsStore.putString("PREFERRED_VIDEO_QUALITY", videoQuality);
                    }
                }).withOptions(qualityValues, videoQuality).getView());
                break;
        }
    }

    /**
     * Called from the notifications callback once the push-notification flag has been resolved;
     * the flag is set on the view before it is pushed.
     */
    protected void openNotificationSettings(boolean pushNotificationEnableValue) {
        NotificationSettingsView notificationSettingsView = new NotificationSettingsView(context);
        notificationSettingsView.setNotificationEnableValue(pushNotificationEnableValue);
        setNavigationViewItemState(notificationSettingsView, true);
        EventTracker.getInstance().trackEvent("OPEN_SETTING_NOTIFICATION");
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when embedded; returning false lets the caller handle it.
        if (embedded) {
            ChatActionController.getInstance().goBack();
            return true;
        }
        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Screen height and orientation have changed, so the wrap-content decision in updateLayout
        // must be recomputed.
        updateLayout();
    }

    @Override
    public void onNotification(String notification, Object obj) {
        super.onNotification(notification, obj);
        // Handling is posted to the main thread because it updates the header view; the superclass
        // has already received the notification synchronously.
        postToMainThread(() -> handleCoreResponse(notification, obj));
    }

    @Override
    public void onTabBarClick(int index, JSONObject data) {
        super.onTabBarClick(index, data);
        if (tabListener != null) {
            tabListener.onTabSelected(index, data);
        }
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);

        header.onThemeChanged(themeName);
        menuList.setBackgroundColor(getColor("bottom_sheet_bg"));
        // Setting the same adapter again makes the list lay out and bind its rows again, so
        // setData reapplies the icon tint with the new theme's colour.
        menuList.setAdapter(menuAdapter);

        // The null check guards only the back button call here; viewWillAppear uses
        // mNavigationView without this check.
        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
    }

    /**
     * An empty hook, called at the end of initContext; a subclass can override it to add views
     * once the header and list exist.
     */
    protected void setupExtras() {
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // The profile is refreshed on each appearance; in the non-embedded branch the posted
        // getUserProfile request later answers through handleCoreResponse.
        refreshProfile();

        if (embedded) {
            mNavigationView.resetNavigationBar();

            if (tabListener != null) {
                tabListener.onTabsRefreshed();
            }

            mNavigationView.setTitle(localize("settings"));
            mNavigationView.alignTitleStart(false);
        } else {
            mNavigationView.hideAllBars();
            mNavigationView.showBackButton();
            mNavigationView.setTitle(ThemeHelper.getString("settings"));
            BusSingleton.INSTANCE.postAction(ServiceMessages.getUserProfile());
        }

        setSoundEffectsEnabled(false);

        // Recomputed on each appearance because the embedded flag sets the list's bottom margin.
        updateLayout();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    /**
     * items is assigned by populateMenu; getItemCount returns 0 while it is still null, so the
     * list is safe to attach first.
     */
    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        public JSONArray items;

        public MenuAdapter() {

        }

        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
            JSONObject item = items.optJSONObject(position);

            holder.menuItem.setData(item);

            // Both branches are needed because rows are recycled: a reused last row must hide its
            // separator and a reused middle row must show it. INVISIBLE keeps the separator's
            // space, so rows keep the same height.
            if (position == items.length() - 1) {
                holder.menuItem.hideSeparator();
            } else {
                holder.menuItem.showSeparator();
            }
        }

        @Override
        public int getItemCount() {
            if (items == null)
                return 0;

            return items.length();
        }

        @NonNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // There is a single view type, and every row is a MenuItemView.
            return new MenuViewHolder(new MenuItemView(getContext()));
        }

        public class MenuViewHolder extends RecyclerView.ViewHolder {
            public MenuItemView menuItem;

            public MenuViewHolder(View itemView) {
                super(itemView);

                this.menuItem = (MenuItemView) itemView;
            }
        }
    }

    /**
     * One menu row: a 30dp icon, a label and a bottom separator inside a frame whose height is
     * fixed to itemHeightDp.
     */
    private class MenuItemView extends BaseView {
        protected ImageView icon;
        protected TextView label;
        protected View separator;

        public MenuItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            icon = new ImageView(context);
            addView(icon);

            label = new TextView(context);
            applyFont(label, 0, 17, getColor("text_color"));
            addView(label);

            separator = new View(context);
            separator.setBackgroundColor(getColor("gochat_separator"));
            addView(separator);

            layoutViews();
        }

        protected void layoutViews() {
            // A 10dp margin plus the 30dp icon plus a 10dp gap gives the 50dp label offset; the
            // separator uses the same offset, so it starts under the text rather than under the
            // icon.
            int labelOffset = dpToPx(50);
            int height = dpToPx(itemHeightDp);
            int size = dpToPx(30);
            int margin = dpToPx(10);

            //ImageView
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            lp.setMargins(margin, 0, 0, 0);

            icon.setLayoutParams(lp);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);

            //TextView
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(labelOffset, 0, 0, 0);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

            label.setLayoutParams(lp);
            label.setGravity(Gravity.CENTER_VERTICAL);

            //Separator
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            lp.setMargins(labelOffset, 0, 0, 0);
            lp.gravity = Gravity.BOTTOM;

            separator.setLayoutParams(lp);

            // The row fixes its own height to itemHeightDp, matching the per-row height that
            // updateLayout multiplies by the number of keys.
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        }

        public void hideSeparator() {
            separator.setVisibility(View.INVISIBLE);
        }

        public void showSeparator() {
            separator.setVisibility(View.VISIBLE);
            // The colour is reapplied on each show so that a reused row picks up the current
            // theme.
            separator.setBackgroundColor(getColor("gochat_separator"));
        }

        @Override
        public void onThemeChanged(String themeName) {
            super.onThemeChanged(themeName);

            label.setTextColor(getColor("text_color"));
            separator.setBackgroundColor(getColor("gochat_separator"));
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            if (data == null)
                return;

            if (data.has("name")) {
                label.setText(data.optString("name"));
            }

            if (data.has("icon")) {
                String icon = data.optString("icon");

                // getIdentifier returns 0 when no drawable has that name, so an unknown key still
                // reaches setImageResource, with 0.
                int resId = getResources().getIdentifier(icon, "drawable", context.getPackageName());
                this.icon.setImageResource(resId);
            }

            // The tint is applied on every bind, even for data without an icon key, and uses the
            // colour of the current theme.
            icon.setColorFilter(getColor("app_bg"));
        }
    }
}
