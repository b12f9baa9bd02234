/*
 * A row container that draws a status dot beneath its children, 28dp from the left edge and
 * centred vertically. setChecked picks the look. When checked, an enabled-colour dot is drawn with
 * a ring around it. When unchecked, a disabled-colour dot is drawn alone. All sizes are fixed dp
 * values converted once in init.
 */
package com.dorritix.applocker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.dorritix.applocker.R;
import com.dorritix.applocker.utils.Utilities;

public class PermitIndicatorLayout extends LinearLayout {
  private boolean checked;
  private Paint fillPaint;
  private Paint strokePaint;

  private int colorEnabled;
  private int colorDisable;

  private int strokeRadius;
  private int radius;
  private float strokeWidth;
  private float cx;

  public PermitIndicatorLayout(Context context) {
    super(context);
    init();
  }

  public PermitIndicatorLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PermitIndicatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Forces left-to-right child order where layout direction exists (API 17+). The dot's x is
    // measured from the left edge either way.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) setLayoutDirection(LAYOUT_DIRECTION_LTR);
    // ViewGroups skip onDraw by default, so without this the dot would never be drawn.
    setWillNotDraw(false);
    colorEnabled = ContextCompat.getColor(getContext(), R.color.indicator_enable);
    colorDisable = ContextCompat.getColor(getContext(), R.color.indicator_disable);
    strokeRadius = Utilities.dpToPixelInt(getContext(), 4.2f);
    radius = Utilities.dpToPixelInt(getContext(), 2.2f);
    strokeWidth = Utilities.dpToPixel(getContext(), 0.85f);
    cx = Utilities.dpToPixel(getContext(), 28);
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(colorEnabled);
    strokePaint.setStrokeWidth(strokeWidth);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // onDraw runs before the children are drawn, so children cover the dot where they overlap. The
    // 4.2dp ring sits outside the 2.2dp dot, leaving a gap between them.
    if (checked) {
      fillPaint.setColor(colorEnabled);
      canvas.drawCircle(cx, getHeight() / 2f, radius, fillPaint);
      canvas.drawCircle(cx, getHeight() / 2f, strokeRadius, strokePaint);
    } else {
      fillPaint.setColor(colorDisable);
      canvas.drawCircle(cx, getHeight() / 2f, radius, fillPaint);
    }

  }

  /**
   * The switch between states is immediate, with no animation.
   */
  public void setChecked(boolean checked) {
    this.checked = checked;
    invalidate();
  }
}
