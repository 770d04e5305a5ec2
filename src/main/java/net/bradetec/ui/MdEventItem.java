/*
 * A grid cell for one event, built from an inflated layout holding four image views: content,
 * selection check, upload status and indicator. The checked flag lives in a field and is mirrored
 * by the check image on every change. The upload status icon switches to an error icon when
 * MomentStore reports an exceeded quota. Callers load the picture itself through
 * getContentImageView.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.bradetec.R;
import net.bradetec.eventbus.MomentStore;

public class MdEventItem  extends FrameLayout{
	private boolean checked = false;
	private ImageView contentImage;
	private ImageView selectImage;
	private ImageView uploadingStatusImage;
	private ImageView indicatorImage;

	public MdEventItem(Context context) {
		super(context);
		// Must run before any setter, because every setter dereferences the image fields found
		// here.
		initViews();
	}

	public void initViews() {
		
		View.inflate(getContext(), R.layout.moment_detail_event_item, this);
		
		contentImage = (ImageView) findViewById(R.id.content);
		selectImage = (ImageView) findViewById(R.id.select);
		indicatorImage = (ImageView) findViewById(R.id.indicator);
		uploadingStatusImage = (ImageView)findViewById(R.id.uploadingStatus);
	}

	public void toggleChecked() {
		checked = !checked;
		setChecked(checked);
	}
	/**
	 * A flag of zero or less counts as uploading and shows the status icon; a positive flag hides
	 * it. For example, 0 makes the icon visible and 1 sets it to GONE.
	 */
	public void setUploadingStatusImageViewState(int flag) {
		setUploadingStatusImageViewState(flag <= 0);
	}
	public void setUploadingStatusImageViewState(boolean uploading) {
		if (uploading) {
			uploadingStatusImage.setVisibility(View.VISIBLE);
			// The quota is read on each call, so the icon only changes when this method is called
			// again.
			if (MomentStore.getInstance().isQuotaExceeded()) {
				uploadingStatusImage.setImageResource(R.drawable.gridmode_elem_uploading_error);
			} else {
				uploadingStatusImage.setImageResource(R.drawable.gridmode_elem_upload_icon);
			}
		} else {
			uploadingStatusImage.setVisibility(View.GONE);
		}
	}
	/**
	 * toggleChecked flips the field and then routes through here, so the field and the check image
	 * cannot drift apart.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (this.checked) {
			selectImage.setImageResource(R.drawable.elm_check_thumb_selec);
		} else {
			selectImage.setImageResource(R.drawable.elm_check_thumb_dissa);
		}
	}

	public void setSelectVisible(boolean visible){
		selectImage.setVisibility(visible ? View.VISIBLE : View.GONE) ; 
	}

	public boolean isChecked() {
		return checked;
	}

	public void setindicator(Bitmap bm) {
		indicatorImage.setImageBitmap(bm);
	}

	public void setindicator(Drawable drawable) {
		indicatorImage.setImageDrawable(drawable);
	}
	public ImageView getContentImageView(){
		return contentImage;
	}
	
}
