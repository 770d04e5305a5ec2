/*
 * Lays out up to four ImageView children inside one square of itemWidth by itemHeight, using
 * rectangles computed in advance. setSize builds the rectangles in cells and then adds one grey
 * placeholder child per rectangle. onMeasure and onLayout pair child i with cells.get(i), so
 * setSize must come first. One cell fills the square, two sit side by side, three put one tall
 * column beside two stacked cells, and four form a two-by-two grid.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.ui.sharepix.ViewBounds;

public class MainTimelineLatticeView extends ViewGroup {

    private UnusedMarker itemClickListener;
    private UnusedMarkerAlt itemLongClickListener;

    private int size;
    private int itemWidth;
    private int itemHeight;
    private int smallCellWidth;
    private int smallCellHeight;

    private int spacing = 10;

    private ArrayList<ViewBounds> cells;

    public MainTimelineLatticeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions();
    }

    /**
     * Small cells take half of what is left after one gap. For example, with an item size of 200
     * and spacing of 10, (200 - 10) / 2 = 95, and 95 + 10 + 95 fills 200. With an odd remainder,
     * integer division leaves one pixel unused.
     */
    private void initDimensions() {
        itemWidth = getContext().getResources().getDimensionPixelSize(R.dimen.elm_gird_event_item_size);
        itemHeight = getContext().getResources().getDimensionPixelSize(R.dimen.elm_gird_event_item_size);
        spacing = getContext().getResources().getDimensionPixelSize(R.dimen.main_timeline_more_view_space);
        smallCellHeight = (itemWidth - spacing) / 2;
        smallCellWidth = (itemHeight - spacing) / 2;
    }

    public int getSize() {
        return size;
    }

    /**
     * Values above 4 become 4. Sizes 1 to 4 produce cells; the cells and children of an earlier
     * size are replaced.
     */
    public void setSize(int size) {
        // Old children are removed first so they are never paired with the new cells.
        removeAllViews();
        this.size = size;
        // Sizes of zero or less fall to the default case in createCells, which builds no cells,
        // and then no children are added.
        if (size > 4) {
            this.size = 4;
        }
        createCells(this.size);
        for (ViewBounds cell : cells) {

        }
        for (int i = 0; i < this.size; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // grey placeholder
            Drawable drawable = new ColorDrawable(Color.GRAY);
            imageView.setImageDrawable(drawable);

            ViewBounds cell = cells.get(i);
            imageView.setLayoutParams(new LayoutParams(cell.getWidth(), cell.getHeight()));
            // Children get ids 0 to size - 1, the same as their index in cells.
            imageView.setId(i);
            addView(imageView);
        }
    }

    public void setOnItemClickListener(UnusedMarker listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(UnusedMarkerAlt listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child i goes to cells.get(i). This holds because children are added only by setSize, one
        // per cell.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewBounds cell = cells.get(i);
            child.layout(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewBounds cell = cells.get(i);

            int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(cell.getWidth(), MeasureSpec.EXACTLY);
            int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(cell.getHeight(), MeasureSpec.EXACTLY);

            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        // The view's own size comes from computeWidth and computeHeight, which ignore size, so the
        // lattice is always one item square.
        int childHeightMeasureSpec =
            MeasureSpec.makeMeasureSpec(computeHeight(size), MeasureSpec.EXACTLY);
        int childWidthMeasureSpec =
            MeasureSpec.makeMeasureSpec(computeWidth(size), MeasureSpec.EXACTLY);

        setMeasuredDimension(childHeightMeasureSpec, childWidthMeasureSpec);
    }

    private int computeWidth(int size) {
        return itemWidth;
    }

    private int computeHeight(int size) {
        return itemHeight;
    }

    /**
     * Every origin is 0, and each call replaces the list, so cells from an earlier size never
     * remain.
     */
    private void createCells(int size) {
        int originX = 0;
        int originY = 0;
        cells = new ArrayList<ViewBounds>(size);
        switch (size) {
        case 4:
            layoutFourCells();
            break;
        case 3:
            layoutThreeCells(originX, originY);
            break;
        case 2:
            layoutTwoCells(originX, originY);
            break;
        case 1:
            cells.add(new ViewBounds(itemWidth, itemHeight, originX, originY));
            break;
        default:
            break;
        }
    }

    /**
     * Returns the small-cell width, the edge of one grid tile.
     */
    public int getCoverNormalWidth() {
        return smallCellWidth;
    }

    /**
     * The second column starts spacing pixels past the first one's right edge. With a right edge
     * of 95 and spacing of 10, it starts at 105.
     */
    private void layoutTwoCells(int originX, int originY) {
        ViewBounds first = new ViewBounds(smallCellWidth, itemWidth, originX, originY);
        cells.add(first);
        ViewBounds second = new ViewBounds(smallCellWidth, itemWidth, first.getRight() + spacing, originY);
        cells.add(second);
    }

    /**
     * The first cell fills the left column. The second and third stack in the right column, and
     * the third's top is the second's bottom plus spacing.
     */
    private void layoutThreeCells(int originX, int originY) {
        ViewBounds first = new ViewBounds(smallCellWidth, itemWidth, originX, originY);
        cells.add(first);
        ViewBounds second = new ViewBounds(smallCellWidth, smallCellHeight, first.getRight() + spacing, originY);
        cells.add(second);
        ViewBounds third =
            new ViewBounds(smallCellWidth, smallCellHeight, first.getRight() + spacing, second.getBottom() + spacing);
        cells.add(third);

    }

    /**
     * Cells are added top-left, top-right, bottom-right, bottom-left, and children take that
     * order.
     */
    private void layoutFourCells() {
        ViewBounds first = new ViewBounds(smallCellWidth, smallCellHeight, 0, 0);
        cells.add(first);
        ViewBounds second = new ViewBounds(smallCellWidth, smallCellHeight, first.getRight() + spacing, 0);
        cells.add(second);
        ViewBounds third =
            new ViewBounds(smallCellWidth, smallCellHeight, first.getRight() + spacing, second.getBottom() + spacing);
        cells.add(third);
        ViewBounds fourth = new ViewBounds(smallCellWidth, smallCellHeight, 0, first.getBottom() + spacing);
        cells.add(fourth);

    }

}
