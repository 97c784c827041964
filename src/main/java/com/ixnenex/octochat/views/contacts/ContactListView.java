/*
 * Lists the contacts carried by one chat message and lets the user save one by tapping it.
 * setMessage parses the message body into a MessageDetail, turns each ContactMessage into a
 * JSONObject row for the inherited adapter, and records each row with its contact in contactMap.
 * onTap looks the tapped row up there and hands the contact to ChatActionController. A theme
 * change runs setMessage again with the stored message to rebuild the rows.
 */
package com.ixnenex.octochat.views.contacts;

import android.content.Context;

import androidx.annotation.NonNull;

import app.core.DbUtils;

import app.json.JsonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.model.Message;
import com.ixnenex.ui.models.ContactMessage;
import com.ixnenex.ui.models.MessageDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the contacts shared in a message.
 */
public class ContactListView extends ShareContactsView implements ContactItemView.OnAttachTapListener {

	private Message message;

	/**
	 * Keyed by the row objects themselves; JSONObject does not override equals or hashCode, so a
	 * lookup matches only the same instance the adapter hands back in onTap.
	 */
	private HashMap<JSONObject, ContactMessage> contactMap;


	public ContactListView(@NonNull Context context) {
		super(context);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		// Sets the inherited selecting flag and removes the send button, so the view offers no
		// send action.
		selecting = true;
		sendButton.removeFromParent();
	}

	@Override
	public void viewWillAppear(Boolean becomingVisible) {
		super.viewWillAppear(becomingVisible);
		mNavigationView.setTitleWithFlag(localize("view_contact"), true);
	}

	@Override
	public void onTap(JSONObject data) {
		// A tap on a row that setMessage did not build is ignored.
		if(contactMap != null && contactMap.containsKey(data)) {
			ChatActionController.getInstance().saveContact(contactMap.get(data));
		}
	}

	@Override
	public void onThemeChanged(String mode) {
		super.onThemeChanged(mode);
		mNavigationView.applyTransparentStyle();
		setMessage(message);
	}

	public void setMessage(Message message) {
		// A null message leaves the stored message and the current rows unchanged.
		if(message == null) {
			return;
		}

		this.message = message;
		adapter.pickingMode = false;
		adapter.compact = true;
		adapter.listener = this;
		MessageDetail detail = DbUtils.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
		List<ContactMessage> contacts = detail.getContacts();
		List<ContactMessage> contactList = new ArrayList<>();
		ContactMessage contactMessage = detail.getContact();
		JSONArray contactArray = new JSONArray();
		// A message holding a single contact instead of a list is wrapped into a one-item list, so
		// both shapes go through the same loop.
		if(contacts == null && contactMessage != null) {
			contactList.add(contactMessage);
			contacts = contactList;
		}

		// With no contacts the adapter items are left as they were.
		if(contacts != null && contacts.size() > 0) {
			int count = contacts.size();
			JSONArray array = new JSONArray();
			for(int i=0; i<count; i++) {
				ContactMessage c = contacts.get(i);
				String name = c.getName();
				String phone = c.getMobileNumber();
				JSONObject contactObj= new JSONObject();
				// The contact id fills both id and username, and the mobile number fills both
				// phoneNumber and mobileNumber.
				JsonUtils.putString(contactObj, "id", c.getId());
				JsonUtils.putString(contactObj, "username", c.getId());
				JsonUtils.putString(contactObj, "displayName", name);
				JsonUtils.putString(contactObj, "phoneNumber", phone);
				JsonUtils.putString(contactObj, "mobileNumber", phone);
				JsonUtils.putString(contactObj, "image", c.getContactImage());
				JSONArray phoneArray = new JSONArray();
				List<String> phoneArr = c.getPhoneNumber();
				List<String> phoneType = c.getNumberType();
				List<String> usernames = c.getUsernames();
				// Numbers and types are paired by index only when both lists exist with equal
				// length; numbers ["111","222"] with types ["home","work"] and usernames ["u1"]
				// yield (111, 1, u1) and (222, 3, blank).
				if(phoneArr != null && phoneType != null && phoneArr.size() == phoneType.size()) {
					int phoneCount = phoneArr.size();
					for(int j=0; j<phoneCount; j++) {
						String number = phoneArr.get(j);
						// A number with no username gets a blank one, as an unresolved number does.
						String username = (usernames != null && j < usernames.size()) ? usernames.get(j) : "";
						String type = phoneType.get(j);
						JSONObject phoneObj = new JSONObject();
						JsonUtils.putString(phoneObj, "mobileNumber", number);
						int phoneTypeCode = phoneTypeCode(type);
						JsonUtils.putInt(phoneObj, "number_type", phoneTypeCode);
						JsonUtils.putString(phoneObj, "username", username);
						phoneArray.put(phoneObj);
					}
				} else {
					// Otherwise the row gets one entry built from the mobile number and keyed to
					// the contact id, or no entry if that number is null or empty.
					if(phone != null && phone.length() > 0) {
						JSONObject phoneObj = new JSONObject();
						JsonUtils.putString(phoneObj, "mobileNumber", phone);
						JsonUtils.putString(phoneObj, "number_type", "mobile");
						JsonUtils.putString(phoneObj, "username", c.getId());
						phoneArray.put(phoneObj);
					}
				}
				JsonUtils.putObject(contactObj, "numbers", phoneArray);
				array.put(contactObj);
				if(contactMap == null) {
					contactMap = new HashMap<>();
				}
				contactMap.put(contactObj, c);
			}
			adapter.items = array;
			adapter.pickingMode = false;
			adapter.notifyDataSetChanged();
		}
	}

	// Maps a number type name to its phone type code
	private int phoneTypeCode(String phoneType) {
		// Null, empty and unrecognised names all give 2, the same code as "mobile"; "fax_work",
		// for instance, gives 4.
		if(phoneType == null || phoneType.isEmpty()) {
			return 2;
		}
		switch(phoneType) {
			case "fax_home" : return 5;
			case "fax_work" : return 4;
			case "home" : return 1;
			case "work" : return 3;
			case "mobile" : return 2;
			case "mobile_work" : return 17;
		}
		return 2;
	}
}
