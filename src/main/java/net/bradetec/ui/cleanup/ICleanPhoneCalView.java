/*
 * View callbacks for scan progress and scan completion, each with a message and a percentage.
 */
package net.bradetec.ui.cleanup;

public interface ICleanPhoneCalView {
	public void updateCalculateProgress(String msg, int percentage);
	public void completeCalculateProcess(String msg, int percentage);
}
