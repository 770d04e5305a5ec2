/*
 * Value holder for one moment: offset and start time are package-visible fields, while setMoment
 * copies the location out of the SPPartialMoment.
 */
package net.bradetec.ui;

import net.bradetec.model.SPPartialMoment;

class MomentItem {

    int offset;
    int momentStartTime;

    private String location;
    private SPPartialMoment moment;
    final PaginateMomentEventsListActivity activity;

    MomentItem(PaginateMomentEventsListActivity activity) {
        this.activity = activity;
    }

    public void setMoment(SPPartialMoment moment) {

        this.moment = moment;

        // A null moment is stored, but the previous location is left in place.
        if (moment != null) {

            location = moment.getLocation();
        }
    }

    public String getLocation() {
        return location;
    }

    public int getOffset() {
        return offset;
    }

    public int getMomentStartTime() {
        return momentStartTime;
    }

    @Override
    public String toString() {
        return "moffset: " + offset + " mMomentStartTime :" + momentStartTime;
    }

    @Override
    public boolean equals(Object o) {

        // Equality and hash use momentStartTime alone, so two items with the same start time but
        // different offsets or locations are equal.
        if (!(o instanceof MomentItem)) {
            return false;
        }
        MomentItem item = (MomentItem) o;
        return item.momentStartTime == momentStartTime;
    }

    @Override
    public int hashCode() {
        return momentStartTime;
    }
}
