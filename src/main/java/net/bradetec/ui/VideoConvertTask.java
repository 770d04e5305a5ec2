/*
 * Makes an .mp4 beside the fragment's current video file and then plays it. In the background it
 * derives the .mp4 path, reuses that file if it exists, or converts a .mov source with FFConv. On
 * the UI thread it then plays the file, or hides the video container if the file is missing. The
 * fragment is held weakly, so once it is gone both steps do nothing.
 */
package net.bradetec.ui;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;

import net.bradetec.external.FFConv;

import org.apache.commons.io.FilenameUtils;

//将mov视频转换为mp4后播放的任务
class VideoConvertTask extends AsyncTask<EventFullViewFragment, Integer, Boolean> {

	private String sourcePath;
	private String outputPath;
	private WeakReference<EventFullViewFragment> fragmentRef;

	public VideoConvertTask(EventFullViewFragment fragment) {
		this.fragmentRef = new WeakReference<EventFullViewFragment>(fragment);
	}

	@Override
	protected Boolean doInBackground(EventFullViewFragment... params) {
		// The execute arguments are not read; the fragment comes from the weak reference.
		return convertToMp4(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onConverted(result);
	}

	protected Boolean convertToMp4(EventFullViewFragment... params) {
		EventFullViewFragment f = fragmentRef.get();
		if (f != null) {
			sourcePath = f.memEvent.getValidMajorPath();// 当前活动实例的文件路径
			String ext = FilenameUtils.getExtension(sourcePath);// 文件扩展名
			// A path without an extension cannot be mapped to .mp4 and counts as failure.
			if (TextUtils.isEmpty(ext)) {
				return false;
			}
			String lowerExt = ext.toLowerCase();// 文件大小写转换
			// "/x/clip.MOV" gives ext "MOV" and output "/x/clip.mp4"; an ".mp4" source maps to
			// itself and, since it exists, returns true at once.
			outputPath = sourcePath.replaceFirst("\\." + ext + "$", ".mp4");// 将扩展名替换为“.mp4”
			File output = new File(outputPath);
			if (output.exists()) {
				return true;// 已存在转换后的文件
			}
			// 如果转换后的文件不存在，且源文件是mov文件，用FFConv转换为mp4
			if ("mov".equals(lowerExt) && outputPath.endsWith(".mp4")) {
				int ret = FFConv.convert(sourcePath, outputPath);
				// Success needs both a zero return code and the output file on disk.
				if (ret == 0 && output.exists()) {
					return true;// 将文件由mov转化为mp4
				}
			}
		}
		return false;
	}

	protected void onConverted(Boolean converted) {
		// On false nothing on screen changes.
		if (converted) {
			EventFullViewFragment f = fragmentRef.get();
			if (f != null) {
				File file = new File(outputPath);
				// Checked again on the UI thread; if the file is missing the container is hidden
				// instead of playing.
				if (file.exists()) {
					f.playVideo(outputPath);// 调用EventFullViewFragment 中的的playVideo方法进行播放
				} else {
					f.videoContainer.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
