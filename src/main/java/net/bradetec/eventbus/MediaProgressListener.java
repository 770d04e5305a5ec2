/*
 * Callback for media progress; implementers must also provide Observer's update method.
 */
package net.bradetec.eventbus;

import java.util.Observer;

import net.bradetec.model.MemMedia;

public interface MediaProgressListener extends Observer {
	public void onMediaProgress(MemMedia memMedia, double progress, boolean isTranscoding);
}
