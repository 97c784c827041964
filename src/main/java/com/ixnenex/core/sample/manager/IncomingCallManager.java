/*
 * Listens on the bus for incoming-call responses and answers each call at once by posting an
 * answerCall action back onto the bus. init must run once before any call is seen.
 */
package com.ixnenex.core.sample.manager;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.utils.Logger;

import bus.ResponseListener;

import app.event.CoreResult;
import app.event.CallItem;

import app.service.message.ServiceMessages;
import app.service.message.ServiceEnvelope;

/**
 * Manage the incoming calls etc...
 */
@Deprecated
public enum IncomingCallManager {
    INSTANCE;

    @ResponseListener
    public void onResponse(ServiceEnvelope a_response) {

        // Only receiveCall actions with a CallItem event are handled, and anything else is
        // ignored.
        if ("receiveCall".equals(a_response.request.action)) {
            Logger.debug("Call", "CallManager.receiveCall");
            CoreResult l_coreResult = a_response.event;
            if (l_coreResult instanceof CallItem) {
                CallItem l_callItem = (CallItem) l_coreResult;
                receiveCall(l_callItem.getCall());
            }
        }
    }

    public void init() {
        BusSingleton.INSTANCE.register(this);
    }

    public void receiveCall(Call a_call) {
        // No prompt or check happens: every call passed in is answered, including calls from
        // direct callers of this public method.
        BusSingleton.INSTANCE.postAction(ServiceMessages.answerCall(a_call));
    }
}
