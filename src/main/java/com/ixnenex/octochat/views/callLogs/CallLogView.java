/*
 * Shows the details of one logged call: the people on it, each with chat, audio and video call
 * buttons, and below them the list of related call entries. bindCall fills the contacts and calls
 * lists that the two adapters read. The overflow menu is built by getSettingsData and read back by
 * onMenuItemClick through the shared settingsData map. Clearing the log posts a service request;
 * the reply comes back as a HANDLE_CORE_RESPONSE notification, is moved to the main thread, and
 * reaches handleCoreResponse. That method tells the listener and pops this view.
 */
package com.ixnenex.octochat.views.callLogs;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.CallLogCell;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.call2.MediaTransfer;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.vip.VipBadgeView;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class CallLogView extends NavBarMenuView {
	/**
	 * Runs one second after a contact was added. It sets the navigation flag on the chat list
	 * view, if one exists, and hides the loader that showThenClose opened.
	 */
	private static void closeCurrentView() {
		ChatBaseView chatBaseView = ChatActionController.getInstance().getChatListView();
		if (chatBaseView != null)
			chatBaseView.setNavigationFlag(true);
		LoaderPopupView.getInstance().hide();
	}

	/**
	 * Callback for addContactWithPermission. Only a true result shows the loader and schedules
	 * closeCurrentView 1000 ms later. A false result does nothing.
	 */
	private static void showThenClose(boolean addedContact) {
		if (addedContact) {
			LoaderPopupView.getInstance().showOnMainThread(null);
			MainThread.INSTANCE.runDelayed(CallLogView::closeCurrentView, 1000);
		}
	}

	/**
	 * Implemented by whoever opened this view. Told which calls were deleted, once the service
	 * confirms the removal.
	 */
	public interface CallLogListener {
		void onCallsRemoved(List<Call> calls);

		void onCallRemoved(Call call);
	}

	/**
	 * The call passed to the last bindCall; onThemeChanged binds it again.
	 */
	protected Call call;
	protected Contact contact;
	/**
	 * Contacts resolved from the call's participants; the data source for ContactAdapter.
	 */
	protected List<Contact> contacts;
	/**
	 * Calls shown by CallAdapter. The same list is sent for deletion by showClearLogDialog.
	 */
	protected List<Call> calls;

	protected NestedScrollView scrollView;
	protected LinearLayout contentLayout;
	protected RecyclerView contactsRecycler;
	protected ContactAdapter contactsAdapter;
	protected LinearLayoutManager layoutManager;

	protected LinearLayout bottomLayout;

	protected RecyclerView callsRecycler;
	protected CallAdapter callsAdapter;

	/**
	 * Optional; handleCoreResponse skips it when null.
	 */
	public CallLogListener listener;

	public CallLogView(@NonNull Context context) {
		super(context);
	}

	/**
	 * Notifications may arrive off the UI thread, so handling is re-posted through postToMainThread
	 * before any view is touched.
	 */
	@Override
	public void onNotification(final String type, final Object data) {
		super.onNotification(type, data);
		postToMainThread(() -> handleNotification(type, data));
	}

	private void handleNotification(String type, Object data) {
		switch (type) {
			case "HANDLE_CORE_RESPONSE":
				handleCoreResponse((ServiceEnvelope) data);
				break;
		}
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		scrollView = new NestedScrollView(context);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Blocks focus for the children, so the scroll view does not jump to a focused row inside
		// either RecyclerView.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		addView(scrollView);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentLayout);

		layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		contactsRecycler = new RecyclerView(context);
		contactsRecycler.setLayoutManager(layoutManager);
		// Both lists sit inside one NestedScrollView. With nested scrolling off, the outer view
		// does all the scrolling.
		contactsRecycler.setNestedScrollingEnabled(false);
		contentLayout.addView(contactsRecycler);

		bottomLayout = new LinearLayout(context);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(bottomLayout);

		layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		callsRecycler = new RecyclerView(context);
		callsRecycler.setLayoutManager(layoutManager);
		callsRecycler.setNestedScrollingEnabled(false);
		bottomLayout.addView(callsRecycler);

		// Must run after both RecyclerViews exist, since setupAdapters attaches adapters to them.
		setupAdapters();
		updateLayoutParams();
		updateBackground();
		// Registered here, removed in viewWillDisappear and registered again in viewWillAppear.
		NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
	}

	protected void updateBackground() {
		// Only the lower section with the call list gets this color. The contact cells set the
		// same color on themselves.
		bottomLayout.setBackgroundColor(getColor("bottom_sheet_bg"));
	}

	@Override
	public void viewWillAppear(Boolean animated) {
		super.viewWillAppear(animated);
		// Registers again because viewWillDisappear removed this listener.
		NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
		mNavigationView.hideAllBars();
		mNavigationView.showBackButton();
		mNavigationView.showExtraButton();
		mNavigationView.setTitle(localize("call_info"));

		mNavigationView.setActionsVisible(true);
		App.instance.logEvent("View_Call_Info");
	}

	@Override
	public void viewWillDisappear(Boolean animated) {
		super.viewWillDisappear(animated);
		mNavigationView.setActionsVisible(false);
		NotificationHub.removeListener(this);
	}

	@Override
	protected void showPopupMenu() {
		super.showPopupMenu();
		if (menu != null) {
			// The title of the item at index 1 depends on isContactKnown for the bound contact. It
			// reads "unblock" when the contact is known and "block" otherwise.
			if (ChatManager.getInstance().isContactKnown(contact.getId())) {
				menu.getItem(1).setTitle(localize("unblock"));
			} else {
				menu.getItem(1).setTitle(localize("block"));
			}
		}
	}

	/**
	 * The map from the last getSettingsData call. onMenuItemClick looks up the clicked item id
	 * here, so it stays null until the menu has been built.
	 */
	TreeMap<Integer, String> settingsData;

	@Override
	protected TreeMap<Integer, String> getSettingsData() {
		// This is the ThemeHelper map itself, not a copy. Entries put or removed below stay in
		// that map.
		settingsData = ThemeHelper.callLogEntryMenuItems;
		if (ChatManager.getInstance().isContactKnown(contact.getId())) {
			settingsData.put(1, "unblock");
		}
		// A null id means no device contact has this phone number. The "add_to_contacts" entry is
		// then added under key 2. If a match exists and the map holds three entries, key 2 is
		// dropped.
		String contactId = ChatActionController.findContactIdByNumber(getContext(), contact.getPhoneNumber(), null);
		if (contactId == null) {
			settingsData.put(2, "add_to_contacts");
		} else if (settingsData.size() == 3) {
			settingsData.remove(2);
		}
		return settingsData;
	}

	@Override
	public void setData(JSONObject data) {
		super.setData(data);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		if (item != null && settingsData != null) {
			// Item ids match the keys of settingsData. The action is chosen by the string stored
			// under that key, not by the id itself.
			int i = item.getItemId();
			if (settingsData.containsKey(i) && settingsData.get(i).equals("remove_from_call_log")) {
				showClearLogDialog();
			} else if (settingsData.containsKey(i) && (settingsData.get(i).equals("unblock") || settingsData.get(i).equals("block"))) {
				ChatActionController.getInstance().showBlockDialogFor(contact, true, this, null, null);
			} else if (settingsData.containsKey(i) && settingsData.get(i).equals("add_to_contacts")) {
				// The id is passed with its domain stripped, and the contact's phone number goes
				// with it.
				ChatActionController.getInstance().addContactWithPermission(MessageHelper.stripDomain(contact.getId()), "", contact.getPhoneNumber(), CallLogView::showThenClose);
			}

		}
		// Returns false in every case.
		return false;
	}

	@Override
	public void onNavBarClick(int button, JSONObject data) {
		super.onNavBarClick(button, data);
		// Only button 6 opens a chat, and only when a contact is bound.
		if (button == 6 && contact != null) {
			String xmppId;
			// Removing every "@domain" suffix and then appending one gives exactly one suffix. For
			// example, "alice@d" and "alice" both become "alice@d".
			xmppId = contact.getId().replace("@" + ThemeHelper.xmppDomainName, "");
			xmppId = xmppId.concat("@" + ThemeHelper.xmppDomainName);
			Chat item;
			// Reuses a chat that exists for this id. Otherwise a new Chat is built around the
			// bound contact and passed to OPEN_CHAT_VIEW.
			if (ChatManager.getInstance().getChat(xmppId) != null) {
				item = (Chat) ChatManager.getInstance().getChat(xmppId);
			} else {
				item = new Chat();
				item.setId(xmppId);
				item.setContact(contact);
			}
			NotificationHub.dispatch("OPEN_CHAT_VIEW", item);
		}
	}

	@Override
	public void onThemeChanged(String theme) {
		super.onThemeChanged(theme);
		updateBackground();
		// New adapters create cells that use the new theme colors. bindCall then fills them with
		// the same call and list.
		setupAdapters();
		bindCall(call, calls);
	}

	protected void setupAdapters() {
		contactsAdapter = new ContactAdapter();
		contactsRecycler.setAdapter(contactsAdapter);
		callsAdapter = new CallAdapter();
		callsRecycler.setAdapter(callsAdapter);
	}

	protected void updateLayoutParams() {
		int mparam = 56, tparam = 15;
		// The scroll view starts 56 dp below the top of this view.
		int topMargin = dpToPx(mparam);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = topMargin;
		scrollView.setLayoutParams(layoutParams);
		FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(contentLayoutParams);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(0, dpToPx(16), 0, 0);
		contactsRecycler.setLayoutParams(layoutParams1);
		layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(0, 0, 0, dpToPx(tparam));
		bottomLayout.setLayoutParams(layoutParams1);
		layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		callsRecycler.setLayoutParams(layoutParams1);
	}

	protected void showClearLogDialog() {
		PopupFactory.PopupListener2 listener = new PopupFactory.PopupListener2() {
			@Override
			public void onConfirm(PopupFactory.PopupItem itemActionSuccess) {
				// Nothing to delete until bindCall has set the list.
				if (calls == null) return;
				LoaderPopupView.getInstance().showOnMainThread(() -> LoaderPopupView.getInstance().hide());
				// Requests deletion of every call in the list. The reply is handled in the
				// "removeUserCallFromHistory" case of handleCoreResponse.
				BusSingleton.INSTANCE.postAction(ServiceMessages.removeUserCallFromHistory(calls));
			}

			@Override
			public void onCancel(PopupFactory.PopupItem itemActionFailed) {

			}
		};

		PopupFactory factory = PopupFactory.create(context);
		PopupOverlay.getInstance().showAttachment(factory.setTexts(
				localize("clear_call_log"),
				localize("clear_selected_logs_question"),
				localize("clear"),
				localize("cancel")
		).setMargin(dpToPx(40)).setListener(listener).build());

	}

	public Call getCall() {
		return call;
	}

	/**
	 * Binding with a list replaces the calls shown. Binding with null appends the single call to
	 * the list already held.
	 */
	public void bindCall(Call call, List<Call> callList) {
		// Leaves every field unchanged when there is no call or no contact.
		if (call == null || call.getContact() == null) return;
		this.call = call;
		contact = call.getContact();
		if (contacts == null) {
			contacts = new ArrayList<>();
		}
		// Cleared on every bind, so binding again does not pile up duplicate contacts.
		contacts.clear();
		String fromUser = call.getFromUser();
		if (fromUser != null) {
			// Several participants are joined with "&"; for example, "a&b" gives the names "a" and
			// "b".
			String[] users = fromUser.split("&");
			List<Contact> contactList = new ArrayList<>();
			for (int i = 0; i < users.length; i++) {
				fromUser = users[i];
				// First looks for a real contact for the name. If none is found and the core knows
				// a phone number for it, the phone contact is used. A name that resolves to
				// neither is dropped.
				Contact contact = ContactManager.INSTANCE.getRealContactFromUsername(fromUser);
				if (contact == null) {
					String phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(fromUser);
					if (phoneNumber != null) {
						contact = ChatContactManager.getInstance().getPhoneContact(fromUser);
					}
				}
				if (contact != null) {
					contacts.add(contact);
				}
			}
		}
		contactsAdapter.notifyDataSetChanged();

		// The list is created lazily. The append branch below needs a list, even on the first bind
		// with no callList.
		if (this.calls == null) {
			this.calls = new ArrayList<>();
		}
		if (callList != null) {
			this.calls = callList;
		} else {
			this.calls.add(call);
		}
		callsAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles the service reply to a removal request. It runs only while the view still has a
	 * navigation view to pop.
	 */
	public void handleCoreResponse(ServiceEnvelope envelope) {
		switch (envelope.request.action) {
			case "removeCallFromHistory":
				if (mNavigationView != null) {
					if (listener != null) {
						// For a single removal, the last call in the list is reported as the
						// removed one.
						listener.onCallRemoved(calls.get(calls.size() - 1));
					}
					mNavigationView.popView(true);
				}
				break;

			case "removeUserCallFromHistory":
				if (mNavigationView != null) {
					if (listener != null) {
						// Reports the whole list, the same one that showClearLogDialog sent for
						// deletion.
						listener.onCallsRemoved(this.calls);
					}
					mNavigationView.popView(true);
				}
				break;
		}
	}

	public class CallAdapter extends RecyclerView.Adapter<CallAdapter.CallViewHolder> {

		@NonNull
		@Override
		public CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new CallViewHolder(new CallLogCell(getContext()));
		}

		@Override
		public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {
			Call item = calls.get(position);
			holder.cell.setCallData(item);
			// Every row except the last shows a separator.
			holder.cell.setSeparatorVisible(position < calls.size() - 1);
		}

		@Override
		public int getItemCount() {
			if (calls == null) {
				return 0;
			}
			return calls.size();
		}

		public class CallViewHolder extends RecyclerView.ViewHolder {
			protected CallLogCell cell;

			public CallViewHolder(View itemView) {
				super(itemView);
				cell = (CallLogCell) itemView;
			}
		}
	}

	public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

		@NonNull
		@Override
		public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new ContactViewHolder(new CallContactCell(getContext()));
		}

		@Override
		public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
			Contact item = contacts.get(position);
			holder.cell.bindContact(item);
			// The last contact row hides its separator.
			if (position == contacts.size() - 1)
				holder.cell.hideSeparator();
		}

		@Override
		public int getItemCount() {
			if (contacts == null) {
				return 0;
			}
			return contacts.size();
		}

		public class ContactViewHolder extends RecyclerView.ViewHolder {
			protected CallContactCell cell;

			public ContactViewHolder(View itemView) {
				super(itemView);
				cell = (CallContactCell) itemView;
			}
		}
	}

	/**
	 * A contact row: avatar and name with an optional VIP badge, the phone number below, and chat,
	 * audio and video buttons at the end. It holds the contact that its buttons act on.
	 */
	class CallContactCell extends TwoLineCell {
		protected LinearLayout iconRow;
		protected IconButton chatButton;
		protected IconButton audioCallButton;
		protected IconButton videoCallButton;
		protected LinearLayout textColumn;
		protected LinearLayout nameRow;
		protected TextView phoneText;
		protected VipBadgeView vipBadge;

		protected Contact contact;

		public CallContactCell(@NonNull Context context) {
			super(context);
		}

		@Override
		protected void initContext(Context context) {
			// Set before the base initialization runs.
			smallIconMode = true;
			super.initContext(context);
			iconRow = new LinearLayout(context);
			iconRow.setOrientation(LinearLayout.HORIZONTAL);
			addView(iconRow);
			chatButton = new IconButton(context);
			audioCallButton = new IconButton(context);
			videoCallButton = new IconButton(context);

			chatButton.setIconResource(ThemeHelper.getThemedIcon("chat_bubble"), 0);
			audioCallButton.setIconResource(ThemeHelper.getThemedIcon("audio_call"), 0);
			videoCallButton.setIconResource(ThemeHelper.getThemedIcon("video_call_round"), 0);

			if (isRtlLayout()) {
				// A scale of -1 mirrors the icons horizontally for right-to-left layouts.
				chatButton.setScaleX(-1);
				audioCallButton.setScaleX(-1);
				videoCallButton.setScaleX(-1);
			}
			iconRow.addView(chatButton);
			iconRow.addView(audioCallButton);
			iconRow.addView(videoCallButton);

			chatButton.setOnTapListener(target -> onChatTapped(target));
			audioCallButton.setOnTapListener(target -> onAudioCallTapped(target));
			videoCallButton.setOnTapListener(target -> onVideoCallTapped(target));

			textColumn = new LinearLayout(context);
			textColumn.setOrientation(LinearLayout.VERTICAL);
			textColumn.setGravity(Gravity.START);
			addView(textColumn);

			nameRow = new LinearLayout(context);
			nameRow.setOrientation(LinearLayout.HORIZONTAL);
			textColumn.addView(nameRow, 0);
			// Moves the base cell's name view into nameRow, so the name and VIP badge share one
			// horizontal row.
			removeViewFromParent(firstText);
			nameRow.addView(firstText);
			vipBadge = new VipBadgeView(getContext());
			nameRow.addView(vipBadge);
			vipBadge.hide();

			phoneText = new TextView(context);
			phoneText.setMaxLines(1);
			phoneText.setEllipsize(TextUtils.TruncateAt.END);

			applyFont(phoneText, Typeface.NORMAL, 12, getColor("navigation_title"));
			if (isRtlLayout()) {
				firstText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
				phoneText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
			}
			textColumn.addView(phoneText);
			setBackgroundColor(getColor("bottom_sheet_bg"));
			updateLayout2();
		}

		protected void updateLayout2() {
			// Runs the base layout first, then places this cell's own views.
			super.updateLayout();
			// metrics
			final int iconSize = dpToPx(24);
			final int iconTouchSize = dpToPx(22);
			final int iconSpacing = dpToPx(20);
			final int horizontalMargin = dpToPx(15);
			final int iconHolderSize = dpToPx(52);
			// Two gaps plus three icons. At density 1, that is 20*2 + 24*3 = 112 px.
			final int totalIconWidth = iconSpacing * 2 + iconSize * 3;
			// text area sizing
			final int screenWidth = getScreenWidth();
			final int textAreaStart = horizontalMargin + iconHolderSize + horizontalMargin;
			final int textAreaWidth = screenWidth - textAreaStart;
			// At density 1 on a 360 px screen: the text area starts at 15+52+15 = 82, so 360-82 =
			// 278. Then 278-112-7 = 159 px is left for the name.
			final int availableTextWidth = textAreaWidth - totalIconWidth - horizontalMargin / 2;
			Point vipBadgeSize = new Point(0, 0);
			// The badge takes up width only while shown. When hidden, its size stays 0×0.
			if (!vipBadge.isHidden()) {
				vipBadgeSize.x = dpToPx(42);
				vipBadgeSize.y = dpToPx(18);
			}
			// icon row
			FrameLayout.LayoutParams iconRowParams =
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iconRowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			iconRowParams.setMarginEnd(horizontalMargin);
			iconRow.setLayoutParams(iconRowParams);

			LinearLayout.LayoutParams iconButtonParams =
					new LinearLayout.LayoutParams(iconSize, iconSize);
			iconButtonParams.setMarginStart(iconSpacing);
			videoCallButton.layoutIconFlipped(iconTouchSize, iconTouchSize, Gravity.CENTER, false);
			videoCallButton.setLayoutParams(iconButtonParams);

			iconButtonParams = new LinearLayout.LayoutParams(iconSize, iconSize);
			iconButtonParams.setMarginStart(iconSpacing);
			audioCallButton.layoutIconFlipped(iconTouchSize, iconTouchSize, Gravity.CENTER, false);
			audioCallButton.setLayoutParams(iconButtonParams);

			iconButtonParams = new LinearLayout.LayoutParams(iconSize, iconSize);
			chatButton.layoutIconFlipped(iconTouchSize, iconTouchSize, Gravity.CENTER, false);
			chatButton.setLayoutParams(iconButtonParams);
			// text column
			FrameLayout.LayoutParams textColumnParams =
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textColumnParams.gravity = Gravity.CENTER_VERTICAL;
			textColumnParams.setMarginStart(horizontalMargin + iconHolderSize);
			textColumnParams.setMarginEnd(totalIconWidth);
			textColumn.setLayoutParams(textColumnParams);
			int textLimit = ViewGroup.LayoutParams.WRAP_CONTENT;
			// measure name width (not constrained by container yet)
			firstText.measure(0, 0);
			int nameWidth = firstText.getMeasuredWidth();
			// name row (name + VIP)
			LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			nameRowParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			nameRowParams.setMarginEnd(horizontalMargin);
			nameRow.setLayoutParams(nameRowParams);
			// hard clamp text if it would overlap VIP
			if (nameWidth > availableTextWidth - vipBadgeSize.x) {
				textLimit = availableTextWidth - vipBadgeSize.x;
			}
			LinearLayout.LayoutParams nameTextParams =
					new LinearLayout.LayoutParams(textLimit, ViewGroup.LayoutParams.WRAP_CONTENT);
			firstText.setLayoutParams(nameTextParams);
			firstText.setGravity(Gravity.START);
			LinearLayout.LayoutParams vipParams = new LinearLayout.LayoutParams(vipBadgeSize.x, vipBadgeSize.y);
			vipParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			vipBadge.setLayoutParams(vipParams);
			LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			phoneText.setLayoutParams(phoneParams);
		}

		/**
		 * Chooses the name in order: the display name; then the formatted phone number if the
		 * display name equals the phone; then the name looked up by id; and last the formatted
		 * phone number.
		 */
		public void bindContact(Contact contact) {
			if (contact == null) {
				return;
			}
			this.contact = contact;
			String name = ContactDisplay.getDisplayName(contact);
			String phone = contact.getPhoneNumber();
			if (name != null && !name.isEmpty() && phone != null && !phone.isEmpty() && name.equals(phone)) {
				name = CommonUtils.formatPhoneNumber(name);
			}
			if ((name == null || name.isEmpty()) && contact.getId() != null) {
				String nameById = ChatContactManager.getInstance().getDisplayNameById(contact.getId());
				if (nameById != null && !nameById.isEmpty()) {
					name = nameById;
				}
			}
			if (name == null || name.isEmpty()) {
				name = CommonUtils.formatPhoneNumber(phone);
			}

			firstText.setText(name);
			firstText.measure(0, 0);
			iconHolder.measure(0, 0);
			int maxWidth = getScreenWidth(isPortrait());
			int width = firstText.getMeasuredWidth();
			int iconHolderWidth = iconHolder.getMeasuredWidth();
			// Example with a screen 360 px wide and an icon holder 52 px wide: a name wider than
			// 256 px gets a max width of 152 px.
			if (width > maxWidth || width > (maxWidth - iconHolderWidth * 2)) {
				firstText.setMaxWidth(maxWidth - iconHolderWidth * 4);
			}
			phoneText.setText(CommonUtils.formatPhoneNumber(phone));
			String image = contact.getPictureUrl();
			// A picture value that does not start with "http" is made into a full address by
			// MediaTransfer.buildUrl. Null and empty values are passed to the loader as they are.
			if (!StringHelper.isNullOrEmptyString(image) && !image.startsWith("http")) {
				image = MediaTransfer.buildUrl(image);
			}
			ImageLoader.loadWithPlaceholderOverride(image, ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON), iconHolder);
			// Hidden first, so a reused cell never shows the badge of the previous contact.
			vipBadge.hide();
			if (contact.isVip()) {
				vipBadge.show();
			}
			// Laid out again because the name width and badge visibility may have changed.
			updateLayout2();
		}

		private void onChatTapped(BaseView item) {
			if (contact == null) return;
			// Gets the contact's chat, creating it if needed. The callback opens it.
			ChatManager.getInstance().getOrCreateChat(contact, new OpenChatCallback(this));
		}

		private void onAudioCallTapped(BaseView item) {
			if (contact == null) return;
			NotificationHub.dispatch("OUTGOING_AUDIO_CALL", contact);
			App.instance.logEvent("Start_Audio_Call");
		}

		private void onVideoCallTapped(BaseView item) {
			if (contact == null) return;
			NotificationHub.dispatch("VIDEO_CALL", contact);
			App.instance.logEvent("Start_Video_Call");
		}

		class OpenChatCallback implements ChatManager.ChatCallback {
			final CallContactCell owner;

			OpenChatCallback(CallContactCell owner) {
				this.owner = owner;
			}

			@Override
			public void onChat(AChat chat) {
				// Opens only when the manager returns a chat.
				if (chat != null) {
					ChatActionController.getInstance().openChat(chat);
				}
			}
		}
	}
}
