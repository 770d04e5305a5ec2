/*
 * Supplies rows for choosing one room, with the count taken from the fragment's roomCount and each
 * room from SLLib by position. getView reuses or creates a SharepixSelectRoomItemView. A row
 * counts as chosen when its room id equals the fragment's selectedRoomId, and then it shows the
 * selected check icon and the selection mask. Every other row gets the unselected icon and no
 * mask.
 */
package net.bradetec.ui.sharepix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.model.SPRoom;

class SharepixSelectRoomListAdapter extends BaseAdapter {

	final SharepixSelectRoomListFragment fragment;
	
	public SharepixSelectRoomListAdapter(SharepixSelectRoomListFragment fragment) {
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
		SharepixSelectRoomItemView itemView;
		if(convertView == null) 
		{
			//create new view
			itemView = new SharepixSelectRoomItemView(fragment, fragment.getActivity());
		} 
		else
		{
			//recycle convert view
			itemView = (SharepixSelectRoomItemView) convertView;
		}
		
		//get room
		SPRoom room = SLLib.getRoom(position);
		if(room != null){
			if(room.getId() == fragment.selectedRoomId){
				itemView.checkIcon.setImageResource(R.drawable.btn_sharedpix_select_selec);
				itemView.maskView.setImageResource(R.drawable.elem_sharedpix_selectedmask);
			}
			else{
				itemView.checkIcon.setImageResource(R.drawable.btn_sharedpix_select_dissa);
				// Clearing the mask matters for recycled rows, which may still carry the selected
				// mask from another room.
				itemView.maskView.setImageBitmap(null);
			}
			
			String roomName = room.getRoomName();			
			fragment.roomCache.loadCover(room, itemView.coverView);			
			itemView.nameView.setText(roomName);
		}
		else{
			// Rows without a loaded room get an empty name and the pan cover; the check and mask
			// are reset to the unselected state.
			itemView.checkIcon.setImageResource(R.drawable.btn_sharedpix_select_dissa);
			itemView.maskView.setImageBitmap(null);
			itemView.nameView.setText("");
			itemView.coverView.setImageResource(R.drawable.elem_moment_cover_pan);
		}		
		
		return itemView;
	}
}
