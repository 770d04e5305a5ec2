/*
 * Holds one grid row. It inflates a layout into itself, keeps that layout's LinearLayout
 * container, and lets the adapter append square cells, look them up by column and trim them from
 * the end.
 */
package net.bradetec.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.bradetec.R;

class EventRowView extends FrameLayout {

    private LinearLayout container;
    final NewPaginEventsListFragment fragment;

    public EventRowView(NewPaginEventsListFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;

        inflate(getContext(), R.layout.pagin_events_grid_item_layout, this);

        container = (LinearLayout) findViewById(R.id.container);
    }

    public void addItem(int order, MdEventItem itemView) {

        // Each cell is a square of fragment.columnWidth. Only cells after the first get
        // fragment.spacing as left margin, so gaps appear between cells and not before the first
        // one.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fragment.columnWidth, fragment.columnWidth);

        if (order > 0) {

            params.leftMargin = fragment.spacing;
        } else {

            params.leftMargin = 0;
        }

        container.addView(itemView, params);
    }

    public void trimItemsFrom(int offset) {

        int count = container.getChildCount();

        if (offset < count) {

            // Removes from the end back to offset, so the indices still to be removed don't shift.
            for (int i = count - 1; i >= offset; i--) {

                container.removeViewAt(i);
            }
        }
    }

    public MdEventItem getItemAt(int row) {

        if (row >= container.getChildCount()) {

            return null;
        } else {
            return (MdEventItem) container.getChildAt(row);
        }
    }
}
