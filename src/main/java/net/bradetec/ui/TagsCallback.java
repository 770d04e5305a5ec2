/*
 * Declares a callback that receives the updated list of tags.
 */
package net.bradetec.ui;

import java.util.ArrayList;

import net.bradetec.model.TrunxTag;

public interface TagsCallback {
	public void onTagsChanged(ArrayList<TrunxTag> tags);
}
