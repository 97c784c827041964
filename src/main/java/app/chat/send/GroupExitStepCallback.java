/*
 * Records the leaveGroup result for one group: success adds the jid to the success list, failure
 * adds it to the empty list. Each time, it checks whether all groups are now accounted for.
 * Example with three groups: success, success, empty gives 2 + 1 = 3, so onListsLoaded gets an
 * empty exception list and one jid in the empty list.
 */
package app.chat.send;

import app.callback.CompletionCallback;

class GroupExitStepCallback implements CompletionCallback {
    final GroupExitCountingCallback counter;
    GroupExitStepCallback(GroupExitCountingCallback counter) {
        this.counter = counter;
    }
    @Override
    public void onSuccess() {

        counter.successList.add(counter.jid);
        if (counter.exitAll.callback != null) {

            // Only when every group succeeded does the caller get plain onSuccess instead of the
            // lists.
            if (counter.successList.size() == counter.size) {
                counter.exitAll.callback.onSuccess();
            } else if (counter.successList.size() + counter.emptyList.size() == counter.size) {
                counter.exitAll.callback.onListsLoaded(counter.exceptionlist, counter.emptyList);
            } else if (counter.emptyList.size() + counter.exceptionlist.size() + counter.successList.size() == counter.size) {
                counter.exitAll.callback.onListsLoaded(counter.exceptionlist, counter.emptyList);
            }
        }
    }

    @Override
    public void onError(int errorCode) {

        counter.emptyList.add(counter.jid);
        if (counter.exitAll.callback != null) {

            if (counter.successList.size() == counter.size) {
                counter.exitAll.callback.onSuccess();
            } else if (counter.successList.size() + counter.emptyList.size() == counter.size) {
                counter.exitAll.callback.onListsLoaded(counter.exceptionlist, counter.emptyList);
            } else if (counter.emptyList.size() + counter.exceptionlist.size() + counter.successList.size() == counter.size) {
                counter.exitAll.callback.onListsLoaded(counter.exceptionlist, counter.emptyList);
            }
        }
    }
}
