package net.bradetec.core.cache;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import net.bradetec.model.OptizePitctureHelper;

/**
 * Tag-cover loader: decodes a file path (or a drawable resource id given as data) into the shared
 * memory cache, keyed by the data itself.
 */
public class ThumbnailCache extends BitmapLoader {

    private static ThumbnailCache instance;

    private ThumbnailCache(Context context, int width, int height) {
        super(context, width, height);
    }

    /**
     * The decode box is fixed on the first call at half the shorter screen side.
     */
    public static ThumbnailCache create(Context context) {
        if (instance == null) {
            int size = OptizePitctureHelper.getInstance().getShorterScreenSide() / 2;
            instance = new ThumbnailCache(context, size, size);
            instance.setFadeEnabled(false);
        }
        if (instance.imageCache == null) {
            instance.setImageCache(CacheManager.getInstance().getMemoryCache());
        }
        return instance;
    }

    public static ThumbnailCache getInstance(Context context) {
        return create(context);
    }

    public void load(String path, ImageView imageView) {
        display(path, imageView);
    }

    @Override
    protected Object getKey2(Object data) {
        return data;
    }

    @Override
    protected LoadResult loadImage(Object data) {
        LoadResult result = new LoadResult(this);
        if (data instanceof Integer) {
            result.bitmap = BitmapFactory.decodeResource(resources, (Integer) data);
        } else {
            result.bitmap = decodeSampledBitmap((String) data, reqWidth, reqHeight);
        }
        result.loaded = result.bitmap != null;
        return result;
    }
}
