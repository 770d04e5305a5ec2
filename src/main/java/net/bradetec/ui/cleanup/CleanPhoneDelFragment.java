/*
 * Shows the deletion result: newInstance stores the freed bytes and deleted count as fragment
 * arguments, and onCreateView reads them back. The size is formatted by DateFormatter.formatSize,
 * and both values are drawn as two-line spans with a large number above a small unit or label.
 * Font sizes are read in onCreate, which runs before onCreateView uses them. The remaining
 * lifecycle methods only log.
 */
package net.bradetec.ui.cleanup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.ui.span.CleanPhoneTypefaceSpan;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public class CleanPhoneDelFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreateView; changing one without the other makes
     * getLong or getInt fall back to 0.
     */
    private static final String PARAM_SPACE_SIZE = "SIZE";
    private static final String PARAM_COUNT = "COUNT";

    private TextView mDelSize_tv;
    private TextView mDelCount_tv;

    private int mFontSize;
    private int mUnitFontSize;

    public static CleanPhoneDelFragment newInstance(long spaceSize, int count) {

        CleanPhoneDelFragment fragment = new CleanPhoneDelFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_SPACE_SIZE, spaceSize);
        args.putInt(PARAM_COUNT, count);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFontSize = getResources().getDimensionPixelSize(R.dimen.clean_phone_del_count_size);
        mUnitFontSize = getResources().getDimensionPixelSize(R.dimen.clean_phone_del_unit_size);

        Logger.info("lc", "del--onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.info("lc", "del--onCreateView");
        // getArguments() is set only by newInstance, so creating the fragment any other way fails
        // here.
        long spaceSize = getArguments().getLong(PARAM_SPACE_SIZE);
        // formatSize must yield "number unit" separated by a space for getSizeSpan's split to find
        // the unit.
        String spaceSizeString = DateFormatter.formatSize(spaceSize);
        int count = getArguments().getInt(PARAM_COUNT);
        View view = inflater.inflate(R.layout.fragment_clean_phone_del, container, false);
        mDelSize_tv = (TextView) view.findViewById(R.id.del_size);
        mDelCount_tv = (TextView) view.findViewById(R.id.del_count);
        SpannableString sizeString = getSizeSpan(spaceSizeString);
        mDelSize_tv.setText(sizeString);
        SpannableString countString = getCountSpan(count);
        mDelCount_tv.setText(countString);

        TextView tv_del_label = (TextView)view.findViewById(R.id.del_label);
        tv_del_label.setTypeface(FontUtils.proximaSemibold());
        TextView tv_del_label_sec = (TextView)view.findViewById(R.id.del_label_sec);
        tv_del_label_sec.setTypeface(FontUtils.proximaRegular());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.info("lc", "del--onAttach");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info("lc", "del--onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("lc", "del--onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("lc", "del--onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.info("lc", "del--onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("lc", "del--onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.info("lc", "del--onDetach");
    }

    /**
     * Same "size unit" format as the scan screen, e.g. "3.2 GB" becomes "3.2\nGB" with spans 0..3
     * and 4..6. Returns null for empty input, leaving the TextView blank.
     */
    private SpannableString getSizeSpan(String sizeString) {
        SpannableString sizeSpan = null;
        if(!TextUtils.isEmpty(sizeString)) {
            String[] array = sizeString.split(" ");
            String size = array[0];
            String unit = array[1];
            sizeSpan = new SpannableString(size + "\n" + unit);
            CleanPhoneTypefaceSpan cleanSizeSpan = new CleanPhoneTypefaceSpan("sans-serif-light", FontUtils.proximaLight(), mFontSize);
            // Unlike the scan screen, the unit also uses the light typeface; only the size
            // differs.
            CleanPhoneTypefaceSpan cleanUnitSpan = new CleanPhoneTypefaceSpan("sans-serif-light", FontUtils.proximaLight(), mUnitFontSize);
            sizeSpan.setSpan(cleanSizeSpan, 0, size.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            sizeSpan.setSpan(cleanUnitSpan, size.length() + 1, sizeSpan.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return sizeSpan;
    }

    /**
     * Builds the count as a two-line span, number on top and the photos label below.
     */
    private SpannableString getCountSpan(int count) {
        // No grouping separator here, unless the scan screen: 12345 shows as "12345", with spans
        // 0..5 and 6..end, and no smaller font for large counts.
        String cleanPhotoCount = String.valueOf(count);
        SpannableString span = new SpannableString(cleanPhotoCount + "\n" + getString(R.string.clean_phone_cal_photos));
        CleanPhoneTypefaceSpan countSpan = new CleanPhoneTypefaceSpan("sans-serif-light", FontUtils.proximaLight(), mFontSize);
        CleanPhoneTypefaceSpan photoSpan = new CleanPhoneTypefaceSpan("sans-serif-light", FontUtils.proximaLight(), mUnitFontSize);
        span.setSpan(countSpan, 0, cleanPhotoCount.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        span.setSpan(photoSpan, cleanPhotoCount.length() + 1, span.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return span;
    }
}
