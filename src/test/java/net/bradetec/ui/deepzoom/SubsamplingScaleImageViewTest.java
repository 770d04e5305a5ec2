/*
 * Checks how the view picks its scale, its decode sample size and its zoom limit. fittedView
 * builds a view that knows only the image size, then measures it, lays it out and draws it once,
 * so its fitted scale is set; the tests then change the scale and read back the sample size, the
 * clamped zoom and the listener calls. One test instead reads a real JPEG and resets the view
 * before the main looper delivers the size that was read.
 */
package net.bradetec.ui.deepzoom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubsamplingScaleImageViewTest {

    /** A 4000x3000 image shown in a 1000x750 view, so it fits at scale 0.25. */
    private SubsamplingScaleImageView fittedView() {
        SubsamplingScaleImageView view = new SubsamplingScaleImageView(RuntimeEnvironment.getApplication(), null);
        // The 4000x3000 size against the 1000x750 view gives 1000 / 4000 = 750 / 3000 = 0.25, the
        // fitted scale that sampleSizeFollowsTheZoom checks.
        view.setImageInfo(null, 4000, 3000, 0);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(750, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 750);
        // The view is drawn once after layout so that it settles its starting scale before any
        // test reads view.scale.
        view.draw(new Canvas(Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** The viewer resets a page while its image is still being read: the late result shows nothing. */
    @Test
    public void aResetDropsTheImageStillBeingRead() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 640x480 JPEG is written, so a size that did arrive would show up as a
            // non-zero sWidth.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SubsamplingScaleImageView view = new SubsamplingScaleImageView(RuntimeEnvironment.getApplication(), null);
        view.setImageFile(file.getPath());
        Thread.sleep(1000); // the size is read on another thread; its result waits for the main looper
        // The reset comes after the background read has finished but before the main looper hands
        // over its result, so the late result meets a view that has already been cleared.
        view.reset();
        shadowOf(Looper.getMainLooper()).idle();

        // 0 rather than 640 shows that the result delivered after the reset was dropped.
        assertEquals(0, view.sWidth());
    }

    @Test
    public void sampleSizeFollowsTheZoom() {
        SubsamplingScaleImageView view = fittedView();
        assertEquals(0.25f, view.scale, 0.0001f);
        // The whole image needs only every 4th pixel; a 3.3x reduction rounds down to 2.
        assertEquals(4, view.requiredSampleSize());
        assertEquals(2, view.calculateInSampleSize(0.3f));

        // At scale 1 each source pixel fills one screen pixel, so no subsampling is left and the
        // sample size falls to 1.
        view.setScaleAndCenter(1f, new PointF(500, 500));
        assertEquals(1, view.requiredSampleSize());
    }

    @Test
    public void maximumZoomAsksOnceForAMissingOriginal() {
        SubsamplingScaleImageView view = fittedView();
        final List<String> calls = new ArrayList<String>();
        view.setMaxZoomListener(new MaxZoomListener() {
            @Override
            public boolean requestOriginal() {
                calls.add("request");
                return true;
            }

            @Override
            public boolean loadOriginal() {
                calls.add("load");
                return true;
            }

            @Override
            public boolean isOriginalMissing() {
                return true;
            }
        });

        // Scale 1 is not yet the maximum, so this first finished zoom makes no listener call.
        view.setScaleAndCenter(1f, new PointF(2000, 1500));
        view.onZoomFinished();
        // The requested 100 is clamped to the maximum of 2, as checked below.
        view.setScaleAndCenter(100f, new PointF(2000, 1500));
        view.onZoomFinished();
        // The zoom finishes twice at the maximum and the listener reports the original missing
        // both times, yet only one requestOriginal arrives and loadOriginal is never called.
        view.onZoomFinished();

        assertEquals(2f, view.scale, 0.0001f);
        assertEquals(1, calls.size());
        assertEquals("request", calls.get(0));
    }
}
