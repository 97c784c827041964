package com.ixnenex.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.ixnenex.core.ContextHost;
import com.ixnenex.model.Message;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.error.DebugLog;

public class MediaFileUtils {

    private static final String TAG = "m";

    /**
     * Under scoped storage, success means the resolver removed at least one row. Otherwise the
     * URI's path is deleted as a file and, only if that succeeds, its MediaStore image entry is
     * removed too.
     */
    public static boolean deleteMedia(Uri uri) {
        boolean result = true;
        if (MediaFileHelper.isScopedStorage()) {
            int deletedMediaCount = 0;

            deletedMediaCount = ContextHost.INSTANCE.getContext().getContentResolver().delete(uri, null, null);
            Logger.debug(TAG, "-->chat deleted media =" + deletedMediaCount);

            result = deletedMediaCount > 0;
        } else {
            File fdelete = new File(uri.getPath());
            if (fdelete.delete()) {
                deleteFromMediaStore(fdelete);
            } else {
                return false;
            }
        }
        return result;
    }
    public static void deleteLocalMedia(Message msg) {
        // Errors, including a body that isn't valid JSON, are only logged, and the result of the
        // final delete is ignored.
        try {

            String localPath = msg.getLocalPath();


            // Falls back to the local path stored in the media entry of the message's JSON body.
            if (StringUtils.isNullOrEmpty(localPath)){
                String msgBody = msg.getMsgBody();
                MessageDetail msgDetail = MessageFactory.createGson().fromJson(msgBody, MessageDetail.class);
                if (msgDetail != null && msgDetail.getMedia() != null) {
                    MediaDetail item = msgDetail.getMedia();
                    localPath = item.getLocalPath();
                }
            }

            if (localPath != null && localPath.startsWith("file://")) {
                localPath = Uri.parse(localPath).getPath();
            }

            if (StringUtils.isNullOrEmpty(localPath)){
                return;
            }else if (localPath.startsWith("content://")) {
                ContextHost host = ContextHost.INSTANCE;
                DocumentFile dFile = DocumentFile.fromSingleUri(host.getContext(), Uri.parse(localPath));

                if (dFile != null && dFile.exists()) {
                    // If the document exists and deletion removes it, there is nothing more to do.
                    if (deleteMedia(Uri.parse(localPath))) {
                        return;
                    }
                }
                
                Cursor cursor = null;
                try {
                    // Otherwise the DATA column turns the content URI into a file path for the
                    // final deleteMedia call; if the query finds no row, the content URI is passed
                    // on unchanged.
                    cursor = host.getContext().getContentResolver().query(Uri.parse(localPath), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        localPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }

            deleteMedia(Uri.parse(localPath));
        } catch (Exception e) {
            Logger.debug(TAG, e.getMessage());
        }
    }

    /**
     * Creates and returns a {@link MediaDetail} object with the provided parameters.
     *
     * @param type        The type of the media (e.g., "image", "video").
     * @param path        The local path to the media file.
     * @param caption     An optional caption for the media.
     * @return The constructed MediaDetail object with the specified properties.
     */
    public static MediaDetail createMediaDetail(String type, String path, String caption) {

        // Starts as an upload with nothing transferred: data and progress "0" and the uploading
        // flag 1. type must not be null.
        MediaDetail media = new MediaDetail();
        media.setLocalPath(path);
        media.setDataTransferred("0");
        media.setProgressStatus("0");
        media.setIsUploading(1);
        media.setCaption(caption);

        if(type.equalsIgnoreCase("video")){
        }
        else if(type.equalsIgnoreCase("audio")){
        }
        return media;
    }

    /**
     * Checks whether the media behind a content URI or a file path exists.
     */
    public static boolean mediaExists(String path) {
        // media passed can be a content URI or a file URL
        if (path != null) {
            try {
                if (path.startsWith("content://")) {
                    ContextHost host = ContextHost.INSTANCE;

                    DocumentFile dFile = DocumentFile.fromSingleUri(host.getContext(), Uri.parse(path));
                    if (dFile != null) {
                        return dFile.exists();
                    }
                }
                return new File(Uri.parse(path).getPath()).exists();
            } catch (Exception e) {
                DebugLog.logError(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Matches image, video, audio and file case-insensitively, but "sticker" only in lower case. A
     * null type throws.
     */
    public static boolean isMediaType(String type) {
        return type.equalsIgnoreCase("image")
                || type.equalsIgnoreCase("video")
                || type.equalsIgnoreCase("audio")
                || type.equalsIgnoreCase("file")
                || type.equals("sticker");
    }

    public static void markMessageFailed(Message msg) {
        // Acts only when ContactUtils.checkConnectivity() returns true. It sets both transfer
        // flags to 3 and copies the stored status onto msg before saving, so the update keeps the
        // status held in the database.
        if (ContactUtils.checkConnectivity()) {
            MessageRepository repo = DatabaseHub.messageRepository;
            msg.setIsDownloaded(3);
            msg.setIsUploading(3);
            Message dbMsg = repo.getActiveMessageById(msg.getMid());
            String status = dbMsg.getStatus();
            msg.setStatus(status);
            repo.updateMessage(msg);
        }
    }
    public static void deleteFromMediaStore(File file) {
        // Searches only the images collection by absolute file path and deletes the first matching
        // row; other media types are not touched.
        String[] projection = { MediaStore.Images.Media._ID };
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = { file.getAbsolutePath() };

        ContentResolver contentResolver = ContextHost.INSTANCE.getContext().getContentResolver();
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(contentUri, id);
            contentResolver.delete(deleteUri, null, null);
        }
        cursor.close();
    }

}
