/*
 * Shows a scrollable screen with an agree control and a skip button for contact synchronisation,
 * then sends the user on to the chat base. Agree gets contacts permission, either directly or
 * after an explanatory popup. Once permission is granted it shows a loader with a 60-second
 * timeout and starts contact preparation. The outcome arrives as a "SYNC" notification, which this
 * view receives only between viewWillAppear and viewWillDisappear. Success reloads chats and calls
 * openChatAfterSync, while failure hides the loader and shows an alert. Skip reloads chats and
 * dispatches "OPEN_CHAT_BASE", and the loader's timeout performs the same steps if the reload has
 * not answered.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.contacts.ContactSyncManager;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.PermissionCallback;

import com.ixnenex.core.sample.model.ContactResult;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Asking user's permission on getting contacts
 */
public class ContactSyncView extends NavBarMenuView {


    private NestedScrollView scrollView;
    private LinearLayout contentLayout;
    private ContactsPermissionView agreeButton;
    private LabeledButton skipButton;
    /**
     * Pending network call, held so that viewWillDisappear can cancel it and clear the reference.
     */
    private Call syncCall;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // setHeaderTitle has an empty body in this class, so this call changes nothing unless a
        // subclass overrides it.
        setHeaderTitle(ThemeHelper.theme);

        scrollView = new NestedScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        agreeButton = new ContactsPermissionView(context);
        agreeButton.button.setText(localize("agree"));
        agreeButton.button.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                EventTracker.getInstance().trackEvent("FIND_YOUR_FRIENDS_NEXT");
                App.instance.logMissedCallEvent("Synchronise_contacts");
                // When permission is already held, the explanatory popup is skipped and the
                // permission request runs at once. Otherwise only the popup's positive choice
                // continues to the request.
                if(PermissionsManager.getInstance().hasContactsPermission()) {
                    requestContactsPermission();
                    return;
                }
                ChatActionController.getInstance().requestContactsPermission(PermissionsManager.getInstance().contactsPermitted, new PopupFactory.PopupListener2() {
                    // Declining the popup does nothing, so the user stays on this screen and can
                    // tap agree again.
                    @Override
                    public void onNegative(PopupFactory.PopupItem item) {

                    }

                    @Override
                    public void onPositive(PopupFactory.PopupItem item) {
                        requestContactsPermission();
                    }
                });
            }
        });
        agreeButton.setTitleTopMargin(dpToPx(85));
        contentLayout.addView(agreeButton);

        skipButton = new LabeledButton(context);
        skipButton.setText(localize("skip"));
        skipButton.setTextColor(getColor("secondary_button"));
        skipButton.setOnTapListener(view -> onSkipSync(view));
        contentLayout.addView(skipButton);

        // Runs last because it sets layout params on every child view built above.
        onLayoutReady();
    }

    /**
     * The agree view wraps its content, the skip button is fixed at 160x50dp with 15dp above it,
     * and the column is centred inside a full-screen scroll view. The agree view is then measured
     * with unspecified size to get its natural height. If that height exceeds the screen height
     * minus the skip button height minus the status bar offset, it gets a top margin instead.
     * Example at 3x density: a 1920px screen with a 150px button and a 72px offset gives a limit
     * of 1698px, so an 1800px view gets a margin of 72+192=264px.
     */
    protected void onLayoutReady(){
        int width = dpToPx(160);
        int height = dpToPx(50);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        agreeButton.setLayoutParams(params);

        LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(width, height);
        skipParams.topMargin = dpToPx(15);
        skipButton.setLayoutParams(skipParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(sp);

        sp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(sp);
        agreeButton.measure(0, 0);
        int top = getStatusBarTop();
        if(agreeButton.getMeasuredHeight() > getScreenHeight() - height - top){
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = top + dpToPx(64);
            agreeButton.setLayoutParams(params);
        }

    }

    /**
     * The granted or denied result is forwarded to onContactsPermissionResult.
     */
    protected void requestContactsPermission(){
        PermissionsManager.getInstance().requestContactsSimple(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                onContactsPermissionResult(granted);
            }
        });
    }

    @Override
    public void onNotification(String topic, Object info){
        super.onNotification(topic, info);
        // Handling is posted to the main thread because the handler shows and hides popups.
        postToMainThread(()-> onSyncNotification(topic, info));
    }

    @Override
    public boolean onBackPressed(){
        // Returns true for every back press, regardless of state.
        return true;
    }

    @Override
    public void viewWillAppear(Boolean dontAnimate){
        super.viewWillAppear(dontAnimate);
        mNavigationView.hideAllBars();
        // Subscribes to "SYNC" only while visible; viewWillDisappear removes the listener again.
        NotificationHub.addListener("SYNC", this);
    }

    @Override
    public void viewWillDisappear(Boolean dontAnimate){
        super.viewWillDisappear(dontAnimate);
        NotificationHub.removeListener(this);
        // Cancels any in-flight call so its result cannot reach a view that is no longer shown.
        if(syncCall != null){
            syncCall.cancel();
            syncCall = null;
        }
    }

    protected void setHeaderTitle(String title){

    }

    public ContactSyncView(@NonNull Context context) {
        super(context);
    }

    /**
     * A denied permission does nothing. When granted, the 60000 ms loader timeout calls
     * openChatAfterSync, so the user moves on even if no "SYNC" result ever arrives.
     */
    private void onContactsPermissionResult(boolean allowed){
        if(allowed){
            LoaderPopupView.getInstance().showInPopupQueue(new LoaderPopupView.DismissCallback() {
                @Override
                public void onTimeout(){
                    openChatAfterSync();
                }
            }, 60000);
            ContactSyncManager.getInstance().prepareContacts(false, true);
        }
    }

    /**
     * The loader timeout and the chat reload callback run the same three steps: hide the loader,
     * save state "1" and notify "OPEN_CHAT_BASE". The navigation therefore happens whichever of
     * the two fires first.
     */
    private void onSkipSync(BaseView view){
        EventTracker.getInstance().trackEvent("FIND_YOUR_FRIENDS_NOT_NOW");
        LoaderPopupView.getInstance().showOnMainThread(new LoaderPopupView.DismissCallback() {
            @Override
            public void onTimeout() {
                LoaderPopupView.getInstance().hide();
                ServiceManager.getInstance().backupManager.saveSparkState("1");
                NotificationHub.notifyEvent("OPEN_CHAT_BASE");
            }
        });

        ChatManager.getInstance().reloadChats(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                LoaderPopupView.getInstance().hide();
                ServiceManager.getInstance().backupManager.saveSparkState("1");
                NotificationHub.notifyEvent("OPEN_CHAT_BASE");
            }
        });
    }

    /**
     * Only a "SYNC" topic carrying a ContactResult is acted on. A status of 0 takes the success
     * path and any other value shows the "sync_failed" alert. Other payloads fall through to break
     * and are ignored.
     */
    private void onSyncNotification(String topic, Object obj){
        switch (topic){
            case "SYNC":
                if (obj instanceof ContactResult) {
                    ContactResult result = (ContactResult) obj;
                    if (result.getStatus() != 0) {
                        LoaderPopupView.getInstance().hide();
                        String msg = localize("sync_failed");
                        App.instance.showAlertPopup(msg);
                    } else {
                        ChatManager.getInstance().reloadChats(new PermissionCallback() {
                            @Override
                            public void onResult(boolean granted) {
                                openChatAfterSync();
                            }
                        });
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Builds a payload with syncContacts=false and dispatches "OPEN_CHAT_BASE" only when the
     * current view is not already a ChatBaseView. This prevents a second open when both the loader
     * timeout and a sync success reach this method. The loader is hidden in every case, including
     * when mNavigationView is null.
     */
    final void openChatAfterSync(){
        JSONObject data = new JSONObject();
        JsonUtils.putObject(data, "syncContacts", false);

        if(mNavigationView != null){
            BaseView currentView = mNavigationView.getCurrentView();
            if(!(currentView instanceof ChatBaseView)) {
                ServiceManager.getInstance().backupManager.saveSparkState("1");
                NotificationHub.dispatch("OPEN_CHAT_BASE", data);
            }
        }
        LoaderPopupView.getInstance().hide();
    }

}
