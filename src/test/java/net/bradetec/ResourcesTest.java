/*
 * Checks with Robolectric that every layout the app itself defines can be inflated. It boots the
 * process, builds a plain activity carrying the app theme, then walks the generated R.layout
 * fields. Fields with no XML file in the app's own layout folder are skipped, and the rest are
 * inflated into a throwaway parent.
 */
package net.bradetec;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.io.File;
import java.lang.reflect.Field;
import net.bradetec.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ResourcesTest {

    /** Every layout of the app (src/main/res/layout) inflates: a missing or broken view type or resource fails it. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Device.boot();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the inflater is taken, so theme attributes used by the layouts
        // resolve against AppTheme.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Field f : R.layout.class.getFields()) {
            // The relative path resolves against the working directory, so the check only finds
            // the files when tests run from the module folder.
            if (!new File("src/main/res/layout", f.getName() + ".xml").exists()) {
                continue; // a library's layout
            }
            try {
                // With attachToRoot false the parent only supplies layout params, and the inflated
                // root itself is returned and checked.
                assertNotNull(inflater.inflate(f.getInt(null), new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                // Wrapping the failure with the field name makes the report show which layout
                // broke.
                throw new AssertionError("layout " + f.getName(), e);
            }
        }
    }
}
