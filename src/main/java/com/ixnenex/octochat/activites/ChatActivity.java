/*
 * Opens a single chat screen from a JSON string passed in the launching intent under "chatData".
 * It looks the chat up by "chatId" through ChatManager, picks a person, group or broadcast view
 * for it and sets that view as the root of a NavigationView placed in the base content layout.
 */
package com.ixnenex.octochat.activites;

import android.os.Bundle;

import app.json.JsonUtils;
import app.util.Logger2;
import app.contacts3.DatabaseHub;
import app.chat.mapping.MessageMapper;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.BroadCastChatView;
import com.ixnenex.octochat.views.chat.ChatGroupView;
import com.ixnenex.octochat.views.chat.ChatView;

import java.util.Date;
import java.util.List;

import net.gochat.app.R;

import org.json.JSONObject;

public class ChatActivity extends BaseActivity {
	private NavigationView navigator;
	private JSONObject chatData;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the superclass has handled back, so closing uses the enter and leave
		// animations.
		overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navigator = new NavigationView(this);
		contentLayout.addView(navigator);
		loadChat();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	protected void loadChat() {
		Bundle extras = getIntent().getExtras();
		// Without extras, or when no chat matches the id, the navigator is left empty.
		if (extras != null) {
			chatData = JsonUtils.parseJsonObject(extras.getString("chatData"));

			AChat achat = ChatManager.getInstance().getChat(chatData.optString("chatId"));
			if (achat != null) {
				ChatModel chat = new ChatModel();
				chat.mChat = achat;

				switch (chat.getChatType()) {
					case PERSON:
					{
						ChatView chatView = new ChatView(this);

						// Load stored messages when the chat has none in memory
						if (achat.getMessages() == null || achat.getMessages().size() == 0) {
							// The database is queried only when memory holds no messages; a chat
							// that already has messages keeps them, and an empty query result
							// leaves the chat unchanged.
							List<Message> greenmessages = DatabaseHub.messageRepository.getRecentMessages(achat.getId());
							if (greenmessages != null && greenmessages.size() > 0)
								achat.setMessages(MessageMapper.toAMessages(greenmessages));
						}

						chatView.setChat(achat);

						ETNotificationManager.INSTANCE.removeMessageNotification(achat.getId());
						// The timing covers only setting the root view, not building the view or
						// loading messages.
						Date startTime = new Date();
						navigator.setRootView(chatView);
						Logger2.logTiming(startTime, "openChatView");
					}
					break;

					case GROUP:
					{
						ChatView chatView = new ChatGroupView(this);
						// A GROUP chat type requires the AChat to be a GroupChat; any other object
						// here throws ClassCastException.
						GroupChat groupChat = (GroupChat) achat;
						chatView.setChat(groupChat);
						ETNotificationManager.INSTANCE.removeMessageNotification(groupChat.getId());
						navigator.setRootView(chatView);
					}
					break;

					case BROADCAST:
					{
						// Unlike the other two cases, broadcast chats leave any message
						// notification in place.
						BroadCastChatView chatView = new BroadCastChatView(this);
						chatView.setChat(achat);
						navigator.setRootView(chatView);
					}
					break;
				}
			}
		}
	}
}
