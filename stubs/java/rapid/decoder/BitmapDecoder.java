/*
 * Stand-in for rapid.decoder.BitmapDecoder of the RapidDecoder library (rapid.decoder:library),
 * which no Maven registry serves. Only the members RapidRegionDecoder calls; the work is handed on
 * to Android's BitmapFactory and BitmapRegionDecoder, and the library's memory/disk caches and
 * built-in JPEG/PNG decoders are not reproduced.
 */
package rapid.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
    private final Context context;
    private final Uri uri;
    private int width = -1, height = -1;
    private Rect region;
    private int scaleWidth, scaleHeight;
    private BitmapRegionDecoder regionDecoder;

    private BitmapDecoder(Context context, Uri uri) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
    }

    public static BitmapDecoder from(Context context, Uri uri) {
        return new BitmapDecoder(context, uri);
    }

    /** The stand-in always decodes with Android's decoders. */
    public BitmapDecoder useBuiltInDecoder(boolean builtIn) {
        return this;
    }

    public int sourceWidth() {
        readBounds();
        return width;
    }

    public int sourceHeight() {
        readBounds();
        return height;
    }

    private void readBounds() {
        if (width >= 0) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        width = options.outWidth;
        height = options.outHeight;
    }

    /** Drops the region and scale set for the last decode. */
    public BitmapDecoder reset() {
        region = null;
        scaleWidth = scaleHeight = 0;
        return this;
    }

    public BitmapDecoder region(Rect rect) {
        region = new Rect(rect);
        return this;
    }

    public BitmapDecoder scale(int width, int height) {
        scaleWidth = width;
        scaleHeight = height;
        return this;
    }

    /** Decodes the region (or the whole image), sampled down and then scaled to the set size. */
    public Bitmap decode() {
        try {
            readBounds();
            Rect rect = region != null ? region : new Rect(0, 0, width, height);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (scaleWidth > 0 && scaleHeight > 0 && rect.width() / (options.inSampleSize * 2) >= scaleWidth
                    && rect.height() / (options.inSampleSize * 2) >= scaleHeight) {
                options.inSampleSize *= 2;
            }
            if (regionDecoder == null) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                try {
                    regionDecoder = BitmapRegionDecoder.newInstance(in, false);
                } finally {
                    in.close();
                }
            }
            Bitmap bitmap = regionDecoder.decodeRegion(rect, options);
            if (bitmap != null && scaleWidth > 0 && scaleHeight > 0
                    && (bitmap.getWidth() != scaleWidth || bitmap.getHeight() != scaleHeight)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The stand-in keeps no memory cache. */
    public static void destroyMemoryCache() {}

    /** The stand-in keeps no disk cache. */
    public static void destroyDiskCache() {}
}
