package net.bradetec.ui.deepzoom;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScaleImageViewTest {

    @Test
    public void imageAlwaysCoversTheCropBox() {
        ScaleImageView view = new ScaleImageView(RuntimeEnvironment.getApplication(), null);
        view.setCropBounds(100, 200, 400, 500);
        view.setImageBitmap(Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888));

        // Zooming out stops when the 600 px width just covers the 300 px box; zooming in at 2.
        assertEquals(0.5f, view.limitedScale(0.01f), 0.0001f);
        assertEquals(2f, view.limitedScale(100f), 0.0001f);

        // Panned far away, the image is pulled back over the box.
        ScaleCenter sat = new ScaleCenter(0.5f, new PointF(1000, 1000));
        view.fitToBounds(true, sat);
        assertEquals(100f, sat.center.x, 0.0001f);
        assertEquals(200f, sat.center.y, 0.0001f);
    }
}
