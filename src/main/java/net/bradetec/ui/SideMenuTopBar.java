/*
 * Top bar that inflates its layout and fills a left icon, a label and a right icon from XML
 * attributes. Only the right icon can get a click handler, through setRightIconListener.
 */
package net.bradetec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;

public class SideMenuTopBar extends FrameLayout{
    private ImageView rightIcon;
    private ImageView leftIcon;
    private TextView lable;

    public SideMenuTopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideMenuTopBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.sidemenu_top_bar, this);
        // Reads its styleable by index: 0 is the left icon, 1 the label and 2 the right icon.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SideMenuTopBar);
        leftIcon = (ImageView)findViewById(R.id.icon_left);
        lable = (TextView)findViewById(R.id.lable);
        rightIcon = (ImageView)findViewById(R.id.icon_right);

        Drawable left_icon = a.getDrawable(0);
        Drawable right_icon = a.getDrawable(2);
        String label = (String) a.getText(1);
        // The array is recycled after all values are read and before they are applied.
        a.recycle();

        // An attribute that is not set yields a null drawable, which leaves that icon empty.
        leftIcon.setImageDrawable(left_icon);
        rightIcon.setImageDrawable(right_icon);
        lable.setText(label);
    }
    
    public void setRightIconListener(View.OnClickListener listener) {
    	rightIcon.setOnClickListener(listener);
    }
}
