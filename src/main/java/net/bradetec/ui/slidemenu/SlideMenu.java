/*
 * Places a full-width content child over a left and a right menu and slides the content sideways
 * by an offset so that one menu shows through. Touch handling starts a drag once a horizontal move
 * passes the slop and feeds finger deltas into setOffset. On release it picks an end point with
 * settleTarget, and scrollContentTo jumps or animates there. computeScroll steps the Scroller each
 * frame until settle records the final state. setOffset is the only method that moves the content;
 * it clamps to the menu widths, toggles menu visibility and reports progress to the callback.
 */
package net.bradetec.ui.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Content that slides sideways over a primary (left) and a secondary (right) menu. Children take
 * their role from LayoutParams: 0 content, 1 primary menu, 2 secondary menu. States: 1 closed,
 * 2 left menu open, 4 right menu open, 8 dragging, 16 settling.
 */
public class SlideMenu extends ViewGroup {
	/**
	 * Although the values are distinct bits, the state field always holds exactly one of them and
	 * is compared with ==; the callback receives these same numbers.
	 */
	private static final int STATE_CLOSE = 1, STATE_OPEN_LEFT = 2, STATE_OPEN_RIGHT = 4, STATE_DRAG = 8, STATE_SCROLL = 16;
	private static final int ROLE_CONTENT = 0, ROLE_PRIMARY_MENU = 1, ROLE_SECONDARY_MENU = 2;
	/**
	 * Upper bound, in milliseconds, for an animated slide; it also scales the duration formula in
	 * scrollContentTo.
	 */
	private static final int MAX_DURATION = 400;

	/**
	 * Set in addView by the child's role and cleared in onViewRemoved; a later child with the same
	 * role replaces the reference.
	 */
	private View content, primaryMenu, secondaryMenu;
	// x offset of the content: > 0 shows the primary menu, < 0 the secondary one.
	private int offset;
	private int state = STATE_CLOSE;
	private SlideMenuCallback callback;
	private final Scroller scroller;
	/**
	 * The fling threshold is four times the system minimum, so only a clearly fast swipe overrides
	 * the half-way rule in settleTarget.
	 */
	private final int touchSlop, minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX, downY, lastX;
	/**
	 * dragging means this view owns the current gesture; moved means the finger went past the slop
	 * from the down point; tapToClose means the gesture began on the content while a menu was
	 * open.
	 */
	private boolean dragging, moved, tapToClose;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
		// Makes the framework ask getChildDrawingOrder, which puts the content last so it covers
		// the menus.
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnSlideStateChangeListener(SlideMenuCallback callback) {
		this.callback = callback;
	}

	public boolean isOpen() {
		return state == STATE_OPEN_LEFT || state == STATE_OPEN_RIGHT;
	}

	/** slideLeft moves the content left and shows the secondary menu; a missing menu is not opened. */
	public void open(boolean slideLeft, boolean animated) {
		View menu = slideLeft ? secondaryMenu : primaryMenu;
		if (menu != null) {
			// Opening the right-hand menu needs a negative offset of that menu's full width; the
			// left one needs a positive offset.
			scrollContentTo(slideLeft ? -menu.getMeasuredWidth() : menu.getMeasuredWidth(), animated);
		}
	}

	public void close(boolean animated) {
		scrollContentTo(0, animated);
	}

	private void scrollContentTo(int target, boolean animated) {
		// Stops any running animation so computeScroll cannot keep moving the content toward an
		// old target.
		scroller.abortAnimation();
		if (animated && target != offset) {
			// The width is at least 1 so that the division below cannot fail when no menu has been
			// measured.
			int width = Math.max(1, Math.max(menuWidth(primaryMenu), menuWidth(secondaryMenu)));
			// With 300-px menus, a 150-px move takes 150*400/300+100 = 300 ms; any move of 225 px
			// or more reaches the 400 ms cap.
			int duration = Math.min(MAX_DURATION, Math.abs(target - offset) * MAX_DURATION / width + 100);
			scroller.startScroll(offset, 0, target - offset, 0, duration);
			setState(STATE_SCROLL);
			postInvalidateOnAnimation();
		} else {
			setOffset(target);
			settle();
		}
	}

