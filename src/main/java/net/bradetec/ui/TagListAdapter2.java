/*
 * Adapts tags to checkable rows for a CheckTagsListView. The constructor wraps every tag
 * unchecked. refresh rebuilds the rows from all tags, checking those whose id appears in
 * otherTags, and completes a pending add when the tag named by listView.lastAddedTag shows up.
 * getView fills a TagItemView2 and then lets the list view finish it.
 */
package net.bradetec.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.ArrayList;

import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;

class TagListAdapter2 extends BaseAdapter {
	
	final CheckTagsListView listView;
	private ArrayList<CheckableTag> items;

	public TagListAdapter2(CheckTagsListView listView, ArrayList<TrunxTag> items) {
		this.listView = listView;
		ArrayList<CheckableTag> newItems = new ArrayList<CheckableTag>();
		for (TrunxTag tag : items) {
			newItems.add(new CheckableTag(listView, tag, false));
		}
		this.items = newItems;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void refresh(ArrayList<TrunxTag> allTags, ArrayList<TrunxTag> otherTags) {
		// A null allTags leaves the current rows as they are.
		if (allTags == null) return;
		ArrayList<CheckableTag> newItems = new ArrayList<CheckableTag>();
		for (TrunxTag tag : allTags) {
			if (listView.lastAddedTag != null 
					&& tag.mName.equals(listView.lastAddedTag)) {
				// The newly added tag is appended to otherTags before the id check below, so it
				// comes out checked. Clearing lastAddedTag means only the first tag with that name
				// triggers the toast and the callback.
				otherTags.add(tag);
				CompletionListener callback = listView.removePendingCallback(listView.lastAddedTag);
				listView.lastAddedTag = null;
				Toast.makeText(listView.getContext(), "Done!", Toast.LENGTH_SHORT).show();
				if (callback != null)
					callback.onDone();
			}
			boolean existInOther = false;
			if (otherTags != null) {
				for (TrunxTag t : otherTags) {
					// Membership is decided by id, not by name or object.
					if (t.mId == tag.mId) {
						existInOther = true;
						break;
					}
				}
			}
			newItems.add(new CheckableTag(listView, tag, existInOther));
		}
		items = newItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckableTag holderTag = items.get(position);
		TrunxTag tag = holderTag.tag;
		TagItemView2 view;
		if (convertView == null) {
			view = new TagItemView2(listView, listView.getContext());
		} else {
			view = (TagItemView2) convertView;
		}
		
		view.name.setText(tag.mName);
		view.rightIcon.setVisibility(View.VISIBLE);
		String coverPath;
		if (tag != null && tag instanceof TagDetail) {
			TagDetail tagDetail = (TagDetail) tag;
			coverPath = tagDetail.coverPath;
		} else {
			coverPath = "";
		}
		// Clearing first stops a recycled row from showing the previous tag's cover while the new
		// one loads, or when this tag has none.
		view.cover.setImageDrawable(null);
		if (!TextUtils.isEmpty(coverPath))
			listView.cacheManager.load(coverPath, view.cover);
		
		listView.updateItemView(position, view);
		return view;
	}

	
}
