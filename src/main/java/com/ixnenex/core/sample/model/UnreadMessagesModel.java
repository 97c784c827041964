/*
 * An event message type with no members of its own; it only gives AEventMessage a distinct type.
 */
package com.ixnenex.core.sample.model;

public class UnreadMessagesModel extends AEventMessage {
}
