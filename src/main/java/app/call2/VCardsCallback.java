/*
 * Receives the vCard fetch result, clears the manager's pending vCard call so getGroups finds
 * nothing to cancel, and forwards the JSON to the original JSON callback, if any.
 */
package app.call2;

import com.ixnenex.utils.ContactManager;

import org.json.JSONObject;

class VCardsCallback implements ContactManager.JsonCallback {
    final GroupDetailsCallback groupDetailsCallback;

    VCardsCallback(GroupDetailsCallback groupDetailsCallback) {
        this.groupDetailsCallback = groupDetailsCallback;
    }

    @Override
    public void onJsonResult(JSONObject response) {
        this.groupDetailsCallback.groupManager.vCardsCall = null;
        ContactManager.JsonCallback cb = this.groupDetailsCallback.jsonCallback;
        if (cb!=null) {
            cb.onJsonResult(response);
        }
    }
}
