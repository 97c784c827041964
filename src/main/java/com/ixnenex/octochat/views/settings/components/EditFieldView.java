/*
 * Settings screen that edits one text value: a profile nickname or status, a group title or
 * description, or a broadcast name, picked by the public mode string. The caller sets mode, then
 * calls one of the setData overloads and optionally setMaxCharacters. After that, viewWillAppear
 * uses mode to choose the title, label and hint. The keyboard Done/Next action and nav bar item 1
 * both route through the same mode dispatch to saveName, saveStatus or saveGenericField. A save
 * changes the profile or chat model, shows the shared loader with a callback that hides it and
 * raises an alert, posts an update message on BusSingleton, and tracks an analytics event. Showing
 * and closing the keyboard is requested only through NotificationHub events.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.service.message.ServiceMessages;
import app.util.CommonUtils;

import analytics.EventTracker;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.StringHelper;

import org.json.JSONObject;

public class EditFieldView extends NavBarMenuView {

	/**
	 * Closes the keyboard only by posting the CLOSE_KEYBOARD event; onBackPressed calls it from a
	 * delayed runnable.
	 */
	private static void closeKeyboard() {
		NotificationHub.notifyEvent("CLOSE_KEYBOARD");
	}


	/**
	 * Key of the field being edited
	 */
	public String mode;

	/**
	 * UI
	 */
	protected LinearLayout container;
	protected LabelView nameLabel;
	protected FrameLayout inputFrame;
	protected TextView counterView;
	protected EditText inputField;
	protected View separator;
	protected LabelView messageLabel;

	/**
	 * Internal state
	 */
	protected ChatModel model;
	/**
	 * Set only by setData(Profile). The profile save paths do nothing when it is null.
	 */
	protected Profile profile;
	/**
	 * Zero means no limit. With zero, no length filter is installed, viewWillAppear hides the
	 * counter, and updateCounter returns at once.
	 */
	protected int maxCharacters;




	//--------------------------
	// Initialization

	public EditFieldView(@NonNull Context context) {
		super(context);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);

		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setSoundEffectsEnabled(false);
		// Tapping anywhere in the column focuses the single input field.
		container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputField.requestFocus();
			}
		});
		addView(container);

		nameLabel = new LabelView(context);
		nameLabel.setText(localize("name").toUpperCase());
		container.addView(nameLabel);
		nameLabel.applyLabelFont(Typeface.BOLD, 10, getColor("profile_info_title"));
		nameLabel.setTextGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		nameLabel.getLabel().setLetterSpacing(0.1f);

		inputFrame = new FrameLayout(context);
		container.addView(inputFrame);

		inputField = new EditText(context);
		inputField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		inputField.setMaxLines(1);
		inputField.setSingleLine(true);
		inputField.setHintTextColor(getColor("about_color"));
		inputField.setBackgroundColor(Color.TRANSPARENT);
		// Done is the action the editor listener below reacts to, so the keyboard's action key
		// triggers a save.
		inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputFrame.addView(inputField);
		applyFont(inputField, Typeface.NORMAL, 16, getColor("settings_title"));
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Done and Next are treated alike, with the same mode dispatch as nav bar item 1.
				// Any mode other than the two profile keys goes to saveGenericField. Returning
				// true marks the action as handled.
				if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT) {
					if (mode.equals("profile_name")) {
						saveName();
					} else if (mode.equals("profile_status")) {
						saveStatus();
					} else {
						saveGenericField();
					}

					return true;
				}
				return false;
			}
		});

		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputes the remaining-character count on every edit, including the setText
				// calls made by setData.
				updateCounter();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		if (isRtlLayout()) {
			inputField.setTextDirection(TEXT_DIRECTION_RTL);
		}

		counterView = new TextView(context);
		applyFont(counterView, Typeface.NORMAL, 10, getColor("about_color"));
		// Placeholder text gives the counter a width when layoutViews measures it. That width sets
		// the input's end margin, so typed text stops before the counter.
		counterView.setText("xxxx");
		inputFrame.addView(counterView);

		separator = new View(mContext);
		separator.setBackgroundColor(getColor("profile_edit_status_sep"));
		container.addView(separator);

		messageLabel = new LabelView(context);
		messageLabel.setText(localize("edit_profile_field_message"));
		messageLabel.setTextColor(getColor("about_color"));
		messageLabel.getLabel().setSingleLine(false);
		messageLabel.getLabel().setMaxLines(3);
		container.addView(messageLabel);
		applyFont(messageLabel.getLabel(), Typeface.NORMAL, 12, getColor("about_color"));
		setLineHeight(messageLabel.getLabel(), 16);
		messageLabel.getLabel().setLetterSpacing(0.03f);
		messageLabel.setTextGravity(Gravity.START|Gravity.CENTER_VERTICAL);

		setBackgroundColor(getColor("bottom_sheet_bg"));

		// Called only after every child exists, because it assigns layout params to each one.
		layoutViews();
	}

	@Override
	public void onThemeChanged(String theme) {
		super.onThemeChanged(theme);

		// Reapplies every themed color set in initContext, because those colors were read once at
		// creation.
		int captionColor = getColor("about_color");

		nameLabel.setTextColor(getColor("profile_info_title"));
		inputField.setHintTextColor(captionColor);
		inputField.setBackgroundColor(Color.TRANSPARENT);
		inputField.setTextColor(getColor("settings_title"));
		counterView.setTextColor(captionColor);
		separator.setBackgroundColor(getColor("profile_edit_status_sep"));
		messageLabel.setTextColor(captionColor);
		messageLabel.getLabel().setTextColor(captionColor);

		if (mNavigationView != null) {
			mNavigationView.showBackButton();
		}

		setBackgroundColor(getColor("bottom_sheet_bg"));
	}

	@Override
	public void setNavigationFlag(boolean goBack) {

		// Closes the keyboard before popping; goBack is passed through to popView unchanged.
		NotificationHub.notifyEvent("CLOSE_KEYBOARD");

		if (mNavigationView != null) {
			mNavigationView.popView(goBack);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Closing is requested twice: once right away inside setNavigationFlag, and again 250 ms
		// later after the pop has started. Returning true reports the back press as consumed.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				closeKeyboard();
			}
		}, 250);
		setNavigationFlag(true);
		return true;
	}

	@Override
	public void onNavBarClick(int identifier, JSONObject params) {
		super.onNavBarClick(identifier, params);

		// Identifier 1 saves and 0 goes back; other identifiers get only the superclass handling.
		switch (identifier) {
			case 1: // save
				if (mode.equals("profile_name")) {
					saveName();
				} else if (mode.equals("profile_status")) {
					saveStatus();
				} else {
					saveGenericField();
				}

				break;
			case 0: // Back
				onBackPressed();
				break;
		}
	}

	public void setData(final AChat chat) {
		// Needs mode to be set beforehand and quietly does nothing on a null chat or mode. The
		// chat is wrapped in a new ChatModel that saveGenericField and saveChatField later read.
		if (chat == null || mode == null) {
			return;
		}
		model = new ChatModel();
		model.mChat = chat;

		String att;
		// Branches run in order: group title, group description, then broadcast. A group with any
		// other mode leaves the field as it was.
		if (model.isGroup() && mode.equals("title")) {
			att = model.getGroupName();
			inputField.setText(StringHelper.isNullOrEmptyString(att) ? "" : att);
			// Puts the cursor after the loaded text so typing appends.
			inputField.setSelection(inputField.getText().length());
		} else if (model.isGroup() && mode.equals("description")) {
			att = model.getGroupDescription();

			//Do not show hint text in edit field

			if (att.equals(ThemeHelper.getString("add_group_description"))) att = "";

			// Unlike the title and broadcast branches, the description is set without a
			// null-or-empty check.
			inputField.setText(att);
			inputField.setSelection(inputField.getText().length());
		} else if (model.isBroadcast()) {
			att = model.getBroadcastName();
			inputField.setText(StringHelper.isNullOrEmptyString(att) ? "" : att);
			inputField.setSelection(inputField.getText().length());
		}
	}

	public void setData(final Profile profile) {
		if (profile == null) {
			return;
		}
		this.profile = profile;

		String att;
		// Expects mode to be set, since there is no null check here. Other modes leave the text
		// unchanged, but the cursor is still moved to the end below.
		if (mode.equals("profile_name")) {
			att = profile.getNickName();
			inputField.setText(StringHelper.isNullOrEmptyString(att) ? "" : att);
		} else if (mode.equals("profile_status")) {
			att = profile.getStatus();
			inputField.setText(StringHelper.isNullOrEmptyString(att) ? "" : att);
		}
		inputField.setSelection(inputField.getText().length());
	}


	@Override
	public void viewWillAppear(Boolean animated) {
		super.viewWillAppear(animated);

		// Expects mNavigationView to be attached by the time the view appears; it is used without
		// the null check other methods make.
		mNavigationView.hideAllBars();
		mNavigationView.showBackButton();

		// A null or unrecognized mode falls through to the group description title, label and
		// hint.
		if (mode != null && mode.equals("profile_name")) {
			mNavigationView.setTitleWithFlag(localize("edit_name"), true);
			nameLabel.setText(localize("your_name").toUpperCase());
			inputField.setHint(localize("your_name"));
		} else if (mode != null && mode.equals("profile_status")) {
			mNavigationView.setTitleWithFlag(localize("edit_status"), true);
			nameLabel.setText(localize("your_status").toUpperCase());
			inputField.setHint(localize("your_status"));
		} else if (mode != null && mode.equals("title")) {
			mNavigationView.setTitleWithFlag(localize("group_title"), true);
			nameLabel.setText(localize("title").toUpperCase());
			inputField.setHint(localize("title"));
		} else {
			mNavigationView.setTitleWithFlag(localize("group_description"), true);
			nameLabel.setText(localize("description").toUpperCase());
			inputField.setHint(localize("description"));
		}

		inputField.requestFocus();

		// Focus is requested first so the keyboard opened by SHOW_KEYBOARD targets this field.
		NotificationHub.notifyEvent("SHOW_KEYBOARD");

		// The counter stays hidden only until updateCounter runs with a nonzero limit.
		if (maxCharacters == 0) {
			counterView.setVisibility(View.GONE);
		}
	}

	@Override
	public void viewWillDisappear(Boolean animated) {
		super.viewWillDisappear(animated);

		NotificationHub.notifyEvent("CLOSE_KEYBOARD");
	}


	/**
	 * Format counter based on allowed max characters
	 */
	private void updateCounter() {
		// Example: with a limit of 25 and the text "Alice" (length 5), the counter shows 20. It is
		// made visible again here if viewWillAppear hid it.
		if (maxCharacters == 0) {
			return;
		}

		// Update counter visibility
		if (counterView.getVisibility() != VISIBLE) {
			counterView.setVisibility(View.VISIBLE);
		}

		// Calculate the number of characters left
		int length = inputField.getText().length();
		int remaining = maxCharacters - length;

		// Update counter label
		counterView.setText(String.valueOf(remaining));
	}

	/**
	 * Shows the full limit before any edit and replaces every existing filter on the field with a
	 * single LengthFilter. If called after setData, this text overwrites the remaining count until
	 * the next edit. Calling it first lets setData's setText produce the correct count.
	 */
	public void setMaxCharacters(int maxChars) {
		counterView.setText(String.valueOf(maxChars));
		this.maxCharacters = maxChars;

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxChars);
		inputField.setFilters(filterArray);
	}

	/**
	 * Applies the layout parameters to the views
	 */
	protected void layoutViews() {
		// The side margin is 16dp on phones and 40dp on tablets. It serves as the container's
		// start margin and the message's top and end margins.
		int labelMargin = dpToPx(16);
		// Measured with unspecified specs, so the width is that of the counter's current text at
		// 10sp.
		counterView.measure(0, 0);
		int xOffset = counterView.getMeasuredWidth();
		if (isTablet()) {
			labelMargin = dpToPx(40);
		}
		int fieldHeight = dpToPx(38);

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameParams.topMargin = dpToPx(108);
		frameParams.setMarginStart(labelMargin);
		container.setLayoutParams(frameParams);

		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		nameLabel.setLayoutParams(labelParams);

		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight);
		inputParams.gravity = Gravity.START;
		inputFrame.setLayoutParams(inputParams);

		frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		frameParams.gravity = Gravity.START;
		// The input ends at the counter width plus 16dp from the frame end. The counter itself
		// sits 16dp from the end, so the two do not overlap.
		frameParams.setMarginEnd(xOffset + dpToPx(16));
		inputField.setGravity(Gravity.START);
		inputField.setLayoutParams(frameParams);

		frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
		frameParams.setMarginEnd(dpToPx(16));
		counterView.setLayoutParams(frameParams);

		LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
		separator.setLayoutParams(sepParams);

		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		messageParams.topMargin = labelMargin;
		messageParams.setMarginEnd(labelMargin);
		messageParams.gravity = Gravity.START;
		messageLabel.setLayoutParams(messageParams);
	}

	/**
	 * Called when the input field is detected to be empty on an action end event.
	 * Shows an alert for an empty title, otherwise closes the view.
	 */
	protected void handleEmptyInput() {
		// saveGenericField never calls this in description mode. In practice, an empty title
		// raises an alert and stays open, while an empty broadcast name just closes the view.
		if (mode.equals("title")) {
			App.instance.showAlertPopup(localize("invalid_name"));
		} else {
			setNavigationFlag(true);
		}
	}

	/**
	 * Perform save actions for string input that does not belong to a user profile
	 */
	protected void saveGenericField() {
		Editable e = inputField.getText();
		if (e == null) {
			return;
		}
		// Control characters are removed before the emptiness check, and the trim makes
		// whitespace-only input count as empty. Description mode skips the check, so it can be
		// cleared.
		String text = CommonUtils.removeControlChars(e.toString());

		if (text.trim().length() == 0 && mode != null && !mode.equals("description")) {
			handleEmptyInput();
			return;
		}

		// Only leading spaces are removed, so "  Team  " is saved as "Team  ".
		text = CommonUtils.trimLeadingSpaces(text);

		if (model != null) {
			if (model.isGroup()) {
				// Compares against the chat fetched fresh from ChatManager, not the model. If that
				// chat is missing or not a GroupChat, current stays "", so any non-empty text is
				// saved.
				AChat chat = ChatManager.getInstance().getChat(model.getId());

				String current = "";
				if (chat != null && chat instanceof GroupChat) {
					if (mode.equals("title")) {
						current = chat.getTitle();
					} else {
						current = ((GroupChat)chat).getDescription();
					}
				}

				// Unchanged text only closes the view. After saveChatField the view stays open,
				// because that method never pops it.
				if (!text.equals(current)) {
					saveChatField(text);
				} else {
					setNavigationFlag(true);
				}
			} else if (model.isBroadcast()) {
				if (!text.equals(model.getBroadcastName())) {
					saveChatField(text);
				} else {
					setNavigationFlag(true);
				}
			}
		}
	}

	/**
	 * Updates group name or description, or broadcast name
	 * @param value New value to set title, description or broadcast name to
	 */
	protected void saveChatField(String value) {
		String jid;

		if (model == null) {
			return;
		}

		// The id part before the first '@' is used only as the analytics parameter. For example,
		// "12345@host" becomes "12345". An id with no '@', or one starting with '@', is used
		// whole.
		String id = model.getId();
		int idx = id.indexOf("@");
		if (idx > 0) {
			jid = id.substring(0, idx);
		} else {
			jid = id;
		}

		if (model.isGroup() && mode.equals("title")) {
			// A title matching an official channel name shows a toast and returns before the model
			// is touched.
			if (ChatManager.getInstance().isOfficialChannel(value)) {
				ChatActionController.getInstance().showToast(localize("group_name_exist"));
				return;
			} else {
				// The name is set on the model first, so the GroupChat in model.mChat that is
				// posted through updateChatInfo carries the new value.
				model.setGroupName(value);
				LoaderPopupView.getInstance().showOnMainThread(() -> showUpdatingGroupTitle());
				GroupChat groupChat = ((GroupChat)model.mChat);

				BusSingleton.INSTANCE.postAction(
					ServiceMessages.updateChatInfo(groupChat)
				);
				EventTracker.getInstance().trackEventWithParams("VIEW_GROUP_CHANGE_NAME", new String[]{jid});
			}
		} else if (model.isGroup() && mode.equals("description")) {
			model.setGroupDescription(value);
			LoaderPopupView.getInstance().showOnMainThread(() -> showUpdatingGroupDescription());
			GroupChat groupChat = ((GroupChat)model.mChat);
			BusSingleton.INSTANCE.postAction(
					ServiceMessages.updateChatInfo(groupChat)
			);
			EventTracker.getInstance().trackEventWithParams("VIEW_GROUP_CHANGE_DESCRIPTION", new String[]{jid});
		}

		// This is a separate check, not an else branch. Broadcasts are saved whatever the mode,
		// while the group branches above require a matching mode.
		if (model.isBroadcast()) {
			model.setBroadcastName(value);
			LoaderPopupView.getInstance().showOnMainThread(() -> showUpdatingBroadcastName());
			BroadcastChat broadcastChat = ((BroadcastChat) model.mChat);
			BusSingleton.INSTANCE.postAction(
					ServiceMessages.updateChatInfo(broadcastChat)
			);
			EventTracker.getInstance().trackEventWithParams("VIEW_BROADCAST_CHANGE_BROADCAST_NAME", new String[]{jid});
		}
	}

	/**
	 * Perform save actions for nickname input that belongs to a user profile
	 */
	protected void saveName() {
		Editable e = inputField.getText();
		if (e == null) {
			return;
		}
		String name = CommonUtils.removeControlChars(e.toString());

		// Whitespace-only input shows a toast and keeps the view open. An unchanged name skips the
		// update but still closes. The view also closes when updateNickName declines for lack of a
		// connection.
		if (name.trim().length() == 0) {
			ChatActionController.getInstance().showToast(localize("please_enter_your_name"));
		} else {
			name = CommonUtils.trimLeadingSpaces(name);
			if (profile != null) {
				if (!name.equals(profile.getNickName())) {
					updateNickName(name);
				}
				setNavigationFlag(true);
			}
		}
	}

	/**
	 * Updates the current nickname of the profile to the provided value
	 * @param newName the new nickname
	 */
	protected void updateNickName(String newName) {
		if (profile == null) {
			return;
		}

		ChatActionController chatAction = ChatActionController.getInstance();
		// Nothing changes locally unless ensureInternetConnection returns true, so the profile
		// keeps its old nickname when offline.
		if (chatAction.ensureInternetConnection()) {

			profile.setNickName(newName);

			LoaderPopupView.getInstance().showOnMainThread(() -> showUpdatingProfileName());

			BusSingleton.INSTANCE.postAction(
					ServiceMessages.updateUserProfile(profile)
			);

			// Logs the profile update through App.instance and also tracks the setup analytics
			// event.
			App.instance.logMissedCallEvent("Update_Profile_Name");
			EventTracker.getInstance().trackEvent("SETUP_PROFILE_UPDATE_NAME");
		}
	}

	/**
	 * Perform save actions for status input that belongs to a user profile
	 */
	protected void saveStatus() {
		Editable e = inputField.getText();
		if (e == null) {
			return;
		}
		String status = CommonUtils.removeControlChars(e.toString());

		// The connection is checked before the emptiness check, so offline input gives no feedback
		// here. The unchanged test compares trimmed input, so input "Busy " against a stored
		// "Busy" just closes without saving.
		if (profile != null && ChatActionController.getInstance().ensureInternetConnection()) {
			if (status.trim().length() == 0) {
				ChatActionController.getInstance().showToast(localize("please_enter_your_status"));
			}  else if (status.trim().equals(profile.getStatus())) {
				setNavigationFlag(true);
			}  else {
				// Only leading spaces are trimmed before storing, matching saveName and
				// saveGenericField.
				status = CommonUtils.trimLeadingSpaces(status);
				profile.setStatus(status);

				// Show edit status loading
				LoaderPopupView.getInstance().showOnMainThread(() -> showUpdatingProfileStatus());
				BusSingleton.INSTANCE.postAction(ServiceMessages.updateUserProfile(profile));
				EventTracker.getInstance().trackEvent("SETUP_PROFILE_UPDATE_STATUS");

				setNavigationFlag(true);
			}
		}
	}

	/**
	 * Each of these loader callbacks hides the shared loader, wraps a localized text with
	 * getLoaderTimeoutMessage, and shows it as an alert.
	 */
	private void showUpdatingProfileStatus() {
		LoaderPopupView.getInstance().hide();
		String text = getLoaderTimeoutMessage(localize("updating_profile_status"));
		App.instance.showAlertPopup(text);
	}

	private void showUpdatingProfileName() {
		LoaderPopupView.getInstance().hide();
		String text = getLoaderTimeoutMessage(localize("update_profile_name"));
		App.instance.showAlertPopup(text);
	}

	private void showUpdatingBroadcastName() {
		LoaderPopupView.getInstance().hide();
		String text = getLoaderTimeoutMessage(localize("updating_broadcast_name"));
		App.instance.showAlertPopup(text);
	}

	private void showUpdatingGroupDescription() {
		LoaderPopupView.getInstance().hide();
		String text = getLoaderTimeoutMessage(localize("updating_group_description"));
		App.instance.showAlertPopup(text);
	}

	private void showUpdatingGroupTitle() {
		LoaderPopupView.getInstance().hide();
		String text = getLoaderTimeoutMessage(localize("updating_group_title"));
		App.instance.showAlertPopup(text);
	}
}
