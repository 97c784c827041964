/*
 * Turns user actions, shared intents and hub events into navigation, popups and outgoing chat
 * messages on the attached MainActivity. getInstance builds one controller lazily, attach stores
 * the activity, and release drops both, so many methods return early when no activity is attached.
 * Shared content flows from handleSharedIntent into a per-type handler, then into a contact picker
 * whose selection calls a send method. Those send methods route each message to ChatManager or
 * ChannelMessageSender by chat kind. The fields popup, popupWindow and bottomSheet each hold only
 * the latest overlay of their kind, so showing a new one changes what later dismiss calls close.
 */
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
import app.listener.OutcomeListener;
import app.image.ImageLoader;
import app.image.RequestHandle;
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
import android.view.View;
import broadcast.BroadcastView;
import app.core.DbUtils;
import app.image.HttpClient;
import app.json.DateUtils2;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;
import com.ixnenex.core.sample.model.ChannelDetailModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import android.text.TextUtils;
import android.widget.Toast;
import app.chats.ForwardChatCallback;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.views.channels.ChannelDetailView;
import com.ixnenex.octochat.views.channels.ChannelInfoView;
import com.ixnenex.octochat.views.chat.ArchivedChatsFragment;
import com.ixnenex.octochat.views.chat.ChatMediaPreviewView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.contacts.ShareContactsView;
import com.ixnenex.octochat.views.discover.fifa.FifaNewsView;
import com.ixnenex.octochat.views.settings.InviteFriendScreen;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;
import java.net.URISyntaxException;
import app.contacts.ContactDisplay;
import app.chat.mapping.ChatMapper;
import app.smiles.ServiceConfigLoader;
import app.util.ForegroundTicker;
import app.call2.MediaTransfer;
import app.call2.UserProfileManager;
import app.listener.RoleCallback;
import analytics.EventTracker;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.views.chat.BroadCastChatView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.ChatGroupView;
import com.ixnenex.octochat.views.chat.bot.BotChatView;
import broadcast.BroadcastInfoView;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MessageHelper;
import java.util.Arrays;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.editor.DrawingEditorView;
import app.util.PrefsStore;
import app.account.UserFacade;
import app.call2.ContactApi;
import app.listener.ConfirmListener;
import app.contacts3.ContactRepository;
import app.service.message.ServiceMessages;
import app.ui.sheets.ExitOrMuteSheet;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.octochat.views.common.ColorGridView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import ja.burhanrashid52.photoeditor.EditState;
import net.gochat.app.R;
import android.content.ActivityNotFoundException;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import androidx.core.content.FileProvider;
import app.call.RpcManager;
import app.listener.PermissionCallback;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.octochat.views.chat.media.ChatMediaView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.octochat.views.settings.components.ConfirmActionPopup;
import com.ixnenex.utils.AppPreferences;
import java.util.Iterator;
import org.jivesoftware.smack.util.StringUtils;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;
import com.ixnenex.octochat.views.RewardEngine.RewardHomeView;
import com.ixnenex.octochat.views.discover.games.GoChatChallengeCard;
import com.ixnenex.octochat.views.discover.games.GamesWebView;
import com.ixnenex.octochat.views.discover.go_services.GoServicesWebView;
import com.ixnenex.octochat.views.discover.go_services.go_insurance.InsuranceDetailView;
import com.ixnenex.octochat.views.ewallet.installation.EWalletInstallationView;
import com.ixnenex.octochat.views.ewallet.installation.LinkPhoneNumberView;
import com.ixnenex.octochat.views.settings.TermsPrivacyView;
import com.ixnenex.utils.ContactUtils;
import app.newgroup.NewGroupView;
import app.contacts.ContactSyncManager2;
import app.listener.LifecycleListener;
import app.listener.EWalletPinActionTextListener;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.error.SecurityUtils;
import app.listener.JsonObjectListener;
import app.listener.MessagePairListener;
import app.listener.UriListener;
import app.util.ChannelMessageMapper;
import com.ixnenex.octochat.core.utils.ScalingUtilities;
import com.ixnenex.octochat.views.RewardEngine.HelperPopupView;
import com.ixnenex.octochat.views.RewardEngine.RewardDetailView;
import com.ixnenex.octochat.views.RewardEngine.RewardHelpView;
import com.ixnenex.octochat.views.RewardEngine.RewardPopup;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.common.PosterSheetView;
import com.ixnenex.utils.GsonProvider;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.TimeUtils;
import java.net.URI;
import app.editor.TextEditView;
import android.content.ContentValues;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ixnenex.octochat.views.RewardEngine.overlay.PopupOverlayView;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.chat.bot.BotInfoPage;
import com.ixnenex.octochat.views.common.BottomSheetView;
import com.ixnenex.octochat.views.common.ThemePickerView;
import com.ixnenex.octochat.views.discover.stickers.StickerShopView;
import com.ixnenex.octochat.views.vip.VipAppIconsView;
import com.ixnenex.octochat.views.vip.VipFeaturesView;
import com.ixnenex.octochat.views.vip.VipPurchaseHandler;
import com.ixnenex.octochat.views.vip.VipView;
import com.ixnenex.ui.models.ContactMessage;
import app.loader.FreePackLoader;
import app.listener.JsonArrayListener;
import app.listener.JsonResultListener;
import android.content.DialogInterface;
import android.widget.FrameLayout.LayoutParams;
import com.ixnenex.model.Poll;
import com.ixnenex.octochat.views.chat.polls.PollChatView;
import com.ixnenex.octochat.views.common.WallpaperGridView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.views.vip.VipPlansView;
import actions.PendingAction;
import app.web.BaseWebPage;

/**
 * Fields are read and written without locking, except messagePairs. Many background callbacks
 * reach the UI through runOnMainThread before touching views, but some callbacks update chat
 * objects directly on whatever thread they arrive on.
 */
public class ChatActionController {
  /**
   * Created by getInstance on first use and set to null by release, so a call after release builds
   * a fresh controller that has no activity until attach runs again.
   */
  private static ChatActionController instance;
  protected boolean paused;
  /**
   * Set through setChatModel and also by sendImageMessage from the open chat view. reloadChat
   * compares its id with the chat to reload, and sendImageMessage uses it to choose between the
   * single-chat editor and a recipient picker.
   */
  private ChatModel chatModel;
  /**
   * Built on first use in postRunnable and bound to the main looper whichever thread makes it. It
   * drives the one-second backgroundRunnable loop that drains messagePairs.
   */
  private Handler handler;
  private static final String TAG = ChatActionController.class.getSimpleName();
  /**
   * First-in, first-out queue of messages waiting to be sent to an author. sendNextQueuedMessage
   * takes from index 0 while holding this list's lock. sendToContacts and sendSharedMedia start
   * the drain loop whenever it is not empty.
   */
  private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
  private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();
  /**
   * Session flag set by startSession when the sticker popup opens and by setBusy. The public
   * isBusy() method reports this field, not the private isBusy field that guards the send queue.
   */
  protected boolean busy = false;

  /**
   * Set by attach and cleared by release. Package-private, so other classes in this package can
   * read the activity directly.
   */
  MainActivity activity;

  /**
   * Built anew by showBottomSheet on API 24 and above. dismissSheet and several delegate callbacks
   * dismiss the sheet through this field, so it always refers to the most recently shown sheet.
   */
  private BottomSheetDialog bottomSheet;

  private ChatView currentChatView;

    /**
     * A single background thread shared by all callers, so tasks run one at a time in the order
     * submitted. onNotification runs reconnectXmpp here so that a network change does not block
     * the UI thread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Can be called from loader callbacks that arrive off the UI thread, because the view update
     * itself is posted through runOnMainThread.
     */
    private void updateChatsList(List pChatsList) {

        runOnMainThread(() -> {
            refreshChatsList(pChatsList);
        });
    }

  /**
   * Reads activity once into a local, so a release between the null check and the call cannot
   * change which activity is used. Does nothing when there is no activity or it has no chats view.
   */
  private void refreshChatsList(List chats) {
    MainActivity a = activity;
    if (a!=null && a.chatsView!=null)
      a.chatsView.setChatsDataSource(chats);
  }

  // Returns the part after the first ':' of the first line that contains the field name
  private String readFileValue(Uri selectedfile, String field_name) {
    // Reads the whole stream one byte at a time and casts each byte to a char, with no charset
    // decoding. Any exception, including a null stream after a failed open or a matching line that
    // has no ':', falls to the outer catch and the method returns null.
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
      // Lines are split on CRLF only, which is the vCard line ending. A file using bare LF endings
      // is treated as a single line, so the first match returns whatever sits between its first
      // two colons.
      String[] lines = cont.split("\r\n");
      for (String line : lines) {
        if (line.indexOf(field_name) >= 0) {
          String[] parts = line.split(":");
          // parts[1] is the text between the first and second ':'. For the line
          // TEL;TYPE=CELL:12345 and the field TEL; this returns 12345. A value that itself holds
          // another colon is cut at that colon.
          return parts[1];
        }
      }
    }
    catch (Exception e) {
    }

