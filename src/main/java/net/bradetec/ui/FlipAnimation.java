/*
 * Rotates a FlipImageView 180 degrees about its center on the axes the owner enables, while
 * pushing it along z. When the second half starts, it swaps in the drawable given to setDrawable
 * and calls the owner's flipListener. setDrawable should precede each run, since it also clears
 * the flipped flag that limits the swap to once per run.
 */
package net.bradetec.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.Transformation;

//实现翻转动画效果
public class FlipAnimation extends Animation {
	private Camera camera;
	final FlipImageView owner;
	private float centerX;
	private float centerY;
	private boolean flipped;
	private Drawable drawable;

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
		this.flipped = false;
	}

	public FlipAnimation(FlipImageView owner) {
		super();
		this.owner = owner;
		this.setFillAfter(true);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
		// Integer division: a width of 101 gives a center of 50.
		this.centerX = width / 2;
		this.centerY = height / 2;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		double pi = Math.PI;
		double radian = pi * interpolatedTime;//弧度
		// This works out to 180 times interpolatedTime; 0.25 gives 45 degrees.
		float degree = (float) (180 * radian / pi);
		if (owner.reversed) {
			degree = -degree;
		}
		// From halfway the angle shifts by 180 so the new face is not drawn mirrored: unreversed,
		// 0.75 gives 135, which becomes -45 and reaches 0 at the end.
		if (interpolatedTime >= 0.5f) {
			if (owner.reversed) {
				degree += 180;
			} else {
				degree -= 180;
			}
			if (!flipped) {
				owner.setImageDrawable(drawable);
				flipped = true;
				if (owner.flipListener != null) {
					owner.flipListener.onFlipMiddle(owner);
				}
			}
		}
		final Matrix matrix = t.getMatrix();
		camera.save();
		// The z offset is sin(radian) times 150: 0 at start and end, 150 at halfway.
		camera.translate(0, 0, (float) (Math.sin(radian) * 150));
		camera.rotateX(owner.flipX ? degree : 0);
		camera.rotateY(owner.flipY ? degree : 0);
		camera.rotateZ(owner.flipZ ? degree : 0);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the pivot to the origin before the rotation and back after makes the view turn
		// about its center.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
