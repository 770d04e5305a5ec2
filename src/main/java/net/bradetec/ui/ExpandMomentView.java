/*
 * Lays out child views as fixed-size squares in a grid of at most four columns, and sizes itself
 * from itemCount using the dimension resources for item size and spacing. onMeasure takes its
 * width and height from getWidthForCount and getHeightForCount. onLayout places child j at column
 * j % 4, with rows chosen by index range for the first twelve children.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import net.bradetec.R;
import net.bradetec.util.Logger;

public class ExpandMomentView extends ViewGroup {
	private int row;
	private int col;
	private float itemSize;
	private float spacing;
	private int itemCount;

	protected ExpandMomentView(Context context) {
		super(context);
	}

	/**
	 * Example: with an item size of 100 and spacing of 10, 6 items give 4*100 + 3*10 = 430, the
	 * same as any count of four or more; a count of 0 gives 0.
	 */
	public int getWidthForCount(int memoryHintCount) {
		if (memoryHintCount == 0)
			return 0;

		int spacing = getContext().getResources().getDimensionPixelOffset(
				R.dimen.elm_calendar_grid_item_spacing);
		int itemSize = getContext().getResources().getDimensionPixelOffset(
				R.dimen.elm_gird_event_item_size);

		// at most four items per row
		if (memoryHintCount >= 4)
			memoryHintCount = 4;

		return memoryHintCount*itemSize +(memoryHintCount -1)*spacing;
	}

	public int getHeightForCount(int memoryHintCount) {
		if (memoryHintCount == 0)
			return 0;
		int spacing = getContext().getResources().getDimensionPixelOffset(
				R.dimen.elm_calendar_grid_item_spacing);
		int itemSize = getContext().getResources().getDimensionPixelOffset(
				R.dimen.elm_gird_event_item_size);
		// Rounds up to whole rows: 6 items give 2 rows, so with an item size of 100 and spacing of
		// 10 the height is 2*100 + 10 = 210.
		int row = (memoryHintCount + 3) / 4;

		return (int)(row * itemSize+ (row-1)*spacing);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(getWidthForCount(itemCount),
				getHeightForCount(itemCount));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		Logger.info("expand", "onLayout: changed: " + changed + " l: " + l
				+ " t: " + t + " r: " + r + " b: " + b);
		
		// Sizes are reread on every layout, and getItemX and getItemY only see current values
		// after this runs.
		spacing = getContext().getResources().getDimensionPixelOffset(
				R.dimen.elm_calendar_grid_item_spacing);
		itemSize = getContext().getResources().getDimensionPixelOffset(
				R.dimen.elm_gird_event_item_size);
		int childCount = getChildCount();
		for (int j = 0; j < childCount; j++) {
			View child = getChildAt(j);
			
			int left = (int)getItemX(j);
			int top = (int)getItemY(j);
			
			Logger.info("expand", "onLayout child:  l: " + left
					+ " t: " + top + " r: " + (left + itemSize) + " b: " + (top + itemSize));
			child.layout(left, top,	(int)(left+itemSize), (int)(top+itemSize));

		}
	}

	public void setRow(int row) {
		this.row = row;

	}

	public void setCol(int col) {
		this.col = col;

	}
	
	private float getItemX(int id) {
		int t = id % 4;
		
		return t * (itemSize + spacing);
	}
	
	private float getItemY(int id) {
		// Indices 0 to 3 land on row 0, 4 to 7 on row 1 and 8 to 11 on row 2; with an item size of
		// 100 and spacing of 10, index 5 gets y = 110.
		if(id <=3) {
			return 0;
		} else if(id<=7) {
			return itemSize + spacing;
		} else if(id <=11) {
			return 2*(itemSize + spacing);
		} else {
			return 0;
		}
	}
}
