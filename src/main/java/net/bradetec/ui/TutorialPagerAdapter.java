/*
 * Supplies an endless series of tutorial pages that cycle through three labels. When
 * activity.videoAvailable is false, each page also shows a screenshot bitmap that is decoded once
 * and cached on the activity; otherwise the image is hidden. Each page is a fresh
 * TutorialItemView, added to the container here and removed again in destroyItem.
 */
package net.bradetec.ui;

import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import net.bradetec.R;

class TutorialPagerAdapter extends PagerAdapter {
	
	final TrunxTutorialActivity activity;
	
	TutorialPagerAdapter(TrunxTutorialActivity activity) {
		this.activity = activity;
	}
	@Override
	public int getCount() {
		// Integer.MAX_VALUE lets the user keep swiping forward with no practical end.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so identity comparison matches a page to
		// its key.
		return view == object;
	}
	
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, position 7 gives 1 and shows the second label and screenshot.
        int styleResId = position % 3;
                TutorialItemView item = new TutorialItemView(activity, activity);
                switch (styleResId) {
                case 0:
                        item.label.setText(activity.getString(R.string.tutorial_label_first));
                        if (!activity.videoAvailable) {
                                // The bitmap is decoded only on first use and then shared by every
                                // page of this style.
                                if (activity.firstBitmap == null)
                                	activity.firstBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.screenshot_video_1);
                                item.image.setImageBitmap(activity.firstBitmap);
                        }
                        break;
                case 1:
                        item.label.setText(activity.getString(R.string.tutorial_label_second));
                        if (!activity.videoAvailable) {
                                if (activity.secondBitmap == null)
                                	activity.secondBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.screenshot_video_2);
                                item.image.setImageBitmap(activity.secondBitmap);
                        }
                        break;
                case 2:
                        item.label.setText(activity.getString(R.string.tutorial_label_third));
                        if (!activity.videoAvailable) {
                                if (activity.thirdBitmap == null)
                                	activity.thirdBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.screenshot_video_3);
                                item.image.setImageBitmap(activity.thirdBitmap);
                        }
                        break;
                }
                // INVISIBLE rather than GONE keeps the image's space in the layout.
                item.image.setVisibility(activity.videoAvailable ? View.INVISIBLE : View.VISIBLE);
                container.addView(item);
            return item;
    }
	
	@Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager rebuild every page on notifyDataSetChanged, so pages
        // already shown pick up a changed videoAvailable after that call.
        return POSITION_NONE;
    }
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
