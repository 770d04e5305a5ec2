/*
 * Row view for the checkable tag list: inflates tag_item into itself and exposes the cover, name
 * and right icon views for TagListAdapter2 to fill.
 */
package net.bradetec.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class TagItemView2 extends FrameLayout {
	
	final CheckTagsListView listView;
	
		public ImageView cover;
		public TextView name;
		public ImageView rightIcon;
		
		public TagItemView2(CheckTagsListView listView, Context context) {
			super(context);
			this.listView = listView;
			View.inflate(context, R.layout.tag_item, this);
			cover = (ImageView) findViewById(R.id.tagcover);
			name = (TextView) findViewById(R.id.tagname);
			rightIcon = (ImageView) findViewById(R.id.righticon);
			// Name text is proxima light at size 15, which setTextSize treats as scaled pixels.
			name.setTypeface(FontUtils.proximaLight());
			name.setTextSize(15);
		}
}
