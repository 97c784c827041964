/*
 * Turns each ServiceMessage seen on the shared bus into work for a service-specific ActionHandler.
 * dispatch picks the handler from the message's service field and runs it through an ActionCommand
 * on a fresh thread. The handler's callback then hands the resulting ServiceEnvelope to the main
 * thread, where BusSingleton.postResponse puts it back on the bus for the manager classes. init
 * must be called once so that bus posts reach dispatch.
 */
package com.ixnenex.core.domain.interactor.communication;

import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;

import bus.ResponseListener;
import app.action.ActionHandler;
import app.command.ActionCommand;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;

import app.bridge.UserService;
import app.contact.ContactCommandHandler;
import app.chat.action.ChatActionHandler;
import app.call.bridge.CallCommandHandler;
import app.download.CancelDownloadHandler;

/**
 * Dispatches a {@link ServiceMessage} to the appropriate {@link ActionHandler}s.
 */
public enum Dispatcher {
    INSTANCE;

    /**
     * Hands the message to the handler of its service on a background thread.
     *
     * @param a_messageReceived the {@link ServiceMessage} to process.
     */
    @ResponseListener
    public void dispatch(final ServiceMessage a_messageReceived) {

        Logger.debug(Dispatcher.class.getName(), "Dispatcher::dispatch() called with action : " + a_messageReceived.toString());

        // The outer thread only chooses the handler and starts a second thread for the
        // ActionCommand, so dispatch returns to the bus caller at once.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Call the adapted ActionHandler for this service message.
                ActionHandler handler = null;
                // Every Service constant has a case here, and the default branch leaves handler
                // null.
                switch (a_messageReceived.service) {

                    case SERVICE_USER:
                        handler = new UserService();
                        break;

                    case SERVICE_CONTACT:
                        handler = new ContactCommandHandler();
                        break;

                    case SERVICE_CHAT:
                        handler = new ChatActionHandler();
                        break;

                    case SERVICE_CALL:
                        handler = new CallCommandHandler();
                        break;
                    case SERVICE_MEDIA_OPERATION:
                        handler = new CancelDownloadHandler();
                        break;
                    default:
                        break;
                }

                // Send result on the main thread
                ActionHandler.ActionCallback l_actionCallback = new ActionHandler.ActionCallback() {
                    @Override
                    public void onResult(final ServiceEnvelope a_response) {

                        // Results go through MainThread before posting, so response listeners get
                        // them from there rather than from the handler's worker thread.
                        MainThread.INSTANCE.run(new Runnable() {
                            @Override
                            public void run() {
                                BusSingleton.INSTANCE.postResponse(a_response);
                            }
                        });
                    }
                };

                // Runs the ActionHandler on its own thread.
                ActionCommand l_task = new ActionCommand(handler, a_messageReceived, l_actionCallback);
                Thread l_thread = new Thread(l_task);
                l_thread .start();
            }
        }).start();
    }

    public void init() {
        // dispatch carries the bus listener annotation and only receives bus posts after this
        // registration.
        BusSingleton.INSTANCE.register(this);
    }
}
