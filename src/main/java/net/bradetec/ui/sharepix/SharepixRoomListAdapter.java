/*
 * Supplies room rows to a list, taking the count from the fragment's roomCount field and each
 * row's room from SLLib by position. getView reuses or creates a SharepixRoomItemView. When the
 * room is not yet available, it shows a loading placeholder; otherwise it fills the name, the
 * counts and the cover. The fragment's seenIds set records which rooms have already had their
 * events requested, so scrolling a room back into view does not start another download while its
 * key stays in the set.
 */
package net.bradetec.ui.sharepix;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.model.SPRoom;

class SharepixRoomListAdapter extends BaseAdapter {

	final SharepixRoomListFragment fragment;
	
	public SharepixRoomListAdapter(SharepixRoomListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return fragment.roomCount;
	}

	@Override
	public Object getItem(int position) {
		return SLLib.getRoom(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id does not follow a room if the room order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SharepixRoomItemView itemView;
		if(convertView == null) 
		{
			//create new view
			itemView = new SharepixRoomItemView(fragment, fragment.getActivity());
		} 
		else
		{
			//recycle convert view
			itemView = (SharepixRoomItemView) convertView;
		}
		
		//load content and events
		//get room
		String roomName = "";
		// The defaults stay empty, so a recycled row bound to a missing room clears the text left
		// over from the room it showed before.
		String memberCount = "";
		String eventCount = "";
		SPRoom room = SLLib.getRoom(position);
		
		if (room == null) {
			itemView.coverView.setImageResource(R.drawable.sharedpix_elem_loading_placeholder);
			itemView.setGradientVisibility(View.INVISIBLE);			
		} else {
    		//Check if we already requested the event data for this room
    		if(!fragment.seenIds.contains(room.getIndentifyKey())){    		    			
				fragment.seenIds.add(room.getIndentifyKey());
				//download the room's events
				SLLib.downloadEventFromServer_refactor(room.getId());
			}
    		
			roomName = room.getRoomName();
			memberCount = String.valueOf(room.getMemberCount());
			eventCount = String.valueOf(room.getEventCount());
			
			//switch between cover and placeholder
			if(TextUtils.isEmpty(room.getCoverPath())) {
				//if no cover, set placeholder
				itemView.setGradientVisibility(View.INVISIBLE);				
				
				//Assign color to cover view
				ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE); 
				// Alpha 20 out of 255 turns the white fill into a faint tint instead of a solid
				// white block.
				colorDrawable.setAlpha(20);
				itemView.coverView.setImageDrawable(colorDrawable);				
			} else {
				// The gradient is shown only with a real cover; the cover itself is loaded through
				// the fragment's thumbnailCache.
				itemView.setGradientVisibility(View.VISIBLE);
				fragment.thumbnailCache.loadCover(room, itemView.coverView);
			}
		}
		
		itemView.nameView.setText(roomName);
		itemView.memberCountView.setText(memberCount);
		itemView.eventCountView.setText(eventCount);
		
		return itemView;
	}
}
