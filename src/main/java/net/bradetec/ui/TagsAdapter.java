/*
 * Feeds tag cells to an adapter view and filters them by a case-insensitive name prefix. allTags
 * holds the full list and visibleTags the filtered one. applyFilter rebuilds visibleTags and
 * notifies, and setTags replaces both lists and reapplies the remembered filter so a refresh keeps
 * the current search.
 */
package net.bradetec.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;
import net.bradetec.util.Logger;

class TagsAdapter extends BaseAdapter {
    final TagsFragment fragment;
    private ArrayList<TrunxTag> visibleTags, allTags;
    /**
     * Last applied query, already lower-cased, which setTags reuses.
     */
    private String filter = "";

    public TagsAdapter(TagsFragment fragment, ArrayList tags) {
        super();
        this.fragment = fragment;
        this.allTags = tags;
        // Both fields start as the same list until a non-empty filter builds a separate one.
        this.visibleTags = tags;
    }

    public int getCount() {
        Logger.info("tags", "mList : " + visibleTags);
        return visibleTags != null ? visibleTags.size() : 0;
    }

    public Object getItem(int position) {
        return visibleTags.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void setTags(ArrayList<TrunxTag> tags) {
        if (tags != null) {
            visibleTags = tags;
            allTags = tags;
            applyFilter(filter);
        }
    }

    public void applyFilter(String q) {
        if (allTags == null) {
            return;
        }

        // Example: the query "Be" becomes "be" and keeps "Beach" and "bed" but not "Abe"; an empty
        // query shows every tag again.
        if (q.length() == 0) {
            visibleTags = allTags;
        } else {
            q = q.toLowerCase();
            this.filter = q;
            ArrayList<TrunxTag> filteredTags = new ArrayList<TrunxTag>();
            for (TrunxTag t : allTags) {
                if (t.mName.toLowerCase().startsWith(q)) {
                    filteredTags.add(t);
                }
            }
            visibleTags = filteredTags;
        }

        this.filter = q;
        notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final TrunxTag item = visibleTags.get(position);

        TagItemView view;
        if (convertView == null) {
            view = new TagItemView(fragment, fragment.getActivity());
        } else {
            view = (TagItemView) convertView;
        }

        view.nameView.setText(item.mName);

        if (item instanceof TagDetail) {
            final TagDetail tag = (TagDetail) item;
            // Recycled cells keep their previous image, so tags with a zero count or without
            // detail clear it explicitly.
            if (tag.count == 0) {
                view.coverView.setImageDrawable(null);
            } else {
                fragment.imageCache.load(tag.coverPath, view.coverView);
            }
        } else {
            view.coverView.setImageDrawable(null);
        }

        // Even rows get the dark bar drawable and odd rows plain white, which stripes the rows.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.elm_taggrid_darkbar);
        } else {
            view.setBackgroundColor(0xFFFFFFFF);
        }

        return view;
    }

}
