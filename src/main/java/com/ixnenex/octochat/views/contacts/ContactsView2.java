/*
 * Contacts screen that pages contact rows from DatabaseHub.goChatContactRepository into a
 * RecyclerView, or shows an invite and permission layout when contacts access is missing. Loading
 * runs through loadContacts: the page query is posted to QueueRegistry.thirdContactsTabQueue, the
 * result replaces or extends the shared contactsData list, and a main-thread runnable hands that
 * list to ContactsAdapter and notifies it. initContacts empties contactsData and clears
 * allContactsLoaded so the next load starts again from the first page. Scrolling to the bottom,
 * search, hub notifications and ChatContactManager contact changes all feed back into that path.
 * viewWillAppear records the permission state and starts the first load, and onResume compares
 * against that record.
 */
package com.ixnenex.octochat.views.contacts;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.contacts.ContactMapper;
import app.contacts.ContactSyncManager;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.ContactResult;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.components.UILinearLayoutManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.TitledCellView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class ContactsView2 extends NavBarMenuView implements ChatContactManager.ContactListener {
    /**
     * Adapter over the JSON rows handed to it from contactsData. Position 0 is bound as the invite
     * TitledCellView, and every later position is bound as a ContactCell, which may be a contact
     * or a section header.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
        /**
         * Set only through setItems, which is always given the current contactsData list.
         */
        protected ArrayList<JSONObject> items;

        /**
         * Position 0 is always built as a TitledCellView. Every other position uses itemViewType
         * and is built as a ContactCell.
         */
        public final int headerViewType = 0;
        public final int itemViewType = 2;

        public ContactsAdapter() {

        }

        /**
         * Only swaps the reference, so the caller must still notify the adapter, as the shown
         * callers do.
         */
        public synchronized void setItems(ArrayList<JSONObject> items){
            this.items = items;
        }

        /**
         * The cell class is chosen from the view type, so ContactViewHolder can later tell the two
         * apart with instanceof.
         */
        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            if (viewType == headerViewType) {
                TitledCellView headerCell = new TitledCellView(viewGroup.getContext());

                return new ContactViewHolder(headerCell);
            } else {
                ContactCell contactCell = new ContactCell(viewGroup.getContext());

                return new ContactViewHolder(contactCell);
            }
        }

        /**
         * Position 0 takes the row that addInviteHeader inserts on a first page and styles it as a
         * tappable TitledCellView. Other in-range rows with a non-empty username store their
         * position under local_position and are indexed by username in contactsMap before binding.
         * Positions at or past items.size() are bound as cleared cells.
         */
        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder contactViewHolder, int position) {
            if(items != null && position < items.size()) {
                JSONObject jsonObject = items.get(position);

                if (position == 0) {
                    contactViewHolder.cell.setData(jsonObject);

                    ((TitledCellView) contactViewHolder.cell).setImageSize(CommonUtils.scaleHeight(getContext(), 29));
                    ((TitledCellView) contactViewHolder.cell).setLabelFont(6, 17, getColor("gochat_orange"));
                    ((TitledCellView) contactViewHolder.cell).setSeparatorLayoutParamMargin(0);
                    ((TitledCellView) contactViewHolder.cell).setCellHeight(dpToPx(44));
                    ((TitledCellView) contactViewHolder.cell).setOnTapListener(cell -> openContacts(cell));
                } else {
                    if (jsonObject != null) {
                        String userName = jsonObject.optString("username");

                        if (!userName.isEmpty()) {
                            // getAllContactsMap returns the stored object, so the put below edits
                            // it in place and setContactsMap stores the same object again. A
                            // repeated username overwrites the earlier entry.
                            JSONObject map = getAllContactsMap();

                            JsonUtils.putInt(jsonObject, "local_position", position);

                            JsonUtils.putJsonObject(map, userName, jsonObject);

                            setContactsMap(map);
                        }
                    }

                    contactViewHolder.cell.setData(jsonObject);
                }
            } else {
                ((ContactCell)contactViewHolder.cell).clearCell();
            }
        }

        @Override
        public int getItemCount() {
            if(items == null || items.size() == 0) {
                return 0;
            }

            // Two positions are counted past the list, and onBindViewHolder binds them as cleared
            // 60dp cells. For example, 3 rows give a count of 5, with positions 3 and 4 cleared. A
            // null or empty list gives 0, which hides even the header.
            return items.size() + 2;
        }

        /**
         * Returns headerViewType only for position 0. Every other position, in range or not, gets
         * itemViewType.
         */
        @Override
        public int getItemViewType(int position) {
            if (position < getItemCount()) {
                if (position == 0) {
                    return headerViewType;
                } else {
                    return itemViewType;
                }
            }

            return itemViewType;
        }

        /**
         * Holds the row as a BaseView, so onBindViewHolder can call setData on either cell class
         * and cast back only for class-specific calls.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public BaseView cell;

            ContactViewHolder(View itemView) {
                super(itemView);

                if (itemView instanceof TitledCellView) {
                    cell = (TitledCellView) itemView;
                } else {
                    cell = (ContactCell) itemView;
                }

            }
        }
    }

    /**
     * Replaces the shared list reference atomically. Every shown caller passes a fresh or copied
     * list rather than adding to or removing from the current one.
     */
    public void setContactsDataSource(ArrayList<JSONObject> dataSource) {
        contactsData.set(dataSource);
    }

    public ArrayList<JSONObject> getContactsDataSource() {
        return contactsData.get();
    }

    /**
     * Tap handler for the static invite cell. It records the invite event, then calls
     * showInviteEarn with ContactsPage as the source.
     */
    private static void openContactsPage(BaseView cell) {
        EventTracker.trackInviteFriends("ContactsPage", false);
        ChatActionController.getInstance().showInviteEarn("ContactsPage", "");
    }

    private static final String TAG = ContactsView2.class.getSimpleName();

    /**
     * Holds inviteCell, emptyState and inviteButton. showInviteState(true) shows it in place of
     * the list.
     */
    protected NestedScrollView scrollView;
    protected LinearLayout container;
    protected RecyclerView recyclerView;
    protected TitledCellView inviteCell;
    protected ContactsPermissionView emptyState;
    private PrimaryButton inviteButton;

    protected TextView emptyLabel;

    protected UILinearLayoutManager layoutManager;

    protected ContactsAdapter adapter;

    /**
     * Current rows, shared between tasks on thirdContactsTabQueue that load them and main-thread
     * code that binds them. The loaders swap the reference as a whole instead of editing the list
     * in place.
     */
    protected final AtomicReference<ArrayList<JSONObject>> contactsData = new AtomicReference<>(new ArrayList<>());
    /**
     * Username-to-row index that onBindViewHolder fills as rows are bound. It stays empty until
     * rows are shown.
     */
    protected final AtomicReference<JSONObject> contactsMap = new AtomicReference<>(new JSONObject());

    protected String searchKey;
    protected boolean searching = false;

    /**
     * Last header returned by the repository. While it is null, loadContacts asks queryContactPage
     * to include a header. It is cleared when a load starts from an empty list.
     */
    protected JSONObject headerObject;
    /**
     * Offset of the next page. It grows by a page's real contact count only when that count is at
     * least 500.
     */
    protected int loadedCount = 0;
    protected int pageSize = 500;
    /**
     * Set once a page returns fewer than 500 real contacts. loadContacts then returns at once
     * until initContacts, applySearch, onResume, onThemeChanged or onContactsRemoved clears it.
     */
    protected boolean allContactsLoaded = false;

    protected int searchOffset = 0;
    protected int searchPageSize = 20;

    protected IconButton newContactButton;

    public ContactsView2(@NonNull Context context) {
        super(context);
    }

    /**
     * Never returns null: a null stored map is replaced by a new JSONObject that is not stored.
     */
    public JSONObject getAllContactsMap() {
        JSONObject map = contactsMap.get();

        if (map == null) map = new JSONObject();

        return map;
    }

    /**
     * Builds a new layout manager on each call and keeps it in layoutManager. Its recoveryCallback
     * only logs when the list hits an out-of-bounds index.
     */
    public UILinearLayoutManager getLinearLayoutManager() {
        layoutManager = new UILinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        layoutManager.recoveryCallback = new UILinearLayoutManager.RecoveryCallback() {
            @Override
            public void onOutOfBounds() {
                Logger2.error(TAG, "IndexOutOfBoundsException in RecyclerView happens");
            }
        };

        return layoutManager;
    }

    /**
     * Reruns layoutViews so the scaled sizes are recomputed for the new configuration.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        layoutViews();
    }

    /**
     * Builds the views in this order: the scroll view holding the invite cell, the permission
     * illustration and the settings button, then the list with its tap and scroll listeners, the
     * empty label, and the add-contact button. It then lays them out, subscribes to the hub events
     * that handleNotification processes, and applies theme colours. The list is added after
     * emptyLabel, so it draws above it in the frame.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new NestedScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        addView(scrollView);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(container);

        inviteCell = new TitledCellView(context);
        inviteCell.setTitle(localize("invite_a_friend_title"));

        inviteCell.setImage(ThemeHelper.getThemedIcon("thumbnail_share"));
        inviteCell.setImageSize(CommonUtils.scaleHeight(context, 29));
        inviteCell.setLabelFont(6, CommonUtils.scaleForScreen(context, 17), getColor("gochat_orange"));
        inviteCell.setSeparatorLayoutParamMargin(0);
        inviteCell.setOnTapListener(cell -> openContactsPage(cell));

        container.addView(inviteCell);

        {
            // The illustration's own button is hidden, and inviteButton below makes the permission
            // request instead.
            emptyState = new ContactsPermissionView(context);
            emptyState.hideButton();
            emptyState.setTitleDescription(localize("allow_access_to_contacts"), localize("allow_access_to_contacts_desc"));

            emptyState.setIllustrationResource(ThemeHelper.getThemedIcon("find_friends"));
            emptyState.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            emptyState.setLabelFontSize(CommonUtils.scaleForScreen(context, 22));

            container.addView(emptyState);
        }

        {

            inviteButton = new PrimaryButton(context);
            inviteButton.setText(localize("allow_access_in_settings"));
            inviteButton.setOnTapListener(cell -> onRequestContactsPermission(cell));

            container.addView(inviteButton);
        }

        recyclerView = new RecyclerView(context);

        // With no item animator, the range inserts and full refreshes from loadContacts apply
        // without animation.
        recyclerView.setItemAnimator(null);

        createAdapter();

        recyclerView.setLayoutManager(getLinearLayoutManager());

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position 0 header row handles its own tap, so only ContactCell rows go on.
                if (!(view instanceof ContactCell)) return;

                ContactCell cell = (ContactCell) view;

                JSONObject jsonObject = cell.getData();

                // Rows without an id are ignored, such as a cleared cell bound past the end of the
                // list.
                if (jsonObject == null || jsonObject.optString("id").isEmpty()) return;

                Contact contact = ContactMapper.contactFromJson(jsonObject);

                if (contact == null) return;

                // When ChatManager reports the contact as known, the block dialog opens, with an
                // unblock_to_message info bar naming the contact when it has a name. Otherwise a
                // chat is fetched or created and opened through the OPEN_CHAT_VIEW event.
                if (ChatManager.getInstance().isContactKnown(contact.getId())) {
                    String contactName = contact.getName();

                    String infoBar = null;
                    if (contactName != null && !contactName.isEmpty()) {
                        infoBar = localize("unblock_to_message").replace("$contactName", contactName);
                    }

                    ChatActionController.getInstance().showBlockDialogFor(contact, true, ContactsView2.this, null, infoBar);
                } else {
                    ChatManager.getInstance().getOrCreateChat(contact, chat -> openChat(chat));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            private void openChat(AChat chat) {
                NotificationHub.dispatch("OPEN_CHAT_VIEW", chat);
            }
        }));

        // Loads the next page when scrolling stops and the list cannot move further down.
        // loadContacts ignores the call once allContactsLoaded is set.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Logger2.debug("-----", "end");

                    // canScrollVertically(1) is false at the bottom edge, and also when the
                    // content is shorter than the list.
                    if (!recyclerView.canScrollVertically(1)) {
                        // bottom of list

                        loadContactsFromSource("SCROLL_STATE_IDLE");
                    }
                }
            }
        });

        // Shown by showList(false) for the no-results text that applySearch writes. layoutViews
        // centres it vertically with a fixed 20dp height.
        emptyLabel = new TextView(context);
        emptyLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        addView(emptyLabel);

        addView(recyclerView);

        newContactButton = new IconButton(context);

        newContactButton.setIconResource(ThemeHelper.getThemedIcon("new_field"), 0);
        newContactButton.setOnTapListener(cell -> onAddContactTapped(cell));

        addView(newContactButton);

        // layoutViews sets params on every view above without null checks, so it must run after
        // all of them exist.
        layoutViews();

        // Each of these events reaches onNotification, which forwards it to handleNotification on
        // the main thread.
        NotificationHub.addListener("BLOCKED_CONTACTS_UPDATED", this);
        NotificationHub.addListener("NOTIFY_CONTACTS_READY", this);
        NotificationHub.addListener("CONTACT_ADDED", this);
        NotificationHub.addListener("CONTACTS_REMOVED", this);
        NotificationHub.addListener("SYNC", this);

        applyTheme();
    }

    /**
     * Starts over from the first page. The empty list makes loadContacts reset loadedCount,
     * pageSize and headerObject in its queued task, and clearing allContactsLoaded lets that task
     * run. The source string is used only for logging.
     */
    protected void initContacts(String source) {
        if (contactsData != null) {
            setContactsDataSource(new ArrayList<>());
        }

        allContactsLoaded = false;

        loadContactsFromSource(source + "->initContacts");
    }

    /**
     * Continues from the current list. A non-empty contactsData makes loadContacts fetch the page
     * after its last row, with no listener.
     */
    protected void loadContactsFromSource(String source) {
        loadContacts(null, source);
    }

    /**
     * Permission state recorded by viewWillAppear. onResume compares it with the current state and
     * refreshes fully when the two differ.
     */
    protected boolean hadPermission = false;

    /**
     * Sets layout params for every child from sizes scaled to the screen, so it can be rerun after
     * configuration changes and visibility switches. The emptyState parts are laid out only while
     * emptyState is visible.
     */
    public void layoutViews() {
        Context context = getContext();

        // Used as both the width and the height of the square add-contact button and of its icon.
        int navbarSize = CommonUtils.scaleHeight(context, 75);

        int padding = CommonUtils.scaleWidth(context, 17);
        int padding_top = CommonUtils.scaleHeight(context, 24);
        int padding_top2 = CommonUtils.scaleHeight(context, 30);

        int buttonHeight = CommonUtils.scaleHeight(context, 44);
        int buttonHeight2 = CommonUtils.scaleHeight(context, 50);

        int emptySize = CommonUtils.scaleHeight(context, 247);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutParams);

        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            container.setLayoutParams(params);
        }

        {
            LinearLayout.LayoutParams inviteParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
            inviteParams.topMargin = CommonUtils.scaleHeight(context, 2);

            inviteCell.setCellHeight(buttonHeight);

            inviteCell.setLayoutParams(inviteParams);
        }

        {
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight2);

            buttonParams.setMarginStart(padding);
            buttonParams.setMarginEnd(padding);
            buttonParams.topMargin = padding_top;

            inviteButton.setLayoutParams(buttonParams);
        }

        {
            FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(20));
            emptyParams.gravity = Gravity.CENTER_VERTICAL;

            emptyLabel.setLayoutParams(emptyParams);
        }

        {
            // The square button sits in the bottom end corner with a 2dp end margin.
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(navbarSize, navbarSize);

            buttonParams.setMarginEnd(dpToPx(2));
            buttonParams.gravity = Gravity.END | Gravity.BOTTOM;

            newContactButton.setLayoutParams(buttonParams);
            newContactButton.setIconSize(navbarSize, navbarSize, Gravity.CENTER);
        }

        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            recyclerView.setLayoutParams(params);
        }

        // The image is a square of the scaled 247 size. The title and the description are centred,
        // with padding_top2 side margins.
        if (emptyState.getVisibility() == VISIBLE) {
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(emptySize, emptySize);

            imageParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(padding_top2, padding_top2, padding_top2, dpToPx(8));
            titleParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            descriptionParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            descriptionParams.setMarginStart(padding_top2);
            descriptionParams.setMarginEnd(padding_top2);

            emptyState.setLayouts(imageParams, titleParams, descriptionParams);
        }
    }

    /**
     * Loads one page and hands it to the adapter. The list snapshot is read on the calling thread.
     * The query, the paging counters and the contactsData updates run in a task on
     * thirdContactsTabQueue, and adapter changes and listener calls are posted back to the main
     * thread. The listener is called in three cases: contacts were already all loaded, the query
     * returned null, or a first page was loaded. Appended pages do not call it.
     */
    protected void loadContacts(JsonObjectListener listener, String source) {
        Logger2.debug("vns_contacts", "source=" + source);

        if (allContactsLoaded) {
            Logger2.debug(TAG, "All Contacts were rendered already, call initContacts to reset!");

            if (listener != null) {
                postToMainThread(() -> listener.onJsonObject(ContactDisplay.stopFetchingResponse()));
            }
            return;
        }

        // The snapshot is taken before posting, so the queued task decides between first page and
        // next page from this list, not from contactsData at run time.
        ArrayList<JSONObject> _now = contactsData.get();

        QueueRegistry.thirdContactsTabQueue.post(new Runnable() {
            @Override
            public void run() {
                String lastId = null;

                // With rows present, the last row's displayName is passed to queryContactPage as
                // lastId. An empty snapshot instead resets the paging state, so this load counts
                // as a first page.
                if (_now != null && _now.size() > 0) {
                    JSONObject lastItem = _now.get(_now.size() - 1);

                    if (lastItem != null) {
                        lastId = lastItem.optString("displayName");
                    }
                } else {
                    loadedCount = 0;
                    pageSize = 500;
                    headerObject = null;
                }

                // With an empty snapshot this is always true. With rows present it stays true only
                // while loadedCount is 0.
                boolean firstSuite = loadedCount == 0;
                boolean includeHeader = headerObject == null;

                // searchKey is read when the task runs, so it is the key applySearch set most
                // recently, or null when not searching.
                ContactResult result = DatabaseHub.goChatContactRepository.queryContactPage(loadedCount, pageSize, lastId, includeHeader, searchKey);

                if (result != null) {
                    ArrayList<JSONObject> _new = result.getContactsList();

                    if(_new != null) {
                        // The settings button stops rotating when no sync is running or when the
                        // O_S_C preference is set. Otherwise, it rotates only while the contacts tab
                        // is active.
                        boolean osc = AppPreferences.instance.getJsonBoolean("O_S_C");

                        if(!ContactSyncManager.getInstance().isWorking() || osc) {
                            if(mNavigationView != null) {
                                postToMainThread(() -> mNavigationView.stopSettingsRotation());
                            }
                        } else {
                            ChatBaseView baseView = ChatActionController.getInstance().getChatListView();

                            if(mNavigationView != null && "contacts".equals(baseView.currentTab)) {
                                postToMainThread(() -> mNavigationView.startSettingsRotation());
                            }
                        }
                    }

                    int realResultCount = result.getRealContactsCount();

                    // A header returned with the page replaces headerObject and gets the localized
                    // invite_to_gochat text under header. Later loads then stop asking for one,
                    // since includeHeader needs headerObject to be null.
                    JSONObject headerObj = result.getLastHeaderObj();

                    if (headerObj != null) {
                        headerObject = headerObj;

                        String headerText = localize("invite_to_gochat");

                        JsonUtils.putString(headerObject, "header", headerText);
                    }

                    // Example: a page of 500 real contacts moves loadedCount from 0 to 500 and
                    // leaves loading open. A following page of 230 sets allContactsLoaded and
                    // leaves loadedCount at 500.
                    if (realResultCount < 500) {
                        allContactsLoaded = true;
                    } else {
                        loadedCount += realResultCount;
                    }

                    int insertStartIndex = -1;

                    // First page: the invite row goes in at index 0, the page replaces
                    // contactsData, and the adapter is fully reset because earlier rows no longer
                    // apply.
                    if (firstSuite) {
                        if (_new != null) {
                            addInviteHeader(_new);
                        }

                        setContactsDataSource(_new);

                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setItems(contactsData.get());

                                // Recycled cells are discarded together with the old rows before
                                // notifyDataSetChanged.
                                recyclerView.getRecycledViewPool().clear();

                                adapter.notifyDataSetChanged();

                                if (listener != null) {
                                    // addInviteHeader has already added a row to any non-null
                                    // page, so the empty flag is true only when the page list is
                                    // null.
                                    listener.onJsonObject(ContactDisplay.emptyListResponse(_new == null || _new.size() == 0));
                                }
                            }
                        });
                    } else {
                        if (contactsData.get() == null) {
                            setContactsDataSource(new ArrayList<>());
                        }
                        // Later pages are appended to a copy of the current list. insertStartIndex
                        // is the old size, so only the new range is announced to the adapter. For
                        // example, 501 existing rows plus 500 new ones inserts at 501 with a count
                        // of 500.
                        if (_new != null && _new.size() > 0) {
                            //check if data source is null
                            ArrayList<JSONObject> now = contactsData.get();

                            if (now != null) {
                                insertStartIndex = now.size();

                                // Copying leaves the list the adapter currently holds unchanged
                                // until the posted runnable gives it the new one.
                                now = new ArrayList<>(now);

                                now.addAll(_new);

                                setContactsDataSource(now);
                            }
                        }

                        int finalInsertStartIndex = insertStartIndex;

                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setItems(contactsData.get());
                                // A negative index means nothing was appended, for example an
                                // empty page, so the adapter is fully refreshed instead.
                                if (finalInsertStartIndex >= 0) {
                                    adapter.notifyItemRangeInserted(finalInsertStartIndex, _new.size());
                                } else {
                                    recyclerView.getRecycledViewPool().clear();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                    }
                } else if (listener != null) {
                    // A null query result reports an empty list to the listener. Without a
                    // listener nothing happens, and allContactsLoaded stays unchanged.
                    postToMainThread(() -> listener.onJsonObject(ContactDisplay.emptyListResponse(true)));
                }
            }
        });
    }

    /**
     * A null map is stored as a new empty JSONObject, which keeps getAllContactsMap's result
     * non-null.
     */
    public void setContactsMap(JSONObject contactMap) {
        if (contactMap == null) contactMap = new JSONObject();

        contactsMap.set(contactMap);
    }

    public void scrollToTop() {
        if (adapter != null && adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Each call installs a new adapter with no items, and it shows nothing until a load calls
     * setItems. onThemeChanged calls this and then starts a load to refill it.
     */
    void createAdapter() {
        adapter = new ContactsAdapter();

        recyclerView.setAdapter(adapter);
    }

    /**
     * true swaps the list for the invite and permission layout and hides the search button. false
     * shows the list and brings back the search button only when the search bar is hidden, the
     * current view is a ChatBaseView and the current chat id is contacts. Both paths end by
     * rerunning layoutViews.
     */
    protected void showInviteState(boolean visible) {
        if (visible) {
            scrollView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            emptyLabel.setVisibility(View.GONE);

            if(mNavigationView != null) {
                mNavigationView.hideSearchButton();
            }
        } else {
            scrollView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            emptyLabel.setVisibility(View.GONE);

            if (mNavigationView != null && mNavigationView.navBar.searchBar.isHidden()
                    && mNavigationView.isCurrentViewInstance(ChatBaseView.class)
                    && "contacts".equals(ChatActionController.getInstance().getCurrentChatId())) {
                mNavigationView.showSearchButtonAt(dpToPx(48));
            }
        }

        layoutViews();
    }

    /**
     * show=true shows the attachment popup and show=false hides it. This applies only while this
     * view is the current one.
     */
    protected void toggleAttachmentPopup(boolean show) {
        if (mNavigationView != null && mNavigationView.getCurrentView() instanceof ContactsView2) {
            if (show) {
                mNavigationView.showAttachmentPopup();
            } else {
                mNavigationView.hideAttachmentPopup();
            }
        }
    }

    /**
     * Always returns true. Its only action is hiding the attachment popup when it is showing.
     */
    @Override
    public boolean onBackPressed() {
        if (mNavigationView != null) {
            if (!mNavigationView.attachmentPopup.isHidden())
                mNavigationView.attachmentPopup.hide();
        }

        return true;
    }

    /**
     * List row that draws either as a 44dp section header or as a contact row with an optional
     * prefix header above it. setData chooses which.
     */
    public class ContactCell extends BaseView {
        protected BlendLog contactRow;

        protected LabelView headerView;
        protected View divider;

        public ContactCell(Context context) {
            super(context);
        }

        /**
         * Builds the header label, the gradient divider and the contact row, then sizes them with
         * layoutCell.
         */
        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            headerView = new LabelView(context);
            headerView.applyLabelFont(0, 16, getColor("about_color"));

            addView(headerView);

            divider = new View(context);

            // The divider gradient runs left to right, from the separator_top colour to the
            // separator_bottom colour.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{
                            getColor("separator_top"),
                            getColor("separator_bottom")
                    });

            divider.setBackground(gradientDrawable);

            addView(divider);

            contactRow = new BlendLog(getContext());
            contactRow.reset();
            contactRow.setSeparatorLayoutParam(0);
            contactRow.setCustomGravity(true);

            addView(contactRow);

            setBackgroundColor(getColor("bottom_sheet_bg"));

            layoutCell();
        }

        /**
         * Used for the extra positions past the list. It hides every part, binds an empty object
         * so the click handler finds no id, and keeps a 60dp height.
         */
        public void clearCell() {
            divider.setVisibility(View.GONE);

            headerView.hide();

            contactRow.hide();

            super.setData(new JSONObject());

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(60));
            this.setLayoutParams(layoutParams);
        }

        /**
         * Section header layout: the whole cell becomes 44dp tall. The divider's top margin is
         * 44dp minus the separator height, so its bottom meets the cell's bottom edge.
         */
        public void showHeader(String header) {
            contactRow.hide();

            divider.setVisibility(View.VISIBLE);

            headerView.show();
            headerView.setText(header);

            headerView.applyLabelFont(0, 16, getColor("about_color"));
            headerView.setBackgroundColor(0);
            headerView.setAlpha(1.0f);

            int dividerHeight = dpToPx(44);
            int _separatorSize = getSeparatorHeight();

            FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dividerHeight);

            headerView.setLayoutParams(headerLayoutParams);

            this.setLayoutParams(headerLayoutParams);

            headerView.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(16));

            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, _separatorSize);

            containerLayoutParams.gravity = Gravity.TOP;
            containerLayoutParams.topMargin = dividerHeight - _separatorSize;

            divider.setLayoutParams(containerLayoutParams);
        }

        public void hideHeader() {
            divider.setVisibility(View.GONE);

            headerView.hide();
        }

        /**
         * Stacks the optional header over the contact row. With the header visible, the header is
         * 30dp, the 1dp divider sits under it, the row starts at 31dp and the cell is 91dp tall.
         * With the header hidden, the row starts at 0 and the cell is 60dp.
         */
        protected void layoutCell() {
            int margin = dpToPx(16);

            int headerHeight = dpToPx(30);
            int dividerHeight = dpToPx(1);
            int cellHeight = dpToPx(60);

            int y = 0;

            if (!headerView.isHidden()) {
                FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight);
                headerParams.gravity = Gravity.TOP;

                headerView.setLayoutParams(headerParams);

                headerView.setGravityAndMargin(Gravity.CENTER_VERTICAL | Gravity.START, margin);

                y += headerHeight + dividerHeight;

                FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dividerHeight);

                containerLayoutParams.gravity = Gravity.TOP;
                containerLayoutParams.topMargin = headerHeight;

                divider.setLayoutParams(containerLayoutParams);
            }

            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellHeight);

            containerLayoutParams.topMargin = y;

            contactRow.setLayoutParams(containerLayoutParams);

            FrameLayout.LayoutParams viewLayoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellHeight + y);

            this.setLayoutParams(viewLayoutParams);
        }

        /**
         * Prefix header: a smaller size-12 label on the search_category_bg colour. layoutCell sets
         * its size afterwards.
         */
        public void showPrefixHeader(String header) {
            divider.setVisibility(View.VISIBLE);

            headerView.show();
            headerView.setText(header);

            headerView.applyLabelFont(0, 12, getColor("about_color"));
            headerView.setBackgroundColor(getColor("search_category_bg"));
        }

        /**
         * Null data is ignored and keeps the previous binding. Rows carrying isHeader draw only
         * the section header and skip layoutCell. Other rows show the contact, show the invite
         * button only when isGoChatContact is present and false, show a prefix header when prefix
         * is non-empty, and then relayout.
         */
        @Override
        public void setData(JSONObject data) {
            if (data == null) {
                return;
            }

            super.setData(data);

            if (data.has("isHeader")) {
                showHeader(data.optString("header"));
            } else {
                contactRow.show();
                contactRow.setData(data);

                setInviteVisible(data.has("isGoChatContact") && !data.optBoolean("isGoChatContact"));

                String prefix = data.optString("prefix");

                if (!StringHelper.isNullOrEmptyString(prefix)) {
                    showPrefixHeader(prefix);
                } else hideHeader();

                layoutCell();
            }
        }

        private void onInviteTapped(View view) {
            EventTracker.trackInviteFriends("ContactsPageCell", false);

            ChatActionController.getInstance().showInviteEarn("ContactsPageCell", "");
        }

        /**
         * The visibility, the localized invite label and the tap handler are passed on every bind,
         * because cells are reused across rows.
         */
        public void setInviteVisible(boolean visible) {
            contactRow.setInviteButton(visible, localize("invite"), v -> onInviteTapped(v));
        }
    }

    /**
     * Without contacts permission the tap only requests it. With permission it fires
     * ADD_NEW_CONTACT.
     */
    private static void onAddContactTapped(BaseView cell) {
        if(!PermissionsManager.getInstance().hasContactsPermission()) {
            PermissionsManager.getInstance().requestContactsDefault();
        } else {
            NotificationHub.notifyEvent("ADD_NEW_CONTACT");
        }
    }

    private static void onRequestContactsPermission(BaseView cell) {
        NotificationHub.notifyEvent("REQUEST_CONTACTS_PERMISSION");
    }

    /**
     * Inserts a synthetic row with a name and an image at index 0, which the adapter binds as the
     * tappable invite TitledCellView. It edits the list passed in, so it must run before that list
     * is published to contactsData.
     */
    protected void addInviteHeader(@NonNull ArrayList<JSONObject> _new) {
        JSONObject object = new JSONObject();

        JsonUtils.putString(object, "name", localize("invite_a_friend_title"));
        JsonUtils.putInt(object, "image", ThemeHelper.getThemedIcon("thumbnail_share"));

        _new.add(0, object);
    }

    /**
     * Only id 13 starts a sync, and only while the settings button is not rotating.
     */
    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);

        if (id == 13) {
            if(mNavigationView != null && !mNavigationView.isSettingsRotating()) {
                requestSync();
            }
        }
    }

    /**
     * With permission, the loader popup is shown before the already-working check. If a sync is
     * running, nothing else happens. Otherwise a resync is scheduled and fetchFromAddressBook runs
     * on prepareContactsQueue. Without permission, a permission request is made, and a grant shows
     * the loader popup with dismissOverlay as its callback.
     */
    protected void requestSync() {
        if (PermissionsManager.getInstance().hasContactsPermission()) {
            LoaderPopupView.getInstance().showInPopupQueue(() -> hideOverlay(), 40000);

            if (ContactSyncManager.getInstance().isWorking()) {
                Logger2.debug("Contacts_sync", "Cannot proceed, already working!");
                return;
            }

            EventTracker.getInstance().trackEvent("CLICK_CALLS_OPEN_CONTACTS_UPDATE");

            Logger2.info("Contacts_sync", "ContactsView update");

            ContactSyncManager.getInstance().scheduleResync();

            QueueRegistry.prepareContactsQueue.post(() -> runSync());
        } else {
            PermissionsManager.getInstance().requestContacts(allowed -> onPermissionResult(allowed));
        }
    }

    /**
     * Refreshes all bound rows without changing the data. true also discards recycled cells so
     * none of them are reused.
     */
    protected void resetAdapter(boolean clearRecyclerView) {
        if (recyclerView != null && clearRecyclerView) {
            recyclerView.getRecycledViewPool().clear();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Any removal clears the current list and reloads it. The ids passed in are not used.
     */
    protected void onContactsRemoved(JSONObject contactIds) {
        allContactsLoaded = false;

        setContactsDataSource(new ArrayList<>());

        loadContactsFromSource("notifyContactsDeleted");
    }

    /**
     * With permission and an empty search bar, the list is emptied, allContactsLoaded is cleared
     * and the adapter is refreshed before applySearch reloads with the search field's text.
     * Afterwards, a permission change since viewWillAppear triggers a full refreshData, so both
     * reloads can run in one resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(mNavigationView != null && mNavigationView.navBar.searchBar.getText().isEmpty() && PermissionsManager.getInstance().hasContactsPermission()) {
            allContactsLoaded = false;

            contactsData.set(new ArrayList<>());

            adapter.setItems(contactsData.get());

            resetAdapter(true);

            applySearch(mNavigationView.navBar.searchBar.searchField.getText().toString());
        }

        if(hadPermission != PermissionsManager.getInstance().hasContactsPermission()) {
            refreshData(true, "onResume->");
        }
    }

    /**
     * Leaves search mode, shows the list container, then shows the invite layout when permission
     * is missing. With permission, resetData true restarts from the first page and false continues
     * after the current rows.
     */
    public void refreshData(boolean resetData, String source) {
        searchKey = null;

        showList(true);

        searching = false;

        if(!PermissionsManager.getInstance().hasContactsPermission()) {
            showInviteState(true);
        } else {
            showInviteState(false);

            if(resetData) {
                initContacts(source + "->refreshData:resetData->");
            } else {
                loadContactsFromSource(source + "->refreshData, no reset->");
            }
        }
    }

    /**
     * Sets up the nav bar for this screen, closes an open search, then records the permission
     * state. The ChatContactManager listener is added, and the first load runs, only when animated
     * is false.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        showList(true);

        mNavigationView.showSearchButtonAt(dpToPx(48));

        mNavigationView.showSettingsButtonAt(dpToPx(8), ThemeHelper.getThemedIcon("refresh_icon"));
        mNavigationView.setSettingsButtonTint(getColor("gochat_orange"));
        mNavigationView.setTitleFont(5, 24);
        mNavigationView.setTitleWithFlag(localize("contacts"), false);
        mNavigationView.hideVipButton();

        if (mNavigationView != null && mNavigationView.navBar.searchBar.searchField.getVisibility() == VISIBLE) {
            mNavigationView.navBar.searchBar.dismissSearch();
        }

        if (!animated) {
            ChatContactManager.getInstance().addListener(this);
        }

        hadPermission = PermissionsManager.getInstance().hasContactsPermission();

        if(hadPermission) {
            showInviteState(false);

            if(!animated) {
                initContacts("viewWillAppear->");
            }
        } else {
            showInviteState(true);
        }
    }

    /**
     * Stops the settings rotation that loadContacts may have started.
     */
    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        ChatActionController.getInstance().closeHost(getContext());

        if (mNavigationView != null) {
            mNavigationView.stopSettingsRotation();
        }
    }

    /**
     * true shows the list and hides emptyLabel. false shows emptyLabel for the no-results text.
     */
    public void showList(Boolean showContactsList) {
        if (showContactsList) {
            emptyLabel.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    static private void openContacts(BaseView cell) {
        EventTracker.trackInviteFriends("ContactsPage", false);

        ChatActionController.getInstance().showInviteEarn("ContactsPage", "");
    }

    /**
     * Hides the loader and stops the settings rotation. It runs when SYNC arrives while this view
     * is visible, and as the popup callback after a permission grant.
     */
    private void dismissOverlay() {
        LoaderPopupView.getInstance().hide();
        if(mNavigationView != null) {
            mNavigationView.stopSettingsRotation();
        }
    }

    /**
     * Only a grant has an effect: it shows the loader popup with dismissOverlay as its callback.
     * No sync is started here.
     */
    private void onPermissionResult(boolean granted) {
        if (granted) {
            LoaderPopupView.getInstance().showInPopupQueue(() -> this.dismissOverlay(), 40000);
        }
    }

    /**
     * Loader popup callback from requestSync. Unlike dismissOverlay, it leaves the settings
     * rotation as it is.
     */
    private static void hideOverlay() {
        LoaderPopupView.getInstance().hide();
    }

    /**
     * Posted on prepareContactsQueue by requestSync after scheduleResync.
     */
    private static void runSync() {
        ContactSyncManager.getInstance().fetchFromAddressBook(true, true);
    }

    /**
     * An empty or null key resets the search state, reloads from the first page and hides the
     * attachment popup, all on the calling thread. A non-empty key queues a task on
     * thirdContactsTabQueue that clears the list only when the key changed, then calls
     * loadContacts, whose own task is queued behind this one.
     */
    public synchronized void applySearch(String searchKey) {
        searching = true;

        Logger2.debug("ah_contacts_vns", "searchkey=" + searchKey);

        if (searchKey == null || searchKey.isEmpty()) {
            this.searchKey = null;

            this.searchOffset = 0;
            this.searchPageSize = 20;

            showList(true);

            initContacts("applySearch, no searchkey->");

            toggleAttachmentPopup(false);
        } else {
            // synchronized covers only posting this task. The queued work runs later, outside the
            // lock.
            QueueRegistry.thirdContactsTabQueue.post(new Runnable() {
                @Override
                public void run() {
                    // The same key, ignoring case, keeps the current rows, so the load below
                    // continues paging them. A new key resets the rows and allContactsLoaded, so
                    // the load starts at the first page.
                    if(!searchKey.equalsIgnoreCase(ContactsView2.this.searchKey)) {
                        ContactsView2.this.searchKey = searchKey;

                        ContactsView2.this.allContactsLoaded = false;

                        if(contactsData != null) {
                            setContactsDataSource(new ArrayList<>());

                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.setItems(contactsData.get());

                                    recyclerView.getRecycledViewPool().clear();

                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    loadContacts(new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject data) {
                            // Runs on the main thread, since loadContacts posts every listener
                            // call there. An empty-list response shows the no-results label with
                            // the key in place of $text, and any other response shows the list.
                            if (ContactDisplay.isEmptyListResponse(data)) {
                                showInviteState(false);

                                showList(false);

                                emptyLabel.setText(ThemeHelper.getString("results_not_found").replace("$text", searchKey));
                            } else {
                                showList(true);

                                toggleAttachmentPopup(false);
                            }
                        }
                    }, "applySearch->");
                }
            });
        }
    }

    /**
     * Patches one row in place when a contact changes. On thirdContactsTabQueue, the domain is
     * stripped from the jid to get the id, the repository JSON is looked up under that id, and the
     * first row with the same id receives the copied fields. Its position is then refreshed on the
     * main thread. Contacts with no jid, no stored JSON or no matching row are ignored.
     */
    @Override
    public void onContactChanged(com.ixnenex.library.models.Contact contact) {
        QueueRegistry.thirdContactsTabQueue.post(new Runnable() {
            @Override
            public void run() {
                if (contact == null) return;

                String jid = contact.getJid();

                if (jid == null || jid.isEmpty()) return;

                String id = StringHelper.stripDomain(jid);

                JSONObject db = DatabaseHub.goChatContactRepository.getContactJson(id);

                JSONObject jsonObject = null;
                int position = -1;

                if (db != null) {
                    jsonObject = db.optJSONObject(id);
                }

                if (jsonObject == null) {
                    return;
                }

                ArrayList<JSONObject> now = contactsData.get();

                if (now != null && now.size() > 0) {
                    for (int i = 0; i < now.size(); i++) {
                        JSONObject data = now.get(i);

                        if (data != null) {
                            String contactId = data.optString("id");

                            if (!contactId.isEmpty() && contactId.equals(id)) {
                                // A row stored with type 0 whose fresh data has type 1 is not
                                // patched. loadContactsFromSource is called instead, and the
                                // search stops.
                                if (data.optInt("type") == 0 && jsonObject.optInt("type") == 1) {
                                    loadContactsFromSource("onContactUpdate");

                                    return;
                                }

                                // copyContactFields edits the row object inside the current list,
                                // so only a change notification is needed.
                                ContactMapper.copyContactFields(jsonObject, data);

                                position = i;

                                break;
                            }
                        }
                    }
                }

                if (position >= 0) {
                    int finalPosition = position;

                    postToMainThread(() -> updateView(finalPosition));
                }
            }

            private void updateView(int finalPosition) {
                adapter.notifyItemChanged(finalPosition);
            }
        });
    }

    /**
     * Runs on the main thread through onNotification. BLOCKED_CONTACTS_UPDATED only rebinds rows,
     * CONTACTS_REMOVED with a JSONObject reloads from scratch, and SYNC and CONTACT_ADDED queue a
     * full reload on thirdContactsTabQueue. Names not listed are ignored.
     */
    private void handleNotification(String name, Object data) {
        switch (name) {
            case "CHANGE_THEME":
                onThemeChanged(ThemeHelper.theme);
                break;

            case "BLOCKED_CONTACTS_UPDATED":
                resetAdapter(true);
                break;

            case "CONTACTS_REMOVED":
                if (data instanceof JSONObject) {
                    onContactsRemoved((JSONObject) data);
                }
                break;

            case "SYNC":
                if (data instanceof com.ixnenex.core.sample.model.ContactResult) {
                    ContactResult result = (ContactResult) data;

                    // Only a ContactResult with status 0 queues the reload. The overlay is
                    // dismissed on every SYNC while this view is not hidden.
                    if (result.getStatus() == 0) {
                        QueueRegistry.thirdContactsTabQueue.post(new ContactSyncTask(this, data));
                    }
                }

                if (!isHidden()) {
                    dismissOverlay();
                }
                break;

            case "CONTACT_ADDED":
                QueueRegistry.thirdContactsTabQueue.post(new ContactAddedTask(this));
                break;
        }
    }

    @Override
    public void onNotification(String name, Object data) {
        super.onNotification(name, data);

        // Handling is posted to the main thread, where handleNotification changes views.
        postToMainThread(() -> this.handleNotification(name, data));
    }

    /**
     * Reapplies colours, installs a new empty adapter and clears allContactsLoaded. With
     * permission, refreshData(false) then loads, and that load's main-thread step gives the new
     * adapter the whole contactsData list when the query returns a result.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        applyTheme();

        createAdapter();

        allContactsLoaded = false;

        refreshData(false, "onThemeChanged->");
    }

    /**
     * Each view is styled only if it has already been created.
     */
    private void applyTheme() {
        if (emptyLabel != null) {
            applyFont(emptyLabel, 0, 14, getColor("flag_border_color"));
        }
        if (emptyState != null) {
            emptyState.onThemeChanged(ThemeHelper.theme);
            emptyState.setDescriptionStyle(6, CommonUtils.scaleForScreen(getContext(), 15), getColor("about_color"), -0.02f, 0.0f);
        }
        if (inviteButton != null) {
            inviteButton.setLabelFont(1, 16, getColor("white"));
        }

        setBackgroundColor(getColor("bottom_sheet_bg"));
    }
}
