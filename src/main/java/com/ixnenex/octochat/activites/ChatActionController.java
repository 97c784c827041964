package com.ixnenex.octochat.activites;

import app.editor.StickerPopup;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.widget.PopupWindow;

import app.util.CommonUtils;
import app.util.Logger2;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.config.ThemeHelper;
import app.callback.CompletionCallback;
import app.chat.send.ChatController;
import app.channel.ChannelMessageSender;
import app.image.ImageLoader;
import app.image.RequestHandle;
import listener.MessageListeners;
import app.events2.NotificationHub;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaStorageUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActionController {
  private static ChatActionController instance;
  protected boolean paused;
  private ChatModel chatModel;
  private Handler handler;
  private static final String TAG = ChatActionController.class.getSimpleName();
  private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
  private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();
  protected boolean busy = false;

  MainActivity activity;

  private BottomSheetDialog bottomSheet;

  private ChatView currentChatView;

  public static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private void updateChatsList(List chats) {
    MainActivity a = activity;
    if (a!=null && a.chatsView!=null)
      a.chatsView.setChatsDataSource(chats);
  }

  private void refreshChatsList(List chats) {
    MainActivity a = activity;
    if (a!=null && a.chatsView!=null)
      a.chatsView.setChatsDataSource(chats);
  }

  // Returns the part after the first ':' of the first line that contains the field name
  private String readFileValue(Uri selectedfile, String field_name) {
    try {
      ContentResolver contentResolver = App.instance.getApplicationContext().getContentResolver();
      InputStream inputStream = null;
      try {
        inputStream = contentResolver.openInputStream(selectedfile);
      } catch (FileNotFoundException e) {
        DebugLog.logError(e);
      }

      StringBuffer buffer = new StringBuffer("");
      int ch;
      try {
        while ((ch = inputStream.read()) != -1) {
          buffer.append((char) ch);
        }
      } catch (IOException e) {
        DebugLog.logError(e);
      }
      String cont = new String(buffer);
      String[] lines = cont.split("\r\n");
      for (String line : lines) {
        if (line.indexOf(field_name) >= 0) {
          String[] parts = line.split(":");
          // Only the text between the first and second ':' is returned, so a value that itself
          // contains ':' is cut short.
          return parts[1];
        }
      }
    }
    catch (Exception e) {
    }

    return null;
  }

  private void updateIdMatch(String id) {
    // Without pending text the previous match result is kept.
    if (pendingText==null) return;
    idMatches = id.equals(pendingText);
  }

  /**
   * Reuses the open chat view when it already shows a chat with the same id, compared ignoring
   * case; otherwise the stack is popped to the root and a new chat view is opened.
   */
  private void openChat(AChat aChat) {
    BaseView topView = activity.navigator.findViewByClass(ChatView.class);
    if (topView == null) {
      activity.navigator.popAllButRoot();
      if (aChat != null) {
        openChatView(aChat, null);
      }
      return;
    }

    if (topView instanceof ChatView) {
      ChatView chatView = (ChatView)topView;
      AItem oldCurrentChat = chatView.getCurrentChat();
      // aChat must not be null here: its id is read without a check.
      if (oldCurrentChat != null  && oldCurrentChat.getId()!= null && oldCurrentChat.getId().equalsIgnoreCase(aChat.getId())) {
        chatView.setChat(aChat);
        activity.navigator.setNavigationViewItem(topView,false);
        return;
      }

      activity.navigator.popAllButRoot();
      if (aChat != null) {
        openChatView(aChat, null);
      }
      return;
    }

    activity.navigator.popAllButRoot();
    if (aChat != null) {
      openChatView(aChat, null);
    }
  }

  public Date date;
  public String text;

  private static void sendJsonResult(JSONObject jsonResult, String houseNumber)
  {
    LoaderPopupView.getInstance().hide();
    ChatActionController.getInstance().showGamesDiscover(jsonResult, houseNumber);
  }


  public AChat chat;

  protected JsonResultCallback listener;

  protected boolean isReadOnly;

  protected boolean isEditing;

  public interface JsonResultCallback {
    void onArrayResult(JSONArray result);
    void onObjectResult(JSONObject result);
  }

  ChatProfileView profileView;

  protected static String[] wallpaperOptions =
      {"wallpaper_library",
          "gallery",
          "solid_color",
          "default",
          "no_wallpaper"
      };


  /**
   * Handles a shared audio file: reads its size and duration, rejects files over the size limit,
   * then lets the user pick contacts to send it to.
   */
  private void extractLocalPath(Intent intent) {
    Logger2.debug(TAG,"handleSendAudio");
    if (activity == null)
      return;

    String localPath = null;
    String filesize = null;
    String duration = null;
    Uri targetUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (targetUri != null) {
      try (Cursor returnCursor =
        activity.getContentResolver().query(targetUri,null,null,null,null)) {
        if (returnCursor != null && returnCursor.moveToFirst()) {
          int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
          filesize = returnCursor.getString(sizeIndex);
          int durationIndex = returnCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
          if (durationIndex >= 0)
          duration = returnCursor.getString(durationIndex);
        }
      } catch (Exception e) {
        DebugLog.logError(e);
      }
      int maxFilesize = 100;
      if (filesize != null && JsonUtils.isLong(filesize)) {
        long filesize0;

        filesize0 = Long.parseLong(filesize);
        //size limit 100 MB
        if (filesize0 / (1024 * 1024) > maxFilesize) {
          showSizeLimitWarning();
          return;
        }
      }
      // On Android 10 and above the content URI is kept as it is; on older versions a real file
      // path is resolved, which may be null.
      localPath = isAndroid10OrAbove()? targetUri.toString(): MediaFileHelper.getUploadRealPathOrNull(targetUri, "audio");

      String duration0 = null;
      if (duration!=null && JsonUtils.isLong(duration)) {
        // The duration column holds milliseconds; it is sent as whole seconds, for example 185400
        // becomes "185".
        duration0 = String.valueOf((long) Long.parseLong(duration) / 1000);
      }

      ChatView2 chatView = new ChatView2(activity);
      chatView.setContactsSource(true);
      String finalLocalPath = localPath;
      String finalDuration = duration0;
      String finalFilesize = filesize;
      chatView.selectionListener = contacts -> sendAudioMessages(finalLocalPath, finalDuration, finalFilesize, contacts);
      activity.pushView(chatView, true);
    }
  }

  private StickerPopup dialog;


  private String chatId;

  boolean contactsVisible = false;

  PopupFactory.PopupBuilder popup;


  /**
   * The store URL is picked by environment, staging or production; the encryption keys are loaded
   * afterwards whether or not a store config was given.
   */
  private void applyStoreConfig(final JSONObject jsonResult, final String houseNumber, JSONObject storeConfig) {
    // Apply store redirection URL if present
    if (storeConfig != null) {
      JSONObject store = storeConfig.optJSONObject("store");
      if (store != null) {
        JSONObject redirection = store.optJSONObject("redirection");
        if (redirection != null) {
          ApiUrls.cachedUrl = redirection.optString(Core.mIsStaging ? "staging" : "production");
        }
      }
    }

    loadEncryptionKeys(result -> handleStoreConfigResult(jsonResult, houseNumber, result));
  }

  private final Runnable backgroundRunnable = () -> resetState();

  private boolean isBusy = false;
  private RequestHandle dispatcher = null;
  /**
   * The contact picker only opens when image storage access is already granted; otherwise the
   * share does nothing.
   */
  private void handleSendFile(Intent intent) {
    Logger2.debug(TAG,"handleSendFile");
    Uri imgUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (imgUri != null && activity!=null) {
      Logger2.debug(TAG,"-->authority="+imgUri.getAuthority());
      if (PermissionsManager.getInstance().hasImageStorageAccess()) {
        ChatView2 chatView = new ChatView2(activity);
        chatView.setContactsSource(true);
        chatView.selectionListener = contacts -> loadMedia(imgUri, contacts);
        activity.pushView(chatView, true);
      }
    }
  }

  private boolean idMatches = false;

  private boolean isRefreshing = false;

  private boolean isFirstLaunch = true;

  private boolean isClosing = false;

  /**
   * Marks the controller busy and runs resetState on the main looper one second later; the handler
   * is created lazily on first use.
   */
  private void postRunnable() {
    isBusy = true;
    if (this.handler==null)
      this.handler = new Handler(Looper.getMainLooper());

    handler.postDelayed(backgroundRunnable, 1000L);
  }

  /**
   * Handles a shared image. URIs from document providers, Google Photos or the app's own
   * authorities are used as they are; any other URI is first copied to local storage.
   */
  private void handleSendImage(Intent intent) {
    if (activity == null)
      return;

    Logger2.debug(TAG,"handleSendImage");
    Uri imgUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    String caption = intent.getStringExtra("caption");

    if (imgUri != null) {
      String imagePath = null;
      String authority = imgUri.getAuthority();
      boolean skiAutoLoad = MediaStorageUtils.isMediaDocumentUri(imgUri) ||
              MediaStorageUtils.isDownloadsDocumentUri(imgUri) ||
              MediaStorageUtils.isExternalStorageDocumentUri(imgUri)
              || MediaStorageUtils.isGooglePhotosUri(imgUri)
              || "net.gochat.app".equalsIgnoreCase(authority)
              || "gochat".equalsIgnoreCase(authority);

      if (authority != null && !skiAutoLoad) {
        if (MediaFileHelper.isScopedStorage()) {
          Uri filePath = MediaStorageUtils.getInstance()
                  .copyAndGetLocalPath(imgUri, "image", true);
          if (filePath != null)
            imgUri = filePath;

        } else {
          imagePath = MediaFileHelper.copyToLocalWithName(imgUri, "image", MediaFileHelper.getNameAfterSlash(imgUri.toString()));
          if (imagePath != null)
            imgUri = Uri.parse(imagePath);
        }
      }

      intent.getBooleanExtra("isFromQRCode",false);
      Message message = new Message();
      // Message time is in microseconds: milliseconds times 1000.
      message.setMsgTime(String.valueOf(new Date().getTime() * 1000));
      message.setIsSender(true);
      message.setStatus("N");
      message.setMsgType("image");
      String currProfile = Core.INSTANCE.getCurrentJid();
      message.setGroupChatSender(currProfile);
      message.setIsUploading(1);

      Uri finalImgUri = imgUri;
      ChatView2 chatView = new ChatView2(activity);
      chatView.closeOnDone = false;
      chatView.setContactsSource(true);
      chatView.selectionListener = contacts -> sendImageMessages(finalImgUri, message, caption, contacts);

      pushView(chatView, false);
    }
  }

  /**
   * Handles several shared items. More than five items ends the share and sends the app to the
   * back; items whose type cannot be detected are dropped.
   */
  private void handleSendMultiple(Intent intent) {
    if (activity == null)
      return;
    ArrayList<Uri> imgList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    Uri imgUri;
    if (imgList != null) {
      if (imgList.size() > 5) {
        showToast(ThemeHelper.getString("media_max_sharing_msg").replace("$val", CommonUtils.formatInt(5)));
        activity.finish();
        activity.moveTaskToBack(true);
        return;
      }
      JSONArray list = new JSONArray();

      // Becomes true once an item is neither a picture nor a video
      boolean hasOtherFiles = false;
      for (int i = 0 ; i < imgList.size(); i++) {
        imgUri = imgList.get(i);
        MediaFileHelper.getUriExtension(imgUri);
        JSONObject obj = new JSONObject();
        String authority = imgUri.getAuthority();

        boolean skiAutoLoad = MediaStorageUtils.isMediaDocumentUri(imgUri) ||
                MediaStorageUtils.isDownloadsDocumentUri(imgUri) ||
                MediaStorageUtils.isExternalStorageDocumentUri(imgUri)
                || MediaStorageUtils.isGooglePhotosUri(imgUri)
                || "net.gochat.app".equalsIgnoreCase(authority)
                || "gochat".equalsIgnoreCase(authority);

        ChatModel.MessageType type = detectMessageType(imgUri.toString());

        if (type != null) {
          if (authority != null && !skiAutoLoad && type != ChatModel.MessageType.VIDEO
                  && type != ChatModel.MessageType.FILE) {
            ChatModel.MessageType audioType = ChatModel.MessageType.AUDIO;
          }

          JsonUtils.putString(obj, "image", imgUri.toString());
          // Once any item is neither a picture nor a video, this flag stays true for the rest of
          // the loop.
          hasOtherFiles = hasOtherFiles || !(type == ChatModel.MessageType.PICTURE || type == ChatModel.MessageType.VIDEO);
          JsonUtils.putObject(obj, "isFromGalleryRow", Boolean.FALSE);
          list.put(obj);
        }
      }
      // If no item could be typed, nothing is sent.
      if (list.length() == 0) {
        showToast(ThemeHelper.getString("send_only_files"));
        return;
      }

      ArrayList<Contact> contacts = new ArrayList<>();
      ChatView2 chatView = new ChatView2(activity);
      chatView.setTitle(ThemeHelper.getString("forward_to"));
      chatView.setContactsSource(true);
      boolean finalHasOtherFiles = hasOtherFiles;
      chatView.selectionListener = contactsSelectedAdd -> prepareShare(contacts, finalHasOtherFiles, list, contactsSelectedAdd);

      pushView(chatView, true);
    }
  }

  String pendingText;

  /**
   * On success, reloads and closes the bottom sheet if it is showing; on failure, closes the
   * popup. The callback runs in both cases.
   */
  private void onActionResult(boolean success, CompletionCallback callback) {
    if (success) {
      reload();
      Dialog sheet = bottomSheet;
      if (sheet != null && sheet.isShowing())
        dismissBottomSheet();
    } else {
      popup.close(() -> onPopupClosed());
    }
    if (callback != null)
      callback.onSuccess();
  }

  /**
   * Handles a shared video; a URI whose path looks like an image is passed to the image handler
   * with the same intent.
   */
  private void handleSendVideo(Intent intent) {
    if (activity == null)
      return;

    Logger2.debug(TAG,"handleSendVideo");
    Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (videoUri != null) {
      String authority = videoUri.getAuthority();
      boolean skiAutoLoad = MediaStorageUtils.isMediaDocumentUri(videoUri) ||
              MediaStorageUtils.isDownloadsDocumentUri(videoUri) ||
              MediaStorageUtils.isExternalStorageDocumentUri(videoUri)
              || MediaStorageUtils.isGooglePhotosUri(videoUri)
              || "net.gochat.app".equalsIgnoreCase(authority)
              || "gochat".equalsIgnoreCase(authority);

      if (authority != null && !skiAutoLoad && !MediaFileHelper.isScopedStorage()) {
        String videoPath = videoUri.toString();
        if (videoPath != null)
          videoUri = Uri.parse(videoPath);
      }

      // An image shared as video is sent as an image
      if (ImageLoader.isImage(videoUri.getPath())) {
        handleSendImage(intent);
        return;
      }

      ChatView2 chatView = new ChatView2(activity);
      chatView.closeOnDone = false;
      chatView.setContactsSource(true);
      Uri finalVideoUri = videoUri;
      chatView.selectionListener = contacts -> sendVideoMessages(finalVideoUri, contacts);
      activity.pushView(chatView, false);
    }
  }

  /**
   * Same as onActionResult but without reload, and nothing happens to the popup on failure.
   */
  private void onDialogActionResult(boolean success, CompletionCallback callback) {
    if (success) {
      Dialog sheet = bottomSheet;
      if (sheet != null && sheet.isShowing())
        dismissBottomSheet();
    }
    if (callback != null)
      callback.onSuccess();
  }

  /**
   * Returns the id of the last matching phone-lookup row, or null when contacts access is missing,
   * the number is empty, or nothing matches.
   */
  public static String findContactIdByNumber(Context context, String number, String name) {
    boolean hasAccess = PermissionsManager.getInstance().hasContactsAccess();
    String contactId = null;
    if (!hasAccess)
      return null;

    if (number != null && number.length() > 0) {
      Cursor cursor = context.getContentResolver()
              .query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
              new String[]{"_id", "display_name"}, null, null, null);
      if (cursor != null) {
        contactId = null;
        while (cursor.moveToNext()) {
          int columnIndex = cursor.getColumnIndex("display_name");
          String displayName;
          // Guards against a missing column; a name that cannot be read does not filter the row
          // out.
          if (columnIndex >= 0 && columnIndex < cursor.getColumnCount())
            displayName = cursor.getString(columnIndex);
          else
            displayName = null;
          // Skip rows whose name differs from the given one, unless the given name resolves to this number
          if (name != null && displayName != null && !name.equals(displayName) && !number.equalsIgnoreCase(CommonUtils.getPhoneFromJid(name)))
            continue;
          contactId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();
      }
    }
    return contactId;
  }

  private void notifyAndHidePopup(CompletionCallback callback) {
    if (callback != null)
      callback.onSuccess();
    // The callback runs before the popup is dismissed.
    PopupOverlay.getInstance().dismiss(popup);
  }

  // Sends the message to the current chat, or to every selected contact, group or channel
  private void sendToContacts(Message message, List<Contact> contacts, String caption, String localPath,
          boolean toCurrentChat, AChat currentChat, boolean shouldUpdateChat, boolean shouldOpenChat,
          ChatController controller, MessageListeners.OutcomeListener outcomeListener) {
    Message target = message;
    AChat resultChat = currentChat;
    // A null caption, or the literal text "null" in any case, becomes an empty caption.
    String captionText = caption == null || caption.equalsIgnoreCase("null") ? "" : caption;
    if (toCurrentChat) {
      message.setLocalPath(localPath);
      message.setCaption(captionText);
      // Every outgoing message gets a fresh message id, including the one sent to the current
      // chat.
      message.setMid(Core.INSTANCE.getMessageId());
      if (currentChat != null)
        addMessageToChat(message, currentChat.getId());
      ChatManager.getInstance().sendChatMessage(message, currentChat, controller, new MessageListeners.OutcomeListener() {
        @Override
        public void onOutcome(Message sentMessage) {
          ChatActionController.this.onMessageDelivered(currentChat, sentMessage);
        }
      });
    } else if (contacts != null && contacts.size() > 0) {
      int size = contacts.size();
      resultChat = null;
      int i = 0;
      // Each contact gets its own message: a clone when there are several recipients, or the
      // original message itself when there is exactly one, so fields set for one contact never
      // leak into the next.
      while (i < size) {
        Contact contact = contacts.get(i);
        if (contact != null && contact.getId() != null) {
          Message copy = message.cloneMessage();
          if (size != 1)
            target = copy;
          target.setStatus("N");
          String contactId = contact.getId();
          // A contact counts as a group either by its flag or when its id contains "mix"; groups
          // go through the chat send path, not the contact send path.
          boolean isGroup = contact.isIsGroupContact() || contactId.contains("mix");
          target.setCaption(captionText);
          target.setLocalPath(localPath);
          String messageId = Core.INSTANCE.getMessageId();
          Logger2.info(TAG, "contactId=" + contactId);
          Logger2.info(TAG, "messageId=" + messageId);
          target.setMid(messageId);
          target.setChatUser(contactId);
          Author author = new Author();
          AChat foundChat = ChatManager.getInstance().findChat(contactId);
          // Channel chats are sent through the channel sender and show a loader until the sender
          // reports success or failure.
          if (foundChat instanceof ChannelChat) {
            if (foundChat != null)
              foundChat.addDbMessage(target);
            ChatModel model = new ChatModel();
            model.mChat = foundChat;
            target.setChatType(model.getTrueChatType());
            addMessageToChat(target, contactId);
            LoaderPopupView.getInstance().show(null);
            ChannelMessageSender sender = ChannelMessageSender.getInstance();
            int recipientCount = size;
            sender.sendMessage(target, model, new ChannelMessageSender.SendListener() {
              private void handleError(int count, boolean update, boolean open, int code, String error, AChat channelChat) {
                LoaderPopupView.getInstance().hide();
                // Only a single-recipient send that updates or opens the chat reports back to the
                // open channel view; otherwise the result goes out as a notification.
                if (count == 1 && (update || open)) {
                  ChatView activeView = ChatContactManager.getInstance().currentChatView;
                  if (activeView != null && activeView instanceof ChannelChatView)
                    ((ChannelChatView) activeView).onError(code, error);
                  else
                    NotificationHub.post("NOTIFY_CHANNEL_MESSAGE", error);
                  ChatActionController.this.updateChat(channelChat);
                }
              }

              private void handleSent(int count, boolean update, boolean open, String result, AChat channelChat) {
                LoaderPopupView.getInstance().hide();
                if (count == 1 && (update || open)) {
                  ChatView activeView = ChatContactManager.getInstance().currentChatView;
                  if (activeView != null && activeView instanceof ChannelChatView)
                    ((ChannelChatView) activeView).onMessageSent(result);
                  else
                    NotificationHub.post("CHANNEL_MESSAGE_SENT", result);
                  ChatActionController.this.updateChat(channelChat);
                }
              }

              @Override
              public void onError(int code, String error) {
                // Sender callbacks may arrive off the main thread, so the view work is posted back
                // to it.
                ChatActionController.this.runOnMainThread(() -> handleError(recipientCount, shouldUpdateChat, shouldOpenChat, code, error, foundChat));
              }

              @Override
              public void onMessageSent(String result) {
                ChatActionController.this.runOnMainThread(() -> handleSent(recipientCount, shouldUpdateChat, shouldOpenChat, result, foundChat));
              }
            });
            resultChat = foundChat;
          } else {
            Message outgoing = target;
            // One-to-one contacts need an author with id, phone and name; if no chat exists yet, a
            // new chat with the contact id is created to hold the message.
            if (!isGroup) {
              author.setId(contactId);
              String phoneNumber = CommonUtils.getPhoneFromJid(contactId);
              String contactName = ChatContactManager.getInstance().getContactName(contact);
              author.setPhoneNumber(phoneNumber);
              author.setName(contactName);
              new Pair<>(outgoing, author);
              outgoing.setChatUser(contactId);
              outgoing.setMid(messageId);
              if (foundChat == null) {
                resultChat = new Chat();
                resultChat.setId(contactId);
              } else {
                resultChat = foundChat;
              }
              resultChat.addDbMessage(outgoing);
              addMessageToChat(outgoing, contactId);
              ChatManager manager = ChatManager.getInstance();
              AChat sentChat = resultChat;
              int recipientCount = size;
              MessageListeners.OutcomeListener sentListener = new MessageListeners.OutcomeListener() {
                @Override
                public void onOutcome(Message sentMessage) {
                  ChatActionController.this.onMessageDelivered(sentChat, sentMessage);
                  // With a single recipient the chat is refreshed and the message added again once
                  // the send outcome arrives.
                  if (recipientCount == 1 && (shouldUpdateChat || shouldOpenChat)) {
                    ChatActionController.this.updateChat(sentChat);
                    ChatActionController.this.addMessageToChat(outgoing, contactId);
                  }
                  if (outcomeListener != null)
                    outcomeListener.onOutcome(sentMessage);
                }
              };
              manager.sendContactMessage(outgoing, author, controller, sentListener);
            } else {
              if (foundChat != null)
                foundChat.addDbMessage(outgoing);
              addMessageToChat(outgoing, contactId);
              int recipientCount = size;
              ChatManager.getInstance().sendChatMessage(outgoing, foundChat, controller, new MessageListeners.OutcomeListener() {
                @Override
                public void onOutcome(Message sentMessage) {
                  ChatActionController.this.onMessageDelivered(foundChat, sentMessage);
                  if (recipientCount == 1 && (shouldUpdateChat || shouldOpenChat))
                    ChatActionController.this.updateChat(foundChat);
                  if (outcomeListener != null)
                    outcomeListener.onOutcome(sentMessage);
                }
              });
              resultChat = foundChat;
            }
          }
        }
        // With several recipients no single chat can be updated or opened afterwards, so the
        // result chat is cleared after each contact.
        if (size > 1)
          resultChat = null;
        i++;
        // Reset so the next contact starts from the original message rather than the previous
        // contact's copy.
        target = message;
      }
      // The delayed reset is only scheduled when pairs are waiting; postRunnable also marks the
      // controller busy.
      if (this.messagePairs.size() > 0)
        postRunnable();
    } else {
      resultChat = null;
    }
    // Navigation afterwards only happens when the contact count is not exactly one; with one
    // recipient, the send callbacks update the chat themselves once the outcome arrives.
    if (contacts == null || contacts.size() != 1) {
      MainActivity main = activity;
      if (main != null) {
        NavigationView navigator = main.navigator;
        if (navigator != null) {
          if (shouldUpdateChat) {
            updateChat(resultChat);
          } else if (shouldOpenChat) {
            navigator.popAllButRoot();
            if (resultChat != null)
              openChatView(resultChat, null);
          }
        }
      }
    }
  }

  private PopupWindow popupWindow;
}
