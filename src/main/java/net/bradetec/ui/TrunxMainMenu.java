/*
 * Vertical pop-up menu on a mostly opaque white background that builds one centered text row per
 * string of an array resource, plus an optional cancel button below them. A tapped row reports its
 * index to the IntCallback and then closes the menu, while the cancel button always closes with
 * animation. Closing asks the parent MenuContainer to hide and then runs the cancel callback, so
 * row taps and cancel both end in that callback.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

public class TrunxMainMenu extends LinearLayout{
	
	IntCallback itemClickListener;
	private VoidCallback cancelListener;
	
	/**
	 * The constructor replaces this with the dimension resource, so every row and the cancel
	 * button use that value.
	 */
	private int itemHeight = 160;

	public TrunxMainMenu(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int paddingBottom = getResources().getDimensionPixelSize(R.dimen.main_menu_container_padding_bottom);
		int paddingTop = getResources().getDimensionPixelSize(R.dimen.main_menu_container_padding_top);
		setPadding(0, paddingTop, 0, paddingBottom);
		
		ColorDrawable background = new ColorDrawable(Color.WHITE);
		// An alpha of 204 out of 255 is about 80% opacity.
		background.setAlpha(204);
		setBackgroundDrawable(background);
		itemHeight = getResources().getDimensionPixelSize(R.dimen.main_menu_item_height);
	}
	
	private void addItems(String[] items, boolean closeOnItemClick) {
		// Indexes restart at 0 on each call, so every array's first row reports 0.
		for (int i = 0; i < items.length; i++) {
			addItem(items[i], i, closeOnItemClick);
		}
	}
	
	public void addItemsFromResource(int resId, boolean closeOnItemClick) {
		addItems(getResources().getStringArray(resId), closeOnItemClick);
	}
	
	public void setItems(int id) {
		addItems(getResources().getStringArray(id), true);
	}
	
	public void addCancelButton() {
		setCancleBtn(getContext().getString(R.string.cancel));
	}
	
	public void setCancleBtn(String cancel) {
		TextView button = new TextView(getContext());
		button.setText(cancel);
		button.setGravity(Gravity.CENTER);
		button.setTypeface(FontUtils.proximaLight());
		button.setTextSize(17);
		button.setTextColor(Color.WHITE);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		int cancelMarginHz = getResources().getDimensionPixelSize(R.dimen.main_menu_cancle_margin_horizontal);
		int cancelMarginTop = getResources().getDimensionPixelSize(R.dimen.main_menu_cancle_margin_top);
		
		lp.leftMargin = lp.rightMargin = cancelMarginHz;
		lp.topMargin = cancelMarginTop;
		
		button.setLayoutParams(lp);
		button.setBackgroundResource(R.drawable.btn_cancel_lg_norml);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close(true);
			}
		});
		addView(button);
	}
	
	private MenuContainer getParentContainer() {
		// The parent must be a MenuContainer or null; any other parent fails this cast.
		return (MenuContainer) getParent();
	}

	private void addItem(String item, int id, final boolean closeOnItemClick) {
		TextView tv = new TextView(getContext());
		tv.setText(item);
		tv.setTextColor(getContext().getResources().getColor(R.color.feedback_title_color));
		tv.setTypeface(FontUtils.proximaRegular());
		tv.setTextSize(17);
		tv.setGravity(Gravity.CENTER);
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		tv.setLayoutParams(lp);
		// The row's index doubles as its view id, which the click handler passes on; the third
		// string, for example, reports 2.
		tv.setId(id);
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no callback set, the tap is ignored and the menu stays open.
				if (itemClickListener != null){
					itemClickListener.onResult(v.getId());
					// closeOnItemClick is passed as the animate flag, so false still reaches
					// hideIfShowing and the cancel callback.
					close(closeOnItemClick);
					
				}	
			}
		});
		addView(tv);
	}

	final void close(boolean animate) {
		MenuContainer menuContainer = getParentContainer();
		if (menuContainer != null)
			menuContainer.hideIfShowing(animate);
		// Runs after every close, both for cancel and for row taps.
		if (cancelListener != null)
			cancelListener.onDone();
	}
	
	public void setOnMenuItmesClickListener(IntCallback onItemClickListener){
		itemClickListener = onItemClickListener;
	}
	
	public void setCancleListener(VoidCallback onCancleListener){
		cancelListener  = onCancleListener;
	}
	
}
