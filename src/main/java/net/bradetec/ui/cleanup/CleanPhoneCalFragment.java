/*
 * Shows the scan half of the phone clean-up flow and starts deletion from it. On the first
 * onResume it asks CleanPhoneCalPresenter to scan. The presenter pushes running totals into
 * updateCalculateProgress and the final totals into completeCalculateProcess, and each renders
 * size and photo count as two-line spans. Only a completed scan with a non-zero count enables the
 * clean-up button; confirming its dialog opens a cancelable progress dialog and starts
 * CleanPhoneDelPresenter, whose deleteComplete hands the totals to the host activity. Both
 * presenters live from onCreate to onDestroy, and mCalDone links scan completion to the dot
 * animation.
 */
package net.bradetec.ui.cleanup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.ui.TrunxCleanUpPhoneActivity;
import net.bradetec.ui.span.CleanPhoneTypefaceSpan;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public class CleanPhoneCalFragment extends Fragment implements ICleanPhoneCalView, ICleanPhoneDelView {

    private TextView mCal_size_tv;
    private TextView mCal_count_tv;
    private TextView mCal_state_tv;
    private TextView mCal_note_tv;
    private TextView mCal_clean_up_tv;
    /**
     * Set only by completeCalculateProcess; the dot runnable reads it on each tick to decide
     * whether to repost.
     */
    boolean mCalDone = false;
    TextView mCal_state_dot;
    /**
     * Cycled by text length modulo 3: "." (length 1) becomes index 1 "..", ".." becomes "...", and
     * "..." (length 3) wraps to index 0 ".".
     */
    static final String DOT_ARRAY[] = new String[] { ".", "..", "..."};

    Handler mHandler;

    CleanPhoneCalPresenter mPresenter;
    CleanPhoneDelPresenter mDelPresenter;
    ProgressDialog mProgDialog;

    private int mFontSize;
    /**
     * Replaces mFontSize for both the size and count numbers once the count reaches 10000, where
     * the grouped count needs six or more characters.
     */
    private int mSmllerFontSize;

    /**
     * The count last passed to updateCalculateProgress; it fills the confirmation message, so it
     * holds the final scan count when the button is usable.
     */
    int mCleanCount;
    private int mUnitFontSize;

    /**
     * Limits the scan to the first onResume of this instance; later resumes (returning from
     * another screen) do not rescan.
     */
    private boolean mHasExecuted;

    public static CleanPhoneCalFragment newInstance() {
        CleanPhoneCalFragment fragment = new CleanPhoneCalFragment();
         return fragment;
    }

    public CleanPhoneCalFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both presenters are created here rather than in onCreateView, so they outlive view
        // recreation; the delete presenter gets the Application context, not the Activity.
        mPresenter = new CleanPhoneCalPresenter(this);
        mDelPresenter = new CleanPhoneDelPresenter(getActivity().getApplication(), this);

        mFontSize = getResources().getDimensionPixelSize(R.dimen.clean_phone_cal_count_size);
        mSmllerFontSize = getResources().getDimensionPixelSize(R.dimen.clean_phone_cal_count_smaller_size);
        mUnitFontSize = getResources().getDimensionPixelSize(R.dimen.clean_phone_cal_unit_size);

        mHasExecuted = false;

        Logger.info("lc", "cal--onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info("lc", "cal--onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("lc", "cal--onCreateView");
        View view = inflater.inflate(R.layout.fragment_clean_up_calculate, container, false);

        mCal_size_tv = (TextView) view.findViewById(R.id.cal_size);
        mCal_count_tv = (TextView) view.findViewById(R.id.cal_count);
        mCal_state_tv = (TextView) view.findViewById(R.id.cal_state);
        mCal_state_dot = (TextView) view.findViewById(R.id.cal_state_dot);
        mCal_state_dot.setText(DOT_ARRAY[0]);
        mCal_state_dot.setTypeface(FontUtils.proximaSemibold());
        mCal_state_tv.setTypeface(FontUtils.proximaSemibold());
        mCal_note_tv = (TextView) view.findViewById(R.id.cal_note);
        mCal_note_tv.setTypeface(FontUtils.proximaLight());

        mCal_clean_up_tv = (TextView) view.findViewById(R.id.cal_clean_up_your_phone);
        mCal_clean_up_tv.setTypeface(FontUtils.proximaLight());

        mCal_clean_up_tv.setEnabled(false);
        mCal_clean_up_tv.setOnClickListener(mClickListener);

        // Shows a zero result before any scan data arrives. The formatted size must contain ' ' to
        // pass the split in updateCalculateProgress.
        updateCalculateProgress(DateFormatter.formatSize(0), 0);

        mHandler = new Handler();
        // Reposts itself every 500 ms until mCalDone is set by scan completion, after at most
        // one more tick. onDestroyView removes it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Chooses the next frame from the current text, so the cycle resumes correctly
                // after any setText elsewhere.
                mCal_state_dot.setText(DOT_ARRAY[mCal_state_dot.getText().length() % DOT_ARRAY.length]);
                if (mCalDone) {
                    mCal_state_dot.setVisibility(View.GONE);
                }
                else {
                    // Reposting only on the not-done branch is what ends the loop; the tick that
                    // sees mCalDone hides the dots and stops.
                    mHandler.postDelayed(this, 500);
                }
            }
        }, 500);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.info("lc", "cal--onDestroyView");
        // Ends the dot animation loop, which would otherwise keep reposting against a discarded
        // view. mCalDone stays as the scan left it, so a recreated view animates again.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.info("lc", "cal--onAttach");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("lc", "cal--onResume");

        if (!mHasExecuted) {
            // When DateFormatter.hasSdcard() returns false, no scan starts and only a toast is
            // shown, leaving the zero result from onCreateView on screen.
            if (DateFormatter.hasSdcard()) {
                mPresenter.startScan();
            } else {
                Toast.makeText(getActivity(), getString(R.string.check_sdcard), Toast.LENGTH_SHORT).show();
            }
            // Set on both branches, so a missing sdcard is not re-checked on later resumes.
            mHasExecuted = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("lc", "cal--onPause");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.info("lc", "cal--onDetach");
    }

    @Override
    public void updateCalculateProgress(String spaceSize, int count) {
        
        // With empty input, size and unit stay "", the text becomes "\n" and both spans are empty
        // ranges.
        String size = "";
        String unit = "";
        if(!TextUtils.isEmpty(spaceSize)) {
            String[] array = spaceSize.split(" ");
            size = array[0];
            unit = array[1];
        }
        mCleanCount = count;
        int fontSize = mFontSize;
        // Example: count 12345 prints as "12,345", so both numbers switch to the smaller size;
        // 9999 ("9,999") keeps the normal size.
        if (mCleanCount >= 10000) {
            fontSize = mSmllerFontSize;
        }
        // Example: "1.5 MB" becomes "1.5\nMB"; the number span covers 0..3 and the unit span 4..6,
        // skipping the newline at index 3.
        SpannableString span = new SpannableString(size + "\n" + unit);
        CleanPhoneTypefaceSpan sizeSpan = new CleanPhoneTypefaceSpan("sans-serif-light", FontUtils.proximaLight(), fontSize);
        CleanPhoneTypefaceSpan unitSpan = new CleanPhoneTypefaceSpan("sans-serif-light", FontUtils.proximaRegular(), mUnitFontSize);
        span.setSpan(sizeSpan, 0, size.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        span.setSpan(unitSpan, size.length() + 1, span.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mCal_size_tv.setText(span);

        // Locale.US fixes the grouping separator to a comma whatever the device locale, e.g.
        // 1234567 becomes "1,234,567".
        String cleanPhotoCount = String.format(Locale.US, "%,d", count);
        SpannableString photoSpan = new SpannableString(cleanPhotoCount + "\n" + getString(R.string.clean_phone_cal_photos));
        CleanPhoneTypefaceSpan countSpan = new CleanPhoneTypefaceSpan("sans-serif-light", FontUtils.proximaLight(), fontSize);
        CleanPhoneTypefaceSpan photoNameSpan = new CleanPhoneTypefaceSpan("sans-serif-light", FontUtils.proximaRegular(), mUnitFontSize);
        // The two ranges are disjoint around the newline, so the order of these setSpan calls does
        // not matter.
        photoSpan.setSpan(photoNameSpan, cleanPhotoCount.length() + 1, photoSpan.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        photoSpan.setSpan(countSpan, 0, cleanPhotoCount.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mCal_count_tv.setText(photoSpan);
    }

    @Override
    public void completeCalculateProcess(String spaceSize, int count) {
        Logger.info("clean", "complete spaceSize: " + spaceSize + " count : " + count + " totalsize: " + CleanPhoneModel.getmInstance().getTotalSize());
        // Redraws with the final totals before the state text changes, so the numbers match the
        // completion message.
        updateCalculateProgress(spaceSize, count);
        mCalDone = true;
        // Hides the dots at once instead of waiting up to 500 ms for the runnable's next tick.
        mCal_state_dot.setVisibility(View.GONE);
        // Zero result: button and note are hidden and the button stays disabled from onCreateView.
        if (count == 0) {
            Analytics.getInstance().trackEventWithValue("CUMP_Scan_Completed_0", "CleanUpMyPhone_Scan_Completed_0", "Clean up my phone (Scan_Completed_0)", null);
            mCal_state_tv.setText(R.string.clean_phone_cal_state_no_clean);
            setProgressTextColor(0xFFFFFFFF, R.drawable.sidemenu_elem_graybox_med);
            mCal_clean_up_tv.setVisibility(View.GONE);
            mCal_note_tv.setVisibility(View.GONE);
        } else {
            Analytics.getInstance().trackEvent("CUMP_Scan_Completed", "CleanUpMyPhone_Scan_Completed", "Clean up my phone (Scan_Completed)");
            mCal_state_tv.setText(R.string.clean_phone_cal_state_calculate_complete);
            setProgressTextColor(0xFFFFFFFF, R.drawable.sidemenu_elem_graybox_med);
            mCal_clean_up_tv.setText(R.string.clean_phone_cal_clean);
            mCal_note_tv.setText(getString(R.string.clean_phone_cal_complete_note));
            // This is the only place the clean-up button becomes enabled, so it can be tapped only
            // after a scan with results.
            mCal_clean_up_tv.setEnabled(true);
            mCal_clean_up_tv.setBackgroundResource(R.drawable.sidemenu_btn_cleanphone);
        }
    }

    /**
     * Gives both number views the same text colour and background drawable.
     */
    private void setProgressTextColor(int color, int progressId) {
        mCal_size_tv.setTextColor(color);
        mCal_count_tv.setTextColor(color);

        mCal_size_tv.setBackgroundResource(progressId);
        mCal_count_tv.setBackgroundResource(progressId);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            switch (view.getId()) {
                case R.id.cal_clean_up_your_phone:
                    // Checks the shared model's count, so a tap does nothing when nothing is left
                    // to clean.
                    if(mPresenter.havePhotosToBeClean()) {
                        Analytics.getInstance().trackEventWithValue("CUMP_Clicked", "CleanUpMyPhone_Clicked", "Clean up my phone (button clicked)", null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.clean_phone_del_confirm_message, mCleanCount)).setTitle(R.string.clean_phone_del_confirm_title);
                        builder.setPositiveButton(R.string.clean_phone_del_all, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Analytics.getInstance().trackEventWithValue("CUMP_Comfirm_Clicked", "CleanUpMyPhone_Confirm_Clicked", "Clean up my phone (confirm button clicked)", null);
                                // Indeterminate and cancelable; backing out fires mCancelListener,
                                // which stops the delete task.
                                mProgDialog = ProgressDialog.show(getActivity(), getString(R.string.clean_phone_del_dialog_title), getString(R.string.clean_phone_del_dialog_message), true, true, mCancelListener);
                                mDelPresenter.startDeleteFiles();
                                // Disables the tapped button so a second deletion can't be started
                                // while this one runs.
                                view.setEnabled(false);
                            }
                        });
                        // A null listener just dismisses the dialog without starting anything.
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.create().show();
                    }
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    public void onDestroy() {
        // Destroying the presenters clears the cleanup listener and cancels any running
        // calculation task before they are dropped; the progress dialog is then dismissed so it
        // does not outlive the fragment.
        super.onDestroy();
        mPresenter.destory();
        mDelPresenter.destory();
        mPresenter = null;
        mDelPresenter = null;

        dismissDelProgDialog();
    }

    DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            mDelPresenter.stopDelTask();
        }
    };
    /**
     * Left empty: the delete dialog is indeterminate and shows no progress.
     */
    @Override
    public void updateDeleteProgress(String spaceSize, int count) {

    }

    @Override
    public void deleteComplete() {

        // Dismisses the progress dialog before switching screens; the cast below requires the host
        // to be TrunxCleanUpPhoneActivity.
        dismissDelProgDialog();

        long totalSize = mDelPresenter.getDelTotalSize();
        int totalCount = mDelPresenter.getDelCount();
        ((TrunxCleanUpPhoneActivity) getActivity()).showDeleteFragment(mDelPresenter.getDelTotalSize(), mDelPresenter.getDelCount());
        Analytics.getInstance().trackEventWithValue("CUMP_RemovalSize", "CleanUpMyPhone_RemovalSize", "Clean up my phone (total size of removed photos)", totalSize);
        Analytics.getInstance().trackEventWithValue("CUMP_RemovalCount", "CleanUpMyPhone_RemovalCount", "Clean up my phone (count of removed photos)", (long)totalCount);
    }

    /**
     * Clears the field after dismissing, so a second call (deleteComplete, then onDestroy) does
     * nothing.
     */
    private void dismissDelProgDialog() {
        if (mProgDialog != null) {
            mProgDialog.dismiss();
            mProgDialog = null;
        }
    }

    /**
     * Returns null after onDestroy, since onDestroy clears mPresenter.
     */
    public CleanPhoneCalPresenter getmPresenter() {
        return mPresenter;
    }

}
