/*
 * Hosts a three-tab screen (selected, calendar, tags) for choosing events, plus a tag_grid state
 * that is reached by picking a tag. switchTab swaps a single fragment into the main container and
 * refreshes the tab indicators; fragments are created lazily and then reused. Subclasses supply
 * the events that start out selected through onEventsLoaded, which records them as initialEvents
 * and adds them to the shared selected-events index. On accept, getNewEvents and getRemovedEvents
 * diff the current selection against initialEvents, and onSelectionAccepted receives both lists.
 * The cancel and accept buttons and the tab labels all go through one ButtonClickListener.
 */
package net.bradetec.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import net.bradetec.R;
import net.bradetec.core.EventIndex;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.model.MemEvent;
import net.bradetec.model.TrunxTag;
import net.bradetec.ui.tag.TagGridFragmentForSeclectEvents;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public abstract class EventsSelectCenterActivity extends TrunxEventListActivity {

    FragmentManager fragmentManager;
    private TextView selectedTab;
    private TextView calendarTab;
    private TextView tagsTab;
    private ImageView cancelButton;
    private ImageView acceptButton;

    // selected tab
    private SelectedFragment selectedFragment;
    // calendar tab
    private CalendarFragment calendarFragment;
    // tag tab
    private TagsFragment tagsFragment;

    // current tab
    Fragment currentFragment;
    /**
     * Key of the visible fragment, one of "sel", "cal", "tag" or "tag_grid"; it stays null until
     * the first switchTab call, and onBackPressed relies on that call having happened.
     */
    String currentTab;
    

    /**
     * Snapshot of the events that were selected when loading finished; it starts empty, so before
     * onEventsLoaded every selected event counts as new.
     */
    private ArrayList<MemEvent> initialEvents = new ArrayList<MemEvent>();
    View.OnClickListener clickListener = new ButtonClickListener(this);
    
    /**
     * Both indicators are built on first use and then shared by all three tabs.
     */
    private Drawable selectedIndicator = null;
    private Drawable blankIndicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        setContentView(R.layout.add_new_tag);
        selectedTab = (TextView) findViewById(R.id.selected);
        calendarTab = (TextView) findViewById(R.id.calendar);
        tagsTab = (TextView) findViewById(R.id.tags);
        cancelButton = (ImageView) findViewById(R.id.cancle);
        acceptButton = (ImageView) findViewById(R.id.accept);

        // set typefaces and listeners
        selectedTab.setTypeface(FontUtils.proximaLight());
        selectedTab.setTextSize(17.0F);

        calendarTab.setTypeface(FontUtils.proximaLight());
        calendarTab.setTextSize(17.0F);
        tagsTab.setTypeface(FontUtils.proximaLight());
        tagsTab.setTextSize(17.0F);
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setTypeface(FontUtils.proximaRegular());
        TextView select = (TextView)findViewById(R.id.select_memories_for_name);
        select.setTypeface(FontUtils.proximaLight());

        selectedTab.setOnClickListener(clickListener);
        calendarTab.setOnClickListener(clickListener);
        tagsTab.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        acceptButton.setOnClickListener(clickListener);
        
    }

    /**
     * Shows the given text in the header unless it is empty.
     * 
     * @param text header text
     */
    protected void setTitle( String text) {
    	if(!TextUtils.isEmpty(text)) {
    		TextView title = (TextView)findViewById(R.id.select_memories_for_name);
    		title.setText(text);
    	}
    }

    /**
     * switch tab
     * 
     * @param tab "sel", "cal" or "tag"; anything else shows the calendar tab
     */
    protected void switchTab(String tab) {
    	// Choosing the tab that is already showing does nothing, so repeated taps don't re-add the
    	// fragment; a null or empty currentTab always passes.
    	if(TextUtils.isEmpty(currentTab) || !currentTab.equals(tab)) {
    		// remove current fragment
    		if(currentFragment != null) {
    			Logger.info("fragment", "remove " + currentFragment);
    			// The old fragment is removed in its own transaction before the new one is added,
    			// so only one fragment sits in the container.
    			fragmentManager.beginTransaction().remove(currentFragment).commit();
    		}

    		if("sel".equals(tab)) {
    			// SelectedFragment
    			if(selectedFragment == null) {
    				selectedFragment = new SelectedFragment();
    			}
    			currentFragment = selectedFragment;
    		} else if("cal".equals(tab)) {
    			if(calendarFragment == null) {
    				calendarFragment = new CalendarFragment();
    			}
    			currentFragment = calendarFragment;
    		} else if("tag".equals(tab)) {
    			if(tagsFragment == null) {
       			 	tagsFragment = new TagsFragment();
       			 	// The listener is attached only when the fragment is first made, since the
       			 	// same instance is reused afterwards.
       			 	tagsFragment.setTagSelectListener(tagSelectListener);
    			}
    			currentFragment = tagsFragment;
    		} else {
    			if(calendarFragment == null) {
    				calendarFragment = new CalendarFragment();
    			}
    			currentFragment = calendarFragment;
    			// Unknown keys are normalized to "cal" so that currentTab, the indicators and
    			// tracking all see the calendar tab.
    			tab = "cal";
    		}

    		// update current tab state
    		currentTab = tab;
    		// add fragment
    		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in,
    				R.anim.fade_out).add(R.id.maincontainer, currentFragment, currentTab).commit();
    		updateTabIcons(tab);
    		
    		trackPage2(tab);
    	}
    }

    /**
     * Maps a tab key to a page name for trackPage; "tag_grid" and unknown keys report nothing.
     */
    private void trackPage2(String tab){
    	 if ("sel".equals(tab)) {
    		 trackPage("Select Memories Page");
         } else if ("cal".equals(tab) ) {
        	trackPage("Calendar Page");
         } else if ("tag".equals(tab) ) {
        	trackPage("Tag Page");
         } else if("tag_grid".equals(tab)) {
         }
    }
    /**
     * update tab indicators
     * 
     * @param tab current tab
     */
    protected void updateTabIcons(String tab) {
    	// Exactly one tab gets the accent drawable and the other two get the transparent one with
    	// the same bounds, so the labels don't shift; unknown keys highlight the calendar tab.
    	if ("sel".equals(tab) ) {
            selectedTab.setCompoundDrawables(null, null, null, getCurrentSelectable());
            calendarTab.setCompoundDrawables(null, null, null, trackAddSharedpixClick());
            tagsTab.setCompoundDrawables(null, null, null, trackAddSharedpixClick());
        } else if ("cal".equals(tab) ) {
            selectedTab.setCompoundDrawables(null, null, null, trackAddSharedpixClick());
            calendarTab.setCompoundDrawables(null, null, null, getCurrentSelectable());
            tagsTab.setCompoundDrawables(null, null, null, trackAddSharedpixClick());
        } else if ("tag".equals(tab) ) {
            selectedTab.setCompoundDrawables(null, null, null, trackAddSharedpixClick());
            calendarTab.setCompoundDrawables(null, null, null, trackAddSharedpixClick());
            tagsTab.setCompoundDrawables(null, null, null, getCurrentSelectable());
        } else {
            selectedTab.setCompoundDrawables(null, null, null, trackAddSharedpixClick());
            calendarTab.setCompoundDrawables(null, null, null, getCurrentSelectable());
            tagsTab.setCompoundDrawables(null, null, null, trackAddSharedpixClick());
        }
    }

    @Override
    public ImageCache getImageCache() {
        // Sets the grid placeholder on the cache returned by getInstance each time this is called.
        ImageCache eventCache = ImageCache.getInstance(this);
        eventCache.setPlaceholder(R.drawable.gridmode_elem_placeholder);
        return eventCache;
    }

    protected abstract void onSelectionAccepted(ArrayList<MemEvent> eventsToAdd,
            ArrayList<MemEvent> eventsToRemove);

    /**
     * @param events events that are already selected
     */
    protected void onEventsLoaded(MemEvent[] events) {
        // A null array leaves the snapshot and the index unchanged.
        if (events != null) {
        	EventIndex<MemEvent> eventSource = getSelectedEvents();
        	
            // Keeps the same list object when it exists and replaces its contents with the loaded
            // events.
            if (initialEvents == null) {
                initialEvents = new ArrayList<MemEvent>(Arrays.asList(events));
            } else {
                initialEvents.clear();
                initialEvents.addAll(Arrays.asList(events));
            }

            for (MemEvent evt : events)
                eventSource.add(evt);
            // Only the fragment on screen is refreshed, and only when the index holds at least one
            // event.
            if ((selectedFragment != null) && "sel".equals(currentTab)  && eventSource.size() > 0) {
                selectedFragment.onRefresh();
            } 
            if((calendarFragment !=  null) && "cal".equals(currentTab)  && eventSource.size() > 0) {
            	calendarFragment.onRefresh();
            }
            
            if((currentFragment !=  null) && "tag_grid".equals(currentTab)  && eventSource.size() > 0 &&
            		currentFragment instanceof TagGridFragmentForSeclectEvents) {
            	((TagGridFragmentForSeclectEvents)currentFragment).onRefresh();
            }
        }

    }

    /**
     * Example: with initial events A and B and a current selection of B and C, this returns C; if
     * initialEvents were null, the whole selection would count as new.
     */
    protected ArrayList<MemEvent> getNewEvents() {
        ArrayList<MemEvent> newEvents = getSelectedEventList();
        ArrayList<MemEvent> eArray = new ArrayList<MemEvent>();
        if (initialEvents != null) {
            for (MemEvent k : newEvents)
                if (!initialEvents.contains(k))
                    eArray.add(k);
        }
        return initialEvents != null ? eArray : newEvents;
    }

    /**
     * With the same example (initial A and B, current B and C) this returns A. Both diffs use
     * contains, so matching follows MemEvent.equals.
     */
    protected ArrayList<MemEvent> getRemovedEvents() {
        ArrayList<MemEvent> newEvents = getSelectedEventList();
        ArrayList<MemEvent> eArray = new ArrayList<MemEvent>();
        if (initialEvents != null) {
            for (MemEvent k : initialEvents)
                if (!newEvents.contains(k))
                    eArray.add(k);
        }
        return eArray;
    }

    
    /**
     * Picking a tag replaces the tags fragment with a grid of that tag's events and sets
     * currentTab to "tag_grid" without touching the tab indicators or tracking.
     */
    TagSelectListener tagSelectListener = new TagSelectListener(){

		@Override
		public void onTagSelected(TrunxTag tag) {
			// remove tags fragment
			fragmentManager.beginTransaction().remove(currentFragment).commit();
			
            TagGridFragmentForSeclectEvents tagGridFragment =  TagGridFragmentForSeclectEvents
            		.newInstance(1, tag, true);
            tagGridFragment.setSelectListener(tagBackListener);
            
           	currentFragment = tagGridFragment;
           	
    		// update current tab state
    		currentTab = "tag_grid";
    		
    		// add tag grid fragment
    		fragmentManager.beginTransaction().add(R.id.maincontainer, currentFragment, currentTab).commit();
		}
    	
    };
    
    net.bradetec.ui.tag.TagSelectListener tagBackListener = new net.bradetec.ui.tag.TagSelectListener(){

		@Override
		public void onBackClicked() {
			// Going back re-enters the tags tab; because currentTab is "tag_grid" at this point,
			// switchTab does not skip the change.
			switchTab("tag");
		}
    	
    };

    /**
     * Bounds must be set explicitly because setCompoundDrawables draws nothing for a drawable
     * without bounds.
     */
    private Drawable getCurrentSelectable() {
   	 if(selectedIndicator == null) {
   		 int width = getResources().getDimensionPixelOffset(R.dimen.add_new_tag_selected_width);
   		 int height = getResources().getDimensionPixelOffset(R.dimen.add_new_tag_selected_height);
   		 selectedIndicator = getResources().getDrawable(R.drawable.elm_grid_purpleaccent);
   		 selectedIndicator.setBounds(0, 0, width, height);
   	 }
   	 return selectedIndicator;
   }
   
   private Drawable trackAddSharedpixClick() {
  	 if(blankIndicator == null) {
  		 int width = getResources().getDimensionPixelOffset(R.dimen.add_new_tag_selected_width);
  		 int height = getResources().getDimensionPixelOffset(R.dimen.add_new_tag_selected_height);
  		 blankIndicator = new ColorDrawable(Color.TRANSPARENT);
  		 blankIndicator.setBounds(0, 0, width, height);
  	 }
  	 return blankIndicator;
  }


	@Override
	public void onBackPressed() {
		// From the tag grid, Back returns to the tags tab instead of closing the screen.
		if(currentTab.equals("tag_grid")) {
			switchTab("tag");
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void setSelectAllState(String date, boolean isAllNotSelected){
		super.setSelectAllState(date, isAllNotSelected);
		// The calendar fragment is told about the select-all state only while it is the visible
		// tab.
		if (calendarFragment != null && "cal".equals(currentTab)) {
			calendarFragment.updateSelectAllState(date, isAllNotSelected);
		}
	}
}
