/*
 * Callbacks that receive loaded path lists and loaded clean-item lists, each delivered separately.
 */
package net.bradetec.core;

import java.util.ArrayList;

import net.bradetec.ui.cleanup.CleanItemInfo;

public interface CleanupListener {
    void onPathsLoaded(ArrayList<String> paths);
    void onCleanItemsLoaded(ArrayList<CleanItemInfo> infos);
}
