/*
 * Lists the fragment's members as friend cells, treating a null member list as empty. Each cell
 * shows the member's name and an avatar built from the member's avatar path, falling back to a
 * bundled image when none can be created. Its delete icon is shown while the fragment is in remove
 * mode.
 */
package net.bradetec.ui.sharepix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.bradetec.R;
import net.bradetec.model.SPMember;
import net.bradetec.util.BitmapUtils;

class UserPanelFriendAdapter extends BaseAdapter {
    final UserPanelFragment fragment;

	UserPanelFriendAdapter(UserPanelFragment userPanelFragment) {
		fragment = userPanelFragment;
	}

	public int getCount() {
		return fragment.members != null ?fragment.members.size() : 0;
	}

	public Object getItem(int pos) {
		return fragment.members != null ? fragment.members.get(pos) : null;
	}

	public long getItemId(int pos) {
		return pos;
	}

    public View getView(int pos, View cv, ViewGroup parent) {
        UserPanelFriendItemView itemView;
        SPMember member=null;
        if (cv == null) {
            itemView = new UserPanelFriendItemView(fragment, fragment.getActivity());
        } else {
            itemView = (UserPanelFriendItemView) cv;
        }
        // This runs before the member check, so even a cell with no member matches the current
        // remove mode.
        itemView.setDeleteVisible(fragment.removeMode, pos);
        member = (SPMember) getItem(pos);
        if(member != null)
        {
            itemView.nicknameView.setText(member.getName());
            Bitmap avatar = BitmapUtils.createAvatar(fragment.getResources(), member.getAvatarPath());
            if(avatar == null)
            {
                avatar = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.elem_avatar_med_transp);
            }
            itemView.avatarView.setImageBitmap(avatar);
        }
        return itemView;
    }

}
