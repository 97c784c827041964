/*
 * Shows one image, GIF, video or sticker message in a chat row and runs its upload and download
 * through overlay controls drawn on top of the image. setMessage picks the image source and the
 * starting control state from the message record. The show* methods switch between a download
 * button, a progress ring, an uploading overlay, a retry button and a GIF button, each hiding the
 * others. Transfer events arrive through the SyncCallback methods and the verification listener.
 * They are filtered by the bound message id, moved to the main thread, and end in
 * handleDownloadResult or handleTransferError. currentSource remembers what was last given to the
 * image loader so that repeated binds skip reloading.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.UnsentChannelMessage;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;
import com.ixnenex.octochat.core.components.GifButton;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.ProgressOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.model.Message;

import app.image.ImageLoader;
import app.call2.FileDownloader;
import app.call2.MediaTransfer;
import app.callback.CompletionCallback;
import app.callback.SyncCallback;
import app.chat.send.ChatController;
import app.channel.ChannelMessageSender;
import app.mention.MentionInfo;
import app.mention.MentionSpan;
import app.config.ThemeHelper;
import app.event.CoreResult;
import app.event.DownloadResult;
import app.event.ErrorResponse;
import app.event.TransferError;
import app.json.JsonUtils;
import app.contacts3.DatabaseHub;
import app.listener.OutcomeListener;
import app.listener.PermissionCallback;
import app.listener.VerificationListener;
import app.events2.NotificationHub;
import app.util.Logger2;
import ui.loader.ProgressRingView;

import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.StringHelper;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * Implements SyncCallback so the cell itself can be passed to
 * Core.INSTANCE.addUploadProgressDelegate, ChatController.addListener and
 * ChatController.downloadMedia, and receive the upload and transfer callbacks defined at the end
 * of the class.
 */
public class ChatMediaCell extends ChatCellBase implements MentionSpan.OnMentionClickListener, SyncCallback {

    protected static final String TAG = ChatMediaCell.class.getSimpleName();

    protected ImageView imageView;
    protected IconButton downloadButton;
    protected IconButton uploadButton;
    protected ProgressRingView progressRing;
    protected ProgressOverlay progressOverlay;
    protected FrameLayout overlayFrame;
    protected GifButton gifButton;
    protected ImageView cameraIcon;
    protected MessageBubbleCell bubbleCell;
    /**
     * Path or URL last handed to the image loader for imageView. Loads are skipped when the new
     * source equals it. It is cleared when the bound id is in the blocked-user set, which forces
     * the next load.
     */
    protected String currentSource;
    /**
     * Channel file URL for which the placeholder image was last requested; only the channel branch
     * of setMessage reads and writes it.
     */
    protected String placeholderUrl;

    public ChatMediaCell(@NonNull Context context) {
        super(context);
    }

    /**
     * Every transfer failure is handled the same way, since the TransferError contents are never
     * read. The message leaves ChatManager's pending set, so a later bind will not restore a
     * progress ring, and the cell returns to the download-button state.
     */
    protected void handleTransferError(TransferError transferError) {
        if (message != null) {
            ChatManager.getInstance().removePendingMessageById(message.getMid());
        }
        showIdleState();
    }


