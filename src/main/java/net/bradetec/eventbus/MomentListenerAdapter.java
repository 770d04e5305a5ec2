/*
 * Implements every MomentListener callback, and Observer.update, as an empty method. A listener
 * can extend it and override only the events it needs. Nothing here stores state or forwards
 * calls, and any callback left unoverridden is ignored.
 */
package net.bradetec.eventbus;

import android.os.Message;

import java.util.Observable;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

public class MomentListenerAdapter implements MomentListener {

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onMomentsAdded(int count) {
		
	}

	@Override
	public void onNameChanged(String name) {
		
	}

	/**
	 * Observer.update is stubbed too, since MomentListener inherits it.
	 */
	@Override
	public void update(Observable observerable, Object data) {
		
	}

	@Override
	public void onMediaChanged(MemMedia memMedia) {
		
	}

	@Override
	public void onEventsAdded(MemEvent[] events) {
		
	}

	@Override
	public void onIndexChanged() {
		
	}

	@Override
	public void onTagNameChanged(String tagName) {
		
	}

	@Override
	public void onStatsChanged() {
		
	}

	@Override
	public void onEventChanged(MemEvent event) {
		
	}

	@Override
	public void onStatsSaved() {
		
	}

	@Override
	public void onSyncFinished() {
		
	}

	@Override
	public void onStatusChanged(int state, String detail) {
		
	}

	@Override
	public void onErrorReported(int errorCode, String errorMsg) {
		
	}

	@Override
	public void onMessageReceived(Message msg) {
		
	}

}
