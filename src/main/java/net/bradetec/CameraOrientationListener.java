/*
 * Forwards device orientation in degrees to the camera picker's applyDisplayRotation, holding the
 * activity weakly and doing nothing once it has been collected.
 */
package net.bradetec;

import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

class CameraOrientationListener extends OrientationEventListener
{
    private WeakReference<CameraPickerActivity> activityRef;

    public CameraOrientationListener(CameraPickerActivity activity, int rate)
    {
        super(activity, rate);
        activityRef = new WeakReference<CameraPickerActivity>(activity);
    }

    @Override
    public void onOrientationChanged(int degree)
    {
        // ORIENTATION_UNKNOWN, reported when the device lies near flat, is dropped, so only 0-359
        // values reach the activity.
        if (degree != OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            CameraPickerActivity activity = activityRef.get();
            if (activity != null)
            {
                activity.applyDisplayRotation(degree);
            }
        }
    }

}
