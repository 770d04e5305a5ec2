/*
 * Loads a room's cover from its file path, decoded to fit a square of the shorter screen side,
 * into the memory cache that CacheManager provides. Picture requests go to the SharedPixLoader
 * taken from the latest Activity.
 */
package net.bradetec.core.cache;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import net.bradetec.R;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.model.SPRoom;

/**
 * Album covers for the room lists, by cover path, in the same memory cache as SharedPixLoader;
 * album pictures are handed on to SharedPixLoader.
 */
public class RoomCache extends BitmapLoader {

    private static RoomCache instance;

    private SharedPixLoader pictureLoader;

    private RoomCache(Context context, int width, int height) {
        super(context, width, height);
    }

    public static RoomCache getInstance(Activity activity) {
        if (instance == null) {
            // The size is fixed by the first call; later calls keep it, the fade setting and the
            // placeholder.
            int size = OptizePitctureHelper.getInstance().getShorterScreenSide();
            instance = new RoomCache(activity, size, size);
            instance.setFadeEnabled(false);
            instance.setPlaceholder(R.drawable.elem_moment_cover_pan);
        }
        if (instance.imageCache == null) {
            instance.setImageCache(CacheManager.getInstance().getMemoryCache());
        }
        // Refreshed on every call, so picture loads use the loader for the most recent Activity.
        instance.pictureLoader = SharedPixLoader.getInstance(activity);
        return instance;
    }

    public void loadCover(SPRoom room, ImageView imageView) {
        display(room.getCoverPath(), imageView);
    }

    public void loadImage(ImageRequest request, ImageView imageView) {
        pictureLoader.display(request, imageView);
    }

    public ImageCache getMemoryCache() {
        return imageCache;
    }

    public ImageWorker getLoader() {
        return this;
    }

    @Override
    protected Object getKey2(Object data) {
        // The cover path string is the cache key, so two rooms sharing a cover share one entry.
        return data;
    }

    @Override
    protected LoadResult loadImage(Object data) {
        LoadResult result = new LoadResult(this);
        result.bitmap = decodeSampledBitmap((String) data, reqWidth, reqHeight);
        result.loaded = result.bitmap != null;
        return result;
    }
}
