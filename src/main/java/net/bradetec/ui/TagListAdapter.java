/*
 * Lists tags for HomeTagsFragment as TagItemView3 rows, keeping both the full list and a filtered
 * view of it. applyFilter keeps tags whose names start with the filter, ignoring case, and setTags
 * re-runs the current filter on a new list. getView sets the cover images from TagDetail fields
 * through the fragment's thumbnailCache. It then either shows the plain name or, in
 * fragment.editMode, hands off to bindEditState, which offers rename and delete for tags of
 * category 0 through MomentStore and SLLib.
 */
package net.bradetec.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.core.cache.ImageWorker;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;
import net.bradetec.util.Logger;

 class TagListAdapter extends BaseAdapter {

        /**
         * allTags is the unfiltered list. shownTags is what the adapter reports, and it is either
         * the same list or a new filtered one.
         */
        private ArrayList<TrunxTag> allTags;
        private ArrayList<TrunxTag> shownTags;
        /**
         * Stored in lower case, so setTags can re-run the same filter on new data.
         */
        private String filterText = "";
        final HomeTagsFragment fragment;

        public TagListAdapter(HomeTagsFragment fragment, ArrayList tags) {
            this.fragment = fragment;
            // Both fields start as the same list, so nothing is filtered until applyFilter is
            // called.
            allTags = tags;
            shownTags = tags;
        }

        @Override
        public int getCount() {

            return (shownTags != null) ? shownTags.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return (shownTags != null) ? shownTags.get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        public void setTags(ArrayList<TrunxTag> tags) {

            // A null list is ignored, and the previous tags stay shown.
            if (tags != null) {

                shownTags = tags;
                allTags = tags;
                applyFilter(filterText);
            }
        }

        public void applyFilter(String filter) {

            // An empty filter restores the full list. Otherwise the lower-cased filter is matched
            // as a name prefix, so "Ca" keeps "Cats" and "cab" but not "Scat".
            if (filter.length() == 0) {

                shownTags = allTags;
            } else {

                filter = filter.toLowerCase();
                filterText = filter;

                // Builds a new list, so filtering never changes allTags.
                ArrayList<TrunxTag> tags = new ArrayList<TrunxTag>();

                for (TrunxTag t : allTags) {

                    if (t.mName.toLowerCase().startsWith(filter)) {
                        tags.add(t);
                    }
                }

                shownTags = tags;
            }

            filterText = filter;

            // Notifies in both branches, because shownTags may have changed either way.
            notifyDataSetChanged();
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            TagItemView3 tagView = null;
            final TrunxTag t = shownTags.get(position);

            if (convertView == null) {
                tagView = new TagItemView3(fragment, fragment.getActivity());
            } else {
                tagView = (TagItemView3) convertView;
            }

            // Only TagDetail carries cover data; other tags show no cover.
            if (t instanceof TagDetail) {
                TagDetail td = (TagDetail) t;
                // Internal pictures put a fixed resource on the top cover. The lower cover shows
                // the overlay bitmap when the count is zero, and the thumbnail at coverPath
                // otherwise.
                if (td.useInternalPic) {
                    tagView.tagTopCover.setImageResource(td.nInternalPicID);

                    if (td.count == 0) {
                        tagView.tagCover.setImageBitmap(fragment.overlayBitmap);
                    } else {
                        fragment.thumbnailCache.display(td.coverPath, tagView.tagCover);
                        Logger.info("DebugTags", "td.coverPath = " + td.coverPath);
                    }
                } else {
                    tagView.tagTopCover.setImageDrawable(null);

                    if (td.count == 0) {
                        // With a zero count the cover becomes the default drawable combined with
                        // the overlay bitmap. Pending ImageWorker work on this recycled view is
                        // cancelled first.
                        ImageWorker.cancelWork(tagView.tagCover);
                        fragment.thumbnailCache.displayWithPlaceholder(R.drawable.tags_elem_default, tagView.tagCover, fragment.overlayBitmap);
                    } else {
                        // The default drawable is set before display is asked for coverPath, so a
                        // recycled view doesn't keep the previous tag's cover.
                        tagView.tagCover.setImageResource(R.drawable.tags_elem_default);
                        fragment.thumbnailCache.display(td.coverPath, tagView.tagCover);
                        Logger.info("DebugTags", "td.coverPath = " + td.coverPath);
                    }
                }
            } else {
                // Both covers are cleared, so a recycled view drops an earlier tag's images.
                tagView.tagTopCover.setImageDrawable(null);
                tagView.tagCover.setImageDrawable(null);
                Logger.error("DebugTags", "is not TagDetail !!!");
            }


            tagView.tagName.setText(t.mName);

            if (fragment.editMode) {
                bindEditState(position, t, tagView);
            } else {
                // Outside edit mode the name is shown and the rename field and icon are hidden,
                // which undoes any edit state left on a recycled view.
                tagView.tagName.setVisibility(View.VISIBLE);
                tagView.renameEdit.setVisibility(View.GONE);
                tagView.rightIcon.setVisibility(View.GONE);
            }

            return tagView;
        }

        private void bindEditState(final int position, final TrunxTag t, final TagItemView3 tagView) {

            // Only category 0 tags get a rename field and a delete icon. Other categories show the
            // plain name.
            int tc = MomentStore.tagCategory(t);

            if (tc == 0) {

                tagView.renameEdit.setText(tagView.tagName.getText());
                tagView.tagName.setVisibility(View.GONE);
                tagView.renameEdit.setVisibility(View.VISIBLE);
                // The listener acts only on the Done action with non-empty text. Any other action,
                // or empty text, returns false and leaves the event to default handling.
                tagView.renameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView view, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            EditText edit = (EditText) view;
                            final String name = edit.getText().toString();

                            if (!TextUtils.isEmpty(name)) {

                                // Renames the tag in MomentStore by its id, then finds the name
                                // TextView in the same parent to swap the two views back.
                                MomentStore.getInstance().renameTag(t.mId, name);
                                ViewGroup parent = (ViewGroup) view.getParent();
                                TextView textView = (TextView) parent.findViewById(R.id.tagname);

                                view.setVisibility(View.GONE);
                                view.setText("");
                                textView.setVisibility(View.VISIBLE);

                                // Remove the soft keyboard after done typing
                                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                                return true;
                            }
                        }

                        return false;
                    }
                });

                tagView.rightIcon.setVisibility(View.VISIBLE);
                tagView.rightIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The delete question is shown in the activity's topContainer. Only onYes
                        // acts: it shows progress and removes the tag through SLLib.
                        MenuContainer container = (MenuContainer) fragment.activity.findViewById(R.id.topContainer);

                        AskingYesNoQuestionView question = new AskingYesNoQuestionView(fragment.activity, R.string.delete_question);

                        question.setOnDeleteListener(new YesNoListener() {


                            @Override
                            public void onYes() {

                                fragment.getHomeActivity().showProgress();

                                // The row's own tag: position indexes the filtered list.
                                SLLib.removeTag(t.mId);
                            }

                            @Override
                            public void onNo() {

                            }
                        });

                        container.show(question);
                    }
                });

            } else {

                // INVISIBLE keeps the icon's space in the row, unlike the GONE used outside edit
                // mode.
                tagView.rightIcon.setVisibility(View.INVISIBLE);
                tagView.tagName.setVisibility(View.VISIBLE);
                tagView.renameEdit.setVisibility(View.GONE);
            }
        }

    }
