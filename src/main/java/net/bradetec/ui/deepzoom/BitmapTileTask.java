/*
 * Decodes one tile of a large image in a background task and attaches the result to it. The
 * constructor marks the tile as loading. decodeTile decodes the tile's region through the shared
 * decoder while holding the shared lock, and rotates the bitmap when the view asks for it.
 * applyBitmap then stores the bitmap in the tile and asks the view to refresh. When no bitmap is
 * produced, decodeTile clears the loading flag itself.
 */
package net.bradetec.ui.deepzoom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.lang.ref.WeakReference;

import net.bradetec.core.cache.CacheTask;
import net.bradetec.decoder.RegionDecoder;
import net.bradetec.util.Logger;

/**
 * Async task used to load bitmap tiles.
 */
class BitmapTileTask extends CacheTask {
    /**
     * Weak references, so a pending task does not keep the view, decoder, lock or tile alive; any
     * of them may already be collected by the time the task runs.
     */
    private final WeakReference<SubsamplingScaleImageView> viewRef;
    private final WeakReference<RegionDecoder> decoderRef;
    private final WeakReference<Object> lockRef;
    private final WeakReference<Tile> tileRef;

    public BitmapTileTask(SubsamplingScaleImageView view,
                          RegionDecoder decoder, Object decoderLock, Tile tile) {
        super();
        this.viewRef = new WeakReference<>(view);
        this.decoderRef = new WeakReference<>(decoder);
        this.lockRef = new WeakReference<>(decoderLock);
        this.tileRef = new WeakReference<>(tile);
        // Set in the constructor, so the tile counts as loading from the moment its task exists,
        // before the task runs.
        tile.loading = true;
        Logger.info("sample", "BitmapTileTask: " + tile.toString());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return decodeTile((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        applyBitmap((Bitmap) result);
    }

    protected Bitmap decodeTile(Void... voids) {
        try {
            if (decoderRef != null && tileRef != null && viewRef != null) {
                RegionDecoder regionDecoder = decoderRef.get();
                Object decoderLock = lockRef.get();
                Tile tile = tileRef.get();
                SubsamplingScaleImageView view = viewRef.get();
                if (regionDecoder != null && decoderLock != null && tile != null && view != null && regionDecoder.isLoaded()) {
                    // Decodes made under this same lock object run one at a time, so they never
                    // use the decoder concurrently.
                    synchronized (decoderLock) {
                        Bitmap bitmap;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = tile.sampleSize;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inDither = true;
                        // The region decoded is the one transformSourceRect returns for the tile's
                        // rect, decoded at the tile's sample size.
                        Rect transformSourceRect = view.transformSourceRect(tile.sourceRect);
                        bitmap = regionDecoder.decodeRegion(transformSourceRect, tile.sampleSize);
                        if (bitmap == null) {
                            tile.loading = false;
                        }
                        int rotation = view.getRequiredRotation();
                        // A non-zero rotation replaces the decoded bitmap with a rotated, filtered
                        // copy; for 90 or 270 degrees the copy's width and height are swapped.
                        if (bitmap != null && rotation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        return bitmap;
                    }
                } else {
                    // If any reference was cleared or the decoder is not loaded yet, nothing is
                    // decoded, and the flag is cleared so the tile is not left marked as loading.
                    if (tile != null) {
                        tile.loading = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.errorWithThrowable("subsmaple", "Failed to decode tile", e);
            // An exception thrown during the decode or the rotation also clears the tile's loading
            // flag.
            Tile failedTile = tileRef != null ? tileRef.get() : null;
            if (failedTile != null) {
                failedTile.loading = false;
            }
        }
        return null;
    }

    protected void applyBitmap(Bitmap bmp) {
        // A null bitmap was already handled in decodeTile; if the view or tile has been collected
        // since then, the bitmap is dropped.
        if (viewRef != null && tileRef != null && bmp != null) {
            SubsamplingScaleImageView view = viewRef.get();
            Tile tile = tileRef.get();
            if (view != null && tile != null) {
                tile.bitmap = bmp;
                tile.loading = false;
                view.refreshTiles();
            }
        }
    }
}
