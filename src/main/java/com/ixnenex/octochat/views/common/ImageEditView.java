/*
 * A full-screen preview lets the user caption an image, GIF or video and send it to one or more
 * chats. Still images also get editing tools: crop, text, stickers, filters, drawing and undo.
 * initContext builds the view tree, and layoutViews sizes it and builds the PhotoEditor. Callers
 * then supply media through setImageUri, setGifUrl or setVideoUri, and can call setupTaggingLayout
 * for mentions. Before each tool opens, onNavBarClick snapshots the current strokes and added
 * views so that cancel paths can restore them. The send button either copies a video to cache and
 * probes its metadata, or flattens an edited image to a file, and then hands caption, mention JSON
 * and media URL to SendCallback.
 */
package com.ixnenex.octochat.views.common;

import app.editor.FilterAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.model.Message;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatVideoView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.components.MentionSuggestionView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaStorageUtils;

import app.editor.DrawingEditorView;
import app.editor.EditorLayers;
import app.editor.OnFilterSelectedListener;
import app.editor.StickerPopup;
import app.editor.TextEditView;

import app.image.ImageLoader;

import app.config.ThemeHelper;
import app.call2.VideoUploadManager;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.mention.MentionInfo;
import app.mention.MentionParser;
import app.mention.TagEditText;
import app.util.CommonUtils;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;
import ja.burhanrashid52.photoeditor.EditState;
import ja.burhanrashid52.photoeditor.EditStateStore;

import ja.burhanrashid52.photoeditor.shape.ShapeAndPaint;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ImageEditor
 */


public class ImageEditView extends NavBarMenuView implements OnPhotoEditorListener {

    /**
     * Target chats. viewWillAppear scans this list for a channel to raise the caption limit. When
     * the list holds exactly one entry, viewWillAppear removes that entry to show its avatar, so
     * the list is consumed by that call.
     */
    public List<ChatModel> models;
    /**
     * Source message when forwarding. On send, an http video URL is accepted only if this message
     * is a video with a local content or file path.
     */
    private Message messageToForward;
    /**
     * Background thread that starts the video copy. Each new video send interrupts and replaces
     * the previous one.
     */
    private Thread sendThread;


    /**
     * send receives the plain caption, the mention JSON, the media URL, the media data (video
     * metadata, or null for images) and whether the image was edited. onDismiss fires when the
     * screen leaves without a send pending.
     */
    public interface SendCallback {
        void send(String text, JSONObject mentions, String mediaUrl, JSONObject mediaData,boolean isEdited);
        void onDismiss();
    }

    /**
     * Rebuilt on every layoutViews call for non-video media, so any reference to it is only valid
     * until the next layout pass.
     */
    PhotoEditor editor;
    PhotoEditorView drawingView;
    public IconButton redoButton, eraserButton;

    FilterAdapter filterAdapter;
    /**
     * Snapshots of added views and strokes, taken in onNavBarClick before a tool opens.
     * restoreSnapshot and the crop cancel path put them back.
     */
    CopyOnWriteArrayList backupViews, backupDraws;
    protected FrameLayout editorContainer;
    protected ChatVideoView videoView;
    protected ImageView imageView;
    protected IconButton playButton;
    protected TagEditText captionInput;
    protected GradientDrawable captionBackground;
    protected View backgroundView;
    protected FrameLayout bottomBar;
    public IconButton sendButton;
    protected TextView counterText;

    protected int drawColor = Color.GREEN;

    /**
     * Toggle for nav item 23. When true, the next tap opens the filter list; when false, the next
     * tap closes it. Each tap flips the value.
     */
    protected boolean filtersAllowed = true;
    protected boolean isVideo = false;
    protected boolean isGif = false;
    /**
     * Last filter picked from the list. applyFilter re-applies it after text or a sticker is
     * added. While it is NONE, applyFilter does nothing.
     */
    private PhotoFilter currentFilter = PhotoFilter.NONE;
    /**
     * Set by a completed crop or a filter pick, so hasEdits reports true even when no strokes or
     * added views exist.
     */
    private boolean imageEdited;

    public SendCallback sendCallback;
    private String mediaUrl;
    /**
     * Caption length limit. It defaults to 256 and rises to 1024 when any target chat is a
     * channel. viewWillAppear resets it on each appearance.
     */
    private int maxCaptionLength = 256;
    /**
     * textEdited is set by the tagging watcher so the selection listener does not snap the cursor
     * out of a mention right after typing. captionLimitWarned limits the limit toast to one per
     * initContext.
     */
    private boolean textEdited, captionLimitWarned;
    /**
     * Set once a send starts so that viewWillDisappear does not call onDismiss. On scoped storage,
     * the image save path clears it again after a successful save.
     */
    private boolean sendPending;
    protected MentionSuggestionView taggingView;

    /**
     * Hides all image-only tool buttons. setVideoUri calls this because videos get no editing
     * tools. Nothing happens while the navigation view is null.
     */
    public void resetNavigation(){
        final NavigationView navIcs = mNavigationView;
        if (navIcs != null) {
            navIcs.hideCropButton();
            navIcs.hideFiltersButton();
            navIcs.hideStickersButton();
            navIcs.hideTextToolsButton();
            navIcs.hideEditButton();
        }
    }

