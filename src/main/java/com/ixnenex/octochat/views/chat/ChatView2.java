/*
 * Builds a selectable list of the user's chats for sharing, with frequently contacted, recent and
 * other-contacts sections. A refresh either reuses the cached contactList or, when it is empty or
 * forced, reloads on the contacts queue. A reload turns each loaded chat into a JSON cell, adds
 * category header cells and contacts that have no chat, then posts the list to the main thread
 * through ContactsRefreshRunnable, which caches it. onSyncComplete clears the cache so the next
 * refresh reloads. The "done" nav bar item turns the selected cells back into Contact objects for
 * selectionListener.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.util.CommonUtils;
import app.json.JsonUtils;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatView2 extends ContactsView
{
    private static final String TAG3 = ChatView2.class.getSimpleName();

    /**
     * Kept so viewWillAppear can reapply it; setTitle may run before the navigation view exists.
     */
    private String title;
    private final boolean enabled = true;

    public ChatView2(@NonNull Context context)
    {
        super(context);
    }

    /**
     * frequentChatsIds is a JSON object keyed by chat id: a key's presence puts that chat in the
     * frequent section instead of the recent one. With frequent chats F1 and F2 and recent chats
     * R1 and R2, the posted list is [frequent header (0), F1, F2, recent header (1), R1, R2 sorted
     * by name, other header (2), unlinked contacts...]. With no frequent chats it is [recent
     * header (0), recents..., other header (1), unlinked...].
     */
    private void buildContactCells(JSONObject frequentChatsIds, List chats)
    {

        ArrayList recentContacts = new ArrayList<>();
        ArrayList frequentContacts = new ArrayList<>();
        JSONObject phoneContacts = new JSONObject();
        // Comma-separated, SQL-quoted ids of the person chats listed here, handed to the
        // unlinked-contacts query.
        String ids = "";
        if (chats != null && chats.size() > 0)
        {
            int chatCount = chats.size();
            // One ChatModel is reused for every chat by swapping mChat, so each value it yields
            // must be read before the next iteration.
            ChatModel chatModel = new ChatModel();
            for(int i=0;i < chatCount;++i)
            {
                AChat chat = (AChat)chats.get(i);

                String chatId = chat.getId();
                String displayName = null;
                String status = null;
                String picUrl = null;
                boolean isVip = false;
                int placeHolder = 0;

                chatModel.mChat = chat;
                ChatModel.ChatType type = chatModel.getChatType();
                JSONObject chatObject = new JSONObject();
                // Default icon for the chat type; the branches below may replace it.
                placeHolder = ThemeHelper.getChatTypeIcon(type);
                if (type == ChatModel.ChatType.CHANNEL)
                {
                    // Only channels the user administers or owns are offered; others are skipped
                    // entirely.
                    if (!chatModel.isAdminOrOwner())
                        continue;
                    String channelType = ((ChannelChat)chatModel.mChat).getChannelType();
                    // Channel type "0" or "1" gets the official icon, "2" the business icon, and
                    // any other value or null keeps the default.
                    if (channelType != null && (channelType.equals("0") || channelType.equals("1")))
                        placeHolder = ThemeHelper.getThemedIcon("gochat_official");
                    else if (channelType != null && channelType.equals("2"))
                        placeHolder = ThemeHelper.getThemedIcon("business_channel_placeholder");

                    displayName = chatModel.getSenderName();
                    picUrl = ((ChannelChat)chatModel.mChat).getPictureUrl();
                    // For channels the status line shows the shareable channel URL instead of a
                    // presentation text.
                    status = ServiceManager.getInstance().syncManager.getChannelShareUrl(((ChannelChat) chatModel.mChat).getChannelLink());
                }
                else if (type == ChatModel.ChatType.PERSON)
                {
                    placeHolder = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
                    String phoneNumber = CommonUtils.normalizeContact(chatId);

                    Contact contact = null;
                    // Display name comes from the stored contact first; a null or empty name falls
                    // back to a directory lookup by the normalized number.
                    contact = ContactManager.INSTANCE.getRealContact(chatId);
                    if (contact != null && contact.getName() != null)
                        displayName = contact.getName();

                    if (displayName == null || displayName.isEmpty())
                        displayName = ChatContactManager.getInstance().getDisplayNameFromDirectory(phoneNumber);

                    if (contact != null)
                    {
                        if (contact.getPictureUrl() != null)
                            picUrl = contact.getPictureUrl();
                        if (contact.getPresentationSentence() != null)
                            status = contact.getPresentationSentence();
                        isVip = contact.isVip();
                    }
                    JsonUtils.putString(chatObject, "phoneNumber", phoneNumber);
                    JsonUtils.putJsonObject (phoneContacts, phoneNumber, chatObject);

                    // If stripDomain yields 123 and then 456 for two person chats, ids grows from
                    // '123' to '123','456'.
                    String standardId = quoteSqlLiteral(MessageHelper.stripDomain(chatId));
                    if (ids.isEmpty())
                        ids = standardId;
                    else
                        ids = ids.concat("," + standardId);
                }
                else
                {
                    placeHolder = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.GROUP);
                    displayName = chat.getTitle();
                    picUrl = chat.getPictureUrl();
                    status = chatModel.getParticipantsNames();
                    // A group the user has left stays listed but is marked disabled, with a
                    // localized notice as its status.
                    if (type == ChatModel.ChatType.GROUP && !chatModel.isParticipant())
                    {
                        status = localize("no_longer_participant");
                        JsonUtils.putObject(chatObject, "disable", true);
                    }

                    if (type == ChatModel.ChatType.BROADCAST)
                        JsonUtils.putObject(chatObject, "isBroadcast", true);
                    JsonUtils.putObject(chatObject, "isGroupOrBroadcast", true);
                }
                JsonUtils.putString(chatObject, "displayName", displayName);
                JsonUtils.putString(chatObject, "status", status);
                JsonUtils.putString(chatObject, "picture", picUrl);
                JsonUtils.putInt(chatObject, "placeHolder", placeHolder);
                JsonUtils.putString(chatObject, "id", chatId);
                JsonUtils.putObject(chatObject, "isVip", isVip );

                // Chats missing from the frequent map go to the recent section, including every
                // skipped-free chat when the map is empty.
                if (frequentChatsIds.has(chatId))
                {
                    frequentContacts.add(chatObject);
                }
                else
                {
                    recentContacts.add(chatObject);
                }

            }
        }

        // Sorted before any header is inserted, so the headers keep their fixed positions and
        // frequent chats keep load order.
        ChatContactManager.getInstance().sortByDisplayName(recentContacts);

        JSONObject recentChats = new JSONObject();
        JsonUtils.putString(recentChats, "type", "category_cell");
        JsonUtils.putString(recentChats, "category_id", "recent_chats");
        JsonUtils.putString(recentChats, "category_text", localize("recent_chats"));
        JsonUtils.putInt(recentChats, "category_position", 0);
        // The recent header is pushed to the front after sorting.
        recentContacts.add(0,recentChats);

        JSONObject otherContacts = new JSONObject();
        JsonUtils.putString(otherContacts, "type", "category_cell");
        JsonUtils.putString(otherContacts, "category_id", "other_contacts");
        JsonUtils.putString(otherContacts, "category_text", localize("other_contacts"));
        JsonUtils.putInt(otherContacts, "category_position", 1);

        // When frequent chats exist, their header takes position 0 and the recent and other
        // headers move to 1 and 2; the frequent cells and then their header are inserted at index
        // 0, which puts the header first.
        if (frequentContacts.size() > 0)
        {
            JSONObject frequentChats = new JSONObject();
            JsonUtils.putString(frequentChats, "type", "category_cell");
            JsonUtils.putString(frequentChats, "category_id", "frequently_contacted");
            JsonUtils.putString(frequentChats, "category_text", localize("frequently_contacted"));
            JsonUtils.putInt(frequentChats, "category_position", 0);
            JsonUtils.putInt(recentChats, "category_position", 1);
            JsonUtils.putInt(otherContacts, "category_position", 2);
            recentContacts.addAll(0, frequentContacts);
            recentContacts.add(0, frequentChats);
        }
        recentContacts.add(otherContacts);

        // Stays null when nothing is selected; otherwise holds the keys of selectedItems.
        ArrayList<String> selection = null;
        if (selectedItems != null )
        {
            selection = new ArrayList<String>(selectedItems.keySet());
        }

        // Receives the quoted ids of the person chats above and the selected keys; a null or empty
        // result adds nothing after the other-contacts header.
        ArrayList<JSONObject> contactsWithNoChat = DatabaseHub.goChatContactRepository.getUnlinkedContactsExcept(ids, selection);
        if (contactsWithNoChat != null && contactsWithNoChat.size() > 0)
        {
            recentContacts.addAll(contactsWithNoChat);
        }

        // The adapter is updated only on the main thread; the runnable also caches the list in
        // contactList.
        postToMainThread(new ContactsRefreshRunnable(this, recentContacts));
    }

    /**
     * Wraps a value in single quotes and doubles any quote inside it, so O'Neil becomes 'O''Neil';
     * null becomes ''.
     */
    private static String quoteSqlLiteral(String value)
    {
        String text = value == null ? "" : value;
        return "'" + text.replace("'", "''") + "'";
    }

    private void loadContacts()
    {
        // The frequent map is read before the chats load, and the callback captures it.
        JSONObject frequentChatsIds = ChatManager.getInstance().getFrequentChatsJson();

        ChatManager.getInstance().loadChats(chats -> buildContactCells(frequentChatsIds, chats));
    }

    @Override
    protected void reloadContactsAsync(boolean forceReload, boolean localOnly)
    {
        refreshContacts(forceReload);
    }

    @Override
    public void setContactsSource(boolean forceReload)
    {
        refreshContacts(forceReload);
    }

    private void refreshContacts(boolean force)
    {
        // A null cache, for example after onSyncComplete, forces a reload even when force is
        // false.
        if (contactList == null || force)
        {
            QueueRegistry.readContactsQueue.execute(this::reloadContacts2);
        }
        else
        {
            // Without a reload the cached list is pushed to the adapter again on the main thread.
            postToMainThread(new Runnable()
            {
                public void run()
                {
                    adapter.setItems(contactList);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void reloadContacts2()
    {
        loadContacts();
    }

    @Override
    protected void onSyncComplete()
    {
        // Dropping the cache makes the next refresh rebuild the list from current data.
        contactList = null;
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
    }

    @Override
    public void onNavBarClick(int itemIndex, JSONObject menuItem)
    {
        switch (itemIndex)
        {
            case 0:
            {
                setNavigationFlag(true);
                break;
            }
            // Only acts when a selectionListener is set; without one the tap does nothing.
            case 1:
            {
                if (selectionListener != null)
                {
                    List<Contact> selectedContacts = new ArrayList<>();
                    if (selectedItems != null && selectedItems.size() > 0)
                    {
                        for (String id : selectedItems.keySet())
                        {
                            JSONObject item = selectedItems.get(id);
                            if (item != null)
                            {
                                String contactId = null;
                                // Group and broadcast cells become a bare Contact holding only the
                                // id and the group flag, with no lookup.
                                if (item.has("id") && item.has("isGroupOrBroadcast") && item.optBoolean("isGroupOrBroadcast"))
                                {
                                    Contact contact = new Contact();
                                    contact.setId( item.optString("id"));
                                    contact.setIsGroupContact(true);
                                    selectedContacts.add(contact);
                                    continue;
                                }
                                else if (item.has("id"))
                                {
                                    contactId = item.optString("id");
                                }
                                else if (item.has("phoneNumber"))
                                {
                                    // Cells without an id fall back to the phone number with "+"
                                    // and spaces removed, so "+33 6 12" becomes "33612".
                                    contactId = item.optString("phoneNumber").replace("+", "").replace(" ","");
                                }
                                Contact contact = null;
                                // Ids that already contain the XMPP domain are looked up as they
                                // are, then by normalized number.
                                if (contactId != null && contactId.contains(ThemeHelper.xmppDomainName))
                                {
                                    contact = ChatContactManager.getInstance().getContactById(contactId);
                                    if (contact == null)
                                    {
                                        contact = ChatContactManager.getInstance().getPhoneContact(CommonUtils.normalizeContact(contactId));
                                    }
                                }
                                else if (contactId != null)
                                {
                                    // Bare numbers get the domain appended, so "33612" is looked
                                    // up as "33612@" plus the domain, then by the plain number.
                                    String phoneNumber = contactId.replace("@" + ThemeHelper.xmppDomainName, "");
                                    contactId = phoneNumber.replace("@" + ThemeHelper.xmppDomainName, "");
                                    contactId = contactId.concat("@" + ThemeHelper.xmppDomainName);

                                    contact = ChatContactManager.getInstance().getContactById(contactId);
                                    if (contact == null)
                                    {
                                        contact = ChatContactManager.getInstance().getPhoneContact(phoneNumber);
                                    }
                                }
                                String ident = CommonUtils.normalizeContact(contactId);
                                // The last fallback runs only when the normalized id looks like a
                                // phone number; items that still resolve to nothing are left out
                                // of the result.
                                if (contact == null && CommonUtils.isPhoneLike(ident))
                                {
                                    contact = ContactManager.INSTANCE.getContactFromId(contactId);
                                }
                                if (contact != null)
                                {
                                    selectedContacts.add(contact);
                                }
                            }
                        }
                    }
                    // Called even when nothing was selected, with an empty list.
                    selectionListener.onContactsSelected(selectedContacts);
                    setNavigationFlag(true);
                }
            }
            break;
            case 2:
                break;
            case 3:
            {
                // Opens search with this view as listener, focuses the field, asks for the
                // keyboard and shows the attachment popup.
                mNavigationView.showSearchViewWithListener(this);
                mNavigationView.navBar.searchBar.searchField.requestFocus();
                NotificationHub.notifyEvent("SHOW_KEYBOARD");
                mNavigationView.attachmentPopup.show();
                break;
            }

        }
    }

    public void setTitle(String title)
    {
        this.title = title;
        if (mNavigationView != null)
            mNavigationView.setTitleWithFlag(title, true);
    }

    @Override
    public void viewWillAppear(Boolean animated)
    {
        super.viewWillAppear(animated);
        // A null or empty title shows the localized "share_with" text.
        if (title != null && !title.isEmpty())
        {
            mNavigationView.setTitleWithFlag(title, true);
        }
        else
        {
            mNavigationView.setTitleWithFlag(localize("share_with"), true);
        }
    }
}
