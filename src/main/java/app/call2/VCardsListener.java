/*
 * Completion listener for the vCard fetch that GroupDetailsCallback starts. It clears the
 * manager's pending vCard call and relays the outcome to the original callbacks through
 * MainThread.INSTANCE.run. On error, both callbacks hear of it (negOne and a null JSON), as for a
 * failed group-details request. On success, only the CompletionCallback is told, since
 * VCardsCallback delivers the JSON.
 */
package app.call2;

import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MainThread;

import app.callback.CompletionCallback;

import app.service.message.ResultCodes;

class VCardsListener implements CompletionCallback {
    final GroupDetailsCallback groupDetailsCallback;

    VCardsListener(GroupDetailsCallback groupDetailsCallback) {
        this.groupDetailsCallback = groupDetailsCallback;
    }

    @Override
    public void onError(int reason) {
        this.groupDetailsCallback.groupManager.vCardsCall = null;

        MainThread.INSTANCE.run(() -> {
            CompletionCallback rb_callback = this.groupDetailsCallback.callback;
            if (rb_callback != null) {
                rb_callback.onError(ResultCodes.negOne);
            }
            ContactManager.JsonCallback jb_callback = this.groupDetailsCallback.jsonCallback;
            if (jb_callback != null) {
                jb_callback.onJsonResult(null);
            }
        });
    }

    @Override
    public void onSuccess() {
        this.groupDetailsCallback.groupManager.vCardsCall = null;

        MainThread.INSTANCE.run(() -> {
            CompletionCallback rb_callback = this.groupDetailsCallback.callback;
            if (rb_callback != null) {
                rb_callback.onSuccess();
            }
        });
    }
}
