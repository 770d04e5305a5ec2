/*
 * Shows a month-by-month pager of calendar pages, with a header naming the current month and year,
 * a slide-in date picker of years and months, and a per-page select-all toggle. Page changes,
 * picker taps and store callbacks all go through currentPage and showMonthHeader, which record
 * selectedMonth and selectedYear so the picker can mark the shown month. Select-all state is kept
 * per page label in a map owned by the hosting activity, so it outlasts page swaps. Listeners on
 * the moment store and the message handler are registered in onCreateView and released in
 * onDestroyView, so the two must stay paired.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.bradetec.R;
import net.bradetec.core.ActionListener;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.model.CalendarItemInfo;
import net.bradetec.model.MemMedia;
import net.bradetec.model.StatInfo;
import net.bradetec.ui.span.TrunxCustomTypefaceSpan;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public class CalendarFragment extends Fragment implements PageListener {

    TextView selectAllText;
    ViewPager pager;
    View datePicker;
    View selectMask;
    ListView yearList;
    RecyclerView.Adapter monthAdapter;
    PerformanceFragmentPagerAdapter monthPagerAdapter;
    /**
     * Index of the page the pager shows; the listeners, the select-all logic and currentFragment
     * all look up the active page through it.
     */
    int currentPage;
    private View selectDateButton;
    private RecyclerView monthList;
    private BaseAdapter yearAdapter;
    private TextView dateText;
    /**
     * Month and year last shown in the header; the month grid draws the selection circle on the
     * cell matching both.
     */
    int selectedMonth;
    int selectedYear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the returned view takes no layout params from the
        // container.
        View view = View.inflate(getActivity(), R.layout.add_tag_calendar, null);
        pager = (ViewPager) view.findViewById(R.id.pager);
        dateText = (TextView) view.findViewById(R.id.date);
        monthPagerAdapter = new MonthPagerAdapter(this, getChildFragmentManager());

        pager.setAdapter(monthPagerAdapter);
        currentPage = 0;
        selectAllText = (TextView) view.findViewById(R.id.selectAll);
        selectAllText.setOnClickListener(clickListener);
        selectDateButton = view.findViewById(R.id.selectDate);
        selectDateButton.setOnClickListener(clickListener);
        datePicker = view.findViewById(R.id.select_date_picker);
        selectMask = view.findViewById(R.id.select_mask);
        monthList = (RecyclerView) view.findViewById(R.id.select_months);
        yearList = (ListView) view.findViewById(R.id.select_years);

        selectMask.setOnClickListener(clickListener);

        pager.setCurrentItem(currentPage);
        // The header is set from the first stat only when the store has at least one; on an empty
        // store it stays blank until onStatsSaved runs. Here yearAdapter is still null, so
        // highlightYear only records the month and year.
        if (MomentStore.getInstance().getStatInfoCount() > 0) {
            showMonthHeader(MomentStore.getInstance().getStatInfos().get(0));
        }

        // Keeps one page on each side of the current one alive, so findFragment can return a
        // fragment for near neighbours.
        pager.setOffscreenPageLimit(1);
        pager.invalidate();
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Updated first so that refreshSelectAllText and currentFragment, called next,
                // resolve to the newly selected page.
                currentPage = position;
                AddNewTagMonthFragment fragment = (AddNewTagMonthFragment) monthPagerAdapter.findFragment(position);
                if (fragment != null) {
                    refreshSelectAllText();
                    fragment.activate();
                    StatInfo stat = fragment.getStatInfo();
                    showMonthHeader(stat);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Registered here and removed in onDestroyView; the message handler holds a single
        // listener, which onDestroyView clears by setting null.
        MomentStore.getInstance().addMomentListener(mediaListener);
        CoreMessageHandler.getInstance().setActionListener(stateListener);
        // Runs after the header is first shown, so the first year is checked below regardless of
        // the month already recorded.
        setupSelectors();
        return view;
    }

    private void setupSelectors() {
        // Both adapters share this one list from the store, so the year list and the month grid
        // always index the same entries.
        final List<CalendarItemInfo> list = MomentStore.getInstance().getCalendarItems();
        yearAdapter = new BaseAdapter() {
            List<CalendarItemInfo> years = list;

            @Override
            public int getCount() {
                return years.size();
            }

            @Override
            public Object getItem(int position) {
                return years.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null)
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.datepicker_years_item, parent, false);
                TextView textView = ((TextView) view);
                textView.setText(String.valueOf(years.get(position).mYear));
                // The checked row is styled from the list's current choice, so rows restyle only
                // when the adapter is notified.
                if (position == yearList.getCheckedItemPosition()) {
                    view.setBackgroundColor(0x1E000000);
                    textView.setTextColor(getActivity().getResources().getColor(R.color.text_color_dark_gray));
                } else {
                    view.setBackgroundColor(0);
                    textView.setTextColor(0x4F000000);
                }
                return view;
            }
        };
        yearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checking a year only changes which year's months the grid shows; the grid is
                // refreshed so its count and bindings follow the new checked position.
                yearList.setItemChecked(position, true);
                monthAdapter.notifyDataSetChanged();
            }
        });
        yearList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        yearList.setAdapter(yearAdapter);
        // Checks the first year at start-up, so the month grid has a valid year index before it
        // first binds.
        yearList.setItemChecked(0, true);

        monthAdapter = new RecyclerView.Adapter() {
            List<CalendarItemInfo> years = list;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.datepicker_months_item, parent, false);
                view.setOnClickListener(clickListener);
                return new MonthViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Months are taken from whichever year is checked; each cell is tagged with its
                // StatInfo so a click can find the matching pager page.
                StatInfo info = years.get(yearList.getCheckedItemPosition()).getStatInfoList().get(position);
                ((MonthViewHolder) holder).monthText.setText(info.getMonth());
                ((MonthViewHolder) holder).monthCircle.setBackgroundResource(
                        info.month == selectedMonth && info.year == selectedYear ? R.drawable.datepicker_selected_circle : 0
                );
                holder.itemView.setTag(info);
            }

            @Override
            public int getItemCount() {
                // Returns 0 for an empty or null list; otherwise the month count of the checked
                // year.
                return years == null || years.size() == 0 ? 0 : years.get(yearList.getCheckedItemPosition()).getStatInfoList().size();
            }
        };
        // Four columns, so a year with 12 months fills three rows.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        monthList.setLayoutManager(layoutManager);
        monthList.setAdapter(monthAdapter);
    }

    /**
     * Builds a two-line label with the month in a larger regular face and the year in a smaller
     * light face. For example, "March" and 2015 give "March\n2015"; the newline is at i = 5, so
     * chars 0 to 5 get 18dp and chars 6 to 10 get 11dp.
     */
    private void showMonthHeader(StatInfo stat) {
        StringBuffer sb = new StringBuffer();
        sb.append(stat.getMonthFullName()).append("\n").append(stat.getYear());
        int i = sb.indexOf("\n");
        SpannableString string = new SpannableString(sb.toString());
        string.setSpan(new TrunxCustomTypefaceSpan("sans-serif-light", FontUtils.proximaRegular()), 0, i, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        string.setSpan(new AbsoluteSizeSpan(18, true), 0, i, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        string.setSpan(new TrunxCustomTypefaceSpan("sans-serif-light", FontUtils.proximaLight()), i + 1, string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        string.setSpan(new AbsoluteSizeSpan(11, true), i + 1, string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        dateText.setText(string);
        highlightYear(stat);
    }

    /**
     * Records the month and year, then checks the first year entry whose year matches and
     * refreshes both adapters so the picker shows it. If no entry matches, the checked year stays
     * as it was.
     */
    private void highlightYear(StatInfo stat) {
        selectedMonth = stat.month;
        selectedYear = stat.year;
        if (yearAdapter != null) {
            List<CalendarItemInfo> list = MomentStore.getInstance().getCalendarItems();
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).mYear == stat.year) {
                    yearList.setItemChecked(j, true);
                    yearAdapter.notifyDataSetChanged();
                    monthAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    private MomentListenerAdapter mediaListener = new MomentListenerAdapter() {

        @Override
        public void onMediaChanged(MemMedia media) {
            // Only media of type 3 are forwarded, and only to the page currently shown.
            if (media.type == 3 && monthPagerAdapter != null) {
                AddNewTagMonthFragment fragment = (AddNewTagMonthFragment) monthPagerAdapter.findFragment(currentPage);
                if (fragment != null)
                    fragment.onMediaChanged(media);
            }
        }

        @Override
        public void onIndexChanged() {
            if (monthPagerAdapter != null) {
                monthPagerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onMomentsAdded(int size) {
            if (monthPagerAdapter != null) {
                monthPagerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStatsSaved() {
            super.onStatsSaved();
            // Guards the lookup so the header is redrawn only when the current page still has a
            // matching stat.
            if (MomentStore.getInstance().getStatInfoCount() > currentPage) {
                showMonthHeader(MomentStore.getInstance().getStatInfos().get(currentPage));
                if (monthPagerAdapter != null) {
                    monthPagerAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    ActionListener stateListener = new ActionListener() {
        @Override
        public void onActionDone(int action) {
            // Action 0 reloads the visible page and hides the activity's progress indicator.
            if (action == 0) {
                PaginateMonthEventsListFragment fragment = (PaginateMonthEventsListFragment) currentFragment();
                if (fragment != null)
                    fragment.reload();
                ((TrunxBaseActivity) getActivity()).hideProgress();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.info("frag", "---CalendarFragment onDestroyView is working :" + this);
        MomentStore.getInstance().removeMomentListener(mediaListener);
        CoreMessageHandler.getInstance().setActionListener(null);
        // Drops the pager's child fragments as the view is torn down.
        monthPagerAdapter.removeAllFragments();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cast here because the select-all states live in the hosting activity.
            TrunxEventListActivity eventListActivity = ((TrunxEventListActivity) getActivity());
            switch (v.getId()) {
                case R.id.selectDate:
                case R.id.select_mask:
                    toggleDatePicker();
                    break;
                case R.id.selectAll:
                    HashMap<String, Boolean> states = eventListActivity.getSelectAllStates();
                    PaginateMonthEventsListFragment fragment = (PaginateMonthEventsListFragment) currentFragment();
                    if (fragment != null) {
                        // Toggle: select all unless the current page is already fully selected
                        boolean state = !states.containsKey(fragment.getLabel()) || !states.get(fragment.getLabel());
                        if (state)
                            fragment.begin();
                        else
                            fragment.end();
                        states.put(fragment.getLabel(), state);
                        selectAllText.setText(state ? R.string.de_select_all : R.string.select_all);
                    }
                    break;
                case R.id.month_item:
                    // Uses the tag set in onBindViewHolder; moving the pager fires onPageSelected,
                    // which updates the header and select-all text before the picker closes.
                    int index = MomentStore.getInstance().indexOfStatInfo((StatInfo) v.getTag());
                    pager.setCurrentItem(index);
                    toggleDatePicker();
                    break;
            }
        }
    };

    /**
     * Resolves the fragment at currentPage; it returns null when the adapter holds no fragment for
     * that page.
     */
    protected PageListener currentFragment() {
        return (PaginateMonthEventsListFragment) monthPagerAdapter.findFragment(currentPage);
    }

    @Override
    public void onRefresh() {
        // Forwards the refresh to the visible page only, and does nothing when no fragment is
        // found.
        PageListener listener = currentFragment();
        if (listener != null)
            listener.onRefresh();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the button with the stored state, which may have changed while the fragment was
        // paused.
        refreshSelectAllText();
    }

    // Shows or hides the date picker and its mask with a slide and fade animation
    final void toggleDatePicker() {
        // The mask's visibility is the flag for the picker's state; when visible, both views are
        // hidden, otherwise both are shown.
        boolean vis = selectMask.getVisibility() == View.VISIBLE;
        final int visibility = vis ? View.GONE : View.VISIBLE;
        int interpolator = vis ? android.R.interpolator.accelerate_cubic : android.R.interpolator.decelerate_cubic;

        selectMask.setVisibility(visibility);
        datePicker.setVisibility(visibility);

        // Moves vertically by the view's own height: from 0 to 1 when hiding, so it slides down
        // out of place, and from 1 to 0 when showing, so it slides up into place.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, vis ? 0 : 1,
                Animation.RELATIVE_TO_SELF, vis ? 1 : 0

        );
        animation.setDuration(330);
        // Accelerates when hiding and decelerates when showing.
        animation.setInterpolator(getActivity(), interpolator);

        AlphaAnimation alpha = new AlphaAnimation(vis ? 1f : 0f, vis ? 0f : 1f);
        alpha.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets the target visibility again once the slide ends, matching what was set
                // before the animation started.
                selectMask.setVisibility(visibility);
                datePicker.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The picker both slides and fades; the mask only fades.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation);
        set.addAnimation(alpha);
        datePicker.startAnimation(set);
        selectMask.startAnimation(alpha);
    }

    /**
     * Lets other code record a label's select-all state; empty labels are ignored, and the button
     * text changes only if the visible page has that label.
     */
    public void updateSelectAllState(String label, boolean state) {
        Logger.info("state", "updateSelectAllState: state: " + state);
        if (!TextUtils.isEmpty(label)) {
            HashMap<String, Boolean> states = ((TrunxEventListActivity) getActivity()).getSelectAllStates();
            states.put(label, state);
            PaginateMonthEventsListFragment fragment = (PaginateMonthEventsListFragment) currentFragment();
            if (fragment != null && fragment.getLabel().equals(label)) {
                selectAllText.setText(state ? R.string.de_select_all : R.string.select_all);
            }
        }
    }

    protected void refreshSelectAllText() {
        PaginateMonthEventsListFragment fragment = (PaginateMonthEventsListFragment) currentFragment();
        boolean state;
        HashMap<String, Boolean> states = ((TrunxEventListActivity) getActivity()).getSelectAllStates();
        if (fragment != null) {
            // A missing key counts as not selected, so the button offers select all.
            state = states.containsKey(fragment.getLabel()) && states.get(fragment.getLabel());
            selectAllText.setText(state ? R.string.de_select_all : R.string.select_all);
        }
    }

}
