/*
 * Header bar for a grid screen: it inflates its own layout, styles the date and location text, and
 * turns taps on its back, edit and add buttons into calls on one ViewActionListener. The edit
 * button is a two-state toggle whose state lives in the editing field and shows by swapping its
 * drawable. Taps and toggleEdit flip that state before notifying the listener, so the listener
 * already sees the new state. Hosts fill in text through setDate and setLocation and choose the
 * add button's visibility with setNormalMode or setTagMode.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;

public class TrunxGridTopBar extends FrameLayout {
	private TextView dateText, locationText;
	private FrameLayout backButton;
	public ImageView editButton;
	private ImageView addButton;
	private ViewGroup locationContainer;
	private ImageView locationImage;
	private View content;
	
	/**
	 * True while the edit button shows its selected drawable; setEditSelected and resetEditButton
	 * change flag and icon together so they stay in step.
	 */
	boolean editing;
	
	/**
	 * May be null; each click path checks it before calling.
	 */
	ViewActionListener toolBarListener;

	public TrunxGridTopBar(Context context) {
		this(context, null);
	}

	public TrunxGridTopBar(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public TrunxGridTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.trunx_grid_topbar, this);
		// The inflated layout is the only child here, so index 0 is its root, which
		// setBackgroundColor paints instead of this frame.
		content = getChildAt(0);
		backButton = (FrameLayout) findViewById(R.id.back);
		dateText = (TextView) findViewById(R.id.date);
		locationText = (TextView) findViewById(R.id.location);
		editButton = (ImageView) findViewById(R.id.edit);
		addButton = (ImageView) findViewById(R.id.add);
		locationImage = (ImageView) findViewById(R.id.location_image);
		
		editing = false;
		
		resetEditButton();
		
		dateText.setTypeface(FontUtils.proximaRegular());
		dateText.setTextSize(18);
		locationText.setTypeface(FontUtils.proximaLight());
		locationText.setTextSize(12);

		backButton.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
		addButton.setOnClickListener(clickListener);
		locationContainer = (ViewGroup) findViewById(R.id.loc_container);
		
	}
	
	public void setDateStyle(Typeface tpf, float textSize){
		if (tpf != null) {
			dateText.setTypeface(tpf);
		}
		// Zero or negative sizes keep the current size, so passing 0 changes only the typeface.
		if (textSize > 0) {
			dateText.setTextSize(textSize);
		}
	}
	
	public void resetEditButton() {
		editing = false;
		editButton.setImageResource(R.drawable.btn_edit_dissa);
	}
	
	public void setEditSelected() {
		editing = true;
		editButton.setImageResource(R.drawable.btn_edit_selec);
	}
	
	public void hideEditButton() {
		// INVISIBLE keeps the button's space, so the neighbouring views do not move.
		editButton.setVisibility(View.INVISIBLE);
	}
	
	public ImageView getEditBtn() {
		return editButton;
	}
	
	public void hideLocationImage() {
		// GONE gives the image's space back to the rest of the row.
		locationImage.setVisibility(View.GONE);
	}
	
	public void showAddButton() {
		addButton.setVisibility(View.VISIBLE);
	}
	
	public void hideAddButton() {
		addButton.setVisibility(View.INVISIBLE);
	}

	/** User tags (category 0): events can be added. */
	public void setNormalMode() {
		showAddButton();
	}

	/** Built-in tags (category 1): nothing can be added. */
	public void setTagMode() {
		hideAddButton();
	}

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				if (toolBarListener != null) {
					toolBarListener.onDismiss();
				}
				break;
			case R.id.edit:
				editing = !editing;
				if (editing)
					setEditSelected();
				else
					resetEditButton();
				if (toolBarListener != null) {
					// toggleEdit passes the same edit view, so the listener sees a toggle from
					// code exactly like a tap.
					toolBarListener.onClick(v);
				}
				break;
			case R.id.add:
				if (toolBarListener != null) {
					toolBarListener.onAction();
				}
				break;
			default:
				
				break;
			}
		}
	};
	
	public void setToolBarListener(ViewActionListener toolBarListener) {
		this.toolBarListener = toolBarListener;
	}

	public void setDate(int time) {
		dateText.setText(DateFormatter.formatDate(time));
	}

	public void setDate(String date) {
		dateText.setText(date);
	}

	public void setLocation(String loc) {
		// Null or empty text hides the whole location row instead of showing a blank label.
		if (!TextUtils.isEmpty(loc)) {
			locationContainer.setVisibility(View.VISIBLE);
			locationText.setText(loc);
		} else {
			locationContainer.setVisibility(View.GONE);
		}
	}
	
	public void setLocationText(String loc, boolean add) {
		locationText.setCompoundDrawables(null, null, null, null);
		locationText.setText(loc);
	}

	@Override
	public void setBackgroundColor(int color) {
		// content stays null until initViews assigns it, so earlier calls are dropped.
		if (content != null) {
			content.setBackgroundColor(color);
		}
	}

	public void toggleEdit() {
		editing = !editing;
		if (editing)
			setEditSelected();
		else
			resetEditButton();
		if (toolBarListener != null) {
			toolBarListener.onClick(editButton);
		}
	}

}
