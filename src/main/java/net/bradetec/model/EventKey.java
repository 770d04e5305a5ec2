package net.bradetec.model;

/**
 * Key of an event or media: equal for the same time and the same hash contents.
 */
public class EventKey extends BaseKey {
    public EventKey(int time, byte[] hash) {
        super(time + ":" + (hash == null ? "" : MemMedia.getHEXString(hash)));
    }
}
