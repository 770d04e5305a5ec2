/*
 * A side menu of four image buttons that behave as a single-choice group. onCreateView inflates
 * the layout, attaches one shared listener to all four buttons and preselects the calendar button.
 * On each tap the listener marks the tapped button as selected and clears the button whose id is
 * stored in selectedId.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.bradetec.HomeActivity;
import net.bradetec.R;

public class MenuFragment extends LifeCycleFragment {

	private ImageView calendarButton;
	private ImageView tagButton;
	private ImageView smartTagButton;
	private ImageView sharePixButton;

	/**
	 * Holds -1 until onCreateView runs, then the view id of the currently selected button.
	 */
	int  selectedId = -1;
	View rootView;
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			HomeActivity leftMenuActivity = ((HomeActivity) getActivity());
			// Tapping the button that is already selected changes nothing.
			if (selectedId != view.getId()){
				int oldId = selectedId;
				selectedId =view.getId();
				View oldView = rootView.findViewById(oldId);
				// A stored id that is not found under rootView is skipped without error.
				if ( oldView !=null )
					oldView.setSelected(false);
				view.setSelected(true);
			} 
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = View.inflate(getActivity(), R.layout.home_menu, null);
		calendarButton=(ImageView)rootView.findViewById(R.id.calendar);
		tagButton=(ImageView)rootView.findViewById(R.id.tag);
		smartTagButton=(ImageView)rootView.findViewById(R.id.smarttag);
		sharePixButton=(ImageView)rootView.findViewById(R.id.sharepix);
		calendarButton.setOnClickListener(clickListener);
		tagButton.setOnClickListener(clickListener);
		smartTagButton.setOnClickListener(clickListener);
		sharePixButton.setOnClickListener(clickListener);
		
		selectedId = R.id.calendar;
		calendarButton.setSelected(true);
		
		// Kept in the field so the click listener can look up the previously selected button; the
		// local variable shadows it until this point.
		this.rootView = rootView;
		
		return rootView;
	}

}
