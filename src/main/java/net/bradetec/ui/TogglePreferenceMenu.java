/*
 * A preference row that shows a label and one of two toggle frames, on or off, inflated from
 * switch_view. Clicks on the label or either frame do not flip the value: they report the current
 * value to the click listener, and only while the row is enabled. setValue swaps which frame is
 * visible and notifies the checked-change listener only when the value actually changes.
 */
package net.bradetec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.bradetec.R;

public class TogglePreferenceMenu extends FrameLayout {

	boolean mChecked = false;
	boolean mEnabled = true;
	
	private FrameLayout mToggleOnView;
	private FrameLayout mToggleOffView;
	private TextView mLabelView;
	private String mLabel;
	
	private TogglePreferenceListener mCheckedChangeListener;
	TogglePreferenceStateListener mPreferenceClickListener;
	
	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPreferenceClickListener != null  && mEnabled) {
				mPreferenceClickListener.onPreferenceStateChanged(TogglePreferenceMenu.this, mChecked);
			}
		}
	};
	
	public TogglePreferenceMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		View.inflate(getContext(), R.layout.switch_view, this);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchView);
		
		// Index 2 of the SwitchView attributes is the label and index 1 is the initial value.
		mLabel = a.getString(2);
		mLabelView = (TextView) findViewById(R.id.lable);
		mToggleOffView = (FrameLayout) findViewById(R.id.toggle_off);
		mToggleOnView = (FrameLayout) findViewById(R.id.toggle_on);
		
		mLabelView.setText(mLabel);

		mLabelView.setOnClickListener(mClickListener);
		mToggleOffView.setOnClickListener(mClickListener);
		mToggleOnView.setOnClickListener(mClickListener);

		boolean on = a.getBoolean(1, false);
		// Because mChecked starts false, setValue only runs for a true initial value; otherwise
		// the frames keep the visibility set by the layout. No checked-change listener can be set
		// yet, so none is called here.
		if (mChecked != on) {
			setValue(on);
		}
		a.recycle();
	}

	public void setValue(boolean on) {
		if (mChecked != on) {
			mChecked = on;
			if (mChecked) {
				mToggleOnView.setVisibility(View.VISIBLE);
				mToggleOffView.setVisibility(View.GONE);
			} else {
				mToggleOnView.setVisibility(View.GONE);
				mToggleOffView.setVisibility(View.VISIBLE);
			}
			if (mCheckedChangeListener != null) {
				mCheckedChangeListener.onPreferenceChanged(this, mChecked);
			}
		}
	}
	
	public boolean getValue() {
		return mChecked;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// super.setEnabled is not called: disabling only dims both frames to 0.4 and blocks the
		// click callback.
		mEnabled = enabled;
		float alpha = mEnabled ? 1.0f : 0.4f;
		mToggleOnView.setAlpha(alpha);
		mToggleOffView.setAlpha(alpha);
	}
	
	@Override
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public void setOnCheckedChangeListener(TogglePreferenceListener l) {
		mCheckedChangeListener = l;
	}
	
	public void setOnPreferenceClickListener(TogglePreferenceStateListener listener) {
		mPreferenceClickListener = listener;
	}
	
	public void setTypeface(Typeface face) {
		mLabelView.setTypeface(face);
	}
	
	public void setTextSize(int textSize) {
		mLabelView.setTextSize(textSize);
	}
}
