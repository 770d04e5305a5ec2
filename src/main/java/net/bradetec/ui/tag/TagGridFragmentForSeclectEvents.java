/*
 * Select-events variant of the tag grid. It wraps the base fragment's list in a header with tag
 * name, date, back button and select-all button. The select-all button uses the base class's click
 * handler. onSelectionUpdated is overridden so selection changes go through updateSelectAllView,
 * updating the button text and the activity's select-all map. Back taps go to a TagSelectListener
 * set through setSelectListener.
 */
package net.bradetec.ui.tag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.model.TrunxTag;
import net.bradetec.util.FontUtils;

public class TagGridFragmentForSeclectEvents extends TagGridEventsListFragmentBase {

    private TextView tagNameView;
    private TextView dateView;
    private View moreGap;
    private TextView selectAllView;
    TagSelectListener selectListener;
    private View backButton;

    /**
     * Builds the same arguments bundle as the base factory, so the base reads the tag back
     * unchanged.
     */
    public static TagGridFragmentForSeclectEvents newInstance(int mode,
                                                              TrunxTag tag, boolean isSelectAll) {

        TagGridFragmentForSeclectEvents result = new TagGridFragmentForSeclectEvents();
        Bundle args = new Bundle();
        args.putParcelable("tag_DATA", tag);
        args.putInt("mode", mode);
        args.putBoolean("tag_show_seleclall", isSelectAll);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout result = (LinearLayout) View.inflate(getActivity(),
                R.layout.tag_grid_fragment_for_select_events, null);

        tagNameView = (TextView) result.findViewById(R.id.tagname);
        dateView = (TextView) result.findViewById(R.id.date);
        moreGap = result.findViewById(R.id.moregap);
        // The gap view is always hidden and select all always shown, whatever tag_show_seleclall
        // says.
        moreGap.setVisibility(View.GONE);

        // Select All
        selectAllView = (TextView) result.findViewById(R.id.selectAll);
        selectAllView.setVisibility(View.VISIBLE);
        bindSelectAll(selectAllView);

        tagNameView.setTypeface(FontUtils.proximaLight());
        dateView.setTypeface(FontUtils.proximaLight());

        // Must run after the views are found, since it does nothing while tagNameView or dateView
        // is null.
        readLayoutMetrics();

        // The base list is added under the header with zero height and weight 1, so it fills the
        // remaining space.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1.0f;
        result.addView(content, params);

        backButton = result.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until setSelectListener has supplied a listener.
                if (selectListener != null) {
                    selectListener.onBackClicked();
                }
            }
        });

        return result;
    }

    /**
     * Only the tag name is filled in; dateView must exist but is left unchanged.
     */
    public void readLayoutMetrics() {

        TrunxTag tagData = getArguments().getParcelable("tag_DATA");
        if (tagData != null && tagNameView != null && dateView != null) {
            tagNameView.setText(tagData.mName);
        }
    }

    @Override
    protected void onSelectionUpdated(String label, boolean allSelected) {
        // Before onCreateView the button does not exist, so the update is dropped and nothing is
        // recorded.
        if (selectAllView != null) {
            updateSelectAllView(selectAllView, label, allSelected);
        }
    }

    public void setSelectListener(TagSelectListener listener) {
        selectListener = listener;
    }
}
