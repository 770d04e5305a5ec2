/*
 * Paged grid of one tag's events, or of one file type's events when the tag's id is 0, backed by
 * SLLib's paginated tag-event slider. onResume sets the moment listener and either starts a
 * select-all load or initializes the slider. onPause saves the first visible event and tears the
 * slider down. Select all requests every event through startLoadingAll, and TagEventsHandler
 * delivers the reply to onEventsLoaded or onFileTypeEventsLoaded. Those add the events to the
 * shared EventIndex under this fragment's label, and end removes them again.
 */
package net.bradetec.ui.tag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.EventIndex;
import net.bradetec.core.MomentListener;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;
import net.bradetec.ui.NewPaginEventsListFragment;
import net.bradetec.ui.TagEventFullViewActivity;
import net.bradetec.ui.TrunxBaseActivity;
import net.bradetec.ui.TrunxEventListActivity;

public class TagGridEventsListFragmentBase extends NewPaginEventsListFragment {

	/**
	 * Page size passed to both slider initializations.
	 */
	private static int pageSize = 200;
	private boolean selectAllFlag;

	private int fileType;
	private long tagId;
	private TrunxTag tag;

	/**
	 * Events added by the last select all; end removes exactly these, and onPrepareRefresh
	 * compares their count against the index.
	 */
	private ArrayList<MemEvent> events2;
	/**
	 * Unix seconds at construction. onPause replaces it with the first visible event's time, so
	 * the tag slider restarts near that event.
	 */
	private int startTime = (int) (System.currentTimeMillis() / 1000);
	/**
	 * Integer.MAX_VALUE until onPause records the first visible event's id; passed with startTime
	 * to the tag slider.
	 */
	private int lastEventId = Integer.MAX_VALUE;

	/**
	 * Set on CoreMessageHandler in onResume and cleared in onPause, so slider updates reach this
	 * fragment only while it is resumed.
	 */
	private MomentListener listener = new MomentListener() {

		public void onMomentsAdded(int count, int length, int offset) {

			// Stores count in the inherited position before redrawing.
			position = count;
			onRefresh();

			// Skipped while a select-all load is pending, because canRefresh is false then.
			if(canRefresh()) {
				ListView listView = getListView();
				if (listView == null) {
					return;
				}
				int pos = listView.getFirstVisiblePosition();
				View firstItem = listView.getChildAt(0);
				int top = 0;
				if (firstItem != null) {
					top = firstItem.getTop();
				}
				// Moves the first visible position by (length - offset) / 4, keeping the top row's
				// pixel offset; length 40 and offset 8 move it by 8, and the result is clamped at
				// 0.
				pos = pos + (length - offset) / 4;
				listView.setSelectionFromTop(pos >= 0 ? pos : 0, top);
			}

			// A count of 1 cancels the activity's loading indicator.
			if (position == 1)
				notifyAllLoaded();
		}

		public void onMomentRemoved(int position) {
			// Only raises the stored position, never lowers it.
			if (position > TagGridEventsListFragmentBase.this.position)
				TagGridEventsListFragmentBase.this.position = position;
			onRefresh();
		}
	};

	private TagEventsHandler handler = new TagEventsHandler(this);

	/**
	 * Toggles select all for this label. With no stored entry the first click selects. begin or
	 * end runs first, then the stored state and the button text are flipped.
	 */
	private View.OnClickListener selectAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			HashMap<String, Boolean> selectAllStates = ((TrunxEventListActivity) getActivity())
					.getSelectAllStates();
			boolean selected = true;
			if (selectAllStates.containsKey(getLabel())) {
				selected = !selectAllStates.get(getLabel()).booleanValue();
			}
			if (selected)
				begin();
			else
				end();

