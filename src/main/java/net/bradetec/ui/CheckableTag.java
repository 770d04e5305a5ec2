/*
 * Pairs a tag with a mutable checked flag for one row of the tag list.
 */
package net.bradetec.ui;

import net.bradetec.model.TrunxTag;

class CheckableTag {
	
	final CheckTagsListView listView;
	
	public TrunxTag tag;
	public boolean checked;
	public CheckableTag(CheckTagsListView listView, TrunxTag tag, boolean checked) {
		this.listView = listView;
		this.tag = tag;
		this.checked = checked;
	}
	
}
