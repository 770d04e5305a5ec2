/*
 * View callbacks for delete progress and completion; deleteComplete follows a finished delete task
 * that was not stopped.
 */
package net.bradetec.ui.cleanup;

public interface ICleanPhoneDelView {
	public void updateDeleteProgress(String msg, int percentage);
	public void deleteComplete();
}
