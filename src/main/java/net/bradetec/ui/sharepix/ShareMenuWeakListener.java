/*
 * Hands loaded share targets to a share menu. Once the menu has been collected, the targets are
 * dropped without error.
 */
package net.bradetec.ui.sharepix;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bradetec.core.ShareTarget;
import net.bradetec.core.ShareTargetListener;

/**
 * weak listener for FullViewShareMenu
 *
 */
class ShareMenuWeakListener  implements ShareTargetListener {
    private WeakReference<FullViewShareMenu> menuRef;

    public ShareMenuWeakListener(FullViewShareMenu menu) {
        this.menuRef = new WeakReference<>(menu);
    }

    @Override
    public void onTargetsLoaded(ArrayList<ShareTarget> targets) {
        FullViewShareMenu menu =  menuRef.get();
        // The referent can be cleared at any moment, so it is read once into a local and checked
        // before use.
        if (menu != null) {
            menu.receiveShareAppList(targets);
        }
    }
}
