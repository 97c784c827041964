/*
 * Builds a string key from the pixel bytes of an image asset, hands it to the app preferences, and
 * then loads pinned chats. initialize decodes the bitmap and copies its pixels into a byte array.
 * It then takes index positions from preferences, or draws and stores 30 new ones when none are
 * stored, and maps the byte at each position onto a 36-character alphabet. Later calls use the
 * stored string read back from preferences whenever it is non-empty.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.error.DebugLog;
import app.json.JsonUtils;

import com.ixnenex.core.ContextHost;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.utils.AppPreferences;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Date;

import org.json.JSONArray;

// Derives the preferences key from the pixel bytes of a bundled image, read at cached random indexes
public class AleatoriaInit {

    private static final String TAG = "a";

    /**
     * Draws 30 indexes, each from 0 to bitmapLen inclusive, because randomInt includes both ends
     * of its range.
     */
    private static JSONArray randomIndexes(int bitmapLen){
        JSONArray jsonArray = new JSONArray();
        final int MAX_B = 30;
        for(int i=0; i< MAX_B; i++){
            jsonArray.put(randomInt(0, bitmapLen));
        }
        return jsonArray;
    }

    /**
     * Each index picks one pixel byte, and its absolute value modulo the alphabet length selects a
     * character; for example, byte -40 gives 40 % 36 = 4, the letter 'e'. Indexes at or past the
     * array length are skipped, so the key can be shorter than the index count. The key is empty
     * when indexes is null or empty.
     */
    private static String generateKey(byte[] bytes, JSONArray indexes){
        String generatedKey = "", keyAb = buildAlphabet();
        final int lKey = keyAb.length();
        if(indexes != null && indexes.length()>0){
            final int iLen = indexes.length();
            for(int j=0; j< iLen; j++){
                int index = indexes.optInt(j);
                if(index < bytes.length ){
                    int keyByte = Math.abs(bytes[index]) %lKey;
                    if(keyByte < lKey){
                        char aleatoriaChar = keyAb.charAt(keyByte);
                        generatedKey += aleatoriaChar;
                    }
                }
            }
        }
        return generatedKey;
    }

    /**
     * Uses the stored JSON when it is present; otherwise it generates a fresh set and saves it
     * under the same name before returning it.
     */
    private static JSONArray cachedIndexes(int bitmapLen) {
        JSONArray indexes = null;
        String indexStr = AppPreferences.instance.getPrefString("INDEXES");
        if(indexStr != null && !indexStr.isEmpty()){
            indexes = JsonUtils.parseJsonArray(indexStr);
        }else {
            indexes = randomIndexes(bitmapLen);
            AppPreferences.instance.putEncryptedString("INDEXES", indexes.toString());
        }
        return indexes;
    }

    /**
     * Lowercase letters a to z (char codes 97 to 122) followed by the digits 0 to 9, 36 characters
     * in all.
     */
    private static String buildAlphabet() {
        String keyAb = "";
        for (int i = 97; i < 123; i++) {
            keyAb += (char) i;
        }
        for (int i = 0; i < 10; i++) {
            keyAb += i;
        }
        return keyAb;
    }

    public static void init(Context context){
        initialize(context, false);
    }

    public static void initialize(Context context, boolean saveAle) {

        // Start time passed to the timing log calls.
        Date date = new Date();
        ContextHost.INSTANCE.init(context);

        try {
            // The byte array holds the bitmap's raw pixel data in its own pixel configuration and
            // is getByteCount() bytes long.
            Bitmap bitmapObj = BitmapFactory.decodeStream(context.getAssets().open("uehvjrk.png"));
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmapObj.getByteCount());
            bitmapObj.copyPixelsToBuffer(byteBuffer);
            byte[] bitmap = byteBuffer.array();
            Logger2.logTiming(date, "Reading Aleatoria Bitmap");
            //calculate or take cache for indexes
            JSONArray indexes = cachedIndexes(bitmap.length);
            //calculate key
            String generated = generateKey(bitmap, indexes);
            // Pinned chats load only after the key is set, and they are not loaded at all when
            // opening the asset throws an IOException.
            AppPreferences.instance.setKey(generated);
            ChatManager.getInstance().loadPinnedChats();
            Logger2.logTiming(date, "Aleatoria, init");

        } catch (IOException e) {
            DebugLog.logError(e);
            Logger2.error(TAG, "Catch Exception in Aleatoria!!!");
        }

    }

    /**
     * Returns a value from min to max inclusive: nextInt(n) yields 0 to n-1, and n here is max -
     * min + 1.
     */
    private static int randomInt(int min, int max) {
        return new SecureRandom().nextInt((max - min) + 1) + min;
    }
}
