/*
 * Shows one ViewPager page per MomentStore stat entry, each a PaginateMonthEventsListFragment, and
 * titles the screen with the formatted time of the visible entry. The listeners use
 * currentPosition, the selected page, to find the fragment to update. Media changes of type 3 go
 * to that fragment, and action 0 from CoreMessageHandler reloads it. Saved stats close the screen
 * when none remain and refresh the adapter otherwise. Listeners are registered in onCreate and
 * removed in onDestroy; the image cache is released in onStop.
 */
package net.bradetec.ui;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import net.bradetec.R;
import net.bradetec.core.ActionListener;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.model.MemMedia;
import net.bradetec.model.StatInfo;
import net.bradetec.util.DateFormatter;

public class StatMonthDetailActivity extends TrunxEventListActivity implements View.OnClickListener {

    MonthDetailPagerAdapter pagerAdapter;

    private ImageCache imageCache;
    private ViewPager pager;
    /**
     * Index of the selected page; it stays 0 when no starting position is passed and must be in
     * range of the stat list, because onCreate reads that entry directly.
     */
    int currentPosition;
    private final MomentListenerAdapter eventListener = new MomentListenerAdapter() {
        @Override
        public void onMediaChanged(MemMedia media) {
            // Only media of type 3 is passed on, and only to the fragment at currentPosition;
            // other pages do not receive it.
            if (media.type == 3) {
                PaginateMonthEventsListFragment fragment = (PaginateMonthEventsListFragment) pagerAdapter.findFragment(currentPosition);
                if (fragment != null) {
                    fragment.onMediaChanged(media);
                }
            }
        }
    };

    ActionListener selectionListener = new ActionListener() {
        @Override
        public void onActionDone(int action) {
            // Action 0 reloads the visible page; the loading indicator is cancelled only when that
            // fragment was found.
            if (action == 0) {
                PaginateMonthEventsListFragment fragment = (PaginateMonthEventsListFragment) getCurrentPage();
                if (fragment != null) {
                    fragment.reload();
                    cancelLoadingIndicator();
                }
            }
        }
    };

    boolean needsRefresh = false;
    private final MomentListenerAdapter dataListener = new MomentListenerAdapter() {
        @Override
        public void onStatsSaved() {
            // An empty stat list closes the screen since no page is left; otherwise needsRefresh
            // is raised before notifyDataSetChanged, so it is already true when the adapter is
            // told of the change.
            if (MomentStore.getInstance().getStatInfoCount() <= 0) {
                finish();
            } else {
                needsRefresh = true;
                pagerAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // With no stat entries there is nothing to page through, so the activity finishes before
        // setting up listeners, cache or pager.
        if (MomentStore.getInstance().getStatInfoCount() <= 0) {
            finish();
            return;
        }

        MomentStore.getInstance().addMomentListener(eventListener);
        MomentStore.getInstance().addMomentListener(dataListener);

        imageCache = ImageCache.from(this);
        imageCache.setPlaceholder(R.drawable.gridmode_elem_placeholder);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new MonthDetailPagerAdapter(this, getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);

        pager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // One page on each side of the current one is kept alive besides it.
        pager.setOffscreenPageLimit(1);
        setupPageChangeListener();

        // current_stat_pos picks the starting page. -1 means none was given, so currentPosition
        // keeps 0 and the first entry titles the screen. For example, an extra of 2 selects the
        // third page and takes the title from getStatInfos().get(2).
        final int startingPosition = getIntent().getIntExtra("current_stat_pos", -1);
        if (startingPosition != -1) {
            pager.setCurrentItem(startingPosition);
            currentPosition = startingPosition;
        }
        // This activity's listener is installed here and reset to null in onDestroy.
        CoreMessageHandler.getInstance().setActionListener(selectionListener);

        StatInfo info = (StatInfo) MomentStore.getInstance().getStatInfos().get(currentPosition);
        setDateAndLocation(DateFormatter.formatDate(info.time), "");
    }

    private void setupPageChangeListener() {
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // currentPosition is updated before the lookup, so the listeners and
                // getCurrentPage refer to the new page from here on.
                currentPosition = position;
                PaginateMonthEventsListFragment fragment = (PaginateMonthEventsListFragment) pagerAdapter
                        .findFragment(currentPosition);
                if (fragment != null) {
                    updateSelectAllText();
                    // The new page gets the current selection mode and is activated, then its own
                    // StatInfo supplies the title date; nothing changes if the fragment is not
                    // found.
                    fragment.onPageSelected(selectionMode);
                    fragment.activate();
                    StatInfo info = fragment.getStatInfo();
                    setDateAndLocation(DateFormatter.formatDate(info.time), "");

                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    @Override
    protected void onContentViewReady(ViewGroup content) {
        View.inflate(this, R.layout.moment_detail_pager, content);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MomentStore.getInstance().removeMomentListener(eventListener);
        MomentStore.getInstance().removeMomentListener(dataListener);
        CoreMessageHandler.getInstance().setActionListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // imageCache is null when onCreate finished early on an empty store.
        if (imageCache != null)
            imageCache.release();
    }

    @Override
    public ImageCache getImageCache() {
        return imageCache;
    }

    @Override
    protected PageListener getCurrentPage() {
        return (PaginateMonthEventsListFragment) pagerAdapter.findFragment(currentPosition);
    }

    @TargetApi(11)
    @Override
    public void onClick(View v) {
        // Each tap flips between low-profile and fully visible system UI, depending on whether the
        // low-profile bit is set now. @TargetApi(11) marks these calls as needing API 11.
        if ((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {

            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}
