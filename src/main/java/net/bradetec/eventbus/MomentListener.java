/*
 * Callbacks registered through MomentStore.addMomentListener for changes to moments, events, tags,
 * stats, sync status, errors and incoming messages. Because the interface extends
 * java.util.Observer, implementers must also provide update(Observable, Object).
 */
package net.bradetec.eventbus;

import android.os.Message;

import java.util.Observer;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

public interface MomentListener extends Observer {
	public void onRefresh();
	
	public void onMomentsAdded(int count);
	
	public void onMediaChanged(MemMedia memMedia);
	
	public void onEventsAdded(MemEvent[] events);
	
	public void onEventChanged(MemEvent event);
	
	public void onNameChanged(String name);
	
	public void onIndexChanged();
	
	public void onTagNameChanged(String tagName);
	
	public void onStatsChanged();
	
	public void onStatsSaved();
	
	public void onSyncFinished();

	public void onStatusChanged(int state, String detail);

	public void onErrorReported(int errorCode, String errorMsg);

	public void onMessageReceived(Message msg);
}
