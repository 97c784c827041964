/*
 * Static helpers that turn content and file URIs into names, extensions, MIME types and file
 * system paths, lay out the app's per-media-type folders on external storage, in the app files
 * directory and in the cache, and copy incoming data into them. Folder names are built from the
 * getStorageFileAuthority string plus a space and a type word such as Images, Gif Images,
 * Stickers, Audio, Videos, Documents or Downloads, and several methods repeat that type-to-folder
 * mapping, so a change in one should be matched in the others. A copy first resolves a file name,
 * then picks a target through getPublicFile and getExternalFolderFile or through
 * getFileInFilesDir, streams the bytes in 1024-byte chunks, and finally recompresses non-gif
 * images with compressImage. Many choices split on isScopedStorage: on API 29 and up the Private
 * and Wallpaper folders are hidden behind a leading dot, and below it .nomedia files are used
 * instead.
 */
package com.ixnenex.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import app.error.DebugLog;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import app.json.JsonUtils;

import org.apache.commons.io.FilenameUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MediaFileHelper {
    /**
     * Log tag for most Logger calls in this class; getFileInFilesDir logs under its own tags.
     */
    private static final String logTag = "com.ixnenex.utils.i";


    /**
     * Returns the text after the last dot anywhere in the string, or null for a null or empty path
     * or one with no dot. Examples: "a/b.tar.gz" gives "gz", "name." gives an empty string, and
     * "dir.v1/file" gives "v1/file", because directory separators are not considered.
     */
    public static String getFileExtension(String filePath) {
        String ext = null;
        if (filePath != null && !filePath.isEmpty()) {
            int i = filePath.lastIndexOf(".");
            // A negative index means there is no dot, so ext stays null.
            if (i >= 0 && i < filePath.length()) {
                try {
                    ext = filePath.substring(i + 1);
                } catch (Exception ex) {
                    DebugLog.logError(ex);
                }
            }
        }
        return ext;
    }


    /**
     * Resolves an extension without a leading dot in one of two ways. For paths that isInAppMemory
     * accepts, it cuts the path text after its last dot. For anything else, it asks the
     * ContentResolver for a MIME type and maps that through MimeTypeMap. The QuickTime case is the
     * one result that carries a leading dot.
     */
    public static String getUriExtension(Uri uri) {
        String filePath = uri.getPath();
        String ext;
        // isInAppMemory also requires storage permission, so without it even a file under the app
        // files directory falls through to the resolver lookup below.
        if (isInAppMemory(filePath)) {
            Logger.debug(logTag, "already in app internal mem=" + filePath);

            // A dot at index 0, or no dot at all, yields null. The path is not split on
            // separators, so a dot in a folder name also counts.
            if (filePath.lastIndexOf(".") > 0) {
                ext = filePath.substring(filePath.lastIndexOf(".") + 1);
            } else {
                ext = null;
            }
            return ext;
        }


        ContentResolver cR = ContextHost.INSTANCE.getContext().getContentResolver();
        String mime = cR.getType(uri);
        Logger.debug(logTag, "mime=" + mime);
        // QuickTime is answered directly as ".mov", leading dot included; copyAndGetNamePair
        // checks for that dot and then appends no extension to the name.
        if (mime != null && mime.equalsIgnoreCase("video/quicktime")) {
            return ".mov";
        }


        // getType is asked a second time rather than reusing mime. The result is null when the
        // resolver has no type or MimeTypeMap knows no extension for it.
        ext = MediaFileHelper.getExtensionFromMime(cR.getType(uri));
        Logger.debug(logTag, "extension=" + ext);
        return ext;
    }

    /**
     * Builds a fresh extension-to-MIME map on each call, so callers may change the returned map
     * freely. The jpg key is put twice and the later put replaces the earlier one, leaving jpg
     * mapped to image/jpeg and 18 keys in all.
     */
    public static Map<String, String> getMimeTypeMap() {
        Map<String, String> map = new HashMap<>();
        map.put("html", "text/html");
        map.put("txt", "text/plain");
        map.put("gif", "image/gif");
        map.put("jpg", "image/jpg");
        map.put("jpg", "image/jpeg");
        map.put("png", "image/png");
        map.put("svg", "image/svg+xml");
        map.put("mp3", "audio/mp3");
        map.put("aac", "audio/aac");
        map.put("wav", "audio/x-wav");
        map.put("mp4", "video/mp4");
        map.put("csv", "text/csv");
        map.put("doc", "application/msword");
        map.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        map.put("xls", "application/vnd.ms-excel");
        map.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        map.put("ppt", "application/vnd.ms-powerpoint");
        map.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        map.put("pdf", "application/pdf");
        return map;
    }

    /**
     * Resolves a file name with extension for the given uri and returns it together with the extension
     */
    public static Pair<String, String> copyAndGetNamePair(Uri uri, String mediaType
    ) {

        // A null uri gives null, while any exception below gives a pair of two empty strings, so
        // callers must handle both results.
        Logger.debug(logTag, "copyAndGetLocalPath");
        if (uri == null) {
            return null;
        }

        try {


            String fileName = null;

            Cursor cursor = null;
            // The uri path is tried as a file on disk first, then the full URI string is tried as
            // a path, which covers plain file paths passed in through Uri.parse.
            File file = new File(uri.getPath());
            if (!file.exists()) {
                file = new File(uri.toString());
            }
            if (file.exists()) {
                // getBaseName drops the extension; it is added back below from the resolved
                // extension.
                fileName = FilenameUtils.getBaseName(file.getName());
            }

            if (fileName == null) {
                try {
                    if (uri.toString().startsWith("content://")) {
                        // Only content URIs are queried, and only the display name of the first
                        // row is read.
                        cursor = ContextHost.INSTANCE.getContext().getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            fileName = FilenameUtils.getBaseName(fileName);

                        }
                    }

                } catch (Exception ex) {
                    DebugLog.logError(ex);
                } finally {
                    // Closing in finally keeps the cursor from staying open when the query or the
                    // column lookup throws.
                    if (cursor != null) cursor.close();
                }
            }

            // Last resort: the text after the final slash of the URI string, which can still carry
            // an extension or query text.
            if (fileName == null || fileName.isEmpty()) {

                fileName = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);

            }
            // The extension comes from the MIME route first and falls back to the dot suffix of
            // the URI string.
            String extension = getUriExtension(uri);

            if (extension == null) extension = getFileExtension(uri.toString());

            // Appends only when neither side already supplies the dot. Example: a content uri with
            // display name clip.mp4 and type video/mp4 gives base clip and extension mp4, so the
            // pair is (clip.mp4, mp4). For video/quicktime the extension is .mov, so the name
            // stays clip.
            if (extension != null
                && !fileName.endsWith(".")
                && !extension.startsWith(".")) {
                fileName += "." + extension;
            }

            return Pair.create(fileName, extension);
        } catch (Exception e) {
            DebugLog.logError(e);
            return Pair.create("", "");
        }

    }

    /**
     * Maps a uri to a file system path. Document URIs are rewritten first: external storage
     * documents are answered directly, numeric download ids become a public_downloads content uri,
     * and media documents become the matching MediaStore table plus an _id selection. Content URIs
     * are then resolved by reading the DATA column of the first matching row, and file URIs return
     * their path. Anything else, or a failed query, yields null.
     */
    public static String getRealPathFromUri(Uri uri) throws URISyntaxException {
        Context context = ContextHost.INSTANCE.getContext();
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document ids are expected in the form volume:relative-path with a colon. Only
                // the relative part is kept and joined to the primary external storage root, so
                // primary:DCIM/a.jpg gives <external root>/DCIM/a.jpg.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A download id that is not numeric keeps the original document uri, which then
                // goes through the generic content query below.
                if (JsonUtils.isNumericId(id)) {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // Example: image:42 becomes the Images external table with selection _id=? and
                // argument 42. A type other than image, video or audio leaves uri unchanged but
                // still sets the selection.
                final String type = split[0];

                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For this authority the last path segment is returned as is, without any query.
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();
            // The DATA column is requested through the Video constant but is the same column name
            // for every media table.
            String[] projection = {MediaStore.Video.Media.DATA};
            try {
                ContentResolver mContentResolver = context.getContentResolver();
                if (mContentResolver != null) {
                    Cursor cursor = mContentResolver.query(uri, projection, selection, selectionArgs, null);
                    if (cursor != null) {
                        try {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                            // Only the first row is used; an empty cursor falls through to the
                            // null return.
                            if (cursor.moveToFirst()) {
                                return cursor.getString(column_index);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI needs no lookup, because its path is already the real path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * Returns a relative folder path and creates nothing; (image, "") gives <authority>/Images.
     * The casing of the type word differs by type (Images, audio, Videos, file_path), and an
     * unrecognised type gives an empty string. type must not be null, because equalsIgnoreCase is
     * called on it. copyToAppStorage and copyWithName resolve the result under the app files
     * directory through getFileInFilesDir.
     */
    public static String getStorageDirForType(String type, String forcedPrefix) {

        String dir = "";
        if (type.equalsIgnoreCase("image")) {
            dir = forcedPrefix + Core.INSTANCE.getStorageFileAuthority() + "/Images";
        } else if (type.equalsIgnoreCase("audio")) {
            dir = forcedPrefix + Core.INSTANCE.getStorageFileAuthority() + "/" + "audio";
        } else if (type.equalsIgnoreCase("video")) {
            dir = forcedPrefix + Core.INSTANCE.getStorageFileAuthority() + "/" + "Videos";
        } else if (type.equalsIgnoreCase("file")) {
            dir = forcedPrefix + Core.INSTANCE.getStorageFileAuthority() + "/" + "file_path";
        }
        return dir;
    }

    /**
     * Looks in cache/<authority>/Videos, the same folder saveBitmapToCache writes into. It returns
     * the full path only when the file is already there, and null otherwise.
     */
    public static String getCachedVideoPath(String filePath) {
        String fileDir = Core.INSTANCE.getStorageFileAuthority();
        String path = ContextHost.INSTANCE.getContext().getCacheDir() + "/" + fileDir + "/Videos/" + filePath;
        File file = new File(path);
        if (file.exists())
            return path;
        else
            return null;
    }

    /**
     * Uses the app-specific external Downloads directory. The child string contains a slash, so
     * mkdirs creates a folder named by the authority plus " Images" with .private inside it.
     */
    public static File getHiddenImagesFolder() {
        String folder = Core.INSTANCE.getStorageFileAuthority() + " ";
        folder += "Images/.private";
        File file = new File(ContextHost.INSTANCE.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), folder);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                // A failed mkdirs is only logged; the File is returned either way.
                Logger.logError(logTag, "getHiddenImagesFolder: couldn't create directory!");
            }
        }
        return file;
    }

    /**
     * Creates files/<authority> and then files/<authority>/<childFolder> with single-level mkdir
     * calls, which is why the parent is made first. mkdir results are not checked, so the returned
     * folder may not exist if creation failed.
     */
    public static File getInternalFolder(String childFolder) {
        String fileDir = Core.INSTANCE.getStorageFileAuthority();
        String dir = ContextHost.INSTANCE.getContext().getFilesDir() + "/" + fileDir;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        String path = dir + "/" + childFolder;
        file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Builds a path string only; no folders are made here. Example: (video, a.mp4, false) gives
     * <external root>/<authority>/<authority> Videos/a.mp4, and forceRootFolder true inserts a
     * Sent folder before the name. Types other than image, audio, video and file fall into
     * Downloads.
     */
    public static String getExternalFilePath(String mediaType, String fileName, boolean forceRootFolder) {
        String fileDir = Core.INSTANCE.getStorageFileAuthority();
        String folderPrefix = fileDir + " ";
        String folderSuffix = "";
        if ("image".equals(mediaType)) {
            folderSuffix = "Images";
        } else if ("audio".equals(mediaType)) {
            folderSuffix = "Audio";
        } else if ("video".equals(mediaType)) {
            folderSuffix = "Videos";
        } else if ("file".equals(mediaType)) {
            folderSuffix = "Documents";
        } else {
            folderSuffix = "Downloads";
        }

        String path = "";
        if (forceRootFolder) {
            path = Environment.getExternalStorageDirectory() + "/" + fileDir + "/" + folderPrefix + folderSuffix + "/" + "Sent" + "/" + fileName;
        } else {
            path = Environment.getExternalStorageDirectory() + "/" + fileDir + "/" + folderPrefix + folderSuffix + "/" + fileName;
        }
        return path;
    }

    /**
     * On API 29 and up, every type except file is copied by MediaStorageUtils.copyAndGetLocalPath
     * and the string form of the returned uri is used, while file keeps the incoming uri. Both of
     * those results are uri strings that may carry a scheme. Below API 29, copyToLocalFallback
     * copies the data and returns a plain absolute path. A null copy result gives a null return.
     */
    public static String getUploadRealPath(Uri uri, String mediaType, boolean reportProgress) {
        String path = null;
        Logger.debug(logTag, "upload get Real path beg= " + uri.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mediaType == null || !mediaType.equalsIgnoreCase("file"))
                uri = MediaStorageUtils.getInstance().copyAndGetLocalPath(uri, mediaType, reportProgress);
            if (uri != null) {
                path = uri.toString();
            } else path = null;
        } else {
            path = copyToLocalFallback(uri, mediaType, reportProgress);
        }
        if (path != null) {
            Logger.debug(logTag, "upload get Real path = " + path);
        } else {
            Logger.debug(logTag, "upload get Real path = null");
        }

        return path;
    }

    /**
     * Tries the extension found in the URI text first, through MimeTypeMap. Only when that gives
     * no type does it ask the ContentResolver, which covers content URIs whose text has no
     * extension.
     */
    public static String getMimeType(Uri uri) {
        String mimeType;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        } else mimeType = null;

        if (mimeType != null) return mimeType;

        ContentResolver cR = ContextHost.INSTANCE.getContext().getContentResolver();
        String mime = cR.getType(uri);
        Logger.debug(logTag, "mime=" + mime);
        return mime;
    }


    /**
     * Always copies through getLocalCopyPath, that is copyToAppStorage without progress. The
     * result is a path under the app files directory, the unchanged input path for a file already
     * there, or null on failure.
     */
    public static String getUploadPath(Uri uri, String mediaType) {

        String path = null;
        Logger.debug(logTag, "upload get Real path beg= " + uri.toString());
        path = getLocalCopyPath(uri, mediaType);
        Logger.debug(logTag, "upload get Real path = " + path);

        return path;
    }

    /**
     * Stickers live in a folder named by the authority plus " Stickers" under the app-specific
     * external Downloads directory. A failed mkdirs is logged and the File is still returned.
     */
    public static File getStickersFolder() {
        String dir = Core.INSTANCE.getStorageFileAuthority() + " ";
        dir += "Stickers";
        File file = new File(ContextHost.INSTANCE.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), dir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logger.logError(logTag, "getStickersFolder: couldn't create directory!");
            }
        }
        return file;
    }

    /**
     * Builds a name from the current local time. Fields are not zero-padded, and HOUR is the
     * 12-hour field with no AM or PM marker. Example: at 14:07:09.045 on day 5 of month index 2 it
     * gives 5-3-<year>-2-7-9-45. An extension with or without a leading dot gives the same result,
     * so jpg and .jpg both end the name with .jpg; null or empty adds nothing.
     */
    public static String generateTimestampFileName(String extensionEx) {
        Calendar c = Calendar.getInstance();
        String day = "" + c.get(Calendar.DAY_OF_MONTH);
        String month = "" + (c.get(Calendar.MONTH) + 1);
        String year = "" + c.get(Calendar.YEAR);
        String hour = "" + c.get(Calendar.HOUR);
        String minute = "" + c.get(Calendar.MINUTE);
        String second = "" + c.get(Calendar.SECOND);
        String milliseconds = "" + c.get(Calendar.MILLISECOND);
        String fileDateName = day + "-" + month + "-" + year + "-" + hour + "-" + minute + "-"
            + second + "-" + milliseconds;
        if (extensionEx != null && !extensionEx.isEmpty()) {
            if (fileDateName.endsWith(".")) {
                if (extensionEx.startsWith(".")) {
                    extensionEx = extensionEx.replace(".", "");
                }
                fileDateName += extensionEx;
            } else {
                if (extensionEx.startsWith(".")) {
                    fileDateName += extensionEx;
                } else {
                    fileDateName += "." + extensionEx;
                }

            }
        }

        return fileDateName;
    }

    /**
     * Returns files/<authority>/<authority> Wallpaper. On API 29 and up the folder is kept hidden
     * with a leading dot: if the plain folder is missing, the dotted one is used and created, and
     * an existing plain folder is renamed to the dotted name. Below API 29 the plain folder is
     * made and a .nomedia file is put in it.
     */
    public static File getWallpaperFolder() {
        String fileDir = Core.INSTANCE.getStorageFileAuthority();
        ContextHost host = ContextHost.INSTANCE;
        File folder = new File(host.getContext().getFilesDir(), fileDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String fileDirs = fileDir + " ";
        fileDirs += "Wallpaper";

        File file = new File(host.getContext().getFilesDir() + "/" + fileDir, fileDirs);
        if (isScopedStorage()) {
            if (!file.exists()) {
                file = new File(host.getContext().getFilesDir() + "/" + fileDir, "." + fileDirs);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                file.renameTo(new File(host.getContext().getFilesDir() + "/" + fileDir, "." + fileDirs));
            }
        } else {
            if (!file.exists()) {
                file.mkdirs();
            }
            createNoMediaFile(file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Creates an empty .nomedia file in the folder, which tells Android media scanners to skip it.
     * An existing file is left alone, and an IOException is only logged.
     */
    public static void createNoMediaFile(String path) {
        if (!path.endsWith("/")) {
            path += "/";
        }
        File nomedia = new File(path + ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * On API 29 and up only stickers and gif images get a file: stickers go to getStickersFolder,
     * gif images go to getUniqueFile, and every other case returns null. Below API 29 it builds
     * external <authority>/<authority> <Type> folders, optionally with Sent, and returns the name
     * inside that folder without creating the file.
     */
    public static File getTypedFile(String fileName, String type, boolean isSent) {
        boolean isDateeName = false;
        File dir;

        if (isScopedStorage()) {
            if (type != null && type.equalsIgnoreCase("sticker")) {

                File folder = getStickersFolder();

                return new File(folder, fileName);

            } else if (type != null && type.equalsIgnoreCase("image") && fileName.endsWith("gif")) {
                // This branch tests for a gif ending without the dot, while the legacy branch
                // below tests for .gif.
                return getUniqueFile(fileName, type);
            }
            return null;
        } else {
            String fileDir = Core.INSTANCE.getStorageFileAuthority();
            dir = new File(Environment.getExternalStorageDirectory(), fileDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String folder = fileDir + " ";
            // Gif images get their own folder and are flagged, so the .nomedia file in that folder
            // is removed below and the gallery can index them.
            if ("image".equals(type)) {
                if (fileName.endsWith(".gif")) {
                    folder += "Gif Images";
                    isDateeName = true;
                } else {
                    folder += "Images";
                }


            } else if ("sticker".equals(type)) {
                folder += "Stickers";
            } else if ("audio".equals(type)) {
                folder += "Audio";
            } else if ("video".equals(type)) {
                folder += "Videos";
            } else if ("file".equals(type)) {
                folder += "Documents";
            } else {
                folder += "Downloads";
            }
            dir = new File(Environment.getExternalStorageDirectory() + "/" + fileDir, folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }


            // Sent is a subfolder of the type folder and replaces it as the target directory.
            if (isSent) {
                dir = new File(Environment.getExternalStorageDirectory() + "/" + fileDir + "/" + folder, "Sent");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            if (isDateeName) {
                deleteNoMediaFile(dir.getAbsolutePath());
            } else if ("sticker".equals(type)) {

                // Sticker names arrive as paths. The part starting at the index
                // getPathAfterSecondSlash finds is kept and then reduced to one segment; when it
                // starts with a slash, element 1 of the split is taken because element 0 is empty.
                fileName = getPathAfterSecondSlash(fileName);

                if (fileName.startsWith("/")) fileName = fileName.split("/")[1];
                else fileName = fileName.split("/")[0];

                // An existing sticker entry is hidden from media scanners: it is renamed with a
                // leading dot under scoped storage, and otherwise gets a .nomedia file created
                // inside its own path.
                File file = new File(dir.getAbsolutePath() + "/" + fileName);
                if (file.exists()) {
                    if (isScopedStorage()) {
                        file.renameTo(new File(dir.getAbsolutePath() + "/." + fileName));
                    } else {
                        createNoMediaFile(file.getAbsolutePath());
                    }
                }
            }
        }

        // Only folders are created here; the file itself is not.
        return new File(dir.getAbsolutePath() + "/" + fileName);
    }

    /**
     * Rounds the size down twice, bytes to KB and then KB to MB, and requires the whole-MB value
     * to be strictly below the allowed limit. Example: with a 10 MB limit, a file of 11,000,000
     * bytes gives 10742 KB and then 10 MB, so 10 > 10 fails and the file is rejected. A missing
     * file has length 0 and passes whenever the limit is positive.
     */
    public static boolean isWithinMaxSize(String path) {
        File file = new File(path);
        int currentFileSIzeKB = 0;
        int currentFileSizeMB = 0;
        int allowedFileSizeMB = Core.INSTANCE.getMaximumFileAllowedSizeInMB();


        long fileSizeInKB = file.length() / 1024;

        currentFileSIzeKB = (int) fileSizeInKB;

        long fileSizeInMB = currentFileSIzeKB / 1024;

        currentFileSizeMB = (int) fileSizeInMB;

        if (allowedFileSizeMB > currentFileSizeMB) {
            return true;
        }
        return false;
    }

    /**
     * Decodes the whole image and corrects its orientation through
     * MediaBitmapUtils.fixOrientation. It then shrinks the image so neither side exceeds 1600
     * pixels, keeping the aspect ratio. Finally it writes the result back over the same path as
     * JPEG at quality 75, so a PNG keeps its name but gets JPEG contents.
     */
    public static void compressImage(String realPath) {
        Logger.debug(logTag, "compressImage start");

        int MAX_IMAGE_SIZE = 1600;
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

        bmpFactoryOptions.inJustDecodeBounds = false;

        Bitmap resizedBitmap = BitmapFactory.decodeFile(realPath, bmpFactoryOptions);

        resizedBitmap = MediaBitmapUtils.fixOrientation(resizedBitmap, Uri.parse(realPath));


        int height;
        int width;

        height = resizedBitmap.getHeight();
        width = resizedBitmap.getWidth();


        // Example: 4000x3000 gives height 1600 / (4000/3000) = 1200 and width 1600, and a
        // 2000x2000 square becomes 1600x1600. Images within 1600 on both sides keep their size but
        // are still re-encoded.
        if (height > MAX_IMAGE_SIZE || width > MAX_IMAGE_SIZE) {
            Logger.debug(logTag, "compressImage need resize " + width + "*" + height);
            float ratio = 0.0f;
            if (width > height) {
                ratio = (float) MAX_IMAGE_SIZE / (float) width;
                height = (int) ((float) MAX_IMAGE_SIZE / ((float) width / (float) height));
                width = MAX_IMAGE_SIZE;
            } else if (height > width) {
                ratio = (float) MAX_IMAGE_SIZE / (float) height;
                width = (int) ((float) MAX_IMAGE_SIZE / ((float) height / (float) width));
                height = MAX_IMAGE_SIZE;
            } else {
                ratio = (float) MAX_IMAGE_SIZE / (float) width;
                height = MAX_IMAGE_SIZE;
                width = MAX_IMAGE_SIZE;
            }

            int scaleFactor = 1;


            if (ratio > 0 && ratio < 1f) {
                scaleFactor = Math.round(1 / ratio);
                scaleFactor += 1;
                bmpFactoryOptions.inSampleSize = scaleFactor;
            }
            Logger.debug(logTag, "compressImage resize to " + width + "*" + height);
            // With filter set to false, the bitmap is scaled without bilinear filtering.
            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, width, height, false);
        }

        try {
            Logger.debug(logTag, "compressImage compression");
            // Opening the output truncates the file at realPath before compress runs.
            FileOutputStream out = new FileOutputStream(realPath);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
        } catch (Exception ex) {
            Logger.debug(logTag, "compressImage compression exception");
            DebugLog.logError(ex);
        }

        Logger.debug(logTag, "compressImage end");
    }

    /**
     * Writes the bitmap as PNG to cache/<authority>/Videos/<name>, the folder getCachedVideoPath
     * reads, and replaces any file of that name. The whole image is encoded in memory first. Write
     * failures are only printed, and the File is returned regardless.
     */
    public static File saveBitmapToCache(Bitmap bitmap, String fileNameWithExt) {
        String fileDir = Core.INSTANCE.getStorageFileAuthority();
        String dir = ContextHost.INSTANCE.getContext().getCacheDir() + "/" + fileDir;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        dir += "/" + "Videos";
        file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }

        File newFile = new File(dir, fileNameWithExt);
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, byteArrayOutputStream);
        byte[] bitmapData = byteArrayOutputStream.toByteArray();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(newFile);
            fileOutputStream.write(bitmapData);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFile;
    }

    /**
     * API 29 is the threshold used throughout this class for scoped-storage behaviour.
     */
    public static boolean isScopedStorage() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return uri.getAuthority().equals("com.android.providers.downloads.documents");
    }

    /**
     * From API level S_V2 up, all three READ_MEDIA permissions must be granted; below it, only
     * WRITE_EXTERNAL_STORAGE is checked. isInAppMemory depends on this result, and through it so
     * does getUriExtension.
     */
    public static boolean hasStoragePermission() {
        Context context = ContextHost.INSTANCE.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {

            return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO)
                && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return uri.getAuthority().equals("com.android.externalstorage.documents");
    }

    /**
     * Compares folder names only, not full paths. The file must exist, and its parent folder, or
     * its grandparent when the parent is named Sent, must equal one of six authority-prefixed
     * names, ignoring case. Example: <authority> Images/Sent/a.jpg matches through the
     * grandparent. Downloads folders never match.
     */
    public static boolean isInAppFolder(String origFilePath) {

        File file = new File(origFilePath);
        if (!file.exists()) return false;
        String fileDir = Core.INSTANCE.getStorageFileAuthority();

        String folder = fileDir + " ";
        String gif = folder + "Gif Images";
        String images = folder + "Images";
        String stickers = folder + "Stickers";
        String audio = folder + "Audio";
        String videos = folder + "Videos";
        String documents = folder + "Documents";


        File parentFile = file.getParentFile();
        String parentFolder = "";
        if (parentFile != null) {
            parentFolder = parentFile.getName();
            if (parentFolder.equalsIgnoreCase("sent")) {
                File grandParentFile = parentFile.getParentFile();
                if (grandParentFile != null) {
                    parentFolder = grandParentFile.getName();
                }
            }

            //parentFolder name will be in some cases Sent if we are in the sent folder
            if (parentFolder.equalsIgnoreCase(gif) ||
                parentFolder.equalsIgnoreCase(images) ||
                parentFolder.equalsIgnoreCase(stickers) ||
                parentFolder.equalsIgnoreCase(audio) ||
                parentFolder.equalsIgnoreCase(videos) ||
                parentFolder.equalsIgnoreCase(documents)
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a file that does not yet exist under files/<authority>/<authority> <Type>, with gif
     * images in their own folder. A name that resolves outside that folder, such as ../x, returns
     * null. Each non-empty path segment before the last is created as a directory under the type
     * folder, and if the target already exists a numbered name is chosen.
     */
    public static File getUniqueFile(String fileName, String mediaType) {
        String fileDir = Core.INSTANCE.getStorageFileAuthority();
        String dir = ContextHost.INSTANCE.getContext().getFilesDir() + "/" + fileDir;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }

        String folder = fileDir + " ";
        if ("image".equals(mediaType)) {
            if (fileName.endsWith(".gif")) {
                folder += "Gif Images";
            } else {
                folder += "Images";
            }

        } else if ("sticker".equals(mediaType)) {
            folder += "Stickers";
        } else if ("audio".equals(mediaType)) {
            folder += "Audio";
        } else if ("video".equals(mediaType)) {
            folder += "Videos";
        } else if ("file".equals(mediaType)) {
            folder += "Documents";
        } else {
            folder += "Downloads";
        }


        //create folder
        file = new File(dir + "/" + folder);
        if (!file.exists()) {
            file.mkdir();
        }

        // The canonical-path check runs before any subfolder is created, so an escaping name
        // leaves no directories behind.
        if (!isInsideFolder(file, new File(file, fileName))) {
            Logger.debug(logTag, "file outside of folder= " + fileName);
            return null;
        }

        //get path and create folders
        String[] pathparts = fileName.split("/");
        if (pathparts.length > 1) {
            for (int i = 0; i < pathparts.length - 1; i++) {
                String subPath = pathparts[i];
                if (!subPath.isEmpty()) {
                    File subDirFile = new File(dir + "/" + folder + "/" + subPath);
                    if (!subDirFile.exists()) {
                        subDirFile.mkdir();
                    }
                }
            }
        }
        //check if it exists and get a unique file name
        File uniqueFile = new File(dir + "/" + folder + "/" + fileName);
        Uri uri = Uri.fromFile(uniqueFile);
        String ext = getUriExtension(uri);
        String tempFileName = uri.toString();
        // When getUriExtension gives no extension, the text after the last dot of the URI string
        // is used.
        if (ext == null || ext.isEmpty()) ext = tempFileName.substring(tempFileName.lastIndexOf(".") + 1);
        int inc = 0;
        File newFile = uniqueFile;
        // Example: if pic.png exists, the candidates are pic_0.png, then pic_1.png and so on, each
        // placed directly in the type folder. One trailing underscore on the base name is dropped
        // first so the separator is not doubled.
        while (newFile.exists()) {
            String nFileName = FilenameUtils.getBaseName(uniqueFile.getName());
            if (nFileName.endsWith("_")) {
                nFileName = nFileName.substring(0, nFileName.length() - 1);
            }
            nFileName += "_" + (inc++);
            if (!ext.isEmpty()) {
                nFileName += "." + ext;
            }
            newFile = new File(file.getAbsolutePath() + "/" + nFileName);
        }

        Logger.debug(logTag, "internal file=" + newFile.getAbsolutePath());
        return newFile;
    }


    /**
     * Returns a directory, not a file; fileName is used only to detect gif images. The external
     * <authority>/<authority> <Type> folder is always created. When neither Sent nor Private
     * applies, that external type folder is returned whatever root the flags select.
     */
    public static File getExternalFolderFile(String fileName, String type, boolean inSent, boolean inPrivateFolder, boolean inCache, boolean forceAppStorage) {
        boolean isDateeName = false;
        File dir;
        String filePath = "";
        String fileDir = Core.INSTANCE.getStorageFileAuthority();
        dir = new File(Environment.getExternalStorageDirectory(), fileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String folder = fileDir + " ";
        if ("image".equals(type)) {
            if (fileName.endsWith(".gif")) {
                folder += "Gif Images";
                isDateeName = true;
            } else {
                folder += "Images";
            }


        } else if ("sticker".equals(type)) {
            folder += "Stickers";
        } else if ("audio".equals(type)) {
            folder += "Audio";
        } else if ("video".equals(type)) {
            folder += "Videos";
        } else if ("file".equals(type)) {
            folder += "Documents";
        } else {
            folder += "Downloads";
        }
        dir = new File(Environment.getExternalStorageDirectory() + "/" + fileDir, folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Gif folders lose their .nomedia file so media scanners can index them.
        if (isDateeName) deleteNoMediaFile(dir.getAbsolutePath());

        // The root for the Sent and Private folders is external storage by default, the files
        // directory when forceAppStorage is set, and otherwise the cache directory when inCache is
        // set.
        filePath = Environment.getExternalStorageDirectory() + "/";
        if (forceAppStorage) {
            filePath = ContextHost.INSTANCE.getContext().getFilesDir() + "/";
        } else if (inCache) {
            filePath = ContextHost.INSTANCE.getContext().getCacheDir() + "/";
        }

        // Sent is created under the chosen root, so with inCache it lives in the cache directory.
        if (inSent) {
            dir = new File(filePath + fileDir + "/" + folder, "Sent");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }


        // Private applies only to videos and non-gif images. It is built from the type folder, so
        // it replaces Sent rather than nesting inside it. On API 29 and up it is hidden with a
        // leading dot, renaming an existing Private folder; below that it stays visible and gets a
        // .nomedia file.
        if (inPrivateFolder) {
            if ("video".equals(type)
                || ("image".equals(type) && !fileName.endsWith(".gif"))) {
                if (isScopedStorage()) {
                    dir = new File(filePath + fileDir + "/" + folder, "Private");
                    if (!dir.exists()) {
                        dir = new File(filePath + fileDir + "/" + folder, ".Private");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                    } else {
                        if (isScopedStorage()) {
                            dir.renameTo(new File(filePath + fileDir + "/" + folder, ".Private"));
                        }
                    }
                } else {
                    dir = new File(filePath + fileDir + "/" + folder, "Private");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    createNoMediaFile(dir.getAbsolutePath());
                }
            }


        }

        return dir;


    }

    /**
     * Picks a root folder by flags, rejects names that escape it, creates intermediate folders,
     * and returns a target file. When throwIfExists is set, an existing file is returned;
     * otherwise the result is a numbered variant that does not exist yet. Returns null when no
     * folder is found or the name escapes the folder. The file itself is not created here.
     */
    public static File getPublicFile(String fileName, String type, boolean inSent, boolean inPrivateFolder, boolean inCache, boolean forceAppStorage, boolean throwIfExists) {
        // forceAppStorage takes precedence over inCache; with neither flag, the external storage
        // folders are used.
        File folder = null;
        //get the proper root folder
        if (forceAppStorage) folder = getExternalFolderFile(fileName, type, inSent, inPrivateFolder, false, true);
        else {
            if (inCache) {
                folder = getCacheFolderFile(fileName, type, inSent, inPrivateFolder);
            } else folder = getExternalFolder(fileName, type, inSent, inPrivateFolder);
        }


        if (folder == null) {
            Logger.debug(logTag, "Alert could not create directory for= " + fileName);
            return null;
        }

        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Logger.logError(logTag, "Create folder error");
            }
        }
        Logger.debug(logTag, "folder=" + folder.getAbsolutePath());

        // Guards against names such as ../x that resolve outside the chosen folder.
        if (!isInsideFolder(folder, new File(folder, fileName))) {
            Logger.debug(logTag, "file outside of folder= " + fileName);
            return null;
        }

        String[] pathparts = fileName.split("/");

        String parentFolder = folder.getAbsolutePath();
        //create sub folders braches if we have them
        if (pathparts.length > 1) {
            for (int i = 0; i < pathparts.length - 1; i++) {
                String subPath = pathparts[i];
                if (subPath != null && !subPath.isEmpty()) {
                    File subDir = new File(folder.getAbsolutePath() + "/" + subPath);
                    if (!subDir.exists()) {
                        subDir.mkdir();
                    }
                }
            }
        }
        // A trailing slash on the folder and a leading slash on the name are trimmed, so the join
        // below has a single separator.
        if (parentFolder.endsWith("/")) parentFolder = parentFolder.substring(0, parentFolder.length() - 1);
        if (fileName.startsWith("/")) fileName = fileName.replaceFirst("/", "");

        //check if the file exists and get a unique file name if needed
        File uniqueFile = new File(parentFolder + "/" + fileName);
        Uri uri = Uri.fromFile(uniqueFile);
        String ext = getUriExtension(uri);
        String tempFileName = uri.toString();
        if (ext == null || ext.isEmpty()) ext = tempFileName.substring(tempFileName.lastIndexOf(".") + 1);
        int inc = 0;
        File newFile = uniqueFile;
        // When throwIfExists is set, an existing file is returned unchanged instead of a numbered
        // variant, and no exception is thrown.
        if (newFile.exists() && throwIfExists) return newFile;
        // Each pass builds a candidate from the base name, an underscore and the counter, plus the
        // extension when there is one. The loop ends at the first candidate that does not exist.
        while (newFile.exists()) {
            String nFileName = FilenameUtils.getBaseName(uniqueFile.getName());
            if (!ext.isEmpty()) {
                String newName = nFileName + "_" + (inc++) + "." + ext;
                newFile = new File(folder.getAbsolutePath() + "/" + newName);
            }
            if (nFileName.endsWith("_")) {
                nFileName = nFileName.substring(0, nFileName.length() - 1);
            }
            nFileName += "_" + (inc++);
            if (!ext.isEmpty()) {
                nFileName += "." + ext;
            }
            newFile = new File(folder.getAbsolutePath() + "/" + nFileName);
        }

        Logger.debug(logTag, "public file=" + newFile.getAbsolutePath());
        return newFile;
    }


    /**
     * Creates files/<authority> and, inside it, the Gif Images, Images and Stickers folders that
     * getUniqueFile uses, plus files/logs. It returns nothing, and mkdir results are ignored.
     */
    public static void getStorageFolders() {
        String fileDir = Core.INSTANCE.getStorageFileAuthority();
        String dir = ContextHost.INSTANCE.getContext().getFilesDir() + "/" + fileDir;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        String gifDir = dir + "/" + fileDir + " Gif Images";
        file = new File(gifDir);
        if (!file.exists()) {
            file.mkdir();
        }
        String imagesDir = dir + "/" + fileDir + " Images";
        file = new File(imagesDir);
        if (!file.exists()) {
            file.mkdir();
        }
        String stickersDir = dir + "/" + fileDir + " Stickers";
        file = new File(stickersDir);
        if (!file.exists()) {
            file.mkdir();
        }
        String logsDir = ContextHost.INSTANCE.getContext().getFilesDir() + "/logs";
        file = new File(logsDir);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * folderNameOnly is passed as fileName, which getExternalFolderFile only checks for a .gif
     * ending. Both the cache and app-storage flags are false, so Sent and Private sit on external
     * storage.
     */
    public static File getExternalFolder(String folderNameOnly, String type, boolean inSent, boolean inPrivateFolder) {
        return getExternalFolderFile(folderNameOnly, type, inSent, inPrivateFolder, false, false);
    }

    /**
     * Deletes only when the path exists. The delete result is ignored, and a non-empty directory
     * is not removed.
     */
    public static void deleteFile(String path) {

        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Removing .nomedia lets media scanners index the folder again; the gif folders rely on this.
     */
    public static void deleteNoMediaFile(String folderPath) {

        if (!folderPath.endsWith("/")) {
            folderPath += "/";
        }
        File nomedia = new File(folderPath + ".nomedia");
        if (nomedia.exists()) {
            nomedia.delete();
        }
    }

    /**
     * Copies the whole source through FileChannel.transferTo. Every exception is caught silently
     * and nothing is returned, so a caller that needs to know whether the copy happened must
     * inspect destFile.
     */
    public static void copyFile(File sourceFile, File destFile) {


        FileInputStream fStream = null;
        try {
            fStream = new FileInputStream(sourceFile);
        } catch (Exception ex) {
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destFile);
        } catch (Exception ex) {
        }

        // If either stream failed to open, the copy ends here without any error.
        if (fStream == null || outputStream == null) {
            return;
        }

        try {

            FileChannel src = fStream.getChannel();
            FileChannel dst = outputStream.getChannel();
            src.transferTo(0, src.size(), dst);
            fStream.close();
            outputStream.close();
        } catch (Exception ex) {
        }


    }

    public static boolean isPdf(String filePath) {
        String contentType = null;
        if (filePath != null && filePath.startsWith("content://")) {
            contentType = ContextHost.INSTANCE.getContext().getContentResolver().getType(Uri.parse(filePath));
        }
        return ((filePath != null && filePath.endsWith(".pdf")) || (contentType != null && "application/pdf".contains(contentType)));
    }

    /**
     * Copy the content of an image/video file to local storage and get the local path back
     */
    private static String copyToLocalFallback(Uri uri, String mediaType, boolean reportProgress
    ) {
        Cursor cursor = null;
        String fileName = null;
        String filePath = null;

        Logger.debug(logTag, "copyAndGetLocalPath");
        try {
            // The uri path is tried as a file first, then the whole URI string.
            File file = new File(uri.getPath());

            if (!file.exists()) {
                file = new File(uri.toString());
            }
            // The extension is taken from the File path even when the file does not exist, and it
            // is used only when the uri gives none.
            String extension = getFileExtension(file.getAbsolutePath());
            InputStream is;
            // Existing files are read directly; everything else is opened through the
            // ContentResolver.
            if (file.exists()) {
                is = new FileInputStream(file);
                fileName = FilenameUtils.getBaseName(file.getName());

            } else {
                is = ContextHost.INSTANCE.getContext().getContentResolver().openInputStream(uri);
            }
            // Because of the empty statement, the display-name query runs only when no name came
            // from a file, mediaType is file and the uri is a content URI. A null mediaType at
            // this point throws, and the method then returns null.
            if (fileName != null
                || !mediaType.equals("file")
                || !uri.toString().startsWith("content://")) ;
                // because it is null if it is a file not in the contentProvider
            else {
                try {


                    cursor = ContextHost.INSTANCE.getContext().getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        fileName = FilenameUtils.getBaseName(fileName);

                    }
                } catch (Exception ex) {
                    DebugLog.logError(ex);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }


            if (fileName == null || fileName.isEmpty()) {

                // The fallback name is the last part of the URI string.
                fileName = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);

            }
            String localUriExtension = getUriExtension(uri);
            // The uri extension takes precedence over the file extension. The name is not checked
            // for an extension it already has.
            if (localUriExtension != null) {

                fileName += "." + localUriExtension;
            } else if (extension != null && !extension.isEmpty()) {
                fileName += "." + extension;
            }
            /*save to local*/
            File localfile = getFileInFolderWithFlags(fileName, mediaType, true, reportProgress);
            Logger.debug(logTag, "fileName=" + fileName);
            // localfile comes from getFileInFolderWithFlags with forceRootFolder true, which puts
            // the copy in the type folder's Sent subfolder on external storage. reportProgress is
            // passed in the inPrivateFolder position, so when it is true, videos and non-gif
            // images go to the Private folder instead.
            filePath = localfile.getAbsolutePath();
            Logger.debug(logTag, "filePath=" + filePath);

            // The stream is copied in 1024-byte chunks, and the FileOutputStream replaces any
            // content already at the path.
            FileOutputStream output = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int size;
            while ((size = is.read(buffer)) != -1) {
                Logger.debug(logTag, "is=" + buffer);
                output.write(buffer, 0, size);
            }

            is.close();
            output.close();

            // Only non-gif images with a known uri extension are recompressed, so gif animation is
            // kept.
            if ("image".equals(mediaType) && localUriExtension != null && !localUriExtension.equalsIgnoreCase("gif")) compressImage(filePath);

            Logger.debug(logTag, "copyAndGetLocalPath return");
            return filePath;
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        Logger.debug(logTag, "copyAndGetLocalPath return");
        return null;
    }

    /**
     * Reads the whole file with one read call into a buffer sized by its length, and decodes it
     * with the platform default charset. Returns null for a null or missing file or when opening
     * fails. If the read itself fails, the error is logged and the text is still built from the
     * buffer.
     */
    public static String readFileToString(File file) {
        String text = null;
        if (null != file) {
            if (file.exists()) {
                byte[] buffer = new byte[(int) file.length()];
                FileInputStream is = null;
                try {
                    is = new FileInputStream(file);
                    try {
                        is.read(buffer);
                    } catch (IOException e) {
                        DebugLog.logError(e);
                        Logger.logError(logTag, "unable to read file =/n" + is);
                    } finally {
                        is.close();
                    }
                    text = new String(buffer);
                } catch (IOException e) {
                    DebugLog.logError(e);
                    Logger.logError(logTag, "unable to read =/n" + text);
                }
            }
        }
        return text;
    }

    /**
     * Writes the given stream, not the uri's content, to a file named by copyAndGetNamePair. The
     * target is the type's Sent folder under the cache directory, or under the app files directory
     * when forceAppStorage is set, with a numbered name if needed. The stream is closed on
     * success, and non-gif images are recompressed. Returns the absolute path, or null for a null
     * uri or any failure.
     */
    public static String saveStreamToFile(Uri uri, InputStream stream, String mediaType,
                                          boolean inPrivateFolder, boolean forceAppStorage) {
        Logger.debug(logTag, "copyAndGetLocalPath");
        if (uri == null) {
            return null;
        }
        try {
            Pair<String, String> namePair = copyAndGetNamePair(uri, mediaType);
            String fileName = namePair.first;
            String extension = namePair.second;
            // getPublicFile may return null; the exception that follows is caught below and turned
            // into a null return.
            String filePath = getPublicFileWithFlags(fileName, mediaType, true, inPrivateFolder, true, forceAppStorage).getAbsolutePath();
            Logger.debug(logTag, "filePath=" + filePath);

            FileOutputStream output = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int size;
            while ((size = stream.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }

            // The caller's stream is closed here once the copy has finished.
            stream.close();
            output.close();

            if ("image".equals(mediaType) && extension != null && !extension.equalsIgnoreCase("gif")) compressImage(filePath);

            Logger.debug(logTag, "copyAndGetLocalPath return");
            return filePath;
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger.debug(logTag, "copyAndGetLocalPath return");
            return null;
        }
    }

    /**
     * Opens the uri read-only, decodes a bitmap from the descriptor and then closes it. An
     * IOException, including a missing file, gives null, and decodeFileDescriptor itself returns
     * null for data it cannot decode.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
            descriptor.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Copies uri content into files/<folder from getStorageDirForType>/<name> and returns the
     * absolute path. When reportProgress is false and the uri path already lies under the app
     * files directory, that path is returned without copying. Existing names are avoided by
     * prefixing a counter, and non-gif images are recompressed after the copy. Any failure returns
     * null.
     */
    public static String copyToAppStorage(Uri uri, String mediaType, boolean reportProgress
    ) {
        String fileName = null;

        Logger.debug(logTag, "copyAndGetLocalPath");
        try {

            String filePath = uri.getPath();
            // Uri.getPath can be null for opaque URIs; the resulting exception is caught and the
            // method returns null.
            if (!reportProgress
                && filePath.startsWith(ContextHost.INSTANCE.getContext().getFilesDir().getAbsolutePath())) {
                Logger.debug(logTag, "already in app internal mem=" + filePath);
                return filePath;
            }
            File file = new File(uri.getPath());
            InputStream is;
            if (file.exists()) {
                is = new FileInputStream(file);
            } else {
                is = ContextHost.INSTANCE.getContext().getContentResolver().openInputStream(uri);
            }

            String folder = MediaFileHelper.getStorageDirForType(mediaType, "");


            fileName = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);

            String extension = getUriExtension(uri);
            if (extension != null) {
                // Every occurrence of the extension text is removed, then every character other
                // than a letter or digit, dots included, before the extension is appended again.
                // Example: IMG_0042.jpg with extension jpg becomes IMG_0042., then IMG0042, then
                // IMG0042.jpg. Without an extension the name is kept unchanged.
                fileName = fileName.replace(extension, "");
                fileName = fileName.replaceAll("[^a-zA-Z0-9]", "");
                fileName += "." + getUriExtension(uri);
            }
            File localfile = getFileInFilesDir(folder, fileName);

            Logger.debug(logTag, "fileName=" + fileName);

            int inc = 0;
            // Example: if IMG0042.jpg exists, the next candidates are 0_IMG0042.jpg, then
            // 1_IMG0042.jpg.
            while (localfile.exists()) {
                localfile = getFileInFilesDir(folder, inc + "_" + fileName);
                inc++;
            }

            String path = localfile.getAbsolutePath();
            Logger.debug(logTag, "filePath=" + path);

            FileOutputStream output = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int size;
            while ((size = is.read(buffer)) != -1) {
                Logger.debug(logTag, "is=" + buffer);
                output.write(buffer, 0, size);
            }
            is.close();
            output.close();


            // Gif images are kept as they are, so they keep their animation.
            if ("image".equals(mediaType) && extension != null && !extension.equalsIgnoreCase("gif")) {
                compressImage(path);
            }
            Logger.debug(logTag, "copyAndGetLocalPath return");
            return path;
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger.debug(logTag, "copyAndGetLocalPath return");
            return null;
        }

    }

    /**
     * Follows the same flow as copyToAppStorage but with a caller-supplied name, which goes
     * through the same extension clean-up. The wallpaper type first targets getWallpaperFolder,
     * and other types use the getStorageDirForType folder under the files directory. mediaType
     * must be non-null, since equals is called on it; otherwise the method returns null.
     */
    public static String copyWithName(Uri uri, String mediaType, String fileName, boolean reportProgress
    ) {

        Logger.debug(logTag, "copyAndGetLocalPath");
        try {

            String filePath = uri.getPath();
            if (!reportProgress
                && filePath.startsWith(ContextHost.INSTANCE.getContext().getFilesDir().getAbsolutePath())) {
                Logger.debug(logTag, "already in app internal mem=" + filePath);
                return filePath;
            }
            File file = new File(uri.getPath());
            InputStream is;
            if (file.exists()) {
                is = new FileInputStream(file);
            } else {
                is = ContextHost.INSTANCE.getContext().getContentResolver().openInputStream(uri);
            }

            String folder = MediaFileHelper.getStorageDirForType(mediaType, "");

            String extension = getUriExtension(uri);
            if (extension != null) {
                fileName = fileName.replace(extension, "");
                fileName = fileName.replaceAll("[^a-zA-Z0-9]", "");
                fileName += "." + getUriExtension(uri);
            }
            File localfile;
            // getWallpaperFolder also creates or renames the wallpaper folder as a side effect.
            if (mediaType.equals("wallpaper")) {
                localfile = new File(MediaFileHelper.getWallpaperFolder(), fileName);
            } else {
                localfile = getFileInFilesDir(folder, fileName);
            }
            Logger.debug(logTag, "fileName=" + fileName);

            int inc = 0;
            // Numbered candidates are always looked up in the getStorageDirForType folder under
            // the files directory.
            while (localfile.exists()) {
                localfile = getFileInFilesDir(folder, inc + "_" + fileName);
                inc++;
            }

            String path = localfile.getAbsolutePath();
            Logger.debug(logTag, "filePath=" + path);

            FileOutputStream output = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int size;
            while ((size = is.read(buffer)) != -1) {
                Logger.debug(logTag, "is=" + buffer);
                output.write(buffer, 0, size);
            }
            is.close();
            output.close();


            // This gif test uses contains and is case-sensitive, unlike the equalsIgnoreCase test
            // in copyToAppStorage.
            if (mediaType.equals("image") && extension != null && !extension.contains("gif")) {
                compressImage(path);
            }
            Logger.debug(logTag, "copyAndGetLocalPath return");
            return path;
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger.debug(logTag, "copyAndGetLocalPath return");
            return null;
        }

    }

    /**
     * Resolves a file on external storage or in the cache, never in app storage, numbering the
     * name when it collides.
     */
    public static File getPublicFileDefault(String folderNameOnly, String type, boolean inSent, boolean inPrivateFolder, boolean inCache) {

        return getPublicFile(folderNameOnly, type, inSent, inPrivateFolder, inCache, false, false);
    }


    /**
     * Deletes the direct children of a directory but keeps the directory itself. A child that
     * File.delete cannot remove, such as a non-empty subfolder, is retried through DocumentFile
     * with a Uri parsed from the child name. For a path that is not a directory, nothing happens.
     */
    public static void deleteFolderContents(File file) {

        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    boolean deleted = new File(file, child).delete();
                    Logger.debug(logTag, "-->Deleted=" + deleted);
                    if (!deleted) {

                        DocumentFile fileToDelete = DocumentFile.fromSingleUri(ContextHost.INSTANCE.getContext(), Uri.parse(child));
                        if (fileToDelete != null) {
                            deleted = fileToDelete.delete();
                            Logger.debug(logTag, "-->Document Deleted=" + deleted);
                        }
                    }
                }
            }
        }
    }

    public static File getActionLinksFolder() {
        // Returns files/<authority>/Action Links, created if missing.
        return getInternalFolder("Action Links");
    }

    /**
     * inCache true roots the Sent and Private folders in the cache directory, while the plain type
     * folder still comes from external storage.
     */
    public static File getCacheFolderFile(String folderNameOnly, String type, boolean inSent, boolean inPrivateFolder) {
        File folder;
        //get the proper root folder
        folder = getExternalFolderFile(folderNameOnly, type, inSent, inPrivateFolder, true, false);

        return folder;
    }

    /**
     * Treats a path as local only when storage permission is held and the path starts with the app
     * files directory or the external storage root. The test is a plain string prefix match.
     */
    public static boolean isInAppMemory(String filePath) {
        if (filePath == null) return false;

        if (!hasStoragePermission()) return false;

        if (filePath.startsWith(ContextHost.INSTANCE.getContext().getFilesDir().getAbsolutePath())
            || filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            Logger.debug(logTag, "already in app internal mem=" + filePath);
            return true;
        } else return false;

    }

    /**
     * Delegates to MimeTypeMap, which gives null for a type it does not know.
     */
    public static String getExtensionFromMime(String mime) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getExtensionFromMimeType(mime);

    }

    /**
     * Without a slash, lastIndexOf is -1 and the whole string is returned. Example: a/b/c.txt
     * gives c.txt.
     */
    public static String getNameAfterSlash(String filePath) {
        filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
        return filePath;
    }

    public static File getTempGroupIconFolder() {
        return getInternalFolder("Temp group icon");
    }

    /**
     * The null check is needed because getUploadRealPath dereferences uri at once.
     */
    public static String getUploadRealPathOrNull(Uri uri, String mediaType) {
        if (uri == null) return null;
        return getUploadRealPath(uri, mediaType, false);
    }

    /**
     * Builds the path string only; no folder is created.
     */
    public static String getExternalPathForApp(Context context, String folder) {
        return Environment.getExternalStorageDirectory() + "/" + Core.INSTANCE.getStorageFileAuthority() + "/" + folder;
    }

    /**
     * Returns files/<authority>/My Profile, created if missing.
     */
    public static File getProfileFolder() {
        return getInternalFolder("My Profile");
    }

    /**
     * For this authority, getRealPathFromUri returns the last path segment without a query.
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        return uri.getAuthority().equals("com.google.android.apps.photos.content");
    }

    private static boolean isMediaDocument(Uri uri) {
        // The literal is compared against the authority, so a null authority gives false here
        // instead of throwing.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * The substring starts at the index StringHelper.indexOfNthChar returns for the second slash.
     * getTypedFile handles results with or without a leading slash.
     */
    public static String getPathAfterSecondSlash(String filePath) {
        int idx = StringHelper.indexOfNthChar(filePath, 2, '/');
        return filePath.substring(idx);
    }

    /**
     * reportProgress false turns on the shortcut that returns paths already under the files
     * directory unchanged.
     */
    public static String getLocalCopyPath(Uri uri, String mediaType) {
        return MediaFileHelper.copyToAppStorage(uri, mediaType, false);
    }

    /**
     * With reportProgress false, a uri already under the files directory is returned as is instead
     * of being copied under the new name.
     */
    public static String copyToLocalWithName(Uri uri, String mediaType, String fileName) {
        return MediaFileHelper.copyWithName(uri, mediaType, fileName, false);
    }

    /**
     * forceAppStorage is false, so the file lands in the type's Sent folder under the cache
     * directory.
     */
    public static String saveStream(Uri uri, InputStream stream, String mediaType,
                                    boolean inPrivateFolder) {
        return MediaFileHelper.saveStreamToFile(uri, stream, mediaType, inPrivateFolder, false);
    }

    /**
     * Returns files/<authority>/My Wallpaper, which is a different folder from the one
     * getWallpaperFolder returns.
     */
    public static File getWallpaperFolderDir() {
        return MediaFileHelper.getInternalFolder("My Wallpaper");
    }

    /**
     * Builds files/<parentFolder>/<name> and creates every missing parent folder, including any
     * implied by slashes in name; the file itself is not created. A failed mkdirs is logged and
     * the File is still returned.
     */
    public static File getFileInFilesDir(String parentFolder, String name) {
        File file = new File(ContextHost.INSTANCE.getContext().getFilesDir() + "/" + parentFolder + "/" + name);
        Logger.debug("minio", "url=" + file.getAbsolutePath());
        File fileFolder = file.getParentFile();
        if (!fileFolder.exists()) {

            boolean madeDir = fileFolder.mkdirs();
            if (!madeDir) {
                Logger.logError("Error", "Create folder error");
            }
        }
        return file;
    }

    /**
     * forceRootFolder is passed through as the Sent flag, and the private folder is not used.
     */
    public static File getFileInFolder(String filePath, String mediaType, boolean forceRootFolder) {
        return getFileInFolderWithFlags(filePath, mediaType, forceRootFolder, false);
    }

    /**
     * Resolves on external storage only, never in the cache or app storage, with numbering on
     * collision.
     */
    public static File getFileInFolderWithFlags(String filePath, String mediaType, boolean forceRootFolder, boolean inPrivateFolder) {
        return getPublicFileDefault(filePath, mediaType, forceRootFolder, inPrivateFolder, false);
    }

    /**
     * throwIfExists is false, so an existing name always yields a numbered variant rather than the
     * existing file.
     */
    public static File getPublicFileWithFlags(String fileName, String mediaType, boolean inSent, boolean inPrivateFolder, boolean inCache, boolean forceAppStorage) {
        return getPublicFile(fileName, mediaType, inSent, inPrivateFolder, inCache, forceAppStorage, false);
    }

    /**
     * ifExists true returns an existing file unchanged instead of a numbered variant.
     */
    public static File getPublicFileInternal(String fileName, String mediaType, boolean inSent, boolean inPrivateFolder, boolean ifExists) {
        return getPublicFile(fileName, mediaType, inSent, inPrivateFolder, false, false, ifExists);
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison. Appending the separator
     * stops a sibling such as /a/bc from counting as inside /a/b. An IOException rejects the
     * candidate.
     */
    private static boolean isInsideFolder(File folder, File candidate) {
        try {
            String base = folder.getCanonicalPath();
            String target = candidate.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            DebugLog.logError(e);
            return false;
        }
    }
}
