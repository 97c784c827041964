/*
 * Shows and edits a broadcast list's profile on top of the inherited chat profile screen.
 * rebuildLayout restyles the header and the delete row, then lays out a fixed row order.
 * setupBroadcastRows fills the header labels and the recipient list from chatModel. Chat-user
 * added and removed events keep participants in step. buildParticipantsMap indexes it by stripped
 * phone number for the contact picker. viewWillAppear registers this view for chat events and hub
 * notifications, and viewWillDisappear removes them unless it is only expanding.
 */
package broadcast;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import analytics.EventTracker;
import app.events2.NotificationHub;

import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.service.message.ServiceMessages;
import app.util.StringUtils2;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.components.ContactHeaderView;
import com.ixnenex.octochat.views.settings.components.EditFieldView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class BroadcastInfoView extends ChatProfileView {
	/**
	 * buildMenuItems keys these labels from 0 in this order. The set with remove is for broadcasts
	 * with more than two participants, and the other is for chats with exactly two.
	 */
	public static final String[] participantMenuItems = {"message", "view", "remove", "cancel"};
	public static final String[] directMenuItems = {"message", "view", "cancel"};
	/**
	 * Set from chatModel in setupBroadcastRows and changed in place by the add and remove events.
	 * It stays null until a broadcast with participants is set up.
	 */
	protected List<Contact> participants;

	public BroadcastInfoView(@NonNull Context context) {
		super(context);
	}

	private void onDeleteClicked(View view) {
		confirmDeleteBroadcast();
	}

	/**
	 * Clears the container first so repeated layout passes do not stack duplicate rows. The order
	 * here is the order on screen.
	 */
	protected void addBroadcastRows() {
		detailsContainer.removeAllViews();
		detailsContainer.addView(profileHeader);
		detailsContainer.addView(firstDividerView);
		detailsContainer.addView(participantsView);

		detailsContainer.addView(secondDivider);
		detailsContainer.addView(clearChatsRow);
		detailsContainer.addView(fifthDivider);
		detailsContainer.addView(blockRow);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		// Tapping the status or the name opens the field editor in description or title mode.
		// Other header options do nothing.
		profileHeader.listener = new ContactHeaderView.ProfileHeaderListener() {
			@Override
			public void onOptionSelected(String optionId) {

			}

			@Override
			public void onStatusTapped() {
				showGroupInfoEdit("description");
			}

			@Override
			public void onNameTapped() {
				showGroupInfoEdit("title");
			}
		};

		profileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		profileImage.setColorFilter(getColor("gochat_orange"));
		profileImage.setOnClickListener(null);
		setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
	}

	protected void confirmDeleteBroadcast() {
		if(chatModel == null || chatModel.mChat == null){
			return;
		}
		// Only a BROADCAST chat with an id shows the popup. With a null id, control falls through
		// to default and nothing appears.
		switch (chatModel.getChatType()){
			case BROADCAST:
				if(chatModel != null && chatModel.getId() != null) {
					buildParticipantsMap();
					String title = localize("delete_broadcast");
					String body = localize("delete_broadcast_confirmation");
					String confirmLabel = localize("delete");
					PopupFactory.PopupItem popup = PopupFactory.with(getContext()).createTwoButtonPopup(title, body, confirmLabel, localize("cancel"));
					popup = popup.withListener(new PopupFactory.PopupListener2() {
						@Override
						public void onConfirm(PopupFactory.PopupItem popupItem) {
							App.instance.logMissedCallEvent("Delete_Broadcast_List");
							// Deletion is posted as a bus action rather than done here. The popups
							// are then dismissed and the removal is tracked with the analytics
							// chat id.
							BusSingleton.INSTANCE.postAction(ServiceMessages.deleteGroup(chatModel.getId()));
							ChatActionController.getInstance().dismissPopups();
							EventTracker.getInstance().trackEventWithParams("REMOVE_BROADCAST", new String[] {analyticsChatId});
						}

						@Override
						public void onCancel(PopupFactory.PopupItem popupItem) {
							ChatActionController.getInstance().dismissPopups();
						}
					});
					ChatActionController.getInstance().showPopupItem(popup, this);
					break;
				}
			default:
				break;
		}
	}

	@Override
	protected void showGroupInfoEdit(String groupNameEditMode){
		EditFieldView editor = new EditFieldView(context);
		editor.mode = groupNameEditMode;
		editor.setData(chatSnapshot);
		setNavigationViewItemState(editor, true);
	}

	@Override
	public void onChatInformationChangeReceived(String id, String name, String pictureId, String pictureUrl, String owner, boolean pictureRemoved) {
		// Only a name change for this same broadcast is applied, to both the header label and the
		// model. The picture arguments are ignored.
		if(chatModel != null && chatModel.getId() != null && chatModel.getId().equals(id) && chatModel.mChat instanceof BroadcastChat) {
			if (name != null) {
				profileHeader.setFirstLabelText(name);
				chatModel.setTitle(name);
			}
		}
	}

	@Override
	public void onChatUserAdded(String chatId, Contact contact) {
		if (chatModel != null && chatModel.getId() != null && chatModel.isBroadcast() && chatModel.getId().equals(chatId)) {
			// Resetting the map makes the next buildParticipantsMap rebuild it from the updated
			// list. A contact already in the list, by equals, is not added twice.
			participantsByPhone = new HashMap<>();
			List<Contact> participants = this.participants;
			if(participants != null && participants.indexOf(contact) == -1){
				participants.add(contact);
			}
			participantsView.setRecipients(participants);
		}
	}

	@Override
	public void onChatUserRemoved(String chatId, Contact user) {
		if(chatModel != null && chatModel.getId() != null && chatModel.isBroadcast() && chatModel.getId().equals(chatId)) {
			List<Contact> participants = this.participants;
			// Removal is by equals. A contact not in the list leaves it unchanged, and the
			// recipient view is refreshed either way.
			if(participants  != null) {
				int i = participants.indexOf(user);
				if(i >= 0 && i < participants.size()) {
					participants.remove(user);
				}
			}
			participantsView.setRecipients(participants);
		}
	}

	@Override
	public void onNavBarClick(int type, JSONObject data) {
		switch (type){
			// Type 8 opens the contact picker. Every other type goes to the parent handler.
			case 8:
				openContactPicker();
				break;
			default:
				super.onNavBarClick(type, data);
		}
	}

	@Override
	protected void setupBroadcastRows() {
		super.setupBroadcastRows();
		profileHeader.applyExpandedStyle();
		if(chatModel != null && chatModel.isBroadcast()) {
			String name = chatModel.getBroadcastName();
			Date creationDate = chatModel.getBroadcastCreationDate();
			// With a null date the subtitle is set empty. Otherwise the localized prefix is joined
			// directly to the day/month/year text.
			String[] creationDateString = {null};
			if(creationDate != null){
				creationDateString[0] = DateUtils2.formatDateLocalized(creationDate, "dd/MM/yyyy");
			}

			if (creationDateString[0] != null  && !creationDateString[0].isEmpty()) {
				profileHeader.setSubFirstLabelText(localize("created_at") + creationDateString[0]);
			}
			else {
				profileHeader.setSubFirstLabelText("");
			}
			if (name != null) {
				profileHeader.setSubSecondLabelText(name);
			}
			else{
				profileHeader.setSubSecondLabelText("");
			}

			profileHeader.setFirstLabelText(name);

			// The admin is removed from the list that chatModel returns, and that same list object
			// becomes participants, so the admin is not shown or indexed as a recipient. A null or
			// empty list leaves participants and the view untouched.
			List<Contact> contacts = chatModel.getBroadcastParticipants();
			if(contacts != null && contacts.size() > 0) {
				int size = contacts.size();
				Contact admin = chatModel.getAdmin();
				participants = contacts;
				contacts.remove(admin);
				participantsView.setRecipients(participants);
			}
		}
	}

	@Override
	protected TreeMap<Integer, String> buildMenuItems(Contact contact) {
		TreeMap<Integer, String> items = new TreeMap<>();
		String[] itemArray = null;

		// For example, a broadcast with three participants gets all four items, and any chat with
		// exactly two gets the three direct items. Any other case gets an empty map.
		if (chatModel.isBroadcast() && chatModel.getParticipants().size() > 2) {
			itemArray = participantMenuItems;
		} else if (chatModel.getParticipants().size() == 2){
			itemArray = directMenuItems;
		}

		if(itemArray != null) {
			for (int i = 0; i < itemArray.length; i++) {
				items.put(i, itemArray[i]);
			}
		}
		return items;
	}

	@Override
	public void viewWillAppear(Boolean reload) {
		super.viewWillAppear(reload);
		mNavigationView.hideAllBars();
		mNavigationView.showBackButton();
		mNavigationView.showArchiveButtonAt(0);
		// These registrations are undone in viewWillDisappear only when expand is false.
		ChatActionController.getInstance().addChatEventListener(this);
		mNavigationView.showBackButton();
		NotificationHub.notifyEvent("CLOSE_KEYBOARD");
		NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
	}

	@Override
	public void viewWillDisappear(Boolean expand) {
		super.viewWillDisappear(expand);
		if(!expand) {
			NotificationHub.removeListener(this);
			// While expanding, the listeners stay registered. The cast requires this view to sit
			// in a MainActivity.
			ChatActionController.getInstance().removeChatEventListener(this);
		}
		((MainActivity)getContext()).reapplyStatusBar();
	}

	@Override
	protected void rebuildLayout() {
		super.rebuildLayout();
		// Restyles the screen for a broadcast: a 65dp header, the broadcast icon with no tap
		// action, and the block row reused as the delete-list row.
		profileHeader.setLabelsEditable(false, true);
		((LinearLayout.LayoutParams) profileHeader.getLayoutParams()).height = dpToPx(65);
		profileHeader.hideSecondLabelsAndDivider(true);
		profileImage.setImageResource(net.gochat.app.R.drawable.broadcast_profile);
		profileImage.setOnClickListener(null);
		blockRow.setText(localize("delete_broadcast_list"));
		blockRow.setOnClickListener(view -> onDeleteClicked(view));
		addBroadcastRows();
	}

	private void openContactPicker() {
		// Without contacts permission, the permission is requested and the picker is not opened on
		// this call.
		if (!PermissionsManager.getInstance().hasContactsPermission()) {
			PermissionsManager.getInstance().requestContactsDefault();
			return;
		}

		buildParticipantsMap();
		ContactsView contacts = new ContactsView(getContext());
		String sourceString = "";

		// Quoted, comma separated usernames of the current participants
		if (participantsByPhone != null && participantsByPhone.size() > 0) {
			// For example, usernames a and b give 'a','b'. The order follows the HashMap keys and
			// is not fixed.
			for (String id : participantsByPhone.keySet()) {
				Contact contact = participantsByPhone.get(id);
				if(contact != null && contact.getId() != null) {
					String contactId = contact.getUsername();
					if (sourceString.isEmpty()) {
						sourceString = "'" + contactId + "'";
					} else {
						sourceString = sourceString.concat(",'" + contactId + "'");
					}
				}
			}
		}

		contacts.setContactsSourceAsync(true, sourceString);

		contacts.selectionListener = contactsList -> addParticipants(contactsList);
		contacts.setViewTitle(localize("contact_to_add"));
		setNavigationViewItemState(contacts, true);
	}

	private void addParticipants(List<Contact> contacts) {
		if (contacts != null && contacts.size() > 0) {
			// Slot 0 holds the analytics chat id and slot i+1 holds the phone number of contact i,
			// so two contacts give three entries. A null contact leaves its slot null.
			String[] trackingIds = new String[contacts.size() + 1];

			BusSingleton.INSTANCE.postAction(ServiceMessages.addContactsInChat(chatModel.mChat, contacts));
			trackingIds[0] = analyticsChatId;

			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = contacts.get(i);
				if (contact != null) {
					trackingIds[i + 1] = contact.getPhoneNumber();
				}
			}

			EventTracker.getInstance().trackEventWithParams("VIEW_BROADCAST_ADD_PARICIPANTS", trackingIds);
		}
	}

	@Override
	protected void buildParticipantsMap() {
		// The map is never cleared here. Only keys not already present are added, so the first
		// contact for a key wins.
		if (participantsByPhone == null) {
			participantsByPhone = new HashMap<>();
		}
		if (chatModel != null && chatModel.isBroadcast()) {
			List<Contact> participants = this.participants;

			if (participants != null && participants.size() > 0) {
				int size = participants.size();
				for (int i = 0; i < size; i++) {
					Contact c = participants.get(i);
					String cNumber = c.getPhoneNumber();
					String cId = c.getId();
					String id = StringUtils2.stripPhoneSymbols(cNumber);

					// The key is the phone number with symbols stripped. When that is empty, the
					// contact id is used instead, with its @domain suffix removed and stripped the
					// same way. An empty key is not stored.
					if (id.isEmpty() && !cId.isEmpty()) {
						id = cId.replace("@" + ThemeHelper.xmppDomainName, "");
						id = StringUtils2.stripPhoneSymbols(id);
					}

					if (id != null) {
						if (!id.isEmpty() && !participantsByPhone.containsKey(id)) {
							participantsByPhone.put(id, c);
						}
					}
				}
			}
		}
	}

	@Override
	public void onContactSelected(Contact c) {
		if (c != null && chatModel != null && chatModel.isBroadcast()) {
			showParticipantMenu(c);
		}
	}
}
