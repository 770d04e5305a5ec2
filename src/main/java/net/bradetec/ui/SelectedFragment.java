/*
 * Shows the events the host activity has marked as selected, sorted by EventTimeComparator, in a
 * list placed under a prompt in its own layout. onCreate sets mode 1 and keeps the soft keyboard
 * hidden. The list is rebuilt from the activity's selection whenever the view is created, the mode
 * changes or a refresh runs. Deselecting an event removes it from the selection and sets the
 * select-all flag to false for each key it was filed under. The host activity is always cast to
 * TrunxEventListActivity.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.bradetec.R;
import net.bradetec.eventbus.EventTimeComparator;
import net.bradetec.model.MemEvent;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public class SelectedFragment extends EventsListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode = 1;
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The event list is set before the base class builds its view.
		rebuildKeys();
		LinearLayout linearLayout = (LinearLayout)LinearLayout.inflate(getActivity(), R.layout.add_tag_selected, null);
		TextView prompt = (TextView) linearLayout.findViewById(R.id.prompt);
		prompt.setTypeface(FontUtils.proximaLight());
		prompt.setTextSize(17);
		
		View eventListView = super.onCreateView(inflater, container, savedInstanceState);
		
        // Zero height with weight 1 lets the list take all the space left under the prompt.
        LinearLayout.LayoutParams lpList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lpList.weight = 1;
		linearLayout.addView(eventListView, lpList);
		return linearLayout;
	}
	
	protected void rebuildKeys() {
        ArrayList<MemEvent> events = ((TrunxEventListActivity)getActivity()).getSelectedEvents().toList();
        Collections.sort(events, new EventTimeComparator());
        setEventList(events);
	}
	
	// Re-checked events are filed under this key.
	@Override
	public String getLabel() {
		return "selected";
	}

	@Override
	protected void onModeChanged() {
		super.onModeChanged();
		rebuildKeys();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.info("frag", "SelectedFragment onDestroyView is working");

	}
	@Override
	public void onDetach() {
		super.onDetach();
		Logger.info("frag", " SelectedFragment onDetach is working");

	}
	@Override
	public void onRefresh() {
		// The list is rebuilt first, so the base refresh runs on the current selection.
		rebuildKeys();
		super.onRefresh();
	}
	
	 @Override
	 protected void deselectEvent(MemEvent event) {
		 TrunxEventListActivity activity = (TrunxEventListActivity)getActivity();
		 // getActivity is null once the fragment is detached, and then nothing changes.
		 if(activity!=null) {
			 // Gets back the keys the removed event was filed under; a null or empty result leaves
			 // the select-all states untouched.
			 ArrayList<String> tagNames = activity.getSelectedEvents().removeAndGetKeys(event);
			 if(tagNames!= null && tagNames.size() > 0) {
				 HashMap<String, Boolean> tagStates = activity.getSelectAllStates();
				for(int ci = 0; ci < tagNames.size(); ci++ ) {			
					 String reName = tagNames.get(ci);
					 // Only keys already in the map are cleared, so none are added: an event under
					 // "a" and "b" with only "a" tracked sets just "a" to false.
					 if(tagStates.containsKey(reName)) {
						 tagStates.put(reName, false);
					 }
				 }
			 }
		 }
	 }
}
