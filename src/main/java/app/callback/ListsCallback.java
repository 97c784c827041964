/*
 * Reports blocked and hidden string lists, bare success, or an empty result.
 */
package app.callback;

import java.util.List;

public interface ListsCallback {
    void onListsLoaded(List<String> blocked, List<String> hidden);
    void onSuccess();
    void onEmpty();
}
