/*
 * An image view whose height is always 1.55 times its measured width, so a 1000 px wide view is
 * 1550 px tall.
 */
package com.dorritix.applocker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class WallpaperImage extends ImageView {

  public WallpaperImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public WallpaperImage(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public WallpaperImage(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WallpaperImage(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Gives super a height spec of 1.55 times the width spec size, using the width's mode. The
    // height is then overridden from the width super actually settled on.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
        (int) (MeasureSpec.getSize(widthMeasureSpec) * 1.55f), MeasureSpec.getMode(widthMeasureSpec)));
    int height = (int) (getMeasuredWidth() * 1.55f);
    setMeasuredDimension(getMeasuredWidth(), height);
  }
}
