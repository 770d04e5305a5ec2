/*
 * Loads event pictures for the sharedpix timeline from ImageRequest data, as one instance sized
 * from the screen, using CacheManager's non-persistent cache with useMemCache off. The cache is
 * keyed by event only, so a cover and a full-size picture of one event share a slot. Full-size
 * requests accept a cached bitmap only if its width is within thumbOffset of the requested width;
 * otherwise they reload while the cached bitmap stays on screen. loadImage uses the optimized or
 * major file for full-size requests, or the thumbnail file for covers, then falls back to
 * loadThumbnail.
 */
package net.bradetec.core.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;

import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.model.BaseKey;
import net.bradetec.model.EventKey;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.util.Logger;

/**
 * Large image loader for sharedpix.
 *
 */
public class SharedPixLoader extends BitmapLoader {

    private static SharedPixLoader instance;

    private int shorterSide;
    private int longerSide;
    /**
     * Width tolerance in pixels for reusing a cached bitmap; it is 600 until getInstance reads the
     * dimension resource.
     */
    private static int thumbOffset = 600;

    public SharedPixLoader(Context context, int width, int height, int shorterSide, int longerSide) {
        super(context, width, height);
        // With this off, BitmapWorkerTask skips the cache read and stores loaded results with
        // addBitmapToMemCache.
        useMemCache = false;

        this.longerSide = longerSide;
        this.shorterSide = shorterSide;
    }

    public static SharedPixLoader getInstance(Activity activity) {
        if (instance == null) {
            int size = OptizePitctureHelper.getInstance().getLongerScreenSide() / 2;
            instance = new SharedPixLoader(activity, size, size, OptizePitctureHelper.getInstance()
                    .getShorterScreenSide(), OptizePitctureHelper.getInstance().getLongerScreenSide());

            // getDimension returns pixels as a float and the cast truncates; since the field is
            // static, this value applies to every instance.
            thumbOffset = (int) activity.getResources().getDimension(
                    R.dimen.sharedpix_timeline_item_bigger_thumbnail_offset);

            instance.setImageCache(CacheManager.getInstance().getMemoryCache());
            instance.setFadeEnabled(false);
            instance.setPlaceholder(R.drawable.sharedpix_elem_gridmode_loading_placeholder);
        } else {
            if (instance.imageCache == null) {
                instance.setImageCache(CacheManager.getInstance().getMemoryCache());
            }
        }
        return instance;
    }

    public void display(ImageRequest data, ImageView imageView) {
        // A request without an event is ignored, and the view is left as it is.
        if (data == null || (data != null && data.getEvent() == null)) {
            return;
        }

        // getKey2 returns the event's key, which must be an EventKey for this cast to hold.
        EventKey key = (EventKey) getKey2(data);
        BitmapDrawable value = null;
        if (imageCache != null) {
            value = imageCache.getBitmapFromMemCache(key);
        }

        if (value != null && value.getBitmap() != null) { // already in memory
            ImageRequest request = data;
            if (request.fullSize) {
                if (isSizeAcceptable(data, value)) {
                    imageView.setImageDrawable(value);
                } else {
                    if (shouldStartTask(data, imageView)) {
                        BitmapWorkerTask task = new BitmapWorkerTask(this, imageView);
                        // The cached smaller bitmap becomes the AsyncDrawable image, so the view
                        // keeps showing it while the larger one loads.
                        AsyncDrawable asyncDrawable = new AsyncDrawable(resources, value.getBitmap(), task);
                        imageView.setImageDrawable(asyncDrawable);
                        // need to load new bitmap from disk
                        task.executeOnExecutor(CacheTask.DUAL_THREAD_EXECUTOR, data);
                    }
                }
            } else {
                // Cover requests take any cached bitmap for the event, whatever its size.
                imageView.setImageDrawable(value);
            }
        } else if (shouldStartTask(data, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(this, imageView);
            AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
            imageView.setImageDrawable(asyncDrawable);

            task.executeOnExecutor(CacheTask.DUAL_THREAD_EXECUTOR, data);
        }
    }

    // the cached bitmap is acceptable when its width is close enough to the requested width
    private boolean isSizeAcceptable(ImageRequest request, BitmapDrawable drawable) {
        if (drawable == null || request == null) {
            return false;
        }
        Bitmap bitmap = drawable.getBitmap();
        // With thumbOffset 600 and a requested width of 1080, a cached width of 720 (difference
        // 360) is accepted, while 400 (difference 680) is not.
        if (bitmap != null && Math.abs(bitmap.getWidth() - request.getWidth()) < thumbOffset) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected LoadResult loadImage(Object data) {
        LoadResult result = new LoadResult(this);

        ImageRequest request = (ImageRequest) data;
        MemEvent info = request.getEvent();
        String path = null;

        // full mode
        if (request.isFullSize() && request.isWideEnough()) {
            // Full mode needs both fullSize and a width that reaches CoverSizeManager's offset; a
            // full-size request below it is served like a cover.
            path = OptizePitctureHelper.getInstance().getFileOptimizePath(info.getHash(), shorterSide, longerSide,
                    info.getMajorMedia().mime);

            Logger.info("sptl", "optimized path: " + path + " time: " + info.getTime());

            File file = new File(path);
            // When the optimized file is missing, the major path is tried. If that is also
            // missing, a download is requested without waiting, and this load ends on the
            // thumbnail fallback.
            if (!file.exists() || (file.exists() && !file.isFile())) { // not found or not a valid pic path
                path = info.getValidMajorPath();
                if (!TextUtils.isEmpty(path)) {
                    file = new File(path);

                    if (!file.exists() || (file.exists() && !file.isFile())) { // not found or not a valid pic path
                        // request download
                        requestDownload(request);
                    }
                } else {
                    // request download
                    requestDownload(request);
                }
            }
        } else { // cover mode
            MemMedia media = request.getEvent().getThumbMedia();

            if (media != null) {
                path = media.filename;
            }
        }

        File file;
        Bitmap bitmap = null;

        if (path != null) {
            file = new File(path);

            if (file.exists() && file.isFile()) {
                // Decoding is downsampled to the request's own size, not to the instance's square
                // size.
                bitmap = decodeSampledBitmap(path, request.getWidth(), request.getHeight());
            }
        }

        // if bitmap is null, try to load small bitmap
        if (bitmap == null) {
            // loadThumbnail decodes the thumbnail without downsampling.
            bitmap = loadThumbnail(info);
        }

        if (bitmap != null) {
            result.bitmap = bitmap;
            result.loaded = true;
        } else {
            // With no bitmap the result stays unloaded, so nothing is cached for it.
            result.loaded = false;
        }

        return result;
    }

    /**
     * use the event key as cache key
     */
    @Override
    protected Object getKey2(Object data) {
        // Null data gets a new BaseKey instead of an event key.
        return data != null ? ((ImageRequest) data).getEvent().getKey() : new BaseKey("");
    }

    private void requestDownload(ImageRequest req) {
        MemEvent event = req.getEvent();
        if (event != null && event.isInServer()) {
            MemMedia majorMedia = event.getMajorMedia();

            if (majorMedia != null) {
                // Only server events whose major media has fileType 2 start a download, sized with
                // the longer and shorter screen sides.
                if (majorMedia.fileType == 2) {
                    SLLib.downloadMajorImage(req.getSourceId(), event.getTime(), event.getHash(), longerSide,
                            shorterSide, longerSide, shorterSide);
                }
            }
        }
    }

}
