/*
 * Builds one row of the room list by inflating the room layout into this frame and fixing the row
 * height from a dimension resource. Bottom padding of the divider height leaves a gap under every
 * row. The constructor looks up the cover, gradient and three text views once and styles the
 * texts, then keeps them in public fields. The list adapter can then fill them directly on each
 * bind without searching the layout again.
 */
package net.bradetec.ui.sharepix;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class SharepixRoomItemView extends FrameLayout {

	final SharepixRoomListFragment listFragment;
	
	public ImageView coverView;
	public ImageView gradientView;
	public TextView nameView;
	public TextView memberCountView;
	public TextView eventCountView;
	
	public SharepixRoomItemView(SharepixRoomListFragment listFragment, Context context) {
		super(context);
		
		this.listFragment = listFragment;
		
		inflate(context, R.layout.sharepix_timeline_room, this);
		
		int height = context.getResources().getDimensionPixelSize(R.dimen.sharepix_timeline_room_height);
		int width = LayoutParams.MATCH_PARENT;
		
		// The row is placed by a list, so it takes AbsListView layout params: the width spans the
		// list and the height is the same for every row.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, height);
		this.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.sharepix_timeline_room_divider_height));
		
		setLayoutParams(lp);
		
		coverView = (ImageView) findViewById(R.id.room_cover);
		gradientView = (ImageView) findViewById(R.id.room_cover_gradient);
		nameView = (TextView) findViewById(R.id.room_name);
		nameView.setTypeface(FontUtils.proximaRegular());
		nameView.setTextSize(26);
		eventCountView = (TextView) findViewById(R.id.event_count);
		memberCountView = (TextView) findViewById(R.id.member_count);
		memberCountView.setTypeface(FontUtils.proximaRegular());
		memberCountView.setTextSize(14);
		memberCountView.setTextColor(0xffffffff);
		eventCountView.setTypeface(FontUtils.proximaRegular());
		eventCountView.setTextSize(14);
		eventCountView.setTextColor(0xffffffff);
	}
	
	/**
	 * Lets the adapter hide the gradient overlay when a row shows a placeholder instead of a cover
	 * image.
	 */
	public void setGradientVisibility(int visibility) {
		gradientView.setVisibility(visibility);
	}
}
