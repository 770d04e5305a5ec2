/*
 * Pages through the moments of one shared album in a ViewPager, one PaginationEventsListFragment
 * per moment, and lets the user import selected photos. trackExportClick asks SLLib to reserve
 * moments around startTime. trackAddSharedpixClick then reads up to eleven neighbours into moments
 * and re-centres the pager. This rebuild runs at start, when the user reaches either end page, and
 * when SharepixHandler reports this roomId. Push messages for roomServerId trigger a download or
 * send the user back to HomeActivity.
 */
package net.bradetec.ui.sharepix;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.ui.PageListener;
import net.bradetec.ui.TrunxEventListActivity;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.Logger;

public class SharepixMomentActivity extends TrunxEventListActivity implements View.OnClickListener
{
    private ImageCache          momentCache;
    private ViewPager           viewPager;
    private SharepixPagerAdapter pagerAdapter;
    /**
     * startTime is the moment the pager centres on. roomId is passed to SLLib and roomServerId is
     * matched against push messages; both stay -1 until read from the intent.
     */
    int                         startTime;
    int                         roomId = -1;
    private int                 roomServerId = -1;
    /**
     * The pager position of the page on screen, and the position getCurrentSelectable resolves.
     */
    int                         currentIndex;
    /**
     * Ordered from offset 5 down to -5, keeping only offsets SLLib returned with status 2, so a
     * position does not map to a fixed offset.
     */
    ArrayList<SharepixMomentInfo>  moments       = new ArrayList<SharepixMomentInfo>();

    @Override
    protected PageListener getCurrentPage()
    {
        return getCurrentSelectable();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        // Toolbar items 0 and 2 are set to View.INVISIBLE (4) and item 1, the share button, to
        // View.VISIBLE (0).
        getToolBar().setItemVisibility(0, 4);
        getToolBar().setItemVisibility(2, 4);
        momentCache = ImageCache.getInstance(this);

        // Contruct ViewPager and its adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new SharepixPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        viewPager.setOffscreenPageLimit(1);
        setupPageListener();
        getToolBar().setItemVisibility(0, 4);
        getToolBar().setItemVisibility(2, 4);
        getToolBar().setItemVisibility(1, 0);
        getToolBar().setItemClickListener(1, new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                try
                {
                    ImageView imageView = (ImageView) v;
                    // The share menu opens only when the button's drawable level is at least 1. A
                    // view that is not an ImageView, or one with no drawable, throws; the
                    // exception is caught and only printed.
                    int level = imageView.getDrawable().getLevel();
                    if (level >= 1)
                    {
                        showShareMenu();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }}
            
        );
        
        startTime = getIntent().getIntExtra("sharepix_moment_key", -1);
        roomId = getIntent().getIntExtra("sharepix_room_id", -1);
        roomServerId = getIntent().getIntExtra("sharepix_room_server_id", -1);
        // Without a start time or a room id in the intent, the activity finishes before it loads
        // moments or registers momentListener.
        if (startTime == -1 || roomId == -1)
        {
            finish();
            return;
        }
        
        trackExportClick(startTime);
        SharepixHandler.getInstance().setPageListener(momentListener);
    }
    
    private void trackExportClick(int startTime)
    {
        // Passes roomId, startTime, -5 and 6 to SLLib, then rebuilds the pager list from what
        // SLLib now returns.
        SLLib.reserveMomentsForGridView(roomId, startTime, -5, 6);
        trackAddSharedpixClick();
    }
    
    /**
     * Rebuilds moments from scratch. For each offset from 5 down to -5 it keeps the moment only
     * when the call returns 2. Example: if all eleven return 2, offset 0 sits at position 5; if
     * offsets 5 and 4 return anything else, there are 9 entries and offset 0 sits at position 3.
     */
    private void trackAddSharedpixClick()
    {
        Logger.info("sma", "notifyViewpagerDataSetChanged begin: currentIndex: " + currentIndex + " count: " + moments.size() + " mStartTime: " + startTime);
        moments.clear();
        for (int i = 5; i >= -5; --i)
        {
            SPPartialMoment moment = new SPPartialMoment();
            switch (SLLib.getMomentForGridView(roomId, startTime, i, moment))
            {
                case 2:
                {
                    SharepixMomentInfo mi = new SharepixMomentInfo(this);
                    mi.offset = i;
                    mi.startTime = moment.mStartTime;
                    mi.label = moment.getLocation();
                    mi.index = roomId;
                    moments.add(mi);
                    break;
                }
            }
        } 
        
        logMoments();
        
        currentIndex = findMomentIndex(startTime);

        // The adapter is notified before setCurrentItem, so the pager moves within the rebuilt
        // list. The header and the fragment at the new position are then updated.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentIndex);
        trackMoreClick(currentIndex);
        PaginationEventsListFragment fragment = getCurrentSelectable();
        if (fragment != null) fragment.activate();
        Logger.info("sma", "notifyViewpagerDataSetChanged : currentIndex: " + currentIndex + " count: " + moments.size() + " mStartTime: " + startTime + " currentFragment: " + fragment);
    }
    
