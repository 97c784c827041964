/*
 * Shows the user's call history as a scrolling list, with an empty state, a VIP banner and a
 * button to start a new call. Calls come from CallLogManager2 or from core responses; updateCalls
 * and refreshCalls pass a list through buildDisplayItems and then showCalls. buildDisplayItems
 * groups every call from the same sender into one row and stores the rows, plus marker rows with
 * the ids "vip_header", "clear" and "inviteLink", in displayItems. The adapter renders
 * displayItems. showCalls inserts the same markers into displayedCalls, indexes calls by id and
 * toggles visibility. Removals and clear-all are posted on the bus and applied locally only when
 * the matching HANDLE_CORE_RESPONSE notification is handled on the main thread.
 */
package com.ixnenex.octochat.views.callLogs;

import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.CompletionCallback;
import app.calls.CallCell;
import app.campaign.CampaignManager;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.event.CallList;
import app.event.CoreResult;
import app.json.DelayedRunner;
import app.json.JsonUtils;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;
import app.util.PrefsStore;

import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.components.ChatSearchView;
import com.ixnenex.octochat.views.common.InviteFriendView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.vip.VipBannerView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import okhttp3.Call;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogsView extends NavBarMenuView implements ChatContactManager.ContactListener {
    public InviteFriendView emptyView;
    protected IconButton newCallButton;
    protected NestedScrollView emptyScrollContainer;
    protected CallLogAdapter callLogAdapter;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView callLogList;
    protected CallLogView callDetails;
    protected VipBannerView vipBanner;
    /**
     * Maps the first call of each group to every call in that group, including the first. Filled
     * by buildDisplayItems and read when selected rows are removed. put replaces the group for a
     * key that is already present.
     */
    protected HashMap<com.ixnenex.core.sample.model.Call, List<com.ixnenex.core.sample.model.Call>> groupedCalls;
    /**
     * Calls whose rows are checked in selection mode. Each entry is whatever call its CallCell
     * returned, and it is used as a key into groupedCalls.
     */
    protected List<com.ixnenex.core.sample.model.Call> selectedCalls;
    /**
     * Rows the adapter renders, one per position. Each row is either a marker Call (banner, clear,
     * invite) or a List of grouped calls. Replaced wholesale on each rebuild.
     */
    protected JSONArray displayItems;
    /**
     * List last passed to showCalls, with marker calls inserted into it. It shares its instance
     * with the caller's list, so onCallRemoved edits that list.
     */
    protected List<com.ixnenex.core.sample.model.Call> displayedCalls;
    /**
     * Latest full call list from refreshCalls or a getAllCalls response, exposed through getCalls.
     */
    protected List<com.ixnenex.core.sample.model.Call> allCalls;
    public ChatSearchView callDetailView;
    /**
     * Id-to-call index rebuilt by showCalls, covering both marker and real calls. onCallRemoved
     * uses it to find the instance held in displayedCalls.
     */
    protected HashMap<String, com.ixnenex.core.sample.model.Call> callsById;
    /**
     * Reused runner that delays the local removal after the server confirms
     * removeUserCallFromHistory.
     */
    protected DelayedRunner pendingRemoval;
    /**
     * Height in dp of the clear and invite rows. Converted with dpToPx when those rows are
     * created.
     */
    private static int cellHeight = 65;
    private RecyclerView.OnItemTouchListener swipeTouchListener;
    /**
     * Profile lookup started by showCalls. Cleared when it finishes and cancelled by hide.
     */
    private Call pendingRequest;
    private JSONObject contactData;
    /**
     * True while a call's details or a profile is open. Long-press selection is ignored while it
     * is set, and show, hide, initContext and clearSelection reset it.
     */
    private boolean detailsOpen = false;

    public CallLogsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Wraps the chat id and contact in a JSON object and broadcasts VIEW_PROFILE_INFO, so
     * whichever listener handles that name opens the profile.
     */
    private static void postViewProfile(Contact contact, AChat chat) {
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "chatId", chat.getId());
        JsonUtils.putObject(json, "contact", contact);
        NotificationHub.dispatch("VIEW_PROFILE_INFO", json);
    }


    private void dismissPopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Returns a new list without the three marker ids. Rebuilding from this list lets
     * buildDisplayItems add fresh marker rows instead of grouping old markers as calls.
     */
    private static List<com.ixnenex.core.sample.model.Call> withoutMarkers(List<com.ixnenex.core.sample.model.Call> calls) {
        List<com.ixnenex.core.sample.model.Call> result = new ArrayList<>();
        for (com.ixnenex.core.sample.model.Call c : calls) {
            String id = c.getId();
            if (!"vip_header".equals(id) && !"clear".equals(id) && !"inviteLink".equals(id)) result.add(c);
        }
        return result;
    }

    /**
     * Handles a tap on a call row. With isPlus set, it starts a new call of the same kind as the
     * logged one. Without it, it opens a CallLogView for the row's group. Rows with no call, or
     * with no contact or type in the isPlus case, are ignored.
     */
    private void onCallItemClick(CallCell cell, boolean isPlus) {
        if (cell == null || cell.getCall() == null) return;
        if (isPlus) {
            com.ixnenex.core.sample.model.Call call = cell.getCall();
            Contact contact = call.getContact();
            if (call.getType() != null && contact != null) {
                // Only AUDIO and VIDEO types start a call. Any other type falls through and does
                // nothing.
                switch (call.getType()) {
                    case AUDIO:
                        NotificationHub.dispatch("OUTGOING_AUDIO_CALL", contact);
                        App.instance.logMissedCallEvent("Start_Audio_Call");
                        break;
                    case VIDEO:
                        NotificationHub.dispatch("VIDEO_CALL", contact);
                        App.instance.logMissedCallEvent("Start_Video_Call");
                        break;
                }
            }
        } else {
            // Set before the details view is pushed, so a long-press on the list underneath cannot
            // start selection mode.
            detailsOpen = true;
            String fromJId = cell.getCall().getContact() != null ? cell.getCall().getContact().getPhoneNumber() : null;
            callDetails = new CallLogView(context);
            callDetails.listener = new CallLogView.CallLogListener() {
                // Removes one call from the details screen. displayedCalls is edited in place and
                // displayItems rebuilt from it, without a reload from the manager.
                @Override
                public void onCallRemoved(com.ixnenex.core.sample.model.Call call) {
                    // The call is mapped through callsById to the exact instance in
                    // displayedCalls, because remove and contains on the list depend on Call's
                    // equality.
                    if (displayedCalls != null && call != null && callsById != null && callsById.containsKey(call.getId())) {
                        com.ixnenex.core.sample.model.Call removals = callsById.get(call.getId());
                        if (removals != null) {
                            if (displayedCalls.contains(removals)) {
                                displayedCalls.remove(removals);
                                List<com.ixnenex.core.sample.model.Call> remaining = withoutMarkers(displayedCalls);
                                buildDisplayItems(remaining);
                                callLogAdapter.notifyDataSetChanged();

                                // An empty remaining list switches straight to the empty state
                                // instead of showing only marker rows.
                                if (remaining.size() == 0) {
                                    showEmptyState();
                                    callLogList.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    // The manager removal runs even when the call was not found in the displayed
                    // list.
                    CallLogManager2.getInstance().removeCall(call);
                    String fromJId = cell.getCall().getContact() != null ? cell.getCall().getContact().getPhoneNumber() : null;
                    EventTracker.getInstance().trackEventWithValue("CLICK_CALLS_REMOVE_CALL", fromJId, null);
                }

                @Override
                public void onCallsRemoved(List<com.ixnenex.core.sample.model.Call> calls) {
                    if (calls != null) {
                        for (int i = 0, n = calls.size(); i < n; i++) {
                            CallLogManager2.getInstance().removeCall(calls.get(i));
                        }

                        // For a batch removal, the whole display is rebuilt from the manager's
                        // updated list instead of being patched row by row.
                        updateCalls(CallLogManager2.getInstance().getCalls());
                    }

                    String fromJId = cell.getCall().getContact() != null ? cell.getCall().getContact().getPhoneNumber() : null;
                    EventTracker.getInstance().trackEventWithValue("CLICK_CALLS_REMOVE_CALL", fromJId, null);
                }
            };
            // Binds the tapped call and its whole group, so the details screen shows every call
            // from that sender.
            callDetails.bindCall(cell.getCall(), cell.getCallsList());
            mNavigationView.pushView(callDetails, true);
            EventTracker.getInstance().trackEventWithValue("CLICK_CALLS_VIEW_DETAILS", fromJId, null);
        }
    }

    /**
     * Deletes from the manager every call in the group of each selected row, then rebuilds and
     * leaves selection mode. A selected call with no groupedCalls entry removes nothing.
     */
    private void removeSelectedCalls() {
        for (int i = 0; i < selectedCalls.size(); i++) {
            com.ixnenex.core.sample.model.Call call = selectedCalls.get(i);
            List<com.ixnenex.core.sample.model.Call> calls = groupedCalls.get(call);
            if (calls != null) {
                for (int j = 0; j < calls.size(); j++) {
                    CallLogManager2.getInstance().removeCall(calls.get(j));
                }
            }
        }

        updateCalls(CallLogManager2.getInstance().getCalls());
        setSelectionMode(false);
    }

    /**
     * Only switches the adapter flag and the nav bar between the delete action and the normal
     * search and rewards buttons. Callers refresh the rows themselves.
     */
    private void setSelectionMode(boolean mode) {
        callLogAdapter.selectionMode = mode;
        if (mode) {
            mNavigationView.hideSearchButton();
            mNavigationView.hideRewardsButton();
            mNavigationView.hideAvatarView();
            mNavigationView.showSettingsButtonAt(dpToPx(8), ThemeHelper.getThemedIcon("delete_icon"));
        } else {
            // Leaving selection mode drops the selection list, while the per-call selected flags
            // are reset elsewhere, for example by the next buildDisplayItems.
            this.selectedCalls.clear();
            mNavigationView.hideMessageActionBar();
            mNavigationView.showSearchButtonAt(dpToPx(8));
            mNavigationView.hideAvatarView();

            boolean isAutoBackupEnabled = ServiceManager.getInstance().backupManager.shouldShowSpark();
            mNavigationView.showRewardsButton(isAutoBackupEnabled);
        }
    }

    /**
     * Flips one row in or out of the selection. Removing the last selected row leaves selection
     * mode, so an empty selection never stays in that mode.
     */
    private void toggleCallSelection(CallCell cell) {
        com.ixnenex.core.sample.model.Call call = cell.getCall();
        if (selectedCalls.contains(call)) {
            selectedCalls.remove(call);
        } else {
            selectedCalls.add(call);
        }

        // The call's own flag is toggled in step with the list, because CallCell draws the checked
        // state from the call.
        call.setIsCellSelected(!call.isCellSelected());
        if (selectedCalls.size() == 0) {
            setSelectionMode(false);
        }

        callLogAdapter.notifyDataSetChanged();
    }

    /**
     * Re-applies themed colours and icons. Called after creation and on each theme change, and it
     * skips views that do not exist yet.
     */
    private void updateTexts() {
        if (emptyView != null) {
            emptyView.setDescriptionTextStyle(getColor("about_color"), 13);
            emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("start_view_logo"));
        }

        if (newCallButton != null) {
            newCallButton.setIconResource(ThemeHelper.getThemedIcon("new_call"), 0);
        }
    }

    /**
     * Shows the empty illustration. When ApiUrls.featureEnabled is false, it also shows the banner
     * to non-VIP users and re-runs layoutViews so the empty view is pushed below the banner.
     */
    private void showEmptyState() {
        emptyView.show();

        if (!ApiUrls.featureEnabled) {
            if (Core.INSTANCE.isVIPUser()) {
                vipBanner.hide();
            } else {
                vipBanner.show();
            }
            layoutViews();
        }
    }

    /**
     * Copies the fresh contact's name, number, status, picture and VIP flag into the call's
     * existing contact. If the call has no contact, nothing is copied and null is set back.
     */
    private void updateCallContact(com.ixnenex.core.sample.model.Call call, com.ixnenex.library.models.Contact contact) {
        Contact ourContact = call.getContact();
        if (ourContact != null) {
            ourContact.setName(contact.getNickName());
            ourContact.setMobileNumber(contact.getMobileNumber());
            ourContact.setPresentationSentence(contact.getStatus());
            ourContact.setPictureUrl(contact.getImage());
            ourContact.setIsVip(contact.isVip());
        }
        call.setContact(ourContact);
    }

    /**
     * Confirmation dialog for deleting the selected rows. Confirming only sends the request. The
     * list changes when the removeUserCallFromHistory response arrives in handleCoreResponse.
     */
    protected void showClearLogDialog() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.
                create(context).
                setTexts(localize("clear_call_log"),
                        localize("clear_selected_logs_question"),
                        localize("clear"),
                        localize("cancel")).
                setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onConfirm(PopupFactory.PopupItem item) {
                        LoaderPopupView.getInstance().showOnMainThread(() -> LoaderPopupView.getInstance().hide());

                        // With nothing selected, confirming does nothing beyond the loader call
                        // above.
                        if (selectedCalls != null && selectedCalls.size() > 0) {
                            PrefsStore.remove("missed_call");
                            MainActivity activity = (MainActivity) context;
                            if (activity != null) {
                                activity.selectCallsTab(0);
                            }

                            // Expands each selected row into all calls of its group, so the
                            // request removes every call from that sender, not just the visible
                            // head.
                            List<com.ixnenex.core.sample.model.Call> calls = new ArrayList<>();
                            for (int i = 0; i < selectedCalls.size(); i++) {
                                com.ixnenex.core.sample.model.Call call = selectedCalls.get(i);
                                calls.addAll(groupedCalls.get(call));
                            }

                            BusSingleton.INSTANCE.postAction(ServiceMessages.removeUserCallFromHistory(calls));
                        }
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupItem item) {

                    }
                }).
                build()
        );
    }

    /**
     * Finishes a display pass on a list that buildDisplayItems has already processed. It inserts
     * marker calls into the list, indexes calls by id, starts a profile fetch when needed and
     * chooses between the list and the empty state. A null or empty list shows the empty state.
     */
    public void showCalls(List<com.ixnenex.core.sample.model.Call> calls) {
        if (calls == null) {
            showEmptyState();
            callLogList.setVisibility(View.GONE);
            return;
        }

        // callsById is cleared here and created lazily inside the loop below, so it is null until
        // the first non-empty list.
        if (callsById != null) {
            callsById.clear();
        }

        // Keeps the caller's list instance. The marker inserts below change the caller's list too.
        displayedCalls = calls;

        if (displayedCalls.size() > 0) {
            com.ixnenex.core.sample.model.Call firstCall = displayedCalls.get(0);
            // A marker already at the head means the list was prepared before, so no markers are
            // added again. Without this check, repeated passes would stack duplicate headers.
            boolean isVipBanner = firstCall != null && firstCall.getId().equals("vip_header") || firstCall.getId().equals("clear");
            if (!ApiUrls.featureEnabled && !Core.INSTANCE.isVIPUser() && !isVipBanner) {
                com.ixnenex.core.sample.model.Call vipBanner = new com.ixnenex.core.sample.model.Call();
                vipBanner.setId("vip_header");
                displayedCalls.add(0, vipBanner);
            }

            // The clear row goes to index 1. Example: for a non-VIP user with the feature flag
            // off, [c1, c2] becomes [vip_header, c1, c2] and then [vip_header, clear, c1, c2].
            if (!isVipBanner) {
                com.ixnenex.core.sample.model.Call clear = new com.ixnenex.core.sample.model.Call();
                clear.setId("clear");
                displayedCalls.add(1, clear);
            }

            // Collects domain-stripped ids of contacts that ChatContactManager counts as the same
            // number as their normalized form. The literal text "null" is skipped. These ids are
            // sent to fetchMsisdnFromUid.
            JSONArray contactsToFetch = new JSONArray();
            int l = displayedCalls.size();
            for (int i = 0; i < l; i++) {
                if (callsById == null) {
                    callsById = new HashMap<>();
                }

                com.ixnenex.core.sample.model.Call call = displayedCalls.get(i);
                AItem item = call.getContact();
                if (item != null && item.getId() != null) {
                    String jid = item.getId();
                    String normalized = CommonUtils.normalizeContact(jid);
                    if (ChatContactManager.getInstance().isSameNumber(jid, normalized)) {
                        String stripped = MessageHelper.stripDomain(jid);
                        if (stripped != null && !stripped.equalsIgnoreCase("null")) {
                            contactsToFetch.put(stripped);
                        }
                    }
                }

                // Every call, marker calls included, is indexed under its id, so a later call with
                // a duplicate id replaces the earlier entry.
                callsById.put(call.getId(), call);
            }


            // The invite marker is appended after the indexing loop, so it never enters callsById.
            if (!isVipBanner) {
                com.ixnenex.core.sample.model.Call invite = new com.ixnenex.core.sample.model.Call();
                invite.setId("inviteLink");
                displayedCalls.add(invite);
            }

            // With profiles to fetch, the list stays as it is until the fetch ends. On success it
            // is shown. On error it is shown as well.
            if (contactsToFetch.length() > 0) {
                pendingRequest = ServiceManager.getInstance().networkManager.fetchMsisdnFromUid(contactsToFetch, new CompletionCallback() {
                    @Override
                    public void onError(int errorCode) {
                        // The reference is dropped before the result is shown, so hide has nothing
                        // left to cancel.
                        pendingRequest = null;
                        postToMainThread(this::showLoadedState);
                    }

                    @Override
                    public void onSuccess() {
                        pendingRequest = null;
                        postToMainThread(this::showLoadedState);
                    }

                    private void showLoadedState() {
                        callLogList.setVisibility(View.VISIBLE);
                        emptyView.hide();
                        vipBanner.hide();
                        callLogAdapter.notifyDataSetChanged();
                    }

                    private void showLoadingState() {
                        callLogList.setVisibility(View.GONE);
                    }
                });
            } else {
                // With no profiles to look up, the list is shown straight away, hiding the
                // standalone empty view and banner.
                callLogList.setVisibility(View.VISIBLE);
                emptyView.hide();
                vipBanner.hide();
                callLogAdapter.notifyDataSetChanged();
            }
        } else {
            showEmptyState();
            callLogList.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for a fresh list. A null list counts as empty. The list is copied so the markers
     * inserted by showCalls never land in the caller's list.
     */
    public void updateCalls(List<com.ixnenex.core.sample.model.Call> calls) {
        if (calls == null) calls = new ArrayList<>();
        // buildDisplayItems runs first, on the plain calls, and adds its own marker rows.
        // showCalls then inserts marker calls into this same copy.
        List<com.ixnenex.core.sample.model.Call> displayCalls = new ArrayList<>(calls);
        buildDisplayItems(displayCalls);
        showCalls(displayCalls);
    }

    /**
     * Builds displayItems from a call list. Banner and clear rows come first, then one row per
     * sender holding all of that sender's calls in list order, then the invite row. Example: [A(x,
     * Mon), B(y), C(x, Mon), D(x, Tue)] gives rows [clear, [A,C,D], [B], inviteLink], with a
     * leading vip_header for non-VIP users when the flag is off.
     */
    protected void buildDisplayItems(List<com.ixnenex.core.sample.model.Call> displayCalls) {
        if (displayCalls == null) return;

        if (groupedCalls == null)
            groupedCalls = new HashMap<>();
        // The grouping loop removes calls from its list, so it works on a copy and leaves the
        // caller's list intact.
        List<com.ixnenex.core.sample.model.Call> calls = new ArrayList<>(displayCalls);
        displayItems = new JSONArray();

        // A leading header row means the header rows are already in the list
        com.ixnenex.core.sample.model.Call firstCall = displayCalls.size() > 0 ? displayCalls.get(0) : null;
        boolean isInvited = firstCall instanceof com.ixnenex.core.sample.model.Call &&
                (firstCall.getId().equals("vip_header") || firstCall.getId().equals("clear"));
        // The banner row is only for non-VIP users while ApiUrls.featureEnabled is false.
        if (!ApiUrls.featureEnabled && !Core.INSTANCE.isVIPUser()  && !isInvited) {
            com.ixnenex.core.sample.model.Call vipBanner = new com.ixnenex.core.sample.model.Call();
            vipBanner.setId("vip_header");
            displayItems.put(vipBanner);
        }

        if (!isInvited) {
            com.ixnenex.core.sample.model.Call call = new com.ixnenex.core.sample.model.Call();
            call.setId("clear");
            displayItems.put(call);
        }

        // j is declared outside the loops and reset by the inner for on each group.
        int j;
        for (int i = 0; i < calls.size(); i++) {
            com.ixnenex.core.sample.model.Call a = calls.get(i);
            List<com.ixnenex.core.sample.model.Call> list = new ArrayList<>();
            list.add(a);

            // Each group's head starts a day and is cleared of any earlier selection, so a rebuild
            // resets the checked state of every head.
            a.setIsFirstCallInDay(true);
            a.setIsCellSelected(false);

            Date lastDay = a.getDate();
            // Scans every later call, not just adjacent ones, so calls from one sender end up in
            // one group even when other calls come between them.
            for (j = i + 1; j < calls.size(); j++) {
                com.ixnenex.core.sample.model.Call b = calls.get(j);
                // A matching call is pulled out of the working list, so it never becomes the head
                // of its own row.
                if (isSameSender(a, b)) {
                    calls.remove(j);
                    list.add(b);

                    // A null previous date marks the call as the first in its day.
                    b.setIsFirstCallInDay(lastDay == null || !DateFormatter.isSameDay(lastDay, b.getDate()));
                    lastDay = b.getDate();

                    // Steps back after the removal, because the next call has shifted into index
                    // j.
                    j--;
                }
            }

            // If a details screen is showing this sender, it is re-bound with the new group so it
            // stays in step with the list.
            CallLogView view = callDetails;
            if (view != null && view.getCall() != null && isSameSender(a, view.getCall())) {
                view.bindCall(view.getCall(), list);
            }

            // The group's head call is the key, so selection and deletion must go through head
            // calls to find the group.
            groupedCalls.put(a, list);
            displayItems.put(list);
        }

        // Matches the marker logic at the top: a list that already starts with markers gets no
        // invite row here.
        if (!isInvited) {
            com.ixnenex.core.sample.model.Call invited = new com.ixnenex.core.sample.model.Call();
            invited.setId("inviteLink");
            displayItems.put(invited);
        }
    }

    /**
     * Two calls share a row only when both have a non-empty fromUser and the values are equal. A
     * call with no fromUser always forms its own row.
     */
    protected boolean isSameSender(com.ixnenex.core.sample.model.Call a, com.ixnenex.core.sample.model.Call b) {
        return !StringUtils.isNullOrEmpty(a.getFromUser()) && !StringUtils.isNullOrEmpty(b.getFromUser()) && a.getFromUser().equals(b.getFromUser());
    }

    /**
     * Sizes and places the children. It runs on creation, on appear, on VIP refresh and when the
     * empty state is shown, so the empty view's top margin follows whether the banner is visible.
     */
    protected void layoutViews() {
        int iconSize = dpToPx(75);
        int margins = dpToPx(15);

        // Stays 0 when the banner is hidden, so the empty view then sits at the top.
        int bannerTopMarginHeight = 0;
        if (vipBanner != null && !vipBanner.isHidden()) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, vipBanner.getViewHeight());
            lp.gravity = Gravity.TOP;
            vipBanner.setLayoutParams(lp);

            bannerTopMarginHeight = vipBanner.getViewHeight();
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        callLogList.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        callDetailView.setLayoutParams(lp);

        // The new-call button is a square 75 dp icon in the bottom end corner. Example: at 2 px
        // per dp it is 150 px square with a 15 px end margin, half of the 30 px margins.
        lp = new FrameLayout.LayoutParams(iconSize, iconSize);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.setMarginEnd(margins / 2);
        newCallButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        // 56 is added to the converted pixels unscaled. Example: at 2 px per dp, margins is 30, so
        // both margins are 86 px.
        lp.topMargin = lp.bottomMargin = margins + 56;
        emptyScrollContainer.setLayoutParams(lp);

        // Full width below the banner, using the banner height taken above.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = bannerTopMarginHeight;
        emptyView.setLayoutParams(lp);
    }

    /**
     * Opens the contact's profile from a call row's avatar. It gets or creates a chat with the
     * contact and broadcasts VIEW_PROFILE_INFO once the chat is ready. detailsOpen is set even
     * when the call or contact is null.
     */
    public void openProfileFromCall(com.ixnenex.core.sample.model.Call call) {
        detailsOpen = true;
        if (call != null) {
            Contact contact = call.getContact();
            if (contact != null) {
                // The profile is posted from the callback, only after the chat exists, because the
                // broadcast carries the chat id.
                ChatManager.getInstance().getOrCreateChat(contact, (AChat chat) -> {
                    postViewProfile(contact, chat);
                });
            }
        }
    }

    /**
     * Creates the child views in draw order (banner, list, new-call button, empty state, search
     * results) and wires touch handling. It then registers for the notifications that
     * handleNotification processes and for contact changes.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        detailsOpen = false;
        // Created here because several methods use selectedCalls without a null check.
        selectedCalls = new ArrayList<>();

        // Standalone banner for the empty state. It starts hidden, and the list shows its own
        // banner row instead.
        vipBanner = new VipBannerView(context);
        vipBanner.setEventSource("calls");
        addView(vipBanner);
        vipBanner.hide();

        callLogList = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        callLogList.setLayoutManager(layoutManager);
        setupAdapter();
        addView(callLogList);

        newCallButton = new IconButton(context);
        newCallButton.setOnTapListener(this::onNewCallTapped);
        addView(newCallButton);

        // Keeps a reference to the outer view for use inside the anonymous listener.
        CallLogsView that = this;
        swipeTouchListener =
                new RecyclerTouchListener(context, callLogList, new RecyclerTouchListener.ItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        if (view instanceof CallCell) {
                            CallCell cell = (CallCell) view;
                            if (that.callLogAdapter.selectionMode) {
                                toggleCallSelection(cell);
                            } else {
                                onCallItemClick(cell, true);
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        if (view instanceof CallCell) {
                            // Long-presses are ignored while this view is hidden or a details
                            // screen is open.
                            if(!isHidden()) {
                                CallCell callCell = (CallCell) view;
                                // The first long-press checks the pressed call and turns selection
                                // mode on, since the flag is false in this branch. Later
                                // long-presses just toggle rows.
                                if (!detailsOpen) {
                                    if (callLogAdapter.selectionMode) {
                                        toggleCallSelection(callCell);
                                    } else {
                                        callCell.getCall().setIsCellSelected(true);
                                        selectedCalls.add(callCell.getCall());
                                        setSelectionMode(!callLogAdapter.selectionMode);
                                        callLogAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                });
        // Taps and long-presses on rows come through this listener, not through click handlers on
        // the cells.
        callLogList.addOnItemTouchListener(swipeTouchListener);

        emptyScrollContainer = new NestedScrollView(context);
        addView(emptyScrollContainer);

        // The empty state uses the invite view with its button hidden and the no-calls texts.
        emptyView = new InviteFriendView(context, "NewUserCalls");
        emptyView.button.hide();
        emptyView.setTitleDescription(localize("no_call_logs"), localize("no_call_logs_description"));
        emptyView.setTitleTopMargin(dpToPx(40));
        emptyScrollContainer.addView(emptyView);
        emptyView.hide();

        callDetailView = new ChatSearchView(context);
        // Search result rows act like list rows: the avatar starts a call and a row tap opens the
        // details.
        callDetailView.listener = new ChatSearchView.SelectionListener() {
            @Override
            public void onAvatarTapped(CallCell callCell) {
                onCallItemClick(callCell, true);
            }

            @Override
            public void onItemSelected(CallCell callCell) {
                onCallItemClick(callCell, false);
            }

            @Override
            public void onSearchClosed() {
                callDetailView.hide();
                if (mNavigationView.navBar.searchBar.searchField.hasFocus())
                    mNavigationView.navBar.searchBar.clearText();
            }
        };
        addView(callDetailView);
        callDetailView.hide();

        // Layout and texts run last, after every child they touch has been created.
        layoutViews();
        updateTexts();

        // Each name registered here is handled in handleNotification.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        NotificationHub.addListener("REFRESH_LAST_SEEN", this);
        NotificationHub.addListener("NOTIFY_CONTACTS_READY", this);
        NotificationHub.addListener("VIP_REFRESH", this);
        NotificationHub.addListener("MIGRATION_COMPLETED", this);
        NotificationHub.addListener("REFRESH_CONTACTS_NAMES", this);
        NotificationHub.addListener("NAVIGATION_SPARK_REFRESH", this);

        // Contact updates arrive through onContactChanged.
        ChatContactManager.getInstance().addListener(this);
    }

    /**
     * Clears every checked flag and the selection list. Because selection mode is on whenever
     * selectedCalls is non-empty, the toggle below turns it off. Nothing changes when nothing is
     * selected, apart from detailsOpen.
     */
    public void clearSelection() {
        detailsOpen = false;
        if (selectedCalls != null && selectedCalls.size() > 0) {
            for (int i = 0; i < selectedCalls.size(); i++) {
                com.ixnenex.core.sample.model.Call call = selectedCalls.get(i);
                call.setIsCellSelected(false);
            }

            selectedCalls.clear();
            setSelectionMode(!callLogAdapter.selectionMode);
            callLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates a fresh adapter, which starts outside selection mode, and applies the themed
     * background. It is also called on theme change to recreate every row.
     */
    protected void setupAdapter() {
        callLogAdapter = new CallLogAdapter();
        callLogList.setAdapter(callLogAdapter);
        callLogList.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    /**
     * Opens the new-call contacts screen. When the search bar is visible, the full list is
     * reloaded from the manager first.
     */
    public void openContacts() {
        if (mNavigationView != null && mNavigationView.navBar.searchBar.getVisibility() == VISIBLE) {
            updateCalls(CallLogManager2.getInstance().getCalls());
        }
        setNavigationViewItemState(new NewCallOptionsView(getContext()), true);
        EventTracker.trackAdjustEvent("wsfavz");
        EventTracker.getInstance().trackEvent("CLICK_CALLS_OPEN_CONTACTS_VIEW");
    }

    /**
     * Rebuilds the display from a copy of the manager's calls, stored in allCalls. A null list
     * counts as empty.
     */
    public void refreshCalls() {
        List<com.ixnenex.core.sample.model.Call> calls = CallLogManager2.getInstance().getCalls();
        if (calls != null) {
            allCalls = new ArrayList<>(calls);
        } else {
            allCalls = new ArrayList<>();
        }

        buildDisplayItems(allCalls);
        showCalls(allCalls);
    }

    /**
     * Applies core replies by the action name of their request. Removal and clear-all change the
     * local list only here, after the server has handled the request. Unknown actions are ignored.
     */
    public void handleCoreResponse(ServiceEnvelope envelope) {
        String method = envelope.request.action;
        switch (method) {
            case "updateCallHistory":
                if (envelope.event != null) {
                    CoreResult result = envelope.event;
                    if (result instanceof CallList) {
                    }
                }
                break;
            // A full list from the core is grouped, stored in the manager and broadcast as
            // MESSAGE_GET_ALL_CALLS, then shown again from the manager's copy.
            case "getAllCalls":
                if (envelope.event != null) {
                    CoreResult result = envelope.event;
                    if (result instanceof CallList) {
                        allCalls = ((CallList) result).getCalls();
                        buildDisplayItems(allCalls);
                        CallLogManager2.getInstance().storeCallResult(envelope.event);
                        NotificationHub.dispatch("MESSAGE_GET_ALL_CALLS", allCalls);
                        updateCalls(CallLogManager2.getInstance().getCalls());
                    }
                }
                break;
            // Local removal of the selected rows and hiding the loader are scheduled 1000 ms later
            // on the shared runner, which is told to cancel anything it had pending first.
            case "removeUserCallFromHistory":
                if (pendingRemoval == null) pendingRemoval = new DelayedRunner();
                pendingRemoval.cancelPending();

                pendingRemoval.scheduleDelayed(() -> {
                    removeSelectedCalls();
                    LoaderPopupView.getInstance().hide();
                }, 1000L);
                break;
            // Clearing the whole history also resets the missed-call pref, switches to tab 0,
            // removes call notifications, empties the list and hides the loader.
            case "clearCallHistory":
                PrefsStore.remove("missed_call");
                MainActivity activity = (MainActivity) context;
                if (activity != null) {
                    activity.selectCallsTab(0);
                }
                ETNotificationManager.INSTANCE.removeAllCallsNotifications();
                clearAllCalls();
                LoaderPopupView.getInstance().hide();
                break;
        }
    }

    /**
     * Hiding also drops the pending profile lookup, so its callbacks do not refresh a hidden list
     * through pendingRequest, and it resets detailsOpen.
     */
    @Override
    public void hide() {
        super.hide();
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        detailsOpen = false;
    }

    /**
     * Refreshes a changed contact in the list. Contacts without a jid are ignored. Matching runs
     * on a background queue, and the adapter refresh is posted back to the main thread.
     */
    @Override
    public void onContactChanged(com.ixnenex.library.models.Contact contact) {
        if (contact == null || contact.getJid() == null || contact.getJid().isEmpty())
            return;
        QueueRegistry.secondContactsTabQueue.execute(new Runnable() {
            @Override
            public void run() {
                String jid = MessageHelper.stripDomain(contact.getJid());
                // Reads the current displayItems once, so a rebuild that swaps the field during
                // the scan does not affect this pass.
                JSONArray rows = displayItems;

                if (rows != null && rows.length() > 0) {

                    int l = rows.length();
                    if (l > 0) {
                        for (int i = 0; i < l; i++) {
                            Object row = rows.opt(i);
                            // Only grouped rows are checked, and only each group's head call, so
                            // the other calls in the group keep their old contact data.
                            if (row instanceof List) {
                                List list = (List) row;
                                if (list.size() > 0) {
                                    com.ixnenex.core.sample.model.Call call = (com.ixnenex.core.sample.model.Call) list.get(0);
                                    if (call != null && call.getFromUser() != null) {
                                        // Matches on containment of the domain-stripped jid within
                                        // fromUser.
                                        if (call.getFromUser().contains(jid)) {
                                            updateCallContact(call, contact);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // The refresh is posted even when nothing matched.
                postToMainThread(this::notifyAdapter);
            }

            private void notifyAdapter() {
                callLogAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Back clears an active selection and consumes the event. Otherwise it is passed on.
     */
    @Override
    public boolean onBackPressed() {
        if (selectedCalls.size() > 0) {
            clearSelection();
            return true;
        }
        return false;
    }

    /**
     * Handles the overflow menu. Ids are looked up in ThemeHelper.callLogMenuItems, whose value
     * picks the clear-all dialog or closing the main activity. Always returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            ChatActionController.getInstance().hideMenu();
        }

        if (item != null) {
            int id = item.getItemId();
            if (ThemeHelper.callLogMenuItems.containsKey(id)) {
                if (ThemeHelper.callLogMenuItems.get(id).equals("clear_call_log")) {
                    showClearAllDialog();
                } else if (ThemeHelper.callLogMenuItems.get(id).equals("settings")) {
                    ChatActionController.getInstance().closeMainActivity();
                }
            }

        }
        return false;
    }

    /**
     * Nav bar item 13 opens the dialog for deleting the selected calls, after the parent's own
     * handling.
     */
    @Override
    public void onNavBarClick(int navBarItem, JSONObject params) {
        super.onNavBarClick(navBarItem, params);
        if (navBarItem == 13) {
            showClearLogDialog();
        }
    }

    /**
     * Notifications may arrive off the main thread, so handling is posted there.
     */
    @Override
    public void onNotification(String name, Object data) {
        super.onNotification(name, data);
        postToMainThread(() -> handleNotification(name, data));
    }

    /**
     * Besides re-theming the children, the adapter is replaced so every row is recreated with the
     * new theme.
     */
    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        vipBanner.onThemeChanged(themeName);
        emptyView.onThemeChanged(themeName);
        updateTexts();
        setupAdapter();
    }

    @Override
    public void show() {
        super.show();
        detailsOpen = false;
    }

    /**
     * Each appearance resets the nav bar to the calls title, leaves selection mode, sets the VIP
     * and rewards buttons and hides the search results.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        if (mNavigationView == null) {
            this.mNavigationView = ChatActionController.getInstance().getNavigation();
        }
        // The search view shares this view's navigation, set lazily on first appear.
        if (callDetailView.mNavigationView == null) {
            callDetailView.mNavigationView = this.mNavigationView;
        }

        if (this.mNavigationView != null) {
            this.mNavigationView.hideAllBars();

            setSelectionMode(false);

            this.mNavigationView.setTitleWithFlag(localize("calls"), false);
            this.mNavigationView.setTitleFont(5, 24);
            if (Core.INSTANCE.isVIPUser()) {
                this.mNavigationView.showVipButton();
            } else {
                this.mNavigationView.hideVipButton();
            }

            layoutViews();

            boolean isAutoBackupEnabled = ServiceManager.getInstance().backupManager.shouldShowSpark();
            this.mNavigationView.showRewardsButton(isAutoBackupEnabled);
        }

        callDetailView.hide();

        App.instance.logMissedCallEvent("ViewCallLogsScreen");

        // A campaign is only offered when the screen appears without animation.
        if (!animated) {
            CampaignManager.getInstance().tryShowCampaign();
        }
    }

    /**
     * Stores the search query and runs it. It is kept so a REFRESH_CONTACTS_NAMES notification can
     * search again with the same query.
     */
    public void setContactData(JSONObject contactData) {
        this.contactData = contactData;
        callDetailView.search(contactData);
    }

    /**
     * Confirmation dialog for clearing the whole history. Confirming resets missed-call state,
     * selection and search, then sends clearCallHistory. The list is emptied when the response is
     * handled.
     */
    protected void showClearAllDialog() {
        PopupOverlay.getInstance().showAttachment(PopupFactory.
                create(context).
                setTexts(localize("clear_call_log"),
                        localize("clear_all_logs_question"),
                        localize("clear"),
                        localize("cancel")).
                setTopMargin(dpToPx(40)).
                setMargins(1, 20, 1).
                setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onConfirm(PopupFactory.PopupItem item) {
                        // The chat list's missed-call state is cleared too, when that view exists.
                        ChatBaseView chatBase = ChatActionController.getInstance().getChatListView();
                        if (chatBase != null) {
                            chatBase.clearMissedCalls();
                        }

                        PrefsStore.remove("missed_call");

                        setSelectionMode(false);
                        callDetailView.hide();
                        if (mNavigationView != null && mNavigationView.navBar.searchBar.searchField.getVisibility() == VISIBLE) {
                            mNavigationView.navBar.searchBar.clearText();
                        }
                        LoaderPopupView.getInstance().showOnMainThread(() -> LoaderPopupView.getInstance().hide());

                        BusSingleton.INSTANCE.postAction(ServiceMessages.clearCallHistory());
                        EventTracker.getInstance().trackEvent("CLICK_CALS_TAB_CLEAR_ALL_CALLS");
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupItem item) {

                    }
                }).
                build()
        );
    }

    /**
     * Empties every local copy and the manager. The final updateCalls gets an empty list, so
     * showCalls switches to the empty state.
     */
    protected void clearAllCalls() {
        displayItems = new JSONArray();
        if (callsById != null) {
            callsById.clear();
        }
        if (displayedCalls != null) {
            displayedCalls.clear();
        }

        CallLogManager2.getInstance().clear();
        updateCalls(CallLogManager2.getInstance().getCalls());
    }

    /**
     * Dismisses the popup menu on the main thread.
     */
    public void dismissMenu() {
        postToMainThread(this::dismissPopupMenu);
    }

    /**
     * Runs on the main thread for each registered notification. Names not listed here are ignored.
     */
    private void handleNotification(String name, Object data) {
        if (name.equals("HANDLE_CORE_RESPONSE")) {
            handleCoreResponse((ServiceEnvelope) data);
        } else if (name.equals("REFRESH_LAST_SEEN") || name.equalsIgnoreCase("NOTIFY_CONTACTS_READY")) {
            callLogAdapter.notifyDataSetChanged();
        }  else if (name.equals("VIP_REFRESH")) {
            refreshCalls();
            if (Core.INSTANCE.isVIPUser()) {
                // The VIP button is only shown when the current view is a chat list and the
                // current chat id is "calls".
                if (mNavigationView.getCurrentView() instanceof ChatBaseView &&
                        "calls".equals(ChatActionController.getInstance().getCurrentChatId())) {
                    mNavigationView.showVipButton();
                }
            } else {
                this.mNavigationView.hideVipButton();
            }
            layoutViews();
        } else if (name.equals("MIGRATION_COMPLETED")) {
            refreshCalls();
        } else if (name.equals("REFRESH_CONTACTS_NAMES")) {
            if (data instanceof JSONObject) {
                CallLogManager2.getInstance().updateContactNames((JSONObject) data);
                if (callDetailView != null && !callDetailView.isHidden()) {
                    callDetailView.search(contactData);
                }
            }
        } else if (name.equals("NAVIGATION_SPARK_REFRESH") && data instanceof String) {
            if (mNavigationView != null && "rewards".equals((String) data))
                mNavigationView.showRewardsSpark();
        }
    }

    private void onNewCallTapped(BaseView baseView) {
        openContacts();
    }

    /**
     * Supplies the overflow menu entries that onMenuItemClick resolves by id.
     */
    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        return ThemeHelper.callLogMenuItems;
    }

    public RecyclerView getmCallLogList() {
        return callLogList;
    }

    public List<com.ixnenex.core.sample.model.Call> getCalls() {
        return allCalls;
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    /**
     * Row with one text line and a small icon, used for the clear and invite rows. It removes the
     * button's own children and replaces them with a TwoLineCell.
     */
    public class InviteHeaderCell extends LabeledButton {
        protected TwoLineCell cell;

        public InviteHeaderCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            // The parent's children are removed first so only the two-line cell is shown.
            removeAllViews();
            cell = new TwoLineCell(context);
            cell.removeSecondText();
            cell.enableSmallIcon();
            cell.setTextsContainerLeftMargin(dpToPx(68));
            cell.getFirstText().setTextColor(getColor("navigation_title"));
            addView(cell);
        }

        /**
         * Takes the title from "name" and the icon from "image" when present. A null object leaves
         * the row unchanged.
         */
        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data == null) {
                return;
            }

            if (data.has("name")) {
                cell.setTitle(data.optString("name"));
            }
            if (data.has("image")) {
                cell.setImage(data.optInt("image"));
            }
        }

        public void setImage(int graphic) {
            cell.setImage(graphic);
        }

        public void setTitle(String name) {
            if (name != null)
                cell.setTitle(name);
        }
    }

    /**
     * Renders displayItems. Marker rows become the banner, clear and invite rows, and grouped
     * lists become CallCells. selectionMode is shared with the outer view and passed to each cell
     * when it is bound.
     */
    public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {
        /**
         * True while rows show checkboxes. Taps then toggle selection instead of starting a call.
         */
        boolean selectionMode = false;

        @NonNull
        @Override
        public CallLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CallLogViewHolder holder;
            // View types follow getItemViewType: 1 is the clear row, 0 the banner, 2 the invite
            // row, and anything else a CallCell. Marker rows are fully set up here because
            // onBindViewHolder only binds lists.
            if (viewType == 1) {
                holder = new CallLogViewHolder(new InviteHeaderCell(getContext()));
                ((InviteHeaderCell) holder.cellView).setTitle(localize("clear_call_log"));
                ((InviteHeaderCell) holder.cellView).setImage(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.GROUP));
                ((InviteHeaderCell) holder.cellView).setOnTapListener((BaseView baseView) -> onClearTapped(baseView));
                holder.cellView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(cellHeight)));
            } else if (viewType == 0) {
                VipBannerView view = new VipBannerView(getContext());
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, view.getViewHeight()));
                view.setEventSource("calls");
                holder = new CallLogViewHolder(view);
            } else if (viewType == 2) {
                holder = new CallLogViewHolder(new InviteHeaderCell(getContext()));
                ((InviteHeaderCell) holder.cellView).setTitle(localize("invite_a_friend_title"));
                ((InviteHeaderCell) holder.cellView).setImage(ThemeHelper.getThemedIcon("thumbnail_share"));
                holder.cellView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(cellHeight)));
                ((InviteHeaderCell) holder.cellView).setOnTapListener(CallLogAdapter::onInviteTapped);
            } else {
                holder = new CallLogViewHolder(new CallCell(getContext()));
            }

            return holder;
        }

        /**
         * Only grouped lists are bound. Each bind passes the current selection mode and sets a new
         * delegate for avatar and row taps.
         */
        @Override
        public void onBindViewHolder(@NonNull CallLogViewHolder holder, int position) {
            Object item = displayItems.opt(position);
            if (item instanceof List) {
                ((CallCell) holder.cellView).bindCalls((List<com.ixnenex.core.sample.model.Call>) item, selectionMode);
                ((CallCell) holder.cellView).applyRowLayout();
                ((CallCell) holder.cellView).setAvatarDelegate(new CallCell.CallCellListener() {
                    @Override
                    public void onCallAction(com.ixnenex.core.sample.model.Call call) {
                        openProfileFromCall(call);
                    }

                    @Override
                    public void onCellSelected(CallCell callCell) {
                        onCallItemClick((CallCell) holder.cellView, false);
                    }
                });
            }

        }

        /**
         * Before the first build, displayItems is null and the list shows no rows.
         */
        @Override
        public int getItemCount() {
            if (displayItems == null) return 0;
            return displayItems.length();
        }

        /**
         * Maps marker ids to types 0, 1 and 2 and grouped lists to type 3, in step with
         * onCreateViewHolder. Anything else falls back to the adapter's default type.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = displayItems.opt(position);
            if (item instanceof com.ixnenex.core.sample.model.Call && item != null) {
                com.ixnenex.core.sample.model.Call call = (com.ixnenex.core.sample.model.Call) item;
                if (call.getId().equals("vip_header")) {
                    return 0;
                } else if (call.getId().equals("clear")) {
                    return 1;
                }else if (call.getId().equals("inviteLink")) {
                    return 2;
                }
            } else if (item instanceof List) {
                return 3;
            }
            return super.getItemViewType(position);
        }

        private void onClearTapped(BaseView cell) {
            showClearAllDialog();
        }

        /**
         * Records the invite tap with the analytics trackers and broadcasts INVITE_FRIEND tagged
         * with the calls page source.
         */
        private static void onInviteTapped(BaseView cell) {
            EventTracker.trackInviteFriends("ActiveCallsPage", false);
            EventTracker.trackAdjustEvent("w5n6zg");
            NotificationHub.dispatch("INVITE_FRIEND", "ActiveCallsPage");
        }

        /**
         * Holds the row as a BaseView. Every view passed in must be a BaseView, or the cast in the
         * constructor fails.
         */
        public class CallLogViewHolder extends RecyclerView.ViewHolder {
            protected BaseView cellView;

            public CallLogViewHolder(View item) {
                super(item);
                cellView = (BaseView) item;
            }
        }

    }
}
