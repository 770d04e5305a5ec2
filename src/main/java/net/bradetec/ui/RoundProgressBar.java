/*
 * Draws a circular progress indicator: a half-transparent filled disk, an optional centred
 * percentage, and a progress arc that starts at the top. The arc is a ring when style is 0 and a
 * filled wedge when style is 1. Colours, sizes, max, the text flag and style are read once from
 * the styleable at construction. setProgress clamps into 0..max and requests a redraw with
 * postInvalidate, while the other setters only store values for the next draw. The max and
 * progress accessors are synchronized.
 */
package net.bradetec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import net.bradetec.R;

public class RoundProgressBar extends View {

    private Paint paint;

    private int circleColor;
    private int circleProgressColor;
    private int textColor;
    private float textSize;
    private float roundWidth;

    private int max;
    private int progress;
    private boolean showText;
    private int style;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();

        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        // Indices follow the styleable order: 0 circle colour, 1 progress colour, 2 ring width, 3
        // text colour, 4 text size, 5 max, 6 text flag, 7 style; the dimension defaults are raw
        // pixels.
        circleColor = mTypedArray.getColor(0, Color.RED);
        circleProgressColor = mTypedArray.getColor(1, Color.GREEN);
        textColor = mTypedArray.getColor(3, Color.GREEN);
        textSize = mTypedArray.getDimension(4, 15);
        roundWidth = mTypedArray.getDimension(2, 5);
        max = mTypedArray.getInteger(5, 100);
        showText = mTypedArray.getBoolean(6, true);
        style = mTypedArray.getInt(7, 0);

        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Centre and radius come from the width alone and are used for both axes, so the drawing
        // is laid out as a square of the view's width.
        int centre = getWidth() / 2;
        int radius = (int) (centre - roundWidth);
        paint.setColor(circleColor);
        paint.setAlpha(127);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(radius);
        paint.setAntiAlias(true);  //抗锯齿
        canvas.drawCircle(centre, centre, radius, paint);

        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);  //设置字体
        int percent = (int) (((float) progress / (float) max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，避免直接除等于0
        float textWidth = paint.measureText(percent + "%");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        // Text is drawn only in ring style, only when enabled, and not at 0%.
        if (showText && percent != 0 && style == 0) {
            // The x value subtracts half the measured width to centre horizontally; adding half
            // the text size to the baseline roughly centres the text vertically.
            canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize / 2, paint); //画出进度百分比
        }

        //画圆弧 ，画圆环的进度
        int rectInSize = (int) (centre - roundWidth/2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setColor(circleProgressColor);  //设置进度的颜色
        paint.setAlpha(178);
        // Example: width 200 and ring width 10 give centre 100, disk radius 90 and an oval
        // half-size of 95, so the 10 px stroke spans 90 to 100 and rings the disk.
        RectF oval = new RectF(centre - rectInSize, centre - rectInSize, centre
                + rectInSize, centre + rectInSize);  //用于定义的圆弧的形状和大小的界限

        switch (style) {
        case 0:
            paint.setStyle(Paint.Style.STROKE);
            // A start angle of 270 is twelve o'clock. The sweep uses integer maths, so 25 of 100
            // gives 90 degrees, and a max of 0 gives no arc.
            canvas.drawArc(oval, 270, max == 0 ? 0 : 360 * progress / max, false, paint);  //根据进度画圆弧
            break;
        case 1:
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // useCenter true draws a pie wedge; nothing is drawn at zero progress or zero max.
            if(progress !=0 && max != 0)
                canvas.drawArc(oval, 270, 360 * progress / max, true, paint);
            break;
        }

    }

    public synchronized int getMax() {
        return max;

    }

    /**
     * 设置进度的最大值
     */
    public synchronized void setMax(int max) {
        // Zero is accepted as a max; only negative values throw.
        if(max < 0){
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * 获取进度.需要同步
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    public synchronized void setProgress(int progress) {
        // Clamping example: -5 becomes 0, and 150 with a max of 100 becomes 100.
        if(progress < 0){
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }


    }



    public int getCricleColor() {
        return circleColor;
    }

    /**
     * Takes effect on the next draw; no redraw is requested here, and the same holds for the
     * setters below.
     */
    public void setCricleColor(int cricleColor) {
        this.circleColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return circleProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.circleProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

}
