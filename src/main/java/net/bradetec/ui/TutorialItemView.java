/*
 * One tutorial page: inflates tutorial_item into itself, sizes itself to fill the ViewPager, and
 * exposes a semibold label and an image for TutorialPagerAdapter to fill.
 */
package net.bradetec.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class TutorialItemView extends FrameLayout {
	
	final TrunxTutorialActivity activity;
	TextView label;
    ImageView image;
	
    public TutorialItemView(TrunxTutorialActivity activity, Context context) {
        super(context);
        this.activity = activity;
        View.inflate(activity, R.layout.tutorial_item , this);
        // Layout params are set here so the page fills the pager in both directions before it is
        // added.
        ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(layoutParams);
        label = (TextView) findViewById(R.id.lable);
        label.setTypeface(FontUtils.proximaSemibold());
        image = (ImageView) findViewById(R.id.content);
    }

}
