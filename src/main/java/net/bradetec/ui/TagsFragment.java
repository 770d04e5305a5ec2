/*
 * Once per instance, onCreate builds a thumbnail cache that outlives any rebuild of the view.
 * onCreateView makes a plain ListView around an empty adapter. onResume registers the fragment
 * with the core message handler and then asks for every tag's details. The reply comes back
 * through onTagsLoaded, which names, sorts and hands the tags to that adapter. onPause undoes the
 * registration, so replies that arrive while paused are not delivered here. Because onCreateView
 * runs before onResume, the adapter exists before any reply can reach it.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.TagListener;
import net.bradetec.core.cache.ThumbnailCache;
import net.bradetec.eventbus.TagNameComparator;
import net.bradetec.lib.SLLib;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;

/**
 * Tag tab of the event picker: all tags by name with their covers. A tap hands the tag to the
 * TagSelectListener. Tags (what 302) are requested while the fragment is resumed.
 */
public class TagsFragment extends Fragment implements TagListener {
    ThumbnailCache imageCache;
    private TagsAdapter adapter;
    private TagSelectListener tagSelectListener;

    public void setTagSelectListener(TagSelectListener listener) {
        tagSelectListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so one cache serves every view this fragment
        // instance builds.
        imageCache = ThumbnailCache.create(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Starts with no tags; a new adapter is made for each created view, and the next onResume
        // request refills it.
        adapter = new TagsAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (tagSelectListener != null) {
                    // The items are the TagDetail values from onTagsLoaded, stored as TrunxTag, so
                    // the cast holds; with no listener set, a tap does nothing.
                    tagSelectListener.onTagSelected((TrunxTag) adapter.getItem(position));
                }
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set and response consumption turned on before the request goes out, so
        // the reply finds this fragment.
        CoreMessageHandler.getInstance().setTagListener(this);
        SLLib.consumeResponseTagDetailsAction(true);
        SLLib.GetAllTagDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared in the same order of steps as onResume, so a paused fragment neither receives
        // nor consumes tag replies.
        CoreMessageHandler.getInstance().setTagListener(null);
        SLLib.consumeResponseTagDetailsAction(false);
    }

    @Override
    public void onTagsLoaded(TagDetail[] details) {
        HomeTagsFragment.nameTags(details); // as on the tags page: service and smart tags' names and icons
        // The array is copied into its own list, so the sort reorders only that list and leaves
        // the details array in its original order.
        ArrayList<TrunxTag> tags = new ArrayList<TrunxTag>(Arrays.asList(details));
        Collections.sort(tags, new TagNameComparator());
        adapter.setTags(tags);
    }
}
