/*
 * Builds one side-menu row from a layout inflated into this frame, holding an icon, a label in
 * 19sp light type and a notification badge. setup binds the id, icon, text and click handler, and
 * setNotification shows or hides the badge.
 */
package net.bradetec.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class SideMenuItemView extends FrameLayout {
    final SideMenu menu;
    private ImageView iconView;
    private TextView labelView;
    private ImageView notificationView;

    public SideMenuItemView(SideMenu menu, Context context) {
        super(context);
        this.menu = menu;
        View.inflate(context, R.layout.side_menu_item_layout, this);
        iconView = (ImageView) findViewById(R.id.icon);
        labelView = (TextView) findViewById(R.id.lable);
        notificationView = (ImageView) findViewById(R.id.newNotification);
        labelView.setTextSize(19);
        labelView.setTypeface(FontUtils.proximaLight());
    }

    public void setup(int id, int labelId, int iconId, View.OnClickListener clickListener) {
        // The view id set here lets a shared click listener tell rows apart through getId().
        this.setId(id);
        iconView.setImageResource(iconId);
        labelView.setText(labelId);

        this.setOnClickListener(clickListener);
    }

    public void setNotification(int imageId, int visibility) {
        notificationView.setVisibility(visibility);
        // Passing -1 changes only the visibility and keeps the badge's current image.
        if (imageId != -1) {
            notificationView.setImageResource(imageId);
        }
    }
}
