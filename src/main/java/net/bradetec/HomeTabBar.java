/*
 * Drives the home screen's tab bar: three labels with subscript markers, the avatar, the upload
 * and notification indicators, and the single and multi select buttons. The constructor looks up
 * every view on the HomeActivity, so it must run after that activity's content view is set; it
 * then selects tab 0 and loads the avatar. selectTab restyles every label for the chosen index and
 * records that index, which setSubscriptVisible and getTab read. saveTab and restoreTab keep one
 * earlier index to return to.
 */
package net.bradetec;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.util.BitmapUtils;
import net.bradetec.util.FontUtils;

class HomeTabBar {
    final HomeActivity activity;

    /**
     * Last index given to selectTab, stored even when no case matches it.
     */
    private int currentTab;
    /**
     * Holds 0 until saveTab is first called, so an early restoreTab selects tab 0.
     */
    private int savedTab;

    private TextView timelineLabel;
    private ImageView timelineSubscript;
    private TextView calendarLabel;
    private ImageView calendarSubscript;
    private TextView tagsLabel;
    private ImageView tagsSubscript;

    private ImageView avatar;

    private FrameLayout uploadIndicator;
    private TextView uploadCount;
    private ImageView notifyIndicator;

    private ImageView singleSelectButton;
    private ImageView multiSelectButton;
    
    public HomeTabBar(HomeActivity activity) {
        this.activity = activity;

        timelineLabel = (TextView) activity.findViewById(R.id.textvTimeLine);
        timelineLabel.setTypeface(FontUtils.proximaSemibold());

        timelineSubscript = (ImageView) activity.findViewById(R.id.imgvTimeLineSubscript);

        calendarLabel = (TextView) activity.findViewById(R.id.textvCalendar);
        calendarLabel.setTypeface(FontUtils.proximaSemibold());

        calendarSubscript = (ImageView) activity.findViewById(R.id.imgvCalendarSubscript);

        tagsLabel = (TextView) activity.findViewById(R.id.textvTags);
        tagsLabel.setTypeface(FontUtils.proximaSemibold());

        tagsSubscript = (ImageView) activity.findViewById(R.id.imgvTagsSubscript);

        avatar = (ImageView) activity.findViewById(R.id.imagevAvantar);
        

        uploadIndicator = (FrameLayout) activity.findViewById(R.id.frmlUploadIndicator);
        // The upload and notify indicators start hidden, and setUploadCount and setNotifyIndicator
        // show them.
        uploadIndicator.setVisibility(View.INVISIBLE);

        uploadCount = (TextView) activity.findViewById(R.id.txtvUploadNum);
        uploadCount.setTypeface(FontUtils.proximaSemibold());
        uploadCount.setVisibility(View.INVISIBLE);

        notifyIndicator = (ImageView) activity.findViewById(R.id.imagevNotifyIndicator);
        notifyIndicator.setVisibility(View.INVISIBLE);

        singleSelectButton = (ImageView) activity.findViewById(R.id.imgbtnSingleSelect);
        multiSelectButton = (ImageView) activity.findViewById(R.id.imgbtnMultiSelect);
        
        selectTab(0);
        
        updateAvatar();
    }
    
    /**
     * Uses the cropped photo from BitmapUtils when one loads, and falls back to the built-in
     * avatar drawable when that returns null.
     */
    public void updateAvatar() {
        Bitmap avatarBitmap = BitmapUtils.loadCroppedPhoto(100, 5.0f);
        if (avatarBitmap != null) {
            avatar.setImageBitmap(avatarBitmap);
        }
        else {
            avatar.setImageResource(R.drawable.timeline_elem_avatar);
        }
    }
    
