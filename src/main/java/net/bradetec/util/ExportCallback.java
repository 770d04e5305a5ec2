/*
 * Callback that receives whether every event was exported, along with the events left over.
 */
package net.bradetec.util;

import java.util.List;

import net.bradetec.model.MemEvent;

public interface ExportCallback {
    void onComplete(boolean allComplete, List<MemEvent> remainingEvents);
}
