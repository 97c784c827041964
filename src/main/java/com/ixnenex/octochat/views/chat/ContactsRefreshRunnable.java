/*
 * Main-thread task that stores a freshly built list as the view's cached contactList and hands it
 * to the adapter, so later non-forced refreshes reuse it.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.octochat.views.contacts.ContactsView;

import java.util.ArrayList;

class ContactsRefreshRunnable implements Runnable
{
    final ChatView2 outer;
    final ArrayList contacts;

    public void run()
    {
        outer.contactList = contacts;
        outer.adapter.setItems(((ContactsView)outer).contactList);
        outer.adapter.notifyDataSetChanged();
    }

    ContactsRefreshRunnable(ChatView2 chatview2, ArrayList arraylist)
    {
        outer = chatview2;
        contacts = arraylist;

    }
}
