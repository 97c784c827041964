/*
 * Creates a broadcast list from the inherited group-creation screen. setParticipants stores the
 * recipients and updates the list label. startNewGroup sends the parent's create action to
 * createBroadcast, which checks the recipients and the name, builds a BroadcastChat, shows a
 * loader and asks ChatManager to create the chat. The reply goes to onBroadcastCreated, which
 * hides the loader. On success it stores the returned id and creation date, then opens the chat.
 */
package broadcast;

import android.content.Context;

import androidx.annotation.NonNull;

import analytics.EventTracker;
import app.events2.NotificationHub;

import app.contacts3.DatabaseHub;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.event.TextItem;
import app.json.DateUtils2;
import app.newgroup.GroupCreateView;
import app.util.StringUtils2;

import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.Date;
import java.util.List;

public class BroadcastCreateView extends GroupCreateView {
	public BroadcastCreateView(@NonNull Context context) {
		super(context);
	}
	
	@Override
	public void onThemeChanged(String theme) {
		super.onThemeChanged(theme);
	}
	
	/**
	 * createBroadcast hands this to the loader. It hides the loader and shows a timeout alert
	 * built from the localized action title.
	 */
	private void showBroadcastCreateTimeout() {
		LoaderPopupView.getInstance().hide();
		String title = localize("creating_broadcast");
		String message = getLoaderTimeoutMessage(title);
		App.instance.showAlertPopup(message);
	}
	
	private void onBroadcastCreated(BroadcastChat group, Date creationDate, boolean success, CoreResult response, ErrorResponse error) {
		LoaderPopupView.getInstance().hide();

		if (success) {
			// A successful reply that is not a TextItem does nothing beyond hiding the loader.
			if (response instanceof TextItem) {
				String id = ((TextItem) response).getText();
				
				group.setId(id);
				String creationDateString = DateUtils2.formatDateLocalized(creationDate, "yyyy-MM-dd HH:mm:ss");
				DatabaseHub.recentChatManager.updateCreationDate(id, creationDateString);
				ChatManager.getInstance().refreshChatsView();

				String chatCreateTracking = "CLICK_CHATS_CREATE_NEW_BROADCAST";

				// Only the part of the id before the first @ is tracked, along with the recipient
				// count. For example, the id abc@host is tracked as abc.
				EventTracker.getInstance().trackEventWithParams(chatCreateTracking, new String[]{id.split("@")[0], String.valueOf(participants.size())});
				NotificationHub.notifyEvent("OPEN_CHAT_BASE");
				ChatManager.getInstance().addBroadcastChat(group);
				ChatActionController.getInstance().openChatWithOptions(group, null, true);
			}
		} else {
			String message = localize("unable_to_create_broadcast");
			App.instance.showAlertPopup(message);
		}
	}
	
	protected void createBroadcast() {
		NotificationHub.notifyEvent("CLOSE_KEYBOARD");

		// A null list or zero recipients stops creation with an alert. The administrators list is
		// only checked for null.
		if (participants == null || administrators == null || participants.size() <= 0) {
			App.instance.showAlertPopup(localize("unable_to_create_broadcast"));
			return;
		}

		String broadcastName = localize("default_broadcast_name");
		// The default title has $size replaced by the formatted recipient count.
		broadcastName = broadcastName.replace("$size", StringUtils2.formatInt(participants.size()));

		if (infoPanel.nameField != null && infoPanel.nameField.getText() != null && infoPanel.nameField.getText().length() > 0) {
			broadcastName = infoPanel.nameField.getText().toString();
			// A typed name replaces the default. The copy with control characters stripped is used
			// only to reject a name that has nothing else left. The typed text itself is kept as
			// the title.
			String cleanedName = StringUtils2.removeControlChars(broadcastName);
			if (cleanedName == null || cleanedName.isEmpty()) {
				App.instance.showAlertPopup(localize("invalid_name"));
				return;
			}
		}

		Date creationDate = new Date();
		BroadcastChat group = new BroadcastChat();

		group.setTitle(broadcastName);
		group.setPictureUrl("");
		group.setCreationDate(creationDate);
		group.setParticipants(participants);

		LoaderPopupView.getInstance().showOnMainThread(() -> showBroadcastCreateTimeout());

		// The group and the creation date are captured so the callback can set the returned id and
		// record that same date.
		ChatManager.getInstance().requestChatUpdate(group, (success, response, error) -> onBroadcastCreated(group, creationDate, success, response, error));
	}
	
	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		infoPanel.nameField.setHint(localize("enter_broadcast_name"));
		infoPanel.photoView.hide();
		setNameEditorHidden(true);
		infoPanel.helperLabel.setText(localize("provide_broadcast_name"));
		infoPanel.layoutFields();
	}
	
	@Override
	public void viewWillAppear(Boolean reload) {
		super.viewWillAppear(reload);
		mNavigationView.hideAllBars();
		mNavigationView.setTitleWithFlag(localize("new_broadcast"), true);
	}
	
	@Override
	protected void startNewGroup() {
		createBroadcast();
	}
	
	@Override
	public void setParticipants(List<Contact> participantList, List<Contact> administratorList) {
		participants = participantList;
		administrators = administratorList;
		// The adapter shares the participants list. The label gets $number replaced by the count
		// only when the list is non-null.
		contactAdapter.contacts = participants;
		String label = localize("recipients");
		if (participants != null) {
			label = label.replace("$number", StringUtils2.formatInt(participants.size()));
			participantsLabel.setText(label);
		}
		contactAdapter.notifyDataSetChanged();
	}
}
