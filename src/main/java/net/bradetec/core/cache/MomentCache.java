/*
 * Loads moment-page images for MemEvent data as one shared instance, keyed by the event's key and
 * backed by CacheManager's persistent shared cache, with useMemCache on. loadImage picks a source
 * by event type. Types 0 and 1 decode the optimized copy and fall back to the valid major file,
 * both downsampled to the instance's square request size. Type 2 grabs a video frame, while other
 * types and null events yield an unloaded result. Only results with a bitmap are marked loaded, so
 * BitmapWorkerTask caches nothing else.
 */
package net.bradetec.core.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import net.bradetec.R;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.util.BitmapUtils;

/**
 * Image loader for moment page.
 *
 */
public class MomentCache extends BitmapLoader {

    private static MomentCache instance;

    private Handler handler;

    private MomentCache(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        // Set before any task runs, so BitmapWorkerTask reads the shared cache first and stores
        // with addBitmapToCache.
        useMemCache = true;
        init(context);
    }

    public static MomentCache getInstance(Activity activity) {
        if (instance == null) {
            // The request size is square and half the longer screen side: a 1920-pixel side gives
            // 960 by 960.
            int size = OptizePitctureHelper.getInstance().getLongerScreenSide() / 2;
            instance = new MomentCache(activity, size, size);
            instance.setImageCache(CacheManager.getInstance().getSharedCache());
            instance.setFadeEnabled(false);
            instance.setPlaceholder(R.drawable.elem_moment_cover_pan);
        } else {
            // Only a missing cache is fetched again; the size, placeholder and context from the
            // first creation stay.
            if (instance.imageCache == null) {
                instance.setImageCache(CacheManager.getInstance().getSharedCache());
            }
        }
        return instance;
    }

    private void init(Context context) {}

    public void setHandler(Handler hd) {
        handler = hd;
    }

    /**
     * use the event key as cache key
     */
    @Override
    protected Object getKey2(Object data) {
        // data must be a MemEvent; any other type throws ClassCastException.
        return ((MemEvent) data).getKey();
    }

    /**
     * load bitmap from file.
     */
    @Override
    protected LoadResult loadImage(Object data) throws IOException {
        LoadResult result = new LoadResult(this);
        // Starts unloaded and is flipped only when a bitmap is obtained.
        result.loaded = false;

        MemEvent info = (MemEvent) data;
        if (info == null) {
            return result;
        }

        switch (info.getType()) {
            case 0: {
                Bitmap bitmap = null;
                String optp = OptizePitctureHelper.getInstance().getFileOptimizePath(info.getHash(), info
                        .getMajorMedia().mime);
                File file = new File(optp);
                if (file.exists() && file.isFile()) {
                    // decodeSampledBitmap returns null when the bounds read back as zero or less,
                    // which sends the load to the fallback below.
                    bitmap = decodeSampledBitmap(optp, reqWidth, reqHeight);
                }
                if (bitmap == null) {

                    // The major file is tried only after the optimized copy failed to decode; if
                    // it also fails, the result stays unloaded with a null bitmap.
                    String path = info.getValidMajorPath();

                    if (!TextUtils.isEmpty(path)) {
                        file = new File(path);

                        if (file.exists() && file.isFile()) {
                            bitmap = decodeSampledBitmap(path, reqWidth, reqHeight);
                            if (bitmap != null) {
                                result.bitmap = bitmap;
                                result.loaded = true;
                            }
                        }
                    }

                    break;

                } else {
                    result.bitmap = bitmap;
                    result.loaded = true;
                    break;
                }
            }
            case 1: {
                // try to load big bitmap
                Bitmap bitmap = null;
                String optp = OptizePitctureHelper.getInstance().getFileOptimizePath(info.getHash(), info
                        .getMajorMedia().mime);
                File file = new File(optp);
                if (file.exists() && file.isFile()) {
                    bitmap = decodeSampledBitmap(optp, reqWidth, reqHeight);
                }
                if (bitmap == null) {

                    String path = info.getValidMajorPath();

                    if (!TextUtils.isEmpty(path)) {
                        file = new File(path);

                        if (file.exists() && file.isFile()) {
                            bitmap = decodeSampledBitmap(path, reqWidth, reqHeight);
                            if (bitmap != null) {
                                result.bitmap = bitmap;
                                result.loaded = true;
                            }
                        }
                    }

                } else {
                    result.bitmap = bitmap;
                    result.loaded = true;
                }

                String path = info.getAudioMedia().filename;
                if (!TextUtils.isEmpty(path)) {
                    file = new File(path);

                    if (file.exists() && file.isFile()) {
                    }
                }
                break;
            }
            case 2: {
                MemMedia media = info.getMajorMedia();
                if (media != null && !TextUtils.isEmpty(media.filename)) {
                    String path = media.filename;
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        // Only reqHeight is passed for the video frame; reqWidth is not used here.
                        Bitmap bitmap = BitmapUtils.loadVideoFrame(path, reqHeight);
                        if (bitmap != null) {
                            result.bitmap = bitmap;
                            result.loaded = true;
                        }
                    }
                }
            }
            // Type 2 falls through to here, so it ends the same way as any other type.
            default:
                break;
        }
        return result;
    }

}
