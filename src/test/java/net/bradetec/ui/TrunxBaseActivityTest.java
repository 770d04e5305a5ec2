/*
 * Checks TrunxBaseActivity's return-from-background handling on its own: with a lock set and the
 * session marked active, it must start the PIN screen in verify mode. QuietApplication replaces
 * the app's Application so that none of its start-up work runs. The lock and session flag are set
 * first. The activity is then only created, and handleReturnFromBackground is called directly.
 */
package net.bradetec.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradetec.MemApplication;
import net.bradetec.core.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = TrunxBaseActivityTest.QuietApplication.class)
public class TrunxBaseActivityTest {

    /** The app's Application without its start-up work. */
    public static class QuietApplication extends MemApplication {
        /**
         * The method is empty and does not call super, so MemApplication's own onCreate never runs
         * in this test.
         */
        @Override
        public void onCreate() {
        }
    }

    @Test
    public void returnFromBackgroundAsksForThePinWhenLocked() {
        AppConfig.setAccessLock(1234);
        ((MemApplication) RuntimeEnvironment.getApplication()).setSessionActive(true);
        // Only create() runs, so the call below is the one thing that can start the PIN screen.
        TrunxBaseActivity activity = Robolectric.buildActivity(TrunxBaseActivity.class).create().get();

        activity.handleReturnFromBackground();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinCodeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("verify", started.getStringExtra("purpose"));
    }
}