    private void logMoments()
    {
        int count = moments.size();
        for (int i = 0; i < count; ++i)
        {
            SharepixMomentInfo mi = moments.get(i);
            Logger.info("sma", "logMomentInfo offset :" + mi.getOffset() + " time: " + mi.getStartTime() + " date: " + DateFormatter.formatDate(mi.getStartTime()));
        }
    }
    
    
    
    @Override
    protected void showShareMenu()
    {
        // Holds one item whose width is -2, LayoutParams.WRAP_CONTENT. It passes the events
        // selected on the current page to SLLib.importEventsToTimeline for this room and shows a
        // toast.
        SharepixGridShareMenu shareView = new SharepixGridShareMenu(this);
        
        shareView.addMenuItem(0, 
                R.string.sharepix_import_to_my_trunx_account, 
                R.drawable.btn_addtotrunxaccount_norml,
                -2, 
                R.dimen.sharemenu_item_margin_left,
                new View.OnClickListener() 
                {
                    public void onClick(View v) 
                    {
                        trackAddToAccountClick();
                        ArrayList<MemEvent> medEvents = getSelectedEvents().toList();
                        SLLib.importEventsToTimeline(roomId, medEvents);
                        Toast.makeText(SharepixMomentActivity.this, getString(R.string.sharepix_importing_photos_to_your_trunx_account), Toast.LENGTH_SHORT).show();
                    }
                });
        
        showInMenuContainer((View) shareView);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (momentCache != null)
        {
        }
    }

