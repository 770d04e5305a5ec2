/*
 * Single callback that receives an updated TotalStatInfo aggregate.
 */
package net.bradetec.core;

import net.bradetec.model.TotalStatInfo;

public interface StatListener {
	void onTotalStatUpdated(TotalStatInfo info);
}
