/*
 * Draws a faint full ring with a quarter arc over it, in the largest square that fits inside the
 * padding. The arc's start angle comes from the animation clock, and another frame is requested
 * after each draw while the view is shown.
 */
package com.dorritix.applocker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.dorritix.applocker.utils.Utilities;

/**
 * Loading indicator: a grey arc spinning round a faint ring, one turn a second, redrawn for as
 * long as the view is shown.
 */
public class LoadingView extends View {

  private static final long TURN_MS = 1000;

  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF oval = new RectF();

  public LoadingView(Context context) {
    this(context, null);
  }

  public LoadingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Ring and arc share one stroke of 3 dp, converted to pixels once.
    float stroke = Utilities.dpToPixel(context, 3);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(stroke);
    ringPaint.setColor(0x33000000);
    arcPaint.setStyle(Paint.Style.STROKE);
    arcPaint.setStrokeWidth(stroke);
    arcPaint.setStrokeCap(Paint.Cap.ROUND);
    arcPaint.setColor(Color.GRAY);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float inset = arcPaint.getStrokeWidth();
    float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
        getHeight() - getPaddingTop() - getPaddingBottom());
    // Nothing is drawn when the square is no wider than two strokes, since the inset oval would
    // then be empty or inverted.
    if (size <= 2 * inset) {
      return;
    }
    // Centres the square in the padded area: for a 200×100 content box, size is 100 and left moves
    // in by 50.
    float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
    float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
    // The oval is pulled in by one full stroke width on each side, so the stroke, which straddles
    // the path, stays inside the square.
    oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
    canvas.drawOval(oval, ringPaint);
    // The start angle follows the clock, so each frame draws the arc a little further round.
    float angle = (AnimationUtils.currentAnimationTimeMillis() % TURN_MS) * 360f / TURN_MS;
    // The sweep is a quarter turn. At 1250 ms on the clock, 1250 % 1000 = 250, which gives a start
    // angle of 90 degrees.
    canvas.drawArc(oval, angle, 90, false, arcPaint);
    // Once the view is hidden, no new frame is requested, so the spinner stops redrawing until it
    // is drawn again.
    if (isShown()) {
      postInvalidateOnAnimation();
    }
  }
}
