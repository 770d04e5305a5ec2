/*
 * AsyncTask that applies one VideoAction to a VideoView: start, pause or stop playback. The view
 * is held weakly, so if it has been collected before the task runs, nothing happens.
 */
package net.bradetec.ui;

import android.os.AsyncTask;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

class VideoControlTask extends AsyncTask<Void, Void, Void>{

	private WeakReference<VideoView> viewRef;
	private VideoAction action;
	
	public VideoControlTask(VideoView videoView, VideoAction action) {
		viewRef = new WeakReference<VideoView>(videoView);
		this.action = action;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The result is always null; the task reports nothing back.
		return controlVideo(params);
	}
	
	protected Void controlVideo(Void[] params) {
		VideoView videoView = viewRef.get();
		if (videoView == null) return null;
		switch (action) {
		case START :
			videoView.start();
			break;
		case PAUSE :
			videoView.pause();
			break;
		case STOP :
			videoView.stopPlayback();
			break;
		}
		return null;
	}

}
