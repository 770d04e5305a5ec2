package net.bradetec.ui.sharepix;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.ui.MenuContainer;
import net.bradetec.util.FontUtils;

/**
 * Share menu meant to sit inside a MenuContainer. Items go into the LinearLayout with id
 * container.
 */
public class SharepixGridShareMenu extends FrameLayout {

	private LinearLayout container;

	private int itemImportWidth;

	public SharepixGridShareMenu(Context context) {
		super(context);
		inflate(context, R.layout.sharepix_moment_grid_share_menu, this);
		container = (LinearLayout) findViewById(R.id.container);

		itemImportWidth = getResources().getDimensionPixelSize(
				R.dimen.sharemenu_item_import_to_my_trunx_width);
	}

	/**
	 * Adds a menu item at the given index. The item layout includes an ImageView identified by resource id R.id.icon,
	 * and a TextView identified by resource id R.id.lable.
	 * 
	 * @param index position of the item in the container.
	 * @param labelRes string resource of the item label.
	 * @param iconRes drawable resource of the item icon.
	 * @param itemImportWidth width of the item.
	 * @param leftMarginDemensionRes dimension resource of the item's left margin.
	 * @param listener listener for menu item click.
	 * 
	 */
	public void addMenuItem(int index, int labelRes, int iconRes,
			int itemImportWidth, int leftMarginDemensionRes,
			final View.OnClickListener listener) {

		View view = View.inflate(getContext(), R.layout.sharemenu_customize_item, null);
		// The width comes from the parameter, not the field of the same name. For example, -2
		// equals LinearLayout.LayoutParams.WRAP_CONTENT, which is what SharepixMomentActivity
		// passes.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				itemImportWidth, getResources().getDimensionPixelSize(
						R.dimen.share_item_height));

		lp.leftMargin = getResources().getDimensionPixelSize(
				leftMarginDemensionRes);

		TextView tv = (TextView) view.findViewById(R.id.lable);
		tv.setTypeface(FontUtils.proximaRegular());
		tv.setTextSize(12.0F);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);

		tv.setText(labelRes);
		iv.setImageResource(iconRes);
		view.setOnClickListener(new SharepixGridShareMenuClickListener(this,listener));
		addItemView(view, index, lp);
	}

	/**
	 * Adds a custom view as menu item at the given index.
	 */
	public void addItemView(View view, int index, LinearLayout.LayoutParams lp) {
		// An index of -1 appends. An index larger than the current child count makes addView
		// throw.
		container.addView(view, index, lp);
	}

	/**
	 * Gets parent menu container if exists.
	 */
	private MenuContainer getParentContainer() {
		// Returns null when the menu is not attached. Throws ClassCastException if the parent is
		// any other ViewGroup.
		return (MenuContainer) getParent();
	}

	/**
	 * Closes the parent menu container, if any.
	 */
	final void closeParentMenu() {
		MenuContainer mc = getParentContainer();
		if (mc != null) {
			mc.hide();
		}
	}
}
