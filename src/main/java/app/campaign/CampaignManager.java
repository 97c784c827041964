/*
 * Holds a queue of campaign actions and shows them one at a time as popups when the app's state
 * allows. tryShowCampaign checks the conditions: the chat list is on the discover, chats or calls
 * tab and the Smiles tutorial has ended or an account exists, or a forced check is set while no
 * Smiles request is pending. processNextAction then shows the action at the head of the queue,
 * skipping invite actions for users without a Smiles account. The popup's result routes the user
 * by action type; a dismissal reports the campaign and, once the report succeeds, shows the next
 * action. The running flag and activeRequest keep popups and reports from overlapping.
 */
package app.campaign;

import analytics.EventTracker;

import app.events2.NotificationHub;

import app.image.RequestHandle;

import app.json.JsonUtils;

import app.listener.JsonObjectListener;
import app.listener.JsonResultListener;

import com.ixnenex.utils.MainThread;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import com.ixnenex.utils.BlockManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignManager {
    private static CampaignManager instance;
    /**
     * The queue, with its head at index 0. setActions stores the caller's array itself, and
     * processNextAction and fetchCampaignAction remove entries from it in place.
     */
    private JSONArray actions = null;
    private RequestHandle pendingRequest;
    /**
     * Non-null while a join report is in flight. During that time fetchCampaignAction returns
     * early and does not remove the head action either.
     */
    private RequestHandle activeRequest;
    /**
     * True while a popup is on screen; tryShowCampaign starts nothing while it is set.
     */
    private boolean running;

    public interface CompletionListener {
        void onFinished();
    }

    // Drops the head action and reports the campaign; the listener only runs on a status of 0.
    private void fetchCampaignAction(int campaignId, final CompletionListener listener) {
        if (activeRequest != null) {
            return;
        }

        // The head is removed before the request is sent, so it is gone even if the report fails
        // or never answers.
        actions.remove(0);
        activeRequest = ServiceManager.getInstance().dataManager.joinCampaign(campaignId, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject result) {
                // activeRequest is cleared on every answer, so a failed or missing response does
                // not block later reports.
                activeRequest = null;
                // The has check is needed because optInt returns 0 for a missing key, which would
                // otherwise count as success.
                if (result != null && result.has("status") && result.optInt("status") == 0) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }
        });
    }

    public static CampaignManager getInstance() {
        if (instance == null) {
            instance = new CampaignManager();
        }
        return instance;
    }

    public CampaignManager() {

    }

    private void processNextAction() {
        // An unset or empty queue shows nothing.
        if (actions == null || actions.length() <= 0) {
            return;
        }

        final JSONObject action = actions.optJSONObject(0);
        if (action == null)
            return;

        String type = action.optString("action_type");
        // For example, a queue of [invite, web] with no Smiles account drops the invite entry and
        // recurses, so the web action is shown.
        if (type != null && type.equalsIgnoreCase("invite") && !ChatContactManager.getInstance().hasSmilesAccount()) {
            actions.remove(0);
            processNextAction();
            return;
        }

        running = true;
        // Both popup callbacks clear running, whichever way the popup ends.
        ChatActionController.getInstance().showDataPopup(action, new JsonResultListener() {
            @Override
            public void onResult(JSONObject data) {
                running = false;
                if (data == null) {
                    return;
                }

                if (data.has("campaign_id")) {
                    // This report passes no listener, so a chosen action does not start the next
                    // popup; the queue waits for the next tryShowCampaign.
                    fetchCampaignAction(data.optInt("campaign_id"), null);
                }

                if (!data.has("action_type")) {
                    return;
                }

                String type = data.optString("action_type");
                JSONObject buttonData = data.optJSONObject("action_button");
                String title = buttonData.optString("title");
                EventTracker.trackCampaign(data.optString("name"), title);

                // The type comes from the result data, but the link is read from the queued
                // action. A type not listed here, after tracking, does nothing.
                switch (type) {
                    case "web" : {
                        if (action.has("action_link")) {
                            String url = action.optString("action_link");
                            if (!url.isEmpty()) {
                                // For a web action, the link is copied into the action under
                                // "deeplink" before the action is shown in the data view.
                                JsonUtils.putString(action, "deeplink", url);
                                ChatActionController.getInstance().showDataView(action, null);
                            }
                        }
                    }   break;

                    case "external" : {
                        if (action.has("action_link")) {
                            String url = action.optString("action_link");
                            if (!url.isEmpty()) {
                                ChatActionController.getInstance().openLink(url);
                            }
                        }
                    }   break;

                    case "invite" : {
                        NotificationHub.notifyEvent("INVITE_FRIEND");
                    }   break;

                    case "inapp" : {
                        if (action.has("action_link")) {
                            String link = action.optString("action_link");
                            if (!link.isEmpty()) {
                                DeepLinkHandler.getInstance().dispatchDeepLink(ChatActionController.getInstance().getActivity(), link, null);
                            }
                        }
                    }   break;
                }
            }

            @Override
            public void onDismiss() {
                running = false;
                if (action != null && action.has("campaign_id")) {
                    // On dismiss the campaign is reported and, on success, the next action is
                    // shown on the main thread.
                    fetchCampaignAction(action.optInt("campaign_id"), () ->
                        MainThread.INSTANCE.run(() -> resumeQueue()));
                }
            }

            private void resumeQueue() {
                processNextAction();
            }
        });
    }

    public void tryShowCampaign() {
        if (pendingRequest != null) {
            return;
        }

        // Nothing runs while the queue is empty or a popup is showing.
        if (actions == null ||
            actions.length() <= 0 ||
            running) {
            return;
        }

        ChatBaseView chatView = ChatActionController.getInstance().getChatListView();
        BaseView activeView = ChatActionController.getInstance().getCurrentView();
        String tab = null;

        // The tab is read only when the current view is a ChatBaseView and a chat list view
        // exists; otherwise tab stays null and chatActive is false.
        if (activeView instanceof ChatBaseView && chatView != null) {
            tab = chatView.currentTab;
        }

        boolean chatActive = tab != null && (
                tab.equalsIgnoreCase("discover") ||
                tab.equalsIgnoreCase("chats") ||
                tab.equalsIgnoreCase("calls"));

        boolean isSmilesTutorialActive = SmilesCore.INSTANCE.didEndSmilesTutorial();
        boolean forceCampaign = BlockManager.instance.getJsonBoolean("campaign_force_check");
        boolean isPending = SmilesViewsRouter.getInstance().isRequestPending();

        // For example, on the "calls" tab with the tutorial ended, the next action is shown. With
        // no chat tab active but campaign_force_check true and no pending Smiles request, it is
        // also shown.
        if ((chatActive && (isSmilesTutorialActive || ChatContactManager.getInstance().hasSmilesAccount())) || (forceCampaign && !isPending)) {
            processNextAction();
        }
    }

    public void setActions(JSONArray actions) {
        this.actions = actions;
    }
}
