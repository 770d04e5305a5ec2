/*
 * Draws a translucent dark fill over the whole view except inside the holes collected in maskPath,
 * then outlines each hole with a thin anti-aliased stroke in the same color. Holes only accumulate
 * through addRoundHole and addCircleHole, and nothing here invalidates the view, so new holes
 * appear at its next redraw.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class MaskWithHoleView extends View {

    private Path maskPath;
    private int color;
    private Paint paint;

    public MaskWithHoleView(Context context) {
        super(context);
        initMask();
    }

    public MaskWithHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMask();
    }

    public MaskWithHoleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMask();
    }

    private void initMask() {
        maskPath = new Path();
        color = 0xAC000000; // semi-transparent black
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.15f);
        // Sample holes appear only in the layout editor preview.
        if (isInEditMode()) {
            // add dummy holes only in EditMode:
            addCircleHole(50, 50, 180);
            addRoundHole(30, 300, 150, 360, 20);
        }
    }

    public void addRoundHole(int left, int top, int right, int bottom, float radius) {
        maskPath.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
    }

    public void addCircleHole(int centerX, int centerY, int radius) {
        maskPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // DIFFERENCE clipping leaves the holes out of drawColor. restore() removes the clip before
        // the outline is drawn, so the stroke is not clipped away.
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
        canvas.drawColor(color);
        canvas.restore();
        canvas.drawPath(maskPath, paint);
    }
}
