/*
 * Loads fonts from the app's assets and applies a font to a whole view tree. init must run first,
 * because every load reads the stored AssetManager. The named font helpers all go through
 * loadTypeface, which keeps each font in a cache keyed by asset path. As a result, each font file
 * is read once per process. applyTypeface walks a view hierarchy recursively and sets the given
 * font on its text views.
 */
package net.bradetec.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class FontUtils {
    private static AssetManager assetManager = null;

    private static Typeface gothamBookTypeface = null;
    private static Typeface proximaSemiboldTypeface = null;
    private static Typeface proximaRegularTypeface = null;
    private static Typeface proximaLightTypeface = null;

    private static Typeface spareTypeface1 = null;
    private static Typeface spareTypeface2 = null;
    private static Typeface spareTypeface3 = null;
    private static Typeface spareTypeface4 = null;

    /**
     * Maps asset path to loaded typeface; entries are never removed and live as long as the class.
     */
    private static HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    public static void init(Context context) {
        // Keeps the context's AssetManager for loadTypeface; loading before this call passes a
        // null manager to createFromAsset.
        assetManager = context.getAssets();
    }

    public static void applyTypeface(Typeface typeface, View root) {
        // Groups are descended into child by child, so nested layouts of any depth are covered.
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)root;

            for (int i = 0; i < vg.getChildCount(); i++) {
                applyTypeface(typeface, vg.getChildAt(i));
            }
        } else if (root instanceof TextView) {
            ((TextView)root).setTypeface(typeface);
        } else if (root instanceof Button) {
            ((Button)root).setTypeface(typeface);
        } else if (root instanceof EditText) {
            ((EditText)root).setTypeface(typeface);
        }
    }

    public static Typeface defaultTypeface() {
        return loadTypeface(defaultFontPath());
    }

    public static String defaultFontPath() {
        return "fonts/Gotham-Book.otf";
    }

    public static Typeface proximaSemibold() {
        return loadTypeface("fonts/ProximaNova-Sbold.ttf");
    }

    public static Typeface proximaRegular() {
        return loadTypeface("fonts/ProximaNova-Reg.ttf");
    }

    public static Typeface proximaLight() {
        return loadTypeface("fonts/ProximaNova-Light.ttf");
    }

    // Loads a typeface from assets, caching it by path; returns null for an empty path
    public static Typeface loadTypeface(String path) {
        Typeface typeface = null;

        // A null or empty path returns null without touching the cache.
        if (!TextUtils.isEmpty(path)) {
            typeface = typefaceCache.get(path);

            // On a miss the font is created from assets and stored, so calling proximaLight()
            // twice reads ProximaNova-Light.ttf only once and returns the same object both times.
            if (typeface == null) {
                typeface = Typeface.createFromAsset(assetManager, path);
                typefaceCache.put(path, typeface);
            }
        }

        return typeface;
    }
}
