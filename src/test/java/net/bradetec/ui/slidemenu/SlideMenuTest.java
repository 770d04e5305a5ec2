/*
 * Builds a SlideMenu with one content view and one 200-pixel-wide child added with extra layout
 * params, then measures and lays it out at 480×800. It drives open and close directly and records
 * every state the listener reports. The test checks that open(false, false) leaves the menu
 * closed, that open(true, false) opens it and moves the content, and that close puts the content
 * back.
 */
package net.bradetec.ui.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlideMenuTest {

    @Test
    public void opensOnlyTheMenuItHasAndReportsOpenAndClosed() {
        Context context = RuntimeEnvironment.getApplication();
        SlideMenu menu = new SlideMenu(context, null);
        View content = new View(context);
        menu.addView(content);
        menu.addView(new View(context), new SlideMenu.LayoutParams(200, -1, 2));
        final List<Integer> states = new ArrayList<Integer>();
        menu.setOnSlideStateChangeListener(new SlideMenuCallback() {
            @Override
            public void onOffsetChanged(float fraction) {
            }

            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        });
        // Measure and layout must run before open, so the children have positions and
        // content.getLeft() has a value to compare.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 800);

        menu.open(false, false);
        assertFalse(menu.isOpen());

        menu.open(true, false);
        assertTrue(menu.isOpen());
        // The content moves left by the width of the 200-pixel child, ending at -200.
        assertEquals(-200, content.getLeft());

        menu.close(false);
        assertFalse(menu.isOpen());
        assertEquals(0, content.getLeft());
        // Only two states were reported, 4 when the menu opened and 1 when it closed; the
        // open(false, false) call reported none.
        assertEquals(Arrays.asList(4, 1), states);
    }
}
