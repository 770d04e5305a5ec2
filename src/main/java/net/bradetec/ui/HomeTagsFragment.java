/*
 * Shows the user's tags as a list under a header row with add and edit buttons, and keeps that
 * list current. loadTagData registers the fragment as the TagListener and asks SLLib for every
 * tag. The reply arrives in onTagsLoaded, where nameTags names the tags, they are sorted, and the
 * result is passed to the adapter. The add dialog opens a tag that already exists; a new name is
 * queued, created through SLLib, and opened by onIndexChanged once the store reports it.
 * dataListener is registered with MomentStore in onCreate and removed in onDestroy. Its callbacks
 * reload only while the fragment is both resumed and active.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.TagListener;
import net.bradetec.core.cache.ThumbnailCache;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.eventbus.TagNameComparator;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public class HomeTagsFragment extends LifeCycleFragment implements TagListener {

    /**
     * Names typed in the add dialog that matched no existing tag, in FIFO order. onIndexChanged
     * removes one per call and opens it.
     */
    LinkedList<String> pendingTagNames = new LinkedList<String>();

    /**
     * The scroll listener reads this field. It is assigned nowhere else in this class, so the
     * navigator is updated only after a HomeActivity has been passed in here.
     */
    public void setActivity(Activity mActivity) {
        this.activity = mActivity;
    }

    /**
     * Item clicks and the add dialog both use this method. A null tag, such as the item behind a
     * header or footer click, does nothing. For a TagDetail the extras class loader is set so the
     * subclass can be unmarshalled from the intent.
     */
    private void startTagGrid(TrunxTag tagDetail) {
        if (tagDetail != null) {
            Intent intent = new Intent(getActivity(), TagGridActivity.class);

            intent.putExtra("StartParamTrunxTag", tagDetail);
            if ((tagDetail instanceof TagDetail)) {
                intent.setExtrasClassLoader(TagDetail.class.getClassLoader());
            }

            getActivity().startActivity(intent);
        }
    }

    /**
     * On accept, a non-empty name either opens the matching tag or is queued for creation. Both
     * cancel and dismiss hide the keyboard with HIDE_IMPLICIT_ONLY, which matches the
     * SHOW_IMPLICIT request made after show().
     */
    final void showAddTagDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View popupView = inflater.inflate(R.layout.add_new_tag_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(popupView);

        final AlertDialog dialog = builder.create();

        TextView title = (TextView) popupView.findViewById(R.id.title);
        final EditText editText = (EditText) popupView.findViewById(R.id.tagname_edit);
        Button cancelButton = (Button) popupView.findViewById(R.id.cancel);
        Button acceptButton = (Button) popupView.findViewById(R.id.accept);

        title.setTypeface(FontUtils.proximaRegular());
        editText.setTypeface(FontUtils.proximaRegular());
        cancelButton.setTypeface(FontUtils.proximaRegular());
        acceptButton.setTypeface(FontUtils.proximaRegular());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same field as editText. An empty name skips both branches, so the
                // dialog just closes.
                String tagName = ((EditText) popupView.findViewById(R.id.tagname_edit)).getText().toString();
                if (!TextUtils.isEmpty(tagName)) {
                    // an existing tag with this name is opened, otherwise the name is queued and created
                    TrunxTag currentTag = MomentStore.getInstance().findTagByName(tagName);
                    if (currentTag != null) {
                        startTagGrid(currentTag);
                    } else {
                        // The name is queued before the create call, so it is already waiting
                        // whenever onIndexChanged next runs.
                        pendingTagNames.add(tagName);
                        SLLib.addNewTag(tagName);
                    }
                }

                // Dismissal happens on every accept, including empty input, and it fires the
                // dismiss listener that hides the keyboard.
                dialog.dismiss();
            }

        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        dialog.show();

        // The keyboard request waits 500 ms after show(), giving the dialog window time to attach
        // and take focus before the field asks for input.
        CoreMessageHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
    }

    /**
     * ListView positions count the header as 0. parent.getAdapter() is the header-wrapping
     * adapter, so positions map correctly, and header or footer items come back as null, which
     * startTagGrid ignores.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (editMode == false) {
                TrunxTag tagDetail = (TrunxTag) parent.getAdapter().getItem(position);
                startTagGrid(tagDetail);
            } else {
                // item is clicked in edit mode ->nothing happens
            }
        }
    };

    ListView listView;

    ThumbnailCache thumbnailCache;
    TagListAdapter adapter;
    /**
     * Toggled by the edit button and reset to false by deactivate.
     */
    boolean editMode;
    ImageView editButton;

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.addbtn:
                showAddTagDialog();
                break;

            case R.id.editbtn:
                // Entering edit mode removes the item click listener, so taps on tags do nothing.
                // Leaving it restores the listener. The icon shows which mode is on.
                editMode = !editMode;
                if (editMode) {
                    // disable clicks
                    listView.setOnItemClickListener(null);
                    editButton.setImageResource(R.drawable.btn_edit_white_selec);
                } else {
                    // enable clicks
                    listView.setOnItemClickListener(itemClickListener);
                    editButton.setImageResource(R.drawable.btn_edit_norml);
                }
                // Refreshes the rows so they are redrawn under the new mode. The adapter can still
                // be null if the header is tapped before showTagList has run.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    };

    /**
     * Builds the list header. INVISIBLE hides the search box but keeps its space. This method sets
     * searchInTagView and editButton, which showTagList and the edit toggle rely on.
     */
    private View createSearchBox() {
        View view = View.inflate(getActivity(), R.layout.home_tag_searchbox, null);
        searchInTagView = view.findViewById(R.id.search_in_tag);

        view.findViewById(R.id.searchbox).setVisibility(View.INVISIBLE);
        View addButton = view.findViewById(R.id.addbtn);
        editButton = (ImageView) view.findViewById(R.id.editbtn);
        addButton.setOnClickListener(buttonClickListener);
        editButton.setOnClickListener(buttonClickListener);
        return view;
    }

    private View tagsView;
    private View searchInTagView;

    /**
     * Must run before showTagList, which uses listView, tagsView and the header fields set here.
     * The header and footer are added here, before any setAdapter call, which older ListView
     * versions require.
     */
    private void setupListView(View view) {
        View listvw = view.findViewById(R.id.listview);
        listvw.setVisibility(View.GONE);

        tagsView = view.findViewById(R.id.tags);

        listView = (ListView) view.findViewById(R.id.selections);
        listView.setCacheColorHint(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setDivider(null);
        listView.setOnItemClickListener(itemClickListener);
        listView.addHeaderView(createSearchBox());
        // transparent footer below the last tag
        View footerView = new View(getActivity());
        footerView.setBackgroundColor(Color.TRANSPARENT);
        // The footer is as tall as one thumbnail, leaving that much empty space after the last
        // tag.
        int value = this.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_size);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, value);
        footerView.setLayoutParams(params);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The navigator stays active unless the list is at its top with the header low on
                // screen. For example, with arrowOffset 50, a header top at y=40 gives true and
                // one at y=120 gives false. If the list has one item or fewer, or no child yet,
                // the result is false.
                boolean active = true;

                if (activity != null && activity instanceof HomeActivity) {
                    if (firstVisibleItem == 0) {
                        if (totalItemCount > 1) {
                            View childView = listView.getChildAt(0);
                            if (childView != null) {
                                int[] location = new int[2];
                                childView.getLocationOnScreen(location);
                                active = (location[1] < arrowOffset);
                            } else {
                                active = false;
                            }
                        } else {
                            active = false;
                        }
                    }
                    ((HomeActivity) activity).setNavigatorActive(active);
                }
            }
        });

    }

    Bitmap overlayBitmap;
    Activity activity;
    /**
     * 50 holds only until onCreate reads timeline_show_up_arrow_offset.
     */
    int arrowOffset = 50;

    public static HomeTagsFragment newInstance() {
        return new HomeTagsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("HomeTagsFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // This registration is balanced by removeMomentListener in onDestroy.
        MomentStore.getInstance().addMomentListener(dataListener);
        overlayBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        overlayBitmap.eraseColor(0x1affffff);

        Resources r = getResources();
        // arrowOffset is read here, before any view exists, so the scroll listener always compares
        // against the resource value.
        arrowOffset = r.getDimensionPixelSize(R.dimen.timeline_show_up_arrow_offset);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity home = (HomeActivity) getActivity();
        View view = View.inflate(getActivity(), R.layout.home_stat, null);
        // Must precede showTagList, which uses the views found here.
        setupListView(view);

        showTagList();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the active page reloads on resume, so hidden pages send no tag requests.
        if (isActive()) {
            loadTagData();
        }

    }

    /**
     * Reverses loadTagData by clearing the tag listener and stopping response consumption, and
     * drops the store listener added in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("hometag", "StatFragment onDestroy is working ");
        MomentStore.getInstance().removeMomentListener(dataListener);
        CoreMessageHandler.getInstance().setTagListener(null);
        SLLib.consumeResponseTagDetailsAction(false);
        overlayBitmap.recycle();
        overlayBitmap = null;

    }

    /**
     * Leaving the page ends edit mode by restoring the click listener and the normal icon.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        if (editMode) {
            editMode = !editMode;

            listView.setOnItemClickListener(itemClickListener);
            editButton.setImageResource(R.drawable.btn_edit_norml);
        }
    }

    @Override
    public void activate() {
        // super.activate() comes first, so isActive() is already true for any store callback that
        // arrives during the load.
        super.activate();
        loadTagData();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onTagsLoaded depends on this cast, so the host activity has to be a HomeActivity.
     */
    HomeActivity getHomeActivity() {
        return (HomeActivity) super.getActivity();
    }

    /**
     * Sends only the request. The results reach onTagsLoaded through the listener that loadTagData
     * has set up.
     */
    final void loadAllTags() {
        SLLib.GetAllTagDetails();
    }

    /**
     * Registers this fragment as the TagListener and enables consumption of tag-detail responses
     * before requesting, so the reply reaches onTagsLoaded.
     */
    private void loadTagData() {
        Logger.info("HomeTagsFragment", "loadTagDataFromLibrary is working");
        CoreMessageHandler.getInstance().setTagListener(this);
        SLLib.consumeResponseTagDetailsAction(true);

        loadAllTags();
    }

    /**
     * The cache and adapter are created on the first call only. Later calls reload the data and
     * show the views again.
     */
    public void showTagList() {
        loadTagData();

        if (thumbnailCache == null) {
            thumbnailCache = ThumbnailCache.create(getActivity());
        }

        if (adapter == null) {
            // tags is still null on the first call. onTagsLoaded passes each loaded list to the
            // adapter through setTags.
            adapter = new TagListAdapter(this, tags);
            listView.setAdapter(adapter);

        }

        listView.setVisibility(View.VISIBLE);

        tagsView.setVisibility(View.VISIBLE);
        searchInTagView.setVisibility(View.VISIBLE);
        editButton.setEnabled(true);

    }

    /**
     * Replaced as a whole by each onTagsLoaded. onMediaChanged returns early while it is null.
     */
    ArrayList<TrunxTag> tags;

    /** Builds a fresh list on every result; details must not be null. */
    @Override
    public void onTagsLoaded(TagDetail[] details) {

        tags = new ArrayList<TrunxTag>();
        // A HomeActivity host is needed here, through the cast in getHomeActivity.
        getHomeActivity().hideProgress();

        // Naming happens before sorting, so the fixed display names set by nameTags decide the
        // sort order.
        nameTags(details);
        tags.addAll(Arrays.asList(details));
        Collections.sort(tags, new TagNameComparator());

        // The adapter exists only after showTagList has run. That call comes from onCreateView,
        // before any load has been requested.
        adapter.setTags(tags);

        adapter.notifyDataSetChanged();

    }

    /**
     * Ids listed in the first switch get fixed display names, and most of them get bundled icons;
     * smart tags are named by file type (also the picker's TagsFragment).
     */
    static void nameTags(TagDetail[] details) {
        // Each entry goes through two independent switches, and the second wins. An entry matching
        // an id case that also has fileType 4 ends up with the Video name and icon. Ids 10004 and
        // 10104 get a name only, and their picture flags stay as they arrived.
        for (int i = 0; i < details.length; i++) {

            switch ((int) details[i].mId) {
            case 10001:
                details[i].mName = "Facebook";
                details[i].useInternalPic = true;
                details[i].nInternalPicID = R.drawable.tags_elem_facebook;
                break;
            case 10002:
                details[i].mName = "Instagram";
                details[i].useInternalPic = true;
                details[i].nInternalPicID = R.drawable.tags_elem_instagram;
                break;
            case 10003:
                details[i].mName = "Dropbox";
                details[i].useInternalPic = true;
                details[i].nInternalPicID = R.drawable.tags_elem_dropbox;
                break;
            case 10103:
                details[i].mName = "Mac";
                details[i].useInternalPic = true;
                details[i].nInternalPicID = R.drawable.tags_elem_mac;
                break;
            case 10105:
                details[i].mName = "Windows";
                details[i].useInternalPic = true;
                details[i].nInternalPicID = R.drawable.tags_elem_windows;
                break;
            case 10004:
                details[i].mName = "Google Drive";
                break;
            case 10104:
                details[i].mName = "Linux";
                break;
            }

            switch (details[i].fileType) {
            case 4:
                details[i].mName = "Video";
                details[i].useInternalPic = true;
                details[i].nInternalPicID = R.drawable.tags_elem_video;
                break;
            case 3:
                details[i].mName = "EchoPix";
                details[i].useInternalPic = true;
                details[i].nInternalPicID = R.drawable.tags_elem_echopix;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Every callback acts only while the fragment is resumed and active. Each one asks for a fresh
     * tag list, which then arrives through onTagsLoaded.
     */
    private MomentListenerAdapter dataListener = new MomentListenerAdapter() {
        @Override
        public void onSyncFinished() {
            // force refresh
            if (isResumed() && isActive()) {
                loadAllTags();
            }

        }

        @Override
        public void onEventChanged(MemEvent event) {
            if (isResumed() && isActive()) {
                loadAllTags();
            }
        }

        @Override
        public void onIndexChanged() {
            Logger.info("stat", "loadAllTagsFinished ");

            if (isResumed() && isActive()) {
                loadAllTags();
                // Redraws the rows that are already loaded. The new list replaces them when it
                // arrives in onTagsLoaded.
                adapter.notifyDataSetChanged();
                // open the next tag queued from the add dialog
                if (pendingTagNames.size() != 0) {
                    // At most one queued name is taken per call. With [A, B] queued, A is checked
                    // now and B waits for the next index change. A name the store does not know
                    // yet is dropped, not re-queued.
                    String name = pendingTagNames.pollFirst();
                    boolean valid = MomentStore.getInstance().hasTag(name);

                    if (valid) {
                        TrunxTag currTag = MomentStore.getInstance().getTagByName(name);
                        if (currTag != null) {
                            EventsSelectCenterForTagActivity.launch(getActivity(), currTag);
                        }

                    }

                }

            }
        }

        @Override
        public void onMediaChanged(MemMedia mem) {
            if (isResumed() && mem.type == 3 && isActive()) {
                if (tags == null) {
                    return;
                }
                for (Iterator<TrunxTag> it = tags.iterator(); it.hasNext();) {
                    TrunxTag tag = it.next();
                    // Every element is a TagDetail because tags is built only from TagDetail
                    // arrays. The adapter refreshes when a tag's cover path matches the changed
                    // file, once for each match.
                    if (((TagDetail) tag).coverPath.equals(mem.filename)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    };

    /**
     * The ACTION_CANCEL event ends any touch gesture in progress on the list before
     * setSelection(0) jumps back to the first row.
     */
    public void scrollListToTop() {
        if (listView != null) {
            MotionEvent cancelEvent;
            cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
            listView.dispatchTouchEvent(cancelEvent);
            listView.setSelection(0);
        }

    }

}
