package com.ixnenex.octochat.activites;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import analytics.EventTracker;
import app.callback.CompletionCallback;
import app.config.ThemeHelper;
import editor.ImageEditView;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.image.HttpClient;
import app.image.RequestHandle;
import json.DateUtils;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.listener.LifecycleListener;
import app.listener.MessagePairListener;
import app.listener.UriListener;
import app.util.ChannelMessageMapper;
import app.util.CommonUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.core.utils.ScalingUtilities;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.RewardEngine.HelperPopupView;
import com.ixnenex.octochat.views.RewardEngine.RewardDetailView;
import com.ixnenex.octochat.views.RewardEngine.RewardHelpView;
import com.ixnenex.octochat.views.RewardEngine.RewardHomeView;
import com.ixnenex.octochat.views.RewardEngine.RewardPopup;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.common.PosterSheetView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.GsonProvider;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;
import com.ixnenex.utils.TimeUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton-style controller that turns chat, channel, bot, reward and wallpaper actions into
 * views, popups, bottom sheets and outgoing intents on the attached MainActivity. Most entry
 * points return early when activity is null, so calls after release() do nothing instead of
 * crashing.
 */
public class ChatActionController {
    private static ChatActionController instance;
    private final List<Pair<Message, Author>> messagePairs = new ArrayList<>();
    private final List<Pair<AMessage, Author>> aMessagePairs = new ArrayList<>();
    protected static String[] wallpaperOptions =
            new String[]{"wallpaper_library", "gallery", "solid_color", "default", "no_wallpaper"};
    MainActivity activity;
    public AChat currentChat;
    private ChatModel chatModel;
    private Handler handler;

    private PopupWindow popupWindow;
    private final Runnable backgroundRunnable;
    private String corruptionReason;
    private boolean idMatches;
    private BottomSheetDialog bottomSheet;
    String pendingText;
    PopupFactory.Popup popup;
    ChatProfileView profileView;
    protected boolean isActive;
    protected boolean paused;
    boolean contactsVisible = false;

