/*
 * A menu row inflated from a layout with an icon and a label. Both are filled from the
 * OptionsMenuItem styleable attributes: index 0 supplies the icon drawable and index 1 the label
 * text. The setters only restyle the label.
 */
package net.bradetec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;

public class OptionsMenuItem extends FrameLayout {
	
	private TextView labelView;
	private ImageView iconView;
	
	private String labelText;
	
	public OptionsMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		View.inflate(getContext(), R.layout.mem_options_menu_item, this);

		// attrs is null when the one-argument constructor is used; the lookups below then give a
		// null drawable and a null string.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OptionsMenuItem);

		iconView = (ImageView) findViewById(R.id.icon);
		iconView.setImageDrawable(a.getDrawable(0));
		labelText = a.getString(1);
		labelView = (TextView) findViewById(R.id.lable);
		labelView.setText(labelText);
		
		// The TypedArray is recycled only after both values have been read.
		a.recycle();
	}

	public OptionsMenuItem(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public OptionsMenuItem(Context context) {
		this(context, null);
	}
	public  void setTypeface(Typeface tf){
		labelView.setTypeface(tf);
	}
	public void setTextSize(int size){
		labelView.setTextSize(size);
	}
}
