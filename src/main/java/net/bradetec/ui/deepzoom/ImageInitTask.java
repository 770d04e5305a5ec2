/*
 * Prepares an image for tiled display. In the background it picks a region decoder based on the
 * image type, reads the image's dimensions and converts its EXIF orientation to degrees. It then
 * passes the decoder, width, height and rotation to the view through setImageInfo. The decoder is
 * kept in a field so onPostExecute can hand it on. Nothing reaches the view when no decoder was
 * created or no result came back.
 */
package net.bradetec.ui.deepzoom;

import android.content.Context;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;

import java.lang.ref.WeakReference;

import net.bradetec.core.cache.CacheTask;
import net.bradetec.decoder.BasicRegionDecoder;
import net.bradetec.decoder.RapidRegionDecoder;
import net.bradetec.decoder.RegionDecoder;
import net.bradetec.util.Logger;

/**
 * Async task that picks a decoder for the image, loads its dimensions and reads
 * its EXIF rotation, then hands them to the view.
 */
class ImageInitTask extends CacheTask<Void, Void, int[]> {
    private final WeakReference<SubsamplingScaleImageView> viewRef;
    private final WeakReference<Context> contextRef;
    private final Uri sourceUri;
    /**
     * Set in doInBackground and read in onPostExecute; it stays null when the context or URI is
     * missing.
     */
    private RegionDecoder decoder;

    public ImageInitTask(SubsamplingScaleImageView view, Context context, Uri fileUri) {
        super();
        this.viewRef = new WeakReference<>(view);
        this.contextRef = new WeakReference<>(context);
        this.sourceUri = fileUri;
    }

    @Override
    protected int[] doInBackground(Void... voids) {
        try {
            if (viewRef != null && contextRef != null) {
                int rotation = 0;
                Context context = contextRef.get();
                Point point = new Point();
                if (context != null && sourceUri != null) {
                    // Strip the scheme, keeping the leading slash of the path
                    String sourceStr = sourceUri.toString().substring("file:///".length() - 1);
                    int type = SubsamplingScaleImageView.getImageType(sourceStr);
                    // Types 0 and 4 get BasicRegionDecoder; every other type gets
                    // RapidRegionDecoder.
                    if (type == 0 || type == 4) {
                        decoder = new BasicRegionDecoder();
                    } else {
                        decoder = new RapidRegionDecoder();
                    }
                    long start = System.currentTimeMillis();
                    // The returned point holds the image's width in x and its height in y; these
                    // become the first two entries of the result.
                    point = decoder.loadSize(contextRef.get(), sourceUri);
                    Logger.info("sample", " cost " + (System.currentTimeMillis() - start));

                    try {
                        ExifInterface exifInterface = new ExifInterface(sourceStr);
                        int orientation = exifInterface.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // Only the four plain orientations are mapped to degrees; any other value,
                        // such as a mirrored one, is logged and treated as no rotation.
                        if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                            rotation = 0;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            rotation = 90;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            rotation = 180;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            rotation = 270;
                        } else {
                            Logger.warn("subsmaple", "Unsupported EXIF orientation: " + orientation);
                            rotation = 0;
                        }
                    } catch (Exception e) {
                        // If the EXIF data cannot be read, rotation stays 0 and the image still
                        // loads.
                        Logger.warn("subsmaple", "Could not get EXIF orientation of image");
                    }
                    Logger.info("ori", "exifOrientation: " + rotation);
                }
                // The result is {width, height, rotation}. With no context or URI it is {0, 0, 0},
                // which onPostExecute ignores because no decoder was created.
                return new int[]{point.x, point.y, rotation};
            }

        } catch (Exception e) {
            Logger.errorWithThrowable("subsmaple", "Failed to initialise bitmap decoder", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(int[] param) {
        // A null result, from an exception, is skipped too, even if the decoder had already been
        // created before the failure.
        if (viewRef != null && decoder != null) {
            SubsamplingScaleImageView scaleImageView = viewRef.get();
            if (scaleImageView != null) {
                if (decoder != null && param != null && param.length == 3)
                    scaleImageView.setImageInfo(decoder, param[0], param[1], param[2]);
            }
        }
    }
}
