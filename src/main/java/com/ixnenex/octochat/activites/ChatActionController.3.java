package com.ixnenex.octochat.activites;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import app.chats.ForwardChatCallback;

import app.util.CommonUtils;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupPresenter;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.views.channels.ChannelDetailView;
import com.ixnenex.octochat.views.channels.ChannelInfoView;
import com.ixnenex.octochat.views.chat.ArchivedChatsView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.ChatMediaPreviewView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.contacts.ShareContactsView;
import com.ixnenex.octochat.views.discover.fifa.FifaNewsView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.InviteFriendScreen;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import app.channel.ChannelMessageSender;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;

import app.error.DebugLog;
import app.json.JsonUtils;
import app.chat.mapping.ChatMapper;
import app.services.ProfileManager;
import app.config.ThemeHelper;

public class ChatActionController {
	
	private final static String TAG = ChatActionController.class.getSimpleName();

	protected static String[] wallpaperOptions = new String[]{"wallpaper_library", "gallery", "solid_color", "default", "no_wallpaper"};

	protected boolean isActive;

	protected boolean paused;
	MainActivity activity;
	private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
	private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();

	private boolean idMatches;
	String pendingText;
	private ChatModel chatModel;
	private ChatView chatView;
	private boolean isBusy;
	boolean contactsVisible = false;
	public String text;
	public Date date;
	ChatProfileView profileView;
	private Handler handler;
	private final Runnable backgroundRunnable;

	private static ChatActionController instance;
	
	public static ChatActionController getInstance() {
		if (instance == null){
			instance = new ChatActionController();
		}
		
		return instance;
	}

	private void sendMessagesToContacts(List<Message> msgList, List<Contact> contacts, boolean isRequestFromShare, String shareCaption) {
		String caption = shareCaption;

		// An empty or null contact list, or a null message list, sends nothing; an empty message
		// list still creates or looks up a chat for every contact.
		if (contacts == null || contacts.size() == 0 || msgList == null) {
			return;
		}

		// A caption equal to the literal word "null" in any case is treated the same as a missing
		// caption, so neither is ever sent as text.
		if (caption != null && caption.equalsIgnoreCase("null")){
		    caption = "";
		}

		if (caption == null) {
		    caption = "";
		}
		
		final int contactCount = contacts.size();
		final int messageCount = msgList.size();
		final AtomicReference<AChat> lastChat = new AtomicReference<>();
		// One slot per message, shared by every ForwardChatCallback; it is read below only when
		// exactly one contact was targeted, so with several contacts each callback may overwrite
		// the slots.
		final Message[] archiveMessages = new Message[messageCount];
		
		for (int i = 0; i < contactCount; i++) {
			final Contact contact = contacts.get(i);
			ChatManager.getInstance().getOrCreateChat(contact, new ForwardChatCallback(this, contact, messageCount, msgList, caption, archiveMessages, lastChat));
		}

		// Reached only when a ForwardChatCallback filled lastChat before getOrCreateChat returned;
		// if every chat is resolved later, lastChat stays null here and no chat is opened.
		if (lastChat.get() != null && contacts.size() == 1 && !isRequestFromShare) {
			AChat chat = lastChat.get();
			
			activity.navigator.popAllButRoot();
			getInstance().openChat(chat);
			if (chatView != null){
				for (int i = 0; i < messageCount; i++) {
					 chatView.pushMessage(chat, archiveMessages[i], false);
				}
			}
		}
	}

