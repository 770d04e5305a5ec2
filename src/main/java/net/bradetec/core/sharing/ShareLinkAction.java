/*
 * Builds a text/plain send intent for a link and starts it from an Activity held weakly, aimed at
 * one component if one was given.
 */
package net.bradetec.core.sharing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Sends a share link as text to the chosen app, or through the system chooser when no app was
 * chosen.
 */
public class ShareLinkAction {

    private final WeakReference<Activity> activityRef;
    private final ComponentName component;

    public ShareLinkAction(Activity activity, ComponentName component) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.component = component;
    }

    void send(String url) {
        Activity activity = activityRef.get();
        // A collected or finishing screen drops the link without starting anything from it.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        if (component != null) {
            intent.setComponent(component);
            activity.startActivity(intent);
        } else {
            // The chooser gets no title.
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }
}