			selectAllStates.put(getLabel(), selected);
			((TextView) v)
					.setText(selected ? R.string.de_select_all : R.string.select_all);
		}
	};

	/**
	 * Same as newInstanceSelectable with select-all display off.
	 */
	public static TagGridEventsListFragmentBase newInstance(int mode, TrunxTag tag) {
		return TagGridEventsListFragmentBase.newInstanceSelectable(mode, tag, false);
	}

	/**
	 * Tag, mode and select-all flag travel in the arguments bundle; initSlider and
	 * readLayoutMetrics read the tag back from tag_DATA.
	 */
	public static TagGridEventsListFragmentBase newInstanceSelectable(int mode,
			TrunxTag tag, boolean isSelectAll) {

		TagGridEventsListFragmentBase result = new TagGridEventsListFragmentBase();
		Bundle args = new Bundle();
		args.putParcelable("tag_DATA", tag);
		args.putInt("mode", mode);
		args.putBoolean("tag_show_seleclall", isSelectAll);
		result.setArguments(args);
		return result;
	}

	public void onResume() {
		super.onResume();

		CoreMessageHandler.getInstance().setMomentListener(listener);
		boolean refreshLayout = shouldSelectAll();

		if (refreshLayout) {
			begin();
		} else {
			initSlider();
		}
		onRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Remember moments
		ListView lv = getListView();
		// The event in column 0 of the first visible row is saved for the next initSlider.
		MemEvent firstEvent = getEvent(lv.getFirstVisiblePosition(), 0);
		if (firstEvent != null) {
			startTime = firstEvent.getTime();
			lastEventId = firstEvent.id;
		}

		// The slider is torn down and position reset on every pause, and the listener is cleared,
		// so later slider callbacks no longer reach this fragment.
		SLLib.deinitTagEventsSlider_paginate();
		resetPosition();
		lv.setSelection(0);
		CoreMessageHandler.getInstance().setMomentListener(null);
	}

	private boolean shouldSelectAll() {

		((TrunxEventListActivity) getActivity()).getSelectAllStates().get(getLabel());
		return hasPermission();
	}

	/**
	 * Does nothing without a tag. An id of 0 marks a file-type tag: it is cast to TagDetail and
	 * the slider starts by file type without the saved position. Otherwise the tag slider resumes
	 * from startTime and lastEventId.
	 */
	private void initSlider() {

		TrunxTag tagData = getArguments().getParcelable("tag_DATA");
		if (tagData != null) {
			tag = tagData;
			this.registerWithActivity();
			if (tagData.mId != 0) {
				tagId = tagData.mId;
				SLLib.initTagEventsSlider_paginate(tagId, 4, 32, pageSize, startTime, lastEventId);
			} else {
				fileType = ((TagDetail) tagData).fileType;
				SLLib.initTagEventsSliderWithFileType_paginate_default(fileType, 4, 32, pageSize);
			}
		}
	}

	/**
	 * Only a TrunxEventListActivity host gets the delayed loading indicator.
	 */
	void registerWithActivity() {
		FragmentActivity activity = getActivity();
		if (activity instanceof TrunxEventListActivity) {
			((TrunxEventListActivity) activity).showLoadingDelayed(this);
		}
	}

	void notifyAllLoaded() {

		FragmentActivity activity = getActivity();
		if (activity instanceof TrunxEventListActivity) {
			((TrunxEventListActivity) activity).cancelLoadingIndicator();
		}
	}

	/**
	 * Rows come straight from the SLLib slider, so they are valid only between initSlider and the
	 * deinit in onPause.
	 */
	@Override
	protected int getItemColumns(int position) {
		return SLLib.getTagEventsCount_paginate(position);
	}

	@Override
	protected Object getItemAt(int position, int index) {
		return SLLib.getTagEvent_paginate(position, index);
	}

	/**
	 * Both tagId and fileType are sent; for a real tag fileType stays at its default, and for a
	 * file-type tag tagId stays 0.
	 */
	@Override
	protected void onEventSelected(MemEvent e) {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				TagEventFullViewActivity.class);
		intent.putExtra("ExtraStartParam_MemEvent", e);
		intent.setExtrasClassLoader(MemMedia.class.getClassLoader());
		intent.setExtrasClassLoader(MemEvent.class.getClassLoader());
		intent.putExtra("extra_tag_id", tagId);
		intent.putExtra("extra_tag_filetype", fileType);
		intent.putExtra("extra_tag_type",
				MomentStore.tagCategory(tag));
		getActivity().startActivity(intent);
	}

	/**
	 * False while a select-all load is pending, which stops onMomentsAdded from moving the list.
	 */
	@Override
	protected boolean canRefresh() {
		return selectAllFlag == false;
	}

	/**
	 * The pending flag is cleared before the tag check, so a reply for a different tag also ends
	 * the pending state.
	 */
	public void onEventsLoaded(long tagId, MemEvent[] events) {
		setSelectAllFlag(false);
		if (tagId != this.tagId) {
			return;
		}
		// An empty result only hides progress; nothing is indexed and events2 keeps its previous
		// contents.
		if (events.length == 0) {
			((TrunxBaseActivity) getActivity()).hideProgress();
			return;
		}

		EventIndex<MemEvent> eventIndex = getEvents();
		// A fresh copy replaces events2, so end later removes exactly this batch.
		this.events2 = new ArrayList<MemEvent>(Arrays.asList(events));
		eventIndex.addAllToKey(getLabel(), this.events2);
		onRefresh();

		TrunxEventListActivity act = ((TrunxEventListActivity) getActivity());
		act.updateToolBarState();
		notifySelectionChanged();
	}

	/**
	 * Same flow as onEventsLoaded, matched on fileType instead of tagId.
	 */
	public void onFileTypeEventsLoaded(int fileType, MemEvent[] events) {
		setSelectAllFlag(false);
		if (fileType != this.fileType) {
			return;
		}
		if (events.length == 0) {
			((TrunxBaseActivity) getActivity()).hideProgress();
			return;
		}

		EventIndex<MemEvent> eventIndex = getEvents();
		this.events2 = new ArrayList<MemEvent>(Arrays.asList(events));
		eventIndex.addAllToKey(getLabel(), this.events2);
		onRefresh();

		TrunxEventListActivity act = ((TrunxEventListActivity) getActivity());
		act.updateToolBarState();
		notifySelectionChanged();
	}

	/**
	 * Progress shown here is hidden when a reply reaches onEventsLoaded or onFileTypeEventsLoaded.
	 */
	public void begin() {

		TrunxBaseActivity act = ((TrunxBaseActivity) getActivity());

		act.showProgress();
		startLoadingAll();

		Analytics.getInstance().trackEvent("Select_All_Events",
				"SAE_Tag_Clciked", "select all tag events");
	}

	private void setSelectAllFlag(boolean selectAllFlag) {
		this.selectAllFlag = selectAllFlag;
	}

	/**
	 * The flag is set and the handler subscribed before the SLLib request is sent. A tag id of 0
	 * switches to the file-type request.
	 */
	private void startLoadingAll() {
		setSelectAllFlag(true);

		MomentStore.getInstance().addMomentListener(handler);
		if (tagId != 0) {
			SLLib.getAllEventsOfTag(tagId);
		} else {
			SLLib.getAllEventsOfFileType(fileType);
		}

	}

	/**
	 * Removes only the events from the last select all, empties events2, unsubscribes the handler
	 * and refreshes the toolbar.
	 */
	public void end() {
		if (events2 != null) {
			getEvents().removeAllFromKey(getLabel(), events2);
			events2.clear();
		}
		MomentStore.getInstance().removeMomentListener(handler);
		onRefresh();

		((TrunxEventListActivity) getActivity()).updateToolBarState();
	}

	/**
	 * The handler is unsubscribed here as well, for the case where end never ran.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		MomentStore.getInstance().removeMomentListener(handler);
		setSelectAllFlag(false);
	}

	/**
	 * Key into the shared EventIndex and the select-all map: TAG- plus the tag id, or
	 * TAG_FILE_TYPE_ plus the file type when the id is 0, such as TAG-57 or TAG_FILE_TYPE_3.
	 */
	public String getLabel() {

		Bundle args = getArguments();
		if (tagId != 0) {
			return "TAG-" + tagId;
		} else {
			return "TAG_FILE_TYPE_" + fileType;
		}
	}

	/**
	 * After a select all, reports whether the index still holds the whole batch under this label:
	 * 200 loaded and 200 indexed means all selected, 199 means not.
	 */
	@Override
	protected void onPrepareRefresh() {

		if (events2 != null && !events2.isEmpty()) {
			boolean allSelected = getEvents().sizeForKey(getLabel()) == events2
					.size();
			onSelectionUpdated(getLabel(), allSelected);
		}
	}

	protected void bindSelectAll(TextView selectAllView) {
		selectAllView.setOnClickListener(selectAllClickListener);
	}

	/**
	 * Records the state on a TrunxEventListActivity host; subclasses can replace this to drive
	 * their own button.
	 */
	protected void onSelectionUpdated(String label, boolean allSelected) {
		// For override
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof TrunxEventListActivity) {
			((TrunxEventListActivity) activity).setSelectAllState(label,
					allSelected);
		}
	}

	/**
	 * An empty label is skipped; otherwise the state is stored and the button shows de-select all
	 * when everything is selected.
	 */
	protected void updateSelectAllView(TextView selectAllView, String label,
			boolean allSelected) {
		if (!TextUtils.isEmpty(label)) {
			((TrunxEventListActivity) getActivity()).getSelectAllStates().put(
					label, allSelected);
			selectAllView
					.setText(allSelected ? R.string.de_select_all
							: R.string.select_all);
		}
	}

	/**
	 * Runs after a batch is indexed and only hides the progress that begin showed.
	 */
	private void notifySelectionChanged() {
		TrunxBaseActivity act = ((TrunxBaseActivity) getActivity());
		act.hideProgress();
	}
}
