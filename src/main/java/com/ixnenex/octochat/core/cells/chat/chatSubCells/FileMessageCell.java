/*
 * Shows one file message in a chat list: a bar with a document or PDF icon, the file name and one
 * of a download button, an upload button or a progress ring, with a detail line (pages, size,
 * type) and the timestamp bubble below it, plus a first-page preview for PDFs. setMessage picks
 * the transfer state through the show*State helpers, fills the name and details and then calls
 * layoutViews, which sizes the cell by whether the preview is visible. Upload progress arrives
 * through onUploadProgress once the cell has registered itself as an upload progress delegate.
 * Download results arrive through transferListener, which retryUpload hands to ChatManager and
 * setMessage re-attaches for pending messages.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.callback.CompletionCallback;
import app.channel.ChannelMessageSender;
import app.chat.send.ChatController;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.event.CoreResult;
import app.event.DownloadResult;
import app.event.ErrorResponse;
import app.event.TransferError;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.listener.OutcomeListener;
import app.listener.PermissionCallback;
import app.listener.VerificationListener;
import ui.loader.ImageLoaderView;
import ui.loader.SimpleProgressView;
import app.call2.MediaTransfer;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.model.DbFileMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.MessageFactory;

import java.io.File;
import java.io.IOException;

/**
 * File message cell.
 * <p>
 * Layout features:
 * - Optional PDF preview image (full-width, rounded corners)
 * - Bottom file info container (document icon + filename + download/upload/progress)
 * - Detail text (pages, size, file type) and message info below the container
 */
public class FileMessageCell extends ChatCellBase {

    // ── UI components ──────────────────────────────────────────────────

    /** File info container (bottom bar with document icon + filename) */
    protected FrameLayout container;

    /** Document / PDF icon */
    protected ImageView docIcon;

    /** PDF preview image (shown above file container) */
    protected ImageView pdfPreview;

    /** File name label */
    protected TextView titleView;

    /** File details label (below container) */
    protected TextView detailView;

    /** Message timestamp and status info */
    protected MessageBubbleCell messageInfo;

    /** Download button */
    protected IconButton downloadButton;

    /** Upload button */
    protected IconButton uploadButton;

    /** Progress view for upload/download */
    protected SimpleProgressView progressView;

    /** Loader view */
    protected ImageLoaderView loaderView;

    // ── Cached state ───────────────────────────────────────────────────

    private int cellWidth;
    /**
     * Set again on every layoutViews call: 75dp normally, 196dp while the PDF preview is visible.
     */
    private int cellHeight;
    private int contentWidth;
    /**
     * Height left for the preview: cellHeight minus the 32dp bar margin and twice the 12dp
     * padding, e.g. 196 − 32 − 24 = 140dp.
     */
    private int contentHeight;

    /** Background drawable for the file container */
    private GradientDrawable background;

    // ── Transfer listener ──────────────────────────────────────────────

