/*
 * Static helpers that load, crop, scale, rotate, mask and JPEG-encode Android bitmaps for avatars
 * and thumbnails. The two thumbnail decoders share one path: a bounds-only decode of the file,
 * then either a region decode of the centered square for very elongated images or a sampled full
 * decode sized by thumbnailSizeFor, then scaling so the longer edge is at most thumbnailDimension,
 * then rotation. Avatar builders decode a file and then shape it, either into a bordered circle
 * via makeCircleAvatar or through a mask drawable composited with SRC_IN. cropCenter, rotateBitmap
 * and cropSquare (when asked) recycle their input, so callers must use only the returned bitmap
 * afterwards.
 */
package net.bradetec.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.bradetec.R;
import net.bradetec.core.AppConfig;

public final class BitmapUtils {

  private static float borderWidth = 10.0f;
  private static float borderGap = 10.0f;
  private static int sampleLimit = 7;

  /**
   * Returns null when the configured avatar path is missing or is not a regular file; if decoding
   * fails, makeCircleAvatar receives null and also returns null.
   */
  public static Bitmap loadCroppedPhoto(int imageHeight, float imageBorderThickness) {
    File file = new File(AppConfig.avatarPath);
    if (file.exists()) {
      if (file.isFile()) {
        Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.avatarPath);
        return makeCircleAvatar(bitmap, imageHeight, imageBorderThickness);
      }
    }
    return null;
  }

  /**
   * Offsets center the crop window: a 100x80 source cropped to 80x60 starts at (10,10). If either
   * target side is not smaller than the source, the source is returned untouched; otherwise the
   * source is recycled, so only the returned bitmap is usable.
   */
  public static Bitmap cropCenter(Bitmap src, int w, int h) {
    int x = src.getWidth();
    int y = src.getHeight();
    if (w >= x || h >= y) {
      return src;
    }
    Bitmap bitmap = Bitmap.createBitmap(src, (x - w) / 2, (y - h) / 2, w, h);
    src.recycle();
    return bitmap;
  }

  /**
   * Save a Bitmap as JPEG to the given path.
   */
  public static boolean saveJpeg(Bitmap bitmap, String pathname) {
    // True only when at least one JPEG byte was written; a failed compress writes an empty array,
    // leaving an empty file and returning false.
    boolean result = false;
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(new File(pathname));
      byte[] jpeg = BitmapUtils.toJpegBytes(bitmap);
      out.write(jpeg);
      result = jpeg.length > 0;
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  public static byte[] toJpegBytes(Bitmap bitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Quality 100 is the maximum JPEG quality; a compress failure yields an empty array rather
    // than null, which saveJpeg relies on.
    return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream) ? stream.toByteArray() : new byte[0];
  }

  /**
   * Small sizes are rounded up to a power of two and larger ones up to a multiple of 8: an initial
   * size of 3 gives 4, and 10 gives 16.
   */
  public static int calculateSampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
    int initialSize = computeSampleSize(width, height, minSideLength, maxNumOfPixels);
    return initialSize <= 8 ? nextPowerOfTwo(initialSize) : (initialSize + 7) / 8 * 8;
  }

  /**
   * A value of -1 means the limit is unset; with both unset the result is 1. Example: 4000x3000
   * with maxNumOfPixels 1000000 gives ceil(sqrt(12)) = 4, and minSideLength 500 gives min(8,6) =
   * 6, so the result is 6. A zero result, such as from a zero width, makes nextPowerOfTwo throw
   * IllegalArgumentException.
   */
  private static int computeSampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
    int initialSize = 1;

    if (maxNumOfPixels != -1 || minSideLength != -1) {
      if (maxNumOfPixels != -1) {
        initialSize = (int) Math.ceil(Math.sqrt((double) (width * height) / maxNumOfPixels));
      }
      if (minSideLength != -1) {
        initialSize = Math.max(Math.min(width / minSideLength, height / minSideLength), initialSize);
      }
    }
    return initialSize;
  }

  private static Bitmap.Config configOf(Bitmap bitmap) {
    Bitmap.Config config = bitmap.getConfig();
    // A null config is replaced with ARGB_8888 so Bitmap.createBitmap always receives a usable
    // config.
    return config == null ? Bitmap.Config.ARGB_8888 : config;
  }

  public static Bitmap cropSquare(Bitmap src, int minSide, boolean recycle) {
    int w = src.getWidth(), h = src.getHeight();
    int dim = Math.min(w, h);

    // A square source no larger than minSide is only copied via Bitmap.createBitmap, without
    // scaling.
    if (w == h && dim <= minSide) return Bitmap.createBitmap(src);

    int newDim = Math.min(minSide, dim);
    // The larger of the two ratios makes the shorter side fill newDim, so the longer side
    // overflows and is cut off: 400x300 with minSide 200 gives scale 0.667 and a scaled size of
    // 267x200.
    float scale = Math.max((float) newDim / src.getWidth(), (float) newDim / src.getHeight());

    // Create the bitmap
    Bitmap inbmp = Bitmap.createBitmap(newDim, newDim, configOf(src));

    int scaledWidth = Math.round(src.getWidth() * scale);
    int scaledHeight = Math.round(src.getHeight() * scale);

    // Draw the scaled bitmap centered, cropping a square out of the center
    Canvas canvas = new Canvas(inbmp);
    // The negative offset centers the overflow; for 267x200 into 200 the translation is (-33.5,
    // 0), trimming equal amounts from left and right.
    canvas.translate((newDim - scaledWidth) / 2.0f, (newDim - scaledHeight) / 2.0f);
    canvas.scale(scale, scale);
    canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

    // Recycle if necessary
    if (recycle) src.recycle();

    return inbmp;
  }

  public static Bitmap rotateByExif(String path, Bitmap destBmp) {
    // Empty paths, null bitmaps and empty bitmaps are returned as given, without reading EXIF.
    if (TextUtils.isEmpty(path) || destBmp == null || destBmp.getHeight() <= 0 || destBmp.getWidth() <= 0) {
      return destBmp;
    }

    long startTime = System.currentTimeMillis();

    int rotation = 0;

    // Get the orientation
    try {
      ExifInterface exif = new ExifInterface(path);
      // Missing orientation tags default to normal, so such images are not rotated.
      int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

      // Set the rotation
      if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
        rotation = 0;
      } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
        rotation = 90;
      } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
        rotation = 180;
      } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
        rotation = 270;
      } else {
        // Mirrored and transposed EXIF orientations only log a warning and leave the bitmap
        // unrotated.
        Log.w("roa", "Unsupported EXIF orientation: " + exifOrientation);
      }
    } catch (Exception ex) {
      // Any EXIF read failure is swallowed and rotation stays 0.
      Log.w("roa", "Could not get EXIF orientation of image");
    }

    // if rotate needed, start by copying source bitmap
    if (rotation != 0) {
      Log.i("roa", "rotateBitmap is working exifOrientation: " + rotation);
      Matrix matrix = new Matrix();
      matrix.postRotate(rotation);
      // The rotated result is a new bitmap; the input is not recycled, so the caller still owns
      // it.
      destBmp = Bitmap.createBitmap(destBmp, 0, 0, destBmp.getWidth(), destBmp.getHeight(), matrix, true);
    }

    Log.i("roa", "rotateBitmap cost: " + (System.currentTimeMillis() - startTime));

    return destBmp;
  }

  /**
   * A negative time asks the retriever for any frame it considers representative; the second
   * parameter is never read.
   */
  public static Bitmap loadVideoFrame(String path,/** unused */
                                      int videoKind) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    Bitmap bitmap = null;
    try {
      retriever.setDataSource(path);
      bitmap = retriever.getFrameAtTime(-1);
    } catch (IllegalArgumentException ex) {
      // Assume this is a corrupt video file.
      ex.printStackTrace();
    } catch (RuntimeException ex) {
      // Assume this is a corrupt video file.
      ex.printStackTrace();
    } finally {
      try {
        // The retriever is released on every path, including after a decode failure.
        retriever.release();
      } catch (RuntimeException ex) {
        // Ignore failures while cleaning up.
      }
    }
    if (bitmap == null) {
      return null;
    }
    // Scale down the bitmap if it is too large.
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int max = Math.max(width, height);
    int TARGET_SIZE = 512;
    if (max > TARGET_SIZE) {
      // Scales so the longer side becomes 512: a 1920x1080 frame gives scale 0.2667 and 512x288.
      float scale = (float) TARGET_SIZE / max;
      int w = Math.round(scale * width);
      int h = Math.round(scale * height);
      bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
    return bitmap;
  }


  public static Bitmap videoThumbnail(String filePath) {
    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
    if (null == bitmap) return null;
    // ThumbnailUtils.extractThumbnail scales and center-crops the MINI_KIND frame to exactly
    // 150x150.
    return ThumbnailUtils.extractThumbnail(bitmap, 150, 150);
  }

  private static int nextPowerOfTwo(int n) {
    // The argument must be in 1..2^30 so the result fits in an int. The shifts copy the highest
    // set bit of n-1 into every lower bit: 5 becomes 4 (100), then 111 = 7, then 8, while an exact
    // power such as 8 stays 8.
    if (n <= 0 || n > (1 << 30)) throw new IllegalArgumentException();
    n -= 1;
    n |= n >> 16;
    n |= n >> 8;
    n |= n >> 4;
    n |= n >> 2;
    n |= n >> 1;
    return n + 1;
  }

  /**
   * Maximum edge length in pixels of a thumbnail image.
   */
  private static final int thumbnailDimension = 150;
  private static final String TAG = "BitmapUtils";

  public static Bitmap decodeThumbnail(String filePath) {
    if (TextUtils.isEmpty(filePath)) return null;

    Bitmap b = null;

    if (b == null) {
      FileInputStream fs = null;
      try {
        fs = new FileInputStream(filePath);

        FileDescriptor fd = fs.getFD();

        // Query bitmap size and compute scale factor
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        // If we cancelled or the bounds could not be read, return null
        if (options.mCancel || options.outWidth <= 0 || options.outHeight <= 0) {
          return null;
        }

        int ratio = 1;

        boolean isPortrait = options.outHeight > options.outWidth;
        if (isPortrait) {
          // Integer division of the longer side by the shorter: 3000x10 gives 300, which takes the
          // region path, while 1000x600 gives 1.
          ratio = options.outHeight / options.outWidth;
        } else {
          ratio = options.outWidth / options.outHeight;
        }
        if (ratio >= 150) { // very elongated image: decode only the centered square region
          BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, false);
          Rect rect = null;
          if (isPortrait) {
            int l = 0;
            // For a portrait 10x3000 image the square spans rows 1495 to 1505, the full width; the
            // landscape branch mirrors this along x.
            int t = (options.outHeight / 2) - (options.outWidth / 2);
            int r = l + options.outWidth;
            int b0 = t + options.outWidth;
            rect = new Rect(l, t, r, b0);
          } else {
            int l = (options.outWidth / 2) - (options.outHeight / 2);
            int t = 0;
            int r = l + options.outHeight;
            int b0 = t + options.outHeight;
            rect = new Rect(l, t, r, b0);
          }
          try {
            b = decoder.decodeRegion(rect, null);
          } finally {
            decoder.recycle();
          }
        } else {
          // Called only for its side effect of setting options.inSampleSize; the returned size is
          // not used here.
          thumbnailSizeFor(options);

          options.inJustDecodeBounds = false;
          options.inDither = false;
          options.inPreferredConfig = Bitmap.Config.ARGB_8888;
          // The second pass decodes real pixels at the sampled size chosen above.
          b = BitmapFactory.decodeFileDescriptor(fd, null, options);
        }

        // Scale down to fit within thumbnailDimension
        if (b != null) {
          int width = b.getWidth();
          int height = b.getHeight();
          if (width <= 0 || height <= 0) return null;

          // keep the aspect ratio, the longer edge becomes thumbnailDimension
          if (width > thumbnailDimension || height > thumbnailDimension) {
            int newBoundsEdge;
            if (width > height) {
              newBoundsEdge = thumbnailDimension;
              // Keeps the aspect ratio with the longer edge at 150: a decoded 1000x600 becomes
              // 150x90, and a result below 1 is clamped to 1.
              height = (int) ((float) height / width * newBoundsEdge);
              width = newBoundsEdge;
              if (height <= 0) height = 1;
            } else {
              newBoundsEdge = thumbnailDimension;
              width = (int) ((float) width / height * newBoundsEdge);
              height = newBoundsEdge;
              if (width <= 0) width = 1;
            }
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, width, height, true);
            b = resizedBitmap;
          }
        }

        // Rotate according to the EXIF orientation.
        // ExifInterface may fail on invalid EXIF data; the thumbnail is then left unrotated.
        ExifInterface exif = null;
        try {
          exif = new ExifInterface(filePath);
        } catch (IOException e) {
          // An unreadable EXIF block only leaves exif null, so the thumbnail is returned unrotated
          // rather than failing.
          Logger.warnThrowable(TAG, e);
        }
        if (b != null && exif != null) {
          int d = b.getHeight();
          int w = b.getHeight();
          if (d <= 0 || w <= 0) return null;

          int rotation = 0;
          int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
          } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
          } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
          }
          Matrix matrix = new Matrix();
          // Orientations other than the three rotations leave rotation at 0, yet a new bitmap is
          // still created with an identity matrix.
          matrix.preRotate(rotation);
          Bitmap resizedBitmap = Bitmap.createBitmap(b,
                  0,
                  0,
                  b.getWidth(),
                  b.getHeight(),
                  matrix,
                  true);
          b = resizedBitmap;
        }
      } catch (IOException e) {
        Logger.errorWithThrowable(TAG, "", e);
        return null;
      } catch (OutOfMemoryError e) {
        // b may be null, the unscaled decode or the scaled one, depending on the step that ran out
        // of memory.
        Logger.errorWithThrowable(TAG, "Unable to decode file " + filePath + ". OutOfMemoryError.", e);
        // return whatever was decoded before running out of memory
        return b;
      } finally {
        if (fs != null) {
          try {
            // The stream is closed on every exit, including the early returns inside the try
            // block.
            fs.close();
          } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "", e);
          }
        }
      }
    }
    return b;
  }

  /**
   * Return a rotated thumbnail using the provided rotation.
   */
  public static Bitmap decodeThumbnailRotated(String filePath, int rotation) {
    // Same pipeline as decodeThumbnail, except the rotation comes from the caller and EXIF is not
    // read.
    if (TextUtils.isEmpty(filePath)) return null;

    Bitmap b = null;

    FileInputStream fs = null;
    try {
      fs = new FileInputStream(filePath);

      FileDescriptor fd = fs.getFD();

      // Query bitmap size and compute scale factor
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFileDescriptor(fd, null, options);
      // If we cancelled or the bounds could not be read, return null
      if (options.mCancel || options.outWidth <= 0 || options.outHeight <= 0) {
        return null;
      }

      int ratio = 1;
      boolean isPortrait = options.outHeight > options.outWidth;
      if (isPortrait) {
        ratio = options.outHeight / options.outWidth;
      } else {
        ratio = options.outWidth / options.outHeight;
      }
      if (ratio >= 150) { // very elongated image: decode only the centered square region
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, false);
        Rect rect = null;
        if (isPortrait) {
          int l = 0;
          int t = (options.outHeight / 2) - (options.outWidth / 2);
          int r = l + options.outWidth;
          int b0 = t + options.outWidth;
          rect = new Rect(l, t, r, b0);
        } else {
          int l = (options.outWidth / 2) - (options.outHeight / 2);
          int t = 0;
          int r = l + options.outHeight;
          int b0 = t + options.outHeight;
          rect = new Rect(l, t, r, b0);
        }
        try {
          b = decoder.decodeRegion(rect, null);
        } finally {
          decoder.recycle();
        }
      } else {
        thumbnailSizeFor(options);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        b = BitmapFactory.decodeFileDescriptor(fd, null, options);
      }

      // Scale down to fit within thumbnailDimension
      if (b != null) {
        int width = b.getWidth();
        int height = b.getHeight();

        // Unlike decodeThumbnail, a failed or empty decode returns null here before any rotation.
        if (width > 0 && height > 0) {
          // keep the aspect ratio, the longer edge becomes thumbnailDimension
          if (width > thumbnailDimension || height > thumbnailDimension) {
            int newBoundsEdge;

            if (width > height) {
              newBoundsEdge = thumbnailDimension;

              height = (int) ((float) height / width * newBoundsEdge);
              width = newBoundsEdge;

              if (height <= 0) height = 1;
            } else {
              newBoundsEdge = thumbnailDimension;

              width = (int) ((float) width / height * newBoundsEdge);
              height = newBoundsEdge;

              if (width <= 0) width = 1;
            }

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, width, height, true);

            b = resizedBitmap;
          }
        } else {
          return null;
        }
      } else {
        return null;
      }

      // Rotate
      if (b != null && rotation != 0) {
        int d = b.getHeight();
        int w = b.getHeight();

        if (d <= 0 || w <= 0) return null;

        Matrix matrix = new Matrix();

        matrix.preRotate(rotation);

        Bitmap resizedBitmap = Bitmap.createBitmap(b,
                0,
                0,
                b.getWidth(),
                b.getHeight(),
                matrix,
                true);

        b = resizedBitmap;
      }
    } catch (IOException e) {
      Logger.errorWithThrowable(TAG, "", e);
      return null;
    } catch (OutOfMemoryError e) {
      Logger.errorWithThrowable(TAG, "Unable to decode file " + filePath + ". OutOfMemoryError.", e);
      // return whatever was decoded before running out of memory
      return b;
    } finally {
      if (fs != null) {
        try {
          fs.close();
        } catch (IOException e) {
          Logger.errorWithThrowable(TAG, "", e);
        }
      }
    }

    return b;
  }

  /**
   * Computes the thumbnail size that fits within thumbnailDimension and sets
   * options.inSampleSize from the longer edge.
   */
  public static ImageSize thumbnailSizeFor(BitmapFactory.Options options) {
    // Reads only outWidth and outHeight, so options must come from a bounds-only decode.
    int width = options.outWidth;
    int height = options.outHeight;

    ImageSize size = new ImageSize();
    if (width > thumbnailDimension || height > thumbnailDimension) {
      int newBoundsEdge;

      if (width > height) {
        size.width = thumbnailDimension;
        // Example 4000x3000: the size becomes 150x112, since 0.75 x 150 = 112.5 is truncated.
        size.height = (int) (size.width * ((float) height / (float) width));
        if (size.height <= 0) size.height = 1;
      } else {
        size.height = thumbnailDimension;
        size.width = (int) (size.height * ((float) width / (float) height));
        if (size.width <= 0) size.width = 1;
        // sample by the longer edge
        width = height;
      }

      newBoundsEdge = thumbnailDimension;
      // The sample size is the longer edge divided by 150: 4000 gives 26. BitmapFactory rounds
      // inSampleSize down to a power of two, so the decode uses 16, giving about 250x188, which
      // the callers then scale to 150 on the longer edge.
      options.inSampleSize = width / newBoundsEdge;
    } else {
      // Images already within the bound are decoded at full size.
      options.inSampleSize = 1;
      size.width = options.outWidth;
      size.height = options.outHeight;
    }
    return size;
  }

  public static int sampleSizeFor(BitmapFactory.Options options, int boundingDimension) {
    int width = options.outWidth;
    int height = options.outHeight;
    int bounds;

    // Returns -1 when either dimension is zero. A non-positive bound falls back to
    // thumbnailDimension. When either side exceeds the bound, the result is the longer side
    // divided by the bound, which is at least 1: 4000x3000 with bound 0 gives 4000/150 = 26.
    // Otherwise the result is 1.
    return ((width == 0) || (height == 0)) ? -1 :
            ((boundingDimension <= 0) ? (bounds = thumbnailDimension) : (bounds = boundingDimension)) < width || bounds < height ?
                    (width > height) ? (width / bounds) : (height / bounds) : 1;
  }

  public static ImageSize fitSize(int oldWidth, int oldHeight, int boundingDimension) {
    ImageSize size = new ImageSize();
    // known is true only when the size was reduced: 800x600 with a bound of 200 gives 200x150.
    // Sizes already within the bound are returned as given, with known false.
    if (oldWidth > boundingDimension || oldHeight > boundingDimension) {
      if (oldWidth > oldHeight) {
        size.width = boundingDimension;
        size.height = (int) (boundingDimension * ((float) oldHeight / oldWidth));
      } else {
        size.height = boundingDimension;
        size.width = (int) (boundingDimension * ((float) oldWidth / oldHeight));
      }
      size.known = true;
    } else {
      size.width = oldWidth;
      size.height = oldHeight;
      size.known = false;
    }
    return size;
  }

  public static Bitmap rotateBitmap(Bitmap source, int rotation) {
    if ((rotation != 0) && (source != null)) {
      Matrix matrix = new Matrix();
      // Rotating about the center, combined with createBitmap's filtering transform, produces a
      // bitmap sized to the rotated bounds.
      matrix.setRotate(rotation, source.getWidth() / 2f, source.getHeight() / 2f);

      try {
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The source is recycled only when a distinct bitmap came back, so the returned reference
        // is always the live one.
        if (source != rotatedBitmap) {
          source.recycle();
          source = rotatedBitmap;
        }
      } catch (OutOfMemoryError ex) { // Do nothing. The source bitmap will be returned below.
      }
    }
    return source;
  }

  public static Bitmap applyMask(Bitmap src, Resources res, int drawableId) {
    Bitmap resizedMask = null;
    Bitmap maskBitmap = BitmapFactory.decodeResource(res, drawableId);
    // The copy is mutable so a Canvas can draw on it; the result takes the mask's dimensions.
    resizedMask = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
    Canvas resultCanvas = new Canvas(resizedMask);
    if (src != null) {
      float sx = (float) resizedMask.getWidth() / src.getWidth();
      float sy = (float) resizedMask.getHeight() / src.getHeight();
      // The scale stretches src to the mask's size independently on each axis, so the aspect ratio
      // is not kept.
      resultCanvas.scale(sx, sy);
      Paint paint = new Paint();
      // SRC_IN keeps src pixels only where the mask has alpha, taking their transparency from the
      // mask.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      resultCanvas.drawBitmap(src, 0, 0, paint);
    } else {
      // With a null src the mask is still decoded, but null is returned.
      resizedMask = null;
    }

    return resizedMask;
  }

  public static Bitmap makeCircleAvatar(Bitmap src, int imageHeight, float imageBorderThickness) {
    Bitmap avatar = null;
    if (src != null) {
      // The output side is twice imageHeight, so imageHeight is the circle's radius: 60 gives a
      // 120x120 bitmap with a circle of radius 60.
      avatar = Bitmap.createBitmap(imageHeight << 1, imageHeight << 1, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(avatar);

      int circleX = imageHeight;
      int circleY = imageHeight;
      int circleHalfWidth = imageHeight;

      canvas.drawARGB(0, 0, 0, 0); // transparent background
      Paint paint = new Paint();
      // The fill color's alpha is what SRC_IN uses below; it marks the circle as the only area the
      // photo may occupy.
      paint.setColor(-16777216);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(circleX, circleY, circleHalfWidth, paint); // filled circle used as the mask

      Paint paintForImage = new Paint();
      paintForImage.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

      // Prepare a rect for pasting the clicked picture
      Rect srcRect = new Rect();
      srcRect.set(0, 0, src.getWidth(), src.getHeight());
      Rect dstRect = new Rect();
      dstRect.set(0, 0, avatar.getWidth(), avatar.getHeight());
      // The whole source is stretched into the square without keeping its aspect ratio, then
      // clipped to the circle by SRC_IN.
      canvas.drawBitmap(src, srcRect, dstRect, paintForImage);

      // draw the white border around the circle
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth((float) imageBorderThickness);
      paint.setColor(-1);
      paint.setAntiAlias(true);
      // A stroke is centered on its path, so shrinking the radius by half the thickness keeps the
      // border inside the circle: thickness 4 with radius 60 draws from 56 to 60.
      canvas.drawCircle(circleX, circleY, circleHalfWidth - (imageBorderThickness / 2.0f), paint);
    }
    return avatar;
  }

  public static Bitmap createAvatar(Resources resources, String imageUrl) {
    // imageUrl is used as a local file path; empty values, missing files and directories all
    // return null.
    if (!TextUtils.isEmpty(imageUrl)) {
      try {
        File file = new File(imageUrl);
        if (file.isFile() && file.exists()) {
          Bitmap toBeProcessedBmp = BitmapFactory.decodeFile(imageUrl);
          Bitmap croppedBgBmp = null;
          if (toBeProcessedBmp != null) {
            int wBmp = toBeProcessedBmp.getWidth();
            int hBmp = toBeProcessedBmp.getHeight();
            if (wBmp > 0 && hBmp > 0) {
              int cropSize = 20;
              // Trims 10 pixels from each edge. A side of 20 or less gives a non-positive crop
              // size, which Bitmap.createBitmap rejects with an exception caught below, so null is
              // returned.
              croppedBgBmp = cropCenter(toBeProcessedBmp, wBmp - cropSize, hBmp - cropSize);
            }
          }
          Bitmap resizedMask = null;
          if (croppedBgBmp != null) {
            // The same mask compositing as applyMask, using a fixed avatar mask drawable.
            Bitmap maskBitmap = BitmapFactory.decodeResource(resources, R.drawable.elem_avatar_med_mask);
            resizedMask = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas resultCanvas = new Canvas(resizedMask);
            float sx = (float) resizedMask.getWidth() / croppedBgBmp.getWidth();
            float sy = (float) resizedMask.getHeight() / croppedBgBmp.getHeight();
            resultCanvas.scale(sx, sy);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            resultCanvas.drawBitmap(croppedBgBmp, 0, 0, paint);
          }
          return resizedMask;
        }
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }
}
