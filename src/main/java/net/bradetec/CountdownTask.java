/*
 * Runs on a Timer thread and counts down the video recording limit from activity.videoStartTime.
 * It posts the remaining time to the activity's handler, which updates the timer text. Once the
 * limit is reached, it also posts the stop message.
 */
package net.bradetec;

import android.os.Message;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final CameraPickerActivity activity;

    CountdownTask(CameraPickerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // A zero start time means no recording is running, so nothing is posted.
        if (activity.videoStartTime != 0L) {
            Calendar curTime = Calendar.getInstance();
            long currentTime = curTime.getTimeInMillis();
            long timeStamp;
            // A clock reading at or before the start counts as 0 seconds elapsed.
            if (currentTime > activity.videoStartTime){
                timeStamp = (currentTime - activity.videoStartTime) / 1000L;
            }
            else
                timeStamp = 0L;
            // seconds left of the 5 minute recording limit
            long timeFormat = 300L - timeStamp;
            if (timeFormat < 0L) {
                timeFormat = 0L;
            }

            // Example: 125 s elapsed leaves 175, shown as "02:55". From 300 s on, it shows "00:00"
            // and each tick also posts what 1.
            Object[] timeArray = new Object[2];
            timeArray[0] = Long.valueOf(timeFormat / 60L);
            timeArray[1] = Long.valueOf(timeFormat % 60L);
            String timeStr = String.format(Locale.US, "%02d:%02d", timeArray);
            Message msg = this.activity.handler.obtainMessage(0, timeStr);
            this.activity.handler.sendMessage(msg);
            if (timeStamp >= 300L){
                Message sendMessageCount = this.activity.handler.obtainMessage(1);
                this.activity.handler.sendMessage(sendMessageCount);
            }
        }

    }
}
