/*
 * Acts on an integer choice for sharing FullViewActivity's current event with one ShareTarget,
 * whose package alias and launcher class form the ComponentName passed along. Choice 0 prefers the
 * optimized copy of the image. Choice 1 sends the original file, or hooks into the media's import
 * task when no file is available yet. Both choices are tracked, and any other value does nothing.
 */
package net.bradetec.ui;

import android.content.ComponentName;
import android.net.Uri;

import net.bradetec.core.ImportTask;
import net.bradetec.core.ShareTarget;
import net.bradetec.core.provider.MediaTaskProvider;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.util.DateFormatter;

class ShareOptionHandler implements IntCallback {

	final FullViewActivity activity;
	private ShareTarget target;
	ComponentName component;

	public ShareOptionHandler(FullViewActivity activity, ShareTarget target) {
		this.activity = activity;
		this.target = target;
		this.component = new ComponentName(target.getPackageNameAlias(),
				target.getLauncherClassName());
	}

	@Override
	public void onResult(int i) {
		MemEvent e = activity.getCurrentEvent();
		// With no current event or no major media there is nothing to share, so it returns without
		// tracking.
		if (e == null) {
			return;
		}
		MemMedia media = e.getMajorMedia();
		if (media == null) {
			return;
		}
		String mime = media.mime;
		Uri uri = e.getValidMajorUri();
		OptizePitctureHelper helper = OptizePitctureHelper.getInstance();
		// Looked up by event hash and mime type; null when no optimized copy exists.
		Uri optimizedFileUri = helper.getOptimizedFileUri(e.getHash(), mime);
		// Falls back from the optimized copy to the valid major file; if neither exists nothing is
		// sent, but the click is still tracked.
		if (i == 0) {// share with
			if (optimizedFileUri != null) {
				DateFormatter.sendFile(activity, optimizedFileUri.getPath(),
						component, "image/*");
			} else if (uri != null) {
				DateFormatter.shareFile(activity, uri.getPath(), component, "image/*");
			}
			activity.trackShareMailClick(0);
		} else if (i == 1) {
			if (uri != null) {
				DateFormatter.sendFile(activity, uri.getPath(), component, "image/*");
			} else {
				// With no local file, an existing import task is enabled and given the target and
				// shareTargetListener, so the share can continue when the import finishes; with no
				// task, onMediaReady is called right away.
				MemMedia majorMedia = e.getMajorMedia();
				ImportTask task = MediaTaskProvider.getInstance().getTask(majorMedia);
				if (task != null) {
					task.setEnabled(true);
					task.setTarget(target);
					task.addListener(activity.shareTargetListener);
				} else {
					activity.onMediaReady(true, target,
							activity.shareTargetListener);
				}
			}
			activity.trackShareMailClick(1);
		}
	}
}
