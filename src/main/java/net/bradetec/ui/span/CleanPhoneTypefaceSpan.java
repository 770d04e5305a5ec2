/*
 * Text span that applies a fixed Typeface, and optionally a text size, to the paint for both
 * drawing and measuring, so measured and drawn text match.
 */
package net.bradetec.ui.span;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CleanPhoneTypefaceSpan extends TypefaceSpan {

	private final Typeface typeface;
	private final float size;
	public CleanPhoneTypefaceSpan(String family,Typeface type,float tsize) {
		super(family);
		this.typeface = type;
		this.size = tsize;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		applyStyle(tp, typeface,size);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyStyle(paint, typeface,size);
	}

	/**
	 * Styles the old typeface had but tf lacks are faked: old BOLD_ITALIC with tf NORMAL sets fake
	 * bold and a -0.25 skew. A size of -1 leaves the paint's size unchanged. tf must not be null.
	 */
	private static void applyStyle(Paint paint, Typeface tf,float size) {
		Typeface old = paint.getTypeface();
		int oldStyle = old == null ? 0 : old.getStyle();
		int fake = oldStyle & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}

		if(size != -1.0f) {
			paint.setTextSize(size);
		}
		paint.setTypeface(tf);
	}
}
