/*
 * Lists contacts to call, after two or three fixed header rows: group call when enabled, add
 * contact, and share invite link. Tapping a contact that ChatManager.isContactKnown reports as
 * known opens the block dialog, with a message naming that contact when a display name exists. Any
 * other tap handling is left to the ContactPickerView base.
 */
package com.ixnenex.octochat.views.callLogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.contacts.ContactPickerView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

public class NewCallOptionsView extends ContactPickerView {

	public NewCallOptionsView(@NonNull Context context) {
		super(context, "Calls");
	}

	@Override
	protected void setupItemTouchListener() {
		// Keeps a reference to this view; inside the anonymous listener, "this" would mean the
		// listener.
		NewCallOptionsView that = this;
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView,
				new RecyclerTouchListener.ItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						TwoLineCell cell = (TwoLineCell) view;
						JSONObject options = cell.getData();
						// Only rows whose data has an "id" are contacts; the rows built by
						// buildHeaderItems have none.
						if (options != null && options.has("id")) {
							String userId = options.optString("id");

							AItem contact = ChatContactManager.getInstance().getContactById(userId);
							if (contact != null && ChatManager.getInstance().isContactKnown(contact.getId())) {
								String contactName = ChatContactManager.getInstance().getDisplayNameById(contact.getId());
								// With no display name, null is passed, and the dialog gets no
								// custom message.
								String confirmationText = null;
								if (contactName != null && !contactName.isEmpty()) {
									// Fills the contact's name into the "$contactName" placeholder
									// of the localized text.
									confirmationText = localize("unblock_to_call").replace("$contactName", contactName);
								}
								ChatActionController.getInstance().showBlockDialogFor(contact, true, that, null, confirmationText);
							}
						}
					}

					@Override
					public void onItemLongClick(View view, int position) {

					}
				}));
	}

	protected void updateTopMargin() {
		int mparam = 56;
		// The list starts 56 dp below the top of this view.
		int topMargin = dpToPx(mparam);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = topMargin;
		recyclerView.setLayoutParams(layoutParams);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		// Runs after the base setup, which must already have created recyclerView.
		updateTopMargin();
	}

	@Override
	protected JSONArray buildHeaderItems() {
		JSONArray array = new JSONArray();
		JSONObject object;
		// The group call row appears only when the core enables group calls.
		if (Core.INSTANCE.isGroupCallEnabled()) {
			object = new JSONObject();
			JsonUtils.putString(object, "name", localize("new_group_call"));
			JsonUtils.putInt(object, "image", ThemeHelper.getChatTypeIcon(ChatModel.ChatType.GROUP));
			JsonUtils.putString(object, "type", "GROUP_CALL");
			JsonUtils.appendObject(array, object);
		}
		object = new JSONObject();
		JsonUtils.putString(object, "name", localize("add_new_contact"));
		JsonUtils.putInt(object, "image", ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
		JsonUtils.putString(object, "type", "NEW_CONTACT");
		JsonUtils.appendObject(array, object);
		object = new JSONObject();
		JsonUtils.putString(object, "name", localize("share_invite_link"));
		JsonUtils.putInt(object, "image", ThemeHelper.getThemedIcon("thumbnail_share"));
		JsonUtils.putString(object, "type", "INVITE_LINK");
		JsonUtils.appendObject(array, object);
		// Sets the header count to the number of rows built: 3 with group calls, otherwise 2.
		adapter.setHeaderCount(array.length());
		return array;
	}

	@Override
	public void viewWillAppear(Boolean animated) {
		super.viewWillAppear(animated);
	}

	@Override
	public void viewWillDisappear(Boolean animated) {
		super.viewWillDisappear(animated);
	}
}
