/*
 * Declares a callback that receives a new index when it changes.
 */
package net.bradetec.ui;

interface IndexCallback {
	public void onIndexChanged(int index);
}
