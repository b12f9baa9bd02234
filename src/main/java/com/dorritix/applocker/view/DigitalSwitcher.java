package com.dorritix.applocker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorritix.applocker.R;

/**
 * Works as a TextSwitcher and as its own view factory. Every child view it switches between is a
 * white TextView whose size and shadow come from the DigitalSwitcher styled attributes.
 */
public class DigitalSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {


    private float mTextSize;
    private float mShadowDx;
    private float mShadowDy;
    private int mShadowColor = 0x51000000;
    private float mShadowRadius;
    public Typeface mTypeface = null;
    public DigitalSwitcher(Context context) {
        this(context, null);
    }

    public DigitalSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitalSwitcher);
        // Dimensions are read in pixels. Without the attributes, text is 57 px with no shadow
        // offset or blur.
        mTextSize = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digitalTextSize, 57);
        mShadowDx = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digitalShadowDx, 0);
        mShadowDy = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digitalShadowDy, 0);
        mShadowRadius = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digitalShadowRadius, 0);
        a.recycle();
        // The fields must be read before this call, because setFactory creates the child views
        // through makeView right away.
        setFactory(this);

    }

    @Override
    public View makeView() {
        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        tv.setTextColor(Color.WHITE);
        // mShadowColor is fixed to a translucent black, so this check passes and every digit gets
        // the shadow.
        if (mShadowColor != Color.TRANSPARENT) {
            tv.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
        }
        return tv;
    }

}
