/*
 * Contract for a chat channel, typed by its message class so that getLastMessage returns that
 * ChatMessage2 subtype.
 */
package chat;

import java.util.List;

/**
 * An interface to define a chat channel
 *
 * <p>
 * The following fields are required:
 * <pre>
 * - id
 * - lastMessage
 * - name
 * - unreadCount
 * - members
 * </pre>
 */
public interface ChatChannel< MESSAGE extends ChatMessage2 > {

    String getId();

    MESSAGE getLastMessage();

    String getName();

    int getUnreadCount();

    List< ? extends ChatUser > getMembers();
}