    /**
     * Shared endpoint for the verification listener, onCountChanged and onNameChanged. Events for
     * any message other than the one bound to this cell are ignored.
     */
    protected void handleDownloadResult(DownloadResult downloadResult) {
        if (downloadResult == null) {
            return;
        }

        String eventMessageId = downloadResult.getMessageId();
        // Ids come from the chat wrapper when present, otherwise from the database record, which
        // matches how getCurrentMessageId resolves them.
        String currentMessageId = getCurrentMessageId();

        if (eventMessageId != null && eventMessageId.equals(currentMessageId)) {
            int percent = downloadResult.getProgress();
            String localPath = downloadResult.getLocalPath();

            // In-progress case: no local path yet, and a percent that is neither -1 nor 100 or
            // more. For example, percent 42 with a null path moves the ring to 42. A non-null
            // path, percent 100 or percent -1 all take the completion branch.
            if (localPath == null && percent != -1 && percent < 100) {
                // Progress events may come from a transfer thread, so the ring update is posted to
                // the main thread.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressRing.isHidden()) {
                            showProgressView();
                        }
                        progressRing.setProgress(percent);
                    }
                });
            } else {
                // Completion: the ring is set to the final percent, then showLoadingState hides
                // every control and removes the dimming, leaving the bare image.
                if (progressRing.isHidden())
                    showProgressView();
                progressRing.setProgress(percent);

                showLoadingState();

                // Removing the pending entry stops setMessage from calling restoreProgress and
                // reattaching the verification listener on the next bind.
                if (chatMessage != null)
                    ChatManager.getInstance().removePendingMessageById(chatMessage.getId());
                else if (message != null)
                    ChatManager.getInstance().removePendingMessageById(message.getMid());

                // applyDownloadedFile returns at once when the result has no local path, for
                // example on a -1 event that carries no file.
                applyDownloadedFile(downloadResult);

                if (message != null) {
                    String messageId = message.getMid();
                    String fromId = message.getChatUser();
                    // Marks the message "seen" with the chat user as sender. Only on success is
                    // the local status set to "S"; errors are ignored.
                    ChatController.getInstance().updateMessageStatus(fromId, messageId, "seen", new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            message.setStatus("S");
                        }

                        @Override
                        public void onError(int error) {

                        }
                    });
                }
                PermissionsManager.getInstance().readAppActivity();
            }
        }
    }

    /**
     * Registers the downloaded file with the gallery under the chat user, stores the path on the
     * bound record, and posts the image swap to the main thread. Nothing happens when the path is
     * null or no record is bound.
     */
    protected void applyDownloadedFile(DownloadResult downloadResult) {
        String is;
        is = downloadResult.getLocalPath();

        if (is == null) {
            return;
        }

        if (message != null) {
            PermissionsManager.getInstance().addImageToGalleryDefault(is, message.getChatUser());
            message.setLocalPath(is);
            // A separate local is kept for the lambda, which needs an effectively final variable.
            String finalIs = is;
            postToMainThread(() -> updateLocalPath(downloadResult, finalIs));
        }
    }


    /**
     * The wrapper's id wins over the database mid. The result is null when the cell is unbound,
     * and callers then match nothing.
     */
    protected String getCurrentMessageId() {
        if (chatMessage != null) {
            return chatMessage.getId();
        } else if (message != null) {
            return message.getMid();
        }
        return null;
    }


    /**
     * Sizes and places every child view. It runs from initContext and again from setMessage,
     * because sticker and non-sticker messages need different heights. The image square is
     * maxMediaWidth minus 24, converted from dp to px.
     */
    protected void applyLayoutParams() {
        int buttonSize = dpToPx(50);
        int iconSize = dpToPx(24);
        int cameraIconSize = dpToPx(24);
        int mediaSize = dpToPx(ETChatIncomingMessage.maxMediaWidth - 24);

        // With no message bound, as when called from initContext, the non-sticker layout is used.
        boolean isSticker = message != null && "sticker".equalsIgnoreCase(message.getMsgType());

        FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(mediaSize, mediaSize);
        int containerHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        // Stickers: the image fills the width at 106 dp tall, raised 26 dp from the bottom. The
        // GIF button and dimming frame use the same 106 dp height instead of matching the parent.
        if (isSticker) {
            containerHeight = dpToPx(106);

            imageLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            imageLp.height = containerHeight;

            imageLp.gravity = Gravity.BOTTOM;
            imageLp.bottomMargin = dpToPx(26);
        } else {
            imageLp.gravity = Gravity.BOTTOM;
        }
        imageView.setLayoutParams(imageLp);

        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
        gifButton.setLayoutParams(overlayLp);
        gifButton.setSize(buttonSize);

        FrameLayout.LayoutParams transLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
        overlayFrame.setLayoutParams(transLp);

        FrameLayout.LayoutParams downloadLp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        downloadLp.gravity = Gravity.CENTER;
        downloadButton.setLayoutParams(downloadLp);
        downloadButton.setIconSize(iconSize, iconSize, Gravity.CENTER);

        FrameLayout.LayoutParams overlayImgLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overlayImgLp.gravity = Gravity.CENTER;
        progressOverlay.setLayoutParams(overlayImgLp);

        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(dpToPx(60), dpToPx(60));
        progressLp.gravity = Gravity.CENTER;
        progressRing.setLayoutParams(progressLp);

        FrameLayout.LayoutParams cameraLp = new FrameLayout.LayoutParams(cameraIconSize, cameraIconSize);
        cameraLp.gravity = Gravity.BOTTOM | Gravity.START;
        cameraLp.leftMargin = dpToPx(5);
        cameraIcon.setLayoutParams(cameraLp);

        // The retry button is twice as wide as the other buttons so the localized "retry_en" label
        // fits beside its icon.
        FrameLayout.LayoutParams uploadLp = new FrameLayout.LayoutParams(buttonSize * 2, buttonSize);
        uploadLp.gravity = Gravity.CENTER;
        uploadButton.setLayoutParams(uploadLp);
        uploadButton.setIconAndText(buttonSize * 2, iconSize, 0, localize("retry_en"));

        // The bubble sits at the bottom end with a 5 dp end margin and half that pixel value,
        // rounded down by integer division, as its bottom margin.
        int rightMarginPx = dpToPx(5);
        FrameLayout.LayoutParams container = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.gravity = Gravity.BOTTOM | Gravity.END;
        container.setMarginEnd(rightMarginPx);
        container.bottomMargin = rightMarginPx / 2;
        bubbleCell.setLayoutParams(container);
        bubbleCell.setPaddingRelative(dpToPx(8), 0, 0, 0);
    }

    /**
     * Attached through ChatManager.putMediaCallback when setMessage finds a pending download.
     * Verified DownloadResults go to handleDownloadResult and TransferErrors go to
     * handleTransferError. A verified result of any other type is dropped.
     */
    protected VerificationListener verificationListener = new VerificationListener() {
        @Override
        public void onVerified(boolean verified, CoreResult result, TransferError error) {
            if (verified) {
                if (result instanceof DownloadResult) {
                    DownloadResult downloadResult = (DownloadResult) result;
                    handleDownloadResult(downloadResult);
                }
            } else if (error instanceof TransferError) {
                handleTransferError(error);
            }
        }
    };


    /**
     * Retry handler behind the upload button. It needs a bound record with both a mid and a chat
     * user, and registers the cell for upload progress before sending. Channel chats send through
     * ChannelMessageSender using the open chat view's model; other chats send through
     * ChatController on a background executor.
     */
    protected void startUploadOrSend() {

        boolean isChannel = isChannelChat();

        if (message != null) {
            String id = message.getMid();
            String toUser = message.getChatUser();

            if (id != null && toUser != null) {
                Core.INSTANCE.addUploadProgressDelegate(this);

                AChat chat = ChatManager.getInstance().getChat(toUser);

                if (isChannel) {

                    UnsentChannelMessage unsentChannelMessage = DatabaseHub.channelRepository.getUnsentMessageById(id);

                    // An unsent channel record whose isUploaded value is 8 shows the too-large
                    // alert and stops before any control changes, so the retry button stays
                    // visible.
                    if (unsentChannelMessage != null && unsentChannelMessage.getIsUploaded() == 8L) {
                        App.instance.showAlertPopup(ThemeHelper.getString("the_video_is_too_large_to_be_shared"));
                        return;
                    }

                    showUploadingState();

                    // Sending needs the chat view currently held by ChatContactManager and its
                    // model; without them no send call is made.
                    if (ChatContactManager.getInstance().chatView != null) {
                        ChatModel chatModel = ChatContactManager.getInstance().chatView.getChatModel();

                        if (chatModel != null) {
                            ChannelMessageSender.getInstance().sendChannelMessage(message, chatModel, new ChannelMessageSender.SendListener() {

                                @Override
                                public void onMessageSent(String messageId) {
                                    // On success the status becomes SENT ("A" in the database
                                    // record) and the cell rebinds itself. Because the status is
                                    // no longer null or "N", the rebind takes the non-upload path
                                    // in setMessage.
                                    postToMainThread(() -> {
                                        if (chatMessage != null) {
                                            chatMessage.setStatus(AMessage.MessageStatus.SENT);
                                            if (chatMessage.getOriginalDbMessage() != null) {
                                                chatMessage.getOriginalDbMessage().setStatus("A");
                                            }
                                            setMessage(chatMessage);
                                        } else if (message != null) {
                                            message.setStatus("A");
                                            setMessage(message);
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorId, String errorMessage) {
                                    postToMainThread(() -> {
                                        showUploadButton();
                                    });
                                }

                            });
                        }
                    }
                    return;
                }

                // The same too-large guard as for channels, read here from the record's
                // isUploading value.
                if (message != null) {
                    if (message.getIsUploading() == 8) {
                        App.instance.showAlertPopup(ThemeHelper.getString("the_video_is_too_large_to_be_shared"));
                        return;
                    }
                }

                showUploadingState();

                String chatStatus = message.getStatus();

                // Only a null or "N" status leads to a send call.
                if (chatStatus == null || chatStatus.equals("N")) {

                    // The send runs on ChatActionController's executor. Both callbacks post back
                    // to the main thread: success clears the upload controls, failure shows the
                    // retry button again.
                    ChatActionController.executor.execute((Runnable) () -> ChatController.getInstance().sendMessageNoListener(message, chat, message.getMsgType(), message.getChatType(), new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            postToMainThread(() -> resetUploadView());
                        }

                        @Override
                        public void onError(int nError) {
                            postToMainThread(() -> showUploadButton());
                        }

                    }, true));
                }
            }
        }
    }

    /**
     * Retry state. progressOverlay is also removed from the layout, and showUploadingState adds it
     * back when needed.
     */
    public void showUploadButton() {
        gifButton.hide();
        downloadButton.hide();
        progressOverlay.hide();
        progressRing.hide();
        removeViewFromParent(progressOverlay);
        uploadButton.show();
    }


    /**
     * The database record's mid overrides the wrapper id when both exist. The transfer is
     * cancelled, the cell stops listening for upload progress, and both the stored record and the
     * in-memory record are flagged as cancelled.
     */
    protected void cancelUpload() {
        showUploadButton();
        String messageId = null;

        if (chatMessage != null) {
            messageId = chatMessage.getId();
        }

        if (message != null) {
            messageId = message.getMid();
        }
        if (messageId == null)
            return;

        MediaTransfer.cancelTransfer(messageId);
        Core.INSTANCE.removeUploadProgressDelegate(this);

        com.ixnenex.model.Message m = ChatActionController.getInstance().getDbMessage(messageId);
        if (m != null) {
            m.setUploadingCancelled(true);
            DatabaseHub.messageRepository.updateMessage(m);
        }

        message.setUploadingCancelled(true);

    }

    /**
     * Returning while the overlay is visible keeps repeated calls from adding it twice. The
     * overlay is created in initContext but only added to the layout here, when first shown.
     */
    public void showUploadingState() {

        if (!progressOverlay.isHidden())
            return;

        Core.INSTANCE.addUploadProgressDelegate(this);
        uploadButton.hide();
        gifButton.hide();
        downloadButton.hide();
        progressRing.hide();
        if (progressOverlay.getParent() == null)
            addView(progressOverlay);
        progressOverlay.show();
    }


    /**
     * Stops any playing GIF, hides the buttons and dims the image. An isUploading value of 6
     * switches to the uploading overlay. Any other value shows the ring, restarting from 0 only
     * when it was hidden.
     */
    protected void showProgressView() {
        Drawable d = imageView.getDrawable();
        if (d instanceof GifDrawable) {
            ((GifDrawable) d).stop();
        }
        downloadButton.hide();
        gifButton.hide();
        uploadButton.hide();
        progressOverlay.hide();
        overlayFrame.setVisibility(View.VISIBLE);

        int isUploading = 0;
        if (message != null)
            isUploading = message.getIsUploading();

        if (isUploading != 6) {

            if (!progressOverlay.isHidden())
                resetUploadView();

            if (progressRing.isHidden()) {
                progressRing.setProgress(0.0F);
                progressRing.show();
            }
        } else {
            showUploadingState();
        }
    }

    /**
     * Final state once media is usable: only the GIF button remains and the dimming frame is made
     * invisible. The flag passes through to setGifEnabled; hideProgressState always passes false.
     */
    protected void showGifButton(boolean isGif) {
        downloadButton.hide();
        uploadButton.hide();
        progressRing.hide();
        progressOverlay.hide();
        gifButton.show();
        gifButton.setGifEnabled(isGif);
        overlayFrame.setVisibility(View.INVISIBLE);
    }

    private void onDownloadTapped(BaseView view) {
        download();
    }

    private void onUploadTapped(BaseView view) {
        startUploadOrSend();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // -1 marks the shared color as not yet resolved, so the "about_color" lookup runs only
        // once across all cells.
        if (ThemeHelper.noValue == -1)
            ThemeHelper.noValue = getColor("about_color");

        // The order of addView calls sets drawing order: image at the bottom, then the dimming
        // frame, camera icon, buttons, ring and bubble on top.
        imageView = new ImageView(context);
        addView(imageView);

        overlayFrame = new FrameLayout(context);
        // Opaque black at 10% alpha gives the light dimming shown behind the download and progress
        // controls.
        overlayFrame.setBackgroundColor(0xff000000);
        overlayFrame.setAlpha(0.1f);
        addView(overlayFrame);

        cameraIcon = new ImageView(context);
        cameraIcon.setImageResource(net.gochat.app.R.drawable.camera_videos_white);
        addView(cameraIcon);
        cameraIcon.setVisibility(View.INVISIBLE);

        downloadButton = new IconButton(context);
        downloadButton.setIconResource(ThemeHelper.getThemedIcon("download_icon"), 0);
        downloadButton.setOnTapListener(this::onDownloadTapped);
        addView(downloadButton);

        uploadButton = new IconButton(context);
        uploadButton.setIconResource(net.gochat.app.R.drawable.upload_btn, 0);
        uploadButton.setFilterColor(getColor("app_bg"));
        uploadButton.setupSkinColor(0x7f000000);
        uploadButton.setBackgroundVisible(true);
        uploadButton.setOnTapListener(this::onUploadTapped);
        addView(uploadButton);
        uploadButton.hide();

        gifButton = new GifButton(context);
        // Tapping the GIF button first asks for media permission. currentSource is then refreshed
        // from the record's file URL. When that value is neither a valid URL nor an existing file,
        // the stored record's URL is loaded and a download starts; otherwise currentSource is
        // played directly.
        gifButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            showLoadingState();
                            String messageId = null;
                            if (message != null)
                                messageId = message.getMid();

                            String newSource = MessageBodyHelper.getFileUrl(message);

                            if (currentSource == null && message != null) {
                                currentSource = newSource;
                            } else if (message != null) {
                                if (!currentSource.equals(newSource)) {
                                    currentSource = newSource;
                                }
                            }

                            boolean isValidUrl = URLUtil.isValidUrl(currentSource);

                            boolean isExists = new File(currentSource).exists();

                            if (!isValidUrl && !isExists && message != null) {
                                com.ixnenex.model.Message m = ChatActionController.getInstance().getDbMessage(messageId);

                                if (m != null) {
                                    String url = MessageBodyHelper.getFileUrl(m);
                                    if (url != null) {
                                        ImageLoader.loadGifNoListener(url, imageView);
                                        String finalMessageId = messageId;
                                        // After the download, the stored record's local path is
                                        // copied to the bound record so the next tap finds an
                                        // existing file.
                                        ChatManager.getInstance().downloadMessage(message, new PermissionCallback() {
                                            @Override
                                            public void onResult(boolean granted) {
                                                if (granted) {

                                                    com.ixnenex.model.Message m = ChatActionController.getInstance().getDbMessage(finalMessageId);
                                                    if (m != null) {
                                                        message.setLocalPath(m.getLocalPath());
                                                    }
                                                }
                                            }
                                        });

                                        return;
                                    }
                                }
                            }
                            ImageLoader.loadGifNoListener(currentSource, imageView);
                        }
                    }
                });
            }

        });
        addView(gifButton);

        progressOverlay = new ProgressOverlay(context);
        progressOverlay.hide();

        progressRing = new ProgressRingView(context);
        // Tapping the ring cancels. For "image" and "video" messages, cancelUpload runs when
        // MessageBodyHelper.isDownloadNeeded is true and cancelDownload runs otherwise. All other
        // types always cancel the download.
        progressRing.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("image".equals(message.getMsgType())) {
                    if (MessageBodyHelper.isDownloadNeeded(message)) {
                        cancelUpload();
                    } else {
                        cancelDownload();
                    }

                } else if ("video".equals(message.getMsgType())) {
                    if (MessageBodyHelper.isDownloadNeeded(message)) {
                        cancelUpload();
                    } else {
                        cancelDownload();
                    }
                } else {
                    cancelDownload();
                }
            }
        });
        addView(progressRing);

        // The bubble receives the bound record in setMessage and theme changes through
        // onThemeChanged.
        bubbleCell = new MessageBubbleCell(context);
        bubbleCell.setupImageColor(getColor("app_bg"));
        addView(bubbleCell);
        bubbleCell.container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Layout runs last, because it dereferences every child view created above.
        applyLayoutParams();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (bubbleCell != null)
            bubbleCell.onThemeChanged(theme);
    }

    /**
     * If the first GIF load fails, one retry is made with the URL rewritten by
     * MediaTransfer.buildUrl. The retry has no listener, so it cannot chain further. Returning
     * false lets Glide carry on its normal handling of the target.
     */
    protected void loadGifWithFallback(String url, ImageView into) {
        ImageLoader.loadGifWithListener(url, into, new RequestListener() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                ImageLoader.loadGifWithListener(MediaTransfer.buildUrl(url), into, null);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        });
    }

    /**
     * Packs the chat id and contact into a JSON payload and broadcasts it as VIEW_PROFILE_INFO
     * through NotificationHub.
     */
    private static void openContactProfile(Contact contact, AChat chat) {
        JSONObject response = new JSONObject();
        JsonUtils.putString(response, "chatId", chat.getId());
        JsonUtils.putObject(response, "contact", contact);
        NotificationHub.dispatch("VIEW_PROFILE_INFO", response);
    }

    /**
     * Progress is stored in the database as text. For example, a progressStatus of "37" sets the
     * ring to 37. Null or empty text leaves the ring at its current value, and the text must be a
     * plain integer for parseInt.
     */
    protected void restoreProgress(String id) {
        showProgressView();
        // This local record shadows the field of the same name inside this method.
        com.ixnenex.model.Message message = ChatActionController.getInstance().getDbMessage(id);
        if (message != null) {
            String status = message.getProgressStatus();
            if (status != null && !status.isEmpty()) {
                int percent = Integer.parseInt(status);
                progressRing.setProgress(percent);
            }
        }
    }

    /**
     * Prefers the result's path and falls back to the value captured in applyDownloadedFile. The
     * image reloads only when the path differs from currentSource, ignoring case. The adapter row
     * is refreshed only when a chat wrapper is bound.
     */
    private void updateLocalPath(DownloadResult downloadResult, String is) {
        String path = downloadResult.getLocalPath();

        if (path == null || path.isEmpty()) {
            path = is;
        }

        if (!path.equalsIgnoreCase(currentSource)) {
            currentSource = path;
            ImageLoader.loadWithEmptySignature(path, imageView);

            if (ChatContactManager.getInstance().messagesAdapter != null) {
                if (chatMessage != null) {
                    chatMessage.setOriginalDbMessage(message);
                    ChatContactManager.getInstance().messagesAdapter.update(chatMessage);
                }
            }
        }
    }

    /**
     * Downloads start only after media permissions are granted; a refusal leaves the controls
     * unchanged.
     */
    protected void download() {
        PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted)
                    startDownload();
            }
        });
    }

    /**
     * With no network, an alert is shown and nothing changes. Otherwise the ring starts at 0 and
     * the download is requested with this cell as listener. With no record bound, the cell returns
     * to the download button.
     */
    protected void startDownload() {
        boolean isNetworkAvailable = ChatActionController.getInstance().isNetworkAvailable();

        if (!isNetworkAvailable) {
            App.instance.showAlertPopup(localize("no_connection_found"));
            return;
        }

        showProgressView();
        progressRing.setProgress(0.0F);
        if (message != null) {
            requestMediaDownload(message);
        } else if (message == null) {
            showIdleState();
        } else {
            requestMediaDownload(message);
        }
    }

    protected void requestMediaDownload(com.ixnenex.model.Message message) {
        ChatController.getInstance().downloadMedia(message, false, this);
    }

    /**
     * Returns to the download-button state, then deletes the message through ChatManager; the
     * outcome is ignored.
     */
    protected void cancelDownload() {
        Logger2.debug("CLICKED", "-----cancelDownload");
        showIdleState();
        if (message != null)
            ChatManager.getInstance().deleteMessageAndNotify(message.getChatUser(), message, new OutcomeListener() {

                @Override
                public void onOutcome(boolean status, CoreResult coreResult, ErrorResponse errorResponse) {
                }
            });
    }

    protected void hideProgressState() {
        showGifButton(false);
    }

    /**
     * Download-needed state: the dimmed image with only the download button showing and the ring
     * reset to 0.
     */
    protected void showIdleState() {
        Drawable d = imageView.getDrawable();
        if (d instanceof GifDrawable) {
            ((GifDrawable) d).stop();
        }

        progressRing.setProgress(0.0F);
        progressRing.hide();
        gifButton.hide();
        overlayFrame.setVisibility(View.VISIBLE);
        downloadButton.show();
        progressOverlay.hide();
        uploadButton.hide();
    }

    /**
     * Hides every control and the dimming. Used while an image loads and after a transfer
     * completes.
     */
    protected void showLoadingState() {
        Drawable d = imageView.getDrawable();
        if (d instanceof GifDrawable) {
            ((GifDrawable) d).stop();
        }

        cameraIcon.setVisibility(View.INVISIBLE);
        downloadButton.hide();
        gifButton.hide();
        progressRing.hide();
        overlayFrame.setVisibility(View.INVISIBLE);
        progressOverlay.hide();
        uploadButton.hide();
    }

    /**
     * Clears upload controls without showing any other control, so the caller picks the next
     * state.
     */
    public void resetUploadView() {
        progressOverlay.hide();
        progressRing.hide();
        removeViewFromParent(progressOverlay);
        uploadButton.hide();
    }

    /**
     * A null or empty current id never matches, even if the argument is also empty.
     */
    protected boolean isCurrentMessage(String cid) {
        String id = getCurrentMessageId();
        return (id != null && !id.isEmpty() && id.equals(cid));
    }

    public void setImageURI(Uri uri) {
        if (uri == null)
            return;
        // The start time is taken so the load call's duration can be logged.
        Date d = new Date();
        ImageLoader.loadUriDefault(uri, imageView);
        Logger2.logTiming(d, "setImageURI");
    }

    /**
     * Skips loading when the URL equals currentSource; currentSource itself is not updated here.
     */
    public void setImageUrl(String url) {
        if (url == null)
            return;
        if (currentSource == null || !currentSource.equals(url)) {
            ImageLoader.loadWithEmptySignature(url, imageView);
        }
    }

    /**
     * Wrappers without a database record are ignored. Otherwise the wrapper is stored, so its id
     * takes priority in getCurrentMessageId, and the record is bound.
     */
    public void setMessage(Message message) {
        if (message == null || message.getOriginalDbMessage() == null)
            return;
        chatMessage = message;
        setMessage(message.getOriginalDbMessage());
    }

    /**
     * Main bind. It picks the image source and control state in one of four branches: download
     * needed or sticker, GIF URL, channel chat, or default. Every branch except stickers ends by
     * reapplying layout params.
     */
    public void setMessage(com.ixnenex.model.Message message) {
        if (message == null)
            return;

        if (progressRing != null) {
            progressRing.hide();
        }
        String senderId = message.getMid();

        // When the bound id is in ChatContactManager's blocked set, the cached source is cleared
        // so the image reloads. The entry is removed so this happens only once.
        if (ChatContactManager.getInstance().isBlockedUser(senderId)) {
            currentSource = null;
            ChatContactManager.getInstance().removeBlockedUser(senderId);
        }
        this.message = message;
        bubbleCell.setMessage(message);
        String id = message.getMid();

        // An active FileDownloader entry for this id means a transfer is running, so the cell
        // registers to receive its callbacks.
        if (FileDownloader.hasEntry(id)) {
            ChatController.getInstance().addListener(this);
        }
        boolean isChannel = isChannelChat();

        boolean isSticker = false;

        // Stickers are fitted whole and not clipped. Other media are center-cropped and clipped to
        // the view outline.
        if (message.getMsgType() != null && message.getMsgType().equalsIgnoreCase("sticker")) {

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setClipToOutline(false);
            applyLayoutParams();
            isSticker = true;
        } else {
            imageView.setElevation(dpToPx(0));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setClipToOutline(true);
            bubbleCell.applyOverlayStyle();
        }

        String imageSource = MessageBodyHelper.getFileUrl(message);

        String localPath = MessageBodyHelper.getLocalPath(message);

        String fileName = MessageBodyHelper.getFileName(message);

        cameraIcon.setVisibility(View.INVISIBLE);

        // Thumbnail URL: first built from the record's thumbImage, falling back to
        // MessageBodyHelper's thumbnail URL. A non-empty result is passed through buildMessageUrl
        // once more, and an empty one becomes null.
        String thumb;
        thumb = MediaTransfer.buildMessageUrl(message, message.getThumbImage());

        if (StringHelper.isNullOrEmptyString(thumb)) {
            thumb = MessageBodyHelper.getThumbImageUrl(message);
        }

        if (thumb == null || thumb.isEmpty())
            thumb = null;
        else
            thumb = MediaTransfer.buildMessageUrl(message, thumb);

        boolean isDownloadNeeded = MessageBodyHelper.isDownloadNeeded(message);

        // When a download is needed but a local copy exists, the local path is shown instead of
        // the remote URL.
        if (isDownloadNeeded && localPath != null && !localPath.isEmpty()) {
            imageSource = localPath;
        }

        if (isDownloadNeeded || isSticker) {

            // Sticker source order: the received sticker file, then the sent sticker file (both
            // only with storage access), else the remote stickers URL.
            if (isSticker) {
                showLoadingState();
                String stickersUrl = ApiUrls.resolveStickersUrl(fileName);

                File file = MediaFileHelper.getTypedFile(fileName, "sticker", false);
                File sentFile = MediaFileHelper.getTypedFile(fileName, "sticker", true);

                if (file != null && file.exists() && PermissionsManager.getInstance().hasImageStorageAccess()) {
                    message.setLocalPath(file.getAbsolutePath());
                    currentSource = file.getAbsolutePath();
                } else if (sentFile != null && sentFile.exists() && PermissionsManager.getInstance().hasImageStorageAccess()) {
                    currentSource = sentFile.getAbsolutePath();
                } else {
                    currentSource = stickersUrl;
                    message.setLocalPath(stickersUrl);

                    // A download starts only when neither sticker file exists. Its resulting path
                    // is stored on the record and in currentSource for later binds.
                    if (sentFile != null && !sentFile.exists() && !file.exists()) {
                        ChatManager.getInstance().startMessageDownload(message, false, new PermissionCallback() {
                            @Override
                            public void onResult(boolean granted) {
                                if (granted) {
                                    com.ixnenex.model.Message m = ChatActionController.getInstance().getDbMessage(id);
                                    if (m != null) {
                                        String newPath = m.getLocalPath();
                                        if (newPath != null && !newPath.isEmpty()) {
                                            currentSource = newPath;
                                            message.setLocalPath(newPath);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                if (currentSource != null) {
                    if (ImageLoader.isGifUrl(currentSource)) {
                        ImageLoader.loadGifNoListener(currentSource, imageView);
                    } else {
                        ImageLoader.loadCenterInside(currentSource, imageView);
                    }
                }

                // The record's file URL is replaced by the stickers URL. For a GIF sticker, the
                // part after the second slash is looked up in the stickers folder and that file is
                // used when present. The GIF then loads with the URL fallback and the GIF button
                // is shown enabled.
                message.setFileUrl(stickersUrl);
                if (ImageLoader.isGifUrl(stickersUrl)) {

                    String path = MediaFileHelper.getPathAfterSecondSlash(stickersUrl);

                    if (path != null && !path.isEmpty()) {
                        String finalPath = MediaFileHelper.getStickersFolder() + path;

                        File f = new File(finalPath);
                        if (PermissionsManager.getInstance().hasImageStorageAccess() && f.exists()) {
                            stickersUrl = f.getAbsolutePath();
                        }
                    }
                    currentSource = stickersUrl;
                    if (ImageLoader.isGifUrl(currentSource))
                        loadGifWithFallback(currentSource, imageView);
                    else
                        ImageLoader.loadWithEmptySignature(currentSource, imageView);
                    showGifButton(true);
                    loadMedia(stickersUrl, message);
                }
                // Stickers return here and skip the final layout call, having already run it when
                // their scale type was set.
                return;
            }

            // Set only when the retry button is shown, so that the later GIF check does not
            // replace it with the GIF button.
            boolean wasUploading = false;
            if (this.message != null) {

                String status = this.message.getStatus();

                // For a null or "N" status the upload state is read from isUploading. An active
                // transfer, 1 or 6 forces the value to 1 and shows progress. A value of 2 shows
                // the loading state, and any other value shows retry. Other statuses stop upload
                // listening.
                if (status == null || status.equals("N")) {
                    if (MediaTransfer.isUploading(message.getMid()) || this.message.getIsUploading() == 1 || this.message.getIsUploading() == 6) {
                        this.message.setIsUploading(1);
                        showProgressView();
                    } else {

                        if (message.getIsUploading() == 2) {
                            showLoadingState();
                        } else {
                            wasUploading = true;
                            showUploadButton();
                        }
                    }
                    Core.INSTANCE.addUploadProgressDelegate(this);
                } else {
                    Core.INSTANCE.removeUploadProgressDelegate(this);
                    showLoadingState();
                }
            } else {
                Core.INSTANCE.removeUploadProgressDelegate(this);
                showLoadingState();
            }

            // The load happens only when the source changed. A non-empty record signature is
            // passed along so a changed file is not served from the image cache.
            String finalUrl = imageSource;
            if (currentSource == null || !currentSource.equals(finalUrl)) {
                if (message.getSignature() != null && !message.getSignature().isEmpty()) {
                    ImageLoader.loadCenterInsideSigned(finalUrl, imageView, message.getSignature());
                } else {
                    ImageLoader.loadCenterInside(finalUrl, imageView);
                }
                currentSource = finalUrl;
            }

            String finalUrl1 = imageSource;
            boolean finalWasUploading = wasUploading;
            // After the asynchronous GIF check reports true, the progress controls give way to the
            // GIF button (unless retry is shown) and loadMedia fetches the full file.
            ImageLoader.checkGifAsync(imageSource, new PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {

                        if (!finalWasUploading)
                            hideProgressState();

                        loadMedia(finalUrl1, message);
                    }
                }

            });

        } else if (ImageLoader.isGifUrl(imageSource)) {
            // A GIF URL that needs no download is loaded directly, the disabled GIF button is
            // shown, and loadMedia starts the full fetch.
            currentSource = imageSource;
            ImageLoader.loadWithEmptySignature(imageSource, imageView);
            hideProgressState();
            loadMedia(imageSource, message);

        } else if (isChannel) {

            // Channel media keep the loading state; the placeholder image is requested once per
            // channel file URL.
            showLoadingState();
            String channelFileUrl = message.getFileUrl();

            if (placeholderUrl == null || !placeholderUrl.equals(channelFileUrl)) {
                ImageLoader.loadWithPlaceholderOverride(imageSource, ThemeHelper.getThemedIcon("gochat_picture_placeholder"), imageView);
                placeholderUrl = channelFileUrl;
            }
        } else {

            // Default: the download button is shown. A pending download brings back its saved
            // progress and reattaches the verification listener. The thumbnail loads only when it
            // differs from currentSource.
            showIdleState();
            if (ChatManager.getInstance().isMessagePending(id)) {
                restoreProgress(id);
                ChatManager.getInstance().putMediaCallback(this.message.getMid(), verificationListener);
            }

            if (thumb != null && (currentSource == null || !currentSource.equals(thumb))) {
                currentSource = thumb;
                ImageLoader.loadCenterInside(thumb, imageView);
            }
        }
        applyLayoutParams();
    }

    /**
     * Does nothing for an existing local file that is not a URL. For any other source it may first
     * show the record's file URL, then always starts a download and stores the resulting local
     * path on the record and on the bound row.
     */
    protected void loadMedia(String urlString, com.ixnenex.model.Message message) {

        if (message == null)
            return;

        boolean isWeb = URLUtil.isValidUrl(urlString);

        boolean isExists = new File(urlString).exists();

        if (!isWeb && isExists) {
            return;
        }

        // URLUtil.isValidUrl also accepts non-http schemes such as file: or content:, so the http
        // prefix is checked separately and other URLs are rebuilt through buildMessageUrl.
        if (!isWeb) {
            String url = MessageBodyHelper.getFileUrl(message);
            if (url != null && URLUtil.isValidUrl(url)) {
                if (!url.startsWith("http")) {
                    url = MediaTransfer.buildMessageUrl(this.message, url);
                    message.setFileUrl(url);
                }

                currentSource = url;
                ImageLoader.loadWithEmptySignature(url, imageView);
            }
        }

        ChatManager.getInstance().startMessageDownload(message, false, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    com.ixnenex.model.Message temp = ChatActionController.getInstance().getDbMessage(message.getMid());
                    if (temp != null) {
                        String url = temp.getLocalPath();
                        if (url != null && !url.isEmpty()) {

                            currentSource = url;
                            message.setLocalPath(url);

                            // The path is copied into the wrapper's record and the adapter row is
                            // refreshed so later binds of this row see the downloaded file.
                            if (ChatMediaCell.this.chatMessage != null && ChatContactManager.getInstance().messagesAdapter != null) {
                                ChatMediaCell.this.chatMessage.getOriginalDbMessage().setLocalPath(currentSource);
                                ChatContactManager.getInstance().messagesAdapter.update(ChatMediaCell.this.chatMessage);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a Contact from the mentioned user's vcard, with the phone number looked up by jid.
     * The profile then opens once ChatManager returns an existing or new chat for that contact.
     */
    @Override
    public void onMentionClick(View view, MentionInfo mentionInfo) {
        if (mentionInfo != null) {
            Vcard vcard = mentionInfo.vcard;
            if (vcard != null) {
                String jid = vcard.getJid();
                String phoneName = mentionInfo.vcard.getPhoneName();
                mentionInfo.vcard.getServerUserName();
                String image = mentionInfo.vcard.getImage();
                String description = mentionInfo.vcard.getDescription();
                Contact contact = new Contact();
                contact.setId(jid);
                contact.setName(phoneName);
                contact.setPhoneNumber(ContactManager.INSTANCE.getPhoneNumber(jid));
                contact.setPresentationSentence(description);
                contact.setIsVip(mentionInfo.vcard.isVip());
                contact.setPictureUrl(image);
                ChatManager.getInstance().getOrCreateChat(contact, chat -> openContactProfile(contact, chat));
            }
        }
    }

    /**
     * Matches the id against the wrapper id or record mid, ignoring case. Setting isUploading to 1
     * makes showProgressView show the ring rather than the uploading overlay.
     */
    @Override
    public void onUploadStarted(String id) {
        String messageId;

        if (chatMessage != null)
            messageId = chatMessage.getId();
        else
            messageId = (message != null) ? message.getMid() : null;

        if (id != null && id.equalsIgnoreCase(messageId)) {

            if (message != null)
                message.setIsUploading(1);

            showProgressView();
        }
    }

    /**
     * Percent is uploaded over total times 100. For example, 512000 of 2048000 bytes gives 25.0. A
     * hidden ring is first restored via resetUploadView and showProgressView. At 100 or more the
     * cell stops listening, drops the transfer entry and shows the bare image.
     */
    @Override
    public void onUploadProgress(String id, long uploadedBytes, long totalFileSize) {
        if (id != null && message != null && id.equals(message.getMid())) {

            if (progressRing != null) {

                if (progressRing.isHidden()) {

                    message.setIsUploading(1);
                    resetUploadView();
                    showProgressView();

                    progressRing.show();
                }

                // Double division is used: a zero total gives Infinity, or NaN when nothing was
                // uploaded. Only Infinity passes the 100 check.
                float progress = (float) ((double) uploadedBytes / (totalFileSize * 1.0) * 100.0);
                progressRing.setProgress(progress);

                if (progress >= 100.0f) {
                    Core.INSTANCE.removeUploadProgressDelegate(this);
                    MediaTransfer.removeTransfer(message.getMid());
                    showLoadingState();
                }
            }
        }
    }


    /**
     * The count is wrapped as a DownloadResult with a null third argument and handed to
     * handleDownloadResult on the main thread.
     */
    @Override
    public void onCountChanged(String messageId, int count) {
        if (message != null) {
            if (messageId != null && messageId.equalsIgnoreCase(message.getMid())) {
                DownloadResult downloadResult = new DownloadResult(message.getChatUser(), message.getMid(), null, count);
                postToMainThread(() -> handleCountChanged(downloadResult));
            }
        }
    }


    /**
     * Matching range updates are received but cause no change.
     */
    @Override
    public void onRangeUpdated(String messageId, int offset, int total) {
        if (message != null) {
            if (messageId != null && messageId.equalsIgnoreCase(message.getMid())) {

            }
        }
    }


    /**
     * The name is wrapped with progress 100, so handleDownloadResult treats the event as
     * completion.
     */
    @Override
    public void onNameChanged(String messageId, String name) {
        if (message != null) {
            if (messageId != null && messageId.equalsIgnoreCase(message.getMid())) {
                DownloadResult downloadResult = new DownloadResult(message.getChatUser(), message.getMid(), name, 100);
                postToMainThread(() -> handleNameChanged(downloadResult));
            }
        }
    }


    /**
     * Any status change is treated as a transfer error and returns the cell to the download-button
     * state.
     */
    @Override
    public void onStatusChanged(String messageId, int status) {
        if (message != null) {
            if (messageId != null && messageId.equalsIgnoreCase(message.getMid())) {
                TransferError transferError = new TransferError(message.getChatUser(), message.getMid(), status);
                postToMainThread(() -> handleStatusChanged(transferError));
            }
        }
    }

    /**
     * Runs on the main thread, posted from onStatusChanged.
     */
    private void handleStatusChanged(TransferError transferError) {
        handleTransferError(transferError);
    }


    /**
     * Runs on the main thread, posted from onCountChanged.
     */
    private void handleCountChanged(DownloadResult downloadResult) {
        handleDownloadResult(downloadResult);
    }


    /**
     * Runs on the main thread, posted from onNameChanged.
     */
    private void handleNameChanged(DownloadResult downloadResult) {
        handleDownloadResult(downloadResult);
    }

    /**
     * Sets the image directly without updating currentSource, so a later setImageUrl call compares
     * against the previous source.
     */
    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setResourceId(int resId) {
        imageView.setImageResource(resId);
    }

    public void setScaleType(ImageView.ScaleType type) {
        imageView.setScaleType(type);
    }
}