    private void setupPageListener()
    {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                
                // The outgoing fragment is deactivated before currentIndex moves, because
                // getCurrentSelectable resolves through currentIndex.
                PaginationEventsListFragment fragment = getCurrentSelectable();
                if(fragment != null)
                    fragment.deactivate();
                
                currentIndex = position;
                trackMoreClick(position);
                fragment = getCurrentSelectable();
                if (fragment != null)
                {
                    // The incoming fragment receives the current selection mode before it is
                    // activated.
                    fragment.onPageSelected(selectionMode);
                    fragment.activate();
                }
                
                // Reload the moments around the first or last page.
                if (position == 0 || position == moments.size() - 1)
                {
                    // For example, with 11 moments, selecting position 10 takes the offset -5
                    // moment's start time. After the rebuild that moment is offset 0, and the
                    // pager jumps to its new middle position.
                    SharepixMomentInfo mi = moments.get(position);
                    
                    startTime = mi.getStartTime();
                    trackExportClick(startTime);
                }
            }
        });
    }

    /**
     * Updates the date and location header from the moment at index; an index past the end is
     * ignored.
     */
    final void trackMoreClick(int index)
    {
        if (index < moments.size())
        {
            SharepixMomentInfo mi = moments.get(index);
            if (mi != null)
            {
                setDateAndLocation(mi.getStartTime(), getShortNames(mi.getLabel()));
            }
        }
    }

    @Override
    protected void onContentViewReady(ViewGroup contentView)
    {
        View.inflate(this, R.layout.moment_detail_pager, contentView);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        SharepixHandler.getInstance().removePageListener(momentListener);
    }

    @Override
    public ImageCache getImageCache()
    {
        return momentCache;
    }

    /**
     * Uses ArrayList.indexOf, so matching follows SharepixMomentInfo.equals; returns -1 when the
     * moment is absent.
     */
    public int indexOfMoment(SharepixMomentInfo mi)
    {
        return moments.indexOf(mi);
    }

    public SharepixMomentInfo showExportProgress(int offset)
    {
        // Returns null for any position outside 0 to size minus 1.
        if (offset >= 0 && offset < moments.size())
        {
            return moments.get(offset);
        }
        return null;
    }

    protected PaginationEventsListFragment getCurrentSelectable()
    {
        // Returns null when the adapter has no fragment at currentIndex, so callers check for it.
        return (PaginationEventsListFragment) pagerAdapter.findFragment(currentIndex);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v)
    {
        // Each tap toggles the pager between the low-profile system UI and the normal visible
        // state.
        if ((viewPager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0)
        {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else
        {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Finds the entry whose start time matches and whose offset is 0, and falls back to position 0
     * when none matches.
     */
    private int findMomentIndex(int startTime)
    {
        int index = 0;
        int count = moments.size();
        for (int i = 0; i < count; ++i)
        {
            SharepixMomentInfo mi = moments.get(i);
            if (mi.getStartTime() == startTime && mi.getOffset() == 0)
            {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Registered with SharepixHandler in onCreate and removed in onDestroy.
     */
    SharepixPageListener        momentListener   = new SharepixPageListener()
    {
        @Override
        public void onPageDeselected(int index)
        {
            // Reloads the data of the fragment at currentIndex; the index argument is not used.
            PaginationEventsListFragment fragment = getCurrentSelectable();
            Logger.info("sma", "notifyMomentGridEventListChanged : currentIndex: " + currentIndex + " count: " + moments.size() + " currentFragment: " + fragment);
            if (fragment != null)
            {
                fragment.reloadData();
            }
        }

        @Override
        public void onPageSelected(int index)
        {
            // Only a notification whose index equals this roomId rebuilds the list, still centred
            // on the current startTime.
            if (index == roomId)
            {
                Logger.info("sma", "notifyMomentListChanged begin--------------------------------------");
                trackExportClick(startTime);
                Logger.info("sma", "-------------------------notifyMomentListChanged end: currentIndex: " + currentIndex + " count: " + moments.size());
            }
        }
    };
    
    @Override
    protected void onGcmMessage(String messageType, String msg,
            int server_id, Intent intent) {
        Logger.info("gcm", "room moments page receiveGcmMessage type: "
                + messageType + " message: " + msg + " serverid: " + server_id + " roomserverid: " + roomServerId);

        // Messages for other server ids are only logged. Join-room variants do nothing. Shared-pix
        // and quit-room variants download events for roomId, and close-room and kickout variants
        // leave the room.
        if (roomServerId == server_id) {
            if (messageType.equals("push_msg_join_room")
                    || messageType.equals("push_msg_join_room_one_param")
                    || messageType.equals("push_msg_join_room_two_params")) {

            } else if (messageType.equals("push_msg_shared_pix")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage share pix");
                SLLib.downloadEventFromServer_refactor(roomId);
            } else if (messageType.equals("push_msg_shared_pix_one_param")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage share pix");
                SLLib.downloadEventFromServer_refactor(roomId);
            } else if (messageType.equals("push_msg_shared_pix_two_params")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage share pix");
                SLLib.downloadEventFromServer_refactor(roomId);
            } else if (messageType.equals("push_msg_close_room")) { 
                Logger.info("gcm", "room moments page  receiveGcmMessage close room");
                leaveRoom();
                
            } else if (messageType.equals("push_msg_close_room_one_param")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage close room");
                leaveRoom();
            } else if (messageType.equals("push_msg_close_room_two_params")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage close room");
                leaveRoom();
            } else if (messageType.equals("push_msg_kickout")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage kickout member");
                leaveRoom();
            } else if (messageType.equals("push_msg_kickout_one_param")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage kickout member");
                leaveRoom();
            } else if (messageType.equals("push_msg_kickout_two_params")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage kickout member");
                leaveRoom();
            } else if (messageType.equals("push_msg_quit_room")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage quit room");
                SLLib.downloadEventFromServer_refactor(roomId);
            } else if (messageType.equals("push_msg_quit_room_one_param")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage quit room");
                SLLib.downloadEventFromServer_refactor(roomId);
            } else if (messageType.equals("push_msg_quit_room_two_params")) {
                Logger.info("gcm", "room moments page  receiveGcmMessage quit room");
                SLLib.downloadEventFromServer_refactor(roomId);
            }
        }

    }
    
    /**
     * Finishes this screen and opens HomeActivity.
     */
    private void leaveRoom() {
        finish();
        Intent it = new Intent(this, HomeActivity.class);
        startActivity(it);

    }
}
