/*
 * Callback that hands a loaded list of AChat items to its listener.
 */
package app.callback;

import com.ixnenex.core.sample.model.AChat;

import java.util.List;

public interface ChatListCallback {
    void onChatsLoaded(List<AChat> chats);
}
