package com.dorritix.applocker;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorritix.applocker.patternlock.LockPatternUtils;
import com.dorritix.applocker.patternlock.LockPatternView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws patterns on a LockPatternView as a finger would. Dots are numbered row * 3 + column.
 */
final class PatternInput {

    private PatternInput() {
    }

    /** Touches down on the first dot, moves through the others and lifts on the last. */
    static void draw(View view, int... dots) {
        float cw = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float ch = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long down = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length; i++) {
            x = view.getPaddingLeft() + cw * (dots[i] % 3 + 0.5f);
            y = view.getPaddingTop() + ch * (dots[i] / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + dots.length * 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The stored form of a pattern: drawn once on a grid of its own, digested as the app does. */
    static String sha1(int... dots) {
        final List<LockPatternView.Cell> cells = new ArrayList<>();
        LockPatternView grid = new LockPatternView(RuntimeEnvironment.getApplication());
        layout(grid, 300, 300);
        grid.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override public void onPatternStart() { }
            @Override public void onPatternCleared() { }
            @Override public void onPatternDetected(List<LockPatternView.Cell> pattern) { cells.addAll(pattern); }
        });
        draw(grid, dots);
        return LockPatternUtils.patternToSha1(cells);
    }

    static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
