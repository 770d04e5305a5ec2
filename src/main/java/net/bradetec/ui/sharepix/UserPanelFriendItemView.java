/*
 * A fixed-size friend cell that inflates its layout into itself, sizes itself from two dimension
 * resources and styles the nickname text. The adapter writes to the avatar and nickname views
 * directly and toggles the delete icon through setDeleteVisible.
 */
package net.bradetec.ui.sharepix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class UserPanelFriendItemView extends FrameLayout {
    final UserPanelFragment fragment;
    ImageView avatarView;
    TextView nicknameView;
    private ImageView deleteView;

    public UserPanelFriendItemView(UserPanelFragment userPanelFragment, Context context) {
        super(context);
        fragment = userPanelFragment;
        inflate(getContext(), R.layout.sharepix_userpanel_friend_item, this);
        int width = getResources().getDimensionPixelSize(
                R.dimen.sharepix_up_friend_item_width);
        int height = getResources().getDimensionPixelSize(
                R.dimen.sharepix_up_friend_item_height);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
        // AbsListView.LayoutParams is the params type a list or grid parent expects from its
        // children.
        setLayoutParams(params);
        avatarView = (ImageView) findViewById(R.id.avatar);
        nicknameView = (TextView) findViewById(R.id.nickname);
        Typeface tf = FontUtils.proximaRegular();
        nicknameView.setTypeface(tf);
        nicknameView.setTextSize(13);
        nicknameView.setTextColor(Color.WHITE);
        deleteView = (ImageView) findViewById(R.id.delete);
    }



    /**
     * Hiding uses INVISIBLE rather than GONE, so the icon's space stays reserved and the cell's
     * layout does not shift.
     */
    final void setDeleteVisible(boolean visible, int position) {
        deleteView.setVisibility(visible?VISIBLE:INVISIBLE);

    }
}
