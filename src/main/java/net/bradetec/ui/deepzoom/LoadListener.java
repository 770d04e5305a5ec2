/*
 * Load outcome callbacks; BitmapLoadTask calls onLoadError with the decode exception.
 */
package net.bradetec.ui.deepzoom;

public interface LoadListener {
	
	public void onLoadError(Exception e);
	
	public void onReady();

}
