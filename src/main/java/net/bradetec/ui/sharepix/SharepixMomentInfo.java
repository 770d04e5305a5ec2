/*
 * Holds one moment's label, index, offset and start time for a SharepixMomentActivity. Package
 * code sets the fields directly and others read them through getters. Equality and hashing use
 * only startTime, so two instances with the same start time count as equal even when their other
 * fields differ.
 */
package net.bradetec.ui.sharepix;

class SharepixMomentInfo {

    String label;
    int index;
    int offset;
    int startTime;

    final SharepixMomentActivity activity;

    SharepixMomentInfo(SharepixMomentActivity activity) {
        this.activity = activity;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public int getOffset() {
        return offset;
    }

    public int getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "moffset: " + offset + " mStartTime :" + startTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SharepixMomentInfo)) {
            return false;
        }
        return ((SharepixMomentInfo)o).startTime == startTime;
    }

    @Override
    public int hashCode() {
        return startTime;
    }

}