    /**
     * Returns null instead of throwing when the source cannot be opened, so the video send path
     * can try fallback paths in turn.
     */
    public MediaMetadataRetriever createRetriever(String urlString) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urlString);
        } catch (Exception e) {
            DebugLog.logError(e);
            retriever = null;
        }
        return retriever;
    }

    @Override
    public void viewWillAppear(Boolean animated){
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        maxCaptionLength = 256;
        if (models != null && !models.isEmpty()) {
            int len = models.size();
            for (int i = 0; i < len; i ++) {
                ChatModel model = models.get(i);
                AChat chat = model != null ? model.mChat : null;
                if (chat != null && model.isChannel()) {
                    maxCaptionLength = 1024;
                    break;
                }
            }
            // A single target shows its avatar in the navigation bar. The avatar comes from the
            // chat's picture URL, or from the model's own picture URL when mChat is null.
            if (len == 1) {
                mNavigationView.setAvatarPosition(true, dpToPx(56), dpToPx(40));
                ChatModel chat = models.remove(0);
                if (chat != null) {
                    AChat chatInfo = chat.mChat;
                    String url = chatInfo != null ? chatInfo.getPictureUrl() : chat.getPictureUrl();
                    mNavigationView.showAvatar(url);
                }
            }
        }

        // The filter is installed again because the limit may have changed since initContext
        // installed a filter with 256.
        captionInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCaptionLength) });
        mNavigationView.showBackButton();
        // Videos and GIFs stop here with only the back button. The crop, text-tools and edit
        // buttons below apply to still images only.
        if (isVideo || isGif) return;
        mNavigationView.showCropButton();
        mNavigationView.setCropMode(true);
        mNavigationView.showTextToolsButton();
        mNavigationView.setTextToolsMode(true);
        mNavigationView.getEditButton().setIconResource(ThemeHelper.getThemedIcon("editing_tools_edit"), 0);
        // Edit button is 40dp square, with 8dp top margin and 8dp end margin, pinned to the end
        // edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40));
        params.topMargin = dpToPx(8);
        params.setMarginEnd(dpToPx(16)/2);
        params.gravity = Gravity.END;
        mNavigationView.getEditButton().setLayoutParams(params);
        mNavigationView.showEditButton();
        mNavigationView.setEditToolsMode(true);

    }

    @Override
    public void viewWillDisappear(Boolean animated){
        super.viewWillDisappear(animated);
        mNavigationView.setAvatarPosition(false, dpToPx(16), dpToPx(40));
        if (!animated) {
            if (!sendPending && sendCallback != null) {
                sendCallback.onDismiss();
            }
            if (videoView != null) {
                videoView.releasePlayer();
            }
        }
    }

    public ImageEditView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context){
        super.initContext(context);
        captionLimitWarned = false;
        addView(editorContainer = new FrameLayout(context));
        // The redo and eraser buttons and the filter list are created only when isVideo is false
        // at this point. layoutViews touches them under the same condition.
        if (!isVideo) {
            redoButton = new IconButton(context);
            redoButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_redo"), 0);
            redoButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView v) {
                    // editor is built in layoutViews, which runs at the end of initContext, so it
                    // exists before this button can be tapped.
                    editor.redo();
                }
            });

            eraserButton = new IconButton(context);
            eraserButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_eraser"), 0);
            eraserButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView v) {
                    editor.brushEraser();
                }
            });
            addView(redoButton);
            redoButton.hide();
            addView(eraserButton);
            eraserButton.hide();

            // 1. Initialize the RecyclerView
            filterList = new RecyclerView(getContext());
            filterList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            filterList.setHasFixedSize(true);
            // A pool size of 0 for view type 0 stops filter thumbnail rows from being recycled, so
            // each row binds a fresh view.
            filterList.getRecycledViewPool().clear();
            filterList.getRecycledViewPool().setMaxRecycledViews(0,0);
            // Add it to your layout
            addView(filterList);
            setFilterListVisible(false);
        }


        // Hidden until showImageView loads a still image into its source view.
        drawingView = new PhotoEditorView(getContext());
        editorContainer.addView(drawingView);
        drawingView.setVisibility(GONE);

        // Plain image view used for the video thumbnail and for GIFs, which bypass the editor.
        imageView = new ImageView(context);
        editorContainer.addView(imageView);
        imageView.setVisibility(GONE);
        if (isVideo) {
            imageView.setVisibility(VISIBLE);
        }

        playButton = new IconButton(context);
        playButton.setIconResource(ThemeHelper.getThemedIcon("play_video_button"), 0);
        playButton.setOnTapListener(view -> onPlayTapped(view));
        editorContainer.addView(playButton);

        videoView = new ChatVideoView(context);
        videoView.hideControls();
        editorContainer.addView(videoView);
        videoView.setVisibility(GONE);

        taggingView = new MentionSuggestionView(context);
        taggingView.listener = new MentionSuggestionView.OnVCardSelectedListener() {
            @Override
            public void onVCardSelected(Vcard vCard, String mention) {
                if (vCard != null && vCard.getJid() != null) {
                    String jid = CommonUtils.normalizeContact(vCard.getJid());
                    String userString = vCard.getPhoneName();
                    String alias = userString == null || userString.isEmpty() ? ChatContactManager.getInstance()
                            .getDisplayNameFromDirectory(jid) : userString;
                    if (alias == null || alias.contains("+")) {
                        userString = vCard.getNickName();
                    } else {
                        vCard.setPhoneName(alias);
                        userString = alias;
                    }

                    if (userString != null) {
                        TagEditText input = captionInput;
                        String userInput = "@" + userString;
                        input.addTaggedItem(userInput, vCard);
                        input.addTagText(userInput);
                        String message = input.getText().toString();
                        int len = message.length();

                        int sel = input.getSelectionEnd();
                        // The backward scan starts at sel - 1, and the guard keeps sel inside the
                        // text. When no '@' is found, at stays -1 and the text is left unchanged.
                        if (sel <= len) {
                            int at = -1;
                            for (int i = sel - 1; i >= 0 && i < len; i--) {
                                char ch = message.charAt(i);
                                if (ch == '@') {
                                    at = i;
                                    break;
                                }
                            }

                            int prev = at - 1;
                            if (at >= 0 && message.charAt(at) == '@') {
                                String inputName = " @" + userString + " ";
                                if (at == 0) {
                                    inputName = "@" + userString + " ";
                                } else if (prev > 0) {
                                    char prevChar = message.charAt(prev);
                                    if (prevChar == ' ') {
                                        inputName = "@" + userString + " ";
                                    }
                                }
                                message =  new StringBuilder(message).replace(at, sel,  inputName).toString();
                                input.setText(message);
                            }
                        }
                    }
                }

                // The suggestion list closes after any selection, including a null or jid-less
                // card.
                if (taggingView.isVisible()) {
                    taggingView.slideOut();
                }
            }
        };
        addView(taggingView);
        taggingView.hide();


        // Strip behind the lower half of the bottom bar. Its height is barHeight / 2 + space,
        // which fills the area under the bar's rounded top.
        backgroundView = new View(context);
        backgroundView.setBackgroundColor(getColor("app_bg"));
        addView(backgroundView);

        FrameLayout barView = bottomBar = new FrameLayout(context);
        addView(bottomBar);

        GradientDrawable captionShape = captionBackground = new GradientDrawable();
        bottomBar.setBackground(captionShape);
        captionBackground.setColor(0xffffffff);

        // Counter of remaining characters. It stays invisible until 15 or fewer remain, and
        // layoutViews reserves space for it only while it is visible.
        TextView counter = counterText = new TextView(context);
        applyFont(counter, 0, 10, getColor("about_color"));
        barView.addView(counter);
        counter.setVisibility(View.INVISIBLE);

        // The sentence-cap input type, combined with the setSingleLine(false) call below, gives a
        // multi-line caption. The length filter uses the current limit, and viewWillAppear
        // reinstalls it.
        TagEditText input = captionInput = new TagEditText(context);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCaptionLength) });
        input.setHint(localize("add_legend"));
        input.setHintTextColor(getColor("about_color"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            input.setLineHeight(spToPx(22));
        }
        applyFontWithSPSizeUnit(input, 0, 16, getColor("about_color"));
        input.setTextColor(getColor("settings_title"));

        input.setSingleLine(false);

        // 2. Create the GradientDrawable with a stroke
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(8)); // Ensure you use dpToPx helper

        // Set the stroke: thickness and color
        int strokeWidth = dpToPx(1);

        shape.setStroke(strokeWidth, getColor("gochat_separator"));

        input.setBackground(shape);
        barView.addView(input);

        IconButton btn = sendButton = new IconButton(context);
        btn.setIconResource(ThemeHelper.getThemedIcon("send_button"), 0);
        btn.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                if (mNavigationView == null || mNavigationView.getCurrentView() instanceof ChatView) return;
                // Video path. An http URL is usable only when forwarding a video message that has
                // a content or file local path. Otherwise the loader is hidden and an
                // unsupported-format toast is shown.
                if (isVideoFile(mediaUrl)) {
                    LoaderPopupView.getInstance().showOnMainThread(null);
                    LoaderPopupView.getInstance().cancelTimer();
                    if (mediaUrl.startsWith("http")) {
                        if (messageToForward == null || !"video".equals(messageToForward.getMsgType())) {
                            LoaderPopupView.getInstance().hide();
                            ChatActionController.getInstance().showToast(localize("file_format_not_supported"));
                            return;
                        }
                        String path = messageToForward.getLocalPath();
                        messageToForward.getFileName();
                        if (path != null && !path.isEmpty() && (path.startsWith("content") || path.startsWith("file"))) {
                            mediaUrl = path;
                        } else {
                            LoaderPopupView.getInstance().hide();
                            ChatActionController.getInstance().showToast(localize("file_format_not_supported"));
                            return;
                        }

                    }
                    // A second tap interrupts the previous copy thread before starting a new one.
                    if (sendThread != null) {
                        sendThread.interrupt();
                        sendThread = null;
                    }
                    // The thread only starts copyVideosToCache. The result is posted back to the
                    // main thread before any view or callback is touched.
                    sendThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray mediaUrls = new JSONArray();
                            mediaUrls.put(mediaUrl);
                            VideoUploadManager.getInstance().copyVideosToCache(mediaUrls, new VideoUploadManager.CopyResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    postToMainThread(() -> handleCopyResult(result, mediaUrls));
                                }

                                private void handleCopyResult(boolean result, JSONArray message) {
                                    LoaderPopupView.getInstance().hide();

                                    if (result) {
                                        boolean isVideoValid = false;
                                        JSONObject videoData = new JSONObject();
                                        if (message != null && message.length() > 0) {
                                            String videoToCopyPath = VideoUploadManager.getInstance().getLocalCopyPath(mediaUrl);
                                            if (videoToCopyPath.isEmpty()) {
                                                videoToCopyPath = mediaUrl;
                                            }
                                            if (videoToCopyPath.startsWith("file://")){
                                                String path = Uri.parse(videoToCopyPath).getPath();
                                                videoToCopyPath = path;
                                            }
                                            if (mediaUrl.startsWith("file://")){
                                                String path = Uri.parse(mediaUrl).getPath();
                                                mediaUrl = path;
                                            }

                                            if (!StringUtils.isNullOrEmpty(videoToCopyPath)) {
                                                JsonUtils.putString(videoData, "image", videoToCopyPath);

                                                try {
                                                    // Three attempts in order: the resolved path, that
                                                    // path converted from a content URI, then mediaUrl
                                                    // converted from a content URI. If all three fail,
                                                    // retriever stays null and the next call throws. The
                                                    // empty catch then leaves isVideoValid false, so the
                                                    // toast is shown.
                                                    MediaMetadataRetriever retriever = createRetriever(videoToCopyPath);
                                                    // try again from the content uri's file path
                                                    if (retriever == null && videoToCopyPath.startsWith("content://")) {
                                                        try {
                                                            videoToCopyPath = MediaStorageUtils.getFilePathFromUri(Uri.parse(videoToCopyPath));
                                                        } catch (URISyntaxException e) {
                                                            DebugLog.logError(e);
                                                        }
                                                        retriever = createRetriever(videoToCopyPath);
                                                    }
                                                    if (retriever == null && mediaUrl.startsWith("content://")) {
                                                        try {
                                                            videoToCopyPath = MediaStorageUtils.getFilePathFromUri(Uri.parse(mediaUrl));
                                                        } catch (URISyntaxException e) {
                                                            DebugLog.logError(e);
                                                        }
                                                        retriever = createRetriever(videoToCopyPath);
                                                    }
                                                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                                                    String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                                                    isVideoValid = width != null
                                                            && !width.isEmpty()
                                                            && height != null
                                                            && !height.isEmpty()
                                                            && (durationText != null
                                                            && !durationText.isEmpty());

                                                    // Duration text is in milliseconds. Example: "12345"
                                                    // stores duration_secs 12 and duration_millis 12345.
                                                    if (durationText != null && !durationText.isEmpty()
                                                            && JsonUtils.isLong(durationText)) {
                                                        long durationMs = Long.parseLong(durationText);
                                                        long durationSecs = durationMs / 1000;
                                                        JsonUtils.putObject(videoData, "duration_secs", durationSecs);
                                                        JsonUtils.putObject(videoData, "duration_millis", durationMs);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }

                                            if (!isVideoValid) {
                                                ChatActionController.getInstance().showToast(localize("file_format_not_supported"));
                                                return;
                                            }
                                        }

                                        // Videos are always sent with isEdited false, along with
                                        // the probed videoData. Nothing is sent when the caption
                                        // cannot be extracted.
                                        if (sendCallback != null) {
                                            sendPending = true;
                                            Pair<String, JSONObject> taggedMessage = null;
                                            if (captionInput != null && captionInput.getText() != null) {
                                                taggedMessage = MentionParser.extractTaggedText(captionInput);
                                            }
                                            if (taggedMessage != null) {
                                                sendCallback.send(taggedMessage.first, taggedMessage.second, mediaUrl, videoData,false);
                                            }
                                        }
                                        LoaderPopupView.getInstance().hide();
                                    } else {
                                        LoaderPopupView.getInstance().hide();
                                    }
                                }

                            });
                        }
                    });
                    sendThread.start();

                } else {
                    // Image or GIF path. The loader is hidden first because this branch shows it
                    // only while saving.
                    Pair<String, JSONObject> taggedMessage = null;
                    LoaderPopupView.getInstance().hide();
                    if (sendCallback != null) {
                        sendPending = true;
                        if (captionInput != null && captionInput.getText() != null) {
                            taggedMessage = MentionParser.extractTaggedText(captionInput);
                        }

                        if (taggedMessage != null) {

                            // An image is flattened to a file only when it has edits and it isn't a
                            // GIF. Otherwise the original URL is sent as is.
                            if (hasEdits() && !isGif) {
                                // Only edited non-GIF images reach here. The flattened image is
                                // saved to a copy in app storage. When the copy returns null, the
                                // source URI's own path is used as the destination.
                                String destinationPath = MediaFileHelper.copyToAppStorage(Uri.parse(mediaUrl),"image", true);

                                if (destinationPath == null) {
                                    destinationPath = Uri.parse(mediaUrl).getPath();
                                }

                                // hasEdits is read before the asynchronous save so that the flag
                                // sent matches the state at tap time.
                                boolean hasEdits = hasEdits();
                                Pair<String, JSONObject> captionMessage = taggedMessage;
                                LoaderPopupView.getInstance().showOnMainThread(null);
                                saveEditedImage(destinationPath, new PhotoEditor.OnSaveListener() {
                                    @Override
                                    public void onSuccess(@NonNull String imagePath) {
                                        LoaderPopupView.getInstance().hide();
                                        String mediaUri;
                                        if (imagePath.startsWith("file://") || imagePath.startsWith("content://")) {
                                            mediaUri = imagePath;
                                        } else {
                                            mediaUri = "file://" + imagePath;
                                        }
                                        // On scoped storage, sendPending is cleared again, so a
                                        // later non-animated disappearance still calls onDismiss.
                                        if (MediaFileHelper.isScopedStorage())
                                        {
                                            sendPending = false;
                                        }
                                        sendCallback.send(captionMessage.first, captionMessage.second, mediaUri, null,hasEdits);
                                    }

                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // On failure only the loader is hidden. Nothing is sent
                                        // and sendPending stays true.
                                        LoaderPopupView.getInstance().hide();
                                    }
                                });
                            }
                            else
                            {
                                // Unedited images and GIFs send the original URL. The edited flag
                                // comes from imageEdited, which is false on this path unless a
                                // crop or filter set it.
                                sendCallback.send(taggedMessage.first, taggedMessage.second, mediaUrl, null, imageEdited);
                            }
                        }
                    }
                }
            }
        });
        barView.addView(btn);

        // Bar background with 16dp rounded top corners and square bottom corners. Each corner
        // takes an x,y radius pair in the order top-left, top-right, bottom-right, bottom-left.
        GradientDrawable bBackground = new GradientDrawable();
        bBackground.setColor(getColor("app_bg"));
        int r = dpToPx(16);
        float[] radi = new float[8];
        radi[0] = r; radi[1] = r; // Top-left
        radi[2] = r; radi[3] = r; // Top-right
        radi[4] = 0; radi[5] = 0; // Bottom-right
        radi[6] = 0; radi[7] = 0; // Bottom-left
        bBackground.setCornerRadii(radi);
        barView.setBackground(bBackground);
        barView.setElevation(dpToPx(15));
        // len is the number of characters still allowed. Example with 256: at 241 characters len
        // is 15 and the counter appears. At 256 characters len is 0 and the one-time toast shows.
        // At 240 characters len is 16, so a visible counter hides and layout reruns.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                int len = maxCaptionLength - str.length();

                if ((len == 16 || str.isEmpty()) && counterText.getVisibility() == View.VISIBLE) {
                    counterText.setVisibility(View.INVISIBLE);
                    layoutViews();
                } else if (len < 16) {
                    counterText.setText(CommonUtils.formatInt(len));
                    if (len == 15) {
                        if (counterText.getVisibility() != View.VISIBLE) {
                            counterText.setVisibility(View.VISIBLE);
                            layoutViews();
                        }
                    } else if (len == 0 && !captionLimitWarned) {
                        captionLimitWarned = true;
                        ChatActionController.getInstance().showToast(localize("caption_max_lenght_msg").replace("$max", CommonUtils.formatInt(maxCaptionLength)));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // setCaptionFocus(true) clears focus, so the keyboard is not raised when the screen opens.
        setBackgroundColor(0xff000000);
        layoutViews();
        setCaptionFocus(true);
    }

    /**
     * Runs from initContext, whenever the counter's visibility changes, and from
     * setupTaggingLayout. For non-video media, each run builds a new PhotoEditor on drawingView
     * and registers this view as its listener again. Example with the counter visible: the caption
     * start margin is 16 + 25 + 10 = 51dp.
     */
    public void layoutViews(){
        int r = dpToPx(56);
        int space = dpToPx(10);
        int padding = dpToPx(8) ;
        int barHeight = dpToPx(64);
        int sendWidth = dpToPx(60);
        int ctrWidth = dpToPx(25);
        int captionLeadingSpace = dpToPx(16);
        int counterWidth;
        if (counterText.getVisibility() == View.VISIBLE) {
            captionLeadingSpace += ctrWidth + space;
            counterWidth = ctrWidth;
        } else {
            counterWidth = 0;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 56dp top margin keeps the navigation bar uncovered. The editor container matches it
        // by taking the screen height minus 56dp.
        layoutParams.setMargins(0,r,0,0); // Add the margin (left, top, right, bottom)
        setLayoutParams(layoutParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getScreenWidth(), getScreenHeight() - dpToPx(56));
        editorContainer.setLayoutParams(params);
        if (!isVideo) {
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            drawingView.getSource().setLayoutParams(rlParams);
            drawingView.setLayoutParams(params);

            final PhotoEditor editor = this.editor = new PhotoEditor.Builder(getContext(), drawingView)
                    .setPinchTextScalable(true)
                    .build();
            editor.setOnPhotoEditorListener(this);

            // Redo and eraser sit in 64dp squares at the top end, 40dp and 120dp from the end
            // edge.
            FrameLayout.LayoutParams redoparams = new FrameLayout.LayoutParams(barHeight, barHeight);
            redoparams.gravity = Gravity.TOP | Gravity.END;
            redoparams.setMarginEnd(dpToPx(40));
            redoButton.setLayoutParams(redoparams);
            redoButton.layoutIconFlipped(ctrWidth + 30, ctrWidth + 30, Gravity.CENTER, false);

            FrameLayout.LayoutParams eraserparams = new FrameLayout.LayoutParams(barHeight, barHeight);
            eraserparams.setMarginEnd(dpToPx(120));
            eraserparams.gravity = Gravity.TOP | Gravity.END;
            eraserButton.setLayoutParams(eraserparams);
            eraserButton.layoutIconFlipped(ctrWidth, ctrWidth, Gravity.CENTER, false);

            FrameLayout.LayoutParams filterParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(70));
            filterParams.gravity = Gravity.BOTTOM;
            // Filter strip is 70dp tall and sits just above the bottom bar, offset by the bar
            // height plus 10px.
            filterParams.bottomMargin = barHeight + 10;
            filterList.setLayoutParams(filterParams);
        }

        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(fParams);
        videoView.setLayoutParams(fParams);

        FrameLayout.LayoutParams pParams = new FrameLayout.LayoutParams(dpToPx(106), dpToPx(106));
        pParams.gravity = Gravity.CENTER;
        playButton.setLayoutParams(pParams);
        playButton.setIconSize(dpToPx(106), dpToPx(106), Gravity.CENTER);

        // Background strip is half the bar height plus the spacing, pinned to the bottom under the
        // pill-shaped bar.
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight / 2 + space);
        bgParams.gravity = Gravity.BOTTOM;
        backgroundView.setLayoutParams(bgParams);

        FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
        pillParams.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(pillParams);
        captionBackground.setCornerRadius(barHeight / 2);

        FrameLayout.LayoutParams sendParams = new FrameLayout.LayoutParams(sendWidth, LayoutParams.MATCH_PARENT);
        sendParams.gravity = Gravity.END;
        sendButton.setLayoutParams(sendParams);
        sendButton.layoutIconWithGravity(dpToPx(20), dpToPx(20), dpToPx(22), Gravity.START | Gravity.CENTER_VERTICAL);


        // Caption spans the bar between the leading space (which includes the counter when
        // visible) and the 60dp send button at the end.
        FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(32));
        captionParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        captionParams.setMarginStart(captionLeadingSpace);
        captionParams.setMarginEnd(sendWidth);
        captionInput.setLayoutParams(captionParams);
        captionInput.setPaddingRelative(padding, dpToPx(3), padding, dpToPx(7));

        FrameLayout.LayoutParams ctrParams = new FrameLayout.LayoutParams(counterWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctrParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        ctrParams.setMarginStart(dpToPx(16));
        counterText.setLayoutParams(ctrParams);
        counterText.setGravity(Gravity.CENTER);

        // Suggestion list height is the list's own height plus half the bar and the spacing. The
        // bottom margin of half a bar lets it rise from behind the bar, and it has 20dp side
        // insets.
        FrameLayout.LayoutParams suggestionParams = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT
                        , taggingView.getListHeight() + barHeight / 2 + space);
        suggestionParams.gravity = Gravity.BOTTOM;
        suggestionParams.setMargins(dpToPx(10) * 2, 0,dpToPx(10) * 2, barHeight / 2);

        taggingView.setLayoutParams(suggestionParams);
    }

    /**
     * true clears the caption's focus and false requests it.
     */
    public void setCaptionFocus(boolean shouldClear){
        if (shouldClear){
            captionInput.clearFocus();
        }
        else {
            captionInput.requestFocus();
        }
    }

    /**
     * Null is ignored. The URI's thumbnail is loaded into imageView under the play button, and
     * resetNavigation hides the image tools.
     */
    public void setVideoUri(Uri url){
        if (url == null) return;
        isVideo = true;
        mediaUrl = url.toString();
        videoView.setVideoUri(url);
        ImageLoader.loadWithEmptySignature(mediaUrl, imageView);
        playButton.show();
        resetNavigation();
    }

    /**
     * The play button disappears for good, and the video view replaces the thumbnail area.
     */
    private void onPlayTapped(BaseView playBtn){
        playButton.hide();
        videoView.setVisibility(VISIBLE);
        videoView.togglePlaybackIfReady();
    }

    /**
     * Swaps from the plain image view to the editor and loads the media into the editor's source
     * image.
     */
    private void showImageView(){
        imageView.setVisibility(GONE);
        drawingView.setVisibility(VISIBLE);
        ImageLoader.loadNoFlags(mediaUrl, drawingView.getSource());
    }

    /**
     * Either value of shouldAdd re-applies currentFilter to the editor. Exceptions from the editor
     * are printed and otherwise ignored.
     */
    private void applyFilter(Boolean shouldAdd){
        if (this.currentFilter != PhotoFilter.NONE) {
            try {
                if (shouldAdd){
                    editor.setFilterEffect(currentFilter);
                    }
                else {
                    editor.setFilterEffect(currentFilter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEditTextChangeListener(@Nullable View view,@Nullable String old, int colorCode) {
        float[] x = new float[]{view.getX()};
        float[] y = new float[]{view.getY()};

        ChatActionController.getInstance().openPhotoEditor(view, getHistoryData(), Uri.parse(mediaUrl), old, colorCode, new TextEditView.TextEditDelegate() {

            @Override
            public void onTextApplied(String string, int hexColor, Stack<ShapeAndPaint> stack, List<View> list) {
                setNavigationViewItem(ImageEditView.this, true);
                if (hexColor == 0) {
                    hexColor = Color.GREEN;
                }

                TextStyleBuilder styleBuilder = new TextStyleBuilder();
                styleBuilder.withTextColor(hexColor);
                styleBuilder.withTextSize(36);

                if ( view != null) {
                    float pastX = view.getX(), pastY = view.getY();
                    if (x[0] < 0) {
                        x[0] = 0;
                    }
                    if (y[0] < 0) {
                        y[0] = 0;
                    }
                    if (x[0] >  (ImageEditView.this.getScreenWidth() * 2 / 3)) {
                        x[0] = ImageEditView.this.getScreenWidth() * 2 / 3;
                    }
                    if (y[0] > (ImageEditView.this.getScreenHeight() * 2 / 3)) {
                        y[0] = ImageEditView.this.getScreenHeight() * 2 / 3;
                    }
                    view.setX(x[0]);
                    view.setY(y[0]);
                    editor.editText(view, string, styleBuilder);
                    // After the text is edited in place, strokes and views returned by the editor
                    // are merged back into the photo.
                    restoreState(stack, list);
                }
            }

            @Override
            public void onCancel() {
                // Cancelling the text editor puts back the snapshot taken before the tool opened.
                restoreSnapshot();
            }
        });
    }

    /**
     * Re-adds every backed-up view to the photo. The undo button is shown only if any layer
     * remains.
     */
    private void restoreSnapshot(){
        setNavigationViewItem(this, true);
        // On cancel, every backed-up view is put back over the photo.
        for (View v : (CopyOnWriteArrayList<View>) backupViews){
            EditorLayers.restore(drawingView, v);
        }
        if (!EditorLayers.isEmpty(drawingView)) {
            showSaveBar();
        }
    }

    /**
     * Confirming deletes the file at mediaUrl and sets the navigation flag. Declining leaves the
     * screen as it is.
     */
    private void confirmDiscard() {
       PopupOverlay.getInstance().showAttachment(
                PopupFactory.create(context)
                        .setTexts(localize("discard_photo_q"), "", localize("no"), localize("discard"))
                        .setOffset(dpToPx(40))
                        .setListener(new PopupFactory.AnswerListener() {
                            @Override
                            public void onPositive(PopupFactory.Answer answer) {
                                MediaFileHelper.deleteFile(mediaUrl);
                                setNavigationFlag(true);
                            }
                            @Override
                            public void onNegative(PopupFactory.Answer answer) {

                            }
                        })
                        .build());
                        }

    @Override
    public boolean onBackPressed(){
        if (ChatActionController.getInstance().isOverlayActive()) {
            ChatActionController.getInstance().dismissPopups();
            ChatActionController.getInstance().dismissPopups();
            return true;
        }
        if( filterListVisible){
            setFilterListVisible(false);
            return true;
        }
        if (hasEdits()) {
            confirmDiscard();
            return true;
        }
        return false;
    }

    /**
     * Keeps filterListVisible in step with the list's visibility, since back handling and nav
     * clicks read the flag.
     */
    private void setFilterListVisible(boolean filterListVisible) {
        if (filterListVisible) {
            filterList.setVisibility(VISIBLE);
        } else {
            filterList.setVisibility(GONE);
        }
        this.filterListVisible = filterListVisible;
    }

    /**
     * Strokes already on the stack are moved to its top. Example: stack [A, B] with draws [A]
     * becomes [B, A]. Views are detached from any FrameLayout parent, and only text-type views are
     * re-added. The undo button state is then refreshed.
     */
    private void restoreState(List<ShapeAndPaint> draws, List<View> viewList){

        if (draws != null) {
            // Strokes already on the stack are moved to its top instead of being duplicated. The
            // loop is bracketed by switching brush drawing on and off.
            ArrayList<ShapeAndPaint> drawList = EditStateStore.getInstance().copyStrokes(draws);
            editor.setBrushDrawingMode(true);
            for (ShapeAndPaint stroke : drawList) {
                EditorLayers.strokes(drawingView).remove(stroke);
                EditorLayers.strokes(drawingView).push(stroke);
            }
            editor.setBrushDrawingMode(false);
        }
        if (viewList != null && viewList.size() > 0) {
            for (View v : viewList) {
                // A view still attached to its editing container must leave that parent before it
                // can be re-added to the photo.
                if (v.getParent() != null && (v instanceof FrameLayout)) {
                    ((ViewGroup) (v.getParent())).removeView(v);
                }
                if (EditorLayers.typeOf(v) == ViewType.TEXT) {
                    EditorLayers.restore(drawingView, v);
                }
            }
        }
        updateEditState(editor, drawingView);
    }

    /**
     * Shows the undo button while any layer exists and hides it otherwise.
     */
    private void updateEditState(PhotoEditor editor, PhotoEditorView drawingView){
        if (!EditorLayers.isEmpty(drawingView)) {
            showSaveBar();
        } else {
            updateNavigationBar();
        }

    }

    private RecyclerView filterList;

    private boolean filterListVisible;

    @Override
    public void onNavBarClick(int itemId, JSONObject item) {
        if(isVideo) {
            super.onNavBarClick(itemId, item);
            return;
        }
        filterList.getRecycledViewPool().clear();
        filterList.getRecycledViewPool().setMaxRecycledViews(0,0);
        setFilterListVisible(false);
        List list = EditorLayers.addedViews(drawingView);
        if (list != null) {
            backupViews = new CopyOnWriteArrayList<View>(list);
        }

        Stack draws = EditorLayers.strokes(drawingView);
        if (draws != null) {
            backupDraws = new CopyOnWriteArrayList<ShapeAndPaint>(draws);
        }

        // Crop with edits. The image is flattened to a copy first, so strokes and text are baked
        // into the cropped result.
        if (itemId == 21) {
            if (hasEdits()) {
                ChatActionController.getInstance().closeHost(getContext());
                LoaderPopupView.getInstance().showOnMainThread(null);
                String destinationPath = MediaFileHelper.copyToAppStorage(Uri.parse(mediaUrl),"image",
                        true);
                saveEditedImage(destinationPath, new PhotoEditor.OnSaveListener() {
                    @Override
                    public void onSuccess(@NonNull String imagePath) {
                        LoaderPopupView.getInstance().hide();
                        String mediaUri;
                        // On scoped storage, the saved copy's plain path gets a file scheme before
                        // it is parsed into a URI.
                        if (MediaFileHelper.isScopedStorage()) {
                            mediaUri = "file://" + destinationPath;
                        } else {
                            mediaUri = destinationPath;
                        }
                         ChatActionController.getInstance().editImage(Uri.parse(mediaUri), ImageCropView.CropFor.SHARED_IMAGE, new app.editor.ImageEditView.EditorCallback() {
                            @Override
                            public void onImageSelected(JSONObject jsonObject) {
                                ChatActionController.getInstance().showScreen(ImageEditView.this,true);
                                // The result is copied locally under its own name and removed from
                                // the media store. Layers are then cleared because they are now
                                // part of the pixels.
                                if (jsonObject.has("image")) {
                                    MediaFileHelper.deleteFile(destinationPath);
                                    Uri uri = (Uri) jsonObject.opt("image");
                                    String fileName = MediaFileHelper.getNameAfterSlash(uri.toString());
                                    File file = new File(MediaFileHelper.copyToLocalWithName(uri, "image", fileName));
                                    deleteFromMediaStore(getContext(), uri.toString());
                                    uri = Uri.fromFile(file);
                                    applyFilter(false);
                                    setImageUri(uri);
                                    imageEdited = true;
                                    editor.clearAllViews();
                                    EditorLayers.clear(drawingView);
                                    backupViews = new CopyOnWriteArrayList<View>();
                                    updateNavigationBar();
                                }
                            }

                            @Override
                            public void onCancel() {
                                // Cancel deletes the flattened copy, reloads the original media
                                // and restores the strokes and views snapshotted before the crop.
                                ChatActionController.getInstance().showScreen(ImageEditView.this,true);
                                MediaFileHelper.deleteFile(destinationPath);
                                setImageUri(Uri.parse(mediaUrl));
                                restoreState(backupDraws.subList(0, backupDraws.size()), backupViews);
                            }

                            @Override
                            public void onImagesSelected(JSONArray jsonArray) {

                            }
                        });
                    }

                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LoaderPopupView.getInstance().hide();
                        Log.e("SAVE", "onFailure: " );
                    }
                });


            } else {
                // Crop without edits works on a copy of the original. The copy is deleted on both
                // select and cancel.
                String destinationPath = MediaFileHelper.copyToAppStorage(Uri.parse(mediaUrl),"image",
                        true);
                String mediaUri;
                if (MediaFileHelper.isScopedStorage()) {
                    mediaUri = "file://" + destinationPath;
                } else {
                    mediaUri = destinationPath;
                }
                ChatActionController.getInstance().editImage(Uri.parse(mediaUri), ImageCropView.CropFor.SHARED_IMAGE, new app.editor.ImageEditView.EditorCallback() {
                    @Override
                    public void onImageSelected(JSONObject jsonObject) {
                        ChatActionController.getInstance().showScreen(ImageEditView.this,true);
                        MediaFileHelper.deleteFile(destinationPath);
                        if (jsonObject.has("image")) {
                            Uri uri = (Uri) jsonObject.opt("image");
                            applyFilter(false);
                            setImageUri(uri);
                            imageEdited = true;
                            editor.clearAllViews();
                            EditorLayers.clear(drawingView);
                            backupViews = new CopyOnWriteArrayList<View>();
                            updateNavigationBar();
                        }
                    }

                    @Override
                    public void onCancel() {
                        ChatActionController.getInstance().showScreen(ImageEditView.this,true);
                        MediaFileHelper.deleteFile(destinationPath);
                    }

                    @Override
                    public void onImagesSelected(JSONArray jsonArray) {

                    }
                });
            }
        } else if (itemId == 22) {
        // Adds new text. Strokes and views from the editor are restored first, and the text is
        // added only when non-empty. A color of 0 falls back to green, and the current filter is
        // re-applied.
        ChatActionController.getInstance().openPhotoEditor(null, getHistoryData(), Uri.parse(mediaUrl), "", Color.GREEN, new TextEditView.TextEditDelegate() {
            @Override
            public void onTextApplied(String string, int hexColor, Stack<ShapeAndPaint> stack, List<View> list) {
                setNavigationViewItem(ImageEditView.this, true);
                restoreState(stack, list);
                if (!string.equals("")) {
                    if (hexColor == 0) {
                        hexColor = Color.GREEN;
                    }
                    TextStyleBuilder styleBuilder1 = new TextStyleBuilder();
                    styleBuilder1.withTextColor(hexColor);
                    styleBuilder1.withTextSize(36);
                    editor.addText(string, styleBuilder1);
                    applyFilter(true);
                    showSaveBar();
                }
            }

            @Override
            public void onCancel() {
                restoreSnapshot();
            }
        });
    }
        else if (itemId == 24) {
            // A sticker bitmap from the picker is added as an image layer, the filter is
            // re-applied and the undo button is shown.
            ChatActionController.getInstance().startSession(getContext(), new StickerPopup.BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    editor.addImage(bitmap);
                    applyFilter(true);
                    showSaveBar();
                }
            });
        } else if (itemId == 23){
            // Alternates between opening and closing the filter strip. Each opening builds a fresh
            // adapter for the current mediaUrl.
            if (filtersAllowed) {
                filterAdapter = new FilterAdapter(getContext(), mediaUrl, new OnFilterSelectedListener() {
                    @Override
                    public void onFilterSelected(PhotoFilter filter) {
                        // A pick marks the image as edited, applies the filter, closes the strip
                        // and resets the source image to fill its parent.
                        currentFilter = filter;
                        imageEdited = true;
                        editor.setFilterEffect(currentFilter);
                        setFilterListVisible(false);
                        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        drawingView.getSource().setLayoutParams(rlParams);
                        showSaveBar();
                    }
                });
                filterList.setAdapter(filterAdapter);
                setFilterListVisible(true);
                filtersAllowed = false;
            } else {
                setFilterListVisible(false);
                filtersAllowed = true;
            }
        }
        else if(itemId == 15){
            // Drawing editor. Apply merges the returned strokes and views, and cancel restores the
            // snapshot.
            ChatActionController.getInstance().showPhotoEditor(getHistoryData(), Uri.parse(mediaUrl), new DrawingEditorView.EditCallback() {
                @Override
                public void onEditsApplied(Stack<ShapeAndPaint> draws, List<View> views)
                {
                    setNavigationViewItem(ImageEditView.this, true);
                    restoreState(draws, views);
                }

                @Override
                public void onCancel()
                {
                    restoreSnapshot();
                }
            });
        }
        else if(itemId == 26){
            // Undo refreshes the undo button, which stays visible only while layers remain.
            editor.undo();
            updateEditState(editor, drawingView);
        }
        else {
            // Any other item is treated as leaving the screen. Unsaved edits ask for discard
            // first, and the superclass runs only when there are none.
            ChatActionController.getInstance().dismissPopups();
            if (filterListVisible) {
                setFilterListVisible(false);
            }
            if (hasEdits()) {
                confirmDiscard();
            } else {
                super.onNavBarClick(itemId, item);
            }
        }
    }

    /**
     * Hides the undo button once no layers remain.
     */
    private void updateNavigationBar(){
        mNavigationView.hideUndoButton();
    }

    /**
     * Counts as edited if the image was cropped or filtered, or any stroke or added view exists.
     */
    private boolean hasEdits(){
        return imageEdited ||
                getDrawedViews().size() > 0 ||
                getAddedViews().size() > 0;
    }

    @SuppressLint("MissingPermission")
    private void saveEditedImage(String destinationPath, PhotoEditor.OnSaveListener listener) {

        editor.saveAsFile(destinationPath, new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(@NonNull String imagePath) {

                Log.e("PhotoEditor", "Image Saved Successfully ");
                listener.onSuccess(imagePath);

            }

            @Override
            public void onFailure(@NonNull Exception exception) {

                Log.e("PhotoEditor", "Failed to save Image" + exception.getMessage());
                listener.onFailure(exception);
            }
        });

    }

    /**
     * Shows the undo button while the photo has layers.
     */
    private void showSaveBar(){
        mNavigationView.showUndoButton();
    }

    /**
     * GIFs are shown in the plain image view and never enter the editor. isGif makes
     * viewWillAppear skip the tools and makes send use the original URL.
     */
    public void setGifUrl(String gifUrl) {
        mediaUrl = gifUrl;
        playButton.hide();
        isGif = true;
        imageView.setVisibility(VISIBLE);
        drawingView.setVisibility(GONE);
        ImageLoader.loadGif(gifUrl, imageView);
    }

    /**
     * Null is ignored. GIF URLs are sent to setGifUrl, and other non-empty URLs are loaded into
     * the editor on the main thread.
     */
    public void setImageUri(Uri uri){
        if (uri == null) return;
        mediaUrl = uri.toString();
        playButton.hide();
        if (ImageLoader.isGifUrl(mediaUrl)) {
            setGifUrl(mediaUrl);
            return;
        }
        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            postToMainThread(this::showImageView);
        }
    }
    private List<View> getAddedViews() {
        return EditorLayers.addedViews(drawingView);
    }
    private Stack<ShapeAndPaint> getDrawedViews() {
        return EditorLayers.strokes(drawingView);
    }
    /**
     * Bundles the current added views and strokes so the text and drawing editors can show and
     * return them.
     */
    private EditState getHistoryData(){
        return new EditState(getAddedViews(), getDrawedViews());
    }

    @Override
    public void onTouchSourceImage(@Nullable MotionEvent event) {
        setFilterListVisible(false);
    }

    @Override
    public void onStartViewChangeListener(@Nullable ViewType viewType) {

    }

    @Override
    public void onStopViewChangeListener(@Nullable ViewType viewType) {

    }

    @Override
    public void onAddViewListener(@Nullable ViewType viewType, int brushes) {
    }

    @Override
    public void onRemoveViewListener(@Nullable ViewType viewType, int brushes) {
    }

    @Override
    public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            mNavigationView.showBackButton();
            backgroundView.setBackgroundColor(getColor("app_bg"));
            counterText.setTextColor(getColor("about_color"));
            captionInput.setTextColor(getColor("about_color"));
        captionInput.setHintTextColor(getColor("about_color"));
            captionInput.setTextColor(getColor("settings_title"));

        // 2. Create the GradientDrawable with a stroke
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(8)); // Ensure you use dpToPx helper

        // Set the stroke: thickness and color
        int strokeWidth = dpToPx(1);

        shape.setStroke(strokeWidth, getColor("gochat_separator"));

        captionInput.setBackground(shape);
        bottomBar.setElevation(dpToPx(15));



        GradientDrawable bBackground = new GradientDrawable();
        bBackground.setColor(getColor("app_bg"));
        int r = dpToPx(16);
        float[] radi = new float[8];
        radi[0] = r; radi[1] = r; // Top-left
        radi[2] = r; radi[3] = r; // Top-right
        radi[4] = 0; radi[5] = 0; // Bottom-right
        radi[6] = 0; radi[7] = 0; // Bottom-left
        bBackground.setCornerRadii(radi);
        bottomBar.setBackground(bBackground);
            setBackgroundColor(0xff000000);
        }

    /**
     * Sets the initial caption. It passes through the length filter and any text watchers like
     * typed text.
     */
    public void setLegendText(String legend) {
            captionInput.setText(legend);
        }

        /**
         * Stores the message being forwarded for the video send path.
         */
        public void setMessageToForward(Message message) {
        this.messageToForward = message;
        }

    /**
     * Feeds contacts to the suggestion list and adds a second caption watcher with the same
     * counter logic plus mention handling. Ends with a layout pass to size the list.
     */
    public void setupTaggingLayout(List<Vcard> vCards) {
        taggingView.setVCards(vCards);
        captionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence textString, int start, int count, int after) {
                textEdited = true;
            }
            @Override
            public void onTextChanged(CharSequence textString, int start, int before, int count) {
                textEdited = true;
                String str = textString.toString();
                int len = maxCaptionLength - str.length();
                if ((len == 16 || str.isEmpty()) && counterText.getVisibility() == View.VISIBLE) {
                    counterText.setVisibility(View.INVISIBLE);
                    layoutViews();
                } else if (len < 16) {
                    counterText.setText(CommonUtils.formatInt(len));
                    if (len == 15) {
                        if (counterText.getVisibility() != View.VISIBLE) {
                            counterText.setVisibility(View.VISIBLE);
                            layoutViews();
                        }
                    } else if (len == 0 && !captionLimitWarned) {
                        captionLimitWarned = true;
                        ChatActionController.getInstance().showToast(localize("caption_max_lenght_msg").replace("$max", CommonUtils.formatInt(maxCaptionLength)));
                    }
                }
                // A pure deletion with the cursor inside a mention removes the whole mention and
                // its tagged item, then moves the cursor to the end.
                if (count == 0) {
                    TagEditText input = captionInput;
                    int start_ = input.getSelectionStart();
                    MentionInfo linkStart = input.linkAt(start_);
                    if (linkStart != null && linkStart.rawName != null) {
                        input.removeLink(linkStart);
                        input.moveCursorToEnd();
                        input.removeTaggedItem(linkStart.rawName.toString());
                        return;
                    }
                }
                // Takes the text from the mention before the cursor up to the next mention, or to
                // the end, and filters contacts by it. A match opens the list and no match closes
                // it. Index errors from the search are logged and ignored.
                int sel = MentionParser.findPreviousMention(captionInput.getSelectionStart(), textString.toString());
                try {
                    int nextMention = MentionParser.findNextMention(sel, str);
                    int end = nextMention == -1 ? str.length() : nextMention;
                    String test = str.substring(sel, end);
                    List<Vcard> vCards_ = taggingView.filterVCards(test);
                    if (vCards_ != null && vCards_.size() > 0 && !taggingView.isVisible()) {
                        taggingView.slideIn();
                    } else if ((vCards_ == null || vCards_.size() == 0) && taggingView.isVisible()) {
                        taggingView.slideOut();
                    }
                } catch(Exception e){
                        DebugLog.logError(e);
                }
            }
            @Override
            public void afterTextChanged(Editable str){
                    // Clearing the caption closes any open suggestion list.
                    if (str.toString().isEmpty() && taggingView.isVisible()) {
                        taggingView.slideOut();
                    }
                }
            });
            // A cursor placed inside a mention snaps to the nearer edge. Example: mention spanning
            // 4..10 has its midpoint at 7, so tapping at 8 moves the cursor to 10 and tapping at 5
            // moves it to 4. Right after a text edit no snapping happens, and textEdited is
            // cleared.
            captionInput.selectionListener = new TagEditText.SelectionListener() {
                @Override
                public void onSelectionChange(int start, int end) {
                    TagEditText input = captionInput;
                    MentionInfo linkStart = input.linkAt(start);
                    if (linkStart != null && start != 0 && !textEdited) {
                        int link = linkStart.start;
                        int linkEnd = linkStart.end;
                        if (start >= link + (linkEnd - link)/2) {
                            int len = input.getText().length();
                            if (linkEnd > len) {
                                input.setSelection(len, len);
                            } else {
                                input.setSelection(linkEnd, linkEnd);
                            }
                        } else  {
                            if (link < 0) {
                                input.setSelection(0, 0);
                            } else {
                                input.setSelection(link, link);
                            }
                        }
                    } else {
                        textEdited = false;
                        input.notifySelectionChanged(start, end);
                    }
                }
            };
            layoutViews();
        }
}