    return null;
  }

  /**
   * Records whether shared text equals the body that invite stored last. onResume skips the review
   * prompt when they match. Nothing changes until invite has stored a body.
   */
  private void updateIdMatch(String id) {
    if (pendingText==null) return;
    idMatches = id.equals(pendingText);
  }

  /**
   * Reuses an open ChatView when it already shows this chat. Otherwise it clears the stack back to
   * the root and opens the chat from scratch through openChatWithDelegate.
   */
  private void openChat(AChat aChat) {
    BaseView topView = activity.navigator.findViewByClass(ChatView.class);
    if (topView == null) {
      activity.navigator.popAllButRoot();
      if (aChat != null) {
        openChatWithDelegate(aChat, null);
      }
      return;
    }

    if (topView instanceof ChatView) {
      ChatView chatView = (ChatView)topView;
      AItem oldCurrentChat = chatView.getCurrentChat();
      // Ids are compared ignoring case. On a match the new chat object is swapped into the
      // existing view, and that view is brought forward without animation instead of building a
      // new one.
      if (oldCurrentChat != null  && oldCurrentChat.getId()!= null && oldCurrentChat.getId().equalsIgnoreCase(aChat.getId())) {
        chatView.setChat(aChat);
        activity.navigator.setNavigationViewItem(topView,false);
        return;
      }

      activity.navigator.popAllButRoot();
      if (aChat != null) {
        openChatWithDelegate(aChat, null);
      }
      return;
    }

    activity.navigator.popAllButRoot();
    if (aChat != null) {
      openChatWithDelegate(aChat, null);
    }
  }

  public Date date;
  public String text;

  /**
   * Final step of the shareLocation chain. Hides the loader shown while the store config and keys
   * loaded, then opens the games discover flow through the singleton, passing houseNumber as the
   * action.
   */
  private static void sendJsonResult(JSONObject jsonResult, String houseNumber)
  {
    LoaderPopupView.getInstance().hide();
    ChatActionController.getInstance().showGamesDiscover(jsonResult, houseNumber);
  }


  public AChat chat;

  /**
   * Camera result receiver stored by requestCamera and cleared by releaseListeners.
   */
  protected JsonResultCallback listener;

  /**
   * Reset to false and then returned by showDeleteGroupDialog; isReadOnly() reports it.
   */
  protected boolean isReadOnly;

  protected boolean isEditing;

  /**
   * Receives camera or picker results, either as an array or as one object. requestCamera stores
   * the callback in listener, and openCamera also hands it to App.instance.callHandler.
   */
  public interface JsonResultCallback {
    void onArrayResult(JSONArray result);
    void onObjectResult(JSONObject result);
  }

  ChatProfileView profileView;

  /**
   * Option keys for the untitled wallpaper menu. showWallpaperOptions switches on these same
   * strings, so renaming a key here needs the matching case renamed too.
   */
  protected static String[] wallpaperOptions =
      {"wallpaper_library",
          "gallery",
          "solid_color",
          "default",
          "no_wallpaper"
      };


  /**
   * Handles one shared audio file. Reads size and duration from the provider, rejects files over
   * 100 MB, then pushes a contact picker whose selection sends an audio message to each picked
   * contact.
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
      // try-with-resources closes the cursor. A failed query or an unusable column index throws
      // into the catch, which leaves the values not yet read as null, so a missing size skips the
      // limit check below.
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
        long filesizeBytes;

        // Integer division by 1024*1024 rounds down. A 100.9 MiB file gives 100 and passes; a 101
        // MiB file gives 101, is over the limit of 100, shows the size error and stops.
        filesizeBytes = Long.parseLong(filesize);
        //size limit 100 MB
        if (filesizeBytes / (1024 * 1024) > maxFilesize) {
          showMediaSizeError();
          return;
        }
      }
      // From Android 10 the content URI string is kept as is. Older versions ask MediaFileHelper
      // for an upload file path for audio instead.
      localPath = isAndroid10OrHigher()? targetUri.toString(): MediaFileHelper.getUploadRealPathOrNull(targetUri, "audio");

      String durationSeconds = null;
      if (duration!=null && JsonUtils.isLong(duration)) {
        // The provider reports duration in milliseconds. Dividing by 1000 rounds down to whole
        // seconds, so 65432 ms becomes "65". A non-numeric duration leaves durationSeconds null.
        durationSeconds = String.valueOf(Long.parseLong(duration) / 1000);
      }

      // The values are copied into final locals because the selection lambda captures them.
      // Nothing is sent until contacts are picked in this view.
      ChatView2 chatView = new ChatView2(activity);
      chatView.setContactsSource(true);
      String finalLocalPath = localPath;
      String finalDuration = durationSeconds;
      String finalFilesize = filesize;
      chatView.selectionListener = contacts -> sendAudioMessages(finalLocalPath, finalDuration, finalFilesize, contacts);
      activity.pushView(chatView, true);
    }
  }

  /**
   * Sticker popup opened by startSession. dismissPopups and dismissDialog close it.
   */
  private StickerPopup dialog;


  private String chatId;

  /**
   * Set by invite and cleared by onResume once it has asked for a review, so coming back from an
   * invite share can trigger one prompt.
   */
  boolean contactsVisible = false;

  /**
   * Popup builder shared by several flows: non-inline reward popups, bottom sheets below API 24,
   * and the terms-view round trips. The close helpers all act on whichever builder was assigned
   * last.
   */
  PopupFactory.PopupBuilder popup;


  /**
   * Second step of shareLocation when no redirect URL is cached. Stores the store redirect for
   * staging or production, chosen by Core.mIsStaging, then moves on to the encryption-key step.
   */
  private void applyStoreConfig(final JSONObject jsonResult, final String houseNumber, JSONObject storeConfig) {
    // Apply store redirection URL if present
    if (storeConfig != null) {
      // If storeConfig, store or redirection is missing, cachedUrl is left unchanged. If
      // redirection exists but lacks the environment key, optString stores an empty string.
      JSONObject store = storeConfig.optJSONObject("store");
      if (store != null) {
        JSONObject redirection = store.optJSONObject("redirection");
        if (redirection != null) {
          ApiUrls.cachedUrl = redirection.optString(Core.mIsStaging ? "staging" : "production");
        }
      }
    }

    // The chain continues whatever the config held; postJsonResult receives the encrypted id and
    // moves the last step to the UI thread.
    loadEncryptionKeys(result -> postJsonResult(jsonResult, houseNumber, result));
  }

  /**
   * Each run clears isBusy, sends at most one queued message, then postRunnable schedules the next
   * run one second later.
   */
  private final Runnable backgroundRunnable = () -> resetState();

  /**
   * Guards the send queue. postRunnable sets it and resetState clears it just before calling
   * sendNextQueuedMessage, which returns at once whenever it finds the flag set.
   */
  private boolean isBusy = false;
  /**
   * Handle of the channel-role request started by openChatView, cleared when the role answer is
   * handled.
   */
  private RequestHandle dispatcher = null;
  /**
   * Handles one shared document. With image storage access granted, pushes a contact picker and
   * hands the URI and picked contacts to loadMedia; without it nothing is shown.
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
   * Sets isBusy and schedules backgroundRunnable one second later. The Handler is bound to the
   * main looper whichever thread calls this.
   */
  private void postRunnable() {
    isBusy = true;
    if (this.handler==null)
      this.handler = new Handler(Looper.getMainLooper());

    handler.postDelayed(backgroundRunnable, 1000L);
  }

  /**
   * Handles one shared image. Copies it into app storage unless it is already reachable in place,
   * builds a pending outgoing image message, then pushes a contact picker that opens the image
   * editor for the picked chats.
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
      // Media, downloads and external-storage document URIs, photos URIs and the app's own two
      // authorities are used in place. Any other non-null authority is copied first.
      boolean skiAutoLoad = MediaStorageUtils.isMediaDocumentUri(imgUri) ||
              MediaStorageUtils.isDownloadsDocumentUri(imgUri) ||
              MediaStorageUtils.isExternalStorageDocumentUri(imgUri)
              || MediaStorageUtils.isGooglePhotosUri(imgUri)
              || "net.gochat.app".equalsIgnoreCase(authority)
              || "gochat".equalsIgnoreCase(authority);

      if (authority != null && !skiAutoLoad) {
        // With scoped storage the copy comes back as a URI. Otherwise a local file path is
        // produced and parsed into a URI. A failed copy keeps the original URI.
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
      // Message times are stored in microseconds: epoch milliseconds times 1000. For example
      // 1700000000000 ms is stored as "1700000000000000".
      message.setMsgTime(String.valueOf(new Date().getTime() * 1000));
      message.setIsSender(true);
      // "N" is the status this class gives to new outgoing messages before they are sent.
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
   * Handles several shared items at once. Refuses more than five, keeps only items whose type
   * resolves, then pushes a picker whose selection goes to prepareShare.
   */
  private void handleSendMultiple(Intent intent) {
    if (activity == null)
      return;
    ArrayList<Uri> imgList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    Uri imgUri;
    if (imgList != null) {
      // Six or more items show a toast and move the app to the background without sharing
      // anything. Exactly five still proceed.
      if (imgList.size() > 5) {
        showToast(ThemeHelper.getString("media_max_sharing_msg").replace("$val", CommonUtils.formatInt(5)));
        activity.finish();
        activity.moveTaskToBack(true);
        return;
      }
      JSONArray list = new JSONArray();

      // Becomes true once an item is neither a picture nor a video
      boolean hasOtherFiles = false;
      // Each kept item becomes {image: uri, isFromGalleryRow: false}. Items whose type cannot be
      // resolved are dropped without any message.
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

        ChatModel.MessageType type = getMessageType(imgUri.toString());

        if (type != null) {
          if (authority != null && !skiAutoLoad && type != ChatModel.MessageType.VIDEO
                  && type != ChatModel.MessageType.FILE) {
            ChatModel.MessageType audioType = ChatModel.MessageType.AUDIO;
          }

          JsonUtils.putString(obj, "image", imgUri.toString());
          // Turns true once any kept item is neither a picture nor a video. prepareShare then
          // skips the preview and sends at once. For example a JPG plus a PDF gives true.
          hasOtherFiles = hasOtherFiles || !(type == ChatModel.MessageType.PICTURE || type == ChatModel.MessageType.VIDEO);
          JsonUtils.putObject(obj, "isFromGalleryRow", Boolean.FALSE);
          list.put(obj);
        }
      }
      // When nothing resolved, only a toast is shown. Unlike the over-limit case, the activity
      // stays open.
      if (list.length() == 0) {
        showToast(ThemeHelper.getString("send_only_files"));
        return;
      }

      // Starts empty; prepareShare fills it with the recipients' display names for the preview
      // header.
      ArrayList<String> contacts = new ArrayList<>();
      ChatView2 chatView = new ChatView2(activity);
      chatView.setTitle(ThemeHelper.getString("forward_to"));
      chatView.setContactsSource(true);
      boolean finalHasOtherFiles = hasOtherFiles;
      chatView.selectionListener = contactsSelectedAdd -> prepareShare(contacts, finalHasOtherFiles, list, contactsSelectedAdd);

      pushView(chatView, true);
    }
  }

  /**
   * Invitation body kept by invite, so that updateIdMatch can tell whether later shared text is
   * that same invitation.
   */
  String pendingText;

  /**
   * On success (an inline popup), closes the overlay popup, reloads and closes the bottom sheet if
   * it is showing; on failure, closes the popup. The callback runs in both cases.
   */
  private void onActionResult(boolean success, CompletionCallback callback) {
    if (success) {
      if (popupWindow != null) popupWindow.dismiss();
      refreshMain();
      Dialog sheet = bottomSheet;
      if (sheet != null && sheet.isShowing())
        dismissSheet();
    } else {
      // Closes the popup and then clears the background delegate, so later taps on the overlay run
      // no callback for a popup that is gone.
      popup.close(() -> closeCurrentPopup());
      PopupOverlay.getInstance().setBackgroundDelegate(null);
    }
    // The callback fires after the cleanup in both branches, so the popup and sheet are already
    // closed when it runs.
    if (callback != null)
      callback.onSuccess();
  }

  /**
   * Handles one shared video. A URI whose path resolves to a picture goes to handleSendImage; a
   * video goes to a picker that opens the video editor for the picked chats.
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
      if (getMessageType(videoUri.getPath()) == ChatModel.MessageType.PICTURE) {
        // The same intent is reused, so the image path reads the same EXTRA_STREAM and caption
        // extras.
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
   * Dismiss handler for inline reward popups. Closes a showing bottom sheet only when success is
   * true, then always calls back.
   */
  private void onDialogActionResult(boolean success, CompletionCallback callback) {
    if (success) {
      Dialog sheet = bottomSheet;
      if (sheet != null && sheet.isShowing())
        dismissSheet();
    }
    if (callback != null)
      callback.onSuccess();
  }

  /**
   * Looks the number up in the device contacts and returns the _id of the last row that passes the
   * name filter. Returns null without contacts permission, with a null or empty number, or when no
   * row passes.
   */
  public static String findContactIdByNumber(Context context, String number, String name) {
    boolean hasAccess = PermissionsManager.getInstance().hasContactsPermission();
    String contactId = null;
    if (!hasAccess)
      return null;

    if (number != null && number.length() > 0) {
      Cursor cursor = context.getContentResolver()
              .query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
              new String[]{"_id", "display_name"}, null, null, null);
      if (cursor != null) {
        contactId = null;
        // Each row that passes overwrites contactId, so with several matching rows the last one
        // wins.
        while (cursor.moveToNext()) {
          int columnIndex = cursor.getColumnIndex("display_name");
          String displayName;
          if (columnIndex >= 0 && columnIndex < cursor.getColumnCount())
            displayName = cursor.getString(columnIndex);
          else
            displayName = null;
          // Skip rows whose name differs from the given one, unless the given name resolves to this number
          if (name != null && displayName != null && !name.equals(displayName) && !number.equalsIgnoreCase(CommonUtils.normalizeContact(name)))
            continue;
          // getColumnIndexOrThrow makes a cursor without an _id column throw rather than return a
          // wrong id.
          contactId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();
      }
    }
    return contactId;
  }

  /**
   * Background-tap handler for the non-inline reward popup. Calls back first, then removes the
   * popup and clears the delegate.
   */
  private void notifyAndHidePopup(CompletionCallback callback) {
    if (callback != null)
      callback.onSuccess();
    PopupOverlay.getInstance().dismiss(popup);
    PopupOverlay.getInstance().setBackgroundDelegate(null);
  }

  // Sends the message to the current chat, or to every selected contact, group or channel
  private void sendToContacts(Message message, List<Contact> contacts, String caption, String localPath,
          boolean toCurrentChat, AChat currentChat, boolean shouldUpdateChat, boolean shouldOpenChat,
          OutcomeListener controller, ChatController.MessageSentListener outcomeListener) {
    // target is the message actually sent to the current contact. It is the original when there is
    // one recipient and a fresh clone otherwise, and it is reset to the original at the end of
    // each pass.
    Message target = message;
    // Ends as the chat to reload or open after sending. It is forced to null whenever more than
    // one contact was given.
    AChat resultChat = currentChat;
    // A null caption or the literal text "null" both become an empty caption.
    String captionText = caption == null || caption.equalsIgnoreCase("null") ? "" : caption;
    // toCurrentChat sends only to currentChat and ignores contacts. The message gets a new id and
    // is added to the in-memory chat before the network send starts.
    if (toCurrentChat) {
      message.setLocalPath(localPath);
      message.setCaption(captionText);
      message.setMid(Core.INSTANCE.getMessageId());
      if (currentChat != null)
        addMessageToChatById(currentChat.getId(), message);
      ChatManager.getInstance().sendMessageWithListener(message, currentChat, controller, new ChatController.MessageSentListener() {
        @Override
        public void onMessageSent(Message sentMessage) {
          ChatActionController.this.addMessageToChat(currentChat, sentMessage);
        }
      });
    } else if (contacts != null && contacts.size() > 0) {
      // Null contacts and contacts with a null id are skipped but still count toward size, so the
      // single-recipient checks use the list length, not the number of messages actually sent.
      int size = contacts.size();
      resultChat = null;
      int i = 0;
      while (i < size) {
        Contact contact = contacts.get(i);
        if (contact != null && contact.getId() != null) {
          Message copy = message.cloneMessage();
          if (size != 1)
            target = copy;
          target.setStatus("N");
          String contactId = contact.getId();
          // A contact counts as a group when it is flagged so or its id contains "mix".
          // addMessageToChatById and prepareShare use the same substring test.
          boolean isGroup = contact.isIsGroupContact() || contactId.contains("mix");
          target.setCaption(captionText);
          target.setLocalPath(localPath);
          String messageId = Core.INSTANCE.getMessageId();
          Logger2.info(TAG, "contactId=" + contactId);
          Logger2.info(TAG, "messageId=" + messageId);
          target.setMid(messageId);
          target.setChatUser(contactId);
          Author author = new Author();
          // Channels are recognised by the chat stored in ChatManager, not by the contact, so a
          // channel with no loaded chat takes the person or group path.
          AChat foundChat = ChatManager.getInstance().getChat(contactId);
          if (foundChat instanceof ChannelChat) {
            if (foundChat != null)
              foundChat.addDbMessage(target);
            ChatModel model = new ChatModel();
            model.mChat = foundChat;
            target.setChatType(model.getTrueChatType());
            addMessageToChatById(contactId, target);
            // A loader is shown for each channel send, and either callback hides it.
            LoaderPopupView.getInstance().showOnMainThread(null);
            ChannelMessageSender sender = ChannelMessageSender.getInstance();
            // Captured per contact so the callbacks, which run later, still know whether this was
            // a single-recipient send.
            int recipientCount = size;
            sender.sendChannelMessage(target, model, new ChannelMessageSender.SendListener() {
              // Runs on the UI thread. Only a single-recipient send that asked to update or open
              // the chat reports the error: to the open ChannelChatView if there is one, through
              // the hub otherwise, and then reloads the channel.
              private void handleError(int count, boolean update, boolean open, int code, String error, AChat channelChat) {
                LoaderPopupView.getInstance().hide();
                if (count == 1 && (update || open)) {
                  ChatView activeView = ChatContactManager.getInstance().chatView;
                  if (activeView != null && activeView instanceof ChannelChatView)
                    ((ChannelChatView) activeView).onError(code, error);
                  else
                    NotificationHub.dispatch("NOTIFY_CHANNEL_MESSAGE", error);
                  ChatActionController.this.reloadChat(channelChat);
                }
              }

              // Success counterpart of handleError. Passes the result string to the open channel
              // view or the hub and reloads the channel, under the same single-recipient
              // condition.
              private void handleSent(int count, boolean update, boolean open, String result, AChat channelChat) {
                LoaderPopupView.getInstance().hide();
                if (count == 1 && (update || open)) {
                  ChatView activeView = ChatContactManager.getInstance().chatView;
                  if (activeView != null && activeView instanceof ChannelChatView)
                    ((ChannelChatView) activeView).onMessageSent(result);
                  else
                    NotificationHub.dispatch("CHANNEL_MESSAGE_SENT", result);
                  ChatActionController.this.reloadChat(channelChat);
                }
              }

              @Override
              public void onError(int code, String error) {
                // Both sender callbacks are posted to the UI thread because the handlers touch
                // views.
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
            // Person path. Builds the Author from the contact id, its normalized number and its
            // display name, and uses an in-memory Chat when ChatManager has none yet.
            if (!isGroup) {
              author.setId(contactId);
              String phoneNumber = CommonUtils.normalizeContact(contactId);
              String contactName = ChatContactManager.getInstance().getContactDisplayName(contact);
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
              addMessageToChatById(contactId, outgoing);
              ChatManager manager = ChatManager.getInstance();
              AChat sentChat = resultChat;
              int recipientCount = size;
              // On confirmation the sent copy is added to the chat. A single recipient with update
              // or open requested also reopens the chat and re-adds the outgoing message, and the
              // caller's listener runs last.
              ChatController.MessageSentListener sentListener = new ChatController.MessageSentListener() {
                @Override
                public void onMessageSent(Message sentMessage) {
                  ChatActionController.this.addMessageToChat(sentChat, sentMessage);
                  if (recipientCount == 1 && (shouldUpdateChat || shouldOpenChat)) {
                    ChatActionController.this.reloadChat(sentChat);
                    ChatActionController.this.addMessageToChatById(contactId, outgoing);
                  }
                  if (outcomeListener != null)
                    outcomeListener.onMessageSent(sentMessage);
                }
              };
              // Sends to the Author rather than to a chat object, so a person without an existing
              // chat can still be reached.
              manager.sendMessageToAuthor(outgoing, author, controller, sentListener);
            } else {
              // Group path. Sends through the chat stored in ChatManager, which is null when none
              // exists for the id.
              if (foundChat != null)
                foundChat.addDbMessage(outgoing);
              addMessageToChatById(contactId, outgoing);
              int recipientCount = size;
              ChatManager.getInstance().sendMessageWithListener(outgoing, foundChat, controller, new ChatController.MessageSentListener() {
                @Override
                public void onMessageSent(Message sentMessage) {
                  ChatActionController.this.addMessageToChat(foundChat, sentMessage);
                  if (recipientCount == 1 && (shouldUpdateChat || shouldOpenChat))
                    ChatActionController.this.reloadChat(foundChat);
                  if (outcomeListener != null)
                    outcomeListener.onMessageSent(sentMessage);
                }
              });
              resultChat = foundChat;
            }
          }
        }
        // Checked on every pass: with two or more contacts resultChat is cleared, so no chat is
        // reloaded or opened for multi-recipient sends.
        if (size > 1)
          resultChat = null;
        i++;
        target = message;
      }
      // Starts the queue loop when anything is waiting. The messages sent above are not added to
      // this queue.
      if (this.messagePairs.size() > 0)
        postRunnable();
    } else {
      // Neither the current chat nor any contacts were given: nothing is sent and nothing is
      // opened.
      resultChat = null;
    }
    // Runs for zero or several contacts, and for a current-chat send with no list. With exactly
    // one contact the send callbacks above do the reload instead.
    if (contacts == null || contacts.size() != 1) {
      MainActivity main = activity;
      if (main != null) {
        NavigationView navigator = main.navigator;
        if (navigator != null) {
          // shouldUpdateChat reloads the chosen chat. Otherwise shouldOpenChat clears the stack
          // and opens the chat, which is skipped when resultChat is null.
          if (shouldUpdateChat) {
            reloadChat(resultChat);
          } else if (shouldOpenChat) {
            navigator.popAllButRoot();
            if (resultChat != null)
              openChatWithDelegate(resultChat, null);
          }
        }
      }
    }
  }

  /**
   * Full-screen PopupWindow built by showOverlayPopup and replaced on each call. dismissPopups,
   * dismissPopup and the block dialogs close it through this field.
   */
  private PopupWindow popupWindow;
    public String currentChatId;
    /**
     * Set by showOverlayPopup and cleared by dismissPopups. Together with a showing popupWindow it
     * makes isOverlayActive true, which blocks openPoll and openPollForMessage.
     */
    protected boolean isActive;
    private String draftText;

    /**
     * Sends at most one message per call. Returns while isBusy is set; otherwise takes the head of
     * messagePairs under its lock and sends it through ChatManager with no listener.
     */
    private void sendNextQueuedMessage() {

        if (isBusy) return;

        synchronized (messagePairs) {

            if (messagePairs.size() > 0) {

                Logger2.debug(TAG, "dequeue AMessage: " + messagePairs.size());

                Pair<Message, Author> messagePair = messagePairs.remove(0);

                if (messagePair.second != null) {

                    // The open chat view is updated before sending, and only when the pair carries
                    // an author.
                    updateChatForMessage(messagePair.first, messagePair.second.getId());
                }

                ChatManager.getInstance().sendMessageToAuthorDefault(messagePair.first, messagePair.second, null);

            } else {

                // With an empty queue, pending loop runs are removed from the handler. resetState,
                // the only caller shown, still calls postRunnable after this returns.
                handler.removeCallbacks(backgroundRunnable);
            }
        }
    }

    /**
     * Closes the overlay PopupWindow when showing and the sticker dialog when one was made, then
     * clears isActive so isOverlayActive reports false.
     */
    public void dismissPopups() {

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        isActive = false;
    }

    /**
     * Sends shared media to every picked contact in three passes. The first writes message ids,
     * media group ids and file sizes into the JSON items. The second builds typed messages from
     * them. The third sends images through sendToContacts and other types per contact directly.
     */
    final void sendSharedMedia(final List<Contact> contactsList, JSONArray imagesArray) {

        // Shown here and hidden in finishSharedMediaSend, which is posted to the UI thread after
        // every send has been started.
        LoaderPopupView.getInstance().showOnMainThread(null);

        Logger2.info("share media", "sendMultipleSharedMessages start");

        List<Message> tempMessages = new ArrayList<>();

        JSONArray tcMsgIds = new JSONArray();
        JSONObject mediaArray = new JSONObject();

        // First pass to combine media which have no captions.
        Date dateStr = new Date();
        long timeInLong = dateStr.getTime();
        // Group ids are strings of timeInLong times 1000. Adding 1000 to timeInLong starts a new
        // group, so uncaptioned runs separated by a captioned item get different ids.
        String groupId = String.valueOf(timeInLong * 1000);

        for (int i = 0; i < imagesArray.length(); i++) {
            JSONObject imgObj = imagesArray.optJSONObject(i);
            String msgId = Core.INSTANCE.getMessageId();
            String caption = imgObj.optString("caption");
            JSONObject tags = imgObj.optJSONObject("tags");
            JsonUtils.putString(imgObj, "messageId", msgId);

            JSONObject previousImgObj = null;
            if ((i - 1) >= 0) {
                previousImgObj = imagesArray.optJSONObject((i - 1));
            }

            // Example: items a and b without caption, c with one, d without. a and b get group
            // T*1000. At c, timeInLong becomes T+1000. At d, since c had a caption, it becomes
            // T+2000, so d gets its own group.
            if (caption.isEmpty()) {

                if (previousImgObj != null && !previousImgObj.optString("caption").isEmpty()) {
                    timeInLong = timeInLong + 1000;
                    groupId = String.valueOf(timeInLong * 1000);
                }

                // Only uncaptioned items enter mediaArray, keyed by message id. The second pass
                // gives a media group only to items found there.
                JsonUtils.putString(imgObj, "groupMediaId", groupId);
                JsonUtils.putJsonObject(mediaArray, msgId, imgObj);

            } else {
                // A captioned item throws away the collected entries when there are three or
                // fewer. So three uncaptioned items before a caption are sent ungrouped, while
                // four or more keep their group ids.
                if (mediaArray.length() <= 3) {
                    mediaArray = new JSONObject();
                }

                if (previousImgObj != null && previousImgObj.optString("caption").isEmpty()) {
                    timeInLong = timeInLong + 1000;
                }

                groupId = String.valueOf(timeInLong * 1000);
            }

            String imgUrl = imgObj.optString("image");

            // The image value is read as a plain file path. File.length() returns 0 for a content
            // URI or a missing file, and that 0 is stored as the size.
            File imgFile = new File(imgUrl);
            long imgFileSize = imgFile.length();

            JsonUtils.putString(imgObj, "fileSize", String.valueOf(imgFileSize));

            tcMsgIds.put(msgId);
        }

        // Message times start at the current millisecond and step by 1000 ms per built message, so
        // the third message is two seconds after the first.
        long msgTimeLong = new Date().getTime();

        // Create all of the messages.
        for (int i = 0; i < imagesArray.length(); i++) {
            JSONObject imgObj = imagesArray.optJSONObject(i);
            String imgUrl = imgObj.optString("image");
            String caption = imgObj.optString("caption");

            String trimmedUri = "";
            // A trimmed video from the editor carries trimmedUri; when present it replaces the
            // original as the video's path.
            if (imgObj.has("trimmedUri")) {
                trimmedUri = imgObj.optString("trimmedUri");
            } else {
                trimmedUri = imgUrl;
            }

            String msgId = imgObj.optString("messageId");

            ChatModel.MessageType messageType = getMessageType(imgUrl);

            Message tm = new Message();
            MessageDetail mDetail = new MessageDetail();
            MediaDetail imgDetail;

            if (messageType == ChatModel.MessageType.FILE) {

                String filePath = MediaFileHelper.getUploadRealPathOrNull(Uri.parse(imgUrl), "file");

                // Files over MediaFileHelper's size limit are skipped with continue, so
                // tempMessages can end shorter than imagesArray.
                if (!MediaFileHelper.isWithinMaxSize(filePath)) continue;

                // The name defaults to the last path segment. It is then replaced by the name
                // stored with an earlier message for the same path, or for the same file in the
                // external files folder.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                String imageName = imgUrl.substring(imgUrl.lastIndexOf("/")+1);

                // Page count is computed only for PDFs and stays 0 for other files.
                int pageCount = 0;
                if (MediaFileHelper.isPdf(imgUrl)) {
                    pageCount = MediaBitmapUtils.getPdfPageCount(Uri.parse(imgUrl));
                }

                MessageRepository repository = DatabaseHub.messageRepository;

                Message inDbMessage = repository.getMessageByLocalPath(imgUrl);
                if (inDbMessage != null) {

                    fileName = inDbMessage.getFileName();

                } else {

                    inDbMessage = repository.getMessageByLocalPath(MediaFileHelper.getExternalFilePath("file", imageName, true));
                    if (inDbMessage != null) {

                        fileName = inDbMessage.getFileName();
                    }
                }

                tm.setMsgType("file");
                mDetail.setMessageType("file");

                imgDetail = MediaFileUtils.createMediaDetail("file", filePath, fileName);

                tm.setCaption(fileName);
                tm.setFileName(fileName);

                imgDetail.setFileName(fileName);
                imgDetail.setFilePages(String.valueOf(pageCount));

                String fileExt = MediaFileHelper.getUriExtension(Uri.parse(filePath));

                tm.setFileType(fileExt);
                imgDetail.setFileType(fileExt);

                String fileSize = imgObj.optString("fileSize");

                tm.setFileSize(fileSize);
                imgDetail.setFileSize(fileSize);

                tm.setLocalPath(filePath);

            } else if (messageType == ChatModel.MessageType.AUDIO) {

                tm.setMsgType("audio");
                mDetail.setMessageType("audio");

                imgDetail = MediaFileUtils.createMediaDetail("audio", imgUrl, "");

                tm.setLocalPath(imgUrl);
                imgDetail.setMusicFile(true);

                String fileSize = imgObj.optString("fileSize");

                tm.setFileSize(fileSize);
                imgDetail.setFileSize(fileSize);

                String fileExt = MediaFileHelper.getUriExtension(Uri.parse(imgUrl));
                tm.setFileType(fileExt);
                imgDetail.setFileType(fileExt);

            } else if (messageType == ChatModel.MessageType.VIDEO) {

                tm.setMsgType("video");
                mDetail.setMessageType("video");

                imgDetail = MediaFileUtils.createMediaDetail("video", trimmedUri, caption);

                tm.setLocalPath(trimmedUri);
                tm.setOriginalLocalPath(trimmedUri);

                String fileSize = imgObj.optString("fileSize");

                tm.setFileSize(fileSize);
                imgDetail.setFileSize(fileSize);

                String fileExt = MediaFileHelper.getUriExtension(Uri.parse(trimmedUri));
                tm.setFileType(fileExt);
                imgDetail.setFileType(fileExt);

            } else {

                tm.setMsgType("image");
                mDetail.setMessageType("image");

                imgDetail = MediaFileUtils.createMediaDetail("image", imgUrl, caption);

                tm.setLocalPath(imgUrl);
                tm.setOriginalLocalPath(imgUrl);

                String fileSize = imgObj.optString("fileSize");

                tm.setFileSize(fileSize);
                imgDetail.setFileSize(fileSize);

                String fileExt = MediaFileHelper.getUriExtension(Uri.parse(imgUrl));
                tm.setFileType(fileExt);
                imgDetail.setFileType(fileExt);
            }

            tm.setMsgTime(String.valueOf(msgTimeLong * 1000));
            msgTimeLong = msgTimeLong + 1000;

            tm.setMid(msgId);

            tm.setIsSender(true);
            tm.setStatus("N");
            tm.setGroupChatSender(Core.INSTANCE.getCurrentJid());

            tm.setIsUploading(1);

            // Group ids are cleared first and set again only for items recorded in mediaArray.
            tm.setMsgGroupIDs(null);

            // The group id is written both into the body through MessageBodyHelper and onto the
            // message field.
            if (mediaArray.has(msgId)) {
                JSONObject media = mediaArray.optJSONObject(msgId);

                if (media != null) {
                    MessageBodyHelper.setGroupId(tm, media.optString("groupMediaId"));
                    tm.setMsgGroupIDs(media.optString("groupMediaId"));
                }
            }

            mDetail.setMedia(imgDetail);

            // The body is the MessageDetail serialized to JSON, so it is built only after the
            // media detail is attached.
            tm.setMsgBody(MessageFactory.createGson().toJson(mDetail));

            tempMessages.add(tm);
        }

        List<Message> msgList = tempMessages;

        int size = msgList.size();

        // Shared by all send callbacks below. Each original message is added once, and
        // handleContactsAdded opens the chat only when its size equals the number of messages
        // built.
        final List<Message> deliveredMessages = new ArrayList<>();

        final List<Contact> sendContacts = contactsList;

        for (int i=0; i<size; i++) {
            final Message tempMsg = msgList.get(i);

            // Images go through sendToContacts with no reload or open requested, leaving
            // navigation to this listener and to finishSharedMediaSend.
            if ("image".equals(tempMsg.getMsgType())) {

                String caption = tempMsg.getCaption();
                String imagePath = tempMsg.getLocalPath();

                sendToContacts(tempMsg, contactsList, caption, imagePath, false, null, false, false, null, new ChatController.MessageSentListener() {
                    @Override
                    public void onMessageSent(Message msg) {
                        // Only single-recipient shares track delivery. The contains check stops a
                        // repeated callback for the same message from counting twice.
                        if (sendContacts != null && sendContacts.size() == 1 && !deliveredMessages.contains(tempMsg)) {
                            deliveredMessages.add(tempMsg);

                            AItem contact = sendContacts.get(0);
                            if (contact != null) {
                                updateChatForMessage(msg, contact.getId());
                            }

                            handleContactsAdded(msgList, deliveredMessages, sendContacts);
                        }
                    }
                });

            } else  if (contactsList != null && contactsList.size()>0) {

                // Other types are sent here, one contact at a time. A single contact gets the
                // original message; several get a clone each with a fresh id.
                final int contactSize = contactsList.size();

                for (int j = 0; j < contactSize; j++) {
                    final Contact contact = contactsList.get(j);

                    if (contact == null || contact.getId() == null) {
                        continue;
                    }

                    // copy the original message for the contact
                    Message msg = tempMsg.cloneMessage();

                    if (contactSize == 1) {
                        msg = tempMsg;
                    }

                    msg.setStatus("N");

                    String authorId = contact.getId();

                    boolean isGroup = contact.isIsGroupContact() || authorId.contains("mix");

                    // generate new mid
                    String mid = Core.INSTANCE.getMessageId();

                    msg.setMid(mid);

                    // set the author
                    Author author = new Author();
                    AChat chat = ChatManager.getInstance().getChat(authorId);

                    final ChatModel chatModel = new ChatModel();
                    chatModel.mChat = chat;

                    msg.setChatType(chatModel.getTrueChatType());

                    // The open chat view is updated before branching, and the person branch
                    // updates it again after setting the chat user.
                    updateChatForMessage(msg, authorId);

                    // Channel sends report to the open ChannelChatView or through the hub. They
                    // add nothing to deliveredMessages, so these callbacks never open the chat for
                    // a channel recipient.
                    if (chatModel.isChannel()) {

                        ChannelMessageSender.getInstance().sendChannelMessage(msg, chatModel, new ChannelMessageSender.SendListener() {
                            @Override
                            public void onMessageSent(String messageTemId) {

                                ChannelChatView channelChatView = null;

                                ChatView chatView = ChatContactManager.getInstance().chatView;
                                if (chatView != null && chatView instanceof ChannelChatView) {
                                    channelChatView = (ChannelChatView) chatView;
                                }

                                if (channelChatView != null) {
                                    channelChatView.onMessageSent(messageTemId);
                                } else {
                                    NotificationHub.dispatch("CHANNEL_MESSAGE_SENT", messageTemId);
                                }

                                reloadChat(chat);
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                                ChannelChatView channelChatView = null;

                                ChatView chatView = ChatContactManager.getInstance().chatView;
                                if (chatView != null && chatView instanceof ChannelChatView) {
                                    channelChatView = (ChannelChatView) chatView;
                                }

                                if (channelChatView != null) {
                                    channelChatView.onError(errorCode, message);
                                } else {
                                    NotificationHub.dispatch("NOTIFY_CHANNEL_MESSAGE", message);
                                }

                                reloadChat(chat);
                            }
                        });

                    } else if (!isGroup) {

                        author.setId(authorId);

                        String phoneNumber = CommonUtils.normalizeContact(authorId);
                        String displayName = ChatContactManager.getInstance().getContactDisplayName(contact);

                        author.setPhoneNumber(phoneNumber);
                        author.setName(displayName);

                        msg.setChatUser(authorId);
                        msg.setMid(mid);

                        updateChatForMessage(msg, authorId);

                        ChatManager.getInstance().sendMessageToAuthor(msg, author, null, new ChatController.MessageSentListener() {
                            @Override
                            public void onMessageSent(Message msg) {

                                if (sendContacts != null && sendContacts.size() == 1 && !deliveredMessages.contains(tempMsg)) {

                                    deliveredMessages.add(tempMsg);

                                    AItem contact = sendContacts.get(0);
                                    if (contact != null) {
                                        updateChatForMessage(msg, contact.getId());
                                    }

                                    handleContactsAdded(msgList, deliveredMessages, sendContacts);
                                }
                            }
                        });
                    } else {

                        ChatManager.getInstance().sendMessageWithListener(msg, chat, null, new ChatController.MessageSentListener() {
                            @Override
                            public void onMessageSent(Message msg) {

                                if (sendContacts != null && sendContacts.size() == 1 && !deliveredMessages.contains(tempMsg)) {

                                    deliveredMessages.add(tempMsg);

                                    AItem contact = sendContacts.get(0);
                                    if (contact != null) {
                                        updateChatForMessage(msg, contact.getId());
                                    }

                                    handleContactsAdded(msgList, deliveredMessages, sendContacts);
                                }
                            }
                        });
                    }
                }

                // Same queue-start check as in sendToContacts.
                if (messagePairs.size() > 0) {
                    postRunnable();
                }
            }
        }

        // Posted after the loops, so it runs once every send has been started, not once they
        // finish. If the counts do not match yet, a later delivery callback can still open the
        // chat.
        runOnMainThread(() -> finishSharedMediaSend(msgList, deliveredMessages, contactsList));
    }


    /**
     * Builds a text message from shared text and pushes a contact picker. The body is filled in
     * only after selection, when resolveLinkAndSend decides whether to fetch a link preview.
     */
    private void sendText(String text, JSONObject mediaObj) {

        if (this.activity == null) return;

        Logger2.debug(TAG, "handleSendText");

        final Message tempMsg = new Message();

        tempMsg.setMid(Core.INSTANCE.getMessageId());
        tempMsg.setMsgText(text);

        tempMsg.setIsSender(true);
        tempMsg.setGroupChatSender(Core.INSTANCE.getCurrentJid());
        tempMsg.setMsgTime(String.valueOf(new Date().getTime() * 1000));
        tempMsg.setStatus("N");

        final String messageText = text;
        final MessageDetail messageDetail = new MessageDetail();

        messageDetail.setMessage(text);

        tempMsg.setMsgType("text");
        messageDetail.setMessageType("text");

        ChatView2 contactPicker = new ChatView2(this.activity);
        contactPicker.setContactsSource(true);
        contactPicker.selectionListener = (contacts) -> {

            resolveLinkAndSend(messageText, messageDetail, tempMsg, contacts);
        };
        this.activity.pushView(contactPicker, false);
    }

    /**
     * Timeout handler for the loader shown by deleteOrQuitGroup: hides the loader and shows the
     * timeout form of the quit-group text.
     */
    private static void showQuitGroupError() {

        LoaderPopupView.getInstance().hide();

        String errorText = ThemeHelper.getString("quit_the_group");
        String timeOutError = ThemeHelper.getActionTimeout(errorText);
        App.instance.showAlertPopup(timeOutError);
    }

    /**
     * Several contacts go through shareMessage, which forwards a copy to each. Exactly one contact
     * opens or creates the chat and leaves the message ready for that chat to send. An empty list
     * does nothing.
     */
    final void sendPreparedMessage(List<Contact> contacts, final Message message) {

        if (contacts.size() > 1) {

            getInstance().shareMessage(message, contacts, null);

        } else if (contacts.size() == 1) {

            Contact contact = contacts.get(0);

            if (contact != null && contact.getId() != null) {

                String id = contact.getId();

                if (id != null && !id.isEmpty()) {

                    message.setChatUser(id);

                    // getOrCreateChat hands the chat to a callback, so openChat runs whenever that
                    // callback fires.
                    ChatManager.getInstance().getOrCreateChat(contact, new ChatManager.ChatCallback() {
                        @Override
                        public void onChat(AChat chat) {
                            chat.setReadyToSendMessage(message);
                            openChat(chat);
                        }
                    });
                }
            }
        }
    }

    /**
     * Switches to the chat list, then lets handleContactsAdded open the single recipient's chat if
     * every message was already confirmed.
     */
    private void finishSharedMediaSend(List<Message> messages, List<Message> deliveredMessages, List<Contact> contacts) {

        LoaderPopupView.getInstance().hide();

        Logger2.info(TAG, "sendMultipleSharedMessages end");

        toggleChatView(false);
        handleContactsAdded(messages, deliveredMessages, contacts);
    }

    /**
     * Fallback when the preview fetch could not start: serializes the plain text body and sends it
     * as usual.
     */
    private void sendWithoutPreview(Message message, MessageDetail messageDetail, List<Contact> contacts) {

        LoaderPopupView.getInstance().hide();

        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        sendPreparedMessage(contacts, message);
    }

    /**
     * Runs once contacts are picked; a null list sends nothing. Text whose extracted link starts
     * with http fetches that URL and passes the result to LinkPreviewListener with the message and
     * contacts. Other text is serialized and sent straight away.
     */
    private void resolveLinkAndSend(String text, MessageDetail messageDetail, Message message, List<Contact> contacts) {

        if (contacts == null) return;

        String url = CommonUtils.extractUrl(text);

        // startsWith("http") also accepts https links.
        if (url != null && url.startsWith("http")) {

            try {

                LoaderPopupView.getInstance().showOnMainThread(null);

                HttpClient.fetch(url, null, new LinkPreviewListener(this, url, messageDetail, message, contacts));

            } catch (Exception e) {

                DebugLog.logError(e);

                // If the fetch throws before returning, the message is sent without a preview on
                // the UI thread.
                runOnMainThread(() -> sendWithoutPreview(message, messageDetail, contacts));
            }

        } else {

            message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

            sendPreparedMessage(contacts, message);
        }
    }

    /**
     * Forwards the first count source messages to one contact or chat. Each is cloned with a new
     * id and time, sent as the current user, stripped of reply, delete and favourite state, then
     * routed as a channel, group or person message.
     */
    private void forwardMessages(Contact contact, int count, List<Message> sourceMessages, String caption, Message[] messages,
            AtomicReference<AChat> reference, AChat mChat) {

        AChat chat = mChat;

        // && binds tighter than ||, so either a group-flagged contact or any existing chat that is
        // not a plain Chat makes this a group. Channel and bot chats count here, and channels are
        // then caught by isChannel.
        boolean isGroup = contact != null && contact.isIsGroupContact() || mChat != null && !(mChat instanceof Chat);

        boolean isChannel = mChat instanceof ChannelChat;

        ChatModel chatModel = new ChatModel();
        chatModel.mChat = mChat;

        // set the author
        Author author = new Author();

        if (!isGroup && contact != null) {

            String authorId = contact.getId();

            author.setId(authorId);

            String phoneNumber = contact.getPhoneNumber();

            // Without a stored number the domain suffix is removed from the id. For example
            // 12345@host becomes 12345 when host equals ThemeHelper.xmppDomain.
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                phoneNumber = authorId.replace("@" + ThemeHelper.xmppDomain, "");
            }

            author.setPhoneNumber(CommonUtils.stripPhoneSymbols(phoneNumber));
            author.setName(contact.getName());
        }

        try {

            Date date = new Date();

            // more than three messages that are all media share one media group id
            String mediaGroupId = null;

            if (count > 3) {

                boolean allMedia = true;

                for (int i = 0; i < count; i++) {
                    if (!MessageBodyHelper.isMediaMessage(sourceMessages.get(i))) {
                        allMedia = false;
                        break;
                    }
                }

                if (allMedia) {
                    // All forwarded media in this call share this one id. With three or fewer
                    // messages, or any non-media one, it stays null and no group is set.
                    mediaGroupId = String.valueOf(new Date().getTime() * 1000L);
                }
            }

            AChat resultChat = null;

            for (int i = 0; i < count; i++) {

                Message original = sourceMessages.get(i);

                String originalMid = original.getMid();

                // copy the original message
                Message msg = original.cloneMessage();

                // generate new mid
                msg.setMid(Core.INSTANCE.getMessageId());

                Contact sender = MessageBodyHelper.resolveSender(msg);

                // Marked forwarded when the resolved sender is someone else, or when the original
                // was already forwarded or came from a channel. The user's own messages that meet
                // none of these stay unmarked.
                msg.setForwarded(sender != null && !ChatContactManager.getInstance().isCurrentUser(sender) || msg.isForwarded() || msg.isChannelMessage());

                msg.setGroupChatSender(Core.INSTANCE.getCurrentJid());

                // Offsets grow cumulatively by i*2 ms: 0, 2, 6 and 12 ms for i = 0 to 3, so the
                // copies keep their order.
                date = DateUtils2.addMillis(date, i * 2);

                msg.setMsgTime(String.valueOf(date.getTime() * 1000L));

                msg.setStatus("N");

                msg.setMsgGroupIDs(original.getMsgGroupIDs());

                msg.setMarkDeleted(false);
                msg.setIsDeleted(false);

                msg.setFavourite(false);

                msg.setIsSender(true);

                // The true chat type set here is overwritten a few lines down with groupchat or
                // chat, and channels change it once more below.
                msg.setChatType(chatModel.getTrueChatType());

                msg.setReplyTo(null);

                // contact.getId() is read here, so this path needs a non-null contact even for
                // group and channel chats.
                msg.setChatUser(contact.getId());
                msg.setIsUploading(0);

                msg.setIsBroadcastMessage(false);

                msg.setChatType(isGroup ? "groupchat" : "chat");

                msg.setForwardedFrom(originalMid);

                msg.setSelected(false);

                msg.setImpressionDate("");
                msg.setImpressionsCount(0);

                // The body is parsed back into a MessageDetail so that channel info, caption and
                // group id can be changed and written again.
                final MessageDetail messageDetail = DbUtils.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);

                if (isChannel) {

                    msg.setChatType("channel");

                    ChannelDetailModel channelDetailModel = new ChannelDetailModel();
                    channelDetailModel.setChannelID(mChat.getId());
                    channelDetailModel.setChannelName(mChat.getTitle());

                    messageDetail.setChannelMessage(channelDetailModel);

                } else {
                    messageDetail.setChannelMessage(null);
                }

                if (MessageBodyHelper.isMediaMessage(msg)) {

                    messageDetail.getMedia().setCaption(caption);
                    msg.setCaption(caption);

                    // Videos are sent with the upload flag cleared and other media with it set.
                    // Images that ImageLoader.isGifAccessible rejects also get a fresh signature
                    // from the current time.
                    if ("video".equals(msg.getMsgType())) {
                        msg.setIsUploading(0);
                        messageDetail.getMedia().setIsUploading(0);
                    } else {
                        msg.setIsUploading(1);
                        messageDetail.getMedia().setIsUploading(1);

                        if ("image".equals(msg.getMsgType()) && !ImageLoader.isGifAccessible(msg.getLocalPath())) {
                            msg.setSignature(String.valueOf(System.currentTimeMillis()));
                        }
                    }

                    // channel messages keep the local path as the original path
                    if (isChannel && msg.getOriginalLocalPath() == null) {
                        msg.setOriginalLocalPath(msg.getLocalPath());
                    }

                    // set the mediaGroupId for multimedia message
                    messageDetail.setMediaGroupId(mediaGroupId);
                }

                msg.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

                // Each branch updates the open chat view first and then sends. Group and person
                // sends return a chat; the channel branch keeps the given one.
                if (isChannel) {

                    if (mChat != null) {
                        updateChatForMessage(msg, mChat.getId());
                    }

                    ChannelMessageSender.getInstance().sendChannelMessage(msg, chatModel, new ChannelSendResultListenerC(this, mChat));

                    resultChat = chat;

                } else if (isGroup) {

                    if (mChat != null) {
                        updateChatForMessage(msg, mChat.getId());
                    }

                    // resultChat holds the chat returned by the last send of the loop.
                    resultChat = ChatManager.getInstance().sendMessageWithListener(msg, mChat, null, new ChatMessageSendCallbackA(this, mChat));

                } else {

                    updateChatForMessage(msg, author.getId());

                    resultChat = ChatManager.getInstance().sendMessageToAuthor(msg, author, null, new ChatMessageSendCallbackB(this, mChat));
                }

                messages[i] = msg;
            }

            // reference carries that chat back to sendMessagesToContacts, which reads it after it
            // has started every getOrCreateChat call.
            reference.set(resultChat);

            NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", resultChat);

            observeChatList(mChat);

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    /**
     * Fills the 100 MB limit into the restriction text. extractLocalPath has the same number
     * written in, so the two must change together.
     */
    public static void showMediaSizeError() {

        String error = ThemeHelper.getString("media_file_size_restriction");
        error = error.replace("$maxSize", String.valueOf(100));

        App.instance.showAlertPopup(error);
    }

    /**
     * Starts the in-app review flow only when the review-info request succeeded. The flow's result
     * is ignored, and a failed request is only logged.
     */
    private void launchReview(ReviewManager manager, Task<ReviewInfo> request) {

        if (request.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = request.getResult();

            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);

            flow.addOnCompleteListener(reviewFlowTask -> onTaskComplete(reviewFlowTask));
        } else {

            DebugLog.logError(request.getException());
        }
    }

    /**
     * Click handler of the overlay background. When the overlay is not active it closes the
     * PopupWindow and then runs the delegate; an active overlay ignores taps on its background.
     */
    private void dismissPopup(boolean wasBackgroundTapped, PopupOverlay.BackgroundDelegate delegate, View container) {

        if (popupWindow != null && !wasBackgroundTapped) {

            popupWindow.dismiss();

            if (delegate != null) {

                delegate.onBackgroundTapped();
            }
        }
    }

    /**
     * Opens the picked contact's chat when ChatManager has one. A missing chat, or a null or empty
     * id, switches to the chat list instead.
     */
    private void openChatWithContact(List<Contact> contacts) {

        AItem contact = contacts.get(0);

        if (contact != null && contact.getId() != null && !contact.getId().isEmpty()) {

            AChat chat = ChatManager.getInstance().getChat(contact.getId());

            if (chat != null) {
                openChat(chat);
            } else {
                toggleChatViewOn();
            }
        } else {
            toggleChatViewOn();
        }
    }

    /**
     * Hides the soft keyboard when the context is a BaseActivity; any other context is ignored.
     */
    private static void closeHostIfNeeded(Context context) {

        if (context instanceof BaseActivity) {
            ((BaseActivity) context).hideKeyboard();
        }
    }

    /**
     * Selection handler for a new broadcast. Passes the non-null picked contacts as recipients to
     * add and the user's own contact as one to remove.
     */
    private static void addContactsToChat(BroadcastView broadcastView, List<Contact> contacts) {

        if (contacts != null && contacts.size() > 0) {

            int size = contacts.size();

            List<Contact> addContacts = new ArrayList<>();
            List<Contact> removeContacts = new ArrayList<>();

            Contact ownContact = ChatContactManager.getInstance().getOwnContact();
            removeContacts.add(ownContact);

            for (int i = 0; i < size; i++) {
                Contact contact = contacts.get(i);
                if (contact != null) {
                    addContacts.add(contact);
                }
            }

            broadcastView.updateRecipients(addContacts, removeContacts);
        }
    }
	/**
	 * Last chat view opened by openChatView or openChannelChat. sendMessagesToContacts pushes
	 * forwarded copies into it.
	 */
	private ChatView chatView;
	
	/**
	 * Creates the controller on first call and again after release. A new controller has no
	 * activity until attach runs.
	 */
	public static ChatActionController getInstance() {
		if (instance == null){
			instance = new ChatActionController();
		}
		
		return instance;
	}

	/**
	 * Forwards msgList to each contact by asking ChatManager for that contact's chat;
	 * ForwardChatCallback receives it together with the shared arrays. For one contact outside
	 * share flows, the chat is then opened and the forwarded copies are pushed into the chat view.
	 */
	private void sendMessagesToContacts(List<Message> msgList, List<Contact> contacts, boolean isRequestFromShare, String shareCaption) {
		String caption = shareCaption;

		if (contacts == null || contacts.size() == 0 || msgList == null) {
			return;
		}

		// As in sendToContacts, a null caption or the literal text "null" becomes an empty
		// caption.
		if (caption != null && caption.equalsIgnoreCase("null")){
		    caption = "";
		}

		if (caption == null) {
		    caption = "";
		}
		
		final int contactCount = contacts.size();
		final int messageCount = msgList.size();
		final AtomicReference<AChat> lastChat = new AtomicReference<>();
		// Filled by forwardMessages with the sent copies, index by index, and pushed into chatView
		// below.
		final Message[] archiveMessages = new Message[messageCount];
		
		for (int i = 0; i < contactCount; i++) {
			final Contact contact = contacts.get(i);
			ChatManager.getInstance().getOrCreateChat(contact, new ForwardChatCallback(this, contact, messageCount, msgList, caption, archiveMessages, lastChat));
		}

		// Runs only if lastChat was already set when the loop ended, which depends on
		// getOrCreateChat answering before it returns.
		if (lastChat.get() != null && contacts.size() == 1 && !isRequestFromShare) {
			AChat chat = lastChat.get();
			
			activity.navigator.popAllButRoot();
			getInstance().openChat(chat);
			if (chatView != null){
				for (int i = 0; i < messageCount; i++) {
					 // Entries can still be null when forwarding stopped early on an exception.
					 chatView.pushMessage(chat, archiveMessages[i], false);
				}
			}
		}
	}

	/**
	 * Entry point for shared text. Strips the app's invitation footer when the share came from its
	 * own news share, then limits the text to 2048 characters, asking the user before cutting it.
	 */
	private void sendText(String text, JSONObject mid, boolean isRequestFromShare){
		int gochatIndex = 0;
		if(isRequestFromShare) {
			// Strip the invitation text appended by the share/invite option
			gochatIndex = text.indexOf(ThemeHelper.getString("invitation_message"));
			// indexOf > 0 leaves a footer that starts the text in place. Only a footer that
			// follows some content is cut off, together with the shared-by label.
			if(gochatIndex > 0){
				text = text.substring(0,gochatIndex).replace(ThemeHelper.getString("shared_by_gochat"),"").trim();
			}
			gochatIndex = text.indexOf(ThemeHelper.getString("download_the_gochat_app"));
			if(gochatIndex > 0){
				text = text.substring(0,gochatIndex).replace(ThemeHelper.getString("shared_by_gochat"),"").trim();
			}
		}
		// Text longer than 2048 characters shows a send-or-cancel alert. Confirming sends the
		// first 2048 characters, so 3000 characters become 2048; cancelling sends nothing.
		if(text.length() > 2048){
			String message = text;
            String msg = ThemeHelper.getString("exceeds_max_char").replace("$numChars", String.valueOf(2048));
			PopupOverlay.getInstance().showAttachment(PopupFactory.with(activity).createAlert("alert", msg, ThemeHelper.getString("send_cap"), ThemeHelper.getString("cancel")).setButtonListener(new PopupFactory.ButtonListener() {
				@Override
				public void onConfirm(PopupFactory.PopupView buttonView) {
					String textToSend = message.substring(0, 2048);
					sendText(textToSend, mid);
				}

				@Override
				public void onCancel(PopupFactory.PopupView buttonView) {}
				})
			);
		}else{
			sendText(text,mid);
		}
	}

	/**
	 * Delayed target of SHOW_CALL_BAR; shows the navigation bar without animation.
	 */
	private void showCallBar(){
		app.util.Logger2.debug(TAG, "goCalls:NotificationCenter.SHOW_CALL_BAR(true)");
		setNotificationBarVisible(true);
	}

	/**
	 * Runs on executor. Reconnects the XMPP client and, when the RPC link is down and the user is
	 * logged in, checks the available domain again.
	 */
	private static void reconnectXmpp(){
		XMPPClient.INSTANCE.reconnect();
		if(!app.call.RpcManager.getInstance().isConnected()) {
			Core core = Core.INSTANCE;
			if(core.isLoggedIn()) {
				core.checkAvailableDomain();
			}
		}
	}

	/**
	 * Builds and sends one audio message per picked contact, each with its own id, then returns to
	 * the root and, for a single contact, reloads that chat. The chat kind decides channel, person
	 * or group sending.
	 */
	private void sendAudioMessages(final String audioFilePath, final String duration, final String audioFileSize, List contactList){
		if (contactList != null && contactList.size() > 0) {
			for (int i = 0, size = contactList.size(); i < size; i++) {
				Contact contact = (Contact) contactList.get(i);
				if (contact != null && contact.getId() != null) {
					final String jid = contact.getId();
					// Only the contact's group flag marks a group here. An id containing "mix"
					// without the flag takes the person path unless its chat is a channel.
					final boolean isGroup = contact.isIsGroupContact();

				        Message msg = new Message();
				        MessageDetail messageBody = new MessageDetail();
				        msg.setMid(Core.INSTANCE.getMessageId());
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
						// The extension is taken only from a non-empty path, so a missing path
						// leaves the file type unset.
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

				        updateChatForMessage(msg, jid);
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

			// activity.navigator is read without checking activity, so this needs an attached
			// activity.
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

	/**
	 * Second step of a shared vCard. Once recipients are picked, pushes a contact-sharing view in
	 * picking mode with the parsed card; ContactShareListener receives the result together with
	 * the recipients.
	 */
	private void showContactPicker(JSONArray jsonArray, List contacts){
		if (contacts != null && contacts.size() > 0) {
			ShareContactsView contactView = new ShareContactsView(activity);
	        contactView.setPickingMode(true);
	        contactView.setDataSource(jsonArray);
	        contactView.listener = new ContactShareListener(this, contacts);
	        activity.pushView(contactView, true);
	    }
	}
	
	/**
	 * Undo for loadMedia when a file is over the size limit: hides the loading label and removes
	 * the current popup.
	 */
	private static void hideMediaLoading() {
        LabelContainerView.getInstance().hide();
        getInstance().removeCurrentPopup();
    }

	/**
	 * Sends one file message per recipient, all with the same path, name, size and page count.
	 * total100 is the recipient count set by loadMedia and indexes contactList directly.
	 */
	private void sendFileMessages(int total100, String path, String name, long size, int count, Uri uri, List contactList){
		LabelContainerView.getInstance().hide();
		for (int i = 0; i < total100; i++) {
			Message msg = new Message();
	        MessageDetail messageBody = new MessageDetail();
	        msg.setMid(Core.INSTANCE.getMessageId());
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

	        // contactList must hold at least total100 entries; loadMedia passes its own size.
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
	 * Worker-thread step of a file share. Finds a local path, stops on oversize files, picks a
	 * display name and size, then posts sendFileMessages to the UI thread.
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
        // A path outside the app folder, or no path at all, is replaced by an upload copy path
        // from MediaFileHelper.
        if (path == null || !com.ixnenex.utils.MediaFileHelper.isInAppFolder(path)) {
            Uri pathUri = Uri.parse(uri.toString());
            path = com.ixnenex.utils.MediaFileHelper.getUploadRealPathOrNull(pathUri, "file");
            app.util.Logger2.debug(TAG, "mediaRealPath=" + path);
        }
        // Oversize files end the share here; only the loading label and popup are cleared, on the
        // UI thread.
        if (!com.ixnenex.utils.MediaFileHelper.isWithinMaxSize(path)) {
            runOnMainThread(() -> hideMediaLoading());
            return;
        }
        String name = path.substring(path.lastIndexOf("/") + 1);
        String fileName = uri.toString();
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		String externalPath = com.ixnenex.utils.MediaFileHelper.getExternalFilePath("file", fileName, false);
		MessageRepository messageRepo = DatabaseHub.messageRepository;
        Message existMsg = messageRepo.getMessageByLocalPath(externalPath);
		// Prefer the file name stored with an already known message for this file
        if(existMsg != null){
			name = existMsg.getFileName();
        } else{
			Message msgFromURL = messageRepo.getMessageByLocalPath(com.ixnenex.utils.MediaFileHelper.getExternalFilePath("file", fileName, true));
			if(msgFromURL != null){
				name = msgFromURL.getFileName();

            }
        }

		// The page count is read for any file here, not only for PDFs as in sendSharedMedia.
		int count = MediaBitmapUtils.getPdfPageCount(uri);
		long size = MediaBitmapUtils.getFileSize(uri);
		String sendPath = path;

		// On scoped storage the content URI is sent and the name comes from the copied file
		if (com.ixnenex.utils.MediaFileHelper.isScopedStorage()) {
			sendPath = uri.toString();
			Pair<String, String> fileNamePair = com.ixnenex.utils.MediaFileHelper.copyAndGetNamePair(uri, "file");
			if (fileNamePair != null) {
				name = fileNamePair.first;
			}
		}
        final String finalPath = sendPath;
        final String finalName = name;
        runOnMainThread(() -> sendFileMessages(total100, finalPath, finalName, size, count, uri, contactList));
    }

	/**
	 * Returns the custom_ringtone value of the last contact row matched by jid through the
	 * contacts filter URI. Returns null without contacts permission, with a null or empty jid, or
	 * when no row matches.
	 */
	public static String getContactRingtone(Context context, String jid) {
		if (!PermissionsManager.getInstance().hasContactsPermission()) {
			return null;
		}
		String contactId = null;
		if (jid != null && jid.length() > 0) {
			Uri customRingtoneUri = Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(jid));
			Cursor cursor = context.getContentResolver().query(customRingtoneUri, new String[]{"custom_ringtone"}, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					contactId = cursor.getString(cursor.getColumnIndexOrThrow("custom_ringtone"));
				}
				cursor.close();
			}
		}
		return contactId;
	}

	/**
	 * Selection handler for a shared file. Shows a loading label, queues processMediaUri on the
	 * chat queue, and returns to the root at once; for one recipient it also reloads that chat
	 * before the file has been sent.
	 */
	private void loadMedia(Uri uri, List contactList){
		if (contactList != null && contactList.size() > 0){
		    final int total100 = contactList.size();
			LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("loading_media"));
            QueueRegistry.chatQueue.post(() -> processMediaUri(uri, total100, contactList));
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

	/**
	 * Used when no chat model is known. Builds a ChatModel per picked contact, mapping contacts
	 * without a chat through ChatMapper, and opens the image editor on the GIF with
	 * ImageCaptionListener as its send callback.
	 */
	private void sendGifMessages(String selectedGif, final Message message, final MediaDetail media, final MessageDetail messageDetail, List contactList){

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
		imageEditView.setGifUrl(selectedGif);
		imageEditView.sendCallback = new ImageCaptionListener(this,message,media,messageDetail,contactList);
		activity.pushView(imageEditView, true);
	}

	/**
	 * Same model building as sendGifMessages, for a shared image; ImageSendListener is the send
	 * callback, and the intent's caption is preset in the editor after it is pushed.
	 */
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
		pushView(imageEditView, true);
		if(!StringHelper.isNullOrEmptyString(caption)){
			imageEditView.setLegendText(caption);
		}
	}

	/**
	 * Builds a ChatModel and a display name for each picked contact, then either sends the media
	 * at once when skipPreview is true or opens a preview listing the recipients, with
	 * JsonArrayCallback receiving its result.
	 */
	private void prepareShare(ArrayList<String> receiverNames, boolean skipPreview, JSONArray filePaths, List contacts){
		// Hides the back button while the share is being prepared.
		setNavigationEnabled(false);
		List<ChatModel> chatModels = new ArrayList<>();
		if (contacts != null && contacts.size() > 0) {
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact) contacts.get(i);
				if (contact != null && contact.getId() != null) {
					ChatModel cm = new ChatModel();
					AChat chat = ChatManager.getInstance().getChat(contact.getId());
					// A contact without a chat gets a temporary Chat carrying the contact; this
					// code does not add it to ChatManager.
					if (chat == null) {
						chat = new Chat();
						chat.setId(contact.getId());
						((Chat) chat).setContact(contact);
					}
					cm.mChat = chat;
					chatModels.add(cm);
					String jid = contact.getId();
					// Group ids are named by the chat title. A person is named from a stored
					// number that differs from the id; otherwise the number is rebuilt from the id
					// through Core and used the same way. Empty names are left out.
					if (jid.contains("mix")) {
						if (chat != null && chat.getTitle() != null && !chat.getTitle().isEmpty()) {
							receiverNames.add(chat.getTitle());
						}
					} else {
						String receiverPhone = contact.getPhoneNumber();
						if (receiverPhone != null && !receiverPhone.isEmpty() && !com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, receiverPhone)) {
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
							if (receiverUsername != null && !receiverUsername.isEmpty() && !com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(jid, receiverUsername)) {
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


		if(skipPreview){
			sendSharedMedia(contacts,filePaths);
		}else{
			ChatMediaPreviewView previewView = new ChatMediaPreviewView(activity);
			// Names are joined with the localized comma and a space, so two names give "A, B" with
			// an English comma.
			previewView.setReceiversName(TextUtils.join(ThemeHelper.getString("comma") + " ", receiverNames));
			previewView.setMedia(filePaths);
			previewView.setControlsVisible(false);
			previewView.chats = chatModels;
			previewView.listener = new JsonArrayCallback(this,contacts);
			pushView(previewView, true);
		}

	}

	/**
	 * Same model building as sendImageMessages, for a shared video; ContactVideoSendListener is
	 * the editor's send callback.
	 */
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
	 * Body of backgroundRunnable. Clears isBusy so sendNextQueuedMessage can proceed, logs a send
	 * error so the loop keeps going, and schedules the next run.
	 */
	private void resetState() {
		isBusy = false;
		try {
			sendNextQueuedMessage();
		} catch (Exception e){
			DebugLog.logError(e);
		}
		postRunnable();
	}

	/**
	 * Loader callback for observeChatList. A null or empty result leaves the current list on
	 * screen.
	 */
	private void showChatList(List contacts){
		if (contacts != null && contacts.size() != 0) {
			updateChatsList(contacts);
		}
	}

	/**
	 * Opens a channel's profile. Channel types "0" and "1" get ChannelInfoView and any other type
	 * gets ChannelDetailView; a model that is not a channel is ignored.
	 */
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
			if (!channelState.equals("0") && !channelState.equals("1")) {
				this.profileView = new ChannelDetailView(this.activity);
			} else {
				this.profileView = new ChannelInfoView(this.activity);
			}
			// object must be a JSONObject; any other type throws ClassCastException.
			JSONObject jSONObj = (JSONObject) object;
			showProfile(chatModel, jSONObj);
		}
	}

	/**
	 * highlightSurvey is passed to pushView as its animation-from-bottom flag.
	 */
	public void showFifaDiscover(boolean highlightSurvey) {
		FifaNewsView fifaView = new FifaNewsView(activity);
		pushView(fifaView, highlightSurvey);
	}

	/**
	 * Returns the Toast from the activity, or null with only a log line when no activity is
	 * attached.
	 */
	public Toast showToast(String message) {
		if (activity == null) {
			app.util.Logger2.debug(TAG, "MainActivity is null! no toast for=" + message);
			return null;
		}
		return activity.showToast(message);
	}

	/**
	 * Without the account that ContactDirectory checks, goes straight to the plain invite share.
	 * Otherwise fetches the invite_earn service and shows the invite screen, falling back to the
	 * plain share when the service is missing. EventTracker.inviteAndEarn records which path ran.
	 */
	public void showInviteEarn(final String inviteSoure, final String actualNumber) {
		boolean hasAccount = ContactDirectory.getInstance().hasSmilesAccount();
		if (!hasAccount) {
			analytics.EventTracker.inviteAndEarn = false;
			shareInvite(actualNumber);
		} else {
			LoaderPopupView.getInstance().showOnMainThread(null);
			ServiceManager.getInstance().profileManager.fetchServiceByName("invite_earn", new ServiceConfigLoader.ServiceCallback() {
				@Override
				public void onFound(JSONObject data) {
					analytics.EventTracker.inviteAndEarn = true;
					if (activity != null) {
						InviteFriendScreen inviteFriendScreen = new InviteFriendScreen(activity);
						// context is the same object as data, so both extras end up in the data
						// passed to setData.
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
					shareInvite(actualNumber);
					// The loader is hidden half a second after the share sheet is started.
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

	/**
	 * Unpins a pinned chat, or pins one when ChatManager allows more pins, unarchiving it first.
	 * Channels use togglePinChannel in both directions. Analytics receive the part of the id
	 * before '@'.
	 */
	public void togglePinChat(AChat aChat, String jid) {
	    String fieldName = jid;
	    // For example 12345@host is logged as 12345; an id without '@' is logged whole.
	    if (jid != null && jid.contains("@")) {
	        fieldName = jid.substring(0, jid.indexOf("@"));
	    }
	    if (ChatManager.getInstance().isPinned(jid)) {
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
	                // Archived channels are unarchived twice: by ChatManager for channels, and by
	                // unarchiveChat, which also posts the dearchive action.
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

	            // activity.navigator is read before the activity check on the next line, so this
	            // path needs an attached activity.
	            BaseView topViewArq = activity.navigator.getCurrentView();
	            // When the archive list is on screen it is refilled with the chats still archived;
	            // an empty result leaves its old contents.
	            if (activity != null && topViewArq instanceof ArchivedChatsFragment) {
	                ArchivedChatsFragment archieveViewTemp = (ArchivedChatsFragment) topViewArq;
	                List<AChat> archivedChatsList = ChatManager.getInstance().getArchivedChatsList();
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

	/**
	 * Asks for an in-app review after returning from an invite share, unless shared text equal to
	 * the invitation body was seen. contactsVisible is then cleared, so one invite leads to at
	 * most one prompt.
	 */
	public void onResume() {
		if (contactsVisible && !idMatches){
			requestInAppReview();
			//reset to false
			contactsVisible = false;
		}
	}
    /**
     * Set by setForceReload. The next XMPP_AUTHENTICATED event clears it and syncs the profile
     * language.
     */
    private boolean forceReload;
    /**
     * Last known network state. attach seeds it and NETWORK_CHANGE updates it, reconnecting only
     * on a change from no network to network.
     */
    private boolean hasNetwork;
    private boolean active;
    /**
     * Holds the reason string delivered with CORRUPTED_CODE.
     */
    private String corruptionReason;

    /**
     * Classifies a URI or path as picture, video, file or audio and returns the type with its
     * message-type string, or (null, null). An image or video MIME type wins; otherwise the
     * extension decides.
     */
    public Pair<ChatModel.MessageType, String> resolveMessageType(String fileUri) {
        if (fileUri == null || fileUri.isEmpty()) {
            return new Pair<>(null, null);
        }
        List<String> imagesList = new ArrayList<>(Arrays.asList(
                "exif", "tiff", "gif", "bmp", "jpeg", "jfif", "ppm", "pgm", "pbm", "pnm", "webp", "heif", "bat"));
        // Extensions are compared case-sensitively except through imagesList. So when the MIME
        // lookup does not settle it, "BMP" still matches as a picture, while "JPG" and "PDF" match
        // nothing.
        String extension = MediaFileHelper.getUriExtension(Uri.parse(fileUri));
        String mimeType = MediaTransfer.getMimeType(fileUri);
        // Only image and video MIME types return early; audio and document files fall through to
        // the extension checks.
        if (mimeType != null) {
            String lowerCaseType = mimeType.toLowerCase();
            if (lowerCaseType.contains("image")) {
                return new Pair<>(ChatModel.MessageType.PICTURE, "image");
            } else if (lowerCaseType.contains("video")) {
                return new Pair<>(ChatModel.MessageType.VIDEO, "video");
            }
        }
        if (extension == null) {
            return new Pair<>(null, null);
        }
        // Document types
        if (extension.equals("ppt") || extension.equals("pptx") ||
                extension.equals("doc") || extension.equals("docx") ||
                extension.equals("pdf") || extension.equals("txt") ||
                extension.equals("xls") || extension.equals("xlsx") ||
                extension.equals("zip") || extension.equals("rar") ||
                extension.equals("rtf")) {
            return new Pair<>(ChatModel.MessageType.FILE, "file");
        }
        // Audio types
        if (extension.equals("wav") || extension.equals("mp3") ||
                extension.equals("aac") || extension.equals("ogg")) {
            return new Pair<>(ChatModel.MessageType.AUDIO, "audio");
        }
        // Image types
        else if (extension.equals("jpg") || extension.equals("jpeg") ||
                extension.equals("png") || extension.equals("gif") ||
                extension.equals("webp") || imagesList.contains(extension.toLowerCase())) {
            return new Pair<>(ChatModel.MessageType.PICTURE, "image");
        }
        // Video types
        else if (extension.equals("3gp") || extension.equals("mpg") ||
                extension.equals("mpeg") || extension.equals("mpe") ||
                extension.equals("mp4") || extension.equals("avi")) {
            return new Pair<>(ChatModel.MessageType.VIDEO, "video");
        } else {
            return new Pair<>(null, null);
        }
    }

    /**
     * Two-button popup with both buttons in the secondary colour and a 40dp margin; does nothing
     * without an activity.
     */
    public void showPopup(String title, String message, String firstButton, String secondButton, PopupFactory.PopupListener2 subListener) {
        if (activity == null) {
            return;
        }
        PopupFactory.PopupItem item = PopupFactory.create(activity)
                .withTexts(title, message, firstButton, secondButton)
                .withFirstButton(1, 14, ThemeHelper.getColorId("secondary_button"))
                .withSecondButton(1, 14, ThemeHelper.getColorId("secondary_button"))
                .withMarginPx(CommonUtils.dpIntToPx(40))
                .withListener(subListener);

        PopupOverlay.getInstance().showAttachment(item.build());
    }

    /**
     * Returns the network state and shows a toast when there is none, so callers can return on
     * false.
     */
    public boolean ensureInternetConnection() {
        boolean available = getInstance().isNetworkAvailable();
        if (!available) {
            getInstance().showToast(ThemeHelper.getString("missing_internet_connection"));
        }
        return available;
    }

    /**
     * Builds and pushes the view for a chat according to its type. Non-channel chats load recent
     * messages from the database first. Returns the new view, null for bad input or a failed
     * channel open, and the previous chatView while a channel role is being fetched or when data
     * is not a chat.
     */
    public ChatView openChatView(Object data, ChatView.CloseDelegate delegate, boolean resetChat, String source) {
        if (data == null || activity == null) {
            return null;
        }
        ChatModel chatModel = new ChatModel();
        if (data instanceof AChat) {
            AChat chatIn = (AChat) data;
            chatModel.mChat = chatIn;
            String mChatId = chatModel.getId();
            // The analytics id keeps only the part before '@', so abc@host becomes abc.
            boolean isGroupId = mChatId != null && mChatId.contains("@");
            if (isGroupId) {
                mChatId = mChatId.substring(0, mChatId.indexOf("@"));
            }
            boolean isChannel = data instanceof ChannelChat;
            if (!isChannel) {
                boolean loadingMessages;
                List<Message> list;
                list = DatabaseHub.messageRepository.getRecentMessages(chatModel.mChat.getId());
                loadingMessages = list == null || list.size() == 0;
                // resetChat or an empty history decides whether a security notice is added. It is
                // added once, and skipped when the history already holds one.
                boolean resetChatNew = resetChat || loadingMessages;
                if (resetChatNew) {
                    boolean hasSecurityTip = false;
                    if (!ListUtils.isListEmpty(list))
                        for (int i = 0; i < list.size(); i++) {
                            Message m = list.get(i);
                            if (m.getMsgType().equals("chat_security_message")) {
                                hasSecurityTip = true;
                                break;
                            }
                        }
                    if (!hasSecurityTip) {
                        if(list == null) list = new ArrayList<>();
                        // Bot chats get no notice, since createSecurityMessage returns null for
                        // them.
                        Message msgSecurity = createSecurityMessage(chatModel.mChat);
                        if (msgSecurity != null) {
                            list.add(msgSecurity);
                        }
                    }
                }
                // The chat's in-memory messages are replaced by the loaded list plus any notice.
                chatModel.mChat.setDataBaseMessages(list);
            }
            // Handles PERSON, GROUP, BROADCAST, BOT and CHANNEL. Any other type pushes nothing and
            // returns the previous chatView.
            switch (chatModel.getChatType()) {
                // The person, group and bot branches also clear that chat's message notification;
                // every branch logs the open to analytics.
                case PERSON: {
                    chatView = new ChatView(activity);
                    chatView.mCloseDelegate = delegate;
                    Chat chat = (Chat) data;
                    chatView.setChat(chat);
                    ETNotificationManager.INSTANCE.removeMessageNotification(chat.getId());
                    Date now = new Date();
                    activity.pushView(chatView, true);
                    Logger2.logTiming(now, "openChatView");
                    EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_OPEN_CHAT",chatModel.getContact().getPhoneNumber(),null, MessageHelper.getChatTypeName(chat));
                    break;
                }
                case GROUP:
                    chatView = new ChatGroupView(activity);
                    chatView.mCloseDelegate = delegate;
                    GroupChat gChat = (GroupChat) data;
                    chatView.setChat(gChat);
                    ETNotificationManager.INSTANCE.removeMessageNotification(gChat.getId());
                    activity.pushView(chatView, true);
                    EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_OPEN_GROUP","N/A",new String[]{mChatId}, MessageHelper.getChatTypeName(gChat));
                    break;
                case BROADCAST:
                    chatView = new BroadCastChatView(activity);
                    chatView.mCloseDelegate = delegate;
                    chatView.setChat(chatIn);
                    activity.pushView(chatView, true);
                    EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_OPEN_BROADCAST","N/A",new String[]{mChatId}, MessageHelper.getChatTypeName(chatIn));
                    break;
                case BOT:
                    BotChatView botChatView = new BotChatView(activity);
                    botChatView.mCloseDelegate = delegate;
                    BotChat botChat = (BotChat) data;
                    botChatView.setChat(botChat);
                    // Bots call prepareForMessages before the push, as openChannelChat does for
                    // channels.
                    botChatView.prepareForMessages();
                    ETNotificationManager.INSTANCE.removeMessageNotification(botChat.getId());
                    Date startAt = new Date();
                    chatView = botChatView;
                    activity.pushView(botChatView, true);
                    Logger2.logTiming(startAt, "openBotView");

                    EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_OPEN_CHAT_BOT","N/A",null, MessageHelper.getChatTypeName(botChat));
                    break;
                case CHANNEL: {
                    String mChatID = chatIn.getId();
                    if (isChannel) {
                        Channel channel = ((ChannelChat) data).getChannel();
                        if (channel != null) {
                            String userRole = channel.getUserRole();
                            // A locally known role is parsed, becoming -1 when not numeric, and
                            // passed on; openChannelChat treats 0 to 3 as joined.
                            int result = JsonUtils.isInt(userRole) ? Integer.parseInt(userRole) : -1;
                            return openChannelChat(data, mChatID, source, result, delegate);
                        }
                    }
                    // role not known locally: fetch it before opening the channel
                    if (!isNetworkAvailable()) {
                        showInfoMessage(ThemeHelper.getString("no_connection_found_services"));
                        return null;
                    }
                    LoaderPopupView.getInstance().showOnMainThread(null);
                    // The request handle is kept in dispatcher and cleared when the answer is
                    // handled.
                    dispatcher = ServiceManager.getInstance().syncManager.getChannelRole(mChatID, new RoleCallback() {
                        private void handleRole(int role, Object chatData, String chatId, String chatSource, ChatView.CloseDelegate closeDelegate) {
                            ChatActionController.this.dispatcher = null;
                            LoaderPopupView.getInstance().hide();
                            // A role of -1000 is treated as a failed request. It shows an error,
                            // choosing the no-connection text when offline, and opens nothing.
                            if (role == -1000) {
                                if (ChatActionController.this.isNetworkAvailable()) {
                                    ChatActionController.this.showInfoMessage(ThemeHelper.getString("unable_to_open_channel"));
                                } else {
                                    ChatActionController.this.showInfoMessage(ThemeHelper.getString("no_connection_found_services"));
                                }
                                return;
                            }
                            ChatActionController.this.openChannelChat(chatData, chatId, chatSource, role, closeDelegate);
                        }

                        @Override
                        public void onRole(int role) {
                            // Role handling is posted to the UI thread because it opens a view.
                            runOnMainThread(() -> handleRole(role, data, mChatID, source, delegate));
                        }
                    });
                    break;
                }
            }
        }
        return chatView;
    }

    /**
     * When the home view is the root, the chats view becomes the root. Otherwise the chats view is
     * brought forward, or the stack pops to the root when there is none. replacing is set only
     * around these navigator calls.
     */
    public void toggleChatView(boolean animated) {
        if (activity == null
                || activity.navigator == null
                || activity.navigator.getRootView() == null) {
            return;
        }
        boolean isRootOnChat = activity.homeView == activity.navigator.getRootView();
        if (isRootOnChat) {
            activity.navigator.replacing = true;
            activity.navigator.setRootView(activity.chatsView);
            activity.navigator.replacing = false;
        } else {
            activity.navigator.replacing = true;
            ChatBaseView view = getChatListView();
            if (view != null) {
                activity.navigator.setNavigationViewItem(view, animated);
            } else {
                activity.navigator.popToRoot(animated);
            }
            activity.navigator.replacing = false;
        }
    }

    /**
     * Pushes a message into the open chat view when from equals that view's chat id, ignoring
     * case. The push is posted to the UI thread; messages for any other chat are ignored.
     */
    protected void updateChatForMessage(Message message, String from) {
        if (ChatContactManager.getInstance().chatView == null) {
            return;
        }
        ChatView chatView = ChatContactManager.getInstance().chatView;
        ChatModel chatModel = chatView.getChatModel();
        if (chatModel == null || chatModel.getId() == null || from == null ||
                !chatModel.getId().equalsIgnoreCase(from)) {
            return;
        }
        runOnMainThread(() -> {
            pushMessageToView(chatView, chatModel, message);
        });
    }

    /**
     * Searches the navigation stack for a view of the class; returns null when none is found or
     * nothing is attached.
     */
    public BaseView findScreen(Class viewClass) {
        if (activity != null && activity.navigator != null) {
            return activity.navigator.findViewByClass(viewClass);
        }
        return null;
    }

    public void refreshNavigation(boolean animated) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.popToRoot(animated);
        }
    }

    /**
     * blocked is the current state: true unblocks and false blocks. Analytics are logged first.
     * The change is sent only with internet and a live XMPP link; otherwise an alert says it could
     * not be done.
     */
    public void setContactBlocked(boolean blocked, Contact contact, boolean dismissPopup, String jId) {
        if (blocked) {
            App.instance.logMissedCallEvent("Unblock_Contact");
            EventTracker.getInstance().trackEventWithChatType("UNBLOCK_CONTACT", contact.getPhoneNumber(), null, "chat");

        } else {
            App.instance.logMissedCallEvent("Block_Contact");
            EventTracker.getInstance().trackEventWithChatType("BLOCK_CONTACT", contact.getPhoneNumber(), null, "chat");
        }
        if (!getInstance().ensureInternetConnection()) {
            return;
        }
        /** Check XMPP is Available, to Check user Action */
        if (!XMPPClient.INSTANCE.isXMPPConnected()) {
            if (dismissPopup && popupWindow != null) {
                popupWindow.dismiss();
            }
            String err = ThemeHelper.getString(blocked ? "cannot_unblock_contact" : "cannot_block_contact");
            App.instance.showAlertPopup(err);
            return;
        }
        // The local flag flips right after the action is posted, before any server reply.
        // UPDATE_BLOCK_STATE then reaches onNotification, which stores the contact through
        // blockContact.
        BusSingleton.INSTANCE.postAction(blocked ? ServiceMessages.unblockContact(jId) : ServiceMessages.blockContact(jId));
        contact.setIsBlocked(!blocked);
        NotificationHub.dispatch("UPDATE_BLOCK_STATE", contact);
        if (dismissPopup && popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Reopens a chat through openChat on the UI thread, unless a ChatView is current and chatModel
     * points at a different chat. With chatModel unset, the reopen always happens.
     */
    protected void reloadChat(AChat singleChat) {
        if (activity == null || activity.navigator == null) {
            return;
        }
        BaseView view = activity.navigator.getCurrentView();
        if (view instanceof ChatView) {
            if (chatModel != null && chatModel.getId() != null && !chatModel.getId().equals(singleChat.getId())) {
                Logger2.debug(TAG, "current chat view is different from singlechat");
                return;
            }
        }
        runOnMainThread(() -> openChat(singleChat));
    }

    public void showScreen(BaseView view, boolean animated) {
        if (activity == null || activity.navigator == null) {
            return;
        }
        activity.navigator.setNavigationViewItem(view, animated);
    }

    /**
     * Hides the keyboard, then shows a two-button popup on the main activity and returns its item;
     * null when there is no main activity.
     */
    public PopupFactory.PopupItem showPopupDialog(String msg, String info, String buttonTextYes, String buttonTextNo, PopupFactory.PopupListener2 listener) {
        if (App.instance == null || App.instance.mainActivity == null) {
            return null;
        }
        closeHostIfNeeded(App.instance.mainActivity);
        PopupFactory.PopupItem item = PopupFactory.create(App.instance.mainActivity)
                .withTexts(msg, info, buttonTextYes, buttonTextNo)
                .withSecondButton(1, 14, ThemeHelper.getColorId("secondary_button"))
                .withFirstButton(1, 14, ThemeHelper.getColorId("secondary_button"))
                .withTitleStyle(0, 16, ThemeHelper.getColorId("navigation_title"))
                .withMarginPx(CommonUtils.dpIntToPx(40))
                .withListener(listener);

        PopupOverlay.getInstance().showAttachment(item.build());
        return item;
    }

    /**
     * Opens the recipient's chat after a share only when no chat view is on top, there is exactly
     * one recipient, and every message is confirmed. With 3 messages and 2 confirmations it does
     * nothing; the third confirmation's call opens the chat.
     */
    protected void handleContactsAdded(List<Message> sentMessages, List<Message> deliveredMessages, List<Contact> addedContacts) {
        NavigationView navigator = getNavigation();
        if (navigator != null) {
            BaseView curView = navigator.getCurrentView();
            if (curView instanceof ChatView) {
                //if user is on the chat view
                return;
            }
        }
        if (addedContacts == null || addedContacts.size() != 1) { //only create chat view for a single user
            return;
        }
        if (sentMessages == null || deliveredMessages == null || sentMessages.size() != deliveredMessages.size()) {
            return;
        }
        runOnMainThread(() -> openChatWithContact(addedContacts));
    }

    /**
     * Handles the hub events that registerEventListeners subscribes the activity to. data is cast
     * per event, so each sender must pass the type its case expects.
     */
    public void onNotification(String act, Object data) {
        if (activity == null) {
            return;
        }
        switch (act) {
            case "NETWORK_CHANGE":
                // NETWORK_CHANGE must carry a Boolean; it is unboxed directly.
                boolean isNeedReconnectXmpp = (Boolean) data;
                // Reconnect, notification registration and the channel queue flush happen only on
                // a change from no network to network. Repeated true events do nothing.
                if (isNeedReconnectXmpp && !hasNetwork) {
                    executor.execute(ChatActionController::reconnectXmpp);
                    if (isLoggedIn()) {
                        ChatManager.getInstance().registerNotification(true);
                        ChannelMessageSender.getInstance().flushQueue();
                    }
                }
                hasNetwork = isNeedReconnectXmpp;
                break;
            case "HIDE_BLOCK_UI":
                activity.popupManager.removePendingPopup();
                break;
            case "BLOCK_UI":
                activity.popupManager.showPendingAttachment();
                break;
            case "NOTIFY_DEBUGGER_ENABLED":
                activity.finish();
                break;
            case "REQUEST_GALLERY_PERMISSION":
                // Waits 250 ms on the main looper, then asks for gallery access with the path
                // given in the payload.
                new Handler(Looper.getMainLooper()).postDelayed(() -> onPermissionRequestResult(data), 250);
                break;
            case "REQUEST_CAMERA_STORAGE":
                PermissionsManager.getInstance().requestStorageForBitmap(data);
                break;
            case "CLOSE_KEYBOARD":
                closeHostIfNeeded(activity);
                break;
            case "SHOW_KEYBOARD":
                notifyHostClosed(activity);
                break;
            case "SET_WALLPAPER":
                showWallpaperOptions(true);
                break;
            case "HIDE_CALL_BAR":
                Logger2.debug(TAG, "goCalls:NotificationCenter.HIDE_CALL_BAR");
                setNotificationBarVisible(false);
                break;
            case "SHOW_CALL_BAR":
                MainThread.INSTANCE.runDelayed(this::showCallBar, 1000L);
                break;
            case "INVITE_FRIEND":
                // A String payload becomes the invite source; the phone number passed on is empty.
                showInviteEarn(data instanceof String ? data.toString() : null, "");
                break;
            case "VIDEO_CALL":
                ForegroundTicker.getInstance().onForeground("VIDEO_CALL");
                // Stops when a call is already in progress or there is no internet. Otherwise
                // phone state and then microphone permission are requested before the call starts.
                if (App.instance.isInCallState(true)) {
                    return;
                }
                if (!ensureInternetConnection()) {
                    return;
                }
                requestPhoneStatePermission(data, false, new CallPermissionPopupListener(this, data));
                break;
            case "AUDIO_CALL":
                if (App.instance.isInCallState(true)) {
                    return;
                }
                if (!ensureInternetConnection()) {
                    return;
                }
                App.instance.logMissedCallEvent("Receive_Audio_Call");
                // An incoming audio call needs a Call payload; anything else is ignored after the
                // checks.
                if (data instanceof Call) {
                    handleCall((Call) data);
                }
                break;
            case "OUTGOING_AUDIO_CALL":
                ForegroundTicker.getInstance().onForeground("AUDIO_CALL");
                if (App.instance.isInCallState(true)) {
                    return;
                }
                if (!ensureInternetConnection()) {
                    return;
                }
                requestPhoneStatePermission(data, true, new AudioCallPermissionListener(this, data));
                break;
            case "NOT_SUPPORTED_IN_THIS_VERSION":
                Toast.makeText(activity, ThemeHelper.getString("not_supported_in_this_version"), Toast.LENGTH_LONG).show();
                break;
            case "REQUEST_CONTACTS_PERMISSION":
                // A true payload asks with no callback and no toast. A false or null payload asks
                // with the retrieving-contacts timeout toast.
                boolean callback = true;
                String toast = null;
                if (data != null) {
                    callback = !(Boolean) data;
                    if (callback) {
                        toast = ThemeHelper.getActionTimeout(ThemeHelper.getString("retrieving_contacts"));
                    }
                } else {
                    toast = ThemeHelper.getActionTimeout(ThemeHelper.getString("retrieving_contacts"));
                }
                PermissionsManager.getInstance().requestContactsUnlessDeleted(callback, toast);
                break;
            case "OPEN_CAMERA":
                // Payload flags are passed positionally to requestCamera and startCamera. A
                // Boolean true starts the camera with only its first flag set; false or no payload
                // opens the default camera.
                if (data != null) {
                    if (data instanceof JSONObject) {
                        JSONObject jsonData = (JSONObject) data;
                        boolean ignoreVideo = jsonData.optBoolean("ignoreVideo");
                        boolean isFromProfileSettings = jsonData.optBoolean("isFromProfileSettings");
                        boolean isForEvents = jsonData.optBoolean("isForEvents");
                        String purpose = jsonData.optString("purpose");
                        int x = jsonData.optInt("aspectRatioX");
                        int y = jsonData.optInt("aspectRatioY");
                        if (ignoreVideo) {
                            requestCamera(null, ignoreVideo, isFromProfileSettings, purpose, isForEvents, x, y);
                        } else {
                            startCamera(null, ignoreVideo, isFromProfileSettings, purpose, isForEvents);
                        }
                    } else {
                        boolean ignoreVideo = (Boolean) data;
                        if (ignoreVideo) {
                            startCamera(null, ignoreVideo, false, "", false);
                        } else {
                            openDefaultCamera();
                        }
                    }
                } else {
                    openDefaultCamera();
                }
                break;
            case "OPEN_CHAT_BASE":
                if (activity.chatsView != null) {
                    JSONObject extra;
                    // A non-JSON payload becomes {syncContacts: true}. It is set on the chats
                    // view, which then becomes the root.
                    if (data instanceof JSONObject) {
                        extra = (JSONObject) data;
                    } else {
                        extra = new JSONObject();
                        JsonUtils.putObject(extra, "syncContacts", Boolean.TRUE);
                    }
                    activity.chatsView.setData(extra);
                    activity.navigator.setRootView(activity.chatsView);
                }
                break;
            case "OPEN_CHAT_VIEW":
                openChat(data);
                break;
            case "XMPP_AUTHENTICATED":
                // After login: starts chat sync, clears call-log state, flushes queued channel
                // messages, refreshes channels, and closes stale chat and profile sessions.
                ChatManager.getInstance().startSyncThread();
                CallLogManager2.getInstance().clearState();
                ChannelMessageSender.getInstance().flushQueue();
                ChatManager.getInstance().fetchChannelList(false);
                restoreOpenedChatSessions();
                restoreOpenedProfileSessions();
                PermissionsManager.getInstance().hasContactsPermission();
                // With forceReload set, the profile language is aligned to the app language, ar or
                // en, and sent to the server. A language that already matches returns from
                // onNotification early.
                if (Core.INSTANCE.isLoggedIn() && forceReload) {
                    forceReload = false;
                    Profile profile = Core.INSTANCE.getCurrentProfile(true);
                    if (profile != null) {
                        String currentLang = profile.getLang();
                        String newLang = null;
                        if (Core.INSTANCE.isArabic()) {
                            newLang = "ar";
                        } else {
                            newLang = "en";
                        }
                        if (currentLang != null && currentLang.equalsIgnoreCase(newLang)) {
                            return;
                        }
                        profile.setLang(newLang);
                        UserProfileManager.getInstance().updateProfile(profile, new CompletionCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int errorCode) {

                            }
                        });
                    }
                }
                break;
            case "TOGGLE_BLOCK_CONTACT":
                showBlockDialog(data);
                break;
            case "UPDATE_BLOCK_STATE":
                blockContact(data);
                break;
            case "VIEW_PROFILE_INFO":
                if (data instanceof JSONObject) {
                    JSONObject json = (JSONObject) data;
                    if (json.has("chatId")) {
                        String chatId = json.optString("chatId");
                        AChat mChat = ChatManager.getInstance().getChat(chatId);
                        // Found by its user part, the chat may hold its id with the domain twice (as
                        // sendMessageToAuthor forms it); the profile's pages read by the id asked for.
                        if (mChat != null) mChat.setId(chatId);
                        // Without a stored chat, a Channel or Bot object stored under "channel" or
                        // "bot" builds one. The value is cast, so it must be that exact type.
                        if (mChat == null && json.has("channel")) {
                            Channel channel = (Channel) json.opt("channel");
                            mChat = new ChannelChat(channel);
                        }
                        if (mChat == null && json.has("bot")) {
                            Bot bot = (Bot) json.opt("bot");
                            mChat = new BotChat(bot);
                        }
                        ChatModel model = new ChatModel();
                        model.mChat = mChat;
                        // Channels and bots use their own profile setup and return. Broadcasts and
                        // all other chats go through showProfile with the matching profile view.
                        if (model.isChannel()) {
                            setupChannelView(model, data);
                            return;
                        } else if (model.isBot()) {
                            setupBotChat(model, data);
                            return;
                        } else if (model.isBroadcast()) {
                            profileView = new BroadcastInfoView(activity);
                        } else {
                            profileView = new ChatProfileView(activity);
                        }
                        showProfile(model, json);
                    }
                }
                break;
            case "CORRUPTED_CODE":
                Logger2.error("CORRUPTED_CODE", "Fall in Code Corruption!!!");
                CallLogManager2.getInstance().logCallEvent("CORRUPTED_CODE");
                // Sets a process-wide flag on Core, then wipes the account through
                // onAccountDeleted; the reason is stored after the wipe.
                Core.INSTANCE.mCorruptedCode = true;
                onAccountDeleted();
                if (data instanceof String) {
                    corruptionReason = (String) data;
                }
                break;
            case "DELETE_ACCOUNT":
                Logger2.error("DELETE_ACCOUNT", "Fall in Code Corruption!!!");
                // The payload string is logged only while the user is still logged in.
                if (data instanceof String && Core.INSTANCE.isLoggedIn()) {
                    CallLogManager2.getInstance().logCallEvent((String) data);
                }
                onAccountDeleted();
                break;
            case "ADD_NEW_CONTACT":
                insertContact();
                break;
        }
    }
    /**
     * Set by showDeleteGroupDialog. deleteOrQuitGroup reads it to choose between leaving and
     * deleting, so the dialog must have run first.
     */
    protected boolean participant;
    public String messageDate;
    private boolean isPaused;

    /**
     * Shows a text popup built from the JSON. Closing or dismissing it removes the popup and asks
     * the rewards manager for its next expired-coins notice, so these popups follow one another.
     */
    public void showDataPopup(JSONObject jsonObject) {
        final PopupFactory.PopupTextView popup = new PopupFactory.PopupTextView(ContextHost.INSTANCE.getContext());
        popup.setData(jsonObject);
        popup.setDismissListener(new PopupFactory.PopupDismissListener() {
            @Override
            public void onDismissed(PopupFactory.PopupTextView popupView) {
                PopupOverlay.getInstance().removePopup(popup);
                ServiceManager.getInstance().rewardsManager.showNextExpiredCoins();
            }

            @Override
            public void onClose() {
                PopupOverlay.getInstance().removePopup(popup);
                ServiceManager.getInstance().rewardsManager.showNextExpiredCoins();
            }
        });
        popup.build();
        PopupOverlay.getInstance().showPopup(popup);
        // Replaces any earlier background delegate with one that does nothing.
        PopupOverlay.getInstance().setBackgroundDelegate(ChatActionController::noOp);
    }

    /**
     * The back button shows only when enabled and the stack holds more than one view; with a
     * single view it stays hidden even when enabled.
     */
    public void setNavigationEnabled(boolean enable) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.navBar.backButton.setVisibility(enable && activity.navigator.getStackLength() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshMain() {
        if (activity == null) return;

        activity.loadChatsAndCalls();
    }

    /**
     * Routes ACTION_SEND by MIME type, checking vCard before other text. Images, videos, documents
     * and audio first ask for media permission. ACTION_SEND_MULTIPLE asks for both media kinds.
     * Nothing happens when logged out.
     */
    public void handleSharedIntent(Intent intent) {
        if (!getInstance().isLoggedIn()) {
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/x-vcard".equals(type)) {
                handleSharedVCard(intent);
            } else if (type.startsWith("text/")) {
                handleSharedText(intent);
            } else if (type.startsWith("image/")) {
                PermissionsManager.getInstance().requestMediaAll(result -> {
                    if (result) {
                        handleSendImage(intent);
                    }
                });
            } else if (type.startsWith("video/")) {
                PermissionsManager.getInstance().requestMediaAll(result -> {
                    if (result) {
                        handleSendVideo(intent);
                    }
                });
            } else if (type.startsWith("application/")) {
                PermissionsManager.getInstance().requestMediaAll(result -> {
                    if (result) {
                        handleSendFile(intent);
                    }
                });
            } else if (type.startsWith("audio/")) {
                PermissionsManager.getInstance().requestMediaPermission(PermissionsManager.FileType.AUDIOS, result -> {
                    if (result) {
                        extractLocalPath(intent);
                    }
                });
            }
            // These refresh events fire right after the handlers are started, before any
            // permission answer arrives for media types.
            NotificationHub.notifyEvent("NOTIFY_CHATS_CHANGED");
            NotificationHub.notifyEvent("REFRESH_CHAT_MESSAGES");
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            PermissionsManager.getInstance().requestMediaPermission(PermissionsManager.FileType.BOTH, result -> {
                if (result) {
                    handleSendMultiple(intent);
                }
            });
        }
    }

    /**
     * Saves the picked colour as a solid_color wallpaper, broadcasts UPDATE_WALLPAPER with the
     * same type and value, and confirms with a toast.
     */
    public void showSolidColorPicker() {
        ColorGridView colorView = new ColorGridView(activity);
        colorView.dismissNavigation();
        colorView.listener = new ColorGridView.ColorSelectionListener() {
            @Override
            public void onItemSelected(int color) {
                // The colour is stored as the decimal string of its int, so opaque white
                // 0xFFFFFFFF is saved as "-1".
                saveWallpaper("solid_color", String.valueOf(color));
                JSONObject jsonObject = new JSONObject();
                JsonUtils.putString(jsonObject, "type", "solid_color");
                JsonUtils.putString(jsonObject, "value", String.valueOf(color));
                App.instance.logMissedCallEvent("Change_Wallpaper");
                NotificationHub.dispatch("UPDATE_WALLPAPER", jsonObject);
                EventTracker.getInstance().trackEvent("SET_WALLPAPER_SOLID_COLOR");
                showToast(ThemeHelper.getString("wallpaper_set"));
            }

            @Override
            public void onDone() {

            }
        };

        activity.pushView(colorView, true);
    }

    public void pushView(BaseView view, boolean animationFromBottom) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.pushView(view, animationFromBottom);
        }
    }

    public void showImageCrop(Uri imageUri, ImageCropView.CropFor cropFor
            , int aspectRatioWidth, int aspectRatioHeight, GalleryView.SelectionCallback callback) {

        ImageCropView imageCropView = new ImageCropView(activity);
        imageCropView.cropFor = cropFor;
        // A ratio is applied only when both sides are positive; 0 and 0, as cropImage passes,
        // leave the crop free. EVENT_OPTION crops also get their buttons built.
        if (aspectRatioWidth > 0 && aspectRatioHeight > 0) {
            imageCropView.setAspectRatio(aspectRatioWidth, aspectRatioHeight);
        }
        if (cropFor == ImageCropView.CropFor.EVENT_OPTION) {
            imageCropView.buildButtons();
        }
        imageCropView.setImageUri(imageUri, callback);

        activity.navigator.pushView(imageCropView, true);
    }

    /**
     * Re-attaches the main activity before showing the alert.
     */
    public void showConfirmPopup(String title, String content, String action,
                                 boolean hasClose, PopupFactory.PopupListener2 listener) {
        if (App.instance != null && App.instance.mainActivity != null) {
            attach(App.instance.mainActivity);
            String closeText = ThemeHelper.getString("close").toUpperCase();
            // hasClose false passes null as the close label.
            if (!hasClose) {
                closeText = null;
            }
            PopupFactory.PopupItem popup = PopupFactory.createAlert(App.instance.mainActivity)
                    .setTexts(title, content, action, closeText)
                    .setButtonStyle(1, 14, ThemeHelper.getColorId("gochat_blue"))
                    .setPadding(CommonUtils.dpIntToPx(40))
                    .setListener(listener)
                    .build();
            PopupOverlay.getInstance().showPopup(popup);
        }
    }

    /**
     * When permission is granted, or a rationale is due, the listener's primary action runs.
     * Otherwise an explanation popup is shown whose clicks are crossed over: its primary click
     * calls the listener's secondary, and its secondary click calls the listener's primary.
     */
    public void requestRecordAudioPermission(Object button, boolean fromChat, PopupFactory.PopupListener2 listener) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                if (listener != null) {
                    listener.onPrimaryClick(null);
                }
            } else {
                // Permission requested first time
                String title = activity.getResources().getString(R.string.app_name);
                PopupOverlay.getInstance().showPopup(PopupFactory.createAlert(activity).setTexts(
                        ThemeHelper.getString("microphone_permission_message").replace("$app", title),
                        null,
                        ThemeHelper.getString("not_now").toUpperCase(),
                        ThemeHelper.getString("continue").toUpperCase())
                        .setPadding(CommonUtils.dpIntToPx(40))
                        .setTitleStyle(1, 16, 1)
                        .setMessageStyle(1, 14)
                        .setListener(new PopupFactory.PopupListener2() {
                            @Override
                            public void onPrimaryClick(PopupFactory.PopupItem item) {
                                if (listener != null) {
                                    listener.onSecondaryClick(null);
                                }
                            }

                            @Override
                            public void onSecondaryClick(PopupFactory.PopupItem item) {
                                if (listener != null) {
                                    listener.onPrimaryClick(null);
                                }
                            }
                        }).build());

            }
        } else {
            if (listener != null) {
                listener.onPrimaryClick(null);
            }
        }
    }

    /**
     * Parses a shared vCard's TEL and FN lines, normalizes the number, merges it with any known
     * contact into JSON, and pushes a recipient picker that leads to showContactPicker. A card
     * without a number shows nothing.
     */
    public void handleSharedVCard(Intent intent) {
        if (intent != null && activity != null) {
            JSONArray contacts = new JSONArray();
            JSONObject contact = new JSONObject();
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) return;
            // TEL; with parameters is tried before TEL:, and only the first matching line is used.
            String nums = readFileValue(uri, "TEL;");
            if (nums == null) {
                nums = readFileValue(uri, "TEL:");
            }
            final String name = readFileValue(uri, "FN:");
            if (nums != null) {
                // Leading zeros go first, then every non-digit. "050 123 45" becomes "5012345",
                // while "+0050" keeps its zeros as "0050" because the + blocks the leading-zero
                // strip.
                String number = nums.replaceAll("^0+", "").replaceAll("[^0-9]", "").replace("+", "").replace(" ", "");
                final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // A number that is not valid with a + in front gets the default country code
                    // prepended. A parse error keeps the number as it is.
                    if (phoneUtil.isValidNumber(phoneUtil.parse("+" + number, ""))) {
                    } else {

                        number = Core.INSTANCE.getDefaultCountryCode() + number;
                    }
                } catch (final NumberParseException e) {
                    DebugLog.logError(e);
                }
                Contact appContact = ChatContactManager.getInstance().getPhoneContact(number);
                ContactRepository contactRepository = DatabaseHub.goChatContactRepository;
                JSONObject jsonObject = contactRepository.getContactJsonByNumber(number);
                JSONObject cursorContact = null;
                // Stored contact JSON is preferred, then ChatContactManager's copy, then a fresh
                // empty object.
                if (jsonObject != null && jsonObject.has(number)) {
                    cursorContact = jsonObject.optJSONObject(number);
                } else {
                    cursorContact = ChatContactManager.getInstance().getContactJson(number);
                }
                if (appContact == null) {
                    appContact = new Contact();
                    appContact.setPhoneNumber(number);
                }
                if (cursorContact == null) cursorContact = new JSONObject();
                // The card's FN wins as the name. Without it, a contact that has no name is named
                // by its formatted number.
                if (name != null) {
                    appContact.setName(name);
                    JsonUtils.putString(cursorContact, "displayName", name);
                    JsonUtils.putString(cursorContact, "name", name);
                } else {
                    if (appContact.getName() == null || appContact.getName().isEmpty()) {
                        final String nameNumber = CommonUtils.formatPhoneNumber(number);
                        appContact.setName(nameNumber);
                        JsonUtils.putString(cursorContact, "displayName", nameNumber);
                        JsonUtils.putString(cursorContact, "name", nameNumber);
                    }
                }
                final String phoneNumber = CommonUtils.formatPhoneNumber(number);
                JsonUtils.putString(cursorContact, "phoneNumber", phoneNumber);
                final String nativeID = cursorContact.optString("nativeContactID");
                // A native contact id pulls all of that contact's numbers from the repository.
                // Otherwise a single-number array is built, carrying the username when one is
                // known.
                if (!StringHelper.isNullOrEmptyString(nativeID)) {
                    final JSONArray numbers = contactRepository.getContactJsonByUsername(nativeID).optJSONArray(nativeID);
                    JsonUtils.putObject(cursorContact, "numbers", numbers);
                } else {
                    JSONObject num = new JSONObject();
                    JsonUtils.putString(num, "number", phoneNumber);
                    JsonUtils.putString(cursorContact, "mobileNumber", phoneNumber);
                    if (!cursorContact.optString("username").isEmpty()) {
                        JsonUtils.putString(num, "username", cursorContact.optString("username"));
                    }
                    JSONArray numbersArray = new JSONArray();
                    numbersArray.put(num);
                    JsonUtils.putObject(cursorContact, "numbers", numbersArray);
                }
                if (appContact.getId() != null) {
                    JsonUtils.putString(cursorContact, "id", appContact.getId());
                }
                contacts.put(cursorContact);

                ContactsView contactsView = new ChatView2(activity);
                contactsView.setContactsSource(true);
                contactsView.selectionListener = list -> showContactPicker(contacts, list);
                activity.pushView(contactsView, true);
            }
        }
    }

    /**
     * Asks participants to leave a group and others to delete it. With includeExitButton a sheet
     * that also offers muting is shown; otherwise a plain dialog. Returns false for a missing
     * model or id, otherwise isReadOnly, which this method resets to false.
     */
    public boolean showDeleteGroupDialog(
            ChatModel chatModel, Context context, View view
            , boolean includeExitButton, ConfirmListener listener) {
        String msg;
        this.isReadOnly = false;
        if (chatModel == null || chatModel.getId() == null) {
            return false;
        }

        Contact meContact = ChatContactManager.getInstance().getOwnContact();
        // Stored on the controller so deleteOrQuitGroup, called from the choices below, knows
        // which action to take.
        this.participant = chatModel.isParticipant();
        msg = ThemeHelper.getString(this.participant ? "exit_group_msg" : "delete_group_msg");
        msg = msg.replace("$grp", chatModel.getGroupName());

        String confirmText = ThemeHelper.getString(this.participant ? "exit_game" : "delete");
        String title = ThemeHelper.getString(this.participant ? "quit_group_confirmation" : "delete_group_confirmation");
        if (includeExitButton) {
            PopupOverlay.getInstance().hidePopups();
            ExitOrMuteSheet exitOrMuteSheet = new ExitOrMuteSheet(activity);
            // Mute is offered only to participants of a group that is not already muted.
            exitOrMuteSheet.setOptionsEnabled(!chatModel.isChatMuted() && this.participant);
            exitOrMuteSheet.setTexts(msg, confirmText);
            // onRetry leaves or deletes, onConfirm mutes, and onCancel dismisses the popups and
            // logs the cancel.
            exitOrMuteSheet.choiceListener = new ConfirmListener() {
                @Override
                public void onRetry() {
                    deleteOrQuitGroup(chatModel, meContact);
                    if (listener != null) {
                        listener.onRetry();
                    }
                }

                @Override
                public void onConfirm() {
                    BusSingleton.INSTANCE.postAction(ServiceMessages.muteUnmuteChat(chatModel.mChat, true));
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }

                @Override
                public void onCancel() {
                    ChatActionController.getInstance().dismissPopups();
                    // Group ids contain '@'; the analytics id is the part before it.
                    String id = chatModel.getId().substring(0
                            , chatModel.getId().indexOf("@"));
                    EventTracker.getInstance().trackEventWithParams("CHATS_DELETE_GROUP_CANCEL", new String[]{id});
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            };
            PopupFactory.PopupBuilder builder = PopupFactory.createBuilder(activity);
            builder.setContentView(exitOrMuteSheet);
            PopupOverlay.getInstance().showPopup(builder.build());
        } else {
            String cancelText = ThemeHelper.getString("cancel");
            PopupFactory.PopupItem popup = PopupFactory.createDialog(context)
                    .setTexts(msg, title, confirmText, cancelText)
                    .setListener(new PopupFactory.PopupListener2() {
                        @Override
                        public void onSecondaryClick(PopupFactory.PopupItem item) {
                            ChatActionController.getInstance().dismissPopups();
                            String id = chatModel.getId().substring(0
                                    , chatModel.getId().indexOf("@"));
                            EventTracker.getInstance().trackEventWithParams("CHATS_DELETE_GROUP_CANCEL", new String[]{id});
                        }

                        @Override
                        public void onPrimaryClick(PopupFactory.PopupItem item) {
                            deleteOrQuitGroup(chatModel, meContact);
                        }
                    });
            PopupOverlay.getInstance().showPopup(popup);
        }
        return this.isReadOnly;
    }

    /**
     * Wipes local account state in a fixed order: hide popups, clear contacts and sync, delete
     * local data, mark ACCOUNT_DELETED, reset app state, analytics, services, cookies and data,
     * restart, and return the UI to the start screen.
     */
    public void onAccountDeleted() {
        LoaderPopupView.getInstance().hide();
        // activity.popupManager is used before the null check further down, so an activity must be
        // attached.
        activity.popupManager.removePendingPopup();
        ChatContactManager.getInstance().clearContactsHolder();
        ContactSyncManager2.reset();
        UserFacade.deleteLocalData();
        PrefsStore.putBoolean("ACCOUNT_DELETED", true);
        SmilesViewsRouter.resetInstance();

        App.instance.resetState(true);
        EventTracker.getInstance().reset();
        ServiceManager.getInstance().shutdown();
        ContactApi.syncRequestCount = 0;
        ClientOkhttp.INSTANCE.clearCookieJar();
        App.instance.clearData();
        App.instance.restart(true);
        if (activity != null) {
            PopupOverlay.getInstance().clearPopups();
            if (activity.chatsView != null)
                activity.chatsView.clearTransientState();
            activity.popToStartScreen();
        }
    }

    public void resetSession() {
        if (activity != null) {
            if (activity.chatsView != null)
                activity.chatsView.clearTransientState();
        }
        SmilesCore.INSTANCE.clear();
        ChatContactManager.getInstance().clearSmilesPrefs();
    }


    public void showPhotoEditor(EditState editorOptions, Uri imageUri,
                                DrawingEditorView.EditCallback callback) {
        DrawingEditorView view = new DrawingEditorView(activity);
        view.loadImage(imageUri, editorOptions, callback);

        pushView(view, true);
    }

    /**
     * Participants post an exit action. Others delete the chat through ChatManager, then reload
     * the list on success or show a toast on failure. A loader is shown whose timeout shows the
     * quit-group error, and the popups are dismissed right away.
     */
    public void deleteOrQuitGroup(ChatModel chatModel, Contact meContact) {
        LoaderPopupView.getInstance().showOnMainThread(() -> showQuitGroupError());
        String groupId = chatModel.getId().substring(0, chatModel.getId().indexOf("@"));
        // leavingChat marks on the activity which chat is being left.
        activity.leavingChat = chatModel.mChat;
        if (participant) {
            App.instance.logMissedCallEvent("Quit_Group");
            BusSingleton.INSTANCE.postAction(ServiceMessages.exitGroupChat(chatModel.mChat));
            EventTracker.getInstance().trackEventWithParams("CHATS_QUIT_GROUP", new String[]{groupId});
            ChatMessageManager.getInstance().cancelEventReminders(chatModel.getId());
        } else {
            ChatManager.getInstance().deleteChat(chatModel.mChat, new CompletionCallback() {
                @Override
                public void onSuccess() {
                    runOnMainThread(() -> {
                        LoaderPopupView.getInstance().hide();
                        ChatManager.getInstance().removeChatById(chatModel.getId());
                        String groupId = chatModel.getId().substring(0, chatModel.getId().indexOf("@"));
                        EventTracker.getInstance().trackEventWithParams("CHATS_DELETE_GROUP", new String[]{groupId});
                        // After a delete the list reloads; refreshChatsAfterLoad updates the list
                        // and the chats badge.
                        ChatManager.getInstance().loadChats(list -> refreshChatsAfterLoad(list));
                    });
                }

                @Override
                public void onError(int code) {
                    runOnMainThread(() -> {
                        LoaderPopupView.getInstance().hide();
                        String groupId = chatModel.getId().substring(0, chatModel.getId().indexOf("@"));
                        String message = ThemeHelper.getString("delete_chat_error");
                        App.instance.showToast(message);
                    });
                }

                // Also leaves a profile or chat view that is on top, switching to the chat list.
                private void refreshChatsAfterLoad(List list) {
                    updateChatsList(list);
                    updateNavigationBadge("chats", ChatManager.getInstance().getPendingChatCount());
                    if (activity != null && activity.navigator != null) {
                        BaseView view = activity.navigator.getCurrentView();
                        if (view instanceof ChatProfileView || view instanceof ChatView) {
                            toggleChatViewOn();
                        }
                    }
                }
            });
            App.instance.logMissedCallEvent("Delete_Group");
        }
        this.getInstance().dismissPopups();
    }

    public void startMainActivityForResult(Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForEvent(intent, requestCode);
        }
    }

    public void hideMenu() {
        if (activity != null) {
            activity.tabBar.hideOverlay();
        }
    }

    /**
     * Sends a picked GIF. Builds an image message pointing at the remote URL, then opens the image
     * editor for the known chat, or a recipient picker first when no chat model is known. A reply
     * being composed in the open chat is attached and cleared.
     */
    public void sendImageMessage(JSONObject gif) {
        if (activity == null) return;
        if (gif != null) {
            String url = gif.optString("url");
            String name = gif.optString("name");
            Message message = new Message();
            MessageDetail messageDetail = new MessageDetail();
            MediaDetail mediaDetail = MediaFileUtils.createMediaDetail("image", url, "");
            message.setMsgTime(String.valueOf((new Date()).getTime() * 1000));
            message.setFileName(name);
            mediaDetail.setFileName(name);
            message.setFileUrl(url);
            mediaDetail.setFileUrl(url);
            String fileType = MediaFileHelper.getMimeType(Uri.parse(url));
            message.setFileType(fileType);
            mediaDetail.setFileType(fileType);
            message.setMsgType("image");
            messageDetail.setMessageType("image");
            message.setStatus("N");
            message.setIsSender(true);
            message.setGroupChatSender(Core.INSTANCE.getCurrentJid());

            activity.navigator.getCurrentView();
            ChatView chatView = null;
            if (ChatContactManager.getInstance().chatView != null) {
                chatView = ChatContactManager.getInstance().chatView;
                Message declinedMessage = ChatContactManager.getInstance().chatView.getDeclinedMessage();
                // When the open chat's declined message is a payment message, the body is rebuilt
                // to carry only a payment_message entry taken from the current body.
                if (declinedMessage != null && "payment_message".equals(declinedMessage.getMsgType())) {
                    JSONObject newBody = new JSONObject();
                    JSONObject currentBody = JsonUtils.parse(message.getMsgBody());
                    if (currentBody == null) {
                        currentBody = new JSONObject();
                    }
                    JsonUtils.putJsonObject(newBody, "payment_message"
                            , currentBody.optJSONObject("payment_message"));
                    message.setMsgBody(newBody.toString());
                }
            }
            if (chatView != null) {
                // The open chat's model is stored on the controller, so later reloadChat calls
                // compare against it.
                chatModel = chatView.getChatModel();
                String rID = chatView.getReplyID();
                message.setReplyTo(rID);
                messageDetail.setReplyTo(rID);
                chatView.hideReplyMessage();
            }
            // chatModel may also remain from an earlier setChatModel call, in which case the
            // editor opens for that chat.
            if (chatModel == null) {
                ContactsView view = new ChatView2(activity);
                view.closeOnDone = false;
                view.setContactsSource(true);
                view.selectionListener = selection -> {
                    sendGifMessages(url, message, mediaDetail, messageDetail, selection);
                };
                activity.pushView(view, false);
            } else {
                message.setChatType(chatModel.getTrueChatType());
                ImageEditView imageEditView = createChatView(activity, chatModel);
                imageEditView.setGifUrl(url);
                final ChatView finalChatView = chatView;
                imageEditView.sendCallback = new MediaSendListener(this, finalChatView, messageDetail, message, mediaDetail, chatModel);
                activity.pushView(imageEditView, false);
                if (finalChatView != null && !finalChatView.getInputText().isEmpty()) {
                    imageEditView.setLegendText(finalChatView.getInputText());
                }
            }
        }
    }

    /**
     * Follows showBottomSheet's version split. API 24 and above dismiss the BottomSheetDialog,
     * which must exist; older versions dismiss the popup builder and then remove it from the
     * overlay.
     */
    public void dismissSheet() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bottomSheet.dismiss();
        } else {
            popup.dismiss(this::hideCurrentPopup);
        }
    }

    /**
     * Opens the URL with ACTION_VIEW, optionally through a chooser. Any failure, including no
     * handling app or no attached activity, shows an unable-to-open toast.
     */
    public void openExternalLink(String url, boolean withChooser) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (withChooser) {
                intent = Intent.createChooser(intent, ThemeHelper.getString("choose_application"));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            App.instance.showToast(ThemeHelper.getString("unable_to_open_link"));
        }
    }

    public void removeChatEventListener(ChatEventManager.ChatEventListener listener) {
        if (activity != null) {
            if (activity.chatEventListeners != null && listener != null) {
                activity.chatEventListeners.remove(listener);
            }
        }
    }
    private Runnable delayedTask;

    /**
     * Opens a file or URI in the appropriate application based on its type.
     * Handles various file types and sets up the appropriate MIME type for viewing.
     *
     * @param url The URL or file path to open
     */
    public void openUri(String url) {
        if (url != null && !url.isEmpty()) {
            Uri uri;
            File file = null;

            // Strings starting with http are used as URIs; anything else is treated as a file
            // path.
            if (url.startsWith("http")) {
                uri = Uri.parse(url);
            } else {
                file = new File(url);
                uri = Uri.fromFile(file);
            }

            Logger2.error(TAG, "uri to open=" + uri.toString());
            String extension = MediaFileHelper.getFileExtension(url);

            boolean isAppGreaterThanQ = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;

            // Without an extension, only content URIs continue, taking the extension of their MIME
            // type; otherwise the method returns.
            if (extension == null) {
                Logger2.error(TAG, "extension is null!!");
                if (!url.startsWith("content://")) {
                    return;
                }
                String mimeType = MediaTransfer.getMimeType(url);
                MimeTypeMap m = MimeTypeMap.getSingleton();
                extension = m.getExtensionFromMimeType(mimeType);
                if (extension == null) {
                    return;
                }
            }

            Logger2.debug(TAG, "extension=" + extension);
            String type = null;
            if (url.startsWith("content://")) {
                type = activity.getContentResolver().getType(Uri.parse(url));
            }
            Logger2.debug(TAG, "type=" + type);
            if (type == null || type.isEmpty()) {
                switch (extension) {
                    case "doc":
                    case "docx":
                        type = "application/msword";
                        break;
                    case "pdf":
                        type = "application/pdf";
                        break;
                    case "ppt":
                    case "pptx":
                        type = "application/vnd.ms-powerpoint";
                        break;
                    case "xls":
                    case "xlsx":
                        type = "application/vnd.ms-excel";
                        break;
                    case "zip":
                    case "rar":
                        type = "application/x-wav";
                        break;
                    case "rtf":
                        type = "application/rtf";
                        break;
                    case "wav":
                    case "mp3":
                        type = "audio/x-wav";
                        break;
                    case "gif":
                        type = "image/gif";
                        break;
                    case "jpg":
                    case "jpeg":
                    case "png":
                        type = "image/jpeg";
                        break;
                    case "txt":
                        type = "text/plain";
                        break;
                    case "3gp":
                    case "mpg":
                    case "mpeg":
                        type = "video/*";
                        break;
                    default:
                        type = "*/*";
                        break;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // From Android 10, file paths are shared through the app's FileProvider with read
            // permission, falling back to the raw string when that fails. Older versions pass the
            // file URI directly.
            if (isAppGreaterThanQ) {
                Logger2.debug(TAG, "above android Q=" + url);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType(type);
                if (file != null) {
                    try {
                        uri = FileProvider.getUriForFile(ContextHost.INSTANCE.getContext(), "net.gochat.app", file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setDataAndType(uri, type);
                    } catch (Exception e) {
                        DebugLog.logError(e);
                        intent.setDataAndType(Uri.parse(url), type);
                    }
                } else {
                    intent.setDataAndType(Uri.parse(url), type);
                }

                try {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, url);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            } else {
                intent.setDataAndType(uri, type);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Nothing is started and no message is shown when no app handles the intent.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                Logger2.debug(TAG, "couldn't find acivity!!");
                DebugLog.logError(e);
            }
        } else {
            Logger2.error(TAG, "cannot open a null url!!");
        }
    }

    /**
     * Saves and broadcasts the no_wallpaper type, using the same string as its value.
     */
    public void resetWallpaper() {
        //set the no_wallpaper condition
        saveWallpaper("no_wallpaper", "no_wallpaper");
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "type", "no_wallpaper");
        JsonUtils.putString(data, "value", "no_wallpaper");
        App.instance.logMissedCallEvent("Change_Wallpaper");
        NotificationHub.dispatch("UPDATE_WALLPAPER", data);
        EventTracker.getInstance().trackEvent("SET_NO_WALLPAPER");
    }

    /**
     * Closes the stored chat sessions other than the current chat and keeps
     * the current one and those that could not be closed.
     */
    public void restoreOpenedChatSessions() {
        String map = AppPreferences.instance.getJsonString("OPENED_CHAT_SESSION");
        JSONObject json = map != null && !map.isEmpty() ? JsonUtils.parseJsonObject(map) : null;
        if (json != null && json.length() > 0) {
            Iterator<String> it = json.keys();
            JSONObject jsonObject = new JSONObject();
            while (it.hasNext()) {
                String id = it.next();
                int sessionId = json.optInt(id);
                if (!isCurrentChat(id)) {
                    // Each close is sent over RPC. Ids whose close fails stay stored, so the next
                    // XMPP_AUTHENTICATED event tries them again.
                    boolean success = RpcManager.getInstance().emitStatus("chat_session", id, sessionId, "close");
                    if (!success) {
                        JsonUtils.putInt(jsonObject, id, sessionId);
                    }
                } else {
                    JsonUtils.putInt(jsonObject, id, sessionId);
                }
            }
            // The stored map is rewritten with only the kept entries.
            AppPreferences.instance.putString("OPENED_CHAT_SESSION", jsonObject.toString());
        }
    }

    /**
     * Prepares and sends shared text content to the chat.
     * Handles text sharing from external sources and formats it appropriately.
     *
     * @param intent The intent containing the shared text
     */
    public void handleSharedText(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            // The news flag set by shareNewsItem becomes isRequestFromShare, which turns on
            // stripping of the invitation footer.
            boolean showNews = intent.getBooleanExtra("isGochatNews", false);
            String address = intent.getStringExtra(ThemeHelper.linkAddressKey);
            String title = intent.getStringExtra(ThemeHelper.linkTitleKey);
            String message = intent.getStringExtra("boldContent");
            updateIdMatch(text);
            JSONObject json = new JSONObject();
            JsonUtils.putString(json, "url", address);
            JsonUtils.putString(json, "title", title);
            JsonUtils.putObject(json, "isIMTShare", intent.getBooleanExtra("isIMTShare", false));
            JsonUtils.putString(json, "boldContent", message);
            sendText(text, json, showNews);
        }
    }

    /**
     * Opens a file message in the appropriate viewer or application.
     * Handles different file types.
     *
     * @param msg The message containing the file
     * @param chatId The ID of the chat containing the message
     * @param source The source of the file open action
     */
    public void openFileMessage(Message msg, String chatId, String source) {

        // Channel file messages are swapped for their database copy when one exists.
        if ("file".equals(msg.getMsgType()) && msg.isChannelMessage()) {
            Message channelMessage = getInstance().getDbMessage(msg.getMid());
            if (channelMessage != null) {
                msg = channelMessage;
            }
        }

        // Continues only for file messages for which MessageBodyHelper.isDownloadNeeded returns
        // true.
        if (!"file".equals(msg.getMsgType()) || !MessageBodyHelper.isDownloadNeeded(msg)) {
            return;
        }

        String path = msg.getLocalPath();
        if (path != null && path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        boolean isPathNull = StringUtils.isNullOrEmpty(path);
        // An empty path shows a retry toast and stops.
        if (isPathNull) {
            showToast(ThemeHelper.getString("error_code_try_again"));
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        PackageManager pm = activity.getPackageManager();
        Intent target = new Intent(Intent.ACTION_VIEW);

        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        if (extension == null || extension.isEmpty()) {
            extension = MediaFileHelper.getFileExtension(path);
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        target.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        target.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        if (!path.startsWith("http")) {
            try {
                Uri url = FileProvider.getUriForFile(ContextHost.INSTANCE.getContext(), "net.gochat.app", new File(path));
                target.putExtra(Intent.EXTRA_STREAM, url);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }

        if (path.startsWith("content://")) {
            String type = activity.getContentResolver().getType(Uri.parse(path));

            target.setType(type);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                target.putExtra(DocumentsContract.EXTRA_INITIAL_URI, path);
            }

            target.setDataAndType(Uri.parse(path), type);
        }

        // The intent built above is used only to check that some app can open the file; the actual
        // launch goes through openUri.
        if (target.resolveActivity(pm) == null) {
            App.instance.showAlertPopup(ThemeHelper.getString("file_format_not_supported"));
            return;
        }

        ChatActionController.getInstance().openUri(path);
        AChat c = ChatManager.getInstance().getChat(chatId);
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CLICK_MESSAGE_FILE", source, new String[]{msg.getMid(), chatId}, MessageHelper.getChatTypeName(c));
    }

    /**
     * Drops the camera callback held here and the one on App.instance.
     */
    public void releaseListeners() {
        this.listener = null;
        App.instance.callHandler = null;
    }

    /**
     * Shows a dialog to block or unblock a contact.
     * Handles the user interface for contact blocking operations.
     *
     * @param object The contact object to block/unblock
     * @param isEnable Whether to show the confirmation as a centered dialog instead of an action popup
     * @param v The view to show the dialog on
     * @param title The dialog title
     * @param message The dialog message
     * @param showBlock Whether the action popup shows its secondary option
     */
    public void showBlockContactDialog(Object object, boolean isEnable, View v, String title, String message, boolean showBlock) {
        if (object == null) {
            return;
        }
        Contact pContact = null;
        if (object instanceof Contact) {
            pContact = (Contact) object;
        }
        if (pContact == null) {
            return;
        }
        final boolean showPopup = isEnable;
        String id;
        String displayName;
        final String cid;
        id = pContact.getId();
        displayName = pContact.getName();
        if (StringHelper.isNullOrEmptyString(displayName)) {
            displayName = ChatContactManager.getInstance().getContactDisplayName(pContact);
        }

        final Contact contact = pContact;
        cid = id;
        // isContactKnown decides the current state: when true the contact is treated as blocked
        // and the dialog offers unblocking.
        final boolean blocked = ChatManager.getInstance().isContactKnown(cid);
        if (App.instance.isRtl()) {
            displayName = CommonUtils.addLtrMark(displayName);
        }
        if (StringUtils.isNullOrEmpty(title)) {
            title = ThemeHelper.getString((blocked) ? "unblock_contact_title" : "block_contact_title");
            title = title.replace("$name", displayName);
        }
        if (StringUtils.isNullOrEmpty(message)) {
            message = ThemeHelper.getString((blocked) ? "unblock_contact_message" : "block_contact_message");
        }
        String block = ThemeHelper.getString((blocked) ? "unblock_cap" : "block_cap");

        // setContactBlocked receives showPopup as its dismiss flag, so the PopupWindow is closed
        // only on this centered-dialog path.
        if (isEnable) {
            int margin = CommonUtils.dpIntToPx(40);
            PopupFactory.PopupButton item = PopupFactory.createDialog(activity).setLabels(title, message, block, ThemeHelper.getString("cancel"))
                    .setSideMargin(margin).setItemSpacing(1, 20, 1)
                    .setDangerButton(ThemeHelper.getColorId("delete_button"))
                    .setActionListener(new PopupFactory.PopupActionListener() {
                        @Override
                        public void onConfirm(PopupFactory.PopupButton item) {
                            setContactBlocked(blocked, contact, showPopup, cid);
                        }

                        @Override
                        public void onCancel(PopupFactory.PopupButton item) {
                            if (showPopup && popupWindow != null) {
                                popupWindow.dismiss();
                            }
                        }
                    });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            params.gravity = Gravity.CENTER;
            showOverlayView(item, v, params);
        } else {
            String blockTitle = ThemeHelper.getString((blocked) ? "unblock" : "block");
            final PopupFactory.Popup popupBuilder = PopupFactory.createPopup(activity);

            PopupOverlay.getInstance().dismissTopPopup();
            ConfirmActionPopup actionPopup = new ConfirmActionPopup(activity);
            actionPopup.setContent(title, blockTitle);
            actionPopup.setSecondaryVisible(showBlock);
            actionPopup.setDelegate(new ConfirmActionPopup.ConfirmListener() {
                @Override
                public void onChoice(boolean isConfirmed) {
                    dismissPopup(popupBuilder);
                    setContactBlocked(blocked, contact, showPopup, cid);
                }

                @Override
                public void onCancel() {
                    dismissPopup(popupBuilder);
                }
            });

            popupBuilder.addContentView(actionPopup, 0);
            PopupOverlay.getInstance().showAttachment(popupBuilder.build());
        }
    }

    /**
     * Dismisses a popup dialog.
     *
     * @param popupFactory The popup to dismiss
     */
    public void dismissPopup(final PopupFactory.Popup popupFactory) {
        if (popupFactory == null) {
            return;
        }

        // Removal is deferred to the popup's dismiss action and set up only while the popup has a
        // parent; a popup without one is left alone.
        if (popupFactory.getParent() != null) {
            popupFactory.setDismissAction(() -> PopupOverlay.getInstance().removePopup(popupFactory));
        }
    }

    /**
     * Requests media permissions and opens the document picker when they are granted.
     */
    public void requestPermissions() {
        if (activity == null) {
            return;
        }

        PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    activity.openDocumentPicker();
                }
            }
        });
    }

    /**
     * Executes a runnable on the main thread.
     * Ensures UI operations are performed on the main thread.
     *
     * @param runnable The runnable to execute on the main thread
     */
    public void runOnMainThread(Runnable runnable) {
        // With an activity, runOnUiThread runs the task at once when already on the UI thread and
        // posts it otherwise. Without one, MainThread handles it.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            MainThread.INSTANCE.run(runnable);
        }

    }

    /**
     * Closes the stored profile sessions other than the current profile and keeps
     * the current one and those that could not be closed.
     */
    public void restoreOpenedProfileSessions() {
        String map = AppPreferences.instance.getJsonString("OPENED_PROFILE_SESSION");
        JSONObject json = map != null && !map.isEmpty() ? JsonUtils.parseJsonObject(map) : null;
        if (json != null && json.length() > 0) {
            Iterator<String> it = json.keys();
            JSONObject jsonObject = new JSONObject();
            while (it.hasNext()) {
                String id = it.next();
                int sessionId = json.optInt(id);
                if (!isCurrentProfile(id)) {
                    // Same close-and-keep logic as restoreOpenedChatSessions, for profile
                    // sessions.
                    boolean success = RpcManager.getInstance().emitStatus("profile_session", id, sessionId, "close");
                    if (!success) {
                        JsonUtils.putInt(jsonObject, id, sessionId);
                    }
                } else {
                    JsonUtils.putInt(jsonObject, id, sessionId);
                }
            }
            AppPreferences.instance.putString("OPENED_PROFILE_SESSION", jsonObject.toString());
        }
    }

    /**
     * Opens a message in the appropriate viewer based on its type.
     * Handles different message types (text, file, media) and opens them accordingly.
     *
     * @param msg The message to open
     * @param position The position of the message in the chat
     * @param chatModel The chat model containing the message
     */
    public void openMessage(Message msg, int position, ChatModel chatModel) {
        if (msg != null) {
            ChatModel model = new ChatModel();
            // A new empty ChatModel is used only to classify the message.
            final ChatModel.MessageType type = model.getMessageType(msg);
            final JSONObject body = MessageBodyHelper.parseBody(msg);
            switch (type) {
                case TEXT:
                    String url = body.optString("message");
                    // Text opens in a browser only when CommonUtils.isLink accepts the message
                    // text.
                    if (!CommonUtils.isLink(url)) {
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    this.activity.startActivity(intent);
                    break;
                case FILE:
                    if (!MessageBodyHelper.isLocalFileAvailable(msg, body)) {
                        return;
                    }
                    String image = MessageBodyHelper.getLocalPath(msg, body);
                    getInstance().openUri(image);

                    break;
                default:
                    // Other types open the chat's media viewer at the given position.
                    ChatMediaView chatMediaView = new ChatMediaView(activity);
                    chatMediaView.setChat(chatModel, position);
                    activity.pushView(chatMediaView, true);
                    break;
            }
        }
    }

    /**
     * Sends call logs via email or other applications.
     * Allows users to share their call history.
     */
    public void sendCallLogs() {
        String fileName = MediaFileHelper.getExternalFilePath(null, "CallLogs.txt/", false);
        Uri uri = Uri.fromFile(new File(fileName));
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("vnd.android.cursor.dir/email");
        i.putExtra(Intent.EXTRA_EMAIL, "");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, "Call logs");
        this.activity.startActivity(Intent.createChooser(i, "Send email..."));
    }

    /**
     * Unarchives a chat and optionally updates the chat list view.
     * Removes the chat from archived status and refreshes the UI.
     *
     * @param chat The chat to unarchive
     * @param reload Whether to reload the chat list
     */
    public void unarchiveChat(AChat chat, boolean reload) {
        chat.setIsArchived(false);
        BusSingleton.INSTANCE.postAction(ServiceMessages.dearchiveChat(chat));
        ChatManager.getInstance().removeChat(chat);
        // When the archive screen is on top it is refilled with bot chats first, then archived
        // chats. If both are empty, the screen is popped.
        if (reload && activity != null && activity.navigator.getCurrentView() instanceof ArchivedChatsFragment) {

            List<AChat> dearchivedChats = ChatManager.getInstance().getArchivedChatsList();
            List<AChat> botChats = new ArrayList<>();
            List<Bot> dbBotList = DatabaseHub.botRepository.getAll();

            if (dbBotList != null && dbBotList.size() > 0) {
                for (Bot item : dbBotList) {
                    AChat botChat = new BotChat(item);
                    botChats.add(botChat);
                }
            }

            List<AChat> chats = new ArrayList<>();
            if (botChats != null && botChats.size() > 0) {
                chats.addAll(0, botChats);
            }

            if (dearchivedChats != null && dearchivedChats.size() > 0) {
                chats.addAll(dearchivedChats);
            }

            if (chats != null && chats.size() > 0) {
                ArchivedChatsFragment currentView = (ArchivedChatsFragment) activity.navigator.getCurrentView();
                currentView.setArchiveChatsDataSource(chats);
                ChatManager.getInstance().refreshChatsView();
            } else {
                ChatManager.getInstance().refreshChatsView();
                activity.navigator.popView(true);
            }
        }

        // Groups log the id before '@'; channels, bots and broadcasts log the full id; people log
        // the contact's number.
        String contact = CommonUtils.normalizeContact(chat.getId());
        if (!contact.isEmpty()) {
            String groupId = "N/A";
            if (chat instanceof GroupChat) {
                contact = "N/A";
                groupId = chat.getId().split("@")[0];
            } else if (chat instanceof ChannelChat) {
                contact = "N/A";
                groupId = chat.getId();
            } else if (chat instanceof BotChat) {
                contact = "N/A";
                groupId = chat.getId();
            } else if (chat instanceof BroadcastChat) {
                contact = "N/A";
                groupId = chat.getId();
            } else if (((Chat) chat).getContact() != null) {
                contact = ((Chat) chat).getContact().getPhoneNumber();
            } else {
                contact = "N/A";
            }
            EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_UNARCHEIVE_CHAT", contact, new String[]{groupId}, MessageHelper.getChatTypeName(chat));
        }
    }

    /**
     * Sends an invitation to join the app via various methods.
     * Supports both SMS and other sharing options.
     *
     * @param number The phone number to invite (empty for sharing via other methods)
     * @param body The invitation message body
     */
    public void invite(String number, String body) {
        // Stores the body and sets contactsVisible so onResume can ask for a review once the user
        // comes back.
        this.pendingText = body;
        this.contactsVisible = true;

        if (activity != null) {
            if (number != null && !number.isEmpty()) {
                sendSms(number, body);
            } else {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, ThemeHelper.getString("invitation_title"));
                i.putExtra(Intent.EXTRA_TEXT, body);
                i.setType("text/plain");
                activity.startActivity(Intent.createChooser(i, ThemeHelper.getString("invite_via")));
                App.instance.logMissedCallEvent("Invite_Friend");
            }
        }
    }

    /**
     * Shows a gallery for selecting a wallpaper.
     *
     * @param cropMode Whether to enable crop mode for the selected image; also shows a confirmation once the wallpaper is set
     */
    public void chooseWallpaperFromGallery(boolean cropMode) {
        PhotosGalleryView photosGalleryView = new PhotosGalleryView(activity);
        photosGalleryView.cropMode = cropMode;
        photosGalleryView.callback = new GalleryView.SelectionCallback() {
            @Override
            public void onImagesSelected(JSONArray array) {
                // do nothing
            }

            @Override
            public void onImageSelected(JSONObject data) {
                // The picked image arrives as a Uri under "image"; its string form is both saved
                // and broadcast.
                final String url = ((Uri) data.opt("image")).toString();
                saveWallpaper("gallery", url);
                final JSONObject wallpaperData = new JSONObject();
                JsonUtils.putString(wallpaperData, "type", "gallery");
                JsonUtils.putString(wallpaperData, "value", url);
                App.instance.logMissedCallEvent("Change_Wallpaper");
                NotificationHub.dispatch("UPDATE_WALLPAPER", wallpaperData);
                EventTracker.getInstance().trackEvent("SET_WALLPAPER_GALLERY");
                if (cropMode) {
                    showToast(ThemeHelper.getString("wallpaper_set"));
                }
            }
        };
        activity.pushView(photosGalleryView, true);
    }

    /**
     * Shows a dialog to confirm unarchiving a chat.
     * Provides user confirmation before unarchiving.
     *
     * @param chat The chat to potentially unarchive
     */
    public void showUnarchiveDialog(AChat chat) {
        // Shows nothing without an activity, a chat or a chat id.
        if (activity != null && chat != null && chat.getId() != null) {
            PopupFactory.PopupActionListener listener = new PopupFactory.PopupActionListener() {
                @Override
                public void onConfirm(PopupFactory.PopupButton button) {
                    unarchive(chat);
                }

                @Override
                public void onCancel(PopupFactory.PopupButton button) {

                }
            };
            PopupOverlay.getInstance().showAttachment(
                    PopupFactory.createAlert(activity)
                            .setLabels(
                                    ThemeHelper.getString("unarchive_chat"),
                                    ThemeHelper.getString("unarchive_question"),
                                    ThemeHelper.getString("unarchive_popUp_chat"),
                                    ThemeHelper.getString("cancel")
                            )
                            .setActionListener(listener).build()
            );
        }
    }
    private RequestHandle requestHandle;

    /**
     * Creates a JSONObject from contact data by looking up the phone number
     * in the device's contacts using Android's ContactsContract API.
     *
     * @param phoneNumber The phone number to look up in contacts
     * @return JSONObject with keys: name, id and type (if found); only the formatted number as name
     * if contacts permission is missing; null if not found or error
     */
    public JSONObject lookupContactByPhone(String phoneNumber) {
        Context context = ContextHost.INSTANCE.getContext();
        if (context == null || phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        if (!PermissionsManager.getInstance().hasContactsPermission()){
            // Do not access the contacts if permissions is not granted
            JSONObject contactJson = new JSONObject();
            String name = CommonUtils.formatPhoneNumber(phoneNumber);
            JsonUtils.putString(contactJson, "name", name);
            return contactJson;
        }

        // A + is added before the lookup, so callers pass the number without one: 12345 is looked
        // up as +12345.
        ContentResolver contentResolver = context.getContentResolver();
        // Build the URI to query contacts by phone number using PhoneLookup API
        Uri uri = Uri.withAppendedPath(
                  ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                  Uri.encode( "+"+ phoneNumber)
        );

        // Determine which columns to fetch based on API level
        // Note: CONTACT_ID was introduced in API 24 (Android Nougat)
        // For API 23, we only get display name and phone number type
        String[] projection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24+ (Android Nougat): Use the new CONTACT_ID field
            projection = new String[]{
                    ContactsContract.PhoneLookup.CONTACT_ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE
            };
        } else {
            // API 23 and below: Basic fields only
            projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE
            };
        }

        Cursor cursor = contentResolver.query(
                uri,
                projection,
                null,
                null,
                ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC"
        );

        JSONObject contactJson = null;

        // Only the first row, in display-name order, is read.
        if (cursor != null && cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            int idIndex = -1;
            int typeIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE);

            contactJson = new JSONObject();

            // Get contact ID if available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                idIndex = cursor.getColumnIndex(ContactsContract.Contacts.Entity.CONTACT_ID);
            }

            // Add name
            if (nameIndex >= 0) {
                String name = cursor.getString(nameIndex);
                if (name != null && !name.isEmpty()) {
                    JsonUtils.putString(contactJson,"name", name);
                }
            }

            // Add contact ID
            if (idIndex >= 0) {
                String contactId = cursor.getString(idIndex);
                if (contactId != null && !contactId.isEmpty()) {
                    JsonUtils.putString(contactJson,"id", contactId);
                }
            }

            // Add phone type
            if (typeIndex >= 0) {
                String phoneType = cursor.getString(typeIndex);
                if (phoneType != null && !phoneType.isEmpty()) {
                    JsonUtils.putString(contactJson,"type", phoneType);
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return contactJson;
    }

    /**
     * Once the games consent is stored, opens the games view directly. Otherwise a challenge card
     * is shown in a sheet on API 24 and above, or in a popup below. Starting stores consent and
     * opens the games; completing opens the terms and shows the card again when they close.
     */
    public void showGamesDiscover(JSONObject obj, String action){
        if (AppPreferences.instance.getBoolean("GAMES_PERMISSION_IS_TAKEN", false)){
            showGameView(obj);
            return;
        }
        boolean finalValue = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            finalValue = true;
        }
        final boolean useBottomSheet = finalValue;
        GoChatChallengeCard card = new GoChatChallengeCard(activity);
        card.setDiscoverAction(action);
        card.setData(obj);
        card.setDelegate(new LifecycleListener() {


            @Override
            public void onComplete() {
                TermsPrivacyView termsPrivacyView = new TermsPrivacyView(activity);
                if(useBottomSheet){
                    termsPrivacyView.setCloseDelegate(() -> {
                        showGamesDiscover(obj, action);
                    });
                    bottomSheet.dismiss();
                }else {
                    PopupOverlay.getInstance().removePopup(popup);
                    termsPrivacyView.setCloseDelegate(()->{
                        PopupOverlay.getInstance().showAttachment(popup);
                    });
                }
                pushView(termsPrivacyView,true);
            }

           private void hidePopupAndShowGame(JSONObject data){
                PopupOverlay.getInstance().removePopup(popup);
               showGameView(data);
            }
            @Override
            public void onStart() {
                AppPreferences.instance.putBoolean("GAMES_PERMISSION_IS_TAKEN", true);
                if(useBottomSheet){
                    bottomSheet.dismiss();
                    showGameView(obj);
                    return ;
                }
                // Below API 24 the popup animates out first; then it is removed and the game
                // opens.
                popup.animateOut(()-> hidePopupAndShowGame(obj));
            }

            @Override
            public void onClose() {
              dismissSheet();

            }
        });
        showBottomSheet(card, obj, true);
    }

    /**
     * Handles UPDATE_BLOCK_STATE. Data that is not a Contact is ignored; otherwise the contact's
     * stored block state is updated and BLOCKED_CONTACTS_UPDATED is fired.
     */
    public void blockContact(Object contactObj){

        if (contactObj == null)
            return;

        Contact contact = null;

        if (contactObj instanceof  Contact){
            contact = (Contact) contactObj;
        }

        if (contact == null)
            return;

        ChatManager.getInstance().updateBlockedContact(contact);
        NotificationHub.notifyEvent("BLOCKED_CONTACTS_UPDATED");
    }

    /**
     * Uses the given context or the activity. Returns the first display name for the number and
     * caches it in ContactUtils, or null without permission, input or a match.
     */
    public String getContactName(Context context,String phone) {
        final Context ctx = context == null ? activity : context;

        if(phone == null || phone.isEmpty() || ctx == null){
            return null;
        }
        if (!PermissionsManager.getInstance().hasContactsPermission()){
            return null;
        }
        ContentResolver cr = ctx.getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

        Cursor cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int idx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                // An invalid name column stops the search, and the method returns null.
                if(idx < 0 || idx  >= cursor.getColumnCount() ){
                    // Column not found (-1) or out of bounds - skip
                    break;
                }
                String contactName = cursor.getString(idx);
                ContactUtils.updateCachedName(phone, contactName);
                cursor.close(); // close the cursor to avoid memory leak
                return contactName;
            }
            cursor.close(); // close the cursor to avoid memory leak
        }

        return null;
    }

    /**
     * Step one of a three-step chain. Without a cached redirect URL it shows a 3000 ms loader and
     * fetches the store config through applyStoreConfig first. Either way the encryption-key step
     * follows, and postJsonResult finally opens the games flow on the UI thread.
     */
    public void shareLocation(JSONObject location, String token) {
        if (StringHelper.isNullOrEmptyString(ApiUrls.cachedUrl)) {
            LoaderPopupView.getInstance().showInPopupQueue(new LoaderPopupView.DismissCallback() {
                @Override
                public void onTimeout() {
                    LoaderPopupView.getInstance().hide();
                }
            }, 3 * 1000);

            ServiceManager.getInstance().configManager.fetchUserProfile(storeConfig -> applyStoreConfig(location, token, storeConfig));
        } else {
            loadEncryptionKeys(encryptionKey -> postJsonResult(location, token, encryptionKey));
        }
    }

    /**
     * Sets the text as the navigator's status banner.
     */
    public void navigateTo(String url) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.setStatusBannerText(url);
        }
    }

    public boolean isNetworkAvailable() {
        Application app = App.instance;
        if (app == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // From API 23 an active network answers from its INTERNET capability. No active
            // network, or an exception, falls through to the NetworkInfo check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network nw = cm.getActiveNetwork();
                if (nw != null) {
                    try {
                        NetworkCapabilities capabilities = cm.getNetworkCapabilities(nw);
                        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    } catch (Exception ex) {
                        Logger2.debug("fg_vns", "network exception!!");
                        DebugLog.logError(ex);
                    }
                }
            }
            // For below Android Marshmallow, or when the capabilities check failed
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public void showGameView(JSONObject data){
        GamesWebView webView = new GamesWebView(activity);
        webView.setData(data);
        pushView(webView,true);
    }
    public void handleCall(Call call) {
        if (this.activity == null || call == null)
            return;

        this.runOnMainThread(() -> {
            showCallScreen(call);
        });
    }

    /**
     * With permission already granted, the listener's confirm runs only when no contact is synced
     * yet and no sync is running, and no popup appears. Without permission an explanation popup is
     * shown.
     */
    public void requestContactsPermission(boolean firstTime, PopupFactory.PopupListener2 listener) {
        if (PermissionsManager.getInstance().hasContactsPermission()) {
            // already have contacts access.... nothing to do
            if (DatabaseHub.goChatContactRepository.countSyncedByUsername("1") == 0L && !ContactSyncManager2.getInstance().isSyncing()) {
                if (listener != null) {
                    listener.onConfirm(null);
                }
            }
            return;
        }

        PopupFactory.PopupListener2 popupListener;
        String denyText = ThemeHelper.getString("do_not_allow").toUpperCase();
        String confirmText = ThemeHelper.getString("ok");
        String message = ThemeHelper.getString("allow_gochat_contacts_desc");

        final boolean goNext;
         // false means the system dialog will not show again, so the popup sends the user to the
         // app settings screen and cachedData asks for a contact sync on return.
         goNext = firstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_CONTACTS);
        if (!goNext) {
            message = ThemeHelper.getString("allow_settings_gochat_contacts_desc");
            confirmText = ThemeHelper.getString("settings").toUpperCase();
        }

        final boolean final_goNext = goNext;
        popupListener = new PopupFactory.PopupListener2() {
            @Override
            public void onCancel(PopupFactory.PopupItem item) {
                if (listener != null) {
                    listener.onCancel(item);
                }
            }

            @Override
            public void onConfirm(PopupFactory.PopupItem item) {
                if (!final_goNext) {
                    activity.cachedData = new JSONObject();
                    JsonUtils.putObject(activity.cachedData, "shouldSyncContacts", Boolean.TRUE);
                    // User will be asked to go to settings
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }

                if (listener != null && final_goNext) {
                    listener.onConfirm(item);
                }
            }

        };
        attach(App.instance.mainActivity);
        String title = ThemeHelper.getString("allow_gochat_contacts_access");
        PopupOverlay.getInstance().showAttachment(PopupFactory.create(activity)
                .setTexts(title, message, denyText, confirmText.toUpperCase())
                .setLeftButtonStyle(1, 14, ThemeHelper.getColor("secondary_button"))
                .setRightButtonStyle(1, 14, ThemeHelper.getColor("secondary_button"))
                .setContentPadding(CommonUtils.dpIntToPx(40))
                .setListener(popupListener)
                .build());
        // Marks the explanation as shown whatever the user answers.
        AppPreferences.instance.putBoolean("CONTACT_UPLOAD_MSG_SENT", true);
    }

    /**
     * Same sheet-or-popup and terms round trip as showGamesDiscover. Starting opens the services
     * view and then closes the card.
     */
    public void showInsurance(JSONObject data, boolean withTerms){
        boolean finalValue = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            finalValue = true;
        }
        final boolean useBottomSheet = finalValue;
        InsuranceDetailView insuranceCard = new InsuranceDetailView(activity);
        insuranceCard.setDelegate(new LifecycleListener() {
            @Override
            public void onStart() {
                showGoServices(data);
                onClose();
            }

            @Override
            public void onComplete() {
                TermsPrivacyView termsPrivacyView = new TermsPrivacyView(activity);
                if(useBottomSheet){
                    termsPrivacyView.setCloseDelegate(() -> {
                        showInsurance(data, false);
                    });
                    bottomSheet.dismiss();
                }else {
                    PopupOverlay.getInstance().removePopup(popup);
                    termsPrivacyView.setCloseDelegate(()->{
                        PopupOverlay.getInstance().showAttachment(popup);
                    });
                }
                pushView(termsPrivacyView,true);
            }

            @Override
            public void onClose() {
                dismissSheet();
            }
        });
        showBottomSheet(insuranceCard, data, withTerms);
    }


    /**
     * Only persists type and value; callers broadcast UPDATE_WALLPAPER themselves.
     */
    public void saveWallpaper(String type, String url){
        AppPreferences.instance.putString("wallpaper_type", type);
        AppPreferences.instance.putString("wallpaper_value", url);
    }

    public void requestPinVerification(EWalletPinActionTextListener listener) {
        if (activity == null || activity.navigator == null) {
            return;
        }
        VerifyEWalletPinView pinView = new VerifyEWalletPinView(activity);
        pinView.setActionType(VerifyEWalletPinView.ActionType.INQUIRY);
        pinView.listener = listener;
        activity.navigator.pushView(pinView, true);
    }

    public void showEwalletInstallation(EWalletPinActionTextListener sourceView) {
        if (activity == null || activity.navigator == null) {
            return;
        }
        if (ChatContactManager.getInstance().hasEwallet()) {
            LinkPhoneNumberView view = new com.ixnenex.octochat.views.ewallet.installation.LinkPhoneNumberView(activity);
            view.walletSession = sourceView;
            activity.navigator.pushView(view, true);
        } else {
            EWalletInstallationView view = new EWalletInstallationView(activity);
            view.sourceView = sourceView;
            activity.navigator.pushView(view, true);
        }
    }

    /**
     * Must run before anything that uses activity. Stores it, hands it to PermissionsManager and
     * CallLogManager2, and seeds hasNetwork so the next NETWORK_CHANGE compares against the
     * current state.
     */
    public void attach(MainActivity activity) {
        this.activity = activity;
        PermissionsManager.getInstance().setActivity(activity);
        CallLogManager2.getInstance().setActivity(activity);
        hasNetwork = isNetworkAvailable();
    }
    
    public void pickContact() {
        if(this.activity != null ){
            Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
            ChatActionController.getInstance().startMainActivityForResult(intent, 1);
        }
    }
    
    public void startNewBroadcast() {

        if (this.activity == null)
            return;

        BroadcastView broadcastView = new BroadcastView(activity);

        broadcastView.selectionListener = contacts -> addContactsToChat(broadcastView, contacts);

        activity.navigator.pushView(broadcastView, true);

        App.instance.logMissedCallEvent("Start_New_Broadcast");

    }

    /**
     * True only when the open chat view's model id equals chatId exactly, case included;
     * updateChatForMessage compares ignoring case.
     */
    public boolean isCurrentChat(String chatId) {
        if (chatId == null || chatId.isEmpty())
            return false;

        ChatView chatView = ChatContactManager.getInstance().chatView;
        if (chatView != null) {
            ChatModel chatModel = chatView.getChatModel();

            if (chatModel == null)
                return false;

            if (chatModel.getId() != null && chatId.equals(chatModel.getId()))
                return true;
        }

        return false;
    }

    public void showGoServicesView(JSONObject data, String title) {
        GoServicesWebView webView = new GoServicesWebView(activity);
        webView.setData(data);
        if (title != null) {
            webView.title = title;
        }
        pushView(webView, true);
    }

    public void startNewGroup() {
        if (this.activity == null)
            return;

        NewGroupView newGroupView = new NewGroupView(activity);

        newGroupView.selectionListener = new ContactsView.ContactsSelectionListener() {
            @Override
            public void onContactsSelected(final List<Contact> contacts) {

                if (contacts == null || contacts.size() <= 0)
                    return;

                int count = contacts.size();

                List<Contact> candidates = new ArrayList<>();
                List<Contact> members = new ArrayList<>();

                Contact user = ChatContactManager.getInstance().getOwnContact();

                // The self contact comes first in both lists. Only members receives the
                // selected contacts, and null entries are skipped.
                candidates.add(user);
                members.add(user);

                for (int i = 0; i < count; i++) {
                    Contact contact = contacts.get(i);
                    if (contact != null)
                         members.add(contact);
                }

                newGroupView.setupGroup(members, candidates);
            }
        };

        activity.navigator.pushView(newGroupView, true);
        App.instance.logMissedCallEvent("Start_New_Group");
    }

    /**
     * Checks only the top view; a profile lower in the stack does not count.
     */
    public boolean isCurrentProfile(String contactIdOrNumber) {
        if (contactIdOrNumber == null || contactIdOrNumber.isEmpty())
            return false;

        if (activity == null || activity.navigator == null)
            return false;

        BaseView currentView = activity.navigator.getCurrentView();

        if (currentView instanceof ChatProfileView) {
            ChatProfileView chatProfileView = (ChatProfileView) currentView;
            ChatModel chatModel = chatProfileView.getChatModel();

            if (contactIdOrNumber.equals(chatModel.getId()))
                return true;
        }

        return false;
    }

    public void openStoreListing(String packageName) {
        if (activity == null || packageName == null || packageName.isEmpty())
            return;

        try {

            Uri uri = Uri.parse("market://details?id=" + packageName);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            activity.startActivity(intent);

        } catch (ActivityNotFoundException ignored) {
            Uri uri;
            if (App.instance.isHuaweiAvailable()){
                uri = Uri.parse("https://appgallery.cloud.huawei.com/appDetail?pkgName=" + packageName);
            }else{
                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            activity.startActivity(intent);
        }
    }

    /**
     * Wraps one chat. Group participants are loaded for tagging only when the chat exists and is a
     * group.
     */
    public ImageEditView createChatView(Context c, ChatModel chatModel) {

        List<ChatModel> chats = new ArrayList<>();

        chats.add(chatModel);

        if (chatModel != null && chatModel.mChat != null) {
            return createTaggingChatView(c, chats, chatModel.isGroup());
        } else {
            return createTaggingChatView(c, chats, false);
        }
    }

    public Boolean isRewardViewShown() {
        if (activity != null && activity.navigator != null) {
            return activity.navigator.getCurrentView() instanceof RewardHomeView;
        }
        return false;
    }

    /**
     * Needs profileView set by the caller. Pushes it with the data, hides the keyboard, and logs
     * the number for person chats or the id before '@' for others.
     */
    protected void showProfile(ChatModel model, JSONObject data) {
        if (model == null || data == null)
            return;

        this.profileView.setData(data);
        this.activity.hideKeyboard();
        this.activity.navigator.pushView(this.profileView, true);

        String contact_phone = "N/A";
        String contact_id = model.getId();

        if (model.getChatType() == ChatModel.ChatType.PERSON) {
            contact_phone = model.getContact().getPhoneNumber();
            contact_id = model.getId();
        } else {
            int atIndex = contact_id == null ? -1 : contact_id.contains("@") ? contact_id.indexOf("@") : -1;
            if (atIndex >= 0) {
                contact_id = contact_id.substring(0, atIndex);
            }
        }

        EventTracker.getInstance().trackEventWithChatType("VIEW_PROFILE_INFO", contact_phone, new String[] { contact_id }, model.getChatRealType());
    }

    /**
     * The default wallpaper is saved as the decimal drawable resource id, and that same string is
     * broadcast as its value.
     */
    public void resetWallpaper2() {
        String url = String.valueOf(ThemeHelper.getDrawableId("background_chat"));
        this.saveWallpaper("default", url);
        JSONObject data = new JSONObject();
        JsonUtils.putString(data,"type", "default");
        JsonUtils.putString(data,"value", url);
        App.instance.logMissedCallEvent("Change_Wallpaper");
        NotificationHub.dispatch("UPDATE_WALLPAPER", data);
        EventTracker.getInstance().trackEvent("SET_WALLPAPER_DEFAULT");
    }

    /**
     * Tagging is turned on only for a single group chat; with several chats participants are never
     * loaded.
     */
    public ImageEditView createChatViewForList(Context c, List<ChatModel> chats) {

        if (chats != null && chats.size() == 1) {
            return createTaggingChatView(c, chats, chats.get(0).isGroup());
        } else {
            return createTaggingChatView(c, chats, false);
        }
    }
    
    /**
     * email is parsed as the intent data, so it must be a full mailto: URI string.
     */
    public void sendEmail(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(email));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    public void setActivityFlag(boolean flag) {
        if(activity != null){
            activity.animating = flag;
        }
    }

    public boolean isActivityFlagSet() {
        return activity != null && activity.animating;
    }

    /**
     * Participants load asynchronously and are applied through setupTaggingLayout when ready; the
     * view is returned before that.
     */
    public ImageEditView createTaggingChatView(Context c, final List<ChatModel> chats, boolean isGroup) {
        ImageEditView image = new ImageEditView(c);

        image.models = chats;

        if (isGroup) {
            ChatManager.getInstance().loadGroupParticipantsAsync(chats.get(0).getId(), image::setupTaggingLayout);
        }

        return image;
    }

    /**
     * Reports navigator.animating, not which view is shown.
     */
    public boolean isHomeActive() {
        return activity != null && activity.navigator != null && activity.navigator.animating;
    }

    public void showMapLocation(double lon, double lat) {
        if (this.activity == null)
            return;

        this.activity.openMap(lon, lat);
    }

    /**
     * Deletes the message's local media when its type is a media type; other messages are left
     * alone.
     */
    public void saveMessageMedia(Message message){

        if(message == null)
            return;

        if(MediaFileUtils.isMediaType(message.getMsgType())){
            MediaFileUtils.deleteLocalMedia(message);
        }

    }

    public boolean isPackageInstalled(String packageName){
        Activity activity = this.activity;
        if(activity == null){
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * From API 26, EXTRA_CHANNEL_ID is put twice, and the second put replaces the uid with the
     * channel id.
     */
    public void openChannelSettings(String channel) {
        if(activity == null){
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
        } else {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
        }
        activity.startActivity(intent);
    }
    public AChat currentChat;

    public void showRewardDialog(JSONObject rewardData, boolean animated) {
        RewardDetailView view = new RewardDetailView(activity);
        view.setData(rewardData);
        view.setDelegate(new LifecycleListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onClose() {
                dismissSheet();
            }

            @Override
            public void onStart() {
            }
        });
        showBottomSheet(view, null, animated);
    }

    public void showImageCropper(Uri filePath, ImageCropView.CropFor cropFor, int targetWidth, int targetHeight, app.editor.ImageEditView.EditorCallback delegate) {
        app.editor.ImageEditView cameraView = new app.editor.ImageEditView(activity);
        cameraView.cropFor = cropFor;
        if (targetWidth > 0 && targetHeight > 0) {
            cameraView.setAspectRatio(targetWidth, targetHeight);
        }
        cameraView.createControls();
        cameraView.setImage(filePath, delegate);
        activity.navigator.pushView(cameraView, true);
    }

    /**
     * Builds a deep link for the item, shortens it through the shortener service, and shares the
     * short link with the invitation text in a chooser. The item's own link is taken from url,
     * then deeplink, then link, since later checks overwrite earlier ones.
     */
    public void shareNewsItem(JSONObject data, String action) {
        String link = "";
        if (data.has("link")) {
            link = data.optString("link");
        }
        if (data.has("deeplink")) {
            link = data.optString("deeplink");
        }
        if (data.has("url")) {
            link = data.optString("url");
        }

        if (activity == null) {
            return;
        }

        String deeplinkUrl = ApiUrls.getDeeplinkUrl();
        String url;
        try {
            URI uri = new URI(deeplinkUrl);
            // The deep link's authority becomes the link-address extra; a malformed URL uses the
            // whole string.
            url = uri.getAuthority();
        } catch (URISyntaxException e) {
            DebugLog.logError(e);
            url = deeplinkUrl;
        }

        String id = data.optString("id");
        // go_football uses the /d/ path: for base .../deeplink/ and id 7 the link becomes
        // .../d/football/news/7.
        if (action.equals("go_football")) {
            link = deeplinkUrl.replace("/deeplink/", "/d/");
            link = link.concat("football/news/" + id);
        } else if (!action.isEmpty() && !id.isEmpty()) {
            // Otherwise a non-empty action and id give base + action/id, such as stickers/7.
            // Missing either keeps the item's own link.
            link = deeplinkUrl.concat(action + "/" + id);
        }
        if (action.equalsIgnoreCase("news")) {
            JSONArray categories = data.optJSONArray("category");
            if (categories != null && categories.length() > 0) {
                String subcategory_id = categories.optString(0);
                EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_NEWS_SUBCATEGORY_ID_SHARE", new String[]{subcategory_id, link});
            }
        }

        String arabicLink;

        // In right-to-left layouts the stickers, games and calendar links get ?lang=ar appended.
        if (App.instance.isRtl() && (action.equalsIgnoreCase("stickers") || action.equalsIgnoreCase("games") || action.equalsIgnoreCase("calendar"))) {
            arabicLink = link.concat("?lang=ar");
            link = arabicLink;
        }

        ThemeHelper.getString("shared_by_gochat");
        String shareUrl = ApiUrls.getShortenUrl();

        JSONObject postData = new JSONObject();
        JsonUtils.putString(postData, "url", link);
        JsonUtils.putString(postData, "secret", "YOUR_SHORTENER_SECRET");
        String finalLink = link;
        String finallinkAddress = url;
        HttpClient.post(shareUrl, postData, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {

                JSONObject resp = null;
                if (response != null && !response.isEmpty()) {
                    resp = JsonUtils.parseJsonObject(response);
                }

                if (resp == null) {
                    return;
                }

                // The response's path is appended to the app base URL; a missing or empty path
                // cancels the share.
                String urlStr = resp.optString("path");
                if (urlStr.isEmpty()) return;

                String prePath = ApiUrls.getAppBaseUrl();
                String generatedUrl = prePath + "/" + urlStr;

                String invitationMessage = ThemeHelper.getString("invitation_message");
                String link = ThemeHelper.gochatLinkUrl;
                invitationMessage = invitationMessage.replace("$link", System.lineSeparator() + link);
                // Share text is the short URL, a blank line, then the invitation with its link on
                // a new line.
                String text = String.format("%s\n\n%s", generatedUrl, invitationMessage);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                if (finalLink != null && !finalLink.isEmpty()) {
                    shareIntent.putExtra(ThemeHelper.originalAddressKey, finalLink);
                }
                shareIntent.putExtra("isGochatNews", true);
                if (finallinkAddress != null && !finallinkAddress.isEmpty()) {
                    shareIntent.putExtra(ThemeHelper.linkAddressKey, finallinkAddress);
                    shareIntent.putExtra(ThemeHelper.linkTitleKey, ThemeHelper.getString("gochat"));
                }
                shareIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(shareIntent, ThemeHelper.getString("share_news")));
            }
        });
    }

    /**
     * Creates the activity's listener list on first use and ignores a listener already present.
     */
    public void addChatEventListener(ChatEventManager.ChatEventListener listener) {
        if (activity == null) {
            return;
        }

        if (activity.chatEventListeners == null) {
            activity.chatEventListeners = new ArrayList<>();
        }

        if (!activity.chatEventListeners.contains(listener)) {
            activity.chatEventListeners.add(listener);
        }
    }

    /**
     * Finds the device contact for the user and opens it for editing (request 11) or viewing
     * (request 12). Nothing opens when no contact matches. The callback is stored on the activity
     * for the result.
     */
    public void openContact(String userId, boolean edit, UriListener callback) {
        if (activity == null) {
            return;
        }

        activity.uriListener = callback;
        String cleanID = Core.INSTANCE.getUsernameWithPhoneNumber(userId);
        String contactName = ChatContactManager.getInstance().getDisplayName(userId, cleanID);

        if (edit) {
            String contactId = findContactIdByNumber(activity, userId, contactName);
            if (contactId == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
            intent.setData(contactUri);
            getInstance().startMainActivityForResult(intent, 11);
        } else {
            String contactId = findContactIdByNumber(activity, userId, contactName);
            if (contactId == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
            intent.setData(contactUri);
            getInstance().startMainActivityForResult(intent, 12);
        }
    }

    /**
     * Reloads all chats into the chats view through showChatList.
     */
    public void observeChatList(AChat currentChat) {
        if (activity != null && activity.chatsView != null) {
            ChatManager.getInstance().loadChats(this::showChatList);
        }
    }

    /**
     * Shows a failure popup over a showing bottom sheet, or over the current screen. Its action
     * closes everything and reopens the redeem screen; closing only dismisses the popups.
     */
    public void showRedeemFailure(String message) {
        int padding = CommonUtils.dpIntToPx(16);
        PopupFactory.PopupTextView popupTextView = new PopupFactory.PopupTextView(ContextHost.INSTANCE.getContext());
        popupTextView.setImageResource(ThemeHelper.getThemedIcon("illustration_update"));

        int imageSize = CommonUtils.dpIntToPx(168);
        popupTextView.setImageSize(imageSize);
        String title = ThemeHelper.getString("failed_to_redeem");
        popupTextView.setTitleText(title);
        popupTextView.setDescriptionText(message);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        params.setMarginStart(padding);
        params.setMarginEnd(padding);
        params.gravity = Gravity.CENTER;

        MainActivity mainActivity = App.instance.mainActivity;
        View currentScreenView = mainActivity.currentScreenView();
        View viewFor = currentScreenView;
        if (bottomSheet != null && bottomSheet.isShowing()) {
            viewFor = bottomSheet.getWindow().getDecorView();
        }
        // forceShow is true whenever a bottom sheet exists, so the popup anchors to the chosen
        // view without the visibility check.
        showOverlayPopup(popupTextView, viewFor, params, false, bottomSheet != null, () -> noOp());
        popupTextView.setDismissListener(new PopupFactory.PopupDismissListener() {
            @Override
            public void onAction(PopupFactory.PopupTextView popupTextView) {
                dismissPopups();
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    dismissSheet();
                }
                showRedeemDialog(null, null);
            }

            @Override
            public void onClose() {
                dismissPopups();
            }
        });
    }

    public void shareMessage(Message message, List<Contact> contacts, String comment) {
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        sendMessagesWithCaption(messages, contacts, comment);
    }

    /**
     * Two menus with the same actions. The titled list adds a cancel row in a different colour;
     * the untitled one uses wallpaperOptions. Cancel, or a null key, only closes the list.
     */
    protected void showWallpaperOptions(boolean withTitle) {
        if (withTitle) {
            PopupFactory.Popup optionsPopup = PopupFactory.createPopup(activity);
            JSONArray options = new JSONArray();
            String[] keys = new String[]{"wallpaper_library", "gallery", "solid_color", "default", "no_wallpaper", "cancel"};
            int titleColor = ThemeHelper.getColorId("navigation_title");
            int separatorTopColor = ThemeHelper.getColorId("separator_top");

            for (String key : keys) {
                JSONObject optionJson = new JSONObject();
                String title = ThemeHelper.getString(key);
                int color;

                if (key.equalsIgnoreCase("cancel")) {
                    color = ThemeHelper.getColorId("gochat_blue");
                } else {
                    color = titleColor;
                }

                JsonUtils.putString(optionJson, "key", key);
                JsonUtils.putString(optionJson, "id", key);
                JsonUtils.putString(optionJson, "title", title);
                JsonUtils.putInt(optionJson, "color", color);
                JsonUtils.putInt(optionJson, "separator_color", separatorTopColor);
                options.put(optionJson);
            }

            MessageOptionsView listView = new MessageOptionsView(activity);
            listView.setDataSource(options);
            listView.listener = (key, option) -> {
                dismissPopup(optionsPopup);
                if (key == null) return;

                switch (key) {
                    case "wallpaper_library":
                        openWallpaperGallery();
                        break;
                    case "no_wallpaper":
                        resetWallpaper();
                        break;
                    case "gallery":
                        chooseWallpaperFromGallery(true);
                        break;
                    case "solid_color":
                        showSolidColorPicker();
                        break;
                    case "default":
                        resetWallpaper2();
                        break;
                }
            };

            optionsPopup.setContentView(listView);
            PopupOverlay.getInstance().showAttachment(optionsPopup.getView());
        } else {
            PopupOverlay.getInstance().showAttachment(
                    PopupFactory.createOptionsPopup(activity)
                            .setTitle(ThemeHelper.getString("wallpaper"), null)
                            .setActionListener(new PopupFactory.PopupActionListener() {
                                @Override
                                public void onOptionSelected(PopupFactory.PopupButton button) {
                                    JSONObject option = button.getSelectedOption();

                                    if (option != null && option.has("id")) {
                                        String idNew = option.optString("id");

                                        if (idNew != null) {
                                            switch (idNew) {
                                                case "wallpaper_library":
                                                    openWallpaperGallery();
                                                    break;
                                                case "no_wallpaper":
                                                    resetWallpaper();
                                                    break;
                                                case "gallery":
                                                    chooseWallpaperFromGallery(true);
                                                    break;
                                                case "solid_color":
                                                    showSolidColorPicker();
                                                    break;
                                                case "default":
                                                    resetWallpaper2();
                                                    break;
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onDismiss(PopupFactory.PopupButton button) {
                                }
                            })
                            .withOptionKeys(wallpaperOptions)
                            .build()
            );
        }
    }

    /**
     * Drops the activity and the singleton. The next getInstance call builds a new controller that
     * needs attach.
     */
    public void release() {
        activity = null;
        instance = null;
    }

    /**
     * An invalid channel reports -1 to doneBlock. Otherwise joins through the sync manager,
     * showing a loader when withNewCategory is set; ChannelJoinListener handles the result.
     */
    public void subscribeToChannel(Channel object, boolean withNewCategory, CompletionCallback doneBlock, MessagePairListener completion) {
        if (object == null || object.getId() == null) {
            if (doneBlock != null) {
                doneBlock.onError(-1);
            }
            return;
        }

        String id = object.getId();

        if (withNewCategory) {
            LoaderPopupView view = LoaderPopupView.getInstance();
            view.showOnMainThread(null);
        }
        ServiceManager.getInstance().syncManager.joinChannel(id, new ChannelJoinListener(this, id, object, completion, doneBlock));
    }

    /**
     * A missing link, or the text "null", shares nothing.
     */
    public void shareBot(Bot object) {
        if (object == null || StringUtils.isNullOrEmpty(object.getLink()) || object.getLink().equalsIgnoreCase("null")) {
            return;
        }

        EventTracker.trackBotChat(object.getName(), "InfoShare");
        String text = ThemeHelper.getString("share_go_chat_gpt_desc") + "\n\n" + object.getLink();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra("botId", object.getId());
        sendIntent.putExtra("isBot", true);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, ThemeHelper.getString("share_go_chat_gpt_desc")));
    }

    public void openNotificationSettings() {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
        } else {
            String packageName = activity.getPackageName();
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        }
        activity.startActivity(intent);
    }

    public void shareChannel(Channel object) {
        if (object == null || StringUtils.isNullOrEmpty(object.getLink()) || object.getLink().equalsIgnoreCase("null")) {
            return;
        }

        EventTracker.trackChannelChat(object.getName(), "InfoShare");
        // Owners and admins get a different message text; the share URL comes from the sync
        // manager.
        String text = ThemeHelper.getString(object.isAdminOrOwner() ? "owner_share_channel_message" : "share_channel_message");

        text += "\n\n" + ServiceManager.getInstance().syncManager.getChannelShareUrl(object.getLink());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra("channelId", object.getId());
        sendIntent.putExtra("isChannel", true);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, ThemeHelper.getString("share_channel")));
    }

    /**
     * Calls leaveChannel with the channel's join and welcome message keys, and
     * ChannelLeaveListener completes. A null channel or id completes with null at once.
     */
    public void fetchChannel(Channel channel, boolean withNewCategory, JsonObjectListener completion) {
        if (channel != null && channel.getId() != null) {

            if (withNewCategory) {
                LoaderPopupView view = LoaderPopupView.getInstance();
                view.showOnMainThread(null);
            }

            String id = channel.getId();
            String joinKey = ChannelMessageMapper.getInstance().joinMessageKey(id);
            String welcomeKey = ChannelMessageMapper.getInstance().welcomeMessageKey(id);

            ServiceManager.getInstance().syncManager.leaveChannel(id, new ChannelLeaveListener(this, id, channel, joinKey, welcomeKey, completion));
        } else if (completion != null) {
            completion.onJsonObject(null);
        }
    }

    public void showHelperDialog(String text, JSONArray assets, boolean isCancelable) {
        HelperPopupView view = new HelperPopupView(activity);

        if (!StringHelper.isNullOrEmptyString(text)) {
            view.setTitle(text);
        }

        if (assets != null && assets.length() > 0) {
            view.setHelperListText(assets);
        }

        view.setDelegate(new PosterSheetView.PosterSheetListener() {
            @Override
            public void onAction() {

            }

            @Override
            public void onClose() {
                dismissSheet();
            }
        });

        showBottomSheet(view, null, isCancelable);
    }

    public void loadChatList() {
        if (activity == null || activity.chatsView == null) return;
        ChatManager.getInstance().loadChats(this::postChatList);
    }

    /**
     * Encrypts the user's external id with the stored key and IV and passes the result to
     * completion. If any of the three is missing, they are fetched, the non-empty ones stored, and
     * the fetched values encrypted.
     */
    public void loadEncryptionKeys(RequestHandle.ResponseListener completion) {
        AppPreferences sharePrefs = AppPreferences.instance;
        String userExternalId = sharePrefs.getJsonString("USER_EXTERNAL_ID");
        String key = sharePrefs.getJsonString("USER_ENCRYPTION_KEY");
        String iv = sharePrefs.getJsonString("USER_IV_KEY");

        // A null response or a non-zero status never calls completion, so a shareLocation waiting
        // on it stops there.
        if (userExternalId == null || userExternalId.isEmpty() || key == null || key.isEmpty() || iv == null || iv.isEmpty()) {
            ServiceManager.getInstance().chatManager.fetchUserExternalId(new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject object) {
                    if (object != null) {
                        int status = object.optInt("status");
                        if (status == 0) {
                            String id = object.optString("external_id");
                            if (!StringUtils.isNullOrEmpty(id)) {
                                sharePrefs.putString("USER_EXTERNAL_ID", id);
                            }

                            String encKey = object.optString("key");
                            if (!StringUtils.isNullOrEmpty(encKey)) {
                                sharePrefs.putString("USER_ENCRYPTION_KEY", encKey);
                            }

                            String ivKey = object.optString("iv");
                            if (!StringUtils.isNullOrEmpty(ivKey)) {
                                sharePrefs.putString("USER_IV_KEY", ivKey);
                            }

                            if (completion != null) {
                                String jsonString = SecurityUtils.encryptWithIv(id, encKey, ivKey);
                                completion.onResponse(jsonString);
                            }
                        }
                    }
                }
            });
        } else {
            if (completion != null) {
                String encJsonString = SecurityUtils.encryptWithIv(userExternalId, key, iv);
                completion.onResponse(encJsonString);
            }
        }
    }

    public void updateChatsViewState(int state) {
        MainActivity mainActivity = activity;
        if (mainActivity != null) {
            ChatBaseView chatsView = mainActivity.chatsView;
            if (chatsView != null) {
                chatsView.updateState(state);
            }
        }
    }

    // Builds the local security notice placed in a chat; bot chats get none.
    public Message createSecurityMessage(AChat chat) {
        if (!(chat instanceof BotChat)) {
            Core core = Core.INSTANCE;
            Message message = new Message(core.getMessageId());
            MessageDetail detail = new MessageDetail();
            detail.setMessageType("chat_security_message");
            message.setMsgType("chat_security_message");
            message.setIsSender(Boolean.TRUE);
            message.setIsDeleted(Boolean.FALSE);
            message.setGroupChatSender(core.getCurrentJid());
            // Time is the chat's creation date in microseconds, or the current time when the date
            // is missing or not in yyyy-MM-dd HH:mm:ss form.
            Date date = DateUtils2.parseWithPattern(chat.getChatCreationDate(), "yyyy-MM-dd HH:mm:ss");
            if (date != null) {
                message.setMsgTime(String.valueOf(date.getTime() * 1000L));
            } else {
                message.setMsgTime(TimeUtils.getCurrentTime());
            }
            message.setChatUser(chat.getId());
            message.setMsgBody(GsonProvider.getGson().toJson(detail));
            return message;
        }
        return null;
    }

    public void refreshChatsViewState(int state) {
        if (activity != null && activity.chatsView != null) {
            runOnMainThread(() -> activity.chatsView.updateState(state));
        }
    }

    public void showRewardHelp(boolean isCancelable, JSONObject helpData) {
        RewardHelpView view = new RewardHelpView(activity);
        view.setData(helpData);
        view.setMRewardHelpDelegate(new RewardHelpView.RewardHelpDelegate() {
            @Override
            public void onClose() {
                dismissSheet();
            }
        });
        showBottomSheet(view, null, isCancelable);
    }

    /**
     * Reuses an existing rewards home view by popping back to it quietly and giving it the code;
     * otherwise pushes a new one.
     */
    public void showRedeemDialog(String source, String code) {
        NavigationView navigator = activity.navigator;
        if (navigator != null) {
            BaseView existingView = navigator.findViewByClass(RewardHomeView.class);
            if (existingView != null) {
                activity.navigator.popToViewQuietly(existingView, false);
                ((RewardHomeView) existingView).setPendingAction(code);
                return;
            }
        }
        RewardHomeView rewardView = new RewardHomeView(activity);
        rewardView.setPendingAction(code);
        pushView(rewardView, true);
    }

    public void postChatList(List<AChat> chats) {
        if (activity != null && activity.chatsView != null) {
            runOnMainThread(() -> refreshChatsList(chats));
        }
    }

    /**
     * inline shows the reward in the PopupWindow over a showing bottom sheet or the current
     * screen. Otherwise a new popup builder replaces popup and is shown on the overlay, and a
     * background tap calls back and removes it.
     */
    public void showRewardPopup(JSONObject rewardData, boolean inline, boolean dismissParent, CompletionCallback completion) {
        MainActivity mainActivity = activity;
        if (mainActivity == null) {
            return;
        }
        if (!inline) {
            popup = PopupFactory.createPopup(mainActivity);
        }
        RewardPopup rewardPopup = new RewardPopup(activity);
        rewardPopup.setData(rewardData);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // Closing the reward calls onActionResult with inline as its success flag.
        rewardPopup.setCloseListener(() -> onActionResult(inline, completion));
        if (inline) {
            View view = App.instance.mainActivity.currentScreenView();
            Dialog dialog = bottomSheet;
            showOverlayPopup(rewardPopup, dialog != null && dialog.isShowing() ? bottomSheet.getWindow().getDecorView() : view,
                    params, false, bottomSheet != null, () -> onDialogActionResult(dismissParent, completion));
        } else {
            popup.reset();
            popup.addContent(rewardPopup, 0, 1, -2);
            popup.setOnDismissListener(() -> noOp());
            PopupOverlay.getInstance().showAttachment(popup.getView());
            PopupOverlay.getInstance().setBackgroundDelegate(() -> notifyAndHidePopup(completion));
        }
    }

    /**
     * Scales the decoded image to fit 540 by 960 and fixes its orientation from the path. After an
     * OutOfMemoryError, a 4000 by 3000 image is decoded again as 2000 by 1500 without further
     * scaling.
     */
    public Bitmap loadScaledBitmap(String path) {
        Bitmap bitmap;
        try {
            bitmap = ScalingUtilities.scaleBitmap(BitmapFactory.decodeFile(path), 540, 960, ScalingUtilities.ScalingLogic.FIT);
        } catch (OutOfMemoryError e) {
            // Retry at half resolution when the full image does not fit in memory.
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (Exception e2) {
                Logger.logStackTrace(e2);
                bitmap = null;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
            bitmap = null;
        }
        if (bitmap != null) {
            Bitmap oriented = CommonUtils.fixBitmapOrientation(bitmap, Uri.parse(path));
            return oriented != null ? oriented : bitmap;
        }
        return null;
    }

    public void updateNavigationBadge(String key, int count) {
        MainActivity mainActivity = activity;
        if (mainActivity != null) {
            NavigationView navigator = mainActivity.navigator;
            if (navigator != null) {
                navigator.setTabBadge(key, count);
            }
        }
    }

    /**
     * Opens an SMS app with the body filled in; nothing happens when none is installed.
     */
    public void sendSms(String phoneNumber, String body) {
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + phoneNumber));
            intent.putExtra("sms_body", body);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Describes an attachment as JSON with path, displayName, fileSize and filePages. Content URIs
     * get name and size from the provider, file URIs only a name, and pages are counted only for
     * PDFs, "0" otherwise.
     */
    public JSONObject buildFileAttachment(Uri sourceUri) {
        String uri = sourceUri.toString();
        File tempFile = new File(uri);
        String filePages = MediaFileHelper.isPdf(uri) ?
                String.valueOf(MediaBitmapUtils.getPdfPageCount(sourceUri)) :
                "0";
        String fileName = null;
        String fileLength = null;

        if (uri.startsWith("content://")) {
            Cursor returnCursor = null;
            try {
                returnCursor = activity.getContentResolver().query(sourceUri, null, null, null, null);
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int displayNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int fileSizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    fileName = returnCursor.getString(displayNameIndex);
                    fileLength = returnCursor.getString(fileSizeIndex);
                }
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        } else if (uri.startsWith("file://")) {
            fileName = tempFile.getName();
        }

        JSONObject attachFile = new JSONObject();
        JsonUtils.putString(attachFile, "path", uri);
        JsonUtils.putString(attachFile, "displayName", fileName);
        JsonUtils.putString(attachFile, "fileSize", fileLength);
        JsonUtils.putString(attachFile, "filePages", filePages);
        return attachFile;
    }

    public void closeMainActivity() {
        if (activity != null) {
            activity.openProfileSettings();
        }
    }

    /**
     * Subscribes the attached activity to each hub event; an event newly handled in onNotification
     * must also be added here.
     */
    public void registerEventListeners() {
        if (activity == null) {
            return;
        }
        NotificationHub.addListener("SHOW_KEYBOARD", activity);
        NotificationHub.addListener("CLOSE_KEYBOARD", activity);
        NotificationHub.addListener("CHANGE_THEME", activity);
        NotificationHub.addListener("REQUEST_GALLERY_PERMISSION", activity);
        NotificationHub.addListener("OPEN_CAMERA", activity);
        NotificationHub.addListener("OPEN_CHAT_LIST", activity);
        NotificationHub.addListener("OPEN_CALL_LOGS", activity);
        NotificationHub.addListener("OUTGOING_AUDIO_CALL", activity);
        NotificationHub.addListener("AUDIO_CALL", activity);
        NotificationHub.addListener("VIDEO_CALL", activity);
        NotificationHub.addListener("REQUEST_CONTACTS_PERMISSION", activity);
        NotificationHub.addListener("OPEN_CHAT_BASE", activity);
        NotificationHub.addListener("OPEN_CHAT_VIEW", activity);
        NotificationHub.addListener("BLOCK_UI", activity);
        NotificationHub.addListener("HIDE_BLOCK_UI", activity);
        NotificationHub.addListener("VIEW_PROFILE_INFO", activity);
        NotificationHub.addListener("NOT_SUPPORTED_IN_THIS_VERSION", activity);
        NotificationHub.addListener("TOGGLE_BLOCK_CONTACT", activity);
        NotificationHub.addListener("UPDATE_BLOCK_STATE", activity);
        NotificationHub.addListener("INVITE_FRIEND", activity);
        NotificationHub.addListener("SET_WALLPAPER", activity);
        NotificationHub.addListener("DELETE_ACCOUNT", activity);
        NotificationHub.addListener("ADD_NEW_CONTACT", activity);
        NotificationHub.addListener("REQUEST_CAMERA_STORAGE", activity);
        NotificationHub.addListener("SHOW_CALL_BAR", activity);
        NotificationHub.addListener("HIDE_CALL_BAR", activity);
        NotificationHub.addListener("CORRUPTED_CODE", activity);
        NotificationHub.addListener("NETWORK_CHANGE", activity);
        NotificationHub.addListener("XMPP_AUTHENTICATED", activity);
        NotificationHub.addListener("NOTIFY_DEBUGGER_ENABLED", activity);
    }

    public AChat getChatAt(int position) {
        AChat result = null;
        if (activity != null && activity.chatsView != null) {
            result = activity.chatsView.getChatAt(position);
        }
        return result;
    }

    public void openSubscriptions() {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Shows a poster popup and locks dismissal. Close and background taps report onDismiss and
     * unlock; the action reports onResult and leaves the lock set.
     */
    public void showDataPopup(JSONObject data, JsonResultListener listener) {

        if (activity == null) {
            return;
        }

        PopupFactory.PopupBuilder builder = new PopupFactory.PopupBuilder(activity);
        final PosterSheetView posterView = new PosterSheetView(activity);
        posterView.setData(data);
        posterView.setListener(new PosterSheetView.PosterSheetListener() {
            @Override
            public void onClose() {
                builder.setOnDismiss(() -> removeOnClose(builder));
                if (listener != null) {
                    listener.onDismiss();
                }
                PopupOverlay.getInstance().setDismissLocked(false);
                PopupOverlay.getInstance().setBackgroundDelegate(null);
            }

            @Override
            public void onAction() {
                builder.setOnDismiss(() -> removeOnAction(builder));
                if (listener != null) {
                    listener.onResult(data);
                }
            }
        });
        builder.setContentView(posterView, 0, 1, FrameLayout.LayoutParams.WRAP_CONTENT);
        builder.setOnDismiss(() -> removePopupItem(builder));
        PopupOverlay.getInstance().showAttachment(builder.getView());
        PopupOverlay.getInstance().setDismissLocked(true);
        PopupOverlay.getInstance().setBackgroundDelegate(new PopupOverlay.BackgroundDelegate() {
            @Override
            public void onBackgroundTapped() {
                builder.setOnDismiss(() -> removeOnBackgroundTap(builder));
                if (listener != null) {
                    listener.onDismiss();
                }
                PopupOverlay.getInstance().setDismissLocked(false);
                PopupOverlay.getInstance().setBackgroundDelegate(null);
            }
        });
    }

    private static void removeOnBackgroundTap(PopupFactory.PopupBuilder builder) {
        PopupOverlay.getInstance().removePopup(builder);
    }

    private static void removeOnClose(PopupFactory.PopupBuilder builder) {
        PopupOverlay.getInstance().removePopup(builder);
    }

    private static void removeOnAction(PopupFactory.PopupBuilder builder) {
        PopupOverlay.getInstance().removePopup(builder);
    }

    /**
     * Skipped without an activity or when Core has in-app review turned off.
     */
    public void requestInAppReview() {

        if (activity == null || !Core.INSTANCE.isInAppReviewEnabled()) {
            return;
        }

        Logger2.debug(TAG, "ask for inApp review ratings");

        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> this.launchReview(manager, task));
    }

    /**
     * Adds a message once to the chat's in-memory list, and also to the open chat view's own chat
     * object when its id matches.
     */
    public void addMessageToChat(AChat chat, Message mMessage) {

        if (activity == null || activity.navigator == null) {
            return;
        }

        BaseView currentView = activity.navigator.findViewByClass(ChatView.class);
        AChat cloneChat = null;
        // find the open chat with the same id and sync its messages
        if (currentView instanceof ChatView) {
            AChat currentChat = ((ChatView) currentView).getCurrentChat();
            if (currentChat != null && currentChat.getId() != null && chat != null && currentChat.getId().equalsIgnoreCase(chat.getId())) {
                cloneChat = currentChat;
                // The open chat's list is copied in when the given chat has none, or has fewer
                // messages; && binds tighter than ||, so the size test applies only when both
                // lists exist.
                if (chat.getDataBaseMessages() == null || currentChat.getDataBaseMessages() != null
                        && chat.getDataBaseMessages().size() < currentChat.getDataBaseMessages().size()) {
                    chat.setDataBaseMessages(currentChat.getDataBaseMessages());
                }
            }
        }
        //Add message to chat object
        if (chat != null) {
            List<Message> messages = chat.getDataBaseMessages();
            messages = messages == null ? new ArrayList<>() : messages;
            // contains uses Message equality, so adding the same message again is ignored.
            if (!messages.contains(mMessage)) {
                messages.add(mMessage);
                chat.setDataBaseMessages(messages);
            }
        }
        // Add message to cloned chat messages
        if (cloneChat != null) {
            List<Message> clonedMessages = cloneChat.getDataBaseMessages();
            clonedMessages = clonedMessages == null ? new ArrayList<>() : clonedMessages;
            if (!clonedMessages.contains(mMessage)) {
                clonedMessages.add(mMessage);
                cloneChat.setDataBaseMessages(clonedMessages);
            }
        }
    }

    /**
     * Returns the chats view's current tab value; needs a chats view when an activity is attached.
     */
    public String getCurrentChatId() {
        if (activity == null) {
            return null;
        }
        return activity.chatsView.currentTab;
    }

    public void showVipPopup() {
        pushView(new VipAppIconsView(activity), true);
    }

    public void startSession(Context context, StickerPopup.BitmapCallback callback) {
        dialog = new StickerPopup(context, callback);
        dialog.show();
        busy = true;
    }

    /**
     * Uses the stored chat, or a temporary GroupChat or Chat chosen by the "mix" rule, before
     * adding the message.
     */
    protected void addMessageToChatById(String chatId, Message message) {
        if (chatId == null || chatId.isEmpty()) {
            return;
        }
        AChat chat = ChatManager.getInstance().getChat(chatId);
        if (chat == null) {
            if (chatId.contains("mix")) {
                chat = new GroupChat();
            } else {
                chat = new Chat();
            }
            chat.setId(chatId);
        }
        addMessageToChat(chat, message);
    }

    public ChatBaseView getChatListView() {
        if (activity == null) {
            return null;
        }
        return activity.chatsView;
    }

    public void launchExternalApp(String packageName) {
        try {
            if (activity != null) {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    // We found the activity now start the activity
                    activity.startActivity(intent);
                }
            }
        } catch (Exception e) {
            showToast(ThemeHelper.getString("error_code_try_again"));
        }
    }

    public void showStickerStore(boolean fromVipSubscription) {
        StickerShopView stickerShop = new StickerShopView(activity);
        stickerShop.setFromVIPSubscription(fromVipSubscription);
        stickerShop.stickerCache = new FreePackLoader();
        pushView(stickerShop, true);
    }

    /**
     * Shows the soft keyboard when the context is a BaseActivity; this handles SHOW_KEYBOARD.
     */
    public void notifyHostClosed(Context context) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showKeyboard();
        }
    }

    /**
     * Opens the insert-contact screen with request code 13, also passed as the event_id extra.
     */
    public void insertContact() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("event_id", 13);
        startMainActivityForResult(intent, 13);
    }

    public ChatView getChatView() {
        if (activity == null || activity.navigator == null) {
            return null;
        }
        BaseView baseView = activity.navigator.findViewByClass(ChatView.class);
        return (ChatView) baseView;
    }

    public void openPhotoEditor(View imageContainerView, EditState photoEditor, Uri imageUri, String imagePath, int colorCode, TextEditView.TextEditDelegate delegate) {
        TextEditView fragment = new TextEditView(activity);
        pushView(fragment, true);
        fragment.showTextEditor(imageUri, imageContainerView, photoEditor, delegate, imagePath, colorCode);
    }

    /**
     * Without contacts permission it only asks for it and opens nothing. Otherwise opens a
     * new-contact form with the name and formatted number (request 10) and stores the callback and
     * phone on the activity for the result.
     */
    public void addContactWithPermission(String jid, String name, String phone, PermissionCallback callback) {
        if (!PermissionsManager.getInstance().hasContactsPermission()) {
            PermissionsManager.getInstance().requestContactsDefault();
            return;
        }
        activity.contactPermissionCallback = callback;
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, CommonUtils.formatPhoneNumber(phone));
        ChatActionController.getInstance().startMainActivityForResult(intent, 10);
        activity.pendingJid = phone;
    }

    protected void setupBotChat(ChatModel chatModel, Object data) {
        if (chatModel != null && chatModel.mChat instanceof BotChat) {
            profileView = new BotInfoPage(activity);
            showProfile(chatModel, (JSONObject) data);
        }
    }


    public void showProfileSheet(boolean animate) {

        BottomSheetView profile = new ThemePickerView(activity);

        profile.setDelegate(new LifecycleListener() {
            @Override
            public void onClose() {
                dismissSheet();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onStart() {
                onClose();
            }
        });

        showBottomSheet(profile, null, animate);
    }


    /**
     * Opens the insert-or-edit contact screen filled with a name and numbers. A directory name
     * replaces an empty name, or one equal to the id's number, unless that directory name is the
     * number itself, which blanks the name.
     */
    public void saveContact(ContactMessage message) {
        if (message == null || activity == null) {
            return;
        }

        if (!PermissionsManager.getInstance().hasContactsPermission()) {
            PermissionsManager.getInstance().requestContactsDefault();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        String contactName = message.getName();

        String contactNumber = message.getMobileNumber();
        if (StringUtils.isNullOrEmpty(contactNumber) && !ListUtils.isListEmpty(message.getPhoneNumber())) {
            contactNumber = message.getPhoneNumber().get(0);
        }

        String displayName = com.ixnenex.octochat.model.ContactDirectory.getInstance().getDisplayNameFromDirectory(contactNumber);
        // if we have a display name in directory use this one
        if (!StringUtils.isNullOrEmpty(displayName)) {
            if (StringUtils.isNullOrEmpty(contactName) || com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(message.getId(), contactName)) {
                if (contactNumber == null || contactNumber.equalsIgnoreCase(CommonUtils.normalizeContact(displayName))) {
                    contactName = "";
                } else {
                    contactName = displayName;
                }
            }
        }
        // Retrieve contact phone numbers
        List<String> phoneNumber = message.getPhoneNumber();
        List<String> phoneNumberType = message.getNumberType();

        ArrayList<ContentValues> data = new ArrayList<>();

        // Numbers are added with their types only when both lists have the same length; entries
        // with a null number or type are skipped.
        if (phoneNumber != null && phoneNumberType != null && phoneNumber.size() == phoneNumberType.size()) {
            for (int i = 0; i < phoneNumber.size(); i++) {
                String phone = phoneNumber.get(i);
                String type = phoneNumberType.get(i);
                if (phone != null && type != null) {
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, CommonUtils.formatPhoneNumber(phone));
                    //ContactsContract.CommonDataKinds.Phone.TYPE_* constants
                    Integer typeCode = ChatMessageManager.getInstance().getPhoneTypeCode(type);
                    row.put(ContactsContract.CommonDataKinds.Phone.TYPE, typeCode);
                    data.add(row);
                }
            }

        }
        //If no type #, use TYPE_MOBILE
        if ((phoneNumberType == null || phoneNumberType.size() == 0) && contactNumber != null && !contactNumber.isEmpty()) {
            // With no types at all, the main number alone is added as a mobile number.
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, CommonUtils.formatPhoneNumber(contactNumber));
            //ContactsContract.CommonDataKinds.Phone.TYPE_* constants
            Integer typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, typeCode);
            data.add(row);
        }


        intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        getInstance().startMainActivityForResult(intent, 10);
    }

    public BaseView getCurrentView() {
        if (activity == null) {
            return null;
        }
        return activity.navigator.getCurrentView();
    }

    /**
     * API 24 and above: a new BottomSheetDialog with a rounded background, expanded with collapse
     * skipped, and window animations off when animated is false. Older versions put the view in a
     * new popup builder at the bottom of the overlay.
     */
    public void showBottomSheet(BaseView baseView, JSONObject data, boolean animated) {
        final int viewWidth = baseView.getViewWidth();
        final int viewHeight = baseView.getViewHeight();
        if (data != null) {
            baseView.setData(data);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bottomSheet = new BottomSheetDialog(activity);
            bottomSheet.setContentView(baseView, new FrameLayout.LayoutParams(viewWidth, viewHeight));
            bottomSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackground(ContextCompat.getDrawable(activity, R.drawable.rounded_dialog));
            bottomSheet.setOnShowListener(dialog -> onBottomSheetShown(baseView, viewWidth, dialog));
            // The behaviour is taken from the view's parent, so setContentView must run first.
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) baseView.getParent());
            bottomSheetBehavior.setPeekHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetBehavior.setSkipCollapsed(true);
            if (!animated) {
                bottomSheet.getWindow().setWindowAnimations(-1);
            }
            bottomSheet.show();
        } else {
            popup = PopupFactory.create(activity);
            popup.setContentView(baseView);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(viewWidth, viewHeight);
            params1.gravity = Gravity.BOTTOM;
            baseView.setLayoutParams(params1);
            params1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            popup.setLayoutParams(params1);
            PopupOverlay.getInstance().showAttachment(popup.getView());
        }
    }

    /**
     * Runs only when ApiUrls.featureEnabled is false and an activity is attached. Loads VIP info,
     * then on the UI thread shows VipView, passing data to onAction when it is not empty.
     */
    public void showVipList(String source, String data) {
        if (!ApiUrls.featureEnabled && activity != null) {
            LoaderPopupView.getInstance().showOnMainThread(()->noOp());
            EventTracker.trackVipSubscription(source, null);
            VipPurchaseHandler.getInstance().loadVipInfo(new JsonArrayListener() {
                @Override
                public void onJsonArray(JSONArray array) {
                    runOnMainThread(()->showVipSheet(array,data));
                }

                private void showVipSheet(JSONArray array, String data) {
                    LoaderPopupView.getInstance().hide();
                    if (activity == null || array == null) {
                        return;
                    }
                    final VipView subscription = new VipView(activity);
                    subscription.setDataArray(array);
                    if (data != null && !data.isEmpty()) {
                        subscription.onAction(data);
                    }
                    pushView(subscription, true);
                }
            });
        }
    }

    public void showNotEnoughCreditPopup(String credit, String msgForCredit, PopupFactory.PopupListener2 confirmListener, PopupOverlay.BackgroundDelegate delegate) {

        if (msgForCredit == null || msgForCredit.isEmpty()) {
            msgForCredit = ThemeHelper.getString("not_enough_credit_msg");
        }

        // $credit in the message is replaced by the credit value. The first button label is empty.
        msgForCredit = msgForCredit.replace("$credit", credit);

        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        PopupOverlay.getInstance().showAttachment(PopupFactory.createAlert(App.instance.mainActivity)
                .setTexts(ThemeHelper.getString("not_enough_credit"), msgForCredit, "", ThemeHelper.getString("close").toUpperCase())
                .setButtonStyle(1, 14, ThemeHelper.getColorId("secondary_button")
                )
                .setSpacing(CommonUtils.dpIntToPx(40))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem buttonItem) {
                        if (confirmListener != null) {
                            confirmListener.onPositive(buttonItem);
                        }
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem buttonItem) {

                        if (confirmListener != null) {
                            confirmListener.onNegative(buttonItem);
                        }
                    }
                }).build());

        // A background tap runs the delegate, then clears itself.
        PopupOverlay.getInstance().setBackgroundDelegate(new PopupOverlay.BackgroundDelegate() {
            @Override
            public void onBackgroundTapped() {
                if (delegate != null) {
                    delegate.onBackgroundTapped();
                }
                PopupOverlay.getInstance().setBackgroundDelegate(null);
            }
        });
    }

    public void showOverlay(PopupOverlayView view, int createdMs, PopupOverlayView.DismissListener dismissListener) {
        if (activity != null) {
            activity.tabBar.showOverlay(view, createdMs, dismissListener);
        }
    }

    public void requestAudioPermission() {
        if (activity == null) {
            return;
        }
        PermissionsManager.getInstance()
                .requestMediaPermission(PermissionsManager.FileType.AUDIOS, this::onAudioPermissionResult);
    }

    /**
     * index reaches the view as the data {index: n}.
     */
    public void showVipItemsSheet(JSONArray jsonArray, int index, boolean animated) {
        VipFeaturesView vipFeaturesView = new VipFeaturesView(activity);
        vipFeaturesView.setDataSource(jsonArray);
        vipFeaturesView.setDelegate(new LifecycleListener() {
            @Override
            public void onClose() {
                dismissSheet();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onStart() {
                onClose();
            }
        });

        JSONObject data = new JSONObject();
        JsonUtils.putInt(data, "index", index);
        showBottomSheet(vipFeaturesView, data, animated);
    }

    public void confirmArchiveChat(AChat chat) {
        if (activity == null || chat == null || chat.getId() == null) {
            return;
        }

        PopupOverlay.getInstance().showAttachment(PopupFactory.createDialog(activity)
                .setTexts(ThemeHelper.getString("archived_chat"), ThemeHelper.getString("archive_question"),
                        ThemeHelper.getString("archive"), ThemeHelper.getString("cancel"))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem buttonItem) {
                        archive(chat);
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem buttonItem) {

                    }
                })
                .build());
    }

    /**
     * Returns null while the database is inside a transaction or on any error, so callers must
     * handle null even for stored ids.
     */
    public Message getDbMessage(String messageId) {
        if( DatabaseHub.isInTransaction() ) {
            Logger2.debug(TAG, "getDbMessage return null because database is in a current transaction");
            return null;
        }
        try {
            return DatabaseHub.messageRepository.getActiveMessageById(messageId);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    ChatProfileView chatProfileView;
    boolean pendingUpdate = false;

    public void registerView(ChatProfileView view) {
        chatProfileView = view;
    }

    /**
     * Clears only when the same view is registered, so a newer view stays registered.
     */
    public void unregisterView(ChatProfileView view) {
        if (chatProfileView == view) {
            chatProfileView = null;
        }
    }

    private void showCallScreen(Call call) {
        activity.showCall(call);
    }

    public void goBack() {
        if (activity != null) {
            activity.handleBackPress();
        }
    }

    public void showPlansDialog(final List<JSONObject> plans, boolean animate) {
        final boolean useDialog = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        VipPlansView view = new VipPlansView(activity);
        view.setListOfPlans(plans);
        view.setDelegate(new LifecycleListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                TermsPrivacyView privacySettingsView = new TermsPrivacyView(activity);
                if (useDialog) {
                    privacySettingsView.setCloseDelegate(() -> {
                        showPlansDialog(plans, false);
                    });
                    // Assumes bottomSheet is set; it is dismissed before the terms view is pushed
                    // so the two do not stack.
                    bottomSheet.dismiss();
                } else {
                    PopupOverlay.getInstance().removePopup(popup);
                    privacySettingsView.setCloseDelegate(() -> PopupOverlay.getInstance().showAttachment(popup));
                }
                showScreen(privacySettingsView, true);
            }

            @Override
            public void onClose() {
                dismissSheet();
            }
        });
        showBottomSheet(view, null, animate);
    }

    /**
     * Decides whether to show or hide notification navBar
     */
    public void showNotificationBar(boolean shouldShow, boolean isAnimated) {
        if (activity != null && activity.navigator != null) {
            activity.navigator.setNavBarVisible(shouldShow, isAnimated);
        } else {
            Logger2.debug(TAG, "goCalls:showNotificationBar null Activity or NavigationView!");
        }
    }

    /**
     * Opens the camera unless a video call is using it
     */
    public void openCamera(final JsonResultCallback callback, boolean useFrontCamera, boolean videoAllowed, String chatId, boolean isFromChatVideo) {
        // Refuses while a video call is running, with a toast.
        if (App.instance.conferenceCallActivity != null && App.instance.conferenceCallActivity.callView != null
                && App.instance.conferenceCallActivity.callView.isVideoCall()) {
            getInstance().showToast(ThemeHelper.getString("unable_use_camera_during_video_call"));
            return;
        }
        // The callback is kept on App.instance and also in listener through requestCamera.
        App.instance.callHandler = callback;
        startCamera(callback, useFrontCamera, videoAllowed, chatId, isFromChatVideo);
    }

    public void openDefaultCamera() {
        openCamera(null, false, false, "", false);
    }

    public void openCameraFor(JsonResultCallback callback) {
        openCamera(callback, false, false, "", false);
    }

    /**
     * width and height of 0 mean no fixed ratio, as startCamera passes.
     */
    public void requestCamera(JsonResultCallback callback, boolean useFrontCamera, boolean showBack, String chatId, boolean isGroup, int width, int height) {
        listener = callback;
        PermissionsManager.getInstance().launchCameraCurrent(false, useFrontCamera, showBack, chatId, isGroup, width, height);
    }

    public void openPollForMessage(Message message, ChatModel model) {
        if (activity == null) {
            return;
        }
        // Blocked while an active overlay is showing.
        if (isOverlayActive()) {
            return;
        }
        PollChatView pollChatView = new PollChatView(activity);
        pollChatView.setCurrentChat(ChatManager.getInstance().getChat(message.getChatUser()));
        pollChatView.setChatModel(model);
        pollChatView.setMessage(message);
        activity.pushView(pollChatView, true);
    }

    /**
     * Marks the chat archived and posts the action, unpins it, then moves it to the archive;
     * active also refreshes the chats view.
     */
    public void archiveChat(AChat chat, boolean active) {
        chat.setIsArchived(true);
        BusSingleton.INSTANCE.postAction(ServiceMessages.archiveChat(chat));

        // Pinned chats are unpinned first; channels also toggle their channel pin.
        if (ChatManager.getInstance().isPinned(chat.getId())) {
            ChatManager.getInstance().unpinChat(chat.getId());

            if (chat instanceof ChannelChat) {
                ChatManager.getInstance().togglePinChannel(chat);
            }
        }

        // Both channel and bot archive calls run for every chat type, then the chat moves to the
        // archive.
        ChatManager.getInstance().archiveChannel(chat);
        ChatManager.getInstance().archiveBot(chat);
        ChatManager.getInstance().archiveChat(chat);

        if (active) {
            ChatManager.getInstance().refreshChatsView();
        }
        String contact = CommonUtils.normalizeContact(chat.getId());
        if (!contact.isEmpty()) {

            String phoneNumber = "N/A";
            String userName = "N/A";

            if (chat instanceof GroupChat) {
                phoneNumber = "N/A";
                userName = chat.getId().split("@")[0];
            } else if (chat instanceof ChannelChat) {
                phoneNumber = "N/A";
                userName = chat.getId();
            } else if (chat instanceof BotChat) {
                phoneNumber = "N/A";
                userName = chat.getId();
            } else {
                if (((Chat)chat).getContact() != null) {
                    phoneNumber = ((Chat)chat).getContact().getPhoneNumber();
                }
            }

            EventTracker.getInstance().trackEventWithChatType("CLICK_CHATS_ARCHEIVE_CHAT", phoneNumber, new String[]{userName}, MessageHelper.getChatTypeName(chat));

        }
    }

    public void openPoll(Poll poll, ChatModel model) {
        if (activity == null) {
            return;
        }
        if (isOverlayActive()) {
            return;
        }
        PollChatView pollChatView = new PollChatView(activity);
        pollChatView.setCurrentChat(ChatManager.getInstance().getChat(poll.getGroupID()));
        pollChatView.setChatModel(model);
        pollChatView.setPoll(poll);
        activity.pushView(pollChatView, true);
    }

    /**
     * Shows the view in a full-screen popup over the container and returns the view it was
     * shown over, or null if it was not shown.
     */
    public View showOverlayPopup(final View popupView, View containerView, LayoutParams params, boolean active, boolean forceShow, PopupOverlay.BackgroundDelegate callback) {
        if (popupView == null || containerView == null) {
            return null;
        }
        if (containerView.getVisibility() != View.VISIBLE) {
            return null;
        }
        CommonUtils.getDisplayMetrics();
        // Without params the view is 250dp wide and centered.
        int popupSize = CommonUtils.dpIntToPx(250);
        isActive = active;
        Context context = App.instance.getApplicationContext();
        FrameLayout popupContainer = new FrameLayout(context);
        popupContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        popupContainer.setBackgroundColor(ThemeHelper.getColorId("player_overlay"));
        popupContainer.addView(popupView);
        // Taps on the dimmed container go to dismissPopup, which ignores them when active is true.
        popupContainer.setOnClickListener(v -> dismissPopup(active, callback, v));
        if (params != null) {
            popupView.setLayoutParams(params);
        } else {
            LayoutParams layDefault = new LayoutParams(popupSize, LayoutParams.WRAP_CONTENT);
            layDefault.gravity = Gravity.CENTER;
            popupView.setLayoutParams(layDefault);
        }
        popupWindow = new PopupWindow(popupContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        View parentView = null;
        // forceShow anchors to the container. Otherwise the container's context must be a
        // BaseActivity: a visible one anchors there, else the main activity's content layout is
        // used, and when neither applies nothing is shown and null is returned.
        if (forceShow) {
            popupWindow.showAtLocation(containerView, Gravity.CENTER, 0, 0);
            parentView = containerView;
        } else {
            if (App.instance != null && App.instance.isActivityVisible((BaseActivity) containerView.getContext())) {
                popupWindow.showAtLocation(containerView, Gravity.CENTER, 0, 0);
                parentView = containerView;
            } else if (App.instance != null && App.instance.mainActivity != null) {
                popupWindow.showAtLocation(App.instance.mainActivity.contentLayout, Gravity.CENTER, 0, 0);
                parentView = App.instance.mainActivity.contentLayout;
            }
        }
        return parentView;
    }

    public boolean isOverlayActive() {
        return popupWindow != null && popupWindow.isShowing() && isActive;
    }

    public void openWallpaperGallery() {
        WallpaperGridView settingsView = new WallpaperGridView(activity);
        settingsView.dismissNavigation();
        settingsView.listener = new GalleryView.SelectionCallback() {
            @Override
            public void onImageSelected(JSONObject data) {
                // The downloaded file of the selected path is turned into a file URI string, and that value is
                // both saved and sent with the UPDATE_WALLPAPER event so listeners get the same value.
                String result = Uri.fromFile(ServiceManager.getInstance().presenceManager.getDownloadFile(data.optString("path"))).toString();
                saveWallpaper("gallery", result);
                JSONObject dataObject = new JSONObject();
                JsonUtils.putString(dataObject, "type", "gallery");
                JsonUtils.putString(dataObject, "value", result);
                App.instance.logMissedCallEvent("Change_Wallpaper");
                NotificationHub.dispatch("UPDATE_WALLPAPER", dataObject);
                showToast(ThemeHelper.getString("wallpaper_set"));

                EventTracker.getInstance().trackEvent("SET_WALLPAPER_LIBRARY");
            }

            @Override
            public void onImagesSelected(JSONArray data) {

            }
        };
        activity.pushView(settingsView, true);
    }

    /**
     * Creates the settings view once and keeps it on the activity.
     */
    public ProfileSettingsView getSettingsView() {
        if (activity == null) {
            return null;
        }
        if (activity.profileView == null) {
            activity.profileView = new ProfileSettingsView(activity);
        }
        return activity.profileView;
    }

    /**
     * followers carries the role from openChatView: 0 to 3 marks the channel joined, and anything
     * else, including -1, not joined. The cached channel's mute state is copied when it is muted.
     */
    protected ChatView openChannelChat(Object chat, String chatId, String chatName, int followers, ChatView.CloseDelegate closeDelegate) {
        if (activity == null) {
            return null;
        }
        ChannelChatView chatView = new ChannelChatView(activity);
        chatView.mCloseDelegate = closeDelegate;

        ETNotificationManager.INSTANCE.removeMessageNotification(chatId);

        if (chat instanceof ChannelChat) {
            ChannelChat channelChat = ((ChannelChat) chat);
            Channel channel = channelChat.getChannel();
            if (channel != null) {
                if (followers >= 0 && followers <= 3) {
                    channel.setIsJoined(1);
                } else {
                    channel.setIsJoined(0);
                }
            }

            Channel dbChannel = ServiceManager.getInstance().channelManager.getCachedChannel(chatId);
            if (dbChannel != null) {
                Logger2.debug("CHANNELS_TAG", "openChannelChat:channelName:" + dbChannel.getName());

                if (dbChannel.isMuted() == 1) {
                    channelChat.setMute(true);
                }
            }

        }

        chatView.setChat((AChat) chat);

        Logger2.debug("CHANNELS_TAG", "openChannelChat:calling prepareForMessages");
        chatView.prepareForMessages();

        activity.pushView(chatView, true);
        // The view is kept in chatView for sendMessagesToContacts.
        this.chatView = chatView;
        EventTracker.getInstance().trackEventWithParams("CLICK_CHATS_OPEN_CHANNEL", new String[]{chatId});
        return this.chatView;
    }

    /**
     * Opens custom view with data in JSON
     */
    public void showDataView(final JSONObject data, String type) {
        // The data is set after the page is pushed.
        if (activity == null) {
            return;
        }
        BaseWebPage page = new BaseWebPage(activity);
        page.setSource(type);
        activity.pushView(page, true);
        page.setData(data);
    }

    /**
     * Passes mediaType as the caption, data as the local path, existing as toCurrentChat and
     * isForwarding as shouldUpdateChat, and always asks to open the chat.
     */
    final void forwardToContacts(final Message message, final List<Contact> contacts, final String mediaType, final String data, final boolean existing, final AChat chat, final boolean isForwarding) {
    sendToContacts(message, contacts, mediaType, data, existing, chat, isForwarding, true, null, null);
}

    public void sendMessagesWithCaption(final List<Message> messages, final List<Contact> forwardTo, String caption) {
    sendMessagesToContacts(messages, forwardTo, false, caption);
}

    public void sendMessages(final List<Message> messages, final List<Contact> forwardTo) {
        sendMessagesToContacts(messages, forwardTo, false, "");
    }

    /**
     * Moves the last shareLocation step to the UI thread.
     */
    private void postJsonResult(JSONObject responseJson, String threadId, String requestId) {

        runOnMainThread(() -> {
            sendJsonResult(responseJson, threadId);
        });
    }

    private void postSupportData(JSONObject dataObject, String eventType, String eventId) {
        runOnMainThread(() -> {
            openSupportData(dataObject, eventType);
        });
    }

    private static void openSupportData(JSONObject obj, String type) {
        getInstance().showDataView(obj, type);
    }

    private static void noOp() {
    }

    private static void hideLoader() {
        LoaderPopupView.getInstance().hide();
    }

    public MainActivity getActivity() {
        return activity;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    private void onAudioPermissionResult(boolean allow) {
        if (allow) {
            activity.openAudioPicker();
        }
    }

    /**
     * Only tablets get the sheet window's width set, at full height.
     */
    private void onBottomSheetShown(BaseView view, int width, DialogInterface dialogInterface) {
        if (view.isTablet()) {
            bottomSheet.getWindow().setLayout(width, LayoutParams.MATCH_PARENT);
        }
    }

    private static void pushMessageToView(ChatView chatView, ChatModel chatModel, Message message) {
        if (chatView != null) {
            chatView.pushMessage(chatModel.mChat, message, false);
        }
    }

    private static void startTaskManager() {
        ServiceManager.getInstance().taskManager.start();
    }

    /**
     * These three helpers each remove whatever builder popup holds at the time they run.
     */
    private void removeCurrentPopup() {
        PopupOverlay.getInstance().removePopup(popup);
    }

    private void closeCurrentPopup() {
        PopupOverlay.getInstance().removePopup(popup);
    }

    private void hideCurrentPopup() {
        PopupOverlay.getInstance().removePopup(popup);
    }

    private static void removePopupItem(PopupFactory.PopupBuilder item) {
        PopupOverlay.getInstance().removePopup(item);
    }

    private static void closePopupItem(PopupFactory.PopupBuilder item) {
        PopupOverlay.getInstance().removePopup(item);
    }

    private void onPendingAction(PendingAction action) {
        popup.setDismissAction(() -> action.run());
    }

    /**
     * Static bridge used by ForwardChatCallback; index is passed on as the message count and
     * mediaType as the caption.
     */
    public static void forwardNext(ChatActionController controller, Contact contact, int index, List list, String mediaType, Message[] messages,
            AtomicReference reference, AChat chat) {
        controller.forwardMessages(contact, index, list, mediaType, messages, reference, chat);
    }

    private static void onTaskComplete(Task task) {
    }

    /**
     * The payload must be a String path or null.
     */
    private static void onPermissionRequestResult(Object result) {
        PermissionsManager.getInstance().requestGalleryForPath(result == null ? null : (String) result);
    }

    public void shareMessageTo(final Message message, final List<Contact> forwardTo) {
        shareMessage(message, forwardTo, "");
    }

    /**
     * openChat, openChatWithDelegate and openChatWithOptions all end in openChatView; auto becomes
     * its resetChat flag and the source is null.
     */
    public void openChat(Object chat) {
        openChatWithOptions(chat, null, false);
    }

    public ChatView openChatWithDelegate(Object chat, ChatView.CloseDelegate closeDelegate) {
        return openChatWithOptions(chat, closeDelegate, false);
    }

    public ChatView openChatWithOptions(Object chat, ChatView.CloseDelegate closeDelegate, boolean auto) {
        return openChatView(chat, closeDelegate, auto, null);
    }

    public void toggleChatViewOn() {
        toggleChatView(true);
    }

    public void showNotEnoughCredit(String credit, String msgForCredit, PopupFactory.PopupListener2 listener) {
        showNotEnoughCreditPopup(credit, msgForCredit, listener, null);
    }

    public void showNotEnoughCredit(String credit, String msgForCredit) {
        showNotEnoughCredit(credit, msgForCredit, null);
    }

    public PopupFactory.PopupItem showPopupWithButtons(String message, String buttonTextYes, String buttonTextNo, PopupFactory.PopupListener2 listener) {
        return showPopupDialog(message, null, buttonTextYes, buttonTextNo, listener);
    }

    /**
     * A single OKAY button with no listener.
     */
    public PopupFactory.PopupItem showOkPopup(String message) {
        return showPopupWithButtons(message, ThemeHelper.getString("okay").toUpperCase(), null, null);
    }

    public void showContinuePopup(String title, String message, PopupFactory.PopupListener2 listener) {
        showPopup(title, message, ThemeHelper.getString("cancel"), ThemeHelper.getString("continue").toUpperCase(), listener);
    }

    public void startCamera(ChatActionController.JsonResultCallback listener, boolean useFrontCamera, boolean showBack, String chatId, boolean isGroup) {
        requestCamera(listener, useFrontCamera, showBack, chatId, isGroup, 0, 0);
    }

    /**
     * Microphone permission is asked only after phone state is granted; a refusal stops the chain.
     */
    public void requestPhoneStatePermission(Object data, boolean initial, PopupFactory.PopupListener2 listener) {
        PermissionsManager.getInstance().requestPhoneStateDefault(activity, data, initial, new PermissionCallback() {
            @Override
            public void onResult(boolean isSupported) {
                if (isSupported) {
                    requestRecordAudioPermission(data, initial, listener);
                }
            }
        });
    }

    /**
     * From TOGGLE_BLOCK_CONTACT: the action popup with default texts and no secondary option.
     */
    protected void showBlockDialog(Object chat) {
        showBlockContactDialog(chat, false, null, null, null, false);
    }

    /**
     * block chooses the centered dialog over the action popup.
     */
    public void showBlockDialogFor(Object chat, boolean block, View anchorView, String header, String message) {
        showBlockContactDialog(chat, block, anchorView, header, message, false);
    }

    public void unarchive(AChat chat) {
        unarchiveChat(chat, true);
    }

    public void openLink(String url) {
        openExternalLink(url, true);
    }

    public void setNotificationBarVisible(boolean visible) {
        showNotificationBar(visible, false);
    }

    public void closeHost(Context context) {
        runOnMainThread(()-> closeHostIfNeeded(context));
    }

    /**
     * Opens the crop screen for the image without a fixed size
     */
    public void cropImage(Uri imageUri, ImageCropView.CropFor cropFor, GalleryView.SelectionCallback callback) {
        showImageCrop(imageUri, cropFor, 0, 0, callback);
    }

    public void editImage(Uri imageUri, ImageCropView.CropFor cropFor, app.editor.ImageEditView.EditorCallback callback) {
        showImageCropper(imageUri, cropFor, 0, 0, callback);
    }

    public void showConfirm(String title, String message, String action, PopupFactory.PopupListener2 listener) {
        showConfirmPopup(title, message, action, true, listener);
    }

    public void showConfirmMessage(String title, String message) {
        showConfirm(title, message, "", null);
    }

    /**
     * Needs startSession to have created the dialog first.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    public boolean confirmDeleteGroup(ChatModel chatModel, Context context, View v) {
        return showDeleteGroupDialog(chatModel, context, v, false, null);
    }

    public BottomSheetDialog getBottomSheet() {
        return bottomSheet;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isLaunching() {
        return activity != null && activity.callLaunched;
    }

    /**
     * Reports the session flag busy, not the send-queue guard isBusy.
     */
    public boolean isBusy() {
        return busy;
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    public void requestContacts(PopupFactory.PopupListener2 listener) {
        requestContactsPermission(false, listener);
    }

    public void onContactSelected(Contact contact, String phone) {

    }

    public boolean isLoggedIn() {
        return Core.INSTANCE.isLoggedIn();
    }

    public void requestAllChats() {
        BusSingleton.INSTANCE.postAction(ServiceMessages.getAllChats());
    }

    public boolean isTabBarVisible() {
        return activity != null && !activity.tabBar.isHidden();
    }

    public boolean isAndroid10OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public boolean isAppVisible() {
        return App.instance.isAppVisible();
    }

    public void archive(AChat chat) {
        archiveChat(chat, true);
    }

    public void showGoServices(JSONObject data) {
        showGoServicesView(data, null);
    }

    public void showInfoMessage(String message) {
        showOkPopup(message);
    }

    public ChatModel.MessageType getMessageType(String path) {
        // Only the first element of the resolved pair is returned.
        return resolveMessageType(path).first;
    }

    /**
     * The invitation's $link is replaced by a line break followed by the app link.
     */
    public void shareInvite(String data) {
        invite(data, ThemeHelper.getString("invitation_message").replace("$link", System.lineSeparator() + ThemeHelper.gochatLinkUrl));
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void setChatModel(ChatModel chatModel) {
        this.chatModel = chatModel;
    }

    public void refreshMainViewLater() {
        runOnMainThread(() -> refreshMain());
    }

    public void scheduleRefresh() {
        runOnMainThread(() -> requestAllChats());
    }

    /**
     * Shows the view in a popup over the container
     */
    public void showOverlayView(View popup, View containerView, FrameLayout.LayoutParams params) {
        showOverlay(popup, containerView, params, false);
    }

    /**
     * Shows the view in a popup over the container
     */
    public View showOverlay(View popup, View containerView, FrameLayout.LayoutParams params, boolean active) {
        return showOverlayPopup(popup, containerView, params, active, false, null);
    }

    /**
     * Shows the popup item over the container
     */
    public void showPopupItem(PopupFactory.PopupItem popup, View containerView) {
        showOverlay(popup, containerView, null, false);
    }
}
