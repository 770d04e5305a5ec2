/*
 * Delivers timer text and the stop signal to the camera picker on the thread that created the
 * handler. It holds the activity weakly, so queued messages don't keep it alive.
 */
package net.bradetec;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CameraHandler extends Handler {
    private final WeakReference<CameraPickerActivity> activityRef;

    CameraHandler(CameraPickerActivity activity) {
        this.activityRef = new WeakReference<CameraPickerActivity>(activity);
    }

    public void handleMessage(Message message) {
        CameraPickerActivity activity = this.activityRef
                .get();
        if (activity == null)
            return;
        // What 0 shows the String in obj as the timer text, what 1 stops video recording, and
        // other codes are ignored.
        switch (message.what) {
            default:
                return;
            case 0:

                String str = (String) message.obj;
                activity.timerText.setText(str);
                return;
            case 1:
                activity.stopVideoRecording();
        }

    }
}
