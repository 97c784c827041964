/*
 * Adds no members; only its type tells it apart from other AEventMessage subclasses.
 */
package com.ixnenex.core.sample.model;

public class GroupCreationMessage extends AEventMessage {
}
