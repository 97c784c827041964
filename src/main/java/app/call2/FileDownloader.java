/*
 * Downloads a file from a URL on a background thread and reports progress, the final location or a
 * failure code through a SyncCallback keyed by a download id. startDownload checks the link and
 * hands off to downloadFile. downloadFile picks a destination: an app-private unique file, a
 * hidden folder for cloud items on Android Q and later, a public file before Q, or a pending
 * MediaStore Downloads entry on Q and later for everything else. Each copy loop checks the shared
 * static activeMap on every chunk and writes only while the id is present there, so callers must
 * add the id through getMap before starting and remove it to stop. DownloadTask is an OkHttp
 * variant that writes through ProgressInterceptor.
 */
package app.call2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaStorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.callback.SyncCallback;

import app.error.DebugLog;

import app.service.message.ResultCodes;

import app.json.JsonUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    /**
     * Registry of download ids that should keep running; created lazily by getMap, and a null map
     * or a missing key makes isActive return true, which stops the copy loops.
     */
    private static HashMap<String, Object> activeMap;
    /**
     * DownloadTask instances keyed by client id; cancel2 removes and cancels one.
     */
    private static HashMap<String, DownloadTask> tasks;
    /**
     * When true and the target file already exists, the file path below requests only the missing
     * byte range and appends to the file.
     */
    private static boolean resumeEnabled;
    private static final String logTag =  "m6.f0";

    /**
     * Removes the task before cancelling it, so a second call for the same id does nothing; a null
     * map or an unknown id is ignored; cancel(true) may interrupt the running worker thread.
     */
    public static void cancel2(String clientID) {
        if (tasks != null && tasks.containsKey(clientID)) {
            final DownloadTask downloadTask = tasks.remove(clientID);
            downloadTask.cancel(true);
        }
    }

    /**
     * Creates the map on first access and logs an error when it has to; returns the live map, so
     * callers add and remove ids on it directly.
     */
    public static Map<String, Object> getMap() {
        if(activeMap == null) {
            Logger.logError("map::Service", "map::");
            activeMap = new HashMap<>();
        }
        return activeMap;
    }

    /**
     * Runs on the thread started by startDownload. Reports through callback: onNameChanged with
     * the saved path or content URI on success, onStatusChanged with eight when the id was removed
     * mid-copy, 21 for FileNotFoundException, or five for other failures.
     */
    private void downloadFile(String convertedName,String fileUrl,String subfolder,String sizeS,boolean inside,
                              boolean targetPublic, boolean isCloud,
                              String uuid,SyncCallback callback){
        // Hyphens become underscores, so "my-file.pdf" is saved as "my_file.pdf".
        if(convertedName != null && convertedName.contains("-")){
            convertedName = convertedName.replace("-","_");
        }
        Logger.debug(logTag,"download "+ fileUrl);
        File target = null;
        int sizeTotal = -1;
        // A decimal string is truncated, so "1024.7" gives 1024; missing or non-numeric input
        // leaves -1, which is still passed to onRangeUpdated as the total.
        if(sizeS != null && !sizeS.isEmpty() && JsonUtils.isNumeric(sizeS)){
            sizeTotal = (int)Float.parseFloat(sizeS);
        }
        if(convertedName == null || convertedName.isEmpty()){
            convertedName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
            if(inside) {
                convertedName = fileUrl.hashCode() + convertedName;
            }
        }
        // Keeps only the final path element, so "../x.png" becomes "x.png".
        convertedName = fileNameOnly(convertedName);
        // On Q and later, public files that are not cloud items are written through MediaStore, so
        // target stays null for them here.
        boolean limitedScope = (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q);
        String mime = MediaTransfer.getMimeType(fileUrl);
        String extension = MediaFileHelper.getFileExtension(fileUrl);

        if(inside){
            Logger.logError(logTag,"Downloading inside app="+fileUrl);
            target = MediaFileHelper.getUniqueFile(convertedName,subfolder);
        }else {
            if (!limitedScope) {
                target = MediaFileHelper.getPublicFileInternal(convertedName, subfolder, targetPublic, isCloud, true);
            }
        }
        FileOutputStream output = null;
        InputStream input = null;
        try{
            //Timer created
            Date startTime = new Date();
            URL url = new URL(fileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String token = Core.INSTANCE.getJWToken();
            if(token!= null && !token.isEmpty()) {
                connection.addRequestProperty("Authorization", token);
            }
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5*1000);

            connection.setChunkedStreamingMode(8192);

            // Overrides any target chosen above, the in-app one included. If mkdirs fails, target
            // keeps its earlier value, null on Q when not inside, and opening the output stream
            // later throws, which reports five.
            if(isCloud && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File folder = MediaFileHelper.getHiddenImagesFolder();
                if(!folder.exists()) {
                    if (folder.mkdirs()) {
                        //cached file
                        target = new File(folder.getAbsolutePath(), convertedName);
                    }
                    MediaFileHelper.createNoMediaFile(folder.getAbsolutePath());
                }else {
                    MediaFileHelper.createNoMediaFile(folder.getAbsolutePath());
                    target = new File(folder.getAbsolutePath(), convertedName);
                }
            }
            // On Q and later without isCloud the MediaStore branch below always returns; cloud
            // items and downloads before Q fall through to the file-based copy.
            if(!inside){
                ContentResolver resolver = null;
                Uri itemUri = null;
                // Android Q and above: write through MediaStore
                if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q && !isCloud) {
                    Logger.logError(logTag,"Downloading above than Android Q="+fileUrl);
                    ContentValues values = new ContentValues();
                    String path = null;
                    if(mime != null) {
                        path = MediaStorageUtils.getInstance().getSaveDirectory(mime, extension);
                    }
                    // The display name loses its extension: with extension "pdf", "report.pdf"
                    // becomes "report". The second replace also removes every other occurrence, so
                    // "pdfnotes.pdf" becomes "notes".
                    if(extension != null && !extension.isEmpty() && convertedName.contains(extension)){
                        if(!extension.startsWith(".")){
                            convertedName = convertedName.replace("." + extension,"");
                        }else {
                            convertedName = convertedName.replace(extension.replaceFirst(".",""),"");
                        }
                        convertedName = convertedName.replace(extension,"");
                    }
                    ContextHost appContext = ContextHost.INSTANCE;
                    resolver = appContext.getContext().getContentResolver();
                    Uri volumeUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    //Check if exists the file before creating a duplicate
                    itemUri = MediaStorageUtils.getInstance().queryExistingMediaUri(appContext.getContext(), volumeUri,
                            path + File.separator,convertedName,true);
                    if(itemUri == null && !isCloud) {
                        // Create a pending MediaStore entry to write the file into
                        values.put(MediaStore.Downloads.RELATIVE_PATH, path);
                        values.put(MediaStore.Downloads.DISPLAY_NAME, convertedName);
                        values.put(MediaStore.Downloads.MIME_TYPE, mime);
                        // IS_PENDING 1 keeps the row hidden from other apps while it is being
                        // written; it is reset to 0 once the copy loop ends.
                        values.put(MediaStore.Downloads.IS_PENDING, 1);
                        values.put(MediaStore.Downloads.OWNER_PACKAGE_NAME, appContext.getContext().getApplicationInfo().name);
                        Set<String> volume = MediaStore.getExternalVolumeNames(appContext.getContext());
                        Logger.debug(logTag,"volumenames= "+ volume);
                        itemUri = resolver.insert(volumeUri, values);
                    }
                    if(itemUri != null) {
                        DocumentFile fileCreated = DocumentFile.fromSingleUri(appContext.getContext(), itemUri);
                        if(fileCreated != null) {
                            fileCreated.length();
                            Logger.debug(logTag, "output file created!!, " + fileCreated.exists());
                        }
                        input = connection.getInputStream();
                        // Mode "rwt" truncates an existing row's content before writing.
                        OutputStream out = resolver.openOutputStream(itemUri,"rwt");
                        if (out != null) {
                            byte[] buffer = new byte[8192];//max chunk
                            int read;
                            // The chunk is written only while the id is still in activeMap; once
                            // it is removed the loop stops at the next read.
                            while ((read = input.read(buffer)) != -1) {
                                if(!isActive(uuid)) {
                                    out.write(buffer, 0, read);
                                    if(callback != null) {
                                        // In this branch each call carries the size of one chunk,
                                        // not a running total: three full reads report 8192 three
                                        // times.
                                        callback.onRangeUpdated(uuid, read, sizeTotal);
                                    }
                                }else {
                                    break;
                                }
                            }
                            input.close();
                            out.close();
                            values.clear();
                            values.put(MediaStore.Downloads.IS_PENDING, 0);
                            resolver.update(itemUri, values, null, null);
                            long NetworkToDiskTime = new Date().getTime() - startTime.getTime();
                            Logger.debug(logTag,"download finished in \n" + ((float) NetworkToDiskTime / 1000));

                            // The check after the loop decides the outcome: an id removed during
                            // the copy reports eight, otherwise the content URI string is reported
                            // as the new name.
                            if(isActive(uuid)) {
                                Logger.debug("OCTOCALL", "File Deleted On Cancel Download: " + 0);
                                if(callback != null){
                                    callback.onStatusChanged(uuid, ResultCodes.eight);
                                }
                            }else {
                                if (callback != null) {
                                    callback.onNameChanged(uuid,itemUri.toString());
                                }
                            }
                            return;
                        }
                    }else {
                        // Reached when no existing row matched and the insert returned null.
                        Logger.logError(logTag,"itemUri is null for path="+path);
                        if(callback != null){
                            callback.onStatusChanged(uuid, ResultCodes.five);
                        }
                    }
                    return;
                }
            }
            // With resumeEnabled and an existing 4000-byte target, the request asks for
            // "bytes=4000-" and the file opens in append mode; otherwise the file is truncated.
            // The header must be set before getInputStream, which sends the request.
            long filelength = 0;
            if (target != null && target.exists()) {
                if(resumeEnabled){
                    filelength = target.length();
                    connection.setRequestProperty("Range", "bytes=" + filelength + "-");
                }
            }
            input = connection.getInputStream();
            if(resumeEnabled && filelength > 0) {
                output = new FileOutputStream(target ,true);
            }else {
                output = new FileOutputStream(target);
            }
            int read =-1;
            byte[] buffer = new byte[8192];
            while ((read = input.read(buffer)) > 0) {
                if(!isActive(uuid)){
                    output.write(buffer,0,read);
                    // Only the first chunk after a resume adds the stored length: 4000 bytes on
                    // disk and a first read of 8192 report 12192, and later chunks report their
                    // own size.
                    if(filelength > 0){
                        read += filelength;
                        filelength = 0;
                    }
                    if(callback != null){
                        callback.onRangeUpdated(uuid, read, sizeTotal);
                    }
                }else {
                    break;
                }
            }
            input.close();
            output.close();
            //Timer elapsed
            Date completionTime = new Date();
            //Calculate the time difference and store it in timeDifferenceMilliSeconds
            long NetworkToDiskTime = completionTime.getTime() - startTime.getTime() ;
            Logger.debug(logTag,"download finished in \n" + ((float) NetworkToDiskTime /1000));
            if(isActive(uuid)) {
                Logger.debug("OCTOCALL", "File Deleted On Cancel Download: " + false);
                if(callback != null){
                    callback.onStatusChanged(uuid, ResultCodes.eight);
                }
            }else {
                if (callback != null) {
                    // target is non-null here, because opening the FileOutputStream would have
                    // thrown otherwise.
                    callback.onNameChanged(uuid,target.getAbsolutePath());
                }
            }
        }catch (Exception e) {
            if(callback != null){
                // HttpURLConnection throws FileNotFoundException for a 404-style response, and
                // FileOutputStream for a path it cannot open; both map to 21, and every other
                // exception, a null target included, maps to five.
                if(e instanceof FileNotFoundException){
                    callback.onStatusChanged(uuid, 21);
                }else {
                    callback.onStatusChanged(uuid, ResultCodes.five);
                }
            }
            DebugLog.logError(e);
            Throwable cause = e.getCause();
            if(cause != null){
                String errorMsg = cause.getMessage();
                if(errorMsg != null) {
                    Logger.logError(logTag, "error cause=" + errorMsg);
                }
            }
            String errorMsg = e.getMessage();
            if(errorMsg != null) {
                Logger.logError(logTag, "error=" + errorMsg);
            }
        }finally {
            // Streams may already be closed by the normal path; a close failure here also reports
            // five, which can follow a success callback.
            try {
                if(input != null) {
                    input.close();
                }
                if(output != null) {
                    output.close();
                }
            }catch (IOException ignored){
                DebugLog.logError(ignored);
                if(callback != null){
                    callback.onStatusChanged(uuid, ResultCodes.five);
                }
                DebugLog.logError(ignored);
                Throwable cause = ignored.getCause();
                if(cause != null){
                    String errorMsg = cause.getMessage();
                    if(errorMsg != null) {
                        Logger.logError(logTag, "error cause=" + errorMsg);
                    }
                }
                String errorMsg = ignored.getMessage();
                if(errorMsg != null) {
                    Logger.logError(logTag, "error=" + errorMsg);
                }
            }
        }
    }

    /**
     * Links that are null, empty or not starting with "http" (which also admits "https") get
     * status five on the caller's thread; otherwise a new thread starts for every call.
     * public_scope becomes targetPublic and temporary_cache becomes isCloud in downloadFile.
     */
    public void startDownload(String name,String uuid,String link,String length_total,String folderName,
                              boolean public_scope,
                              boolean temporary_cache,
                              boolean inside,
                              SyncCallback callback){
        if(link == null || link.isEmpty()
                || !link.startsWith("http")){
            Logger.logError(logTag,"invalid url to download="+link);

            if(callback != null){
                callback.onStatusChanged(uuid, ResultCodes.five);
            }
            return;
        }
        new Thread(() -> downloadFile(name,link,folderName,length_total,inside, public_scope, temporary_cache, uuid,callback)).start();

    }


    /**
     * Downloads url into targetFile through OkHttp; the body bytes are written by
     * ProgressBodyListener through the interceptor, not here. url, targetFile, callback and
     * downloadId must be set before execution, and an empty url skips the download.
     */
    class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        File targetFile;
        Date startTime;
        SyncCallback callback;
        String downloadId;
        private String url;
        private Call call;


        @Override
        protected Boolean doInBackground(Void... voids) {
            if(url != null && !url.isEmpty()){
                BufferedOutputStream out = null;
                try {
                    startTime = new Date();
                    out = new BufferedOutputStream(
                            new FileOutputStream(targetFile.getAbsolutePath()));

                    // The network interceptor wraps the response body so that every read is
                    // reported to ProgressBodyListener together with the output stream.
                    OkHttpClient client  = ClientOkhttp.INSTANCE.clientBuilder().addNetworkInterceptor(new ProgressInterceptor( this,out))
                            .build();
                    Request request =  ClientOkhttp.INSTANCE.getRequestBuilder().url(url).get().build();
                    call = client.newCall(request);

                    try (Response response = call.execute()) {
                        if (!response.isSuccessful()) {
                            if(callback != null){
                                callback.onStatusChanged(downloadId, ResultCodes.five);
                            }
                        }
                        // Reading the whole body drives the reads through ProgressResponseBody;
                        // this also happens after an unsuccessful status has been reported, and
                        // the returned string is discarded.
                        response.body().string();
                    }

                }catch (IOException e){
                    DebugLog.logError(e);

                    if(callback != null){
                        callback.onStatusChanged(downloadId, ResultCodes.negOne);
                    }
                    return false;
                }


            }
            return false;
        }
        @Override
        protected void onProgressUpdate(Long... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }


    /**
     * Keeps only the last path element: "a/b/c.txt" gives "c.txt". A bare "." or ".." becomes "_"
     * or "__", so the name cannot refer to the current or parent directory.
     */
    private static String fileNameOnly(String name) {
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            base = base.replace('.', '_');
        }
        return base;
    }

    /**
     * Returns the opposite of isActive whenever the map exists; both return "not registered" when
     * it is null.
     */
    public static boolean hasEntry(String clientId) {
        return activeMap != null && activeMap.containsKey(clientId);
    }

    // True when the id has no entry in the map, i.e. the download is no longer registered
    private boolean isActive(String clientId) {
        return activeMap == null || !activeMap.containsKey(clientId);
    }

}
