/*
 * Receives a newly loaded or null share target list from a load.
 */
package net.bradetec.core;

import java.util.ArrayList;

public interface ShareTargetListener {
	void onTargetsLoaded(ArrayList<ShareTarget> targets);
}
