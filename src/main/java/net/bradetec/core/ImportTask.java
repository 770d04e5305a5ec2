/*
 * Holds one event to import together with its index, priority, enabled flag and an integer state
 * starting at 0, plus a share target set after construction and listeners to be told when the task
 * finishes.
 */
package net.bradetec.core;

import java.util.ArrayList;

import net.bradetec.model.MemEvent;

public class ImportTask {

	private ShareTarget target;
	private MemEvent event;
	private int index;
	private int priority;
	private int state = 0;
	private boolean enabled;

	/**
	 * Listeners are kept unique, and getListeners returns this live list rather than a copy.
	 */
	protected final ArrayList<TaskListener> listeners = new ArrayList<TaskListener>();

	public ImportTask() {

	}

	public ImportTask(MemEvent event, int index, int priority, boolean isImportAble) {
		this.event = event;
		this.index = index;
		this.priority = priority;
		this.enabled = isImportAble;
	}

	public ImportTask(MemEvent event, int index, int priority, boolean isImportAble, TaskListener listener) {
		this.event = event;
		this.index = index;
		this.priority = priority;
		this.enabled = isImportAble;
		addListener(listener);
	}

	public int getIndex() {
		return index;
	}

	public ShareTarget getTarget() {
		return target;
	}

	public void setTarget(ShareTarget target) {
		this.target = target;
	}

	public MemEvent getEvent() {
		return event;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public ArrayList<TaskListener> getListeners() {
		return listeners;
	}

	/**
	 * Null listeners and ones already present by equals are skipped, so each listener registers
	 * once.
	 */
	public void addListener(TaskListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

}
