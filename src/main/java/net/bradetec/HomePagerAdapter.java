/*
 * Supplies the home screen's three pages to the pager: position 0 gets a TimelineFragment, 1 a
 * HomeCalendarFragment and 2 a HomeTagsFragment. Each getItem call builds a new fragment and gives
 * it the HomeActivity. The fragment is activated only when its position equals
 * activity.currentPage.
 */
package net.bradetec;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.bradetec.ui.HomeCalendarFragment;
import net.bradetec.ui.HomeTagsFragment;
import net.bradetec.ui.LifeCycleFragment;
import net.bradetec.ui.TimelineFragment;
import net.bradetec.ui.TrunxFragmentPagerAdapter;
import net.bradetec.util.Logger;

class HomePagerAdapter extends TrunxFragmentPagerAdapter
{
    final HomeActivity activity;
    
    public HomePagerAdapter(HomeActivity activity, FragmentManager fm)
    {
        super(fm);
        this.activity = activity;
    }
    
    @Override
    public int getCount()
    {
        // The page count is fixed, and changing it needs matching cases in getItem.
        return 3;
    }
    
    @Override
    public Fragment getItem(int position)
    {
        LifeCycleFragment fragment = null;
        // getCount is 3, so positions 0-2 map straight to the cases, and the default case leaves
        // fragment null.
        switch (position % 3)
        {
            case 0:
            {
                TimelineFragment home = new TimelineFragment();
                home.setActivity(activity);
                fragment = home;
                
                break;
            }
            case 1:
            {

                
		        Logger.info("grass", "HomeActitiy: getItem is working, create homecontainer");
		        
                HomeCalendarFragment home = HomeCalendarFragment.newInstance();
                home.setActivity(activity);
                fragment = home;

                break;
            }
            case 2:
            {
                HomeTagsFragment home = HomeTagsFragment.newInstance();
                home.setActivity(activity);
                fragment = home;

                break;
            }

            default:
                break;
        }
        
        // The null check keeps activate from running for a position that no case matched.
        if (position == activity.currentPage && fragment != null)
        {
            fragment.activate();
        }
        
        return fragment;
    }
}
