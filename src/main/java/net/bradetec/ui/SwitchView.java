/*
 * A custom on/off switch made of a label, an icon and two overlaid frames, where only the frame
 * matching value is shown. When a SwitchStateListener is set, a click reports the current value to
 * it without changing that value; otherwise the click toggles. setValue swaps the frames and
 * notifies the SwitchToggleListener. The label text, icon and starting value come from the
 * SwitchView styleable attributes.
 */
package net.bradetec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

public class SwitchView extends FrameLayout {

    private String labelText;
    /**
     * Starts false; until setValue changes it, the frames shown are whatever the switch_view
     * layout sets.
     */
    boolean value = false;
    boolean enabled = true;
    private FrameLayout toggleOffView;
    private FrameLayout toggleOnView;
    private TextView labelView;
    private ImageView iconView;
    private Drawable iconDrawable;
    private SwitchToggleListener checkedChangeListener;
    SwitchStateListener preferenceClickListener;

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // With a preference listener set, a click never toggles; the listener gets the
            // unchanged value and decides what happens.
            if (preferenceClickListener != null) {
                preferenceClickListener.onSwitchStateChanged(SwitchView.this, value);
            } else {
                toggle();
            }
        }
    };

    public SwitchView(Context context) {
        this(context, null);

    }

    public SwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.switch_view, this);

        // Attributes are read by index within the SwitchView styleable: 2 for the label, 3 for the
        // icon and 1 for the starting value.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchView);

        // Label
        labelText = a.getString(2);
        labelView = (TextView) findViewById(R.id.lable);
        toggleOffView = (FrameLayout) findViewById(R.id.toggle_off);
        toggleOnView = (FrameLayout) findViewById(R.id.toggle_on);
        labelView.setText(labelText);
        labelView.setTypeface(FontUtils.proximaLight());
        labelView.setTextColor(Color.parseColor("#4d4d4d"));
        // Icon
        iconView = (ImageView) findViewById(R.id.icon);
        iconDrawable = a.getDrawable(3);
        iconView.setImageDrawable(iconDrawable);

        setOnClickListener(clickListener);

        boolean cur = a.getBoolean(1, false);
        // Because value starts false, setValue runs only for a true attribute; a false one keeps
        // the layout's default frames and fires no listener.
        if (value != cur) {
            setValue(cur);
        }
        a.recycle();
    }

    public void toggle() {
        // A disabled switch ignores toggle, but setValue itself changes the value whether enabled
        // or not.
        if (enabled) {
            setValue(!value);
        }
    }

    public void setValue(boolean value) {
        // Setting the same value does nothing, so the change listener fires only on an actual
        // flip; for example, calling setValue(true) twice notifies once.
        if (this.value != value) {
            this.value = value;
            if ( 
                    this.value){
                toggleOnView.setVisibility(View.VISIBLE);
                toggleOffView.setVisibility(View.GONE);
            }
            else{
                toggleOnView.setVisibility(View.GONE);
                toggleOffView.setVisibility(View.VISIBLE);
            }
            if (checkedChangeListener != null) {
                checkedChangeListener.onSwitchChanged(this, this.value);
            }
        }
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only this flag and the frames' alpha change: 1 when enabled, 0.4 when not.
        // super.setEnabled is not called, so clicks still arrive and it is toggle that ignores
        // them.
        this.enabled = enabled;
        final float alpha = this.enabled ? 1f : .4f;
        toggleOnView.setAlpha(alpha);
        toggleOffView.setAlpha(alpha);

    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setOnCheckedChangeListener(SwitchToggleListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }
    
    public void setOnPreferenceClickListener(SwitchStateListener l) {
        this.preferenceClickListener = l;
    }

    public SwitchToggleListener getOnCheckedChagneListener() {
        return checkedChangeListener;
    }

    public void setTypeface(Typeface tf) {
        this.labelView.setTypeface(tf);
    }

    public void setTextSize(int newPixelSize) {
        this.labelView.setTextSize(newPixelSize);
    }
}
