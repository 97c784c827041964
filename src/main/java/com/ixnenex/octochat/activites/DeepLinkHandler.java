/*
 * Routes a deep-link path to screens of the main activity. dispatchDeepLink checks that the
 * activity, its chats view and its navigator exist and that the user is logged in. It splits the
 * path on '/', takes the first non-empty segment as the key and the next two segments as object
 * type and id, normalizes a few values, and then posts handleDeepLink to the main thread.
 * handleDeepLink hides the tab bar overlay and switches on the key. Most keys pop the navigator
 * back to its root and forward the link to the chats view. vip and rewards reuse the current view
 * when it has the matching type, and the sticker keys push a new shop view. Any other key does
 * nothing beyond hiding the overlay.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.RewardEngine.RewardHomeView;
import com.ixnenex.octochat.views.discover.stickers.StickerShopView;
import com.ixnenex.octochat.views.vip.VipView;
import com.ixnenex.utils.StringHelper;

import app.loader.FreePackLoader;

import app.events2.NotificationHub;

import com.ixnenex.utils.MainThread;

public class DeepLinkHandler {


    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static DeepLinkHandler instance;

    public static DeepLinkHandler getInstance(){
        if(instance == null) instance = new DeepLinkHandler();

        return instance;
    }


    /**
     * Must run on the main thread because it changes views; dispatchDeepLink posts it there.
     */
    private static void handleDeepLink(MainActivity mainActivity, final String key, String objtype, String objId, String message) {

        mainActivity.tabBar.hideOverlay();

        switch (key) {
            case "vip" :
                // If a VipView is already showing and an object type is given, that view handles
                // the action itself; otherwise the VIP list opens with "DeepLink" as the source.
                BaseView view = mainActivity.navigator.getCurrentView();
                if(view instanceof VipView && !StringHelper.isNullOrEmptyString(objtype))
                    ((VipView)view).onAction(objtype);
                else
                    ChatActionController.getInstance().showVipList("DeepLink", objtype);
                break;
            case "go_football" :
            case "world_cup" :
            case "worldcup" :
            case "football" :
            case "go_services" :
            case "services" :
            case "trending_news":
            case "news" :
            case "payments" :
            case "things_to_do" :
            case "games_v2" :
            case "games" :
            case "calendar" :
            case "channels" :
            case "smiles" : {
                // The stack is only reset when no navigator animation is running; the link is
                // still forwarded to the chats view in either case.
                if(!mainActivity.navigator.animating)
                    mainActivity.navigator.popAllButRoot();
                // Clears the chats view's transient state before the discover section opens the
                // link.
                mainActivity.chatsView.clearTransientState();
                mainActivity.chatsView.openDiscoverDeepLink(key, objtype, objId, message);
                break;
            }
            case "chatgpt":
            case "discover" :
            case "chats" : {
                if(!mainActivity.navigator.animating)
                    mainActivity.navigator.popAllButRoot();
                mainActivity.chatsView.handleDeepLink(key, objtype, objId);
                break;
            }
            case "calls" : {
                if(!mainActivity.navigator.animating)
                    mainActivity.navigator.popAllButRoot();
                mainActivity.chatsView.handleDeepLink(key, objtype, objId);
                break;
            }
            case "bots": {
                if(!mainActivity.navigator.animating)
                    mainActivity.navigator.popAllButRoot();
                mainActivity.chatsView.handleDeepLink(key, objtype, objId);
                break;
            }
            case "invite" :
            {
                // Sends an event instead of navigating, so the view stack is left as it is.
                NotificationHub.notifyEvent("INVITE_FRIEND");
                break;
            }
            case "settings" : {
                if(!mainActivity.navigator.animating)
                    mainActivity.navigator.popAllButRoot();
               mainActivity.chatsView.handleDeepLink(key, objtype, objId);
               break;
            }
            case "new_call" : {
               // Shows call logs without popping the stack first, unlike the chats and calls keys.
               mainActivity.chatsView.showCallLogs();
               break;
            }
            case "rewards" :  {
                view = mainActivity.navigator.getCurrentView();
                // A RewardHomeView that is already showing keeps the object type as a pending
                // action; otherwise the redeem dialog opens with "DeepLink" as the source.
                if(view instanceof RewardHomeView)
                ((RewardHomeView)view).setPendingAction(objtype);
                else
                ChatActionController.getInstance().showRedeemDialog("DeepLink", objtype);
                break;
            }
            case "stickers" :
            case "trending_stickers" : {
                // Each sticker link builds a new shop view with a FreePackLoader as its sticker
                // cache and restores the selection from the object type and id before pushing it.
                StickerShopView stickerShopView = new StickerShopView(mainActivity);
                stickerShopView.stickerCache = new FreePackLoader();
                stickerShopView.restoreSelection(objtype, objId);
                ChatActionController.getInstance().pushView(stickerShopView, true);
                break;
            }
        }
    }

    public void dispatchDeepLink(MainActivity mainActivity, String pathSegments, String message) {

        // Each failed precondition returns silently, so a link that arrives before login or before
        // the main views exist is dropped.
        if (mainActivity == null  )
           return;

        if (mainActivity.chatsView == null || mainActivity.navigator == null)
            return;

        if (!Core.INSTANCE.isLoggedIn())
            return;

        // split drops trailing empty strings but keeps leading ones. For example, "/vip/monthly"
        // gives ["", "vip", "monthly"], which yields index 1, key "vip", objType "monthly" and
        // objId "". "//" gives an empty array, so the length check stops it.
        String[] segments = pathSegments.split("/");
        int segCount = segments.length;
        if (segCount > 0) {

            int index = 0;
            // If every segment is empty, index stays 0 and the key is empty, so the isEmpty check
            // further down dispatches nothing.
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].isEmpty()) {
                    index = i;
                    break;
                }
            }

            final String key = segments[index];
            String objType = segments.length > index + 1 ? segments[index + 1] : "";
            String objId = segments.length > index + 2 ? segments[index + 2] : "";

            // Both insurance aliases are mapped to the single type "insurance" before routing.
            if (objType.equals("go_insurance") || objType.equals("easy_insurance")) {
                objType = "insurance";
            }
            // calendar and games_v2 use the object type as the id
            if (key.equals("calendar") || key.equals("games_v2")) {
                objId = objType;
            }

            if (!key.isEmpty()) {
                // Copies are needed because objType and objId may be reassigned above, and the
                // lambda can only capture effectively final locals.
                final String finalObjType = objType;
                final String finalObjId = objId;
                MainThread.INSTANCE.run(() -> handleDeepLink(mainActivity, key, finalObjType, finalObjId, message));
            }
        }
    }


    /**
     * Counts the pieces after splitting, so a leading slash counts as a piece. For example, "/a/b"
     * gives 3 pieces and returns true, while "a/b" gives 2 and returns false.
     */
    public Boolean hasMultipleSegments(String segments)
    {
        String[] segs = segments.split("/");
        return segs.length > 2;
    }
}
