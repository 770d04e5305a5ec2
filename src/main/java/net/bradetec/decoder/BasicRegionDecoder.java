/*
 * Wraps one BitmapRegionDecoder. loadSize opens it from a content URI and returns the full image
 * size, and it must run before decodeRegion, which reads pieces at a sample size.
 */
package net.bradetec.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Region decoder on Android's BitmapRegionDecoder.
 */
public class BasicRegionDecoder implements RegionDecoder {
	private BitmapRegionDecoder decoder;

	@Override
	public Point loadSize(Context context, Uri uri) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			// With isShareable false the decoder copies the data, so the stream can be closed
			// right after.
			decoder = BitmapRegionDecoder.newInstance(in, false);
		} finally {
			in.close();
		}
		return new Point(decoder.getWidth(), decoder.getHeight());
	}

	@Override
	public synchronized Bitmap decodeRegion(Rect rect, int sample) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample of 2 returns a bitmap half the rect's width and height.
		options.inSampleSize = sample;
		return decoder.decodeRegion(rect, options);
	}

	@Override
	public synchronized boolean isLoaded() {
		return decoder != null && !decoder.isRecycled();
	}

	@Override
	public synchronized void release() {
		if (decoder != null) {
			// After recycle, isLoaded turns false until loadSize builds a new decoder.
			decoder.recycle();
		}
	}
}
