/*
 * A navigation-bar screen that lists contacts loaded from the contact repository, lets the user
 * tick them (optionally up to a limit), and returns the picks as Contact objects and as a JSON
 * array. Row taps toggle entries in selectedItems, keyed by mobile or phone number with id as
 * fallback, and mirror each change into SelectedContactsBar and the row's "isChecked" flag. The
 * first pick switches the adapter to showing check boxes and reveals the next button; removing the
 * last pick undoes both. Queries run on QueueRegistry.readContactsQueue, and their results are
 * posted to the main thread before the adapter is updated. Typed search filters contactList in
 * memory, and notifications trigger reloads or redraws.
 */
package com.ixnenex.octochat.views.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.ContactCell2;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.UILinearLayoutManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import broadcast.BroadcastView;
import app.config.ThemeHelper;
import app.contacts.ContactMapper;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.touch.RecyclerTouchListener;
import app.util.Logger2;

import app.events2.NotificationHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsView extends NavBarMenuView implements SelectedContactsBar.SelectionBarListener, TextWatcher, SearchBar.SearchBarListener
{
    private static final String TAG = ContactsView.class.getSimpleName();
    /**
     * When true, a tap on the next button ends with setNavigationFlag(true) after both selection
     * listeners have run.
     */
    public boolean closeOnDone;
    /**
     * Passed to selectedBar.addSelected on every pick; the rest of this view does not read it.
     */
    public boolean singleSelect;
    protected RecyclerView recyclerView;
    protected SelectedContactsBar selectedBar;
    protected IconButton nextButton;
    protected UILinearLayoutManager layoutManager;
    /**
     * Created empty in initContext; the list shown to the user is contactList.
     */
    public ArrayList<JSONObject> itemList;
    /**
     * Receives the JSON objects of all selected contacts as one JSONArray when the next button is
     * tapped.
     */
    public JsonArrayListener jsonSelectionListener;
    protected TextView emptyMessageView;
    public ContactsAdapter adapter;
    /**
     * Full, unfiltered result of the last load; filterContacts searches it and falls back to it,
     * and the adapter holds this same list object rather than a copy.
     */
    public ArrayList<JSONObject> contactList;
    /**
     * Receives the resolved Contact list from the next button and from nav bar index 1.
     */
    public ContactsSelectionListener selectionListener;
    protected ArrayList<JSONObject> cachedItems;
    /**
     * -1 means no limit; any other value is the largest number of picks that a tap will accept.
     */
    public int maxSelectionCount = -1;
    /**
     * Selected rows keyed by address: mobileNumber if the JSON has that key, else phoneNumber,
     * else id when the number is empty. Values are the same JSONObject instances the adapter
     * shows.
     */
    protected HashMap<String, JSONObject> selectedItems;
    /**
     * When non-empty, its keys (domain stripped) replace contactsSource as the id filter in
     * loadContacts.
     */
    protected HashMap<String, Contact> contactsById;
    protected int titleColor;
    /**
     * When non-empty, shown instead of the localized limit message.
     */
    public String maxReachedMessage;
    /**
     * Non-null while a limit toast is on screen; further taps past the limit are ignored until it
     * is cleared.
     */
    protected Toast maxLimitToast;
    private String viewTitle;
    /**
     * Filter string recorded by setContactsSourceAsync and reused by loadContacts when
     * contactsById is empty; null or empty means no filter is passed.
     */
    private String contactsSource;

    public ContactsView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Creates a fresh adapter with no items and selectable false, replacing any previous one on
     * the list.
     */
    private void setupAdapter()
    {
        adapter = new ContactsAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns the nav bar's top margin in pixels, or 0 when there is no navigation view or nav
     * bar; the list and selection bar offsets are added to it.
     */
    private int getNavBarTop()
    {
        int top = 0;
        if (mNavigationView != null && mNavigationView.navBar != null)
            top = ((FrameLayout.LayoutParams) mNavigationView.navBar.getLayoutParams()).topMargin;

        return top;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initContext(Context context)
    {
        super.initContext(context);

        // These defaults may be overwritten by callers after construction, because they are plain
        // public fields.
        closeOnDone = true;
        singleSelect = false;
        titleColor = getColor("navigation_title");
        maxSelectionCount = -1;
        itemList = new ArrayList<>();

        recyclerView = new RecyclerView(context);

        // With no item animator, notifyItemChanged redraws a row immediately instead of running a
        // change animation.
        recyclerView.setItemAnimator(null);

        layoutManager = new UILinearLayoutManager(context, RecyclerView.VERTICAL, false);
        // The callback only logs; the layout manager handles the out-of-bounds case itself.
        layoutManager.recoveryCallback = new UILinearLayoutManager.RecoveryCallback()
        {
            @Override
            public void onOutOfBounds()
            {
                Logger2.error(TAG, "IndexOutOfBoundsException in RecyclerView happens");
            }
        };

        selectedBar = new SelectedContactsBar(context);
        addView(selectedBar);

        setupAdapter();

        recyclerView.setLayoutManager(layoutManager);

        emptyMessageView = new TextView(context);
        emptyMessageView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        applyFont(emptyMessageView, Typeface.NORMAL, 14, getColor("text_color"));
        addView(emptyMessageView);

        // Gives the list its layout params and background before it is added.
        setListTopMargin();
        addView(recyclerView);

        cachedItems = new ArrayList<>();

        selectedBar.listener = this;
        selectedItems = new HashMap<>();

        // Captured because inside the anonymous listener below, this refers to the listener, and
        // showUnblockPrompt needs the view.
        final ContactsView owner = this;

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView,
        new RecyclerTouchListener.ItemClickListener()
        {
            private void cancelToast()
            {
                if (maxLimitToast != null)
                {
                    maxLimitToast.cancel();
                    maxLimitToast = null;
                }
            }

            @Override
            public void onItemClick(View view, int position)
            {
                ChatActionController.getInstance().closeHost(getContext());

                ContactCell2 cell2 = (ContactCell2) view;

                JSONObject contact = cell2.getData();

                String id = contact.optString("id");

                // optString returns "" for a missing key, so the fallback below also covers a JSON
                // with neither number. For example, {"id":"u1","phoneNumber":""} is keyed as "u1".
                String addr = contact.optString(contact.has("mobileNumber") ? "mobileNumber" : "phoneNumber");

                if (addr == null || addr.isEmpty()) addr = id;

                // Such contacts are never added to the selection here; the prompt is the only
                // effect of the tap.
                if (ChatManager.getInstance().isContactKnown(id))
                {
                    showUnblockPrompt(contact, owner);
                }
                else if (contact.optBoolean("disable") == false)
                {

                    // The tapped row is already picked, so this tap unpicks it.
                    if (selectedItems.containsKey(addr))
                    {
                        selectedItems.remove(addr);

                        // The bar is looked up by the same JSONObject instance that was passed to
                        // addSelected when the row was picked.
                        int idx = selectedBar.indexOfItem(cell2.getData());

                        // Only when the removed contact is first in the bar does the list move
                        // back to the setListTopMargin offset and the bar get setBarVisible(true).
                        if (idx == 0)
                        {
                            setListTopMargin();
                            selectedBar.setBarVisible(true);
                        }

                        JsonUtils.putObject(contact, "isChecked", false);

                        // After the last pick is removed, every row must drop its check box, so a
                        // full refresh replaces the single-row update.
                        if (selectedItems.size() == 0)
                        {
                            adapter.selectable = false;
                            refreshAdapter();
                            nextButton.hide();
                        }
                        else
                        {
                            // The JSON is passed as the change payload, so only this row is
                            // rebound.
                            adapter.notifyItemChanged(position, cell2.getData());
                        }

                    }
                    else
                    {
                        // With a limit of 5 and 5 already picked, a sixth tap lands here and adds
                        // nothing.
                        if (maxSelectionCount != -1 && selectedItems.size() >= maxSelectionCount)
                        {
                            // While one limit toast is showing, extra taps are silently dropped,
                            // so repeated taps do not stack toasts.
                            if (maxLimitToast != null)
                                return;

                            // The localized text has "$val" replaced by the limit, so a limit of 5
                            // reads with 5 in place of the token.
                            String maxSelectedStr = "call_max_adding_participants";

                            if (maxReachedMessage != null && !maxReachedMessage.isEmpty())
                                maxLimitToast = ChatActionController.getInstance().
                                        showToast(maxReachedMessage);
                            else
                                maxLimitToast = ChatActionController.getInstance().
                                        showToast(localize(maxSelectedStr).replace("$val", "" + maxSelectionCount));

                            // Clearing the field after 5000 ms lets the next over-limit tap show a
                            // new toast.
                            postDelayed(() -> {
                                cancelToast();
                            }, 5000L);

                            return;
                        }

                        // Must be worked out before the put below, since it asks whether the map
                        // was empty before this pick.
                        boolean firstSelection = false;

                        if (selectedItems.size() == 0)
                            firstSelection = true;

                        // The map and the bar share the cell's JSONObject, so flipping "isChecked"
                        // on it later affects both.
                        selectedItems.put(addr, cell2.getData());
                        selectedBar.addSelected(cell2.getData(), singleSelect);

                        selectedBar.setBarVisible(false);
                        selectedBar.barView.setVisibility(VISIBLE);

                        // Pushes the list down to navBarTop + 151 dp whenever a pick is added.
                        setListTopForSelection();

                        // Stored on the JSON itself so that a rebound row still shows its check
                        // state.
                        JsonUtils.putObject(contact, "isChecked", true);

                        // On the first pick every row needs a check box, so the whole list is
                        // refreshed and the next button appears.
                        if (firstSelection)
                        {
                            adapter.selectable = true;
                            refreshAdapter();
                            nextButton.show();
                        }
                        else
                        {
                            adapter.notifyItemChanged(position, cell2.getData());
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position)
            {

            }
        }));

        nextButton = new IconButton(context);
        nextButton.getIcon().setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setIconResource(ThemeHelper.getThemedIcon("next"), 0);

        nextButton.setOnTapListener(new IconButton.OnTapListener()
        {
            @Override
            public void onTap(BaseView sender)
            {
                if (mNavigationView != null)
                    mNavigationView.navBar.searchBar.searchField.setText("");

                // Two parallel outputs: Contact objects for selectionListener and the raw JSON for
                // jsonSelectionListener.
                List<Contact> contacts = new ArrayList<>();
                JSONArray result = new JSONArray();

                if (selectedItems != null && selectedItems.size() > 0)
                {
                    // HashMap iteration order is unspecified, so both outputs may not follow the
                    // order in which rows were tapped.
                    for (String key : selectedItems.keySet())
                    {
                        JSONObject contactJson = selectedItems.get(key);
                        if (contactJson != null)
                        {
                            JsonUtils.appendObject(result, contactJson);
                            Contact contact = ContactMapper.contactFromJson(contactJson);

                            // The fallback chain below runs only when ContactMapper returns null;
                            // a mapped contact is used exactly as returned.
                            if (contact == null)
                            {
                                // The id wins over the phone number; a number such as "+1 555"
                                // becomes "1555".
                                String jid = null;
                                if (contactJson.has("id"))
                                    jid = contactJson.optString("id");
                                else if (contactJson.has("phoneNumber"))
                                    jid = contactJson.optString("phoneNumber").replace("+", "").replace(" ", "");

                                // An id that already has the XMPP domain is looked up directly by
                                // id.
                                if (jid != null && jid.contains(ThemeHelper.xmppDomainName))
                                    contact = ChatContactManager.getInstance().getContactById(jid);
                                else if (jid != null)
                                {
                                    // For a bare id such as "1555", phoneId stays "1555" and jid
                                    // becomes "1555@" plus the domain. The jid is tried first,
                                    // then the phone contact keyed by phoneId.
                                    String phoneId = jid.replace("@" + ThemeHelper.xmppDomainName, "");
                                    jid = phoneId.replace("@" + ThemeHelper.xmppDomainName, "");
                                    jid = jid + "@" + ThemeHelper.xmppDomainName; // append the domain again to rebuild the jid

                                    contact = ChatContactManager.getInstance().getContactById(jid);

                                    if (contact == null)
                                        contact = ChatContactManager.getInstance().getPhoneContact(phoneId);

                                }

                                // The last fallback copies name, id and phone number from the
                                // JSON, with "" for any missing key, so every non-null JSON entry
                                // yields a Contact.
                                if (contact == null)
                                {
                                    contact = new Contact();
                                    contact.setName(contactJson.optString("name"));
                                    contact.setId(contactJson.optString("id"));
                                    contact.setPhoneNumber(contactJson.optString("phoneNumber"));
                                }

                                // resolve the jid from the phone number when the contact has no id
                                if (contact.getId() == null || contact.getId().isEmpty())
                                {
                                    // The id is filled only when the number is non-empty and Core
                                    // maps it to a non-empty username; otherwise the contact keeps
                                    // its empty id.
                                    String phoneNumber = contact.getPhoneNumber();
                                    Logger2.error(TAG, "contact phoneNumber=" + phoneNumber);
                                    if (phoneNumber != null && !phoneNumber.isEmpty())
                                    {
                                        String username = Core.INSTANCE.getUsernameWithPhoneNumber(phoneNumber);
                                        Logger2.error(TAG, "contact username=" + username);
                                        if (username != null && !username.isEmpty())
                                        {
                                            jid = Core.INSTANCE.usernameToJid(username);
                                            contact.setId(jid);
                                        }
                                    }
                                }
                            }

                            contacts.add(contact);
                        }
                    }
                }

                // Both listeners may be set; the Contact list is delivered before the JSON array.
                if (selectionListener != null)
                    selectionListener.onContactsSelected(contacts);

                if (jsonSelectionListener != null)
                    jsonSelectionListener.onJsonArray(result);

                if (closeOnDone)
                {
                    setNavigationFlag(true);
                }
            }
        });

        addView(nextButton);
        // Hidden until the first pick; updateLayoutParams then sizes and places the bar, the empty
        // message, the list and the button.
        nextButton.hide();
        updateLayoutParams();

        // Only SYNC is registered here; the other two notifications handled below are registered
        // in viewWillAppear.
        NotificationHub.addListener("SYNC", this);
    }

    @Override
    public void onSearchSubmit(boolean actionClose)
    {
        if (actionClose)
        {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        }
        else
        {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    /**
     * Only enqueueing is synchronized; the query runs later on the contacts queue, where filterStr
     * is stored as contactsSource. The results are then posted to the main thread and applied with
     * the recycled view pool cleared. Passing null (as setContactsSource does) records a null
     * source.
     */
    public synchronized void setContactsSourceAsync(boolean resetList, String filterStr)
    {

        QueueRegistry.readContactsQueue.execute(new Runnable(){
            @Override
            public void run(){
                contactsSource = filterStr;

                ArrayList<String> selectedItemsKeys = null;

                // The keys are copied so the worker thread passes a snapshot of the selection
                // rather than the live map; the query excludes these keys.
                if (selectedItems != null)
                    selectedItemsKeys = new ArrayList<String>(selectedItems.keySet());

                final ArrayList<JSONObject> unlinkedContacts = DatabaseHub.goChatContactRepository.getUnlinkedContactsExcept(filterStr, selectedItemsKeys);

                Logger2.error(TAG, "setContactsSource");

                Logger2.error(TAG, "isAnimating=" + recyclerView.isAnimating());

                postToMainThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        // contactList and the adapter's items become the same list object.
                        contactList = unlinkedContacts;

                        adapter.setItems(contactList);

                        notifyAdapterChanged(true);
                    }
                });
            }
        });
    }

    /**
     * A full redraw that keeps the recycled view pool, unlike notifyAdapterChanged(true).
     */
    protected void refreshAdapter()
    {
        notifyAdapterChanged(false);
    }

    /**
     * Each call installs new params with top = navBarTop + 151 dp. For example, with a nav bar top
     * of 24 px at density 2 the list starts at 24 + 302 = 326 px.
     */
    public void setListTopForSelection()
    {
        int top = getNavBarTop() + dpToPx(151);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = top;
        recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * Places the list at navBarTop + 56 dp (168 px at density 3 with a zero nav bar top) and
     * reapplies the themed background.
     */
    public void setListTopMargin()
    {
        int top = getNavBarTop();

        int height = dpToPx(56);
        top += height;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = top;
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    /**
     * Shows or hides the tab bar only while this screen is the navigation's current view.
     */
    protected void setNavigationVisible(boolean isVisible)
    {
        if (mNavigationView != null)
        {
            final BaseView currentView = mNavigationView.getCurrentView();
            if (currentView instanceof ContactsView)
            {
                if (isVisible)
                    mNavigationView.showTabBar();
                else
                    mNavigationView.hideTabBar();
            }
        }
    }

    /**
     * Does nothing when the JSON cannot be mapped to a Contact. Otherwise it builds a localized
     * message and opens the block dialog for that contact with view as its host.
     */
    protected void showUnblockPrompt(JSONObject contactObj, ContactsView view)
    {
        Contact contact = ContactMapper.contactFromJson(contactObj);
        if (contact != null)
        {
            String jid = contact.getId();
            String name = contact.getName();
            // An empty name, or one equal to the raw jid, is swapped for the display name the
            // contact manager has for that id.
            if (StringHelper.isNullOrEmptyString(name) || name.equals(jid))
                name = ChatContactManager.getInstance().getDisplayNameById(jid);

            String msg = localize("unblock_to_add_group");
            // The message key depends on the runtime type of view: BroadcastView and ChatView2 get
            // their own texts, and any other view gets the group text.
            if (view instanceof BroadcastView)
                msg = localize("unblock_to_add_broadcast");
            else if (view instanceof ChatView2)
                msg = localize("unblock_to_send_message");

            msg = msg.replace("$contactName", name);

            ChatActionController.getInstance().showBlockDialogFor(contact, true, view,
            null, msg);
        }
    }

    @Override
    public void setSearchActive(boolean hasFocus)
    {
        if (mNavigationView != null)
        {
            final BaseView currentView = mNavigationView.getCurrentView();
            if (currentView instanceof ContactsView)
            {
                if (hasFocus)
                    mNavigationView.hideTabBar();
                else
                    mNavigationView.showTabBar();
            }
        }
    }

    @Override
    public void onContactDeselected(JSONObject obj)
    {
        refreshAdapter();
        if (obj != null && selectedItems != null)
        {
            String addr = obj.optString(obj.has("mobileNumber") ? "mobileNumber" : "phoneNumber");
            if (addr == null || addr.isEmpty())
                addr = obj.optString("id");

            if (selectedItems.containsKey(addr))
                selectedItems.remove(addr);

            // Emptying the selection from the bar hides the check boxes and the next button, just
            // as unpicking the last row does.
            if (selectedItems.size() == 0)
            {
                adapter.selectable = false;
                refreshAdapter();
                nextButton.hide();
            }
        }
    }

    /**
     * Adds the delta to the current top margins of both the selection bar and the list by changing
     * their existing LayoutParams objects; the new margins take effect when the views are next
     * laid out.
     */
    public void shiftTopMargin(int topMargin)
    {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedBar.getLayoutParams();
        FrameLayout.LayoutParams recyclerLayoutParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        int recyclerViewTopMargin = recyclerLayoutParams.topMargin + topMargin;
        recyclerLayoutParams.topMargin = recyclerViewTopMargin;
        int setTopMargin = layoutParams.topMargin + topMargin;
        layoutParams.topMargin = setTopMargin;
    }

    /**
     * Searches contactList in memory. Only entries with a "displayName" are tested: the name is
     * compared in lower case, and the raw phoneNumber is tested against the lowercased pattern.
     * For example, "Ann" matches the display name "Joanna".
     */
    protected void filterContacts(String pattern)
    {
        ArrayList<JSONObject> filteredContacts = new ArrayList<>();

        // Null or empty text restores the full list, the list and bar views, and the tab bar;
        // setEmptyMessageVisible(true) hides the empty message.
        if (pattern == null || pattern.isEmpty())
        {
            recyclerView.setVisibility(VISIBLE);
            selectedBar.barView.setVisibility(VISIBLE);

            onSearchActiveChanged(false);

            setEmptyMessageVisible(true);

            adapter.setItems(contactList);
            refreshAdapter();

            setNavigationVisible(true);

            return;
        }

        onSearchActiveChanged(true);

        int size;

        if (contactList != null)
        {
            size = contactList.size();

            if (size > 0)
            {
                for (int i = 0; i < size; i++)
                {
                    JSONObject contact = contactList.get(i);
                    if (contact != null && contact.has("displayName"))
                    {
                        String name = contact.optString("displayName").toLowerCase();

                        pattern = pattern.toLowerCase();

                        String phoneNumber = contact.optString("phoneNumber");
                        String phoneNumberName = contact.optString("name").toLowerCase();
                        boolean phoneNumberMatch = phoneNumber != null && !phoneNumber.isEmpty()
                                ? phoneNumber.contains(pattern)
                                : false;

                        if (name.contains(pattern) || phoneNumberMatch)
                            filteredContacts.add(contact);
                    }
                }
            }
        }

        // Matches replace the adapter's items with a new list, so contactList stays whole for the
        // next query.
        if (filteredContacts.size() > 0)
        {
            adapter.setItems(filteredContacts);
            refreshAdapter();
            setEmptyMessageVisible(true);
            setNavigationVisible(false);

            recyclerView.setVisibility(VISIBLE);
        }
        else
        {
            // With no matches, the adapter still gets the full list, but the list view is hidden
            // and the not-found text (with "$text" replaced by the query) is shown instead.
            adapter.setItems(contactList);
            refreshAdapter();

            setEmptyMessageVisible(false);

            String resultsNotFound = ThemeHelper.getString("results_not_found");
            resultsNotFound = resultsNotFound.replace("$text", pattern);
            emptyMessageView.setText(resultsNotFound);
            recyclerView.setVisibility(GONE);

            // When nothing is picked, the bar's view is hidden too, so only the empty message
            // remains below the nav bar.
            if (selectedBar.items.size() == 0)
            {
                selectedBar.setBarVisible(true);
                selectedBar.barView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        if (mNavigationView != null && !mNavigationView.attachmentPopup.isHidden())
        {
            mNavigationView.attachmentPopup.hide();
            mNavigationView.hideSearchView();

            return true;
        }

        setNavigationFlag(true);

        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only an undefined night mode triggers a new layout; an explicit day or night value
        // returns before updateLayoutParams.
        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode)
        {
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_YES:
                return;
            default:
                updateLayoutParams();
                break;
        }
    }


    @Override
    public void onQueryChanged(String text)
    {
        filterContacts(text);
    }

    @Override
    public void onNavBarClick(int index, JSONObject data)
    {
        super.onNavBarClick(index, data);

        if (index == 1) // select users from contacts
        {
            if (selectionListener != null)
            {
                List<Contact> contactsList = new ArrayList<>();

                // Unlike the next button, this path skips ContactMapper and the username lookup,
                // and it does not call jsonSelectionListener; the id-or-phone lookup and JSON
                // fallback are the same.
                if (selectedItems != null && selectedItems.size() > 0)
                {
                    for (String key : selectedItems.keySet())
                    {
                        JSONObject contactJson = selectedItems.get(key);
                        if (contactJson != null)
                        {
                            String jid = null;
                            if (contactJson.has("id"))
                                jid = contactJson.optString("id");
                            else if (contactJson.has("phoneNumber"))
                                jid = contactJson.optString("phoneNumber").replace("+", "").replace(" ", "");

                            Contact contact = null;
                            if (jid != null && jid.contains(ThemeHelper.xmppDomainName))
                                contact = ChatContactManager.getInstance().getContactById(jid);
                            else if (jid != null)
                            {
                                String phoneId = jid.replace("@" + ThemeHelper.xmppDomainName, "");
                                jid = phoneId.replace("@" + ThemeHelper.xmppDomainName, "");
                                // For example, "1555" is looked up as "1555@" plus the domain,
                                // then as a phone contact "1555".
                                jid = jid + "@" + ThemeHelper.xmppDomainName; // append the domain again to rebuild the jid

                                contact = ChatContactManager.getInstance().getContactById(jid);

                                if (contact == null)
                                    contact = ChatContactManager.getInstance().getPhoneContact(phoneId);

                            }

                            if (contact == null)
                            {
                                contact = new Contact();
                                contact.setName(contactJson.optString("name"));
                                contact.setId(contactJson.optString("id"));
                                contact.setPhoneNumber(contactJson.optString("phoneNumber"));
                            }

                            contactsList.add(contact);
                        }
                    }
                }

                selectionListener.onContactsSelected(contactsList);
                setNavigationFlag(true); // back
            }
        }
        else
            if (index == 3) // search contact
            {
                // Opens search with this view as listener, focuses the field, asks for the
                // keyboard and shows the attachment popup, which onBackPressed later closes.
                mNavigationView.showSearchViewWithListener(this);
                mNavigationView.navBar.searchBar.searchField.requestFocus();

                NotificationHub.notifyEvent("SHOW_KEYBOARD");

                mNavigationView.attachmentPopup.show();
            }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        applySearchText();
    }

    protected void applySearchText()
    {
        // Reads the nav bar's search field directly, so a navigation view must be attached.
        Editable editText = mNavigationView.navBar.searchBar.searchField.getText();

        String filterStr = editText.toString();

        filterContacts(filterStr);
    }

    @Override
    public void onSearchBack()
    {

    }

    @Override
    public void onPanelStateChanged(int state)
    {
        if (state == 0)
            setListTopMargin();
    }

    @Override
    public void onNotification(final String name, final Object object)
    {
        super.onNotification(name, object);

        postToMainThread(() -> {
            handleNotification(name);
        });
    }

    private void handleNotification(String name)
    {

        // SYNC and NOTIFY_CONTACTS_READY share one path: the subclass hook, a reload that clears
        // recycled views, then the loader is hidden. Blocked-contact updates only redraw rows.
        // Other names are ignored.
        switch (name)
        {
            case "SYNC":
            case "NOTIFY_CONTACTS_READY":
            {
                Logger2.error(TAG, "NOTIFY_CONTACTS_READY");
                onSyncComplete();
                reloadContactsAsync(true, true);
                LoaderPopupView.getInstance().hide();
            }
            break;
            case "BLOCKED_CONTACTS_UPDATED":
            {
                Logger2.error(TAG, "BLOCKED_CONTACTS_UPDATED");
                notifyAdapterChanged(true);
            }
            break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        clearSelection();
        selectedBar.refresh();
        setListTopMargin();
    }

    @Override
    public void onThemeChanged(String themeName)
    {
        super.onThemeChanged(themeName);

        if (mNavigationView != null)
        {
            mNavigationView.showBackButton();
        }

        titleColor = getColor("navigation_title");
        resetAdapter();
        emptyMessageView.setTextColor(getColor("text_color"));
        selectedBar.onThemeChanged(themeName);
        recyclerView.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    /**
     * Keeps the check box mode and current contactList across the swap. If contactList is null,
     * the new adapter stays empty and selectable stays false.
     */
    private void resetAdapter()
    {
        boolean isSelectable = adapter.selectable;
        setupAdapter();
        if (contactList != null)
        {
            adapter.selectable = isSelectable;
            adapter.items = contactList;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    /**
     * Every picked JSON gets "isChecked" false before the map is emptied, so rows redraw unticked
     * once check boxes are turned off.
     */
    public void clearSelection()
    {
        for (String key : selectedItems.keySet())
            JsonUtils.putObject(selectedItems.get(key), "isChecked", false);

        selectedItems.clear();
        adapter.selectable = false;
        refreshAdapter();
    }

    /**
     * The flag is inverted: true hides the empty message and false shows it.
     */
    public void setEmptyMessageVisible(Boolean flag)
    {
       if (flag)
            emptyMessageView.setVisibility(GONE);
        else
            emptyMessageView.setVisibility(VISIBLE);
    }

    /**
     * Runs an unfiltered query through setContactsSourceAsync with a null filter, which also sets
     * contactsSource to null.
     */
    protected void reloadContacts()
    {
        setContactsSource(true);
    }



    protected void loadContactsOnly(boolean reset)
    {
        reloadContactsAsync(reset, false);
    }

    /**
     * Hook for subclasses, called on sync or contacts-ready before the reload; empty here.
     */
    protected void onSyncComplete()
    {

    }

    /**
     * Hook for subclasses, called with true when a non-empty query starts filtering and false when
     * the query is cleared.
     */
    protected void onSearchActiveChanged(boolean active)
    {

    }

    /**
     * Returns at once before initContext has created the adapter. hideAdapter is passed on and
     * becomes the reset flag of notifyAdapterChanged.
     */
    protected void reloadContactsAsync(boolean reset, boolean hideAdapter)
    {
        if (adapter == null)
            return;

        QueueRegistry.readContactsQueue.execute(() -> loadContacts(hideAdapter));

    }

    /**
     * Runs on the contacts queue. The id filter comes from contactsById keys when there are any,
     * else from contactsSource, else it stays empty.
     */
    private void loadContacts(boolean hideAdapter)
    {
        String ids = "";

        if (contactsById != null && contactsById.size() > 0)
        {
            for (String key : contactsById.keySet())
            {
                if (key == null)
                    continue;

                // Null keys and keys empty after stripping are skipped. If two keys strip to a and
                // b, ids becomes "'a','b'".
                key = MessageHelper.stripDomain(key);

                if (!key.isEmpty())
                {
                    if (ids.isEmpty())
                        ids = "'" + key + "'";
                    else
                        ids += ",'" + key + "'";
                }
            }
        }
        else
        {
            if (contactsSource != null && !contactsSource.isEmpty())
                ids = contactsSource;
        }

        ArrayList<String> selectedItemsKeys = null;

        if (selectedItems != null)
            selectedItemsKeys = new ArrayList<String>(selectedItems.keySet());


        // contactList is replaced here on the worker thread, while the adapter gets the new list
        // only in the posted step on the main thread.
        contactList = DatabaseHub.goChatContactRepository.getUnlinkedContactsExcept(ids, selectedItemsKeys);

        postToMainThread(() -> applyContactsResult(hideAdapter));
    }

    public synchronized void setContactsSource(boolean clear)
    {
        setContactsSourceAsync(clear, null);
    }

    /**
     * With reset true, the recycled view pool is emptied so rows are rebuilt from new holders;
     * either way all rows are redrawn.
     */
    protected void notifyAdapterChanged(boolean reset)
    {
        Logger2.error(TAG, "refreshContactsAdapter");
        if (recyclerView != null)
        {
            Logger2.error(TAG, "isAnimating=" + recyclerView.isAnimating());
            if (reset)
            {
                Logger2.error(TAG, "clearing recycler");
                recyclerView.getRecycledViewPool().clear();
            }
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void applyContactsResult(boolean hideAdapter)
    {
        adapter.setItems(contactList);
        notifyAdapterChanged(hideAdapter);
    }

    @Override
    public void viewWillAppear(Boolean reset)
    {
        super.viewWillAppear(reset);

        setEmptyMessageVisible(true);

        mNavigationView.hideAllBars();

        mNavigationView.showBackButton();

        mNavigationView.showSearchButtonAt(dpToPx(8));

        if (viewTitle != null && !viewTitle.isEmpty())
            mNavigationView.setTitleWithFlag(viewTitle, true);
        else
            mNavigationView.setTitleWithFlag(localize("contact_to_send"), true);

        if (PermissionsManager.getInstance().hasContactsPermission())
            loadContactsOnly(true);
        else
            NotificationHub.notifyEvent("REQUEST_CONTACTS_PERMISSION");


        // On reset with permission granted, two loads are enqueued: loadContactsOnly above and
        // reloadContacts here.
        if (reset)
        {
            selectedBar.items.clear();
            selectedBar.adapter.notifyDataSetChanged();
            reloadContacts();
            // clearSelection runs on the old map before it is replaced, so the old JSON objects
            // lose "isChecked" too.
            clearSelection();
            nextButton.hide();
            selectedItems = new HashMap<>();
            setListTopMargin();
        }

        // Registered on every appearance, in addition to the SYNC listener added in initContext.
        NotificationHub.addListener("BLOCKED_CONTACTS_UPDATED", this);
        NotificationHub.addListener("NOTIFY_CONTACTS_READY", this);
    }

    @Override
    public void viewWillDisappear(Boolean isClose)
    {
        super.viewWillDisappear(isClose);

        ChatActionController.getInstance().closeHost(getContext());
    }

    public void updateLayoutParams()
    {
        // The selection bar sits at navBarTop + 56 dp. The next button is 75 dp square with 15 dp
        // margins at the bottom end; at density 2 that is 150 px with 30 px margins.
        int top = getNavBarTop();

        int size = dpToPx(75);
        int marginSize = dpToPx(15);

        int height = dpToPx(56);
        top += height;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, top, 0, 0);
        selectedBar.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(20));
        layoutParams1.gravity = Gravity.CENTER_VERTICAL;
        emptyMessageView.setLayoutParams(layoutParams1);
        setListTopMargin();

        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(size, size);
        buttonLayoutParams.setMarginEnd(marginSize);
        buttonLayoutParams.bottomMargin = marginSize;
        buttonLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        nextButton.setLayoutParams(buttonLayoutParams);
        nextButton.setIconSize(size, size, Gravity.CENTER);

    }

    /**
     * Used as the nav title by viewWillAppear; null or empty falls back to the localized
     * "contact_to_send".
     */
    public void setViewTitle(String text){
        viewTitle = text;
    }

    /**
     * Adapter over a shared list of contact and category JSON objects. Rows are typed by their
     * "type" field and given stable ids from their contact keys.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>
    {
        protected ArrayList<JSONObject> items;
        /**
         * When true, every contact row shows its check box; the view turns this on with the first
         * pick and off when the selection empties.
         */
        public boolean selectable = false;
        public final int TYPE_CONTACT = 0;
        public final int TYPE_CATEGORY = 1;

        public ContactsAdapter()
        {
            // With stable ids, getItemId below must return the same value for the same contact
            // across refreshes.
            setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position)
        {

            // Out-of-range positions and empty lists bind nothing, leaving the holder's previous
            // content.
            if (items != null && items.size() > 0 && position >= 0 && position < items.size())
            {
                JSONObject data = items.get(position);

                if (getItemViewType(position) == TYPE_CATEGORY)
                {
                    holder.categoryCell.setData(data);
                }
                else
                {
                    holder.contactCell.setData(data);
                    holder.contactCell.setCheckVisible(selectable);
                }
            }
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Category rows get a CategoryCell; both branches of the ternary below create a
            // ContactCell2.
            if (viewType == TYPE_CATEGORY)
            {
                final CategoryCell category = new CategoryCell(getContext());
                return new ContactViewHolder(category);
            }

            final ContactCell2 cell = viewType == TYPE_CONTACT ? new ContactCell2(parent.getContext())
                    : new ContactCell2(parent.getContext());
            // The colour is applied only when the cell is created, which is why a theme change
            // rebuilds the adapter.
            cell.setSubtitleColor(titleColor);
            return new ContactViewHolder(cell);
        }

        /**
         * Keeps the given list by reference; callers must call a notify method to redraw.
         */
        public synchronized void setItems(ArrayList<JSONObject> items)
        {
            this.items = items;
        }

        @Override
        public int getItemCount()
        {
            if (items == null)
                return 0;

            return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            // The id comes from the hash of "contactPhoneId", else the hash of the id with its
            // domain stripped, else the position itself.
            JSONObject item = null;

            if (items == null || position < 0 || position >= items.size())
                return position;

            try
            {
                item = items.get(position);
            }
            catch (Exception e)
            {
                DebugLog.logError(e);
            }

            if (item != null)
            {
                String idContact = item.optString("contactPhoneId");
                String addr = MessageHelper.stripDomain(item.optString("id"));

                if (!idContact.isEmpty())
                    return idContact.hashCode();
                else if (addr != null && !addr.isEmpty())
                    return addr.hashCode();
            }

            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            JSONObject item = null;

            // Positions past the end are treated as contacts; a negative one makes get throw,
            // which is logged, and it also ends up as a contact.
            if (items == null || position >= items.size())
                return TYPE_CONTACT;

            try
            {
                item = items.get(position);
            }
            catch (Exception e)
            {
                DebugLog.logError(e);
            }

            // Only an item whose "type" is exactly "category_cell" becomes a category row.
            if (item != null && item.optString("type").equals("category_cell"))
            {
                return TYPE_CATEGORY;
            }

            return TYPE_CONTACT;
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder
        {
            public CategoryCell categoryCell;
            public ContactCell2 contactCell;

            /**
             * Exactly one of the two cell fields is set, based on the view's class; the other
             * stays null.
             */
            ContactViewHolder(View itemView)
            {
                super(itemView);

                if (itemView instanceof ContactCell2)
                {
                    contactCell = (ContactCell2) itemView;
                }
                else
                {
                    categoryCell = (CategoryCell) itemView;
                }
            }
        }
    }

    /**
     * Section header row with a title and top and bottom separators; the top spacing depends on
     * the section's position.
     */
    public class CategoryCell extends BaseView
    {

        private TextView titleText;
        private View topSeparator;
        private View bottomSeparator;

        public CategoryCell(@NonNull Context context)
        {
            super(context);
        }

        @Override
        protected void initContext(Context context)
        {
            // Builds a 30 dp title line, a top separator placed later by setData, and a bottom
            // separator pinned to the cell's bottom edge.
            super.initContext(context);

            titleText = new TextView(context);
            applyFont(titleText, Typeface.NORMAL, 12, getColor("about_color"));
            addView(titleText);

            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(30));
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            titleText.setLayoutParams(params);
            titleText.setPaddingRelative(dpToPx(16), 0, 0, 0);
            titleText.setBackgroundColor(getColor("background_color"));

            topSeparator = new View(context);
            topSeparator.setBackgroundColor(getColor("contact_separator"));
            addView(topSeparator);

            bottomSeparator = new View(context);
            bottomSeparator.setBackgroundColor(getColor("contact_separator"));
            FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            separatorParams.gravity = Gravity.BOTTOM;
            bottomSeparator.setLayoutParams(separatorParams);

            addView(bottomSeparator);

            setBackgroundColor(getColor("category_background"));
        }

        @Override
        public void setData(JSONObject data)
        {
            super.setData(data);

            String title = data.optString("category_text");
            titleText.setText(title);

            // A missing "category_position" stays -1 and is laid out like any non-first section.
            int position = -1;
            if (data.has("category_position"))
                position = data.optInt("category_position");

            FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            separatorParams.gravity = Gravity.TOP;

            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(30));
            textParams.gravity = Gravity.START;

            // Sections other than position 0 get 24 dp above the title, with the top separator
            // drawn at that 24 dp line. Position 0 has no gap, and its separator height is 0.
            if (position != 0)
            {
                textParams.topMargin = dpToPx(24);
                separatorParams.topMargin = dpToPx(24);
                separatorParams.height = getSeparatorHeight();

            }
            else
            {
                separatorParams.height = 0;
                textParams.topMargin = 0;
            }

            topSeparator.setLayoutParams(separatorParams);
            titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            titleText.setLayoutParams(textParams);
        }
    }

    /**
     * Receives the resolved Contact list when the selection is finished, from the next button or
     * from nav bar index 1.
     */
    public interface ContactsSelectionListener
    {
        void onContactsSelected(List<Contact> contactsList);
    }
}
