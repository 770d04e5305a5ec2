/*
 * Shows a panel of checkable tags, lets the user create new tags from a text field, and hands the
 * chosen tags to a TagsCallback. The constructor inflates the layout, wires the listeners,
 * registers this view as the CoreMessageHandler tag listener and calls SLLib.GetAllTagDetails.
 * onTagsLoaded builds the filtered, sorted allTags list and feeds the adapter, which ensureAdapter
 * creates lazily. Row clicks toggle each CheckableTag and keep selectedTags in step. dismiss
 * undoes the registration, removes the keyboard watcher and hides the parent MenuContainer, so
 * every exit path (cancel or accept) should go through it.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.bradetec.R;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.TagListener;
import net.bradetec.core.cache.ThumbnailCache;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.eventbus.TagNameComparator;
import net.bradetec.lib.SLLib;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public class CheckTagsListView extends FrameLayout implements TagListener {
    private View acceptButton;
    private View cancelButton;
    private View clearButton;
    /**
     * Tag input field, shared by the editor-action handler, the clear and accept buttons, and
     * hideKeyboard, which uses its window token.
     */
    EditText editText;
    ListView listView;
    /**
     * Name of the most recent tag sent to SLLib.addNewTag from either the editor action or the
     * accept button.
     */
    String lastAddedTag;
    /**
     * Set only by the global-layout listener from watchKeyboardLayout; it stays false until that
     * method is called.
     */
    boolean keyboardShowing;
    private TagsCallback acceptListener;

    /**
     * Tags the user has checked or matched by name, in the order they were added; passed as the
     * same list object to the accept listener and to the adapter's refresh.
     */
    ArrayList<TrunxTag> selectedTags = new ArrayList<TrunxTag>();
    /**
     * Null until the first onTagsLoaded call, and replaced with a new list on each later call;
     * several methods treat null as "not loaded yet".
     */
    ArrayList<TrunxTag> allTags;
    TagListAdapter2 mAdapter;
    ThumbnailCache cacheManager;
    /**
     * Holds a CompletionListener per tag name created through the accept button; a second create
     * for the same name replaces the earlier entry.
     */
    private HashMap<String, CompletionListener> pendingCallbacks;
    private View watchedRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    public CheckTagsListView(Activity context) {
        this(context, null);
    }

    public CheckTagsListView(Activity context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CheckTagsListView(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        pendingCallbacks = new HashMap<String, CompletionListener>();

        inflate(context, R.layout.check_tags_list_view, this);
        listView = (ListView) findViewById(R.id.selections);

        View titleLayout = findViewById(R.id.editname);
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        cancelButton = findViewById(R.id.cancle);
        acceptButton = findViewById(R.id.accept);

        cacheManager = ThumbnailCache.getInstance(context);

        editText = (EditText) findViewById(R.id.edit);
        editText.setTypeface(FontUtils.proximaLight());
        editText.setTextSize(15);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other action ids leaves those actions to the default editor
                // handling.
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {

                    EditText textInput = (EditText) v;
                    String tagName = textInput.getText().toString();

                    // An empty field skips creation but still clears the text and hides the
                    // keyboard below.
                    if (!TextUtils.isEmpty(tagName)) {
                        // Only names that MomentStore does not already know are created, and the
                        // tag details are then requested again so the new tag can show up in the
                        // list.
                        boolean isDuplictedTag = MomentStore.getInstance().hasTag(
                                tagName);

                        if (!isDuplictedTag) {
                            SLLib.addNewTag(tagName);
                            Logger.info("AddTag", "SLLib.addNewTag");
                            SLLib.GetAllTagDetails();
                            lastAddedTag = tagName;
                        }
                    }
                    textInput.setText("");
                    InputMethodManager mgr = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(textInput.getWindowToken(),
                            0);
                    handled = true;
                }
                return handled;
            }

        });
        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        acceptButton.setOnClickListener(clickListener);

        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Clicks before the tags have loaded find no adapter and are ignored.
                if (ensureAdapter()) {
                    CheckableTag item = (CheckableTag) mAdapter.getItem(position);
                    item.checked = !item.checked;

                    if (item.checked) {
                        selectedTags.add(item.tag);
                    } else {
                        // Unchecking removes the first entry equal to the item's tag from
                        // selectedTags.
                        selectedTags.remove(item.tag);
                    }

                    // Redraws only the clicked row so its check icon matches the new state,
                    // without refreshing the whole list.
                    updateItemView(position, (TagItemView2) view);
                }
            }

        });

        TextView title = (TextView) findViewById(R.id.editname);
        title.setTypeface(FontUtils.proximaRegular());
        title.setTextSize(18);

        CoreMessageHandler.getInstance().setTagListener(this);
        SLLib.consumeResponseTagDetailsAction(true);
        SLLib.GetAllTagDetails();
    }

    /**
     * Builds the adapter only once allTags exists and then keeps it, so later tag loads go through
     * mAdapter.refresh rather than a new adapter; returns false while no tags have arrived.
     */
    final boolean ensureAdapter() {
        if (mAdapter == null) {
            if (allTags != null) {
                mAdapter = new TagListAdapter2(this, allTags);
                listView.setAdapter(mAdapter);
            }
        }
        return (mAdapter != null);
    }

    /**
     * Rows alternate in colour by position: rows 0, 2, 4 get the dark bar drawable and rows 1, 3,
     * 5 get colour 0 (fully transparent).
     */
    void updateItemView(int position, TagItemView2 v) {
        if (ensureAdapter()) {
            CheckableTag item = (CheckableTag) mAdapter.getItem(position);
            v.rightIcon
                    .setImageResource(item.checked ? R.drawable.btn_sharedpix_select_selec
                            : R.drawable.btn_tags_select_dissa);

            if (position % 2 == 0) {
                v.setBackgroundResource(R.drawable.elm_taggrid_darkbar);
            } else {
                v.setBackgroundColor(0);
            }
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.clear:
                    editText.setText("");
                    hideKeyboard();
                    break;
                case R.id.cancle:
                    dismiss();
                    hideKeyboard();
                    break;
                // With text present, the accept button first tries to match the text to an
                // existing tag name. On a match, the tag is added to the selection (once) and the
                // panel closes. With no match, a new tag is created and the panel stays open. With
                // empty text, it simply accepts the current selection.
                case R.id.accept:
                    String inputTag = editText.getText().toString();
                    if (!TextUtils.isEmpty(inputTag)) {
                        if (allTags != null) {
                            boolean isExistted = false;
                            // The loop does not stop at the first match, so every loaded tag with
                            // that exact name is added to the selection.
                            for (TrunxTag tag : allTags) {
                                if (inputTag.equals(tag.mName)) {
                                    if (!selectedTags.contains(tag)) {
                                        selectedTags.add(tag);
                                    }
                                    isExistted = true;
                                }
                            }
                            // The panel stays open here: the new tag is created, a
                            // CheckTagsRefreshListener is stored under its name, and the tag
                            // details are fetched again.
                            if (!isExistted) {
                                Toast.makeText(
                                        getContext(),
                                        getResources()
                                                .getString(
                                                        R.string.add_to_tag_creating_tag_toast,
                                                        inputTag),
                                        Toast.LENGTH_SHORT).show();
                                SLLib.addNewTag(inputTag);
                                putPendingCallback(inputTag,
                                        new CheckTagsRefreshListener(CheckTagsListView.this));
                                SLLib.GetAllTagDetails();
                                lastAddedTag = inputTag;
                                editText.setText("");
                                InputMethodManager mgr = (InputMethodManager) getContext()
                                        .getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(
                                        editText.getWindowToken(), 0);
                            } else {
                                acceptSelection();
                            }
                        }
                    } else {
                        acceptSelection();
                    }

                    hideKeyboard();
                    break;
            }
        }
    };

    final void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Calls the accept listener, when one is set, before dismiss. The listener receives the live
     * selectedTags list rather than a snapshot.
     */
    final void acceptSelection() {
        if (acceptListener != null) {
            acceptListener.onTagsChanged(selectedTags);
        }
        dismiss();
    }

    public void setAcceptTagItemsListener(TagsCallback listener) {
        acceptListener = listener;
    }


    /**
     * Precondition: the parent must be a MenuContainer or null; any other parent type makes this
     * cast throw ClassCastException.
     */
    private MenuContainer getParentContainer() {
        return (MenuContainer) getParent();
    }

    final void dismiss() {
        // Clearing the tag listener and calling consumeResponseTagDetailsAction(false) reverse the
        // two registrations made in the constructor.
        CoreMessageHandler.getInstance().setTagListener(null);
        SLLib.consumeResponseTagDetailsAction(false);
        stopWatchingKeyboardLayout();

        MenuContainer container = getParentContainer();
        if (container != null) {
            container.hide();
        }
    }

    @Override
    public void onTagsLoaded(TagDetail[] arrays) {
        // Keeps only tags whose MomentStore.tagCategory is 0 and sorts them with
        // TagNameComparator, so the adapter positions follow that sorted order.
        allTags = new ArrayList<TrunxTag>();
        for (int i = 0; i < arrays.length; i++) {
            if (0 == MomentStore.tagCategory(arrays[i])) {
                allTags.add(arrays[i]);
            }
        }
        Collections.sort(allTags, new TagNameComparator());

        if (ensureAdapter()) {
            // The current selection is passed along with the tags, presumably so the adapter can
            // mark rows already chosen.
            mAdapter.refresh(allTags, selectedTags);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void watchKeyboardLayout(final View rootView) {

        // Removing any earlier listener first keeps at most one global-layout listener registered,
        // even if this method is called repeatedly.
        stopWatchingKeyboardLayout();
        if (rootView != null) {
            watchedRootView = rootView;
            keyboardLayoutListener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            Rect r = new Rect();
                            rootView.getWindowVisibleDisplayFrame(r);

                            int screenHeight = rootView
                                    .getRootView()
                                    .getHeight();
                            // a large gap between root height and visible frame means the soft keyboard is up
                            int heightDifference = screenHeight
                                    - (r.bottom - r.top);
                            // Example: a 1920-pixel root with a visible frame 1200 pixels tall
                            // gives 720, above 100, so the list is disabled while the keyboard is
                            // up. A gap of 100 or less re-enables it.
                            if (heightDifference > 100) {
                                keyboardShowing = true;
                                if (listView != null) {
                                    listView.setEnabled(false);
                                }
                            } else {
                                keyboardShowing = false;
                                if (listView != null) {
                                    listView.setEnabled(true);
                                }
                            }
                        }
                    };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        }

    }

    /**
     * Safe to call when nothing is being watched. It always leaves both fields null, so a later
     * watchKeyboardLayout starts from a clean state.
     */
    private void stopWatchingKeyboardLayout() {
        if (watchedRootView != null && keyboardLayoutListener != null) {
            watchedRootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        watchedRootView = null;
        keyboardLayoutListener = null;
    }

    private void putPendingCallback(String key, CompletionListener cb) {
        pendingCallbacks.put(key, cb);
    }

    /**
     * Removes and returns the listener stored for that tag name, or null if none is pending.
     */
    CompletionListener removePendingCallback(String key) {
        return pendingCallbacks.remove(key);
    }

}