	private void sendText(String text, JSONObject mid, boolean isRequestFromShare){
		int gochatIndex = 0;
		if(isRequestFromShare) {
			// Strip the invitation text appended by the share/invite option
			gochatIndex = text.indexOf(ThemeHelper.getString("invitation_message"));
			// The check is "> 0", so a marker at position 0 is left in place and the text is not
			// cut.
			if(gochatIndex > 0){
				text = text.substring(0,gochatIndex).replace(ThemeHelper.getString("shared_by_gochat"),"").trim();
			}
			// This second search runs on the text already cut at the invitation marker, so both
			// markers can be stripped in turn.
			gochatIndex = text.indexOf(ThemeHelper.getString("download_the_gochat_app"));
			if(gochatIndex > 0){
				text = text.substring(0,gochatIndex).replace(ThemeHelper.getString("shared_by_gochat"),"").trim();
			}
		}
		// Text over 2048 characters is not sent directly; the user confirms first, and only the
		// first 2048 characters go out, e.g. 3000 characters send 2048 and drop 952. Cancelling
		// sends nothing.
		if(text.length() > 2048){
			String message = text;
            String msg = ThemeHelper.getString("exceeds_max_char").replace("$numChars", String.valueOf(2048));
			PopupPresenter.getInstance().showAttachment(PopupFactory.with(activity).createAlert("alert", msg, ThemeHelper.getString("send_cap"), ThemeHelper.getString("cancel")).setButtonListener(new PopupFactory.ButtonListener() {
				@Override
				public void onConfirm(PopupFactory.PopupView buttonView) {
					String textToSend = message.substring(0, 2048);
					sendTextMessage(textToSend, mid);
				}

				@Override
				public void onCancel(PopupFactory.PopupView buttonView) {}
				})
			);
		}else{
			sendTextMessage(text,mid);
		}
	}

	private void showCallBar(){
		app.util.Logger2.debug(TAG, "goCalls:NotificationCenter.SHOW_CALL_BAR(true)");
		setCallBarVisible(true);
	}

	private static void reconnectXmpp(){
		XMPPClient.INSTANCE.reconnect();
		if(!app.call.RpcManager.getInstance().isConnected()) {
			Core core = Core.INSTANCE;
			if(core.isLoggedIn()) {
				core.checkAvailableDomain();
			}
		}
	}

	private void sendAudioMessages(final String audioFilePath, final String duration, final String audioFileSize, List contactList){
		if (contactList != null && contactList.size() > 0) {
			for (int i = 0, size = contactList.size(); i < size; i++) {
				Contact contact = (Contact) contactList.get(i);
				if (contact != null && contact.getId() != null) {
					final String jid = contact.getId();
					final boolean isGroup = contact.isIsGroupContact();

				        Message msg = new Message();
				        MessageDetail messageBody = new MessageDetail();
				        msg.setMid(Core.INSTANCE.getMessageId());
				        // The time is in microseconds, milliseconds multiplied by 1000, e.g.
				        // 1700000000000 ms becomes "1700000000000000".
				        msg.setMsgTime(String.valueOf(1000L * new Date().getTime()));
				        msg.setLocalPath(audioFilePath);
				        msg.setDuration(duration);
						msg.setGroupChatSender(Core.INSTANCE.getCurrentJid());
						msg.setIsSender(true);
						msg.setStatus("N");
				        msg.setMsgType("audio");
				        messageBody.setMessageType("audio");
				        msg.setChatUser(jid);
				        msg.setFileSize(audioFileSize);
				        MediaDetail audioMedia = MediaFileUtils.createMediaDetail("audio", audioFilePath, "");
				        audioMedia.setDuration(duration);
				        audioMedia.setFileSize(audioFileSize);
				        audioMedia.setMusicFile(true);
						// The file type is set only for a non-empty path; otherwise both message
						// and media keep no extension.
						if(!StringHelper.isNullOrEmptyString(audioFilePath)) {
							String audioExtension = com.ixnenex.utils.MediaFileHelper.getUriExtension(Uri.parse(audioFilePath));
							msg.setFileType(audioExtension);
							audioMedia.setFileType(audioExtension);
						}
				        messageBody.setMedia(audioMedia);
				        msg.setMsgBody(MessageFactory.createGson().toJson(messageBody));

				        Author author = new Author();
				        AChat chat = ChatManager.getInstance().getChat(jid);
				        ChatModel chatModel = new ChatModel();
				        chatModel.mChat = chat;
				        msg.setChatType(chatModel.getTrueChatType());

				        // Runs before the send so the chat reflects the outgoing message even
				        // while the send is still pending.
				        updateChatForMessage(msg, jid);
				        // Channels, one-to-one chats and groups each use their own sender; the
				        // group flag comes from the contact, while channel status comes from the
				        // stored chat.
				        if (chatModel.isChannel()) {
				            ChannelMessageSender.getInstance().sendChannelMessage(msg, chatModel, new ChannelSendResultListenerB(ChatActionController.this, chat));
				        } else if (!isGroup) {
				            author.setId(jid);
				            author.setPhoneNumber(CommonUtils.stripPhoneSymbols(jid));
				            author.setName(contact.getName());
				            ChatManager.getInstance().sendMessageToAuthor(msg, author, null, new MessageSendCallbackB(ChatActionController.this, jid, jid));
				        } else {
				            ChatManager.getInstance().sendMessageWithListener(msg, chat, null, new GroupMessageSendCallbackB(ChatActionController.this, chat, jid));
				        }
				    
				}
			}

			// Navigation is reset once after all sends; a single recipient's chat is then
			// reloaded, while several recipients leave the user at the root view.
			NavigationView nav = activity.navigator;
			if (nav != null) {
				nav.popAllButRoot();
				if (contactList.size() == 1) {
					AItem aItem = (Contact) contactList.get(0);
					if (aItem != null && aItem.getId() != null) {
						AChat chat = ChatManager.getInstance().getChat(aItem.getId());
						reloadChat(chat);
					}
				}
			}
		}
	}

