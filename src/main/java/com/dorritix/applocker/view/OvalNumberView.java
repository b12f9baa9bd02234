/*
 * Draws a circular badge holding a number: an outline ring, a white disc whose radius follows an
 * animated factor, and the number centred on top. fillAnimate grows the disc from nothing to full
 * over 450 ms and then switches the number to the primary colour. unfill shrinks the disc over 300
 * ms and returns the number to white. The number is hidden while either animation delivers
 * updates. onSizeChanged places the centre, and setupNumber swaps the digit and redraws.
 */
package com.dorritix.applocker.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.dorritix.applocker.R;
import com.dorritix.applocker.utils.Utilities;

public class OvalNumberView extends View {

  /**
   * Disc scale, from 0 (no disc) to 1 (disc reaching the ring's inner edge). It starts at 0, so no
   * disc is drawn until an animation runs.
   */
  private float factor;
  private Paint fillPaint = new Paint();
  private Paint fgPaint = new Paint();
  private Paint bgPaint = new Paint();
  /**
   * Ring stroke width in pixels (2.6dp). It is also used to inset the ring and disc radii.
   */
  private float size;
  private float cx, cy;
  private Rect rect = new Rect();
  private int number = 1;
  private int fillColor = Color.WHITE;
  private int color = Color.WHITE;
  /**
   * Set by each animation update so that onDraw skips the number until the start or end callbacks
   * clear it.
   */
  private boolean animating;

  public OvalNumberView(Context context) {
    this(context, null);
  }

  public OvalNumberView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OvalNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public OvalNumberView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  public void setupNumber(int number) {
    this.number = number;
    invalidate();
  }

  /**
   * Centres the text by its measured bounds rather than its baseline: x subtracts bounds.left and
   * y subtracts bounds.bottom. Example: a 100x100 clip with bounds left 2, width 20, height 30 and
   * bottom 0 gives x = 50 - 10 - 2 = 38 and y = 50 + 15 - 0 = 65. The shared rect is overwritten
   * by the text bounds, so the clip size is copied out first.
   */
  private void drawCenteredText(Canvas canvas, Paint paint, String str) {
    canvas.getClipBounds(rect);
    int cHeight = rect.height();
    int cWidth = rect.width();
    paint.setTextAlign(Paint.Align.LEFT);
    paint.getTextBounds(str, 0, str.length(), rect);
    float x = cWidth / 2f - rect.width() / 2f - rect.left;
    float y = cHeight / 2f + rect.height() / 2f - rect.bottom;
    canvas.drawText(str, x, y, paint);
  }

  private void init() {
    // Colour the number takes once the disc is full.
    color = ContextCompat.getColor(getContext(), R.color.colorPrimary);

    fillPaint.setAntiAlias(true);
    fillPaint.setTextSize(Utilities.dpToPixel(getContext(), 24));
    fillPaint.setColor(fillColor);

    fgPaint.setAntiAlias(true);
    fgPaint.setColor(Color.parseColor("#bfffffff"));
    size = Utilities.dpToPixel(getContext(), 2.6f);
    fgPaint.setStrokeWidth(size);
    fgPaint.setStyle(Paint.Style.STROKE);

    bgPaint.setAntiAlias(true);
    bgPaint.setColor(Color.WHITE);
    bgPaint.setStyle(Paint.Style.FILL);
    bgPaint.setStrokeWidth(0);
  }

  public void fillAnimate() {
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animating = true;
        factor = (float) animation.getAnimatedValue();
        invalidate();
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        animating = false;
        fillPaint.setColor(color);
        invalidate();
      }

      @Override
      public void onAnimationStart(Animator animation) {
        // The number stays white while the disc grows. onAnimationEnd then turns it primary so it
        // stands out on the full white disc.
        animating = false;
        fillPaint.setColor(fillColor);
        invalidate();
      }
    });
    animator.setInterpolator(new AccelerateInterpolator());
    animator.setDuration(450);
    animator.start();
  }

  public void unfill() {
    ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animating = true;
        factor = (float) animation.getAnimatedValue();
        invalidate();
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        animating = false;
        fillPaint.setColor(fillColor);
        invalidate();
      }

      @Override
      public void onAnimationStart(Animator animation) {
        // Mirrors fillAnimate: the number is primary as the disc shrinks and turns white again
        // once the disc is gone.
        animating = false;
        fillPaint.setColor(color);
        invalidate();
      }
    });
    animator.setInterpolator(new AccelerateInterpolator());
    animator.setDuration(300);
    animator.start();

  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The disc radius stops at the ring's inner edge. Example: a width of 100 px and a size of 7
    // px give 43 * factor.
    canvas.drawCircle(cx, cy, (cy - size) * factor, bgPaint);
    // A stroke is centred on its path, so the radius cy - size/2 keeps the ring of width size
    // inside the view, spanning from cy - size to cy.
    canvas.drawCircle(cx, cy, cy - size / 2, fgPaint);

    if (!animating) {
      drawCenteredText(canvas, fillPaint, number + "");
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Both centre coordinates come from the width, so the circles sit at (w/2, w/2).
    cy = cx = w / 2f;
  }
}
