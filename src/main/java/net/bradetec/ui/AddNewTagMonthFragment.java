/*
 * Builds a fragment whose arguments carry "pos" and "mode" for the paging month list it extends,
 * and reuses that parent's view, which it requires to be a GridView.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class AddNewTagMonthFragment extends PaginateMonthEventsListFragment {
    public static AddNewTagMonthFragment newInstance2(int pos, int mode) {
        AddNewTagMonthFragment fragment = new AddNewTagMonthFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the parent's onCreateView returns a view that is
        // not a GridView.
        GridView view = (GridView) super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }
}