	private void showContactPicker(JSONArray jsonArray, List contacts){
		if (contacts != null && contacts.size() > 0) {
			ShareContactsView contactView = new ShareContactsView(activity);
	        contactView.setPickingMode(true);
	        contactView.setDataSource(jsonArray);
	        contactView.listener = new ContactShareListener(this, contacts);
	        activity.pushView(contactView, true);
	    }
	}
	
	private static void hideMediaLoading() {
        LabelContainerView.getInstance().hide();
        getInstance().onMediaLoadFailed();
    }

	/**
	 * total100 is the number of recipients and must not exceed contactList.size(), because
	 * contactList.get(i) is called for each i. Every recipient gets its own message with a fresh
	 * id.
	 */
	private void sendFileMessages(int total100, String path, String name, long size, int count, Uri uri, List contactList){
		LabelContainerView.getInstance().hide();
		for (int i = 0; i < total100; i++) {
			Message msg = new Message();
	        MessageDetail messageBody = new MessageDetail();
	        msg.setMid(Core.INSTANCE.getMessageId());
	        // Microsecond timestamp, the same unit as for audio messages.
	        msg.setMsgTime(String.valueOf(1000L * new Date().getTime()));
	        msg.setLocalPath(path);
	        msg.setCaption(name);
	        msg.setFileName(name);
	        msg.setFileSize(String.valueOf(size));
			msg.setGroupChatSender(Core.INSTANCE.getCurrentJid());
			msg.setIsSender(true);
			msg.setStatus("N");
	        msg.setMsgType("file");
	        messageBody.setMessageType("file");
	        MediaDetail fileMedia = MediaFileUtils.createMediaDetail("file", path, name);
	        fileMedia.setFileName(name);
	        fileMedia.setFilePages(String.valueOf(count));
	        fileMedia.setFileSize(String.valueOf(size));
	        String extension = com.ixnenex.utils.MediaFileHelper.getUriExtension(uri);
	        msg.setFileType(extension);
	        fileMedia.setFileType(extension);
	        messageBody.setMedia(fileMedia);
	        msg.setMsgBody(MessageFactory.createGson().toJson(messageBody));

	        // A null contact or one without an id is skipped after its message is built, so
	        // nothing is sent to it.
	        Contact contact = (Contact) contactList.get(i);
			if (contact != null && contact.getId() != null) {
				String jid = contact.getId();
				boolean isGroup = contact.isIsGroupContact();
				msg.setChatUser(jid);
		        Author author = new Author();
		        AChat chat = ChatManager.getInstance().getChat(jid);
		        ChatModel chatModel = new ChatModel();
		        chatModel.mChat = chat;
		        msg.setChatType(chatModel.getTrueChatType());

		        updateChatForMessage(msg, jid);
		        if (chatModel.isChannel()) {
		            ChannelMessageSender.getInstance().sendChannelMessage(msg, chatModel, new ChannelSendResultListenerA(this, chat));
		        } else if (!isGroup) {
		            author.setId(jid);
		            author.setPhoneNumber(CommonUtils.stripPhoneSymbols(jid));
		            author.setName(contact.getName());
		            ChatManager.getInstance().sendMessageToAuthor(msg, author, null, new MessageSendCallbackA(ChatActionController.this, jid, jid));
		        } else {
		            ChatManager.getInstance().sendMessageWithListener(msg, chat, null, new GroupMessageSendCallbackA(ChatActionController.this, chat, jid));
		        }

			}
		}

    }

