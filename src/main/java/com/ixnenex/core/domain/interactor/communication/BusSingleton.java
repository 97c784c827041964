/*
 * Holds the one EventBus shared by the app. Actions and responses are posted through it, and the
 * managers and the dispatcher register themselves on it to receive them.
 */
package com.ixnenex.core.domain.interactor.communication;

import bus.EventBus;
import bus.BusDefaults;

import app.service.message.ServiceMessage;
import app.service.message.ServiceEnvelope;

/**
 * Creates a single EventBus instance.
 */
public enum  BusSingleton {
    INSTANCE;

    private final EventBus mBus;

    /**
     * Enum constants are built once when the class initialises, so every caller shares this single
     * bus.
     */
    BusSingleton() {
        this.mBus = new EventBus(BusDefaults.DEFAULT);
    }

    public void postAction(ServiceMessage a_action) {
        // A null message is dropped silently instead of being posted.
        if (mBus != null && a_action != null) {
            mBus.post(a_action);
        }
    }

    public void postResponse(ServiceEnvelope a_response) {
        if (mBus != null && a_response != null) {
            mBus.post(a_response);
        }
    }

    public void register(Object object) {
        mBus.register(object);
    }

    public void unregister(Object object) {
        mBus.unregister(object);
    }
}
