/*
 * Shows a grid of events backed by the hosting activity's selected-event index and image cache,
 * and keeps a parallel list of event keys. onCreate reads position and mode from the arguments and
 * fetches both shared objects from the activity, so it must run before any selection call;
 * onCreateView then builds the grid with its adapter and click handler. Subclasses feed data
 * through setEventList or updateEventList. In mode 1, ItemClickHandler calls selectEvent or
 * deselectEvent, which write to the shared index under getLabel. When the view is destroyed, the
 * collected keys are removed from the cache's key cache.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.core.EventIndex;
import net.bradetec.core.Lifecycle;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.model.BaseKey;
import net.bradetec.model.MemEvent;
import net.bradetec.util.Logger;

/**
 * Fragment that shows a list of events in grid mode
 */
public class EventsListFragment extends LifeCycleFragment implements
        Lifecycle, PageListener {

    protected int position;
    protected int mode = 0;
    GridView gridView;
    ArrayList<MemEvent> events = new ArrayList<MemEvent>();
    private ArrayList<BaseKey> keys = new ArrayList<BaseKey>();
    private EventsListAdapter adapter;
    EventIndex<MemEvent> eventSource;
    ImageCache eventCache;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both position and mode fall back to 0, so the grid starts outside
        // selection mode.
        position = (getArguments() != null ? getArguments().getInt("pos") : 0);
        mode = (getArguments() != null ? getArguments().getInt("mode") : 0);

        // The casts assume the host is a TrunxEventListActivity; any other host throws
        // ClassCastException here.
        eventSource = ( ( TrunxEventListActivity ) getActivity() ).getSelectedEvents();
        eventCache = ( ( TrunxEventListActivity ) getActivity() ).getImageCache();

    }

    @Override
    public void onPageSelected(int mode) {
        // Refresh only on an actual mode change, so selecting the same mode again does not redraw
        // the grid.
        int lastMode = this.mode;
        this.mode = mode;

        if (lastMode != this.mode) {
            onRefresh();
        }
    }

    // called after an item's selection was toggled in select mode
    protected void onModeChanged() {
    }

    protected void setEventList(ArrayList<MemEvent> eventlist) {
        updateEventList(eventlist, true);
    }

    /**
     * A null list leaves the current events and keys untouched; passing rebuild as false keeps the
     * old key list even though the events changed.
     */
    protected void updateEventList(ArrayList<MemEvent> eventlist, boolean rebuild) {
        long before = System.currentTimeMillis();
        if (eventlist != null) {
            events = eventlist;
            if ( rebuild) {
                rebuildKeys();
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        Logger.info("storekey", "setEventList cost: " + (System.currentTimeMillis() - before));
    }

    /**
     * Keys must mirror events so that onDestroyView drops exactly these keys from the cache.
     */
    private void rebuildKeys() {
        keys.clear();
        for (MemEvent e : events) {
            keys.add(e.getKey());
        }
    }

    @Override
    public void onRefresh() {
        // Before onCreateView the adapter is null, and while the fragment is not resumed nothing
        // is redrawn; activate calls this again to catch up.
        if (isResumed() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        gridView = ( GridView ) View.inflate(getActivity(), R.layout.moment_detail_fragment, null);
        gridView.setOnItemClickListener(new ItemClickHandler( this));
        adapter = new EventsListAdapter( this, getActivity());
        gridView.setAdapter(adapter);

        return gridView;
    }

    protected void selectEvent( MemEvent evt) {
        eventSource.addToKey( getLabel(), evt);
    }

    protected void deselectEvent( MemEvent evt) {

       // Removal only happens when the index already holds the event, so deselecting an unselected
       // event does nothing.
       if ( eventSource.contains( evt))
            eventSource.removeFromKey( getLabel(), evt);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void onEventClicked( MemEvent event) {
    }

    @Override
    public void begin() {

    }

    @Override
    public void end() {

    }

    @Override
    public String getLabel() {
        // Returning null makes selectEvent and deselectEvent pass a null key to the index unless a
        // subclass overrides this.
        return null;
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    public void activate() {
        super.activate();
        onRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (eventCache != null) {
            eventCache.getKeyCache().remove(keys);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        keys.clear();
    }
}
