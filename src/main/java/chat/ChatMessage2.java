/*
 * Read-only contract for one chat message, linking its text and creation time to a ChatUser.
 */
package chat;

import java.util.Date;

/**
 * An interface to define a simple chat message

 * <p>
 * The following fields are required:
 * <pre>
 * - createdAt
 * - id
 * - text
 * - user
 * </pre>
 */
public interface ChatMessage2 {

    Date getCreatedAt();

    String getId();

    String getText();

    ChatUser getUser();
}
