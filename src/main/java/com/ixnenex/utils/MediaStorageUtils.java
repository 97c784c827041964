/*
 * Works out where and how chat media is stored on the device: a media category and a sent flag
 * pick a MediaStore collection, MIME type and relative folder; content and document URIs are
 * resolved back to filesystem paths; and a source URI is copied into MediaStore.
 * copyAndGetLocalPath builds a display name and extension, maps the type string to a StorageType
 * and builds a SaveTarget. It then calls insertIntoMediaStore, which uses findMediaUri to reuse a
 * row with the same folder and name. If there is none, it inserts a pending row, streams the bytes
 * in and then clears the pending flag. Folder names are built from the storage file authority held
 * by Core, and getSaveDirectory builds a separate path string under Downloads.
 */
package com.ixnenex.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.error.DebugLog;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;

import app.json.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class MediaStorageUtils {
    private static final String TAG = "MediaStorageUtils";
    /**
     * Created lazily on the first getInstance call; the class keeps no per-instance fields, so the
     * single instance only gives access to the non-static methods.
     */
    private static MediaStorageUtils instance;

    public static MediaStorageUtils getInstance(){
        if(instance == null){
            instance = new MediaStorageUtils();
        }
        return instance;
    }

    public enum StorageType {
        IMAGE, STICKER, GIF, VIDEO, AUDIO, FILE, UNKNOWN
    }

    /**
     * All fields are computed once by the constructor. For UNKNOWN no case in configure matches,
     * so uri, mimeType and relativePath stay null. A null storageType makes the enum switch throw
     * NullPointerException.
     */
    public static class SaveTarget {
        private Uri uri;
        private String mimeType;
        private String relativePath;
        private String folderName;

        public SaveTarget(StorageType storageType, boolean sent, String filePath) {
            configure(storageType, sent, filePath);
        }

        private void configure(StorageType storageType, boolean sent, String filePath) {
            // folderName must be set before any configure* method runs, because each of them
            // builds relativePath from it.
            folderName = Core.INSTANCE.getStorageFileAuthority();
            if(folderName==null || folderName.isEmpty())
                folderName = "GoChat";

            switch (storageType) {
                case STICKER:
                case IMAGE:
                case GIF:
                    configureImage(storageType, sent);
                    break;
                case VIDEO:
                    configureVideo(sent);
                    break;
                case AUDIO:
                    configureAudio(sent);
                    break;
                case FILE:
                    // For FILE only, the MIME type comes from the caller's filePath rather than a
                    // fixed wildcard, since documents can be of any type.
                    String mimeType = MediaFileHelper.getMimeType(Uri.parse(filePath));
                    configureDocument(sent, mimeType);
                    break;
            }
        }

        private void configureImage(StorageType storageType, boolean sent) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mimeType = "image/*";
            String type = "Images";
            if(storageType!=null){
                switch (storageType) {
                    case GIF:
                        type = "Gif Images";
                        break;
                    case STICKER:
                        type = "Stickers";
                        break;
                }
            }
            // For example, folderName "GoChat" with GIF and sent=true gives "DCIM/GoChat Gif
            // Images/sent"; a STICKER that was not sent gives "DCIM/GoChat Stickers".
            relativePath = Environment.DIRECTORY_DCIM +"/"+ folderName + " "+type ;
            if (sent) relativePath = relativePath.concat("/sent");
        }

        private void configureVideo(boolean sent) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mimeType = "video/*";
            relativePath = Environment.DIRECTORY_DCIM + "/" +  folderName + " Videos" ;
            if (sent) relativePath = relativePath.concat("/sent");
        }

        private void configureAudio(boolean sent) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mimeType = "audio/*";
            // Audio goes under Music instead of DCIM, e.g. "Music/GoChat Audio/sent" for a sent
            // clip.
            relativePath = Environment.DIRECTORY_MUSIC + "/" +  folderName + " Audio" ;
            if (sent) relativePath = relativePath.concat("/sent");
        }

        private void configureDocument(boolean sent, String mimeType) {
            Uri contentUri = DocumentsContract.buildRootsUri(Core.INSTANCE.getStorageFileAuthority());
            // Documents go into the Files collection of the primary external volume, which accepts
            // any MIME type, under a folder such as "Documents/GoChat Documents".
            uri = MediaStore.Files.getContentUri("external_primary");
            this.mimeType = mimeType;
            relativePath = Environment.DIRECTORY_DOCUMENTS + "/" +  folderName + " Documents" ;
            if (sent) relativePath = relativePath.concat("/sent");
        }

        public Uri getUri() {
            return uri;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getRelativePath() {
            return relativePath;
        }
    }

    /**
     * A null or empty input returns null, while any other string not listed returns UNKNOWN.
     * Matching is case-sensitive and has no "gif" case, so "GIF" or "gif" both give UNKNOWN.
     */
    public static MediaStorageUtils.StorageType parseStorageType(String input) {
        if(input == null  || input.isEmpty()){
            return null;
        }
        MediaStorageUtils.StorageType type = MediaStorageUtils.StorageType.UNKNOWN;
        switch(input){
            case "video" : type = MediaStorageUtils.StorageType.VIDEO; break;
            case "image" : type = MediaStorageUtils.StorageType.IMAGE; break;
            case "audio" : type = MediaStorageUtils.StorageType.AUDIO; break;
            case "sticker" : type = MediaStorageUtils.StorageType.STICKER; break;
            case "file" : type = MediaStorageUtils.StorageType.FILE; break;
        }
        return type;
    }

    /**
     * Document URIs are first rewritten into a plain collection URI plus an _id selection. Content
     * URIs are then queried for the DATA column, and file URIs return their path directly;
     * anything else returns null.
     */
    @Nullable
    public static String getFilePathFromUri(Uri fileUri) throws
            URISyntaxException {
        if (fileUri == null )
            return null;

        String selection = null;
        String[] selectionArgs = null;
        // DocumentProvider
        final Context context = ContextHost.INSTANCE.getContext();
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), fileUri)) {
            if (isExternalStorageDocumentUri(fileUri)) {
                final String docId = DocumentsContract.getDocumentId(fileUri);
                final String[] split = docId.split(":");
                // A document id such as "primary:Download/a.jpg" becomes the external storage
                // directory plus "/Download/a.jpg". The volume part before the colon is ignored,
                // and an id with no colon throws outside the try block below.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocumentUri(fileUri)) {
                final String id = DocumentsContract.getDocumentId(fileUri);

                // Only numeric ids are turned into a public_downloads content URI. Non-numeric ids
                // keep the original document URI, which then goes to the content query below.
                if(JsonUtils.isNumeric(id)) {
                    fileUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                }
            } else if (isMediaDocumentUri(fileUri)) {
                final String docId = DocumentsContract.getDocumentId(fileUri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // An id such as "image:42" queries the Images collection with _id=42. For an
                // unlisted type, the document URI itself is queried but still gets the _id
                // selection.
                if ("image".equals(type)) {
                    fileUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    fileUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    fileUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[] {
                        split[1]
                };
            }
        }
        // Google Photos URIs skip the query, and the last path segment is returned in place of a
        // path.
        if ("content".equalsIgnoreCase(fileUri.getScheme())) {

            if (isGooglePhotosUri(fileUri)) {
                return fileUri.getLastPathSegment();
            }
            String[] projection = {
                    MediaStore.MediaColumns.DATA,
            };

            Cursor cursor = null;
            try {

                if(context.getContentResolver()!=null) {
                    cursor = context.getContentResolver()
                            .query(fileUri, projection, selection, selectionArgs, null);
                } else{
                    // With no resolver available, the URI text itself is returned rather than a
                    // path.
                    return fileUri.toString();
                }

                // A missing DATA column or a null cursor throws here. The catch below logs it, and
                // the method ends by returning null. Only the first row is read.
                final int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            } finally {
                // The finally block also runs after the early return above, so the cursor is
                // closed on every path.
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
            return fileUri.getPath();
        }
        return null;
    }

    public static boolean isMediaDocumentUri(Uri uri) {
        final String authority = uri.getAuthority();
        // The bare "media" authority is counted as a media document too, alongside the documents
        // provider.
        return "com.android.providers.media.documents".equals(authority)
                || "media".equals(authority);
    }

    public static boolean isDownloadsDocumentUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocumentUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Looks up with the returned URI built on the queried collection.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Nullable
    public Uri findMediaUri(Context context, Uri baseUri, String path, String fileName) {
        // Passes useBaseUri as true, so a match gets a URI built on baseUri and not on the Images
        // collection.
        return queryExistingMediaUri(context, baseUri, path, fileName, true);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Nullable
    public Uri queryExistingMediaUri(Context context, Uri baseUri, String path, String fileName, boolean useBaseUri) {
        // local scope id
        Uri scopeId = baseUri;

        // a cursor used throughout
        Cursor cursor;

        ContentResolver contentResolver = context.getContentResolver();
        Uri entryUri = null;
        // Both columns must match exactly. insertIntoMediaStore passes the folder with
        // File.separator appended, e.g. "DCIM/GoChat Images/" and "photo.jpg".
        String selection =  MediaStore.Images.Media.RELATIVE_PATH + "=?" + " AND "
                + MediaStore.Images.Media.DISPLAY_NAME + "=?";
        cursor = contentResolver.query(baseUri,
                new String[] {MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DATE_MODIFIED
                }, selection, new String[] {path, fileName}, null);

        // valid cursor?
        if (cursor != null) {

            if(cursor.getCount() > 0) {

                // cursor is valid - yet is there data to move into?
                if(cursor.moveToFirst()) {

                    String operationFilePath = cursor.getString(0);

                    // Only the first matching row is used. The query has no sort order, so when
                    // several rows match, the provider's order decides which one wins.
                    long idFromColumn = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    String column_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
                    long modifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));

                    // Unless useBaseUri is set, the row id is appended to the Images collection
                    // regardless of which collection was queried, so a match found under Video,
                    // Audio or Files gets an Images URI. insertIntoMediaStore reaches this through
                    // findMediaUri with useBaseUri true.
                    entryUri = useBaseUri? ContentUris.withAppendedId(scopeId, idFromColumn) :  ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, idFromColumn);
                }
                else {
                    // cursor is valid but no data to move into
                    Logger.logError(TAG, "Uri was ok but no entry found.");
                }
            }
            else {
                // cursor has no rows
                Logger.logError(TAG, "content Uri was invalid or some other error occurred");
            }
            // The cursor is closed here for both the empty and the non-empty case; a null cursor
            // needs no close.
            cursor.close();
        }
        else {
            // cursor was null
            Logger.logError(TAG, "content Uri was invalid or some other error occurred");
        }
        return entryUri;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public Uri copyAndGetLocalPath(Uri uri, String type, boolean isOut) {
        Uri filePath = null;
        if (uri == null) return null;
        Logger.debug(TAG, "copyAndGetLocalPath");
        try {
            String displayName = null;
            String path = uri.toString();
            // The URI text is tried as a plain file path. Only a scheme-less path that exists on
            // disk gives a name here, and it is taken without its extension.
            File file = new File(path);
            if (file.exists()) {
                displayName = org.apache.commons.io.FilenameUtils.getBaseName(file.getName());
            }
            path = uri.toString();
            // The display name is only looked up through the provider for "file" and "audio"
            // content URIs; other types fall back to the last path segment.
            if (displayName == null
                    && (type.equals("file") || type.equals("audio"))
                    && path.startsWith("content://")) {
                try (Cursor cursor = ContextHost.INSTANCE.getContext().getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                        displayName = org.apache.commons.io.FilenameUtils.getBaseName(displayName);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
            if (displayName == null || displayName.isEmpty()) {
                displayName = path.substring(path.lastIndexOf("/") + 1);
            }
            String uriDelimiter = ".";
            String ext = MediaFileHelper.getUriExtension(uri);
            if (ext == null || ext.isEmpty()) {
                // Falls back to the text after the last dot of the whole URI, e.g. ".../clip.mp4"
                // gives "mp4". With no dot at all, lastIndexOf returns -1 and the whole URI text
                // is used.
                ext = path.substring(path.lastIndexOf(uriDelimiter) + 1);
            }
            if (ext != null && !displayName.endsWith("." + ext)) {
                // Only names that lack the ".ext" suffix are rewritten: "my photo" with ext "jpg"
                // becomes "myphoto.jpg". A name that already ends in ".jpg" is kept unchanged,
                // spaces included.
                displayName = displayName.replaceAll("[^a-zA-Z0-9]", "");
                displayName = displayName + uriDelimiter + ext;
            }
            // This mirrors parseStorageType, except that a null or unknown type stays UNKNOWN
            // instead of returning null.
            StorageType storageType = StorageType.UNKNOWN;
            if (type != null) {
                switch (type) {
                    case "video":
                        storageType = StorageType.VIDEO;
                        break;
                    case "image":
                        storageType = StorageType.IMAGE;
                        break;
                    case "audio":
                        storageType = StorageType.AUDIO;
                        break;
                    case "sticker":
                        storageType = StorageType.STICKER;
                        break;
                    case "file":
                        storageType = StorageType.FILE;
                        break;
                }
            }
            // isOut selects the "/sent" subfolder; path is only read by SaveTarget for FILE, to
            // find the MIME type.
            SaveTarget target = new SaveTarget(storageType, isOut, path);
            filePath = insertIntoMediaStore(displayName, target, uri);
            Logger.debug(TAG, "fileName=" + displayName);
            Logger.debug(TAG, "filePath=" + filePath);
        } catch (Exception error) {
            DebugLog.logError(error);
            Logger.debug(TAG, "copyAndGetLocalPath return");
        }
        return filePath;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public Uri insertIntoMediaStore(String displayName, SaveTarget saveTarget, Uri downloadedFileUri) {
        // Validate input parameters
        if (displayName == null || saveTarget == null || downloadedFileUri == null) {
            return null;
        }

        try {
            String path = downloadedFileUri.toString();
            // Prepare ContentValues to insert into MediaStore
            ContentValues values = new ContentValues();
            String mimeType = saveTarget.getMimeType();
            String location = saveTarget.getRelativePath();
            Uri saveUri = saveTarget.getUri();

            // Check if the file already exists
            Uri entryId = findMediaUri(ContextHost.INSTANCE.getContext(), saveUri, location + File.separator, displayName);
            // An existing row with the same folder and name is returned as it is, without copying
            // the source again, so repeated calls do not create duplicates.
            if (entryId != null) {
                // File already exists, return the existing entry ID
                return entryId;
            }

            // Set ContentValues for the new file
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, location);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // While IS_PENDING is 1, MediaStore hides the row from other apps until the bytes are
            // written and the flag is cleared below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1); // Mark as pending for now
            values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, ContextHost.INSTANCE.getContext().getApplicationInfo().name);
            ContentResolver contentResolver = ContextHost.INSTANCE.getContext().getContentResolver();

            // Insert the file into MediaStore
            Uri savedFileUri = contentResolver.insert(saveUri, values);
            InputStream openedInputStream = null;

            // A scheme-less path that exists is read directly. Otherwise the URI is opened through
            // the resolver, which throws FileNotFoundException, an IOException caught below, if it
            // cannot be opened.
            File file = new File(path);
            if (file.exists()) {
                openedInputStream = new FileInputStream(file);
            } else {
                openedInputStream = ContextHost.INSTANCE.getContext().getContentResolver().openInputStream(downloadedFileUri);
            }

            if (savedFileUri != null && openedInputStream != null) {
                // Open an OutputStream to write to the saved file URI
                ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(savedFileUri, "rwt", null);
                if (descriptor != null) {
                    FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());

                    // Copy data from the downloaded file to the saved file
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // The data is copied in 1024-byte chunks until read returns -1 at end of
                    // stream.
                    while ((bytesRead = openedInputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }

                    // Close streams
                    openedInputStream.close();
                    output.close();

                    // Update MediaStore to mark the file as no longer pending
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    long mediaId = ContentUris.parseId(savedFileUri);
                    // Clearing IS_PENDING only after the copy makes the file visible once it is
                    // complete.
                    contentResolver.update(savedFileUri, values, null, null);

                    return savedFileUri;
                }
            }
        } catch (IOException e) {
            DebugLog.logError(e);
        }

        // Also reached when the insert returns null, no input stream was opened or no file
        // descriptor was returned.
        return null; // Return null if any step fails
    }


    /**
     * Returns "" when either argument is null. Types are matched with contains, so "image/png"
     * counts as image and anything unmatched goes to Documents.
     */
    public String getSaveDirectory(String fileType, String extension){
        // check parameters
        if( fileType==null  || extension==null){
            return "";
        }

        String authority = Core.INSTANCE.getStorageFileAuthority();

        String downloads = Environment.DIRECTORY_DOWNLOADS;

        // The authority is used twice, as a parent folder and as the prefix of the category
        // folder. For example, authority "A" with "image/gif" and extension "gif" gives
        // "Download/A/A Gif Images".
        String folderPath = downloads +"/"+ authority + "/"+ authority;
        if( fileType.contains( "image" ) ) {
            if(extension.endsWith( "gif" )){
                folderPath = folderPath.concat(" Gif Images");
            }else {
                folderPath = folderPath.concat(" Images");
            }
        }
        else if( fileType.contains("video") ) {
            folderPath = folderPath.concat(" Videos");
        }
        else if( fileType.contains("audio") ){
            folderPath = folderPath.concat(" Audio");
        }
        else{
            folderPath = folderPath.concat(" Documents");
        }

        return folderPath;
    }
}
