/*
 * Shared holder of timeline grid metrics: the gap width, and the item size that fits four items
 * and five gaps across the screen. Either update method recomputes them, one from an Activity and
 * one from the Application's default display. Until one of them runs, the field defaults are
 * returned.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import net.bradetec.R;
import net.bradetec.util.DateFormatter;

public class GridSizeCalculator {
	
	private float gridSpace = 12;
	private int screenSize;
	private float itemSize = 255;
	
	private static GridSizeCalculator instance;
	
	/**
	 * Lazily creates the single instance on the first call.
	 */
	public static GridSizeCalculator getInstance() {
		if (instance == null)
			instance = new GridSizeCalculator();
		return instance;
	}
	
	public int getItemSize() {
		return (int) itemSize;
	}
	
	public int getGridSpace() {
		return (int) gridSpace;
	}
	
	public void updateFromActivity(Activity activity) {
		gridSpace = activity.getResources().getDimension(R.dimen.main_timeline_grid_space);
		screenSize = DateFormatter.getScreenSize(activity);
		// For example, screenSize 1080 and gridSpace 12 give (1080 − 60) / 4 = 255.
		itemSize = (int) ((screenSize - 5 * gridSpace) / 4);
	}
	
	public void updateFromApplication(Application application) {
		try {
			WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			int screenWidth = point.x;
			int screenHeight = point.y;
			// The shorter display side is used, so the result is the same in either orientation.
			screenSize = screenHeight > screenWidth ? screenWidth : screenHeight;
			gridSpace = application.getResources().getDimension(R.dimen.main_timeline_grid_space);
			itemSize = (int) ((screenSize - 5 * gridSpace) / 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
