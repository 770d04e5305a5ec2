/*
 * Binds one square MdEventItem per cell for PaginateEventsListFragment, counting
 * fragment.totalCount cells. getView asks the fragment for the event at each position. A present
 * event gets geocoding, upload status, a type indicator, a check state from eventRepository in
 * mode 1, and its image from imageCache. A null event gets a placeholder image instead.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import net.bradetec.R;
import net.bradetec.model.MemEvent;
import net.bradetec.util.LocationResolver;

class PaginatedEventsAdapter extends BaseAdapter {

    private AbsListView.LayoutParams itemParams;
    private Context context;
    private Bitmap echoBitmap;
    private Bitmap videoBitmap;
    private ColorDrawable blankDrawable;
    final PaginateEventsListFragment fragment;

    public PaginatedEventsAdapter(PaginateEventsListFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
        // All cells share one square size from GridSizeCalculator. It is applied only when a view
        // is first created, because recycled views keep their layout params.
        int itemSize = GridSizeCalculator.getInstance().getItemSize();
        this.itemParams = new AbsListView.LayoutParams(itemSize, itemSize);
        echoBitmap = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.elm_echo_lg_white);
        videoBitmap = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.elm_video_lg_white);
        blankDrawable = new ColorDrawable(Color.TRANSPARENT);
    }

    @Override
    public int getCount() {
        return fragment.totalCount;
    }

    @Override
    public Object getItem(int position) {
        return fragment.getEventAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // When getEventAt gives null, the else branch below draws a placeholder for this position.
        MemEvent event = (MemEvent) getItem(position);

        MdEventItem itemView = null;

        if (convertView == null) {

            itemView = new MdEventItem(fragment.getActivity());
            itemView.setLayoutParams(itemParams);
        } else {

            itemView = (MdEventItem) convertView;
        }

        // The tag is set even when the event is null, so a recycled view never keeps the previous
        // event.
        itemView.setTag(event);

        if (event != null) {

            LocationResolver.geocodeIfNeeded(event);
            itemView.setUploadingStatusImageViewState(event.getServerID());

            switch (event.getType()) {

                case 0:
                    itemView.setindicator(blankDrawable);
                    break;
                case 1:

                    itemView.setindicator(echoBitmap);
                    break;

                case 2:

                    itemView.setindicator(videoBitmap);
                    break;
            }

            if (fragment.mode == 1) {

                itemView.setSelectVisible(true);

                // The check state is rebuilt from eventRepository on every bind, because a
                // recycled view may carry an earlier state.
                if (fragment.eventRepository.contains(event)) {

                    itemView.setChecked(true);
                } else {

                    itemView.setChecked(false);
                }

            } else {
                itemView.setSelectVisible(false);
            }

            fragment.imageCache.loadImage(event, itemView.getContentImageView());

        } else {

            // this section is the place holder part
            itemView.setUploadingStatusImageViewState(100);
            // Everything a present event would set is reset here, so a recycled view shows none of
            // its old status, indicator, check box or image.
            itemView.setindicator(blankDrawable);
            itemView.setSelectVisible(false);

            itemView.getContentImageView().setImageResource(R.drawable.gridmode_elem_placeholder);
        }

        return itemView;
    }
}
