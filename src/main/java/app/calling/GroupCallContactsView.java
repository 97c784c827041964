/*
 * Lets the user pick up to three contacts for a group call and starts the call from the selected
 * bar. Members arrive in two ways. setCallMembers fills the list directly from Contact objects and
 * preselects those ChatManager does not know. reloadContactsAsync posts initMembersList, which
 * loads contacts on a background queue and hands them to MembersRefresher on the main thread. A
 * generation counter guarded by membersLock lets setCallMembers cancel a load already under way.
 * Pressing call turns the selected items into a JSON payload and dispatches it through
 * NotificationHub as a video or audio call event.
 */
package app.calling;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.call2.MediaTransfer;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.contacts.SelectedContactsBar;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCallContactsView extends ContactsView {

    /**
     * Held while a background load checks the generation and writes the lists, and while
     * setCallMembers bumps the generation, so a load either finishes its writes first or sees the
     * new value and stops.
     */
    private final Object membersLock = new Object();
    /**
     * Counts calls to setCallMembers; volatile so the unlocked reads, when a load is scheduled and
     * in the main-thread post, see the latest value.
     */
    private volatile int membersGeneration;

    /**
     * Runs on the main thread and loads on the contacts read queue, so the list is only handed to
     * the adapter through a main-thread post; already selected keys are passed so the loader can
     * account for them, and null means nothing is selected yet. A load that started before
     * setCallMembers replaced the items is dropped.
     */
    private void initMembersList() {
        // Example: a template containing "$val" has it replaced by the formatted 3, the same cap
        // as maxSelectionCount.
        this.maxReachedMessage = ThemeHelper.getString("call_max_adding_participants").replace("$val", CommonUtils.formatInt(3));
        // Snapshot of the selected keys taken on the main thread, before the hop to the read
        // queue; in setCallMembers those keys are phone-number values.
        ArrayList<String> ids = null;
        if (this.selectedItems != null) {
            ids = new ArrayList<>();
            Iterator<String> it = this.selectedItems.keySet().iterator();
            while (it.hasNext()) {
                ids.add(it.next());
            }
        }
        final ArrayList<String> selectedIds = ids;
        // Captured now so both the background load and the later post can tell whether
        // setCallMembers ran in between.
        final int generation = this.membersGeneration;
        QueueRegistry.readContactsQueue.execute(() -> {
            synchronized (this.membersLock) {
                if (generation != this.membersGeneration) {
                    return;
                }
                this.itemList = DatabaseHub.goChatContactRepository.getUnlinkedContactsExcept(selectedIds);
                this.maxSelectionCount = 3;
                this.contactList = this.itemList;
            }
            // MembersRefresher reads itemList when it runs, so this second generation check stops
            // it from showing a list that setCallMembers has since reset.
            postToMainThread(() -> {
                if (generation == this.membersGeneration) {
                    new MembersRefresher(this).run();
                }
            });
        });
    }

    public GroupCallContactsView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Multi-select with a cap of 3, matching the member cap in onCall and setCallMembers.
        this.singleSelect = false;
        this.maxSelectionCount = 3;
        this.selectedBar.callListener = new SelectedContactsBar.OnCallListener() {
            @Override
            public void onCall(boolean audioOnly) {
                // Does nothing when no item is selected; otherwise it dispatches even if filtering
                // leaves members empty.
                if (GroupCallContactsView.this.selectedItems != null && GroupCallContactsView.this.selectedItems.size() > 0) {
                    JSONObject callInfo = new JSONObject();
                    JSONArray members = new JSONArray();
                    for (String key : GroupCallContactsView.this.selectedItems.keySet()) {
                        // optString gives an empty string for a missing id, which the check below
                        // skips.
                        String contactId = GroupCallContactsView.this.selectedItems.get(key).optString("id");
                        boolean isKnown = ChatManager.getInstance().isContactKnown(contactId);
                        if (!contactId.isEmpty() && !ChatContactManager.getInstance().isCurrentUserId(contactId)) {
                            String username = MessageHelper.stripDomain(contactId);
                            String phoneNumberWithUsername = Core.INSTANCE.getPhoneNumberWithUsername(username);
                            // Only contacts not known to ChatManager are invited, and at most 3;
                            // e.g. four selected unknown contacts give three members, taken in the
                            // map's iteration order.
                            if (!isKnown && members.length() < 3) {
                                JSONObject member = new JSONObject();
                                JsonUtils.putString(member, "username", username);
                                JsonUtils.putString(member, "mobileNumber", phoneNumberWithUsername);
                                members.put(member);
                            }
                        }
                    }
                    // Payload shape: isGroupCall true, members as username/mobileNumber objects,
                    // and isVideo the inverse of audioOnly.
                    JsonUtils.putObject(callInfo, "isGroupCall", Boolean.TRUE);
                    JsonUtils.putObject(callInfo, "members", members);
                    JsonUtils.putObject(callInfo, "isVideo", !audioOnly);
                    if (!audioOnly) {
                        NotificationHub.dispatch("VIDEO_CALL", callInfo);
                    } else {
                        NotificationHub.dispatch("OUTGOING_AUDIO_CALL", callInfo);
                    }
                }
            }
        };
        // Runs after super.initContext, which must already have created the next button
        // and the selected bar; calls start from the bar, not from Next.
        this.nextButton.removeFromParent();
    }

    /**
     * Replaces the list with the given members and preselects up to 3 contacts not known to
     * ChatManager; null or empty input changes nothing. Example: A unknown, B known, and C, D, E
     * unknown gives A, C and D checked and selected, B and E unchecked, and the list shown as E,
     * D, C, B, A because each new row is inserted at the front.
     */
    public void setCallMembers(List<Contact> memberList) {
        int listSize;
        JSONObject contactObj;
        if (memberList != null && memberList.size() != 0 && (listSize = memberList.size()) >= 0) {
            synchronized (this.membersLock) {
                // Bumping the generation makes any load started by initMembersList discard its
                // result.
                this.membersGeneration++;
            }
            JSONObject contacts = new JSONObject();
            ArrayList<JSONObject> items = new ArrayList<>();
            // Earlier selections are dropped; the new map holds only members picked in the loop
            // below.
            this.itemList = null;
            this.selectedItems = new HashMap<>();
            this.adapter.selectable = true;
            for (int i = 0; i < listSize; i++) {
                Contact contactInfo = memberList.get(i);
                if (contactInfo != null) {
                    boolean isKnown = false;
                    String contactId = null;
                    // The row key is the id without its domain, while the known check uses the
                    // full id.
                    if (contactInfo.getId() != null && !contactInfo.getId().isEmpty()) {
                        contactId = MessageHelper.stripDomain(contactInfo.getId());
                        isKnown = ChatManager.getInstance().isContactKnown(contactInfo.getId());
                    }
                    // Null contacts, missing ids and the current user are skipped.
                    if (!(contactId == null || contactId.isEmpty() || ChatContactManager.getInstance().isCurrentUser(contactInfo))) {
                        // A repeated id reuses the existing row and only recomputes its checked
                        // flag; no second row is added.
                        if (contacts.has(contactId)) {
                            contactObj = contacts.optJSONObject(contactId);
                            JsonUtils.putObject(contactObj, "isChecked", false);
                            if (!isKnown && this.selectedItems.size() <= 3) {
                                JsonUtils.putObject(contactObj, "isChecked", true);
                            }
                        } else {
                            contactObj = new JSONObject();
                            String contactPictureUrl = contactInfo.getPictureUrl();
                            // Relative picture paths become URLs through MediaTransfer; values
                            // starting with http, and null or empty values, are kept as they are.
                            if (!StringHelper.isNullOrEmptyString(contactPictureUrl) && !contactPictureUrl.startsWith("http")) {
                                contactPictureUrl = MediaTransfer.buildUrl(contactPictureUrl);
                            }
                            JsonUtils.putString(contactObj, "id", contactInfo.getId());
                            JsonUtils.putString(contactObj, "displayName", ContactDisplay.getDisplayName(contactInfo));
                            JsonUtils.putObject(contactObj, "isChecked", false);
                            JsonUtils.putString(contactObj, "picture", contactPictureUrl);
                            if (!isKnown && this.selectedItems.size() < 3) {
                                JsonUtils.putObject(contactObj, "isChecked", true);
                            }
                            JsonUtils.putJsonObject(contacts, contactId, contactObj);
                            items.add(0, contactObj);
                        }
                        // Selection is keyed by phone-number value, so two members with the same
                        // number take one slot; setting isChecked here keeps the flag in step with
                        // the selected bar for rows added at this point.
                        if (contactObj != null && !this.selectedItems.containsKey(contactInfo.getPhoneNumberValue()) && !ChatManager.getInstance().isContactKnown(contactInfo.getId()) && this.selectedItems.size() < 3) {
                            this.selectedItems.put(contactInfo.getPhoneNumberValue(), contactObj);
                            this.selectedBar.addItem(contactObj, true);
                            this.selectedBar.updateLayout(false);
                            setListTopForSelection();
                            JsonUtils.putObject(contactObj, "isChecked", true);
                        }
                    }
                }
            }
            this.maxSelectionCount = 3;
            // contactList and the adapter get the built rows; itemList is left null here.
            this.contactList = items;
            this.adapter.setItems(items);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        this.mNavigationView.hideAllBars();
        this.mNavigationView.showBackButton();
        this.mNavigationView.setTitleWithFlag(localize("new_group_call"), true);
        this.mNavigationView.showSearchButtonAt(dpToPx(8));
        // Set after super.viewWillAppear, so the cap stays 3 whatever that call assigns.
        this.maxSelectionCount = 3;
    }

    @Override
    protected void reloadContactsAsync(boolean forceReload, boolean showLoading) {
        // Both flags are ignored; every reload rebuilds the list through initMembersList on the
        // main thread, which that method requires.
        postToMainThread(() -> this.initMembersList());
    }
}
