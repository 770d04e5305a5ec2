/*
 * Binds one EventMediaItem to a progress row: thumbnail, percentage, byte counts, progress bar,
 * background, and event and media ids.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.util.DateFormatter;

class ProgressViewHolder extends RecyclerView.ViewHolder {
	ImageView thumb;
	ProgressBar progressBar;
	TextView percentageText;
	TextView bytesText;
	TextView eventIdText;
	TextView mediaIdText;
	
	public ProgressViewHolder(View view) {
		super(view);
		thumb = (ImageView) view.findViewById(R.id.thumb);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		percentageText = (TextView) view.findViewById(R.id.percentage);
		bytesText = (TextView) view.findViewById(R.id.bytesPercentage);

        // A maximum of 10000 lets the bar show hundredths of a percent.
        progressBar.setMax(10000);

		eventIdText = (TextView) view.findViewById(R.id.event_id);
		mediaIdText = (TextView) view.findViewById(R.id.media_id);
	}
	
	void bind(EventMediaItem item) {
		// The thumbnail is loaded from the item's event through ImageCache, obtained with the
		// row's context cast to Activity.
		ImageCache.getInstance((Activity) itemView.getContext()).load(item.event, thumb);
		// For example, 512 of 2048 bytes gives 0.25, shown as "25.00%" with bar progress 2500.
		float percentage = (float) item.doneBytes / (float) item.totalBytes;

        percentageText.setText(String.format("%.2f%%", percentage * 100));
        bytesText.setText(String.format("%s/%s", DateFormatter.formatSize(item.doneBytes),
				DateFormatter.formatSize(item.totalBytes)));
		progressBar.setProgress((int) (percentage * 10000));
		// The green background marks a transfer whose done count equals its total.
		itemView.setBackgroundResource(item.doneBytes == item.totalBytes ? R.drawable.exceed_quota_overlay_green_btn : R.drawable.login_button);

		eventIdText.setText(String.format("Event id:%d", item.event.id));
		// The " (thumb)" suffix is added when media.type is 3.
		mediaIdText.setText(String.format("Media id:%d%s", item.media.id, item.media.type == 3 ? " (thumb)" : ""));
	}
}
