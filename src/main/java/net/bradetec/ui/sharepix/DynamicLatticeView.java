/*
 * Lays out up to nine placeholder image cells in a fixed-width grid whose arrangement depends on
 * the item count. initDimensions derives every cell size from two dimension resources and the
 * spacing. setSize builds the list of cell bounds for the count and adds one gray, center-cropped
 * ImageView per cell. onMeasure and onLayout then size and place child i from cell i, so children
 * and cells must match in number and order. Clicks and long clicks report the cell index to the
 * registered listeners.
 */
package net.bradetec.ui.sharepix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.bradetec.R;

/**
 * 动态风格网格布局。
 */
public class DynamicLatticeView extends ViewGroup {

	/**
	 * Gap in pixels between neighbouring cells, both across and down; it is static, so every
	 * instance shares it.
	 */
	private static int spacing = 10;

	/**
	 * Full height of the single-item cell and of the full-width bottom cell in the four-item
	 * layout.
	 */
	private int biggestCoverHeight;

	/**
	 * Total width of the view in every layout.
	 */
	private int itemWidth;

	private int coverHeight;

	private int coverNormalWidth;

	private int narrowWidth;

	private int halfCoverHeight;

	private int smallHeight;

	private int smallWidth;

	/**
	 * Both listeners may be null; the cell handlers check before calling them.
	 */
	OnMomentItemClickListener onItemClickListener;

	OnMomentItemLongClickListener onItemLongClickListener;

	/**
	 * Bounds of each cell in child order. setSize rebuilds this list, and it is null until setSize
	 * first runs.
	 */
	private ArrayList<ViewBounds> cells;

	private int size;

