/*
 * Tests ImageCache's layers and its per-screen use. These are a size-limited in-memory LRU store,
 * an optional disk store under a given directory, and loading an event's thumbnail into an
 * ImageView. Native graphics mode gives bitmaps with real byte sizes, which the memory limit is
 * counted against.
 */
package net.bradetec.core.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.bradetec.model.BaseKey;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    private static BitmapDrawable drawable() {
        // 100 x 100 ARGB = 39 KB
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void memoryCacheEvictsLeastRecentlyUsedWhenFull() {
        CacheParams params = new CacheParams("");
        params.memCacheSize = 100; // KB: room for two
        ImageCache cache = new ImageCache(params);
        cache.addBitmapToMemCache("a", drawable());
        cache.addBitmapToMemCache("b", drawable());
        // Reading "a" makes it most recently used. When "c" brings the total to 3 × 39 = 117 KB,
        // over the 100 KB limit, "b" is evicted instead.
        assertNotNull(cache.getBitmapFromMemCache("a"));
        cache.addBitmapToMemCache("c", drawable());

        assertNotNull(cache.getBitmapFromMemCache("a"));
        assertNull(cache.getBitmapFromMemCache("b"));
        assertNotNull(cache.getBitmapFromMemCache("c"));
    }

    @Test
    public void persistentCacheServesFromDiskAfterMemoryIsCleared() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbs");
        CacheParams params = new CacheParams(dir.getPath());
        // persistent turns on the disk layer, so addBitmapToCache writes there as well as to
        // memory.
        params.persistent = true;
        ImageCache cache = new ImageCache(params);
        cache.addBitmapToCache("event-1", drawable());
        // clear empties the memory layer only; the entry written under "thumbs" can still be read
        // back by key.
        cache.clear();

        assertNull(cache.getBitmapFromMemCache("event-1"));
        assertNotNull(cache.getBitmapFromDiskCache("event-1"));
        // A key never written returns null rather than failing.
        assertNull(cache.getBitmapFromDiskCache("event-2"));
    }

    @Test
    public void screenCacheServesLoadedThumbnailUntilItsKeyIsRemoved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        File thumb = new File(activity.getCacheDir(), "thumb.png");
        FileOutputStream out = new FileOutputStream(thumb);
        // A real 40×30 PNG file backs the event's type-3 media, which the event uses as its
        // thumbnail, so loading decodes an actual file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MemMedia media = new MemMedia();
        media.type = 3;
        media.time = 7;
        media.filename = thumb.getPath();
        MemEvent event = new MemEvent();
        event.setTime(7);
        event.setHash(new byte[] { 1, 2 });
        event.medias.add(media);

        ImageCache cache = ImageCache.getInstance(activity);
        // getInstance and from give the same object for one activity.
        assertSame(cache, ImageCache.from(activity));
        ImageView view = new ImageView(activity); // the task holds it weakly
        cache.loadImage(event, view);
        // Loading finishes off the main thread, so the loop sleeps and idles the main looper until
        // the drawable appears, for at most 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && cache.getDrawable(event) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(cache.getDrawable(event));

        ArrayList<BaseKey> keys = new ArrayList<BaseKey>();
        keys.add(event.getKey());
        // Removing the event's key through the key cache also drops its bitmap from the memory
        // layer.
        cache.getKeyCache().remove(keys);
        assertNull(cache.getBitmapFromMemCache(event.getKey())); // getDrawable would read the file again
    }
}
