/*
 * Region decoder backed by rapid.decoder: loadSize must run first to open the image, then
 * decodeRegion reads rectangles, and release drops the decoder after clearing the library's
 * caches.
 */
package net.bradetec.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import rapid.decoder.BitmapDecoder;

public class RapidRegionDecoder implements RegionDecoder {
	private BitmapDecoder decoder;

	@Override
	public Point loadSize(Context context, Uri uri) {
		decoder = BitmapDecoder.from(context, uri);
		decoder.useBuiltInDecoder(true);
		return new Point(decoder.sourceWidth(), decoder.sourceHeight());
	}
	
	@Override
	public synchronized Bitmap decodeRegion(Rect rect, int sample) {
		Bitmap sub =  null;
		try{
			// Output size is the rect divided by sample using integer division, e.g. a 512 by 300
			// rect at sample 4 decodes to 128 by 75; any exception returns null.
			sub = decoder.reset().region(rect)
					.scale(rect.width() / sample, rect.height() / sample)
					.decode();
		}catch(Exception e) {
			//do nothing
		}
		return sub;
	}

	@Override
	public boolean isLoaded() {
        return decoder != null;
	}

	@Override
	public void release() {
		BitmapDecoder.destroyMemoryCache();
		BitmapDecoder.destroyDiskCache();
		decoder.reset();
		decoder = null;
		
	}

}