    /**
     * Shows reward details in the shared bottom sheet; only the close callback does anything, and
     * it dismisses that sheet.
     */
    public void showRewardDialog(JSONObject rewardData, boolean animated) {
        RewardDetailView view = new RewardDetailView(activity);
        view.setData(rewardData);
        view.setDelegate(new LifecycleListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onClose() {
                dismissBottomSheet();
            }

            @Override
            public void onStart() {
            }
        });
        showBottomSheet(view, null, animated);
    }

    /**
     * Pushes an image editor onto the navigator. The target size is applied only when both
     * dimensions are positive, so passing 0 for either keeps the editor's own default size.
     */
    public void showImageCropper(Uri filePath, ImageCropView.CropFor cropFor, int targetWidth, int targetHeight, ImageEditView.EditorCallback delegate) {
        ImageEditView cameraView = new ImageEditView(activity);
        cameraView.cropFor = cropFor;
        if (targetWidth > 0 && targetHeight > 0) {
            cameraView.setTargetSize(targetWidth, targetHeight);
        }
        // prepare() runs before loadImage so the editor is configured with cropFor and the target
        // size before the image arrives.
        cameraView.prepare();
        cameraView.loadImage(filePath, delegate);
        activity.navigator.pushView(cameraView, true);
    }

    /**
     * Builds a shortened share link for a news-style item and opens the system share chooser once
     * the shortener replies.
     */
    public void shareNewsItem(JSONObject data, String action) {
        String link = "";
        // Later keys win: "url" overrides "deeplink", which overrides "link". If none is present
        // the link stays empty.
        if (data.has("link")) {
            link = data.optString("link");
        }
        if (data.has("deeplink")) {
            link = data.optString("deeplink");
        }
        if (data.has("url")) {
            link = data.optString("url");
        }

        // This check comes after the link fields are read, so a null data object still throws here
        // rather than returning quietly.
        if (activity == null) {
            return;
        }

        String deeplinkUrl = ApiUrls.getDeeplinkUrl();
        String url;
        try {
            URI uri = new URI(deeplinkUrl);
            url = uri.getAuthority();
        } catch (URISyntaxException e) {
            DebugLog.logError(e);
            url = deeplinkUrl;
        }

        String id = data.optString("id");
        // Football items rewrite the base path from /deeplink/ to /d/ and append
        // football/news/<id>. Other actions become <base><action>/<id>, but only when both action
        // and id are non-empty; otherwise the link taken from data is kept.
        if (action.equals("go_football")) {
            link = deeplinkUrl.replace("/deeplink/", "/d/");
            link = link.concat("football/news/" + id);
        } else if (!action.isEmpty() && !id.isEmpty()) {
            link = deeplinkUrl.concat(action + "/" + id);
        }
        // The share analytics event fires only for news items that have a non-empty category
        // array, and it reports the first category with the final link.
        if (action.equalsIgnoreCase("news")) {
            JSONArray categories = data.optJSONArray("category");
            if (categories != null && categories.length() > 0) {
                String subcategory_id = categories.optString(0);
                EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_NEWS_SUBCATEGORY_ID_SHARE", new String[]{subcategory_id, link});
            }
        }

        String arabicLink;

        // In right-to-left locales, stickers, games and calendar links get "?lang=ar" appended.
        // This assumes the link has no query string yet.
        if (App.instance.isRtl() && (action.equalsIgnoreCase("stickers") || action.equalsIgnoreCase("games") || action.equalsIgnoreCase("calendar"))) {
            arabicLink = link.concat("?lang=ar");
            link = arabicLink;
        }

        // The returned string is discarded.
        ThemeHelper.getString("shared_by_gochat");
        String shareUrl = ApiUrls.getShortenUrl();

        JSONObject postData = new JSONObject();
        JsonUtils.putString(postData, "url", link);
        JsonUtils.putString(postData, "secret", "YOUR_SHORTENER_SECRET");
        String finalLink = link;
        String finallinkAddress = url;
        // The callback runs only after the shortener answers. It returns silently on an empty
        // body, unparsable JSON or a missing "path", so no share sheet appears in those cases.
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

                String urlStr = resp.optString("path");
                if (urlStr.isEmpty()) return;

                String prePath = ApiUrls.getAppBaseUrl();
                String generatedUrl = prePath + "/" + urlStr;

                String invitationMessage = ThemeHelper.getString("invitation_message");
                String link = ThemeHelper.gochatLinkUrl;
                // The "$link" placeholder in the invitation text is replaced with a line break
                // followed by the app link.
                invitationMessage = invitationMessage.replace("$link", System.lineSeparator() + link);
                String text = String.format("%s\n\n%s", generatedUrl, invitationMessage);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                // The unshortened link and its authority go into the intent as extras only when
                // they are non-empty, so receivers must allow either to be absent.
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
     * Adds the listener to the activity's list only once, creating the list lazily; adding the
     * same listener again is a no-op.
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
     * Opens the system contact for userId in edit mode (request 11) or view mode (request 12). The
     * callback is stored on the activity first so the result handler can find it.
     */
    public void openContact(String userId, boolean edit, UriListener callback) {
        if (activity == null) {
            return;
        }

        activity.filePickCallback = callback;
        String cleanID = Core.INSTANCE.getUsernameWithPhoneNumber(userId);
        String contactName = ChatContactManager.getInstance().getDisplayName(userId, cleanID);

        if (edit) {
            String contactId = lookupContactId(activity, userId, contactName);
            // With no matching device contact, nothing is launched, and the stored callback is
            // never invoked.
            if (contactId == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_EDIT);
            // This extra asks the contacts app to close after saving, so the user returns here
            // instead of staying in the contacts app.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
            intent.setData(contactUri);
            getInstance().startMainActivityForResult(intent, 11);
        } else {
            String contactId = lookupContactId(activity, userId, contactName);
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
     * The currentChat parameter is not used; the whole chat list is reloaded whenever the chats
     * view exists.
     */
    public void observeChatList(AChat currentChat) {
        if (activity != null && activity.chatsView != null) {
            ChatManager.getInstance().loadChats(this::showChatList);
        }
    }

    /**
     * Shows a centred failure popup with 16dp side margins. It is anchored to the bottom sheet's
     * window while that sheet is showing, so it is not hidden behind it.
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

        MainActivity activity1 = App.instance.mainActivity;
        View currentScreenView = activity1.currentScreenView();
        View viewFor = currentScreenView;
        if (bottomSheet != null && bottomSheet.isShowing()) {
            viewFor = bottomSheet.getWindow().getDecorView();
        }
        // The listener is attached after the popup is shown, so it must be installed before any
        // user interaction can reach it.
        showOverlayPopup(popupTextView, viewFor, params, false, bottomSheet != null, () -> onOverlayDismissed());
        popupTextView.setDismissListener(new PopupFactory.PopupDismissListener() {
            @Override
            public void onAction(PopupFactory.PopupTextView popupTextView) {
                dismissPopupWindow();
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    dismissBottomSheet();
                }
                showRedeemDialog(null, null);
            }

            @Override
            public void onClose() {
                dismissPopupWindow();
            }
        });
    }

    /**
     * Wraps a single message so it goes through the same path as a batch share.
     */
    public void shareMessage(Message message, List<Contact> contacts, String comment) {
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        shareMessages(messages, contacts, comment);
    }

    /**
     * Titled mode builds a custom list in which "cancel" is drawn in the accent colour. Untitled
     * mode uses the standard options popup with wallpaperOptions. Both modes dispatch the same
     * keys, so any new option must be added to both switches and to both key lists.
     */
    protected void showWallpaperOptions(boolean withTitle) {
        if (withTitle) {
            PopupFactory.Popup optionsPopup = PopupFactory.createPopup(activity);
            JSONArray options = new JSONArray();
            String[] keys = new String[]{"wallpaper_library", "gallery", "solid_color", "default", "no_wallpaper", "cancel"};
            int titleColor = ThemeHelper.getColorId("navigation_title");
            int separatorTopColor = ThemeHelper.getColorId("separator_top");

            for (String key : keys) {
                JSONObject obj = new JSONObject();
                String title = ThemeHelper.getString(key);
                int color;

                if (key.equalsIgnoreCase("cancel")) {
                    color = ThemeHelper.getColorId("gochat_blue");
                } else {
                    color = titleColor;
                }

                JsonUtils.putString(obj, "key", key);
                JsonUtils.putString(obj, "id", key);
                JsonUtils.putString(obj, "title", title);
                JsonUtils.putInt(obj, "color", color);
                JsonUtils.putInt(obj, "separator_color", separatorTopColor);
                options.put(obj);
            }

            MessageOptionsView listView = new MessageOptionsView(activity);
            listView.setDataSource(options);
            // The popup is dismissed before the action runs. A null key, or an unmatched key such
            // as "cancel", just closes it.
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
                        applyDefaultWallpaper();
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
                                                    applyDefaultWallpaper();
                                                    break;
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onDismiss(PopupFactory.PopupButton button) {
                                }
                            })
                            .setOptions(wallpaperOptions)
                            .build()
            );
        }
    }

    /**
     * Clears both the activity reference and the shared instance, so later calls on this object
     * take their null-activity early returns.
     */
    public void release() {
        activity = null;
        instance = null;
    }

    /**
     * A missing channel or id is reported through doneBlock with error code -1, and completion is
     * never called in that case. The loader shows only when withNewCategory is true and is left
     * for the result listener to hide.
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
        ServiceManager.getInstance().syncManager.subscribe(id, new SubscribeResultListener(this, id, object, completion, doneBlock));
    }

    public void shareBot(Bot object) {
        // The literal text "null" is treated as a missing link, the same as null or empty; nothing
        // is shared then.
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
        // API 26 and above also pass a channel id extra, set here to the app's uid. Older versions
        // get only the package name.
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
        // Owners and admins get different share wording from ordinary members. The raw link is
        // turned into a full URL before it is appended.
        String text = ThemeHelper.getString(object.isAdminOrOwner() ? "owner_share_channel_message" : "share_channel_message");

        text += "\n\n" + ServiceManager.getInstance().syncManager.buildChannelLink(object.getLink());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra("channelId", object.getId());
        sendIntent.putExtra("isChannel", true);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, ThemeHelper.getString("share_channel")));
    }

    /**
     * Starts an unsubscribe call for the channel, passing its join and welcome message keys to the
     * result listener. With no usable channel, completion receives null immediately and no loader
     * is shown.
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

            ServiceManager.getInstance().syncManager.unsubscribe(id, new UnsubscribeResultListener(this, id, channel, joinKey, welcomeKey, completion));
        } else if (completion != null) {
            completion.onJsonObject(null);
        }
    }

    /**
     * Title and asset list are set only when present, so the view keeps its defaults otherwise.
     * isCancelable is passed as the third showBottomSheet argument, which showRewardDialog fills
     * with its animated flag.
     */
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
                dismissBottomSheet();
            }
        });

        showBottomSheet(view, null, isCancelable);
    }

    public void loadChatList() {
        if (activity == null || activity.chatsView == null) return;
        ChatManager.getInstance().loadChats(this::reloadChatList);
    }

    /**
     * Uses cached id, key and IV only when all three are non-empty; otherwise it fetches them.
     * Values from the server are saved one by one, skipping empty ones. Encryption then uses the
     * fetched values, even empty ones, not the cached ones. A fetch that fails or returns a
     * non-zero status never calls completion.
     */
    public void loadEncryptionKeys(RequestHandle.ResponseListener completion) {
        AppPreferences sharePrefs = AppPreferences.shared;
        String userExternalId = sharePrefs.getJsonString("USER_EXTERNAL_ID");
        String key = sharePrefs.getJsonString("USER_ENCRYPTION_KEY");
        String iv = sharePrefs.getJsonString("USER_IV_KEY");

        if (userExternalId == null || userExternalId.isEmpty() || key == null || key.isEmpty() || iv == null || iv.isEmpty()) {
            ServiceManager.getInstance().chatManager.fetchEncryptionKeys(new JsonObjectListener() {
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
            // The notice is marked as sent by the current user and not deleted, so it appears
            // among the user's own messages.
            message.setIsSender(Boolean.TRUE);
            message.setIsDeleted(Boolean.FALSE);
            message.setGroupChatSender(core.getCurrentJid());
            Date date = DateUtils.parse(chat.getChatCreationDate(), "yyyy-MM-dd HH:mm:ss");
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
            runOnMainThread(() -> activity.chatsView.refreshState(state));
        }
    }

    public void showRewardHelp(boolean isCancelable, JSONObject helpData) {
        RewardHelpView view = new RewardHelpView(activity);
        view.setData(helpData);
        view.setMRewardHelpDelegate(new RewardHelpView.Delegate() {
            @Override
            public void onClose() {
                dismissBottomSheet();
            }
        });
        showBottomSheet(view, null, isCancelable);
    }

    /**
     * If a RewardHomeView is already on the stack, it is brought to front and given the new code
     * instead of pushing a duplicate. source is not used.
     */
    public void showRedeemDialog(String source, String code) {
        NavigationView navigator = activity.navigator;
        if (navigator != null) {
            BaseView existingView = navigator.findView(RewardHomeView.class);
            if (existingView != null) {
                activity.navigator.bringToFront(existingView, false);
                ((RewardHomeView) existingView).setCode(code);
                return;
            }
        }
        RewardHomeView rewardView = new RewardHomeView(activity);
        rewardView.setCode(code);
        pushView(rewardView, true);
    }

    public void postChatList(List<AChat> chats) {
        if (activity != null && activity.chatsView != null) {
            runOnMainThread(() -> updateChats(chats));
        }
    }

    /**
     * In inline mode the reward shows as an overlay, above the bottom sheet when one is visible.
     * Otherwise it goes into a shared popup field that is reset and refilled each time, so only
     * one non-inline reward popup exists at a time.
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
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.gravity = Gravity.CENTER;
        rewardPopup.setCloseAction(() -> handleDialogResult(inline, completion));
        if (inline) {
            View view = App.instance.mainActivity.currentScreenView();
            Dialog dialog = bottomSheet;
            showOverlayPopup(rewardPopup, dialog != null && dialog.isShowing() ? bottomSheet.getWindow().getDecorView() : view,
                    params, false, bottomSheet != null, () -> handleDialogDismissResult(dismissParent, completion));
        } else {
            popup.reset();
            popup.addContent(rewardPopup, 0, 1, -2);
            popup.setOnDismissListener(() -> onRewardPopupDismissed());
            PopupOverlay.getInstance().showAttachment(popup.getView());
            PopupOverlay.getInstance().setBackgroundDelegate(() -> onRewardBackgroundTapped(completion));
        }
    }

    public Bitmap loadScaledBitmap(String path) {
        Bitmap bitmap;
        try {
            // Scales to fit within 540x960. After an OutOfMemoryError the fallback decodes at half
            // size without scaling. The result is then rotated from the file's orientation data,
            // keeping the unrotated bitmap if rotation yields null.
            bitmap = ScalingUtilities.createScaledBitmap(BitmapFactory.decodeFile(path), 540, 960, ScalingUtilities.ScalingLogic.FIT);
        } catch (OutOfMemoryError e) {
            // Retry at half resolution when the full image does not fit in memory.
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (Exception e2) {
                Logger.error(e2);
                bitmap = null;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
            bitmap = null;
        }
        if (bitmap != null) {
            Bitmap oriented = CommonUtils.fixOrientation(bitmap, Uri.parse(path));
            return oriented != null ? oriented : bitmap;
        }
        return null;
    }

    public void updateNavigationBadge(String key, int count) {
        MainActivity mainActivity = activity;
        if (mainActivity != null) {
            NavigationView navigator = mainActivity.navigator;
            if (navigator != null) {
                navigator.setBadge(key, count);
            }
        }
    }

    public void sendSms(String phoneNumber, String body) {
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + phoneNumber));
            intent.putExtra("sms_body", body);
            // SMS is launched only when some app can handle smsto; otherwise the call does nothing
            // rather than throwing.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }
}
