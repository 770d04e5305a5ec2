/*
 * Draws the image drawable through a mask bitmap supplied by a subclass, so only pixels covered by
 * the mask's alpha stay visible. onDraw stretches the drawable to the view bounds inside an
 * offscreen layer and then composites the mask over it with DST_IN. The mask bitmap is reused
 * until it is recycled. If drawing throws, the exception is printed and the canvas is unwound to
 * the save count it had before drawing began.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class MaskedImageView extends ImageView
{
  /**
   * Built lazily by createMask on the first draw and rebuilt only when it is null or has been
   * recycled.
   */
  private Bitmap cachedMask;
  /**
   * DST_IN keeps the destination pixels scaled by the mask's alpha. Being static, one mode object
   * serves every instance.
   */
  private static final Xfermode maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
  private Paint maskPaint;

  public MaskedImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * Called from onDraw with no size arguments. The returned bitmap is drawn at the origin without
   * scaling, so its pixel size decides how much of the image stays visible.
   */
  public abstract Bitmap createMask();

  @Override
  protected void onDraw(Canvas canvas)
  {
    Drawable drawable = getDrawable();
    if (drawable == null)
      return;

    // Recorded before saveLayer so the catch block can pop a layer left open when an exception is
    // thrown between saveLayer and restoreToCount.
    int baseSaveCount = canvas.getSaveCount();
    try {
    	if (maskPaint==null) {
    	      maskPaint = new Paint();
    	      maskPaint.setFilterBitmap(false);
    	      maskPaint.setXfermode(maskXfermode);
    	}
    	
    	  // draw the image into its own layer, then keep only the pixels covered by the mask
    	  int saveCount = canvas.saveLayer(0.0F, 0.0F, getWidth(), getHeight(), null, 31);
	      drawable.setBounds(0, 0, getWidth(), getHeight());
	      drawable.draw(canvas);
	      if ((this.cachedMask == null) || (this.cachedMask.isRecycled()))
	        this.cachedMask = createMask();
	      // The mask must be drawn after the drawable and before the layer is restored, because
	      // DST_IN acts on what is already in the layer.
	      canvas.drawBitmap(this.cachedMask, 0.0F, 0.0F, maskPaint);
	      canvas.restoreToCount(saveCount);
   }
   catch (Exception e)
      {
        StringBuilder messageBuilder = new StringBuilder().append("Attempting to draw with recycled bitmap. View ID = ");
        System.out.println("localStringBuilder==" + messageBuilder + " " + e);
        canvas.restoreToCount(baseSaveCount);
    	  
      }
  }
 
}
