/*
 * One tag tile for HomeTagsFragment: it inflates tag_item into itself and exposes the cover, top
 * cover, name label, right icon and rename field. The name label and the rename field get the same
 * light font, 15sp size and white text, so a name looks alike whether shown or being edited.
 */
package net.bradetec.ui;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class TagItemView3 extends FrameLayout {//标签图片视图
	public EditText renameEdit;
	public TextView tagName;
	public ImageView tagCover;
	public ImageView tagTopCover;
	public ImageView rightIcon;
	final HomeTagsFragment fragment;

	public TagItemView3(HomeTagsFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
		this.inflate(context, R.layout.tag_item, this);
		tagCover = (ImageView) this.findViewById(R.id.tagcover);
		tagTopCover = (ImageView) this.findViewById(R.id.tagTopcover);
		tagName = (TextView) this.findViewById(R.id.tagname);
		rightIcon = (ImageView) this.findViewById(R.id.righticon);
		renameEdit = (EditText) this.findViewById(R.id.rename);

		tagName.setTypeface(FontUtils.proximaLight());
		tagName.setTextSize(15f);
		// 0xffffffff is opaque white in ARGB.
		tagName.setTextColor(0xffffffff);
		renameEdit.setTypeface(FontUtils.proximaLight());
		renameEdit.setTextSize(15f);
		renameEdit.setTextColor(0xffffffff);
	}
}
