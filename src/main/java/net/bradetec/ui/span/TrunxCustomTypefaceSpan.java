/*
 * Text span that puts a fixed Typeface on the paint for both drawing and measuring, faking any
 * bold or italic the previous typeface had that the new one lacks.
 */
package net.bradetec.ui.span;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class TrunxCustomTypefaceSpan extends TypefaceSpan {

	private final Typeface typeface;

	public TrunxCustomTypefaceSpan(String family,Typeface type) {
		super(family);
		this.typeface = type;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		applyStyle(tp, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyStyle(paint, typeface);
	}

	private static void applyStyle(Paint paint, Typeface tf) {
		Typeface old = paint.getTypeface();
		int oldStyle = old == null ? 0 : old.getStyle();
		// fake holds the styles set on the old typeface but not on tf: old BOLD with tf NORMAL
		// gives BOLD, so fake bold is switched on. tf must not be null.
		int fake = oldStyle & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(tf);
	}
}
