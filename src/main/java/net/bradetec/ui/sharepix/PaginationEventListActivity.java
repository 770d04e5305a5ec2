/*
 * Base screen for a paged event list. It inflates a toolbar, a top bar and a MenuContainer, leaves
 * the content to setupContent, and keeps the toolbar hidden until selection mode starts.
 * Subclasses supply the active PaginationEventsListFragment through logoutNone; with the default
 * null, every call into a fragment is skipped. The top bar's listener drives selection: a click
 * toggles between mode 0 and mode 1 and passes the mode to the fragment, and dismiss clears the
 * shared selection set and finishes.
 */
package net.bradetec.ui.sharepix;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

import net.bradetec.R;
import net.bradetec.model.MemEvent;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.ui.BaseActivity;
import net.bradetec.ui.MenuContainer;
import net.bradetec.ui.TrunxGridTopBar;
import net.bradetec.ui.TrunxToolBar;
import net.bradetec.ui.ViewActionListener;

public class PaginationEventListActivity extends BaseActivity {

    private ViewGroup mainContent;
    private TrunxToolBar toolBar;
    private TrunxGridTopBar topBar;
    protected MenuContainer menuContainer;
    /**
     * The shared selection set returned by logoutFacebook. It is cleared on dismiss and on every
     * mode switch.
     */
    private HashSet<MemEvent> selectedEvents = new HashSet<MemEvent>();
    /**
     * 0 is browsing and 1 is selection, the same values the fragment's click handler checks.
     */
    public int selectMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_list);
        mainContent = (ViewGroup) findViewById(R.id.main_content);

        toolBar = (TrunxToolBar) findViewById(R.id.toolbar);
        toolBar.setItemVisibility(0, View.INVISIBLE);
        toolBar.setItemVisibility(2, View.INVISIBLE);
        topBar = (TrunxGridTopBar) findViewById(R.id.topbar);
        topBar.setToolBarListener(toolBarListener);

        menuContainer = (MenuContainer) findViewById(R.id.top_container);
        setupContent(mainContent);

        // The toolbar stays gone until mode 1 turns it on.
        setToolBarVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the fragment on every resume so its grid redraws.
        PaginationEventsListFragment f = logoutNone();
        if (f != null) {
            f.onReady();
        }
    }
    
    public void setToolBarVisible(boolean visible) {
        toolBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hook for subclasses, called once in onCreate after the views are found.
     */
    protected void setupContent(ViewGroup content) {
    }
    
    public HashSet<MemEvent> logoutFacebook() {
        return selectedEvents;
    }

    ViewActionListener toolBarListener = new ViewActionListener() {

        @Override
        public void onClick(View v) {
            toggleSelectMode(v);
        }

        @Override
        public void onDismiss() {
            logoutFacebook().clear();
            finish();
        }

        @Override
        public void onAction() {
            onSelectionCleared();
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open menu, and the key is consumed only when hide reports that
            // it did so.
            if (menuContainer.hide()) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }    

    /**
     * Subclasses return the current fragment here. The default null turns off toggling, the resume
     * refresh and the quota refresh.
     */
    protected PaginationEventsListFragment logoutNone() {
        return null;
    }
    
    protected void onSelectionCleared() {
    }

    /**
     * The clicked view's selected flag holds the mode: unselected switches to mode 1 and shows the
     * toolbar, and selected returns to mode 0 and hides it. The selection is cleared on every
     * switch.
     */
    protected void toggleSelectMode(View v) {
        PaginationEventsListFragment fragment = logoutNone();
        if (fragment != null) {
            logoutFacebook().clear();
            if (v.isSelected()) {
                selectMode = 0;
                fragment.onPageSelected(selectMode);
                v.setSelected(false);
                setToolBarVisible(false);
            } else {
                v.setSelected(true);
                selectMode = 1;
                fragment.onPageSelected(selectMode);
                setToolBarVisible(true);
            }
        }
    }

    @Override
    protected void onQuotaUpdated(TrunxQuotaInfo quota) {
        // The fragment is refreshed only when the quota reports it is exceeded.
        if (quota.isExceedQuota()) {
            PaginationEventsListFragment f  = logoutNone();
            if (f != null) {
                f.onReady();
            }
        }
    }
}
