/*
 * Caches typefaces loaded from asset font files so that views can set a font by its index into the
 * path table. loadFonts must run before use; until then the apply methods do nothing and
 * getTypeface returns null.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontCache {

    /**
     * The positions in this array are the font indexes callers pass, so reordering entries changes
     * which font each caller gets. The last two entries are the same path.
     */
    private static String[] fontPaths = {
            "fonts/roboto_regular.ttf", "fonts/roboto_medium.ttf", "fonts/roboto_bold.ttf", "fonts/roboto_light.ttf", "fonts/roboto_italic.ttf",
            "fonts/quicksand_bold.ttf",
            "fonts/sfprotext_regular.ttf",
            "fonts/quicksand_light.ttf", "fonts/quicksand_medium.ttf", "fonts/quicksand_regular.ttf", "fonts/quicksand_semiBold.ttf",
            "fonts/helvetica.ttf",
            "fonts/sfprotext-medium.ttf",
            "fonts/sfprodisplay-semibold.ttf",
            "fonts/sfpro_text_bold.ttf",
            "fonts/lato_bold.ttf", "fonts/lato.ttf",
            "fonts/sfcompactdisplay_regular.ttf",
            "fonts/inter-regular.ttf",
            "fonts/sfprotext_heavy.ttf",
            "fonts/suisseIntl_regular.ttf",
            "fonts/suisseIntl_bold.ttf",
            "fonts/abc_favorite_arabic_bold.otf",
            "fonts/abc_favorite_arabic_bold.otf"
    };

    private static Typeface[] typefaces;
    private static boolean loaded;

    /**
     * Indexes at or past the loaded count are ignored. When italic is true, the italic style of
     * the chosen typeface is requested.
     */
    public static void applyTypeface(TextView textView, int fontIndex, boolean italic) {
        if (loaded && fontIndex < typefaces.length) {
            if(italic)
                textView.setTypeface(typefaces[fontIndex], Typeface.ITALIC);
            else
                textView.setTypeface(typefaces[fontIndex]);
        }
    }

    public static void applyTypeface(TextView textView, int fontIndex) {
        applyTypeface(textView, fontIndex, false);
    }

    /**
     * The index must be below the loaded count of 23, because this method does no range check.
     */
    public static Typeface getTypeface(int fontIndex) {
        if (!loaded) return null;
        return typefaces[fontIndex];
    }


    /**
     * Calling this again replaces the array with newly created typefaces. loaded becomes true only
     * after every typeface has been created.
     */
    public static void loadFonts(Context context) {
        // only the first 23 paths are loaded
        typefaces = new Typeface[23];
        for (int i = 0; i < 23; i++) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPaths[i]);
            typefaces[i] = typeface;
        }
        loaded = true;
    }
}
