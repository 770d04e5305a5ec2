package net.bradetec.ui.deepzoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Arrays;
import java.util.List;

/**
 * Pan, pinch and double-tap zoom shared by ScaleImageView and SubsamplingScaleImageView. Source
 * coordinates are those of the upright image; view = source * scale + vTranslate.
 */
abstract class ScaleViewBase extends View {
	/** 1 ease out, 2 ease in and out (quadratic). */
	static final List<Integer> EASING_TYPES = Arrays.asList(1, 2);

	float scale;
	final PointF vTranslate = new PointF();
	ScaleAnimation anim;
	/** Source size as decoded, and the rotation that makes it upright. */
	int sWidth, sHeight, sOrientation;
	float maxScale = 2f;
	private boolean initialised;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	ScaleViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (!isReady()) {
					return false;
				}
				float target = scale <= minScale() * 1.1f ? maxScale() : minScale();
				animateZoom(target, viewToSourceCoord(new PointF(e.getX(), e.getY())), new PointF(e.getX(), e.getY()));
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (!isReady() || scaleDetector.isInProgress()) {
					return false;
				}
				anim = null;
				float expectedX = vTranslate.x - dx;
				vTranslate.offset(-dx, -dy);
				fitToBounds(true);
				// At a horizontal edge a sideways drag goes back to the parent (e.g. a ViewPager).
				if (Math.abs(vTranslate.x - expectedX) > 0.5f && Math.abs(dx) > Math.abs(dy) && getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				onViewChanged(true);
				invalidate();
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (!isReady()) {
					return false;
				}
				anim = null;
				float newScale = limitedScale(scale * detector.getScaleFactor());
				float fx = detector.getFocusX(), fy = detector.getFocusY();
				vTranslate.set(fx - (fx - vTranslate.x) * newScale / scale, fy - (fy - vTranslate.y) * newScale / scale);
				scale = newScale;
				fitToBounds(true);
				onViewChanged(true);
				invalidate();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				onZoomFinished();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null && isReady()) {
			// Zoomed in, the view pans before the parent pages.
			getParent().requestDisallowInterceptTouchEvent(scale > minScale() * 1.01f);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	boolean isReady() {
		return initialised;
	}

	/** Upright width and height. */
	int sWidth() {
		return sOrientation == 90 || sOrientation == 270 ? sHeight : sWidth;
	}

	int sHeight() {
		return sOrientation == 90 || sOrientation == 270 ? sWidth : sHeight;
	}

	/** Padded view area; the image covers it or is centred in it. */
	Rect limitBounds() {
		return new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	}

	/** The whole image fits in the padded view. */
	float minScale() {
		Rect b = limitBounds();
		return Math.min(b.width() / (float) sWidth(), b.height() / (float) sHeight());
	}

	float maxScale() {
		return Math.max(maxScale, minScale());
	}

	float limitedScale(float targetScale) {
		return Math.min(maxScale(), Math.max(minScale(), targetScale));
	}

	/** Limits scale and translation; with center, an image smaller than the bounds is centred. */
	void fitToBounds(boolean center, ScaleCenter sat) {
		float s = limitedScale(sat.scale);
		Rect b = limitBounds();
		sat.center.x = fitAxis(sat.center.x, s * sWidth(), b.left, b.right, center);
		sat.center.y = fitAxis(sat.center.y, s * sHeight(), b.top, b.bottom, center);
		sat.scale = s;
	}

	private static float fitAxis(float t, float size, int start, int end, boolean center) {
		if (size >= end - start) {
			return Math.max(end - size, Math.min(start, t));
		}
		return center ? start + (end - start - size) / 2 : Math.max(start, Math.min(end - size, t));
	}

	void fitToBounds(boolean center) {
		ScaleCenter sat = new ScaleCenter(scale, vTranslate);
		fitToBounds(center, sat);
		scale = sat.scale;
	}

	/** The source point nearest to (sCenterX, sCenterY) that can be centred at this scale. */
	PointF limitedSCenter(float sCenterX, float sCenterY, float scale, PointF sTarget) {
		Rect b = limitBounds();
		ScaleCenter sat = new ScaleCenter(scale, new PointF(b.exactCenterX() - sCenterX * scale, b.exactCenterY() - sCenterY * scale));
		fitToBounds(true, sat);
		sTarget.set((b.exactCenterX() - sat.center.x) / scale, (b.exactCenterY() - sat.center.y) / scale);
		return sTarget;
	}

	PointF limitedSCenter(PointF sCenter, float scale) {
		return limitedSCenter(sCenter.x, sCenter.y, scale, new PointF());
	}

	/** Source point at the centre of the padded view. */
	public PointF getCenter() {
		Rect b = limitBounds();
		return viewToSourceCoord(new PointF(b.exactCenterX(), b.exactCenterY()));
	}

	public PointF sourceToViewCoord(PointF s) {
		return new PointF(s.x * scale + vTranslate.x, s.y * scale + vTranslate.y);
	}

	PointF viewToSourceCoord(PointF v) {
		return new PointF((v.x - vTranslate.x) / scale, (v.y - vTranslate.y) / scale);
	}

	/** Animates to targetScale, moving source point sFocus to view point vFocus. */
	private void animateZoom(float targetScale, PointF sFocus, PointF vFocus) {
		anim = new ScaleAnimation();
		anim.startScale = scale;
		anim.targetScale = limitedScale(targetScale);
		anim.startCenter = getCenter();
		anim.focusCenter = sFocus;
		anim.endCenter = sFocus;
		anim.sourceViewPoint = sourceToViewCoord(sFocus);
		anim.viewCenter = vFocus;
		invalidate();
	}

	static float ease(int type, long time, float from, float change, long duration) {
		float t = duration == 0 ? 1f : time / (float) duration;
		if (type == 1) {
			return from - change * t * (t - 2);
		}
		t *= 2;
		if (t < 1) {
			return from + change / 2 * t * t;
		}
		t -= 1;
		return from - change / 2 * (t * (t - 2) - 1);
	}

	/** Sets scale and centre once both the view and the image have a size. */
	private void initialiseIfReady() {
		if (initialised || sWidth == 0 || sHeight == 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		initialised = true;
		scale = limitedScale(initialScale());
		vTranslate.set(0, 0);
		fitToBounds(true);
		onReady();
	}

	/** Starting scale: the whole image, within the limits. */
	float initialScale() {
		Rect b = limitBounds();
		return Math.min(b.width() / (float) sWidth(), b.height() / (float) sHeight());
	}

	/** Forgets scale and position; the next draw fits the image again. */
	void resetState() {
		initialised = false;
		anim = null;
		scale = 0;
		vTranslate.set(0, 0);
	}

	/** Shows source point sCenter at the view centre with the given scale (limited). */
	void setScaleAndCenter(float newScale, PointF sCenter) {
		scale = limitedScale(newScale);
		PointF c = limitedSCenter(sCenter, scale);
		Rect b = limitBounds();
		vTranslate.set(b.exactCenterX() - c.x * scale, b.exactCenterY() - c.y * scale);
		onViewChanged(true);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initialised = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		initialiseIfReady();
		if (initialised && anim != null) {
			long elapsed = Math.min(anim.duration, System.currentTimeMillis() - anim.startTime);
			boolean finished = elapsed >= anim.duration;
			scale = ease(anim.easing, elapsed, anim.startScale, anim.targetScale - anim.startScale, anim.duration);
			float vx = ease(anim.easing, elapsed, anim.sourceViewPoint.x, anim.viewCenter.x - anim.sourceViewPoint.x, anim.duration);
			float vy = ease(anim.easing, elapsed, anim.sourceViewPoint.y, anim.viewCenter.y - anim.sourceViewPoint.y, anim.duration);
			vTranslate.set(vx - anim.focusCenter.x * scale, vy - anim.focusCenter.y * scale);
			fitToBounds(finished);
			onViewChanged(finished);
			if (finished) {
				anim = null;
				onZoomFinished();
			}
			invalidate();
		}
		drawImage(canvas, initialised);
	}

	/** Draws the image, or what stands for it while it is not ready. */
	abstract void drawImage(Canvas canvas, boolean ready);

	void onReady() {
	}

	/** Scale or position changed; settled is false during an animation. */
	void onViewChanged(boolean settled) {
	}

	/** A pinch or zoom animation ended. */
	void onZoomFinished() {
	}
}
