package net.bradetec.ui;

import android.support.v4.app.Fragment;

/**
 * Fragment with an active flag that starts false and changes only through activate and deactivate.
 */
public class LifeCycleFragment extends Fragment implements SizeProvider {

    protected int position;
    private boolean active;

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void onReady() {
    }

    /** HomeActivity calls this on the current page when the storage quota is used up. */
    public void onQuotaExceeded() {
    }

    @Override
    public int getColumnCount() {
        return -2;
    }

    @Override
    public int getRowCount() {
        return position;
    }

}
