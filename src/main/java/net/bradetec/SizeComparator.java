/*
 * Orders Camera.Size values by width, widest first, and ignores height: 1920 against 1280 gives
 * -1, and equal widths compare as 0 whatever the heights.
 */
package net.bradetec;

import android.hardware.Camera;

import java.util.Comparator;

class SizeComparator implements Comparator {
    final CameraPreview preview;

    SizeComparator(CameraPreview preview) {
        this.preview = preview;
    }

    public int compare(Object first, Object second) {
        // Any element that is not a Camera.Size makes the cast throw ClassCastException.
        return compareSizes((Camera.Size) first, (Camera.Size) second);
    }

    public int compareSizes(Camera.Size firstSize, Camera.Size secondSize) {
        int i;
        if (firstSize.width == secondSize.width){
            i = 0;
        }
        else if (firstSize.width > secondSize.width){
            i = -1;
        }
        else
            i = 1;
        return i;
    }
}
