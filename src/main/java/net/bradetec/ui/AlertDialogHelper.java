/*
 * Builds a light-themed AlertDialog from the custom_alert_dialog layout with a title and cancel
 * and accept buttons, all set in the proxima regular font. The two overloads differ only in where
 * the button texts come from: string resources or caller-supplied strings. Each button dismisses
 * the dialog before calling its listener. The dialog is returned unshown, so the caller must call
 * show().
 */
package net.bradetec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

public class AlertDialogHelper {

	/**
	 * Button captions come from R.string.cancel and R.string.accept.
	 */
	public static AlertDialog createAlertDialog(Activity activity, String title, 
			final View.OnClickListener cancelListener, final View.OnClickListener acceptListener) {
		final View dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_alert_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		
		TextView titleView = (TextView) dialogView.findViewById(R.id.title);
		titleView.setText(title);
		
		final Button btnCancel = (Button) dialogView.findViewById(R.id.no);
		btnCancel.setText(activity.getString(R.string.cancel));
		final Button btnAccept = (Button) dialogView.findViewById(R.id.yes);
		btnAccept.setText(activity.getString(R.string.accept));
		titleView.setTypeface(FontUtils.proximaRegular());
		btnCancel.setTypeface(FontUtils.proximaRegular());
		btnAccept.setTypeface(FontUtils.proximaRegular());
		
		// The listener gets the inflated dialog root rather than the clicked button, so it can
		// look up other views of the layout; a null listener means the button only dismisses.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelListener != null)
					cancelListener.onClick(dialogView);
			}
		});
		
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (acceptListener != null)
					acceptListener.onClick(dialogView);
			}
		});
		
		return dialog;
	}
	
	/**
	 * Same dialog as the other overload, but cancel and accept are used as the literal button
	 * texts.
	 */
	public static AlertDialog createAlertDialog(Activity activity, String title, String cancel, String accept,
			final View.OnClickListener cancelListener, final View.OnClickListener acceptListener) {
		final View dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_alert_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		
		TextView titleView = (TextView) dialogView.findViewById(R.id.title);
		titleView.setText(title);
		
		final Button btnCancel = (Button) dialogView.findViewById(R.id.no);
		btnCancel.setText(cancel);
		final Button btnAccept = (Button) dialogView.findViewById(R.id.yes);
		btnAccept.setText(accept);
		titleView.setTypeface(FontUtils.proximaRegular());
		btnCancel.setTypeface(FontUtils.proximaRegular());
		btnAccept.setTypeface(FontUtils.proximaRegular());
		
		// Dismissal runs first, so the dialog is already closing even if the listener throws.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelListener != null)
					cancelListener.onClick(dialogView);
			}
		});
		
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (acceptListener != null)
					acceptListener.onClick(dialogView);
			}
		});
		
		return dialog;
	}
}
