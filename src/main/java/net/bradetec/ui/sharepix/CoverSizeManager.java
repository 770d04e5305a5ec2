package net.bradetec.ui.sharepix;

/**
 * Width from which an album lattice cell is the big cover, which may show the large picture.
 * DynamicLatticeView sets it; until then no cell counts as wide enough.
 */
public class CoverSizeManager {
	private static final CoverSizeManager instance = new CoverSizeManager();
	private int widthOffset = Integer.MAX_VALUE;

	public static CoverSizeManager getInstance() {
		return instance;
	}

	public int getWidthOffset() {
		return widthOffset;
	}

	void setWidthOffset(int width) {
		widthOffset = width;
	}
}