	@Override
	public void computeScroll() {
		// Only an animation moves the content here, so a drag in progress is never overwritten by
		// a stale Scroller position.
		if (state != STATE_SCROLL) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			setOffset(scroller.getCurrX());
			postInvalidateOnAnimation();
		} else {
			// The Scroller has finished, so the state is derived from where the content ended up.
			settle();
		}
	}

	private void settle() {
		setState(offset == 0 ? STATE_CLOSE : offset > 0 ? STATE_OPEN_LEFT : STATE_OPEN_RIGHT);
	}

	private void setState(int newState) {
		// Listeners hear each state once, e.g. STATE_DRAG once per gesture, however many moves
		// follow.
		if (state != newState) {
			state = newState;
			if (callback != null) {
				callback.onStateChanged(newState);
			}
		}
	}

	private static int menuWidth(View menu) {
		return menu == null ? 0 : menu.getMeasuredWidth();
	}

	private void setOffset(int value) {
		// Clamps to [-secondary width, primary width]; with a 300-px primary and no secondary, 350
		// becomes 300 and -20 becomes 0, so a side without a menu never opens.
		value = Math.max(-menuWidth(secondaryMenu), Math.min(menuWidth(primaryMenu), value));
		if (value == offset) {
			return;
		}
		if (content != null) {
			// Shifts the laid-out content by the difference; onLayout also places it at offset, so
			// the two stay in step.
			content.offsetLeftAndRight(value - offset);
		}
		offset = value;
		if (primaryMenu != null) {
			// Only the menu on the exposed side is visible; both are hidden at offset 0.
			primaryMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		}
		if (secondaryMenu != null) {
			secondaryMenu.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
		}
		invalidate();
		if (callback != null) {
			// Reports a fraction between -1 and 1: offset 150 with a 300-px primary gives 0.5, and
			// -75 with a 300-px secondary gives -0.25; a zero width gives 0.
			int width = offset > 0 ? menuWidth(primaryMenu) : menuWidth(secondaryMenu);
			callback.onOffsetChanged(width == 0 ? 0 : (float) offset / width);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (!checkLayoutParams(params)) {
			// Params of another class become content params, so the cast below always succeeds.
			params = generateLayoutParams(params);
		}
		switch (((LayoutParams) params).role) {
		case ROLE_PRIMARY_MENU:
			primaryMenu = child;
			// A menu added while the content is already shifted gets the same visibility setOffset
			// would give it.
			child.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
			break;
		case ROLE_SECONDARY_MENU:
			secondaryMenu = child;
			child.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
			break;
		default:
			content = child;
			break;
		}
		super.addView(child, index, params);
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		// Clearing the reference keeps layout, drawing order and touch handling from using a
		// removed child.
		if (child == content) {
			content = null;
		} else if (child == primaryMenu) {
			primaryMenu = null;
		} else if (child == secondaryMenu) {
			secondaryMenu = null;
		}
	}

	// The content is drawn (and touched) above the menus.
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// With three children and the content at index 0, draw slots 0, 1 and 2 map to children 1,
		// 2 and 0, so the content is drawn last.
		int contentIndex = content == null ? -1 : indexOfChild(content);
		if (contentIndex < 0) {
			return i;
		}
		if (i == childCount - 1) {
			return contentIndex;
		}
		return i >= contentIndex ? i + 1 : i;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// Takes the full size of both specs whatever their mode, and children are measured against
		// those same specs.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		if (primaryMenu != null) {
			primaryMenu.layout(0, 0, primaryMenu.getMeasuredWidth(), height);
		}
		if (secondaryMenu != null) {
			secondaryMenu.layout(width - secondaryMenu.getMeasuredWidth(), 0, width, height);
		}
		if (content != null) {
			// The content spans the whole width starting at offset, so a relayout keeps the
			// current slide position.
			content.layout(offset, 0, offset + width, height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Velocity is tracked here too, because the events before an intercept only pass through
		// this method.
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = moved = false;
			// A touch on the content of an open menu belongs to the menu: drag it, or tap to close.
			tapToClose = isOpen() && content != null && downX >= content.getLeft() && downX < content.getRight();
			// A down during an animation catches the content mid-flight; returning true then takes
			// the gesture from the children.
			if (state == STATE_SCROLL || tapToClose) {
				scroller.abortAnimation();
				startDrag();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		// Reached when no child consumed the down; returning true keeps the rest of the gesture
		// coming here.
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				checkDragStart(ev);
			}
			if (dragging) {
				// moved compares against the down point, not the last event, so small jitter still
				// counts as a tap.
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					moved = true;
				}
				// Applies the change since the previous event, rounded to whole pixels; setOffset
				// clamps the result.
				setOffset(offset + Math.round(ev.getX() - lastX));
				lastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				if (tapToClose && !moved) {
					scrollContentTo(0, true);
				} else {
					// Velocity in pixels per second; a positive x velocity means the finger moved
					// right.
					velocityTracker.computeCurrentVelocity(1000);
					scrollContentTo(settleTarget(velocityTracker.getXVelocity()), true);
				}
			}
			dragging = false;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			return true;
		}
		return true;
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void startDrag() {
		dragging = true;
		setState(STATE_DRAG);
	}

	private void checkDragStart(MotionEvent ev) {
		float dx = ev.getX() - downX, dy = ev.getY() - downY;
		// The move must pass the slop and be more horizontal than vertical; dx 20 with dy 30 does
		// not start a drag.
		if (dragging || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return;
		}
		boolean towardPrimary = dx > 0;
		// A rightward drag may also close an open right menu (offset < 0) even when no left menu
		// exists, and the same holds in reverse.
		boolean allowed = towardPrimary ? (offset < 0 || primaryMenu != null) : (offset > 0 || secondaryMenu != null);
		int direction = towardPrimary ? 1 : -1;
		// While closed, horizontally scrollable children under the finger keep the gesture.
		if (allowed && !(offset == 0 && content != null
				&& canChildScroll(content, direction, (int) downX - content.getLeft(), (int) downY - content.getTop()))) {
			lastX = ev.getX();
			startDrag();
			// Keeps ancestors from intercepting the rest of this gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private boolean canChildScroll(View v, int direction, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			// Walks children from last to first and recurses only into visible ones that contain
			// the point, so nested scrollers under the finger are found before v itself is
			// checked.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				// Converts the point into the child's coordinates, including this group's own
				// scroll.
				int cx = x + v.getScrollX() - child.getLeft(), cy = y + v.getScrollY() - child.getTop();
				if (child.getVisibility() == VISIBLE && cx >= 0 && cx < child.getWidth() && cy >= 0
						&& cy < child.getHeight() && canChildScroll(child, direction, cx, cy)) {
					return true;
				}
			}
		}
		return ScrollCheckers.canScroll(v, direction);
	}

	private int settleTarget(float velocity) {
		int primary = menuWidth(primaryMenu), secondary = menuWidth(secondaryMenu);
		// A fast rightward fling closes an open right menu or else opens the left one; a leftward
		// fling does the mirror image.
		if (Math.abs(velocity) > minFlingVelocity) {
			if (velocity > 0) {
				return offset < 0 ? 0 : primary;
			}
			return offset > 0 ? 0 : -secondary;
		}
		if (offset > 0) {
			// Past half the menu width it opens, otherwise it closes: with a 300-px primary, 160
			// opens and 140 closes.
			return offset > primary / 2 ? primary : 0;
		}
		return -offset > secondary / 2 ? -secondary : 0;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, ROLE_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// The role is never read from the attributes, so these params start as content; only the
		// three-argument constructor sets another role.
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, ROLE_CONTENT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** 0 content, 1 primary (left) menu, 2 secondary (right) menu. */
		public int role;

		public LayoutParams(int width, int height, int role) {
			super(width, height);
			this.role = role;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			role = ROLE_CONTENT;
		}
	}
}
