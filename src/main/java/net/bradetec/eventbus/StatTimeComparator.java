/*
 * Orders StatInfo objects by time, latest first; MomentStore keeps statInfos in this order and
 * binary-searches it with the same comparator. Equal times compare as 0.
 */
package net.bradetec.eventbus;

import java.util.Comparator;

import net.bradetec.model.StatInfo;

public class StatTimeComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		StatInfo o1 = (StatInfo) arg0;
		StatInfo o2 = (StatInfo) arg1;

		return compareTimes(o1, o2);
	}

	public int compareTimes(StatInfo o1, StatInfo o2) {
		int result = 0;
		if (o1.time < o2.time) {
			result = 1;
		} else if (o1.time > o2.time) {
			result = -1;
		}
		return result;
	}

}
