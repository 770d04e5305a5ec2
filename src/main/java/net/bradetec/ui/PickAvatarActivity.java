/*
 * Shows an avatar-choosing gallery fragment below the top bar, with the toolbar hidden and the top
 * bar's date slot holding the select-avatar title. onCreate sets up the ImageCache with a grid
 * placeholder, and getImageCache hands that cache out. onContentViewReady pads the content view
 * and adds the fragment into it under the tag "pick". Image work is cancelled on stop. A
 * successful result for request code 0 flags the home top bar for refresh and closes this screen.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.core.cache.ImageCache;

public class PickAvatarActivity extends TrunxEventListActivity {

    private ImageCache imageLoader; 
    private ChooseAvatarGalleryFragment avatarFragment; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageCache.getInstance(this);
        imageLoader.setLoadingImage(R.drawable.gridmode_elem_placeholder);
        
        setToolBarVisible(false);

        getTopBar().setDate(getResources().getString(R.string.options_menu_profile_select_avatar_from_existing_title));
        getTopBar().setLocation(null);
    }

    @Override
    protected void onContentViewReady(ViewGroup contentView) {
        // Only the top edge is padded, by the grid's top-padding dimension. The fragment is then
        // placed using the content view's own id as its container.
        contentView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.tag_grid_base_padding_top), 0, 0);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        /*
         * Create a fragment
         */
        avatarFragment = ChooseAvatarGalleryFragment.readLayoutMetrics(); 
        ft.add(contentView.getId(), avatarFragment, "pick");
        ft.commit();
    }

    @Override
    public ImageCache getImageCache() {
        return imageLoader;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (avatarFragment != null) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (avatarFragment != null) {
                // Stops the cache worker's image loads once the screen is hidden, but only after
                // onContentViewReady has created the fragment.
                imageLoader.getImageWorker().cancelAll();              
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        // Only request code 0 is handled. A cancelled or failed result leaves this screen open.
        case 0:
        	if(resultCode == Activity.RESULT_OK) {
        		AppConfig.getInstance().setHomeTopBarRefresh(true);
        		finish();
        	}
        	break;
        }
    }
}
