/*
 * Declares a single callback signalling that an operation has finished.
 */
package net.bradetec.ui;

interface CompletionListener {
	public void onDone();
}
