/*
 * Handles taps on an EventsListFragment grid. In mode 1 it toggles the tapped MdEventItem, adds
 * the event to or removes it from the selection, and updates the host's toolbar; in any other mode
 * it passes the event to onEventClicked.
 */
package net.bradetec.ui;

import android.view.View;
import android.widget.AdapterView;

import net.bradetec.model.MemEvent;

class ItemClickHandler implements AdapterView.OnItemClickListener {

    final EventsListFragment fragment;

    ItemClickHandler(EventsListFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id) {

        // Positions beyond the fragment's event list and null entries are ignored.
        if (position < fragment.events.size()) {      
            MemEvent evt = fragment.events.get( position);          

            if (evt != null) {
                // mode 1 is the selection mode
                if (fragment.mode == 1) {                  
                	// The cast assumes the grid's adapter supplies MdEventItem views in this mode.
                	MdEventItem item = (MdEventItem)view;
                    item.toggleChecked();
                    if ( item.isChecked()) {                    	
                        fragment.selectEvent(evt);
                    } else {
                        fragment.deselectEvent(evt);
                    }

                    ( ( TrunxEventListActivity ) fragment.getActivity() ).updateToolBarState();
                    fragment.onModeChanged();
                } else {
                    fragment.onEventClicked(evt);
                }
            }
        }
    }
}
