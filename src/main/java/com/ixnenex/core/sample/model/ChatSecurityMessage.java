package com.ixnenex.core.sample.model;

/**
 * Marker event with no fields of its own.
 */
public class ChatSecurityMessage extends AEventMessage {
}
