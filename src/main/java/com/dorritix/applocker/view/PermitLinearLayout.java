package com.dorritix.applocker.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dorritix.applocker.R;
import com.dorritix.applocker.utils.Utilities;

public class PermitLinearLayout extends LinearLayout implements ValueAnimator.AnimatorUpdateListener {

  private ValueAnimator animator;
  private Bitmap bitmap;
  /**
   * Holds up to two segments packed as x,y pairs for drawLines. onLayout zeroes and refills it.
   */
  private float[] linePoints;
  private Paint paint;
  private float lineOffset;

  /**
   * x of the connector. Because it is positive, onLayout uses linePoints[0] > 0 to mean a start
   * point was set.
   */
  private int lineX;
  private int pendingSwitchId = View.NO_ID;
  private ImageView imageAutoRun;
  private ImageView imageOverdraw;
  private ImageView imageUsage;
  private SwitchCompat scAutoRun;
  private SwitchCompat scUsage;
  private SwitchCompat scOverdraw;
  private View llAutoRun;
  private View llOverdraw;
  private View llUsage;
  /**
   * Top-left corner of the hand bitmap. handX comes from the animator and handY from the chosen
   * row's vertical centre.
   */
  private float handX;
  private float handY;

  public PermitLinearLayout(Context context) {
    super(context);
    init();
  }

  public PermitLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PermitLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    setWillNotDraw(false);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(ContextCompat.getColor(getContext(), R.color.indicator_disable));
    paint.setStrokeWidth(Utilities.dpToPixel(getContext(), 1f));
    lineOffset = Utilities.dpToPixel(getContext(), 6f);
    lineX = Utilities.dpToPixelInt(getContext(), 28f);
    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.permission_hand);
    linePoints = new float[8];
  }

  public void animateSwitch(int switchId) {
    SwitchCompat switchCompat = null;

    switch (switchId) {
      case R.id.sc_app_usage:
        switchCompat = scUsage;
        handY = llUsage.getY() + llUsage.getHeight() / 2;
        break;
      case R.id.sc_auto_run:
        switchCompat = scAutoRun;
        handY = llAutoRun.getY() + llAutoRun.getHeight() / 2;
        break;
      case R.id.sc_overdraw:
        switchCompat = scOverdraw;
        handY = llOverdraw.getY() + llOverdraw.getHeight() / 2;
        break;
    }

    // not laid out yet: retry once the window gains focus
    if (handY <= 0) {
      // Resource ids are positive, so NO_ID means nothing is pending. The retry happens in
      // onWindowFocusChanged.
      pendingSwitchId = switchId;
      return;
    }

    // Cancels a running sweep before replacing it, so only one animator drives handX.
    if (animator != null && animator.isRunning()) {
      animator.cancel();
      invalidate();
    }
    float startX = switchCompat.getX();
    // Uses integer division: a 100 px switch gives 100 / 3 * 2 = 66, so the hand travels about two
    // thirds of the switch's width.
    float endX = switchCompat.getX() + switchCompat.getWidth() / 3 * 2;
    animator = ValueAnimator.ofFloat(startX, endX);
    animator.addUpdateListener(this);
    // Two repeats give three sweeps of 1100 ms each, after a 120 ms delay, and each sweep restarts
    // from the left.
    animator.setRepeatCount(2);
    animator.setRepeatMode(ValueAnimator.RESTART);
    animator.setDuration(1100);
    animator.setStartDelay(120);
    animator.start();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Drawn after the children so the lines and the hand sit on top. The hand appears only while
    // the animator is running.
    canvas.drawLines(linePoints, paint);
    if (animator != null && animator.isRunning()) {
      canvas.drawBitmap(bitmap, handX, handY, null);
    }
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    handX = (float) animation.getAnimatedValue();
    invalidate();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    llUsage = findViewById(R.id.ll_usage);
    llOverdraw = findViewById(R.id.ll_overdraw);
    llAutoRun = findViewById(R.id.ll_autoRun);
    imageUsage = findViewById(R.id.iv_usage);
    imageOverdraw = findViewById(R.id.iv_overdraw);
    imageAutoRun = findViewById(R.id.iv_autorun);
    scUsage = findViewById(R.id.sc_app_usage);
    scOverdraw = findViewById(R.id.sc_overdraw);
    scAutoRun = findViewById(R.id.sc_auto_run);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    for (int i = 0; i < linePoints.length; i++) {
      linePoints[i] = 0;
    }
    // With all three rows visible, usage starts segment one, overdraw ends it, and auto-run adds
    // segment two from overdraw to auto-run. With only usage and auto-run visible, linePoints[3]
    // is still 0, so auto-run closes segment one from usage. The 6dp offsets keep line ends clear
    // of each row's centre.
    if (llUsage.getVisibility() == View.VISIBLE) {
      linePoints[0] = lineX;
      linePoints[1] = llUsage.getY() + llUsage.getHeight() / 2f + lineOffset;
    }
    if (llOverdraw.getVisibility() == View.VISIBLE) {
      if (linePoints[0] > 0) {
        linePoints[2] = lineX;
        linePoints[3] = llOverdraw.getY() + llOverdraw.getHeight() / 2f - lineOffset;
      } else {
        linePoints[0] = lineX;
        linePoints[1] = llOverdraw.getY() + llOverdraw.getHeight() / 2f + lineOffset;
      }
    }
    if (llAutoRun.getVisibility() == View.VISIBLE) {
      if (linePoints[3] > 0) {
        linePoints[4] = lineX;
        linePoints[5] = llOverdraw.getY() + llOverdraw.getHeight() / 2f + lineOffset;

        linePoints[6] = lineX;
        linePoints[7] = llAutoRun.getY() + llAutoRun.getHeight() / 2f - lineOffset;
      } else if (linePoints[0] > 0) {
        linePoints[2] = lineX;
        linePoints[3] = llAutoRun.getY() + llAutoRun.getHeight() / 2f - lineOffset;
      }
    }

    // linePoints[2] gets set only when a segment has an end point, which means at least two rows
    // are visible. Otherwise the lone start point is cleared below.
    if (linePoints[2] != 0) return;

    linePoints[0] = 0;
    linePoints[1] = 0;
    // only one row visible: no connecting line, show its icon instead
    if (llUsage.getVisibility() == View.VISIBLE) {
      imageUsage.setVisibility(VISIBLE);
      imageUsage.setImageResource(R.mipmap.ic_launcher);
    } else if (llOverdraw.getVisibility() == View.VISIBLE) {
      imageOverdraw.setVisibility(VISIBLE);
      imageOverdraw.setImageResource(R.mipmap.ic_launcher);
    } else if (llAutoRun.getVisibility() == View.VISIBLE) {
      imageAutoRun.setVisibility(VISIBLE);
      imageAutoRun.setImageResource(R.mipmap.ic_launcher);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The pending id is reset after the call, so a retry that still finds no layout is dropped
    // rather than queued again.
    if (pendingSwitchId > 0) {
      animateSwitch(pendingSwitchId);
      pendingSwitchId = View.NO_ID;
    }
  }
}
