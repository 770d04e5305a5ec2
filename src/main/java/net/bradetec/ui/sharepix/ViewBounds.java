/*
 * Immutable rectangle built from a size and a top-left corner, with the right and bottom edges
 * worked out once in the constructor. For example, width 100 at left 20 gives right 120. toString
 * lists all six values.
 */
package net.bradetec.ui.sharepix;

public final class ViewBounds {
	private int width;
	private int height;
	private int left;
	private int top;
	private int right;
	private int bottom;
	
	public ViewBounds(int width, int height, int left, int top) {
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
		this.right = left + width;
		this.bottom = top + height;			
	}
	
	@Override
	public String toString() {
		return "width: " + width + " height: " + height + " mLeft: " + left + " mTop: " + top
				+ " mRight: " + right
				+ " mBottom: " + bottom;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getLeft() {
		return left;
	}
	
	public int getTop() {
		return top;
	}
	
	public int getRight() {
		return right;
	}
	
	public int getBottom() {
		return bottom;
	}
}
