/*
 * Keeps a set of all events plus a map from string keys to subsets of those events, so callers can
 * test membership overall or per key and find which keys hold an event. MemEvent is a type
 * parameter here, so any element type works. Keyed adds also add to the overall set, while add()
 * touches only the overall set. Per-event methods ignore empty keys and null events, and a key
 * whose set becomes empty stays in the map.
 */
package net.bradetec.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class EventIndex<MemEvent> {

	private HashMap<String, HashSet<MemEvent>> indexByKey = new HashMap<String, HashSet<MemEvent>>(20);
	private HashSet<MemEvent> all = new HashSet<MemEvent>();

	public EventIndex() {
	}

	public void addToKey(String key, MemEvent event) {
		if (TextUtils.isEmpty(key) || event == null)
			return;

		HashSet<MemEvent> all = indexByKey.get(key);
		if (all != null) {
			all.add(event);
		} else {
			all = new HashSet<MemEvent>();
			all.add(event);
			indexByKey.put(key, all);
		}

		this.all.add(event);
	}

	public void add(MemEvent event) {
		if (event == null)
			return;
		all.add(event);
	}

	public void addAllToKey(String key, ArrayList<MemEvent> events) {
		// A non-empty list that contains null is still added, null included; the null-purging
		// reads below remove it again.
		if (TextUtils.isEmpty(key) || events == null || (events != null && events.size() == 0)) return;

		HashSet<MemEvent> old = indexByKey.get(key);
		if (old != null) {
			old.addAll(events);
		} else {
			old = new HashSet<MemEvent>();
			old.addAll(events);
			indexByKey.put(key, old);
		}

		all.addAll(events);
	}

	public void removeFromKey(String key, MemEvent event) {
		if (TextUtils.isEmpty(key) || event == null) return;

		HashSet<MemEvent> all = indexByKey.get(key);
		if (all != null) {
			all.remove(event);
		}

		this.all.remove(event);
	}

	/**
	 * Scans every key's set, removing the event and recording each key that held it; a null event
	 * returns null, but an event held by no key returns an empty list.
	 */
	public ArrayList<String> removeAndGetKeys(MemEvent event) {
		if (event == null) return null;
		ArrayList<String> ret = new ArrayList<String>(indexByKey.size());

		for (String key : indexByKey.keySet()) {
			HashSet<MemEvent> all = indexByKey.get(key);
			if (all != null && all.remove(event)) {
				ret.add(key);
			}
		}

		this.all.remove(event);
		return ret;
	}

	public void removeAllFromKey(String key, ArrayList<MemEvent> events) {
		if (TextUtils.isEmpty(key) || events == null || (events != null && events.size() == 0))
			return;

		HashSet<MemEvent> all = indexByKey.get(key);
		if (all != null) {
			all.removeAll(events);
		}

		this.all.removeAll(events);
	}

	public boolean containsForKey(String key, MemEvent event) {
		if (TextUtils.isEmpty(key) || event == null) return false;

		HashSet<MemEvent> all = indexByKey.get(key);
		if (all != null) {
			return all.contains(event);
		}

		return false;
	}

	public boolean contains(MemEvent event) {
		return event == null ? false : all.contains(event);
	}

	public boolean containsAll(ArrayList<MemEvent> list) {
		// An empty list yields false here, although Set.containsAll would report true for it.
		if (list == null || (list != null && list.size() == 0))
			return false;
		
		return all.containsAll(list);
	}

	public ArrayList<MemEvent> toList() {
		all.remove(null);
		return new ArrayList<MemEvent>(all);
	}
	
	/**
	 * Returns the live backing set, so changes made by the caller alter the index.
	 */
	public HashSet<MemEvent> getAll() {
		all.remove(null);
		return all;
	}

	public int size() {
		all.remove(null);
		return all.size();
	}

	public int sizeForKey(String key) {
		if (TextUtils.isEmpty(key) || !indexByKey.containsKey(key))
			return 0;

		HashSet<MemEvent> all = indexByKey.get(key);
		all.remove(null);
		return all.size();
	}

	public void clear() {
		all.clear();
		indexByKey.clear();
	}
}
