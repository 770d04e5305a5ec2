/*
 * Shows upload progress in a two-page ViewPager, one page for unfinished uploads and one for
 * finished ones. onCreate reuses or creates both UploadContentFragment instances, sets their
 * modes, registers a MomentStore listener and enables SLLib upload progress; onDestroy undoes the
 * last two. A message with what 308 that carries matching events, medias, sends and totals arrays
 * goes to both fragments. Each fragment then adds, updates or removes SparseArray entries keyed by
 * media id and notifies its RecyclerView adapter.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.bradetec.R;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

public class UploadProgressActivity extends TrunxBaseActivity {

    /**
     * Index 0 is the pending page and index 1 is the completed page, as set by setMode below.
     */
    UploadContentFragment[] fragments;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_progress);

        ViewPager pager = (ViewPager) findViewById(R.id.upload_pager);

        fragments = new UploadContentFragment[2];

        // After re-creation the pager adapter reuses the restored fragments, so those get the mode.
        for (int i = 0; i < fragments.length; i++) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.upload_pager + ":" + i);
            fragments[i] = f != null ? (UploadContentFragment) f : new UploadContentFragment();
        }

        // setMode creates the item array and the adapter that onCreateView attaches, so it is
        // applied to restored fragments as well as new ones.
        fragments[0].setMode(false);
        fragments[1].setMode(true);

        MomentStore.getInstance().addMomentListener(messageListener);
        SLLib.setUploadProgressEnabled(true);

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SLLib.setUploadProgressEnabled(false);
        MomentStore.getInstance().removeMomentListener(messageListener);
    }

    /**
     * The listener is created with the activity, so onCreate registers and onDestroy removes the
     * same object.
     */
    MomentListenerAdapter messageListener = new MomentListenerAdapter() {
        @Override
        public void onMessageReceived(Message message) {
            super.onMessageReceived(message);

            switch (message.what) {
                case 308:

                    Bundle bundle = message.getData();

                    if (bundle == null) {
                        return;
                    }

                    MemEvent[] events = (MemEvent[]) bundle.getParcelableArray("events");
                    MemMedia[] medias = (MemMedia[]) bundle.getParcelableArray("medias");

                    int[] completed = bundle.getIntArray("sends");
                    int[] totals = bundle.getIntArray("totals");

                    // A message is ignored unless all four arrays exist and have the same length,
                    // because updateUploads reads them in step by index.
                    if (events == null || medias == null || completed == null || totals == null
                            || events.length != medias.length
                            || events.length != completed.length
                            || events.length != totals.length) {
                        return;
                    }

                    // Both pages receive every update, and each one filters by its own mode.
                    for (UploadContentFragment fragment : fragments) {
                        fragment.updateUploads(medias, events, completed, totals);
                    }
                    break;

            }
        }
    };

    public static class UploadContentFragment extends Fragment {

        /**
         * Keyed by media id. SparseArray keeps its keys sorted, so adapter positions follow
         * ascending media id.
         */
        SparseArray<EventMediaItem> items;

        private RecyclerView list;
        private RecyclerView.Adapter adapter;

        private boolean completedOnly;
        private boolean pendingOnly;

        public void setMode(boolean completed) {

            this.completedOnly = completed;
            this.pendingOnly = !completed;

            // Each setMode call starts with an empty item set and a new adapter.
            items = new SparseArray<EventMediaItem>();

            adapter = new RecyclerView.Adapter() {

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.upload_item_view, parent, false);
                    return new ProgressViewHolder(view);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((ProgressViewHolder) holder).bind(items.valueAt(position));
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_upload_progress, null);

            list = (RecyclerView) v.findViewById(R.id.data_list);

            LinearLayoutManager llm = new LinearLayoutManager(getActivity());

            list.setItemAnimator(new DefaultItemAnimator());
            list.setLayoutManager(llm);

            // Reverse layout places position 0, the lowest media id, at the bottom of the list.
            llm.setReverseLayout(true);

            list.setAdapter(adapter);

            return v;
        }

        public void updateUploads(MemMedia[] medias, MemEvent[] events, int[] completed, int[] totals) {

            for (int i = 0; i < medias.length; i++) {

                // An upload counts as done when its sent count equals its total, for example 5 of
                // 5.
                boolean done = (completed[i] == totals[i]);

                // The completed page skips unfinished uploads, so it only ever adds or updates
                // done ones.
                if (completedOnly && !done) continue;

                MemMedia media = medias[i];

                EventMediaItem mediaItem = items.get(media.id);

                if (mediaItem == null) {

                    // The completed page adds every new entry, while the pending page adds only
                    // unfinished ones. For example, media 7 at 3 of 5 enters the pending page and
                    // is skipped by the completed one.
                    if (!pendingOnly || !done) {

                        mediaItem = new EventMediaItem(events[i], completed[i], totals[i], media);

                        items.append(media.id, mediaItem);

                        // The position is looked up after insertion, because the new key may sort
                        // before existing ones.
                        int index = items.indexOfKey(media.id);
                        adapter.notifyItemInserted(index);
                    }

                } else {

                    // The index is read before any removal, so notifyItemRemoved gets the old
                    // position. When media 7 later reports 5 of 5, the pending page removes it
                    // here.
                    int index = items.indexOfKey(media.id);

                    if (pendingOnly && done) {
                        items.remove(media.id);
                        adapter.notifyItemRemoved(index);
                    } else {
                        mediaItem.update(events[i], completed[i], totals[i], media);
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }
}
