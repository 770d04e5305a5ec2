package net.bradetec.core.cache;

import net.bradetec.model.MemEvent;

/**
 * An album event to prefetch: the room it is shown from and the event.
 */
public class EventCacheKey {

    final int roomId;
    final MemEvent event;

    public EventCacheKey(int roomId, MemEvent event) {
        this.roomId = roomId;
        this.event = event;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EventCacheKey)) {
            return false;
        }
        EventCacheKey key = (EventCacheKey) obj;
        return roomId == key.roomId && (event == null ? key.event == null : event.equals(key.event));
    }

    @Override
    public int hashCode() {
        return roomId * 31 + (event == null ? 0 : event.hashCode());
    }
}
