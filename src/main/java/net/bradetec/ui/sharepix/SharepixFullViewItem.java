/*
 * Holds one page of the full view: an event with its moment start time and offset, plus optional
 * raw data and a label. Two items are equal when offset and start time match, whatever their
 * event, data or label.
 */
package net.bradetec.ui.sharepix;

import net.bradetec.model.MemEvent;

class SharepixFullViewItem {
    final SharepixFullViewActivity activity;
    /**
     * Start time and offset together are the identity used by equals.
     */
    int startTime;
    int offset;
    private MemEvent event;

    byte[] data;

    String label;

    SharepixFullViewItem(SharepixFullViewActivity sharepixFullViewActivity) {
        activity = sharepixFullViewActivity;
    }

    public void setEvent(MemEvent event) {
        this.event = event;
    }

    public MemEvent getEvent() {
        return event;
    }

    public byte[] getData() {
        return data;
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
        return "moffset: " + offset + " mStartTime :" + startTime + " mEvent: "
                + event;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof SharepixFullViewItem) {
            SharepixFullViewItem item = (SharepixFullViewItem) o;
            return offset == item.offset && startTime == item.startTime;
        }
        return false;
    }

}
