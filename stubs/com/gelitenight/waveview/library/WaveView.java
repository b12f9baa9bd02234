/*
 * Stand-in for com.gelitenight.waveview.library.WaveView, written for this project from the calls
 * BoosterActivity makes: a view that fills a circle with water up to a given level, draws the
 * water's surface as a sine wave that scrolls as waveShiftRatio goes from 0 to 1, and rings the
 * circle with a border plus two arcs turned by the outer and middle rotations.
 */
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Water level as a moving wave inside a circle, with a border round it.
 */
public class WaveView extends View {

    /** The outline the water is drawn in. */
    public enum ShapeType {
        CIRCLE
    }

    private static final int FRONT_WAVE_COLOR = 0x88FFFFFF;
    private static final int BEHIND_WAVE_COLOR = 0x44FFFFFF;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();
    private final RectF oval = new RectF();

    private ShapeType shapeType = ShapeType.CIRCLE;
    private float circleMargin;
    private float amplitudeRatio = 0.05f;
    private float waterLevelRatio = 0.5f;
    private float waveShiftRatio;
    private float outerRotate;
    private float middleRotate;
    private boolean showWave;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        wavePaint.setStyle(Paint.Style.FILL);
    }

    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        ringPaint.setStrokeWidth(width * 2);
        ringPaint.setColor(color);
        invalidate();
    }

    /** Gap between the border and the water circle, in pixels. */
    public void setCircleMargin(float margin) {
        circleMargin = margin;
        invalidate();
    }

    /** Wave height as a part of the view's size. */
    public void setAmplitudeRatio(float ratio) {
        amplitudeRatio = ratio;
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    /** Water height from the bottom of the circle: 0 empty, 1 full. */
    public void setWaterLevelRatio(float ratio) {
        waterLevelRatio = Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    /** Horizontal shift of the wave as a part of one wave length; 0 and 1 look the same. */
    public void setWaveShiftRatio(float ratio) {
        waveShiftRatio = ratio;
        invalidate();
    }

    /** Angle in degrees of the arc on the border. */
    public void setOuterRotate(float degrees) {
        outerRotate = degrees;
        invalidate();
    }

    /** Angle in degrees of the arc between the border and the water. */
    public void setMiddkeRotate(float degrees) {
        middleRotate = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shapeType != ShapeType.CIRCLE) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float border = borderPaint.getStrokeWidth();
        float outer = Math.min(cx, cy) - ringPaint.getStrokeWidth() / 2f;
        float water = outer - border / 2f - circleMargin;
        if (water <= 0) {
            return;
        }

        if (showWave) {
            drawWater(canvas, cx, cy, water);
        }

        if (border > 0) {
            canvas.drawCircle(cx, cy, outer, borderPaint);
            oval.set(cx - outer, cy - outer, cx + outer, cy + outer);
            canvas.drawArc(oval, outerRotate, 60, false, ringPaint);
            float middle = outer - border / 2f - circleMargin / 2f;
            oval.set(cx - middle, cy - middle, cx + middle, cy + middle);
            canvas.drawArc(oval, middleRotate, 40, false, borderPaint);
        }
    }

    /** Two waves, the back one half a wave length ahead, clipped to the water circle. */
    private void drawWater(Canvas canvas, float cx, float cy, float radius) {
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        wavePaint.setColor(BEHIND_WAVE_COLOR);
        drawWave(canvas, cx, cy, radius, waveShiftRatio + 0.5f);
        wavePaint.setColor(FRONT_WAVE_COLOR);
        drawWave(canvas, cx, cy, radius, waveShiftRatio);
        canvas.restore();
    }

    private void drawWave(Canvas canvas, float cx, float cy, float radius, float shift) {
        float left = cx - radius;
        float diameter = 2 * radius;
        float bottom = cy + radius;
        float surface = bottom - diameter * waterLevelRatio;
        float amplitude = amplitudeRatio * diameter;
        wavePath.reset();
        wavePath.moveTo(left, bottom);
        // One wave length spans the circle; the shift moves the crests leftwards.
        for (int x = 0; x <= diameter; x++) {
            double angle = 2 * Math.PI * (x / diameter + shift);
            wavePath.lineTo(left + x, surface + amplitude * (float) Math.sin(angle));
        }
        wavePath.lineTo(left + diameter, bottom);
        wavePath.close();
        canvas.drawPath(wavePath, wavePaint);
    }
}
