/*
 * Declares a callback that delivers a single integer result.
 */
package net.bradetec.ui;

public interface IntCallback {
	public void onResult(int result);
}
