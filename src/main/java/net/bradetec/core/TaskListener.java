/*
 * Callback given an ImportTask and an isTerminate flag when the task finishes.
 */
package net.bradetec.core;

public interface TaskListener {

	void notifyFinished(boolean isTerminate, ImportTask task);

}
