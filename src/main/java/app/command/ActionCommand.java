/*
 * Wraps one ServiceMessage, its ActionHandler and its callback in a Runnable, so the handler call
 * happens only when run() executes, on whatever thread runs it. The three references are fixed at
 * construction and never change.
 */
package app.command;

import app.action.ActionHandler;
import app.service.message.ServiceMessage;

import com.ixnenex.utils.Logger;

public class ActionCommand implements Runnable {

    private final ActionHandler handler;
    private final ServiceMessage action;
    private final ActionHandler.ActionCallback callback;

    public ActionCommand(ActionHandler handler, ServiceMessage action, ActionHandler.ActionCallback callback) {
        this.handler = handler;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void run() {
        // action must be non-null here, because toString() is called for the debug log before the
        // handler ever sees it.
        Logger.debug(getClass().getName(), "Command::run() called with action : " + action.toString());
        handler.handleAction(action, callback);
    }
}
