/*
 * Checks that the MediaTaskProvider singleton tracks an ImportTask and its download progress per
 * media. Lookups succeed with separately built media that have the same fields, not only with the
 * same instance.
 */
package net.bradetec.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.bradetec.core.ImportTask;
import net.bradetec.model.MemMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaTaskProviderTest {

    /**
     * Only the time varies: media(10) called twice gives two objects found as the same media,
     * while media(11) is a different one.
     */
    private static MemMedia media(int time) {
        MemMedia media = new MemMedia();
        media.type = 1;
        media.time = time;
        media.hash = new byte[] { 9 };
        return media;
    }

    @Test
    public void downloadIsTrackedByEqualMediaWithItsProgressUntilRemoved() {
        MediaTaskProvider provider = MediaTaskProvider.getInstance();
        // release empties the shared singleton, so tasks left by other tests don't count.
        provider.release();
        ImportTask task = new ImportTask();
        provider.enqueue(media(10), task);
        provider.setProgress(media(10), 37);

        assertTrue(provider.isDownloading(media(10)));
        assertSame(task, provider.getTask(media(10)));
        assertEquals(37, provider.getProgress(media(10)));
        assertFalse(provider.isDownloading(media(11)));

        provider.removeTask(media(10));
        assertNull(provider.getTask(media(10)));
        // Once the task is removed, the progress for that media falls back to 0.
        assertEquals(0, provider.getProgress(media(10)));
    }
}
