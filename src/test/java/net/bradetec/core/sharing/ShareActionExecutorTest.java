/*
 * Shows how ShareActionExecutor handles a ShareLinkAction. When a message carrying a link arrives,
 * it starts an ACTION_SEND intent aimed at the chosen component, with the link as its text. The
 * action is used up by the first link.
 */
package net.bradetec.core.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareActionExecutorTest {

    private static Message link(String url) {
        Message msg = Message.obtain();
        // The message code the executor handles as an arriving link, with the URL carried as the
        // message object.
        msg.what = 309;
        msg.obj = url;
        return msg;
    }

    @Test
    public void arrivingLinkIsSentOnceToTheChosenApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShareActionExecutor executor = new ShareActionExecutor();
        executor.execute(new ShareLinkAction(activity, mail));
        // The link is handed straight to onMessageReceived, which leads to the send intent checked
        // below.
        executor.onMessageReceived(link("https://example.com/s/1"));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mail, sent.getComponent());
        assertEquals("https://example.com/s/1", sent.getStringExtra(Intent.EXTRA_TEXT));

        executor.onMessageReceived(link("https://example.com/s/2"));
        // A second link starts nothing: the first one used up the action.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
