/*
 * Draws a fixed line of text with a grey-to-light gradient that shifts 5 pixels on every drawn
 * frame, giving a moving highlight. While shimmering, onDraw invalidates itself so that frames
 * keep coming. start and stop flip the flag through setShimmering. Once stopped, the gradient
 * returns to its untranslated position. Text size and position are computed once in init from
 * display density.
 */
package com.dorritix.applocker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class ShimmerTextView extends View {
  /**
   * The gradient shifts this many pixels per drawn frame, so its speed follows the frame rate.
   */
  private static final int MOVE_SPEED = 5;
  private String mText;
  private Paint mPaint;
  /**
   * Accumulated shift, which grows on every draw, including after stop.
   */
  private float moveX = 0;
  private boolean shimmering = true;
  private Matrix matrix = new Matrix();
  private float pos_top = 30f;
  private float pos_left = 25f;

  public ShimmerTextView(Context context) {
    this(context, null);
  }

  public ShimmerTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    mText = "Slide to Unlock";
    Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
    mPaint = new Paint();
    mPaint.setColor(Color.WHITE);
    mPaint.setFakeBoldText(true);

    mPaint.setAntiAlias(true);
    mPaint.setTypeface(typeface);
    final float scale = getContext().getResources().getDisplayMetrics().density;
    mPaint.setTextSize(17 * scale);
    // The gradient spans 200 px and stays grey until 0.6, then ramps to light. MIRROR tiling
    // reflects it beyond 200 px, so light bands recur as the matrix slides.
    Shader shader =
        new LinearGradient(0, 0, 200, 0, new int[] {
          Color.argb(255, 116, 116,116), Color.argb(255, 116, 116, 116),
          Color.argb(255, 116, 116,116), Color.argb(255, 245, 245, 245)
        }, new float[] {
                0, 0.3f, 0.6f, 1
        }, Shader.TileMode.MIRROR);

    mPaint.setShader(shader);
    Rect rect = new Rect();
    mPaint.getTextBounds(mText, 0, mText.length(), rect);
    // Puts the baseline at half of (46dp + text height), centring the text in a 46dp-tall area.
    // Example: density 2 and a text height of 30 px give (92 + 30) / 2 = 61.
    pos_top = (scale * 46 + rect.height()) * 0.5f;
    // Centres the text horizontally on x = 100dp. Example: density 2 and a text width of 150 px
    // give 200 - 75 = 125.
    pos_left = scale * 100 - rect.width() * 0.5f;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    moveX += MOVE_SPEED;

    if (shimmering) {
      matrix.setTranslate(moveX, 0);
      // Invalidating from onDraw schedules the next frame. The loop stops only when stop() clears
      // shimmering.
      invalidate();
    } else {
      // Stopping snaps the highlight back to its origin.
      matrix.setTranslate(0, 0);
    }

    if (mPaint.getShader() != null) {
      mPaint.getShader().setLocalMatrix(matrix);
    }

    canvas.drawText(mText, pos_left, pos_top, mPaint);
    super.onDraw(canvas);
  }

  public boolean isShimmering() {
    return shimmering;
  }

  public void setShimmering(boolean shimmer) {
    shimmering = shimmer;
    invalidate();
  }

  public void start() {
    setShimmering(true);
  }


  public void stop() {
    setShimmering(false);
  }
}
