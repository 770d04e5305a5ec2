/*
 * Supplies the list-specific parts of a pull-to-refresh container: the scrolling child, a header
 * and a footer, and the checks for whether the list sits at its top or bottom edge. The edge
 * checks cast refreshableView to ListView, so they rely on createRefreshableView having returned
 * the list built in init. They work on a scroll model of three numbers: position, total range and
 * visible extent. These are measured in items, or in hundredths of an item when smooth scrollbars
 * are on, and canScrollInDirection compares them. Both edge checks return false while a refresh is
 * running.
 */
package net.bradetec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import net.bradetec.R;
import net.bradetec.ui.baseui.SingleTouchListView;

public class PullToRefreshListView extends PullToRefreshBase {
    
    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        // Returns whatever init builds, so overriding init changes the child the base class hosts.
        return init(context, attrs);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected ListView init(Context context, AttributeSet attrs) {
        // FrameLayout params with MATCH_PARENT in both directions make the list fill its
        // container.
        final ListView lv = new SingleTouchListView(context); 
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lv.setLayoutParams(lp);

        return lv;
    }

    @Override
    protected boolean isAtTop() {
        // Direction -1 asks whether the list can still move up; during a refresh this returns
        // false whatever the scroll state.
        return !canScrollInDirection((ListView) refreshableView, -1) && !isRefreshing();
    }

    @Override
    protected boolean isAtBottom() {
    	// Same rule as isAtTop, with direction 1 for the bottom edge.
    	return !canScrollInDirection((ListView) refreshableView, 1) && !isRefreshing();
	}
    
    /**
     * Computes the current scroll position of the list. With smooth
     * scrollbars the value is scaled by 100 per item.
     * 
     * @return The scroll position.
     */
    protected int getVisibleScrollPosition(ListView view) {
        int position = 0;
        int topChildIndex = view.getFirstVisiblePosition();
        int visibleItems = view.getChildCount();
        // With no laid-out children, or a negative first position, the position stays 0.
        if (topChildIndex >= 0 && visibleItems > 0) {
            if (view.isSmoothScrollbarEnabled()) {
                View firstChild = view.getChildAt(0);
                int pixelOffset = firstChild.getTop();
                int pixelsPerItem = firstChild.getHeight();
                if (pixelsPerItem > 0) {
                    // Example: first visible item 3, its top at -20 px, height 80 px, scrollY 0
                    // gives 300 - (-2000 / 80) = 300 + 25 = 325. The scrollY term adds any
                    // overscroll in the same hundredths scale, and the result is clamped at 0.
                    position = Math.max(topChildIndex * 100 - (pixelOffset * 100 / pixelsPerItem) + (int) (view.getScrollY() / (float) view.getHeight() * view.getCount() * 100), 0);
                }
            } else {
                int count = view.getCount();
                if (topChildIndex == 0) {
                    position = 0;
                } else if (topChildIndex + visibleItems == count) {
                    position = count;
                } else {
                    position = topChildIndex + (visibleItems / 2);
                }
                // Example: 50 items, first visible 10, 8 visible gives an interim 10 + 4 = 14,
                // then 10 + (14 / 50) * 8 = 12 after truncation; a first visible index of 0 always
                // yields 0.
                position = (int) (topChildIndex + (position / (float) count) * visibleItems);
            }
        }
        return position;
    }
    
    /**
     * Computes the total scroll range of the list, scaled the same way
     * as the scroll position.
     * 
     * @return The scroll range.
     */
    protected int getScrollRange(ListView view) {
        int value = 0;
        if (view.isSmoothScrollbarEnabled()) {
            // The range is 100 units per item, matching the scale of getVisibleScrollPosition.
            value = Math.max(view.getCount() * 100, 0);
            if (view.getScrollY() != 0) {
                // Any overscroll, in either direction, enlarges the range by its size in the same
                // scale.
                value += Math.abs((int) (view.getScrollY() / (float) view.getHeight() * view.getCount() * 100));
            }
        } else {
            value = view.getCount();
        }
        return value;
    }
    
    /**
     * Computes the extent of the visible part of the list, scaled the same
     * way as the scroll position.
     * 
     * @return The visible extent.
     */
    protected int getScrollOffset(ListView view) {
        int value = 0;
        int visibleItems = view.getChildCount();
        if (visibleItems > 0) {
            if (view.isSmoothScrollbarEnabled()) {
                // The extent starts at 100 per visible child, then drops by the hidden share of
                // the first and last child. Example: 5 children, first top -40 of 80 px (-50),
                // last bottom 820 in an 800 px list with 80 px children (-25) gives 425.
                value = visibleItems * 100;
                View firstChild = view.getChildAt(0);
                int top = firstChild.getTop();
                int childHeight = firstChild.getHeight();
                if (childHeight > 0) {
                    value += top * 100 / childHeight;
                }
                View lastChild = view.getChildAt(visibleItems - 1);
                int bottom = lastChild.getBottom();
                childHeight = lastChild.getHeight();
                if (childHeight > 0) {
                    value -= (bottom - view.getHeight()) * 100 / childHeight;
                }
            } else {
                // Without smooth scrollbars the extent is a fixed 1 item.
                value = 1;
            }
        }
        return value;
    }

    /**
     * Whether the specified AdapterView can scroll in the specified direction.
     * 
     * @param direction The direction to scroll: 1 for down, -1 for up.
     * @return <code>true</code> if the AdapterView can scroll, <code>false</code> otherwise.
     */
    public boolean canScrollInDirection(ListView view, int direction) {
        int position = getVisibleScrollPosition(view);
        // The range left to scroll is the total minus what is visible; 10 fully shown items out of
        // 10 give 1000 - 1000 = 0.
        int range = getScrollRange(view) - getScrollOffset(view);
        // A zero range means everything fits, so neither direction can scroll.
        if (range == 0) {
            return false;
        } else if (direction < 0) {
            return position > 0;
        } else {
            // Downward scrolling is possible until the position reaches the last unit of the
            // remaining range.
            return position < range - 1;
        }
    }
    
    @Override
    protected AbsPullToRefreshBounceView createHeaderView(final Context context, AttributeSet attrs) {
        // The header is a transparent bounce view at the timeline header height with the
        // pull-to-refresh image centred inside it.
        TimelinePullToRefreshBounceView revealView = new TimelinePullToRefreshBounceView(context);

        int height = getResources().getDimensionPixelSize(R.dimen.elem_timemline_header_height);
        
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        revealView.setLayoutParams(layoutParams);
        revealView.setBackgroundColor(0x00000000);
        
        ImageView iv = new ImageView(context);
        iv.setId(R.id.pull_to_refresh_image);
        
        iv.setImageResource(R.drawable.elem_pulltorefresh);
        
        FrameLayout.LayoutParams lp = 
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        revealView.addView(iv, lp); 
        return revealView;
    }
    
    @Override
    protected AbsPullToRefreshBounceView createFooterView(final Context context, AttributeSet attrs) {
        // The footer has the same height and transparent background as the header but holds no
        // image.
        TimelinePullToRefreshBounceView revealView = new TimelinePullToRefreshBounceView(context);

        int height = getResources().getDimensionPixelSize(R.dimen.elem_timemline_header_height);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        revealView.setLayoutParams(layoutParams);
        revealView.setBackgroundColor(0x00000000);

        return revealView;
    }
}
