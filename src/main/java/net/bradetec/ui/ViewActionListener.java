/*
 * Declares action, click and dismiss callbacks for an interactive view.
 */
package net.bradetec.ui;

import android.view.View;

public interface ViewActionListener {
	public void onAction();
	public void onClick(View v);
	public void onDismiss();
}
