/*
 * Callback told when a single media item has been updated.
 */
package net.bradetec.ui.sharepix;

import net.bradetec.model.MemMedia;

interface MemMediaListener {
	void onMediaUpdated(MemMedia media);
}
