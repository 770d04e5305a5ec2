/*
 * Callback that receives the events selected for a request code.
 */
package net.bradetec.ui.sharepix;

import net.bradetec.model.MemEvent;

public interface MemEventsListener {
	void onEventsSelected(int requestCode, MemEvent[] mems);
}
