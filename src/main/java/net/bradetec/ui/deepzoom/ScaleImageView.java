/*
 * Shows one whole bitmap on the shared pan and zoom base, drawn with the base's scale and
 * vTranslate. With crop bounds set, limitBounds and minScale are replaced so that neither panning
 * nor zooming out can uncover the box. Long press is detected here: ACTION_DOWN posts message 1
 * after the long-press timeout, and a second pointer, a move past the touch slop, or up or cancel
 * removes it. Each new bitmap or crop box resets the base state, so the next draw fits the image
 * again.
 */
package net.bradetec.ui.deepzoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Zoomable whole bitmap (avatar cropping). With crop bounds set, the image always covers them.
 */
public class ScaleImageView extends ScaleViewBase {
	static final String TAG = ScaleImageView.class.getSimpleName();

	LoadListener loadListener;
	OnLongClickListener longClickListener;
	/**
	 * Pointer count from the last event seen: 1 on the first finger, the event's count when
	 * another finger goes down, 0 after up, cancel or a long press.
	 */
	int touchCount;
	private Bitmap bitmap;
	private Rect cropBounds;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float downX, downY;

	/**
	 * Handler callback for the view's long-press message. It acts only on what 1 with a long-click
	 * listener set.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// touchCount is zeroed before performLongClick. Every message is reported as handled.
			if (message.what == 1 && longClickListener != null) {
				touchCount = 0;
				// The override below only stores the listener, so it is set on View just for this
				// performLongClick and cleared straight after.
				ScaleImageView.super.setOnLongClickListener(longClickListener);
				performLongClick();
				ScaleImageView.super.setOnLongClickListener(null);
			}
			return true;
		}
	});

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** View coordinates of the box the image must keep covering. */
	public void setCropBounds(int left, int top, int right, int bottom) {
		// resetState lets the next draw recompute minScale and the fit against the new box.
		cropBounds = new Rect(left, top, right, bottom);
		resetState();
		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			this.bitmap = null;
			// With a zero size, initialiseIfReady never runs, so nothing is drawn until a new
			// bitmap arrives.
			sWidth = sHeight = 0;
			resetState();
			invalidate();
		} else {
			// A bitmap passed in directly is drawn as it is, so the rotation is 0.
			onImageLoaded(bitmap, bitmap.getWidth(), bitmap.getHeight(), 0);
		}
	}

	public void setImageResource(int resId) {
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
	}

	/** The bitmap is turned upright once, so drawing needs no rotation. */
	void onImageLoaded(Bitmap bmp, int width, int height, int rotation) {
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// sWidth and sHeight come from the rotated copy: a 400x300 bitmap rotated by 90
			// becomes 300x400. sOrientation is 0 so the base swaps nothing again.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		bitmap = bmp;
		sWidth = bmp.getWidth();
		sHeight = bmp.getHeight();
		sOrientation = 0;
		resetState();
		invalidate();
		if (loadListener != null) {
			loadListener.onReady();
		}
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		longClickListener = listener;
	}

	@Override
	Rect limitBounds() {
		return cropBounds != null ? cropBounds : super.limitBounds();
	}

	/** Zooming out stops where the image just covers the crop box. */
	@Override
	float minScale() {
		if (cropBounds == null) {
			return super.minScale();
		}
		// For example, a 300x300 box and a 600x400 image give max(0.5, 0.75) = 0.75, so the image
		// is 450x300 and covers the box.
		return Math.max(cropBounds.width() / (float) sWidth(), cropBounds.height() / (float) sHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchCount = 1;
			downX = event.getX();
			downY = event.getY();
			// If no later event removes it, the handler fires the long click after the system
			// long-press timeout.
			handler.sendEmptyMessageDelayed(1, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchCount = event.getPointerCount();
			handler.removeMessages(1);
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// The distance is measured from the down point on each axis, so a slow drag cancels
			// the press once it passes the slop.
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				handler.removeMessages(1);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchCount = 0;
			handler.removeMessages(1);
			break;
		}
		// The base always receives the event for pan, pinch and tap, whatever the long-press
		// handling did.
		return super.onTouchEvent(event);
	}

	@Override
	void drawImage(Canvas canvas, boolean ready) {
		if (ready && bitmap != null && !bitmap.isRecycled()) {
			canvas.save();
			// Translating before scaling matches view = source * scale + vTranslate, so the bitmap
			// is drawn at source origin 0,0.
			canvas.translate(vTranslate.x, vTranslate.y);
			canvas.scale(scale, scale);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			canvas.restore();
		}
	}
}
