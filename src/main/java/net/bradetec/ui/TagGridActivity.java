/*
 * Shows the events of one TrunxTag, passed as the StartParamTrunxTag extra, in a
 * TagGridEventsListFragmentBase added to the content view, with the tag name as the title. The
 * tag's MomentStore category sets the top bar mode and decides what a delete request does.
 * Category 1 opens the delete dialog directly; any other category opens a menu to untag the
 * selected events, delete them or cancel. Untagging collects the selected event ids, removes this
 * tag from them through SLLib and toggles selection mode.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.TrunxTag;
import net.bradetec.ui.tag.TagGridEventsListFragmentBase;

public class TagGridActivity extends TrunxEventListActivity {
    private TrunxTag tag;
    TagGridEventsListFragmentBase eventsFragment;
    private TrunxMainMenu tagMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The tag is read before super.onCreate, so code the base class runs during onCreate
        // already sees it.
        tag = (TrunxTag) intent.getParcelableExtra("StartParamTrunxTag");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onContentViewReady(ViewGroup content) {
        super.onContentViewReady(content);
        // A missing tag or an id of -1 closes the activity before any top bar or fragment setup.
        if (tag == null || tag.mId == -1) {
            finish();
            return;
        }

        content.setPadding(0, getResources().getDimensionPixelSize(R.dimen.tag_grid_base_padding_top), 0, 0);
        // Category 1 uses the tag top bar; 0 and every other value fall back to normal mode.
        switch (MomentStore.tagCategory(tag)) {
        case 0:
            getTopBar().setNormalMode();
            break;
        case 1:
            getTopBar().setTagMode();
            break;
        default:
            getTopBar().setNormalMode();
            break;
        }

        eventsFragment = TagGridEventsListFragmentBase.newInstance(0, tag);
        getSupportFragmentManager().beginTransaction().add(content.getId(), eventsFragment, "tag_grid").commit();
        setDateAndLocation(tag.mName, "");
        // The title container gets the same trunx_tag_grid_top_bar_name_margin on its left and
        // right, so the name is inset equally on both sides.
        ViewGroup r = (ViewGroup) getTopBar().findViewById(R.id.title_container);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) r.getLayoutParams();
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.trunx_tag_grid_top_bar_name_margin);
        params.rightMargin = params.leftMargin;
        r.setLayoutParams(params);
    }

    @Override
    public ImageCache getImageCache() {
        // The cache is obtained through ImageCache.from on every call, and its placeholder is set
        // each time.
        ImageCache imageCache = ImageCache.from(this);
        imageCache.setPlaceholder(R.drawable.gridmode_elem_placeholder);
        return imageCache;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected PageListener getCurrentPage() {
        return eventsFragment;
    }

    @Override
    protected void requestDelete() {
        showTagMenu();

    }

    public void showTagMenu() {
        if (MomentStore.tagCategory(tag) != 1) {
            tagMenu = new TrunxMainMenu(this);
            tagMenu.setItems(R.array.untag_delete_cancel);
            tagMenu.addCancelButton();

            tagMenu.setOnMenuItmesClickListener(new IntCallback() {

                @Override
                public void onResult(int val) {
                    switch (val) {
                    case 0:
                        // Untag first clears the select-all state for the fragment's label, then
                        // trackAddSharedpixClick untags the selected events.
                        setSelectAllState(eventsFragment.getLabel(), false);
                        trackAddSharedpixClick();
                        break;
                    case 1: {
                        showDeleteDialog();
                        break;
                    }
                    case 2:
                        break;
                    }
                }

            });
            menuContainer.show(tagMenu);
        } else {
            showDeleteDialog();
        }
    }

    final void trackAddSharedpixClick() {
        ArrayList<MemEvent> selectedEvents = getSelectedEventList();
        // Example: three selected events with ids 4, 7 and 9 become eventIds {4, 7, 9}, and each
        // is untagged from the single id in tagIds.
        int[] eventIds = new int[selectedEvents.size()];
        for (int i = 0; i < eventIds.length; i++) {
            eventIds[i] = selectedEvents.get(i).id;
        }
        long[] tagIds = new long[] { tag.getTagID() };
        SLLib.untagEvents(eventIds, tagIds);
        // The edit button is reset and selection mode is toggled through it, which ends the
        // selection used to pick the events.
        getTopBar().resetEditButton();
        toggleSelectionMode(getTopBar().getEditBtn());
    }

    @Override
    protected void onSelectionChanged() {
        // A selection change opens EventsSelectCenterForTagActivity for this tag rather than being
        // handled here; without a tag nothing happens.
        if (tag != null) {
            EventsSelectCenterForTagActivity.launch(this, tag);
        }
    }

}
