/*
 * Minimal read-only contract identifying a chat user and its avatar.
 */
package chat;

/**
 * An interface to define a chat user

 * <p>
 * The following fields are required:
 * <pre>
 * - avatar
 * - id
 * </pre>
 */
public interface ChatUser {

    String getAvatar();
    
    String getId();
}