    protected VerificationListener transferListener = new VerificationListener() {
        // Gets download results for whichever message this listener was registered for, which need
        // not be the one the cell shows now. Only a successful DownloadResult or a failure that
        // carries an error changes anything.
        @Override
        public void onVerified(boolean success, CoreResult result, TransferError error) {
            if (success) {
                if (result != null && result instanceof DownloadResult) {
                    DownloadResult dr = (DownloadResult) result;
                    final int progress = dr.getProgress();

                    // Counts as in progress only with no local path and a progress that is neither
                    // -1 nor 100 or more; e.g. progress 40 with a null path only moves the ring,
                    // while a set path, progress 100 or progress -1 goes to the completion branch.
                    if (dr.getLocalPath() == null && progress != -1 && progress < 100) {
                        // Download in progress
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                progressView.setProgress(progress);
                            }
                        });
                    } else {
                        // Download complete. The cell may show another message by now, so the
                        // downloaded one is taken by its id and the views change only while they
                        // still show it.
                        Message downloaded = dr.getMid().equals(message.getMid()) ? message : DatabaseHub.messageRepository.findMessageById(dr.getMid());
                        if (downloaded == null) return;
                        if (downloaded == message) {
                            progressView.setProgress(progress);
                            showDoneState();
                        }
                        // The local path, the "S" status and the downloaded flags are then set on
                        // the found message, whether or not the cell still shows it.
                        ChatManager.getInstance().removePendingMessage(downloaded);

                        AChat chat = ChatManager.getInstance().getChat(downloaded.getChatUser());
                        downloaded.setLocalPath(dr.getLocalPath());
                        downloaded.setStatus("S");

                        // A stored file record that is not yet flagged is simply marked
                        // downloaded; otherwise, for a channel message, the message body's media
                        // block is rewritten and the message stored again.
                        DbFileMessage dbfile = DatabaseHub.filesDatabaseManager.findFileByMid(downloaded.getMid());
                        if (dbfile != null && !dbfile.isDownloaded()) {
                            dbfile.setDownloaded(true);
                            Core.INSTANCE.getDaoSession().getFilesDao().update(dbfile);
                        } else if (downloaded.isChannelMessage()) {
                            downloaded.setIsDownloaded(1);
                            // The body is parsed from JSON, given a media block if it has none,
                            // filled from the message's name, size and thumbnail with the
                            // uploading flag set to 4, and serialized back into the message before
                            // insertMessage.
                            MessageDetail body = MessageFactory.createGson().fromJson(downloaded.getMsgBody(), MessageDetail.class);
                            MediaDetail mediaDetail = body.getMedia();
                            if (mediaDetail == null) {
                                mediaDetail = new MediaDetail();
                                body.setMedia(mediaDetail);
                            }
                            mediaDetail.setFileUrl(downloaded.getFileName());
                            mediaDetail.setFileName(downloaded.getFileName());
                            mediaDetail.setFileSize(downloaded.getFileSize());
                            mediaDetail.setThumbImage(downloaded.getThumbImage());
                            mediaDetail.setIsUploading(4);

                            downloaded.setMsgBody(MessageFactory.createGson().toJson(body));
                            DatabaseHub.messageRepository.insertMessage(downloaded);

                            // A new file record built from the updated message is marked
                            // downloaded and written through the files DAO.
                            DbFileMessage fileMessage = new DbFileMessage(downloaded);
                            fileMessage.setDownloaded(true);
                            Core.INSTANCE.getDaoSession().getFilesDao().update(fileMessage);
                        }

                        // The "seen" status update is sent only when ChatManager knows the chat
                        // the message belongs to.
                        if (chat != null) {
                            String msgId = downloaded.getMid();
                            String chatId = downloaded.getChatUser();
                            ChatController chatController = new ChatController();
                            chatController.updateMessageStatus(chatId, msgId, "seen", null);
                        }
                    }
                }
            } else if (error != null) {
                // On failure the pending entry is dropped and the download button comes back so
                // the user can try again, while the cell still shows that message; a failure with
                // no error object changes nothing.
                ChatManager.getInstance().removePendingMessageById(error.getMid());
                if (error.getMid().equals(message.getMid())) showDownloadState();
            }
        }
    };

    public FileMessageCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // -1 means the shared colour has not been read yet; it must be set before detailView is
        // styled with it below.
        if (ThemeHelper.noValue == -1) {
            ThemeHelper.noValue = getColor("about_color");
        }

        final int radius = dpToPx(12);

        // ── PDF preview image ──────────────────────────────────────────
        pdfPreview = new ImageView(context);
        pdfPreview.setScaleType(ImageView.ScaleType.FIT_XY);
        // The outline is rebuilt from the view's current size, so the 12dp rounding follows
        // whatever size layoutViews gives the preview; setClipToOutline below makes the bitmap
        // follow the rounded shape.
        pdfPreview.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), radius);
            }
        });
        // Hidden by default; setMessage makes it visible only for PDFs that have a thumbnail URL
        // or a page that could be rendered.
        pdfPreview.setVisibility(View.GONE);
        pdfPreview.setClipToOutline(true);
        pdfPreview.setElevation(dpToPx(1));
        addView(pdfPreview);

        // ── File info container (bottom bar) ───────────────────────────
        container = new FrameLayout(context);
        // Kept in a field so layoutViews can switch between fully and bottom-only rounded corners
        // and setSkin can recolour it.
        background = new GradientDrawable();
        container.setBackground(background);
        addView(container);

        // Document icon
        docIcon = new ImageView(context);
        docIcon.setImageResource(ThemeHelper.getThemedIcon("doc"));
        docIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(docIcon);

        // Download button
        downloadButton = new IconButton(context);
        downloadButton.setIconResource(ThemeHelper.getThemedIcon("download_btn"), 0);
        container.addView(downloadButton);
        downloadButton.setOnTapListener(view -> onDownloadTapped(view));
        // Both buttons start hidden; the show*State helpers decide which control is visible in the
        // bar.
        downloadButton.hide();

        // Upload button
        uploadButton = new IconButton(context);
        uploadButton.setIconResource(ThemeHelper.getThemedIcon("upload_btn"), 0);
        container.addView(uploadButton);
        uploadButton.setOnTapListener(view -> onUploadTapped(view));
        uploadButton.hide();

        // Progress view + loader
        loaderView = new ImageLoaderView(context);
        progressView = new SimpleProgressView(context);
        // A tap cancels the running transfer: for "file" messages for which the helper returns
        // true it cancels the upload, and for those it returns false for, and for every other
        // message type, it cancels the download.
        progressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("file".equals(message.getMsgType())) {
                    if (com.ixnenex.octochat.model.MessageBodyHelper.isDownloadNeeded(message)) {
                        cancelUpload();
                    } else {
                        cancelDownload();
                    }
                } else {
                    cancelDownload();
                }
            }
        });
        container.addView(progressView);
        progressView.hide();

        // Title (filename)
        titleView = new TextView(context);
        applyFont(titleView, Typeface.NORMAL, 14, getColor("navigation_title"));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(localize("file"));
        container.addView(titleView);

        // Detail text (below container)
        detailView = new TextView(context);
        applyFont(detailView, Typeface.NORMAL, 10, ThemeHelper.noValue);
        detailView.setSingleLine(true);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        addView(detailView);

        if (isRtlLayout()) {
            detailView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }

        // Timestamp + status bubble
        messageInfo = new MessageBubbleCell(context);
        // Gravity set on the bubble's inner container keeps the time and status left-aligned
        // inside the bubble, while layoutViews pins the bubble itself to the bottom end of the
        // cell.
        messageInfo.container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        addView(messageInfo);

        // The first layout runs with the preview hidden, so a fresh cell is 75dp tall until a
        // message is bound.
        layoutViews();
    }

    // ── Layout ─────────────────────────────────────────────────────────

    protected void layoutViews() {
        // 40dp is reused as the button width, the progress ring's size and the title's end margin
        // when a control is visible.
        final int padding = dpToPx(40);
        final int paddingTimeL = dpToPx(24);
        final int containerIconWidth = dpToPx(16);
        final int containerIconHeight = dpToPx(21);
        final int containerTitleMargin = dpToPx(32);
        final int containerHeight = dpToPx(38);
        final int initialPadding = dpToPx(12);

        cellWidth = dpToPx(280);
        cellHeight = dpToPx(75);

        if (pdfPreview.getVisibility() == View.VISIBLE) {
            cellHeight = dpToPx(196);
        }

        contentWidth = cellWidth - initialPadding * 2;
        // With no preview this gives 75 − 32 − 24 = 19dp; the value only sizes the preview, which
        // is laid out only when visible.
        contentHeight = cellHeight - containerTitleMargin - initialPadding * 2;

        // Configure container (bottom file bar)
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
        params.gravity = Gravity.BOTTOM;
        // The bar sits 32dp above the cell's bottom, which leaves room for the detail line and the
        // timestamp bubble, both placed 9dp from the bottom.
        params.bottomMargin = containerTitleMargin;
        params.setMarginStart(initialPadding);
        params.setMarginEnd(initialPadding);
        container.setLayoutParams(params);
        container.setElevation(dpToPx(1));

        // Configure document icon
        params = new FrameLayout.LayoutParams(containerIconWidth, containerIconHeight);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.setMarginStart(initialPadding);
        docIcon.setLayoutParams(params);

        // Configure title label
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The end margin is worked out in two steps: 12dp when the download button is hidden, else
        // 52dp, and then 40dp whenever any of the three controls is visible. A visible download
        // button therefore ends at 40dp, and an empty bar ends at 12dp.
        params.setMarginStart(dpToPx(32));
        if (downloadButton.isHidden()) {
            params.setMarginEnd(initialPadding);
        } else {
            params.setMarginEnd(initialPadding + padding);
        }
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        if (!downloadButton.isHidden() || !uploadButton.isHidden() || !progressView.isHidden()) {
            params.setMarginEnd(padding);
        }
        titleView.setLayoutParams(params);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        // Configure download button
        params = new FrameLayout.LayoutParams(padding, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        downloadButton.setLayoutParams(params);
        downloadButton.setIconSize(paddingTimeL, paddingTimeL, Gravity.CENTER);

        // Configure upload button
        params = new FrameLayout.LayoutParams(padding, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        uploadButton.setLayoutParams(params);
        uploadButton.setIconSize(paddingTimeL, paddingTimeL, Gravity.CENTER);

        // Configure progress view
        params = new FrameLayout.LayoutParams(padding, padding);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        progressView.setLayoutParams(params);
        // The ring takes its three sizes as raw numbers, not through dpToPx like the other
        // measures here.
        progressView.setRingDimensions(40, 5, 8);

        // Configure loader view
        loaderView.setLayoutParams(params);
        loaderView.setLoaderSize(paddingTimeL);

        // Configure PDF preview
        float radii = dpToPx(12);
        // Preview is 256dp wide (280 minus 2 × 12) with contentHeight as its height and a 12dp top
        // margin. The radii array holds x/y pairs for top-left, top-right, bottom-right and
        // bottom-left.
        if (pdfPreview.getVisibility() == View.VISIBLE) {
            params = new FrameLayout.LayoutParams(cellWidth - initialPadding * 2, contentHeight);
            params.topMargin = initialPadding;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            pdfPreview.setLayoutParams(params);
            // Only the bottom corners are rounded when the preview sits above the bar
            background.setCornerRadii(new float[]{
                    0f, 0f, 0f, 0f,
                    radii, radii, radii, radii
            });
        } else {
            background.setCornerRadius(radii);
        }

        // Configure message info bubble
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.bottomMargin = dpToPx(9);
        params.setMarginEnd(initialPadding);
        messageInfo.setLayoutParams(params);
        // Measuring with unspecified specs gives the bubble's natural width, which becomes the
        // detail line's end margin so the details stop before the timestamp.
        messageInfo.measure(0, 0);

        // Configure detail view
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(16));
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.bottomMargin = dpToPx(9);
        params.setMarginStart(initialPadding);
        params.setMarginEnd(messageInfo.getMeasuredWidth());
        detailView.setLayoutParams(params);
        detailView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    }

    // ── Button state helpers ───────────────────────────────────────────

    protected void showDownloadState() {
        // Resets the ring to 0 so a later download starts from an empty ring.
        progressView.setProgress(0);
        progressView.hide();
        uploadButton.hide();
        downloadButton.show();
        loaderView.hide();
    }

    /**
     * Leaves the current progress value alone, which lets restoreProgress put a saved value on the
     * ring after calling it.
     */
    protected void showUploadingState() {
        downloadButton.hide();
        progressView.show();
        loaderView.show();
        uploadButton.hide();
    }

    protected void showUploadButton() {
        progressView.setProgress(0);
        progressView.hide();
        downloadButton.hide();
        uploadButton.show();
        loaderView.hide();
    }

    /**
     * All three controls are hidden, so the bar shows just the icon and the name.
     */
    protected void showDoneState() {
        downloadButton.hide();
        progressView.hide();
        docIcon.setVisibility(View.VISIBLE);
        loaderView.hide();
        uploadButton.hide();
    }

    protected void setFileName(String name) {
        // A null name keeps whatever text the title already has.
        if (name == null) return;
        titleView.setText(name);
    }

    // ── Upload progress ────────────────────────────────────────────────

    @Override
    public void onUploadProgress(String messageId, long offset, long total) {
        // Delegates can receive progress for other messages, so only events for the bound
        // message's id are used.
        if (messageId == null) return;
        if (message == null) return;
        if (!messageId.equals(message.getMid())) return;

        BaseView localProgressView = progressView;
        if (localProgressView == null) return;

        if (localProgressView.isHidden()) {
            showUploadingState();
        }

        // Percent of bytes sent, e.g. offset 512 of total 2048 gives 25. With a total of 0 the
        // double division gives infinity, which counts as finished, or NaN when the offset is also
        // 0, which never reaches 100.
        float progress = (float) (offset / (double) (total * 1) * 100);
        progressView.setProgress(progress);

        // At 100 or above the cell stops listening for upload progress and switches to the done
        // state.
        if (progress >= 100) {
            Core.INSTANCE.removeUploadProgressDelegate(this);
            showDoneState();
        }
    }

    // ── Message loading ────────────────────────────────────────────────

    public void setMessage(com.ixnenex.model.Message message) {
        // Cells are reused, so the preview is hidden first and shown again below only if this
        // message has one.
        if (message == null) return;
        pdfPreview.setVisibility(View.GONE);
        this.message = message;
        messageInfo.setMessage(message);

        String messageId = message.getMid();
        boolean isDownloadNeeded = com.ixnenex.octochat.model.MessageBodyHelper.isDownloadNeeded(message);

        // When the helper returns true the message is handled as a local file going out, with
        // upload states and its local path. Otherwise it is handled as a remote file, with the
        // download button and its file URL.
        if (isDownloadNeeded) {
            String status = message.getStatus();
            // Binds as (status set and not "N") or non-contact sender; either one means the upload
            // is over, so the cell stops listening for progress.
            if (status != null && !status.equals("N") || isNonContactSender()) {
                Core.INSTANCE.removeUploadProgressDelegate(this);
                showDoneState();
            } else {
                // A transfer known to MediaTransfer or an uploading flag of 1 shows the ring; the
                // flag is cleared to 0 on the message. The cell registers for progress whether it
                // shows the ring or the upload button.
                if (MediaTransfer.isUploading(messageId) || message.getIsUploading() == 1) {
                    message.setIsUploading(0);
                    showUploadingState();
                } else {
                    showUploadButton();
                }
                Core.INSTANCE.addUploadProgressDelegate(this);
            }
        } else {
            showDownloadState();
            // For a download that is still pending, the saved progress is shown and
            // transferListener is attached again so the running download reports to this cell.
            if (ChatManager.getInstance().isMessagePending(messageId)) {
                restoreProgress(messageId);
                ChatManager.getInstance().putMediaCallback(messageId, transferListener);
            }
        }

        // In channel chats, a stored copy whose local file exists overrides any state chosen above
        // with the done state.
        if (isChannelChat()) {
            Message dbMessage = DatabaseHub.messageRepository.findMessageById(messageId);
            if (dbMessage != null && MediaFileUtils.mediaExists(dbMessage.getLocalPath())) {
                showDoneState();
            }
        }

        String fileName = message.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = localize("file");
        }
        setFileName(fileName);

        String localPath;
        if (isDownloadNeeded) {
            localPath = com.ixnenex.octochat.model.MessageBodyHelper.getLocalPath(message);
        } else {
            localPath = com.ixnenex.octochat.model.MessageBodyHelper.getFileUrl(message);
        }

        // Whether the message counts as a PDF is decided from the path chosen above, not from the
        // message type.
        boolean isPdf = MediaFileHelper.isPdf(localPath);
        int pages = 0;

        if (isPdf) {
            docIcon.setImageResource(ThemeHelper.getThemedIcon("pdf"));
            String pdfImage = com.ixnenex.octochat.model.MessageBodyHelper.getThumbImageUrl(message);

            String URL = null;
            if (pdfImage != null && !pdfImage.isEmpty()) {
                URL = MediaTransfer.buildMessageUrl(message, pdfImage);
            }

            // A page is rendered on the device only for outgoing local files without a thumbnail
            // URL; remote PDFs rely on the thumbnail or get no preview.
            if (isDownloadNeeded && (URL == null || URL.length() == 0)) {
                ParcelFileDescriptor fileDescriptor = null;
                try {
                    Uri fileUri;
                    if (!MediaFileHelper.isScopedStorage() && localPath.startsWith("/storage")) {
                        fileUri = Uri.parse("file://" + localPath);
                    } else {
                        fileUri = Uri.parse(localPath);
                    }

                    ContentResolver resolver = ContextHost.INSTANCE.getContext().getContentResolver();
                    fileDescriptor = resolver.openFileDescriptor(fileUri, "r");
                    if (fileDescriptor == null) {
                        File f = new File(localPath);
                        if (f.exists()) {
                            fileDescriptor = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                }

                if (fileDescriptor != null) {
                    // Page 0 is drawn into a fixed 200×200 bitmap, which the FIT_XY preview then
                    // stretches to its size. The page count read here is kept, so it wins over the
                    // count stored in the message body below.
                    Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                    PdfRenderer pdfRenderer = null;
                    try {
                        pdfRenderer = new PdfRenderer(fileDescriptor);
                        pages = pdfRenderer.getPageCount();
                        if (pages > 0) {
                            PdfRenderer.Page pdfRendererPage = pdfRenderer.openPage(0);
                            pdfRendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            pdfPreview.setVisibility(View.VISIBLE);
                            pdfPreview.setImageBitmap(bitmap);
                            pdfRendererPage.close();
                            pdfRenderer.close();
                        }
                    } catch (SecurityException e) {
                        DebugLog.logError(e);
                    } catch (IOException e) {
                        DebugLog.logError(e);
                        pdfPreview.setVisibility(View.GONE);
                    }
                }
            } else if (URL != null && URL.length() != 0) {
                pdfPreview.setVisibility(View.VISIBLE);
                ImageLoader.loadWithEmptySignature(URL, pdfPreview);
            } else {
                pdfPreview.setVisibility(View.GONE);
            }
        } else {
            docIcon.setImageResource(ThemeHelper.getThemedIcon("doc"));
        }

        // Build the detail text
        String sizeStr = com.ixnenex.octochat.model.MessageBodyHelper.getFileSize(message);
        long size = 0;
        if (JsonUtils.isLong(sizeStr)) size = Long.parseLong(sizeStr);

        // The extension comes from the path first and falls back to the file type stored in the
        // body.
        String fileTypeExt = null;
        if (localPath != null) {
            fileTypeExt = MediaFileHelper.getUriExtension(Uri.parse(localPath));
        }
        if (fileTypeExt == null || fileTypeExt.isEmpty()) {
            fileTypeExt = com.ixnenex.octochat.model.MessageBodyHelper.getFileType(message);
        }

        String pagesStr = com.ixnenex.octochat.model.MessageBodyHelper.getFilePages(message);
        if (pages == 0 && JsonUtils.isInt(pagesStr)) {
            pages = Integer.parseInt(pagesStr);
        }

        String details = "";
        if (pages > 0) {
            String pageCount = localize("pages_count").replace("$count", CommonUtils.formatInt(pages));
            details = pageCount;
        }
        if (size > 0) {
            // Integer units rounded down: 3,500,000 bytes gives 3417 KB and 3 MB, so "3" and the
            // megabytes label are shown; 800 bytes gives 0 KB, and no size is shown at all.
            int sizeInKB = (int) size / 1024;
            int sizeInMB = sizeInKB / 1024;
            if (sizeInMB > 0) {
                if (details.isEmpty()) {
                    details = details.concat(CommonUtils.formatInt(sizeInMB)).concat(" " + localize("megabytes"));
                } else {
                    details = details.concat(" \u2022 ").concat(CommonUtils.formatInt(sizeInMB)).concat(" " + localize("megabytes"));
                }
            } else if (sizeInKB > 0) {
                if (details.isEmpty()) {
                    details = details.concat(CommonUtils.formatInt(sizeInKB)).concat(" " + localize("kilobytes"));
                } else {
                    details = details.concat(" \u2022 ").concat(CommonUtils.formatInt(sizeInKB)).concat(" " + localize("kilobytes"));
                }
            }
        }
        // Parts are joined with " • ", e.g. 12 pages, 3,500,000 bytes and "pdf" give the page
        // text, "3" with the megabytes label and "PDF".
        if (fileTypeExt != null && !fileTypeExt.isEmpty()) {
            if (details.isEmpty()) {
                details = details.concat(fileTypeExt.toUpperCase());
            } else {
                details = details.concat(" \u2022 ").concat(fileTypeExt.toUpperCase());
            }
        }
        detailView.setText(details);

        // Layout runs last so the cell height and the title margin reflect the preview and control
        // states set above.
        layoutViews();
    }

    /**
     * The preview gets the same colour so its background matches the bar beneath it.
     */
    public void setSkin(int color) {
        background.setColor(color);
        pdfPreview.setBackgroundColor(color);
    }

    /**
     * Shows the ring and loader, then puts the progress stored on the database message on the
     * ring; with no stored message or an empty value the ring keeps its current value.
     */
    protected void restoreProgress(String messageId) {
        showUploadingState();

        com.ixnenex.model.Message dbMessage = ChatActionController.getInstance().getDbMessage(messageId);
        if (dbMessage == null) return;

        String progressStatus = dbMessage.getProgressStatus();
        if (progressStatus != null && !progressStatus.isEmpty()) {
            float currentProgress = Float.parseFloat(progressStatus);
            progressView.setProgress(currentProgress);
        }
    }

    /**
     * Shows the ring and registers for progress before sending, so progress events that arrive
     * from the start are used. Channel messages go through ChannelMessageSender and all others
     * through ChatController.
     */
    protected void startUpload() {
        if (message == null) return;
        String messageId = message.getMid();
        String chatId = message.getChatUser();
        if (messageId == null || chatId == null) return;

        showUploadingState();
        Core.INSTANCE.addUploadProgressDelegate(this);

        if (message != null && message.isChannelMessage()) {
            ChatModel chatModel = ChatContactManager.getInstance().chatView.getChatModel();
            ChannelMessageSender.getInstance().sendChannelMessage(message, chatModel, new ChannelMessageSender.SendListener() {
                @Override
                public void onMessageSent(String mid) {
                    // Both statuses are updated and the whole cell is bound again; with a status
                    // other than "N", setMessage's upload branch ends in the done state.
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
                public void onError(int errorCode, String message) {
                    // A failed send brings back the upload button so the user can try again.
                    postToMainThread(() -> showUploadButton());
                }
            });
        } else {
            AChat chat = ChatManager.getInstance().getChat(chatId);
            ChatController chatController = new ChatController();
            chatController.sendMessageNoListener(message, chat, message.getMsgType(), message.getChatType(), new CompletionCallback() {
                @Override
                public void onError(int errorCode) {
                    postToMainThread(() -> showUploadButton());
                }

                @Override
                public void onSuccess() {
                    postToMainThread(() -> showDoneState());
                }
            }, true);
        }
    }

    /**
     * Keeps the chat-model wrapper for later status updates and binds its database message; a null
     * wrapper or one without a database message is ignored.
     */
    public void setMessage(com.ixnenex.octochat.model.Message chatMessage) {
        if (chatMessage != null && chatMessage.getOriginalDbMessage() != null) {
            this.chatMessage = chatMessage;
            setMessage(chatMessage.getOriginalDbMessage());
        }
    }

    private void onDownloadTapped(BaseView view) {
        requestDownload();
    }

    private void onUploadTapped(BaseView view) {
        startUpload();
    }

    /**
     * The download starts only after media permissions are granted; on refusal nothing changes in
     * the cell.
     */
    protected void requestDownload() {
        PermissionsManager.getInstance().requestMediaAll(new PermissionCallback() {
            @Override
            public void onResult(boolean hasPermission) {
                if (hasPermission) {
                    retryUpload();
                }
            }
        });
    }

    /**
     * Although named for uploads, this starts a download: the message is stored and marked
     * pending, so a later setMessage can find it with isMessagePending and attach the listener
     * again. The ring is shown at 0 first.
     */
    protected void retryUpload() {
        showUploadingState();
        progressView.setProgress(0);

        // With no message bound, the cell goes straight back to the download button.
        if (message == null) {
            showDownloadState();
            return;
        }

        DatabaseHub.messageRepository.insertMessage(message);
        ChatManager.getInstance().addPendingMessage(message);
        ChatManager.getInstance().downloadMedia(message.getChatUser(), message, transferListener);
    }

    protected void cancelUpload() {
        showUploadButton();

        // The message's own id overrides the wrapper's id whenever both are set.
        String messageId = null;
        if (chatMessage != null) messageId = chatMessage.getId();
        if (message != null) messageId = message.getMid();
        if (messageId == null) return;

        // Cancelling the transfer, stopping progress events and flagging the database copy as
        // cancelled are done in that order; the in-memory message is flagged too.
        MediaTransfer.cancelTransfer(messageId);
        Core.INSTANCE.removeUploadProgressDelegate(this);

        Message dbMessage = ChatActionController.getInstance().getDbMessage(messageId);
        if (dbMessage != null) {
            dbMessage.setUploadingCancelled(true);
            DatabaseHub.messageRepository.updateMessage(dbMessage);
        }
        message.setUploadingCancelled(true);
    }

    /**
     * Restores the download button and then asks ChatManager to delete the message; the outcome of
     * the delete is ignored.
     */
    protected void cancelDownload() {
        Logger2.debug("CLICKED", "-----cancelDownload");
        showDownloadState();

        if (message == null) return;
        String chatId = message.getChatUser();
        ChatManager.getInstance().deleteMessageAndNotify(chatId, message, new OutcomeListener() {
            @Override
            public void onOutcome(boolean success, CoreResult coreResult, ErrorResponse errorResponse) {
            }
        });
    }
}