	/**
	 * Runs on chatQueue off the main thread; every UI step is posted back with runOnMainThread.
	 */
	private void processMediaUri(final Uri uri, final int total100, final List contactList) {
        String path;
        try {
            path = com.ixnenex.utils.MediaFileHelper.getRealPathFromUri(uri);
        } catch (URISyntaxException e) {
            DebugLog.logError(e);
            path = null;
        }
        app.util.Logger2.debug(TAG, "realFilePath=" + path);
        // A path outside the app folder, or none at all, is replaced by an upload copy path
        // obtained from the URI.
        if (path == null || !com.ixnenex.utils.MediaFileHelper.isInAppFolder(path)) {
            Uri pathUri = Uri.parse(uri.toString());
            path = com.ixnenex.utils.MediaFileHelper.getUploadRealPathOrNull(pathUri, "file");
            app.util.Logger2.debug(TAG, "mediaRealPath=" + path);
        }
        // Oversized files stop here; the loading label is hidden on the main thread and nothing is
        // sent.
        if (!com.ixnenex.utils.MediaFileHelper.isWithinMaxSize(path)) {
            runOnMainThread(() -> hideMediaLoading());
            return;
        }
        // The display name is the last path segment, e.g. "/a/b/report.pdf" gives "report.pdf"; it
        // is overridden below by a stored message's name or by the scoped-storage copy.
        String name = path.substring(path.lastIndexOf("/") + 1);
        String fileName = uri.toString();
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		String localPath2 = com.ixnenex.utils.MediaFileHelper.getExternalFilePath("file", fileName, false);
		MessageRepository messageRepo = DatabaseHub.userRepository;
        Message existMsg = messageRepo.getMessageByLocalPath(localPath2);
		// Prefer the file name stored with an already known message for this file
        if(existMsg != null){
			name = existMsg.getFileName();
        } else{
			// When no message matches the first local path, the lookup is retried with the
			// alternate external path, built with the flag set to true.
			Message msgFromURL = messageRepo.getMessageByLocalPath(com.ixnenex.utils.MediaFileHelper.getExternalFilePath("file", fileName, true));
			if(msgFromURL != null){
				name = msgFromURL.getFileName();

            }
        }

		// The page count and size are read from the URI, not from the resolved path, so both
		// reflect the source the user chose.
		int count = MediaBitmapUtils.getPdfPageCount(uri);
		long size = MediaBitmapUtils.getFileSize(uri);
		String path3 = path;

		// On scoped storage the content URI is sent and the name comes from the copied file
		if (com.ixnenex.utils.MediaFileHelper.isScopedStorage()) {
			path3 = uri.toString();
			Pair<String, String> fileNamePair = com.ixnenex.utils.MediaFileHelper.copyAndGetNamePair(uri, "file");
			if (fileNamePair != null) {
				name = fileNamePair.first;
			}
		}
        // Effectively final copies are needed for capture by the lambda below.
        final String path4 = path3;
        final String name2 = name;
        runOnMainThread(() -> sendFileMessages(total100, path4, name2, size, count, uri, contactList));
    }

