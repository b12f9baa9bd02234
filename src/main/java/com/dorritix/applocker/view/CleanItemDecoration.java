package com.dorritix.applocker.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws solid-color dividers between RecyclerView items and reserves space for them.
 * getItemOffsets adds divider pixels after every item, to the right in horizontal lists and below
 * otherwise, and onDraw fills that gap with the color drawable.
 */
public class CleanItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable drawable;
    private final int divider;
    private final int orientation;

    public CleanItemDecoration(int color, int divider, int orientation) {
        drawable = new ColorDrawable(color);
        this.divider = divider;
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than GridLayoutManager.HORIZONTAL is treated as vertical.
        if (orientation == GridLayoutManager.HORIZONTAL) {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            // Stops one short of childCount, so no divider is drawn after the last attached child,
            // although its offset is still reserved.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                // Requires MarginLayoutParams, which RecyclerView.LayoutParams provides.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                // The strip starts after the child's right margin. With right 200, rightMargin 4
                // and divider 2, it runs from x 204 to 206 across the padded height.
                final int left = child.getRight() + params.rightMargin;
                final int right = left + divider;

                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        } else {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider;

                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if (orientation == GridLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, divider, 0);
        } else {
            outRect.set(0, 0, 0, divider);
        }
    }


}
