/*
 * Prepares images for display. It decodes and shrinks local files, renders a PDF's first page,
 * downloads with the session token, loads through Glide and corrects EXIF rotation. getScaledWidth
 * and getScaledHeight hold the 256-pixel cap and the aspect-ratio math used by loadScaledBitmap.
 * It also holds string helpers for URL encoding and decoding and for spotting GIF links, plus size
 * and page-count lookups through the content resolver. Most failures are logged and turned into
 * null, 0 or an unchanged input rather than thrown.
 */
package com.ixnenex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.model.Bot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import app.call2.MediaTransfer;
import app.error.DebugLog;
import app.json.JsonUtils;

public class MediaBitmapUtils {
    /**
     * Returns null if UTF-8 encoding is unavailable; spaces become "+", as in form encoding.
     */
    public static String urlEncode(String unicode) {
        Logger.debug("convertUtfEncodedText", unicode);
        try {
            return URLEncoder.encode(unicode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logStackTrace(e);
        }
        return null;
    }
    // decodes a local file and scales it down to at most 256 px wide
    public static Bitmap loadScaledBitmap(Uri uri){
        try {
            // The URI's string form is opened directly as a file path.
            Bitmap _bitmap = BitmapFactory.decodeStream(
                    new FileInputStream(new File(uri.toString())));
            // Example: a 1024x768 image becomes 256x192, while images 256 px wide or narrower keep
            // their size. A failed decode leaves _bitmap null, so the next call throws and null is
            // returned.
            int width = getScaledWidth(_bitmap, 1);
            int height = getScaledHeight(_bitmap, width);
            return Bitmap.createScaledBitmap(_bitmap, width, height, false);
        }catch (Exception ex){
            DebugLog.logError(ex);
        }
        return null;
    }

    public static Bitmap renderPdfFirstPage(String localPath) {
        // Only paths ending in "pdf" are handled; others give null. The 200x200 bitmap is returned
        // even when rendering fails, and it then stays blank.
        if (localPath != null && localPath.endsWith("pdf")) {
            File file = new File(localPath);
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            try {
                ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                if (pdfRenderer.getPageCount() > 0) {
                    PdfRenderer.Page page = pdfRenderer.openPage(0);
                    // With a null clip and transform, the whole page is scaled to fill the square
                    // bitmap, ignoring the page's aspect ratio.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    pdfRenderer.close();
                }
            } catch (SecurityException securityException) {
                DebugLog.logError(securityException);
            } catch (FileNotFoundException fileNotFoundException) {
                DebugLog.logError(fileNotFoundException);
            } catch (IOException ioException) {
                DebugLog.logError(ioException);
            }
            return bitmap;
        }

        return null;
    }
    /**
     * Sends the session JWT as the Authorization header. Null, empty and the literal "null" are
     * rejected up front, and I/O errors and undecodable bodies give null.
     */
    public static Bitmap downloadBitmap(String url) {
        if(url==null || url.isEmpty() || url.equals("null"))
            return null;

        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            HttpURLConnection conn= (HttpURLConnection)aURL.openConnection();
            conn.setRequestProperty("Authorization", Core.INSTANCE.getJWToken());
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            DebugLog.logError(e);
        }
        return bm;
    }

    public static String buildPictureUrl(Bot bot){
        String imagePath = bot.getPicture();
        String baseUrl = Core.INSTANCE.getDownloadUrl(true);
        // Drops one slash when both sides have it, so a base ending in "/" joined with "/a.png"
        // yields the base plus "a.png". A null picture path throws.
        String url = baseUrl.concat(baseUrl.endsWith("/") && imagePath.startsWith("/")
                ? imagePath.substring(1) : imagePath);
        return url;
    }