	public static String getContactRingtone(Context context, String jid) {
		// Returns null without contacts permission, and also for an empty jid or when nothing
		// matches.
		if (!PermissionsManager.getInstance().hasContactsPermission()) {
			return null;
		}
		String contactId = null;
		if (jid != null && jid.length() > 0) {
			Uri customRingtoneUri = Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(jid));
			Cursor cursor = context.getContentResolver().query(customRingtoneUri, new String[]{"custom_ringtone"}, null, null, null);
			if (cursor != null) {
				// When several contacts match, the ringtone of the last row wins.
				while (cursor.moveToNext()) {
					contactId = cursor.getString(cursor.getColumnIndexOrThrow("custom_ringtone"));
				}
				cursor.close();
			}
		}
		return contactId;
	}

	private void loadMedia(Uri uri, List contactList){
		if (contactList != null && contactList.size() > 0){
		    // The recipient count is fixed before queueing so the background task sends exactly
		    // one message per contact present now.
		    final int total100 = contactList.size();
			LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("loading_media"));
            // Navigation is reset right after queueing, without waiting for the background copy,
            // so the chat reloads before the file message exists.
            QueueRegistry.chatQueue.execute(() -> processMediaUri(uri, total100, contactList));
            NavigationView nav = activity.navigator;
			if (nav != null) {
				nav.popAllButRoot();
				if (contactList.size() == 1) {
					AItem aItem = (Contact) contactList.get(0);
					if (aItem != null && aItem.getId() != null) {
						AChat chat = ChatManager.getInstance().getChat(aItem.getId());
						reloadChat(chat);
					}
				}
			}
        }

	}

	private void sendGifMessages(String selectedGif, final Message message, final MediaDetail media, final MessageDetail messageDetail, List contactList){

		List<ChatModel> chatModelList = new ArrayList<>();

		for (int i = 0; i < contactList.size(); i++) {
			Contact contact = (Contact) contactList.get(i);
			ChatModel chatModel = new ChatModel();
			AChat chat = ChatManager.getInstance().getChat(contact.getId());
			// Contacts without a stored chat get a chat built from the contact, so the editor
			// always has one model per recipient.
			if(chat == null){
				chat = ChatMapper.chatFromContact(contact);
			}
			chatModel.mChat = chat;
			chatModelList.add(chatModel);
		}
		ImageEditView imageEditView =  createChatViewForList(activity, chatModelList);
		imageEditView.setGifUrl(selectedGif);
		imageEditView.sendCallback = new ImageCaptionListener(this,message,media,messageDetail,contactList);
		activity.pushView(imageEditView, true);
	}

	private void sendImageMessages(Uri targetMedia, final Message message, String caption, List contactList){
		List<ChatModel> chatModelList = new ArrayList<>();

		for (int i = 0; i < contactList.size(); i++) {
			Contact contact = (Contact) contactList.get(i);
			ChatModel chatModel = new ChatModel();
			AChat chat = ChatManager.getInstance().getChat(contact.getId());
			if(chat == null){
				chat = ChatMapper.chatFromContact(contact);
			}
			chatModel.mChat = chat;
			chatModelList.add(chatModel);
		}

		ImageEditView imageEditView =  createChatViewForList(activity, chatModelList);
		imageEditView.setImageUri(targetMedia);
		imageEditView.sendCallback = new ImageSendListener(this,message,contactList);
		// The caption is applied after the view is pushed; an empty or null caption leaves the
		// editor's legend unchanged.
		pushView(imageEditView, true);
		if(!StringHelper.isNullOrEmptyString(caption)){
			imageEditView.setLegendText(caption);
		}
	}

	private void prepareShare(ArrayList<String> receiverNames, boolean skipPreview, JSONArray filePaths, List contacts){
		// Navigation is disabled here and not re-enabled in this method; the send or preview path
		// must restore it.
		setNavigationEnabled(false);
		List<ChatModel> chatModels = new ArrayList<>();
		if (contacts != null && contacts.size() > 0) {
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact) contacts.get(i);
				if (contact != null && contact.getId() != null) {
					ChatModel cm = new ChatModel();
					AChat chat = ChatManager.getInstance().getChat(contact.getId());
					if (chat == null) {
						// A missing chat is built in memory with the contact's id and contact so
						// the preview can list it.
						chat = new Chat();
						chat.setId(contact.getId());
						((Chat) chat).setContact(contact);
					}
					cm.mChat = chat;
					chatModels.add(cm);
					String jid = contact.getId();
					// Ids containing "mix" are named by chat title; all other ids by contact
					// display name.
					if (jid.contains("mix")) {
						if (chat != null && chat.getTitle() != null && !chat.getTitle().isEmpty()) {
							receiverNames.add(chat.getTitle());
						}
					} else {
						String receiverPhone = contact.getPhoneNumber();
						// The phone-based name is used only when the phone differs from the jid;
						// otherwise the number tied to the username is tried.
						if (receiverPhone != null && !receiverPhone.isEmpty() && !ChatContactManager.getInstance().isSameNumber(jid, receiverPhone)) {
							String disPlayname = ContactDisplay.getDisplayName(contact);
							if (StringHelper.isNullOrEmptyString(disPlayname)) {
								disPlayname = ContactDirectory.getInstance().getDisplayName(receiverPhone, jid);
							}
							if (disPlayname != null && !disPlayname.isEmpty()) {
								receiverNames.add(disPlayname);
							}
						} else {
							String myId = com.ixnenex.utils.JidUtils.stripDomain(jid);
							Core core = Core.INSTANCE;
							String receiverUsername = core.getPhoneNumberWithUsername(myId);
							if (receiverUsername != null && !receiverUsername.isEmpty() && !ChatContactManager.getInstance().isSameNumber(jid, receiverUsername)) {
								String disPlayname = ContactDisplay.getDisplayName(contact);
								if (StringHelper.isNullOrEmptyString(disPlayname)) {
									disPlayname = ContactDirectory.getInstance().getDisplayName(receiverUsername, jid);
								}
								if (disPlayname != null && !disPlayname.isEmpty()) {
									receiverNames.add(disPlayname);
								}
							}
						}
					}
				}
			}
		}


		// Skipping the preview sends at once; the receiver names collected above are then unused.
		if(skipPreview){
			sendSharedMedia(contacts,filePaths);
		}else{
			ChatMediaPreviewView previewView = new ChatMediaPreviewView(activity);
			String str = TextUtils.join(ThemeHelper.getString("comma") + " ", receiverNames);
			previewView.setReceiversName(str);
			previewView.setMedia(filePaths);
			previewView.setControlsVisible(false);
			previewView.chats = chatModels;
			previewView.listener = new JsonArrayCallback(this,contacts);
			pushView(previewView, true);
		}

	}

	private void sendVideoMessages(Uri fileUri, List contactList){
		List<ChatModel> chatModelList = new ArrayList<>();

		for (int i = 0; i < contactList.size(); i++) {
			Contact contact = (Contact) contactList.get(i);
			ChatModel chatModel = new ChatModel();
			AChat chat = ChatManager.getInstance().getChat(contact.getId());
			if(chat == null){
				chat = ChatMapper.chatFromContact(contact);
			}
			chatModel.mChat = chat;
			chatModelList.add(chatModel);
		}

		ImageEditView imageEditView =  createChatViewForList(activity, chatModelList);
		imageEditView.setVideoUri(fileUri);
		imageEditView.sendCallback = new ContactVideoSendListener(this,contactList,fileUri);
		activity.pushView(imageEditView, true);
	}

	/**
	 * The busy flag is cleared first so the next queued message can be sent; an exception there is
	 * logged and the delayed refresh still runs.
	 */
	private void resetState() {
		isBusy = false;
		try {
			sendNextQueuedMessage();
		} catch (Exception e){
			DebugLog.logError(e);
		}
		scheduleDelayedRefresh();
	}

	private void showChatList(List contacts){
		if (contacts != null && contacts.size() != 0) {
			updateChatList(contacts);
		}
	}

	protected void setupChannelView(ChatModel chatModel, Object object) {
		if (chatModel != null && chatModel.mChat instanceof ChannelChat) {
			ChannelChat channelChat = (ChannelChat) chatModel.mChat;
			String channelState = channelChat.getChannelType();
			if (channelChat.getChannel() != null) {
				String role = channelChat.getChannel().getUserRole();
				if (JsonUtils.isInt(role)) {
					Integer.parseInt(role);
				}
			}
			// Channel types "0" and "1" use the info view and every other type the detail view; a
			// null channel type throws here.
			if (!channelState.equals("0") && !channelState.equals("1")) {
				this.profileView = new ChannelDetailView(this.activity);
			} else {
				this.profileView = new ChannelInfoView(this.activity);
			}
			// The object must be a JSONObject, or this cast throws.
			JSONObject jSONObj = (JSONObject) object;
			showProfile(chatModel, jSONObj);
		}
	}

	public void showFifaDiscover(boolean highlightSurvey) {
		FifaNewsView fifaView = new FifaNewsView(activity);
		pushView(fifaView, highlightSurvey);
	}

	public Toast showToast(String message) {
		if (activity == null) {
			app.util.Logger2.debug(TAG, "MainActivity is null! no toast for=" + message);
			return null;
		}
		return activity.showToast(message);
	}

	public void showInviteEarn(final String inviteSoure, final String actualNumber) {
		boolean hasAccount = ContactDirectory.getInstance().hasSmilesAccount();
		// Without an account the plain invite runs and no service lookup is made.
		if (!hasAccount) {
			analytics.EventTracker.inviteAndEarn = false;
			inviteContact(actualNumber);
		} else {
			LoaderPopupView.getInstance().showOnMainThread(null);
			ServiceManager.getInstance().profileManager.fetchServiceByName("invite_earn", new ProfileManager.ServiceCallback() {
				@Override
				public void onFound(JSONObject data) {
					analytics.EventTracker.inviteAndEarn = true;
					if (activity != null) {
						InviteFriendScreen inviteFriendScreen = new InviteFriendScreen(activity);
						// This is the same object as data, so the two keys written here are
						// included in what setData receives.
						JSONObject context = data;
						JsonUtils.putString(context, "inviteSource", inviteSoure);
						JsonUtils.putString(context, "phoneNumber", actualNumber);
						inviteFriendScreen.setData(data);
						pushView(inviteFriendScreen, true);
					}
					LoaderPopupView.getInstance().hide();
				}

				@Override
				public void onNotFound() {
					analytics.EventTracker.inviteAndEarn = false;
					inviteContact(actualNumber);
					// The loader is hidden 500 ms later, after the invite flow has started.
					MainThread.INSTANCE.runDelayed(() ->  hideLoader(), 500L);
				}

				private static void hideLoader() {
					LoaderPopupView.getInstance().hide();
				}
			});
		}
	}

	public NavigationView getNavigation(){
		if(activity == null){
			return null;
		} else {
			return activity.navigator;
		}
	}

	public void togglePinChat(AChat aChat, String jid) {
	    String fieldName = jid;
	    // The analytics value is the part before "@", e.g. "123@host" gives "123"; a jid without
	    // "@" is used whole.
	    if (jid != null && jid.contains("@")) {
	        fieldName = jid.substring(0, jid.indexOf("@"));
	    }
	    if (ChatManager.getInstance().isPinned2(jid)) {
	        if (aChat instanceof ChannelChat) {
	            ChatManager.getInstance().togglePinChannel(aChat);
	        } else {
	            ChatManager.getInstance().unpinChat(jid);
	        }
	        loadChatList();
	        analytics.EventTracker.getInstance().trackEventWithParams("UNPIN_CHAT", new String[]{fieldName});
	    } else {
	        boolean canPinMore = ChatManager.getInstance().canPinMore();
	        if (canPinMore) {
	            if (aChat instanceof ChannelChat) {
	                // Pinning an archived chat unarchives it first; channels are also unarchived
	                // in ChatManager.
	                if (aChat.isArchived()) {
	                    ChatManager.getInstance().unarchiveChannel(aChat);
	                    unarchiveChat(aChat, false);
	                }
	                ChatManager.getInstance().togglePinChannel(aChat);
	            } else {
	                if (aChat.isArchived()) {
	                    unarchiveChat(aChat, false);
	                }
	                ChatManager.getInstance().pinChat(jid);
	            }

	            // activity is dereferenced here before the null check on the next line.
	            BaseView topViewArq = activity.navigator.getCurrentView();
	            if (activity != null && topViewArq instanceof ArchivedChatsView) {
	                ArchivedChatsView archieveViewTemp = (ArchivedChatsView) topViewArq;
	                List<AChat> archivedChatsList = ChatManager.getInstance().getArchivedChatsList();
	                // The archived list view is refreshed only when archived chats remain, so an
	                // emptied archive keeps its old data.
	                if (archivedChatsList != null && archivedChatsList.size() > 0) {
	                    archieveViewTemp.setArchiveChatsDataSource(archivedChatsList);
	                }
	            }
	            loadChatList();
	            analytics.EventTracker.getInstance().trackEventWithParams("PIN_CHAT_SUCCESS", new String[]{fieldName});
	        } else {
	            showToast(ThemeHelper.getString("max_pinned_chats"));
	            analytics.EventTracker.getInstance().trackEventWithParams("PIN_CHAT_ERROR_MAX_REACHED", new String[]{fieldName});
	        }
	    }
	}

	public void onResume() {
		// A review is requested once; the flag is cleared so the next resume will not ask again.
		if (contactsVisible && !idMatches){
			requestInAppReview();
			//reset to false
			contactsVisible = false;
		}
	}

}
