/*
 * Main-thread step of a contacts load: pushes the view's current itemList into its adapter and
 * redraws the list.
 */
package app.calling;

class MembersRefresher implements Runnable {
    final GroupCallContactsView contactsView;

    MembersRefresher(GroupCallContactsView contactsView) {
        this.contactsView = contactsView;
    }

    @Override
    public void run() {
        this.contactsView.adapter.setItems(this.contactsView.itemList);
        this.contactsView.adapter.notifyDataSetChanged();
    }
}
