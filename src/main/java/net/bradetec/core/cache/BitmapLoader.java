package net.bradetec.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Holds the target decode size and the sampling/orientation helpers shared by the loaders.
 */
public class BitmapLoader extends ImageWorker {

    protected int reqHeight;
    protected int reqWidth;

    public BitmapLoader(Context context, int width, int height) {
        super(context);
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.reqWidth = width;
        this.reqHeight = height;
    }

    @Override
    protected LoadResult loadImage(Object data) throws IOException {
        return null;
    }

    /**
     * The bounds pass reads only the header. Non-positive dimensions mean the file is unreadable
     * or not an image, and null is returned without a full decode.
     */
    public static Bitmap decodeSampledBitmap(String fileName, int requestedWidth, int requestedHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        Bitmap bitmap;
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            bitmap = null;
            return bitmap;
        } else {

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            bitmap = decodeFileWithOrientation(fileName, options);
            return bitmap;

        }
    }

    private static Bitmap decodeFileWithOrientation(String filename, BitmapFactory.Options options) {

        Bitmap raw = null;

        try {
            // RGB_565 uses half the memory of ARGB_8888 but drops alpha; dithering softens the
            // banding.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            raw = BitmapFactory.decodeFile(filename, options);
            if (raw != null) {
                ExifInterface exif = new ExifInterface(filename);
                // EXIF 6, 3 and 8 map to 90, 180 and 270 degrees. Every other value, mirrored ones
                // included, is drawn unrotated.
                String orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) + "";
                int rotateValue = 0;
                if (orientation.equals("6")) {
                    rotateValue = 90;
                } else if (orientation.equals("3")) {
                    rotateValue = 180;
                } else if (orientation.equals("8")) {
                    rotateValue = 270;
                } else {
                    rotateValue = 0;
                }


                Matrix matrix = new Matrix();
                matrix.preRotate(rotateValue);
                // After the full decode, outWidth and outHeight hold the sampled size, so they
                // match raw's own dimensions.
                raw = Bitmap.createBitmap(raw, 0, 0, options.outWidth, options.outHeight, matrix, true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return raw;

    }

    /**
     * If the bounds pass fails, the dimensions are -1 and the sample size stays 1.
     */
    public static Bitmap decodeFileDescriptor(FileDescriptor fd, int requestedWidth, int requestedHeight, ImageCache cache) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options}
     * object when decoding bitmaps using the decode* methods from
     * {@link BitmapFactory}. The result is not necessarily a power of 2.
     *
     * @param options Options used during bitmap decoding
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example, 4000x3000 into 960x960: height ratio round(3.125)=3, width ratio round(4.17)=4,
        // so the smaller ratio 3 is used. 12,000,000 / 9 = 1,333,333 pixels is under the 1,843,200
        // cap, so 3 stays.
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value.
            if (inSampleSize >= widthRatio) {
                inSampleSize = widthRatio;
            }
            // This offers some additional logic in case the image has
            // a strange aspect ratio. For example, a panorama may have a much
            // larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory allocated to our
            // app so we have to check
            // and adjust the inSampleSize further.
            final float totalPixels = width * height;
            // Anything more than 2x the requested pixels we'll
            // sample further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            // Raises the sample size one step at a time until the decoded pixel count is at most
            // twice the requested area.
            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                ++inSampleSize;
            }
        }
        return inSampleSize;

    }

    @Override
    protected Object getKey2(Object data) {
        return null;
    }

}
