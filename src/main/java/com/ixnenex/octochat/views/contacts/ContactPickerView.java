/*
 * Shows a searchable contact list for starting chats and calls, with five action rows at the top:
 * new group, broadcast list, channel, new contact and invite link. On each appear, a background
 * thread fills contactItems and contactsById from the contact repository. showContacts then puts
 * the header rows in front of those contacts and posts the combined array to the adapter on the
 * main thread. A non-empty query runs a repository search on the contacts read queue and either
 * swaps in results without headers or shows the not-found message; an empty query restores the
 * full list. Contact changes patch the matching row in place, and SYNC or NOTIFY_CONTACTS_READY
 * notifications reload the list or re-run the current search.
 */
package com.ixnenex.octochat.views.contacts;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.library.models.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.channels.CreateChannelView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.octochat.views.common.TitledCellView;
import com.ixnenex.octochat.views.vip.VipBadgeView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;

import java.util.Date;
import java.util.TreeMap;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.EventTracker;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.calling.GroupCallContactsView;
import app.config.ThemeHelper;
import app.contacts.ContactSyncManager;
import app.image.ImageLoader;
import app.call2.MediaTransfer;
import app.touch.RecyclerTouchListener;
import app.util.Logger2;

import static app.contacts.ContactMapper.contactFromJson;
import static app.json.JsonUtils.appendObject;
import static app.json.JsonUtils.putInt;
import static app.json.JsonUtils.putJsonObject;
import static app.json.JsonUtils.putObject;
import static app.json.JsonUtils.putString;

