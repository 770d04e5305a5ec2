/*
 * Orders TrunxTag objects by mName ignoring case, so "apple" sorts before "Banana" and an empty
 * name before any other. A null tag on either side compares as equal.
 */
package net.bradetec.eventbus;

import java.util.Comparator;

import net.bradetec.model.TrunxTag;

public class TagNameComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		TrunxTag o1 = (TrunxTag) arg0;
		TrunxTag o2 = (TrunxTag) arg1;
		return compareNames(o1, o2);
	}

	public int compareNames(TrunxTag o1, TrunxTag o2) {
		int result = 0;
		if (o1 != null && o2 != null) {
			result = o1.mName.compareToIgnoreCase(o2.mName);
		}
		return result;
	}

}