	public DynamicLatticeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDimensions();
	}

	public DynamicLatticeView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public DynamicLatticeView(Context context) {
		this(context, null);
	}

	/**
	 * The derived sizes let a wide cell, one gap and a narrow column fill the full width. Example:
	 * itemWidth 610 and biggestCoverHeight 400 give coverHeight 300, halfCoverHeight 145,
	 * coverNormalWidth 480, narrowWidth 120, smallHeight 67 and smallWidth 55, and 480 + 10 + 120
	 * = 610. Integer division can leave the row a pixel short: itemWidth 612 gives 481 + 10 + 120
	 * = 611.
	 */
	private void initDimensions() {
		biggestCoverHeight = getContext().getResources().getDimensionPixelSize(R.dimen.sharepix_room_biggest_cover_height);
		itemWidth = getContext().getResources().getDimensionPixelSize(R.dimen.sharepix_room_item_width);
		coverHeight = biggestCoverHeight * 3 / 4;
		halfCoverHeight = (coverHeight - spacing)/2;
		coverNormalWidth = (itemWidth - spacing)*4/5;
		narrowWidth = (itemWidth - spacing)/5;
		smallHeight = (halfCoverHeight - spacing)/2;
		smallWidth = (narrowWidth - spacing)/2;
		// Passes the wide cell's width to the shared CoverSizeManager instance.
		CoverSizeManager.getInstance().setWidthOffset(coverNormalWidth);
	}

	public int getSize() {
		return size;
	}

	/**
	 * 设置状态
	 *
	 * @param size 状态
	 */
	public void setSize(int size) {
		// Sizes above 9 are clamped to 9. A size of 0 builds no cells and adds no children. The
		// children of an earlier size are removed, so each cell keeps its own child.
		removeAllViews();
		this.size = size > 9 ? 9 : size;
		createLayout(this.size);
		for (ViewBounds cell : cells) {

		}

		for (int x = 0; x < this.size; x++) {
			ImageView frameLayout = new ImageView(getContext());
			frameLayout.setScaleType(ImageView.ScaleType.CENTER_CROP);
			frameLayout.setImageDrawable(new ColorDrawable(Color.GRAY));
			ViewBounds cell = cells.get(x);
			// The layout params take the cell's width and height, so each child is sized to its
			// own cell.
			frameLayout.setLayoutParams(new LayoutParams(cell.getWidth(),
					cell.getHeight()));
			// The id is the cell index; the click and long-click handlers pass it to the listeners
			// as the item position.
			frameLayout.setId(x);
			frameLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(DynamicLatticeView.this,
								v.getId());
					}
				}
			});
			frameLayout.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (onItemLongClickListener != null) {
						onItemLongClickListener.onItemLongClick(
								DynamicLatticeView.this,v.getId());
					}
					// A long press that was handled is consumed, so lifting the finger does not also
					// click the cell.
					return onItemLongClickListener != null;
				}
			});
			addView(frameLayout);
		}
	}

	/**
	 * 设置状态
	 *
	 * @param size 状态
	 */
	public void setItems(int size) {

		if (cells != null) {
			cells.clear();
		}
		setSize(size);

	}

	public void setOnItemClickListener(OnMomentItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setOnItemLongClickListener(OnMomentItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}

	public ViewBounds getCell(int cell) {

		// Returns null for an index past the last cell, or when no layout has been built yet.
		return cells != null && cell < cells.size() ? cells.get(cell) : null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child i is placed at the bounds of cell i. This lines up because setSize adds exactly
		// one child per cell, in cell order.
		int size = getChildCount();

		for (int i = 0; i < size; i++) {
			View child = getChildAt(i);
			ViewBounds cell = cells.get(i);
			child.layout(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			ViewBounds cell = cells.get(i);
			// Each child is measured to exactly its cell's size, whatever specs the parent
			// receives.
			child.measure(MeasureSpec.makeMeasureSpec(cell.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cell.getHeight(), MeasureSpec.EXACTLY));
		}

		// The view's own size ignores the incoming specs: its width is always itemWidth, and its
		// height comes from layoutHeight for the current size.
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(layoutWidth(size), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(layoutHeight(size), MeasureSpec.EXACTLY));

	}


	/**
	 * Returns the bottom edge of the tallest stack of cells for each count. With the example
	 * sizes, 1 item gives 400, 2 or 3 give 300, 4 give 400 + 10 + 300 = 710, and 5 to 9 give two
	 * rows of 300 * 2 + 10 = 610. A count of 0 gives a height of 1.
	 */
	private int layoutHeight(int newState) {
		int line = newState;
		int sizeheight = 1;
		switch (line) {
			case 2:
			case 3:
				sizeheight = coverHeight;
				break;
			case 4:
				sizeheight = biggestCoverHeight + spacing + coverHeight;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				sizeheight = coverHeight * 2 + spacing;
				break;
			case 1:
				sizeheight = biggestCoverHeight;
				break;

		}

		return sizeheight;
	}

	private int layoutWidth(int newState) {

		return itemWidth;
	}


	/**
	 * Every layout of two or more items starts with a wide cover cell at the top left. A count
	 * with no case, such as 0, leaves the list empty.
	 */
	private void createLayout(int state) {
		cells = new ArrayList<>(state);
		switch (state) {
			case 1:
				ViewBounds cell1 = new ViewBounds(itemWidth,
						biggestCoverHeight, 0, 0);
				cells.add(cell1);
				break;
			case 2:
				addTwoCells(0, 0);
				break;
			case 3:
				addThreeCells(0, 0);
				break;
			case 4:
				addFourCells();
				break;
			case 5:
				addFiveCells();
				break;
			case 6:
				addSixCells();
				break;
			case 7:
				addSevenCells();
				break;
			case 8:
				addEightCells();
				break;
			case 9:
				addNineCells();
				break;
		}
	}

	public int getCoverNormalWidth() {
		return coverNormalWidth;
	}

	/**
	 * Places a wide cover cell at the given corner and a narrow, full-height cell to its right;
	 * this row is reused as the second row of the five-item layout.
	 */
	private void addTwoCells(int left, int top) {
		ViewBounds cell1 = new ViewBounds(coverNormalWidth,
				coverHeight, left, top);
		cells.add(cell1);

		ViewBounds cell2 = new ViewBounds(narrowWidth,
				coverHeight, cell1.getRight() + spacing, top);
		cells.add(cell2);

	}

	/**
	 * Builds the same row as addTwoCells, but splits the narrow column into two half-height cells
	 * stacked one above the other; this row is reused as the second row of the six-item layout.
	 */
	private void addThreeCells(int left, int top) {
		ViewBounds cell1 = new ViewBounds(coverNormalWidth,
				coverHeight, left, top);
		cells.add(cell1);
		ViewBounds cell2 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, top);
		cells.add(cell2);

		ViewBounds cell3 = new ViewBounds(narrowWidth, halfCoverHeight,
				cell1.getRight() + spacing, cell2.getBottom() + spacing);
		cells.add(cell3);


	}

	/**
	 * The first row matches addThreeCells; below it sits one full-width cell of the single-item
	 * height.
	 */
	private void addFourCells() {

		ViewBounds cell1 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, 0);
		cells.add(cell1);

		ViewBounds cell2 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, 0);
		cells.add(cell2);

		ViewBounds cell3 = new ViewBounds(narrowWidth, halfCoverHeight,
				cell1.getRight() + spacing, cell2.getBottom() + spacing);
		cells.add(cell3);

		ViewBounds cell4 = new ViewBounds(itemWidth,
				biggestCoverHeight, 0, cell1.getBottom() + spacing);
		cells.add(cell4);

	}

	private void addFiveCells() {
		ViewBounds cell1 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, 0);
		cells.add(cell1);

		ViewBounds cell2 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, 0);
		cells.add(cell2);

		ViewBounds cell3 = new ViewBounds(narrowWidth, halfCoverHeight,
				cell1.getRight() + spacing, cell2.getBottom() + spacing);
		cells.add(cell3);

		addTwoCells(0, cell1.getBottom() + spacing);


	}

	private void addSixCells() {
		ViewBounds cell1 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, 0);
		cells.add(cell1);

		ViewBounds cell2 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, 0);
		cells.add(cell2);

		ViewBounds cell3 = new ViewBounds(narrowWidth, halfCoverHeight,
				cell1.getRight() + spacing, cell2.getBottom() + spacing);
		cells.add(cell3);

		addThreeCells(0, cell1.getBottom() + spacing);


	}

	/**
	 * The second row repeats the wide cell. Its narrow column holds two small-width cells side by
	 * side on top and one narrow cell underneath, each half a cover high.
	 */
	private void addSevenCells() {
		ViewBounds cell1 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, 0);
		cells.add(cell1);

		ViewBounds cell2 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, 0);
		cells.add(cell2);

		ViewBounds cell3 = new ViewBounds(narrowWidth, halfCoverHeight,
				cell1.getRight() + spacing, cell2.getBottom() + spacing);
		cells.add(cell3);


		ViewBounds cell4 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, cell1.getBottom() + spacing);
		cells.add(cell4);


		ViewBounds cell5;
		ViewBounds cell6;
		ViewBounds cell7;

		cell5 = new ViewBounds(smallWidth,
				halfCoverHeight, cell1.getRight() + spacing, cell1.getBottom() + spacing);

		cells.add(cell5);
		cell6 = new ViewBounds(smallWidth,
				halfCoverHeight, cell5.getRight() + spacing, cell1.getBottom() + spacing);
		cells.add(cell6);
		cell7 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, cell6.getBottom() + spacing);
		cells.add(cell7);


	}

	/**
	 * The second row's narrow column holds a two-by-two block of small-width cells, each half a
	 * cover high.
	 */
	private void addEightCells() {
		ViewBounds cell1 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, 0);
		cells.add(cell1);

		ViewBounds cell2 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, 0);
		cells.add(cell2);

		ViewBounds cell3 = new ViewBounds(narrowWidth, halfCoverHeight,
				cell1.getRight() + spacing, cell2.getBottom() + spacing);
		cells.add(cell3);


		ViewBounds cell4 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, cell1.getBottom() + spacing);
		cells.add(cell4);


		ViewBounds cell5;
		ViewBounds cell6;
		ViewBounds cell7;
		ViewBounds cell8;

		cell5 = new ViewBounds(smallWidth,
				halfCoverHeight, cell1.getRight() + spacing, cell1.getBottom() + spacing);

		cells.add(cell5);
		cell6 = new ViewBounds(smallWidth,
				halfCoverHeight, cell5.getRight() + spacing, cell1.getBottom() + spacing);
		cells.add(cell6);
		cell7 = new ViewBounds(smallWidth,
				halfCoverHeight, cell1.getRight() + spacing, cell5.getBottom() + spacing);

		cells.add(cell7);

		cell8 = new ViewBounds(smallWidth, halfCoverHeight, cell7.getRight() + spacing, cell6.getBottom() + spacing);
		cells.add(cell8);

	}

	/**
	 * The second row's narrow column holds one narrow, half-cover-high cell on top and a
	 * two-by-two block of small cells beneath it; with the example sizes each small cell is 55 by
	 * 67.
	 */
	private void addNineCells() {
		ViewBounds cell1 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, 0);
		cells.add(cell1);

		ViewBounds cell2 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, 0);
		cells.add(cell2);

		ViewBounds cell3 = new ViewBounds(narrowWidth, halfCoverHeight,
				cell1.getRight() + spacing, cell2.getBottom() + spacing);
		cells.add(cell3);


		ViewBounds cell4 = new ViewBounds(coverNormalWidth,
				coverHeight, 0, cell1.getBottom() + spacing);
		cells.add(cell4);


		ViewBounds cell5;
		ViewBounds cell6;
		ViewBounds cell7;
		ViewBounds cell8;
		ViewBounds cell9;
		cell5 = new ViewBounds(narrowWidth,
				halfCoverHeight, cell1.getRight() + spacing, cell1.getBottom() + spacing);
		cells.add(cell5);

		cell6 = new ViewBounds(smallWidth, smallHeight, cell1.getRight() + spacing, cell5.getBottom() + spacing);
		cells.add(cell6);

		cell7 = new ViewBounds(smallWidth, smallHeight, cell6.getRight() + spacing, cell5.getBottom() + spacing);
		cells.add(cell7);

		cell8 = new ViewBounds(smallWidth, smallHeight, cell1.getRight() + spacing, cell6.getBottom() + spacing);
		cells.add(cell8);

		cell9 = new ViewBounds(smallWidth, smallHeight, cell8.getRight() + spacing, cell6.getBottom() + spacing);
		cells.add(cell9);


	}

}