public class ContactPickerView extends NavBarMenuView
        implements SearchBar.SearchBarListener, ChatContactManager.ContactListener {
    private static final String TAG = ContactPickerView.class.getSimpleName();
    /**
     * Used to build the invite placement: suffixed with "EllipsesMenu" from the overflow menu, and
     * prefixed with "New" from the invite-link header row.
     */
    protected String sourceTag;

    protected String searchQuery = "";
    protected RecyclerView recyclerView;

    protected TextView emptyMessageView;
    protected ContactsAdapter adapter;
    /**
     * The plain contact list, with no header rows. It is written by loadThread and by the contacts
     * read queue. showContacts copies it into a new array, so headers are never added to it.
     */
    protected JSONArray contactItems;
    /**
     * Maps each contact id to its contact object. It is rebuilt from contactItems and left as it
     * was when contactItems is null or empty.
     */
    protected JSONObject contactsById;

    protected LinearLayoutManager layoutManager;

    /**
     * Cancelled and cleared in cleanupOnDisappear.
     */
    protected Call pendingCall;
    /**
     * At most one is kept: viewWillAppear interrupts and replaces the previous thread, and a
     * non-animated disappear interrupts it.
     */
    private Thread loadThread;

    public ContactPickerView(@NonNull Context context, String sourceTag) {
        super(context);
        this.sourceTag = sourceTag;
    }

    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        return ThemeHelper.inviteMenuItems;
    }

    /**
     * The list starts below the 56dp bar. The empty message sits lower still: 60dp * 2 + 56dp =
     * 176dp from the top, centred in the space that is left.
     */
    protected void layoutViews() {
        int actionBarSize = dpToPx(56);
        int emptyMessageHeight = dpToPx(30 * 2);

        FrameLayout.LayoutParams r = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        r.setMargins(0, actionBarSize, 0, 0);
        recyclerView.setLayoutParams(r);

        FrameLayout.LayoutParams emptyMessageViewLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        emptyMessageViewLayout.topMargin = emptyMessageHeight * 2 + actionBarSize;
        emptyMessageViewLayout.bottomMargin = 0;
        emptyMessageView.setLayoutParams(emptyMessageViewLayout);
        emptyMessageView.setGravity(Gravity.CENTER);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        recyclerView = new RecyclerView(context);
        // With no item animator, the full data swaps from notifyDataSetChanged and the single-row
        // updates from notifyItemChanged apply without animations.
        recyclerView.setItemAnimator(null);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        addView(recyclerView);
        // The adapter must exist before buildHeaderItems runs, because that method writes the
        // header count onto it.
        setupAdapter();

        emptyMessageView = new TextView(context);
        applyFont(emptyMessageView, 0, 14, getColor("text_color"));

        emptyMessageView.setText(ThemeHelper.getString("results_not_found"));
        addView(emptyMessageView);
        // Stays hidden until a search returns no rows.
        setEmptyMessageHidden(true);

        setupItemTouchListener();
        layoutViews();
    }

    @Override
    public void setSearchActive(boolean hide) {
        if (mNavigationView != null && mNavigationView.getCurrentView() instanceof ContactPickerView) {
            if (hide) {
                mNavigationView.hideAttachmentPopup();
            } else {
                mNavigationView.showAttachmentPopup();
            }
        }
    }

    @Override
    public void onContactChanged(Contact contact) {
        if (contact == null || contact.getJid() == null || contact.getJid().isEmpty()) return;
        String user = contact.getJid();
        // items is null until the first showContacts or search result has been posted.
        if (adapter == null || adapter.items == null) return;
        JSONArray items = adapter.items;
        int size = items.length();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && !item.optString("id").isEmpty() && MessageHelper.areSameUser(user, item.optString("id"))) {
                    String status = contact.getStatus();
                    String picture = MediaTransfer.buildUrl(contact.getImage());
                    if (!status.isEmpty()) {
                        putString(item, "status", status);
                    }
                    putString(item, "picture", picture);

                    putObject(item, "isVip", contact.getLevel() == 1);

                    adapter.notifyItemChanged(i);
                    // Stops at the first match, so any later row for the same user keeps its old
                    // values.
                    return;
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (!mNavigationView.navBar.searchBar.isHidden()) {
            mNavigationView.navBar.searchBar.dismissSearch();
            return true;
        } else {
            onSearchBack();
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item == null)
            return false;

        int id = item.getItemId();

        TreeMap<Integer, String> items = ThemeHelper.inviteMenuItems;

        if (items == null)
            return false;

        String type = null;

        if (items.containsKey(id)) {
            type = items.get(id);
        }

        if (type == null)
            return false;

        switch (type) {
            case "invite_a_friend":
                String placement = sourceTag.concat("EllipsesMenu");
                EventTracker.trackInviteFriends(placement, false);
                NotificationHub.dispatch("INVITE_FRIEND", placement);
                EventTracker.getInstance().trackEvent("CLICK_CALLS_OPEN_CONTACTS_INVITE_FRIEND");
                break;
            case "update":
                // The force-sync flag is set before the permission check, so it is set even when
                // permission has to be requested first.
                AppPreferences.instance.setForceSyncRequest(true);
                if (PermissionsManager.getInstance().hasContactsPermission()) {
                    // The loader hides itself after 5 * 4000 = 20000 ms. A SYNC,
                    // NOTIFY_CONTACTS_READY or CONTACT_ADDED notification hides it earlier through
                    // onNotification.
                    LoaderPopupView.getInstance().showInPopupQueue(() -> hideLoaderTimeout(), 5 * 4000);//20s
                    EventTracker.getInstance().trackEvent("CLICK_CALLS_OPEN_CONTACTS_UPDATE");
                    ContactSyncManager.getInstance().scheduleResync();
                    ContactSyncManager.getInstance().prepareContacts(false, true);
                } else {
                    // When permission is granted, the callback only shows the loader; no resync is
                    // scheduled here.
                    PermissionsManager.getInstance().requestContacts(granted -> onContactsPermission(granted));
                }

                break;
            case "contacts":
                ChatActionController.getInstance().pickContact();
                EventTracker.getInstance().trackEvent("CLICK_CALLS_OPEN_CONTACTS_CONTACTS");
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Row taps read the JSON bound to the cell. Rows with no "id" are ignored, which covers the
     * header items, since those carry none and take taps through their own listener set in
     * onBindViewHolder.
     */
    protected void setupItemTouchListener() {
        // Inside the anonymous listener, this refers to the listener, so the picker is captured
        // here for the block dialog call.
        final ContactPickerView self = this;
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                TwoLineCell cell = (TwoLineCell) v;
                JSONObject data = cell.getData();
                if (data == null || !data.has("id")) return;
                data.optString("id");
                com.ixnenex.core.sample.model.Contact contact = contactFromJson(data);
                if (contact == null) return;
                // Blocked contacts get the unblock prompt instead of a chat
                if (ChatManager.getInstance().isContactKnown(contact.getId())) {
                    String name = contact.getName();
                    // The message is null when the contact has no name. Otherwise $contactName in
                    // the localized text is replaced with the name.
                    String unblockMessage = (name == null || name.isEmpty()) ? null : localize("unblock_to_message").replace("$contactName", name);
                    ChatActionController.getInstance().showBlockDialogFor(contact, true, self, null, unblockMessage);

                    return;
                }

                //Create a new chat and open it
                ChatManager.getInstance().getOrCreateChat(contact, chat -> openChatView(chat));
            }

            private void openChatView(AChat chat) {
                // The navigation flag is cleared before OPEN_CHAT_VIEW is dispatched.
                setNavigationFlag(false);
                NotificationHub.dispatch("OPEN_CHAT_VIEW", chat);
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        }));

    }

    /**
     * A contact row: the name with a VIP badge beside it, a status line of up to two lines, and
     * voice and video call buttons at the end. The bound JSON is kept in data.
     */
    public class ContactCell extends TwoLineCell {
        private IconButton voiceCallButton;
        private IconButton videoCallButton;
        LinearLayout labelRow;
        protected VipBadgeView vipBadge;

        public ContactCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // labelRow is created before super.initContext runs and filled after it.
            smallIconMode = true;
            labelRow = new LinearLayout(context);
            labelRow.setOrientation(LinearLayout.HORIZONTAL);
            super.initContext(context);

            secondText.setMaxLines(2);
            secondText.setEllipsize(TextUtils.TruncateAt.END);

            int originalImage = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
            iconHolder.setImageResource(originalImage);

            voiceCallButton = new IconButton(context);
            voiceCallButton.setIconResource(ThemeHelper.getThemedIcon("voice_call"), 0);
            // Each tap rebuilds the contact from the currently bound JSON, so recycled cells call
            // the right person; before setData it does nothing.
            voiceCallButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView v) {
                    if (data == null) return;
                    data.optString("id");
                    com.ixnenex.core.sample.model.Contact contact = contactFromJson(data);
                    NotificationHub.dispatch("OUTGOING_AUDIO_CALL", contact);
                }
            });
            addView(voiceCallButton);

            videoCallButton = new IconButton(context);
            videoCallButton.setIconResource(ThemeHelper.getThemedIcon("video_call"), 0);
            videoCallButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView v) {
                    if (data == null) return;
                    data.optString("id");
                    com.ixnenex.core.sample.model.Contact contact = contactFromJson(data);
                    NotificationHub.dispatch("VIDEO_CALL", contact);
                    App.instance.logEvent("Start_Video_Call");
                }
            });
            addView(videoCallButton);

            applyFont(firstText, 0, 16, getColor("settings_title"));
            applyFont(secondText, 0, 12, getColor("about_color"));

            if (isRtlLayout()) {
                secondText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            }
            vipBadge = new VipBadgeView(context);

            // firstText is moved out of textContainer into the horizontal labelRow next to the
            // badge. labelRow goes in at index 0, so the name row stays above the status line.
            textContainer.removeView(firstText);
            labelRow.addView(firstText);
            labelRow.addView(vipBadge);
            textContainer.addView(labelRow, 0);
            // The badge is hidden until setData finds isVip.
            vipBadge.hide();
            layoutContent();
        }

        protected void layoutContent() {
            // Sizes in dp: buttons are 24, the button margin is 16 and the horizontal margin is 52
            // + 14 = 66. Video sits 16 from the end, voice sits 24 + 24 + 16 = 64 from the end,
            // and the text container ends 24 * 3 + 16 + 4 = 92 from the end.
            int horizontalMargin = dpToPx(52) + dpToPx(14);
            int buttonMargin = dpToPx(12 + 4);
            int videoCallSize = dpToPx(24);
            int voiceCallSize = dpToPx(24);
            int badge = dpToPx(4);
            Point vipBadgeSize = new Point(dpToPx(30 + 4 + 8), dpToPx(18));
            FrameLayout.LayoutParams videoCallLayout = new FrameLayout.LayoutParams(videoCallSize, videoCallSize);
            videoCallLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            videoCallLayout.setMarginEnd(buttonMargin);
            videoCallButton.setLayoutParams(videoCallLayout);
            videoCallButton.layoutIconFlipped(videoCallSize, videoCallSize, Gravity.CENTER, false);

            FrameLayout.LayoutParams callLayout = new FrameLayout.LayoutParams(voiceCallSize, voiceCallSize);
            callLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            callLayout.setMarginEnd(videoCallSize + videoCallSize + buttonMargin);
            voiceCallButton.setLayoutParams(callLayout);
            voiceCallButton.layoutIconFlipped(voiceCallSize, voiceCallSize, Gravity.CENTER, false);

            FrameLayout.LayoutParams textContainerLayout = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            textContainerLayout.gravity = Gravity.CENTER_VERTICAL;
            textContainerLayout.setMarginEnd(voiceCallSize * 3 + buttonMargin + badge);
            textContainer.setLayoutParams(textContainerLayout);

            LinearLayout.LayoutParams firstTextLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            firstTextLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            firstText.setLayoutParams(firstTextLp);

            // Without the badge, the name cap is the screen width minus (72 + 32 + 4 = 108dp)
            // minus 66dp, so screen minus 174dp. A visible badge takes away a further 42dp,
            // leaving screen minus 216dp.
            int maxTextWidth = getScreenWidth() - (voiceCallSize * 3 + buttonMargin * 2 + badge) - horizontalMargin;
            if (vipBadge.getVisibility() == VISIBLE)
                maxTextWidth = getScreenWidth() - vipBadgeSize.x - (voiceCallSize * 3 + buttonMargin * 2 + badge) - horizontalMargin;
            firstText.setMaxWidth(maxTextWidth);

            // An unspecified measure gives the text's natural width under the max width just set.
            firstText.measure(0, 0);
            int nameWidth = firstText.getMeasuredWidth();

            // A name that reaches the cap gets 16dp more than the cap. A shorter name gets its own
            // width, so the badge sits right after it.
            if (nameWidth >= maxTextWidth)
                nameWidth = maxTextWidth + buttonMargin;

            firstText.setMaxWidth(nameWidth);

            LinearLayout.LayoutParams vipBadgeLp = new LinearLayout.LayoutParams(vipBadgeSize.x, vipBadgeSize.y);
            vipBadgeLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

            vipBadge.setLayoutParams(vipBadgeLp);
        }

        @Override
        public void setData(JSONObject data) {
            this.data = data;

            if (data != null) {
                String name = data.optString("name");
                String phoneNumber = data.optString("phoneNumber");
                String customUsername = Core.INSTANCE.getPhoneNumberWithUsername(phoneNumber);
                if (customUsername != null)
                    phoneNumber = customUsername;
                boolean isBlocked = ChatContactManager.getInstance().isBlockedMe(data.optString("id"));
                String title = !phoneNumber.isEmpty() ? data.optString("displayName") : name;
                firstText.setText(title);
                vipBadge.hide();
                if (data.optBoolean("isVip"))
                    vipBadge.show();
                ChatModel.ChatType type = ChatModel.ChatType.PERSON;
                int originalImage = ThemeHelper.getChatTypeIcon(type);
                String url = isBlocked ? "" : com.ixnenex.octochat.model.ChatContactManager.getInstance().getContactPicture(data, phoneNumber, type);

                // Clears any load still pending from the cell's previous binding before a new
                // image is set.
                Glide.with(getContext()).clear(iconHolder);
                if (url != null && !url.isEmpty()) {
                    ImageLoader.loadWithPlaceholderOverride(url, originalImage, iconHolder);
                } else if (data.has("picture") && !data.optString("picture").isEmpty() && !isBlocked) {
                    ImageLoader.loadWithPlaceholderOverride(data.optString("picture"), originalImage, iconHolder);
                } else {
                    iconHolder.setImageResource(originalImage);
                }

                // The status line is shown when a status is present and hidden otherwise, unless
                // the blocked check below sets it VISIBLE.
                if (data.has("status") && !isBlocked) {
                    if (data.optString("status") != null) {
                        secondText.setVisibility(VISIBLE);
                        secondText.setText(data.optString("status"));
                    } else
                        secondText.setVisibility(GONE);
                } else {
                    secondText.setVisibility(GONE);
                }

                // Alpha is reset on every bind because cells are recycled. A contact for which
                // isContactKnown is true gets the unblock hint and 0.5 alpha, and this overrides
                // the status line.
                setAlpha(1.f);
                if (data.has("id")) {
                    String jid = data.optString("id");
                    if (ChatManager.getInstance().isContactKnown(jid)) {
                        secondText.setVisibility(VISIBLE);
                        secondText.setText(localize("blocked_tap_unblock"));
                        setAlpha(0.5f);
                    }
                }
            }
            // Runs again because badge visibility and name width can change with each binding; it
            // also runs when data is null.
            layoutContent();
        }
    }

    /**
     * Builds the action rows that lead the list and records their count on the adapter, which
     * uses it to tell headers from contacts.
     */
    protected JSONArray buildHeaderItems() {
        JSONArray headerItems = new JSONArray();

        JSONObject newGroupItem = new JSONObject();
        putString(newGroupItem, "name", localize("create_new_group"));
        putInt(newGroupItem, "image", ThemeHelper.getChatTypeIcon(ChatModel.ChatType.GROUP));
        putString(newGroupItem, "type", "NEW_GROUP");
        appendObject(headerItems, newGroupItem);

        JSONObject broadCastItem = new JSONObject();
        putString(broadCastItem, "name", localize("new_broadcast_list"));
        putInt(broadCastItem, "image", ThemeHelper.getChatTypeIcon(ChatModel.ChatType.BROADCAST));
        putString(broadCastItem, "type", "NEW_BROADCAST_LIST");
        appendObject(headerItems, broadCastItem);

        JSONObject channelItem = new JSONObject();
        putString(channelItem, "name", localize("create_new_channel"));
        putInt(channelItem, "image", ThemeHelper.getChatTypeIcon(ChatModel.ChatType.CHANNEL));
        putString(channelItem, "type", "NEW_CHANNEL");
        appendObject(headerItems, channelItem);

        JSONObject newContactItem = new JSONObject();
        putString(newContactItem, "name", localize("add_new_contact"));
        putInt(newContactItem, "image", ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
        putString(newContactItem, "type", "NEW_CONTACT");
        appendObject(headerItems, newContactItem);

        JSONObject shareInviteLinkItem = new JSONObject();
        putString(shareInviteLinkItem, "name", localize("share_invite_link"));
        putInt(shareInviteLinkItem, "image", ThemeHelper.getThemedIcon("thumbnail_share"));
        putString(shareInviteLinkItem, "type", "INVITE_LINK");
        appendObject(headerItems, shareInviteLinkItem);

        // With the five rows above, positions 0 to 4 are headers while headers are shown.
        adapter.setHeaderCount(headerItems.length());
        return headerItems;
    }

    private void setupAdapter() {
        adapter = new ContactsAdapter();
        recyclerView.setAdapter(adapter);
    }

    protected void showContacts(JSONArray listItems) {
        // Headers fill positions 0 to 4 and contacts follow from 5. With three contacts, for
        // example, the array has 8 items and the contacts sit at positions 5, 6 and 7.
        JSONArray items = buildHeaderItems();

        try {
            int offset = items.length();

            if (listItems != null) {
                for (int i = 0; i < listItems.length(); i++) {
                    items.put(offset + i, listItems.get(i));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list may be built on a background thread; the adapter swap and notification are
        // posted to the main thread.
        postToMainThread(() -> {
            adapter.items = items;
            notifyAdapterChanged();
        });
    }

    /**
     * Rebinds every row after a full item swap.
     */
    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Static, so the permission callback holds no picker. On a grant it shows the loader for up to
     * 20 s; a refusal does nothing.
     */
    private static void onContactsPermission(boolean allow) {
        if (allow) {
            LoaderPopupView.getInstance().showInPopupQueue(() -> hideLoaderAfterPermission(), 5 * 4000);//20s
        }
    }

    private static void hideLoaderAfterPermission() {
        LoaderPopupView.getInstance().hide();
    }

    private static void hideLoaderTimeout() {
        LoaderPopupView.getInstance().hide();
    }

    protected void openPrivateChannel() {
        openChannelCreator("private_channel");
    }

    /**
     * Only "private_channel" and "business_channel" open a creator, with channel type 3 and 2
     * respectively; null or any other string does nothing.
     */
    private void openChannelCreator(String type) {
        if (type == null)
            return;

        if (type.equals("private_channel")) {
            CreateChannelView v = new CreateChannelView(getContext());
            v.setChannelType(3);
            setNavigationViewItemState(v, true);

        } else if (type.equals("business_channel")) {
            CreateChannelView v = new CreateChannelView(getContext());
            v.setChannelType(2);
            setNavigationViewItemState(v, true);
        }
    }

    /**
     * Runs on the same contacts read queue as the notification reload, so searches and reloads run
     * in the order they were posted.
     */
    protected void searchContactsAsync(String query) {
        QueueRegistry.readContactsQueue.post(() -> {
            searchContacts(query);
        });
    }

    /**
     * Results come without header rows, so headers are hidden before the items are swapped,
     * keeping row 0 bound as a contact. An empty result shows the headers again and hands off to
     * ShowEmptyResultsRunnable.
     */
    private void searchContacts(String query) {
        JSONArray results = DatabaseHub.goChatContactRepository.getContactsJsonArrayExcept(query);
        int size = results.length();

        if (size > 0) {
            postToMainThread(() -> {
                adapter.setHeadersHidden(true);
                adapter.items = results;
                new ShowResultsRunnable(this).run();
            });
        } else {
            postToMainThread(() -> {
                adapter.setHeadersHidden(false);
                new ShowEmptyResultsRunnable(this, query).run();
            });
        }
    }

    /**
     * A non-animated disappear removes all notification listeners and closes the keyboard. Every
     * disappear resets the title alignment, hides the attachment popup and cancels any pending
     * call.
     */
    private void cleanupOnDisappear(Boolean animated) {
        if (!animated) {
            NotificationHub.removeListener(this);
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        }
        mNavigationView.alignTitleStart(false);
        setSearchActive(true);
        Call call = this.pendingCall;
        if (call != null) {
            call.cancel();
            this.pendingCall = null;
        }
    }

    @Override
    public void onSearchBack() {
        adapter.setHeadersHidden(false);
    }

    @Override
    public void onSearchSubmit(boolean closeKeyboard) {
        if (closeKeyboard) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        } else {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    @Override
    public void onQueryChanged(String query) {
        if (mNavigationView == null)
            return;

        if (!query.isEmpty()) {
            mNavigationView.navBar.searchBar.clearButton.setVisibility(VISIBLE);
            searchContactsAsync(query);

        } else {
            recyclerView.setVisibility(VISIBLE);

            setEmptyMessageHidden(true);
            adapter.setHeadersHidden(false);
            showContacts(contactItems);
            mNavigationView.navBar.searchBar.setClearVisible(Boolean.FALSE);

            // Shows the attachment popup again when the search bar is still open.
            if (!mNavigationView.navBar.searchBar.isHidden())
                mNavigationView.attachmentPopup.show();
        }
    }

    public void setEmptyMessageHidden(Boolean hidden) {
        if (hidden)
            emptyMessageView.setVisibility(GONE);
        else
            emptyMessageView.setVisibility(VISIBLE);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.showExtraButton();
        mNavigationView.showSearchButtonAt(dpToPx(10 + 30));
        mNavigationView.navBar.searchBar.listener = this;
        mNavigationView.setTitle(localize("select_contact"));
        mNavigationView.alignTitleStart(true);

        NotificationHub.addListener("NOTIFY_CONTACTS_READY", this);
        NotificationHub.addListener("SYNC", this);
        NotificationHub.addListener("CONTACT_ADDED", this);
        NotificationHub.addListener("BLOCKED_CONTACTS_UPDATED", this);
        NotificationHub.dispatch("REQUEST_CONTACTS_PERMISSION", Boolean.TRUE);

        if (!animated)
            ChatContactManager.getInstance().addListener(this);

        new Date();

        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }

        loadThread = new Thread(this::loadContacts);
        loadThread.start();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        postToMainThread(() -> cleanupOnDisappear(animated));

        if (!animated) {
            if (loadThread != null) {
                loadThread.interrupt();
                loadThread = null;
            }
            ChatContactManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void onNotification(String event, final Object param) {
        super.onNotification(event, param);

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case "SYNC":
                    case "NOTIFY_CONTACTS_READY": {
                        LoaderPopupView.getInstance().hide();

                        QueueRegistry.readContactsQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                contactItems = DatabaseHub.goChatContactRepository.getContactsJsonArray();
                                buildContactsById();

                                if (mNavigationView == null || mNavigationView.navBar.searchBar.isHidden() || !mNavigationView.isCurrentViewInstance(ContactPickerView.this.getClass())) {
                                    showContacts(contactItems);
                                } else {
                                    postToMainThread(() -> {
                                        reloadSearch();
                                    });
                                }
                            }

                            // Re-runs onQueryChanged with the search field's text. An empty field
                            // restores the full list.
                            private void reloadSearch() {
                                String query = mNavigationView.navBar.searchBar.searchField.getText().toString();
                                ContactPickerView.this.onQueryChanged(query);
                            }
                        });
                        break;
                    }
                    case "BLOCKED_CONTACTS_UPDATED":
                        // Rebinds all rows so each cell re-checks isContactKnown and its dimming.
                        adapter.notifyDataSetChanged();
                        break;
                    case "CONTACT_ADDED":
                        LoaderPopupView.getInstance().hide();
                        break;
                    default:
                        break;

                }
            }
        });
    }

    @Override
    public void onNavBarClick(int id, JSONObject user) {
        super.onNavBarClick(id, user);

        // 3 is the search button
        if (id == 3) {
            mNavigationView.showSearchViewWithListener(this);
            mNavigationView.navBar.searchBar.searchField.requestFocus();
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
            mNavigationView.attachmentPopup.show();
            EventTracker.getInstance().trackEvent("PRESS_SEARCH");
        }

    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        setColors();
        setupAdapter();

        if (popupMenu != null) {
            popupMenu.dismiss();
            createPopupMenu();
        }
    }

    public void setColors() {
        applyFont(emptyMessageView, 0, 14, getColor("text_color"));
    }

    /**
     * Runs on loadThread. Without contacts permission the list is empty and only the header rows
     * appear.
     */
    private void loadContacts() {
        if (PermissionsManager.getInstance().hasContactsPermission()) {
            contactItems = DatabaseHub.goChatContactRepository.getContactsJsonArray();
        } else {
            contactItems = new JSONArray();
        }

        buildContactsById();

        showContacts(contactItems);
    }

    private void buildContactsById() {
        // Items that are not objects or have no id are skipped.
        if (contactItems == null || contactItems.length() <= 0)
            return;
        int len = contactItems.length();
        contactsById = new JSONObject();
        for (int i = 0; i < len; i++) {
            JSONObject contact = contactItems.optJSONObject(i);
            if (contact == null || !contact.has("id"))
                continue;
            String id = contact.optString("id");
            putJsonObject(contactsById, id, contact);
        }
    }

    /**
     * items is the array that is shown, with headers first unless headersHidden. headerCount is
     * set by buildHeaderItems. View type 2 marks a header row and 0 a contact row.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.AdapterViewHolder> {

        protected JSONArray items;
        public int headerCount = 0;
        public boolean headersHidden = false;
        /**
         * Set during binding: 2 for a header row, 0 for a contact row.
         */
        public int lastBoundType = 0;

        public void setLastBoundType(int type) {
            lastBoundType = type;
        }

        /**
         * Each type is checked in turn. NEW_CONTACT without contacts permission requests it and
         * returns before tracking or adding.
         */
        public void handleHeaderClick(JSONObject data) {
            if (data.optString("type").equals("NEW_GROUP")) {
                ChatActionController.getInstance().startNewGroup();
                EventTracker.trackAdjustEvent("qngt0f");
            }
            if (data.optString("type").equals("NEW_BROADCAST_LIST")) {
                ChatActionController.getInstance().startNewBroadcast();
                EventTracker.trackAdjustEvent("z2djbv");
            }
            if (data.optString("type").equals("NEW_CHANNEL")) {
                openPrivateChannel();
            }
            if (data.optString("type").equals("NEW_CONTACT")) {
                if (!PermissionsManager.getInstance().hasContactsPermission()) {
                    PermissionsManager.getInstance().requestContactsDefault();
                    return;
                }
                EventTracker.trackAdjustEvent("of3t8q");
                NotificationHub.notifyEvent("ADD_NEW_CONTACT");
            }
            if (data.optString("type").equals("INVITE_LINK")) {
                String placement = "New".concat(sourceTag);
                EventTracker.trackInviteFriends(placement, false);
                EventTracker.trackAdjustEvent("k545kt");
                NotificationHub.dispatch("INVITE_FRIEND", placement);
            }
            if (data.optString("type").equals("GROUP_CALL")) {
                GroupCallContactsView groupCallContactsView = new GroupCallContactsView(getContext());
                setNavigationViewItemState(groupCallContactsView, true);
            }
        }

        public void setHeaderCount(int headerCount) {
            this.headerCount = headerCount;
        }

        public void setHeadersHidden(boolean headersHidden) {
            this.headersHidden = headersHidden;
        }

        public class AdapterViewHolder extends RecyclerView.ViewHolder {

            /**
             * Only one of these is set, depending on isHeader.
             */
            protected TwoLineCell contactView;
            protected TitledCellView headerView;

            public AdapterViewHolder(View itemView, boolean isHeader) {
                super(itemView);

                if (isHeader) {
                    headerView = (TitledCellView) itemView;
                } else {
                    contactView = (TwoLineCell) itemView;
                }
            }
        }

        public ContactsAdapter() {
            // Stable ids come from getItemId.
            setHasStableIds(true);
        }

        @NonNull
        @Override
        public AdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 builds a plain TwoLineCell, 0 a ContactCell, and any other type a header
            // TitledCellView.
            if (viewType == 1) {
                TwoLineCell basicCell = new TwoLineCell(getContext());
                return new AdapterViewHolder(basicCell, false);
            } else if (viewType == 0) {
                ContactCell contactCell = new ContactCell(getContext());
                return new AdapterViewHolder(contactCell, false);
            } else {
                TitledCellView titledCellView = new TitledCellView(getContext());
                return new AdapterViewHolder(titledCellView, true);
            }
        }

        private void onHeaderTap(JSONObject data, BaseView v) {
            handleHeaderClick(data);
        }

        @Override
        public void onBindViewHolder(@NonNull AdapterViewHolder holder, int pos) {
            if (!headersHidden) {
                if (pos < headerCount) {
                    setLastBoundType(2);
                    JSONObject data = items.optJSONObject(pos);
                    holder.headerView.setData(data);
                    holder.headerView.setCellHeight(dpToPx(50 + 10));
                    holder.headerView.setOnTapListener(v -> onHeaderTap(data, v));
                } else if (pos < items.length()) {
                    setLastBoundType(0);
                    holder.contactView.setData(items.optJSONObject(pos));
                }
            } else if (pos < items.length()) {
                setLastBoundType(0);
                holder.contactView.setData(items.optJSONObject(pos));
            }
        }

        @Override
        public int getItemCount() {
            if (items == null)
                return 0;
            return items.length();
        }

        @Override
        public long getItemId(int position) {

            if (position > headerCount) {
                JSONObject item = items.optJSONObject(position);
                String contactPhoneId = item.optString("contactPhoneId");
                String id = item.optString("id");
                id = MessageHelper.stripDomain(id);
                Logger2.debug(TAG, id);
                Logger2.debug(TAG, item.optString("id"));
                if (!contactPhoneId.isEmpty()) {
                    return contactPhoneId.hashCode();
                } else if (id != null && !id.isEmpty()) {
                    return id.hashCode();
                }
            }

            return position;
        }

        // 2 is a header row, 0 a contact row
        @Override
        public int getItemViewType(int position) {
            if (headersHidden)
                return 0;
            else
                return (position < headerCount) ? 2 : 0;
        }
    }
}
