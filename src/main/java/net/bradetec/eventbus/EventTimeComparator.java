/*
 * Orders MemEvent objects by getTime, latest first, so event lists sorted or searched with it are
 * newest first. If either argument is null the pair compares as equal.
 */
package net.bradetec.eventbus;

import java.util.Comparator;

import net.bradetec.model.MemEvent;

public class EventTimeComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		int result = 0;
		if (arg0 != null && arg1 != null) {
			MemEvent e0 = (MemEvent) arg0;
			MemEvent e1 = (MemEvent) arg1;
			if (e0.getTime() < e1.getTime()) {
				result = 1;
			} else if (e0.getTime() > e1.getTime()) {
				result = -1;
			} 
		}
		return result;
	}

}