    /**
     * Returns the size of the content behind the uri, or 0 if it cannot be opened.
     */
    public static long getFileSize(Uri media){
        try {
            ParcelFileDescriptor c = ContextHost.INSTANCE.getContext().getContentResolver().openFileDescriptor(media, "r");
            if(c==null)
                return 0;
            return c.getStatSize();
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return 0;
    }

    /**
     * Blocks the calling thread until Glide finishes loading, so it belongs off the main thread.
     * Interruption or a failed load returns null.
     */
    public static Bitmap loadBitmapWithGlide(String filePath) {
        try {
            FutureTarget<Bitmap> futureTarget = Glide.with(ContextHost.INSTANCE.getContext())
                    .asBitmap()
                    .load(filePath)
                    .submit();

            return futureTarget.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 if the URI can't be opened or isn't a readable PDF.
     */
    public static int getPdfPageCount(Uri uri) {
        int pageCount = 0;

        try {
            ParcelFileDescriptor fileDescriptor = ContextHost.INSTANCE.getContext().getContentResolver().openFileDescriptor(uri, "r");
            if(fileDescriptor==null)
                return 0;
            PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
            pageCount = pdfRenderer.getPageCount();
            pdfRenderer.close();
        } catch (SecurityException securityException) {
            DebugLog.logError(securityException);
        } catch (Exception exception) {
            DebugLog.logError(exception);
        }

        return pageCount;
    }

    /**
     * Types 1 and 2 both cap the width at 256 px through clampSize, e.g. 300 becomes 256 and 100
     * stays 100. Any other type gives a fixed 64.
     */
    public static int getScaledWidth(Bitmap bitmap, int type) {
        if (type == 2){
            return clampSize(bitmap.getWidth());
        }
        else if(type == 1){
            return clampSize(bitmap.getWidth());
        }

        return 64;
    }

    private static int clampSize(int w) {
        if(w > 256)
            return 256;
        else
            return w;
    }
    /**
     * Height that keeps the bitmap's aspect ratio for width w, truncated to an int: w=256 for a
     * 1024x768 bitmap gives 192.
     */
    public static int getScaledHeight(Bitmap bitmap, int w) {
        return (int)(w*(bitmap.getHeight() * 1.0f/bitmap.getWidth() ));
    }

    /**
     * Returns "" for null or empty input and the input itself when it parses as JSON. Otherwise it
     * returns the URL-decoded, trimmed text, or null if decoding throws.
     */
    public static String urlDecode(String encrypted){
        if(encrypted==null || encrypted.isEmpty())
            return "";
        if(JsonUtils.toJsonObject(encrypted)!=null){
            // not encrypted - might be normal content, returned without decoding
            return encrypted;
        }
        String decrypted = null;
        try {

            // escape percent signs that do not start a valid escape, and plus signs, so they survive decoding
            String reEncrypted = encrypted.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");

            // Example: "50%+off" is rewritten to "50%25%2Boff" and decodes back to "50%+off",
            // while "a%20b" still decodes to "a b".
            decrypted = URLDecoder.decode(reEncrypted, "UTF-8");
            Logger.debug("DECRYPTED=", "length=" + decrypted.length());
            decrypted = decrypted.trim();
            Logger.debug("DECRYPTED=", decrypted + " length=" + decrypted.length());
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }
        return decrypted;
    }
    /**
     * Checks, in order, for a ".gif" ending after cutting, a gif MIME type on content URIs, then
     * the parsed URI path. A null input makes indexOf throw, which is logged; every check is then
     * skipped, so false is returned.
     */
    public static boolean isGifUrl(String gifPath){
        // cut anything after ".gif" (e.g. query parameters) before checking the extension
        try {
            int idx = gifPath.indexOf(".gif");
            // idx > 0 means a string that starts with ".gif" is not cut. Example: "a.gif?x=1"
            // becomes "a.gif".
            if(idx>0 && idx < gifPath.length()) {
                gifPath = gifPath.substring(0, idx+4);
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        if(gifPath!=null && gifPath.endsWith(".gif")){
            return true;
        }
        if(gifPath!=null && gifPath.startsWith("content://")){
            String type = MediaTransfer.getMimeType(gifPath);
            if(type != null && type.toLowerCase().contains("gif")){
                return true;
            }
        }
        if(gifPath!=null) {
            final Uri parsedUri = Uri.parse(gifPath);
            if(parsedUri != null) {
                final String path = parsedUri.getPath();
                if (path != null && path.endsWith(".gif")){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Recycles source, so callers must use only the returned bitmap afterwards.
     */
    private static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedBitmap;
    }
    /**
     * Reads the EXIF orientation from the file at uri's path and rotates only for 90, 180 and 270.
     * Other orientations, including mirrored ones, and read errors return bitmap untouched. When a
     * rotation happens, the input bitmap is recycled.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, Uri uri) {
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(bitmap, 270);
            }
        } catch (IOException e) {
            DebugLog.logError(e);
        }

        return bitmap;
    }

}
