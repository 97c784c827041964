/*
 * Reads text assets and writes strings to files, and reports failure by returning null or false
 * rather than by throwing IO errors.
 */
package app.util;

import android.content.Context;

import app.error.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Reads the whole asset in one read whose size comes from available() and decodes it as UTF-8.
     * It returns null if opening or reading throws an IOException.
     */
    public static String readAsset(Context context, String fileName) {
        InputStream json = null;
        try {
            json = context.getAssets().open(fileName);
            byte[] buffer = new byte[json.available()];
            json.read(buffer);
            json.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean writeFile(File file, String content) {
        return writeFile(file, content, false);
    }


    /**
     * With append true the text is added to the end of an existing file; with false it replaces
     * the content. The text is encoded with the platform default charset, and the finally block
     * flushes and closes the stream whether or not the write succeeded. Returns true only when the
     * write finished without an IOException.
     */
    public static boolean writeFile(File file, String content, boolean append) {
        if(file == null) return false;
        if(file.exists());
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file, append);
            fileOutputStream.write(content.getBytes());
            return true;
        } catch (IOException e) {
            DebugLog.logError(e);
        } finally {
            if(fileOutputStream != null){
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    DebugLog.logError(e);
                }
            }
        }

        return false;
    }
}
