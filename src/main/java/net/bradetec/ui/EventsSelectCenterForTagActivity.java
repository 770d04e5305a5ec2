/*
 * Lets the user choose which events carry one tag. launch passes the tag's id and name. onCreate
 * shows the calendar tab, registers a MomentStore listener and requests all events of the tag, and
 * onEventsFetched passes only replies for this tag id to onEventsLoaded. On accept, added events
 * are tagged and removed ones are untagged.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.TrunxTag;

public class EventsSelectCenterForTagActivity extends EventsSelectCenterActivity {
	
	private long tagId;
	
	private SelectTagHandler eventsFetchListener = new SelectTagHandler(this);

    public static void launch(Activity from, TrunxTag tagObj) {
        // A null activity or tag starts nothing.
        if ((from == null) || (tagObj == null))
            return;
        Intent intent = new Intent(from, EventsSelectCenterForTagActivity.class);
        intent.putExtra("TAG_ID", tagObj.getTagID());
        intent.putExtra("TAG_NAME", tagObj.getTagName());
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// -1 marks a missing tag id, in which case onSelectionAccepted does nothing.
    	tagId = getIntent().getLongExtra("TAG_ID", -1);
    	setTitle(getIntent().getStringExtra("TAG_NAME"));
    	switchTab("cal");
    	MomentStore.getInstance().addMomentListener(eventsFetchListener);
    	SLLib.getAllEventsOfTag(tagId);
    	showProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MomentStore.getInstance().removeMomentListener(eventsFetchListener);
    }
    
    void onEventsFetched(long tagId, MemEvent[] events) {
    	  // Replies for any other tag id are dropped.
    	  if (tagId == this.tagId) {
			  onEventsLoaded(events);
		  }
    }

    @Override
    protected void onSelectionAccepted( ArrayList<MemEvent> eventsToAdd, ArrayList<MemEvent> eventsToRemove) {
		// Each non-empty list starts its own store call and progress indicator; empty or null
		// lists are skipped.
		if (tagId != -1) {
			if (eventsToAdd != null && eventsToAdd.size() > 0) {
				MomentStore.tagEvents(eventsToAdd, tagId);
				showProgress();
			}

			if (eventsToRemove != null && eventsToRemove.size() > 0) {
				MomentStore.untagEvents(eventsToRemove, tagId);
				showProgress();
			}
		}
    }
}
