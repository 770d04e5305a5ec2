/*
 * Mutable progress record of one media transfer: its event, its media, and the done and total byte
 * counts.
 */
package net.bradetec.ui;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

class EventMediaItem {
	MemEvent event;
	int doneBytes;
	int totalBytes;
	MemMedia media;

	/**
	 * Delegates to update so that both paths set all four fields.
	 */
	EventMediaItem(MemEvent event, int doneBytes, int totalBytes, MemMedia media) {
		update(event, doneBytes, totalBytes, media);
	}
	
	void update(MemEvent event, int doneBytes, int totalBytes, MemMedia media) {
		this.event = event;
		this.doneBytes = doneBytes;
		this.totalBytes = totalBytes;
		this.media = media;
	}
}