    /**
     * Each case sets every label, not only the changed one, so any tab can follow any other. An
     * index outside 0-3 is stored but changes no view.
     */
    public void selectTab(int tab) {
        currentTab = tab;
        
        switch (tab) {
        case 0: { // timeline
            // The selected label gets the fixed rgb color and full paint alpha 255; the others get
            // white with alpha 153.
            timelineLabel.setTextColor(Color.rgb(0x5b, 0x2e, 0x91));
            timelineLabel.getPaint().setAlpha(255);
            timelineLabel.setText(R.string.timeline);
      
            calendarLabel.setTextColor(Color.WHITE);
            calendarLabel.getPaint().setAlpha(153);
            calendarLabel.setVisibility(View.VISIBLE);
            calendarSubscript.setVisibility(View.INVISIBLE);
            
            tagsLabel.setTextColor(Color.WHITE);
            tagsLabel.getPaint().setAlpha(153);
            tagsLabel.setVisibility(View.VISIBLE);
            tagsSubscript.setVisibility(View.INVISIBLE);
            
            singleSelectButton.setImageResource(R.drawable.main_btn_singl_selec);
            multiSelectButton.setImageResource(R.drawable.main_btn_mult_norml);
            
            break;
        }
        case 1: { // calendar
            timelineLabel.setTextColor(Color.WHITE);
            timelineLabel.getPaint().setAlpha(153);
            // The text is reset because tab 3 replaces it with the sharedpix string.
            timelineLabel.setText(R.string.timeline);
            timelineSubscript.setVisibility(View.INVISIBLE);
            
            calendarLabel.setTextColor(Color.rgb(0x5b, 0x2e, 0x91));
            calendarLabel.getPaint().setAlpha(255);
            calendarLabel.setVisibility(View.VISIBLE);
            
            tagsLabel.setTextColor(Color.WHITE);
            tagsLabel.getPaint().setAlpha(153);
            tagsLabel.setVisibility(View.VISIBLE);
            tagsSubscript.setVisibility(View.INVISIBLE);
            
            singleSelectButton.setImageResource(R.drawable.main_btn_singl_selec);
            multiSelectButton.setImageResource(R.drawable.main_btn_mult_norml);
            
            break;
        }
        case 2: { // tags
            timelineLabel.setTextColor(Color.WHITE);
            timelineLabel.getPaint().setAlpha(153);
            timelineLabel.setText(R.string.timeline);
            timelineSubscript.setVisibility(View.INVISIBLE);
            
            calendarLabel.setTextColor(Color.WHITE);
            calendarLabel.getPaint().setAlpha(153);
            calendarLabel.setVisibility(View.VISIBLE);
            calendarSubscript.setVisibility(View.INVISIBLE);
            
            tagsLabel.setTextColor(Color.rgb(0x5b, 0x2e, 0x91));
            tagsLabel.getPaint().setAlpha(255);
            tagsLabel.setVisibility(View.VISIBLE);
            
            singleSelectButton.setImageResource(R.drawable.main_btn_singl_selec);
            multiSelectButton.setImageResource(R.drawable.main_btn_mult_norml);
            
            break;
        }
        // The timeline label stands in for this tab and shows the sharedpix text, and the select
        // buttons swap so multi select shows as chosen.
        case 3: { // sharepix
            timelineLabel.setTextColor(Color.rgb(0x5b, 0x2e, 0x91));
            timelineLabel.getPaint().setAlpha(255);
            timelineLabel.setText(R.string.sharedpix);
            
            calendarLabel.setTextColor(Color.WHITE);
            calendarLabel.getPaint().setAlpha(153);
            // GONE, unlike INVISIBLE, also frees the space of the calendar and tags parts; cases
            // 0-2 make those labels visible again.
            calendarLabel.setVisibility(View.GONE);
            calendarSubscript.setVisibility(View.GONE);
            
            tagsLabel.setTextColor(Color.WHITE);
            tagsLabel.getPaint().setAlpha(153);
            tagsLabel.setVisibility(View.GONE);
            tagsSubscript.setVisibility(View.GONE);
            
            singleSelectButton.setImageResource(R.drawable.main_btn_singl_norml);
            multiSelectButton.setImageResource(R.drawable.main_btn_mult_selec);
            
            break;
        }
        }
    }
    
    /**
     * Shows or hides only the current tab's subscript, and the others keep their state. Example:
     * with tab 1 current, true makes the calendar subscript visible.
     */
    public void setSubscriptVisible(boolean visible) {
        int state = visible ? View.VISIBLE : View.INVISIBLE;
        
        switch (currentTab) {
        case 0: {
            timelineSubscript.setVisibility(state);
            break;
        }
        case 1: {
            calendarSubscript.setVisibility(state);
            break;
        }
        case 2: {
            tagsSubscript.setVisibility(state);
            break;
        }
        // Tab 3 shows under the timeline label, so it uses the timeline subscript.
        case 3: {
            timelineSubscript.setVisibility(state);
            break;
        }
        }
    }
    
    public void saveTab() {
        savedTab = currentTab;
    }
    
    /**
     * Goes through selectTab, so the views are restyled, not just the index changed.
     */
    public void restoreTab() {
        selectTab(savedTab);
    }
    
    public int getTab() {
        return currentTab;
    }
    
    /**
     * A count of 0 or less, negatives included, hides both the indicator and the number; a count
     * of 3 shows "3".
     */
    public void setUploadCount(int count) {
        if (count > 0) {
            uploadIndicator.setVisibility(View.VISIBLE);
            uploadCount.setVisibility(View.VISIBLE);
            uploadCount.setText("" + count);
        }
        else {
            uploadIndicator.setVisibility(View.INVISIBLE);
            uploadCount.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setUploadError(boolean flag) {
        // Only the background changes; whether the indicator is shown still depends on
        // setUploadCount.
        uploadIndicator.setBackgroundResource(flag ? R.drawable.main_elem_upload_indicator_error : R.drawable.main_elem_upload_indicator);
    }

    /**
     * visible is passed straight to setVisibility, so it takes a View constant such as VISIBLE or
     * GONE. An avatarDrawable of -1 keeps the current image.
     */
    public void setNotifyIndicator(int visible, int avatarDrawable) {
        notifyIndicator.setVisibility(visible);

        if (avatarDrawable != -1) {
            notifyIndicator.setImageResource(avatarDrawable);
        }
    }
}
