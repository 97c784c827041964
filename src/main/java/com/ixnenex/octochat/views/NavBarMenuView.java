/*
 * Base navigation-bar screen that wires a popup menu, theme changes and bar actions to the app's
 * controllers. initContext subscribes to two hub notifications, and onNotification moves their
 * handling onto the main thread before dispatching it. onNavBarClick maps numeric action ids to
 * searches, permission requests, hub events or controller dialogs. The popup menu is built lazily
 * from getSettingsData, which returns nothing here and is left for subclasses to fill.
 * viewWillAppear locks or frees rotation, styles the navigation bar and then calls openSettings;
 * viewWillDisappear clears the appeared flag.
 */
package com.ixnenex.octochat.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.events2.NotificationHub;

import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import java.util.TreeMap;

import net.gochat.app.R;

import org.json.JSONObject;

public class NavBarMenuView extends BaseView implements PopupMenu.OnMenuItemClickListener, NotificationHub.NotificationListener,
        com.ixnenex.octochat.core.navigation.NavigationView.AnimationDelegate {

    /**
     * Popup shown through the shared overlay. dismissPopup only acts while it is still attached to
     * a parent.
     */
    protected PopupFactory.PopupBuilder popup;
    protected PopupMenu popupMenu;
    protected Menu menu;
    /**
     * True from viewWillAppear until viewWillDisappear.
     */
    protected boolean appeared;

    @Override
    protected void initContext(Context context){
        super.initContext(context);
        setBackgroundColor(getColor("bottom_sheet_bg"));

        // Both names are handled in onNotification. Any other name reaching it is ignored.
        NotificationHub.addListener("CHANGE_THEME", this);
        NotificationHub.addListener("REARRANGE_NAV_BAR", this);
    }

    /**
     * Called when the call banner shows or hides and the navigation bar moves with it.
     */
    public void onNavBarVisibilityChanged(boolean isVisible) {
    }

    /**
     * Returns false whether or not a popup was dismissed. The overlay removes the popup only once
     * its exit animation ends.
     */
    protected boolean dismissPopup(String key, JSONObject data){
        if(popup != null && popup.getParent() != null) {
            popup.animateOut(new PopupFactory.PopupAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    PopupOverlay.getInstance().removePopup(popup);
                }
            });
        }
        return false;
    }

    /**
     * Returns null here. The map's entries go to createMenuData together with the popup's menu.
     */
    protected TreeMap<Integer, String> getSettingsData(){
        return null;
    }

    protected String getMyProfilePic(){
        String text = null;
        Profile profile = Core.INSTANCE.getCurrentProfile();
        if(profile != null){
            text = profile.getImage();
            if(text != null && !text.isEmpty()){
                if(!text.startsWith("http"))
                    text = MediaTransfer.buildUrl(text);
            } else {
                text = null;
            }

        }
        return text;
    }

    protected void createPopupMenu(){
        // Anchored to the navigation bar's extra button and styled with the overflow-menu
        // attribute.
        this.popupMenu = new PopupMenu(getPopupMenuContext(), mNavigationView.navBar.extraButton, 0, R.attr.actionOverflowMenuStyle, 0);

        TreeMap<Integer, String> data = getSettingsData();
        this.menu = createMenuData(data, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
    }

    /**
     * Returns false here, so showPopupMenu builds the menu once and reuses it after that.
     */
    protected boolean shouldRebuildMenu(){
        return false;
    }

    protected void showPopupMenu(){
        // Created on demand, so the menu can open even if createPopupMenu never ran.
        if(popupMenu == null){
            this.popupMenu = new PopupMenu(getPopupMenuContext(), mNavigationView.navBar.extraButton, 0, R.attr.actionOverflowMenuStyle, 0);
        }
        if(menu == null || shouldRebuildMenu()) {

            TreeMap<Integer, String> data = getSettingsData();
            this.menu = createMenuData(data, popupMenu.getMenu());
        }
        // The listener is set on every show, so clicks route here whichever method built the
        // popup.
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item){
        // Closes the popup and returns false, leaving the click marked as not consumed.
        if(this.popupMenu != null){
            this.popupMenu.dismiss();
        }
        return false;
    }

    protected void openSettings(){
        ChatActionController.getInstance().closeHost(this.getContext());
    }

    protected void openContactList(){
        ChatActionController.getInstance().notifyHostClosed(this.getContext());
    }

    @Override
    public void onNavBarClick(int id, JSONObject data){
        super.onNavBarClick(id, data);
        // Navigation bar action ids: 0 sets the navigation flag, 2 opens the menu, 3 shows the
        // search view, 8 adds a contact, 27 opens the VIP list and 28 opens the redeem dialog.
        if(id == 0){
            setNavigationFlag(true);
        } else if(id == 2){
            showPopupMenu();
        }
        else if(id == 3){
            mNavigationView.showSearchView();
        } else if(id == 8){
            PermissionsManager permissionsManager = PermissionsManager.getInstance();
            // Without contacts permission, only the request starts; the add-contact event is not
            // sent on this click.
            if(!permissionsManager.hasContactsPermission()) {
                permissionsManager.requestContactsDefault();
                return;
            }
            NotificationHub.notifyEvent("ADD_NEW_CONTACT");
        } else if(id == 27){
            // Null data, or data without a source key, leaves the source as an empty string.
            String source = "";
            if(data != null && data.has("source")){
                source = data.optString("source");
            }
            ChatActionController.getInstance().showVipList(source, null);
        } else if(id == 28){
            String source = "";
            if(data != null && data.has("source")){
                source = data.optString("source");
            }

            ChatActionController.getInstance().showRedeemDialog(source, null);
        }
    }

    @Override
    public void onNavigationStart(){

    }

    @Override
    public void onNavigationEnd(){

    }

    @Override
    public void onThemeChanged(String theme){
        super.onThemeChanged(theme);

        setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    @Override
    public void onNotification(String name, Object data) {
        // Handling is posted to the main thread because both branches update views.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                switch (name) {
                    case "CHANGE_THEME":
                        onThemeChanged(ThemeHelper.theme);
                        break;
                    case "REARRANGE_NAV_BAR":
                        // Only a Boolean true counts as visible. A null or any other object is
                        // passed as false.
                        onNavBarVisibilityChanged(Boolean.TRUE.equals(data));
                        break;

                }
            }
        });
    }

    public void toggleStatusBar(boolean visible){
        // Precondition: the view's context must be a BaseActivity for this cast.
        Window window = ((BaseActivity) this.getContext()).getWindow();
        if (window == null)
            return;

        final View decorView = window.getDecorView();
        if (visible) {
            // Visible mode lays content out full screen behind transparent status and navigation
            // bars, and tells the navigation view that the status bar is translucent.
            int layoutParams = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(layoutParams);
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setStatusBarColor(Color.TRANSPARENT);
            if(mNavigationView != null) {
                mNavigationView.setTranslucentStatusBar(true);
            }
        } else {
            // Hidden mode resets the system UI flags and drops the no-limits layout, then tells
            // the navigation view that the status bar is opaque.
            decorView.setSystemUiVisibility(0);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if(mNavigationView != null) {
                mNavigationView.setTranslucentStatusBar(false);
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean animated){
        super.viewWillAppear(animated);
        appeared = true;

       // Phones are locked to one orientation; tablets follow auto rotation.
       if(!isTablet())
            lockOrientation();
        else
            applyAutoRotation();

        if(mNavigationView != null) {
            // Registers this view for the navigation start and end callbacks, which do nothing
            // here.
            mNavigationView.setAnimationDelegate(this);
            mNavigationView.setNavigationBarBackgroundColor(getColor("app_bg"));
            mNavigationView.navBar.setElevation(dpToPx(8));
        }

        // Runs every time the view appears, after the navigation bar is styled.
        openSettings();
    }

    @Override
    public void viewWillDisappear(Boolean animated){
        super.viewWillDisappear(animated);
        appeared = false;


        mNavigationView.clearButtonsTint();
    }

    public NavBarMenuView(@NonNull Context context) {
        super(context);
    }

}
