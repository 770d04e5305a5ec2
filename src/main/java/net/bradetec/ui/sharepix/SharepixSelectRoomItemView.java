/*
 * Builds one row of the room-selection list by inflating the selection layout into this frame with
 * the same fixed row height as the timeline room rows. The constructor looks up the cover, check
 * icon, name and mask views once and keeps them in public fields for the adapter to fill on each
 * bind. Unlike the timeline row, it adds no divider padding.
 */
package net.bradetec.ui.sharepix;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class SharepixSelectRoomItemView extends FrameLayout {

	final SharepixSelectRoomListFragment fragment;
	
	public ImageView coverView;
	public ImageView checkIcon;
	public TextView nameView;
	public ImageView maskView;
	
	public SharepixSelectRoomItemView(SharepixSelectRoomListFragment fragment, Context context) {
		super(context);
		
		this.fragment = fragment;
		
		inflate(context, R.layout.sharedpix_select_room, this);
		
		int height = context.getResources().getDimensionPixelSize(R.dimen.sharepix_timeline_room_height);
		int width = LayoutParams.MATCH_PARENT;
		
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, height);
		setLayoutParams(lp);
		
		coverView = (ImageView) findViewById(R.id.room_cover);
		checkIcon = (ImageView) findViewById(R.id.righticon);
		nameView = (TextView) findViewById(R.id.room_name);
		nameView.setTypeface(FontUtils.proximaRegular());
		nameView.setTextSize(26);
		maskView = (ImageView) findViewById(R.id.room_cover_gradient);
	}
}
