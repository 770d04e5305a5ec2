/*
 * Arranges the fragment's events into grid rows of four, each row drawn by one EventRowView.
 * getCount and getEvent convert between row and column and the flat index used by
 * fragment.getItemAt for the fragment's current position. getView fills a new or recycled row
 * column by column and trims the cells left over from an earlier, longer row. Click handling and
 * check state both depend on fragment.mode: in mode 1 a cell toggles its event under
 * fragment.getLabel() in fragment.events, otherwise a click passes the event to
 * fragment.onEventSelected.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.bradetec.R;
import net.bradetec.model.MemEvent;
import net.bradetec.util.Logger;

class EventGridAdapter extends BaseAdapter {

    private Context context;
    private ColorDrawable blankDrawable;
    /**
     * The indicator bitmaps are decoded once here and shared by every cell this adapter binds.
     */
    private Bitmap echoBitmap;
    private Bitmap videoBitmap;

    final NewPaginEventsListFragment fragment;

    public EventGridAdapter(NewPaginEventsListFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
        echoBitmap = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.elm_echo_lg_white);
        videoBitmap = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.elm_video_lg_white);

        blankDrawable = new ColorDrawable(Color.TRANSPARENT);
    }

    @Override
    public int getCount() {


        int total = fragment.getItemColumns(fragment.position);

        // Rounds the item total up to whole rows. For example, 10 items give 10 / 4 = 2 plus 1 for
        // the remainder, so 3 rows, while 8 items give exactly 2.
        int count;

        // four events per row
        if (total % 4 != 0) {
            count = (total / 4) + 1;
        } else {
            count = (total / 4);
        }

        Logger.info("jdoe", "getCount: coutn: " + count);
        return count;
    }

    @Override
    public Object getItem(int position) {
        return fragment.getItemAt(fragment.position, position);
    }

    final MemEvent getEvent(int row, int col) {

        Logger.info("jdoe", "getItem: row: " + row + " index: " + col);

        // Maps row and column back to the flat index. Row 2, column 1 gives 9, and with 9 items
        // that index is past the end, so null is returned to mark an empty cell.
        int index = row * 4 + col;

        return (index >= fragment.getItemColumns(fragment.position))
                ? null
                : (MemEvent) getItem(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EventRowView rowView = null;

        // A recycled row keeps the cells it had before, so the loop below reuses, adds or trims
        // them to fit this row's events.
        if (convertView == null) {

            rowView = new EventRowView(fragment, fragment.getActivity());

        } else {

            rowView = (EventRowView) convertView;
        }

        for (int i = 0; i < 4; i++) {

            MemEvent event = getEvent(position, i);

            if (event == null) {

                // Stops at the first missing event and removes any cells left from a longer
                // recycled row. For 9 items, row 2 keeps only one cell.
                rowView.trimItemsFrom(i);
                break;
            } else {

                MdEventItem item = rowView.getItemAt(i);

                // A null cell means i equals the row's child count, because every earlier column
                // was either reused or appended. So addItem's append lands at position i.
                if (item == null) {

                    item = new MdEventItem(fragment.getActivity());
                    rowView.addItem(i, (MdEventItem) item);
                }


                item.setUploadingStatusImageViewState(event.getServerID());
                item.setTag(event);
                // The listener reads the event from the view's tag set just above, so it acts on
                // the event this cell was last bound to.
                item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MemEvent event = (MemEvent) v.getTag();

                        // In mode 1 a click flips the check mark and mirrors it in fragment.events
                        // under the current label, then refreshes the toolbar and the fragment.
                        if (fragment.mode == 1) {
                            MdEventItem item = (MdEventItem) v;
                            item.toggleChecked();
                            if (item.isChecked()) {
                                fragment.events.addToKey(fragment.getLabel(), event);
                            } else {
                                fragment.events.removeFromKey(fragment.getLabel(), event);
                            }
                            ((TrunxEventListActivity) fragment.getActivity()).updateToolBarState();
                            fragment.onPrepareRefresh();
                        } else {
                            fragment.onEventSelected(event);
                        }
                    }
                });

                // Types 0, 1 and 2 choose the blank, echo or video indicator.
                switch (event.getType()) {
                    case 0:
                        item.setindicator(blankDrawable);
                        break;
                    case 1:
                        item.setindicator(echoBitmap);
                        break;
                    case 2:
                        item.setindicator(videoBitmap);
                        break;
                }

                if (fragment.mode == 1) {

                    item.setSelectVisible(true);

                    // The check state is rebuilt from fragment.events on every bind, because a
                    // recycled cell may still show an earlier event's state.
                    if (fragment.events.containsForKey(fragment.getLabel(), event)) {
                        item.setChecked(true);
                    } else {
                        item.setChecked(false);
                    }

                } else {
                    item.setSelectVisible(false);
                }

                // The image is loaded through the fragment's eventCache into the cell's content
                // view.
                fragment.eventCache.loadImage(event, item.getContentImageView());
            }
        }

        return rowView;
    }
}
