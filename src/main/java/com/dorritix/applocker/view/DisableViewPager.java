package com.dorritix.applocker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off. While paging is disabled, both touch handlers
 * return false before ViewPager sees the event.
 */
public class DisableViewPager extends ViewPager {
    private boolean enableTouch = true;
    public DisableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableViewPager(Context context) {
        super(context);
    }

    public void setPagingEnabled(boolean enabled) {
        this.enableTouch = enabled;
        postInvalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableTouch) {
            // Not intercepting leaves the touch to the child pages.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableTouch) {
            // Ignoring the event stops drag paging; calling setCurrentItem from code still changes
            // pages.
            return false;
        }
        return super.onTouchEvent(ev);
    }


}
