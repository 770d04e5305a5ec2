/*
 * Contract for decoders that read an image's size from a Uri, then decode scaled rectangular
 * regions, report whether loaded, and release resources.
 */
package net.bradetec.decoder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;

public interface RegionDecoder {
	Bitmap decodeRegion(Rect rect, int sample);
	Point loadSize(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;
	boolean isLoaded();
	void release();
}
