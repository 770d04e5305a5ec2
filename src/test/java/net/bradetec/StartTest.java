package net.bradetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import net.bradetec.start.Device;
import net.bradetec.start.Player;
import net.bradetec.start.Surfaces;
import net.bradetec.ui.SplashActivity;
import net.bradetec.ui.TrunxTutorialActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    /** The process starts (MemApplication, native init) and the splash, with no account, opens the tutorial. */
    @Test
    public void splashWithNoAccountOpensTutorial() {
        Application app = Device.boot();
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(TrunxTutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The tutorial plays its intro video (res/raw) behind the pages; the mask over it goes once it is prepared. */
    @Test
    public void tutorialPlaysItsIntroVideo() {
        Device.boot();
        Player.install();
        TrunxTutorialActivity tutorial = Robolectric.buildActivity(TrunxTutorialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Surfaces.update(tutorial.getWindow().getDecorView()); // the video view's surface: it opens the video
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, tutorial.findViewById(R.id.mask).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.introductionvideo).getVisibility());
    }
}
