/*
 * Receives the result of exitGroup for one group jid. On success it goes on to leaveGroupSimple,
 * whose result GroupExitStepCallback records. On failure the jid goes into the exception list. The
 * caller then gets success when every group succeeded, or the exception and empty lists once every
 * group is accounted for in some list.
 */
package app.chat.send;

import java.util.List;

import app.callback.CompletionCallback;

class GroupExitCountingCallback implements CompletionCallback {
    final GroupExitAllListener exitAll;
    final String jid;
    final List successList;
    final int size;
    final List exceptionlist;
    final List emptyList;
    GroupExitCountingCallback(GroupExitAllListener exitAll,String jid,List successList, int size, List exceptionlist, List emptyList)
    {
        this.exitAll = exitAll;
        this.jid = jid;
        this.successList = successList;
        this.size = size;
        this.exceptionlist = exceptionlist;
        this.emptyList = emptyList;
    }
    @Override
    public void onSuccess() {
        exitAll.chatController.leaveGroupSimple(jid, new GroupExitStepCallback(this));


    }

    @Override
    public void onError(int errorCode) {
        exceptionlist.add(jid);

        if (exitAll.callback != null) {

            if (successList.size() == size) {
                exitAll.callback.onSuccess();
            } else if (successList.size() + emptyList.size() == size) {
                exitAll.callback.onListsLoaded(exceptionlist, emptyList);
            } else if (emptyList.size() + exceptionlist.size() + successList.size() == size) {
                exitAll.callback.onListsLoaded(exceptionlist, emptyList);
            }
        }
    }
}
