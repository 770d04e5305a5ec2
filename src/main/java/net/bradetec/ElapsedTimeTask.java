/*
 * Runs on a Timer thread while activity.voiceStartTime is non-zero. It turns the whole seconds
 * since then into text via formatDuration and posts that as what 0 to the activity's handler for
 * the timer label.
 */
package net.bradetec;

import android.os.Message;

import java.util.Calendar;
import java.util.TimerTask;

class ElapsedTimeTask extends TimerTask {
    final CameraPickerActivity activity;

    ElapsedTimeTask(CameraPickerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (this.activity.voiceStartTime != 0L) {
            Calendar calendar = Calendar.getInstance();
            long currentTime = calendar.getTimeInMillis();
            long timeStamp;
            // A clock reading at or before the start counts as 0 seconds.
            if (currentTime > activity.voiceStartTime){
                timeStamp = (currentTime - activity.voiceStartTime) / 1000L;
            }
            else
                timeStamp = 0L;
            String timeFormat = this.activity.formatDuration(timeStamp);
            Message msg = this.activity.handler.obtainMessage(0, timeFormat);
            this.activity.handler.sendMessage(msg);
        }

    }
}
