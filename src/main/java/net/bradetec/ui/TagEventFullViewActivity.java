/*
 * An event detail pager for the events that carry one tag, with the list supplied by SLLib's
 * tag-paginated detail view calls keyed by the extra_tag_id extra. logoutFacebook starts that view
 * with the page size and start event. logoutNone copies every event it reports into events, or
 * starts it again when it reports none. dismissOriginalDownloadWarning tears it down. A
 * MomentStore listener, added in onCreate and removed in onDestroy, calls trackShareMoreClick on
 * store changes and forwards media changes to onMediaDownloaded.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

public class TagEventFullViewActivity extends EventDetailActivity {
	private TrunxMainMenu tagMenu;
	private MomentListenerAdapter eventListener = new MomentListenerAdapter() {

		@Override
		public void onIndexChanged() {
			trackShareMoreClick();
		}

		@Override
		public void onMomentsAdded(int added) {
			// A report of zero added moments is ignored.
			if (added > 0) {
				trackShareMoreClick();
			}
		}

		@Override
		public void onMediaChanged(MemMedia media) {
			onMediaDownloaded(media);
		}

		@Override
		public void onEventChanged(MemEvent event) {
			trackShareMoreClick();
		}

		@Override
		public void onStatsChanged() {
			trackShareMoreClick();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MomentStore.getInstance().addMomentListener(eventListener);
	}

	@Override
	public void logoutFacebook() {
	    Intent intent = getIntent();
		// -1 and 0 are the fallbacks when extra_tag_id or extra_tag_filetype is absent.
		SLLib.initializeDetailViewByTag_paginate(intent.getLongExtra("extra_tag_id", -1), intent.getIntExtra("extra_tag_filetype", 0), 
		        defaultPageSize, startEvent);

	}

	@Override
	protected void logoutNone() {
		int eventCount = SLLib.getEventCountForDetailViewByTag_paginate(callbackState);
		if (eventCount > 0) {
			ArrayList<MemEvent> list = new ArrayList<MemEvent>();
			// Events are peeked by index from 0 to eventCount-1 into a fresh list, which then
			// replaces events as a whole.
			for (int i = 0; i < eventCount; i++) {

				MemEvent e = SLLib.peekEventForDetailViewByTag_paginate(callbackState, i);
				list.add(i, e);

			}

			events = list;
		} else {
			logoutFacebook();
		}

	}

	@Override
	protected MemEvent getEventAt2(int position) {
		// Events are fetched one position at a time from the same callbackState that logoutNone
		// counts.
		MemEvent e = SLLib.getEventForDetailViewByTag_paginate(callbackState, position);
		return e;
	}

	@Override
	public void dismissOriginalDownloadWarning() {
		SLLib.deinitializeDetailViewByTag_paginate();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MomentStore.getInstance().removeMomentListener(eventListener);
	}

	
	final void removeCurrentTag() {
		long tagId = getIntent().getLongExtra("extra_tag_id", -1);
		EventDetailFragment fragment = (EventDetailFragment) pagerAdapter.findFragment(currentPosition);
		if (fragment != null && fragment.getEvent() != null) {
			MemEvent event = fragment.getEvent();
			// The tag is removed both from the in-memory event and through SLLib, then the adapter
			// is notified so the page updates.
			event.removeTag(tagId);
			SLLib.untagEvents(new int[] { event.id }, new long[] { tagId });
			pagerAdapter.notifyDataSetChanged();
			// A size of one here means the untagged event was the only one in the list, so the
			// screen closes.
			if (events.size() == 1) {
				finish();
			}

		}
	}

	@Override
	public void animateBars() {
		int tagType = getIntent().getIntExtra("extra_tag_type", 0);
		// Tag type 1 skips the menu and goes straight to the delete dialog; other types get untag,
		// delete and cancel, where item 2 does nothing.
		if (tagType != 1) {
			tagMenu = new TrunxMainMenu(this);
			tagMenu.setItems(R.array.untag_delete_cancel);
			tagMenu.addCancelButton();

			tagMenu.setOnMenuItmesClickListener(new IntCallback() {

				@Override
				public void onResult(int val) {
					switch (val) {
					case 0:
						removeCurrentTag();
						break;
					case 1: {
						showDeleteDialog();
						break;
					}
					case 2:
						break;
					}
				}

			});
			menuContainer.show(tagMenu);
		} else {
			showDeleteDialog();
		}
	}
}
