/*
 * Shows a picture from a fixed folder in a SubsamplingScaleImageView and lets two buttons switch
 * between its optimized and original files. onCreate picks the files by name prefix, loads the
 * optimized one first and wires the buttons to the view.
 */
package net.bradetec.ui.deepzoom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;

import net.bradetec.R;
import net.bradetec.util.Logger;

public class DeepZoomActivity extends Activity{
	
	String optimizePath;
	String originalPath;
	SubsamplingScaleImageView imageView;      //SubsamplingScaleImageView采样率缩放图     
	private Button	switchPicButton;
	private Button	switchOptimizeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deep_zoom);
		
		File	f = new File("/sdcard/Pictures/Trunx/");
		File[] files = f.listFiles();
		// A missing or unreadable folder makes listFiles return null, so no file is picked and
		// both paths stay null. With several matches for one prefix, the last one listed wins, and
		// listFiles gives no guaranteed order.
		for(File _f:files != null ? files : new File[0]){
			String name = _f.getName();
			if(name.startsWith("optimize")){
				optimizePath = _f.getPath();
			} else if(name.startsWith("original")){
				originalPath = _f.getPath();
			}
		}
		Logger.info("deep", "mOptimizePath: " + optimizePath + " mOriginalPath: " + originalPath);
		
		imageView = (SubsamplingScaleImageView) findViewById(R.id.imageView);
        imageView.setImageFile(optimizePath);
        
        switchPicButton = (Button) findViewById(R.id.switchPic);
        switchPicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageView.setOriginalFile(originalPath);
				
			}
		});
        
        switchOptimizeButton = (Button) findViewById(R.id.switchOptimize);
        switchOptimizeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the view before loading the optimized file again, whereas the other
				// button calls setOriginalFile directly.
				imageView.reset();
				imageView.setImageFile(optimizePath);
				
			}
		});
	}

}
