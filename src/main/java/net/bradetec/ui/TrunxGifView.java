/*
 * Plays an animated image through android.graphics.Movie, loaded from an asset or a file path.
 * Loading resets the start time and records the movie's size, onMeasure sizes the view to that
 * size, and onDraw scales the frame to fit the canvas, picks the frame from elapsed time and
 * invalidates itself to keep animating.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class TrunxGifView extends View
{
  private Movie movie;
  private long startTime;
  private int movieWidth;
  private int movieHeight;

  public TrunxGifView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void setAnimationResource(String assetName)
  {
    try
    {
      // An IOException from opening the asset leaves the previous movie in place.
      InputStream stream = getContext().getAssets().open(assetName);
      this.startTime = 0L;
      this.movie = Movie.decodeStream(stream);
      stream.close();
      this.movieHeight = this.movie.height();
      this.movieWidth = this.movie.width();
      // The movie is drawn into a software layer.
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public void setAnimationPath(String path)
  {
    this.startTime = 0L;
    // decodeFile returns null for an unreadable file, which leaves width and height at zero.
    this.movie = Movie.decodeFile(path);
    this.movieHeight = this.movie != null ? this.movie.height() : 0;
    this.movieWidth = this.movie != null ? this.movie.width() : 0;
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Ignores the parent's measure specs and always takes the movie's own size.
    setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(this.movieWidth, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.movieHeight, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    Matrix matrix = canvas.getMatrix();
    // The uniform scale is the smaller of the two ratios: a 200x100 canvas and a 100x100 movie
    // give 2 and 1, so 1 is used and the aspect ratio is kept.
    float widthScale = (float) canvas.getWidth() / this.movieWidth;
    float scale = (float) canvas.getHeight() / this.movieHeight;
    if (widthScale < scale)
      scale = widthScale;
    matrix.setScale(scale, scale);
    canvas.setMatrix(matrix);
    long now = SystemClock.uptimeMillis();
    if (this.startTime == 0L)
      this.startTime = now;
    if (this.movie != null)
    {
      // Elapsed time wraps modulo the duration, so a 1000 ms movie shown 2350 ms after start draws
      // the frame at 350 ms.
      int duration = this.movie.duration();
      // single-frame images report a zero duration
      int time = duration > 0 ? (int)((now - this.startTime) % duration) : 0;
      this.movie.setTime(time);
      this.movie.draw(canvas, 0.0F, 0.0F);
      // Requests another draw right away, which keeps the animation looping.
      invalidate();
    }
  }

  /**
   * Always false, even inside a layout editor.
   */
  @Override
  public boolean isInEditMode()
  {
    return false;
  }
}
