/*
 * On completion, tells the given CheckTagsListView to accept its current selection.
 */
package net.bradetec.ui;

class CheckTagsRefreshListener implements CompletionListener {
	
	final CheckTagsListView view;
	
	CheckTagsRefreshListener(CheckTagsListView view) {
		this.view = view;
	}

	@Override
	public void onDone() {
		view.acceptSelection();
	}

}
