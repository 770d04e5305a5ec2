/*
 * Supplies the full-view pager with one fragment for each entry of the activity's items list,
 * built from the position and that entry's event. When the pager's primary fragment changes, it
 * asks the activity to update its audio control for that fragment and then calls preloadAround
 * with the new position.
 */
package net.bradetec.ui.sharepix;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.bradetec.ui.PerformanceFragmentPagerAdapter;

class SharepixFullViewPagerAdapter extends PerformanceFragmentPagerAdapter {
	final SharepixFullViewActivity activity;
	public SharepixFullViewPagerAdapter(SharepixFullViewActivity sharepixFullViewActivity, FragmentManager fm) {
        super(fm);
		activity = sharepixFullViewActivity;
    }

    @Override
    public int getCount() {
        return activity.items.size();
    }

    @Override
    public Fragment getItem(int position) {
        SharepixFullViewFragment fragment = SharepixFullViewFragment.newInstance(position, activity.items.get(position).getEvent());
        return fragment;
    }

    @Override
    protected void onPrimaryFragmentChanged(int pos, Fragment primary) {
        // A null primary fragment triggers neither call.
        if (primary != null) {
            SharepixFullViewFragment fragment = (SharepixFullViewFragment) primary;
            activity.updateAudioControl(fragment);
            activity. preloadAround(pos);
        }
    }
}
