/*
 * Declares a callback that signals completion without any result.
 */
package net.bradetec.ui;

public interface VoidCallback {
	public void onDone();
}
