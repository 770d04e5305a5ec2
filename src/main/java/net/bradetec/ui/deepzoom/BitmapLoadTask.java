/*
 * Decodes one image off the main thread for a ScaleImageView and hands back the bitmap with its
 * size and EXIF rotation. decodeBitmap, run from doInBackground, samples the file to the screen's
 * shorter and longer sides and, for local file URIs, reads the orientation. It stores the bitmap
 * and any exception in fields that deliverResult reads later; deliverResult runs from
 * onPostExecute on the main thread. The view, context and decoder class are held weakly. A cleared
 * context or class ends the load with neither a result nor an error.
 */
package net.bradetec.ui.deepzoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import net.bradetec.core.cache.BitmapLoader;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.util.Logger;

class BitmapLoadTask extends AsyncTask<Void, Void, int[]> {
    private final WeakReference<ScaleImageView> viewRef;
    private final WeakReference<Context> contextRef;
    private final WeakReference<Class<? extends Object>> classRef;
    private final Uri uri;
    private Bitmap bitmap;
    private Exception error;

    public BitmapLoadTask(ScaleImageView view, Context context, Class<? extends Object> bitmapDecoderClass, Uri source) {
        this.viewRef = new WeakReference(view);
        this.contextRef = new WeakReference(context);
        this.classRef = new WeakReference(bitmapDecoderClass);
        this.uri = source;
    }

    @Override
    protected int[] doInBackground(Void... params) {
        return decodeBitmap(params);
    }

    @Override
    protected void onPostExecute(int[] dimensions) {
        deliverResult(dimensions);
    }

    protected int[] decodeBitmap(Void... params) {
        try {

        	// BitmapFactory.decodeFile takes a path, not a file:// URI.
        	String	filePath = uri.getPath();
            Context context = this.contextRef.get();
            // The context and decoder class only gate the decode here; neither is passed to
            // BitmapLoader.
            Class bitmapDecoderClass = (Class)this.classRef.get();
            if(context != null && bitmapDecoderClass != null) {

                bitmap  = BitmapLoader.decodeSampledBitmap(filePath,
                		OptizePitctureHelper.getInstance().getShorterScreenSide(),
                		OptizePitctureHelper.getInstance().getLongerScreenSide());

                // Stays 0 for non-file and asset URIs, when the EXIF read fails, and for any
                // orientation value other than the four handled below.
                int sRotate = 0;
                String uriScheme = uri.toString();
                if (uriScheme.startsWith("file:///") && !uriScheme.startsWith("file:///android_asset/")) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(uriScheme.substring("file:///".length() - 1));
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                            sRotate = 0;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            sRotate = 90;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            sRotate = 180;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            sRotate = 270;
                        } else {
                            Logger.warn(ScaleImageView.TAG, "Unsupported EXIF orientation: " + orientation);
                        }
                    } catch (Exception e) {
                        Logger.warn(ScaleImageView.TAG, "Could not get EXIF orientation of image");
                    }
                }
                // A successful decode returns three ints: width, height and rotation in degrees.
                // deliverResult checks for exactly this shape.
                return new int[]{bitmap.getWidth(), bitmap.getHeight(),sRotate};

            } else {
                return null;
            }

        } catch (Exception e) {
            // Any exception during the decode or sizing is logged and kept for deliverResult, and
            // null is returned.
            Logger.errorWithThrowable(ScaleImageView.TAG, "Failed to initialise bitmap decoder", e);
            this.error = e;
            return null;
        }
    }

    protected void deliverResult(int[] dimensions) {
        ScaleImageView view = (ScaleImageView)this.viewRef.get();
        if(view != null) {
            // On success the view gets the bitmap with its width, height and rotation. Otherwise
            // only a stored exception is reported, and only when the view has a load listener.
            if(this.bitmap != null && dimensions != null && dimensions.length == 3) {
                view.onImageLoaded(this.bitmap, dimensions[0], dimensions[1], dimensions[2]);
            } else if(this.error != null && view.loadListener != null) {
                view.loadListener.onLoadError(this.error);
            }
        }

    }
}
