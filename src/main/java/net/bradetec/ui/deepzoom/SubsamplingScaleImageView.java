package net.bradetec.ui.deepzoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.bradetec.core.cache.CacheTask;
import net.bradetec.decoder.RegionDecoder;

/**
 * Zoomable image decoded in tiles: a base layer at a reduced sample size for the whole image, and
 * finer tiles for the visible part as the user zooms in. A thumbnail (or a placeholder drawable)
 * shows until the base layer is there.
 */
public class SubsamplingScaleImageView extends ScaleViewBase {
	private static final int MAX_TILE_SIDE = 2048;

	private RegionDecoder decoder;
	private final Object decoderLock = new Object();
	/** Sample size to tiles, coarsest first. */
	private Map<Integer, List<Tile>> tileMap;
	private int fullImageSampleSize;
	private String imagePath;
	/** Decodes imagePath's size; cancelled when another image or none replaces it, so its late result is dropped. */
	private ImageInitTask initTask;
	private Bitmap preview;
	private Drawable placeholder;
	private MaxZoomListener maxZoomListener;
	private boolean maxZoomHandled;
	// Zoom kept across setOriginalImage: scale and centre relative to the previous image's width.
	private float keptScale;
	private PointF keptCenter;
	private int keptWidth;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 0 JPEG, 1 PNG, 2 GIF, 3 BMP, 4 WebP, -1 unreadable or other, from the file's first bytes. */
	public static int getImageType(String path) {
		byte[] h = new byte[12];
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			if (in.read(h) < 12) {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		if ((h[0] & 0xff) == 0xff && (h[1] & 0xff) == 0xd8) {
			return 0;
		} else if ((h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
			return 1;
		} else if (h[0] == 'G' && h[1] == 'I' && h[2] == 'F') {
			return 2;
		} else if (h[0] == 'B' && h[1] == 'M') {
			return 3;
		} else if (h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') {
			return 4;
		}
		return -1;
	}

	/** Shows a new image; the thumbnail or placeholder stays until it is decoded. */
	public void setImageFile(String path) {
		if (TextUtils.isEmpty(path) || path.equals(imagePath)) {
			return;
		}
		clearImage();
		keptCenter = null;
		load(path);
	}

	/** Swaps in the full-resolution file, keeping what the user zoomed to. */
	public void setOriginalImage(String path) {
		if (TextUtils.isEmpty(path) || path.equals(imagePath)) {
			return;
		}
		if (isReady()) {
			keptScale = scale;
			keptCenter = getCenter();
			keptWidth = sWidth();
		}
		load(path);
	}

	public void setOriginalFile(String path) {
		setOriginalImage(path);
	}

	public void setImageWithPlaceholder(String path, int drawableRes) {
		clearImage();
		imagePath = null;
		keptCenter = null;
		placeholder = getResources().getDrawable(drawableRes);
		if (preview != null) {
			preview.recycle();
		}
		preview = !TextUtils.isEmpty(path) && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
		invalidate();
	}

	public void setMaxZoomListener(MaxZoomListener listener) {
		maxZoomListener = listener;
	}

	public void resetScaleAndCenter() {
		anim = null;
		if (isReady()) {
			setScaleAndCenter(minScale(), new PointF(sWidth() / 2f, sHeight() / 2f));
		}
	}

	/** Drops the image and its tiles; the thumbnail stays. */
	public void reset() {
		clearImage();
		imagePath = null;
		keptCenter = null;
		invalidate();
	}

	/** Frees everything, the thumbnail included. */
	public void recycle() {
		reset();
		if (preview != null) {
			preview.recycle();
			preview = null;
		}
	}

	private void load(String path) {
		imagePath = path;
		maxZoomHandled = false;
		if (initTask != null) {
			initTask.cancel(false);
		}
		initTask = new ImageInitTask(this, getContext(), Uri.fromFile(new File(path)));
		initTask.executeOnExecutor(CacheTask.DUAL_THREAD_EXECUTOR);
	}

	private void clearImage() {
		if (initTask != null) {
			initTask.cancel(false);
		}
		synchronized (decoderLock) {
			if (decoder != null) {
				decoder.release();
				decoder = null;
			}
		}
		recycleTiles();
		sWidth = sHeight = sOrientation = 0;
		resetState();
	}

	private void recycleTiles() {
		if (tileMap != null) {
			for (List<Tile> tiles : tileMap.values()) {
				for (Tile tile : tiles) {
					tile.visible = false;
					if (tile.bitmap != null) {
						tile.bitmap.recycle();
						tile.bitmap = null;
					}
				}
			}
			tileMap = null;
		}
	}

	/** The decoder for the current file is ready (ImageInitTask). */
	void setImageInfo(RegionDecoder regionDecoder, int width, int height, int rotation) {
		synchronized (decoderLock) {
			if (decoder != null && decoder != regionDecoder) {
				decoder.release();
			}
			decoder = regionDecoder;
		}
		recycleTiles();
		sWidth = width;
		sHeight = height;
		sOrientation = rotation;
		resetState();
		invalidate();
	}

	int getRequiredRotation() {
		return sOrientation;
	}

	/** A tile finished loading. */
	void refreshTiles() {
		invalidate();
	}

	/** Maps a rect of the upright image to the decoder's (unrotated) file coordinates. */
	Rect transformSourceRect(Rect sRect) {
		switch (getRequiredRotation()) {
		case 90:
			return new Rect(sRect.top, sHeight - sRect.right, sRect.bottom, sHeight - sRect.left);
		case 180:
			return new Rect(sWidth - sRect.right, sHeight - sRect.bottom, sWidth - sRect.left, sHeight - sRect.top);
		case 270:
			return new Rect(sWidth - sRect.bottom, sRect.left, sWidth - sRect.top, sRect.right);
		default:
			return new Rect(sRect);
		}
	}

	/** Power of two not above the (rounded) ratio of image pixels to view pixels at this scale. */
	int calculateInSampleSize(float viewScale) {
		int reqWidth = (int) (sWidth() * viewScale), reqHeight = (int) (sHeight() * viewScale);
		if (reqWidth == 0 || reqHeight == 0) {
			return 32;
		}
		int inSampleSize = 1;
		if (sHeight() > reqHeight || sWidth() > reqWidth) {
			inSampleSize = Math.min(Math.round(sHeight() / (float) reqHeight), Math.round(sWidth() / (float) reqWidth));
		}
		int power = 1;
		while (power * 2 <= inSampleSize) {
			power *= 2;
		}
		return power;
	}

	@Override
	void onReady() {
		if (keptCenter != null && keptWidth > 0) {
			float ratio = sWidth() / (float) keptWidth;
			setScaleAndCenter(keptScale / ratio, new PointF(keptCenter.x * ratio, keptCenter.y * ratio));
			keptCenter = null;
		}
		fullImageSampleSize = calculateInSampleSize(minScale());
		initialiseTileMap();
		refreshRequiredTiles(true);
	}

	/** One grid of tiles per sample size, from the base layer down to 1; no tile is decoded larger than MAX_TILE_SIDE. */
	private void initialiseTileMap() {
		tileMap = new TreeMap<Integer, List<Tile>>(Collections.<Integer>reverseOrder());
		int sampleSize = fullImageSampleSize;
		int xTiles = 1, yTiles = 1;
		while (true) {
			while (sWidth() / xTiles / sampleSize > MAX_TILE_SIDE
					|| (sWidth() / xTiles / sampleSize > getWidth() * 1.25f && sampleSize < fullImageSampleSize)) {
				xTiles++;
			}
			while (sHeight() / yTiles / sampleSize > MAX_TILE_SIDE
					|| (sHeight() / yTiles / sampleSize > getHeight() * 1.25f && sampleSize < fullImageSampleSize)) {
				yTiles++;
			}
			int tileWidth = sWidth() / xTiles, tileHeight = sHeight() / yTiles;
			List<Tile> tiles = new ArrayList<Tile>(xTiles * yTiles);
			for (int x = 0; x < xTiles; x++) {
				for (int y = 0; y < yTiles; y++) {
					Tile tile = new Tile();
					tile.sampleSize = sampleSize;
					tile.visible = sampleSize == fullImageSampleSize;
					tile.sourceRect = new Rect(x * tileWidth, y * tileHeight,
							x == xTiles - 1 ? sWidth() : (x + 1) * tileWidth, y == yTiles - 1 ? sHeight() : (y + 1) * tileHeight);
					tiles.add(tile);
				}
			}
			tileMap.put(sampleSize, tiles);
			if (sampleSize == 1) {
				break;
			}
			sampleSize /= 2;
		}
	}

	/** Sample size the current scale needs (never coarser than the base layer). */
	int requiredSampleSize() {
		return Math.min(fullImageSampleSize, calculateInSampleSize(scale));
	}

	/** Marks the tiles to draw: the base layer, plus the visible ones of the required sample size. */
	void refreshRequiredTiles(boolean load) {
		if (tileMap == null) {
			return;
		}
		int sampleSize = requiredSampleSize();
		for (List<Tile> tiles : tileMap.values()) {
			for (Tile tile : tiles) {
				if (tile.sampleSize == fullImageSampleSize || (tile.sampleSize == sampleSize && tileVisible(tile))) {
					tile.visible = true;
					if (load && !tile.loading && tile.bitmap == null && decoder != null) {
						new BitmapTileTask(this, decoder, decoderLock, tile).executeOnExecutor(CacheTask.DUAL_THREAD_EXECUTOR, new Void[0]);
					}
				} else {
					tile.visible = false;
					if (tile.bitmap != null) {
						tile.bitmap.recycle();
						tile.bitmap = null;
					}
				}
			}
		}
	}

	private boolean tileVisible(Tile tile) {
		PointF topLeft = viewToSourceCoord(new PointF(0, 0));
		PointF bottomRight = viewToSourceCoord(new PointF(getWidth(), getHeight()));
		Rect r = tile.sourceRect;
		return !(topLeft.x > r.right || r.left > bottomRight.x || topLeft.y > r.bottom || r.top > bottomRight.y);
	}

	@Override
	void onViewChanged(boolean settled) {
		refreshRequiredTiles(true);
	}

	@Override
	void onZoomFinished() {
		if (maxZoomListener != null && !maxZoomHandled && scale >= maxScale() * 0.99f) {
			maxZoomHandled = true;
			if (maxZoomListener.isOriginalMissing()) {
				maxZoomListener.requestOriginal();
			} else {
				maxZoomListener.loadOriginal();
			}
		}
	}

	private RectF toView(Rect s) {
		return new RectF(s.left * scale + vTranslate.x, s.top * scale + vTranslate.y, s.right * scale + vTranslate.x, s.bottom * scale + vTranslate.y);
	}

	@Override
	void drawImage(Canvas canvas, boolean ready) {
		boolean baseLoaded = false;
		if (ready && tileMap != null) {
			int sampleSize = requiredSampleSize();
			boolean missing = false;
			for (Tile tile : tileMap.get(sampleSize)) {
				if (tile.visible && (tile.loading || tile.bitmap == null)) {
					missing = true;
				}
			}
			baseLoaded = true;
			for (Tile tile : tileMap.get(fullImageSampleSize)) {
				baseLoaded &= tile.bitmap != null;
			}
			if (!baseLoaded) {
				drawPreview(canvas, toView(new Rect(0, 0, sWidth(), sHeight())));
			}
			for (Map.Entry<Integer, List<Tile>> entry : tileMap.entrySet()) {
				if (entry.getKey() == sampleSize || missing) {
					for (Tile tile : entry.getValue()) {
						if (tile.visible && !tile.loading && tile.bitmap != null && !tile.bitmap.isRecycled()) {
							canvas.drawBitmap(tile.bitmap, null, toView(tile.sourceRect), paint);
						}
					}
				}
			}
		} else {
			drawPreview(canvas, null);
		}
	}

	/** The thumbnail over the image's area (or fitted when the size is not known), else the placeholder. */
	private void drawPreview(Canvas canvas, RectF dst) {
		if (preview != null && !preview.isRecycled()) {
			if (dst == null) {
				float s = Math.min(getWidth() / (float) preview.getWidth(), getHeight() / (float) preview.getHeight());
				float w = preview.getWidth() * s, h = preview.getHeight() * s;
				dst = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
			}
			canvas.drawBitmap(preview, null, dst, paint);
		} else if (placeholder != null) {
			int w = Math.min(getWidth(), placeholder.getIntrinsicWidth() > 0 ? placeholder.getIntrinsicWidth() : getWidth());
			int h = Math.min(getHeight(), placeholder.getIntrinsicHeight() > 0 ? placeholder.getIntrinsicHeight() : getHeight());
			placeholder.setBounds((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
			placeholder.draw(canvas);
		}
	}
}
