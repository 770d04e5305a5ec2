/*
 * Stores an image view's scale, center and orientation as plain floats and ints, so the state can
 * be serialized without keeping a PointF.
 */
package net.bradetec.ui.deepzoom;

import android.graphics.PointF;

import java.io.Serializable;

import net.bradetec.util.Logger;

public class ImageState implements Serializable {
	
	private float scale;
	private float centerX;
	private float centerY;
	private float offsetX;
	private float offsetY;
	private int	 orientation;
	private int sourceWidth;
	
	public ImageState(float scale, PointF center, int orientation, int sourceWidth){
		this.scale = scale;
		this.centerX = center.x;
		this.centerY = center.y;
		this.orientation = orientation;
		this.sourceWidth = sourceWidth;
	}
	
	public float getScale() {
		return scale;
	}
	
	public PointF getCenter() {
		return new PointF(centerX, centerY);
	}
	
	/**
	 * Sets scale to sourceWidth divided by the new width, then divides the center and offsets by
	 * the scale change. Example: sourceWidth 4000, width 1000 and old scale 2 give scale 4 and a
	 * factor of 2, so center x 800 becomes 400. A zero width or scale leaves the state unchanged.
	 */
	public void updateRelativeTo(int width){
		if(width == 0 || scale == 0)
			return;
		
		float	oldScale = scale;
		scale =( sourceWidth  + 0.0f )/ width;
		float	adjust = scale / oldScale;
		Logger.info("deep", "updateStateRelativeTo NewScale: " + scale + " oldScale: " + oldScale + " newWidth: " + width + " width: " + sourceWidth);
		if(adjust != 0){
			centerX = centerX / adjust;
			centerY = centerY / adjust;
			offsetX  = offsetX / adjust;
			offsetY  = offsetY / adjust;
		}
	}
	
	public int getOrientation() {
		return orientation;
	}
}
