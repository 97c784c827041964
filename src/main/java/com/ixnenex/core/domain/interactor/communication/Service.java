/*
 * Names the target service of a message, and each constant has a matching handler case in
 * Dispatcher.dispatch.
 */
package com.ixnenex.core.domain.interactor.communication;

/**
 * Describes which service a service message is addressed to.
 */
public enum Service {
    SERVICE_USER,
    SERVICE_CONTACT,
    SERVICE_CHAT,
    SERVICE_CALL,
    SERVICE_MEDIA_OPERATION,
}
